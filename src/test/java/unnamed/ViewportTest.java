/*
 * Builds small maps in memory in the binary layout Viewport reads, then checks swept collision,
 * line of sight by flag mask, and tile path finding with temporary blocks.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ViewportTest {

    /** a map of 16 px tiles: '#' solid wall (flags 5), '.' floor; no records */
    static Viewport map(String... rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: tile size, width in tiles, height in tiles, then a table of 2 flag values
        // indexed by tile byte (0 for floor, 5 for wall).
        out.writeShort(16);
        out.writeShort(rows[0].length());
        out.writeShort(rows.length);
        out.writeShort(2);
        out.writeByte(0);
        out.writeByte(5);
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                // Tiles are written row by row, one byte each, as an index into that flag table.
                out.writeByte(c == '#' ? 1 : 0);
            }
        }
        // Six zero shorts follow the tiles.
        for (int i = 0; i < 6; i++) {
            out.writeShort(0);
        }
        return new Viewport(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
    }

    @Test
    public void sweepStopsAgainstAWallAndSlidesFreely() throws IOException {
        Viewport v = map("........", "....#...", "........");
        int[] out = new int[2];
        // box 14x10 at offset -7,-4 moving east along row 1 into the wall at px 64..79
        assertTrue(v.sweep(out, 100 << 16, 24 << 16, 20 << 16, 24 << 16, -7, -4, 14, 10, 1));
        // The box's right edge is x - 7 + 14 - 1; the sweep returns true and leaves it at pixel 62
        // or 63.
        int right = (out[0] >> 16) - 7 + 14 - 1;
        assertTrue("stops before the wall: " + right, right < 64 && right >= 62);
        assertFalse(v.collides((out[0] >> 16) - 7, 20, 14, 10, 1));
        // the same move one row down is free and reaches its end
        assertFalse(v.sweep(out, 100 << 16, 40 << 16, 20 << 16, 40 << 16, -7, -4, 14, 10, 1));
        assertEquals(100 << 16, out[0]);
        // outside the map is solid
        assertTrue(v.collides(-4, 0, 8, 8, 1));
    }

    @Test
    public void lineOfSightIsCutByShotBlockingTiles() throws IOException {
        Viewport v = map("........", "....#...", "........");
        // Flags 5 set bits 1 and 4, so mask 4 is cut by the wall while mask 2 passes.
        assertTrue(v.isObstructed(8 << 16, 24 << 16, 120 << 16, 24 << 16, 4));
        assertFalse(v.isObstructed(8 << 16, 8 << 16, 120 << 16, 8 << 16, 4));
        assertFalse(v.isObstructed(8 << 16, 24 << 16, 120 << 16, 24 << 16, 2));
    }

    @Test
    public void pathGoesRoundAWallAndNotThroughIt() throws IOException {
        Viewport v = map("..#...", "..#...", "......");
        // Coordinates are tiles. The result is flat x,y pairs, each step within one tile of the
        // previous one.
        int[] path = v.findPath(0, 0, 4, 0);
        assertNotNull(path);
        int x = 0, y = 0;
        for (int i = 0; i < path.length; i += 2) {
            assertTrue(Math.abs(path[i] - x) <= 1 && Math.abs(path[i + 1] - y) <= 1);
            // Bit 1 of the tile flags marks a solid tile.
            assertEquals(0, v.flagAt(path[i], path[i + 1]) & 1);
            // a diagonal step cuts no wall corner
            assertTrue(v.flagAt(path[i], y) == 0 && v.flagAt(x, path[i + 1]) == 0);
            x = path[i];
            y = path[i + 1];
        }
        assertEquals(4, x);
        assertEquals(0, y);
        assertNull(map("..#...", "..#...", "..#...").findPath(0, 0, 4, 0));
        // Row 2 column 2 is the only gap in the wall; blocking it leaves no path until
        // clearBlocked lifts the block.
        v.blockTile(2, 2);
        assertNull(v.findPath(0, 0, 4, 0));
        v.clearBlocked();
        assertNotNull(v.findPath(0, 0, 4, 0));
    }
}
