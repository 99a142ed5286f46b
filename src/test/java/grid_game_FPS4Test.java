/*
 * Drives one live grid_game_FPS4 sketch from JUnit and checks how it responds to keys and serial
 * packets. start() captures standard output and sets maxPlanes before the sketch window opens. The
 * tests then share that single running sketch, so later tests find the state earlier ones left
 * behind. waitFor and waitFrames poll the sketch's frame counter rather than sleeping fixed times.
 * The serial test links two pseudo-terminals with socat, so it can write packets as a controller
 * and read the sketch's replies.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.serial.Serial;

// One sketch runs in a window (under Xvfb) as main() starts it; the tests take it through its screens in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class grid_game_FPS4Test {
    static grid_game_FPS4 sketch = new grid_game_FPS4();
    static ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() {
        // Autoflush is on so that test1 can find the sketch's "Num planes : 3" line in the
        // captured text as soon as it is printed.
        System.setOut(new PrintStream(printed, true));
        // This is set before runSketch, so the sketch starts with it; test1 expects three planes
        // both in the printed line and in the array.
        sketch.maxPlanes = 3;
        PApplet.runSketch(new String[] { "--present", "grid_game_FPS4" }, sketch);
    }

    @AfterClass
    public static void stop() {
        sketch.getSurface().stopThread();
    }

    /**
     * Polls every 10 ms and fails with the given description once 60 seconds have passed.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void waitFrames(int frames) throws InterruptedException {
        // The target is counted from the current frame: at frameCount 100 with frames 3, it waits
        // until frameCount reaches 103.
        int last = sketch.frameCount + frames;
        waitFor(frames + " frames", () -> sketch.frameCount >= last);
    }

    static void key(int action, int key, int keyCode) {
        // The event is queued with no native event and no modifiers; the sketch handles it on its
        // own thread.
        sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, (char) key, keyCode));
    }

    // Holds the key until the value reaches the target, then returns the value three frames on; once released it must stay.
    static int hold(int key, int keyCode, IntSupplier value, int target) throws InterruptedException {
        // With value 5 and target 7, direction is 1 and the wait below ends once the value is at
        // least 7. A lower target gives -1, and the value must then fall to the target or below.
        int direction = Integer.signum(target - value.getAsInt());
        key(KeyEvent.PRESS, key, keyCode);
        // Multiplying by direction lets one test serve both directions; a direction of 0 gives 0
        // >= 0, so the wait ends at once.
        waitFor(key + "/" + keyCode + " towards " + target, () -> (value.getAsInt() - target) * direction >= 0);
        waitFrames(3);
        int held = value.getAsInt();
        key(KeyEvent.RELEASE, key, keyCode);
        // Two frames give the sketch time to apply the release before the settled value is
        // sampled.
        waitFrames(2);
        int released = value.getAsInt();
        waitFrames(3);
        assertEquals("after release of " + key + "/" + keyCode, released, value.getAsInt());
        return held;
    }

    @Test
    public void test1CalibratesThenShowsControlsUntilSpaceThenDrawsTrail() throws Exception {
        waitFor("calibration", () -> !sketch.calibrating);
        assertTrue(printed.toString().contains("Num planes : 3"));
        assertEquals(3, sketch.planes.length);

        // The trail index must not move during five frames while the controls screen is shown.
        int planeIndex = sketch.planeIndex;
        waitFrames(5);
        assertTrue(sketch.controlScreen.is_active());
        assertEquals(planeIndex, sketch.planeIndex);

        key(KeyEvent.PRESS, ' ', ' ');
        key(KeyEvent.RELEASE, ' ', ' ');
        waitFor("controls screen to close", () -> !sketch.controlScreen.is_active());
        hold('w', 'W', () -> sketch.xRotate, sketch.xRotate + 2);
        // Waiting numPlanes + 1 frames after the keys stop lets every plane take the current
        // position and rotation.
        waitFrames(sketch.numPlanes + 1);
        for (grid_game_FPS4.Plane plane : sketch.planes) {
            assertEquals(sketch.xMove, plane.shiftX);
            assertEquals(sketch.yMove, plane.shiftY);
            assertEquals(sketch.zMove, plane.shiftZ);
            assertEquals(sketch.xRotate, plane.xRotate);
            assertEquals(sketch.yRotate, plane.yRotate);
        }
    }

    @Test
    public void test2KeysRotateAndMoveWithinTheLimits() throws Exception {
        IntSupplier xRotate = () -> sketch.xRotate, yRotate = () -> sketch.yRotate;
        hold('w', 'W', xRotate, xRotate.getAsInt() + 2);
        hold('s', 'S', xRotate, xRotate.getAsInt() - 2);
        hold('a', 'A', yRotate, yRotate.getAsInt() + 2);
        hold('d', 'D', yRotate, yRotate.getAsInt() - 2);

        IntSupplier xMove = () -> sketch.xMove, yMove = () -> sketch.yMove;
        // hold returns the value three frames after the limit is reached, so equality shows that
        // holding the key longer does not push past the limit.
        assertEquals(sketch.xUpperLimit, hold(PApplet.CODED, PApplet.RIGHT, xMove, sketch.xUpperLimit));
        assertEquals(sketch.xLowerLimit, hold(PApplet.CODED, PApplet.LEFT, xMove, sketch.xLowerLimit));
        assertEquals(sketch.yUpperLimit, hold(PApplet.CODED, PApplet.DOWN, yMove, sketch.yUpperLimit));
        assertEquals(sketch.yLowerLimit, hold(PApplet.CODED, PApplet.UP, yMove, sketch.yLowerLimit));
    }

    @Test(timeout = 60000)
    public void test3SerialPacketsSetTheDirectionFlagsAndAreAnswered() throws Exception {
        Path pty = Files.createTempDirectory("pty");
        // Needs socat on the PATH; the two linked names give the sketch end and the controller end
        // of one serial link.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pty.resolve("sketch"),
                "pty,raw,echo=0,link=" + pty.resolve("controller")).start();
        try {
            waitFor("socat", () -> Files.exists(pty.resolve("sketch")) && Files.exists(pty.resolve("controller")));
            sketch.myPort = new Serial(sketch, pty.resolve("sketch").toString(), 9600);
            // Processing's Serial calls serialEvent only after this many bytes have arrived.
            sketch.myPort.buffer(sketch.numInputs + 1);
            try (RandomAccessFile controller = new RandomAccessFile(pty.resolve("controller").toFile(), "rw")) {
                for (String packet : new String[] { "101001100000000", "010110010000000", "000000000000000" }) {
                    controller.write(packet.getBytes());
                    // This read blocks until the reply comes, so the flags are checked only after
                    // the sketch has answered the packet.
                    assertEquals('A', controller.read());
                    // The first eight packet characters map to these flags in order;
                    // "101001100000000" sets rightKey2, leftKey2, leftKey and upKey and clears the
                    // other four.
                    boolean[] flags = { sketch.rightKey2, sketch.upKey2, sketch.leftKey2, sketch.downKey2,
                            sketch.rightKey, sketch.leftKey, sketch.upKey, sketch.downKey };
                    for (int i = 0; i < flags.length; i++) {
                        assertEquals(packet + " at " + i, packet.charAt(i) == '1', flags[i]);
                    }
                }
            }
        } finally {
            // Runs even when an assertion fails, so the port is closed and socat does not outlive
            // the test.
            sketch.myPort.stop();
            socat.destroy();
        }
    }
}
