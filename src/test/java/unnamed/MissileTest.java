/*
 * Checks that each pickup kind, dropped at the player on the level LevelFixture opens, gives what
 * it should: health, shield, clips for four weapons, a grenade, an airdrop, a full pistol after
 * the ammo crate, a coin and an airstrike. pickUp spawns the pickup with addProjectile and
 * advances it by hand until it has landed, then calls collectPickup directly, so no level frame
 * runs. The @After method clears GameScreen.gameLogic and restarts the headless game.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class MissileTest {

    @After
    public void resumeGame() throws Exception {
        GameScreen.gameLogic = null;
        HeadlessGame.start().resume();
    }

    // Drops a pickup at the player as a soldier does, lets it land and walks the player over it
    private static void pickUp(GameLevel level, int kind) {
        Character player = level.player;
        level.addProjectile(kind, player.posX, player.posY);
        // Takes the first active slot holding that kind. If addProjectile placed none, the loop
        // ends and the test fails.
        for (int i = 0; i < level.projectiles.length; i++) {
            Missile m = level.projectiles[i];
            if (m.active && m.typeId == kind) {
                // Twenty updates of 50 ms, one second in all, give the pickup time to land and
                // become ready.
                for (int t = 0; t < 1000; t += 50) {
                    m.update(50);
                }
                assertTrue(m.isPowerUp() && m.isReady() && player.collidesWith(m));
                level.collectPickup(i);
                assertFalse(m.active);
                return;
            }
        }
        fail("no pickup " + kind);
    }

    @Test
    public void eachPickupGivesWhatItShows() throws Exception {
        GameLevel level = LevelFixture.open();
        Character player = level.player;
        GameCanvas canvas = level.canvas;
        GameScreen.bonusUnlocked = false;
        // The shield is emptied and 400 damage taken, so the medkit (-12) and shield (-28) pickups
        // have something to restore.
        player.shieldEnergy = 0;

        player.takeHit(400, 0, null);
        pickUp(level, -12);
        assertEquals(player.maxHealth, player.health);
        pickUp(level, -28);
        assertEquals(player.maxHealth, player.shieldEnergy);

        // Pickup kinds for weapon slots 0 to 3 in order. Each adds one full clip, maxCount, to
        // that weapon's count.
        int[] weaponKinds = {-24, -7, -8, -9};
        for (int slot = 0; slot < 4; slot++) {
            Weapon w = canvas.getWeapon(slot);
            int before = w.getCount();
            pickUp(level, weaponKinds[slot]);
            assertEquals(before + w.maxCount, w.getCount());
        }
        Weapon grenades = canvas.getWeapon(4);
        // Grenades are emptied, so a count of 1 afterwards shows the pickup adds a single grenade
        // rather than a clip.
        grenades.setCount(0);
        pickUp(level, -10);
        assertEquals(1, grenades.getCount());
        Weapon airdrop = canvas.getWeapon(5);
        int drops = airdrop.getCount();
        pickUp(level, -11);
        assertEquals(drops + 1, airdrop.getCount());

        Weapon pistol = canvas.getWeapon(0);
        // consume leaves the pistol short of a full clip, so the ammo crate's refill shows in
        // remaining.
        pistol.consume();
        pickUp(level, -26);                   // ammo crate: owned guns full again
        assertEquals(pistol.maxCount, pistol.remaining);
        int coins = GameScreen.coins;
        pickUp(level, -25);
        assertEquals(coins + 1, GameScreen.coins);
        // The airstrike pickup raises the same upgradeLevels[8] counter that the shop sells.
        int strikes = GameScreen.upgradeLevels[8];
        pickUp(level, -27);
        assertEquals(strikes + 1, GameScreen.upgradeLevels[8]);
    }
}
