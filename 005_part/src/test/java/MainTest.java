/*
 * Drives the whole app end to end with one server and one MIDlet, both started once for the class.
 * It presses keys through Phone and reads the app's fields by name to wait for screens and check
 * results. The tests run in name order, and each one starts where the one before it stopped: a_
 * registers, g_ switches the server to paid for every later test, and z_ exits last. Most steps
 * wait on a state value with until instead of sleeping, so a slow screen change does not break a
 * check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import host.Phone;
import server.GameServer;

/** One short test a job, through Main as the host runs it, against the game server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {
    /**
     * LEFT confirms and RIGHT goes back in every test below; the numbers are the key codes the
     * phone host delivers.
     */
    static final int LEFT = -21, RIGHT = -22, UP = -1, DOWN = -6, FIRE = -20;
    static GameServer server;
    /**
     * The app's classes are looked up once, and the helpers read their fields by name.
     */
    static Class<?> canvas, net, engine;

    @BeforeClass
    public static void start() throws IOException {
        server = GameServer.start(0);
        Phone.start("Main", server.jad("src/main/jad/Main.jad", "target/Main.jad"));
        canvas = Phone.type("GameCanvas");
        net = Phone.type("NetworkTask");
        engine = Phone.type("Engine");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static Object get(Object c, String f) {
        return Phone.get(c, f);
    }

    static int state() {
        return (Integer) get(canvas, "state");
    }

    /**
     * The menu screen's own state, shown while the canvas state is 12: 0 is the main menu, 5 the
     * results page, 15 the exit question, and so on.
     */
    static int menu() {
        return (Integer) get(get(canvas, "menuScreen"), "state");
    }

    /**
     * Every wait in this class gives up after 30000 ms.
     */
    static void until(String what, BooleanSupplier cond) {
        Phone.waitUntil(what, 30000, cond);
    }

    /** Picks an item of the main menu: 0 play, 1 store, 2 buy tokens, 3 help, 4 profile, 5 settings, 6 more, 7 exit. */
    static void pick(int item) {
        // Eight UP presses, one per item, reach the first item from wherever the last test left
        // the cursor, so DOWN pressed item times lands on the wanted entry; this relies on UP
        // stopping at the top.
        until("the main menu", () -> state() == 12 && menu() == 0);
        for (int i = 0; i < 8; i++) {
            Phone.press(UP);
        }
        for (int i = 0; i < item; i++) {
            Phone.press(DOWN);
        }
        Phone.press(LEFT);
    }

    /** Waits until the store/profile engine shows a page at this depth. */
    static void page(int depth) {
        // subMode 2 is the # menu opened by softKey, so a page counts as shown only while that
        // menu is closed.
        until("engine page " + depth, () -> (Integer) get(engine, "screenState") == 3
            && (Integer) get(engine, "stackDepth") == depth && (Integer) get(engine, "subMode") != 2);
    }

    /** Chooses an entry of the engine's # menu by its code. */
    static void softKey(int code) {
        // 35 is the code of '#', which opens the engine's menu.
        Phone.press(35);
        until("the # menu", () -> (Integer) get(engine, "subMode") == 2);
        int[] codes = (int[]) get(engine, "softKeyCodes");
        // Steps DOWN to the position of code in softKeyCodes; a code that is not in the array runs
        // past its end and throws.
        for (int i = 0; codes[i] != code; i++) {
            Phone.press(DOWN);
        }
        Phone.press(LEFT);
        Phone.sleep(1500);
    }

    /** Multi-tap typing: "44 444" types "hi". */
    static void type(String taps) {
        // Each character is pressed as its own key code, so '4' presses 52. A space waits 1100 ms
        // so the next press on the same key starts a new letter: "44 444" is 4 twice (h), a pause,
        // then 4 three times (i).
        for (char key : taps.toCharArray()) {
            if (key == ' ') {
                Phone.sleep(1100);
            } else {
                Phone.press(key);
            }
        }
        // Lets the last letter settle before the caller presses anything else.
        Phone.sleep(1100);
    }

    static void leaveEngine() {
        // Canvas state 16 is the engine's pages; each RIGHT backs out one page until the canvas
        // leaves them.
        while (state() == 16) {
            Phone.press(RIGHT);
            Phone.sleep(300);
        }
    }

    static String user(String key) {
        // After a_ registers, the server holds one user, so the first entry is the registered
        // player.
        return server.users.values().iterator().next().get(key);
    }

    @Test
    public void a_logosLanguageTermsRegistrationPromotion() {
        until("the logos", () -> state() == 1);
        while (state() == 1) {
            // 48 is the code of '0'; pressing it until state 1 ends skips the logos.
            Phone.press(48);
        }
        until("the language choice", () -> state() == 2);
        Phone.press(FIRE);
        until("the terms", () -> state() == 7);
        Phone.press(LEFT);
        // Registration by SMS leads straight to a promotion (menu 23) inside the main-menu state.
        until("the promotion after the SMS registration", () -> state() == 12 && menu() == 23);
        assertTrue(server.messages.get(0).contains(" regac "));
        // The app's session token must equal the key under which the server stored the new user.
        assertEquals(server.users.keySet().iterator().next(), get(net, "sessionToken"));
        // buying the promoted offer sends the premium SMS and is refused while unpaid
        until("the offer image", () -> ((String) get(net, "imageName")).endsWith(".64x64.png"));
        Phone.press(DOWN);
        Phone.press(LEFT);
        until("the purchase answer", () -> menu() == 27);
        // 620 is the refusal for an unpaid user; message 1 is the premium SMS sent for item P1.
        assertEquals(620, get(net, "statusCode"));
        assertTrue(server.messages.get(1).contains(" buyms P1 "));
        Phone.press(RIGHT);
        Phone.press(RIGHT);
        assertEquals(0, menu());
    }

    @Test
    public void b_playWithNoTokensOffersToBuy() {
        pick(0);
        // With no tokens, play opens menu 11, which offers tokens instead of starting a game.
        assertEquals(11, menu());
        Phone.press(RIGHT);
    }

    @Test
    public void c_buyingTokensIsRefusedWhileUnpaid() {
        pick(2);
        until("the token offers", () -> menu() == 7);
        Phone.press(LEFT);
        // LEFT on the offers picks the first one (menu 19), and a second LEFT sends the purchase.
        assertEquals(19, menu());
        Phone.press(LEFT);
        until("the answer", () -> menu() == 13);
        assertEquals(620, get(net, "statusCode"));
        assertEquals("0", user("token"));
        Phone.press(RIGHT);
    }

    @Test
    public void d_storeListsSearchesAndRefusesUnpaidItems() {
        pick(1);
        page(0);
        Phone.press(LEFT);
        page(1);
        assertTrue(((String) get(net, "chargeData")).contains("Torch"));
        softKey(16);
        // "8 666" types "to": 8 once is t, 666 is o.
        type("8 666");
        Phone.press(LEFT);
        page(3);
        // The search results hold Torch and leave out Mug.
        assertTrue(((String) get(net, "priceData")).contains("Torch"));
        assertFalse(((String) get(net, "priceData")).contains("Mug"));
        Phone.press(LEFT);
        page(4);
        Phone.press(LEFT);
        page(5);
        Phone.press(LEFT);
        // Any positive status counts as the answer having arrived.
        until("the charge answer", () -> (Integer) get(net, "statusCode") > 0);
        assertEquals(620, get(net, "statusCode"));
        assertEquals("0", user("bling"));
        leaveEngine();
    }

    @Test
    public void da_retryingARefusedChargeAsksAgain() {
        pick(1);
        // Confirms the same four pages as d_, ending on the charge.
        for (int depth = 0; depth < 4; depth++) {
            page(depth); // the categories, a list, an item, its confirmation
            Phone.press(LEFT);
        }
        until("the charge answer", () -> (Integer) get(net, "statusCode") > 0);
        page(3);
        // pages is the engine's live stack array, so slot 3 changes when the engine puts a new
        // page there; comparing it with refused tells the retry's page apart from the old one.
        Object[] pages = (Object[]) get(engine, "menuStack");
        Object refused = pages[3];
        assertEquals(get(Phone.type("StoreTexts"), "labelRetry"), firstRow(refused));
        synchronized (server) { // the server answers the retry only after the app has looked for an answer
            Phone.press(LEFT);
            Phone.sleep(500);
        }
        // Also waits for the new page's cells to be built before firstRow reads them.
        until("the answer to the retry", () -> pages[3] != refused && (Integer) get(engine, "screenState") == 3
            && get(((Object[]) pages[3])[0], "cells") != null);
        assertEquals(620, get(net, "statusCode"));
        assertEquals(get(Phone.type("StoreTexts"), "labelRetry"), firstRow(pages[3]));
        leaveEngine();
    }

    static String firstRow(Object page) {
        // The first cell of the first row of the page's first element.
        return ((String[][]) get(((Object[]) page)[0], "cells"))[0][0];
    }

    @Test
    public void e_profileLoadsEditsAndSaves() {
        pick(4);
        page(0);
        Phone.press(DOWN);
        Phone.press(LEFT);
        page(1);
        Phone.press(LEFT);
        page(2);
        // Types "hi" into the field opened on page 2.
        type("44 444");
        Phone.press(LEFT);
        page(1);
        Phone.press(RIGHT);
        // Leaving the profile with RIGHT sends it; the server's un field then holds the typed
        // name.
        until("the saved profile", () -> "hi".equals(user("un")));
        assertEquals("hi", get(net, "userName"));
    }

    @Test
    public void f_tellAFriend() {
        // e_ left the engine open, so this test starts on its first page.
        page(0);
        softKey(128);
        page(0);
        Phone.press(LEFT);
        page(1);
        type("0123456789");
        Phone.press(LEFT);
        page(2);
        Phone.press(LEFT);
        // The invitation carries the name "hi" saved in e_.
        until("the message sent", () -> server.messages.contains("to 0123456789:  hi invites you to play Ball Drop!"));
        leaveEngine();
    }

    @Test
    public void g_paidGamePlaysToTheHighScores() {
        // paid is never reset, so every test after this one buys against a paying user.
        GameServer.paid = true;
        pick(2);
        until("the token offers", () -> menu() == 7);
        Phone.press(LEFT);
        Phone.press(LEFT);
        until("the tokens bought", () -> menu() == 20);
        assertEquals(50, get(net, "tokens"));
        Phone.press(LEFT);
        pick(0);
        until("the game", () -> state() == 13);
        // panelHelp holds the running game.
        Object game = get(canvas, "panelHelp");
        Class<?> pinball = Phone.type("PinballGame");
        int questions = 0;
        // The game must end within two minutes.
        long end = System.currentTimeMillis() + 120000;
        while (state() == 13) {
            assertTrue("the game ends in time", System.currentTimeMillis() < end);
            int phase = (Integer) get(game, "state");
            if ((Integer) get(game, "choiceMode") > -1 && !(Boolean) get(pinball, "choiceDone")) {
                questions++;
                // 49 is the code of '1', so this presses the digit of the preferred option.
                Phone.press(49 + (Integer) get(pinball, "preferredOption"));
            } else if (phase == 2 || phase == 9 || phase == 0 && (Boolean) get(game, "canRoll")
                && (Integer) get(game, "messageTicks") <= 0) {
                Phone.press(LEFT); // launch, cash out, submit
            }
            Phone.sleep(50);
        }
        until("the results page", () -> menu() == 5);
        assertTrue(questions > 0);
        // One game costs one of the 50 tokens bought.
        assertEquals(49, get(net, "tokens"));
        assertEquals("goldenballs " + get(net, "sessionToken") + " " + get(game, "score") + " "
            + get(game, "lastPoints"), server.scores.get(0));
        assertEquals(get(game, "lastPoints"), get(net, "coins"));
        // The game's score heads the high-score table.
        assertEquals(get(game, "score"), ((int[]) get(Phone.type("GameMenu"), "scores"))[0]);
        Phone.press(RIGHT);
        pick(4);
        page(0);
        String profile = java.util.Arrays.toString((Object[]) get(((Object[][]) get(engine, "menuStack"))[0][0], "options"));
        // The profile shows the 49 tokens and the bling just won, each after its own sign
        // character.
        assertTrue(profile, profile.contains("Tokens: \u00B749") && profile.contains("Bling: \u00B8" + get(game, "lastPoints")));
        leaveEngine();
    }

    @Test
    public void ga_passingTheTopThresholdWinsTheGame() {
        pick(0);
        until("the game", () -> state() == 13);
        Object game = get(canvas, "panelHelp");
        Class<?> pinball = Phone.type("PinballGame");
        until("the ball at rest", () -> (Integer) get(game, "state") == 0 && (Boolean) get(game, "canRoll"));
        synchronized (game) { // the game's tick waits: the field is painted before the win message starts
            Phone.set(game, "score", 1990);
            Phone.set(game, "popupMode", 3); // the status line shows the next threshold
            Phone.set(game, "messageTicks", 0);
            // 1990 plus 25 makes 2015.
            Phone.call(game, "addScore", 25); // a lane's points pass the top threshold, 2000
            Phone.set(pinball, "needsRedraw", true);
            Phone.call(game, "paint", Image.createImage(240, 300).getGraphics());
        }
        assertEquals(9, get(game, "state"));
        assertEquals(12000, get(game, "lastPoints"));
        Object text = Phone.call(Phone.type("GameMain"), "getTextLine", get(Phone.type("GameMain"), "TXT_YOU_WON"));
        until("the win message", () -> (text + "12000!").equals(get(game, "message")));
        Phone.press(LEFT);
        until("the results page", () -> menu() == 5);
        // Index 1, because g_ submitted the first score.
        assertEquals("goldenballs " + get(net, "sessionToken") + " 2015 12000", server.scores.get(1));
        Phone.press(RIGHT);
    }

    @Test
    public void h_helpSettingsLanguageRulesInfoAboutHighScores() {
        pick(3);
        assertEquals(4, menu());
        Phone.press(RIGHT);
        pick(5);
        assertEquals(1, menu());
        Phone.press(DOWN);
        Phone.press(DOWN);
        // -5 is pressed on the third settings row, the language.
        Phone.press(-5); // the next language: German
        Phone.press(RIGHT);
        assertEquals(1, ((byte[]) Phone.call(Phone.type("GameMain"), "loadRecord", "snd"))[2]);
        assertEquals("Spielen", Phone.call(Phone.type("GameMain"), "getTextLine", 60));
        assertEquals("Zurueck", get(Phone.type("StoreTexts"), "labelBack"));
        assertNotNull("the music", Phone.call(Phone.type("AudioPlayer"), "openResource", 4));
        pick(6);
        // Opens the first four items of the more menu in turn (menus 18, 16, 17, 21) and stays on
        // the last one.
        for (int item = 0; item < 4; item++) {
            for (int i = 0; i < 5; i++) {
                Phone.press(UP);
            }
            for (int i = 0; i < item; i++) {
                Phone.press(DOWN);
            }
            Phone.press(LEFT);
            assertEquals(new int[] {18, 16, 17, 21}[item], menu());
            if (item < 3) {
                Phone.press(RIGHT);
            }
        }
        Phone.press(LEFT);
        Phone.press(LEFT);
        assertEquals(9, menu());
        // g_ and ga_ left scores in the table, so a top score of 0 shows that the two LEFT presses
        // cleared it.
        assertEquals(0, ((int[]) get(Phone.type("GameMenu"), "scores"))[0]);
        Phone.press(RIGHT);
    }

    @Test
    public void z_exitEndsTheMidlet() {
        pick(7);
        // Item 7 asks first (menu 15); LEFT confirms, and the canvas then reaches state 15.
        assertEquals(15, menu());
        Phone.press(LEFT);
        until("the end", () -> state() == 15);
    }
}
