/*
 * Loads the road's cross-sections from the track's .tr resource, turns each pair of consecutive
 * cross-sections into six quads of integer vertices, and answers position queries against them.
 * loadAll must run first. It fills vertices and segmentCount, derives each segment's yaw, pitch
 * and transform, takes the road texture and copies per-segment config bytes into segmentData.
 * buildGeometry then hands all of these to TrackMesh. During play, updateVisibleRange picks the
 * window of segments that renderRoad draws. surfaceHeightAt chains locateSegment, findSectorIndex,
 * sideOfSegment and heightOnSegment to find the quad under a point and the road height there.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.m3g.Texture2D;

final class TrackRoad
{

    public TrackRoad()
    {
        super();
        // The window holds visibleCount (9) segment indices. visibleCount is static and is already
        // set when this runs.
        visibleSegments = new int[visibleCount];
        for (int i = 0; i < 4; i++)
        {
            sideLeft[i] = new Vec3();
            sideRight[i] = new Vec3();
        }
    }

    public TrackMesh mesh = null;

    /* =================== road ========================== */
    public int segmentCount;
    /**
     * Flat layout of 72 ints per segment: six quads of 12 ints, each quad holding four x,y,z
     * vertices A, B, C, D. A and B lie on the next cross-section, and C and D on the segment's own
     * cross-section.
     */
    public int vertices[];
    public Transform2 transforms[];
    public int segmentPitches[];
    public int segmentYaws[];
    public short segmentIds[];

    public Texture2D roadTexture;
    public short uvOffsets[][];

    private static int visibleCount = 9;
    public int visibleSegments[];

    public short segmentData[][];

    Vec3 sideLeft[] = new Vec3[4];
    Vec3 sideRight[] = new Vec3[4];
    Vec3 pointA = new Vec3();
    Vec3 pointB = new Vec3();

    /**
     * Combines two unsigned bytes, low byte first, so 0x34 then 0x12 gives 4660, in the range
     * 0-65535. Any read failure, including end of stream, returns 0, so a truncated file produces
     * zeros instead of an error.
     */
    public static final int readLittleEndianShort(DataInputStream dataInputStream)
    {
        try
        {
            int i = dataInputStream.readUnsignedByte();
            int j = dataInputStream.readUnsignedByte();
            return i + j * 256;
        }
        catch (Exception exception)
        {
        }
        return 0;
    }

    private void loadTrackData(TrackConfig racecfg)
    {
        int chunkSize = 1;
        int pitchScale = 4;
        int laneCount = 4;
        int n_q = 7;

        InputStream is = null;
        String trFile = TrackConfig.getGeometryPath((byte) 1);
        is = getClass().getResourceAsStream(trFile);
        DataInputStream dataInputStream = new DataInputStream(is);
        try
        {
            int i = readLittleEndianShort(dataInputStream);
            int j = readLittleEndianShort(dataInputStream);
            // The second header value divided by 7 gives the segment count, so 700 gives 100. A
            // count of 0 makes the write to segmentIds[0] fail, and that failure is rethrown
            // below.
            segmentCount = j / chunkSize / 7;
            // Sized for 6 quads × 4 vertices × 3 coordinates, which is 72 ints per segment.
            vertices = new int[segmentCount * 6 * laneCount * 3];
            segmentIds = new short[segmentCount];
            int prevY[] = new int[n_q * 3];
            int prevX[] = new int[n_q * 3];
            int curX[] = new int[n_q * 3];
            segmentIds[0] = (short) readLittleEndianShort(dataInputStream);
            // Reads the first cross-section as 7 points of x, y, z. Each value is sign-extended by
            // the short cast and then multiplied by 4, so 0xFFFE becomes -8. The copy in prevX is
            // kept to close the loop at the end.
            for (int idx = 0; idx < (n_q * 3); idx++)
            {
                prevY[idx] = (short) (readLittleEndianShort(dataInputStream) * chunkSize);
                prevY[idx] = prevY[idx] * pitchScale;
                prevX[idx] = prevY[idx];
            }
            for (int i1 = 0; i1 < segmentCount - 1; i1++)
            {
                // Each later record gives the next segment's id followed by its cross-section. The
                // quads of segment i1 run from cross-section i1 (prevY) to cross-section i1+1
                // (curX).
                segmentIds[i1 + 1] = (short) readLittleEndianShort(dataInputStream);
                for (int idx = 0; idx < (n_q * 3); idx++)
                {
                    curX[idx] = (short) (readLittleEndianShort(dataInputStream) * chunkSize);
                    curX[idx] = curX[idx] * pitchScale;
                }

                // Lanes 0-2 pair points moving outward from point 3. Even slots use (p1, p2) =
                // (3-lane, 2-lane) and odd slots use (4+lane, 3+lane). Each quad is stored as
                // curX[p1], curX[p2], prevY[p2], prevY[p1].
                for (int lane = 0; lane < laneCount - 1; lane++)
                {
                    int rear_side_1 = laneCount - 1 - lane;
                    int rear_side_2 = rear_side_1 - 1;
                    int f_side_1 = laneCount + lane;
                    int f_side_2 = f_side_1 - 1;
                    setTriangleVertices(i1, lane * 2, curX[rear_side_1 * 3], curX[rear_side_1 * 3 + 1], curX[rear_side_1 * 3 + 2], curX[rear_side_2 * 3], curX[rear_side_2 * 3 + 1],
                            curX[rear_side_2 * 3 + 2], prevY[rear_side_2 * 3], prevY[rear_side_2 * 3 + 1], prevY[rear_side_2 * 3 + 2], prevY[rear_side_1 * 3],
                            prevY[rear_side_1 * 3 + 1], prevY[rear_side_1 * 3 + 2]);
                    setTriangleVertices(i1, lane * 2 + 1, curX[f_side_1 * 3], curX[f_side_1 * 3 + 1], curX[f_side_1 * 3 + 2], curX[f_side_2 * 3], curX[f_side_2 * 3 + 1], curX[f_side_2 * 3 + 2],
                            prevY[f_side_2 * 3], prevY[f_side_2 * 3 + 1], prevY[f_side_2 * 3 + 2], prevY[f_side_1 * 3], prevY[f_side_1 * 3 + 1], prevY[f_side_1 * 3 + 2]);
                }
                // Copied element by element because curX is overwritten by the next record.
                for (int i2 = 0; i2 < n_q * 3; i2++)
                {
                    prevY[i2] = curX[i2];
                }
            }
            // close the loop: the last segment joins the first cross-section
            for (int lane = 0; lane < laneCount - 1; lane++)
            {
                int rear_side_1 = laneCount - 1 - lane;
                int rear_side_2 = rear_side_1 - 1;
                int f_side_1 = laneCount + lane;
                int f_side_2 = f_side_1 - 1;
                // At this point prevX holds the first cross-section and curX the last one read, so
                // segment segmentCount-1 runs from the last cross-section back to the first.
                setTriangleVertices(segmentCount - 1, lane * 2, prevX[rear_side_1 * 3], prevX[rear_side_1 * 3 + 1], prevX[rear_side_1 * 3 + 2], prevX[rear_side_2 * 3], prevX[rear_side_2 * 3 + 1],
                        prevX[rear_side_2 * 3 + 2], curX[rear_side_2 * 3], curX[rear_side_2 * 3 + 1], curX[rear_side_2 * 3 + 2], curX[rear_side_1 * 3], curX[rear_side_1 * 3 + 1],
                        curX[rear_side_1 * 3 + 2]);
                setTriangleVertices(segmentCount - 1, lane * 2 + 1, prevX[f_side_1 * 3], prevX[f_side_1 * 3 + 1], prevX[f_side_1 * 3 + 2], prevX[f_side_2 * 3], prevX[f_side_2 * 3 + 1],
                        prevX[f_side_2 * 3 + 2], curX[f_side_2 * 3], curX[f_side_2 * 3 + 1], curX[f_side_2 * 3 + 2], curX[f_side_1 * 3], curX[f_side_1 * 3 + 1], curX[f_side_1 * 3 + 2]);
            }

            // buildSegments reads slot 1 of every segment, so it must run after the closing
            // segment is written.
            buildSegments(vertices, segmentCount);
        }
        catch (Exception exception1)
        {
            // Wraps any exception thrown while building into an unchecked one. The stream is
            // closed in finally either way.
            throw new RuntimeException("Road geometry load failed: " + exception1);
        }
        finally
        {
            try
            {
                dataInputStream.close();
            }
            catch (Exception exception2)
            {
            }
        }
    }

    private void setTriangleVertices(int segment, int slot, int ax, int ay, int az, int bx, int by, int bz, int cx, int cy, int cz, int dx, int dy, int dz)
    {
        // Each segment takes 72 ints and each slot 12, so segment 2, slot 3 writes indices
        // 180-191.
        int base = segment * 6 * 3 * 4 + slot * 12;
        vertices[base + 0] = ax;
        vertices[base + 1] = ay;
        vertices[base + 2] = az;
        vertices[base + 3] = bx;
        vertices[base + 4] = by;
        vertices[base + 5] = bz;
        vertices[base + 6] = cx;
        vertices[base + 7] = cy;
        vertices[base + 8] = cz;
        vertices[base + 9] = dx;
        vertices[base + 10] = dy;
        vertices[base + 11] = dz;
    }

    /**
     * Must run before buildGeometry, which uses the vertices, segmentIds, segmentData and
     * roadTexture set here.
     */
    public final void loadAll(TrackConfig racecfg)
    {

        loadTrackData(racecfg);
        loadTextures(racecfg);
        buildSegmentData(racecfg);
    }

    public final void buildGeometry(TrackConfig track_game, TileMap tilemap, int j)
    {
        try
        {
            // Publishes the progress range of each stage before that stage runs: 30-35, 35-40 and
            // 40-75.
            MainCanvas.loadProgressStart = 30;
            MainCanvas.loadProgressEnd = 35;

            mesh = new TrackMesh(segmentCount, visibleCount, j);

            MainCanvas.loadProgressStart = 35;
            MainCanvas.loadProgressEnd = 40;

            mesh.createAppearances(roadTexture);
            MainCanvas.loadProgressStart = 40;
            MainCanvas.loadProgressEnd = 75;
            mesh.buildTiles(vertices, segmentIds, segmentData, 256, 256, track_game, tilemap);
        }
        catch (Exception ex)
        {
            // Errors are only printed. If the TrackMesh constructor throws, mesh keeps its
            // previous value (null at first), and renderRoad's call then fails inside its own
            // catch.
            System.out.println("eroare la creearea geometriei" + ex);
        }

    }


    /**
     * Copies each 28-byte config entry into 27 shorts. The first three bytes go in reverse order,
     * four bytes are offset by -16, some are reordered, and four slope bytes are halved. Entry
     * bytes 4, 6 and 15 are not copied. The row count follows the config's segmentTotal, not
     * segmentCount from the .tr file.
     */
    private void buildSegmentData(TrackConfig track_game)
    {
        int x_side = 0;
        int y_side = 1;
        int z_side = 2;

        int side_normal = 7;
        int start_normal_l = 3;
        int center_cli = 5;
        int end_normal_l = 9;

        int start_cli = 7;
        int end_cli = 10;

        int max_side = 11;
        int min_side = 12;
        int min_car_cli = 16;
        int middle_cli = 13;
        int mx_car_cli = 14;

        int max_side_whole_track = 17;
        int min_side_whole_track = 18;
        int min_car_cli_whole_track = 19;
        int middle_cli_whole_track = 20;

        int slopex = 21;
        int slopez = 22;

        int lx = 23;
        int lz = 24;
        int lite = 25;

        int sfopex_mic = 26;
        int slopez_mic = 27;

        int het = track_game.entries.length;
        segmentData = new short[het][27];
        for (int i = 0; i < het; i++)
        {
            segmentData[i][0] = (short) track_game.entries[i][z_side];
            segmentData[i][1] = (short) track_game.entries[i][y_side];
            segmentData[i][2] = (short) track_game.entries[i][x_side];

            // Bytes are signed, so 0x90 reads as -112 and becomes -128 after subtracting 16.
            segmentData[i][3] = (short) ((track_game.entries[i][side_normal] - 16));
            segmentData[i][4] = (short) ((track_game.entries[i][center_cli] - 16));

            segmentData[i][5] = (short) ((track_game.entries[i][end_normal_l] - 16));
            segmentData[i][6] = (short) ((track_game.entries[i][start_normal_l] - 16));

            // Slots 7-10 take bytes 7-10 unchanged, even though slots 3 and 5 already hold bytes 7
            // and 9 shifted by -16.
            for (int j = start_cli; j <= end_cli; j++)
            {
                segmentData[i][j] = (short) track_game.entries[i][j];
            }

            segmentData[i][11] = (short) track_game.entries[i][max_side];
            segmentData[i][12] = (short) track_game.entries[i][min_side];
            segmentData[i][13] = (short) track_game.entries[i][min_car_cli];
            segmentData[i][14] = (short) track_game.entries[i][middle_cli];
            segmentData[i][15] = (short) track_game.entries[i][mx_car_cli];

            segmentData[i][16] = (short) track_game.entries[i][max_side_whole_track];
            segmentData[i][17] = (short) track_game.entries[i][min_side_whole_track];
            segmentData[i][18] = (short) track_game.entries[i][min_car_cli_whole_track];
            segmentData[i][19] = (short) track_game.entries[i][middle_cli_whole_track];

            // Integer division truncates toward zero, so -5 becomes -2 and 5 becomes 2.
            segmentData[i][20] = (short) (track_game.entries[i][slopex] / 2);
            segmentData[i][21] = (short) (track_game.entries[i][slopez] / 2);

            segmentData[i][22] = (short) track_game.entries[i][lx];
            segmentData[i][23] = (short) track_game.entries[i][lz];
            segmentData[i][24] = (short) track_game.entries[i][lite];

            segmentData[i][25] = (short) (track_game.entries[i][sfopex_mic] / 2);
            segmentData[i][26] = (short) (track_game.entries[i][slopez_mic] / 2);
        }
    }

    private void loadTextures(TrackConfig racecfg)
    {
        try
        {
            try
            {
                // Takes the texture already held in RaceScreen's static field instead of loading a
                // file.
                roadTexture = RaceScreen.roadTexture;
            }
            catch (Exception exception)
            {
                System.out.println("EROARE la incarcarea texturilor pentur road si fence" + exception);
            }
        }
        catch (Exception exception1)
        {
            RaceScreen.statusText = "Load Road Tex Failed";
        }

        // Sixteen cells of a 4×4 grid with 32-unit steps, in row-major order. Cell 6 is row 1,
        // column 2, giving (64, 32).
        uvOffsets = new short[16][2];
        for (int i = 0; i < 16; i++)
        {
            int cellRow = i / 4;
            int cellCol = i % 4;
            uvOffsets[i][0] = (short) (32 * cellCol);
            uvOffsets[i][1] = (short) (32 * cellRow);
        }
    }

    /**
     * Fills the window with visibleCount consecutive segment indices, wrapping past the end. With
     * centerCar the window starts 7 segments back, otherwise 1 back. With 100 segments and centre
     * 3, the start is 96 (96-99, then 0-4) or 2 (2-10). The start is wrapped only once, which
     * covers centerSegment in 0..segmentCount-1 when segmentCount is at least 7.
     */
    public final void updateVisibleRange(int centerSegment, boolean centerCar)
    {
        int counter;
        int idx = centerSegment;
        if (centerCar)
        {
            idx -= visibleCount - 2;
        }
        else
        {
            idx--;
        }
        if (idx < 0)
        {
            idx += segmentCount;
        }
        else if (idx >= segmentCount)
        {
            idx -= segmentCount;
        }
        counter = idx;
        for (int j = 0; j < visibleCount; j++)
        {
            visibleSegments[j] = counter;
            if (++counter >= segmentCount)
            {
                counter -= segmentCount;
            }
        }
    }

    public final void renderRoad(Renderer renderer, int i, int j, int k)
    {
        try
        {
            mesh.renderRoad(renderer, visibleSegments);
        }
        catch (Exception ex)
        {
            System.out.println("eror   " + ex);
        }
    }

    /**
     * Yaws use 2048 units per turn, so the difference to the next segment is folded into
     * -1024..1024. Going from 2000 to 40, the raw -1960 becomes 88. The last segment is compared
     * with segment 0. Needs segmentYaws from buildSegments.
     */
    final int getYawDelta(int segment)
    {
        segment %= segmentCount;
        int next = (segment + 1) % segmentCount;
        int delta = (segmentYaws[next] - segmentYaws[segment]);

        if (delta > 1024)
        {
            delta -= 2048;
        }
        else if (delta < -1024)
        {
            delta += 2048;
        }
        return delta;
    }

    /**
     * In slot 1 (offset +12), vertex C is the segment's own point 3 and B is the next
     * cross-section's point 3, so pointA to pointB follows the centre line. Yaw and pitch are
     * folded into 0..2048, and 2048 itself is left as is.
     */
    private void buildSegments(int[] vertices, int segmentCount)
    {

        transforms = new Transform2[segmentCount];

        segmentPitches = new int[segmentCount];
        segmentYaws = new int[segmentCount];

        for (int i = 0; i < segmentCount; i++)
        {
            transforms[i] = new Transform2();
            segmentPitches[i] = 0;
            segmentYaws[i] = 0;
            int offset = i * 72 + 12;
            pointA.x = vertices[offset + 6];
            pointA.y = vertices[offset + 7];
            pointA.z = vertices[offset + 8];
            pointB.x = vertices[offset + 3];
            pointB.y = vertices[offset + 4];
            pointB.z = vertices[offset + 5];
            int yaw = MathUtil.yawBetween(pointA, pointB);
            int pitch = MathUtil.pitchBetween(pointA, pointB);
            while (yaw < 0)
            {
                yaw += 2048;
            }
            while (pitch < 0)
            {
                pitch += 2048;
            }

            while (yaw > 2048)
            {
                yaw -= 2048;
            }
            while (pitch > 2048)
            {
                pitch -= 2048;
            }
            segmentPitches[i] = pitch;
            segmentYaws[i] = yaw;
            // Rotations do not commute, so this order of Y, X and inverse Y is part of the result.
            transforms[i].setIdentity();
            transforms[i].rotateY(yaw);
            transforms[i].rotateX(-pitch);
            transforms[i].rotateY(-yaw);
        }

    }

    final int sideOfSegment(int m_tile_fl_x, int m_tile_fl_z, int segmentOffset)
    {
        // Determine which side of the segment the point lies on
        int x1 = vertices[segmentOffset];
        int z1 = vertices[segmentOffset + 2];
        int x2 = vertices[segmentOffset + 3];
        int z2 = vertices[segmentOffset + 3 + 2];
        // Builds the line through A and B (the edge on the next cross-section) as f1*x + f2*z + f3
        // = 0. An XOR of two ints is negative exactly when their signs differ. So 1 means the
        // point lies on the far side from C, past the next cross-section, and locateSegment then
        // steps forward.
        int f1 = z1 - z2;
        int f2 = x2 - x1;
        int f3 = z2 * x1 - z1 * x2;

        int x3 = vertices[segmentOffset + 3 * 2];
        int z3 = vertices[segmentOffset + 3 * 2 + 2];
        if (((f1 * x3 + f2 * z3 + f3) ^ (f1 * m_tile_fl_x + f2 * m_tile_fl_z + f3)) < 0)
        {
            return 1;
        }
        // The second test uses the C-D edge on the segment's own cross-section. A point on the far
        // side from B lies behind the segment and gives -1. A value of exactly 0 counts as the
        // positive side.
        x1 = vertices[segmentOffset + 3 * 2];
        z1 = vertices[segmentOffset + 3 * 2 + 2];
        x2 = vertices[segmentOffset + 3 * 3];
        z2 = vertices[segmentOffset + 3 * 3 + 2];
        f1 = z1 - z2;
        f2 = x2 - x1;
        f3 = z2 * x1 - z1 * x2;
        x3 = vertices[segmentOffset + 3];
        z3 = vertices[segmentOffset + 3 + 2];
        if (((f1 * x3 + f2 * z3 + f3) ^ (f1 * m_tile_fl_x + f2 * m_tile_fl_z + f3)) < 0)
        {
            return -1;
        }
        return 0;
    }

    /**
     * Tests the lengthwise A-D edge of a quad, using x and z only. Returns true when the point is
     * on B's side or on the line, and false when the signs differ.
     */
    final boolean isBehindPlane(int m_tile_fl_x, int m_tile_fl_z, int segmentOffset)
    {
        int x1 = vertices[segmentOffset];
        int z1 = vertices[segmentOffset + 2];
        int x2 = vertices[segmentOffset + 3 * 3];
        int z2 = vertices[segmentOffset + 3 * 3 + 2];
        int f1 = z1 - z2;
        int f2 = x2 - x1;
        int f3 = x1 * z2 - x2 * z1;
        int x3 = vertices[segmentOffset + 3];
        int z3 = vertices[segmentOffset + 3 + 2];
        if (((f1 * x3 + f2 * z3 + f3) ^ (f1 * m_tile_fl_x + f2 * m_tile_fl_z + f3)) < 0)
        {
            return false;
        }
        return true;
    }

    /**
     * gets index of section to search for the tile position
     */
    final int findSectorIndex(int m_tile_fl_x, int m_tile_fl_z, int segmentIndex)
    {
        // Starts at slot 0, whose A-D edge passes through point 3 with B on point 2's side. A true
        // result walks outward through slots 2 and 4 (edges 2 and 1). Otherwise slots 1 and 3
        // (edges 4 and 5) are tried. The result is a slot 0-5, and the outer slots 4 and 5 also
        // take points beyond the road's edge.
        int segmentOffset = segmentIndex * 72;
        int index = 0;
        if (isBehindPlane(m_tile_fl_x, m_tile_fl_z, segmentOffset))
        {
            segmentOffset += 24;
            if (isBehindPlane(m_tile_fl_x, m_tile_fl_z, segmentOffset))
            {
                segmentOffset += 24;
                if (isBehindPlane(m_tile_fl_x, m_tile_fl_z, segmentOffset))
                {
                    index = 4;
                }
                else
                {
                    index = 2;
                }
            }
            else
            {
                index = 0;
            }
        }
        else
        {
            segmentOffset += 12;
            if (isBehindPlane(m_tile_fl_x, m_tile_fl_z, segmentOffset))
            {
                index = 1;
            }
            else
            {
                segmentOffset += 24;
                if (isBehindPlane(m_tile_fl_x, m_tile_fl_z, segmentOffset))
                {
                    index = 3;
                }
                else
                {
                    index = 5;
                }
            }
        }
        return index;
    }


    /**
     * testeaza la ce segment este raza, returenza segmentId(seg3ent, triangle)
     */
    final int locateSegment(int m_tile_fl_x, int m_tile_fl_z, int segmentIndex)
    {
        // Finds the quad across the road, then checks whether the point actually lies before or
        // past this segment. If it does, the method moves one segment and searches once more
        // without checking again.
        int intraSegmentIndex = findSectorIndex(m_tile_fl_x, m_tile_fl_z, segmentIndex);

        int sideResult = sideOfSegment(m_tile_fl_x, m_tile_fl_z, segmentIndex * 72 + intraSegmentIndex * 12);

        if (sideResult == 0)
        {
            // Packs the result as segment*256 + slot, so segment 5, slot 3 gives 1283. Slots stay
            // below 256, so they fit in the low byte.
            return (segmentIndex << 8) + intraSegmentIndex;
        }
        // Adding segmentCount keeps the index non-negative: stepping -1 from segment 0 of 100
        // gives 99.
        segmentIndex = (segmentIndex + sideResult + segmentCount) % segmentCount;
        intraSegmentIndex = findSectorIndex(m_tile_fl_x, m_tile_fl_z, segmentIndex);
        return (segmentIndex << 8) + intraSegmentIndex;
    }

    /**
     * Interpolates the Y coordinate across one quad of a segment
     */
    final int heightOnSegment(int m_tile_fl_x, int m_tile_fl_z, int segmentIndex, int intraSegmentIndex, boolean tile)
    {
        // Interpolates linearly along the quad's C-to-B edge only. The point is measured from C
        // and projected onto that edge, so its position across the quad does not matter. With tile
        // set, each end takes the higher of its two corners: A and B on the next cross-section, C
        // and D on this one.
        int baseOffset = segmentIndex * 72 + intraSegmentIndex * 12;

        int x = m_tile_fl_x - vertices[baseOffset + 6];
        int z = m_tile_fl_z - vertices[baseOffset + 8];
        int side_x = vertices[baseOffset + 3] - vertices[baseOffset + 6];
        int side_z = vertices[baseOffset + 5] - vertices[baseOffset + 8];
        int center, peak;
        if (tile)
        {
            peak = Math.max(vertices[baseOffset + 4], vertices[baseOffset + 1]);
            center = Math.max(vertices[baseOffset + 7], vertices[baseOffset + 10]);
        }
        else
        {
            peak = vertices[baseOffset + 4];
            center = vertices[baseOffset + 7];
        }

        // interpolate height
        int height = peak - center;
        int dot = side_x * x + side_z * z;
        int sq = side_x * side_x + side_z * side_z;
        int len = Vec3.sqrt(sq);
        // A zero-length edge has no direction, so the C-end height is returned.
        if (len == 0)
        {
            return center;
        }
        // dot/len is divided first, in integers. With C.y 10, B.y 30, len 100 and the point 50
        // along the edge, dot is 5000, 5000 / 100 = 50, and 10 + 20*50/100 = 20.
        return center + height * (dot / len) / len;
    }

    /**
     * Retrieves the Y-coordinate (surface height) at the specified X and Z position
     * 
     * @param x the x-coordinate
     * @param y the z-coordinate
     * @param segmentId the segment to start the search from
     * @return the y-coordinate at the specified position on the drivable surface
     */
    final int surfaceHeightAt(int x, int y, int segmentId)
    {
        // y here is the z coordinate. The high part of the packed result is the segment and the
        // low byte is the slot, read with tile set.
        int locationResult = locateSegment(x, y, segmentId);
        return heightOnSegment(x, y, locationResult >> 8, locationResult & 0x0FF, true);
    }

}
