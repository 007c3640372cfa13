import static host.Phone.*;
import static org.junit.Assert.*;

import java.util.TreeSet;

import org.junit.Test;

/** The tournament as the player goes through it, from its description to the end, kept in the record store. */
public class TournamentTest extends FootballHost {
    @Test
    public void groupsPlayOffsFinalAndTheEnd() {
        startToMainMenu();
        press(DOWN);
        press(FIRE); // tournament: its description
        assertTrue(((java.util.Vector<?>) get(current(), "m_vDisplayObjects")).contains(get(current(), "tournamentIntroScreen")));
        press(RSK);
        assertEquals(1, menuState());
        press(FIRE); // the first team
        assertEquals(22, menuState()); // the group's fixtures
        Object tournament = get(get(type("Menu.GUIConstructor"), "iInstance"), "iTournament");
        assertEquals(0, call(tournament, "OutlinedTeam"));
        Object saved = newInstance("Util.RPersistentDataKeeper");
        assertEquals(1, call(saved, "OptionValue", 5));
        assertTrue(((byte[]) call(saved, "ByteArray", 0)).length > 12);

        int matches = 0;
        while (is("Menu.MenuCanvas")) {
            assertEquals(22, menuState());
            int opponent = (Integer) call(tournament, "CurrentOpponentFor", 0);
            press(RSK); // proceed to the formation
            assertEquals(3, menuState());
            press(FIRE);
            kickOff();
            assertArrayEquals(new int[] {0, opponent}, (int[]) get(get(type("Menu.MainCanvas"), "iGameControl"), "iTeamIndex"));
            assertEquals(matches < 3, get(stadium(), "iDrawPossible"));
            set(type("Football.Stadium"), "currRound", 1); // the last minute of the second half, won 3:0
            set(stadium(), "gameMinutes", 89);
            set(team(0), "goals", 3);
            playToTheEnd(60000, new TreeSet<>());
            matches++;
            waitUntil("the group table or the end", 5000, () -> is("Menu.GUITournament") || menuState() == 15);
            if (is("Menu.MenuCanvas")) {
                press(RSK); // proceed to the next fixtures
            }
        }
        assertEquals(7, matches); // three group days, last 16, quarter final, semi final, final
        assertEquals(8, get(tournament, "iRound")); // finished, won by the player's team
        assertEquals(0, get(tournament, "iWinner"));
        press(LSK);
        waitUntil("the main menu", 2000, () -> is("Menu.MenuCanvas") && menuState() == 0);
        assertEquals(false, call(type("Menu.GUITournament"), "IsActiveTournament"));
    }
}
