/*
 * Gives sine and cosine of whole-degree angles in Q12 by folding each angle into a 91-entry
 * first-quadrant table.
 */
package garletix;

/**
 * Fixed-point trigonometry: angles in whole degrees, results in Q12 (4096 = 1.0).
 */
public final class FixedTrig {

    private static final short[] QUARTER = new short[91];

    static {
        for (int deg = 0; deg <= 90; deg++) {
            QUARTER[deg] = (short) (Math.sin(Math.toRadians(deg)) * 4096 + 0.5);
        }
    }

    public static short sin(int deg) {
        // Java's % keeps the sign, so -30 stays -30 here, becomes 330 below and yields
        // -QUARTER[30], which is -2048.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg <= 90) {
            return QUARTER[deg];
        }
        if (deg <= 180) {
            return QUARTER[180 - deg];
        }
        if (deg <= 270) {
            return (short) -QUARTER[deg - 180];
        }
        return (short) -QUARTER[360 - deg];
    }

    public static short cos(int deg) {
        return sin(deg + 90);
    }
}
