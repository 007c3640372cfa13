/*
 * Holds the game's text in static fields that are filled once from a string resource. loadConfig
 * moves the inherited reader to the "GM" marker and then reads one line per field in a fixed
 * order, so each value depends only on its position in that sequence. Two of those lines pass
 * through decodeText, which swaps every '|' for separatorChar. titleLines and creditLines start
 * with built-in text, and titleLines gets its last two entries only when loadConfig runs, so they
 * stay null until then.
 */
package unnamed;

import garletix.GameScreen;
import garletix.PrizeClient;
import garletix.Strings;

/**
 * Extends Strings for the unqualified seekMarker and readLine calls that loadConfig relies on.
 */
public final class CreditsText extends Strings {

    /**
     * Read right after the 54 message lines; each stays null until loadConfig runs.
     */
    public static String titleOne;
    public static String titleTwo;
    public static String titleThree;

    /**
     * Entries 0 and 1 are fixed, with the second built from GameScreen.appVersion; loadConfig sets
     * entry 2 from the resource and entry 3 from PrizeClient.getSession().
     */
    public static final String[] titleLines = { "Star Trek", "V " + GameScreen.appVersion, null, null };
    /**
     * The array length decides how many lines loadConfig consumes here: six, read in index order.
     */
    public static final String[] pageLines = new String[6];
    /**
     * Built-in credit entries that are not read from the resource; loadConfig leaves them
     * unchanged.
     */
    public static final String[] creditLines = { "Studio Alpha", 
            "President", "- Alex Reed",
            "Executive Producer", "- Jordan Blake",
            "Lead Programmer", "- Casey Morgan",
            "Art Director/Game Design", "- Taylor Quinn",
            "Artist", "- Riley Parker", "- Jamie Hayes", "Studio Beta",
            "- Morgan Ellis", "- Drew Collins", "QA Testers",
            "- Avery Brooks", "- Cameron Wells", "", "Publisher Gamma", "CEO",
            "- Robin Hale", "Head of Operations", "- Sam Porter", "Technical Manager",
            "- Jesse Grant" };

    /**
     * Twenty-two tips, read one after another straight after pageLines.
     */
    public static String tipOne;
    public static String tipTwo;
    public static String tipThree;
    public static String tipFour;
    public static String tipFive;
    public static String tipSix;
    public static String tipSeven;
    public static String tipEight;
    public static String tipNine;
    public static String tipTen;
    public static String tipEleven;
    public static String tipTwelve;
    public static String tipThirteen;
    public static String tipFourteen;
    public static String tipFifteen;
    public static String tipSixteen;
    public static String tipSeventeen;
    public static String tipEighteen;
    public static String tipNineteen;
    public static String tipTwenty;
    public static String tipTwentyOne;
    public static String tipTwentyTwo;
    /**
     * Menu labels, read in the order they are declared here, right after tipTwentyTwo.
     */
    public static String startLabel;
    public static String optionsLabel;
    public static String exitLabel;
    public static String helpLabel;
    public static String scoreLabel;
    public static String levelLabel;
    public static String livesLabel;
    public static String pauseLabel;
    public static String resumeLabel;
    public static String quitLabel;
    public static String victoryLabel;
    public static String defeatLabel;
    public static String backLabel;
    /**
     * Both arrays have three slots; loadConfig fills choiceLabels first and then optionLabels,
     * three lines each.
     */
    public static String[] choiceLabels = new String[3];
    public static String[] optionLabels = new String[3];
    public static String hintOne;
    public static String hintTwo;
    public static String hintThree;
    public static String hintFour;
    public static String hintFive;
    public static String hintSix;
    public static String hintSeven;
    public static String hintEight;
    public static String hintNine;
    /**
     * Replaces each '|' in the lines read through decodeText; it is a non-final static, so
     * changing it before loadConfig changes what those strings contain.
     */
    public static char separatorChar = (char) 0x0013;

    public static String hintTen;
    /**
     * Read through decodeText, so any '|' in it becomes separatorChar.
     */
    public static String shipNameTextAlt;

    /**
     * Only storyLine1 goes through decodeText; storyLine2 to storyLine16 keep their '|' characters
     * as read.
     */
    public static String storyLine1;
    public static String storyLine2;
    public static String storyLine3;
    public static String storyLine4;
    public static String storyLine5;
    public static String storyLine6;
    public static String storyLine7;
    public static String storyLine8;
    public static String storyLine9;
    public static String storyLine10;
    public static String storyLine11;
    public static String storyLine12;
    public static String storyLine13;
    public static String storyLine14;
    public static String storyLine15;
    public static String storyLine16;

    public static String softKeyLeft;
    public static String softKeyRight;
    public static String softKeyBlank;
    public static String exitPromptPrefix;
    public static String exitPrompt;
    public static String stageLabel;
    public static String stageLabelShort;
    public static String ofText;
    public static String levelsText;
    public static String lockedSuffix;
    public static String pointsSuffix;
    public static String introPrefix;
    public static String hintLabel;
    public static String storyLineEasy;

    /**
     * Package-private with 54 slots, so loadConfig consumes exactly 54 lines for it before any
     * named field is read.
     */
    static String[] messageTexts = new String[54];

    // reads a string and replaces every '|' with the separator character
    private static String decodeText() {
        // The loop copies the line one character at a time, so a line with no '|' comes back with
        // the same content.
        String source = readLine();
        StringBuffer buffer = new StringBuffer();

        for (int index = 0; index < source.length(); index++) {
            if (source.charAt(index) == '|') {
                buffer.append(separatorChar);
            } else {
                buffer.append(source.charAt(index));
            }
        }

        return buffer.toString();
    }

    public static void loadConfig() {
        // Every readLine after this takes the next line from the marker on, so adding, removing or
        // moving any read below shifts every field that follows it.
        seekMarker("GM");

        // System messages
        for (int messageIndex = 0; messageIndex < messageTexts.length; messageIndex++) {
            // Fills entries 0 to 53 in index order.
            messageTexts[messageIndex] = readLine();
        }

        
        // Credits page
        titleOne = readLine();
        titleTwo = readLine();
        titleThree = readLine();
        // Credits page secondary title
        titleLines[2] = readLine();
        // Credits page tertiary title
        titleLines[3] = PrizeClient.getSession();

        // pageLines takes the next six lines in order.
        for (int trekIndex = 0; trekIndex < pageLines.length; trekIndex++) {
            pageLines[trekIndex] = readLine();
        }

        // Hint strings
        tipOne = readLine();
        tipTwo = readLine();
        tipThree = readLine();
        tipFour = readLine();
        tipFive = readLine();
        tipSix = readLine();
        tipSeven = readLine();
        tipEight = readLine();
        tipNine = readLine();
        tipTen = readLine();
        tipEleven = readLine();
        tipTwelve = readLine();
        tipThirteen = readLine();
        tipFourteen = readLine();
        tipFifteen = readLine();
        tipSixteen = readLine();
        tipSeventeen = readLine();
        tipEighteen = readLine();
        tipNineteen = readLine();
        tipTwenty = readLine();
        tipTwentyOne = readLine();
        tipTwentyTwo = readLine();
        // Menu labels
        startLabel = readLine();
        optionsLabel = readLine();
        exitLabel = readLine();
        helpLabel = readLine();
        scoreLabel = readLine();
        levelLabel = readLine();
        livesLabel = readLine();
        pauseLabel = readLine();
        resumeLabel = readLine();
        quitLabel = readLine();
        victoryLabel = readLine();
        defeatLabel = readLine();
        backLabel = readLine();
        
        // Game choices
        for (int index = 0; index < choiceLabels.length; index++) {
            choiceLabels[index] = readLine();
        }
        // Options page
        for (int index = 0; index < optionLabels.length; index++) {
            optionLabels[index] = readLine();
        }

        // Hint strings
        hintOne = readLine();
        hintTwo = readLine();
        hintThree = readLine();
        hintFour = readLine();
        hintFive = readLine();
        hintSix = readLine();
        hintSeven = readLine();
        hintEight = readLine();
        hintNine = readLine();
        hintTen = readLine();

        // This line and storyLine1 are the only ones decoded; decodeText is private and has no
        // other callers.
        shipNameTextAlt = decodeText();
        
        storyLine1 = decodeText();
        storyLine2 = readLine();
        storyLine3 = readLine();
        storyLine4 = readLine();
        storyLine5 = readLine();
        storyLine6 = readLine();
        storyLine7 = readLine();
        storyLine8 = readLine();
        storyLine9 = readLine();
        storyLine10 = readLine();
        storyLine11 = readLine();
        storyLine12 = readLine();
        storyLine13 = readLine();
        storyLine14 = readLine();
        storyLine15 = readLine();
        storyLine16 = readLine();

        // In-game labels
        softKeyLeft = readLine();
        softKeyRight = readLine();
        softKeyBlank = readLine();
        exitPromptPrefix = readLine();
        exitPrompt = readLine();
        stageLabel = readLine();
        stageLabelShort = readLine();
        ofText = readLine();
        levelsText = readLine();
        lockedSuffix = readLine();
        pointsSuffix = readLine();
        introPrefix = readLine();
        hintLabel = readLine();
        storyLineEasy = readLine();

    }

}
