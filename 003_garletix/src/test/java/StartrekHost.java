import static host.Phone.*;
import static org.junit.Assert.*;

import server.GameServer;

/** Starts `startrek` as the host runs it, with the server stand-in, and drives its menus; one start a test class. */
abstract class StartrekHost {
    static final int UP = -1, DOWN = -6, FIRE = -20, LSK = -21, RSK = -22;
    static GameServer server;

    /** Language, banners, notice, SMS registration and login, the promotion: on to the main menu. */
    static void startToMainMenu() throws Exception {
        startToMainMenu(null);
    }

    /** The same, with the phone number typed in where the build sends no SMS (offersEnabled off). */
    static void startToMainMenu(String typedNumber) throws Exception {
        start();
        waitFor("the language choice", 0, 18);
        if (typedNumber != null) {
            set(type("garletix.PromoManager"), "offersEnabled", false);
        }
        key(FIRE);
        waitFor("the language question", 0, 19);
        key(LSK);
        waitFor("the banners", 0, 2);
        while (frame() == 2) {
            key(FIRE);
        }
        waitFor("the notice", 0, 4);
        key(FIRE);
        if (typedNumber != null) {
            waitForPage("(10 to 12 digits)");
            for (char digit : typedNumber.toCharArray()) {
                key(digit);
            }
            key(FIRE);
        }
        waitFor("the promotion after the login", 0, 8);
        key(FIRE);
        waitFor("the main menu", 1, 2);
    }

    static void start() throws Exception {
        server = GameServer.start(0);
        host.Phone.start("unnamed.startrek", server.jad("src/main/jad/unnamed.startrek.jad", "target/startrek.jad"));
    }

    static Object top() {
        Class<?> scenes = type("garletix.SceneManager");
        return ((Object[]) get(scenes, "stack"))[(Integer) get(scenes, "stackDepth")];
    }

    static int frame() {
        return (Integer) get(top(), "frame");
    }

    static void waitFor(String what, int state, int frame) {
        waitUntil(what, 30000, () -> top() != null && (Integer) get(top(), "state") == state && frame() == frame);
    }

    /** A key press, and time for the game loop (80 ms a tick, one key a tick) to take it. */
    static void key(int code) {
        press(code);
        sleep(200);
    }

    /** Selects row `index` of the list on screen (from its top). */
    static void choose(int index) {
        for (int i = 0; i < 10; i++) {
            key(UP);
        }
        for (int i = 0; i < index; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** The texts of the catalogue, profile or tell-a-friend page on screen. */
    static String page() {
        Class<?> config = type("garletix.Config");
        StringBuilder text = new StringBuilder();
        Object[] columns = ((Object[][]) get(config, "PAGE_STACK"))[(Integer) get(config, "PAGE_DEPTH")];
        for (Object column : columns == null ? new Object[0] : columns) {
            for (String field : new String[] {"labels", "options"}) {
                text.append(java.util.Arrays.toString((String[]) get(column, field)));
            }
            text.append(java.util.Arrays.deepToString((String[][]) get(column, "table")));
        }
        return text.toString();
    }

    /** The texts of the menu screen on show (help, results, high scores): its text items, '|' between them. */
    static String shown() {
        StringBuilder text = new StringBuilder();
        shown(get(top(), "drawList"), text);
        return text.toString();
    }

    private static void shown(Object item, StringBuilder text) {
        if (get(item, "data") instanceof String[]) {
            text.append(text.length() == 0 ? "" : "|").append(String.join(" ", (String[]) get(item, "data")));
        } else if (item.getClass().getSimpleName().equals("ScrollPanel")) {
            for (Object child : (java.util.Vector<?>) get(item, "items")) {
                shown(child, text);
            }
        }
    }

    static void waitForPage(String text) {
        waitUntil("a page with " + text, 30000, () -> page().contains(text));
    }

    /** Leaves a catalogue, profile or tell-a-friend page with the right soft key. */
    static void leavePage(int frame) {
        waitUntil("back from the page", 30000, () -> {
            if (frame() != frame) {
                key(RSK);
                sleep(200);
            }
            return frame() == frame;
        });
    }

    static Object user() {
        assertEquals(1, server.users.size());
        return server.users.values().iterator().next();
    }
}
