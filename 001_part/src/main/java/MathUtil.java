// fixed-point math of the car physics and transforms: values in Q14 (ONE = 1.0),
// angles in FULL_TURN units a turn; CLDC has no atan2, so the angles of a direction
// are found by a search in the sine table
final class MathUtil {
    public static final int ONE = 16384;
    public static final int ROUNDING = ONE / 2;
    public static final int FULL_TURN = 2048;
    private static final short[] SINES = new short[FULL_TURN];

    static {
        for (int i = 0; i < FULL_TURN; ++i) {
            SINES[i] = (short) Math.floor(Math.sin(i * 2 * Math.PI / FULL_TURN) * ONE + 0.5);
        }
    }

    public static final short sin(int angle) {
        return SINES[angle & (FULL_TURN - 1)];
    }

    public static final short cos(int angle) {
        return SINES[(angle + FULL_TURN / 4) & (FULL_TURN - 1)];
    }

    public static final int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    public static final long distance(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
        return (long) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static final Vec3 subtract(Vec3 a, Vec3 b) {
        return new Vec3(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    // maps x from [inFrom, inTo] onto [outFrom, outTo]
    public static final int interpolate(int inFrom, int inTo, int outFrom, int outTo, int x) {
        return outFrom + (x - inFrom) * (outTo - outFrom) / (inTo - inFrom);
    }

    // the yaw of the direction from -> to: atan2(dx, dz)
    public static final int yawBetween(Vec3 from, Vec3 to) {
        return atan2(to.x - from.x, to.z - from.z);
    }

    // the climb of the direction from -> to over its horizontal length
    public static final int pitchBetween(Vec3 from, Vec3 to) {
        double dx = to.x - from.x, dz = to.z - from.z;
        return atan2(to.y - from.y, (int) Math.sqrt(dx * dx + dz * dz));
    }

    // the angle whose sine goes with y and cosine with x, in (-FULL_TURN / 2, FULL_TURN / 2]
    static final int atan2(int y, int x) {
        if (x == 0 && y == 0) {
            return 0;
        }
        long ay = Math.abs((long) y), ax = Math.abs((long) x);
        int low = 0, high = FULL_TURN / 4;
        while (low < high) {
            int mid = (low + high + 1) >> 1;
            if (SINES[mid] * ax <= SINES[FULL_TURN / 4 - mid] * ay) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        int angle = x < 0 ? FULL_TURN / 2 - low : low;
        return y < 0 ? -angle : angle;
    }
}
