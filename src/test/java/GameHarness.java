import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.Button;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * Runs a MIDlet in MicroEmulator 2.0.4 inside the test JVM, as the emulator's headless launcher
 * (org.microemu.app.Headless) does: a Common with the no-UI display component and the J2SE input
 * method, display and fonts of the emulator's default device (176x220), then Common.initParams and
 * Common.initMIDlet, which load the MIDlet class in a new MIDletClassLoader, create the MIDlet and
 * call its startApp.
 * <p>
 * Keys go through the device's J2SEInputMethod (buttonPressed / buttonReleased, as the emulator's
 * keyboard and skin buttons do) and reach Canvas.keyPressed / keyReleased on the emulator's event
 * thread with the device's key codes.
 * <p>
 * The game's classes live in that MIDletClassLoader (new on every start, so every start begins with
 * fresh static fields, as a phone does), not in the test's class loader: read the game's state with
 * get("GameScreen.instance"), getInt("GameCanvas.instance.someField"), not with GameScreen.instance.
 * <p>
 * One harness per test class (its own new record-store folder):
 * <pre>
 *   static GameHarness h;
 *   &#64;BeforeClass public static void up() { h = new GameHarness("StartTest"); h.start(); }
 *   &#64;AfterClass public static void down() { h.close(); }
 *   &#64;Test public void menu() {
 *       h.waitFor("main menu", () -&gt; h.get("GameScreen.instance") != null, 20000);
 *       h.press(GameHarness.DOWN, GameHarness.FIRE);
 *   }
 * </pre>
 */
public class GameHarness {

    static {
        // Set in the static block, before any AWT class is used, so images can be made without a
        // display.
        System.setProperty("java.awt.headless", "true");
    }

    /** Key codes of the phone: soft keys, clear (Nokia), arrows and fire (the emulator's default device). */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** Key codes of the * and # keys. */
    public static final int STAR = 42, POUND = 35;

    /** Key code of the digit key 0-9 (48-57). */
    public static int num(int digit) {
        // Example: num(3) is 51, the key code of the 3 key.
        return 48 + digit;
    }

    /** How long press() holds a key, and how long it waits after the release (the game loop runs every 60 ms). */
    public long holdMs = 120, gapMs = 180;
    /** How long stop() lets the MIDlet's threads end after destroyApp. */
    public long stopWaitMs = 1500;

    private final String midletClassName;
    private final String name;
    private final File rmsDir;

    private NoUiDisplayComponent displayComponent;
    private MIDlet midlet;
    private MIDletAccess access;
    private volatile BufferedImage lastFrame;
    private volatile long frames;
    private int shots;
    private Displayable covered;

    /** Errors the emulator reported (start failures, exceptions in MIDlet threads and event threads). */
    private static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    private static Throwable firstError;
    /**
     * Set once; the listeners are never removed, so later harnesses reuse them.
     */
    private static boolean listening;

    /** Harness for App; name (the test class): for the record-store folder and the screenshots. */
    public GameHarness(String name) {
        this("App", name);
    }

    /** Harness for the MIDlet class midletClassName (as in MIDlet-1 of the suite). */
    public GameHarness(String midletClassName, String name) {
        this.midletClassName = midletClassName;
        this.name = name;
        try {
            // A new temporary folder for each harness, so one test class never sees another's
            // saves.
            this.rmsDir = Files.createTempDirectory("rms-" + name + "-").toFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Starts the MIDlet (stopping the one running first); returns once the emulator has created it
     * and its startApp has returned. The record stores of earlier starts stay.
     */
    public void start() {
        // Only one MIDlet runs at a time.
        if (midlet != null) {
            stop();
        }
        listenForErrors();
        // Errors are counted per start; the listeners stay from the first start.
        errors.clear();
        firstError = null;
        lastFrame = null;
        frames = 0;

        // The emulator context of org.microemu.app.Headless.
        displayComponent = new NoUiDisplayComponent();
        final InputMethod inputMethod = new J2SEInputMethod();
        final FontManager fontManager = new J2SEFontManager();
        // An array, so the context can return a display that is only made after the context,
        // because the display needs the context.
        final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
        EmulatorContext emulatorContext = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay[0];
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are read through the running MIDlet's class, so they come from its
                // class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // No platform request is served.
                return false;
            }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(emulatorContext);
        // Every repaint is copied, so screen() always returns a whole frame.
        displayComponent.addDisplayRepaintListener(this::copyFrame);

        Common common = new Common(emulatorContext);
        // Real file record stores (NAME.rs), in this harness's folder instead of ~/.microemulator/suite-NAME.
        common.setRecordStoreManager(new FileRecordStoreManager() {
            protected File getSuiteFolder() {
                return rmsDir;
            }
        });
        List<String> args = new ArrayList<String>();
        args.add("--device"); // a new device on every start (else the device of the last start stays)
        args.add(DeviceImpl.DEFAULT_LOCATION);
        args.add("--logCallLocation");
        args.add("false");
        args.add(midletClassName);
        common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);

        MIDlet current = MIDletBridge.getCurrentMIDlet();
        // A failed start leaves no MIDlet, or a MIDlet of another class; the errors collected so
        // far go into the message.
        if (current == null || !current.getClass().getName().equals(midletClassName)) {
            throw error("MicroEmulator did not start " + midletClassName + ": " + errors);
        }
        midlet = current;
        access = MIDletBridge.getMIDletAccess(midlet);
    }

    /**
     * Ends the MIDlet as the emulator's exit does (Common.dispose: destroyApp(true) on the current
     * MIDlet, and the input method's thread ends), then gives the MIDlet's threads stopWaitMs to end.
     * Threads still running after that are stopped (as the phone ends its VM) with a warning, so that
     * they don't run on beside the next start. An exception from destroyApp is thrown after that.
     */
    public void stop() {
        if (midlet == null) {
            return;
        }
        RuntimeException failure = null;
        try {
            Common.dispose();
        } catch (RuntimeException e) {
            // Thrown by the MIDlet's destroyApp; but not MicroEmulator's own race, where the game loop ends the
            // MIDlet too (GameState.exitApp calls notifyDestroyed) while dispose walks the MIDlet contexts.
            if (!(e instanceof ConcurrentModificationException)) {
                failure = e;
            }
            // The input method is disposed here as well, because dispose may not have reached it.
            DeviceFactory.getDevice().getInputMethod().dispose();
        }
        long end = System.currentTimeMillis() + stopWaitMs;
        // Polls every 50 ms and stops early once every MIDlet thread has ended.
        while (!midletThreads().isEmpty() && System.currentTimeMillis() < end) {
            sleep(50);
        }
        for (Thread t : midletThreads()) {
            System.err.println("GameHarness: MIDlet thread " + t.getName() + " still runs " + stopWaitMs
                    + " ms after destroyApp; stopping it");
            stopThread(t);
        }
        // Cleared so that the next start does not find this MIDlet as the current one.
        MIDletBridge.clear();
        midlet = null;
        access = null;
        // The destroyApp exception is thrown only after the cleanup, so a new start still works.
        if (failure != null) {
            throw failure;
        }
    }

    /** stop(), then deletes the record-store folder. */
    public void close() {
        try {
            stop();
        } finally {
            // The folder is deleted even when stop() throws.
            delete(true);
        }
    }

    /** True while the MIDlet of the last start() is the emulator's current MIDlet (false once it has ended). */
    public boolean isRunning() {
        // Identity check: false once the MIDlet has ended or another MIDlet runs.
        return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** As minimising the emulator's window: the emulator calls pauseApp. */
    public void hide() {
        access.pauseApp();
    }

    /** As restoring the emulator's window: the emulator calls startApp again. */
    public void show() {
        try {
            access.startApp();
        } catch (Exception e) {
            throw new RuntimeException("startApp failed", e);
        }
    }

    /** Puts another screen on the MIDlet's display (as a phone call does): the canvas gets hideNotify. */
    public void cover() {
        DisplayAccess da = displayAccess();
        // Only one screen is remembered; a second cover replaces it with the Form.
        covered = da.getCurrent();
        da.setCurrent(new Form("Call"));
    }

    /** Puts the covered screen back: the canvas gets showNotify. */
    public void uncover() {
        displayAccess().setCurrent(covered);
        covered = null;
    }

    /** The MIDlet's threads (the emulator's class loader makes each Thread a MIDlet makes a MIDletThread). */
    private static List<Thread> midletThreads() {
        List<Thread> list = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only live MIDlet threads count; emulator and test threads are left running.
            if (t instanceof MIDletThread && t.isAlive()) {
                list.add(t);
            }
        }
        return list;
    }

    @SuppressWarnings({"deprecation", "removal"})
    private static void stopThread(Thread t) {
        try {
            t.stop();
        } catch (UnsupportedOperationException e) {
            t.interrupt(); // Java 20 and later have no Thread.stop
        }
    }

    // ---------------------------------------------------------------- keys

    /** Presses and releases each key in turn (holdMs down, gapMs after). */
    public void press(int... keyCodes) {
        for (int k : keyCodes) {
            // One key after another; each key takes holdMs + gapMs, 300 ms with the defaults.
            hold(k, holdMs);
        }
    }

    /** Presses the phone keys of a text of digits, '*' and '#', e.g. type("31337"). */
    public void type(String keys) {
        for (char c : keys.toCharArray()) {
            if (c >= '0' && c <= '9') {
                press(num(c - '0'));
            } else if (c == '*') {
                press(STAR);
            } else if (c == '#') {
                press(POUND);
            } else {
                // Letters have no single key, so they are refused.
                throw new IllegalArgumentException("no phone key for '" + c + "'");
            }
        }
    }

    /** Holds a key down for ms, releases it, then waits gapMs. */
    public void hold(int keyCode, long ms) {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = button(keyCode);
        // No character is passed; the key code comes from the button.
        im.buttonPressed(button, '\0');
        // With the defaults the key stays down for 120 ms, two turns of the 60 ms game loop.
        sleep(ms);
        im.buttonReleased(button, '\0');
        sleep(gapMs);
    }

    /** The device's button with that key code, or (CLEAR: the default device has none) a button made with it. */
    private static J2SEButton button(int keyCode) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (o instanceof J2SEButton && ((J2SEButton) o).getKeyCode() == keyCode) {
                return (J2SEButton) o;
            }
        }
        // A key code the device has no button for still gets a button, so any code can be pressed;
        // CLEAR is named as backspace.
        return new J2SEButton(Button.NAME_RIMARY_SINCE_SKIN_VERSION, keyCode == CLEAR ? "BACK_SPACE" : "KEY" + keyCode,
                null, keyCode, null, null, null, false);
    }

    // ---------------------------------------------------------------- waiting

    /** Waits until cond holds; on timeout saves the screen and fails the test. */
    public void waitFor(BooleanSupplier cond, long timeoutMs) {
        waitFor("condition", cond, timeoutMs);
    }

    /**
     * Waits until cond holds (exceptions in cond count as false); on timeout saves the screen as
     * timeout-WHAT and fails the test, naming the screenshot and the errors the emulator reported.
     */
    public void waitFor(String what, BooleanSupplier cond, long timeoutMs) {
        // The timeout is checked after each try, so cond runs at least once, even with a timeout
        // of 0.
        long end = System.currentTimeMillis() + timeoutMs;
        RuntimeException last;
        while (true) {
            try {
                if (cond.getAsBoolean()) {
                    return;
                }
                // Only the exception from the last try becomes the cause.
                last = null;
            } catch (RuntimeException e) {
                last = e; // e.g. a NullPointerException while the game builds its objects
            }
            if (System.currentTimeMillis() > end) {
                // Characters other than letters, digits, '_', '.' and '-' become '_': "save done"
                // gives timeout-save_done.
                File png = saveScreen("timeout-" + what.replaceAll("[^A-Za-z0-9_.-]+", "_"));
                AssertionError e = error("Timed out after " + timeoutMs + " ms waiting for " + what + " (screen: " + png
                        + (errors.isEmpty() ? "" : "; emulator errors: " + errors) + ")");
                // initCause works only once, so the emulator's first error, when set by error(),
                // wins over cond's exception.
                if (last != null && e.getCause() == null) {
                    e.initCause(last);
                }
                throw e;
            }
            sleep(50);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again before failing, so the caller can still see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    private static AssertionError error(String message) {
        AssertionError e = new AssertionError(message);
        if (firstError != null) {
            e.initCause(firstError);
        }
        return e;
    }

    /** Collects the errors the emulator reports: Message errors, logged throwables, uncaught exceptions. */
    private static synchronized void listenForErrors() {
        // The listeners are global and never removed; adding them again would record every error
        // twice.
        if (listening) {
            return;
        }
        listening = true;
        Message.addListener((level, title, text, t) -> {
            if (level == Message.ERROR) {
                record(title + ": " + text, t);
            }
        });
        Logger.addAppender(event -> {
            Throwable t = event.getThrowable();
            // ThreadDeath comes from stopThread ending leftover threads in stop(), so it is not
            // recorded.
            if (t != null && !(t instanceof ThreadDeath)) {
                record(event.getMessage(), t);
            }
        });
        // An earlier handler is still called, so its own reporting goes on.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> {
            record("uncaught in thread " + thread.getName(), t);
            if (previous != null) {
                previous.uncaughtException(thread, t);
            } else if (!(t instanceof ThreadDeath)) {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                t.printStackTrace();
            }
        });
    }

    private static void record(String what, Throwable t) {
        errors.add(what + (t != null ? " (" + t + ")" : ""));
        // Only the first throwable is kept; it becomes the cause of later failures.
        if (firstError == null && t != null) {
            firstError = t;
        }
    }

    /** The errors the emulator reported since start(), e.g. to assertEquals("[]", h.errors().toString()). */
    public List<String> errors() {
        synchronized (errors) {
            // Copied while holding the list's lock, so emulator threads adding errors cannot
            // disturb the copy.
            return new ArrayList<String>(errors);
        }
    }

    // ---------------------------------------------------------------- screen

    private void copyFrame(MutableImage image) {
        java.awt.Image awt = ((J2SEMutableImage) image).getImage();
        // Copied, so later painting into the emulator's image does not change the frame kept.
        BufferedImage copy = new BufferedImage(awt.getWidth(null), awt.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(awt, 0, 0, null);
        lastFrame = copy;
        frames++;
    }

    /** A copy of the device's display as last painted (176x220); all black before the first paint. */
    public BufferedImage screen() {
        // Read once, because copyFrame may replace lastFrame at any time.
        BufferedImage f = lastFrame;
        if (f == null) {
            DeviceDisplay d = DeviceFactory.getDevice().getDeviceDisplay();
            // Before the first paint: an all-black image of the display's full size.
            return new BufferedImage(d.getFullWidth(), d.getFullHeight(), BufferedImage.TYPE_INT_RGB);
        }
        // Another copy, so a caller can draw on the image without changing lastFrame.
        BufferedImage copy = new BufferedImage(f.getWidth(), f.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(f, 0, 0, null);
        return copy;
    }

    /** How many times the emulator has painted the display since start(). */
    public long frames() {
        return frames;
    }

    /** True when every pixel of img has the same colour. */
    public static boolean isBlank(BufferedImage img) {
        // A frame of any single colour counts as blank, black or white alike.
        int first = img.getRGB(0, 0);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (img.getRGB(x, y) != first) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Saves screen() as target/screens/NAME-NN-WHAT.png (folder: system property screens.dir); returns the file. */
    public File saveScreen(String what) {
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        // shots counts every save of this harness: the third save, named "scores", is
        // DebugMenuTest-03-scores.png.
        File f = new File(dir, String.format("%s-%02d-%s.png", name, ++shots, what));
        try {
            ImageIO.write(screen(), "png", f);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return f;
    }

    // ---------------------------------------------------------------- the game's state

    /** The running MIDlet (an instance of the MIDlet class of the MIDlet's class loader). */
    public MIDlet midlet() {
        return midlet;
    }

    /** The Displayable shown on the MIDlet's display. */
    public Displayable current() {
        return displayAccess().getCurrent();
    }

    private DisplayAccess displayAccess() {
        return access.getDisplayAccess();
    }

    /** A class of the running MIDlet suite, from the MIDlet's class loader. */
    public Class<?> gameClass(String className) {
        try {
            // Loaded through the MIDlet's class loader; the test loader's copies of the game
            // classes would have separate static fields.
            return Class.forName(className, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads a static field of a game class and then fields of the values met, e.g.
     * get("GameScreen.instance") or get("GameScreen.instance.someField"); null when a value on the way is null.
     */
    public Object get(String path) {
        String[] parts = path.split("\\.");
        Class<?> cls = gameClass(parts[0]);
        Object value = null;
        for (int i = 1; i < parts.length; i++) {
            try {
                // The first field is static, read with a null receiver; each later field is read
                // from the value before it.
                value = field(cls, parts[i]).get(i == 1 ? null : value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            if (value == null) {
                return null;
            }
            // The value's runtime class is used, so fields declared in subclasses are found.
            cls = value.getClass();
        }
        return value;
    }

    /** get(path) of a byte, short, char, int or long field as an int; 0 for null. */
    public int getInt(String path) {
        Object v = get(path);
        if (v == null) {
            return 0;
        }
        if (v instanceof Character) {
            return (Character) v;
        }
        // A long keeps only its low 32 bits here.
        return ((Number) v).intValue();
    }

    /** get(path) of a boolean field; false for null. */
    public boolean getBoolean(String path) {
        // Anything but Boolean.TRUE, null included, gives false.
        return Boolean.TRUE.equals(get(path));
    }

    private static Field field(Class<?> cls, String fieldName) {
        // Walks up the superclasses, so inherited private fields are found as well.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + fieldName + " in " + cls.getName());
    }

    // ---------------------------------------------------------------- record stores

    /** The folder of this harness's record stores (a store NAME is the file NAME.rs). */
    public File rmsDir() {
        return rmsDir;
    }

    /** Deletes all record stores of this harness (e.g. before a start that must find no save). */
    public void deleteRecordStores() {
        delete(false);
    }

    private void delete(boolean folderToo) {
        if (!rmsDir.exists()) {
            return;
        }
        try (Stream<Path> walk = Files.walk(rmsDir.toPath())) {
            // Reverse order puts files before their folders, so each folder is empty by the time
            // it is deleted.
            walk.sorted(Comparator.reverseOrder()).filter(p -> folderToo || !p.equals(rmsDir.toPath()))
                    .forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
