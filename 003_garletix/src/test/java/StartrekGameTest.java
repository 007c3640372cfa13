import static host.Phone.*;
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;

/**
 * Registration with a typed number; behind the token gate, tokens bought (the test sets the billing
 * stand-in paid) and a game played to its result, the score kept (the question, result and score table
 * worded), a friend told; a second game ended and collected on its first leg screen keeps that leg's
 * distance and bling; the scores cleared.
 */
public class StartrekGameTest extends StartrekHost {

    @BeforeClass
    public static void startUp() throws Exception {
        GameServer.paid = true;
        startToMainMenu("5550100123");
    }

    @AfterClass
    public static void stop() {
        GameServer.paid = false;
        server.stop();
    }

    @Test
    public void registersTheTypedNumber() {
        assertTrue(server.devices.isEmpty());
        assertEquals("5550100123", get(type("garletix.PromoManager"), "mobileNumber"));
        assertTrue(server.users.containsKey("5550100123"));
    }

    @Test
    public void playsAGameToItsResultAndKeepsTheScore() {
        choose(2);
        waitFor("the prize list", 4, 10);
        choose(0);
        waitFor("the buy question", 4, 11);
        choose(1);
        waitFor("the purchase", 4, 7);
        assertEquals(50, get(type("garletix.PrizeClient"), "tokens"));
        key(FIRE);
        waitFor("the main menu", 1, 2);

        play(false);
        waitFor("the result", 1, 17);
        assertTrue(legs > 0 && answers > 0);
        assertTrue(question, question.endsWith("?") && !question.endsWith("??"));
        int[] scores = (int[]) get(type("garletix.GameScreen"), "scoreValues");
        int bling = ((int[]) get(type("garletix.GameScreen"), "scoreDetails"))[0];
        assertTrue(scores[0] > 0);
        assertTrue(shown(), shown().matches(".*(Your voyage is over\\.|You end the voyage and collect your bling\\.)\\|"
            + scores[0] + " parsecs travelled\\. Bling won: \u00b8" + bling + "\\|.*"));
        assertEquals(1, server.scores.size());
        assertTrue(server.scores.get(0), server.scores.get(0).startsWith("startrek " + get(type("garletix.PromoManager"), "mobileNumber") + " " + scores[0] + " "));
        assertEquals(((String[]) get(type("garletix.GameScreen"), "scoreNames"))[0], server.gameStates.get(0)); // the game's log
        assertEquals("49", ((Map<?, ?>) user()).get("token"));

        choose(1);
        waitForPage("Cancel");
        key(FIRE);
        for (char digit : "7771234567".toCharArray()) {
            key(digit);
        }
        key(FIRE);
        waitForPage("7771234567");
        key(FIRE);
        waitUntil("the message to the friend", 30000, () -> server.messages.toString().contains("to 7771234567: "));
        key(FIRE);
        waitFor("the result", 1, 17);
        choose(2);
        waitFor("the main menu", 1, 2);

        play(true);
        waitFor("the points message", 1, 7);
        key(FIRE);
        waitFor("the result", 1, 17);
        assertTrue(shown(), shown().contains("You end the voyage and collect your bling.|50 parsecs travelled. Bling won: \u00b8540|"));
        assertEquals("startrek " + get(type("garletix.PromoManager"), "mobileNumber") + " 50 540", server.scores.get(1));
        choose(2);
        waitFor("the main menu", 1, 2);

        choose(6);
        waitFor("more", 1, 30);
        choose(3);
        waitFor("the high scores", 1, 37);
        assertTrue(shown(), shown().contains("|   # Parsecs   Bling|"));
        assertTrue(shown(), shown().contains(String.format("%8d%8s|", scores[0], "\u00b8" + bling)));
        assertTrue(shown(), shown().contains(String.format("%8d%8s|", 50, "\u00b8540")));
        key(FIRE);
        waitFor("the clear question", 1, 38);
        choose(1);
        waitFor("the high scores", 1, 37);
        assertEquals(-1, ((int[]) get(type("garletix.GameScreen"), "scoreValues"))[0]);
    }

    private static int legs, answers;
    private static String question = "";

    /**
     * Starts a game from the main menu and plays it: each other screen taken with FIRE, or, with `collect`,
     * each question answered right and the first leg screen left with its right soft key and the game ended.
     */
    private static void play(boolean collect) {
        choose(0);
        waitFor("the game", 1, 3);
        Object game = get(type("garletix.GameScreen"), "listener");
        for (long end = System.currentTimeMillis() + 150000; frame() == 3 && System.currentTimeMillis() < end;) {
            int state = (Integer) get(game, "state");
            question = state == 6 ? String.join(" ", (String[]) get(type("garletix.PrizeView"), "lines")) : question;
            legs += state == 8 ? 1 : 0;
            answers += state == 6 || state == 37 ? 1 : 0;
            key(collect && state == 6 ? '1' + (Integer) get(type("garletix.PrizeView"), "selected")
                : state == 6 || state == 37 ? '1' + answers % 3 : collect && state == 12 ? RSK : FIRE);
        }
    }
}
