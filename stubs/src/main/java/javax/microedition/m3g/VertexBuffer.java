// Stand-in for JSR 184 (javax.microedition.m3g), which the phone host lacks: only what part 001 calls.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions, normals, colors;
    private final VertexArray[] texCoords = new VertexArray[2];
    private float positionScale;
    private final float[] texScale = new float[2];
    private int defaultColor = 0xFFFFFFFF;

    /**
     * The bias argument is ignored in this stub, whereas JSR 184 adds it to each scaled position.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        texScale[index] = scale;
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
