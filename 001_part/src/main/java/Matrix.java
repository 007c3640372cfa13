/**
 * Holds a 3×4 affine transform in fixed point, where 4096 means 1.0: m00..m22 form the rotation
 * part and m03, m13, m23 the translation, in row-major order. Identity and rotations are written
 * in place, and multiplyBy composes another matrix on the right. transform applies the matrix to a
 * point and returns a scratch vector shared by all matrices.
 */
public final class Matrix {
   public int m00;
   public int m01;
   public int m02;
   public int m03;
   public int m10;
   public int m11;
   public int m12;
   public int m13;
   public int m20;
   public int m21;
   public int m22;
   public int m23;
   /**
    * Staging fields for multiplyBy and transform, so no result is written into the matrix while it
    * is still being read.
    */
   private int tmp00;
   private int tmp01;
   private int tmp02;
   private int tmp03;
   private int tmp10;
   private int tmp11;
   private int tmp12;
   private int tmp13;
   private int tmp20;
   private int tmp21;
   private int tmp22;
   private int tmp23;
   /**
    * Result vector of transform, shared by every Matrix; each call overwrites it, so copy it out
    * before the next call.
    */
   public static Vec3 scratch = new Vec3();

   /**
    * A new matrix is all zeros, not identity, so call setIdentity or set values before using it as
    * a transform.
    */
   public Matrix() {
      this.m00 = 0;
      this.m01 = 0;
      this.m02 = 0;
      this.m03 = 0;
      this.m10 = 0;
      this.m11 = 0;
      this.m12 = 0;
      this.m13 = 0;
      this.m20 = 0;
      this.m21 = 0;
      this.m22 = 0;
      this.m23 = 0;
   }

   public Matrix(Matrix other) {
      this.m00 = other.m00;
      this.m01 = other.m01;
      this.m02 = other.m02;
      this.m03 = other.m03;
      this.m10 = other.m10;
      this.m11 = other.m11;
      this.m12 = other.m12;
      this.m13 = other.m13;
      this.m20 = other.m20;
      this.m21 = other.m21;
      this.m22 = other.m22;
      this.m23 = other.m23;
   }

   /**
    * Arguments are in row-major order, the same order copyTo writes.
    */
   public Matrix(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13, int m20, int m21, int m22, int m23) {
      this.m00 = m00;
      this.m01 = m01;
      this.m02 = m02;
      this.m03 = m03;
      this.m10 = m10;
      this.m11 = m11;
      this.m12 = m12;
      this.m13 = m13;
      this.m20 = m20;
      this.m21 = m21;
      this.m22 = m22;
      this.m23 = m23;
   }

   /**
    * Writes the 12 values row by row, so out needs at least 12 entries.
    */
   final void copyTo(int[] out) {
      out[0] = this.m00;
      out[1] = this.m01;
      out[2] = this.m02;
      out[3] = this.m03;
      out[4] = this.m10;
      out[5] = this.m11;
      out[6] = this.m12;
      out[7] = this.m13;
      out[8] = this.m20;
      out[9] = this.m21;
      out[10] = this.m22;
      out[11] = this.m23;
   }

   /**
    * Computes this = this × other: other's translation is carried through this rotation, then this
    * translation is added. Each product is divided by 4096 separately, truncating toward zero. All
    * results are staged before any are stored, so other may be this same matrix.
    */
   final void multiplyBy(Matrix other) {
      this.tmp00 = this.m00 * other.m00 / 4096 + this.m01 * other.m10 / 4096 + this.m02 * other.m20 / 4096 + 0;
      this.tmp01 = this.m00 * other.m01 / 4096 + this.m01 * other.m11 / 4096 + this.m02 * other.m21 / 4096 + 0;
      this.tmp02 = this.m00 * other.m02 / 4096 + this.m01 * other.m12 / 4096 + this.m02 * other.m22 / 4096 + 0;
      this.tmp03 = this.m00 * other.m03 / 4096 + this.m01 * other.m13 / 4096 + this.m02 * other.m23 / 4096 + this.m03;
      this.tmp10 = this.m10 * other.m00 / 4096 + this.m11 * other.m10 / 4096 + this.m12 * other.m20 / 4096 + 0;
      this.tmp11 = this.m10 * other.m01 / 4096 + this.m11 * other.m11 / 4096 + this.m12 * other.m21 / 4096 + 0;
      this.tmp12 = this.m10 * other.m02 / 4096 + this.m11 * other.m12 / 4096 + this.m12 * other.m22 / 4096 + 0;
      this.tmp13 = this.m10 * other.m03 / 4096 + this.m11 * other.m13 / 4096 + this.m12 * other.m23 / 4096 + this.m13;
      this.tmp20 = this.m20 * other.m00 / 4096 + this.m21 * other.m10 / 4096 + this.m22 * other.m20 / 4096 + 0;
      this.tmp21 = this.m20 * other.m01 / 4096 + this.m21 * other.m11 / 4096 + this.m22 * other.m21 / 4096 + 0;
      this.tmp22 = this.m20 * other.m02 / 4096 + this.m21 * other.m12 / 4096 + this.m22 * other.m22 / 4096 + 0;
      this.tmp23 = this.m20 * other.m03 / 4096 + this.m21 * other.m13 / 4096 + this.m22 * other.m23 / 4096 + this.m23;
      this.m00 = this.tmp00;
      this.m01 = this.tmp01;
      this.m02 = this.tmp02;
      this.m03 = this.tmp03;
      this.m10 = this.tmp10;
      this.m11 = this.tmp11;
      this.m12 = this.tmp12;
      this.m13 = this.tmp13;
      this.m20 = this.tmp20;
      this.m21 = this.tmp21;
      this.m22 = this.tmp22;
      this.m23 = this.tmp23;
   }

   /**
    * Sets only the rotation part and leaves the translation as it was. Angles above 4096 are
    * reduced modulo 4096, so 5000 becomes 904; 4096 itself and negative angles pass through
    * unchanged.
    */
   final void setRotX(int angle) {
      if(angle > 4096) {
         angle %= 4096;
      }

      this.m00 = 4096;
      this.m01 = 0;
      this.m02 = 0;
      this.m10 = 0;
      this.m11 = MathTables.cos(angle);
      this.m12 = -MathTables.sin(angle);
      this.m20 = 0;
      this.m21 = MathTables.sin(angle);
      this.m22 = MathTables.cos(angle);
   }

   /**
    * Same rules as setRotX, rotating about the y axis instead.
    */
   final void setRotY(int angle) {
      if(angle > 4096) {
         angle %= 4096;
      }

      this.m00 = MathTables.cos(angle);
      this.m01 = 0;
      this.m02 = MathTables.sin(angle);
      this.m10 = 0;
      this.m11 = 4096;
      this.m12 = 0;
      this.m20 = -MathTables.sin(angle);
      this.m21 = 0;
      this.m22 = MathTables.cos(angle);
   }

   final void set(Matrix other) {
      this.m00 = other.m00;
      this.m01 = other.m01;
      this.m02 = other.m02;
      this.m03 = other.m03;
      this.m10 = other.m10;
      this.m11 = other.m11;
      this.m12 = other.m12;
      this.m13 = other.m13;
      this.m20 = other.m20;
      this.m21 = other.m21;
      this.m22 = other.m22;
      this.m23 = other.m23;
   }

   final void setIdentity() {
      this.m00 = 4096;
      this.m01 = 0;
      this.m02 = 0;
      this.m03 = 0;
      this.m10 = 0;
      this.m11 = 4096;
      this.m12 = 0;
      this.m13 = 0;
      this.m20 = 0;
      this.m21 = 0;
      this.m22 = 4096;
      this.m23 = 0;
   }

   /**
    * For example, an identity rotation with m03 = 100 maps (10, 20, 30) to (110, 20, 30).
    */
   final Vec3 transform(Vec3 point) {
      this.tmp00 = this.m00 * point.x / 4096 + this.m01 * point.y / 4096 + this.m02 * point.z / 4096 + this.m03;
      this.tmp10 = this.m10 * point.x / 4096 + this.m11 * point.y / 4096 + this.m12 * point.z / 4096 + this.m13;
      this.tmp20 = this.m20 * point.x / 4096 + this.m21 * point.y / 4096 + this.m22 * point.z / 4096 + this.m23;
      scratch.set(this.tmp00, this.tmp10, this.tmp20);
      return scratch;
   }
}
