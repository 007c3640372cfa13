/*
 * Serves as the MIDlet and as the Game callback object for the garletix screen framework. The
 * constructor configures the board, starts the framework, and builds a horizontal color gradient.
 * The framework then calls back here for resources, menu text, the header, menu boxes, overlays
 * and the big logo. The one gradient is shared by the header, the overlay bands and the screen
 * background, and the scroll bar reuses its two end colors. TextTable strings are reloaded when
 * the prize screen's start or language-change tag arrives.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import garletix.BitmapFont;
import garletix.PrizeClient;
import garletix.Config;
import garletix.RegistrationScreen;
import garletix.PrizeScreen;
import garletix.ScrollPanel;
import garletix.GameUtil;

public class Mahjong extends MIDlet implements Game {
   /**
    * Holds one color per screen column, filled symmetrically in the constructor and read by column
    * index in paintItem and paintHeader.
    */
   static int[] backgroundGradient;

   public Mahjong() {
      PrizeClient.iconSize = 64;
      Board.configure(2);
      garletix.GameScreen.headerEnabled = true;
      garletix.GameScreen.start2(this, this, new GameScreen(), "mahjong", "1-MJ01", 240, 300, 14);
      ScrollPanel.initGradient(16777215, 0, 0);
      // Only half the width is interpolated. The loop below mirrors it, so both edges get the
      // first entry's color and the two middle columns get the last entry's color.
      int[] halfGradient = new int[garletix.GameScreen.screenWidth >> 1];
      Config.interpolateColors(GameUtil.packColor(255, 71, 41), GameUtil.packColor(255, 146, 78), halfGradient);
      backgroundGradient = new int[garletix.GameScreen.screenWidth];
      int next = 0;

      // the half gradient is mirrored onto the right half of the screen
      while(true) {
         int index = next++;
         if (index >= halfGradient.length) {
            return;
         }

         int color = halfGradient[index];
         backgroundGradient[index] = color;
         // Example with screenWidth 240: halfGradient has 120 entries, entry 0 goes to columns 0
         // and 239, and entry 119 goes to columns 119 and 120. With an odd width the middle column
         // is never written and keeps 0.
         index = backgroundGradient.length - index - 1;
         backgroundGradient[index] = color;
      }
   }

   public final void loadResources() {
      PrizeScreen.initialize();
   }

   /**
    * Calls the screen at the top of the PrizeScreen stack; the cast requires that entry to be a
    * PrizeScreen.
    */
   public final void updateScreen() {
      ((PrizeScreen)PrizeScreen.stack[PrizeScreen.stackDepth]).retryPending();
   }

   public final void notifyDialog(boolean enabled, String label, boolean selected) {
      ((PrizeScreen)PrizeScreen.stack[PrizeScreen.stackDepth]).showText(enabled, label, selected);
   }

   public final void paintItem(Graphics g, int y, int width, int height, Object event) {
      // The event is compared by reference with the framework's tag objects, so only those exact
      // instances select a branch, and any other event does nothing.
      if (event == ScrollPanel.overlayTag) {
         int next = 0;

         // Fills the band one column at a time, drawing a vertical line height rows tall at each
         // x. width must not exceed the gradient length, which equals screenWidth.
         while(true) {
            int x = next++;
            if (x >= width) {
               return;
            }

            g.setColor(backgroundGradient[x]);
            g.drawLine(x, y, x, y + height - 1);
         }
      } else {
         if (event == PrizeScreen.startTag) {
            // On start the texts and labels are loaded and the panel switches to custom painting.
            // The scroll bar then takes the gradient's two end colors, with the border and thumb
            // sharing one color.
            TextTable.loadTexts();
            Config.loadLabels();
            ScrollPanel.customPaint = true;
            garletix.GameScreen.setGradient(backgroundGradient);
            ScrollPanel.scrollBorderColor = GameUtil.packColor(255, 146, 78);
            ScrollPanel.scrollTrackColor = GameUtil.packColor(255, 71, 41);
            ScrollPanel.scrollThumbColor = ScrollPanel.scrollBorderColor;
         } else {
            if (event == PrizeScreen.languageChangeTag) {
               // A language change reloads only the texts and labels; the gradient and scroll
               // colors set at start stay as they are.
               TextTable.loadTexts();
               Config.loadLabels();
            }
         }
      }
   }

   public final void paintHeader(Graphics g, int y, int height) {
      int width = garletix.GameScreen.screenWidth;
      // bottom is the last row of the band, so each line covers exactly height rows.
      int bottom = (y + height) - 1;
      int next = 0;

      while(true) {
         int x = next++;
         if (x >= width) {
            break;
         }

         g.setColor(backgroundGradient[x]);
         g.drawLine(x, y, x, bottom);
      }

      // Text starts one row below the band's top, and the second text line sits one font line
      // height plus one pixel lower.
      y++;
      BitmapFont font = garletix.GameScreen.smallFont;
      font.drawString(g, 1, y, TextTable.headerLeftText, 0);
      font.drawString(g, width - 2, y, TextTable.headerRightText, 2);
      y += font.getLineHeight() + 1;
      font.drawString(g, 1, y, new StringBuffer().append('\u00b8').append(PrizeClient.bling).toString(), 0);
      font.drawString(g, width - 2, y, new StringBuffer().append('\u00b7').append(PrizeClient.tokens).toString(), 2);
   }

   /**
    * The lifecycle calls are forwarded to the framework's resume and pause; destroyApp releases
    * nothing here.
    */
   public final void startApp() {
      garletix.GameScreen.resumeGame();
   }

   public final void pauseApp() {
      garletix.GameScreen.pauseGame();
   }

   public final void destroyApp(boolean unconditional) {
   }

   public final void initGame() {
      GameResources.loadResources();
   }

   public final int[] getBannerIds() {
      // LOGO comes from the Resources base class; the other two ids are declared and registered in
      // GameResources.
      return new int[]{GameResources.LOGO, GameResources.imageGarleTix, GameResources.imageChannelLogo};
   }

   public final String[] getMenuLabels() {
      return TextTable.aboutLines;
   }

   public final String[] getHelpLabels() {
      return TextTable.recordLines;
   }

   public final String[] getCreditLabels() {
      return TextTable.creditLines;
   }

   public final boolean paintAnimatedLogo(Graphics g, Image image, int y) {
      // Subtraction binds tighter than >>, so x is half the space left beside the image, which
      // centers it. Anchor 20 is Graphics.TOP | Graphics.LEFT.
      int x = garletix.GameScreen.screenWidth - image.getWidth() >> 1;
      g.drawImage(image, x, y, 20);
      return false;
   }

   public final String getBasePath() {
      return null;
   }

   public final void paintMenuBox(Graphics g, int x, int y, String[] lines, boolean highlighted, Image frame, BitmapFont font, int textX) {
      // Each text line owns 12 rows on top of a 13-row base, so n lines give 12n + 13; that is the
      // same as 25 + 12(n-1).
      int boxHeight = 25 + 12 * (lines.length - 1);
      // The frame image stacks two 25-row versions: the highlighted one at row 0 and the normal
      // one at row 25.
      int frameY = highlighted ? 0 : 25;
      int frameWidth = frame.getWidth();
      if (lines.length == 1) {
         GameUtil.drawClipped(g, frame, x, y, 0, frameY, frameWidth, 25);
      } else {
         // top edge, repeated middle strips, bottom edge
         int rowY = y;
         // The box is built from the 9-row top, 2n-1 copies of the 6-row middle strip and the
         // 10-row bottom, all taken from the chosen version.
         GameUtil.drawClipped(g, frame, x, rowY, 0, frameY, frameWidth, 9);
         rowY += 9;

         // Example with 3 lines: 9 + 5 × 6 + 10 = 49 rows, which equals 25 + 12 × 2 and matches
         // boxHeight.
         for(int strip = 0; strip < lines.length * 2 - 1; ++strip) {
            GameUtil.drawClipped(g, frame, x, rowY, 0, frameY + 9, frameWidth, 6);
            rowY += 6;
         }

         GameUtil.drawClipped(g, frame, x, rowY, 0, frameY + 9 + 6, frameWidth, 10);
      }

      // textOffset places the font's line height in the middle of each 12-row slot; a 10-row font
      // gets offset 1.
      int textOffset = 12 - font.getLineHeight() >> 1;
      // boxHeight - 12n is always 13, so the first slot starts 6 + 1 = 7 rows below y whatever the
      // line count.
      int lineY = y + (boxHeight - 12 * lines.length >> 1) + 1;

      for(int line = 0; line < lines.length; ++line) {
         // With textX -1, each line is drawn at the frame's horizontal middle with anchor 1. Any
         // other textX draws at that x with anchor 0.
         if (textX == -1) {
            font.drawString(g, x + (frameWidth >> 1), lineY + textOffset, lines[line], 1);
         } else {
            font.drawString(g, textX, lineY + textOffset, lines[line], 0);
         }

         lineY += 12;
      }

   }

   public final int getPanelWidth(Image frame) {
      // The panel width is the frame width minus 20 columns.
      return frame.getWidth() - 20;
   }

   public final void drawBigLogo(int x, int y) {
      // Every table and number here is handed to RegistrationScreen.setupLayout as it stands. This
      // class reads none of them, so any change must match what setupLayout expects.
      RegistrationScreen.setupLayout(2, x, y,
                new int[]{-2119143424, 117457282, 1209557004, 2, 1879072768, -1478409808, 806096264, 12802096,
                1879048192, -258969600, 227320247, -261081084, 193, 1879062528, 1102135440, 939788038, 12640368,
                469762048, 536899584, 126027745, -529516544, 132122616, 3072, -1920950272, 939527625, 133820528,
                234883040, -134217728, 164941187, 1483749376, 49347, 1879049984, 1205903360, 805312980, -1061009360,
                58769408, 1342205952, 931660160, 1075339264, -1073717056, 384, 0, 0, 0, 0, 0, 0, 0, 0, 1882980352,
                -956174088, 1048550927, 124, 1057161222, -1712555906, -1886600829, 821982007, 264437760, 2096328838,
                -490487360, 1729659072, -2134888210, 1879838657, -505385757, 130540131, 818822684, 49344, 1891858456,
                102883568, 1041108686, 1623195868, 1009778688, -2145881913, 483266547, 16282382, 264290304, 1892621336,
                133415020, 1729043919, -2147471168, 790465, -117673858, 533718787, 813465351, 196800, -130282490,
                -947785220, 1040584583, 12595230, 201523206, 0, 0, 0, 96, 0, 0, 0, 0, 0, -251789762, 818881527,
                -2130820737, -803183853, 2019761936, -433858168, -482492473, 1997652088, 1035573344, 165170781,
                -1631556511, -1072635120, -1662979175, 1280653747, 1818237176, -436109120, -505823216, 1907857312,
                435740253, -1882723232, -1070563527, -1751064327, -164269123, -295683176, -432830012, 1637584952,
                1673108320, 2073871873, -2083395724, 406349687, -614308965, -1908185159, -940051459, 1199506335,
                -1480869828, 1058134119, -506884546, 9405219, -251771330, -1661996263, 15889, 0, 0, 0, 0, 0, 0, 0, 0,
                2084503552, 1340207356, 1114872008, 821293446, 397056, 969471586, -1176706061, -74684575, 201355315,
                -423231473, -507496039, 1869460444, -533671528, 2067456, -103168274, -1551081088, 1624783981,
                -1946042320, -1895956455, 1669460217, 475968268, -2144325512, 3073, 7986806, -1155767421, 812654174,
                201556016, -66650112, 1673769180, 2071174684, 3264624, 3079, -69404665, -1910619709, -126848159,
                202244147, -1073348608, -2122190439, 557877775, 15931440, 3852, 0, 0, 0, 0, 65408, 0, 0, 0, 0, 3670040,
                234882816, 3584, 229488, 1572864, 100663320, 100669184, -2043674624, 1, 1572872, 50333184, -2144336384,
                99889, 2013790208, -2015235592, 2122253071, -2026897408, 1042255841, 999866368, -2019965325,
                -1066342861, -1688108047, -67078343, -969925864, -969833697, -2081325008, 1664195425, 454608384,
                -2097101264, -2144287183, -1688107215, -838835407, -965526632, -969702631, -2043576272, 1999739745,
                -235013120, 126848993, -2139566273, -614218119, 15923, 0, 3670016, 120832, 0, 0, 0, -268435425, 0, 0,
                8388608, 0, 25165824, 769, 0, 192, 0, 125895616, 0, 14680064, 0, 12582912, 1537, -503710594,
                -1282512925, -104018323, 100729027, -823787520, 1623487288, -965889652, 12697996, 460289, -535247162,
                -1316200255, -510886291, -1912536864, -960102354, 1623441432, -59925748, 12611980, 1836545, 270061286,
                -1626545721, 966575725, 100729024, -58851328, -947658692, -432075233, 12843512, 1537, 49158, 0,
                29360128, 125895616, -535887872, 0, 0, 25166072, 769, 124, 0, 0, 1040384, 917504, 0, 0, 805306368, 3,
                14, 0, 0, 209152, 4128768, 0, 0, 830472192, 3, 14, 0, 0, 995520, 4128768, 0, 0, 819986432, 3, 3145742,
                0, 0, 209088, 917504, 1610612784, 27, 830472192, 3, 1572988, 1794048, 0, 1040640, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 1610612736, 113467488, 0, 0, 0, 1616928768, 1731, 0, 0, 1073741824, 37896224, 0, 2097152, 0,
                1075855360, 578, 20840448, 254048, 0, 0, 3, -1329593884, 5, 0, -1912111104, 19136575, 373184, 0,
                Integer.MIN_VALUE, 7, -1329594076, 7, 0, 196608, 19136512, 110688, 0, 0, 0, 1612709888, 7, 0, 0, 0, 0,
                0, 0, 0, 0, 0, -532647936, 102293504, 3685376, 0, 1879048207, -536776640, 2113930776, 32, 2064384,
                1893728256, 102621184, 3983104, -1073740736, 1879048248, -1073712848, -218102257, 106954788, 3588096,
                -131043328, 491520, 8188672, -1073741008, 1879048248, -1073713104, -218103777, 62390272, 3850240,
                2033217536, 101122050, 50944, -1073741008, 1879048246, -1073481504, 2113930783, 106954752, 2064384,
                -1740607488, 101122049, 15360, 1088, 15, 64, 1536, 0, 0, 0, 0, 0, 0, 786432, 0, 371064832, 0, 201326592,
                18, 0, 10535, 0, 1182720, 0, 1918468096, 8912896, 0, 12, Integer.MIN_VALUE, 35193, 408, 3584, 0,
                -280133632, 53477376, 251658240, 0, Integer.MIN_VALUE, 61262, 1904, 1920, 0, 1852735488, 53477376,
                58720256, 0, 0, 15417, 408, 17280, 0, 404619264, 8912896, 1056964608, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                7354396, 1056966192, 1617959967, 235111192, 473457420, 103809160, 942902656, 51941432, 1662125831,
                7340032, -1933573696, 3, 0, 941359104, 65011960, 2097384640, -1008077574, 1042222983, 31226942,
                -1077934224, 470681347, 100859960, -294184948, 108003740, 520326336, 16284734, 403441155, 33345127,
                -1933572112, 470681395, 117669944, -25224178, 108003740, 1310657728, -2106509156, 470681347, 27053671,
                1019217520, -126075380, 260555248, 15903, 0, 1638400, 0, 0, 0, 0, 14, 0, 469762048, 25280624,
                1610619072, 817946680, 503316486, -522143232, 415236672, 1886404096, 405792, 1879061248, 0, 956301312,
                0, 855638016, -252164608, 260047841, -1664189663, 422713, -570410240, 129227244, 1796349632, 1933155534,
                1929379846, -1714620928, 482346803, -1933160692, 406297, -436182272, 108214684, 1577851328, 857312454,
                1795162118, 2042416640, 465569523, -2067644910, 398089, -838829312, 65138936, 52498304, -504301444,
                855638019, 0, 0, 0, 0, 384, 0, 0, 0, 0, 6320142, 198240, 1617956352, 234996528, 941372940, -2040528656,
                469762052, -2093944776, 907937539, 0, 196608, -1879048192, 0, 2017198098, -2084568848, 1042222535,
                32569468, 0, 25215072, -1760819712, -1664194765, 235111225, -58836964, -941620744, 2130810767,
                -2080768770, 403441153, 26003043, -1630771664, 201720627, 100761624, -832104436, -428867172, 1730086604,
                -2093376306, 403441153, 66714878, 497012704, -126075380, 251904496, 15390, 0, 1638400, 0, 0, 0, 0, 14,
                0, 469762048, 25280568, 6528, 1616961564, 6, -529483264, 427819968, 1882718208, 418032, 1879048192,
                37748736, -1072955392, 9437184, 0, -252182528, 260047841, -857310196, 471961, 2113929216, 125024732,
                -301982272, 857312454, 6, 428664320, 415237683, -1933117889, 406297, -973078528, 104012172, -704636736,
                857312454, 6, -1176713728, 499124083, -1664164340, 422713, -838860800, 65138936, 2081165184, -470681348,
                7, 0, 0, 1536, 0, 0, 0, 0, 0, 0}, 9, 11, 144, 154,
                new int[]{1515193680, -1102729392, -1536181990, 96096702, 89130405, 0, 0},
                new int[]{0, -16766012, -12213505, -1}, 9, 11,
                new int[]{960495892, 1787012432, -1395283143, 60474277, 62915500, 0, 0},
                new int[]{0, -5440582, -16736433, -16755437}, 9, 11, false);
   }

   public final int getMenuHeight(int lineCount) {
      // Returns paintMenuBox's boxHeight plus 2 rows; a 3-line menu measures 51.
      return 25 + 12 * (lineCount - 1) + 2;
   }

   public final void paintOverlay(Graphics g) {
      RegistrationScreen.paint(g);
   }
}
