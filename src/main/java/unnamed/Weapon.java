package unnamed;

// One of the six weapons (0 pistol, 1 shotgun, 2 scoped rifle, 3 auto rifle,
// 4 grenades, 5 airdrop), read by GameCanvas.loadWeapons from resource 191.
public final class Weapon {

    // Read from the resource, in this order
    public short type;            // slot 0..5
    public boolean infinite;      // the reserve never runs out
    public short damage;
    public short range;           // aim spread shown on the target, px
    public short fireDelay;       // ms between shots
    public short falloff;         // damage lost per 16 px
    public short spread;          // half cone of the shot, 1/128 of a half turn
    public short refill;          // reload time, ms
    public short maxCount;        // rounds in a full clip; for 4 and 5 the most carried
    public short initialCount;    // reserve after a reset
    public short delay;           // aim time before full damage, ms; -1 automatic fire
    public boolean instant;       // hits everything in the cone at once
    public short value;           // 0 owned, else still locked in the store

    // Game state
    public short remaining;       // rounds in the clip
    public short count;           // reserve
    public boolean pending;       // the last round is loaded
    public boolean disabled;      // taken away in the store
    private short savedRemaining, savedCount;

    public Weapon() {
    }

    public final boolean isOwned() {
        return this.value == 0;
    }

    public final void applyDefaults() {
        this.reset();
    }

    // Full clip and the starting reserve
    public final void reset() {
        this.pending = false;
        // Grenades and airdrops have no clip: all of them are in the reserve.
        if (this.type == 4 || this.type == 5) {
            this.remaining = 0;
            this.count = this.initialCount;
            return;
        }
        this.remaining = this.maxCount;
        this.count = this.initialCount;
    }

    // Rounds in the clip and in the reserve
    public final int getCount() {
        return this.remaining + this.count;
    }

    public final void setCount(int n) {
        // The clip keeps its rounds unless n is smaller. With 5 in the clip, n = 12 gives 5 + 7,
        // and n = 3 gives 3 + 0.
        if (n < this.remaining) {
            this.remaining = (short) n;
        }
        this.count = (short) (n - this.remaining);
    }

    public final void setMax(int n) {
        this.maxCount = (short) n;
    }

    public final boolean isMaxed() {
        // The clip and the reserve together are compared with maxCount.
        return this.getCount() >= this.maxCount;
    }

    public final boolean isUsable() {
        return this.remaining > 0;
    }

    public final boolean isAvailable() {
        return this.infinite || this.getCount() > 0;
    }

    // One shot or one throw
    public final void consume() {
        // The clip is used first, then the reserve.
        if (this.remaining > 0) {
            this.remaining--;
        } else if (this.count > 0) {
            this.count--;
        }
    }

    // End of a reload: the clip is filled from the reserve
    public final void release() {
        // With clip 8, 2 loaded and 4 in reserve, this ends with 6 loaded and 0 in reserve. An
        // infinite weapon fills up to 8 without touching the reserve.
        int n = this.maxCount - this.remaining;
        if (!this.infinite) {
            if (n > this.count) {
                n = this.count;
            }
            this.count -= n;
        }
        this.remaining += n;
    }

    // Frame of the reserve counter (sprite 411): full clips left, at most 9
    public final int getIconFrame() {
        // A maxCount of 0 counts each reserve round as one clip.
        int clips = this.maxCount > 0 ? this.count / this.maxCount : this.count;
        return clips > 9 ? 9 : clips;
    }

    public final void save() {
        this.savedRemaining = this.remaining;
        this.savedCount = this.count;
    }

    public final void restore() {
        this.remaining = this.savedRemaining;
        this.count = this.savedCount;
        // pending is not part of the saved state and always comes back false.
        this.pending = false;
    }
}
