/**
 * An axially aligned bounding box. This class is intended for use as a
 * bounding box for optimizing collision detection.
 *
 */
final class AABB {

  /** A corner of the axis aligned box. */
  float minX;

  /** A corner of the axis aligned box. */
  float minY;

  /** A corner of the axis aligned box. */
  float maxX;

  /** A corner of the axis aligned box. */
  float maxY;

    /** The owning simulation. */
    private KRCR owner;

  /**
   * Creates a BoundingBox of size 0 that is linked to the specified simulation.
   * @param owner the owning simulation
   */
  AABB(final KRCR owner) {
    this.owner = owner;
    maxY = 0f;
    maxX = 0f;
    minY = 0f;
    minX = 0f;
  }
  
  /**
   * Creates an AABB with the four arguments specified as minima and maxima.
   */
  AABB(final KRCR owner, final float minX, final float minY, final float maxX,
      final float maxY) {
    this.owner = owner;
    this.set(minX, minY, maxX, maxY);
  }

  /**
   * Creates a BoundingBox from an existing one.
   * 
   * @param source
   *            the bounding box to copy
   */
  private AABB(final KRCR owner, final AABB source) {
    this.owner = owner;
    this.set(source.minX, source.minY, source.maxX, source.maxY);
  }

  /** Loads the specified set of coordinates. */
  final void set(final float minX, final float minY, final float maxX,
      final float maxY) {
    this.minX = minX;
    this.minY = minY;
    this.maxX = maxX;
    this.maxY = maxY;
  }

  /**
   * Returns whether this AABB and {@code other} have any area in common.
   * 
   * @param other
   *            the second AABB
   * @return true if the bounding boxes overlap, false otherwise
   */
  final boolean overlaps(final AABB other) {
    // The comparisons are strict: boxes sharing only a side do not overlap. A zero-size box at a
    // point overlaps only a box strictly around it.
    return minX < other.maxX && other.minX < maxX && minY < other.maxY
        && other.minY < maxY;
  }

  /**
   * Return a new BoundingBox with the same coordinates.
   */
  public final AABB copy() {
    // The copy keeps the same owner.
    return new AABB(owner, this);
  }

  @Override
  public final Object clone() {
    // super.clone() is not called, so the class needs no Cloneable.
    return copy();
  }
}
