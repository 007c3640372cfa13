/*
 * Turns phone keypad presses into text, either as plain digits or by multi-tap, which cycles
 * through a row of characters for each key. All state is static and shared across callers.
 * Initialise chooses the character rows by locale, and GetKey uses the time and key of the
 * previous press to decide whether a press starts a new character or advances the current one.
 */
package TalvaRix;

/*
 * The Key handler in numeric mode returns the digit corresponding to the key. If not numeric
 * returns the letter that the key shows.
 */
public class KCKeyHandler {
	/***************************************************************
	 * DECLARATIONS
	 **************************************************************/
	public static boolean m_bNewChar = false;

	private static long m_iLastPressTime = 0;

	private static int m_iLastKeyCode = -1;

	private static int m_iLocale = 0;

	private static int m_iKeyPressCount = 0;

	private final static String[] m_strLocale = { "EN", "DE", "IT", "FR", "ES" }; // English, German, Italian, French, Spanish

	/**
	 * Rows are indexed by locale, then by digit: row 0 is for key 0, row 1 holds punctuation, and
	 * some locales append extra letters to a row.
	 */
	public static String[][] m_strCharSet = { { "0+", "1&;_',?.!@-:()~", "abc2", "def3",
			"ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" }, // English Keys
			{ "0+", "1&;_',?.!@-:()~", "abc2" + (char) 0xE4, "def3", "ghi4", "jkl5",
					"mno6" + (char) 0xF6, "pqrs7" + (char) 0xDF, "tuv8" + (char) 0xFC,
					"wxyz9" }, // German Keys
			{ "0+", "1&;_',?.!@-:()~", "abc2" + (char) 0xE0, "def3"
					+ (char) 0xE9 + (char) 0xE8, "ghi4" + (char) 0xED + (char) 0xEC
					+ (char) 0xEE, "jkl5", "mno6" + (char) 0xF3 + (char) 0xF2,
					"pqrs7", "tuv8" + (char) 0xFA + (char) 0xF9, "wxyz9" }, // Italian Keys
			{ "0+", "1&;_',?.!@-:()~", "abc2" + (char) 0xE0 + (char) 0xE2
					+ (char) 0xE7, "def3" + (char) 0xE9 + (char) 0xE8 + (char) 0xEA
					+ (char) 0xEB, "ghi4" + (char) 0xEE + (char) 0xEF, "jkl5",
					"mno6" + (char) 0xF4 + (char) 0x153, "pqrs7",
					"tuv8" + (char) 0xF9 + (char) 0xFB, "wxyz9" }, // French Keys
			{ "0+", "1&;_',?.!@-:()~", "abc2" + (char) 0xE1, "def3" + (char) 0xE9,
					"ghi4" + (char) 0xED, "jkl5", "mno6" + (char) 0xF1 + (char) 0xF3,
					"pqrs7", "tuv8" + (char) 0xFA + (char) 0xFC, "wxyz9" }, // Spanish Keys
	};

	/***************************************************************
	 * CONSTRUCTORS
	 **************************************************************/
	private KCKeyHandler() {
	}

	/***************************************************************
	 * PUBLIC METHODS
	 **************************************************************/
	public static void Initialise(String _szLocale) {
		// Unknown codes fall back to index 0. Matching ignores case, and a null locale throws on
		// toUpperCase.
		m_iLastPressTime = 0;
		m_iLocale = 0; // Default English
		String _szUpper = _szLocale.toUpperCase();
		for (int i = 0; i < m_strLocale.length; i++) {
			if (0 == m_strLocale[i].compareTo(_szUpper))
				m_iLocale = i;
		}
	}

	public static boolean NewCharAvailable(int _Key) {
		// Key codes 48 to 57 map to digits 0 to 9. A press counts as new after more than 750 ms or
		// on a different key, so pressing 2 twice within half a second returns false the second
		// time.
		int _ndx = _Key - 48;
		long _iCurTime = System.currentTimeMillis();
		if (((_iCurTime - m_iLastPressTime) > 750)
				|| (m_iLastKeyCode != _ndx)) {
			return true;
		} else {
			return false;
		}
	}

	public static String GetKey(int _iKeyCode, boolean _bNumeric) {
		int _ndx = _iKeyCode - 48;
		// Numeric mode returns the digit at once and leaves the timing state untouched.
		if (true == _bNumeric && _ndx >= 0 && _ndx <= 9) {
			m_bNewChar = true;
			return String.valueOf(_ndx);
		} else if (_ndx >= 0 && _ndx <= 9) {
			m_bNewChar = NewCharAvailable(_iKeyCode);
			long _iCurTime = System.currentTimeMillis();
			if (true == m_bNewChar) {
				m_iKeyPressCount = 0;
			}
			String _szTmp = m_strCharSet[m_iLocale][_ndx];

			// Cycles through the row: on English key 2, repeated quick presses give a, b, c, 2.
			// The count then reaches the row length of 4 and wraps, so the next press gives a
			// again.
			String _szRet = _szTmp.substring(m_iKeyPressCount,
					m_iKeyPressCount + 1);
			m_iLastPressTime = _iCurTime;
			m_iLastKeyCode = _ndx;
			m_iKeyPressCount = m_iKeyPressCount + 1;
			if (m_iKeyPressCount >= _szTmp.length()) {
				m_iKeyPressCount = 0;
			}
			return _szRet;

		}
		// Non-digit keys return null and clear the last press time, so the next digit always
		// starts a new character.
		m_iLastPressTime = 0;
		return null;
	}
}
