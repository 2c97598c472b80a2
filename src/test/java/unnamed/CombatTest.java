/*
 * Plays mission 1 scenarios by feeding key bits and actions into GameLevel.onInput and advancing
 * the level with onTick in 50 ms frames. Each test opens the level through LevelFixture, places
 * the player and units on open ground it finds there, and reads the private play state through
 * reflection, with 3 being the ordinary play state the fixture sets. The @After step clears
 * GameScreen.gameLogic and resumes the shared headless game for the next test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** Play jobs of mission 1 driven through the level's own input and frame methods. */
public class CombatTest {

    @After
    public void resumeGame() throws Exception {
        GameScreen.gameLogic = null;
        HeadlessGame.start().resume();
    }

    // One game frame: the keys held this frame, then the level's update
    private static void frame(GameLevel level, int keys, int action) {
        // Input is given before the tick, so the tick acts on this frame's keys.
        level.onInput(keys, action);
        level.onTick(50);
    }

    private static void run(GameLevel level, int ms) {
        // The time is rounded up to whole 50 ms frames, so 120 ms runs three frames (t = 0, 50,
        // 100).
        for (int t = 0; t < ms; t += 50) {
            frame(level, 0, 0);
        }
    }

    // Fire pressed on a frame after one without it, as a player does
    private static void fire(GameLevel level) {
        frame(level, 0, 0);
        // The empty frame first makes the 0x20 press new, not a continued hold.
        frame(level, 0x20, 0);
    }

    private static int state(GameLevel level) throws Exception {
        // state3 is a private byte field, read by reflection and widened to int.
        Field f = GameLevel.class.getDeclaredField("state3");
        f.setAccessible(true);
        return ((Byte) f.get(level)).intValue();
    }

    @Test
    public void reachingTheGateOpensTheNextSection() throws Exception {
        GameLevel level = LevelFixture.open();
        Viewport v = level.tileMap.getLayer(level.levelIndex);
        int gate = v.zones[7];               // section 0: goal 0, reach trigger arg
        // LevelFixture set field 4 of every trigger to 1. Only this gate's field is put back to 0,
        // so reaching it counts.
        v.triggers[gate * 7 + 4] = 0;
        // Triggers take seven shorts each, beginning with a pixel x and y. The player is put 4 and
        // 8 pixels inside that corner, converted to 16.16 fixed point.
        level.player.setPosition((v.triggers[gate * 7] + 4) << 16, (v.triggers[gate * 7 + 1] + 8) << 16);
        frame(level, 0, 0);
        // Reaching the gate moves the level on to section 1 and keeps it in play state 3.
        assertEquals(1, level.currentUnit);
        assertEquals(3, state(level));
    }

    @Test
    public void aTakedownHoldsAndKillsTheSoldier() throws Exception {
        GameLevel level = LevelFixture.open();
        Character player = level.player;
        int[] p = LevelFixture.openGround(level);
        player.setPosition(p[0], p[1]);
        // The kind-2 unit is placed 20 pixels (20 << 16 in 16.16) east of the player, on the same
        // row.
        Unit soldier = level.addUnit(2, p[0] + (20 << 16), p[1], -1, -1);
        level.chooseTarget(player.posX, player.posY, (byte) 0, false);
        assertSame(soldier, level.getSelectedObject());
        // Takedowns are counted per save slot, so the count is read for the current one.
        int takedowns = GameScreen.finishCounts[level.canvas.currentSlot];
        fire(level);
        assertEquals(20, soldier.state);      // held
        assertEquals(5, player.state);
        // Three seconds of empty frames let the takedown play out.
        run(level, 3000);
        assertTrue(soldier.isDead() || !soldier.active);
        assertEquals(takedowns + 1, GameScreen.finishCounts[level.canvas.currentSlot]);
    }

    @Test
    public void theAirstrikeHitsTheEnemiesOnScreen() throws Exception {
        GameLevel level = LevelFixture.open();
        int[] p = LevelFixture.openGround(level);
        level.player.setPosition(p[0], p[1]);
        level.snapCamera();
        Unit soldier = level.addUnit(2, p[2], p[3], -1, -1);
        // One charge is put in upgradeLevels[8], and pressing key 0 (bit 0x1) must spend it.
        GameScreen.upgradeLevels[8] = 1;
        frame(level, 0x1, 0);                 // key 0
        assertEquals(0, GameScreen.upgradeLevels[8]);
        boolean[] filled = new boolean[level.projectiles.length];
        int slot;
        // spawnItem returns -1 once no projectile slot is free, so this loop fills the whole pool
        // and marks each slot it took.
        while ((slot = level.spawnItem(0, p[0], p[1])) != -1) {
            filled[slot] = true;              // every slot in use as the countdown ends
        }
        level.hoverIndex = 10;
        run(level, 200);
        // Only the slots this test marked are freed again; the soldier's health is then checked
        // after three more seconds of frames.
        for (int i = 0; i < filled.length; i++) {
            if (filled[i]) {
                level.projectiles[i].deactivate();
            }
        }
        run(level, 3000);
        assertTrue(soldier.health < soldier.maxHealth);
    }

    @Test
    public void theAutoRifleSpraysAlongTheAim() throws Exception {
        GameLevel level = LevelFixture.open();
        Character player = level.player;
        player.currentUnit = level.canvas.getWeapon(3);
        Field aimX = GameLevel.class.getDeclaredField("offsetX2");
        aimX.setAccessible(true);
        aimX.setInt(level, player.posX + (120 << 16));   // a point east of the player
        Field aimY = GameLevel.class.getDeclaredField("offsetY2");
        aimY.setAccessible(true);
        aimY.setInt(level, player.posY);
        // With targetIndex at -1, the impact checked below is measured against the aim point set
        // above.
        level.targetIndex = -1;
        // Slots that are already active before firing are noted, so that only a newly activated
        // one is examined.
        boolean[] busy = new boolean[level.projectiles.length];
        for (int i = 0; i < busy.length; i++) {
            busy[i] = level.projectiles[i].active;
        }
        level.fireWeapon();
        for (int i = 0; i < busy.length; i++) {
            Missile impact = level.projectiles[i];
            // An impact is a projectile newly made active with typeId -1.
            if (!busy[i] && impact.active && impact.typeId == -1) {
                int dx = impact.posX - player.posX;
                int dy = impact.posY - player.posY;
                // dx greater than |dy| puts the impact east of the player and within 45 degrees of
                // the aim line.
                assertTrue(dx > Math.abs(dy));
                return;
            }
        }
        fail("no impact");
    }

    @Test
    public void aGrenadeIsThrownAtTheTargetAndHurtsIt() throws Exception {
        GameLevel level = LevelFixture.open();
        Character player = level.player;
        int[] p = LevelFixture.openGround(level);
        player.setPosition(p[0], p[1]);
        Unit soldier = level.addUnit(2, p[2], p[3], -1, -1);
        Weapon grenades = level.canvas.getWeapon(4);
        // Two grenades in reserve, so one throw must leave exactly one.
        grenades.setCount(2);
        GameScreen.extraLifeUnlocked = false;
        player.selectSlot(4);
        level.chooseTarget(player.posX, player.posY, (byte) 0, false);
        run(level, grenades.refill + 100);   // a grenade is made ready like a clip
        fire(level);
        assertEquals(4, player.state);        // the throw
        run(level, 3000);
        assertEquals(1, grenades.getCount());
        assertTrue(soldier.health < soldier.maxHealth);
    }

    @Test
    public void theFreeMountedGunIsMannedFiredAndLeft() throws Exception {
        GameLevel level = LevelFixture.open();
        Character player = level.player;
        int[] p = LevelFixture.openGround(level);
        level.spawnItem(-16, p[0], p[1]);     // left by a dead gunner, facing east
        player.setPosition(p[0], p[1]);
        Unit soldier = level.addUnit(2, p[2], p[3], -1, -1);
        fire(level);
        // State 13 is reported while the gun is manned.
        assertEquals(13, state(level));
        // Fire is held for up to 40 frames, stopping as soon as the soldier has lost health.
        for (int i = 0; i < 40 && soldier.health == soldier.maxHealth; i++) {
            frame(level, 0x20, 0);
        }
        assertTrue(soldier.health < soldier.maxHealth);
        frame(level, 0, 14);                  // Leave
        assertEquals(3, state(level));
        assertTrue(player.visible);
    }

    @Test
    public void theMortarIsMannedAndLaunchesAShell() throws Exception {
        GameLevel level = LevelFixture.open();
        int[] p = LevelFixture.openGround(level);
        int slot = level.spawnItem(31, p[0], p[1]);
        Missile mortar = level.projectiles[slot];
        // Three shells are loaded, so a single launch must leave two.
        mortar.ammo = 3;
        level.player.setPosition(p[0], p[1]);
        fire(level);
        assertEquals(12, state(level));
        run(level, 500);
        frame(level, 0x20, 0);
        int shells = 0;
        for (Missile m : level.projectiles) {
            // A shell is an active projectile of typeId -5, and exactly one must exist after one
            // press.
            if (m.active && m.typeId == -5) {
                shells++;
            }
        }
        assertEquals(1, shells);
        frame(level, 0, 14);
        assertEquals(3, state(level));
        assertEquals(2, mortar.ammo);
    }

    @Test
    public void aTapOfFireEndsInAShortBurstAndThePlayerStandsAgain() throws Exception {
        GameLevel level = LevelFixture.open();
        Character player = level.player;
        Weapon pistol = player.currentUnit;
        int rounds = pistol.remaining;
        fire(level);
        assertEquals(3, player.state);
        // Frames are run, at most 60 of them, until the player is back in state 0.
        for (int i = 0; i < 60 && player.state != 0; i++) {
            frame(level, 0, 0);
            Thread.sleep(50);                 // shots are spaced by the clock
        }
        assertEquals(0, player.state);        // free to walk and re-target
        // A single tap costs exactly one round from the clip.
        assertEquals(rounds - 1, pistol.remaining);
    }

    @Test
    public void aSpawnerWakesWhenThePlayerComesWithinItsRange() throws Exception {
        GameLevel level = LevelFixture.open();
        int[] p = LevelFixture.openGround(level);
        level.player.setPosition(p[0], p[1]);
        Unit spawner = level.addUnit(20, p[2], p[3], -1, -1);   // range 200 px
        // A new spawner starts in state 24. With the player three tiles away, one 50 ms update
        // moves it to 25.
        assertEquals(24, spawner.state);
        spawner.update(50);
        assertEquals(25, spawner.state);
    }

    @Test
    public void holdingADirectionWalksThePlayer() throws Exception {
        GameLevel level = LevelFixture.open();
        int[] p = LevelFixture.openGround(level);
        level.player.setPosition(p[0], p[1]);
        // Twelve frames with bit 0x40 held, each followed by a 30 ms sleep.
        for (int i = 0; i < 12; i++) {
            frame(level, 0x40, 0);            // key 6, east
            Thread.sleep(30);                 // a hold is told from a tap by the clock
        }
        assertTrue(level.player.posX > p[0]);
    }

    @Test
    public void theIntroPlaysAndPlayResumes() throws Exception {
        GameLevel level = LevelFixture.open();
        Viewport v = level.tileMap.getLayer(level.levelIndex);
        // zones[8] is the first cut-scene id of section 0, since sections take 11 shorts and
        // MapsTest reads fields 8 and 9 as cut-scenes. Starting it puts the level in state 2.
        level.setupActor(v.zones[8]);
        assertEquals(2, state(level));
        for (int t = 0; t < 20000 && state(level) == 2; t += 50) {
            // Fire is pressed on each whole second, for up to 20 s, to step through the intro.
            // Play state 3 must then return with section 0 still current.
            frame(level, t % 1000 == 0 ? 0x20 : 0, 0);
        }
        assertEquals(3, state(level));
        assertEquals(0, level.currentUnit);
        assertTrue(level.player.visible);
    }
}
