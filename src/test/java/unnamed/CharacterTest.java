/*
 * Drives the player Character of the first mission through being hurt, knocked down and revived
 * from a checkpoint save, and through emptying a weapon. Each test opens a fresh level through
 * LevelFixture while the shared game's timer is paused. Afterwards, GameScreen.gameLogic is
 * cleared and the headless game is resumed, so that later tests find it running.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class CharacterTest {

    @After
    public void resumeGame() throws Exception {
        GameScreen.gameLogic = null;
        HeadlessGame.start().resume();
    }

    @Test
    public void thePlayerIsHurtDiesAndIsRevivedAsAtTheCheckpoint() throws Exception {
        GameLevel level = LevelFixture.open();
        Character player = level.player;
        GameScreen.bonusUnlocked = false;
        // With no shield energy, the whole 300 points come off health, as the next assertion
        // checks.
        player.shieldEnergy = 0;
        Weapon pistol = level.canvas.getWeapon(0);
        int rounds = pistol.getCount();
        player.saveState();                   // reaching a checkpoint
        // Spending a round after the save lets the restore be checked by that round coming back.
        pistol.consume();

        player.takeHit(300, 0, null);
        assertEquals(player.maxHealth - 300, player.health);
        assertTrue(player.isDying());         // hit reaction
        player.takeHit(player.maxHealth, 0, null);
        assertTrue(player.isBlocked());       // down
        // Asking for state 0 must not lift a downed player.
        player.setState(0);
        assertTrue(player.isBlocked());       // stays down

        player.resetState();                  // the checkpoint reload
        player.restoreState();
        assertFalse(player.isBlocked());
        assertTrue(player.active);
        assertEquals(player.maxHealth, player.health);
        assertEquals(rounds, pistol.getCount());
    }

    @Test
    public void withTheLastRoundFiredThePlayerSwitchesToALoadedWeapon() throws Exception {
        GameLevel level = LevelFixture.open();
        Character player = level.player;
        Weapon shotgun = level.canvas.getWeapon(1);
        Weapon rifle = level.canvas.getWeapon(3);
        // The shotgun gets one loaded round, one in reserve and no infinite supply, and the rifle
        // a full reserve. So the second shot leaves the shotgun completely empty while the rifle
        // still has rounds.
        shotgun.value = 0;
        shotgun.infinite = false;
        shotgun.remaining = 1;
        shotgun.count = 1;
        rifle.value = 0;
        rifle.setCount(rifle.maxCount);
        player.selectSlot(1);

        player.startAttack();
        assertEquals(0, shotgun.remaining);
        // Enough time for the shot delay and the refill, with a second of margin.
        LevelFixture.run(player, shotgun.fireDelay + shotgun.refill + 1000);
        assertEquals(1, shotgun.remaining);   // reloaded from the reserve
        assertEquals(0, shotgun.count);
        assertSame(shotgun, player.currentUnit);

        player.startAttack();
        LevelFixture.run(player, shotgun.fireDelay + 1000);
        assertEquals(0, shotgun.getCount());
        assertSame(rifle, player.currentUnit);
    }
}
