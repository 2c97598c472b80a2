/*
 * Runs LoadingScreen on its own after the menu art has been unloaded, ticking and rendering it
 * until it asks for screen 0. It then checks that progress reached 100 and that every resource
 * flagged with bit 24 is loaded again in the sprite sheet.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class LoadingScreenTest {

    @After
    public void resumeGame() throws Exception {
        HeadlessGame.start().resume();
    }

    @Test
    public void loadsTheMenuArtThenHandsOverToTheMainMenu() throws Exception {
        GameCanvas canvas = HeadlessGame.pause();
        canvas.unloadResources(1 << 24);
        // -1 marks no pending screen, so the loop below can see when the loader sets one.
        canvas.pendingScreen = -1;
        LoadingScreen screen = new LoadingScreen(canvas);
        screen.enterScreen();
        int ticks = 0;
        // Capped at 500 ticks of 15 ms, so a stalled load ends the loop and fails the assertion.
        while (canvas.pendingScreen == -1 && ticks < 500) {
            screen.onTick(15);
            screen.render(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
            ticks++;
        }
        assertEquals(0, canvas.pendingScreen);
        assertEquals(100, screen.cursorX);
        Field images = SpriteSheet.class.getDeclaredField("images");
        images.setAccessible(true);
        Image[] loaded = (Image[]) images.get(canvas.sprites);
        // resourceTable holds pairs of id and flag bits and ends with an id of -1.
        for (int i = 0; GameCanvas.resourceTable[i << 1] != -1; i++) {
            if ((GameCanvas.resourceTable[(i << 1) + 1] & (1 << 24)) != 0) {
                assertNotNull("resource " + GameCanvas.resourceTable[i << 1], loaded[GameCanvas.resourceTable[i << 1]]);
            }
        }
    }
}
