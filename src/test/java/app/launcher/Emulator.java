package app.launcher;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite once in MicroEmulator's headless device, in this class
 * loader, and drives it as the device would.
 */
public class Emulator {

    /**
     * Headless.main runs at most once per JVM; every later call only waits for the host that the
     * first call started.
     */
    private static boolean started;

    public static synchronized MidletHost start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--rms", "memory",
                    "--propertiesjad", "src/main/jad/multime.jad", "unnamed.M"});
        }
        // Polls for up to 100 × 50 ms = 5 s. If the host never starts, this returns null or a host
        // whose started flag is still false.
        for (int i = 0; i < 100 && (MidletHost.instance == null || !MidletHost.instance.started); i++)
            Thread.sleep(50);
        return MidletHost.instance;
    }

    /** Waits until the device has handled the events queued so far. */
    public static void settle() throws InterruptedException {
        // The lock is taken before the callback is posted. The callback needs the same lock to
        // notify, so its notify cannot come before the wait below releases the lock.
        final Object done = new Object();
        synchronized (done) {
            MidletHost.instance.display.callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            // Gives up after 5 s even if the device never ran the callback.
            done.wait(5000);
        }
    }

    public static Displayable current() throws InterruptedException {
        // Two rounds are needed: events queued while the first batch is handled are only handled
        // by the second round.
        settle();
        settle();
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    public static void key(int keyCode) throws InterruptedException {
        // Pending events are handled first so the press arrives after them. No release is sent, so
        // a caller that needs one uses press.
        settle();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    /** Presses and releases a key, as the device does. */
    public static void press(int keyCode) throws InterruptedException {
        key(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        settle();
    }

    /** Picks a command of the current screen, as its soft key does. */
    public static void command(Command command) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, current());
        settle();
    }

    /** Makes the slot the current entry, as the launcher does before it creates the entry. */
    public static void enter(int slotIndex) {
        MidletHost.instance.setCurrentEntry(slotIndex);
    }

    /** A field of an object, or a static field when the owner is a class. */
    private static Field declared(Object owner, String name) throws Exception {
        // For a Class owner, get and set below act on a static field; Field ignores the object
        // argument for static fields.
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        // Only the class itself is searched, not its superclasses. A missing name throws
        // NoSuchFieldException.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object field(Object owner, String name) throws Exception {
        return declared(owner, name).get(owner);
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        declared(owner, name).set(owner, value);
    }
}
