/*
 * Launches the game headless on a 240x320 device with in-memory record storage, then polls every
 * 50 ms until the current screen is a ready MinigameScreen whose private state2 byte is 1. The 60
 * s timeout fails the test if that state never comes.
 */
package game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.MinigameScreen;

/** Starts the MIDlet in MicroEmulator, as the README's start command does, and waits for the main menu. */
public class MOHAppStartTest {

    @Test(timeout = 60000)
    public void startsAndReachesTheMainMenu() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "game.MOHApp", "--propertiesjad", "src/main/jad/moh.jad" });
        // state2 is private, so it is read by reflection, looked up once before polling.
        Field state2 = MinigameScreen.class.getDeclaredField("state2");
        state2.setAccessible(true);
        while (true) {
            GameCanvas canvas = GameCanvas.getInstance();
            // The canvas is null until the MIDlet has made it, so it is checked first.
            GameScreen screen = canvas == null ? null : canvas.currentScreen;
            if (screen instanceof MinigameScreen && screen.ready && state2.getByte(screen) == 1) {
                break;
            }
            Thread.sleep(50);
        }
        assertTrue(GameCanvas.getInstance().getWidth() == 240 && GameCanvas.getInstance().getHeight() == 320);
    }
}
