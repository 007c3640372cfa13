package TalvaRix;

import javax.microedition.lcdui.Graphics;

public class KCTextField extends KCDisplayObject implements TickListener
{
	//--Variables--//
	// Data Associated with this text field
	protected String		m_szValue;
	protected String sub;
	protected String subx;
	protected String		m_szCaption;
	protected int			m_iRows		= 1;		
	protected int yPos,ns;
	protected int _y;
	protected int changey =0;
	protected	String	_szTmp;
	protected String _carot = "|";
	protected boolean paintCarot = false;
	protected boolean fire_keypressed = false;
	protected int cur_y;
	private int alignment = Graphics.LEFT;

	public KCTextField(KCCanvas _canvas, String _szValue, String
			_szCaption, int _width, int _flags)
	{
		super(_canvas, _width, _flags);
		Initialise(_szValue, _szCaption);
	}
	
	public KCTextField(KCCanvas _canvas, String _szValue, String
			_szCaption, int _width, int _flags, byte _BackgroundColor)
	{
		super(_canvas, _width, _flags, _BackgroundColor);
		Initialise(_szValue, _szCaption);
	}

	//implement tickListener interface to paint a flashing "carot"
	public void tick()
	{
		if (paintCarot)
			paintCarot = false;
		else 
			paintCarot = true;
	}

		public KCTextField(KCCanvas _canvas, String _szValue, String
			_szCaption, int _width, int _rows, int _flags)
	{
		super(_canvas, _width, _flags);
		Initialise(_szValue, _szCaption, _rows);
	}
	
	public KCTextField(KCCanvas _canvas, String _szValue, String
			_szCaption, int _width, int _rows, int _flags, byte _BackgroundColor)
	{
		super(_canvas, _width, _flags, _BackgroundColor);
		Initialise(_szValue, _szCaption, _rows);
	}

	public void OnGotFocus()
	{
		
	}
	
	public void OnLostFocus()
	{
	
	}


	public KCTextField(KCCanvas _canvas, int _width, int _flags)
	{
		super(_canvas, _width, _flags);
		Initialise("", "");
	}

	public boolean Validate() {
		// Check for empty string
		if (0 == m_szValue.length())
			return false;
		return true;
	}

	private void Initialise(String _szValue, String _szCaption) {
		// Initialise variables
		m_szValue = _szValue;
		m_szCaption = _szCaption;

	}

	private void Initialise(String _szValue, String _szCaption, int _rows) {
		// Initialise variables, and the number of rows
		m_szValue = _szValue;
		m_szCaption = _szCaption;
		m_iRows = _rows;
	}

	public String GetValue() {
		return (m_szValue);
	}
	
	public String GetCaption() { return m_szCaption; }

	public void SetValue(String _szValue) {
		m_szValue = _szValue;
	}
	
	public void SetCaption(String _szCaption) { m_szCaption = _szCaption; }

	// Handles Numeric key presses. returns true if a number key was pressed
	// false otherwise. 
	protected boolean NumericKeyPressHandler(int iKeyCode) {
		int _ndx = iKeyCode - 0x30;

		if (_ndx < 0 || _ndx > 9)
			return false;
		else {
			m_szValue += String.valueOf(_ndx);
			return true;
		}
	}

	// Returns true if upper case letters are required, false otherwise
	private boolean ValidateUpperCase() {
		if (0 != (m_iFlags & 0x100000)) {
			// Empty string: the first character is upper case
			if (0 == m_szValue.length())
				return true;

			String _szTmp = m_szValue.trim();

			// If the trimmed string is not the same as the string, then a
			// space
			// must be present, hence return true
			if (0 != _szTmp.compareTo(m_szValue))
				return true;

			// Single length Strings will always be upper case if string value
			// size is 1
			// The only time this is not the case is if we have just typed a new
			// character
			if (m_szValue.length() == 1
					&& false == KCKeyHandler.m_bNewChar)
				return true;

		} else if (0 != (m_iFlags & 0x200000)) {
			// Empty string: the first character is upper case
			if (0 == m_szValue.length())
				return true;

		}
		return false;
	}

	protected boolean DefaultKeyPressedHandler(int iKeyCode) {
		boolean _bNumeric = false;

		// Get basic flags
		if ((m_iFlags & 0xffff) == 2)
			_bNumeric = true;
		else if ((m_iFlags & 0xffff) == 6)
			_bNumeric = true;
		else if ((m_iFlags & 0xffff) == 3) {
			// If a character has been entered..
			if (m_szValue.length() == 1) {
				// Determine whether a new character is available, if it is,
				// then treat this as a numeric only digit
				if (true == KCKeyHandler.NewCharAvailable(iKeyCode))
					_bNumeric = true;
			}
			// If more than one digit, handle as numeric
			else if (m_szValue.length() > 1)
				_bNumeric = true;
			// If no characters entered, we cannot receive a '0'
			else if ('0' != iKeyCode)
				_bNumeric = true;
		}

		// Get key character.
		String _szChar = KCKeyHandler.GetKey(iKeyCode, _bNumeric);

		// If character is null, then return
		if (null == _szChar)
			return false;

		// Determine upper case
		if (true == ValidateUpperCase())
			_szChar = _szChar.toUpperCase();

		// Determine if a new char is available for this key press
		if (true == KCKeyHandler.m_bNewChar)
			m_szValue += _szChar;
		// If the value has been typed into before..
		else if (m_szValue.length() > 0) {
			// Trim string, and append new char
			m_szValue = m_szValue.substring(0, m_szValue.length() - 1);
			m_szValue += _szChar;
		} else
			m_szValue = _szChar;

		return true;

	}
	
	public void setAlignment(int alignment){
		this.alignment = alignment;
	}

	public void OnPaint(Graphics g) {

		yPos = m_y;
		int xOff = 0;
		int _height = KCUtilities.GetCurrentFont().getHeight() * m_iRows;
		int level =  KCUtilities.GetCurrentFont().getHeight();
		if (m_bBackground) {
			g.setColor(KCMenuSystem.txtFieldBackground);
			g.fillRect(m_x, yPos, GetWidth(), _height*2);
			g.setColor(0x000000);
			g.drawLine(m_x,yPos-1,m_x+GetWidth(),yPos-1);
			g.drawLine(m_x,yPos+_height+1,m_x+GetWidth(),yPos+_height+1);

		}
		if((alignment & Graphics.HCENTER) == Graphics.HCENTER){
			int totalWidth = g.getFont().stringWidth(m_szCaption);
			xOff = GetWidth()/2 - totalWidth/2;
		}
		KCUtilities.KCDrawText(g, m_szCaption, m_x+xOff, yPos, KCMenuSystem.txtFieldLabelShadow, KCMenuSystem.txtFieldLabelFore, Graphics.TOP | Graphics.LEFT);
		yPos += level;
		KCUtilities.KC3DTextBox(g, m_x, yPos, GetWidth(), _height+1, IsSelected(), IsEnabled());
		_szTmp = m_szValue;

		// Set vanilla color		
		g.setColor(true == IsEnabled() ? 0x000000 : 0x555555);

		int i = 0;

		// If dates draw them in format 01 / 01 / 01..etc
		if ((m_iFlags & 0xffff) == 6) {
			_szTmp = "";
						for (i = 0; i < 8; i++) {
				if (i < m_szValue.length())
					_szTmp += m_szValue.substring(i, i + 1);
				else
					_szTmp += "?";
				if (i == 1 || i == 3) {
					_szTmp += " / ";
				}
			}
		}

		// If the password flag is set, mask the value
		if ((m_iFlags & 0x10000) == 0x10000) {
			_szTmp = "";
			for (; i < m_szValue.length(); i++)
				_szTmp += "*";
		}

	
		if( paintCarot && IsSelected() ){
		}
		boolean _bContinue = true;
		int start = 0;
		
		//Set height to be the height of the font used plus a 5 pixel boundary at top of area
		_y = g.getFont().getHeight() + 5;

		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
	
		if (cy < yPos){
			g.setClip(m_x, yPos, GetWidth(), _height);
		}else if ((yPos + _height) > cy){
			g.setClip(m_x, cy, GetWidth(), (yPos+_height)-cy);
		}

		//draw text
		if(m_iRows > 1){
			while(true == _bContinue){
				//creates a carot showing where the current position in the string is
				//on a textfield
				boolean allowCarot = false;
				//parse through the string looking for the "\r\n" delimeter
				//used to signify the next subString
				int ns = _szTmp.indexOf("\r\n", start);
				if(ns<0){
					ns = _szTmp.length();
					allowCarot = true;
				}
				if(ns>=start){
					//if there is a "\r\n" or the string is reaching its end 
					//allow the paint carot to flash
					if(allowCarot){
						yPos = KCUtilities.WrapText(_szTmp.substring(start, ns), g, m_x + 2, yPos, GetWidth(), Graphics.LEFT, paintCarot & this.IsSelected());
					}else{	//don't allow the paint carot to flash
						yPos = KCUtilities.WrapText(_szTmp.substring(start, ns), g, m_x + 2, yPos, GetWidth(), Graphics.LEFT);
					}
				}else{ //quit if we reach the end
					_bContinue = false;
				}
				//look past the delimeter for the next substring
				start = ns + 2;				
			}
		}else{
			String tmp = "";
			if(_szTmp.length() > 0){
				if(paintCarot && IsSelected()){
					//prsent a flash if we reach here
					//and the carot flag has been activated
					tmp = KCUtilities.viewableString(g, _szTmp, GetWidth(), 0, Graphics.RIGHT);
				}else{
					tmp = KCUtilities.viewableString(g, _szTmp, GetWidth(), 0, Graphics.RIGHT);
				}
			}else{
				tmp = _szTmp;
			}
			int currentColor = g.getColor();
			g.setColor(KCMenuSystem.txtFieldForeground);
			g.drawString(tmp,m_x + 2, yPos, Graphics.TOP | Graphics.LEFT);
			if(paintCarot && IsSelected())
				g.drawString(_carot, m_x + g.getFont().stringWidth(tmp) + 6, yPos-1, Graphics.TOP | Graphics.LEFT);
			g.setColor(currentColor);
		}
		//reset the clip back to its origional size
		g.setClip(cx, cy, cw, ch);
	}

	public String toString() {
		return "KCTextField";
	}
	
	public int GetHeight(){
		if(m_iRows != 0){
			return (KCUtilities.GetCurrentFont().getHeight() * m_iRows) + KCUtilities.GetCurrentFont().getHeight() + 6;
		}else{
			return (KCUtilities.GetCurrentFont().getHeight() * 2 ) + 6;
		}
	}
	
	public int GetWidth(){
		return m_iWidth;
	}

	protected boolean OnSpaceKeyPressed(){
		boolean _bHandled = false;
		
		if (0 == m_szValue.length())
			return _bHandled;

		// If using numeric only, do not handle space key
		if (0 == (m_iFlags & 2)) {
			m_szValue += " ";
			_bHandled = true;
			// New Character needs to be sent to kc keyhandler
			KCKeyHandler.GetKey(-1, false);
		}
		return _bHandled;
	}
	
	
	protected boolean OnDownKeyPressed(){
		return false;
	}
	
	protected boolean OnUpKeyPressed(){
		return false;
	}
	
	protected boolean OnFireKeyPressed(){
		boolean _bHandled = false;
		
		if(m_iRows > 1 && (m_iFlags & 0xffff) != 2){
			fire_keypressed = true;
			m_szValue += "\r\n";
			_bHandled = true;
		}
		
		return _bHandled;
	}
	
	protected boolean OnRightKeyPressed(){
		return false;
	}
	
	protected boolean OnLeftKeyPressed(){
		if (m_szValue.length() > 0)
			m_szValue = m_szValue.substring(0, m_szValue.length() - 1);
		return true;
	}
	
	protected boolean OnRSKPressed(){
		return false;
	}
	
	protected boolean OnLSKPressed(){
		return false;
	}
}
