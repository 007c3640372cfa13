package unnamed;

import garletix.GameScreen;
import garletix.PrizeClient;
import garletix.Strings;

public final class CreditsText extends Strings {

    public static String titleOne;
    public static String titleTwo;
    public static String titleThree;

    public static final String[] titleLines = { "Star Trek", "V " + GameScreen.appVersion, null, null };
    public static final String[] pageLines = new String[6];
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
    public static char separatorChar = (char) 0x0013;

    public static String hintTen;
    public static String shipNameTextAlt;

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

    static String[] messageTexts = new String[54];

    // reads a string and replaces every '|' with the separator character
    private static String decodeText() {
        String source = readString();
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
        setGroup("GM");

        // System messages
        for (int messageIndex = 0; messageIndex < messageTexts.length; messageIndex++) {
            messageTexts[messageIndex] = readString();
        }

        
        // Credits page
        titleOne = readString();
        titleTwo = readString();
        titleThree = readString();
        // Credits page secondary title
        titleLines[2] = readString();
        // Credits page tertiary title
        titleLines[3] = PrizeClient.getSession();

        for (int trekIndex = 0; trekIndex < pageLines.length; trekIndex++) {
            pageLines[trekIndex] = readString();
        }

        // Hint strings
        tipOne = readString();
        tipTwo = readString();
        tipThree = readString();
        tipFour = readString();
        tipFive = readString();
        tipSix = readString();
        tipSeven = readString();
        tipEight = readString();
        tipNine = readString();
        tipTen = readString();
        tipEleven = readString();
        // Menu labels
        startLabel = readString();
        optionsLabel = readString();
        exitLabel = readString();
        helpLabel = readString();
        scoreLabel = readString();
        levelLabel = readString();
        livesLabel = readString();
        pauseLabel = readString();
        resumeLabel = readString();
        quitLabel = readString();
        victoryLabel = readString();
        defeatLabel = readString();
        backLabel = readString();
        
        // Game choices
        for (int index = 0; index < choiceLabels.length; index++) {
            choiceLabels[index] = readString();
        }
        // Options page
        for (int index = 0; index < optionLabels.length; index++) {
            optionLabels[index] = readString();
        }

        // Hint strings
        hintOne = readString();
        hintTwo = readString();
        hintThree = readString();
        hintFour = readString();
        hintFive = readString();
        hintSix = readString();
        hintSeven = readString();
        hintEight = readString();
        hintNine = readString();
        hintTen = readString();

        shipNameTextAlt = decodeText();
        
        storyLine1 = decodeText();
        storyLine2 = readString();
        storyLine3 = readString();
        storyLine4 = readString();
        storyLine5 = readString();
        storyLine6 = readString();
        storyLine7 = readString();
        storyLine8 = readString();
        storyLine9 = readString();
        storyLine10 = readString();
        storyLine11 = readString();
        storyLine12 = readString();
        storyLine13 = readString();
        storyLine14 = readString();
        storyLine15 = readString();
        storyLine16 = readString();

    }

}
