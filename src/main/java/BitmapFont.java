/** The font used by the simulation. */
final class BitmapFont {

  /** Simulation parent. */
  private RenderApplet host;

  /**
   * The image of the font's filled areas. This image is opaque in filled areas
   * and transparent in empty areas.
   */
  private Bitmap fillGlyphs;

  /**
   * The image of the font's outlined areas. This image is opaque in outlined
   * areas and transparent in empty areas.
   */
  private Bitmap outlineGlyphs;

  /**
   * The integer scale of the text.
   */
  int scale;

  /** The color of filled areas. */
  private int fillColor;

  /** The color of outlined areas. */
  private int outlineColor;

  /** The width of a single character. */
  int glyphWidth;

  /** The height of a single character. */
  int lineHeight;

  /**
   * Creates a font from the named bitmap, which holds 94 glyphs side by side.
   * The font may now be drawn with {@link BitmapFont#drawString} and any of
   * its variants.
   */
  BitmapFont(final RenderApplet host, final String fontName) {
    this.host = host;
    scale = 1;

    final Bitmap bitmap = host.loadTexture(fontName);
    // The bitmap holds 94 glyphs of equal width. Integer division drops any leftover columns.
    glyphWidth = bitmap.width / 94;
    lineHeight = bitmap.height;

    // Separate copies, so the loaded pixels stay unchanged.
    final int[] fillPixels = bitmap.pixels.clone();
    final int[] outlinePixels = bitmap.pixels.clone();

    for (int i = 0; i < bitmap.size; i++) {
      final int pixel = bitmap.pixels[i];
      // Black marks outline and white marks fill. Pixels of any other value stay as they were in
      // both copies.
      switch (pixel) {
      case 0xff000000: // pixel = opaque black
        fillPixels[i] = 0x00000000;
        outlinePixels[i] = 0xffffffff;
        break;
      case 0xffffffff: // pixel = opaque white
        fillPixels[i] = 0xffffffff;
        outlinePixels[i] = 0x00000000;
        break;
      case 0x00000000: // pixel = transparent
        fillPixels[i] = 0x00000000;
        outlinePixels[i] = 0x00000000;
        break;
      }
    }

    fillGlyphs = new Bitmap(bitmap.width, bitmap.height, fillPixels);
    outlineGlyphs = new Bitmap(bitmap.width, bitmap.height, outlinePixels);
  }

  /**
   * Draw {@code c} at x-coordinate {@code x} and y-coordinate {@code y}.
   * Characters not in the font are skipped.
   */
  void drawChar(final char c, final float x, final float y) {
    final String chars = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
    final int index = chars.indexOf(c);

    // A space is not in the table, so it draws nothing, while drawString still advances past it.
    if (index == -1) {
      return;
    }

    final int drawx = index * glyphWidth;
    final int drawy = 0;

    final int x2 = (int) x;
    final int y2 = (int) y;

    host.setFillColor(fillColor);
    // The destination grows with scale, but the source cell is always one unscaled glyph.
    host.drawTexturedQuad(fillGlyphs, x2, y2, x2 + glyphWidth * scale, y2 + lineHeight
        * scale, drawx, drawy, drawx + glyphWidth, drawy + lineHeight);
    host.setFillColor(outlineColor);
    host.drawTexturedQuad(outlineGlyphs, x2, y2, x2 + glyphWidth * scale, y2
        + lineHeight * scale, drawx, drawy, drawx + glyphWidth, drawy
        + lineHeight);
    // Later draws start from opaque white.
    host.setFillColor(0xffffffff);
  }

  /**
   * Draw {@code str} at x-coordinate {@code x} and y-coordinate {@code y}.
   * Each character is drawn in order.
   */
  final void drawString(final String str, final float x, final float y) {
    for (int i = 0; i < str.length(); i++) {
      drawChar(str.charAt(i), x + i * glyphWidth * scale, y);
    }
  }

  /**
   * Draw {@code str} at x-coordinate {@code x} and y-coordinate {@code y}.
   * Each character is drawn in order. This method draws the string around its
   * horizontal center at {@code x}.
   */
  final void drawStringCenteredX(final String str, final float x, final float y) {
    // The half width is truncated. Five 6-pixel glyphs at scale 1 start 15 pixels left of x.
    final float drawx = x - (int) (str.length() * glyphWidth * 0.5f * scale);
    for (int i = 0; i < str.length(); i++) {
      drawChar(str.charAt(i), drawx + i * glyphWidth * scale, y);
    }
  }

  /**
   * Draw {@code str} at x-coordinate {@code x} and y-coordinate {@code y}.
   * Each character is drawn in order. This method draws the string around its
   * center at {@code x} and {@code y}.
   */
  final void drawStringCentered(final String str, final float x, final float y) {
    final float drawx = x - (int) (str.length() * glyphWidth * 0.5f * scale);
    final float drawy = y - (int) (lineHeight * 0.5f * scale);

    for (int i = 0; i < str.length(); i++) {
      drawChar(str.charAt(i), drawx + i * glyphWidth * scale, drawy);
    }
  }

  /**
   * Sets the color of filled and outlined areas of characters.
   */
  final void setColors(final int fillColor, final int outlineColor) {
    this.fillColor = fillColor;
    this.outlineColor = outlineColor;
  }
}
