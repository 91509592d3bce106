/*
 * Exercises each tool and toolbar button of KRCR with mouse and key events fed through the Host
 * rule, then checks bodies, joints, camera values and screen pixels. Tools are picked by letter
 * keys or toolbar cells. Most tests first pause the world with Space so drawn bodies stay put. At
 * the start the zoom is 100 and the offset (-260, -250), so a world coordinate is (pixel + offset)
 * / 100: pixel (230, 180) is world (-0.3, -0.7).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.Rule;
import org.junit.Test;

/** One test for each job of the program, driven through KRCR's own input and frame loop. */
public class JobsTest {
    @Rule
    public final Host host = new Host();
    private final KRCR app = host.app;

    /** Draws a 0.6 x 0.6 box centred on world (-0.3, -0.7). */
    private Body box() {
        // The drag's centre pixel (230, 180) gives the world centre, and its 60 px sides give 0.6.
        host.drag(200, 150, 260, 210);
        return host.last();
    }

    /** Pauses the world with Space, so drawn bodies stay where they were drawn. */
    private void pause() {
        // Space toggles the pause, so a second call resumes the world.
        host.key(' ');
    }

    @Test
    public void startShowsToolbarGroundAndRunningWorld() {
        // The toolbar makes 33 controls; the same count after a second init() shows nothing was
        // added twice.
        assertEquals(33, app.controlCount);
        Body[] bodies = host.bodies();
        assertEquals(1, bodies.length);
        assertTrue(bodies[0].isStatic);
        BufferedImage screen = host.screen();
        // Toolbar pixels are grey 0x606060, and the ground pixel at (260, 400) must have at least
        // 41 more blue than red.
        assertEquals(0x606060, screen.getRGB(300, 90) & 0xffffff);
        int ground = screen.getRGB(260, 400);
        assertTrue((ground & 0xff) > (ground >> 16 & 0xff) + 40);
        // a second init() from the host starts nothing new
        app.init();
        assertEquals(33, app.controlCount);
        host.drag(240, 150, 280, 190);
        float y = host.last().position.y;
        // The world is not paused here, so the new box falls; world y grows downwards on screen.
        Host.waitFor(() -> host.last().position.y > y + 0.2f);
    }

    @Test
    public void boxIsCentredOnTheDragAndTooSmallMakesNone() {
        pause();
        // A 60 x 50 px drag centred on (230, 175) gives a 0.6 x 0.5 box at (-0.3, -0.75).
        host.drag(200, 150, 260, 200);
        Body box = host.last();
        assertEquals(2, host.bodies().length);
        assertTrue(box instanceof BoxBody);
        assertEquals(-0.3f, box.position.x, 0.01f);
        assertEquals(-0.75f, box.position.y, 0.01f);
        assertEquals(0.6f, box.bounds.maxX - box.bounds.minX, 0.01f);
        assertEquals(0.5f, box.bounds.maxY - box.bounds.minY, 0.01f);
        // A drag only 4 px wide is too small and adds no body.
        host.drag(300, 150, 304, 200);
        assertEquals(2, host.bodies().length);
    }

    @Test
    public void circleTakesRadiusAndAngleFromTheDrag() {
        pause();
        host.key('c');
        // The circle is centred on the press; the 30 px drag gives the radius 0.3, and its
        // straight-down direction gives the angle pi/2.
        host.drag(300, 200, 300, 230);
        CircleBody circle = (CircleBody) host.last();
        assertEquals(0.3f, circle.radius, 0.01f);
        assertEquals(0.4f, circle.position.x, 0.01f);
        assertEquals((float) Math.PI / 2, circle.angle, 0.01f);
        // A 2 px drag makes no circle.
        host.drag(100, 200, 102, 200);
        assertEquals(2, host.bodies().length);
        // c let go as C, Shift having gone down meanwhile: c selects the circle again
        host.keyDown(KeyEvent.VK_C, 'c');
        host.keyDown(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
        host.keyUp(KeyEvent.VK_C, 'C');
        host.keyUp(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
        // Switching to the box tool and back shows that the circle letter still selects.
        host.key('b');
        host.key('c');
        host.drag(300, 290, 330, 320);
        assertTrue(host.last() instanceof CircleBody);
    }

    @Test
    public void polygonBuildsTheHullWhenReleasedNearItsStart() {
        pause();
        host.key('p');
        polygon(0);
        Polygon polygon = (Polygon) host.last();
        // The four corners form a hull of 4 vertices, 0.6 wide.
        assertEquals(4, polygon.vertexCount);
        assertEquals(0.6f, polygon.bounds.maxX - polygon.bounds.minX, 0.02f);
        // released far from the first point
        polygon(200);
        assertEquals(2, host.bodies().length);
        // Shift held: no points are laid
        host.keyDown(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
        polygon(0);
        host.keyUp(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
        assertEquals(2, host.bodies().length);
    }

    private void polygon(int endShift) {
        host.move(200, 150);
        host.press(MouseEvent.BUTTON1);
        // Each corner is visited, then the point one pixel below it. The last point lies 5 px
        // below the start plus endShift, so 0 ends near the start and 200 ends far from it.
        int[][] path = {{260, 150}, {260, 200}, {200, 200}, {200 + endShift, 155}};
        for (int[] point : path) {
            host.move(point[0], point[1]);
            host.move(point[0], point[1] + 1);
        }
        host.release(MouseEvent.BUTTON1);
    }

    @Test
    public void screwJoinsTheTopTwoOrPinsOneBody() {
        pause();
        // The boxes span pixels (200..300, 150..250) and (250..350, 200..300), overlapping around
        // (275, 225).
        host.drag(200, 150, 300, 250);
        Body a = host.last();
        host.drag(250, 200, 350, 300);
        Body b = host.last();
        host.key('s');
        host.click(275, 225);
        assertEquals(1, host.joints().length);
        Joint joint = host.joints()[0];
        assertTrue(joint instanceof RevoluteJoint);
        assertSame(a, joint.bodyA);
        assertSame(b, joint.bodyB);
        // an already linked pair gets no second joint
        host.click(280, 230);
        assertEquals(1, host.joints().length);
        // Over box a alone the screw makes a pin: the pin's bodyA has contactIndex -1 and its
        // bodyB is a.
        host.click(210, 160);
        assertEquals(2, host.joints().length);
        Joint pin = host.joints()[1];
        assertEquals(-1, pin.bodyA.contactIndex);
        assertSame(a, pin.bodyB);
        // a body already pinned is not pinned again
        host.click(215, 165);
        assertEquals(2, host.joints().length);
    }

    @Test
    public void motorTurnsItsBodyAndShiftReversesIt() {
        pause();
        host.drag(200, 150, 260, 210);
        Body forward = host.last();
        host.drag(340, 150, 400, 210);
        Body backward = host.last();
        host.key('t');
        // A plain click makes a forward motor; with Shift held, the motor turns the other way.
        host.click(230, 180);
        host.keyDown(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
        host.click(370, 180);
        host.keyUp(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
        // the ground alone is static: no motor
        host.click(100, 380);
        assertEquals(2, host.joints().length);
        assertTrue(((RevoluteJoint) host.joints()[0]).enableMotor);
        // Space resumes the world, so the motors can turn the boxes past one radian each way.
        pause();
        Host.waitFor(() -> forward.angle > 1 && backward.angle < -1);
    }

    @Test
    public void anchorWeldsTheTopTwoBodies() {
        pause();
        host.drag(200, 150, 300, 250);
        host.drag(250, 200, 350, 300);
        host.key('a');
        // over one body an anchor makes nothing
        host.click(210, 160);
        assertEquals(0, host.joints().length);
        // Over the overlap of both boxes, the anchor makes a FixateJoint.
        host.click(275, 225);
        assertEquals(1, host.joints().length);
        assertTrue(host.joints()[0] instanceof FixateJoint);
    }

    @Test
    public void dragPullsABodyTowardsTheCursorUntilRelease() {
        // Gravity is switched off, so the box stays put until it is dragged.
        host.tool(2, 5);
        Body box = box();
        float startX = box.position.x;
        host.key('d');
        // the ground is static: nothing to drag
        host.move(100, 380);
        host.press(MouseEvent.BUTTON1);
        assertEquals(0, host.joints().length);
        host.release(MouseEvent.BUTTON1);
        // A press at the box's own screen centre grabs it; two 50 px moves then pull it right.
        host.move(host.screenX(box.position.x), host.screenY(box.position.y));
        host.press(MouseEvent.BUTTON1);
        host.move(app.mouseX + 50, app.mouseY);
        host.move(app.mouseX + 50, app.mouseY);
        assertTrue(host.joints()[0] instanceof DragJoint);
        Host.waitFor(() -> box.position.x > startX + 0.8f);
        // Releasing the button removes the DragJoint.
        host.release(MouseEvent.BUTTON1);
        assertEquals(0, host.joints().length);
    }

    @Test
    public void moveCarriesABodyAndItsPin() {
        pause();
        Body box = box();
        host.key('s');
        host.click(240, 190);
        Joint pin = host.joints()[0];
        float pinX = pin.localAnchorA.x;
        host.key('m');
        // a press on empty space carries nothing
        host.drag(400, 150, 450, 150);
        assertEquals(-0.3f, box.position.x, 0.01f);
        host.move(230, 180);
        host.press(MouseEvent.BUTTON1);
        // The carried body is kinematic until release.
        assertTrue(box.isKinematic);
        // Two 25 px moves carry the box 50 px, or 0.5 world units, from -0.3 to 0.2; the pin's
        // world anchor moves 0.5 with it.
        host.move(255, 180);
        host.move(280, 180);
        host.release(MouseEvent.BUTTON1);
        assertFalse(box.isKinematic);
        assertEquals(0.2f, box.position.x, 0.01f);
        assertEquals(pinX + 0.5f, pin.localAnchorA.x, 0.01f);
    }

    @Test
    public void rotateTurnsAboutTheCentreOrTheSingleJoint() {
        pause();
        // The 100 px box is centred on (250, 180), which is world (-0.1, -0.7).
        host.drag(200, 130, 300, 230);
        Body box = host.last();
        host.key('r');
        // From (290, 180), straight right of the centre, to (250, 220), straight below it, is a
        // quarter turn; the centre stays put.
        host.drag(290, 180, 250, 220);
        assertEquals((float) Math.PI / 2, box.angle, 0.02f);
        assertEquals(-0.1f, box.position.x, 0.01f);
        // Shift snaps to 15 degrees: 37 degrees more becomes 30
        host.keyDown(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
        // The drag vector (32, 24) turns 36.87 degrees, so the box ends at 90 + 30 = 120.
        host.drag(290, 180, 282, 204);
        host.keyUp(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
        assertEquals(Math.toRadians(120), box.angle, 0.001f);
        // with one joint the body turns about it
        host.key('s');
        host.click(230, 170);
        Joint pin = host.joints()[0];
        host.key('r');
        host.drag(270, 190, 250, 230);
        assertNotEquals(Math.toRadians(120), box.angle, 0.1f);
        // The pin's bodyB anchor, turned with the body and added to its position, must still sit
        // on the pin's world point localAnchorA.
        Vec2 anchor = box.renderer.transform(pin.localAnchorB).plus(box.position);
        assertEquals(pin.localAnchorA.x, anchor.x, 0.01f);
        assertEquals(pin.localAnchorA.y, anchor.y, 0.01f);
    }

    @Test
    public void fixateTogglesStaticAndBringsTheMassBack() {
        pause();
        Body box = box();
        host.key('f');
        // A click on empty space changes nothing.
        host.click(400, 150);
        assertFalse(box.isStatic);
        host.click(230, 180);
        assertTrue(box.isStatic);
        assertEquals(0f, box.mass, 0f);
        assertEquals(0f, box.inverseMass, 0f);
        host.click(230, 180);
        assertFalse(box.isStatic);
        // The restored mass 0.36 equals the 0.6 x 0.6 area of the box.
        assertEquals(0.36f, box.mass, 0.01f);
        assertEquals(1 / 0.36f, box.inverseMass, 0.1f);
    }

    @Test
    public void collideTogglesWhetherABodyCollides() {
        pause();
        Body box = box();
        host.key('o');
        host.click(400, 150);
        assertTrue(box.collidable);
        host.click(230, 180);
        assertFalse(box.collidable);
        host.click(230, 180);
        assertTrue(box.collidable);
    }

    @Test
    public void eraseRemovesTheJointFirstThenTheBody() {
        pause();
        host.drag(200, 150, 260, 210);
        host.key('s');
        host.click(230, 180);
        host.key('e');
        // The first click on the box removes its pin and the second removes the box itself; the
        // empty click removes nothing.
        host.click(400, 150);
        assertEquals(2, host.bodies().length);
        host.click(230, 180);
        assertEquals(0, host.joints().length);
        assertEquals(2, host.bodies().length);
        host.click(230, 180);
        assertEquals(1, host.bodies().length);
        // a loaded joint that lists the later body first
        host.tool(4, 2);
        app.dataArea.setText((String) Host.call(app, "compress", new Class<?>[] {String.class},
            "s*vr,1.2*e*c*ra,0.3*po,0,-1*de,1*e*c*ra,0.3*po,0.3,-1*de,1*e*h*bo,1,0*an,-0.15,0,0.15,0*e*"));
        // The loaded scene has no ground, so its two circles are the only bodies.
        host.click(322, 264);
        host.click(270, 288);
        assertEquals(1, host.joints().length);
        // The point (275, 150) is world (0.15, -1), which lies inside both circles.
        host.click(275, 150);
        assertEquals(0, host.joints().length);
        assertEquals(2, host.bodies().length);
    }

    @Test
    public void cloneCarriesACopyThatCollidesOnlyAfterRelease() {
        pause();
        Body box = box();
        host.key('l');
        // An empty click makes no copy.
        host.click(400, 150);
        assertEquals(2, host.bodies().length);
        host.move(230, 180);
        host.press(MouseEvent.BUTTON1);
        // The press over the box adds the copy at once, and the copy is the body carried.
        Body copy = host.last();
        assertNotEquals(box, copy);
        host.move(280, 180);
        host.move(330, 180);
        assertFalse(copy.collidable);
        assertTrue(copy.isKinematic);
        host.release(MouseEvent.BUTTON1);
        assertTrue(copy.collidable);
        assertFalse(copy.isKinematic);
        // Carried 100 px, the copy lies 1.0 to the right of the original and keeps its colour.
        assertEquals(box.position.x + 1f, copy.position.x, 0.01f);
        assertEquals(box.red, copy.red);
    }

    @Test
    public void cameraFollowsABodyUntilStop() {
        pause();
        host.drag(200, 120, 260, 180);
        // This cell picks the tool that sets camera.body; an empty click sets no body to follow.
        host.tool(2, 3);
        host.click(400, 150);
        assertNull(((MouseDrag) Host.get(app, "camera")).body);
        host.click(230, 150);
        assertNotNull(((MouseDrag) Host.get(app, "camera")).body);
        float offsetY = app.offsetY;
        // Space resumes the world; as the followed box falls, offsetY rises by more than 30.
        pause();
        Host.waitFor(() -> app.offsetY > offsetY + 30);
        // The click at (520, 105) stops the following.
        host.click(520, 105);
        assertNull(((MouseDrag) Host.get(app, "camera")).body);
    }

    @Test
    public void bounceAndFrictionFollowTheDragWithinTheirRange() {
        pause();
        Body box = box();
        host.tool(2, 1);
        // A drag from empty space leaves the restitution at 0.5.
        host.drag(400, 150, 450, 150);
        assertEquals(0.5f, box.restitution, 0f);
        host.move(230, 180);
        host.press(MouseEvent.BUTTON1);
        host.move(255, 180);
        host.move(280, 180);
        // Restitution rises by 0.5 for each 50 px of drag: 0.5 + 0.5 = 1.0 here.
        assertEquals(1.0f, box.restitution, 0.01f);
        BufferedImage screen = host.screen();
        int white = 0;
        // While the drag lasts, more than 20 white pixels are expected in the strip x 230..330, y
        // 160..170.
        for (int x = 230; x < 330; x++) {
            for (int y = 160; y < 170; y++) {
                white += (screen.getRGB(x, y) & 0xffffff) == 0xffffff ? 1 : 0;
            }
        }
        assertTrue(white > 20);
        host.move(330, 180);
        host.move(380, 180);
        host.release(MouseEvent.BUTTON1);
        // At 150 px the sum would be 2.0, but restitution stops at 1.5.
        assertEquals(1.5f, box.restitution, 0f);
        host.tool(2, 2);
        host.drag(230, 180, 130, 180);
        // A 100 px drag to the left drives the friction down, and it stops at 0.
        assertEquals(0f, box.friction, 0f);
    }

    @Test
    public void freezeButtonAndSpacePauseAndResume() {
        // Cell (2, 4) freezes time: its Checkbox is on, and the box does not move for ten frames.
        host.tool(2, 4);
        Body box = box();
        float y = box.position.y;
        host.frames(10);
        assertEquals(y, box.position.y, 0f);
        assertTrue(((Checkbox) Host.get(app, "timeButton")).state);
        // Space clears the freeze, so the box falls.
        host.key(' ');
        assertFalse(((Checkbox) Host.get(app, "timeButton")).state);
        Host.waitFor(() -> box.position.y > y + 0.3f);
    }

    @Test
    public void gravityButtonSwitchesGravity() {
        // The first press of cell (2, 5) sets gravity to 0; the second sets it back to 9.80665,
        // standard gravity.
        host.tool(2, 5);
        assertEquals(0f, app.world.gravity.y, 0f);
        Body box = box();
        host.frames(10);
        assertEquals(-0.7f, box.position.y, 0.001f);
        host.tool(2, 5);
        assertEquals(9.80665f, app.world.gravity.y, 0f);
        Host.waitFor(() -> box.position.y > 0f);
    }

    @Test
    public void colourButtonsSetTheColourOfNewBodiesWhileRandomIsOff() {
        // with Random on the colour buttons do nothing
        host.click(286, 8);
        // With Random on, red stays 256 after the click.
        assertEquals(256, app.red);
        // This click turns Random off.
        host.click(315, 56);
        assertFalse(app.randomButton.state);
        host.click(286, 8);
        host.click(286, 8);
        host.click(286, 8);
        host.click(286, 40);
        host.click(344, 40);
        host.click(344, 24);
        // The clicks leave red at 160 and green at 256; on the body, a value of 256 is stored as
        // 255.
        assertEquals(160, app.red);
        assertEquals(256, app.green);
        pause();
        Body box = box();
        assertEquals(160, box.red);
        assertEquals(255, box.green);
        assertEquals(255, box.blue);
    }

    @Test
    public void viewZoomsWithButtonsKeysAndMiddleDragAndPansWithRightDrag() {
        host.tool(4, 4);
        float zoom = app.zoom;
        // Cell (4, 4) zooms in from the start zoom of 100, and cell (4, 5) zooms out.
        assertTrue(zoom > 100);
        host.tool(4, 5);
        assertTrue(app.zoom < zoom);
        // over the toolbar the zoom keys do nothing
        float before = app.zoom;
        host.key(';');
        assertEquals(before, app.zoom, 0f);
        // Off the toolbar, ';' zooms in and '-' zooms out.
        host.move(300, 250);
        host.key(';');
        assertTrue(app.zoom > before);
        before = app.zoom;
        host.key('-');
        assertTrue(app.zoom < before);
        before = app.zoom;
        // A middle drag 100 px up zooms in; a right drag 50 px to the right lowers offsetX by 50.
        host.drag(MouseEvent.BUTTON2, 300, 250, 300, 150);
        assertTrue(app.zoom > before);
        float offsetX = app.offsetX;
        host.drag(MouseEvent.BUTTON3, 300, 250, 350, 250);
        assertEquals(offsetX - 50, app.offsetX, 0.01f);
    }

    @Test
    public void saveAndLoadKeepASnapshotInMemory() {
        pause();
        host.drag(200, 150, 260, 210);
        // before any Save, Load brings back the start
        host.tool(4, 1);
        assertEquals(1, host.bodies().length);
        host.drag(200, 150, 260, 210);
        // Cell (4, 0) saves the scene with one box, so the later Load drops the box drawn after
        // it.
        host.tool(4, 0);
        host.drag(300, 150, 360, 210);
        assertEquals(3, host.bodies().length);
        host.tool(4, 1);
        assertEquals(2, host.bodies().length);
        assertEquals(-0.3f, host.last().position.x, 0.01f);
    }

    @Test
    public void resetLeavesOnlyTheGround() {
        host.drag(200, 150, 260, 210);
        host.drag(300, 150, 360, 210);
        // Zooming in first gives Reset a view to bring back to zoom 100 and offset x -260.
        host.tool(4, 4);
        host.tool(5, 5);
        assertEquals(1, host.bodies().length);
        assertTrue(host.bodies()[0].isStatic);
        assertEquals(100f, app.zoom, 0f);
        assertEquals(-260f, app.offsetX, 0f);
    }
}
