/**
 * A {@code Bitmap} with dimensions and possible allocated pixels array.
 */
final class Bitmap {

  /**
   * The image's pixels in row-major order.
   */
  int[] pixels;

  /** The width of the image. The image has no padding. */
  int width;

  /** The height of the image. */
  int height;

  /** The number of pixels in the image. */
  int size;

  /**
   * Creates a {@code Bitmap} with given dimensions. If {@code pixels} is null,
   * a new pixel array of the matching size is allocated.
   * 
   * @param width
   *          the new width
   * @param height
   *          the new height
   * @param pixels
   *          the new pixel data
   */
  Bitmap(final int width, final int height, int[] pixels) {
    this.width = width;
    this.height = height;
    // width * height, for example 94 * 6 by 10 gives 5640 pixels.
    size = width * height;

    if (pixels == null) {
      pixels = new int[size];
    }

    // A non-null array is stored as given, not copied.
    this.pixels = pixels;
  }
}
