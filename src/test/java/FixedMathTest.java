import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The 16.16 functions that aiming, throws and distances rest on, against java.lang.Math. */
class FixedMathTest {
    private static void near(double expected, int actual, double tolerance) {
        assertEquals(expected, actual / 65536.0, tolerance);
    }

    @Test
    void sinIsZeroAtZeroAndOdd() {
        near(0, FixedMath.sin(0), 0.001);
        near(Math.sin(0.5), FixedMath.sin(32768), 0.001);
        near(-Math.sin(0.5), FixedMath.sin(-32768), 0.001);
        // The thrown arc starts at 2.749 radians.
        near(Math.sin(2.749), FixedMath.sin(180151), 0.001);
    }

    @Test
    void acosBelowMinus08() {
        near(Math.acos(-0.9), FixedMath.acos(-58982), 0.002);
    }

    @Test
    void sqrtOfSmallValues() {
        near(Math.sqrt(100 / 65536.0), FixedMath.sqrt(100), 0.001);
    }
}
