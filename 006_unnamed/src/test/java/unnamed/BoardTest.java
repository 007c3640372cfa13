/*
 * Drives a Board dealt from a fixed level script through choose(), take(), findPair(), shuffle()
 * and update(), checking free tiles, matching, shuffling, the clock, level changes and power-ups.
 * Each test gets a fresh board from newGame, then rewrites the kind array to set up exact
 * positions, where a kind below 0 marks a removed tile.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The rules of the tile game, on the built-in level script. */
public class BoardTest {
   static final String SCRIPT = "120000:110000:100000:90000:85000:80000:70000^800:540:2000:1080:800:1620:800:2700:800:4320:1500:5400:800:8100:1000:10800^0:0:4:4:4:4:4:4^4:4:4:4:4:0:4:4^0:2,270:0:2,270:0:0:0:2,270^2,5:0:2,5:2,5:2,5:2,5:2,5:0^0:0:2,5:2,5:0:2,5:2,5:0^2,5:2,5:2,5:2,5:2,5:2,5:2,5:2,5";
   Board board;

   @Before
   public void newGame() {
      Board.configure(2);
      board = new Board();
      board.levelScript = SCRIPT;
      // levelScript is set before finish(); every test then starts from 80 tiles and 120000 on the
      // clock.
      board.finish();
   }

   /** Gives every tile on the board its own kind, except the two given, which match. */
   void onlyPair(int a, int b, int kind) {
      for (int i = 0; i < Board.TILES; ++i) {
         if (board.kind[i] >= 0) {
            // Tiles already removed stay removed; the rest get i % 30, so tiles 30 indices apart,
            // such as 3 and 33, still share a kind.
            board.kind[i] = i % 30;
         }
      }
      // Written after the loop and unconditionally, so this also brings back a or b if an earlier
      // match removed them, which the power-up test relies on.
      board.kind[a] = board.kind[b] = kind;
   }

   @Test
   public void aTileIsFreeWhenUncoveredAndOpenOnOneSide() {
      assertEquals(80, board.tileCount(false));
      int corner = Board.index(0, 0, 0), next = Board.index(1, 0, 0), covered = Board.index(1, 1, 0);
      assertTrue(Board.isFree(board.kind, corner));
      assertFalse(Board.isFree(board.kind, next));
      assertFalse(Board.isFree(board.kind, covered));
      assertTrue(Board.isFree(board.kind, Board.index(1, 1, 1)));
      board.kind[corner] = -1;
      assertTrue(Board.isFree(board.kind, next));
      board.kind[Board.index(1, 1, 1)] = -1;
      board.kind[Board.index(0, 1, 0)] = -1;
      // covered needed both: the tile on top of it removed and its neighbour at (0,1,0) removed.
      assertTrue(Board.isFree(board.kind, covered));
   }

   @Test
   public void identicalFreeTilesMatchOthersDoNot() {
      int a = Board.index(0, 0, 0), b = Board.index(7, 5, 0), c = Board.index(0, 5, 0), covered = Board.index(3, 3, 0);
      onlyPair(a, b, 35);
      // A third tile of the same kind, but buried, so only a and b can pair.
      board.kind[covered] = 35;
      int time = board.timeLeft;
      board.choose(covered);
      assertEquals("a covered tile is not chosen", -1, board.selected);
      board.choose(a);
      board.choose(c);
      assertEquals("no match: the second tile is chosen instead", c, board.selected);
      assertEquals(80, board.tileCount(false));
      // a replaces c as the selection, so choosing b completes the pair.
      board.choose(a);
      board.choose(b);
      assertEquals(78, board.tileCount(false));
      assertEquals(1, board.matches);
      assertEquals(time + 800, board.timeLeft);
      assertEquals(-1, board.kind[a]);
   }

   int[] kindsLeft() {
      // Sorting the copy compares the multiset of kinds, removed slots included, whatever their
      // positions.
      int[] kinds = board.kind.clone();
      Arrays.sort(kinds);
      return kinds;
   }

   @Test
   public void aShuffleKeepsEveryPairAndLeavesAMove() {
      for (int round = 0; round < 20; ++round) {
         int pair = board.findPair();
         // findPair packs two tile indices as first * TILES + second; 20 rounds remove 40 tiles.
         board.take(pair / Board.TILES, pair % Board.TILES);
      }
      int[] before = kindsLeft();
      board.shuffle();
      assertArrayEquals(before, kindsLeft());
      int[] counts = new int[Board.KINDS];
      for (int i = 0; i < Board.TILES; ++i) {
         if (board.kind[i] >= 0) {
            ++counts[board.kind[i]];
         }
      }
      for (int count : counts) {
         assertEquals(0, count % 2);
      }
      assertTrue(board.findPair() >= 0);
   }

   void run(int ms) {
      for (; ms > 0; ms -= 200) {
         // Backdating lastTime makes each update() see at most 200 ms elapsed: run(500) steps 200,
         // 200, 100.
         board.lastTime = System.currentTimeMillis() - Math.min(ms, 200);
         board.update();
      }
   }

   @Test
   public void theClockRunsLowRunsOutAndEndsTheGame() {
      assertEquals(120000, board.timeLeft);
      board.timeLeft = Board.LOW_TIME + 100;
      run(400);
      assertTrue(board.lowTime);
      board.frozen = 1000;
      int time = board.timeLeft;
      run(600);
      assertEquals("frozen", time, board.timeLeft);
      // The 1400 ms beyond timeLeft cover what the freeze still holds back, plus slack.
      run(board.timeLeft + 1400);
      assertEquals(0, board.timeLeft);
      assertEquals(0, board.level);
      assertFalse(board.gameOver);
      // The clock is at 0 but the game is not over until PAUSE more ms have run.
      run(Board.PAUSE + 200);
      assertTrue(board.gameOver);
      assertTrue(board.elapsedTime >= 3);
   }

   @Test
   public void clearingTheBoardPaysTheLevelAndDealsTheNext() {
      int a = Board.index(0, 0, 0), b = Board.index(7, 0, 0);
      Arrays.fill(board.kind, -1);
      board.kind[a] = board.kind[b] = 3;
      board.choose(a);
      board.choose(b);
      assertEquals(540, board.score);
      // The next level is dealt only after the pause.
      run(Board.PAUSE);
      assertEquals(1, board.stage);
      assertEquals(80, board.tileCount(false));
      assertEquals(110000, board.timeLeft);
   }

   @Test
   public void powerUpsFireFreezeHourglassAndBank() {
      board.newLevel(3);
      int a = Board.index(0, 0, 0), b = Board.index(7, 0, 0), c = Board.index(0, 5, 0), d = Board.index(7, 5, 0);
      onlyPair(a, b, Board.FIRST_POWER);
      board.choose(a);
      board.choose(b);
      // 76: the chosen pair plus one more pair burned from 80.
      assertEquals("fire burns another pair", 76, board.tileCount(false));
      assertEquals(270, board.bonus);
      int time = board.timeLeft;
      // The fire match removed a and b; onlyPair puts them back with the hourglass kind.
      onlyPair(a, b, Board.FIRST_POWER + 2);
      board.choose(a);
      board.choose(b);
      // 800 is the ordinary match time, as in the match test; 5000 is the hourglass.
      assertEquals("hourglass", time + 800 + 5000, board.timeLeft);
      onlyPair(c, d, Board.FIRST_POWER + 3);
      board.choose(c);
      board.choose(d);
      assertEquals("instant bank", 275, board.bonus);
      onlyPair(a, b, Board.FIRST_POWER + 1);
      board.choose(a);
      board.choose(b);
      assertEquals("freeze", 5000, board.frozen);
   }
}
