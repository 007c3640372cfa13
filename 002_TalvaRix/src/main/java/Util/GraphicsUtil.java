/*
 * Image helpers for filling, loading, and patching the palette of a PNG. CreateImageFromParts
 * reads a PNG of a given size and reads aSecondSize bytes of a second resource after skipping
 * aSkip bytes. It overwrites the palette chunk with that slice through PatchData and decodes the
 * result. PatchData finds the chunk by walking chunk headers through a stream and uses
 * StreamOffset to learn its position. It then rewrites the chunk checksum with Crc32, which uses a
 * table built once in the static initializer.
 */
package Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    public static void FillRect(Graphics g, int aWidth, int aHeight, int aX, int aY, int aW, int aH, int aColor) {
        // Fills an aW by aH buffer with aColor and draws it with alpha processing, so the colour's
        // top byte sets transparency: 0x80000000 gives roughly half-transparent black.
        int[] data = new int[aW * aH];

        for (int i=aW * aH - 1; i >= 0; i--) {
            data[i] = aColor;
        }

        g.drawRGB(data, 0, aW, aX, aY, aW, aH, true);
    }

    public static Image LoadImage(String aFileName) {
        Image image = null;

        try {
            image = Image.createImage(aFileName);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }

        return image;
    }

    public static Image CreateImageFromParts(String aFirstName, int aFirstSize, String aSecondName, int aSkip, int aSecondSize) {
        byte[] data = PatchData(ReadResource(aFirstName, aFirstSize), ReadResourcePart(aSecondName, aSkip, aSecondSize));
        // Only the first aFirstSize bytes are decoded, so that size must cover the whole PNG.
        return Image.createImage(data, 0, aFirstSize);
    }

    private static byte[] ReadResource(String aResourceName, int aSize) {
        byte[] buffer = new byte[aSize];
        try {
            InputStream inputStream = buffer.getClass().getResourceAsStream(aResourceName);
            int offset = 0;
            int count;
            // Reads repeatedly because one read may return fewer bytes than asked. If the resource
            // is shorter than aSize, or reading fails, the rest of the buffer stays zero.
            while (offset < aSize && (count = inputStream.read(buffer, offset, aSize - offset)) > 0) {
                offset += count;
            }
            inputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return buffer;
    }

    private static byte[] ReadResourcePart(String aResourceName, int aSkip, int aSize) {
        byte[] buffer = new byte[aSize];
        try {
            InputStream inputStream = buffer.getClass().getResourceAsStream(aResourceName);
            inputStream.skip(aSkip);
            int offset = 0;
            int count;
            while (offset < aSize && (count = inputStream.read(buffer, offset, aSize - offset)) > 0) {
                offset += count;
            }
            inputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return buffer;
    }

    /**
     * Patches PNG data by copying a patch over the palette chunk and
     * rewriting that chunk's checksum.
     *
     * @param data Original PNG data
     * @param patch Patch for the palette chunk
     * @return Updated data
     */
    static byte[] PatchData(byte[] data, byte[] patch) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);

            // Skips the 8-byte signature and reads the first chunk's length and tag. The do loop
            // always passes over that first chunk before comparing any tag, skipping each chunk's
            // data plus its 4-byte CRC.
            dataStream.skip(8);
            int blockLength = dataStream.readInt();
            int tag = dataStream.readInt();
            do {
                dataStream.skip(blockLength + 4);
                blockLength = dataStream.readInt();
                tag = dataStream.readInt();
            } while (tag != 1347179589);

            // Only whole three-byte entries are copied, limited by both the chunk and the patch,
            // so a 48-byte chunk and a 30-byte patch copy 30 bytes. The stream still sits at the
            // start of the chunk data, so that offset is the copy target.
            int copyLength = Math.min(blockLength / 3, patch.length / 3);
            System.arraycopy(patch, 0, data, StreamOffset(byteStream), copyLength * 3);

            int pos = StreamOffset(byteStream);
            // The CRC covers the 4-byte tag just before the data plus blockLength data bytes. It
            // is written big-endian into the 4 bytes right after the data.
            int checksum = Crc32(data, pos - 4, blockLength + 4);
            pos += blockLength;

            data[pos++] = (byte) ((checksum >>> 24) & 0xFF);
            data[pos++] = (byte) ((checksum >>> 16) & 0xFF);
            data[pos++] = (byte) ((checksum >>> 8) & 0xFF);
            data[pos++] = (byte) ((checksum >>> 0) & 0xFF);

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return data;
    }

    /**
     * Retrieves current stream offset.
     *
     * @param aStream Stream
     * @return Stream offset
     */
    private static int StreamOffset(InputStream aStream) {
        try {
            // Relies on a ByteArrayInputStream with no mark set, where reset returns to the start.
            // The gain in available() is then the current position, which skip restores. On
            // failure it returns -1.
            int available = aStream.available();
            aStream.reset();
            int offset = aStream.available() - available;
            aStream.skip(offset);
            return offset;
        } catch (Exception exception) {
            exception.printStackTrace();
            return -1;
        }
    }

    //--------------------------------------------------------------------------
    // CRC functions
    //--------------------------------------------------------------------------

    public static int CrcStep(int aCrc, int aByte) {
        // Masking with 0xFF makes the sign of a negative byte argument irrelevant.
        return CRC_TABLE[(aCrc ^ aByte) & 0xFF] ^ (aCrc >>> 8);
    }

    public static int Crc32(byte[] aBytes, int aStart, int aLength) {
        int crc = 0xFFFFFFFF;
        byte unused = -1;

        try {
            for (int idx = aStart; idx < (aStart + aLength); idx++) {
                crc = CrcStep(crc, aBytes[idx]);
            }
            // -crc - 1 equals ~crc, the final inversion of standard CRC-32 that pairs with the
            // all-ones start value.
            crc = -crc - 1;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return crc;
    }

    private static final int[] CRC_TABLE = new int[256];
    static
    {
        // Builds the standard reflected CRC-32 table: each entry is its index shifted right eight
        // times, xoring in 0xEDB88320 whenever a 1 bit falls off.
        for (int n = 0; n < 256; n++)
        {
            int c = (int)n;
            for (int k = 0; k < 8; k++)
            {
                if ((c & 1) != 0) {
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            CRC_TABLE[n] = c;
        }
    }

}
