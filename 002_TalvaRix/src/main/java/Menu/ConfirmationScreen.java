/*
 * Shows a one-line message saying whether sound is currently on or off, read from the shared
 * RSound state on every paint. The text is drawn in black at the position given to the
 * constructor. Every named key handler returns false, while the default key handler returns true.
 */
package Menu;

import TalvaRix.KCCanvas;
import TalvaRix.KCDisplayObject;
import TalvaRix.TickListener;

import Util.RSound;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ConfirmationScreen extends KCDisplayObject implements TickListener 
{   
	private int x;
	private int y;
	private int width;
	private int height;
	
	private Font font;
	
	private boolean readyToDraw = true;
	
	public ConfirmationScreen( int _x, int _y, int _width, int _height, Font _font, KCCanvas _canvas, int _flags )
	{
		super( _canvas, _width, _flags );
		x = _x;
		y = _y;
		width = _width;
		height = _height;
		font = _font;
	}
	
	/**
	 * With this constructor x and y stay 0, so the message is drawn at the graphics origin.
	 */
	public ConfirmationScreen( KCCanvas _canvas, int _width, int _flags )
	{
		super( _canvas, _width, _flags );
	}
	
	public void OnPaint(Graphics g) 
	{
		if( readyToDraw )
		{
			g.setColor( 0 );
			// The text is rebuilt from RSound.Sound().soundDisabled on each paint, so a sound
			// toggle made elsewhere shows on the next repaint. TOP|LEFT puts the string's top-left
			// corner at (x, y).
			g.drawString( "Sound is now " + (RSound.Sound().soundDisabled? "Off" : "On"), x, y, Graphics.TOP | Graphics.LEFT );
		}
	}

	public void tick() 
	{
	}

	@Override
	protected boolean DefaultKeyPressedHandler(int iKeyCode) 
	{
		// Keys that reach the default handler get true, unlike the named handlers below, which all
		// return false.
		return true;
	}

	@Override
	protected boolean OnDownKeyPressed() {
		return false;
	}

	@Override
	protected boolean OnFireKeyPressed() {
		return false;
	}

	@Override
	protected boolean OnLSKPressed() {
		return false;
	}

	@Override
	protected boolean OnLeftKeyPressed() {
		return false;
	}

	@Override
	protected boolean OnRSKPressed() {
		return false;
	}

	@Override
	protected boolean OnRightKeyPressed() {
		return false;
	}

	@Override
	protected boolean OnSpaceKeyPressed() {
		return false;
	}

	@Override
	protected boolean OnUpKeyPressed() {
		return false;
	}

	@Override
	public void OnGotFocus() {
		
	}

	@Override
	public void OnLostFocus() {
		
	}

	@Override
	public int GetWidth()
	{
		return -1;
	}
	
	@Override
	public int GetHeight() 
	{
		return -1;
	}

	@Override
	public boolean Validate()
	{
		return true;
	}

	@Override
	public String toString() {
		return "ConfirmationScreen";
	}
	

}
