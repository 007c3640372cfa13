/*
 * Plain data record for one screen's state, with no behaviour; other code reads and writes its
 * package-private fields directly.
 */
import javax.microedition.lcdui.Image;

final class ScreenState
{
    String[] labels;
    String title;
    String[] options;
    String subtitle;
    int selectedIndex;
    int scrollOffset;
    int focusIndex;
    boolean visible;
    int width;
    int height2;
    int columns2;
    int rows;
    String[] itemNames;
    String[][] cells;
    Object[] items;
    Object[] extras;
    Image icon;
    int frame;
    boolean dirty;
    boolean enabled;
    int startX;
    int startY;
    int endX;
    int endY;
    int kind;
    Object payload;
}
