package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel extends GameScreen {
    public static boolean paused = false;
    public int cameraTargetX = -40000;
    public int blinkPhase = 0;
    public int cameraTargetY = 0;
    public short[] collisionMap;
    private byte state3;
    private int elapsedTicks;
    private boolean loaded;
    private int animTick2;
    public SpriteSheet spriteSheet;
    public LevelMap tileMap;
    private Image backdropImage;
    public int levelIndex;
    public int currentUnit;
    public Character player;
    public Unit[] enemies;
    public Missile[] projectiles;
    public Unit[] effects;
    private GameObject[] allObjects;
    public GameObject target;
    private int savedMode;
    private boolean locked;
    private int scrollX, scrollY;
    private int actorOffsetX, actorOffsetY;
    private int velocityX, velocityY;
    private int lastVelocityX, lastVelocityY;
    private boolean atTarget;
    private boolean gameOver;
    private int offsetX2, offsetY2;
    private int offsetX, offsetY;
    private int[] effectCoords;
    private int[] markers;
    private boolean isPaused;
    private long startTime;
    public boolean fading;
    private int fadeTime, fadeDuration;
    private int fadeTarget, fadeFromBar;
    private byte lastKey;
    private byte direction;
    private Actor actor;
    public int animTick;
    private int cooldown3;
    public boolean itemReady;

    public final void drawHealthBars(Graphics g) {
        Viewport v = tileMap.getLayer(levelIndex);
        int ox = v.originX;
        int oy = v.originY;
        int cx = v.scrollX, cy = v.scrollY;

        for (int i = 0; i < enemies.length; i++) {
            Unit enemy = enemies[i];
            if (!enemy.active) continue;
            if (!enemy.isAlerted()) continue;
            if (enemy.isDead()) continue;
            if (enemy.isHurt()) continue;
            if (enemy.maxHp <= 0) continue;
            if (enemy.hp <= 0) continue;
            int barOffset = 10;
            if (enemy.isFlying()) {
                barOffset = -15;
            }
            int filledW = enemy.hp * 20 / enemy.maxHp;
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
                int progress = enemy.barValue * (maxFrame << 16) / waitTime;
                spriteSheet.drawFrame(g, 412, progress >> 16, bx, by);
            }
        }
    }
    public final void renderFrame(Graphics g) {
        g.setClip(0, 28, canvas.getWidth(), canvas.getHeight() - 28 - 18);
        tileMap.drawTiles(g);
        if (actor.isHidden()) {
            drawEntities(g);
        } else {
            sortSpritesByY();
            for (int i = 0; i < allObjects.length; i++) {
                if (!allObjects[i].active) continue;
                if (!allObjects[i].visible) continue;
                if (allObjects[i].layer == 0
                    || (actor.isReady() && allObjects[i].layer == 1)) {
                    allObjects[i].render(g);
                }
            }
        }
        drawBackground(g);
        Viewport v = tileMap.getLayer(levelIndex);
        int cx = -(v.scrollX >> 16) + v.originX;
        int cy = -(v.scrollY >> 16) + v.originY;
        actor.draw(g, cx, cy);
        int barValue = actor.getFadeAlpha();
        if (barValue > 0) {
            // letterbox bars closing in from top and bottom
            int progress = MathUtil.ratio(fadeTime, fadeDuration);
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
        if (state3 == 2 && fadeTime >= fadeDuration) {
            if (actor.getAnimId() != -1 && actor.getAnimId() != 0) {
                int ew = canvas.getWidth() - 2 - 1;
                g.setColor(0x622020);
                g.drawRect(1, 1, ew, 53);
                g.setColor(0xbd4041);
                g.drawRect(1, 0, ew, 53);
                int hudY = canvas.getHudY();
                int panelSprite = canvas.getPanelSprite(2);
                int panelX = 10;
                int panelY = hudY;
                int panelW = 27;
                canvas.drawPanel(g, panelSprite, panelX, panelY, panelW, 3);
            }
        }
        g.setClip(0, canvas.getHeight() - 18, canvas.getWidth(), 18);
        canvas.drawHud(g);
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }
    public final void sortSpritesByY() {
        GameObject[] objs = allObjects;
        int len = allObjects.length;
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
    public final void onKey(int delta)
    {
        if (loaded) return;
        if (busy) return;
        if (state3 == 11) return;
        elapsedTicks += delta;
        if (fading) updateFade(delta);
        spriteSheet.advance(delta);
        if (state3 == 1)
        {
            int pressed = 0;
            if (lastKey == 9 && !canvas.achievements.isUnlocked(11)) {
                canvas.achievements.unlock(11);
            }
            updateState(delta);
            return;
        }
        if (state3 == 2) {
            updateActor(delta);
            return;
        }
        if (state3 == 14) {
            if (canvas.isPlayDone()) {
                checkAdvance();
            } else {
                updateActor(delta);
            }
            return;
        }
        if (state3 == 28) {
            if (elapsedTicks > 10000 * blinkPhase) {
                setState3(3);
                cameraTargetX = animTick;
            }
            return;
        }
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
        animTick += delta;
        if (state3 != 7) {
            updateCamera(delta);
        }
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
            if (state3 == 13) {
                updateMovement(delta);
            } else if (state3 == 12) {
                updateActive(delta);
            } else if (player.currentUnit.mode == 2) {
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
            if (!enemy.isAlerted()) continue;
            if (!enemy.canStrike) continue;
            if (enemy.getTarget() != player) continue;
            int bx = enemy.posX;
            int by = enemy.posY;
            if (!isPathClear(player.posX, player.posY, bx, by, enemy)) {
                clear = clear && player.isWalkable(bx, by);
            }
        }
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
            if (projectiles[i].isHoming() && projectiles[i].isReady()
                && player.collidesWith(projectiles[i])) {
                useSkill(i);
            } else if (projectiles[i].isPickup() && projectiles[i].isCollectable()) {
                int px = (projectiles[i].posX >> 16) - 4;
                int py = projectiles[i].posY >> 16;
                if (player.isInsideBox(px, py, 8, 8)) {
                    player.setState(5);
                    projectiles[i].setFlag(1);
                }
            } else if (projectiles[i].isDangerous() && projectiles[i].isLive()) {
                if (projectiles[i].layer == 45) {
                    if (player.collidesWith(projectiles[i])) {
                        if (!projectiles[i].triggered) {
                            if (!GameScreen.proMode) {
                                GameScreen.proMode = true;
                                GameScreen.saveFlags();
                            }
                            setState3(27);
                            projectiles[i].triggered = true;
                        } else if (paused) {
                            paused = false;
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
            }
        }
        if (locked) {
            locked = false;
            checkTrigger();
        }
        if ((state3 == 3 || state3 == 5
            || state3 == 12 || state3 == 13)
            && player.isBlocked())
        {
            if (state3 == 12) {
                abortSelection();
            } else if (state3 == 13) {
                cancelTarget();
            }
            setTarget(null);
            setState3(6);
        } else if (state3 == 6) {
            if (elapsedTicks > 2500) {
                setState3(7);
            }
        } else if (state3 == 7) {
            if (canvas.isPlayDone()) {
                checkAdvance();
            }
        }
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
        short[] bounds = v.bounds;
        int idx = currentUnit * 11;
        short x1 = bounds[idx + 0];
        short x2 = bounds[idx + 2];
        short y1 = bounds[idx + 1];
        short y2 = bounds[idx + 3];
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].isAlerted()
                && !enemies[i].isSelectable()) {
                continue;
            }
            if (!enemies[i].active) continue;
            if (enemies[i].isDead()) continue;
            if (enemies[i].overlapsRect(x1, y1, x2, y2)) return false;
        }
        return true;
    }
    public final boolean hasEnemyIn(int x1, int y1, int x2, int y2) {
        for (int i = 0; i < enemies.length; i++) {
            Unit enemy;
            if (!(enemy = enemies[i]).isAlerted()) continue;
            if (!enemy.active) continue;
            if (enemy.isDead()) continue;
            if (enemy.overlapsRect(x1, y1, x2, y2)) return true;
        }
        return false;
    }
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
    public final void loadFrameData() {
        try {
            InputStream stream = canvas.resources.openResource(7);
            DataInputStream dis = new DataInputStream(stream);
            short count = dis.readShort();
            // 33 shorts per entry: one start code, 30 raw values, end code, mid code
            collisionMap = new short[count * 33];
            int idx = 0;
            for (int i = 0; i != count; i++) {
                int j = 0;
                collisionMap[idx + j++] = Tables.startCodes[dis.readShort()];
                for (; j < 31; j++) {
                    collisionMap[idx + j] = dis.readShort();
                }
                collisionMap[idx + j] = Tables.endCodes[dis.readShort()];
                collisionMap[idx + j + 1] = Tables.midCodes[dis.readShort()];
                idx += 33;
            }
        } catch (IOException ex) { }
    }
    public final void updateCamera(int delta) {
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
        int cx = actorOffsetX;
        int cy = actorOffsetY;
        Viewport v = tileMap.getLayer(levelIndex);
        int tw = v.widthTiles;
        int th = v.heightTiles;
        GameObject prev = getSelectedObject();
        if (state3 == 5 && target != null) {
            cx = target.posX - (tw << 15);
            cy = target.posY - (th << 15);
            cy -= target.halfHeight << 15;
        } else if (state3 == 12 || state3 == 13 || player.currentUnit.mode == 2) {
            cx = offsetX2 - (tw << 15);
            cy = offsetY2 - (th << 15);
            if (player.currentUnit.mode == 2) {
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
        } else if (player.facing == 0) {
            cx = player.posX - ((tw >> 2) << 16);
            cy = player.posY - (th << 15);
        } else if (player.facing == 1) {
            cx = player.posX - ((tw >> 2) << 16);
            cy = player.posY - ((th >> 2) << 16);
        } else if (player.facing == 2) {
            cx = player.posX - (tw << 15);
            cy = player.posY - ((th >> 2) << 16);
        } else if (player.facing == 3) {
            cx = player.posX - (((tw >> 2) * 3) << 16);
            cy = player.posY - ((th >> 2) << 16);
        } else if (player.facing == 4) {
            cx = player.posX - (((tw >> 2) * 3) << 16);
            cy = player.posY - (th << 15);
        } else if (player.facing == 5) {
            cx = player.posX - (((tw >> 2) * 3) << 16);
            cy = player.posY - (((th >> 2) * 3) << 16);
        } else if (player.facing == 6) {
            cx = player.posX - (tw << 15);
            cy = player.posY - (((th >> 2) * 3) << 16);
        } else if (player.facing == 7) {
            cx = player.posX - ((tw >> 2) << 16);
            cy = player.posY - (((th >> 2) * 3) << 16);
        }
        if (state3 != 5 && target != null) {
            cy -= player.halfHeight << 15;
        }
        short[] bounds = v.bounds;
        int idx = currentUnit * 11;
        if ((cx >> 16) < bounds[idx]) {
            cx = bounds[idx] << 16;
        }
        if ((cy >> 16) < bounds[idx + 1]) {
            cy = bounds[idx + 1] << 16;
        }
        if ((cx >> 16) + v.widthTiles > bounds[idx + 2]) {
            cx = bounds[idx + 2] - v.widthTiles << 16;
        }
        if ((cy >> 16) + v.heightTiles > bounds[idx + 3]) {
            cy = bounds[idx + 3] - v.heightTiles << 16;
        }
        if ((cx >> 16) < 0) {
            cx = 0;
        }
        if ((cy >> 16) < 0) {
            cy = 0;
        }
        int maxW = v.clampTo(v.limitX);
        int maxH = v.clampTo(v.limitY);
        if ((cx >> 16) + v.widthTiles > maxW) {
            cx = bounds[idx + 2] - maxW << 16;
        }
        if ((cy >> 16) + v.heightTiles > maxH) {
            cy = bounds[idx + 3] - maxH << 16;
        }
        actorOffsetX = cx;
        actorOffsetY = cy;
    }
}
