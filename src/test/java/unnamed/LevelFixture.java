package unnamed;

/** The first mission loaded by the game's own loader in the headless game, in play state. */
final class LevelFixture
{
    static GameLevel open() throws Exception
    {
        GameCanvas canvas = HeadlessGame.pause();
        // Mission 1 is level index 0.
        canvas.level = 0;
        GameLevel level = new GameLevel(canvas, canvas.sprites);
        // 400 loading ticks of 50 ms, 20 s of game time, for the loader to finish.
        for (int i = 0; i < 400; i++) {
            level.updateLoading(50);
        }
        level.loadStage(false);               // the briefing closed: section 0
        Viewport v = level.tileMap.getLayer(level.levelIndex);
        for (int i = 0; i < v.getTriggerCount(); i++) {
            v.triggers[i * 7 + 4] = 1;        // no tutorial message stops the play
        }
        // State 3 is play, as CombatTest checks.
        level.setState3(3);
        return level;
    }

    /** Two 16.16 points three tiles apart on open ground with a clear line between them: x0, y0, x1, y1. */
    static int[] openGround(GameLevel level)
    {
        Viewport v = level.tileMap.getLayer(level.levelIndex);
        for (int ty = 1; ty < v.rows - 1; ty++) {
            // tx < columns - 4 keeps tx + 3 at most columns - 2, off the map edge. The border rows
            // and columns are skipped as well.
            for (int tx = 1; tx < v.columns - 4; tx++) {
                // The shift applies to the sum, giving the tile centre in 16.16.
                int x0 = v.tileToPixel(tx) + (v.tileSize >> 1) << 16;
                int x1 = v.tileToPixel(tx + 3) + (v.tileSize >> 1) << 16;
                int y = v.tileToPixel(ty) + (v.tileSize >> 1) << 16;
                if (open(v, tx, ty) && open(v, tx + 3, ty) && !v.isObstructed(x0, y, x1, y, 5)) {
                    return new int[] {x0, y, x1, y};
                }
            }
        }
        throw new AssertionError("no open ground");
    }

    private static boolean open(Viewport v, int tx, int ty)
    {
        // Open ground has flag 0 and no cover of kind 2 or 26.
        return v.flagAt(tx, ty) == 0 && v.coverDirection(tx, ty, 2) == -1 && v.coverDirection(tx, ty, 26) == -1;
    }

    /** Runs the player's own update for ms milliseconds. */
    static void run(Character player, int ms)
    {
        // ms is rounded up to whole 50 ms steps.
        for (int t = 0; t < ms; t += 50) {
            player.update(50);
        }
    }
}
