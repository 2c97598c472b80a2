/*
 * Runs a player character as a numbered state machine driven by update(delta). Each tick advances
 * the animations and timers, handles weapon reloads and automatic weapon switching, regenerates
 * health, runs the logic for the current state, and fires area triggers while idle or walking.
 * moveTowardTarget turns the level's scroll deltas into a move, resolves tile collisions by
 * sweeping and sliding around corners, and clamps the result to the current zone. setState is the
 * gate for state changes; whenever it changes the state it calls updateAnimationId and then
 * updateAnimation, in that order, because the second plays the pose id the first picks. Positions
 * are 16.16 fixed point, and the hit-box fields are pixel offsets from the position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Character extends GameObject {

    /**
     * update counts this down by delta; when it reaches zero or below, the weapon is released.
     * Cancelled reloads set it to -1.
     */
    public int stunTicks;                 // > 0 while the active weapon is reloading
    public Weapon currentUnit;            // active weapon
    /**
     * Holds a weapon type, which switchCharacter also uses as a slot index. switchCharacter,
     * selectSlot and restorePrevious write it, and a value of 2 makes them also call markRedraw.
     */
    public int previousSlot;              // type of the previously active weapon
    private Weapon defaultUnit;           // default weapon
    /**
     * Set by useItem only for weapons whose value is nonzero; resetState clears it to null.
     */
    public Weapon itemUnit;               // last picked-up weapon
    // Saved by saveState, restored by restoreState
    private Weapon savedUnit, savedDefault, savedItem;
    /**
     * Second animation drawn beneath the pose while hasIndicator is true; updateAnimation picks
     * its clip from the terrain and walking state.
     */
    private Animation indicator;
    /**
     * Chosen by updateAnimationId, then combined with targetFacing through the Pose table by
     * updateAnimation to get the sprite to play.
     */
    private short poseId;
    /**
     * One of eight sectors (0 to 7), set by faceTowards; getFacing reports it while the indicator
     * is shown.
     */
    private int targetFacing;
    private boolean hasIndicator;
    /**
     * Flipped on every entry into state 3; resetState sets it back to true.
     */
    private boolean toggled;
    /**
     * Pixel offsets and size of the box used for tile collision, zone clamping, triggers and
     * isInsideBox; initialize sets them to -7, -4, 14, 10.
     */
    public int hitLeft, hitTop, hitWidth, hitHeight;
    /**
     * Set on entering state 8 or 10; cleared either after 1000 units in state 10 or on leaving
     * state 10, each time together with addFlags(127).
     */
    public boolean attackPending;         // set while hurt or dying; cleared with a full refresh
    /**
     * health always mirrors this as energyFixed >> 16. Every writer in this class (resetState,
     * setHealthPercent, addHealth, regeneration and takeHit) updates both, so a new writer must do
     * the same.
     */
    private int energyFixed;              // health in 16.16 fixed point
    /**
     * A survived hit sets this to 3000; regeneration in update waits until it has counted down.
     */
    private int chargeTimer;              // delay before health regeneration resumes
    /**
     * Recomputed by updateTerrainFlag. It is true when the tile under the position lacks flag 0x20
     * and coverDirection finds a direction. It slows walking and selects the alternate pose set.
     */
    private boolean onGround;
    public boolean facingRight;
    public boolean hiding;                // crouched in cover, not shooting
    /**
     * Launch point computed by onAction and passed to spawnItem when the state 4 animation reaches
     * frame 2.
     */
    private int targetX, targetY;
    private int dirX, dirY;               // launch direction (dx / 1000, dy / 1000)
    /**
     * The action code (-6, -3 or -20) that onAction accepted; state 4 and render branch on it.
     */
    private int attackType;
    /**
     * Counted down by delta in update. While positive, takeHit ignores hits and the collision
     * check that forces state 8 is skipped.
     */
    private int invulnTimer;              // invulnerability time, drawn as blinking
    /**
     * While this is positive, a hit drains twice its damage from here and health is left
     * untouched. For example, with a shield of 100 a hit of 80 clamps the shield to 0 and costs no
     * health.
     */
    public int shieldEnergy;              // shield, absorbs damage at double rate

    public Character() {
    }

    /**
     * While the indicator is shown, the body direction and the aim can differ, so the aim
     * (targetFacing) is reported instead of direction.
     */
    public final int getFacing() {
        return this.hasIndicator ? this.targetFacing : this.direction;
    }

    public final boolean isWalking() {
        return this.state == 1;
    }

    public final boolean isHurt() {
        return this.state == 5;
    }

    /**
     * Treats the hurt animation as complete once frame 4 is reached, even if the pose is still
     * running.
     */
    public final boolean isHurtFinished() {
        return this.state == 5 && this.pose.frame >= 4;
    }

    public final boolean isDead() {
        return this.state == 9;
    }

    public final boolean isBlocked() {
        return this.state == 8;
    }

    public final boolean isIdle() {
        return this.state == 0;
    }

    public final boolean isDying() {
        return this.state == 10;
    }

    public final boolean isStunned() {
        return this.stunTicks > 0;
    }

    // Blinking after a hit: shots miss
    public final boolean isDodging() {
        return this.invulnTimer > 0;
    }

    /**
     * Opens a window of 3000 delta units in which render blinks, takeHit ignores hits, and update
     * skips the collision check that forces state 8.
     */
    public final void resetGuardTimer() {
        this.invulnTimer = 3000;
    }

    /**
     * Needs level to be set, because it reads the sprite sheet. Both animations must exist before
     * resetState, since that method ends in setState, which plays poses.
     */
    public final void initialize(int id) {
        SpriteSheet sheet = this.level.spriteSheet;
        this.typeId = 1;
        this.pose = sheet.newAnimation();
        this.indicator = sheet.newAnimation();
        this.setLift(0);
        this.spriteOffsetX = 0;
        // The offset is in 16.16, so this places the sprite 25 pixels above the position.
        this.spriteOffsetY = -25 << 16;
        // The general bounding box, separate from the smaller hitLeft/hitTop/hitWidth/hitHeight
        // box this class uses for tiles and triggers.
        this.setBox(-8, -34, 16, 34);
        this.hitLeft = -7;
        this.hitTop = -4;
        this.hitWidth = 14;
        this.hitHeight = 10;
        // Nulling the snapshot means a restoreState before any saveState would leave currentUnit
        // null.
        this.savedUnit = null;
        this.savedItem = null;
        this.savedDefault = null;
        this.resetState();
    }

    /**
     * Performs a full reset first, then scales health. For example, percent 30 gives 1000 * 30 /
     * 100 = 300, and energyFixed becomes 300 << 16.
     */
    public final void setHealthPercent(int percent) {
        this.resetState();
        this.health = this.maxHealth * percent / 100;
        this.energyFixed = this.health << 16;
    }

    /**
     * Restores full health, the default weapon and the idle state. The shield is refilled only
     * when the bonus is unlocked; otherwise it keeps its previous value.
     */
    public final void resetState() {
        this.maxHealth = 1000;
        this.health = this.maxHealth;
        this.energyFixed = this.health << 16;
        this.chargeTimer = 0;
        this.attackPending = false;
        if (GameScreen.bonusUnlocked) {
            this.shieldEnergy = this.maxHealth; // full shield when the bonus is unlocked
        }
        this.invulnTimer = 0;
        this.visible = true;
        // -1 marks the weapon as not reloading, so isStunned is false.
        this.stunTicks = -1;
        this.toggled = true;
        this.onGround = false;
        this.facingRight = true;
        this.defaultUnit = ((GameScreen) this.level).canvas.getWeapon(0);
        this.itemUnit = null;
        this.currentUnit = this.defaultUnit;
        this.currentUnit.reset();
        // Writing -1 directly sidesteps setState's guards. Without it, setState(0) would be
        // ignored when already idle or when stuck in state 8 or 9, and the pose would not refresh.
        this.state = -1;
        this.stateTime = 0;
        this.setDirection((byte) 0);
        this.setTargetFacing((byte) 0);
        this.setState(0);
        this.active = true;
    }

    public final void update(int delta) {
        Viewport layer = this.level.tileMap.getLayer(this.level.levelIndex);
        // Captured before the pose advances so that state 4 can detect the single tick on which
        // frame 2 is reached.
        int prevFrame = this.pose.frame;
        this.pose.update(delta);
        if (this.hasIndicator) {
            this.indicator.update(delta);
        }
        this.stateTime += delta;
        if (this.invulnTimer > 0) {
            this.invulnTimer -= delta;
        }
        // Reload in progress. When the countdown ends, the reload animation is hidden, the weapon
        // is released and the pose is refreshed.
        if (this.isStunned()) {
            this.stunTicks -= delta;
            if (this.stunTicks <= 0) {
                this.level.showReloadAnim(-1);
                this.currentUnit.release();
                this.updateAnimationId();
                this.updateAnimation();
                this.level.addFlags((byte) 16);
            }
        } else if (this.state != 1 && this.state != 0 || this.currentUnit.remaining > 0) {
            if ((this.state == 1 || this.state == 0 || this.state == 3) && this.currentUnit.isUsable() && !this.currentUnit.pending && this.currentUnit.getCount() == 1) {
                this.currentUnit.pending = true;
            }
        } else {
            this.level.clearPending();
            if (!this.currentUnit.infinite && this.currentUnit.count <= 0) {
                if (this.currentUnit.pending) {
                    // The flag is set and saved right away, so dialog 207 appears only while the
                    // flag is still false.
                    if (!GameScreen.multiplayer && this.currentUnit.type == 0) {
                        GameScreen.multiplayer = true;
                        GameScreen.firstLaunch = true;
                        GameScreen.hintType = 1;
                        GameScreen.saveFlags();
                        this.level.showDialog(207);
                    }
                    this.currentUnit.pending = false;
                    // Fallback order: slot 3, then slot 1, each only if it has a count and a value
                    // of 0; otherwise the default weapon.
                    if (GameCanvas.getInstance().getWeapon(3).getCount() > 0 && GameCanvas.getInstance().getWeapon(3).value == 0) {
                        this.selectSlot(3);
                    } else if (GameCanvas.getInstance().getWeapon(1).getCount() > 0 && GameCanvas.getInstance().getWeapon(1).value == 0) {
                        this.selectSlot(1);
                    } else {
                        this.restorePrevious();
                    }
                }
            } else {
                this.stunTicks = this.currentUnit.refill;
                this.level.showReloadAnim(this.currentUnit.type);
                this.updateAnimationId();
                this.updateAnimation();
            }
            this.level.addFlags((byte) 56);
        }
        // While the level is not busy, only animations and timers advance; regeneration, the state
        // logic and triggers wait.
        if (!this.level.isBusy()) {
            return;
        }
        // For maxHealth 1000 this is 65,536,000, which still fits in an int.
        int maxMilliHP = this.maxHealth << 16;
        if (GameScreen.shieldUnlocked && this.energyFixed > 0 && this.energyFixed < maxMilliHP) {
            if (this.chargeTimer > 0) {
                this.chargeTimer -= delta;
            } else {
                // Regenerates one health point per 50 delta units. For example, delta 100 gives
                // (100 << 16) / 50 = 131072, which is 2 HP. Health at zero is never regenerated,
                // because energyFixed must be above zero.
                int inc = (delta << 16) / 50;
                this.energyFixed += inc;
                if (this.energyFixed > maxMilliHP) {
                    this.energyFixed = maxMilliHP;
                }
                this.health = this.energyFixed >> 16;
            }
        }
        // A nonzero collision side at the current position forces state 8. The return skips this
        // tick's state logic.
        if (this.state != 8 && this.state != 9 && this.invulnTimer <= 0 && this.level.getCollisionSide(this.posX, this.posY, null) != 0) {
            this.setState(8);
            return;
        }
        switch (this.state) {
            case 0: {
                // After more than 3000 units idle, a reload starts automatically if none is
                // running, the magazine is not full, and ammunition is infinite or a reserve
                // remains.
                if (this.stateTime <= 3000 || this.isStunned() || this.currentUnit.remaining >= this.currentUnit.maxCount || !this.currentUnit.infinite && this.currentUnit.count <= 0) break;
                this.stunTicks = this.currentUnit.refill;
                this.level.showReloadAnim(this.currentUnit.type);
                this.level.addFlags((byte) 56);
                this.updateAnimationId();
                this.updateAnimation();
                break;
            }
            case 1: {
                this.moveTowardTarget(delta);
                break;
            }
            case 2: {
                // State 2 lasts 200 units before returning to idle.
                if (this.stateTime > 200) {
                    this.setState(0);
                }
                break;
            }
            case 3: {
                // Weapon type 1 loops pose 5 whenever its pose stops. After fireDelay, an empty
                // magazine that can refill returns to idle, which lets update start the reload.
                // Pending input restarts the timer for continuous fire. Otherwise the state moves
                // to 2.
                if (!this.pose.running && this.currentUnit.type == 1) {
                    Pose table = this.level.canvas.resources;
                    short id = table.getPoseId(5, this.targetFacing);
                    this.pose.play(id, true, true);
                }
                if (this.stateTime <= this.currentUnit.fireDelay) break;
                if (this.currentUnit.remaining <= 0 && this.currentUnit.refill > 0) {
                    this.setState(0);
                    break;
                }
                if (this.level.hasPending()) {
                    this.stateTime = 0;
                    // The firing pose is rewound only when delay is -1.
                    if (this.currentUnit.delay != -1) break;
                    this.pose.frame = 0;
                    break;
                }
                this.setState(2);
                break;
            }
            case 4: {
                // The launch happens once, on the tick the attack pose enters frame 2. spawnItem
                // returns a negative index on failure, and that skips the missile setup.
                if (prevFrame != 2 && this.pose.frame == 2) {
                    int towerIdx = this.level.spawnItem(this.attackType, this.targetX, this.targetY);
                    if (towerIdx >= 0) {
                        if (this.attackType == -6) {
                            this.level.setSelectedTower(towerIdx);
                        }
                        Missile missile = this.level.getProjectile(towerIdx);
                        missile.launch(this.dirX, this.dirY, 180151, 1000, 40);
                        if (this.attackType == -20) {
                            if (this.dirX < 0) {
                                missile.pose.flipped = true;
                            }
                            missile.owner = this;
                        }
                        if (this.attackType == -3 && !GameScreen.extraLifeUnlocked) {
                            this.currentUnit.consume();
                            this.level.addFlags((byte) 16);
                        }
                    }
                    // For -6, the selected object's unit slot is removed whether or not the spawn
                    // succeeded.
                    if (this.attackType == -6) {
                        this.level.removeUnitSlot(this.level.getSelectedObject());
                    }
                }
                if (this.pose.running) break;
                // A -3 launch that used up the weapon returns to the default weapon;
                // restorePrevious also sets the idle state.
                if (this.attackType == -3 && !this.currentUnit.isAvailable()) {
                    this.restorePrevious();
                    break;
                }
                this.setState(0);
                break;
            }
            case 5: {
                if (this.pose.running) break;
                this.setState(0);
                break;
            }
            case 6: 
            case 7: {
                if (this.pose.running) break;
                // Only state 6 (from onCommand) cancels any running reload and then starts an
                // 800-unit countdown once its animation ends; state 7 skips this.
                if (this.state == 6) {
                    if (this.isStunned()) {
                        this.currentUnit.release();
                    }
                    this.stunTicks = 800;
                }
                this.setState(0);
                break;
            }
            case 8: {
                if (this.pose.running) break;
                this.setState(9);
                break;
            }
            case 10: {
                // Clears attackPending once, after 1000 units. Leaving state 10 through setState
                // clears it again and repeats the flags.
                if (this.attackPending && this.stateTime > 1000) {
                    this.attackPending = false;
                    this.level.addFlags((byte) 127);
                }
                if (this.pose.running) break;
                this.setState(0);
                break;
            }
            default: {
                break;
            }
        }
        // Recomputed on every tick that reaches this point, so it drops as soon as the character
        // leaves cover or the idle or walking state.
        this.hiding = this.onGround && (this.state == 0 || this.state == 1);
        if (this.state != 1 && this.state != 0) {
            return;
        }
        // Triggers are stored flat, seven shorts each: x1, y1, x2, y2 and a flag at offset 4. Only
        // entries whose flag is 0 are tested, so trigger 2 starts at index 14. activateTrigger
        // runs on every tick the hit box overlaps.
        short[] tr = layer.triggers;
        for (int si = 0; si < layer.getTriggerCount(); si++) {
            int h = si * 7;
            if (tr[h + 4] == 0 && this.isInsideBox(tr[h], tr[h + 1], tr[h + 2] - tr[h], tr[h + 3] - tr[h + 1])) {
                this.level.activateTrigger(si);
            }
        }
    }

    private void moveTowardTarget(int delta) {
        // The step is 4980 per delta unit in 16.16, or 3735 when onGround. For example, delta 50
        // gives spd 249000, about 3.8 pixels per unit of scroll delta.
        int speed = 4980;
        if (this.onGround) {
            speed = 3735;
        } else if (this.level.getSelectedObject() != null) {
            speed = 4980;
        }
        int dx = this.level.getScrollDeltaX();
        int dy = this.level.getScrollDeltaY();
        int spd = delta * speed;
        // Returns when there is no elapsed time or no input. dx and dy multiply the step on each
        // axis and also serve as tile offsets in the corner logic below.
        if (spd <= 0 || dx == 0 && dy == 0) {
            return;
        }
        Viewport layer = this.level.tileMap.getLayer(this.level.levelIndex);
        // Compute desired target
        int tx = this.posX;
        int ty = this.posY;
        int desiredX = tx + spd * dx;
        int desiredY = ty + spd * dy;
        // Blocked: slide along walls unless collision is switched off
        if (layer.collides((desiredX >> 16) + this.hitLeft, (desiredY >> 16) + this.hitTop, this.hitWidth, this.hitHeight, 1) && !this.level.canvas.noClip) {
            int[] out = new int[2];
            int asx = desiredX >> 16;
            int asy = desiredY >> 16;
            if (dx == 0) {
                // Vertical move: sweep along Y, then slide sideways around a corner
                layer.sweep(out, tx, desiredY, tx, ty, this.hitLeft, this.hitTop, this.hitWidth, this.hitHeight, 1);
                desiredY = out[1];
                // Widening the box by tileSize - hitWidth on each side tells whether it spans two
                // tile columns. For example, with a tile size of 16 and hitWidth 14, it is widened
                // by 2 pixels per side.
                int upDownEdge = layer.tileSize - this.hitWidth;
                int tcL = layer.pixelToTile(asx + this.hitLeft - upDownEdge);
                int tcR = layer.pixelToTile(asx + this.hitLeft + this.hitWidth + upDownEdge);
                if (tcL != tcR) {
                    int row = layer.pixelToTile(asy + (dy < 0 ? this.hitTop : this.hitTop + this.hitHeight));
                    // The row behind the leading row, one tile back against the direction of
                    // motion.
                    int ttr = row - dy;
                    boolean blTR = (layer.flagAt(tcL, row) & 1) != 0;
                    boolean brTR = (layer.flagAt(tcR, row) & 1) != 0;
                    boolean blBR = (layer.flagAt(tcL, ttr) & 1) != 0;
                    boolean brBR = (layer.flagAt(tcR, ttr) & 1) != 0;
                    int slideX;
                    // Blocked on both columns in any pair of rows means no slide. A single blocked
                    // column pushes the box toward the other column. With no blocked corners, the
                    // half of the tile holding the box centre decides. For example, with tile size
                    // 16 and a centre at pixel 37, 37 % 16 = 5 is less than 8, so the box slides
                    // to lower X.
                    if (blTR && brTR || blBR && brBR || blBR && brTR || blTR && brBR) {
                        slideX = tx;
                    } else if (blTR && !brTR && !brBR) {
                        slideX = desiredX + spd;
                    } else if (!blTR && !blBR && brTR) {
                        slideX = desiredX - spd;
                    } else if (blBR && !brBR && !brTR) {
                        slideX = desiredX + spd;
                    } else if (!blBR && !blTR && brBR) {
                        slideX = desiredX - spd;
                    } else if ((asx + this.hitLeft + (this.hitWidth >> 1)) % layer.tileSize < layer.tileSize >> 1) {
                        slideX = desiredX - spd;
                    } else {
                        slideX = desiredX + spd;
                    }
                    // The shift covers the whole sum. left caps slideX from above and right caps
                    // it from below, so the slide cannot carry the box past either column.
                    int left = layer.tileToPixel(tcR) - this.hitLeft + 1 << 16;
                    int right = layer.tileToPixel(tcL) + this.hitLeft + this.hitWidth << 16;
                    if (slideX >= left) {
                        slideX = left;
                    } else if (slideX <= right) {
                        slideX = right;
                    }
                    // Sweeps from the current position toward the slid X on the current row and
                    // keeps whatever distance is free.
                    layer.sweep(out, slideX, ty, tx, ty, this.hitLeft, this.hitTop, this.hitWidth, this.hitHeight, 1);
                    desiredX = out[0];
                }
            } else if (dy == 0) {
                // Horizontal move: sweep along X, then slide up or down around a corner
                layer.sweep(out, desiredX, ty, tx, ty, this.hitLeft, this.hitTop, this.hitWidth, this.hitHeight, 1);
                desiredX = out[0];
                // The same test as for vertical moves, rotated: widening by tileSize - hitHeight
                // tells whether the box spans two tile rows.
                int adjacentEdge = layer.tileSize - this.hitHeight;
                int tcU = layer.pixelToTile(asy + this.hitTop - adjacentEdge);
                int tcB = layer.pixelToTile(asy + this.hitTop + this.hitHeight + adjacentEdge);
                if (tcU != tcB) {
                    int col = layer.pixelToTile(asx + (dx < 0 ? this.hitLeft : this.hitLeft + this.hitWidth));
                    int ttr = col - dx;
                    boolean uT = (layer.flagAt(col, tcU) & 1) != 0;
                    boolean bS = (layer.flagAt(col, tcB) & 1) != 0;
                    boolean uTR = (layer.flagAt(ttr, tcU) & 1) != 0;
                    boolean bTR = (layer.flagAt(ttr, tcB) & 1) != 0;
                    int slideY;
                    // Both leading corners blocked, or both corners behind blocked, means no
                    // slide. Otherwise +spd moves toward row tcB and -spd toward row tcU, away
                    // from the blocked one, with the box centre breaking ties.
                    if (uT && bS || uTR && bTR) {
                        slideY = ty;
                    } else if (uT && !bS) {
                        slideY = desiredY + spd;
                    } else if (!uT && bS) {
                        slideY = desiredY - spd;
                    } else if (uTR && !bTR) {
                        slideY = desiredY + spd;
                    } else if (!uTR && bTR) {
                        slideY = desiredY - spd;
                    } else if ((asy + this.hitTop + (this.hitHeight >> 1)) % layer.tileSize < layer.tileSize >> 1) {
                        slideY = desiredY - spd;
                    } else {
                        slideY = desiredY + spd;
                    }
                    // upper is the smallest Y allowed and lower the largest.
                    int upper = layer.tileToPixel(tcU) + this.hitTop + this.hitHeight << 16;
                    int lower = layer.tileToPixel(tcB) - this.hitTop + 1 << 16;
                    if (slideY < upper) {
                        slideY = upper;
                    } else if (slideY > lower) {
                        slideY = lower;
                    }
                    layer.sweep(out, tx, slideY, tx, ty, this.hitLeft, this.hitTop, this.hitWidth, this.hitHeight, 1);
                    desiredY = out[1];
                }
            } else {
                // Diagonal: resolve each axis separately
                layer.sweep(out, desiredX, desiredY, tx, ty, this.hitLeft, this.hitTop, this.hitWidth, this.hitHeight, 1);
                int adjX = out[0];
                int adjY = out[1];
                if (!layer.collides((adjX >> 16) + this.hitLeft - dx, (ty + spd * dy >> 16) + this.hitTop, this.hitWidth, this.hitHeight, 1)) {
                    desiredY = ty + spd * dy;
                } else {
                    layer.sweep(out, tx, adjY, tx, ty, this.hitLeft, this.hitTop, this.hitWidth, this.hitHeight, 1);
                    desiredY = out[1];
                }
                if (!layer.collides((tx + spd * dx >> 16) + this.hitLeft, (desiredY >> 16) + this.hitTop - dy, this.hitWidth, this.hitHeight, 1)) {
                    desiredX = tx + spd * dx;
                } else {
                    layer.sweep(out, adjX, ty, tx, ty, this.hitLeft, this.hitTop, this.hitWidth, this.hitHeight, 1);
                    desiredX = out[0];
                }
            }
        }
        // Cancel the move on collision
        if (this.level.getCollisionSide(desiredX, desiredY, null) != 0) {
            desiredX = tx;
            desiredY = ty;
        }
        // Clamp to current zone
        short[] zones = layer.zones;
        // Zones are stored flat, 11 shorts each, indexed by level.currentUnit; the first four are
        // left, top, right and bottom in pixels. For example, a zone left of 100 with hitLeft -7
        // gives a minimum posX of 107 << 16, which puts the hit box's left edge at 100.
        int zoneBase = this.level.currentUnit * 11;
        int leftX = zones[zoneBase] - this.hitLeft;
        int topY = zones[zoneBase + 1] - this.hitTop;
        int rightX = zones[zoneBase + 2] - this.hitLeft - this.hitWidth - 1;
        int bottomY = zones[zoneBase + 3] - this.hitTop - this.hitHeight - 1;
        desiredX = Math.max(leftX << 16, Math.min(rightX << 16, desiredX));
        desiredY = Math.max(topY << 16, Math.min(bottomY << 16, desiredY));
        // setPosition and the terrain refresh run only when the position changed, so a blocked
        // move leaves onGround alone.
        if (desiredX != tx || desiredY != ty) {
            this.setPosition(desiredX, desiredY);
            this.updateTerrainFlag();
        }
    }

    /**
     * Blinks while invulnerable by skipping odd 100-unit windows of stateTime. For example, 350 /
     * 100 = 3 is hidden and 250 / 100 = 2 is drawn. World pixels become screen pixels by
     * subtracting the scroll and adding the layer origin.
     */
    public final void render(Graphics g) {
        if (this.invulnTimer > 0 && (this.stateTime / 100 & 1) == 1) {
            return;
        }
        Viewport layer = this.level.tileMap.getLayer(this.level.levelIndex);
        SpriteSheet sheet = this.level.spriteSheet;
        int screenX = -(layer.scrollX >> 16) + (this.posX >> 16);
        int screenY = -(layer.scrollY >> 16) + (this.posY >> 16);
        int drawX = layer.originX + screenX;
        int drawY = layer.originY + screenY;
        if (!this.isBlocked() && !this.isDead()) {
            int ovlPose;
            if (this.onGround && (this.isIdle() || this.isWalking()) && this.level.getSelectedObject() != null) {
                ovlPose = this.facingRight ? 553 : 554;
            } else {
                ovlPose = this.facingRight ? 555 : 556;
            }
            sheet.drawFrame(g, 591, 0, drawX, drawY);
            sheet.drawFrame(g, ovlPose, 0, drawX, drawY);
            // During a -20 attack before the launch frame, frame 521 and an effect are placed at
            // anchor 0 of the current pose. Both anchor coordinates must be nonzero for this to
            // happen.
            if (this.state == 4 && this.pose.frame < 2 && this.attackType == -20) {
                int ox = 0;
                int oy = 0;
                int pi = this.pose.spriteId;
                int pf = this.pose.frame;
                if (sheet.getAnchorCount(pi, pf) != 0) {
                    ox = sheet.getAnchorX(pi, pf, 0);
                    oy = sheet.getAnchorY(pi, pf, 0);
                }
                if (ox != 0 && oy != 0) {
                    int exX = (this.posX >> 16) + ox;
                    int exY = (this.posY >> 16) + oy;
                    sheet.drawFrame(g, 521, 0, drawX + ox, drawY + oy);
                    this.level.addEffect(exX, exY, 0);
                }
            }
        }
        // The indicator is drawn first, so the body pose covers it.
        if (this.hasIndicator) {
            sheet.drawAnimation(g, this.indicator, drawX, drawY);
        }
        sheet.drawAnimation(g, this.pose, drawX, drawY);
    }

    /**
     * A running reload, except on weapon type 4, plays its pose with both play flags true.
     * Otherwise the third argument of play is false for states 2 and 4 through 10, and for state 3
     * unless weapon type is 3. State 2 is frozen on its last frame.
     */
    public final void updateAnimation() {
        Pose table = this.level.canvas.resources;
        short id = table.getPoseId(this.poseId, this.targetFacing);
        if (this.isStunned() && this.currentUnit.type != 4) {
            this.pose.play(id, true, true);
        } else {
            boolean ld = true;
            switch (this.state) {
                case 2: 
                case 4: 
                case 8: 
                case 9: 
                case 10: {
                    ld = false;
                    break;
                }
                case 3: {
                    if (this.currentUnit.type != 3) {
                        ld = false;
                    }
                    break;
                }
                case 5: 
                case 6: 
                case 7: {
                    ld = false;
                    this.hasIndicator = false;
                    break;
                }
                default: {
                    break;
                }
            }
            this.pose.play(id, true, ld);
            if (this.state == 2) {
                this.pose.frame = this.pose.frameCount() - 1;
                this.pose.running = false;
            }
        }
        if (this.hasIndicator) {
            // When direction and targetFacing are 3 to 5 sectors apart, the indicator uses the
            // opposite sector and is mirrored. For example, direction 1 with target 5 gives fr 4,
            // so f becomes 5 with flip.
            int fr = Math.abs(this.direction - this.targetFacing);
            int f = this.direction;
            boolean flip = false;
            if (fr >= 3 && fr <= 5) {
                f = f + 4 & 7;
                flip = true;
            }
            this.indicator.flipped = flip;
            int type = 0;
            // Clip 0 is used on cover tiles while firing, attacking or dragging, and also off
            // cover when not walking. 16 and 17 are idle and walking on cover; 1 and 2 are walking
            // off cover, chosen by whether an object is selected.
            if (this.onGround && (this.state == 3 || this.state == 4 || this.state == 2 || this.level.dragging)) {
                type = 0;
            } else if (this.onGround) {
                type = this.isWalking() ? 17 : 16;
            } else if (this.isWalking()) {
                type = this.level.getSelectedObject() != null ? 1 : 2;
            }
            short indicatorId = table.getPoseId(type, f);
            this.indicator.play(indicatorId, true, true);
        }
    }

    /**
     * Only chooses the id and the indicator visibility, and plays nothing, so callers follow it
     * with updateAnimation. The indicator is switched on first and then switched off for states 4
     * and 8 to 10.
     */
    public final void updateAnimationId() {
        this.hasIndicator = true;
        if (this.isStunned() && this.currentUnit.type != 4) {
            if (this.onGround) {
                this.poseId = 20;
                return;
            }
            this.poseId = 9;
            return;
        }
        switch (this.state) {
            case 0: {
                if (this.currentUnit.type == 4 || this.currentUnit.type == 5) {
                    if (this.onGround) {
                        this.poseId = 21;
                        return;
                    }
                    this.poseId = 10;
                    return;
                }
                if (this.level.dragging) {
                    this.poseId = 5;
                    return;
                }
                if (this.onGround) {
                    this.poseId = 18;
                    return;
                }
                this.poseId = 3;
                return;
            }
            case 1: {
                if (this.currentUnit.type == 4 || this.currentUnit.type == 5) {
                    if (this.onGround) {
                        this.poseId = 21;
                        return;
                    }
                    this.poseId = 10;
                    return;
                }
                if (this.onGround) {
                    this.poseId = 19;
                    return;
                }
                if (this.level.getSelectedObject() != null) {
                    this.poseId = 5;
                    return;
                }
                this.poseId = 4;
                return;
            }
            case 2: 
            case 3: {
                if (this.currentUnit.type == 1) {
                    this.poseId = this.state == 2 ? (short) 5 : (short) 6;
                    return;
                }
                if (this.currentUnit.type == 3) {
                    this.poseId = 8;
                    return;
                }
                this.poseId = this.toggled ? (short) 7 : (short) 7;
                return;
            }
            case 4: {
                this.hasIndicator = false;
                this.poseId = 11;
                return;
            }
            case 5: {
                this.poseId = 12;
                return;
            }
            case 6: 
            case 7: {
                this.poseId = 13;
                return;
            }
            case 8: 
            case 9: {
                this.hasIndicator = false;
                this.poseId = 15;
                return;
            }
            case 10: {
                this.hasIndicator = false;
                this.poseId = 14;
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Requests are ignored while in state 8 or 9, when the state is unchanged, or when the code is
     * not one of 0 to 10 (the default case returns). Leaving state 10 clears attackPending.
     * Entering state 3 flips toggled. Entering 8 or 10 sets attackPending, and 10 also vibrates
     * the device.
     */
    public final void setState(int newState) {
        if (this.isBlocked() || this.isDead()) {
            return;
        }
        if (newState == this.state) {
            return;
        }
        switch (this.state) {
            case 10: {
                this.attackPending = false;
                this.level.addFlags((byte) 127);
                break;
            }
            default: {
                break;
            }
        }
        switch (newState) {
            case 0: 
            case 1: 
            case 2: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 9: {
                break;
            }
            case 3: {
                this.toggled = !this.toggled;
                break;
            }
            case 8: {
                this.attackPending = true;
                break;
            }
            case 10: {
                this.attackPending = true;
                ((GameScreen) this.level).canvas.vibrate();
                break;
            }
            default: {
                return;
            }
        }
        this.state = newState;
        this.stateTime = 0;
        this.updateAnimationId();
        this.updateAnimation();
    }

    /**
     * The pose refreshes only on a real change, so setting the same direction again costs nothing.
     */
    public final void setDirection(byte dir) {
        if (this.direction == dir) {
            return;
        }
        this.direction = dir;
        this.updateAnimation();
    }

    public final void setTargetFacing(byte dir) {
        if (this.targetFacing == dir) {
            return;
        }
        this.targetFacing = dir;
        this.updateAnimation();
    }

    public final void faceTowards(int worldX, int worldY) {
        // Negative angles are wrapped by adding 411775. Adding 25736, half of the 51472 sector
        // width, centres each sector on its direction before dividing, and the integer part of the
        // result, masked to 0 to 7, is the sector.
        int angle = MathUtil.atan2(worldY - this.posY, worldX - this.posX);
        if (angle < 0) {
            angle = 411775 + angle;
        }
        // Divide the full circle into eight directions
        int dir = MathUtil.div(angle + 25736, 51472);
        this.setTargetFacing((byte) (dir >> 16 & 7));
    }

    public final void faceTarget(GameObject target) {
        if (target == null || !target.active) {
            return;
        }
        this.faceTowards(target.posX, target.posY);
    }

    /**
     * Cancels any reload and clears pending input before switching. Slots are scanned cyclically
     * after the current type, for example 3, 4, 5, 0, 1, 2 from type 2, and the first usable or
     * available weapon with value 0 is taken. Six misses end on the current type's slot.
     */
    public final void switchCharacter() {
        SpriteSheet sheet = this.level.spriteSheet;
        if (this.stunTicks > 0) {
            this.stunTicks = 0;
            this.currentUnit.release();
        }
        this.level.clearPending();
        if (this.currentUnit.type == 5) {
            sheet.release(27);
            sheet.release(456);
        }
        GameCanvas canvas = ((GameScreen) this.level).canvas;
        Weapon candidate = this.currentUnit;
        int slot = candidate.type;
        int n = 0;
        while (n++ != 6) {
            slot = (slot + 1) % 6;
            candidate = canvas.getWeapon(slot);
            if ((candidate.isUsable() || candidate.isAvailable()) && candidate.value == 0) {
                break;
            }
        }
        if (candidate != null && candidate != this.currentUnit) {
            this.previousSlot = this.currentUnit.type;
            this.currentUnit = candidate;
            this.level.setDelay();
            if (this.previousSlot == 2) {
                this.level.markRedraw();
            }
        }
        // Sprites 27 and 456 are shown only while weapon type 5 is active; the release above hides
        // them again when switching away from it.
        if (this.currentUnit.type == 5) {
            sheet.showSprite(27, true, true);
            sheet.showSprite(456, true, true);
        }
        // Restarting stateTime while idle delays the 3000-unit automatic reload for the new
        // weapon.
        if (this.state == 0) {
            this.stateTime = 0;
        }
        this.updateAnimationId();
        this.updateAnimation();
    }

    /**
     * Unlike switchCharacter, this does not cancel a reload or refresh the pose.
     */
    public final void selectSlot(int slot) {
        Weapon wu = GameCanvas.getInstance().getWeapon(slot);
        if (wu == this.currentUnit) {
            return;
        }
        this.previousSlot = this.currentUnit.type;
        this.currentUnit = wu;
        this.level.setDelay();
        if (this.previousSlot == 2) {
            this.level.markRedraw();
        }
    }

    /**
     * Returns to the default weapon and asks for the idle state; restorePrevious is the exit used
     * when a weapon runs out or when the character dies holding a type-2 weapon.
     */
    public final void restorePrevious() {
        this.previousSlot = this.currentUnit.type;
        this.level.setDelay();
        if (this.previousSlot == 2) {
            this.level.markRedraw();
        }
        this.currentUnit = this.defaultUnit;
        this.setState(0);
        this.level.addFlags((byte) 56);
    }

    /**
     * A hit is ignored while level.target is set, during a type-4 firing state or state 4, in
     * states 5 to 7, while invulnerable, or once energy is already gone. For example, with 350
     * health a hit of 60 leaves 290, which is below 1000 * 3 / 10 = 300, so dialog 206 appears if
     * its flag is still false.
     */
    public final void takeHit(int damage, int attackerFacing, GameObject source) {
        if (this.level.target != null) {
            return;
        }
        if (this.state == 3 && this.currentUnit.type == 4 || this.state == 4) {
            return;
        }
        if (this.state == 5 || this.state == 6 || this.state == 7) {
            return;
        }
        if (this.invulnTimer > 0) {
            return;
        }
        if (this.energyFixed <= 0) {
            return;
        }
        this.level.clearPending();
        this.level.hitCount++;
        if (!((GameScreen) this.level).canvas.invincible) {
            if (this.shieldEnergy > 0) {
                this.shieldEnergy -= damage * 2;
                if (this.shieldEnergy < 0) {
                    this.shieldEnergy = 0;
                }
            } else if (this.shieldEnergy == 0) {
                this.level.damageTaken += damage;
                this.energyFixed -= damage << 16;
                if (!GameScreen.cheatsUsed && this.energyFixed >> 16 < this.maxHealth * 3 / 10) {
                    GameScreen.cheatsUsed = true;
                    GameScreen.firstLaunch = true;
                    GameScreen.hintType = 0;
                    GameScreen.saveFlags();
                    this.level.showDialog(206);
                }
            }
        }
        this.health = this.energyFixed >> 16;
        this.level.addFlags((byte) 4);
        // A hit cancels any reload in progress.
        if (this.isStunned()) {
            this.stunTicks = -1;
            this.currentUnit.release();
        }
        // Reaching zero energy enters state 8 and stops regeneration. A survived hit delays
        // regeneration by 3000 units and enters state 10.
        if (this.energyFixed <= 0) {
            if (this.currentUnit.type == 2) {
                this.restorePrevious();
            }
            this.setState(8);
            return;
        }
        this.chargeTimer = 3000;
        this.setState(10);
    }

    /**
     * Slots 4 and 5 gain one item each; slot 5 also raises its maximum when the new count exceeds
     * it. Other slots gain a full maxCount, so count 3 with maxCount 10 becomes 13. A weapon with
     * a nonzero value becomes itemUnit and the active weapon, except type 2, which leaves the
     * default weapon active.
     */
    public final void useItem(int slot) {
        Weapon wu = ((GameScreen) this.level).canvas.getWeapon(slot);
        if (slot == 4 || slot == 5) {
            short max = wu.maxCount;
            int newCount = wu.getCount() + 1;
            if (newCount > max && slot == 5) {
                wu.setMax(newCount);
            }
            wu.setCount(newCount);
        } else {
            wu.setCount(wu.getCount() + wu.maxCount);
        }
        if (wu.value != 0) {
            this.itemUnit = wu;
            if (this.itemUnit.type == 2) {
                this.currentUnit = this.defaultUnit;
            } else {
                this.currentUnit = this.itemUnit;
            }
        }
        this.level.addFlags((byte) 24);
    }

    /**
     * Snapshots the three weapon references and weapons 0 to 3. Slots 4 and 5 are not saved, so
     * their counts survive a later restoreState.
     */
    public final void saveState() {
        this.savedUnit = this.currentUnit;
        this.savedItem = this.itemUnit;
        this.savedDefault = this.defaultUnit;
        for (int i = 0; i < 6; ++i) {
            if (i == 4 || i == 5) continue;
            ((GameScreen) this.level).canvas.getWeapon(i).save();
        }
    }

    /**
     * Only valid after saveState; otherwise the snapshot references are null.
     */
    public final void restoreState() {
        for (int i = 0; i < 6; ++i) {
            if (i == 4 || i == 5) continue;
            ((GameScreen) this.level).canvas.getWeapon(i).restore();
        }
        this.currentUnit = this.savedUnit;
        this.itemUnit = this.savedItem;
        this.defaultUnit = this.savedDefault;
    }

    /**
     * Clamps health at maxHealth and rebuilds energyFixed from the whole-number health, which
     * drops any fractional regeneration.
     */
    public final void addHealth(int amount) {
        this.health += amount;
        if (this.health > this.maxHealth) {
            this.health = this.maxHealth;
        }
        this.energyFixed = this.health << 16;
    }

    public final void restoreShield() {
        this.shieldEnergy = this.maxHealth;
    }

    /**
     * Converts the other object's bounding box into world pixels before comparing it with this
     * character's hit box.
     */
    public final boolean collidesWith(GameObject other) {
        return this.isInsideBox((other.posX >> 16) + other.bboxX, (other.posY >> 16) + other.bboxY, other.bboxWidth, other.bboxHeight);
    }

    /**
     * Inclusive overlap test in pixels: boxes that only touch still count. For example, a hit box
     * at 100 with width 14 accepts a box starting at 114, because 114 - 100 = 14 is not greater
     * than 14.
     */
    public final boolean isInsideBox(int tileX, int tileY, int w, int h) {
        int selfX = this.posX >> 16;
        int selfY = this.posY >> 16;
        if (tileX - (selfX + this.hitLeft) < -w) {
            return false;
        }
        if (tileX - (selfX + this.hitLeft) > this.hitWidth) {
            return false;
        }
        if (tileY - (selfY + this.hitTop) < -h) {
            return false;
        }
        if (tileY - (selfY + this.hitTop) > this.hitHeight) {
            return false;
        }
        return true;
    }

    /**
     * Accepts only actions -6, -3 and -20; -3 also needs a nonzero count, and nothing starts while
     * in state 2, 3 or 4. The launch point comes from anchor 0 of frame 2 of pose 11, the same
     * frame that state 4 waits for. screenX and screenY are subtracted from the 16.16 launch point
     * without conversion.
     */
    public final void onAction(int action, int screenX, int screenY) {
        if (action != -6 && action != -3 && action != -20) {
            return;
        }
        if (action == -3 && 0 >= this.currentUnit.getCount()) {
            return;
        }
        if (this.state == 3 || this.state == 2 || this.state == 4) {
            return;
        }
        Pose table = this.level.canvas.resources;
        short id = table.getPoseId(11, this.targetFacing);
        int ox = 0;
        int oy = 0;
        SpriteSheet sheet = this.level.spriteSheet;
        if (sheet.getAnchorCount(id, 2) != 0) {
            ox = sheet.getAnchorX(id, 2, 0) << 16;
            oy = (sheet.getAnchorY(id, 2, 0) << 16) + 40 * MathUtil.sin(180151);
        }
        this.attackType = action;
        this.targetX = this.posX + ox;
        this.targetY = this.posY + oy;
        this.dirX = (screenX - this.targetX) / 1000;
        this.dirY = (screenY - this.targetY) / 1000;
        this.setState(4);
    }

    /**
     * Not re-entered while already firing. setState(3) runs before fireAtSpot so that the effect
     * is placed at the anchor of the new firing pose rather than the old one.
     */
    public final void startAttack() {
        if (this.state == 3) {
            return;
        }
        this.currentUnit.consume();
        this.level.addFlags((byte) 16);
        int soundId = 1;
        switch (this.currentUnit.type) {
            case 0: {
                soundId = 1;
                break;
            }
            case 1: {
                soundId = 3;
                break;
            }
            case 2: {
                soundId = 1;
                break;
            }
            case 3: {
                soundId = 2;
                break;
            }
            default: {
                break;
            }
        }
        this.level.canvas.audio.playSound(soundId);
        this.setState(3);
        this.fireAtSpot(0);
    }

    /**
     * Every command cancels any running reload. Codes -12, -11 and -10 end in state 7; all others,
     * including unknown codes, end in state 6, which starts the 800-unit countdown when its
     * animation finishes.
     */
    public final void onCommand(int action) {
        if (this.isStunned()) {
            this.currentUnit.release();
        }
        this.stunTicks = -1;
        boolean keep = true;
        switch (action) {
            case -28: {
                this.restoreShield();
                break;
            }
            case -27: {
                GameScreen.upgradeLevels[8]++;
                break;
            }
            case -26: {
                for (int i = 0; i <= 3; ++i) {
                    if (GameCanvas.getInstance().getWeapon(i).value == 0) {
                        GameCanvas.getInstance().getWeapon(i).reset();
                    }
                }
                break;
            }
            case -25: {
                GameScreen.coins++;
                GameScreen.missionCoins++;
                break;
            }
            case -24: {
                this.useItem(0);
                break;
            }
            case -12: {
                keep = false;
                this.addHealth(this.maxHealth);
                break;
            }
            case -11: {
                keep = false;
                this.useItem(5);
                break;
            }
            case -10: {
                keep = false;
                this.useItem(4);
                break;
            }
            case -9: {
                this.useItem(3);
                break;
            }
            case -8: {
                this.useItem(2);
                break;
            }
            case -7: {
                this.useItem(1);
                break;
            }
            default: {
                break;
            }
        }
        this.setState(keep ? 6 : 7);
    }

    /**
     * Places an effect at anchor 0 of the pose's current frame and does nothing when that frame
     * has no anchors; fwd is passed on unchanged.
     */
    public final void fireAtSpot(int fwd) {
        int pi = this.pose.spriteId;
        int pf = this.pose.frame;
        SpriteSheet sheet = this.level.spriteSheet;
        if (sheet.getAnchorCount(pi, pf) != 0) {
            int ox = sheet.getAnchorX(pi, pf, 0);
            int oy = sheet.getAnchorY(pi, pf, 0);
            this.level.addEffect((this.posX >> 16) + ox, (this.posY >> 16) + oy, fwd);
        }
    }

    /**
     * Reads the flags of the tile under the position. The pose refreshes only when onGround
     * actually changes, because the cover and non-cover pose sets differ.
     */
    public final void updateTerrainFlag() {
        boolean pOnGrd = this.onGround;
        Viewport lv = this.level.tileMap.getLayer(this.level.levelIndex);
        int gx = lv.pixelToTile(this.posX >> 16);
        int gy = lv.pixelToTile(this.posY >> 16);
        if ((lv.flagAt(gx, gy) & 0x20) != 0) {
            this.onGround = false;
        } else {
            this.onGround = lv.coverDirection(gx, gy, 26) != -1;
        }
        if (this.onGround != pOnGrd) {
            this.updateAnimationId();
            this.updateAnimation();
        }
    }
}
