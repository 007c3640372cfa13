/*
 * Configures a MIDlet game: it sets shared static options on the framework classes, registers
 * itself with GameScreen.start2 as the callback target, and then answers that framework's calls
 * for resources, labels and custom painting. The constructor builds a mirrored colour gradient
 * that paintHeader, fillGradient and GameScreen.setGradient all read. loadResources slices a
 * six-frame sprite sheet into static sizes that paintAnimatedLogo later uses to fly a ship across
 * the logo. Most other callbacks delegate to the screen on top of PrizeScreen's stack, to
 * CreditsText arrays, or to RegistrationScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import garletix.Config;
import garletix.BitmapFont;
import garletix.ConfigReader;
import garletix.FixedTrig;
import garletix.GameScreen;
import garletix.GameUtil;
import garletix.PrizeClient;
import garletix.PrizeScreen;
import garletix.RegistrationScreen;
import garletix.ScrollPanel;

public class startrek extends MIDlet implements Game {

    /**
     * Six equal-width frames side by side, loaded in loadResources; paintAnimatedLogo reads it and
     * the size fields below, so it must not draw before loading.
     */
    static Image spriteSheet;
    static int spriteWidth;
    static int spriteHeight;
    static int halfSpriteWidth;
    static int halfSpriteHeight;
    /**
     * One colour per screen column, built in the constructor; paintHeader and fillGradient index
     * it from 0 to screenWidth-1, so it must be at least as wide as the screen.
     */
    static int[] gradient;

    /**
     * Static options on QuizScreen, WarpStarfield, PrizeClient and GameScreen are set before
     * start2 is called, and labelPad is derived from cellWidth, so cellWidth must be set first.
     */
    public startrek() {
        PrizeClient.iconSize = 64;
        QuizScreen.setDifficulty(2);
        WarpStarfield.nearStarSize = 2;
        WarpStarfield.farStarSize = 3;
        WarpStarfield.setSprites(
            new int[]{10, 20, 30, 40, 50},
            new int[]{0, 0, 20, -1, 0},
            new int[]{0, 10, 0, -1, 30},
            3);
        GameScreen.cellWidth = 16;
        GameScreen.fontSize = 11;
        QuizScreen.labelPad = GameScreen.cellWidth + 2;
        // The object is passed twice because it serves both as the MIDlet and as the Game
        // callback; the gradient code below reads GameScreen.screenWidth as it stands after this
        // call.
        GameScreen.start2(this, this, new QuizScreen(), "startrek", "1-ST01", 240, 300, 14);
        ScrollPanel.initGradient(0xFFFFFF, 0, 0);
        // The half array holds screenWidth >> 1 entries; for a width of 240 that is 120, filling
        // 0..119 on the left and 239..120 on the right. With an odd width the centre entry is
        // written by neither side and keeps the array's default of 0.
        int[] halfGrad = new int[GameScreen.screenWidth >> 1];
        Config.interpolateColors(0xBBA257, 0xFADA7A, halfGrad);
        gradient = new int[GameScreen.screenWidth];
        // mirror the half gradient so it runs edge-to-centre on both sides
        for (int i = 0; i < halfGrad.length; i++) {
            int idx1 = i;
            // Mirror index: i = 0 maps to the last column and i = 119 to column 120 when the width
            // is 240.
            int idx2 = (gradient.length - i) - 1;
            int v = halfGrad[i];
            gradient[idx2] = v;
            gradient[idx1] = v;
        }
        GameScreen.setGradient(gradient);
    }

    public final void loadResources() {
        PrizeScreen.initialize();
        // Frame width is a sixth of the sheet width; the half sizes let paintAnimatedLogo place a
        // frame by its centre rather than its corner.
        spriteSheet = ResourceIds.loadImage(ResourceIds.menuShipPng);
        spriteWidth = spriteSheet.getWidth() / 6;
        spriteHeight = spriteSheet.getHeight();
        halfSpriteWidth = spriteWidth >> 1;
        halfSpriteHeight = spriteHeight >> 1;
    }

    /**
     * Casts the screen on top of PrizeScreen's stack, so the top entry must be a PrizeScreen or
     * the cast throws ClassCastException.
     */
    public final void updateScreen() {
        ((PrizeScreen) PrizeScreen.stack[PrizeScreen.stackDepth]).retryPending();
    }

    public final void notifyDialog(boolean isTopScreen, String text, boolean showOk) {
        ((PrizeScreen) PrizeScreen.stack[PrizeScreen.stackDepth]).showText(isTopScreen, text, showOk);
    }

    /**
     * Picks the drawing by identity comparison against the tag objects, so only those exact
     * objects match; any other item draws nothing.
     */
    public final void paintItem(Graphics g, int y, int width, int height, Object item) {
        int offset;
        if (item == QuizScreen.scoreBoxTag) {
            QuizScreen.drawScoreBox(g, GameScreen.screenWidth, y + 1, GameScreen.screenWidth);
        } else if (item == QuizScreen.hudTag) {
            // Right-aligns the HUD against the background image width, with a minimum left offset
            // of 2: a 240-wide screen and a 250-wide image give -10, clamped to 2, so the HUD is
            // 238 wide.
            offset = GameScreen.screenWidth - QuizScreen.backgroundImage.getWidth();
            if (offset < 2) {
                offset = 2;
            }
            ((QuizScreen) GameScreen.listener).drawHud(g, offset, y, GameScreen.screenWidth - offset, QuizScreen.textHeight, false);
        } else if (item == PrizeScreen.languageChangeTag || item == PrizeScreen.startTag) {
            // These two tags draw nothing; they reload the credits config and then clear the
            // reader's buffer.
            CreditsText.loadConfig();
            ConfigReader.clearBuffer();
        }
    }

    /**
     * Fills the band column by column from the gradient, then writes two text rows, each with one
     * string anchored at x = 1 and another anchored at width - 2.
     */
    public final void paintHeader(Graphics g, int y, int height) {
        int width = GameScreen.screenWidth;
        int bottom = (y + height) - 1;
        for (int x = 0; x < width; x++) {
            g.setColor(gradient[x]);
            g.drawLine(x, y, x, bottom);
        }
        y++;
        BitmapFont font = GameScreen.smallFont;
        font.drawString(g, 1, y, CreditsText.titleTwo, 0);
        font.drawString(g, width - 2, y, CreditsText.titleThree, 2);
        // The second row starts one font line plus one pixel below the first.
        y += font.getLineHeight() + 1;
        // Each balance is prefixed with a single font character before its number.
        font.drawString(g, 1, y, "\u00b8" + PrizeClient.bling, 0);
        font.drawString(g, width - 2, y, "\u00b7" + PrizeClient.tokens, 2);
    }

    public final void startApp() {
        GameScreen.resumeGame();
    }

    public final void pauseApp() {
        GameScreen.pauseGame();
    }

    /**
     * Nothing is released here; pauseApp and startApp only forward to GameScreen.
     */
    public final void destroyApp(boolean unconditional) {
    }

    public final void initGame() {
        ResourceIds.loadResources();
    }

    /**
     * Builds a new four-element array on each call, so callers can keep or change it without
     * affecting later calls.
     */
    public final int[] getBannerIds() {
        return new int[]{
                    ResourceIds.LOGO,
                    ResourceIds.garleTixPng,
                    ResourceIds.channel1LogoPng,
                    ResourceIds.cbsPng
                };
    }

    public final String[] getMenuLabels() {
        return CreditsText.titleLines;
    }

    public final String[] getHelpLabels() {
        return CreditsText.pageLines;
    }

    public final String[] getCreditLabels() {
        return CreditsText.creditLines;
    }

    /**
     * Returns true, and draws the flying ship, only when the logo is painted at y = 0; at any
     * other y it just draws the logo and returns false.
     */
    public final boolean paintAnimatedLogo(Graphics g, Image logo, int y) {
        int logoHeight = logo.getHeight();
        int logoWidth = logo.getWidth();
        int x = (GameScreen.screenWidth - logoWidth) >> 1;
        g.setColor(0);
        // The black fill starts at x = 0 and is logoWidth wide, while the logo itself is centred
        // at x.
        g.fillRect(0, y, logoWidth, logoHeight);
        g.drawImage(logo, x, y, Graphics.LEFT | Graphics.TOP);
        if (y == 0) {
            int dir = 0;
            int offsetX = 0;
            int offsetY = 0;
            int frame = 0;
            int half = logoHeight >> 1;
            // 22 s cycle: the ship flies right during 10-11 s and back left during 21-22 s
            int u = (int) (GameUtil.timerValues[3] % 22000L);
            // Worked case: u = 10500 becomes 500, giving offsetX = 50 + 123 = 173 and a sine
            // argument of 45; over the second, offsetX runs from 50 to 296 while the argument runs
            // from 0 to 90.
            if (u < 10000) {
                frame = -1;
            } else if (u < 11000) {
                u -= 10000;
                dir = 1;
                offsetX = 50 + (246 * u) / 1000;
                // The product is shifted right by 12, so sine values are treated as fractions of
                // 4096; a value of 4096 gives offsetY = half, and frame = 3 is clamped to 2 below.
                offsetY = (half * FixedTrig.sin((90 * u) / 1000)) >> 12;
                frame = (offsetY * 3) / half;
            } else if (u < 21000) {
                frame = -1;
            } else {
                u -= 21000;
                dir = -1;
                // The return pass mirrors the outward one, with offsetX going from 221 down to -25
                // over the final second.
                offsetX = 221 + (-246 * u) / 1000;
                offsetY = (half * FixedTrig.sin((90 * u) / 1000)) >> 12;
                frame = (offsetY * 3) / half;
            }
            if (frame != -1) {
                if (frame > 2) {
                    frame = 2;
                }
                if (dir == -1) {
                    // Leftward flight uses the mirrored frames 3..5 of the sheet: frame 0 becomes
                    // 5 and frame 2 becomes 3.
                    frame = 5 - frame;
                }
                // The source x picks the frame column; the last four arguments pass the rectangle
                // 0, 0, logoWidth, logoHeight as the drawing region, and the sprite centre is set
                // 7 pixels plus offsetY down.
                GameUtil.drawClippedRegion(g, spriteSheet, (x + offsetX) - halfSpriteWidth, (7 + offsetY) - halfSpriteHeight,
                        spriteWidth * frame, 0, spriteWidth, spriteHeight, 0, 0, logoWidth, logoHeight);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null to the framework for the base path.
     */
    public final String getBasePath() {
        return null;
    }

    /**
     * Each texture state is 27 pixels tall, with highlighted rows at 0 and normal rows at 27,
     * split into a 7-pixel top, a 10-pixel middle repeated once per line, and a 10-pixel bottom.
     * inData of -1 centres text on the box, and any other value is used as the left text x.
     */
    public final void paintMenuBox(Graphics g, int x, int y, String[] lines, boolean highlight, Image tex, BitmapFont font, int inData) {
        int texY = highlight ? 0 : 27;
        int texW = tex.getWidth();
        // Must match getMenuHeight; one line gives 27, the full texture block drawn in one piece
        // below.
        int boxHeight = 7 + (10 * lines.length) + 10;
        if (lines.length == 1) {
            GameUtil.drawClipped(g, tex, x, y, 0, texY, texW, 27);
        } else {
            int row = y;
            GameUtil.drawClipped(g, tex, x, row, 0, texY, texW, 7);
            row += 7;
            for (int j = 0; j < lines.length; j++) {
                GameUtil.drawClipped(g, tex, x, row, 0, texY + 7, texW, 10);
                row += 10;
            }
            GameUtil.drawClipped(g, tex, x, row, 0, (texY + 7) + 10, texW, 10);
        }
        g.setColor(highlight ? 0xC1C0C1 : 0x919191);
        // Grey bands fill the margins left and right of the texture, each x wide, starting 6
        // pixels down and 12 pixels shorter than the box.
        g.fillRect(0, y + 6, x, boxHeight - 12);
        g.fillRect(x + texW, y + 6, x, boxHeight - 12);
        int offsetY = (12 - font.getLineHeight()) >> 1;
        // Text rows are 12 pixels apart and centred in the box: three lines give 47 - 36 = 11,
        // halved to 5, plus 1, so the first row starts at y + 6.
        int midY = y + ((boxHeight - (12 * lines.length)) >> 1) + 1;
        for (int i2 = 0; i2 < lines.length; i2++) {
            if (inData == -1) {
                font.drawString(g, x + (texW >> 1), midY + offsetY, lines[i2], 1);
            } else {
                font.drawString(g, inData, midY + offsetY, lines[i2], 0);
            }
            midY += 12;
        }
    }

    /**
     * Makes the panel 20 pixels narrower than the given logo.
     */
    public final int getPanelWidth(Image logo) {
        return logo.getWidth() - 20;
    }

    /**
     * Hands the fixed data arrays, their paired colour arrays and size numbers to
     * RegistrationScreen.setupLayout with the requested position; this method draws nothing
     * itself.
     */
    public final void drawBigLogo(int x, int y) {
        // packed bitmap data with two palettes
        RegistrationScreen.setupLayout(2, x, y,
                new int[]{-2119143424, 117457282, 1209557004, 2, 1879072768, -1478409808, 806096264, 12802096,
                1879048192, -258969600, 227320247, -261081084, 193, 1879062528, 1102135440, 939788038, 12640368,
                469762048, 536899584, 126027745, -529516544, 132122616, 3072, -1920950272, 939527625, 133820528,
                234883040, -134217728, 164941187, 1483749376, 49347, 1879049984, 1205903360, 805312980, -1061009360,
                58769408, 1342205952, 931660160, 1075339264, -1073717056, 384, 0, 0, 0, 0, 0, 0, 0, 0, 1077805056,
                -419303176, 1048514319, 124, 1057161222, -100900737, -2029526141, 821983039, 264437760, 1885565062,
                -440168056, 2000421760, -2134888218, 1879838657, -2122293149, 231204579, 818298396, 49344, 1617131544,
                -428752448, 1041112783, 1623195870, 1009778688, -2132778909, 416157683, 15496974, 264290304, 1617107992,
                132350064, 1996954062, -2147471248, 790465, -235380609, 533710339, 809008903, 196800, 1614679046,
                -301860612, 1040650119, 12595260, 201523206, 0, 0, 0, 96, 0, 0, 0, 0, 0, -520343490, 1071612919,
                -503528578, -803179749, 811802160, -940314116, -1019273265, 832172286, 1060231264, 965507165,
                -2134839760, -2144287997, -589287207, 2018866099, 1815091404, -75907361, 821657648, 1639440352,
                434949213, -1613763536, -2144272515, -538954791, -332045890, 1815092108, -1017020224, 924418096,
                1639766880, 990772737, -2134839760, -936328349, -614451687, -2042399816, -940051459, -1015086881,
                -166068740, 1060165743, -503478722, 30376947, -117520514, -655886792, 7713, 0, 0, 0, 0, 0, 0, 0, 0,
                2021588992, -270012164, -1017007912, 838072710, 397184, -100860673, -1327994893, -36771999, 201355313,
                -826081265, 1635785101, 2121120216, -533610244, 2067456, 416122563, -1718066816, -528991123,
                -1946042320, -2030108647, 1635908077, 411017112, -2144309200, 3073, -208820613, -1894227581, 1882209407,
                201556016, -301793280, -511245555, 2121502492, 3160112, 3079, -217252861, -2045787769, -63903903,
                202244147, 2013724672, -2088240356, -1019181561, 32636016, 3980, 49152, 0, 0, 0, 65408, 0, 0, 0, 0,
                1835032, 251660032, 768, 98328, 1572864, 100663308, 50339712, -2145910784, 1, 818184, 25167360,
                -2144337152, 99225, -33030144, -941362964, 1061093775, -2116550656, 521129953, -100876288, -1886590991,
                -2144305345, -538869511, -603963489, -433055348, 1664190406, -2116452304, 832101217, 428656128,
                -2122062288, -2144312527, -614366311, -33541736, -403441156, 1665106319, -2095480720, 1066982243,
                -251855872, 59229921, -2132777157, -614005991, 7961, 0, 3670016, 126976, 0, 0, 0, -134217697, 0, 0,
                4194304, 0, 25165824, 769, 0, 64, 0, 125895616, 0, 6291456, 0, 12582912, 1537, -235078593, -1714526223,
                -52009107, 100729025, -25231360, 1617049852, 1735235788, 12640454, 460289, -133380509, -1731436447,
                1892040557, -1912536864, -966590418, 1617162252, 2121108876, 12597446, 1836545, -2012414337,
                -1886623773, 482767725, 100729024, -600113152, -1010700260, 1933510415, 12713212, 1537, 49155, 0,
                14680064, 125895616, -536412160, 0, 0, 25165948, 769, 124, 0, 0, 1040384, 917504, 0, 0, 805306368, 3,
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
                58720256, 0, 0, 15409, 408, 17280, 0, 404619264, 8912896, 1056964608, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                7354396, 1056966192, 1617959999, 235111192, 473457420, 103809160, 941589888, 51941432, 1662125831,
                7340032, -2067791872, 1, 0, 941359104, 29360240, 2114028608, -1007552260, 2118066063, 7354396,
                -1212153408, 470681345, 100859960, 1815484428, 56623320, 2063696960, 64613622, 403441155, 14183478,
                -2076179616, 201720639, 100859928, -159705076, 128975340, 119473216, 3677198, 403441155, 26003043,
                1010828848, -117670388, 529515505, 32319, 0, 1638400, 0, 0, 0, 0, 14, 0, 469762048, 25280624,
                1610619072, 817946680, 503316486, -522143232, 415236672, 1886404096, 405792, 1879061248, 0, 2130706432,
                0, 855638016, -252129792, 260047841, -1664191711, 422713, -570410240, 125024732, 1796349376, 857312454,
                1929379846, 428670464, 415237683, -1933154548, 406297, -167746816, 104012172, 2131499200, 857312454,
                1795162118, -1176705536, 499124083, -1664205294, 422713, -973047040, 65138936, 52498304, -504301444,
                855638019, 0, 0, 0, 0, 384, 0, 0, 0, 0, 6320142, 198240, 1617956352, 117556016, 941372940, -2040528656,
                469762052, -2093944776, 907936643, 9437184, 196608, -1879048192, 0, 2084438034, -1008729864, 2115964359,
                66189564, 0, 29417584, -1760688384, -1664194765, 50381625, -596767738, -958398024, 855873421,
                -1046950810, 201720576, 26003043, -1630771664, 1008602931, 50380920, -966587386, 1714422156, 119473868,
                -1070064626, 470681345, 33094782, 495962080, -117670388, 235111409, 14364, 0, 1638400, 0, 0, 0, 0, 14,
                0, 469762048, 25280568, 6528, 1616961564, 6, -529483264, 427819968, 1882718208, 418032, 1879048192,
                37748736, -1072955392, 9437184, 0, -252182528, 260047841, -857310196, 471961, 2113929216, 125024732,
                -301982272, 865717478, 7, 428656128, 415237683, -857278913, 471961, -973078528, 104012172, -704636736,
                865717478, 7, -1176713728, 499124083, -857285108, 471961, -838860800, 65138936, 2081165184, -470681348,
                7, 0, 0, 1536, 0, 0, 0, 0, 0, 0}, 9, 11, 0x90, 0x9A,
                new int[]{1515193680, -1102729392, -1536181990, 96096702, 89130405, 0, 0},
                new int[]{0, -16766012, -12213505, -1}, 9, 11,
                new int[]{960495892, 1787012432, -1395283143, 60474277, 62915500, 0, 0},
                new int[]{0, -5440582, -16736433, -16755437}, 9, 11, false);
    }

    /**
     * Uses the same formula as boxHeight in paintMenuBox, so the two must change together: 7 + 10
     * per line + 10.
     */
    public final int getMenuHeight(int numLines) {
        return 7 + (10 * numLines) + 10;
    }

    /**
     * Paints the same per-column gradient as paintHeader for any band, but writes no text; it
     * relies on the constructor having built the gradient.
     */
    public static void fillGradient(Graphics g, int y, int height) {
        int width = GameScreen.screenWidth;
        for (int x = 0; x < width; x++) {
            g.setColor(gradient[x]);
            g.drawLine(x, y, x, (y + height) - 1);
        }
    }

    /**
     * Drawing of the overlay is left entirely to RegistrationScreen.paint.
     */
    public final void paintOverlay(Graphics g) {
        RegistrationScreen.paint(g);
    }
}
