package unnamed;

import garletix.Contest;
import garletix.Engine;
import garletix.TextResource;

public final class TextTable extends TextResource {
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
   public static String headerRightText;
   public static final String[] aboutLines = {"Mahjong", new StringBuffer().append("V ").append(Engine.version).toString(), null, Contest.getInfoText()};
   public static String[] recordLines = new String[11];
   public static final String[] creditLines = {"* Sample Games Ltd", "CEO", "- Tom Archer", "President Americas", "- Dan Fowler", "President EMEA", "- Sam Keller", "Executive Producer", "- Ray Norton", "Producer", "- Lee Porter", "Lead Programmer", "- Max Quinn", "MLCS", "- Neil Turner", "- Omar Walsh", "QA Testers", "- Ken Ellis", "- Paul Grant", "", "* Partner Network", "CEO", "- Jon Hayes", "Head of Operations", "- Carl Irwin", "Technical Manager", "- Eric Lyons"};

   public static void loadTexts() {
      open("GM");
      headerText = next();
      statusTextDone = next();
      statusTextOther = next();
      scoreSeparator = next();
      scoreTail = next();
      textF = next();
      textG = next();
      textH = next();
      textI = next();
      textJ = next();
      textK = next();
      textL = next();
      textM = next();
      textN = next();
      statusTextAlt = next();
      textP = next();
      textQ = next();
      textR = next();
      textS = next();
      textT = next();
      textU = next();
      textV = next();
      textW = next();
      textX = next();
      textY = next();
      textZ = next();
      textUpperA = next();
      textUpperB = next();
      next();
      headerRightText = next();
      aboutLines[2] = next();

      for(int index = 0; index < recordLines.length; ++index) {
         recordLines[index] = next();
      }

   }
}
