/*
 * Starts the game headless in MicroEmulator and lets tests drive it and read its state. The
 * repaint listener counts painted frames under this object's monitor, and frames() waits on that
 * count, so key presses and checks stay in step with the game loop. Static game fields are read by
 * reflection through the MIDlet's own class loader. A test builds one through toMenu, may write a
 * save with save(), plays with keys, and ends with close().
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts GameMidlet in MicroEmulator with no window, through the emulator's MIDlet class loader as
 * the README's start does, presses keys on its canvas and reads what the game shows and keeps.
 */
final class Emulator {

    /**
     * Canvas key codes passed straight to keyPressed; tests send digit keys as chars such as '3'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final File HOME = new File("target/home");

    static {
        // Runs before any emulator exists, so AWT never opens a window and MicroEmulator keeps its
        // files under target/home, the same directory deleteSaves clears.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    final NoUiDisplayComponent display = new NoUiDisplayComponent();
    /**
     * Game classes come from this loader; loading them by name here reaches the statics the
     * running game uses, not a second copy seen by the test class loader.
     */
    final ClassLoader loader;
    /**
     * Repaint count, read and changed only while holding this object's monitor.
     */
    private int painted;

    /** rms "memory" starts with no save; "file" keeps the record store across starts. */
    Emulator(String rms) {
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are looked up on the running MIDlet's class, so they come from the app
                // classpath.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        display.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                // notifyAll wakes a frames() call waiting for this count.
                synchronized (Emulator.this) {
                    painted++;
                    Emulator.this.notifyAll();
                }
            }
        });
        Common emulator = new Common(context);
        // "--rms" picks the memory or file record store; the device is a resizable 128 by 128
        // screen running GameMidlet from target/classes.
        emulator.initParams(new ArrayList(Arrays.asList("--quiet", "--rms", rms, "--resizableDevice", "128", "128",
                "--propertiesjad", "GameMidlet.jad", "--appclasspath", "target/classes", "GameMidlet")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        // Read after initMIDlet, which is what makes a current MIDlet exist.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static void deleteSaves() {
        File[] suites = new File(HOME, ".microemulator").listFiles();
        // listFiles gives null for a missing directory, so the null checks let this run before any
        // save exists.
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] files = suites[i].listFiles();
            for (int j = 0; files != null && j < files.length; j++) {
                files[j].delete();
            }
        }
    }

    DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Displayable current() {
        return displayAccess().getCurrent();
    }

    BufferedImage screen() {
        // The cast holds because the display was set up with a J2SE device.
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    int pixel(int x, int y) {
        // Alpha is masked off so callers compare plain 0xRRGGBB values such as 0xEE3333.
        return screen().getRGB(x, y) & 0xFFFFFF;
    }

    Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String cls, String name) throws Exception {
        // The null target means only static fields can be read this way.
        return field(cls, name).get(null);
    }

    int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    Object get(Object obj, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass is not found.
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
    }

    int state() throws Exception {
        return getInt("GameCanvas", "state");
    }

    /** Waits until the game has painted n more frames (at most 15 s). */
    synchronized void frames(int n) throws InterruptedException {
        // The target is relative to the current count: frames(2) waits for two paints after the
        // call.
        int end = painted + n;
        long deadline = System.currentTimeMillis() + 15000;
        // wait(100) releases the monitor so the listener can update the count; after 15 s it
        // returns quietly even if too few frames came.
        while (painted < end && System.currentTimeMillis() < deadline) {
            wait(100);
        }
    }

    void hold(int key) throws Exception {
        displayAccess().keyPressed(key);
        // Two frames give the game loop a chance to see the key before the next call.
        frames(2);
    }

    void release(int key) throws Exception {
        displayAccess().keyReleased(key);
        frames(2);
    }

    void press(int key) throws Exception {
        hold(key);
        release(key);
    }

    /** Waits up to the given seconds for the condition; returns whether it came. */
    boolean waitFor(double seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition met at the very end still counts.
        return condition.call();
    }

    boolean waitState(final int state, double seconds) throws Exception {
        return waitFor(seconds, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return state() == state;
            }
        });
    }

    /**
     * Writes the save record as WorldMap.saveGame leaves it on reaching a level: the level, the
     * energy, the selected item and the four item counts, in a record as long as the game's.
     */
    void save(int level, int energy, int selected, int... items) throws Exception {
        // Sized from the game's own saveData so the record length matches; bytes past the items
        // stay zero. For example save(2, 6, 1, 1, 1, 1, 3) writes 2, 6, 1, 1, 1, 1, 3 and then
        // zeros.
        byte[] data = new byte[((byte[]) get("WorldMap", "saveData")).length];
        data[0] = (byte) level;
        data[1] = (byte) energy;
        data[2] = (byte) selected;
        for (int i = 0; i < items.length; i++) {
            data[3 + i] = (byte) items[i];
        }
        RecordStore rs = RecordStore.openRecordStore("MM", true);
        // A new store's first record gets id 1, so later saves replace that same record.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /** Starts the game and goes through splash, intro and sound prompt to the main menu. */
    static Emulator toMenu(String rms, int soundKey) throws Exception {
        Emulator emu = new Emulator(rms);
        // State 22 is the intro, 21 the sound prompt and 8 the main menu; a missed 21 is not
        // treated as a failure.
        if (!emu.waitState(22, 20)) {
            throw new AssertionError("no intro after the splash");
        }
        emu.press(SELECT);
        emu.waitState(21, 5);
        emu.press(soundKey);
        if (!emu.waitState(8, 5)) {
            throw new AssertionError("no main menu");
        }
        return emu;
    }

    /** Ends the run as the exit prompt does: state 3 stops the canvas loop, which ends the MIDlet. */
    void close() throws Exception {
        // Written straight into the game's static state; close does not fail if the loop has not
        // stopped within 5 s.
        field("GameCanvas", "state").setInt(null, 3);
        waitFor(5, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !field("WorkerLoop", "running").getBoolean(null) && get("GameMidlet", "game") == null;
            }
        });
    }
}
