package unnamed;

import javax.microedition.lcdui.Graphics;

// Everything in the level's projectile pool: map items (30-35, 41-45, 52-54),
// decorations (0), impacts (-1), blood (-2), grenades (-3), shells (-5),
// charges (-6), dropped pickups (-7..-12, -24..-28), free mounts (-16),
// wrecks (-18, -19), flares (-20) and the airdrop plane (-21).
public final class Missile extends GameObject {

    public int ammo;              // shells left in a mortar (31)
    public int dropDelay;         // extra delay before a shell falls, ms
    public short launchDelay;     // delay before a shell leaves, ms
    public boolean triggered;     // offer of the supply crate (45) already shown
    public GameObject owner;      // who threw it
    private boolean flying;
    private int velX, velY;       // 16.16 px per ms
    private int flightTime, flightLeft;
    private int arcHeight, dropHeight; // px
    private int height;           // px above the ground
    private int dropCount;        // shells dropped by the plane

    public Missile() {
    }

    // Resets the slot as an object of the given kind
    public final void setKind(int kind) {
        this.typeId = (short) kind;
        if (this.pose == null) {
            // The Animation is created once per pool slot and reused on every later setKind.
            this.pose = this.level.spriteSheet.newAnimation();
        }
        this.active = true;
        this.visible = kind != -21;       // GameLevel draws the plane itself
        this.state = 0;
        this.stateTime = 0;
        this.flying = false;
        this.height = 0;
        this.dropDelay = 0;
        this.launchDelay = 0;
        this.triggered = false;
        this.owner = null;
        this.dropCount = 0;
        this.direction = 0;
        this.lift = 0;
        // Kind 53 takes 300 damage; every other kind falls to any hit.
        this.health = this.maxHealth = kind == 53 ? 300 : 1;
        this.ammo = kind == 31 ? 3 : 0;
        this.routeId = -1;
        this.triggerId = -1;
        if (kind == 32 || kind >= 41 && kind <= 43 || kind >= 52 && kind <= 54) {
            this.setBox(-16, -16, 32, 16);
        } else if (kind == 31 || kind == -16) {
            this.setBox(-12, -16, 24, 16);
        } else {
            this.setBox(-8, -16, 16, 16);
        }
        int anim = animFor(kind);
        if (anim >= 0) {
            // Impacts (-1) and blood (-2) play once; updateFlight frees them when they finish.
            this.pose.play(anim, true, kind != -1 && kind != -2);
        }
        this.sortY = (this.posY >> 16) + this.lift;
    }

    // Sprite id of a kind (0 keeps what the caller plays)
    private static int animFor(int kind) {
        switch (kind) {
            case -1: return 572;
            case -2: return 573;
            case -3: return 574;
            case -5: return 575;
            case -6: return 576;
            case -7: return 546;
            case -8: return 533;
            case -9: return 542;
            case -10: return 538;
            case -11: return 537;
            case -12: return 539;
            case -16: return 329;
            case -18:
            case -19: return 584;
            case -20: return 578;
            case -21: return 579;
            case -24: return 425;
            case -25: return 545;
            case -26: return 535;
            case -27: return 532;
            case -28: return 536;
            case 30: return 580;
            case 31: return 348;
            case 33: return 581;
            case 34: return 582;
            case 35: return 583;
            case 44: return 586;
            case 45: return 587;
            // Kind 0 plays nothing here, so the caller chooses the sprite.
            case 0: return -1;
            default: return 585;
        }
    }

    // Thrown from the current position: (vx, vy) 16.16 px per ms for time ms,
    // rising height * sin(angle) px at the top of the arc
    public final void launch(int vx, int vy, int angle, int time, int height) {
        this.velX = vx;
        this.velY = vy;
        this.flightTime = this.flightLeft = time;
        // This is height * |sin(angle)| in px. Example: height 40 at pi/6 (sin = 32768) gives 20
        // px.
        this.arcHeight = MathUtil.mul(height << 16, Math.abs(MathUtil.sin(angle))) >> 16;
        this.dropHeight = 0;
        this.flying = true;
    }

    // Flies (or falls from the sky when already there) to (destX, destY) in time ms
    public final void launch(int destX, int destY, int time) {
        // time must not be 0. The integer division can leave the landing short by less than time /
        // 65536 px, under 0.013 px for 800 ms.
        this.velX = (destX - this.posX) / time;
        this.velY = (destY - this.posY) / time;
        this.flightTime = this.flightLeft = time;
        // A launch to its own point falls from the sky instead: it starts 160 px up with no arc.
        if (destX == this.posX && destY == this.posY) {
            this.arcHeight = 0;
            this.dropHeight = 160;
        } else {
            this.arcHeight = 60;
            this.dropHeight = 0;
        }
        this.height = this.arcHeight + this.dropHeight;
        this.flying = true;
    }

    public final void update(int delta) {
        this.updateFlight(delta);
    }

    // Movement, fuses and explosions; the only update while the camera follows a missile
    public final void updateFlight(int delta) {
        this.pose.update(delta);
        this.stateTime += delta;
        if (this.launchDelay > 0 || this.dropDelay > 0) {
            // Waiting to leave
            if (this.launchDelay > 0) {
                this.launchDelay -= delta;
            } else {
                this.dropDelay -= delta;
            }
            // The missile stays hidden until its delay runs out.
            this.visible = false;
            return;
        }
        if (this.flying) {
            this.visible = this.typeId != -21;
            // The step is clamped so the last frame does not carry it past the end point.
            int step = delta < this.flightLeft ? delta : this.flightLeft;
            this.setPosition(this.posX + this.velX * step, this.posY + this.velY * step);
            this.flightLeft -= step;
            int t = this.flightTime - this.flightLeft;
            int T = this.flightTime;
            // The parabola peaks at arcHeight when t = T / 2, and the drop height shrinks linearly
            // to 0. Example: arc 60 and T 800 at t 400 give 4 * 60 * 400 * 400 / 640000 = 60; drop
            // 160 there gives 80. The product is formed in long to avoid overflow.
            this.height = (int) (4L * this.arcHeight * t * (T - t) / ((long) T * T)) + this.dropHeight * (T - t) / T;
            if (this.flightLeft <= 0) {
                this.flying = false;
                this.height = 0;
                // The fuse timers below count from landing.
                this.stateTime = 0;
                this.land();
            }
            return;
        }
        switch (this.typeId) {
            case -1:
            case -2:
                if (!this.pose.running) {
                    this.deactivate();
                }
                break;
            case -3:
                // Grenades go off 1500 ms after landing. explode() leaves state 0, so this fires
                // only once.
                if (this.state == 0 && this.stateTime > 1500) {
                    this.explode(this.level.canvas.getWeapon(4).damage, 48);
                }
                break;
            case -6:
                if (this.state == 0 && this.stateTime > 3000) {
                    this.explode(1000, 64);
                }
                break;
            case -20:
                if (this.stateTime > 4000) {
                    this.deactivate();
                }
                break;
            case -21:
                // The plane drops five shells around its point, then hands the camera back
                if (this.dropCount < 5 && this.stateTime > 300 * (this.dropCount + 1)) {
                    this.dropCount++;
                    int x = this.posX + (this.rangeFrom(-48, 48) << 16);
                    int y = this.posY + (this.rangeFrom(-48, 48) << 16);
                    int slot = this.level.spawnItem(-5, x, y);
                    if (slot >= 0) {
                        Missile shell = this.level.getProjectile(slot);
                        shell.dropDelay = this.rangeFrom(0, 200);
                        // The shell targets its own point, so it falls from 160 px over 800 ms
                        // after a random 0..200 ms delay.
                        shell.launch(x, y, 800);
                    }
                } else if (this.dropCount >= 5 && this.stateTime > 3000) {
                    this.deactivate();
                    this.level.setTarget(null);
                }
                break;
            default:
                break;
        }
        // State 3 is the blast: the slot is freed once the one-shot blast animation ends.
        if (this.state == 3 && !this.pose.running) {
            this.deactivate();
        }
    }

    private void land() {
        if (this.typeId == -5) {
            this.explode(this.level.canvas.getWeapon(5).damage, 32);
        }
    }

    // Blast at the missile: explosive damage to every unit and target in reach
    private void explode(int damage, int radius) {
        // State 3 is set before damage is dealt, so during the loops this missile already counts
        // as dead and not live.
        this.state = 3;
        this.pose.play(577, true, false);
        int r = radius << 16;
        Unit[] enemies = this.level.enemies;
        for (int i = 0; i < enemies.length; i++) {
            Unit u = enemies[i];
            if (u.active && !u.isDead() && this.isNear(u, r)) {
                u.takeHit(damage, 4, this);
            }
        }
        Missile[] items = this.level.projectiles;
        for (int i = 0; i < items.length; i++) {
            Missile m = items[i];
            // Only targetable missiles take blast damage, and never this one.
            if (m != this && m.active && m.isTargetable() && this.isNear(m, r)) {
                m.takeHit(damage, 4, this);
            }
        }
    }

    public final void render(Graphics g) {
        Viewport map = this.level.tileMap.getLayer(this.level.levelIndex);
        int x = map.originX + (this.posX - map.scrollX >> 16);
        // The sprite is raised by the flight height above the ground point.
        int y = map.originY + (this.posY - map.scrollY >> 16) - this.height;
        this.level.spriteSheet.drawAnimation(g, this.pose, x, y);
    }

    // Destroyed, used or collected
    public final boolean isDead() {
        return this.state == 2 || this.state == 3;
    }

    public final void setState(int newState) {
        this.state = newState;
        this.stateTime = 0;
    }

    // Only the targets (30, 33, 34, 35, 53) can be destroyed
    public final void takeHit(int amount, int kind, GameObject source) {
        // Hits after destruction, or on non-targets, are ignored.
        if (!this.isActor() || this.state != 0) {
            return;
        }
        this.health -= amount;
        if (this.health > 0) {
            return;
        }
        this.level.onUnitRemoved(this);
        this.level.removeUnitSlot(this);
        if (isCollectible(this.typeId)) {
            this.level.decrementTimer(1);     // the HUD's bonus counter
        }
        if (this.typeId == 53) {
            this.level.unregisterTower(this);
        }
        // State 2 keeps the slot active and drawn as a wreck (sprite 584). Only state 3 frees
        // itself when its animation ends.
        this.state = 2;
        this.pose.play(584, true, false);
    }

    // Picked up (34, 35), disarmed (44) or opened (45) by the player
    public final void setFlag(int flag) {
        this.setState(2);
        if (this.isPickup()) {
            this.level.onUnitRemoved(this);
            this.level.decrementTimer(1);
        }
        if (this.typeId == 45) {
            // The crate's contents spawn before this slot is freed, at the same point.
            this.level.addProjectile(-26, this.posX, this.posY);   // the paid crate holds an ammo refill
        }
        this.deactivate();
    }

    // Trigger zone reached: a charge or a mine goes off
    public final void trigger() {
        // 45 is live but never explodes when triggered.
        if (this.isLive() && this.typeId != 45) {
            this.explode(1000, 64);
        }
    }

    // A dropped pickup was taken (GameLevel shows its icon)
    public final void onPickedUp() {
        this.deactivate();
    }

    // Dropped power-up, applied by Character.onCommand
    public final boolean isPowerUp() {
        // -13..-23 are not power-ups: free mounts, wrecks, flares and the plane live there.
        return this.typeId <= -7 && this.typeId >= -12 || this.typeId <= -24 && this.typeId >= -28;
    }

    // On the ground
    public final boolean isReady() {
        return !this.flying && this.state == 0 && this.launchDelay <= 0 && this.dropDelay <= 0;
    }

    // Picked up by walking over it
    public final boolean isPickup() {
        return this.typeId == 34 || this.typeId == 35;
    }

    public final boolean isCollectable() {
        return this.isReady();
    }

    // Stepped on: mine (44) and supply crate (45)
    public final boolean isStepTrigger() {
        return this.typeId == 44 || this.typeId == 45;
    }

    public final boolean isLive() {
        if (this.state != 0) {
            return false;
        }
        // This includes 45, while isArmed does not.
        return this.typeId == -3 || this.typeId == -5 || this.typeId == -6 || this.typeId == 44 || this.typeId == 45;
    }

    // Will go off
    public final boolean isArmed() {
        return this.typeId == -3 || this.typeId == -5 || this.typeId == -6 || this.typeId == 44;
    }

    public final boolean isExpired() {
        return this.state != 0;
    }

    // Destroyed target that stays as a wreck
    public final boolean isDestroyed() {
        return this.state == 2;
    }

    // Blocks walking and shots
    public final boolean isBlocking() {
        return this.typeId >= 41 && this.typeId <= 43 || this.typeId == 54;
    }
}
