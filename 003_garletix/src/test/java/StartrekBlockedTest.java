import static host.Phone.*;
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;

import server.GameServer;

/** A phone registered before logs in with its stored number; then a server answer 203 blocks the app, exit only. */
public class StartrekBlockedTest extends StartrekHost {

    @AfterClass
    public static void stop() {
        GameServer.blocked = false;
        server.stop();
    }

    @Test
    public void logsInWithTheStoredNumberThenAnswer203BlocksTheApp() throws Exception {
        start();
        Map<String, String> user = new HashMap<>();
        for (String field : "un zip addr email optin token bling".split(" ")) {
            user.put(field, "0");
        }
        user.put("password", "4711");
        server.users.put("5550100999", user);
        waitFor("the language choice", 0, 18);
        // what the earlier registration left in the record store: the number, its password and the connection type
        call(type("garletix.NetworkClient"), "saveRecord", "5550100999", "4711", "MTEU");
        call(type("garletix.PromoManager"), "saveSession", 0);
        key(FIRE);
        waitFor("the language question", 0, 19);
        key(LSK);
        waitFor("the notice", 0, 4);
        key(FIRE);
        waitFor("the promotion after the login", 0, 8);
        assertTrue(server.devices.isEmpty());
        assertEquals(1, server.users.size());
        key(FIRE);
        waitFor("the main menu", 1, 2);

        GameServer.blocked = true;
        Class<?> screen = type("garletix.GameScreen");
        choose(4);
        waitUntil("the block", 30000, () -> (Boolean) get(type("garletix.PrizeClient"), "blocked"));
        key(RSK);
        key(DOWN);
        assertFalse((Boolean) get(screen, "exitRequested"));
        key(FIRE);
        waitUntil("the exit", 10000, () -> (Boolean) get(screen, "exitRequested"));
    }
}
