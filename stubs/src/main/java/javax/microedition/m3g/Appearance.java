// Stand-in for JSR 184 (javax.microedition.m3g), which the phone host lacks: only what part 001 calls.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Material material;
    private Fog fog;
    /**
     * Fixed at two units; JSR 184 sizes this by the device's supported texture units.
     */
    private final Texture2D[] textures = new Texture2D[2];

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setFog(Fog fog) {
        this.fog = fog;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }
}
