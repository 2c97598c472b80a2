package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel extends GameScreen {

    public static boolean paused = false;
    public static int levelCount;
    public int timeLimit = 0;
    public int blinkPhase = 0;
    private byte state3;
    private int elapsedTicks;
    private boolean loaded;
    private int animTick2;
    public SpriteSheet spriteSheet;
    public LevelData tileMap;
    public int levelIndex;
    public int currentUnit;
    public Character player;
    public Unit[] enemies;
    public Projectile[] projectiles;
    private Entity[] actors;
    private Entity[] allObjects;
    private Entity[] actors2;
    public Entity target;
    private int savedMode;
    private boolean locked;
    public byte dirtyFlags;
    private int actorOffsetX;
    private int actorOffsetY;
    private boolean gameOver;
    private int prevDragX;
    private int prevDragY;
    private int offsetX;
    private int offsetY;
    private int[] pointsX;
    private int[] effectCoords;
    private int[][] rings = new int[16][3];
    private int ringCount;
    private int[][] rectQueue = new int[16][4];
    private int rectQueueSize;
    private int[] markers;
    private Image backdropImage2;
    private long startTime;
    private boolean dirty2;
    private long startTime2;
    public boolean fading;
    private int bonusCount;
    private int countdownStart;
    private int bonusIcon;
    private byte[][] labels = new byte[7][];
    private byte subState;
    private Actor actor;
    private int actorAnimId;
    private int backdropOffset;
    private Indicator cursorSprite;
    private Entity grabbedObject;
    private int bonusTimer;
    private int ammoCount;
    private int hitTimer;
    public boolean hudVisible;
    public int selectedItem = -1;
    private int cooldown3;
    public int animFrame;

    public final void setTimers(int icon, int count) {
        bonusCount = count;
        countdownStart = count;
        bonusIcon = icon;
    }

    public final void decrementTimer(int amount) {
        bonusCount -= amount;
    }

    public final void queueSprite(int id, int x, int y) {
        if (ringCount < 16) {
            rings[ringCount][0] = id;
            rings[ringCount][1] = x;
            rings[ringCount][2] = y;
            ringCount++;
        }
    }

    public final void queueRect(int x, int y, int w, int h) {
        if (rectQueueSize < 16) {
            rectQueue[rectQueueSize][0] = x;
            rectQueue[rectQueueSize][1] = y;
            rectQueue[rectQueueSize][2] = w;
            rectQueue[rectQueueSize][3] = h;
            rectQueueSize++;
        }
    }

    public final void drawFrame(Graphics g) {
        canvas.paintTopBar(g, 28, 18);
        spriteSheet.draw(g, 367, 0, canvas.centerX(), 28);
        spriteSheet.draw(g, 366, 0, canvas.centerX(), canvas.getHeight() - 18);
    }

    public final void render(Graphics g) {
        int screenW = canvas.getWidth();
        int screenH = canvas.getHeight();
        if (busy) {
            renderScreen(g);
            return;
        }
        if (loaded) {
            drawState(g);
        } else if (state3 == 3 || state3 == 6 || state3 == 7 || state3 == 5 || state3 == 12 || state3 == 13) {
            drawWorld(g);
            if (state3 == 3) {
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
            drawDialogBox(g);
        } else if (state3 == 2 || state3 == 14) {
            renderFrame(g);
        } else if (state3 == 30) {
            drawFrame(g);
            addFlags((byte) 1);
            drawOption(g, canvas.sprites, canvas.getFont(2), (short) 0, 3, (short) 545,
                    canvas.sprites.getFrameWidth(545) - 1, null, 0);

        } else if (state3 == 22 || state3 == 24) {
            if ((dirtyFlags & 127) != 0) {
                drawWorld(g);
                canvas.paintBackground(g, 0, 95 + 64, false);
                int popupY = (canvas.getHeight() - 87) >> 1;
                canvas.setViewport(0, popupY, canvas.getWidth(), 87);
                canvas.paintBackground(g, 0, 95, false);
                canvas.paintBarLines(g, popupY, popupY);
                int iconW = spriteSheet.getWidth(495, 0);
                int textX = canvas.getWidth() + (iconW << 1) >> 1;
                int barH = 0;
                short[] coinFrames = new short[]{495, 496, 497, 498, 499};
                short[] skullFrames = new short[]{490, 491, 492, 493, 494};
                if (state3 == 24) {
                    canvas.drawTextFromTable(g, 256, canvas.getFont(2), textX, popupY + 5, 17);
                    spriteSheet.draw(g, coinFrames[animFrame % 5], 0, iconW, popupY + 87 - 44);
                } else {
                    canvas.drawTextFromTable(g, 257, canvas.getFont(2), textX, popupY + 5, 17);
                    spriteSheet.draw(g, skullFrames[animFrame % 5], 0, iconW, popupY + 87 - 44);
                }
                canvas.drawLines(g, canvas.getFont(2), canvas.getFont(2).lineHeight + 2, textX, popupY + 87 - 44, 3);
                int coinW = spriteSheet.getWidth(545, 1);
                drawItem(g, spriteSheet, 545, textX - coinW, popupY + 87 - 12 + barH);
                drawItem(g, spriteSheet, 512, textX + 2, popupY + 87 - 4 + barH);
                canvas.drawString(g, "" + GameScreen.stageMultipliers[animFrame], canvas.getFont(2), textX + 8, popupY + 87 - 3 + barH, 36);
            }
        } else if (state3 == 27) {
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
            spriteSheet.draw(g, 588, 0, iconW >> 1, stageY + iconH / 2);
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
            spriteSheet.draw(g, 513, 0, 5, popupY + 87 + 1);
            dirtyFlags &= ~127;
            drawFrame(g);
            addFlags((byte) 1);
            int iconW = spriteSheet.getWidth(513, 0);
            int textX = iconW + (canvas.getWidth() - iconW) / 2;
            if (state3 == 16) {
                BitmapFont font = canvas.getFont(2);
                canvas.drawTextFromTable(g, 28, font, textX, canvas.centerY() - 30, 3);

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
                int rowY = (canvas.centerY() + 8) + blinkPhase * 16;
                spriteSheet.draw(g, 375, 0, hpStart, rowY);
                spriteSheet.draw(g, 376, 0, hpEnd, rowY);
                g.setColor(12402753);
                g.fillRect(hpStart + hpPadX, rowY - 1, hpBarLen - hpPadX, 1);
                g.setColor(3219488);
                g.fillRect(hpStart + hpPadX, rowY, hpBarLen - hpPadX, 1);
                rowY += 16;
                spriteSheet.draw(g, 375, 0, hpStart, rowY);
                spriteSheet.draw(g, 376, 0, hpEnd, rowY);
                g.setColor(12402753);
                g.fillRect(hpStart + hpPadX, rowY - 1, hpBarLen - hpPadX, 1);
                g.setColor(3219488);
                g.fillRect(hpStart + hpPadX, rowY, hpBarLen - hpPadX, 1);
            }
            canvas.drawLines(g, canvas.getFont(2), canvas.getFont(2).lineHeight + 2, textX, canvas.centerY() - (state3 == 16 ? 8 : 0), 3);
            if (state3 == 28) {
                // remaining seconds
                int timeLeft = (timeLimit * 10000 - elapsedTicks) / 1000;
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
            if (selectedItem != -1) {
                drawOption(g, canvas.sprites, canvas.getFont(2), (short) 0, 0, GameScreen.itemSpriteIds[selectedItem],
                        canvas.sprites.getFrameWidth(GameScreen.itemSpriteIds[selectedItem]) - 1, null, 0);
            } else {
                drawOption(g, canvas.sprites, canvas.getFont(2), GameScreen.optionLabelIds[getCostIndex(canvas.level + 1)],
                        3, GameScreen.itemSpriteIds[getCostIndex(canvas.level + 1)],
                        canvas.sprites.getFrameWidth(GameScreen.itemSpriteIds[getCostIndex(canvas.level + 1)]) - 1, null, 0);
            }
            canvas.paintHud(g);
        } else if (state3 == 9) {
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
            canvas.drawString(g, "----CHEAT MENU----", font, 5, 25, 20);
            canvas.drawString(g, "0 exit", font, 5, 33, 20);
            canvas.drawString(g, "1 end level", font, 5, 33 + 8, 20);
            canvas.drawString(g, "2 suicide", font, 5, 33 + 16, 20);
            if (canvas.wantsRestart) {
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
            for (int i = 0; i < this.enemies.length; i++) {
                if (this.enemies[i].alive) {
                    enemies2++;
                }
            }
            int statics = 0;
            for (int i = 0; i < this.projectiles.length; i++) {
                if (this.projectiles[i].alive) {
                    statics++;
                }
            }
            canvas.drawString(g, "soldiers=" + enemies2 + ", statics=" + statics, font, 5, 33 + 104, 20);
        }
        updateHud();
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
            drawItem(g, canvas.sprites, 595, canvas.centerX(), canvas.getHeight() - 3);
            drawItem(g, canvas.sprites, 512, canvas.centerX() + barW, canvas.getHeight() - 1 - 3);
            String scoreStr = "" + GameScreen.coins;
            canvas.drawString(g, scoreStr, canvas.getFont(2), canvas.centerX() + barW + 4, canvas.getHeight() - 3, 36);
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
        g.setClip(0, 28, canvas.getWidth(), canvas.getHeight() - 28 - 18);
        tileMap.render(g);
        drawRings(g);
        drawEntities(g);
        if (player.attackPending && state3 != 2) {
            if (!drawBorder(g)) {
                int screenW = canvas.getWidth();
                int screenH = canvas.getHeight();
                g.setColor(16711680);
                g.fillRect(0, 28, screenW, screenH - 28 - 18);
            }
        } else {
            drawBackground(g);
            if (backdropImage2 != null && (backdropOffset >> 16) + backdropImage2.getHeight() > 0) {
                drawMarker(g);
            }
        }
        drawSparks(g);
        if (state3 != 7) {
            paintOverlay(g);
        }
        drawEffects(g);
        drawTrail(g);
        if (state3 != 7) {
            drawHealthBars(g);
        }
        if (fading) {
            drawFadeBars(g);
        }
        paintHud(g);
        if (GameCanvas.lastError != null) {
            g.setColor(65535);
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            g.drawString(GameCanvas.lastError, 10, 50, 0);
        }
    }

    public final void drawEntities(Graphics g) {
        sortSpritesByY();
        Entity[] list = allObjects;
        for (int i = 0; i < list.length; i++) {
            Entity e = list[i];
            if (!(!e.alive || !e.active)) {
                e.render(g);
            }
        }
    }

    public final void setupActor(int textIndex) {
        Viewport vp = tileMap.getViewport(levelIndex);
        player.setState(0);
        resetTimers();
        actor = vp.createActor(textIndex);
        actor.sprites = canvas.sprites;
        actor.audio = canvas.audio;
        actor.setPosition((vp.posX >> 16) + (vp.width >> 1), (vp.posY >> 16) + (vp.height >> 1));
        clampCamera();
        actor.setOffset((actorOffsetX >> 16) + (vp.width >> 1), (actorOffsetY >> 16) + (vp.height >> 1));
        actor.setEnabled(true);
        player.active = actor.isVisible();
        BitmapFont font = canvas.getFont(2);
        actorAnimId = actor.getAnimId();
        if (actorAnimId != -1) {
            canvas.layoutText(actorAnimId, font, canvas.getWidth() - 20);
        }
        setState3(2);
    }

    public final void updateActor(int dt) {
        actor.update(dt);
        if (actor.isFinished()) {
            if (state3 == 2) {
                if (actor.loops > 1 || actorAnimId == 0) {
                    actor.loops = 1;
                    actor.restart();
                    player.active = actor.isVisible();
                } else {
                    canvas.setSoftKeys(11, 2);
                    addFlags((byte) 1);
                }
            }
        }
        updateEffects(dt);
        if (actorAnimId != actor.getAnimId()) {
            BitmapFont font = canvas.getFont(2);
            actorAnimId = actor.getAnimId();
            if (actorAnimId != -1) {
                canvas.layoutText(actorAnimId, font, canvas.getWidth() - 20);
            }
        }
        // keep the view centred on the actor, clamped to the level bounds
        int ax = actor.getX();
        int ay = actor.getY();
        Viewport vp = tileMap.getViewport(levelIndex);
        int w = vp.width;
        int h = vp.height;
        int cx = ax - (w >> 1);
        int cy = ay - (h >> 1);
        if (cx < vp.minX) {
            cx = vp.minX;
        } else {
            int maxX = vp.getLimit(vp.maxX) - w;
            if (cx > maxX) {
                cx = maxX;
            }
        }
        if (cy < vp.minY) {
            cy = vp.minY;
        } else {
            int maxY = vp.getLimit(vp.maxY) - h;
            if (cy > maxY) {
                cy = maxY;
            }
        }
        vp.posX = cx << 16;
        vp.posY = cy << 16;
        if (actor.isAnimating() || actor.isLooping() && actor.isFinished()) {
            if (state3 == 2) {
                checkGoal();
            }
        }
    }

    public final void checkGoal() {
        Viewport vp = tileMap.getViewport(levelIndex);
        short[] data = vp.data;
        int goalFrame = data[currentUnit * 11 + 9];
        if (actor.frame == goalFrame) {
            nextStage();
        } else {
            setState3(3);
        }
        if (state3 == 3) {
            snapCamera();
        }
        player.active = true;
    }

    public final void setTarget(Entity target) {
        if (null == target && state3 == 5) {
            this.target = null;
            clampCamera();
            return;
        }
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

    public final void startGrapple(Entity obj) {
        if (null != obj) {
            if (obj.typeId == 31) {
                if (state3 == 3) {
                    if (!player.isDead()) {
                        if (!player.isBlocked()) {
                            grabbedObject = obj;
                            obj.setState(1);
                            obj.indicator.play(570, true, true);
                            player.setState(0);
                            player.active = false;
                            // place the player against the object, one pixel off its edge
                            int py = obj.posY;
                            int px = obj.posX + (obj.size - player.hitLeft - player.hitWidth << 16) - 65536;
                            player.setPosition(px, py);
                            player.setDirection((byte) 0);
                            prevDragY = prevDragX = offsetY = offsetX = 0;
                            ammoCount = ((Projectile) obj).ammo;
                            bonusTimer = -1;
                            if (ammoCount <= 0) {
                                bonusTimer = 5000;
                            }
                            hitTimer = -1;
                            cursorSprite.play(25, true, true);
                            setState3(12);
                            resetTimers();
                            addFlags((byte) 56);
                        }
                    }
                }
            }
        }
    }
}
