import static host.Phone.*;
import static org.junit.Assert.*;

import java.util.Set;
import java.util.Vector;

/** Starts `football` as the host runs it and drives its menus and matches; one start a test class. */
abstract class FootballHost {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LSK = -21, RSK = -22;

    static void startToMainMenu() {
        start("football", "src/main/jad/football.jad");
        waitUntil("the splash", 10000, () -> is("Menu.MainCanvas"));
        waitUntil("the main menu after the splash", 10000, () -> is("Menu.MenuCanvas") && menuState() == 0);
    }

    static boolean is(String className) {
        Object d = current();
        return d != null && d.getClass().getName().equals(className);
    }

    static int menuState() {
        return (Integer) get(current(), "m_iGameState");
    }

    static int menuItems() {
        return ((Vector<?>) get(get(current(), "m_MenuSystem"), "m_vMenuItems")).size();
    }

    static String menuItem(int i) {
        return (String) get(((Vector<?>) get(get(current(), "m_MenuSystem"), "m_vMenuItems")).get(i), "itemName");
    }

    static Object tournament() {
        return get(get(type("Menu.GUIConstructor"), "iInstance"), "iTournament");
    }

    static void presses(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static Object options() {
        return call(type("Util.RPersistentDataKeeper"), "PersistentData");
    }

    /** A new instance made by the MIDlet class loader's class, e.g. a keeper that loads the record store afresh. */
    static Object newInstance(String className) {
        try {
            return type(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object stadium() {
        return get(type("Football.Stadium"), "stadium");
    }

    static int playState() {
        return (Integer) get(type("Football.Stadium"), "state");
    }

    static Object team(int i) {
        return ((Object[]) get(stadium(), "team"))[i];
    }

    /** Waits for the match to load and kicks off (the player's team starts). */
    static void kickOff() {
        waitUntil("the match", 10000, () -> is("Menu.MainCanvas"));
        Object game = get(type("Menu.MainCanvas"), "iGameControl");
        waitUntil("the match loaded", 20000, () -> !(Boolean) get(game, "iBusy"));
        waitUntil("the teams at kick-off", 40000, () -> playState() == 12);
        press(FIRE);
        waitUntil("the kick-off", 2000, () -> playState() != 12);
    }

    /** Plays with the keys until the match ends (no key after it, which the next screen would take): runs, passes (fire), shots and tackles (0). */
    static void playToTheEnd(long ms, Set<Integer> states) {
        long end = System.currentTimeMillis() + ms;
        Object game = get(type("Menu.MainCanvas"), "iGameControl");
        for (int k = 0; is("Menu.MainCanvas") && !(Boolean) call(game, "IsMatchFinished"); k++) {
            assertTrue("the match ended in time", System.currentTimeMillis() < end);
            int state = playState();
            states.add(state);
            boolean own = (Integer) get(team(0), "playerWithBall") != -1;
            if (state == 12 || state == 15) {
                press(FIRE);
            } else if (own) {
                press(k % 4 == 0 ? '0' : (Integer) get(team(0), "fieldSide") == 0 ? DOWN : UP);
            } else {
                press(k % 3 == 0 ? '0' : FIRE);
            }
            sleep(100);
        }
        waitUntil("the match left", 5000, () -> !is("Menu.MainCanvas"));
    }
}
