package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** GameLevel's in-game pause menu, opened by the player or by the host pausing the MIDlet. */
public class PauseMenuTest {

    @After
    public void resumeGame() throws Exception {
        HeadlessGame.start().resume();
    }

    @Test
    public void theMenuSoftKeyPausesAndBackResumesWithTheGameSoftKeys() throws Exception {
        GameLevel level = LevelFixture.open();
        GameCanvas canvas = level.canvas;
        // The game's soft-key actions, to check they come back on resume.
        int left = canvas.leftSoftAction;
        int right = canvas.rightSoftAction;
        level.onInput(0, 1);                 // the MENU soft key
        // While paused the soft keys are actions 3 and 6.
        assertEquals(3, canvas.leftSoftAction);
        assertEquals(6, canvas.rightSoftAction);

        for (int i = 0; i < 3; i++) {
            level.onInput(0x4100, 0);        // down to OPTIONS
        }
        level.onInput(0x1020, 0);
        assertEquals(1, canvas.menuState);     // the in-game options list
        for (int i = 0; i < 3; i++) {
            level.onInput(0x4100, 0);        // three rows in game (no hints row): round to BACK
        }
        level.onInput(0x1020, 0);
        // menuState −1 is the pause list again; the paused soft keys remain.
        assertEquals(-1, canvas.menuState);
        assertEquals(3, canvas.leftSoftAction);
        level.onInput(0, 3);                 // back to the game
        assertEquals(left, canvas.leftSoftAction);
        assertEquals(right, canvas.rightSoftAction);
    }

    @Test
    public void theHostPausingTheGameInPlayOpensThePauseMenu() throws Exception {
        GameLevel level = LevelFixture.open();
        level.onHide();                        // what GameCanvas.pauseGame calls on the current screen
        assertEquals(3, level.canvas.leftSoftAction);
        assertEquals(6, level.canvas.rightSoftAction);
        level.onInput(0x1020, 0);            // RESUME, the first row
        // Only checks the pause pair is gone, not which actions replaced it.
        assertFalse(level.canvas.leftSoftAction == 3 && level.canvas.rightSoftAction == 6);
    }
}
