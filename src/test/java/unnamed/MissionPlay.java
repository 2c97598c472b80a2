package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A mission opened through GameCanvas.setScreen(1) in the headless game, run frame by frame as the canvas runs it. */
final class MissionPlay
{
    final GameLevel level;
    final Image screen;
    private final Graphics graphics;

    // Mission `index` (0-based) on the easiest difficulty, its briefing closed, in play
    MissionPlay(int index) throws Exception
    {
        GameCanvas canvas = HeadlessGame.pause();
        // Progress is read from the primary slot; level takes the 0-based mission index.
        canvas.currentSlot = GameCanvas.SLOT_PRIMARY;
        canvas.level = (short) index;
        canvas.setScreen(1);
        level = (GameLevel) canvas.currentScreen;
        // Canvas-sized, so paint draws and clips as on the device's screen.
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        graphics = screen.getGraphics();
        // Both loops stop after 400 frames; a mission that never reaches play fails the assertion
        // below.
        for (int i = 0; i < 400 && state() == 1; i++) {
            frame(i == 300 ? 0x1020 : 0, 0);      // loading, then FIRE closes the briefing
        }
        for (int i = 0; i < 400 && state() != 3; i++) {
            frame(0x1020, 0);                     // the intro scene
        }
        frames(3);                                // the medal announced
        assertEquals(3, state());
    }

    /** Back to the menus, the canvas's timer running again. */
    static void close() throws Exception
    {
        GameScreen.gameLogic = null;
        GameCanvas canvas = HeadlessGame.start();
        canvas.setScreen(0);
        canvas.resume();
    }

    // One frame as GameCanvas runs it: input, tick, paint (the paint moves the fades on)
    void frame(int keys, int action) throws Exception
    {
        level.onInput(keys, action);
        level.onTick(50);
        Field queued = GameCanvas.class.getDeclaredField("repaintQueued");
        queued.setAccessible(true);
        // Marks a repaint queued, as the timer's repaint request would, before paint runs.
        queued.set(level.canvas, Boolean.TRUE);
        // The Graphics is reused, so the clip is reset to the full image each frame.
        graphics.setClip(0, 0, screen.getWidth(), screen.getHeight());
        level.canvas.paint(graphics);
    }

    // n frames of play; FIRE closes the messages and tips
    void frames(int n) throws Exception
    {
        for (int i = 0; i < n; i++) {
            // States 4 and 24 are the messages and tips FIRE closes; other states get no keys.
            frame(state() == 4 || state() == 24 ? 0x1020 : 0, 0);
        }
    }

    int state() throws Exception
    {
        Field f = GameLevel.class.getDeclaredField("state3");
        f.setAccessible(true);
        return f.getByte(level);
    }

    /**
     * The first active projectile of that kind, or null if none is active.
     */
    Missile item(int kind)
    {
        for (int i = 0; i < level.projectiles.length; i++) {
            if (level.projectiles[i].active && level.projectiles[i].typeId == kind) {
                return level.projectiles[i];
            }
        }
        return null;
    }
}
