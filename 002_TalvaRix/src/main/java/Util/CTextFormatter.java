/*
 * Wraps text into lines that fit a pixel width for a given font. FormattedText first cuts the text
 * at each newline. It then runs every line through Format again, cutting after each space and
 * greedily rejoining neighbouring pieces while their summed widths stay within the limit. Finally
 * it flattens all resulting lines into one array, keeping their order.
 */
package Util;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class CTextFormatter {
	public static String[] FormattedText(String aInputText,
			Font aFont, int aMaxStringLengthInPixels) {
		String[] res = Format(aInputText, aFont,
				aMaxStringLengthInPixels, '\n', false, false);
		String[][] all = new String[res.length][];
		int total = 0;
		for (int i = 0; i < res.length; ++i) {
			all[i] = Format(res[i], aFont,
					aMaxStringLengthInPixels, ' ', true, true);
			total += all[i].length;
		}
		int c = 0;
		res = new String[total];
		for (int i = 0; i < all.length; ++i)
			for (int j = 0; j < all[i].length; ++j)
				res[c++] = all[i][j];
		return res;
	}

	private static String[] Format(String aInputText, Font aFont,
			int aMaxStringLengthInPixels, char aDelim,
			boolean aTryToJoin, boolean aKeepDelim) {
		char delim = aDelim;
		Vector words = new Vector();
		Vector len = new Vector();
		int c = 0;
		int size = aInputText.length();
		// The text is split at each delimiter, and with aKeepDelim the delimiter stays at the end
		// of its piece. A text ending in the delimiter yields no trailing empty piece, so "ab\n"
		// gives only "ab", while "a\n\nb" gives "a", " ", "b".
		while (c < size) {
			int pos = aInputText.indexOf(delim, c);
			if (pos == -1)
				pos = size;
			String str = aInputText.substring(c, pos
					+ (aKeepDelim && pos < size ? 1 : 0));
			c = pos + 1;

			// Empty pieces become a single space
			if (str.length() == 0)
				str += ' ';
			words.addElement(str);
			len.addElement(new Integer(aFont.stringWidth(str)));
		}

		// Widths are summed from the cached values, not remeasured. With a 50 pixel limit and
		// pieces 20, 20 and 20 wide, the first two merge to 40; then 40 + 20 exceeds 50, so two
		// lines remain. A piece wider than the limit is never split.
		if (aTryToJoin) {
			c = 0;
			while (c < words.size() - 1) {
				int l0 = ((Integer) len.elementAt(c))
						.intValue();
				int l1 = ((Integer) len.elementAt(c + 1))
						.intValue();
				if (l0 + l1 <= aMaxStringLengthInPixels) {
					len.setElementAt(new Integer(l0 + l1), c);
					len.removeElementAt(c + 1);
					String s0 = (String)words.elementAt(c);
					String s1 = (String)words.elementAt(c + 1);
					words.setElementAt(s0 + s1, c);
					words.removeElementAt(c + 1);
				} else
					++c;
			}
		}

		size = words.size();
		String[] res = new String[size];
		for (int i = size - 1; i >= 0; --i)
			res[i] = (String) words.elementAt(i);
		return res;
	}
}
