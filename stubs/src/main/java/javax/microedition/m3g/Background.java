// Stand-in for JSR 184 (javax.microedition.m3g), which the phone host lacks: only what part 001 calls.
package javax.microedition.m3g;

public class Background extends Object3D {
    private boolean depthClear = true, colorClear = true;

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }
}
