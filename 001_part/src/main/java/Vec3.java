/**
 * Integer 3D vector whose normalize scales to length ONE = 4096, a different scale from
 * Transform2's 16384. dot and cross return raw products without rescaling. cross writes into the
 * shared static scratch, so the next cross call overwrites its result and callers must copy it to
 * keep it.
 */
public final class Vec3 {
    public static int	ONE		= 4096;
    public int			x;
    public int			y;
    public int			z;
    public static Vec3	scratch	= new Vec3();

    public Vec3() {
        // z is left at Java's default of 0.
        y = x = 0;
    }

    public Vec3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static final int dot(Vec3 first, Vec3 second) {
        return first.x * second.x + first.y * second.y + first.z * second.z;
    }

    public static final Vec3 cross(Vec3 first, Vec3 second) {
        int cx = first.y * second.z - first.z * second.y;
        int cy = first.z * second.x - first.x * second.z;
        int cz = first.x * second.y - first.y * second.x;
        scratch.set(cx, cy, cz);
        return scratch;
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void copyFrom(Vec3 other) {
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public final void normalize() {
        // Scale large components down before squaring to avoid overflow
        while (x > ONE || x < -ONE || y > ONE || y < -ONE || z > ONE || z < -ONE) {
            x = this.x / 4096;
            y = this.y / 4096;
            z = this.z / 4096;
        }
        int lengthSq;
        if ((lengthSq = x * x + y * y + z * z) == 0) {
            return;
        }
        try {
            int length;
            // For short vectors, length comes out as 64·sqrt(lengthSq), and the extra factor 64
            // cancels that. Example (1, 0, 0): sqrt(4096) = 64, so x = 64 * 1 * 4096 / 64 = 4096.
            // In the other branch, (3000, 4000, 0) has length 5000 and gives (2457, 3276, 0).
            if (lengthSq < 4096 && lengthSq > -4096) {
                length = sqrt(lengthSq * ONE);
                x = 64 * x * ONE / length;
                y = 64 * y * ONE / length;
                z = 64 * z * ONE / length;
            }
            else {
                length = sqrt(lengthSq);
                x = x * ONE / length;
                y = y * ONE / length;
                z = z * ONE / length;
            }
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("eroare -----------------------------------------------------------------------").append(e).toString());
        }
    }

    /**
     * Integer square root that rounds down. Each pass subtracts the running result from step, so
     * for 25 step goes 13, 13, 12, 10, 7, 3 and the result is 5. The loop runs about sqrt(value)
     * times, and 0 gives 0.
     */
    public static final int sqrt(int value) {
        int result = 0;
        for (int step = value + 1 >> 1; step > result; step -= result++) {

        }
        return result;
    }
}
