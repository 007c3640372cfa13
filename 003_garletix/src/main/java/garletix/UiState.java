package garletix;

import javax.microedition.lcdui.Image;

/**
 * One screen of a Config page: its header and text lines, its selectable rows with their action
 * tokens and arguments, and the fields of the edit form, colour bar and list paging built on it.
 */
final class UiState {
    /** Title lines. */
    String[] labels;
    /** Text lines. */
    String[] options;
    /** Wrapped lines of each selectable row. */
    String[][] table;
    /** Action token of each row. */
    Object[] sourceItems;
    /** Argument of each row. */
    Object[] extraItems;
    /** Hint lines drawn under the page. */
    String[] keys;
    /** Image key of the screen icon, and the icon. */
    String caption;
    Image icon;
    /** Edit form: mode (0 none, 1 digits, 2 text), key map, text, minimum and maximum length. */
    int columns;
    String[] values;
    String hint;
    int rows;
    int spacing;
    /** Colour bar: shown, from and to colours, y where it was drawn. */
    boolean visible;
    int selectedIndex;
    int scrollOffset;
    int level;
    /** Multi-tap state of the edit form. */
    int kind;
    int frame;
    /** Paging: previous and next pages exist. */
    boolean enabled;
    boolean active;
    /** Page kind and paging mode, the page key and the values the page was built with. */
    int viewX;
    int viewY;
    Object target;
    int cursorX;
    int cursorY;
}
