/*
 * Tests that sprite data loads from the classpath root and that frames, anchors and drawing come
 * out as the game uses them. One Pose loader and one SpriteSheet are built once and shared by
 * every test except the missing-resource check. Both reads must succeed before createSlots runs.
 * The drawing test also needs TestDevice installed so lcdui Image and Graphics work, and it loads
 * resource 41 only for the span of its own draws.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {

    static Pose loader;
    static SpriteSheet sheet;

    @BeforeClass
    public static void readSpriteData() {
        loader = new Pose("/");
        sheet = new SpriteSheet();
        assertTrue(sheet.readMks(loader));
        assertTrue(sheet.readMky(loader));
        sheet.createSlots(loader);
    }

    @Test
    public void campaignMapHasAFramePerMissionAndAnAnchorPerMissionOnIt() {
        // Frame 0 of sprite 371 must hold 8 anchors, and each one must lie strictly inside that
        // frame's width and height, so a zero coordinate fails.
        assertEquals(8, sheet.getFrameCount(371));
        assertEquals(8, sheet.getAnchorCount(371, 0));
        for (int level = 0; level < 8; level++) {
            int x = sheet.getAnchorX(371, 0, level);
            int y = sheet.getAnchorY(371, 0, level);
            assertTrue(x > 0 && x < sheet.getWidth(371, 0));
            assertTrue(y > 0 && y < sheet.getHeight(371, 0));
        }
    }

    @Test
    public void animationTypesHaveTheFramesAndAnchorsCharacterAndUnitUse() {
        for (int type = 0; type <= 85; type++) {
            for (int dir = 0; dir < 8; dir++) {
                // 86 types times 8 directions gives 688 pose ids checked, each needing a frame and
                // an anchor on its last frame.
                int id = loader.getPoseId(type, dir);
                assertTrue(sheet.getFrameCount(id) > 0);
                // Unit.fire starts its tracer at anchor 0 of the current frame
                assertTrue(sheet.getAnchorCount(id, sheet.getFrameCount(id) - 1) > 0);
            }
        }
        for (int dir = 0; dir < 8; dir++) {
            // Character: hurt ends after frame 4; the grenade leaves the hand (anchor of frame 2) at frame 2
            assertTrue(sheet.getFrameCount(loader.getPoseId(12, dir)) > 4);
            int throwId = loader.getPoseId(11, dir);
            assertTrue(sheet.getAnchorX(throwId, 2, 0) != 0 && sheet.getAnchorY(throwId, 2, 0) != 0);
        }
    }

    @Test
    public void missingResourceIsNullAndFailsTheRead() {
        Pose none = new Pose("/nothing/");
        // With no resources under that path, openStream and loadImage return null instead of
        // throwing, and readMks reports the failure as false.
        assertNull(none.openStream(0));
        assertNull(none.loadImage(2));
        assertFalse(new SpriteSheet().readMks(none));
    }

    @Test
    public void frameIsDrawnAtItsOffsetOnceItsResourceIsLoaded() {
        TestDevice.install();
        Image screen = Image.createImage(60, 60);
        Graphics g = screen.getGraphics();
        // the muzzle flash, 8x8 centred on its draw point
        sheet.drawFrame(g, 521, 0, 30, 30);
        // A new mutable Image starts white, so the still-white centre shows that nothing draws
        // before the frame's resource is loaded.
        sheet.drawAnimated(g, 27, 30, 30);
        assertEquals(0xffffff, pixel(screen, 30, 30));
        sheet.loadSprite(loader, 41);
        sheet.drawFrame(g, 521, 0, 30, 30);
        // An 8x8 box centred on 30 covers pixels 26 to 33, so 25 and 34 are the first pixels
        // outside it.
        assertTrue(pixel(screen, 26, 26) != 0xffffff);
        assertEquals(0xffffff, pixel(screen, 25, 30));
        assertEquals(0xffffff, pixel(screen, 34, 30));
        // Unloading restores the shared sheet for any test that runs after this one.
        sheet.unloadSprite(loader, 41);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha so results compare with plain RGB.
        return rgb[0] & 0xffffff;
    }
}
