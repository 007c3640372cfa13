/*
 * Runs the Mahjong MIDlet in the phone host against a local GameServer, steering it by key presses
 * and reading or changing its fields by reflection. a_ goes from launch to the main menu, b_ buys
 * tokens and plays a game to its score, c_ checks the high-score table and exits. Each test starts
 * on the screen the previous one left, so the methods must run in name order.
 */
package unnamed;

import static host.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import server.GameServer;

/** Mahjong as the host runs it, on the game server stand-in: the start, then a game bought and played. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MahjongTest {
   /**
    * STAR and POUND are the character codes of * and #.
    */
   static final int DOWN = -6, RIGHT = -5, SELECT = -20, OK = -21, BACK = -22, STAR = 42, POUND = 35;
   static GameServer server;
   static Object board;
   /**
    * Set by b_ from the board's elapsedTime and looked for in c_'s high-score table.
    */
   static int played;

   @BeforeClass
   public static void startUp() throws Exception {
      server = GameServer.start(0);
      start("unnamed.Mahjong", server.jad("src/main/jad/unnamed.Mahjong.jad", "target/mahjong.jad"));
   }

   @AfterClass
   public static void stop() {
      // paid is static and b_ sets it, so it is cleared after the class.
      GameServer.paid = false;
      server.stop();
   }

   static Object scene() {
      // The current scene is the one at stackDepth in SceneManager's stack.
      return ((Object[]) get(type("garletix.SceneManager"), "stack"))[(Integer) get(type("garletix.SceneManager"), "stackDepth")];
   }

   static void waitFor(String what, int depth, int state, int frame) {
      // Screens are told apart by stack depth plus the scene's state and frame, polled for up to
      // 20 s.
      waitUntil(what, 20000, () -> (Integer) get(type("garletix.SceneManager"), "stackDepth") == depth && scene() != null
         && (Integer) get(scene(), "state") == state && (Integer) get(scene(), "frame") == frame);
   }

   static void key(int code) {
      press(code);
      // Waits until the game has taken the key, so board fields read right after reflect it; each
      // bare press() is followed by a wait or a sleep instead.
      waitUntil("key taken", 5000, () -> (Integer) get(type("garletix.GameScreen"), "keyState") == 0);
   }

   static Object text(String name) {
      return get(type("unnamed.TextTable"), name);
   }

   static int tiles() {
      return (Integer) call(board, "tileCount", false);
   }

   /** Puts the cursor on the tile and presses select. */
   static void choose(int tile) {
      set(board, "cursorCol", tile % Board.COLS);
      set(board, "cursorRow", tile / Board.COLS % Board.ROWS);
      // % ROWS drops the layer from the index; only column and row are set.
      key(SELECT);
   }

   @Test
   public void a_startsThroughLanguageBannersNoticeAndLoginToTheMenu() {
      waitFor("the language choice", 0, 0, 18);
      press(SELECT);
      waitFor("English", 0, 0, 19);
      press(OK);
      waitFor("the notice after the banners", 0, 0, 4);
      press(OK);
      waitFor("the promotion after the login", 0, 0, 8);
      press(OK);
      waitFor("the main menu", 0, 1, 2);
      assertTrue(server.messages.get(0).contains(" regac "));
      assertEquals("Mahjong", text("headerLeftText"));
      assertEquals("GarleTix", text("headerRightText"));
   }

   @Test
   public void b_buysTokensAndPlaysAGameToItsScore() {
      press(SELECT);
      waitFor("no tokens: buy?", 0, 1, 32);
      press(SELECT);
      waitFor("the prize list", 1, 4, 10);
      // Set before confirming the purchase, which then gives 50 tokens.
      GameServer.paid = true;
      press(SELECT);
      waitFor("buy?", 1, 4, 11);
      press(DOWN);
      // Moving within the list changes no screen to wait for, so a fixed pause lets the key land.
      sleep(400);
      press(SELECT);
      waitFor("bought", 1, 4, 7);
      assertEquals(50, get(type("garletix.PrizeClient"), "tokens"));
      press(SELECT);
      waitFor("the main menu", 0, 1, 2);
      press(SELECT);
      waitFor("the game", 0, 1, 3);
      board = get(get(type("garletix.GameScreen"), "listener"), "game");
      assertEquals(80, tiles());

      int col = (Integer) get(board, "cursorCol");
      key(RIGHT);
      assertEquals(col + 1, get(board, "cursorCol"));

      int[] kind = (int[]) get(board, "kind");
      int a = -1, b = -1;
      // a is the first free tile, b the first later free tile of a different kind; the loop stops
      // once b is found.
      for (int i = 0; i < Board.TILES && b < 0; ++i) {
         if (Board.isFree(kind, i) && a < 0) {
            a = i;
         } else if (Board.isFree(kind, i) && kind[i] != kind[a]) {
            b = i;
         }
      }
      choose(a);
      choose(b);
      assertEquals(text("noMatchText"), get(board, "notice"));
      assertEquals(b, get(board, "selected"));
      assertEquals(80, tiles());
      choose(b);
      assertEquals(-1, get(board, "selected"));

      int pair = (Integer) call(board, "findPair");
      // Both tiles of the found pair are given kind 5 through the array read from the board.
      kind[pair / Board.TILES] = kind[pair % Board.TILES] = 5;
      choose(pair / Board.TILES);
      choose(pair % Board.TILES);
      assertEquals(78, tiles());

      key(STAR);
      assertTrue((Integer) get(board, "hintA") >= 0);
      key(POUND);
      assertEquals(text("shuffledText"), get(board, "notice"));
      assertEquals(78, tiles());

      pair = (Integer) call(board, "findPair");
      kind = (int[]) get(board, "kind");
      kind[pair / Board.TILES] = kind[pair % Board.TILES] = Board.FIRST_POWER + 1;
      choose(pair / Board.TILES);
      choose(pair % Board.TILES);
      assertTrue("freeze", (Integer) get(board, "frozen") > 0);

      kind = (int[]) get(board, "kind");
      Arrays.fill(kind, -1);
      kind[Board.index(0, 0, 0)] = kind[Board.index(7, 0, 0)] = 5;
      choose(Board.index(0, 0, 0));
      choose(Board.index(7, 0, 0));
      assertEquals("level complete", text("levelCompleteText") + " " + text("blingLabel") + '\u00b8' + 540, get(board, "notice"));
      waitUntil("the second level", 5000, () -> (Integer) get(board, "stage") == 1 && tiles() == 80);

      set(board, "timeLeft", 1);
      // With 1 ms left the clock runs out on its own and the game moves to the bling screen.
      waitFor("the bling won", 0, 1, 7);
      press(SELECT);
      waitFor("the result", 0, 1, 17);
      // elapsedTime is a long; the score table holds it as an int.
      played = (int) (long) (Long) get(board, "elapsedTime");
      assertEquals(played, ((int[]) get(type("garletix.GameScreen"), "scoreValues"))[0]);
      assertEquals(540, ((int[]) get(type("garletix.GameScreen"), "scoreDetails"))[0]);
      // The server got a score line: game name, a number, play time and the 540 earned.
      assertTrue(server.scores.get(0), server.scores.get(0).matches("mahjong \\d+ " + played + " 540"));
   }

   @Test
   public void c_theHighScoresShowTheGameThenExitAsksAndEnds() {
      press(BACK);
      waitFor("the main menu", 0, 1, 2);
      for (int i = 0; i < 6; ++i) {
         key(DOWN);
      }
      press(SELECT);
      waitFor("more", 0, 1, 30);
      for (int i = 0; i < 3; ++i) {
         key(DOWN);
      }
      press(SELECT);
      waitFor("the high scores", 0, 1, 37);
      String shown = "/";
      // Rows of the second list in the scene's draw list; only rows whose data is a String[] are
      // joined, each cell between slashes.
      for (Object row : (Vector<?>) get(((Vector<?>) get(get(scene(), "drawList"), "items")).elementAt(1), "items")) {
         if (get(row, "data") instanceof String[]) {
            shown += String.join("/", (String[]) get(row, "data")) + "/";
         }
      }
      // The row for this game: rank 1, the play time, and 540 after the same character as in the
      // level notice, padded to widths 4, 8 and 8.
      assertTrue(shown, shown.contains("/" + text("headerText") + "/" + String.format("%4s%8s%8s", 1, played, "\u00b8" + 540) + "/"));
      press(BACK);
      waitFor("more", 0, 1, 30);
      press(BACK);
      waitFor("the main menu", 0, 1, 2);
      press(BACK);
      waitFor("exit?", 0, 1, 12);
      // Taken before the confirming press so the wait can tell when a different MIDlet, or none,
      // is current.
      Object midlet = MIDletBridge.getCurrentMIDlet();
      press(SELECT);
      waitUntil("the MIDlet ended", 10000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
   }
}
