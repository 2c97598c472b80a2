package unnamed;

/** Values of GameCanvas.mode. */
public final class GameMode
{
    // the campaign is mode 0 (the default); free play opens every area
    public static final int FREE_PLAY = 1;
}
