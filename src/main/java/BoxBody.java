/**
 * A rectangular body. The center {@code Vec2} of a rectangular body represents
 * the center of the rectangle.
 *
 */
final class BoxBody extends Polygon {

  /** Creates a rectangle with the specified dimensions and center position. */
  BoxBody(final KRCR ctx, final float x, final float y, final float width,
      final float height, final float angle, final boolean noBodiesCollidable) {
    // Corners run (min,min), (max,min), (max,max), (min,max). The interior then gives positive
    // cross products in World's point tests.
    super(
        ctx,
        new float[] {
            x - KRCR.absFloat(width) / 2f,
            x + KRCR.absFloat(width / 2f),
            x + KRCR.absFloat(width / 2f),
            x - KRCR.absFloat(width / 2f) },
        new float[] {
            y - KRCR.absFloat(height / 2f),
            y - KRCR.absFloat(height / 2f),
            y + KRCR.absFloat(height / 2f),
            y + KRCR.absFloat(height / 2f) },
        noBodiesCollidable);
    
    setRotation(angle);
  }
}
