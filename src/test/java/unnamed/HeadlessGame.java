package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts game.MOHApp once in a headless MicroEmulator (record stores in memory) for the tests that need the game running. */
final class HeadlessGame
{
    /**
     * One game per JVM, started on first use and shared by every test.
     */
    private static GameCanvas canvas;

    /** The running game's canvas, once the loading screen has opened the main menu. */
    static synchronized GameCanvas start() throws Exception
    {
        // Synchronized so that tests run in parallel cannot start two emulators.
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless headless = new Headless();
            // The emulator is a private field of Headless.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(headless);
            // the system class loader lets the tests see the game's own classes and statics;
            // --resizableDevice makes the emulator build its own 240x320 device even if a test set one before
            // the game's JAD (version filled in as the build does): MIDlet-Version for About, the MG_* keys for More Games
            File jad = File.createTempFile("moh", ".jad");
            jad.deleteOnExit();
            String text = new String(Files.readAllBytes(Paths.get("src/main/jad/moh.jad")), "UTF-8");
            // The placeholder is replaced because the build normally fills it in. Without this,
            // the JAD would carry it literally.
            Files.write(jad.toPath(), text.replace("${project.version}", "1.0.0").getBytes("UTF-8"));
            List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
                    "game.MOHApp", "--propertiesjad", jad.getPath()));
            emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            emulator.initMIDlet(true);
            // If the menu is not up within 30 s, the wait just ends. Whatever getInstance returns,
            // possibly null, is cached and returned.
            long end = System.currentTimeMillis() + 30000;
            // the menu is up once it has entered and its fade-in has ended (a paused canvas would hold the fade)
            while (!(GameCanvas.getInstance() != null && GameCanvas.getInstance().currentScreen instanceof MinigameScreen
                    && GameCanvas.getInstance().currentScreen.ready && !GameCanvas.getInstance().isFadeRunning())
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            canvas = GameCanvas.getInstance();
        }
        return canvas;
    }

    /** The canvas with its timer stopped, so that a test alone drives the game's code. */
    static GameCanvas pause() throws Exception
    {
        GameCanvas game = start();
        game.pauseGame();
        Thread.sleep(50);
        return game;
    }
}
