package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Start-up screen (screen 2): loads what the menus need, one step per frame,
 * shows the progress under the splash and then opens the main menu.
 */
public final class LoadingScreen extends GameScreen {

    // Sprite of the splash, in resource group 1<<27.
    private static final int SPLASH_SPRITE = 365;

    // Sounds that stay loaded: menu select (7), gunfire (1, 2, 3) and briefing music (11).
    private static final int[] residentSounds = { 7, 1, 2, 3, 11 };

    // Next step: resourceTable entries first, then the sounds.
    private int step = 0;

    public LoadingScreen(GameCanvas canvas) {
        super(canvas);
    }

    /** Enters; runs inside the GameCanvas constructor, so it only loads the splash. */
    public final void onShow() {
        // 134217728 is 1 << 27, the splash group.
        canvas.loadResources(134217728);
        canvas.setSoftKeys(0, 0);
        canvas.setViewport(0, 0, canvas.getWidth(), canvas.getHeight());
        step = 0;
        // cursorX serves as the progress percentage, 0..100.
        cursorX = 0;
    }

    /** Leaves: the splash is not needed any more. */
    public final void onLeave() {
        canvas.unloadResources(134217728);
    }

    public final void onHide() {
    }

    /** Per-frame tick: loads the next sprite set of group 1<<24 (menu art) or the next sound. */
    public final void onTick(int dt) {
        int count = canvas.resourceCount;
        if (step < count) {
            // The table holds two ints per entry: the sprite id, then a group mask. Entries
            // without bit 1 << 24 (16777216) are skipped, all within the same frame.
            while (step < count && (GameCanvas.resourceTable[(step << 1) + 1] & 16777216) == 0) {
                step++;
            }
            if (step < count) {
                // At most one sprite set loads per frame, so the bar can move between loads.
                canvas.sprites.loadSprite(canvas.resources, GameCanvas.resourceTable[step << 1]);
                step++;
            }
        } else if (step < count + residentSounds.length) {
            // Sound steps come after the table, so step - count indexes residentSounds.
            canvas.audio.loadPlayer(residentSounds[step - count], 0, 0);
            step++;
        } else {
            // everything is loaded: the main menu opens on the next frame
            canvas.pendingScreen = 0;
        }
        // Example: 20 table entries and 5 sounds, at step 10, give 100 * 10 / 25 = 40. The divisor
        // is never 0 because there are always 5 sounds.
        cursorX = 100 * step / (count + residentSounds.length);
    }

    public final void onInput(int keys, int action) {
    }

    public final void render(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        canvas.sprites.drawFrame(g, SPLASH_SPRITE, 0, w >> 1, h >> 1);
        // progress bar, as on the mission briefing
        int barX = canvas.centerX() - 45;
        int barY = h - 30;
        g.setColor(0x803533);
        g.drawRect(barX, barY, 89, 8);
        g.setColor(0x131211);
        g.fillRect(barX + 1, barY + 1, 88, 7);
        g.setColor(0x70706c);
        // At 100 % the fill is 86 px wide, which fits inside the 88 px dark inner box with 1 px to
        // spare on each side.
        g.fillRect(barX + 2, barY + 2, 86 * cursorX / 100, 5);
    }
}
