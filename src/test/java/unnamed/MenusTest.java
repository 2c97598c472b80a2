/*
 * Drives MinigameScreen's front-end menus through onInput, with key bits or a soft-key action
 * code, and reads private state by reflection. Each test takes the shared game out of its running
 * loop with HeadlessGame.pause, and the @After method restarts it. Tests that change settings,
 * coins, upgrades or stats write values back and save them at the end or in finally, so later
 * tests start from the same saved state.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

import game.MOHApp;

/** The front-end menus, driven through MinigameScreen's own input code as the game's timer would. */
public class MenusTest {

    /**
     * Key bit masks passed as onInput's first argument; the second argument carries a soft-key
     * action code instead, with 0 meaning none.
     */
    private static final int SELECT = 0x1020;
    private static final int DOWN = 0x4100;

    /**
     * Restarts the headless game that each test paused, so the next test finds it running.
     */
    @After
    public void resumeGame() throws Exception {
        HeadlessGame.start().resume();
    }

    /**
     * state2 is a private byte field, so it is read by reflection. The tests below expect 1 on the
     * main menu, 2 in the options, 51 on the medals page and 3 on the About page.
     */
    private static int state2(MinigameScreen screen) throws Exception {
        Field field = MinigameScreen.class.getDeclaredField("state2");
        field.setAccessible(true);
        return field.getByte(screen);
    }

    /** The displayable shown once the emulator has switched to the wanted one (setCurrent is queued). */
    private static Object current(Display display, Object wanted) throws Exception {
        // Polls for at most 100 * 20 ms = 2 s. Returning whatever is current lets the caller's
        // assertSame report a timeout as a mismatch.
        for (int i = 0; i < 100 && display.getCurrent() != wanted; i++) {
            Thread.sleep(20);
        }
        return display.getCurrent();
    }

    /** The main menu with the cursor on the row showing text id row. */
    private static MinigameScreen mainMenuAt(GameCanvas canvas, int row) throws Exception {
        MinigameScreen screen = new MinigameScreen(canvas);
        screen.setState2(1);
        Field items = MinigameScreen.class.getDeclaredField("menuItems");
        items.setAccessible(true);
        short[] rows = (short[]) items.get(screen);
        // Presses DOWN once for each row above the one whose text id is row. This relies on the
        // cursor starting on the first row and moving one row per DOWN.
        for (int i = 0; rows[i] != row; i++) {
            screen.onInput(DOWN, 0);
        }
        return screen;
    }

    @Test
    public void optionsToggleVibrationAndHintsAndKeepThemAfterALoad() throws Exception {
        GameCanvas canvas = HeadlessGame.pause();
        // The row with text id 37 opens the options list, state2 2.
        MinigameScreen screen = mainMenuAt(canvas, 37);
        screen.onInput(SELECT, 0);
        assertEquals(2, state2(screen));
        Field vibrationOn = GameCanvas.class.getDeclaredField("vibrationOn");
        vibrationOn.setAccessible(true);
        boolean vibration = vibrationOn.getBoolean(canvas);
        boolean hints = canvas.hintsOn;
        // Two DOWNs from the first options row reach VIBRATION, where RIGHT toggles it. One more
        // DOWN reaches HINTS, where SELECT toggles hints.
        screen.onInput(DOWN, 0);
        screen.onInput(DOWN, 0);       // VIBRATION
        screen.onInput(0x10000, 0);    // RIGHT toggles
        screen.onInput(DOWN, 0);       // HINTS
        screen.onInput(SELECT, 0);
        assertEquals(!vibration, vibrationOn.getBoolean(canvas));
        assertEquals(!hints, canvas.hintsOn);
        screen.onInput(0, 3);          // back to the main menu
        assertEquals(1, state2(screen));

        // resetSettings followed by loadSettings shows that the toggles were saved, not just held
        // in the fields.
        canvas.resetSettings();
        canvas.loadSettings();
        assertEquals(!vibration, vibrationOn.getBoolean(canvas));
        assertEquals(!hints, canvas.hintsOn);
        // Puts the original values back and saves them, so later tests start with the same
        // settings.
        vibrationOn.setBoolean(canvas, vibration);
        canvas.hintsOn = hints;
        canvas.saveSettings();
    }

    @Test
    public void medalsHelpAndAboutOpenFromTheMainMenuAndGoBack() throws Exception {
        GameCanvas canvas = HeadlessGame.pause();
        // menuPage is set to 0 first because the next-page key below is expected to move it from 0
        // to 1.
        canvas.menuPage = 0;
        MinigameScreen screen = mainMenuAt(canvas, 36);
        screen.onInput(SELECT, 0);
        assertEquals(51, state2(screen));
        screen.onInput(0x10040, 0);    // next page: the second difficulty's medals
        assertEquals(1, canvas.menuPage);
        // This key leaves the medals page for the main menu, state2 1.
        screen.onInput(0x80000, 0);
        assertEquals(1, state2(screen));

        screen = mainMenuAt(canvas, 38);
        screen.onInput(SELECT, 0);
        // Help is tracked in canvas.menuState rather than state2: 3 is the topic list and 4 an
        // open topic. Each back action, action 3, goes up one level.
        assertEquals(3, canvas.menuState);
        screen.onInput(DOWN, 0);
        screen.onInput(SELECT, 0);     // first topic
        assertEquals(4, canvas.menuState);
        screen.onInput(0, 3);
        assertEquals(3, canvas.menuState);
        screen.onInput(0, 3);
        assertEquals(1, state2(screen));

        screen = mainMenuAt(canvas, 39);
        screen.onInput(SELECT, 0);
        assertEquals(3, state2(screen));
        Field lines = GameCanvas.class.getDeclaredField("textLines");
        lines.setAccessible(true);
        // The version is encoded with the game's own text encoder and compared as ISO-8859-1, so
        // it matches the byte lines the About page stores.
        String version = new String(canvas.encodeString("1.0.0"), "ISO-8859-1");
        boolean shown = false;
        // Only the first lineCount entries of textLines are laid out for the page, so only those
        // are searched.
        for (int i = 0; i < canvas.lineCount; i++) {
            shown |= new String(((byte[][]) lines.get(canvas))[i], "ISO-8859-1").contains(version);
        }
        assertTrue("the JAD's MIDlet-Version is on the About page", shown);
    }

    @Test
    public void moreGamesOpensFromTheMenuWhenTheJadEnablesItAndBackReturnsToTheGame() throws Exception {
        GameCanvas canvas = HeadlessGame.pause();
        // These hold only if the descriptor the headless game starts with enables more-games with
        // three products.
        assertTrue(MOHApp.data.enabled);
        assertEquals(3, MOHApp.data.products.length);
        MinigameScreen screen = mainMenuAt(canvas, 40);
        screen.onInput(SELECT, 0);
        Display display = MOHApp.data.app.display;
        assertSame(MOHApp.data.menu, current(display, MOHApp.data.menu));
        MOHApp.data.menu.keyPressed(-7); // back
        assertSame(canvas, current(display, canvas));
        // render is a private Thread field of MenuCanvas. Joining it for up to 2 s and then
        // checking isAlive shows the thread ended rather than just waited.
        Field render = MenuCanvas.class.getDeclaredField("render");
        render.setAccessible(true);
        Thread thread = (Thread) render.get(MOHApp.data.menu);
        thread.join(2000);
        assertFalse(thread.isAlive());   // the menu's render thread ends with the menu
        // Returning from the menu shows the resume splash. The loop below waits up to 2 s for the
        // canvas to clear it after select.
        assertTrue(GameCanvas.isShowingSplash(canvas));
        canvas.keyPressed(-5);           // the resume splash waits for the select key
        for (int i = 0; i < 100 && GameCanvas.isShowingSplash(canvas); i++) {
            Thread.sleep(20);
        }
        assertFalse(GameCanvas.isShowingSplash(canvas));
    }

    @Test
    public void anUpgradeIsRefusedWithoutCoinsAndBoughtWithThem() throws Exception {
        MinigameScreen screen = new MinigameScreen(HeadlessGame.pause());
        // Shop selection 2 sets GameScreen.magnetUnlocked when bought, so the flag is saved here
        // and restored in finally.
        boolean owned = GameScreen.magnetUnlocked;
        try {
            GameScreen.magnetUnlocked = false;
            // State 11 is the shop. SELECT with 24 coins, one short of the 25 price, leads to
            // state 15 and changes nothing.
            screen.setState(11);
            GameScreen.shopSelection = 2;        // free continues, 25 coins
            GameScreen.coins = 24;
            screen.handleInput(SELECT, 0);
            assertEquals(15, screen.state);      // not enough coins
            assertEquals(24, GameScreen.coins);
            assertFalse(GameScreen.magnetUnlocked);

            screen.setState(11);
            GameScreen.coins = 30;
            screen.handleInput(SELECT, 0);
            assertEquals(12, screen.state);      // confirm
            // Action 9 confirms the purchase, leaving 30 - 25 = 5 coins with the flag set. Another
            // SELECT then gives state 14 and charges nothing.
            screen.handleInput(0, 9);
            assertEquals(5, GameScreen.coins);
            assertTrue(GameScreen.magnetUnlocked);
            screen.setState(11);
            screen.handleInput(SELECT, 0);
            assertEquals(14, screen.state);      // already bought
            assertEquals(5, GameScreen.coins);
        } finally {
            // Restores the flag, sets coins to 0 and saves, so the shared save keeps nothing from
            // this test.
            GameScreen.magnetUnlocked = owned;
            GameScreen.coins = 0;
            GameScreen.saveGame();
        }
    }

    @Test
    public void aLockedSupplyCannotBeBoughtUntilItsMissionIsReached() throws Exception {
        GameCanvas canvas = HeadlessGame.pause();
        MinigameScreen screen = new MinigameScreen(canvas);
        // upgradeLevels[8] is the airstrike count, restored in finally.
        int airstrikes = GameScreen.upgradeLevels[8];
        try {
            canvas.resetStats();                 // recruit, mission 1 open
            GameScreen.introPlayed = true;
            GameScreen.coins = 10;
            screen.setState(1);
            // With only mission 1 open, SELECT on supply 8 in state 1 stays in state 1 and keeps
            // all 10 coins.
            GameScreen.selectedIndex = 8;        // airstrike: 5 coins, from mission 7 on
            screen.handleInput(SELECT, 0);
            assertEquals(1, screen.state);
            assertEquals(10, GameScreen.coins);

            // recordStat on 0-based level 5 in the primary slot marks mission 6 won, which opens
            // mission 7. The same SELECT then reaches state 2, and action 9 pays 5 coins for one
            // more airstrike.
            canvas.currentSlot = GameCanvas.SLOT_PRIMARY;
            canvas.level = 5;
            canvas.recordStat(50, 1, 1);         // mission 6 won: mission 7 open
            screen.handleInput(SELECT, 0);
            assertEquals(2, screen.state);
            screen.handleInput(0, 9);
            assertEquals(5, GameScreen.coins);
            assertEquals(airstrikes + 1, GameScreen.upgradeLevels[8]);
        } finally {
            // resetStats and saveSettings clear the recorded win from the saved stats.
            canvas.resetStats();
            canvas.saveSettings();
            GameScreen.upgradeLevels[8] = airstrikes;
            GameScreen.coins = 0;
            GameScreen.saveGame();
        }
    }
}
