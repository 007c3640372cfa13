package host;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * Test host: starts a part's MIDlet in MicroEmulator inside the test JVM, as `./run 00N --headless`
 * does (the MIDlet class loader, the phone device, an in-memory record store), and drives it.
 */
public final class Phone {

    /** The exceptions that the host has reported as errors since the start, such as a MIDlet's in destroyApp. */
    public static final List<Throwable> errors = new Vector<>();

    private Phone() {
    }

    /** Starts the MIDlet; its classes and resources come from the system property appclasspath. */
    public static MIDlet start(String midletClass, String jad) {
        System.setProperty("java.awt.headless", "true");
        Logger.addAppender(event -> {
            if (event.getLevel() == LoggingEvent.ERROR && event.getThrowable() != null) {
                errors.add(event.getThrowable());
            }
        });
        Headless.main(new String[] {"--device", "phone/device.xml", "--rms", "memory", "--propertiesjad", jad,
            "--appclasspath", System.getProperty("appclasspath", "target/classes"), midletClass});
        waitUntil("MIDlet " + midletClass + " started", 20000, () -> MIDletBridge.getCurrentMIDlet() != null
            && MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midletClass));
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    public static Displayable current() {
        return display() == null ? null : display().getCurrent();
    }

    /** Presses and releases a key on the current screen. */
    public static void press(int keyCode) {
        hold(keyCode);
        release(keyCode);
    }

    public static void hold(int keyCode) {
        display().keyPressed(keyCode);
        settle();
    }

    public static void release(int keyCode) {
        if (display() == null) {
            return; // the key ended the MIDlet
        }
        display().keyReleased(keyCode);
        settle();
    }

    /** Waits until the host's event queue has handled what was posted before. */
    private static void settle() {
        final boolean[] done = new boolean[1];
        if (display() == null) {
            return;
        }
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        display().getDisplay().callSerially(() -> done[0] = true);
        waitUntil("key handled", 10000, () -> done[0] || MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** The class as the MIDlet class loader loaded it. */
    public static Class<?> type(String name) {
        try {
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    public static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the method of that name whose parameter count matches. */
    public static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    public static void waitUntil(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The current screen, painted as the display would paint it. */
    public static BufferedImage screen() {
        Image image = DeviceFactory.getDevice().getDeviceDisplay().createImage(
            DeviceFactory.getDevice().getDeviceDisplay().getFullWidth(),
            DeviceFactory.getDevice().getDeviceDisplay().getFullHeight());
        Graphics g = image.getGraphics();
        display().paint(g);
        return (BufferedImage) ((J2SEMutableImage) image).getImage();
    }

    public static void savePng(String file) {
        try {
            ImageIO.write(screen(), "png", new File(file));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
