/*
 * Adapts one Board to the host screen's RegistrationForm callbacks. enter creates and starts a
 * fresh Board, and update forwards the pending key and ticks the board each frame. The getters and
 * buildStatusText turn the board's level, score, bonus and elapsed time into end-of-game values
 * and text. The finished flag becomes true once isLoaded sees the board report finished, and
 * unloadResources clears it again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import garletix.PrizeClient;
import garletix.SoundPlayer;
import garletix.GameUtil;

public final class GameScreen implements RegistrationForm {
   Board game;
   boolean finished = false;

   public final boolean update() {
      if (garletix.GameScreen.keyState != 0) {
         this.game.keyPressed(garletix.GameScreen.keyState);
         // Clearing the keys after forwarding them stops one press from being handled again on
         // later ticks.
         garletix.GameScreen.clearKeys();
      }

      this.game.update();
      if (this.game.gameOver) {
         garletix.GameScreen.setSoftLabels("", "");
      }

      return !this.game.gameOver;
   }

   public final void paint(Graphics g) {
      this.game.paint(g);
   }

   public final void enter() {
      garletix.GameScreen.tickRate = 60;
      this.game = new Board();
      this.game.start();
   }

   public final void unloadResources(boolean suspendGame) {
      if (suspendGame) {
         this.game.suspend();
      }

      SoundPlayer.stopAll();
      this.finished = false;
   }

   public final void reset() {
      // a new game starts in isLoaded, when its level script has come
   }

   public final boolean isLoaded() {
      // Every poll made while the board reports finished calls finish again, and finished stays
      // true until unloadResources clears it.
      if (this.game.isFinished()) {
         this.game.finish();
         this.finished = true;
      }

      return this.finished;
   }

   public final int getResult() {
      return this.game.level;
   }

   public final int getLevel() {
      return this.game.score + this.game.bonus;
   }

   public final int getTotal() {
      return (int)this.game.elapsedTime;
   }

   public final String[] buildTable(int[] scores, int[] prizes) {
      String[] lines = new String[scores.length + 1];
      lines[0] = TextTable.headerText;

      for(int rank = 0; rank < scores.length; ++rank) {
         if (scores[rank] >= 0) {
            lines[rank + 1] = GameUtil.padLeft("" + (rank + 1), 4) + GameUtil.padLeft("" + scores[rank], 8) + GameUtil.padLeft('\u00b8' + String.valueOf(prizes[rank]), 8);
         } else {
            lines[rank + 1] = GameUtil.padLeft("" + (rank + 1), 4) + GameUtil.padLeft("-", 8) + GameUtil.padLeft("-", 8);
         }
      }

      return lines;
   }

   public final void loadQuizText() {
      if (PrizeClient.offlineMode) {
         PrizeClient.enqueue(1, "120000:110000:100000:90000:85000:80000:70000^800:540:2000:1080:800:1620:800:2700:800:4320:1500:5400:800:8100:1000:10800^0:0:4:4:4:4:4:4^4:4:4:4:4:0:4:4^0:2,270:0:2,270:0:0:0:2,270^2,5:0:2,5:2,5:2,5:2,5:2,5:0^0:0:2,5:2,5:0:2,5:2,5:0^2,5:2,5:2,5:2,5:2,5:2,5:2,5:2,5");
      }

   }

   public final boolean loadImages() {
      this.game.step();
      return false;
   }

   public final String buildStatusText() {
      int total = this.getLevel();
      int elapsed = this.getTotal();
      String status;
      String text;
      // getResult returns the board's level, so level 2 chooses the game-complete text. Otherwise
      // a zero score plus bonus means game over.
      if (this.getResult() == 2) {
         status = TextTable.gameCompleteText;
      } else if (total == 0) {
         status = TextTable.gameOverText;
      } else {
         status = TextTable.wellDoneText;
      }

      text = status;
      if (elapsed >= 0) {
         text = status + "|" + elapsed + " " + TextTable.secondsPlayedText;
      }

      text = text + TextTable.blingWonText + '\u00b8' + total;
      return text;
   }

   public final String flushLog() {
      return this.game.message;
   }

   public final void setPaused(boolean paused) {
      // game stays null until enter runs, so a pause before the first game does nothing. Pausing
      // mutes the board and resuming unmutes it.
      if (this.game != null) {
         this.game.setSound(!paused);
      }

   }
}
