package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class ActorTest {

    @Test
    public void introCutSceneRunsToItsEndAndHandsTheViewBack() throws IOException {
        Viewport v = new Viewport(new DataInputStream(getClass().getResourceAsStream("/17")), null);
        Actor actor = v.createActor(v.bounds[8]);
        actor.setPosition(100, 100);
        actor.setOffset(150, 120);
        actor.setEnabled(true);
        assertEquals(0, actor.getFadeAlpha());
        int captions = 0;
        int last = -1;
        for (int t = 0; t < 60000 && !actor.isFinished(); t += 50) {
            actor.update(50);
            if (actor.getAnimId() != last && actor.getAnimId() > 0) {
                captions++;
            }
            last = actor.getAnimId();
        }
        assertTrue(actor.isFinished());
        assertTrue(captions > 0);
        assertEquals(89, actor.getFadeAlpha());
        assertTrue(actor.isReady());
        assertFalse(actor.isAnimating());
        // the player goes on: the letterbox fades and the focus returns to the player's view
        actor.phase = 1;
        actor.begin();
        assertFalse(actor.isFinished());
        for (int t = 0; t < 2000 && !actor.isAnimating(); t += 50) {
            actor.update(50);
        }
        assertTrue(actor.isAnimating());
        assertEquals(0, actor.getFadeAlpha());
        assertEquals(-1, actor.getAnimId());
        assertEquals(150, actor.getX());
        assertEquals(120, actor.getY());
    }
}
