package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garletix.BitmapFont;
import garletix.GameUtil;
import garletix.PrizeClient;
import garletix.SoundPlayer;

/*
 * The game: tiles stand in three layers of a pyramid; two identical tiles that are
 * free (nothing on top, open on the left or the right) are taken away as a pair,
 * against the clock of each level. The levels come from the queued level script:
 * groups separated by '^', each with one ':' entry a level (the second group two):
 *   1 time limit (ms)        2 time added per match (ms) : bling for clearing the level
 *   3 hint cost (s)          4 shuffle cost (s)
 *   5-8 fire, freeze, hourglass, instant bank: "0" or "pairs,value" (value: bling for
 *       the burnt pair, seconds frozen, seconds added, bling banked)
 */
final class Board {
   static final int COLS = 8, ROWS = 6, LAYERS = 3, TILES = COLS * ROWS * LAYERS;
   static final int KINDS = 43, FIRST_POWER = KINDS - 4;
   static final int LOW_TIME = 15000, PAUSE = 2500;
   static int soundFormat;
   static int tileWidth;
   static int tileHeight;
   static Image[] images;
   static SoundPlayer[] sounds;
   static int originX;
   static int originY;

   int[] kind = new int[TILES];
   int[][][] script;
   int stage;
   int timeLeft;
   int frozen;
   boolean lowTime;
   int delay;
   boolean done;
   int selected;
   int hintA = -1;
   int hintB = -1;
   int cursorCol;
   int cursorRow;
   int matches;
   long playedMs;
   long lastTime;
   String notice;
   int noticeTime;
   boolean sound = true;
   Vector effects = new Vector();
   String levelScript;

   // what the listener reads: level is how the game ended (0 time up, 1 quit, 2 every level
   // cleared), score the bling of the last level cleared, bonus the bling banked on the way
   boolean gameOver;
   int level;
   int score;
   int bonus;
   long elapsedTime;
   String message = "";

   /** Sets the tile size for the screen-size class (0 small, 1 medium, 2 large). */
   static void configure(int sizeClass) {
      tileWidth = 12 + 6 * sizeClass;
      tileHeight = 16 + 8 * sizeClass;
   }

   /** Places the board on the screen. */
   final void start() {
      originX = (garletix.GameScreen.screenWidth - COLS * tileWidth >> 1) + LAYERS;
      originY = garletix.GameScreen.screenHeight - ROWS * tileHeight - 20;
   }

   /** Loads the pictures and sounds that suspend() released. */
   final void step() {
      if (images != null) {
         return;
      }
      images = new Image[GameResources.firstTileId + KINDS];
      for (int id = GameResources.imageAsterisk; id < images.length; ++id) {
         images[id] = GameResources.loadImage(id);
      }
      sounds = new SoundPlayer[GameResources.resourceCount];
      for (int id = GameResources.midGameComplete; id < sounds.length; ++id) {
         // MIDI tunes, then the effects: AMR, or else a MIDI select and WAV
         int mime = id < GameResources.soundSelect ? 1 : soundFormat == 0 ? 4 : id == GameResources.soundSelect ? 1 : 0;
         sounds[id] = GameResources.createPlayer(id, mime);
      }
   }

   final void suspend() {
      images = null;
      sounds = null;
      SoundPlayer.stopAll();
   }

   /** True once the level script for a new game has come. */
   final boolean isFinished() {
      if (this.levelScript == null) {
         this.levelScript = PrizeClient.takeQueued(1);
      }
      return this.levelScript != null;
   }

   /** Starts a new game on the level script that came. */
   final void finish() {
      String[] groups = split(this.levelScript, '^');
      this.levelScript = null;
      this.script = new int[groups.length][][];
      for (int group = 0; group < groups.length; ++group) {
         // the second group holds two entries a level, the others one
         String[] entries = split(groups[group], ':');
         int step = group == 1 ? 2 : 1;
         this.script[group] = new int[entries.length / step][2];
         for (int entry = 0; entry < entries.length; ++entry) {
            String[] values = split(entries[entry], ',');
            for (int value = 0; value < values.length; ++value) {
               this.script[group][entry / step][entry % step + value] = Integer.parseInt(values[value]);
            }
         }
      }
      this.gameOver = false;
      this.level = this.score = this.bonus = this.matches = 0;
      this.playedMs = this.elapsedTime = 0;
      this.message = "";
      garletix.GameScreen.setSoftLabels(TextTable.quitLabel, "");
      this.newLevel(0);
   }

   /** The entry of a level in a group of the script (counted from 0); the last entry serves the levels beyond. */
   final int param(int group, int stage, int half) {
      int[][] entries = this.script[group];
      return entries[Math.min(stage, entries.length - 1)][half];
   }

   final void newLevel(int stage) {
      this.stage = stage;
      this.timeLeft = this.param(0, stage, 0);
      this.frozen = this.delay = 0;
      this.lowTime = this.done = false;
      this.selected = this.hintA = this.hintB = -1;
      int[] pairs = new int[this.tileCount(true) / 2];
      int next = 0;
      for (int power = 0; power < 4; ++power) {
         for (int n = this.param(4 + power, stage, 0); n > 0 && next < pairs.length; --n) {
            pairs[next++] = FIRST_POWER + power;
         }
      }
      while (next < pairs.length) {
         pairs[next++] = GameUtil.nextRandom(FIRST_POWER);
      }
      this.deal(pairs);
      this.cursorCol = COLS / 2;
      this.cursorRow = ROWS / 2;
      this.lastTime = System.currentTimeMillis();
      this.show(TextTable.levelLabel + (stage + 1) + ": " + TextTable.goalText);
   }

   /** Counts the tiles on the board; with layout set, first fills every place of the layout. */
   final int tileCount(boolean layout) {
      int count = 0;
      for (int i = 0; i < TILES; ++i) {
         int c = i % COLS, r = i / COLS % ROWS, l = i / (COLS * ROWS);
         if (layout) {
            this.kind[i] = c >= l && c < COLS - l && r >= l && r < ROWS - l ? 0 : -1;
         }
         if (this.kind[i] >= 0) {
            ++count;
         }
      }
      return count;
   }

   static int index(int col, int row, int layer) {
      return (layer * ROWS + row) * COLS + col;
   }

   /** A tile is free when nothing lies on it and its left or its right neighbour is gone. */
   static boolean isFree(int[] kinds, int i) {
      int c = i % COLS, l = i / (COLS * ROWS);
      if (kinds[i] < 0 || l + 1 < LAYERS && kinds[i + COLS * ROWS] >= 0) {
         return false;
      }
      return c == 0 || kinds[i - 1] < 0 || c == COLS - 1 || kinds[i + 1] < 0;
   }

   /**
    * Gives the tiles on the board the kinds of the pairs again, so that they can all be
    * taken away: each pair is laid on two tiles that are free once the pairs laid before
    * are gone, so taking the pairs away in that order clears the board. Kept as it was if
    * no such order is found.
    */
   final boolean deal(int[] pairs) {
      for (int attempt = 0; attempt < 50; ++attempt) {
         int[] left = new int[TILES];
         int[] dealt = new int[TILES];
         int[] free = new int[TILES];
         System.arraycopy(this.kind, 0, left, 0, TILES);
         System.arraycopy(this.kind, 0, dealt, 0, TILES);
         int pair = 0;
         for (; pair < pairs.length; ++pair) {
            int count = 0;
            for (int i = 0; i < TILES; ++i) {
               if (isFree(left, i)) {
                  free[count++] = i;
               }
            }
            if (count < 2) {
               break;
            }
            int a = GameUtil.nextRandom(count);
            int b = GameUtil.nextRandom(count - 1);
            b = free[b >= a ? b + 1 : b];
            a = free[a];
            dealt[a] = dealt[b] = pairs[pair];
            left[a] = left[b] = -1;
         }
         if (pair == pairs.length) {
            this.kind = dealt;
            return true;
         }
      }
      return false;
   }

   /** Finds two free tiles of one kind for the hint; -1 when there are none. */
   final int findPair() {
      for (int a = 0; a < TILES; ++a) {
         if (isFree(this.kind, a)) {
            for (int b = a + 1; b < TILES; ++b) {
               if (this.kind[b] == this.kind[a] && isFree(this.kind, b)) {
                  return a * TILES + b;
               }
            }
         }
      }
      return -1;
   }

   /** Deals the tiles left again, each pair staying a pair. */
   final void shuffle() {
      int[] counts = new int[KINDS];
      int[] pairs = new int[this.tileCount(false) / 2];
      int next = 0;
      for (int i = 0; i < TILES; ++i) {
         if (this.kind[i] >= 0 && ++counts[this.kind[i]] % 2 == 0) {
            pairs[next++] = this.kind[i];
         }
      }
      this.deal(pairs);
      this.selected = this.hintA = this.hintB = -1;
   }

   final int top(int col, int row) {
      for (int l = LAYERS - 1; l >= 0; --l) {
         if (this.kind[index(col, row, l)] >= 0) {
            return index(col, row, l);
         }
      }
      return -1;
   }

   final void keyPressed(int key) {
      if (this.delay > 0) {
         return;
      }
      if (key == 1 || key == 2 || key == 4 || key == 8) {
         int dc = key == 1 ? -1 : key == 2 ? 1 : 0, dr = key == 4 ? -1 : key == 8 ? 1 : 0;
         for (int c = this.cursorCol + dc, r = this.cursorRow + dr; c >= 0 && c < COLS && r >= 0 && r < ROWS; c += dc, r += dr) {
            if (this.top(c, r) >= 0) {
               this.cursorCol = c;
               this.cursorRow = r;
               return;
            }
         }
      } else if (key == 32) {
         this.choose(this.top(this.cursorCol, this.cursorRow));
      } else if (key == 65536) {
         int pair = this.findPair();
         this.timeLeft -= this.param(2, this.stage, 0) * 1000;
         if (pair < 0) {
            this.show(TextTable.noPairsText);
            this.reshuffle();
         } else {
            this.hintA = pair / TILES;
            this.hintB = pair % TILES;
            this.show(TextTable.pairHintText);
            this.play(GameResources.midHint);
         }
      } else if (key == 131072) {
         this.timeLeft -= this.param(3, this.stage, 0) * 1000;
         this.show(TextTable.shuffledText);
         this.reshuffle();
      } else if (key == 16) {
         this.level = 1;
         this.record();
         this.gameOver = true;
      }
   }

   /** The player chooses a tile: the first of a pair, or its match. */
   final void choose(int tile) {
      if (tile < 0) {
         return;
      }
      if (!isFree(this.kind, tile)) {
         this.show(TextTable.tileNotFreeText);
         this.play(GameResources.soundSelectIv);
      } else if (this.selected < 0 || this.selected == tile) {
         this.selected = this.selected == tile ? -1 : tile;
         this.play(GameResources.soundSelect);
      } else if (this.kind[this.selected] != this.kind[tile]) {
         this.show(TextTable.noMatchText);
         this.selected = tile;
         this.play(GameResources.soundSelectIv);
      } else {
         int power = this.kind[tile] - FIRST_POWER;
         this.take(this.selected, tile);
         this.timeLeft += this.param(1, this.stage, 0);
         this.show(TextTable.matchText);
         this.play(GameResources.midMatch);
         if (power == 0) {
            int pair = this.findPair();
            if (pair >= 0) {
               this.take(pair / TILES, pair % TILES);
               this.bonus += this.param(4, this.stage, 1);
            }
            this.powerUp(TextTable.fireText, GameResources.soundFire);
         } else if (power == 1) {
            this.frozen += this.param(5, this.stage, 1) * 1000;
            this.powerUp(TextTable.freezeText, GameResources.soundFreeze);
         } else if (power == 2) {
            this.timeLeft += this.param(6, this.stage, 1) * 1000;
            this.powerUp(TextTable.hourglassText, GameResources.soundHourglass);
         } else if (power == 3) {
            this.bonus += this.param(7, this.stage, 1);
            this.spray(garletix.GameScreen.screenWidth >> 1, garletix.GameScreen.screenHeight >> 1);
            this.powerUp(TextTable.bankText, GameResources.soundInstantBank);
         }
         if (this.tileCount(false) == 0) {
            this.levelComplete();
         } else if (this.findPair() < 0) {
            this.show(TextTable.noPairsText);
            this.reshuffle();
         }
      }
   }

   final void powerUp(String text, int sound) {
      this.show(text);
      this.play(sound);
   }

   final void take(int a, int b) {
      for (int i = 0; i < 2; ++i) {
         int tile = i == 0 ? a : b;
         SparkEffect spark = new SparkEffect();
         spark.initLineBurst(0xFFFF80, 0xFF8000);
         spark.initStarBurst(this.tileX(tile) + (tileWidth >> 1), this.tileY(tile) + (tileHeight >> 1));
         this.effects.addElement(spark);
         this.kind[tile] = -1;
      }
      this.selected = this.hintA = this.hintB = -1;
      ++this.matches;
   }

   final void reshuffle() {
      this.shuffle();
      this.play(GameResources.midShuffle);
   }

   final void levelComplete() {
      this.score = this.param(1, this.stage, 1);
      this.spray(garletix.GameScreen.screenWidth >> 1, garletix.GameScreen.screenHeight >> 1);
      this.delay = PAUSE;
      if (this.stage + 1 >= this.script[2].length) {
         this.level = 2;
         this.end(TextTable.allClearedText, GameResources.midGameComplete);
      } else {
         this.show(TextTable.levelCompleteText + " " + TextTable.blingLabel + '\u00b8' + this.score);
         this.play(GameResources.midLevelComplete);
      }
   }

   final void end(String text, int sound) {
      this.done = true;
      this.delay = PAUSE;
      this.record();
      this.show(text);
      this.play(sound);
   }

   final void record() {
      this.message = (this.stage + 1) + "|" + this.matches;
   }

   final void spray(int x, int y) {
      if (images != null) {
         SparkEffect spark = new SparkEffect();
         spark.initImageBurst(images[GameResources.imageBling]);
         spark.initSpray(x, y);
         this.effects.addElement(spark);
      }
   }

   final void show(String text) {
      this.notice = text;
      this.noticeTime = PAUSE;
   }

   final void play(int id) {
      if (this.sound && sounds != null) {
         garletix.GameScreen.playSound(sounds[id]);
      }
   }

   final void setSound(boolean enabled) {
      this.sound = enabled;
   }

   final void update() {
      long now = System.currentTimeMillis();
      // a game that was not updated (paused, hidden) does not lose the time between
      int dt = (int)Math.max(0, Math.min(now - this.lastTime, 200));
      this.lastTime = now;
      for (int i = this.effects.size() - 1; i >= 0; --i) {
         if (!((SparkEffect)this.effects.elementAt(i)).update()) {
            this.effects.removeElementAt(i);
         }
      }
      this.noticeTime -= dt;
      if (this.delay > 0) {
         if ((this.delay -= dt) <= 0) {
            if (this.done) {
               this.gameOver = true;
            } else {
               this.newLevel(this.stage + 1);
            }
         }
         return;
      }
      this.playedMs += dt;
      this.elapsedTime = this.playedMs / 1000;
      if (this.frozen > 0) {
         this.frozen = Math.max(0, this.frozen - dt);
      } else {
         this.timeLeft -= dt;
      }
      if (!this.lowTime && this.timeLeft < LOW_TIME) {
         this.lowTime = true;
         this.show(TextTable.hurryText);
         this.play(GameResources.soundTimeLow);
      }
      if (this.timeLeft <= 0) {
         this.timeLeft = 0;
         this.level = 0;
         this.end(TextTable.timeUpText, GameResources.midTimeUp);
      }
   }

   final int tileX(int tile) {
      int l = tile / (COLS * ROWS);
      return originX + tile % COLS * tileWidth - 3 * l;
   }

   final int tileY(int tile) {
      int l = tile / (COLS * ROWS);
      return originY + tile / COLS % ROWS * tileHeight - 3 * l;
   }

   final void paint(Graphics g) {
      int width = garletix.GameScreen.screenWidth, height = garletix.GameScreen.screenHeight;
      BitmapFont font = garletix.GameScreen.smallFont;
      int line = font.getLineHeight() + 2;
      g.setColor(0x8FBC8F);
      g.fillRect(0, 0, width, height);
      Image dragon = images[GameResources.imageDragon];
      g.drawImage(dragon, width - dragon.getWidth() >> 1, this.tileY(index(0, ROWS / 2, 0)) - (dragon.getHeight() >> 1), 20);
      int cursor = this.top(this.cursorCol, this.cursorRow);
      boolean blink = (this.playedMs / 300 & 1) == 0;
      for (int tile = 0; tile < TILES; ++tile) {
         if (this.kind[tile] >= 0) {
            int x = this.tileX(tile), y = this.tileY(tile);
            g.drawImage(images[GameResources.imageBlank], x, y, 20);
            g.setColor(0x404040);
            g.drawRect(x, y, tileWidth - 1, tileHeight - 1);
            Image face = images[GameResources.firstTileId + this.kind[tile]];
            g.drawImage(face, x + (tileWidth - face.getWidth() >> 1), y + (tileHeight - face.getHeight() >> 1), 20);
            int color = tile == this.selected ? 0xFFFF00 : (tile == this.hintA || tile == this.hintB) && blink ? 0x00FFFF : tile == cursor ? 0xFF0000 : -1;
            if (color >= 0) {
               g.setColor(color);
               g.drawRect(x, y, tileWidth - 1, tileHeight - 1);
               g.drawRect(x + 1, y + 1, tileWidth - 3, tileHeight - 3);
            }
         }
      }
      for (int i = 0; i < this.effects.size(); ++i) {
         ((SparkEffect)this.effects.elementAt(i)).draw(g);
      }
      int limit = Math.max(this.param(0, this.stage, 0), this.timeLeft);
      g.setColor(this.lowTime ? 0xFF0000 : this.frozen > 0 ? 0x80C0FF : 0xFFFF00);
      g.fillRect(2, 2 * line, (width - 4) * this.timeLeft / limit, 4);
      int seconds = (this.timeLeft + 999) / 1000;
      font.drawString(g, 2, 2, TextTable.levelLabel + (this.stage + 1), 0);
      font.drawString(g, width - 2, 2, this.frozen > 0 ? TextTable.frozenLabel : TextTable.timeLabel + seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60, 2);
      font.drawString(g, 2, line, TextTable.blingLabel + '\u00b8' + (this.score + this.bonus), 0);
      Image star = images[GameResources.imageAsterisk], pound = images[GameResources.imagePoundKey];
      g.drawImage(star, 2, height - 16, 20);
      font.drawString(g, 4 + star.getWidth(), height - 15, TextTable.hintLabel, 0);
      g.drawImage(pound, width - 2 - pound.getWidth(), height - 16, 20);
      font.drawString(g, width - 4 - pound.getWidth(), height - 15, TextTable.shuffleLabel, 2);
      if (this.noticeTime > 0) {
         font.drawString(g, width >> 1, 2 * line + 8, this.notice, 1);
      }
   }

   static String[] split(String text, char separator) {
      Vector parts = new Vector();
      int from = 0;
      for (int at; (at = text.indexOf(separator, from)) >= 0; from = at + 1) {
         parts.addElement(text.substring(from, at));
      }
      parts.addElement(text.substring(from));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }
}
