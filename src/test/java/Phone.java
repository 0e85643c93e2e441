/*
 * Runs a MIDlet in MicroEmulator's headless phone for tests and reaches into it by reflection.
 * start launches the named class with in-memory record stores, copies everything printed into a
 * shared buffer and installs a repaint listener that keeps the last frame; key methods go through
 * the current MIDlet's display access, and get, set and getInt read and write private fields of
 * whichever GameCanvas is current. waitUntil polls a Condition every 20 ms and fails with an
 * AssertionError on timeout.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;

/**
 * Runs a MIDlet in MicroEmulator's headless phone, presses its keys and reads the game's state.
 */
final class Phone {
    /**
     * Negative codes the canvas receives for arrow, fire and soft keys; digit keys are sent as
     * their character codes.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /**
     * Written by the game's threads and read by the test thread, so every access locks on it.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Volatile because the emulator's repaint thread writes it; each frame is a new array, so a
     * reader never sees one half-filled.
     */
    private static volatile int[] frame = null;
    /**
     * System.out is wrapped once; a second wrap would copy each byte into printed twice.
     */
    private static boolean capturing = false;

    /**
     * Holds once no thread is inside GameCanvas.run(), so an ended game has also finished
     * destroying its MIDlet and the phone can start another.
     */
    private static final Condition GAME_THREAD_ENDED = new Condition() {
        public boolean holds() {
            // Checks every frame of every live thread's stack, not only the top, so a thread
            // anywhere inside GameCanvas.run keeps this false.
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement call : stack) {
                    if (call.getClassName().equals("GameCanvas") && call.getMethodName().equals("run")) {
                        return false;
                    }
                }
            }
            return true;
        }
    };

    /**
     * Starts the named MIDlet; what it prints from now on is kept for printed().
     */
    static void start(String midletClass) throws Exception {
        // A game left running by an earlier start is ended first, as its exit would.
        if (canvasOrNull() != null) {
            set("running", Boolean.FALSE);
            // Clearing running does not end the thread at once; this blocks until no thread is
            // left in GameCanvas.run, up to 3 s.
            waitUntil(GAME_THREAD_ENDED, 3000);
        }
        if (!capturing) {
            // The old stream is kept so output still reaches the console while each byte is also
            // copied into printed.
            final PrintStream out = System.out;
            System.setOut(new PrintStream(new java.io.OutputStream() {
                public void write(int b) {
                    out.write(b);
                    synchronized (printed) {
                        printed.write(b);
                    }
                }
            }, true));
            capturing = true;
        }
        synchronized (printed) {
            // Cleared on each start, so printed() holds only this run's lines and earlier tests'
            // output cannot match.
            printed.reset();
        }
        // The system class loader makes the MIDlet run the same classes the tests name, so
        // instanceof MainMidlet and Class.forName("GameCanvas") refer to them.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", midletClass });
        // The emulator context is a private field of Common, read by reflection to reach the
        // display component.
        Field contextField = Common.class.getDeclaredField("emulatorContext");
        contextField.setAccessible(true);
        EmulatorContext context = (EmulatorContext) contextField.get(MIDletBridge.getMicroEmulator());
        ((NoUiDisplayComponent) context.getDisplayComponent()).addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                // Copies every repaint into a fresh array of width × height RGB values.
                int[] rgb = new int[image.getWidth() * image.getHeight()];
                image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                frame = rgb;
            }
        });
        // start returns only once a GameCanvas is current, or fails after 5 s.
        waitUntil(new Condition() {
            public boolean holds() {
                return canvasOrNull() != null;
            }
        }, 5000);
    }

    /**
     * Starts the game again in the same phone, as the launcher does, with the same record stores.
     */
    static void restart() throws Exception {
        // The old game must be fully ended before initMIDlet starts the next one.
        waitUntil(GAME_THREAD_ENDED, 3000);
        final Object old = canvasOrNull();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitUntil(new Condition() {
            public boolean holds() {
                // Compared by identity, so the ended game's canvas, which may still be current,
                // does not count.
                return canvasOrNull() != null && canvasOrNull() != old;
            }
        }, 5000);
    }

    static Object canvasOrNull() {
        DisplayAccess display = MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
        Object current = display == null ? null : display.getCurrent();
        // Null unless the current displayable's class is named GameCanvas, so field access only
        // ever targets the game.
        return current != null && current.getClass().getName().equals("GameCanvas") ? current : null;
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * A short press: released before the game's list repeat can act on it.
     */
    static void press(int key) throws Exception {
        // About 160 ms in all: 10 ms down, then release's 150 ms pause.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(10);
        release(key);
    }

    static void hold(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // The key stays down after this returns, until release is called, so the game's repeat can
        // act.
        Thread.sleep(120);
    }

    static void release(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        // Gives the game thread time to act on the key before the test reads fields.
        Thread.sleep(150);
    }

    static int getInt(String field) throws Exception {
        // Field.get boxes an int field as Integer, so this only works for int fields.
        return ((Integer) get(field)).intValue();
    }

    static Object get(String field) throws Exception {
        return field(field).get(canvasOrNull());
    }

    static void set(String field, Object value) throws Exception {
        field(field).set(canvasOrNull(), value);
    }

    private static Field field(String name) throws Exception {
        // Looked up by name on every call and opened with setAccessible, so private fields can be
        // read.
        Field field = Class.forName("GameCanvas").getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Test code alone turns the billing stand-in's answer to activated.
     */
    static void setActivated(boolean activated) throws Exception {
        Field field = Class.forName("platform.ActivationDialog").getDeclaredField("activated");
        field.setAccessible(true);
        // A static field, so the target object is null.
        field.setBoolean(null, activated);
    }

    static void waitForInt(final String field, final int value, long millis) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                // False while no canvas is current, so a wait can span a restart.
                return canvasOrNull() != null && getInt(field) == value;
            }
        }, millis);
    }

    static String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    /**
     * The last frame the phone painted, one RGB value a pixel, rows of the screen's width.
     */
    static int pixel(int x, int y) throws Exception {
        // Rows of the frame are screenWidth long, so (x, y) is at y × screenWidth + x.
        int width = ((Integer) Class.forName("GameCanvas").getField("screenWidth").get(null)).intValue();
        return frame[y * width + x] & 0xFFFFFF;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A condition that holds on its last check passes even at the deadline.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }
}
