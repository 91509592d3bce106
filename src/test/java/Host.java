import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;

/**
 * Runs KRCR as its applet host does: an AppletStub with a local code base, init() in a frame, and
 * input fed through the applet's own listener methods while its frame loop runs.
 */
final class Host extends ExternalResource {
    final KRCR app = new KRCR();
    private final Frame frame = new Frame("KRCR");
    private final Site site;
    private int modifiers;

    Host() {
        this(null);
    }

    /** A host whose code base is the given site, or a closed local port without one. */
    Host(Site site) {
        this.site = site;
    }

    @Override
    protected void before() throws Exception {
        URL codeBase = site != null ? site.codeBase() : new URL("http://127.0.0.1:9/");
        app.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return codeBase; }
            public URL getCodeBase() { return codeBase; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        frame.add(app);
        app.init();
        frame.pack();
        frame.setVisible(true);
        frames(2);
    }

    @Override
    protected void after() {
        app.destroy();
        frame.dispose();
    }

    /** Waits until the frame loop has run n whole frames more. */
    void frames(int n) {
        int target = (Integer) get(app, "frameCount") + n + 1;
        waitFor(() -> (Integer) get(app, "frameCount") >= target);
    }

    /** Polls a condition with a generous timeout; the frame loop changes state meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException busy) {
                // the frame loop was changing the lists that the condition reads
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    void move(int x, int y) {
        int id = app.mouseLeft || app.mouseMiddle || app.mouseRight ? MouseEvent.MOUSE_DRAGGED : MouseEvent.MOUSE_MOVED;
        MouseEvent event = new MouseEvent(app, id, System.currentTimeMillis(), modifiers, x, y, 0, false);
        if (id == MouseEvent.MOUSE_DRAGGED) {
            app.mouseDragged(event);
        } else {
            app.mouseMoved(event);
        }
        waitFor(() -> app.mouseX == x && app.mouseY == y);
        frames(1);
    }

    void press(int button) {
        app.mousePressed(new MouseEvent(app, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), modifiers, app.mouseX, app.mouseY, 1, false, button));
        frames(3);
    }

    void release(int button) {
        app.mouseReleased(new MouseEvent(app, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), modifiers, app.mouseX, app.mouseY, 1, false, button));
        frames(3);
    }

    void click(int x, int y) {
        move(x, y);
        press(MouseEvent.BUTTON1);
        release(MouseEvent.BUTTON1);
    }

    /** A drag with the given button, in steps of at most 10 px. */
    void drag(int button, int x1, int y1, int x2, int y2) {
        move(x1, y1);
        press(button);
        int steps = Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 10);
        for (int i = 1; i <= steps; i++) {
            move(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        }
        release(button);
    }

    void drag(int x1, int y1, int x2, int y2) {
        drag(MouseEvent.BUTTON1, x1, y1, x2, y2);
    }

    void keyDown(int code, char c) {
        if (code == KeyEvent.VK_SHIFT) {
            modifiers |= InputEvent.SHIFT_DOWN_MASK;
        }
        app.keyPressed(new KeyEvent(app, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, c));
        frames(3);
    }

    void keyUp(int code, char c) {
        if (code == KeyEvent.VK_SHIFT) {
            modifiers &= ~InputEvent.SHIFT_DOWN_MASK;
        }
        app.keyReleased(new KeyEvent(app, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, code, c));
        frames(3);
    }

    /** Types a printable key, such as a tool's letter. */
    void key(char c) {
        keyDown(KeyEvent.getExtendedKeyCodeForChar(c), c);
        keyUp(KeyEvent.getExtendedKeyCodeForChar(c), c);
    }

    /** Clicks the toolbar cell of column i and row k (90 x 16 px each). */
    void tool(int i, int k) {
        click(i * 90 + 45, k * 16 + 8);
    }

    Body[] bodies() {
        return app.world.getBodies();
    }

    Joint[] joints() {
        return app.world.getConstraints();
    }

    /** The body added last: the one a tool just made. */
    Body last() {
        Body[] bodies = bodies();
        return bodies[bodies.length - 1];
    }

    int screenX(float worldX) {
        return Math.round(worldX * app.zoom - app.offsetX);
    }

    int screenY(float worldY) {
        return Math.round(worldY * app.zoom - app.offsetY);
    }

    String message() {
        for (Component component : app.getComponents()) {
            if (component instanceof Label) {
                return ((Label) component).getText();
            }
        }
        return null;
    }

    /** The frame loop redraws its buffer in place: equal captures a frame apart show a whole frame. */
    BufferedImage screen() {
        int[] last = null;
        while (true) {
            BufferedImage image = new BufferedImage(540, 420, BufferedImage.TYPE_INT_RGB);
            app.paint(image.getGraphics());
            int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            if (Arrays.equals(last, pixels)) {
                return image;
            }
            last = pixels;
            frames(1);
        }
    }

    /** Reads a private field of KRCR; app is null for a static one. */
    static Object get(KRCR app, String name) {
        try {
            Field field = KRCR.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(app);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(KRCR app, String name, Class<?>[] types, Object... args) {
        try {
            Method method = KRCR.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(app, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
