/*
 * Implements a small retained-mode UI toolkit for a MIDP Graphics canvas, with one class covering
 * containers, labels, rows, lists, input fields, color boxes, images and network-loaded items,
 * told apart by the type tag. The create methods size each widget and fill two shared stores: the
 * int array state, whose slots mean different things per type, and the children Vector. Containers
 * stack children vertically and keep their x and y offsets in two Vectors at the front of
 * children. paintAt redraws a widget's own content only while dirty is set, and handleKey passes
 * keys down through each container's selected child.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Widget {
    static final int CONTAINER = 0;
    static final int IMAGE_LIST = 1;
    static final int LABEL = 2;
    static final int INPUT_FIELD = 3;
    static final int OPTION_LIST = 4;
    static final int IMAGE = 5;

    static final int ROW = 6;
    static final int COLOR_BOX = 7;
    static final int NAMED_ITEM = 8;

    /**
     * Number of int slots each type gets in state, indexed by the type constants above; LABEL and
     * ROW get none, so their state stays null and no method that reads state may be called on
     * them.
     */
    static final int[] slotCounts = new int[]
            {13, 2, 0, 5, 4, 1, 0, 3, 3};


    /**
     * Fill modes read from a container's slot 3 by paintFill; the gradient modes blend the colors
     * held in slots 5 and 6.
     */
    static final int FILL_COLOR_GRADIANT_TOP = 0,
            FILL_COLOR_GRADIANT_LEFT = 1,
            FILL_IMAGE = 2;

    /**
     * Inset applied on every side; each factory adds twice this value to the content size, so
     * width and height are outer sizes.
     */
    int padding;
    int type;
    int width, height;

    /**
     * Per-type slots; for a container: 1 selected child index (-1 for none), 2 getState value, 3
     * fill mode, 4 fill image, 5 and 6 gradient colors, 7 scroll flag, 8 alignment bits, 9 summed
     * child height, 10 scroll offset, 11 scroll step, 12 scroll-bar image.
     */
    int state[];
    /**
     * Contents depend on type: a container keeps its x and y offset Vectors at indices 0 and 1
     * with child widgets after them, a label keeps text then font, an input field font then text,
     * a row its left and right widgets.
     */
    Vector children;
    boolean focused = false;

    Widget parent;
    /**
     * When true the next paintAt redraws this widget's own content; when false paintAt only
     * recurses into containers and rows so that dirty descendants still get drawn.
     */
    boolean dirty = true;

    private Widget(int type) {
        this.type = type;
        if (slotCounts[type] > 0)
            state = new int[slotCounts[type]];
        children = new Vector();
    }

    /**
     * Builds an empty container of fixed outer size w by h with padding p, centred alignment, no
     * selection and no scrolling.
     */
    static Widget createContainer(int w, int h, int p) {
        Widget c = new Widget(CONTAINER);
        c.width = w;
        c.height = h;
        c.padding = p;
        c.state[0] = 0;
        c.state[1] = -1;
        c.state[2] = 0;
        // Mode 4 matches no case in paintFill, so the container draws no background until
        // setImageFill is called.
        c.state[3] = 4;
        c.state[4] = -1;
        c.state[7] = 0;
        // c.state[5] and c.state[6] hold the colors of the gradient fills
        c.state[8] = 0;
        // Placeholders for the x and y offset Vectors that layout rebuilds; child widgets
        // therefore start at index 2.
        c.children.addElement(new Vector());
        c.children.addElement(new Vector());
        return c;
    }

    /**
     * Switches the background to tiles of the given image resource; nothing is marked dirty, so
     * the change shows at the next full repaint.
     */
    final void setImageFill(int image) {
        this.state[3] = FILL_IMAGE;
        this.state[4] = image;
    }

    /**
     * Sizes the widget from the resource image plus padding on both sides, e.g. a 16 by 16 image
     * with padding 2 gives 20 by 20.
     */
    static Widget createImage(int image, int padding) {
        Widget widget = new Widget(IMAGE);
        widget.padding = padding;
        widget.state[RESOURCE_L] = image;
        widget.width = GameMain.getImage(image).getWidth() + padding * 2;
        widget.height = GameMain.getImage(image).getHeight() + padding * 2;
        return widget;
    }

    static Widget createLabel(String text, BitmapFont font) {
        return createLabelPadded(text, font, 0);
    }

    /**
     * A label is one line of text: width comes from the font's measured text width and height from
     * its character height, e.g. text measuring 40 pixels with padding 3 gives width 46.
     */
    static Widget createLabelPadded(String text, BitmapFont font, int padding) {
        Widget widget = new Widget(LABEL);
        widget.padding = padding;
        widget.children.addElement(text);
        widget.children.addElement(font);
        widget.width = font.measureWidth(text) + 2 * padding;
        widget.height = font.charHeight + 2 * padding;
        return widget;
    }

    static Widget createRow(int s, Widget left, Widget right) {
        return createRowPadded(s, left, right, 0);
    }

    /**
     * The row's inner width is the fixed span s, not the children's widths; paintAt puts left at
     * the left padding and right flush against the right padding, and the height follows the
     * taller child.
     */
    private static Widget createRowPadded(int s, Widget left, Widget right, int padding) {
        Widget row = new Widget(ROW);
        row.padding = padding;
        row.children.addElement(left);
        row.children.addElement(right);
        row.width = 2 * padding + s;
        row.height = 2 * padding + Math.max(left.height, right.height);
        return row;
    }

    /**
     * The image holds two arrow frames side by side (paint uses half its width per frame), and
     * children hold the font followed by the options, so option i sits at index i + 1.
     */
    static Widget createOptionList(int mw, int selectedColor, int borderColor, int resource, BitmapFont font, String[] options, int padding) {
        Widget widget = new Widget(OPTION_LIST);
        widget.padding = padding;
        widget.state[SELECTED_COLOR] = selectedColor;
        widget.state[BORDER_COLOR] = borderColor;
        widget.state[SELECTION] = 0;
        widget.state[3] = resource;
        Image im = GameMain.getImage(resource);
        widget.children.addElement(font);
        for (int i = 0; i < options.length; ++i)
            widget.children.addElement(options[i]);
        // A positive mw fixes the inner width; otherwise it fits the widest option plus both arrow
        // frames and 6 spare pixels.
        if (mw > 0)
            widget.width = mw + 2 * padding;
        else {
            int maxw = 0;
            for (int i = 0; i < options.length; ++i) {
                int w = font.measureWidth(options[i]);
                maxw = Math.max(w, maxw);
            }
            widget.width = 2 * padding + im.getWidth() + 6 + maxw;
        }
        // Height is the larger of the image height and the text height plus 4, leaving room for
        // the bordered box around the text.
        widget.height = Math.max(font.charHeight + 4, im.getHeight()) + 2 * padding;
        return widget;
    }

    /**
     * The image is a strip of six equal frames: top, middle and bottom pieces used while focused,
     * then the same three for the unfocused look.
     */
    static Widget createImageList(int resource, String[] options, BitmapFont font, int padding) {
        Widget widget = new Widget(IMAGE_LIST);
        widget.padding = padding;
        Image im = GameMain.getImage(resource);
        widget.state[RESOURCE_L] = resource;
        widget.state[1] = options.length;
        widget.children.addElement(font);
        for (int i = 0; i < options.length; ++i)
            widget.children.addElement(options[i]);
        widget.width = im.getWidth() / 6 + padding * 2;
        // One frame height per option plus one, matching paint, which draws a top piece, options
        // minus one middle pieces and a bottom piece; e.g. 3 options give 4 frame heights.
        widget.height = im.getHeight() * (options.length + 1) + padding * 2;
        return widget;
    }

    /**
     * Wraps a single text into a one-entry image list.
     */
    static Widget createListOf(int image, String page, BitmapFont font, int padding) {
        String[] list_pages = new String[1];
        list_pages[0] = page;
        return createImageList(image, list_pages, font, padding);
    }

    /**
     * Slot 0 is a moving highlight position advanced by handleKey; slots 1 and 2 are the colors
     * blended across the box.
     */
    static Widget createBox(int _width, int _height, int c1, int c2, int padding) {
        Widget myWidget = new Widget(COLOR_BOX);
        myWidget.padding = padding;
        myWidget.state[0] = 0;
        myWidget.state[1] = c1;
        myWidget.state[2] = c2;
        myWidget.width = _width + 2 * padding;
        myWidget.height = _height + 2 * padding;
        return myWidget;
    }

    /**
     * The text is kept as children element 1 and only changes through digit and delete keys in
     * handleKey.
     */
    static Widget createInputField(int _width, int _height, BitmapFont f, int max_length, int color_bg, int color_border, int padding) {
        Widget myWidget = new Widget(INPUT_FIELD);
        myWidget.padding = padding;
        myWidget.state[0] = 0; //cursor_pos
        myWidget.state[1] = 0; //text_length
        myWidget.state[2] = color_bg; //color_bg
        myWidget.state[3] = color_border; //color_border
        myWidget.state[4] = max_length; //max_length
        myWidget.children.addElement(f);
        myWidget.children.addElement("");
        myWidget.width = _width + 2 * padding;
        myWidget.height = _height + 2 * padding;
        return myWidget;
    }

    /**
     * Shows a bordered color box until an image arrives; queueImage asks NetworkTask for the image
     * under this name, and handleKey later appends NetworkTask.image as element 1, which switches
     * paint to drawing that image.
     */
    static Widget createNamedItem(String name, int _width, int _height, int color_bg, int color_border, int padding) {
        Widget myWidget = new Widget(NAMED_ITEM);
        myWidget.padding = padding;
        myWidget.children.addElement(name);
        myWidget.height = _height + 2 * padding;
        myWidget.width = _width + 2 * padding;
        myWidget.state[0] = color_bg;
        myWidget.state[1] = color_border;
        NetworkTask.queueImage(name);
        return myWidget;
    }

    /**
     * Bits of a: 1 top, 2 bottom, neither centres vertically; 4 left, 8 right, neither centres
     * horizontally. Offsets are recomputed at once.
     */
    final void setAlignment(int a) {
        state[8] = a;
        layout();
    }

    /**
     * Turns on scrolling with nextOp pixels per scroll step and the given scroll-bar image; no
     * relayout happens here, so it takes effect at the next layout, which addChild runs.
     */
    final void setScrollable(int nextOp, int scroll_image) {
        state[7] = 1;
        state[12] = scroll_image;
        state[11] = nextOp;
        // Clears the vertical bits and forces top alignment while keeping the horizontal bits,
        // e.g. 6 (bottom and left) becomes 5 (top and left), so content starts where a scroll
        // offset of 0 shows it.
        state[8] = (state[8] & 0xFFFC) + 1;
    }

    /**
     * Container only: the first two elements are the offset Vectors.
     */
    private int childCount() {
        return (children.size() - 2);
    }

    private Widget childAt(int i) {
        return (Widget) children.elementAt(i + 2);
    }

    /**
     * Reads the x offset of child i from the Vector that layout stores at index 0; offsetY reads
     * the one at index 1.
     */
    private int offsetX(int i) {
        return ((Integer) ((Vector) children.elementAt(0)).elementAt(i)).intValue();
    }

    private int offsetY(int i) {
        return ((Integer) ((Vector) children.elementAt(1)).elementAt(i)).intValue();
    }

    /**
     * Recomputes every child's offset from alignment, padding and the summed height in slot 9, and
     * marks the container dirty.
     */
    final void layout() {
        dirty = true;
        Vector ox = new Vector();
        Vector oy = new Vector();
        // The old offset Vectors are removed first so that index i in the loop is child i; new
        // ones are reinserted at the front afterwards.
        children.removeElementAt(0);
        children.removeElementAt(0);
        int lt, ll;
        // Vertical start is padding when top-aligned, the leftover space minus padding when
        // bottom-aligned, else half the leftover; e.g. height 100 with two centred 30-pixel
        // children starts at 20, giving offsets 20 and 50.
        if ((state[8] & 1) > 0) lt = padding;
        else if ((state[8] & 2) > 0) lt = height - state[9] - padding;
        else lt = (height - state[9]) / 2;
        // Content taller than the container starts at 0, so scrolling can reach its first child.
        if (lt < 0) lt = 0;
        for (int i = 0; i < children.size(); ++i) {
            Widget c = (Widget) children.elementAt(i);
            // The mask yields 0 or 4, so this test is true exactly when the left bit is set.
            if ((state[8] & 4) > 1) ll = padding;
            else if ((state[8] & 8) > 0) ll = width - c.width - padding;
            else ll = (width - c.width) / 2;

            // extra space for scroll control if scrolling is enabled
            if (state[7] > 0 && (state[8] & 4) <= 0)
                ll -= GameMain.getImage(state[12]).getWidth() / 8;

            // When scrolling, non-left children were moved left by one eighth of the scroll image
            // width, half of the bar column that paint draws a quarter of that width wide.
            ox.addElement(new Integer(ll));
            oy.addElement(new Integer(lt));
            // Children stack with no gap, each starting where the previous one ends.
            lt += c.height;
        }
        children.insertElementAt(ox, 0);
        children.insertElementAt(oy, 1);
    }

    /**
     * Drops all children, restores the two offset placeholders and zeroes the summed height; the
     * selected index and scroll offset are left as they are.
     */
    final void clear() {
        children.removeAllElements();
        children.addElement(new Vector());
        children.addElement(new Vector());
        this.state[9] = 0;
        layout();
    }

    /**
     * Replaces child i in place; the summed height in slot 9 is not changed and the new child's
     * parent is not set, so layout still uses the old total.
     */
    final void setChild(int i, Widget child) {
        children.setElementAt(child, i + 2);
        layout();
    }

    /**
     * Label only: element 1 must be the font. Width is remeasured, but height and the parent's
     * layout are untouched.
     */
    final void setText(String t) {
        BitmapFont bf = (BitmapFont) children.elementAt(1);
        children.setElementAt(t, 0);
        this.width = bf.measureWidth(t) + 2 * padding;
        dirty = true;
    }

    /**
     * Clears focus on every direct child and then focuses one anew.
     */
    final void refresh() {
        for (int i = 0; i < childCount(); ++i) {
            Widget w = childAt(i);
            w.resetFocus();
        }
        state[SELECTED_CHILD] = -1;

        if (state[7] == 0) {
            for (int i = 0; i < childCount(); ++i) {
                Widget w = childAt(i);
                // isSelectable also focuses the child it approves, so the first selectable child
                // becomes focused here.
                if (w.isSelectable()) {
                    state[SELECTED_CHILD] = i;
                    focused = true;
                    break;
                }
            }
        } else {
            // A scrolling container returns to the top and takes the first selectable child whose
            // top lies inside the visible height; slot 1 is set to 0 first because selectInRange
            // unfocuses whatever slot 1 names.
            state[10] = 0;
            state[SELECTED_CHILD] = 0;
            selectInRange(0, height, true, false);
            dirty = true;
            focused = true;
        }
        layout();
    }

    /**
     * Writes slot 2, which for an option list is the current selection, so getState there returns
     * the chosen option index.
     */
    final void setState(int s) {
        state[2] = s;
    }

    final int getState() {
        return state[2];
    }

    /**
     * Paints the background for the region x, y, w, h, which is only part of the widget when
     * paintTree repaints under a child.
     */
    private void paintFill(Graphics g, int x, int y, int w, int h) {
        switch (state[3]) {
            case FILL_COLOR_GRADIANT_TOP:
                int step = 4;
                // Bands of 4 pixels start on a multiple of 4 so partial repaints land on the same
                // bands; color goes from slot 5 to slot 6 by y0 * 100 / height, e.g. y0 52 with
                // height 200 gives 26 percent.
                for (int y0 = y - y % step; y0 < y + h; y0 += step) {
                    g.setColor(GameMain.blendColor(state[5], state[6], (y0 * 100) / height));
                    g.fillRect(x, y0, w, step);
                }
                break;
            case FILL_COLOR_GRADIANT_LEFT:
                int step2 = 4;
                for (int x0 = x - x % step2; x0 < x + w; x0 += step2) {
                    // Blends by distance from the horizontal middle: at width 200, x0 100 gives 0
                    // percent (slot 6) and x0 0 gives 100 percent (slot 5); a width below 2 makes
                    // the divisor 0 and throws ArithmeticException.
                    g.setColor(GameMain.blendColor(state[6], state[5], Math.abs(width / 2 - x0) * 100 / (width / 2)));
                    g.fillRect(x0, y, step2, h);
                }
                break;
            case FILL_IMAGE:
                Image im = GameMain.getImage(state[4]);
                // Tiles snap to an image-sized grid from the origin so partial repaints line up
                // with earlier ones.
                int x0 = x - x % im.getWidth();
                int y0 = y - y % im.getHeight();
                for (int x2 = x0; x2 < x + w; x2 += im.getWidth())
                    for (int y2 = y0; y2 < y + h; y2 += im.getHeight())
                        g.drawImage(im, x2, y2, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Appends a child, adds its height to slot 9 and relayouts; the first selectable child added
     * becomes the selection, and since isSelectable is only called while nothing is selected,
     * later children are not focused here.
     */
    final void addChild(Widget c) {
        children.addElement(c);
        state[9] += c.height;
        if (state[SELECTED_CHILD] == -1 && c.isSelectable())
            state[SELECTED_CHILD] = childCount() - 1;
        // The parent link lets paintTree repaint backgrounds under this child.
        c.parent = this;
        layout();
    }

    /**
     * Input field only: element 1 is the typed text; on a label that slot holds the font.
     */
    final String getText() {
        return (String) children.elementAt(1);
    }

    /**
     * Fills the region with this widget's background if it is a container, then walks up through
     * each ancestor, so the outermost container's fill is drawn last.
     */
    private void paintTree(Graphics g, int x, int y, int w, int h) {
        if (type == CONTAINER)
            paintFill(g, x, y, w, h);
        if (parent != null) {
            parent.paintTree(g, x, y, w, h);
        }
    }

    /**
     * Forces a full repaint of the whole tree from the screen origin.
     */
    final void paint(Graphics g) {
        dirty = true;
        paintAtOrigin(g);
    }

    final void paintAtOrigin(Graphics g) {
        paintAt(g, 0, 0);
    }

    /**
     * Draws this widget with its top-left corner at x, y inside a clip pushed for its bounds and
     * popped on both exit paths.
     */
    final void paintAt(Graphics g, int x, int y) {
        GameMain.pushClip(g, x, y, width, height);

        // A dirty widget under a clean parent would otherwise draw over stale pixels, since that
        // parent will not repaint its background.
        if (dirty && parent != null && !parent.dirty)
            parent.paintTree(g, x, y, width, height);

        // A clean container still visits each child overlapping the band from the scroll offset to
        // offset plus height, so dirty descendants get redrawn; scrolling containers shift
        // children up by the offset.
        if (type == CONTAINER && !dirty) {
            for (int i = 0; i < childCount(); ++i) {
                Widget c = childAt(i);
                int wx = offsetX(i);
                int wy;
                if (((wy = offsetY(i)) + c.height >= state[10]) &&
                        wy < state[10] + height) {
                    if (state[7] == 0)
                        c.paintAt(g, x + wx, y + wy);
                    else c.paintAt(g, x + wx, y + wy - state[10]);
                }
            }
        }

        // A clean row likewise recurses into both children.
        if (type == ROW && !dirty) {
            Widget left = (Widget) children.elementAt(0);
            Widget right = (Widget) children.elementAt(1);
            left.paintAt(g, x + padding, y);
            right.paintAt(g, x + width - padding - right.width, y);
        }

        if (!dirty) {
            GameMain.popClip(g);
            return;
        }
        // Cleared before drawing, so children painted below see a clean parent and repaint its
        // fill under themselves through paintTree.
        dirty = false;
        // dirty painting code.
        switch (type) {
            case CONTAINER:

                // Full redraw: the whole background first, then every child overlapping the
                // visible band is forced dirty so it paints over the new fill.
                paintFill(g, x, y, width, height);
                for (int i = 0; i < childCount(); ++i) {
                    Widget c = childAt(i);
                    int wx = offsetX(i);
                    int wy;
                    if (((wy = offsetY(i)) + c.height >= state[10]) &&
                            wy < state[10] + height) {
                        c.dirty = true;
                        if (state[7] == 0)
                            c.paintAt(g, x + wx, y + wy);
                        else c.paintAt(g, x + wx, y + wy - state[10]);
                    }
                }
                // Scroll bar in a column a quarter of the scroll image wide at the right edge:
                // arrow frames at both ends and a track between them, whose dark segments stand
                // for content above and below the view and whose light segment for the visible
                // part.
                if (state[7] > 0) {
                    int gap = state[10];
                    int slider_height = height - 2 * padding;
                    // Content height still below the viewport.
                    int slide_bottom = state[9] - gap - slider_height;
                    int k = GameMain.getImage(state[12]).getWidth();  //keys_scroll
                    int l = GameMain.getImage(state[12]).getHeight();  //keys_scroll
                    // Track length: the height less both arrow frames, padding and 2 pixels.
                    int h = height - 2 * l - 2 * padding - 2;
                    int q = k / 4;
                    // Segments scale content pixels to track pixels; e.g. total 300, track 100,
                    // offset 60 and inner height 90 give 20 above, (300-60-90)*100/300 = 50 below
                    // and a 30-pixel slider.
                    int gap_size = state[9] > 0 ? gap * h / state[9] : 0;
                    int bottom_gap_size = state[9] > 0 ? slide_bottom * h / state[9] : 0;
                    int slide_size = h - gap_size - bottom_gap_size;
                    // Content shorter than the container fills the whole track with the slider.
                    if (state[9] < height) {
                        gap_size = 0;
                        slide_size = h;
                        bottom_gap_size = 0;
                    }
                    g.setColor(0x666666);
                    g.fillRect(x + width - padding - q,
                            y + 1 + padding + l,
                            q,
                            gap_size);
                    g.fillRect(x + width - padding - q,
                            y + 1 + padding + l + gap_size + slide_size,
                            q,
                            bottom_gap_size);

                    g.setColor(0xAAAAAA);
                    g.fillRect(x + width - padding - q,
                            y + 1 + padding + l + gap_size,
                            q,
                            slide_size);

                    // Top arrow uses frame 0 at the top of the content and frame 1 otherwise.
                    GameMain.drawFrame(g, GameMain.getImage(state[12]),
                            gap_size == 0 ? 0 : q, 0, q, l,
                            x + width - padding - q, y + padding);

                    // Bottom arrow uses frame 3 while content remains below and frame 2 at the
                    // end.
                    GameMain.drawFrame(g, GameMain.getImage(state[12]),
                            bottom_gap_size > 0 ? 3 * q : 2 * q, 0, q, l,
                            x + width - padding - q, y + height - padding - l);

                }
                break;
            case IMAGE_LIST:
                Image im = GameMain.getImage(state[RESOURCE_L]);
                BitmapFont f1 = (BitmapFont) children.elementAt(0);
                int d = GameMain.getImage(state[RESOURCE_L]).getWidth() / 6;
                int h = GameMain.getImage(state[RESOURCE_L]).getHeight();
                int px = x + padding;
                int py = y + padding;
                // Focused lists use frames 0 to 2, unfocused ones frames 3 to 5.
                int j = (this.focused) ? 0 : 3 * d;

                dirty = false;
                GameMain.drawFrame(g, im, j, 0, d, h, px, py);
                for (int i = 0; i < state[1] - 1; ++i) {
                    py += h;
                    GameMain.drawFrame(g, im, j + d, 0, d, h, px, py);
                }
                py += h;
                GameMain.drawFrame(g, im, j + 2 * d, 0, d, h, px, py);
                // Text lines are centred as a block in the full height and each line horizontally.
                y += (height - state[1] * f1.charHeight) / 2;
                for (int i = 0; i < state[1]; ++i) {
                    String q = (String) children.elementAt(1 + i);
                    f1.drawText(g, x + (width - f1.measureWidth(q)) / 2, y, q);
                    y += f1.charHeight;
                }
                break;
            case LABEL:
                String q = (String) children.elementAt(0);
                BitmapFont f2 = (BitmapFont) children.elementAt(1);
                f2.drawText(g, x + padding, y + padding, q);
                break;
            case INPUT_FIELD:
                BitmapFont f = (BitmapFont) children.elementAt(0);
                String value = (String) children.elementAt(1);
                g.setColor(state[2]);
                g.fillRect(x + padding, y + padding, width - 2 * padding, height - 2 * padding);
                g.setColor(state[3]);
                g.drawRect(x + padding, y + padding, width - 2 * padding, height - 2 * padding);
                // Text starts 2 pixels inside the border and is centred vertically.
                x += (padding + 2);
                y += (height - f.charHeight - 1) / 2;
                // The cursor is an underline under character cell state[0], placed as if every
                // character were charWidth wide.
                int k = x + state[0] * f.charWidth;
                g.drawLine(k, y + f.charHeight + 1, k + f.charWidth, y + f.charHeight + 1);
                f.drawText(g, x, y, value);
                break;
            case OPTION_LIST:
                Image img = GameMain.getImage(state[3]);
                f = (BitmapFont) children.elementAt(0);
                // The option index in slot 2 maps to children index 1 + index because element 0 is
                // the font.
                q = (String) children.elementAt(1 + state[2]);
                d = img.getWidth() / 2;
                h = img.getHeight();
                // Arrows appear only while focused.
                if (this.focused) {
                    GameMain.drawFrame(g, img, 0, 0, d, h, x + padding, y + padding);
                    GameMain.drawFrame(g, img, d, 0, d, h, x + width - d - padding, y + padding);
                }
                g.setColor(state[BORDER_COLOR]);
                g.drawRect(x + d + 2, y + padding, width - d * 2 - 5, height - 1 - 2 * padding);
                g.setColor(state[SELECTED_COLOR]);
                g.fillRect(x + d + 3, y + 1 + padding, width - d * 2 - 6, height - 2 - 2 * padding);
                j = (height - f.charHeight) / 2;
                f.drawText(g, x + (width - f.measureWidth(q)) / 2, y + j, q);
                dirty = false;
                break;
            case IMAGE: {
                Image image;
                // An Image placed in children takes precedence over the resource id.
                if (children.size() > 0) image = (Image) children.elementAt(0);
                else image = GameMain.getImage(this.state[RESOURCE_L]);
                g.drawImage(image, x + padding, y + padding, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case NAMED_ITEM:

                // Only the name is held until handleKey appends the downloaded image.
                if (children.size() < 2) {
                    g.setColor(state[0]);
                    g.fillRect(x + padding, y + padding, width - 2 * padding - 1, height - 2 * padding - 1);
                    g.setColor(state[BORDER_COLOR]);
                    g.drawRect(x + padding, y + padding, width - 2 * padding - 1, height - 2 * padding - 1);
                } else g.drawImage((Image) children.elementAt(1),
                        x + padding, y + padding, Graphics.TOP | Graphics.LEFT);
                break;
            case ROW:
                Widget lw = (Widget) children.elementAt(0);
                Widget rw = (Widget) children.elementAt(1);
                // Both children are forced dirty so they redraw over the row's area.
                lw.dirty = true;
                lw.paintAt(g, x + padding, y);
                rw.dirty = true;
                rw.paintAt(g, x + width - padding - rw.width, y);
                break;

            case COLOR_BOX:
                g.setColor(0x00);
                g.drawRect(x + padding, y + padding, width - padding * 2 - 1, height - padding * 2 - 1);
                // Draws 4-pixel columns whose color depends on distance from the highlight in slot
                // 0, wrapped around the width; e.g. width 100, padding 0, slot 0 at 10 and column
                // 90 give distance 80, wrapped to 20, so 20 percent from slot 1 toward slot 2.
                for (int i = 0; i < width - 2 * padding - 3; i += 4) {
                    int l = Math.abs(state[0] - i);
                    if (l > width / 2) l = width - l;
                    g.setColor(GameMain.blendColor(state[1], state[2], (100 * l) / width));
                    // The last column is cut to the remaining width.
                    g.fillRect(x + padding + 1 + i, y + padding + 1, Math.min(4, width - 2 * padding - i), height - 2 * padding - 2);
                }
        }
        GameMain.popClip(g);
    }

    /**
     * Drops focus and schedules a redraw.
     */
    private void resetFocus() {
        dirty = true;
        focused = false;
    }

    /**
     * Not a pure test: a true result also focuses the widget, and for a container selects a child
     * inside it. Labels, images, rows and named items never take focus.
     */
    private boolean isSelectable() {
        switch (type) {
            case CONTAINER:
                // A non-scrolling container is selectable only when some child is, and then
                // selects the first such child.
                if (state[7] == 0) {
                    for (int i = 0; i < childCount(); ++i) {
                        Widget w = childAt(i);
                        if (w.isSelectable()) {
                            state[SELECTED_CHILD] = i;
                            focused = true;
                            return true;
                        }
                    }
                    return false;
                }
                // A scrolling container always accepts focus and selects the first selectable
                // child whose top lies in the current view.
                state[SELECTED_CHILD] = 0;
                selectInRange(state[10], state[10] + height, true, false);
                dirty = true;
                focused = true;
                return true;
            case NAMED_ITEM:
                return false;
            case INPUT_FIELD:
            case IMAGE_LIST:
            case OPTION_LIST:
            case COLOR_BOX:
                dirty = true;
                focused = true;
                return true;
            case LABEL:
            case IMAGE:
            case ROW:
                return false;
        }
        return false;
    }

    /**
     * Searches children forward from the first (f1 true) or backward from the last for the first
     * selectable one whose top offset lies from y up to but not including y1, moves focus to it
     * and returns true; false leaves selection and focus unchanged.
     */
    private boolean selectInRange(int y, int y1, boolean f1, boolean f2) {
        int a = 0, c = 1;
        if (!f1) {
            a = this.children.size() - 3;
            c = -1;
        }
        for (int i = a; (f1 && i < this.children.size() - 2) || (!f1 && i >= 0); i += c) {
            Widget w = childAt(i);
            offsetX(i);
            int y0 = offsetY(i);
            if (y0 >= y && y0 < y1 &&
                    w.isSelectable()) {
                if (state[SELECTED_CHILD] >= 0)
                    childAt(state[SELECTED_CHILD]).resetFocus();
                // Called again because resetting the previous selection unfocuses this same child
                // when it was already the selected one.
                childAt(i).isSelectable();
                state[SELECTED_CHILD] = i;
                // With f2 the scroll offset moves just enough to show the whole child, e.g. height
                // 100, offset 0 and a child at 80 with height 40 set the offset to 20.
                if (f2) {
                    if (offsetY(state[SELECTED_CHILD]) + w.height > state[10] + height)
                        state[10] = offsetY(state[SELECTED_CHILD]) + w.height - height;
                    if (offsetY(state[SELECTED_CHILD]) < state[10])
                        state[10] = offsetY(state[SELECTED_CHILD]);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the first pending digit-key bit, checked in this order, into 1 to 9, or 0 for bit
     * 0x01, consuming only that key; returns -1 when none is pending.
     */
    private static int keyDigit() {
        if (GameCanvas.consumeKey(0x02))
            return 1;
        if (GameCanvas.consumeKey(0x04))
            return 2;
        if (GameCanvas.consumeKey(0x08))
            return 3;
        if (GameCanvas.consumeKey(0x10))
            return 4;
        if (GameCanvas.consumeKey(0x20))
            return 5;
        if (GameCanvas.consumeKey(0x40))
            return 6;
        if (GameCanvas.consumeKey(0x80))
            return 7;
        if (GameCanvas.consumeKey(0x100))
            return 8;
        if (GameCanvas.consumeKey(0x200))
            return 9;
        if (GameCanvas.consumeKey(0x01))
            return 0;
        return -1;
    }

    /**
     * Handles keys for this widget and returns the widget that acted on them, or null; a container
     * passes keys on to its selected child, so calling this on the root reaches the focused leaf.
     */
    final Widget handleKey() {
        switch (type) {
            case CONTAINER:
                Widget wx = null;
                // Scroll handling applies only when scrolling is on and the content is at least as
                // tall as the view; otherwise keys move between selectable children.
                if (state[7] != 0 && state[9] >= height) {
                    // Key 0x400 steps to the previous child when it is selectable, scrolling so
                    // its top shows; otherwise the view scrolls back by the step in slot 11,
                    // clamped at 0.
                    if (GameCanvas.isKeyHeld(0x400) && state[9] > height) {
                        if (state[SELECTED_CHILD] >= 0)
                            wx = childAt(state[SELECTED_CHILD]);
                        if (wx != null && state[SELECTED_CHILD] > 0 && childAt(state[SELECTED_CHILD] - 1).isSelectable()) {
                            wx.resetFocus();
                            state[SELECTED_CHILD]--;
                            int px = offsetY(state[SELECTED_CHILD]);
                            if (px < state[10])
                                state[10] = px;
                            dirty = true;
                            return this;
                        }
                        // Already at the top: nothing scrolls, and the method returns null without
                        // reaching the child.
                        if (state[10] == 0) break;
                        state[10] = Math.max(state[10] - state[11], 0);
                        dirty = true;
                        // If the selection is still in view, only children above it are searched,
                        // from the bottom up; otherwise the selection is dropped and the whole new
                        // view is searched.
                        if (wx == null || offsetY(state[SELECTED_CHILD]) <= state[10] + height)
                            selectInRange(state[10], (wx == null) ? state[10] + height : offsetY(state[SELECTED_CHILD]) - 1, false, true);
                        else {
                            wx.resetFocus();
                            System.out.println(offsetY(state[SELECTED_CHILD]) + " " + state[10] + " " + state[9]);
                            state[SELECTED_CHILD] = -1;
                            wx = null;
                            selectInRange(state[10], (wx == null) ? state[10] + height : offsetY(state[SELECTED_CHILD]) - 1, false, true);
                        }
                    } else if (GameCanvas.isKeyHeld(0x1000) && state[9] > height) {
                        if (state[SELECTED_CHILD] >= 0)
                            wx = childAt(state[SELECTED_CHILD]);
                        if (wx != null && state[SELECTED_CHILD] < childCount() - 1 && childAt(state[SELECTED_CHILD] + 1).isSelectable()) {
                            wx.resetFocus();
                            state[SELECTED_CHILD]++;
                            int ch = childAt(state[SELECTED_CHILD]).height;
                            int nw = offsetY(state[SELECTED_CHILD]);
                            if (nw + ch > state[10] + height) {
                                state[10] = nw + ch - height;
                            }
                            dirty = true;
                            return this;
                        }
                        state[10] = Math.min(state[9] - height, state[10] + state[11]);
                        dirty = true;
                        selectInRange((wx == null) ? state[10] : offsetY(state[SELECTED_CHILD]) + 1, state[10] + height, true, true);
                    }
                } else {
                    // Without scrolling, keys 0x400 and 0x1000 move to the nearest selectable
                    // child before or after the current one; isSelectable in these loops focuses
                    // that child.
                    if (GameCanvas.isKeyHeld(0x400)) {
                        for (int i = state[SELECTED_CHILD] - 1; i >= 0; --i) {
                            if (childAt(i).isSelectable()) {
                                childAt(state[SELECTED_CHILD]).resetFocus();
                                state[SELECTED_CHILD] = i;
                                return this;
                            }
                        }
                    } else if (GameCanvas.isKeyHeld(0x1000)) {
                        for (int i = state[SELECTED_CHILD] + 1; i < childCount(); ++i) {
                            if (childAt(i).isSelectable()) {
                                childAt(state[SELECTED_CHILD]).resetFocus();
                                state[SELECTED_CHILD] = i;
                                return this;
                            }
                        }
                    }
                    if (state[SELECTED_CHILD] >= 0)
                        return childAt(state[SELECTED_CHILD]).handleKey();
                }
                // In the remaining cases, including after a scroll step, the key goes on to the
                // selected child.
                if (state[SELECTED_CHILD] >= 0)
                    return childAt(state[SELECTED_CHILD]).handleKey();
                break;
            case IMAGE_LIST:
                // Either key is consumed and the list returns itself.
                if (GameCanvas.consumeKey(0x40000) || GameCanvas.consumeKey(0x20000))
                    return this;
                break;
            case ROW:

                break;
            case NAMED_ITEM:
                // Polls for the network image on each call and attaches it once it is present.
                if (children.size() < 2 && NetworkTask.image != null) {
                    dirty = true;
                    children.addElement(NetworkTask.image);
                }
                break;
            case INPUT_FIELD:
                int j = keyDigit();
                // A digit is appended only below the maximum length; the cursor stops on the last
                // cell, e.g. with a maximum of 4, four digits leave the cursor at 3.
                if (j >= 0 && state[1] < state[4]) {
                    dirty = true;
                    children.setElementAt(((String) children.elementAt(1)).concat("" + j), 1);
                    state[TEXT_LENGTH]++;
                    if (state[CURSOR_POS] < state[MAX_LENGTH] - 1)
                        state[CURSOR_POS]++;
                } else if (GameCanvas.consumeKey(0x80000)) {
                    if (state[1] > 0) {
                        dirty = true;
                        children.setElementAt(((String) children.elementAt(1)).substring(0, state[TEXT_LENGTH] - 1), 1);
                        state[TEXT_LENGTH]--;
                        state[0] = state[1];
                    }
                }
                // An input field claims the key call whether or not anything changed.
                return this;
            case OPTION_LIST:
                // Key 0x2000 steps back and wraps to the last option; children.size() - 2 is the
                // last option index because element 0 is the font, e.g. 3 options wrap from 0 to
                // 2.
                if (GameCanvas.consumeKey(0x2000)) {
                    dirty = true;
                    state[SELECTION]--;
                    if (state[SELECTION] < 0)
                        state[SELECTION] = children.size() - 2;
                    return this;
                } else if (GameCanvas.consumeKey(0x800) || GameCanvas.consumeKey(0x40000) ||
                        GameCanvas.consumeKey(0x20000)) {
                    // Any of the three forward keys steps on and wraps to 0; the || chain consumes
                    // only the first of them found pressed.
                    dirty = true;
                    state[SELECTION]++;
                    if (state[SELECTION] >= children.size() - 1)
                        state[SELECTION] = 0;
                    return this;
                }
                break;
            case COLOR_BOX:
                // The highlight moves 4 pixels per call, wrapping at the inner width.
                state[0] += 4;
                state[0] %= (width - 2 * padding);
                dirty = true;
                break;
            case IMAGE:
            case LABEL:
                break;
        }
        return null;
    }

    /**
     * Slot indices into state; they overlap because each type has its own slot layout.
     */
    private static final int RESOURCE_L = 0,

    //input_field keys
    CURSOR_POS = 0,
            TEXT_LENGTH = 1,
            MAX_LENGTH = 4,

    //option_list keys
    SELECTION = 2,
            SELECTED_COLOR = 0,
            BORDER_COLOR = 1,

    // container
    SELECTED_CHILD = 1;


};
