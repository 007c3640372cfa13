/*
 * Drives the running game through its menus and races with phone key presses and reads or writes
 * its fields by reflection, asserting what each job leaves behind. The tests run in name order and
 * share the one game started in startUp; each begins in the main menu and must end there, so the
 * next test's key counts land on the intended entries. Race endings are forced rather than driven:
 * lastSegment puts the player one segment before the final line, or the race clock is moved on,
 * and the test then waits for the post-race menu. The last test starts a fresh game because the
 * one before it ends the MIDlet.
 */
import static host.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One short test a job, through GloftAU3D as the host runs it; each starts and ends in the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceJobsTest extends RaceHost {
    @BeforeClass
    public static void startUp() {
        // Runs once for the class; every test reuses this game and the canvas it stored.
        startGame();
    }

    @Test
    public void a_carChoiceKeepsLockedCarsLocked() {
        // From the main menu, SELECT on the first entry opens the car choice.
        press(SELECT);
        assertEquals(CARS, state());
        Object menu = get(canvas, "carMenu");
        press(RIGHT);
        press(RIGHT);
        // Two steps right from the first car reach index 2, which the next assertion expects to be
        // locked, because SELECT leaves the state at CARS.
        assertEquals(2, get(menu, "selected"));
        press(SELECT);
        assertEquals("a locked car is not taken", CARS, state());
        // Index 1 can be taken: state moves on to SETUP and the canvas records car 1, which later
        // quick races use.
        press(LEFT);
        press(SELECT);
        assertEquals(SETUP, state());
        assertEquals(1, get(canvas, "car"));
        // Two PAUSE presses back out through the car choice to the main menu.
        press(PAUSE);
        press(PAUSE);
        assertEquals(MENU, state());
    }

    @Test
    public void b_circuitRaceEndsWonAndTheResultIsSaved() {
        // Race type 24 is the circuit race, and the car is the one taken in the previous test.
        Object race = quickRace(1, 24);
        lastSegment();
        waitPostRaceMenu();
        assertEquals(1, num(race, "playerRank"));
        assertEquals(true, get(canvas, "lastWon"));
        set(canvas, "wins", new int[3][4]);
        // The line before replaced wins with zeros, so a count of 1 after load can only come from
        // the record store.
        call(canvas, "load");
        assertEquals("kept in the record store", 1, ((int[][]) get(canvas, "wins"))[0][0]);
        assertTrue(((int[][]) get(canvas, "bestTimes"))[0][0] > 0);
        // The post-race menu opens on its first entry; one DOWN reaches the second, race again.
        assertEquals(0, num(race, "menuSubIndex"));
        press(DOWN);
        assertEquals(1, num(race, "menuSubIndex"));
        press(SELECT); // race again
        // waitRace(race) waits for a race object other than the finished one, so a restart must
        // build a new race.
        Object again = waitRace(race);
        assertNotSame(race, again);
        quitToMainMenu();
    }

    @Test
    public void c_markerRaceShowsTheTargetAndEnds() {
        Object race = quickRace(2, 25);
        // targetIndex stays negative until a rival is marked as the target.
        waitUntil("a marked rival", 20000, () -> num(race, "targetIndex") >= 0);
        lastSegment();
        waitPostRaceMenu();
        // SELECT on the post-race menu's first entry goes back to the main menu.
        press(SELECT);
        waitUntil("the main menu", 5000, () -> state() == MENU);
    }

    @Test
    public void d_timeAttackRecordsSplitsAndBeatsTheTarget() {
        Object race = quickRace(3, 26);
        assertNull("no rivals in time attack", get(race, "opponents"));
        short[] checkpoints = (short[]) get(race, "checkpointIds");
        // Under the lock the race loop cannot move the car between reads; setting lapCounter one
        // short of the first checkpoint makes the car reach it at once, and splitTimes[0] stays
        // negative until that split is recorded.
        synchronized (lock()) {
            set(car(), "lapCounter", checkpoints[0] - 1);
        }
        waitUntil("the first split", 10000, () -> ((int[]) get(race, "splitTimes"))[0] >= 0);
        lastSegment();
        waitPostRaceMenu();
        // lastSegment leaves the car only one segment to drive, so its time beats the target and
        // the race counts as won.
        assertEquals(true, get(canvas, "lastWon"));
        press(SELECT);
        waitUntil("the main menu", 5000, () -> state() == MENU);
    }

    @Test
    public void e_copChaseEndsWhenTheTimeIsUp() {
        Object race = quickRace(1, 27);
        assertEquals(1, num(race, "opponentCount"));
        set(type("RaceScreen"), "raceTime", 59000);
        // raceTime was moved to 59000 on the line before, so the chase runs out of time soon
        // without a catch.
        waitPostRaceMenu();
        assertEquals("no catches in time", false, get(canvas, "lastWon"));
        press(SELECT);
        waitUntil("the main menu", 5000, () -> state() == MENU);
    }

    @Test
    public void f_steerBrakeNitroAndCameraInBothLayouts() {
        Class<?> rs = type("RaceScreen");
        // Runs twice: after the layout 0 pass the controls entry switches controlLayout to 1, and
        // after the loop it is switched back so the later tests find layout 0.
        for (int layout = 0; layout < 2; layout++) {
            Object race = quickRace(1, 24);
            assertEquals(layout, get(race, "controlMode"));
            // In layout 0 RIGHT steers right and SELECT fires nitro; in layout 1 SELECT steers
            // right, '3' fires nitro, RIGHT is the throttle and '9' the brake.
            int steerRight = layout == 0 ? RIGHT : SELECT, nitro = layout == 0 ? SELECT : '3';
            hold(LEFT);
            // steer is 1 for left and -1 for right.
            assertEquals(1, get(rs, "steer"));
            release(LEFT);
            hold(steerRight);
            assertEquals(-1, get(rs, "steer"));
            release(steerRight);
            if (layout == 1) {
                hold(RIGHT);
            }
            // In layout 0 no key is held here, yet throttle must be 1; in layout 1 RIGHT is held
            // for it.
            assertEquals(1, get(rs, "throttle"));
            waitUntil("speed", 5000, () -> num(car(), "speed") > 50);
            hold(nitro);
            waitUntil("the nitro used", 5000, () -> num(car(), "nitroTimer") > 0);
            release(nitro);
            if (layout == 1) {
                release(RIGHT);
            }
            hold(layout == 0 ? DOWN : '9');
            assertEquals(-1, get(rs, "throttle"));
            // Bit 1 of stateFlags marks the brake.
            waitUntil("the brake", 5000, () -> (num(car(), "stateFlags") & 1) != 0);
            release(layout == 0 ? DOWN : '9');
            Object camera = get(race, "chaseCamera");
            int view = num(camera, "state");
            // Key '0' switches the chase camera, seen as a change of its state.
            press('0');
            waitUntil("another camera", 5000, () -> num(camera, "state") != view);
            quitToMainMenu();
            if (layout == 0) {
                // Two DOWN from the main menu reach the controls entry; two UP return to the top.
                press(DOWN);
                press(DOWN);
                press(SELECT); // controls
                assertEquals(1, get(type("MainCanvas"), "controlLayout"));
                press(UP);
                press(UP);
            }
        }
        press(DOWN);
        press(DOWN);
        press(SELECT);
        press(UP);
        press(UP);
        assertEquals(0, get(type("MainCanvas"), "controlLayout"));
    }

    @Test
    public void g_pauseMenuResumesTogglesSoundRestartsAndEnds() {
        Object race = quickRace(2, 24);
        Class<?> ds = type("MainCanvas");
        press(PAUSE);
        assertEquals(true, get(race, "paused"));
        // Two DOWN reach the sound entry; each SELECT flips soundOn between 0 and 1, so two
        // presses restore it.
        press(DOWN);
        press(DOWN);
        byte sound = (Byte) get(ds, "soundOn");
        press(SELECT);
        assertEquals(1 - sound, ((Byte) get(ds, "soundOn")).intValue());
        press(SELECT);
        assertEquals(sound, get(ds, "soundOn"));
        // Back to the first entry, which resumes.
        press(UP);
        press(UP);
        press(SELECT);
        assertEquals("resumed", false, get(race, "paused"));
        press(PAUSE);
        // The second entry is restart; the first SELECT only asks, so the race object is still the
        // same.
        press(DOWN);
        press(SELECT);
        assertEquals("asks first", race, race());
        press(SELECT); // restart confirmed
        Object again = waitRace(race);
        assertNotSame(race, again);
        quitToMainMenu();
    }

    @Test
    public void h_careerWinsGoOnAndUnlockACar() {
        // The second main menu entry starts a career, and its first race is a circuit (24).
        press(DOWN);
        press(SELECT);
        assertEquals(true, get(canvas, "careerMode"));
        press(SELECT);
        Object race = waitRace(null);
        assertEquals(24, get(race, "raceType"));
        set(canvas, "careerStage", 2);
        // careerStage was set to 2 on the line before, so this win unlocks car 2 and the post-race
        // menu opens in group 3.
        lastSegment();
        waitPostRaceMenu();
        assertEquals("won with a bonus", 3, num(race, "menuGroup"));
        assertEquals(true, ((boolean[]) get(canvas, "unlocked"))[2]);
        // SELECT leads to the car choice with the new car preselected; taking it starts the next
        // career race, type 25.
        press(SELECT); // the new car
        waitUntil("the car choice", 5000, () -> state() == CARS);
        assertEquals(2, get(get(canvas, "carMenu"), "selected"));
        press(SELECT);
        race = waitRace(race);
        assertEquals("the next career race", 25, get(race, "raceType"));
        quitToMainMenu();
    }

    @Test
    public void i_exitEndsTheMidlet() {
        // The fourth main menu entry exits; the current MIDlet changing shows that it was
        // destroyed.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitUntil("the MIDlet destroyed", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void j_exitGameFromThePauseMenuEndsTheMidlet() {
        // A fresh game is needed because the previous test ended the MIDlet.
        Object midlet = startGame();
        quickRace(1, 24);
        press(PAUSE);
        // The fifth pause entry is exit game, and the second SELECT confirms it.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(SELECT);
        press(SELECT); // Yes
        waitUntil("the MIDlet destroyed", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // The host's collected errors must be empty after the whole run.
        assertEquals("no error", "[]", errors.toString());
    }
}
