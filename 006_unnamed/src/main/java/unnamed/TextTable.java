/*
 * Holds the game's display strings as static fields and fills them from the text section found by
 * seekMarker("GM"), one readLine per field. The read order is what ties each field to its line:
 * adding, removing or moving a readLine shifts every later string. Mahjong calls loadTexts again
 * on a language change, and each run overwrites the fields.
 */
package unnamed;

import garletix.PrizeClient;
import garletix.Strings;

public final class TextTable extends Strings {
   public static String headerText;
   public static String gameOverText;
   public static String wellDoneText;
   public static String secondsPlayedText;
   public static String blingWonText;
   public static String levelLabel;
   public static String timeLabel;
   public static String matchText;
   public static String noMatchText;
   public static String tileNotFreeText;
   public static String pairHintText;
   public static String noPairsText;
   public static String shuffledText;
   public static String hurryText;
   public static String gameCompleteText;
   public static String timeUpText;
   public static String levelCompleteText;
   public static String allClearedText;
   public static String fireText;
   public static String freezeText;
   public static String hourglassText;
   public static String bankText;
   public static String quitLabel;
   public static String frozenLabel;
   public static String blingLabel;
   public static String goalText;
   public static String hintLabel;
   public static String shuffleLabel;
   public static String headerLeftText;
   public static String headerRightText;
   /**
    * Set when the class initializes, except element 2, which loadTexts replaces. Element 3 keeps
    * the PrizeClient session value read at class initialization.
    */
   public static final String[] aboutLines = {"Mahjong", new StringBuffer().append("V ").append(garletix.GameScreen.appVersion).toString(), null, PrizeClient.getSession()};
   /**
    * Has 11 slots, each filled by its own readLine at the end of loadTexts.
    */
   public static String[] recordLines = new String[11];
   public static final String[] creditLines = {"* Sample Games Ltd", "CEO", "- Tom Archer", "President Americas", "- Dan Fowler", "President EMEA", "- Sam Keller", "Executive Producer", "- Ray Norton", "Producer", "- Lee Porter", "Lead Programmer", "- Max Quinn", "MLCS", "- Neil Turner", "- Omar Walsh", "QA Testers", "- Ken Ellis", "- Paul Grant", "", "* Partner Network", "CEO", "- Jon Hayes", "Head of Operations", "- Carl Irwin", "Technical Manager", "- Eric Lyons"};

   public static void loadTexts() {
      seekMarker("GM");
      headerText = readLine();
      gameOverText = readLine();
      wellDoneText = readLine();
      secondsPlayedText = readLine();
      blingWonText = readLine();
      levelLabel = readLine();
      timeLabel = readLine();
      matchText = readLine();
      noMatchText = readLine();
      tileNotFreeText = readLine();
      pairHintText = readLine();
      noPairsText = readLine();
      shuffledText = readLine();
      hurryText = readLine();
      gameCompleteText = readLine();
      timeUpText = readLine();
      levelCompleteText = readLine();
      allClearedText = readLine();
      fireText = readLine();
      freezeText = readLine();
      hourglassText = readLine();
      bankText = readLine();
      quitLabel = readLine();
      frozenLabel = readLine();
      blingLabel = readLine();
      goalText = readLine();
      hintLabel = readLine();
      shuffleLabel = readLine();
      headerLeftText = readLine();
      headerRightText = readLine();
      // Read right after headerRightText; the array reference is final, but its elements can still
      // be written.
      aboutLines[2] = readLine();

      // The loop length fixes how many record lines the section must supply after the about line.
      for(int index = 0; index < recordLines.length; ++index) {
         recordLines[index] = readLine();
      }

   }
}
