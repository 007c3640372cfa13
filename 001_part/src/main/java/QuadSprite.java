/*
 * Builds a centred, textured quad from a region of a texture and draws it at a 3D point as an
 * unrotated sprite. createMesh fills the instance coordinate arrays and makes a mesh of two
 * separate triangles through the static strip array. render and renderTiled push a point through
 * the camera view transform and draw the mesh with a translation-only matrix; renderTiled also
 * applies a per-axis scale. The static buffers, transform and texelScale are shared by all
 * instances and rewritten on each call.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class QuadSprite {
    public static int textureWidth;
    public static int textureHeight;
    public short offsetX = 0;
    public short offsetY = 0;
    public short[] vertexCoords = new short[18];
    public short[] texCoords = new short[12];
    public Mesh mesh = null;
    public static float[] matrixBuffer;
    /**
     * Reciprocal of the longer texture side from the latest createMesh; each mesh gets the value
     * that was current when it was built.
     */
    public static float texelScale;
    public static float[] zeroVector;
    public static int[] stripIndices;
    public static int[] stripLengths;
    public static TriangleStripArray stripArray;
    public static Transform transform;
    public static float[] identityMatrix;

    public final void createMesh(Texture2D texture, int regionX, int regionY, int regionW, int regionH, int spriteW, int spriteH, int blend, boolean depthTest, boolean depthWrite) {
        VertexArray positions = new VertexArray(6, 3, 2);
        VertexArray texCoordArray = new VertexArray(6, 2, 2);
        VertexBuffer vertexBuffer = new VertexBuffer();
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        int width = texture.getImage().getWidth();
        int height = texture.getImage().getHeight();
        // Texel coordinates are divided by the longer side, so the shorter axis is stretched by
        // the side ratio to reach 1.0 at its edge. For a 128x64 texture, scaleY is 2 and
        // texelScale is 1/128, so v = 32 becomes 64/128 = 0.5.
        if (width > height) {
            scaleY = (float)width / (float)height;
            texelScale = 1.0f / (float)width;
        } else {
            scaleX = (float)height / (float)width;
            texelScale = 1.0f / (float)height;
        }

        // Half extents round up: spriteW 64 gives 65/2 = 32, a quad from -32 to 32, and spriteW 63
        // also gives 32.
        short left = (short)(-((spriteW + 1) / 2));
        short top = (short)(-((spriteH + 1) / 2));
        short right = (short)((spriteW + 1) / 2);
        short top2 = (short)(-((spriteH + 1) / 2));
        short right2 = (short)((spriteW + 1) / 2);
        short bottom = (short)((spriteH + 1) / 2);
        short left2 = (short)(-((spriteW + 1) / 2));
        short bottom2 = (short)((spriteH + 1) / 2);

        // The first triangle is right-top, left-top, left-bottom and the second is right-top,
        // left-bottom, right-bottom. With CULL_BACK, changing this winding can turn the quad away
        // from view so it disappears.
        vertexCoords[0] = right;
        vertexCoords[1] = top2;
        vertexCoords[2] = 0;
        vertexCoords[3] = left;
        vertexCoords[4] = top;
        vertexCoords[5] = 0;
        vertexCoords[6] = left2;
        vertexCoords[7] = bottom2;
        vertexCoords[8] = 0;
        vertexCoords[9] = right;
        vertexCoords[10] = top2;
        vertexCoords[11] = 0;
        vertexCoords[12] = left2;
        vertexCoords[13] = bottom2;
        vertexCoords[14] = 0;
        vertexCoords[15] = right2;
        vertexCoords[16] = bottom;
        vertexCoords[17] = 0;

        // offsetX and offsetY shift the region in texels before scaling. The results are cast to
        // short, so they must stay within its range.
        short u0 = (short)(((regionX + offsetX) * scaleX));
        short v0 = (short)(((regionY + offsetY) * scaleY));
        short u1 = (short)(((regionX + regionW + offsetX) * scaleX));
        short v1 = (short)(((regionY + regionH + offsetY) * scaleY));

        // Corners match the positions above: right pairs with u1, left with u0, top with v0 and
        // bottom with v1.
        texCoords[0] = u1;
        texCoords[1] = v0;
        texCoords[2] = u0;
        texCoords[3] = v0;
        texCoords[4] = u0;
        texCoords[5] = v1;
        texCoords[6] = u1;
        texCoords[7] = v0;
        texCoords[8] = u0;
        texCoords[9] = v1;
        texCoords[10] = u1;
        texCoords[11] = v1;

        positions.set(0, 6, vertexCoords);
        texCoordArray.set(0, 6, texCoords);

        vertexBuffer.setColors(null);
        vertexBuffer.setNormals(null);
        // A zero bias keeps the coordinates as scaled texels. Positions keep scale 1, so the
        // quad's units are the spriteW and spriteH values.
        vertexBuffer.setTexCoords(0, texCoordArray, texelScale, zeroVector);
        vertexBuffer.setPositions(positions, 1.0f, zeroVector);

        Appearance appearance = new Appearance();
        PolygonMode polygonMode = new PolygonMode();
        CompositingMode compositingMode = new CompositingMode();

        polygonMode.setCulling(PolygonMode.CULL_BACK);
        compositingMode.setBlending(blend);
        compositingMode.setDepthTestEnable(depthTest);
        compositingMode.setDepthWriteEnable(depthWrite);

        appearance.setCompositingMode(compositingMode);
        appearance.setPolygonMode(polygonMode);
        appearance.setMaterial(null);
        appearance.setTexture(0, texture);

        mesh = new Mesh(vertexBuffer, stripArray, appearance);
    }

    public final void render(Renderer renderer, float x, float y, float z) {
        try {
            renderer.render();

            // identityMatrix is scratch space here: get writes the current 4x4 view transform into
            // it in row-major order, replacing its initial identity.
            renderer.camera.viewTransform.get(identityMatrix);

            // move the point into view space; the quad itself is drawn unrotated there
            float translateX = (identityMatrix[0] * x) + (identityMatrix[1] * y) + (identityMatrix[2] * z) + identityMatrix[3];
            float translateY = (identityMatrix[4] * x) + (identityMatrix[5] * y) + (identityMatrix[6] * z) + identityMatrix[7];
            float translateZ = (identityMatrix[8] * x) + (identityMatrix[9] * y) + (identityMatrix[10] * z) + identityMatrix[11];

            // Translation only: with a view transform that just moves by (0,0,-100), point
            // (10,0,0) gives translation (10,0,-100).
            matrixBuffer[0] = 1.0f;
            matrixBuffer[1] = 0.0f;
            matrixBuffer[2] = 0.0f;
            matrixBuffer[3] = translateX;
            matrixBuffer[4] = 0.0f;
            matrixBuffer[5] = 1.0f;
            matrixBuffer[6] = 0.0f;
            matrixBuffer[7] = translateY;
            matrixBuffer[8] = 0.0f;
            matrixBuffer[9] = 0.0f;
            matrixBuffer[10] = 1.0f;
            matrixBuffer[11] = translateZ;
            matrixBuffer[12] = 0.0f;
            matrixBuffer[13] = 0.0f;
            matrixBuffer[14] = 0.0f;
            matrixBuffer[15] = 1.0f;

            transform.set(matrixBuffer);
            renderer.graphics3D.render(mesh, transform);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("exxxceptie la randarea bknd-ului").append(ex).toString());
        }
    }

    public final void renderTiled(Renderer renderer, int tileU, int tileV, float x, float y, float z) {
        try {
            renderer.render();

            renderer.camera.viewTransform.get(identityMatrix);

            float translateX = (identityMatrix[0] * x) + (identityMatrix[1] * y) + (identityMatrix[2] * z) + identityMatrix[3];
            float translateY = (identityMatrix[4] * x) + (identityMatrix[5] * y) + (identityMatrix[6] * z) + identityMatrix[7];
            float translateZ = (identityMatrix[8] * x) + (identityMatrix[9] * y) + (identityMatrix[10] * z) + identityMatrix[11];

            // Scales relative to the 256-texel defaults: tileU 512 gives scaleU 2.0, and tileU 128
            // gives 0.5.
            float scaleU = (float)tileU / (float)textureWidth;
            float scaleV = (float)tileV / (float)textureHeight;

            // The diagonal carries these scales, stretching the quad in X and Y, while the
            // translation is the same as in render.
            matrixBuffer[0] = scaleU;
            matrixBuffer[1] = 0.0f;
            matrixBuffer[2] = 0.0f;
            matrixBuffer[3] = translateX;
            matrixBuffer[4] = 0.0f;
            matrixBuffer[5] = scaleV;
            matrixBuffer[6] = 1.0f;
            matrixBuffer[7] = translateY;
            matrixBuffer[8] = 0.0f;
            matrixBuffer[9] = 0.0f;
            matrixBuffer[10] = 1.0f;
            matrixBuffer[11] = translateZ;
            matrixBuffer[12] = 0.0f;
            matrixBuffer[13] = 0.0f;
            matrixBuffer[14] = 0.0f;
            matrixBuffer[15] = 1.0f;

            transform.set(matrixBuffer);
            renderer.graphics3D.render(mesh, transform);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("exxxceptie la randarea bknd-ului").append(ex).toString());
        }
    }

    static {
        textureWidth = 256;
        textureHeight = 256;
        matrixBuffer = new float[16];
        zeroVector = new float[]{0.0f, 0.0f, 0.0f};
        // Lengths {3,3} split the six indices into two strips of three, which makes two
        // independent triangles.
        stripIndices = new int[]{0, 1, 2, 3, 4, 5};
        stripLengths = new int[]{3, 3};
        stripArray = new TriangleStripArray(stripIndices, stripLengths);
        transform = new Transform();
        new Transform();
        // Starts as identity, but every render call overwrites it with the camera view matrix.
        identityMatrix = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    }
}
