/*
 * Drives one soldier against the player on a real level: targeting, sight, aim, then firing until
 * the player is hurt.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class UnitTest {

    @After
    public void resumeGame() throws Exception {
        // Clears the shared static game logic and resumes the headless game, so each test starts
        // from a running game.
        GameScreen.gameLogic = null;
        HeadlessGame.start().resume();
    }

    @Test
    public void aSoldierSeesAimsAtAndShootsThePlayer() throws Exception {
        GameLevel level = LevelFixture.open();
        Character player = level.player;
        // Returns two coordinate pairs: the player stands on the first and the soldier on the
        // second.
        int[] p = LevelFixture.openGround(level);
        player.setPosition(p[0], p[1]);
        Unit soldier = level.addUnit(2, p[2], p[3], -1, -1);
        soldier.findNearestEnemy();
        assertSame(player, soldier.getTarget());
        assertTrue(soldier.canSee(player));
        soldier.aimAtTarget();
        assertEquals(4, soldier.direction);   // faces west, towards the player
        // Up to 200 shots, since one shot may miss; the loop stops at the first damage.
        for (int i = 0; i < 200 && player.health == player.maxHealth; i++) {
            soldier.fire();
        }
        assertTrue(player.health < player.maxHealth);
        assertEquals(10, player.state);       // hit reaction
    }
}
