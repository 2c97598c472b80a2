package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One map layer: its view on screen, the tile grid with its flags, and the map's records
 * (objects, pickups, triggers, sections, routes, cut-scenes).
 * Scroll values are 16.16, everything else pixels or tiles.
 * Tile flags: 1 solid, 2 cover, 4 blocks shots, 8 and 16 cover features, 0x20 exposed, 0x40 no cover spot.
 */
public final class Viewport {

    /**
     * Index 0 is east, and it turns clockwise on screen since y grows downwards, so 2 is south and
     * 6 north. Odd indices are diagonals.
     */
    private static final byte[] DIR_X = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final byte[] DIR_Y = {0, 1, 1, 1, 0, -1, -1, -1};

    /** screen position and size of the view (px) */
    public int originX, originY, width, height;
    public boolean visible;
    /** top-left map point shown, 16.16 */
    public int scrollX, scrollY;
    /** smallest scroll (px) */
    public int minX, minY;
    /** map size in tiles (columns, rows) */
    public int columns, rows;
    public int tileSize;
    public Image tileset;
    /** tileset index of each cell, row by row */
    public byte[] grid;
    /** flags of each tileset index */
    private byte[] tileFlags;

    /** objects, 6 shorts each: kind, x, y, routeId, triggerId, spawnMask (bit s = present in section s) */
    public short[] objectData;
    /** pickups, 4 shorts each: animation id, x, y, spawnMask */
    public short[] pickupData;
    /** trigger rects, 7 shorts each: x1, y1, x2, y2, fired, message text id, area (-1 none) */
    public short[] triggers;
    /** sections, 11 shorts each: left, top, right, bottom, startX, startY (-1 keep), goal type, goal argument, intro, outro (-1 none), unused */
    public short[] zones;
    /** patrol routes: x, y (px) per node */
    private short[][] routes;
    /** cut-scenes: flags, loops, then 6 shorts per step */
    private short[][] scenes;

    private boolean[] blocked;
    private short[] prev;
    private int[] queue;
    /**
     * Receives sweep's stop point for isObstructed, which only uses the true or false result.
     */
    private int[] spot = new int[2];

    public Viewport(DataInputStream in, Image tileset) throws IOException {
        this.tileset = tileset;
        this.tileSize = in.readShort();
        this.columns = in.readShort();
        this.rows = in.readShort();
        // Indexed by the tileset index, which flagAt reads from grid as an unsigned byte.
        this.tileFlags = new byte[in.readShort()];
        in.readFully(this.tileFlags);
        this.grid = new byte[this.columns * this.rows];
        in.readFully(this.grid);
        this.objectData = readShorts(in, 6);
        this.pickupData = readShorts(in, 4);
        this.triggers = readShorts(in, 7);
        this.zones = readShorts(in, 11);
        this.routes = new short[in.readShort()][];
        for (int i = 0; i < this.routes.length; i++) {
            this.routes[i] = readShorts(in, 2);
        }
        // Each scene is stored with its flags and loop count ahead of the step shorts.
        this.scenes = new short[in.readShort()][];
        for (int i = 0; i < this.scenes.length; i++) {
            short flags = in.readShort();
            short loops = in.readShort();
            short[] steps = readShorts(in, 6);
            short[] scene = new short[steps.length + 2];
            scene[0] = flags;
            scene[1] = loops;
            System.arraycopy(steps, 0, scene, 2, steps.length);
            this.scenes[i] = scene;
        }
        // One entry per cell. findPath reuses these on every search instead of allocating new
        // ones.
        this.blocked = new boolean[this.grid.length];
        this.prev = new short[this.grid.length];
        this.queue = new int[this.grid.length];
    }

    /** a count, then count records of the given number of shorts */
    private static short[] readShorts(DataInputStream in, int stride) throws IOException {
        // The count is of records, so 3 records of stride 6 read 18 shorts.
        short[] a = new short[in.readShort() * stride];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.originX = x;
        this.originY = y;
        this.width = w;
        this.height = h;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final int getObjectCount() {
        return this.objectData.length / 6;
    }

    public final int getPickupCount() {
        return this.pickupData.length >> 2;
    }

    public final int getTriggerCount() {
        return this.triggers.length / 7;
    }

    public final int getSectionCount() {
        return this.zones.length / 11;
    }

    public final int tileToPixel(int t) {
        return t * this.tileSize;
    }

    public final int pixelToTile(int px) {
        // Rounds down for negative pixels too. With tileSize 16, px -1 and px -16 give tile -1 and
        // px -17 gives -2.
        return px >= 0 ? px / this.tileSize : (px + 1) / this.tileSize - 1;
    }

    /** flags of a tile; outside the map solid and blocking shots */
    public final int flagAt(int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= this.columns || ty >= this.rows) {
            // Solid (1) plus blocks shots (4).
            return 5;
        }
        return this.tileFlags[this.grid[ty * this.columns + tx] & 0xff];
    }

    /** true when a tile under the px box has one of the mask flags */
    public final boolean collides(int x, int y, int w, int h, int mask) {
        // The last pixel is x + w - 1, so a box ending exactly on a tile edge does not reach the
        // next tile.
        int c1 = pixelToTile(x + w - 1);
        int r1 = pixelToTile(y + h - 1);
        for (int r = pixelToTile(y); r <= r1; r++) {
            for (int c = pixelToTile(x); c <= c1; c++) {
                if ((flagAt(c, r) & mask) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the box (offset bx,by, size bw,bh px) from (fromX,fromY) towards (toX,toY) (16.16) in steps under a pixel;
     * out gets the furthest free position; true when it was stopped.
     */
    public final boolean sweep(int[] out, int toX, int toY, int fromX, int fromY, int bx, int by, int bw, int bh, int mask) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        // One step per whole pixel on the longer axis plus one, so no step moves a full pixel. A
        // 3.5 px move takes 4 steps of 0.875 px.
        int steps = (Math.max(Math.abs(dx), Math.abs(dy)) >> 16) + 1;
        int x = fromX;
        int y = fromY;
        for (int i = 1; i <= steps; i++) {
            // Computed in long because dx * i can exceed int range for 16.16 values.
            int nx = fromX + (int) ((long) dx * i / steps);
            int ny = fromY + (int) ((long) dy * i / steps);
            if (collides((nx >> 16) + bx, (ny >> 16) + by, bw, bh, mask)) {
                // If the first step already collides, this is the start position unchanged.
                out[0] = x;
                out[1] = y;
                return true;
            }
            x = nx;
            y = ny;
        }
        out[0] = toX;
        out[1] = toY;
        return false;
    }

    /** true when a tile with a mask flag lies on the line between the two 16.16 points */
    public final boolean isObstructed(int x0, int y0, int x1, int y1, int mask) {
        // A 1x1 box at the point itself.
        return sweep(this.spot, x1, y1, x0, y0, 0, 0, 1, 1, mask);
    }

    /** direction 0..7 (0 east, 2 south) of a neighbouring tile with a mask flag, or -1 */
    public final int coverDirection(int tx, int ty, int mask) {
        for (int d = 0; d < 8; d++) {
            if ((flagAt(tx + DIR_X[d], ty + DIR_Y[d]) & mask) != 0) {
                return d;
            }
        }
        return -1;
    }

    /** direction 0..7 (0 east, 2 south) from the first point to the second */
    public final int directionBetween(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        long ax = Math.abs((long) dx);
        long ay = Math.abs((long) dy);
        // Taken as straight when the minor axis is at most 2/5 of the major one. For dx = 10, dy =
        // 4: 20 <= 20, so east.
        if (ay * 5 <= ax * 2) {
            return dx < 0 ? 4 : 0;
        }
        if (ax * 5 <= ay * 2) {
            return dy < 0 ? 6 : 2;
        }
        if (dx > 0) {
            return dy > 0 ? 1 : 7;
        }
        return dy > 0 ? 3 : 5;
    }

    public final boolean withinDistance(int x0, int y0, int x1, int y1, int r) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        // Compares squared distances, so r is in the same units as the points.
        return dx * dx + dy * dy <= r * r;
    }

    public final void clearBlocked() {
        for (int i = 0; i < this.blocked.length; i++) {
            this.blocked[i] = false;
        }
    }

    public final void blockTile(int tx, int ty) {
        if (tx >= 0 && ty >= 0 && tx < this.columns && ty < this.rows) {
            this.blocked[ty * this.columns + tx] = true;
        }
    }

    /** not solid, inside the map and not blocked */
    private boolean isFree(int tx, int ty) {
        // Out-of-map tiles come back solid from flagAt, and the && then stops blocked from being
        // indexed out of range.
        return (flagAt(tx, ty) & 1) == 0 && !this.blocked[ty * this.columns + tx];
    }

    /**
     * Shortest walk over free, unblocked tiles (8 ways, no cut corners): tile x,y pairs after the start up to the goal;
     * empty when start is the goal, null when there is none.
     */
    public final int[] findPath(int tx0, int ty0, int tx1, int ty1) {
        // Only the goal is checked; the start may be a solid or blocked tile.
        if (!isFree(tx1, ty1)) {
            return null;
        }
        int start = ty0 * this.columns + tx0;
        int goal = ty1 * this.columns + tx1;
        if (start == goal) {
            return new int[0];
        }
        // -1 marks unvisited and the start points to itself. Cell indices are held as shorts, so
        // this takes maps of up to 32768 cells.
        for (int i = 0; i < this.prev.length; i++) {
            this.prev[i] = -1;
        }
        this.prev[start] = (short) start;
        int head = 0;
        int tail = 0;
        this.queue[tail++] = start;
        // Breadth-first, so the first time the goal is reached is a path with the fewest steps, a
        // diagonal counting as one.
        while (head < tail && this.prev[goal] == -1) {
            int cell = this.queue[head++];
            int cx = cell % this.columns;
            int cy = cell / this.columns;
            for (int d = 0; d < 8; d++) {
                int nx = cx + DIR_X[d];
                int ny = cy + DIR_Y[d];
                if (!isFree(nx, ny) || this.prev[ny * this.columns + nx] != -1) {
                    continue;
                }
                // A diagonal step needs both tiles beside it free, so it never cuts a corner.
                if ((d & 1) != 0 && (!isFree(nx, cy) || !isFree(cx, ny))) {
                    continue;
                }
                this.prev[ny * this.columns + nx] = (short) cell;
                // Each cell is queued at most once, so queue never needs more than grid.length
                // entries.
                this.queue[tail++] = ny * this.columns + nx;
            }
        }
        if (this.prev[goal] == -1) {
            return null;
        }
        int n = 0;
        // The first walk counts the steps. The second fills the array from the back, so the path
        // runs from the start towards the goal.
        for (int c = goal; c != start; c = this.prev[c]) {
            n++;
        }
        int[] path = new int[n << 1];
        for (int c = goal; c != start; c = this.prev[c]) {
            n--;
            path[n << 1] = c % this.columns;
            path[(n << 1) + 1] = c / this.columns;
        }
        return path;
    }

    public final int nodeCount(int route) {
        // An unknown route, -1 included, has no nodes.
        if (route < 0 || route >= this.routes.length) {
            return 0;
        }
        return this.routes[route].length >> 1;
    }

    public final int nodeX(int route, int k) {
        return this.routes[route][k << 1];
    }

    public final int nodeY(int route, int k) {
        return this.routes[route][(k << 1) + 1];
    }

    public final Actor createActor(int index) {
        return new Actor(this.scenes[index], index);
    }
}
