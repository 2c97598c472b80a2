/*
 * Checks map pickups. Every pickup kind must appear in at least one of maps 17 to 24 and count as
 * an item kind. A medkit placed by the map must heal a player who walks onto it. The paid crate in
 * section 2 of mission 5 must ask for coins and drop its ammo once paid. The live tests play
 * through MissionPlay, and the @After close returns to the menus.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Map pickups and the paid crate, played through GameLevel's own frame code. */
public class PickupTest {

    private MissionPlay play;

    @After
    public void resumeGame() throws Exception {
        MissionPlay.close();
    }

    @Test
    public void everyPickupIsPlacedInTheMaps() throws Exception {
        int[] kinds = {-7, -8, -9, -10, -11, -12, -24, -25, -26, -27, -28};
        boolean[] found = new boolean[kinds.length];
        // Each object record in objectData takes 6 entries, with its kind first. found[k] turns
        // true once any map holds kind k.
        for (int id = 17; id <= 24; id++) {
            Viewport v = MapsTest.load(id);
            for (int i = 0; i < v.getObjectCount(); i++) {
                for (int k = 0; k < kinds.length; k++) {
                    found[k] |= v.objectData[i * 6] == kinds[k];
                }
            }
        }
        for (int k = 0; k < kinds.length; k++) {
            assertTrue("pickup " + kinds[k], found[k] && GameObject.isItemKind(kinds[k]));
        }
    }

    @Test
    public void aMapMedkitIsTakenByWalkingOverIt() throws Exception {
        play = new MissionPlay(4);
        GameLevel level = play.level;
        Missile medkit = play.item(-12);
        assertNotNull(medkit);                    // spawned by loadStage from the map's objects
        Character player = level.player;
        player.shieldEnergy = 0;
        // The shield is emptied so the 300 damage lowers health. 40 frames pass before the player
        // steps onto the medkit.
        player.takeHit(300, 0, null);
        play.frames(40);
        player.setPosition(medkit.posX, medkit.posY);
        play.frame(0, 0);
        assertFalse(medkit.active);
        assertEquals(player.maxHealth, player.health);
    }

    @Test
    public void thePaidCrateRefusesWithoutCoinsAndOpensForTwo() throws Exception {
        play = new MissionPlay(4);
        GameLevel level = play.level;
        // Jumps straight to section 2 and reloads the stage, which places the crate, kind 45.
        level.currentUnit = 2;
        level.loadStage(false);
        Missile crate = play.item(45);
        crate.trigger();                          // a trigger zone sets off charges and mines only
        assertEquals(0, crate.state);
        Character player = level.player;
        GameScreen.coins = 1;
        player.setPosition(crate.posX, crate.posY);
        play.frame(0, 0);
        // State 27 is the crate prompt, and action 9 answers Yes. With only 1 coin the prompt
        // gives state 30, which FIRE closes without charging.
        assertEquals(27, play.state());
        play.frame(0, 9);                         // Yes
        assertEquals(30, play.state());
        assertEquals(1, GameScreen.coins);
        play.frame(0x1020, 0);
        assertEquals(3, play.state());
        assertTrue(crate.active);
        // The player steps 64 pixels away for one frame before stepping back, so the prompt shows
        // again.
        player.setPosition(crate.posX + (64 << 16), crate.posY);
        play.frame(0, 0);                         // stepped off, then back on
        GameScreen.coins = 5;
        Weapon pistol = level.canvas.getWeapon(0);
        pistol.consume();
        player.setPosition(crate.posX, crate.posY);
        play.frame(0, 0);
        assertEquals(27, play.state());
        // Paying 2 of the 5 coins opens the crate. The ammo it drops then refills the pistol that
        // consume emptied.
        play.frame(0, 9);
        assertEquals(3, GameScreen.coins);
        assertFalse(crate.active);
        play.frames(20);                          // the ammo refill it held lands at the player's feet
        assertEquals(pistol.maxCount, pistol.remaining);
    }
}
