/*
 * Runs a frame loop and a software rasterizer on top of an applet. init hooks up the input
 * listeners and calls setup, which must set screenWidth, screenHeight and frameRate. It then
 * creates an RGB back buffer whose int array the drawing methods here write into directly, and
 * starts a worker thread on run. Each frame, run copies the input that the AWT callbacks left in
 * the pending fields into the current and last fields, resets the transform to identity, calls
 * updateFrame, and blits the buffer with paint. Lines, polygons and textured quads go through the
 * shared colour, fill colour and affine transform, while fillRect uses raw pixel coordinates.
 */
import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelGrabber;

class RenderApplet extends Applet implements KeyListener, MouseListener, MouseMotionListener, Runnable {
    /**
     * Shared by every instance. loadTexture registers each image under id 0, so waitForAll also
     * waits on any image added earlier.
     */
    private static final MediaTracker tracker = new MediaTracker(new CanvasView());
    /**
     * True only while setup runs inside init.
     */
    boolean isInitializing;
    private boolean isInitialized;
    private boolean threadStarted;
    /**
     * destroy writes this on another thread and the worker loop reads it each frame, so it must
     * stay volatile for the loop to see the change.
     */
    private volatile boolean isRunning;
    private Thread worker;
    private BufferedImage backBuffer;
    /**
     * Target frames per second. run divides by it, so setup must leave it above zero.
     */
    int frameRate;
    /**
     * Set by setup. Sizes the back buffer and the scan arrays and bounds every clip below.
     */
    int screenWidth;
    int screenHeight;
    private static int randA;
    private static int randB;
    private static int randC;
    private static int randD;
    /**
     * mouse* holds the values updateFrame sees for the current frame and lastMouse* holds the
     * previous frame's. The pending* fields are written by the event thread and only copied over
     * at the start of a frame.
     */
    int mouseX;
    int mouseY;
    int lastMouseX;
    int lastMouseY;
    private int pendingMouseX;
    private int pendingMouseY;
    boolean mouseLeft;
    boolean mouseMiddle;
    boolean mouseRight;
    boolean lastMouseLeft;
    boolean lastMouseMiddle;
    private boolean pendingMouseLeft;
    private boolean pendingMouseMiddle;
    private boolean pendingMouseRight;
    /**
     * Indexed either by printable ASCII code (32 to 126) or by the special slots 0 to 8 set in
     * keyPressed.
     */
    boolean[] keyStates;
    boolean[] lastKeyStates;
    private boolean[] pendingKeyStates;
    /**
     * Fixed 128 slots; controlCount is how many are filled, in registration order.
     */
    Control[] controls;
    int controlCount;
    /**
     * ARGB colour for fillRect, drawLine and fillPolygon. Alpha 255 overwrites a pixel, 1 to 254
     * blends it, and 0 draws nothing.
     */
    int color;
    /**
     * ARGB tint and opacity for drawTexturedQuad.
     */
    private int fillColor;
    /**
     * Current affine map from drawing coordinates to pixels. run resets it to identity before
     * every updateFrame.
     */
    Transform transform;
    /**
     * Saved copies of the transform; stackSize is the current depth, at most 64.
     */
    private Transform[] transformStack;
    private int stackSize;
    /**
     * For each screen row, fillPolygon keeps the leftmost crossing of the polygon's edges in
     * scanLeft and the rightmost in scanRight.
     */
    private int[] scanLeft;
    private int[] scanRight;
    private int[] pixels;
    Bitmap guiImage;
    int checkboxOffRed;
    int checkboxOffGreen;
    int checkboxOffBlue;
    int checkboxOnRed;
    int checkboxOnGreen;
    int checkboxOnBlue;

    @Override
    public void init() {
        // A second call, for example on an applet restart, returns here, so the listeners, thread
        // and buffer are created only once.
        if (this.isInitialized) {
            return;
        }
        this.isInitialized = true;
        System.out.println("Copyright (C) 2011 Sample Works");
        setFocusable(true);
        addKeyListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);
        this.isInitializing = true;
        // 128 slots cover every index keyPressed can write: the special slots 0 to 8 and the
        // printable codes up to 126.
        this.keyStates = new boolean[128];
        this.lastKeyStates = new boolean[128];
        this.pendingKeyStates = new boolean[128];
        this.transformStack = new Transform[64];
        this.controls = new Control[128];
        setColor(255, 255, 255);
        setFillRgb(255, 255, 255);
        this.transform = new Transform();
        // seed the xorshift generator from the clock
        randB = ~(randA = (int) System.currentTimeMillis());
        // randC and randD are randA and randB with their 16-bit halves swapped, so the four state
        // words start out different from one another.
        randC = randA >>> 16 | randA << 16;
        randD = randB >>> 16 | randB << 16;
        // The scan arrays, preferred size and back buffer below all use screenWidth and
        // screenHeight, so setup must set them before this returns.
        setup();
        this.isInitializing = false;
        this.scanLeft = new int[this.screenHeight];
        this.scanRight = new int[this.screenHeight];
        setPreferredSize(new Dimension(this.screenWidth, this.screenHeight));
        setSize(this.screenWidth, this.screenHeight);
        // pixels is the backing array, so writes to it are what paint() shows.
        this.backBuffer = new BufferedImage(this.screenWidth, this.screenHeight, BufferedImage.TYPE_INT_RGB);
        this.pixels = ((DataBufferInt) this.backBuffer.getRaster().getDataBuffer()).getData();
        // The thread starts only after the buffer and pixel array exist, so the first frame has
        // somewhere to draw.
        this.worker = new Thread(this);
        this.isRunning = true;
        this.worker.start();
    }

    @Override
    public void destroy() {
        // The worker finishes the frame it is on and then leaves its loop; nothing here waits for
        // it.
        this.isRunning = false;
    }

    @Override
    public void update(Graphics g) {
        // Component.update would clear the background first; calling paint directly keeps the
        // frame from flashing the background colour.
        paint(g);
    }

    @Override
    public void paint(Graphics g) {
        // getGraphics returns null while the applet is not displayable, and backBuffer is null
        // until init has built it.
        if (g != null && this.backBuffer != null) {
            g.drawImage(this.backBuffer, 0, 0, null);
        }
    }

    /**
     * Empty hook called once from init, while isInitializing is true.
     */
    void setup() {
    }

    /**
     * Empty hook called once per frame on the worker thread, after the input snapshot and the
     * transform reset and before paint.
     */
    void updateFrame() {
    }

    final void addDrawable(Control control) {
        // There is no capacity check: the 129th control throws ArrayIndexOutOfBoundsException.
        this.controls[this.controlCount++] = control;
    }

    final void updateDrawables() {
        for (int i = 0; i < this.controlCount; i++) {
            Control control;
            (control = this.controls[i]).update();
            Checkbox checkbox;
            // This runs inside the outer loop, so a checkbox later in the list is cleared before
            // its own update runs in the same frame.
            if (control instanceof Checkbox && (checkbox = (Checkbox) control).mode == Checkbox.TOGGLE && checkbox.active) {
                // radio behaviour: clear every other checkbox of the same mode
                for (int j = 0; j < this.controlCount; j++) {
                    Checkbox other;
                    if (i != j && this.controls[j] instanceof Checkbox && (other = (Checkbox) this.controls[j]).mode == Checkbox.TOGGLE) {
                        other.state = false;
                    }
                }
            }
        }
    }

    final void renderDrawables() {
        for (int i = 0; i < this.controlCount; i++) {
            // Drawn in registration order, so later controls paint over earlier ones.
            this.controls[i].draw();
        }
    }

    final void setColor(int red, int green, int blue) {
        setColorArgb(red, green, blue, 255);
    }

    final void setColorArgb(int red, int green, int blue, int alpha) {
        // Components are not masked. Each must be in 0 to 255 or it spills into its neighbour; for
        // example, setColorArgb(255, 128, 0, 128) gives 0x80FF8000.
        this.color = alpha << 24 | red << 16 | green << 8 | blue;
    }

    // the arguments are ignored; the fill tint is always opaque white
    final void setFillRgb(int red, int green, int blue) {
        this.fillColor = 255 << 24 | 255 << 16 | 255 << 8 | 255;
    }

    final void setFillColor(int color) {
        // Takes a full ARGB value. Any value whose low 24 bits are 0xFFFFFF selects the untinted
        // path in drawTexturedQuad.
        this.fillColor = color;
    }

    final void translate(float x, float y) {
        this.transform.translate(x, y);
    }

    final void pushTransform() {
        // Stores a fresh copy, so later changes to transform leave the saved entry unchanged. A
        // 65th nested push throws.
        this.transformStack[this.stackSize++] = new Transform(this.transform.m00, this.transform.m10, this.transform.tx, this.transform.m01, this.transform.m11, this.transform.ty);
    }

    final void popTransform() {
        // The saved object itself becomes the current transform. A pop with no matching push
        // throws at index -1.
        this.transform = this.transformStack[--this.stackSize];
    }

    final void drawTexturedQuad(Bitmap bitmap, float left, float top, float right, float bottom, int srcX1, int srcY1, int srcX2, int srcY2) {
        // A zero-size screen or source rectangle draws nothing.
        if (left != right && top != bottom && srcX1 != srcX2 && srcY1 != srcY2) {
            // Only the source rectangle is put in order. If right is less than left, scaleX comes
            // out negative and the image is drawn mirrored.
            if (srcX1 > srcX2) {
                int temp = srcX1;
                srcX1 = srcX2;
                srcX2 = temp;
            }
            if (srcY1 > srcY2) {
                int temp = srcY1;
                srcY1 = srcY2;
                srcY2 = temp;
            }
            // Screen units per texel; for example, 64 units across 32 texels gives 2.
            float scaleX = (right - left) / (srcX2 - srcX1);
            float scaleY = (bottom - top) / (srcY2 - srcY1);
            Transform imgTransform;
            (imgTransform = new Transform(this.transform.m00, this.transform.m10, this.transform.tx, this.transform.m01, this.transform.m11, this.transform.ty)).translate(left, top);
            imgTransform.multiply(scaleX, 0.0F, 0.0F, 0.0F, scaleY, 0.0F);
            imgTransform.translate(-srcX1, -srcY1);
            // screen-space bounding box of the four transformed corners
            float topLeftX = srcX1 * imgTransform.m00 + srcY1 * imgTransform.m10 + imgTransform.tx;
            float topLeftY = srcX1 * imgTransform.m01 + srcY1 * imgTransform.m11 + imgTransform.ty;
            // Each low* in this chain ends as the smallest corner coordinate (capped at the screen
            // size), and each high* ends as the largest (floored at zero).
            int lowX1 = minInt((int) topLeftX, this.screenWidth);
            int highX1 = maxInt((int) topLeftX, 0);
            int lowY1 = minInt((int) topLeftY, this.screenHeight);
            int highY1 = maxInt((int) topLeftY, 0);
            float topRightX = srcX2 * imgTransform.m00 + srcY1 * imgTransform.m10 + imgTransform.tx;
            float topRightY = srcX2 * imgTransform.m01 + srcY1 * imgTransform.m11 + imgTransform.ty;
            int lowX2 = minInt((int) topRightX, lowX1);
            int highX2 = maxInt((int) topRightX, highX1);
            int lowY2 = minInt((int) topRightY, lowY1);
            int highY2 = maxInt((int) topRightY, highY1);
            float bottomRightX = srcX2 * imgTransform.m00 + srcY2 * imgTransform.m10 + imgTransform.tx;
            float bottomRightY = srcX2 * imgTransform.m01 + srcY2 * imgTransform.m11 + imgTransform.ty;
            int lowX3 = minInt((int) bottomRightX, lowX2);
            int highX3 = maxInt((int) bottomRightX, highX2);
            int lowY3 = minInt((int) bottomRightY, lowY2);
            int highY3 = maxInt((int) bottomRightY, highY2);
            float bottomLeftX = srcX1 * imgTransform.m00 + srcY2 * imgTransform.m10 + imgTransform.tx;
            float bottomLeftY = srcX1 * imgTransform.m01 + srcY2 * imgTransform.m11 + imgTransform.ty;
            int lowX = minInt((int) bottomLeftX, lowX3);
            int highX = maxInt((int) bottomLeftX, highX3);
            int lowY = minInt((int) bottomLeftY, lowY3);
            int highY = maxInt((int) bottomLeftY, highY3);
            // The box is widened by one pixel on each side to cover corners lost to truncation,
            // then clamped to the screen.
            int minXClip = maxInt(0, lowX - 1);
            int maxXClip = minInt(this.screenWidth, highX + 1);
            int minYClip = maxInt(0, lowY - 1);
            int maxYClip = minInt(this.screenHeight, highY + 1);
            // Clamping the source rectangle to the bitmap keeps every texel index below inside
            // bitmap.pixels.
            int srcXStart = maxInt(0, srcX1);
            int srcXEnd = minInt(bitmap.width, srcX2);
            int srcYStart = maxInt(0, srcY1);
            int srcYEnd = minInt(bitmap.height, srcY2);
            // invert the transform so screen pixels map back to texture coordinates
            float det;
            if ((det = imgTransform.m00 * imgTransform.m11 - imgTransform.m10 * imgTransform.m01) != 0.0F) {
                float invDet = 1.0F / det;
                // This is the inverse of the 2x2 part plus its translation. From here on
                // imgTransform takes screen coordinates to texel coordinates.
                imgTransform.set(imgTransform.m11 * invDet, -imgTransform.m10 * invDet, (imgTransform.m10 * imgTransform.ty - imgTransform.m11 * imgTransform.tx) * invDet, -imgTransform.m01 * invDet, imgTransform.m00 * invDet, (imgTransform.m01 * imgTransform.tx - imgTransform.m00 * imgTransform.ty) * invDet);
            }
            // The test looks only at the RGB bits; the fill alpha applies on both paths.
            if ((this.fillColor & 0xffffff) == 0xffffff) {
                // white tint: only the alpha of the fill colour applies
                float minXf = minXClip + 0.5f;
                float minYf = minYClip + 0.5f;
                float maxXf = maxXClip - 0.5f;
                float maxYf = maxYClip - 0.5f;
                // 16.16 texel coordinate at the centre of the top-left pixel of the clip box.
                int startU = (int) ((minXf * imgTransform.m00 + minYf * imgTransform.m10 + imgTransform.tx) * 65536.0f);
                int startV = (int) ((minXf * imgTransform.m01 + minYf * imgTransform.m11 + imgTransform.ty) * 65536.0f);
                // (maxXf - minXf) equals (maxXClip - minXClip - 1), so each step is just the matrix
                // entry in 16.16. For a one-pixel-wide box this is 0/0, which is NaN, and the int
                // cast turns it into 0; only one column is drawn anyway.
                int stepXU = (int) (imgTransform.m00 * (maxXf - minXf) / (maxXClip - minXClip - 1) * 65536.0f);
                int stepXV = (int) (imgTransform.m01 * (maxXf - minXf) / (maxXClip - minXClip - 1) * 65536.0f);
                int stepYU = (int) (imgTransform.m10 * (maxYf - minYf) / (maxYClip - minYClip - 1) * 65536.0f);
                int stepYV = (int) (imgTransform.m11 * (maxYf - minYf) / (maxYClip - minYClip - 1) * 65536.0f);
                // Source bounds in 16.16; for example, srcXStart 4 becomes 262144. A sample
                // outside them leaves the screen pixel untouched, which trims the clip box to the
                // quad's actual shape.
                int minU = srcXStart << 16;
                int maxU = srcXEnd << 16;
                int minV = srcYStart << 16;
                int maxV = srcYEnd << 16;
                int rowIndex = minYClip * this.screenWidth;
                int texW = bitmap.width;
                int[] texPixels = bitmap.pixels;
                int[] screenPixels = this.pixels;
                int alpha = this.fillColor >>> 24;

                for (int y = minYClip; y < maxYClip; y++) {
                    // Each row restarts from startU and startV, which advance by the y step, so a
                    // rotated image is walked diagonally through the texture.
                    int u = startU;
                    int v = startV;

                    for (int x = minXClip; x < maxXClip; x++) {
                        if (u >= minU && u < maxU && v >= minV && v < maxV) {
                            int pixelIndex = rowIndex + x;
                            // The integer parts of u and v select the texel, which gives
                            // nearest-neighbour sampling.
                            int texel = texPixels[(v >> 16) * texW + (u >> 16)];
                            int dest = screenPixels[pixelIndex];
                            int blend;
                            // Texel alpha scaled by fill alpha. Texel 255 with fill 255 gives 255
                            // * 256 >> 8 = 255, a straight copy; with fill 127 it gives 255 * 128
                            // >> 8 = 127.
                            if ((blend = (texel >>> 24) * (alpha + 1) >> 8) == 255) {
                                // The texel is copied with its alpha byte; a TYPE_INT_RGB raster
                                // ignores the top byte when shown.
                                screenPixels[pixelIndex] = texel;
                            } else if (blend > 0) {
                                int srcR = texel >> 16 & 255;
                                int srcG = texel >> 8 & 255;
                                int srcB = texel & 255;
                                int destR = dest >> 16 & 255;
                                int destG = dest >> 8 & 255;
                                int destB = dest & 255;
                                // Per channel, dest moves toward src by blend/256. For example,
                                // dest 0, src 255 and blend 128 give 0 + (256 * 128 >> 8) = 128.
                                screenPixels[pixelIndex] = destR + ((srcR - destR + 1) * blend >> 8) << 16 | destG + ((srcG - destG + 1) * blend >> 8) << 8 | destB + ((srcB - destB + 1) * blend >> 8);
                            }
                        }

                        u += stepXU;
                        v += stepXV;
                    }

                    startU += stepYU;
                    startV += stepYV;
                    rowIndex += this.screenWidth;
                }
            } else {
                // tinted: each texel channel is multiplied by the fill colour
                float minXf = minXClip + 0.5f;
                float minYf = minYClip + 0.5f;
                float maxXf = maxXClip - 0.5f;
                float maxYf = maxYClip - 0.5f;
                int startU = (int) ((minXf * imgTransform.m00 + minYf * imgTransform.m10 + imgTransform.tx) * 65536.0f);
                int startV = (int) ((minXf * imgTransform.m01 + minYf * imgTransform.m11 + imgTransform.ty) * 65536.0f);
                int stepXU = (int) (imgTransform.m00 * (maxXf - minXf) / (maxXClip - minXClip - 1) * 65536.0f);
                int stepXV = (int) (imgTransform.m01 * (maxXf - minXf) / (maxXClip - minXClip - 1) * 65536.0f);
                int stepYU = (int) (imgTransform.m10 * (maxYf - minYf) / (maxYClip - minYClip - 1) * 65536.0f);
                int stepYV = (int) (imgTransform.m11 * (maxYf - minYf) / (maxYClip - minYClip - 1) * 65536.0f);
                int minU = srcXStart << 16;
                int maxU = srcXEnd << 16;
                int minV = srcYStart << 16;
                int maxV = srcYEnd << 16;
                int rowIndex = minYClip * this.screenWidth;
                int texW = bitmap.width;
                int[] texPixels = bitmap.pixels;
                int[] screenPixels = this.pixels;
                // Every fill channel is used both to scale texel colour and, through alpha, to
                // weight the blend.
                int fillR = this.fillColor >> 16 & 255;
                int fillG = this.fillColor >> 8 & 255;
                int fillB = this.fillColor & 255;
                int fillA = this.fillColor >>> 24;

                for (int y = minYClip; y < maxYClip; y++) {
                    int u = startU;
                    int v = startV;

                    for (int x = minXClip; x < maxXClip; x++) {
                        if (u >= minU && u < maxU && v >= minV && v < maxV) {
                            int pixelIndex = rowIndex + x;
                            int texel = texPixels[(v >> 16) * texW + (u >> 16)];
                            int dest = screenPixels[pixelIndex];
                            int blend;
                            if ((blend = (texel >>> 24) * (fillA + 1) >> 8) > 0) {
                                // Each channel is scaled by (fill + 1) / 256. A fill of 255 keeps
                                // the channel; channel 200 with fill 127 gives 200 * 128 >> 8 =
                                // 100.
                                int srcR = (texel >> 16 & 255) * (fillR + 1) >> 8;
                                int srcG = (texel >> 8 & 255) * (fillG + 1) >> 8;
                                int srcB = (texel & 255) * (fillB + 1) >> 8;
                                int destR = dest >> 16 & 255;
                                int destG = dest >> 8 & 255;
                                int destB = dest & 255;
                                int outColor;
                                if (blend == 255) {
                                    // At full blend the tinted colour replaces the pixel, written
                                    // without an alpha byte.
                                    outColor = srcR << 16 | srcG << 8 | srcB;
                                } else {
                                    outColor = destR + ((srcR - destR + 1) * blend >> 8) << 16 | destG + ((srcG - destG + 1) * blend >> 8) << 8 | destB + ((srcB - destB + 1) * blend >> 8);
                                }

                                screenPixels[pixelIndex] = outColor;
                            }
                        }

                        u += stepXU;
                        v += stepXV;
                    }

                    startU += stepYU;
                    startV += stepYV;
                    rowIndex += this.screenWidth;
                }
            }
        }
    }

    final void fillRect(int left, int top, int width, int height) {
        // Uses raw pixel coordinates and ignores transform. Clipping to the screen means a width
        // or height of zero or less fills nothing.
        int startX = maxInt(left, 0);
        int startY = maxInt(top, 0);
        int endX = minInt(left + width, this.screenWidth);
        int endY = minInt(top + height, this.screenHeight);
        int rowIndex = startY * this.screenWidth;
        int red = this.color >> 16 & 255;
        int green = this.color >> 8 & 255;
        int blue = this.color & 255;
        int alpha = this.color >>> 24;
        int rgb = this.color & 0xffffff;
        int[] pixels = this.pixels;
        // Opaque colour is stored directly; alpha 0 falls through both branches and leaves the
        // buffer alone.
        if (alpha == 255) {
            for (int y = startY; y < endY; y++) {
                for (int pos = startX; pos < endX; pos++) {
                    pixels[rowIndex + pos] = rgb;
                }

                rowIndex += this.screenWidth;
            }
        } else if (alpha > 0) {
            for (int y = startY; y < endY; y++) {
                for (int pos = startX; pos < endX; pos++) {
                    int src = pixels[rowIndex + pos];
                    int destR = src >> 16 & 255;
                    int destG = src >> 8 & 255;
                    int destB = src & 255;
                    // Same blend as in drawTexturedQuad, with the colour alpha as the weight.
                    pixels[rowIndex + pos] = destR + ((red - destR + 1) * alpha >> 8) << 16 | destG + ((green - destG + 1) * alpha >> 8) << 8 | destB + ((blue - destB + 1) * alpha >> 8);
                }

                rowIndex += this.screenWidth;
            }
        }
    }

    final void drawLine(float startX, float startY, float endX, float endY) {
        // Both endpoints go through the current transform before any clipping.
        float startTransformedX = startX * this.transform.m00 + startY * this.transform.m10 + this.transform.tx;
        float startTransformedY = startX * this.transform.m01 + startY * this.transform.m11 + this.transform.ty;
        float endTransformedX = endX * this.transform.m00 + endY * this.transform.m10 + this.transform.tx;
        float endTransformedY = endX * this.transform.m01 + endY * this.transform.m11 + this.transform.ty;
        // Adding 0.5 before the int cast rounds non-negative coordinates to the nearest pixel.
        int x0 = (int) (startTransformedX + 0.5f);
        int y0 = (int) (startTransformedY + 0.5f);
        int x1 = (int) (endTransformedX + 0.5f);
        int y1 = (int) (endTransformedY + 0.5f);
        // If both ends lie beyond the same screen edge, the line cannot cross the screen and is
        // dropped at once.
        if (x0 < 0 && x1 < 0 || x0 >= this.screenWidth && x1 >= this.screenWidth || y0 < 0 && y1 < 0 || y0 >= this.screenHeight && y1 >= this.screenHeight) {
            return;
        }

        // clip against the left edge
        int leftClip = 0;
        if (x0 < 0) {
            leftClip = 1;
        }
        if (x1 < 0) {
            leftClip |= 2;
        }
        if (leftClip != 0) {
            switch (leftClip) {
                case 1: {
                    // Fraction of the way from x0 to x1 at which x reaches 0, used to move y by
                    // the same fraction. For (-10, 0) to (10, 20) it is 0.5, so the start becomes
                    // (0, 10).
                    float ratio = (float) -x0 / (x1 - x0);
                    x0 = 0;
                    y0 = (int) ((y1 - y0) * ratio + y0 + 0.5f);
                    break;
                }
                case 2: {
                    float ratio = (float) -x1 / (x0 - x1);
                    x1 = 0;
                    y1 = (int) ((y0 - y1) * ratio + y1 + 0.5f);
                    break;
                }
                default:
                    return;
            }
        }

        // clip against the top edge
        int topClip = 0;
        if (y0 < 0) {
            topClip = 1;
        }
        if (y1 < 0) {
            topClip |= 2;
        }
        if (topClip != 0) {
            switch (topClip) {
                case 1:
                    // Same interpolation along y: the end above the screen slides to where the
                    // line meets row 0. Each edge's clip uses the ends left by the clips before
                    // it.
                    x0 = (int) ((x1 - x0) * ((float) -y0 / (y1 - y0)) + x0 + 0.5f);
                    y0 = 0;
                    break;
                case 2:
                    x1 = (int) ((x0 - x1) * ((float) -y1 / (y0 - y1)) + x1 + 0.5f);
                    y1 = 0;
                    break;
                case 3:
                    return;
                default:
                    break;
            }
        }

        // clip against the right edge
        int rightClip = 0;
        if (x0 >= this.screenWidth) {
            rightClip = 1;
        }
        if (x1 >= this.screenWidth) {
            rightClip |= 2;
        }
        if (rightClip != 0) {
            switch (rightClip) {
                case 1: {
                    // The right edge clips to the last column, screenWidth - 1, because a pixel
                    // index must stay below the row width.
                    float ratio = (float) (this.screenWidth - 1 - x0) / (x1 - x0);
                    x0 = this.screenWidth - 1;
                    y0 = (int) ((y1 - y0) * ratio + y0 + 0.5f);
                    break;
                }
                case 2: {
                    float ratio = (float) (this.screenWidth - 1 - x1) / (x0 - x1);
                    x1 = this.screenWidth - 1;
                    y1 = (int) ((y0 - y1) * ratio + y1 + 0.5f);
                    break;
                }
                case 3:
                    return;
                default:
                    break;
            }
        }

        // clip against the bottom edge
        int bottomClip = 0;
        if (y0 >= this.screenHeight) {
            bottomClip = 1;
        }
        if (y1 >= this.screenHeight) {
            bottomClip |= 2;
        }
        if (bottomClip != 0) {
            switch (bottomClip) {
                case 1:
                    // Clips to the last row for the same reason as the right edge.
                    x0 = (int) ((x1 - x0) * ((float) (this.screenHeight - 1 - y0) / (y1 - y0)) + x0 + 0.5f);
                    y0 = this.screenHeight - 1;
                    break;
                case 2:
                    x1 = (int) ((x0 - x1) * ((float) (this.screenHeight - 1 - y1) / (y0 - y1)) + x1 + 0.5f);
                    y1 = this.screenHeight - 1;
                    break;
                case 3:
                    return;
                default:
                    break;
            }
        }

        // When both ends round to the same pixel, the line is a single dot, plotted with the usual
        // opaque or blend rule.
        if (x0 == x1 && y0 == y1) {
            if (x0 >= 0 && y0 >= 0 && x0 < this.screenWidth && y0 < this.screenHeight) {
                int index = y0 * this.screenWidth + x0;
                int red = this.color >> 16 & 255;
                int green = this.color >> 8 & 255;
                int blue = this.color & 255;
                int alpha = this.color >>> 24;
                int rgb = this.color & 0xffffff;
                int[] pixels = this.pixels;
                if (alpha == 255) {
                    pixels[index] = rgb;
                    return;
                }
                if (alpha > 0) {
                    int src = pixels[index];
                    int destR = src >> 16 & 255;
                    int destG = src >> 8 & 255;
                    int destB = src & 255;
                    pixels[index] = destR + ((red - destR + 1) * alpha >> 8) << 16 | destG + ((green - destG + 1) * alpha >> 8) << 8 | destB + ((blue - destB + 1) * alpha >> 8);
                }
                return;
            }
            return;
        }

        // Bresenham line
        int dx = x1 - x0;
        int dy = y1 - y0;
        int stepX = dx > 0 ? 1 : -1;
        int stepY = dy > 0 ? 1 : -1;
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        int index = x0 + y0 * this.screenWidth;
        // Every pixel steps index once along the major axis (stepError1). When the error reaches
        // threshold it also steps once along the minor axis (stepError2).
        int stepError1 = dx > dy ? stepX : stepY * this.screenWidth;
        int stepError2 = dx > dy ? stepY * this.screenWidth : stepX;
        int delta = (dx > dy ? dy << 1 : dx << 1);
        int threshold = (dx > dy ? dx : dy) << 1;
        int length = dx > dy ? dx : dy;
        // Starting err at half the threshold centres the minor-axis steps. For (0,0) to (4,2):
        // delta 4, threshold 8, err 4, which plots (0,0), (1,1), (2,1), (3,2), (4,2).
        int err = threshold >> 1;
        int red = this.color >> 16 & 255;
        int green = this.color >> 8 & 255;
        int blue = this.color & 255;
        int alpha = this.color >>> 24;
        int rgb = this.color & 0xffffff;

        // length + 1 iterations plot both endpoints. The minor step is taken before plotting, so
        // it applies to the pixel of this iteration.
        for (int i = 0; i <= length; i++) {
            if (err >= threshold) {
                err -= threshold;
                index += stepError2;
            }

            if (alpha == 255) {
                this.pixels[index] = rgb;
            } else if (alpha > 0) {
                int src = this.pixels[index];
                int destR = src >> 16 & 255;
                int destG = src >> 8 & 255;
                int destB = src & 255;
                this.pixels[index] = destR + ((red - destR + 1) * alpha >> 8) << 16 | destG + ((green - destG + 1) * alpha >> 8) << 8 | destB + ((blue - destB + 1) * alpha >> 8);
            }

            err += delta;
            index += stepError1;
        }
    }

    final void fillPolygon(float[]... vertices) {
        // MAX_VALUE and MIN_VALUE let the first crossing on a row replace both. A row with no
        // crossing keeps left above right and is skipped in the fill.
        for (int i = 0; i < this.screenHeight; i++) {
            this.scanLeft[i] = Integer.MAX_VALUE;
            this.scanRight[i] = Integer.MIN_VALUE;
        }

        // The vertices are taken as a closed loop; the last one joins back to the first.
        int vCount = vertices.length;
        // one bit per screen side; stays set only if every vertex is outside that side
        int clipMask = 15;
        int[][] transformedVertices = new int[vertices.length][2];

        int j;
        float vx;
        float vy;
        for (j = 0; j < vCount; j++) {
            vx = vertices[j][0];
            vy = vertices[j][1];
            transformedVertices[j][0] = (int) (vx * this.transform.m00 + vy * this.transform.m10 + this.transform.tx + 0.5f);
            transformedVertices[j][1] = (int) (vx * this.transform.m01 + vy * this.transform.m11 + this.transform.ty + 0.5f);
            // Bits stand for left (1), right (2), top (4) and bottom (8). A vertex on the inner
            // side of an edge clears that edge's bit, so a bit survives only if every vertex is
            // beyond that edge, and then the polygon is skipped.
            if (transformedVertices[j][0] >= 0) {
                clipMask &= 14;
            }

            if (transformedVertices[j][0] <= this.screenWidth) {
                clipMask &= 13;
            }

            if (transformedVertices[j][1] >= 0) {
                clipMask &= 11;
            }

            if (transformedVertices[j][1] <= this.screenHeight) {
                clipMask &= 7;
            }
        }

        if (clipMask != 0) {
            return;
        }

        int[] scanLeft = this.scanLeft;
        int[] scanRight = this.scanRight;
        int minY = 0;
        int maxY = 0;

        for (int i = 0; i < vCount; i++) {
            int[] v1 = transformedVertices[i];
            int[] v2 = transformedVertices[(i + 1) % vCount];
            // Ordering the edge's ends by y makes every edge walk downward.
            if (v1[1] > v2[1]) {
                int[] temp = v1;
                v1 = v2;
                v2 = temp;
            }

            int y1;
            int y2;
            // Horizontal edges add no crossings; the edges next to them already cover their ends.
            if ((y1 = v1[1]) != (y2 = v2[1])) {
                // 16.16 fixed-point edge walk
                int scale = 65536 / (y2 - y1);
                int x = (v1[0] << 16) + 32768;
                int dx = (v2[0] - v1[0]) * scale;
                // When the edge starts above the screen, x moves forward by the rows skipped so
                // the crossing at row 0 is correct.
                if (y1 < 0) {
                    x += dx * -y1;
                    y1 = 0;
                }

                if (y2 > this.screenHeight) {
                    y2 = this.screenHeight;
                }

                if (i == 0 || minY > y1) {
                    minY = y1;
                }

                if (i == 0 || maxY < y2) {
                    maxY = y2;
                }

                // Rows from y1 up to but not including y2, so the row shared by two joined edges
                // is counted once.
                for (int y = y1; y < y2; y++) {
                    int sx = x >> 16;
                    if (scanLeft[y] > sx) {
                        scanLeft[y] = sx;
                    }

                    if (scanRight[y] < sx) {
                        scanRight[y] = sx;
                    }

                    x += dx;
                }
            }
        }

        int y = minY;
        int rowIndex = minY * this.screenWidth;
        int[] pixels = this.pixels;
        int red = this.color >> 16 & 255;
        int green = this.color >> 8 & 255;
        int blue = this.color & 255;
        int alpha = this.color >>> 24;
        int rgb = this.color & 0xffffff;

        while (y < maxY) {
            int xl = scanLeft[y];
            int xr = scanRight[y];
            // The span covers xl up to but not including xr, and is clamped to the screen before
            // filling.
            if (xl < xr) {
                if (xl < 0) {
                    xl = 0;
                }

                if (xr > this.screenWidth) {
                    xr = this.screenWidth;
                }

                for (int pos = xl; pos < xr; pos++) {
                    int pixelIndex = rowIndex + pos;
                    if (alpha == 255) {
                        pixels[pixelIndex] = rgb;
                    } else if (alpha > 0) {
                        int srcColor = pixels[pixelIndex];
                        int destR = srcColor >> 16 & 255;
                        int destG = srcColor >> 8 & 255;
                        int destB = srcColor & 255;
                        pixels[pixelIndex] = destR + ((red - destR + 1) * alpha >> 8) << 16 | destG + ((green - destG + 1) * alpha >> 8) << 8 | destB + ((blue - destB + 1) * alpha >> 8);
                    }
                }
            }

            y++;
            rowIndex += this.screenWidth;
        }

    }

    final Bitmap loadTexture(String path) {
        // The path is looked up with Class.getResource, relative to this class's package unless it
        // starts with a slash.
        Image image = getToolkit().createImage(this.getClass().getResource(path));
        tracker.addImage(image, 0);

        try {
            // Blocks until every image in the shared tracker has finished loading or failed. An
            // interrupt is printed and loading continues.
            tracker.waitForAll();
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }

        // The sizes are read after the wait, once the image has loaded.
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        int[] pixels = new int[width * height];
        // With no colour model given, PixelGrabber fills the array with default ARGB ints;
        // drawTexturedQuad reads texel alpha from their top byte.
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);

        try {
            grabber.grabPixels();
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }

        return new Bitmap(width, height, pixels);
    }

    /**
     * Float wrappers around Math, so callers avoid casting the double results.
     */
    static float sin(float value) {
        return (float) Math.sin(value);
    }

    static float cos(float value) {
        return (float) Math.cos(value);
    }

    static float atan2(float y, float x) {
        return (float) Math.atan2(y, x);
    }

    static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    static int minInt(int a, int b) {
        return a > b ? b : a;
    }

    static float minFloat(float a, float b) {
        return a > b ? b : a;
    }

    private static int maxInt(int a, int b) {
        return a < b ? b : a;
    }

    static float clampNonNegative(float value, float unused) {
        return value < 0.0F ? 0.0F : value;
    }

    static int clampByte(int value, int unused1, int unused2) {
        return value < 0 ? 0 : (value > 256 ? 256 : value);
    }

    static float clampUnit(float value, float unused1, float unused2) {
        return value < 0.0F ? 0.0F : (value > 1.5F ? 1.5F : value);
    }

    // xorshift generator, returns a value in [0, 1)
    static float nextRandom() {
        int t = randA;
        // One xorshift step: the oldest state word is mixed with itself and the newest, and the
        // words shift along by one. The low 27 bits of the new word over 2^27 give the result; for
        // example, 0x4000000 gives 0.5.
        t ^= t << 11;
        randA = randB;
        randB = randC;
        randC = randD;
        return ((randD = randD ^ randD >> 19 ^ t ^ t >> 8) & 0x7ffffff) / 134217728f;
    }

    static float randomScaled(float scale) {
        // Uniform in the range 0 up to, but not including, scale.
        return nextRandom() * scale;
    }

    static float randomSigned(float unused1, float unused2) {
        // Gives -3 + r * 7 for r in [0, 1), so a value from -3 up to, but not including, 4.
        return -3.0F + nextRandom() * 7.0F;
    }

    static float absFloat(float value) {
        return value > 0.0F ? value : -value;
    }

    @Override
    public void run() {
        // Only the first call runs the loop, so a second start of the thread returns at once.
        if (this.threadStarted) {
            return;
        }

        this.threadStarted = true;
        // times are kept in 16.16 fixed-point milliseconds
        long time = System.currentTimeMillis() << 16;
        long overshoot = 0L;

        while (this.isRunning) {
            // Input is taken from the pending fields once per frame, so updateFrame sees fixed
            // values while the event thread keeps writing new ones.
            this.lastMouseX = this.mouseX;
            this.lastMouseY = this.mouseY;
            this.mouseX = this.pendingMouseX;
            this.mouseY = this.pendingMouseY;
            this.lastMouseLeft = this.mouseLeft;
            this.lastMouseMiddle = this.mouseMiddle;
            boolean lastRight = this.mouseRight;
            this.mouseLeft = this.pendingMouseLeft;
            this.mouseMiddle = this.pendingMouseMiddle;
            this.mouseRight = this.pendingMouseRight;

            int i;
            // The previous frame's keys must be copied out before they are overwritten. A key is
            // newly pressed this frame when keyStates is true and lastKeyStates is false.
            for (i = 0; i < 128; i++) {
                this.lastKeyStates[i] = this.keyStates[i];
            }

            for (i = 0; i < 128; i++) {
                this.keyStates[i] = this.pendingKeyStates[i];
            }

            // Without this reset, translations made during one frame would carry over into the
            // next. The push/pop stack is not reset.
            this.transform.set(1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
            this.updateFrame();
            Graphics graphics = this.getGraphics();
            // paint is called directly rather than through repaint, so the frame is on screen
            // before the sleep begins.
            this.paint(graphics);
            if (graphics != null) {
                graphics.dispose();
            }
            long now = System.currentTimeMillis() << 16;
            long timeDiff = now - time;
            // Frame period minus time spent and last frame's overshoot, all in 16.16 ms. At
            // frameRate 50 the period is 1310720 (20 ms); a 5 ms frame leaves 983040, a 15 ms
            // sleep.
            long delay = 65536000 / this.frameRate - timeDiff - overshoot;
            // Under 2 ms (131072) left: the loop still sleeps 2 ms so other threads get time, and
            // it drops the overshoot.
            if (delay < 131072L) {
                try {
                    Thread.sleep(2L);
                } catch (InterruptedException ignored) {
                }

                overshoot = 0L;
                time = System.currentTimeMillis() << 16;
            } else {
                try {
                    Thread.sleep(delay >> 16);
                } catch (InterruptedException ignored) {
                }

                time = System.currentTimeMillis() << 16;
                // How much longer the sleep took than asked. For example, asking for 15 ms and
                // waking after 16 ms gives 65536 (1 ms), which the next frame subtracts.
                overshoot = time - now - delay;
            }
        }

    }

    @Override
    public void mouseDragged(MouseEvent event) {
        // While a button is held, AWT reports motion here rather than to mouseMoved, so both
        // callbacks update the position.
        this.pendingMouseX = event.getX();
        this.pendingMouseY = event.getY();
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        this.pendingMouseX = event.getX();
        this.pendingMouseY = event.getY();
    }

    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mousePressed(MouseEvent event) {
        // Any other button is ignored.
        switch (event.getButton()) {
            case MouseEvent.BUTTON1:
                this.pendingMouseLeft = true;
                break;
            case MouseEvent.BUTTON2:
                this.pendingMouseMiddle = true;
                break;
            case MouseEvent.BUTTON3:
                this.pendingMouseRight = true;
        }

    }

    @Override
    public void mouseReleased(MouseEvent event) {
        // Mirrors mousePressed: only the three standard buttons are tracked.
        switch (event.getButton()) {
            case MouseEvent.BUTTON1:
                this.pendingMouseLeft = false;
                break;
            case MouseEvent.BUTTON2:
                this.pendingMouseMiddle = false;
                break;
            case MouseEvent.BUTTON3:
                this.pendingMouseRight = false;
        }

    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    // printable ASCII keys use their own code; special keys map to slots 0-8
    @Override
    public void keyPressed(KeyEvent event) {
        char key;
        // Keys with no printable character, such as Enter and Backspace, or any key whose
        // character is undefined, fail this range test and are mapped by key code instead.
        if ((key = event.getKeyChar()) >= 32 && key <= 126) {
            // Shifted and plain letters use different slots; for example, 'A' is 65 and 'a' is 97.
            this.pendingKeyStates[key] = true;
        } else {
            switch (event.getKeyCode()) {
                case KeyEvent.VK_BACK_SPACE:
                    this.pendingKeyStates[1] = true;
                    break;
                case KeyEvent.VK_ENTER:
                    this.pendingKeyStates[0] = true;
                    break;
                case KeyEvent.VK_SHIFT:
                    this.pendingKeyStates[4] = true;
                    break;
                case KeyEvent.VK_CONTROL:
                    this.pendingKeyStates[2] = true;
                    break;
                case KeyEvent.VK_ALT:
                    this.pendingKeyStates[3] = true;
                    break;
                case KeyEvent.VK_LEFT:
                    this.pendingKeyStates[7] = true;
                    break;
                case KeyEvent.VK_UP:
                    this.pendingKeyStates[5] = true;
                    break;
                case KeyEvent.VK_RIGHT:
                    this.pendingKeyStates[8] = true;
                    break;
                case KeyEvent.VK_DOWN:
                    this.pendingKeyStates[6] = true;
            }
        }

    }

    @Override
    public void keyReleased(KeyEvent event) {
        char key;
        // Uses the same ranges and slots as keyPressed, so each press clears on its matching
        // release.
        if ((key = event.getKeyChar()) >= 32 && key <= 126) {
            // Shift pressed or let go while a letter is held gives the release in the other case.
            this.pendingKeyStates[Character.toLowerCase(key)] = this.pendingKeyStates[Character.toUpperCase(key)] = false;
        } else {
            switch (event.getKeyCode()) {
                case KeyEvent.VK_BACK_SPACE:
                    this.pendingKeyStates[1] = false;
                    break;
                case KeyEvent.VK_ENTER:
                    this.pendingKeyStates[0] = false;
                    break;
                case KeyEvent.VK_SHIFT:
                    this.pendingKeyStates[4] = false;
                    break;
                case KeyEvent.VK_CONTROL:
                    this.pendingKeyStates[2] = false;
                    break;
                case KeyEvent.VK_ALT:
                    this.pendingKeyStates[3] = false;
                    break;
                case KeyEvent.VK_LEFT:
                    this.pendingKeyStates[7] = false;
                    break;
                case KeyEvent.VK_UP:
                    this.pendingKeyStates[5] = false;
                    break;
                case KeyEvent.VK_RIGHT:
                    this.pendingKeyStates[8] = false;
                    break;
                case KeyEvent.VK_DOWN:
                    this.pendingKeyStates[6] = false;
            }
        }

    }

    @Override
    public void keyTyped(KeyEvent event) {
    }
}
