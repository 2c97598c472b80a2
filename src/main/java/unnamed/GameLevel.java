package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel extends GameScreen
{
    public static boolean globalFlag = false;
    public static int globalValue;
    public int minMark = -40000;
    public int spareCount = 0;
    public int spareTotal = 0;
    public short[] shortData;
    private byte levelState;
    private int holdTicks;
    private boolean loaded;
    private int originX;
    private int originY;
    public SpriteSheet spriteSheet;
    public LevelRenderer tileMap;
    private Image backdropImage;
    public int levelIndex;
    public int triggerIndex;
    private int viewX;
    private int viewY;
    private int checkpointX;
    private int checkpointY;
    private int spawnDelay;
    public Character player;
    public Unit[] enemies;
    public Missile[] projectiles;
    public Unit[] effects;
    private GameObject[] actors;
    private GameObject[] allObjects;
    private GameObject[] actors2;
    public GameObject target;
    private int spawnCount;
    private int activeCount;
    private int livingCount;
    private boolean locked;
    private int waitTimer;
    private int waitLimit;
    public byte dirtyFlags;
    private int scrollX;
    private int scrollY;
    private int velocityX;
    private int velocityY;
    private int lastVelocityX;
    private int lastVelocityY;
    private boolean atTarget;
    private boolean gameOver;
    private int targetAngle;
    private int targetSpeed;
    private int offsetX2;
    private int offsetY2;
    private int aimX;
    private int aimY;
    private int prevDragX;
    private int prevDragY;
    private int offsetX;
    private int offsetY;
    private int[] pointsX;
    private int trailCount;
    private int[] effectCoords;
    private int effectSlot;
    private Image[] effectImages;
    private int[][] ringData = new int[16][3];
    private int ringCount;
    private int[][] particleData = new int[16][4];
    private int ringIndex;
    private int cameraTargetX;
    private int[] markers;
    private int effectCount2;
    private int flashTimer;
    private int flashIndex;
    private Image backdropImage2;
    private byte paletteIndex;
    private boolean finished;
    private boolean finished2;
    private boolean hasTarget;
    private boolean isFiring;
    private long pressTimeA;
    private long lastMillis;
    private long pressTimeC;
    private long startTime;
    private boolean canMove;
    private boolean tapB;
    private boolean dirty2;
    private boolean isPaused;
    private boolean clearedFlag;
    private long pauseTime;
    private long lastActionTime;
    private int actionLimit;
    private int actionCount;
    public int targetIndex;
    private int savedMode;
    private int selectTimer;
    public boolean dragging;
    private Indicator iconSprite;
    private Indicator messageBox;
    public boolean fading;
    private int progress;
    private int progressTarget;
    private int markIndex;
    private int lastMarkIndex;
    private int prepTimer;
    private int holdTimer;
    private int attackTimer;
    private int markedItem;
    private int markedEnemy;
    private int timerCount;
    private int timerValue;
    private int timerType;
    private int markedSlot;
    private int slotX;
    private int slotY;
    private int effectIndex;
    private int fuseTimer;
    private int bonusValue;
    private byte lastKey;
    private int loadProgress;
    private byte pageOffset;
    private byte pageCount;
    private byte linesPerPage;
    private byte[][] labels;
    private byte[][] pageLabels;
    private byte[][] textLines = new byte[7][];
    private byte speed;
    private byte direction;
    private short[] keyCodes;
    private Actor actor;
    private int actorAnimId;
    public int hoverIndex;
    private int fireCooldown;
    private int homeX;
    private int homeY;
    private int pickupCount;
    public int pressedKey;
    private boolean blocked;
    private int cursorCol;
    private int cursorRow;
    private Indicator cursorSprite;
    private GameObject secondaryTarget;
    private int bonusTimer;
    private int ammoCount;
    private int hitTimer;
    private GameObject lastObject;
    private int lockX;
    private int lockY;
    public int levelNumber;
    public int panelX2;
    public int panelY2;
    public int panelWidth2;
    public int animTick;
    public int bestTime;
    public int bestScore;
    public int savedEnergy;
    public int enemyCount;
    public int enemyTotal;
    public int gold;
    public int score2;
    public int wave;
    public int kills;
    public int health;
    public int energy;

    public static final int[][] levelTable =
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

    public final int mapHeight = super.canvas.getHeight() - 18 - 18 - 31 - 28;
    public boolean bonusShown;
    public int selectedId = -1;
    private int blinkTimer;
    public static final byte[] frameMap = {0, 4, 2, 3, 0, 0, 1, 1, 6, 5, 6, 5, 7, 7, 7, 7};
    public int animFrame;
    public boolean itemReady;

    // =========================================================================
    // HELPERS / ACCESSORS
    // =========================================================================

    public final Unit getEnemy(int index)
    {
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
        if(levelState != 3 && levelState != 12 && levelState != 13)
            return false;
        return true;
    }

    public final GameObject getSelectedObject()
    {
        if(targetIndex >= 0 && actors[targetIndex] != null && ((GameObject) (actors[targetIndex])).active)
            return actors[targetIndex];
        targetIndex = -1;
        return null;
    }

    public final boolean hasSelection()
    {
        if(savedMode == 0 && getSelectedObject() != null)
            return true;
        return false;
    }

    public final void setDelay()
    {
        attackTimer = 450;
    }

    public final void markRedraw()
    {
        gameOver = true;
    }

    /** Returns true in level state 13. */
    public final boolean isBattleState()
    {
        if(levelState == 13)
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
        if(progress >= progressTarget)
            return true;
        return false;
    }

    public final int getScrollDeltaX()
    {
        return (canMove ? -1 : 0) + (tapB ? 1 : 0);
    }

    public final int getScrollDeltaY()
    {
        return (dirty2 ? -1 : 0) + (isPaused ? 1 : 0);
    }

    public final void clearPending()
    {
        fuseTimer = 0;
    }

    public final boolean hasPending()
    {
        if(fuseTimer > 0)
            return true;
        return false;
    }

    /** Clears all stat counters and their saved copies. */
    public final void resetStats()
    {
        gold = 0;
        levelNumber = 0;
        score2 = 0;
        panelX2 = 0;
        wave = 0;
        panelY2 = 0;
        kills = 0;
        panelWidth2 = 0;
        health = 0;
        animTick = 0;
        bestTime = 0;
        bestScore = 0;
        energy = 0;
        savedEnergy = 0;
    }

    /** Copies the stat counters into their saved copies. */
    public final void saveStats()
    {
        levelNumber = gold;
        panelX2 = score2;
        panelY2 = wave;
        panelWidth2 = kills;
        animTick = health;
        savedEnergy = energy;
    }

    /** Copies the saved copies back into the stat counters (reverse of saveStats). */
    public final void restoreStats()
    {
        gold = levelNumber;
        score2 = panelX2;
        wave = panelY2;
        kills = panelWidth2;
        health = animTick;
        energy = savedEnergy;
    }

    // =========================================================================
    // SCREEN LIFECYCLE
    // =========================================================================

    public GameLevel(GameCanvas cnv, SpriteSheet cgr)
    {
        super(cnv);
        spriteSheet = cgr;
        tileMap = super.canvas.sounds;
    }

    /** Called when the level screen is activated. */
    public final void onShow()
    {
        labels = (new byte[][]{super.canvas.getTextString(73).getBytes(), super.canvas.encodeString(" "), super.canvas.intToDigits(super.canvas.level + 1), super.canvas.getTextString(74).getBytes()});
        pageLabels = (new byte[][]{super.canvas.getTextString(76).getBytes(), super.canvas.encodeString(" "), super.canvas.intToDigits(pageOffset + 1)});
        levelState = -1;
        loaded = false;
        enterState(1);
        super.canvas.setViewport(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
        super.canvas.fadeIn();
    }

    /** Seeds 23 particles spread across the screen in 16.16 fixed point. */
    public final void initParticles()
    {
        int k = 0;
        effectCount2 = 0;
        int screenW = super.canvas.getWidth();
        int screenH = super.canvas.getHeight();
        for(int i = 0; i < 12; i++)
        {
            markers[(i << 2) + 0] = 1;
            markers[(i << 2) + 1] = i * 37 % screenW << 16;
            markers[(i << 2) + 2] = i * 13 % screenH << 16;
            markers[(i << 2) + 3] = 11 * i << 16;
            effectCount2++;
        }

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

    public final void updateState(int delta)
    {
        System.gc();
        switch (lastKey)
        {
        case 0:
        {
            levelIndex = -1;
            triggerIndex = 0;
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
            pressedKey = -1;
            bonusTimer = -1;
            ammoCount = -1;
            hitTimer = -1;
            blocked = false;
            target = null;
            activeCount = 0;
            livingCount = 0;
            markedSlot = -1;
            markedEnemy = -1;
            markedItem = -1;
            secondaryTarget = null;
            timerCount = 0;
            timerValue = 0;
            timerType = -1;
            player = new Character();
            GameScreen.gameLogic = player;
            player.owner = this;
            player.context = GameScreen.context;
            keyCodes = new short[6];
            keyCodes[0] = 61;
            keyCodes[1] = 62;
            keyCodes[2] = 36;
            keyCodes[3] = 37;
            keyCodes[4] = 38;
            keyCodes[5] = 63;
            loadFrameData();
            Unit units[] = new Unit[30];
            for(int i = 0; i < units.length; i++)
            {
                Unit unit;
                (unit = new Unit()).owner = this;
                units[i] = unit;
            }

            enemies = units;
            Missile missiles[] = new Missile[70];
            for(int i = 0; i < missiles.length; i++)
            {
                Missile missile;
                (missile = new Missile()).owner = this;
                missiles[i] = missile;
            }

            projectiles = missiles;
            Unit effectUnits[] = new Unit[10];
            for(int i = 0; i < effectUnits.length; i++)
            {
                Unit effect;
                (effect = new Unit()).owner = this;
                effectUnits[i] = effect;
            }

            effects = effectUnits;
            GameObject all[] = new GameObject[101];
            int j = 0;
            all[j++] = player;
            for(int i = 0; i < enemies.length; i++)
                all[j++] = enemies[i];

            for(int i = 0; i < projectiles.length; i++)
                all[j++] = projectiles[i];

            allObjects = all;
            actors = new GameObject[110];
            actors2 = new GameObject[20];
            activeCount = 0;
            locked = false;
            prepTimer = -1;
            holdTimer = -1;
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
            progressTarget = -1;
            lastMarkIndex = -1;
            markIndex = -1;
            progress = -1;
            fading = false;
            cursorX = 0;
            lastKey = 1;
            return;
        }

        case 1:
            tileMap.unload();
            backdropImage2 = null;
            effectImages[0] = null;
            effectImages[1] = null;
            loadProgress = 0;
            cursorX = 5;
            lastKey = 2;
            return;

        case 2:
            lastKey = 3;
            cursorX++;
            return;

        case 3:
            backdropImage = super.canvas.resources.loadImage(levelTable[super.canvas.level][1]);
            cursorX = 15;
            lastKey = 4;
            return;

        case 4:
            levelIndex = super.canvas.sounds.load(levelTable[super.canvas.level][2], backdropImage);
            cursorX = 20;
            lastKey = 5;
            return;

        case 5:
        {
            // Loads at most one matching sprite set per call
            int slotsLoaded = 0;
            while(slotsLoaded < 1 && loadProgress < super.canvas.slotCount)
            {
                int entry = loadProgress << 1;
                int sprite = GameCanvas.resourceTable[entry + 0];
                int flags = GameCanvas.resourceTable[entry + 1];
                if((flags & levelTable[super.canvas.level][8]) != 0)
                {
                    spriteSheet.load(super.canvas.resources, sprite);
                    slotsLoaded++;
                }
                loadProgress++;

                cursorX = 20 + 75 * loadProgress / super.canvas.slotCount;
            }

            if(loadProgress >= super.canvas.slotCount)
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
                iconSprite = cgr.createIndicator();
                messageBox = cgr.createIndicator();
                cursorSprite = cgr.createIndicator();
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
        int titleId = levelTable[super.canvas.level][3];
        int titleX = 16 + (boxWidth >> 1);
        int arrowY;
        int pageLabelY = (arrowY = 49 + mapHeight + 8) - 1;
        int barX = super.canvas.centerX() - 45;
        int barY = arrowY + 7;
        int barFill = 86 * cursorX / 100;
        for(int i = 32; i < super.canvas.getWidth() - 32; i += 32)
            cgr.drawSprite(graphics, 369, 0, i, 18);

        cgr.drawSprite(graphics, 368, 0, 0, 18);
        cgr.drawSprite(graphics, 370, 0, super.canvas.getWidth(), 18);
        super.canvas.paintBars(graphics);
        addFlags((byte) 1);

        super.canvas.drawMultiLine(graphics, labels, font, 20, 9, 6);
        super.canvas.drawTextFromTable(graphics, titleId, font1, titleX, 33, 3);

        graphics.setColor(0x585231);
        graphics.drawRect(16, 49, boxWidth - 1, mapHeight - 1);
        super.canvas.drawLinesRange(graphics, font1, 12, 25, 49 + (mapHeight >> 1), 6, pageOffset * linesPerPage, linesPerPage);
        super.canvas.drawMultiLine(graphics, pageLabels, super.canvas.getFont(3), super.canvas.centerX(), pageLabelY, 3);
        cgr.drawSprite(graphics, 362, pageOffset > 0 ? 0 : 1, super.canvas.centerX() - 28, arrowY);
        cgr.drawSprite(graphics, 363, pageOffset < pageCount - 1 ? 0 : 1, super.canvas.centerX() + 28, arrowY);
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

    public final void handleInput(int fireKey, int repeated)
    {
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

        if(lastKey != 9)
        {
            return;
        }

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
        cameraTargetX = levelTable[super.canvas.level][7];
        switch(cameraTargetX)
        {
        case 1:
            initParticles();
            break;

        case 3:
            flashTimer = 0;
            flashIndex = -1;
            break;
        }
        Viewport lh = tileMap.getLayer(levelIndex);
        lh.setBounds(0, 28, super.canvas.getWidth(), super.canvas.getHeight() - 28 - 18);
        lh.setVisible(true);

        player.initialize(1);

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

        short lastIdx = 0;
        int count = 0;
        int totalCount = 0;
        pickupCount = 0;
        int ic = lh.count();
        for(int k = 0; k < ic; k++)
        {
            short entry;
            if(GameObject.isCollectible(entry = lh.cells[k * 6]))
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
            setTimers(stdb, count);
        }
        triggerIndex = 0;
        GameScreen.ticks = 0;
    }

    public final void checkAdvance()
    {
        if(player.isDead() || player.isBlocked())
        {
            enterState(16);
            return;
        }
        if(super.canvas.level == 2 && animTick / 1000 <= GameScreen.timeLimits[super.canvas.currentSlot] && GameScreen.isFlagClear(3 + super.canvas.currentSlot * 5))
        {
            selectSlot(3 + super.canvas.currentSlot * 5);
            return;
        }
        if(super.canvas.level == 4 && bestTime <= GameScreen.scoreGoals[super.canvas.currentSlot] && GameScreen.isFlagClear(4 + super.canvas.currentSlot * 5))
        {
            selectSlot(4 + super.canvas.currentSlot * 5);
            return;
        }
        if(super.canvas.currentSlot == GameCanvas.SLOT_PRIMARY && super.canvas.level < 6)
        {
            enterState(21);
            return;
        }
        else
        {
            super.canvas.fadeIn();
            enterState(9);
            return;
        }
    }

    public final void checkTrigger()
    {
        if(!isBusy() && levelState != 5)
            return;
        Viewport lh = tileMap.getLayer(levelIndex);
        short typ = lh.tiles[triggerIndex * 11 + 6];
        short arg = lh.tiles[triggerIndex * 11 + 7];
        switch(typ)
        {
        default:
            break;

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

        case 2:
            if(activeCount >= arg)
                updateFrame();
            break;

        case 3:
            if(isAreaClear())
                updateFrame();
            break;

        case 0:
            break;
        }
    }

    public final void onUnitRemoved(GameObject gameobject)
    {
        if(gameobject == null || !gameobject.active)
            return;
        if(gameobject.isScored())
        {
            levelNumber++;
            activeCount++;
        }
        if(gameobject.isUnit() && ((Unit) gameobject).isTracked())
            livingCount--;
        locked = true;
    }

    public final void resetTimers()
    {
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
        clearedFlag = false;
        actionCount = 0;
        lastActionTime = 0L;
        dragging = false;
        savedMode = -1;
        targetIndex = -1;
    }

    public final void clearFlags()
    {
        short cells[] = tileMap.getLayer(levelIndex).attributes;
        for(int i = 4; i < cells.length; i += 7)
            cells[i] = 0;
    }

    // =========================================================================
    // CLEANUP
    // =========================================================================

    public final void onHide()
    {
        addFlags((byte) 0x7f);
        if (!super.busy && !loaded && isBusy())
            setState((byte) 0);
    }

    /** Releases level resources when leaving the game screen. */
    public final void onUpdate()
    {
        GameScreen.releaseAll();
        spriteSheet.reset();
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

    public final void playSound(int animfr)
    {
        switch(animfr)
        {
        default:
            messageBox.visible = false;
            break;

        case 0:
            messageBox.setFrame(416, true, true);
            break;

        case 1:
            messageBox.setFrame(419, true, true);
            break;

        case 2:
            messageBox.setFrame(417, true, true);
            break;

        case 3:
            messageBox.setFrame(418, true, true);
            break;
        }
    }

    public final void setSelectedTower(int index)
    {
        this.effectIndex = index;
        if(index == -1)
        {
            spriteSheet.hideSprite(31);
            return;
        }
        spriteSheet.showSprite(31, true, true);
    }
}
