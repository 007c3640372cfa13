package TalvaRix;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The messages of the toolkit's own screens, read from a key=value file (UTF-8, one pair a line).
 * A message that is not there is shown as its key.
 */
public class LocalizationSupport {
	private static Hashtable m_Messages = new Hashtable();

	/**
	 * Reads the bundle for the locale (messages_en.properties for en) if there is one, else the
	 * bundle itself; a missing bundle leaves the keys as they are.
	 */
	public static void initLocalizationSupport(String _locale, String _bundle) {
		m_Messages.clear();
		InputStream in = null;
		if (_locale != null && _bundle.endsWith(".properties")) {
			in = LocalizationSupport.class.getResourceAsStream(_bundle.substring(0, _bundle.length() - 11) + "_" + _locale + ".properties");
		}
		if (in == null) {
			in = LocalizationSupport.class.getResourceAsStream(_bundle);
		}
		if (in == null) {
			return;
		}
		try {
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			for (int c = reader.read(); ; c = reader.read()) {
				if (c == -1 || c == '\n') {
					String s = line.toString().trim();
					int eq = s.indexOf('=');
					if (eq > 0 && !s.startsWith("#")) {
						m_Messages.put(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
					}
					line.setLength(0);
					if (c == -1) {
						break;
					}
				} else {
					line.append((char) c);
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getMessage(String _key) {
		String value = (String) m_Messages.get(_key);
		return value == null ? _key : value;
	}
}
