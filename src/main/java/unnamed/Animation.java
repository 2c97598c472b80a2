package unnamed;

/** Animation player: plays one sprite id of a SpriteSheet frame by frame, with the sheet's frame durations. */
public final class Animation
{
    private SpriteSheet sheet;

    // sprite id being played (-1 = none), and its current frame
    public int spriteId;
    public int frame;
    public boolean running;
    public boolean flipped;
    public boolean visible;

    private boolean loop;
    // ms spent in the current frame
    private int time;

    Animation(SpriteSheet sheet)
    {
        this.sheet = sheet;
        this.spriteId = -1;
    }

    // start sprite id; without restart the same id keeps playing from its frame
    public final void play(int id, boolean restart, boolean loop)
    {
        this.visible = true;
        this.loop = loop;
        // The same id without restart keeps its frame and time. A finished one-shot stays stopped
        // unless loop is set.
        if (restart || id != this.spriteId) {
            this.spriteId = id;
            this.frame = 0;
            this.time = 0;
            this.running = true;
        } else if (loop) {
            this.running = true;
        }
    }

    public final void update(int dtMs)
    {
        if (!this.running || this.spriteId < 0) {
            return;
        }
        int count = this.sheet.getFrameCount(this.spriteId);
        this.time += dtMs;
        int duration;
        // A long dt can skip several frames. A looping sprite needs frame durations above zero, or
        // this loop never ends.
        while (this.time >= (duration = this.sheet.getDuration(this.spriteId, this.frame))) {
            this.time -= duration;
            if (this.frame + 1 < count) {
                this.frame++;
            } else if (this.loop) {
                this.frame = 0;
            } else {
                // one-shot: stay on the last frame
                this.running = false;
                // The last frame stays shown and running is cleared, so the next play() of the
                // same id without restart does not resume it.
                this.time = 0;
                return;
            }
        }
    }

    // step one frame, wrapping to the first
    public final void advance()
    {
        this.time = 0;
        this.frame++;
        // This wraps whether or not the animation loops, and it ignores running.
        if (this.frame >= this.frameCount()) {
            this.frame = 0;
        }
    }

    public final int frameCount()
    {
        return this.sheet.getFrameCount(this.spriteId);
    }

    // total ms of the animation being played
    public final int getDuration()
    {
        int total = 0;
        for (int i = this.frameCount() - 1; i >= 0; i--) {
            total += this.sheet.getDuration(this.spriteId, i);
        }
        return total;
    }
}
