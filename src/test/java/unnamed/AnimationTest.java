/*
 * Tests Animation playback on the sprite data that SpriteSheetTest reads. One test checks that a
 * one-shot animation stops and stays on its final frame, and the other that a looping animation
 * wraps around and keeps its frame when the same id is played again.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationTest {

    private static Pose loader;
    private static SpriteSheet sheet;

    /**
     * The pose loader and sheet are taken from SpriteSheetTest's statics, so its readSpriteData
     * must fill them before they are read here.
     */
    @BeforeClass
    public static void readSpriteData() {
        SpriteSheetTest.readSpriteData();
        loader = SpriteSheetTest.loader;
        sheet = SpriteSheetTest.sheet;
    }

    @Test
    public void oneShotAnimationEndsOnItsLastFrame() {
        // the player's hurt animation: Character leaves state 5 once running is false
        Animation a = sheet.newAnimation();
        a.play(loader.getPoseId(12, 3), true, false);
        int last = a.frameCount() - 1;
        // Advancing one millisecond short of the whole duration leaves the animation running on
        // its last frame. One more millisecond ends it, and any further time leaves that frame in
        // place.
        a.update(a.getDuration() - 1);
        assertTrue(a.running);
        assertEquals(last, a.frame);
        a.update(1);
        assertFalse(a.running);
        assertEquals(last, a.frame);
        a.update(5000);
        assertEquals(last, a.frame);
    }

    @Test
    public void loopingAnimationWrapsAndKeepsItsFrameWithoutRestart() {
        Animation a = sheet.newAnimation();
        int id = loader.getPoseId(4, 0);
        a.play(id, true, true);
        // One full loop plus the length of frame 0 lands exactly at the start of frame 1.
        a.update(a.getDuration() + sheet.getDuration(id, 0));
        assertTrue(a.running);
        assertEquals(1, a.frame);
        // the HUD plays its icon every paint: the same id goes on from its frame
        a.play(id, false, true);
        assertEquals(1, a.frame);
        // With the second argument true, the same id starts over at frame 0.
        a.play(id, true, true);
        assertEquals(0, a.frame);
    }
}
