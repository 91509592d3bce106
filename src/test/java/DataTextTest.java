/*
 * Checks the Data text that the Data dialog writes and reads: a scene is built with mouse and
 * keys, then saved, reset, loaded back and compared field by field. The save and load helpers open
 * the dialog from toolbar cell (4, 2), press Save or Load, and close it again. Text that passes
 * its checksum but fails to parse must leave the world and camera unchanged. Text in the older
 * unseeded encoding must still load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** The rules of the Data text that Save, Load, Upload and Download rest on. */
public class DataTextTest {
    @Rule
    public final Host host = new Host();
    private final KRCR app = host.app;

    @Before
    public void pause() {
        // Space pauses the world, so drawn bodies keep their places while the scene is built.
        host.key(' ');
    }

    private String save() {
        host.tool(4, 2);
        host.click(218, 264);
        String text = app.dataArea.getText();
        host.click(270, 288);
        return text;
    }

    private String load(String text) {
        host.tool(4, 2);
        app.dataArea.setText(text);
        host.click(322, 264);
        // The message is read before the close click, because once the dialog is closed message()
        // finds no label.
        String message = host.message();
        host.click(270, 288);
        return message;
    }

    @Test
    public void saveThenLoadBringsBackTheWholeScene() {
        host.drag(200, 150, 300, 250);
        host.drag(250, 200, 350, 300);
        host.key('c');
        // Bodies end up as ground 0, boxes 1 and 2, and a circle 3. Its 30 px drag at zoom 100
        // gives the radius 0.3 that is checked after loading.
        host.drag(340, 290, 370, 290);
        // The screw joins the two boxes in their overlap, then pins box 1 alone. The anchor welds
        // box 2 to the circle, fixate makes box 2 static, and collide turns the circle's collision
        // off.
        host.key('s');
        host.click(275, 225);
        host.click(210, 160);
        host.key('a');
        host.click(345, 295);
        host.key('f');
        host.click(330, 220);
        host.key('o');
        host.click(365, 290);
        Body[] bodies = host.bodies();
        bodies[2].friction = 0.9f;
        bodies[2].restitution = 0.125f;
        bodies[2].red = 10;
        // Gravity goes off and the view is zoomed at a point off the toolbar, so both differ from
        // their start values.
        host.tool(2, 5);
        host.move(300, 250);
        host.key(';');
        float zoom = app.zoom;
        float offsetX = app.offsetX;
        Joint[] joints = host.joints();
        String text = save();
        // Reset comes before loading, so the loaded scene cannot pass by simply being the one
        // still on screen.
        host.tool(5, 5);
        assertEquals("データを読み込みました", load(text));
        Body[] loaded = host.bodies();
        assertEquals(bodies.length, loaded.length);
        for (int i = 0; i < bodies.length; i++) {
            assertEquals(bodies[i].shapeType, loaded[i].shapeType);
            assertEquals(bodies[i].position.x, loaded[i].position.x, 0.001f);
            assertEquals(bodies[i].position.y, loaded[i].position.y, 0.001f);
            assertEquals(bodies[i].angle, loaded[i].angle, 0.001f);
            assertEquals(bodies[i].isStatic, loaded[i].isStatic);
            assertEquals(bodies[i].collidable, loaded[i].collidable);
            assertEquals(bodies[i].friction, loaded[i].friction, 0.001f);
            assertEquals(bodies[i].restitution, loaded[i].restitution, 0.001f);
            assertEquals(bodies[i].red, loaded[i].red);
            assertEquals(bodies[i].green, loaded[i].green);
            assertEquals(bodies[i].blue, loaded[i].blue);
        }
        assertEquals(0.3f, ((CircleBody) loaded[3]).radius, 0.001f);
        Joint[] loadedJoints = host.joints();
        assertEquals(3, loadedJoints.length);
        for (int i = 0; i < joints.length; i++) {
            assertEquals(joints[i].getClass(), loadedJoints[i].getClass());
            assertEquals(joints[i].bodyA.contactIndex, loadedJoints[i].bodyA.contactIndex);
            assertEquals(joints[i].bodyB.contactIndex, loadedJoints[i].bodyB.contactIndex);
            assertEquals(joints[i].localAnchorA.x, loadedJoints[i].localAnchorA.x, 0.001f);
            assertEquals(joints[i].localAnchorB.y, loadedJoints[i].localAnchorB.y, 0.001f);
        }
        assertEquals(-1, loadedJoints[1].bodyA.contactIndex);
        assertEquals(zoom, app.zoom, 0.001f);
        assertEquals(offsetX, app.offsetX, 0.001f);
        assertEquals(0f, app.world.gravity.y, 0f);
    }

    @Test
    public void wellCheckedButMalformedTextRollsBack() {
        host.drag(200, 150, 260, 210);
        World world = app.world;
        // the circle has no position: the parse fails after the camera was read
        String bad = (String) Host.call(app, "compress", new Class<?>[] {String.class}, "s*vr,1.2*sc,50*gr,false*e*c*ra,0.3*e*");
        assertEquals("データが違います", load(bad));
        assertSame(world, app.world);
        assertEquals(100f, app.zoom, 0f);
        assertTrue(((Checkbox) Host.get(app, "gravityButton")).state);
    }

    @Test
    public void unseededEncodingStillLoads() throws IOException {
        String scene = "s*vr,1.2*of,-260,-250*sc,100*gr,true*e*"
            + "c*ra,0.4*po,1,-1*st,false*de,1*ro,0*fr,0.5*re,0.5*cr,1*cg,2*cb,3*co,true*e*";
        assertEquals("データを読み込みました", load(unseeded(scene)));
        assertEquals(1, host.bodies().length);
        assertEquals(0.4f, ((CircleBody) host.bodies()[0]).radius, 0.001f);
        assertEquals(3, host.bodies()[0].blue);
    }

    /** The older text format: gzip, 6 bits a character with no seed, then the checksum. */
    private static String unseeded(String scene) throws IOException {
        char[] alphabet = (char[]) Host.get(null, "ALPHABET");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray writes the gzip trailer.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(scene.getBytes());
        }
        StringBuilder bits = new StringBuilder();
        for (byte b : bytes.toByteArray()) {
            // Each byte becomes eight binary digits with leading zeros: 5 gives 00000101, and the
            // mask turns byte -1 into 11111111.
            bits.append(String.format("%8s", Integer.toBinaryString(b & 0xff)).replace(' ', '0'));
        }
        // The bits are padded to a multiple of six, so 20 bytes (160 bits) become 162 bits and 27
        // characters.
        while (bits.length() % 6 != 0) {
            bits.append('0');
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bits.length(); i += 6) {
            text.append(alphabet[Integer.parseInt(bits.substring(i, i + 6), 2)]);
        }
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            // Weights run 1, 6, 11, ... and wrap at 64: at i = 13, 65 & 63 gives weight 2.
            sum += text.charAt(i) * (((i * 5) & 63) + 1);
        }
        // Three overlapping bit windows of the sum give the checksum characters: a sum of 300
        // gives indexes 11, 22 and 44.
        return text.append(alphabet[sum >> 2 & 63]).append(alphabet[sum >> 1 & 63]).append(alphabet[sum & 63]).toString();
    }
}
