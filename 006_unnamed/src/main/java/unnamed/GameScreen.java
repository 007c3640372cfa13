package unnamed;

import javax.microedition.lcdui.Graphics;

import garletix.Contest;
import garletix.Engine;
import garletix.Sound;
import garletix.Util;

public final class GameScreen {
   Board game;
   boolean finished = false;

   public final boolean update() {
      if (Engine.pendingKey != 0) {
         this.game.keyPressed(Engine.pendingKey);
         Engine.clearKey();
      }

      this.game.update();
      if (this.game.gameOver) {
         Engine.finish("", "");
      }

      return !this.game.gameOver;
   }

   public final void paint(Graphics g) {
      this.game.paint(g);
   }

   public final void start() {
      Engine.tickRate = 60;
      this.game = new Board();
      this.game.start();
   }

   public final void onSuspend(boolean suspendGame) {
      if (suspendGame) {
         this.game.suspend();
      }

      Sound.stopAll();
      this.finished = false;
   }

   public final boolean advance() {
      if (this.game.isFinished()) {
         this.game.finish();
         this.finished = true;
      }

      return this.finished;
   }

   public final int getLevel() {
      return this.game.level;
   }

   public final int getTimeLeft() {
      return this.game.score + this.game.bonus;
   }

   public final int getElapsed() {
      return (int)this.game.elapsedTime;
   }

   public final String[] buildScoreLines(int[] scores, int[] prizes) {
      String[] lines = new String[scores.length + 1];
      lines[0] = TextTable.headerText;

      for(int rank = 0; rank < scores.length; ++rank) {
         if (scores[rank] >= 0) {
            lines[rank + 1] = Util.pad("" + (rank + 1), 4) + Util.pad("" + scores[rank], 8) + Util.pad('\u00b8' + String.valueOf(prizes[rank]), 8);
         } else {
            lines[rank + 1] = Util.pad("" + (rank + 1), 4) + Util.pad("-", 8) + Util.pad("-", 8);
         }
      }

      return lines;
   }

   public final void loadLevelScript() {
      if (Contest.enabled) {
         Contest.configure(1, "120000:110000:100000:90000:85000:80000:70000^800:540:2000:1080:800:1620:800:2700:800:4320:1500:5400:800:8100:1000:10800^0:0:4:4:4:4:4:4^4:4:4:4:4:0:4:4^0:2,270:0:2,270:0:0:0:2,270^2,5:0:2,5:2,5:2,5:2,5:2,5:0^0:0:2,5:2,5:0:2,5:2,5:0^2,5:2,5:2,5:2,5:2,5:2,5:2,5:2,5");
      }

   }

   public final boolean tick() {
      this.game.step();
      return false;
   }

   public final String getStatusText() {
      int total = this.getTimeLeft();
      int elapsed = this.getElapsed();
      String status;
      String text;
      if (this.getLevel() == 2) {
         status = TextTable.statusTextAlt;
      } else if (total == 0) {
         status = TextTable.statusTextDone;
      } else {
         status = TextTable.statusTextOther;
      }

      text = status;
      if (elapsed >= 0) {
         text = status + "|" + elapsed + " " + TextTable.scoreSeparator;
      }

      text = text + TextTable.scoreTail + '\u00b8' + total;
      return text;
   }

   public final String getMessage() {
      return this.game.message;
   }

   public final void setSoundEnabled(boolean enabled) {
      if (this.game != null) {
         this.game.setSound(enabled);
      }

   }
}
