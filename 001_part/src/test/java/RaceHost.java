import static host.Phone.*;
import static org.junit.Assert.*;

/** Starts GloftAU3D as the host runs it, and reaches its screens with the phone's keys. */
abstract class RaceHost {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, PAUSE = -22;
    static final int MENU = 0, CARS = 1, SETUP = 2, RACE = 4;
    static Object canvas;

    static Object startGame() {
        Object midlet = start("GloftAU3D", "src/main/jad/GloftAU3D.jad");
        waitUntil("the game canvas", 10000, () -> current() != null && current().getClass().getName().equals("MainCanvas"));
        canvas = current();
        return midlet;
    }

    static int state() {
        return (Integer) get(canvas, "state");
    }

    static Object race() {
        return get(canvas, "race");
    }

    static Object car() {
        return get(race(), "playerCar");
    }

    static int num(Object target, String field) {
        return (Integer) get(target, field);
    }

    static Object lock() {
        return get(canvas, "lock");
    }

    /** From the main menu: a quick race with the car chosen before, waited for until the countdown is over. */
    static Object quickRace(int track, int type) {
        assertEquals(MENU, state());
        press(SELECT);
        press(SELECT);
        assertEquals(SETUP, state());
        while (num(canvas, "track") != track) {
            press(RIGHT);
        }
        press(DOWN);
        while (num(canvas, "raceType") != type) {
            press(RIGHT);
        }
        press(SELECT);
        return waitRace(null);
    }

    /** Waits for a race other than the one given to run past its countdown. */
    static Object waitRace(Object old) {
        waitUntil("the race", 30000, () -> state() == RACE && race() != old);
        Object race = race();
        waitUntil("the countdown", 10000, () -> num(race, "startCountdown") == 0);
        return race;
    }

    /** Puts the car one segment before the line of its last lap. */
    static void lastSegment() {
        synchronized (lock()) {
            set(race(), "lapNumber", 2);
            set(car(), "lapCount", 1);
            set(car(), "lapCounter", ((int[]) get(get(race(), "world"), "vertices")).length / 72 - 1);
        }
    }

    /** Leaves the race through its pause menu's last entry, the main menu. */
    static void quitToMainMenu() {
        press(PAUSE);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitUntil("the main menu", 5000, () -> state() == MENU);
    }

    static void waitPostRaceMenu() {
        waitUntil("the post-race menu", 20000, () -> num(type("RaceScreen"), "finishCountdown") >= 30);
    }
}
