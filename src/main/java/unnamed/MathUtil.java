package unnamed;

/** 16.16 fixed-point arithmetic; angles are 16.16 radians (2 pi = 411775). */
public final class MathUtil
{
    /**
     * pi * 65536 is about 205887.4.
     */
    public static final int PI = 205887;

    // atan(2^-i) in 16.16 radians, for the CORDIC steps of atan2
    private static final int[] ATAN_STEPS = {
        51472, 30386, 16055, 8150, 4091, 2047, 1024, 512, 256, 128, 64, 32, 16, 8, 4, 2, 1
    };

    public static final int mul(int a, int b)
    {
        // The product is formed in long so it cannot overflow. Example: 2.0 * 3.0 = 131072 *
        // 196608 >> 16 = 393216 = 6.0.
        return (int) (((long) a * b) >> 16);
    }

    public static final int div(int a, int b)
    {
        if (b == 0) {
            return 0; // no direction or ratio from a zero length
        }
        // The dividend is shifted in long; a quotient beyond int range is cut by the cast.
        return (int) (((long) a << 16) / b);
    }

    public static final int sin(int a)
    {
        // This converts through double and truncates toward zero.
        return (int) (Math.sin(a / 65536.0) * 65536.0);
    }

    public static final int cos(int a)
    {
        return (int) (Math.cos(a / 65536.0) * 65536.0);
    }

    // angle of (x, y) in (-pi, pi], 0 = +x, y down is clockwise
    public static final int atan2(int y, int x)
    {
        if (x == 0 && y == 0) {
            return 0;
        }
        long lx = (long) x << 16;
        long ly = (long) y << 16;
        int angle = 0;
        if (lx < 0) {
            // turn by pi so that x > 0
            lx = -lx;
            ly = -ly;
            // y >= 0 picks +PI, so (-x, 0) gives PI and the result stays in (-pi, pi].
            angle = y >= 0 ? PI : -PI;
        }
        // Each step turns the vector toward y = 0 by atan(2^-i) and adds up the turn. Seventeen
        // steps reach the 1-unit table end.
        for (int i = 0; i < ATAN_STEPS.length; i++) {
            long nx;
            if (ly > 0) {
                nx = lx + (ly >> i);
                ly = ly - (lx >> i);
                angle += ATAN_STEPS[i];
            } else {
                nx = lx - (ly >> i);
                ly = ly + (lx >> i);
                angle -= ATAN_STEPS[i];
            }
            lx = nx;
        }
        return angle;
    }

    // square root of a 16.16 value
    public static final int sqrt(int x)
    {
        // The extra 16 bits keep the result 16.16. Example: sqrt(4.0) = isqrt(262144 << 16) =
        // isqrt(2^34) = 2^17 = 131072 = 2.0.
        return (int) isqrt((long) x << 16);
    }

    // length of the vector (x, y), in the scale of x and y
    public static final int length(int x, int y)
    {
        // The squares are summed in long so large vectors do not overflow.
        return (int) isqrt((long) x * x + (long) y * y);
    }

    // progress of t from a to b, 0..65536
    public static final int fraction(int a, int b, int t)
    {
        if (t <= a) {
            return 0;
        }
        if (t >= b) {
            return 65536;
        }
        // Here a < t < b, so b - a > 0.
        return div(t - a, b - a);
    }

    private static long isqrt(long n)
    {
        long res = 0;
        // This is the bit-by-bit integer root: it starts at the highest power of four not above n.
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= res + bit) {
                n -= res + bit;
                res = (res >> 1) + bit;
            } else {
                res >>= 1;
            }
            bit >>= 2;
        }
        return res;
    }
}
