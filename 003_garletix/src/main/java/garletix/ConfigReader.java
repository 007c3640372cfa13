package garletix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the text file (Resources.TEXT, garletix/text.txt) line by line. The file holds sections
 * that start with a line "[name]": [Main] once, for all languages, then each other section once
 * per language, in the order of the [Main] table. languageIndex is the current language (-1 while
 * none is chosen); seekMarker finds a section of that language and readLine returns its lines,
 * the next section's header line included.
 */
public class ConfigReader {

    public static int languageIndex = -1;
    private static String buffer;
    private static int position;

    /** Loads the resource as UTF-8 text and sets the language. */
    public static void openBuffer(int resourceId, int language) {
        languageIndex = language;
        position = 0;
        buffer = null;
        InputStream in = Resources.openStream(resourceId);
        if (in == null) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            in.close();
            buffer = new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
        }
    }

    /** Reads from the start of the text again. */
    public static void init() {
        position = 0;
    }

    /** Frees the text; openBuffer loads it again. */
    public static void clearBuffer() {
        buffer = null;
        position = 0;
    }

    /**
     * Moves to the line after the header "[name]" of the current language: the first such header
     * when languageIndex is -1 or 0, else the header after languageIndex others of that name.
     */
    public static void seekMarker(String name) {
        String header = "[" + name + "]";
        position = 0;
        for (int skip = languageIndex; position < buffer.length(); ) {
            if (readLine().equals(header) && --skip < 0) {
                return;
            }
        }
    }

    /** The next line without its line end; "" at the end of the text. */
    public static String readLine() {
        int length = buffer.length();
        if (position >= length) {
            return "";
        }
        int end = buffer.indexOf('\n', position);
        if (end == -1) {
            end = length;
        }
        String line = buffer.substring(position, end);
        position = end + 1;
        if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        return line;
    }
}
