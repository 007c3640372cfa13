/*
 * Builds length-prefixed reply blocks by hand and passes them to NetworkClient's private
 * processResponseBlocks through reflection, with a Recorder as listener that logs each call in
 * order. The tests check routing: the caller's own block goes to the caller, a pushed promo block
 * goes to the static fallback listener, a non-zero HTTP code is reported as a result, and a reply
 * with an older sequence number is dropped.
 */
package garletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The length-prefixed response blocks of a do_publish or login reply. */
public class ResponseBlocksTest {

    /**
     * Logs "params", "error n" or "result n" for each call and keeps every map it is given, so a
     * test compares both the order of calls and their contents.
     */
    static class Recorder implements ResponseListener {
        final List<String> calls = new ArrayList<String>();
        final List<ParamMap> maps = new ArrayList<ParamMap>();

        public void onParams(ParamMap params) {
            calls.add("params");
            maps.add(params);
        }

        public void onError(int code, String text) {
            calls.add("error " + code);
        }

        public void onResult(int code, ParamMap params) {
            calls.add("result " + code);
            maps.add(params);
        }
    }

    /**
     * Writes each body as its UTF-8 byte count, CRLF, then the bytes; for example "ab" becomes
     * "2\r\nab".
     */
    static byte[] blocks(String... bodies) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String body : bodies) {
            // The prefix counts bytes, not characters: "ö" in "Jörg" adds two.
            byte[] b = body.getBytes("UTF-8");
            out.write((b.length + "\r\n").getBytes("UTF-8"));
            out.write(b);
        }
        return out.toByteArray();
    }

    static void parse(byte[] data, int sequence, ResponseListener listener, int responseCode) throws Exception {
        Method m = NetworkClient.class.getDeclaredMethod("processResponseBlocks", java.io.InputStream.class, int.class,
                ResponseListener.class, int.class, boolean.class, int.class);
        m.setAccessible(true);
        m.invoke(null, new ByteArrayInputStream(data), sequence, listener, responseCode, false, data.length);
    }

    @Test
    public void blocksAreParsedAndPushedPromosGoToTheDefaultListener() throws Exception {
        Recorder caller = new Recorder();
        Recorder fallback = new Recorder();
        // The fallback listener is a static field, so it stays set for any later test in the same
        // JVM.
        NetworkClient.fallbackCallback = fallback;
        parse(blocks("syset: 5\nresult: 0\nun: J\u00f6rg\nzip: 90210\n", "syset: 38\nresult: 0\nmsgcat: P\n"),
                NetworkClient.sequence, caller, 0);
        // Only the first block, syset 5, reaches the caller; the msgcat P block goes to the
        // fallback.
        assertEquals("[params]", caller.calls.toString());
        ParamMap profile = caller.maps.get(0);
        assertEquals("5", profile.get("syset"));
        assertEquals("J\u00f6rg", profile.get("un"));
        assertEquals("90210", profile.get("zip"));
        assertEquals("[params]", fallback.calls.toString());
        assertEquals("P", fallback.maps.get(0).get("msgcat"));
    }

    @Test
    public void aFailedReplyReportsItsCodeWithEachBlock() throws Exception {
        Recorder caller = new Recorder();
        parse(blocks("syset: 10\nresult: 601\n"), NetworkClient.sequence, caller, 404);
        // The HTTP code 404 reaches the caller as the result code, and the block's own result 601
        // stays in the map.
        assertEquals("[result 404]", caller.calls.toString());
        assertEquals("601", caller.maps.get(0).get("result"));
    }

    @Test
    public void aReplyToAnOlderRequestIsDropped() throws Exception {
        Recorder caller = new Recorder();
        // A sequence one below the current one counts as an older request, so no listener call is
        // made.
        parse(blocks("syset: 5\nresult: 0\n"), NetworkClient.sequence - 1, caller, 0);
        assertTrue(caller.calls.isEmpty());
    }
}
