package unnamed;

import javax.microedition.lcdui.Displayable;

public final class GameLevel extends GameScreen {

    public static boolean paused = false;
    public static int levelCount;
    public int lastContinueTime = -40000;
    public int continueCount = 0;
    public int currentChoice = 0;
    public short[] collisionMap;
    private byte state;
    private int elapsedTicks;
    private boolean loaded;
    public LevelMap tileMap;
    public int levelIndex;
    public Character player;
    public Unit[] enemies;
    public Missile[] projectiles;
    public Unit[] effects;
    private GameObject[] actors;
    private GameObject[] actors2;
    private int activeCount;
    private boolean locked;
    public byte dirtyFlags;
    private int[] cols;
    private boolean finished;
    private boolean finished2;
    private long startTime;
    private boolean isPaused;
    private boolean pendingRedraw;
    private long startTime2;
    public int targetIndex;
    private int cooldown;
    public boolean dragging;
    public boolean fading;
    private int bonusValue;
    private byte pageOffset;
    private byte currentPage;
    private byte pageCount;
    private byte linesPerPage;
    private byte[][] labels = new byte[7][];
    private Actor actor;
    public int levelNumber;
    public int bonusCount;
    public int panelX2;
    public int panelY2;
    public int animTick;
    public int bestTime;
    public int bestScore;
    public int savedEnergy;
    public int enemyCount;
    public int scorePercent;
    public final int mapHeight = ((Displayable) super.canvas).getHeight() - 18 - 18 - 31 - 28;
    public int hintIndex = -1;
    public int tipIndex;

    public final void onPointer(int keyMask, final int action) {
        if (this.state == 11) {
            return;
        }
        if (this.loaded) {
            this.handleInput2(keyMask, action);
            return;
        }
        if (super.busy) {
            this.handleInput(keyMask, action);
            return;
        }
        switch (this.state) {
            case 1: {
                this.handleKey2(keyMask, action);
                break;
            }
            case 2: {
                if ((keyMask & 0x80000) != 0x0 || action == 11) {
                    super.canvas.releaseKeys(524288);
                    super.canvas.resetInput();
                    this.checkGoal();
                    break;
                }
                if ((keyMask & 0x1020) != 0x0 || action == 2) {
                    super.canvas.releaseKeys(4128);
                    super.canvas.resetInput();
                    if (this.actor.isReady()) {
                        this.actor.phase = 1;
                        this.actor.begin();
                        ((GameObject) this.player).actorId = this.actor.getId();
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
                if ((keyMask & 0x80000) != 0x0 || action == 1) {
                    super.canvas.releaseKeys(524288);
                    super.canvas.resetInput();
                    this.openMenu((byte) 0);
                    break;
                }
                if (action == 13) {
                    super.canvas.releaseKeys(524288);
                    super.canvas.resetInput();
                    this.addFlags((byte) 127);
                    this.setCounter(10);
                    this.hideHud();
                    break;
                }
                if (action == 14) {
                    super.canvas.resetInput();
                    if (this.state == 13) {
                        this.cancelTarget();
                        break;
                    }
                    if (this.state == 12) {
                        this.abortSelection();
                        break;
                    }
                    break;
                }
                if ((keyMask & 0x400) != 0x0) {
                    super.canvas.clearKeys();
                    if (!this.player.isStunned() && ((GameObject) this.player).stateId != 3 && ((GameObject) this.player).stateId != 2
                            && ((GameObject) this.player).stateId != 4) {
                        this.cooldown = -1;
                        this.dragging = false;
                        if (this.player.currentUnit.slot == 2) {
                            this.targetIndex = -1;
                            this.markRedraw();
                        }
                        this.player.switchCharacter();
                        if (this.player.currentUnit.slot == 2) {
                            this.player.setState(0);
                        }
                        this.addFlags((byte) 56);
                        break;
                    }
                    break;
                }
                if (!this.player.isDead() && !this.player.isBlocked()) {
                    this.updateInput(keyMask);
                    break;
                }
                break;
            }
            case 4: {
                if (action == 4 || (keyMask & 0x1020) != 0x0) {
                    super.canvas.resetInput();
                    this.setState(3);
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
                    this.showResults();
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
                if ((keyMask & 0x81001) != 0x0) {
                    super.canvas.releaseKeys(528385);
                    this.setState(3);
                }
                if ((keyMask & 0x2) != 0x0) {
                    super.canvas.releaseKeys(2);
                    this.setState(6);
                }
                if ((keyMask & 0x4) != 0x0) {
                    super.canvas.releaseKeys(4);
                    this.player.onHit(((GameObject) this.player).strength << 1, 0, null);
                    this.setState(3);
                }
                if ((keyMask & 0x8) != 0x0) {
                    super.canvas.releaseKeys(8);
                    super.canvas.wantsRestart = !super.canvas.wantsRestart;
                }
                if ((keyMask & 0x10) != 0x0) {
                    super.canvas.releaseKeys(16);
                    this.player.useItem(4);
                    this.player.useItem(4);
                    this.player.useItem(4);
                    this.player.useItem(4);
                    this.setState(3);
                }
                if ((keyMask & 0x20) != 0x0) {
                    super.canvas.releaseKeys(32);
                    this.player.useItem(1);
                    this.setState(3);
                }
                if ((keyMask & 0x40) != 0x0) {
                    super.canvas.releaseKeys(64);
                    this.player.useItem(2);
                    this.setState(3);
                }
                if ((keyMask & 0x80) != 0x0) {
                    super.canvas.releaseKeys(128);
                    this.player.useItem(3);
                    this.setState(3);
                }
                if ((keyMask & 0x100) != 0x0) {
                    super.canvas.releaseKeys(256);
                    this.player.useItem(5);
                    this.setState(3);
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
                        if (super.canvas.currentSlot == GameCanvas.SLOT_TERTIARY) {
                            this.restartLevel();
                        }
                        else {
                            this.refreshLevel();
                        }
                        break;
                    }
                    if (GameScreen.coins < 3 && !GameScreen.magnetUnlocked) {
                        GameLevel.levelCount = this.state;
                        this.setState(30);
                        break;
                    }
                    if (!GameScreen.magnetUnlocked) {
                        GameScreen.coins -= 3;
                        GameScreen.saveGame();
                    }
                    final short slot = this.player.currentUnit.slot;
                    this.player.setHealthPercent(50);
                    if (slot >= 0 && slot <= 3) {
                        this.player.selectSlot(slot);
                    }
                    this.player.resetGuardTimer();
                    if (this.continueCount == 0) {
                        this.setState(3);
                        this.lastContinueTime = this.animTick;
                    }
                    else {
                        this.setState(28);
                    }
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
                    keyMask |= 0x1020;
                }
            }
            // falls through
            case 25:
            case 26: {
                if ((keyMask & 0x81020) != 0x0) {
                    super.canvas.releaseKeys(528416);
                    this.setState(9);
                    break;
                }
                break;
            }
            case 22: {
                if (action == 4 || (keyMask & 0x1020) != 0x0) {
                    super.canvas.resetInput();
                    if (this.tipIndex % 5 >= 3) {
                        this.checkAdvance();
                        break;
                    }
                    this.setState(3);
                    break;
                }
                break;
            }
            case 24: {
                if (action == 4 || (keyMask & 0x1020) != 0x0) {
                    super.canvas.resetInput();
                    this.setState(3);
                    break;
                }
                break;
            }
            case 27: {
                if (action == 9) {
                    super.canvas.resetInput();
                    if (GameScreen.coins >= 2) {
                        GameScreen.coins -= 2;
                        GameScreen.saveGame();
                        GameLevel.paused = true;
                        this.setState(3);
                    }
                    else {
                        GameLevel.levelCount = 3;
                        this.setState(30);
                    }
                }
                else if (action == 10 || (keyMask & 0x80000) != 0x0) {
                    super.canvas.releaseKeys(524288);
                    super.canvas.resetInput();
                    this.setState(3);
                }
                break;
            }
            case 30: {
                if ((keyMask & 0x1020) != 0x0) {
                    super.canvas.releaseKeys(4128);
                    super.canvas.resetInput();
                    this.setState(GameLevel.levelCount);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public final void setState(final int state) {
        if (state == this.state) {
            return;
        }
        // States 8 and 16 leave the switch and share the prompt setup below it
        setup: {
            switch (state) {
                case 1: {
                    final int textId = levelData[super.canvas.level][4];
                    super.canvas.layoutText(textId, super.canvas.getFont(3), ((Displayable) super.canvas).getWidth() - 50);
                    this.linesPerPage = (byte) ((this.mapHeight - 18) / 12);
                    this.pageCount = (byte) ((super.canvas.lineCount - 1) / this.linesPerPage + 1);
                    this.currentPage = 0;
                    this.scrollLine = 0;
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
                    this.scorePercent = ((this.bestScore + this.bestTime * 4 == 0) ? 100 : (100 * this.bestScore / (this.bestScore + this.bestTime * 4)));
                    super.canvas.addStats(this.levelNumber, this.bonusCount, this.panelX2, this.panelY2);
                    super.canvas.recordStat(this.scorePercent, this.savedEnergy, this.enemyCount);
                    final int seconds = this.animTick / 1000;
                    final int minutes = seconds / 60;
                    final int secs = seconds % 60;
                    this.labels[0] = super.canvas.intToDigits(this.levelNumber);
                    this.labels[1] = super.canvas.intToDigits(super.canvas.statA);
                    this.labels[2] = super.canvas.intToDigits(this.bestScore);
                    this.labels[3] = super.canvas.intToDigits(this.bestTime);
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
                    if (this.getCostIndex(super.canvas.level + 1) == 3) {
                        GameScreen.upgradeLevels[3] = 1;
                        super.canvas.getWeapon(1).ammo = 0;
                        GameScreen.saveGame();
                        this.hintIndex = 3;
                        final String string = null;
                        final StringBuffer sb = new StringBuffer();
                        sb.append(GameScreen.replaceText(super.canvas.getTextString(277), super.canvas.getTextString(245), super.canvas.getTextString(GameScreen.optionLabelIds[this.hintIndex])));
                        sb.append(new String(super.canvas.encodeString("|")));
                        sb.append(super.canvas.getTextString(228));
                        final byte[] bytes = sb.toString().getBytes();
                        super.canvas.setText(bytes, 0, bytes.length, super.canvas.getFont(2), this.panelWidth2 * 4 / 5, 0);
                    }
                    else if (this.getCostIndex(super.canvas.level + 1) == 4) {
                        GameScreen.upgradeLevels[4] = 1;
                        super.canvas.getWeapon(2).ammo = 0;
                        GameScreen.saveGame();
                        this.hintIndex = 4;
                        final String string2 = null;
                        final StringBuffer sb2 = new StringBuffer();
                        sb2.append(GameScreen.replaceText(super.canvas.getTextString(277), super.canvas.getTextString(245), super.canvas.getTextString(GameScreen.optionLabelIds[this.hintIndex])));
                        sb2.append(new String(super.canvas.encodeString("|")));
                        sb2.append(super.canvas.getTextString(230));
                        final byte[] bytes2 = sb2.toString().getBytes();
                        super.canvas.setText(bytes2, 0, bytes2.length, super.canvas.getFont(2), this.panelWidth2 * 4 / 5, 0);
                    }
                    else if (this.getCostIndex(super.canvas.level + 1) == 5) {
                        GameScreen.upgradeLevels[5] = 1;
                        super.canvas.getWeapon(3).ammo = 0;
                        GameScreen.saveGame();
                        this.hintIndex = 5;
                        final String string3 = null;
                        final StringBuffer sb3 = new StringBuffer();
                        sb3.append(GameScreen.replaceText(super.canvas.getTextString(277), super.canvas.getTextString(245), super.canvas.getTextString(GameScreen.optionLabelIds[this.hintIndex])));
                        sb3.append(new String(super.canvas.encodeString("|")));
                        sb3.append(super.canvas.getTextString(233));
                        final byte[] bytes3 = sb3.toString().getBytes();
                        super.canvas.setText(bytes3, 0, bytes3.length, super.canvas.getFont(2), this.panelWidth2 * 4 / 5, 0);
                    }
                    else {
                        final String string4 = null;
                        final StringBuffer sb4 = new StringBuffer();
                        sb4.append(super.canvas.getTextString(GameScreen.optionSpriteIds[this.getCostIndex(super.canvas.level + 1)]));
                        sb4.append(new String(super.canvas.encodeString("|")));
                        sb4.append(GameScreen.replaceText(super.canvas.getTextString(253), super.canvas.getTextString(245), super.canvas.getTextString(GameScreen.optionLabelIds[this.getCostIndex(super.canvas.level + 1)])));
                        final byte[] bytes4 = sb4.toString().getBytes();
                        super.canvas.setText(bytes4, 0, bytes4.length, super.canvas.getFont(2), this.panelWidth2 * 4 / 5, 0);
                    }
                    break setup;
                }
                case 22:
                case 24: {
                    super.canvas.layoutText(258 + this.tipIndex, super.canvas.getFont(2), ((Displayable) super.canvas).getWidth() * 3 / 4);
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
                    this.panelWidth2 = ((Displayable) super.canvas).getWidth() * 5 / 6;
                    this.panelHeight = ((Displayable) super.canvas).getHeight() >> 1;
                    this.panelX = ((Displayable) super.canvas).getWidth() / 12;
                    this.panelY = ((Displayable) super.canvas).getHeight() >> 2;
                    super.canvas.layoutText(294, super.canvas.getFont(2), this.panelWidth2 * 4 / 5);
                    super.canvas.setSoftKeys(0, 0);
                    this.addFlags((byte) 1);
                    break setup;
                }
                default: {
                    break setup;
                }
            }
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
        this.state = (byte) state;
        this.elapsedTicks = 0;
        super.canvas.clearKeys();
    }

    public final void showBonus(final int bonus) {
        this.bonusValue = bonus;
        this.setState(11);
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

    public final Unit addUnit(final int kind, final int x, final int y, final int width, final int height) {
        final int freeUnitSlot = this.findFreeUnitSlot();
        if (freeUnitSlot < 0) {
            return null;
        }
        final Unit unit = this.enemies[freeUnitSlot];
        unit.reset(kind);
        unit.setPosition(x, y);
        ((GameObject) unit).index = -1;
        ((GameObject) unit).width = width;
        ((GameObject) unit).height = height;
        unit.loadStats(this.collisionMap);
        final MapLayer layer = this.tileMap.getLayer(this.levelIndex);
        ((GameObject) unit).zOrder = layer.getStartX() + layer.getStartY() + freeUnitSlot;
        if (unit.isMobile()) {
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
            ++this.activeCount;
        }
        return unit;
    }

    public final int findFreeEnemySlot() {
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
        if (gameObject == null || !gameObject.active) {
            return -1;
        }
        int i = 0;
        GameObject gameObject2 = null;
        while (i < this.actors.length) {
            gameObject2 = this.actors[i];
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
        if (((GameObject) this.projectiles[freeProjectileSlot]).active) {
            ((GameObject) this.projectiles[freeProjectileSlot]).index = -1;
            ((GameObject) this.projectiles[freeProjectileSlot]).zOrder = -1;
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
        for (int i = 0; i < 20; ++i) {
            if (this.actors2[i] == gameObject) {
                this.actors2[i] = null;
            }
        }
    }

    // Returns the nearest edge of the tower box containing the 16.16 point
    // (3 left, 1 right, 4 top, 2 bottom), or 0 when the point is outside all of them.
    public final int checkCollisionSide(final int x, final int y, final GameObject ignore) {
        for (int i = 0; i < this.actors2.length; ++i) {
            final GameObject other = this.actors2[i];
            if (other != null) {
                if (other.active) {
                    if (other != ignore) {
                        final int left = other.left + (other.leftOffset << 16);
                        final int right = left + (other.rightOffset << 16);
                        final int top = other.top + (other.topOffset << 16);
                        final int bottom = top + (other.bottomOffset << 16);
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
}
