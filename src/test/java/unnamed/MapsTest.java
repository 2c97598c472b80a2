/*
 * Reads the eight mission maps, resources 17 to 24, into Viewports and checks their data against
 * what the loaders expect. Each section is walked in order, and its goal point becomes the start
 * of the next section unless that section sets its own start. Objects, pickups, triggers and
 * routes are also checked for kinds, free tiles, index ranges and clear route legs.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** The eight mission maps, read back as GameLevel, Character and Unit read them. */
public class MapsTest {

    static Viewport load(int id) throws IOException {
        // The resource is named by the map's number alone, as in /17.
        return new Viewport(new DataInputStream(MapsTest.class.getResourceAsStream("/" + id)), null);
    }

    static boolean free(Viewport v, int x, int y) {
        // A pixel point is free when bit 0 of its tile's flags is clear.
        return (v.flagAt(v.pixelToTile(x), v.pixelToTile(y)) & 1) == 0;
    }

    static int[] path(Viewport v, int x0, int y0, int x1, int y1) {
        // findPath works in tiles, so both ends are converted. A null result counts as
        // unreachable.
        return v.findPath(v.pixelToTile(x0), v.pixelToTile(y0), v.pixelToTile(x1), v.pixelToTile(y1));
    }

    @Test
    public void everySectionCanBePlayedToItsGoal() throws IOException {
        for (int id = 17; id <= 24; id++) {
            Viewport v = load(id);
            short[] sec = v.zones;
            int px = -1, py = -1;
            assertTrue(id + ": several sections", v.getSectionCount() >= 2);
            for (int s = 0; s < v.getSectionCount(); s++) {
                String at = id + " section " + s + ": ";
                // Each section takes 11 shorts in zones, so section s begins at s * 11.
                int b = s * 11;
                // Bounds are left, top, right and bottom in pixels. Right and bottom may equal the
                // map's pixel size but must not exceed it.
                assertTrue(at + "bounds in the map", sec[b] >= 0 && sec[b + 1] >= 0
                        && sec[b + 2] <= v.tileToPixel(v.columns) && sec[b + 3] <= v.tileToPixel(v.rows));
                // A start of -1 keeps the previous point, which after section 0 is the last goal.
                if (sec[b + 4] != -1) {
                    px = sec[b + 4];
                    py = sec[b + 5];
                }
                // The start must lie inside the bounds and on a free tile. A first section without
                // a start fails here, since px stays -1.
                assertTrue(at + "start", px >= sec[b] && px < sec[b + 2] && py >= sec[b + 1] && py < sec[b + 3] && free(v, px, py));
                int goal = sec[b + 6], arg = sec[b + 7];
                int gx, gy;
                // Goal 0 is reaching trigger arg, and goal 1 is object arg. Goals 2 with a
                // positive arg and 3 have no point, so the start is reused as the goal.
                if (goal == 0) {
                    short[] t = v.triggers;
                    // a message or an area would stop activateTrigger before the goal
                    assertTrue(at + "goal trigger", arg < v.getTriggerCount() && t[arg * 7 + 5] <= 0 && t[arg * 7 + 6] == -1);
                    // Trigger fields 0 to 3 form a rectangle whose centre is the goal; for
                    // example, 100..140 by 60..80 gives 120, 70.
                    gx = (t[arg * 7] + t[arg * 7 + 2]) / 2;
                    gy = (t[arg * 7 + 1] + t[arg * 7 + 3]) / 2;
                } else if (goal == 1) {
                    // The goal object must be placed in this section, meaning bit s of its section
                    // mask is set.
                    assertTrue(at + "goal object", arg < v.getObjectCount() && (v.objectData[arg * 6 + 5] & 1 << s) != 0);
                    gx = v.objectData[arg * 6 + 1];
                    gy = v.objectData[arg * 6 + 2];
                } else {
                    assertTrue(at + "goal " + goal, goal == 3 || goal == 2 && arg > 0);
                    gx = px;
                    gy = py;
                }
                assertTrue(at + "goal inside", gx >= sec[b] && gx < sec[b + 2] && gy >= sec[b + 1] && gy < sec[b + 3]);
                assertNotNull(at + "goal reachable", path(v, px, py, gx, gy));
                for (int k = 8; k <= 9; k++) {
                    assertTrue(at + "cut-scene", sec[b + k] >= -1);
                    if (sec[b + k] >= 0) {
                        // Each cut-scene id of 0 or more must build an actor without throwing.
                        v.createActor(sec[b + k]);
                    }
                }
                px = gx;
                py = gy;
            }
        }
    }

    @Test
    public void objectsTriggersAndRoutesFitTheMap() throws IOException {
        for (int id = 17; id <= 24; id++) {
            Viewport v = load(id);
            short[] o = v.objectData;
            int officers = 0, calls = 0;
            for (int i = 0; i < v.getObjectCount(); i++) {
                String at = id + " object " + i + ": ";
                // Objects take six shorts: kind, x, y, route, trigger and section mask.
                int kind = o[i * 6], route = o[i * 6 + 3], trigger = o[i * 6 + 4];
                assertTrue(at + "kind", GameObject.isUnitKind(kind) || GameObject.isItemKind(kind) || GameObject.isEffectKind(kind));
                assertTrue(at + "free tile", free(v, o[i * 6 + 1], o[i * 6 + 2]));
                assertTrue(at + "sections", o[i * 6 + 5] != 0);
                // A route must have at least two nodes to be walked.
                assertTrue(at + "route", route >= -1 && (route == -1 || v.nodeCount(route) > 1));
                assertTrue(at + "trigger", trigger >= -1 && trigger < v.getTriggerCount());
                // a spawner with a trigger never starts
                assertTrue(at + "spawner", !GameObject.isEffectKind(kind) || trigger == -1);
                // Officers are kinds 8 and 63 to 66. Their section masks are or-ed, so any section
                // holding one must also hold a kind-22 object.
                if (kind == 8 || kind >= 63 && kind <= 66) {
                    officers |= o[i * 6 + 5];
                }
                if (kind == 22) {
                    calls |= o[i * 6 + 5];
                }
            }
            assertEquals(id + ": officers need a type-22 point", officers, officers & calls);
            for (int i = 0; i < v.getPickupCount(); i++) {
                assertTrue(id + " pickup " + i, free(v, v.pickupData[i * 4 + 1], v.pickupData[i * 4 + 2]));
            }
            // Routes are numbered from 0 until nodeCount returns 0.
            for (int r = 0; v.nodeCount(r) > 0; r++) {
                int[] out = new int[2];
                // Each leg k runs from node k back to node k-1, in 16.16 fixed point.
                for (int k = 1; k < v.nodeCount(r); k++) {
                    // units walk straight from node to node with their 14 x 10 foot box
                    assertFalse(id + " route " + r + " leg " + k, v.sweep(out, v.nodeX(r, k) << 16, v.nodeY(r, k) << 16,
                            v.nodeX(r, k - 1) << 16, v.nodeY(r, k - 1) << 16, -7, -4, 14, 10, 1));
                }
            }
        }
    }
}
