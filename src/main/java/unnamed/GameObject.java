package unnamed;

import javax.microedition.lcdui.Graphics;

// Base of everything that lives on the map: the player (Character), soldiers,
// emplacements and spawners (Unit), items, throws and effects (Missile).
// Positions are 16.16 fixed point pixels at the feet.
public abstract class GameObject {

    public GameLevel level;               // level the object belongs to
    public int posX, posY;                // 16.16
    public short typeId;                  // type code, see the kind tests below
    public int state;
    public int stateTime;                 // ms spent in the current state
    public Animation pose;
    public boolean active;                // pool slot in use
    public boolean visible = true;        // drawn
    public int health, maxHealth;
    public byte direction;                // 0 E, 1 SE, 2 S ... 7 NE
    public int spriteOffsetX, spriteOffsetY; // 16.16, aim point relative to the feet
    public int bboxX = -8, bboxY = -34, bboxWidth = 16, bboxHeight = 34; // px, relative to the feet
    public int id = -1;                   // map object index, -1 when spawned at run time
    public int spawnMask = -1;            // bit per section the object exists in
    public int routeId = -1;
    public int triggerId = -1;
    public int sortY;                     // draw order key
    public int lift;                      // draw order bias

    public abstract void update(int delta);

    public abstract void render(Graphics g);

    public abstract boolean isDead();

    public abstract void setState(int newState);

    // kind: 0 bullet, 1 shotgun, 4 explosion
    public abstract void takeHit(int amount, int kind, GameObject source);

    public boolean isHurt() {
        return false;
    }

    public boolean isBlocked() {
        return false;
    }

    public void setDirection(byte dir) {
        this.direction = dir;
    }

    public void deactivate() {
        this.active = false;
    }

    // A live, armed missile (grenade about to go off, planted charge)
    public boolean isLive() {
        return false;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        // The draw order key is the whole-pixel y of the feet plus the lift bias.
        this.sortY = (y >> 16) + this.lift;
    }

    public final void setBox(int x, int y, int w, int h) {
        this.bboxX = x;
        this.bboxY = y;
        this.bboxWidth = w;
        this.bboxHeight = h;
    }

    public final void setLift(int px) {
        this.lift = px;
        this.sortY = (this.posY >> 16) + px;
    }

    // Turns the object towards (x, y), 16.16
    public final void setMoveDirection(int x, int y) {
        Viewport map = this.level.tileMap.getLayer(this.level.levelIndex);
        // A shift of 8 turns 16.16 into 24.8, which keeps some fraction and leaves headroom.
        this.setDirection((byte) map.directionBetween(this.posX >> 8, this.posY >> 8, x >> 8, y >> 8));
    }

    public final boolean isNear(GameObject other, int dist) {
        // The values are 24.8 and the squares are taken in long. A 200 px gap gives dx = 51200,
        // and its square, 2,621,440,000, is past int range.
        int dx = this.posX - other.posX >> 8;
        int dy = this.posY - other.posY >> 8;
        int d = dist >> 8;
        // The test is inclusive: an object exactly at dist counts as near.
        return (long) dx * dx + (long) dy * dy <= (long) d * d;
    }

    // Clear line of fire to the other object
    public final boolean canSee(GameObject other) {
        return this.hasLineOfSight(other.posX, other.posY);
    }

    public final boolean hasLineOfSight(int x, int y) {
        return this.hasClearLine(this.posX, this.posY, x, y);
    }

    // No tile that blocks shots lies between the two 16.16 points
    public final boolean hasClearLine(int x1, int y1, int x2, int y2) {
        Viewport map = this.level.tileMap.getLayer(this.level.levelIndex);
        return !map.isObstructed(x1, y1, x2, y2, 4);
    }

    // True when cover next to the object shields it from a shot fired at (x, y), 16.16
    public final boolean isCoveredFrom(int x, int y) {
        Viewport map = this.level.tileMap.getLayer(this.level.levelIndex);
        int tx = map.pixelToTile(this.posX >> 16);
        int ty = map.pixelToTile(this.posY >> 16);
        int cover = map.coverDirection(tx, ty, 2);
        if (cover == -1) {
            return false;
        }
        int d = map.directionBetween(this.posX >> 8, this.posY >> 8, x >> 8, y >> 8);
        // Cover shields from the shooter's direction and from the one next to it on each side; & 7
        // wraps, so d = 0 also accepts 1 and 7.
        return cover == d || cover == (d + 1 & 7) || cover == (d + 7 & 7);
    }

    // The pixel rect (x, y, w, h) meets the box
    public final boolean overlaps(int x, int y, int w, int h) {
        int left = (this.posX >> 16) + this.bboxX;
        int top = (this.posY >> 16) + this.bboxY;
        // The edges are inclusive, so rects that only touch count as overlapping.
        return x <= left + this.bboxWidth && x + w >= left && y <= top + this.bboxHeight && y + h >= top;
    }

    // The pixel rect [x1..x2] x [y1..y2] meets the box
    public final boolean overlapsRect(int x1, int y1, int x2, int y2) {
        return this.overlaps(x1, y1, x2 - x1, y2 - y1);
    }

    public final boolean isOnScreen() {
        Viewport map = this.level.tileMap.getLayer(this.level.levelIndex);
        int x = (this.posX - map.scrollX) >> 16;
        int y = (this.posY - map.scrollY) >> 16;
        // The box is compared against the viewport's width and height after scrolling, so a partly
        // visible box counts as on screen.
        return x + this.bboxX + this.bboxWidth >= 0 && x + this.bboxX <= map.width
                && y + this.bboxY + this.bboxHeight >= 0 && y + this.bboxY <= map.height;
    }

    public final int rangeFrom(int min, int max) {
        return this.level.canvas.randomRange(min, max);
    }

    // ---- type predicates -------------------------------------------------

    public final boolean isUnit() {
        return this instanceof Unit;
    }

    public final boolean isFriendly() {
        return this.isUnit() && (this.typeId == 10 || this.typeId == 11);
    }

    public final boolean isHostile() {
        // Spawners are units but are neither friendly nor hostile.
        return this.isUnit() && !this.isFriendly() && !this.isSpawner();
    }

    public final boolean isTower() {
        return this.isUnit() && isTowerType(this.typeId);
    }

    public final boolean isMounted() {
        return this.isUnit() && this.typeId >= 12 && this.typeId <= 14;
    }

    public final boolean isSpawner() {
        return this.isUnit() && isEffectKind(this.typeId);
    }

    // Standing on a cover tile
    public final boolean isInCover() {
        Viewport map = this.level.tileMap.getLayer(this.level.levelIndex);
        int tx = map.pixelToTile(this.posX >> 16);
        int ty = map.pixelToTile(this.posY >> 16);
        // A tile with flag 0x20 set never counts as cover, whatever coverDirection reports.
        if ((map.flagAt(tx, ty) & 0x20) != 0) {
            return false;
        }
        return map.coverDirection(tx, ty, 26) != -1;
    }

    // Goes into the level's target list (the player can shoot it)
    public final boolean isActor() {
        if (this.isUnit()) {
            return this.isHostile();
        }
        // Non-units count only for these kinds; 34 and 35 are listed here but dropped by
        // isTargetable.
        return this.typeId == 30 || this.typeId == 33 || this.typeId == 34 || this.typeId == 35 || this.typeId == 53;
    }

    // Shots can pick it (items picked up by walking are not shot at)
    public final boolean isTargetable() {
        return this.visible && this.isActor() && this.typeId != 34 && this.typeId != 35;
    }

    // Preferred by the auto aim, the only targets picked while walking
    public final boolean isPriority() {
        return this.isHostile() && !this.isTower();
    }

    // A kill of it counts in the results
    public final boolean isScored() {
        return isHazard(this.typeId);
    }

    public final boolean isHidden() {
        return this.isUnit() && this.state == 23;
    }

    // Aim follows it while the player walks; never shown as covered
    public final boolean isShielded() {
        return !this.isUnit() || this.isTower() || this.isMounted();
    }

    // The scoped rifle hits it even behind cover
    public final boolean scopeHitsInCover() {
        return this.isUnit() && !this.isTower() && !this.isMounted();
    }

    // Cannot be taken down by hand
    public final boolean resistsTakedown() {
        // Any state from 20 up also resists, whatever the type.
        return this.isTower() || this.isMounted() || this.state >= 20;
    }

    // ---- kind tests on map codes -----------------------------------------

    // Soldiers, emplacements and gunners: the enemies pool
    public static boolean isUnitKind(int kind) {
        // && binds tighter than ||, so each range is tested on its own.
        return kind >= 2 && kind <= 19 || kind >= 23 && kind <= 29 || kind == 36 || kind >= 55 && kind <= 80;
    }

    // Map items: the projectiles pool (with the pickups and the kinds play leaves, -7..-28)
    public static boolean isItemKind(int kind) {
        // The last range is negative, -28 up to -7.
        return kind >= 30 && kind <= 35 || kind >= 41 && kind <= 45 || kind >= 52 && kind <= 54 || kind <= -7 && kind >= -28;
    }

    // Spawners: the effects pool
    public static boolean isEffectKind(int kind) {
        return kind >= 20 && kind <= 22;
    }

    // Left by play and kept when a section is reloaded: free mounts, wrecks
    public static boolean isPersistentKind(int kind) {
        return kind == -16 || kind == -18 || kind == -19;
    }

    // Bonus objects, one HUD icon each
    public static boolean isCollectible(int kind) {
        return kind == 30 || kind == 33 || kind == 34 || kind == 35;
    }

    // Counts towards the enemies of a level
    public static boolean isHazard(int kind) {
        // This reads as (unit kind and not 10 or 11) or 52, so item 52 counts as an enemy too.
        return isUnitKind(kind) && kind != 10 && kind != 11 || kind == 52;
    }

    // Demolished with a charge
    public static boolean isTowerType(int kind) {
        return kind == 36;
    }

    public static boolean causesKnockback(int kind) {
        return kind == 4;
    }
}
