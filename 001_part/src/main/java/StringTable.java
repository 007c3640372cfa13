/**
 * Holds up to five tables of strings decoded as ISO-8859-1, built either from text plus a table of
 * end offsets or from zero-terminated text. A slot must be unloaded before it can be loaded again,
 * and getString returns defaultString for a missing table or an index past its end.
 */
final class StringTable
{
    static String defaultString = "no string";
    static String[][] strings = new String[5][]; // 5 tables max

    static final boolean loadStrings(int tableIndex, byte[] textData, byte[] offsetData)
    {
        if (tableIndex < 0 || tableIndex >= 5 || textData == null)
            return false;
        if (strings[tableIndex] != null)
            return false;
        if (offsetData != null)
        {
            int offset;
            // The offset data is a little-endian count followed by one 16-bit end offset per
            // string, counting its terminator; each string starts at the previous end, so ends 6
            // and 10 give lengths 5 and 3.
            int numStrings = (int)offsetData[0]&0xFF | (((int)offsetData[1]&0xFF)<<8);
            strings[tableIndex] = new String[numStrings];

            for (int k = 0; k < numStrings; ++k)
            {
                offset = k == 0? 0 : ((int)offsetData[(k-1)*2+2]&0xFF) | (((int)offsetData[(k-1)*2+3]&0xFF)<<8);
                int len = ((int)offsetData[k*2+2]&0xFF) + (((int)offsetData[k*2+3]&0xFF)<<8) - offset - 1;
                try
                {
                    // A string that fails to decode stays null in the table.
                    strings[tableIndex][k] = new String(textData, offset, len, "ISO8859-1");
                }
                catch (Exception e)
                {
                }
            }
        }
        else // null-separated data
        {
            splitStrings(tableIndex, textData);
        }
        return true;
    }

    static final boolean unloadStrings(int tableIndex)
    {
        // Unlike loadStrings, an out-of-range index throws here rather than returning false.
        if (tableIndex < 0 || tableIndex >= 5)
            throw new IllegalArgumentException();
        if (strings[tableIndex] == null)
            return false;
        strings[tableIndex] = null;
        return true;
    }

    static final void splitStrings(int tableIndex, byte[] textData)
    {
        int count = 0;
        int i;

        // Only zero-terminated segments count, and bytes after the last zero are dropped, so
        // "ab\0c\0x" gives "ab" and "c".
        for (i = 0; i < textData.length; ++i)
        {
            if (textData[i] == 0)
                ++count;
        }

        strings[tableIndex] = new String[count];
        int last = 0;
        count = 0;
        for (i = 0; i < textData.length; ++i)
        {
            if (textData[i] == 0)
            {
                int len = i-last;
                try
                {
                    strings[tableIndex][count++] = new String(textData, last, len, "ISO8859-1");
                }
                catch (Exception e)
                {
                }
                last = i+1;
            }
        }
    }

    static final String getString(int tableIndex, int subID)
    {
        if (tableIndex < 0 || tableIndex >= 5 || strings[tableIndex] == null)
            return defaultString;
        if (subID >= strings[tableIndex].length)
        {
            return defaultString;
        }

        return strings[tableIndex][subID];
    }
}
