/*
 * Checks MinigameScreen's shop and its first-aid offer against GameScreen's static game state,
 * with the canvas paused so the test alone drives input. The @After step clears
 * GameScreen.gameLogic, which the first-aid test points at its own Character, and resumes the
 * shared game.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class GameScreenTest {

    @After
    public void resumeGame() throws Exception {
        GameScreen.gameLogic = null;
        HeadlessGame.start().resume();
    }

    @Test
    public void aBoughtGrenadeIsPaidForAndKeptAcrossSaveAndLoad() throws Exception {
        GameCanvas canvas = HeadlessGame.pause();
        MinigameScreen screen = new MinigameScreen(canvas);
        GameScreen.introPlayed = true;
        GameScreen.extraLifeUnlocked = false;
        GameScreen.coins = 10;
        Weapon grenades = canvas.getWeapon(4);
        grenades.setCount(0);
        screen.setState(1);              // supplies carousel
        GameScreen.selectedIndex = 2;    // one more grenade, 2 coins
        // Action 6 moves from the carousel to state 2, and action 9 buys: 10 coins less 2 leaves
        // 8, and the grenade count goes from 0 to 1.
        screen.handleInput(0, 6);
        assertEquals(2, screen.state);
        screen.handleInput(0, 9);
        assertEquals(8, GameScreen.coins);
        assertEquals(1, grenades.getCount());
        screen.setState(0);              // closing the store saves

        // Coins and grenades are cleared before loadGame, so the values read back can only come
        // from the save made on closing.
        GameScreen.coins = 0;
        grenades.setCount(0);
        GameScreen.loadGame();
        assertEquals(8, GameScreen.coins);
        assertEquals(1, grenades.getCount());
    }

    @Test
    public void firstAidIsOfferedOnlyWhileThePlayerIsHurt() throws Exception {
        MinigameScreen screen = new MinigameScreen(HeadlessGame.pause());
        Character player = new Character();
        player.maxHealth = 1000;
        player.health = 1000;
        GameScreen.gameLogic = player;
        // At full health, feature 0 is withheld; at 400 of 1000 it is offered.
        assertFalse(screen.isFeatureAvailable(0));
        player.health = 400;
        assertTrue(screen.isFeatureAvailable(0));
    }
}
