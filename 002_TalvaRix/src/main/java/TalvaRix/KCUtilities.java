/*
 * Static helpers shared by the app's screens. Key codes, a current font, selection colours and an
 * image folder live in static fields that the setters fill and the drawing and loading methods
 * read, so the Initialise and Set methods must run before code that relies on those values.
 * WrapText draws text line by line, asking GetPrintableLine for each break point until the
 * remainder fits; OptimumStringCharacters and viewableString trim single lines instead. Other
 * methods format millisecond times as text, load images, draw boxed or outlined text, and close
 * record stores and streams, reporting any failure as false.
 */
package TalvaRix;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implementing the constants interface lets its constants be used here unqualified.
 */
public class KCUtilities implements TalvaRix.KCInterfaces.KCConstants
{
    /**
     * Null means no font has been chosen, and GetCurrentFont then falls back to the device default
     * font.
     */
    private static Font m_CurrentFont = null;
    private static int m_cSelected = 0xff0000;
    private static int m_cNotSelected = 0xaaaaaa;
    private static String m_szImageDirectory = "";
    private static int m_iScreenSize = 2;
    
	/**
	 * Each key field is 0 until one of the initialise methods runs, and then holds the magnitude
	 * of the code it was given.
	 */
	public static int KEY_RSK = 0;
	public static int KEY_LSK = 0;
	public static int KEY_HASH = 0;
	public static int KEY_SPACE = 0;
	public static int KEY_UP = 0;
	public static int KEY_LEFT = 0;
	public static int KEY_RIGHT = 0;
	public static int KEY_DOWN = 0;
	public static int KEY_FIRE = 0;
	public static int KEY_MSK = 0;
 
    /**
     * Holds the up arrow, down arrow and grey bar at indexes 0, 1 and 2, the order in which
     * InitialiseArrows adds them and the accessors read them.
     */
    private static Vector ArrowPainterImages = new Vector();
    
    /**
     * Private so that the class is used only through its static members.
     */
    private KCUtilities()
    {
    }
    
    public static void InitialiseKeyHandler(int _RSK,
    										int _LSK,
    										int _MSK,
    										int _HASH,
    										int _UP,
    										int _DOWN,
    										int _LEFT,
    										int _RIGHT,
    										int _FIRE,
    										int _SPACE)
    {
    	// Codes are stored as absolute values, so a handler must compare Math.abs of a received
    	// key code with these fields; a negative code compared directly would never match.
    	KEY_RSK = Math.abs(_RSK);
    	KEY_LSK = Math.abs(_LSK);
    	KEY_HASH = Math.abs(_HASH);
    	KEY_SPACE = Math.abs(_SPACE);
    	KEY_UP = Math.abs(_UP);
    	KEY_LEFT = Math.abs(_LEFT);
    	KEY_RIGHT = Math.abs(_RIGHT);
    	KEY_DOWN = Math.abs(_DOWN);
    	KEY_FIRE = Math.abs(_FIRE);
    	KEY_MSK = Math.abs(_MSK);
    }
    
    public static void InitialiseKeyHandler(int _RSK,
											int _LSK,
											int _MSK,
											int _HASH,
											int _SPACE)
	{
    	// Sets only the soft, hash and space keys and leaves the direction and fire keys
    	// untouched; together with IntialiseGameKeys it covers the same ten fields as the longer
    	// overload.
    	KEY_RSK = Math.abs(_RSK);
    	KEY_LSK = Math.abs(_LSK);
    	KEY_HASH = Math.abs(_HASH);
    	KEY_SPACE = Math.abs(_SPACE);
    	KEY_MSK = Math.abs(_MSK);
	}
    
    public static void IntialiseGameKeys(int _UP,
    									 int _DOWN,
    									 int _LEFT,
    									 int _RIGHT,
    									 int _FIRE)
    {
    	KEY_UP = Math.abs(_UP);
    	KEY_LEFT = Math.abs(_LEFT);
    	KEY_RIGHT = Math.abs(_RIGHT);
    	KEY_DOWN = Math.abs(_DOWN);
    	KEY_FIRE = Math.abs(_FIRE);
    }
    
    public static boolean InitialiseArrows()
    {
        try
        {
            // Loads only once: a second call returns false and keeps the images already stored.
            if(false == ArrowPainterImages.isEmpty())
                return false;
            // LoadSDKImage catches its own load errors and returns null, so a missing file adds a
            // null element here and the method still returns true.
            ArrowPainterImages.addElement(KCUtilities.LoadSDKImage("imgUpArrow.png"));
            ArrowPainterImages.addElement(KCUtilities.LoadSDKImage("imgDownArrow.png"));
            ArrowPainterImages.addElement(KCUtilities.LoadSDKImage("ArrowBarGrey.png"));
            return true;
        }
        catch(Exception e)
        {
            System.out.println("Failed to load arrows: " + e.toString());
        }
        return false;
    }
    
    public static Image UpArrow()
    {
        // Only emptiness is checked, so before InitialiseArrows this returns null, and after it
        // the stored element may itself be null.
        if(false == ArrowPainterImages.isEmpty())
            return(Image)ArrowPainterImages.elementAt(0);
        return null;
    }
    
    public static Image DownArrow()
    {
        if(false == ArrowPainterImages.isEmpty())
            return(Image)ArrowPainterImages.elementAt(1);
        return null;
    }
    
    public static Image GreyBar()
    {
        if(false == ArrowPainterImages.isEmpty())
            return(Image)ArrowPainterImages.elementAt(2);
        return null;
    }
    
    //
    // Returns the index where the line starting at 'start' must break,
    // or a negative value when the rest of the text fits
    //
    private static int GetPrintableLine(String szInput, int start, int _width, Font _f)
    {
        // Accumulates the accepted words, each followed by its space, so the width of the line so
        // far can be measured.
        String szRet = "";
        String szTmp = "";

        int ns = start;
        boolean bContinue = true;
        int ret = 0;

        // Example with 1-pixel characters, width 6 and "aa bb cc": "aa " and "bb " are accepted (5
        // < 6), then "cc" would make 8 > 6, so 5 is returned and the line is "aa bb"; the next
        // call from 6 finds no space and nothing accepted, so it returns -1.
        while(true == bContinue)
        {
            ret = szInput.indexOf(" ", ns);
            if(ret < 0)
            {
                bContinue = false;
                szTmp = szInput.substring(ns, szInput.length());
                // When words were already accepted and the last word would overflow, the break
                // goes at the space before it; otherwise ret stays negative to say the rest fits,
                // even when a lone last word is wider than the line.
                if(ns > start && _f.stringWidth(szRet) + _f.stringWidth(szTmp) > _width)
                    ret = ns - 1;
                
            }
            else
            {
                szTmp = szInput.substring(ns, ret);
                // The comparison is strict and szRet includes the widths of trailing spaces, so a
                // word is accepted only while the line stays narrower than the width.
                if(_f.stringWidth(szRet) + _f.stringWidth(szTmp) < _width)
                {
                    szRet += szTmp + " ";
                    ns = ret + 1;
                }
                else
                {
                    // If the first word alone is too wide, ret keeps the index of the space after
                    // it, so that word is still emitted on a line of its own.
                    if(ns > start)
                        ret = ns - 1;
                    bContinue = false;
                }            
            }
        }
        return ret;
    }

    public static int OptimumStringCharacters(Graphics g, KCCanvas _Canvas, String _text)
    {
    	return 0;
    }
        
    public static int OptimumStringCharacters(Graphics g, int _iWidth, String _text)
    {
        Font _font = g.getFont();
        int _textWidth = _font.stringWidth(_text);
        
        // Returns -1 when the whole text is narrower than the width; text exactly as wide as the
        // width is still trimmed.
        if (_textWidth < _iWidth)
        	return -1;
        
        _text += "..";
        int _stringLength = _text.length();
        // _textDiff is the width that the two appended dots add.
        int _textDiff = _font.stringWidth(_text) - _textWidth;
        // At each step _textWidth is the width of the first i + 1 characters, and the first such
        // count whose width plus the dots fits is returned; for example, 6-pixel characters, width
        // 40 and "ABCDEFGH" give 4, since 24 + 12 = 36 fits and 30 + 12 = 42 does not.
        for (int i = _stringLength - 2; i > 0; i--)
        {
            if (_textWidth + _textDiff > _iWidth)
                _textWidth = _font.stringWidth(_text.substring(0, i));
            else
                return i + 1;
        }
        // Reached when even two characters plus the dots are too wide, so one character is the
        // floor.
        return 1;    	
    }
        
    private static String FormatHoursMinsSecs(long _Hours, long _Mins, long _Secs)
    {
        // Pads each part to two digits with a leading zero; values of 100 or more keep all their
        // digits.
        String _szRet = "";
        if(_Hours < 10)
            _szRet += "0";
        _szRet += String.valueOf(_Hours);
        _szRet += ":";
        
        if(_Mins < 10)
            _szRet += "0";
        _szRet += String.valueOf(_Mins);
        _szRet += ":";
        
        if(_Secs < 10)
            _szRet +=  "0";
        _szRet += String.valueOf(_Secs);
        
        return _szRet;
    }
    
    public static String FormatTimeSpan(long _lDate)
    {
        long _lTotalSecs = _lDate / 1000;
        
        long _lSecs = _lTotalSecs % 60;
        long _lTotalMins = _lTotalSecs / 60;
        
        long _lMins = _lTotalMins % 60;
        // Hours come from the total seconds, so they do not wrap at a day: 90061000 ms gives 90061
        // s, which is 1 s, 1501 min (so 1 min) and 25 h, printed as 25:01:01.
        long _lHours = _lTotalSecs / 3600;
        
        return FormatHoursMinsSecs(_lHours, _lMins, _lSecs);   
    }

    public static String FormatTime(long _lDate)
    {
        // Calendar.getInstance uses the default time zone, so the result is the local time of day.
        Calendar _c = Calendar.getInstance();
        _c.setTime(new Date(_lDate));
        int _iHour = _c.get(Calendar.HOUR_OF_DAY);
        int _iMin = _c.get(Calendar.MINUTE);
        int _iSec = _c.get(Calendar.SECOND);
        return FormatHoursMinsSecs(_iHour, _iMin, _iSec);
    }
    
    public static String FormatDate(long _lDate)
    {
        Calendar _c = Calendar.getInstance();
        _c.setTime(new Date(_lDate));
        
        int _iDay = _c.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based
        int _iMonth = _c.get(Calendar.MONTH) + 1;
        int _iYear = _c.get(Calendar.YEAR);

        // Builds day/month/year with the day and month padded to two digits and the year unpadded.
        String _szRet = "";
        if(_iDay < 10)
            _szRet += "0";
        _szRet += String.valueOf(_iDay);
        _szRet += "/";
        
        if(_iMonth < 10)
            _szRet += "0";
        _szRet += String.valueOf(_iMonth);
        _szRet += "/";
        
        _szRet += String.valueOf(_iYear);
        return _szRet;
    }
    
    public static int WrapText(String _szText, Graphics g, int _x, int _y, int _width, int _align)
    {
        boolean bContinue = true;
        int start = 0;
        int end = 0;
        int y = _y;
        // Reserves 4 pixels of the width: left-aligned lines start 2 pixels in, and right-aligned
        // lines end 4 pixels before _x + _width.
        int available_width = _width - 4;

        while(true == bContinue)
        {
            end = GetPrintableLine(_szText, start, available_width, g.getFont());
            // A negative break means the rest fits, so the last line runs to the end and the loop
            // stops; empty text still draws one empty line.
            if(end < 0)
            {
                end = _szText.length();
                bContinue = false;
            }
            // Value 64 centres on half the clip width and ignores _x, 2 right-aligns and 4
            // left-aligns; any other value draws nothing but still advances y.
            switch(_align)
            {
                case 64:
                    g.drawString(_szText.substring(start, end), g.getClipWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 2:
                    g.drawString(_szText.substring(start, end), _x + available_width, y, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 4:
                    g.drawString(_szText.substring(start, end), _x + 2, y, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            // end is the index of the space at the break, so skipping one character keeps that
            // space off the next line.
            start = end + 1;
            y += g.getFont().getHeight();
        }
        // Returns the y just below the last line, which is _y plus the line count times the font
        // height, so callers can place content after the text.
        return y;
    }

    public static int WrapText(String _szText, Graphics g, int _x, int _y, int _width, int _align, boolean carot)
    {
        boolean bContinue = true;
        int start = 0;
        int end = 0;
        int lastEnd = 0;
        int y = _y;
        int available_width = _width - 4;

        while(true == bContinue)
        {
            end = GetPrintableLine(_szText, start, available_width, g.getFont());
            if(end < 0)
            {
                end = _szText.length();
                bContinue = false;
            }
            // The caret bar goes a few pixels past the line's right edge: half the line width
            // right of the centre for 64, past the right anchor for 2, and past the measured width
            // for 4.
            switch(_align)
            {
                case 64:
                    g.drawString(_szText.substring(start, end), g.getClipWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                    // end equals the text length only on the final line, because GetPrintableLine
                    // always breaks before the end, so the caret is drawn once, after the last
                    // line.
                    if (carot && end == _szText.length())
                    	g.drawString("|", g.getClipWidth() / 2 + (g.getFont().stringWidth(_szText.substring(start, end))/2)+6, y - 1, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 2:
                    g.drawString(_szText.substring(start, end), _x + available_width, y, Graphics.TOP | Graphics.RIGHT);
                    if (carot && end == _szText.length())
                    	g.drawString("|", _x + available_width + 6, y - 1, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 4:
                    // This branch draws its text one pixel higher than the overload without a
                    // caret, level with the caret.
                    g.drawString(_szText.substring(start, end), _x + 2, y - 1, Graphics.TOP | Graphics.LEFT);
                    if (carot && end == _szText.length())
                    	g.drawString("|", g.getFont().stringWidth(_szText.substring(start, end)) + _x + 8, y - 1, Graphics.TOP | Graphics.RIGHT);                    
                    break;
            }
            start = end + 1;
            y += g.getFont().getHeight();
        }
        return y;
    }
    
    public static int CommandBarHeight()
    {
        // Uses the font last cached by CommandBarHeight(Graphics) or SetCurrentFont, or else the
        // default font, and adds 2 pixels.
        return GetCurrentFont().getHeight() + 2;
    }

    public static int CommandBarHeight(Graphics g)
    {
        // As a side effect this caches the Graphics font, so later calls without a Graphics
        // measure with the same font.
        m_CurrentFont = g.getFont();
        return g.getFont().getHeight() + 2;
    }

    public static Font GetCurrentFont()
    {
        if(null == m_CurrentFont)
            return Font.getDefaultFont();
        return m_CurrentFont;
    }

    public static void SetCurrentFont(Font _f)
    {
        m_CurrentFont = _f;
    }

    public static void SetImagesDirectory(String _szDir)
    {
        m_szImageDirectory = _szDir;
    }

    public static void SetPalette(int _cSelected, int _cNotSelected)
    {
        m_cSelected = _cSelected;
        m_cNotSelected = _cNotSelected;
    }

    public static int GetSelectedColour()
    {
        return m_cSelected;
    }

    public static int GetNonSelectedColour()
    {
        return m_cNotSelected;
    }

    public static Image LoadImage(String _szImage)
    {
        if(_szImage == null)
            return null;
            
        Image img = null;

        // Joins the directory set by SetImagesDirectory and the name with a slash; any load error
        // is printed and null is returned.
        String _szImgToLoad = m_szImageDirectory + "/" + _szImage;
        try
        {
            img = Image.createImage(_szImgToLoad);
         }
        catch(Exception e)
        {
            System.out.println("Image load error : Image path : " + _szImgToLoad + e.toString());
        }
        return img;
    }
    
    public static Image LoadSDKImage(String _szImage)
    {
        Image img = null;
        // Reads from a fixed resource folder and ignores SetImagesDirectory; on failure it prints
        // the path and returns null.
        String _szImgToLoad = "/TalvaRix/Images/" + _szImage;
        try
        {
            img = Image.createImage(_szImgToLoad);
         }
        catch(Exception e)
        {
            System.out.println("Error Loading Image - Image Path: " + _szImgToLoad);
        }
        return img;
    }


    //
    // Renders a three-dimensional-like text-box
    //
    public static void KC3DTextBox(Graphics g, int x, int y, int _iWidth, int _iHeight, boolean _bSelected, boolean _bEnabled)
    {
        // fill box with white, or grey when disabled
        g.setColor(_bEnabled == true ? 0xffffff : 0x999999);
        // The box is filled first so that the selection frame and edges draw over it.
        g.fillRect(x, y, _iWidth, _iHeight);

        // if selected, show a frame in the selected colour
        if(true == _bSelected)
        {
            g.setColor(GetSelectedColour());
            g.drawRect(x + 1, y + 1, _iWidth - 2, _iHeight - 2);
        }

        // draw our three-dimensional frame
        g.setColor(0x555555);
        // Dark top and left edges with light bottom and right edges give a sunken look; these
        // lines reach x + _iWidth and y + _iHeight, one pixel beyond the filled area, and leave
        // the colour set to the last grey.
        g.drawLine(x, y, x + _iWidth, y);
        g.drawLine(x, y + _iHeight, x, y);
        g.setColor(0xcccccc);
        g.drawLine(x, y + _iHeight, x + _iWidth, y + _iHeight);
        g.drawLine(x + _iWidth, y + _iHeight, x + _iWidth, y);
    }
    
    public static String viewableString(Graphics g, String text, int width,
            int pos, int anchor)
    {
    	Font font = g.getFont();

        // Text no wider than the width is returned whole, whatever the anchor.
        if (font.stringWidth(text) <= width)
        {
            return text;
        }

        // The anchor must equal Graphics.RIGHT or Graphics.LEFT exactly; a combined value such as
        // TOP | LEFT falls through to null.
        if (anchor == Graphics.RIGHT)
        {
            // Drops leading characters until the remaining tail is narrower than the width,
            // keeping the end visible; if even the last character alone is too wide, null is
            // returned.
            for(int i = 0; i < text.length(); i++)
            {
                if (font.substringWidth(text, i, text.length() - i) < width)
                {
                    return text.substring(i);
                }
            }
        }
        else if (anchor == Graphics.LEFT)
        {
            // Grows a prefix one character at a time and returns the longest prefix no wider than
            // the width, or an empty string if the first character is already too wide.
            for (int i = 1; i < text.length()+1; i++)
            {
                if (font.substringWidth(text, 0, i) > width)
                {
                    return text.substring(0, i - 1);
                }
            }
        }

        return null;
    }

    public static void KCDrawText(Graphics g, String text, int x, int y,
                                  int rgb1, int rgb2, int poz)
    {
        // Saves the caller's colour so it can be restored after drawing.
        int colOriginal = g.getColor();
        int _offset = 1;

        // The text is first drawn in rgb1 at all eight one-pixel neighbours, forming an outline
        // around the rgb2 copy drawn last in the centre.
        g.setColor(rgb1);
        g.drawString(text, x    , y-_offset, poz);
        g.drawString(text, x+_offset, y-_offset, poz);
        g.drawString(text, x+_offset, y      , poz);
        g.drawString(text, x+_offset, y+_offset, poz);
        g.drawString(text, x    , y+_offset, poz);
        g.drawString(text, x-_offset, y+_offset, poz);
        g.drawString(text, x-_offset, y      , poz);
        g.drawString(text, x-_offset, y-_offset, poz);

        g.setColor(rgb2);
        g.drawString(text, x    , y, poz); //Text
        g.setColor(colOriginal); //reset to origional graphic colour
    }
    
    public static void MessageBox(Graphics g, int _x, int _y, int _width, int _height, int _border, String _szText)
    {
    }
    
    public static boolean CloseRecordStore(RecordStore rs)
    {
    	// Any exception, including the one a null store causes, becomes false instead of
    	// propagating.
    	boolean _bRet = true;
    	try
    	{
    		rs.closeRecordStore();
    	} catch(Exception e)
    	{
    		_bRet = false;
    	}
    	return _bRet;
    }
    
    public static boolean CloseInputStream(InputStream is)
    {
    	boolean _bRet = true;
    	try
    	{
    		try
    		{
    			// A failed reset, such as on a stream without mark support, is ignored so that
    			// close is still attempted.
    			is.reset();
    		} catch(Exception e)
    		{
    		}
    		is.close();
    	} catch(Exception e)
    	{
    		_bRet = false;
    	}
    	return _bRet;
    }
    
    public static boolean CloseOutputStream(OutputStream os)
    {
    	boolean _bRet = true;
    	try
    	{
    		// Flushes before closing so that buffered bytes are written; if flush throws, close is
    		// skipped and false is returned.
    		os.flush();
    		os.close();
    	} catch(Exception e)
    	{
    		_bRet = false;
    	}
    	return _bRet;
    }
    
    public static boolean stringContains(String source, String sequence, boolean caseSensitive)
    {
    	String src = source;
    	String seq = sequence;
    	// For a case-insensitive match, both strings are lowercased before comparing.
    	if(!caseSensitive)
    	{
    		src = source.toLowerCase();
    		seq = sequence.toLowerCase();
    	}
        int seqLength = seq.length();
        int srcLength = src.length();
        // A longer sequence can never occur, and equal lengths reduce to equals; otherwise each
        // window of seqLength characters is compared in turn, so an empty sequence matches at
        // index 0.
        if(seqLength > srcLength)
        {
            return false;
        }
        if(seqLength == srcLength)
        {
            return src.equals(seq);
        }
        for(int i = 0; i < srcLength; i++)
        {
            // Stops once the window would run past the end of the source.
            if(i+seqLength > srcLength)
            {
                return false;
            }
            if(seq.equals(src.substring(i, i+seqLength)))
            {
            	return true;
            }
        }
        return false;
    }
}
