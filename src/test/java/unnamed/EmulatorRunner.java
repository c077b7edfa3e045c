/*
 * Boots the game's MIDlet in a headless MicroEmulator and hands JUnit each test class as loaded by
 * the MIDlet's class loader. The loader is kept in a static and start is synchronized, so every
 * test class in one JVM shares one running game. The emulator context supplies a display with no
 * window, the J2SE input method and fonts, and resources found through the current MIDlet's class.
 * It records platform requests instead of opening them.
 */
package unnamed;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.hamcrest.Matcher;
import org.junit.Test;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts game.MainMIDlet in MicroEmulator without a window, once per test JVM (surefire forks one
 * JVM per test class), and runs the test class loaded by the MIDlet's own class loader, so that the
 * test sees the running game's classes and statics.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    /**
     * Null until the first start; after that it holds the MIDlet's loader for the life of the JVM.
     */
    private static ClassLoader midletLoader;
    /** The last address the game asked the host to open (platformRequest). */
    public static volatile String requested;

    /**
     * The test class is loaded again by name through the MIDlet loader, so the Class JUnit runs is
     * not the one passed in, and its static references reach the game's classes.
     */
    public EmulatorRunner(Class<?> type) throws Exception {
        super(start().loadClass(type.getName()));
    }

    private static synchronized ClassLoader start() throws Exception {
        if (midletLoader == null) {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final FontManager fonts = new J2SEFontManager();
            EmulatorContext context = new EmulatorContext() {
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                // Resources resolve against the current MIDlet's class, so they come from the same
                // class path as the game.
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                // Storing the request and returning false lets a test read what the game asked for
                // while nothing opens on the host.
                public boolean platformRequest(String url) {
                    requested = url;
                    return false;
                }
            };
            // Record stores kept in memory start empty in each JVM. The app class path is where
            // this runner's own classes were loaded from, so the MIDlet loader finds the game and
            // test classes together.
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            args.add("memory");
            args.add("--appclassloader");
            args.add("delegating");
            args.add("--appclasspath");
            args.add(new File(EmulatorRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
            args.add("game.MainMIDlet");
            Common emulator = new Common(context);
            emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            emulator.initMIDlet(true);
            // The cast relies on the emulator having loaded the MIDlet through a
            // MIDletClassLoader.
            MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // JUnit, the emulator and this runner stay with the parent loader, so the runner sees
            // the test's annotations and the test reaches the running emulator.
            for (Class<?> library : new Class<?>[] { Test.class, Matcher.class, MIDletBridge.class, J2SEDevice.class }) {
                // Each library's jar is found from the code source of a class it holds, so these
                // libraries must come from jar files.
                JarFile jar = new JarFile(new File(library.getProtectionDomain().getCodeSource().getLocation().toURI()));
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    if (name.endsWith(".class")) {
                        // Entry paths become class names by dropping ".class" and turning slashes
                        // into dots, for example "org/junit/Test.class" becomes org.junit.Test.
                        loader.disableClassPreporcessing(name.substring(0, name.length() - 6).replace('/', '.'));
                    }
                }
                jar.close();
            }
            // The runner itself is excluded too, so EmulatorRunner.requested read by a test is the
            // same field the context above writes.
            loader.disableClassPreporcessing(EmulatorRunner.class.getName());
            midletLoader = loader;
        }
        return midletLoader;
    }
}
