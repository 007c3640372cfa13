// Stand-in for JSR 184 (javax.microedition.m3g), which the phone host lacks: only what part 001 calls.
package javax.microedition.m3g;

/** Keeps its values as 16-bit components. */
public class VertexArray extends Object3D {
    private final int components;
    private final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        components = numComponents;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] source) {
        System.arraycopy(source, 0, values, firstVertex * components, numVertices * components);
    }
}
