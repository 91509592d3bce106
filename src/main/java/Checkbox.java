/** A labeled checkbox. */
final class Checkbox extends Control {

  /** Sprite sheet holding the box images. */
  private Bitmap image;

  /** Main simulation parent. */
  private RenderApplet host;

  /** The font in which the text will be drawn. */
  private BitmapFont font;

  /** Location of the checkbox in host window coordinates. */
  private int left, top;

  /** True when the checkbox has just been activated by a click or its key. */
  boolean active;

  /** The color of the label text. */
  int red, green, blue;

  /** Dimensions of the checkbox. */
  private int width, height;

  /** Colors of the checkbox's appearance. */
  private int onRed, onGreen, onBlue, offRed, offGreen, offBlue;

  /** Type of the checkbox. Determines behavior. */
  int mode;

  /** The state of the checkbox. */
  boolean state;

  /** Indicator of mouse hovering over checkbox. */
  private boolean hovered;

  /**
   * Set on activation and kept while the left mouse button stays down.
   */
  boolean toggled;

  /** The name of the checkbox. */
  private String label;

  /** A key index that activates the checkbox, or -1 for none. */
  private int keyIndex;

  /** The state always stays false. */
  static final int ONE_SHOT = 0;

  /** The state is switched on by the first activation and stays on. */
  static final int TOGGLE = 1;

  /** The state flips on every activation. */
  static final int BUTTON = 2;

  /** The state always stays false; the label is drawn centered. */
  static final int RANDOM = 3;

  /** Whether the checkbox can be updated. */
  boolean enabled;

  /**
   * Creates a checkbox. The height is always 16.
   */
  Checkbox(final RenderApplet host, final int left, final int top,
      final int width, final int height, final String label, final BitmapFont font,
      final int red, final int green, final int blue, final int mode, final int keyIndex) {
    this.host = host;
    this.left = left;
    this.top = top;
    this.width = width;
    // The height argument is ignored.
    this.height = 16;
    this.label = label;
    this.font = font;
    this.red = red;
    this.green = green;
    this.blue = blue;
    // Colors are read from the host once, at construction.
    this.offRed = host.checkboxOffRed;
    this.offGreen = host.checkboxOffGreen;
    this.offBlue = host.checkboxOffBlue;
    this.onRed = host.checkboxOnRed;
    this.onGreen = host.checkboxOnGreen;
    this.onBlue = host.checkboxOnBlue;
    this.mode = mode;
    this.keyIndex = keyIndex;
    image = host.guiImage;
    enabled = true;
  }

  @Override
  final void update() {
    // While disabled, hovered and the other flags keep their last values, so draw() repeats the
    // last look.
    if (!enabled) {
      return;
    }

    // The area includes the left and top sides and excludes the right and bottom.
    hovered = (host.mouseX >= left
        && host.mouseY >= top
        && host.mouseX < left + width
        && host.mouseY < top + height);

    // This fires only on the update where the button or key goes from up to down. A keyIndex of -1
    // stops before the arrays are indexed.
    active = hovered && host.mouseLeft && !host.lastMouseLeft
        || keyIndex != -1 && host.keyStates[keyIndex]
            && !host.lastKeyStates[keyIndex];

    // These modes clear the state on every update.
    if (mode == ONE_SHOT || mode == RANDOM) {
      state = false;
    }

    if (mode == TOGGLE) {
      state |= active;
    } else if (mode == BUTTON) {
      state ^= active;
    }

    toggled |= active;

    // toggled is cleared as soon as the left button is up, so a key activation with the mouse
    // released does not keep it.
    toggled &= host.mouseLeft;
  }

  @Override
  final void draw() {
    if (hovered) {
      host.setColor(onRed, onGreen, onBlue);
    } else {
      host.setColor(offRed, offGreen, offBlue);
    }

    host.fillRect(left, top, width, height);
    host.setFillRgb(0xff, 0xff, 0xff);

    // The vertical middle: top + 8.
    final int middleY = top + (height >> 1);
    // Subtraction binds before the shift, so this is (height - lineHeight) / 2. A 10-pixel font
    // gives 3.
    final int padding = height - font.lineHeight >> 1;

    if (mode == TOGGLE) {
      if (state) {
        // Box sprites are 12x12 cells at x 0, 12, 24 and 36: toggle off and on, then button off
        // and on.
        host.drawTexturedQuad(
            image, left + padding, middleY - 6,
            left + padding + 12, middleY + 6,
            12, 0, 24, 12);
      } else {
        host.drawTexturedQuad(
            image, left + padding, middleY - 6,
            left + padding + 12, middleY + 6,
            0, 0, 12, 12);
      }
    } else if (mode == BUTTON) {
      if (state) {
        host.drawTexturedQuad(
            image, left + padding, middleY - 6,
            left + padding + 12, middleY + 6,
            36, 0, 48, 12);
      } else {
        host.drawTexturedQuad(
            image, left + padding, middleY - 6,
            left + padding + 12, middleY + 6,
            24, 0, 36, 12);
      }
    }

    // Opaque label color in ARGB with a black outline.
    font.setColors(0xff000000 | red << 16 | green << 8 | blue, 0xff000000);

    if (mode == RANDOM) {
      font.drawStringCentered(label, left + (width >> 1), middleY);
    } else {
      // The label starts after the padding, the 12-pixel box and another padding.
      font.drawString(label, left + padding + 12 + padding, middleY - (int) (font.lineHeight * 0.5f * font.scale));
    }
  }
}
