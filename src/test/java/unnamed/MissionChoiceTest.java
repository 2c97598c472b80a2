package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Play on the main menu: the difficulty, then the mission, then the mission screen opens (its own game: it leaves the menus mid-launch). */
public class MissionChoiceTest {

    /**
     * Same key mask as in MenusTest.
     */
    private static final int SELECT = 0x1020;

    private static int state2(MinigameScreen screen) throws Exception {
        Field field = MinigameScreen.class.getDeclaredField("state2");
        field.setAccessible(true);
        return field.getByte(screen);
    }

    @Test
    public void playChoosesADifficultyAndAMissionThenLaunchesIt() throws Exception {
        GameCanvas canvas = HeadlessGame.pause();
        MinigameScreen screen = new MinigameScreen(canvas);
        screen.setState2(1);
        screen.onInput(SELECT, 0); // Play, the first row
        assertEquals(50, state2(screen));
        // An offscreen 240×320 target; only the side effects of paint matter here.
        Graphics g = Image.createImage(240, 320).getGraphics();
        screen.onInput(SELECT, 0);
        // the canvas's paint runs the fade, after which the mission map opens
        for (int i = 0; i < 500 && (state2(screen) != 5 || canvas.isFadeRunning()); i++) {
            // Keeps going while the fade runs, even once state 5 is reached, so SELECT is not sent
            // mid-fade; bounded at 500 frames.
            canvas.paint(g);
            screen.onTick(20);
        }
        assertEquals(5, state2(screen));
        screen.onInput(SELECT, 0);
        // Waits, at most 500 frames, for the canvas to request screen 1.
        for (int i = 0; i < 500 && canvas.pendingScreen != 1; i++) {
            canvas.paint(g);
            screen.onTick(20);
        }
        assertEquals("the mission screen is opened", 1, canvas.pendingScreen);
        assertEquals(5, canvas.selectedIndex);
    }
}
