/*
 * Runs a paged, menu-driven interface for a small MIDP device, entirely through static state. The
 * state covers a stack of menu levels, a screen-state machine, multi-tap text entry, a soft key
 * pop-up menu and a bitmap font. setupLayout and loadLabels run first and fix the geometry,
 * images, persisted settings and texts; enterMode then picks a mode and resets the machine to
 * state 0. Each handleKey call moves screenState through request, wait and interactive states. It
 * builds pages with buildMenu into menuStack and polls NetworkTask fields for results. paint draws
 * menuStack[stackDepth][stackRow[stackDepth]], repainting only what the dirty flags that handleKey
 * sets ask for, and then clears them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Engine
{
    /**
     * Action tokens that carry no data: handleKey tells them apart only by reference (==), so each
     * must stay a distinct object. They are stored in ScreenState.items for selectable rows and in
     * stackActions for the request a level is waiting on. What each one triggers is set by its
     * branch in handleKey, not by its name.
     */
    static final Object noAction = new Object(), topAction = new Object(), catalogAction = new Object(), itemAction = new Object(), exitAction = new Object(),
        helpAction = new Object(), menuAction = new Object(), confirmAction = new Object(),
        backAction = new Object(), nextAction = new Object(), loginAction = new Object(),
        editAction = new Object(), flagAction = new Object(), pageAction = new Object(),
        openAction = new Object(), deleteAction = new Object(), selectAction = new Object(),
        chooseAction = new Object(), cancelAction = new Object(), renameAction = new Object(),
        nameAction = new Object(), parentAction = new Object(), retryAction = new Object(),
        resetAction = new Object(), urlAction = new Object(), loadAction = new Object(),
        saveAction = new Object();
    /**
     * Key tables for multi-tap entry, indexed by digit. editText appends the first character of a
     * key's string and cycles through the rest on repeated presses. For example, in spacedLabels
     * key 0 yields a blank first and then '0'. In digitLabels every string has one character, so
     * no press ever repeats.
     */
    public static final String[]
        digitLabels = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" },
        multiTapLetters = { "0", "1.@+-_", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" },
        spacedLabels = { " 0", "1.@", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" },
        spacedLabelsAlt = { " 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
    /**
     * Replaced in loadLabels by nine labels; index i lines up with fieldKinds, fieldWidths,
     * fieldOptions, fieldHints and fieldValues, so all of them must keep the same order.
     */
    static String[] fieldNames = new String[8];
    /**
     * fieldKinds is passed to buildEditMenu as the minimum input length (ScreenState.scrollOffset)
     * and fieldWidths as the maximum (focusIndex). Entry 8 is -1 in both because field 8 is edited
     * through a yes/no menu and never through an edit menu.
     */
    static final int[]
        fieldKinds = { 0, 0, 0, 0, 0, 5, 0, 0, -1 },
        fieldWidths = { 30, 40, 40, 30, 20, 8, 20, 40, -1 };
    static String[] fieldHints = new String[8];
    /**
     * Key table used for each profile field: fields 5 and 6 use spacedLabelsAlt, whose key 1 gives
     * only '1'; field 7 gets the full multiTapLetters set; field 8 has none because it is not
     * typed.
     */
    static final String[][] fieldOptions = {
        spacedLabels, spacedLabels, spacedLabels, spacedLabels, spacedLabels, spacedLabelsAlt,
        spacedLabelsAlt, multiTapLetters, null };
    /**
     * Names of the three settings; choiceValues[i][settingsBytes[i]] is the text shown for the
     * current value of setting i, so each row's length bounds the byte stored for it.
     */
    static String[] choiceNames = new String[3];
    static String[][] choiceValues;
    /**
     * Number of entries asked for per catalog or search request, chosen by settingsBytes[0] (0 to
     * 2).
     */
    static final int[] volumeSteps = { 25, 50, 100 };
    /**
     * Both are indexed by settingsBytes[2]; the trailing 0 in iconSizes is the no-image choice,
     * which is why iconSuffixes has only two entries and pushDetailMenu drops the image name for
     * index 2.
     */
    static int[] iconSizes;
    static String[] iconSuffixes;
    /**
     * Pixel width of the text box drawn by drawInputField, equal to fieldChars glyphs.
     */
    static int inputPixelWidth;
    /**
     * Vertical origin of everything paint and drawScreen draw; all clips start here.
     */
    public static int topOffset = 0;
    /**
     * Most characters the input box shows; longer input is shown by its last fieldChars
     * characters.
     */
    static int fieldChars;
    /**
     * Font metrics: glyphStride is the glyph sheet's width in pixels (row pitch of glyphPixels),
     * glyphRows its height, and glyphHeight is always set equal to lineHeight.
     */
    public static int glyphStride, glyphRows, glyphWidth, lineHeight, glyphHeight;
    /**
     * One-bit glyph sheet source, 32 pixels per int, consumed by buildGlyphs.
     */
    static int[] sheetBits;
    /**
     * While true, the back key (5) is ignored and buildMenu leaves the Back hint empty; it is set
     * while an item link waits to be opened and cleared once the link was tried.
     */
    static boolean suppressBack;
    /**
     * Sixteen-by-sixteen one-bit masks turned into blankIcon and defaultIcon by makeImage; eight
     * ints hold exactly the 256 bits needed.
     */
    static final int[] bitmapOn = { 2132672512, 2083946414, 1941732282, 1807771520, 1794532854, 1117681006,
        2147368974, 32766 },
        bitmapOff = { 1938685952, 2084469022, 536362620, 1206259698, 1341155298, 1048322040, 2023652414,
        29134 };
    /**
     * Rounded down to a multiple of 6 so drawSlider's 6-pixel cells fill it exactly.
     */
    public static int sliderWidth;
    /**
     * Four-colour palettes for expandNibbles, indexed by the 2-bit value of each pixel; an entry
     * with zero alpha is drawn as transparent.
     */
    static final int[][] colorPairs = { { 0, -8355840, -8355840 }, { 0, -8355840, -256 } };
    /**
     * Packed 2-bit images, 16 pixels per int: cornerBits gives the 8x8 tile of scrollArrow and
     * maskBits the 16x13 smallArrow (one int per row), both expanded in initImages.
     */
    static final int[] cornerBits = { 110100800, 446957200, 1789467300, 1431661225 },
        arrowBits = { 0, -16777216, -59, -256 },
        maskBits = { 1397760, 7960832, 33390144, 134053776, 536707044, 2147319801, 2147319805, 2147319805,
        536707060, 134053840, 33390400, 8224000, 1397760 };
    /**
     * Dimensions, pixel data and palettes of the two coloured glyphs that buildGlyphs writes into
     * the font sheet.
     */
    static int sheetRowA, sheetRowB;
    static int[] sheetPaletteA, sheetPaletteB;
    static int sheetColsA, sheetColsB;
    static int[] sheetMapB, sheetMapA;
    /**
     * Titles of the three modes, also used as soft key labels and as the root title of the
     * category list.
     */
    public static String titleMain, titleSub, titleHelp;
    /**
     * gradientStart holds the 8 colour columns on the left edge of the list area and shadeColors
     * the 2 on its right edge; fillGradient fills gradientStart in setupLayout.
     */
    static int[] gradientStart = new int[8], shadeColors = { 0xEDEDED, 0xDADADA };
    /**
     * colorBack becomes the plain text colour, colorFront the colour of unselected rows and
     * colorAccent that of the selected row, all copied in initImages.
     */
    public static int colorBack = 0x032757, colorFront = 0x737373, colorAccent = 0xF10A10;
    static int barColor = 0x9EE4FE;
    /**
     * Eight rows of colour at the top of the bottom bar and of the soft key panel, fading from a
     * darker blue into barColor.
     */
    static int[] gradientEnd = new int[8];
    /**
     * Layout metrics fixed in setupLayout or setSubMode. textChars holds pixels, not characters:
     * it is the list height minus 4, and buildMenu uses it as the height budget of one page.
     */
    static int titleBarH, subBarH, footerH, bottomH, screenW, screenH, centerX,
        charsPerLine, wrapChars, labelChars, textChars, contentW, listH;
    /**
     * scrollArrow supplies the two-part selection marker and smallArrow the previous/next arrows;
     * blankIcon and defaultIcon stand in for a missing item image.
     */
    static Image scrollArrow, smallArrow, blankIcon, defaultIcon;
    /**
     * Colours copied from colorBack, colorFront and colorAccent so drawing code reads them without
     * touching the public fields.
     */
    static int textX, normalColor, selectedColor, textColor;
    /**
     * One int per sheet pixel: 1 means draw in the caller's colour, a value with nonzero alpha is
     * drawn in its own ARGB colour, anything else is skipped.
     */
    public static int[] glyphPixels;
    /**
     * Repaint requests: needsRedraw repaints the whole screen, scrollDirty and statusDirty repaint
     * the page, and keyDirty the soft key panel; paint clears all four each time it runs.
     */
    public static boolean needsRedraw, scrollDirty, statusDirty, keyDirty;
    /**
     * Machine state: 0 start a mode, 1 issue a request, 2 wait for its result, 3 interactive page,
     * 4 closed, 5 wait for login, 6 build settings, 7 soft key menu open, 8 start the message
     * screens.
     */
    static int screenState;
    /**
     * Time of the current and the last multi-tap key; more than 1000 ms between them ends the
     * character cycle.
     */
    static long nowMillis, lastKeyMillis;
    /**
     * True while the next press of the same key replaces the last character instead of adding one.
     */
    static boolean repeating;
    /**
     * Soft key captions drawn at the bottom: hintLeft at the left edge, hintRight right-aligned to
     * the screen edge.
     */
    public static String hintLeft = "", hintRight = "";
    /**
     * The hints in force when the soft key menu opened, restored when it closes.
     */
    static String promptHintA, promptHintB;
    /**
     * 0 shows the category and catalog screens, 1 the profile screens, 2 the message screens; set
     * only by enterMode.
     */
    public static int menuMode;
    /**
     * Index of the shown level in menuStack and the parallel stack arrays; it must stay below 10,
     * their fixed size.
     */
    static int stackDepth;
    /**
     * Set when the previous/next keys are used on a detail screen. The code pops back to the list,
     * moves the selection, and then pushDetailMenu reopens the detail for the new row, or the old
     * level is pushed again if nothing moved.
     */
    static boolean pushPending;
    /**
     * Captions and codes of the soft key menu rows, filled by buildKeyLabels in bit order; the
     * code of the chosen row becomes pendingKey.
     */
    static String[] softKeyLabels = new String[8];
    static int[] softKeyCodes = new int[8];
    /**
     * subMode 0 hides the extra bottom line, 1 shows the closed-menu line and 2 means the soft key
     * menu is open; animStep counts the two frames of its slide (0 when idle); pendingKey is -1
     * when no soft key waits.
     */
    static int softKeyCount, subMode, animStep, selectedKey, pendingKey;
    /** page size, images on, icon size */
    static byte[] settingsBytes = new byte[3];
    /**
     * titleText is drawn centred in the title bar and statusText at the left of the bar under it.
     */
    static String titleText, statusText;
    /**
     * One array of pages per level; a null entry means the level is still waiting for data, and
     * paint draws nothing while the shown level is null.
     */
    static ScreenState[][] menuStack = new ScreenState[10][];
    /**
     * Per level: the title or id argument of a request, the action token it waits on (read in
     * states 1 and 2) and an extra argument, such as the target page number as text.
     */
    static Object[] stackTitles = new Object[10],
        stackActions = new Object[10],
        stackArgs = new Object[10];
    /** selected item, current page */
    static int[] stackSel = new int[10],
        stackRow = new int[10];
    /**
     * Number of catalog pages loaded so far; stackLongsA holds the keys of the further pages and
     * stackStrA all catalog result text received, to which each further page is appended.
     */
    static int stackNum;
    static long[] stackLongsA;
    static String stackStrA;
    /**
     * subSel, stackLongsB and stackStrB play the same roles as stackNum, stackLongsA and
     * stackStrA, but for search results.
     */
    static int subSel;
    static long[] stackLongsB;
    /**
     * Text of the current wait screen, reused when showPendingPrompt adds the network status.
     */
    static String stackStrB, promptText;
    /**
     * Category records {id, name, parent id}, parsed once from NetworkTask.itemName; while
     * non-empty, categories are not requested again.
     */
    static Vector menuItems = new Vector(50);
    /**
     * Scratch vectors reused to avoid allocation. buildMenu clears rowsBuf, labelsBuf and
     * valuesBuf, and wrapText and parseLongs clear linesBuf. Any caller that collects data in them
     * must copy it out before calling these.
     */
    static Vector rowsBuf = new Vector(300), labelsBuf = new Vector(300),
        valuesBuf = new Vector(300), linesBuf = new Vector(100);
    /**
     * Read by the confirmAction row, which restores screenState and menuMode from them.
     */
    static int savedScreenState, savedMenuMode;
    /**
     * The nine profile values being edited, in fieldNames order; commitEdits compares them with
     * NetworkTask's values.
     */
    static String[] fieldValues;
    /**
     * Set to 1 when enterMode starts message mode and to 0 when the soft key menu starts it; while
     * it is not 1, leaving the message screens switches to profile mode instead of closing.
     */
    static int keyPhase;
    /**
     * Number and text of the message being composed; lastLabel starts as a greeting around the
     * profile name.
     */
    static String lastName, lastLabel;
    /**
     * Snapshot of the catalog browsing state taken by saveOrRestoreState; savedDepth of -1 means
     * no snapshot exists.
     */
    static int savedBottomH, savedState;
    static boolean savedRepeat;
    static String savedHintL, savedHintR;
    static int savedMode, savedDepth;
    static String savedTitle, savedStatus;
    static ScreenState[][] savedStack;
    static Object[] savedTitles, savedActions, savedArgs;
    static int[] savedSel, savedRow;
    static int savedNum;
    static long[] savedLongsA;
    static String savedStrA;
    static int savedSubSel;
    static long[] savedLongsB;
    static String savedStrB;
    static Vector savedItems;
    /**
     * Caption of the edit-message row on the message summary screen, chosen by layoutMirror.
     */
    static String cancelLabel;
    /**
     * Selects the smaller layout: shorter title bar and footer, and the 48-pixel icon listed
     * first.
     */
    static boolean layoutMirror;
    /**
     * When true, setSubMode leaves bottomH and listH unchanged, some soft keys are removed and the
     * profile screen shows fewer rows.
     */
    public static boolean compact = false;

    /**
     * Must run once before any other method: it fixes screen and font geometry, builds images and
     * glyphs and loads settings. The two glyph maps are stored crosswise (mapA into sheetMapB) and
     * initImages passes them on in its own order, so both places must be changed together.
     */
    public static void setupLayout(int variant, int screenWidth, int screenHeight,
        int[] bits, int glyphWidth, int lineHeight, int stride,
        int rows, int[] bitsA, int[] bitsB, int rowsA, int rowsB,
        int[] mapA, int[] mapB, int colsA, int colsB, boolean mirror)
    {
        layoutMirror = mirror;
        screenW = screenWidth;
        screenH = screenHeight;
        sheetBits = bits;
        Engine.glyphWidth = glyphWidth;
        Engine.lineHeight = lineHeight;
        Engine.glyphHeight = lineHeight;
        glyphStride = stride;
        glyphRows = rows;
        sheetPaletteA = bitsA;
        sheetPaletteB = bitsB;
        sheetRowA = rowsA;
        sheetRowB = rowsB;
        sheetMapB = mapA;
        sheetMapA = mapB;
        sheetColsA = colsA;
        sheetColsB = colsB;
        iconSizes = mirror ? new int[] { 48, 64, 0 } : new int[] { 64, 48, 0 };
        iconSuffixes = mirror ? new String[] { ".48x48.png", ".64x64.png" } :
            new String[] { ".64x64.png", ".48x48.png" };

        // Bar heights; subBarH fits one line of text plus 3 pixels.
        titleBarH = mirror ? 10 : 20;
        subBarH = lineHeight + 3;
        footerH = mirror ? 3 : 5;
        // Text widths in characters from the 14-pixel narrower content area. For a 176-pixel
        // screen and 6-pixel glyphs, contentW is 162, wrapChars (162-20)/6 = 23, charsPerLine
        // 148/6 = 24, labelChars 136/6 = 22, fieldChars 22, inputPixelWidth 132 and sliderWidth
        // 144.
        centerX = screenW >> 1;
        contentW = screenW - 14;
        wrapChars = (contentW - 4 - 8 - 8) / glyphWidth;
        charsPerLine = (contentW - 4 - 10) / glyphWidth;
        labelChars = (contentW - 4 - glyphWidth * 2 - 10) / glyphWidth;
        fieldChars = charsPerLine - 2;
        inputPixelWidth = fieldChars * glyphWidth;
        sliderWidth = (contentW - 18) / 6 * 6;
        // Precomputes the list's left-edge shading and the bottom bar's top gradient once, since
        // both only depend on constants.
        fillGradient(0xC7C6C6, 0xFFFFFF, gradientStart);
        fillGradient(0x24A3D3, barColor, gradientEnd);

        // initImages needs the glyph fields set above. loadSettings must precede any buildMenu
        // call, which indexes iconSizes with settingsBytes[2]; savedDepth -1 marks that no
        // browsing state is saved.
        initImages();
        loadSettings();
        savedDepth = -1;
    }

    /**
     * Must run after setupLayout because it reads layoutMirror: the icon choices are swapped to
     * match the order of iconSizes, so choiceValues[2][i] always names iconSizes[i].
     */
    public static void loadLabels()
    {
        fieldNames = new String[] { StoreTexts.fieldLabelName, StoreTexts.fieldLabelDetail1, StoreTexts.fieldLabelDetail2,
            StoreTexts.fieldLabelDetail3, StoreTexts.fieldLabelDetail4, StoreTexts.fieldLabelCode, StoreTexts.fieldLabelDetail5,
            StoreTexts.fieldLabelContact, StoreTexts.fieldLabelFlag };
        fieldHints = new String[] { StoreTexts.fieldHintShort, StoreTexts.fieldHintLong, StoreTexts.fieldHintLong,
            StoreTexts.fieldHintShort, StoreTexts.fieldHintBrief, StoreTexts.fieldHintNumeric, StoreTexts.fieldHintBrief,
            StoreTexts.fieldHintLong, null };
        choiceNames = new String[] { StoreTexts.settingCountLabel, StoreTexts.settingImagesLabel, StoreTexts.settingIconLabel };
        titleMain = StoreTexts.titleCatalog;
        titleSub = StoreTexts.titleProfile;
        titleHelp = StoreTexts.titleMessage;
        choiceValues = new String[][] {
            { StoreTexts.countSmall, StoreTexts.countMedium, StoreTexts.countLarge },
            { StoreTexts.imagesOff, StoreTexts.imagesOn },
            { layoutMirror ? StoreTexts.iconSmall : StoreTexts.iconLarge, layoutMirror ? StoreTexts.iconLarge : StoreTexts.iconSmall,
                StoreTexts.iconNone } };
        cancelLabel = layoutMirror ? StoreTexts.editMessageShort : StoreTexts.editMessageLong;
    }

    /**
     * Fills grad with a linear ramp from startColor towards endColor, one step per slot, using 8.8
     * fixed point per channel. With 8 slots from 0xC7C6C6 to white, red moves by (56<<8)/8,
     * exactly 7 per slot, and reaches 248 in the last slot. The end colour itself is never
     * written; the last slot holds start plus seven eighths of the difference.
     */
    private static void fillGradient(int startColor, int endColor, int[] grad)
    {
        int[] from = { (startColor >> 16) & 0xFF, (startColor >> 8) & 0xFF, startColor & 0xFF },
            to = { (endColor >> 16) & 0xFF, (endColor >> 8) & 0xFF, endColor & 0xFF },
            deltas = new int[3];
        int steps = grad.length;

        for (int i = 0; i < 3; i++)
        {
            deltas[i] = ((to[i] - from[i]) << 8) / steps;
            from[i] <<= 8;
        }

        /* 8.8 fixed point channels to packed RGB */
        for (int i = 0; i < steps; i++)
        {
            // Each channel is held as value<<8, so red needs only 8 more bits of shift, green is
            // already in bits 8 to 15, and blue drops its fraction with >>8.
            grad[i] = ((from[0] << 8) & 0x00FF0000) + (from[1] & 0x0000FF00) + ((from[2] >> 8) & 0x000000FF);

            for (int j = 0; j < 3; j++)
                from[j] += deltas[j];
        }
    }

    /** Saves the browsing state, or restores it if one was saved */
    private static boolean saveOrRestoreState(boolean save)
    {
        if (save)
        {
            savedBottomH = bottomH;
            savedState = screenState;
            savedRepeat = repeating;
            savedHintL = hintLeft;
            savedHintR = hintRight;
            savedMode = menuMode;
            savedDepth = stackDepth;
            savedTitle = titleText;
            savedStatus = statusText;
            savedStack = menuStack;
            savedTitles = stackTitles;
            savedActions = stackActions;
            savedArgs = stackArgs;
            savedSel = stackSel;
            savedRow = stackRow;
            savedNum = stackNum;
            savedLongsA = stackLongsA;
            savedStrA = stackStrA;
            savedSubSel = subSel;
            savedLongsB = stackLongsB;
            savedStrB = stackStrB;
            savedItems = menuItems;

            // New arrays, not cleared old ones: the saved references must keep their contents.
            menuStack = new ScreenState[10][];
            stackTitles = new Object[10];
            stackActions = new Object[10];
            stackArgs = new Object[10];
            stackSel = new int[10];
            stackRow = new int[10];
            menuItems = new Vector(50);
        }
        else
        {
            if (savedDepth == -1)
                return false;

            bottomH = savedBottomH;
            screenState = savedState;
            repeating = savedRepeat;

            // Null checks keep the current values when a field was never saved.
            if (savedHintL != null)
                hintLeft = savedHintL;

            if (savedHintR != null)
                hintRight = savedHintR;

            menuMode = savedMode;
            stackDepth = savedDepth;
            titleText = savedTitle;
            statusText = savedStatus;

            if (savedStack != null)
                menuStack = savedStack;

            if (savedTitles != null)
                stackTitles = savedTitles;

            if (savedActions != null)
                stackActions = savedActions;

            if (savedArgs != null)
                stackArgs = savedArgs;

            if (savedSel != null)
                stackSel = savedSel;

            if (savedRow != null)
                stackRow = savedRow;

            stackNum = savedNum;
            stackLongsA = savedLongsA;
            stackStrA = savedStrA;
            subSel = savedSubSel;
            stackLongsB = savedLongsB;
            stackStrB = savedStrB;

            if (savedItems != null)
                menuItems = savedItems;

            savedDepth = -1;
            needsRedraw = true;
        }

        return true;
    }

    /** Fills the soft key menu with the keys whose bits are set */
    private static void buildKeyLabels(int keyMask)
    {
        if (compact)
            keyMask &= ~0x45;

        int bit = 0x01;
        String[] choices = { StoreTexts.keyExit, titleMain, titleSub, StoreTexts.keySettings, StoreTexts.keySearch,
            StoreTexts.keyRecommend, StoreTexts.keyReturn, titleHelp };
        softKeyCount = 0;

        for (int i = 0; i < 8; i++)
        {
            if ((keyMask & bit) != 0)
            {
                softKeyLabels[softKeyCount] = choices[i];
                softKeyCodes[softKeyCount] = bit;
                softKeyCount++;
            }

            bit <<= 1;
        }

        animStep = 1;
        needsRedraw = true;
        promptHintA = hintRight;
        promptHintB = hintLeft;
        setHints("", "");
    }

    /**
     * Returns its argument unchanged; drawInputField routes number input (selectedIndex 1) through
     * it before display.
     */
    private static String identityText(String text)
    {
        return text;
    }

    /** Update a multi-tap field */
    private static String editText(int key, ScreenState entry)
    {
        String subtitle = entry.subtitle;

        if ((entry.selectedIndex != 0) && (key == 7))
        {
            repeating = false;

            if (subtitle.length() > 0)
                subtitle = subtitle.substring(0, subtitle.length() - 1);

            return subtitle;
        }

        if (key < 100)
            return subtitle;

        key -= 100;

        // Finds the key whose table holds the last character; the first matching key wins, and the
        // nested loop is left by pushing i to the end.
        String[] letters = entry.itemNames;
        int index = -1;

        if (subtitle.length() > 0)
        {
            char lastChar = subtitle.charAt(subtitle.length() - 1);

            for (int i = 0; i < letters.length; i++)
                for (int j = 0; j < letters[i].length(); j++)
                    if (letters[i].charAt(j) == lastChar)
                    {
                        index = i;
                        i = letters.length;
                        break;
                    }
        }

        // A different key, or an empty text, starts a new character instead of cycling the old
        // one.
        if ((subtitle.length() == 0) || (key != index))
            repeating = false;

        if (repeating)
        {
            char subChar = subtitle.charAt(subtitle.length() - 1);

            for (int j = 0; j < letters[index].length(); j++)
                if (letters[index].charAt(j) == subChar)
                {
                    j++;

                    if (j >= letters[index].length())
                        j = 0;

                    subtitle = subtitle.substring(0, subtitle.length() - 1) + letters[index].charAt(j);
                    repeating = true;
                    lastKeyMillis = nowMillis;

                    return subtitle;
                }

            return subtitle;
        }

        // At focusIndex characters further presses are ignored. A key with only one character
        // never starts a cycle, so its next press appends again.
        if (subtitle.length() < entry.focusIndex)
        {
            subtitle += letters[key].charAt(0);
            repeating = letters[key].length() > 1;
            lastKeyMillis = nowMillis;
        }

        return subtitle;
    }

    /** Draw multi-tap input field */
    private static int drawInputField(Graphics g, int y, ScreenState entry)
    {
        int w = inputPixelWidth,
            h = lineHeight + 1,
            left = centerX - (w >> 1);

        g.setColor(0xFFFFFF);
        g.fillRect(left + 1, y + 1, w - 2, h - 2 + 1);
        g.setColor(0xFFFFFF);
        g.drawLine(left, y, left + w - 1, y);
        g.drawLine(left, y + 1, left, y + h - 1);
        g.setColor(0x244C76);
        g.drawLine(left + w - 1, y + 1, left + w - 1, y + h - 1 + 1);
        g.drawLine(left + 1, y + h - 1 + 1, left + w - 2, y + h - 1 + 1);

        String subtitle = entry.subtitle;

        if (entry.selectedIndex == 1)
            subtitle = identityText(subtitle);

        // Only the tail of long input is shown, keeping the cursor end visible.
        if (subtitle.length() > fieldChars)
            subtitle = subtitle.substring(subtitle.length() - fieldChars);

        int subWidth = glyphWidth * subtitle.length(),
            subLeft = centerX - (subWidth >> 1) + subWidth - (repeating ? glyphWidth : 0);

        drawText(g, textColor, centerX, y + 1, subtitle, 1);
        g.setColor(0x244C76);
        g.drawLine(subLeft, y + 1, subLeft, y + lineHeight + 1);

        return h;
    }

    /** Draw the animated progress slider */
    private static int drawSlider(Graphics g, int y, ScreenState entry)
    {
        int color = entry.width,
            end = entry.height2,
            firstR = (color & 0xFF0000) >> 16,
            lastR = (end & 0xFF0000) >> 16,
            firstG = (color & 0xFF00) >> 8,
            lastG = (end & 0xFF00) >> 8,
            firstB = color & 0xFF,
            lastB = end & 0xFF,
            w = sliderWidth,
            left = screenW - w >> 1,
            offset = entry.columns2;

        g.setColor(0xFFFFFF);
        g.drawLine(left - 1, y, left + w - 1, y);
        g.drawLine(left - 1, y + 1, left - 1, y + 5 - 1);
        g.setColor(0x244C76);
        g.drawLine(left + w, y, left + w, y + 5 - 1 + 1);
        g.drawLine(left - 1, y + 5 - 1 + 1, left + w, y + 5 - 1 + 1);

        y++;

        for (int i = 0; i < w; i += 6)
        {
            // Folding the distance at half the width makes the strip cyclic, so the band leaving
            // one end comes back in at the other.
            int distance = Math.abs(offset - i);

            if (distance > w / 2)
                distance = w - distance;

            g.setColor(2 * (firstR * distance + lastR * (w / 2 - distance)) / w,
                2 * (firstG * distance + lastG * (w / 2 - distance)) / w,
                2 * (firstB * distance + lastB * (w / 2 - distance)) / w);
            g.fillRect(left + i, y, 6, 4);
        }

        entry.columns2 = (offset + 6) % w;

        return 5;
    }

    /**
     * Replaces settingsBytes only when the store exists and record 1 holds exactly 3 bytes. On any
     * failure the current array stays and nothing is created; the store is always closed again.
     */
    private static void loadSettings()
    {
        RecordStore rs = null;

        try
        {
            byte[] rec;

            if (((rs = RecordStore.openRecordStore("catalog", false)) != null)
                && ((rec = rs.getRecord(1)) != null) && (rec.length == 3))
                settingsBytes = rec;
        }
        catch (Exception e)
        {
            return;
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Writes settingsBytes to record 1, creating the store if needed. If setRecord fails, for
     * example because the record does not exist yet, addRecord adds it; in a fresh store the first
     * record gets id 1. Failures are silently ignored, so a setting may only last for the session.
     */
    private static void saveSettings()
    {
        RecordStore rs = null;
        byte[] temp = settingsBytes;

        try
        {
            rs = RecordStore.openRecordStore("catalog", true);
        }
        catch (Exception e)
        {
        }

        if (rs != null)
        {
            try
            {
                rs.setRecord(1, temp, 0, temp.length);
            }
            catch (Exception e)
            {
                try
                {
                    rs.addRecord(temp, 0, temp.length);
                }
                catch (Exception e2)
                {
                }
            }

            try
            {
                if (rs != null)
                    rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }

    /** Lays out a menu over as many pages as its text needs */
    private static ScreenState[] buildMenu(String title, String imageName,
        String[] itemsText, String[] valuesText, Object[] actionValues,
        Object[] actionData, boolean insetSecond)
    {
        Vector menuList = rowsBuf;
        menuList.removeAllElements();
        ScreenState mainEntry = new ScreenState();

        menuList.addElement(mainEntry);

        String[] titleLines = null;
        int maxHeight = textChars;

        // The image is requested at once; handleKey attaches it to the page once NetworkTask
        // reports the same name.
        if (imageName != null)
            NetworkTask.queueImage(imageName);

        Vector labels = labelsBuf;
        labels.removeAllElements();

        if (itemsText != null)
        {
            // With insetSecond, continuation lines get two leading blanks, so they are wrapped two
            // characters narrower.
            int maxChars = insetSecond ? charsPerLine - 2 : charsPerLine;

            for (int i = 0; i < itemsText.length; i++)
            {
                String[] wrapped = wrapText(itemsText[i], maxChars);

                if (insetSecond)
                {
                    for (int j = 1; j < wrapped.length; j++)
                        wrapped[j] = "  " + wrapped[j];
                }

                for (int j = 0; j < wrapped.length; j++)
                    labels.addElement(wrapped[j]);
            }
        }

        Vector values = valuesBuf;
        values.removeAllElements();

        if (valuesText != null)
        {
            for (int i = 0; i < valuesText.length; i++)
            {
                String[] wrapped;

                // Values longer than 5 characters keep their first two characters as a prefix and
                // have the rest wrapped to labelChars, narrower than charsPerLine to leave room
                // for drawScreen's indent. When the rest starts with a blank, one more blank is
                // put after the prefix. Shorter values stay on one line.
                if (valuesText[i].length() > 5)
                {
                    String rest = valuesText[i].substring(2);
                    wrapped = wrapText(rest, labelChars);

                    if (rest.charAt(0) == ' ' && !wrapped[0].startsWith(" "))
                    {
                        wrapped[0] = valuesText[i].substring(0, 2) + " " + wrapped[0];
                    }
                    else
                    {
                        wrapped[0] = valuesText[i].substring(0, 2) + wrapped[0];
                    }
                }
                else
                {
                    wrapped = new String[] { valuesText[i] };
                }

                values.addElement(wrapped);
            }
        }

        boolean multiLabel = false;
        // Image height reserved on page 0; it is 0 for the no-image setting.
        int iconW = iconSizes[settingsBytes[2]];

        if (title != null)
        {
            titleLines = wrapText(title, wrapChars);
            // Estimates the full height: title lines plus 5, image plus 5, each label line (3
            // pixels for an empty one), a 5-pixel gap, then each row's lines plus 2. With 12-pixel
            // lines, 2 title lines, 3 labels and 2 one-line rows, that is 29 + 41 + 28 = 98.
            int totalHeight = titleLines.length * lineHeight + 5;

            if (imageName != null)
            {
                totalHeight += iconW + 5;
            }

            if (labels.size() > 0)
            {
                for (int i = 0; i < labels.size(); i++)
                    if (((String) labels.elementAt(i)).length() == 0)
                    {
                        totalHeight += 3;
                    }
                    else
                    {
                        totalHeight += lineHeight;
                    }

                totalHeight += 5;
            }

            if (values.size() > 0)
                for (int i = 0; i < values.size(); i++)
                    totalHeight += ((String[]) values.elementAt(i)).length * lineHeight + 2;

            multiLabel = totalHeight > maxHeight;

            // Only when the content overflows one page does the title get an extra last line,
            // which the final loop fills with each page's number.
            if (multiLabel)
            {
                String[] multiLines = new String[titleLines.length + 1];
                System.arraycopy(titleLines, 0, multiLines, 0, titleLines.length);
                titleLines = multiLines;
            }

            mainEntry.labels = titleLines;
            maxHeight -= (mainEntry.labels.length * lineHeight + 5);
        }

        if (imageName != null)
        {
            mainEntry.title = imageName;
            maxHeight -= (iconW + 5);
        }

        int next = 0;

        // Spreads the label lines over pages. A page that already holds labels is closed and a new
        // one is started with the title lines again and a fresh budget. Lines are counted until
        // the budget is passed; the line that passes it starts the next page.
        while (next < labels.size())
        {
            if (mainEntry.options != null)
            {
                menuList.addElement(mainEntry = new ScreenState());
                maxHeight = textChars;

                if (titleLines != null)
                {
                    mainEntry.labels = titleLines;
                    maxHeight -= (mainEntry.labels.length * lineHeight + 5);
                }
            }

            int listEnd = 0,
                usedHeight = 0;

            for (; next + listEnd < labels.size(); listEnd++)
            {
                usedHeight += ((String) labels.elementAt(next + listEnd)).length() == 0 ? 3 : lineHeight;

                if (usedHeight > maxHeight)
                {
                    usedHeight -= ((String) labels.elementAt(next + listEnd)).length() == 0 ? 3 : lineHeight;
                    break;
                }
            }

            if (listEnd < 0)
                listEnd = 0;

            // What remains of the budget, less a 5-pixel gap, is left for the selectable rows that
            // may follow on the same page.
            maxHeight -= usedHeight + 5;

            mainEntry.options = new String[listEnd];

            for (int j = 0; j < listEnd; j++)
            {
                mainEntry.options[j] = (String) labels.elementAt(next++);
            }
        }

        int nextValue = 0;

        // Spreads the selectable rows over pages the same way. A page that ended with no rows gets
        // cells set back to null, so it shows no selection and moving down skips over it.
        while (nextValue < values.size())
        {
            if (mainEntry.cells != null)
            {
                if (mainEntry.cells.length == 0)
                    mainEntry.cells = null;

                menuList.addElement(mainEntry = new ScreenState());
                maxHeight = textChars;

                if (titleLines != null)
                {
                    mainEntry.labels = titleLines;
                    maxHeight -= (mainEntry.labels.length * lineHeight + 5);
                }
            }

            int listEnd = 0;

            // A row fits while the running height (its lines times lineHeight, plus 2 pixels per
            // earlier row) stays within maxHeight. With 40 pixels and 12-pixel lines, a one-line
            // row uses 12, and a two-line row after it reaches 14 + 24 = 38 and still fits.
            for (int j = nextValue, listOffset = 0; (j < values.size())
                && ((listOffset += ((String[]) values.elementAt(j)).length * lineHeight) <= maxHeight);
                listOffset += 2, j++)
            {
                listEnd++;
            }

            mainEntry.cells = new String[listEnd][];
            mainEntry.extras = new Object[listEnd];
            mainEntry.items = new Object[listEnd];

            for (int j = 0; j < listEnd; j++)
            {
                mainEntry.cells[j] = (String[]) values.elementAt(nextValue);
                mainEntry.items[j] = actionValues[nextValue];
                mainEntry.extras[j] = actionData[nextValue++];
            }
        }

        stackRow[stackDepth] = 0;
        stackSel[stackDepth] = 0;
        needsRedraw = true;
        ScreenState[] entries = new ScreenState[menuList.size()];

        // Each page gets its own copy of the title lines, with the last slot set to its page label
        // and the page count. Without the copies, all pages would share one array and show the
        // same number.
        for (int i = 0; i < entries.length; i++)
        {
            entries[i] = (ScreenState) menuList.elementAt(i);

            if (multiLabel)
            {
                String[] pageLabels = new String[titleLines.length];
                System.arraycopy(titleLines, 0, pageLabels, 0, titleLines.length);
                pageLabels[pageLabels.length - 1] = StoreTexts.pageLabel + (i + 1) + StoreTexts.pageSeparator + entries.length;
                entries[i].labels = pageLabels;
            }
        }

        // setHints takes the right caption first: Back goes right unless suppressBack is set, and
        // Select goes left only if page 0 has rows.
        setHints(suppressBack ? "" : StoreTexts.labelBack, entries[0].cells != null ? StoreTexts.labelSelect : "");

        return entries;
    }

    private static ScreenState[] buildSimpleMenu(String title,
        String[] labels, String[] values, Object[] actions, Object[] actionData)
    {
        return buildMenu(title, null, labels, values, actions, actionData, false);
    }

    /** Menu with an animated slider between two colors */
    private static ScreenState[] buildScrollMenu(String title, String[] itemsText,
        int fromColor, int toColor, String[] valuesText, Object[] actionValues,
        Object[] actionData)
    {
        ScreenState[] entries = buildSimpleMenu(title, itemsText, valuesText, actionValues, actionData);
        ScreenState mainEntry = entries[0];
        mainEntry.visible = true;
        mainEntry.width = fromColor;
        mainEntry.height2 = toColor;
        setHints("", "");

        return entries;
    }

    /** Display <code>promptText</code> */
    private static void showPrompt(String message)
    {
        promptText = message;
        menuStack[stackDepth] = buildScrollMenu(message,
            null, 0xFFFFFF, 0xFF8080, null, null, null);
    }

    /** If requested, show <code>promptText</code> with the network status */
    private static boolean showPendingPrompt()
    {
        if (NetworkTask.hasMessage)
        {
            NetworkTask.hasMessage = false;
            menuStack[stackDepth] = buildScrollMenu(promptText, new String[] { NetworkTask.message },
                0xFFFFFF, 0xFF8080, null, null, null);

            return true;
        }

        return false;
    }

    /** Create a multi-tap (text box) menu */
    private static ScreenState[] buildEditMenu(String title, String[] textHints,
        int inputKind, String[] itemNames, String itemName, int minChars,
        int chars, String[] valuesText, Object[] actionValues, Object[] actionData)
    {
        ScreenState[] entries = buildSimpleMenu(title, textHints,
                valuesText, actionValues, actionData);
        ScreenState mainEntry = entries[0];
        mainEntry.selectedIndex = inputKind;
        mainEntry.itemNames = itemNames;
        mainEntry.subtitle = itemName;
        mainEntry.scrollOffset = minChars;
        mainEntry.focusIndex = chars;

        return entries;
    }

    /** Builds an image from a 1-bit mask; set bits are transparent */
    private static Image makeImage(int[] bits, int width, int height, int color)
    {
        int[] argb = new int[width * height];
        int bitsIndex = 0,
            wordIndex = 0,
            argbIndex = 0;
        int opaque = color | 0xFF000000;

        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
            {
                boolean darkFlag = (bits[wordIndex] & 1 << bitsIndex) != 0;
                argb[argbIndex++] = darkFlag ? 0 : opaque;

                if (++bitsIndex == 32)
                {
                    wordIndex++;
                    bitsIndex = 0;
                }
            }

        Image image = null;

        try
        {
            image = Image.createRGBImage(argb, width, height, true);
        }
        catch (Exception e)
        {
        }

        return image;
    }

    /* Glyph sheet */
    private static int[] buildGlyphs(int glyphH, int glyphW, int stride, int rows,
        int[] bits, int rowsA, int rowsB, int[] bitsA, int[] bitsB,
        int colsA, int colsB, int[] mapA, int[] mapB)
    {
        int[] result = new int[rows * stride];
        int bitsIndex = 0, wordIndex = 0, resultIndex = 0;

        for (int row = 0; row < rows; row++)
            for (int col = 0; col < stride; col++)
            {
                boolean darkFlag = (bits[wordIndex] & 1 << bitsIndex) != 0;
                result[resultIndex++] = darkFlag ? 1 : 0;

                if (++bitsIndex == 32)
                {
                    wordIndex++;
                    bitsIndex = 0;
                }
            }

        /* two colored glyphs after the plain ones */
        expandNibbles(7 * glyphW, 9 * glyphH, result, stride, bitsB, rowsA, rowsB, bitsA);
        expandNibbles(8 * glyphW, 9 * glyphH, result, stride, mapB, colsA, colsB, mapA);

        return result;
    }

    /* Draw a text string; alignment 0 left, 1 center, 2 right */
    private static void drawText(Graphics g, int color, int left, int y, String text,
        int leftOrRight)
    {
        int clipX = g.getClipX(),
            clipY = g.getClipY(),
            clipWidth = g.getClipWidth(),
            clipHeight = g.getClipHeight();

        if (leftOrRight == 1)
            left -= (glyphWidth * text.length()) >> 1;
        else if (leftOrRight == 2)
            left -= glyphWidth * text.length();

        int realColor = color & 0x00FFFFFF,
            width = glyphWidth * text.length(),
            clipLeft = left < clipX ? clipX : left,
            clipTop = y < clipY ? clipY : y;
        // The new clip is the overlap of the text box and the caller's clip, so text never spills
        // out of a region the caller limited.
        g.setClip(clipLeft, clipTop,
            left + width > clipX + clipWidth ? clipX + clipWidth - clipLeft : left + width - clipLeft,
            y + glyphHeight > clipY + clipHeight ? clipY + clipHeight - clipTop : y + glyphHeight - clipTop);

        for (int i = 0; i < text.length(); i++)
        {
            int ch = text.charAt(i);
            ch -= 32;

            int glyphIndex = (ch >> 4) * glyphHeight * glyphStride + (ch & 15) * glyphWidth;

            for (int row = 0; row < glyphHeight; row++)
            {
                for (int col = 0; col < glyphWidth; col++)
                {
                    // Ink pixels take the requested colour, pixels with their own alpha keep their
                    // colour, and the rest are skipped. Each pixel is a 1x1 fillRect.
                    int color2 = glyphPixels[glyphIndex + col];

                    if (color2 == 1)
                        g.setColor(realColor);
                    else if ((color2 & 0xFF000000) != 0)
                        g.setColor(color2);
                    else
                        continue;

                    g.fillRect(left + col, y + row, 1, 1);
                }

                glyphIndex += glyphStride;
            }

            left += glyphWidth;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Writes 2-bit palette indexes from <code>bits</code> into a pixel block */
    private static void expandNibbles(int left, int y, int[] result, int stride,
        int[] bits, int cols, int rows, int[] colors)
    {
        int wordIndex = 0,
            shiftRight = 0;

        for (int row = 0; row < rows; row++)
        {
            int resultIndex = (row + y) * stride + left;

            for (int col = 0; col < cols; col++)
            {
                int bitPattern = (bits[wordIndex] >> shiftRight) & 3;
                result[resultIndex++] = colors[bitPattern];
                shiftRight += 2;

                if (shiftRight == 32)
                {
                    wordIndex++;
                    shiftRight = 0;
                }
            }
        }
    }

    /** Mirrors a block of pixel rows vertically */
    private static void flipRows(int[] dest, int stride, int x, int topY,
        int cols, int rows)
    {
        int bottomY = topY + rows - 1;

        for (int top = topY, bottom = bottomY; top < bottom; top++, bottom--)
        {
            int topIndex = top * stride + x,
                bottomIndex = bottom * stride + x;

            for (int col = 0; col < cols; col++)
            {
                int temp = dest[topIndex];
                dest[topIndex] = dest[bottomIndex];
                dest[bottomIndex] = temp;
                topIndex++;
                bottomIndex++;
            }
        }
    }

    private static void initImages()
    {
        int[] image = new int[256];

        for (int i = 0; i < image.length; i++)
        {
            image[i] = 0;
        }

        // Four 8x8 copies of the corner tile in alternating palettes; flipping the right half
        // upside down gives drawScreen's marker an upper piece (columns 8 to 15) and a mirrored
        // lower piece (columns 24 to 31).
        expandNibbles(0, 0, image, 32, cornerBits, 8, 8, colorPairs[0]);
        expandNibbles(8, 0, image, 32, cornerBits, 8, 8, colorPairs[1]);
        expandNibbles(16, 0, image, 32, cornerBits, 8, 8, colorPairs[0]);
        expandNibbles(24, 0, image, 32, cornerBits, 8, 8, colorPairs[1]);

        flipRows(image, 32, 16, 0, 16, 8);

        try
        {
            scrollArrow = Image.createRGBImage(image, 32, 8, true);
        }
        catch (Exception e)
        {
        }

        int[] arrow = new int[208];

        for (int i = 0; i < arrow.length; i++)
        {
            arrow[i] = 0;
        }

        // Sixteen pixels per row over 13 rows, so each int of maskBits is exactly one row.
        expandNibbles(0, 0, arrow, 16, maskBits, 16, 13, arrowBits);

        try
        {
            smallArrow = Image.createRGBImage(arrow, 16, 13, true);
        }
        catch (Exception e)
        {
        }

        glyphPixels = buildGlyphs(lineHeight, glyphWidth, glyphStride, glyphRows,
            sheetBits, sheetRowA, sheetRowB, sheetPaletteB, sheetPaletteA,
            sheetColsA, sheetColsB, sheetMapA, sheetMapB);

        // Sources that buildGlyphs no longer needs are dropped when the sheet is taller than one
        // line.
        if (glyphRows != lineHeight)
        {
            sheetMapB = null;
            sheetPaletteA = null;
            sheetBits = null;
        }

        // Copies the public colours into the fields drawText callers use, so later changes to them
        // take effect only through initImages.
        textColor = textX = colorBack;
        normalColor = colorFront;
        selectedColor = colorAccent;
        blankIcon = makeImage(bitmapOn, 16, 16, 0);
        defaultIcon = makeImage(bitmapOff, 16, 16, 0);
    }

    /** Lists the categories whose parent is <code>menuTitle</code> */
    private static void buildOptionMenu(String parentTitle, String menuTitle)
    {
        Vector names = rowsBuf,
            actions = labelsBuf,
            extras = valuesBuf;
        names.removeAllElements();
        actions.removeAllElements();
        extras.removeAllElements();

        for (int i = 0; i < menuItems.size(); i++)
        {
            String[] currentItem = (String[]) menuItems.elementAt(i);

            if (currentItem[2].equals(menuTitle))
            {
                names.addElement(currentItem[1]);
                extras.addElement(currentItem[0]);
                int j = 0;

                while (j < menuItems.size())
                {
                    String[] entry2 = (String[]) menuItems.elementAt(j);

                    if (entry2[2].equals(currentItem[0]))
                        break;

                    j++;
                }

                actions.addElement((j != menuItems.size()) ? topAction : catalogAction);
            }
        }

        if (!menuTitle.equals("top"))
        {
            names.addElement(StoreTexts.labelBack);
            actions.addElement(noAction);
            extras.addElement(new Integer(-1));
        }

        // Copied out of the scratch vectors before buildSimpleMenu, which clears rowsBuf.
        String[] rows = new String[names.size()];
        Object[] actionValues = new Object[actions.size()];
        Object[] actionData = new Object[extras.size()];

        for (int i = 0; i < names.size(); i++)
        {
            rows[i] = (String) names.elementAt(i);
            actionValues[i] = actions.elementAt(i);
            actionData[i] = extras.elementAt(i);
        }

        menuStack[stackDepth] = buildSimpleMenu(parentTitle, null, rows, actionValues, actionData);
        menuStack[stackDepth][0].kind = 1;
    }

    /** Lists items parsed from a "|" and "^" separated result */
    private static void buildSelectMenu(String title, String labelText, String result,
        boolean loopLists, int firstPage, int lastPage, int itemsPerPage)
    {
        Vector names = rowsBuf,
            action = labelsBuf,
            extras = valuesBuf;
        names.removeAllElements();
        action.removeAllElements();
        extras.removeAllElements();
        int entryStart = 0;

        while (true)
        {
            // Parsing stops at the first record start without a following "|".
            int entryMax = result.indexOf("|", entryStart);

            if (entryMax == -1)
                break;

            if (loopLists)
            {
                entryStart = entryMax + 1;
                entryMax = result.indexOf("|", entryStart);
            }

            String id = result.substring(entryStart, entryMax);
            entryStart = entryMax + 1;
            entryMax = result.indexOf("|", entryStart);
            String name = result.substring(entryStart, entryMax);
            entryStart = entryMax + 1;
            entryMax = result.indexOf("|", entryStart);
            String currency = result.substring(entryStart, entryMax);
            entryStart = entryMax + 1;
            entryMax = result.indexOf("|", entryStart);
            String amount = result.substring(entryStart, entryMax);
            entryStart = entryMax + 1;
            entryMax = result.indexOf("|", entryStart);
            String description = result.substring(entryStart, entryMax);
            entryStart = entryMax + 1;
            entryMax = result.indexOf("^", entryStart);
            String imageName = result.substring(entryStart, entryMax);
            entryStart = entryMax + 1;
            names.addElement(name);
            action.addElement(itemAction);
            extras.addElement(new Object[] { id, amount, description, imageName, currency });
        }

        if (firstPage == lastPage)
        {
            names.addElement(StoreTexts.labelBack);
            action.addElement(noAction);
            extras.addElement(new Integer(-1));
        }

        String[] rows = new String[names.size()];
        Object[] actionValues = new Object[action.size()];
        Object[] actionData = new Object[extras.size()];

        for (int i = 0; i < names.size(); i++)
        {
            rows[i] = (String) names.elementAt(i);
            actionValues[i] = action.elementAt(i);
            actionData[i] = extras.elementAt(i);
        }

        menuStack[stackDepth] = buildSimpleMenu(title, null, rows, actionValues, actionData);

        // With pages left to load, the page before the last gets startX = itemsPerPage (2 for
        // catalog, 3 for search). The page total is estimated from the rows loaded per result page
        // and the rows one screen holds, with at least one screen per unloaded page. With 20 rows
        // from one page, 3 pages in all and 12 rows per screen, (40+11)/12 = 4 screens are added
        // to the built pages.
        if (firstPage < lastPage)
        {
            int page = menuStack[stackDepth].length;
            menuStack[stackDepth][page - 2].startX = itemsPerPage;
            String[] pageTitle = menuStack[stackDepth][0].labels;
            int perPage = rows.length / firstPage,
                rowsPerScreen = (listH - 4 - pageTitle.length * lineHeight) / (lineHeight + 2),
                entries = lastPage - firstPage,
                newEntries = (perPage * entries + rowsPerScreen - 1) / rowsPerScreen;

            if (newEntries < entries)
                newEntries = entries;

            int total = newEntries + page;

            for (int i = 0; i < page; i++)
            {
                menuStack[stackDepth][i].labels[pageTitle.length - 1] = StoreTexts.searchPageLabel + (i + 1)
                    + StoreTexts.pageSeparator + total;
                // frame overrides the page count for drawScreen's scroll thumb, so it reflects the
                // estimate.
                menuStack[stackDepth][i].frame = total;
            }
        }

        menuStack[stackDepth][0].kind = 2;
        // Token count and images setting at build time; handleKey rebuilds the list when either
        // has changed since.
        menuStack[stackDepth][0].endX = NetworkTask.coins;
        menuStack[stackDepth][0].endY = settingsBytes[1];
        menuStack[stackDepth][0].payload = labelText;
    }

    /** Word-wraps text; character 19 forces a line break */
    private static String[] wrapText(String text, int maxWidth)
    {
        if ((text.length() <= maxWidth) && (text.indexOf(19) == -1))
            return new String[] { text };

        Vector result = linesBuf;
        result.removeAllElements();
        int length = text.length();
        String item2 = "";
        result.addElement("");
        int i = 0;

        while (i < length)
        {
            // Character 19 is excluded from the skipped control characters so the break check
            // right after can see it.
            while ((i < length) && ((text.charAt(i) == ' ') || (text.charAt(i) < ' ')) && (text.charAt(i) != '\u0013'))
                i++;

            if ((i < length) && (text.charAt(i) == '\u0013'))
            {
                item2 = "";
                result.addElement("");
                i++;

                continue;
            }

            int start = i;

            while ((i < length) && (text.charAt(i) >= ' ') && (text.charAt(i) != ' '))
                i++;

            if ((i <= length) && (i - start > 0))
            {
                String item = text.substring(start, i);

                // The word does not fit behind the current line: it opens a new line, cut into
                // full-width pieces first if it is longer than a line.
                if ((item2.length() != 0) && (item2.length() + item.length() + 1 > maxWidth))
                {
                    while (item.length() > maxWidth)
                    {
                        result.addElement(item.substring(0, maxWidth));
                        item = item.substring(maxWidth);
                    }

                    item2 = item;
                    result.addElement(item);

                    continue;
                }

                // First word on an empty line: it fills the current last element instead of adding
                // one.
                if (item2.length() == 0)
                {
                    while (item.length() > maxWidth)
                    {
                        result.setElementAt(item.substring(0, maxWidth), result.size() - 1);
                        result.addElement("");
                        item = item.substring(maxWidth);
                    }

                    item2 = item;
                    result.setElementAt(item, result.size() - 1);

                    continue;
                }

                item2 = item2 + " " + item;
                result.setElementAt(item2, result.size() - 1);
            }
        }

        int size = result.size();
        String[] items = new String[size];

        for (int j = 0; j < size; j++)
            items[j] = (String) result.elementAt(j);

        return items;
    }

    /**
     * Joins wrapped lines back with single blanks to get the plain text of a row; textLines must
     * hold at least one line.
     */
    private static String joinLines(String[] textLines)
    {
        String text = textLines[0];

        for (int i = 1; i < textLines.length; i++)
            text = text + " " + textLines[i];

        return text;
    }

    /** Text of the selected row at the given stack level */
    private static String currentLine(int stackDepth)
    {
        int row = stackRow[stackDepth],
            sel = stackSel[stackDepth];
        ScreenState entry = menuStack[stackDepth][row];

        return joinLines(entry.cells[sel]);
    }

    /** Data of the selected row at the given stack level */
    private static Object currentData(int stackDepth)
    {
        return menuStack[stackDepth][stackRow[stackDepth]].extras[stackSel[stackDepth]];
    }

    /** Display an error */
    private static void showErrorMenu(int errorNumber)
    {
        menuStack[stackDepth] = buildSimpleMenu(NetworkTask.enabled ? StoreTexts.errorTitle + " " + errorNumber : StoreTexts.errorTitle,
            new String[] { NetworkTask.getText(errorNumber) },
            new String[] { stackDepth == 0 ? StoreTexts.labelExit : StoreTexts.labelBack },
            new Object[] { stackDepth == 0 ? menuAction : noAction },
            new Object[] { new Integer(-1) });
        screenState = 3;
    }

    /** Display an error that can be retried */
    private static void showRetryMenu(int errorNumber)
    {
        menuStack[stackDepth] = buildSimpleMenu(NetworkTask.enabled ? StoreTexts.errorTitle + " " + errorNumber : StoreTexts.errorTitle,
            new String[] { NetworkTask.getText(errorNumber) },
            new String[] { StoreTexts.labelRetry, stackDepth == 0 ? StoreTexts.labelExit : StoreTexts.labelBack },
            new Object[] { resetAction, stackDepth == 0 ? menuAction : noAction },
            new Object[] { null, new Integer(-1) });
        screenState = 3;
    }

    /** Splits the "|" separated profile fields into five parts */
    private static String[] readFields()
    {
        String[] result = new String[] { "", "", "", "", "" };
        String fixedString = NetworkTask.address;
        int separatorCount = 0;

        for (int i = 0; i < fixedString.length(); i++)
            if (fixedString.charAt(i) == '|')
                separatorCount++;

        if ((separatorCount == 3) || (separatorCount == 4))
        {
            int separatorSearch = 0;
            String finishedString = fixedString + "|";

            for (int i = 0; i < 5; i++)
            {
                int nextSeparator = finishedString.indexOf('|', separatorSearch);

                if (nextSeparator == -1)
                    return result;

                result[i] = finishedString.substring(separatorSearch, nextSeparator);
                separatorSearch = nextSeparator + 1;
            }
        }

        return result;
    }

    /** Sends changed profile fields, or returns to the parent menu */
    private static void commitEdits()
    {
        String field0 = null,
            field5 = null,
            field8 = null,
            fieldsJoined = null,
            field7 = null;

        if (!NetworkTask.userName.equals(fieldValues[0]))
            field0 = fieldValues[0];

        if (!NetworkTask.zipCode.equals(fieldValues[5]))
            field5 = fieldValues[5];

        if (!NetworkTask.optIn.equals(fieldValues[8]))
            field8 = fieldValues[8];

        if (!NetworkTask.email.equals(fieldValues[7]))
            field7 = fieldValues[7];

        // Fields 1 to 4 and 6 go back as one "|"-joined value in the same order readFields splits
        // them. If all five are empty, the value is not sent at all, so clearing every part leaves
        // the stored value as it was.
        if ((fieldValues[1].length() > 0) || (fieldValues[2].length() > 0)
            || (fieldValues[3].length() > 0) || (fieldValues[4].length() > 0)
            || (fieldValues[6].length() > 0))
        {
            String joinedValue = fieldValues[1] + "|" + fieldValues[2]
                + "|" + fieldValues[3] + "|" + fieldValues[4] + "|"
                + fieldValues[6];

            if (!NetworkTask.address.equals(joinedValue))
                fieldsJoined = joinedValue;
        }

        if ((field0 == null) && (field5 == null) && (field8 == null)
            && (fieldsJoined == null) && (field7 == null))
        {
            stackDepth--;
            needsRedraw = true;
            screenState = 3;

            return;
        }

        NetworkTask.submitProfile(field0, field5, field8, fieldsJoined, field7);
        showPrompt(StoreTexts.savingMessage);
        stackActions[stackDepth] = pageAction;
        screenState = 2;
    }

    /**
     * Reads "|"-terminated numbers: "12|34|" gives {12, 34}, text after the last "|" is ignored,
     * and null gives an empty array. A part that is not a number throws NumberFormatException.
     */
    private static long[] parseLongs(String longString)
    {
        if (longString == null)
            return new long[0];

        Vector longList = linesBuf;
        longList.removeAllElements();
        int nextSeparator;

        for (int separatorIndex = 0; (nextSeparator = longString.indexOf("|", separatorIndex)) != -1;
            separatorIndex = nextSeparator + 1)
            longList.addElement(longString.substring(separatorIndex, nextSeparator));

        long[] longArray = new long[longList.size()];

        for (int i = 0; i < longArray.length; i++)
            longArray[i] = Long.parseLong((String) longList.elementAt(i));

        return longArray;
    }

    /** Opens the detail screen of the selected item */
    private static void pushDetailMenu()
    {
        ScreenState entry = menuStack[stackDepth][stackRow[stackDepth]];
        int sel = stackSel[stackDepth];
        String title = currentLine(stackDepth);
        Object[] items = (Object[]) entry.extras[sel];
        String amount = (String) items[1], description = (String) items[2],
            imageName = (String) items[3], currency = (String) items[4];
        String[] labelText = new String[] {
                description, "", StoreTexts.costLabel + currency + amount };
        String[] valuesText = new String[] { StoreTexts.labelGet, StoreTexts.labelClose };
        Object[] actionValues = new Object[] { exitAction, noAction };
        Object[] actionData = new Object[] { items, new Integer(-1) };

        if (imageName != null)
        {
            if ((imageName.trim().length() != 0) && (settingsBytes[2] != 2))
                imageName = imageName + iconSuffixes[settingsBytes[2]];
            else
                imageName = null;
        }

        // Previous is offered unless the very first row is selected. Next is withheld on the last
        // fully loaded page from its second-to-last row on, since the final row is Back. It is
        // also withheld when the selection is the last row of the page before a final page holding
        // only a Back row.
        boolean hasBack = (sel > 0) || (stackRow[stackDepth] > 0),
            hasNext = true;

        if ((stackRow[stackDepth] == menuStack[stackDepth].length - 1)
            && (menuStack[stackDepth][stackRow[stackDepth]].startX == 0))
        {
            if (stackSel[stackDepth] >= menuStack[stackDepth][menuStack[stackDepth].length - 1].cells.length - 2)
                hasNext = false;
        }
        else if ((stackRow[stackDepth] + 2 == menuStack[stackDepth].length)
            && (stackSel[stackDepth] == menuStack[stackDepth][menuStack[stackDepth].length - 2].cells.length - 1)
            && (menuStack[stackDepth][menuStack[stackDepth].length - 1].cells.length == 1)
            && (menuStack[stackDepth][menuStack[stackDepth].length - 1].items[0] == noAction))
        {
            hasNext = false;
        }

        stackDepth++;
        menuStack[stackDepth] = buildMenu(title, imageName, labelText,
            valuesText, actionValues, actionData, false);
        menuStack[stackDepth][0].kind = 5;
        menuStack[stackDepth][0].payload = items;

        // Every page gets the arrow flags, because paint may show any page of the detail screen.
        for (int i = 0; i < menuStack[stackDepth].length; i++)
        {
            menuStack[stackDepth][i].dirty = hasBack;
            menuStack[stackDepth][i].enabled = hasNext;
        }
    }

    /** Opens the confirmation screen for an item */
    private static void pushPreview(Object actionData)
    {
        String title = currentLine(stackDepth - 1);
        Object[] items = (Object[]) actionData;
        String id = (String) items[0], amount = (String) items[1],
            currency = (String) items[4];
        String labelText = ((currency.length() > 0) && (currency.charAt(0) == '\u00B8')
                ? StoreTexts.confirmTokensPrefix + '\u00B8' + NetworkTask.coins : "")
            + StoreTexts.confirmPrefix + title + StoreTexts.confirmMiddle + currency + amount + StoreTexts.confirmSuffix;
        String[] valuesText = new String[] { StoreTexts.labelConfirm, StoreTexts.labelCancel };
        Object[] actionValues = new Object[] { helpAction, noAction };
        Object[] actionData2 = new Object[] { id, new Integer(-1) };
        stackDepth++;
        menuStack[stackDepth] = buildMenu(title, null, new String[] { labelText },
            valuesText, actionValues, actionData2, false);
    }

    /** Handles a key press; returns false when the menu should close */
    public static boolean handleKey(int key)
    {
        nowMillis = System.currentTimeMillis();

        // A clock that went backwards also ends the multi-tap cycle; statusDirty makes the cursor
        // move back after the character.
        if (repeating && ((nowMillis < lastKeyMillis) || (nowMillis - lastKeyMillis > 1000L)))
        {
            repeating = false;
            statusDirty = true;
        }

        // Each mode starts at level 0. Catalog mode goes straight to loading the categories,
        // profile mode first connects and waits in state 5, and message mode waits for login only
        // when it is neither authenticated nor connected.
        if (screenState == 0)
        {
            stackDepth = 0;
            pendingKey = -1;
            pushPending = false;

            if (menuMode == 0)
            {
                stackTitles[stackDepth] = "top";
                stackActions[stackDepth] = topAction;
                menuStack[stackDepth] = null;
                screenState = 1;
            }
            else if (menuMode == 1)
            {
                if (!NetworkTask.profileSaved)
                {
                    NetworkTask.requestUserInfo();
                    showPrompt(StoreTexts.connectingMessage);
                }

                screenState = 5;
            }
            else if (menuMode == 2)
            {
                if (!NetworkTask.offline && !NetworkTask.profileSaved)
                {
                    NetworkTask.requestUserInfo();
                    showPrompt(StoreTexts.connectingMessage);
                    screenState = 5;
                }
                else
                    screenState = 8;
            }
        }

        // A nonzero result before authentication is a failure when positive and is still pending
        // when negative. Once logged in, profile mode builds the profile page and message mode
        // moves on to state 8.
        if (screenState == 5)
        {
            if (!NetworkTask.offline && (NetworkTask.statusCode != 0))
            {
                if (NetworkTask.statusCode > 0)
                    showErrorMenu(NetworkTask.statusCode);
                else
                    showPendingPrompt();
            }
            else if (menuMode == 1)
            {
                String[] fields = readFields();
                // Order matches fieldNames: fields 1 to 4 and 6 come from the split value read by
                // readFields, and the rest from NetworkTask directly.
                fieldValues = new String[] {
                        NetworkTask.userName, fields[0],
                        fields[1], fields[2],
                        fields[3], NetworkTask.zipCode,
                        fields[4], NetworkTask.email,
                        NetworkTask.optIn };
                String[] labelText = new String[] {
                        fieldNames[0] + ": " + fieldValues[0],
                        StoreTexts.accountPrefix + NetworkTask.sessionToken,
                        StoreTexts.creditsPrefix + '\u00B7' + NetworkTask.tokens,
                        StoreTexts.tokensPrefix + '\u00B8' + NetworkTask.coins,
                        fieldNames[1] + ": " + fieldValues[1],
                        fieldNames[2] + ": " + fieldValues[2],
                        fieldNames[3] + ": " + fieldValues[3],
                        fieldNames[4] + ": " + fieldValues[4],
                        fieldNames[5] + ": " + fieldValues[5],
                        fieldNames[6] + ": " + fieldValues[6],
                        fieldNames[7] + ": " + fieldValues[7],
                        fieldNames[8] + ": " + fieldValues[8] };
                // Compact mode leaves out the about row and replaces quitting with a return
                // through confirmAction.
                String[] valuesText = compact
                    ? new String[] { StoreTexts.labelBack, StoreTexts.labelEdit }
                    : new String[] { StoreTexts.labelQuit, StoreTexts.labelEdit, StoreTexts.labelAbout };
                Object[] actionValues = compact
                    ? new Object[] { confirmAction, nextAction }
                    : new Object[] { menuAction, nextAction, loginAction };
                menuStack[stackDepth] = buildMenu(titleSub, null, labelText, valuesText, actionValues,
                    new Object[] { null, null, null }, true);
                screenState = 3;
            }
            else
            {
                lastLabel = StoreTexts.messageStart + NetworkTask.userName + StoreTexts.messageEnd;
                screenState = 8;
            }
        }

        // Prepares level 0 for the message start screen, which state 2 builds under cancelAction.
        if (screenState == 8)
        {
            stackTitles[stackDepth] = "n/a";
            stackActions[stackDepth] = cancelAction;
            menuStack[stackDepth] = null;
            screenState = 1;
        }

        // Shows the loading screen and issues the request that stackActions names, then falls
        // through to state 2. Categories are requested only while none are cached.
        if (screenState == 1)
        {
            showPrompt(StoreTexts.loadingMessage);
            String title = (String) stackTitles[stackDepth];
            Object action = stackActions[stackDepth];

            if (action == topAction)
            {
                if (menuItems.size() == 0)
                    NetworkTask.fetchRank();
            }
            else if (action != cancelAction)
            {
                if (action == retryAction)
                {
                    NetworkTask.requestSimple(lastName, lastLabel);
                }
                else if (action == catalogAction)
                {
                    stackNum = 0;
                    NetworkTask.submitScore(title, volumeSteps[settingsBytes[0]], settingsBytes[1] == 1);
                }
                else if (action == openAction)
                {
                    // The search text is what was typed in the edit menu one level below.
                    String query = menuStack[stackDepth - 1][0].subtitle;
                    subSel = 0;
                    NetworkTask.sendAnswer(title, query, volumeSteps[settingsBytes[0]], settingsBytes[1] == 1);
                }
                else if (action == loadAction)
                {
                    // stackLongsA holds keys of the pages after the first, so with stackNum pages
                    // loaded the next page's key is at stackNum-1: after the first page, index 0.
                    NetworkTask.requestRank(stackLongsA[stackNum - 1]);
                }
                else if (action == saveAction)
                {
                    NetworkTask.requestTrophy(stackLongsB[subSel - 1]);
                }
                else if (action == exitAction)
                {
                    NetworkTask.requestLink(title);
                }
            }

            screenState = 2;
        }

        // Polls the request's outcome: result code 0 builds the screen, a positive code shows an
        // error, and a negative code keeps waiting, updating the status text when it changes.
        if (screenState == 2)
        {
            Object action = stackActions[stackDepth];

            // The message start screen: with info text the user may go on to enter a number
            // (renameAction); without it only Back remains.
            if (action == cancelAction)
            {
                if (NetworkTask.rewardText != null)
                {
                    menuStack[stackDepth] = buildSimpleMenu(titleText,
                        new String[] { NetworkTask.rewardText },
                        new String[] { StoreTexts.labelContact, StoreTexts.labelClose },
                        new Object[] { renameAction, backAction },
                        new Object[] { null, null });
                }
                else
                    menuStack[stackDepth] = buildSimpleMenu(titleText,
                        new String[] { StoreTexts.unavailableMessage },
                        new String[] { StoreTexts.labelBack },
                        new Object[] { backAction },
                        new Object[] { null });

                screenState = 3;
            }
            else if (action == retryAction)
            {
                if (NetworkTask.statusCode == 0)
                {
                    menuStack[stackDepth] = buildSimpleMenu(titleText,
                        new String[] { NetworkTask.resultMessage },
                        new String[] { StoreTexts.labelOk },
                        new Object[] { backAction },
                        new Object[] { null });
                    screenState = 3;
                }
                else if (NetworkTask.statusCode > 0)
                    showErrorMenu(NetworkTask.statusCode);
                else
                    showPendingPrompt();
            }
            else if (action == exitAction)
            {
                // Result of the item request. The current level is the confirmation, so two levels
                // down is the results list that gives the title. Without a link, Continue pops two
                // levels back to the list. With a link, back is disabled and the hint line is
                // hidden until the only row has tried to open it.
                if (NetworkTask.statusCode == 0)
                {
                    String title;
                    String[] labelText, valuesText;
                    Object[] actionValues, actionData;

                    if (NetworkTask.sourceUrl == null)
                    {
                        title = currentLine(stackDepth - 2);
                        labelText = new String[] { NetworkTask.sourceText };
                        valuesText = new String[] { StoreTexts.labelContinue };
                        actionValues = new Object[] { noAction };
                        actionData = new Object[] { new Integer(-2) };
                        menuStack[stackDepth] = buildSimpleMenu(title,
                            labelText, valuesText, actionValues, actionData);
                        screenState = 3;
                    }
                    else
                    {
                        suppressBack = true;
                        setSubMode(0);
                        title = currentLine(stackDepth - 2);
                        labelText = new String[] { NetworkTask.sourceText + '\u0013' + StoreTexts.urlPrompt };
                        valuesText = new String[] { StoreTexts.labelProceed };
                        actionValues = new Object[] { urlAction };
                        actionData = new Object[] { NetworkTask.sourceUrl };
                    }

                    menuStack[stackDepth] = buildSimpleMenu(title,
                        labelText, valuesText, actionValues, actionData);
                    screenState = 3;
                }
                else if (NetworkTask.statusCode > 0)
                    showRetryMenu(NetworkTask.statusCode);
                else
                    showPendingPrompt();
            }
            else if (action == topAction)
            {
                // Records are id|name|field|parent^; the third field is skipped, and the last
                // record may end without "^".
                if (menuItems.size() == 0)
                {
                    if (NetworkTask.statusCode == 0)
                    {
                        String allText = NetworkTask.itemName;
                        int entryStart = 0,
                            entryMax;

                        while ((entryMax = allText.indexOf("|", entryStart)) != -1)
                        {
                            String[] entry = new String[3];
                            entry[0] = allText.substring(entryStart, entryMax);
                            int nameStart = entryMax + 1;
                            int nameEnd = allText.indexOf("|", nameStart);
                            entry[1] = allText.substring(nameStart, nameEnd);
                            int parentStart = allText.indexOf("|", nameEnd + 1) + 1;
                            int parentEnd = allText.indexOf("^", parentStart);

                            if (parentEnd == -1)
                                parentEnd = allText.length();

                            entry[2] = allText.substring(parentStart, parentEnd);
                            entryStart = parentEnd + 1;
                            menuItems.addElement(entry);
                        }
                    }
                    else if (NetworkTask.statusCode > 0)
                        showErrorMenu(NetworkTask.statusCode);
                    else
                        showPendingPrompt();
                }

                // Runs for cached categories too, skipping the network. The root list uses
                // titleMain and deeper lists use the name of the row chosen one level up.
                if (menuItems.size() > 0)
                {
                    buildOptionMenu(stackDepth == 0 ? titleMain
                        : currentLine(stackDepth - 1), (String) stackTitles[stackDepth]);
                    screenState = 3;
                }
            }
            else if (action == catalogAction)
            {
                // First catalog page: keys of the further pages and the raw result text are kept
                // so loadAction can append to them.
                if (NetworkTask.statusCode == 0)
                {
                    String title = currentLine(stackDepth - 1);
                    String labelText = (String) stackTitles[stackDepth];
                    stackNum = 1;
                    stackLongsA = parseLongs(NetworkTask.chargeId);
                    stackStrA = NetworkTask.chargeData;
                    buildSelectMenu(title, labelText, stackStrA,
                        false, 1, stackLongsA.length + 1, 2);
                    screenState = 3;
                }
                else if (NetworkTask.statusCode == 610)
                {
                    String title = currentLine(stackDepth - 1);
                    menuStack[stackDepth] = buildSimpleMenu(title,
                        settingsBytes[1] == 1 ? new String[] { StoreTexts.emptyCatalogMessage } : null,
                        new String[] { StoreTexts.labelBack },
                        new Object[] { noAction }, new Object[] { new Integer(-1) });
                    screenState = 3;
                }
                else if (NetworkTask.statusCode > 0)
                    showErrorMenu(NetworkTask.statusCode);
                else
                    showPendingPrompt();
            }
            else if (action == loadAction)
            {
                // A further catalog page: its text is appended, the whole list is rebuilt with one
                // more page counted, and the view jumps to the page number stored in stackArgs.
                // With pushPending, the detail of the first item there opens at once.
                if (NetworkTask.statusCode == 0)
                {
                    String title = currentLine(stackDepth - 1);
                    String labelText = (String) stackTitles[stackDepth];
                    int page = Integer.parseInt((String) stackArgs[stackDepth]);
                    stackNum++;
                    stackStrA = stackStrA + NetworkTask.questionText;
                    buildSelectMenu(title, labelText, stackStrA, false,
                        stackNum, stackLongsA.length + 1, 2);
                    stackRow[stackDepth] = page;
                    stackSel[stackDepth] = 0;

                    if (pushPending)
                    {
                        pushDetailMenu();
                        pushPending = false;
                    }

                    screenState = 3;
                }
                else if (NetworkTask.statusCode > 0)
                {
                    pushPending = false;
                    showErrorMenu(NetworkTask.statusCode);
                }
                else
                    showPendingPrompt();
            }
            else if (action == openAction)
            {
                // The search result level sits above the edit menu and the results list, so three
                // levels down is the category row that gives the title.
                if (NetworkTask.statusCode == 0)
                {
                    String title = currentLine(stackDepth - 3);
                    String labelText = (String) stackTitles[stackDepth];
                    subSel = 1;
                    stackLongsB = parseLongs(NetworkTask.priceId);
                    stackStrB = NetworkTask.priceData;
                    buildSelectMenu(title, labelText, stackStrB,
                        false, 1, stackLongsB.length + 1, 3);
                    screenState = 3;
                }
                else if (NetworkTask.statusCode == 610)
                {
                    String title = currentLine(stackDepth - 3);
                    menuStack[stackDepth] = buildSimpleMenu(title,
                        new String[] { StoreTexts.noResultsMessage }, new String[] { StoreTexts.labelBack },
                        new Object[] { noAction }, new Object[] { new Integer(-1) });
                    screenState = 3;
                }
                else if (NetworkTask.statusCode > 0)
                    showErrorMenu(NetworkTask.statusCode);
                else
                    showPendingPrompt();
            }
            else if (action == saveAction)
            {
                if (NetworkTask.statusCode == 0)
                {
                    String title = currentLine(stackDepth - 3);
                    String labelText = (String) stackTitles[stackDepth];
                    int page = Integer.parseInt((String) stackArgs[stackDepth]);
                    // Like the catalog, the rebuilt search list is told how many pages are
                    // loaded, so its page estimate covers only the rest.
                    subSel++;
                    stackStrB = stackStrB + NetworkTask.answerText;
                    buildSelectMenu(title, labelText, stackStrB, false,
                        subSel, stackLongsB.length + 1, 3);
                    stackRow[stackDepth] = page;
                    stackSel[stackDepth] = 0;

                    if (pushPending)
                    {
                        pushDetailMenu();
                        pushPending = false;
                    }

                    screenState = 3;
                }
                else if (NetworkTask.statusCode > 0)
                {
                    pushPending = false;
                    showErrorMenu(NetworkTask.statusCode);
                }
                else
                    showPendingPrompt();
            }
            else if (action == pageAction)
            {
                // Result of saving the profile: success restarts state 0 so the profile is fetched
                // and shown again; failure shows a message whose row pops one level.
                if (NetworkTask.statusCode == 0)
                {
                    menuStack[stackDepth] = null;
                    screenState = 0;
                }
                else if (NetworkTask.statusCode > 0)
                {
                    menuStack[stackDepth] = buildSimpleMenu(StoreTexts.saveErrorTitle,
                        new String[] { StoreTexts.saveErrorMessage },
                        new String[] { StoreTexts.labelProceed },
                        new Object[] { noAction },
                        new Object[] { new Integer(-1) });
                    screenState = 3;
                }
                else
                    showPendingPrompt();
            }
        }

        // Settings page: one row per setting, showing its current value, plus Back; kind 3 tells
        // the back handling to bring back the hint line.
        if (screenState == 6)
        {
            String[] itemsText = new String[3],
                valuesText = new String[4];
            Object[] actionValues = new Object[4],
                actionData = new Object[4];

            for (int i = 0; i < 3; i++)
            {
                itemsText[i] = choiceNames[i] + ": " + choiceValues[i][settingsBytes[i]];
                valuesText[i] = StoreTexts.labelEdit + " " + choiceNames[i];
                actionValues[i] = selectAction;
                actionData[i] = new Integer(i);
            }

            valuesText[3] = StoreTexts.labelBack;
            actionValues[3] = noAction;
            actionData[3] = new Integer(-1);
            menuStack[stackDepth] = buildSimpleMenu(StoreTexts.settingsTitle, itemsText,
                valuesText, actionValues, actionData);
            menuStack[stackDepth][0].kind = 3;
            screenState = 3;
        }

        // Soft key menu open. A nonzero animStep plays the closing slide for two calls and then
        // restores the saved hints. Otherwise select stores the chosen code in pendingKey and
        // starts the close, menu and back close without a choice, and up and down move the
        // highlight.
        if (screenState == 7)
        {
            if (animStep != 0)
            {
                needsRedraw = true;

                if (++animStep >= 3)
                {
                    animStep = 0;
                    subMode = 1;
                    setHints(promptHintA, promptHintB);
                    screenState = 3;
                }
            }
            else
            {
                if (key == 6)
                    pendingKey = softKeyCodes[selectedKey];

                if ((key != 8) && (key != 5) && (pendingKey == -1))
                {
                    if (key == 4)
                    {
                        if (selectedKey + 1 < softKeyCount)
                        {
                            selectedKey++;
                            keyDirty = true;
                        }
                    }
                    else if ((key == 3) && (selectedKey > 0))
                    {
                        selectedKey--;
                        keyDirty = true;
                    }
                }
                else
                {
                    needsRedraw = true;
                    setHints("", "");
                    animStep = 1;
                }
            }
        }

        // Interactive page. A nonzero animStep plays the opening slide into state 7. Once the menu
        // has closed, a pending code runs: 1 closes, 2 goes to level 0, 4 saves browsing and opens
        // the profile, 64 restores browsing or restarts it, 8 opens settings, 16 search, 32 the
        // confirmation, and 128 the message screens.
        if (screenState == 3)
        {
            if (animStep != 0)
            {
                keyDirty = true;

                if (++animStep >= 3)
                {
                    needsRedraw = true;
                    animStep = 0;
                    subMode = 2;
                    selectedKey = 0;
                    setHints(StoreTexts.labelHide, StoreTexts.labelSelect);
                    screenState = 7;
                }
            }
            else if (pendingKey != -1)
            {
                int keyCode = pendingKey;
                pendingKey = -1;

                if (keyCode == 1)
                {
                    savedDepth = -1;
                    stackDepth = 0;
                    screenState = 4;

                    return false;
                }

                if (keyCode == 2)
                {
                    needsRedraw = true;
                    stackDepth = 0;
                    refreshHint();

                    return true;
                }

                if (keyCode == 4)
                {
                    saveOrRestoreState(true);
                    enterMode(1);

                    return true;
                }

                if (keyCode == 64)
                {
                    if (saveOrRestoreState(false))
                    {
                        refreshHint();

                        return true;
                    }

                    enterMode(0);

                    return true;
                }

                if (keyCode == 8)
                {
                    stackDepth++;
                    menuStack[stackDepth] = null;
                    screenState = 6;
                    setSubMode(0);

                    return true;
                }

                if (keyCode == 16)
                {
                    String label = currentLine(stackDepth - 1);
                    stackDepth++;
                    menuStack[stackDepth] = buildEditMenu(label,
                        new String[] { StoreTexts.searchHint, StoreTexts.searchKeysHint },
                        2, spacedLabels, "", 2, 10,
                        new String[] { StoreTexts.labelSearch, StoreTexts.labelCancel },
                        new Object[] { openAction, noAction },
                        new Object[] { menuStack[stackDepth - 1][0].payload, new Integer(-1) });
                    menuStack[stackDepth][0].kind = 4;

                    return true;
                }

                if (keyCode == 32)
                {
                    pushPreview(menuStack[stackDepth][0].payload);

                    return true;
                }

                if (keyCode == 128)
                {
                    enterMode(2);
                    keyPhase = 0;

                    return true;
                }
            }

            // Normal key handling on the current page; soft keys were handled above and returned.
            ScreenState entry = menuStack[stackDepth][stackRow[stackDepth]];
            int screenID = menuStack[stackDepth][0].kind,
                deltaRow = 0, deltaCol = 0;

            // entry.title holds the wanted image name. The icon is set once NetworkTask's latest
            // image has that name, or defaultIcon if it came back null. Until then every call
            // forces a repaint so the placeholder keeps blinking.
            if ((entry.icon == null) && (entry.title != null))
            {
                if (entry.title.equals(NetworkTask.imageName))
                    entry.icon = NetworkTask.image != null ? NetworkTask.image : defaultIcon;

                needsRedraw = true;
            }

            // A results list built with another images setting, or, when that setting is 1,
            // another token count, is requested again from state 1.
            if ((screenID == 2) && ((menuStack[stackDepth][0].endY != settingsBytes[1])
                || ((menuStack[stackDepth][0].endX != NetworkTask.coins) && (settingsBytes[1] == 1))))
            {
                if (stackActions[stackDepth] == loadAction)
                    stackActions[stackDepth] = catalogAction;
                else if (stackActions[stackDepth] == saveAction)
                    stackActions[stackDepth] = openAction;
                screenState = 1;

                return true;
            }

            // Previous or next on a detail screen pops to the list and turns into up or down, so
            // the movement code below selects the neighbouring item; pushPending then reopens the
            // detail.
            if ((entry.dirty && (key == 1)) || (entry.enabled && (key == 2)))
            {
                pushPending = true;
                stackDepth--;
                entry = menuStack[stackDepth][stackRow[stackDepth]];
                key = (key == 1) ? 3 : 4;
            }

            // While the input has text, back deletes a character instead of leaving the screen.
            if ((entry.selectedIndex != 0) && (entry.subtitle != null)
                && (entry.subtitle.length() > 0) && (key == 5))
                key = 7;

            // Down goes to the next row, or to the next page at the last row or on a page without
            // rows; up mirrors this.
            if (key == 4)
            {
                if (entry.cells != null)
                {
                    if (stackSel[stackDepth] + 1 >= entry.cells.length)
                        deltaRow = 1;
                    else
                        deltaCol = 1;
                }
                else
                    deltaRow = 1;
            }
            else if (key == 3)
            {
                if (entry.cells != null)
                {
                    if (stackSel[stackDepth] == 0)
                        deltaRow = -1;
                    else
                        deltaCol = -1;
                }
                else
                    deltaRow = -1;
            }
            else if ((subMode == 1) && (key == 8))
            {
                int keyMask = 1;

                if (menuMode == 0)
                {
                    if (stackDepth > 0)
                        keyMask = 7;

                    if ((screenID == 1) || (screenID == 2))
                        keyMask |= 8;

                    if (screenID == 2)
                        keyMask |= 0x10;

                    if (screenID == 5)
                        keyMask |= 0x20;
                }
                else
                {
                    keyMask = 65;

                    if (stackDepth == 0)
                        keyMask = 193;
                }

                buildKeyLabels(keyMask);
            }
            else if (key == 6)
            {
                boolean canEdit = entry.cells != null;

                /* a too short input only allows leaving */
                if (canEdit && (entry.selectedIndex != 0)
                    && (entry.subtitle.length() < entry.scrollOffset))
                {
                    int selection = stackSel[stackDepth];

                    if (entry.items[selection] != noAction)
                        canEdit = false;
                }

                if (canEdit)
                {
                    int selection = stackSel[stackDepth];
                    Object action = entry.items[selection];

                    // Starts number entry, digits only, 10 to 12 characters, prefilled with the
                    // last number.
                    if (action == renameAction)
                    {
                        stackDepth++;
                        menuStack[stackDepth] = buildEditMenu(titleText,
                            new String[] { StoreTexts.numberHint, StoreTexts.numberKeysHint },
                            1, digitLabels, lastName, 10, 12,
                            new String[] { StoreTexts.labelOk, StoreTexts.labelBack },
                            new Object[] { nameAction, noAction },
                            new Object[] { action, new Integer(-1) });
                    }
                    else if (action == nameAction)
                    {
                        Object source = entry.extras[selection];

                        if (source == renameAction)
                        {
                            lastName = entry.subtitle;
                            stackDepth++;
                        }
                        else if (source == parentAction)
                        {
                            stackDepth--;
                            lastLabel = entry.subtitle;
                        }

                        menuStack[stackDepth] = buildSimpleMenu(titleHelp,
                            new String[] { StoreTexts.numberPrefix + lastName,
                                StoreTexts.messagePrefix + (lastLabel.length() == 0 ? "-" : lastLabel) },
                            new String[] { StoreTexts.labelSend, cancelLabel, StoreTexts.labelPrevious, StoreTexts.labelCancel },
                            new Object[] { retryAction, parentAction, noAction, backAction },
                            new Object[] { null, null, new Integer(-1), null });
                    }
                    else if (action == parentAction)
                    {
                        stackDepth++;
                        menuStack[stackDepth] = buildEditMenu(titleText,
                            new String[] { StoreTexts.messageHint, StoreTexts.messageKeysHint }, 2,
                            spacedLabels, lastLabel, 0, 100,
                            new String[] { StoreTexts.labelOk, StoreTexts.labelBack },
                            new Object[] { nameAction, noAction },
                            new Object[] { action, new Integer(-1) });
                    }
                    else if (action == retryAction)
                    {
                        stackTitles[stackDepth] = "n/a";
                        stackActions[stackDepth] = retryAction;
                        menuStack[stackDepth] = null;
                        screenState = 1;
                    }
                    else if (action == topAction)
                    {
                        stackDepth++;
                        stackTitles[stackDepth] = entry.extras[selection];
                        stackActions[stackDepth] = topAction;
                        menuStack[stackDepth] = null;
                        screenState = 2;
                    }
                    else if (action == catalogAction)
                    {
                        stackDepth++;
                        stackTitles[stackDepth] = entry.extras[selection];
                        stackActions[stackDepth] = catalogAction;
                        menuStack[stackDepth] = null;
                        screenState = 1;
                    }
                    else if (action == itemAction)
                        pushDetailMenu();
                    else if (action == urlAction)
                    {
                        boolean error = false,
                            success = false;
                        String url = NetworkTask.sourceUrl;

                        try
                        {
                            success = Main.instance.platformRequest(url);
                        }
                        catch (Exception e)
                        {
                            error = true;
                        }

                        setSubMode(1);
                        suppressBack = false;
                        String[] labelText;

                        if (error)
                            labelText = new String[] { StoreTexts.urlFailed };
                        else if (success)
                            labelText = new String[] { StoreTexts.urlOpened };
                        else
                            labelText = new String[] { StoreTexts.urlDeclined };

                        String title3 = currentLine(stackDepth - 2);
                        String[] valuesText = new String[] { StoreTexts.labelContinue };
                        Object[] actionValues = new Object[] { noAction };
                        Object[] actionData = new Object[] { new Integer(-2) };
                        menuStack[stackDepth] = buildSimpleMenu(title3,
                            labelText, valuesText, actionValues, actionData);
                        screenState = 3;
                    }
                    else if (action == openAction)
                    {
                        stackDepth++;
                        stackTitles[stackDepth] = entry.extras[selection];
                        stackActions[stackDepth] = openAction;
                        menuStack[stackDepth] = null;
                        screenState = 1;
                    }
                    else if (action == selectAction)
                    {
                        int choiceIndex = ((Integer) entry.extras[selection]).intValue();
                        stackDepth++;
                        int valueCount = choiceValues[choiceIndex].length;
                        String[] titles = new String[valueCount + 1];
                        Object[] actions = new Object[valueCount + 1],
                            actionData = new Object[valueCount + 1];

                        for (int i = 0; i < valueCount; i++)
                        {
                            titles[i] = choiceValues[choiceIndex][i];
                            actions[i] = chooseAction;
                            actionData[i] = new Integer(i);
                        }

                        titles[valueCount] = StoreTexts.labelCancel;
                        actions[valueCount] = noAction;
                        actionData[valueCount] = new Integer(-1);

                        menuStack[stackDepth] = buildSimpleMenu(entry.cells[selection][0],
                            new String[] { StoreTexts.choosePrefix + choiceNames[choiceIndex] },
                            titles, actions, actionData);
                    }
                    else if (action == chooseAction)
                    {
                        stackDepth--;
                        needsRedraw = true;
                        int choiceIndex = ((Integer) currentData(stackDepth)).intValue(),
                            valueIndex = ((Integer) entry.extras[selection]).intValue();
                        settingsBytes[choiceIndex] = (byte) valueIndex;
                        saveSettings();
                        screenState = 6;
                    }
                    else if (action == exitAction)
                        pushPreview(entry.extras[selection]);
                    else if (action == helpAction)
                    {
                        stackTitles[stackDepth] = entry.extras[selection];
                        stackActions[stackDepth] = exitAction;
                        menuStack[stackDepth] = null;
                        screenState = 1;
                    }
                    else if (action == resetAction)
                    {
                        showPrompt(StoreTexts.loadingMessage);
                        NetworkTask.resetState();
                        screenState = 2;
                    }
                    else if (action == noAction)
                    {
                        int page = ((Integer) entry.extras[selection]).intValue();
                        stackDepth += page;
                        needsRedraw = true;

                        if (screenID == 3)
                        {
                            setSubMode(1);
                        }
                        else if ((menuStack[stackDepth][0].kind == 4) && (page == -1))
                        {
                            stackDepth--;
                        }

                        refreshHint();
                    }
                    else if (action == menuAction)
                    {
                        savedDepth = -1;
                        screenState = 4;
                    }
                    else if (action == confirmAction)
                    {
                        screenState = savedScreenState;
                        menuMode = savedMenuMode;

                        return true;
                    }
                    else if (action == backAction)
                    {
                        if (keyPhase != 1)
                        {
                            enterMode(1);

                            return true;
                        }

                        savedDepth = -1;
                        screenState = 4;
                    }
                    else if (action == nextAction)
                    {
                        stackDepth++;
                        setSubMode(0);
                        int n = fieldNames.length;
                        String[] labelText = new String[n + 1];
                        Object[] actionValues = new Object[n + 1],
                            actionData = new Object[n + 1];

                        for (int i = 0; i < n; i++)
                        {
                            labelText[i] = StoreTexts.labelEdit + " " + fieldNames[i];
                            actionValues[i] = editAction;
                            actionData[i] = new Integer(i);
                        }

                        labelText[n] = StoreTexts.labelBack;
                        actionValues[n] = deleteAction;
                        actionData[n] = null;
                        menuStack[stackDepth] = buildSimpleMenu(StoreTexts.editProfileTitle,
                            null, labelText, actionValues, actionData);
                        menuStack[stackDepth][0].startX = 1;
                    }
                    else if (action == loginAction)
                    {
                        stackDepth++;
                        menuStack[stackDepth] = buildSimpleMenu(StoreTexts.aboutTitle,
                            new String[] { StoreTexts.versionPrefix + Main.getVersion(), "", StoreTexts.aboutText },
                            new String[] { StoreTexts.labelBack },
                            new Object[] { noAction },
                            new Object[] { new Integer(-1) });
                    }
                    else if (action == editAction)
                    {
                        Object fieldData = entry.extras[selection];
                        int fieldIndex = ((Integer) fieldData).intValue();
                        stackDepth++;

                        if (fieldIndex == 8)
                        {
                            menuStack[stackDepth] = buildSimpleMenu(entry.cells[selection][0],
                                new String[] { StoreTexts.flagQuestion },
                                new String[] { StoreTexts.labelYes, StoreTexts.labelNo, StoreTexts.labelCancel },
                                new Object[] { flagAction, flagAction, noAction },
                                new Object[] { new Boolean(true), new Boolean(false), new Integer(-1) });
                        }
                        else
                            menuStack[stackDepth] = buildEditMenu(entry.cells[selection][0],
                                new String[] { StoreTexts.enterPrefix + fieldNames[fieldIndex], fieldHints[fieldIndex] },
                                2,
                                fieldOptions[fieldIndex], fieldValues[fieldIndex], fieldKinds[fieldIndex],
                                fieldWidths[fieldIndex],
                                new String[] { StoreTexts.labelSave, StoreTexts.labelCancel },
                                new Object[] { pageAction, noAction },
                                new Object[] { fieldData, new Integer(-1) });
                    }
                    else if ((action != flagAction) && (action != pageAction))
                    {
                        if (action == deleteAction)
                        {
                            commitEdits();
                            setSubMode(1);
                        }
                    }
                    else
                    {
                        stackDepth--;
                        needsRedraw = true;
                        screenState = 3;

                        if (action == flagAction)
                        {
                            boolean flag = ((Boolean) entry.extras[selection]).booleanValue();
                            fieldValues[8] = flag ? "y" : "n";
                        }
                        else
                        {
                            int fieldIndex = ((Integer) entry.extras[selection]).intValue();
                            fieldValues[fieldIndex] = entry.subtitle;
                        }
                    }
                }
            }
            else if ((key == 5) && !suppressBack)
            {
                if ((menuMode == 2) && (stackDepth == 0))
                {
                    if (keyPhase != 1)
                    {
                        enterMode(1);

                        return true;
                    }

                    savedDepth = -1;
                    screenState = 4;
                }

                if (entry.startX == 1)
                {
                    commitEdits();
                    setSubMode(1);
                }
                else if (stackDepth > 0)
                {
                    stackDepth--;

                    if (screenID == 3)
                        setSubMode(1);
                    else if (menuStack[stackDepth][0].kind == 4)
                        stackDepth--;
                    else if ((stackDepth == 0) && (menuMode == 1))
                    {
                        menuStack[stackDepth] = null;
                        screenState = 0;
                    }

                    needsRedraw = true;
                    refreshHint();
                }
                else
                {
                    savedDepth = -1;
                    screenState = 4;
                }
            }
            else if ((entry.selectedIndex != 0) && ((key == 7) || (key >= 100)))
            {
                String subtitle = editText(key, entry);

                if (!entry.subtitle.equals(subtitle))
                {
                    entry.subtitle = subtitle;
                    statusDirty = true;
                }
            }

            // Moving down past a page marked startX 2 or 3 loads the next catalog or search page
            // instead. The target page number goes to stackArgs and the category id from the level
            // below becomes the request argument.
            if (deltaRow != 0)
            {
                if ((deltaRow == 1) && (entry.startX == 2))
                {
                    menuStack[stackDepth] = null;
                    screenState = 1;
                    stackTitles[stackDepth] = currentData(stackDepth - 1);
                    stackActions[stackDepth] = loadAction;
                    stackArgs[stackDepth] = String.valueOf(stackRow[stackDepth] + 1);
                }
                else if ((deltaRow == 1) && (entry.startX == 3))
                {
                    menuStack[stackDepth] = null;
                    screenState = 1;
                    stackTitles[stackDepth] = currentData(stackDepth - 1);
                    stackActions[stackDepth] = saveAction;
                    stackArgs[stackDepth] = String.valueOf(stackRow[stackDepth] + 1);
                }
                else
                {
                    // Page changes are clamped at both ends. Arriving from below selects the last
                    // row of the new page, and arriving from above selects its first row.
                    int row = stackRow[stackDepth] + deltaRow;

                    if (row < 0)
                        row = 0;

                    if (row >= menuStack[stackDepth].length)
                        row = menuStack[stackDepth].length - 1;

                    if (row != stackRow[stackDepth])
                    {
                        stackRow[stackDepth] = row;

                        if ((deltaRow <= 0) && (menuStack[stackDepth][row].cells != null))
                            stackSel[stackDepth] = menuStack[stackDepth][row].cells.length - 1;
                        else
                            stackSel[stackDepth] = 0;

                        refreshHint();
                        needsRedraw = true;

                        if (pushPending)
                        {
                            pushDetailMenu();
                            pushPending = false;
                        }
                    }
                }
            }
            else if (deltaCol != 0)
            {
                int select = stackSel[stackDepth] + deltaCol;

                if (select < 0)
                    select = 0;

                int length = entry.cells.length;

                if (select >= length)
                    select = length - 1;

                if (select != stackSel[stackDepth])
                {
                    stackSel[stackDepth] += deltaCol;
                    scrollDirty = true;

                    if (pushPending)
                    {
                        pushDetailMenu();
                        pushPending = false;
                    }
                }
            }

            // If the key moved nothing, the detail level that was popped is simply shown again.
            if ((screenState == 3) && pushPending)
            {
                stackDepth++;
                pushPending = false;
            }
        }

        if (screenState == 4)
        {
            return false;
        }

        return true;
    }

    private static void fillRectColor(Graphics g, int x, int y, int width,
        int height, int color)
    {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Takes the right caption first, the reverse of the field order.
     */
    private static void setHints(String right, String left)
    {
        hintLeft = left;
        hintRight = right;
    }

    /**
     * Restores the usual captions after a level change: Back on the right, and Select on the left
     * only when the current page has rows.
     */
    private static void refreshHint()
    {
        if ((stackDepth >= 0) && (menuStack[stackDepth] != null))
        {
            setHints(StoreTexts.labelBack, menuStack[stackDepth][stackRow[stackDepth]].cells != null
                ? StoreTexts.labelSelect : "");
        }
    }

    /**
     * Draws the frame and then the page. The frame is title bar, separator, status bar, list area
     * with two side scroll bars and shaded edges, footer and bottom bar with hints. The page
     * content is title lines with arrows, image, text lines, input box, slider gap and rows with
     * the marker. frame is the page count for the thumb and menuID the current page.
     */
    private static void drawScreen(Graphics g, String title, ScreenState entry, int itemNumber,
        int menuID, int frame)
    {
        int y = topOffset;
        fillRectColor(g, 0, y, screenW, titleBarH - 1, 0x9EE4FE);
        y += titleBarH - 1;
        fillRectColor(g, 0, y, screenW, 1, 0x46C2F1);
        y++;
        fillRectColor(g, 0, y, screenW, subBarH, 0x003161);
        y += subBarH;

        /* scroll bars on both sides, with a thumb for the current page */
        int thumbH = listH / frame,
            thumbY = menuID * thumbH + (listH - thumbH * frame >> 1),
            x = 0;

        // The same bar is drawn at x 0 and at screenW-7; the thumb shows only when there is more
        // than one page.
        for (int side = 0; side < 2; side++)
        {
            fillRectColor(g, x, y, 1, listH, 0xFFDD00);
            x++;
            fillRectColor(g, x, y, 3, listH, 0xFEF19A);
            x += 3;
            fillRectColor(g, x, y, 3, listH, 0xFFDD00);

            if (frame > 1)
            {
                x -= 3;
                fillRectColor(g, x, y + thumbY, 3, thumbH, 0xD67302);
                x += 3;
                fillRectColor(g, x, y + thumbY, 2, thumbH, 0xFF8800);
            }

            x = screenW - 7;
        }

        x = 7;

        // 8 gradient columns, a white middle and 2 shade columns together span exactly contentW
        // pixels starting at x 7.
        for (int i = 0; i < gradientStart.length; i++, x++)
            fillRectColor(g, x, y, 1, listH, gradientStart[i]);

        int middle = contentW - gradientStart.length - shadeColors.length;
        fillRectColor(g, x, y, middle, listH, 0xFFFFFF);
        x += middle;

        for (int i = 0; i < shadeColors.length; i++, x++)
            fillRectColor(g, x, y, 1, listH, shadeColors[i]);

        y += listH;
        fillRectColor(g, 0, y, screenW, footerH, 0x003161);
        y += footerH;

        // The top gradient is left out while the soft key panel is open or sliding, since paint
        // draws that gradient on the panel instead.
        if ((animStep == 0) && (subMode != 2))
        {
            for (int i = 0; i < gradientEnd.length; i++)
                fillRectColor(g, 0, y + i, screenW, 1, gradientEnd[i]);

            fillRectColor(g, 0, y + gradientEnd.length, screenW, bottomH - gradientEnd.length, barColor);
        }
        else
            fillRectColor(g, 0, y, screenW, bottomH, barColor);

        y += 2;

        // The extra line says whether the soft key menu is open; setSubMode makes room for it only
        // in subMode 1.
        if ((subMode != 0) && ((hintLeft.length() > 0) || (hintRight.length() > 0)))
        {
            drawText(g, textX, centerX, y, (subMode == 2) ? StoreTexts.menuOpenHint : StoreTexts.menuClosedHint, 1);
            y += lineHeight + 1;
        }

        drawText(g, textX, 1, y, hintLeft, 0);
        drawText(g, textX, screenW, y, hintRight, 2);
        drawText(g, textX, centerX, topOffset + (titleBarH - glyphHeight >> 1), title, 1);
        drawText(g, 0x82E3D2, 1, topOffset + titleBarH + 2, statusText, 0);
        y = topOffset + titleBarH + subBarH + 2;
        // Continuation lines of a row start two glyphs further right than its first line, which is
        // why buildMenu wraps them to labelChars.
        int indent = 19 + (glyphWidth << 1);

        if (entry.labels != null)
        {
            String[] lines = entry.labels;
            // Arrows are centred on the title lines. The left arrow is the left half of smallArrow
            // clipped at x 8, and the right one is its right half, drawn 8 pixels left inside an
            // 8-pixel clip at the right edge.
            int arrowY = y + (lines.length * lineHeight - 13 >> 1);

            if (entry.dirty)
            {
                g.setClip(8, arrowY, 8, 13);
                g.drawImage(smallArrow, 8, arrowY, 0);
            }

            if (entry.enabled)
            {
                int arrowX = 7 + contentW - 8 - 1;
                g.setClip(arrowX, arrowY, 8, 13);
                g.drawImage(smallArrow, arrowX - 8, arrowY, 0);
            }

            g.setClip(0, topOffset, screenW, screenH);

            for (int i = 0; i < lines.length; i++, y += lineHeight)
                drawText(g, textX, centerX, y, lines[i], 1);

            y += 5;
        }

        if (entry.title != null)
        {
            int size = iconSizes[settingsBytes[2]];

            // Without a real image a grey box of the icon size is drawn. While loading, the
            // placeholder blinks: nowMillis & 0x300 is 0 for 256 ms out of every 1024. After a
            // failed load it stays on.
            if ((entry.icon != null) && (entry.icon != defaultIcon))
            {
                g.drawImage(entry.icon, centerX - (size >> 1), y, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.setColor(0x808080);
                g.drawRect(centerX - (size >> 1), y, size, size);
                Image icon = (entry.icon == null) ? blankIcon : defaultIcon;
                /* a missing image blinks */
                boolean show = !((icon != defaultIcon) && ((nowMillis & 0x300L) == 0L));

                if (show)
                    g.drawImage(icon, centerX - (icon.getWidth() >> 1),
                        y + (size - icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            }

            y += size + 5;
        }

        if (entry.options != null)
        {
            String[] lines = entry.options;

            for (int i = 0; i < lines.length; i++)
            {
                if (lines[i].length() == 0)
                    y += 3;
                else
                {
                    drawText(g, textX, 19, y, lines[i], 0);
                    y += lineHeight;
                }
            }

            y += 5;
        }

        if (entry.selectedIndex != 0)
        {
            y += drawInputField(g, y, entry);
            y += 10;
        }

        // Reserves 15 pixels and records the slider's y in startY, where paint draws it on every
        // call.
        if (entry.visible)
        {
            y += 5;
            entry.startY = y;
            y += 5;
            y += 5;
        }

        if (entry.cells != null)
        {
            String[][] cells = entry.cells;

            for (int i = 0; i < cells.length; i++)
            {
                // Selection marker: the 8x16 clip at x 9 shows columns 8 to 15 of scrollArrow on
                // top and its flipped columns 24 to 31 below.
                if (i == itemNumber)
                {
                    int arrowY = y + (cells[i].length * lineHeight - 8 - 8 >> 1);
                    g.setClip(9, arrowY, 8, 16);
                    g.drawImage(scrollArrow, 1, arrowY, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(scrollArrow, -15, arrowY + 8, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, topOffset, screenW, screenH);
                }

                for (int j = 0; j < cells[i].length; j++, y += lineHeight)
                {
                    drawText(g, (i == itemNumber) ? selectedColor : normalColor,
                        j == 0 ? 19 : indent, y, cells[i][j], 0);
                }

                y += 2;
            }
        }
    }

    public static void updateStatus()
    {
        if (menuMode == 0)
        {
            statusText = StoreTexts.catalogStatus + '\u00B8' + NetworkTask.coins;

            return;
        }

        if (menuMode == 1)
        {
            statusText = StoreTexts.profileStatus + NetworkTask.sessionToken;

            return;
        }

        if (menuMode == 2)
            statusText = StoreTexts.messageStatus + '\u00B7' + NetworkTask.tokens;
    }

    /** Sets the bottom bar mode and recomputes the list height */
    private static void setSubMode(int newSubMode)
    {
        subMode = newSubMode;

        if (!compact)
        {
            bottomH = 2 + glyphHeight + 1;

            if (subMode == 1)
                bottomH += lineHeight + 1;

            listH = screenH - titleBarH - bottomH - subBarH - footerH;
        }

        textChars = listH - 4;
    }

    /**
     * Sets the title, hint line and status for the mode, then returns to state 0 so the next
     * handleKey starts it. Message mode has no hint line and resets the message draft.
     */
    public static void enterMode(int mode)
    {
        subMode = 0;

        if (mode == 0)
        {
            subMode = 1;
            titleText = titleMain;
        }
        else if (mode == 1)
        {
            subMode = 1;
            titleText = titleSub;
        }
        else if (mode == 2)
        {
            keyPhase = 1;
            lastName = "";
            lastLabel = StoreTexts.messageStart + NetworkTask.userName + StoreTexts.messageEnd;
            titleText = titleHelp;
        }

        setSubMode(subMode);
        menuMode = mode;
        updateStatus();
        screenState = 0;

        if (menuMode == 0)
        {
            // A saved catalog state, if any, overwrites the state just set, so browsing resumes
            // where it was left.
            saveOrRestoreState(false);
            refreshHint();
        }
    }

    /**
     * Draws nothing while the current level has no pages. The page is repainted only when flagged,
     * the slider on every call, and the soft key panel when flagged. The panel's height grows by a
     * third per animStep while opening and shrinks the same way while closing. For 4 keys and
     * 12-pixel lines the full panel is 64 pixels, and 21 and 42 during opening.
     */
    public static void paint(Graphics g)
    {
        if (menuStack[stackDepth] == null)
            return;

        int oldClipX = g.getClipX(), oldClipY = g.getClipY(),
            oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();
        g.setClip(0, topOffset, screenW, screenH);
        ScreenState entry = menuStack[stackDepth][stackRow[stackDepth]];

        if (needsRedraw || scrollDirty || statusDirty)
        {
            // A page's frame, set for results lists with unloaded pages, replaces the real page
            // count for the scroll thumb.
            drawScreen(g, titleText, entry, stackSel[stackDepth], stackRow[stackDepth],
                (entry.frame > 0) ? entry.frame : menuStack[stackDepth].length);
        }

        if (entry.visible && (entry.startY > 0))
        {
            drawSlider(g, entry.startY, entry);
        }

        if (needsRedraw || keyDirty)
        {
            if (animStep != 0)
            {
                /* soft key menu sliding in or out */
                int keyHeight = (softKeyCount * lineHeight + 8 + 8) * ((screenState == 7) ? 3 - animStep : animStep) / 3,
                    ofsY = topOffset + screenH - bottomH - keyHeight - footerH;
                fillRectColor(g, 0, ofsY, screenW, footerH, 0x003161);
                int y = ofsY + footerH;

                for (int i = 0; i < gradientEnd.length; i++)
                    fillRectColor(g, 0, y + i, screenW, 1, gradientEnd[i]);

                fillRectColor(g, 0, y + gradientEnd.length, screenW,
                    keyHeight - gradientEnd.length, barColor);
            }
            else if (subMode == 2)
            {
                int keyHeight = softKeyCount * lineHeight + 8 + 8,
                    ofsY = topOffset + screenH - bottomH - keyHeight - footerH;
                fillRectColor(g, 0, ofsY, screenW, footerH, 0x003161);
                int y = ofsY + footerH;

                for (int i = 0; i < gradientEnd.length; i++)
                    fillRectColor(g, 0, y + i, screenW, 1, gradientEnd[i]);

                fillRectColor(g, 0, y + gradientEnd.length, screenW,
                    keyHeight - gradientEnd.length, barColor);
                y += 8;

                // Rows are drawn in softKeyCodes order, with the same two-part marker as
                // drawScreen on the selected one.
                for (int i = 0; i < softKeyCount; i++, y += lineHeight)
                {
                    if (i == selectedKey)
                    {
                        int arrowY = y + (lineHeight - 8 - 8 >> 1);
                        g.setClip(9, arrowY, 8, 16);
                        g.drawImage(scrollArrow, 1, arrowY, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(scrollArrow, -15, arrowY + 8, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, topOffset, screenW, screenH);
                    }

                    drawText(g, (i == selectedKey) ? selectedColor : normalColor, 19,
                        y, softKeyLabels[i], 0);
                }
            }
        }

        // All repaint flags are cleared even when nothing was drawn, so handleKey must set them
        // again for the next change.
        keyDirty = false;
        statusDirty = false;
        scrollDirty = false;
        needsRedraw = false;
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
}
