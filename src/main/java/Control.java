/**
 * A user interface control that is updated and drawn by its host.
 */
abstract class Control {

  /** Implement state checking by polling the mouse position. */
  abstract void update();

  /** Implement graphical stuff. */
  abstract void draw();
}
