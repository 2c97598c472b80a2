/*
 * Runs the game's main MIDP canvas as a singleton: a Timer task started by startTimer calls update
 * and then repaint every 15 ms, and paint clears repaintQueued so the next update waits until the
 * frame is drawn. Key callbacks append action bits to a locked queue, and update folds that queue
 * into pressedActions and heldAction before passing them to the current GameScreen, which
 * setScreen swaps. The canvas also keeps settings and progress in two record stores and reads the
 * text table that drawTextFromTable and wrapText use. It draws the options menus and paged help
 * text, runs the fade overlay and loads resource groups by mask. wrapText fills the shared
 * textLines buffer and lineCount, which the drawLines methods read, so a layout call must come
 * before each draw.
 */
package unnamed;

import game.MOHApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas {
    public MOHApp app;
    /**
     * Bitmask of actions currently held, built from keyCodeToAction bits in update and cleared by
     * releaseKeys, clearKeys or a screen change; screens receive it through onInput.
     */
    private int pressedActions;
    /**
     * Action id of the soft key held down, taken from leftSoftAction or rightSoftAction when that
     * soft key is pressed, and set to 0 when either soft key or the 524288 key is released.
     */
    private int heldAction;
    /**
     * Key events waiting for the next update: a positive entry is the action bit of a press, a
     * negative entry the negated bit of a release, and 0 is an unmapped key that both update loops
     * skip; at most 16 wait at once.
     */
    private int[] keyQueue = new int[16];
    private int queueCount;
    /**
     * Action ids triggered and labelled by the two soft keys, -1 when none; iconForAction turns
     * them into text-table ids for the button labels.
     */
    public int leftSoftAction;
    public int rightSoftAction;
    public Pose resources;
    public SpriteSheet sprites;
    public LevelData levelMap;
    public SoundManager audio;
    public Random random;
    private BitmapFont fontRegular;
    private BitmapFont fontBold;
    private BitmapFont fontTitle;
    private BitmapFont fontSmall;
    public int lineCount;
    /**
     * Wrapped text rows written by wrapText: 115 rows of up to 55 glyph codes, each row ended with
     * -1; lineCount says how many rows are valid.
     */
    private byte[][] textLines;
    public GameScreen currentScreen;
    /**
     * Screen id requested for the next update, or -1. update applies it through setScreen before
     * any input is handled, so the switch happens at the start of a frame rather than inside the
     * caller.
     */
    public int pendingScreen;
    /**
     * Text table: glyphData holds every text's glyph codes back to back, and glyphOffsets holds an
     * offset and a length for each text id, so text id t uses entries 2t and 2t + 1.
     */
    private byte[] glyphData;
    private int[] glyphOffsets;
    /**
     * Frame timing: lastFrameTime is the clock at the previous update, secondTimer the
     * milliseconds summed since the last one-second reset, and framesThisSecond the updates
     * counted in that span.
     */
    private int lastFrameTime;
    private int framesThisSecond;
    private int secondTimer;
    private boolean running;
    public boolean paused;
    public boolean ready;
    private boolean fadeActive;
    /**
     * Fade level from 0 to 16777215; only its low byte reaches paintBackground, where it sets how
     * transparent the black overlay is.
     */
    private int fadeAlpha;
    /**
     * The sign picks the direction: +2 for fadeIn, -2 for fadeOut, and 0 before any fade. It
     * multiplies fadeStep once per painted frame.
     */
    private byte fadeDirection;
    /**
     * Added to fadeAlpha, times fadeDirection, once per painted frame: 2 × 3158064 moves the low
     * byte by 96 each step, so a fade shows four values before it stops.
     */
    private int fadeStep;
    /**
     * Screen rectangle that paintBackground tiles; it starts as the whole canvas and setViewport
     * changes it.
     */
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    public int mode;
    public boolean dirty;
    /**
     * Save slot indices. currentSlot picks the row of bestScore, bestCombo and firstValue, and
     * recordStat and setLevel compare against these to choose which maxLevel field to raise.
     */
    public static int SLOT_PRIMARY = 0;
    public static int SLOT_SECONDARY = 1;
    public static int SLOT_TERTIARY = 2;
    public int currentSlot;
    /**
     * level is the index, 0 to 7, into the current slot's score rows; selectedLevel keeps the
     * level last finished or loaded.
     */
    public short selectedLevel;
    public boolean saveFailed;
    public short level;
    /**
     * Highest level reached in each slot. The value -1 marks a slot that is not yet open, and
     * finishing level 7 of the primary or secondary slot opens the next slot by setting it to 0.
     */
    private short maxLevelPrimary;
    private short maxLevelSecondary;
    private short maxLevelTertiary;
    /**
     * Running totals added by addStats and stored in the game-data record.
     */
    public int statA;
    private int statB;
    private int statC;
    private int statD;
    /**
     * Records per slot and level, 3 slots by 8 levels: the highest score and the highest combo
     * seen, and the first value recorded, where -1 means none yet.
     */
    private int[][] bestScore;
    private int[][] bestCombo;
    private int[][] firstValue;
    private boolean vibrationOn;
    public boolean hintsOn;
    private Weapon[] weapons;
    public boolean noClip;
    public boolean invincible;
    public boolean wantsSave;
    public int selectedIndex;
    public int menuState;
    private int cursorIndex;
    private int cursorLimit;
    private short[] mainMenuItems;
    private short[] altMenuItems;
    /**
     * Paging state for menu states 4 to 7. dialogLines is the footer label, a space and the page
     * number as glyph codes. pageIndex, pageCount and linesPerPage slice textLines into pages.
     */
    private byte[][] dialogLines;
    private byte pageIndex;
    private byte pageCount;
    private byte linesPerPage;
    /**
     * Number of id and mask pairs in resourceTable before its -1 end marker, counted in the
     * constructor.
     */
    public final short resourceCount;
    // pairs of resource id and group mask, ended by -1
    public static final int[] resourceTable;
    /**
     * The canvas built last. The constructor stores itself here, so the value is already valid
     * while the constructor runs.
     */
    private static GameCanvas instance;
    /**
     * Milliseconds between the last two updates, capped at 100 and shared statically with the
     * screens.
     */
    public static int frameDeltaMs;
    /**
     * One 44 by 44 tile of ARGB pixels, filled with a single value by paintBackground and drawn
     * repeatedly to cover the viewport.
     */
    private static final int[] fadeBuffer;
    /**
     * While showingSplash is set, paint shows only the two resume texts, the key callbacks only
     * record the key code in lastKey, and the timer waits for code -5 to clear the splash.
     */
    private boolean showingSplash;
    private int lastKey;
    private Timer gameTimer;
    /**
     * Set by the timer before it calls update and repaint, and cleared at the end of paint; while
     * it is set the timer skips updates, so at most one frame waits to be painted.
     */
    private boolean repaintQueued;
    /**
     * Text of the last Throwable caught by the timer task, or null.
     */
    public static String lastError;
    /**
     * Key code of the last release, or -9999 for none; update turns it into one more queued
     * release for the following frame.
     */
    public int pendingKey;
    /**
     * Page, 0 to 2, of five entries each, shown by paintMedals.
     */
    public int menuPage;

    /**
     * True while a fade has been started and has not reached its end value; paintHud uses it to
     * hide the soft keys during the fade.
     */
    public final boolean isFadeRunning() {
        if (this.fadeActive && !this.isFadeDone()) {
            return true;
        }
        return false;
    }

    /**
     * handleMenuKey calls this right after acting on a key, so the press is not acted on again
     * next frame even while the key is still down.
     */
    public final void releaseKeys(int actions) {
        this.pressedActions &= ~actions;
    }

    public final void clearKeys() {
        this.pressedActions = 0;
    }

    /**
     * Drops the held soft-key action and the two soft-key bits 131072 and 262144 (393216 is their
     * sum), leaving other held keys untouched.
     */
    public final void resetInput() {
        this.heldAction = 0;
        this.releaseKeys(393216);
    }

    public final int centerX() {
        return this.getWidth() >> 1;
    }

    public final int centerY() {
        return this.getHeight() >> 1;
    }

    public final void markDirty() {
        this.dirty = true;
    }

    /**
     * Maps a slot index to its highest reached level. Any value other than the primary and
     * secondary indices falls through to the tertiary slot, and -1 means the slot is not open.
     */
    public final int getSlotLevel(final int n) {
        if (n == GameCanvas.SLOT_PRIMARY) {
            return this.maxLevelPrimary;
        }
        if (n == GameCanvas.SLOT_SECONDARY) {
            return this.maxLevelSecondary;
        }
        return this.maxLevelTertiary;
    }

    /**
     * Adds to the four running totals; they reach storage only on the next saveSettings.
     */
    public final void addStats(final int n, final int n2, final int n3, final int n4) {
        this.statA += n;
        this.statB += n2;
        this.statC += n3;
        this.statD += n4;
    }

    /**
     * Returns the current slot's live row of eight entries, not a copy, so writes through it
     * change what saveGameData stores.
     */
    public final int[] getBestScores() {
        return this.bestScore[this.currentSlot];
    }

    public final int[] getBestCombo() {
        return this.bestCombo[this.currentSlot];
    }

    public final int[] getFirstValues() {
        return this.firstValue[this.currentSlot];
    }

    /**
     * Builds the single canvas. The constructor already stores itself in instance, so this
     * assignment sets the same object again.
     */
    public static final void initInstance(final MOHApp app) {
        GameCanvas.instance = new GameCanvas(app);
    }

    public static final GameCanvas getInstance() {
        return GameCanvas.instance;
    }

    /**
     * Builds the subsystems in dependency order, loads settings, progress, weapons and text, then
     * creates the loading screen. It does not start the timer; ticks begin only once startTimer is
     * called.
     */
    private GameCanvas(final MOHApp app) {
        this.maxLevelSecondary = -1;
        this.maxLevelTertiary = -1;
        this.gameTimer = null;
        this.repaintQueued = false;
        System.currentTimeMillis();
        this.pendingKey = -9999;
        this.menuPage = 0;
        // Published before any loading, so code reached from the constructor can already use
        // getInstance.
        GameCanvas.instance = this;
        this.app = app;
        this.pressedActions = 0;
        this.heldAction = 0;
        this.queueCount = 0;
        this.leftSoftAction = -1;
        this.rightSoftAction = -1;
        this.random = new Random();
        this.lineCount = 0;
        this.currentScreen = null;
        this.pendingScreen = -1;
        this.lastFrameTime = 0;
        this.framesThisSecond = 0;
        this.secondTimer = 0;
        this.running = false;
        this.paused = false;
        this.ready = false;
        this.fadeActive = false;
        this.fadeAlpha = 0;
        this.fadeDirection = 0;
        this.fadeStep = 3158064;
        this.dirty = false;
        this.selectedIndex = -1;
        // The resource source comes first: the sound manager, sprite reads, fonts, weapons and
        // text table below all read through it.
        this.resources = new Pose("/");
        this.sprites = new SpriteSheet();
        this.levelMap = new LevelData();
        this.audio = new SoundManager(this.resources);
        this.mode = 0;
        // Sound starts switched off; the audio toggle in the options menu turns it on through
        // setEnabled.
        this.audio.setEnabled(false);
        Runtime.getRuntime().totalMemory();
        this.textLines = new byte[115][55];
        // A failed MKS or MKY read is only logged; createSlots and the loads below still run.
        if (!this.sprites.readMks(this.resources)) {
            System.out.println("Error reading MKS data from input stream");
        }
        if (!this.sprites.readMky(this.resources)) {
            System.out.println("Error reading MKY data from input stream");
        }
        this.sprites.createSlots(this.resources);
        // Counts pairs until the -1 marker at an even index of the table.
        short resourceCount = 0;
        while (GameCanvas.resourceTable[resourceCount << 1] != -1) {
            ++resourceCount;
        }
        this.resourceCount = resourceCount;
        // Loads resource group 67108864 at once; in the table only ids 183, 184 and 125 carry that
        // bit.
        this.loadResources(67108864);
        // getFont maps ids 0 to 3 onto these four fonts in this order.
        this.fontRegular = BitmapFont.load(this.resources, 8, 1);
        this.fontBold = BitmapFont.load(this.resources, 10, 1);
        this.fontTitle = BitmapFont.load(this.resources, 14, 0);
        this.fontSmall = BitmapFont.load(this.resources, 12, 0);
        for (int i = 0; i < 16; ++i) {
            this.keyQueue[i] = 0;
        }
        // Starts the clock so the first update measures from construction rather than from 0.
        this.lastFrameTime = (int)System.currentTimeMillis();
        this.framesThisSecond = 0;
        this.secondTimer = 0;
        // resetStats must run before loadSettings: it allocates the score arrays that loadGameData
        // fills in place, and its defaults stay when no record is found.
        this.resetStats();
        this.resetSettings();
        this.loadSettings();
        this.noClip = false;
        this.invincible = false;
        this.loadWeapons(191);
        this.viewX = 0;
        this.viewY = 0;
        this.viewW = this.getWidth();
        this.viewH = this.getHeight();
        (this.mainMenuItems = new short[4])[0] = 13;
        this.mainMenuItems[1] = 44;
        this.mainMenuItems[2] = 45;
        this.mainMenuItems[3] = 46;
        (this.altMenuItems = new short[4])[0] = 13;
        this.altMenuItems[1] = 70;
        this.altMenuItems[2] = 72;
        this.altMenuItems[3] = 71;
        // Stream 6 holds the text table. It is read before the first screen is built, and every
        // drawTextFromTable, measureText and layoutText call reads it.
        final InputStream openStream = this.resources.openStream(6);
        if (openStream != null) {
            this.loadTextTable(openStream);
        }
        // Screen 2 is the LoadingScreen in setScreen.
        this.setScreen(2);
        this.running = true;
    }

    /**
     * One frame, run from the timer task: apply a pending screen switch, measure time, fold queued
     * key events into pressedActions, let the screen handle input and advance, then release keys
     * that went up this frame. It always returns true.
     */
    public final boolean update() {
        if (this.pendingScreen != -1) {
            this.setScreen(this.pendingScreen);
            this.pendingScreen = -1;
        }
        // The millisecond clock is cut to int. Int subtraction still gives the right delta across
        // a wrap, and a negative delta reaches the sound manager as 0.
        final int n = (int)System.currentTimeMillis();
        GameCanvas.frameDeltaMs = n - this.lastFrameTime;
        this.lastFrameTime = n;
        // The unclamped delta counts toward the one-second window; after more than 1000 ms the
        // window and the frame counter restart.
        this.secondTimer += GameCanvas.frameDeltaMs;
        if (this.secondTimer > 1000) {
            this.secondTimer = 0;
            this.framesThisSecond = 0;
        }
        // Caps the step at 100 ms, so a long stall does not advance the game by one huge jump.
        if (GameCanvas.frameDeltaMs > 100) {
            GameCanvas.frameDeltaMs = 100;
        }
        this.audio.releaseHold((GameCanvas.frameDeltaMs > 0) ? GameCanvas.frameDeltaMs : 0);
        int n2 = 0;
        // Locked against keyPressed and keyReleased, which append to the same queue.
        synchronized (this) {
            // Walks the queue newest first. Each press sets its bit in pressedActions, and a
            // soft-key press sets heldAction: 131072 takes rightSoftAction and 262144 takes
            // leftSoftAction. Releasing either soft key or 524288 clears heldAction. Because the
            // oldest entries are handled last, the oldest soft-key event decides heldAction.
            for (int i = this.queueCount - 1; i >= 0; --i) {
                if (this.keyQueue[i] < 0) {
                    if (-this.keyQueue[i] == 131072 || -this.keyQueue[i] == 262144 || -this.keyQueue[i] == 524288) {
                        this.heldAction = 0;
                    }
                }
                else if (this.keyQueue[i] > 0) {
                    this.pressedActions |= this.keyQueue[i];
                    if (this.keyQueue[i] == 131072) {
                        this.heldAction = this.rightSoftAction;
                    }
                    else if (this.keyQueue[i] == 262144) {
                        this.heldAction = this.leftSoftAction;
                    }
                }
            }
            // Walks oldest first to find which bits end the frame released: a release adds its bit
            // to the set, and a later press of the same bit removes it. Example: press 4 then
            // release 4 leaves 4 in the set, so the screen still sees the press once before it
            // clears; release then press keeps the key down.
            for (int j = 0; j < this.queueCount; ++j) {
                if (this.keyQueue[j] < 0) {
                    n2 |= -this.keyQueue[j];
                }
                else if (this.keyQueue[j] > 0) {
                    n2 &= ~this.keyQueue[j];
                }
                this.keyQueue[j] = 0;
            }
            this.queueCount = 0;
        }
        // The screen sees presses that arrived this frame even if they were already released,
        // because releases are applied only after onInput and onTick.
        if (this.currentScreen != null) {
            this.currentScreen.onInput(this.pressedActions, this.heldAction);
            this.currentScreen.onTick(GameCanvas.frameDeltaMs);
        }
        this.releaseKeys(n2);
        // Re-queues the last released key as one more release, so its bit is also cleared at the
        // end of the next frame.
        synchronized (this) {
            if (this.pendingKey != -9999) {
                this.keyQueue[this.queueCount++] = -this.keyCodeToAction(this.pendingKey);
                this.pendingKey = -9999;
            }
        }
        ++this.framesThisSecond;
        return true;
    }

    /**
     * Returns a value from n to n2 inclusive; masking off the sign bit keeps the remainder
     * non-negative. Example: (3, 5) takes the remainder by 3 and adds 3, giving 3, 4 or 5. Needs
     * n2 >= n.
     */
    public final int randomRange(final int n, final int n2) {
        return n + (this.random.nextInt() & Integer.MAX_VALUE) % (n2 - n + 1);
    }

    /**
     * Vibrates for 500 ms when vibration is enabled; any exception from the display is ignored.
     */
    public final void vibrate() {
        if (this.vibrationOn) {
            try {
                Display.getDisplay(this.app).vibrate(500);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Replaces the current screen. The old screen gets onLeave and is dropped before the new one
     * is built, with a collection and a 10 ms sleep in between. Ids 0, 1 and 2 build the minigame,
     * level and loading screens; any other id leaves no screen, and update and paint then skip the
     * screen calls.
     */
    public final void setScreen(final int n) {
        if (this.currentScreen != null) {
            this.currentScreen.onLeave();
        }
        this.currentScreen = null;
        System.gc();
        try {
            Thread.sleep(10L);
        }
        catch (InterruptedException ex) {}
        // A fade in progress is cancelled so it does not carry over to the new screen.
        this.stopFade();
        switch (n) {
            case 0: {
                this.currentScreen = new MinigameScreen(this);
                this.currentScreen.enterScreen();
                break;
            }
            case 1: {
                this.currentScreen = new GameLevel(this, this.sprites);
                this.currentScreen.enterScreen();
                break;
            }
            case 2: {
                this.currentScreen = new LoadingScreen(this);
                this.currentScreen.enterScreen();
                break;
            }
        }
        // Input is wiped afterwards so keys held during the switch do not act on the new screen.
        this.clearKeys();
        this.resetInput();
    }

    /**
     * Stops sound, saves settings and game data, and clears running; the next timer tick then sees
     * running false and calls destroyApp.
     */
    public final void saveAndStop() {
        this.audio.reset();
        this.clearKeys();
        this.saveSettings();
        this.running = false;
    }

    /**
     * Restores a fresh save: level 0 in the primary slot, the other two slots closed at -1, zero
     * totals, and new score arrays with firstValue at -1. Settings are left alone.
     */
    public final void resetStats() {
        this.selectedLevel = 0;
        this.level = 0;
        this.maxLevelPrimary = 0;
        this.maxLevelSecondary = -1;
        this.maxLevelTertiary = -1;
        this.statA = 0;
        this.statB = 0;
        this.statC = 0;
        this.statD = 0;
        this.bestScore = new int[3][8];
        this.bestCombo = new int[3][8];
        this.firstValue = new int[3][8];
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 8; ++j) {
                this.bestScore[i][j] = 0;
                this.bestCombo[i][j] = 0;
                this.firstValue[i][j] = -1;
            }
        }
    }

    /**
     * Defaults used when no valid settings record exists: vibration and hints on.
     */
    public final void resetSettings() {
        this.vibrationOn = true;
        this.hintsOn = true;
    }

    /**
     * Writes version 5 and the two flags to record 1 of the settings store, creating the store on
     * first use, then saves game data too. Every step is tried even after a failure, and the
     * result is true only when no step failed.
     */
    public final boolean saveSettings() {
        boolean b = false;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        RecordStore openRecordStore = null;
        try {
            dataOutputStream.writeInt(5);
            dataOutputStream.writeBoolean(this.vibrationOn);
            dataOutputStream.writeBoolean(this.hintsOn);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            openRecordStore = RecordStore.openRecordStore("gamesett_mtx", true);
            // Record ids start at 1 in a new store, so the first addRecord creates record 1 and
            // later saves overwrite it.
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex) {
            b = true;
        }
        try {
            dataOutputStream.close();
        }
        catch (Exception ex2) {
            b = true;
        }
        try {
            byteArrayOutputStream.close();
        }
        catch (Exception ex3) {
            b = true;
        }
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (Exception ex4) {
                b = true;
            }
        }
        if (!this.saveGameData()) {
            b = true;
        }
        return !b;
    }

    /**
     * Record layout, big-endian: int 5, three shorts for the slot maxima, four int totals, then an
     * int triple of best score, best combo and first value for each slot and level. That is 4 + 6
     * + 16 + 72 × 4 = 314 bytes; loadGameData reads the same order.
     */
    private boolean saveGameData() {
        boolean b = false;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        RecordStore openRecordStore = null;
        try {
            dataOutputStream.writeInt(5);
            dataOutputStream.writeShort((int)this.maxLevelPrimary);
            dataOutputStream.writeShort((int)this.maxLevelSecondary);
            dataOutputStream.writeShort((int)this.maxLevelTertiary);
            dataOutputStream.writeInt(this.statA);
            dataOutputStream.writeInt(this.statB);
            dataOutputStream.writeInt(this.statC);
            dataOutputStream.writeInt(this.statD);
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 8; ++j) {
                    dataOutputStream.writeInt(this.bestScore[i][j]);
                    dataOutputStream.writeInt(this.bestCombo[i][j]);
                    dataOutputStream.writeInt(this.firstValue[i][j]);
                }
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            openRecordStore = RecordStore.openRecordStore("gamedata_mtx", true);
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex) {
            b = true;
        }
        try {
            dataOutputStream.close();
        }
        catch (Exception ex2) {
            b = true;
        }
        try {
            byteArrayOutputStream.close();
        }
        catch (Exception ex3) {
            b = true;
        }
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (Exception ex4) {
                b = true;
            }
        }
        return !b;
    }

    /**
     * Reads the settings record. Version 5 reads the two flags and then the game data. Another
     * version restores default settings and rewrites both records, and a missing store resets
     * stats and writes fresh records. Any other exception leaves the current values as they are.
     */
    public final void loadSettings() {
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("gamesett_mtx", false);
            final byte[] record = openRecordStore.getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            if (dataInputStream.readInt() == 5) {
                this.vibrationOn = dataInputStream.readBoolean();
                this.hintsOn = dataInputStream.readBoolean();
                this.loadGameData();
            }
            else {
                this.resetSettings();
                this.saveFailed = !this.saveSettings();
            }
        }
        catch (RecordStoreNotFoundException ex) {
            this.resetStats();
            this.saveFailed = !this.saveSettings();
        }
        catch (Exception ex2) {}
        // When opening failed the streams are still null, and the NullPointerException from close
        // is swallowed like any other error here.
        try {
            dataInputStream.close();
        }
        catch (Exception ex3) {}
        try {
            byteArrayInputStream.close();
        }
        catch (Exception ex4) {}
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (Exception ex5) {}
        }
    }

    /**
     * Reads the record written by saveGameData into the arrays resetStats allocated. The current
     * level starts at the furthest open slot's maximum: tertiary if open, else secondary, else
     * primary. A version mismatch or a missing store resets stats and writes fresh records.
     */
    private void loadGameData() {
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("gamedata_mtx", false);
            final byte[] record = openRecordStore.getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            if (dataInputStream.readInt() == 5) {
                this.maxLevelPrimary = (short)dataInputStream.readShort();
                this.maxLevelSecondary = (short)dataInputStream.readShort();
                this.maxLevelTertiary = (short)dataInputStream.readShort();
                // Example: maxima 7, 3 and -1 give level 3, taken from the secondary slot.
                this.level = this.maxLevelPrimary;
                if (this.maxLevelTertiary >= 0) {
                    this.level = this.maxLevelTertiary;
                }
                else if (this.maxLevelSecondary >= 0) {
                    this.level = this.maxLevelSecondary;
                }
                this.selectedLevel = this.level;
                this.statA = dataInputStream.readInt();
                this.statB = dataInputStream.readInt();
                this.statC = dataInputStream.readInt();
                this.statD = dataInputStream.readInt();
                for (int i = 0; i < 3; ++i) {
                    for (int j = 0; j < 8; ++j) {
                        this.bestScore[i][j] = dataInputStream.readInt();
                        this.bestCombo[i][j] = dataInputStream.readInt();
                        this.firstValue[i][j] = dataInputStream.readInt();
                    }
                }
            }
            else {
                this.resetStats();
                this.saveFailed = !this.saveSettings();
            }
        }
        catch (RecordStoreNotFoundException ex) {
            this.resetStats();
            this.saveFailed = !this.saveSettings();
        }
        catch (Exception ex2) {}
        try {
            dataInputStream.close();
        }
        catch (Exception ex3) {}
        try {
            byteArrayInputStream.close();
        }
        catch (Exception ex4) {}
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (Exception ex5) {}
        }
    }

    /**
     * Starts at the end value and counts down. paint draws the overlay with alpha 255 minus the
     * low byte, so fadeOut goes from clear to opaque black over four frames: alphas 0, 96, 192,
     * then 255 after the clamp.
     */
    public final void fadeOut() {
        this.fadeAlpha = 16777215;
        this.fadeDirection = -2;
        this.fadeActive = true;
    }

    /**
     * Starts at 0, so the first painted frame is fully black. The low bytes run 0, 96, 192, then
     * 255 after the clamp, giving alphas 255, 159, 63 and 0.
     */
    public final void fadeIn() {
        this.fadeAlpha = 0;
        this.fadeDirection = 2;
        this.fadeActive = true;
    }

    /**
     * Hides the overlay at once; fadeAlpha and fadeDirection keep their values.
     */
    public final void stopFade() {
        this.fadeActive = false;
    }

    /**
     * Done once the value reaches the end for its direction; with direction 0, before any fade, it
     * never reports done.
     */
    public final boolean isFadeDone() {
        if ((this.fadeDirection > 0 && this.fadeAlpha >= 16777215) || (this.fadeDirection < 0 && this.fadeAlpha <= 0)) {
            return true;
        }
        return false;
    }

    /**
     * The far edges paintBackground covers are x plus width and y plus height.
     */
    public final void setViewport(final int viewX, final int viewY, final int viewW, final int viewH) {
        this.viewX = viewX;
        this.viewY = viewY;
        this.viewW = viewW;
        this.viewH = viewH;
    }

    /**
     * Clears any held soft-key action first, so a soft key pressed under the old mapping cannot
     * trigger the new one.
     */
    public final void setSoftKeys(final int leftSoftAction, final int rightSoftAction) {
        this.resetInput();
        this.leftSoftAction = leftSoftAction;
        this.rightSoftAction = rightSoftAction;
    }

    public final int getLeftSoftIcon() {
        return this.iconForAction(this.leftSoftAction);
    }

    public final int getRightSoftIcon() {
        return this.iconForAction(this.rightSoftAction);
    }

    /**
     * Gives the text-table id used as the label for an action id. Ids outside 1 to 14, including
     * -1 and 0, return -1, which paintSoftKeys treats as no button. Example: the menu's
     * setSoftKeys(3, 6) shows texts 13 and 17.
     */
    public final int iconForAction(final int n) {
        switch (n) {
            case 1: {
                return 9;
            }
            case 2: {
                return 12;
            }
            case 3: {
                return 13;
            }
            case 4: {
                return 14;
            }
            case 5: {
                return 16;
            }
            case 6: {
                return 17;
            }
            case 7: {
                return 18;
            }
            case 8: {
                return 19;
            }
            case 9: {
                return 20;
            }
            case 10: {
                return 21;
            }
            case 11: {
                return 22;
            }
            case 12: {
                return 23;
            }
            case 13: {
                return 211;
            }
            case 14: {
                return 11;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Draws the black bottom band of height 18 with its edge lines, the footer frame centred on
     * it, and the soft-key buttons unless a fade is running. A top height of 0 leaves the top
     * uncovered.
     */
    public final void paintHud(final Graphics graphics) {
        this.paintTopBar(graphics, 0, 18);
        this.sprites.drawFrame(graphics, 366, 0, this.centerX(), this.getHeight() - 18);
        if (this.isFadeRunning()) {
            return;
        }
        this.paintSoftKeys(graphics);
    }

    /**
     * Both buttons share the wider label width, at least 27, so they match in size; when that
     * width passes 70, each button fits its own label instead. rightSoftAction's label goes in the
     * button at the left edge and leftSoftAction's in the one at the right edge, matching update,
     * where key codes -6 and 21 select rightSoftAction.
     */
    public final void paintSoftKeys(final Graphics graphics) {
        final int leftSoftIcon = this.getLeftSoftIcon();
        final int rightSoftIcon = this.getRightSoftIcon();
        final BitmapFont font = this.getFont(2);
        final int n = (rightSoftIcon != -1) ? this.measureText(rightSoftIcon, font) : 0;
        final int n2 = (leftSoftIcon != -1) ? this.measureText(leftSoftIcon, font) : 0;
        final boolean b = n > n2;
        int n3 = b ? n : n2;
        if (n3 <= 27) {
            n3 = 27;
        }
        if (rightSoftIcon != -1) {
            int n4 = n3;
            if (n3 > 70) {
                n4 = n;
            }
            // paintButton returns the button width, so half of it is the label centre. Anchor 33
            // is Graphics HCENTER | BOTTOM, placing the text 2 pixels above the screen bottom.
            this.drawTextFromTable(graphics, rightSoftIcon, font, this.paintButton(graphics, 0, this.getHeight(), n4, false) >> 1, this.getHeight() - 2, 33);
        }
        if (leftSoftIcon != -1) {
            int n5 = n3;
            if (n3 > 70) {
                n5 = n2;
            }
            // For the right-hand button, the label centre is the screen width minus half the
            // button width.
            this.drawTextFromTable(graphics, leftSoftIcon, font, this.getWidth() - (this.paintButton(graphics, this.getWidth(), this.getHeight(), n5, true) >> 1), this.getHeight() - 2, 33);
        }
    }

    /**
     * Like paintHud without soft keys, but with an 18-pixel top band and header frame 367 drawn
     * centred at its lower edge.
     */
    public final void paintBars(final Graphics graphics) {
        this.paintTopBar(graphics, 18, 18);
        this.sprites.drawFrame(graphics, 367, 0, this.centerX(), 18);
        this.sprites.drawFrame(graphics, 366, 0, this.centerX(), this.getHeight() - 18);
    }

    /**
     * Fills a black top band of height n and a black bottom band of the given height. It then
     * draws three 1-pixel lines in three colours just inside the edge each band shares with the
     * middle of the screen.
     */
    public final void paintTopBar(final Graphics graphics, final int n, final int height) {
        final int width = this.getWidth();
        final int n2 = this.getHeight() - height;
        // a top bar as tall as the header sprite draws its lines higher up
        int n3 = 0;
        if (n == this.sprites.getHeight(374, 0)) {
            n3 = 10;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, n);
        graphics.fillRect(0, n2, width, height);
        graphics.setColor(3284766);
        graphics.fillRect(0, n - 1 - n3, width, 1);
        graphics.fillRect(0, n2, width, 1);
        graphics.setColor(9384243);
        graphics.fillRect(0, n - 2 - n3, width, 1);
        graphics.fillRect(0, n2 + 1, width, 1);
        graphics.setColor(3675156);
        graphics.fillRect(0, n - 3 - n3, width, 1);
        graphics.fillRect(0, n2 + 2, width, 1);
    }

    public final void paintBarLines(final Graphics graphics, final int n, final int height) {
        final int width = this.getWidth();
        final int n2 = this.getHeight() - height;
        graphics.setColor(3284766);
        graphics.fillRect(0, n - 1, width, 1);
        graphics.fillRect(0, n2, width, 1);
        graphics.setColor(9384243);
        graphics.fillRect(0, n - 2, width, 1);
        graphics.fillRect(0, n2 + 1, width, 1);
        graphics.setColor(3675156);
        graphics.fillRect(0, n - 3, width, 1);
        graphics.fillRect(0, n2 + 2, width, 1);
    }

    /**
     * Draws a framed panel centred horizontally. n is the title text id, n2 the top,
     * requestedWidth the wanted width (never narrower than header frame 372), and n3 the total
     * height. The header and footer frames sit at the top and bottom, the body fill runs between
     * them, and the title is centred in the header.
     */
    public final void paintPanel(final Graphics graphics, final int n, int n2, final int requestedWidth, final int n3) {
        final int width = this.sprites.getWidth(372, 0);
        final int height = this.sprites.getHeight(372, 0);
        final int height2 = this.sprites.getHeight(373, 0);
        final int n4 = (requestedWidth < width) ? width : requestedWidth;
        final int n5 = this.getWidth() - n4 >> 1;
        final int n6 = n2;
        // Body height left after the header and footer.
        final int n7 = n3 - height - height2;
        // The title's vertical centre: the middle of the header plus 2 pixels.
        n2 += (height >> 1) + 2;
        graphics.setColor(592392);
        graphics.fillRect(n5, n6, n4, height);
        graphics.setColor(790027);
        graphics.fillRect(n5, n6 + n3 - height2, n4, height2);
        graphics.fillRect(n5, n6, n4, 2);
        graphics.fillRect(n5, n6 + height - 1, n4, 1);
        this.sprites.drawFrame(graphics, 372, 0, n5 + (n4 >> 1), n6);
        this.sprites.drawFrame(graphics, 373, 0, n5 + (n4 >> 1), n6 + n3);
        graphics.setColor(10064489);
        graphics.fillRect(n5 + 3, n6 + height, n4 - 6, n7);
        graphics.setColor(4539717);
        graphics.fillRect(n5, n6 + 1, 1, n3 - 1);
        graphics.fillRect(n5 + n4 - 1, n6 + 1, 1, n3 - 1);
        graphics.setColor(131586);
        graphics.fillRect(n5 + 1, n6 + height, 2, n7);
        graphics.fillRect(n5 + n4 - 3, n6 + height, 2, n7);
        this.drawTextFromTable(graphics, n, this.getFont(2), this.centerX(), n2, 3);
    }

    /**
     * Uses font 2 for the selected row, font 3 for the others, and 8-pixel rows.
     */
    public final void paintMenuList(final Graphics graphics, final int n, final short[] array, final int n2, final int n3, final int n4) {
        this.paintMenuListFull(graphics, n, array, n2, n3, n4, this.getFont(2), this.getFont(3), 8);
    }

    /**
     * Draws rows n3 up to n3 + n4 of array, clamped to the array, inside a panel. n2 is the
     * selected index and n5 the row height. Each row takes n5 + 6 pixels, and the body adds 25
     * more. Example: four rows of 8 give 25 + 4 × 14 = 81 body pixels.
     */
    public final void paintMenuListFull(final Graphics graphics, final int n, final short[] array, final int n2, int n3, final int n4, final BitmapFont font, final BitmapFont font2, final int n5) {
        final int width = this.sprites.getWidth(372, 0);
        final int height = this.sprites.getHeight(372, 0);
        final int height2 = this.sprites.getHeight(373, 0);
        final int n6 = this.sprites.getHeight(374, 0);
        if (n3 < 0) {
            n3 = 0;
        }
        int n7 = n3 + n4;
        if (n7 > array.length) {
            n7 = array.length;
        }
        final int n8 = n7 - n3;
        final int n9 = n5 + 6;
        final int height3 = 3 + (3 + 12 + 7) + n8 * n9;
        final int width2 = width;
        final int n10 = this.getWidth() - width2 >> 1;
        final int n11 = height + height2 + height3;
        // Centres the panel in the space below header frame 374 and above the 18-pixel bottom bar.
        int n12 = n6 + (this.getHeight() - n11 - n6 - 18 >> 1);
        int n13 = n12 + height + 12;
        final int n14 = n10 + (width2 >> 1);
        // Toggle labels start 24 pixels in from the panel's left edge and their values end 24
        // pixels in from the right; the highlight bar is the panel width less 46.
        final int n15 = n14 - (width2 - 48 >> 1);
        final int n16 = n14 + (width2 - 48 >> 1);
        final int n17 = width2 - 46;
        final int n18 = n14 - (n17 >> 1);
        final int n19 = n14 + (n17 >> 1);
        final int n20 = this.sprites.getWidth(375, 0) - 1;
        this.paintPanel(graphics, n, n12, this.getWidth() - 28, n11);
        for (int i = n3; i < n7; ++i) {
            BitmapFont bitmapFont;
            if (i == n2) {
                bitmapFont = font;
            }
            else {
                bitmapFont = font2;
            }
            // The selected row gets a bar above it, made of end frames 375 and 376 with two
            // coloured lines between them, plus 3 pixels of padding before and after the text; the
            // same bar closes it below.
            if (i == n2) {
                this.sprites.drawFrame(graphics, 375, 0, n18, n13);
                this.sprites.drawFrame(graphics, 376, 0, n19, n13);
                graphics.setColor(12402753);
                graphics.fillRect(n18 + n20, n13 - 1, n17 - n20, 1);
                graphics.setColor(3219488);
                graphics.fillRect(n18 + n20, n13, n17 - n20, 1);
                n13 += 3;
            }
            final int n21 = array[i];
            // Items 44, 45 and 46 are toggles for sound, vibration and hints. The label is drawn
            // left-aligned (anchor 20, TOP | LEFT) and the state right-aligned (24, TOP | RIGHT),
            // as text 48 when on and 49 when off.
            if (n21 == 44 || n21 == 45 || n21 == 46) {
                this.drawTextFromTable(graphics, n21, bitmapFont, n15, n13, 20);
                boolean b = false;
                switch (n21) {
                    case 45: {
                        b = this.vibrationOn;
                        break;
                    }
                    case 46: {
                        b = this.hintsOn;
                        break;
                    }
                    default: {
                        b = this.audio.enabled;
                        break;
                    }
                }
                this.drawTextFromTable(graphics, b ? 48 : 49, bitmapFont, n16, n13, 24);
            }
            else {
                // Other items are centred with anchor 17, TOP | HCENTER.
                this.drawTextFromTable(graphics, n21, bitmapFont, n14, n13, 17);
            }
            n13 += n5;
            if (i == n2) {
                n13 += 3;
                this.sprites.drawFrame(graphics, 375, 0, n18, n13);
                this.sprites.drawFrame(graphics, 376, 0, n19, n13);
                graphics.setColor(12402753);
                graphics.fillRect(n18 + n20, n13 - 1, n17 - n20, 1);
                graphics.setColor(3219488);
                graphics.fillRect(n18 + n20, n13, n17 - n20, 1);
            }
            n13 += 6;
        }
    }

    /**
     * Draws a panel sized for at least four lines of the current textLines, at 14 pixels each plus
     * 19 pixels of margin, centred between the header and the bottom bar. Title text n goes in the
     * header and the lines are centred on the body. Example: six lines give a body of 6 × 14 + 19
     * = 103 pixels.
     */
    public final void paintStatsPanel(final Graphics graphics, final int n) {
        final int height = this.sprites.getHeight(374, 0);
        final int width = this.sprites.getWidth(372, 0);
        final int height2 = this.sprites.getHeight(372, 0);
        final int height3 = this.sprites.getHeight(373, 0);
        final int n2 = (this.lineCount < 4) ? 4 : this.lineCount;
        final int n3 = 14 * n2 + 1 + 2 + 9 + 7;
        final int width2 = width;
        final int n4 = this.getWidth() - width2 >> 1;
        final int n5 = height + (this.getHeight() - (height2 + height3 + n3) - height - 18 >> 1);
        // Equals the body height n3, because the header and footer heights cancel out.
        final int n6 = height2 + height3 + n3 - height2 - height3;
        final int n7 = n5 + (height2 >> 1);
        this.sprites.drawFrame(graphics, 372, 0, n4 + (width2 >> 1), n5);
        this.sprites.drawFrame(graphics, 373, 0, n4 + (width2 >> 1), n5 + height2 + height3 + n3);
        graphics.setColor(10064489);
        graphics.fillRect(n4 + 3, n5 + height2, width2 - 6, n6);
        graphics.setColor(4539717);
        graphics.fillRect(n4, n5 + height2, 1, n6);
        graphics.fillRect(n4 + width2 - 1, n5 + height2, 1, n6);
        graphics.setColor(131586);
        graphics.fillRect(n4 + 1, n5 + height2, 2, n6);
        graphics.fillRect(n4 + width2 - 3, n5 + height2, 2, n6);
        this.drawTextFromTable(graphics, n, this.getFont(2), this.centerX(), n7, 3);
        // Anchor 3 centres the block of lines on the middle of the body.
        this.drawLines(graphics, this.getFont(3), 14, n4 + (width2 >> 1), n5 + height2 + (n3 >> 1), 3);
    }

    /**
     * Draws a button from left cap 421, middle 420 and right cap 422, with its bottom edge at n2.
     * n is its left edge, or its right edge when b is set. The middle is the text width, at least
     * 24, plus 8. Returns the full width. Example: width 30 gives a middle of 38.
     */
    public final int paintButton(final Graphics graphics, int n, int n2, final int n3, final boolean b) {
        int n4 = n3;
        if (n3 < 24) {
            n4 = 24;
        }
        final int width = n4 + 8;
        final int width2 = this.sprites.getWidth(421, 0);
        final int width3 = this.sprites.getWidth(422, 0);
        final int n5 = width2 + width;
        final int height = this.sprites.getHeight(421, 0);
        int n6 = width2 + width + width3;
        if (b) {
            n -= n6;
        }
        n2 -= height;
        // n6 is reused to save the clip X. The clip is narrowed so frame 420 shows only the
        // middle's width, then restored.
        n6 = graphics.getClipX();
        final int clipWidth = graphics.getClipWidth();
        final int clipY = graphics.getClipY();
        final int clipHeight = graphics.getClipHeight();
        this.sprites.drawFrame(graphics, 421, 0, n, n2);
        graphics.setClip(n + width2, n2, width, clipHeight);
        this.sprites.drawFrame(graphics, 420, 0, n + width2, n2);
        graphics.setClip(n6, clipY, clipWidth, clipHeight);
        this.sprites.drawFrame(graphics, 422, 0, n + n5, n2);
        return n5 + width3;
    }

    /**
     * Covers the viewport with colour n at alpha 255 minus the low byte of n2, tile by tile. The
     * tile buffer is refilled only when the combined ARGB value changes. Example: n2 of 96 gives
     * alpha 159.
     */
    public final void paintBackground(final Graphics graphics, final int n, final int n2, final boolean b) {
        // Builds the ARGB pixel with the inverted n2 in the top byte and n in the rest; bits of n
        // above 24 would merge into the alpha byte.
        final int n3 = (0xFF - (n2 & 0xFF) << 24) | n;
        if (n3 != GameCanvas.fadeBuffer[0]) {
            for (int length = GameCanvas.fadeBuffer.length, i = 0; i < length; ++i) {
                GameCanvas.fadeBuffer[i] = n3;
            }
        }
        final int viewX = this.viewX;
        final int viewY = this.viewY;
        final int n4 = viewX + this.viewW;
        final int n5 = viewY + this.viewH;
        // Steps over the viewport in 44-pixel tiles up to and including the far edge, so the last
        // tile may start exactly on it.
        for (int j = viewX; j <= n4; j += 44) {
            for (int k = viewY; k <= n5; k += 44) {
                // MicroEmulator's drawRGB does not clip: keep each block on the screen
                graphics.drawRGB(GameCanvas.fadeBuffer, 0, 44, j, k, Math.min(44, this.getWidth() - j), Math.min(44, this.getHeight() - k), true);
            }
        }
    }

    /**
     * Reads the weapon table from resource stream n: a count, then 13 shorts per weapon, 26 bytes
     * each, where the second and twelfth count as true when non-zero. Weapons whose isOwned
     * returns true get applyDefaults. An IOException stops the load and keeps the weapons read so
     * far.
     */
    public final void loadWeapons(final int n) {
        try {
            final InputStream openStream = this.resources.openStream(n);
            if (openStream == null) {
                System.out.println("Error loading weapons binary file");
            }
            final DataInputStream dataInputStream = new DataInputStream(openStream);
            final int n2 = dataInputStream.readShort();
            this.weapons = new Weapon[n2];
            for (int i = 0; i != n2; ++i) {
                final Weapon achievement = new Weapon();
                this.weapons[i] = achievement;
                achievement.type = (short)dataInputStream.readShort();
                achievement.infinite = (dataInputStream.readShort() != 0);
                achievement.damage = (short)dataInputStream.readShort();
                achievement.range = (short)dataInputStream.readShort();
                achievement.fireDelay = (short)dataInputStream.readShort();
                achievement.falloff = (short)dataInputStream.readShort();
                achievement.spread = (short)dataInputStream.readShort();
                achievement.refill = (short)dataInputStream.readShort();
                achievement.maxCount = (short)dataInputStream.readShort();
                achievement.initialCount = (short)dataInputStream.readShort();
                achievement.delay = (short)dataInputStream.readShort();
                achievement.instant = (dataInputStream.readShort() != 0);
                achievement.value = (short)dataInputStream.readShort();
                if (achievement.isOwned()) {
                    achievement.applyDefaults();
                }
            }
            // Weapon 0's value is set to 0 whatever the file holds.
            this.weapons[0].value = 0;
            dataInputStream.close();
        }
        catch (IOException ex) {}
    }

    /**
     * No range check: n must be below the count in the weapon file.
     */
    public final Weapon getWeapon(final int n) {
        return this.weapons[n];
    }

    /**
     * Records a finished level in the current slot and advances. The best score and combo keep
     * their maxima, and firstValue is written only once. The level then moves on and the slot's
     * maximum rises with it. Finishing level 7 wraps to level 0 and opens the next slot; from the
     * tertiary slot it only wraps. Everything is then saved. Example: primary slot, level 3,
     * maximum 3 gives level 4, maximum 4.
     */
    public final void recordStat(final int n, final int n2, final int n3) {
        if (this.bestScore[this.currentSlot][this.level] < n) {
            this.bestScore[this.currentSlot][this.level] = n;
        }
        if (this.bestCombo[this.currentSlot][this.level] < n2) {
            this.bestCombo[this.currentSlot][this.level] = n2;
        }
        if (this.firstValue[this.currentSlot][this.level] == -1) {
            this.firstValue[this.currentSlot][this.level] = n3;
        }
        this.selectedLevel = this.level;
        if (this.level < 7) {
            ++this.level;
            if (this.currentSlot == GameCanvas.SLOT_PRIMARY) {
                if (this.level > this.maxLevelPrimary) {
                    this.maxLevelPrimary = this.level;
                }
            }
            else if (this.currentSlot == GameCanvas.SLOT_SECONDARY) {
                if (this.level > this.maxLevelSecondary) {
                    this.maxLevelSecondary = this.level;
                }
            }
            else if (this.level > this.maxLevelTertiary) {
                this.maxLevelTertiary = this.level;
            }
        }
        else {
            this.level = 0;
            // Finishing the last level also resets selectedIndex to -1.
            this.selectedIndex = -1;
            if (this.currentSlot == GameCanvas.SLOT_PRIMARY) {
                this.maxLevelSecondary = 0;
            }
            else if (this.currentSlot == GameCanvas.SLOT_SECONDARY) {
                this.maxLevelTertiary = 0;
            }
        }
        // Saves local settings and game data, then the GameScreen state.
        this.saveSettings();
        GameScreen.syncScoreState();
        GameScreen.saveGame();
    }

    /**
     * Sets the current level and raises slot n2's maximum to it when higher and below 8; the level
     * itself is stored without a range check.
     */
    public final void setLevel(final int n, final int n2) {
        this.level = (short)n;
        if (n2 == GameCanvas.SLOT_PRIMARY) {
            if (this.level > this.maxLevelPrimary && this.level < 8) {
                this.maxLevelPrimary = this.level;
            }
        }
        else if (n2 == GameCanvas.SLOT_SECONDARY) {
            if (this.level > this.maxLevelSecondary && this.level < 8) {
                this.maxLevelSecondary = this.level;
            }
        }
        else if (this.level > this.maxLevelTertiary && this.level < 8) {
            this.maxLevelTertiary = this.level;
        }
    }

    /**
     * Clears only the pause flag; unlike showNotify it neither resets input nor restarts the
     * timer.
     */
    public final synchronized void resume() {
        this.paused = false;
    }

    /**
     * Stops the loop and, if a screen exists, waits in 15 ms steps until it reports ready before
     * calling onLeave. An exception while waiting ends the wait early.
     */
    public final void stopAndWait() {
        this.running = false;
        if (this.currentScreen != null) {
            // wait until the screen is ready before leaving it
            boolean waiting = !this.currentScreen.ready;
            while (waiting) {
                try {
                    synchronized (this) {
                        this.wait(15L);
                    }
                    waiting = !this.currentScreen.ready;
                }
                catch (Exception ex) {
                    waiting = false;
                }
            }
            this.currentScreen.onLeave();
        }
    }

    /**
     * Acts only after a pause: it shows the resume splash, clears input and flags through
     * restartGame, and starts a new timer. A show without a prior pause does nothing here.
     */
    public final void showNotify() {
        if (this.paused) {
            this.showingSplash = true;
            this.restartGame();
            this.startTimer();
        }
    }

    public final void hideNotify() {
        if (!this.isShown()) { // MicroEmulator re-showing the current canvas hides it after showing it
            this.pauseGame();
        }
    }

    /**
     * Replaces any running timer with a new one that ticks every 15 ms starting now; the task runs
     * the whole game loop on the timer thread.
     */
    public final void startTimer() {
        this.running = true;
        if (this.gameTimer != null) {
            this.gameTimer.cancel();
            this.gameTimer = null;
        }
        this.gameTimer = new Timer();
        this.gameTimer.schedule(new TimerTask() {
            private final GameCanvas canvas = GameCanvas.this;
            
            public final void run() {
                // During the splash only repaints happen; key code -5, stored by the key
                // callbacks, ends the splash and resets lastKey to 0.
                if (isShowingSplash(this.canvas)) {
                    if (getLastKey(this.canvas) == -5) {
                        setShowingSplash(this.canvas, false);
                        setLastKey(this.canvas, 0);
                        this.canvas.repaint();
                        return;
                    }
                    this.canvas.repaint();
                }
                else {
                    try {
                        // Once running is cleared, each tick calls destroyApp(true).
                        if (!isRunning(this.canvas)) {
                            this.canvas.app.destroyApp(true);
                        }
                        else if (!isPaused(this.canvas) && !isRepaintQueued(this.canvas)) {
                            setRepaintQueued(this.canvas, true);
                            this.canvas.update();
                            this.canvas.repaint();
                        }
                    }
                    catch (Throwable t) {
                        System.out.println(new StringBuffer().append("Exception: ").append(t.toString()).toString());
                        t.printStackTrace();
                        GameCanvas.lastError = new StringBuffer().append("Exception: ").append(t.toString()).toString();
                    }
                }
            }
        }, 0L, 15L);
    }

    /**
     * Clears input, stops all sound, tells the screen through onHide and sets paused, which makes
     * the timer skip updates until showNotify or resume.
     */
    public final void pauseGame() {
        this.resetInput();
        this.clearKeys();
        if (this.audio != null) {
            this.audio.stopAll();
        }
        if (this.currentScreen != null) {
            this.currentScreen.onHide();
        }
        this.paused = true;
    }

    /**
     * Gives a level screen flags 127 through addFlags, clears all input including queued key
     * events, and clears paused.
     */
    public final void restartGame() {
        if (this.currentScreen instanceof GameLevel) {
            ((GameLevel)this.currentScreen).addFlags((byte)127);
        }
        this.resetInput();
        this.clearKeys();
        this.queueCount = 0;
        this.paused = false;
    }

    /**
     * Synchronized with the key callbacks. The splash fills the screen and shows texts 15 and 24,
     * ten pixels above and below the centre. Otherwise a ready screen renders and the fade overlay
     * is drawn and stepped once; a screen that is not ready draws nothing.
     */
    public final synchronized void paint(final Graphics graphics) {
        if (this.showingSplash) {
            graphics.setColor(3);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            final BitmapFont font = this.getFont(2);
            this.drawTextFromTable(graphics, 15, font, this.getWidth() >> 1, (this.getHeight() >> 1) - 10, 3);
            this.drawTextFromTable(graphics, 24, font, this.getWidth() >> 1, (this.getHeight() >> 1) + 10, 3);
            return;
        }
        else if (this.currentScreen != null) {
            if (this.currentScreen.ready) {
                this.currentScreen.render(graphics);
                // The overlay is drawn before stepping, so each fade shows its start value for one
                // frame; the done check before the step lets the end value show once before the
                // fade turns off.
                if (this.fadeActive) {
                    this.paintBackground(graphics, 0, this.fadeAlpha & 0xFF, false);
                    if (this.isFadeDone()) {
                        this.fadeActive = false;
                    }
                    if (this.fadeActive) {
                        this.fadeAlpha += this.fadeDirection * this.fadeStep;
                        if (this.fadeDirection > 0 && this.fadeAlpha >= 16777215) {
                            this.fadeAlpha = 16777215;
                        }
                        else if (this.fadeDirection < 0 && this.fadeAlpha <= 0) {
                            this.fadeAlpha = 0;
                        }
                    }
                }
            }
        }
        // Lets the timer run the next update; the splash returns earlier and leaves the flag as it
        // is.
        this.repaintQueued = false;
    }

    /**
     * Queues the action bit of a press for update. During the splash only the code is kept, code
     * -10 is ignored, and presses beyond 16 waiting events are dropped.
     */
    public final synchronized void keyPressed(final int lastKey) {
        if (this.showingSplash) {
            this.lastKey = lastKey;
            return;
        }
        if (lastKey == -10) {
            return;
        }
        if (this.queueCount < this.keyQueue.length) {
            this.keyQueue[this.queueCount++] = this.keyCodeToAction(lastKey);
        }
    }

    /**
     * Queues the negated action bit and also keeps the code in pendingKey, which update uses to
     * repeat the release one frame later.
     */
    public final synchronized void keyReleased(final int lastKey) {
        if (this.showingSplash) {
            this.lastKey = lastKey;
            return;
        }
        if (lastKey == -10) {
            return;
        }
        this.pendingKey = lastKey;
        if (this.queueCount < this.keyQueue.length) {
            this.keyQueue[this.queueCount++] = -this.keyCodeToAction(lastKey);
        }
    }

    /**
     * Gives each key one action bit: keys 0 to 9 (codes 48 to 57) take bits 1 to 512, '#' takes
     * 1024 and '*' 2048. Codes -6 and 21 give 131072, -7 and 22 give 262144, and -8 gives 524288.
     * Other keys go through getGameAction: UP 8192, DOWN 16384, LEFT 32768, RIGHT 65536, FIRE
     * 4096; anything else gives 0.
     */
    private final int keyCodeToAction(final int n) {
        switch (n) {
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 42: {
                return 2048;
            }
            case 35: {
                return 1024;
            }
            case -6:
            case 21: {
                return 131072;
            }
            case -7:
            case 22: {
                return 262144;
            }
            case -8: {
                return 524288;
            }
            default: {
                final int gameAction = this.getGameAction(n);
                switch (gameAction) {
                    case 1: {
                        return 8192;
                    }
                    case 6: {
                        return 16384;
                    }
                    case 5: {
                        return 65536;
                    }
                    case 2: {
                        return 32768;
                    }
                    case 8: {
                        return 4096;
                    }
                    default: {
                        return 0;
                    }
                }
            }
        }
    }

    /**
     * Draws several glyph strings side by side, separated by the font's spacing. For HCENTER (1)
     * or RIGHT (8) anchors it first sums the widths plus the gaps, moves x back by half or all of
     * that, and switches to LEFT. Example: widths 20, 4 and 6 with spacing 1 total 32, so HCENTER
     * at x 120 starts at 104.
     */
    public final void drawMultiLine(final Graphics graphics, final byte[][] array, final BitmapFont font, int n, final int n2, int n3) {
        final int spacing = font.spacing;
        int n4 = n;
        if ((n3 & 0x1) != 0x0 || (n3 & 0x8) != 0x0) {
            int n5 = -spacing;
            for (int i = 0; i < array.length; ++i) {
                final byte[] array2 = array[i];
                n5 += font.textWidth(array2, 0, array2.length) + spacing;
            }
            if ((n3 & 0x1) != 0x0) {
                n4 -= (n5 >> 1);
                n3 = ((n3 & 0xFFFFFFFE) | 0x4);
            }
            else if ((n3 & 0x8) != 0x0) {
                n4 -= n5;
                n3 = ((n3 & 0xFFFFFFF7) | 0x4);
            }
        }
        for (int j = 0; j < array.length; ++j) {
            final byte[] array3 = array[j];
            font.draw(graphics, array3, 0, array3.length, n4, n2, n3);
            n4 += font.textWidth(array3, 0, array3.length) + spacing;
        }
    }

    public final void drawText(final Graphics graphics, final byte[] array, final BitmapFont font, final int n, final int n2, final int n3) {
        font.draw(graphics, array, 0, array.length, n, n2, n3);
    }

    /**
     * Upper-cases first, so only the upper-case glyphs of encodeString are reached.
     */
    public final void drawString(final Graphics graphics, final String s, final BitmapFont font, final int n, final int n2, final int n3) {
        final byte[] encodeString = this.encodeString(s.toUpperCase());
        font.draw(graphics, encodeString, 0, encodeString.length, n, n2, n3);
    }

    /**
     * Draws lineCount rows of textLines n pixels apart, starting at y n3. BOTTOM (32) or VCENTER
     * (2) anchors shift the start up by all or half of the block height, which is one lineHeight
     * plus n per extra row, then switch to TOP (16).
     */
    public final void drawLines(final Graphics graphics, final BitmapFont font, final int n, final int n2, int n3, int n4) {
        if (this.lineCount <= 0) {
            return;
        }
        final int n5 = n3;
        if ((n4 & 0x20) != 0x0) {
            n3 = n5 - (font.lineHeight + n * (this.lineCount - 1));
            n4 = ((n4 & 0xFFFFFFDF) | 0x10);
        }
        else if ((n4 & 0x2) != 0x0) {
            n3 = n5 - (font.lineHeight + n * (this.lineCount - 1) >> 1);
            n4 = ((n4 & 0xFFFFFFFD) | 0x10);
        }
        final int clipY = graphics.getClipY();
        final int clipHeight = graphics.getClipHeight();
        final int lineHeight = font.lineHeight;
        for (int i = 0; i < this.lineCount; ++i) {
            // Rows outside the clip band, allowing a lineHeight of slack, are skipped, and the
            // loop stops once a row starts below the band.
            if (n3 + lineHeight > clipY && n3 - lineHeight < clipY + clipHeight) {
                // Passes the whole 55-byte row; wrapText ends the used part with -1.
                font.draw(graphics, this.textLines[i], 0, 55, n2, n3, n4);
            }
            if (n3 - lineHeight > clipY + clipHeight) {
                return;
            }
            n3 += n;
        }
    }

    /**
     * Same as drawLines for rows n5 up to n5 + n6, clamped to lineCount. The block height for
     * BOTTOM or VCENTER uses min(lineCount, n6) rows, so every page of a paged text starts at the
     * same y.
     */
    public final void drawLinesRange(final Graphics graphics, final BitmapFont font, final int n, final int n2, final int n3, int n4, final int n5, final int n6) {
        if (this.lineCount <= 0) {
            return;
        }
        int n7 = n3;
        int n8 = n6;
        if (this.lineCount < n6) {
            n8 = this.lineCount;
        }
        if ((n4 & 0x20) != 0x0) {
            n7 -= font.lineHeight + n * (n8 - 1);
            n4 = ((n4 & 0xFFFFFFDF) | 0x10);
        }
        else if ((n4 & 0x2) != 0x0) {
            n7 -= font.lineHeight + n * (n8 - 1) >> 1;
            n4 = ((n4 & 0xFFFFFFFD) | 0x10);
        }
        final int clipY = graphics.getClipY();
        final int clipHeight = graphics.getClipHeight();
        final int lineHeight = font.lineHeight;
        final int n9 = n5 + n6;
        int n10 = n7;
        for (int i = n5; i < ((n9 > this.lineCount) ? this.lineCount : n9); ++i) {
            if (n10 + lineHeight > clipY && n10 - lineHeight < clipY + clipHeight) {
                font.draw(graphics, this.textLines[i], 0, 55, n2, n10, n4);
            }
            if (n10 - lineHeight > clipY + clipHeight) {
                return;
            }
            n10 += n;
        }
    }

    public final void drawTextFromTable(final Graphics graphics, final int textId, final BitmapFont font, final int n, final int n2, final int n3) {
        font.draw(graphics, this.glyphData, this.getGlyphOffset(textId), this.getGlyphLength(textId), n, n2, n3);
    }

    /**
     * Draws the options UI for menuState. States 0, 1 and 3 draw the menu lists, and states 4 to 7
     * draw a full-screen panel with the current page of wrapped text; other states draw nothing.
     */
    public final void paintState(final Graphics graphics) {
        switch (this.menuState) {
            case 0:
            case 1:
            case 3: {
                short[] array;
                int n;
                // Title 65 goes over the main list and 64 over the other; cursorLimit, when set,
                // hides the rows past it.
                if (this.menuState == 0 || this.menuState == 1) {
                    array = this.mainMenuItems;
                    n = 65;
                }
                else {
                    array = this.altMenuItems;
                    n = 64;
                }
                if (this.cursorLimit != -1) {
                    this.paintMenuList(graphics, n, array, this.cursorIndex, 0, this.cursorLimit);
                    break;
                }
                this.paintMenuList(graphics, n, array, this.cursorIndex, 0, array.length);
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                final SpriteSheet sprites = this.sprites;
                // The panel title is the text id of the menu item that opened the state.
                int n2 = 38;
                switch (this.menuState) {
                    case 4: {
                        n2 = 70;
                        break;
                    }
                    case 5: {
                        n2 = 72;
                        break;
                    }
                    case 6: {
                        n2 = 71;
                        break;
                    }
                    case 7: {
                        n2 = 47;
                        break;
                    }
                }
                // The panel runs from 8 pixels below the header frame to 8 above the 18-pixel
                // bottom bar; the arrows sit 11 pixels above its bottom and the page label 12.
                final int n3 = sprites.getHeight(374, 0) + 8;
                final int n4 = this.getWidth() - 28;
                int n5 = this.getHeight() - n3 - 18 - 8;
                final int n6 = n3 + n5 - 11;
                final int n7 = n3 + n5 - 12;
                this.paintPanel(graphics, n2, n3, n4, n5);
                // Lines are centred vertically on the panel's middle, 10 pixels apart, one page of
                // linesPerPage rows at a time.
                n5 = n3 + (n5 >> 1);
                this.drawLinesRange(graphics, this.getFont(3), 10, this.centerX(), n5, 3, this.pageIndex * this.linesPerPage, this.linesPerPage);
                if (this.pageCount > 1) {
                    this.drawMultiLine(graphics, this.dialogLines, this.getFont(3), this.centerX(), n7, 3);
                    // Each arrow uses frame 0 when there is another page in its direction and
                    // frame 1 at the first or last page.
                    sprites.drawFrame(graphics, 362, (this.pageIndex > 0) ? 0 : 1, this.centerX() - 28 - 3, n6);
                    sprites.drawFrame(graphics, 363, (this.pageIndex < this.pageCount - 1) ? 0 : 1, this.centerX() + 28 + 3, n6);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Acts on input for the current menuState; n is the pressed-action mask and n2 the held
     * soft-key action. Each handled key's bits are released so it acts once per press.
     */
    public final void handleMenuKey(int n, int n2) {
        if (this.menuState == 0 || this.menuState == 1 || this.menuState == 3) {
            short[] array;
            if (this.menuState == 3) {
                array = this.altMenuItems;
            }
            else {
                array = this.mainMenuItems;
            }
            int length = array.length;
            if (this.cursorLimit != -1) {
                length = this.cursorLimit;
            }
            // Up is UP (8192) or key 2 (bit 4), mask 0x2004; down is DOWN or key 8, mask 0x4100.
            // Both wrap around the visible count. Example: moving up from cursor 0 of 4 goes to 3.
            if ((n & 0x2004) != 0x0) {
                this.releaseKeys(8196);
                this.cursorIndex = (this.cursorIndex + length - 1) % length;
            }
            if ((n & 0x4100) != 0x0) {
                this.releaseKeys(16640);
                this.cursorIndex = (this.cursorIndex + 1) % length;
            }
            // Select is LEFT, RIGHT, FIRE or keys 4, 5, 6 (mask 0x19070), or the held action 6. n4
            // marks a confirm (FIRE, key 5 or action 6), as opposed to left or right.
            if ((n & 0x19070) != 0x0 || n2 == 6) {
                this.releaseKeys(102512);
                this.resetInput();
                final int n4 = (((n & 0x1020) != 0x0 || n2 == 6) ? 1 : 0);
                int n3 = 7;
                // Toggles flip on any select key and are saved at once; items that open another
                // state need a confirm. Any listed item then plays sound 7 and waits 50 ms, even
                // when a non-confirm key left it unchanged.
                switch (array[this.cursorIndex]) {
                    case 45: {
                        this.vibrationOn = !this.vibrationOn;
                        if (this.vibrationOn) {
                            this.vibrate();
                        }
                        this.saveSettings();
                        break;
                    }
                    case 46: {
                        this.hintsOn = !this.hintsOn;
                        this.saveSettings();
                        break;
                    }
                    case 44: {
                        final SoundManager audio = this.audio;
                        final boolean b = !audio.enabled;
                        audio.setEnabled(b);
                        this.saveSettings();
                        break;
                    }
                    case 70: {
                        if (n4 != 0) {
                            this.setMenuState(4);
                            break;
                        }
                        break;
                    }
                    case 47: {
                        if (n4 != 0) {
                            this.setMenuState(7);
                            break;
                        }
                        break;
                    }
                    case 72: {
                        if (n4 != 0) {
                            this.setMenuState(5);
                            break;
                        }
                        break;
                    }
                    case 71: {
                        if (n4 != 0) {
                            this.setMenuState(6);
                            break;
                        }
                        break;
                    }
                    case 13: {
                        if (n4 != 0) {
                            this.setMenuState(-1);
                            break;
                        }
                        break;
                    }
                    default: {
                        n3 = -1;
                        break;
                    }
                }
                if (n3 != -1) {
                    this.audio.playSound(n3);
                    try {
                        Thread.sleep(50L);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Back is key -8 (bit 524288) or the held action 3, and it leaves the menu with state
            // -1. It is checked after select, so both can act in one call.
            if ((n & 0x80000) != 0x0 || n2 == 3) {
                this.releaseKeys(524288);
                this.resetInput();
                this.setMenuState(-1);
                this.audio.playSound(7);
            }
        }
        else if (this.menuState == 7) {
            // State 7 is the reset confirmation: action 9 wipes all progress and saves, while
            // action 10 or key -8 cancel. Both go back to state 0.
            if (n2 == 9) {
                this.resetStats();
                this.saveSettings();
                this.resetInput();
                this.setMenuState(0);
            }
            else if ((n & 0x80000) != 0x0 || n2 == 10) {
                this.releaseKeys(524288);
                this.resetInput();
                this.setMenuState(0);
            }
        }
        else if (this.menuState == 4 || this.menuState == 5 || this.menuState == 6) {
            // States 4 to 6 page through their text. Back returns to state 3, LEFT or key 4
            // (0x8010) pages back, and RIGHT or key 6 (0x10040) pages forward, updating the page
            // number in the footer.
            if ((n & 0x80000) != 0x0 || n2 == 3) {
                this.releaseKeys(524288);
                this.resetInput();
                this.setMenuState(3);
            }
            if ((n & 0x8010) != 0x0) {
                this.releaseKeys(32784);
                if (this.pageIndex > 0) {
                    --this.pageIndex;
                    this.dialogLines[2] = this.intToDigits(this.pageIndex + 1);
                }
            }
            if ((n & 0x10040) != 0x0) {
                this.releaseKeys(65600);
                if (this.pageIndex < this.pageCount - 1) {
                    ++this.pageIndex;
                    this.dialogLines[2] = this.intToDigits(this.pageIndex + 1);
                }
            }
        }
    }

    /**
     * Draws one page of five entries. For entry menuPage × 5 + i it shows one of two frames,
     * chosen by GameScreen.isFlagClear, and the wrapped text 258 + entry beside it. Text 248 +
     * menuPage titles the page, and the arrows use frame 1 at pages 0 and 2. Example: page 1, row
     * 2 is entry 7 with text 265.
     */
    public final void paintMedals(final Graphics graphics) {
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        final SpriteSheet sprites = this.sprites;
        final int n = this.getWidth() / 8;
        final int n2 = sprites.getHeight(491, 0) + 12;
        graphics.setColor(5899009);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        // The lower fill starts at the middle of the fifth row, where that row's divider lines are
        // drawn.
        final int n3 = 45 + n2 * 5 - n2 / 2;
        graphics.setColor(11835746);
        graphics.fillRect(0, n3, this.getWidth(), this.getHeight() - n3);
        this.paintBars(graphics);
        final short[] array = { 495, 496, 497, 498, 499 };
        final short[] array2 = { 490, 491, 492, 493, 494 };
        for (int i = 0; i < 5; ++i) {
            final int n4 = 45 + n2 * i;
            graphics.setColor(3604480);
            graphics.fillRect(0, n4 + n2 / 2 - 2, this.getWidth(), 2);
            graphics.setColor(8135716);
            graphics.fillRect(0, n4 + n2 / 2, this.getWidth(), 2);
            final int n5 = this.menuPage * 5 + i;
            if (GameScreen.isFlagClear(n5)) {
                sprites.drawFrame(graphics, array[i], 0, n, n4);
            }
            else {
                sprites.drawFrame(graphics, array2[i], 0, n, n4);
            }
            // Each row rewraps textLines for its own text, three quarters of the screen wide, and
            // draws it straight away, so afterwards textLines holds only the last row's text.
            this.layoutText(258 + n5, this.getFont(2), this.getWidth() * 3 / 4);
            this.drawLines(graphics, this.getFont(2), this.getFont(2).lineHeight + 2, this.centerX() + (this.getWidth() >> 4), n4, 3);
        }
        this.drawTextFromTable(graphics, 248 + this.menuPage, this.getFont(3), this.centerX(), 289, 3);
        sprites.drawFrame(graphics, 362, (this.menuPage > 0) ? 0 : 1, this.centerX() - 28, 290);
        sprites.drawFrame(graphics, 363, (this.menuPage < 2) ? 0 : 1, this.centerX() + 28, 290);
        this.paintHud(graphics);
    }

    /**
     * Switches the options UI to a new state and sets up its cursor, soft keys and paged text. The
     * new state is stored last so that state 3 can check the previous one: it keeps the cursor
     * unless coming from -1. State 1 limits the cursor to the first three main items and falls
     * through into state 0.
     */
    public final void setMenuState(final int menuState) {
        this.cursorLimit = -1;
        switch (menuState) {
            case 3: {
                if (this.menuState == -1) {
                    this.cursorIndex = 0;
                }
                this.setSoftKeys(3, 6);
                break;
            }
            case 1: {
                this.cursorLimit = this.mainMenuItems.length - 1;
            }
            case 0: {
                this.cursorIndex = 0;
                this.setSoftKeys(3, 6);
                break;
            }
            case 4:
            case 5:
            case 6: {
                int n = 57;
                if (menuState == 5) {
                    n = 58;
                }
                else if (menuState == 6) {
                    n = 59;
                }
                this.layoutText(n, this.getFont(3), 120);
                // Rows per page: the screen height less the header, the bottom bar, the panel
                // header and 48 pixels of margin, divided by the 10-pixel row step that paintState
                // uses.
                this.linesPerPage = (byte)((this.getHeight() - this.sprites.getHeight(374, 0) - 18 - 16 - this.sprites.getHeight(372, 0) - 32) / 10);
                // Ceiling division: 13 lines at 6 per page give 12 / 6 + 1 = 3 pages, 12 lines
                // give 2, and 0 lines still give 1.
                this.pageCount = (byte)((this.lineCount - 1) / this.linesPerPage + 1);
                this.pageIndex = 0;
                // Footer: the raw table bytes of text 76, a space, and the page number digits,
                // drawn by drawMultiLine.
                this.dialogLines = new byte[][] { this.getTextString(76).getBytes(), this.encodeString(" "), this.intToDigits(this.pageIndex + 1) };
                this.setSoftKeys(3, 0);
                break;
            }
            case 7: {
                this.layoutText(60, this.getFont(3), 120);
                this.linesPerPage = (byte)((this.getHeight() - this.sprites.getHeight(374, 0) - 18 - 16 - this.sprites.getHeight(372, 0) - 32) / 10);
                this.pageCount = (byte)((this.lineCount - 1) / this.linesPerPage + 1);
                this.pageIndex = 0;
                this.dialogLines = new byte[][] { this.getTextString(76).getBytes(), this.encodeString(" "), this.intToDigits(this.pageIndex + 1) };
                // Soft keys 10 and 9 are the cancel and confirm actions that handleMenuKey checks
                // in state 7.
                this.setSoftKeys(10, 9);
                break;
            }
        }
        this.menuState = menuState;
    }

    /**
     * Wraps text id n to width n2 into textLines from row 0 and sets lineCount, which drawLines
     * then uses.
     */
    public final int layoutText(final int n, final BitmapFont font, final int n2) {
        this.lineCount = this.wrapText(this.glyphData, this.getGlyphOffset(n), this.getGlyphLength(n), font, n2, 0);
        return this.lineCount;
    }

    /**
     * Wraps text id n after the current rows and adds the new row count to lineCount.
     */
    public final int appendText(final int n, final BitmapFont font, final int n2) {
        this.lineCount += this.wrapText(this.glyphData, this.getGlyphOffset(n), this.getGlyphLength(n), font, n2, this.lineCount);
        return this.lineCount;
    }

    // splits the text into textLines from line n4 on; code 127 forces a line break
    private int wrapText(final byte[] array, final int n, final int n2, final BitmapFont font, final int n3, final int n4) {
        // Breaks array[n, n + n2) into lines no wider than n3. Lines may break at code 10 or 22
        // (space and hyphen in encodeString's coding) and must break at 127; a hyphen stays on its
        // line and a space is dropped. A word wider than n3 is cut where it overflows.
        int lines = 0;
        int lineStart = n;
        int breakWidth = 0;
        int breakPos = 0;
        boolean more;
        do {
            int i = lineStart;
            while (i < n + n2) {
                // Width of the characters before i; character i itself is measured on the next
                // step.
                final int textWidth = font.textWidth(array, lineStart, i - lineStart);
                if (textWidth <= n3) {
                    final char c = (char)array[i];
                    if (c == '\u007f' || c == '\n' || c == '\u0016' || i == n + n2 - 1) {
                        breakWidth = textWidth;
                        breakPos = i;
                        if ((char)array[i] == '\u0016' || i == n + n2 - 1) {
                            breakWidth += font.charWidth(array[i]);
                            ++breakPos;
                        }
                        if ((char)array[i] == '\u007f') {
                            break;
                        }
                    }
                    ++i;
                    continue;
                }
                // No break point fits, so the line is cut at the overflowing character.
                if (breakWidth == 0) {
                    breakWidth = textWidth;
                    breakPos = i;
                }
                break;
            }
            // A pass that found no break ends the text, except for a 127 right at the line start,
            // which still yields an empty line and continues.
            if (breakWidth == 0 && (breakPos >= n + n2 - 1 || (char)array[breakPos] != '\u007f')) {
                breakPos = n + n2;
                more = false;
            }
            else {
                more = true;
            }
            int k = 0;
            for (int j = lineStart; j < breakPos; ++j, ++k) {
                this.textLines[n4 + lines][k] = array[j];
            }
            this.textLines[n4 + lines][k] = -1;
            ++lines;
            lineStart = breakPos + 1;
            // After a hyphen or a hard cut, the character at breakPos starts the next line; after
            // a space or 127 it is skipped.
            if (breakPos > n && breakPos < array.length && (char)array[breakPos] != '\u007f' && (char)array[breakPos] != '\n') {
                --lineStart;
            }
            breakWidth = 0;
            breakPos = lineStart;
        } while (more);
        // Returns one less than the rows written, because the last pass writes an empty row.
        // Example: 'AB CD' at 6 pixels a glyph with limit 20: the first pass breaks at the space
        // and writes AB, the second reaches the end and writes CD, and the third writes an empty
        // row, so 3 - 1 = 2.
        return lines - 1;
    }

    /**
     * Pixel width of text id n in the font; paintSoftKeys sizes the buttons with it.
     */
    public final int measureText(final int n, final BitmapFont font) {
        return font.textWidth(this.glyphData, this.getGlyphOffset(n), this.getGlyphLength(n));
    }

    /**
     * Wraps arbitrary glyph bytes into textLines from row n4, but sets lineCount to the count of
     * the new rows only.
     */
    public final void setText(final byte[] array, final int n, final int n2, final BitmapFont font, final int n3, final int n4) {
        this.lineCount = this.wrapText(array, n, n2, font, n3, n4);
    }

    /**
     * Turns a number into glyph codes digit by digit; digits 0 to 9 have codes 0 to 9, as in
     * encodeString. Example: 12 gives {1, 2}.
     */
    public final byte[] intToDigits(final int n) {
        final String value = String.valueOf(n);
        final byte[] array = new byte[value.length()];
        for (int i = array.length - 1; i >= 0; --i) {
            array[i] = (byte)(value.charAt(i) - '0');
        }
        return array;
    }

    /**
     * Maps characters to the font's glyph codes: digits to 0 to 9, space to 10, punctuation and A
     * to Z to fixed codes, plus a few lower-case and accented letters. '|' becomes 127, the forced
     * break of wrapText. Any other character becomes 0, the same code as '0'.
     */
    public final byte[] encodeString(final String s) {
        final byte[] array = new byte[s.length()];
        for (int length = array.length, i = 0; i < length; ++i) {
            switch (s.charAt(i)) {
                case ' ': {
                    array[i] = 10;
                    break;
                }
                case '!': {
                    array[i] = 11;
                    break;
                }
                case '"': {
                    array[i] = 92;
                    break;
                }
                case '#': {
                    array[i] = 12;
                    break;
                }
                case '$': {
                    array[i] = 13;
                    break;
                }
                case '%': {
                    array[i] = 14;
                    break;
                }
                case '&': {
                    array[i] = 15;
                    break;
                }
                case '\'': {
                    array[i] = 16;
                    break;
                }
                case '(': {
                    array[i] = 17;
                    break;
                }
                case ')': {
                    array[i] = 18;
                    break;
                }
                case '*': {
                    array[i] = 19;
                    break;
                }
                case '+': {
                    array[i] = 20;
                    break;
                }
                case ',': {
                    array[i] = 21;
                    break;
                }
                case '-': {
                    array[i] = 22;
                    break;
                }
                case '.': {
                    array[i] = 23;
                    break;
                }
                case '/': {
                    array[i] = 24;
                    break;
                }
                case '0': {
                    array[i] = 0;
                    break;
                }
                case '1': {
                    array[i] = 1;
                    break;
                }
                case '2': {
                    array[i] = 2;
                    break;
                }
                case '3': {
                    array[i] = 3;
                    break;
                }
                case '4': {
                    array[i] = 4;
                    break;
                }
                case '5': {
                    array[i] = 5;
                    break;
                }
                case '6': {
                    array[i] = 6;
                    break;
                }
                case '7': {
                    array[i] = 7;
                    break;
                }
                case '8': {
                    array[i] = 8;
                    break;
                }
                case '9': {
                    array[i] = 9;
                    break;
                }
                case ':': {
                    array[i] = 25;
                    break;
                }
                case ';': {
                    array[i] = 26;
                    break;
                }
                case '<': {
                    array[i] = 27;
                    break;
                }
                case '=': {
                    array[i] = 28;
                    break;
                }
                case '>': {
                    array[i] = 29;
                    break;
                }
                case '?': {
                    array[i] = 30;
                    break;
                }
                case '@': {
                    array[i] = 31;
                    break;
                }
                case 'A': {
                    array[i] = 32;
                    break;
                }
                case 'B': {
                    array[i] = 33;
                    break;
                }
                case 'C': {
                    array[i] = 34;
                    break;
                }
                case 'D': {
                    array[i] = 35;
                    break;
                }
                case 'E': {
                    array[i] = 36;
                    break;
                }
                case 'F': {
                    array[i] = 37;
                    break;
                }
                case 'G': {
                    array[i] = 38;
                    break;
                }
                case 'H': {
                    array[i] = 39;
                    break;
                }
                case 'I': {
                    array[i] = 40;
                    break;
                }
                case 'J': {
                    array[i] = 41;
                    break;
                }
                case 'K': {
                    array[i] = 42;
                    break;
                }
                case 'L': {
                    array[i] = 43;
                    break;
                }
                case 'M': {
                    array[i] = 44;
                    break;
                }
                case 'N': {
                    array[i] = 45;
                    break;
                }
                case 'O': {
                    array[i] = 46;
                    break;
                }
                case 'P': {
                    array[i] = 47;
                    break;
                }
                case 'Q': {
                    array[i] = 48;
                    break;
                }
                case 'R': {
                    array[i] = 49;
                    break;
                }
                case 'S': {
                    array[i] = 50;
                    break;
                }
                case 'T': {
                    array[i] = 51;
                    break;
                }
                case 'U': {
                    array[i] = 52;
                    break;
                }
                case 'V': {
                    array[i] = 53;
                    break;
                }
                case 'W': {
                    array[i] = 54;
                    break;
                }
                case 'X': {
                    array[i] = 55;
                    break;
                }
                case 'Y': {
                    array[i] = 56;
                    break;
                }
                case 'Z': {
                    array[i] = 57;
                    break;
                }
                case '[': {
                    array[i] = 58;
                    break;
                }
                case ']': {
                    array[i] = 59;
                    break;
                }
                case '_': {
                    array[i] = 91;
                    break;
                }
                case 'v': {
                    array[i] = 102;
                    break;
                }
                case 'w': {
                    array[i] = 103;
                    break;
                }
                case 'x': {
                    array[i] = 104;
                    break;
                }
                case 'y': {
                    array[i] = 105;
                    break;
                }
                case 'z': {
                    array[i] = 106;
                    break;
                }
                case '|': {
                    array[i] = 127;
                    break;
                }
                case '\u00c0': {
                    array[i] = 61;
                    break;
                }
                case '\u00c1': {
                    array[i] = 60;
                    break;
                }
                case '\u00c2': {
                    array[i] = 63;
                    break;
                }
                case '\u00c3': {
                    array[i] = 62;
                    break;
                }
                case '\u00c7': {
                    array[i] = 65;
                    break;
                }
                case '\u00c8': {
                    array[i] = 70;
                    break;
                }
                case '\u00c9': {
                    array[i] = 67;
                    break;
                }
                case '\u00ca': {
                    array[i] = 69;
                    break;
                }
                case '\u00cd': {
                    array[i] = 71;
                    break;
                }
                case '\u00ce': {
                    array[i] = 72;
                    break;
                }
                case '\u00d2': {
                    array[i] = 79;
                    break;
                }
                case '\u00d3': {
                    array[i] = 76;
                    break;
                }
                case '\u00d4': {
                    array[i] = 77;
                    break;
                }
                case '\u00d5': {
                    array[i] = 78;
                    break;
                }
                case '\u00d6': {
                    array[i] = 80;
                    break;
                }
                case '\u00da': {
                    array[i] = 85;
                    break;
                }
                case '\u00db': {
                    array[i] = 87;
                    break;
                }
                case '\u00dc': {
                    array[i] = 88;
                    break;
                }
                case '\u00dd': {
                    array[i] = 89;
                    break;
                }
                case '\u0104': {
                    array[i] = 99;
                    break;
                }
                case '\u0106': {
                    array[i] = 94;
                    break;
                }
                case '\u010c': {
                    array[i] = 64;
                    break;
                }
                case '\u010e': {
                    array[i] = 66;
                    break;
                }
                case '\u0118': {
                    array[i] = 95;
                    break;
                }
                case '\u011a': {
                    array[i] = 68;
                    break;
                }
                case '\u011e': {
                    array[i] = 74;
                    break;
                }
                case '\u0130': {
                    array[i] = 73;
                    break;
                }
                case '\u0131': {
                    array[i] = 93;
                    break;
                }
                case '\u0141': {
                    array[i] = 97;
                    break;
                }
                case '\u0143': {
                    array[i] = 98;
                    break;
                }
                case '\u0147': {
                    array[i] = 75;
                    break;
                }
                case '\u0156': {
                    array[i] = 126;
                    break;
                }
                case '\u0158': {
                    array[i] = 81;
                    break;
                }
                case '\u015a': {
                    array[i] = 101;
                    break;
                }
                case '\u015e': {
                    array[i] = 83;
                    break;
                }
                case '\u0160': {
                    array[i] = 82;
                    break;
                }
                case '\u0164': {
                    array[i] = 84;
                    break;
                }
                case '\u016e': {
                    array[i] = 86;
                    break;
                }
                case '\u0179': {
                    array[i] = 90;
                    break;
                }
                case '\u017b': {
                    array[i] = 96;
                    break;
                }
                case '\u017d': {
                    array[i] = 100;
                    break;
                }
                case '\u0223': {
                    array[i] = 107;
                    break;
                }
                case '\u0224': {
                    array[i] = 108;
                    break;
                }
                case '\u0225': {
                    array[i] = 109;
                    break;
                }
                case '\u0228': {
                    array[i] = 110;
                    break;
                }
                case '\u0230': {
                    array[i] = 111;
                    break;
                }
                case '\u0231': {
                    array[i] = 112;
                    break;
                }
                case '\u0232': {
                    array[i] = 113;
                    break;
                }
                case '\u0233': {
                    array[i] = 114;
                    break;
                }
                case '\u0234': {
                    array[i] = 115;
                    break;
                }
                case '\u0236': {
                    array[i] = 116;
                    break;
                }
                case '\u0237': {
                    array[i] = 117;
                    break;
                }
                case '\u0238': {
                    array[i] = 118;
                    break;
                }
                case '\u0241': {
                    array[i] = 119;
                    break;
                }
                case '\u0242': {
                    array[i] = 120;
                    break;
                }
                case '\u0243': {
                    array[i] = 121;
                    break;
                }
                case '\u0246': {
                    array[i] = 122;
                    break;
                }
                case '\u0249': {
                    array[i] = 123;
                    break;
                }
                case '\u0250': {
                    array[i] = 124;
                    break;
                }
                case '\u0252': {
                    array[i] = 125;
                    break;
                }
                default: {
                    array[i] = 0;
                    break;
                }
            }
        }
        return array;
    }

    /**
     * Ids 0 to 3 pick the fonts loaded in the constructor; any other id gives null.
     */
    public final BitmapFont getFont(final int n) {
        switch (n) {
            case 0: {
                return this.fontRegular;
            }
            case 1: {
                return this.fontBold;
            }
            case 2: {
                return this.fontTitle;
            }
            case 3: {
                return this.fontSmall;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Decodes text id n's raw bytes with the platform default charset; setMenuState turns the
     * result back into bytes with getBytes.
     */
    public final String getTextString(final int n) {
        return new String(this.glyphData, this.getGlyphOffset(n), this.getGlyphLength(n));
    }

    /**
     * glyphOffsets holds one pair per text id: the start in glyphData at 2n and the length at 2n +
     * 1. There is no range check.
     */
    public final int getGlyphOffset(final int n) {
        return this.glyphOffsets[n << 1];
    }

    public final int getGlyphLength(final int n) {
        return this.glyphOffsets[(n << 1) + 1];
    }

    /**
     * Layout: an unsigned short that is skipped, the number of texts, the total byte count, then a
     * signed short offset and length per text, then the bytes. Offsets and lengths are read
     * signed, so they stay correct only below 32768. One zero byte is appended after the data.
     */
    public final void loadTextTable(final InputStream inputStream) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            dataInputStream.readUnsignedShort();
            final int unsignedShort = dataInputStream.readUnsignedShort();
            final int unsignedShort2 = dataInputStream.readUnsignedShort();
            this.glyphOffsets = new int[unsignedShort << 1];
            for (int i = 0; i < unsignedShort << 1; i += 2) {
                this.glyphOffsets[i] = dataInputStream.readShort();
                this.glyphOffsets[i + 1] = dataInputStream.readShort();
            }
            (this.glyphData = new byte[unsignedShort2 + 1])[unsignedShort2] = 0;
            for (int j = 0; j < unsignedShort2; ++j) {
                this.glyphData[j] = dataInputStream.readByte();
            }
            dataInputStream.close();
        }
        catch (IOException ex) {}
    }

    /**
     * Builds the about text in textLines at width 140: text 54, then text 55 followed by the
     * MIDlet-Version attribute of the application descriptor, then text 56, each starting on a new
     * row.
     */
    public final void layoutAboutText() {
        final BitmapFont font = this.getFont(2);
        this.layoutText(54, font, 140);
        final byte[] encodeString = this.encodeString(this.app.getAppProperty("MIDlet-Version"));
        final byte[] bytes = this.getTextString(55).getBytes();
        final byte[] array = new byte[encodeString.length + bytes.length];
        System.arraycopy(bytes, 0, array, 0, bytes.length);
        System.arraycopy(encodeString, 0, array, bytes.length, encodeString.length);
        // The prefix and the version are joined so they wrap as one text.
        this.lineCount += this.wrapText(array, 0, array.length, font, 140, this.lineCount);
        this.appendText(56, font, 140);
    }

    /**
     * Unloads every resource whose group mask shares a bit with n, then collects garbage and
     * sleeps 16 ms. Example: n of 256 matches ids 179 and 180 and every entry with the mask
     * 16777215.
     */
    public final void unloadResources(final int n) {
        final Pose resources = this.resources;
        final SpriteSheet sprites = this.sprites;
        for (int i = 0; GameCanvas.resourceTable[i << 1] != -1; ++i) {
            if ((GameCanvas.resourceTable[(i << 1) + 1] & n) != 0x0) {
                sprites.unloadSprite(resources, GameCanvas.resourceTable[i << 1]);
            }
        }
        System.gc();
        try {
            Thread.sleep(16L);
        }
        catch (InterruptedException ex) {}
    }

    /**
     * Loads every resource whose group mask shares a bit with n. The mask 16777215 covers bits 0
     * to 23, so those entries load with any of those groups but not with 16777216 or higher.
     */
    public final void loadResources(final int n) {
        final Pose resources = this.resources;
        final SpriteSheet sprites = this.sprites;
        for (int i = 0; GameCanvas.resourceTable[i << 1] != -1; ++i) {
            if ((GameCanvas.resourceTable[(i << 1) + 1] & n) != 0x0) {
                sprites.loadSprite(resources, GameCanvas.resourceTable[i << 1]);
            }
        }
    }
    
    /**
     * Static accessors used by the anonymous timer task in startTimer.
     */
    public static final boolean isShowingSplash(final GameCanvas gameCanvas) {
        return gameCanvas.showingSplash;
    }
    
    public static final int getLastKey(final GameCanvas gameCanvas) {
        return gameCanvas.lastKey;
    }
    
    public static final boolean setShowingSplash(final GameCanvas gameCanvas, final boolean showingSplash) {
        return gameCanvas.showingSplash = showingSplash;
    }
    
    public static final int setLastKey(final GameCanvas gameCanvas, final int lastKey) {
        return gameCanvas.lastKey = lastKey;
    }
    
    public static final boolean isRunning(final GameCanvas gameCanvas) {
        return gameCanvas.running;
    }
    
    public static final boolean isPaused(final GameCanvas gameCanvas) {
        return gameCanvas.paused;
    }
    
    public static final boolean isRepaintQueued(final GameCanvas gameCanvas) {
        return gameCanvas.repaintQueued;
    }
    
    public static final boolean setRepaintQueued(final GameCanvas gameCanvas, final boolean repaintQueued) {
        return gameCanvas.repaintQueued = repaintQueued;
    }
    
    static {
        lastError = null;
        // Id and group-mask pairs read by loadResources, unloadResources and the constructor's
        // count.
        resourceTable = new int[] { 139, 16777216, 134, 16777216, 128, 16777216, 133, 16777216, 135, 16777216, 136, 16777216, 131, 16777216, 130, 16777216, 132, 16777216, 140, 16777216, 141, 16777216, 138, 16777216, 137, 16777216, 142, 16777216, 127, 16777216, 129, 50331648, 185, 50331648, 110, 16777215, 144, 33554432, 171, 16777215, 61, 16777215, 174, 16777215, 179, 256, 180, 256, 113, 64, 89, 16777215, 172, 16777215, 86, 16777215, 183, 67108864, 184, 67108864, 117, 2, 124, 16777215, 63, 16777215, 62, 16777215, 66, 16777215, 156, 4, 120, 128, 52, 8, 158, 16777215, 114, 96, 157, 16777215, 108, 16, 176, 16777215, 159, 16777215, 111, 64, 112, 64, 68, 16777215, 50, 2, 182, 16777215, 150, 16777215, 175, 16777215, 40, 16777215, 155, 16777215, 53, 8, 181, 16777215, 90, 16777215, 51, 2, 126, 6212, 173, 16777215, 105, 16777215, 39, 4096, 170, 16777215, 107, 16, 87, 16777215, 91, 16777215, 109, 16777215, 88, 16777215, 92, 16777215, 153, 4, 177, 2048, 94, 16777215, 115, 96, 121, 128, 85, 16777215, 77, 16777215, 55, 2, 99, 16777215, 59, 16777215, 93, 16777215, 118, 512, 169, 16777215, 64, 16777215, 162, 16777215, 72, 16777215, 81, 16777215, 149, 8, 164, 16777215, 167, 16777215, 54, 8, 151, 2, 82, 16777215, 103, 16777215, 165, 16777215, 119, 1024, 116, 16777215, 57, 16777215, 161, 16777215, 160, 16777215, 163, 16777215, 123, 16777215, 166, 16777215, 98, 16777215, 106, 16777215, 168, 16777215, 65, 16777215, 47, 16777215, 48, 16777215, 100, 16777215, 95, 16777215, 67, 16777215, 60, 16777215, 69, 16777215, 125, 67108864, 104, 16777215, 96, 16777215, 49, 6212, 78, 16777215, 80, 16777215, 56, 16777215, 73, 16777215, 70, 16777215, 76, 16777215, 46, 16777215, 83, 16777215, 148, 8, 97, 16777215, 186, 16777215, 74, 16777215, 58, 16777215, 101, 16777215, 154, 4, 71, 16777215, 43, 16777215, 75, 16777215, 84, 16777215, 102, 16777215, 79, 16777215, 147, 8, 122, 128, 152, 8192, 42, 16777215, 45, 16777215, 44, 16777215, 41, 16777215, 146, 16777215, 178, 16777215, 143, 134217728, -1 };
        frameDeltaMs = 0;
        // 44 × 44 = 1936 pixels, one tile for paintBackground.
        fadeBuffer = new int[1936];
    }
}
