/*
 * Only public static, non-final String fields and no methods: any class can read or replace a text
 * by name, and a read before the fields are set sees null.
 */
package garletix;

/**
 * The names under which Config reads the [PP] texts of garletix/text.txt, in the order of the
 * lines (text01 to text103); Strings.loadConfig sets them, several names to a line where one
 * wording serves them all.
 */
public final class Texts {
    /**
     * Where one wording is set on several fields, they hold the same string; assigning one of them
     * later leaves the others as they were.
     */
    public static String editProfileTitle, titleProfile, exit, menuExit, phoneHint2, loadingProfile;
    public static String dialogEmpty, fieldUserName, saveFailedTitle, saveFailedText, softkeyHint, menuHint;
    public static String done, proceed, enterPhone, save, loading, confirmPrice, fieldInfo1, saving;
    public static String linkOpened, fieldInfo2, fieldOptIn, valueOn, valueOff, imageNone, aboutText, select;
    public static String fieldInfo3, errorTitle, fieldInfo4, retry, fieldZipCode, fieldInfo5, no, fieldEmail;
    public static String hintUserName, hintText, hintShortText, hintZipCode, optInQuestion, optionPageSize;
    public static String optionFilter, optionImageSize, pageSize25, pageSize50, noItems, noAffordableItems;
    public static String confirmQuestion, pageSize100, imageSmall, titleSearch, noteSuffixDefault;
    public static String confirmItem, linkFailed, imageLarge, editNoteShort, editNoteLong, pagePrefix;
    public static String listPagePrefix, pageSeparator, pricePrefix, redeem, menuRedeem, yes, confirm, cancel;
    public static String dismiss, sessionPrefix, statusProfile, tokensPrefix, statusSearch, blingPrefix;
    public static String statusHome, confirmBalance, edit, aboutTitle, about, notePrefixDefault;
    public static String openLinkPrompt, settingsTitle, menuSettings, search, menuSearch, searchHint1;
    public static String searchHint2, phonePrefix, phoneHint1, notePrefix, noteHint1, submit, noteHint2;
    public static String linkExitRequired, selectPrefix, enterPrefix, back, leave, backToList, close, skip;
    public static String menuReturn, titleHome, versionPrefix;
}
