/*
 * Drives one running football MIDlet through the jobs of its main menu: the menu itself, help and
 * about, the options, a friendly match, a tournament left and resumed, leaving a match, and exit.
 * The tests run in name order and share the single start made in splashToMainMenu. Each test but
 * the last leaves the main menu (state 0) showing, which is where the next one begins. Later tests
 * rely on what earlier ones chose, such as the hard difficulty and 10-minute length that
 * d_friendlyMatchWithGameMenuAndPause checks. Keys go through the host's press, and game state is
 * read and set by reflection through the FootballHost helpers.
 */
import static host.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The jobs of the main menu, one after the other in one start of `football`. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FootballJobsTest extends FootballHost {
    /**
     * BeforeClass runs once for the whole class, so every test below works in this one MIDlet
     * start.
     */
    @BeforeClass
    public static void splashToMainMenu() {
        startToMainMenu();
    }

    @Test
    public void a_mainMenu() {
        // Item 5 is the last of the six, the one f_exit reaches with five DOWNs.
        assertEquals(6, menuItems());
    }

    @Test
    public void b_helpAndAbout() {
        // Three DOWNs select the fourth item, which opens state 10, and four select the fifth,
        // state 17. LSK returns to state 0 from each.
        presses(DOWN, 3);
        press(FIRE);
        assertEquals(10, menuState());
        press(LSK);
        assertEquals(0, menuState());
        presses(DOWN, 4);
        press(FIRE);
        assertEquals(17, menuState());
        press(LSK);
        assertEquals(0, menuState());
    }

    @Test
    public void c_optionsDifficultyAndLength() {
        presses(DOWN, 2);
        press(FIRE);
        // The options submenu has four entries; two DOWNs select its third, which opens state 7.
        assertEquals(4, menuItems());
        presses(DOWN, 2);
        press(FIRE);
        assertEquals(7, menuState());
        presses(DOWN, 2);
        // Choosing keeps the list open in state 7, so LSK is needed to leave it.
        press(FIRE); // hard
        assertEquals(7, menuState());
        press(LSK);
        presses(DOWN, 3);
        press(FIRE);
        assertEquals(8, menuState());
        presses(DOWN, 2);
        press(RSK); // 10 minutes, the right soft key chooses too
        // A new keeper reads the record store afresh, so these asserts show the choices were
        // written to storage and not only held in memory. Value 2 in options 2 and 3 matches two
        // DOWNs from the first entry of each list.
        Object saved = newInstance("Util.RPersistentDataKeeper");
        assertEquals(2, call(saved, "OptionValue", 2));
        assertEquals(2, call(saved, "OptionValue", 3));
        // Two LSKs climb back one level each: first to the options submenu (state 4), then to the
        // main menu.
        press(LSK);
        assertEquals(4, menuState());
        press(LSK);
        assertEquals(0, menuState());
    }

    @Test
    public void c_optionsSoundAndLanguage() {
        presses(DOWN, 2);
        press(FIRE);
        assertEquals(4, menuState());
        press(FIRE);
        press(DOWN);
        press(FIRE); // sound off
        assertEquals(24, menuState());
        // The flag is read from the object that RSound's static Sound returns, so the menu choice
        // has to reach that shared instance.
        assertTrue((Boolean) get(call(type("Util.RSound"), "Sound"), "soundDisabled"));
        press(LSK);
        press(FIRE);
        press(FIRE); // sound on
        assertFalse((Boolean) get(call(type("Util.RSound"), "Sound"), "soundDisabled"));
        press(LSK);
        // The second options entry opens state 6, the language list. One DOWN and RSK pick the
        // second language, which is stored as value 1 of option 1.
        press(DOWN);
        press(FIRE);
        assertEquals(6, menuState());
        press(DOWN);
        press(RSK); // Deutsch, the right soft key chooses too
        // options() goes through the static PersistentData keeper rather than a new one, so this
        // checks the value held in memory.
        assertEquals(1, call(options(), "OptionValue", 1));
        press(LSK);
        assertEquals(4, menuState());
        press(LSK);
        assertEquals(0, menuState());
        // The menu texts change as soon as the main menu is shown again: the first and last items
        // appear in German.
        assertEquals("Freundschaftsspiel", menuItem(0));
        assertEquals("Beenden", menuItem(5));
        // Sets the language back to English (value 0) so that the text checks in later tests find
        // English strings.
        presses(DOWN, 2);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE); // English
        presses(LSK, 2);
        assertEquals(0, menuState());
        assertEquals("Friendly", menuItem(0));
    }

    @Test
    public void c_theStoredLanguageKeptWhenTheMenuStartsAgain() {
        // The language is set straight in the keeper, bypassing the menu. The GUI rebuilt by
        // startAgainToMainMenu can only show German if it reads this option while starting.
        call(options(), "SetOptionValue", 1, 1); // Deutsch
        startAgainToMainMenu();
        assertEquals(1, call(options(), "OptionValue", 1));
        assertEquals("Freundschaftsspiel", menuItem(0));
        call(options(), "SetOptionValue", 1, 0); // English again
        startAgainToMainMenu();
        assertEquals("Friendly", menuItem(0));
    }

    @Test
    public void c_aChoiceBelowATextLineOnAFormTakesTheFocus() throws Exception {
        // The form and its choice group are built by reflection. setAccessible lets the test reach
        // these constructors and append methods whatever their access.
        Class<?> forms = type("Menu.TestForm"), groups = type("Menu.TestChoiceGroup");
        java.lang.reflect.Constructor<?> newForm = forms.getDeclaredConstructor(String.class), newGroup = groups.getDeclaredConstructor(String.class, int.class);
        java.lang.reflect.Method text = forms.getDeclaredMethod("append", String.class), item = forms.getDeclaredMethod("append", type("Menu.TestItem"));
        for (java.lang.reflect.AccessibleObject a : new java.lang.reflect.AccessibleObject[] {newForm, newGroup, text, item}) {
            a.setAccessible(true);
        }
        Object form = newForm.newInstance("Tactics"), formations = newGroup.newInstance("Formation", 0);
        call(formations, "append", "3-4-3", null);
        call(formations, "append", "3-5-2", null);
        // The text line is appended first so that the choice group sits below it, which is the
        // layout this test is about.
        text.invoke(form, "Choose how your team lines up.");
        item.invoke(form, formations);
        // 6 and 8 are the MIDP Canvas game-action constants for DOWN and FIRE; getKeyCode turns
        // them into the key codes that KeyPressed takes.
        Object down = call(form, "getKeyCode", 6), fire = call(form, "getKeyCode", 8); // the phone's DOWN and FIRE
        // The first DOWN has to pass over the text line and focus the choice. The second DOWN
        // moves the choice's selection to its next entry, and FIRE confirms it, hence index 1.
        call(form, "KeyPressed", down, 0);
        assertTrue("the choice focused", (Boolean) call(formations, "Focused"));
        call(form, "KeyPressed", down, 0);
        call(form, "KeyPressed", fire, 0);
        assertEquals(1, call(formations, "getSelectedIndex"));
    }

    /** Starts the MIDlet's GUI afresh, as its first startApp does, up to the main menu. */
    private static void startAgainToMainMenu() {
        // The MIDlet object stays the same. Resetting iFirstStartApp makes startApp rebuild its
        // GUI, which passes through MainCanvas again before reaching MenuCanvas in state 0.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        set(midlet, "iFirstStartApp", true);
        call(midlet, "startApp");
        waitUntil("the splash", 10000, () -> is("Menu.MainCanvas"));
        waitUntil("the main menu after the splash", 10000, () -> is("Menu.MenuCanvas") && menuState() == 0);
    }

    @Test
    public void d_friendlyMatchWithGameMenuAndPause() {
        press(FIRE);
        // FIRE on the first item, the friendly, opens state 1, the choice of the own team.
        assertEquals(1, menuState());
        press(DOWN);
        press(FIRE); // own team: the second
        assertEquals(2, menuState());
        // The opponent list has 31 entries because the team already picked as own is left out.
        assertEquals(31, menuItems()); // the own team is not an opponent
        press(RSK); // opponent: the first
        assertEquals(3, menuState());
        presses(DOWN, 2);
        press(RSK); // formation 4-3-3
        kickOff();
        Object game = get(type("Menu.MainCanvas"), "iGameControl");
        // iTeamIndex holds own team then opponent: the second team (1) against the first (0).
        assertArrayEquals(new int[] {1, 0}, (int[]) get(game, "iTeamIndex"));
        // currFormation 2 is the third formation, reached by two DOWNs.
        assertEquals(2, get(type("Football.Stadium"), "currFormation"));
        assertEquals(true, get(stadium(), "iDrawPossible"));
        // realSecond is in real milliseconds per game second. Ten real minutes are 600000 ms for
        // 90 × 60 = 5400 game seconds, and 600000 / 5400 = 111, the same as 1000 * 10 / 90 in int
        // arithmetic.
        assertEquals(1000 * 10 / 90, get(stadium(), "realSecond")); // the length and difficulty chosen in the options
        assertEquals(get(type("GameController.GameControl"), "EGameDifficultyHard"), call(game, "GameDifficulty"));

        // The test calls hideNotify directly, as the platform does when the canvas is hidden. The
        // canvas and the stadium must then both report paused until a key ('5' here) resumes play.
        call(current(), "hideNotify"); // an interruption pauses
        assertTrue((Boolean) get(current(), "iPaused"));
        assertTrue((Boolean) get(stadium(), "isPaused"));
        press('5');
        waitUntil("resumed", 2000, () -> !(Boolean) get(current(), "iPaused"));

        press(LSK); // the game menu
        // The game menu is state 9 with five items, shown on a MenuCanvas while the match is held.
        waitUntil("the game menu", 2000, () -> is("Menu.MenuCanvas") && menuState() == 9);
        assertEquals(5, menuItems());
        press(DOWN);
        press(FIRE); // tactics
        assertEquals(3, menuState());
        presses(DOWN, 4);
        press(FIRE); // 4-5-1, saved
        waitUntil("back in the match", 2000, () -> is("Menu.MainCanvas"));
        // A new keeper reads storage, so the formation picked during the match was saved. Value 4
        // matches four DOWNs, the fifth formation.
        Object saved = newInstance("Util.RPersistentDataKeeper");
        assertEquals(4, call(saved, "OptionValue", 4));
        press(LSK);
        waitUntil("the game menu", 2000, () -> is("Menu.MenuCanvas"));
        presses(DOWN, 3);
        press(FIRE); // help
        assertEquals(10, menuState());
        press(LSK);
        waitUntil("back in the match", 2000, () -> is("Menu.MainCanvas"));
        press(LSK);
        waitUntil("the game menu", 2000, () -> is("Menu.MenuCanvas"));
        press(FIRE); // continue
        waitUntil("back in the match", 2000, () -> is("Menu.MainCanvas"));

        set(stadium(), "realSecond", 2);
        Set<Integer> states = new TreeSet<>();
        playToTheEnd(120000, states);
        // State 15 is the break the players pass through at half time and full time.
        assertTrue("half time and full time: " + states, states.contains(15));
        // currRound counts halves from 0, so 1 means the match ended after the second half with no
        // extra time.
        assertEquals(1, get(type("Football.Stadium"), "currRound"));
        waitUntil("the main menu", 2000, () -> is("Menu.MenuCanvas") && menuState() == 0);
    }

    @Test
    public void d_tournamentLeftAfterItsFirstDayAndResumed() {
        press(DOWN);
        // With no tournament saved, FIRE shows its description, and RSK moves on to the choice of
        // team.
        press(FIRE); // tournament: none saved, its description
        press(RSK);
        presses(DOWN, 2);
        press(FIRE); // the third team
        // State 22 lists the fixtures of the chosen team's group.
        assertEquals(22, menuState());
        press(RSK);
        press(FIRE);
        kickOff();
        set(type("Football.Stadium"), "currRound", 1); // the last minute, won 3:0
        set(stadium(), "gameMinutes", 89);
        set(team(0), "goals", 3);
        playToTheEnd(60000, new TreeSet<>());
        // After a group match the tournament shows its group table, state 15. The group data are
        // kept here to compare with the tournament once it is resumed.
        waitUntil("the group table", 5000, () -> is("Menu.MenuCanvas") && menuState() == 15);
        int[][][] groups = (int[][][]) get(tournament(), "iGroupRoundGroupData");
        press(LSK); // leave the tournament after its first day
        assertEquals(0, menuState());
        // Opening a friendly and backing out between leaving and resuming runs other menus, so the
        // later check shows that the tournament survives them.
        presses(FIRE, 2); // a friendly's first team chosen, then back
        presses(LSK, 2);
        press(DOWN);
        press(FIRE);
        // With a tournament saved, Menu.List asks whether to carry on or start anew. LSK backs out
        // to the main menu without choosing either.
        waitUntil("carry on or start anew", 2000, () -> is("Menu.List"));
        press(LSK);
        waitUntil("back in the main menu", 2000, () -> is("Menu.MenuCanvas") && menuState() == 0);
        press(DOWN);
        press(FIRE);
        waitUntil("carry on or start anew", 2000, () -> is("Menu.List"));
        press(FIRE); // carry on
        waitUntil("the saved tournament's fixtures", 2000, () -> is("Menu.MenuCanvas") && menuState() == 22);
        // iRound 2 is the tournament's second day, since the first was played before it was left.
        assertEquals(2, get(tournament(), "iRound")); // its second day
        // The outlined team is still 2, the third team picked before the first match.
        assertEquals(2, call(tournament(), "OutlinedTeam"));
        assertTrue(Arrays.deepEquals(groups, (int[][][]) get(tournament(), "iGroupRoundGroupData")));
        // The opponent is read before the match so that the match's team indices can be checked
        // against the tournament's own pairing.
        int opponent = (Integer) call(tournament(), "CurrentOpponentFor", 2);
        press(RSK);
        press(FIRE);
        kickOff();
        assertArrayEquals(new int[] {2, opponent}, (int[]) get(get(type("Menu.MainCanvas"), "iGameControl"), "iTeamIndex"));
        press(LSK);
        waitUntil("the game menu", 2000, () -> is("Menu.MenuCanvas"));
        presses(DOWN, 4);
        // The fifth game-menu entry leaves the match. The saved tournament must stay, since
        // Menu.List is offered again just below.
        press(FIRE); // leave the match, the tournament stays
        waitUntil("the main menu", 2000, () -> is("Menu.MenuCanvas") && menuState() == 0);
        press(DOWN);
        press(FIRE);
        waitUntil("carry on or start anew", 2000, () -> is("Menu.List"));
        press(DOWN);
        // The second Menu.List entry starts anew: the description screen shows again and no
        // tournament is active any longer.
        press(RSK); // a new one
        waitUntil("the new tournament's description", 2000, () -> is("Menu.MenuCanvas"));
        assertTrue(((java.util.Vector<?>) get(current(), "m_vDisplayObjects")).contains(get(current(), "tournamentIntroScreen")));
        assertEquals(false, call(type("Menu.GUITournament"), "IsActiveTournament"));
        press(LSK);
        assertEquals(0, menuState());
    }

    @Test
    public void e_exitFromAMatch() {
        // Four FIREs pick the friendly, then take the first entry of the own team, opponent and
        // formation lists.
        presses(FIRE, 4);
        kickOff();
        press(LSK);
        waitUntil("the game menu", 2000, () -> is("Menu.MenuCanvas"));
        presses(DOWN, 4);
        press(FIRE);
        waitUntil("the main menu", 2000, () -> is("Menu.MenuCanvas") && menuState() == 0);
        // Leaving through the game menu must not count the match as played.
        assertFalse((Boolean) get(type("Football.Stadium"), "isPlayed"));
    }

    @Test
    public void f_exit() {
        // The MIDlet is kept so that its destruction can be seen: MIDletBridge then returns a
        // different object.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.err is captured so that any exception printed while the MIDlet shuts down fails
        // the test. The finally block restores it whatever happens.
        System.setErr(new PrintStream(printed, true));
        try {
            // Five DOWNs reach the sixth item, exit.
            presses(DOWN, 5);
            press(FIRE);
            waitUntil("the MIDlet destroyed", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
            // The extra second lets output printed late in the shutdown reach the captured stream.
            sleep(1000);
        } finally {
            System.setErr(err);
        }
        assertFalse(printed.toString(), printed.toString().contains("Exception"));
    }
}
