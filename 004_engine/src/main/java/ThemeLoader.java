import engine.BitmapFont;
import engine.GameCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A loader and container for the theme file
 */
public final class ThemeLoader
{
	Vector images;
	Vector imageNames;
	Vector imageWidths;
	Vector imageHeights;
	
	/**
	 * Pointer to background image
	 */
	Image background;
	
	/**
	 * Pointer to header background image (for titles)
	 */
	Image headerBackground;

	/**
	 * Pointer to the (selected) right arrow
	 */
	Image arrowRightSelected;
	
	/**
	 * Pointer to the (normal) right arrow
	 */
	Image arrowRightNormal;
	
	/**
	 * Pointer to the (selected) up arrow
	 */
	Image arrowUpSelected;
	
	/**
	 * Pointer to the (selected) down arrow
	 */
	Image arrowDownSelected;

	/**
	 * Pointer to the (normal) up arrow
	 */
	Image arrowUpNormal;
	
	/**
	 * Pointer to the (normal) down arrow
	 */
	Image arrowDownNormal;
	
	/**
	 * The variant of the theme loaded
	 */
	int variant;
	
	/**
	 * Default font for text
	 */
	BitmapFont mainFont;

	/**
	 * Default font for titles
	 */
	BitmapFont titleFont;

	/**
	 * Default font for menu items
	 */
	BitmapFont menuFont;
	
	/**
	 * Default font for selected menu items
	 */
	BitmapFont menuSelectedFont;
	
	/**
	 * Default font for footers
	 */
	BitmapFont footerFont;
	
	/**
	 * Default font for links
	 */
	BitmapFont linkFont;
	
	/**
	 * Creates a new theme loader
	 *
	 * @param cn The canvas
	 * @param file A vector containing all the lines of the file, one line per element
	 * @param variant The variant of this file
	 */
	public ThemeLoader(GameCanvas cn, Vector file, int variant) throws IOException
	{
		this.variant = variant;
		
		// Load standard images
		this.headerBackground = Image.createImage("/header_bg.png");
		this.background = Image.createImage("/background.png");
		this.arrowRightSelected = Image.createImage("/arrow_right_select.png");
		this.arrowRightNormal = Image.createImage("/arrow_right_normal.png");
		this.arrowUpSelected = Image.createImage("/arrow_up_select.png");
		this.arrowDownSelected = Image.createImage("/arrow_down_select.png");
		this.arrowUpNormal = Image.createImage("/arrow_up_normal.png");
		this.arrowDownNormal = Image.createImage("/arrow_down_normal.png");
		
		this.images = new Vector(); 
		this.imageNames = new Vector();
		this.imageWidths = new Vector(); 
		this.imageHeights = new Vector();
		
		String addImage = null;
		for (int i = 0; i < file.size(); i++)
		{
			addImage = (String) file.elementAt(i);
			if (addImage.startsWith("addImage\u00ac"))
			{
				String[] s = splitAll(addImage);
				images.addElement(Image.createImage(s[1]));
				imageNames.addElement(s[2]); 
				imageWidths.addElement(new Integer(Integer.parseInt(s[3])));
				imageHeights.addElement(new Integer(Integer.parseInt(s[4])));
			}
		}
		
		this.mainFont = loadFont("mainFont", file);	
		this.titleFont = loadFont("titleFont", file);
		this.menuFont = loadFont("menuFont", file);	
		this.menuSelectedFont = loadFont("menuSelectedFont", file);	
		this.footerFont = loadFont("footerFont", file);
		this.linkFont = loadFont("linkFont", file);
	
	}
	
	/*********************
	* STATIC METHODS     *
	**********************/
	
	
	
	
	/**
	 * Returns a bitmap font from the given file at the given prefix
	 *
	 * @param prefix The current prefix to lookup vars in the file
	 * @param file A vector containing all the lines in the file
	 */
	 private static BitmapFont loadFont(String prefix, Vector file) throws IOException
	 {
	 	String  fontFile = findValue(prefix, file);
	 	
	 	String  fontChars = findValue(fontFile + "Chars", file);
	 	int[]   fontWidth = parseIntList(findValue(fontFile + "Width", file));
	 	int		fontSpace = Integer.parseInt(findValue(fontFile + "Height", file));
	 	int		fontYSpace = Integer.parseInt(findValue(fontFile + "WhiteSpace", file));
	 	
	 	// Max value of chars
	 	int max = (fontChars.charAt(fontChars.length() -1) + 256) % 256;	
	 	int[] widths = new int[max];
	 	int[] positions = new int[widths.length];
	 	int dx = 0;
	 	for (int i = 0; i < fontChars.length(); i++)
	 	{
	 		int c = (fontChars.charAt(i) - '!');
	 		widths[c] = fontWidth[i];
	 		positions[c] = dx;
	 		dx += fontWidth[i];
	 	}
	 	
	 	return new BitmapFont(Image.createImage("/" + fontFile), widths, positions, fontYSpace, fontSpace);
	 	
	 
	 }
	
	/**
	 * Returns an array of ints from a value like i\u00aci\u00aci\u00ac...
	 *
	 * @param value The value to parse
	 */
	 private static int[] parseIntList(String value)
	 {
	 	int l = 0;
	 	for (int i = 0; i < value.length(); i++)
	 		if (value.charAt(i) == '\u00ac')
	 			l++;
	 	l++;
	 	int[] nV = new int[l];
	 	for (int i = 0; i < l -1; i++)
	 	{
	 		nV[i] = Integer.parseInt(value.substring(0, value.indexOf("\u00ac", 0)));
	 		value = value.substring(value.indexOf("\u00ac", 0) + 1);
	 	}
	 	nV[nV.length -1] = Integer.parseInt(value);
	 	return nV;
	 }
	 
	/**
	 * Returns an exact array split.
	 */
	private static String[] splitFields(final String fields, final int expectedCount) {
		int index = 0;
		final String[] parts = new String[expectedCount];
		for (int i = 0; i < parts.length - 1; i++) {
			parts[i] = fields.substring(index, fields.indexOf('\u00ac', index));
			index = fields.indexOf('\u00ac', index) + 1;
		}
		parts[parts.length -1] = fields.substring(index);
		return parts;
	}
		
	 /**
	 * Returns an array of booleans from a value like t\u00acf\u00act\u00ac...
	 *
	 * @param value The value to parse
	 */
	 public static boolean[] parseBooleans(String value)
	 {
	 	int index = 0, l = 1;
	 	while ((index = value.indexOf('\u00ac', index)+1) > 0) l++;
	 	index = 0;
	 	final boolean[] results = new boolean[l];
	 	for (int i = 0; i < l -1; i++)
	 	{
	 		results[i] = value.substring(index, value.indexOf('\u00ac', index)).equals("t");
	 		index = value.indexOf('\u00ac', index) + 1;
	 	}
	 	results[results.length -1] = value.substring(index).equals("t");
	 	return results;
	 
	 }
	 
	
	/**
	 * Splits the given string upon all \u00ac chars. Empty parts are kept.
	 *
	 * @param value The value
	 */
	public static String[] splitAll(String value)
	{
		int index = 0, l = 1;
		while ((index = value.indexOf('\u00ac', index)+1) > 0) l++;
		return splitFields(value, l);
	}

	/**
	 * Converts the given hex value into an integer
	 */
	static int parseHexColour(final String value) {
		int colour = 0, c;
		for (int i = 0; i < value.length(); i++) {
			c = (byte) value.charAt(i);
			if (c > 96) c -= 32;
			if (c > 64) c -= 7;
			if (c < 48 || c > 63)
				throw new RuntimeException("Invalid hex colour: " + value);
			colour = colour * 16 + c - '0';
		}
		return colour;
	}

	/**
	 * Looks up a key/value pair in a list of strings and returns the corresponding value.
	 * The given list of keys is scanned backwards and the first match is returned.
	 * If the key can't be located a runtime exception is thrown.
	 */
	static String findValue(final String key, final Vector text) {
		// Add an = to the key
		final String search = key + "=";
		String lastHit;
		for (int i = text.size() - 1; i >= 0; i--)
			if ((lastHit = ((String)text.elementAt(i))).startsWith(search))
				return lastHit.substring(search.length());
		// Nothing found
		throw new RuntimeException("Unable to find " + search);
	}

	/**
	 * Reads a text resource into a vector of strings, one string per line.
	 * '|' is turned into a line break inside a line and '\r' into a space.
	 * A vector containing the loaded text is returned.
	 */
	static Vector readLines(final String file) throws IOException {
		final Vector vec = new Vector();
		int read, start;
		// Load and copy data to the temporary buffer
		final char[] ins = new char[500];
		StringBuffer line = new StringBuffer();
		
		// Open from resource
		final InputStream in = file.getClass().getResourceAsStream(file);
		if (in == null)
		{
			throw new IOException("File not found");
		}
		final InputStreamReader reader = new InputStreamReader(in);
		while ((read = reader.read(ins)) > 0) {
			start = 0;
			for (int i = 0; i < read; i++)
				switch (ins[i]) {
				case '|':
					ins[i] = '\n';
					break;
				case '\n':
					line.append(ins, start, i - start);
					start = i + 1;
					vec.addElement(line.toString().trim());
					line.delete(0, line.length());
					continue;
				case '\r':
					ins[i] = ' ';
				}
			line.append(ins, start, read - start);
		}
		// Add the last line
		if (line.length() > 0)
			vec.addElement(line.toString().trim());
		reader.close();
		System.gc();
		return vec;
	}	

}
