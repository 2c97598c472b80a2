package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The loaded map layers of a mission (one layer per map resource).
 */
public final class LevelData {

    private Vector layers = new Vector();

    /** Reads map resource mapResId drawn with the tileset strip; returns the layer index. */
    public final int load(int mapResId, Image tileset) {
        InputStream in = GameCanvas.getInstance().resources.openStream(mapResId);
        if (in == null) {
            System.out.println("Error loading map " + mapResId);
            return -1;
        }
        try {
            // Layers are indexed in load order; a failed load adds nothing, so it does not take an
            // index.
            this.layers.addElement(new Viewport(new DataInputStream(in), tileset));
            in.close();
        } catch (IOException e) {
            System.out.println("Error reading map " + mapResId);
            return -1;
        }
        return this.layers.size() - 1;
    }

    public final void unload() {
        this.layers.removeAllElements();
    }

    public final Viewport getLayer(int index) {
        // Callers must check for -1 from load(): Vector.elementAt throws
        // ArrayIndexOutOfBoundsException for it.
        return (Viewport) this.layers.elementAt(index);
    }

    /** Draws the visible tiles of each visible layer into its bounds at its scroll; the caller sets the clip. */
    public final void render(Graphics g) {
        for (int i = 0; i < this.layers.size(); i++) {
            Viewport v = (Viewport) this.layers.elementAt(i);
            if (!v.visible || v.tileset == null) {
                continue;
            }
            int ts = v.tileSize;
            int sx = v.scrollX >> 16;
            int sy = v.scrollY >> 16;
            // The tile range is clamped to the grid, so a scroll past the map edge draws no
            // out-of-range tiles.
            int c0 = Math.max(0, v.pixelToTile(sx));
            int r0 = Math.max(0, v.pixelToTile(sy));
            // The -1 keeps a view that ends exactly on a tile border from pulling in the next
            // column or row.
            int c1 = Math.min(v.columns - 1, v.pixelToTile(sx + v.width - 1));
            int r1 = Math.min(v.rows - 1, v.pixelToTile(sy + v.height - 1));
            for (int r = r0; r <= r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    // The tile number is masked to 0..255.
                    int tile = v.grid[r * v.columns + c] & 0xff;
                    // The tileset is one horizontal strip: tile n starts at x = n * tileSize, y =
                    // 0.
                    g.drawRegion(v.tileset, tile * ts, 0, ts, ts, 0,
                            v.originX + c * ts - sx, v.originY + r * ts - sy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
