/*
 * Drives the app through Host with mouse drags, clicks and key presses, lets the simulation run,
 * and checks positions, angles, velocities, joint anchors, body counts and screen pixels. JUnit
 * makes a new instance, and so a new Host, for each test, so every scene is built from scratch.
 * Bodies and joints are read back with last(), bodies() and joints(), then polled with waitFor or
 * stepped with frames before the asserts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import org.junit.Rule;
import org.junit.Test;

/** The physics that the tools rely on, and the rotation where a job shows it. */
public class PhysicsTest {
    @Rule
    public final Host host = new Host();
    /**
     * Read when the instance is built, so it is the app of this test's own Host.
     */
    private final KRCR app = host.app;

    @Test
    public void boxComesToRestOnTheGround() {
        host.drag(200, 150, 260, 210);
        Body box = host.last();
        // Waits until the box has both stopped and reached a maxY above 0.9; the 25 extra frames
        // let it settle before the tighter checks.
        Host.waitFor(() -> box.velocity.length() < 0.01f && box.bounds.maxY > 0.9f);
        host.frames(25);
        // At rest, maxY sits at 1.0 within 0.02 and the angle at 0, so the box ends flat rather
        // than tipped.
        assertEquals(1.0f, box.bounds.maxY, 0.02f);
        assertEquals(-0.3f, box.position.x, 0.02f);
        assertEquals(0f, box.angle, 0.01f);
    }

    @Test
    public void circleRestsOnAPolygon() {
        host.key(' ');
        host.drag(150, 250, 350, 270);
        host.key('f');
        host.click(250, 260);
        host.key('c');
        host.drag(250, 150, 280, 150);
        CircleBody circle = (CircleBody) host.last();
        host.key(' ');
        Host.waitFor(() -> circle.velocity.length() < 0.01f && circle.position.y > -0.35f);
        host.frames(25);
        assertEquals(-0.3f, circle.position.y, 0.02f);
        assertEquals(-0.1f, circle.position.x, 0.02f);
        // set going, it rolls without slipping
        host.key(' ');
        // Velocity is written straight into the body rather than given through input.
        circle.velocity.x = 0.5f;
        host.key(' ');
        host.frames(10);
        host.key(' ');
        // Rolling without slipping means v = ω·r; for instance, a radius of 0.1 with velocity.x at
        // 0.5 needs angularVelocity near 5.
        assertEquals(circle.velocity.x, circle.angularVelocity * circle.radius, 0.01f);
    }

    @Test
    public void revoluteJointKeepsItsAnchorsTogether() {
        host.key(' ');
        host.drag(200, 150, 260, 210);
        host.drag(240, 190, 300, 250);
        Body lower = host.last();
        host.key('s');
        host.click(250, 200);
        host.click(210, 160);
        Joint joint = host.joints()[0];
        Vec2 start = lower.position.copy();
        host.key(' ');
        // Waits until the lower box has moved more than 0.2 from where it was made, so the joint
        // is checked while it moves.
        Host.waitFor(() -> lower.position.minus(start).length() > 0.2f);
        for (int i = 0; i < 20; i++) {
            host.frames(1);
            // The anchors must stay within 0.02 of each other on every one of the 20 frames, not
            // only at the end.
            assertTrue(joint.r1.minus(joint.r2).length() < 0.02f);
        }
    }

    @Test
    public void motorTurnsItsBodyAgainstAStaticOne() {
        host.tool(2, 5);
        host.drag(150, 150, 300, 300);
        host.key('f');
        host.click(200, 200);
        host.drag(250, 250, 350, 350);
        Body turning = host.last();
        host.key('t');
        host.click(275, 275);
        // An angularVelocity above 3.0 shows the motor has spun the body up.
        Host.waitFor(() -> turning.angularVelocity > 3.0f);
        RevoluteJoint motor = (RevoluteJoint) host.joints()[0];
        assertTrue(motor.r1.minus(motor.r2).length() < 0.02f);
    }

    @Test
    public void fixateJointKeepsTheRelativeAngle() {
        host.key(' ');
        host.drag(200, 150, 260, 210);
        Body upper = host.last();
        host.drag(240, 190, 300, 250);
        Body lower = host.last();
        host.key('a');
        host.click(250, 200);
        host.key('s');
        host.click(210, 160);
        host.key(' ');
        Host.waitFor(() -> Math.abs(upper.angle) > 0.3f);
        for (int i = 0; i < 20; i++) {
            host.frames(1);
            // The two angles may differ by at most 0.05 on each frame, even while upper has turned
            // by more than 0.3.
            assertEquals(0f, lower.angle - upper.angle, 0.05f);
        }
    }

    @Test
    public void bodyLeavingTheWorldIsRemoved() {
        host.tool(2, 5);
        host.move(270, 200);
        host.press(MouseEvent.BUTTON2);
        host.move(270, 400);
        // The middle button stays held until zoom is exactly 1.
        Host.waitFor(() -> app.zoom == 1f);
        host.release(MouseEvent.BUTTON2);
        host.drag(200, 150, 220, 170);
        // One drag gives two bodies: the box plus one already in the world.
        assertEquals(2, host.bodies().length);
        host.key('m');
        host.drag(210, 160, 535, 160);
        // After the box is dragged to x 535, only one body is left, so the box alone was removed.
        assertEquals(1, host.bodies().length);
    }

    @Test
    public void heldBodyDoesNotFall() {
        host.key(' ');
        host.drag(200, 150, 260, 210);
        Body box = host.last();
        host.key('m');
        host.move(230, 180);
        host.press(MouseEvent.BUTTON1);
        host.key(' ');
        host.frames(25);
        assertEquals(-0.7f, box.position.y, 0.001f);
        host.release(MouseEvent.BUTTON1);
        // Larger y is downward here, as the first test's box comes to rest at a maxY of 1.0.
        Host.waitFor(() -> box.position.y > -0.5f);
    }

    @Test
    public void bodiesAndJointsAreDrawnWhereTheCameraPutsThem() {
        host.click(315, 56);
        host.key(' ');
        host.drag(200, 150, 260, 210);
        Body box = host.last();
        host.key('c');
        host.drag(400, 180, 430, 180);
        CircleBody circle = (CircleBody) host.last();
        host.key('s');
        host.click(230, 180);
        host.drag(MouseEvent.BUTTON3, 300, 300, 350, 330);
        int[] pin = {host.screenX(box.position.x), host.screenY(box.position.y)};
        // After the right-button drag, the box centre lands at screen x 280.
        assertEquals(280, pin[0]);
        // Each row holds x, y and an RGB colour; most points are taken from body centres, so they
        // follow the camera.
        int[][] expected = {
            {pin[0] + 1, pin[1] + 1, 0xc0c0c0},
            {pin[0] + 15, pin[1] - 15, 0x909090},
            {host.screenX(circle.position.x), host.screenY(circle.position.y) + 10, 0x909090},
            {215, 165, 0x202020},
        };
        java.awt.image.BufferedImage screen = host.screen();
        for (int[] point : expected) {
            // getRGB carries alpha in the top byte, so the mask keeps only RGB, and comparing hex
            // strings makes a failure print readable colours.
            assertEquals(Integer.toHexString(point[2]), Integer.toHexString(screen.getRGB(point[0], point[1]) & 0xffffff));
        }
    }
}
