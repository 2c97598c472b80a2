/*
 * Checks MathUtil's 16.16 fixed-point helpers against known values: atan2 in all four quadrants
 * and at extreme magnitudes, sin and cos at quarter turns, multiply and divide whose intermediate
 * values exceed 32 bits, sqrt and vector length, and the clamped progress fraction. Angles and
 * trigonometric values are compared within a tolerance of 2.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MathUtilTest {

    /**
     * Pi times 65536, so PI / 2 and PI / 4 are the quarter and eighth turns in the units atan2
     * returns and sin and cos take.
     */
    private static final int PI = 205887;

    @Test
    public void atan2GivesTheAngleInEveryQuadrantAndForLargeVectors() {
        assertEquals(0, MathUtil.atan2(0, 5 << 16), 2);
        assertEquals(PI / 2, MathUtil.atan2(3 << 16, 0), 2);
        assertEquals(-PI / 2, MathUtil.atan2(-3 << 16, 0), 2);
        assertEquals(PI, Math.abs(MathUtil.atan2(0, -7 << 16)), 2);
        assertEquals(PI / 4, MathUtil.atan2(1 << 16, 1 << 16), 2);
        assertEquals(-3 * PI / 4, MathUtil.atan2(-2000 << 16, -2000 << 16), 2);
        // Components at the int limit must still give 3*pi/4, so atan2 cannot overflow on large
        // inputs.
        assertEquals(3 * PI / 4, MathUtil.atan2(Integer.MAX_VALUE, -Integer.MAX_VALUE), 2);
        // a sub-pixel vector still has its direction
        assertEquals(PI / 4 * 3, MathUtil.atan2(5, -5), 2);
        // Character: sector = div(angle + pi/8, pi/4) >> 16 gives the facing 0..7
        int a = MathUtil.atan2(10 << 16, -10 << 16);
        // a is about 3*pi/4 = 154415. Adding pi/8 gives 180151, and dividing by pi/4 gives 3.5 in
        // 16.16. The >> 16 then truncates it to sector 3.
        assertEquals(3, MathUtil.div(a + 25736, 51472) >> 16);
    }

    @Test
    public void sinAndCosFollowTheAngle() {
        assertEquals(65536, MathUtil.sin(PI / 2), 2);
        assertEquals(0, MathUtil.cos(PI / 2), 2);
        assertEquals(-65536, MathUtil.cos(PI), 2);
        assertEquals(-46341, MathUtil.sin(-PI / 4), 2);
        // 411775 is 2 * 205887 + 1, a full turn, so cos comes back to one.
        assertEquals(65536, MathUtil.cos(411775), 2);
    }

    @Test
    public void productsAndQuotientsDoNotOverflow() {
        // The raw product of 100 << 16 and 200 << 16 needs more than 32 bits before it is shifted
        // back; the result 20000 << 16 still fits an int.
        assertEquals(20000 << 16, MathUtil.mul(100 << 16, 200 << 16));
        assertEquals(-50 << 16, MathUtil.mul(-100 << 16, 32768));
        // 1000 / 3 = 333.333..., which is 21845333 in 16.16 with the fraction truncated.
        assertEquals(21845333, MathUtil.div(1000 << 16, 3 << 16));
        assertEquals(32768, MathUtil.div(30000, 60000));
        assertEquals(5000000, MathUtil.length(3000000, -4000000));
        // Unit and GameLevel: sqrt(d * d << 8) >> 12 == d
        assertEquals(1000, MathUtil.sqrt(1000 * 1000 << 8) >> 12);
        assertEquals(3 << 16, MathUtil.sqrt(9 << 16));
    }

    @Test
    public void lerpIsTheClampedProgress() {
        assertEquals(0, MathUtil.fraction(0, 2000, -5));
        assertEquals(32768, MathUtil.fraction(0, 2000, 1000));
        // A value past the end clamps to one (65536), as a value before the start clamps to zero.
        assertEquals(65536, MathUtil.fraction(0, 2000, 9000));
    }
}
