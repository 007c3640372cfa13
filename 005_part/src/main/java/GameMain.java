/*
 * Shared static resources and helpers for the game: indices into the loaded text lines, lazily
 * loaded image and sound caches, the bitmap fonts, clip-stack drawing, word wrapping and
 * record-store persistence. loadTextSection reads a text resource once into textBuffer and fills
 * textLines. getTextLine then indexes those lines with the TXT_ constants that the static block
 * assigns. run builds the menu UI and, on its first call only, slices image strips into frameSetA,
 * frameSetB and frameSetC before it sets assetsLoaded. drawFrame depends on pushClip and popClip
 * sharing four parallel stacks, so every push must be matched by one pop on the same Graphics.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameMain implements Runnable {
   /**
    * Each TXT_ constant is an index for getTextLine, taken from slotCounter in the static block in
    * declaration order. Some slots are stepped over, so the numbers are not contiguous.
    */
   static final int TXT_TERMS;
   static final int TXT_RULES;
   static final int TXT_ABOUT;
   static final int TXT_HELP;
   static final int TXT_INFO;
   static final int TXT_STATUS_LINES;
   static final int TXT_NOTES;
   static final int TXT_LOGIN_LINES;
   static final int TXT_EXIT;
   static final int TXT_ACCEPT;
   static final int TXT_CONTINUE;
   static final int TXT_OK;
   static final int TXT_RETRY;
   static final int TXT_SENDING;
   static final int TXT_PLEASE_WAIT;
   static final int TXT_BAD_NUMBER;
   static final int TXT_NUMBER_REQUIRED;
   static final int TXT_LOGIN_FAILED;
   static final int TXT_RATE_LIMITED;
   static final int TXT_PURCHASE_SENT;
   static final int TXT_NO_TOKEN_OFFERS;
   static final int TXT_NUMBER_PROMPT;
   static final int TXT_NUMBER_HINT;
   static final int TXT_ERROR_CODE;
   static final int TXT_ERROR_DEFAULT;
   static final int TXT_ERROR_5XX;
   static final int TXT_ERROR_501;
   static final int TXT_GAME_NAME;
   static final int TXT_MENU_PLEASE_WAIT;
   static final int TXT_EXIT_QUESTION;
   static final int TXT_ON;
   static final int TXT_OFF;
   static final int TXT_SOUND_EFFECTS;
   static final int TXT_MUSIC;
   static final int TXT_PLAY;
   static final int TXT_STORE;
   static final int TXT_BUY_TOKENS;
   static final int TXT_HELP_ITEM;
   static final int TXT_SETTINGS;
   static final int TXT_PROFILE;
   static final int TXT_MORE;
   static final int TXT_PLAY_AGAIN;
   static final int TXT_QUIT;
   static final int TXT_TELL_A_FRIEND;
   static final int TXT_INFO_ITEM;
   static final int TXT_ABOUT_ITEM;
   static final int TXT_RULES_ITEM;
   static final int TXT_NO_TOKENS_BUY_NOW;
   static final int TXT_BUY;
   static final int TXT_QUESTION_MARK;
   static final int TXT_THANK_YOU_BOUGHT;
   static final int TXT_HIGH_SCORES;
   static final int TXT_SCORE_COLUMNS;
   static final int TXT_CLEAR_SCORES_QUESTION;
   static final int TXT_ERROR_530;
   static final int TXT_ERROR_601;
   static final int TXT_ERROR_602;
   static final int TXT_ERROR_603;
   static final int TXT_ERROR_604;
   static final int TXT_ERROR_620;
   static final int TXT_ERROR_621;
   static final int TXT_MENU;
   static final int TXT_WELL_DONE;
   static final int TXT_RESULT_SCORE;
   static final int TXT_BLING_WON;
   static final int TXT_GAME_OVER;
   static final int TXT_NEWLINE_PLEASE_WAIT;
   static final int TXT_SELECT;
   static final int TXT_OK_KEY;
   static final int TXT_MENU_ITEM;
   static final int TXT_EXIT_KEY;
   static final int TXT_EXIT_ITEM;
   static final int TXT_BACK;
   static final int TXT_BACK_ITEM;
   static final int TXT_CANCEL;
   static final int TXT_YES;
   static final int TXT_NO;
   static final int TXT_ERROR_622;
   static final int TXT_EXTRA_LIFE;
   static final int TXT_ERROR_651;
   static final int TXT_LAUNCH;
   static final int TXT_RETRY_KEY;
   static final int TXT_CLEAR;
   static final int TXT_POINTS;
   static final int TXT_CASH_OUT;
   static final int TXT_BLING_NOW;
   static final int TXT_ERROR_701;
   static final int TXT_YOU_WON;
   static final int TXT_LIVES;
   static final int TXT_SCORE;
   static final int TXT_PRIZE;
   static final int TXT_NEXT_PRIZE;
   static final int TXT_NEXT_LEVEL_AT;
   static final int TXT_MULTIPLIER;
   static final int TXT_ROLL_AGAIN;
   static final int TXT_LEAVE_WITHOUT_PRIZE;
   static final int TXT_ERROR_702;
   static final int TXT_SENDING_SCORE;
   static final int TXT_SENDING_RESULT;
   static String[] textTable01;
   static String[] textTable02;
   static String[] textTable03;
   static String[] textTable04;
   static String[] textTable05;
   static String[] textTable06;
   static String[] textTable07;
   static String[] textTable08;
   // Lines of the language section that the slot counter steps over (strs.txt holds them at these indices).
   static final int messagePrefixLine = 33, messageSuffixLine = 98;
   /**
    * Starts at 25, so TXT_TERMS is 25. After the static block it stands at 129, one past
    * TXT_SENDING_RESULT.
    */
   static int slotCounter = 25;
   static final String[] imagePaths;
   static Image[] imageCache;
   static final String[] soundPaths;
   static AudioPlayer[] soundCache;
   static final int[] soundLoops;
   /**
    * Filled by loadTextSection and read by getTextLine; it stays null until the first load.
    */
   static Vector textLines;
   /**
    * Raw bytes of the text resource, kept between loads until releaseTextBuffer drops them.
    */
   static byte[] textBuffer;
   /**
    * Each entry is the sum of the frameWidths before it; for example, 57 = 20 + 20 + 17.
    */
   static final int[] charOffsets;
   static final int[] frameWidths;
   static Image[] frameSetA;
   static Image[] frameSetB;
   static Image[] frameSetC;
   static BitmapFont font;
   static BitmapFont activeFont;
   static BitmapFont headerFont;
   static BitmapFont footerFont;
   /**
    * Set at the end of run, after the frame arrays are filled.
    */
   static boolean assetsLoaded = false;
   static boolean gameRunning = false;
   static boolean firstRun = true;
   /**
    * One stack per clip field; pushClip and popClip always add to or remove from all four
    * together.
    */
   static Vector clipXStack = new Vector();
   static Vector clipYStack = new Vector();
   static Vector clipWidthStack = new Vector();
   static Vector clipHeightStack = new Vector();

   // Sections end with a "~" followed by a line break; only lines of the requested section are collected.
   static void loadTextSection(String path, int section, boolean reset) {
      // The file is read only once, into a fixed 33000-byte array. Later calls reuse that array,
      // so path matters only on the first call after start-up or after releaseTextBuffer. Bytes
      // past the file's end stay zero.
      if(textBuffer == null) {
         textBuffer = readResourceBytes(path, 33000);
      }

      // With reset false, the section's lines are appended after those already held, so indices
      // continue from the previous section.
      if(reset) {
         textLines = new Vector();
      }

      int lineStart = 0;
      int sectionIndex = 0;

      int pos;
      int value;
      for(pos = 0; pos < textBuffer.length; ++pos) {
         // Converts the signed byte to 0-255 so that the high marker value 182 can match.
         value = textBuffer[pos] < 0?256 + textBuffer[pos]:textBuffer[pos];
         if(value == 126) {
            // A tilde counts as a section end only when a CR or LF follows it. Once the count
            // passes the requested section the scan stops. The inner loop skips every following CR
            // and LF so that the next line starts on real text.
            if(pos < textBuffer.length - 1 && (textBuffer[pos + 1] == 10 || textBuffer[pos + 1] == 13)) {
               ++sectionIndex;
               if(sectionIndex > section) {
                  break;
               }

               while(pos < textBuffer.length - 1 && (textBuffer[pos + 1] == 10 || textBuffer[pos + 1] == 13)) {
                  ++pos;
               }

               lineStart = pos + 1;
            }
         }

         if(sectionIndex == section) {
            String line;
            // byte 182 stands for a line break inside a text line
            if(value == 182) {
               // Rewriting the byte in place means the String built for this line carries a
               // newline, which splitText can later break on.
               textBuffer[pos] = 10;
            } else if(value == 10 || value == 13) {
               // A CR or LF ends the current line, which runs from lineStart up to here.
               line = new String(textBuffer, lineStart, pos - lineStart);
               textLines.addElement(line);
               lineStart = pos + 1;
               // A second break byte right after the first is stepped over, so a CR LF pair yields
               // one line instead of an extra empty one.
               if(pos < textBuffer.length - 1 && textBuffer[pos + 1] == 13 || textBuffer[pos + 1] == 10) {
                  ++lineStart;
                  ++pos;
               }
            }
         }
      }

      // Text after the last line break is added as a final line that runs to the end of the
      // buffer.
      if(pos - 1 > lineStart && sectionIndex == section) {
         String lastLine = new String(textBuffer, lineStart, textBuffer.length - lineStart);
         textLines.addElement(lastLine);
      }

   }

   /**
    * Frees the raw bytes; textLines is kept, and the next loadTextSection reads the file again.
    */
   static void releaseTextBuffer() {
      textBuffer = null;
   }

   static String getTextLine(int index) {
      // An index at or past the end, or no loaded lines, yields an empty string instead of an
      // exception.
      return textLines != null && textLines.size() > index?(String)textLines.elementAt(index):"";
   }

   static void initFonts() {
      // The font image is cut into 16 columns by 14 rows starting at code 32, so its cells cover
      // codes 32 to 255; a 256x224 image gives 16x16 cells. All three font fields refer to this
      // same object, so changing a field on one changes all of them.
      font = new BitmapFont(0, 32, getImage(0).getWidth() / 16, getImage(0).getHeight() / 14, 16);
      activeFont = font;
      headerFont = font;
      footerFont = font;
   }

   /**
    * Images load on first request and are cached. A failed load is swallowed and leaves the slot
    * null, so the caller gets null and the next call tries again. Being synchronized lets
    * concurrent callers share one cache.
    */
   static synchronized Image getImage(int index) {
      if(imageCache == null) {
         imageCache = new Image[imagePaths.length];
      }

      if(imageCache[index] == null) {
         try {
            imageCache[index] = Image.createImage(imagePaths[index]);
         } catch (Exception e) {
            ;
         }
      }

      return imageCache[index];
   }

   /**
    * Sounds are created on first request; each is given its index and the matching soundLoops
    * entry, then cached.
    */
   static synchronized AudioPlayer getSound(int index) {
      if(soundCache == null) {
         soundCache = new AudioPlayer[soundPaths.length];
      }

      if(soundCache[index] == null) {
         soundCache[index] = new AudioPlayer(index, soundLoops[index]);
      }

      return soundCache[index];
   }

   private static byte[] readResourceBytes(String path, int size) {
      // The array always has exactly size bytes; any unread tail stays zero.
      byte[] data = new byte[size];
      InputStream in = null;

      try {
         in = Main.instance.getClass().getResourceAsStream(path);

         int total = 0;
         int read;
         // Reading stops when the array is full or when read returns 0 or -1. A missing resource
         // leaves in null, and the failed read is printed and caught, so an all-zero array is
         // returned.
         while(total < size && (read = in.read(data, total, size - total)) > 0) {
            total += read;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if(in != null) {
            try {
               in.close();
            } catch (Exception closeError) {
               ;
            }
         }
      }

      return data;
   }

   public final void run() {
      // The UI is rebuilt on every call; only the frame slicing below is limited to the first
      // call.
      GameCanvas.menuScreen.buildUi();
      gameRunning = true;
      if(firstRun) {
         firstRun = false;
         frameSetB = new Image[9];
         sliceFramesFixed(frameSetB, getImage(2), 10, 14, 0);
         // The second pass overwrites every slot of the first, because nine steps of width/9 all
         // fall inside the strip. The frames that remain are therefore ninths of the strip at its
         // full height.
         sliceFramesFixed(frameSetB, getImage(2), getImage(2).getWidth() / 9, getImage(2).getHeight(), 0);
         frameSetC = new Image[2];
         // Slot 0 is left empty; only slot 1 holds an image.
         frameSetC[0] = null;
         frameSetC[1] = getImage(4);
         frameSetA = new Image[11];
         // Slices follow frameWidths, so with those widths the frames start at 0, 20, 40 and so
         // on, the same values as charOffsets.
         sliceFramesVariable(frameSetA, getImage(12), frameWidths, getImage(12).getHeight());
         GameCanvas.panelHelp.initialize();
      }

      assetsLoaded = true;
   }

   static void activate(Widget panel) {
      panel.setImageFill(1);
   }

   /**
    * Cuts text at each separator and word-wraps each piece to maxChars. For example, "ab\ncd" with
    * maxChars 10 gives "ab" and "cd".
    */
   public static String[] splitText(String text, int maxChars, String separator, int trim) {
      int start = 0;
      Vector result = new Vector();

      int found;
      do {
         String part;
         if((found = text.indexOf(separator, start)) == -1) {
            part = text.substring(start);
         } else {
            part = text.substring(start, found);
         }

         Vector wrapped = wrapText(part, maxChars, trim);

         for(int i = 0; i < wrapped.size(); ++i) {
            result.addElement(wrapped.elementAt(i));
         }

         start = found + separator.length();
         // A separator at the very end stops the loop, so no empty trailing piece is added.
         if(start >= text.length()) {
            found = -1;
         }
      } while(found != -1);

      String[] lines = new String[result.size()];
      result.copyInto(lines);
      return lines;
   }

   // Breaks text into lines of at most maxChars characters, preferring to break at spaces.
   private static Vector wrapText(String text, int maxChars, int trim) {
      // A limit below 1 yields null instead of a vector.
      if(maxChars < 1) {
         return null;
      } else {
         Vector lines = new Vector(text.length() / maxChars, 1);
         StringBuffer buffer = new StringBuffer(maxChars);

         while(true) {
            if(trim != 0) {
               // Trimming on each pass drops the spaces left at the start of the remainder after a
               // break.
               text = text.trim();
            }

            if(maxChars >= text.length()) {
               lines.addElement(text.substring(0));
               return lines;
            }

            // The text is cut exactly at maxChars when a space sits on either side of that point;
            // otherwise it is cut at the last earlier space. Example: "hello world" with maxChars
            // 8 is cut at index 5, giving "hello" and then "world".
            int breakAt = maxChars;
            if(text.charAt(maxChars - 1) != 32 && text.charAt(maxChars) != 32) {
               breakAt = text.lastIndexOf(32, maxChars - 1);
               // With no usable space, or one only at index 0, the cut is made at maxChars. A cut
               // at 0 would add an empty line and never shorten the text.
               if(breakAt <= 0) {
                  breakAt = maxChars;
               }
            }

            lines.addElement(text.substring(0, breakAt));
            text = text.substring(breakAt);
         }
      }
   }

   /**
    * Copies successive frameWidth-wide pieces of the strip into new mutable images from
    * frames[firstIndex] onward. It stops at the strip's end or once count reaches frames.length.
    */
   private static void sliceFramesFixed(Image[] frames, Image strip, int frameWidth, int frameHeight, int firstIndex) {
      Graphics g = null;
      int stripWidth = strip.getWidth();
      int count = 0;

      for(int x = 0; x < stripWidth; x += frameWidth) {
         if(count >= frames.length) {
            return;
         }

         frames[count + firstIndex] = Image.createImage(frameWidth, frameHeight);
         g = frames[count + firstIndex].getGraphics();
         // Drawing the whole strip at -x with the LEFT and TOP anchor places the piece that starts
         // at x at the frame's origin; the frame's own bounds clip the rest.
         g.drawImage(strip, -x, 0, 4 | 16);
         ++count;
      }

   }

   /**
    * Like sliceFramesFixed, but each frame takes its own width from widths, and the source
    * position advances by that width.
    */
   private static void sliceFramesVariable(Image[] frames, Image strip, int[] widths, int frameHeight) {
      Graphics g = null;
      int x = 0;

      for(int i = 0; i < widths.length; ++i) {
         if(i >= frames.length) {
            return;
         }

         frames[i] = Image.createImage(widths[i], frameHeight);
         g = frames[i].getGraphics();
         g.drawImage(strip, -x, 0, 4 | 16);
         x += widths[i];
      }

   }

   /**
    * Shows the region at (srcX, srcY) of the given size at (x, y): the clip limits drawing to the
    * destination rectangle and the whole image is offset. With src 8,20 drawn at 100,100, the
    * image goes to 92,80.
    */
   public static void drawFrame(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y) {
      pushClip(g, x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, 4 | 16);
      popClip(g);
   }

   // Mixes two RGB colors; percent is the share of the second color.
   static int blendColor(int from, int to, int percent) {
      // Each channel is mixed separately and truncated: 0xFF0000 to 0x0000FF at 50 gives 0x7F007F.
      // A percent of 0 returns from, and 100 returns to.
      int red = (from & 0xFF0000) >> 16;
      int redPart = red * (100 - percent) / 100 + ((to & 0xFF0000) >> 16) * percent / 100 << 16;
      int channel = (from & '\uff00') >> 8;

      int color;
      color = redPart + (channel * (100 - percent) / 100 + ((to & '\uff00') >> 8) * percent / 100 << 8);
      channel = from & 255;
      color += channel * (100 - percent) / 100 + (to & 255) * percent / 100;
      return color;
   }

   // Saves the current clip and narrows it to its intersection with the given rectangle.
   static void pushClip(Graphics g, int x, int y, int width, int height) {
      // The old clip is saved before narrowing, and an empty overlap clamps to zero size. With
      // clip 0,0,240,320 and a rectangle at 230,10 sized 20x10, the result is 230,10 sized 10x10.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      clipXStack.addElement(new Integer(clipX));
      clipYStack.addElement(new Integer(clipY));
      clipWidthStack.addElement(new Integer(clipWidth));
      clipHeightStack.addElement(new Integer(clipHeight));
      int left = Math.max(x, clipX);
      int top = Math.max(y, clipY);
      int newWidth = Math.max(0, Math.min(clipX + clipWidth, x + width) - left);
      int newHeight = Math.max(0, Math.min(clipY + clipHeight, y + height) - top);
      g.setClip(left, top, newWidth, newHeight);
   }

   static void popClip(Graphics g) {
      // Restores the most recently saved clip. Calling this without a matching pushClip throws
      // from lastElement.
      g.setClip(((Integer)clipXStack.lastElement()).intValue(), ((Integer)clipYStack.lastElement()).intValue(), ((Integer)clipWidthStack.lastElement()).intValue(), ((Integer)clipHeightStack.lastElement()).intValue());
      clipXStack.removeElementAt(clipXStack.size() - 1);
      clipYStack.removeElementAt(clipYStack.size() - 1);
      clipWidthStack.removeElementAt(clipWidthStack.size() - 1);
      clipHeightStack.removeElementAt(clipHeightStack.size() - 1);
   }

   /**
    * Opens the store, creating it if it is missing, and reads record id 1. Any failure, including
    * a new store that has no record 1, closes the store and returns null.
    */
   static byte[] loadRecord(String name) {
      RecordStore store = null;

      byte[] record;
      try {
         store = RecordStore.openRecordStore(name, true);
         record = store.getRecord(1);
         store.closeRecordStore();
      } catch (Exception e) {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception closeError) {
               ;
            }
         }

         return null;
      }

      return record;
   }

   /**
    * Overwrites record 1. If that fails on an opened store, the data is added as a new record
    * instead; in a store that has never held a record, that record gets id 1, so loadRecord finds
    * it. Returns false only if opening fails or both writes fail.
    */
   static boolean saveRecord(String name, byte[] data, int offset, int length) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(name, true);
         store.setRecord(1, data, offset, length);
         store.closeRecordStore();
      } catch (Exception e) {
         if(store != null) {
            try {
               store.addRecord(data, offset, length);
               store.closeRecordStore();
               return true;
            } catch (Exception addError) {
               ;
            }
         }

         return false;
      }

      return true;
   }

   static {
      int[] offsets = new int[]{0, 20, 40, 57, 78, 101, 112, 136, 161, 182, 193};
      int[] widths = new int[]{20, 20, 17, 21, 23, 11, 24, 25, 21, 11, 17};

      TXT_TERMS = slotCounter++;
      TXT_RULES = slotCounter++;
      TXT_ABOUT = slotCounter++;
      TXT_HELP = slotCounter++;
      TXT_INFO = slotCounter++;
      TXT_STATUS_LINES = slotCounter++;
      TXT_NOTES = slotCounter++;
      TXT_LOGIN_LINES = slotCounter++;
      // Steps over slot 33: TXT_LOGIN_LINES is 32 and TXT_EXIT is 34.
      ++slotCounter;
      TXT_EXIT = slotCounter++;
      TXT_ACCEPT = slotCounter++;
      TXT_CONTINUE = slotCounter++;
      TXT_OK = slotCounter++;
      TXT_RETRY = slotCounter++;
      TXT_SENDING = slotCounter++;
      TXT_PLEASE_WAIT = slotCounter++;
      TXT_BAD_NUMBER = slotCounter++;
      TXT_NUMBER_REQUIRED = slotCounter++;
      TXT_LOGIN_FAILED = slotCounter++;
      TXT_RATE_LIMITED = slotCounter++;
      TXT_PURCHASE_SENT = slotCounter++;
      TXT_NO_TOKEN_OFFERS = slotCounter++;
      TXT_NUMBER_PROMPT = slotCounter++;
      TXT_NUMBER_HINT = slotCounter++;
      TXT_ERROR_CODE = slotCounter++;
      TXT_ERROR_DEFAULT = slotCounter++;
      TXT_ERROR_5XX = slotCounter++;
      TXT_ERROR_501 = slotCounter++;
      TXT_GAME_NAME = slotCounter++;
      TXT_MENU_PLEASE_WAIT = slotCounter++;
      TXT_EXIT_QUESTION = slotCounter++;
      TXT_ON = slotCounter++;
      TXT_OFF = slotCounter++;
      TXT_SOUND_EFFECTS = slotCounter++;
      TXT_MUSIC = slotCounter++;
      TXT_PLAY = slotCounter++;
      TXT_STORE = slotCounter++;
      TXT_BUY_TOKENS = slotCounter++;
      TXT_HELP_ITEM = slotCounter++;
      TXT_SETTINGS = slotCounter++;
      TXT_PROFILE = slotCounter++;
      TXT_MORE = slotCounter++;
      TXT_PLAY_AGAIN = slotCounter++;
      TXT_QUIT = slotCounter++;
      TXT_TELL_A_FRIEND = slotCounter++;
      TXT_INFO_ITEM = slotCounter++;
      TXT_ABOUT_ITEM = slotCounter++;
      TXT_RULES_ITEM = slotCounter++;
      TXT_NO_TOKENS_BUY_NOW = slotCounter++;
      TXT_BUY = slotCounter++;
      TXT_QUESTION_MARK = slotCounter++;
      TXT_THANK_YOU_BOUGHT = slotCounter++;
      TXT_HIGH_SCORES = slotCounter++;
      TXT_SCORE_COLUMNS = slotCounter++;
      TXT_CLEAR_SCORES_QUESTION = slotCounter++;
      TXT_ERROR_530 = slotCounter++;
      TXT_ERROR_601 = slotCounter++;
      TXT_ERROR_602 = slotCounter++;
      TXT_ERROR_603 = slotCounter++;
      TXT_ERROR_604 = slotCounter++;
      TXT_ERROR_620 = slotCounter++;
      TXT_ERROR_621 = slotCounter++;
      TXT_MENU = slotCounter++;
      TXT_WELL_DONE = slotCounter++;
      TXT_RESULT_SCORE = slotCounter++;
      TXT_BLING_WON = slotCounter++;
      TXT_GAME_OVER = slotCounter++;
      TXT_NEWLINE_PLEASE_WAIT = slotCounter++;
      TXT_SELECT = slotCounter++;
      TXT_OK_KEY = slotCounter++;
      TXT_MENU_ITEM = slotCounter++;
      TXT_EXIT_KEY = slotCounter++;
      TXT_EXIT_ITEM = slotCounter++;
      // Steps over slot 98, so TXT_BACK is 99.
      ++slotCounter;
      TXT_BACK = slotCounter++;
      TXT_BACK_ITEM = slotCounter++;
      TXT_CANCEL = slotCounter++;
      TXT_YES = slotCounter++;
      TXT_NO = slotCounter++;
      TXT_ERROR_622 = slotCounter++;
      TXT_EXTRA_LIFE = slotCounter++;
      TXT_ERROR_651 = slotCounter++;
      // Steps over slot 107, between TXT_ERROR_651 (106) and TXT_LAUNCH (108).
      ++slotCounter;
      TXT_LAUNCH = slotCounter++;
      TXT_RETRY_KEY = slotCounter++;
      TXT_CLEAR = slotCounter++;
      // Steps over slot 111, and the next skip steps over 113.
      ++slotCounter;
      TXT_POINTS = slotCounter++;
      ++slotCounter;
      TXT_CASH_OUT = slotCounter++;
      TXT_BLING_NOW = slotCounter++;
      TXT_ERROR_701 = slotCounter++;
      TXT_YOU_WON = slotCounter++;
      TXT_LIVES = slotCounter++;
      TXT_SCORE = slotCounter++;
      TXT_PRIZE = slotCounter++;
      TXT_NEXT_PRIZE = slotCounter++;
      TXT_NEXT_LEVEL_AT = slotCounter++;
      TXT_MULTIPLIER = slotCounter++;
      TXT_ROLL_AGAIN = slotCounter++;
      TXT_LEAVE_WITHOUT_PRIZE = slotCounter++;
      TXT_ERROR_702 = slotCounter++;
      TXT_SENDING_SCORE = slotCounter++;
      TXT_SENDING_RESULT = slotCounter++;
      // Array positions are the indices passed to getImage. Reordering the array changes which
      // file initFonts (index 0) and run (indices 2, 4 and 12) use.
      imagePaths = new String[]{"/goldfont.png", "/menubg.png", "/qlights.png", "/qscores.png", "/ptslight.png", "/pwrlight.png", "/arrowlts.png", "/buttons.png", "/balls.png", "/gamebg.png", "/mbuttons.png", "/gblogo.png", "/gbname.png", "/timer.png", "/fade.png", "/scrarrow.png", "/arrowh.png", "/chan1.png", "/pp_logo.png", "/softkeys.png", "/blkfont.png"};
      // soundPaths and soundLoops line up by index; only the last entry is given a loop value of
      // 1.
      soundPaths = new String[]{"/launch.wav", "/wrong.wav", "/right.wav", "/slots.wav", "/music.mid"};
      soundLoops = new int[]{0, 0, 0, 0, 1};
      charOffsets = offsets;
      frameWidths = widths;
      new Random(System.currentTimeMillis());
   }
}
