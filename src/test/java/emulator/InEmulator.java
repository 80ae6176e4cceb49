/*
 * Runs each test class inside a headless MicroEmulator, so that test code and game classes share
 * one MIDlet class loader. The first runner built sets up the emulator and the loader and keeps
 * them in static fields for every later test class. load then hands JUnit the copy of the test
 * class from that loader. start launches a MIDlet through the emulator, and a message listener
 * records the URLs that MIDlets ask the phone to open, so tests can check them in requests.
 */
package emulator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class inside MicroEmulator, headless: the class and the game are loaded by the
 * emulator's MIDlet class loader, which redirects their resource reads to the MIDlet's class path
 * as it does for a player, and MIDlets are started by the emulator itself.
 */
public class InEmulator extends BlockJUnit4ClassRunner {

    /**
     * Shared by every test class in the JVM; set once by load.
     */
    static Common emulator;
    static ClassLoader loader;
    /** Every URL a MIDlet asked the phone to open (platformRequest). */
    public static final List<String> requests = new ArrayList<String>();

    public InEmulator(Class<?> testClass) throws Exception {
        // JUnit runs the copy of the class from the MIDlet loader, not the one it passed in. That
        // way the test's references to game classes resolve to the same classes the emulator runs.
        super(load(testClass));
    }

    static synchronized Class<?> load(Class<?> testClass) throws Exception {
        // The method is synchronized around this null check, so runners built together set up only
        // one emulator.
        if (loader == null) {
            Headless headless = new Headless();
            // Headless keeps its emulator in a private field, which is read by reflection.
            emulator = (Common) field(Headless.class, "emulator").get(headless);
            String classes = location("unnamed.GameMIDlet");
            String testClasses = location(InEmulator.class.getName());
            // Record stores are kept in memory, and the class path roots of both the game and the
            // tests are added to the MIDlet class path.
            emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory",
                "--appclasspath", classes, "--appclasspath", testClasses, "unnamed.GameMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
            MIDletClassLoader midletLoader = new MIDletClassLoader(InEmulator.class.getClassLoader()) {
                // Runner, JUnit, Hamcrest and emulator classes come from the parent loader, so
                // JUnit sees its own annotations and assertion errors, and requests is one list
                // for both sides. Every other class, the tests included, is loaded by the MIDlet
                // loader.
                public boolean classLoadByParent(String name) {
                    return name.startsWith("emulator.") || name.startsWith("org.junit.")
                        || name.startsWith("org.hamcrest.") || name.startsWith("org.microemu.")
                        || super.classLoadByParent(name);
                }
            };
            midletLoader.configure((MIDletClassLoaderConfig) field(Common.class, "mIDletClassLoaderConfig").get(emulator), true);
            // Resource reads made by MIDlet code go through this loader.
            MIDletResourceLoader.classLoader = midletLoader;
            loader = midletLoader;
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable throwable) {
                    // The emulator reports a platformRequest as a message. The URL is the text
                    // after the first ": ", which ends the fixed prefix.
                    if (text != null && text.startsWith("MIDlet requests that the device handle the following URL: ")) {
                        // The listener may run on a MIDlet thread while the test reads the list.
                        synchronized (requests) {
                            requests.add(text.substring(text.indexOf(": ") + 2));
                        }
                    }
                }
            });
        }
        return loader.loadClass(testClass.getName());
    }

    /** Starts a MIDlet as the emulator does, after destroying the one that runs. */
    public static synchronized MIDlet start(Class<?> midletClass) throws Exception {
        MIDlet running = MIDletBridge.getCurrentMIDlet();
        MIDletAccess previous = running == null ? null : MIDletBridge.getMIDletAccess(running);
        // startMidlet is private in Common and takes the running MIDlet's access, or null when no
        // MIDlet runs.
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        MIDletContext context = (MIDletContext) start.invoke(emulator, midletClass, previous);
        return context.getMIDlet();
    }

    static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on type itself, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static String location(String className) throws Exception {
        // Gives the path of the class path root, folder or jar, that holds the class; the class is
        // found without being initialized.
        return Class.forName(className, false, InEmulator.class.getClassLoader()).getProtectionDomain()
            .getCodeSource().getLocation().getPath();
    }
}
