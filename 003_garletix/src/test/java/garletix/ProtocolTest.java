package garletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

import server.GameServer;

/**
 * The protocol rules the garletix client rests on, through PromoManager and NetworkClient against the
 * server stand-in: block framing, error codes, retry and time-out. The host gives only the record
 * store and the app properties.
 */
public class ProtocolTest {

    static GameServer server;

    /** What the client hands a listener, in order: parameter maps, result codes, "retry n" notes. */
    static final class Answers implements ResponseListener {
        final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        ParamMap last;

        public void onParams(ParamMap params) {
            got.add(params);
        }

        public void onError(int code, String text) {
            got.add("retry " + text);
        }

        public void onResult(int code, ParamMap params) {
            last = params;
            got.add(code);
        }

        Object next() throws InterruptedException {
            Object answer = got.poll(30, TimeUnit.SECONDS);
            assertNotNull("no answer", answer);
            return answer;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start(0);
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(ProtocolTest.class.getClassLoader(),
            new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> method.getName().equals("getRecordStoreManager")
                ? rms : method.getName().equals("getAppProperty")
                ? (args[0].equals("SERVER_HOST") ? "127.0.0.1" : "" + server.port()) : null));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void configure() {
        PromoManager.configure("MTEU", "startrek", "127.0.0.1", server.port(), "1-ST01-MOV3X", "MT", "en", false);
        PromoManager.mobileNumber = "5550100001";
        PromoManager.session = "1";
        NetworkClient.initialized = true;
    }

    @After
    public void reset() {
        GameServer.blocked = false;
    }

    @Test
    public void aLoginAnswerIsReadToItsLastBlockAfterEitherHead() throws Exception {
        Answers caller = new Answers();
        Answers pushed = new Answers();
        PromoManager.setDefaultListener(pushed);
        // Registration by SMS: the message, then the sms_register login with its five lines.
        PromoManager.requestBalance(caller);
        assertEquals("0", ((ParamMap) caller.next()).get("token"));
        assertEquals(0, PromoManager.checkCredentials());
        // Blocks are handled last to first; the value after "key: " keeps its colons.
        ParamMap promo = (ParamMap) pushed.next();
        assertEquals("P", promo.get("msgcat"));
        assertEquals("http://127.0.0.1:" + server.port() + "/img/promo", promo.get("url"));
        assertEquals("TAF", ((ParamMap) pushed.next()).get("msgcat"));
        // The stored number and password log in again, with the one-line answer head.
        PromoManager.requestPromo(caller);
        assertEquals("0", ((ParamMap) caller.next()).get("bling"));
    }

    @Test
    public void aBlockResultOtherThanZeroReachesTheCallerAsItsCodeWithoutRetry() throws Exception {
        Answers caller = new Answers();
        PromoManager.openGameSession(caller, 1);
        assertEquals(601, caller.next()); // no tokens
        PromoManager.requestOffers(caller);
        assertNotNull(((ParamMap) caller.next()).get("1")); // the first offer's title
        PromoManager.requestUpdate(1, caller); // buy SMS, then the purchase: unpaid
        assertEquals(620, caller.next());
        assertNotNull(caller.last.get("syserr"));
        GameServer.blocked = true;
        PromoManager.requestOffers(caller);
        assertEquals(203, caller.next());
    }

    @Test
    public void aConnectionFailureIsRetriedThreeTimesThenReported() throws Exception {
        Answers caller = new Answers();
        PromoManager.deviceId = "device-that-sent-no-sms";
        NetworkClient.sendWithRetry(null, caller, (byte) 7);
        for (int attempt = 1; attempt <= 3; attempt++) {
            assertEquals("retry " + attempt, caller.next());
        }
        assertEquals(424, caller.next()); // the HTTP error: no input stream
    }

    @Test
    public void aServerThatDoesNotAnswerTimesOut() throws Exception {
        Answers caller = new Answers();
        try (ServerSocket silent = new ServerSocket(0)) {
            PromoManager.buildId = silent.getLocalPort();
            NetworkClient.shortTimeout = 300;
            PromoManager.requestOffers(caller);
            for (int attempt = 1; attempt <= 3; attempt++) {
                assertEquals("retry " + attempt, caller.next());
            }
            assertEquals(408, caller.next());
        } finally {
            NetworkClient.shortTimeout = 25000;
        }
    }
}
