// Stand-in for JSR 184 (javax.microedition.m3g), which the phone host lacks: only what part 001 calls.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;
    private int blending = REPLACE;
    private boolean depthTest = true, depthWrite = true;

    public void setBlending(int mode) {
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }
}
