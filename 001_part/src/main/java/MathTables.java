// sine and cosine of the Matrix and camera code: values in Q12 (4096 = 1.0), 4096 angle
// units a turn, any angle (negative ones too)
final class MathTables {
    private static final int[] SINES = new int[4096];

    static {
        for (int i = 0; i < 4096; ++i) {
            SINES[i] = (int) Math.floor(Math.sin(i * 2 * Math.PI / 4096) * 4096 + 0.5);
        }
    }

    public static final int sin(int angle) {
        return SINES[angle & 4095];
    }

    public static final int cos(int angle) {
        return SINES[(angle + 1024) & 4095];
    }
}
