package unnamed;

/** Resource id and MIME index (SoundManager.MIME_TYPES) of each sound index. */
public final class SoundTable
{
    public static final short[] resourceIds = {
        25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38
    };

    // 3 = audio/midi
    public static final int[] formats = {
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3
    };
}
