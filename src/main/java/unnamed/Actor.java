package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The cut-scene of a map section: moves the camera focus from point to point, shows a caption text id per step
 * and fades a letterbox in, and out again once the player goes on.
 * Script: flags (1 player shown, 2 every object drawn, 4 closes by itself), loops, then per step
 * x, y (focus, px; -1 = the view given by setOffset), moveMs, holdMs, caption text id (-1 none), sprite id (-1 none).
 */
public final class Actor {

    private static final int FADE_MS = 400;
    // letterbox strength of a playing scene: GameLevel closes the screen at 255, so bars of about 56 px
    // (the height of the caption box) leave the map in view
    private static final int LETTERBOX = 89;

    public SpriteSheet sprites;
    public SoundManager audio;
    /** times left to play the script */
    public int loops;
    /** index of the map's cut-scene this was made from */
    public int sceneIndex;
    /** pan back to the offset view when leaving */
    public boolean panBack;
    /** 0 playing, 1 leaving */
    public int phase;

    private short[] script;
    private int stepCount;
    private int step;
    private int time;
    private int fadeTime;
    private int x, y;
    private int fromX, fromY;
    private int offsetX, offsetY;

    public Actor(short[] script, int index) {
        this.script = script;
        this.sceneIndex = index;
        // The script needs at least its two header values, the flags and the loop count.
        this.loops = script[1];
        // Two header values come first, then six per step, so a 14-value script has 2 steps;
        // leftover values that do not make a whole step are dropped.
        this.stepCount = (script.length - 2) / 6;
    }

    /** the focus the scene starts from (view centre, px) */
    public final void setPosition(int x, int y) {
        this.x = this.fromX = x;
        this.y = this.fromY = y;
    }

    /** the view centre the scene hands back to (px) */
    public final void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public final void setPanBack(boolean panBack) {
        this.panBack = panBack;
    }

    private int targetX(int s) {
        int tx = this.script[2 + s * 6];
        return tx == -1 ? this.offsetX : tx;
    }

    private int targetY(int s) {
        int ty = this.script[2 + s * 6 + 1];
        return ty == -1 ? this.offsetY : ty;
    }

    public final void update(int dt) {
        // fadeTime grows in every phase and is only read through min(…, FADE_MS) or >= FADE_MS, so
        // after 400 ms the letterbox stays at its end value.
        this.fadeTime += dt;
        if (this.phase != 0) {
            if (this.panBack) {
                int t = Math.min(this.fadeTime, FADE_MS);
                // Linear pan from the focus held at leave() to the offset view. Example: from 100
                // to 300, 200 ms in, x = 100 + 200 * 200 / 400 = 200.
                this.x = this.fromX + (this.offsetX - this.fromX) * t / FADE_MS;
                this.y = this.fromY + (this.offsetY - this.fromY) * t / FADE_MS;
            }
            return;
        }
        if (this.step >= this.stepCount) {
            return;
        }
        this.time += dt;
        int base = 2 + this.step * 6;
        int move = this.script[base + 2];
        int tx = targetX(this.step);
        int ty = targetY(this.step);
        // time is never negative, so this branch implies move > 0 and never divides by zero; a
        // step with moveMs 0 jumps straight to its point.
        if (this.time < move) {
            this.x = this.fromX + (tx - this.fromX) * this.time / move;
            this.y = this.fromY + (ty - this.fromY) * this.time / move;
        } else {
            this.x = tx;
            this.y = ty;
        }
        if (this.time >= move + this.script[base + 3]) {
            // Time left over is carried into the next step, but one call advances at most one
            // step.
            this.time -= move + this.script[base + 3];
            this.fromX = tx;
            this.fromY = ty;
            this.step++;
        }
    }

    /** plays the script again from its first step (the letterbox stays) */
    public final void restart() {
        this.phase = 0;
        this.step = 0;
        this.time = 0;
        // The first move starts from wherever the focus is now, not from the script's first point.
        this.fromX = this.x;
        this.fromY = this.y;
    }

    /** leaves the scene: the letterbox fades out and the focus goes back to the offset view */
    public final void leave() {
        this.phase = 1;
        this.fadeTime = 0;
        // The pan back starts from the current focus.
        this.fromX = this.x;
        this.fromY = this.y;
    }

    /** the script has run to its end */
    public final boolean isFinished() {
        // This is false while leaving, even when every step has run.
        return this.phase == 0 && this.step >= this.stepCount;
    }

    /** at its end and waiting for the player to go on */
    public final boolean isReady() {
        return isFinished() && !closesByItself();
    }

    /** closes by itself at its end */
    public final boolean closesByItself() {
        return (this.script[0] & 4) != 0;
    }

    /** the scene has been left (leave() and the fade-out are done) */
    public final boolean hasLeft() {
        return this.phase != 0 && this.fadeTime >= FADE_MS;
    }

    /** every object is drawn as in play */
    public final boolean showsAllObjects() {
        return (this.script[0] & 2) != 0;
    }

    /** the player is shown during the scene */
    public final boolean showsPlayer() {
        return (this.script[0] & 1) != 0;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    /** caption text id of the current step, -1 none */
    public final int getCaptionId() {
        if (this.phase != 0 || this.stepCount == 0) {
            return -1;
        }
        // The step is clamped to the last one, so the last caption stays once the script has
        // ended.
        return this.script[2 + Math.min(this.step, this.stepCount - 1) * 6 + 4];
    }

    /** letterbox strength 0..255 */
    public final int getFadeAlpha() {
        // Example: 200 ms into a playing scene gives 200 * 89 / 400 = 44; leaving runs the same
        // ramp from 89 back to 0.
        int a = Math.min(this.fadeTime, FADE_MS) * LETTERBOX / FADE_MS;
        return this.phase == 0 ? a : LETTERBOX - a;
    }

    /** draws the current step's sprite at its point; baseX/baseY = screen position of map point 0,0 */
    public final void draw(Graphics g, int baseX, int baseY) {
        if (this.phase != 0 || this.stepCount == 0) {
            return;
        }
        int s = Math.min(this.step, this.stepCount - 1);
        int id = this.script[2 + s * 6 + 5];
        if (id >= 0) {
            // The sprite is drawn at the step's target point, not at the moving focus.
            this.sprites.drawAnimated(g, id, baseX + targetX(s), baseY + targetY(s));
        }
    }
}
