package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Base class for the modal screens (item carousel, shop, menus and message panels).
 * Also persists the player's progress ("gstore") and flags ("gtuar") to RMS.
 */
public abstract class GameScreen {

    // ─── Back-reference ───────────────────────────────────────────────────
    public final GameCanvas canvas;

    // ─── Screen state ─────────────────────────────────────────────────────
    public boolean  exitRequested = false;
    public boolean  ready = false;
    public int      cursorX     = 0;

    // ── Player-setting flags (persisted to RMS via saveFlags / loadFlags) ──
    public static boolean hintsShown;
    public static boolean tutorialDone;
    public static boolean bossDefeated;
    public static boolean musicEnabled;
    public static boolean adsRemoved;
    public static boolean soundEnabled;
    public static boolean vibrationOn;
    public static boolean nightMode;
    public static boolean fastMode;
    public static boolean debugMode;
    public static boolean rewardClaimed;
    public static boolean firstLaunch;
    public static boolean firstDropDone;    // the first enemy drop (always a coin) has been given
    public static boolean ghostMode;
    public static boolean introPlayed;      // help text already shown on first visit
    public static boolean cheatsUsed;
    public static boolean multiplayer;
    public static boolean proMode;
    // Tip last announced: 0 = low health, 1 = out of ammo.
    public static int hintType;

    // ── Shop unlock flags (persisted in the "gstore" RMS record) ──
    public static boolean shieldUnlocked = false;
    public static boolean speedUnlocked  = false;
    public static boolean magnetUnlocked = false;
    public static boolean extraLifeUnlocked = false;
    public static boolean bonusUnlocked  = false;
    // Reference to the active gameplay object, or null when none is running.
    public static Character gameLogic;
    public boolean busy = false;  // used to prevent input handling during transitions

    /** Current state code.  0 = closed. */
    public int state = 0;

    // Saved soft-key labels from the previous screen — restored when this screen closes (state 0).
    public int savedLeftSoftKey;
    public int savedRightSoftKey;

    // ─── Main menu ────────────────────────────────────────────────────────
    public static final short[] menuTextIds = { 212, 211 };

    // ─── Coin / upgrade state (class members — persist across screen switches) ──
    public static int   coins        = 0;

    // ─── Owned count per carousel item ───────────────────────────────────
    public static int[] upgradeLevels = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // ─── Menu state ──────────────────────────────────────────────────────
    public static int   selectedIndex = 0; // selected carousel item
    public static int   menuSelection = 0; // selected main-menu option (0..1)
    public static int   shopSelection = 0; // selected shop row: 0..4

    // ─── Coins picked up in this mission ─────────────────────────────────
    public static int   missionCoins;

    // Coin cost of each carousel item.
    public static int[]  levelCounts = { 2, 2, 2, 5, 5, 5, 2, 3, 5 };

    // Name text id of each carousel item.
    public static short[] optionLabelIds = { 214, 215, 216, 218, 219, 221, 217, 220, 222 };

    // Description text id of each carousel item.
    public static short[] itemDescIds = { 223, 224, 225, 227, 229, 232, 226, 231, 234 };

    // Sprite id of each carousel item.
    public static short[] itemPngIds = { 539, 535, 538, 546, 533, 542, 536, 537, 532 };

    // ─── Panel geometry ──────────────────────────────────────────────────
    public int panelWidth    = 0;
    public int panelHeight   = 0;
    public int panelX        = 0;
    public int panelY        = 0;

    // ─── Shop data ───────────────────────────────────────────────────────

    // Name text id of each shop item.
    public static final short[] costTextIds = { 278, 280, 282, 284, 286 };
    // Description text id of each shop row.
    public static final short[] confirmTextIds = { 279, 281, 283, 285, 287 };
    // Purchase cost per shop item (in coins).
    public static final int[]   shopCosts = { 25, 25, 25, 25, 25 };

    // ─── Animation state ─────────────────────────────────────────────────
    public int   pulseFrame = 0;   // 0..15; arrows pulse at 8+

    // ─── Pre-computed layout coordinates (set in setupScreen) ────────────
    public int headerY    = 0;
    public int centerY    = 0;   // vertical centre of the carousel row
    public int listTopY   = 0;
    public int hintY      = 0;   // hint text row
    public int leftArrowX   = 0;   // X of the left navigation arrow
    public int rightArrowX   = 0;   // X of the right navigation arrow
    public int titleX = 0;
    public int titleY = 0;
    public int valueX   = 0;   // X of the coin counter
    public int rowY1 = 0;
    public int rowY2 = 0;

    // Description text id of the selected carousel item.
    public int   descTextId = 0;

    public static byte[] achievementFlags;
    public static short   score;

    public static final int[] finishGoals;
    public static final int[] cooldowns;
    public static final int[] weaponKillGoals;
    public static final int[] timeLimits;
    public static final int[] scoreGoals;
    public static final int[] stageMultipliers;

    public static byte[] unlockFlags;

    // Takedowns and kills with weapon kind 2 in the current mission, per difficulty (medals 1 and 2).
    public static int[] finishCounts;
    public static int[] weaponKillCounts;

    public static int[]  bestTimes;
    public static int[]  bestScores;

    static {
        achievementFlags = new byte[5];
        score = 0;
        finishGoals = new int[] { 2, 3, 4 };
        cooldowns = new int[] { 20, 25, 30 };
        weaponKillGoals = new int[] { 10, 15, 20 };
        timeLimits = new int[] { 480, 600, 720 };
        scoreGoals = new int[] { 5000, 5000, 8000 };
        // 15 entries, five each of 1, 2 and 3.
        stageMultipliers = new int[] { 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3 };
        unlockFlags = new byte[15];
        finishCounts = new int[3];
        weaponKillCounts = new int[3];
        bestTimes = new int[3];
        bestScores = new int[3];
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Constructor
    // ─────────────────────────────────────────────────────────────────────

    public GameScreen(GameCanvas canvas) {
        this.canvas = canvas;

        // The panel is 5/6 of the width and 1/2 of the height, centred. On 240×320 that is 200×160
        // at (20, 80).
        panelWidth  = (canvas.getWidth() * 5) / 6;
        panelHeight = canvas.getHeight() >> 1;
        panelX      = (canvas.getWidth() / (3 * 4) + 0);
        panelY      = (canvas.getHeight() >> 2);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Abstract interface — implement in each subclass
    // ─────────────────────────────────────────────────────────────────────

    /** Called once when the screen becomes active. */
    public abstract void onShow();

    /** Called once when the screen is left. */
    public abstract void onLeave();

    public abstract void onHide();

    /** Called every frame to draw the screen. */
    public abstract void render(Graphics g);

    /** Called every frame with the time since the last one, in ms. */
    public abstract void onTick(int deltaMs);

    /** Handles the keys pressed this frame and the soft-key action. */
    public abstract void onInput(int keys, int action);

    // ─────────────────────────────────────────────────────────────────────
    //  Lifecycle
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Makes this screen the active one: runs {@link #onShow()} and then fades in.
     */
    public final void enterScreen() {
        // ready stays false while onShow runs, and fadeIn starts only after setup.
        ready = false;
        onShow();
        ready = true;
        canvas.fadeIn();
    }

    /**
     * Set the screen state.  State 0 closes the screen.
     */
    public final void setState(int newState) {
        transitionTo(newState, 0);
    }

    /**
     * Transition to {@code newState}: runs setupScreen with {@code setupArg}
     * when opening from state 0, then applies the new state.
     *
     * <p>On state 0 (closing), restores the soft keys of the previous screen.</p>
     */
    public final void transitionTo(int newState, int setupArg) {
        // The first time the carousel opens, show the help text instead.
        if (!introPlayed && newState == 1) {
            // introPlayed is set and saved before the redirect, so the help screen appears only
            // once. Leaving it goes to state 1, which then passes through. The redirect comes
            // before the open check below, so layout setup still runs.
            introPlayed = true;
            saveFlags();
            newState = 8;
        }
        // Every transition marks the screen busy; only closing (state 0) clears it.
        busy = true;
        // Opening from the closed state: save soft keys and set up layout.
        if(newState != 0 && state == 0) {
            // Soft keys are captured only when opening from the closed state. Moves between open
            // states keep the keys of the screen underneath for the final close.
            this.savedLeftSoftKey = canvas.leftSoftAction;
            this.savedRightSoftKey = canvas.rightSoftAction;
            setupScreen(setupArg);
        }
        StringBuffer sb = new StringBuffer();
        switch (newState) {
        case 0:
            canvas.setSoftKeys(savedLeftSoftKey, savedRightSoftKey);
            // Every close saves the game and resets the sprite sheet. Carousel purchases reach
            // storage here, except item 1, which saves on its own.
            saveGame();
            canvas.sprites.resetAll();
            busy = false; // allow incoming screen to accept input
            break;
        case 1:
            canvas.layoutText(descTextId, canvas.getFont(2), canvas.getWidth() - 40);
            canvas.setSoftKeys(3, 6);
            break;

        case 2: {
            // Purchase confirmation for the selected carousel item.
            sb.append(replaceText(canvas.getTextString(238), canvas.getTextString(245), canvas.getTextString(optionLabelIds[selectedIndex])));
            byte[] arr = sb.toString().getBytes();
            canvas.setText(arr, 0, arr.length, canvas.getFont(2), (panelWidth * 4) / 5, 0);
            canvas.setSoftKeys(10, 9);
            break;
        }

        case 3: {
            // Purchase result.
            sb.append(replaceText(canvas.getTextString(239), canvas.getTextString(245), canvas.getTextString(optionLabelIds[selectedIndex])));
            byte[] arr = sb.toString().getBytes();
            canvas.setText(arr, 0, arr.length, canvas.getFont(2), (panelWidth * 4) / 5, 0);
            canvas.setSoftKeys(0, 0);
            break;
        }

        case 8:
            // Help text screen
            sb.append(this.canvas.getTextString(255));
            sb.toString().getBytes();
            canvas.layoutText(255, canvas.getFont(2),  (panelWidth * 4) / 5);
            canvas.setSoftKeys(0, 4);
            break;

        case 9:
            canvas.layoutText(294, canvas.getFont(2), (panelWidth * 4) / 5);
            canvas.setSoftKeys(0, 0);
            break;

        case 10:
            canvas.setSoftKeys(3, 6);
            break;

        case 11:
            canvas.setSoftKeys(3, 6);
            break;

        // ── Shop purchase confirmation ──
        case 12: {
            // The inner replace puts the item name in place of text 245; the outer one puts the
            // encoded cost, e.g. "25", in place of text 246.
            sb.append(replaceText(replaceText(canvas.getTextString(240), canvas.getTextString(245), canvas.getTextString(costTextIds[shopSelection])),
                    canvas.getTextString(246), new String(canvas.encodeString("" + shopCosts[shopSelection]))));
            byte[] arr = sb.toString().getBytes();
            canvas.setText(arr, 0, arr.length, canvas.getFont(2), (panelWidth * 4) / 5, 0);
            canvas.setSoftKeys(10, 9);
            break;
        }

        case 13: {
            sb.append(replaceText(canvas.getTextString(239), canvas.getTextString(245), canvas.getTextString(costTextIds[shopSelection])));
            byte[] arr = sb.toString().getBytes();
            canvas.setText(arr, 0, arr.length, canvas.getFont(2), (panelWidth * 4) / 5, 0);
            canvas.setSoftKeys(0, 0);
            break;
        }

        case 14: {
            sb.append(replaceText(canvas.getTextString(291), canvas.getTextString(245), canvas.getTextString(costTextIds[shopSelection])));
            byte[] arr = sb.toString().getBytes();
            canvas.setText(arr, 0, arr.length, canvas.getFont(2), (panelWidth * 4) / 5, 0);
            canvas.setSoftKeys(0, 0);
            break;
        }

        case 15:
            canvas.setSoftKeys(0, 0);
            break;

        }

        state = newState;
    }

    // =====================================================================
    //  Input dispatch
    // =====================================================================

    /**
     * Translates key bitmasks and soft-key action codes into cursor movement
     * and state transitions.
     *
     * @param keyMask bitmask of currently held keys.
     * @param action  soft-key action code.
     */
    public final void handleInput(int keyMask, int action) {
        switch (state) {

        // ── Item carousel ──
        case 1:
            // Back from the carousel goes to the main menu (state 10), not straight to closed.
            if (action == 3) {
                canvas.clearKeys();
                canvas.resetInput();
                transitionTo(10, 0);
            } else if ((keyMask & 0x8092) != 0) {
                canvas.releaseKeys(0x8092);
                --selectedIndex;
                // levelCounts.length serves as the item count here and itemPngIds.length in
                // renderScreen. All per-item arrays must keep the same length, 9.
                if (selectedIndex < 0) selectedIndex = levelCounts.length - 1;
                descTextId = itemDescIds[selectedIndex];
                canvas.layoutText(descTextId, canvas.getFont(2), canvas.getWidth() - 40);
            } else if ((keyMask & 0x10248) != 0 ) {
                canvas.releaseKeys(0x10248);
                ++selectedIndex;
                if (selectedIndex >= levelCounts.length) selectedIndex = 0;
                descTextId = itemDescIds[selectedIndex];
                canvas.layoutText(descTextId, canvas.getFont(2), canvas.getWidth() - 40);
            } else if ((keyMask & 0x1020) != 0 || action == 6) {
                canvas.clearKeys();
                canvas.resetInput();
                // Unavailable or locked items ignore the select key; the hint line drawn by
                // renderScreen shows the reason.
                if (isFeatureAvailable(selectedIndex) && !isLocked(
                        selectedIndex)) {
                    // Show the purchase panel when the player has enough coins; otherwise show coin-shortage prompt.
                    if (coins >= levelCounts[selectedIndex]) {
                        transitionTo(2, 0);
                    } else {
                        transitionTo(9, 0);
                    }
                }
            }
            break;

        // ── Purchase confirmation ──
        case 2:
            if (action == 10) {
                canvas.clearKeys();
                canvas.resetInput();
                transitionTo(1, 0);
            } else if (action == 9) {
                canvas.clearKeys();
                canvas.resetInput();
                // Coins are checked again on confirm. State 2 is entered only with enough coins,
                // so this normally passes.
                if (coins >= levelCounts[selectedIndex]) {
                    // Order matters. The count is raised before performAction, so useAmmoRefill
                    // (item 1) finds it above zero and consumes it at once. The result text is
                    // laid out by transitionTo before the effect is applied.
                    coins -= levelCounts[selectedIndex];
                    upgradeLevels[selectedIndex]++;
                    transitionTo(3, 0);
                    performAction(selectedIndex);
                } else {
                    transitionTo(9, 0);
                }
            }
            break;

        // ── Purchase result ──
        case 3:
            if ((keyMask & 0x1020) != 0) {
                canvas.clearKeys();
                canvas.resetInput();
                transitionTo(1, 0);
            }
            break;

        // ── Help text ──
        case 8:
            if (action == 4 || (keyMask & 0x1020) != 0) {
                canvas.clearKeys();
                canvas.resetInput();
                transitionTo(1, 0);
            }
            break;

        // ── Not enough coins ──
        case 9:
            if ((keyMask & 0x1020) != 0) {
                canvas.clearKeys();
                canvas.resetInput();
                transitionTo(1, 0);
            }
            break;

        // ── Main menu ──
        case 10:
            if (action == 3) {
                canvas.clearKeys();
                canvas.resetInput();
                transitionTo(0, 0);
            } else if (action != 6 && (keyMask & 0x1020) == 0) {
                if ((keyMask & 0x200e) != 0) {
                    canvas.releaseKeys(0x200e);
                    --menuSelection;
                    if (menuSelection < 0) {
                        menuSelection = 1;
                    }
                } else if ((keyMask & 0x4380) != 0) {
                    canvas.releaseKeys(0x4380);
                    ++menuSelection;
                    if (menuSelection >= 2) {
                        menuSelection = 0;
                    }
                }
            } else {
                canvas.clearKeys();
                canvas.resetInput();
                // Option 0 (text 212) opens the shop; option 1 (text 211) opens the carousel.
                if (menuSelection == 0) {
                    transitionTo(11, 0);
                } else if (menuSelection == 1) {
                    transitionTo(1, 0);
                }
            }
            break;

        // ── Shop ──
        case 11:
            if (action == 3) {
                canvas.clearKeys();
                canvas.resetInput();
                transitionTo(10, 0);
            } else if (action == 6 || (keyMask & 0x1020) != 0) {
                canvas.clearKeys();
                canvas.resetInput();
                // A bought option goes to the "already bought" message (state 14) whatever the
                // coins.
                if (isOptionOpen(shopSelection)) {
                    if (coins >= shopCosts[shopSelection]) {
                        transitionTo(12, 0);
                    } else {
                        transitionTo(15, 0);
                    }
                } else {
                    transitionTo(14, 0);
                }
            } else if ((keyMask & 0x200e) != 0) {
                canvas.releaseKeys(0x200e);
                --shopSelection;
                if (shopSelection < 0) shopSelection = 4;
            } else if ((keyMask & 0x4380) != 0) {
                canvas.releaseKeys(0x4380);
                ++shopSelection;
                if (shopSelection >= 5) shopSelection = 0;
            }
            break;

        // ── Shop purchase confirmation ──
        case 12:
            if (action == 10) {
                canvas.clearKeys();
                canvas.resetInput();
                transitionTo(11, 0);
            } else if (action == 9) {
                canvas.clearKeys();
                canvas.resetInput();
                // There is no coin check here because state 12 is entered only when coins cover
                // the cost. The result text is set before unlockFeature, which also saves the
                // game.
                coins -= shopCosts[shopSelection];
                transitionTo(13, 0);
                unlockFeature(shopSelection);
            }
            break;

        // ── Shop purchase result ──
        case 13:
            if ((keyMask & 0x1020) != 0) {
                canvas.clearKeys();
                canvas.resetInput();
                transitionTo(11, 0);
            }
            break;

        // ── Shop item already bought ──
        case 14:
            if ((keyMask & 0x1020) != 0) {
                canvas.clearKeys();
                canvas.resetInput();
                transitionTo(11, 0);
            }
            break;

        // ── Shop: not enough coins ──
        case 15:
            if ((keyMask & 0x1020) != 0) {
                canvas.clearKeys();
                canvas.resetInput();
                transitionTo(11, 0);
            }
            break;
        }
    }

    /** Draws the last frame of sprite {@code png} at (x, y). */
    public final void drawItem(Graphics g, SpriteSheet sm, int png, int x, int y) {
        // The sprite is loaded just for this draw and released after it, so nothing stays loaded
        // between frames.
        sm.showSprite(png, true, true);
        sm.drawFrame(g, png, sm.getFrameCount(png) - 1, x, y);
        sm.release(png);
    }

    /**
     * Root render method — dispatches to per-state draw methods and draws the HUD last.
     *
     * @param g live Graphics context for the current frame
     */
    public final void renderScreen(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        SpriteSheet sm   = canvas.sprites;
        BitmapFont f  = canvas.getFont(2);
        // ── Cleared background fill ────────────────────────────────────────
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0x00FFFFFF);
        // The main menu and the carousel-family states (below 10) share frame sprites 502 and 503.
        // Shop states 11..15 draw their own background in renderShopList.
        if (state == 10) {
            // Main menu: frame bars plus bottom bar.
            drawItem(g, sm, 502, w >> 1, headerY);
            drawItem(g, sm, 503, w >> 1, listTopY);
            canvas.paintTopBar(g, sm.getHeight(374, 0), 0);
            sm.drawFrame(g, 374, 0, canvas.centerX(), 0);
        } else if (state < 10) {
            drawItem(g, sm, 502, w >> 1, headerY);
            drawItem(g, sm, 503, w >> 1, listTopY);
            drawItem(g, sm, 545, titleX, titleY);
            // Coin counter in the header: the coin icon, then the amount 2 px to its right.
            sm.drawFrame(g, 512, 0, valueX + sm.getWidth(512, 0), titleY + sm.getHeight(512, 0) - 2);
            canvas.drawString(g, "" + coins, f, valueX + sm.getWidth(512, 0) + 2, titleY - (getFontHeight() >> 1), 20);
            // When the item is locked, the hint shows the required level: text 252 with the number
            // put in place of text 245. Otherwise it shows text 251 when the item cannot be used
            // now.
            if (state == 1 || state == 9) {
                if (isLocked(selectedIndex)) {
                    f.draw(g, replaceText(canvas.getTextString(252), canvas.getTextString(245), new String(canvas.encodeString("" + getRequirement(selectedIndex)))), w >> 1, hintY, 17);
                } else if (!isFeatureAvailable(selectedIndex)) {
                    f.draw(g, canvas.getTextString(251), w >> 1, hintY, 17);
                }
            }
        }

        switch (state) {

        // ── Item carousel ─────────────────────────────────────────
        case 1: {
            g.setColor(0x00202020);
            // The dark band is 195 px wide and 59 px high, centred horizontally and spanning
            // centerY - 29 to centerY + 29.
            g.fillRect((w - 195) >> 1, centerY - 29, 195, 59);
            g.setColor(0x004A4947);
            g.fillRect((w - 195) >> 1, centerY - 29, 195, 1);

            // Navigation arrows — oscillate every 8 frames.
            sm.drawFrame(g, 501, 0, leftArrowX - (pulseFrame >= 8 ? 2 : 0), centerY);
            drawItem(g, sm, 501, rightArrowX + (pulseFrame >= 8 ? 2 : 0), centerY);
            // pulseFrame advances once per rendered frame, not per elapsed time. The cycle is 16
            // frames, with the arrows pushed 2 px outward for frames 8..15.
            pulseFrame++;
            if (pulseFrame >= 16) {
                pulseFrame = 0;
            }

            // Draw frame around the center carousel item
            g.setColor(0x0000FF00);
            // Two nested rectangles give a 2 px green border around the 65 px centre slot.
            g.drawRect((w - 65) >> 1, centerY - 29 - 1, 67, 59);
            g.drawRect(((w - 65) >> 1) - 1, centerY - 29 - 2, 69, 61);

            // ── Carousel: 3 visible items (center = selection, ±65 px flanks) ──
            // Draw the middle item.
            if (isFeatureAvailable(selectedIndex) && !isLocked(selectedIndex)) {
                drawItem(g, sm, itemPngIds[selectedIndex], w >> 1, centerY - 14);
                drawItem(g,sm,545, (w - sm.getWidth(545,sm.getFrameCount(545) - 1)) >> 1,centerY + 14);
                // Sprite 504 stays loaded from setupScreen rather than being released like
                // drawItem sprites. It is animated only while the centre item can be bought.
                sm.drawAnimated(g, 504, w >> 1, centerY + 29);
                sm.advance(GameCanvas.frameDeltaMs);
            } else {
                sm.showSprite(393, true, true);
                // Sprite 393 needs one frame per item: frame index equals item index for the
                // greyed icon. Its last frame is the placeholder drawn below.
                sm.drawFrame(g, 393, selectedIndex, w >> 1, centerY - 14);
                sm.release(393);
                drawItem(g, sm, 393, (w - sm.getWidth(393, sm.getFrameCount(393) - 1)) >> 1, centerY + 14);
                if (isLocked(selectedIndex)) {
                    drawLockMarker(g, sm, (w + 65 - 4) >> 1, centerY - 29 + 2);
                }
            }

            // Cost badge.
            sm.drawFrame(g, 512, 0, (w >> 1) + 16 - 1, centerY + 14 + (getFontHeight() >> 1) - 2);
            canvas.drawString(g, "" + levelCounts[selectedIndex], f, (w >> 1) + 16 + 1, centerY + 14 - (getFontHeight() >> 1), 20);

            // Draw the previous item
            int cnt = selectedIndex;
            // Neighbours wrap around, so item 8 and item 0 sit next to each other.
            if (--cnt < 0) {
                cnt = itemPngIds.length - 1;
            }
            if (isFeatureAvailable(cnt) && !isLocked(cnt)) {
                drawItem(g, sm, itemPngIds[cnt], (w >> 1) - 65, centerY - 14);
                drawItem(g,sm,545, ((w - sm.getWidth(545,sm.getFrameCount(545) - 1)) >> 1) - 65,centerY + 14);
            } else {
                sm.showSprite(393, true, true);
                sm.drawFrame(g, 393, cnt, (w >> 1) - 65, centerY - 14);
                sm.release(393);
                drawItem(g, sm, 393, ((w - sm.getWidth(393, sm.getFrameCount(393) - 1)) >> 1) - 65, centerY + 14);
                if (isLocked(cnt)) {
                    drawLockMarker(g, sm, ((w - 65) - 8) >> 1, centerY - 29 + 2);
                }
            }
            sm.drawFrame(g, 512, 0, ((w >> 1) + 16 - 1) - 65, centerY + 14 + (getFontHeight() >> 1) - 2);
            canvas.drawString(g, "" + levelCounts[cnt], f, ((w >> 1) + 16) - 65, centerY + 14 - (getFontHeight() >> 1), 20);

            // Draw the next item
            int cnt2 = selectedIndex;
            if (++cnt2 >= itemPngIds.length) {
                cnt2 = 0;
            }
            if (isFeatureAvailable(cnt2) && !isLocked(cnt2)) {
                drawItem(g, sm, itemPngIds[cnt2], (w >> 1) + 65, centerY - 14);
                drawItem(g,sm,545, ((w - sm.getWidth(545,sm.getFrameCount(545) - 1)) >> 1) + 65,centerY + 14);
            } else {
                sm.showSprite(393, true, true);
                sm.drawFrame(g, 393, cnt2, (w >> 1) + 65, centerY - 14);
                sm.release(393);
                drawItem(g, sm, 393, ((w - sm.getWidth(393, sm.getFrameCount(393) - 1)) >> 1) + 65, centerY + 14);
                if (isLocked(cnt2)) {
                    drawLockMarker(g, sm, ((w + 65) >> 1) + 65 - 4, centerY - 29 + 2);
                }
            }
            sm.drawFrame(g, 512, 0, ((w >> 1) + 16 - 1) + 65, centerY + 14 + (getFontHeight() >> 1) - 2);
            canvas.drawString(g, "" + levelCounts[cnt2], f, ((w >> 1) + 16) + 65, centerY + 14 - (getFontHeight() >> 1), 20);

            // Header: frame + item icon + owned count.
            drawItem(g, sm, 511, w >> 1, rowY1);
            drawItem(g, sm, itemPngIds[selectedIndex], w >> 1, rowY1);
            // No owned counter for items 0, 6 and 1.
            if (selectedIndex != 0 && selectedIndex != 6 && selectedIndex != 1) {
                byte[] hdrBytes = canvas.encodeString("" + (upgradeLevels[selectedIndex]));
                int w2 = canvas.getFont(2).textWidth(hdrBytes, 0, hdrBytes.length) + 2;
                sm.drawFrame(g, 512, 0, ((w + sm.getWidth(511, 0) - 16) >> 1) - w2, rowY1 + (sm.getHeight(511, 0) >> 1) - 7);
                canvas.getFont(2).draw(g,new String(canvas.encodeString("" + (upgradeLevels[selectedIndex]))),(w + sm.getWidth(511, 0) - 16) >> 1,rowY1 + (sm.getHeight(511, 0) >> 1) - 6,40);
            }

            canvas.drawLines(g,f,f.lineHeight + 1,w >> 1,rowY2,17);

            break;
        }

        // ── Purchase confirmation panel ─────────────────────────────────
        case 2:
            drawOption(g, sm, f, (short) 0, 0, itemPngIds[selectedIndex], sm.getFrameCount(itemPngIds[selectedIndex]) - 1, null, 0);
            break;

        // ── Purchase result panel ─────────────────────────────────
        case 3:
            drawOption(g, sm, f, (short) 0, 1, itemPngIds[selectedIndex], sm.getFrameCount(itemPngIds[selectedIndex]) - 1, null, 0);
            break;

        // ── Help text ──────────────
        case 8:
            drawOption(g, sm, f, (short) 0, 0,(short) -1, 0, null, 0);
            break;

        // ── Not enough coins ─────────────────────────────
        case 9:
            drawOption(g, sm, f, (short) 0, 3, (short) 545, sm.getFrameCount(545) - 1, null, 0);
            break;

        // ── Main menu ──
        case 10:
            drawOption(g, sm, f, (short) 0, 2, (short) 506, 0, menuTextIds, menuSelection);
            break;

        // ── Shop — item selection ───────────────────────────
        case 11:
            renderShopList(g);
            break;

        // ── Shop purchase confirmation ──────────────────────────────────
        case 12: {
            drawOption(g, sm, f, (short) 0, 0, (short) 508, shopSelection, null, 0);
            break;
        }

        // ── Shop purchase result ──────────────────
        case 13:
            drawOption(g, sm, f, (short) 0, 1, (short) 508, shopSelection, null, 0);
            break;

        // ── Shop item already bought ────────
        case 14:
            drawOption(g, sm, f, (short) 0, 3, (short) 508, shopSelection, null, 0);
            break;

        // ── Shop: not enough coins ────────────────────────────────────────────────
        case 15:
            renderShopList(g);
            // renderShopList has just overwritten the laid-out text with the row descriptions, so
            // the message is laid out again every frame before drawing.
            canvas.layoutText(294, canvas.getFont(2), (panelWidth * 4) / 5);
            drawOption(g, sm, f, (short) 0, 3, (short) 545, sm.getFrameCount(545) - 1, null, 0);
            break;
        }

        // Persistent HUD overlay.
        canvas.paintHud(g);
    }

    /**
     * Draws frame 0 of sprite 506 (the lock marker) at (cx, cy).
     *
     * @param g  live Graphics context for the current frame.
     * @param sm sprite sheet used to draw the sprite.
     * @param cx x position.
     * @param cy y position.
     */
    public final void drawLockMarker(Graphics g, SpriteSheet sm, int cx, int cy) {
        sm.showSprite(506, true, true);
        sm.drawFrame(g, 506, 0, cx, cy);
        sm.release(506);
    }

    /**
     * Draws a bordered dialog panel with an optional title, an optional sprite,
     * the laid-out body text and, for some layouts, a button.
     *
     * @param g             live Graphics context.
     * @param sm            sprite sheet.
     * @param f             bitmap-font renderer.
     * @param titleEn       title text id, or 0 for none.
     * @param layout        layout mode: 0 = plain, 1 = result with button, 2 = option list, 3 = message with button
     * @param valueSpriteId sprite id to draw, or -1 for none.
     * @param valueFrame    frame index of valueSpriteId; -2 with no sprite skips the spacing.
     * @param labels        label text-id array used by layout 2; null otherwise.
     * @param selected      index of the highlighted label row (layout 2 only).
     */
    public final void drawOption(Graphics g, SpriteSheet sm, BitmapFont f,
            short titleEn, int layout,
            short valueSpriteId, int valueFrame,
            short[] labels, int selected) {

        int dividerTopY = sm.getHeight(372, 0);
        int dividerBotY = sm.getHeight(373, 0);
        // textTopY is the height between the two dividers, not a y position. Example: panelHeight
        // 160 with 10 px dividers gives 140.
        int textTopY = panelHeight - dividerTopY - dividerBotY;

        // textTopX is the panel's horizontal centre and bodyTopY its vertical centre.
        int textTopX = panelX + (panelWidth >> 1);
        int bodyTopY = panelY + (panelHeight >> 1);

        // ── Main panel background ─────────────────────────────────────────
        g.setColor(0x00020202);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);

        // ── Top and bottom dividers ───────────────────────────────────
        sm.drawFrame(g, 372, 0, textTopX, panelY);
        sm.drawFrame(g, 373, 0, textTopX, panelY + panelHeight);

        // ── Background fill between dividers ───────────────────────
        g.setColor(0x00999269);
        g.fillRect(panelX + 3, panelY + dividerTopY, panelWidth - 6, textTopY);

        g.setColor(0x00454545);
        g.fillRect(panelX, panelY, 1, panelHeight);
        g.fillRect(panelX + panelWidth - 1, panelY, 1, panelHeight);

        g.setColor(0x00020202);
        g.fillRect(panelX + 1, panelY + dividerTopY, 2, textTopY);          // left outer edge
        g.fillRect(panelX + panelWidth - 3, panelY + dividerTopY, 2, textTopY); // right outer edge

        if (layout != 3 && titleEn != 0) {
            canvas.drawTextFromTable(g, titleEn, f, textTopX, panelY + (((dividerTopY + 1) >> 1)), 3);
        }

        // The body starts two divider heights below the panel top. Layout 3 moves up one divider
        // height and spreads the free space instead.
        int curY = panelY + (dividerTopY << 1);
        int BODY_RES_FLAG = 0;
        if (layout == 3) {
            curY -= dividerTopY;
            if (valueSpriteId != -1) {
                // The free height is split into three gaps around the sprite, the text and the
                // button line; lineCount + 1 counts the button. Example: 140 px inner height, a 30
                // px sprite, lineHeight 12 and 2 lines give (140 - 30 - 14 * 3) / 3 = 22.
                BODY_RES_FLAG = (textTopY - sm.getHeight(valueSpriteId, valueFrame)
                        - (((f.lineHeight + 2)) * (canvas.lineCount + 1))) / 3;
            } else {
                BODY_RES_FLAG = (textTopY - ((f.lineHeight + 2)) * (canvas.lineCount + 1)) / 3;
            }
            curY += BODY_RES_FLAG;
        }

        // ── Layout-2 option list ───────────────────────────────────────────────
        if (layout == 2) {
            int cright1 = textTopY - dividerTopY * 3;
            // Every label gets an equal row height, so labels must be non-null and non-empty here.
            // Example: 140 px inner height and 10 px dividers leave 110, which is 55 px per row
            // for two labels.
            int cright2 = cright1 / labels.length;
            int cright3 = panelY + (dividerTopY >> 1) + (dividerTopY << 1) + (cright2 >> 1);
            int cxbottom = f.lineHeight + 6;
            int cxleft = panelX + dividerTopY;
            int cright4 = sm.getWidth(375, 0) - 1;
            int touchZoneX = panelWidth - (dividerTopY << 1);
            int soff2 = cxleft + touchZoneX;
            for (int tx = 0; tx < labels.length; ++tx) {
                String sstr = canvas.getTextString(labels[tx]);
                String ctat = canvas.getTextString(245);
                // A label containing text 245 gets the value sprite drawn where that placeholder
                // sits. The text before and after the placeholder is placed around the sprite.
                int indexOf2 = sstr.indexOf(ctat);
                if (tx == selected) {
                    sm.drawFrame(g, 375, 0, cxleft, cright3 - (cxbottom >> 1));
                    sm.drawFrame(g, 376, 0, soff2, cright3 - (cxbottom >> 1));
                    g.setColor(0x00BD4041);
                    g.fillRect(cxleft + cright4, cright3 - 1 - (cxbottom >> 1),
                            touchZoneX - cright4, 1);
                    g.setColor(0x00312020);
                    g.fillRect(cxleft + cright4, cright3 - (cxbottom >> 1),
                            touchZoneX - cright4, 1);
                    sm.drawFrame(g, 375, 0, cxleft, cright3 + (cxbottom >> 1));
                    sm.drawFrame(g, 376, 0, soff2, cright3 + (cxbottom >> 1));
                    g.setColor(0x00BD4041);
                    g.fillRect(cxleft + cright4, cright3 - 1 + (cxbottom >> 1),
                            touchZoneX - cright4, 1);
                    g.setColor(0x00312020);
                    g.fillRect(cxleft + cright4, cright3 + (cxbottom >> 1),
                            touchZoneX - cright4, 1);
                }
                if (valueSpriteId != -1 && indexOf2 >= 0) {
                    // Sprite placed where the placeholder sits in the label.
                    int cleft = sm.getWidth(valueSpriteId, valueFrame) + 1;
                    int soff = panelWidth
                            - f.measure(sstr.substring(0, indexOf2)) - cleft - 1
                            - f.measure(sstr.substring(indexOf2 + ctat.length()));
                    f.draw(g, sstr.substring(0, indexOf2),
                            soff, cright3, 6);
                    soff += f.measure(sstr.substring(0, indexOf2)) + (cleft >> 1);
                    sm.drawFrame(g, valueSpriteId, valueFrame, soff, cright3 + 5);
                    if (sstr.length() > indexOf2 + ctat.length()) {
                        f.draw(g, sstr.substring(indexOf2 + ctat.length()),
                                soff + (cleft >> 1), cright3,
                                6);
                    }
                } else {
                    f.draw(g, sstr, textTopX, cright3, 3);
                }
                cright3 += cright2;
            }
        } else {
            // ── Shared draw path for layouts 0, 1 and 3 ──────────────────────
            if (valueSpriteId != -1) {
                if (layout == 3) {
                    sm.showSprite(valueSpriteId, true, true);
                    sm.drawFrame(g, valueSpriteId, valueFrame, textTopX, curY - sm.getOffsetY(valueSpriteId, valueFrame));
                    sm.release(valueSpriteId);
                    curY += sm.getHeight(valueSpriteId, valueFrame) + (BODY_RES_FLAG >> 1);
                } else {
                    sm.showSprite(valueSpriteId, true, true);
                    sm.drawFrame(g, valueSpriteId, valueFrame, textTopX,
                            curY + (sm.getHeight(valueSpriteId, valueFrame) >> 1));
                    sm.release(valueSpriteId);
                    curY = curY + sm.getHeight(valueSpriteId, valueFrame) + dividerTopY;
                }
            } else if (valueFrame != -2) {
                curY += dividerTopY << 1;
            }

            if (layout == 3 && titleEn != 0) {
                canvas.drawTextFromTable(g, titleEn, canvas.getFont(2), textTopX, curY,
                        17);
                curY += canvas.getFont(2).lineHeight + (BODY_RES_FLAG >> 1);
            } else if (layout == 1) {
                // Layout 1 draws title text 273 half a divider above the body.
                canvas.drawTextFromTable(g, 273, canvas.getFont(2), textTopX,
                        curY - dividerTopY / 2, 17);
                curY += dividerTopY / 2;
            }

            // ── Body text ─────────────────────────────────────────────────────
            // The help text (state 8) is centred in the panel.
            if (state == 8) {
                canvas.drawLines(g, f, f.lineHeight + 2, textTopX, bodyTopY + dividerTopY / 2,
                        3);
            } else {
                canvas.drawLines(g, f, f.lineHeight + 2, textTopX, curY,
                        17);
            }

            // ── Button ────────────────────────────────────────────────
            // Layout 1, and layout 3 without a title: red-outlined button below the text.
            if (layout == 1 || (layout == 3 && titleEn == 0)) {
                int lineY;
                if (layout == 3 && valueFrame == -2) {
                    lineY = curY + ((f.lineHeight + 2)) * canvas.lineCount
                            + BODY_RES_FLAG;
                } else {
                    lineY = curY + ((f.lineHeight + 2)) * canvas.lineCount
                            + dividerTopY;
                }
                // The clamp keeps the button above the bottom divider when the text runs long.
                lineY = Math.min(lineY,
                        panelY + panelHeight - dividerTopY - f.lineHeight);
                canvas.drawTextFromTable(g, 241, f, textTopX, lineY, 17);
                g.setColor(0x00FF0000);
                int cright4 = f.measure(canvas.getTextString(241));
                g.drawRect(textTopX - (cright4 >> 1) - 4, lineY - 4,
                        cright4 + 7, f.lineHeight + 7);
            }
        }
    }

    /**
     * Renders the shop list: background, title bar and five selectable rows
     * (icon + description); the selected row is highlighted.
     *
     * @param g live Graphics context for the current frame.
     */
    public final void renderShopList(Graphics g) {
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        SpriteSheet sm = canvas.sprites;
        int width = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        // Full-screen background fill
        g.setColor(0x00413D34);
        g.fillRect(0, 0, width, canvas.getHeight());

        canvas.paintBars(g);

        // Title
        canvas.getFont(2).draw(g, canvas.getTextString(212), (width >> 1), 9, 3);

        int listStartY = 18;
        int listHeight = canvasHeight - 2 * listStartY;
        // Each of the 5 rows loses 4 px to its two 2 px separators, and the remainder of the
        // division centres the list. Example: height 320 gives listHeight 284, rows of 284 / 5 - 4
        // = 52 px, and a start at 18 + (4 >> 1) = 20.
        int optionHeight = listHeight / 5 - 4;
        int currentY = listStartY + (listHeight % 5 >> 1);

        int contentWidth = width - 35 - 2; // 35 is the left margin of the text area
        for (int i = 0; i < 5; i++) {
            // Two-colour separator above each row
            g.setColor(0x00370000);
            g.fillRect(0, currentY, width, 2);
            currentY += 2;

            g.setColor(0x007C2423);
            g.fillRect(0, currentY, width, 2);
            currentY += 2;

            // Selected option highlight
            if (i == shopSelection) {
                g.setColor(0x00A68B54);
                g.fillRect(0, currentY, width, optionHeight);
                g.setColor(0x0050DA46);
                g.drawRect(0, currentY - 2, width - 1, optionHeight + 1);
                g.drawRect(1, currentY - 1, width - 3, optionHeight - 1);
            }

            // Option icon
            if (isOptionOpen(i)) {
                // The icon frame is the shop row index in both sprites: 509 while buyable, 508
                // once bought. Each sprite therefore needs 5 frames; drawOption uses 508 the same
                // way for states 12..14.
                sm.drawFrame(g, 509, i, 17, currentY + (optionHeight >> 1));
            } else {
                sm.drawFrame(g, 508, i, 17, currentY + (optionHeight >> 1));
            }

            // Option text, centred vertically in the row.
            int lineCount = canvas.layoutText(confirmTextIds[i], canvas.getFont(2), contentWidth);
            // >> binds looser than -, so this is (optionHeight - textHeight) / 2, the top padding.
            // It goes negative when the text is taller than the row. Example: a 52 px row with 2
            // lines of height 12 gives (52 - 28) >> 1 = 12.
            int text_y = optionHeight - lineCount * (canvas.getFont(2).lineHeight + 2) >> 1;
            canvas.drawLines(g, canvas.getFont(2), (canvas.getFont(2).lineHeight + 2), 35, currentY + text_y, 20);
            currentY += optionHeight;
        }

    }

    /**
     * Initialises layout coordinates and text for the screen.
     *
     * @param index carousel item to select (0..8).
     */
    public final void setupScreen(int index) {
        SpriteSheet sm = canvas.sprites;

        // The owned counts of items 2 and 7 mirror the levels of weapons 4 and 5 rather than
        // purchase totals.
        upgradeLevels[2] = canvas.getWeapon(4).getCount();
        upgradeLevels[7] = canvas.getWeapon(5).getCount();
        // The sheet is reset. Sprite 504 is then shown and kept loaded for the carousel's
        // animation.
        sm.resetAll();
        sm.showSprite(504, true, true);

        // Panel geometry (same as the constructor).
        panelWidth  = (canvas.getWidth() * 5) / 6;
        panelHeight = canvas.getHeight() >> 1;
        panelX      = (canvas.getWidth() / (3 * 4));
        panelY      = (canvas.getHeight() >> 2);

        // index must be 0..8 because it indexes itemDescIds directly below.
        selectedIndex = index;
        menuSelection = 0;
        // The header must fit a text line or the coin sprite, whichever is taller, plus a margin.
        headerY    = Math.max(getFontHeight() + 3, sm.getHeight(545, sm.getFrameCount(545) - 1) + 5);
        listTopY   = headerY + sm.getHeight(502, 0) + sm.getHeight(503, 0);
        int cleft2 = canvas.getHeight() - sm.getHeight(366, 0) - listTopY;
        // If a line fits, the hint is centred in the gap between the frame and bottom bar sprite
        // 366. Otherwise it sits just above that bar.
        if (cleft2 >= canvas.getFont(2).lineHeight + 2) {
            int cleft3 = (cleft2 - canvas.getFont(2).lineHeight) >> 1;
            hintY = listTopY + cleft3;
        } else {
            hintY = canvas.getHeight() - sm.getHeight(366, 0) - 1;
        }
        centerY    = listTopY - (sm.getHeight(503, sm.getFrameCount(503) - 1) >> 1);
        // 97 is half the 195 px carousel band (195 >> 1), so the arrows sit just outside it.
        leftArrowX   = canvas.centerX() - 97 - (sm.getWidth(501, sm.getFrameCount(501) - 1) << 1);
        rightArrowX   = canvas.centerX() + 97 + sm.getWidth(501, sm.getFrameCount(501) - 1);
        titleX = (sm.getWidth(545, sm.getFrameCount(545) - 1) >> 1) + 3;
        titleY = headerY >> 1;
        valueX   = (sm.getWidth(545, sm.getFrameCount(545) - 1)) + 6;
        // The spare height of header frame 502 is split into three gaps around icon 511 and two
        // text lines.
        int cleft4 = (sm.getHeight(502, sm.getFrameCount(502) - 1) - sm.getHeight(511, sm.getFrameCount(511) - 1) - (getFontHeight() << 1)) / 3;
        rowY1 = cleft4 + headerY + (sm.getHeight(511, sm.getFrameCount(511) - 1) >> 1);
        rowY2 = rowY1 + (sm.getHeight(511, sm.getFrameCount(511) - 1) >> 1) + cleft4;
        descTextId = itemDescIds[index];
        canvas.layoutText(itemDescIds[index], canvas.getFont(2), canvas.getWidth() - 40);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Drawing helpers
    // ─────────────────────────────────────────────────────────────────────

    public final int getFontHeight() { return canvas.getFont(2).lineHeight; }

    // ─────────────────────────────────────────────────────────────────────
    //  RMS persistence
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Saves the player's persistent state (coins, item counts, weapon levels,
     * score, per-level best records and shop unlock flags) to the
     * RecordStore <code>"gstore"</code>.
     */
    public static final void saveGame() {
        try {
            // Flags 3 and 4 are refreshed from weapons 4 and 5 before writing, with -1 when
            // disabled. This sits in its own try so that a failure here does not stop the save
            // below.
            achievementFlags[3] = (byte) (GameCanvas.getInstance().getWeapon(4).disabled ? -1 : GameCanvas.getInstance().getWeapon(4).getCount());
            achievementFlags[4] = (byte) (GameCanvas.getInstance().getWeapon(5).disabled ? -1 : GameCanvas.getInstance().getWeapon(5).getCount());
        } catch (Exception ee) { ee.printStackTrace(); }
        RecordStore rs1 = null;
        ByteArrayOutputStream bas1 = new ByteArrayOutputStream();
        DataOutputStream dos1 = new DataOutputStream(bas1);
        try {
            // Record layout, read back in the same order by loadGame: int coins, 9 ints of item
            // counts, 5 flag bytes, 3 weapon-value bytes, a short score, 3 pairs of best-time and
            // best-score ints, then 5 unlock bytes. With 9 items that is 4 + 36 + 5 + 3 + 2 + 24 +
            // 5 = 79 bytes. Any change here needs the matching change in loadGame, or a stored
            // record is read shifted.
            dos1.writeInt(coins);
            for (int i = 0; i < upgradeLevels.length; i++) {
                dos1.writeInt(upgradeLevels[i]);
            }
            for (int i = 0; i < 5; i++) {
                dos1.writeByte(achievementFlags[i]);
            }
            dos1.writeByte(GameCanvas.getInstance().getWeapon(1).value);
            dos1.writeByte(GameCanvas.getInstance().getWeapon(2).value);
            dos1.writeByte(GameCanvas.getInstance().getWeapon(3).value);
            dos1.writeShort(score);
            // Save per-level best records.
            for (int di = 0; di < 3; di++) {
                dos1.writeInt(bestTimes[di]);
                dos1.writeInt(bestScores[di]);
            }
            // Save shop unlock flags.
            dos1.writeByte(shieldUnlocked ? 1 : 0);
            dos1.writeByte(speedUnlocked  ? 1 : 0);
            dos1.writeByte(magnetUnlocked ? 1 : 0);
            dos1.writeByte(extraLifeUnlocked ? 1 : 0);
            dos1.writeByte(bonusUnlocked ? 1 : 0);
            final byte[] b1 = bas1.toByteArray();
            rs1 = RecordStore.openRecordStore("gstore", true);
            // The first record added to a new store gets id 1, so every later save overwrites that
            // same record.
            if (rs1.getNumRecords() == 0) {
                rs1.addRecord(b1, 0, b1.length);
            } else {
                rs1.setRecord(1, b1, 0, b1.length);
            }
        } catch (Exception ee) { ee.printStackTrace(); }
        try { dos1.close(); } catch (Exception ee) { ee.printStackTrace(); }
        try { bas1.close(); } catch (Exception ee) { ee.printStackTrace(); }
        if (rs1 != null) { try { rs1.closeRecordStore(); } catch (Exception ee) { ee.printStackTrace(); } }
    }

    /**
     * Loads the player's persistent state from the RecordStore {@code "gstore"}.
     * When no record exists, coins and item counts are zeroed and a new record
     * is created via {@link #saveGame()}.
     */
    public static final void loadGame() {
        RecordStore rs = null;
        ByteArrayInputStream bas = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore("gstore", false);
            byte[] b = rs.getRecord(1);
            bas = new ByteArrayInputStream(b);
            dis = new DataInputStream(bas);
            // Fields are read in exactly the order saveGame writes them. Any exception other than
            // a missing store is swallowed. A short or unreadable record therefore leaves the
            // fields read so far updated and the rest unchanged.
            coins = dis.readInt();
            for (int i = 0; i < upgradeLevels.length; i++) {
                upgradeLevels[i] = dis.readInt();
            }
            for (int i = 0; i < 5; ++i) {
                achievementFlags[i] = dis.readByte();
                // Byte i belongs to weapon i + 1. The value -1 marks the weapon disabled; any
                // other value is its level.
                if (achievementFlags[i] == -1) {
                    GameCanvas.getInstance().getWeapon(i + 1).disabled = true;
                } else {
                    GameCanvas.getInstance().getWeapon(i + 1).setCount(achievementFlags[i]);
                }
            }
            // These were written with writeByte, so only the low 8 bits survive. A weapon value
            // outside -128..127 comes back different.
            GameCanvas.getInstance().getWeapon(1).value = (short) dis.readByte();
            GameCanvas.getInstance().getWeapon(2).value = (short) dis.readByte();
            GameCanvas.getInstance().getWeapon(3).value = (short) dis.readByte();
            score = dis.readShort();
            // Restore per-level best records.
            for (int di = 0; di < 3; di++) {
                bestTimes[di] = dis.readInt();
                bestScores[di] = dis.readInt();
            }
            // Restore shop unlock flags.
            shieldUnlocked = dis.readByte() != 0;
            speedUnlocked  = dis.readByte() != 0;
            magnetUnlocked = dis.readByte() != 0;
            extraLifeUnlocked = dis.readByte() != 0;
            bonusUnlocked = dis.readByte() != 0;
            // Shop unlocks are reapplied after the per-weapon counts above. The resets here
            // override the loaded counts of weapons 0..3 and 4, as unlockFeature cases 0 and 4 do
            // at purchase.
            if (speedUnlocked) {
                for (int si = 0; si <= 3; si++) {
                    GameCanvas.getInstance().getWeapon(si).reset();
                }
            }
            if (extraLifeUnlocked) {
                GameCanvas.getInstance().getWeapon(4).reset();
            }
        } catch (RecordStoreNotFoundException e1) {
            coins = 0;
            for (int i = 0; i < upgradeLevels.length; i++) {
                upgradeLevels[i] = 0;
            }
            // Seed the flags from the current weapon levels on first run.
            for (int i = 0; i < 5; ++i) {
                achievementFlags[i] = (byte) GameCanvas.getInstance().getWeapon(i + 1).getCount();
            }
            saveGame();
        } catch (Exception e1) { }
        // dis and bas are still null when opening failed; the exception from close is absorbed by
        // these catches.
        try { dis.close(); } catch (Exception e) { }
        try { bas.close(); } catch (Exception e) { }
        if (rs != null) { try { rs.closeRecordStore(); } catch (Exception ee) { } }
    }

    /**
     * Copies the live weapon levels (-1 when disabled) into achievementFlags
     * and the current shield energy into score.
     */
    public static final void syncScoreState() {
        for (int i = 0; i < 5; ++i) {
            achievementFlags[i] = (byte) GameCanvas.getInstance().getWeapon(i + 1).getCount();
            if (GameCanvas.getInstance().getWeapon(i + 1).disabled) {
                achievementFlags[i] = -1; // disabled
            }
        }
        if (gameLogic != null) {
            // The short cast keeps the energy only within -32768..32767.
            score = (short) gameLogic.shieldEnergy;
        }
    }

    /** Clears the per-mission medal counters; called when a level is left. */
    public static final void releaseAll() {
        for (int i = 0; i < 3; i++) {
            finishCounts[i] = 0;
            weaponKillCounts[i] = 0;
        }
    }

    /**
     * Permanently unlocks the given shop option and calls saveGame().
     *
     * @param index shop option index (0–4).
     */
    public final void unlockFeature(int index) {
        switch (index) {

        case 0:
            speedUnlocked = true;
            for (int i = 0; i <= 3; i++) {
                GameCanvas.getInstance().getWeapon(i).reset();
            }
            break;

        case 1:
            shieldUnlocked = true;
            break;

        case 2:
            magnetUnlocked = true;
            break;

        case 3:
            bonusUnlocked = true;
            // The shield is restored only when a game is running; the unlock flag is set either
            // way.
            if (gameLogic != null) {
                gameLogic.restoreShield();
            }
            break;

        case 4:
            extraLifeUnlocked = true;
            GameCanvas.getInstance().getWeapon(4).reset();
            break;

        }
        saveGame();
    }

    /** @return true while the given shop option has not been bought. */
    public final boolean isOptionOpen(int index) {
        switch (index) {
        case 0: return !speedUnlocked;
        case 1: return !shieldUnlocked;
        case 2: return !magnetUnlocked;
        case 3: return !bonusUnlocked;
        case 4: return !extraLifeUnlocked;
        default: return true;
        }
    }

    /**
     * Applies the effect of the carousel item at {@code index}.
     * Called immediately after a successful purchase.
     */
    public final void performAction(int index) {
        // Item 8 has no case. Buying it only raises its owned count, which getAirstrikeCount reads
        // capped at 10.
        switch (index) {

        case 0:
            // gameLogic is non-null here because item 0 is offered only when canUseMedkit, which
            // requires it.
            gameLogic.addHealth(gameLogic.maxHealth);
            return;

        case 1:
            useAmmoRefill();
            return;

        case 2:
            // Item 2 raises weapon 4's level and selects that slot when a game is running.
            addOneRound(4);
            if (gameLogic != null) {
                gameLogic.selectSlot(4);
                return;
            }
            break;

        case 3:
            unlockWeapon(1);
            return;

        case 4:
            unlockWeapon(2);
            return;

        case 5:
            unlockWeapon(3);
            return;

        case 6:
            // gameLogic is non-null here because item 6 is offered only when canUseShield, which
            // requires it.
            gameLogic.restoreShield();
            score = (short) gameLogic.shieldEnergy;
            return;

        case 7:
            addOneRound(5);
            break;
        }
    }

    /** Uses one owned ammo refill: activates weapons 0..3 whose value is 0. */
    public final void useAmmoRefill() {
        // Does nothing without an owned refill. Weapon i maps to flag i - 1, and weapon 0 has no
        // flag byte.
        if (upgradeLevels[1] > 0) {
            for (int i = 0; i <= 3; i++) {
                if (GameCanvas.getInstance().getWeapon(i).value == 0) {
                    GameCanvas.getInstance().getWeapon(i).reset();
                    if (i > 0) {
                        achievementFlags[i - 1] = (byte) GameCanvas.getInstance().getWeapon(i).getCount();
                        if (GameCanvas.getInstance().getWeapon(i).disabled) {
                            achievementFlags[i - 1] = -1;
                        }
                    }
                }
            }
            // One refill is consumed and saved per call, even when no weapon was at 0.
            upgradeLevels[1]--;
            saveGame();
        }
    }

    /** Resets the value of weapon {@code idx} to 0 and tells the active gameplay object. */
    public final void unlockWeapon(int idx) {
        // Items 3..5 are offered only while the weapon value is non-zero (isWeaponLocked). Setting
        // it to 0 withdraws the item afterwards.
        if (GameCanvas.getInstance().getWeapon(idx).value != 0) {
            GameCanvas.getInstance().getWeapon(idx).value = 0;
        }
        if (gameLogic != null) {
            gameLogic.selectSlot(idx);
        }
    }

    /**
     * Raises the level of the weapon at {@code index} by one.
     * For index 5 only, the maximum level is raised when the new level exceeds it.
     */
    public final void addOneRound(int index) {
        Weapon bl = GameCanvas.getInstance().getWeapon(index);
        short oldMax = bl.maxCount;
        int lv = bl.getCount() + 1;
        // Only weapon 5 may grow past its maximum. Callers gate both items with isBelowMax first.
        if (lv > oldMax && index == 5) {
            bl.setMax(lv);
        }
        bl.setCount(lv);
    }

    /** @return true when the item at {@code index} is still locked by the slot levels. */
    public final boolean isLocked(int index) {
        // An item is locked only while the secondary slot level is negative and the primary one is
        // below its requirement. Items 0..5, with requirement 0, lock only when the primary level
        // is also negative.
        if (canvas.getSlotLevel(GameCanvas.SLOT_SECONDARY) < 0 && canvas.getSlotLevel(GameCanvas.SLOT_PRIMARY) < getRequirement(index)) return true;
        return false;
    }

    /** @return minimum slot level required to unlock the item at {@code index}. */
    public final int getRequirement(int index) {
        switch (index) {
        case 6: return 1;
        case 7: return 4;
        case 8: return 6;
        default: return 0;
        }
    }

    public final short getCostIndex(int index) {
        switch (index) {
        case 1: return 6;
        case 2: return 3;
        case 3: return 4;
        case 4: return 7;
        case 5: return 5;
        case 6: return 8;
        default: return 0;
        }
    }

    /** Returns the first occurrence of {@code target} in {@code src} replaced by {@code rep}, or {@code src} unchanged. */
    public static final String replaceText(String src, String target, String rep) {
        // Only the first occurrence is replaced. An empty target matches at 0, so rep is
        // prepended.
        int idx = src.indexOf(target);
        if (idx < 0) return src;
        return new StringBuffer().append(src.substring(0, idx)).append(rep).append(src.substring(idx + target.length())).toString();
    }

    /** @return true when the item can be used right now. */
    public final boolean isFeatureAvailable(int index) {
        switch (index) {
        case 0: return canUseMedkit();
        case 1: return canRefillAmmo();
        // This item is withdrawn once shop option 4 is bought.
        case 2: return !extraLifeUnlocked && isBelowMax(4);
        case 3: return isWeaponLocked(1);
        case 4: return isWeaponLocked(2);
        case 5: return isWeaponLocked(3);
        case 6: return canUseShield();
        case 7: return isBelowMax(5);
        default: return true;
        }
    }

    /** @return true when any of weapons 0..3 is neither maxed nor disabled. */
    public final boolean canRefillAmmo() {
        // After shop option 0 is bought, weapons 0..3 are reset on every load, so refills are no
        // longer offered.
        if (speedUnlocked) return false;
        boolean any6 = false;
        for (int s = 0; s <= 3; s++) {
            Weapon bl = GameCanvas.getInstance().getWeapon(s);
            if (!bl.isMaxed() && !bl.disabled) any6 = true;
        }
        return any6;
    }

    /** @return true when the gameplay object's current value has not reached its maximum. */
    public final boolean canUseMedkit() {
        if (gameLogic == null) return false;
        return gameLogic.health != gameLogic.maxHealth;
    }

    /** @return true when the shield energy has not reached the maximum value. */
    public final boolean canUseShield() {
        if (gameLogic == null) return false;
        // The shield uses maxHealth as its cap.
        return gameLogic.shieldEnergy != gameLogic.maxHealth;
    }

    /** @return true when the value of weapon {@code idx} is non-zero. */
    public final boolean isWeaponLocked(int idx) {
        if (GameCanvas.getInstance().getWeapon(idx).value != 0) return true;
        return false;
    }

    /** @return true when weapon {@code idx} is below its maximum level. */
    public final boolean isBelowMax(int idx) {
        Weapon bl = GameCanvas.getInstance().getWeapon(idx);
        return bl.getCount() < bl.maxCount;
    }

    /** @return the owned count of item 8, capped at 10. */
    public final int getAirstrikeCount() {
        if (upgradeLevels[8] > 10) return 10;
        return upgradeLevels[8];
    }

    // =========================================================================
    //  "gtuar" RMS store — player-setting flags (separate from "gstore")
    // =========================================================================

    /** @return true when the unlock flag at {@code idx} is 0. */
    public static final boolean isFlagClear(int idx) {
        if (unlockFlags[idx] == 0) return true;
        return false;
    }

    public static final void saveFlags() {
        RecordStore rs1 = null;
        ByteArrayOutputStream bas1 = new ByteArrayOutputStream();
        DataOutputStream dos1 = new DataOutputStream(bas1);
        try {
            // Flag record: these 18 booleans in this order, then the 15 unlock bytes, 33 bytes in
            // all. loadFlags reads the same order.
            dos1.writeBoolean(hintsShown);
            dos1.writeBoolean(tutorialDone);
            dos1.writeBoolean(bossDefeated);
            dos1.writeBoolean(musicEnabled);
            dos1.writeBoolean(adsRemoved);
            dos1.writeBoolean(soundEnabled);
            dos1.writeBoolean(vibrationOn);
            dos1.writeBoolean(nightMode);
            dos1.writeBoolean(fastMode);
            dos1.writeBoolean(debugMode);
            dos1.writeBoolean(rewardClaimed);
            dos1.writeBoolean(firstLaunch);
            dos1.writeBoolean(firstDropDone);
            dos1.writeBoolean(ghostMode);
            dos1.writeBoolean(introPlayed);
            dos1.writeBoolean(cheatsUsed);
            dos1.writeBoolean(multiplayer);
            dos1.writeBoolean(proMode);
            for (int i = 0; i < 15; i++) dos1.writeByte(unlockFlags[i]);
            byte[] b1 = bas1.toByteArray();
            rs1 = RecordStore.openRecordStore("gtuar", true);
            if (rs1.getNumRecords() == 0) {
                rs1.addRecord(b1, 0, b1.length);
            } else {
                rs1.setRecord(1, b1, 0, b1.length);
            }
        } catch (Exception ee) { ee.printStackTrace(); }
        try { dos1.close(); } catch (Exception ee) { ee.printStackTrace(); }
        try { bas1.close(); } catch (Exception ee) { ee.printStackTrace(); }
        if (rs1 != null) { try { rs1.closeRecordStore(); } catch (Exception ee) { ee.printStackTrace(); } }
    }

    public static final void loadFlags() {
        RecordStore rs = null;
        ByteArrayInputStream bas = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore("gtuar", false);
            byte[] b = rs.getRecord(1);
            bas = new ByteArrayInputStream(b);
            dis = new DataInputStream(bas);
            // Must read in the order saveFlags writes. A failure other than a missing store is
            // ignored, leaving the remaining fields at their current values.
            hintsShown = dis.readBoolean();
            tutorialDone = dis.readBoolean();
            bossDefeated = dis.readBoolean();
            musicEnabled = dis.readBoolean();
            adsRemoved = dis.readBoolean();
            soundEnabled = dis.readBoolean();
            vibrationOn = dis.readBoolean();
            nightMode = dis.readBoolean();
            fastMode = dis.readBoolean();
            debugMode = dis.readBoolean();
            rewardClaimed = dis.readBoolean();
            firstLaunch = dis.readBoolean();
            firstDropDone = dis.readBoolean();
            ghostMode = dis.readBoolean();
            introPlayed = dis.readBoolean();
            cheatsUsed = dis.readBoolean();
            multiplayer = dis.readBoolean();
            proMode = dis.readBoolean();
            for (int i = 0; i < 15; i++) unlockFlags[i] = dis.readByte();
        } catch (RecordStoreNotFoundException e1) {
            saveFlags(); // create store with all-zero defaults
        } catch (Exception e1) { }
        try { dis.close(); } catch (Exception e) { }
        try { bas.close(); } catch (Exception e) { }
        if (rs != null) { try { rs.closeRecordStore(); } catch (Exception ee) { } }
    }
}
