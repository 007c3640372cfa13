package unnamed;

import garletix.PrizeClient;
import garletix.Strings;

public final class TextTable extends Strings {
   public static String headerText;
   public static String statusTextDone;
   public static String statusTextOther;
   public static String scoreSeparator;
   public static String scoreTail;
   public static String textF;
   public static String textG;
   public static String textH;
   public static String textI;
   public static String textJ;
   public static String textK;
   public static String textL;
   public static String textM;
   public static String textN;
   public static String statusTextAlt;
   public static String textP;
   public static String textQ;
   public static String textR;
   public static String textS;
   public static String textT;
   public static String textU;
   public static String textV;
   public static String textW;
   public static String textX;
   public static String textY;
   public static String textZ;
   public static String textUpperA;
   public static String textUpperB;
   public static String headerLeftText;
   public static String headerRightText;
   public static final String[] aboutLines = {"Mahjong", new StringBuffer().append("V ").append(garletix.GameScreen.appVersion).toString(), null, PrizeClient.getSession()};
   public static String[] recordLines = new String[11];
   public static final String[] creditLines = {"* Sample Games Ltd", "CEO", "- Tom Archer", "President Americas", "- Dan Fowler", "President EMEA", "- Sam Keller", "Executive Producer", "- Ray Norton", "Producer", "- Lee Porter", "Lead Programmer", "- Max Quinn", "MLCS", "- Neil Turner", "- Omar Walsh", "QA Testers", "- Ken Ellis", "- Paul Grant", "", "* Partner Network", "CEO", "- Jon Hayes", "Head of Operations", "- Carl Irwin", "Technical Manager", "- Eric Lyons"};

   public static void loadTexts() {
      seekMarker("GM");
      headerText = readLine();
      statusTextDone = readLine();
      statusTextOther = readLine();
      scoreSeparator = readLine();
      scoreTail = readLine();
      textF = readLine();
      textG = readLine();
      textH = readLine();
      textI = readLine();
      textJ = readLine();
      textK = readLine();
      textL = readLine();
      textM = readLine();
      textN = readLine();
      statusTextAlt = readLine();
      textP = readLine();
      textQ = readLine();
      textR = readLine();
      textS = readLine();
      textT = readLine();
      textU = readLine();
      textV = readLine();
      textW = readLine();
      textX = readLine();
      textY = readLine();
      textZ = readLine();
      textUpperA = readLine();
      textUpperB = readLine();
      headerLeftText = readLine();
      headerRightText = readLine();
      aboutLines[2] = readLine();

      for(int index = 0; index < recordLines.length; ++index) {
         recordLines[index] = readLine();
      }

   }
}
