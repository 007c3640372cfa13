/*
 * Reads garletix/text.txt from the classpath and compares what ConfigReader, Strings and
 * CreditsText load for one language with the raw lines of the matching section. open sets
 * ConfigReader's private buffer to the whole file and the language index before init, and section
 * picks out the same lines directly. The checks cover the [Main] table, the [PP] text lines with
 * their aliases and one skipped line, and the [GM] credits, including where the reader stops
 * afterwards.
 */
package garletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import unnamed.CreditsText;

/** garletix/text.txt read by section and language: the [Main] table, [PP] and [GM]. */
public class TextLoadingTest {

    static String file() throws Exception {
        InputStream in = TextLoadingTest.class.getResourceAsStream("/garletix/text.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads byte by byte, then decodes all of it as UTF-8 at the end, so multi-byte characters
        // are never split.
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    /** The lines of the n-th section of that name (0 = first). */
    static List<String> section(String name, int n) throws Exception {
        List<String> lines = new ArrayList<String>();
        int seen = -1;
        for (String line : file().split("\r?\n")) {
            if (line.startsWith("[")) {
                // Only headers with the wanted name are counted; for ("PP", 1) the first [PP]
                // makes seen 0 and its lines are skipped, the second makes seen 1 and its lines
                // are collected.
                seen += line.equals("[" + name + "]") ? 1 : 0;
                // Any other header, or a later header of the same name, ends the collection once
                // lines have been gathered; before that the loop keeps searching.
                if (seen > n || !line.equals("[" + name + "]")) {
                    if (!lines.isEmpty()) {
                        break;
                    }
                    continue;
                }
            } else if (seen == n) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** What openBuffer(Resources.TEXT, language) does, with the file read here. */
    static void open(int language) throws Exception {
        Field buffer = ConfigReader.class.getDeclaredField("buffer");
        buffer.setAccessible(true);
        buffer.set(null, file());
        ConfigReader.languageIndex = language;
        // init runs after the buffer and the language index are set, because it reads from both.
        ConfigReader.init();
    }

    @Test
    public void languageTableIsTheSameForEveryLanguage() throws Exception {
        open(1);
        Strings.loadTable();
        List<String> main = section("Main", 0);
        // The table has one row for each [Main] line, and row 1 is the "es" row whose sixth field
        // equals that line's sixth '|' field.
        assertEquals(main.size(), Strings.menuTable.length);
        assertEquals("es", Strings.menuTable[1][0]);
        assertEquals(main.get(1).split("\\|")[5], Strings.menuTable[1][5]);
        // Loading the table leaves the chosen language index unchanged.
        assertEquals(1, ConfigReader.languageIndex);
    }

    @Test
    public void ppLinesOfTheChosenLanguageUnderAllTheirNames() throws Exception {
        List<String> pp = section("PP", 1);
        Strings.emptyText = null;
        PrizeClient.userName = null; // as at class init, before any text was loaded
        open(1);
        Strings.loadConfig();
        assertEquals(pp.get(0), Strings.text01);
        assertEquals(pp.get(52), Strings.text53);
        assertEquals(pp.get(54), Strings.text54); // the line after text53 is skipped
        assertEquals(pp.get(103), Strings.text103);
        assertEquals("[GM]", ConfigReader.readLine()); // all of [PP] read, nothing more
        // The aliases are the same String objects as the loaded texts, not equal copies.
        assertSame(Strings.text02, Texts.exit);
        assertSame(Strings.text02, Strings.labelExit);
        assertSame(Strings.configEntry36, Texts.select);
        assertSame(Strings.text101, Strings.labelBack);
        // Once text is loaded, the user name and zip code start out as the empty text.
        assertEquals(Strings.emptyText, PrizeClient.userName);
        assertEquals(Strings.emptyText, PrizeClient.zipCode);
    }

    @Test
    public void gmLinesOfTheChosenLanguage() throws Exception {
        List<String> gm = section("GM", 0);
        open(0);
        CreditsText.loadConfig();
        assertEquals(gm.get(54), CreditsText.titleOne);
        assertEquals(gm.get(gm.size() - 1), CreditsText.storyLineEasy);
        assertEquals("[PP]", ConfigReader.readLine()); // the next language starts right after
    }
}
