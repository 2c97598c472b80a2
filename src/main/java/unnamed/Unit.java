/*
 * Drives one computer-controlled figure, such as a soldier, mounted gun, tower or spawner, through
 * a numeric state machine held in the inherited state and stateTime fields. reset must run before
 * loadStats: reset gives the unit its type and fresh animations, and loadStats then reads that
 * type's row of the shared stats table and picks the starting state. Each frame, update ticks
 * timers, rescans for a target every 500 ms, turns the unit, and then dispatches on state.
 * Tactical helpers (think, findFlankPath, takeCover, strafe, vaultOverCover, charge) only set
 * targetX/targetY or pathPoints and switch state. moveToward then walks there, and setState runs
 * the entry actions, calling refreshFrame and, for firing states, fire.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The constructor only hides the unit; it has no type, animations or stats until reset and
 * loadStats run.
 */
public final class Unit extends GameObject
{
    /**
     * Row of frameTable used by this unit; refreshFrame multiplies it by 22, the number of columns
     * per row.
     */
    private short frameRow;
    /**
     * Behaviour bits tested in this class: 0x1 spread shot, 0x2 rising-aim attack (states 15/16),
     * 0x4 and 0x8 sound choice, 0x10 may charge, 0x20 special stagger recovery, 0x40 stays near
     * cover, 0x80 may vault obstacles, 0x100 cover-seeking tactics.
     */
    private short flags;
    /**
     * Pixels; every comparison shifts it left by 16 to match 16.16 positions.
     */
    private short attackRange;
    private short sightRange;
    /**
     * For shooters, the percentage chance that a shot hits, tested against randomRange(0, 99).
     * Spawners reuse it as a pixel radius: they stop summoning while the player is that close.
     */
    private short accuracy;
    private short damage;
    private short fireDelayMin;
    private short fireDelayMax;
    /**
     * A hit makes the unit flinch only once damageTaken reaches this amount; smaller hits are
     * absorbed.
     */
    private short staggerThreshold;
    private short staggerTime;
    /**
     * Below this health a staggered unit panics (state 19) instead of returning to idle.
     */
    private short panicHealth;
    private short panicTimeMin;
    private short panicTimeMax;
    private short panicAttackChance;
    private short patrolPauseMin;
    private short patrolPauseMax;
    private short alertDelayMin;
    private short alertDelayMax;
    private short idleAnimMin;
    private short idleAnimMax;
    private short moveDelayMin;
    private short moveDelayMax;
    private short moveSpeed;
    /**
     * Milliseconds spent aiming before the first shot of a burst; aimTimeRepeat is used for each
     * later shot while burstCount is above zero.
     */
    private short aimTime;
    private short aimTimeRepeat;
    public short rangeBonus; // added to the aim spread shown on it
    public short reactionTime; // added to the player's aim time on it
    /**
     * Divisor for knockback in takeHit, so heavier units are pushed less by the same damage.
     */
    private short weight;
    /**
     * burstSize shots end in the wait state 14; burstLimit caps consecutive attacks in state 13
     * and is doubled to form the miss limit in think.
     */
    private short burstSize;
    private short burstLimit;
    /**
     * Unit type that a spawner creates through summonAlly in state 25.
     */
    private short summonType;
    /**
     * Milliseconds until the next attack is allowed. It only counts down while idle or for towers,
     * and fire resets it from the delay range.
     */
    private short fireCooldown;
    private short panicTime;
    private short patrolPause;
    /**
     * Zero means no pending alert, a positive value counts down, and a negative value means it
     * expired; think then calls activate.
     */
    private short alertTimer;
    private short idleAnimTimer;
    /**
     * shotCount is cleared only on entering state 14 and in activate, while burstCount is also
     * cleared on returning to idle.
     */
    private short shotCount;
    private short burstCount;
    private short missCount; //Consecutive miss count
    /**
     * Both toggles flip on each use, so hit and firing animations alternate between two variants.
     */
    private boolean hitAnimToggle;
    private boolean fireAnimToggle;
    /**
     * Set by a finisher hit; it makes the hit and death states pick the column-5 animation.
     */
    private boolean executed;
    /**
     * Column within this unit's frameTable row, set by setState and read by refreshFrame.
     */
    private short nextAnim;
    /**
     * Second animation drawn beneath pose in render, and turned with direction rather than
     * dirIndex.
     */
    private Animation overlay;
    /**
     * Facing (0..7) used for the main pose; the inherited direction can differ while moving, and
     * refreshFrame compares the two for the overlay.
     */
    private byte dirIndex;
    private boolean halfStep; //16dir half step
    /**
     * Milliseconds collected while a mounted gun aims off target; faceToward spends 250 of them
     * per half-step turn.
     */
    private short turnTimer;
    /**
     * True when the facing matches the wanted direction. fire never hits while it is false, and a
     * mounted gun then shoots along its barrel instead.
     */
    private boolean onTarget;
    private boolean showOverlay;
    /**
     * Set by setState for moving, charging and vaulting states; it feeds flanking and the overlay
     * column choice.
     */
    private boolean engaged;
    private boolean flanking;
    /**
     * When true and a target is seen, update turns the standing unit toward it. States that run
     * their own facing clear it.
     */
    private boolean idleFlag;
    private boolean hasTarget;
    public boolean canStrike; //Has a target in strike range?
    /**
     * Set on entering state 4 (charge). Idle, stagger and vault handling read it to continue the
     * attack, and idle clears it after acting.
     */
    private boolean commanded;
    private boolean circling;
    /**
     * Number of strafe moves still to make; evadeDir holds the last strafe direction code (bit 0
     * along the line, bit 1 reversed), or -1.
     */
    private short evadeSteps;
    private short evadeDir;
    /**
     * Set by push when the knockback sweep was stopped; it makes the death animation column 7.
     */
    private boolean blocked;
    /**
     * 16.16 world point the shot goes to; reset parks it at -1 << 16 on both axes.
     */
    private int aimX;
    private int aimY;
    /**
     * stateTime of the rising aim, saved so a later startAttack can resume state 15 where it left
     * off.
     */
    private int aimProgress;
    private int targetX; //Target X position
    private int targetY; //Target Y position
    /**
     * 16.16 landing point of a vault in progress (state 6).
     */
    private int vaultX;
    private int vaultY;
    /**
     * Index of the current node on routeId's node list; waypointStep is +1 or -1 and flips at
     * either end of a patrol.
     */
    private short routeNode;
    private short waypointStep;
    /**
     * Damage summed over hits absorbed without flinching. It resets only after a hit that staggers
     * or kills, so small hits add up to staggerThreshold.
     */
    private short damageTaken;
    /**
     * Milliseconds to stay in state 14, set on entering it: 3000 mounted, 0 for towers, otherwise
     * the pose duration.
     */
    private short waitLimit;
    /**
     * Shared timer: ranged units count to 300 ms before re-planning, 0x100 units count to 8000 ms
     * before summoning, and others count to 300 ms before a vault or charge.
     */
    private short tacticTimer;
    private short moveTimer;
    private short moveDelay;
    /**
     * Time since the last target scan; a new scan runs once it passes 500 ms.
     */
    private short scanTimer;
    private boolean dropsItem;
    /**
     * Movement collision box in pixels relative to the position, tested against the tile map; it
     * is separate from the inherited bbox used for hits.
     */
    public int offsetX;
    public int offsetY;
    public int boxWidth;
    public int boxHeight;
    /**
     * Pixel offset of the first anchor of the mounted base pose; refreshFrame shifts the box and
     * sprite by it.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Flat list of tile pairs (x, y) from map.findPath; pathIndex is the pair being walked to, or
     * -1 when no path is followed.
     */
    private int[] pathPoints;
    private short pathIndex;
    /**
     * Set when walking straight at the player; moveToward then stops once within 48 px (hostile)
     * or 16 px of the player.
     */
    private boolean repathPending;
    /**
     * Set while following a path to a chosen flank or cover tile. While it is set, ranged units
     * don't re-plan and flanking stays true. pathRetry marks a fallback destination that is not
     * retried until the player moves.
     */
    private boolean pathBlocked;
    private boolean pathRetry;
    /**
     * Player facing and 16.16 position recorded at the last flank plan, used to tell whether the
     * player has moved since.
     */
    private int lastPlayerFacing;
    private int lastPlayerX;
    private int lastPlayerY;
    public int targetIndex; //Target entity reference

    /**
     * Rows of cumulative roll thresholds for pickDrop, chosen through groupToDropRow. A roll of
     * 0..100 is checked against each column in turn.
     */
    public static final int[][] dropChances = {
        {70, 80, 80, 100, 100},
        {40, 60, 60, 100, 100},
        {40, 50, 60, 100, 100},
        {40, 50, 55, 95, 100},
        {20, 30, 35, 95, 100},
        {20, 30, 35, 95, 100},
        {0, 5, 15, 95, 100}
    };
    /**
     * Seven rows of 22 pose indices passed to getPoseId; -1 marks a column a row lacks. Columns
     * 0..17 are the nextAnim values set by setState, and 18..21 are overlay columns.
     */
    private static final short[] frameTable = {
            77,77,78,79,79,85,85,85,85,85,80,81,82,83,84,-1,-1,-1, 0, 1, 2,16,
            26,27,28,29,29,33,31,32,32,32,28,34,34,35,30,36,-1,37, 0, 1, 2,16,
            65,66,67,68,68,32,70,32,32,32,67,71,71,72,69,73,-1,37, 0, 1, 2,16,
            38,39,40,41,41,44,43,44,44,44,40,45,45,46,42,-1,-1,-1, 0, 1, 2,16,
            57,58,59,60,60,63,62,63,63,63,59,64,64,35,61,-1,-1,37, 0, 1, 2,16,
            47,48,49,50,50,53,52,53,53,53,49,54,54,55,51,-1,56,-1, 0, 1, 2,16,
            -1,-1,74,76,76,-1,-1,74,74,74,74,75,75,74,74,-1,-1,-1,-1,-1,-1,-1
    };
    /**
     * Indexed by the player's facing (0..7): findFlankPath replaces the facing with turnLeftTable
     * for type 18 and turnRightTable for type 19 before choosing offsets.
     */
    public final short[] turnLeftTable = {7, 0, 1, 2, 5, 6, 7, 0};
    public final short[] turnRightTable = {1, 2, 3, 4, 3, 4, 5, 6};
    // Tile offsets around the player, for straight and diagonal facings
    public final short[] moveDeltas = {2, 0, 2, -1, 2, 1, 1, -2, 1, 2, 0, -2, 0, 2, 1, -1,
    1, 1, 1, 0, 0, -1, 0, 1, -1, 0};
    /**
     * 14 (x, y) pairs used the same way when the facing is odd.
     */
    public final short[] diagDeltas = {2, 2, 2, 1, 1, 2, 2, 0, 0, 2, 2, -1, -1, 2, 1, 1,
    1, 0, 0, 1, 1, 0, 0, 1, 0, -1, -1, 0};

    @Override
    public final boolean isDead()
    {
        // State 22 is the removed state; setState deactivates the unit on entering it.
        return state == 22;
    }

    @Override
    public final boolean isHurt()
    {
        return state == 21;
    }

    /**
     * True in panic (19) or dying (21), or in the hit state 17 once health is below panicHealth.
     */
    public final boolean isPanicking()
    {
        if (state != 19 && (state != 17 || health >= panicHealth) && !isHurt()) {
            return false;
        }
        return true;
    }

    public final int getWaitTime()
    {
        // Only the wait state 14 has a wait time; every other state reports 0.
        if (state == 14) {
            return waitLimit;
        }
        return 0;
    }

    public final boolean isFleeing()
    {
        // State 23 is entered by setHidden(true); render draws nothing in it.
        return state == 23;
    }

    /**
     * Maps a type id to its stats group. loadStats multiplies the group by 33 to find the unit's
     * row in the stats table, and pickDrop passes the group to groupToDropRow. Unlisted types use
     * group 0.
     */
    private static int typeToGroup(int type)
    {
        switch (type) {
            case 3: return 1;
            case 4:
            case 71:
            case 72: return 2;
            case 6: return 3;
            case 7:
            case 59:
            case 60:
            case 61:
            case 62: return 4;
            case 8:
            case 63:
            case 64:
            case 65:
            case 66: return 5;
            case 9:
            case 67:
            case 68:
            case 69:
            case 70: return 6;
            case 10: return 7;
            case 11: return 8;
            case 12:
            case 13:
            case 14: return 9;
            case 15:
            case 16:
            case 77:
            case 78: return 11;
            case 17:
            case 79:
            case 80: return 12;
            case 18:
            case 19: return 13;
            case 20:
            case 22: return 14;
            case 21: return 15;
            case 23: return 16;
            case 24: return 17;
            case 25: return 18;
            case 26: return 19;
            case 27: return 20;
            case 28: return 21;
            case 29: return 22;
            case 36: return 10;
            default: return 0;
        }
    }

    /**
     * Unlisted groups fall to row 1. For example, type 7 is group 4, which gives row 2.
     */
    private static int groupToDropRow(int group)
    {
        switch (group) {
            case 2:
            case 17:
            case 19:
            case 21: return 0;
            case 4:
            case 20: return 2;
            case 5: return 3;
            case 6: return 4;
            case 7: return 5;
            case 8: return 6;
            default: return 1;
        }
    }

    /**
     * Rolls 0..100 and walks the cumulative thresholds. Type 3 is group 1, which falls to row 1
     * {40, 60, 60, 100, 100}. A roll of 50 fails <= 40 and passes < 60, giving -10. A roll of 60
     * skips to column 3 and gives -25 while missionCoins is under the cap, else -28.
     */
    private int pickDrop()
    {
        int roll = GameCanvas.getInstance().randomRange(0, 100);
        int[] threshold = dropChances[groupToDropRow(typeToGroup(typeId))];

        if (roll <= threshold[0]) {
            return -24;
        }
        if (roll < threshold[1]) {
            return -10;
        }
        if (roll < threshold[2]) {
            return -12;
        }
        // The coin cap is 10 + currentSlot * 10 / 2, so slot 2 allows -25 only while fewer than 20
        // coins were collected.
        if (roll < threshold[3] && GameScreen.missionCoins < 10 + GameCanvas.getInstance().currentSlot * 10 / 2) {
            return -25;
        }
        return -28;
    }

    public final boolean isRanged()
    {
        // Types 18 and 19 use the flanking branch of think and re-plan after each waypoint.
        if (typeId != 18 && typeId != 19) {
            return false;
        }
        return true;
    }

    public final boolean isPatrolling()
    {
        // A route without a trigger walks back and forth forever, unless the unit is ranged or
        // uses 0x100 cover tactics, which use routeId as their node list.
        if (routeId != -1 && triggerId == -1 && !isRanged() && (flags & 0x100) == 0) {
            return true;
        }
        return false;
    }

    public final boolean isStranded()
    {
        // A trigger but no route: activate sends such a unit to charge the player.
        if (routeId == -1 && triggerId != -1 && isHostile() && !isTower()) {
            return true;
        }
        return false;
    }

    public final boolean hasRoute()
    {
        // Route plus trigger is a scripted walk: activate starts it at node 0, and moveToward
        // forgets the route once its end is reached.
        if (routeId != -1 && triggerId != -1) {
            return true;
        }
        return false;
    }

    public Unit()
    {
        visible = false;
    }

    public final void reset(int type)
    {
        typeId = (short) type;
        // Spawners start dormant in state 24 and stay invisible; everything else starts idle.
        state = isSpawner() ? 24 : 0;
        stateTime = 0;
        pose = level.spriteSheet.newAnimation();
        overlay = level.spriteSheet.newAnimation();
        spriteOffsetX = 0;
        // -1638400 is -25 << 16: the sprite is drawn 25 px above the position.
        spriteOffsetY = -1638400;
        visible = !isSpawner();
        idleFlag = true;
        fireCooldown = 0;
        panicTime = 0;
        patrolPause = 0;
        alertTimer = 0;
        damageTaken = 0;
        canStrike = false;
        hasTarget = false;
        engaged = false;
        commanded = false;
        circling = false;
        evadeSteps = 0;
        evadeDir = -1;
        blocked = false;
        // Animations and timers restart here; loadStats later sets the real facing and health.
        dirIndex = direction;
        anchorX = 0;
        anchorY = 0;
        setLift(0);
        targetIndex = -1;
        // -65536 is -1 << 16, an aim point off the map until aimAtTarget sets one.
        aimX = -65536;
        aimY = -65536;
        routeNode = -1;
        waypointStep = 1;
        burstCount = 0;
        missCount = 0;
        shotCount = 0;
        scanTimer = 0;
        tacticTimer = 0;
        moveTimer = 0;
        pathIndex = -1;
        pathPoints = null;
        repathPending = false;
        pathBlocked = false;
        pathRetry = false;
        lastPlayerFacing = -1;
        lastPlayerX = -1;
        lastPlayerY = -1;
        onTarget = true;
        turnTimer = 0;
        routeId = -1;
        triggerId = -1;
        dropsItem = false;
        // Towers get a wide, short hit box; other units get a 16 by 34 box standing on the
        // position.
        if (isTower()) {
            setBox(-50, -32, 100, 32);
        } else {
            setBox(-8, -34, 16, 34);
        }
        offsetX = -7;
        offsetY = -4;
        boxWidth = 14;
        boxHeight = 10;
    }

    /**
     * Reads the 33 shorts of the unit's group in a fixed order, then scales them by currentSlot
     * with integer maths. With slot 2, maxHealth 100 becomes 150, damage 10 becomes 20,
     * fireDelayMin drops by 400 ms, moveSpeed 50 becomes 60 (50 / 5 * 2 / 2 = 10 extra), and
     * accuracy 60 becomes 75.
     */
    public final void loadStats(short[] stats)
    {
        // d walks through the row; the reads below must keep the table's column order.
        int d = typeToGroup(typeId) * 33;
        int playerLevel = GameCanvas.getInstance().currentSlot;
        frameRow = stats[d++];
        flags = stats[d++];
        maxHealth = stats[d++];
        maxHealth += maxHealth * playerLevel / 4;
        health = maxHealth;
        attackRange = stats[d++];
        sightRange = stats[d++];
        accuracy = stats[d++];
        damage = stats[d++];
        fireDelayMin = stats[d++];
        fireDelayMax = stats[d++];
        staggerThreshold = stats[d++];
        staggerTime = stats[d++];
        panicHealth = stats[d++];
        panicTimeMin = stats[d++];
        panicTimeMax = stats[d++];
        panicAttackChance = stats[d++];
        patrolPauseMin = stats[d++];
        patrolPauseMax = stats[d++];
        alertDelayMin = stats[d++];
        alertDelayMax = stats[d++];
        idleAnimMin = stats[d++];
        idleAnimMax = stats[d++];
        moveDelayMin = stats[d++];
        moveDelayMax = stats[d++];
        moveSpeed = stats[d++];
        damage += damage * playerLevel / 2;
        fireDelayMin -= playerLevel * 200;
        panicTimeMin -= playerLevel * 300;
        // moveSpeed / 5 is taken first, so speeds under 5 gain nothing.
        moveSpeed += moveSpeed / 5 * playerLevel / 2;
        accuracy += accuracy * playerLevel / 8;
        // Facing from the table, which these type ids override with a fixed facing.
        short dir = stats[d++];
        switch (typeId)
        {
            case 55:
            case 59:
            case 63:
            case 67:
                dir = 2;
                break;
            case 56:
            case 60:
            case 64:
            case 68:
                dir = 6;
                break;
            case 57:
            case 61:
            case 65:
            case 69:
            case 71:
            case 77:
            case 79:
                dir = 0;
                break;
            case 58:
            case 62:
            case 66:
            case 70:
            case 72:
            case 78:
            case 80:
                dir = 4;
                break;
            default:
                break;
        }
        aimTime = stats[d++];
        aimTimeRepeat = stats[d++];
        rangeBonus = stats[d++];
        weight = stats[d++];
        burstSize = stats[d++];
        burstLimit = stats[d++];
        reactionTime = stats[d++];
        // The last read uses d without advancing it, the 33rd value of the group.
        summonType = stats[d];
        idleAnimTimer = (short) rangeFrom(idleAnimMin, idleAnimMax);
        moveDelay = (short) rangeFrom(moveDelayMin, moveDelayMax);
        aimProgress = 0;
        hitAnimToggle = ((GameScreen) level).canvas.randomRange(0, 1) == 0;
        fireAnimToggle = ((GameScreen) level).canvas.randomRange(0, 1) == 0;
        executed = false;
        showOverlay = true;
        nextAnim = 10;
        // Aim times shrink by one eighth per slot, for example 800 ms at slot 2 gives 800 - 200 =
        // 600.
        aimTime -= aimTime * playerLevel / 8;
        aimTimeRepeat -= aimTimeRepeat * playerLevel / 8;
        // Type 16 with a route waits hidden in state 1 until activate starts the walk; setState
        // makes it visible when it leaves state 1.
        if (typeId == 16 && hasRoute()) {
            state = 1;
            idleFlag = false;
            visible = false;
        }
        // Type 5 waits in state 9 until the player is within 80 px; types 71 and 72 wait in state
        // 8.
        if (typeId == 5) {
            state = 9;
            showOverlay = false;
        }
        if (typeId == 71 || typeId == 72) {
            state = 8;
            nextAnim = 15;
            showOverlay = false;
            idleFlag = false;
        }
        // Making dirIndex and direction differ from dir ensures both setters below see a change
        // and each runs refreshFrame.
        dirIndex = (byte) ((dir + 1) % 8);
        direction = dirIndex;
        halfStep = false;
        setDirectionIfChanged((byte) dir);
        setDirection((byte) dir);
        refreshFrame();
        if (isMounted()) {
            setLift(30);
        }
        // With the target equal to its own position, moveToward has no distance to cover, so
        // towers don't drift.
        targetX = posX;
        targetY = posY;
        // Type 22 brings a type 2 ally on load; summonAlly also points targetIndex at it.
        if (typeId == 22) {
            summonAlly(2);
        }
        active = true;
    }

    public final void deactivate()
    {
        active = false;
    }

    /**
     * Per-frame tick. Spawners skip timers, targeting and facing and only run the state switch.
     * Other units update timers and target flags first, then turn, then advance the animations
     * before the switch acts on the fresh flags.
     */
    public final void update(int delta)
    {
        Viewport map = level.tileMap.getLayer(level.levelIndex);
        stateTime += delta;

        if (!isSpawner())
        {
            // A unit standing where the level reports a collision side is put straight into the
            // dying state.
            if (state != 21 && state != 22 && level.getCollisionSide(posX, posY, this) != 0)
            {
                setState(21);
                return;
            }

            // The cooldown freezes while moving or aiming, except for towers.
            if (fireCooldown > 0 && (state == 0 || isTower()))
            {
                fireCooldown -= (short) delta;
            }

            if (patrolPause > 0)
            {
                patrolPause -= (short) delta;
            }

            if (alertTimer > 0)
            {
                alertTimer -= (short) delta;
                // A countdown landing exactly on 0 is set to -1, so that 0 keeps meaning no alert
                // and think still sees the expiry.
                if (alertTimer == 0)
                {
                    alertTimer = -1;
                }
            }

            GameObject tgt = getTarget();

            if (scanTimer <= 500)
            {
                scanTimer += (short) delta;
            }

            // No rescan while aiming (12) or in the rising aim (15), so the target can't change
            // mid-aim.
            if (scanTimer > 500 && state != 12 && state != 15)
            {
                scanTimer = 0;
                boolean hadBefore = tgt != null;
                findNearestEnemy();
                tgt = getTarget();

                // Re-picks the walking animation when a target is gained or lost during a walk.
                if (hadBefore != (tgt != null) && state == 2)
                {
                    refreshFrame();
                }
            }

            if (tgt == null)
            {
                hasTarget = false;
                canStrike = false;
                flanking = engaged;
            }
            else
            {
                // Seen means within sightRange and visible through canSee. Strike range also needs
                // mounted guns and towers to have the target inside their firing arc.
                hasTarget = isNear(tgt, sightRange << 16) && canSee(tgt);

                if (hasTarget && (!isMounted() && !isTower() || isInFacing(tgt.posX, tgt.posY)))
                {
                    canStrike = isNear(tgt, attackRange << 16);
                }
                else
                {
                    canStrike = false;
                }

                flanking = engaged && (pathBlocked || isRanged());
            }

            // Vaulting faces the landing point. Standing states face a seen target only when
            // idleFlag allows. Moving states 3-5 aim at a seen target while setMoveDirection sets
            // direction to the path. A walk in state 2 or without a target faces the destination.
            if (state == 6)
            {
                faceToward(vaultX, vaultY);
                setDirection(dirIndex);
            }
            else if (state != 2 && state != 3 && state != 4 && state != 5)
            {
                if (idleFlag && hasTarget)
                {
                    faceTarget(tgt);
                    setDirection(dirIndex);
                }
            }
            else if (hasTarget && state != 2)
            {
                faceTarget(tgt);
                setMoveDirection(targetX, targetY);
            }
            else
            {
                faceToward(targetX, targetY);
                setDirection(dirIndex);
            }

            pose.update(delta);
            if (showOverlay)
            {
                overlay.update(delta);
            }
        }

        // Towers glide toward a set target position outside the state switch.
        if (isTower() && !isHurt() && !isDead() && (targetX != posX || targetY != posY))
        {
            moveToward(delta);
        }

        if (isMounted())
        {
            GameObject player = level.player;

            // 4194304 is 64 << 16: a gun leaves its mount once the player is within 64 px and out
            // of its line of sight.
            if (isNear(player, 4194304) && !hasLineOfSight(player.posX, player.posY))
            {
                dismount();
                return;
            }
        }

        // 900 is 30 squared: a hostile unit within 30 px of the player gets a level slot, unless
        // it is already the selected one.
        if (this != level.getSelectedObject() && isHostile() && state != 21 && state != 22)
        {
            int dx = Math.abs(level.player.posX - posX >> 16);
            int dy = Math.abs(level.player.posY - posY >> 16);

            if (dx * dx + dy * dy < 900)
            {
                level.targetIndex = level.registerUnitSlot(this);
            }
        }

        switch (state)
        {
            case 0:
            {
                GameObject tgt = getTarget();

                // Commanded units, or route units on a node, act before ordinary idle thinking. If
                // the unit lacks both patrol and route, or has a target that isn't the player, or
                // the player is exposed outside battle, a commanded unit attacks or strafes.
                // Otherwise it heads to the nearest route node.
                if (commanded || hasRoute() && routeNode != -1)
                {
                    if (!isPatrolling() && !hasRoute() || tgt != null && (tgt.typeId != 1 || !tgt.isCoveredFrom(posX, posY) && !level.isBattleState()))
                    {
                        if (commanded)
                        {
                            if (canStrike)
                            {
                                startAttack();
                            }
                            else
                            {
                                strafe();
                            }

                            commanded = false;
                            return;
                        }
                    }
                    else
                    {
                        int count = map.nodeCount(routeId);
                        int best = -1;
                        int bestIndex = -1;

                        for (int k = 0; k < count; k++)
                        {
                            int dx = (posX >> 16) - map.nodeX(routeId, k);
                            int dy = (posY >> 16) - map.nodeY(routeId, k);
                            int dist = dx * dx + dy * dy;

                            // 225 is 15 squared: nodes within 15 px are skipped, so the unit picks
                            // a node it must actually walk to.
                            if ((best == -1 || dist < best) && dist > 225)
                            {
                                best = dist;
                                bestIndex = k;
                            }
                        }

                        if (bestIndex != -1)
                        {
                            selectWaypoint(bestIndex);
                            setState(3);
                            commanded = false;
                            return;
                        }
                    }
                }

                // think returns true when it already changed the state.
                if (think(delta, true))
                {
                    return;
                }

                // 5242880 is 80 << 16: patrols continue while no target is within 80 px. With 4
                // nodes, reaching node 3 flips the step to -1 and heads for node 2.
                if (isPatrolling() && patrolPause <= 0 && (tgt == null || !isNear(tgt, 5242880)))
                {
                    if (routeNode == 0)
                    {
                        waypointStep = 1;
                    }
                    else if (routeNode == map.nodeCount(routeId) - 1)
                    {
                        waypointStep = -1;
                    }

                    selectWaypoint(routeNode + waypointStep);
                    setState(2);
                    return;
                }

                if (canStrike && fireCooldown <= 0)
                {
                    startAttack();
                    return;
                }

                if (!isMounted() && !isTower())
                {
                    // Same exact-zero-to-minus-one rule as alertTimer, so a fresh idle animation
                    // starts once the timer goes negative.
                    if (idleAnimTimer > 0)
                    {
                        idleAnimTimer -= (short) delta;
                        if (idleAnimTimer == 0)
                        {
                            idleAnimTimer = -1;
                        }
                    }

                    if (!hasTarget && idleAnimTimer < 0)
                    {
                        idleAnimTimer = (short) rangeFrom(idleAnimMin, idleAnimMax);
                        setState(7);
                        return;
                    }
                }

                return;
            }
            case 1:
                // A hidden route unit only thinks, which lets an expired alert activate it.
                think(delta, true);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Towers never walk in the moving states; they just fire when ready.
                if (isTower())
                {
                    if (canStrike && fireCooldown <= 0)
                    {
                        startAttack();
                    }

                    return;
                }

                moveToward(delta);
                return;
            case 7:
                if (think(delta, true))
                {
                    return;
                }

                // The idle animation plays out, but is cut short after 800 ms once the unit can
                // strike.
                if (pose.running && (!canStrike || stateTime <= 800))
                {
                    return;
                }

                setState(0);
                return;
            case 8:
                // Dormant until the player is within 80 px.
                if (isNear(level.player, 5242880))
                {
                    setState(0);
                }

                return;
            case 9:
                if (isNear(level.player, 5242880))
                {
                    setState(10);
                }

                return;
            case 10:
                // After 250 ms in state 10 the unit becomes a normal idle unit.
                if (stateTime >= 250)
                {
                    setState(0);
                }

                return;
            case 11:
                // Summoning (state 11) is advanced only by updateSummon.
                return;
            case 12:
            {
                boolean hasAim = getTarget() != null;

                // A mounted gun collects turn time only while aiming off target; otherwise the
                // time is reset, so the next turn always waits a full 250 ms.
                if (isMounted())
                {
                    if (hasAim && !onTarget)
                    {
                        turnTimer += (short) delta;
                    }
                    else
                    {
                        turnTimer = 0;
                    }
                }

                short limit = burstCount == 0 ? aimTime : aimTimeRepeat;

                // When the aim time runs out the unit fires if it still has a target, otherwise it
                // gives up.
                if (stateTime > limit)
                {
                    if (hasAim)
                    {
                        setState(13);
                        return;
                    }

                    setState(0);
                    return;
                }

                if (hasAim)
                {
                    aimAtTarget();
                    return;
                }

                setState(0);
                return;
            }
            case 13:
                // Waits for the firing animation. think(delta, false) keeps its timers running but
                // may not act.
                if (!pose.running)
                {
                    // A full burst goes to the wait state; otherwise another shot follows while
                    // burstCount is under burstLimit and the target is in range.
                    if (shotCount >= burstSize)
                    {
                        setState(14);
                        return;
                    }

                    if (burstCount < burstLimit && canStrike)
                    {
                        startAttack();
                        return;
                    }

                    if (think(delta, true))
                    {
                        return;
                    }

                    setState(0);
                    return;
                }

                think(delta, false);
                return;
            case 14:
                // Once waitLimit has passed, thinking may start a new tactic before falling back
                // to idle.
                if (stateTime >= waitLimit)
                {
                    if (think(delta, true))
                    {
                        return;
                    }

                    setState(0);
                    return;
                }

                think(delta, false);
                return;
            case 15:
            case 16:
            {
                // Rising aim. With limit 1000, riseTime is 750 and half is 500. progress is the
                // previous frame's time, read before state 15 overwrites aimProgress.
                short limit = burstCount == 0 ? aimTime : aimTimeRepeat;
                int riseTime = limit * 3 / 4;
                int progress = aimProgress;
                int half = limit >> 1;

                if (state == 15)
                {
                    aimProgress = stateTime;
                    GameObject tgt = getTarget();

                    if (tgt == null)
                    {
                        aimProgress = 0;
                        setState(0);
                        return;
                    }

                    // Losing strike range, or the target taking cover after half the aim, cancels
                    // the shot: the cooldown restarts and state 16 lets the aim fade for 500 ms.
                    if (!canStrike || progress > half && tgt.isCoveredFrom(posX, posY))
                    {
                        fireCooldown = (short) rangeFrom(fireDelayMin, fireDelayMax);
                        setState(16);
                        return;
                    }

                    aimAtTarget();

                    if (stateTime > limit)
                    {
                        aimProgress = 0;
                        setState(13);
                        return;
                    }
                }
                else if (stateTime > 500)
                {
                    aimProgress = 0;
                    setState(0);
                    return;
                }

                int spread;
                int angle;

                // The aim point slides from the unit's own sprite origin toward the target as
                // stateTime covers riseTime.
                if (progress < riseTime)
                {
                    if (state == 15)
                    {
                        int originX = posX + spriteOffsetX;
                        int originY = posY + spriteOffsetY;
                        int dx = aimX - originX;
                        int dy = aimY - originY;
                        int step = MathUtil.fraction(0, riseTime, stateTime);
                        aimX = originX + MathUtil.mul(dx, step);
                        aimY = originY + MathUtil.mul(dy, step);
                    }

                    // During the rise the spread grows from 4 to 24, so progress 375 of 750 gives
                    // 14, and the angle sweeps from 0 to -PI. After the rise the spread shrinks to
                    // 12: progress 875 gives 24 - 12 * 125 / 250 = 18.
                    spread = 4 + 20 * progress / riseTime;
                    angle = -(MathUtil.PI * progress / riseTime);
                }
                else
                {
                    spread = 24 - 12 * (progress - riseTime) / (limit - riseTime);
                    angle = MathUtil.PI;
                }

                // While fading, the spread is negated and moves toward 35, and the angle returns
                // to 0 over 500 ms.
                if (state == 16)
                {
                    spread = -(spread + (35 - spread) * stateTime / 500);
                    angle -= angle * stateTime / 500;
                }

                level.queueRect(spread, angle, aimX >> 16, aimY >> 16);
                return;
            }
            case 17:
                // The hit state falls through to the shared animation-end check below the switch.
                break;
            case 18:
                // After staggerTime the unit keeps charging if it was, panics when weak, or
                // returns to idle or its interrupted walk.
                if (stateTime >= staggerTime)
                {
                    if (commanded && targetIndex == -2)
                    {
                        charge();
                        return;
                    }

                    if (health < panicHealth)
                    {
                        setState(19);
                        return;
                    }

                    if ((flags & 0x20) != 0)
                    {
                        GameObject tgt = getTarget();

                        // 0x20 units behind cover from their target restart the fire cooldown
                        // before going idle.
                        if (tgt != null && isCoveredFrom(tgt.posX, tgt.posY))
                        {
                            fireCooldown = (short) rangeFrom(fireDelayMin, fireDelayMax);
                        }

                        setState(0);
                        return;
                    }

                    // 0x100 units still short of their target position resume walking.
                    if ((flags & 0x100) != 0 && (targetX != posX || targetY != posY))
                    {
                        setState(2);
                        return;
                    }

                    setState(0);
                    return;
                }

                return;
            case 19:
                if (stateTime > panicTime)
                {
                    // After panicTime, panicAttackChance percent of units able to strike the
                    // player charge; the rest go idle.
                    if (canStrike && ((GameScreen) level).canvas.randomRange(0, 99) < panicAttackChance && targetIndex == -2)
                    {
                        charge();
                        break;
                    }

                    setState(0);
                }

                break;
            case 20:
            {
                // State 20: the unit is held by the player.
                Character player = level.player;

                // The player's finished action deals 600 damage, usually killing the unit, which
                // then counts toward the finish medal.
                if (player.isHurtFinished())
                {
                    takeHit(600, 0, player);
                }

                if (isHurt())
                {
                    int slot = GameCanvas.getInstance().currentSlot;

                    if (++GameScreen.finishCounts[slot] >= GameScreen.finishGoals[slot])
                    {
                        level.awardMedal(1 + slot * 5);
                        return;
                    }

                    return;
                }

                if (!player.isHurt())
                {
                    // Released alive: stateTime is set to panicTime after setState clears it, so
                    // the panic ends on the next update.
                    setState(19);
                    stateTime = panicTime;
                    return;
                }

                return;
            }
            case 21:
                // The unit is removed when its death animation finishes.
                if (!pose.running)
                {
                    setState(22);
                    return;
                }

                return;
            case 22:
                return;
            case 23:
                return;
            case 24:
                // A dormant spawner wakes when untriggered and the player is within attackRange;
                // type 22 never wakes this way.
                if (triggerId == -1 && isNear(level.player, attackRange << 16) && typeId != 22)
                {
                    setState(25);
                }

                return;
            case 25:
            {
                // An untriggered spawner sleeps again when the player leaves attackRange.
                if (triggerId == -1 && !isNear(level.player, attackRange << 16))
                {
                    setState(24);
                    return;
                }

                GameObject tgt = getTarget();

                // Health counts the summons left, -1 meaning no limit. Nothing is summoned while
                // the last summon is alive or the player is within accuracy pixels. A spawner with
                // health 3 is removed after its third summon.
                if (health != -1 && health <= 0 || tgt != null && tgt.active || isNear(level.player, accuracy << 16))
                {
                    return;
                }

                if (fireCooldown <= 0)
                {
                    fireCooldown = (short) rangeFrom(fireDelayMin, fireDelayMax);
                    summonAlly(summonType);

                    if (health != -1)
                    {
                        health--;
                    }

                    if (health == 0)
                    {
                        setState(22);
                        return;
                    }

                    return;
                }

                fireCooldown -= (short) delta;
                return;
            }
            default:
                return;
        }

        // Stagger and panic states end when their animation finishes
        if (!pose.running)
        {
            // A unit whose health is used up dies instead of recovering.
            if (health <= 0)
            {
                setState(21);
                return;
            }

            setState(18);
        }
    }

    /**
     * Runs the summon state separately from update. When the animation ends, every active type 22
     * unit without a live summon creates one random type from the list. The level target taken in
     * think is then released.
     */
    public final void updateSummon(int delta)
    {
        if (state == 11) {
            pose.update(delta);
            if (showOverlay) {
                overlay.update(delta);
            }
            if (!pose.running) {
                int[] types = {2, 2, 3, 3, 7, 9};
                Unit[] effects = level.effects;
                for (int idx = 0; idx < effects.length; idx++) {
                    Unit unit = effects[idx];
                    if (unit.active && unit.typeId == 22 && unit.getTarget() == null) {
                        unit.summonAlly(types[((GameScreen) level).canvas.randomRange(0, 5)]);
                    }
                }
                level.setTarget(null);
                setState(0);
            }
        }
    }

    public final void moveToward(int delta)
    {
        Viewport map = level.tileMap.getLayer(level.levelIndex);
        GameObject tgt = getTarget();

        // A unit walking its route or patrol (state 2) switches to charging once it sees the
        // player, unless it can already strike from 40 to 80 px. Everything else takes the normal
        // movement step.
        if (!hasRoute() && !isPatrolling() || state != 2 || !hasTarget || tgt == null || tgt.typeId != 1
                || canStrike && isNear(tgt, 5242880) && !isNear(tgt, 2621440))
        {
            // A charge turns into a moving attack (state 5) once it has run 200 ms and the target
            // is in range.
            if (state == 4 && stateTime > 200 && canStrike)
            {
                setState(5);
            }
            else if (state == 6 && pose.frame > 0)
            {
                setLift(30);
            }

            int reach = isHostile() ? 48 : 16;

            // Charges stop just inside 48 px of the player for hostile units, 16 px otherwise, by
            // making the current position the target.
            if (repathPending && isNear(level.player, reach - 1 << 16))
            {
                repathPending = false;
                targetX = posX;
                targetY = posY;
            }

            int destX;
            int destY;

            if (state == 6)
            {
                destX = vaultX;
                destY = vaultY;
            }
            else
            {
                destX = targetX;
                destY = targetY;
            }

            boolean arrived = false;
            boolean stuck = false;
            int dx = destX - posX >> 8;
            int dy = destY - posY >> 8;
            int distance;
            int nextX;
            int nextY;

            // dx and dy are in 1/256 pixels, so a length of 256 or less means within one pixel:
            // the unit snaps onto the destination.
            if ((distance = MathUtil.length(dx, dy)) <= 256)
            {
                nextX = destX;
                nextY = destY;
                arrived = true;
            }
            else
            {
                int dirX = MathUtil.div(dx << 8, distance << 8);
                int dirY = MathUtil.div(dy << 8, distance << 8);
                // Vault length is (18 + boxWidth) pixels in 16.16, 32 px with the default width of
                // 14.
                int hop = 18 + boxWidth << 16;
                int speed = moveSpeed;

                if (state == 6)
                {
                    if (pose.frame <= 0 && dirX == 0)
                    {
                        return;
                    }

                    // Vaults last 400 ms vertically and 550 ms otherwise: a 32 px hop gives 80 or
                    // 58.
                    speed = 1000 * (hop >> 16) / (dirX == 0 ? 400 : 550);
                }

                // 65536000 is 1000 << 16, so each step scales with delta in milliseconds times
                // speed.
                int stepX = MathUtil.div(dirX * delta * speed, 65536000);
                int stepY = MathUtil.div(dirY * delta * speed, 65536000);
                int startX = posX;
                int startY = posY;
                nextX = startX + stepX;
                nextY = startY + stepY;

                // A step into a collision side stops the unit where it is and counts as stuck.
                if (level.getCollisionSide(nextX, nextY, this) != 0)
                {
                    nextX = startX;
                    nextY = startY;
                    arrived = true;
                    stuck = true;
                }

                // Each axis is clamped so the step can't overshoot the destination.
                if (dirX < 0 && nextX < destX || dirX > 0 && nextX > destX)
                {
                    nextX = destX;
                }

                if (dirY < 0 && nextY < destY || dirY > 0 && nextY > destY)
                {
                    nextY = destY;
                }

                if (nextX == destX && nextY == destY)
                {
                    arrived = true;
                }

                // When the box would hit the tile map, 0x80 units first try to vault the width of
                // one hop. They try the main axis, then the other, and need a free landing spot,
                // the mask-26 test to pass at the current spot, and an unblocked level path.
                if (!arrived && !stuck && state != 6 && map.collides((nextX >> 16) + offsetX, (nextY >> 16) + offsetY, boxWidth, boxHeight, 1))
                {
                    if ((flags & 0x80) != 0)
                    {
                        boolean alongX = Math.abs(dirX) > Math.abs(dirY);

                        for (int attempt = 0; attempt < 2; attempt++)
                        {
                            int landX;
                            int landY;

                            if (alongX)
                            {
                                landX = nextX + hop * (dirX < 0 ? -1 : 1);
                                landY = nextY;
                            }
                            else
                            {
                                landX = nextX;
                                landY = nextY + hop * (dirY < 0 ? -1 : 1);
                            }

                            alongX = !alongX;

                            if (!map.collides((landX >> 16) + offsetX, (landY >> 16) + offsetY, boxWidth, boxHeight, 1)
                                    && map.collides((nextX >> 16) + offsetX, (nextY >> 16) + offsetY, boxWidth, boxHeight, 26)
                                    && !level.isPathBlocked(nextX, nextY, landX, landY, null))
                            {
                                vaultX = landX;
                                vaultY = landY;
                                setState(6);
                                setPosition(nextX, nextY);
                                return;
                            }
                        }
                    }

                    // A blocked step without a vault stops the unit as stuck.
                    nextX = startX;
                    nextY = startY;
                    arrived = true;
                    stuck = true;
                }
            }

            setPosition(nextX, nextY);
            blocked = false;

            if (arrived || stuck)
            {
                // Landing ends the vault: the lift drops, and the unit either keeps charging the
                // player or resumes walking.
                if (state == 6)
                {
                    setLift(0);

                    if (commanded && tgt != null && targetIndex == -2)
                    {
                        charge();
                        return;
                    }

                    setState(2);
                    return;
                }

                if (pathIndex != -1)
                {
                    int waypoints = pathPoints.length >> 1;

                    // Intermediate waypoints lead on, but ranged units re-plan from each one. A
                    // stuck unit, or the last waypoint, ends the path.
                    if (!stuck && pathIndex < waypoints - 1)
                    {
                        if (isRanged())
                        {
                            findFlankPath();
                            return;
                        }

                        moveToWaypoint(pathIndex + 1);
                        return;
                    }

                    pathIndex = -1;
                    pathPoints = null;

                    if ((flags & 0x100) != 0)
                    {
                        // 0x100 units arriving at a chosen cover tile attack only 25% of the time,
                        // otherwise always. Failing that they seek cover if exposed, then idle.
                        if (burstCount < burstLimit && canStrike && (!pathBlocked || ((GameScreen) level).canvas.randomRange(0, 99) < 25))
                        {
                            startAttack();
                            return;
                        }

                        if (!isInCover())
                        {
                            takeCover(false);
                            return;
                        }

                        setState(0);
                        return;
                    }

                    setState(0);
                    return;
                }

                if (routeNode != -1 && !commanded)
                {
                    // A scripted route advances to the next node and is forgotten at its end,
                    // while a patrol pauses for a random time at each node.
                    if (hasRoute() && (waypointStep > 0 && routeNode < map.nodeCount(routeId) - 1 || waypointStep < 0 && routeNode > 0))
                    {
                        selectWaypoint(routeNode + waypointStep);
                        return;
                    }

                    if (hasRoute())
                    {
                        routeId = -1;
                        triggerId = -1;
                        routeNode = -1;
                    }
                    else if (isPatrolling())
                    {
                        patrolPause = (short) rangeFrom(patrolPauseMin, patrolPauseMax);
                    }

                    setState(0);
                    return;
                }

                // A scripted walk that gets stuck abandons the route.
                if (hasRoute() && stuck)
                {
                    routeId = -1;
                    triggerId = -1;
                    routeNode = -1;
                    return;
                }

                setState(0);
            }

            return;
        }

        // Reached only when the patrol or route walker spotted the player.
        charge();
    }

    public final void render(Graphics graphics)
    {
        // Hidden units draw nothing.
        if (state == 23) {
            return;
        }

        Viewport map = level.tileMap.getLayer(level.levelIndex);
        int scrollX = map.scrollX >> 16;
        int scrollY = map.scrollY >> 16;
        // Screen position in pixels: the integer part of the world position minus the scroll, plus
        // the viewport origin.
        int x = (posX >> 16) - scrollX + map.originX;
        int y = (posY >> 16) - scrollY + map.originY;
        SpriteSheet sheet = level.spriteSheet;

        // Frame 591 is drawn under standing ground units, but not while vaulting or hurt.
        if (!isHurt() && state != 6 && !isMounted() && !isTower()) {
            sheet.drawFrame(graphics, 591, 0, x, y);
        }

        // With hints on, frame 556 marks a hostile unit about to shoot at an exposed player.
        if (level.canvas.hintsOn && !isHurt() && isHostile() && !isTower() && canStrike && targetIndex == -2
                && getTarget() != null && !getTarget().isCoveredFrom(posX, posY)) {
            sheet.drawFrame(graphics, 556, 0, x, y);
        }

        // The overlay is drawn first, so the main pose lies on top of it.
        if (showOverlay) {
            sheet.drawAnimation(graphics, overlay, x, y);
        }

        sheet.drawAnimation(graphics, pose, x, y);
    }

    /**
     * Picks the pose id from frameTable using nextAnim and dirIndex, restarts the pose according
     * to the state, and sets the overlay from direction.
     */
    public final void refreshFrame()
    {
        if (isSpawner()) {
            return;
        }

        int row = frameRow * 22;
        Pose animations = level.canvas.resources;
        short frame;

        // Mounted guns have no overlay. They use fixed pose columns, with halfStep choosing
        // between each pair, and move their box and sprite offset to the first anchor of the base
        // pose.
        if (isMounted())
        {
            showOverlay = false;
            switch (state) {
                case 13:
                    if (fireAnimToggle) {
                        frame = halfStep ? (short) 25 : (short) 24;
                        break;
                    }
                    frame = halfStep ? (short) 25 : (short) 24;
                    break;
                default:
                    frame = halfStep ? (short) 23 : (short) 22;
                    break;
            }

            short baseAnim = animations.getPoseId(halfStep ? 23 : 22, dirIndex);
            SpriteSheet sheet;
            if ((sheet = level.spriteSheet).getAnchorCount(baseAnim, 0) != 0) {
                anchorX = sheet.getAnchorX(baseAnim, 0, 0);
                anchorY = sheet.getAnchorY(baseAnim, 0, 0);
            } else {
                anchorX = 0;
                anchorY = 0;
            }
            setBox(-8 + anchorX, -34 + anchorY, 16, 34);
            spriteOffsetX = 0 + anchorX;
            spriteOffsetY = -1638400 + anchorY;
        }
        else if (isTower())
        {
            showOverlay = false;
            frame = frameTable[row + nextAnim];
        }
        else if (nextAnim == 11 && flanking)
        {
            // While flanking, the walk column 11 is swapped for column 12.
            frame = frameTable[row + 12];
        }
        else
        {
            frame = frameTable[row + nextAnim];
        }

        short anim = animations.getPoseId(frame, dirIndex);
        // States 1, 18, 22 and 23 leave the running animation untouched, state 9 always plays pose
        // 54, and the other states choose between two sets of play flags.
        switch (state)
        {
            case 1:
            case 18:
            case 22:
            case 23:
                break;
            case 5:
            case 6:
            case 7:
            case 11:
            case 13:
            case 14:
            case 17:
            case 20:
            case 21:
                pose.play(anim, true, false);
                break;
            case 9:
                pose.play(54, true, true);
                break;
            default:
                pose.play(anim, false, true);
                break;
        }

        if (showOverlay) {
            // For example, direction 6 and dirIndex 1 differ by 5, so the overlay turns to 2 and
            // is flipped.
            int diff = Math.abs(direction - dirIndex);
            int overlayDir = direction;

            // Upper body faces backwards relative to the legs: mirror it
            if (diff >= 3 && diff <= 5) {
                overlayDir = (overlayDir + 4) % 8;
                overlay.flipped = true;
            } else {
                overlay.flipped = false;
            }

            int slot;
            // Overlay column: 18 when not engaged, 19 engaged, 20 engaged and flanking, 21 in
            // cover (column 13) or mounted.
            if (nextAnim != 13 && !isMounted()) {
                if (engaged) {
                    if (flanking) {
                        slot = 20;
                    } else {
                        slot = 19;
                    }
                } else {
                    slot = 18;
                }
            } else {
                slot = 21;
            }

            short overlayAnim = animations.getPoseId(frameTable[row + slot], overlayDir);
            overlay.play(overlayAnim, false, true);
        }
    }

    public final boolean isSuspended()
    {
        // True while idle (0) or dormant (9), for mounted guns and towers, and for 0x20 units in
        // states 17 and 18.
        if (state != 0 && state != 9 && !isMounted() && !isTower() && ((flags & 0x20) == 0 || state != 17 && state != 18)) {
            return false;
        }
        return true;
    }

    @Override
    public final void setDirection(byte dir)
    {
        // refreshFrame runs only on a real change of direction.
        if (direction == dir) {
            return;
        }
        direction = dir;
        refreshFrame();
    }

    public final void setDirectionIfChanged(byte dir)
    {
        // A new facing always starts on a whole direction, so halfStep is cleared.
        if (dirIndex == dir) {
            return;
        }
        halfStep = false;
        dirIndex = dir;
        refreshFrame();
    }

    public final void faceToward(int tx, int ty)
    {
        int angle;
        // atan2 returns negative angles for half the circle; adding 411775 brings them into the
        // non-negative range before dividing into sectors.
        if ((angle = MathUtil.atan2(ty - posY, tx - posX)) < 0) {
            angle += 411775;
        }

        int sector;
        if (!isMounted() && !isTower()) {
            // 51472 is one eighth of 411775 and 25736 one sixteenth, giving 8 or 16 sectors.
            // Adding half a sector centres each sector on its direction, so angle 0 gives 0.5,
            // which is sector 0.
            sector = MathUtil.div(angle + 25736, 51472);
        } else {
            sector = MathUtil.div(angle + 12868, 25736);
        }

        boolean half = false;
        // Mounted guns and towers use 16 sectors: the lowest integer bit becomes halfStep and the
        // rest the direction.
        if (isMounted() || isTower()) {
            half = (sector & 0x10000) != 0;
            sector >>= 1;
        }

        byte dir = (byte) ((sector >> 16) & 7);

        if (dir == dirIndex && half == halfStep) {
            onTarget = true;
            return;
        }

        if (isMounted()) {
            onTarget = false;

            // Mounted units turn one half step at a time
            if (turnTimer > 250) {
                turnTimer -= 250;

                int cur = (dirIndex << 1) + (halfStep ? 1 : 0);
                int dest = (dir << 1) + (half ? 1 : 0);
                int step;

                if (dest < cur) {
                    if (cur - dest <= 8) {
                        step = -1;
                    } else {
                        step = 1;
                    }
                } else if (dest - cur <= 8) {
                    step = 1;
                } else {
                    step = -1;
                }

                int next = (cur + 16 + step) % 16;
                dirIndex = (byte) (next >> 1);
                halfStep = (next & 1) == 1;
                onTarget = dirIndex == dir && halfStep == half;
            }
        } else {
            // Other units turn to the new facing at once.
            dirIndex = dir;
            halfStep = half;
        }

        refreshFrame();
    }

    public final void faceTarget(GameObject target)
    {
        if (target != null && target.active) {
            faceToward(target.posX, target.posY);
        }
    }

    public final void setState(int newState)
    {
        // Re-entering the same state is ignored, except hit (17) and fire (13), which restart for
        // each new hit or shot.
        if (state == newState && newState != 17 && newState != 13) {
            return;
        }

        if (state == 1) {
            visible = true;
        }

        // Defaults that each entry below may override.
        showOverlay = true;
        engaged = false;
        idleFlag = true;

        switch (newState)
        {
            case 0:
                // Idle in cover uses the cover column 13, and only friendly units keep their
                // overlay there.
                if (isInCover()) {
                    showOverlay = isFriendly();
                    nextAnim = 13;
                } else {
                    nextAnim = 10;
                }
                burstCount = 0;
                break;
            case 2:
            case 3:
                engaged = true;
                nextAnim = 11;
                break;
            case 4:
                engaged = true;
                commanded = true;
                nextAnim = 11;
                break;
            case 5:
                engaged = true;
                nextAnim = fireAnimToggle ? (short) 3 : (short) 4;
                fireAnimToggle = !fireAnimToggle;
                // A moving attack always targets the player.
                targetIndex = -2;
                aimAtTarget();
                break;
            case 6:
                idleFlag = false;
                engaged = true;
                showOverlay = false;
                nextAnim = 17;
                break;
            case 7:
            case 8:
                engaged = false;
                showOverlay = false;
                nextAnim = 15;
                break;
            case 9:
            case 20:
                break;
            case 10:
                idleFlag = false;
                engaged = false;
                showOverlay = false;
                nextAnim = 13;
                direction = 0;
                break;
            case 11:
                idleFlag = false;
                engaged = false;
                showOverlay = false;
                nextAnim = 16;
                break;
            case 12:
            case 15:
            case 16:
                idleFlag = false;
                nextAnim = 2;
                break;
            case 13:
                idleFlag = false;
                nextAnim = fireAnimToggle ? (short) 3 : (short) 4;
                fireAnimToggle = !fireAnimToggle;
                break;
            case 14:
                shotCount = 0;
                burstCount = 0;
                idleFlag = false;
                showOverlay = !isMounted() && !isTower();
                nextAnim = 14;
                break;
            case 17:
                idleFlag = false;
                showOverlay = false;
                if (executed) {
                    nextAnim = 5;
                    break;
                }
                nextAnim = hitAnimToggle ? (short) 0 : (short) 1;
                hitAnimToggle = !hitAnimToggle;
                break;
            case 18:
                idleFlag = false;
                showOverlay = false;
                break;
            case 19:
                idleFlag = false;
                showOverlay = false;
                nextAnim = 6;
                // Each panic gets a fresh random length.
                panicTime = (short) rangeFrom(panicTimeMin, panicTimeMax);
                break;
            case 21:
                idleFlag = false;
                showOverlay = false;
                // Health -1 makes takeHit and the spawner checks see the unit as spent.
                health = -1;
                if (executed) {
                    nextAnim = 5;
                } else if (blocked) {
                    nextAnim = 7;
                } else {
                    // Finisher kills use column 5, units pushed into a wall column 7, and the rest
                    // one of 7, 8 and 9 at random.
                    switch (((GameScreen) level).canvas.randomRange(0, 2)) {
                        case 1:
                            nextAnim = 8;
                            break;
                        case 2:
                            nextAnim = 9;
                            break;
                        default:
                            nextAnim = 7;
                            break;
                    }
                }
                if (!isFriendly()) {
                    ((GameScreen) level).canvas.randomRange(0, 99);
                }
                if (dropsItem) {
                    dropItem();
                }
                break;
            case 22:
                // A destroyed tower frees its slot and is replaced by rubble that keeps its hit
                // box and is registered as a tower.
                if (isTower()) {
                    level.removeUnitSlot(this);
                    level.unregisterTower(this);

                    int index;
                    if ((index = level.spawnItem(0, posX, posY)) != -1) {
                        GameObject rubble;
                        (rubble = level.getProjectile(index)).pose.play(395, true, true);
                        rubble.setBox(bboxX, bboxY, bboxWidth, bboxHeight);
                        level.registerTower(rubble);
                    }
                }
                idleFlag = false;
                showOverlay = false;
                visible = false;
                break;
            case 23:
                idleFlag = false;
                showOverlay = false;
                break;
            case 24:
                fireCooldown = 0;
                break;
            case 25:
                fireCooldown = (short) rangeFrom(fireDelayMin, fireDelayMax);
                break;
            // Unknown states return before anything changes.
            default:
                return;
        }

        state = newState;
        refreshFrame();

        if (!isTower() && !isMounted())
        {
            // In cover the sprite sits 16 px higher (-1048576 is -16 << 16) and the box is 10 px
            // shorter.
            if (state == 0 && isInCover())
            {
                spriteOffsetX = 0;
                spriteOffsetY = -1048576;
                setBox(-8, -24, 16, 24);
            }
            else
            {
                spriteOffsetX = 0;
                spriteOffsetY = 0;
                setBox(-8, -34, 16, 34);
            }
        }

        stateTime = 0;

        // The removed state notifies the level and deactivates the unit right after stateTime is
        // cleared.
        if (state == 22)
        {
            level.onUnitRemoved(this);
            deactivate();
            return;
        }

        // Firing states shoot on entry; the wait state sets its length here.
        if (state != 13 && state != 5)
        {
            if (state == 14)
            {
                if (isMounted())
                {
                    waitLimit = 3000;
                    return;
                }

                if (isTower())
                {
                    waitLimit = 0;
                    return;
                }

                // Ordinary units wait exactly as long as the reload pose lasts.
                waitLimit = (short) pose.getDuration();
            }

            return;
        }

        fire();
    }

    @Override
    public final void takeHit(int amount, int kind, GameObject source)
    {
        // Dying units and hidden route units (state 1) ignore hits, and towers take only kind 4.
        if (!isHurt() && state != 1)
        {
            if (isTower() && kind != 4) {
                return;
            }

            if (isMounted()) {
                dismount();
            }

            health -= amount;
            level.damageDealt += amount;
            damageTaken += (short) amount;
            canStrike = false;
            boolean finisher = false;

            // A hit from the player on the selected unit is a finisher: health drops to 0 and the
            // death uses column 5.
            if (level.hasSelection() && level.getSelectedObject() == this && source != null && source.typeId == 1) {
                finisher = true;
                level.panelX2++;
                executed = true;
                health = 0;
            }

            // Hits while vaulting, or below the stagger threshold while not panicking, don't
            // interrupt the unit; only a -2 item spawns near it. Java's % keeps nextInt's sign, so
            // width 16 gives x offsets of -23..7 px.
            if (health > 0 && (state == 6 || damageTaken < staggerThreshold && !isPanicking())) {
                Random random = ((GameScreen) level).canvas.random;
                int height = level.player.bboxHeight / 3;
                int width = level.player.bboxWidth;
                level.spawnItem(-2, posX + (random.nextInt() % width - (width >> 1) << 16), posY + (random.nextInt() % height - height * 2 << 16));
                return;
            }

            int dx;
            int dy;

            if (source != null) {
                dx = posX - source.posX;
                dy = posY - source.posY;

                // 64 is 8 squared: type -3 sources closer than 8 px count as coming from the
                // player.
                if ((dx >> 16) * (dx >> 16) + (dy >> 16) * (dy >> 16) < 64 && source.typeId == -3) {
                    dx = posX - level.player.posX;
                    dy = posY - level.player.posY;
                    faceTarget(level.player);
                    setDirection(dirIndex);
                } else {
                    faceTarget(source);
                    setDirection(dirIndex);
                }
            } else {
                dx = posX - level.player.posX;
                dy = posY - level.player.posY;
                faceTarget(level.player);
                setDirection(dirIndex);
            }

            int distance;
            // Knockback needs more than 8 px between the two (2048 in 1/256 px) and a knockback
            // kind, kind 1 or a source out of sight. Damage 20 on weight 5 pushes about 4 px, and
            // each axis is capped at 8 px (524288 is 8 << 16).
            if ((distance = MathUtil.length(dx >> 8, dy >> 8)) > 2048 && !finisher
                    && (GameObject.causesKnockback(kind) || kind == 1 || source != null && !hasLineOfSight(source.posX, source.posY))) {
                int dirX = MathUtil.div(dx, distance) >> 8;
                int dirY = MathUtil.div(dy, distance) >> 8;
                int force = amount << 16;
                int mass = weight << 16;
                int pushX = MathUtil.div(MathUtil.mul(dirX, force), mass);
                int pushY = MathUtil.div(MathUtil.mul(dirY, force), mass);
                push(Math.abs(pushX) > 524288 ? 524288 * (pushX > 0 ? 1 : -1) : pushX,
                        Math.abs(pushY) > 524288 ? 524288 * (pushY > 0 ? 1 : -1) : pushY);
            }

            if (health <= 0) {
                boolean wasHeld = state == 20;
                // 35% of kills drop an item, and every kill while held does.
                if (GameCanvas.getInstance().randomRange(0, 100) < 35 || wasHeld) {
                    dropsItem = true;
                }
                setState(21);
                if (wasHeld) {
                    level.panelY2++;
                }
                int slot = GameCanvas.getInstance().currentSlot;
                // Kills while the player's current unit is type 2 count toward that slot's weapon
                // medal.
                if (level.player.currentUnit.type == 2 && ++GameScreen.weaponKillCounts[slot] > GameScreen.weaponKillGoals[slot]) {
                    level.awardMedal(2 + slot * 5);
                }
            } else {
                setState(17);
            }

            damageTaken = 0;
        }
    }

    public final void setTargetPos(int x, int y)
    {
        targetX = x;
        targetY = y;
    }

    /**
     * Node coordinates are pixels; the target position is stored in 16.16.
     */
    public final void selectWaypoint(int index)
    {
        Viewport map = level.tileMap.getLayer(level.levelIndex);
        routeNode = (short) index;
        setTargetPos(map.nodeX(routeId, routeNode) << 16, map.nodeY(routeId, routeNode) << 16);
    }

    /**
     * Targets the centre of the tile at pathIndex.
     */
    public final void moveToWaypoint(int index)
    {
        Viewport map = level.tileMap.getLayer(level.levelIndex);
        pathIndex = (short) index;
        setTargetPos(map.tileToPixel(pathPoints[(pathIndex << 1) + 0]) + (map.tileSize >> 1) << 16,
                map.tileToPixel(pathPoints[(pathIndex << 1) + 1]) + (map.tileSize >> 1) << 16);
    }

    /**
     * Spawners wake from dormancy. Others either set a random delay that think turns into
     * activate, or activate at once.
     */
    public final void onAlert()
    {
        if (isSpawner()) {
            if (state == 24) {
                setState(25);
                return;
            }
        } else {
            if (alertDelayMin > 0) {
                alertTimer = (short) rangeFrom(alertDelayMin, alertDelayMax);
                return;
            }
            activate();
        }
    }

    public final void activate()
    {
        alertTimer = 0;
        shotCount = 0;
        burstCount = 0;
        // Route walkers start from node 0; stranded units charge the player and drop their
        // trigger.
        if (hasRoute()) {
            selectWaypoint(0);
            setState(2);
            return;
        }
        if (isStranded()) {
            targetIndex = -2;
            charge();
            triggerId = -1;
        }
    }

    /**
     * Chooses a tactic for the unit's kind and returns true when the state changed. With canAct
     * false, only the timers advance. Ranged units re-plan flanking paths, 0x100 units seek cover
     * or summon, and plain free units strafe, vault or charge.
     */
    public final boolean think(int delta, boolean canAct)
    {
        int previousState = state;
        GameObject tgt = getTarget();

        if (alertTimer < 0 && canAct)
        {
            activate();
        }
        else if (isRanged())
        {
            Character player = level.player;
            int dx = player.posX - posX >> 16;
            int dy = player.posY - posY >> 16;
            int distance = dx * dx + dy * dy;
            boolean playerMoved = !(lastPlayerFacing == player.getFacing() && lastPlayerX == player.posX && lastPlayerY == player.posY);

            if (pathRetry && playerMoved) {
                pathRetry = false;
            }

            if (pathBlocked && (pathPoints == null || pathPoints.length == 0)) {
                pathBlocked = false;
            }

            boolean inCover = isInCover();

            // The ranged plan is reconsidered after 300 ms in a poor spot: far (over 60 px, 3600
            // is 60 squared) with no target, nearer than 16 px, not in cover, or seen but out of
            // range. Other reasons are an unseen player who moved, or being off screen, and a
            // flank or fallback plan in progress holds it.
            if (!pathBlocked && !pathRetry && (distance > 3600 && tgt == null || distance < 256 || !inCover || hasTarget && !canStrike)
                    || tgt == null && !inCover && playerMoved || !isOnScreen()) {
                if (tacticTimer < 300) {
                    tacticTimer += (short) delta;
                }
            } else {
                tacticTimer = 0;
            }

            if (canAct && tacticTimer >= 300) {
                tacticTimer = 0;
                findFlankPath();
            }
        }
        else if ((flags & 0x100) != 0)
        {
            if (moveTimer < moveDelay) {
                moveTimer += (short) delta;
            }

            if (tacticTimer > 0 && tacticTimer < 8000) {
                tacticTimer += (short) delta;
            }

            if (pathBlocked && (pathPoints == null || pathPoints.length == 0)) {
                pathBlocked = false;
            }

            // After twice burstLimit misses in a row the unit retreats to a node hidden from the
            // target.
            int missLimit = burstLimit << 1;

            if (canAct && moveTimer >= moveDelay && missCount >= missLimit) {
                missCount = 0;
                takeCover(true);
            } else if (canAct && (moveTimer >= moveDelay || !isInCover() || tgt != null && !hasLineOfSight(tgt.posX, tgt.posY))) {
                takeCover(false);
            } else if (state != 11 && tacticTimer == 0) {
                Unit[] effects = level.effects;
                int busy = 0;
                int summoners = 0;

                for (int k = 0; k < effects.length; k++) {
                    Unit unit = effects[k];
                    if (unit.active && unit.typeId == 22) {
                        summoners++;
                        if (unit.getTarget() != null) {
                            busy++;
                        }
                    }
                }

                // With one summoner, none may have a live summon; with more, at most one. For
                // example, two summoners with one summon start the 8000 ms count.
                if (summoners >= 1 && busy <= (summoners == 1 ? 0 : 1)) {
                    tacticTimer = 1;
                }
            } else if (canAct && tacticTimer >= 8000 && level.target == null) {
                tacticTimer = 0;
                level.setTarget(this);
                setState(11);
            }
        }
        else if (!hasRoute() && !isStranded() && (!isPatrolling() || tgt != null && isNear(tgt, 5242880)) && !isMounted() && !isTower())
        {
            boolean holdsCover = (flags & 0x40) != 0;

            // Six misses in a row from the open make the unit strafe up to 4 times.
            if (missCount >= 6 && tgt != null && evadeSteps == 0 && !isInCover() && !holdsCover) {
                evadeSteps = 4;
                evadeDir = -1;
                missCount = 0;
            }

            boolean wantsVault = false;
            if (holdsCover && (flags & 0x80) != 0) {
                wantsVault = tgt != null && !hasLineOfSight(tgt.posX, tgt.posY);
            }

            boolean wantsCharge = false;
            // 0x10 units charge the player they see within twice attackRange (<< 17) but can't yet
            // strike.
            if (tgt != null && targetIndex == -2 && (flags & 0x10) != 0 && isNear(tgt, attackRange << 17)) {
                wantsCharge = hasTarget && !canStrike;
            }

            if (!wantsVault && !wantsCharge) {
                tacticTimer = 0;
            } else if (tacticTimer < 300) {
                tacticTimer += (short) delta;
            }

            // A vault is tried at once, a charge after 300 ms of wanting it, and neither while
            // strafing.
            if (canAct && evadeSteps <= 0 && (wantsVault || tacticTimer >= 300)) {
                if (wantsVault) {
                    vaultOverCover();
                } else if (wantsCharge) {
                    tacticTimer = 0;
                    charge();
                }
            } else {
                // The strafe timer only runs on screen, and each expiry gives 1 strafe to units
                // holding cover and 2 to others.
                if (isOnScreen()) {
                    if (moveTimer < moveDelay) {
                        moveTimer += (short) delta;
                    }
                } else {
                    moveTimer = 0;
                }

                if (evadeSteps <= 0 && moveTimer >= moveDelay) {
                    moveDelay = (short) rangeFrom(moveDelayMin, moveDelayMax);
                    moveTimer = 0;
                    if (holdsCover) {
                        evadeSteps = 1;
                    } else {
                        evadeSteps = 2;
                    }
                }

                if (canAct && evadeSteps > 0) {
                    strafe();
                    evadeSteps--;
                }
            }
        }

        if (previousState != state) {
            return true;
        }
        return false;
    }

    /**
     * Chooses a tile around the player from the rotated offset tables. It takes the first free
     * tile with cover facing the target or a neighbouring direction, or failing that continues the
     * old plan, retries, walks at the player, or uses the first walkable tile. Then it asks
     * findPath for a path avoiding the player's and live missiles' tiles.
     */
    public final void findFlankPath()
    {
        Viewport map = level.tileMap.getLayer(level.levelIndex);
        int lastX = 0;
        int lastY = 0;

        if (pathPoints != null && pathPoints.length > 0)
        {
            lastX = map.tileToPixel(pathPoints[pathPoints.length - 2]) + (map.tileSize >> 1);
            lastY = map.tileToPixel(pathPoints[pathPoints.length - 1]) + (map.tileSize >> 1);
        }

        Character player = level.player;
        // Remembered before the reset below: whether a flank path was still in progress, and
        // whether the player hasn't moved since a retry.
        boolean wasAdvancing = pathBlocked && pathPoints != null && pathIndex < pathPoints.length >> 1;
        boolean sameSpot = pathRetry && lastPlayerFacing == player.getFacing() && lastPlayerX == player.posX && lastPlayerY == player.posY;
        pathPoints = null;
        pathIndex = -1;
        repathPending = false;
        pathBlocked = false;
        pathRetry = false;
        lastPlayerFacing = player.getFacing();
        lastPlayerX = player.posX;
        lastPlayerY = player.posY;
        int startX = posX >> 16;
        int startY = posY >> 16;
        int destX = startX;
        int destY = startY;
        int playerX = player.posX >> 16;
        int playerY = player.posY >> 16;
        int playerTileX = map.pixelToTile(playerX);
        int playerTileY = map.pixelToTile(playerY);
        int facingDir = lastPlayerFacing;

        if (typeId == 18)
        {
            // Types 18 and 19 swap the player's facing for the table's value.
            facingDir = turnLeftTable[facingDir];
        }

        if (typeId == 19)
        {
            facingDir = turnRightTable[facingDir];
        }

        boolean diagonal = (facingDir & 1) != 0;
        // Odd facings are diagonal and use the 14 pairs of diagDeltas.
        int count = diagonal ? 14 : 13;
        short[] deltas = diagonal ? diagDeltas : moveDeltas;
        int tileX = 0;
        int tileY = 0;
        int fallbackX = 0;
        int fallbackY = 0;
        int targetDir = -1;
        int leftDir = -1;
        int rightDir = -1;
        GameObject tgt;

        if ((tgt = getTarget()) != null)
        {
            targetDir = map.directionBetween(posX, posY, tgt.posX, tgt.posY);
            leftDir = (targetDir + 8 + 1) % 8;
            rightDir = (targetDir + 8 - 1) % 8;
        }

        // The missile scan continues for later tiles only while it keeps finding live missiles.
        boolean checkMissiles = true;
        int n;

        for (n = 0; n < count; n++)
        {
            int ix = (n << 1) + 0;
            int iy = (n << 1) + 1;
            int offX;
            int offY;

            switch (facingDir)
            {
                case 1:
                    offX = deltas[ix];
                    offY = deltas[iy];
                    break;
                case 2:
                    offX = deltas[iy];
                    offY = deltas[ix];
                    break;
                case 3:
                    offX = -deltas[ix];
                    offY = deltas[iy];
                    break;
                case 4:
                    offX = -deltas[ix];
                    offY = deltas[iy];
                    break;
                case 5:
                    offX = -deltas[ix];
                    offY = -deltas[iy];
                    break;
                case 6:
                    offX = deltas[iy];
                    offY = -deltas[ix];
                    break;
                case 7:
                    offX = deltas[ix];
                    offY = -deltas[iy];
                    break;
                default:
                    offX = deltas[ix];
                    offY = deltas[iy];
                    break;
            }

            if (offX != 0 || offY != 0)
            {
                tileX = playerTileX + offX;
                tileY = playerTileY + offY;

                // Tiles held or claimed as a path end by another unit, and tiles off the map, are
                // skipped.
                if (!isTileOccupied(tileX, tileY) && tileX >= 0 && tileY >= 0 && tileX < map.columns && tileY < map.rows)
                {
                    boolean occupied = false;

                    if (checkMissiles)
                    {
                        checkMissiles = false;
                        Missile[] missiles = level.projectiles;

                        for (int k = 0; k < missiles.length && !occupied; k++)
                        {
                            GameObject missile = missiles[k];

                            if (missile.active && missile.isLive())
                            {
                                checkMissiles = true;
                                int missileX = map.pixelToTile(missile.posX >> 16);
                                int missileY = map.pixelToTile(missile.posY >> 16);

                                if (tileX == missileX && tileY == missileY)
                                {
                                    occupied = true;
                                }
                            }
                        }
                    }

                    if (!occupied)
                    {
                        int tileFlags;

                        // The first walkable tile (flag bit 1 clear) becomes the fallback.
                        if (((tileFlags = map.flagAt(tileX, tileY)) & 1) == 0 && fallbackX == 0 && fallbackY == 0)
                        {
                            fallbackX = offX;
                            fallbackY = offY;
                        }

                        int cover = map.coverDirection(tileX, tileY, 2);

                        // A good tile is walkable, has neither flag 0x20 nor 0x40, and has a cover
                        // direction equal to the target direction or one step either side.
                        if ((tileFlags & 1) == 0 && (tileFlags & 0x20) == 0 && (tileFlags & 0x40) == 0 && cover != -1
                                && (tgt == null || cover == targetDir || cover == leftDir || cover == rightDir))
                        {
                            break;
                        }
                    }
                }
            }
        }

        if (n < count)
        {
            destX = map.tileToPixel(tileX) + (map.tileSize >> 1);
            destY = map.tileToPixel(tileY) + (map.tileSize >> 1);
            pathBlocked = true;
        }
        else if (wasAdvancing && lastX != 0 && lastY != 0)
        {
            destX = lastX;
            destY = lastY;
            pathBlocked = true;
        }
        else if (sameSpot && lastX != 0 && lastY != 0)
        {
            destX = lastX;
            destY = lastY;
            pathRetry = true;
        }
        else if (fallbackX == 0 && fallbackY == 0)
        {
            if (!isNear(player, 16 << 16))
            {
                destX = playerX;
                destY = playerY;
                repathPending = true;
            }
        }
        else
        {
            int fallbackTileX = fallbackX + playerTileX;
            int fallbackTileY = fallbackY + playerTileY;
            destX = map.tileToPixel(fallbackTileX) + (map.tileSize >> 1);
            destY = map.tileToPixel(fallbackTileY) + (map.tileSize >> 1);
            pathRetry = true;
        }

        // A destination on the unit's own spot means there is nothing to do.
        if (destX == startX && destY == startY)
        {
            setState(0);
            return;
        }

        // Only the player's tile and live missile tiles are blocked for this search.
        map.clearBlocked();
        map.blockTile(playerTileX, playerTileY);
        Missile[] missiles = level.projectiles;

        for (int k = 0; k < missiles.length; k++)
        {
            GameObject missile = missiles[k];

            if (missile.active && missile.isLive())
            {
                map.blockTile(map.pixelToTile(missile.posX >> 16), map.pixelToTile(missile.posY >> 16));
            }
        }

        pathPoints = map.findPath(map.pixelToTile(startX), map.pixelToTile(startY), map.pixelToTile(destX), map.pixelToTile(destY));

        if (pathPoints != null && pathPoints.length > 0)
        {
            moveToWaypoint(0);
            setState(2);
            return;
        }

        setState(0);
    }

    /**
     * Picks one short move relative to the line to the target and walks there in state 3. Up to
     * four directions are tried, first along one axis both ways and then the other. A spot with
     * cover or out of the target's sight ends the search, otherwise the first valid spot is kept.
     */
    public final void strafe()
    {
        GameObject tgt;

        if ((tgt = getTarget()) == null)
        {
            return;
        }

        Viewport map = level.tileMap.getLayer(level.levelIndex);
        int startX = posX;
        int startY = posY;
        int bestX = startX;
        int bestY = startY;
        int dx = tgt.posX - startX;
        int dy = tgt.posY - startY;
        int distance = MathUtil.length(dx >> 8, dy >> 8) << 8;
        int dirX = MathUtil.div(dx, distance);
        int dirY = MathUtil.div(dy, distance);
        // nearRange is attackRange / 4 in 16.16 (<< 14), and farRange is three quarters of it.
        int nearRange = attackRange << 14;
        int farRange = attackRange * 3 / 4 << 16;
        boolean alongLine;
        boolean reverse;

        // Too close backs away and too far closes in. Between the two, 30% of moves run along the
        // line and half are reversed.
        if (circling && evadeSteps > 1 || !circling && distance < nearRange)
        {
            alongLine = true;
            reverse = true;
        }
        else if (circling && evadeSteps == 1)
        {
            alongLine = false;
            reverse = ((GameScreen) level).canvas.randomRange(0, 99) < 50;
            circling = false;
        }
        else if (distance > farRange)
        {
            alongLine = true;
            reverse = false;
        }
        else
        {
            alongLine = ((GameScreen) level).canvas.randomRange(0, 99) < 30;
            reverse = ((GameScreen) level).canvas.randomRange(0, 99) < 50;
        }

        boolean holdsCover = (flags & 0x40) != 0;
        boolean inCover = isInCover();
        // Moves are 16 px (1048576 is 16 << 16), or a random 16..64 px for an exposed unit with
        // more than 2 strafes left that doesn't hold cover.
        int stepLength = circling && evadeSteps == 1 ? 3145728
                : evadeSteps > 2 && !inCover && !holdsCover ? ((GameScreen) level).canvas.randomRange(16, 64) << 16 : 1048576;
        int stepX = MathUtil.mul(dirX, stepLength);
        int stepY = MathUtil.mul(dirY, stepLength);
        short chosenDir = -1;

        for (int attempt = 0; attempt < 4; attempt++)
        {
            // Direction code: bit 0 along the line, bit 1 reversed. A move that would undo the
            // last strafe's code is refused.
            int dirCode = (alongLine ? 1 : 0) | (reverse ? 2 : 0);
            int oppositeCode = (alongLine ? 1 : 0) | (reverse ? 0 : 2);
            int offX;
            int offY;

            if (alongLine)
            {
                if (reverse)
                {
                    offX = -stepX;
                    offY = -stepY;
                }
                else
                {
                    offX = stepX;
                    offY = stepY;
                }
            }
            else if (reverse)
            {
                offX = stepY;
                offY = -stepX;
            }
            else
            {
                offX = -stepY;
                offY = stepX;
            }

            int[] result = {0, 0};
            // The sweep stops the move at the first collision, so the landing may be short of the
            // wanted spot.
            map.sweep(result, startX + offX, startY + offY, startX, startY, offsetX, offsetY, boxWidth, boxHeight, 1);
            int landX = result[0];
            int landY = result[1];

            // A landing is valid if it moved at least 4 px (262144 is 4 << 16), is at least 24 px
            // from other units, and keeps the range rule of a move along the line.
            if (Math.abs(startX - landX) + Math.abs(startY - landY) >= 262144 && !isBlockedByUnit(landX >> 16, landY >> 16)
                    && (!alongLine
                        || !reverse && !map.withinDistance(landX >> 16, landY >> 16, tgt.posX >> 16, tgt.posY >> 16, nearRange >> 16)
                        || reverse && (circling || map.withinDistance(landX >> 16, landY >> 16, tgt.posX >> 16, tgt.posY >> 16, farRange >> 16)))
                    && evadeDir != oppositeCode)
            {
                boolean coverThere = map.coverDirection(map.pixelToTile(landX >> 16), map.pixelToTile(landY >> 16), 2) != -1;
                boolean accept = false;
                boolean done = false;

                // The first valid landing is kept unless the unit holds cover, is in cover and the
                // spot has none.
                if (bestX == startX && bestY == startY && (!holdsCover || coverThere || !inCover))
                {
                    accept = true;
                }

                if ((coverThere || !hasTarget && map.isObstructed(startX, startY, landX, landY, 4) || !tgt.hasLineOfSight(landX, landY))
                        && (coverThere || !holdsCover))
                {
                    accept = true;
                    done = true;
                }

                if (accept)
                {
                    chosenDir = (short) dirCode;
                    bestX = landX;
                    bestY = landY;
                }

                if (done)
                {
                    break;
                }
            }

            // After the second attempt the axis switches, so attempts 0 and 1 share one axis and 2
            // and 3 the other.
            if (attempt == 1)
            {
                alongLine = !alongLine;
            }

            reverse = !reverse;
        }

        if (bestX == startX && bestY == startY)
        {
            evadeDir = -1;
            return;
        }

        evadeDir = chosenDir;
        setTargetPos(bestX, bestY);
        setState(3);
    }

    /**
     * Looks in the four grid directions, starting at random, for an adjacent tile with flag 2 and
     * a free tile two away. The landing must be in clear line of the target and reachable on the
     * level path, and the unit then walks there in state 3.
     */
    public final void vaultOverCover()
    {
        GameObject tgt;

        if ((tgt = getTarget()) == null)
        {
            return;
        }

        Viewport map = level.tileMap.getLayer(level.levelIndex);
        int startX = posX;
        int startY = posY;
        int bestX = startX;
        int bestY = startY;
        int tileX = map.pixelToTile(startX >> 16);
        int tileY = map.pixelToTile(startY >> 16);
        boolean vertical = ((GameScreen) level).canvas.randomRange(0, 99) < 50;
        boolean negative = ((GameScreen) level).canvas.randomRange(0, 99) < 50;
        int halfTile = map.tileSize >> 1;

        for (int attempt = 0; attempt < 4; attempt++)
        {
            int stepX;
            int stepY;

            if (vertical)
            {
                if (negative)
                {
                    stepX = 0;
                    stepY = -1;
                }
                else
                {
                    stepX = 0;
                    stepY = 1;
                }
            }
            else if (negative)
            {
                stepX = -1;
                stepY = 0;
            }
            else
            {
                stepX = 1;
                stepY = 0;
            }

            int nearFlags = map.flagAt(tileX + stepX, tileY + stepY);
            int farFlags = map.flagAt(tileX + (stepX << 1), tileY + (stepY << 1));

            // A low obstacle next to us with free ground behind it
            if ((nearFlags & 2) != 0 && (farFlags & 1) == 0)
            {
                int landX = map.tileToPixel(tileX + (stepX << 1)) + halfTile << 16;
                int landY = map.tileToPixel(tileY + (stepY << 1)) + halfTile << 16;

                if (hasClearLine(tgt.posX, tgt.posY, landX, landY) && !level.isPathBlocked(startX, startY, landX, landY, null))
                {
                    bestX = landX;
                    bestY = landY;
                    break;
                }
            }

            if (attempt == 1)
            {
                vertical = !vertical;
            }

            negative = !negative;
        }

        if (bestX == startX && bestY == startY)
        {
            // No vault spot: after more than 300 ms of wanting one the unit strafes instead.
            if (tacticTimer > 300)
            {
                tacticTimer = 0;
                strafe();
            }

            return;
        }

        tacticTimer = 0;
        setTargetPos(bestX, bestY);
        setState(3);
    }

    /**
     * Heads for the player's current position, and repathPending stops the run near the player.
     * State 4 marks the unit commanded.
     */
    public final void charge()
    {
        GameObject tgt;
        if ((tgt = getTarget()) == null) {
            return;
        }
        repathPending = true;
        setTargetPos(tgt.posX, tgt.posY);
        setState(4);
    }

    /**
     * Chooses a node of routeId within 240 px (57600 is 240 squared) and paths there with the
     * threat's tile blocked. The move timer always restarts, even with no target.
     */
    public final void takeCover(boolean retreat)
    {
        moveTimer = 0;
        moveDelay = (short) rangeFrom(moveDelayMin, moveDelayMax);

        GameObject tgt;

        if ((tgt = getTarget()) == null)
        {
            return;
        }

        int threatX = tgt.posX;
        int threatY = tgt.posY;
        Viewport map = level.tileMap.getLayer(level.levelIndex);
        int x = posX >> 16;
        int y = posY >> 16;
        int tileX = map.pixelToTile(x);
        int tileY = map.pixelToTile(y);
        int bestDist = -1;
        int secondDist = -1;
        int bestNode = -1;
        int secondNode = -1;
        // One search in four roams to nodes over 100 px away (10000 is 100 squared); normal
        // searches only need 35 px (1225) from the threat.
        boolean roam = ((GameScreen) level).canvas.randomRange(0, 99) < 25;
        int minDist = roam ? 10000 : 1225;
        int count = map.nodeCount(routeId);

        for (int n = 0; n < count; n++)
        {
            if (n != routeNode)
            {
                int nodeX = map.nodeX(routeId, n);
                int nodeY = map.nodeY(routeId, n);
                int nodePosX = nodeX << 16;
                int nodePosY = nodeY << 16;
                boolean isCover = map.coverDirection(map.pixelToTile(nodeX), map.pixelToTile(nodeY), 2) != -1;

                // Normally only nodes with cover count; a retreat or roam accepts any node.
                if (isCover || retreat || roam)
                {
                    int dx = x - nodeX;
                    int dy = y - nodeY;
                    int dist;

                    if ((dist = dx * dx + dy * dy) < 57600 && (!roam || dist > minDist))
                    {
                        boolean preferred;

                        // A retreat prefers nodes with no clear line to the threat. Otherwise a
                        // node is preferred unless the line to it is unclear and also obstructed.
                        if (retreat)
                        {
                            preferred = !hasClearLine(nodePosX, nodePosY, threatX, threatY);
                        }
                        else
                        {
                            preferred = !(!hasClearLine(threatX, threatY, nodePosX, nodePosY) && map.isObstructed(threatX, threatY, nodePosX, nodePosY, 4));
                        }

                        int tdx = (threatX >> 16) - nodeX;
                        int tdy = (threatY >> 16) - nodeY;

                        // Nodes too near the threat are dropped when roaming or not preferred, and
                        // otherwise only demoted.
                        if (tdx * tdx + tdy * tdy <= minDist)
                        {
                            if (!preferred || roam)
                            {
                                continue;
                            }
                            preferred = false;
                        }

                        if (preferred && (bestDist == -1 || dist < bestDist))
                        {
                            if (secondDist == -1 || bestDist < secondDist)
                            {
                                secondDist = bestDist;
                                secondNode = bestNode;
                            }

                            bestDist = dist;
                            bestNode = n;
                        }
                        else if (secondDist == -1 || dist < secondDist)
                        {
                            secondDist = dist;
                            secondNode = n;
                        }
                    }
                }
            }
        }

        int node;

        if ((node = bestNode != -1 ? bestNode : secondNode) != -1)
        {
            int destTileX = map.pixelToTile(map.nodeX(routeId, node));
            int destTileY = map.pixelToTile(map.nodeY(routeId, node));
            routeNode = (short) node;
            map.clearBlocked();
            map.blockTile(map.pixelToTile(threatX >> 16), map.pixelToTile(threatY >> 16));
            pathPoints = map.findPath(tileX, tileY, destTileX, destTileY);

            if (pathPoints != null && pathPoints.length > 0)
            {
                moveToWaypoint(0);
                // pathBlocked marks a cover move but not a retreat.
                pathBlocked = !retreat;
                setState(2);
                return;
            }
        }
    }

    public final boolean isBlockedByUnit(int x, int y)
    {
        Viewport map = level.tileMap.getLayer(level.levelIndex);
        Unit[] enemies = level.enemies;

        for (int k = 0; k < enemies.length; k++) {
            GameObject unit = enemies[k];
            // 24 px check against every other active unit.
            if (unit.active && unit.id != id && map.withinDistance(unit.posX >> 16, unit.posY >> 16, x, y, 24)) {
                return true;
            }
        }

        return false;
    }

    public final boolean isTileOccupied(int x, int y)
    {
        Viewport map = level.tileMap.getLayer(level.levelIndex);
        Unit[] enemies = level.enemies;

        for (int k = 0; k < enemies.length; k++) {
            Unit unit = enemies[k];

            if (unit.active && unit.id != id) {
                // A tile counts as taken if another unit stands on it or its path ends there.
                if (map.pixelToTile(unit.posX >> 16) == x && map.pixelToTile(unit.posY >> 16) == y) {
                    return true;
                }

                int[] points;
                if ((points = unit.pathPoints) != null && points.length != 0 && points[points.length - 2] == x && points[points.length - 1] == y) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Picks the nearest opposed unit within sightRange, adding the player as id -2 for hostile
     * units. Mounted guns and towers only consider targets in their arc, and towers are never
     * chosen. With none, targetIndex becomes -1.
     */
    public final void findNearestEnemy()
    {
        Unit[] enemies = level.enemies;
        int rangeSq = sightRange * sightRange;
        int best = -1;
        int bestId = -1;
        int count = enemies.length + (isHostile() ? 1 : 0);

        for (int k = 0; k < count; k++) {
            GameObject candidate;
            int candidateId;
            boolean opposed;

            if (k == enemies.length) {
                candidate = level.player;
                candidateId = -2;
                opposed = true;
            } else {
                candidateId = (candidate = enemies[k]).id;
                opposed = candidate.isFriendly() != isFriendly();
            }

            if (candidate.active && (candidateId == -2 || candidate.visible) && !candidate.isHurt() && !candidate.isDead() && opposed) {
                int dx = posX - candidate.posX >> 16;
                int dy = posY - candidate.posY >> 16;
                int dist;

                if ((!isMounted() && !isTower() || isInFacing(candidate.posX, candidate.posY)) && !candidate.isTower()
                        && (dist = dx * dx + dy * dy) < rangeSq && (best == -1 || dist < best)) {
                    best = dist;
                    bestId = candidateId;
                }
            }
        }

        targetIndex = bestId;
    }

    /**
     * Resolves targetIndex: -2 is the player, -1 none, other values are unit ids. A target that is
     * inactive, dead or hurt is dropped and targetIndex cleared, so each call can change it.
     */
    public final GameObject getTarget()
    {
        GameObject result = null;

        if (targetIndex == -2) {
            result = level.player;
        } else {
            int index;
            if (targetIndex != -1 && (index = level.findActorIndex(targetIndex)) != -1) {
                result = level.getEnemy(index);
            }
        }

        if (result != null && (!result.active || result.isDead() || result.isHurt())) {
            result = null;
            targetIndex = -1;
        }

        return result;
    }

    public final void startAttack()
    {
        if (getTarget() != null) {
            aimAtTarget();
            // A zero aim time for the shot about to be fired goes straight to firing.
            if (burstCount == 0 && aimTime == 0 || burstCount > 0 && aimTimeRepeat == 0) {
                setState(13);
                return;
            }
            // 0x2 units use the rising aim and resume it from aimProgress.
            if ((flags & 2) != 0) {
                setState(15);
                stateTime = aimProgress;
                return;
            }
            setState(12);
            return;
        }
        setState(0);
    }

    public final void aimAtTarget()
    {
        GameObject tgt;
        if ((tgt = getTarget()) == null) {
            return;
        }
        // Aims at the target's sprite point, not its feet.
        aimX = tgt.posX + tgt.spriteOffsetX;
        aimY = tgt.posY + tgt.spriteOffsetY;
        faceTarget(tgt);
        setDirection(dirIndex);
    }

    /**
     * Resolves one shot. A hit needs an accuracy roll, a target out of cover, an aim point on the
     * target, a player not dodging or hiding and not blocked, and onTarget. Misses and spread
     * shots scatter impact items, and the shot adds effects, plays a sound and updates cooldown
     * and counters.
     */
    public final void fire()
    {
        GameObject tgt;

        if ((tgt = getTarget()) == null) {
            return;
        }

        Character player = level.player;
        boolean dodged = tgt.typeId == 1 && player.isDodging();
        boolean covered = false;

        if (tgt.typeId == 1) {
            if (player.hiding && !level.dragging) {
                covered = true;
            } else {
                covered = level.isPathBlocked(tgt.posX, tgt.posY, posX, posY, this);
            }
        }

        // Mounted guns and towers can't hit a friendly target that is in the hit state.
        boolean shieldedAlly = !(!isMounted() && !isTower() || !tgt.isFriendly() || tgt.state != 17);
        boolean hits = level.canvas.randomRange(0, 99) < accuracy && !tgt.isCoveredFrom(posX, posY)
                && tgt.overlaps(aimX >> 16, aimY >> 16, 1, 1) && !dodged && !covered && !shieldedAlly && onTarget;
        boolean spread = (flags & 1) != 0;
        int shotDamage = damage;
        int distance = 0;

        if (spread && hits || !hits && isMounted() && !onTarget) {
            int dx = posX - tgt.posX >> 16;
            int dy = posY - tgt.posY >> 16;
            distance = MathUtil.sqrt(dx * dx + dy * dy << 8) >> 12;
        }

        if (hits) {
            // Spread shots lose damage with distance
            if (spread) {
                // Spread damage falls linearly with distance: range 100 at distance 40 keeps 60%,
                // and the distance is capped so at least 1/attackRange remains.
                if (distance >= attackRange) {
                    distance = attackRange - 1;
                }
                shotDamage = shotDamage * (attackRange - distance) / attackRange;
            }
            tgt.takeHit(shotDamage, 0, this);
            missCount = 0;
        } else {
            missCount++;
            // An off-target mounted gun hits the ground along its barrel at the target's distance.
            if (isMounted() && !onTarget) {
                int angle = ((dirIndex << 1) + (halfStep ? 1 : 0)) * 25736;
                int reach = distance << 16;
                int offX = MathUtil.mul(MathUtil.cos(angle), reach);
                int offY = MathUtil.mul(MathUtil.sin(angle), reach);
                aimX = posX + offX;
                aimY = posY + offY;
            }
        }

        int jitterX = 0;
        int jitterY = 0;

        if (!hits || spread) {
            // Spread shots scatter 4 impacts and plain misses 1, each within 12 px.
            int shots = spread ? 4 : 1;
            for (int k = 0; k < shots; k++) {
                jitterX = ((GameScreen) level).canvas.randomRange(-12, 12) << 16;
                jitterY = ((GameScreen) level).canvas.randomRange(-12, 12) << 16;
                level.spawnItem(-1, aimX + jitterX, aimY + jitterY);
            }
        }

        SpriteSheet sheet = level.spriteSheet;
        int muzzleX = 0;
        int muzzleY = 0;
        int anim = pose.spriteId;
        int frame = pose.frame;

        // The muzzle flash sits at the first anchor of the current frame; without one, the trail
        // starts at 0, 0.
        if (sheet.getAnchorCount(anim, frame) != 0) {
            int anchorOffX = sheet.getAnchorX(anim, frame, 0);
            int anchorOffY = sheet.getAnchorY(anim, frame, 0);
            muzzleX = (posX >> 16) + anchorOffX;
            muzzleY = (posY >> 16) + anchorOffY;
            level.addEffect(muzzleX, muzzleY, 0);
        }

        if (!spread) {
            level.addTrail(muzzleX << 16, muzzleY << 16, aimX + jitterX, aimY + jitterY);
        }

        int sound = 1;
        if ((flags & 1) != 0) {
            sound = 3;
        } else if ((flags & 2) != 0) {
            sound = 1;
        } else if ((flags & 4) != 0) {
            sound = 2;
        } else if ((flags & 8) != 0) {
            sound = 2;
        }

        // Sound 2 with flag 8 doesn't restart while it is still playing.
        if (!level.canvas.audio.isPlaying(sound) || (flags & 8) == 0) {
            level.canvas.audio.playSound(sound);
        }

        fireCooldown = (short) rangeFrom(fireDelayMin, fireDelayMax);
        burstCount++;
        shotCount++;
    }

    public final void push(int dx, int dy)
    {
        Viewport map = level.tileMap.getLayer(level.levelIndex);
        int[] result = {0, 0};
        // The sweep clamps the push at the first collision, and its result marks the unit as
        // blocked.
        blocked = map.sweep(result, posX + dx, posY + dy, posX, posY, offsetX, offsetY, boxWidth, boxHeight, 1);
        setPosition(result[0], result[1]);
    }

    /**
     * dx and dy run from the point to the unit, so dx <= 0 means the point lies at x >= posX. Type
     * 12 sees a 90-degree wedge toward +y. Type 14 sees the quadrant at x <= posX, y >= posY and
     * type 36 the half plane x <= posX. Others see x >= posX, y >= posY.
     */
    public final boolean isInFacing(int x, int y)
    {
        int dx = posX - x;
        int dy = posY - y;

        switch (typeId) {
            case 12:
                if (dx < 0 && dy <= dx || dx == 0 && dy <= 0 || dx > 0 && dy <= -dx) {
                    return true;
                }
                return false;
            case 14:
                if (dx >= 0 && dy <= 0) {
                    return true;
                }
                return false;
            case 36:
                if (dx >= 0) {
                    return true;
                }
                return false;
            default:
                if (dx <= 0 && dy <= 0) {
                    return true;
                }
                return false;
        }
    }

    public final void dismount()
    {
        int index;
        // The empty mount is spawned as a -16 item; if that fails the gunner stays mounted.
        if ((index = level.spawnItem(-16, posX, posY)) == -1) {
            return;
        }

        int variant = 2;
        switch (typeId) {
            case 13:
                variant = 1;
                break;
            case 14:
                variant = 3;
                break;
            default:
                break;
        }

        GameObject mount;
        (mount = level.getProjectile(index)).setDirection((byte) variant);
        // The gunner steps off above the mount, then becomes a type 6 foot soldier with freshly
        // loaded stats.
        setPosition(posX, posY - (mount.bboxHeight << 16));
        setLift(0);
        setBox(-8, -34, 16, 34);
        anchorX = 0;
        anchorY = -1638400;
        reset(6);
        loadStats(level.unitStats);
    }

    public final void dropItem()
    {
        int type;
        // The very first drop of a save is always -25 and is recorded with saveFlags.
        if (!GameScreen.firstDropDone) {
            GameScreen.firstDropDone = true;
            type = -25;
            GameScreen.saveFlags();
        } else {
            type = pickDrop();
        }
        if (type != -1) {
            level.addProjectile(type, posX, posY);
        }
    }

    public final void summonAlly(int type)
    {
        Unit ally;
        // The ally shares this unit's route and trigger, gets trigger 0 and starts at once.
        // targetIndex then tracks it, so spawners and summoners wait while it lives.
        if ((ally = level.addUnit(type, posX, posY, routeId, triggerId)) != null) {
            ally.triggerId = 0;
            ally.activate();
            targetIndex = ally.id;
        }
    }

    /**
     * Hiding enters state 23, and unhiding returns to idle.
     */
    public final void setHidden(boolean hidden)
    {
        if (!hidden) {
            setState(0);
            return;
        }
        setState(23);
    }
}
