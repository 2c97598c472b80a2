/*
 * Runs a menu screen as a small state machine held in state2, where render and onInput each
 * dispatch on that byte to one paint method and one key handler per state. Handlers switch state
 * at once through setState2, or through queueState, which fades out and parks the target in
 * pendingState. onTick applies that target once the fade has finished and then fades back in, and
 * onInput ignores keys until then. setState2 prepares each state's data (item lists, text pages,
 * label byte arrays, soft keys) before storing the state and zeroing tick. onTick also keeps the
 * sound named by wantedBank playing through ensureBank and advances the eased picture animation of
 * state 5.
 */
package unnamed;

import game.MOHApp;

import javax.microedition.lcdui.Graphics;

public final class MinigameScreen extends GameScreen {

    /**
     * Current state: 1 item list, 2 and 4 canvas menus, 3 paged text, 5 entry picture, 6 exit
     * prompt, 7 confirm, 8 leaving, 50 slot list, 51 medals.
     */
    private byte state2 = 0;
    /**
     * Milliseconds since the last setState2; paintProduct derives the marker's colour pulse from
     * it.
     */
    private int tick = 0;
    /**
     * 9 means nothing is queued; any other value is applied by onTick after the fade-out
     * completes.
     */
    private byte pendingState = 9;
    /**
     * Highlighted position in menuItems, kept in range by the modulo wrap in handleMenuKey.
     */
    private int menuIndex = 0;
    /**
     * Text ids of the list entries, built once on the first entry into state 1; handleMenuKey maps
     * each id to an action.
     */
    private short[] menuItems;
    /**
     * Text ids for the three rows of state 50, built on the first entry into that state.
     */
    private short[] optionItems;
    /**
     * State that setState2 restores when the prompt is dismissed; reset to 9 afterwards.
     */
    private int returnState = 9;
    /**
     * Entry shown in state 5; it indexes the score arrays and GameLevel.levelData and serves as
     * the frame number within sprite 371.
     */
    private int selectedProduct;
    /**
     * Milliseconds since the last selectProduct; paintProduct passes it with easeX and easeY to
     * MathUtil.fraction as animation progress.
     */
    private int scrollPhase;
    /**
     * Duration argument for the picture scroll; selectProduct sets 1000, and setState2(5)
     * afterwards raises it to 2000 for the first animation.
     */
    private int easeX;
    /**
     * Duration argument for the marker; selectProduct sets 500, and setState2(5) raises it to 1000
     * for the first animation.
     */
    private int easeY;
    /**
     * Current scroll offset of the picture, recomputed on every paintProduct; selectProduct copies
     * it into baseOffsetX so the next animation starts where this one stands.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Start point of the offset animation that paintProduct eases toward the clamped target.
     */
    private int baseOffsetX;
    private int baseOffsetY;
    /**
     * Holds the marker's current position inside the picture, not a rate; it is eased from baseX
     * toward the selected frame's anchor.
     */
    private int velX;
    private int velY;
    /**
     * Start point of the marker animation, captured by selectProduct.
     */
    private int baseX;
    private int baseY;
    /**
     * Text 86 followed by the digits of the best score; selectProduct fills slot 1.
     */
    private byte[][] labelBuyBytes;
    /**
     * Text 85, digits from getBestCombo, "/", and digits from getFirstValues; selectProduct fills
     * slots 1 and 3.
     */
    private byte[][] labelCatBytes;
    /**
     * Text 73, a space, and a one-byte slot that paintProduct overwrites with level + 1 as a raw
     * byte value for each row.
     */
    private byte[][] rowLabels;
    /**
     * Text 76, a space, and the digits of the current page number; handlePageKey refreshes slot 2.
     */
    private byte[][] pageLabels;
    private byte pageIndex;
    private byte pageCount;
    /**
     * Number of text lines per page, computed from the screen height in setState2(3).
     */
    private byte pageHeight;
    /**
     * Sound id that ensureBank should keep playing, or -1 for none: 8 in the list states and 10 in
     * state 5.
     */
    private int wantedBank;
    /**
     * Sound id ensureBank last recorded; releaseBank stops this one.
     */
    private int loadedBank;
    /**
     * Set to true only when audio was on and is switched off right before MOHApp.data.show().
     */
    public static boolean pendingPurchase;
    /**
     * Width of text 73 in font 2 plus 8 pixels, measured by selectProduct; it sets the width of
     * the row list in paintProduct.
     */
    private int labelWidth;

    public MinigameScreen(GameCanvas gc) {
        super(gc);
        menuItems = null;
        // -1 in both bank fields means ensureBank starts with no sound to stop.
        wantedBank = -1;
        loadedBank = -1;
    }

    public final void onShow() {
        // Loads resources under the same flag value that onLeave unloads; players 8 and 10 are the
        // two ids wantedBank uses.
        super.canvas.loadResources(33554432);
        super.canvas.audio.loadPlayer(8, 0, 0);
        super.canvas.audio.loadPlayer(10, 0, 0);
        wantedBank = 8;
        int selected = super.canvas.selectedIndex;
        // Starts from canvas.selectedIndex, or from the item list when it is -1; handleProductKey
        // stores 5 there before leaving, so a later onShow with that value unchanged reopens state
        // 5.
        if (selected == -1) {
            selected = 1;
        }
        setState2(selected);
        super.canvas.setViewport(0, 0,
                super.canvas.getWidth(), super.canvas.getHeight());
        super.canvas.fadeIn();
    }

    public final void onHide() {
    }

    public final void onLeave() {
        // Reverses onShow: resources are freed, the sound ensureBank started is stopped, and both
        // players are unloaded.
        super.canvas.unloadResources(33554432);
        releaseBank();
        super.canvas.audio.unloadPlayer(8);
        super.canvas.audio.unloadPlayer(10);
    }

    public final void render(Graphics graphics) {
        // The clip is reset to the full screen before any state paints, because every paint method
        // fills the whole canvas.
        graphics.setClip(0, 0, super.canvas.getWidth(),
                super.canvas.getHeight());
        // While the base screen is busy, its own renderScreen replaces all state drawing.
        if (super.busy) {
            renderScreen(graphics);
            return;
        }

        switch (state2) {
            case 1:
                paintList(graphics);
                super.canvas.paintHud(graphics);
                return;
            case 2:
            case 4:
            {
                // States 2 and 4 share the list background (frame 364 centred, frame 374 on a top
                // bar of its height) and let the canvas paint its current menu on top.
                SpriteSheet spritesheet =
                        super.canvas.sprites;
                graphics.setColor(0xff000000);
                graphics.fillRect(0, 0, super.canvas.getWidth(),
                        super.canvas.getHeight());
                spritesheet.drawFrame(graphics, 364, 0,
                        super.canvas.centerX(), super.canvas.centerY());
                int top = spritesheet.getHeight(374, 0);
                super.canvas.paintTopBar(graphics, top, 0);
                spritesheet.drawFrame(graphics, 374, 0,
                        super.canvas.centerX(), 0);
                super.canvas.paintState(graphics);
                super.canvas.paintHud(graphics);
                break;
            }
            case 3:
                paintPages(graphics);
                super.canvas.paintHud(graphics);
                return;
            case 5:
                paintProduct(graphics);
                super.canvas.paintHud(graphics);
                return;
            case 6:
                paintExitPrompt(graphics);
                super.canvas.paintBars(graphics);
                super.canvas.paintSoftKeys(graphics);
                return;
            // The leaving state draws nothing while the fade finishes.
            case 8:
                return;
            case 50:
                paintDifficulties(graphics);
                super.canvas.paintHud(graphics);
                return;
            case 51:
                super.canvas.paintMedals(graphics);
                return;
        }
    }

    public final void onTick(int deltaMs) {
        // tick grows on every call, including ticks that return early, so the pulse keeps running.
        tick += deltaMs;
        // exitRequested is set by handleConfirmKey; saving and stopping take over from all further
        // logic.
        if (super.exitRequested) {
            super.canvas.saveAndStop();
            return;
        }

        // fade:
        if (super.canvas.isFadeDone() &&
                pendingState != 9) {
            // A queued state is applied only after the fade-out finishes, and the return leaves
            // everything else to the next tick, when the new state is in effect.
            setState2(pendingState);
            super.canvas.fadeIn();
            pendingState = 9;
            return;
        }
        // In state 8 the handoff waits for the fade to stop, then silences all audio and sets
        // pendingScreen 1 again on every tick until the canvas switches screens.
        if (state2 == 8 &&
                !super.canvas.isFadeRunning()) {
            super.canvas.audio.stopAll();
            super.canvas.pendingScreen = 1;
            return;
        }

        // Skipping ensureBank in state 8 keeps stopAll from being undone by a restarted sound.
        if (state2 != 8) {
            // ensure bank:
            ensureBank();
        }

        // advance the product animation:
        if (state2 == 5) {
            // Only state 5 animates, so scrollPhase stays frozen elsewhere and is restarted by
            // selectProduct.
            scrollPhase += deltaMs;
        }
    }

    public final void onInput(int keys, int action) {
        // in transit:
        if ((super.canvas.isFadeRunning()) ||
                (pendingState != 9)) {
            return;
        }

        // the base screen handles input while busy:
        if (super.busy) {
            handleInput(keys, action);
            return;
        }

        switch (state2) {
            case 1:
                handleMenuKey(keys, action);
                return;
            case 2:
            case 4:
                // The canvas runs its own menu; once its menuState becomes -1, control returns to
                // the item list.
                super.canvas.handleMenuKey(keys, action);
                if (super.canvas.menuState == -1) {
                    setState2(1);
                }
                return;
            case 3:
                handlePageKey(keys, action);
                return;
            case 5:
                handleProductKey(keys, action);
                return;
            case 6:
                handleConfirmKey(keys, action);
                return;
            case 50:
                handleDifficultyKey(keys, action);
                return;
            case 51:
                // back:
                if ((keys & 0x80000) != 0 || action == 3) {
                    super.canvas.releaseKeys(0x80000);
                    super.canvas.resetInput();
                    setState2(1);
                }
                // scroll:
                if ((keys & 0x8010) != 0) {
                    super.canvas.releaseKeys(0x8010);
                    // The medal page index is clamped to 0..2, so extra presses at either end do
                    // nothing.
                    if (super.canvas.menuPage > 0) {
                        super.canvas.menuPage--;
                    }
                }
                // scroll:
                if ((keys & 0x10040) != 0) {
                    super.canvas.releaseKeys(0x10040);
                    if (super.canvas.menuPage < 2) {
                        super.canvas.menuPage++;
                    }
                }
                return;
            default:
                return;
        }
    }

    public final void queueState(int state) {
        // The state is stored as a byte and is applied by onTick only after the full-screen
        // fade-out completes.
        pendingState = (byte) state;
        super.canvas.setViewport(0, 0,
                super.canvas.getWidth(), super.canvas.getHeight());
        super.canvas.fadeOut();
    }

    public final void setState2(int state) {
        switch (state) {
            case 1:
                if (menuItems == null) {
                    // Seven entries, or eight when MOHApp.data.enabled; for example, when disabled
                    // the list is 25, 288, 36, 37, 38, 39, 18, and when enabled 40 is inserted
                    // before 18, so 18 always stays last.
                    menuItems = new short[7 +
                            (MOHApp.data.enabled ? 1 : 0)];
                    int index = 0;
                    menuItems[index++] = 25;
                    menuItems[index++] = 288;
                    menuItems[index++] = 36;
                    menuItems[index++] = 37;
                    menuItems[index++] = 38;
                    menuItems[index++] = 39;
                    if (MOHApp.data.enabled) {
                        menuItems[index++] = 40;
                    }
                    menuItems[index] = 18;
                }
                wantedBank = 8;
                super.canvas.setSoftKeys(7, 6);
                break;
            case 2:
                super.canvas.setMenuState(0);
                break;
            case 3:
                super.canvas.layoutAboutText();
                // Lines per page: the screen height minus frame 374, frame 372 and fixed margins
                // of 18, 16 and 32, divided by 10; for example a height of 320 with frames 40 and
                // 14 tall gives (320-40-18-16-14-32)/10 = 20.
                pageHeight = (byte) ((super.canvas.getHeight() -
                        super.canvas.sprites.getHeight(374, 0) - 18 -
                        16 - super.canvas.sprites.getHeight(372, 0) -
                        32) / 10);
                // Rounds up: 45 lines at 20 per page give 44/20+1 = 3 pages, 40 lines give 2, and
                // 0 lines still give 1 because -1/20 truncates to 0.
                pageCount = (byte) ((super.canvas.lineCount - 1) /
                        pageHeight + 1);
                pageIndex = 0;
                pageLabels = new byte[][]{
                        super.canvas.getTextString(76).getBytes(),
                        super.canvas.encodeString(" "),
                        super.canvas.intToDigits(pageIndex + 1)
                };
                super.canvas.setSoftKeys(3, 0);
                break;
            case 4:
                super.canvas.setMenuState(3);
                break;
            case 5:
            {
                super.canvas.setSoftKeys(3, 6);
                int level = super.canvas.selectedLevel;
                SpriteSheet sprites = super.canvas.sprites;
                // The marker starts on the anchor of the current level's frame, and the picture
                // offset starts at minus half the picture size, which centres it.
                int pointX = sprites.getAnchorX(371, 0, level);
                int pointY = sprites.getAnchorY(371, 0, level);
                offsetX = -sprites.getWidth(371, 0) >> 1;
                offsetY = -sprites.getHeight(371, 0) >> 1;
                baseOffsetX = offsetX;
                baseOffsetY = offsetY;
                velX = pointX;
                velY = pointY;
                baseX = pointX;
                baseY = pointY;
                labelBuyBytes = new byte[][]{
                        super.canvas.getTextString(86).getBytes(), null
                };
                labelCatBytes = new byte[][]{
                        super.canvas.getTextString(85).getBytes(), null,
                        super.canvas.encodeString("/"),
                        null
                };
                rowLabels = new byte[][]{
                        super.canvas.getTextString(73).getBytes(),
                        super.canvas.encodeString(" "), new byte[1]
                };
                wantedBank = 10;
                // selectProduct fills the label slots and resets the animation; the two lines
                // after it then override its durations for the first animation.
                selectProduct(super.canvas.level);
                easeX = 2000;
                easeY = 1000;
                break;
            }
            case 6:
            {
                // Captured before state2 is overwritten at the end of this method, so dismissing
                // the prompt returns to whichever state opened it.
                returnState = state2;
                super.canvas.layoutText(43,
                        super.canvas.getFont(2), 120);
                super.canvas.setSoftKeys(10, 9);
                break;
            }
            case 7:
            {
                // Dismissing from state 7 always goes back to the item list.
                returnState = 1;
                break;
            }
            case 8:
                // pendingScreen is set here already; onTick sets it again once the fade has
                // stopped.
                super.canvas.pendingScreen = 1;
                super.canvas.setSoftKeys(0, 0);
                break;
            case 50:
                if (optionItems == null) {
                    optionItems = new short[3];
                    optionItems[0] = 248;
                    optionItems[1] = 249;
                    optionItems[2] = 250;
                }
                super.canvas.setSoftKeys(3, 6);
                break;
            case 51:
                super.canvas.setSoftKeys(3, 0);
                break;
        }

        // Held keys are cleared and tick restarts, so input and the pulse begin fresh in the new
        // state.
        super.canvas.clearKeys();
        state2 = (byte) state;
        tick = 0;
    }

    public final void handleConfirmKey(int keys, int action) {
        // Actions 9 and 4 confirm: in state 6 audio is turned off and exitRequested makes the next
        // onTick save and stop, while in state 7 the external screen is shown.
        if (action == 9 || action == 4) {
            super.canvas.resetInput();
            switch (state2) {
                case 7:
                    // Audio is turned off first and pendingPurchase records that it had been on;
                    // any exception from the external screen is swallowed, so the prompt simply
                    // stays.
                    try {
                        if (MOHApp.data.enabled) {
                            if (super.canvas.audio.enabled) {
                                super.canvas.audio.setEnabled(false);
                                pendingPurchase = true;
                            }
                            MOHApp.data.show();
                        }
                    } catch (Exception exception) {
                    }
                    return;
                case 6:
                    super.canvas.audio.setEnabled(false);
                    super.exitRequested = true;
                    return;
            }
            return;
        }
        // The back key or action 10 returns to returnState and resets it to 9.
        if ((keys & 0x80000) != 0 || action == 10) {
            super.canvas.resetInput();
            super.canvas.releaseKeys(0x80000);
            setState2(returnState);
            returnState = 9;
        }
    }

    public final void handleMenuKey(int keys, int action) {
        // exit prompt:
        if ((keys & 0x80000) != 0 ||
                action == 7) {
            super.canvas.releaseKeys(0x80000);
            super.canvas.resetInput();
            setState2(6);
        }
        // scroll up:
        if ((keys & 0x2004) != 0) {
            super.canvas.releaseKeys(0x2004);
            int length = menuItems.length;
            // Adding length before subtracting keeps the result non-negative: index 0 of 8 entries
            // wraps to 7.
            menuIndex = (menuIndex + length - 1) % length;
        }
        // scroll down:
        if ((keys & 0x4100) != 0) {
            super.canvas.releaseKeys(0x4100);
            int length = menuItems.length;
            menuIndex = (menuIndex + 1) % length;
        }
        // select:
        if ((keys & 0x1020) != 0 ||
                action == 6) {
            super.canvas.releaseKeys(0x1020);
            // Each text id maps to one action; ids without a case do nothing.
            switch (menuItems[menuIndex]) {
                case 18:
                    setState2(6);
                    return;
                case 25:
                    setState2(50);
                    return;
                case 36:
                    setState2(51);
                    return;
                case 37:
                    setState2(2);
                    return;
                case 38:
                    setState2(4);
                    return;
                case 39:
                    setState2(3);
                    return;
                case 40:
                    try {
                        if (MOHApp.data.enabled) {
                            if (super.canvas.audio.enabled) {
                                pendingPurchase = true;
                                super.canvas.audio.setEnabled(false);
                            }
                            MOHApp.data.show();
                        }
                    } catch (Exception exception) {
                    }
                    return;
                case 288:
                    // 288 calls the base screen's setState, not setState2, so this screen's own
                    // state is left unchanged.
                    super.canvas.releaseKeys(0x80000);
                    super.canvas.resetInput();
                    setState(10);
                    break;
            }
        }
    }

    public final void paintExitPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, super.canvas.getWidth(),
                super.canvas.getHeight());
        // Draws the lines prepared by layoutText in setState2(6), centred on the screen.
        super.canvas.drawLines(graphics,
                super.canvas.getFont(2),
                10, super.canvas.centerX(), super.canvas.centerY(), 3);
    }

    public final void paintList(Graphics graphics) {
        SpriteSheet sprites = super.canvas.sprites;
        graphics.setColor(0xff000000);
        graphics.fillRect(0, 0, super.canvas.getWidth(),
                super.canvas.getHeight());
        sprites.drawFrame(graphics, 364, 0,
                super.canvas.centerX(), super.canvas.centerY());
        int top = sprites.getHeight(374, 0);
        super.canvas.paintTopBar(graphics, top, 0);
        sprites.drawFrame(graphics, 374, 0, super.canvas.centerX(), 0);
        // Lists every menuItems entry under the heading argument 63 and highlights menuIndex.
        super.canvas.paintMenuList(graphics, 63, menuItems,
                menuIndex, 0, menuItems.length);
    }

    public final void paintDifficulties(Graphics graphics) {
        SpriteSheet sprites = super.canvas.sprites;
        graphics.setColor(0xff000000);
        graphics.fillRect(0, 0, super.canvas.getWidth(),
                super.canvas.getHeight());
        sprites.drawFrame(graphics, 364, 0,
                super.canvas.centerX(), super.canvas.centerY());
        int top = sprites.getHeight(374, 0);
        super.canvas.paintTopBar(graphics, top, 0);
        sprites.drawFrame(graphics, 374, 0, super.canvas.centerX(), 0);
        // The highlight is canvas.currentSlot, the same value handleDifficultyKey moves and
        // paintProduct reads.
        super.canvas.paintMenuList(graphics, 247, optionItems,
                super.canvas.currentSlot, 0, optionItems.length);
        // Frame 510 is drawn at fixed points for each slot whose level is negative, in the same
        // cases in which handleDifficultyKey shortens slotCount.
        if (super.canvas.getSlotLevel(GameCanvas.SLOT_SECONDARY) < 0) {
            sprites.drawFrame(graphics, 510, 0, 90, 176);
        }
        if (super.canvas.getSlotLevel(GameCanvas.SLOT_TERTIARY) < 0) {
            sprites.drawFrame(graphics, 510, 0, 90, 190);
        }
    }

    public final void handlePageKey(int keys, int action) {
        // back:
        if ((keys & 0x80000) != 0 || action == 3) {
            super.canvas.releaseKeys(0x80000);
            super.canvas.resetInput();
            setState2(1);
            return;
        }
        // scroll up
        if ((keys & 0x8010) != 0) {
            super.canvas.releaseKeys(0x8010);
            if (pageIndex > 0) {
                pageIndex--;
            }
        }
        // scroll down:
        if ((keys & 0x10040) != 0) {
            super.canvas.releaseKeys(0x10040);
            // The page index stays within 0..pageCount-1.
            if (pageIndex < pageCount - 1) {
                pageIndex++;
            }
        }
        // The page number is re-encoded on every call, even when it did not change.
        pageLabels[2] = super.canvas.intToDigits(pageIndex + 1);
    }

    public final void paintPages(Graphics graphics) {
        SpriteSheet sprites = super.canvas.sprites;
        int topHeight = sprites.getHeight(374, 0);
        // The panel starts 8 pixels below frame 374 and ends 26 pixels above the bottom edge; the
        // page label and arrows sit in its lower 12 pixels.
        int topBarHeight = topHeight + 8;
        int panelWidth = super.canvas.getWidth() - 28;
        int panelHeight = super.canvas.getHeight() - topBarHeight -
                18 - 8;
        int arrowY = topBarHeight + panelHeight - 11;
        int labelY = topBarHeight + panelHeight - 12;
        graphics.setClip(0, 0, super.canvas.getWidth(),
                super.canvas.getHeight());
        graphics.setColor(0xff000000);
        graphics.fillRect(0, 0, super.canvas.getWidth(),
                super.canvas.getHeight());
        sprites.drawFrame(graphics, 364, 0,
                super.canvas.centerX(), super.canvas.centerY());
        sprites.drawFrame(graphics, 374, 0, super.canvas.centerX(), 0);
        super.canvas.paintPanel(graphics, 39, topBarHeight,
                panelWidth, panelHeight);
        super.canvas.drawLinesRange(graphics,
                super.canvas.getFont(3),
                10, super.canvas.centerX(), topBarHeight + (panelHeight >> 1),
                3, pageIndex * pageHeight, pageHeight);
        if (pageCount > 1) {
            super.canvas.drawMultiLine(graphics, pageLabels,
                    super.canvas.getFont(3),
                    super.canvas.centerX(), labelY, 3);
            // Each arrow uses frame 0 while a move in its direction is possible and frame 1 at the
            // end.
            sprites.drawFrame(graphics, 362,
                    pageIndex > 0 ? 0 : 1,
                    super.canvas.centerX() - 28, arrowY);
            sprites.drawFrame(graphics, 363,
                    pageIndex < pageCount - 1 ? 0 : 1,
                    super.canvas.centerX() + 28, arrowY);
        }
    }

    public final void selectProduct(int product) {
        labelWidth = super.canvas.getFont(2)
                .measure(super.canvas.getTextString(73)) + 8;
        selectedProduct = product;
        // Restarts the animation from the current offset and marker position, so changing entries
        // during a move carries on from where it is instead of jumping.
        scrollPhase = 0;
        easeX = 1000;
        easeY = 500;
        baseOffsetX = offsetX;
        baseOffsetY = offsetY;
        baseX = velX;
        baseY = velY;
        // Each array read is indexed by the entry, so the label digits match the entry
        // paintProduct shows.
        labelBuyBytes[1] =
                super.canvas.intToDigits(super.canvas.getBestScores()
                        [selectedProduct]);
        labelCatBytes[1] =
                super.canvas.intToDigits(super.canvas.getBestCombo()[selectedProduct]);
        labelCatBytes[3] =
                super.canvas.intToDigits(super.canvas.getFirstValues()
                        [selectedProduct]);
    }

    public final void handleDifficultyKey(int keys, int action) {
        // Back switches to the item list without returning, so the checks below still run on the
        // same keys.
        if ((keys & 0x80000) != 0 || action == 3) {
            super.canvas.releaseKeys(0x80000);
            super.canvas.resetInput();
            setState2(1);
        }

        int slotCount = 3;
        // One slot if the secondary slot level is negative, otherwise two if the tertiary one is,
        // otherwise three; the secondary check wins even when the tertiary level is valid.
        if (super.canvas.getSlotLevel(GameCanvas.SLOT_SECONDARY) < 0) {
            slotCount = 1;
        } else if (super.canvas.getSlotLevel(GameCanvas.SLOT_TERTIARY) < 0) {
            slotCount = 2;
        }

        if ((keys & 0x2004) != 0) {
            super.canvas.releaseKeys(0x2004);
            // Adding slotCount keeps the value non-negative before the modulo.
            super.canvas.currentSlot = (super.canvas.currentSlot - 1 +
                    slotCount) % slotCount;
        }

        if ((keys & 0x4100) != 0) {
            super.canvas.releaseKeys(0x4100);
            super.canvas.currentSlot = (super.canvas.currentSlot + 1) %
                    slotCount;
        }

        if ((keys & 0x1020) != 0 ||
                action == 6) {
            super.canvas.releaseKeys(0x1020);
            // Selecting queues state 5 behind a fade, not an immediate switch.
            queueState(5);
        }
    }

    public final void paintProduct(Graphics graphics) {
        // The caller's clip is saved, because the picture is drawn under a narrower clip that is
        // restored at the end.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setColor(0xff000000);
        graphics.fillRect(0, 0, super.canvas.getWidth(),
                super.canvas.getHeight());
        SpriteSheet sprites = super.canvas.sprites;
        BitmapFont font = super.canvas.getFont(2);
        // Rows are filled lineHeight+3 tall and spaced lineHeight+5 apart, leaving a 2 pixel gap;
        // with lineHeight 12 that is 15 filled and a 17 step.
        int rowHeight = super.canvas.getFont(2).lineHeight + 4;
        int rowHeightValue = rowHeight - 1;
        rowHeight = rowHeightValue + 2;
        int listLeft = labelWidth + 4;
        int nameLabelEnd = listLeft + 4;
        // valueWidth, labelWidth+12, is the left edge of the picture area, and valueListEnd is its
        // width up to 2 pixels from the right side.
        int valueWidth = nameLabelEnd + 4;
        int valueListEnd = super.canvas.getWidth() - valueWidth - 2;
        int firstRowY = 20;
        // The area is 8 row steps plus 2 pixels tall, but never less than half the screen height;
        // a 17 step gives 138, which becomes 160 on a 320-pixel screen.
        int listHeight = 8 * rowHeight - 2 + 4;
        if (listHeight < super.canvas.centerY()) {
            listHeight = super.canvas.centerY();
        }
        int rowTopY = firstRowY + listHeight + 2;
        int rowWidth = super.canvas.getWidth() - 4;
        int rowHeightSmall = (super.canvas.getHeight() - 18 - rowTopY) -
                2;
        int lastOpenMission = super.canvas.getSlotLevel(super.canvas.currentSlot);
        // Despite the X in their names these are y coordinates: the info lines sit 9 pixels apart
        // starting 5 pixels inside the lower box, and anchor 20 is Graphics TOP|LEFT.
        int labelOffsetX = rowTopY + 5;
        int labelOffsetX2 = labelOffsetX + 9;
        int labelOffsetX3 = labelOffsetX2 + 9;
        int labelOffsetX4 = labelOffsetX3 + 9;
        int valueOffsetX = labelOffsetX4 + 9;
        sprites.useColor(graphics, 4);
        graphics.drawRect(2, rowTopY, rowWidth, rowHeightSmall);

        {
            int levelId = GameLevel.levelData[selectedProduct][3];
            int nameId = GameLevel.levelData[selectedProduct][0];
            byte[][] aBytes = new byte[][]{
                    super.canvas.getTextString(75).getBytes(),
                    super.canvas.getTextString(nameId).getBytes()
            };
            super.canvas.drawTextFromTable(graphics, levelId,
                    font, 7, labelOffsetX, 20);
            super.canvas.drawMultiLine(graphics, aBytes, font, 7, labelOffsetX3, 20);
        }

        // Score lines appear only for entries up to the current slot's level; the best score shows
        // only when positive, and the combo line only when the first value is not -1.
        if (selectedProduct <= super.canvas.getSlotLevel(super.canvas.currentSlot)) {
            int bestScore =
                    super.canvas.getBestScores()[selectedProduct];
            if (bestScore > 0) {
                super.canvas.drawMultiLine(graphics, labelBuyBytes,
                        font, 7, valueOffsetX, 20);
            }
            int firstValue =
                    super.canvas.getFirstValues()[selectedProduct];
            if (firstValue != -1) {
                super.canvas.drawMultiLine(graphics, labelCatBytes,
                        font, 7, labelOffsetX4, 20);
            }
        }

        graphics.drawRect(2, firstRowY, listLeft + 4 - 1,
                listHeight - 1);

        rowTopY = firstRowY + 2;
        // One row per entry from 0 to the slot level, so a negative level draws no rows; the
        // selected row uses colours 7 and 9, the others 8 and 10.
        for (int level = 0; level <= lastOpenMission; level++) {
            if (level == selectedProduct) {
                sprites.useColor(graphics, 7);
                graphics.fillRect(4, rowTopY,
                        listLeft, rowHeightValue);
                sprites.useColor(graphics, 9);
                graphics.drawRect(4, rowTopY,
                        listLeft - 1, rowHeightValue - 1);
            } else {
                sprites.useColor(graphics, 8);
                graphics.fillRect(4, rowTopY,
                        listLeft, rowHeightValue);
                sprites.useColor(graphics, 10);
                graphics.drawRect(4, rowTopY,
                        listLeft - 1, rowHeightValue - 1);
            }
            rowLabels[2][0] = (byte) (level + 1);
            super.canvas.drawMultiLine(graphics, rowLabels,
                    font, 6, rowTopY + 2, 20);
            rowTopY += rowHeight;
        }

        super.canvas.paintBars(graphics);

        super.canvas.drawTextFromTable(graphics, 77,
                super.canvas.getFont(2),
                super.canvas.getWidth() >> 1, 9, 3);

        int infoWidth = sprites.getWidth(371, 0);
        int infoHeight = sprites.getHeight(371, 0);
        graphics.setClip(valueWidth, firstRowY,
                valueListEnd, listHeight);
        int pointX = sprites.getAnchorX(371, 0, selectedProduct);
        int pointY = sprites.getAnchorY(371, 0, selectedProduct);
        int targetX = pointX;
        // The anchor is clamped to lie at least half a view from each picture edge: with a
        // 200-pixel view on a 400-pixel picture, anchor 50 becomes 100, 350 becomes 300, and 200
        // stays.
        if (targetX < valueListEnd >> 1) {
            targetX = valueListEnd >> 1;
        } else if (targetX > infoWidth - (valueListEnd >> 1)) {
            targetX = infoWidth - (valueListEnd >> 1);
        }
        int targetY = pointY;
        if (targetY < listHeight >> 1) {
            targetY = listHeight >> 1;
        } else if (targetY > infoHeight - (listHeight >> 1)) {
            targetY = infoHeight - (listHeight >> 1);
        }
        // Negated so that adding half the view places the clamped anchor at the view centre.
        targetX = -targetX;
        targetY = -targetY;
        int deltaX = targetX - baseOffsetX;
        int deltaY = targetY - baseOffsetY;
        // MathUtil.fraction turns scrollPhase into progress over easeX, and MathUtil.mul scales
        // the distance by it, so the offset moves from baseOffset toward the target.
        int easedX = MathUtil.fraction(0, easeX, scrollPhase);
        offsetX = baseOffsetX + MathUtil.mul(deltaX, easedX);
        offsetY = baseOffsetY + MathUtil.mul(deltaY, easedX);
        int drawX = offsetX + (valueListEnd >> 1) + valueWidth;
        int drawY = offsetY + (listHeight >> 1) + 20;
        sprites.drawFrame(graphics, 371, selectedProduct,
                drawX, drawY);
        int deltaVelX = pointX - baseX;
        int deltaVelY = pointY - baseY;
        // The marker uses the easeY duration, half of easeX after selectProduct, so it settles
        // before the scroll.
        int easedY = MathUtil.fraction(0, easeY, scrollPhase);
        velX = baseX + MathUtil.mul(deltaVelX, easedY);
        velY = baseY + MathUtil.mul(deltaVelY, easedY);
        // The ring's size falls from 100 by 70 as easedX grows, and the ring stays centred on the
        // anchor.
        int orbSizeX = 100 - MathUtil.mul(100, easedX);
        int orbSizeY = 70 - MathUtil.mul(70, easedX);
        graphics.setColor(0xffff0000);
        graphics.drawArc(pointX + drawX - (orbSizeX >> 1),
                pointY + drawY - (orbSizeY >> 1),
                orbSizeX, orbSizeY, 0, 360);
        // Over each 512 ms the green and blue parts rise from 0 to 255 and fall back, so the
        // marker cycles red, white, red; the darker ellipse drawn first sits 1 pixel lower.
        int pulse = tick % 256;
        int glow = 255 - pulse;
        graphics.setColor(0xffaa0000);
        graphics.fillArc(velX + drawX - 4,
                (velY + drawY - 2) + 1, 8, 4, 0, 360);
        if ((tick % 512) < 256) {
            graphics.setColor(0xffff0000 | pulse << 8 | pulse);
        } else {
            graphics.setColor(0xffff0000 | glow << 8 | glow);
        }
        graphics.fillArc(velX + drawX - 4, velY + drawY - 2,
                8, 4, 0, 360);
        sprites.useColor(graphics, 4);
        graphics.drawRect(valueWidth, firstRowY,
                valueListEnd - 1, listHeight - 1);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void handleProductKey(int keys, int action) {
        if ((keys & 0x80000) != 0 || action == 3) {
            super.canvas.releaseKeys(0x80000);
            super.canvas.resetInput();
            setState2(50);
        }

        // Entries 0 to the slot level can be chosen; moves need at least two entries and wrap at
        // both ends.
        int levelSize = super.canvas.getSlotLevel(super.canvas.currentSlot) + 1;
        if ((keys & 0x2004) != 0 && levelSize > 1) {
            super.canvas.releaseKeys(0x2004);
            selectProduct((selectedProduct + levelSize - 1) % levelSize);
        }

        if ((keys & 0x4100) != 0 && levelSize > 1) {
            super.canvas.releaseKeys(0x4100);
            selectProduct((selectedProduct + 1) % levelSize);
        }

        if ((keys & 0x1020) != 0 ||
                action == 6) {
            super.canvas.releaseKeys(0x1020);
            // The chosen entry and slot are handed to the canvas, and selectedIndex 5 makes a
            // later onShow reopen this state; state 8 then starts the handoff after the fade.
            super.canvas.setLevel(selectedProduct,
                    super.canvas.currentSlot);
            super.canvas.selectedIndex = 5;
            queueState(8);
        }
    }

    public final void ensureBank() {
        // With audio off, the recorded sound is stopped and loadedBank is left unchanged.
        if (!super.canvas.audio.enabled) {
            releaseBank();
            return;
        }

        // A changed wantedBank stops the old sound before the new one starts.
        if (loadedBank != wantedBank) {
            releaseBank();
        }

        if (wantedBank != -1 &&
                !super.canvas.audio.isPlaying(wantedBank) && state2 != 8) {
            try {
                // Waits 50 ms on the ticking thread before starting playback; an interrupt only
                // prints its trace and playback still starts.
                Thread.sleep(50L);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }
            super.canvas.audio.playSound(wantedBank);
        }

        loadedBank = wantedBank;
    }

    public final void releaseBank() {
        // Only a recorded sound that is still playing is stopped; loadedBank keeps its value.
        if (loadedBank != -1 &&
                super.canvas.audio.isPlaying(loadedBank)) {
            super.canvas.audio.stopSound(loadedBank);
        }
    }

}
