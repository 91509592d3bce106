/**
 * Information about a mouse drag from the mouse when just pressed to when just
 * released.
 *
 */
final class MouseDrag {

  /** Drag-related properties. */
  float startX, startY, targetX, targetY;

  /** Owning object. */
  private KRCR owner;

  /**
   * The body being dragged, or null.
   */
  Body body;

  /**
   * Constructor for a {@code MouseDrag} object.
   * 
   * @param owner
   *    the owning simulation
   */
  MouseDrag(final KRCR owner) {
    this.owner = owner;
    body = null;
  }

  /** Polling method to be run every step loop. */
  final void update() {
    // The body is dropped once it is no longer in owner.bodies.
    if (body != null) {
      boolean missing = true;
      for (final Body otherBody : owner.bodies) {
        if (otherBody == body) {
          missing = false;
          break;
        }
      }

      if (missing) {
        body = null;
      }

      /* Move the world */

      float deltaX = (targetX - startX) * owner.zoom;
      float deltaY = (targetY - startY) * owner.zoom;

      // The offsets grow by the same delta on every update while start and target differ.
      owner.offsetX += deltaX;
      owner.offsetY += deltaY;
    }
  }
}
