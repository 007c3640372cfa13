/*
 * Builds resource paths for the track chosen by the static trackNumber and parses that track's
 * configuration file into per-segment byte records, names, scale bytes, parameter rows and flags.
 * The constructor sets trackNumber before calling load, so the path lookup inside load uses the
 * new track, and so does any later call to the static path helpers. load reads the file strictly
 * in sequence through one 1024-byte buffer, using readString for length-prefixed text and
 * readShortAt for two-byte values. An exception escaping the parsing steps aborts the load with a
 * RuntimeException that names the path.
 */
import java.io.InputStream;

final class TrackConfig
{

    public byte segmentTotal;
    public byte entries[][];
    public short params[][];
    public short paramCount;
    public String names[];
    public short scales[];
    public short flags[];
    /**
     * Static, so every instance and both path helpers share one value, and the most recent
     * constructor call decides it.
     */
    public static int trackNumber;

    public TrackConfig(int trackNo)
    {
        super();
        trackNumber = trackNo;
        load();
    }

    /**
     * Maps a selector to a file under /Track0 followed by trackNumber. Only selectors 0-7 are
     * handled, and any other value returns null. For trackNumber 3 and selector 4 the result is
     * /Track03/road.bmp.
     */
    public static final String getGeometryPath(byte z)
    {
        String result = null;
        String filePath = "/Track0" + trackNumber;
        switch (z)
        {
            case 0:
                result = filePath + "/track.cfg";
                break;
            case 1:
                result = filePath + "/track.tr";
                break;
            case 2:
                result = filePath + "/track.bg";
                break;
            case 3:
                result = filePath + "/bg.bmp";
                break;
            case 4:
                result = filePath + "/road.bmp";
                break;
            case 5:
                result = filePath + "/fence.bmp";
                break;
            case 6:
                result = filePath + "/sky.png";
                break;
            case 7:
                result = filePath + "/billboard.bmp";
                break;
        }
        return result;
    }

    /**
     * Uses the same selectors as getGeometryPath, except that 3, 4 and 5 point to .png files
     * instead of .bmp.
     */
    public static final String getTexturePath(byte z)
    {
        String result = null;
        String filePath = "/Track0" + trackNumber;
        switch (z)
        {
            case 0:
                result = filePath + "/track.cfg";
                break;
            case 1:
                result = filePath + "/track.tr";
                break;
            case 2:
                result = filePath + "/track.bg";
                break;
            case 3:
                result = filePath + "/bg.png";
                break;
            case 4:
                result = filePath + "/road.png";
                break;
            case 5:
                result = filePath + "/fence.png";
                break;
            case 6:
                result = filePath + "/sky.png";
                break;
            case 7:
                result = filePath + "/billboard.bmp";
                break;
        }
        return result;
    }

    private void load()
    {
        byte buffer[] = new byte[1024];
        String cfgPath = getGeometryPath((byte) 0);
        try
        {
            // cfgPath starts with '/', so the lookup through String's class is absolute. A missing
            // resource gives a null stream, and the resulting exception from skip is wrapped by
            // the catch below.
            InputStream is = cfgPath.getClass().getResourceAsStream(cfgPath);
            is.skip(1L);
            readString(is, buffer);
            is.skip(3L);
            readString(is, buffer);
            readString(is, buffer);
            is.read(buffer, 0, 1);
            // Counts are signed bytes, so a stored value above 127 becomes negative. Allocating
            // the arrays sized by segmentTotal, nameCount, paramCount or flagCount then throws and
            // ends the load.
            byte headerCount = buffer[0];
            for (int i = 0; i < headerCount; i++)
            {
                readString(is, buffer);
            }

            is.skip(headerCount * 2);
            is.read(buffer, 0, 1);
            segmentTotal = buffer[0];
            entries = new byte[segmentTotal][28];
            // each record is 34 bytes; bytes 3..7 and 11..15 are not kept
            for (int i = 0; i < segmentTotal; i++)
            {
                is.read(buffer, 0, 34);
                // Record bytes 0-2 go to entry 0-2, bytes 8-15 to entry 3-10, and bytes 16-32 to
                // entry 11-27, so 3 + 8 + 17 = 28 bytes fill each entry.
                System.arraycopy(buffer, 0, entries[i], 0, 3);
                System.arraycopy(buffer, 8, entries[i], 3, 8);
                System.arraycopy(buffer, 16, entries[i], 11, 17);
            }

            is.read(buffer, 0, 1);
            byte stringCount = buffer[0];
            for (int i = 0; i < stringCount; i++)
            {
                readString(is, buffer);
            }

            is.read(buffer, 0, 4);
            scales = new short[2];
            // Only the first and third of the four bytes are kept, each sign-extended, so a byte
            // 0xFF becomes -1.
            scales[0] = (short) buffer[0];
            scales[1] = (short) buffer[2];
            is.read(buffer, 0, 1);
            byte nameCount = buffer[0];
            names = new String[nameCount];
            for (int i = 0; i < nameCount; i++)
            {
                names[i] = readString(is, buffer);
            }

            is.read(buffer, 0, 1);
            paramCount = (short) buffer[0];
            params = new short[paramCount][5];
            for (int i = 0; i < paramCount; i++)
            {
                is.read(buffer, 0, 10);
                for (int j = 0; j < 5; j++)
                {
                    // Endian flag 1 selects low byte first, so each row is five consecutive
                    // little-endian shorts taken from the ten bytes just read.
                    params[i][j] = readShortAt(buffer, j * 2, (byte) 1);
                }

            }

            is.read(buffer, 0, 1);
            byte flagCount = buffer[0];
            flags = new short[flagCount];
            for (int i = 0; i < flagCount; i++)
            {
                is.read(buffer, 0, 2);
                flags[i] = readShortAt(buffer, 0, (byte) 1);
            }

            is.close();
        }
        catch (Exception exception)
        {
            throw new RuntimeException("Cannot load " + cfgPath + ": " + exception.toString());
        }

        // Requests a collection once the buffer and stream are no longer referenced.
        System.gc();
    }

    /**
     * Reads a one-byte length and then that many bytes, decoded with the platform default charset.
     * A signed byte never exceeds 127, so the text fits the buffer. A negative length throws
     * inside the try and the method returns null, which load stores unchanged in names.
     */
    private String readString(InputStream is, byte buffer[])
    {
        try
        {
            is.read(buffer, 0, 1);
            byte length = buffer[0];
            is.read(buffer, 0, length);
            return new String(buffer, 0, length);
        }
        catch (Exception exception)
        {
        }
        return null;
    }

    /**
     * Bit 0 of endian picks the byte order. With bytes 0x34 0x12 at offset, a set bit gives 0x1234
     * and a clear bit gives 0x3412. A null array yields 0, and the short cast keeps the sign, so
     * 0xFF 0xFF is -1.
     */
    public static final short readShortAt(byte bytes[], int offset, byte endian)
    // big-endian sau little-endian
    {
        short s = 0;
        if (bytes == null)
            s = 0;
        else if ((endian & 1) != 0)
            s = (short) (((bytes[offset + 1] & 0xff) << 8) | (bytes[offset] & 0xff));
        else
            s = (short) (((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
        return s;
    }

}
