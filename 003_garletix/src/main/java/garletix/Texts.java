package garletix;

/**
 * The names under which Config reads the [PP] texts of garletix/text.txt, in the order of the
 * lines (text01 to text103); Strings.loadConfig sets them.
 */
public final class Texts {
    public static String fieldUserName, exit, fieldInfo1, fieldInfo2, fieldInfo3, fieldInfo4, fieldZipCode, fieldInfo5;
    public static String fieldEmail, fieldOptIn, hintUserName, hintText, hintShortText, hintZipCode, optionPageSize;
    public static String optionFilter, optionImageSize, pageSize25, pageSize50, pageSize100, valueOff, valueOn;
    public static String imageSmall, imageLarge, imageNone, editNoteShort, editNoteLong, pagePrefix, pageSeparator;
    public static String listPagePrefix, saving, pricePrefix, redeem, confirmBalance, confirmItem, select, confirmPrice;
    public static String confirmQuestion, errorTitle, confirm, retry, dismiss, loadingProfile, sessionPrefix;
    public static String tokensPrefix, blingPrefix, edit, leave, about, notePrefixDefault, noteSuffixDefault, enterPhone;
    public static String dialogEmpty, backToList, openLinkPrompt, proceed, noAffordableItems, noItems, saveFailedTitle;
    public static String saveFailedText, settingsTitle, close, searchHint1, searchHint2, search, phoneHint1, phoneHint2;
    public static String phonePrefix, notePrefix, submit, skip, noteHint1, noteHint2, linkFailed, linkExitRequired;
    public static String linkOpened, selectPrefix, editProfileTitle, versionPrefix, aboutText, aboutTitle, optInQuestion;
    public static String enterPrefix, menuHint, softkeyHint, titleHome, titleProfile, titleSearch, loading, yes, no;
    public static String menuSettings, menuSearch, menuRedeem, menuReturn, menuExit, save, statusHome, statusProfile;
    public static String statusSearch, back, cancel, done;
}
