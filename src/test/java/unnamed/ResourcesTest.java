/*
 * Reads the game's texts, weapons, unit stats and sounds with the game's own readers, without
 * starting the game. A GameCanvas or GameLevel is made without running its constructor, and only
 * the fields the readers need are set. Every text id the code shows must be non-empty 7-bit text,
 * and every template must hold its tokens. Each unit type must map to a stats group whose
 * animations exist.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

/** Resources 6 (texts), 191 (weapons) and 7 (unit stats) read through the game's own readers. */
public class ResourcesTest {

    /** text ids the code shows besides those of levelData and GameScreen's id tables */
    static final int[] TEXT_IDS = {9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
        32, 33, 34, 36, 37, 38, 39, 40, 43, 44, 45, 46, 47, 48, 49, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66,
        67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 80, 81, 82, 83, 84, 85, 86, 198, 199, 200, 201, 202, 203, 204, 205,
        206, 207, 210, 211, 212, 228, 230, 233, 238, 239, 240, 241, 245, 246, 247, 248, 249, 250, 251, 252, 253, 255,
        256, 257, 273, 276, 277, 288, 291, 294};

    /** an object of class c made without running its constructor (sun.misc.Unsafe) */
    static Object bare(Class<?> c) throws Exception {
        // allocateInstance gives an object whose fields hold their defaults, with no constructor
        // run, so whatever the constructors would do is skipped.
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        Field f = unsafe.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return unsafe.getMethod("allocateInstance", Class.class).invoke(f.get(null), c);
    }

    /** a GameCanvas without its constructor, loading from the class path like the game */
    static GameCanvas canvas() throws Exception {
        GameCanvas canvas = (GameCanvas) bare(GameCanvas.class);
        // Only resources is set, to a Pose loading from the class path root. The readers below get
        // their streams from it.
        canvas.resources = new Pose("/");
        return canvas;
    }

    static void assertText(GameCanvas canvas, int id) {
        String s = canvas.getTextString(id);
        assertTrue("text " + id + " is empty", s.length() > 0);
        // getBytes uses the platform charset. Equal length and every byte in 0 to 127 show that
        // each character is 7-bit.
        byte[] b = s.getBytes();
        assertEquals("text " + id + " survives getBytes", s.length(), b.length);
        for (int i = 0; i < b.length; i++) {
            assertTrue("text " + id + " has glyph " + b[i], b[i] >= 0 && b[i] <= 127);
        }
    }

    @Test
    public void everyTextTheCodeShowsExists() throws Exception {
        GameCanvas canvas = canvas();
        canvas.loadTextTable(canvas.resources.openStream(6));
        for (int id : TEXT_IDS) {
            assertText(canvas, id);
        }
        // Ids 258 to 272, a run of 15.
        for (int m = 0; m < 15; m++) {
            assertText(canvas, 258 + m);
        }
        // Entries 0, 3 and 4 of each levelData row are text ids.
        for (int[] mission : GameLevel.levelData) {
            assertText(canvas, mission[0]);
            assertText(canvas, mission[3]);
            assertText(canvas, mission[4]);
        }
        short[][] tables = {GameScreen.menuTextIds, GameScreen.optionLabelIds, GameScreen.itemDescIds,
            GameScreen.costTextIds, GameScreen.confirmTextIds};
        for (short[] table : tables) {
            for (short id : table) {
                assertText(canvas, id);
            }
        }
    }

    @Test
    public void templatesHoldTheirTokens() throws Exception {
        GameCanvas canvas = canvas();
        canvas.loadTextTable(canvas.resources.openStream(6));
        // Text 245 is the token the templates carry. Replacing it must change each listed
        // template, which shows each one holds it.
        String name = canvas.getTextString(245);
        for (int id : new int[] {238, 239, 240, 252, 253, 277, 291}) {
            String t = canvas.getTextString(id);
            assertNotEquals("text " + id, t, GameScreen.replaceText(t, name, "X"));
        }
        String t = canvas.getTextString(240);
        // Template 240 must also hold a second token, text 246.
        assertNotEquals(t, GameScreen.replaceText(t, canvas.getTextString(246), "25"));
        // a filled template contains no token any more
        String filled = GameScreen.replaceText(canvas.getTextString(238), name, canvas.getTextString(214));
        assertEquals(-1, filled.indexOf(name));
    }

    @Test
    public void theSixWeaponsLoad() throws Exception {
        GameCanvas canvas = canvas();
        canvas.loadWeapons(191);
        for (int i = 0; i < 6; i++) {
            Weapon w = canvas.getWeapon(i);
            assertEquals(i, w.type);
            assertTrue("weapon " + i + " clip", w.maxCount > 0);
            // a reload of 0 ms never ends (and divides the HUD reload clock by 0)
            assertTrue("weapon " + i + " reload", w.refill > 0);
        }
        Weapon pistol = canvas.getWeapon(0);
        // The pistol's value is 0, while weapons 1 to 3 have a non-zero value, which the asserts
        // read as locked until earned.
        assertEquals(0, pistol.value);
        assertTrue("the pistol starts loaded", pistol.isUsable());
        for (int i = 1; i <= 3; i++) {
            assertTrue("weapon " + i + " is locked until it is earned", canvas.getWeapon(i).value != 0);
        }
        // A delay of -1 marks weapon 3 as firing automatically.
        assertEquals("the auto rifle fires automatically", -1, canvas.getWeapon(3).delay);
        assertTrue(canvas.getWeapon(1).instant);
    }

    @Test
    public void everyUnitTypeHasAGroupWithItsAnimations() throws Exception {
        // A bare GameLevel with only its private canvas field set, so loadUnitStats can fill
        // unitStats.
        GameLevel level = (GameLevel) bare(GameLevel.class);
        Field c = GameScreen.class.getDeclaredField("canvas");
        c.setAccessible(true);
        c.set(level, canvas());
        level.loadUnitStats();
        short[] stats = level.unitStats;
        assertNotNull(stats);
        Method group = Unit.class.getDeclaredMethod("typeToGroup", int.class);
        group.setAccessible(true);
        Field ft = Unit.class.getDeclaredField("frameTable");
        ft.setAccessible(true);
        short[] frames = (short[]) ft.get(null);
        for (int type = 2; type <= 80; type++) {
            if (!GameObject.isUnitKind(type) && !GameObject.isEffectKind(type)) {
                continue;
            }
            // Each group has a 33-short record in unitStats. Entry 0 picks a 22-short row of
            // Unit's frameTable, entry 1 holds flags, and entry 28 is a weight that must be
            // positive.
            int d = (Integer) group.invoke(null, type) * 33;
            assertTrue("group of type " + type, d + 33 <= stats.length);
            int row = stats[d] * 22;
            int flags = stats[d + 1];
            assertTrue("weight of type " + type, stats[d + 28] > 0);
            // Effects and towers skip the animation checks. Other units need animations 0 to 14,
            // each a non-negative frame index.
            if (GameObject.isEffectKind(type) || GameObject.isTowerType(type)) {
                continue;
            }
            for (int anim = 0; anim <= 14; anim++) {
                assertTrue("type " + type + " animation " + anim, frames[row + anim] >= 0);
            }
            // Animation 15 is required when entry 20 is non-zero, and always for types 71 and 72.
            // Flag 0x100 requires animation 16 and flag 0x80 requires animation 17.
            assertTrue("idle of type " + type, stats[d + 20] == 0 && type != 71 && type != 72 || frames[row + 15] >= 0);
            assertTrue("signal of type " + type, (flags & 0x100) == 0 || frames[row + 16] >= 0);
            assertTrue("vault of type " + type, (flags & 0x80) == 0 || frames[row + 17] >= 0);
        }
    }

    /** SoundManager opens each sound index the game plays as audio/midi (format 3) from its resource */
    @Test
    public void everySoundTheGamePlaysIsAMidiClip() throws Exception {
        // Each index must be format 3 in SoundTable and parse, through the standard
        // javax.sound.midi reader, as a sequence with a positive tick length.
        Pose loader = new Pose("/");
        for (int index : new int[] {1, 2, 3, 7, 8, 9, 10, 11, 12, 13}) {
            assertEquals(3, SoundTable.formats[index]);
            assertTrue("sound " + index, MidiSystem.getSequence(loader.openStream(SoundTable.resourceIds[index])).getTickLength() > 0);
        }
    }
}
