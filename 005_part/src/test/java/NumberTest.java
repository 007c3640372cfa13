/*
 * Checks registration by typed number on a phone model without SMS, using a fresh server and
 * MIDlet. They start from a copy of the descriptor whose HSMODEL line is rewritten before the
 * phone reads it. After the terms, the test opens the number entry, sees five digits refused, then
 * completes an eleven-digit number that the server registers without receiving any SMS.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import host.Phone;
import server.GameServer;

/** A phone model whose SMS is off (HSMODEL SHGX25) registers with a typed number of 10 to 12 digits. */
public class NumberTest {

    static void type(String digits) {
        for (char digit : digits.toCharArray()) {
            Phone.press(digit);
        }
    }

    @Test
    public void aPhoneWithoutSmsRegistersATypedNumber() throws IOException {
        GameServer server = GameServer.start(0);
        String jad = server.jad("src/main/jad/Main.jad", "target/Number.jad");
        Files.write(Paths.get(jad), new String(Files.readAllBytes(Paths.get(jad)), "UTF-8")
            .replace("HSMODEL: MOV3X", "HSMODEL: SHGX25").getBytes("UTF-8"));
        Object canvas = Phone.get(Phone.start("Main", jad), "game");
        BlockedTest.acceptTerms(canvas);
        Phone.waitUntil("the number asked for", 30000, () -> (Integer) Phone.get(canvas, "state") == 9);
        // LEFT on the number prompt (state 9) opens the entry screen, state 8.
        Phone.press(-21);
        assertEquals(8, Phone.get(canvas, "state"));
        // five digits are refused; six more make a good number of eleven
        type("07700");
        Phone.press(-21);
        assertEquals(9, Phone.get(canvas, "state"));
        // The entry still holds 07700, so six more digits make 07700900123.
        Phone.press(-21);
        type("900123");
        Phone.press(-21);
        Phone.waitUntil("the menu after the registration", 30000, () -> (Integer) Phone.get(canvas, "state") == 12);
        assertTrue(server.users.containsKey("07700900123"));
        // No SMS reached the server, because registration went through the typed number.
        assertTrue(server.messages.isEmpty());
        server.stop();
    }
}
