/*
 * Checks the rules a match rests on within one friendly, started in aFriendlyMatch with four FIREs
 * through the menu's first entries. The tests run in name order and share that match and its
 * GameControl, held in game. Each test sets Stadium or team fields by reflection to force a
 * situation (a paused clock, a second yellow card, a draw in the last minute, saved match data)
 * and then waits for or checks what the game does with it.
 */
import static host.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules a match rests on, in a friendly match started from the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchRulesTest extends FootballHost {
    /**
     * The GameControl of the shared match, taken from MainCanvas once kick-off is done.
     */
    static Object game;

    @BeforeClass
    public static void aFriendlyMatch() {
        startToMainMenu();
        presses(FIRE, 4);
        kickOff();
        game = get(type("Menu.MainCanvas"), "iGameControl");
    }

    @Test
    public void a_theClockShowsTheStadiumsTime() {
        // Pausing stops the clock, so gameSeconds still reads 17 when CurrentGameSecond is asked.
        call(current(), "hideNotify"); // paused: the clock stands
        set(stadium(), "gameSeconds", 17);
        assertEquals(17, call(game, "CurrentGameSecond"));
        press('5');
        waitUntil("resumed", 2000, () -> !(Boolean) get(stadium(), "isPaused"));
    }

    @Test
    public void b_aSecondYellowCardSendsThePlayerOff() {
        Object team = team(1);
        Object[] players = (Object[]) get(team, "player");
        int before = (Integer) get(team, "numPlayersForStart");
        set(players[4], "yellowCard", 2);
        set(team, "foulPlayer", 4);
        set(type("Football.Stadium"), "outTeam", get(team, "fieldSide"));
        set(type("Football.Stadium"), "prevState", 0);
        waitUntil("the player sent off", 3000, () -> {
            // foulDelay is cleared so the foul state acts at once instead of waiting.
            if (playState() != 16 && ((Object[]) get(team, "player"))[4] != null) { // a foul, once more if play moved on
                set(stadium(), "foulDelay", 0);
                set(type("Football.Stadium"), "state", 16);
            }
            return ((Object[]) get(team, "player"))[4] == null;
        });
        // Sending the player off leaves his slot null and one starter fewer, while his card count
        // stays at 2.
        assertEquals(before - 1, get(team, "numPlayersForStart"));
        assertEquals(2, call(game, "PlayerYellowCards", 1, 4));
    }

    @Test
    public void c_aDrawWhereNoneIsPossibleGoesToExtraTime() {
        set(stadium(), "iDrawPossible", false);
        set(team(0), "goals", 0);
        set(team(1), "goals", 0);
        set(type("Football.Stadium"), "currRound", 1);
        set(stadium(), "gameMinutes", 89);
        set(stadium(), "realSecond", 1);
        // With no draw allowed, a 0:0 score, the second half (currRound 1) at minute 89 and 1 ms
        // per game second, full time (state 15) comes within seconds. FIRE must then start extra
        // time from minute 90 instead of ending the match.
        waitUntil("full time", 10000, () -> playState() == 15);
        press(FIRE);
        waitUntil("extra time", 10000, () -> (Integer) get(type("Football.Stadium"), "currRound") == 2);
        assertEquals(90, get(stadium(), "gameMinutes"));
        assertTrue(is("Menu.MainCanvas"));
    }

    @Test
    public void d_aSpriteMovingBetween45And60DegreesFacesDiagonally() {
        Object sprite = newInstance("Football.MoveSprite");
        call(sprite, "setCurrentSpeed", 100);
        call(sprite, "setPosition", 0, 0);
        // Screen y grows downwards, so -1400 points up. The angle is atan(1400 / 1000), about 54.5
        // degrees, between 45 and 60, and must give the diagonal.
        call(sprite, "move", 1000, -1400); // about 54 degrees up to the right
        assertEquals(get(type("Football.MoveSprite"), "UP_RIGHT"), call(sprite, "getDirection"));
        // The opposite move of the same size must give the opposite diagonal.
        call(sprite, "move", -1000, 1400);
        assertEquals(get(type("Football.MoveSprite"), "DOWN_LEFT"), call(sprite, "getDirection"));
    }

    @Test
    public void e_aMatchCreatedFromItsSavedDataCarriesOnFromThere() throws Exception {
        // Paused first so that the minute and score written to the stream are the values set here.
        call(current(), "hideNotify");
        set(team(0), "goals", 2);
        set(stadium(), "gameMinutes", 63);
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        call(game, "ToStream", new java.io.DataOutputStream(saved));
        Object restored = type("Game.CGame").getConstructor(int.class, int.class).newInstance(240, 320);
        // Create builds the match from the saved bytes in the background, so the test waits for
        // iBusy to clear before reading the stadium.
        call(restored, "Create", (Object) saved.toByteArray());
        waitUntil("the match restored", 20000, () -> !(Boolean) get(restored, "iBusy"));
        Object restoredStadium = get(restored, "iStadium");
        assertEquals(63, get(restoredStadium, "gameMinutes"));
        assertEquals(2, get(((Object[]) get(restoredStadium, "team"))[0], "goals"));
        assertEquals(get(type("GameController.GameControl"), "EStateStarted"), get(restored, "iState"));
    }
}
