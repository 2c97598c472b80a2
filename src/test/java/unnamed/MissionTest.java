/*
 * Plays missions through MissionPlay, which drives GameLevel frame by frame with keys and soft-key
 * actions. It checks objectives, tips, the continue menu and winning against the level's private
 * state3 and the saved data. Each test starts with the briefing closed, and the @After close
 * returns to the menus and restarts the headless game. Several steps reach private fields by
 * reflection, and one test puts a watching proxy in place of a sound player.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Mission objectives, death and continue, winning: played through GameLevel's own frame and key code. */
public class MissionTest {

    private MissionPlay play;

    @After
    public void resumeGame() throws Exception {
        MissionPlay.close();
    }

    @Test
    public void theBriefingPlaysItsMusicUntilItIsClosed() throws Exception {
        GameCanvas canvas = HeadlessGame.pause();
        final int[] starts = new int[1];
        final boolean[] playing = new boolean[1];
        // sound 11's player, watched: what the game starts and stops on it
        Player music = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (proxy, method, args) -> {
            // start counts a start and marks the player as playing, and stop clears that mark.
            // getState reports STARTED or PREFETCHED from the mark, methods returning long give 0,
            // and every other call returns null.
            if (method.getName().equals("start")) {
                starts[0]++;
                playing[0] = true;
            } else if (method.getName().equals("stop")) {
                playing[0] = false;
            }
            return method.getName().equals("getState") ? (Object) (playing[0] ? Player.STARTED : Player.PREFETCHED)
                    : method.getReturnType() == long.class ? (Object) 0L : null;
        });
        // The proxy goes into index 11 of the private players array of the canvas's SoundManager.
        // Audio is enabled so the game actually drives it.
        Field players = SoundManager.class.getDeclaredField("players");
        players.setAccessible(true);
        ((Player[]) players.get(canvas.audio))[11] = music;
        canvas.audio.enabled = true;
        play = new MissionPlay(0);                // the briefing is up until FIRE closes it
        // The music was started during the briefing, and isPlaying(11) being false shows that
        // closing the briefing stopped it.
        assertTrue(starts[0] > 0);
        assertFalse(canvas.audio.isPlaying(11));
    }

    @Test
    public void missionFiveIsWonThroughItsSectionsWithAMedalResultsAndTheNextMissionSaved() throws Exception {
        play = new MissionPlay(4);
        GameLevel level = play.level;
        // v is the current section's map layer. Its zones and triggers locate the roadblock and
        // the goal area below.
        Viewport v = level.tileMap.getLayer(level.levelIndex);
        // unlockFlags[4] is cleared so the win can be seen setting it to 1. The coin count is kept
        // to check the one-coin reward.
        GameScreen.unlockFlags[4] = 0;
        int coins = GameScreen.coins;
        // section 0: clear the area
        for (int i = 0; i < level.enemies.length; i++) {
            Unit u = level.enemies[i];
            if (u.active && u.isHostile()) {
                u.takeHit(u.health + 1, 0, level.player);
            }
        }
        play.frames(60);
        assertEquals(1, level.currentUnit);
        // section 1: destroy the roadblock (the goal object)
        Missile roadblock = play.item(53);
        // The roadblock found must be the object whose id the layer's zones name for this section.
        assertEquals(v.zones[11 + 7], roadblock.id);
        roadblock.takeHit(1000, 4, level.player);
        play.frames(5);
        assertEquals(2, level.currentUnit);
        // section 2: reach the south edge; the outro, then the medal for little damage taken
        short[] t = v.triggers;
        // Each trigger area takes 7 shorts, and the first four are read as x1, y1, x2, y2. The
        // player is placed at the centre, shifted into 16.16.
        int goal = v.zones[22 + 7] * 7;
        level.player.setPosition((t[goal] + t[goal + 2]) / 2 << 16, (t[goal + 1] + t[goal + 3]) / 2 << 16);
        // Runs up to 400 frames while the mission is in outro states 3, 2, 14 or 4, pressing FIRE
        // in states 2 and 4. It stops at the first other state, expected to be 22, the medal
        // award.
        for (int i = 0; i < 400 && (play.state() == 3 || play.state() == 2 || play.state() == 14 || play.state() == 4); i++) {
            play.frame(play.state() == 2 || play.state() == 4 ? 0x1020 : 0, 0);
        }
        assertEquals(22, play.state());
        // Takes 87 rows centred vertically, with (height - 87) >> 1 as the top row. More than 200
        // non-black pixels there shows the award popup is visible.
        int[] band = new int[play.screen.getWidth() * 87];   // the award popup, drawn once, is not blacked out by the fade
        play.screen.getRGB(band, 0, play.screen.getWidth(), 0, play.screen.getHeight() - 87 >> 1, play.screen.getWidth(), 87);
        int lit = 0;
        for (int i = 0; i < band.length; i++) {
            lit += (band[i] & 0xffffff) != 0 ? 1 : 0;
        }
        assertTrue(lit > 200);
        assertEquals(1, GameScreen.unlockFlags[4]);
        assertEquals(coins + 1, GameScreen.coins);
        play.frame(0x1020, 0);
        assertEquals(21, play.state());           // the new item after mission 5
        play.frame(0x1020, 0);
        assertEquals(9, play.state());            // results: the next mission unlocked and saved
        assertEquals(5, level.canvas.level);
        // Record 1 of the gamedata_mtx store starts with an int, expected to be the current level
        // 5, followed by a short of at least 5.
        RecordStore rs = RecordStore.openRecordStore("gamedata_mtx", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals(5, in.readInt());
        assertTrue(in.readShort() >= 5);
        play.frame(0x1020, 0);
        assertEquals(0, level.canvas.pendingScreen); // back to the mission map
    }

    @Test
    public void eachCollectedContainerLowersTheBonusCounter() throws Exception {
        play = new MissionPlay(6);               // mission 7: three supply containers in section 0
        GameLevel level = play.level;
        Field count = GameLevel.class.getDeclaredField("bonusCount");
        count.setAccessible(true);
        assertEquals(3, count.getInt(level));
        // Item kind 35 is one of the containers. Standing 4 pixels below it (4 << 16 in 16.16)
        // lets two frames collect it and drop bonusCount from 3 to 2.
        Missile box = play.item(35);
        level.player.setPosition(box.posX, box.posY + (4 << 16));
        play.frames(2);
        assertFalse(box.active);
        assertEquals(2, count.getInt(level));
    }

    @Test
    public void theLastKillIsCheckedAfterATipShownInTheSameFrame() throws Exception {
        play = new MissionPlay(4);
        GameLevel level = play.level;
        // With tips on and that flag cleared, taking the pistol-ammo pickup shows a tip in the
        // same frame as the last kill.
        level.canvas.hintsOn = true;              // tips on
        GameScreen.vibrationOn = false;           // the pistol-ammo tip not yet seen
        Character player = level.player;
        for (int i = 0; i < level.enemies.length; i++) {
            Unit u = level.enemies[i];
            if (u.active && u.isHostile()) {
                u.takeHit(u.health + 1, 0, player);
            }
        }
        // Up to 100 frames, until every hostile left is in its falling state 21.
        for (int f = 0; f < 100 && !dying(level); f++) {
            play.frame(0, 0);
        }
        for (int i = 0; i < level.enemies.length; i++) {
            if (level.enemies[i].active && level.enemies[i].isHostile()) {
                // Ending the pose's run finishes the fall, so those units are removed in the next
                // frame.
                level.enemies[i].pose.running = false;  // the bodies have fallen: they go this frame
            }
        }
        level.addProjectile(-24, player.posX, player.posY);  // as the player takes a pickup
        for (int i = 0; i < level.projectiles.length; i++) {
            if (level.projectiles[i].typeId == -24) {
                // One 1000 ms update lands the pickup at the player, so the next frame collects
                // it.
                level.projectiles[i].update(1000);
            }
        }
        play.frame(0, 0);
        // State 4 is the tip, and frames presses FIRE to close it. The last kill must still be
        // counted afterwards, moving currentUnit to 1.
        assertEquals(4, play.state());
        play.frames(20);
        assertEquals(1, level.currentUnit);      // the area is clear: next section
    }

    // Every hostile left is falling (state 21)
    private boolean dying(GameLevel level) {
        for (int i = 0; i < level.enemies.length; i++) {
            Unit u = level.enemies[i];
            if (u.active && u.isHostile() && u.state != 21) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void deathOpensTheContinueMenuAndContinueCostsThreeCoins() throws Exception {
        play = new MissionPlay(5);
        GameLevel level = play.level;
        Character player = level.player;
        player.shieldEnergy = 0;
        // Twice the health with an empty shield kills the player. Up to 200 frames then reach
        // state 16, the continue menu.
        player.takeHit(player.health * 2, 0, null);
        for (int i = 0; i < 200 && play.state() != 16; i++) {
            play.frames(1);
        }
        assertEquals(16, play.state());
        GameScreen.magnetUnlocked = false;
        GameScreen.coins = 2;
        // Action 4 is continue. With 2 of the 3 coins it shows state 30, which FIRE closes back to
        // 16. With 3 coins it takes all three and resumes play in state 3 at half health, with the
        // player unblocked.
        play.frame(0, 4);
        assertEquals(30, play.state());           // not enough coins
        play.frame(0x1020, 0);
        assertEquals(16, play.state());
        GameScreen.coins = 3;
        play.frame(0, 4);
        assertEquals(0, GameScreen.coins);
        assertEquals(3, play.state());
        assertEquals(player.maxHealth / 2, player.health);
        assertFalse(player.isBlocked());
    }
}
