// Stand-in for JSR 184 (javax.microedition.m3g), which the phone host lacks: only what part 001 calls.
package javax.microedition.m3g;

/** The renderer stand-in: it takes the calls and draws nothing. */
public class Graphics3D {
    private static Graphics3D instance;
    private Object target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void resetLights() {
    }

    public int addLight(Light light, Transform transform) {
        return 0;
    }

    public void render(Node node, Transform transform) {
    }
}
