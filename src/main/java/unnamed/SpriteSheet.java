package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The sprites: each sprite id is an animation of frames cut from a resource image,
 * drawn with its offset from the draw point, with a duration and anchor points per frame.
 * Resource 0 (MKS) holds the frames, resource 1 (MKY) the palette and the animation-type table.
 */
public final class SpriteSheet
{
    // frames of sprite id are firstFrame[id] .. firstFrame[id + 1] - 1
    private int[] firstFrame;
    private short[] frameImage;
    private short[] frameX;
    private short[] frameY;
    private short[] frameWidth;
    private short[] frameHeight;
    private short[] frameOffsetX;
    private short[] frameOffsetY;
    private short[] frameDuration;
    // anchors of frame f are firstAnchor[f] .. firstAnchor[f + 1] - 1, (x, y) pairs in anchors
    private int[] firstAnchor;
    private short[] anchors;

    private int[] palette;

    // loaded resource images, by resource id
    private Image[] images;
    // the auto-animated sprites, by sprite id (null = not shown)
    private Animation[] shown;

    public SpriteSheet()
    {
    }

    // reads the frames (resource 0)
    public final boolean readMks(Pose loader)
    {
        try {
            // The layout is four unsigned-short counts (sprites, frames, anchors, images), then
            // per sprite a byte frame count, then per frame eight shorts and a byte anchor count
            // with x, y shorts for each anchor.
            DataInputStream data = new DataInputStream(loader.openStream(0));
            int spriteCount = data.readUnsignedShort();
            int frameCount = data.readUnsignedShort();
            int anchorCount = data.readUnsignedShort();
            // Slots only; images come in later through loadSprite, and frames whose image is
            // absent draw nothing.
            this.images = new Image[data.readUnsignedShort()];
            this.firstFrame = new int[spriteCount + 1];
            this.frameImage = new short[frameCount];
            this.frameX = new short[frameCount];
            this.frameY = new short[frameCount];
            this.frameWidth = new short[frameCount];
            this.frameHeight = new short[frameCount];
            this.frameOffsetX = new short[frameCount];
            this.frameOffsetY = new short[frameCount];
            this.frameDuration = new short[frameCount];
            this.firstAnchor = new int[frameCount + 1];
            // Two shorts per anchor, so anchor a sits at anchors[2a] (x) and anchors[2a + 1] (y).
            this.anchors = new short[anchorCount << 1];
            int f = 0;
            int a = 0;
            for (int id = 0; id < spriteCount; id++) {
                this.firstFrame[id] = f;
                int frames = data.readUnsignedByte();
                for (int i = 0; i < frames; i++, f++) {
                    this.frameImage[f] = data.readShort();
                    this.frameX[f] = data.readShort();
                    this.frameY[f] = data.readShort();
                    this.frameWidth[f] = data.readShort();
                    this.frameHeight[f] = data.readShort();
                    this.frameOffsetX[f] = data.readShort();
                    this.frameOffsetY[f] = data.readShort();
                    this.frameDuration[f] = data.readShort();
                    this.firstAnchor[f] = a;
                    int n = data.readUnsignedByte();
                    for (int k = 0; k < n; k++, a++) {
                        this.anchors[a << 1] = data.readShort();
                        this.anchors[(a << 1) + 1] = data.readShort();
                    }
                }
            }
            // Sentinel entries let the count of the last sprite or frame be taken as next minus
            // this, like every other.
            this.firstFrame[spriteCount] = f;
            this.firstAnchor[f] = a;
            data.close();
            return true;
        } catch (Exception e) {
            // Any read error gives false, with the arrays assigned so far left in place.
            return false;
        }
    }

    // reads the palette and the animation-type table (resource 1); the table goes to the loader
    public final boolean readMky(Pose loader)
    {
        try {
            DataInputStream data = new DataInputStream(loader.openStream(1));
            this.palette = new int[data.readUnsignedByte()];
            for (int i = 0; i < this.palette.length; i++) {
                this.palette[i] = data.readInt();
            }
            // Eight shorts per table entry, so a count of 3 reads 24 shorts.
            short[] table = new short[data.readUnsignedShort() << 3];
            for (int i = 0; i < table.length; i++) {
                table[i] = data.readShort();
            }
            loader.poseTable = table;
            data.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // makes the slots of the auto-animated sprites, all hidden
    public final void createSlots(Pose loader)
    {
        // One slot per sprite id; firstFrame has one extra sentinel entry, hence the minus one.
        // Needs readMks to have run first.
        this.shown = new Animation[this.firstFrame.length - 1];
    }

    public final void loadSprite(Pose loader, int resId)
    {
        // Loads only once; after unloadSprite the next call loads the image again.
        if (this.images[resId] == null) {
            this.images[resId] = loader.loadImage(resId);
        }
    }

    public final void unloadSprite(Pose loader, int resId)
    {
        this.images[resId] = null;
    }

    public final Animation newAnimation()
    {
        return new Animation(this);
    }

    public final int getFrameCount(int id)
    {
        // With firstFrame {0, 3, 7}, sprite 1 has 7 - 3 = 4 frames.
        return this.firstFrame[id + 1] - this.firstFrame[id];
    }

    public final int getWidth(int id, int frame)
    {
        return this.frameWidth[this.firstFrame[id] + frame];
    }

    public final int getHeight(int id, int frame)
    {
        return this.frameHeight[this.firstFrame[id] + frame];
    }

    // y of the frame's top edge relative to its draw point
    public final int getOffsetY(int id, int frame)
    {
        return this.frameOffsetY[this.firstFrame[id] + frame];
    }

    public final int getDuration(int id, int frame)
    {
        return this.frameDuration[this.firstFrame[id] + frame];
    }

    // number of anchor points of the frame
    public final int getAnchorCount(int id, int frame)
    {
        int f = this.firstFrame[id] + frame;
        return this.firstAnchor[f + 1] - this.firstAnchor[f];
    }

    // anchor k of the frame, relative to the draw point
    public final int getAnchorX(int id, int frame, int k)
    {
        // With the frame's anchors starting at 5 and k = 1, this reads anchors[12] (x), and
        // getAnchorY reads anchors[13].
        return this.anchors[(this.firstAnchor[this.firstFrame[id] + frame] + k) << 1];
    }

    public final int getAnchorY(int id, int frame, int k)
    {
        return this.anchors[((this.firstAnchor[this.firstFrame[id] + frame] + k) << 1) + 1];
    }

    public final void useColor(Graphics g, int idx)
    {
        g.setColor(this.palette[idx]);
    }

    public final void drawFrame(Graphics g, int id, int frame, int x, int y)
    {
        this.drawImageFrame(g, this.firstFrame[id] + frame, x, y, false);
    }

    public final void drawAnimation(Graphics g, Animation a, int x, int y)
    {
        // A negative sprite id means the animation plays nothing.
        if (!a.visible || a.spriteId < 0) {
            return;
        }
        this.drawImageFrame(g, this.firstFrame[a.spriteId] + a.frame, x, y, a.flipped);
    }

    // shows sprite id in the auto-animated set, played from the set's advance
    public final void showSprite(int id, boolean restart, boolean loop)
    {
        if (this.shown[id] == null) {
            this.shown[id] = new Animation(this);
        }
        this.shown[id].play(id, restart, loop);
    }

    public final void release(int id)
    {
        if (id >= 0) { // -1: no sprite shown
            this.shown[id] = null;
        }
    }

    public final void advance(int dtMs)
    {
        for (int id = this.shown.length - 1; id >= 0; id--) {
            if (this.shown[id] != null) {
                this.shown[id].update(dtMs);
            }
        }
    }

    // draws sprite id at the frame the auto-animated set is at (frame 0 when it is not shown)
    public final void drawAnimated(Graphics g, int id, int x, int y)
    {
        Animation a = this.shown[id];
        // A sprite without a slot is drawn at frame 0, not skipped.
        this.drawFrame(g, id, a == null ? 0 : a.frame, x, y);
    }

    public final void resetAll()
    {
        for (int id = this.shown.length - 1; id >= 0; id--) {
            this.shown[id] = null;
        }
    }

    private void drawImageFrame(Graphics g, int f, int x, int y, boolean flipped)
    {
        // frameImage holds the resource id of the image the frame is cut from.
        Image image = this.images[this.frameImage[f]];
        if (image == null) {
            // resource not loaded
            return;
        }
        int w = this.frameWidth[f];
        if (flipped) {
            // Mirrored, the offset counts leftwards from the draw point. With x = 100, offset 10
            // and width 30, the unmirrored frame covers 110..140 and the mirrored one 60..90,
            // reflected about x.
            g.drawRegion(image, this.frameX[f], this.frameY[f], w, this.frameHeight[f], Sprite.TRANS_MIRROR,
                    x - this.frameOffsetX[f] - w, y + this.frameOffsetY[f], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(image, this.frameX[f], this.frameY[f], w, this.frameHeight[f], Sprite.TRANS_NONE,
                    x + this.frameOffsetX[f], y + this.frameOffsetY[f], Graphics.TOP | Graphics.LEFT);
        }
    }
}
