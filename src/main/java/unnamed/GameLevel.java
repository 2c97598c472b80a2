/*
 * Runs one playable level: a byte state held in state3 and changed only through setState3 decides
 * what onTick updates, what onInput does with keys and what render draws, while updateLoading
 * builds the level one step per tick before play starts. Fixed pools of 30 Units, 70 Missiles and
 * 10 effect Units are allocated once and reused by activating and deactivating them; allObjects
 * (player, units, missiles) is depth-sorted for drawing, actors lists what can be targeted and
 * actors2 lists what blocks shots and paths. The map is split into sections; currentUnit picks a
 * section's 11-short record in the viewport's zones, the bit tested in every spawn mask, and the
 * camera bounds, and loadStage, nextStage, updateFrame and resetEntities move play from one
 * section to the next. World positions, aim points and angles are 16.16 fixed point. The bits in
 * dirtyFlags tell paintHud and render which HUD parts must be repainted, so any code that changes
 * a shown value also sets the matching bit.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameLevel extends GameScreen
{
    /**
     * Set after paying two coins on the state-27 crate popup; onTick consumes it on a later touch
     * of the type-45 crate while the player still stands on it, and only then hands the crate
     * over.
     */
    public static boolean cratePaid = false;
    /**
     * State to go back to when the coin-shortage notice (state 30) is dismissed; state 16 stores
     * itself here, state 27 stores play (3).
     */
    public static int returnState;
    /**
     * With -40000 the first death at animTick 0 gives animTick - lastContinueTime = 40000, which
     * is not below 40000, so setState3(16) resets continueCount instead of raising it.
     */
    public int lastContinueTime = -40000;
    /**
     * Number of quick deaths: setState3(16) raises it, up to 3, when the death comes less than 40
     * s of play after the last continue; state 28 then waits continueCount * 10 s before play
     * resumes.
     */
    public int continueCount = 0;
    /**
     * Row picked on the death popup: 0 pays to continue, 1 reloads; up and down toggle it with 1 -
     * currentChoice.
     */
    public int currentChoice = 0;
    /**
     * 33 shorts per unit kind, filled by loadUnitStats and passed whole to Unit.loadStats whenever
     * a unit or effect is spawned.
     */
    public short[] unitStats;
    /**
     * Current level state; render, onTick and onInput all branch on it, and only setState3 writes
     * it, resetting elapsedTicks and clearing keys on each change.
     */
    private byte state3;
    /**
     * Milliseconds since the last state change; drives the blinking HUD parts, the 2.5 s delay of
     * state 6 and the countdown of state 28.
     */
    private int elapsedTicks;
    /**
     * While true, onTick does nothing and input and drawing go to the pause menu (handleInput2,
     * drawState); openMenu sets and clears it.
     */
    private boolean menuOpen;
    /**
     * Soft-key actions saved by openMenu when the menu first opens and put back by openMenu(6)
     * when it closes.
     */
    private int rightSoftActionSave;
    private int leftSoftActionSave;
    public SpriteSheet spriteSheet;
    /**
     * Same LevelData object as the canvas's levelMap; getLayer(levelIndex) on it gives the
     * Viewport that holds zones, objects, triggers and scroll position.
     */
    public LevelData tileMap;
    private Image backdropImage;
    /**
     * Layer index returned by levelMap.load in loading step 4; every getLayer call in this class
     * uses it.
     */
    public int levelIndex;
    /**
     * Index of the current map section; selects the 11-short record in zones (record base
     * currentUnit * 11) and the bit 1 << currentUnit tested in spawn masks.
     */
    public int currentUnit;
    /**
     * Player position and facing stored when a new section is entered without reload, and put back
     * by loadStage(true) so a reload restarts the section from its entry point.
     */
    private int savedX;
    private int savedY;
    /**
     * Position of the last ranged unit found by loadStage; -1 means none, and a reload with no
     * ranged unit left respawns one here.
     */
    private int checkpointX;
    private int checkpointY;
    private int savedDirection;
    /**
     * Also stored in GameScreen.gameLogic during loading and cleared there by onLeave.
     */
    public Character player;
    public Unit[] enemies;
    public Missile[] projectiles;
    public Unit[] effects;
    /**
     * 110 slots of objects that can be targeted, rebuilt and null-padded by loadStage; targetIndex
     * indexes this array.
     */
    private GameObject[] actors;
    /**
     * 101 entries: the player, the 30 units and the 70 missiles; sortSpritesByY reorders it in
     * place each frame so lower objects draw over higher ones.
     */
    private GameObject[] allObjects;
    /**
     * Up to 20 blocking objects tested by getCollisionSide, isPathBlocked and the cover checks;
     * rebuilt by loadStage and kept current by registerTower and unregisterTower.
     */
    private GameObject[] actors2;
    /**
     * Object the camera follows in state 5; null there means the camera returns and savedMode
     * resumes.
     */
    public GameObject target;
    /**
     * State to return to once the state-5 camera follow ends.
     */
    private int savedMode;
    /**
     * Scored removals in the current section; loadStage zeroes it and checkTrigger compares it
     * with the section's argument for exit type 2.
     */
    private int activeCount;
    /**
     * Live ranged units; addUnit raises it, onUnitRemoved lowers it and loadStage recounts it.
     */
    private int livingCount;
    /**
     * Set when a unit is removed or a continue is paid; onTick clears it and runs checkTrigger
     * once, in play-like states only.
     */
    private boolean locked;
    /**
     * Milliseconds left before the mounted gun may fire again; -1 lets the next updateGun call
     * fire at once.
     */
    private int waitTimer;
    /**
     * Redraw bits: 1 bottom soft-key bar, 2 HUD frame, 4 health and shield bars, 8 clears the ammo
     * strip and requests 64, 16 ammo icons, 32 weapon icon, 64 airstrike counter; 127 asks for
     * everything.
     */
    public byte dirtyFlags;
    /**
     * Camera goal in 16.16 world pixels, written only by clampCamera; updateCamera eases the
     * viewport toward it and snapCamera jumps to it.
     */
    private int actorOffsetX;
    private int actorOffsetY;
    /**
     * Shake counter that updateCamera counts down; scrollY is the shake offset in 16.16 added to
     * the viewport for one frame and taken off again at the start of the next updateCamera.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Camera speed per millisecond in 16.16; the last values decide whether updateCamera keeps
     * accelerating or restarts from the start speed.
     */
    private int velocityX;
    private int velocityY;
    private int lastVelocityX;
    private int lastVelocityY;
    /**
     * True when the camera sits on its goal on both axes; state 5 waits for it before updating the
     * world.
     */
    private boolean atTarget;
    /**
     * Asks updateCamera for the faster acceleration until the goal is reached, after which
     * updateCamera clears it; markRedraw, leaveMortar and leaveGun set it.
     */
    private boolean gameOver;
    /**
     * Mounted-gun aim as an angle in 16.16 radians and a distance from the gun in 16.16 pixels;
     * moveForward changes them when called with useTarget true.
     */
    private int targetAngle;
    private int targetSpeed;
    /**
     * Gun's facing angle, direction * pi/4; the aim angle is held within pi/4 of it.
     */
    private int baseAngle;
    /**
     * Aim point in 16.16 world pixels used by the scoped rifle, mortar, gun and camera.
     */
    private int offsetX2;
    private int offsetY2;
    /**
     * Position of the current target, or of the default aim point set by resetAim; fireWeapon
     * shoots here while a target is selected.
     */
    private int aimX;
    private int aimY;
    /**
     * Sway velocity; offsetX and offsetY are the sway displacement that updateOffsets keeps within
     * a limit and that is added to the aim point.
     */
    private int prevDragX;
    private int prevDragY;
    private int offsetX;
    private int offsetY;
    /**
     * Ten shot-trail segments of four 16.16 coordinates each; addTrail appends and drawLines draws
     * and empties them every frame.
     */
    private int[] pointsX;
    private int trailCount;
    /**
     * Up to 8 queued effects of three ints (x, y, kind) in world pixels; drawEffects empties it
     * each frame.
     */
    private int[] effectCoords;
    private int effectCount;
    private Image[] effectImages;
    /**
     * Up to 16 queued ring markers (id, x, y); drawRings draws and empties the queue every frame,
     * so callers queue them again each tick.
     */
    private int[][] rings = new int[16][3];
    private int ringCount;
    /**
     * Up to 16 queued sparks (radius, angle, x, y) drawn and emptied by drawSparks.
     */
    private int[][] rectQueue = new int[16][4];
    private int rectQueueSize;
    /**
     * Background effect chosen by levelData column 7: 1 drifting particles in markers, 3 a rising
     * image at bgX/bgY.
     */
    private int effectType;
    /**
     * 96 ints, four per particle (kind, x, y, angle), of which initParticles fills 23.
     */
    private int[] markers;
    private int effectCount2;
    /**
     * Rising image position for effect 3: bgX in world pixels, bgY in 24.8 fixed point.
     */
    private int bgX;
    private int bgY;
    private Image backdropImage2;
    /**
     * Move direction 0..7 (0 right, 2 down, 4 left, 6 up, odd values diagonals) taken from
     * dirTable by updateInput and used by moveForward and target choice.
     */
    private byte heading;
    /**
     * Per key group "held" flags used by updateInput to tell a tap from a hold; the times below
     * store when each group went down.
     */
    private boolean finished;
    private boolean finished2;
    private boolean hasTarget;
    private boolean isFiring;
    private long pressTimeA;
    private long lastMillis;
    private long pressTimeC;
    private long startTime;
    /**
     * Direction flags from updateInput: canMove left, tapB right, dirty2 up, isPaused down;
     * opposite pairs are never both true after updateInput.
     */
    private boolean canMove;
    private boolean tapB;
    private boolean dirty2;
    private boolean isPaused;
    /**
     * Fire requested during this tick; updateInput sets it and the mode handlers consume it.
     */
    private boolean wantsAction;
    /**
     * Time of the latest updateInput call; compared with lastActionTime for fire delays and with
     * the press times for tap detection.
     */
    private long startTime2;
    private long lastActionTime;
    /**
     * 0 no direction, 1 pressed, 2 held longer than 200 ms, 3 released within 200 ms (a tap);
     * moveForward picks its speed from it.
     */
    private int gestureKind;
    /**
     * Milliseconds fire has been held with a type-3 weapon; fireWeapon widens the scatter of delay
     * -1 weapons with it, up to 1500.
     */
    private int actionCount;
    /**
     * Index into actors of the selected target, or -1; getSelectedObject resets it when the slot
     * goes stale.
     */
    public int targetIndex;
    /**
     * Aim settle timer: -1 not started, counts down to 0 while the aim rests on the target;
     * hasSelection needs exactly 0.
     */
    private int cooldown;
    /**
     * Largest value cooldown may climb back to; paintTargeting scales the bracket size by cooldown
     * / aimRange.
     */
    private int aimRange;
    public boolean dragging;
    private Animation iconSprite;
    private Animation messageBox;
    /**
     * Letterbox fade: fadeTime runs up to fadeDuration while the bar height moves from fadeFromBar
     * to fadeTarget pixels.
     */
    public boolean fading;
    private int fadeTime;
    private int fadeDuration;
    private int fadeTarget;
    private int fadeFromBar;
    /**
     * 1500 ms blink of the weapon icon after a picked-up icon reaches the HUD; -1 when idle.
     */
    private int messageTimer;
    /**
     * Weapon-switch slide timer out of 450 ms used by paintHud; -1 when idle.
     */
    private int cooldown2;
    /**
     * 800 ms flight of a picked-up icon toward the HUD; when it runs out, updateTimers starts
     * messageTimer.
     */
    private int attackTimer;
    /**
     * Count of charges a pickup added to weapon 4 (A) or weapon 5 (B), shown blinking in the ammo
     * row until messageTimer ends; -1 when none.
     */
    private int cooldownA;
    private int cooldownB;
    /**
     * Collectible counter shown bottom right: bonusCount is the current value, countdownStart its
     * value at the start of the section, bonusIcon the sprite.
     */
    private int bonusCount;
    private int countdownStart;
    private int bonusIcon;
    /**
     * Sprite of the picked-up item drawn flying and then in the weapon box; -1 when none.
     */
    private int pendingIcon;
    private int screenX;
    private int screenY;
    /**
     * Missile slot whose render is drawn over the HUD, or -1.
     */
    private int effectIndex;
    /**
     * Pending shots: 0 none, positive counts queued shots, -1 waits for fire to be released before
     * another shot.
     */
    private int fuseTimer;
    /**
     * Screen id stored into canvas.pendingScreen when state 11 is entered.
     */
    private int bonusValue;
    /**
     * Next loading step, 0 to 8; 9 means loading is finished and the briefing can be left.
     */
    private byte lastKey;
    /**
     * Next entry of the resource table that loading step 5 will look at.
     */
    private int loadProgress;
    /**
     * Briefing paging: current page, page count and lines per page, set by setState3(1).
     */
    private byte pageOffset;
    private byte pageCount;
    private byte linesPerPage;
    private byte[][] textLines;
    private byte[][] pageLabels;
    /**
     * Seven result values shown in state 9, filled by setState3(9).
     */
    private byte[][] labels = new byte[7][];
    /**
     * Current pause-menu page, 0 main list to 5; 6 means the menu is closed, which is also the
     * value loading sets.
     */
    private byte speed;
    /**
     * Highlighted row of the main pause list.
     */
    private byte direction;
    /**
     * Text ids of the pause list rows; handleInput2 dispatches on the id of the highlighted row.
     */
    private short[] keyCodes;
    /**
     * Scripted scene created by setupActor from the viewport and run in states 2 and 14.
     */
    private Actor actor;
    private int actorAnimId;
    /**
     * Milliseconds until the flare's plane is spawned, -1 when no plane is pending.
     */
    public int hoverIndex;
    /**
     * Flare recharge time, 15000 ms after each flare; -1 when ready.
     */
    private int fireCooldown;
    /**
     * Flare landing spot in 16.16 world pixels, computed by offsetTarget and moveAvatar.
     */
    private int homeX;
    private int homeY;
    private int pickupCount;
    /**
     * Kind of the last respawned ranged unit; reloads alternate it between 18 and 19.
     */
    public int respawnKind;
    /**
     * Set by moveAvatar when the flare spot may be used; fireShot is only called while it is true.
     */
    private boolean blocked;
    /**
     * Draw position of the plane image in 16.16 world pixels; updateTimers moves backdropOffset
     * upward each tick.
     */
    private int shakeX;
    private int backdropOffset;
    private Animation cursorSprite;
    /**
     * Mortar object the player is manning in state 12.
     */
    private GameObject grabbedObject;
    /**
     * Mortar reload: counts down from 5000 ms and refills ammoCount to 3 when it passes zero; -1
     * when not reloading.
     */
    private int bonusTimer;
    private int ammoCount;
    /**
     * Minimum gap after a mortar shot before the next, 200 to 300 ms.
     */
    private int hitTimer;
    /**
     * Mounted gun the player is manning in state 13.
     */
    private GameObject targetUnit;
    /**
     * Live counters of the current run; gold, score2, wave, kills, health and energy hold the
     * copies saveStats takes at each section start and restoreStats puts back on a reload.
     */
    public int levelNumber;
    public int panelX2;
    public int panelY2;
    public int hitCount;
    public int animTick;
    public int damageTaken;
    public int damageDealt;
    public int savedEnergy;
    public int enemyCount;
    public int scorePercent;
    public int gold;
    public int score2;
    public int wave;
    public int kills;
    public int health;
    public int energy;

    /**
     * One row per level: column 1 briefing image, 2 map id, 3 title text, 4 briefing text, 6
     * starting facing, 7 background effect, 8 mask of resource groups to load, 9 mask of sections
     * that show the collectible counter.
     */
    public static final int[][] levelData =
    {
        {103, 188, 17, 119, 111, 5, 0, 0, 579, 112, 10},
        {104, 187, 18, 121, 112, 5, 6, 0, 13334, 2, 10},
        {105, 187, 19, 123, 113, 5, 0, 0, 9270, 16, 8},
        {106, 188, 20, 125, 114, 5, 2, 0, 8883, 956, 8},
        {107, 190, 21, 127, 115, 0, 2, 1, 9144, 0, 11},
        {108, 190, 22, 129, 116, 0, 2, 1, 8632, 0, 11},
        {109, 189, 23, 131, 117, 5, 6, 0, 13234, 1, 12},
        {110, 189, 24, 133, 118, 5, 6, 0, 10802, 1, 12},
    };

    /**
     * Height of the briefing text box: the screen minus 18 px top strip, 18 px bottom bar and the
     * 31 + 28 px used by title, arrows and loading bar.
     */
    public final int mapHeight = super.canvas.getHeight() - 18 - 18 - 31 - 28;
    public boolean hudVisible;
    public int hintIndex = -1;
    private int cooldown3;
    /**
     * Heading for each combination of direction flags: index = left 1 + down 2 + right 4 + up 8;
     * for example down and right give 6, and dirTable[6] is 1, the down-right diagonal.
     */
    public static final byte[] dirTable = {0, 4, 2, 3, 0, 0, 1, 1, 6, 5, 6, 5, 7, 7, 7, 7};
    /**
     * Medal slot shown by the medal popups; selects text 258 + animFrame, the reward
     * stageMultipliers[animFrame] and the icon animFrame % 5.
     */
    public int animFrame;
    /**
     * Set at the briefing when a medal is still to be earned on this level; onTick then shows
     * popup 24 once play has started.
     */
    public boolean itemReady;

    // =========================================================================
    // HELPERS / ACCESSORS
    // =========================================================================

    public final Unit getEnemy(int index)
    {
        // Out-of-range indexes, including -1 from a failed slot search, return null instead of
        // throwing.
        if(index >= 0 && index < enemies.length)
            return enemies[index];
        return null;
    }

    public final Missile getProjectile(int index)
    {
        if(index >= 0 && index < projectiles.length)
            return projectiles[index];
        return null;
    }

    public final void setWaitTimer()
    {
        waitTimer = 5;
    }

    /** Returns true in level states 3, 12 and 13. */
    public final boolean isBusy()
    {
        // States 3, 12 and 13 are normal play, the mortar and the mounted gun.
        if(state3 != 3 && state3 != 12 && state3 != 13)
            return false;
        return true;
    }

    public final GameObject getSelectedObject()
    {
        // A slot that has emptied or gone inactive also resets targetIndex, so later reads of the
        // field see -1.
        if(targetIndex >= 0 && actors[targetIndex] != null && ((GameObject) (actors[targetIndex])).active)
            return actors[targetIndex];
        targetIndex = -1;
        return null;
    }

    public final boolean hasSelection()
    {
        // True only once the aim has fully settled (cooldown 0) on a live target.
        if(cooldown == 0 && getSelectedObject() != null)
            return true;
        return false;
    }

    public final void setDelay()
    {
        attackTimer = 450;
    }

    public final void markRedraw()
    {
        // The name aside, this only switches updateCamera to its faster acceleration until the
        // goal is reached.
        gameOver = true;
    }

    /** Returns true in level state 13. */
    public final boolean isBattleState()
    {
        if(state3 == 13)
            return true;
        return false;
    }

    /**
     * Sets one or more flags in the dirty mask.
     *
     * @param bit OR'd into the dirty mask
     */
    public final void addFlags(byte bit)
    {
        dirtyFlags |= bit;
    }

    public final boolean isDone()
    {
        // Also true while no fade was ever started, as both fields then hold -1.
        if(fadeTime >= fadeDuration)
            return true;
        return false;
    }

    public final int getScrollDeltaX()
    {
        // -1 while moving left, +1 while moving right; updateInput never leaves both set.
        return (canMove ? -1 : 0) + (tapB ? 1 : 0);
    }

    public final int getScrollDeltaY()
    {
        // -1 while moving up, +1 while moving down.
        return (dirty2 ? -1 : 0) + (isPaused ? 1 : 0);
    }

    public final void clearPending()
    {
        // Drops any queued shots; fireWeapon and the fire logic read fuseTimer.
        fuseTimer = 0;
    }

    public final boolean hasPending()
    {
        // A value of -1, which waits for fire release, does not count as pending.
        if(fuseTimer > 0)
            return true;
        return false;
    }

    /** Clears all stat counters and their saved copies. */
    public final void resetStats()
    {
        // Used when section 0 starts, so the run's counters and their saved copies both start from
        // zero.
        gold = 0;
        levelNumber = 0;
        score2 = 0;
        panelX2 = 0;
        wave = 0;
        panelY2 = 0;
        kills = 0;
        hitCount = 0;
        health = 0;
        animTick = 0;
        damageTaken = 0;
        damageDealt = 0;
        energy = 0;
        savedEnergy = 0;
    }

    /** Copies the saved copies back into the stat counters (reverse of saveStats). */
    public final void restoreStats()
    {
        // Reload path of loadStage: counters go back to the values they had when the section was
        // entered.
        levelNumber = gold;
        panelX2 = score2;
        panelY2 = wave;
        hitCount = kills;
        animTick = health;
        savedEnergy = energy;
    }

    /** Copies the stat counters into their saved copies. */
    public final void saveStats()
    {
        // Taken when a new section is entered normally, so a later reload of that section can undo
        // what happened in it.
        gold = levelNumber;
        score2 = panelX2;
        wave = panelY2;
        kills = hitCount;
        health = animTick;
        energy = savedEnergy;
    }

    // =========================================================================
    // SCREEN LIFECYCLE
    // =========================================================================

    public GameLevel(GameCanvas cnv, SpriteSheet cgr)
    {
        // Only stores the collaborators; pools, maps and images are built later by updateLoading,
        // one step per tick.
        super(cnv);
        spriteSheet = cgr;
        tileMap = super.canvas.levelMap;
    }

    /** Called when the level screen is activated. */
    public final void onShow()
    {
        // Briefing header text: string 73, a space, the 1-based level number and string 74.
        textLines = (new byte[][]{super.canvas.getTextString(73).getBytes(), super.canvas.encodeString(" "), super.canvas.intToDigits(super.canvas.level + 1), super.canvas.getTextString(74).getBytes()});
        pageLabels = (new byte[][]{super.canvas.getTextString(76).getBytes(), super.canvas.encodeString(" "), super.canvas.intToDigits(pageOffset + 1)});
        // Forcing -1 makes sure setState3(1) is not skipped by its same-state check when the
        // screen is shown again.
        state3 = -1;
        menuOpen = false;
        setState3(1);
        super.canvas.setViewport(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
        super.canvas.fadeIn();
    }

    /** Seeds 23 particles spread across the screen in 16.16 fixed point. */
    public final void initParticles()
    {
        // Particles are placed deterministically: x = i * 37 mod width, y = i * 13 mod height,
        // shifted to 16.16; for i = 5 on a 176-pixel-wide screen, x = 185 mod 176 = 9.
        int k = 0;
        effectCount2 = 0;
        int screenW = super.canvas.getWidth();
        int screenH = super.canvas.getHeight();
        // The first 12 are kind 1 (drawn with frame 47) with start angle 11 * i.
        for(int i = 0; i < 12; i++)
        {
            markers[(i << 2) + 0] = 1;
            markers[(i << 2) + 1] = i * 37 % screenW << 16;
            markers[(i << 2) + 2] = i * 13 % screenH << 16;
            markers[(i << 2) + 3] = 11 * i << 16;
            effectCount2++;
        }

        // Particles 12 to 22 are kind 0 (frame 48) with start angle 17 * i, making 23 in all.
        for(int i = 12; i < 23; i++)
        {
            markers[(i << 2) + 0] = 0;
            markers[(i << 2) + 1] = i * 37 % screenW << 16;
            markers[(i << 2) + 2] = i * 13 % screenH << 16;
            markers[(i << 2) + 3] = 17 * i << 16;
            effectCount2++;
        }

    }

    // =========================================================================
    // STATE MACHINE
    // =========================================================================

    public final void updateLoading(int delta)
    {
        // Each call runs exactly one step and advances lastKey, so onTick spreads the heavy
        // loading over several frames; cursorX is the percent shown by the loading bar.
        System.gc();
        switch (lastKey)
        {
        case 0:
        {
            // Step 0 resets every per-level field and builds the object pools; it must come first
            // because later steps fill effectImages and the sprite animations it allocates.
            levelIndex = -1;
            currentUnit = 0;
            checkpointX = -1;
            checkpointY = -1;
            targetAngle = 0;
            targetSpeed = 0;
            offsetX2 = 0;
            offsetY2 = 0;
            aimX = 0;
            aimY = 0;
            prevDragX = 0;
            prevDragY = 0;
            offsetX = 0;
            offsetY = 0;
            targetIndex = -1;
            fuseTimer = 0;
            bonusValue = -1;
            speed = 6;
            direction = 0;
            markers = new int[96];
            pointsX = new int[40];
            trailCount = 0;
            effectCoords = new int[24];
            effectImages = new Image[2];
            ringCount = 0;
            effectIndex = -1;
            dirtyFlags = 1;
            actor = null;
            actorAnimId = -1;
            hoverIndex = -1;
            fireCooldown = -1;
            homeX = 0;
            homeY = 0;
            pickupCount = 0;
            respawnKind = -1;
            bonusTimer = -1;
            ammoCount = -1;
            hitTimer = -1;
            blocked = false;
            target = null;
            activeCount = 0;
            livingCount = 0;
            pendingIcon = -1;
            cooldownB = -1;
            cooldownA = -1;
            grabbedObject = null;
            bonusCount = 0;
            countdownStart = 0;
            bonusIcon = -1;
            // The player is created before the pools so it can become allObjects[0].
            player = new Character();
            GameScreen.gameLogic = player;
            player.level = this;
            // Text ids of the pause-menu rows; handleInput2 maps 61 to resume, 62 to restart, 36
            // to medals, 37 and 38 to menu states and 63 to quit.
            keyCodes = new short[6];
            keyCodes[0] = 61;
            keyCodes[1] = 62;
            keyCodes[2] = 36;
            keyCodes[3] = 37;
            keyCodes[4] = 38;
            keyCodes[5] = 63;
            // Unit stats must be in memory before any unit is spawned, because Unit.loadStats
            // copies from unitStats.
            loadUnitStats();
            Unit units[] = new Unit[30];
            for(int i = 0; i < units.length; i++)
            {
                Unit unit;
                (unit = new Unit()).level = this;
                units[i] = unit;
            }

            enemies = units;
            Missile missiles[] = new Missile[70];
            for(int i = 0; i < missiles.length; i++)
            {
                Missile missile;
                (missile = new Missile()).level = this;
                missiles[i] = missile;
            }

            projectiles = missiles;
            Unit effectUnits[] = new Unit[10];
            for(int i = 0; i < effectUnits.length; i++)
            {
                Unit effect;
                (effect = new Unit()).level = this;
                effectUnits[i] = effect;
            }

            effects = effectUnits;
            // 101 = the player + 30 units + 70 missiles; effect units are left out, so
            // drawEntities never draws them.
            GameObject all[] = new GameObject[101];
            int j = 0;
            all[j++] = player;
            for(int i = 0; i < enemies.length; i++)
                all[j++] = enemies[i];

            for(int i = 0; i < projectiles.length; i++)
                all[j++] = projectiles[i];

            allObjects = all;
            // actors and actors2 stay empty here; loadStage fills them when the first section
            // spawns.
            actors = new GameObject[110];
            actors2 = new GameObject[20];
            activeCount = 0;
            locked = false;
            messageTimer = -1;
            cooldown2 = -1;
            attackTimer = -1;
            dragging = false;
            scrollX = 0;
            scrollY = 0;
            velocityX = 0;
            velocityY = 0;
            lastVelocityX = 0;
            lastVelocityY = 0;
            atTarget = true;
            gameOver = false;
            fadeDuration = -1;
            fadeFromBar = -1;
            fadeTarget = -1;
            fadeTime = -1;
            fading = false;
            cursorX = 0;
            lastKey = 1;
            return;
        }

        case 1:
            // Step 1 drops the previous map and images before new ones are loaded.
            tileMap.unload();
            backdropImage2 = null;
            effectImages[0] = null;
            effectImages[1] = null;
            loadProgress = 0;
            cursorX = 5;
            lastKey = 2;
            return;

        // Step 2 only moves the bar, giving the screen a frame to show the freed state.
        case 2:
            lastKey = 3;
            cursorX++;
            return;

        case 3:
            backdropImage = super.canvas.resources.loadImage(levelData[super.canvas.level][1]);
            cursorX = 15;
            lastKey = 4;
            return;

        case 4:
            // The map is loaded with the briefing image just loaded in step 3.
            levelIndex = super.canvas.levelMap.load(levelData[super.canvas.level][2], backdropImage);
            cursorX = 20;
            lastKey = 5;
            return;

        case 5:
        {
            // Loads at most one matching sprite set per call
            int slotsLoaded = 0;
            // At most one matching sprite set is loaded per call, while non-matching table entries
            // are skipped within the same call; with 40 entries and loadProgress 20, cursorX = 20
            // + 75 * 20 / 40 = 57.
            while(slotsLoaded < 1 && loadProgress < super.canvas.resourceCount)
            {
                int entry = loadProgress << 1;
                int sprite = GameCanvas.resourceTable[entry + 0];
                int flags = GameCanvas.resourceTable[entry + 1];
                // A resource group is loaded only if its flags share a bit with the level's mask
                // in column 8.
                if((flags & levelData[super.canvas.level][8]) != 0)
                {
                    spriteSheet.loadSprite(super.canvas.resources, sprite);
                    slotsLoaded++;
                }
                loadProgress++;

                cursorX = 20 + 75 * loadProgress / super.canvas.resourceCount;
            }

            // Once the whole table has been scanned, the HUD and target-marker sprites are shown
            // and the three HUD animations created.
            if(loadProgress >= super.canvas.resourceCount)
            {
                SpriteSheet cgr = spriteSheet;
                cgr.showSprite(36, true, true);
                cgr.showSprite(37, true, true);
                cgr.showSprite(28, true, true);
                cgr.showSprite(29, true, true);
                cgr.showSprite(42, true, true);
                cgr.showSprite(43, true, true);
                cgr.showSprite(39, true, true);
                cgr.showSprite(40, true, true);
                cgr.showSprite(33, true, true);
                cgr.showSprite(34, true, true);
                cgr.showSprite(455, true, true);
                iconSprite = cgr.newAnimation();
                messageBox = cgr.newAnimation();
                cursorSprite = cgr.newAnimation();
                lastKey = 6;
            }
            return;
        }

        case 6:
            backdropImage2 = super.canvas.resources.loadImage(5);
            cursorX = 98;
            lastKey = 7;
            return;

        case 7:
            effectImages[0] = super.canvas.resources.loadImage(2);
            cursorX = 99;
            lastKey = 8;
            return;

        case 8:
            // loadLevel needs the map and images loaded above; lastKey 9 then marks loading as
            // done and unlocks the start key in handleKey2.
            loadLevel();
            cursorX = 100;
            lastKey = 9;
            super.canvas.setSoftKeys(3, 2);
            addFlags((byte) 1);
            return;
        }
    }

    public final void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
        SpriteSheet cgr = super.canvas.sprites;
        BitmapFont font = super.canvas.getFont(2);
        BitmapFont font1 = super.canvas.getFont(3);
        int boxWidth = super.canvas.getWidth() - 16 - 16;
        int titleId = levelData[super.canvas.level][3];
        int titleX = 16 + (boxWidth >> 1);
        int arrowY;
        // Arrows sit 8 px below the text box (arrowY = 49 + mapHeight + 8) and the page label one
        // pixel above them.
        int pageLabelY = (arrowY = 49 + mapHeight + 8) - 1;
        int barX = super.canvas.centerX() - 45;
        int barY = arrowY + 7;
        // Inner fill width out of 86 px; at cursorX 50 it is 43 px.
        int barFill = 86 * cursorX / 100;
        // The top strip is tiled with frame 369 every 32 px, then capped with frames 368 and 370
        // at both ends.
        for(int i = 32; i < super.canvas.getWidth() - 32; i += 32)
            cgr.drawFrame(graphics, 369, 0, i, 18);

        cgr.drawFrame(graphics, 368, 0, 0, 18);
        cgr.drawFrame(graphics, 370, 0, super.canvas.getWidth(), 18);
        super.canvas.paintBars(graphics);
        addFlags((byte) 1);

        super.canvas.drawMultiLine(graphics, textLines, font, 20, 9, 6);
        super.canvas.drawTextFromTable(graphics, titleId, font1, titleX, 33, 3);

        graphics.setColor(0x585231);
        graphics.drawRect(16, 49, boxWidth - 1, mapHeight - 1);
        // Shows linesPerPage laid-out lines starting at line pageOffset * linesPerPage.
        super.canvas.drawLinesRange(graphics, font1, 12, 25, 49 + (mapHeight >> 1), 6, pageOffset * linesPerPage, linesPerPage);
        super.canvas.drawMultiLine(graphics, pageLabels, super.canvas.getFont(3), super.canvas.centerX(), pageLabelY, 3);
        // Frame 0 is the active arrow, frame 1 the dimmed one shown at the first or last page.
        cgr.drawFrame(graphics, 362, pageOffset > 0 ? 0 : 1, super.canvas.centerX() - 28, arrowY);
        cgr.drawFrame(graphics, 363, pageOffset < pageCount - 1 ? 0 : 1, super.canvas.centerX() + 28, arrowY);
        // The loading bar disappears once loading reaches 100.
        if(cursorX < 100)
        {
            graphics.setColor(0x803533);
            graphics.drawRect(barX, barY, 89, 8);
            graphics.setColor(0x131211);
            graphics.fillRect(barX + 1, barY + 1, 88, 7);
            graphics.setColor(0x70706c);
            graphics.fillRect(barX + 2, barY + 2, barFill, 5);
        }
        super.canvas.paintHud(graphics);
    }

    public final void handleKey2(int fireKey, int repeated)
    {
        // Paging works while loading is still running; the keys are released so one press turns
        // one page.
        if((fireKey & 0x8010) != 0 && pageOffset != 0)
        {
            super.canvas.releaseKeys(557072);
            super.canvas.resetInput();
            pageOffset--;
            pageLabels[2] = super.canvas.intToDigits(pageOffset + 1);
        }
        if((fireKey & 0x10040) != 0 && pageOffset < pageCount - 1)
        {
            super.canvas.releaseKeys(69728);
            super.canvas.resetInput();
            pageOffset++;
            pageLabels[2] = super.canvas.intToDigits(pageOffset + 1);
        }

        // Leaving or starting the level is only possible once all loading steps are done.
        if(lastKey != 9)
        {
            return;
        }

        // Back (action 3 or key 0x80000) leaves the level through state 11.
        if(repeated == 3 || (fireKey & 0x80000) != 0)
        {
            super.canvas.audio.stopAll();
            super.canvas.releaseKeys(0x80000);
            super.canvas.resetInput();
            showBonus(0);
        }

        if(repeated == 2 || (fireKey & 0x1020) != 0)
        {
            super.canvas.releaseKeys(0x1020);
            super.canvas.resetInput();
            super.canvas.audio.stopAll();
            // On levels 2 and 4, a medal not yet earned for this slot arms itemReady so its goal
            // popup appears once play starts.
            if (super.canvas.level == 2 && GameScreen.isFlagClear(3 + super.canvas.currentSlot * 5))
            {
                itemReady = true;
                animFrame = 3 + super.canvas.currentSlot * 5;
            }
            else if (super.canvas.level == 4 && GameScreen.isFlagClear(4 + super.canvas.currentSlot * 5))
            {
                itemReady = true;
                animFrame = 4 + super.canvas.currentSlot * 5;
            }
            // Spawns section 0 and starts either its intro scene or play.
            loadStage(false);
            return;
        }
    }

    // =========================================================================
    // LEVEL LOADING
    // =========================================================================

    /**
     * Prepares the loaded map: resets the player and all object pools and
     * counts the map's collectibles and hazards.
     */
    public final void loadLevel()
    {
        // Background effect 1 needs its particles placed; effect 3 starts with bgY below zero so
        // updateEffects places the image on its first tick.
        effectType = levelData[super.canvas.level][7];
        switch(effectType)
        {
        case 1:
            initParticles();
            break;

        case 3:
            bgX = 0;
            bgY = -1;
            break;
        }
        Viewport lh = tileMap.getLayer(levelIndex);
        // The world is drawn between the 28 px HUD strip and the 18 px soft-key bar.
        lh.setBounds(0, 28, super.canvas.getWidth(), super.canvas.getHeight() - 28 - 18);
        lh.setVisible(true);

        player.initialize(1);

        // Blocking list and all pools are emptied before loadStage spawns the first section.
        for(int i = 0; i < actors2.length; i++)
            actors2[i] = null;

        for(int i = 0; i < effects.length; i++)
            if(((GameObject) effects[i]).active)
                effects[i].deactivate();

        for(int i = 0; i < enemies.length; i++)
            if(((GameObject) enemies[i]).active)
                enemies[i].deactivate();

        for(int i = 0; i < projectiles.length; i++)
            if(((GameObject) projectiles[i]).active)
                projectiles[i].deactivate();

        // count ends as the number of collectibles since the collectible id last changed; ids 30,
        // 30, 33, 33, 33 give lastIdx 33 and count 3. Hazards are counted in totalCount, and kind
        // 52 hazards also in pickupCount.
        short lastIdx = 0;
        int count = 0;
        int totalCount = 0;
        pickupCount = 0;
        int ic = lh.getObjectCount();
        for(int k = 0; k < ic; k++)
        {
            short entry;
            if(GameObject.isCollectible(entry = lh.objectData[k * 6]))
            {
                if(entry != lastIdx)
                {
                    count = 0;
                    lastIdx = entry;
                }
                count++;
            }
            if(GameObject.isHazard(entry))
            {
                if(entry == 52)
                    pickupCount++;
                totalCount++;
            }
        }

        enemyCount = totalCount;
        if(count != 0)
        {
            // The counter icon follows the kind of the last collectible run; kinds other than 30,
            // 33, 34 and 35 keep 408.
            int stdb = 408;
            switch(lastIdx)
            {
            case 30:
                stdb = 408;
                break;

            case 33:
                stdb = 410;
                break;

            case 34:
                stdb = 409;
                break;

            case 35:
                stdb = 407;
                break;
            }
            // Stores count as both the live counter and the value restored when a section is
            // reloaded.
            setTimers(stdb, count);
        }
        currentUnit = 0;
        GameScreen.missionCoins = 0;
    }

    public final void checkAdvance()
    {
        super.canvas.stopFade(); // the fade to black is over: its last frame must not cover the popup drawn next
        // A dead or blocked player goes to the continue popup instead of any result.
        if(player.isDead() || player.isBlocked())
        {
            setState3(16);
            return;
        }
        // Level 2 medal: finished within the slot's time limit, counted in whole seconds of play
        // (animTick / 1000). awardMedal sets the flag, so when the medal popup calls checkAdvance
        // again this branch is passed.
        if(super.canvas.level == 2 && animTick / 1000 <= GameScreen.timeLimits[super.canvas.currentSlot] && GameScreen.isFlagClear(3 + super.canvas.currentSlot * 5))
        {
            awardMedal(3 + super.canvas.currentSlot * 5);
            return;
        }
        // Level 4 medal: damage taken no higher than the slot's goal.
        if(super.canvas.level == 4 && damageTaken <= GameScreen.scoreGoals[super.canvas.currentSlot] && GameScreen.isFlagClear(4 + super.canvas.currentSlot * 5))
        {
            awardMedal(4 + super.canvas.currentSlot * 5);
            return;
        }
        // On the primary slot, levels 0 to 5 first show the reward screen (state 21); every other
        // case goes straight to the results (state 9).
        if(super.canvas.currentSlot == GameCanvas.SLOT_PRIMARY && super.canvas.level < 6)
        {
            setState3(21);
            return;
        }
        else
        {
            super.canvas.fadeIn();
            setState3(9);
            return;
        }
    }

    public final void checkTrigger()
    {
        // Section exits are checked only in play-like states and in the camera-follow state.
        if(!isBusy() && state3 != 5)
            return;
        Viewport lh = tileMap.getLayer(levelIndex);
        // Zone record layout per section: 0..3 bounds (left, top, right, bottom), 4..5 player
        // start, 6 exit type, 7 exit argument, 8 intro scene, 9 outro scene.
        short typ = lh.zones[currentUnit * 11 + 6];
        short arg = lh.zones[currentUnit * 11 + 7];
        switch(typ)
        {
        default:
            break;

        // Exit type 1: the argument is a map object index; the section ends when that unit or item
        // reports isDead, or at once if no active object with that id exists.
        case 1:
            int idx;
            if((idx = findActorIndex(arg)) != -1)
            {
                if(enemies[idx].isDead())
                    updateFrame();
                break;
            }
            if((idx = findItemIndex(arg)) != -1)
            {
                if(projectiles[idx].isDead())
                    updateFrame();
                break;
            }
            updateFrame();
            break;

        // Exit type 2: the section ends after the argument's number of scored removals.
        case 2:
            if(activeCount >= arg)
                updateFrame();
            break;

        // Exit type 3: the section ends when no hostile or targetable unit is left inside its
        // bounds.
        case 3:
            if(isAreaClear())
                updateFrame();
            break;

        // Exit type 0 is handled by activateTrigger when the matching trigger fires.
        case 0:
            break;
        }
    }

    public final void onUnitRemoved(GameObject gameobject)
    {
        // Called before an object is deactivated; an inactive or null object was already counted,
        // so it is ignored.
        if(gameobject == null || !gameobject.active)
            return;
        if(gameobject.isScored())
        {
            levelNumber++;
            activeCount++;
        }
        if(gameobject.isUnit() && ((Unit) gameobject).isRanged())
            livingCount--;
        // checkTrigger runs on the next tick instead of here, after the removal has finished.
        locked = true;
    }

    public final void resetTimers()
    {
        // Clears all tap and hold tracking and the current target, so input held before a scene or
        // a mode change does not act afterwards.
        finished = false;
        finished2 = false;
        hasTarget = false;
        isFiring = false;
        pressTimeA = (int)System.currentTimeMillis();
        lastMillis = (int)System.currentTimeMillis();
        pressTimeC = (int)System.currentTimeMillis();
        startTime = (int)System.currentTimeMillis();
        canMove = false;
        tapB = false;
        dirty2 = false;
        isPaused = false;
        wantsAction = false;
        actionCount = 0;
        lastActionTime = 0L;
        dragging = false;
        cooldown = -1;
        targetIndex = -1;
    }

    public final void clearFlags()
    {
        // Trigger records are 7 shorts with the fired flag at offset 4; zeroing every flag lets
        // the triggers fire again.
        short cells[] = tileMap.getLayer(levelIndex).triggers;
        for(int i = 4; i < cells.length; i += 7)
            cells[i] = 0;
    }

    // =========================================================================
    // CLEANUP
    // =========================================================================

    public final void onHide()
    {
        // Losing the display requests a full redraw; if play is running, the pause menu opens so
        // the game does not keep going unseen.
        addFlags((byte) 0x7f);
        if (!super.busy && !menuOpen && isBusy())
            openMenu((byte) 0);
    }

    /** Releases level resources when leaving the game screen. */
    public final void onLeave()
    {
        // Frees every level resource; the pools stay allocated but updateLoading rebuilds them on
        // the next visit.
        GameScreen.releaseAll();
        spriteSheet.resetAll();
        tileMap.unload();
        backdropImage2 = null;
        effectImages[0] = null;
        effectImages[1] = null;
        super.canvas.unloadResources(0xffffff);
        GameScreen.gameLogic = null;
        super.canvas.audio.unloadPlayer(9);
        super.canvas.audio.unloadPlayer(13);
        super.canvas.audio.unloadPlayer(12);
    }

    public final void showReloadAnim(int weaponType)
    {
        // Plays the reload animation of the given weapon type in the weapon box; any other type
        // hides it.
        switch(weaponType)
        {
        default:
            messageBox.visible = false;
            break;

        case 0:
            messageBox.play(416, true, true);
            break;

        case 1:
            messageBox.play(419, true, true);
            break;

        case 2:
            messageBox.play(417, true, true);
            break;

        case 3:
            messageBox.play(418, true, true);
            break;
        }
    }

    public final void setSelectedTower(int index)
    {
        // While a slot is selected its missile is drawn over the HUD and sprite set 31 is kept
        // loaded; -1 releases it.
        this.effectIndex = index;
        if(index == -1)
        {
            spriteSheet.release(31);
            return;
        }
        spriteSheet.showSprite(31, true, true);
    }

    public final void setTimers(int icon, int count) {
        // countdownStart is the value reloads return to.
        bonusCount = count;
        countdownStart = count;
        bonusIcon = icon;
    }

    public final void decrementTimer(int amount) {
        bonusCount -= amount;
    }

    public final void queueSprite(int id, int x, int y) {
        // Markers beyond 16 per frame are dropped.
        if (ringCount < 16) {
            rings[ringCount][0] = id;
            rings[ringCount][1] = x;
            rings[ringCount][2] = y;
            ringCount++;
        }
    }

    public final void queueRect(int x, int y, int w, int h) {
        // Sparks beyond 16 per frame are dropped.
        if (rectQueueSize < 16) {
            rectQueue[rectQueueSize][0] = x;
            rectQueue[rectQueueSize][1] = y;
            rectQueue[rectQueueSize][2] = w;
            rectQueue[rectQueueSize][3] = h;
            rectQueueSize++;
        }
    }

    public final void drawFrame(Graphics g) {
        // Top strip, a centred cap under the HUD and one above the soft-key bar.
        canvas.paintTopBar(g, 28, 18);
        spriteSheet.drawFrame(g, 367, 0, canvas.centerX(), 28);
        spriteSheet.drawFrame(g, 366, 0, canvas.centerX(), canvas.getHeight() - 18);
    }

    public final void render(Graphics g) {
        int screenW = canvas.getWidth();
        int screenH = canvas.getHeight();
        // While the base screen is busy, it draws instead of the level.
        if (busy) {
            renderScreen(g);
            return;
        }
        // The pause menu draws over the world.
        if (menuOpen) {
            drawState(g);
        } else if (state3 == 3 || state3 == 6 || state3 == 7 || state3 == 5 || state3 == 12 || state3 == 13) {
            drawWorld(g);
            if (state3 == 3) {
                // For 4 s after a new section starts (cooldown3 = 4000), a banner with text 276 is
                // shown at the top right.
                if (cooldown3 > 0) {
                    int barW = canvas.measureText(276, canvas.getFont(2)) + 20;
                    canvas.setViewport(canvas.getWidth() - barW, 28, barW, 28);
                    canvas.paintBackground(g, 0, 95, false);
                    canvas.drawTextFromTable(g, 276, canvas.getFont(2), canvas.getWidth() - barW / 2, 50, 3);
                }
            }
        } else if (state3 == 1) {
            paint(g);
            return;
        } else if (state3 == 4) {
            drawWorld(g);
            drawMessageBox(g);
        } else if (state3 == 2 || state3 == 14) {
            renderFrame(g);
        } else if (state3 == 30) {
            drawFrame(g);
            addFlags((byte) 1);
            // Coin-shortage notice for state 30, using the last frame of sprite 545.
            drawOption(g, canvas.sprites, canvas.getFont(2), (short) 0, 3, (short) 545,
                    canvas.sprites.getFrameCount(545) - 1, null, 0);

        } else if (state3 == 22 || state3 == 24) {
            // Medal popups 22 (earned) and 24 (goal): the world is dimmed and a 87-pixel band
            // centred on screen holds the text.
            if ((dirtyFlags & 127) != 0) {
                drawWorld(g);
                canvas.paintBackground(g, 0, 95 + 64, false);
                int popupY = (canvas.getHeight() - 87) >> 1;
                canvas.setViewport(0, popupY, canvas.getWidth(), 87);
                canvas.paintBackground(g, 0, 95, false);
                canvas.paintBarLines(g, popupY, popupY);
                int iconW = spriteSheet.getWidth(495, 0);
                // Text is centred in the space right of the icon: (width + 2 * iconW) / 2, so a
                // 176 px screen with a 30 px icon gives 118.
                int textX = canvas.getWidth() + (iconW << 1) >> 1;
                int barH = 0;
                // animFrame % 5 picks the icon of the medal within its slot group.
                short[] coinFrames = new short[]{495, 496, 497, 498, 499};
                short[] skullFrames = new short[]{490, 491, 492, 493, 494};
                if (state3 == 24) {
                    canvas.drawTextFromTable(g, 256, canvas.getFont(2), textX, popupY + 5, 17);
                    spriteSheet.drawFrame(g, coinFrames[animFrame % 5], 0, iconW, popupY + 87 - 44);
                } else {
                    canvas.drawTextFromTable(g, 257, canvas.getFont(2), textX, popupY + 5, 17);
                    spriteSheet.drawFrame(g, skullFrames[animFrame % 5], 0, iconW, popupY + 87 - 44);
                }
                canvas.drawLines(g, canvas.getFont(2), canvas.getFont(2).lineHeight + 2, textX, popupY + 87 - 44, 3);
                int coinW = spriteSheet.getWidth(545, 1);
                drawItem(g, spriteSheet, 545, textX - coinW, popupY + 87 - 12 + barH);
                drawItem(g, spriteSheet, 512, textX + 2, popupY + 87 - 4 + barH);
                // Reward shown is the coin multiplier of this medal slot.
                canvas.drawString(g, "" + GameScreen.stageMultipliers[animFrame], canvas.getFont(2), textX + 8, popupY + 87 - 3 + barH, 36);
            }
        } else if (state3 == 27) {
            // Crate offer: the popup band is painted once when a redraw bit is set, then only the
            // texts are drawn each frame. The shown price "2" matches the two coins taken in
            // onInput.
            if ((dirtyFlags & 127) != 0) {
                drawWorld(g);
                int popupY = (canvas.getHeight() - 87) >> 1;
                canvas.setViewport(0, popupY, canvas.getWidth(), 87);
                canvas.paintBackground(g, 0, 95, false);
                canvas.paintBarLines(g, popupY, popupY);
                dirtyFlags &= ~127;
            }
            drawFrame(g);
            addFlags((byte) 1);
            int iconW = spriteSheet.getWidth(588, 0) * 2;
            int textX = iconW + (canvas.getWidth() - iconW) / 2;
            int stageY = canvas.centerY();
            int iconH = spriteSheet.getHeight(588, 0);
            spriteSheet.drawFrame(g, 588, 0, iconW >> 1, stageY + iconH / 2);
            canvas.drawLines(g, canvas.getFont(2), canvas.getFont(2).lineHeight + 2, textX, canvas.centerY(), 3);
            drawItem(g, spriteSheet, 545, textX - 10, canvas.centerY() + 30);
            drawItem(g, spriteSheet, 512, textX + 5, canvas.centerY() + 30 - 1 + 10);
            canvas.drawString(g, "2", canvas.getFont(2), textX + 10, canvas.centerY() + 30 - 1 + 11, 36);
        } else if (state3 == 16 || state3 == 28) {
            drawWorld(g);
            canvas.paintBackground(g, 0, 95 + 64, false);
            int popupY = (canvas.getHeight() - 87) >> 1;
            canvas.setViewport(0, popupY, canvas.getWidth(), 87);
            canvas.paintBackground(g, 0, 95, false);
            canvas.paintBarLines(g, popupY, popupY);
            spriteSheet.drawFrame(g, 513, 0, 5, popupY + 87 + 1);
            dirtyFlags &= ~127;
            drawFrame(g);
            addFlags((byte) 1);
            int iconW = spriteSheet.getWidth(513, 0);
            int textX = iconW + (canvas.getWidth() - iconW) / 2;
            if (state3 == 16) {
                BitmapFont font = canvas.getFont(2);
                canvas.drawTextFromTable(g, 28, font, textX, canvas.centerY() - 30, 3);

                // Continuing costs 3 coins unless the magnet upgrade is unlocked; then only the
                // text is shown.
                if (!GameScreen.magnetUnlocked) {
                    int scoreW = 0;
                    int scoreH = 0;
                    scoreW = canvas.sprites.getWidth(595, 0);
                    drawItem(g, canvas.sprites, 595, textX + 20, canvas.centerY() + 16 + 4);
                    drawItem(g, canvas.sprites, 512, textX + 20 + scoreW, canvas.centerY() + 16 - 1 + 4);
                    canvas.drawString(g, "3", canvas.getFont(2), textX + 20 + scoreW + 4, canvas.centerY() + 16 + 4, 36);
                    canvas.drawTextFromTable(g, 30, font, textX - 20, canvas.centerY() + 16, 3);
                } else {
                    canvas.drawTextFromTable(g, 30, font, textX, canvas.centerY() + 16, 3);
                }
                canvas.drawTextFromTable(g, 31, font, textX, canvas.centerY() + 16 + 16, 3);
                // highlight the selected row with two end caps joined by a two-tone line
                int hpBarLen = canvas.centerX();
                int hpStart = textX - (hpBarLen >> 1);
                int hpEnd = textX + (hpBarLen >> 1);
                int hpPadX = spriteSheet.getWidth(375, 0) - 1;
                // Rows are 16 px apart from centreY + 8; the second bracket pair below marks the
                // other row.
                int rowY = (canvas.centerY() + 8) + currentChoice * 16;
                spriteSheet.drawFrame(g, 375, 0, hpStart, rowY);
                spriteSheet.drawFrame(g, 376, 0, hpEnd, rowY);
                g.setColor(12402753);
                g.fillRect(hpStart + hpPadX, rowY - 1, hpBarLen - hpPadX, 1);
                g.setColor(3219488);
                g.fillRect(hpStart + hpPadX, rowY, hpBarLen - hpPadX, 1);
                rowY += 16;
                spriteSheet.drawFrame(g, 375, 0, hpStart, rowY);
                spriteSheet.drawFrame(g, 376, 0, hpEnd, rowY);
                g.setColor(12402753);
                g.fillRect(hpStart + hpPadX, rowY - 1, hpBarLen - hpPadX, 1);
                g.setColor(3219488);
                g.fillRect(hpStart + hpPadX, rowY, hpBarLen - hpPadX, 1);
            }
            canvas.drawLines(g, canvas.getFont(2), canvas.getFont(2).lineHeight + 2, textX, canvas.centerY() - (state3 == 16 ? 8 : 0), 3);
            if (state3 == 28) {
                // remaining seconds
                int timeLeft = (continueCount * 10000 - elapsedTicks) / 1000;
                String timeStr = "" + timeLeft;
                canvas.drawString(g, timeStr, canvas.getFont(2), canvas.getWidth() - 10, canvas.centerY() + 40, 40);
            }
        } else if (state3 == 8) {
            g.setClip(0, 0, screenW, screenH);
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            drawFrame(g);
            addFlags((byte) 1);
            BitmapFont font = canvas.getFont(2);
            canvas.drawTextFromTable(g, 26, font, canvas.centerX(), canvas.centerY() - 20, 3);
            canvas.drawTextFromTable(g, 27, font, canvas.centerX(), canvas.centerY(), 3);
        } else if (state3 == 21) {
            // A hint unlocked by setState3(21) shows that item; otherwise the reward of the next
            // level is shown.
            if (hintIndex != -1) {
                drawOption(g, canvas.sprites, canvas.getFont(2), (short) 0, 0, GameScreen.itemPngIds[hintIndex],
                        canvas.sprites.getFrameCount(GameScreen.itemPngIds[hintIndex]) - 1, null, 0);
            } else {
                drawOption(g, canvas.sprites, canvas.getFont(2), GameScreen.optionLabelIds[getCostIndex(canvas.level + 1)],
                        3, GameScreen.itemPngIds[getCostIndex(canvas.level + 1)],
                        canvas.sprites.getFrameCount(GameScreen.itemPngIds[getCostIndex(canvas.level + 1)]) - 1, null, 0);
            }
            canvas.paintHud(g);
        } else if (state3 == 9) {
            // Result rows pair text ids with labels: 80 and 81 with labels 0 and 1, 83 to 85 with
            // labels 2 to 4, 82 with label 5 (time) and 86 with label 6 (score percent).
            int cx = 0;
            int cy = 0;
            g.setClip(cx, cy, canvas.getWidth(), canvas.getHeight());
            g.setColor(0);
            g.fillRect(cx, cy, canvas.getWidth(), canvas.getHeight());
            int textY = canvas.centerX();
            int colRight = canvas.getWidth() - 30;
            drawFrame(g);
            addFlags((byte) 1);
            BitmapFont font = canvas.getFont(2);
            canvas.drawTextFromTable(g, 34, font, textY, 35 + 10, 3);
            int i = 0;

            canvas.drawTextFromTable(g, 80, font, 30, 40 + 30, 6);
            canvas.drawText(g, labels[i], font, colRight, 40 + 30, 10 | 0);
            canvas.drawTextFromTable(g, 81, font, 30, 40 + 30 + 15, 6);
            canvas.drawText(g, labels[i + 1], font, colRight, 40 + 30 + 15, 10 | 0);
            i += 2;
            canvas.drawTextFromTable(g, 83, font, 30, 40 + 30 + 30, 6);
            canvas.drawText(g, labels[i], font, colRight, 40 + 30 + 30, 10 | 0);
            canvas.drawTextFromTable(g, 84, font, 30, 40 + 30 + 45, 6);
            canvas.drawText(g, labels[i + 1], font, colRight, 40 + 30 + 45, 10 | 0);
            canvas.drawTextFromTable(g, 85, font, 30, 40 + 30 + 60, 6);
            canvas.drawText(g, labels[i + 2], font, colRight, 40 + 30 + 60, 10 | 0);
            i += 3;
            canvas.drawTextFromTable(g, 82, font, 30, 40 + 30 + 75, 6);
            canvas.drawText(g, labels[i], font, colRight, 40 + 30 + 75, 10 | 0);
            canvas.drawTextFromTable(g, 86, font, 30, 40 + 30 + 90, 6);
            canvas.drawText(g, labels[i + 1], font, colRight, 40 + 30 + 90, 10 | 0);
        } else if (state3 == 10) {
            int cx = 0;
            int cy = 0;
            g.setClip(cx, cy, canvas.getWidth(), canvas.getHeight());
            g.setColor(0);
            g.fillRect(cx, cy, canvas.getWidth(), canvas.getHeight());
            int textY = canvas.centerY();
            int textX = canvas.centerX();
            drawFrame(g);
            addFlags((byte) 1);
            BitmapFont font = canvas.getFont(2);
            canvas.drawLines(g, font, font.lineHeight + 1, textX, textY, 3);
        } else if (state3 == 15) {
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            int scoreW = 0;
            int coinH = 0;
            int coinX = 0;
            BitmapFont font = canvas.getFont(2);
            // Debug menu listing the numbered keys handled in onInput state 15.
            canvas.drawString(g, "----CHEAT MENU----", font, 5, 25, 20);
            canvas.drawString(g, "0 exit", font, 5, 33, 20);
            canvas.drawString(g, "1 end level", font, 5, 33 + 8, 20);
            canvas.drawString(g, "2 suicide", font, 5, 33 + 16, 20);
            if (canvas.invincible) {
                canvas.drawString(g, "3 toggle invincibility (ON)", font, 5, 33 + 24, 20);
            } else {
                canvas.drawString(g, "3 toggle invincibility (OFF)", font, 5, 33 + 24, 20);
            }
            canvas.drawString(g, "4 give grenades", font, 5, 33 + 32, 20);
            canvas.drawString(g, "5 give shotgun", font, 5, 33 + 40, 20);
            canvas.drawString(g, "6 give scoped rifle", font, 5, 33 + 48, 20);
            canvas.drawString(g, "7 give auto rifle", font, 5, 33 + 56, 20);
            canvas.drawString(g, "8 give airdrop", font, 5, 33 + 64, 20);
            if (canvas.ready) {
                canvas.drawString(g, "9 toggle slowmotion (ON)", font, 5, 33 + 72, 20);
            } else {
                canvas.drawString(g, "9 toggle slowmotion (OFF)", font, 5, 33 + 72, 20);
            }
            canvas.drawString(g, "level=" + canvas.level + ", stage=" + currentUnit, font, 5, 33 + 88, 20);
            int enemies2 = 0;
            // Counts active units and missiles for the debug line.
            for (int i = 0; i < this.enemies.length; i++) {
                if (this.enemies[i].active) {
                    enemies2++;
                }
            }
            int statics = 0;
            for (int i = 0; i < this.projectiles.length; i++) {
                if (this.projectiles[i].active) {
                    statics++;
                }
            }
            canvas.drawString(g, "soldiers=" + enemies2 + ", statics=" + statics, font, 5, 33 + 104, 20);
        }
        // Decides whether the soft-key prompt should start pulsing before the bottom bar is drawn.
        updateHud();
        // The bottom bar is repainted when bit 1 is set, and every frame while the pulsing frame
        // around soft action 13 is shown.
        if ((dirtyFlags & 1) != 0 || hudVisible && canvas.leftSoftAction == 13) {
            g.setClip(0, canvas.getHeight() - 18, screenW, 18);
            canvas.paintHud(g);
            if (hudVisible) {
                if (canvas.leftSoftAction == 13) {
                    // pulsing frame around the soft key label
                    int col = 10 - (elapsedTicks / 100) % 20;
                    if (col < 0) {
                        col = -col;
                    }
                    int r = 130 - col * 13;
                    int gg = 240 - col * 24;
                    int b = 10 - col * 1;
                    g.setColor(r, gg, b);
                    int leftW = canvas.measureText(canvas.iconForAction(13), canvas.getFont(2));
                    int rightPad = 8;
                    int width = leftW + rightPad + spriteSheet.getWidth(421, 0) + spriteSheet.getWidth(422, 0);
                    int x = canvas.getWidth() - width;
                    int y = spriteSheet.getHeight(421, 0) - 1;
                    g.drawRect(x, canvas.getHeight() - y, canvas.getWidth() - x - 1, y - 1);
                    g.drawRect(x + 1, canvas.getHeight() - y + 1, canvas.getWidth() - x - 3, y - 3);
                }
            }
            int barW = 0;
            barW = canvas.sprites.getWidth(595, 0);
            // Coin count is drawn centred at the bottom on every bottom-bar repaint.
            drawItem(g, canvas.sprites, 595, canvas.centerX(), canvas.getHeight() - 3);
            drawItem(g, canvas.sprites, 512, canvas.centerX() + barW, canvas.getHeight() - 1 - 3);
            String scoreStr = "" + GameScreen.coins;
            canvas.drawString(g, scoreStr, canvas.getFont(2), canvas.centerX() + barW + 4, canvas.getHeight() - 3, 36);
            // Only bit 1 is cleared; the other HUD bits belong to paintHud.
            dirtyFlags &= ~1;
        }
    }

    public final void showHud() {
        hudVisible = true;
    }

    public final void hideHud() {
        hudVisible = false;
    }

    public final void updateHud() {
        // Once shown the prompt stays until hideHud; it appears when coins pass 10 or health falls
        // below a third.
        if (hudVisible) {
            return;
        }
        if (GameScreen.coins > 10) {
            showHud();
        } else if (player.health < player.maxHealth / 3) {
            showHud();
        }
    }

    public final void drawWorld(Graphics g) {
        // Draw order matters: map, ring markers, depth-sorted objects, then overlays that must sit
        // above the objects, and the HUD last.
        g.setClip(0, 28, canvas.getWidth(), canvas.getHeight() - 28 - 18);
        tileMap.render(g);
        drawRings(g);
        drawEntities(g);
        // While player.attackPending is set outside scenes, a red border replaces the background
        // effects and the plane image.
        if (player.attackPending && state3 != 2) {
            if (!drawBorder(g)) {
                int screenW = canvas.getWidth();
                int screenH = canvas.getHeight();
                g.setColor(16711680);
                g.fillRect(0, 28, screenW, screenH - 28 - 18);
            }
        } else {
            drawBackground(g);
            // The plane image is drawn while its bottom edge is still below world Y 0.
            if (backdropImage2 != null && (backdropOffset >> 16) + backdropImage2.getHeight() > 0) {
                drawMarker(g);
            }
        }
        drawSparks(g);
        // Targeting marks and health bars are hidden during the final fade (state 7).
        if (state3 != 7) {
            paintTargeting(g);
        }
        drawEffects(g);
        drawLines(g);
        if (state3 != 7) {
            drawHealthBars(g);
        }
        if (fading) {
            drawFadeBars(g);
        }
        paintHud(g);
        // Any stored canvas error is written over the world in cyan.
        if (GameCanvas.lastError != null) {
            g.setColor(65535);
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            g.drawString(GameCanvas.lastError, 10, 50, 0);
        }
    }

    public final void drawEntities(Graphics g) {
        // Sorting first makes lower objects draw over higher ones.
        sortSpritesByY();
        GameObject[] list = allObjects;
        for (int i = 0; i < list.length; i++) {
            GameObject e = list[i];
            if (!(!e.active || !e.visible)) {
                e.render(g);
            }
        }
    }

    public final void setupActor(int textIndex) {
        Viewport vp = tileMap.getLayer(levelIndex);
        // The player is frozen and input tracking reset so the scene starts from a clean state.
        player.setState(0);
        resetTimers();
        actor = vp.createActor(textIndex);
        actor.sprites = canvas.sprites;
        actor.audio = canvas.audio;
        // The scene starts at the centre of the current view, in whole pixels.
        actor.setPosition((vp.scrollX >> 16) + (vp.width >> 1), (vp.scrollY >> 16) + (vp.height >> 1));
        // clampCamera computes where play will put the camera, so the scene can pan back there
        // when it ends.
        clampCamera();
        actor.setOffset((actorOffsetX >> 16) + (vp.width >> 1), (actorOffsetY >> 16) + (vp.height >> 1));
        actor.setPanBack(true);
        // Some scenes hide the player.
        player.visible = actor.showsPlayer();
        BitmapFont font = canvas.getFont(2);
        actorAnimId = actor.getCaptionId();
        // Caption id -1 means no caption; others are laid out 20 px narrower than the screen.
        if (actorAnimId != -1) {
            canvas.layoutText(actorAnimId, font, canvas.getWidth() - 20);
        }
        setState3(2);
    }

    public final void updateActor(int dt) {
        actor.update(dt);
        if (actor.isFinished()) {
            if (state3 == 2) {
                // Scenes with loops left, or with caption 0, replay from the start; otherwise soft
                // key 11 is offered to close it.
                if (actor.loops > 1 || actorAnimId == 0) {
                    actor.loops = 1;
                    actor.restart();
                    player.visible = actor.showsPlayer();
                } else {
                    canvas.setSoftKeys(11, 2);
                    addFlags((byte) 1);
                }
            }
        }
        updateEffects(dt);
        // When the scene moves to another caption the text is laid out again.
        if (actorAnimId != actor.getCaptionId()) {
            BitmapFont font = canvas.getFont(2);
            actorAnimId = actor.getCaptionId();
            if (actorAnimId != -1) {
                canvas.layoutText(actorAnimId, font, canvas.getWidth() - 20);
            }
        }
        // keep the view centred on the actor, clamped to the level bounds
        int ax = actor.getX();
        int ay = actor.getY();
        Viewport vp = tileMap.getLayer(levelIndex);
        int w = vp.width;
        int h = vp.height;
        // Example: actor at x 300 with a 176 px view gives cx = 212, limited to minX and to map
        // width minus view width.
        int cx = ax - (w >> 1);
        int cy = ay - (h >> 1);
        if (cx < vp.minX) {
            cx = vp.minX;
        } else {
            int maxX = vp.tileToPixel(vp.columns) - w;
            if (cx > maxX) {
                cx = maxX;
            }
        }
        if (cy < vp.minY) {
            cy = vp.minY;
        } else {
            int maxY = vp.tileToPixel(vp.rows) - h;
            if (cy > maxY) {
                cy = maxY;
            }
        }
        vp.scrollX = cx << 16;
        vp.scrollY = cy << 16;
        // The scene ends once the actor has left, or when it finishes and closes by itself; only
        // state 2 hands over to checkGoal.
        if (actor.hasLeft() || actor.closesByItself() && actor.isFinished()) {
            if (state3 == 2) {
                checkGoal();
            }
        }
    }

    public final void checkGoal() {
        Viewport vp = tileMap.getLayer(levelIndex);
        short[] data = vp.zones;
        int goalFrame = data[currentUnit * 11 + 9];
        // An ending scene equal to the section's outro (zone offset 9) moves to the next section;
        // any other scene resumes play.
        if (actor.sceneIndex == goalFrame) {
            nextStage();
        } else {
            setState3(3);
        }
        if (state3 == 3) {
            // Play resumes with the camera already on its goal instead of panning from the scene's
            // view.
            snapCamera();
        }
        player.visible = true;
    }

    public final void setTarget(GameObject target) {
        // A null target in state 5 ends the follow: the goal is recomputed and onTick restores
        // savedMode once the camera arrives.
        if (null == target && state3 == 5) {
            this.target = null;
            clampCamera();
            return;
        }
        // Following starts only from play-like states and only while the player can still act; the
        // bars close in during the follow.
        if (isBusy()) {
            if (!player.isDead()) {
                if (!player.isBlocked()) {
                    this.target = target;
                    savedMode = state3;
                    setState3(5);
                    fadeIn();
                }
            }
        }
    }

    public final void manMortar(GameObject obj) {
        if (null != obj) {
            // Only kind 31 objects can be manned, and only from normal play.
            if (obj.typeId == 31) {
                if (state3 == 3) {
                    if (!player.isDead()) {
                        if (!player.isBlocked()) {
                            grabbedObject = obj;
                            obj.setState(1);
                            obj.pose.play(570, true, true);
                            player.setState(0);
                            player.visible = false;
                            // place the player against the object, one pixel off its edge
                            int py = obj.posY;
                            // Puts the player so its hit box ends one pixel left of the mortar's
                            // box.
                            int px = obj.posX + (obj.bboxX - player.hitLeft - player.hitWidth << 16) - 65536;
                            player.setPosition(px, py);
                            player.setDirection((byte) 0);
                            prevDragY = prevDragX = offsetY = offsetX = 0;
                            // Shells left in this mortar; an empty mortar starts the 5000 ms
                            // reload.
                            ammoCount = ((Missile) obj).ammo;
                            bonusTimer = -1;
                            if (ammoCount <= 0) {
                                bonusTimer = 5000;
                            }
                            hitTimer = -1;
                            // Cursor drawn at the aim point by paintTargeting in state 12.
                            cursorSprite.play(25, true, true);
                            setState3(12);
                            resetTimers();
                            // 56 = bits 8, 16 and 32: clear and redraw the ammo row and the weapon
                            // icon.
                            addFlags((byte) 56);
                        }
                    }
                }
            }
        }
    }

    /**
     * Leave the mortar.
     */
    public final void leaveMortar() {
        player.visible = true;
        ((Missile) grabbedObject).ammo = ammoCount;
        grabbedObject.setState(1);
        grabbedObject.pose.play(348, true, true);
        grabbedObject = null;
        // The camera then moves back to the player with the faster acceleration.
        gameOver = true;
        setState3(3);
    }

    /**
     * Aim and fire the manned mortar.
     */
    public final void updateMortar(int delta) {
        if (player.isBlocked() || player.isDead()) {
            leaveMortar();
            return;
        }

        // A requested shot is dropped unless both the shot gap and the reload have run out.
        if (wantsAction) {
            if (hitTimer < 0 && bonusTimer < 0) {
                shootAt(offsetX2 + offsetX, offsetY2 + offsetY);
            }
            wantsAction = false;
        }

        cursorSprite.update(delta);
        // Aim moves with direction keys, sways up to 32 px (0x200000) and stays 10 px inside the
        // section.
        moveForward(delta, false);
        updateOffsets(delta, 0x200000, 1024, 4096, 0, 768);
        clampToBounds(0xa0000);
    }

    /**
     * Update logic for targeting mode and selection.
     */
    public final void updateTargeting(int delta) {
        Weapon unit = player.currentUnit;
        // cooling is true while the weapon's fire delay since the last shot has not passed.
        boolean cooling = startTime2 - lastActionTime < unit.fireDelay;
        if (wantsAction && !cooling && !player.isDying()) {
            if (!player.isStunned() && (unit.infinite || unit.remaining > 0)) {
                lastActionTime = startTime2;
                player.faceTowards(offsetX2, offsetY2);
                player.startAttack();
                fireRifleShot();
                // Recoil lifts the aim by 32 px; the sway pulls it back over the next ticks.
                offsetY -= 0x200000;
            }
            wantsAction = false;
            return;
        }

        boolean moved = moveForward(delta, false);
        if (moved) {
            int px = player.posX;
            int py = player.posY;
            // 0x12c0000 is 300 px: the aim stays within 300 px of the player on each axis.
            if (px + 0x12c0000 < offsetX2) {
                offsetX2 = px + 0x12c0000;
            }
            if (px - 0x12c0000 > offsetX2) {
                offsetX2 = px - 0x12c0000;
            }
            if (py + 0x12c0000 < offsetY2) {
                offsetY2 = py + 0x12c0000;
            }
            if (py - 0x12c0000 > offsetY2) {
                offsetY2 = py - 0x12c0000;
            }
        }

        // Smaller sway than the mortar, and the aim stays 15 px inside the section.
        updateOffsets(delta, 0x100000, 512, 2048, 0, 512);
        clampToBounds(0xf0000);

        targetIndex = -1;
        // Scans from the last slot down and selects the first live, visible object under the aim
        // point with a clear line from the player.
        for (int i = actors.length - 1; i >= 0; i--) {
            GameObject go = actors[i];
            if (go == null || !go.active || !go.visible || go.isBlocked() || go.isDead()) {
                continue;
            }
            if (!go.overlaps((offsetX2 + offsetX) >> 16, (offsetY2 + offsetY) >> 16, 1, 1)) {
                continue;
            }
            int tx = go.posX;
            int ty = go.posY;
            int px = player.posX;
            int py = player.posY;
            boolean blocked = tileMap.getLayer(levelIndex).isObstructed(px, py, tx, ty, 4);
            if (!blocked) {
                targetIndex = i;
                aimX = tx;
                aimY = ty;
                break;
            }
        }

        player.faceTowards(offsetX2, offsetY2);
    }

    /**
     * Attach the player to the given unit and aim around it.
     */
    public final void manGun(GameObject target) {
        // Only kind -16 can be manned as a mounted gun.
        if (target == null || target.typeId != -16) {
            return;
        }

        targetUnit = target;
        offsetX = 0;
        offsetY = 0;
        waitTimer = -1;

        // direction * 51472 converts a 0..7 facing to radians in 16.16 (51472 = pi/4); the aim
        // starts 40 px out along it.
        baseAngle = target.direction * 51472;
        targetIndex = -1;
        targetAngle = baseAngle;
        targetSpeed = 0x280000;

        offsetX2 = targetUnit.posX + MathUtil.mul(targetSpeed, MathUtil.cos(targetAngle));
        offsetY2 = targetUnit.posY + MathUtil.mul(targetSpeed, MathUtil.sin(targetAngle));

        player.restorePrevious();
        player.setState(0);
        player.visible = false;

        int tx = target.posX;
        // The player is placed so its hit box ends one pixel above the gun's box.
        int ty = target.posY + ((target.bboxY - player.hitTop - player.hitHeight) << 16) - 0x10000;
        int zero = 0;
        target.pose.play(563, false, true);
        target.setLift(40);
        player.setPosition(tx, ty);
        setState3(13);
    }

    /**
     * Cancel the unit selection.
     */
    public final void leaveGun() {
        player.visible = true;
        targetUnit.pose.play(329, true, true);
        targetUnit.setLift(0);
        targetUnit = null;
        gameOver = true;
        setState3(3);
    }

    /**
     * Mounted gun: fires one shot each 100 ms tick while fire is held.
     */
    public final void onTargetWaitExpired() {
        // Called at most once per 100 ms by updateGun, which sets the fire rate.
        if (wantsAction) {
            fireMountedGun();
        }
    }

    /**
     * Update the aim around the attached unit.
     */
    public final void updateGun(int delta) {
        Character hero = player;
        GameObject target = targetUnit;
        if (hero.isBlocked() || hero.isDead()) {
            leaveGun();
            return;
        }

        // -1 fires on the first tick after manning; afterwards the timer is reloaded with 100 ms
        // each time it passes below zero.
        if (waitTimer < 0) {
            onTargetWaitExpired();
            waitTimer = 100;
        } else {
            waitTimer -= delta;
        }

        int x = target.pose.spriteId;
        int y = target.pose.frame;
        SpriteSheet img;
        // If the gun's current frame has an anchor, a muzzle effect is queued there every tick.
        if ((img = spriteSheet).getAnchorCount(x, y) != 0) {
            int dx = img.getAnchorX(x, y, 0);
            int dy = img.getAnchorY(x, y, 0);
            addEffect((target.posX >> 16) + dx, (target.posY >> 16) + dy, 0);
        }

        boolean moved = moveForward(delta, true);
        if (moved) {
            // Angles are 16.16 fixed-point radians: 0xC910 = pi/4, 0x6487F = 2*pi.
            int cap = baseAngle + 0xC910;
            int floor = baseAngle - 0xC910;
            // Aim is held within pi/4 either side of the gun's facing.
            if (targetAngle > cap) {
                targetAngle = cap;
            } else if (targetAngle < floor) {
                targetAngle = floor;
            }

            int current = targetAngle;
            if (current >= 0x6487F) {
                current -= 0x6487F;
            } else if (current < 0) {
                current += 0x6487F;
            }
            // A zero or negative distance would give no aim direction, so it is set to one pixel.
            if (targetSpeed <= 0) {
                targetSpeed = 0x10000;
            }

            int vx = MathUtil.mul(MathUtil.cos(current), targetSpeed);
            int vy = MathUtil.mul(MathUtil.sin(current), targetSpeed);
            offsetX2 = target.posX + vx;
            offsetY2 = target.posY + vy;
            clampToBounds(0xf0000);

            int f = MathUtil.atan2(vy, vx);
            if (f < 0) {
                f = current + 0x6487F;
            }
            // Adding pi/16 and dividing by pi/8 rounds the angle to one of 16 sectors; pi/2 gives
            // (102944 + 12868) / 25736 = 4, pose 563. Sectors 9 to 15 keep the current pose.
            f = MathUtil.div(f + 0x3244, 0x6488);
            f >>= 16;
            if ((f &= 0xf) < 9) {
                int[] arr = {561, 562, 564, 565, 563, 566, 567, 569, 568};
                target.pose.play(arr[f], false, true);
            }
        }
    }

    /**
     * Shift the world coordinates based on movement state.
     */
    public final boolean moveForward(int delta, boolean useTarget) {
        int s = 0;
        int as = 0;
        // Speed per millisecond in 16.16 by gesture: press 1024, hold 8192, tap 2048; holding for
        // 50 ms moves 8192 * 50 = 409600, about 6.25 px.
        switch (gestureKind) {
            case 1:
                s = 1024;
                break;
            case 2:
                s = 8192;
                break;
            case 3:
                s = 2048;
                break;
            case 0:
                s = 0;
                as = 0;
                break;
        }
        // For the gun the angular step is speed / distance, so the aim point moves about as fast
        // at any distance.
        if (targetSpeed > 0) {
            as = MathUtil.div(s, targetSpeed);
        }
        // Returns false without moving when no direction is held or tapped.
        if (s <= 0 && as <= 0) {
            return false;
        }

        int x = offsetX2;
        int y = offsetY2;
        if (useTarget) {
            x = targetAngle;
            y = targetSpeed;
        }

        int ndx = s * delta;
        int ndy = s * delta;
        // With useTarget, x is the angle and y the distance, so left and right turn the aim and up
        // and down change its reach.
        if (useTarget) {
            ndx = -(as * delta);
        }

        switch (heading) {
            case 0:
                x += ndx;
                break;
            case 1:
                x += ndx;
                y += ndy;
                break;
            case 2:
                y += ndy;
                break;
            case 3:
                x -= ndx;
                y += ndy;
                break;
            case 4:
                x -= ndx;
                break;
            case 5:
                x -= ndx;
                y -= ndy;
                break;
            case 6:
                y -= ndy;
                break;
            case 7:
                x += ndx;
                y -= ndy;
                break;
        }

        if (useTarget) {
            targetAngle = x;
            targetSpeed = y;
        } else {
            offsetX2 = x;
            offsetY2 = y;
        }
        return true;
    }

    /**
     * Apply jitter to the camera offsets.
     */
    public final void updateOffsets(int delta, int limit, int spd1, int spd2, int rx, int ry) {
        // Sway: the offset moves by velocity * delta and bounces back at plus or minus limit.
        offsetX += prevDragX * delta;
        if (offsetX > limit) {
            prevDragX = -spd1;
        } else if (offsetX < -limit) {
            prevDragX = spd1;
        }
        offsetY += prevDragY * delta;
        if (offsetY > limit) {
            prevDragY = -spd1;
        }
        if (offsetY < -limit) {
            prevDragY = spd1;
        }

        // The velocity drifts by a random step toward the centre, capped at plus or minus spd2, so
        // the sway keeps wandering.
        if (offsetX > 0) {
            prevDragX -= super.canvas.randomRange(rx, ry);
            if (prevDragX < -spd2) {
                prevDragX = -spd2;
            }
        } else {
            prevDragX += super.canvas.randomRange(rx, ry);
            if (prevDragX > spd2) {
                prevDragX = spd2;
            }
        }
        if (offsetY > 0) {
            prevDragY -= super.canvas.randomRange(rx, ry);
            if (prevDragY < -spd2) {
                prevDragY = -spd2;
            }
        } else {
            prevDragY += super.canvas.randomRange(rx, ry);
            if (prevDragY > spd2) {
                prevDragY = spd2;
            }
        }
    }

    /**
     * Keep the cursor within the current area's bounds.
     */
    public final void clampToBounds(int margin) {
        int idx = currentUnit * 11;
        short[] bounds = tileMap.getLayer(levelIndex).zones;
        // Section bounds from zones, inset by margin; the aim point is pushed back inside.
        int left = (bounds[idx] << 16) + margin;
        int right = (bounds[idx + 2] << 16) - margin;
        int top = (bounds[idx + 1] << 16) + margin;
        int bottom = (bounds[idx + 3] << 16) - margin;
        if (left > offsetX2) {
            offsetX2 = left;
        }
        if (right < offsetX2) {
            offsetX2 = right;
        }
        if (top > offsetY2) {
            offsetY2 = top;
        }
        if (bottom < offsetY2) {
            offsetY2 = bottom;
        }
    }

    /**
     * Main HUD rendering method.
     */
    public final void paintHud(Graphics graphics) {
        int width = super.canvas.getWidth();
        // The caller's clip is saved and put back at the end because each HUD part sets its own
        // clip.
        int clipX = graphics.getClipX();
        int clipWidth = graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();

        graphics.setClip(0, 0, width, 28);
        SpriteSheet s = super.canvas.sprites;
        int leftWidth = s.getWidth(426, 0);
        int leftHeight = s.getHeight(426, 0);
        int rightWidth = s.getWidth(414, 0);

        // xAt is where the bars start after the left box and its cap; wDiff is the width between
        // the two caps.
        int xAt = leftWidth + s.getWidth(423, 0);
        int wDiff = width - xAt - (rightWidth + s.getWidth(424, 0));
        int limit = xAt + wDiff;

        // Bit 2 repaints the frame of the top strip, then clears itself.
        if ((dirtyFlags & 2) == 2) {
            dirtyFlags &= -3;
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, 28);

            s.drawFrame(graphics, 426, 0, 0, 6);
            s.drawFrame(graphics, 423, 0, leftWidth, 6);
            s.drawFrame(graphics, 424, 0, width - rightWidth, 6);

            graphics.setClip(0, 0, width, 19);
            s.drawFrame(graphics, 423, 0, leftWidth, 0);
            s.drawFrame(graphics, 424, 0, width - rightWidth, 0);
            graphics.setClip(0, 0, width, 28);

            graphics.setColor(0x6c3430);
            graphics.drawLine(xAt, 1, limit, 1);
            graphics.setColor(0x5f2021);
            graphics.drawLine(xAt, 2, limit, 2);
            graphics.setColor(0x7c2a2b);
            graphics.drawLine(xAt, 27, limit, 27);
            graphics.setColor(0xc04043);
            graphics.drawLine(xAt, 26, limit, 26);
            graphics.setColor(0x5f2021);
            graphics.drawLine(xAt, 25, limit, 25);
        }

        if ((dirtyFlags & 4) == 4) {
            // The heart icon turns to its warning frame below a third of max health.
            if (((GameObject) player).health < ((GameObject) player).maxHealth / 3) {
                iconSprite.play(413, false, true);
            } else {
                iconSprite.play(414, false, true);
            }
            s.drawAnimation(graphics, iconSprite, width, 4);
        }

        int gridX = xAt + 1;
        int gridWidth = wDiff - 2;
        int gridY = gridX;

        if ((dirtyFlags & 4) == 4) {
            // Example: 100 px bar, health 37 of 120 gives 30 px; at least 1 px while alive, 0 when
            // dead or blocked.
            int fillW = gridWidth * ((GameObject) player).health / ((GameObject) player).maxHealth;
            if (player.isBlocked() || player.isDead()) {
                fillW = 0;
            } else if (fillW < 1) {
                fillW = 1;
            }

            graphics.setColor(0x930000);
            graphics.fillRect(gridX, 5, gridWidth, 1);
            graphics.setColor(0xa40000);
            graphics.fillRect(gridY, 6, gridWidth, 1);
            graphics.setColor(0xba0000);
            graphics.fillRect(gridY, 7, gridWidth, 1);
            graphics.setColor(0xcb0000);
            graphics.fillRect(gridY, 8, gridWidth, 2);

            // A bar that is not full blinks white every 200 ms.
            if (fillW != gridWidth && (elapsedTicks / 200 & 1) == 1) {
                graphics.setColor(0xdddddd);
                graphics.fillRect(gridX, 5, fillW, 5);
            } else {
                graphics.setColor(0x009300);
                graphics.fillRect(gridX, 5, fillW, 1);
                graphics.setColor(0x00a400);
                graphics.fillRect(gridY, 6, fillW, 1);
                graphics.setColor(0x00ba00);
                graphics.fillRect(gridY, 7, fillW, 1);
                graphics.setColor(0x00cb00);
                graphics.fillRect(gridY, 8, fillW, 2);
                // Bit 4 is cleared only when the bar is full, or above a third while the shield is
                // locked, so a low bar keeps blinking.
                if (fillW >= gridWidth || (fillW >= gridWidth / 3 && !GameScreen.shieldUnlocked)) {
                    dirtyFlags &= -5;
                }
            }

            graphics.setColor(0x434a51);
            graphics.fillRect(gridX, 11, gridWidth, 5);

            // Shield is measured against max health, on the same scale as the health bar.
            int shield = gridWidth * player.shieldEnergy / ((GameObject) player).maxHealth;
            graphics.setColor(0x073485);
            graphics.fillRect(gridX, 11, shield, 1);
            graphics.fillRect(gridX, 15, shield, 1);
            graphics.setColor(0x069af0);
            graphics.fillRect(gridX, 12, shield, 1);
            graphics.setColor(0x007fe4);
            graphics.fillRect(gridX, 13, shield, 1);
            graphics.setColor(0x035bf1);
            graphics.fillRect(gridX, 14, shield, 1);
        }

        // Bit 8 blanks the ammo strip and requests the airstrike counter (64) to be drawn on it
        // again.
        if ((dirtyFlags & 8) == 8) {
            dirtyFlags |= 64;
            dirtyFlags &= -9;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(xAt, 16, wDiff, 9);
        }

        if ((dirtyFlags & 64) == 64) {
            dirtyFlags &= -65;
            int itemX = xAt + wDiff - 3 - 11 - s.getWidth(507, 0);
            drawItem(graphics, s, 507, itemX, 17);
            int levelX = itemX + (s.getWidth(507, 0) + 2);
            graphics.setColor(0xc04043);
            graphics.fillRect(levelX, 17, 11, 7);
            s.drawFrame(graphics, 411, getAirstrikeCount(), levelX, 17);
        }

        // Ammo row: mortar shells, newly gained charges of weapon 5 or 4 blinking, or the current
        // weapon's rounds.
        if ((dirtyFlags & 16) == 16) {
            int drawX = xAt + 1;
            int icon = 402;
            int clr = -1;
            int spacing = 1;
            int pos = 1;
            int available = 0;
            int count;
            int filled;
            if (state3 == 12) {
                dirtyFlags &= -17;
                icon = 403;
                count = 3;
                filled = ammoCount;
                clr = -1;
                if (filled < 0) {
                    filled = 0;
                }
            } else if (cooldownB != -1) {
                icon = 406;
                spacing = 3;
                if ((elapsedTicks / 250 & 1) == 1) {
                    pos = 0;
                }
                count = super.canvas.getWeapon(5).maxCount;
                available = super.canvas.getWeapon(5).getCount();
                // filled is the charges held before the pickup, so only the gained ones blink.
                filled = available - cooldownB;
            } else if (cooldownA != -1) {
                icon = 404;
                spacing = 3;
                if ((elapsedTicks / 250 & 1) == 1) {
                    pos = 2;
                }
                count = super.canvas.getWeapon(4).maxCount;
                available = super.canvas.getWeapon(4).getCount();
                filled = available - cooldownA;
            } else {
                // The weapon's own rounds are static, so the bit is cleared after one paint.
                dirtyFlags &= -17;
                switch (player.currentUnit.type) {
                    case 0:
                        drawX += 12;
                        clr = 0xc04043;
                        break;
                    case 1:
                        drawX += 12;
                        icon = 405;
                        clr = 0xfff200;
                        break;
                    case 2:
                        drawX += 12;
                        clr = 0xcb00;
                        break;
                    case 3:
                        drawX += 12;
                        clr = 0xc8ff;
                        break;
                    case 4:
                        icon = 404;
                        spacing = 3;
                        break;
                    case 5:
                        icon = 406;
                        break;
                }
                count = player.currentUnit.maxCount;
                filled = player.currentUnit.remaining;
            }

            // Coloured badge with frame 411: its last frame for unlimited ammo, else the weapon's
            // icon frame.
            if (clr != -1) {
                graphics.setColor(clr);
                graphics.fillRect(gridY, 17, 11, 7);
                int v4 = s.getFrameCount(411) - 1;
                if (player.currentUnit.infinite || GameScreen.speedUnlocked) {
                    s.drawFrame(graphics, 411, v4, gridY, 17);
                } else {
                    s.drawFrame(graphics, 411, player.currentUnit.getIconFrame(), gridY, 17);
                }
            }

            // Filled icons use frame 0, blinking gained ones frame pos and empty slots frame 1, up
            // to count.
            int w4 = s.getWidth(icon, 0) + spacing;
            int n8;
            for (n8 = 0; n8 < filled; n8++) {
                s.drawFrame(graphics, icon, 0, drawX, 17);
                drawX += w4;
            }
            if (cooldownA != -1 || cooldownB != -1) {
                for (; n8 < available; n8++) {
                    s.drawFrame(graphics, icon, pos, drawX, 17);
                    drawX += w4;
                }
            }
            for (; n8 < count; n8++) {
                s.drawFrame(graphics, icon, 1, drawX, 17);
                drawX += w4;
            }
        }

        // In the mortar the weapon box shows the shell icon, or a reload dial during the 5000 ms
        // reload.
        if (state3 == 12 && (dirtyFlags & 32) != 0) {
            xAt = leftWidth >> 1;
            int yAt = (leftHeight >> 1) + 3;
            graphics.setClip(0, 3, leftWidth, leftHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 3, leftWidth, leftHeight);

            if (bonusTimer >= 0) {
                int w4 = spriteSheet.getFrameCount(415) - 1 << 8;
                // Dial frame = elapsed reload share of the frame count, in 8-bit fixed point; with
                // 7 frames and 2500 ms left, (2500 * 1536 / 5000) >> 8 = 3.
                s.drawFrame(graphics, 415, (5000 - bonusTimer) * w4 / 5000 >> 8, xAt + 9, yAt);
                messageBox.play(418, false, true);
                s.drawAnimation(graphics, messageBox, xAt + 9, yAt);
                s.drawFrame(graphics, 455, 1, xAt, yAt);
            } else {
                dirtyFlags &= -33;
                s.drawAnimated(graphics, 455, xAt, yAt);
            }
        } else if ((dirtyFlags & 32) == 32) {
            xAt = leftWidth >> 1;
            int yAt = (leftHeight >> 1) + 3;
            graphics.setClip(0, 3, leftWidth, leftHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 3, leftWidth, leftHeight);

            int icon = player.currentUnit.type;
            // A recharging flare (type 5 with fireCooldown running) shows the recharge dial below
            // instead.
            if (player.currentUnit.type != 5 || fireCooldown < 0) {
                // While stunned after firing, a dial shows (refill - stunTicks) / refill of the
                // weapon's refill time.
                if (player.isStunned() && icon != 4 && attackTimer == -1 && messageTimer == -1
                        && cooldownA == -1 && cooldownB == -1) {
                    int w9 = spriteSheet.getFrameCount(415) - 1 << 16;
                    s.drawFrame(graphics, 415, (player.currentUnit.refill - player.stunTicks) * w9
                            / player.currentUnit.refill >> 16, xAt, yAt);
                    if (messageBox.visible) {
                        s.drawAnimation(graphics, messageBox, xAt, yAt);
                    }
                } else {
                    dirtyFlags &= -33;
                    int yAt2 = yAt;
                    int n8;
                    // The picked-up item's icon is shown in place of the weapon, except sprite
                    // 545.
                    if (pendingIcon < 0 || pendingIcon == 545) {
                        switch (icon) {
                            case 0:
                                n8 = 425;
                                break;
                            case 1:
                            default:
                                n8 = 546;
                                break;
                            case 3:
                                n8 = 542;
                                break;
                            case 2:
                                n8 = 533;
                                break;
                            case 4:
                                n8 = 538;
                                break;
                            case 5:
                                n8 = 456;
                                break;
                        }
                    } else {
                        n8 = pendingIcon;
                    }

                    // During a weapon switch the new icon slides down by leftHeight * cooldown2 /
                    // 450 and the previous weapon is drawn one box above it.
                    if (cooldown2 != -1) {
                        yAt2 = yAt + leftHeight * cooldown2 / 450;
                        addFlags((byte) 32);
                    }

                    // After a pickup the icon blinks every 125 ms for messageTimer.
                    if (messageTimer != -1 && pendingIcon != 545) {
                        if ((messageTimer / 125 & 1) == 1) {
                            s.drawFrame(graphics, n8, 1, xAt, yAt2);
                        }
                        addFlags((byte) 32);
                    } else {
                        switch (icon) {
                            case 0:
                                s.drawFrame(graphics, n8, 0, xAt, yAt2);
                                break;
                            case 5:
                                s.drawAnimated(graphics, n8, xAt, yAt2);
                                addFlags((byte) 32);
                                break;
                            default:
                                s.drawFrame(graphics, n8, 1, xAt, yAt2);
                                break;
                        }
                    }

                    if (cooldown2 != -1) {
                        switch (player.previousSlot) {
                            case 0:
                                s.drawFrame(graphics, 425, 0, xAt, yAt2 - leftHeight);
                                break;
                            case 1:
                                s.drawFrame(graphics, 546, 1, xAt, yAt2 - leftHeight);
                                break;
                            case 2:
                                s.drawFrame(graphics, 533, 1, xAt, yAt2 - leftHeight);
                                break;
                            case 3:
                                s.drawFrame(graphics, 542, 1, xAt, yAt2 - leftHeight);
                                break;
                            case 4:
                                s.drawFrame(graphics, 538, 1, xAt, yAt2 - leftHeight);
                                break;
                            case 5:
                                s.drawFrame(graphics, 456, 1, xAt, yAt2 - leftHeight);
                                break;
                        }
                    }

                    // A red cross marks a weapon that cannot be used.
                    if (!player.currentUnit.isAvailable()) {
                        graphics.setColor(0xc04043);
                        graphics.drawLine(0, 0, leftWidth, leftHeight);
                        graphics.drawLine(0, leftHeight, leftWidth, 0);
                    }
                }
            } else {
                // Flare recharge dial over 15000 ms.
                int w4 = spriteSheet.getFrameCount(415) - 1 << 8;
                s.drawFrame(graphics, 415, (15000 - fireCooldown) * w4 / 15000 >> 8, xAt + 9, yAt);
                messageBox.play(418, false, true);
                s.drawAnimation(graphics, messageBox, xAt + 9, yAt);
                s.drawFrame(graphics, 456, 1, xAt, yAt);
            }

            if (attackTimer != -1 && pendingIcon != -1) {
                graphics.setClip(clipX, 0, clipWidth, super.canvas.getHeight() - 18);
                s.drawFrame(graphics, 426, 0, 0, 6);
                int v4 = xAt;
                int n8 = yAt;
                if (pendingIcon == 545) {
                    v4 = super.canvas.centerX();
                    n8 = super.canvas.getHeight();
                }
                // The icon moves from the pickup's screen position (attackTimer 800) to the weapon
                // box (0); sprite 545 flies to the bottom centre instead.
                int w4 = (screenX - v4) * attackTimer / 800;
                v4 += w4;
                w4 = (screenY - n8) * attackTimer / 800;
                s.drawAnimated(graphics, pendingIcon, v4, n8 + w4);
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (effectIndex != -1) {
            projectiles[effectIndex].render(graphics);
        }

        int flag;
        // The collectible counter shows only in sections whose bit is set in levelData column 9
        // and while the count is positive.
        if (((flag = levelData[super.canvas.level][9]) & 1 << currentUnit) != 0 && bonusCount > 0
                && bonusIcon > 0) {
            int boxX = super.canvas.getWidth() - 30;
            int boxY = super.canvas.getHeight() - 18 - 25;
            int textY = boxY + 5;
            int textX = boxX + 15;
            graphics.setColor(0);
            graphics.fillRect(boxX, boxY, 30, 10);

            BitmapFont f = super.canvas.getFont(2);
            byte[] text = super.canvas.encodeString("X" + bonusCount);
            f.draw(graphics, text, 0, text.length, textX, textY, 6);
            s.drawFrame(graphics, bonusIcon, 0, boxX, textY);
        }
    }

    public final void drawHealthBars(Graphics g) {
        Viewport v = tileMap.getLayer(levelIndex);
        int ox = v.originX;
        int oy = v.originY;
        int cx = v.scrollX, cy = v.scrollY;

        // Health bars are drawn for live hostile units with a positive max health that report
        // neither isDead nor isHurt.
        for (int i = 0; i < enemies.length; i++) {
            Unit enemy = enemies[i];
            if (!enemy.active) continue;
            if (!enemy.isHostile()) continue;
            if (enemy.isDead()) continue;
            if (enemy.isHurt()) continue;
            if (enemy.maxHealth <= 0) continue;
            if (enemy.health <= 0) continue;
            int barOffset = 10;
            if (enemy.isMounted()) {
                barOffset = -15;
            }
            // 20 px bar; health 30 of 80 fills 7 px. Mounted units get the bar above them instead
            // of below.
            int filledW = enemy.health * 20 / enemy.maxHealth;
            int emptyW = 20 - filledW;
            int screenX = (enemy.posX >> 16) - (cx >> 16);
            int screenY = (enemy.posY >> 16) - (cy >> 16);
            g.setColor(0xcc00);
            g.fillRect(ox + screenX - 10, oy + screenY + barOffset, filledW, 3);
            g.setColor(0x990000);
            g.fillRect(ox + screenX - 10 + filledW, oy + screenY + barOffset, emptyW, 3);
            g.setColor(0x000000);
            g.drawRect(ox + screenX - 10 - 1, oy + screenY + barOffset - 1, 21, 4);
            int waitTime = enemy.getWaitTime();
            if (waitTime != 0) {
                int bx = ox + screenX;
                int by = oy + screenY - 7;
                int maxFrame = spriteSheet.getFrameCount(412) - 1;
                // A waiting unit shows dial 412 advanced by stateTime / waitTime.
                int progress = enemy.stateTime * (maxFrame << 16) / waitTime;
                spriteSheet.drawFrame(g, 412, progress >> 16, bx, by);
            }
        }
    }
    public final void renderFrame(Graphics g) {
        g.setClip(0, 28, canvas.getWidth(), canvas.getHeight() - 28 - 18);
        tileMap.render(g);
        // Scenes either show all objects, or only objects of type 0 plus type 1 once the scene
        // reports ready.
        if (actor.showsAllObjects()) {
            drawEntities(g);
        } else {
            sortSpritesByY();
            for (int i = 0; i < allObjects.length; i++) {
                if (!allObjects[i].active) continue;
                if (!allObjects[i].visible) continue;
                if (allObjects[i].typeId == 0
                    || (actor.isReady() && allObjects[i].typeId == 1)) {
                    allObjects[i].render(g);
                }
            }
        }
        drawBackground(g);
        Viewport v = tileMap.getLayer(levelIndex);
        // Scene coordinates are world pixels, turned into screen positions with the scroll and
        // viewport origin.
        int cx = -(v.scrollX >> 16) + v.originX;
        int cy = -(v.scrollY >> 16) + v.originY;
        actor.draw(g, cx, cy);
        int barValue = actor.getFadeAlpha();
        // While the scene fades, black bars grow from the current letterbox edge toward the
        // centre, scaled by alpha out of 255.
        if (barValue > 0) {
            // letterbox bars closing in from top and bottom
            int progress = MathUtil.div(fadeTime, fadeDuration);
            int endBar = fadeTarget - fadeFromBar;
            int line = (progress * endBar) >> 16;
            int edge;
            if (endBar > 0) {
                edge = endBar - line;
            } else {
                edge = 0 - line;
            }
            int maxLine = (((canvas.getHeight() - edge - edge) >> 1) + 1);
            int curLine = (barValue * maxLine) / 255;
            g.setColor(0x000000);
            g.fillRect(0, edge, canvas.getWidth(), curLine);
            g.fillRect(0, canvas.getHeight() - edge - curLine, canvas.getWidth(), curLine);
        }
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight() - 18);
        if (fading) {
            drawFadeBars(g);
        }
        // The caption box is drawn only after the bars have finished closing.
        if (state3 == 2 && fadeTime >= fadeDuration) {
            if (actor.getCaptionId() != -1 && actor.getCaptionId() != 0) {
                int ew = canvas.getWidth() - 2 - 1;
                g.setColor(0x622020);
                g.drawRect(1, 1, ew, 53);
                g.setColor(0xbd4041);
                g.drawRect(1, 0, ew, 53);
                canvas.drawLines(g, canvas.getFont(2), 10, canvas.centerX(), 27, 3);
            }
        }
        g.setClip(0, canvas.getHeight() - 18, canvas.getWidth(), 18);
        canvas.paintHud(g);
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }
    public final void sortSpritesByY() {
        GameObject[] objs = allObjects;
        int len = allObjects.length;
        // Insertion sort: the list is mostly in order from the last frame, so few objects move;
        // equal sortY values keep their order.
        for (int i = 1; i != len; i++) {
            GameObject obj;
            int key = (obj = objs[i]).sortY;
            if (key < objs[i - 1].sortY) {
                objs[i] = objs[i - 1];
                int j;
                for (j = i - 1; j != 0; j--) {
                    GameObject member;
                    if (key >= (member = objs[j - 1]).sortY) break;
                    objs[j] = member;
                }
                objs[j] = obj;
            }
        }
    }
    public final void onTick(int delta)
    {
        // Pause menu, base screen or the leaving state stop all level updates.
        if (menuOpen) return;
        if (busy) return;
        if (state3 == 11) return;
        elapsedTicks += delta;
        if (fading) updateFade(delta);
        spriteSheet.advance(delta);
        if (state3 == 1)
        {
            int pressed = 0;
            // Briefing music starts once loading is complete.
            if (lastKey == 9 && !canvas.audio.isPlaying(11)) {
                canvas.audio.playSound(11);
            }
            updateLoading(delta);
            return;
        }
        if (state3 == 2) {
            updateActor(delta);
            return;
        }
        // After the closing scene of the last section, the results wait for the canvas fade.
        if (state3 == 14) {
            if (canvas.isFadeDone()) {
                checkAdvance();
            } else {
                updateActor(delta);
            }
            return;
        }
        if (state3 == 28) {
            // The continue countdown lasts continueCount * 10 s; lastContinueTime then marks the
            // resume for the quick-death check.
            if (elapsedTicks > 10000 * continueCount) {
                setState3(3);
                lastContinueTime = animTick;
            }
            return;
        }
        // Every other state has no world updates.
        if (state3 != 3
            && state3 != 6
            && state3 != 7
            && state3 != 5
            && state3 != 12
            && state3 != 13)
        {
            return;
        }
        if (fading) {
            updateFade(delta);
        }
        // Play time in milliseconds: the level 2 medal and the result time use it.
        animTick += delta;
        if (state3 != 7) {
            updateCamera(delta);
        }
        // While following a target the world is frozen until the camera arrives; afterwards only
        // summons and missile flights move, and a null target returns to savedMode.
        if (state3 == 5) {
            if (!atTarget) {
                return;
            }
            if (target == null) {
                fadeOut();
                setState3(savedMode);
            }
        } else {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i].active) effects[i].update(delta);
            }
            // One controller runs per mode: gun, mortar, scoped rifle (type 2) or the normal fire
            // and aim logic.
            if (state3 == 13) {
                updateGun(delta);
            } else if (state3 == 12) {
                updateMortar(delta);
            } else if (player.currentUnit.type == 2) {
                updateTargeting(delta);
            } else {
                updateAi(delta);
                steer(delta);
            }
            player.update(delta);
        }
        updateTimers(delta);
        updateEffects(delta);
        // stays true while no attacking enemy blocks the player's way
        boolean clear = true;
        for (int i = 0; i < enemies.length; i++) {
            Unit enemy;
            if (!enemies[i].active) continue;
            if (enemies[i].isDead()) continue;
            if (state3 == 5) {
                enemies[i].updateSummon(delta);
            } else {
                enemies[i].update(delta);
            }
            if (!clear) continue;
            enemy = enemies[i];
            if (enemy.isHurt()) continue;
            if (enemy.isDead()) continue;
            if (!enemy.isHostile()) continue;
            if (!enemy.canStrike) continue;
            if (enemy.getTarget() != player) continue;
            int bx = enemy.posX;
            int by = enemy.posY;
            // Only attackers with a clear line count; the flag stays true if the player is covered
            // from every one.
            if (!isPathBlocked(player.posX, player.posY, bx, by, enemy)) {
                clear = clear && player.isCoveredFrom(bx, by);
            }
        }
        // The result is stored in the player's facingRight field.
        player.facingRight = clear;

        for (int i = 0; i < projectiles.length; i++) {
            if (!projectiles[i].active) continue;
            if (state3 == 5) {
                projectiles[i].updateFlight(delta);
                continue;
            }
            projectiles[i].update(delta);
            if (player.isBlocked()) continue;
            if (player.isDead()) continue;
            // Power-ups are collected on touch once ready.
            if (projectiles[i].isPowerUp() && projectiles[i].isReady()
                && player.collidesWith(projectiles[i])) {
                collectPickup(i);
            } else if (projectiles[i].isPickup() && projectiles[i].isCollectable()) {
                // Pickups are taken when the player is inside an 8x8 box starting 4 px left of the
                // item.
                int px = (projectiles[i].posX >> 16) - 4;
                int py = projectiles[i].posY >> 16;
                if (player.isInsideBox(px, py, 8, 8)) {
                    player.setState(5);
                    projectiles[i].setFlag(1);
                }
            } else if (projectiles[i].isStepTrigger() && projectiles[i].isLive()) {
                // Crate 45: the first touch opens the offer popup and sets proMode once; a paid
                // crate is handed over while the player still stands on it; stepping off re-arms
                // the offer.
                if (projectiles[i].typeId == 45) {
                    if (player.collidesWith(projectiles[i])) {
                        if (!projectiles[i].triggered) {
                            if (!GameScreen.proMode) {
                                GameScreen.proMode = true;
                                GameScreen.saveFlags();
                            }
                            setState3(27);
                            projectiles[i].triggered = true;
                        } else if (cratePaid) {
                            cratePaid = false;
                            player.setState(5);
                            projectiles[i].setFlag(1);
                        }
                    } else if (projectiles[i].triggered) {
                        projectiles[i].triggered = false;
                    }
                } else {
                    if (player.collidesWith(projectiles[i])) {
                        player.setState(5);
                        projectiles[i].setFlag(1);
                    }
                }
            } else if (wantsAction && player.collidesWith(projectiles[i])) {
                // man the mortar (31) or the free mounted gun (-16) the player stands at
                if (projectiles[i].typeId == 31) {
                    manMortar(projectiles[i]);
                } else {
                    manGun(projectiles[i]);
                }
            }
        }
        if (locked && (isBusy() || state3 == 5)) { // kept while a message is up: checkTrigger waits for play
            locked = false;
            checkTrigger();
        }
        // A blocked player leaves any device, ends any follow and starts the death sequence: 2.5 s
        // in state 6, then the fade of state 7, then checkAdvance.
        if ((state3 == 3 || state3 == 5
            || state3 == 12 || state3 == 13)
            && player.isBlocked())
        {
            if (state3 == 12) {
                leaveMortar();
            } else if (state3 == 13) {
                leaveGun();
            }
            setTarget(null);
            setState3(6);
        } else if (state3 == 6) {
            if (elapsedTicks > 2500) {
                setState3(7);
            }
        } else if (state3 == 7) {
            if (canvas.isFadeDone()) {
                checkAdvance();
            }
        }
        // The medal goal popup armed at the briefing appears the first time play is reached.
        if (itemReady && state3 == 3) {
            itemReady = false;
            setState3(24);
        }
        if (state3 == 3 && cooldown3 > 0) {
            cooldown3 -= delta;
        }
    }
    public final boolean isAreaClear() {
        Viewport v = tileMap.getLayer(levelIndex);
        short[] bounds = v.zones;
        int idx = currentUnit * 11;
        short x1 = bounds[idx + 0];
        short x2 = bounds[idx + 2];
        short y1 = bounds[idx + 1];
        short y2 = bounds[idx + 3];
        for (int i = 0; i < enemies.length; i++) {
            // Units that are neither hostile nor targetable never keep a section from being clear.
            if (!enemies[i].isHostile()
                && !enemies[i].isTargetable()) {
                continue;
            }
            if (!enemies[i].active) continue;
            if (enemies[i].isDead()) continue;
            if (enemies[i].overlapsRect(x1, y1, x2, y2)) return false;
        }
        return true;
    }
    /**
     * True if any live hostile unit overlaps the given rectangle.
     */
    public final boolean hasEnemyIn(int x1, int y1, int x2, int y2) {
        for (int i = 0; i < enemies.length; i++) {
            Unit enemy;
            if (!(enemy = enemies[i]).isHostile()) continue;
            if (!enemy.active) continue;
            if (enemy.isDead()) continue;
            if (enemy.overlapsRect(x1, y1, x2, y2)) return true;
        }
        return false;
    }
    /**
     * True if any live armed missile overlaps the given rectangle.
     */
    public final boolean hasPickupIn(int x1, int y1, int x2, int y2) {
        for (int i = 0; i < projectiles.length; i++) {
            Missile m;
            if (!(m = projectiles[i]).isArmed()) continue;
            if (!m.active) continue;
            if (m.isExpired()) continue;
            if (m.overlapsRect(x1, y1, x2, y2)) return true;
        }
        return false;
    }
    public final void loadUnitStats() {
        try {
            InputStream stream = canvas.resources.openStream(7);
            DataInputStream dis = new DataInputStream(stream);
            // Stream 7 starts with an entry count; three of each entry's shorts are indexes into
            // Tables, the rest are copied as read.
            short count = dis.readShort();
            // 33 shorts per entry: one start code, 30 raw values, end code, mid code
            unitStats = new short[count * 33];
            int idx = 0;
            for (int i = 0; i != count; i++) {
                int j = 0;
                unitStats[idx + j++] = Tables.animationRows[dis.readShort()];
                for (; j < 31; j++) {
                    unitStats[idx + j] = dis.readShort();
                }
                unitStats[idx + j] = Tables.reactionTimes[dis.readShort()];
                unitStats[idx + j + 1] = Tables.summonTypes[dis.readShort()];
                idx += 33;
            }
            // On a read error the method returns quietly and unitStats keeps what was read.
            dis.close();
        } catch (IOException ex) { }
    }
    public final void updateCamera(int delta) {
        // Speeds in 16.16 px per ms: normally start 1441 and max 11534 (about 176 px/s); following
        // a target or after markRedraw it accelerates by 3276 up to 20971.
        int accelY = 327;
        int startY = 1441;
        int maxY = 11534;
        if (state3 == 5) {
            accelY = 3276;
            startY = 6553;
            maxY = 20971;
        } else if (gameOver) {
            accelY = 3276;
            startY = 1441;
            maxY = 20971;
        }
        Viewport v = tileMap.getLayer(levelIndex);
        // Removes the shake offset added at the end of the previous call before measuring the
        // distance to the goal.
        v.scrollX -= scrollY;
        int camX = v.scrollX;
        int camY = v.scrollY;
        clampCamera();
        int[] dir = new int[] { 0, 0 };
        if (camX < actorOffsetX) {
            dir[0] = 1;
        } else if (camX > actorOffsetX) {
            dir[0] = -1;
        }
        if (camY < actorOffsetY) {
            dir[1] = 1;
        } else if (camY > actorOffsetY) {
            dir[1] = -1;
        }
        // Moving on in the same direction accelerates; a new or reversed direction restarts at the
        // start speed.
        if (dir[0] > 0 && lastVelocityX > 0) {
            velocityX += accelY;
        } else if (dir[0] > 0 && lastVelocityX <= 0) {
            velocityX = startY;
        } else if (dir[0] < 0 && lastVelocityX < 0) {
            velocityX -= accelY;
        } else if (dir[0] < 0 && lastVelocityX >= 0) {
            velocityX = -startY;
        } else if (dir[0] == 0 && lastVelocityX > 0) {
            velocityX = -startY;
        } else if (dir[0] == 0 && lastVelocityX < 0) {
            velocityX = startY;
        }
        if (velocityX < -maxY) {
            velocityX = -maxY;
        }
        if (velocityX > maxY) {
            velocityX = maxY;
        }
        if (dir[1] > 0 && lastVelocityY > 0) {
            velocityY += accelY;
        } else if (dir[1] > 0 && lastVelocityY <= 0) {
            velocityY = startY;
        } else if (dir[1] < 0 && lastVelocityY < 0) {
            velocityY -= accelY;
        } else if (dir[1] < 0 && lastVelocityY >= 0) {
            velocityY = -startY;
        } else if (dir[1] == 0 && lastVelocityY > 0) {
            velocityY = -startY;
        } else if (dir[1] == 0 && lastVelocityY < 0) {
            velocityY = startY;
        }
        if (velocityY < -maxY) {
            velocityY = -maxY;
        }
        if (velocityY > maxY) {
            velocityY = maxY;
        }
        v.scrollX += velocityX * delta;
        v.scrollY += velocityY * delta;
        int curX = v.scrollX;
        int curY = v.scrollY;
        boolean atX = false;
        boolean atY = false;
        // Passing the goal snaps the camera onto it, so it never overshoots.
        if (velocityX > 0 && curX > actorOffsetX
            || velocityX < 0 && curX < actorOffsetX) {
            atX = true;
            v.scrollX = actorOffsetX;
        } else if (curX == actorOffsetX) {
            atX = true;
        }
        if (velocityY > 0 && curY > actorOffsetY
            || velocityY < 0 && curY < actorOffsetY) {
            atY = true;
            v.scrollY = actorOffsetY;
        } else if (curY == actorOffsetY) {
            atY = true;
        }
        lastVelocityX = velocityX;
        lastVelocityY = velocityY;
        atTarget = atX && atY;
        // Once the goal is reached the fast mode ends.
        if (atTarget && gameOver) {
            gameOver = false;
        }
        // horizontal shake, alternating sides while the counter runs down
        if (scrollX > 0) {
            scrollY = ((scrollX & 1) == 1 ? scrollX : -scrollX);
            scrollY <<= 16;
            v.scrollX += scrollY;
            scrollX--;
        } else {
            scrollY = 0;
            scrollX = 0;
        }
    }
    public final void snapCamera()
    {
        Viewport v = tileMap.getLayer(levelIndex);
        clampCamera();
        v.scrollX = actorOffsetX;
        v.scrollY = actorOffsetY;
    }
    public final void clampCamera()
    {
        // Picks the camera goal in order: follow target, aim point in mortar, gun or scoped mode,
        // the player when dead, the midpoint of player and target, or a lead ahead of the facing.
        int cx = actorOffsetX;
        int cy = actorOffsetY;
        Viewport v = tileMap.getLayer(levelIndex);
        int tw = v.width;
        int th = v.height;
        GameObject prev = getSelectedObject();
        if (state3 == 5 && target != null) {
            // tw << 15 is half the view width in 16.16, so the object ends up centred.
            cx = target.posX - (tw << 15);
            cy = target.posY - (th << 15);
            cy -= target.bboxHeight << 15;
        } else if (state3 == 12 || state3 == 13 || player.currentUnit.type == 2) {
            cx = offsetX2 - (tw << 15);
            cy = offsetY2 - (th << 15);
            if (player.currentUnit.type == 2) {
                cx += offsetX;
                cy += offsetY;
            }
        } else if (player.isBlocked() || player.isDead()) {
            cx = player.posX - (tw << 15);
            cy = player.posY - (th << 15);
        } else if (prev != null) {
            int selX = prev.posX;
            int selY = prev.posY;
            int playerX = player.posX;
            int playerY = player.posY;
            cx = ((playerX + selX) >> 1) - (tw << 15);
            cy = ((playerY + selY) >> 1) - (th << 15);
        } else if (player.direction == 0) {
            // Facing right places the player a quarter of the view from the left edge; a 176 px
            // view leaves 132 px ahead.
            cx = player.posX - ((tw >> 2) << 16);
            cy = player.posY - (th << 15);
        } else if (player.direction == 1) {
            cx = player.posX - ((tw >> 2) << 16);
            cy = player.posY - ((th >> 2) << 16);
        } else if (player.direction == 2) {
            cx = player.posX - (tw << 15);
            cy = player.posY - ((th >> 2) << 16);
        } else if (player.direction == 3) {
            cx = player.posX - (((tw >> 2) * 3) << 16);
            cy = player.posY - ((th >> 2) << 16);
        } else if (player.direction == 4) {
            cx = player.posX - (((tw >> 2) * 3) << 16);
            cy = player.posY - (th << 15);
        } else if (player.direction == 5) {
            cx = player.posX - (((tw >> 2) * 3) << 16);
            cy = player.posY - (((th >> 2) * 3) << 16);
        } else if (player.direction == 6) {
            cx = player.posX - (tw << 15);
            cy = player.posY - (((th >> 2) * 3) << 16);
        } else if (player.direction == 7) {
            cx = player.posX - ((tw >> 2) << 16);
            cy = player.posY - (((th >> 2) * 3) << 16);
        }
        // With a follow target set outside state 5 the goal is raised by half the player's box
        // height.
        if (state3 != 5 && target != null) {
            cy -= player.bboxHeight << 15;
        }
        short[] bounds = v.zones;
        int idx = currentUnit * 11;
        // The goal is kept inside the section, then inside the whole map; the map check comes
        // last, so it wins if they disagree.
        if ((cx >> 16) < bounds[idx]) {
            cx = bounds[idx] << 16;
        }
        if ((cy >> 16) < bounds[idx + 1]) {
            cy = bounds[idx + 1] << 16;
        }
        if ((cx >> 16) + v.width > bounds[idx + 2]) {
            cx = bounds[idx + 2] - v.width << 16;
        }
        if ((cy >> 16) + v.height > bounds[idx + 3]) {
            cy = bounds[idx + 3] - v.height << 16;
        }
        if ((cx >> 16) < 0) {
            cx = 0;
        }
        if ((cy >> 16) < 0) {
            cy = 0;
        }
        int maxW = v.tileToPixel(v.columns);
        int maxH = v.tileToPixel(v.rows);
        if ((cx >> 16) + v.width > maxW) {
            cx = maxW - v.width << 16;
        }
        if ((cy >> 16) + v.height > maxH) {
            cy = maxH - v.height << 16;
        }
        actorOffsetX = cx;
        actorOffsetY = cy;
    }

    public final void onInput(int keyMask, final int action) {
        // Input is ignored in the leaving state, then routed to the menu or the base screen before
        // the level states.
        if (this.state3 == 11) {
            return;
        }
        if (this.menuOpen) {
            this.handleInput2(keyMask, action);
            return;
        }
        if (super.busy) {
            this.handleInput(keyMask, action);
            return;
        }
        switch (this.state3) {
            case 1: {
                this.handleKey2(keyMask, action);
                break;
            }
            case 2: {
                // Skip ends the scene at once through checkGoal.
                if ((keyMask & 0x80000) != 0x0 || action == 11) {
                    super.canvas.releaseKeys(524288);
                    super.canvas.resetInput();
                    this.checkGoal();
                    break;
                }
                if ((keyMask & 0x1020) != 0x0 || action == 2) {
                    super.canvas.releaseKeys(4128);
                    super.canvas.resetInput();
                    // Confirm closes a scene that is ready, so it plays its leaving part.
                    if (this.actor.isReady()) {
                        this.actor.phase = 1;
                        this.actor.leave();
                        this.player.visible = this.actor.showsPlayer();
                        super.canvas.setSoftKeys(11, 0);
                        this.addFlags((byte) 1);
                        break;
                    }
                    break;
                }
                break;
            }
            case 3:
            case 12:
            case 13: {
                // Back opens the pause menu from play and from the devices.
                if ((keyMask & 0x80000) != 0x0 || action == 1) {
                    super.canvas.releaseKeys(524288);
                    super.canvas.resetInput();
                    this.openMenu((byte) 0);
                    break;
                }
                // Soft action 13 passes control to base screen state 10 and stops the pulsing
                // prompt.
                if (action == 13) {
                    super.canvas.releaseKeys(524288);
                    super.canvas.resetInput();
                    this.addFlags((byte) 127);
                    this.setState(10);
                    this.hideHud();
                    break;
                }
                if (action == 14) {
                    super.canvas.resetInput();
                    if (this.state3 == 13) {
                        this.leaveGun();
                        break;
                    }
                    if (this.state3 == 12) {
                        this.leaveMortar();
                        break;
                    }
                    break;
                }
                // The switch key changes weapon unless stunned or in player states 2 to 4; aiming
                // restarts, and leaving the scoped rifle drops its target.
                if ((keyMask & 0x400) != 0x0) {
                    super.canvas.clearKeys();
                    if (!this.player.isStunned() && this.player.state != 3 && this.player.state != 2
                            && this.player.state != 4) {
                        this.cooldown = -1;
                        this.dragging = false;
                        if (this.player.currentUnit.type == 2) {
                            this.targetIndex = -1;
                            this.markRedraw();
                        }
                        this.player.switchCharacter();
                        if (this.player.currentUnit.type == 2) {
                            this.player.setState(0);
                        }
                        this.addFlags((byte) 56);
                        break;
                    }
                    break;
                }
                // Any other key drives movement and fire while the player can act.
                if (!this.player.isDead() && !this.player.isBlocked()) {
                    this.updateInput(keyMask);
                    break;
                }
                break;
            }
            case 4: {
                if (action == 4 || (keyMask & 0x1020) != 0x0) {
                    super.canvas.resetInput();
                    this.setState3(3);
                    break;
                }
                break;
            }
            case 5:
            case 6:
            case 7: {
                break;
            }
            case 8: {
                if ((keyMask & 0x1020) != 0x0 || action == 9) {
                    super.canvas.releaseKeys(4128);
                    super.canvas.resetInput();
                    super.canvas.audio.stopSound(13);
                    super.canvas.audio.unloadPlayer(13);
                    // Confirm reloads the current section; back leaves the level.
                    this.refreshLevel();
                    break;
                }
                if (action == 10 || (keyMask & 0x80000) != 0x0) {
                    super.canvas.releaseKeys(524288);
                    super.canvas.resetInput();
                    super.canvas.audio.stopSound(13);
                    super.canvas.audio.unloadPlayer(13);
                    this.showBonus(0);
                    break;
                }
                break;
            }
            case 9: {
                if (action == 4 || (keyMask & 0x81020) != 0x0) {
                    super.canvas.releaseKeys(528416);
                    super.canvas.resetInput();
                    super.canvas.audio.stopSound(9);
                    super.canvas.audio.unloadPlayer(9);
                    this.handleOutcome();
                    break;
                }
                break;
            }
            case 10: {
                if (action == 4 || (keyMask & 0x81020) != 0x0) {
                    super.canvas.releaseKeys(4128);
                    super.canvas.resetInput();
                    this.showBonus(0);
                    break;
                }
                break;
            }
            case 15: {
                // Debug keys: each releases its key bit so it acts once.
                if ((keyMask & 0x81001) != 0x0) {
                    super.canvas.releaseKeys(528385);
                    this.setState3(3);
                }
                if ((keyMask & 0x2) != 0x0) {
                    super.canvas.releaseKeys(2);
                    this.setState3(6);
                }
                if ((keyMask & 0x4) != 0x0) {
                    super.canvas.releaseKeys(4);
                    // Damage of twice the current health ends the player at once.
                    this.player.takeHit(this.player.health << 1, 0, null);
                    this.setState3(3);
                }
                if ((keyMask & 0x8) != 0x0) {
                    super.canvas.releaseKeys(8);
                    super.canvas.invincible = !super.canvas.invincible;
                }
                if ((keyMask & 0x10) != 0x0) {
                    super.canvas.releaseKeys(16);
                    this.player.useItem(4);
                    this.player.useItem(4);
                    this.player.useItem(4);
                    this.player.useItem(4);
                    this.setState3(3);
                }
                if ((keyMask & 0x20) != 0x0) {
                    super.canvas.releaseKeys(32);
                    this.player.useItem(1);
                    this.setState3(3);
                }
                if ((keyMask & 0x40) != 0x0) {
                    super.canvas.releaseKeys(64);
                    this.player.useItem(2);
                    this.setState3(3);
                }
                if ((keyMask & 0x80) != 0x0) {
                    super.canvas.releaseKeys(128);
                    this.player.useItem(3);
                    this.setState3(3);
                }
                if ((keyMask & 0x100) != 0x0) {
                    super.canvas.releaseKeys(256);
                    this.player.useItem(5);
                    this.setState3(3);
                }
                if ((keyMask & 0x200) != 0x0) {
                    super.canvas.releaseKeys(512);
                    super.canvas.ready = !super.canvas.ready;
                    break;
                }
                break;
            }
            case 16: {
                if (action == 4) {
                    super.canvas.resetInput();
                    if (this.currentChoice != 0) {
                        super.canvas.audio.stopSound(13);
                        super.canvas.audio.unloadPlayer(13);
                        // Reload choice: the tertiary slot restarts the whole level, other slots
                        // reload the current section.
                        if (super.canvas.currentSlot == GameCanvas.SLOT_TERTIARY) {
                            this.restartLevel();
                        }
                        else {
                            this.refreshLevel();
                        }
                        break;
                    }
                    // Without 3 coins and without the magnet upgrade, the coin notice opens and
                    // remembers this state.
                    if (GameScreen.coins < 3 && !GameScreen.magnetUnlocked) {
                        GameLevel.returnState = this.state3;
                        this.setState3(30);
                        break;
                    }
                    if (!GameScreen.magnetUnlocked) {
                        GameScreen.coins -= 3;
                        GameScreen.saveGame();
                    }
                    final short slot = this.player.currentUnit.type;
                    // Continuing restores half health and reselects the weapon for types 0 to 3.
                    this.player.setHealthPercent(50);
                    if (slot >= 0 && slot <= 3) {
                        this.player.selectSlot(slot);
                    }
                    this.player.resetGuardTimer();
                    // The first quick death resumes play at once; later ones wait in the countdown
                    // state.
                    if (this.continueCount == 0) {
                        this.setState3(3);
                        this.lastContinueTime = this.animTick;
                    }
                    else {
                        this.setState3(28);
                    }
                    // Lets checkTrigger run on the next tick, now that play resumes.
                    this.locked = true;
                    break;
                }
                else {
                    if ((keyMask & 0x2004) != 0x0 || (keyMask & 0x4100) != 0x0) {
                        super.canvas.releaseKeys(24836);
                        this.currentChoice = 1 - this.currentChoice;
                        break;
                    }
                    break;
                }
            }
            case 21: {
                if (action == 4) {
                    super.canvas.resetInput();
                    // A confirm action is turned into the confirm key bits, then handled as states
                    // 25 and 26.
                    keyMask |= 0x1020;
                }
            }
            // falls through
            case 25:
            case 26: {
                if ((keyMask & 0x81020) != 0x0) {
                    super.canvas.releaseKeys(528416);
                    this.setState3(9);
                    break;
                }
                break;
            }
            case 22: {
                if (action == 4 || (keyMask & 0x1020) != 0x0) {
                    super.canvas.resetInput();
                    // A medal popup (animFrame % 5 of 3 or 4) continues to checkAdvance; others
                    // resume play.
                    if (this.animFrame % 5 >= 3) {
                        this.checkAdvance();
                        break;
                    }
                    this.setState3(3);
                    break;
                }
                break;
            }
            case 24: {
                if (action == 4 || (keyMask & 0x1020) != 0x0) {
                    super.canvas.resetInput();
                    this.setState3(3);
                    break;
                }
                break;
            }
            case 27: {
                if (action == 9) {
                    super.canvas.resetInput();
                    // Paying 2 coins saves the game and marks the crate as paid; with too few
                    // coins the coin notice opens and returns to play.
                    if (GameScreen.coins >= 2) {
                        GameScreen.coins -= 2;
                        GameScreen.saveGame();
                        GameLevel.cratePaid = true;
                        this.setState3(3);
                    }
                    else {
                        GameLevel.returnState = 3;
                        this.setState3(30);
                    }
                }
                else if (action == 10 || (keyMask & 0x80000) != 0x0) {
                    super.canvas.releaseKeys(524288);
                    super.canvas.resetInput();
                    this.setState3(3);
                }
                break;
            }
            case 30: {
                if ((keyMask & 0x1020) != 0x0) {
                    super.canvas.releaseKeys(4128);
                    super.canvas.resetInput();
                    this.setState3(GameLevel.returnState);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public final void setState3(final int state) {
        // Entering the current state again does nothing, so setup code never runs twice in a row.
        if (state == this.state3) {
            return;
        }
        // States 8 and 16 leave the switch and share the prompt setup below it
        setup: {
            switch (state) {
                case 1: {
                    final int textId = levelData[super.canvas.level][4];
                    super.canvas.layoutText(textId, super.canvas.getFont(3), ((Displayable) super.canvas).getWidth() - 50);
                    // Lines per page = (mapHeight - 18) / 12; pageCount rounds up, so 25 lines at
                    // 8 per page give (24 / 8) + 1 = 4, and no lines still give one page.
                    this.linesPerPage = (byte) ((this.mapHeight - 18) / 12);
                    this.pageCount = (byte) ((super.canvas.lineCount - 1) / this.linesPerPage + 1);
                    this.pageOffset = 0;
                    super.canvas.setSoftKeys(0, 0);
                    this.addFlags((byte) 1);
                    break setup;
                }
                case 2: {
                    super.canvas.setSoftKeys(11, 0);
                    this.addFlags((byte) 1);
                    break setup;
                }
                case 3: {
                    super.canvas.clearKeys();
                    super.canvas.setSoftKeys(13, 1);
                    this.addFlags((byte) 1);
                    // Returning to play repaints the whole HUD and draws any closed letterbox bars
                    // back out.
                    this.dirtyFlags = 127;
                    if (this.fading) {
                        this.continueFade();
                    }
                    break setup;
                }
                case 4: {
                    super.canvas.setSoftKeys(0, 4);
                    this.addFlags((byte) 1);
                    break setup;
                }
                case 5: {
                    super.canvas.setSoftKeys(0, 0);
                    this.addFlags((byte) 1);
                    break setup;
                }
                case 6: {
                    this.resetTimers();
                    super.canvas.setSoftKeys(0, 0);
                    this.addFlags((byte) 1);
                    break setup;
                }
                case 7: {
                    super.canvas.fadeOut();
                    super.canvas.setSoftKeys(0, 0);
                    this.addFlags((byte) 1);
                    break setup;
                }
                case 8: {
                    break;
                }
                case 9: {
                    // Score percent = 100 * dealt / (dealt + 4 * taken), or 100 if both are zero;
                    // 300 dealt and 25 taken give 30000 / 400 = 75.
                    this.scorePercent = ((this.damageDealt + this.damageTaken * 4 == 0) ? 100 : (100 * this.damageDealt / (this.damageDealt + this.damageTaken * 4)));
                    super.canvas.addStats(this.levelNumber, this.panelX2, this.panelY2, this.hitCount);
                    super.canvas.recordStat(this.scorePercent, this.savedEnergy, this.enemyCount);
                    // Play time shown as m:ss, with seconds padded to two digits.
                    final int seconds = this.animTick / 1000;
                    final int minutes = seconds / 60;
                    final int secs = seconds % 60;
                    this.labels[0] = super.canvas.intToDigits(this.levelNumber);
                    this.labels[1] = super.canvas.intToDigits(super.canvas.statA);
                    this.labels[2] = super.canvas.intToDigits(this.damageDealt);
                    this.labels[3] = super.canvas.intToDigits(this.damageTaken);
                    this.labels[4] = super.canvas.encodeString(new StringBuffer().append(this.savedEnergy).append("/").append(this.enemyCount).toString());
                    this.labels[5] = super.canvas.encodeString(new StringBuffer().append(minutes).append(":").append((secs < 10) ? "0" : "").append(secs).toString());
                    this.labels[6] = super.canvas.intToDigits(this.scorePercent);
                    super.canvas.audio.stopAll();
                    super.canvas.audio.loadPlayer(9, 0, 0);
                    super.canvas.audio.playSound(9);
                    super.canvas.setSoftKeys(0, 4);
                    this.addFlags((byte) 1);
                    break setup;
                }
                case 10: {
                    super.canvas.layoutText(210, super.canvas.getFont(2), ((Displayable) super.canvas).getWidth() - 2);
                    super.canvas.audio.stopAll();
                    super.canvas.audio.loadPlayer(12, 0, 0);
                    super.canvas.audio.playSound(12);
                    super.canvas.setSoftKeys(0, 4);
                    this.addFlags((byte) 1);
                    break setup;
                }
                case 11: {
                    super.canvas.setSoftKeys(0, 0);
                    this.addFlags((byte) 1);
                    // The canvas takes over with the screen chosen by showBonus.
                    super.canvas.pendingScreen = this.bonusValue;
                    break setup;
                }
                case 12:
                case 13: {
                    super.canvas.setSoftKeys(14, 1);
                    this.addFlags((byte) 1);
                    break setup;
                }
                case 14: {
                    super.canvas.fadeOut();
                    super.canvas.setSoftKeys(11, 0);
                    this.addFlags((byte) 1);
                    break setup;
                }
                case 16: {
                    this.addFlags((byte) 127);
                    super.canvas.layoutText(29, super.canvas.getFont(2), ((Displayable) super.canvas).getWidth() * 3 / 4);
                    this.currentChoice = 0;
                    // A death within 40 s of play after the last continue raises continueCount, up
                    // to 3; otherwise it resets to 0.
                    if (this.animTick - this.lastContinueTime < 40000) {
                        if (this.continueCount < 3) {
                            ++this.continueCount;
                        }
                        break;
                    }
                    this.continueCount = 0;
                    break;
                }
                case 21: {
                    super.canvas.setSoftKeys(0, 4);
                    // Rewards 3, 4 and 5 unlock an upgrade, zero the matching weapon's value and
                    // show a hint built from template 277; other rewards only show their
                    // description and template 253.
                    if (this.getCostIndex(super.canvas.level + 1) == 3) {
                        GameScreen.upgradeLevels[3] = 1;
                        super.canvas.getWeapon(1).value = 0;
                        GameScreen.saveGame();
                        this.hintIndex = 3;
                        final String string = null;
                        final StringBuffer sb = new StringBuffer();
                        sb.append(GameScreen.replaceText(super.canvas.getTextString(277), super.canvas.getTextString(245), super.canvas.getTextString(GameScreen.optionLabelIds[this.hintIndex])));
                        sb.append(new String(super.canvas.encodeString("|")));
                        sb.append(super.canvas.getTextString(228));
                        final byte[] bytes = sb.toString().getBytes();
                        super.canvas.setText(bytes, 0, bytes.length, super.canvas.getFont(2), this.panelWidth * 4 / 5, 0);
                    }
                    else if (this.getCostIndex(super.canvas.level + 1) == 4) {
                        GameScreen.upgradeLevels[4] = 1;
                        super.canvas.getWeapon(2).value = 0;
                        GameScreen.saveGame();
                        this.hintIndex = 4;
                        final String string2 = null;
                        final StringBuffer sb2 = new StringBuffer();
                        sb2.append(GameScreen.replaceText(super.canvas.getTextString(277), super.canvas.getTextString(245), super.canvas.getTextString(GameScreen.optionLabelIds[this.hintIndex])));
                        sb2.append(new String(super.canvas.encodeString("|")));
                        sb2.append(super.canvas.getTextString(230));
                        final byte[] bytes2 = sb2.toString().getBytes();
                        super.canvas.setText(bytes2, 0, bytes2.length, super.canvas.getFont(2), this.panelWidth * 4 / 5, 0);
                    }
                    else if (this.getCostIndex(super.canvas.level + 1) == 5) {
                        GameScreen.upgradeLevels[5] = 1;
                        super.canvas.getWeapon(3).value = 0;
                        GameScreen.saveGame();
                        this.hintIndex = 5;
                        final String string3 = null;
                        final StringBuffer sb3 = new StringBuffer();
                        sb3.append(GameScreen.replaceText(super.canvas.getTextString(277), super.canvas.getTextString(245), super.canvas.getTextString(GameScreen.optionLabelIds[this.hintIndex])));
                        sb3.append(new String(super.canvas.encodeString("|")));
                        sb3.append(super.canvas.getTextString(233));
                        final byte[] bytes3 = sb3.toString().getBytes();
                        super.canvas.setText(bytes3, 0, bytes3.length, super.canvas.getFont(2), this.panelWidth * 4 / 5, 0);
                    }
                    else {
                        final String string4 = null;
                        final StringBuffer sb4 = new StringBuffer();
                        sb4.append(super.canvas.getTextString(GameScreen.itemDescIds[this.getCostIndex(super.canvas.level + 1)]));
                        sb4.append(new String(super.canvas.encodeString("|")));
                        sb4.append(GameScreen.replaceText(super.canvas.getTextString(253), super.canvas.getTextString(245), super.canvas.getTextString(GameScreen.optionLabelIds[this.getCostIndex(super.canvas.level + 1)])));
                        final byte[] bytes4 = sb4.toString().getBytes();
                        super.canvas.setText(bytes4, 0, bytes4.length, super.canvas.getFont(2), this.panelWidth * 4 / 5, 0);
                    }
                    break setup;
                }
                case 22:
                case 24: {
                    // Medal text id is 258 plus the medal slot.
                    super.canvas.layoutText(258 + this.animFrame, super.canvas.getFont(2), super.canvas.getWidth() * 3 / 4);
                    this.addFlags((byte) 127);
                    super.canvas.setSoftKeys(0, 4);
                    break setup;
                }
                case 27: {
                    this.addFlags((byte) 127);
                    super.canvas.layoutText(33, super.canvas.getFont(2), ((Displayable) super.canvas).getWidth() * 3 / 4);
                    super.canvas.setSoftKeys(10, 9);
                    break setup;
                }
                case 28: {
                    super.canvas.setSoftKeys(0, 0);
                    super.canvas.layoutText(32, super.canvas.getFont(2), ((Displayable) super.canvas).getWidth() * 3 / 4);
                    break setup;
                }
                case 30: {
                    // Panel geometry used by setText for the coin notice and the reward text.
                    this.panelWidth = super.canvas.getWidth() * 5 / 6;
                    this.panelHeight = ((Displayable) super.canvas).getHeight() >> 1;
                    this.panelX = ((Displayable) super.canvas).getWidth() / 12;
                    this.panelY = ((Displayable) super.canvas).getHeight() >> 2;
                    super.canvas.layoutText(294, super.canvas.getFont(2), this.panelWidth * 4 / 5);
                    super.canvas.setSoftKeys(0, 0);
                    this.addFlags((byte) 1);
                    break setup;
                }
                default: {
                    break setup;
                }
            }
            // States 8 and 16 share this prompt setup: their soft keys and music 13.
            if (state == 16) {
                super.canvas.setSoftKeys(0, 4);
            }
            else {
                super.canvas.setSoftKeys(10, 9);
            }
            super.canvas.audio.stopAll();
            super.canvas.audio.loadPlayer(13, 0, 0);
            super.canvas.audio.playSound(13);
            this.addFlags((byte) 1);
        }
        // The state changes only after setup, so setup code still sees the old state in state3.
        this.state3 = (byte) state;
        this.elapsedTicks = 0;
        super.canvas.clearKeys();
    }

    public final void showBonus(final int bonus) {
        // The screen id is read by setState3(11).
        this.bonusValue = bonus;
        this.setState3(11);
    }

    public final int findFreeUnitSlot() {
        int i = 0;
        while (i < this.enemies.length) {
            if (!((GameObject) this.enemies[i]).active) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    public final Unit addUnit(final int kind, final int x, final int y, final int routeId, final int triggerId) {
        final int freeUnitSlot = this.findFreeUnitSlot();
        // Returns null when all 30 unit slots are in use.
        if (freeUnitSlot < 0) {
            return null;
        }
        final Unit unit = this.enemies[freeUnitSlot];
        unit.reset(kind);
        unit.setPosition(x, y);
        unit.id = -1;
        unit.routeId = routeId;
        unit.triggerId = triggerId;
        unit.loadStats(this.unitStats);
        final Viewport layer = this.tileMap.getLayer(this.levelIndex);
        // Sets spawnMask to a value past all map object and pickup counts, offset by the pool
        // slot.
        unit.spawnMask = layer.getObjectCount() + layer.getPickupCount() + freeUnitSlot;
        // The unit is added to or taken off the target and blocking lists to match its kind, since
        // the slot may have held another kind before.
        if (unit.isActor()) {
            this.registerUnitSlot(unit);
        }
        else {
            this.removeUnitSlot(unit);
        }
        if (unit.isTower()) {
            this.registerTower(unit);
        }
        else {
            this.unregisterTower(unit);
        }
        if (unit.isRanged()) {
            ++this.livingCount;
        }
        return unit;
    }

    public final int findFreeEffectSlot() {
        int i = 0;
        while (i < this.effects.length) {
            if (!((GameObject) this.effects[i]).active) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    public final int registerUnitSlot(final GameObject gameObject) {
        // Returns the slot used, or actors.length when every slot holds another live object.
        if (gameObject == null || !gameObject.active) {
            return -1;
        }
        int i = 0;
        GameObject gameObject2 = null;
        while (i < this.actors.length) {
            gameObject2 = this.actors[i];
            // The first empty, inactive or matching slot is taken, so registering twice in a row
            // does not add a copy.
            if (gameObject2 == null || !gameObject2.active || gameObject2 == gameObject) {
                break;
            }
            ++i;
        }
        if (i != this.actors.length) {
            this.actors[i] = gameObject;
        }
        return i;
    }

    public final void removeUnitSlot(final GameObject gameObject) {
        if (gameObject == null) {
            return;
        }
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] == gameObject) {
                this.actors[i] = null;
                // Removing the selected object also drops the selection.
                if (this.targetIndex == i) {
                    this.targetIndex = -1;
                    return;
                }
                break;
            }
        }
    }

    public final void addProjectile(final int kind, final int x, final int y) {
        final int freeProjectileSlot = this.findFreeProjectileSlot();
        if (freeProjectileSlot < 0) {
            return;
        }
        this.projectiles[freeProjectileSlot].setPosition(x, y);
        this.projectiles[freeProjectileSlot].setKind(kind);
        // setKind may leave the slot inactive; only an active one is launched.
        if (((GameObject) this.projectiles[freeProjectileSlot]).active) {
            this.projectiles[freeProjectileSlot].id = -1;
            this.projectiles[freeProjectileSlot].spawnMask = -1;
            this.projectiles[freeProjectileSlot].launch(0, 0, 128679, 500, 40);
        }
    }

    public final int findFreeProjectileSlot() {
        int i = 0;
        while (i < this.projectiles.length) {
            if (!((GameObject) this.projectiles[i]).active) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    public final void registerTower(final GameObject gameObject) {
        if (gameObject == null || !gameObject.active) {
            return;
        }
        // lowest slot that is free, inactive or already holds this object
        int n = -1;
        int i = 19;
        GameObject gameObject2 = null;
        // Scanning down to 0 leaves n at the lowest free, inactive or matching slot; nothing is
        // stored when all 20 hold other live objects.
        while (i >= 0) {
            gameObject2 = this.actors2[i];
            if (gameObject2 == gameObject || gameObject2 == null || !gameObject2.active) {
                n = i;
            }
            --i;
        }
        if (n != -1) {
            this.actors2[n] = gameObject;
        }
    }

    public final void unregisterTower(final GameObject gameObject) {
        if (gameObject == null) {
            return;
        }
        // Removes every copy, not only the first.
        for (int i = 0; i < 20; ++i) {
            if (this.actors2[i] == gameObject) {
                this.actors2[i] = null;
            }
        }
    }

    // Returns the nearest edge of the tower box containing the 16.16 point
    // (3 left, 1 right, 4 top, 2 bottom), or 0 when the point is outside all of them.
    public final int getCollisionSide(final int x, final int y, final GameObject ignore) {
        for (int i = 0; i < this.actors2.length; ++i) {
            final GameObject other = this.actors2[i];
            if (other != null) {
                if (other.active) {
                    if (other != ignore) {
                        final int left = other.posX + (other.bboxX << 16);
                        final int right = left + (other.bboxWidth << 16);
                        final int top = other.posY + (other.bboxY << 16);
                        final int bottom = top + (other.bboxHeight << 16);
                        // Example: box from x 100 to 140 and y 50 to 80 with the point at (105,
                        // 70) gives distances 5 left, 35 right, 20 top, 10 bottom, so side 3
                        // (left).
                        if (x >= left && right >= x && y >= top && bottom >= y) {
                            int side = 3;
                            int distance = x - left;
                            final int toRight = right - x;
                            if (toRight < distance) {
                                side = 1;
                                distance = toRight;
                            }
                            final int toTop = y - top;
                            if (toTop < distance) {
                                side = 4;
                                distance = toTop;
                            }
                            if (bottom - y < distance) {
                                side = 2;
                            }
                            return side;
                        }
                    }
                }
            }
        }
        return 0;
    }

    // Returns true when the segment from (x, y) to (tx, ty) crosses a blocking object other than the given one.
    // Each end point gets an outcode against the object's box: 1 left, 2 right, 4 above, 8 below.
    public final boolean isPathBlocked(int x, int y, int tx, int ty, GameObject object)
    {
        for (int i = 0; i < actors2.length; i++)
        {
            if (actors2[i] != null && actors2[i].active && actors2[i] != object)
            {
                GameObject obj = actors2[i];
                int obj_x0 = obj.posX + (obj.bboxX << 16);
                int obj_x1 = obj_x0 + (obj.bboxWidth << 16);
                int obj_y0 = obj.posY + (obj.bboxY << 16);
                int obj_y1 = obj_y0 + (obj.bboxHeight << 16);
                byte flag1 = 0;
                byte flag2 = 0;
                if (x < obj_x0)
                {
                    flag1 = 1;
                }
                else if (obj_x1 < x)
                {
                    flag1 = 2;
                }
                if (y < obj_y0)
                {
                    flag1 += 4;
                }
                else if (obj_y1 < y)
                {
                    flag1 += 8;
                }
                if (tx < obj_x0)
                {
                    flag2 = 1;
                }
                else if (obj_x1 < tx)
                {
                    flag2 = 2;
                }
                if (ty < obj_y0)
                {
                    flag2 += 4;
                }
                else if (obj_y1 < ty)
                {
                    flag2 += 8;
                }
                // Both ends inside the box: blocked.
                if ((flag1 | flag2) == 0)
                {
                    return true;
                }
                // Equal outcodes that are not zero lie on the same side, so the box is passed.
                if (flag1 != flag2)
                {
                    // Both ends in the box's vertical band but on different horizontal sides: the
                    // segment crosses it, e.g. from (90, 50) to (130, 50) past a box from x 100 to
                    // 120 and y 40 to 60.
                    if ((flag1 & 0xc) == (flag2 & 0xc))
                    {
                        if ((flag1 & 0xc) == 0)
                        {
                            return true;
                        }
                        // Both above or both below: no crossing with this box.
                        continue;
                    }
                    if ((flag1 & 3) == (flag2 & 3))
                    {
                        if ((flag1 & 3) == 0)
                        {
                            return true;
                        }
                        continue;
                    }
                    // A vertical segment is tested directly, as the slope would need a division by
                    // zero.
                    if (x == tx)
                    {
                        if (x >= obj_x0 && obj_x1 >= x && (y >= obj_y0 || ty >= obj_y0) && (obj_y1 >= y || obj_y1 >= ty))
                        {
                            return true;
                        }
                        continue;
                    }
                    // Line y = angle * x + c in 16.16; each box edge facing an end is tested for a
                    // crossing strictly inside its span.
                    int angle = MathUtil.div(ty - y, tx - x);
                    int c = y - MathUtil.mul(angle, x);
                    if ((flag1 & 3) == 1 || (flag2 & 3) == 1)
                    {
                        int fx = MathUtil.mul(angle, obj_x0) + c;
                        if (obj_y0 < fx && fx < obj_y1)
                        {
                            return true;
                        }
                    }
                    if ((flag1 & 3) == 2 || (flag2 & 3) == 2)
                    {
                        int fx = MathUtil.mul(angle, obj_x1) + c;
                        if (obj_y0 < fx && fx < obj_y1)
                        {
                            return true;
                        }
                    }
                    if ((flag1 & 0xc) == 4 || (flag2 & 0xc) == 4)
                    {
                        int yv = MathUtil.div(obj_y0 - c, angle);
                        if (obj_x0 < yv && yv < obj_x1)
                        {
                            return true;
                        }
                    }
                    if ((flag1 & 0xc) == 8 || (flag2 & 0xc) == 8)
                    {
                        int yv = MathUtil.div(obj_y1 - c, angle);
                        if (obj_x0 < yv && yv < obj_x1)
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public final int spawnItem(int ownerId, int x, int y)
    {
        int slot = findFreeProjectileSlot();

        // Returns -1 when no missile slot is free.
        if (slot < 0)
        {
            return slot;
        }
        
        Missile item = projectiles[slot];
        item.setPosition(x, y);
        item.setKind(ownerId);
        item.spawnMask = -1;
        item.id = -1;

        if (item.isActor())
        {
            registerUnitSlot(item);
        }
        else
        {
            removeUnitSlot(item);
        }

        // Kinds 53 and 32 always join the blocking list besides those reporting isBlocking.
        if (item.isBlocking() || item.typeId == 53 || item.typeId == 32)
        {
            registerTower(item);
        }
        else
        {
            unregisterTower(item);
        }

        return slot;
    }

    public final void loadStage(boolean isReload)
    {

        // Map objects are 6 shorts: kind, x, y, route, trigger, spawn mask.
        Viewport viewport = tileMap.getLayer(levelIndex);
        int objCount = viewport.getObjectCount();
        short[] ser_data = viewport.objectData;

        for (int i = 0; i < objCount; i++)
        {
            int objBase = i * 6;
            short objId = ser_data[objBase];
            short spawnFlags = ser_data[objBase + 5];
            // Spawn mask bit n means the object exists in section n; mask 0b0110 spawns it in
            // sections 1 and 2.
            boolean shouldSpawn = (spawnFlags & 1 << currentUnit) != 0;

            if (!shouldSpawn)
            {
                continue;
            }

            // The tertiary slot swaps kinds 4, 26 and 24 for 2, 25 and 23.
            if (super.canvas.currentSlot == GameCanvas.SLOT_TERTIARY)
            {
                if (objId == 4)
                {
                    objId = 2;
                }
                else if (objId == 26)
                {
                    objId = 25;
                }
                else if (objId == 24)
                {
                    objId = 23;
                }
            }
            
            if (GameObject.isUnitKind(objId))
            {
                // When moving forward, an object already alive or present in the previous section
                // is carried over and not spawned again.
                if (!(currentUnit <= 0 || isReload))
                {
                    int existing = findActorIndex(i);
                    if (existing >= 0 || (spawnFlags & (1 << currentUnit - 1)) != 0)
                    {
                        continue;
                    }
                }

                int slot = findFreeUnitSlot();
                Unit obj = enemies[slot];
                obj.reset(objId);
                obj.setPosition(ser_data[objBase + 1] << 16, ser_data[objBase + 2] << 16);
                obj.spawnMask = spawnFlags;
                obj.routeId = ser_data[objBase + 3];
                obj.triggerId = ser_data[objBase + 4];
                obj.id = i;
                obj.loadStats(unitStats);
            }
            else if (GameObject.isItemKind(objId) && (!GameObject.isPersistentKind(objId) || !isReload))
            {
                if (!(currentUnit <= 0 || isReload))
                {
                    int existing = findItemIndex(i);
                    if (existing >= 0 || (spawnFlags & (1 << currentUnit - 1)) != 0)
                    {
                        continue;
                    }
                }

                int slot = findFreeProjectileSlot();
                Missile obj = projectiles[slot];
                obj.id = i;
                obj.setPosition(ser_data[objBase + 1] << 16, ser_data[objBase + 2] << 16);
                obj.spawnMask = spawnFlags;
                obj.routeId = ser_data[objBase + 3];
                obj.triggerId = ser_data[objBase + 4];
                obj.setKind(objId);
            }
            else if (GameObject.isEffectKind(objId))
            {
                int slot = findFreeEffectSlot();
                Unit obj = effects[slot];
                obj.reset(objId);
                obj.setPosition(ser_data[objBase + 1] << 16, ser_data[objBase + 2] << 16);
                obj.spawnMask = spawnFlags;
                obj.routeId = ser_data[objBase + 3];
                obj.triggerId = ser_data[objBase + 4];
                obj.id = i;
                obj.loadStats(unitStats);
            }

        }
        
        // Pickups are 4 shorts: sprite, x, y, spawn mask; their ids continue after the map
        // objects.
        short[] data = viewport.pickupData;

        for (int i = 0; i < viewport.getPickupCount(); i++)
        {
            int objBase = i << 2;
            short spawnFlags = data[objBase + 3];
            boolean shouldSpawn = (spawnFlags & 1 << currentUnit) != 0;
            

            // A pickup still alive from before keeps its slot.
            if (!shouldSpawn || findItemIndex(objCount + i) >= 0)
            {
                continue;
            }

            int slot = findFreeProjectileSlot();
            Missile obj = projectiles[slot];
            obj.setPosition(data[objBase + 1] << 16, data[objBase + 2] << 16);
            obj.spawnMask = spawnFlags;
            obj.setKind(0);
            obj.id = objCount + i;
            short pickupKind = data[objBase];
            obj.pose.play(pickupKind, true, true);

            // Except for sprite 525, each pickup starts a random number of frames in, so identical
            // pickups do not animate in step.
            if (pickupKind != 525)
            {
                int randt = super.canvas.randomRange(0, 4);

                for (int g = 0; g < randt; g++)
                {
                    obj.pose.advance();
                }
            }
        }
        
        // The target and blocking lists are rebuilt from scratch from everything now active.
        int playerCount = 0;
        int enemyCount = 0;
        livingCount = 0;

        for (int i = 0; i < enemies.length; i++)
        {
            Unit obj = enemies[i];

            if (!obj.active)
            {
                continue;
            }

            if (obj.isActor())
            {
                actors[playerCount++] = obj;
            }

            if (obj.isTower() && enemyCount < actors2.length)
            {
                actors2[enemyCount++] = obj;
            }

            if (obj.isRanged())
            {
                livingCount++;
                // The last ranged unit found becomes the respawn point used by reloads.
                checkpointX = obj.posX;
                checkpointY = obj.posY;
            }
        }
        
        for (int i = 0; i < projectiles.length; i++)
        {

            if (!projectiles[i].active)
            {
                continue;
            }
            
            int itemId = projectiles[i].typeId;

            if (itemId == 30 || itemId == 33 || itemId == 34 || itemId == 35 || itemId == 53)
            {
                actors[playerCount++] = projectiles[i];
            }

            if ((itemId == 32 || itemId == 41 || itemId == 54 || itemId == 42 || itemId == 43 || itemId == 53) && enemyCount < actors2.length)
            {
                actors2[enemyCount++] = projectiles[i];
            }

        }

        while (playerCount < actors.length)
        {
            actors[playerCount++] = null;
        }
        
        while (enemyCount < actors2.length)
        {
            actors2[enemyCount++] = null;
        }

        offsetX2 = player.posX;
        offsetY2 = player.posY;
        aimX = offsetX2;
        aimY = offsetY2;
        activeCount = 0;
        short[] infos = viewport.zones;
        int infoBase = currentUnit * 11;
        short aimTx = infos[infoBase + 4];
        short aimTy = infos[infoBase + 5];

        // A start position of -1 keeps the player where it is.
        if (aimTx != -1 && aimTy != -1)
        {
            player.setPosition(aimTx << 16, aimTy << 16);
        }
        
        // A new level or a reload clears the shake, re-arms triggers, resets input and the player
        // state.
        if (currentUnit == 0 || isReload)
        {
            scrollX = 0;
            scrollY = 0;
            clearFlags();
            resetTimers();
            player.resetState();

            // At level start weapon 4 gets at least one charge.
            if (super.canvas.getWeapon(4).getCount() < 1 && currentUnit == 0)
            {
                super.canvas.getWeapon(4).setCount(1);
            }
        }
        
        if (currentUnit == 0)
        {
            // Section 0 zeroes the counters; reload restores the section's entry values; a normal
            // advance stores them.
            resetStats();
            bonusCount = countdownStart;
            player.setDirection((byte) levelData[super.canvas.level][6]);
            player.setTargetFacing(player.direction);
        }
        else
        {
        
            if (isReload)
            {
                restoreStats();
                bonusCount = countdownStart;
                player.restoreState();
                player.setPosition(savedX, savedY);
                player.setTargetFacing((byte) savedDirection);
                player.setDirection((byte) savedDirection);

                // With no ranged unit left, a reload respawns one at the checkpoint, alternating
                // kinds 18 and 19, facing direction 6.
                if (livingCount <= 0 && checkpointX != -1 && checkpointY != -1)
                {
                    respawnKind = respawnKind == 18 ? 19 : 18;
                    Unit sp = addUnit(respawnKind, checkpointX, checkpointY, -1, -1);
                    sp.setDirection((byte) 6);
                    
                }
                
            }
            else
            {
                saveStats();
                countdownStart = bonusCount;
                player.saveState();
                savedX = player.posX;
                savedY = player.posY;
                savedDirection = player.direction;

                if (livingCount <= 0)
                {
                    checkpointX = -1;
                    checkpointY = -1;
                }
            }
            
        }

        if (currentUnit == 0 || isReload)
        {
            snapCamera();
        }

        heading = player.direction;
        // Intro scene id from zone offset 8; negative means play starts at once.
        short actOff = infos[currentUnit * 11 + 8];

        if (actOff < 0)
        {
            setState3(3);
        }
        else
        {
            // The bars close in for the intro unless the previous section's outro has already
            // closed them.
            if (isReload || currentUnit - 1 < 0 || infos[(currentUnit - 1) * 11 + 9] < 0)
            {
                fadeIn();
            }
            
            setupActor(actOff);
        }
        
        continueCount = 0;
        // 0xffff63c0 is -40000 as an int, the same start value as the field, so the first death
        // after this cannot count as a quick one.
        lastContinueTime = 0xffff63c0;
    }

    public final int findActorIndex(int objIndex)
    {

        // Matches the map object index stored in id by loadStage; -1 if no active unit has it.
        for (int i = 0; i < enemies.length; i++)
        {

            if (!enemies[i].active)
            {
                continue;
            }
            
            if (enemies[i].id == objIndex)
            {
                return i;
            }
            
        }

        return -1;
    }
    
    public final int findItemIndex(int objIndex)
    {

        for (int i = 0; i < projectiles.length; i++)
        {

            if (!projectiles[i].active)
            {
                continue;
            }
            
            if (projectiles[i].id == objIndex)
            {
                return i;
            }
            
        }

        return -1;

    }

    public final void resetEntities(boolean isDead, boolean hardReset)
    {
        // Bit of the next section: with currentUnit 1 it is 4, and objects whose mask holds it
        // stay.
        int bitVal = 1 << (currentUnit + 1);

        for (int i = 0; i < enemies.length; i++)
        {

            if (!enemies[i].active)
            {
                continue;
            }


            // Units not present in the next section go, or all of them on a hard reset.
            if (hardReset || (enemies[i].spawnMask & bitVal) == 0)
            {
                enemies[i].deactivate();
            }
            
        }
        
        if (hardReset)
        {
            effectIndex = -1;
        }

        for (int i = 0; i < projectiles.length; i++)
        {
            Missile item;

            if (!projectiles[i].active)
            {
                continue;
            }
            
            item = projectiles[i];

            // When advancing alive, destroyed items of kind 33 and 30 become kinds -19 and -18
            // before the keep checks.
            if (!hardReset && !isDead && item.isDestroyed())
            {
                if (item.typeId == 33)
                {
                    item.typeId = -19;
                }
                
                if (item.typeId == 30)
                {
                    item.typeId = -18;
                }
                
            }

            if (!hardReset && (projectiles[i].spawnMask & bitVal) != 0)
            {
                continue;
            }
            
            // Persistent kinds survive unless isDead is true.
            if (!isDead && GameObject.isPersistentKind(projectiles[i].typeId))
            {
                continue;
            }
            
            projectiles[i].deactivate();
        }
        
        for (int i = 0; i < effects.length; i++)
        {
            if (!effects[i].active)
            {
                continue;
            }
            
            if (hardReset || (effects[i].spawnMask & bitVal) == 0)
            {
                effects[i].deactivate();
            }
        }
        
    }

    public final void updateFrame()
    {

        // Only a player who can still act may end a section.
        if (player.isBlocked() || player.isDead())
        {
            return;
        }
        
        if (state3 == 12)
        {
            leaveMortar();
        }
        else if (state3 == 13)
        {
            leaveGun();
        }

        Viewport viewport = tileMap.getLayer(levelIndex);
        short[] nextInfo = viewport.zones;
        int nextBase = currentUnit * 11;
        short nextOff = nextInfo[nextBase + 9];

        // With an outro scene the section ends after it; the last section's outro does not pan
        // back.
        if (nextOff >= 0)
        {
            fadeIn();
            setupActor(nextOff);
            if (currentUnit + 1 == viewport.getSectionCount())
            {
                actor.panBack = false;
            }
        }
        else
        {
            nextStage();
        }

    }

    public final void nextStage()
    {
        Viewport viewport = tileMap.getLayer(levelIndex);

        // On the last section the level ends: from a scene through state 14, otherwise through
        // states 6 and 7.
        if (currentUnit + 1 == viewport.getSectionCount())
        {
            if (state3 == 2)
            {
                setState3(14);
            }
            else
            {
                setState3(6);
            }
        }
        else
        {
            // Objects not needed by the next section are removed before the index moves on; the
            // section banner shows for 4 s.
            resetEntities(false, false);
            currentUnit++;
            loadStage(false);
            cooldown3 = 4000;
        }

    }

    public final void restartLevel()
    {
        // Hard reset of everything and back to section 0.
        resetEntities(true, true);
        currentUnit = 0;
        loadStage(true);
    }

    public final void refreshLevel()
    {
        // Hard reset that keeps persistent kinds, then reloads the current section from its saved
        // state.
        resetEntities(false, true);
        loadStage(true);
    }

    public final void drawRings(Graphics g)
    {
        Viewport viewport = tileMap.getLayer(levelIndex);
        int cam_x = viewport.originX;
        int cam_y = viewport.originY;
        int view_x = viewport.scrollX;
        int view_y = viewport.scrollY;


        int vx = view_x >> 16;
        int vy = view_y >> 16;

        for (int i = 0; i < ringCount; i++)
        {
            int tx = cam_x + rings[i][1] - vx;
            int ty = cam_y + rings[i][2] - vy;

            // Colour flips every 16 steps of 32 ms of play time.
            if ((animTick >> 5) % 32 <= 16)
            {
                g.setColor(16727082);
            }
            else
            {
                g.setColor(16502790);
            }

            // Radius grows 0 to 15 and repeats; at animTick 320, r is 10, giving ring widths 10,
            // 26 and 42 for id 0.
            int r = (animTick >> 5) % 16;

            // 3 - id rings, 16 px apart, each drawn as two ellipses one pixel apart with height
            // three quarters of the width.
            for (int s = 0; s < 3 - rings[i][0]; s++)
            {
                int z = r + 16 * s;

                if (z <= 0)
                {
                    z = 1;
                }
                
                int rx = z - (z >> 2);
                g.drawArc(tx - (z >> 1), ty - (rx >> 1), z, rx, 0, 360);
                z++;
                rx = z - (z >> 2);
                g.drawArc(tx - (z >> 1), ty - (rx >> 1), z, rx, 0, 360);
            }

        }

        // The queue empties every frame, so markers must be queued again each tick.
        ringCount = 0;
    }

    public final void drawSparks(Graphics g)
    {
        Viewport viewport = tileMap.getLayer(levelIndex);
        int cam_x = viewport.originX;
        int cam_y = viewport.originY;
        int view_x = viewport.scrollX;
        int view_y = viewport.scrollY;


        int vx = view_x >> 16;
        int vy = view_y >> 16;

        for (int i = 0; i < rectQueueSize; i++)
        {
            int rx = cam_x + rectQueue[i][2] - vx;
            int ry = cam_y + rectQueue[i][3] - vy;
            int radius = rectQueue[i][0];
            int angle = rectQueue[i][1];

            // a negative radius selects the single-pass coloured variant
            int size = radius > 0 ? radius : -radius;
            int offset = size >> 1;
            int x0 = radius > 0 ? size / 3 : (35 - size) / 3;
            int x1 = radius > 0 ? 5 : size - x0 >> 1;
            int sine = MathUtil.sin(angle);
            int cosine = MathUtil.cos(angle);
            int sx0 = MathUtil.mul(sine, x1);
            int sy0 = MathUtil.mul(cosine, x1);
            int sx1 = MathUtil.mul(sine, x1 + x0);
            int sy1 = MathUtil.mul(cosine, x1 + x0);
            int steps =  2;
            int col = 0;

            if (radius < 0)
            {
                col = 4848895;
                steps = 1;
            }
            
            // Each pass draws one pixel higher: a positive radius draws a black copy then the
            // coloured one above it; a negative one draws a single pass.
            for (int ni = 0; ni < steps; ry--)
            {
                
                g.setColor(col);
                g.drawArc(rx - offset, ry - offset, size, size, 0, 360);
                g.drawLine(rx + sx0, ry + sy0, rx + sx1, ry + sy1);
                g.drawLine(rx - sx0, ry - sy0, rx - sx1, ry - sy1);
                g.drawLine(rx - sy0, ry + sx0, rx - sy1, ry + sx1);
                g.drawLine(rx + sy0, ry - sx0, rx + sy1, ry - sx1);
            
                col = 16725008;
                ni++;
            }

        }

        rectQueueSize = 0;
    }

    /**
     * 绘制准星与当前目标的标记。
     */
    public final void paintTargeting(Graphics graphics) {
        Viewport viewport;
        int screenX = (viewport = tileMap.getLayer(levelIndex)).originX;
        int screenY = viewport.originY;
        int scrollX = viewport.scrollX >> 16;
        int scrollY = viewport.scrollY >> 16;
        GameObject target = getSelectedObject();
        // Gun crosshair: a black copy one pixel lower, then the red one.
        if (state3 == 13) {
            int cx = screenX + (offsetX2 + offsetX >> 16) - scrollX;
            int cy = screenY + (offsetY2 + offsetY >> 16) - scrollY;
            // 先画黑色阴影，再画红色准星。
            graphics.setColor(0);
            graphics.drawLine(cx - 15, cy + 1, cx - 6, cy + 1);
            graphics.drawLine(cx + 15, cy + 1, cx + 6, cy + 1);
            graphics.drawArc(cx - 13, cy - 13 + 1, 26, 26, 0, 360);
            graphics.drawArc(cx - 6, cy - 6 + 1, 12, 12, 0, 360);
            graphics.setColor(16711680);
            graphics.drawLine(cx - 15, cy, cx - 6, cy);
            graphics.drawLine(cx + 15, cy, cx + 6, cy);
            graphics.drawLine(cx, cy + 15, cx, cy + 6);
            graphics.drawArc(cx - 13, cy - 13, 26, 26, 0, 360);
            graphics.drawArc(cx - 6, cy - 6, 12, 12, 0, 360);
        }
        if (state3 == 12) {
            int cx = screenX + (offsetX2 + offsetX >> 16) - scrollX;
            int cy = screenY + (offsetY2 + offsetY >> 16) - scrollY;
            spriteSheet.drawAnimation(graphics, cursorSprite, cx, cy);
            return;
        }
        // Scoped rifle: brackets around the target under the aim, the covered set when it is
        // unshielded and covered from the player, then the crosshair.
        if (player.currentUnit.type == 2) {
            int cx = screenX + (offsetX2 + offsetX >> 16) - scrollX;
            int cy = screenY + (offsetY2 + offsetY >> 16) - scrollY;
            if (target != null && !target.isHidden()) {
                int ax = screenX + (aimX >> 16) - scrollX;
                int ay = screenY + (aimY >> 16) - scrollY;
                int left = ax + target.bboxX;
                int right = ax + target.bboxX + target.bboxWidth;
                int top = ay + target.bboxY;
                int bottom = ay + target.bboxY + target.bboxHeight;
                if (!target.isShielded() && target.isCoveredFrom(player.posX, player.posY)) {
                    spriteSheet.drawFrame(graphics, 42, 0, left, top);
                    spriteSheet.drawFrame(graphics, 43, 0, right, top);
                    spriteSheet.drawFrame(graphics, 39, 0, left, bottom);
                    spriteSheet.drawFrame(graphics, 40, 0, right, bottom);
                } else {
                    spriteSheet.drawFrame(graphics, 36, 0, left, top);
                    spriteSheet.drawFrame(graphics, 37, 0, right, top);
                    spriteSheet.drawFrame(graphics, 28, 0, left, bottom);
                    spriteSheet.drawFrame(graphics, 29, 0, right, bottom);
                }
            }
            graphics.setColor(0);
            graphics.drawLine(cx - 15, cy + 1, cx - 6, cy + 1);
            graphics.drawLine(cx + 15, cy + 1, cx + 6, cy + 1);
            graphics.drawArc(cx - 13, cy - 13 + 1, 26, 26, 0, 360);
            graphics.setColor(16711680);
            graphics.drawLine(cx - 15, cy, cx - 6, cy);
            graphics.drawLine(cx + 15, cy, cx + 6, cy);
            graphics.drawLine(cx, cy - 15, cx, cy - 6);
            graphics.drawLine(cx, cy + 15, cx, cy + 6);
            graphics.drawArc(cx - 13, cy - 13, 26, 26, 0, 360);
            graphics.fillRect(cx, cy, 1, 1);
            return;
        }
        // Flare spot marker, animated while the spot can be used.
        if (player.currentUnit.type == 5) {
            int sx = screenX + (homeX >> 16) - scrollX;
            int sy = screenY + (homeY >> 16) - scrollY;
            if (blocked) {
                spriteSheet.drawAnimated(graphics, 27, sx, sy);
                return;
            }
            spriteSheet.drawFrame(graphics, 26, 0, sx, sy);
            return;
        }
        // Other weapons mark the current target at the aim point plus the foot of its box.
        if (target != null && !player.isDead() && !player.isHurt()) {
            int footX = target.bboxX + (target.bboxWidth >> 1);
            int footY = target.bboxY + target.bboxHeight;
            int markX = screenX + (offsetX2 >> 16) - scrollX + footX;
            int markY = screenY + (offsetY2 >> 16) - scrollY + footY;
            // Blocking objects get a single marker.
            if (GameObject.isTowerType(target.typeId)) {
                spriteSheet.drawFrame(graphics, 30, 0, markX, markY);
                return;
            }
            boolean outOfReach = target.isCoveredFrom(player.posX, player.posY) || !player.canSee(target);
            switch (player.currentUnit.type) {
                case 0:
                    {
                        aimRange = player.currentUnit.range;
                        int shownRange;
                        if (aimRange < 0) {
                            shownRange = aimRange;
                        } else {
                            // aimRange adds a quarter of the distance in pixels to the weapon
                            // range: range 300 at 400 px gives 400.
                            aimRange += MathUtil.length(player.posX - target.posX >> 2, player.posY - target.posY >> 2) >> 16;
                            if (target.isUnit()) {
                                aimRange += ((Unit) target).rangeBonus;
                            }
                            if ((shownRange = cooldown) > aimRange || shownRange < 0) {
                                shownRange = aimRange;
                            }
                        }
                        int baseX = markX - footX;
                        int baseY = markY - footY;
                        // Brackets close in as cooldown falls: shownRange / aimRange of the box
                        // offsets, so cooldown 200 of 400 halves them.
                        int left = baseX + target.bboxX * shownRange / aimRange;
                        int right = baseX + (target.bboxX + target.bboxWidth) * shownRange / aimRange;
                        int top = baseY + target.bboxY;
                        int bottom = baseY + target.bboxY + target.bboxHeight * shownRange / aimRange;
                        if (outOfReach) {
                            if (hasSelection()) {
                                spriteSheet.drawAnimated(graphics, 42, left, top);
                                spriteSheet.drawAnimated(graphics, 43, right, top);
                                spriteSheet.drawAnimated(graphics, 39, left, bottom);
                                spriteSheet.drawAnimated(graphics, 40, right, bottom);
                                return;
                            }
                            spriteSheet.drawFrame(graphics, 42, 0, left, top);
                            spriteSheet.drawFrame(graphics, 43, 0, right, top);
                            spriteSheet.drawFrame(graphics, 39, 0, left, bottom);
                            spriteSheet.drawFrame(graphics, 40, 0, right, bottom);
                            return;
                        }
                        if (hasSelection()) {
                            spriteSheet.drawAnimated(graphics, 36, left, top);
                            spriteSheet.drawAnimated(graphics, 37, right, top);
                            spriteSheet.drawAnimated(graphics, 28, left, bottom);
                            spriteSheet.drawAnimated(graphics, 29, right, bottom);
                            return;
                        }
                        spriteSheet.drawFrame(graphics, 36, 0, left, top);
                        spriteSheet.drawFrame(graphics, 37, 0, right, top);
                        spriteSheet.drawFrame(graphics, 28, 0, left, bottom);
                        spriteSheet.drawFrame(graphics, 29, 0, right, bottom);
                        break;
                    }
                case 1:
                    if (outOfReach) {
                        spriteSheet.drawFrame(graphics, 44, 0, markX, markY);
                        return;
                    }
                    spriteSheet.drawFrame(graphics, 38, 0, markX, markY);
                    return;
                case 3:
                    if (outOfReach) {
                        spriteSheet.drawFrame(graphics, 41, 0, markX, markY);
                        return;
                    }
                    spriteSheet.drawFrame(graphics, 35, 0, markX, markY);
                    return;
                case 4:
                    {
                        spriteSheet.drawAnimated(graphics, 33, markX, markY);
                        int dx = offsetX2 - player.posX >> 16;
                        int dy = offsetY2 - player.posY >> 16;
                        // A grenade target farther than 100 px gets its landing mark 100 px
                        // (6553600) from the player along the line.
                        if (dx * dx + dy * dy > 10000) {
                            int fx = dx << 8;
                            int fy = dy << 8;
                            int len;
                            if ((len = MathUtil.length(fx, fy)) == 0) {
                                return;
                            }
                            int nx = MathUtil.div(fx, len);
                            int ny = MathUtil.div(fy, len);
                            int offsetX = MathUtil.mul(nx, 6553600);
                            int offsetY = MathUtil.mul(ny, 6553600);
                            int px = screenX + (player.posX + offsetX >> 16) - scrollX;
                            int py = screenY + (player.posY + offsetY >> 16) - scrollY;
                            spriteSheet.drawAnimated(graphics, 34, px, py);
                            return;
                        }
                        spriteSheet.drawAnimated(graphics, 34, markX, markY - 13);
                        return;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Chooses a target among active, selectable objects within 180 pixels of
     * the player whose direction from (x, y) lies within 90 degrees of the
     * given heading. The nearest candidate is preferred, then the one closest
     * to the heading; priority objects win over others. If nothing qualifies,
     * the current target is dropped once it is out of range or can no longer
     * be struck.
     *
     * @param x       query X position (16.16 fixed-point)
     * @param y       query Y position (16.16 fixed-point)
     * @param paramByte direction index in steps of 45 degrees
     * @param paramBoolean true to exclude the currently active target
     */
    public final void chooseTarget(int x, int y, byte paramByte, boolean paramBoolean) {
        // 411775 is 2 pi and 2147483647 the largest int: both start as "nothing found" for best
        // angle and best distance.
        int i = 411775;
        int j = 2147483647;
        int k = -1;
        int m = -1;
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        int playerX = player.posX >> 16;
        int playerY = player.posY >> 16;
        if (state3 == 2) {
            targetIndex = -1;
            return;
        }
        if (player.currentUnit.type == 5) {
            targetIndex = -1;
            return;
        }
        // Heading in radians: paramByte * pi/4.
        int mid = paramByte * 51472;
        for (int i5 = 0; i5 < actors.length; i5++) {
            GameObject actor;
            if ((actor = actors[i5]) == null
                    || !actor.active || actor.isDead()
                    || actor.isHurt() || !actor.isTargetable())
                continue;
            // Kind 33 can be chosen without line of sight.
            if (actor.typeId != 33
                    && !player.canSee(actor))
                continue;
            int distX = Math.abs(playerX - (actor.posX >> 16));
            int distY = Math.abs(playerY - (actor.posY >> 16));
            if (distX > 180 || distY > 180) {
                continue;
            }
            // Blocking objects must also be within 64 px (4194304) of the player.
            if (GameObject.isTowerType(actor.typeId) && !actor.isNear(player, 4194304))
                continue;
            if (paramBoolean && targetIndex == i5)
                continue;
            // While walking only priority objects are picked.
            if (!actor.isPriority() && player.isWalking()) {
                continue;
            }
            int angle;
            // Angle difference wrapped to at most pi; 102943 is pi/2, the cone's half width.
            if ((angle = Math.abs(mid - MathUtil.atan2(actor.posY - y, actor.posX - x))) > MathUtil.PI) {
                angle = 411775 - angle;
            }
            int dist = MathUtil.length(x - actor.posX >> 8, y - actor.posY >> 8);
            if (angle < 102943) {
                if (dist < j) {
                    if (m < 0) {
                        m = i5;
                        j = dist;
                    } else {
                        if (actor.isPriority() || !actors[m].isPriority()) {
                            m = i5;
                            j = dist;
                        }
                    }
                }
                if (angle < i) {
                    if (k < 0) {
                        k = i5;
                        i = angle;
                    } else {
                        if (actor.isPriority() || !actors[k].isPriority()) {
                            k = i5;
                            i = angle;
                        }
                    }
                }
            }
        }
        int soakTime;
        // The nearest candidate is preferred over the one best aligned with the heading.
        if (m >= 0) {
            soakTime = m;
        } else {
            soakTime = k;
        }
        GameObject target = getSelectedObject();
        if (soakTime >= 0) {
            // A new choice restarts the aim settle timer.
            cooldown = -1;
            targetIndex = soakTime;
        } else if (target != null) {
            int distX = Math.abs(playerX - (target.posX >> 16));
            int distY = Math.abs(playerY - (target.posY >> 16));
            if (distX > 180 || distY > 180 || !player.canSee(target)) {
                targetIndex = -1;
                player.updateAnimationId();
            }
        }
    }

    /* ================================================================
     * Input and interaction
     * ================================================================ */

    /**
     * 处理输入与交互。
     */
    public final void updateInput(int paramInt) {
        // Direction flags and fire are rebuilt from the keys on every call.
        startTime2 = System.currentTimeMillis();
        canMove = false;
        tapB = false;
        dirty2 = false;
        isPaused = false;
        wantsAction = false;
        gestureKind = 0;

        // In the mortar or gun, fire only sets wantsAction; the mortar also releases the keys so
        // each press fires once.
        if ((state3 == 12 || state3 == 13) && (paramInt & 0x1020) != 0) {
            wantsAction = true;
            if (state3 == 12) {
                super.canvas.releaseKeys(4128);
            }
            return;
        }

        if ((paramInt & 1) != 0) {
            // Key 1 calls an airstrike and is released so it fires once.
            callAirstrike();
            super.canvas.releaseKeys(1);
        }

        if (!player.isStunned() && state3 == 3 && startTime2 - lastActionTime > player.currentUnit.fireDelay) {
            boolean bool = false;
            // After a burst, fire must be released (fuseTimer -1 to 0) before the next.
            if (fuseTimer == -1) {
                if ((paramInt & 0x1020) == 0) {
                    fuseTimer = 0;
                }
            } else if (hasPending() || (paramInt & 0x1020) != 0) {
                bool = true;
            }
            if (bool) {
                wantsAction = true;
                // Weapons with delay -1 fire one shot per press; a press within 200 ms of the last
                // shot queues one more; otherwise a usable weapon queues a burst of 3.
                if (player.currentUnit.delay == -1) {
                    if (startTime2 - lastActionTime < player.currentUnit.fireDelay) {
                        fuseTimer += 1;
                    }
                    super.canvas.releaseKeys(4128);
                } else if (startTime2 - lastActionTime < 200L) {
                    if (fuseTimer == 0) {
                        fuseTimer = 1;
                    }
                } else if ((paramInt & 0x1020) != 0 && player.currentUnit.isAvailable()) {
                    actionCount = 0;
                    fuseTimer = 3;
                }
            }
        }
        // Pressing any direction also releases the fire keys.
        if (((paramInt & 0x8092) != 0) || ((paramInt & 0x10248) != 0)
                || ((paramInt & 0x200E) != 0) || ((paramInt & 0x4380) != 0)) {
            super.canvas.releaseKeys(4128);
        }
        // Direction input is ignored in player states 2, 3 and 4.
        if ((((GameObject) player).state != 3) && (((GameObject) player).state != 4) && (((GameObject) player).state != 2)) {
            // 根据方向键的按下与保持时长识别点按与长按。
            if ((paramInt & 0x8092) != 0) {
                // Left group (0x8092): pressed gives gesture 1, held over 200 ms gesture 2,
                // released within 200 ms gesture 3.
                canMove = true;
                tapB = false;
                gestureKind = 1;
                if (!this.finished) {
                    pressTimeA = startTime2;
                    this.finished = true;
                } else if (startTime2 - pressTimeA > 200L) {
                    gestureKind = 2;
                }
            } else {
                if ((this.finished) && (startTime2 - pressTimeA <= 200L)) {
                    canMove = true;
                    tapB = false;
                    gestureKind = 3;
                }
                this.finished = false;
            }
            // Right group (0x10248) cancels left if both are down.
            if ((paramInt & 0x10248) != 0) {
                if (canMove) {
                    canMove = false;
                    tapB = false;
                } else {
                    canMove = false;
                    tapB = true;
                    gestureKind = 1;
                    if (!finished2) {
                        lastMillis = startTime2;
                        finished2 = true;
                    } else if (startTime2 - lastMillis > 200L) {
                        gestureKind = 2;
                    }
                }
            } else {
                if ((this.finished2) && (startTime2 - lastMillis <= 200L)) {
                    canMove = false;
                    tapB = true;
                    gestureKind = 3;
                }
                this.finished2 = false;
            }
            if ((paramInt & 0x200E) != 0) {
                dirty2 = true;
                isPaused = false;
                gestureKind = 1;
                if (!hasTarget) {
                    pressTimeC = startTime2;
                    hasTarget = true;
                } else if (startTime2 - pressTimeC > 200L) {
                    gestureKind = 2;
                }
            } else {
                if ((hasTarget) && (startTime2 - pressTimeC <= 200L)) {
                    dirty2 = true;
                    isPaused = false;
                    gestureKind = 3;
                }
                hasTarget = false;
            }
            if ((paramInt & 0x4380) != 0) {
                if (dirty2) {
                    dirty2 = false;
                    isPaused = false;
                } else {
                    dirty2 = false;
                    isPaused = true;
                    gestureKind = 1;
                    if (!isFiring) {
                        startTime = startTime2;
                        isFiring = true;
                    } else if (startTime2 - startTime > 200L) {
                        gestureKind = 2;
                    }
                }
            } else {
                if ((isFiring) && (startTime2 - startTime <= 200L)) {
                    dirty2 = false;
                    isPaused = true;
                    gestureKind = 3;
                }
                isFiring = false;
            }
            // Opposite directions together cancel each other.
            if (((canMove) && (tapB)) || ((dirty2) && (isPaused))) {
                canMove = false;
                tapB = false;
                dirty2 = false;
                isPaused = false;
            }
            // Example: down (2) with right (4) gives 6 and dirTable[6] = 1; with no direction held
            // the heading stays.
            int i = canMove ? 1 : 0;
            if (isPaused) {
                i += 2;
            }
            if (tapB) {
                i += 4;
            }
            if (dirty2) {
                i += 8;
            }
            if (i != 0) {
                heading = dirTable[i];
            }
        }
    }

    private void updateEffects(int dt) {
        switch (effectType) {
            case 1:
                for (int i = 0; i < effectCount2; i++) {
                    // Particles fall 384 per ms in 16.16 (about 6 px/s) and wrap at the screen
                    // height; their angle turns by 201 per ms and wraps at 2 pi.
                    markers[(i << 2) + 2] = (markers[(i << 2) + 2] + dt * 384) % (((Displayable) super.canvas).getHeight() << 16);
                    markers[(i << 2) + 3] += dt * 201;
                    if (markers[(i << 2) + 3] > 411775) {
                        markers[(i << 2) + 3] -= 411775;
                    }
                }
                break;
            case 3:
                // The rising image moves up 80 per ms in 24.8 (0.3125 px/ms); once above 0 it
                // restarts at a random x on screen and the bottom of the map.
                bgY -= dt * 80;
                if (bgY < 0) {
                    bgX = (super.canvas.random.nextInt() % super.canvas.getWidth()) + (tileMap.getLayer(levelIndex).scrollX >> 16);
                    if (bgX < 0) {
                        bgX = -bgX;
                    }
                    bgY = tileMap.getLayer(levelIndex).tileToPixel(tileMap.getLayer(levelIndex).rows) << 8;
                }
                break;
        }
    }

    /* ================================================================
     * Main update
     * ================================================================ */

    /**
     * 每帧更新玩家的攻击、目标选择与朝向。
     */
    public final void updateAi(int paramInt) {
        Weapon local = player.currentUnit;
        GameObject local2 = getSelectedObject();
        boolean bool = startTime2 - lastActionTime < local.fireDelay;
        // Weapon type 5 (flare) updates its landing spot every tick.
        boolean flareSelected = (local.type == 5);

        if (player.isHurt() || player.isDead()) {
            return;
        }

        if (flareSelected) {
            moveAvatar();
        }

        // Fire next to a target that is a unit without resistsTakedown, within 30 px (900
        // squared), starts a takedown instead of a shot.
        if (((player.isWalking()) || (player.isIdle())) && wantsAction && local2 != null) {
            Viewport viewport = tileMap.getLayer(levelIndex);
            int boxHalfW = viewport.width - (player.bboxWidth >> 1);
            int boxHalfH = viewport.height - (player.bboxHeight >> 1);
            int distX = Math.abs(player.posX - local2.posX >> 16);
            int distY = Math.abs(player.posY - local2.posY >> 16);
            if ((distX <= boxHalfW) && (distY <= boxHalfH)) {
                if ((local2.isUnit()) && (!local2.resistsTakedown())) {
                    Unit unit = (Unit) local2;
                    int dist2 = distX * distX + distY * distY;
                    if (dist2 < 900) {
                        unit.setState(20);
                        player.setState(5);
                        clearPending();
                        super.canvas.releaseKeys(4128);
                        return;
                    }
                }
            } else {
                // A target outside the viewport-sized box around the player is dropped.
                targetIndex = -1;
            }
        }

        // Fires on a fresh press, or for queued shots once the fire delay has passed.
        if (((wantsAction) || ((hasPending()) && (!bool))) && (!player.isDying()) && (!player.isHurtFinished())) {
            if (flareSelected) {
                if ((blocked) && (hoverIndex < 0)) {
                    fireShot();
                }
            } else if ((local2 != null) && (GameObject.isTowerType((local2).typeId))) {
                // Blocking targets are attacked through onAction -6 while no flare recharge runs.
                if (fireCooldown == -1) {
                    player.onAction(-6, local2.posX, local2.posY);
                    fuseTimer = -1;
                }
            } else if (local.type == 4) {
                int dx, dy, len2;
                if (local2 != null) {
                    dx = local2.posX - player.posX >> 16;
                    dy = local2.posY - player.posY >> 16;
                } else {
                    dx = aimX - player.posX >> 16;
                    dy = aimY - player.posY >> 16;
                }
                // A throw farther than 100 px is shortened to 100 px along the line.
                if (dx * dx + dy * dy > 10000) {
                    dx <<= 8;
                    dy <<= 8;
                    len2 = MathUtil.length(dx, dy);
                    dx = MathUtil.div(dx, len2);
                    dy = MathUtil.div(dy, len2);
                    dx = MathUtil.mul(dx, 6553600);
                    dy = MathUtil.mul(dy, 6553600);
                    player.onAction(-3, player.posX + dx, player.posY + dy);
                } else {
                    player.onAction(-3, player.posX + (dx << 16), player.posY + (dy << 16));
                }
            } else {
                // Type 3 accumulates hold time, widening its scatter.
                if (local.type == 3) {
                    actionCount += paramInt;
                }
                // With no rounds, a queued shot is dropped, or player state 5 is set.
                if ((player.isStunned()) || ((!local.infinite) && (local.remaining <= 0))) {
                    if (hasPending()) {
                        clearPending();
                    } else {
                        player.setState(5);
                    }
                } else {
                    lastActionTime = startTime2;
                    player.startAttack();
                    fireWeapon();
                }
            }
        }

        // Gestures by player state: a hold starts walking, a tap cycles the target in the heading
        // (from the current target, then from the player if that picks nothing new), and standing
        // with no target auto-picks one.
        switch (((GameObject) player).state) {
            case 10:
                if (gestureKind == 2) {
                    player.setState(1);
                } else if (gestureKind == 3) {
                    boolean bool3 = true;
                    if (local2 != null) {
                        int i10 = targetIndex;
                        chooseTarget(local2.posX, local2.posY, heading, true);
                        bool3 = i10 == targetIndex;
                    }
                    if (bool3) {
                        chooseTarget(player.posX, player.posY, heading, true);
                    }
                }
                break;
            case 0:
                byte newState = -1;
                if (gestureKind == 1) {
                    if (local2 == null) {
                        newState = 1;
                    }
                } else if (gestureKind == 2) {
                    newState = 1;
                } else if (gestureKind == 3) {
                    boolean valid = true;
                    if (local2 != null) {
                        int i3 = targetIndex;
                        chooseTarget(local2.posX, local2.posY, heading, true);
                        valid = i3 == targetIndex;
                    } else {
                        newState = 1;
                    }
                    if (valid) {
                        chooseTarget(player.posX, player.posY, heading, true);
                    }
                } else if ((gestureKind == 0) && (local2 == null)) {
                    chooseTarget(player.posX, player.posY, heading, false);
                }
                if (newState != -1) {
                    player.setState(newState);
                }
                break;
            case 1:
                switch (gestureKind) {
                    case 0:
                        player.setState(0);
                        chooseTarget(player.posX, player.posY, (byte) player.getFacing(), false);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        if (local2 == null) {
                            chooseTarget(player.posX, player.posY, heading, false);
                        }
                        break;
                }
                break;
        }

        // Standing players face the target; walking ones face their heading.
        local2 = getSelectedObject();
        if (((player.isWalking()) || (player.isIdle()))) {
            if ((local2 != null) && (!player.isWalking())) {
                player.faceTowards(local2.posX, local2.posY);
                heading = player.direction;
            } else {
                player.setDirection(heading);
            }
            if (local2 != null) {
                player.faceTarget(local2);
            } else {
                player.setTargetFacing(player.direction);
            }
        }
        iconSprite.update(paramInt);
        messageBox.update(paramInt);
    }

    public final void collectPickup(int slot) {
        int dialogId = -1;
        Missile projectile = this.projectiles[slot];
        short type = projectile.typeId;
        // With hints on, the first pickup of each of these kinds shows its hint once and saves the
        // flag.
        if (this.canvas.hintsOn) {
            switch(type) {
                case -28:
                    if (!GameScreen.fastMode) {
                        dialogId = 226;
                        GameScreen.fastMode = true;
                        GameScreen.saveFlags();
                    }
                    break;
                case -27:
                    if (!GameScreen.debugMode) {
                        dialogId = 234;
                        GameScreen.debugMode = true;
                        GameScreen.saveFlags();
                    }
                    break;
                case -26:
                    if (!GameScreen.rewardClaimed) {
                        dialogId = 224;
                        GameScreen.rewardClaimed = true;
                        GameScreen.saveFlags();
                    }
                    break;
                case -25:
                    if (!GameScreen.nightMode) {
                        dialogId = 205;
                        GameScreen.nightMode = true;
                        GameScreen.saveFlags();
                    }
                    break;
                case -24:
                    if (!GameScreen.vibrationOn) {
                        dialogId = 204;
                        GameScreen.vibrationOn = true;
                        GameScreen.saveFlags();
                    }
                    break;
                case -12:
                    if (!GameScreen.hintsShown) {
                        dialogId = 198;
                        GameScreen.hintsShown = true;
                        GameScreen.saveFlags();
                    }
                    break;
                case -11:
                    if (!GameScreen.soundEnabled) {
                        dialogId = 203;
                        GameScreen.soundEnabled = true;
                        GameScreen.saveFlags();
                    }
                    break;
                case -10:
                    if (!GameScreen.tutorialDone) {
                        dialogId = 202;
                        GameScreen.tutorialDone = true;
                        GameScreen.saveFlags();
                    }
                    break;
                case -9:
                    if (!GameScreen.musicEnabled) {
                        dialogId = 200;
                        GameScreen.musicEnabled = true;
                        GameScreen.saveFlags();
                    }
                    break;
                case -8:
                    if (!GameScreen.adsRemoved) {
                        dialogId = 201;
                        GameScreen.adsRemoved = true;
                        GameScreen.saveFlags();
                    }
                    break;
                case -7:
                    if (!GameScreen.bossDefeated) {
                        dialogId = 199;
                        GameScreen.bossDefeated = true;
                        GameScreen.saveFlags();
                    }
            }

            if (dialogId >= 0) {
                this.showDialog(dialogId);
            }
        }

        // Charges before and after onCommand give how many were gained, shown blinking in the ammo
        // row.
        int valueBefore = 0;
        if (type == -10) {
            valueBefore = this.canvas.getWeapon(4).getCount();
        } else if (type == -11) {
            valueBefore = this.canvas.getWeapon(5).getCount();
        }

        this.player.onCommand(type);
        if (type == -10) {
            this.cooldownA = this.canvas.getWeapon(4).getCount() - valueBefore;
        } else if (type == -11) {
            this.cooldownB = this.canvas.getWeapon(5).getCount() - valueBefore;
        }

        Viewport viewport = this.tileMap.getLayer(this.levelIndex);
        int originX = viewport.originX;
        int originY = viewport.originY;
        int scrollX = viewport.scrollX;
        int scrollY = viewport.scrollY;
        // The item's sprite flies from its screen position to the HUD over 800 ms.
        this.pendingIcon = this.projectiles[slot].pose.spriteId;
        this.spriteSheet.showSprite(this.pendingIcon, true, true);
        this.screenX = originX + (projectile.posX >> 16) - (scrollX >> 16);
        this.screenY = originY + (projectile.posY >> 16) - (scrollY >> 16);
        this.attackTimer = 800;
        this.messageTimer = -1;
        projectile.onPickedUp();
    }

    public final void steer(int elapsed) {
        GameObject target = this.getSelectedObject();
        if (target != null) {
            if (target.active && !target.isHidden() && !target.isDead()) {
                // The aim follows a shielded target, or any target while the player is not
                // walking.
                if (target.isShielded() || !this.player.isWalking()) {
                    this.aimX = target.posX;
                    this.aimY = target.posY;
                    // Aim moves 0.5 px per ms; at 20 ms, 10 px. If that covers the remaining
                    // distance it snaps onto the target.
                    int step = elapsed * 32768;
                    int[] delta = new int[]{this.aimX - this.offsetX2 >> 8, this.aimY - this.offsetY2 >> 8};
                    int distance = MathUtil.length(delta[0], delta[1]);
                    if (step >= distance << 8) {
                        this.offsetX2 = this.aimX;
                        this.offsetY2 = this.aimY;
                    } else {
                        int ratio = MathUtil.div(step, distance);
                        this.offsetX2 += MathUtil.mul(delta[0], ratio);
                        this.offsetY2 += MathUtil.mul(delta[1], ratio);
                    }

                    // Settle time = weapon delay + 500 + a quarter of the distance in pixels + the
                    // unit's reaction time.
                    if (this.cooldown < 0 || this.player.isDying()) {
                        this.cooldown = this.player.currentUnit.delay;
                        if (this.cooldown > 0) {
                            this.cooldown += 500;
                            this.cooldown += MathUtil.length(this.player.posX - target.posX >> 2, this.player.posY - target.posY >> 2) >> 16;
                            if (target.isUnit()) {
                                this.cooldown += ((Unit)target).reactionTime;
                            }
                        }
                    }

                    // Once the aim has settled on the target, count the cooldown down or back up
                    if (distance >> 8 <= 10 && !this.player.isStunned()) {
                        boolean countDown = true;
                        // Auto weapons, walking, or a target that is a unit covered from the
                        // player make the timer climb back by four times the elapsed time, up to
                        // aimRange.
                        if (this.player.currentUnit.delay == -1 || this.player.state == 1 || target.isUnit() && target.isCoveredFrom(this.player.posX, this.player.posY)) {
                            countDown = false;
                        }

                        if (countDown) {
                            this.cooldown -= elapsed;
                            if (this.cooldown < 0) {
                                this.cooldown = 0;
                                return;
                            }
                        } else {
                            this.cooldown += elapsed << 2;
                            if (this.cooldown > this.aimRange) {
                                this.cooldown = this.aimRange;
                                return;
                            }
                        }
                    }

                } else {
                    this.targetIndex = -1;
                    this.cooldown = -1;
                }
            } else {
                this.targetIndex = -1;
                this.cooldown = -1;
            }
        } else {
            // With no target the aim returns ahead of the player.
            this.cooldown = -1;
            this.resetAim();
        }
    }

    public final void resetAim() {
        // x/y direction pairs for the eight facings
        int[] directions = new int[]{131072, 0, 98304, 98304, 0, 131072, -98304, 98304, -131072, 0, -98304, -98304, 0, -131072, 98304, -98304};
        byte facing = this.player.direction;
        int directionX = directions[facing << 1];
        int directionY = directions[(facing << 1) + 1];
        // Aim point 80 px straight ahead (2.0 * 40) or 60 px on each axis diagonally (1.5 * 40),
        // from the sprite offset.
        this.aimX = this.player.posX + this.player.spriteOffsetX + MathUtil.mul(directionX, 40 << 16);
        this.aimY = this.player.posY + this.player.spriteOffsetY + MathUtil.mul(directionY, 40 << 16);
        this.offsetX2 = this.aimX;
        this.offsetY2 = this.aimY;
    }

    public final void addTrail(int fromX, int fromY, int toX, int toY) {
        if (this.trailCount < this.pointsX.length >> 2) {
            int jitter;
            // Segment from 45..70 % to 60..85 % of the way to the target, with one random shift
            // for both ends; at most 10 segments per frame.
            int startRatio = (jitter = this.canvas.randomRange(0, 16383)) + 29491;
            int endRatio = jitter + 39321;
            this.pointsX[(this.trailCount << 2) + 0] = MathUtil.mul(fromX, 65536 - startRatio) + MathUtil.mul(toX, startRatio);
            this.pointsX[(this.trailCount << 2) + 1] = MathUtil.mul(fromY, 65536 - startRatio) + MathUtil.mul(toY, startRatio);
            this.pointsX[(this.trailCount << 2) + 2] = MathUtil.mul(fromX, 65536 - endRatio) + MathUtil.mul(toX, endRatio);
            this.pointsX[(this.trailCount << 2) + 3] = MathUtil.mul(fromY, 65536 - endRatio) + MathUtil.mul(toY, endRatio);
            ++this.trailCount;
        }
    }

    public final void fireRifleShot() {
        GameObject target;
        if ((target = this.getSelectedObject()) != null) {
            int playerX = this.player.posX;
            int playerY = this.player.posY;
            int targetX = target.posX;
            int targetY = target.posY;
            int heightAbove = this.offsetY2 + this.offsetY - targetY;
            // Aim at or above the target's sprite offset kills at once with health + 1 damage.
            if (heightAbove <= target.spriteOffsetY) {
                this.attackActor(target, target.health + 1);
            } else {
                Weapon weapon = this.player.currentUnit;
                short damage = weapon.damage;
                short falloff = weapon.falloff;
                int dx = playerX - targetX >> 16;
                int dy = playerY - targetY >> 16;
                int distanceSquared = dx * dx + dy * dy;
                int distance = MathUtil.sqrt(distanceSquared << 8);
                // Otherwise damage falls by falloff for each distance step, never below 1.
                int hitDamage = damage - (distance >> 12) * falloff;
                this.attackActor(target, hitDamage > 0 ? hitDamage : 1);
            }
        }
    }

    public final void fireMountedGun() {
        int nearest = -1;
        int nearestDistance = Integer.MAX_VALUE;
        boolean missed = true;
        int fromX = this.player.posX;
        int fromY = this.player.posY;
        int toX = this.offsetX2;
        int toY = this.offsetY2;
        int spare = 0;
        int index = 0;

        while(true) {
            if (index < this.actors.length) {
                GameObject actor;
                // Only live, visible, targetable objects other than kind -3 can be hit.
                if ((actor = this.actors[index]) == null || !actor.active || actor.isHidden() || actor.isDead() || !actor.isTargetable() || actor.typeId == -3) {
                    ++index;
                    continue;
                }

                int left = actor.posX + (actor.bboxX << 16);
                int right = left + (actor.bboxWidth << 16);
                int top = actor.posY + (actor.bboxY << 16);
                int bottom = top + (actor.bboxHeight << 16);
                boolean hit = false;
                // Outcodes of both ends of the shot segment against the actor's box
                byte fromCode = 0;
                byte toCode = 0;
                if (fromX < left) {
                    fromCode = 1;
                } else if (right < fromX) {
                    fromCode = 2;
                }

                if (fromY < top) {
                    fromCode += 4;
                } else if (bottom < fromY) {
                    fromCode += 8;
                }

                if (toX < left) {
                    toCode = 1;
                } else if (right < toX) {
                    toCode = 2;
                }

                if (toY < top) {
                    toCode += 4;
                } else if (bottom < toY) {
                    toCode += 8;
                }

                // Same outcode crossing test as isPathBlocked, between the player and the aim
                // point.
                if ((fromCode | toCode) == 0) {
                    hit = true;
                }

                if (fromCode != toCode) {
                    if ((fromCode & 12) == (toCode & 12)) {
                        if ((fromCode & 12) != 0) {
                            ++index;
                            continue;
                        }

                        hit = true;
                    }

                    if ((fromCode & 3) == (toCode & 3)) {
                        if ((fromCode & 3) != 0) {
                            ++index;
                            continue;
                        }

                        hit = true;
                    }

                    if (!hit) {
                        if (fromX == toX) {
                            if (fromX < left || right < fromX || fromY < top && toY < top || bottom < fromY && bottom < toY) {
                                ++index;
                                continue;
                            }

                            hit = true;
                        }

                        int slope = MathUtil.div(toY - fromY, toX - fromX);
                        int intercept = fromY - MathUtil.mul(slope, fromX);
                        if ((fromCode & 3) == 1 || (toCode & 3) == 1) {
                            int crossY = MathUtil.mul(slope, left) + intercept;
                            if (top < crossY && crossY < bottom) {
                                hit = true;
                            }
                        }

                        if ((fromCode & 3) == 2 || (toCode & 3) == 2) {
                            int crossY = MathUtil.mul(slope, right) + intercept;
                            if (top < crossY && crossY < bottom) {
                                hit = true;
                            }
                        }

                        if ((fromCode & 12) == 4 || (toCode & 12) == 4) {
                            int crossX = MathUtil.div(top - intercept, slope);
                            if (left < crossX && crossX < right) {
                                hit = true;
                            }
                        }

                        if ((fromCode & 12) == 8 || (toCode & 12) == 8) {
                            int crossX = MathUtil.div(bottom - intercept, slope);
                            if (left < crossX && crossX < right) {
                                hit = true;
                            }
                        }
                    }

                    if (hit) {
                        int dx = fromX - actor.posX >> 16;
                        int dy = fromY - actor.posY >> 16;
                        int distanceSquared = dx * dx + dy * dy;
                        // The hit nearest the player takes 100 damage.
                        if (distanceSquared < nearestDistance) {
                            nearestDistance = distanceSquared;
                            nearest = index;
                        }
                    }

                    ++index;
                    continue;
                }

                ++index;
                continue;
            }

            if (nearest >= 0) {
                this.attackActor(this.actors[nearest], 100);
                missed = false;
            }

            // A miss leaves an impact near the aim point and a trail.
            if (missed) {
                this.spawnItem(-1, toX + this.canvas.randomRange(0, 16), toY + this.canvas.randomRange(0, 16));
                this.addTrail(fromX, fromY, toX, toY);
            }

            return;
        }
    }

    public final void fireWeapon() {
        int nearest = -1;
        int nearestDistance = 2500000;
        Random random = this.canvas.random;
        Weapon weapon = this.player.currentUnit;
        short behavior = weapon.type;
        boolean instant = weapon.instant;
        // Cone half-width = spread * pi / 128; spread 16 gives pi/8.
        int spreadAngle = weapon.spread * MathUtil.PI >> 7;
        short damage = weapon.damage;
        short falloff = weapon.falloff;
        short delay = weapon.delay;
        // Each shot uses up one queued shot.
        --this.fuseTimer;
        boolean missed = true;
        int playerX = this.player.posX;
        int playerY = this.player.posY;
        int targetX = this.offsetX2;
        int targetY = this.offsetY2;
        if (this.targetIndex >= 0) {
            targetX = this.aimX;
            targetY = this.aimY;
        }

        int angle = MathUtil.atan2(targetY - playerY, targetX - playerX);
        // Scatter grows from 2859 to 34314 (16.16 radians) as hold time goes from 0 to 1500 ms.
        if (delay == -1) {
            // Scatter grows with the action count up to a fixed cap
            int scatter;
            if (this.actionCount <= 1500) {
                scatter = 31455 * this.actionCount / 1500 + 2859;
            } else {
                scatter = 34314;
            }

            angle += random.nextInt(scatter << 1) - scatter;
            if (angle > MathUtil.PI) {
                angle -= 411775;
            } else if (angle < -MathUtil.PI) {
                angle += 411775;
            }
        }

        int index = 0;

        while(true) {
            if (index < this.actors.length) {
                GameObject actor;
                if ((actor = this.actors[index]) == null || !actor.active || actor.isHidden() || actor.isDead() || !actor.isTargetable() || actor.typeId == -3) {
                    ++index;
                    continue;
                }

                int actorX = actor.posX;
                int actorY;
                int angleDiff;
                if ((angleDiff = Math.abs(angle - MathUtil.atan2((actorY = actor.posY) - playerY, actorX - playerX))) > MathUtil.PI) {
                    angleDiff = 411775 - angleDiff;
                }

                // Instant weapons hit everything in the cone; others only the nearest.
                if (angleDiff <= spreadAngle) {
                    if (instant) {
                        int dx = playerX - actorX >> 16;
                        int dy = playerY - actorY >> 16;
                        int distanceSquared = dx * dx + dy * dy;
                        int distance = MathUtil.sqrt(distanceSquared << 8);
                        int hitDamage = damage - (distance >> 12) * falloff;
                        this.attackActor(actor, hitDamage > 0 ? hitDamage : 1);
                        missed = false;
                    } else {
                        int dx = playerX - actorX >> 16;
                        int dy = playerY - actorY >> 16;
                        int distanceSquared;
                        if ((distanceSquared = dx * dx + dy * dy) < nearestDistance) {
                            nearestDistance = distanceSquared;
                            nearest = index;
                        }
                    }
                }

                ++index;
                continue;
            }

            if (!instant && nearest >= 0) {
                GameObject actor = this.actors[nearest];
                int distance = MathUtil.length(this.player.posX - actor.posX >> 8, this.player.posY - actor.posY >> 8) >> 8;
                // Damage falls by falloff / 2 per pixel: damage 40 and falloff 1 at 30 px give 25.
                int hitDamage = damage - (distance * falloff >> 1);
                if (hitDamage <= 0) {
                    hitDamage = 1;
                }

                this.attackActor(actor, hitDamage);
                if (behavior == 0) {
                    this.addTrail(playerX + this.player.spriteOffsetX, playerY + this.player.spriteOffsetY, targetX + this.player.spriteOffsetX, targetY + this.player.spriteOffsetY);
                }

                missed = false;
            }

            if (delay == -1) {
                // Auto weapons always leave an impact at the aim distance along the scattered
                // angle, shifted up to 8 px.
                int reach = MathUtil.length(targetX - playerX >> 8, targetY - playerY >> 8) << 8;
                int shotX = MathUtil.mul(reach, MathUtil.cos(angle));
                int shotY = MathUtil.mul(reach, MathUtil.sin(angle));
                int jitterX = random.nextInt(1048576) - 524288;
                int jitterY = random.nextInt(1048576) - 524288;
                this.spawnItem(-1, playerX + shotX + jitterX, playerY + shotY + jitterY);
                this.addTrail(playerX + this.player.spriteOffsetX, playerY + this.player.spriteOffsetY, playerX + shotX + jitterX, playerY + shotY + jitterY);
            } else if (behavior == 1) {
                for(int shot = 0; shot != 5; ++shot) {
                    this.spawnItem(-1, targetX + (random.nextInt(4194304) - 2097152), targetY + (random.nextInt(4194304) - 2097152));
                }
            } else if (missed && behavior != 4) {
                this.spawnItem(-1, targetX + (random.nextInt(2097152) - 1048576), targetY + (random.nextInt(2097152) - 1048576));
                this.addTrail(playerX + this.player.spriteOffsetX, playerY + this.player.spriteOffsetY, targetX, targetY);
            }

            GameObject selected;
            if ((selected = this.getSelectedObject()) != null && (selected.isDead() || selected.isHidden())) {
                this.targetIndex = -1;
            }

            // The aim settle timer restarts after every shot.
            this.cooldown = -1;
            return;
        }
    }

    public final void attackActor(GameObject target, int damage) {
        if (target != null && target.active) {
            // A target covered from the player is only hit by a scoped shot that scopeHitsInCover
            // allows; other non-auto shots leave an impact within 4 px of it.
            if (target.isCoveredFrom(this.player.posX, this.player.posY)) {
                Weapon weapon = this.player.currentUnit;
                if (target.scopeHitsInCover() && weapon.type == 2) {
                    target.takeHit(damage, 0, this.player);
                } else if (this.player.currentUnit.delay != -1) {
                    int jitterX = this.canvas.random.nextInt(524288) - 262144;
                    int jitterY = this.canvas.random.nextInt(524288) - 262144;
                    this.spawnItem(-1, target.posX + jitterX, target.posY + jitterY);
                }
            } else {
                Viewport viewport = this.tileMap.getLayer(this.levelIndex);
                // Without line of sight the shot stops where the map sweep ends.
                if (!this.player.canSee(target)) {
                    int[] hitPoint = new int[2];
                    viewport.sweep(hitPoint, this.player.posX, this.player.posY, target.posX, target.posY, 0, 0, 1, 1, 4);
                    this.spawnItem(-1, hitPoint[0], hitPoint[1]);
                } else {
                    target.takeHit(damage, this.player.currentUnit.type == 1 ? 1 : 0, this.player);
                }
            }
        }

    }

    public final boolean drawBorder(Graphics graphics) {
        // Red 2 px frame around the world area.
        int sideHeight = this.canvas.getHeight() - 18 - 28 - 2 - 2;
        graphics.setColor(16711680);
        graphics.fillRect(0, 28, this.canvas.getWidth(), 2);
        graphics.fillRect(0, this.canvas.getHeight() - 18 - 2, this.canvas.getWidth(), 2);
        graphics.fillRect(0, 30, 2, sideHeight);
        graphics.fillRect(this.canvas.getWidth() - 2, 30, 2, sideHeight);
        return true;
    }

    public final void fadeIn() {
        // Bars grow from 0 to 55 px over 400 ms and stay drawn.
        this.fadeDuration = 400;
        this.fadeFromBar = 55;
        this.fadeTarget = 0;
        this.fadeTime = 0;
        this.fading = true;
    }

    public final void fadeOut() {
        // Bars shrink from 55 to 0 over 400 ms, then fading ends.
        this.fadeDuration = 400;
        this.fadeFromBar = 0;
        this.fadeTarget = 55;
        this.fadeTime = 0;
        this.fading = true;
    }

    // Play resumes while the letterbox bars are in: draw them back out (a retraction under way goes on).
    public final void continueFade() {
        if (this.fadeFromBar != 0) {
            this.fadeOut();
        }
    }

    public final void updateFade(int elapsed) {
        if (this.fading && !this.isDone()) {
            this.fadeTime += elapsed;
            // Only the shrinking fade (fadeFromBar 0) turns fading off at its end.
            if (this.fadeTime >= this.fadeDuration) {
                this.fadeTime = this.fadeDuration;
                if (this.fadeFromBar == 0) {
                    this.fading = false;
                }
            }

        }
    }

    public final void drawFadeBars(Graphics graphics) {
        int progress = MathUtil.div(this.fadeTime, this.fadeDuration);
        int range = this.fadeTarget - this.fadeFromBar;
        int covered = progress * range >> 16;
        // Bar height for either direction; halfway through fadeIn this is about 28 px.
        int barHeight = range > 0 ? range - covered : -covered;
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.canvas.getWidth(), barHeight);
        graphics.fillRect(0, this.canvas.getHeight() - barHeight, this.canvas.getWidth(), barHeight);
    }

    public final void handleOutcome() {
        // Level 0 shows its closing text first; other levels leave.
        if (this.canvas.level == 0) {
            this.setState3(10);
        } else {
            this.showBonus(0);
        }
    }

    public final void drawMarker(Graphics graphics) {
        Viewport viewport = this.tileMap.getLayer(this.levelIndex);
        int baseX = viewport.originX - (viewport.scrollX >> 16);
        int baseY = viewport.originY - (viewport.scrollY >> 16);
        int drawX = (this.shakeX >> 16) + baseX;
        int drawY = (this.backdropOffset >> 16) + baseY;
        if (this.backdropImage2 != null) {
            // Anchor 10 draws the image left of the point and anchor 6 the mirrored copy right of
            // it, making a symmetric pair.
            graphics.drawImage(this.backdropImage2, drawX, drawY, 10);
            int width = this.backdropImage2.getWidth();
            int height = this.backdropImage2.getHeight();
            // Mirrored copy drawn against the original
            graphics.drawRegion(this.backdropImage2, 0, 0, width, height, Sprite.TRANS_MIRROR, drawX, drawY, 6);
        }
    }

    public final boolean callAirstrike() {
        if (this.getAirstrikeCount() <= 0) {
            return false;
        } else {
            Viewport viewport = this.tileMap.getLayer(this.levelIndex);
            // Every unit on screen gets a shell with a random drop delay of 1 to 1000 aimed at it.
            int left = viewport.scrollX >> 16;
            int top = viewport.scrollY >> 16;
            int right = left + this.canvas.getWidth();
            int bottom = top + this.canvas.getHeight();
            boolean spawned = false;

            for(int index = 0; index < this.enemies.length; ++index) {
                Unit enemy;
                if ((enemy = this.enemies[index]).isUnit() && enemy.active && !enemy.isDead() && enemy.overlapsRect(left, top, right, bottom)) {
                    int variant = this.canvas.randomRange(1, 1000);
                    int enemyX = enemy.posX;
                    int enemyY = enemy.posY;
                    int slot;
                    if ((slot = this.spawnItem(-5, enemyX, enemyY)) != -1) {
                        int spare = 0;
                        this.projectiles[slot].dropDelay = variant;
                        this.projectiles[slot].launch(enemyX, enemyY, 800);
                    }

                    spawned = true;
                }
            }

            // Only when some unit was targeted are 5 extra shells tried on free tiles farther than
            // 50 px from the player, and one airstrike charge used.
            if (spawned) {
                int width = this.canvas.getWidth();
                int height = this.canvas.getHeight();

                for(int attempt = 0; attempt < 5; ++attempt) {
                    int variant = this.canvas.randomRange(1, 1000);
                    int screenOffsetX = this.canvas.randomRange(width >> 3, width - (width >> 3)) << 16;
                    int screenOffsetY = this.canvas.randomRange(height >> 3, height - (height >> 3)) << 16;
                    int spawnX = screenOffsetX + viewport.scrollX;
                    int spawnY = screenOffsetY + viewport.scrollY;
                    // Only on free tiles and not too close to the player
                    if ((viewport.flagAt(viewport.pixelToTile(spawnX >> 16), viewport.pixelToTile(spawnY >> 16)) & 1) == 0) {
                        int dx = Math.abs(this.player.posX - spawnX >> 16);
                        int dy = Math.abs(this.player.posY - spawnY >> 16);
                        int slot;
                        if (dx * dx + dy * dy > 2500 && (slot = this.spawnItem(-5, spawnX, spawnY)) != -1) {
                            int spare = 0;
                            this.projectiles[slot].dropDelay = variant;
                            this.projectiles[slot].launch(spawnX, spawnY, 800);
                        }
                    }
                }

                GameScreen.upgradeLevels[8]--;
                this.addFlags((byte) 64);
            }

            return spawned;
        }
    }

    public final void addEffect(int x, int y, int kind) {
        // Up to 8 effects per frame.
        if (this.effectCount * 3 < this.effectCoords.length) {
            int offset = this.effectCount * 3;
            this.effectCoords[offset + 0] = x;
            this.effectCoords[offset + 1] = y;
            this.effectCoords[offset + 2] = kind;
            ++this.effectCount;
        }
    }

    public final void drawEffects(Graphics graphics) {
        Viewport viewport = this.tileMap.getLayer(this.levelIndex);
        int originX = viewport.originX;
        int originY = viewport.originY;
        int scrollX = viewport.scrollX >> 16;
        int scrollY = viewport.scrollY >> 16;

        for(int index = 0; index < this.effectCount; ++index) {
            Image image;
            if ((image = this.effectImages[0]) != null) {
                // Image centred on each queued point; the queue empties each frame.
                graphics.drawImage(image, this.effectCoords[(index * 3) + 0] - scrollX + originX, this.effectCoords[(index * 3) + 1] - scrollY + originY, 3);
            }
        }

        this.effectCount = 0;
    }

	public final void drawLines(Graphics g)
	{
        // Calculate drawing origin
		Viewport vp = tileMap.getLayer(levelIndex);
		int ox = vp.originX, oy = vp.originY;
		int tx = vp.scrollX >> 16, ty = vp.scrollY >> 16;
		
        // Trails are drawn once in yellow and then emptied.
        g.setColor(0xff, 0xff, 0x20);
        for(int i = 0; i < trailCount; ++i)
        {
            g.drawLine(
                (pointsX[(i << 2) + 0] >> 16) - tx + ox, (pointsX[(i << 2) + 1] >> 16) - ty + oy, 
                (pointsX[(i << 2) + 2] >> 16) - tx + ox, (pointsX[(i << 2) + 3] >> 16) - ty + oy
            );
        }
        trailCount = 0;
    }

	public final void drawBackground(Graphics g)
	{
        SpriteSheet spr = canvas.sprites;

		// Calculate drawing origin
		Viewport vp = tileMap.getLayer(levelIndex);
		int ox = vp.scrollX, oy = vp.scrollY;
		int tx = ox >> 16, ty = oy >> 16;

		int w = canvas.getWidth(), h = canvas.getHeight();

		switch(effectType)
		{
            case 1:
                for(int i = 0; i < effectCount2; ++i)
                {
                    // Particles sway by up to 4 px with the cosine of their angle.
                    int x = markers[(i << 2) + 1] + (MathUtil.cos(markers[(i << 2) + 3]) << 2);
                    x = x >> 16;
                    
                    int y = markers[(i << 2) + 2] >> 16;
                    
                    // Wrap around the screen; the large offset keeps the sum positive before the modulo
                    x = (x + (w << 4) - tx) % w;
                    y = (y + (h << 4) - ty) % h;
                    
		            spr.drawFrame(g, markers[i << 2] == 1 ? 47 : 48, 0, x, y);
		        }
                break;
 
            case 3:
                // Scroll offset wrapped to the screen size for the rising image.
                tx = (vp.scrollX >> 16) % (canvas.getWidth() * 2);
                ty = (vp.scrollY >> 16) % canvas.getHeight();

                if(backdropImage2 != null)
                {
                    int ax = bgX - tx, ay = (bgY >> 8) - ty;

                    g.drawImage(backdropImage2, ax, ay, 10);
                    
                    int imgWidth = backdropImage2.getWidth();
                    int imgHeight = backdropImage2.getHeight();
                    
                    g.drawRegion(backdropImage2, 0, 0, imgWidth, imgHeight, Sprite.TRANS_MIRROR, ax, ay, 6);
                }
                break;

            default:
                break;
		}
	}

	public final void openMenu(byte newSpeed)
	{
        this.menuOpen = true;
	
		// Save the soft keys when leaving the game
		if(newSpeed != 6 && speed == 6)
		{
			leftSoftActionSave = canvas.leftSoftAction;
			rightSoftActionSave = canvas.rightSoftAction;
		}

		switch(newSpeed)
		{
			case 0:
				// Highlight the entry of the menu that was left
				direction = 0;
				switch(speed)
				{
					case 1:
						direction = 2;
						break;
					case 2:
						direction = 3;
						break;
					case 3:
						direction = 4;
						break;
					case 4:
						direction = 1;
						break;
					case 5:
						direction = 5;
						break;
					default:
						direction = 0;
						break;
				}
				
				// Each page sets its soft keys and requests a bottom-bar redraw.
				canvas.setSoftKeys(3, 6);
				
				addFlags((byte) 0x1);
				
				break;
		
			case 1:
				
				canvas.setSoftKeys(3, 0);

				addFlags((byte) 0x1);
				
				break;
			
			case 2:

				canvas.setMenuState(1);

				addFlags((byte) 0x1);
				
				break;
				
            case 3:
				
				canvas.setMenuState(3);

				addFlags((byte) 0x1);

				break;
				
            case 4:
			
			case 5:
			{
			    // Page 4 asks to confirm a restart (text 68), page 5 to confirm quitting (text
			    // 69).
			    int msg = newSpeed == 5 ? 69 : 68;
			    BitmapFont fnt = canvas.getFont(2);
			    canvas.layoutText(msg, fnt, 120);
			    canvas.setSoftKeys(10, 9);
			
			    addFlags((byte) 0x1);

				break;
			}

			case 6:
				
				// Closing restores the saved soft keys and repaints the whole HUD.
				canvas.setSoftKeys(leftSoftActionSave, rightSoftActionSave);
				
				addFlags((byte) 0x7F);
				
				this.menuOpen = false;
				
				break;

			default:
				break;
		}
	
		// Page number stored last, so the checks above still see the previous page.
		speed = newSpeed;
	}
	
	public final void drawState(Graphics g)
	{
        // The world is drawn under every menu page.
        drawWorld(g);
        
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

		// Draw menu overlays
		switch(speed)
		{
			case 0:
				canvas.paintMenuList(g, 66, keyCodes, direction, 0, keyCodes.length);
				return;

			case 1:
			    canvas.paintMedals(g);
				return;

			case 2:
			case 3:
			    canvas.paintState(g);
				return;
				
            case 4:
            case 5:
                canvas.paintStatsPanel(g, 67);
				break;

			default:
				break;
		}
	}

    public final void handleInput2(int keys, int key)
    {
		switch(speed)
		{			
		case 0:
			{
				if((keys & 0x80000) != 0 || key == 3)
				{
					canvas.releaseKeys(524288);
					
					canvas.resetInput();
					
					openMenu((byte) 6);
				}
				
				if((keys & 0x2004) != 0)
				{
					canvas.releaseKeys(8196);
					
					int num = keyCodes.length;
					
					// Up and down wrap: with 6 rows, up from row 0 goes to row 5.
					direction = (byte) ((direction + num - 1) % num);
				}

				if((keys & 0x4100) != 0)
				{
					canvas.releaseKeys(16640);
					
					int num = keyCodes.length;
					
					direction = (byte) ((direction + 1) % num);
				}

				// Sound 7 marks a chosen row; an unknown row id plays nothing.
				int snd = 7;

				if((keys & 0x1020) == 0 && key != 6)
				{
					break;
				}

				canvas.releaseKeys(4128);
					
				canvas.resetInput();
					
				switch(keyCodes[direction])
				{
					case 36:
						openMenu((byte) 1);
						break;
						
					case 37:
						openMenu((byte) 2);
						break;
						
					case 38:
						openMenu((byte) 3);
						break;

					case 61:
						openMenu((byte) 6);
						break;

					case 62:
						openMenu((byte) 4);
						break;
						
					case 63:
						openMenu((byte) 5);
						break;
					
					default:
						snd = -1;
						break;
				}
	
				if(snd != -1)
				{
					canvas.audio.playSound(snd);
					return;
				}
			}

			break;
			
		case 1:
			{
				if((keys & 0x80000) != 0 || key == 3)
				{
					canvas.releaseKeys(524288);
					canvas.resetInput();
				
					openMenu((byte) 0);
					
					addFlags((byte) 0x7F);
				}
	
				if((keys & 0x8010) != 0)
				{
                    canvas.releaseKeys(32784);
                    
                    if(canvas.menuPage > 0)
                    {
                        --canvas.menuPage;
                    }
				}
	
				if((keys & 0x10040) != 0)
				{
					canvas.releaseKeys(65600);
					
					// Medal pages run 0 to 2.
					if(canvas.menuPage < 2)
					{
						++canvas.menuPage;
						return;
					}
                }
            }
			break;
			
			case 2:
			case 3:
			{ 
				int menuState = canvas.menuState;
					
				canvas.handleMenuKey(keys, key);
				
				if(canvas.menuState == -1)
				{
					openMenu((byte) 0);
					return;
				}

				if(menuState != canvas.menuState)
				{
					addFlags((byte) 0x01);
					return;
				}
			}
			break;
				
            // Quit confirmation syncs score state first, then shares the page-4 key handling.
            case 5:
                GameScreen.syncScoreState();
			case 4:
            {
                if((keys & 0x80000) != 0 || key == 10)
                {
                    canvas.releaseKeys(524288);
                    canvas.resetInput();

                    openMenu((byte) 0);

                    canvas.audio.playSound(7);
                }
                // Confirm restarts the level from page 4, or leaves with selectedIndex 1 from page
                // 5.
                if(key == 9)
                {
                    canvas.resetInput();

                    switch(speed)
                    {
                        case 4:

                            openMenu((byte) 6);
                            restartLevel();
                            break;

                        case 5:

                            openMenu((byte) 6);

                            canvas.selectedIndex = 1;
                            showBonus(0);

                            break;

                        default:
                            break;
                    }
                    
                    canvas.audio.playSound(7);
                }
                break;
            }

            default:
                break;
        }
    }
    
    public final boolean isSpecialKey(int world, int axis)
    {
        // Areas 7 to 11 of level 0 are special.
        int[][] cKeys = 
            {{0, 7}, {0, 8}, {0, 9}, {0, 10}, {0, 11}};        

        for(int i = 0; i < 5; ++i)
        {
            if(world == cKeys[i][0] && axis == cKeys[i][1])
            {
                return true;
            }
        }
        return false;
    }

    public final void activateTrigger(int id)
    {
        Viewport vp = tileMap.getLayer(levelIndex);
        short[] events = vp.triggers;
        // Each trigger takes 7 entries; the fired flag is at offset 4
        int base = id * 7 + 4;

        for(int i = 0; i < enemies.length; ++i)
        {
            if(((GameObject) enemies[i]).active && ((GameObject) enemies[i]).triggerId == id)
            {
                events[base] = 1;
                enemies[i].activate();
            }
        }
        for(int i = 0; i < effects.length; ++i)
        {
            if(((GameObject) effects[i]).active && ((GameObject) effects[i]).triggerId == id)
            {
                events[base] = 1;
                effects[i].activate();
            }
        }
        for(int i = 0; i < projectiles.length; ++i)
        {
            if(((GameObject) projectiles[i]).active && ((GameObject) projectiles[i]).triggerId == id)
            {
                events[base] = 1;
                projectiles[i].trigger();
            }
        }

        short message = events[base + 1];
        // With hints on, a positive message id shows that text and stops here.
        if(canvas.hintsOn && message >= 0 && message != 0)
        {
            events[base] = 1;
            showDialog(message);
            return;
        }

        short area;
        // A trigger with an area jumps there, except to special areas unless hints are on in free
        // play.
        if((area = events[base + 2]) >= 0
            && (canvas.hintsOn && canvas.mode == GameMode.FREE_PLAY || !isSpecialKey(canvas.level, area)))
        {
            events[base] = 1;
            prepareTransition();
            enterArea(area);
            return;
        }

        short[] units = vp.zones;
        int index = currentUnit * 11 + 6;
        // Exit type 0 ends the section when the fired trigger is its argument.
        if(units[index] == 0 && units[index + 1] == id)
        {
            events[base] = 1;
            updateFrame();
            return;
        }
    }

    // Leaves the launcher or the mounted gun before the player is moved to another area.
    public final void prepareTransition()
    {
        if (state3 == 12)
        {
            leaveMortar();
        }
        else if (state3 == 13)
        {
            leaveGun();
        }
    }

    // Moves play to map section 'area' (a trigger's area field): the current section's objects go, the new one is spawned.
    public final void enterArea(short area)
    {
        // Unlike nextStage, any section index may be entered here.
        resetEntities(false, false);
        currentUnit = area;
        loadStage(false);
        cooldown3 = 4000;
    }

    public final void showDialog(int msg)
    {
        BitmapFont fnt = canvas.getFont(2);
        canvas.layoutText(msg, fnt, canvas.getWidth() - 40);
        // State 4 shows the box until confirm.
        setState3(4);
    }

    public final void drawMessageBox(Graphics g)
    {
        BitmapFont fnt = canvas.getFont(2);
        int boxWidth = canvas.getWidth() - 10 - 10;
        // 10 px per line plus 10 px padding; 3 lines give a 40 px box.
        int boxHeight = canvas.lineCount * 10 + 5 + 5;

        g.setColor(0);
        g.fillRect(10, 25, boxWidth, boxHeight);
        g.setColor(12402753);
        g.drawRect(10, 25, boxWidth - 1, boxHeight - 1);
        canvas.drawLines(g, fnt, 10, 15, 25 + (boxHeight >> 1), 6);
    }

    public final void moveAvatar()
    {
        if(hoverIndex >= 0)
        {
            return;
        }
        // Start from the spot 100 px ahead, clipped by the map.
        offsetTarget(6553600);
       
        Viewport vp = canvas.levelMap.getLayer(levelIndex);
        // Steps of half a tile toward the player on each axis.
        int step = vp.tileSize >> 1;

        int gx = 0, gy = 0;
        if(homeX != player.posX)
        {
            gx = step;
            if(player.posX < homeX)
            {
                gx = -gx;
            }
        }
        if(homeY != player.posY)
        {
            gy = step;
            if(player.posY < homeY)
            {
                gy = -gy;
            }
        }

        int hpx = homeX >> 16, hpy = homeY >> 16, ldx = player.posX >> 16, ldy = player.posY >> 16;

        boolean searching = true;
        boolean onMissile = false;

        // Step from the target back towards the player until a free spot or a live missile is found
        while(true)
        {
            boolean hit = false;

            // Tiles holding a live missile stop the search there; once no live missile exists the
            // tile check is skipped.
            if(searching)
            {
                int tx = vp.pixelToTile(hpx);
                int ty = vp.pixelToTile(hpy);
                searching = false;
                Missile[] missiles = projectiles;

                for(int i = 0; i < missiles.length && !hit; ++i)
                {
                    GameObject obj;
                    if(((GameObject) (obj = missiles[i])).active && obj.isLive())
                    {
                        searching = true;
                        int ox = vp.pixelToTile(obj.posX >> 16);
                        int oy = vp.pixelToTile(obj.posY >> 16);
                        if(tx == ox && ty == oy)
                        {
                            hit = true;
                        }
                    }
                }
            }
            if(!hit && vp.collides(hpx + player.hitLeft, hpy + player.hitTop,
                player.hitWidth, player.hitHeight, 1))
            {
                break;
            }

            onMissile = hit;

            // Stop at the player's position, never go beyond it
            if(gx < 0 && hpx < ldx || gx > 0 && hpx > ldx)
                hpx = ldx;
            if(gy < 0 && hpy < ldy || gy > 0 && hpy > ldy)
                hpy = ldy;
            if(hpx == ldx && hpy == ldy)
                break;

            hpx += gx;
            hpy += gy;
        }

        if(!onMissile)
        {
            int[] newPos = {0, 0};
            // The spot is used if reachable; it counts as usable only when more than 24 px
            // (1572864) from the player on some axis.
            if(!vp.sweep(newPos, homeX, homeY, hpx << 16, hpy << 16,
                player.hitLeft, player.hitTop, player.hitWidth, player.hitHeight, 1))
            {
                blocked = true;
            }
            else
            {
                homeX = newPos[0];
                homeY = newPos[1];
                blocked = ((homeX - player.posX) < -1572864 || (homeX - player.posX) > 1572864
                    || (homeY - player.posY) < -1572864 || (homeY - player.posY) > 1572864);
            }
        }
        else
        {
            homeX = hpx << 16;
            homeY = hpy << 16;
        }

        // A spot inside a blocking object's box is never usable.
        blocked = blocked && getCollisionSide(homeX, homeY, null) == 0;
    }

    public final void offsetTarget(int distance)
    {
        if(hoverIndex >= 0)
        {
            return;
        }
        homeX = player.posX;
        homeY = player.posY;

        // 46340 is sqrt(1/2) in 16.16 fixed point, used for the diagonals
        byte dir = ((GameObject) player).direction;
        switch(dir)
        {
            case 0:
                homeX += distance;
                break;

            case 1:
            {
                int a = MathUtil.mul(distance, 46340);
                homeX += a;
                homeY += a;
            }
            break;

            case 2:
                homeY += distance;
                break;

            case 3:
            {
                int a = MathUtil.mul(distance, 46340);
                homeX -= a;
                homeY += a;
            }
            break;

            case 4:
                homeX -= distance;
                break;

            case 5:
            {
                int a = MathUtil.mul(distance, 46340);
                homeX -= a;
                homeY -= a;
            }
            break;

            case 6:
                homeY -= distance;
                break;

            case 7:
            {
                int a = MathUtil.mul(distance, 46340);
                homeX += a;
                homeY -= a;
            }
            break;

            default:
                break;
        }

        int[] tempPos = {0, 0};
        Viewport vp = canvas.levelMap.getLayer(levelIndex);
        // If the sweep back toward the player reports a hit, the spot moves to where the sweep
        // stopped.
        if(vp.sweep(tempPos, homeX, homeY, player.posX, player.posY,
            player.hitLeft, player.hitTop, player.hitWidth, player.hitHeight, 4))
        {
            homeX = tempPos[0];
            homeY = tempPos[1];
        }
    }
    
    public final void updateTimers(int time)
    {
        cooldown2 -= time;
        // Negative values settle at -1, meaning idle.
        if(cooldown2 < 0)
        {
            cooldown2 = -1;
        }

        if(attackTimer != -1)
        {
            int flags = 32;

            attackTimer -= time;

            // When the icon lands, the blink starts and the whole HUD repaints.
            if(attackTimer < 0)
            {
                messageTimer = 1500;
                attackTimer = -1;

                flags = 0x7F;
            }

            addFlags((byte) flags);
        }

        if(messageTimer != -1)
        {
            messageTimer -= time;

            // After the blink the icon is released and the ammo row repainted if charges were
            // gained.
            if(messageTimer < 0)
            {
                int flags = 32;

                if(cooldownA != -1 || cooldownB != -1)
                {
                    flags = 56;
                }

                messageTimer = -1;

                cooldownA = -1;
                cooldownB = -1;
                spriteSheet.release(pendingIcon);
                pendingIcon = -1;

                addFlags((byte) flags);
            }
        }
        
        // The plane image climbs about 0.15 px per ms until it is 50 px above world Y 0.
        if(((backdropOffset >> 16) + 50) > 0)
        {                
            backdropOffset -= time * 10000;
        }
        
        if(hoverIndex >= 0)
        {
            // The plane delay only runs while no follow is in progress.
            if(target == null)
            {
                hoverIndex -= time;
            }
            if(hoverIndex < 0)
            {
                // The plane appears at the flare spot, its image starts one screen below, and the
                // camera follows it.
                int pid = spawnItem(-21, homeX, homeY);
                if (pid == -1)
                {
                    hoverIndex = 0; // every slot is in use: the plane comes on a later frame
                }
                else
                {
                    Missile missile = projectiles[pid];

                    shakeX = homeX;
                    backdropOffset = homeY + (canvas.getHeight() << 16);

                    setTarget(missile);
                }
            }
        }
        else if(fireCooldown >= 0 && target == null)
        {
            // Flare recharge only runs while no follow is in progress.
            fireCooldown -= time;
        }

        if(hitTimer >= 0)
        {
            hitTimer -= time;
        }

        if(bonusTimer >= 0)
        {
            bonusTimer -= time;
            if(bonusTimer < 0)
            {
                // After the 5 s reload the mortar holds 3 shells again.
                ammoCount = 3;
                addFlags((byte) 0x10);
            }

            addFlags((byte) 0x20);
        }
    }

    public final void fireShot()
    {
        // Needs a flare left and no recharge running.
        if(player.currentUnit.getCount() == 0 || fireCooldown >= 0)
        {
            return;
        }
        moveAvatar();
            
        // Plane in 2500 ms, next flare in 15 s.
        hoverIndex = 2500;
        fireCooldown = 15000;
        
        player.currentUnit.setCount(player.currentUnit.getCount() - 1);
        
        player.restorePrevious();
        player.onAction(-20, homeX, homeY);
    }

    public final void shootAt(int destX, int destY)
    {
        if(grabbedObject == null || !grabbedObject.active || grabbedObject.typeId != 31)
        {
            return;
        }
        
        if(bonusTimer >= 0)
        {
            return;
        }
        // Shell kind -5 from the mortar, launched after 300 ms toward the aim point.
        int id = spawnItem(-5, grabbedObject.posX, grabbedObject.posY);
    
        if(id != -1)
        {
            Missile missile = projectiles[id];
    
            missile.launchDelay = 300;
            missile.launch(destX, destY, 800);

            --ammoCount;
            grabbedObject.setState(8);
            grabbedObject.pose.play(571, true, false);

            addFlags((byte) 0x10);
        }

        // An empty mortar starts the 5 s reload.
        if(ammoCount <= 0)
        {
            bonusTimer = 5000;
        }

        // 200 to 300 ms before the next shot.
        hitTimer = 200 + canvas.randomRange(0, 100);
    }
    
    public final void awardMedal(int slot)
	{
        // Each medal pays its coins only once; the popup and the save follow.
        if(GameScreen.isFlagClear(slot))
        {
            GameScreen.unlockFlags[slot] = 1;
            GameScreen.coins += GameScreen.stageMultipliers[slot];
            
            animFrame = slot;
            this.setState3(22);
            GameScreen.saveFlags();
        }
    }
}
