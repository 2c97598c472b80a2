/*
 * Exercises GameCanvas in the shared headless game. It covers pausing and resuming through the
 * emulator's MIDlet host, waiting for the current screen to be ready before stopping, and saving
 * and loading settings and per-slot progress in the record store. Tests that change state directly
 * first stop the canvas timer through HeadlessGame.pause, and the @After step resumes the game so
 * the next test finds it running.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Timer;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GameCanvasTest {

    @After
    public void resumeGame() throws Exception {
        HeadlessGame.start().resume();
    }

    @Test
    public void theGameRunsAgainAfterTheHostPausesAndResumesIt() throws Exception {
        GameCanvas canvas = HeadlessGame.start();
        // Lifecycle calls go through the emulator's MIDletAccess for the current MIDlet, as the
        // platform would make them.
        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        host.pauseApp();                       // the window minimised
        assertTrue(canvas.paused);
        host.startApp();                       // and restored
        Thread.sleep(500);                     // the notices the host queues on showing the canvas again
        assertFalse(canvas.paused);
    }

    @Test
    public void leavingTheGameWaitsUntilTheCurrentScreenIsReady() throws Exception {
        GameCanvas canvas = HeadlessGame.start();
        Field timer = GameCanvas.class.getDeclaredField("gameTimer");
        timer.setAccessible(true);
        ((Timer) timer.get(canvas)).cancel();  // no frame may close the game meanwhile
        final GameScreen screen = canvas.currentScreen;
        screen.ready = false;                  // still entering
        // A second thread sets ready after 200 ms. stopAndWait must not return before then, so
        // ready is sampled right after it returns.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                screen.ready = true;
            }
        }.start();
        canvas.stopAndWait();
        boolean ready = screen.ready;
        // The cancelled timer is restarted before the assertion, so a failure does not leave the
        // game stopped for later tests.
        canvas.startTimer();
        assertTrue(ready);
    }

    @Test
    public void settingsAndProgressSurviveSaveAndLoad() throws Exception {
        GameCanvas canvas = HeadlessGame.pause();
        canvas.resetStats();
        canvas.currentSlot = GameCanvas.SLOT_PRIMARY;
        canvas.level = 2;
        canvas.recordStat(80, 5, 9);   // mission 3 won: mission 4 opens, everything is saved
        canvas.hintsOn = false;
        canvas.saveSettings();

        canvas.resetStats();
        canvas.resetSettings();
        canvas.loadSettings();
        assertFalse(canvas.hintsOn);
        // Winning mission 3 on the primary slot leaves it at level 3 (zero-based), while the
        // secondary slot stays -1, not yet opened.
        assertEquals(3, canvas.getSlotLevel(GameCanvas.SLOT_PRIMARY));
        assertEquals(-1, canvas.getSlotLevel(GameCanvas.SLOT_SECONDARY));
        // Score, combo and first value are kept per mission, so mission 3's values sit at index 2.
        assertEquals(80, canvas.getBestScores()[2]);
        assertEquals(5, canvas.getBestCombo()[2]);
        assertEquals(9, canvas.getFirstValues()[2]);
        // Index 3 has no result yet, so it reads -1.
        assertEquals(-1, canvas.getFirstValues()[3]);
    }

    @Test
    public void winningTheLastMissionOpensTheNextDifficulty() throws Exception {
        GameCanvas canvas = HeadlessGame.pause();
        canvas.resetStats();
        canvas.currentSlot = GameCanvas.SLOT_PRIMARY;
        // Level 7 is the last of the eight missions.
        canvas.level = 7;
        canvas.recordStat(50, 1, 1);
        assertEquals(0, canvas.level);   // GameLevel reads level 0 after a win as "campaign finished"
        // The win opens the secondary slot at level 0, while the tertiary slot stays closed at -1.
        assertEquals(0, canvas.getSlotLevel(GameCanvas.SLOT_SECONDARY));
        assertEquals(-1, canvas.getSlotLevel(GameCanvas.SLOT_TERTIARY));
    }

    @Test
    public void settingsOfAnotherVersionAreReplacedByTheDefaults() throws Exception {
        GameCanvas canvas = HeadlessGame.pause();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The settings record is an int version followed by two booleans. It is added as the first
        // record, or replaces record 1 if the store already has one.
        out.writeInt(4);
        out.writeBoolean(false);
        out.writeBoolean(false);
        RecordStore store = RecordStore.openRecordStore("gamesett_mtx", true);
        byte[] record = bytes.toByteArray();
        if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
        } else {
            store.setRecord(1, record, 0, record.length);
        }
        store.closeRecordStore();

        canvas.hintsOn = false;
        // A record of another version is replaced by the defaults, which turn hints back on.
        canvas.loadSettings();
        assertTrue(canvas.hintsOn);
        canvas.hintsOn = false;
        canvas.loadSettings();   // the defaults were saved in the current version
        assertTrue(canvas.hintsOn);
    }
}
