package unnamed;
import javax.microedition.lcdui.Graphics;

public final class GameLevel extends GameScreen
{

    // Returns true when the segment from (x, y) to (tx, ty) crosses a blocking object other than the given one.
    // Each end point gets an outcode against the object's box: 1 left, 2 right, 4 above, 8 below.
    public final boolean isPathClear(int x, int y, int tx, int ty, GameObject object)
    {
        for (int i = 0; i < actors2.length; i++)
        {
            if (actors2[i] != null && actors2[i].active && actors2[i] != object)
            {
                GameObject obj = actors2[i];
                int obj_x0 = obj.posX + (obj.boxX << 16);
                int obj_x1 = obj_x0 + (obj.boxWidth << 16);
                int obj_y0 = obj.posY + (obj.boxY << 16);
                int obj_y1 = obj_y0 + (obj.boxHeight << 16);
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
                if ((flag1 | flag2) == 0)
                {
                    return true;
                }
                if (flag1 != flag2)
                {
                    if ((flag1 & 0xc) == (flag2 & 0xc))
                    {
                        if ((flag1 & 0xc) == 0)
                        {
                            return true;
                        }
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
                    if (x == tx)
                    {
                        if (x >= obj_x0 && obj_x1 >= x && (y >= obj_y0 || ty >= obj_y0) && (obj_y1 >= y || obj_y1 >= ty))
                        {
                            return true;
                        }
                        continue;
                    }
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

        if (slot < 0)
        {
            return slot;
        }
        
        Missile item = projectiles[slot];
        item.setPosition(x, y);
        item.setKind(ownerId);
        item.spawnMask = -1;
        item.spawnIndex = -1;

        if (item.isActor())
        {
            registerUnitSlot(item);
        }
        else
        {
            removeUnitSlot(item);
        }

        if (item.isBlocking() || item.kind == 53 || item.kind == 32)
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

        Viewport viewport = tileMap.getViewport(levelIndex);
        int objCount = viewport.getObjectCount();
        short[] ser_data = viewport.objectData;

        for (int i = 0; i < objCount; i++)
        {
            int objBase = i * 6;
            short objId = ser_data[objBase];
            short spawnFlags = ser_data[objBase + 5];
            boolean shouldSpawn = (spawnFlags & 1 << currentUnit) != 0;

            if (!shouldSpawn)
            {
                continue;
            }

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
                obj.recordParam = ser_data[objBase + 3];
                obj.recordExtra = ser_data[objBase + 4];
                obj.spawnIndex = i;
                obj.setCollisionMap(collisionMap);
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
                obj.spawnIndex = i;
                obj.setPosition(ser_data[objBase + 1] << 16, ser_data[objBase + 2] << 16);
                obj.spawnMask = spawnFlags;
                obj.recordParam = ser_data[objBase + 3];
                obj.recordExtra = ser_data[objBase + 4];
                obj.setKind(objId);
            }
            else if (GameObject.isEffectKind(objId))
            {
                int slot = findFreeEnemySlot();
                Unit obj = effects[slot];
                obj.reset(objId);
                obj.setPosition(ser_data[objBase + 1] << 16, ser_data[objBase + 2] << 16);
                obj.spawnMask = spawnFlags;
                obj.recordParam = ser_data[objBase + 3];
                obj.recordExtra = ser_data[objBase + 4];
                obj.spawnIndex = i;
                obj.setCollisionMap(collisionMap);
            }

        }
        
        short[] data = viewport.pickupData;

        for (int i = 0; i < viewport.getPickupCount(); i++)
        {
            int objBase = i << 2;
            short spawnFlags = data[objBase + 3];
            boolean shouldSpawn = (spawnFlags & 1 << currentUnit) != 0;
            

            if (!shouldSpawn || findItemIndex(objCount + i) >= 0)
            {
                continue;
            }

            int slot = findFreeProjectileSlot();
            Missile obj = projectiles[slot];
            obj.setPosition(data[objBase + 1] << 16, data[objBase + 2] << 16);
            obj.spawnMask = spawnFlags;
            obj.setKind(0);
            obj.spawnIndex = objCount + i;
            short pickupKind = data[objBase];
            obj.contents.setItem(pickupKind, true, true);

            if (pickupKind != 525)
            {
                int randt = super.canvas.randomRange(0, 4);

                for (int g = 0; g < randt; g++)
                {
                    obj.contents.advance();
                }
            }
        }
        
        int playerCount = 0;
        int enemyCount = 0;
        activeCount = 0;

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

            if (obj.isObstacle() && enemyCount < actors2.length)
            {
                actors2[enemyCount++] = obj;
            }

            if (obj.isCheckpoint())
            {
                activeCount++;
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
            
            int itemId = projectiles[i].kind;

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
        actionCount2 = 0;
        short[] infos = viewport.sectionData;
        int infoBase = currentUnit * 11;
        short aimTx = infos[infoBase + 4];
        short aimTy = infos[infoBase + 5];

        if (aimTx != -1 && aimTy != -1)
        {
            player.setPosition(aimTx << 16, aimTy << 16);
        }
        
        if (currentUnit == 0 || isReload)
        {
            scrollX = 0;
            scrollY = 0;
            clearFlags();
            resetTimers();
            player.resetAll();

            if (super.canvas.getWeapon(4).getCount() < 1 && currentUnit == 0)
            {
                super.canvas.getWeapon(4).setCount(1);
            }
        }
        
        if (currentUnit == 0)
        {
            resetStats();
            bonusCount = countdownStart;
            player.setDirection((byte) levelData[super.canvas.level][6]);
            player.faceTowards(player.direction);
        }
        else
        {
        
            if (isReload)
            {
                saveStats();
                bonusCount = countdownStart;
                player.revive();
                player.setPosition(savedX, savedY);
                player.faceTowards((byte) savedState2);
                player.setDirection((byte) savedState2);

                if (activeCount <= 0 && checkpointX != -1 && checkpointY != -1)
                {
                    pressedKey = pressedKey == 18 ? 19 : 18;
                    Unit sp = addUnit(pressedKey, checkpointX, checkpointY, -1, -1);
                    sp.setDirection((byte) 6);
                    
                }
                
            }
            else
            {
                restoreStats();
                countdownStart = bonusCount;
                player.storeState();
                savedX = player.posX;
                savedY = player.posY;
                savedState2 = player.direction;

                if (activeCount <= 0)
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

        heading = (byte) player.direction;
        short actOff = infos[currentUnit * 11 + 8];

        if (actOff < 0)
        {
            setState3(3);
        }
        else
        {
            if (isReload || currentUnit - 1 < 0 || infos[(currentUnit - 1) * 11 + 9] < 0)
            {
                fadeIn();
            }
            
            setupActor(actOff);
        }
        
        cameraTargetY = 0;
        cameraTargetX = 0xffff63c0;
    }

    public final int findActorIndex(int objIndex)
    {

        for (int i = 0; i < enemies.length; i++)
        {

            if (!enemies[i].active)
            {
                continue;
            }
            
            if (enemies[i].spawnIndex == objIndex)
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
            
            if (projectiles[i].spawnIndex == objIndex)
            {
                return i;
            }
            
        }

        return -1;

    }

    public final void resetEntities(boolean isDead, boolean hardReset)
    {
        int bitVal = 1 << (currentUnit + 1);

        for (int i = 0; i < enemies.length; i++)
        {

            if (!enemies[i].active)
            {
                continue;
            }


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

            if (!hardReset && !isDead && item.isTriggered())
            {
                if (item.kind == 33)
                {
                    item.kind = -19;
                }
                
                if (item.kind == 30)
                {
                    item.kind = (short) -18;
                }
                
            }

            if (!hardReset && (projectiles[i].spawnMask & bitVal) != 0)
            {
                continue;
            }
            
            if (!isDead && GameObject.isPersistentKind(projectiles[i].kind))
            {
                continue;
            }
            
            projectiles[i].discard();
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

        if (player.isBlocked() || player.isDead())
        {
            return;
        }
        
        if (state3 == 12)
        {
            abortSelection();
        }
        else if (state3 == 13)
        {
            cancelTarget();
        }

        Viewport viewport = tileMap.getViewport(levelIndex);
        short[] nextInfo = viewport.sectionData;
        int nextBase = currentUnit * 11;
        short nextOff = nextInfo[nextBase + 9];

        if (nextOff >= 0)
        {
            fadeIn();
            setupActor(nextOff);
            if (currentUnit + 1 == viewport.getSectionCount())
            {
                actor.enabled = false;
            }
        }
        else
        {
            nextStage();
        }

    }

    public final void nextStage()
    {
        Viewport viewport = tileMap.getViewport(levelIndex);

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
            resetEntities(false, false);
            currentUnit++;
            loadStage(false);
            cooldown3 = 4000;
        }

    }

    public final void restartLevel()
    {
        resetEntities(true, true);
        currentUnit = 0;
        loadStage(true);
    }

    public final void refreshLevel()
    {
        resetEntities(false, true);
        loadStage(true);
    }

    public final void drawRings(Graphics g)
    {
        Viewport viewport = tileMap.getViewport(levelIndex);
        int cam_x = viewport.screenX;
        int cam_y = viewport.screenY;
        int view_x = viewport.viewX;
        int view_y = viewport.viewY;


        int vx = view_x >> 16;
        int vy = view_y >> 16;

        for (int i = 0; i < ringCount; i++)
        {
            int tx = cam_x + rings[i][1] - vx;
            int ty = cam_y + rings[i][2] - vy;

            if ((animTick >> 5) % 32 <= 16)
            {
                g.setColor(16727082);
            }
            else
            {
                g.setColor(16502790);
            }

            int r = (animTick >> 5) % 16;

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

        ringCount = 0;
    }

    public final void drawSparks(Graphics g)
    {
        Viewport viewport = tileMap.getViewport(levelIndex);
        int cam_x = viewport.screenX;
        int cam_y = viewport.screenY;
        int view_x = viewport.viewX;
        int view_y = viewport.viewY;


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
    
    public static boolean paused = false;
    public int cameraTargetX = 0xffff63c0;
    public int cameraTargetY = 0;
    public short[] collisionMap;
    private byte state3;
    private boolean loaded;
    private int animTick2;
    public SpriteSheet spriteSheet;
    public LevelMap tileMap;
    public int levelIndex;
    public int currentUnit;
    private int savedX;
    private int savedY;
    private int checkpointX;
    private int checkpointY;
    private int savedState2;
    public Character player;
    public Unit[] enemies;
    public Missile[] projectiles;
    public Unit[] effects;
    private GameObject[] actors;
    private GameObject[] actors2;
    private int actionCount2;
    private int activeCount;
    private int scrollX;
    private int scrollY;
    private boolean atTarget;
    private boolean gameOver;
    private int offsetX2;
    private int offsetY2;
    private int aimX;
    private int aimY;
    private int[] pointsX;
    private int[][] rings = new int[16][3];
    private int ringCount;
    private int[][] rectQueue = new int[16][4];
    private int rectQueueSize;
    private byte heading;
    private boolean finished;
    private boolean finished2;
    private long startTime;
    private boolean dirty2;
    private long startTime2;
    private int bonusCount;
    private int countdownStart;
    private int effectIndex;
    private Actor actor;
    public int pressedKey;
    public int animTick;
    private int cooldown3;

}
