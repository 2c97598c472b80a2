package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Gameplay screen controller: unit control, targeting and HUD.
 */
public final class GameLevel extends GameScreen {

    // --- State flags ---
    public static boolean paused = false;

    // --- Camera/world position ---
    public int cameraTargetX = -40000;
    public int cameraTargetY = 0;

    // --- Mission state ---
    private byte state3;

    // --- Generic timers ---
    private int elapsedTicks;
    private int animTick2;

    // --- Resources & world ---
    public SpriteSheet spriteSheet;
    public LevelMap tileMap;

    // --- Level / player selection ---
    public int levelIndex;
    public int currentUnit;

    // --- Entities ---
    public Character player;
    public Missile[] projectiles;
    private GameObject[] actors;
    private GameObject[] actors2;

    // --- HUD rendering ---
    public byte dirtyFlags;

    // --- Control state ---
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
    private int[] markers;
    private byte heading;
    private boolean isFiring;
    private long startTime;
    private boolean canMove;
    private boolean dragReleased;
    private long startTime2;
    private long lastActionTime;
    private int gestureKind;
    public int targetIndex;

    // --- HUD sprites / status ---
    private Indicator iconSprite;
    private Indicator messageBox;
    private int attackTimer;
    private int messageTimer;
    private int cooldown2;
    private int cooldownA;
    private int cooldownB;
    private int bonusCount;
    private int bonusIcon;
    private int pendingIcon;
    private int screenX;
    private int screenY;
    private int effectIndex;
    private byte direction;
    private int fireCooldown;
    private Indicator cursorSprite;
    private GameObject grabbedObject;
    private int bonusTimer;
    private int ammoCount;

    // --- Misc combat / targeting ---
    private int hitTimer;
    private GameObject targetUnit;
    private int waitTimer;
    private int baseAngle;

    /**
     * Cancel the active carry operation.
     */
    public final void abortSelection() {
        ((GameObject) player).enabled = true;
        ((Missile) grabbedObject).ammo = ammoCount;
        grabbedObject.setState(1);
        grabbedObject.animator.play(348, true, true);
        grabbedObject = null;
        gameOver = true;
        setState3(3);
    }

    /**
     * Update logic when the player has control and is moving.
     */
    public final void updateActive(int delta) {
        if (player.isBlocked() || player.isDead()) {
            abortSelection();
            return;
        }

        if (dragReleased) {
            if (hitTimer < 0 && bonusTimer < 0) {
                shootAt(offsetX2 + offsetX, offsetY2 + offsetY);
            }
            dragReleased = false;
        }

        cursorSprite.update(delta);
        moveForward(delta, false);
        updateOffsets(delta, 0x200000, 1024, 4096, 0, 768);
        clampToBounds(0xa0000);
    }

    /**
     * Update logic for targeting mode and selection.
     */
    public final void updateTargeting(int delta) {
        Achievement unit = player.currentUnit;
        boolean cooling = startTime2 - lastActionTime < unit.cooldown;
        if (dragReleased && !cooling && !player.isDying()) {
            if (!player.isStunned() && (unit.unlocked || unit.count > 0)) {
                lastActionTime = startTime2;
                player.faceTowards(offsetX2, offsetY2);
                player.startAttack();
                chase();
                offsetY -= 0x200000;
            }
            dragReleased = false;
            return;
        }

        boolean moved = moveForward(delta, false);
        if (moved) {
            int px = player.posX;
            int py = player.posY;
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

        updateOffsets(delta, 0x100000, 512, 2048, 0, 512);
        clampToBounds(0xf0000);

        targetIndex = -1;
        for (int i = actors.length - 1; i >= 0; i--) {
            GameObject go = actors[i];
            if (go == null || !go.visible || !go.enabled || go.isBlocked() || go.isDead()) {
                continue;
            }
            if (!go.overlaps((offsetX2 + offsetX) >> 16, (offsetY2 + offsetY) >> 16, 1, 1)) {
                continue;
            }
            int tx = go.posX;
            int ty = go.posY;
            int px = player.posX;
            int py = player.posY;
            int blocked = tileMap.getStage(levelIndex).raycast(px, py, tx, ty, 4);
            if (blocked == -1) {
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
    public final void selectTarget(GameObject target) {
        if (target == null || target.typeId != -16) {
            return;
        }

        targetUnit = target;
        offsetX = 0;
        offsetY = 0;
        waitTimer = -1;

        baseAngle = target.angle * 51472;
        targetIndex = -1;
        targetAngle = baseAngle;
        targetSpeed = 0x280000;

        offsetX2 = targetUnit.posX + MathUtil.mul(targetSpeed, MathUtil.cos(targetAngle));
        offsetY2 = targetUnit.posY + MathUtil.mul(targetSpeed, MathUtil.sin(targetAngle));

        player.restorePrevious();
        player.setState(0);
        ((GameObject) player).enabled = false;

        int tx = target.posX;
        int ty = target.posY + ((target.heightPx - player.hitTop - player.hitHeight) << 16) - 0x10000;
        int zero = 0;
        target.animator.play(563, false, true);
        target.setAnimation(40);
        player.setPosition(tx, ty);
        setState3(13);
    }

    /**
     * Cancel the unit selection.
     */
    public final void cancelTarget() {
        ((GameObject) player).enabled = true;
        targetUnit.animator.play(329, true, true);
        targetUnit.setAnimation(0);
        targetUnit = null;
        gameOver = true;
        setState3(3);
    }

    /**
     * Update the aim around the attached unit.
     */
    public final void updateMovement(int delta) {
        Character hero = player;
        GameObject target = targetUnit;
        if (hero.isBlocked() || hero.isDead()) {
            cancelTarget();
            return;
        }

        if (waitTimer < 0) {
            onTargetWaitExpired();
            waitTimer = 100;
        } else {
            waitTimer -= delta;
        }

        int x = target.animator.x;
        int y = target.animator.y;
        SpriteSheet img;
        if ((img = spriteSheet).getTile(x, y) != 0) {
            int dx = img.getOffsetX(x, y, 0);
            int dy = img.getOffsetY(x, y, 0);
            addEffect((target.posX >> 16) + dx, (target.posY >> 16) + dy, 0);
        }

        boolean moved = moveForward(delta, true);
        if (moved) {
            // Angles are 16.16 fixed-point radians: 0xC910 = pi/4, 0x6487F = 2*pi.
            int cap = baseAngle + 0xC910;
            int floor = baseAngle - 0xC910;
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
            f = MathUtil.div(f + 0x3244, 0x6488);
            f >>= 16;
            if ((f &= 0xf) < 9) {
                int[] arr = {561, 562, 564, 565, 563, 566, 567, 569, 568};
                target.animator.play(arr[f], false, true);
            }
        }
    }

    /**
     * Shift the world coordinates based on movement state.
     */
    public final boolean moveForward(int delta, boolean useTarget) {
        int s = 0;
        int as = 0;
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
        if (targetSpeed > 0) {
            as = MathUtil.div(s, targetSpeed);
        }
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
        short[] bounds = tileMap.getStage(levelIndex).bounds;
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
        int clipX = graphics.getClipX();
        int clipWidth = graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();

        graphics.setClip(0, 0, width, 28);
        SpriteSheet s = super.canvas.sprites;
        int leftWidth = s.getFrameWidth(426, 0);
        int leftHeight = s.getFrameHeight(426, 0);
        int rightWidth = s.getFrameWidth(414, 0);

        int xAt = leftWidth + s.getFrameWidth(423, 0);
        int wDiff = width - xAt - (rightWidth + s.getFrameWidth(424, 0));
        int limit = xAt + wDiff;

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
            if (((GameObject) player).health < ((GameObject) player).maxHealth / 3) {
                iconSprite.play(413, false, true);
            } else {
                iconSprite.play(414, false, true);
            }
            s.drawIndicator(graphics, iconSprite, width, 4);
        }

        int gridX = xAt + 1;
        int gridWidth = wDiff - 2;
        int gridY = gridX;

        if ((dirtyFlags & 4) == 4) {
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
                if (fillW >= gridWidth || (fillW >= gridWidth / 3 && !GameScreen.shieldUnlocked)) {
                    dirtyFlags &= -5;
                }
            }

            graphics.setColor(0x434a51);
            graphics.fillRect(gridX, 11, gridWidth, 5);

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

        if ((dirtyFlags & 8) == 8) {
            dirtyFlags |= 64;
            dirtyFlags &= -9;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(xAt, 16, wDiff, 9);
        }

        if ((dirtyFlags & 64) == 64) {
            dirtyFlags &= -65;
            int itemX = xAt + wDiff - 3 - 11 - s.getFrameWidth(507, 0);
            drawItem(graphics, s, 507, itemX, 17);
            int levelX = itemX + (s.getFrameWidth(507, 0) + 2);
            graphics.setColor(0xc04043);
            graphics.fillRect(levelX, 17, 11, 7);
            s.drawFrame(graphics, 411, getLevelCap(), levelX, 17);
        }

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
                count = super.canvas.getWeapon(5).slots;
                available = super.canvas.getWeapon(5).getCount();
                filled = available - cooldownB;
            } else if (cooldownA != -1) {
                icon = 404;
                spacing = 3;
                if ((elapsedTicks / 250 & 1) == 1) {
                    pos = 2;
                }
                count = super.canvas.getWeapon(4).slots;
                available = super.canvas.getWeapon(4).getCount();
                filled = available - cooldownA;
            } else {
                dirtyFlags &= -17;
                switch (player.currentUnit.kind) {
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
                count = player.currentUnit.slots;
                filled = player.currentUnit.count;
            }

            if (clr != -1) {
                graphics.setColor(clr);
                graphics.fillRect(gridY, 17, 11, 7);
                int v4 = s.getFrameCount(411) - 1;
                if (player.currentUnit.unlocked || GameScreen.speedUnlocked) {
                    s.drawFrame(graphics, 411, v4, gridY, 17);
                } else {
                    s.drawFrame(graphics, 411, player.currentUnit.getIconFrame(), gridY, 17);
                }
            }

            int w4 = s.getFrameWidth(icon, 0) + spacing;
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

        if (state3 == 12 && (dirtyFlags & 32) != 0) {
            xAt = leftWidth >> 1;
            int yAt = (leftHeight >> 1) + 3;
            graphics.setClip(0, 3, leftWidth, leftHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 3, leftWidth, leftHeight);

            if (bonusTimer >= 0) {
                int w4 = spriteSheet.getFrameCount(415) - 1 << 8;
                s.drawFrame(graphics, 415, (5000 - bonusTimer) * w4 / 5000 >> 8, xAt + 9, yAt);
                messageBox.play(418, false, true);
                s.drawIndicator(graphics, messageBox, xAt + 9, yAt);
                s.drawFrame(graphics, 455, 1, xAt, yAt);
            } else {
                dirtyFlags &= -33;
                s.drawSprite(graphics, 455, xAt, yAt);
            }
        } else if ((dirtyFlags & 32) == 32) {
            xAt = leftWidth >> 1;
            int yAt = (leftHeight >> 1) + 3;
            graphics.setClip(0, 3, leftWidth, leftHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 3, leftWidth, leftHeight);

            int icon = player.currentUnit.kind;
            if (player.currentUnit.kind != 5 || fireCooldown < 0) {
                if (player.isStunned() && icon != 4 && attackTimer == -1 && messageTimer == -1
                        && cooldownA == -1 && cooldownB == -1) {
                    int w9 = spriteSheet.getFrameCount(415) - 1 << 16;
                    s.drawFrame(graphics, 415, (player.currentUnit.maxCount - player.stunTicks) * w9
                            / player.currentUnit.maxCount >> 16, xAt, yAt);
                    if (messageBox.active) {
                        s.drawIndicator(graphics, messageBox, xAt, yAt);
                    }
                } else {
                    dirtyFlags &= -33;
                    int yAt2 = yAt;
                    int n8;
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

                    if (cooldown2 != -1) {
                        yAt2 = yAt + leftHeight * cooldown2 / 450;
                        addFlags((byte) 32);
                    }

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
                                s.drawSprite(graphics, n8, xAt, yAt2);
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

                    if (!player.currentUnit.isFull()) {
                        graphics.setColor(0xc04043);
                        graphics.drawLine(0, 0, leftWidth, leftHeight);
                        graphics.drawLine(0, leftHeight, leftWidth, 0);
                    }
                }
            } else {
                int w4 = spriteSheet.getFrameCount(415) - 1 << 8;
                s.drawFrame(graphics, 415, (15000 - fireCooldown) * w4 / 15000 >> 8, xAt + 9, yAt);
                messageBox.play(418, false, true);
                s.drawIndicator(graphics, messageBox, xAt + 9, yAt);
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
                int w4 = (screenX - v4) * attackTimer / 800;
                v4 += w4;
                w4 = (screenY - n8) * attackTimer / 800;
                s.drawSprite(graphics, pendingIcon, v4, n8 + w4);
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (effectIndex != -1) {
            projectiles[effectIndex].draw(graphics);
        }

        int flag;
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
            f.drawText(graphics, text, 0, text.length, textX, textY, 6);
            s.drawFrame(graphics, bonusIcon, 0, boxX, textY);
        }
    }

}
