/*
 * Checks lap counting, standings, win rules, nitro, steering, walls and track checks by calling
 * the race and car methods directly rather than through keys. startUp starts one game and a
 * circuit race on track 3 and keeps the world's vertex array, where each segment takes 72 ints, so
 * segments is its length over 72. Each test sets fields and calls methods inside synchronized on
 * the game's lock, so the race loop cannot update the car between those steps. The standings and
 * time-attack tests put the race's type, lap and end flags back, because every test shares this
 * race.
 */
import static host.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the races rest on, on a race loaded by GloftAU3D; the race loop is held by the game's lock. */
public class RaceRulesTest extends RaceHost {
    static int segments;
    static int[] track;

    @BeforeClass
    public static void startUp() {
        startGame();
        quickRace(3, 24);
        track = (int[]) get(get(race(), "world"), "vertices");
        segments = track.length / 72;
    }

    /** Puts the car on the centre line of a segment of the start straight, facing along the road, and stopped. */
    static void place(int segment, int across) {
        // Resets Game's yaw to the car's start yaw and zeroes yaw rate, steer angle and slip, so
        // no turn from earlier frames carries over into the new spot.
        Object car = car(), pos = get(car, "carPosition");
        Class<?> game = type("Game");
        set(get(game, "carPos"), "y", get(car, "startYaw"));
        set(game, "yawRate", 0);
        set(game, "steerAngle", 0);
        set(game, "slip", 0);
        // Within a segment's 72 ints, x at offsets 15 and 18 averages to the centre and offset 12
        // is the left point, with z two ints after each x; across is a percentage of the
        // centre-to-left offset, so across 190 puts the car 1.9 times that offset out on one side
        // and -190 on the other.
        int a = segment * 72 + 15, b = segment * 72 + 18, left = segment * 72 + 12;
        set(car, "segment", segment);
        set(pos, "x", (track[a] + track[b]) / 2 + (track[left] - track[a]) * across / 100);
        set(pos, "z", (track[a + 2] + track[b + 2]) / 2 + (track[left + 2] - track[a + 2]) * across / 100);
        set(car, "speed", 0);
        set(car, "progress", 0);
        set(car, "tableIndex", 1);
    }

    static void drive(int frames, boolean nitro, int pedal) {
        for (int i = 0; i < frames; i++) {
            // The first argument is steering (the steering test passes 1) and the second the
            // pedal, 1 for throttle and -1 for brake.
            call(car(), "update", 0, pedal, nitro, 0, false, null, null, 0);
        }
    }

    @Test
    public void aLapCountsOnlyWhenTheLineIsCrossed() {
        synchronized (lock()) {
            // Two segments before the end with lapCounter to match, so the only line to cross is
            // the one from the last segment into segment 0.
            place(segments - 2, 0);
            set(car(), "lapCount", 0);
            set(car(), "lapCounter", segments - 2);
            driveTo(segments - 1);
            assertEquals("one segment short", 0, num(car(), "lapCount"));
            assertEquals(segments - 1, num(car(), "lapCounter"));
            driveTo(0);
            assertEquals(1, num(car(), "lapCount"));
            assertEquals(0, num(car(), "lapCounter"));
        }
    }

    static void driveTo(int segment) {
        // Up to 100 frames at full throttle; the assertion fails if the car has not reached the
        // segment by then.
        for (int i = 0; i < 100 && num(car(), "segment") != segment; i++) {
            drive(1, false, 1);
        }
        assertEquals(segment, num(car(), "segment"));
    }

    @Test
    public void placeCountsTheRivalsAheadAndDecidesTheCircuit() {
        synchronized (lock()) {
            Object race = race();
            // The player is on lap 1 at lapCounter 10; three rivals get a lapPos a full lap
            // further on (segments + 20) and the rest 5, so three are ahead and the player ranks
            // 4.
            Object[] rivals = (Object[]) get(get(race, "opponents"), "rivals");
            set(car(), "lapCount", 1);
            set(car(), "lapCounter", 10);
            for (int i = 0; i < rivals.length; i++) {
                set(rivals[i], "lapPos", i < 3 ? segments + 20 : 5);
            }
            call(race, "updateStandings");
            assertEquals(4, num(race, "playerRank"));
            set(race, "lapNumber", 3);
            // With lapNumber 3 checkRaceEnd judges a finished race, and fourth place is a loss.
            call(race, "checkRaceEnd");
            assertEquals("fourth place loses", false, get(canvas, "lastWon"));
            set(rivals[0], "lapPos", 5);
            // rivals[0] falls back to 5, leaving two ahead; resultSaved is cleared so checkRaceEnd
            // decides again, and third place counts as a win.
            call(race, "updateStandings");
            assertEquals(3, num(race, "playerRank"));
            set(race, "resultSaved", false);
            call(race, "checkRaceEnd");
            assertEquals("third place wins", true, get(canvas, "lastWon"));
            set(race, "lapNumber", 1);
            set(race, "raceEnded", false);
            set(race, "resultSaved", false);
        }
    }

    @Test
    public void timeAttackIsWonUnderTheTargetOnly() {
        synchronized (lock()) {
            Object race = race();
            // The target time is looked up by car index and by track number minus one, as the
            // track number starts at 1.
            int target = ((int[][]) get(race, "targetTimes"))[(Integer) get(type("RaceScreen"), "carIndex")][num(race, "trackNumber") - 1];
            set(race, "raceType", 26);
            set(race, "lapNumber", 3);
            set(type("RaceScreen"), "raceTime", target);
            // A time equal to the target loses, and one 83 below it wins.
            call(race, "checkRaceEnd");
            assertEquals(false, get(canvas, "lastWon"));
            set(race, "resultSaved", false);
            set(type("RaceScreen"), "raceTime", target - 83);
            call(race, "checkRaceEnd");
            assertEquals(true, get(canvas, "lastWon"));
            set(race, "raceType", 24);
            set(race, "lapNumber", 1);
            set(race, "raceEnded", false);
            set(race, "resultSaved", false);
        }
    }

    @Test
    public void nitroTakesOneChargeAndBrakingStopsIt() {
        synchronized (lock()) {
            place(2, 0);
            set(car(), "nitroCharge", 768);
            drive(20, false, 1);
            int plain = num(car(), "speed");
            drive(1, true, 1);
            // The firing frame leaves nitroTimer at 39; 5 then 34 more frames count it down to 0.
            assertEquals(39, num(car(), "nitroTimer"));
            drive(5, false, 1);
            assertTrue("faster with nitro", num(car(), "speed") > plain);
            drive(34, false, 1);
            assertEquals(0, num(car(), "nitroTimer"));
            assertEquals(512, num(car(), "nitroCharge"));
            drive(1, true, 1);
            // Firing, then braking on the next frame, ends the burst at once, yet its charge is
            // already spent.
            drive(1, false, -1);
            assertEquals("the brake ends it", 0, num(car(), "nitroTimer"));
            assertEquals(256, num(car(), "nitroCharge"));
            set(car(), "nitroCharge", 255);
            drive(1, true, 1);
            assertEquals("no charge left", 0, num(car(), "nitroTimer"));
        }
    }

    @Test
    public void steeringEasesOffWhenLetGo() {
        synchronized (lock()) {
            place(2, 0);
            // Ten frames of throttle build speed, three steer at 1, then one lets go; yawRate is
            // still not zero afterwards, so the turn decays over frames instead of stopping.
            drive(10, false, 1);
            for (int i = 0; i < 3; i++) {
                call(car(), "update", 1, 1, false, 0, false, null, null, 0);
            }
            call(car(), "update", 0, 1, false, 0, false, null, null, 0);
            assertNotEquals("the turn dies away over frames", 0, num(type("Game"), "yawRate"));
        }
    }

    @Test
    public void wallsStopTheCarAndPushItBack() {
        synchronized (lock()) {
            for (int side = -1; side <= 1; side += 2) {
                // Across ±190 lies past the road edge; a single frame must record a wall hit, set
                // prevState to STATE_BONUS_HIGH and cut the speed below 200.
                place(2, side * 190);
                set(car(), "speed", 200);
                set(car(), "tableIndex", 3);
                Object pos = get(car(), "carPosition");
                int hits = num(car(), "wallHits"), x = num(pos, "x"), z = num(pos, "z");
                drive(1, false, 1);
                assertEquals("a wall hit", get(type("Game"), "STATE_BONUS_HIGH"), get(car(), "prevState"));
                assertEquals(hits + 1, num(car(), "wallHits"));
                assertTrue("slower", num(car(), "speed") < 200);
                int nx = num(pos, "x") - x, nz = num(pos, "z") - z;
                // The vector from the start spot to the segment's offset-15 vertex points back
                // toward the road; a positive dot product with the move means the car was pushed
                // that way, and the long casts keep the products from overflowing int.
                int ix = track[2 * 72 + 15] - x, iz = track[2 * 72 + 17] - z;
                assertTrue("pushed towards the road", (long) nx * ix + (long) nz * iz > 0);
            }
        }
    }

    @Test
    public void aRivalJustOverTheLineStaysOnTheTrack() {
        synchronized (lock()) {
            // The player is on the last segment and the rival on segment 0, across the line; the
            // rival's own segment and onTrack are put back before the assertion, so a failure
            // leaves the race as it was.
            place(segments - 1, 0);
            Object rival = ((Object[]) get(get(race(), "opponents"), "rivals"))[0];
            int segment = num(rival, "segment");
            boolean onTrack = (Boolean) get(rival, "onTrack");
            set(rival, "segment", 0);
            set(rival, "onTrack", true);
            boolean on = (Boolean) call(rival, "isOnTrack");
            set(rival, "segment", segment);
            set(rival, "onTrack", onTrack);
            assertTrue("one segment ahead, over the line", on);
        }
    }

    @Test
    public void hiddenTilesPastTheLevelsDistanceRowAreCheckedToo() throws Exception {
        synchronized (lock()) {
            // Puts in two tiles, both counted hidden, 12000 units past the car in x (positions
            // stored shifted right by 2), and renderVisible must not throw; finally restores the
            // real tiles and count either way.
            Object map = get(race(), "trackRenderer"), pos = get(car(), "carPosition");
            Object tiles = get(map, "tiles"), hidden = get(map, "hiddenCount");
            Object[] far = (Object[]) java.lang.reflect.Array.newInstance(type("Tile"), 2); // a level 3 row has one distance
            java.lang.reflect.Constructor<?> tile = type("Tile").getDeclaredConstructor();
            tile.setAccessible(true);
            for (int i = 0; i < far.length; i++) {
                far[i] = tile.newInstance();
                set(far[i], "posX", (short) ((num(pos, "x") >> 2) + 12000)); // beyond its 10000
                set(far[i], "posZ", (short) (num(pos, "z") >> 2));
            }
            set(map, "tiles", far);
            set(map, "hiddenCount", 2);
            try {
                call(map, "renderVisible", get(race(), "sceneRenderer"), car(), -1);
            } finally {
                set(map, "tiles", tiles);
                set(map, "hiddenCount", hidden);
            }
        }
    }

    @Test
    public void copChaseCatchesTheTargetHeldInRange() {
        Object race = race();
        // The lock is held only while setting up, so the race loop keeps running and can make the
        // catch.
        synchronized (lock()) {
            place(2, 0);
            set(race, "raceType", 27);
            set(race, "opponentCount", 1);
            set(race, "passedCount", 0);
        }
        Object rival = ((Object[]) get(get(race, "opponents"), "rivals"))[0];
        long end = System.currentTimeMillis() + 15000;
        // Every 40 ms, for up to 15 s, the rival is placed 500 units ahead along carForward
        // (divided by 4096) on the car's segment until passedCount becomes 1.
        while (num(race, "passedCount") == 0 && System.currentTimeMillis() < end) {
            synchronized (lock()) {
                Object car = car(), pos = get(car, "carPosition"), ahead = get(car, "carForward");
                Object at = get(rival, "position");
                set(at, "x", num(pos, "x") + num(ahead, "x") * 500 / 4096);
                set(at, "z", num(pos, "z") + num(ahead, "z") * 500 / 4096);
                set(rival, "segment", num(car, "segment"));
            }
            sleep(40);
        }
        assertEquals(1, num(race, "passedCount"));
        assertEquals(true, get(rival, "locked"));
        // After the catch the rival is locked and raceTime is back below 5000.
        assertEquals("a catch gives the time again", true, num(type("RaceScreen"), "raceTime") < 5000);
    }
}
