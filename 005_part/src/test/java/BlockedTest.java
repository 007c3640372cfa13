import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import host.Phone;
import server.GameServer;

/** A server answer 203 (too many attempts) blocks the app at login: a screen that only exits. */
public class BlockedTest {

    @Test
    public void answer203ShowsTheBlockedScreenThatOnlyExits() throws IOException {
        GameServer server = GameServer.start(0);
        GameServer.blocked = true;
        Object canvas = Phone.get(Phone.start("Main", server.jad("src/main/jad/Main.jad", "target/Blocked.jad")), "game");
        acceptTerms(canvas);
        Phone.waitUntil("the blocked screen", 30000, () -> (Integer) Phone.get(canvas, "state") == 19);
        Phone.press(-22);
        assertEquals(19, Phone.get(canvas, "state"));
        Phone.press(-21);
        assertEquals(15, Phone.get(canvas, "state"));
        server.stop();
    }

    /** From the start: past the logos, the language and the terms, accepted. */
    static void acceptTerms(Object canvas) {
        Phone.waitUntil("the logos", 20000, () -> (Integer) Phone.get(canvas, "state") == 1);
        while ((Integer) Phone.get(canvas, "state") == 1) {
            Phone.press(48);
        }
        Phone.press(-20);
        Phone.waitUntil("the terms", 20000, () -> (Integer) Phone.get(canvas, "state") == 7);
        Phone.press(-21);
    }
}
