package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel extends GameScreen
{
    private byte state3;

    private int animTick2;

    public SpriteSheet spriteSheet;
    public LevelMap tileMap;
    public int levelIndex;

    public Character player;
    public Unit[] enemies;
    public Projectile[] projectiles;

    private GameObject[] actors;
    private GameObject[] actors2;

    private int offsetX2;
    private int offsetY2;

    private int aimX;
    private int aimY;
    private int offsetY;

    private int[] pointsX;
    private int trailCount;

    private int[] effectCoords;
    private int effectCount;

    private Image[] effectImages;

    private int[] markers;

    private Image backdropImage2;
    private boolean hasTarget;
    private boolean isFiring;

    private long startTime;
    private boolean canMove;
    private boolean tapB;
    private boolean dirty2;
    private boolean isPaused;
    private boolean redrawNeeded;
    private long startTime2;
    private int actionCount;

    public int targetIndex;
    private int cooldown;
    private int currentRange;
    public boolean fading;
    private int fadeTime;
    private int fadeDuration;
    private int fadeTarget;
    private int fadeFromBar;

    private int attackTimer;
    private int messageTimer;
    private int cooldownA;
    private int cooldownB;

    private int pendingIcon;
    private int screenX;
    private int screenY;
    private int fuseTimer;

    private int shakeX;
    private int backdropOffset;

    public static boolean paused;
    public static int levelCount;

    public final void useSkill(int slot) {
        int dialogId = -1;
        Projectile projectile = this.projectiles[slot];
        short type = projectile.type;
        if (this.canvas.achievementsEnabled) {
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

        int valueBefore = 0;
        if (type == -10) {
            Achievement achievement = this.canvas.getAchievement(4);
            valueBefore = achievement.getValue();
        } else if (type == -11) {
            Achievement achievement = this.canvas.getAchievement(5);
            valueBefore = achievement.getValue();
        }

        this.player.onCommand(type);
        if (type == -10) {
            this.cooldownA = this.canvas.getAchievement(4).getValue() - valueBefore;
        } else if (type == -11) {
            this.cooldownB = this.canvas.getAchievement(5).getValue() - valueBefore;
        }

        Viewport viewport = this.tileMap.getViewport(this.levelIndex);
        int originX = viewport.originX;
        int originY = viewport.originY;
        int scrollX = viewport.scrollX;
        int scrollY = viewport.scrollY;
        this.pendingIcon = this.projectiles[slot].frame.index;
        this.spriteSheet.playAnimation(this.pendingIcon, true, true);
        this.screenX = originX + (projectile.posX >> 16) - (scrollX >> 16);
        this.screenY = originY + (projectile.posY >> 16) - (scrollY >> 16);
        this.attackTimer = 800;
        this.messageTimer = -1;
        projectile.fire();
    }

    public final void steer(int elapsed) {
        GameObject target = this.getSelectedObject();
        if (target != null) {
            if (target.active && !target.isHidden() && !target.isDead()) {
                if (target.isShielded() || !this.player.isWalking()) {
                    this.aimX = target.posX;
                    this.aimY = target.posY;
                    int step = elapsed * 32768;
                    int[] delta = new int[]{this.aimX - this.offsetX2 >> 8, this.aimY - this.offsetY2 >> 8};
                    int distance = MathUtil.magnitude(delta);
                    if (step >= distance << 8) {
                        this.offsetX2 = this.aimX;
                        this.offsetY2 = this.aimY;
                    } else {
                        int ratio = MathUtil.div(step, distance);
                        this.offsetX2 += MathUtil.mul(delta[0], ratio);
                        this.offsetY2 += MathUtil.mul(delta[1], ratio);
                    }

                    if (this.cooldown < 0 || this.player.isDying()) {
                        this.cooldown = this.player.currentUnit.delay;
                        if (this.cooldown > 0) {
                            this.cooldown += 500;
                            this.cooldown += MathUtil.distance(this.player.posX - target.posX >> 2, this.player.posY - target.posY >> 2) >> 16;
                            if (target.isUnit()) {
                                this.cooldown += ((Unit)target).reactionTime;
                            }
                        }
                    }

                    // Once the aim has settled on the target, count the cooldown down or back up
                    if (distance >> 8 <= 10 && !this.player.isStunned()) {
                        boolean countDown = true;
                        if (this.player.currentUnit.delay == -1 || ((GameObject)this.player).grappleState == 1 || target.isUnit() && target.isInRange(this.player.posX, this.player.posY)) {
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
                            if (this.cooldown > this.currentRange) {
                                this.cooldown = this.currentRange;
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
            this.cooldown = -1;
            this.resetAim();
        }
    }

    public final void resetAim() {
        // x/y direction pairs for the eight facings
        int[] directions = new int[]{131072, 0, 98304, 98304, 0, 131072, -98304, 98304, -131072, 0, -98304, -98304, 0, -131072, 98304, -98304};
        byte facing = ((GameObject)this.player).facing;
        int directionX = directions[facing << 1];
        int directionY = directions[(facing << 1) + 1];
        this.aimX = this.player.posX + this.player.hitCenterX + MathUtil.mul(directionX, 40 << 16);
        this.aimY = this.player.posY + ((GameObject)this.player).height + MathUtil.mul(directionY, 40 << 16);
        this.offsetX2 = this.aimX;
        this.offsetY2 = this.aimY;
    }

    public final void addTrail(int fromX, int fromY, int toX, int toY) {
        if (this.trailCount < this.pointsX.length >> 2) {
            int jitter;
            int startRatio = (jitter = this.canvas.randomInRange(0, 16383)) + 29491;
            int endRatio = jitter + 39321;
            this.pointsX[(this.trailCount << 2) + 0] = MathUtil.mul(fromX, 65536 - startRatio) + MathUtil.mul(toX, startRatio);
            this.pointsX[(this.trailCount << 2) + 1] = MathUtil.mul(fromY, 65536 - startRatio) + MathUtil.mul(toY, startRatio);
            this.pointsX[(this.trailCount << 2) + 2] = MathUtil.mul(fromX, 65536 - endRatio) + MathUtil.mul(toX, endRatio);
            this.pointsX[(this.trailCount << 2) + 3] = MathUtil.mul(fromY, 65536 - endRatio) + MathUtil.mul(toY, endRatio);
            ++this.trailCount;
        }
    }

    public final void chase() {
        GameObject target;
        if ((target = this.getSelectedObject()) != null) {
            int playerX = this.player.posX;
            int playerY = this.player.posY;
            int targetX = target.posX;
            int targetY = target.posY;
            int heightAbove = this.offsetY2 + this.offsetY - targetY;
            if (heightAbove <= target.height) {
                this.attackActor(target, target.strength + 1);
            } else {
                Achievement weapon = this.player.currentUnit;
                short damage = weapon.damage;
                short falloff = weapon.falloff;
                int dx = playerX - targetX >> 16;
                int dy = playerY - targetY >> 16;
                int distanceSquared = dx * dx + dy * dy;
                int distance = MathUtil.sqrt(distanceSquared << 8);
                int hitDamage = damage - (distance >> 12) * falloff;
                this.attackActor(target, hitDamage > 0 ? hitDamage : 1);
            }
        }
    }

    public final void selectTarget() {
        int nearest = -1;
        int nearestDistance = Integer.MAX_VALUE;
        boolean missed = true;
        int fromX = this.player.posX;
        int fromY = this.player.posY;
        int toX = this.offsetX2;
        int toY = this.offsetY2;
        int spare = 0;
        this.canvas.achievementTracker.setMode(2);
        int index = 0;

        while(true) {
            if (index < this.actors.length) {
                GameObject actor;
                if ((actor = this.actors[index]) == null || !actor.active || actor.isHidden() || actor.isDead() || !actor.isTargetable() || actor.type == -3) {
                    ++index;
                    continue;
                }

                int left = actor.posX + (actor.boxLeft << 16);
                int right = left + (actor.boxRight << 16);
                int top = actor.posY + (actor.boxTop << 16);
                int bottom = top + (actor.boxBottom << 16);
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

            if (missed) {
                this.spawnItem(-1, toX + this.canvas.randomInRange(0, 16), toY + this.canvas.randomInRange(0, 16));
                this.addTrail(fromX, fromY, toX, toY);
            }

            return;
        }
    }

    public final void moveTowardTarget() {
        int nearest = -1;
        int nearestDistance = 2500000;
        Random random = this.canvas.random;
        Achievement weapon = this.player.currentUnit;
        short behavior = weapon.behavior;
        boolean instant = weapon.instant;
        int spreadAngle = weapon.spread * 205887 >> 7;
        short damage = weapon.damage;
        short falloff = weapon.falloff;
        short guidance = weapon.guidance;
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

        int angle = MathUtil.angleOf(targetY - playerY, targetX - playerX);
        if (guidance != -1) {
            // Scatter grows with the action count up to a fixed cap
            int scatter;
            if (this.actionCount <= 1500) {
                scatter = 31455 * this.actionCount / 1500 + 2859;
            } else {
                scatter = 34314;
            }

            angle += random.nextInt(scatter << 1) - scatter;
            if (angle > 205887) {
                angle -= 411775;
            } else if (angle < -205887) {
                angle += 411775;
            }
        }

        int index = 0;

        while(true) {
            if (index < this.actors.length) {
                GameObject actor;
                if ((actor = this.actors[index]) == null || !actor.active || actor.isHidden() || actor.isDead() || !actor.isTargetable() || actor.type == -3) {
                    ++index;
                    continue;
                }

                int actorX = actor.posX;
                int actorY;
                int angleDiff;
                if ((angleDiff = Math.abs(angle - MathUtil.angleOf((actorY = actor.posY) - playerY, actorX - playerX))) > 205887) {
                    angleDiff = 411775 - angleDiff;
                }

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
                int distance = MathUtil.hypot(this.player.posX - actor.posX >> 8, this.player.posY - actor.posY >> 8) >> 8;
                int hitDamage = damage - (distance * falloff >> 1);
                if (hitDamage <= 0) {
                    hitDamage = 1;
                }

                this.attackActor(actor, hitDamage);
                if (behavior == 0) {
                    this.addTrail(playerX + this.player.hitCenterX, playerY + ((GameObject)this.player).height, targetX + this.player.hitCenterX, targetY + ((GameObject)this.player).height);
                }

                missed = false;
            }

            if (guidance != -1) {
                int reach = MathUtil.hypot(targetX - playerX >> 8, targetY - playerY >> 8) << 8;
                int shotX = MathUtil.mul(reach, MathUtil.sin(angle));
                int shotY = MathUtil.mul(reach, MathUtil.cos(angle));
                int jitterX = random.nextInt(1048576) - 524288;
                int jitterY = random.nextInt(1048576) - 524288;
                this.spawnItem(-1, playerX + shotX + jitterX, playerY + shotY + jitterY);
                this.addTrail(playerX + this.player.hitCenterX, playerY + ((GameObject)this.player).height, playerX + shotX + jitterX, playerY + shotY + jitterY);
            } else if (behavior == 1) {
                for(int shot = 0; shot != 5; ++shot) {
                    this.spawnItem(-1, targetX + (random.nextInt(4194304) - 2097152), targetY + (random.nextInt(4194304) - 2097152));
                }
            } else if (missed && behavior != 4) {
                this.spawnItem(-1, targetX + (random.nextInt(2097152) - 1048576), targetY + (random.nextInt(2097152) - 1048576));
                this.addTrail(playerX + this.player.hitCenterX, playerY + ((GameObject)this.player).height, targetX, targetY);
            }

            GameObject selected;
            if ((selected = this.getSelectedObject()) != null && (selected.isDead() || selected.isHidden())) {
                this.targetIndex = -1;
            }

            this.cooldown = -1;
            return;
        }
    }

    public final void attackActor(GameObject target, int damage) {
        if (target != null && target.active) {
            if (target.isInRange(this.player.posX, this.player.posY)) {
                Achievement weapon = this.player.currentUnit;
                if (target.isAttachable() && weapon.behavior == 2) {
                    target.onHit(damage, 0, this.player);
                } else if (this.player.currentUnit.guidance == -1) {
                    int jitterX = this.canvas.random.nextInt(524288) - 262144;
                    int jitterY = this.canvas.random.nextInt(524288) - 262144;
                    this.spawnItem(-1, target.posX + jitterX, target.posY + jitterY);
                }
            } else {
                Viewport viewport = this.tileMap.getViewport(this.levelIndex);
                if (!this.player.canHit(target)) {
                    int[] hitPoint = new int[2];
                    viewport.traceLine(hitPoint, this.player.posX, this.player.posY, target.posX, target.posY, 0, 0, 1, 1, 4);
                    this.spawnItem(-1, hitPoint[0], hitPoint[1]);
                } else {
                    target.onHit(damage, this.player.currentUnit.behavior == 1 ? 1 : 0, this.player);
                }
            }
        }

    }

    public final boolean drawBorder(Graphics graphics) {
        int sideHeight = this.canvas.getHeight() - 18 - 28 - 2 - 2;
        graphics.setColor(16711680);
        graphics.fillRect(0, 28, this.canvas.getWidth(), 2);
        graphics.fillRect(0, this.canvas.getHeight() - 18 - 2, this.canvas.getWidth(), 2);
        graphics.fillRect(0, 30, 2, sideHeight);
        graphics.fillRect(this.canvas.getWidth() - 2, 30, 2, sideHeight);
        return true;
    }

    public final void fadeIn() {
        this.fadeDuration = 400;
        this.fadeFromBar = 55;
        this.fadeTarget = 0;
        this.fadeTime = 0;
        this.fading = true;
    }

    public final void fadeOut() {
        this.fadeDuration = 400;
        this.fadeFromBar = 0;
        this.fadeTarget = 55;
        this.fadeTime = 0;
        this.fading = true;
    }

    public final void updateFade(int elapsed) {
        if (this.fading && !this.isDone()) {
            this.fadeTime += elapsed;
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
        int barHeight = range > 0 ? range - covered : -covered;
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.canvas.getWidth(), barHeight);
        graphics.fillRect(0, this.canvas.getHeight() - barHeight, this.canvas.getWidth(), barHeight);
    }

    public final void handleOutcome() {
        if (this.canvas.remainingCount == 0) {
            this.setState3(10);
        } else {
            this.showBonus(0);
        }
    }

    public final void drawMarker(Graphics graphics) {
        Viewport viewport = this.tileMap.getViewport(this.levelIndex);
        int baseX = viewport.originX - (viewport.scrollX >> 16);
        int baseY = viewport.originY - (viewport.scrollY >> 16);
        int drawX = (this.shakeX >> 16) + baseX;
        int drawY = (this.backdropOffset >> 16) + baseY;
        if (this.backdropImage2 != null) {
            graphics.drawImage(this.backdropImage2, drawX, drawY, 10);
            int width = this.backdropImage2.getWidth();
            int height = this.backdropImage2.getHeight();
            // Mirrored copy drawn against the original
            graphics.drawRegion(this.backdropImage2, 0, 0, width, height, 2, drawX, drawY, 6);
        }
    }

    public final boolean spawnWave() {
        if (this.getLevelCap() <= 0) {
            return false;
        } else {
            Viewport viewport = this.tileMap.getViewport(this.levelIndex);
            int left = viewport.scrollX >> 16;
            int top = viewport.scrollY >> 16;
            int right = left + this.canvas.getWidth();
            int bottom = top + this.canvas.getHeight();
            boolean spawned = false;

            for(int index = 0; index < this.enemies.length; ++index) {
                Unit enemy;
                if ((enemy = this.enemies[index]).isUnit() && ((GameObject)enemy).active && !enemy.isDead() && enemy.isInsideBox(left, top, right, bottom)) {
                    int variant = this.canvas.randomInRange(1, 1000);
                    int enemyX = enemy.posX;
                    int enemyY = enemy.posY;
                    int slot;
                    if ((slot = this.spawnItem(-5, enemyX, enemyY)) != -1) {
                        int spare = 0;
                        this.projectiles[slot].variant = variant;
                        this.projectiles[slot].launch(enemyX, enemyY, 800);
                    }

                    spawned = true;
                }
            }

            if (spawned) {
                int width = this.canvas.getWidth();
                int height = this.canvas.getHeight();

                for(int attempt = 0; attempt < 5; ++attempt) {
                    int variant = this.canvas.randomInRange(1, 1000);
                    int screenOffsetX = this.canvas.randomInRange(width >> 3, width - (width >> 3)) << 16;
                    int screenOffsetY = this.canvas.randomInRange(height >> 3, height - (height >> 3)) << 16;
                    int spawnX = screenOffsetX + viewport.scrollX;
                    int spawnY = screenOffsetY + viewport.scrollY;
                    // Only on free tiles and not too close to the player
                    if ((viewport.tileAt(viewport.clampTile(spawnX >> 16), viewport.clampTile(spawnY >> 16)) & 1) == 0) {
                        int dx = Math.abs(this.player.posX - spawnX >> 16);
                        int dy = Math.abs(this.player.posY - spawnY >> 16);
                        int slot;
                        if (dx * dx + dy * dy > 2500 && (slot = this.spawnItem(-5, spawnX, spawnY)) != -1) {
                            int spare = 0;
                            this.projectiles[slot].variant = variant;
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
        if (this.effectCount * 3 < this.effectCoords.length) {
            int offset = this.effectCount * 3;
            this.effectCoords[offset + 0] = x;
            this.effectCoords[offset + 1] = y;
            this.effectCoords[offset + 2] = kind;
            ++this.effectCount;
        }
    }

    public final void drawEffects(Graphics graphics) {
        Viewport viewport = this.tileMap.getViewport(this.levelIndex);
        int originX = viewport.originX;
        int originY = viewport.originY;
        int scrollX = viewport.scrollX >> 16;
        int scrollY = viewport.scrollY >> 16;

        for(int index = 0; index < this.effectCount; ++index) {
            Image image;
            if ((image = this.effectImages[0]) != null) {
                graphics.drawImage(image, this.effectCoords[(index * 3) + 0] - scrollX + originX, this.effectCoords[(index * 3) + 1] - scrollY + originY, 3);
            }
        }

        this.effectCount = 0;
    }
}
