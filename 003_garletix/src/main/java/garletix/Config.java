/*
 * Drives a rewards browser on a MIDP device. A tick-driven state machine in update() turns key
 * codes and PrizeClient results into pages, and paint() and drawBody() draw the current page with
 * a bitmap font. buildPage splits a title, text lines and selectable rows over one or more UiState
 * screens; each screen carries the action token and argument of its rows, and update() dispatches
 * on those tokens. All state is static: PAGE_STACK, its parallel key, action, argument and
 * selection arrays, and PAGE_DEPTH form a page stack, and swapState moves that browse state aside
 * while another mode runs. setupLayout must run first (geometry, icons, glyphs, stored settings),
 * then loadLabels, then setLayoutMode before any page is built.
 */
package garletix;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * View/state controller for the rewards browser. Owns the UI state stack, key handling, rendering
 * helpers, and the static layout configuration passed in through {@link #setupLayout}.
 *
 * <p>Key codes handled by {@link #update}: 1 left, 2 right, 3 up, 4 down, 5 back, 6 select,
 * 7 delete, 8 menu, 100 and above a digit key (code - 100).
 */
public class Config {

    // ---- Page row actions ------------------------------------------------------

    /** Go back by the page count carried in the row argument. */
    static final Object NO_TARGET = new Object();
    /** Category that has sub-categories. */
    static final Object TOP_MENU = new Object();
    /** Category that lists rewards. */
    static final Object PAGE_LIST = new Object();
    /** Reward row; opens its detail page. */
    static final Object ITEM_MARK = new Object();
    /** Open the confirmation page for the reward carried in the row argument. */
    static final Object ACTION_LOAD = new Object();
    /** Send the confirmed reward request. */
    static final Object ACTION_EDIT = new Object();
    /**
     * Leaves the browser: update clears the saved-state mark and sets SCREEN_STATE 4, which makes
     * update return false.
     */
    static final Object ACTION_EXIT = new Object();
    /**
     * Restores SCREEN_STATE and MENU_MODE from RETURN_STATE and RETURN_MODE; on small devices the
     * profile page offers this row instead of leaving.
     */
    static final Object ACTION_RESUME = new Object();
    /**
     * Ends the phone entry flow: when it was started on its own (SOFTKEY_DONE 1) the browser is
     * left, otherwise profile mode is entered.
     */
    static final Object ACTION_OK = new Object();
    /** Open the profile edit list. */
    static final Object ACTION_ADD = new Object();
    /** Open the about page. */
    static final Object ACTION_QUIT = new Object();
    /** Open the edit page for one profile field. */
    static final Object ACTION_FIELD = new Object();
    /** Store the yes/no answer of the opt-in page. */
    static final Object MARK_TRUE = new Object();
    /** Store an edited profile field; also marks a pending profile update. */
    static final Object ACTION_HOME = new Object();
    /**
     * Starts a search: the row argument becomes the page key, and state 1 sends it with the text
     * typed into the search form one level below.
     */
    static final Object ACTION_NEXT_PAGE = new Object();
    /** Submit the edited profile. */
    static final Object ACTION_APPLY = new Object();
    /** Open the value list of one setting. */
    static final Object PICK_INDEX = new Object();
    /** Store the chosen value of a setting. */
    static final Object PICK_VALUE = new Object();
    /**
     * Marks the level that shows the dialog text of the phone entry flow; state 1 sends no request
     * for it, and state 2 builds the page from PrizeClient.dialogText.
     */
    static final Object ACTION_NOTE = new Object();
    /** Open the phone number form. */
    static final Object ACTION_PHOTO = new Object();
    /** Show the summary of the entered phone number and note. */
    static final Object ACTION_DETAIL = new Object();
    /** Open the note form. */
    static final Object ACTION_BACK_TO = new Object();
    /** Submit the phone number and note. */
    static final Object ACTION_ORDER = new Object();
    /** Retry the failed request. */
    static final Object ACTION_CONFIRM = new Object();
    /** Open the link returned by the server. */
    static final Object ACTION_CALL = new Object();
    /** Load the next page of a category listing. */
    static final Object ACTION_PAGE_NEXT = new Object();
    /** Load the next page of a search listing. */
    static final Object ACTION_SUB_NEXT = new Object();

    // ---- Key maps and labels ---------------------------------------------------

    public static final String[] DIGIT_LABELS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    /**
     * Multi-tap key map indexed by digit: the first press types the first character of the entry
     * and further presses of the same key cycle through the rest (see editText). PAD_LABEL_SETS
     * gives it to the e-mail field.
     */
    public static final String[] KEYPAD_LABELS = {"0", "1.@+-_", "abc2",
            "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    /**
     * Key 0 starts with a space, so the first press types a space. Used by most text fields and by
     * the search and note forms.
     */
    public static final String[] PAD_LABELS_A = {" 0", "1.@", "abc2", "def3",
            "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    /**
     * Same as PAD_LABELS_A except that key 1 types only the digit; PAD_LABEL_SETS gives it to
     * fields 5 and 6.
     */
    public static final String[] PAD_LABELS_B = {" 0", "1", "abc2", "def3",
            "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    /**
     * Profile field labels.
     */
    static String[] MENU_LABELS = new String[8];

    /**
     * Minimum text length per profile field.
     */
    static final int[] INPUT_MAX_LENGTHS = {0, 0, 0, 0, 0, 5, 0, 0, -1};

    /**
     * Maximum text length per profile field.
     */
    static final int[] INPUT_WIDTHS = {30, 40, 40, 30, 20, 8, 20, 40, -1};

    /**
     * Hint line per profile field.
     */
    static String[] ALT_LABELS = new String[8];

    /**
     * Key map per profile field.
     */
    static final String[][] PAD_LABEL_SETS = new String[][]{
            PAD_LABELS_A, PAD_LABELS_A, PAD_LABELS_A, PAD_LABELS_A,
            PAD_LABELS_A, PAD_LABELS_B, PAD_LABELS_B, KEYPAD_LABELS, null};

    /**
     * Settings labels.
     */
    static String[] OPTION_LABELS = new String[3];

    /**
     * Value labels per setting.
     */
    static String[][] OPTION_VALUES;

    /**
     * Page size values offered by the settings menu.
     */
    static final int[] PAGE_SIZES = {25, 50, 100};

    /**
     * Edge in pixels of page images, indexed by SETTINGS[2]. setupLayout orders the two sizes so
     * that they match the image size labels in OPTION_VALUES. Index 2 is 0 and means no image.
     */
    static int[] IMAGE_SIZES;

    /**
     * Suffix added to a reward's image name, indexed like IMAGE_SIZES. There is no entry for index
     * 2, and pushSubPage drops the image in that case instead of reading one.
     */
    static String[] IMAGE_SUFFIXES;

    // ---- Layout ----------------------------------------------------------------

    /** Width of the text field in pixels. */
    static int ROW_CAPACITY;

    /**
     * Top y of the drawn area; drawBody and paint offset every band by it.
     */
    public static int PANEL_TOP = 0;

    /** Characters shown in the text field. */
    static int CHARS_PER_LINE;

    /**
     * Pixel width of one row of GLYPH_BITMAP; drawText adds it to move from one glyph row to the
     * next.
     */
    public static int FONT_STRIDE;

    /**
     * Pixel rows in the glyph sheet. When this differs from LINE_HEIGHT, buildIcons drops the
     * source arrays after rendering.
     */
    public static int FONT_ROWS;

    /**
     * Every glyph has this width, so a text's pixel width is always GLYPH_WIDTH times its length;
     * wrap widths and centring depend on that.
     */
    public static int GLYPH_WIDTH;

    public static int LINE_HEIGHT;

    /**
     * setupLayout sets this equal to LINE_HEIGHT; drawText draws this many rows per glyph and uses
     * it to find a glyph's row in the sheet.
     */
    public static int FONT_HEIGHT;

    /**
     * One-bit source of the glyph sheet that renderGlyphs expands. clearCaches and buildIcons
     * (when FONT_ROWS differs from LINE_HEIGHT) set it to null, so buildIcons cannot run again
     * after that.
     */
    static int[] SPRITE_DATA;

    /** Set while the app waits for the result of opening a link. */
    static boolean IS_ERROR;

    /**
     * One-bit 16x16 mask for RADIO_OFF_IMAGE. buildImage reads it low bit first, so 256 pixels
     * take exactly these 8 ints.
     */
    static final int[] BACK_ICON_BITS = {2132672512, 2083946414, 1941732282, 1807771520, 1794532854, 1117681006,
            2147368974, 32766};

    /**
     * One-bit 16x16 mask for RADIO_ON_IMAGE, in the same layout as BACK_ICON_BITS.
     */
    static final int[] FWD_ICON_BITS = {1938685952, 2084469022, 536362620, 1206259698, 1341155298, 1048322040,
            2023652414, 29134};

    /** Width of the animated colour bar. */
    public static int SCROLLBAR_WIDTH;

    /**
     * Two palettes for the 8x8 arrow tile, alternated by buildIcons. Entry 0 of each is 0, so
     * two-bit index 0 stays fully transparent in the RGB image.
     */
    static final int[][] PALETTE_PAIRS = {{0, -8355840, -8355840}, {0, -8355840, -256}};

    /**
     * Two-bit palette indices of the 8x8 arrow tile, sixteen pixels per int, low bits first; 64
     * pixels take these 4 ints.
     */
    static final int[] TILE_DATA = {110100800, 446957200, 1789467300, 1431661225};

    /**
     * Palette for ICON_BITS. Index 0 is 0 and therefore transparent.
     */
    static final int[] ICON_PALETTE = {0, -16777216, -59, -256};

    /**
     * Two-bit indices of the 16x13 CHECK_IMAGE. A 16-pixel row takes exactly 32 bits, so there is
     * one int per row and 13 ints in all.
     */
    static final int[] ICON_BITS = {1397760, 7960832, 33390144, 134053776, 536707044, 2147319801, 2147319805,
            2147319805, 536707060, 134053840, 33390400, 8224000, 1397760};

    /**
     * This field and the seven fields below are glyph sheet parameters that setupLayout stores and
     * buildIcons passes on to renderGlyphs as cell sizes, palettes and bit arrays.
     */
    static int SPRITE_OFFSET_X;
    static int SPRITE_OFFSET_Y;
    static int[] CELL_MAP;
    static int[] CELL_DATA;
    static int SPRITE_FRAMES;
    static int SPRITE_FRAME_H;
    static int[] TILE_MAP;
    static int[] TILE_MASK;

    /**
     * Titles of the three modes, set by loadLabels. They also serve as labels of the softkey menu
     * entries and as header texts through RETURN_TITLE.
     */
    public static String TITLE_MAIN;
    public static String TITLE_SUB;
    public static String TITLE_FOOT;

    /**
     * Eight-step gradient that drawBody paints as one-pixel columns along the left edge of the
     * content area; setupLayout fills it.
     */
    static int[] ROW_BG_COLORS = new int[8];

    /**
     * One-pixel columns that drawBody paints along the right edge of the content area.
     */
    static int[] BAR_COLORS = {15592941, 14342874};

    /**
     * buildIcons copies this and the two colours below into TEXT_COLOR, FIELD_TEXT_COLOR,
     * ROW_COLOR and ROW_COLOR_SELECTED. A later change has no effect until those copies are made
     * again.
     */
    public static int COLOR_NORMAL = 206679;
    public static int COLOR_ACCENT = 7566195;
    public static int COLOR_HIGHLIGHT = 15796752;

    /**
     * Fill of the bottom bar and of the menu panel; it is also the end point of the
     * PANEL_ROW_COLORS gradient.
     */
    static int COLOR_PANEL = 10413310;

    /**
     * Gradient for the top eight pixel rows of the bottom bar and of the menu panel.
     */
    static int[] PANEL_ROW_COLORS = new int[8];

    /**
     * drawBody stacks these bands from top to bottom: header, title line, content, footer and
     * bottom bar. CONTENT_HEIGHT is what SCREEN_HEIGHT leaves, computed in setLayoutMode.
     */
    static int HEADER_HEIGHT;
    static int TITLE_HEIGHT;
    static int FOOTER_HEIGHT;
    /**
     * Set by setLayoutMode and swapState only; on small devices setLayoutMode leaves this and
     * CONTENT_HEIGHT unchanged.
     */
    static int BOTTOM_BAR_HEIGHT;
    static int SCREEN_WIDTH;
    static int SCREEN_HEIGHT;
    static int CENTER_X;
    /**
     * Wrap width in characters for the text lines of a page.
     */
    static int CHARS_WRAP;
    /**
     * Wrap width for titles, narrower so that the half check icons on both sides of the title fit.
     */
    static int CHARS_WRAP_NARROW;
    /**
     * Wrap width for row text, leaving room for the two-character marker at the start of a row.
     */
    static int CHARS_WRAP_MIN;
    /** Height left for page content below the title lines. */
    static int CONTENT_LIMIT;
    /**
     * Width between the 7-pixel side bars on each side of the screen.
     */
    static int CONTENT_WIDTH;
    static int CONTENT_HEIGHT;

    /**
     * 32x8 strip that holds both halves of the selection arrow. drawBody and paint clip an 8x16
     * window and draw the strip twice with different offsets to show the upper and lower half.
     */
    static Image ARROW_IMAGE;
    /**
     * 16x13 icon; drawBody shows its left half beside the title when a previous reward exists and
     * its right half when a next one exists.
     */
    static Image CHECK_IMAGE;
    /** Shown while a page image loads. */
    static Image RADIO_OFF_IMAGE;
    /** Shown when a page image could not be loaded. */
    static Image RADIO_ON_IMAGE;

    /**
     * Drawing colours; buildIcons sets all four from the COLOR_* fields.
     */
    static int TEXT_COLOR;
    static int ROW_COLOR;
    static int ROW_COLOR_SELECTED;
    static int FIELD_TEXT_COLOR;

    /**
     * Expanded glyph sheet: 1 is ink drawn in the text colour, 0 is transparent, and any value
     * with alpha bits is drawn as it is (the two painted glyph cells).
     */
    public static int[] GLYPH_BITMAP;

    // ---- Repaint flags ---------------------------------------------------------

    public static boolean NEEDS_REPAINT;
    /**
     * paint reads and then clears these flags: NEEDS_REPAINT, CURSOR_MOVED or SCROLL_RESET redraw
     * the body, and NEEDS_REPAINT or HINT_DIRTY redraw the menu panel.
     */
    public static boolean CURSOR_MOVED;
    /**
     * Set when the edit text or the multi-tap cursor changed, so the edit field is drawn again.
     */
    public static boolean SCROLL_RESET;
    /**
     * Set when the menu selection or its animation step changed, without a full body repaint.
     */
    public static boolean HINT_DIRTY;

    // ---- Current screen state --------------------------------------------------

    /**
     * 0 start, 1 send request, 2 await response, 3 browse, 4 leave, 5 await profile,
     * 6 settings, 7 menu open, 8 phone entry.
     */
    static int SCREEN_STATE;

    /**
     * Time of the current update tick. It times the multi-tap timeout and the blinking of the
     * image loading icon.
     */
    static long NOW_MILLIS;
    /**
     * Time of the last multi-tap key press. update ends the pending cycle after more than 1000 ms,
     * or when the clock has gone backwards.
     */
    static long LAST_KEY_MILLIS;
    /** Set while the last typed character may still be cycled by the same key. */
    static boolean TEXT_PENDING;

    /**
     * Left and right softkey labels in the bottom bar. setTitles takes them in the order right,
     * left.
     */
    public static String STATUS_TEXT = "";
    public static String STATUS_TEXT_RIGHT = "";
    /**
     * Labels held while the softkey menu is open. setSoftkeys stores them, and the state 7 branch
     * of update puts them back when the close animation ends.
     */
    static String SAVED_LEFT;
    static String SAVED_RIGHT;

    /**
     * Current mode: 0 rewards, 1 profile, 2 phone entry. enterScreen sets it, and update chooses
     * the start page and the menu entries by it.
     */
    public static int MENU_MODE;

    /**
     * Index of the current level in PAGE_STACK and its parallel arrays; all of them have 10
     * levels.
     */
    static int PAGE_DEPTH;
    /**
     * Set when left or right on a detail page steps to the neighbouring reward. The move is
     * applied on the listing below, and pushSubPage then opens the new row, possibly after the
     * next data page has loaded.
     */
    static boolean PENDING_PUSH;

    /**
     * Menu entries chosen by setSoftkeys. SOFTKEY_BITS holds the command bit of each entry and
     * SOFTKEY_COUNT the number in use.
     */
    static String[] SOFTKEY_LABELS = new String[8];
    static int[] SOFTKEY_BITS = new int[8];
    static int SOFTKEY_COUNT;
    /** 0 normal, 1 menu available, 2 menu open. */
    static int LAYOUT_MODE;
    /** Step of the menu open/close animation, 0 when idle. */
    static int ANIM_STEP;
    /**
     * Highlighted menu entry, set back to 0 each time the menu opens.
     */
    static int SOFTKEY_INDEX;
    /**
     * Command bit picked from the menu, or -1. The state 3 branch acts on it once the close
     * animation has finished.
     */
    static int PENDING_COMMAND;

    /** [0] page size index, [1] filter flag, [2] image size index. */
    static byte[] SETTINGS = new byte[3];

    /**
     * Header text of the current mode, set by enterScreen and used as the title of the phone entry
     * pages.
     */
    static String RETURN_TITLE;
    /**
     * Status line under the header, set by updateTitle.
     */
    static String FOOTER_TEXT;

    /**
     * Page stack: each level holds the screens of one page. A null level makes state 1 or 2 build
     * it from PAGE_KEYS and PAGE_ACTIONS. PAGE_ARGS holds the screen to land on after a next-page
     * load, and the two selection arrays hold the screen (column) and row of each level.
     */
    static UiState[][] PAGE_STACK = new UiState[10][];
    static Object[] PAGE_KEYS = new Object[10];
    static Object[] PAGE_ACTIONS = new Object[10];
    static Object[] PAGE_ARGS = new Object[10];
    static int[] PAGE_SELECTED_ROW = new int[10];
    static int[] PAGE_SELECTED_COL = new int[10];

    /**
     * Category listing paging: SUB_INDEX counts the data pages loaded, SUB_RECORD_IDS holds the
     * ids used to request further pages, and SUB_RECORD_TEXT holds all records loaded so far. The
     * ITEM_ fields do the same for search results.
     */
    static int SUB_INDEX;
    static long[] SUB_RECORD_IDS;
    static String SUB_RECORD_TEXT;
    static int ITEM_INDEX;
    static long[] ITEM_RECORD_IDS;
    static String ITEM_RECORD_TEXT;

    /** Title of the last loading page. */
    static String BUSY_TITLE;

    /** Category rows: {id, name, parent id}. */
    static Vector OPTION_ROWS = new Vector(50);
    /**
     * Scratch vectors reused by buildPage, setupOptions and buildRecordList. Callers copy their
     * contents into arrays before they call buildPage, because buildPage clears and refills all
     * three.
     */
    static Vector ROWS_TEXT = new Vector(300);
    static Vector ROWS_ACTIONS = new Vector(300);
    static Vector ROWS_ARGS = new Vector(300);
    /**
     * Scratch vector shared by wrapText and parseLongs; neither keeps its contents after
     * returning.
     */
    static Vector WRAP_LINES = new Vector(100);

    /**
     * State and mode that ACTION_RESUME restores.
     */
    static int RETURN_STATE;
    static int RETURN_MODE;

    /**
     * Profile values being edited, indexed like {@link #MENU_LABELS}.
     */
    static String[] EDIT_FIELDS;

    /** 1 when the phone entry flow was started on its own. */
    static int SOFTKEY_DONE;

    /**
     * Phone number and note of the phone entry flow; the ACTION_ORDER request sends both.
     */
    static String EDIT_TITLE;
    static String EDIT_SUMMARY;

    /**
     * Set by setupLayout.
     */
    public static int INITIAL_ROW = 1;

    // ---- State saved by swapState ----------------------------------------------

    static int SAVED_PAGE_DEPTH;
    /**
     * This field and the fields below are copies of the browse state taken by swapState(true) and
     * put back by swapState(false).
     */
    static int SAVED_SCREEN_STATE;
    static boolean SAVED_TEXT_PENDING;
    static String SAVED_STATUS_TEXT;
    static String SAVED_STATUS_TEXT_RIGHT;
    static int SAVED_MENU_MODE;
    /** Saved page depth, or -1 when nothing is saved. */
    static int SAVED_PAGE_DEPTH_MARK;
    static String SAVED_RETURN_TITLE;
    static String SAVED_FOOTER_TEXT;
    static UiState[][] SAVED_PAGE_STACK;
    static Object[] SAVED_PAGE_KEYS;
    static Object[] SAVED_PAGE_ACTIONS;
    static Object[] SAVED_PAGE_ARGS;
    static int[] SAVED_SELECTED_ROW;
    static int[] SAVED_SELECTED_COL;
    static int SAVED_SUB_INDEX;
    static long[] SAVED_SUB_RECORD_IDS;
    static String SAVED_SUB_RECORD_TEXT;
    static int SAVED_ITEM_INDEX;
    static long[] SAVED_ITEM_RECORD_IDS;
    static String SAVED_ITEM_RECORD_TEXT;
    static Vector SAVED_OPTION_ROWS;

    /** Label of the note edit button. */
    static String SAVED_UNIT_LABEL;

    /**
     * Selects the smaller header and footer heights, the order of the image sizes and the short
     * note button label.
     */
    static boolean IS_LARGE_SCREEN;

    /**
     * When set, the menu never offers exit, profile or return, the profile page offers back
     * instead of leave, and setLayoutMode keeps the current content height.
     */
    public static boolean IS_SMALL_DEVICE = false;

    /**
     * Must run before any other method: it stores the device and font data, derives wrap widths
     * and bar widths, fills the gradients, builds icons and the glyph bitmap and loads the stored
     * settings. BOTTOM_BAR_HEIGHT and CONTENT_HEIGHT are left to setLayoutMode.
     */
    public static void setupLayout(int initialRow, int screenWidth, int screenHeight, int[] spriteData, int glyphWidth,
            int lineHeight, int fontStride, int fontRows, int[] cellMap, int[] cellData, int spriteOffsetX,
            int spriteOffsetY, int[] tileMap, int[] tileMask, int spriteFrames, int spriteFrameH,
            boolean isLargeScreen) {
        IS_LARGE_SCREEN = isLargeScreen;
        INITIAL_ROW = initialRow;
        SCREEN_WIDTH = screenWidth;
        SCREEN_HEIGHT = screenHeight;
        SPRITE_DATA = spriteData;
        GLYPH_WIDTH = glyphWidth;
        LINE_HEIGHT = lineHeight;
        FONT_HEIGHT = lineHeight;
        FONT_STRIDE = fontStride;
        FONT_ROWS = fontRows;
        CELL_MAP = cellMap;
        CELL_DATA = cellData;
        SPRITE_OFFSET_X = spriteOffsetX;
        SPRITE_OFFSET_Y = spriteOffsetY;
        TILE_MAP = tileMap;
        TILE_MASK = tileMask;
        SPRITE_FRAMES = spriteFrames;
        SPRITE_FRAME_H = spriteFrameH;
        // The first two entries swap with the screen size, in line with the image size labels in
        // loadLabels.
        IMAGE_SIZES = isLargeScreen ? new int[]{48, 64, 0} : new int[]{64, 48, 0};
        IMAGE_SUFFIXES = isLargeScreen ? new String[]{".48x48.png", ".64x64.png"} : new String[]{".64x64.png", ".48x48.png"};

        HEADER_HEIGHT = isLargeScreen ? 10 : 20;
        TITLE_HEIGHT = LINE_HEIGHT + 3;
        FOOTER_HEIGHT = isLargeScreen ? 3 : 5;
        CENTER_X = SCREEN_WIDTH >> 1;
        // Leaves room for the 7-pixel side bars on each side of the screen.
        CONTENT_WIDTH = SCREEN_WIDTH - 14;
        // Characters per line for titles, plain text and row text.
        CHARS_WRAP_NARROW = (CONTENT_WIDTH - 4 - 8 - 8) / GLYPH_WIDTH;
        // Example: SCREEN_WIDTH 176 and GLYPH_WIDTH 6 give CONTENT_WIDTH 162, CHARS_WRAP_NARROW
        // 142/6 = 23, CHARS_WRAP 148/6 = 24, CHARS_WRAP_MIN 136/6 = 22, CHARS_PER_LINE 22 and
        // ROW_CAPACITY 132.
        CHARS_WRAP = (CONTENT_WIDTH - 4 - 10) / GLYPH_WIDTH;
        CHARS_WRAP_MIN = (CONTENT_WIDTH - 4 - GLYPH_WIDTH * 2 - 10) / GLYPH_WIDTH;
        CHARS_PER_LINE = CHARS_WRAP - 2;
        ROW_CAPACITY = CHARS_PER_LINE * GLYPH_WIDTH;
        // Rounded down to a multiple of 6 because drawColorBar fills blocks 6 pixels wide. With
        // CONTENT_WIDTH 162 this gives 144.
        SCROLLBAR_WIDTH = (CONTENT_WIDTH - 18) / 6 * 6;
        interpolateColors(13092550, 16777215, ROW_BG_COLORS);
        interpolateColors(2401235, COLOR_PANEL, PANEL_ROW_COLORS);
        // Needs GLYPH_WIDTH, LINE_HEIGHT, FONT_STRIDE, FONT_ROWS and the font arrays, all stored
        // above.
        buildIcons();

        // Keeps the default settings when no valid record exists.
        loadRecord();

        // -1 means no browse state is saved, so swapState(false) returns false until the first
        // save.
        SAVED_PAGE_DEPTH_MARK = -1;

    }

    /**
     * Reads the display texts. It must run after setupLayout, because the image size labels depend
     * on IS_LARGE_SCREEN, and before any page is built. MENU_LABELS and ALT_LABELS get nine
     * entries, one per profile field index 0 to 8, replacing the eight-slot arrays.
     */
    public static void loadLabels() {

        MENU_LABELS = new String[]{
                Texts.fieldUserName,
                Texts.fieldInfo1,
                Texts.fieldInfo2,
                Texts.fieldInfo3,
                Texts.fieldInfo4,
                Texts.fieldZipCode,
                Texts.fieldInfo5,
                Texts.fieldEmail,
                Texts.fieldOptIn
        };

        ALT_LABELS = new String[]{
                Texts.hintUserName,
                Texts.hintText,
                Texts.hintText,
                Texts.hintUserName,
                Texts.hintShortText,
                Texts.hintZipCode,
                Texts.hintShortText,
                Texts.hintText,
                null
        };

        OPTION_LABELS = new String[]{
                Texts.optionPageSize,
                Texts.optionFilter,
                Texts.optionImageSize};

        TITLE_MAIN = Texts.titleHome;
        TITLE_SUB = Texts.titleProfile;
        TITLE_FOOT = Texts.titleSearch;

        // Row i lists the choices for SETTINGS[i]; the settings page shows
        // OPTION_VALUES[i][SETTINGS[i]], so a stored byte must stay within its row.
        OPTION_VALUES = new String[][]{
                {
                        Texts.pageSize25,
                        Texts.pageSize50,
                        Texts.pageSize100},
                {
                        Texts.valueOff,
                        Texts.valueOn},
                {
                        IS_LARGE_SCREEN ? Texts.imageSmall : Texts.imageLarge,
                        IS_LARGE_SCREEN ? Texts.imageLarge : Texts.imageSmall,
                        Texts.imageNone}};

        // Label of the button that opens the note form on the phone summary page.
        SAVED_UNIT_LABEL = IS_LARGE_SCREEN ? Texts.editNoteShort : Texts.editNoteLong;

    }

    /**
     * Drops pages, saved browse state and client response data so that the memory can be freed.
     * withOptions also drops the category tree, so the next home page requests it again. It nulls
     * the glyph source arrays too, so buildIcons must not run after it.
     */
    public static void clearCaches(boolean withOptions) {

        for (int page_i = 0; page_i < 10; page_i++) {
            PAGE_STACK[page_i] = null;
            PAGE_KEYS[page_i] = null;
            PAGE_ACTIONS[page_i] = null;
            PAGE_ARGS[page_i] = null;
        }

        if (withOptions) {
            // An empty OPTION_ROWS makes state 1 call requestHistory again when the root page is
            // loaded.
            OPTION_ROWS.removeAllElements();
        }

        ITEM_RECORD_IDS = null;
        SUB_RECORD_IDS = null;
        SUB_RECORD_TEXT = null;
        PrizeClient.title = null;
        PrizeClient.categoryName = null;
        PrizeClient.itemName = null;
        PrizeClient.categoryId = null;
        PrizeClient.itemId = null;
        PrizeClient.detail = null;
        PrizeClient.info = null;
        PrizeClient.banner = null;
        PrizeClient.image = null;
        SPRITE_DATA = null;
        TILE_MAP = null;
        CELL_MAP = null;
        SAVED_FOOTER_TEXT = null;
        SAVED_RETURN_TITLE = null;
        SAVED_STATUS_TEXT_RIGHT = null;
        SAVED_STATUS_TEXT = null;
        SAVED_PAGE_STACK = null;
        SAVED_PAGE_ARGS = null;
        SAVED_PAGE_ACTIONS = null;
        SAVED_PAGE_KEYS = null;
        SAVED_ITEM_RECORD_TEXT = null;
        SAVED_SUB_RECORD_TEXT = null;
        // SAVED_PAGE_DEPTH_MARK is reset here too, so a later restore finds nothing saved.
        SAVED_PAGE_DEPTH_MARK = -1;
        SAVED_OPTION_ROWS = null;

        // Asks the VM to collect the objects just released.
        System.gc();
    }

    /**
     * Fills {@code colors} with a gradient from {@code fromColor} to {@code toColor}.
     */
    public static void interpolateColors(int fromColor, int toColor, int[] colors) {

        int[] intFromColor = new int[3];
        intFromColor[0] = (fromColor >> 16) & 0xff;
        intFromColor[1] = (fromColor >> 8) & 0xff;
        intFromColor[2] = (fromColor) & 0xff;

        int[] intToColor = new int[3];
        intToColor[0] = (toColor >> 16) & 0xff;
        intToColor[1] = (toColor >> 8) & 0xff;
        intToColor[2] = (toColor) & 0xff;

        int syrupCount = colors.length;
        int[] syrupOffset = new int[3];
        for (int color_j = 0; color_j < 3; color_j++) {
            // Fixed point with 8 fraction bits: the per-entry step is (to - from) * 256 / count.
            // Example: red from 100 to 180 over 8 entries gives 20480 / 8 = 2560, which is 10 per
            // entry, so the entries run 100, 110, ..., 170 and toColor itself is never reached.
            syrupOffset[color_j] = ((intToColor[color_j] - intFromColor[color_j]) << 8) / syrupCount;
            intFromColor[color_j] <<= 8;
        }

        for (int color_k = 0; color_k < syrupCount; color_k++) {
            // The accumulators hold value << 8: red shifts up 8 more to bits 16-23, green already
            // lies in bits 8-15, and blue shifts down 8 to bits 0-7.
            colors[color_k] = ((intFromColor[0] << 8) & 0xff0000) + ((intFromColor[1]) & 0xff00) + ((intFromColor[2] >> 8) & 0xff);

            for (int color_j = 0; color_j < 3; color_j++) {
                intFromColor[color_j] += syrupOffset[color_j];
            }
        }
    }

    // ---- State transports ------------------------------------------------------

    /**
     * Saves the browse state ({@code doSave}) or restores it. Restoring returns false when
     * nothing was saved.
     */
    static boolean swapState(boolean doSave) {

        if (doSave) {

            // SAVED_PAGE_DEPTH holds BOTTOM_BAR_HEIGHT here and is written back to
            // BOTTOM_BAR_HEIGHT on restore.
            SAVED_PAGE_DEPTH = BOTTOM_BAR_HEIGHT;
            SAVED_SCREEN_STATE = SCREEN_STATE;
            SAVED_TEXT_PENDING = TEXT_PENDING;
            SAVED_STATUS_TEXT = STATUS_TEXT;
            SAVED_STATUS_TEXT_RIGHT = STATUS_TEXT_RIGHT;
            SAVED_MENU_MODE = MENU_MODE;
            // PAGE_DEPTH goes into SAVED_PAGE_DEPTH_MARK, which also works as the saved flag: a
            // depth is at least 0, so after a save the mark is never -1.
            SAVED_PAGE_DEPTH_MARK = PAGE_DEPTH;
            SAVED_RETURN_TITLE = RETURN_TITLE;
            SAVED_FOOTER_TEXT = FOOTER_TEXT;
            // The arrays themselves are kept, not copied. Fresh arrays are installed below so that
            // the other mode cannot overwrite the saved pages.
            SAVED_PAGE_STACK = PAGE_STACK;
            SAVED_PAGE_KEYS = PAGE_KEYS;
            SAVED_PAGE_ACTIONS = PAGE_ACTIONS;
            SAVED_PAGE_ARGS = PAGE_ARGS;
            SAVED_SELECTED_ROW = PAGE_SELECTED_ROW;
            SAVED_SELECTED_COL = PAGE_SELECTED_COL;
            SAVED_SUB_INDEX = SUB_INDEX;
            SAVED_SUB_RECORD_IDS = SUB_RECORD_IDS;
            SAVED_SUB_RECORD_TEXT = SUB_RECORD_TEXT;
            SAVED_ITEM_INDEX = ITEM_INDEX;
            SAVED_ITEM_RECORD_IDS = ITEM_RECORD_IDS;
            SAVED_ITEM_RECORD_TEXT = ITEM_RECORD_TEXT;
            SAVED_OPTION_ROWS = OPTION_ROWS;

            PAGE_STACK = new UiState[10][];
            PAGE_KEYS = new Object[10];
            PAGE_ACTIONS = new Object[10];
            PAGE_ARGS = new Object[10];
            PAGE_SELECTED_ROW = new int[10];
            PAGE_SELECTED_COL = new int[10];
            OPTION_ROWS = new Vector(50);
            return true;
        }

        // Nothing saved, or the saved state was already restored or dropped by an exit.
        if (SAVED_PAGE_DEPTH_MARK == -1)
            return false;

        BOTTOM_BAR_HEIGHT = SAVED_PAGE_DEPTH;
        SCREEN_STATE = SAVED_SCREEN_STATE;
        TEXT_PENDING = SAVED_TEXT_PENDING;
        // Null saved texts keep the current labels.
        if (SAVED_STATUS_TEXT != null) {
            STATUS_TEXT = SAVED_STATUS_TEXT;
        }
        if (SAVED_STATUS_TEXT_RIGHT != null) {
            STATUS_TEXT_RIGHT = SAVED_STATUS_TEXT_RIGHT;
        }

        MENU_MODE = SAVED_MENU_MODE;
        PAGE_DEPTH = SAVED_PAGE_DEPTH_MARK;
        RETURN_TITLE = SAVED_RETURN_TITLE;
        FOOTER_TEXT = SAVED_FOOTER_TEXT;

        // A null saved array keeps the current array in place.
        if (SAVED_PAGE_STACK != null)
            PAGE_STACK = SAVED_PAGE_STACK;
        if (SAVED_PAGE_KEYS != null)
            PAGE_KEYS = SAVED_PAGE_KEYS;
        if (SAVED_PAGE_ACTIONS != null)
            PAGE_ACTIONS = SAVED_PAGE_ACTIONS;
        if (SAVED_PAGE_ARGS != null)
            PAGE_ARGS = SAVED_PAGE_ARGS;
        if (SAVED_SELECTED_ROW != null)
            PAGE_SELECTED_ROW = SAVED_SELECTED_ROW;
        if (SAVED_SELECTED_COL != null)
            PAGE_SELECTED_COL = SAVED_SELECTED_COL;

        SUB_INDEX = SAVED_SUB_INDEX;
        SUB_RECORD_IDS = SAVED_SUB_RECORD_IDS;
        SUB_RECORD_TEXT = SAVED_SUB_RECORD_TEXT;
        ITEM_INDEX = SAVED_ITEM_INDEX;
        ITEM_RECORD_IDS = SAVED_ITEM_RECORD_IDS;
        ITEM_RECORD_TEXT = SAVED_ITEM_RECORD_TEXT;
        if (SAVED_OPTION_ROWS != null)
            OPTION_ROWS = SAVED_OPTION_ROWS;

        // A restore is one-shot: a second call returns false until the next save.
        SAVED_PAGE_DEPTH_MARK = -1;

        NEEDS_REPAINT = true;
        return true;
    }

    /**
     * Opens the softkey menu with the entries whose bits are set in {@code commands}.
     */
    static void setSoftkeys(int commands) {
        // 0x45 clears bits 1, 4 and 64: the exit, TITLE_SUB and return entries.
        if (IS_SMALL_DEVICE) {
            commands &= ~0x45;
        }

        int bit = 1;
        // Entry i belongs to command bit 1 << i, which update dispatches: 1 exit, 2 home, 4
        // profile mode, 8 settings, 16 search, 32 redeem, 64 return, 128 phone entry. Example:
        // commands 7 gives the entries exit, TITLE_MAIN and TITLE_SUB in that order.
        String[] lables = {
                Texts.menuExit,
                TITLE_MAIN,
                TITLE_SUB,
                Texts.menuSettings,
                Texts.menuSearch,
                Texts.menuRedeem,
                Texts.menuReturn,
                TITLE_FOOT
        };

        SOFTKEY_COUNT = 0;
        for (int bit_i = 0; bit_i < 8; bit_i++) {

            if ((commands & bit) != 0) {
                SOFTKEY_LABELS[SOFTKEY_COUNT] = lables[bit_i];
                SOFTKEY_BITS[SOFTKEY_COUNT] = bit;
                SOFTKEY_COUNT++;
            }
            bit <<= 1;

        }

        // Starts the open animation. The state 3 branch of update steps it, and after two more
        // ticks it switches to state 7 with the menu fully open.
        ANIM_STEP = 1;
        NEEDS_REPAINT = true;
        // The softkey labels are kept crossed over; the swapped setTitles call at close puts each
        // label back on its own side.
        SAVED_LEFT = STATUS_TEXT_RIGHT;
        SAVED_RIGHT = STATUS_TEXT;
        setTitles("", "");

    }

    /**
     * Identity hook through which drawTextField passes phone field text (mode 1) before drawing
     * it.
     */
    protected static String passThrough(String Text) {
        return Text;
    }

    /**
     * Applies a key to the text of an edit page and returns the new text.
     */
    public static String editText(int keyCode, UiState state) {
        // state.hint holds the text being edited, state.values the key map and state.spacing the
        // maximum length.
        String keyText = state.hint;

        // Key 7 deletes the last character and ends any multi-tap cycle; deleting from empty text
        // returns it unchanged.
        if (state.columns != 0 && keyCode == 7) {
            TEXT_PENDING = false;
            if (keyText.length() > 0) {
                keyText = keyText.substring(0, keyText.length() - 1);
            }
            return keyText;
        }

        // Navigation and other non-digit keys leave the text unchanged.
        if (keyCode < 100) {
            return keyText;
        }

        keyCode -= 100;
        String[] context = state.values;
        int i, j;
        int index = -1;

        // Finds the first key map entry that contains the last typed character; index stays -1
        // when none does. Example: text "ab" with PAD_LABELS_A finds 'b' in "abc2", so index is 2.
        if (keyText.length() > 0) {
            char last = keyText.charAt(keyText.length() - 1);

            for (i = 0; i < context.length; i++) {
                for (j = 0; j < context[i].length(); j++) {
                    if (context[i].charAt(j) == last) {
                        index = i;
                        // Moving i past the end makes the outer loop stop after the inner break.
                        i = context.length;
                        break;
                    }
                }
            }
        }

        // Another key than the one that typed the last character, or empty text, starts a new
        // character instead of cycling.
        if (keyText.length() == 0 || keyCode != index) {
            TEXT_PENDING = false;
        }

        if (TEXT_PENDING) {
            // Same key again: cycle the last character.
            char last = keyText.charAt(keyText.length() - 1);

            // Example with the entry "abc2": a last 'c' becomes '2' and a '2' wraps to 'a'. The
            // length does not change, so the maximum length check below does not apply to cycling.
            for (j = 0; j < context[index].length(); j++) {
                if (context[index].charAt(j) == last) {
                    j++;
                    if (j >= context[index].length()) {
                        j = 0;
                    }

                    keyText = keyText.substring(0, keyText.length() - 1) + context[index].charAt(j);
                    TEXT_PENDING = true;
                    LAST_KEY_MILLIS = NOW_MILLIS;
                    return keyText;
                }

            }

            return keyText;
        }

        // A new character is appended only while the text is shorter than the maximum; it is the
        // first character of the entry, e.g. key 2 appends 'a'. One-character entries, such as
        // every digit in DIGIT_LABELS, start no cycle, so pressing the key again appends another
        // copy.
        if (keyText.length() < state.spacing) {
            keyText = keyText + context[keyCode].charAt(0);
            TEXT_PENDING = context[keyCode].length() > 1;
            LAST_KEY_MILLIS = NOW_MILLIS;
        }

        return keyText;
    }

    /**
     * Draws the edit box, centred and ROW_CAPACITY wide with a two-tone border, and the cursor,
     * and returns the box height for the caller's layout. Only the last CHARS_PER_LINE characters
     * are shown, so the end of a long text stays visible.
     */
    static int drawTextField(Graphics graphics, int top, UiState state) {

        int width = ROW_CAPACITY;
        int height = LINE_HEIGHT + 1;

        int x = CENTER_X - (width >> 1);

        graphics.setColor(16777215);
        graphics.fillRect(x + 1, top + 1, width - 2, height - 2 + 1);

        graphics.setColor(16777215);
        graphics.drawLine(x, top, x + width - 1, top);
        graphics.drawLine(x, top + 1, x, top + height - 1);

        graphics.setColor(2378870);
        graphics.drawLine(x + width - 1, top + 1, x + width - 1, top + height - 1 + 1);
        graphics.drawLine(x + 1, top + height - 1 + 1, x + width - 2, top + height - 1 + 1);

        String text = state.hint;
        if (state.columns == 1) {
            text = passThrough(text);
        }

        if (text.length() > CHARS_PER_LINE) {
            text = text.substring(text.length() - CHARS_PER_LINE);
        }

        int textWidth = GLYPH_WIDTH * text.length();
        // The cursor follows the centred text; while a character can still cycle it moves back one
        // glyph to stand before that character. Example: 5 glyphs of width 6 centred at 88 span 73
        // to 103, so the cursor is at 103, or at 97 while pending.
        int cursorX = CENTER_X - (textWidth >> 1) + textWidth - (TEXT_PENDING ? GLYPH_WIDTH : 0);

        drawText(graphics, FIELD_TEXT_COLOR, CENTER_X, top + 1, text, 1);

        graphics.setColor(2378870);
        graphics.drawLine(cursorX, top + 1, cursorX, top + LINE_HEIGHT + 1);

        return height;
    }

    /**
     * Draws one frame of the animated gradient bar of a loading page.
     */
    static int drawColorBar(Graphics graphics, int top, UiState state) {

        // For this page kind selectedIndex and scrollOffset hold the two end colours set by
        // buildColorPage, and kind holds the running phase.
        int rgb_0 = state.selectedIndex;
        int rgb_1 = state.scrollOffset;
        int r_0 = (rgb_0 & 0xFF0000) >> 16;
        int r_1 = (rgb_1 & 0xFF0000) >> 16;
        int g_0 = (rgb_0 & 0x00FF00) >> 8;
        int g_1 = (rgb_1 & 0x00FF00) >> 8;
        int b_0 = (rgb_0 & 0x0000FF);
        int b_1 = (rgb_1 & 0x0000FF);

        int width = SCROLLBAR_WIDTH;
        int x = (SCREEN_WIDTH - width) >> 1;

        int offset = state.kind;

        graphics.setColor(16777215);
        graphics.drawLine(x - 1, top, x + width - 1, top);
        graphics.drawLine(x - 1, top + 1, x - 1, top + 5 - 1);

        graphics.setColor(2378870);
        graphics.drawLine(x + width, top, x + width, top + 5 - 1 + 1);
        graphics.drawLine(x - 1, top + 5 - 1 + 1, x + width, top + 5 - 1 + 1);

        // The colour blocks start one pixel below the top border line.
        top++;
        int i;
        for (i = 0; i < width; i += 6) {
            // t is the distance of the block from the moving phase, folded so it never exceeds
            // half the width. The colour weighs rgb_0 by t and rgb_1 by the rest. Example: width
            // 144 and offset 0 give block 0 t = 0, so rgb_1, and block 72 t = 72, so rgb_0.
            int t = Math.abs(offset - i);

            if (t > width / 2) {
                t = width - t;
            }

            graphics.setColor((r_0 * t + r_1 * (width / 2 - t)) * 2 / width, (g_0 * t + g_1 * (width / 2 - t)) * 2 / width, (b_0 * t + b_1 * (width / 2 - t)) * 2 / width);

            graphics.fillRect(x + i, top, 6, 4);
        }

        // The phase moves 6 pixels per call and wraps at the width, so the pattern scrolls; this
        // changes the page state on every paint. The 5 returned is the bar height including its
        // border.
        offset += 6;
        state.kind = offset % width;
        return 5;
    }

    // ---- Settings persistence --------------------------------------------------

    static void loadRecord() {
        // Reads the three settings bytes from record 1 of the "catalog" store. A missing store (it
        // is opened without create), a record of another length or any failure keeps the current
        // SETTINGS.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("catalog", false);
            if (store != null) {
                byte[] record = store.getRecord(1);
                if (record != null && record.length == 3) {
                    SETTINGS = record;
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    static void saveRecord() {
        // Writes SETTINGS to record 1, creating the store when needed. setRecord fails while
        // record 1 does not exist yet, and addRecord then stores it; in a fresh store the first
        // record gets id 1, which loadRecord reads back. Any failure is ignored, so the settings
        // are simply not kept.
        RecordStore store = null;
        byte[] settings = SETTINGS;
        try {
            store = RecordStore.openRecordStore("catalog", true);
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.setRecord(1, settings, 0, settings.length);
            } catch (Exception e) {
                try {
                    store.addRecord(settings, 0, settings.length);
                } catch (Exception e1) {
                }
            }
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ---- Page building ---------------------------------------------------------

    /**
     * Lays out a page over as many screens as needed: title lines, optional image, text lines
     * and selectable rows with their actions and arguments.
     */
    public static UiState[] buildPage(String title, String imageKey, String[] lines, String[] rows, Object[] actions,
            Object[] args, boolean indent) {
        // The screens collect in ROWS_TEXT, so a caller's contents of that vector are lost once
        // this runs.
        Vector pages = ROWS_TEXT;
        pages.removeAllElements();
        UiState page = new UiState();
        pages.addElement(page);
        String[] header = null;
        // space counts the pixels still free on the current screen.
        int space = CONTENT_LIMIT;
        if (imageKey != null) {
            // Starts loading the image now; update later sets the screen icon once
            // PrizeClient.imageKey equals the caption.
            PrizeClient.loadImage(imageKey);
        }

        Vector textLines = ROWS_ACTIONS;
        textLines.removeAllElements();
        if (lines != null) {
            // Indented text wraps two characters narrower, and its continuation lines get two
            // leading spaces, so the total stays within CHARS_WRAP.
            int wrap = indent ? CHARS_WRAP - 2 : CHARS_WRAP;
            for (int i = 0; i < lines.length; i++) {
                String[] wrapped = wrapText(lines[i], wrap);
                if (indent) {
                    for (int j = 1; j < wrapped.length; j++) {
                        wrapped[j] = "  " + wrapped[j];
                    }
                }
                for (int j = 0; j < wrapped.length; j++) {
                    textLines.addElement(wrapped[j]);
                }
            }
        }

        Vector rowLines = ROWS_ARGS;
        rowLines.removeAllElements();
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                String[] wrapped;
                // Rows of up to five characters are never wrapped. Longer rows keep their first
                // two characters as a marker before the first wrapped line; a space after the
                // marker is put back because wrapText drops leading spaces.
                if (rows[i].length() > 5) {
                    // The first two characters are a marker kept on the first line.
                    String rest = rows[i].substring(2);
                    wrapped = wrapText(rest, CHARS_WRAP_MIN);
                    if (rest.charAt(0) == ' ' && !wrapped[0].startsWith(" ")) {
                        wrapped[0] = rows[i].substring(0, 2) + " " + wrapped[0];
                    } else {
                        wrapped[0] = rows[i].substring(0, 2) + wrapped[0];
                    }
                } else {
                    wrapped = new String[]{rows[i]};
                }
                rowLines.addElement(wrapped);
            }
        }

        // The first pass measures the whole page to decide whether it needs several screens; it
        // runs only when there is a title. Heights: LINE_HEIGHT per title line plus 5, the image
        // size plus 5, LINE_HEIGHT per text line or 3 per empty line plus 5, and per row its lines
        // times LINE_HEIGHT plus 2.
        boolean paged = false;
        int imageSize = IMAGE_SIZES[SETTINGS[2]];
        if (title != null) {
            header = wrapText(title, CHARS_WRAP_NARROW);
            int height = header.length * LINE_HEIGHT + 5;
            if (imageKey != null) {
                height += imageSize + 5;
            }
            if (textLines.size() > 0) {
                for (int i = 0; i < textLines.size(); i++) {
                    if (((String) textLines.elementAt(i)).length() == 0) {
                        height += 3;
                    } else {
                        height += LINE_HEIGHT;
                    }
                }
                height += 5;
            }
            if (rowLines.size() > 0) {
                for (int i = 0; i < rowLines.size(); i++) {
                    height += ((String[]) rowLines.elementAt(i)).length * LINE_HEIGHT + 2;
                }
            }
            // Example: CONTENT_LIMIT 150 and LINE_HEIGHT 10: a two-line title (25), six text lines
            // (65) and five one-line rows (60) make 150 and fit one screen; a sixth row makes the
            // page paged and adds a counter line to the title.
            paged = height > space;
            if (paged) {
                // Reserve a title line for the page counter.
                String[] extended = new String[header.length + 1];
                System.arraycopy(header, 0, extended, 0, header.length);
                header = extended;
            }
            // All screens share the header; at the end each paged screen gets its own copy with
            // its counter.
            page.labels = header;
            space -= page.labels.length * LINE_HEIGHT + 5;
        }
        if (imageKey != null) {
            page.caption = imageKey;
            space -= imageSize + 5;
        }

        // Text lines fill screens in order. A new screen starts only when the current one already
        // holds text, so the first block goes on the screen with the title and image.
        int textIndex = 0;
        while (textIndex < textLines.size()) {
            if (page.options != null) {
                pages.addElement(page = new UiState());
                space = CONTENT_LIMIT;
                if (header != null) {
                    page.labels = header;
                    space -= page.labels.length * LINE_HEIGHT + 5;
                }
            }
            int count = 0;
            int used = 0;
            for (; textIndex + count < textLines.size(); count++) {
                String line = (String) textLines.elementAt(textIndex + count);
                used += line.length() == 0 ? 3 : LINE_HEIGHT;
                if (used > space) {
                    used -= line.length() == 0 ? 3 : LINE_HEIGHT;
                    break;
                }
            }
            // count never goes below zero. An empty options array still marks the screen as used,
            // so the next pass starts a new screen.
            if (count < 0) {
                count = 0;
            }
            // The rest of the space is left for rows that follow on the same screen.
            space -= used + 5;
            page.options = new String[count];
            for (int j = 0; j < count; j++) {
                page.options[j] = (String) textLines.elementAt(textIndex++);
            }
        }

        // Rows fill screens the same way. A screen whose table ended up empty gets null instead,
        // so it shows no row list and refreshHeader offers no select.
        int rowIndex = 0;
        while (rowIndex < rowLines.size()) {
            if (page.table != null) {
                if (page.table.length == 0) {
                    page.table = null;
                }
                pages.addElement(page = new UiState());
                space = CONTENT_LIMIT;
                if (header != null) {
                    page.labels = header;
                    space -= page.labels.length * LINE_HEIGHT + 5;
                }
            }
            int count = 0;
            int end = rowIndex;
            // used grows by each row's height and then by a 2-pixel gap; the loop stops at the
            // first row that does not fit.
            for (int used = 0; end < rowLines.size()
                    && (used += ((String[]) rowLines.elementAt(end)).length * LINE_HEIGHT) <= space; used += 2, end++) {
                count++;
            }
            page.table = new String[count][];
            page.extraItems = new Object[count];
            page.sourceItems = new Object[count];
            for (int j = 0; j < count; j++) {
                page.table[j] = (String[]) rowLines.elementAt(rowIndex);
                // actions and args are indexed like rows, so both must be at least as long as
                // rows.
                page.sourceItems[j] = actions[rowIndex];
                page.extraItems[j] = args[rowIndex++];
            }
        }

        // The selection of the current level goes back to the first row of the first screen.
        // Callers that push a page raise PAGE_DEPTH before building it, so this resets the new
        // level.
        PAGE_SELECTED_COL[PAGE_DEPTH] = 0;
        PAGE_SELECTED_ROW[PAGE_DEPTH] = 0;
        NEEDS_REPAINT = true;
        UiState[] result = new UiState[pages.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (UiState) pages.elementAt(i);
            if (paged) {
                String[] labels = new String[header.length];
                System.arraycopy(header, 0, labels, 0, header.length);
                // Example: three screens get the counters 1/3, 2/3 and 3/3 between
                // Texts.pagePrefix and pageSeparator. Each screen gets its own header copy so the
                // counters do not overwrite each other.
                labels[labels.length - 1] = Texts.pagePrefix + (i + 1) + Texts.pageSeparator + result.length;
                result[i].labels = labels;
            }
        }
        // IS_ERROR hides back while the link prompt waits; select appears only when the first
        // screen has rows.
        setTitles(IS_ERROR ? "" : Texts.back, result[0].table != null ? Texts.select : "");
        return result;
    }

    static UiState[] buildSimplePage(String title, String[] lines, String[] rows, Object[] actions, Object[] args) {
        return buildPage(title, null, lines, rows, actions, args, false);
    }

    /**
     * Builds a page that shows the animated colour bar.
     */
    static UiState[] buildColorPage(String title, String[] lines, int fromColor, int toColor, String[] rows,
            Object[] actions, Object[] args) {
        UiState[] pages = buildSimplePage(title, lines, rows, actions, args);
        UiState page = pages[0];
        // visible makes drawBody reserve room for the bar and store its y in level, which paint
        // uses to draw the bar on every call.
        page.visible = true;
        page.selectedIndex = fromColor;
        page.scrollOffset = toColor;
        // Loading pages show no softkey labels.
        setTitles("", "");
        return pages;
    }

    /**
     * Shows a loading page with the given title.
     */
    static void showTitle(String title) {
        // BUSY_TITLE lets checkPendingUrl rebuild the same page with a failure line. The page
        // replaces the current level; nothing is pushed.
        BUSY_TITLE = title;
        PAGE_STACK[PAGE_DEPTH] = buildColorPage(title, null, 16777215, 16744576, null, null, null);
    }

    /**
     * Shows the client's pending failure text on the loading page, if any.
     */
    static boolean checkPendingUrl() {
        if (PrizeClient.hasStatus) {
            // failed is cleared, so the failure page is built once and not on every tick while the
            // request status stays negative.
            PrizeClient.hasStatus = false;
            PAGE_STACK[PAGE_DEPTH] = buildColorPage(BUSY_TITLE, new String[]{PrizeClient.statusText}, 16777215,
                    16744576, null, null, null);
            return true;
        }
        return false;
    }

    /**
     * Adds an edit field to the first screen: columns is the edit mode (1 digits, 2 text), values
     * the key map, hint the text, rows the minimum length checked on select and spacing the
     * maximum length enforced by editText.
     */
    static UiState[] buildFormPage(String title, String[] lines, int mode, String[] keyMap, String text,
            int minLength, int maxLength, String[] rows, Object[] actions, Object[] args) {
        UiState[] pages = buildSimplePage(title, lines, rows, actions, args);
        UiState page = pages[0];
        page.columns = mode;
        page.values = keyMap;
        page.hint = text;
        page.rows = minLength;
        page.spacing = maxLength;
        return pages;
    }

    // ---- Images and glyphs -----------------------------------------------------

    /**
     * Builds an image from a one-bit mask: set bits are transparent, clear bits take {@code color}.
     */
    protected static Image buildImage(int[] bits, int width, int height, int color) {
        int[] pixels = new int[width * height];
        int word = 0;
        int bit = 0;
        int pos = 0;
        int opaque = color | 0xff000000;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Bits are read low bit first, row after row and across word boundaries, so a
                // 16x16 mask takes exactly 8 ints.
                boolean set = (bits[word] & 1 << bit) != 0;
                pixels[pos++] = set ? 0 : opaque;
                if (++bit == 32) {
                    word++;
                    bit = 0;
                }
            }
        }
        Image image = null;
        try {
            // On failure the result is null.
            image = Image.createRGBImage(pixels, width, height, true);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Expands the one-bit glyph sheet and paints the two coloured glyph cells into it.
     */
    public static int[] renderGlyphs(int lineHeight, int glyphWidth, int stride, int rows, int[] bits, int cellWidth,
            int cellHeight, int[] cellPalette, int[] cellBits, int tileWidth, int tileHeight, int[] tilePalette,
            int[] tileBits) {
        // Each source bit becomes 1 (ink) or 0 (transparent) in one int per pixel.
        int[] glyphs = new int[rows * stride];
        int word = 0;
        int bit = 0;
        int pos = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < stride; col++) {
                boolean set = (bits[word] & 1 << bit) != 0;
                glyphs[pos++] = set ? 1 : 0;
                if (++bit == 32) {
                    word++;
                    bit = 0;
                }
            }
        }
        paintNibbles(7 * glyphWidth, 9 * lineHeight, glyphs, stride, cellBits, cellWidth, cellHeight, cellPalette);
        paintNibbles(8 * glyphWidth, 9 * lineHeight, glyphs, stride, tileBits, tileWidth, tileHeight, tilePalette);
        return glyphs;
    }

    /**
     * Draws text with the bitmap font. {@code align}: 0 left, 1 centre, 2 right of {@code x}.
     */
    public static void drawText(Graphics graphics, int color, int x, int y, String text, int align) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (align == 1) {
            // Centring moves x left by half the text width, right alignment by the whole width.
            x -= GLYPH_WIDTH * text.length() >> 1;
        } else if (align == 2) {
            x -= GLYPH_WIDTH * text.length();
        }
        int rgb = color & 0xffffff;
        int width = GLYPH_WIDTH * text.length();
        int left = x < clipX ? clipX : x;
        int top = y < clipY ? clipY : y;
        // The clip is narrowed to where the text box and the caller's clip overlap, so no glyph
        // pixel lands outside either; the caller's clip is put back at the end.
        graphics.setClip(left, top, x + width > clipX + clipWidth ? clipX + clipWidth - left : x + width - left,
                y + FONT_HEIGHT > clipY + clipHeight ? clipY + clipHeight - top : y + FONT_HEIGHT - top);
        for (int i = 0; i < text.length(); i++) {
            // Glyphs sit in a grid of 16 per sheet row, starting at character 32. Example: 'A'
            // (65) gives code 33, sheet row 2 and column 1, so the offset is 2 * FONT_HEIGHT *
            // FONT_STRIDE + GLYPH_WIDTH.
            int code = text.charAt(i) - 32;
            int offset = (code >> 4) * FONT_HEIGHT * FONT_STRIDE + (code & 0xf) * GLYPH_WIDTH;
            for (int row = 0; row < FONT_HEIGHT; row++) {
                for (int col = 0; col < GLYPH_WIDTH; col++) {
                    int pixel = GLYPH_BITMAP[offset + col];
                    if (pixel == 1) {
                        graphics.setColor(rgb);
                    } else {
                        // Zero is transparent and skipped; other values carry alpha bits and come
                        // from the painted cells, so they are drawn in their own colour. Every
                        // pixel is drawn as a 1x1 rectangle.
                        if ((pixel & ~0xffffff) == 0) {
                            continue;
                        }
                        graphics.setColor(pixel);
                    }
                    graphics.fillRect(x + col, y + row, 1, 1);
                }
                offset += FONT_STRIDE;
            }
            x += GLYPH_WIDTH;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Paints two-bit palette indices from {@code src} into a block of {@code dest}.
     */
    protected static void paintNibbles(int x, int y, int[] dest, int destWidth, int[] src, int width, int height,
            int[] palette) {
        int word = 0;
        int shift = 0;
        for (int row = 0; row < height; row++) {
            int pos = (row + y) * destWidth + x;
            for (int col = 0; col < width; col++) {
                // Sixteen two-bit indices per int, low bits first, and rows continue in the same
                // word stream. Example: an 8-pixel row uses half an int, so two tile rows share
                // one word.
                int index = src[word] >> shift & 3;
                dest[pos++] = palette[index];
                shift += 2;
                if (shift == 32) {
                    word++;
                    shift = 0;
                }
            }
        }
    }

    /**
     * Mirrors a block of {@code pixels} vertically.
     */
    protected static void flipRows(int[] pixels, int stride, int x, int top, int width, int height) {
        int bottom = top + height - 1;
        // Rows are swapped from both ends toward the middle; with an odd height the middle row
        // stays where it is.
        for (int row = top; row < bottom; row++, bottom--) {
            int upper = row * stride + x;
            int lower = bottom * stride + x;
            for (int i = 0; i < width; i++) {
                int swap = pixels[upper];
                pixels[upper] = pixels[lower];
                pixels[lower] = swap;
                upper++;
                lower++;
            }
        }
    }

    /**
     * Builds the arrow strip and check icon, expands the glyph sheet, sets the drawing colours and
     * builds the two image placeholders. setupLayout calls it once the font data is stored.
     */
    protected static void buildIcons() {
        int[] DEF_ICON_PALETTE = new int[256];
        for (int k = 0; k < DEF_ICON_PALETTE.length; k++) {
            DEF_ICON_PALETTE[k] = 0;
        }

        // Four 8x8 tiles side by side in a 32-wide buffer, alternating the two palettes; the right
        // half (x 16 to 31) is then flipped upside down. Drawn at x 1 and at x -15 inside an 8x16
        // clip at x 9, tile 1 shows above and the flipped tile 3 below.
        paintNibbles(0, 0, DEF_ICON_PALETTE, 32, TILE_DATA, 8, 8, PALETTE_PAIRS[0]);
        paintNibbles(8, 0, DEF_ICON_PALETTE, 32, TILE_DATA, 8, 8, PALETTE_PAIRS[1]);
        paintNibbles(16, 0, DEF_ICON_PALETTE, 32, TILE_DATA, 8, 8, PALETTE_PAIRS[0]);
        paintNibbles(24, 0, DEF_ICON_PALETTE, 32, TILE_DATA, 8, 8, PALETTE_PAIRS[1]);
        flipRows(DEF_ICON_PALETTE, 32, 16, 0, 16, 8);

        try {
            ARROW_IMAGE = Image.createRGBImage(DEF_ICON_PALETTE, 32, 8, true);
        } catch (Exception e) {
        }

        int[] DEF_ICON_PALETTE1 = new int[208];
        for (int k = 0; k < DEF_ICON_PALETTE1.length; k++) {
            DEF_ICON_PALETTE1[k] = 0;
        }

        // One 16-pixel row per int fills the 16x13 buffer exactly.
        paintNibbles(0, 0, DEF_ICON_PALETTE1, 16, ICON_BITS, 16, 13, ICON_PALETTE);
        try {
            CHECK_IMAGE = Image.createRGBImage(DEF_ICON_PALETTE1, 16, 13, true);
        } catch (Exception e) {
        }

        // Uses the stored sizes, palettes and bit arrays; the argument order follows the
        // renderGlyphs parameters.
        GLYPH_BITMAP = renderGlyphs(LINE_HEIGHT, GLYPH_WIDTH, FONT_STRIDE, FONT_ROWS, SPRITE_DATA, SPRITE_OFFSET_X, SPRITE_OFFSET_Y, CELL_DATA, CELL_MAP, SPRITE_FRAMES, SPRITE_FRAME_H, TILE_MASK, TILE_MAP);

        boolean forceFallback = (FONT_ROWS != LINE_HEIGHT);

        if (forceFallback) {
            TILE_MAP = null;
            CELL_MAP = null;
            SPRITE_DATA = null;
        }

        FIELD_TEXT_COLOR = TEXT_COLOR = COLOR_NORMAL;
        ROW_COLOR = COLOR_ACCENT;
        ROW_COLOR_SELECTED = COLOR_HIGHLIGHT;

        // RADIO_OFF_IMAGE is the loading placeholder and RADIO_ON_IMAGE the failure placeholder
        // for page images.
        RADIO_OFF_IMAGE = buildImage(BACK_ICON_BITS, 16, 16, 0);
        RADIO_ON_IMAGE = buildImage(FWD_ICON_BITS, 16, 16, 0);
    }

    // ---- Listings --------------------------------------------------------------

    /**
     * Builds the category page listing the children of {@code parentKey}.
     */
    static void setupOptions(String optionTitle, String parentKey) {

        Vector lines = ROWS_TEXT;
        Vector keys = ROWS_ACTIONS;
        Vector targets = ROWS_ARGS;

        lines.removeAllElements();
        keys.removeAllElements();
        targets.removeAllElements();

        int i, j;
        String[] option1, option2;

        // OPTION_ROWS rows are {id, name, parent id}; the children of parentKey keep the order of
        // the server list.
        for (i = 0; i < OPTION_ROWS.size(); i++) {
            option1 = (String[]) OPTION_ROWS.elementAt(i);

            if (option1[2].equals(parentKey)) {

                lines.addElement(option1[1]);
                targets.addElement(option1[0]);

                // Looks for any row whose parent is this row. Example: rows {1, A, top} and {2, B,
                // 1}: A has a child and gets TOP_MENU, B has none and gets PAGE_LIST. The scan is
                // nested, so its cost grows with the square of the category count.
                for (j = 0; j < OPTION_ROWS.size(); j++) {
                    option2 = (String[]) OPTION_ROWS.elementAt(j);

                    if (option2[2].equals(option1[0])) {
                        break;
                    }
                }

                // A category with children opens a sub-list, otherwise its rewards.
                Object key = (j == OPTION_ROWS.size() ? PAGE_LIST : TOP_MENU);

                keys.addElement(key);
            }
        }

        // The root list "top" gets no back row; back at depth 0 leaves the browser.
        if (!parentKey.equals("top")) {
            lines.addElement(Texts.back);
            keys.addElement(NO_TARGET);
            // -1 makes NO_TARGET pop one level.
            targets.addElement(new Integer(-1));
        }

        String[] label = new String[lines.size()];
        Object[] list = new Object[keys.size()];
        Object[] args = new Object[targets.size()];

        for (i = 0; i < lines.size(); i++) {
            label[i] = (String) lines.elementAt(i);
            list[i] = keys.elementAt(i);
            args[i] = targets.elementAt(i);
        }

        PAGE_STACK[PAGE_DEPTH] = buildSimplePage(optionTitle, null, label, list, args);

        // viewY is the page kind: 1 category list, 2 reward listing, 3 settings, 4 search form, 5
        // reward detail. update chooses the menu entries and the back handling by it.
        PAGE_STACK[PAGE_DEPTH][0].viewY = 1;

    }

    /**
     * Builds a reward listing from records of the form {@code id|name|price|unit|description|image^}.
     * {@code page} of {@code pageCount} data pages are loaded; {@code pagingMode} marks how the next
     * page is requested.
     */
    static void buildRecordList(String pageTitle, String pageKey, String record, boolean isSubPage, int page,
            int pageCount, int pagingMode) {
        Vector option = ROWS_TEXT;
        Vector list = ROWS_ACTIONS;
        Vector args = ROWS_ARGS;

        option.removeAllElements();
        list.removeAllElements();
        args.removeAllElements();

        int p = 0;
        int q;

        // Each record has six fields; isSubPage skips one more leading field. Example:
        // "7|Mug|120|pts|A mug|mug^" gives id 7, name Mug, price 120, unit pts, description "A
        // mug" and image "mug". Every record needs all its separators, or indexOf returns -1 and
        // substring throws.
        while ((q = record.indexOf("|", p)) != -1) {

            if (isSubPage) {
                // Skip a leading field.
                p = q + 1;
                q = record.indexOf("|", p);
            }

            String id = record.substring(p, q);

            p = q + 1;
            q = record.indexOf("|", p);
            String name = record.substring(p, q);

            p = q + 1;
            q = record.indexOf("|", p);
            String price = record.substring(p, q);

            p = q + 1;
            q = record.indexOf("|", p);
            String unit = record.substring(p, q);

            p = q + 1;
            q = record.indexOf("|", p);
            String description = record.substring(p, q);

            p = q + 1;
            q = record.indexOf("^", p);
            String image = record.substring(p, q);

            p = q + 1;
            option.addElement(name);
            list.addElement(ITEM_MARK);
            // The row argument {id, unit, description, image, price} is read by index in
            // pushSubPage and openAction.
            args.addElement(new Object[]{id, unit, description, image, price});

        }

        // Only the last data page ends with a back row; earlier pages end where the next one will
        // continue.
        if (page == pageCount) {
            option.addElement(Texts.back);
            list.addElement(NO_TARGET);
            args.addElement(new Integer(-1));
        }

        String[] label = new String[option.size()];
        Object[] list_w = new Object[list.size()];
        Object[] args_w = new Object[args.size()];

        int i;
        for (i = 0; i < option.size(); i++) {
            label[i] = (String) option.elementAt(i);
            list_w[i] = list.elementAt(i);
            args_w[i] = args.elementAt(i);
        }

        PAGE_STACK[PAGE_DEPTH] = buildSimplePage(pageTitle, null, label, list_w, args_w);

        // With data pages still to load, the screen at length - 2 carries pagingMode in viewX, and
        // moving right from it requests the next page (2 category, 3 search).
        if (page < pageCount) {
            int length = PAGE_STACK[PAGE_DEPTH].length;

            PAGE_STACK[PAGE_DEPTH][length - 2].viewX = pagingMode;

            String[] labels2 = PAGE_STACK[PAGE_DEPTH][0].labels;

            // Estimate the screen count of the pages not loaded yet.
            int count = label.length;
            // count is the number of rows in the records loaded so far, without a back row.
            // per averages it over the loaded data pages, perPage is the one-line
            // rows a screen holds, and the estimate is at least one screen per data page left.
            // Example: count 6 after 2 pages gives per 3; perPage 12 and 3 pages left give 20 / 12
            // = 1, raised to 3.
            int per = count / page;
            int perPage = (CONTENT_HEIGHT - 4 - labels2.length * LINE_HEIGHT) / (LINE_HEIGHT + 2);
            int remain = pageCount - page;
            int pages = (per * remain + perPage - 1) / perPage;

            if (pages < remain)
                pages = remain;

            int size2 = pages + length;

            for (i = 0; i < length; i++) {
                // frame makes paint size the side position marker for the estimated total instead
                // of the screens built so far.
                PAGE_STACK[PAGE_DEPTH][i].labels[labels2.length - 1] = Texts.listPagePrefix + (i + 1) + Texts.pageSeparator + size2;
                PAGE_STACK[PAGE_DEPTH][i].frame = size2;
            }

        }

        // cursorX and cursorY keep the balance and filter flag at build time; update rebuilds the
        // listing when either has changed. target keeps the page key for the search form.
        PAGE_STACK[PAGE_DEPTH][0].viewY = 2;
        PAGE_STACK[PAGE_DEPTH][0].cursorX = PrizeClient.bling;
        PAGE_STACK[PAGE_DEPTH][0].cursorY = SETTINGS[1];
        PAGE_STACK[PAGE_DEPTH][0].target = pageKey;

    }

    /**
     * Wraps text into lines of at most {@code width} characters; character 0x13 forces a new line.
     */
    public static String[] wrapText(String text, int width) {
        // Short text without a forced break is returned as a single line.
        if (text.length() <= width && text.indexOf(19) == -1) {
            return new String[]{text};
        }
        Vector lines = WRAP_LINES;
        lines.removeAllElements();
        int length = text.length();
        String line = "";
        lines.addElement("");
        int pos = 0;
        while (pos < length) {
            // Skips spaces and control characters, but stops at 0x13, which starts a new line.
            for (; pos < length && (text.charAt(pos) == ' ' || text.charAt(pos) < ' ') && text.charAt(pos) != '\u0013'; pos++) {
            }
            if (pos < length && text.charAt(pos) == '\u0013') {
                line = "";
                lines.addElement("");
                pos++;
                continue;
            }
            int start = pos;
            // A word runs to the next space or control character.
            for (; pos < length && text.charAt(pos) >= ' ' && text.charAt(pos) != ' '; pos++) {
            }
            if (pos <= length && pos - start > 0) {
                String word = text.substring(start, pos);
                // The word does not fit on the current line: pieces of exactly width characters go
                // on new lines, and the rest starts a new line. Example: width 5 turns "hello
                // world" into "hello" and "world".
                if (line.length() != 0 && line.length() + word.length() + 1 > width) {
                    for (; word.length() > width; word = word.substring(width)) {
                        lines.addElement(word.substring(0, width));
                    }
                    line = word;
                    lines.addElement(word);
                    continue;
                }
                // On an empty line, long words are cut the same way, the first piece filling the
                // current last line. Example: width 5 turns "abcdefgh" into "abcde" and "fgh".
                if (line.length() == 0) {
                    for (; word.length() > width; word = word.substring(width)) {
                        lines.setElementAt(word.substring(0, width), lines.size() - 1);
                        lines.addElement("");
                    }
                    line = word;
                    lines.setElementAt(word, lines.size() - 1);
                    continue;
                }
                line = line + " " + word;
                lines.setElementAt(line, lines.size() - 1);
            }
        }
        int size = lines.size();
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    public static String joinLines(String[] lines) {
        // Rebuilds a row label from its wrapped lines with single spaces; wrapText strips the
        // spaces at the cuts, so one space is put back.
        String text = lines[0];
        for (int i = 1; i < lines.length; i++) {
            text = text + " " + lines[i];
        }
        return text;
    }

    /**
     * Text of the selected row on the page at {@code depth}.
     */
    static String currentLabel(int depth) {
        // depth is often below PAGE_DEPTH: deeper pages take their title from the row that opened
        // them, so that level's selection must still be in place.
        UiState state = PAGE_STACK[depth][PAGE_SELECTED_COL[depth]];
        return joinLines(state.table[PAGE_SELECTED_ROW[depth]]);
    }

    /**
     * Argument of the selected row on the page at {@code depth}.
     */
    static Object currentValue(int depth) {
        UiState state = PAGE_STACK[depth][PAGE_SELECTED_COL[depth]];
        return state.extraItems[PAGE_SELECTED_ROW[depth]];
    }

    static void showError(int status) {
        // Replaces the current level with an error page. At depth 0 its only row leaves the
        // browser, elsewhere it pops one level.
        PAGE_STACK[PAGE_DEPTH] = buildSimplePage(Texts.errorTitle + " " + status,
                new String[]{PrizeClient.errorText(status)},
                new String[]{PAGE_DEPTH == 0 ? Texts.exit : Texts.back},
                new Object[]{PAGE_DEPTH == 0 ? ACTION_EXIT : NO_TARGET}, new Object[]{new Integer(-1)});
        SCREEN_STATE = 3;
    }

    /**
     * Shows an error page that also offers to retry.
     */
    static void showMessage(int status) {
        // Retry (ACTION_CONFIRM) waits in state 2 again with the level's PAGE_ACTIONS unchanged,
        // so the answer is handled like the first one.
        PAGE_STACK[PAGE_DEPTH] = buildSimplePage(Texts.errorTitle + " " + status,
                new String[]{PrizeClient.errorText(status)},
                new String[]{Texts.retry, PAGE_DEPTH == 0 ? Texts.exit : Texts.back},
                new Object[]{ACTION_CONFIRM, PAGE_DEPTH == 0 ? ACTION_EXIT : NO_TARGET},
                new Object[]{null, new Integer(-1)});
        SCREEN_STATE = 3;
    }

    /**
     * Splits the client's pipe-separated profile fields into five values.
     */
    static String[] parseRecordFields() {
        String[] fields = {"", "", "", "", ""};
        String address = PrizeClient.address;
        int count = 0;
        for (int i = 0; i < address.length(); i++) {
            if (address.charAt(i) == '|') {
                count++;
            }
        }
        // Only 3 or 4 separators are accepted. Four fill all five fields; with three, the '|'
        // appended below still closes the fourth part, and the fifth field stays empty. Example:
        // "a|b|c|d" gives a, b, c, d and "". Any other count gives five empty fields.
        if (count == 3 || count == 4) {
            int start = 0;
            String text = address + "|";
            for (int i = 0; i < 5; i++) {
                int end = text.indexOf('|', start);
                if (end == -1) {
                    return fields;
                }
                fields[i] = text.substring(start, end);
                start = end + 1;
            }
        }
        return fields;
    }

    /**
     * Sends the changed profile fields, or goes back when nothing changed.
     */
    static void setupOptionsApply() {
        String name = null;
        String zipCode = null;
        String optIn = null;
        String address = null;
        String email = null;
        // Each value is sent only when it differs from the client's copy; null means unchanged.
        if (!PrizeClient.userName.equals(EDIT_FIELDS[0])) {
            name = EDIT_FIELDS[0];
        }
        if (!PrizeClient.zipCode.equals(EDIT_FIELDS[5])) {
            zipCode = EDIT_FIELDS[5];
        }
        if (!PrizeClient.optIn.equals(EDIT_FIELDS[8])) {
            optIn = EDIT_FIELDS[8];
        }
        if (!PrizeClient.email.equals(EDIT_FIELDS[7])) {
            email = EDIT_FIELDS[7];
        }
        // The address parts are joined in the order parseRecordFields splits them (fields 1 to 4,
        // then 6). When all are empty no address is sent.
        if (EDIT_FIELDS[1].length() > 0 || EDIT_FIELDS[2].length() > 0 || EDIT_FIELDS[3].length() > 0
                || EDIT_FIELDS[4].length() > 0 || EDIT_FIELDS[6].length() > 0) {
            String joined = EDIT_FIELDS[1] + "|" + EDIT_FIELDS[2] + "|" + EDIT_FIELDS[3] + "|" + EDIT_FIELDS[4] + "|"
                    + EDIT_FIELDS[6];
            if (!PrizeClient.address.equals(joined)) {
                address = joined;
            }
        }
        // Nothing changed: pop the edit list and keep browsing.
        if (name == null && zipCode == null && optIn == null && address == null && email == null) {
            PAGE_DEPTH--;
            NEEDS_REPAINT = true;
            SCREEN_STATE = 3;
            return;
        }
        PrizeClient.submitProfile(name, zipCode, optIn, address, email);
        showTitle(Texts.saving);
        // ACTION_HOME makes state 2 wait for the save result. On success state 0 rebuilds the
        // profile page from depth 0; on failure a page offers to go back.
        PAGE_ACTIONS[PAGE_DEPTH] = ACTION_HOME;
        SCREEN_STATE = 2;
    }

    /**
     * Parses a pipe-terminated list of numbers.
     */
    static long[] parseLongs(String text) {
        // Text after the last '|' is ignored, and an empty part makes Long.parseLong throw.
        // Example: "12|34|" gives {12, 34}.
        if (text == null) {
            return new long[0];
        }
        Vector parts = WRAP_LINES;
        parts.removeAllElements();
        int end;
        for (int start = 0; (end = text.indexOf("|", start)) != -1; start = end + 1) {
            parts.addElement(text.substring(start, end));
        }
        long[] values = new long[parts.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Long.parseLong((String) parts.elementAt(i));
        }
        return values;
    }

    /**
     * Opens the detail page of the selected reward row.
     */
    static void pushSubPage() {
        UiState state = PAGE_STACK[PAGE_DEPTH][PAGE_SELECTED_COL[PAGE_DEPTH]];
        int row = PAGE_SELECTED_ROW[PAGE_DEPTH];
        String title = currentLabel(PAGE_DEPTH);
        Object[] record = (Object[]) state.extraItems[row];
        String unit = (String) record[1];
        String description = (String) record[2];
        String image = (String) record[3];
        String price = (String) record[4];
        String[] lines = {description, "", Texts.pricePrefix + price + unit};
        String[] rows = {Texts.redeem, Texts.cancel};
        Object[] actions = {ACTION_LOAD, NO_TARGET};
        Object[] args = {record, new Integer(-1)};
        // The image name gets the suffix of the chosen size. A blank name or the no-image setting
        // leaves the page without an image.
        if (image != null) {
            if (image.trim().length() != 0 && SETTINGS[2] != 2) {
                image = image + IMAGE_SUFFIXES[SETTINGS[2]];
            } else {
                image = null;
            }
        }
        UiState[] pages = PAGE_STACK[PAGE_DEPTH];
        int column = PAGE_SELECTED_COL[PAGE_DEPTH];
        // A previous reward exists unless this is the first row of the first screen.
        boolean hasPrevious = row > 0 || column > 0;
        boolean hasNext = true;
        // There is no next reward when no further data page can load (viewX 0) and the selection
        // is on one of the last two rows of the last screen, the back row being last. The same
        // holds when the only thing after this row is a final screen with just the back row.
        if (column == pages.length - 1 && pages[column].viewX == 0) {
            if (PAGE_SELECTED_ROW[PAGE_DEPTH] >= pages[pages.length - 1].table.length - 2) {
                hasNext = false;
            }
        } else if (column + 2 == pages.length && PAGE_SELECTED_ROW[PAGE_DEPTH] == pages[pages.length - 2].table.length - 1
                && pages[pages.length - 1].table.length == 1 && pages[pages.length - 1].sourceItems[0] == NO_TARGET) {
            hasNext = false;
        }
        // The detail page is pushed above the listing, so back returns to the listing with its
        // selection.
        PAGE_DEPTH++;
        PAGE_STACK[PAGE_DEPTH] = buildPage(title, image, lines, rows, actions, args, false);
        PAGE_STACK[PAGE_DEPTH][0].viewY = 5;
        // target keeps the record for the redeem menu entry (command 32).
        PAGE_STACK[PAGE_DEPTH][0].target = record;
        for (int i = 0; i < PAGE_STACK[PAGE_DEPTH].length; i++) {
            PAGE_STACK[PAGE_DEPTH][i].enabled = hasPrevious;
            PAGE_STACK[PAGE_DEPTH][i].active = hasNext;
        }
    }

    /**
     * Opens the confirmation page for a reward record.
     */
    static void openAction(Object target) {
        // The title is the row selected one level below, i.e. the reward row of the listing.
        String title = currentLabel(PAGE_DEPTH - 1);
        Object[] record = (Object[]) target;
        String id = (String) record[0];
        String unit = (String) record[1];
        String price = (String) record[4];
        // When the price starts with the bling sign, the text first shows the current balance.
        String[] lines = {(price.length() > 0 && price.charAt(0) == '\u00b8'
                ? Texts.confirmBalance + '\u00b8' + PrizeClient.bling : "")
                + Texts.confirmItem + title + Texts.confirmPrice + price + unit + Texts.confirmQuestion};
        String[] rows = {Texts.confirm, Texts.dismiss};
        Object[] actions = {ACTION_EDIT, NO_TARGET};
        // The id goes to ACTION_EDIT, which makes it the page key of the requestLoad call.
        Object[] args = {id, new Integer(-1)};
        PAGE_DEPTH++;
        PAGE_STACK[PAGE_DEPTH] = buildPage(title, null, lines, rows, actions, args, false);
    }

    /**
     * Advances the state machine by one tick and applies {@code keyCode}.
     *
     * @return false when the browser is left.
     */
    public static boolean update(int keyCode) {
        int i;

        NOW_MILLIS = System.currentTimeMillis();
        // A multi-tap cycle ends after one second without a key, or when the clock went backwards.
        // SCROLL_RESET repaints so that the cursor moves after the finished character.
        if (TEXT_PENDING && (NOW_MILLIS < LAST_KEY_MILLIS || ((NOW_MILLIS - LAST_KEY_MILLIS) > 1000L))) {
            TEXT_PENDING = false;
            SCROLL_RESET = true;
        }

        // The state branches run in order, so one tick can pass through several: 0, then 1, then 2
        // sends the request and checks its answer at once.
        if (SCREEN_STATE == 0) {

            PAGE_DEPTH = 0;
            PENDING_COMMAND = -1;
            PENDING_PUSH = false;

            // Rewards mode starts at the category root; a null page makes state 1 show the loading
            // page and build the list.
            if (MENU_MODE == 0) {
                PAGE_KEYS[PAGE_DEPTH] = "top";
                PAGE_ACTIONS[PAGE_DEPTH] = TOP_MENU;
                PAGE_STACK[PAGE_DEPTH] = null;
                SCREEN_STATE = 1;

            } else if (MENU_MODE == 1) {
                // The profile is loaded once; later starts reuse the client's copy, and state 5
                // builds the page right away.
                if (!PrizeClient.profileSaved) {
                    PrizeClient.loadProfile();
                    showTitle(Texts.loadingProfile);
                }
                SCREEN_STATE = 5;

            } else if (MENU_MODE == 2) {
                if (PrizeClient.offlineMode || PrizeClient.profileSaved) {
                    SCREEN_STATE = 8;
                } else {
                    PrizeClient.loadProfile();
                    showTitle(Texts.loadingProfile);
                    SCREEN_STATE = 5;
                }
            }
        }

        if (SCREEN_STATE == 5) {

            // status 0 means the last request succeeded, a positive value is an error code, and a
            // negative one means it is still running.
            if (PrizeClient.offlineMode || PrizeClient.status == 0) {

                if (MENU_MODE == 1) {
                    String[] s = parseRecordFields();

                    String[] field = {
                            PrizeClient.userName,
                            s[0],
                            s[1],
                            s[2],
                            s[3],
                            PrizeClient.zipCode,
                            s[4],
                            PrizeClient.email,
                            PrizeClient.optIn
                    };

                    EDIT_FIELDS = field;

                    // Session, tokens and balance are shown but cannot be edited; the edit list
                    // maps field indices straight to EDIT_FIELDS.
                    String[] options = {
                            MENU_LABELS[0] + ": " + EDIT_FIELDS[0],
                            Texts.sessionPrefix + PrizeClient.session,
                            Texts.tokensPrefix + '\u00b7' + PrizeClient.tokens,
                            Texts.blingPrefix + '\u00b8' + PrizeClient.bling,
                            MENU_LABELS[1] + ": " + EDIT_FIELDS[1],
                            MENU_LABELS[2] + ": " + EDIT_FIELDS[2],
                            MENU_LABELS[3] + ": " + EDIT_FIELDS[3],
                            MENU_LABELS[4] + ": " + EDIT_FIELDS[4],
                            MENU_LABELS[5] + ": " + EDIT_FIELDS[5],
                            MENU_LABELS[6] + ": " + EDIT_FIELDS[6],
                            MENU_LABELS[7] + ": " + EDIT_FIELDS[7],
                            MENU_LABELS[8] + ": " + EDIT_FIELDS[8]
                    };

                    String[] commands = IS_SMALL_DEVICE ? new String[]{Texts.back, Texts.edit} : new String[]{Texts.leave, Texts.edit, Texts.about};

                    Object[] actions = IS_SMALL_DEVICE ? new Object[]{ACTION_RESUME, ACTION_ADD} : new Object[]{ACTION_EXIT, ACTION_ADD, ACTION_QUIT};

                    Object[] targets = new Object[]{null, null, null};

                    PAGE_STACK[PAGE_DEPTH] = buildPage(TITLE_SUB, null, options, commands, actions, targets, true);

                    SCREEN_STATE = 3;

                } else {
                    // Phone mode: the default note is built from the user name, then state 8
                    // starts the flow.
                    EDIT_SUMMARY = Texts.notePrefixDefault + PrizeClient.userName + Texts.noteSuffixDefault;
                    SCREEN_STATE = 8;
                }

            } else if (PrizeClient.status > 0) {
                showError(PrizeClient.status);
            } else {
                checkPendingUrl();
            }
        }

        if (SCREEN_STATE == 8) {
            // The phone flow starts with an ACTION_NOTE level; state 1 sends no request for it,
            // and state 2 builds the page from PrizeClient.dialogText.
            PAGE_KEYS[PAGE_DEPTH] = "n/a";
            PAGE_ACTIONS[PAGE_DEPTH] = ACTION_NOTE;
            PAGE_STACK[PAGE_DEPTH] = null;
            SCREEN_STATE = 1;
        }

        if (SCREEN_STATE == 1) {

            // The loading page is shown before sending, so it appears even when the answer is
            // ready on this tick.
            showTitle(Texts.loading);

            String key = (String) PAGE_KEYS[PAGE_DEPTH];
            Object action = PAGE_ACTIONS[PAGE_DEPTH];

            if (action == TOP_MENU) {
                // Categories are fetched once; with OPTION_ROWS filled, state 2 builds the list
                // from them.
                if (OPTION_ROWS.size() == 0) {
                    PrizeClient.requestHistory();
                }

            } else if (action != ACTION_NOTE) {
                if (action == ACTION_ORDER) {
                    PrizeClient.requestSearch(EDIT_TITLE, EDIT_SUMMARY);

                } else if (action == PAGE_LIST) {
                    SUB_INDEX = 0;
                    // Page size and filter come from SETTINGS.
                    PrizeClient.requestCategory(key, PAGE_SIZES[SETTINGS[0]], SETTINGS[1] == 1);

                } else if (action == ACTION_NEXT_PAGE) {
                    // The search text is the text typed into the form one level below.
                    String perk = PAGE_STACK[PAGE_DEPTH - 1][0].hint;
                    ITEM_INDEX = 0;
                    PrizeClient.requestItem(key, perk, PAGE_SIZES[SETTINGS[0]], SETTINGS[1] == 1);

                } else if (action == ACTION_PAGE_NEXT) {
                    // SUB_INDEX data pages are loaded, so the id at SUB_INDEX - 1 requests the
                    // next one; there is one id per further page.
                    PrizeClient.requestOffer(SUB_RECORD_IDS[SUB_INDEX - 1]);

                } else if (action == ACTION_SUB_NEXT) {
                    PrizeClient.requestRedeem(ITEM_RECORD_IDS[ITEM_INDEX - 1]);

                } else if (action == ACTION_LOAD) {
                    PrizeClient.requestImageSrc(key);
                }
            }

            SCREEN_STATE = 2;
        }

        if (SCREEN_STATE == 2) {

            Object action = PAGE_ACTIONS[PAGE_DEPTH];

            // Without dialog text only a back row is offered; with it the user can go on to enter
            // a phone number.
            if (action == ACTION_NOTE) {
                if (PrizeClient.dialogText != null) {
                    PAGE_STACK[PAGE_DEPTH] = buildSimplePage(RETURN_TITLE, new String[]{PrizeClient.dialogText}, new String[]{Texts.enterPhone, Texts.cancel}, new Object[]{ACTION_PHOTO, ACTION_OK}, new Object[]{null, null});
                } else {
                    PAGE_STACK[PAGE_DEPTH] = buildSimplePage(RETURN_TITLE, new String[]{Texts.dialogEmpty}, new String[]{Texts.back}, new Object[]{ACTION_OK}, new Object[]{null});
                }

                SCREEN_STATE = 3;

            } else if (action == ACTION_ORDER) {
                if (PrizeClient.status == 0) {
                    PAGE_STACK[PAGE_DEPTH] = buildSimplePage(RETURN_TITLE, new String[]{PrizeClient.errorMessage}, new String[]{Texts.done}, new Object[]{ACTION_OK}, new Object[]{null});
                    SCREEN_STATE = 3;

                } else if (PrizeClient.status > 0) {
                    showError(PrizeClient.status);
                } else {
                    checkPendingUrl();
                }

            } else if (action == ACTION_LOAD) {
                if (PrizeClient.status == 0) {

                    String title;
                    String[] mainBody;
                    String[] option;
                    Object[] action2;
                    Object[] target;

                    // Without a link the result text gets a row going back two levels, past the
                    // result to the listing, titled with the listing row.
                    if (PrizeClient.imageSrc == null) {

                        title = currentLabel(PAGE_DEPTH - 2);
                        mainBody = new String[]{PrizeClient.banner};
                        option = new String[]{Texts.backToList};
                        action2 = new Object[]{NO_TARGET};
                        target = new Object[]{new Integer(-2)};

                        PAGE_STACK[PAGE_DEPTH] = buildSimplePage(title, mainBody, option, action2, target);

                        SCREEN_STATE = 3;

                    } else {

                        // The server returned a link; offer to open it.
                        IS_ERROR = true;
                        // IS_ERROR hides back and blocks the back key until the link has been
                        // tried; layout mode 0 also hides the softkey hint line.
                        setLayoutMode(0);

                        title = currentLabel(PAGE_DEPTH - 2);
                        mainBody = new String[]{PrizeClient.banner + '\u0013' + Texts.openLinkPrompt};
                        option = new String[]{Texts.proceed};
                        action2 = new Object[]{ACTION_CALL};
                        target = new Object[]{PrizeClient.imageSrc};
                    }

                    PAGE_STACK[PAGE_DEPTH] = buildSimplePage(title, mainBody, option, action2, target);

                    SCREEN_STATE = 3;

                } else if (PrizeClient.status > 0) {
                    showMessage(PrizeClient.status);
                } else {
                    checkPendingUrl();
                }

            } else if (action == TOP_MENU) {

                if (OPTION_ROWS.size() == 0) {
                    if (PrizeClient.status == 0) {

                        // Rows of the form id|name|unused|parent^
                        String list = PrizeClient.title;
                        int start = 0;
                        int end;

                        while ((end = list.indexOf("|", start)) != -1) {
                            String[] s = new String[3];
                            s[0] = list.substring(start, end);

                            int nameStart = end + 1;
                            int nameEnd = list.indexOf("|", nameStart);
                            s[1] = list.substring(nameStart, nameEnd);

                            int parentStart = list.indexOf("|", nameEnd + 1) + 1;
                            int parentEnd = list.indexOf("^", parentStart);
                            if (parentEnd == -1) {
                                parentEnd = list.length();
                            }
                            s[2] = list.substring(parentStart, parentEnd);

                            start = parentEnd + 1;
                            OPTION_ROWS.addElement(s);
                        }

                    } else if (PrizeClient.status > 0) {
                        showError(PrizeClient.status);
                    } else {
                        checkPendingUrl();
                    }
                }

                // Also reached when the rows are cached, so opening a sub-category needs no
                // request.
                if (OPTION_ROWS.size() > 0) {

                    setupOptions(PAGE_DEPTH == 0 ? TITLE_MAIN : currentLabel(PAGE_DEPTH - 1), (String) PAGE_KEYS[PAGE_DEPTH]);

                    SCREEN_STATE = 3;
                }

            } else if (action == PAGE_LIST) {

                if (PrizeClient.status == 0) {

                    String title = currentLabel(PAGE_DEPTH - 1);
                    String header = (String) PAGE_KEYS[PAGE_DEPTH];

                    // The first data page came with this answer; SUB_INDEX counts the loaded
                    // pages.
                    SUB_INDEX = 1;

                    SUB_RECORD_IDS = parseLongs(PrizeClient.categoryId);

                    SUB_RECORD_TEXT = PrizeClient.categoryName;

                    // pageCount is the ids plus one, since the first page needs no id; pagingMode
                    // 2 marks category paging.
                    buildRecordList(title, header, SUB_RECORD_TEXT, false, 1, SUB_RECORD_IDS.length + 1, 2);

                    SCREEN_STATE = 3;
                } else if (PrizeClient.status == 610) {
                    String title = currentLabel(PAGE_DEPTH - 1);
                    String[] p = (SETTINGS[1] == 1 ? new String[]{Texts.noAffordableItems} : null);

                    String[] n = {Texts.back};

                    Object[] a = {NO_TARGET};

                    Object[] t = {new Integer(-1)};

                    PAGE_STACK[PAGE_DEPTH] = buildSimplePage(title, p, n, a, t);

                    SCREEN_STATE = 3;

                } else if (PrizeClient.status > 0) {
                    showError(PrizeClient.status);
                } else {
                    checkPendingUrl();
                }

            } else if (action == ACTION_PAGE_NEXT) {

                if (PrizeClient.status == 0) {

                    String title = currentLabel(PAGE_DEPTH - 1);
                    String header = (String) PAGE_KEYS[PAGE_DEPTH];
                    // PAGE_ARGS holds the screen to land on: the one after the screen the user
                    // moved right from.
                    int whence = Integer.parseInt((String) PAGE_ARGS[PAGE_DEPTH]);
                    SUB_INDEX++;

                    // The new records are appended, and the listing is rebuilt from all records
                    // loaded so far.
                    SUB_RECORD_TEXT += PrizeClient.detail;

                    buildRecordList(title, header, SUB_RECORD_TEXT, false, SUB_INDEX, SUB_RECORD_IDS.length + 1, 2);

                    PAGE_SELECTED_COL[PAGE_DEPTH] = whence;
                    PAGE_SELECTED_ROW[PAGE_DEPTH] = 0;

                    // A reward step that ran off the loaded screens goes on here, opening the
                    // detail page of the first new row.
                    if (PENDING_PUSH) {
                        pushSubPage();
                        PENDING_PUSH = false;
                    }

                    SCREEN_STATE = 3;

                } else if (PrizeClient.status > 0) {
                    PENDING_PUSH = false;

                    showError(PrizeClient.status);
                } else {
                    checkPendingUrl();
                }

            } else if (action == ACTION_NEXT_PAGE) {
                if (PrizeClient.status == 0) {
                    // Search results are titled with the row three levels down, below the listing
                    // and the search form, i.e. the category.
                    String title = currentLabel(PAGE_DEPTH - 3);
                    String key = (String) PAGE_KEYS[PAGE_DEPTH];

                    ITEM_INDEX = 1;

                    ITEM_RECORD_IDS = parseLongs(PrizeClient.itemId);

                    ITEM_RECORD_TEXT = PrizeClient.itemName;

                    // pagingMode 3 marks search paging.
                    buildRecordList(title, key, ITEM_RECORD_TEXT, false, 1, ITEM_RECORD_IDS.length + 1, 3);

                    SCREEN_STATE = 3;
                } else if (PrizeClient.status == 610) {
                    String title = currentLabel(PAGE_DEPTH - 3);

                    String[] p = new String[]{Texts.noItems};

                    String[] n = new String[]{Texts.back};

                    Object[] a = new Object[]{NO_TARGET};

                    Object[] t = new Object[]{new Integer(-1)};

                    PAGE_STACK[PAGE_DEPTH] = buildSimplePage(title, p, n, a, t);

                    SCREEN_STATE = 3;

                } else if (PrizeClient.status > 0) {
                    showError(PrizeClient.status);
                } else {
                    checkPendingUrl();
                }

            } else if (action == ACTION_SUB_NEXT) {
                if (PrizeClient.status == 0) {

                    String title = currentLabel(PAGE_DEPTH - 3);
                    String header = (String) PAGE_KEYS[PAGE_DEPTH];
                    int whence = Integer.parseInt((String) PAGE_ARGS[PAGE_DEPTH]);

                    ITEM_INDEX++;

                    ITEM_RECORD_TEXT += PrizeClient.info;

                    buildRecordList(title, header, ITEM_RECORD_TEXT, false, ITEM_INDEX, ITEM_RECORD_IDS.length + 1, 3);

                    PAGE_SELECTED_COL[PAGE_DEPTH] = whence;

                    PAGE_SELECTED_ROW[PAGE_DEPTH] = 0;

                    if (PENDING_PUSH) {
                        pushSubPage();
                        PENDING_PUSH = false;
                    }

                    SCREEN_STATE = 3;

                } else if (PrizeClient.status > 0) {
                    PENDING_PUSH = false;

                    showError(PrizeClient.status);
                } else {
                    checkPendingUrl();
                }

            } else if (action == ACTION_HOME) {

                if (PrizeClient.status == 0) {

                    // A successful save restarts the mode in state 0, which rebuilds the profile
                    // page.
                    PAGE_STACK[PAGE_DEPTH] = null;
                    SCREEN_STATE = 0;

                } else if (PrizeClient.status > 0) {
                    // A failed save shows a page whose row goes back one level.
                    PAGE_STACK[PAGE_DEPTH] = buildSimplePage(Texts.saveFailedTitle, new String[]{Texts.saveFailedText}, new String[]{Texts.proceed}, new Object[]{NO_TARGET}, new Object[]{new Integer(-1)});

                    SCREEN_STATE = 3;
                } else {
                    checkPendingUrl();
                }
            }
        }

        if (SCREEN_STATE == 6) {

            // Rebuilt each time state 6 runs, so a value just chosen through PICK_VALUE shows at
            // once.
            String[] options = new String[3];
            String[] commands = new String[4];
            Object[] actions = new Object[4];
            Object[] targets = new Object[4];

            for (i = 0; i < 3; i++) {

                options[i] = OPTION_LABELS[i] + ": " + OPTION_VALUES[i][SETTINGS[i]];

                commands[i] = Texts.edit + " " + OPTION_LABELS[i];

                actions[i] = PICK_INDEX;

                targets[i] = new Integer(i);

            }

            commands[3] = Texts.back;

            actions[3] = NO_TARGET;

            targets[3] = new Integer(-1);

            PAGE_STACK[PAGE_DEPTH] = buildSimplePage(Texts.settingsTitle, options, commands, actions, targets);

            PAGE_STACK[PAGE_DEPTH][0].viewY = 3;

            SCREEN_STATE = 3;
        }

        // Softkey menu open.
        if (SCREEN_STATE == 7) {

            // The closing animation runs two ticks; then the labels come back and state 3 runs any
            // PENDING_COMMAND on the same tick.
            if (ANIM_STEP != 0) {

                NEEDS_REPAINT = true;

                if (++ANIM_STEP >= 3) {
                    ANIM_STEP = 0;

                    LAYOUT_MODE = 1;

                    setTitles(SAVED_LEFT, SAVED_RIGHT);

                    SCREEN_STATE = 3;
                }

            } else {

                // Select remembers the command bit of the entry; select, menu or back then start
                // closing the menu.
                if (keyCode == 6) {
                    PENDING_COMMAND = SOFTKEY_BITS[SOFTKEY_INDEX];
                }

                if (keyCode != 8 && keyCode != 5 && PENDING_COMMAND == -1) {

                    if (keyCode == 4) {

                        if (SOFTKEY_INDEX + 1 < SOFTKEY_COUNT) {
                            SOFTKEY_INDEX++;
                            HINT_DIRTY = true;
                        }

                    } else if (keyCode == 3 && SOFTKEY_INDEX > 0) {
                        SOFTKEY_INDEX--;
                        HINT_DIRTY = true;
                    }

                } else {
                    NEEDS_REPAINT = true;

                    setTitles("", "");

                    ANIM_STEP = 1;
                }
            }
        }

        if (SCREEN_STATE == 3) {

            // The opening animation runs two ticks, then the menu is fully open in state 7 with
            // the first entry highlighted.
            if (ANIM_STEP != 0) {

                HINT_DIRTY = true;

                if (++ANIM_STEP >= 3) {

                    NEEDS_REPAINT = true;
                    ANIM_STEP = 0;

                    LAYOUT_MODE = 2;

                    SOFTKEY_INDEX = 0;

                    setTitles(Texts.close, Texts.select);

                    SCREEN_STATE = 7;
                }

            } else if (PENDING_COMMAND != -1) {

                int cmd = PENDING_COMMAND;
                PENDING_COMMAND = -1;

                // Exit drops any saved browse state and leaves the browser.
                if (cmd == 1) {
                    SAVED_PAGE_DEPTH_MARK = -1;

                    PAGE_DEPTH = 0;
                    SCREEN_STATE = 4;

                    return false;
                }
                // Home returns to the first level without reloading it.
                if (cmd == 2) {
                    NEEDS_REPAINT = true;
                    PAGE_DEPTH = 0;
                    refreshHeader();
                    return true;
                }
                // Profile mode: the rewards browse state is saved, then profile mode starts with
                // fresh page arrays.
                if (cmd == 4) {
                    swapState(true);
                    enterScreen(1);
                    return true;
                }
                // Return restores the saved browse state; when nothing was saved, rewards mode
                // restarts at its root.
                if (cmd == 64) {
                    if (swapState(false)) {
                        refreshHeader();
                        return true;
                    }

                    enterScreen(0);

                    return true;
                }
                // Settings is pushed as a new level, built by state 6 on the next tick.
                if (cmd == 8) {

                    PAGE_DEPTH++;

                    PAGE_STACK[PAGE_DEPTH] = null;

                    SCREEN_STATE = 6;

                    setLayoutMode(0);
                    return true;
                }
                if (cmd == 16) {

                    // Pushes a search form for the current listing; its search row carries the
                    // listing's key in target to ACTION_NEXT_PAGE. The form needs at least 2 and
                    // allows at most 10 characters.
                    String title = currentLabel(PAGE_DEPTH - 1);

                    PAGE_DEPTH++;

                    String[] options = new String[2];
                    options[0] = Texts.searchHint1;
                    options[1] = Texts.searchHint2;

                    String[] commands = {Texts.search, Texts.dismiss};

                    Object[] actions = {ACTION_NEXT_PAGE, NO_TARGET};

                    Object[] targets = {PAGE_STACK[PAGE_DEPTH - 1][0].target, new Integer(-1)};

                    PAGE_STACK[PAGE_DEPTH] = buildFormPage(title, options, 2, PAD_LABELS_A, "", 2, 10, commands, actions, targets);

                    PAGE_STACK[PAGE_DEPTH][0].viewY = 4;

                    return true;
                }
                if (cmd == 32) {
                    // Redeem from a detail page opens the same confirmation as the redeem row.
                    openAction(PAGE_STACK[PAGE_DEPTH][0].target);

                    return true;
                }
                if (cmd == 128) {
                    // The menu route clears SOFTKEY_DONE after enterScreen, so done and back at
                    // the end lead back to profile mode instead of leaving.
                    enterScreen(2);

                    SOFTKEY_DONE = 0;

                    return true;
                }
            }

            UiState state = PAGE_STACK[PAGE_DEPTH][PAGE_SELECTED_COL[PAGE_DEPTH]];
            int pageType = PAGE_STACK[PAGE_DEPTH][0].viewY;

            int dx = 0;
            int dy = 0;

            // When the client's image key matches, the screen takes the loaded image or the
            // failure placeholder. NEEDS_REPAINT is set on every tick while the image is pending,
            // which keeps the loading icon blinking.
            if (state.icon == null && state.caption != null) {
                if (state.caption.equals(PrizeClient.imageKey)) {
                    state.icon = (PrizeClient.image != null ? PrizeClient.image : RADIO_ON_IMAGE);
                }
                NEEDS_REPAINT = true;
            }

            // Reload a listing whose filter or balance changed since it was built.
            if (pageType == 2 && (PAGE_STACK[PAGE_DEPTH][0].cursorY != SETTINGS[1] || (PAGE_STACK[PAGE_DEPTH][0].cursorX != PrizeClient.bling && SETTINGS[1] == 1))) {
                if (PAGE_ACTIONS[PAGE_DEPTH] == ACTION_PAGE_NEXT) {
                    PAGE_ACTIONS[PAGE_DEPTH] = PAGE_LIST;
                } else if (PAGE_ACTIONS[PAGE_DEPTH] == ACTION_SUB_NEXT) {
                    PAGE_ACTIONS[PAGE_DEPTH] = ACTION_NEXT_PAGE;
                }
                SCREEN_STATE = 1;
                return true;
            }

            if (state.enabled && keyCode == 1 || state.active && keyCode == 2) {
                // Step to the neighbouring reward via the listing below.
                PENDING_PUSH = true;
                // Drops to the listing and turns left and right into up and down there. The move
                // code below then changes the row or screen, and pushSubPage opens the detail page
                // of the new row.
                PAGE_DEPTH--;

                state = PAGE_STACK[PAGE_DEPTH][PAGE_SELECTED_COL[PAGE_DEPTH]];
                keyCode = (keyCode == 1 ? 3 : 4);
            }

            // On an edit page with text, back deletes a character instead of leaving.
            if (state.columns != 0 && state.hint != null && state.hint.length() > 0 && keyCode == 5) {
                keyCode = 7;
            }

            // Down past the last row, or on a screen without rows, moves to the next screen; up
            // from row 0 moves to the previous one.
            if (keyCode == 4) {

                if (state.table != null) {
                    if (PAGE_SELECTED_ROW[PAGE_DEPTH] + 1 >= state.table.length) {
                        dx = 1;
                    } else {
                        dy = 1;
                    }
                } else {
                    dx = 1;
                }

            } else if (keyCode == 3) {

                if (state.table != null) {
                    if (PAGE_SELECTED_ROW[PAGE_DEPTH] == 0) {
                        dx = -1;
                    } else {
                        dy = -1;
                    }
                } else {
                    dx = -1;
                }

            } else if (LAYOUT_MODE == 1 && keyCode == 8) {

                // Entry bits as in setSoftkeys. Rewards mode offers exit, deeper levels also home
                // and profile (7), settings on lists and listings, search on listings and redeem
                // on detail pages. Other modes offer exit and return (65), plus phone entry at
                // depth 0 (193).
                int enabled = 1;

                if (MENU_MODE == 0) {

                    if (PAGE_DEPTH > 0) {
                        enabled = 7;
                    }

                    if (pageType == 1 || pageType == 2)
                        enabled |= 8;
                    if (pageType == 2)
                        enabled |= 0x10;
                    if (pageType == 5)
                        enabled |= 0x20;

                } else {
                    enabled = 65;
                    if (PAGE_DEPTH == 0) {
                        enabled = 193;
                    }
                }

                setSoftkeys(enabled);

            } else if (keyCode == 6) {

                // Select acts only on screens with rows.
                boolean delete = (state.table != null);

                // A too short entry only allows going back.
                if (delete && state.columns != 0 && state.hint.length() < state.rows) {
                    int ID = PAGE_SELECTED_ROW[PAGE_DEPTH];
                    if (state.sourceItems[ID] != NO_TARGET) {
                        delete = false;
                    }
                }

                if (delete) {
                    int ID = PAGE_SELECTED_ROW[PAGE_DEPTH];
                    Object action = state.sourceItems[ID];

                    // Pushes the phone number form: digits only, 10 to 12 of them, pre-filled with
                    // EDIT_TITLE. Its done row returns through ACTION_DETAIL with ACTION_PHOTO as
                    // argument.
                    if (action == ACTION_PHOTO) {

                        PAGE_DEPTH++;

                        PAGE_STACK[PAGE_DEPTH] = buildFormPage(RETURN_TITLE, new String[]{Texts.phoneHint1, Texts.phoneHint2}, 1, DIGIT_LABELS, EDIT_TITLE, 10, 12, new String[]{Texts.done, Texts.back}, new Object[]{ACTION_DETAIL, NO_TARGET}, new Object[]{action, new Integer(-1)});

                    } else if (action == ACTION_DETAIL) {
                        // The argument tells which form sent it. From the phone form the number is
                        // kept and a level pushed; from the note form the level is popped back to
                        // the summary and the note kept. Both then build the summary at the
                        // current level.
                        Object press = state.extraItems[ID];

                        if (press == ACTION_PHOTO) {
                            EDIT_TITLE = state.hint;

                            PAGE_DEPTH++;
                        } else if (press == ACTION_BACK_TO) {

                            PAGE_DEPTH--;

                            EDIT_SUMMARY = state.hint;
                        }

                        // Summary rows: submit, edit note, skip (back one level) and dismiss
                        // (ACTION_OK).
                        PAGE_STACK[PAGE_DEPTH] = buildSimplePage(TITLE_FOOT,
                                new String[]{Texts.phonePrefix + EDIT_TITLE, Texts.notePrefix + (EDIT_SUMMARY.length() == 0 ? "-" : EDIT_SUMMARY)},
                                new String[]{Texts.submit, SAVED_UNIT_LABEL, Texts.skip, Texts.dismiss},
                                new Object[]{ACTION_ORDER, ACTION_BACK_TO, NO_TARGET, ACTION_OK},
                                new Object[]{null, null, new Integer(-1), null});

                    } else if (action == ACTION_BACK_TO) {

                        PAGE_DEPTH++;

                        PAGE_STACK[PAGE_DEPTH] = buildFormPage(RETURN_TITLE, new String[]{Texts.noteHint1, Texts.noteHint2}, 2, PAD_LABELS_A, EDIT_SUMMARY, 0, 100, new String[]{Texts.done, Texts.back}, new Object[]{ACTION_DETAIL, NO_TARGET}, new Object[]{action, new Integer(-1)});

                    } else if (action == ACTION_ORDER) {
                        // The summary level becomes the request level; state 2 shows the server
                        // message.
                        PAGE_KEYS[PAGE_DEPTH] = "n/a";
                        PAGE_ACTIONS[PAGE_DEPTH] = ACTION_ORDER;
                        PAGE_STACK[PAGE_DEPTH] = null;
                        SCREEN_STATE = 1;

                    } else if (action == TOP_MENU) {

                        PAGE_DEPTH++;

                        // Opening a sub-category goes straight to state 2, which builds the list
                        // from the cached rows.
                        PAGE_KEYS[PAGE_DEPTH] = state.extraItems[ID];
                        PAGE_ACTIONS[PAGE_DEPTH] = TOP_MENU;

                        PAGE_STACK[PAGE_DEPTH] = null;
                        SCREEN_STATE = 2;

                    } else if (action == PAGE_LIST) {
                        PAGE_DEPTH++;

                        PAGE_KEYS[PAGE_DEPTH] = state.extraItems[ID];
                        PAGE_ACTIONS[PAGE_DEPTH] = PAGE_LIST;

                        PAGE_STACK[PAGE_DEPTH] = null;
                        SCREEN_STATE = 1;

                    } else if (action == ITEM_MARK) {
                        pushSubPage();

                    } else if (action == ACTION_CALL) {

                        // platformRequest returns true when the app must close before the link
                        // opens; an exception means it could not be opened. In every case the
                        // prompt becomes a result page with a row back two levels.
                        boolean invoked = true;
                        String url = PrizeClient.imageSrc;
                        boolean mustExit = false;

                        try {
                            mustExit = GameScreen.midlet.platformRequest(url);
                        } catch (Exception e) {
                            invoked = false;
                        }

                        setLayoutMode(1);
                        IS_ERROR = false;

                        String[] options;

                        if (!invoked) {
                            options = new String[]{Texts.linkFailed};
                        } else if (mustExit) {
                            options = new String[]{Texts.linkExitRequired};
                        } else {
                            options = new String[]{Texts.linkOpened};
                        }

                        String title = currentLabel(PAGE_DEPTH - 2);

                        String[] commands = {Texts.backToList};

                        Object[] actions = {NO_TARGET};

                        Object[] targets = {new Integer(-2)};

                        PAGE_STACK[PAGE_DEPTH] = buildSimplePage(title, options, commands, actions, targets);

                        SCREEN_STATE = 3;

                    } else if (action == ACTION_NEXT_PAGE) {

                        PAGE_DEPTH++;

                        PAGE_KEYS[PAGE_DEPTH] = state.extraItems[ID];
                        PAGE_ACTIONS[PAGE_DEPTH] = ACTION_NEXT_PAGE;

                        PAGE_STACK[PAGE_DEPTH] = null;
                        SCREEN_STATE = 1;

                    } else if (action == PICK_INDEX) {

                        // Pushes the value list of setting idx; each value row carries its index.
                        int idx = ((Integer) state.extraItems[ID]).intValue();

                        PAGE_DEPTH++;

                        int n = OPTION_VALUES[idx].length;

                        String[] options = new String[n + 1];

                        Object[] actions = new Object[n + 1];

                        Object[] targets = new Object[n + 1];

                        for (i = 0; i < n; i++) {

                            options[i] = OPTION_VALUES[idx][i];

                            actions[i] = PICK_VALUE;

                            targets[i] = new Integer(i);

                        }

                        options[n] = Texts.dismiss;

                        actions[n] = NO_TARGET;

                        targets[n] = new Integer(-1);

                        PAGE_STACK[PAGE_DEPTH] = buildSimplePage(state.table[ID][0], new String[]{Texts.selectPrefix + OPTION_LABELS[idx]}, options, actions, targets);

                    } else if (action == PICK_VALUE) {

                        // Pops to the settings page, whose selected row carries the setting index;
                        // the value is stored and saved, and state 6 rebuilds the settings page.
                        PAGE_DEPTH--;

                        NEEDS_REPAINT = true;

                        int addr = ((Integer) currentValue(PAGE_DEPTH)).intValue();

                        int value = ((Integer) state.extraItems[ID]).intValue();

                        SETTINGS[addr] = (byte) value;
                        saveRecord();

                        SCREEN_STATE = 6;

                    } else if (action == ACTION_LOAD) {
                        openAction(state.extraItems[ID]);

                    } else if (action == ACTION_EDIT) {
                        // The confirmation level is kept but cleared, so state 1 shows loading and
                        // sends requestLoad with the reward id.
                        PAGE_KEYS[PAGE_DEPTH] = state.extraItems[ID];
                        PAGE_ACTIONS[PAGE_DEPTH] = ACTION_LOAD;
                        PAGE_STACK[PAGE_DEPTH] = null;
                        SCREEN_STATE = 1;

                    } else if (action == ACTION_CONFIRM) {
                        // Shows the loading page and waits again in state 2 with the level's
                        // original action, for the answer to the request sent again.
                        showTitle(Texts.loading);

                        PrizeClient.status = -1;
                        PrizeClient.refresh();
                        SCREEN_STATE = 2;

                    } else if (action == NO_TARGET) {

                        // The argument is a negative level count: -1 goes back one, -2 two.
                        // Leaving the settings page brings back the softkey hint; going back onto
                        // the search form skips it as well.
                        int n = ((Integer) state.extraItems[ID]).intValue();

                        PAGE_DEPTH += n;

                        NEEDS_REPAINT = true;

                        if (pageType == 3) {
                            setLayoutMode(1);
                        } else if (PAGE_STACK[PAGE_DEPTH][0].viewY == 4 && n == -1) {
                            PAGE_DEPTH--;
                        }

                        refreshHeader();

                    } else if (action == ACTION_EXIT) {
                        SAVED_PAGE_DEPTH_MARK = -1;
                        SCREEN_STATE = 4;

                    } else if (action == ACTION_RESUME) {
                        SCREEN_STATE = RETURN_STATE;

                        MENU_MODE = RETURN_MODE;

                        return true;

                    } else if (action == ACTION_OK) {
                        // Done of the phone flow: when it was started from the menu, profile mode
                        // is entered; when started on its own, the browser is left.
                        if (SOFTKEY_DONE != 1) {
                            enterScreen(1);
                            return true;
                        }
                        SAVED_PAGE_DEPTH_MARK = -1;
                        SCREEN_STATE = 4;

                    } else if (action == ACTION_ADD) {

                        // Pushes the profile field list; viewX 1 marks it, so back submits the
                        // changes, as its last row does.
                        PAGE_DEPTH++;

                        setLayoutMode(0);

                        int n = MENU_LABELS.length;

                        String[] options = new String[n + 1];

                        Object[] actions = new Object[n + 1];

                        Object[] targets = new Object[n + 1];

                        for (i = 0; i < n; i++) {
                            options[i] = Texts.edit + " " + MENU_LABELS[i];

                            actions[i] = ACTION_FIELD;

                            targets[i] = new Integer(i);

                        }

                        options[n] = Texts.back;

                        actions[n] = ACTION_APPLY;

                        targets[n] = null;

                        PAGE_STACK[PAGE_DEPTH] = buildSimplePage(Texts.editProfileTitle, null, options, actions, targets);

                        PAGE_STACK[PAGE_DEPTH][0].viewX = 1;

                    } else if (action == ACTION_QUIT) {

                        PAGE_DEPTH++;

                        String[] lines = {Texts.versionPrefix + GameScreen.appVersion, "", Texts.aboutText};

                        String[] commands = {Texts.back};

                        Object[] actions = {NO_TARGET};

                        Object[] targets = new Object[]{new Integer(-1)};

                        PAGE_STACK[PAGE_DEPTH] = buildSimplePage(Texts.aboutTitle, lines, commands, actions, targets);

                    } else if (action == ACTION_FIELD) {

                        Object value = state.extraItems[ID];
                        int addr = ((Integer) value).intValue();

                        PAGE_DEPTH++;

                        // Field 8 is the opt-in and gets a yes/no page; the other fields get an
                        // edit form with their key map and length limits.
                        if (addr == 8) {
                            PAGE_STACK[PAGE_DEPTH] = buildSimplePage(state.table[ID][0],
                                    new String[]{Texts.optInQuestion},
                                    new String[]{Texts.yes, Texts.no, Texts.dismiss},
                                    new Object[]{MARK_TRUE, MARK_TRUE, NO_TARGET},
                                    new Object[]{new Boolean(true), new Boolean(false), new Integer(-1)});
                        } else {
                            PAGE_STACK[PAGE_DEPTH] = buildFormPage(state.table[ID][0], new String[]{Texts.enterPrefix + MENU_LABELS[addr], ALT_LABELS[addr]}, 2, PAD_LABEL_SETS[addr], EDIT_FIELDS[addr], INPUT_MAX_LENGTHS[addr], INPUT_WIDTHS[addr], new String[]{Texts.save, Texts.dismiss}, new Object[]{ACTION_HOME, NO_TARGET}, new Object[]{value, new Integer(-1)});
                        }

                    } else if (action == MARK_TRUE || action == ACTION_HOME) {
                        // Pops back to the field list and stores the value in EDIT_FIELDS; nothing
                        // is sent until the list is left.
                        PAGE_DEPTH--;

                        NEEDS_REPAINT = true;
                        SCREEN_STATE = 3;

                        if (action == MARK_TRUE) {
                            boolean m = ((Boolean) state.extraItems[ID]).booleanValue();
                            String yn = (m ? "y" : "n");

                            EDIT_FIELDS[8] = yn;
                        } else {

                            int addr2 = ((Integer) state.extraItems[ID]).intValue();

                            EDIT_FIELDS[addr2] = state.hint;
                        }

                    } else if (action == ACTION_APPLY) {
                        setupOptionsApply();

                        setLayoutMode(1);
                    }
                }

            } else if (keyCode == 5 && !IS_ERROR) {
                // At the root of a phone flow started from the menu, back enters profile mode;
                // when started on its own, back leaves the browser.
                if (MENU_MODE == 2 && PAGE_DEPTH == 0) {
                    if (SOFTKEY_DONE != 1) {
                        enterScreen(1);
                        return true;
                    }

                    SAVED_PAGE_DEPTH_MARK = -1;
                    SCREEN_STATE = 4;
                }
                if (state.viewX == 1) {
                    // Leaving the profile edit list submits the changes.
                    setupOptionsApply();

                    setLayoutMode(1);

                } else if (PAGE_DEPTH > 0) {

                    PAGE_DEPTH--;

                    // Leaving the settings page brings the softkey hint back.
                    if (pageType == 3) {
                        setLayoutMode(1);

                    } else if (PAGE_STACK[PAGE_DEPTH][0].viewY == 4) {
                        // Skip the search form as well.
                        PAGE_DEPTH--;

                    } else if (PAGE_DEPTH == 0 && MENU_MODE == 1) {
                        // Back to the profile root rebuilds it through state 0.
                        PAGE_STACK[PAGE_DEPTH] = null;
                        SCREEN_STATE = 0;
                    }

                    NEEDS_REPAINT = true;
                    refreshHeader();
                } else {
                    SAVED_PAGE_DEPTH_MARK = -1;
                    SCREEN_STATE = 4;
                }
            } else if (state.columns != 0 && (keyCode == 7 || keyCode >= 100)) {
                // Applies a delete or digit key to the edit text; only an actual change triggers a
                // repaint.
                String text = editText(keyCode, state);
                if (!state.hint.equals(text)) {
                    state.hint = text;
                    SCROLL_RESET = true;
                }
            }

            if (dx != 0) {
                // Moving right from the paging screen loads the next data page into the same
                // level. The key comes from the row selected one level below, and PAGE_ARGS keeps
                // the screen to land on.
                if (dx == 1 && state.viewX == 2) {
                    PAGE_STACK[PAGE_DEPTH] = null;
                    SCREEN_STATE = 1;
                    PAGE_KEYS[PAGE_DEPTH] = currentValue(PAGE_DEPTH - 1);
                    PAGE_ACTIONS[PAGE_DEPTH] = ACTION_PAGE_NEXT;
                    PAGE_ARGS[PAGE_DEPTH] = String.valueOf(PAGE_SELECTED_COL[PAGE_DEPTH] + 1);
                } else if (dx == 1 && state.viewX == 3) {
                    PAGE_STACK[PAGE_DEPTH] = null;
                    SCREEN_STATE = 1;
                    PAGE_KEYS[PAGE_DEPTH] = currentValue(PAGE_DEPTH - 1);
                    PAGE_ACTIONS[PAGE_DEPTH] = ACTION_SUB_NEXT;
                    PAGE_ARGS[PAGE_DEPTH] = String.valueOf(PAGE_SELECTED_COL[PAGE_DEPTH] + 1);
                } else {
                    // Otherwise the screen index is clamped. Moving back lands on the last row of
                    // the previous screen, moving forward on the first row.
                    int newCol = PAGE_SELECTED_COL[PAGE_DEPTH] + dx;
                    if (newCol < 0) {
                        newCol = 0;
                    }

                    if (newCol >= PAGE_STACK[PAGE_DEPTH].length) {
                        newCol = PAGE_STACK[PAGE_DEPTH].length - 1;
                    }

                    if (newCol != PAGE_SELECTED_COL[PAGE_DEPTH]) {
                        PAGE_SELECTED_COL[PAGE_DEPTH] = newCol;

                        if (dx > 0 || PAGE_STACK[PAGE_DEPTH][newCol].table == null) {
                            PAGE_SELECTED_ROW[PAGE_DEPTH] = 0;
                        } else {
                            PAGE_SELECTED_ROW[PAGE_DEPTH] = PAGE_STACK[PAGE_DEPTH][newCol].table.length - 1;
                        }

                        refreshHeader();

                        NEEDS_REPAINT = true;
                        // A reward step that crossed a screen opens the detail page of the row now
                        // selected.
                        if (PENDING_PUSH) {
                            pushSubPage();
                            PENDING_PUSH = false;
                        }
                    }
                }

            } else if (dy != 0) {
                int newRow = PAGE_SELECTED_ROW[PAGE_DEPTH] + dy;
                if (newRow < 0) {
                    newRow = 0;
                }

                int tmp = state.table.length;

                if (newRow >= tmp) {
                    newRow = tmp - 1;
                }

                if (newRow != PAGE_SELECTED_ROW[PAGE_DEPTH]) {

                    // Adding dy equals newRow here, since clamping only happens when the row would
                    // not change.
                    PAGE_SELECTED_ROW[PAGE_DEPTH] += dy;
                    CURSOR_MOVED = true;

                    if (PENDING_PUSH) {
                        pushSubPage();
                        PENDING_PUSH = false;
                    }
                }
            }

            // PENDING_PUSH still set means the step moved nothing, e.g. at the first or last
            // reward, so the detail page above is shown again unchanged.
            if (SCREEN_STATE == 3 && PENDING_PUSH) {
                PAGE_DEPTH++;
                PENDING_PUSH = false;
            }
        }

        if (SCREEN_STATE == 4) {
            return false;
        }

        return true;

    }

    protected static void fillBox(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);

    }

    /**
     * Arguments are the right label, then the left one.
     */
    protected static void setTitles(String rightTitle, String leftTitle) {
        STATUS_TEXT = leftTitle;

        STATUS_TEXT_RIGHT = rightTitle;

    }

    protected static void refreshHeader() {

        if (PAGE_DEPTH >= 0 && PAGE_STACK[PAGE_DEPTH] != null) {
            // Standard browsing labels: back, plus select when the current screen has rows.
            setTitles(Texts.back, PAGE_STACK[PAGE_DEPTH][PAGE_SELECTED_COL[PAGE_DEPTH]].table == null ? "" : Texts.select);
        }

    }

    /**
     * Paints the whole screen for the given page.
     */
    static void drawBody(Graphics graphics, String footerText, UiState state, int selectedRow, int selectedColumn, int frameCount) {
        // Bands from the top: header (HEADER_HEIGHT - 1 plus a 1-pixel line), title line, content
        // with side bars and gradient edges, footer and bottom bar; then the header and status
        // texts and the page content.
        int top = PANEL_TOP;

        fillBox(graphics, 0, top, SCREEN_WIDTH, HEADER_HEIGHT - 1, 10413310);
        top += HEADER_HEIGHT - 1;

        fillBox(graphics, 0, top, SCREEN_WIDTH, 1, 4637425);
        top += 1;

        fillBox(graphics, 0, top, SCREEN_WIDTH, TITLE_HEIGHT, 12641);
        top += TITLE_HEIGHT;

        // The content height is split into frameCount equal parts, centred. Example:
        // CONTENT_HEIGHT 200 and 3 screens give parts of 66 and an offset of (200 - 198) / 2 = 1,
        // so the second screen's marker starts at 67.
        int ScrollBar = CONTENT_HEIGHT / frameCount;
        int marker = (CONTENT_HEIGHT - (frameCount * ScrollBar)) >> 1;
        int column = selectedColumn * ScrollBar + marker;

        int x = 0;

        // Side bars, with the page position marker when there are several pages.
        for (int i = 0; i < 2; i++) {

            fillBox(graphics, x, top, 1, CONTENT_HEIGHT, 16768256);
            x += 1;

            fillBox(graphics, x, top, 3, CONTENT_HEIGHT, 16707994);
            x += 3;

            fillBox(graphics, x, top, 3, CONTENT_HEIGHT, 16768256);

            if (frameCount > 1) {
                x -= 3;

                fillBox(graphics, x, top + column, 3, ScrollBar, 14054146);
                x += 3;

                fillBox(graphics, x, top + column, 2, ScrollBar, 16746496);
            }

            // The second pass draws the right-hand bar.
            x = SCREEN_WIDTH - 7;
        }

        x = 7;
        for (int i = 0; i < ROW_BG_COLORS.length; i++, x++) {
            fillBox(graphics, x, top, 1, CONTENT_HEIGHT, ROW_BG_COLORS[i]);
        }

        // g is the plain area between the left gradient and the right edge columns.
        int g = CONTENT_WIDTH - ROW_BG_COLORS.length - BAR_COLORS.length;

        fillBox(graphics, x, top, g, CONTENT_HEIGHT, 16777215);
        x += g;

        for (int i = 0; i < BAR_COLORS.length; i++, x++) {
            fillBox(graphics, x, top, 1, CONTENT_HEIGHT, BAR_COLORS[i]);
        }

        top += CONTENT_HEIGHT;

        fillBox(graphics, 0, top, SCREEN_WIDTH, FOOTER_HEIGHT, 12641);
        top += FOOTER_HEIGHT;

        // The bar gradient shows only when the menu is neither animating nor open, because paint
        // covers that area with the panel then.
        if (ANIM_STEP == 0 && LAYOUT_MODE != 2) {
            for (int line = 0; line < PANEL_ROW_COLORS.length; line++) {
                fillBox(graphics, 0, top + line, SCREEN_WIDTH, 1, PANEL_ROW_COLORS[line]);
            }

            fillBox(graphics, 0, top + PANEL_ROW_COLORS.length, SCREEN_WIDTH, BOTTOM_BAR_HEIGHT - PANEL_ROW_COLORS.length, COLOR_PANEL);
        } else {
            fillBox(graphics, 0, top, SCREEN_WIDTH, BOTTOM_BAR_HEIGHT, COLOR_PANEL);
        }

        top += 2;

        // A hint line above the labels appears while softkeys are offered or open and at least one
        // label is not empty.
        if ((LAYOUT_MODE != 0) && (STATUS_TEXT.length() > 0 || STATUS_TEXT_RIGHT.length() > 0)) {
            drawText(graphics, TEXT_COLOR, CENTER_X, top, LAYOUT_MODE == 2 ? Texts.menuHint : Texts.softkeyHint, 1);
            top += LINE_HEIGHT + 1;
        }

        drawText(graphics, TEXT_COLOR, 1, top, STATUS_TEXT, 0);
        drawText(graphics, TEXT_COLOR, SCREEN_WIDTH, top, STATUS_TEXT_RIGHT, 2);

        // The header text is centred vertically in the header band.
        drawText(graphics, TEXT_COLOR, CENTER_X, PANEL_TOP + (HEADER_HEIGHT - FONT_HEIGHT >> 1), footerText, 1);

        drawText(graphics, 8578002, 1, PANEL_TOP + HEADER_HEIGHT + 2, FOOTER_TEXT, 0);

        int y = PANEL_TOP + HEADER_HEIGHT + TITLE_HEIGHT + 2;
        // Continuation lines of a row start two glyphs to the right of the row text at x 19.
        int x1 = 19 + (GLYPH_WIDTH << 1);

        if (state.labels != null) {
            String[] op = state.labels;

            int iconY = y + (op.length * LINE_HEIGHT - 13 >> 1);

            // CHECK_IMAGE is clipped to one half: the left half at x 8 for a previous reward, the
            // right half at the right edge for a next one.
            if (state.enabled) {
                graphics.setClip(8, iconY, 8, 13);
                graphics.drawImage(CHECK_IMAGE, 8, iconY, 0);
            }

            if (state.active) {
                int checkX = 7 + CONTENT_WIDTH - 8 - 1;
                graphics.setClip(checkX, iconY, 8, 13);
                graphics.drawImage(CHECK_IMAGE, checkX - 8, iconY, 0);
            }

            graphics.setClip(0, PANEL_TOP, SCREEN_WIDTH, SCREEN_HEIGHT);

            int i;
            for (i = 0; i < op.length; i++) {
                drawText(graphics, TEXT_COLOR, CENTER_X, y, op[i], 1);
                y += LINE_HEIGHT;
            }

            y += 5;
        }

        if (state.caption != null) {
            int imgSize = IMAGE_SIZES[SETTINGS[2]];

            // A loaded image is drawn centred; otherwise a frame is drawn with the loading
            // placeholder, which blinks, or the failure placeholder.
            if (state.icon != null && state.icon != RADIO_ON_IMAGE) {

                graphics.drawImage(state.icon, CENTER_X - (imgSize >> 1), y, Graphics.TOP | Graphics.LEFT);
            } else {

                graphics.setColor(8421504);

                graphics.drawRect(CENTER_X - (imgSize >> 1), y, imgSize, imgSize);

                Image im = (state.icon == null ? RADIO_OFF_IMAGE : RADIO_ON_IMAGE);

                // The loading icon blinks, the failure icon stays.
                boolean draw;
                // Bits 8 and 9 of the time are zero for 256 of every 1024 ms, which hides the
                // loading icon then.
                if (im == RADIO_ON_IMAGE || (NOW_MILLIS & 0x300L) != 0L)
                    draw = true;
                else
                    draw = false;

                if (draw) {
                    graphics.drawImage(im, CENTER_X - (im.getWidth() >> 1), y + (imgSize - im.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                }
            }

            y += imgSize + 5;
        }

        if (state.options != null) {
            String[] p = state.options;
            int i;
            for (i = 0; i < p.length; i++) {
                if (p[i].length() == 0) {
                    y += 3;
                } else {
                    drawText(graphics, TEXT_COLOR, 19, y, p[i], 0);
                    y += LINE_HEIGHT;
                }
            }

            y += 5;
        }

        if (state.columns != 0) {

            y += drawTextField(graphics, y, state);
            y += 10;
        }

        // Reserves the gap for the colour bar and stores its y in level; paint draws the bar there
        // on every call.
        if (state.visible) {
            y += 5;
            state.level = y;

            y += 5;
            y += 5;
        }

        if (state.table != null) {
            String[][] label = state.table;
            int k;

            for (k = 0; k < label.length; k++) {
                // The selected row gets both halves of the arrow, centred on its lines.
                if (k == selectedRow) {
                    int arrowY = y + (label[k].length * LINE_HEIGHT - 8 - 8 >> 1);

                    graphics.setClip(9, arrowY, 8, 16);

                    graphics.drawImage(ARROW_IMAGE, 1, arrowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(ARROW_IMAGE, -15, arrowY + 8, Graphics.TOP | Graphics.LEFT);

                    graphics.setClip(0, PANEL_TOP, SCREEN_WIDTH, SCREEN_HEIGHT);
                }

                int i;

                for (i = 0; i < label[k].length; i++) {
                    drawText(graphics, k == selectedRow ? ROW_COLOR_SELECTED : ROW_COLOR, i == 0 ? 19 : x1, y, label[k][i], 0);
                    y += LINE_HEIGHT;
                }

                y += 2;
            }
        }

    }

    public static void updateTitle() {
        // Status line per mode: balance with the bling sign, session, or tokens with the token
        // sign; it must be called again after those client values change.
        if (MENU_MODE == 0) {
            FOOTER_TEXT = Texts.statusHome + '\u00b8' + PrizeClient.bling;
        } else if (MENU_MODE == 1) {
            FOOTER_TEXT = Texts.statusProfile + PrizeClient.session;
        } else if (MENU_MODE == 2) {
            FOOTER_TEXT = Texts.statusSearch + '\u00b7' + PrizeClient.tokens;
        }
    }

    /**
     * Mode 1 adds a line to the bottom bar for the softkey hint, and the content shrinks by that
     * much. Example: SCREEN_HEIGHT 208, header 20, title 13, footer 5 and font 10 give a bar of 13
     * and content 157 in mode 0, and a bar of 24 and content 146 in mode 1.
     */
    public static void setLayoutMode(int layout) {
        LAYOUT_MODE = layout;
        if (!IS_SMALL_DEVICE) {
            BOTTOM_BAR_HEIGHT = 2 + FONT_HEIGHT + 1;
            if (LAYOUT_MODE == 1) {
                BOTTOM_BAR_HEIGHT += LINE_HEIGHT + 1;
            }

            CONTENT_HEIGHT = SCREEN_HEIGHT - HEADER_HEIGHT - BOTTOM_BAR_HEIGHT - TITLE_HEIGHT - FOOTER_HEIGHT;
        }

        // buildPage lays pages out against this, which leaves a 4-pixel margin. On small devices
        // only this value is refreshed.
        CONTENT_LIMIT = CONTENT_HEIGHT - 4;

    }

    /**
     * Switches to a mode: 0 rewards, 1 profile, 2 phone entry.
     */
    public static void enterScreen(int mode) {
        // Phone entry (mode 2) runs without the softkey hint line.
        LAYOUT_MODE = 0;
        if (mode == 0) {
            LAYOUT_MODE = 1;
            RETURN_TITLE = TITLE_MAIN;

        } else if (mode == 1) {
            LAYOUT_MODE = 1;
            RETURN_TITLE = TITLE_SUB;

        } else if (mode == 2) {

            // SOFTKEY_DONE 1 marks a phone flow started on its own; the menu route sets it back to
            // 0 after this call.
            SOFTKEY_DONE = 1;
            EDIT_TITLE = "";
            EDIT_SUMMARY = Texts.notePrefixDefault + PrizeClient.userName + Texts.noteSuffixDefault;
            RETURN_TITLE = TITLE_FOOT;
        }

        setLayoutMode(LAYOUT_MODE);

        MENU_MODE = mode;
        updateTitle();

        // State 0 on the next update builds the start page of the new mode.
        SCREEN_STATE = 0;

        // Rewards mode brings back any saved browse state, which also replaces state 0 with the
        // saved state; when nothing is saved, state 0 starts at the root.
        if (MENU_MODE == 0) {
            swapState(false);
            refreshHeader();
        }

    }

    public static void markDirty() {
        NEEDS_REPAINT = true;

    }

    public static void paint(Graphics graphics) {
        // While the current level has no pages yet (a request is being set up) nothing is drawn
        // and the flags stay set for the next call.
        if (PAGE_STACK[PAGE_DEPTH] == null) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, PANEL_TOP, SCREEN_WIDTH, SCREEN_HEIGHT);
        UiState state = PAGE_STACK[PAGE_DEPTH][PAGE_SELECTED_COL[PAGE_DEPTH]];
        if (NEEDS_REPAINT || CURSOR_MOVED || SCROLL_RESET) {
            drawBody(graphics, RETURN_TITLE, state, PAGE_SELECTED_ROW[PAGE_DEPTH], PAGE_SELECTED_COL[PAGE_DEPTH],
                    state.frame > 0 ? state.frame : PAGE_STACK[PAGE_DEPTH].length);
        }
        if (state.visible && state.level > 0) {
            drawColorBar(graphics, state.level, state);
        }
        if (NEEDS_REPAINT || HINT_DIRTY) {
            if (ANIM_STEP != 0) {
                // Menu panel sliding in or out.
                int height = (SOFTKEY_COUNT * LINE_HEIGHT + 8 + 8) * (SCREEN_STATE == 7 ? 3 - ANIM_STEP : ANIM_STEP) / 3;
                int top = PANEL_TOP + SCREEN_HEIGHT - BOTTOM_BAR_HEIGHT - height - FOOTER_HEIGHT;
                fillBox(graphics, 0, top, SCREEN_WIDTH, FOOTER_HEIGHT, 12641);
                int y = top + FOOTER_HEIGHT;
                for (int i = 0; i < PANEL_ROW_COLORS.length; i++) {
                    fillBox(graphics, 0, y + i, SCREEN_WIDTH, 1, PANEL_ROW_COLORS[i]);
                }
                fillBox(graphics, 0, y + PANEL_ROW_COLORS.length, SCREEN_WIDTH, height - PANEL_ROW_COLORS.length, COLOR_PANEL);
            } else if (LAYOUT_MODE == 2) {
                // The open menu: full panel with one line per entry and the arrow on the
                // highlighted one.
                int height = SOFTKEY_COUNT * LINE_HEIGHT + 8 + 8;
                int top = PANEL_TOP + SCREEN_HEIGHT - BOTTOM_BAR_HEIGHT - height - FOOTER_HEIGHT;
                fillBox(graphics, 0, top, SCREEN_WIDTH, FOOTER_HEIGHT, 12641);
                int y = top + FOOTER_HEIGHT;
                for (int i = 0; i < PANEL_ROW_COLORS.length; i++) {
                    fillBox(graphics, 0, y + i, SCREEN_WIDTH, 1, PANEL_ROW_COLORS[i]);
                }
                fillBox(graphics, 0, y + PANEL_ROW_COLORS.length, SCREEN_WIDTH, height - PANEL_ROW_COLORS.length, COLOR_PANEL);
                y += 8;
                int i = 0;
                while (i < SOFTKEY_COUNT) {
                    if (i == SOFTKEY_INDEX) {
                        int arrowY = y + (LINE_HEIGHT - 8 - 8 >> 1);
                        graphics.setClip(9, arrowY, 8, 16);
                        graphics.drawImage(ARROW_IMAGE, 1, arrowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(ARROW_IMAGE, -15, arrowY + 8, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, PANEL_TOP, SCREEN_WIDTH, SCREEN_HEIGHT);
                    }
                    drawText(graphics, i == SOFTKEY_INDEX ? ROW_COLOR_SELECTED : ROW_COLOR, 19, y, SOFTKEY_LABELS[i], 0);
                    i++;
                    y += LINE_HEIGHT;
                }
            }
        }
        // All flags are cleared after drawing, so the next call redraws only after update sets
        // them again.
        HINT_DIRTY = false;
        SCROLL_RESET = false;
        CURSOR_MOVED = false;
        NEEDS_REPAINT = false;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

}
