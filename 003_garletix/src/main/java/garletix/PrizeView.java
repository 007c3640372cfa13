/*
 * Lays out and draws a three-option question panel. setupLayout creates five row items and two
 * panel trees that share them, setupItems wraps the texts and chooses the tree and row heights
 * that fit the screen, and drawPanel paints the chosen tree. openMenu puts that panel into the top
 * scene and closeMenu restores the scene. select removes options through the shared states array,
 * and countOptions and isAnswered report the outcome. setupLayout must run before setupItems, and
 * setupItems before drawing or selecting.
 */
package garletix;

import javax.microedition.lcdui.Graphics;

import unnamed.QuizScreen;

public final class PrizeView extends ViewItem {
	private static QuizScreen renderer;
	private static PrizeView topRow;
	private static PrizeView textRow;
	private static PrizeView bottomRow;
	private static PrizeView choiceRow;
	private static PrizeView buttonRow;
	private static ScrollPanel rootBox;
	private static ScrollPanel choiceBox;
	private static ScrollPanel textBox;
	private static ScrollPanel buttonBox;
	private static String[] lines;
	private static String[][] labels = new String[3][];
	private static int[] states = new int[3];
	private static int[] widths;
	private static int rowWidth;
	private static int rowHeight;
	private static int spareWidth;
	private static int minWidth;
	private static int minHeight;
	private static int available;
	private static ScrollPanel current;
	private static Object data2;
	private static int selected;
	private static boolean done;
	private static boolean open;
	public static int maxChoices = 1;

	public static void setupLayout(QuizScreen screen, Object data, int topHeight, int textHeight, int bottomHeight, int widthPad, int heightPad) {
		renderer = screen;
		data2 = data;
		topRow = new PrizeView();
		topRow.type = 202;
		topRow.height = topHeight;
		textRow = new PrizeView();
		textRow.type = 200;
		bottomRow = new PrizeView();
		bottomRow.type = 203;
		bottomRow.height = textHeight;
		choiceRow = new PrizeView();
		choiceRow.type = 201;
		buttonRow = new PrizeView();
		buttonRow.type = 204;
		buttonRow.height = bottomHeight;
		// Height left for the text and table rows after the three fixed rows.
		available = GameScreen.screenHeight - topHeight - textHeight
				- bottomHeight;
		// Baseline of two lines per option, giving the smallest table measure; minHeight is the
		// measure for three text lines.
		widths = new int[] { 2, 2, 2 };
		minWidth = screen.measureRows(widths, data);
		spareWidth = available - minWidth;
		minHeight = screen.measureWidth(3, data);
		rootBox = new ScrollPanel(GameScreen.screenHeight);
		textBox = new ScrollPanel(GameScreen.screenHeight - topHeight
				- bottomHeight);
		rootBox.addItem(topRow);
		rootBox.addItem(textBox);
		rootBox.addItem(buttonRow);
		textBox.addItem(textRow);
		textBox.addItem(bottomRow);
		textBox.addItem(choiceRow);
		choiceBox = new ScrollPanel(GameScreen.screenHeight);
		buttonBox = new ScrollPanel(-1);
		choiceBox.addItem(topRow);
		choiceBox.addItem(buttonBox);
		choiceBox.addItem(bottomRow);
		choiceBox.addItem(choiceRow);
		choiceBox.addItem(buttonRow);
		buttonBox.addItem(textRow);
		rootBox.clearBackground();
		textBox.clearBackground();
		choiceBox.clearBackground();
		buttonBox.clearBackground();
		rowWidth = (contentWidth - widthPad)
				/ GameScreen.smallFont.getCharWidth();
		rowHeight = (contentWidth - heightPad)
				/ GameScreen.smallFont.getLineHeight();
	}

	/**
	 * point is the index of the option that select treats as the selected one.
	 */
	public static void setupItems(String title, String[] options, int point) {
		selected = point;
		lines = Config.wrapText(title, rowWidth);
		int index = 0;
		int bit = 128;
		while (index < 3) {
			labels[index] = Config.wrapText(options[index], rowHeight);
			widths[index] = labels[index].length;
			// Initial states are 128, 256 and 512; any value other than -1 or -2 counts as still
			// open.
			states[index] = bit;
			index++;
			bit <<= 1;
		}
		int needWidth = renderer.measureRows(widths, data2);
		int needHeight;
		if ((needHeight = renderer.measureWidth(lines.length, data2)) < minHeight)
			needHeight = minHeight;
		// When both fit, extra space goes to the text if the table is at its minimum, otherwise to
		// the table. Example: available 200 and minWidth 60 give spareWidth 140; a table of 80
		// with text of 50 fits, so the text gets 200 - 80 = 120.
		if (needWidth + needHeight <= available) {
			current = rootBox;
			textBox.totalHeight = 0;
			if (needWidth <= minWidth && needHeight <= spareWidth) {
				needWidth = minWidth;
				needHeight = spareWidth;
			} else if (needWidth > minWidth) {
				needHeight = available - needWidth;
			} else
				needWidth = available - needHeight;
		} else {
			int spare;
			// When they don't fit, choiceBox is used only if the space beside the table still
			// holds minHeight, with the text wrapped in a box of that size.
			if ((spare = available - needWidth) < minHeight) {
				current = rootBox;
				textBox.totalHeight = 0;
			} else {
				current = choiceBox;
				buttonBox.height = spare;
				buttonBox.totalHeight = 0;
			}
		}
		textRow.height = needHeight;
		choiceRow.height = needWidth;
		done = false;
	}

	public static int countOptions() {
		int count = 0;
		for (int i = 0; i < 3; i++) {
			if (states[i] != -1 && states[i] != -2) {
				count++;
			}
		}
		// Also ends the question, which makes isAnswered return true, and redraws the table.
		done = true;
		choiceRow.dirty = true;
		return count;
	}

	public final boolean isPassive() {
		return true;
	}

	public final void drawItem(Graphics graphics, int mode, int y, int extra,
			int height, boolean focused) {
		// Only dirty rows are repainted; type 203 has no case here, so it draws nothing.
		if (!dirty)
			return;
		int modeFlag;
		int width = (modeFlag = (mode == 1) ? 1 : 0) != 0 ? screenWidth
				- ScrollPanel.scrollBarWidth : screenWidth;
		switch (type) {
		case 200:
			renderer.drawList(graphics, 0, y, width, height, lines,
					data2);
			break;
		case 201:
			renderer.drawTable(graphics, 0, y, width, height, labels,
					states, data2);
			break;
		case 202:
			renderer.drawBackgroundBar(graphics, 0, y, width, height);
			break;
		case 204:
			renderer.drawFooter(graphics, 0, y, width, height);
			break;
		default:
		}
		dirty = false;
	}

	public static void drawPanel(Graphics graphics) {
		current.paint(graphics, 0);
	}

	public static void openMenu() {
		// The open flag stops a second call from saving the scene's draw list twice.
		if (!open) {
			open = true;
			SceneManager top = SceneManager.stack[SceneManager.stackDepth];
			SceneManager.savedLists[SceneManager.savedCount++] = top.drawList;
			top.drawList = current;
			GameScreen.setCurrentPanel(current);
			GameScreen.clearKeys();
			top.lastEvent = -2;
			GameScreen.resumePaint();
			GameScreen.menuOpen = true;
		}
	}

	public static void closeMenu() {
		if (open) {
			open = false;
			SceneManager top;
			(top = SceneManager.stack[SceneManager.stackDepth])
					.restoreState();
			GameScreen.menuOpen = false;
		}
	}

	public static void markDirty(boolean top, boolean text, boolean bottom,
			boolean choice, boolean button) {
		if (top)
			topRow.dirty = true;
		if (text)
			textRow.dirty = true;
		if (bottom)
			bottomRow.dirty = true;
		if (choice)
			choiceRow.dirty = true;
		if (button)
			buttonRow.dirty = true;
	}

	/**
	 * Returns 2 when the selected option is removed, 1 for another option, and 0 for an index out
	 * of range or an option already removed. Once the count of open options equals maxChoices, the
	 * selected one is forced to -2. Example with maxChoices 1 and selected 0: removing options 1
	 * and 2 leaves one open, so states[0] becomes -2.
	 */
	public static int select(int index) {
		if (index >= 0 && index < states.length) {
			if (states[index] != -1 && states[index] != -2) {
				states[index] = (index == selected) ? -2 : -1;
				int count = 0;
				for (int k = 0; k < 3; k++) {
					if (states[k] != -1 && states[k] != -2) {
						count++;
					}
				}
				if (count == maxChoices) {
					states[selected] = -2;
				}
				choiceRow.dirty = true;
				if (index == selected)
					return 2;
				return 1;
			}
			return 0;
		}
		return 0;
	}

	public static boolean isDone() {
		return done;
	}

	public static boolean isAnswered() {
		// True once the selected option is marked -2 or countOptions has run.
		if (states[selected] != -2 && !done) {
			return false;
		}
		return true;
	}
}
