import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Responds to a user releasing the left mouse button on the data area by
 * selecting all of the area's text.
 *
 */
final class SelectAllOnClickListener implements MouseListener {

  /** The owning simulation. */
  private KRCR owner;

  /**
   * Creates an object that provides MouseListener integration within the
   * {@code KRCR}.
   * 
   * @param owner
   *          the owning {@code KRCR}
   */
  SelectAllOnClickListener(final KRCR owner) {
    this.owner = owner;
  }

  @Override
  public final void mouseClicked(final MouseEvent e) {
  }

  @Override
  public final void mouseEntered(final MouseEvent e) {
  }

  @Override
  public final void mouseExited(final MouseEvent e) {
  }

  @Override
  public final void mousePressed(final MouseEvent e) {
  }

  @Override
  public final void mouseReleased(final MouseEvent e) {
    // Only a left-button release selects; the other mouse events do nothing.
    if (e.getButton() == MouseEvent.BUTTON1) {
      owner.dataArea.selectAll();
    }
  }
}
