package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Resource loader: opens the numbered resources of the JAR and answers the animation-type table. */
public final class Pose
{
    private String basePath;

    // 8 sprite ids per animation type (one per direction), set by SpriteSheet.readMky
    public short[] poseTable;

    public Pose(String basePath)
    {
        this.basePath = basePath;
    }

    // the stream of resource id (file name = decimal id), null when there is none
    public final InputStream openStream(int id)
    {
        return this.getClass().getResourceAsStream(this.basePath + id);
    }

    public final Image loadImage(int id)
    {
        try {
            InputStream in = this.openStream(id);
            if (in == null) {
                return null;
            }
            Image image = Image.createImage(in);
            in.close();
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    // sprite id of animation type animType facing dir (0 = east, clockwise)
    public final short getPoseId(int animType, int dir)
    {
        return this.poseTable[(animType << 3) + (dir & 7)];
    }
}
