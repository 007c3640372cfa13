/*
 * A read-only text panel that word-wraps an array of lines to its width and shows a window of
 * them. The up and down keys scroll that window one line at a time. setText does the wrapping and
 * works out the line height, the number of visible lines and the vertical centring, and OnPaint
 * draws from the current top line. The remaining key handlers, the focus callbacks and tick do
 * nothing.
 */
package TalvaRix;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class KCScrollableTextArea extends KCDisplayObject implements
		TickListener {
	private String[] wrappedText;

	private int x;

	private int y;

	private int width;

	private int height;

	private Font font;

	private int fontHeight;

	private int maxLines;

	/**
	 * Vertical offset that splits leftover pixels so the text block is centred.
	 */
	private int dy;

	private int currentTopLine = 0;

	public KCScrollableTextArea(String[] text, int x, int y, int width,
			int height, Font font, KCCanvas canvas, int flags) {
		super(canvas, width, flags);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.font = font;
		setText(text);
	}

	public KCScrollableTextArea(KCCanvas _canvas, int _width, int _flags) {
		super(_canvas, _width, _flags);
		this.width = _width;
		this.font = Font.getDefaultFont();
	}

	/**
	 * Re-wraps the text and resets scrolling to the top.
	 */
	public void setText(String[] newText) {
		wrappedText = convertTextToWrapped(newText);
		// Line height is the font height plus 1, rounded up to even; font 13 gives 14, font 14
		// gives 16. With height 100 and line height 16: 6 lines, and dy=(100%16)/2=2.
		fontHeight = font.getHeight()+1;

		// This ensures the font height is even
		if ((fontHeight % 2) > 0)
			fontHeight++;

		// The visible line count is capped at the number of wrapped lines, so short text draws
		// without reading past the array.
		maxLines = height / fontHeight;
		if (maxLines > wrappedText.length) {
			maxLines = wrappedText.length;
		}
		dy = (height % fontHeight) / 2;
		currentTopLine = 0;
	}

	/**
	 * Lines that fit are kept as they are; longer ones are replaced in place by the pieces from
	 * format.
	 */
	private String[] convertTextToWrapped(String[] textToConvert) {
		Vector wrappedTextVector = new Vector();
		for (int i = 0; i < textToConvert.length; i++) {
			if (font.stringWidth(textToConvert[i]) > width) {
				String[] splitStrings = format(textToConvert[i]);
				for (int j = 0; j < splitStrings.length; j++) {
					wrappedTextVector.addElement(splitStrings[j]);
				}
			} else {
				wrappedTextVector.addElement(textToConvert[i]);
			}
		}
		String[] wrappedText = new String[wrappedTextVector.size()];
		wrappedTextVector.copyInto(wrappedText);

		return wrappedText;
	}

	/**
	 * Greedy fit on trimmed text: the piece grows one character at a time until it is too wide,
	 * then backs off by one. If text remains, it looks back for a space or punctuation mark and
	 * breaks just after it; if there is none, it cuts hard. For "hello world" with room for 9
	 * characters, the break lands at the space, giving "hello " and "world".
	 */
	private final String[] format(String text) {
		Vector resultBuffer = new Vector();

		int startIndex = 0;

		text = text.trim();
		int textLength = text.length();

		while (startIndex < textLength) {
			int length = 1;
			// Increase length until string is larger than limit.
			while ((startIndex + length) <= textLength) {
				if ((font.substringWidth(text, startIndex, length)) > width) {
					length--;
					break;
				}
				length++;
			}

			// The grow loop can overshoot the end by one, so the piece is clamped to the remaining
			// text.
			if ((startIndex + length) > textLength) {
				length = textLength - startIndex;
			} else {
				if ((startIndex + length) < textLength) {
					// Try to break at a space or punctuation character.
					int charIndex = startIndex + length - 1;
					while (charIndex > startIndex) {
						if (isPunctuation(text.charAt(charIndex))) {
							length = charIndex + 1 - startIndex;
							break;
						}
						charIndex--;
					}
				}
			}

			resultBuffer.addElement(text.substring(startIndex, startIndex
					+ length));
			startIndex += length;
			// Skip/compact spaces.
			while (startIndex < textLength && ' ' == text.charAt(startIndex)) {
				startIndex++;
			}
		}

		String[] result = new String[resultBuffer.size()];
		resultBuffer.copyInto(result);

		return result;
	}

	private final boolean isPunctuation(char c) {
		return -1 != " .,:;\n".indexOf(c);
	}

	protected boolean DefaultKeyPressedHandler(int iKeyCode) {
		return true;
	}

	public void OnPaint(Graphics g) {
		int yPos = y + dy;
		int pos = currentTopLine;
		g.setColor(0);
		for (int i = 0; i < maxLines; i++) {
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.drawString(wrappedText[pos++], x, yPos, 20);
			yPos += fontHeight;
		}
	}

	public void tick() {
	}

	protected boolean OnDownKeyPressed() {
		// Stops once the last line is visible; with 10 lines and 6 visible, the top line goes no
		// further than 4.
		if (currentTopLine < wrappedText.length - maxLines) {
			currentTopLine++;
		}
		return false;
	}

	protected boolean OnUpKeyPressed() {
		if (currentTopLine > 0) {
			currentTopLine--;
		}
		return false;
	}

	protected boolean OnLSKPressed() {
		return false;
	}

	protected boolean OnRSKPressed() {
		return false;
	}

	protected boolean OnLeftKeyPressed() {
		return false;
	}

	protected boolean OnRightKeyPressed() {
		return false;
	}

	protected boolean OnFireKeyPressed() {
		return false;
	}

	protected boolean OnSpaceKeyPressed() {
		return false;
	}

	public void OnGotFocus() {
	}

	public void OnLostFocus() {
	}

	public int GetWidth() {
		return -1;
	}

	public int GetHeight() {
		return -1;
	}

	public boolean Validate() {
		return true;
	}

	public String toString() {
		return "KCScrollableTextArea";
	}
}
