package unnamed;

// Code tables that GameLevel.loadUnitStats reads the unit stats (resource 7) through
public final class Tables
{
    // animation row of Unit.frameTable (0..6), first value of a unit group
    public static final short[] animationRows = {0, 1, 2, 3, 4, 5, 6};

    // reaction time of a unit in ms (Unit.reactionTime), code = ms / 100
    public static final short[] reactionTimes = {0, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000};

    // unit type a spawner summons (Unit.summonType)
    public static final short[] summonTypes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
        16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29};
}
