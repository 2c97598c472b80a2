package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * 关卡屏幕。管理地图、对象、关卡状态机与全局配置。
 */
public final class GameLevel extends GameScreen {
    public static boolean paused = false;
    // 关卡流程的主状态机值。
    private byte state3;

    // 当前关卡使用的精灵资源表。
    public SpriteSheet spriteSheet;
    // 当前关卡的平铺地图。
    public LevelMap tileMap;
    // 当前渲染的地图层索引。
    public int levelIndex;
    public Player player;
    private GameObject[] actors;
    private int cursorX;
    private int cursorY;
    private int aimX;
    private int aimY;
    private int cursorOffsetX;
    private int cursorOffsetY;
    private int[] effectValues;
    private int effectType;
    private int[] markers;
    private int effectCount2;
    private int bgX;
    private int bgY;
    private byte heading;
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
    private boolean wantsAction;
    private long startTime2;
    private long lastActionTime;
    private int actionCount;
    private int gestureKind;
    public int targetIndex;
    private int cooldown;
    private int aimRange;
    private Animation iconSprite;
    private Animation messageBox;
    private int fireCooldown;
    private int fuseTimer;
    private int shotTimer;
    private int shotX;
    private int shotY;
    private boolean blocked;
    private Animation overlayAnim;
    public int timer;

    // 方向键组合的位掩码（1/2/4/8）到朝向索引的映射。
    public static final byte[] dirTable = {0, 4, 2, 3, 0, 0, 1, 1, 6, 5, 6, 5, 7, 7, 7, 7};

    /**
     * 绘制准星与当前目标的标记。
     */
    public final void paintTargeting(Graphics graphics) {
        Viewport viewport;
        int screenX = (viewport = tileMap.getLayer(levelIndex)).screenX;
        int screenY = viewport.screenY;
        int scrollX = viewport.scrollX >> 16;
        int scrollY = viewport.scrollY >> 16;
        GameObject target = getSelectedObject();
        if (state3 == 13) {
            int cx = screenX + (cursorX + cursorOffsetX >> 16) - scrollX;
            int cy = screenY + (cursorY + cursorOffsetY >> 16) - scrollY;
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
            int cx = screenX + (cursorX + cursorOffsetX >> 16) - scrollX;
            int cy = screenY + (cursorY + cursorOffsetY >> 16) - scrollY;
            spriteSheet.drawAnimation(graphics, overlayAnim, cx, cy);
            return;
        }
        if (player.currentUnit.type == 2) {
            int cx = screenX + (cursorX + cursorOffsetX >> 16) - scrollX;
            int cy = screenY + (cursorY + cursorOffsetY >> 16) - scrollY;
            if (target != null && !target.isHidden()) {
                int ax = screenX + (aimX >> 16) - scrollX;
                int ay = screenY + (aimY >> 16) - scrollY;
                int left = ax + target.boxX;
                int right = ax + target.boxX + target.boxWidth;
                int top = ay + target.boxY;
                int bottom = ay + target.boxY + target.boxHeight;
                if (!target.isShielded() && target.isOutOfRange(player.posX, player.posY)) {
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
        if (player.currentUnit.type == 5) {
            int sx = screenX + (shotX >> 16) - scrollX;
            int sy = screenY + (shotY >> 16) - scrollY;
            if (blocked) {
                spriteSheet.drawAnimated(graphics, 27, sx, sy);
                return;
            }
            spriteSheet.drawFrame(graphics, 26, 0, sx, sy);
            return;
        }
        if (target != null && !player.isDead() && !player.isHurt()) {
            int footX = target.boxX + (target.boxWidth >> 1);
            int footY = target.boxY + target.boxHeight;
            int markX = screenX + (cursorX >> 16) - scrollX + footX;
            int markY = screenY + (cursorY >> 16) - scrollY + footY;
            if (GameObject.isTowerType(target.typeId)) {
                spriteSheet.drawFrame(graphics, 30, 0, markX, markY);
                return;
            }
            boolean outOfReach = target.isOutOfRange(player.posX, player.posY) || !player.canStrike(target);
            switch (player.currentUnit.type) {
                case 0:
                    {
                        aimRange = player.currentUnit.range;
                        int shownRange;
                        if (aimRange < 0) {
                            shownRange = aimRange;
                        } else {
                            aimRange += MathUtil.distance(player.posX - target.posX >> 2, player.posY - target.posY >> 2) >> 16;
                            if (target.isUnit()) {
                                aimRange += ((Unit) target).rangeBonus;
                            }
                            if ((shownRange = cooldown) > aimRange || shownRange < 0) {
                                shownRange = aimRange;
                            }
                        }
                        int baseX = markX - footX;
                        int baseY = markY - footY;
                        int left = baseX + target.boxX * shownRange / aimRange;
                        int right = baseX + (target.boxX + target.boxWidth) * shownRange / aimRange;
                        int top = baseY + target.boxY;
                        int bottom = baseY + target.boxY + target.boxHeight * shownRange / aimRange;
                        if (outOfReach) {
                            if (isHighlighted()) {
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
                        if (isHighlighted()) {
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
                        int dx = cursorX - player.posX >> 16;
                        int dy = cursorY - player.posY >> 16;
                        if (dx * dx + dy * dy > 10000) {
                            int fx = dx << 8;
                            int fy = dy << 8;
                            int len;
                            if ((len = MathUtil.length(fx, fy)) == 0) {
                                return;
                            }
                            int nx = MathUtil.scaleTo(fx, len);
                            int ny = MathUtil.scaleTo(fy, len);
                            int offsetX = MathUtil.scale(nx, 6553600);
                            int offsetY = MathUtil.scale(ny, 6553600);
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
        int mid = paramByte * 51472;
        for (int i5 = 0; i5 < actors.length; i5++) {
            GameObject actor;
            if ((actor = actors[i5]) == null
                    || !actor.active || actor.isDead()
                    || actor.isHurt() || !actor.isSelectable())
                continue;
            if (actor.typeId != 33
                    && !player.canStrike(actor))
                continue;
            int distX = Math.abs(playerX - (actor.posX >> 16));
            int distY = Math.abs(playerY - (actor.posY >> 16));
            if (distX > 180 || distY > 180) {
                continue;
            }
            if (GameObject.isTowerType(actor.typeId) && !actor.isNear(player, 4194304))
                continue;
            if (paramBoolean && targetIndex == i5)
                continue;
            if (!actor.isPriority() && player.isWalking()) {
                continue;
            }
            int angle;
            if ((angle = Math.abs(mid - MathUtil.angle(actor.posY - y, actor.posX - x))) > 205887) {
                angle = 411775 - angle;
            }
            int dist = MathUtil.distance(x - actor.posX >> 8, y - actor.posY >> 8);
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
        if (m >= 0) {
            soakTime = m;
        } else {
            soakTime = k;
        }
        GameObject target = getSelectedObject();
        if (soakTime >= 0) {
            cooldown = -1;
            targetIndex = soakTime;
        } else if (target != null) {
            int distX = Math.abs(playerX - (target.posX >> 16));
            int distY = Math.abs(playerY - (target.posY >> 16));
            if (distX > 180 || distY > 180 || !player.canStrike(target)) {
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
        startTime2 = System.currentTimeMillis();
        canMove = false;
        tapB = false;
        dirty2 = false;
        isPaused = false;
        wantsAction = false;
        gestureKind = 0;

        if ((state3 == 12 || state3 == 13) && (paramInt & 0x1020) != 0) {
            wantsAction = true;
            if (state3 == 12) {
                super.canvas.onKey(4128);
            }
            return;
        }

        if ((paramInt & 1) != 0) {
            spawnWave();
            super.canvas.onKey(1);
        }

        if (!player.isStunned() && state3 == 3 && startTime2 - lastActionTime > player.currentUnit.fireDelay) {
            boolean bool = false;
            if (fuseTimer == -1) {
                if ((paramInt & 0x1020) == 0) {
                    fuseTimer = 0;
                }
            } else if (hasPending() || (paramInt & 0x1020) != 0) {
                bool = true;
            }
            if (bool) {
                wantsAction = true;
                if (player.currentUnit.mode == -1) {
                    if (startTime2 - lastActionTime < player.currentUnit.fireDelay) {
                        fuseTimer += 1;
                    }
                    super.canvas.onKey(4128);
                } else if (startTime2 - lastActionTime < 200L) {
                    if (fuseTimer == 0) {
                        fuseTimer = 1;
                    }
                } else if (player.currentUnit.isAvailable()) {
                    actionCount = 0;
                    fuseTimer = 3;
                }
            }
        }
        if (((paramInt & 0x8092) != 0) || ((paramInt & 0x10248) != 0)
                || ((paramInt & 0x200E) != 0) || ((paramInt & 0x4380) != 0)) {
            super.canvas.onKey(4128);
        }
        if ((((GameObject) player).state != 3) && (((GameObject) player).state != 4) && (((GameObject) player).state != 2)) {
            // 根据方向键的按下与保持时长识别点按与长按。
            if ((paramInt & 0x8092) != 0) {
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
            if (((canMove) && (tapB)) || ((dirty2) && (isPaused))) {
                canMove = false;
                tapB = false;
                dirty2 = false;
                isPaused = false;
            }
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
                    markers[(i << 2) + 2] = (markers[(i << 2) + 2] + dt * 384) % (((Displayable) super.canvas).getHeight() << 16);
                    markers[(i << 2) + 3] += dt * 201;
                    if (markers[(i << 2) + 3] > 411775) {
                        markers[(i << 2) + 3] -= 411775;
                    }
                }
                break;
            case 3:
                bgY -= dt * 80;
                if (bgY < 0) {
                    bgX = (super.canvas.score.nextInt() % ((Displayable) super.canvas).getWidth()) + (tileMap.getLayer(levelIndex).scrollX >> 16);
                    if (bgX < 0) {
                        bgX = -bgX;
                    }
                    bgY = (tileMap.getLayer(levelIndex).tileWidth * tileMap.getLayer(levelIndex).tileHeight) << 8;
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
        Achievement local = player.currentUnit;
        GameObject local2 = getSelectedObject();
        boolean bool = startTime2 - lastActionTime < local.fireDelay;
        boolean localIsElfImmobile = (local.type == 5);

        if (player.isHurt() || player.isDead()) {
            return;
        }

        if (localIsElfImmobile) {
            moveAvatar();
        }

        if (((player.isWalking()) || (player.isIdle())) && wantsAction && local2 != null) {
            Viewport viewport = tileMap.getLayer(levelIndex);
            int boxHalfW = viewport.width - (((GameObject) player).boxWidth >> 1);
            int boxHalfH = viewport.height - (((GameObject) player).boxHeight >> 1);
            int distX = Math.abs(player.posX - local2.posX >> 16);
            int distY = Math.abs(player.posY - local2.posY >> 16);
            if ((distX <= boxHalfW) && (distY <= boxHalfH)) {
                if ((local2.isUnit()) && (!local2.isDone())) {
                    Unit unit = (Unit) local2;
                    int dist2 = distX * distX + distY * distY;
                    if (dist2 < 900) {
                        unit.setState(20);
                        player.setState(5);
                        clearPending();
                        super.canvas.onKey(4128);
                        return;
                    }
                }
            } else {
                targetIndex = -1;
            }
        }

        if (((wantsAction) || ((hasPending()) && (!bool))) && (!player.isDying()) && (!player.isHurtFinished())) {
            if (localIsElfImmobile) {
                if ((blocked) && (shotTimer < 0)) {
                    fireShot();
                }
            } else if ((local2 != null) && (GameObject.isTowerType((local2).typeId))) {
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
                if (dx * dx + dy * dy > 10000) {
                    dx <<= 8;
                    dy <<= 8;
                    len2 = MathUtil.length(dx, dy);
                    dx = MathUtil.scaleTo(dx, len2);
                    dy = MathUtil.scaleTo(dy, len2);
                    dx = MathUtil.scale(dx, 6553600);
                    dy = MathUtil.scale(dy, 6553600);
                    player.onAction(-3, player.posX + dx, player.posY + dy);
                } else {
                    player.onAction(-3, player.posX + (dx << 16), player.posY + (dy << 16));
                }
            } else {
                if (local.type == 3) {
                    actionCount += paramInt;
                }
                if ((player.isStunned()) || ((!local.repeatable) && (local.ammo <= 0))) {
                    if (hasPending()) {
                        clearPending();
                    } else {
                        player.setState(5);
                    }
                } else {
                    lastActionTime = startTime2;
                    player.startAttack();
                    moveTowardTarget();
                }
            }
        }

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

        local2 = getSelectedObject();
        if (((player.isWalking()) || (player.isIdle()))) {
            if ((local2 != null) && (!player.isWalking())) {
                player.setPosition(local2.posX, local2.posY);
                heading = ((GameObject) player).facing;
            } else {
                player.setDirection(heading);
            }
            if (local2 != null) {
                player.faceTarget(local2);
            } else {
                player.setTargetFacing(((GameObject) player).facing);
            }
        }
        iconSprite.update(paramInt);
        messageBox.update(paramInt);
    }
}
