// Stand-in for JSR 184 (javax.microedition.m3g), which the phone host lacks: only what part 001 calls.
package javax.microedition.m3g;

/** Keeps its projection; nothing is drawn. */
public class Camera extends Node {
    private final float[] params = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        params[0] = fovy;
        params[1] = aspectRatio;
        params[2] = near;
        params[3] = far;
    }
}
