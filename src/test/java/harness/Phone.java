package harness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone for tests. It runs MicroEmulator 2.0.4 headless in this JVM (org.microemu.app.Headless,
 * a 240x320 resizable J2SE device, record stores in memory) and loads the MIDlet's classes and
 * resources from target/classes through MicroEmulator's MIDlet class loader, the way a phone
 * loads its JAR. Every {@link #start} makes a new loader, so the game's statics start fresh. The
 * game's classes live in that loader, so tests reach them by reflection ({@link #get}, {@link #set},
 * {@link #call}). Keys go to the device display the way MicroEmulator's keypad sends them, and
 * its event thread handles them.
 */
public final class Phone {
    /** Key codes of MicroEmulator's J2SE device (in its window: arrows, Enter, F1, F2). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final MIDlet midlet;
    /** The first screen the MIDlet showed: the game's GameCanvas. Paths in get/set start here. */
    public final Object canvas;

    private Phone(MIDlet midlet, Object canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Starts Engine.Midlet. */
    public static Phone start() {
        return start("Engine.Midlet");
    }

    /** Starts a MIDlet class from the directory in -Dmidlet.classes (default target/classes). */
    public static synchronized Phone start(String midletClass) {
        System.setProperty("java.awt.headless", "true");
        String dir = new File(System.getProperty("midlet.classes", "target/classes")).getAbsolutePath();
        // Headless.main adds "--rms memory". If a MIDlet is still running, it is destroyed before
        // this one starts.
        Headless.main(new String[] {"--logCallLocation", "false", "--resizableDevice", "240", "320",
                "--appclasspath", dir, midletClass});
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass)
                || !(m.getClass().getClassLoader() instanceof MIDletClassLoader)) {
            throw new AssertionError("MIDlet " + midletClass + " did not start (MicroEmulator's log says why)");
        }
        waitFor("the MIDlet to show a screen", 10000, () -> Display.getDisplay(m).getCurrent() != null);
        Object canvas = Display.getDisplay(m).getCurrent();
        // MicroEmulator's MIDletTimer can lose the task that GameCanvas.start schedules right after
        // making the timer: its thread, having found no task, then waits with no timeout (the
        // schedule's notify came between its look and its wait, in MIDletTimer.run). Until the
        // game's first tick has run, the timer's task list is notified, so the thread looks again.
        waitFor("the game's first tick", 10000, () -> {
            Object tasks = get(canvas, "timer.tasks");
            synchronized (tasks) {
                tasks.notifyAll();
            }
            return ((Number) get(canvas, "state")).intValue() != 0;
        });
        return new Phone(m, canvas);
    }

    /** True until the MIDlet ends (notifyDestroyed, or {@link #stop}). */
    public boolean running() {
        return access() != null;
    }

    private MIDletAccess access() {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        return context == null ? null : context.getMIDletAccess();
    }

    /** Ends the MIDlet as the phone does: destroyApp(true), and then its threads and timers stop. */
    public void stop() {
        MIDletAccess access = access();
        if (access == null) return;
        try {
            unchecked(() -> { access.destroyApp(true); return null; });
        } finally {
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        }
    }

    /** The screen the MIDlet shows now (Display.getCurrent()); null once it has ended. */
    public Object screen() {
        return running() ? Display.getDisplay(midlet).getCurrent() : null;
    }

    /** Loads a game class through the MIDlet class loader. */
    public Class<?> type(String name) {
        return (Class<?>) unchecked(() -> Class.forName(name, true, midlet.getClass().getClassLoader()));
    }

    // ---- keys ----

    /**
     * Presses a key once the canvas takes keys: GameCanvas.keyPressed drops a key while a screen
     * switch runs (busy, switching, queuedId) or while another key is held, and so would a phone.
     */
    public void press(int key) {
        waitFor("the canvas to take keys", 5000, () -> get("busy").equals(false) && get("switching").equals(false)
                && ((Number) get("queuedId")).intValue() == -1 && ((Number) get("heldKey")).intValue() == 0);
        if (!running()) throw new AssertionError("the MIDlet has ended");
        access().getDisplayAccess().keyPressed(key);
        sync();
    }

    public void release(int key) {
        MIDletAccess access = access();
        if (access == null) return; // the key ended the MIDlet
        access.getDisplayAccess().keyReleased(key);
        sync();
    }

    /**
     * Taps a key (press, then release at once) and returns once the game has run a whole tick
     * after the tap. The canvas keeps a tap pending until its next tick polls it (unnamed.Input).
     */
    public void key(int key) {
        press(key);
        release(key);
        ticks(2);
    }

    public void keys(int... keys) { for (int k : keys) key(k); }

    /** Holds a key down for about ms milliseconds, then releases it. The game ticks every 83 ms. */
    public void hold(int key, long ms) {
        press(key);
        sleep(ms);
        release(key);
        ticks(2);
    }

    /**
     * Waits until the game's timer has started n more updates (GameCanvas.lastTickTime changes),
     * so every update before the last one has finished. It returns false if that has not happened
     * after 3 s, as when the game is paused.
     */
    public boolean ticks(int n) {
        long end = System.currentTimeMillis() + 3000;
        Object last = get("lastTickTime");
        while (n > 0 && System.currentTimeMillis() < end && running()) {
            sleep(5);
            Object now = get("lastTickTime");
            if (!now.equals(last)) {
                n--;
                last = now;
            }
        }
        return n == 0;
    }

    /** Waits until the display's event thread has run everything queued before this call. */
    public void sync() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        if (!(Boolean) unchecked(() -> done.await(5, TimeUnit.SECONDS))) throw new AssertionError("event thread stuck");
    }

    /** Polls the condition every 20 ms until it holds. After the timeout it fails, naming what. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Throwable last = null;
            try {
                if (condition.getAsBoolean()) return;
            } catch (RuntimeException | AssertionError e) {
                last = e; // the objects may not be built yet
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what, last);
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        unchecked(() -> { Thread.sleep(ms); return null; });
    }

    private interface Action { Object run() throws Exception; }

    private static Object unchecked(Action action) {
        try {
            return action.run();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ---- reflection: dotted field paths, private fields included ----

    /** A field path from the canvas, e.g. get("scene.currentStage"). */
    public Object get(String path) {
        return get(canvas, path);
    }

    /** A static field path of a game class, e.g. getStatic("unnamed.Util", "soundLevel"). */
    public Object getStatic(String className, String path) {
        return get(type(className), path);
    }

    public void set(String path, Object value) {
        set(canvas, path, value);
    }

    public void setStatic(String className, String path, Object value) {
        set(type(className), path, value);
    }

    /** Follows a field path from root; a Class as root starts at its static fields. */
    public static Object get(Object root, String path) {
        Object o = root;
        for (String name : path.split("\\.")) {
            if (o == null) throw new AssertionError("null before ." + name + " in " + path);
            Object owner = o;
            o = unchecked(() -> field(owner, name).get(owner instanceof Class ? null : owner));
        }
        return o;
    }

    /** Sets the last field of a path. An Integer is narrowed for byte and short fields. */
    public static void set(Object root, String path, Object value) {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? root : get(root, path.substring(0, dot));
        Field f = field(owner, path.substring(dot + 1));
        Object v = value instanceof Integer && f.getType() == byte.class ? (Object) (byte) (int) (Integer) value
                : value instanceof Integer && f.getType() == short.class ? (Object) (short) (int) (Integer) value : value;
        unchecked(() -> { f.set(owner instanceof Class ? null : owner, v); return null; });
    }

    /** Calls a method by name and argument count (a Class as target: a static method). */
    public static Object call(Object target, String method, Object... args) {
        boolean isStatic = target instanceof Class;
        for (Class<?> c = isStatic ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length
                        && (!isStatic || Modifier.isStatic(m.getModifiers()))) {
                    m.setAccessible(true);
                    return unchecked(() -> m.invoke(isStatic ? null : target, args));
                }
            }
        }
        throw new AssertionError("no method " + method + " with " + args.length + " arguments");
    }

    private static Field field(Object o, String name) {
        boolean isStatic = o instanceof Class;
        for (Class<?> c = isStatic ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && (!isStatic || Modifier.isStatic(f.getModifiers()))) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new AssertionError("no field " + name + " in " + (isStatic ? o : o.getClass()));
    }

    /** A copy of what the device display shows now, 240x320. */
    public BufferedImage screenshot() {
        J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (img == null) throw new AssertionError("nothing painted yet");
        BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(img.getImage(), 0, 0, null);
        return copy;
    }
}
