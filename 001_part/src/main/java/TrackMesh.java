/*
 * Builds and draws textured road geometry from a flat int array of track points, where each point
 * holds 6 rows of 4 xyz vertices. buildTiles groups every sampleStride consecutive points into one
 * tile and moves every vertex so it is relative to the tile's centre. It then fills the shared
 * positions and texCoords scratch arrays in a fixed order: road-row quads (emitTileQuad, then
 * fillRoadVertices), then side pieces in two passes chosen by passFlags (emitSegmentStrip, then
 * fillSegmentVertices), then rail triangles copied from TileMap tiles. The end of each range is
 * recorded as a vertex index, and buildTileMesh turns each range into a submesh whose Appearance
 * comes from createAppearances, so createAppearances must run before buildTiles. renderRoad later
 * draws the tile holding the current point and the tiles after it.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * All build state lives in fields shared between the methods, so the call pairs must keep the
 * order buildTiles uses. Each emit step first claims quads by advancing quadCount and writes their
 * texture coordinates. The matching fill step then writes positions into exactly the quads just
 * claimed, counting back from quadCount.
 */
public final class TrackMesh {
    /**
     * Indexed first by levelIndex, then by texture cell index 0 to 15. The value is how many
     * separate pieces a side wall is cut into, and 0 or less means one unbroken piece. There are
     * only three rows, so levelIndex must be 0, 1 or 2.
     */
    public static final int[][] subdivisionCounts = {new int[]{2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new int[]{4, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}};
    /**
     * Indexed the same way as subdivisionCounts. buildTiles emits every side piece whose flag is
     * false before any piece whose flag is true, so this flag decides which of the two side index
     * ranges a piece falls in, and therefore which Appearance draws it.
     */
    public static final boolean[][] passFlags = {new boolean[]{false, true, false, false, true, true, false, false, true, false, false, false, false, false, false, false}, new boolean[]{false, false, false, false, false, true, false, true, true, false, false, true, false, false, false, false}, new boolean[]{true, true, false, false, false, false, false, false, true, false, false, false, false, false, false, false}};
    public int levelIndex;
    /**
     * Each tile takes sampleCount consecutive points, and tiles start sampleStride points apart.
     * Both are 4, so tiles only share points where the last tile wraps past the end of the track.
     */
    public int sampleCount = 4;
    public int sampleStride = 4;
    public float sumX;
    public float sumY;
    public float sumZ;
    public int segmentCount = 0;
    /**
     * Each quad is stored as two independent triangles (corners a,b,c then a,c,d), so it takes 6
     * vertices: 18 position shorts and 12 texcoord shorts. Every offset into the scratch arrays is
     * a multiple of these.
     */
    public int quadVertexCount = 6;
    /**
     * Two triangles per quad. It only sizes the strip length arrays in buildTileMesh.
     */
    public int stripSegments = 2;
    /**
     * Each point holds rowCount by columnCount xyz triples, so with 6 rows and 4 columns one point
     * spans 72 ints of the input array.
     */
    public int columnCount = 4;
    public int maxPoints = 200;
    /**
     * Field initializers run in textual order, so quadVertexCount is already 6 here and this
     * evaluates to 48. It only sizes the scratch arrays.
     */
    public int fanVertexCount = 8 * this.quadVertexCount;
    public int rowCount = 6;
    public int pointCount;
    /**
     * Side indices run from 0 to sideCount-1. buildTiles handles sides 0-1 and sides 2-3 in
     * separate loops within each pass.
     */
    public int sideCount = 4;
    public int gridRows = 4;
    /**
     * Added to a cell's atlas origin only for side pieces. The 128 in V places side pieces in a
     * different band of the texture from the road rows, which use the plain cell origin.
     */
    public int offsetX = 0;
    public int offsetY = 128;
    public VertexBuffer vertexBuffer = null;
    public Mesh[] meshes = null;
    public Transform[] tileTransforms = null;
    /**
     * Shared scratch: computeTileCenter overwrites these with one point's centre, then buildTiles
     * replaces them with the averaged tile centre. Every fill method subtracts them, so they must
     * hold the tile centre while a tile is being filled.
     */
    float centerX = 0.0f;
    float centerY = 0.0f;
    float centerZ = 0.0f;
    public Transform scratchTransform = new Transform();
    public TriangleStripArray roadStrip = null;
    public TriangleStripArray leftEdgeStrip = null;
    public TriangleStripArray rightEdgeStrip = null;
    public TriangleStripArray shoulderStrip = null;
    public TriangleStripArray markingStrip = null;
    public TriangleStripArray dashStrip = null;
    public short[] positions = null;
    public short[] texCoords = null;
    /**
     * Number of quads written so far for the current tile. buildTiles resets it to 0 per tile, and
     * the emit methods advance it.
     */
    public int quadCount = 0;
    public int totalVertexCount = 0;
    /**
     * Range ends below are vertex indices, not short offsets: the road covers [0,roadEndIndex),
     * then edgeEndIndex, markingEndIndex and shoulderEndIndex each close the next range.
     */
    public int roadEndIndex = 0;
    public int edgeEndIndex = 0;
    public int[] indexBuffer = null;
    public int[] stripLengths = null;
    public VertexArray positionArray = null;
    public VertexArray texCoordArray = null;
    public Appearance roadAppearance = null;
    public Appearance rightAppearance = null;
    public Appearance edgeAppearance = null;
    public Appearance dashAppearance = null;
    public CompositingMode compositingMode = null;
    public PolygonMode polygonMode = null;
    /**
     * Grid used by the subdivide helpers. With 1 by 1 a quad is written unchanged.
     */
    public int subdivX = 1;
    public int subdivY = 1;
    /**
     * Road rows with an index at or above this value are written as a single quad, and lower rows
     * go through the subdivide helpers. At 0 every row takes the single-quad path.
     */
    public int splitIndex = 0;
    public int extraVertices = 6;
    /**
     * Evaluated once, when the object is created, from the initial splitIndex of 0, so it is 0.
     * Changing splitIndex or the subdivision grid later does not change the scratch sizes in
     * buildTiles.
     */
    public int quadsPerTile = this.splitIndex * this.subdivX * this.subdivY;
    public float uvScale;
    /**
     * Zero bias, shared by the position and texcoord settings of every VertexBuffer.
     */
    public float[] bias = new float[3];
    /**
     * pointTileIndices maps a point to a tile type. tileTextureIndices maps a tile type to cell
     * indices: slots 0 to 2 serve pairs of road rows, slots 3 to 6 serve the four sides, and a
     * negative value means nothing is drawn there.
     */
    public short[] pointTileIndices = null;
    public short[][] tileTextureIndices = (short[][]) null;
    public int screenWidth;
    public int screenHeight;
    /**
     * 32 rows are allocated, but the constructor fills only the first 16, as a 4 by 4 grid of
     * 32-texel cells. The remaining rows stay at (0,0).
     */
    public int[][] tileOffsets = new int[32][2];
    /**
     * Per-axis multipliers from setScreenSize, applied to every texel coordinate before it is
     * stored as a short.
     */
    public float scaleU;
    public float scaleV;
    public int shoulderEndIndex = 0;
    public int dashCount = 0;
    public int dashBase = 0;
    public int markingCount = 0;
    public int markingEndIndex = 0;
    Tile[] segments = null;
    /**
     * Counts rail triangles, not vertices: each tile adds positions.length / 9. The offsets below
     * therefore multiply it by 9 position shorts, 6 texcoord shorts or 3 vertices.
     */
    public int railVertexCount = 0;
    public float railX;
    public float railY;
    public float railZ;
    public short railOffsetX;
    public short railOffsetY;
    public short railOffsetZ;
    /**
     * Atlas offset added to every rail texel coordinate in addRailSegments.
     */
    public static int uBase = 128;
    public static int vBase = 0;

    /**
     * The second argument is not read. The third must be 1 to 3, because levelIndex indexes the
     * three-row tables above.
     */
    public TrackMesh(int i, int i2, int i3) {
        this.pointCount = i;
        this.levelIndex = i3 - 1;
        // Rounds up so a partial last group still gets a tile. For example, 10 points with stride
        // 4 gives (10+3)/4 = 3 tiles.
        this.segmentCount = (this.pointCount + this.sampleStride - 1) / this.sampleStride;
        this.meshes = new Mesh[this.segmentCount];
        // Lays cells out row by row across 128 texels. For example, cell 6 starts at (6%4*32,
        // 6/4*32) = (64, 32).
        for (int i4 = 0; i4 < 16; i4++) {
            this.tileOffsets[i4][0] = (short) ((i4 % 4) * 32);
            this.tileOffsets[i4][1] = (short) ((i4 / 4) * 32);
        }
    }

    /**
     * Sets the longer screen axis's ratio on the other axis's multiplier, and leaves the other
     * multiplier at 1. For 320x240, scaleV = 320/240 ≈ 1.333 and scaleU = 1. buildTiles later
     * multiplies texcoords by 1/320, so u ends up as texels/320 and v as texels/240.
     */
    public final void setScreenSize(int i, int i2) {
        this.screenWidth = i;
        this.screenHeight = i2;
        this.scaleU = 1.0f;
        this.scaleV = 1.0f;
        if (this.screenWidth > this.screenHeight) {
            this.scaleV = (float) this.screenWidth / this.screenHeight;
            return;
        }
        this.scaleU = (float) this.screenHeight / this.screenWidth;
    }

    /**
     * Claims texture coordinates for road row i2 of point i and advances quadCount. Callers detect
     * a skipped row by seeing quadCount unchanged, and only then skip fillRoadVertices.
     */
    public final void emitTileQuad(int i, int i2) {
        // Two rows share one slot: rows 0-1 use slot 0, rows 2-3 slot 1, and rows 4-5 slot 2.
        short s = this.tileTextureIndices[this.pointTileIndices[i]][i2 / 2];
        if (s < 0) {
            return;
        }
        int i3 = this.tileOffsets[s][0];
        int i4 = this.tileOffsets[s][1];
        // Start of the next free quad in texCoords, at 12 shorts per quad.
        int i7 = this.quadCount * (this.quadVertexCount * 2);
        // Even rows put the cell's high V on the first corner, and odd rows swap V, so consecutive
        // rows show the cell mirrored vertically. With cell 5 at (32,32) and unit scales, an even
        // row gets corners (63,63), (63,32), (32,32), (32,63).
        if (i2 % 2 == 0) {
            if (i2 >= this.splitIndex) {
                this.texCoords[i7 + 0 + 0] = (short) ((i3 + 31) * this.scaleU);
                this.texCoords[i7 + 0 + 1] = (short) ((i4 + 31) * this.scaleV);
                this.texCoords[i7 + 2 + 0] = (short) ((i3 + 31) * this.scaleU);
                this.texCoords[i7 + 2 + 1] = (short) ((i4 + 0) * this.scaleV);
                this.texCoords[i7 + 4 + 0] = (short) ((i3 + 0) * this.scaleU);
                this.texCoords[i7 + 4 + 1] = (short) ((i4 + 0) * this.scaleV);
                this.texCoords[i7 + 6 + 0] = (short) ((i3 + 31) * this.scaleU);
                this.texCoords[i7 + 6 + 1] = (short) ((i4 + 31) * this.scaleV);
                this.texCoords[i7 + 8 + 0] = (short) ((i3 + 0) * this.scaleU);
                this.texCoords[i7 + 8 + 1] = (short) ((i4 + 0) * this.scaleV);
                this.texCoords[i7 + 10 + 0] = (short) ((i3 + 0) * this.scaleU);
                this.texCoords[i7 + 10 + 1] = (short) ((i4 + 31) * this.scaleV);
                this.quadCount++;
                return;
            }
            // The corners are passed in the same a,b,c,d order as the direct branch, so the
            // subdivided cells keep the same orientation.
            subdivideUvQuad(i7, (i3 + 31) * this.scaleU, (i4 + 31) * this.scaleV, (i3 + 31) * this.scaleU, (i4 + 0) * this.scaleV, (i3 + 0) * this.scaleU, (i4 + 0) * this.scaleV, (i3 + 0) * this.scaleU, (i4 + 31) * this.scaleV);
            this.quadCount += this.subdivX * this.subdivY;
            return;
        }
        if (i2 >= this.splitIndex) {
            this.texCoords[i7 + 0 + 0] = (short) ((i3 + 31) * this.scaleU);
            this.texCoords[i7 + 0 + 1] = (short) ((i4 + 0) * this.scaleV);
            this.texCoords[i7 + 2 + 0] = (short) ((i3 + 31) * this.scaleU);
            this.texCoords[i7 + 2 + 1] = (short) ((i4 + 31) * this.scaleV);
            this.texCoords[i7 + 4 + 0] = (short) ((i3 + 0) * this.scaleU);
            this.texCoords[i7 + 4 + 1] = (short) ((i4 + 31) * this.scaleV);
            this.texCoords[i7 + 6 + 0] = (short) ((i3 + 31) * this.scaleU);
            this.texCoords[i7 + 6 + 1] = (short) ((i4 + 0) * this.scaleV);
            this.texCoords[i7 + 8 + 0] = (short) ((i3 + 0) * this.scaleU);
            this.texCoords[i7 + 8 + 1] = (short) ((i4 + 31) * this.scaleV);
            this.texCoords[i7 + 10 + 0] = (short) ((i3 + 0) * this.scaleU);
            this.texCoords[i7 + 10 + 1] = (short) ((i4 + 0) * this.scaleV);
            this.quadCount++;
            return;
        }
        subdivideUvQuad(i7, (i3 + 31) * this.scaleU, (i4 + 0) * this.scaleV, (i3 + 31) * this.scaleU, (i4 + 31) * this.scaleV, (i3 + 0) * this.scaleU, (i4 + 31) * this.scaleV, (i3 + 0) * this.scaleU, (i4 + 0) * this.scaleV);
        this.quadCount += this.subdivX * this.subdivY;
    }

    /**
     * Writes positions for the quad that emitTileQuad just claimed, so it must be called right
     * after a call that advanced quadCount. The row's four columns are used as quad corners
     * a,b,c,d.
     */
    public final void fillRoadVertices(int i, int i2, int[] iArr) {
        // Offset of row i2 of point i in the input array. For point 2, row 3: 2*72 + 3*12 = 180.
        int i5 = i * (this.rowCount * this.columnCount * 3) + i2 * (this.columnCount * 3);
        // quadCount has already been advanced by emitTileQuad, so the target is the last claimed
        // quad.
        int i7 = (this.quadCount - 1) * (this.quadVertexCount * 3);
        if (i2 >= this.splitIndex) {
            // Triangles are columns (0,1,2) and (0,2,3), matching the texcoord order from
            // emitTileQuad vertex for vertex.
            this.positions[i7 + 0 + 0] = toShort(iArr[i5 + 0 + 0] - this.centerX);
            this.positions[i7 + 0 + 1] = toShort(iArr[i5 + 0 + 1] - this.centerY);
            this.positions[i7 + 0 + 2] = toShort(iArr[i5 + 0 + 2] - this.centerZ);
            this.positions[i7 + 3 + 0] = toShort(iArr[i5 + 3 + 0] - this.centerX);
            this.positions[i7 + 3 + 1] = toShort(iArr[i5 + 3 + 1] - this.centerY);
            this.positions[i7 + 3 + 2] = toShort(iArr[i5 + 3 + 2] - this.centerZ);
            this.positions[i7 + 6 + 0] = toShort(iArr[i5 + 6 + 0] - this.centerX);
            this.positions[i7 + 6 + 1] = toShort(iArr[i5 + 6 + 1] - this.centerY);
            this.positions[i7 + 6 + 2] = toShort(iArr[i5 + 6 + 2] - this.centerZ);
            this.positions[i7 + 9 + 0] = toShort(iArr[i5 + 0 + 0] - this.centerX);
            this.positions[i7 + 9 + 1] = toShort(iArr[i5 + 0 + 1] - this.centerY);
            this.positions[i7 + 9 + 2] = toShort(iArr[i5 + 0 + 2] - this.centerZ);
            this.positions[i7 + 12 + 0] = toShort(iArr[i5 + 6 + 0] - this.centerX);
            this.positions[i7 + 12 + 1] = toShort(iArr[i5 + 6 + 1] - this.centerY);
            this.positions[i7 + 12 + 2] = toShort(iArr[i5 + 6 + 2] - this.centerZ);
            this.positions[i7 + 15 + 0] = toShort(iArr[i5 + 9 + 0] - this.centerX);
            this.positions[i7 + 15 + 1] = toShort(iArr[i5 + 9 + 1] - this.centerY);
            this.positions[i7 + 15 + 2] = toShort(iArr[i5 + 9 + 2] - this.centerZ);
            return;
        }
        subdivideQuadFloat(i7, (float) toShort(iArr[i5 + 0 + 0] - this.centerX), (float) toShort(iArr[i5 + 0 + 1] - this.centerY), (float) toShort(iArr[i5 + 0 + 2] - this.centerZ), (float) toShort(iArr[i5 + 3 + 0] - this.centerX), (float) toShort(iArr[i5 + 3 + 1] - this.centerY), (float) toShort(iArr[i5 + 3 + 2] - this.centerZ), (float) toShort(iArr[i5 + 6 + 0] - this.centerX), (float) toShort(iArr[i5 + 6 + 1] - this.centerY), (float) toShort(iArr[i5 + 6 + 2] - this.centerZ), (float) toShort(iArr[i5 + 9 + 0] - this.centerX), (float) toShort(iArr[i5 + 9 + 1] - this.centerY), (float) toShort(iArr[i5 + 9 + 2] - this.centerZ));
    }

    /**
     * Builds the vertical pieces for side i2 of point i. Two columns of one row give the base
     * line, and the height comes from trackConfig. It writes into the n quads that
     * emitSegmentStrip has just claimed, with n from subdivisionCounts.
     */
    public final void fillSegmentVertices(int i, int i2, int[] iArr, TrackConfig trackConfig) {
        int i3 = 0;
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;
        int i7 = 0;
        int i8 = 0;
        short s = -1;
        short s10 = this.pointTileIndices[i];
        int i9 = 0;
        // Side to source mapping: 0 uses row 4 with columns 1 and 2, 1 uses row 5 with columns 0
        // and 3, 2 uses row 4 with columns 0 and 3, and 3 uses row 5 with columns 1 and 2. The
        // texture slots are 5, 6, 3 and 4, the same as in emitSegmentStrip.
        switch (i2) {
            case 0: {
                int i13 = i * (this.rowCount * this.columnCount * 3) + 4 * (this.columnCount * 3);
                i3 = iArr[i13 + 3 + 0];
                i4 = iArr[i13 + 3 + 1];
                i5 = iArr[i13 + 3 + 2];
                i6 = iArr[i13 + 6 + 0];
                i7 = iArr[i13 + 6 + 1];
                i8 = iArr[i13 + 6 + 2];
                // The height is the config value times 32 and is only ever added to y. For
                // example, a value of 2 raises the top edge 64 units above the base.
                i9 = trackConfig.entries[s10][10] * 32;
                s = this.tileTextureIndices[s10][5];
                break;
            }
            case 1: {
                int i16 = i * (this.rowCount * this.columnCount * 3) + 5 * (this.columnCount * 3);
                i3 = iArr[i16 + 0 + 0];
                i4 = iArr[i16 + 0 + 1];
                i5 = iArr[i16 + 0 + 2];
                i6 = iArr[i16 + 9 + 0];
                i7 = iArr[i16 + 9 + 1];
                i8 = iArr[i16 + 9 + 2];
                i9 = trackConfig.entries[s10][4] * 32;
                s = this.tileTextureIndices[s10][6];
                break;
            }
            case 2: {
                int i19 = i * (this.rowCount * this.columnCount * 3) + 4 * (this.columnCount * 3);
                i3 = iArr[i19 + 0 + 0];
                i4 = iArr[i19 + 0 + 1];
                i5 = iArr[i19 + 0 + 2];
                i6 = iArr[i19 + 9 + 0];
                i7 = iArr[i19 + 9 + 1];
                i8 = iArr[i19 + 9 + 2];
                i9 = trackConfig.entries[s10][8] * 32;
                s = this.tileTextureIndices[s10][3];
                break;
            }
            case 3: {
                int i22 = i * (this.rowCount * this.columnCount * 3) + 5 * (this.columnCount * 3);
                i3 = iArr[i22 + 3 + 0];
                i4 = iArr[i22 + 3 + 1];
                i5 = iArr[i22 + 3 + 2];
                i6 = iArr[i22 + 6 + 0];
                i7 = iArr[i22 + 6 + 1];
                i8 = iArr[i22 + 6 + 2];
                i9 = trackConfig.entries[s10][6] * 32;
                s = this.tileTextureIndices[s10][4];
                break;
            }
            default:
                break;
        }
        int i10;
        int i11;
        int i12;
        int i14;
        // s is always a valid cell here, because buildTiles only calls this after emitSegmentStrip
        // added quads, which needs s >= 0.
        i10 = subdivisionCounts[this.levelIndex][s];
        if (i10 <= 0) {
            i10 = 1;
            i11 = i3 - i6;
            i12 = i4 - i7;
            i14 = i5 - i8;
        } else {
            // Each piece spans half of its 1/n share, so the pieces are separated by gaps. For
            // example, with A.x - B.x = 64 and n = 2, the step is 16: pieces run from B to B+16
            // and from B+32 to B+48, and the last 16 units stay empty. When n is 0 or less, a
            // single piece runs from B all the way to A.
            i11 = (int) ((float) (i3 - i6) / (2 * i10));
            i12 = (int) ((float) (i4 - i7) / (2 * i10));
            i14 = (int) ((float) (i5 - i8) / (2 * i10));
        }
        int i24 = i6;
        int i25 = i7;
        int i26 = i8;
        for (int i27 = 0; i27 < i10; i27++) {
            int i28 = i24 + i11;
            int i29 = i25 + i12;
            int i30 = i26 + i14;
            // Counts back from quadCount by n. If the last emit added 2 quads and quadCount is now
            // 10, the pieces go into quads 8 and 9.
            int i31 = (this.quadCount - i10 + i27) * (this.quadVertexCount * 3);
            // Even sides list the bottom corner first and odd sides list the top corner first,
            // which reverses the winding of one side relative to the other.
            if (i2 % 2 == 0) {
                this.positions[i31 + 0 + 0] = toShort(i28 - this.centerX);
                this.positions[i31 + 0 + 1] = toShort(i29 - this.centerY);
                this.positions[i31 + 0 + 2] = toShort(i30 - this.centerZ);
                this.positions[i31 + 3 + 0] = toShort(i28 - this.centerX);
                this.positions[i31 + 3 + 1] = toShort(i29 + i9 - this.centerY);
                this.positions[i31 + 3 + 2] = toShort(i30 - this.centerZ);
                this.positions[i31 + 6 + 0] = toShort(i24 - this.centerX);
                this.positions[i31 + 6 + 1] = toShort(i25 + i9 - this.centerY);
                this.positions[i31 + 6 + 2] = toShort(i26 - this.centerZ);
                this.positions[i31 + 9 + 0] = toShort(i28 - this.centerX);
                this.positions[i31 + 9 + 1] = toShort(i29 - this.centerY);
                this.positions[i31 + 9 + 2] = toShort(i30 - this.centerZ);
                this.positions[i31 + 12 + 0] = toShort(i24 - this.centerX);
                this.positions[i31 + 12 + 1] = toShort(i25 + i9 - this.centerY);
                this.positions[i31 + 12 + 2] = toShort(i26 - this.centerZ);
                this.positions[i31 + 15 + 0] = toShort(i24 - this.centerX);
                this.positions[i31 + 15 + 1] = toShort(i25 - this.centerY);
                this.positions[i31 + 15 + 2] = toShort(i26 - this.centerZ);
            } else {
                this.positions[i31 + 0 + 0] = toShort(i28 - this.centerX);
                this.positions[i31 + 0 + 1] = toShort(i29 + i9 - this.centerY);
                this.positions[i31 + 0 + 2] = toShort(i30 - this.centerZ);
                this.positions[i31 + 3 + 0] = toShort(i28 - this.centerX);
                this.positions[i31 + 3 + 1] = toShort(i29 - this.centerY);
                this.positions[i31 + 3 + 2] = toShort(i30 - this.centerZ);
                this.positions[i31 + 6 + 0] = toShort(i24 - this.centerX);
                this.positions[i31 + 6 + 1] = toShort(i25 - this.centerY);
                this.positions[i31 + 6 + 2] = toShort(i26 - this.centerZ);
                this.positions[i31 + 9 + 0] = toShort(i28 - this.centerX);
                this.positions[i31 + 9 + 1] = toShort(i29 + i9 - this.centerY);
                this.positions[i31 + 9 + 2] = toShort(i30 - this.centerZ);
                this.positions[i31 + 12 + 0] = toShort(i24 - this.centerX);
                this.positions[i31 + 12 + 1] = toShort(i25 - this.centerY);
                this.positions[i31 + 12 + 2] = toShort(i26 - this.centerZ);
                this.positions[i31 + 15 + 0] = toShort(i24 - this.centerX);
                this.positions[i31 + 15 + 1] = toShort(i25 + i9 - this.centerY);
                this.positions[i31 + 15 + 2] = toShort(i26 - this.centerZ);
            }
            i24 += 2 * i11;
            i25 += 2 * i12;
            i26 += 2 * i14;
        }
    }

    /**
     * Claims n quads for side i2 of point i and writes their texture coordinates, but only when
     * that side has a cell and the cell's passFlags entry equals z. buildTiles calls it once with
     * z false and once with z true, so each side piece is emitted in exactly one of the two
     * passes.
     */
    public final void emitSegmentStrip(int i, int i2, TrackConfig trackConfig, boolean z) {
        short s = 0;
        switch (i2) {
            case 0:
                s = this.tileTextureIndices[this.pointTileIndices[i]][5];
                break;
            case 1:
                s = this.tileTextureIndices[this.pointTileIndices[i]][6];
                break;
            case 2:
                s = this.tileTextureIndices[this.pointTileIndices[i]][3];
                break;
            case 3:
                s = this.tileTextureIndices[this.pointTileIndices[i]][4];
                break;
            default:
                break;
        }
        // A negative cell means no wall on this side. quadCount stays unchanged, so the caller
        // skips fillSegmentVertices.
        if (s < 0) {
            return;
        }
        if (passFlags[this.levelIndex][s] != z) {
            return;
        }
        // Must give the same count that fillSegmentVertices derives from the same cell, because
        // that method locates its quads by counting back from quadCount by this number.
        int i4 = subdivisionCounts[this.levelIndex][s];
        if (i4 <= 0) {
            i4 = 1;
        }
        // For example, cell 5 with offsets (0,128) samples texels (32,160) to (63,191).
        int i5 = this.tileOffsets[s][0] + this.offsetX;
        int i6 = this.tileOffsets[s][1] + this.offsetY;
        for (int i7 = 0; i7 < i4; i7++) {
            // Every piece repeats the whole cell instead of a slice of it. V is flipped between
            // even and odd sides, in the same way emitTileQuad flips it between rows.
            int i10 = (this.quadCount + i7) * (this.quadVertexCount * 2);
            if (i2 % 2 == 0) {
                this.texCoords[i10 + 0 + 0] = (short) ((i5 + 31) * this.scaleU);
                this.texCoords[i10 + 0 + 1] = (short) ((i6 + 31) * this.scaleV);
                this.texCoords[i10 + 2 + 0] = (short) ((i5 + 31) * this.scaleU);
                this.texCoords[i10 + 2 + 1] = (short) ((i6 + 0) * this.scaleV);
                this.texCoords[i10 + 4 + 0] = (short) ((i5 + 0) * this.scaleU);
                this.texCoords[i10 + 4 + 1] = (short) ((i6 + 0) * this.scaleV);
                this.texCoords[i10 + 6 + 0] = (short) ((i5 + 31) * this.scaleU);
                this.texCoords[i10 + 6 + 1] = (short) ((i6 + 31) * this.scaleV);
                this.texCoords[i10 + 8 + 0] = (short) ((i5 + 0) * this.scaleU);
                this.texCoords[i10 + 8 + 1] = (short) ((i6 + 0) * this.scaleV);
                this.texCoords[i10 + 10 + 0] = (short) ((i5 + 0) * this.scaleU);
                this.texCoords[i10 + 10 + 1] = (short) ((i6 + 31) * this.scaleV);
            } else {
                this.texCoords[i10 + 0 + 0] = (short) ((i5 + 31) * this.scaleU);
                this.texCoords[i10 + 0 + 1] = (short) ((i6 + 0) * this.scaleV);
                this.texCoords[i10 + 2 + 0] = (short) ((i5 + 31) * this.scaleU);
                this.texCoords[i10 + 2 + 1] = (short) ((i6 + 31) * this.scaleV);
                this.texCoords[i10 + 4 + 0] = (short) ((i5 + 0) * this.scaleU);
                this.texCoords[i10 + 4 + 1] = (short) ((i6 + 31) * this.scaleV);
                this.texCoords[i10 + 6 + 0] = (short) ((i5 + 31) * this.scaleU);
                this.texCoords[i10 + 6 + 1] = (short) ((i6 + 0) * this.scaleV);
                this.texCoords[i10 + 8 + 0] = (short) ((i5 + 0) * this.scaleU);
                this.texCoords[i10 + 8 + 1] = (short) ((i6 + 31) * this.scaleV);
                this.texCoords[i10 + 10 + 0] = (short) ((i5 + 0) * this.scaleU);
                this.texCoords[i10 + 10 + 1] = (short) ((i6 + 0) * this.scaleV);
            }
        }
        this.quadCount += i4;
    }

    /**
     * Creates four Appearances that share the one texture, each with its own CompositingMode and
     * PolygonMode. The road appearance uses a different culling value from the other three, and
     * the blending values differ between them. The mode fields are nulled at the end, so only the
     * Appearances keep the mode objects.
     */
    public final void createAppearances(Texture2D texture2D) {
        try {
            this.roadAppearance = new Appearance();
            this.compositingMode = new CompositingMode();
            this.polygonMode = new PolygonMode();
            new Material();
            new Fog();
            this.compositingMode.setBlending(CompositingMode.REPLACE);
            this.polygonMode.setPerspectiveCorrectionEnable(true);
            this.polygonMode.setCulling(161);
            this.polygonMode.setTwoSidedLightingEnable(false);
            // The texture object is shared, so this wrapping setting applies to every appearance
            // built here.
            texture2D.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
            this.roadAppearance.setCompositingMode(this.compositingMode);
            this.roadAppearance.setPolygonMode(this.polygonMode);
            this.roadAppearance.setMaterial(null);
            this.roadAppearance.setFog(null);
            this.roadAppearance.setTexture(0, texture2D);
            // A fresh mode pair is created for each appearance, so later setters never change an
            // appearance that was already configured.
            this.compositingMode = null;
            this.compositingMode = new CompositingMode();
            this.compositingMode.setBlending(65);
            this.polygonMode = null;
            this.polygonMode = new PolygonMode();
            this.polygonMode.setPerspectiveCorrectionEnable(true);
            this.polygonMode.setCulling(PolygonMode.CULL_NONE);
            this.polygonMode.setTwoSidedLightingEnable(false);
            this.dashAppearance = new Appearance();
            this.dashAppearance.setCompositingMode(this.compositingMode);
            this.dashAppearance.setPolygonMode(this.polygonMode);
            this.dashAppearance.setMaterial(null);
            this.dashAppearance.setFog(null);
            this.dashAppearance.setTexture(0, texture2D);
            this.compositingMode = null;
            this.compositingMode = new CompositingMode();
            this.compositingMode.setBlending(CompositingMode.ALPHA);
            this.polygonMode = null;
            this.polygonMode = new PolygonMode();
            this.polygonMode.setPerspectiveCorrectionEnable(true);
            this.polygonMode.setCulling(PolygonMode.CULL_NONE);
            this.polygonMode.setTwoSidedLightingEnable(false);
            this.edgeAppearance = new Appearance();
            this.edgeAppearance.setCompositingMode(this.compositingMode);
            this.edgeAppearance.setPolygonMode(this.polygonMode);
            this.edgeAppearance.setMaterial(null);
            this.edgeAppearance.setFog(null);
            this.edgeAppearance.setTexture(0, texture2D);
            this.compositingMode = null;
            this.compositingMode = new CompositingMode();
            this.compositingMode.setBlending(CompositingMode.REPLACE);
            this.polygonMode = null;
            this.polygonMode = new PolygonMode();
            this.polygonMode.setPerspectiveCorrectionEnable(true);
            this.polygonMode.setCulling(PolygonMode.CULL_NONE);
            this.polygonMode.setTwoSidedLightingEnable(false);
            this.rightAppearance = new Appearance();
            this.rightAppearance.setCompositingMode(this.compositingMode);
            this.rightAppearance.setPolygonMode(this.polygonMode);
            this.rightAppearance.setMaterial(null);
            this.rightAppearance.setFog(null);
            this.rightAppearance.setTexture(0, texture2D);
            this.compositingMode = null;
            this.polygonMode = null;
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("eroare la creearea appearance-urilor").append(e).toString());
        }
    }

    /**
     * Wraps the VertexBuffer prepared by buildTiles into meshes[i], with one submesh per non-empty
     * vertex range. The buffer is consumed: afterwards the field is null, so each buffer yields
     * exactly one mesh. A null buffer leaves the slot empty.
     */
    public final void buildTileMesh(int i) {
        try {
            int i2 = 0;
            if (this.vertexBuffer == null) {
                this.meshes[i] = null;
                return;
            }
            // Road indices are simply 0 to roadEndIndex-1. For example, 5 quads give 30 indices
            // and 10 strips.
            int i3 = this.roadEndIndex;
            if (i3 != 0) {
                this.indexBuffer = new int[i3];
                for (int i4 = 0; i4 < this.indexBuffer.length; i4++) {
                    this.indexBuffer[i4] = i4;
                }
                // Every strip has length 3, so each triangle is drawn on its own, matching the
                // a,b,c / a,c,d storage. The range length is always a multiple of 3 because quads
                // add 6 vertices and rail triangles add 3.
                this.stripLengths = new int[i3 / 3];
                for (int i5 = 0; i5 < this.stripLengths.length; i5++) {
                    this.stripLengths[i5] = 3;
                }
                this.roadStrip = new TriangleStripArray(this.indexBuffer, this.stripLengths);
                i2++;
            } else {
                this.roadStrip = null;
            }
            this.indexBuffer = null;
            this.stripLengths = null;
            // The temporary index arrays are dropped and a collection is requested between the
            // ranges to keep peak memory low.
            System.gc();
            // Side pieces from the passFlags-false pass, between roadEndIndex and edgeEndIndex.
            // The indices are offset by roadEndIndex into the shared vertex buffer.
            int i6 = this.edgeEndIndex;
            int i7 = this.roadEndIndex;
            if (i6 != i7) {
                this.indexBuffer = new int[i6 - i7];
                for (int i8 = 0; i8 < this.indexBuffer.length; i8++) {
                    this.indexBuffer[i8] = i8 + this.roadEndIndex;
                }
                this.stripLengths = new int[(this.edgeEndIndex - this.roadEndIndex) / 3];
                for (int i9 = 0; i9 < this.stripLengths.length; i9++) {
                    this.stripLengths[i9] = 3;
                }
                this.leftEdgeStrip = new TriangleStripArray(this.indexBuffer, this.stripLengths);
                i2++;
            } else {
                this.leftEdgeStrip = null;
            }
            this.stripLengths = null;
            this.indexBuffer = null;
            System.gc();
            // Side pieces from the passFlags-true pass, between edgeEndIndex and markingEndIndex.
            int i10 = this.markingEndIndex;
            int i11 = this.edgeEndIndex;
            if (i10 != i11) {
                this.indexBuffer = new int[i10 - i11];
                for (int i12 = 0; i12 < this.indexBuffer.length; i12++) {
                    this.indexBuffer[i12] = i12 + this.edgeEndIndex;
                }
                this.stripLengths = new int[(this.markingEndIndex - this.edgeEndIndex) / 3];
                for (int i13 = 0; i13 < this.stripLengths.length; i13++) {
                    this.stripLengths[i13] = 3;
                }
                this.rightEdgeStrip = new TriangleStripArray(this.indexBuffer, this.stripLengths);
                i2++;
            } else {
                this.rightEdgeStrip = null;
            }
            this.stripLengths = null;
            this.indexBuffer = null;
            System.gc();
            // Rail triangles copied by addRailSegments, between markingEndIndex and
            // shoulderEndIndex.
            int i14 = this.shoulderEndIndex;
            int i15 = this.markingEndIndex;
            if (i14 != i15) {
                this.indexBuffer = new int[i14 - i15];
                for (int i16 = 0; i16 < this.indexBuffer.length; i16++) {
                    this.indexBuffer[i16] = i16 + this.markingEndIndex;
                }
                this.stripLengths = new int[(this.shoulderEndIndex - this.markingEndIndex) / 3];
                for (int i17 = 0; i17 < this.stripLengths.length; i17++) {
                    this.stripLengths[i17] = 3;
                }
                this.shoulderStrip = new TriangleStripArray(this.indexBuffer, this.stripLengths);
                i2++;
            } else {
                this.shoulderStrip = null;
            }
            this.stripLengths = null;
            this.indexBuffer = null;
            System.gc();
            if (this.dashCount != 0) {
                this.indexBuffer = new int[this.dashCount * this.quadVertexCount];
                for (int i18 = 0; i18 < this.indexBuffer.length; i18++) {
                    this.indexBuffer[i18] = i18 + this.shoulderEndIndex;
                }
                this.stripLengths = new int[this.dashCount * this.stripSegments];
                for (int i19 = 0; i19 < this.stripLengths.length; i19++) {
                    this.stripLengths[i19] = 3;
                }
                this.markingStrip = null;
            } else {
                this.markingStrip = null;
            }
            this.stripLengths = null;
            this.indexBuffer = null;
            System.gc();
            if (this.markingCount != 0) {
                this.indexBuffer = new int[this.markingCount * this.quadVertexCount];
                for (int i20 = 0; i20 < this.indexBuffer.length; i20++) {
                    this.indexBuffer[i20] = i20 + this.dashBase;
                }
                this.stripLengths = new int[this.markingCount * this.stripSegments];
                for (int i21 = 0; i21 < this.stripLengths.length; i21++) {
                    this.stripLengths[i21] = 3;
                }
                this.dashStrip = null;
            } else {
                this.dashStrip = null;
            }
            this.stripLengths = null;
            this.indexBuffer = null;
            System.gc();
            // Both arrays have exactly as many slots as there are non-null strips. With the four
            // base strips present, the order becomes right edge, left edge, road, shoulder.
            Appearance[] appearanceArr2 = new Appearance[i2];
            TriangleStripArray[] triangleStripArrayArr2 = new TriangleStripArray[i2];
            // Filled back to front, one slot per non-null strip
            if (this.shoulderStrip != null) {
                i2--;
                appearanceArr2[i2] = this.roadAppearance;
                triangleStripArrayArr2[i2] = this.shoulderStrip;
            }
            if (this.roadStrip != null) {
                i2--;
                appearanceArr2[i2] = this.roadAppearance;
                triangleStripArrayArr2[i2] = this.roadStrip;
            }
            // Appearance pairing: road and shoulder use roadAppearance, the left edge uses
            // rightAppearance, and the right edge uses edgeAppearance.
            if (this.leftEdgeStrip != null) {
                i2--;
                appearanceArr2[i2] = this.rightAppearance;
                triangleStripArrayArr2[i2] = this.leftEdgeStrip;
            }
            if (this.rightEdgeStrip != null) {
                i2--;
                appearanceArr2[i2] = this.edgeAppearance;
                triangleStripArrayArr2[i2] = this.rightEdgeStrip;
            }
            if (this.markingStrip != null) {
                i2--;
                appearanceArr2[i2] = this.edgeAppearance;
                triangleStripArrayArr2[i2] = this.markingStrip;
            }
            if (this.dashStrip != null) {
                i2--;
                appearanceArr2[i2] = this.dashAppearance;
                triangleStripArrayArr2[i2] = this.dashStrip;
            }
            this.meshes[i] = new Mesh(this.vertexBuffer, triangleStripArrayArr2, appearanceArr2);
            this.vertexBuffer = null;
            this.roadStrip = null;
            this.leftEdgeStrip = null;
            this.rightEdgeStrip = null;
            this.shoulderStrip = null;
            this.markingStrip = null;
            this.dashStrip = null;
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("exceptie la creearea meshurilor ").append(e).toString());
        }
    }

    /**
     * Builds one Mesh and one Transform per tile from the point array iArr, the tile-type tables
     * sArr and sArr2, the rail tiles in tileMap, and the dimensions i and i2. Rail tiles are
     * released as they are used, and the scratch arrays are dropped at the end, so a second call
     * would need fresh tile data.
     */
    public final void buildTiles(int[] iArr, short[] sArr, short[][] sArr2, int i, int i2, TrackConfig trackConfig, TileMap tileMap) {
        this.pointTileIndices = sArr;
        this.tileTextureIndices = sArr2;
        this.segments = tileMap.tiles;
        // Only the last pair of assignments takes effect, so progress runs from 45 to 75.
        MainCanvas.loadProgressStart = 40;
        MainCanvas.loadProgressEnd = 45;
        MainCanvas.loadProgressStart = 45;
        MainCanvas.loadProgressEnd = 75;
        setScreenSize(i, i2);
        // Sized once for the largest tile. With the defaults this is 576 + 1800 + 4*22*18 = 3960
        // position shorts. texCoords below gets 384 + 1200 + 1056 = 2640, keeping the 3:2 ratio of
        // components per vertex.
        this.positions = new short[(this.sampleCount * this.fanVertexCount * 3) + (this.maxPoints * 9) + (this.sampleCount * (this.quadsPerTile + this.extraVertices + this.sideCount * this.gridRows) * this.quadVertexCount * 3)];
        this.texCoords = new short[(this.sampleCount * this.fanVertexCount * 2) + (this.maxPoints * 6) + (this.sampleCount * (this.quadsPerTile + this.extraVertices + this.sideCount * this.gridRows) * this.quadVertexCount * 2)];
        this.tileTransforms = new Transform[this.segmentCount];
        for (int i5 = 0; i5 < 3; i5++) {
            this.bias[i5] = 0.0f;
        }
        try {
            for (int i6 = 0; i6 < this.segmentCount; i6++) {
                // Progress is 45 + 30*tile/segmentCount. For example, with 3 tiles it shows 45, 55
                // and 65.
                GloftAU3D.getCanvas().setLoadProgress(MainCanvas.loadProgressStart + (MainCanvas.loadProgressEnd - MainCanvas.loadProgressStart) * i6 / this.segmentCount);
                this.sumX = 0.0f;
                this.sumY = 0.0f;
                this.sumZ = 0.0f;
                for (int i7 = 0; i7 < this.sampleCount; i7++) {
                    // Point indices wrap around the track. With 10 points, tile 2 averages points
                    // 8, 9, 0 and 1.
                    computeTileCenter(iArr, (i6 * this.sampleStride + i7) % this.pointCount);
                    this.sumX += this.centerX;
                    this.sumY += this.centerY;
                    this.sumZ += this.centerZ;
                }
                // The tile centre is the mean of the point centres. All positions for this tile
                // are written relative to it, which keeps them small enough for shorts.
                this.centerX = this.sumX / this.sampleCount;
                this.centerY = this.sumY / this.sampleCount;
                this.centerZ = this.sumZ / this.sampleCount;
                // All range ends and counts start again at 0 for each tile, because the scratch
                // arrays are refilled from index 0.
                this.quadCount = 0;
                this.roadEndIndex = 0;
                this.edgeEndIndex = 0;
                // Holds the quadCount seen after the last fill. Comparing against it shows whether
                // the emit call just made added any quads.
                int i8 = 0;
                this.dashCount = 0;
                this.markingCount = 0;
                this.totalVertexCount = 0;
                // First range: up to 6 road rows per point, each adding one quad, or none when the
                // row's cell is negative.
                for (int i9 = 0; i9 < this.sampleCount; i9++) {
                    int i12 = (i6 * this.sampleStride + i9) % this.pointCount;
                    for (int i13 = 0; i13 < this.rowCount; i13++) {
                        emitTileQuad(i12, i13);
                        if (this.quadCount != i8) {
                            fillRoadVertices(i12, i13, iArr);
                            i8 = this.quadCount;
                        }
                    }
                }
                // Converts quads to vertices, at 6 per quad, to close the road range.
                this.roadEndIndex = this.quadCount * this.quadVertexCount;
                // Side pieces whose passFlags entry is false. Sides 0-1 are done for every point
                // of the tile before sides 2-3.
                for (int i17 = 0; i17 < this.sampleCount; i17++) {
                    int i20 = (i6 * this.sampleStride + i17) % this.pointCount;
                    for (int i21 = 0; i21 < 2; i21++) {
                        emitSegmentStrip(i20, i21, trackConfig, false);
                        if (this.quadCount != i8) {
                            fillSegmentVertices(i20, i21, iArr, trackConfig);
                            i8 = this.quadCount;
                        }
                    }
                }
                for (int i22 = 0; i22 < this.sampleCount; i22++) {
                    int i25 = (i6 * this.sampleStride + i22) % this.pointCount;
                    for (int i26 = 2; i26 < this.sideCount; i26++) {
                        emitSegmentStrip(i25, i26, trackConfig, false);
                        if (this.quadCount != i8) {
                            fillSegmentVertices(i25, i26, iArr, trackConfig);
                            i8 = this.quadCount;
                        }
                    }
                }
                // Closes the first side range, which buildTileMesh turns into the left edge
                // submesh.
                this.edgeEndIndex = this.quadCount * this.quadVertexCount;
                // Same two loops again for pieces whose passFlags entry is true. Each piece passes
                // only one of the two flag tests, so it is never emitted twice.
                for (int i29 = 0; i29 < this.sampleCount; i29++) {
                    int i32 = (i6 * this.sampleStride + i29) % this.pointCount;
                    for (int i33 = 0; i33 < 2; i33++) {
                        emitSegmentStrip(i32, i33, trackConfig, true);
                        if (this.quadCount != i8) {
                            fillSegmentVertices(i32, i33, iArr, trackConfig);
                            i8 = this.quadCount;
                        }
                    }
                }
                for (int i34 = 0; i34 < this.sampleCount; i34++) {
                    int i37 = (i6 * this.sampleStride + i34) % this.pointCount;
                    for (int i38 = 2; i38 < this.sideCount; i38++) {
                        emitSegmentStrip(i37, i38, trackConfig, true);
                        if (this.quadCount != i8) {
                            fillSegmentVertices(i37, i38, iArr, trackConfig);
                            i8 = this.quadCount;
                        }
                    }
                }
                this.markingEndIndex = this.quadCount * this.quadVertexCount;
                this.railVertexCount = 0;
                // Rail data is written directly after the last quad, in short offsets for
                // positions and texcoords.
                int i41 = this.quadCount * this.quadVertexCount * 3;
                int i42 = this.quadCount * this.quadVertexCount * 2;
                for (int i43 = 0; i43 < this.sampleCount; i43++) {
                    addRailSegments((i6 * this.sampleStride + i43) % this.pointCount, i41, i42);
                }
                // The rail count is in triangles, so it is multiplied by 3 vertices.
                this.shoulderEndIndex = this.quadCount * this.quadVertexCount + this.railVertexCount * 3;
                this.dashBase = this.shoulderEndIndex + this.dashCount * this.quadVertexCount;
                this.totalVertexCount = this.dashBase + this.markingCount * this.quadVertexCount;
                // A tile with no geometry gets no transform and no mesh. Both slots stay null, and
                // renderRoad skips a null mesh before it reads the transform.
                if (this.totalVertexCount == 0) {
                    this.vertexBuffer = null;
                } else {
                    // The rail tiles of this tile's points are freed once they are copied. Tile 0
                    // is skipped because the last tile can wrap back onto its points, and the loop
                    // after all tiles frees them.
                    if (i6 != 0) {
                        for (int i46 = 0; i46 < this.sampleCount; i46++) {
                            releaseSegments((i6 * this.sampleStride + i46) % this.pointCount);
                        }
                    }
                    // The tile transform only translates by the centre, which undoes the centring
                    // applied to the vertex data.
                    this.tileTransforms[i6] = new Transform();
                    this.tileTransforms[i6].setIdentity();
                    this.tileTransforms[i6].postTranslate(this.centerX, this.centerY, this.centerZ);
                    this.positionArray = null;
                    this.texCoordArray = null;
                    this.vertexBuffer = null;
                    // Component size 2 matches the short scratch arrays. Only the first
                    // totalVertexCount vertices are copied, so the oversized tail of the arrays is
                    // ignored.
                    this.positionArray = new VertexArray(this.totalVertexCount, 3, 2);
                    this.texCoordArray = new VertexArray(this.totalVertexCount, 2, 2);
                    this.positionArray.set(0, this.totalVertexCount, this.positions);
                    this.texCoordArray.set(0, this.totalVertexCount, this.texCoords);
                    this.vertexBuffer = new VertexBuffer();
                    // A position scale of 1.01 with zero bias enlarges the tile by 1 percent
                    // around its centre.
                    this.uvScale = 1.01f;
                    this.vertexBuffer.setPositions(this.positionArray, this.uvScale, this.bias);
                    this.vertexBuffer.setNormals(null);
                    // The texcoord scale is 1/max(i,i2), which combines with scaleU and scaleV
                    // from setScreenSize (see the example there).
                    if (i > i2) {
                        this.uvScale = 1.0f / i;
                    } else {
                        this.uvScale = 1.0f / i2;
                    }
                    this.vertexBuffer.setTexCoords(0, this.texCoordArray, this.uvScale, this.bias);
                    buildTileMesh(i6);
                    System.gc();
                }
            }
            // Frees the rail tiles of the first sampleCount points, which the tile loop skips for
            // tile 0.
            for (int i48 = 0; i48 < this.sampleCount; i48++) {
                releaseSegments(i48 % this.pointCount);
            }
            this.positionArray = null;
            this.texCoordArray = null;
            this.positions = null;
            this.texCoords = null;
            this.vertexBuffer = null;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("-----------EROARE -----------------").append(e).toString());
        }
    }

    /**
     * Averages all 24 vertices of point i into centerX, centerY and centerZ, overwriting them.
     * buildTiles reads them right after each call. Point i starts at offset i*72. An index past
     * the array end is caught and printed, leaving partial sums in the centre fields.
     */
    public final void computeTileCenter(int[] iArr, int i) {
        try {
            int i4 = i * (this.rowCount * this.columnCount * 3);
            this.centerX = 0.0f;
            this.centerY = 0.0f;
            this.centerZ = 0.0f;
            for (int i5 = i4; i5 < i4 + this.rowCount * this.columnCount * 3; i5 += 3) {
                this.centerX += (float) iArr[i5];
                this.centerY += (float) iArr[i5 + 1];
                this.centerZ += (float) iArr[i5 + 2];
            }
            this.centerX /= (float) (this.rowCount * this.columnCount);
            this.centerY /= (float) (this.rowCount * this.columnCount);
            this.centerZ /= (float) (this.rowCount * this.columnCount);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("eroare la creearea centrului").append(e).toString());
        }
    }

    /**
     * Calls renderer.render() first, then draws the tile that contains point iArr[0] and the two
     * tiles after it, each placed by the camera view transform multiplied by the tile's
     * translation. A tile whose mesh is null is skipped.
     */
    public final void renderRoad(Renderer renderer, int[] iArr) {
        try {
            // The tile index is the point index divided by the stride. For example, point 12 with
            // stride 4 is tile 3.
            int i4 = iArr[0] / this.sampleStride;
            renderer.render();
            if (i4 != -1 && this.meshes[i4] != null) {
                this.scratchTransform.set(renderer.camera.viewTransform);
                this.scratchTransform.postMultiply(this.tileTransforms[i4]);
                renderer.graphics3D.render(this.meshes[i4], this.scratchTransform);
            }
            // Following tiles wrap around. With 5 tiles, tile 3 is followed by tiles 4 and 0.
            int i5 = (i4 + 1) % this.segmentCount;
            if (i5 != -1 && this.meshes[i5] != null) {
                this.scratchTransform.set(renderer.camera.viewTransform);
                this.scratchTransform.postMultiply(this.tileTransforms[i5]);
                renderer.graphics3D.render(this.meshes[i5], this.scratchTransform);
            }
            int i6 = (i5 + 1) % this.segmentCount;
            if (i6 != -1 && this.meshes[i6] != null) {
                this.scratchTransform.set(renderer.camera.viewTransform);
                this.scratchTransform.postMultiply(this.tileTransforms[i6]);
                renderer.graphics3D.render(this.meshes[i6], this.scratchTransform);
            }
            // When the third tile wrapped to 0, tile 1 is drawn as well. With 5 tiles, starting at
            // tile 3 therefore draws 3, 4, 0 and 1.
            if (i6 == 0) {
                int i7 = (i6 + 1) % this.segmentCount;
                if (i7 != -1 && this.meshes[i7] != null) {
                    this.scratchTransform.set(renderer.camera.viewTransform);
                    this.scratchTransform.postMultiply(this.tileTransforms[i7]);
                    renderer.graphics3D.render(this.meshes[i7], this.scratchTransform);
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("eroare la randarea drumului ").append(e).toString());
        }
    }

    /**
     * Splits the quad with corners a (f..f3), b (f4..f6), c (f7..f9) and d (f10..f12) into subdivY
     * rows and subdivX columns. Each cell is written as two triangles via writeTriangleVertices,
     * starting at short offset i and moving 18 shorts per cell.
     */
    public final void subdivideQuadFloat(int i, float f, float f2, float f3, float f4, float f5, float f6, float f7, float f8, float f9, float f10, float f11, float f12) {
        float f13 = f;
        float f14 = f2;
        float f15 = f3;
        float f16 = f4;
        float f17 = f5;
        float f18 = f6;
        for (int i2 = 0; i2 < this.subdivY; i2++) {
            float f19;
            float f20;
            float f21;
            float f22;
            float f23;
            float f24;
            // The last row and column take the exact corner values instead of interpolated ones,
            // so float error cannot leave the outer edge short of the original corners.
            if (i2 == this.subdivY - 1) {
                f19 = f10;
                f20 = f11;
                f21 = f12;
                f22 = f7;
                f23 = f8;
                f24 = f9;
            } else {
                // Interior row edges are interpolated along a→d on one side and b→c on the other.
                // For example, with subdivY = 2, the first row ends halfway along each edge.
                f19 = f + (f10 - f) * (i2 + 1.0f) / this.subdivY;
                f20 = f2 + (f11 - f2) * (i2 + 1.0f) / this.subdivY;
                f21 = f3 + (f12 - f3) * (i2 + 1.0f) / this.subdivY;
                f22 = f4 + (f7 - f4) * (i2 + 1.0f) / this.subdivY;
                f23 = f5 + (f8 - f5) * (i2 + 1.0f) / this.subdivY;
                f24 = f6 + (f9 - f6) * (i2 + 1.0f) / this.subdivY;
            }
            float f25 = f13;
            float f26 = f14;
            float f27 = f15;
            float f28 = f19;
            float f29 = f20;
            float f30 = f21;
            for (int i3 = 0; i3 < this.subdivX; i3++) {
                float f31;
                float f32;
                float f33;
                float f34;
                float f35;
                float f36;
                if (i3 == this.subdivX - 1) {
                    f31 = f16;
                    f32 = f17;
                    f33 = f18;
                    f34 = f22;
                    f35 = f23;
                    f36 = f24;
                } else {
                    f31 = f13 + (f16 - f13) * (i3 + 1.0f) / this.subdivX;
                    f32 = f14 + (f17 - f14) * (i3 + 1.0f) / this.subdivX;
                    f33 = f15 + (f18 - f15) * (i3 + 1.0f) / this.subdivX;
                    f34 = f19 + (f22 - f19) * (i3 + 1.0f) / this.subdivX;
                    f35 = f20 + (f23 - f20) * (i3 + 1.0f) / this.subdivX;
                    f36 = f21 + (f24 - f21) * (i3 + 1.0f) / this.subdivX;
                }
                // Cell corners are converted with toShort in the same a,b,c,d order as the unsplit
                // quad.
                writeTriangleVertices(i, toShort(f25), toShort(f26), toShort(f27), toShort(f31), toShort(f32), toShort(f33), toShort(f34), toShort(f35), toShort(f36), toShort(f28), toShort(f29), toShort(f30));
                i += this.quadVertexCount * 3;
                f25 = f31;
                f26 = f32;
                f27 = f33;
                f28 = f34;
                f29 = f35;
                f30 = f36;
            }
            f13 = f19;
            f14 = f20;
            f15 = f21;
            f16 = f22;
            f17 = f23;
            f18 = f24;
        }
    }

    /**
     * Stores one quad as triangles (a,b,c) and (a,c,d), 18 shorts from offset i. The repeated a
     * and c let every triangle be drawn as its own 3-index strip.
     */
    public final void writeTriangleVertices(int i, short s, short s2, short s3, short s4, short s5, short s6, short s7, short s8, short s9, short s10, short s11, short s12) {
        this.positions[i + 0 + 0] = s;
        this.positions[i + 0 + 1] = s2;
        this.positions[i + 0 + 2] = s3;
        this.positions[i + 3 + 0] = s4;
        this.positions[i + 3 + 1] = s5;
        this.positions[i + 3 + 2] = s6;
        this.positions[i + 6 + 0] = s7;
        this.positions[i + 6 + 1] = s8;
        this.positions[i + 6 + 2] = s9;
        this.positions[i + 9 + 0] = s;
        this.positions[i + 9 + 1] = s2;
        this.positions[i + 9 + 2] = s3;
        this.positions[i + 12 + 0] = s7;
        this.positions[i + 12 + 1] = s8;
        this.positions[i + 12 + 2] = s9;
        this.positions[i + 15 + 0] = s10;
        this.positions[i + 15 + 1] = s11;
        this.positions[i + 15 + 2] = s12;
    }

    /**
     * Splits a texture quad with corners A (f,f2), B (f3,f4), C (f5,f6) and D (f7,f8) into the
     * same grid and cell order as subdivideQuadFloat, advancing 12 shorts per cell. Unlike the
     * position version, it does not snap the last row or column to the corners.
     */
    public final void subdivideUvQuad(int i, float f, float f2, float f3, float f4, float f5, float f6, float f7, float f8) {
        float f9 = f;
        float f10 = f2;
        float f11 = f3;
        float f12 = f4;
        for (int i2 = 0; i2 < this.subdivY; i2++) {
            float f13 = f + (f7 - f) * (i2 + 1.0f) / this.subdivY;
            float f14 = f2 + (f8 - f2) * (i2 + 1.0f) / this.subdivY;
            float f15 = f3 + (f5 - f3) * (i2 + 1.0f) / this.subdivY;
            float f16 = f4 + (f6 - f4) * (i2 + 1.0f) / this.subdivY;
            float f17 = f9;
            float f18 = f10;
            float f19 = f13;
            float f20 = f14;
            for (int i3 = 0; i3 < this.subdivX; i3++) {
                float f21 = f9 + (f11 - f9) * (i3 + 1.0f) / this.subdivX;
                float f22 = f10 + (f12 - f10) * (i3 + 1.0f) / this.subdivX;
                float f23 = f13 + (f15 - f13) * (i3 + 1.0f) / this.subdivX;
                float f24 = f14 + (f16 - f14) * (i3 + 1.0f) / this.subdivX;
                // A plain short cast truncates toward zero, rather than using toShort.
                writeUvQuad(i, (short) f17, (short) f18, (short) f21, (short) f22, (short) f23, (short) f24, (short) f19, (short) f20);
                i += this.quadVertexCount * 2;
                f17 = f21;
                f18 = f22;
                f19 = f23;
                f20 = f24;
            }
            f9 = f13;
            f10 = f14;
            f11 = f15;
            f12 = f16;
        }
    }

    /**
     * Uses the same vertex order as writeTriangleVertices, so each texcoord pair lines up with its
     * position.
     */
    public final void writeUvQuad(int i, short s, short s2, short s3, short s4, short s5, short s6, short s7, short s8) {
        this.texCoords[i + 0 + 0] = s;
        this.texCoords[i + 0 + 1] = s2;
        this.texCoords[i + 2 + 0] = s3;
        this.texCoords[i + 2 + 1] = s4;
        this.texCoords[i + 4 + 0] = s5;
        this.texCoords[i + 4 + 1] = s6;
        this.texCoords[i + 6 + 0] = s;
        this.texCoords[i + 6 + 1] = s2;
        this.texCoords[i + 8 + 0] = s5;
        this.texCoords[i + 8 + 1] = s6;
        this.texCoords[i + 10 + 0] = s7;
        this.texCoords[i + 10 + 1] = s8;
    }

    /**
     * Moves the value half a unit toward zero, then truncates. For example, 3.6 becomes 3, 3.4
     * becomes 2 and -3.6 becomes -3. The float-to-short cast goes through int, so results outside
     * the short range wrap.
     */
    public static final short toShort(float f) {
        short s;
        if (f > 0.0f) {
            s = (short) (f - 0.5f);
        } else {
            s = (short) (f + 0.5f);
        }
        return s;
    }

    /**
     * Appends the triangles of every rail tile whose depth equals point i, starting at short
     * offsets i2 (positions) and i3 (texcoords) plus what earlier tiles added. buildTiles calls it
     * once per point of the tile and reads railVertexCount afterwards.
     */
    public final void addRailSegments(int i, int i2, int i3) {
        for (int i4 = 0; i4 < this.segments.length; i4++) {
            // The test reduces to a non-null tile whose depth equals i.
            if ((this.segments[i4] == null || this.segments[i4].depth == i) && this.segments[i4] != null) {
                // Tile positions are multiplied by 4 to reach the scale of the track vertices,
                // then made relative to the tile centre.
                this.railX = 4 * this.segments[i4].posX;
                this.railY = 4 * this.segments[i4].posY;
                this.railZ = 4 * this.segments[i4].posZ;
                // The offsets are truncated to shorts once per tile, and each local vertex is
                // added to them.
                this.railOffsetX = (short) (this.railX - this.centerX);
                this.railOffsetY = (short) (this.railY - this.centerY);
                this.railOffsetZ = (short) (this.railZ - this.centerZ);
                // Nine position shorts per triangle already written, so later tiles append rather
                // than overwrite.
                int i7 = i2 + this.railVertexCount * 9;
                for (int i8 = 0; i8 < this.segments[i4].positions.length; i8 += 3) {
                    this.positions[i7 + i8 + 0] = (short) (this.segments[i4].positions[i8 + 0] + this.railOffsetX);
                    this.positions[i7 + i8 + 1] = (short) (this.segments[i4].positions[i8 + 1] + this.railOffsetY);
                    this.positions[i7 + i8 + 2] = (short) (this.segments[i4].positions[i8 + 2] + this.railOffsetZ);
                }
                int i9 = i3 + this.railVertexCount * 6;
                for (int i10 = 0; i10 < this.segments[i4].texCoords.length; i10 += 2) {
                    // Texel coordinates are shifted by uBase and vBase, then scaled the same way
                    // as the road texels.
                    this.texCoords[i9 + i10 + 0] = (short) ((this.segments[i4].texCoords[i10] + uBase) * this.scaleU);
                    this.texCoords[i9 + i10 + 1] = (short) ((this.segments[i4].texCoords[i10 + 1] + vBase) * this.scaleV);
                }
                // Assumes positions holds whole triangles. For example, 54 shorts adds 6
                // triangles.
                this.railVertexCount += this.segments[i4].positions.length / 9;
            }
        }
    }

    /**
     * Drops the geometry of every rail tile whose depth equals i and clears its slot in the shared
     * tiles array, so addRailSegments will never find it again.
     */
    public final void releaseSegments(int i) {
        try {
            for (int i2 = 0; i2 < this.segments.length; i2++) {
                // Same test as in addRailSegments: a non-null tile at depth i.
                if ((this.segments[i2] == null || this.segments[i2].depth == i) && this.segments[i2] != null) {
                    this.segments[i2].positions = null;
                    this.segments[i2].texCoords = null;
                    this.segments[i2] = null;
                    System.gc();
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(" ").append(e).toString());
        }
    }
}
