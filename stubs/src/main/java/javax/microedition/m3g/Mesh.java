// Stand-in for JSR 184 (javax.microedition.m3g), which the phone host lacks: only what part 001 calls.
package javax.microedition.m3g;

/** Keeps its vertices, submeshes and appearances. */
public class Mesh extends Node {
    private final VertexBuffer vertices;
    private final IndexBuffer[] submeshes;
    private final Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this(vertices, new IndexBuffer[] {submesh}, new Appearance[] {appearance});
    }

    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        if (vertices == null || submeshes == null) {
            throw new NullPointerException();
        }
        this.vertices = vertices;
        this.submeshes = submeshes;
        this.appearances = appearances == null ? new Appearance[submeshes.length] : appearances;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }
}
