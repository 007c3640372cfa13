/**
 * Fixed-point 3x4 affine transform with 14 fraction bits, where UNIT 16384 stands for 1.0.
 * m00..m22 hold the rotation and m03, m13, m23 the translation. A transform is built with
 * setIdentity or setRotation*, and multiply, rotate* and translate then compose new steps on the
 * right, so each new step acts in the local frame before the existing ones. Results are used
 * through transformPoint, rotateVector or a field copy into Matrix. Every product is shifted right
 * by 14, so the values keep the same scale.
 */
final class Transform2 {
    private static int	SHIFT_BITS	= 14;
    private static int	UNIT		= 16384;
    int					m00;
    int					m01;
    int					m02;
    int					m03;
    int					m10;
    int					m11;
    int					m12;
    int					m13;
    int					m20;
    int					m21;
    int					m22;
    int					m23;

    public Transform2() {
        setIdentity();
    }

    final void copyFrom(Transform2 other) {
        m00 = other.m00;
        m01 = other.m01;
        m02 = other.m02;
        m03 = other.m03;
        m10 = other.m10;
        m11 = other.m11;
        m12 = other.m12;
        m13 = other.m13;
        m20 = other.m20;
        m21 = other.m21;
        m22 = other.m22;
        m23 = other.m23;
    }

    final void setIdentity() {
        m00 = UNIT;
        m01 = 0;
        m02 = 0;
        m03 = 0;
        m10 = 0;
        m11 = UNIT;
        m12 = 0;
        m13 = 0;
        m20 = 0;
        m21 = 0;
        m22 = UNIT;
        m23 = 0;
    }

    /**
     * Computes this = this × other, so a point p maps to this(other(p)). Each row is copied into
     * r0..r2 first, because the writes would overwrite values that later columns of the same row
     * still need. Since + binds tighter than >>, each sum is shifted once, and the parentheses add
     * the old translation after the shift. Example: identity × other gives m00 = 16384 * other.m00
     * >> 14 = other.m00. Each r * other.m03 term must fit an int, so with r up to 16384 the
     * translations should stay well under about 43,690 in size.
     */
    final void multiply(Transform2 other) {
        int r0 = m00;
        int r1 = m01;
        int r2 = m02;
        m00 = r0 * other.m00 + r1 * other.m10 + r2 * other.m20 >> SHIFT_BITS;
        m01 = r0 * other.m01 + r1 * other.m11 + r2 * other.m21 >> SHIFT_BITS;
        m02 = r0 * other.m02 + r1 * other.m12 + r2 * other.m22 >> SHIFT_BITS;
        m03 = (r0 * other.m03 + r1 * other.m13 + r2 * other.m23 >> SHIFT_BITS) + m03;
        r0 = m10;
        r1 = m11;
        r2 = m12;
        m10 = r0 * other.m00 + r1 * other.m10 + r2 * other.m20 >> SHIFT_BITS;
        m11 = r0 * other.m01 + r1 * other.m11 + r2 * other.m21 >> SHIFT_BITS;
        m12 = r0 * other.m02 + r1 * other.m12 + r2 * other.m22 >> SHIFT_BITS;
        m13 = (r0 * other.m03 + r1 * other.m13 + r2 * other.m23 >> SHIFT_BITS) + m13;
        r0 = m20;
        r1 = m21;
        r2 = m22;
        m20 = r0 * other.m00 + r1 * other.m10 + r2 * other.m20 >> SHIFT_BITS;
        m21 = r0 * other.m01 + r1 * other.m11 + r2 * other.m21 >> SHIFT_BITS;
        m22 = r0 * other.m02 + r1 * other.m12 + r2 * other.m22 >> SHIFT_BITS;
        m23 = (r0 * other.m03 + r1 * other.m13 + r2 * other.m23 >> SHIFT_BITS) + m23;
    }

    /**
     * Sets a pure rotation and clears the translation. The rows stay unit length only if
     * MathUtil.sin and cos use the same 16384 scale.
     */
    public final void setRotationX(int angle) {
        short sin = MathUtil.sin(angle);
        short cos = MathUtil.cos(angle);
        m00 = UNIT;
        m01 = 0;
        m02 = 0;
        m10 = 0;
        m11 = cos;
        m12 = -sin;
        m20 = 0;
        m21 = sin;
        m22 = cos;
        m03 = 0;
        m13 = 0;
        m23 = 0;
    }

    public final void setRotationY(int angle) {
        short sin = MathUtil.sin(angle);
        short cos = MathUtil.cos(angle);
        m00 = cos;
        m01 = 0;
        m02 = sin;
        m10 = 0;
        m11 = UNIT;
        m12 = 0;
        m20 = -sin;
        m21 = 0;
        m22 = cos;
        m03 = 0;
        m13 = 0;
        m23 = 0;
    }

    public final void setRotationZ(int angle) {
        short sin = MathUtil.sin(angle);
        short cos = MathUtil.cos(angle);
        m00 = cos;
        m01 = -sin;
        m02 = 0;
        m10 = sin;
        m11 = cos;
        m12 = 0;
        m20 = 0;
        m21 = 0;
        m22 = UNIT;
        m03 = 0;
        m13 = 0;
        m23 = 0;
    }

    /**
     * Allocates a new Transform2 on each call and composes the rotation on the right.
     */
    public final void rotateX(int angle) {
        Transform2 rot = new Transform2();
        rot.setRotationX(angle);
        rot.m03 = 0;
        rot.m13 = 0;
        rot.m23 = 0;
        multiply(rot);
    }

    public final void rotateY(int angle) {
        Transform2 rot = new Transform2();
        rot.setRotationY(angle);
        rot.m03 = 0;
        rot.m13 = 0;
        rot.m23 = 0;
        multiply(rot);
    }

    public final void rotateZ(int angle) {
        Transform2 rot = new Transform2();
        rot.setRotationZ(angle);
        rot.m03 = 0;
        rot.m13 = 0;
        rot.m23 = 0;
        multiply(rot);
    }

    /**
     * Ignores the translation, which suits directions. The arithmetic shift rounds toward negative
     * infinity.
     */
    public final void rotateVector(Vec3 src, Vec3 dst) {
        int x = src.x;
        int y = src.y;
        int z = src.z;
        dst.x = x * m00 + y * m01 + z * m02 >> SHIFT_BITS;
        dst.y = x * m10 + y * m11 + z * m12 >> SHIFT_BITS;
        dst.z = x * m20 + y * m21 + z * m22 >> SHIFT_BITS;
    }

    /**
     * Adds MathUtil.ROUNDING before the shift, and adds the translation afterwards at full scale.
     */
    public final void transformPoint(Vec3 src, Vec3 dst) {
        dst.x = (src.x * m00 + src.y * m01 + src.z * m02 + MathUtil.ROUNDING >> SHIFT_BITS) + m03;
        dst.y = (src.x * m10 + src.y * m11 + src.z * m12 + MathUtil.ROUNDING >> SHIFT_BITS) + m13;
        dst.z = (src.x * m20 + src.y * m21 + src.z * m22 + MathUtil.ROUNDING >> SHIFT_BITS) + m23;
    }

    /**
     * Moves along the transform's own axes, the same as multiplying by a pure translation on the
     * right. On an identity transform, translate(10, 0, 0) gives m03 += 16384 * 10 >> 14 = 10.
     */
    public final void translate(int dx, int dy, int dz) {
        m03 += m00 * dx + m01 * dy + m02 * dz >> SHIFT_BITS;
        m13 += m10 * dx + m11 * dy + m12 * dz >> SHIFT_BITS;
        m23 += m20 * dx + m21 * dy + m22 * dz >> SHIFT_BITS;
    }

    /**
     * Field-for-field copy, so the Matrix must read the same 14-bit scale.
     */
    public final void toMatrix(Matrix matrix) {
        matrix.m00 = m00;
        matrix.m01 = m01;
        matrix.m02 = m02;
        matrix.m03 = m03;
        matrix.m10 = m10;
        matrix.m11 = m11;
        matrix.m12 = m12;
        matrix.m13 = m13;
        matrix.m20 = m20;
        matrix.m21 = m21;
        matrix.m22 = m22;
        matrix.m23 = m23;
    }
}
