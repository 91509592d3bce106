/**
 * A 2D affine transform from local to screen coordinates: x' = x * m00 + y * m10 + tx and
 * y' = x * m01 + y * m11 + ty.
 */
final class Transform {
    float m00, m10, tx, m01, m11, ty;

    Transform() {
        set(1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
    }

    Transform(float m00, float m10, float tx, float m01, float m11, float ty) {
        set(m00, m10, tx, m01, m11, ty);
    }

    final void set(float m00, float m10, float tx, float m01, float m11, float ty) {
        this.m00 = m00;
        this.m10 = m10;
        this.tx = tx;
        this.m01 = m01;
        this.m11 = m11;
        this.ty = ty;
    }

    final void translate(float x, float y) {
        multiply(1.0F, 0.0F, x, 0.0F, 1.0F, y);
    }

    /**
     * Composes the given transform on the local side: it applies to a point first, then this one.
     */
    final void multiply(float m00, float m10, float tx, float m01, float m11, float ty) {
        set(m00 * this.m00 + m01 * this.m10, m10 * this.m00 + m11 * this.m10, tx * this.m00 + ty * this.m10 + this.tx,
            m00 * this.m01 + m01 * this.m11, m10 * this.m01 + m11 * this.m11, tx * this.m01 + ty * this.m11 + this.ty);
    }
}
