/*
 * Calls the tournament logic of GUITournament directly, without menus. Each test builds a new
 * tournament for a chosen own team through CreateNewTournament, with the GUIConstructor instance
 * as its listener, and moves through days with playRound. Its arrays are read by reflection. In
 * iGroupRoundGroupData, slot 0 of each group and table position holds the team index. Slot other +
 * 1 holds the goals scored against that opponent plus one, so 0 means the match has not been
 * played.
 */
import static host.Phone.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the tournament rests on: group days, the group table, the play-offs, the saved tournament. */
public class TournamentRulesTest extends FootballHost {
    static Object listener;

    @BeforeClass
    public static void host() {
        startToMainMenu();
        listener = get(type("Menu.GUIConstructor"), "iInstance");
    }

    /**
     * CreateNewTournament is static and takes the listener and the team the player controls.
     */
    static Object newTournament(int team) {
        return call(type("Menu.GUITournament"), "CreateNewTournament", listener, team);
    }

    static int opponent(Object t, int team) {
        return (Integer) call(t, "CurrentOpponentFor", team);
    }

    /**
     * FinishRound is called before ToNextRound so the day's results are filled in before the
     * tournament moves on.
     */
    static void playRound(Object t) {
        call(t, "FinishRound");
        call(t, "ToNextRound");
    }

    @Test
    public void everyTeamMeetsEachOtherTeamOfItsGroupOnce() {
        Object t = newTournament(0);
        // The low three bits of a team's iGroupRoundTeamData entry hold its group, 0 to 7.
        int[] data = (int[]) get(t, "iGroupRoundTeamData");
        Set<String> pairs = new HashSet<>();
        for (int day = 0; day < 3; day++) {
            for (int team = 0; team < 32; team++) {
                int o = opponent(t, team);
                // Pairings must be mutual and within one group.
                assertEquals(team, opponent(t, o));
                assertEquals(data[team] & 7, data[o] & 7);
                // A pair may be seen a second time only from its other side (team > o), so no two
                // teams meet twice over the three days.
                assertTrue(pairs.add(Math.min(team, o) + "-" + Math.max(team, o)) || team > o);
            }
            playRound(t);
        }
        // There are 8 groups, and each group of 4 has 4 × 3 / 2 = 6 pairs.
        assertEquals(8 * 6, pairs.size());
        int[][][] groups = (int[][][]) get(t, "iGroupRoundGroupData");
        for (int pos = 0; pos < 4; pos++) {
            for (int other = 0; other < 4; other++) {
                // Once all three days are played, every cell of group 3 off the diagonal holds a
                // result.
                assertEquals(pos != other, groups[3][pos][other + 1] > 0); // every match has a result
            }
        }
    }

    /**
     * Goals are stored plus one, so a 0:0 is written as 1 and 1 and stays apart from 0, not
     * played.
     */
    static void result(int[][] group, int a, int b, int goalsA, int goalsB) {
        group[a][b + 1] = goalsA + 1;
        group[b][a + 1] = goalsB + 1;
    }

    @Test
    public void theGroupTableRanksByPointsThenGoalDifference() {
        Object t = newTournament(0);
        int[][] group = ((int[][][]) get(t, "iGroupRoundGroupData"))[2];
        result(group, 3, 1, 2, 0);
        result(group, 3, 0, 1, 1);
        result(group, 3, 2, 3, 0);
        result(group, 1, 0, 1, 0);
        result(group, 1, 2, 1, 1);
        result(group, 0, 2, 2, 2);
        int[] all = {0, 1, 2, 3};
        // Statistic 0 is points: team 3 gets 3 + 1 + 3 = 7, team 1 gets 0 + 3 + 1 = 4, and teams 0
        // and 2 get two draws each, 2.
        assertArrayEquals(new int[] {2, 4, 2, 7}, (int[]) call(t, "StatisticInGroupTeamSet", 0, 2, all));
        // Statistic 2 is goal difference. Team 0 scores 1 + 0 + 2 = 3 and concedes 1 + 1 + 2 = 4,
        // which gives -1. Team 2 has 2 - 5 = -3.
        assertArrayEquals(new int[] {-1, -1, -3, 5}, (int[]) call(t, "StatisticInGroupTeamSet", 2, 2, all));
        // Teams 0 and 2 tie on 2 points; goal difference -1 over -3 puts 0 ahead.
        assertArrayEquals(new int[] {3, 1, 0, 2}, (int[]) call(t, "ArrangedTeamIndexes", 2));
    }

    @Test
    public void thePlayOffsAdvanceTheWinnersToTheFinal() {
        Object t = newTournament(0);
        for (int day = 0; day < 3; day++) {
            playRound(t);
        }
        int[][][] groups = (int[][][]) get(t, "iGroupRoundGroupData");
        int[] first = (int[]) get(t, "iPlayOffTeams1"), second = (int[]) get(t, "iPlayOffTeams2");
        for (int g = 0; g < 8; g++) {
            int[] table = (int[]) call(t, "ArrangedTeamIndexes", g), partner = (int[]) call(t, "ArrangedTeamIndexes", g ^ 1);
            // Groups are paired as g and g ^ 1 (0 with 1, 2 with 3, and so on). Pair g brings
            // group g's winner together with the partner group's runner-up.
            assertEquals(groups[g][table[0]][0], first[g]);
            assertEquals(groups[g ^ 1][partner[1]][0], second[g]); // the runner-up of the partner group
        }
        // the player's team is second in its pair and wins 1:0: its result stands
        set(t, "iOutlinedTeam", second[5]);
        // Being second in pair 5, the team's 1:0 lands in iGoals2[5] as 1, and iGoals1[5] gets 0.
        call(t, "SetResult", second[5], 1, 0);
        assertEquals(0, ((int[]) get(t, "iGoals1"))[5]);
        assertEquals(1, ((int[]) get(t, "iGoals2"))[5]);
        call(t, "ToNextRound");
        int next = opponent(t, second[5]);
        // The winners of pairs 4 and 5 meet in the next round.
        assertTrue(next == first[4] || next == second[4]);
        // The next rounds have 4, 2 and 1 pairs: quarter finals, semi finals and final. Every pair
        // must have a winner.
        for (int teams = 4; teams >= 1; teams /= 2) {
            int[] t1 = (int[]) get(t, "iPlayOffTeams1");
            assertEquals(teams, t1.length);
            call(t, "FinishRound");
            int[] g1 = (int[]) get(t, "iGoals1"), g2 = (int[]) get(t, "iGoals2");
            assertEquals(teams, g2.length);
            for (int i = 0; i < teams; i++) {
                assertNotEquals("every pair decided", g1[i], g2[i]);
            }
            call(t, "ToNextRound");
        }
        // Rounds run 1 to 3 for the group days, 4 for the last 16, 5 to 7 for the later rounds,
        // and 8 once the final is played.
        assertEquals(8, get(t, "iRound"));
        int winner = (Integer) get(t, "iWinner");
        call(t, "FinishTournamentIfOutlinedTeamDroppedOut");
        // Round 9 marks a tournament that ended because the player's team dropped out.
        assertEquals(winner == second[5] ? 8 : 9, get(t, "iRound")); // won it, or out
        assertEquals(-1, opponent(t, second[5]));
    }

    @Test
    public void aPlayOffLostEndsTheTournamentForThePlayersTeam() {
        Object t = newTournament(0);
        for (int day = 0; day < 3; day++) {
            playRound(t);
        }
        int team = ((int[]) get(t, "iPlayOffTeams1"))[2];
        set(t, "iOutlinedTeam", team);
        call(t, "SetResult", team, 0, 2);
        call(t, "ToNextRound");
        call(t, "FinishTournamentIfOutlinedTeamDroppedOut");
        assertEquals(9, get(t, "iRound"));
        // 5 is the round the lost last-16 match would have led to.
        assertEquals(5, get(t, "iDroppedTeamNextRound"));
    }

    @Test
    public void theTournamentIsKeptInTheRecordStore() {
        Object t = newTournament(7);
        playRound(t);
        // Save stores the tournament, and option 5 set to 1 marks it as saved, as a new keeper
        // reading storage shows.
        call(t, "Save");
        Object options = newInstance("Util.RPersistentDataKeeper");
        assertEquals(1, call(options, "OptionValue", 5));
        assertEquals(true, call(type("Menu.GUITournament"), "IsActiveTournament"));
        // The loaded copy must give the same own team, day, groups and next opponent as the saved
        // one.
        Object loaded = call(type("Menu.GUITournament"), "LoadExistingTournament", listener);
        assertEquals(7, call(loaded, "OutlinedTeam"));
        assertEquals(2, get(loaded, "iRound"));
        assertArrayEquals((int[]) get(t, "iGroupRoundTeamData"), (int[]) get(loaded, "iGroupRoundTeamData"));
        assertEquals(opponent(t, 7), opponent(loaded, 7));

        call(type("Menu.GUITournament"), "RemoveActiveTournament");
        options = newInstance("Util.RPersistentDataKeeper");
        // RemoveActiveTournament clears the flag in storage, not only in memory.
        assertEquals(0, call(options, "OptionValue", 5));
    }
}
