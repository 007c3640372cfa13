// Stand-in for JSR 184 (javax.microedition.m3g), which the phone host lacks: only what part 001 calls.
package javax.microedition.m3g;

public class Fog extends Object3D {
    public static final int LINEAR = 81;
    private int color, mode;
    private float near, far;

    public void setColor(int rgb) {
        color = rgb;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLinear(float near, float far) {
        this.near = near;
        this.far = far;
    }
}
