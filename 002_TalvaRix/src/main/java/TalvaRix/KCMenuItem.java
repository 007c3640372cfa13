package TalvaRix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public class KCMenuItem
{

	private final byte labelsPixelDistance = 1;
	public Sprite spSpiral;
	// string for the label
	public String itemName;
	//additional text string
	public String itemName2 = null;
	//holds the string to display
	private String displayName;
	//decides to whether to use a second label
	public boolean dualLabel = false;
	// image for the menu item
	public Image itemImage;
	// is the menu item enabled?
	public boolean m_bEnabled;
	// menu to go to on select
	public int m_nextMenu;
	// menu to go to on cancel
	public int m_previousMenu;
	// x-location on screen
	protected int m_x;
	// y-location on screen
	protected int m_y;
	// character to start rendering from (for scroller)
	private int m_iChar;
	// optimum number of characters to fit in a line
	private int m_iOptimumStringLength;

	// ***** SPLASH - SPINNER STUFF */
	// Current animation state
	private int frame = 0;
	// is menu item not out of view
	private boolean m_inView = true;
	//  is spinner animation enabled
	public boolean m_aniEnabled = false;
	private int alignment = Graphics.LEFT;
	private static int FRAME_WIDTH;
	private static int FRAME_HEIGHT;
	// for scroll pause
	private boolean running = false;

	/**
	 * Constructor
	 */
	public KCMenuItem( String _szName, Image _img, boolean _bEnabled, int _next, int _prev, int _x, int _y )
	{
		itemName = _szName;
		itemImage = _img;
		m_bEnabled = _bEnabled;
		m_nextMenu = _next;
		m_previousMenu = _prev;
		m_iChar = 0;
		m_iOptimumStringLength = -2;
		this.SetLocation( _x, _y );
	}

	public KCMenuItem( String _szName, Image _img, boolean _bEnabled, int _next, int _prev, int _x, int _y, boolean _aniEnabled )
	{
		itemName = _szName;
		itemImage = _img;
		m_bEnabled = _bEnabled;
		m_aniEnabled = _aniEnabled;

		m_nextMenu = _next;
		m_previousMenu = _prev;
		m_iChar = 0;
		m_iOptimumStringLength = -2;
		this.SetLocation( _x, _y );
		//Aniamtion enabled? setup sprite
		if ( true == m_aniEnabled )
		{
			setSprite( itemImage );
		}

	}

	/**
	 * dual label Constructor
	 */
	public KCMenuItem( String _szName1, String _szName2, Image _img, boolean _bEnabled, int _next, int _prev, int _x, int _y, boolean _aniEnabled )
	{
		this.dualLabel = true;
		itemName = _szName1;
		itemName2 = _szName2;
		itemImage = _img;
		m_bEnabled = _bEnabled;
		m_aniEnabled = _aniEnabled;

		m_nextMenu = _next;
		m_previousMenu = _prev;
		m_iChar = 0;
		m_iOptimumStringLength = -2;
		this.SetLocation( _x, _y );
		//Aniamtion enabled? setup sprite
		if ( true == m_aniEnabled )
		{
			setSprite( itemImage );
		}

	}

	/**
	 * Set Menu Item Alignment
	 * @param alignment
	 */
	public void setAlignment( int alignment )
	{
		this.alignment = alignment;
	}

	/**
	 * this will load a sprite and get it set up
	 * @param image
	 */
	private void setSprite( Image image )
	{
		if ( null != image )
		{
			try
			{
				int imgHight = image.getHeight();
				if ( imgHight == 32 )
				{
					FRAME_WIDTH = 32;
					FRAME_HEIGHT = 32;
				}
				else if ( imgHight == 24 )
				{
					FRAME_WIDTH = 24;
					FRAME_HEIGHT = 24;
				}
				//load in the sprite
				spSpiral = new Sprite( image, FRAME_WIDTH, FRAME_HEIGHT );
				//sets the anchor point for the sprite
				spSpiral.defineReferencePixel( FRAME_WIDTH / 2, FRAME_HEIGHT / 2 );
				spSpiral.setRefPixelPosition( FRAME_WIDTH / 2, FRAME_HEIGHT / 2 );
			}
			catch ( Exception e )
			{
				System.out.println( "KCMenuItem() : unable to load sprite disabling sprites " + e.toString() );
				m_aniEnabled = false;
			}

		}

	}

	public int GetHeight()
	{

		if ( null == itemImage )
		{
			if ( dualLabel )
			{
				return KCUtilities.GetCurrentFont().getHeight() * 2 + ( labelsPixelDistance );
			}
			else
			{
				return KCUtilities.GetCurrentFont().getHeight();
			}
		}
		else
		{
			if ( dualLabel )
			{
				return Math.max( itemImage.getHeight(), ( KCUtilities.GetCurrentFont().getHeight() * 2 + ( labelsPixelDistance ) ) );
			}
			else
			{
				return Math.max( itemImage.getHeight(), KCUtilities.GetCurrentFont().getHeight() );

			}
		}
	}

	/**
	 * The item has no string representation; always returns null.
	 */
	public String toString()
	{
		return null;
	}

	/**
	 * 	Determines if the item isn't stradding the top of the viewport.
	 */
	public int IsFullyDisplayed( int _clippingHeight, int _topBoundary )
	{
		int _ret = 0;
		if ( m_y < _topBoundary )
		{
			_ret = _topBoundary - m_y;
		}
		else
		{
			int _height = m_y + GetHeight();
			_ret = Math.min( _clippingHeight - _height, 0 );
		}
		return _ret;

	}

	/**
	 * 	Determines if the item is displayed on screen.
	 */
	public boolean IsInView( int _clippingHeight, int _topBoundary )
	{
		if ( ( m_y + GetHeight() ) < _topBoundary )
		{
			m_inView = false;
		}
		else if ( m_y > _clippingHeight )
		{
			m_inView = false;
		}
		else
		{
			m_inView = true;
		}
		return m_inView;
	}

	/**
	 * 	return the Xlocation.
	 */
	// gets the x location of the menu item
	public int GetXLocation()
	{
		return m_x;
	}

	/**
	 * 	return the Ylocation.
	 */
	public int GetYLocation()
	{
		return m_y;
	}

	/**
	 * 	Set the location of the item.
	 */
	public void SetLocation( int _x, int _y )
	{
		m_x = _x;
		m_y = _y;
	}

	/**
	 * Paint the menu item for the current state.
	 */
	public void OnPaint( Graphics g, boolean _bSelected, int _width )
	{

		if ( false == _bSelected )
		{
			m_iChar = 0;
		}

		if ( m_inView )
		{
			int _OptimumWidth = _width;
			if ( this.itemImage != null )
			{
				if ( true == m_aniEnabled )
				{
					_OptimumWidth = _width - ( this.itemImage.getWidth() / 4 ) - 5;
				}
				else
				{
					_OptimumWidth = _width - ( this.itemImage.getWidth() ) - 5;
				}
			}

			if ( m_iOptimumStringLength == -2 )
			{
				m_iOptimumStringLength = KCUtilities.OptimumStringCharacters( g, _OptimumWidth, itemName );
			}

			if ( m_iOptimumStringLength > 0 )
			{
				// ah, complicated. The idea is that we need to be smart with the
				// index to cut the fragment off the end of the string.
				int m_iLast = itemName.length() - 1;
				int m_iOptLast = m_iOptimumStringLength - 1;
				if ( _bSelected == true )
				{
					m_iOptLast += m_iChar;
				}

				// we've exceeded the text line
				String m_szFragment = "";
				if ( ( m_iChar + m_iOptimumStringLength - 1 ) > m_iLast )
				{
					// buffer from previous line
					m_iOptLast = m_iLast + 1;
					m_szFragment = " " + itemName.substring( 0, ( m_iChar + m_iOptimumStringLength - 1 ) - m_iLast );
				}
				displayName = itemName.substring( m_iChar, m_iOptLast ) + m_szFragment;

				if ( _bSelected == true )
				{
					// now clip the string so it only matches the optimum.
					int _iClipLength = KCUtilities.OptimumStringCharacters( g, _OptimumWidth, displayName );
					if ( _iClipLength > 0 )
					{
						// ah, complicated. The idea is that we need to be smart with the
						// index to cut the fragment off the end of the string.
						int _iLastChar = displayName.length() - 1;
						int _ifirst = displayName.length() - _iClipLength;
						displayName = displayName.substring( _ifirst );
					}


				}
				else
				{
					displayName = displayName + "..";
				}
				if ( m_iChar == m_iLast )
				{
					m_iChar = 0;
				}
				else if ( _bSelected == true )
				{
					m_iChar++;
				}

			}
			else
			{
				displayName = itemName;
			}

			/**
			 * If the spinner animation is enbled, attempt to paint the menu item with sprite animation support
			 */
			if ( m_aniEnabled )
				paintSpriteMenuItem( g, _bSelected, _width );


			else// paint the normal item
				paintBasicMenuItem( g, _bSelected, _width );
		}
	}//ends OnPaint method

	/**
	 *
	 * @param g
	 * @param x
	 * @param y
	 * @param next - whether to set the next frame or use the last
	 */
	private void paintSprite( Graphics g, int x, int y, boolean next )
	{

		if ( next == true )
		{
			spSpiral.setFrame( frame );
			((Layer) spSpiral).setPosition( x, y );
			spSpiral.paint( g );
			spSpiral.nextFrame();
			frame = spSpiral.getFrame();
		}
		else
		{
			((Layer) spSpiral).setPosition( x, y );
			spSpiral.paint( g );


		}

	}

	/**
	 * used to paint the selected rect
	 * @param g
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param shadow
	 * @param foreground
	 */
	private void paintSelectRect( Graphics g, int x, int y, int width, int height, int shadow, int foreground )
	{
		// draw a shadow
		g.setColor( shadow );
		g.fillRect( x, y, width, height );
		// draw the select rect.
		g.setColor( foreground );
		g.fillRect( x - 2, y - 2, width, height );
	}


	/**
	 * Paint method for paintining menu items when spinner animation is enabled
	 * @param g
	 * @param _bSelected
	 * @param width
	 */
	private void paintSpriteMenuItem( Graphics g, boolean _bSelected, int width )
	{
		int _diff = 0;
		int imgXOff = 0;
		int _xOff = 0;
		int imageDiff = 0;
		int _labelDiff = 0;

		int itemHeight = g.getFont().getHeight();


		if ( dualLabel == false )
		{

			itemHeight = Math.max( this.itemImage.getHeight(), g.getFont().getHeight() );
			imageDiff = Math.max( ( itemHeight - this.itemImage.getHeight() ) / 2, 0 );
			_labelDiff = Math.max( ( itemHeight - g.getFont().getHeight() ) / 2, 0 );

			_xOff = this.itemImage.getWidth() + 5;

			// The text is centre justified
			if ( ( this.alignment & Graphics.HCENTER ) == Graphics.HCENTER )
			{
				int totalWidth = this.itemImage.getWidth() + 5 + g.getFont().stringWidth( displayName );
				imgXOff = ( ( width / 2 ) - ( totalWidth / 2 ) );
				_xOff = imgXOff + this.itemImage.getWidth() + 5;
			}


			if ( true == _bSelected )
			{
				this.paintSelectRect( g, ( m_x + 2 ), ( m_y + _labelDiff + 2 ), width, Math.min( itemHeight, g.getFont().getHeight() ), KCMenuSystem.m_iSelectShadowColour, KCMenuSystem.m_iSelectBackgroundColour );
				KCUtilities.KCDrawText( g, displayName, m_x + _xOff, m_y + _labelDiff, KCMenuSystem.m_iSelectForegroundColour, KCMenuSystem.m_iForegroundColour, Graphics.TOP | Graphics.LEFT );

				//now we draw the sprite animation
				paintSprite( g, m_x + imgXOff, m_y, true );

			}
			//No longer selected, paint the sprite without advancing its frame
			else if ( ( false == _bSelected ) && ( true == m_aniEnabled ) )
			{
				g.setColor( KCMenuSystem.m_iForegroundColour );
				g.drawString( displayName, m_x + _xOff, m_y + _labelDiff, Graphics.TOP | Graphics.LEFT );
				paintSprite( g, m_x + imgXOff, m_y, false );
			}

		}
		else
		{

			itemHeight = Math.max( this.itemImage.getHeight(), ( g.getFont().getHeight() * 2 + ( labelsPixelDistance ) ) );
			imageDiff = Math.max( ( itemHeight - this.itemImage.getHeight() ) / 2, 0 );
			_labelDiff = Math.max( ( itemHeight - ( g.getFont().getHeight() * 2 + ( labelsPixelDistance ) ) ) / 2, 0 );

			_xOff = this.itemImage.getWidth() + 5;

			// The text is centre justified
			if ( ( this.alignment & Graphics.HCENTER ) == Graphics.HCENTER )
			{
				int totalWidth = this.itemImage.getWidth() + 5 + g.getFont().stringWidth( displayName );
				imgXOff = ( ( width / 2 ) - ( totalWidth / 2 ) );
				_xOff = imgXOff + this.itemImage.getWidth() + 5;
			}


			if ( ( true == _bSelected ) && ( null != itemName2 ) )
			{
				this.paintSelectRect( g, ( m_x + 2 ), ( m_y + _labelDiff + 2 ), width, Math.min( itemHeight, g.getFont().getHeight() ), KCMenuSystem.m_iSelectShadowColour, KCMenuSystem.m_iSelectBackgroundColour );
				KCUtilities.KCDrawText( g, displayName, m_x + _xOff, m_y + _labelDiff, KCMenuSystem.m_iSelectForegroundColour, KCMenuSystem.m_iForegroundColour, Graphics.TOP | Graphics.LEFT );
				KCUtilities.KCDrawText( g, itemName2, m_x + _xOff, m_y + _labelDiff + g.getFont().getHeight() + ( labelsPixelDistance ), KCMenuSystem.m_iSelectForegroundColour, KCMenuSystem.m_iForegroundColour, Graphics.TOP | Graphics.LEFT );

				//now we draw the sprite animation
				paintSprite( g, m_x + imgXOff, m_y, true );

			}
			//No longer selected, paint the sprite without advancing its frame
			else if ( ( false == _bSelected ) && ( null != itemName2 ) )
			{
				g.setColor( KCMenuSystem.m_iForegroundColour );
				g.drawString( displayName, m_x + _xOff, m_y + _labelDiff, Graphics.TOP | Graphics.LEFT );
				paintSprite( g, m_x + imgXOff, m_y, false );
			}

		}//ends if checking for dualLabel

	}//ends paintSpriteMenuItem

	/**
	 * This method paints the menu item with no special action
	 * @param g
	 * @param _bSelected
	 * @param _width
	 */
	private void paintBasicMenuItem( Graphics g, boolean _bSelected, int _width )
	{

		int _imageDiff = 0;
		int _labelDiff = 0;
		int _xOff = 0;
		int imgXOff = 0;
		int itemHeight = g.getFont().getHeight();

		if ( this.itemImage != null )
		{

			itemHeight = ( dualLabel ) ? Math.max( this.itemImage.getHeight(), ( g.getFont().getHeight() * 2 + ( labelsPixelDistance ) ) ) : Math.max( this.itemImage.getHeight(), g.getFont().getHeight() );
			_imageDiff = Math.max( ( Math.max( this.itemImage.getHeight(), g.getFont().getHeight() ) - this.itemImage.getHeight() ) / 2, 0 );
			_labelDiff = ( dualLabel ) ? 0 : Math.max( ( itemHeight - g.getFont().getHeight() ) / 2, 0 );

			if ( ( this.alignment & Graphics.HCENTER ) == Graphics.HCENTER )
			{
				int totalWidth = this.itemImage.getWidth() + 5 + g.getFont().stringWidth( displayName );
				imgXOff = ( ( _width / 2 ) - ( totalWidth / 2 ) );
				_xOff = imgXOff + this.itemImage.getWidth() + 5;
			}
			else
			{
				_xOff = this.itemImage.getWidth() + 5;
			}
		}
		else
		{
			if ( ( this.alignment & Graphics.HCENTER ) == Graphics.HCENTER )
			{
				int totalWidth = g.getFont().stringWidth( displayName );
				imgXOff = ( ( _width / 2 ) - ( totalWidth / 2 ) );
				_xOff = imgXOff;
			}
			else _xOff = 2;
		}



		if ( m_bEnabled )
		{
			if ( true == _bSelected )
			{
				this.paintSelectRect( g, ( m_x + 2 ), ( m_y + _labelDiff + 2 ), _width, g.getFont().getHeight(), KCMenuSystem.m_iSelectShadowColour, KCMenuSystem.m_iSelectBackgroundColour );
				KCUtilities.KCDrawText( g, displayName, m_x + _xOff, m_y + _labelDiff, KCMenuSystem.m_iSelectForegroundColour, KCMenuSystem.m_iSelectTxtFill == -1 ? KCMenuSystem.m_iForegroundColour : KCMenuSystem.m_iSelectTxtFill, Graphics.TOP | Graphics.LEFT );


				//if we have a second label draw it
				if ( null != this.itemName2 && true == this.dualLabel )
				{
					KCUtilities.KCDrawText( g, itemName2, m_x + _xOff, m_y + _labelDiff + g.getFont().getHeight() + 1, KCMenuSystem.m_iSelectForegroundColour, KCMenuSystem.m_iForegroundColour, Graphics.TOP | Graphics.LEFT );

				}
			}
			else if ( false == _bSelected )
			{
				g.setColor( KCMenuSystem.m_iForegroundColour );
				g.drawString( displayName, m_x + _xOff, m_y + _labelDiff, Graphics.TOP | Graphics.LEFT );

			}
		}
		else
		{
			g.setColor( KCMenuSystem.menuItemDisabledColour );

			g.drawString( displayName, m_x + _xOff, m_y + _labelDiff, Graphics.TOP | Graphics.LEFT );

		}

		if ( null != this.itemImage )
		{
			// render the image.
			g.drawImage( this.itemImage, m_x + imgXOff, m_y + _imageDiff, Graphics.TOP | Graphics.LEFT );
		}
	}


}//ends KCMenuItem class

// END KCMenuItem.java
