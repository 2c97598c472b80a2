/*
 * Loads map resource 17 and plays the cut-scene named by the intro field of its first section
 * record to its end, counting caption changes. It then sets phase 1, calls leave and steps until
 * the actor has left.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class ActorTest {

    @Test
    public void introCutSceneRunsToItsEndAndHandsTheViewBack() throws IOException {
        // The constructor only stores the tileset, so null is enough to read the map records.
        Viewport v = new Viewport(new DataInputStream(getClass().getResourceAsStream("/17")), null);
        // Index 8 of the first 11-short section record is its intro field.
        Actor actor = v.createActor(v.zones[8]);
        actor.setPosition(100, 100);
        actor.setOffset(150, 120);
        actor.setPanBack(true);
        assertEquals(0, actor.getFadeAlpha());
        int captions = 0;
        int last = -1;
        // Steps of 50 ms, capped at 60 s, so a scene that never finishes ends the loop and fails
        // the next assertion.
        for (int t = 0; t < 60000 && !actor.isFinished(); t += 50) {
            actor.update(50);
            // A caption counts only when it changes and is above zero.
            if (actor.getCaptionId() != last && actor.getCaptionId() > 0) {
                captions++;
            }
            last = actor.getCaptionId();
        }
        assertTrue(actor.isFinished());
        assertTrue(captions > 0);
        assertEquals(89, actor.getFadeAlpha());
        assertTrue(actor.isReady());
        assertFalse(actor.hasLeft());
        // the player goes on: the letterbox fades and the focus returns to the player's view
        actor.phase = 1;
        actor.leave();
        assertFalse(actor.isFinished());
        for (int t = 0; t < 2000 && !actor.hasLeft(); t += 50) {
            actor.update(50);
        }
        assertTrue(actor.hasLeft());
        assertEquals(0, actor.getFadeAlpha());
        assertEquals(-1, actor.getCaptionId());
        // Once it has left, the actor stands at the offset given before the scene.
        assertEquals(150, actor.getX());
        assertEquals(120, actor.getY());
    }
}
