/*
 * Loads a packed tile-and-frame resource from a byte array and renders its glyphs as bitmap text
 * on a MIDP Graphics. loadData fills the tile size, frame, group and palette tables and the raw
 * pixel bytes. decodePixels expands one tile into the shared static pixelBuffer through the
 * current palette, and createImages can turn those pixels into cached Images per palette. drawText
 * walks a string, maps each character through the static charMap to a frame of group 0 and draws
 * it via drawFrame and drawTile, with measureText supplying sizes for anchoring. The static
 * rangeStart/rangeEnd, maxWidth and textHeight are shared by every instance, and drawMultiline
 * sets the range before each per-line drawText call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteFont
{
    /**
     * Two bytes per tile, width then height, each read as unsigned.
     */
    byte[] tileSizes;
    /**
     * Per group, the number of frames it holds; group 0 holds one frame per glyph.
     */
    short[] groupSizes;
    /**
     * Per group, the index of its first frame, so frame i of group g starts at byte
     * (groupOffsets[g] + i) * 4 of frames.
     */
    short[] groupOffsets;
    /**
     * A further 4 bytes per group, copied verbatim after the size/offset pairs.
     */
    byte[] groupBytes;
    /**
     * Four bytes per frame: low tile byte, signed x offset, signed y offset, and a flag byte
     * holding the upper tile-index bits, the subgroup bit 0x10 and a transform nibble.
     */
    byte[] frames;
    /**
     * Together with tileIndices, one entry per 4-byte record read after infoTable: a code byte and
     * a 16-bit index.
     */
    byte[] tileCodes;
    short[] tileIndices;
    /**
     * Five bytes per entry, copied verbatim.
     */
    byte[] infoTable;
    /**
     * Tile substitution tables; when remapIndex is non-negative, drawTile looks each tile index up
     * in remap[remapIndex].
     */
    int[][] remap;
    private int remapIndex;
    /**
     * Palettes of ARGB ints indexed by pixel value; paletteIndex selects the one used for
     * decoding.
     */
    int[][] palettes;
    int paletteCount;
    private int paletteIndex;
    /**
     * Set during loading if any palette colour is not fully opaque; passed as the alpha flag when
     * drawing without a cached Image.
     */
    boolean hasAlpha;
    short pixelFormat;
    /**
     * Concatenated pixel bytes of all tiles; pixelOffsets holds each tile's start, read back as
     * unsigned 16-bit.
     */
    byte[] pixelData;
    short[] pixelOffsets;
    /**
     * Per palette, one Image per tile built by createImages; drawTile prefers these over decoding.
     */
    Image[][] imageCache;
    /**
     * Extra vertical gap between lines, added on top of the height of tile 0.
     */
    private int lineSpacing = 0;
    /**
     * Static half-open character range [rangeStart, rangeEnd) limiting measureText and drawText;
     * -1 means the start or end of the whole string.
     */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /**
     * Shared decode target of 60*75 entries, so a decoded tile must have width*height of at most
     * 4500; every decode overwrites it.
     */
    static int[] pixelBuffer = new int[60 * 75];
    /**
     * Maps character codes to glyph indices in group 0; must be assigned before measuring or
     * drawing printable characters.
     */
    static byte[] charMap;

    /**
     * Outputs of measureText, shared across instances and read by drawText for anchoring.
     */
    public static int maxWidth;
    public static int textHeight;

    /////////////////////////////////////////////////////
    // Data loading methods
    /////////////////////////////////////////////////////

    final void loadData(byte[] src, int offset)
    {
        // Any exception during parsing is swallowed, leaving whichever tables were filled up to
        // that point.
        try {
            System.gc();

            // skip the header bytes
            ++offset;
            ++offset;

            ++offset;
            ++offset;
            ++offset;
            ++offset;

            // Counts and sizes are little-endian 16-bit values: bytes 0x10, 0x02 give 0x0210 =
            // 528.
            short numSizes = (short)((src[offset++]&0xFF) + ((src[offset++]&0xFF)<<8));
            if (numSizes > 0)
            {
                tileSizes = new byte[numSizes<<1];
                System.arraycopy(src, offset, tileSizes, 0, tileSizes.length);
                offset += tileSizes.length;
            }

            short numFrames = (short)((src[offset++]&0xFF) + ((src[offset++]&0xFF)<<8));
            if (numFrames > 0)
            {
                frames = new byte[numFrames<<2];
                System.arraycopy(src, offset, frames, 0, frames.length);
                offset += frames.length;
            }

            short numGroups = (short)((src[offset++]&0xFF) + ((src[offset++]&0xFF)<<8));
            int i, j;
            if (numGroups > 0)
            {
                groupSizes = new short[numGroups];
                groupOffsets = new short[numGroups];
                for (i = 0; i < numGroups; ++i)
                {
                    groupSizes[i] = (short)((src[offset++]&0xFF) + ((src[offset++]&0xFF)<<8));
                    groupOffsets[i] = (short)((src[offset++]&0xFF) + ((src[offset++]&0xFF)<<8));
                }

                // i and j are reused as the byte count numGroups*4 for the raw groupBytes copy.
                j = i = (int)numGroups<<2;
                groupBytes = new byte[i];
                for (i = 0; i < j; ++i)
                    groupBytes[i] = src[offset++];
            }

            // numGroups is reused here as the info table entry count.
            numGroups = (short)((src[offset++]&0xFF) + ((src[offset++]&0xFF)<<8));
            if (numGroups > 0)
            {
                infoTable = new byte[(int)numGroups * 5];
                System.arraycopy(src, offset, infoTable, 0, infoTable.length);
                offset += infoTable.length;
            }

            // numGroups is reused again as the tile code count, with j holding the loop bound.
            j = numGroups = (short)((src[offset++]&0xFF) + ((src[offset++]&0xFF)<<8));
            if (numGroups > 0)
            {
                tileCodes = new byte[numGroups];
                tileIndices = new short[numGroups];
                for (i = 0; i < j; ++i)
                {
                    tileCodes[i] = src[offset++];
                    // The second byte of each 4-byte record is skipped.
                    ++offset;
                    tileIndices[i] = (short)(((int)src[offset++]&0xFF) + (((int)src[offset++]&0xFF)<<8));
                }
            }

            // Palette and pixel sections are read only when there are tiles; with none, the method
            // returns before the remap table is created.
            PNTable:
            {
                if (numSizes <= 0)
                {
                    System.gc();
                    return;
                }

                int dataOffset, lo;
                short size;
                // prec selects the colour encoding handled by the switch below; any other value
                // leaves each palette zero-filled.
                short prec = (short)((src[offset++]&0xFF) + ((src[offset++]&0xFF)<<8));
                paletteCount = (int)src[offset++]&0xFF;
                lo = (int)src[offset++]&0xFF; // number of entries in palette

                // Room for 16 palettes, whatever paletteCount is.
                palettes = new int[16][];

                for (i = 0; i < paletteCount; ++i)
                {
                    palettes[i] = new int[lo];
                    // read palette from data stream
                    switch (prec)
                    {
                        // argb data
                        case -30584:
                        {
                            for (int k = 0; k < lo; ++k)
                            {
                                // Four bytes per colour, lowest byte first: bytes 0x11, 0x22,
                                // 0x33, 0xFF give 0xFF332211.
                                int b3 = (int)src[offset++]&0xFF;
                                int b2 = (int)src[offset++]&0xFF;
                                int b1 = (int)src[offset++]&0xFF;
                                int b0 = (int)src[offset++]&0xFF;
                                int argb = (b0<<24) + (b1<<16) + (b2<<8) + b3;
                                if ((argb&0xFF000000) != 0xFF000000)
                                    hasAlpha = true;
                                palettes[i][k] = argb;
                            }
                        }
                        break;
                        // 16-bit ARGB4444 data
                        case 17476:
                        {
                            for (int k = 0; k < lo; ++k)
                            {
                                int s0 = (int)src[offset++]&0xFF;
                                int s1 = (int)src[offset++]&0xFF;
                                // Each 4-bit channel is widened by repeating its nibble, so 0xF80A
                                // becomes 0xFF8800AA.
                                int s = s0 + (s1<<8);
                                if ((s&0xF000) != 0xF000)
                                    hasAlpha = true;
                                palettes[i][k] =
                                        ((s&0xF000)<<16) + ((s&0xF000)<<12) +
                                                ((s&0xF00)<<12) + ((s&0xF00)<<8) +
                                                ((s&0xF0)<<8) + ((s&0xF0)<<4) +
                                                ((s&0xF)<<4) + (s&0x0F);
                            }
                        }
                        break;
                    }
                }

                // read image format
                pixelFormat = (short)((src[offset++]&0xFF) + ((src[offset++]&0xFF)<<8));

                if (numSizes > 0)
                {
                    pixelOffsets = new short[numSizes];

                    // The first pass walks the size-prefixed blocks with a separate cursor to find
                    // each tile's start and the total, so pixelData is allocated once; sizes 10
                    // and 6 give offsets 0 and 10 and a 16-byte buffer.
                    dataOffset = 0;
                    lo = offset;
                    for (int k = 0; k < numSizes; ++k)
                    {
                        size = (short)((src[lo++]&0xFF) + ((src[lo++]&0xFF)<<8));
                        pixelOffsets[k] = (short)dataOffset;
                        lo += size;
                        dataOffset += size;
                    }

                    pixelData = new byte[dataOffset];
                    // The second pass advances the real offset and copies each block to its
                    // computed start.
                    for (int k = 0; k < numSizes; ++k)
                    {
                        size = (short)((src[offset++]&0xFF) + ((src[offset++]&0xFF)<<8));
                        System.arraycopy(src, offset, pixelData, (int)pixelOffsets[k]&0xFFFF, size);
                        offset += size;
                    }
                }
            }

            // A remapIndex of -1 turns off tile substitution in drawTile.
            remap = new int[16][];
            remapIndex = -1;

            System.gc(); // clear up space
        }
        catch (Exception e)
        {
        }
    }

    /////////////////////////////////////////////////////
    // Post-processing methods
    /////////////////////////////////////////////////////

    final void createImages(int prs, int startIdx, int endIdx, int sourcePRS)
    {
        // Builds Images for palette prs for tiles startIdx..endIdx inclusive; an endIdx of -1
        // means up to the last tile.
        if (tileSizes == null)
            return;
        if (endIdx == -1)
            endIdx = (tileSizes.length>>1) - 1;
        if (imageCache == null)
        {
            // The cache is sized by paletteCount, so prs and sourcePRS must be below it.
            imageCache = new Image[paletteCount][];
        }
        if (imageCache[prs] == null)
        {
            imageCache[prs] = new Image[tileSizes.length>>1];
        }

        // With a source palette given, its already built Images are shared instead of being
        // decoded again.
        if (sourcePRS >= 0)
        {
            for (int i = startIdx; i <= endIdx; ++i)
                imageCache[prs][i] = imageCache[sourcePRS][i];
        }
        else
        {
            int width, height;
            // decodePixels reads palettes[paletteIndex], so the index is switched to prs for
            // decoding and restored afterwards.
            int oldPRS = paletteIndex;
            paletteIndex = prs;
            System.gc();
            for (int i = startIdx; i <= endIdx; ++i)
            {
                width = tileSizes[(i<<1)]&0xFF;
                height = tileSizes[(i<<1)+1]&0xFF;

                // Zero-sized tiles are left without an Image.
                if (width > 0 && height > 0)
                {
                    // Tiles are decoded untransformed; flips are applied at draw time by drawTile.
                    int[] pixels = decodePixels(i, 0);
                    if (pixels == null)
                        continue;
                    // Each Image gets its own alpha flag from a scan of its pixels, rather than
                    // the font-wide hasAlpha.
                    boolean alpha = false;
                    int lim = width * height;
                    for (int j = 0; j < lim; ++j)
                    {
                        if ((pixels[j]&0xFF000000) != 0xFF000000)
                        {
                            alpha = true;
                            break;
                        }
                    }
                    imageCache[prs][i] = Image.createRGBImage(pixels, width, height, alpha);
                }
            }
            System.gc();
            paletteIndex = oldPRS;
        }

        // Clear memory space
        System.gc();
    }

    /////////////////////////////////////////////////////
    // Rendering methods
    /////////////////////////////////////////////////////

    final void drawFrames(Graphics g, int group, int x, int y, int transform, int region, int align)
    {
        // Draws every frame of the group in order, with the same origin and transform.
        short chars = groupSizes[group];
        for (int i = 0; i < chars; ++i)
            drawFrame(g, group, i, x, y, transform, region, align);
    }

    final void drawFrame(Graphics g, int group, int idx, int x, int y, int transform, int viewport, int pivot)
    {
        // Each frame entry is four bytes, and the wanted frame lies idx places after the group's
        // first frame.
        int entryOffset = (groupOffsets[group] + idx)<<2;

        int tileIdx1;

        int dx, dy;
        int rune = (int)frames[entryOffset+3]&0xFF;
        // The top two flag bits extend the tile index to 10 bits: a low byte of 0x05 with flags
        // 0x40 gives 5 | 0x100 = 261.
        tileIdx1 = ((int)frames[entryOffset]&0xFF) | ((rune&0xC0)<<2);

        // Transform bit 1 mirrors horizontally and bit 2 vertically, so a frame offset is negated
        // along each mirrored axis.
        if ((transform&1) != 0)
            dx = x - frames[entryOffset+1];
        else
            dx = x + frames[entryOffset+1];

        if ((transform&2) != 0)
            dy = y - frames[entryOffset+2];
        else
            dy = y + frames[entryOffset+2];

        // For a subgroup, the index names a group, which is drawn recursively with the frame's
        // transform nibble combined by XOR.
        if ((rune&0x10) != 0) // frame is a subgroup
        {
            drawFrames(g, tileIdx1, dx, dy, transform ^ (rune&0x0F), viewport, pivot);
        }
        else
        {
            // Under a flip the tile's far edge must land on the mirrored offset, so its size is
            // subtracted: x 100, offset 4 and width 10 give 86..95 instead of 104..113.
            if ((transform&1) != 0)
                dx -= (int)tileSizes[(tileIdx1<<1)]&0xFF;
            if ((transform&2) != 0)
                dy -= (int)tileSizes[(tileIdx1<<1)+1]&0xFF;

            drawTile(g, tileIdx1, dx, dy, transform ^ (rune&0x0F));
        }
    }

    final void drawTile(Graphics g, int tileIdx, int dx, int dy, int transform)
    {
        int width, height;

        // Substitution happens before the size lookup, so the remapped tile's own size is used.
        if (remapIndex >= 0)
            tileIdx = remap[remapIndex][tileIdx];

        width = tileSizes[(tileIdx<<1)]&0xFF;
        height = tileSizes[(tileIdx<<1)+1]&0xFF;

        if (width <= 0 || height <= 0)
            return;

        Image cached = null;
        // A cached Image is used only if one was built for the current palette.
        if (imageCache != null && paletteIndex < imageCache.length && imageCache[paletteIndex] != null)
        {
            cached = imageCache[paletteIndex][tileIdx];
        }

        if (cached == null)
        {
            int[] pixels = decodePixels(tileIdx, transform);
            if (pixels == null)
                return;

            // Untransformed pixels are drawn straight from the buffer; otherwise a temporary Image
            // is needed so drawRegion can flip it.
            if ((transform&3) == 0) // no transform
            {
                g.drawRGB(pixels, 0, width, dx, dy, width, height, hasAlpha);
                return;
            }

            // Temporary buffer
            cached = Image.createRGBImage(pixels, width, height, hasAlpha);
        }

        int offX = 0;
        int offY = 0;

        // Both flip bits together amount to a 180 degree rotation, and a vertical flip alone is
        // expressed as mirror plus 180 degree rotation.
        if ((transform&1) != 0)
        {
            if ((transform&2) != 0) // rotate 180
            {
                g.drawRegion(cached, offX, offY, width, height, Sprite.TRANS_ROT180, dx, dy, 0);
            }
            else // flip horizontally
            {
                g.drawRegion(cached, offX, offY, width, height, Sprite.TRANS_MIRROR, dx, dy, 0);
            }
        }
        else
        {
            if ((transform&2) != 0) // flip vertically
                g.drawRegion(cached, offX, offY, width, height, Sprite.TRANS_MIRROR_ROT180, dx, dy, 0);
            else // nothing
                g.drawRegion(cached, offX, offY, width, height, Sprite.TRANS_NONE, dx, dy, 0);
        }
    }

    private int[] decodePixels(int tileIdx, int transform)
    {
        // Expands one tile into pixelBuffer as ARGB values through the current palette and returns
        // that shared buffer, so the result stays valid only until the next decode.
        if (pixelData == null || pixelOffsets == null)
            return null;
        int width, height;
        width = tileSizes[(tileIdx<<1)]&0xFF;
        height = tileSizes[(tileIdx<<1)+1]&0xFF;

        int[] func = pixelBuffer; // shared decode buffer
        int shift, shiftMax;
        int cur, curMax;
        int dataOffset;

        int[] palette = palettes[paletteIndex];
        if (palette == null)
            return null;

        // In the packed formats the loop's own increment covers the last pixel of each byte, while
        // the body writes the others with cur++.
        if (pixelFormat == 0x200) // 1 bit
        {
            // One bit per pixel, eight pixels per byte, most significant bit first: byte 0xA0
            // gives indices 1,0,1,0,0,0,0,0.
            shift = 7;

            shiftMax = 0;

            byte[] data = pixelData;
            dataOffset = (int)pixelOffsets[tileIdx]&0xFFFF;

            for (cur = 0, curMax = width * height; cur < curMax; ++cur)
            {
                func[cur++] = palette[(data[dataOffset]>>shift)&1];
                func[cur++] = palette[(data[dataOffset]>>(shift-1))&1];
                func[cur++] = palette[(data[dataOffset]>>(shift-2))&1];
                func[cur++] = palette[(data[dataOffset]>>(shift-3))&1];
                func[cur++] = palette[(data[dataOffset]>>(shift-4))&1];
                func[cur++] = palette[(data[dataOffset]>>(shift-5))&1];
                func[cur++] = palette[(data[dataOffset]>>(shift-6))&1];
                func[cur] = palette[(data[dataOffset]>>shiftMax)&1];
                ++dataOffset;
            }
        }
        else if (pixelFormat == 0x400) // 2 bits
        {
            // Two bits per pixel, four pixels per byte, highest pair first.
            shift = 6;
            shiftMax = 0;
            byte[] data = pixelData;
            dataOffset = (int)pixelOffsets[tileIdx]&0xFFFF;
            for (cur = 0, curMax = width * height; cur < curMax; ++cur)
            {
                func[cur++] = palette[(data[dataOffset]>>shift)&3];
                func[cur++] = palette[(data[dataOffset]>>(shift-2))&3];
                func[cur++] = palette[(data[dataOffset]>>(shift-4))&3];
                func[cur] = palette[(data[dataOffset]>>shiftMax)&3];
                ++dataOffset;
            }
        }
        else if (pixelFormat == 0x1600) // 4 bits
        {
            // Four bits per pixel, high nibble first, then low nibble.
            shift = 4;
            shiftMax = 0;
            byte[] data = pixelData;
            dataOffset = (int)pixelOffsets[tileIdx]&0xFFFF;
            for (cur = 0, curMax = width * height; cur < curMax; ++cur)
            {
                func[cur++] = palette[(data[dataOffset]>>shift)&15];
                func[cur] = palette[(data[dataOffset]>>shiftMax)&15];
                ++dataOffset;
            }
        }
        else if (pixelFormat == 0x5602) // 8 bits
        {
            byte[] data = pixelData;
            dataOffset = (int)pixelOffsets[tileIdx]&0xFFFF;
            for (cur = 0, curMax = width * height; cur < curMax;)
                func[cur++] = palette[(int)data[dataOffset++]&255];
        }
        else if (pixelFormat == 0x27F1) // 8-bit RLE
        {
            byte[] data = pixelData;
            dataOffset = (int)pixelOffsets[tileIdx]&0xFFFF;
            for (cur = 0, curMax = width * height; cur < curMax;)
            {
                // A byte up to 127 is a single palette index; a larger byte r repeats the
                // following index r-128 times, so 0x83, 0x05 gives three pixels of palette[5].
                int r = (int)data[dataOffset++]&0xFF;
                if (r <= 127)
                    func[cur++] = palette[r];
                else
                {
                    int color = palette[(int)data[dataOffset++]&0xFF];
                    for (int i = r - 128; i > 0; --i)
                        func[cur++] = color;
                }
            }
        }
        // For an unrecognised format the buffer is returned holding whatever it held before.
        return func;
    }

    /**
     * Selects the palette used for later decodes and cached-image lookups.
     */
    final void setPalette(int palette)
    {
        paletteIndex = palette;
    }

    final void setLineSpacing(int spacing)
    {
        lineSpacing = spacing;
    }

    /**
     * Sets the gap to half the height of tile 0, so a height of 14 gives 7.
     */
    final void computeLineSpacing()
    {
        lineSpacing = (tileSizes[1]&0xFF) >> 1;
    }

    // Compute min area for given text
    final void measureText(String text)
    {
        // Sets the static maxWidth and textHeight for the text in the current range; they are left
        // unchanged when the text or tables are missing.
        if (text == null)
            return;
        if (frames == null)
            return;
        if (tileSizes == null)
            return;

        int line;
        int width = maxWidth = 0;
        // textHeight starts at one line, the height of tile 0.
        textHeight = tileSizes[1]&0xFF;

        line = 0;

        int c = 0, chr;
        int tag;
        int chrStart = rangeStart >= 0? rangeStart : 0;
        int chrEnd = rangeEnd >= 0? rangeEnd : text.length();

        for (int k = chrStart; k < chrEnd; ++k)
        {
            chr = text.charAt(k);
            if (chr == ' ')
            {
                // A space advances by tile 0's width plus the gap, which is taken from the first
                // frame entry's x offset (frames[1]).
                width += (tileSizes[0]&0xFF) + frames[1];
                continue;
            }

            if (chr == '\n') // new line
            {
                if (width > maxWidth)
                    maxWidth = width;
                width = 0;
                // A newline closes the current line's width and adds one line pitch, lineSpacing
                // plus tile 0's height, to textHeight.
                textHeight += lineSpacing + (tileSizes[1]&0xFF);
                continue;
            }
            if (chr < 32) // control stream
            {
                switch (chr)
                {
                    // A colour code consumes the following character and takes no width.
                    case 0x01: // set color
                    {
                        ++k;
                    }
                    continue;
                    case 0x02: // tag
                    {
                        // For a tag, the following character is used directly as a glyph index,
                        // bypassing charMap.
                        tag = (int)text.charAt(++k);
                        c = tag;
                    }
                    break;
                    default:
                        continue;
                }
            }
            else // map glyph indices
                c = mapChar(chr);
            // Glyph indices past the size of group 0 fall back to glyph 0.
            if (c >= groupSizes[0])
                c = 0;

            // Only the frame's low tile byte is used here, and a tile beyond the size table also
            // falls back to glyph 0.
            line = (int)frames[(int)c<<2]&0xFF;
            if ((line<<1) >= tileSizes.length)
            {
                line = 0;
                c = 0;
            }
            // The advance is tile width minus the frame's x offset plus the gap: width 8, offset 0
            // and gap 1 give 9.
            width += (tileSizes[line<<1]&0xFF) - frames[((int)c<<2)+1] + frames[1];
        }
        if (width > maxWidth)
            maxWidth = width;

        // The gap after the last glyph is removed, so two such glyphs measure 18 - 1 = 17.
        if (maxWidth > 0)
            maxWidth -= frames[1];
    }

    final void drawStringId(Graphics g, int sub, int x, int y, int anchor)
    {
        // Text comes from string table 0, and a missing entry draws StringTable.defaultString.
        String text = StringTable.getString(0, sub);
        drawText(g, text, x, y, anchor);
    }

    /* anchor constants
     * 1           horizontal center
     * 8           right
     * 2           vertical center
     * 32          bottom
     */
    final void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        if (text == null)
            return;
        if (frames == null)
            System.out.println("fmodules is null");
        if (tileSizes == null)
            System.out.println("_modules is null");

        int line;
        int tileStartX = x;
        int tileStartY = y;
        int currentColorIndex;

        // frames[2], the y offset of the first frame entry, is subtracted to cancel the offset
        // each glyph frame adds.
        tileStartY -= (int)frames[2]; // account for addY

        // Any anchor bit requires measuring first; right wins over horizontal center, and bottom
        // wins over vertical center.
        if ((anchor&(1+2+8+32)) != 0)
        {
            measureText(text);
            if ((anchor&8) != 0) // right anchor
                tileStartX = tileStartX - maxWidth;
            else if ((anchor&1) != 0) // center anchor
                tileStartX = tileStartX - (maxWidth>>1);

            if ((anchor&32) != 0) // bottom anchor
                tileStartY = tileStartY - textHeight;
            else if ((anchor&2) != 0) // vertical center
                tileStartY = tileStartY - (textHeight>>1);
        }
        x = tileStartX;
        y = tileStartY;

        // remember the initial palette
        currentColorIndex = paletteIndex;

        line = 0;
        int chr;
        int tag;
        int chrStart = rangeStart >= 0? rangeStart : 0;
        int chrEnd = rangeEnd >= 0? rangeEnd : text.length();

        for (int k = chrStart; k < chrEnd; ++k)
        {
            chr = text.charAt(k);
            if (chr == ' ')
            {
                tileStartX += (tileSizes[0]&0xFF) + frames[1];
                continue;
            }

            if (chr == '\n') // new line
            {
                // x now holds the anchored start of the line, so each new line restarts at the
                // same left edge.
                tileStartX = x;
                tileStartY += lineSpacing+(tileSizes[1]&0xFF);
                continue;
            }

            if (chr < 32) // control stream
            {
                switch (chr)
                {
                    case 0x01: // set color
                    {
                        // The next character's value becomes the palette index for the glyphs that
                        // follow.
                        paletteIndex = text.charAt(++k);
                    }
                    continue;
                    case 0x02: // tag
                    {
                        tag = (int)text.charAt(++k);
                        chr = tag;
                    }
                    break;
                    default:
                        continue;
                }
            }
            else // map glyph indices
                chr = mapChar(chr);
            if (chr >= groupSizes[0])
                chr = 0;
            line = (int)frames[(int)chr<<2]&0xFF;
            if ((line<<1) >= tileSizes.length)
            {
                line = 0;
                chr = 0;
            }
            // Each glyph is frame chr of group 0, drawn untransformed at the pen position.
            drawFrame(g, 0, chr, tileStartX, tileStartY, 0, 0, 0);
            tileStartX += (tileSizes[line<<1]&0xFF) - frames[((int)chr<<2)+1] + frames[1];
        }

        // Restores the palette that was in effect before any colour codes.
        paletteIndex = currentColorIndex;
    }

    private final static int mapChar(int c)
    {
        // Character codes must be below charMap.length.
        return charMap[c];
    }

    final void drawMultilineId(Graphics g, int sub, int x, int y, int anchor)
    {
        String text = StringTable.getString(0, sub);
        drawMultiline(g, text, x, y, anchor);
    }

    final void drawMultiline(Graphics g, String text, int x, int y, int anchor)
    {
        // Draws each newline-separated line with its own drawText call, so horizontal anchoring
        // applies per line.
        if (text == null)
            return;

        // get line positions
        int e = 0;
        int l = text.length();
        // Holds the end index of each line, for at most 100 lines.
        int[] stops = new int[100];

        for (int i = 0; i < l; ++i)
        {
            if (text.charAt(i) == '\n')
                stops[e++] = i;
        }
        // e ends as the line count: "a\nb" gives stops 1 and 3, so e = 2.
        stops[e++] = l; // to cover the last line

        // The line pitch is tile 0's height plus lineSpacing.
        int dY = lineSpacing + (tileSizes[1]&0xFF);

        // Vertical anchoring shifts the block by the pitch times the number of lines after the
        // first: 3 lines, a pitch of 12 and a bottom anchor give y - 24.
        if ((anchor&32) != 0) // bottom
            y = y - (dY*(e-1));
        else if ((anchor&2) != 0)
            y = y - ((dY*(e-1))>>1);
        for (int i = 0; i < e; ++i)
        {
            // Each line starts just after the previous newline, and the static range makes
            // drawText and measureText see only that line.
            if (i > 0)
                rangeStart = stops[i-1]+1;
            else
                rangeStart = 0;
            rangeEnd = stops[i];
            drawText(g, text, x, y+(i*dY), anchor);
        }

        // Resets the shared range so later calls cover whole strings again.
        rangeStart = rangeEnd = -1;
    }
}
