import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import host.Phone;

/**
 * The rules the game and the menu rest on, on the classes that Main starts in the host: lanes and
 * questions, prize levels and cash-out, the high-score table. The MIDlet waits at the terms.
 */
public class RulesTest {
    static Object canvas;
    static Object game;
    static Class<?> pinball;

    @BeforeClass
    public static void start() {
        canvas = Phone.get(Phone.start("Main", "src/main/jad/Main.jad"), "game");
        Phone.waitUntil("the logos", 20000, () -> state() == 1);
        while (state() == 1) {
            Phone.press(48);
        }
        Phone.press(-20);
        Phone.waitUntil("the terms", 20000, () -> state() == 7);
        game = Phone.get(canvas, "panelHelp");
        pinball = Phone.type("PinballGame");
    }

    static int state() {
        return (Integer) Phone.get(canvas, "state");
    }

    /** Starts a game on this config (what the server sends as queue 1). */
    static void load(String config) {
        Phone.set(Phone.type("NetworkTask"), "queues", new Vector[] {new Vector<String>(), new Vector<String>()});
        Phone.call(Phone.type("NetworkTask"), "addToQueue", 1, config);
        Phone.call(game, "reset");
        assertEquals(0, Phone.get(game, "state"));
    }

    /** Runs a game method as a key sets it, under the lock the game's own ticks take. */
    static Object key(int mask, String method) {
        synchronized (canvas) {
            Phone.set(canvas, "keyMask", mask);
            return Phone.call(game, method);
        }
    }

    static int frame(String sprites, int i) {
        return (Integer) Phone.get(((Object[]) Phone.get(game, sprites))[i], "frameIndex");
    }

    static final String CONFIG = "200|2|30|100:600^300:1200^500:3000|7^Capital of France^Rome^Paris^Oslo^2^"
        + "8^Two plus two^Four^Five^Six^1|3|q:5^:10^q:15^:20^:25^:30^:35^:40^:45^:50|12t";

    @Test
    public void lanesAndQuestions() {
        load(CONFIG);
        assertEquals(200, Phone.get(pinball, "pointsPerStep"));
        assertEquals(2, Phone.get(pinball, "lives"));
        // lane points become counter frames, a 'q' lane shows a face (a question), the others frame 8
        assertEquals(0, frame("counters", 0));
        assertEquals(1, frame("counters", 1));
        assertTrue(frame("slots", 0) < 7);
        assertEquals(8, frame("slots", 1));
        assertEquals(2, ((Vector<?>) Phone.get(pinball, "levelNames")).size());

        // the drain line picks the lane by X: 70 falls into lane 4, past 139 into lane 9
        long drain = (Long) Phone.get(pinball, "drainYFixed");
        Phone.set(game, "ballX", 70L << 12);
        Phone.set(game, "ballY", drain - 4096);
        Phone.call(game, "collideBottom", 70L << 12, drain + 4096);
        assertEquals(4, Phone.get(game, "targetIndex"));

        // a plain lane scores at once, a face lane holds its points for a question
        settle(1);
        assertEquals(10, Phone.get(game, "score"));
        settle(0);
        assertEquals(10, Phone.get(game, "score"));
        assertEquals(5, Phone.get(game, "pendingPoints"));
        assertEquals("Capital of France", Phone.get(pinball, "title"));

        // a wrong answer costs a life, the right one settles the question
        key(2, "checkChoiceInput");
        assertEquals(1, Phone.get(pinball, "lives"));
        key(4, "checkChoiceInput");
        assertTrue((Boolean) Phone.get(pinball, "choiceDone"));
        assertEquals(1, Phone.get(pinball, "lives"));

        // with no life left a wrong answer ends the game, lost
        Phone.call(game, "nextLevel");
        key(4, "checkChoiceInput");
        key(8, "checkChoiceInput");
        assertEquals(9, Phone.get(game, "state"));
        assertFalse((Boolean) Phone.get(pinball, "lastWon"));
    }

    /** Lands the falling ball on the empty stack of a lane. */
    static void settle(int lane) {
        long radius = (Long) Phone.get(pinball, "ballRadiusFixed");
        long rest = (Long) Phone.get(pinball, "floorYFixed") - 2 * (radius - 4096) + 2 * radius;
        Phone.set(((Object[]) Phone.get(game, "balls"))[lane], "count", 0);
        Phone.set(game, "animating", true);
        Phone.set(game, "targetIndex", lane);
        Phone.call(game, "collidePeg", 0L, rest);
    }

    @Test
    public void aBallBesideASpinTargetIsNotCapturedAndStillLands() {
        load(CONFIG);
        // the corner of a target's square lies outside its 7-unit capture circle
        long reach = (Long) Phone.get(pinball, "flipperReachFixed");
        long x = ((long[]) Phone.get(game, "flipperXs"))[0];
        long y = ((long[]) Phone.get(game, "flipperYs"))[0];
        Phone.set(game, "ballX", x + reach * 9 / 10);
        Phone.set(game, "ballY", y + reach * 9 / 10);
        assertFalse((Boolean) Phone.call(game, "hitTarget", x, y));
        assertFalse((Boolean) Phone.get(game, "animating"));

        // so the ball falls on and is caught by the drain line
        long drain = (Long) Phone.get(pinball, "drainYFixed");
        Phone.set(game, "ballY", drain - 4096);
        assertTrue((Boolean) Phone.call(game, "collideBottom", x, drain + 4096));
    }

    @Test
    public void prizeLevelsAndCashOut() {
        load(CONFIG);
        assertEquals(-1, Phone.call(pinball, "levelIndexFor", 99));
        assertEquals(0, Phone.call(pinball, "levelIndexFor", 100));
        assertEquals(1, Phone.call(pinball, "levelIndexFor", 499));
        assertEquals(2, Phone.call(pinball, "levelIndexFor", 500));

        // reaching a prize level offers to cash out its prize plus each multiplier held
        Phone.set(game, "bonusCount", 1);
        Phone.call(game, "addScore", 90);
        assertEquals(0, Phone.get(game, "state"));
        Phone.call(game, "addScore", 20);
        assertEquals(2, Phone.get(game, "state"));
        key(0x20000, "handleInput");
        assertEquals(9, Phone.get(game, "state"));
        assertEquals(800, Phone.get(game, "lastPoints"));
        assertTrue((Boolean) Phone.get(pinball, "lastWon"));

        // declining plays on; passing the last level ends the game with the top prize
        load(CONFIG);
        Phone.call(game, "addScore", 150);
        key(0x10000, "handleInput");
        assertEquals(0, Phone.get(game, "state"));
        Phone.call(game, "addScore", 400);
        assertEquals(9, Phone.get(game, "state"));
        assertEquals(3000, Phone.get(game, "lastPoints"));
    }

    @Test
    public void highScoreTable() {
        Class<?> menu = Phone.type("GameMenu");
        int[][] games = {{300, 600}, {500, 0}, {100, 200}, {400, 1200}};
        for (int[] g : games) {
            Phone.set(game, "score", g[0]);
            Phone.set(game, "lastPoints", g[1]);
            Phone.call(menu, "insertScore");
        }
        int[] scores = (int[]) Phone.get(menu, "scores");
        int[] payouts = (int[]) Phone.get(menu, "scoreLevels");
        assertArrayEquals(new int[] {500, 400, 300, 100, 0, 0, 0, 0, 0, 0}, scores);
        assertArrayEquals(new int[] {0, 1200, 600, 200, 0, 0, 0, 0, 0, 0}, payouts);

        // the table comes back from the record store as it was saved, and a reset clears it
        java.util.Arrays.fill(scores, 0);
        java.util.Arrays.fill(payouts, 0);
        Phone.call(menu, "loadScores");
        assertArrayEquals(new int[] {500, 400, 300, 100, 0, 0, 0, 0, 0, 0}, scores);
        assertArrayEquals(new int[] {0, 1200, 600, 200, 0, 0, 0, 0, 0, 0}, payouts);
        Phone.call(menu, "resetScores");
        Phone.call(menu, "loadScores");
        assertArrayEquals(new int[10], scores);
    }
}
