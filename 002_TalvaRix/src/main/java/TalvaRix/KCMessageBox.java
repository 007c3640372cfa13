/*
 * Draws a message box onto a canvas's Graphics and reports soft-key dismissals back to the owning
 * KCCanvas. A box is set up by one of the constructors or by setMsgBox with a style, button flags
 * and a message. OnPaint then draws one of two screens. The first is a framed box with wrapped
 * text, soft-key captions, an icon and an optional gauge bar. The second, for the animated gauge
 * style, is a "Please wait" screen with a turning sprite and a progress bar. OnKeyPressed maps the
 * left and right soft keys to OnMessageBoxDismissed, passing the button bits each key owns. The
 * animation moves one step per OnPaint call, so its speed depends on how often the owner repaints.
 */
package TalvaRix;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds the settings of one message box plus the animation state that each OnPaint call advances;
 * setMsgBox can reconfigure an instance instead of creating a new one.
 */
public class KCMessageBox {
	/**
		Message box with single buttons
	*/
	public static final int	KC_MESSAGE_BOX_OK		= 1;
	public static final int	KC_MESSAGE_BOX_YES		= 2;
	public static final int	KC_MESSAGE_BOX_NO		= 4;
	public static final int	KC_MESSAGE_BOX_CANCEL	= 8;
	
	public static final int KC_MESSAGE_BOX_NEXT	= 22;
	public static final int KC_MESSAGE_BOX_BACK	= 50;	

	/**
	 * NO|CANCEL equals 12, the same bits that OnLSKPressed masks with 0xC.
	 */
	private static final int LSK_MASK = KC_MESSAGE_BOX_NO | KC_MESSAGE_BOX_CANCEL;
	/**
	 * OK|YES equals 3, matching the 0x3 mask in OnRSKPressed.
	 */
	private static final int RSK_MASK = KC_MESSAGE_BOX_OK | KC_MESSAGE_BOX_YES;

	/**
		Message box style
	*/
	public static final int KC_MB_STYLE_ERROR	= 1;
	public static final int KC_MB_STYLE_WARNING	= 2;
	public static final int KC_MB_STYLE_INFO	= 3;
	public static final int KC_MB_STYLE_GAUGE	= 4;
	public static final int KC_MB_STYLE_GAUGE_ANI= 5;
	/**
	 * These fields are static, so every instance shares the frame size that the image constructor
	 * chose last; building a second animated box with a different image height changes the size
	 * the first box paints with.
	 */
	private static int FRAME_WIDTH;
    private static int FRAME_HEIGHT;
	/*Animation*/
	public int imgHight;
	private int y;
    /**
     * Width of "Please wait" minus 15, recomputed on each animated paint and used to place the
     * trailing dots.
     */
    private int waitLenght ; 
    private int msgLenght;
    private String wait = "Please wait";
    private int waitHight;
    private Timer m_Timer = new Timer();


	private KCCanvas	m_parent			= null;

	/**
		Message Box Title
	*/
	private String 		m_szTitle;
	private int 		m_iFlags 			= 0;
	private int 		m_iStyle			= 0;
	private String 		m_szMessage;
	/**
	 * Kept in 0..100 by SetGaugePercent and used directly as the filled width, in pixels, of a
	 * 100-pixel bar.
	 */
	private int			m_iGaugePercent 	= 0;
	private boolean     m_bFullScreen		= false;

    public Image m_ItemImage;	   
    public Sprite spSpiral;
    // the current animation frame
    public int frame	= 0;
    public boolean animation_start;

    /**
     * Drawn centred on the clip; the text paint path sets it to null after drawing, so later
     * paints skip it.
     */
    private Image 		m_BackgroundImage = null;

    private int 		m_BackgroundColour = 0;
    /**
     * Custom soft-key captions from setLabel; when non-null they replace the localized YES and NO
     * captions.
     */
    private String lsklabel;
    private String rsklabel;
	/**
	 * The four turning sprites used when imgHight is 80, each built from its own resource image.
	 */
	private Sprite spSpiral1;
	private Sprite spSpiral2;
	private Sprite spSpiral3;
	private Sprite spSpiral4;
	private Image m_ItemImage1;
	private Image m_ItemImage2;
	private Image m_ItemImage3;
	private Image m_ItemImage4;

	/**
	 * Builds a plain or gauge box without animation images; imgHight stays 0, and m_bFullScreen is
	 * set to true whatever value is passed.
	 */
	public KCMessageBox(KCCanvas _parent, String _szTitle, int _iStyle, int _iFlags, String _szMessage, boolean _bFullScreen) {
		m_parent = _parent;
        m_iFlags = _iFlags; 
        m_szTitle = _szTitle;
        m_iStyle = _iStyle;
        m_szMessage= _szMessage;
        m_bFullScreen = true;
	}

    /**
     * Builds an animated box; the height of the item image decides how it is cut into frames, and
     * m_iFlags is left at 0.
     */
    public KCMessageBox(KCCanvas _parent, String _szTitle, int _iStyle, String _szMessage, boolean _bFullScreen,Image _img,Image _bimg, boolean ani) {
    	m_parent = _parent;
        m_szTitle = _szTitle;
        m_iStyle = _iStyle;
        m_szMessage= _szMessage;
        m_bFullScreen = true;
        m_ItemImage= _img;
        m_BackgroundImage= _bimg;
        animation_start= ani;
        // A null _img throws here, before any frame setup.
        imgHight = m_ItemImage.getHeight();
        // An 88-pixel-high strip is cut into 120x88 frames; Sprite needs the image width to be a
        // multiple of the frame width, so a 360-pixel-wide strip would give three frames.
        if(imgHight == 88){
        FRAME_WIDTH = 120;
        FRAME_HEIGHT = 88;

        try {
        	spSpiral = new Sprite(m_ItemImage, FRAME_WIDTH, FRAME_HEIGHT);	        	
        	// The reference pixel is the frame centre so that transforms turn the sprite around
        	// its middle; setting it to the centre coordinate puts the sprite's top-left at 0,0
        	// until OnPaint positions it.
        	spSpiral.defineReferencePixel(FRAME_WIDTH / 2, FRAME_HEIGHT / 2);
        	spSpiral.setRefPixelPosition(FRAME_WIDTH / 2, FRAME_HEIGHT / 2);
        	
        } catch (Exception e) {
        	System.out.println("Unable to read PNG image");
        	}
        }
       else if(imgHight == 55){
    	   FRAME_WIDTH = 75;
    	   FRAME_HEIGHT = 55;

    	   try{ 

    		    spSpiral = new Sprite(m_ItemImage , FRAME_WIDTH, FRAME_HEIGHT);	        	
    			spSpiral.defineReferencePixel(FRAME_WIDTH / 2, FRAME_HEIGHT / 2);
    			spSpiral.setRefPixelPosition(FRAME_WIDTH / 2, FRAME_HEIGHT / 2);
    			
    		} catch (Exception e) {
    			System.out.println("Unable to read PNG image");
    			}
          } 
        else if(imgHight ==80){
     	   FRAME_WIDTH = 80;
    	   FRAME_HEIGHT = 80;
   		   try{
   				m_ItemImage1 = Image.createImage("/ConnectedMobileClient/images/img1.png");
   				m_ItemImage2 = Image.createImage("/ConnectedMobileClient/images/img2.png");
   				m_ItemImage3 = Image.createImage("/ConnectedMobileClient/images/img3.png");
   				m_ItemImage4 = Image.createImage("/ConnectedMobileClient/images/img4.png");
   			}
   			catch (Exception e) {
   						System.out.println("Animation image load Error"+e.toString());
   						
   			}	
   		    try { 

   		        spSpiral1 = new Sprite(m_ItemImage1, FRAME_WIDTH, FRAME_HEIGHT);        	
   				spSpiral1.defineReferencePixel(FRAME_WIDTH / 2, FRAME_HEIGHT / 2);
   				spSpiral1.setRefPixelPosition(FRAME_WIDTH / 2, FRAME_HEIGHT / 2);
   				
   			} catch (Exception e) {
   				System.out.println("Unable to read PNG image");
   				}
   			try { 

		        spSpiral2 = new Sprite(m_ItemImage2, FRAME_WIDTH, FRAME_HEIGHT);        	
				spSpiral2.defineReferencePixel(FRAME_WIDTH / 2, FRAME_HEIGHT / 2);
				spSpiral2.setRefPixelPosition(FRAME_WIDTH / 2, FRAME_HEIGHT / 2);
				
			} catch (Exception e) {
				System.out.println("Unable to read PNG image");
				}
		    try { 

		        spSpiral3 = new Sprite(m_ItemImage3, FRAME_WIDTH, FRAME_HEIGHT);        	
				spSpiral3.defineReferencePixel(FRAME_WIDTH / 2, FRAME_HEIGHT / 2);
				spSpiral3.setRefPixelPosition(FRAME_WIDTH / 2, FRAME_HEIGHT / 2);
				
			} catch (Exception e) {
				System.out.println("Unable to read PNG image");
				}
		    try { 
		        spSpiral4 = new Sprite(m_ItemImage4, FRAME_WIDTH, FRAME_HEIGHT);        	
				spSpiral4.defineReferencePixel(FRAME_WIDTH / 2, FRAME_HEIGHT / 2);
				spSpiral4.setRefPixelPosition(FRAME_WIDTH / 2, FRAME_HEIGHT / 2);
				
			} catch (Exception e) {
				System.out.println("Unable to read PNG image");
				}
		   
        }
      			
	}
  
    /**
     * Clamps the value to 0..100 so the fill never exceeds the 100-pixel outline: 150 becomes 100
     * and -5 becomes 0.
     */
    public void SetGaugePercent(int _iPercent) {
		m_iGaugePercent = Math.max(0, _iPercent);
		m_iGaugePercent = Math.min(m_iGaugePercent, 100);
	}

    /**
     * Reuses the instance for a new box and resets the gauge to 0; labels, images, the animation
     * frame and the background are kept, and full screen is forced on.
     */
    public void setMsgBox(KCCanvas parent, String title, int style, int flags, String message, boolean fullScreen)
	{
    	
    	m_iGaugePercent = 0;
		m_parent = parent;
        m_iFlags = flags; 
        m_szTitle = title;
        m_iStyle = style;
        m_szMessage= message;
        m_bFullScreen = true;
     }	
    
	/**
		Passes input event to message box.
		
		@param An input event.
		@return Returns true if the message box has handled the event,
		otherwise false;
	*/
	public boolean OnKeyPressed(int _iKey) {
		boolean _bRet = false;
		// Both gauge styles return false at once, so the owner sees every key as unhandled while
		// progress is shown.
		if (m_iStyle == KC_MB_STYLE_GAUGE) {
			return _bRet;
		}
                
		if (m_iStyle == KC_MB_STYLE_GAUGE_ANI) {
			return _bRet;
		}
		// The sign is dropped before comparing, so a soft key reported as a negative code still
		// matches the KCUtilities constants.
		int gameCode = Math.abs(_iKey);
		if (gameCode == KCUtilities.KEY_LSK) {
			_bRet = true;
			OnLSKPressed();
		}
		else if (gameCode == KCUtilities.KEY_RSK) {
			_bRet = true;
			OnRSKPressed();
		}
		return _bRet;
	}



	/**
	 * Reports only the NO and CANCEL bits (mask 12): a box with flags YES|NO = 6 passes 4 here and
	 * 2 from the right key. Without a parent the key is marked as handled but nothing is reported.
	 */
	private void OnLSKPressed() {
		if (null == m_parent) {
			return;
		}

		m_parent.OnMessageBoxDismissed(m_iFlags & 0xC);
	}



	/**
	 * Reports only the OK and YES bits (mask 3); a box whose only flag is CANCEL = 8 passes 0
	 * here.
	 */
	private void OnRSKPressed() {
		if (null == m_parent) {
			return;
		}

		m_parent.OnMessageBoxDismissed(m_iFlags & 0x3);
	}



	/**
	 * Draws the frame: a grey shadow offset by 4 pixels, a white body, a border in the style
	 * colour, and filled strips for the title bar at the top and the soft-key bar at the bottom,
	 * each one font height plus 2 tall.
	 */
	private void paintMessageBox(Graphics g, int _width, int _height, int _colour) {  	
        if (!m_bFullScreen) {
    		g.setColor(0x888888);
    		g.fillRect(KCConstants.MB_BORDER + 4, KCConstants.KC_VERTICAL_BORDER + 4, _width, _height);

    		g.setColor(0xFFFFFF);
    		g.fillRect(KCConstants.MB_BORDER, KCConstants.KC_VERTICAL_BORDER, _width, _height);

    		g.setColor(_colour);
    		g.drawRect(KCConstants.MB_BORDER, KCConstants.KC_VERTICAL_BORDER, _width, _height);
    		
    		g.fillRect(KCConstants.MB_BORDER + 2, KCConstants.KC_VERTICAL_BORDER + 2, _width - 4, g.getFont().getHeight() + 2);
    		g.fillRect(KCConstants.MB_BORDER + 2, KCConstants.KC_VERTICAL_BORDER + _height - (g.getFont().getHeight() + 4), _width - 4, g.getFont().getHeight() + 2);
    		g.setColor(0xFFFFFF);
        
    		KCUtilities.KCDrawText(g, m_szTitle, KCConstants.MB_BORDER + 4, KCConstants.KC_VERTICAL_BORDER + 2,
    				0, 0xFFFFFF, Graphics.TOP|Graphics.LEFT);
        }
        else {//Full Screen MessageBox
       		// Full screen ignores the size passed in and uses the whole clip, with the title at
       		// 4,2.
       		_width = g.getClipWidth();
       		_height = g.getClipHeight();
    		g.setColor(0x888888);
    		g.fillRect(4, 4, _width, _height);

    		g.setColor(0xFFFFFF);
    		g.fillRect(0, 0, _width, _height);

    		g.setColor(_colour);
    		g.drawRect(0, 0, _width, _height);
    		
    		g.fillRect(2, 2, _width - 4, g.getFont().getHeight() + 2);
    		// The bottom strip starts at the height minus the font height minus 4; with a 240-high
    		// clip and a 16-pixel font it starts at 220 and is 18 tall.
    		g.fillRect(2, _height - (g.getFont().getHeight() + 4), _width - 4, g.getFont().getHeight() + 2);
    		g.setColor(0xFFFFFF);
        
    		KCUtilities.KCDrawText(g, m_szTitle, 4, 2,
    				0, 0xFFFFFF, Graphics.TOP|Graphics.LEFT);
        }
    }
    /**
     * Null arguments bring back the localized defaults for the YES and NO captions.
     */
    public void setLabel(String newlskLable, String newrskLable)
    {	lsklabel=newlskLable;
    	rsklabel=newrskLable;
    }
    /**
     * Paints the whole box on each call. The animated path runs only when an item image exists,
     * animation_start is set and the style is GAUGE_ANI; every other case takes the text path.
     */
    public void OnPaint(Graphics g) {
        	int SCREEN_HEIGHT = g.getClipHeight();
        	int SCREEN_WIDTH = g.getClipWidth();
    		Image _img = null;
    		int _colour = 0xAAAAAA;

    		// The style picks the icon and the accent colour; GAUGE_ANI gets no icon and falls
    		// through to default, and unknown styles keep grey 0xAAAAAA with no icon.
    		switch (m_iStyle) {
    		case KC_MB_STYLE_ERROR:
    			_img = KCUtilities.LoadImage("imgError.png");
    			_colour = 0x800000;
    			break;
    		case KC_MB_STYLE_WARNING:
    			_img = KCUtilities.LoadImage("imgWarning.png");
    			_colour = 0x008000;
    			break;
    		case KC_MB_STYLE_INFO:	//No break
    		case KC_MB_STYLE_GAUGE:
    			_img = KCUtilities.LoadImage("imgInfo.png");
    			_colour = 0x000000;
    			break;
                case KC_MB_STYLE_GAUGE_ANI:
			_img = null;
			_colour = 0x000000;
					
    		default:
    			break;
    		}

    		// Without full screen the size is the clip minus the borders on both sides; full
    		// screen replaces it with the whole clip.
    		int _width = g.getClipWidth() - (KCConstants.MB_BORDER * 2);
    		int _height = g.getClipHeight() - (KCConstants.KC_VERTICAL_BORDER * 2);
   
			if (m_bFullScreen) {
				_width = g.getClipWidth();
				_height = g.getClipHeight();
			}
	
			paintMessageBox(g, _width, _height, _colour);
    		
    		// Captions are decided in order, so later checks win: CANCEL replaces the NO caption
    		// and OK replaces the YES caption, so flags OK|CANCEL = 9 give keyCancel on the left
    		// and keyOK on the right.
    		String _szLeft = "";
    		String _szRight = "";

    		if ((m_iFlags & KC_MESSAGE_BOX_YES) == KC_MESSAGE_BOX_YES) {
			if(rsklabel!=null){
				_szRight=rsklabel;
			}
			else{
				_szRight = LocalizationSupport.getMessage("keyYes");
			}
    		}
    		if ((m_iFlags & KC_MESSAGE_BOX_NO) == KC_MESSAGE_BOX_NO) {
			if(lsklabel!=null){
				_szLeft = lsklabel;
			}
			else{
				_szLeft=_szLeft = LocalizationSupport.getMessage("keyNo");
			}
    		}
    		if ((m_iFlags & KC_MESSAGE_BOX_CANCEL) == KC_MESSAGE_BOX_CANCEL || lsklabel==LocalizationSupport.getMessage("keyCancel")) {
    			_szLeft = LocalizationSupport.getMessage("keyCancel");
    		}
    		if ((m_iFlags & KC_MESSAGE_BOX_OK) == KC_MESSAGE_BOX_OK) {
    			_szRight = LocalizationSupport.getMessage("keyOK");
    		}

    		// Captions sit inside the bottom strip, 4 pixels in from each edge: the left caption
    		// aligned left and the right caption aligned right.
    		if (m_iStyle != KC_MB_STYLE_GAUGE) {	//No need to draw soft-labels for Gauge message box
                if (!m_bFullScreen) {
        			KCUtilities.KCDrawText(g, _szLeft, KCConstants.MB_BORDER + 4, KCConstants.KC_VERTICAL_BORDER + _height - (g.getFont().getHeight() + 2),
        					0, 0xFFFFFF, Graphics.TOP|Graphics.LEFT);
        			KCUtilities.KCDrawText(g, _szRight, g.getClipWidth() - (KCConstants.MB_BORDER + 4), KCConstants.KC_VERTICAL_BORDER + _height - (g.getFont().getHeight() + 2),
        					0, 0xFFFFFF, Graphics.TOP|Graphics.RIGHT);
                }
                else {
                	KCUtilities.KCDrawText(g, _szLeft, 4, _height - (g.getFont().getHeight() + 2),
        					0, 0xFFFFFF, Graphics.TOP|Graphics.LEFT);
        			KCUtilities.KCDrawText(g, _szRight, g.getClipWidth() - 4, _height - (g.getFont().getHeight() + 2),
        					0, 0xFFFFFF, Graphics.TOP|Graphics.RIGHT);
                }
    		}

    		// The style icon is anchored at the top-right corner of the box.
    		if (null != _img) {
                if (!m_bFullScreen) {
                    g.drawImage(_img, g.getClipWidth() - KCConstants.MB_BORDER, KCConstants.KC_VERTICAL_BORDER, Graphics.TOP|Graphics.RIGHT);
                }
                else {
                    g.drawImage(_img, g.getClipWidth(), 0, Graphics.TOP|Graphics.RIGHT);
                }
    		}
        	if (null != m_BackgroundImage)
        	{
        			g.drawImage(m_BackgroundImage, SCREEN_WIDTH/2, SCREEN_HEIGHT/2, Graphics.HCENTER | Graphics.VCENTER);
        	}

        	if (m_ItemImage!=null && animation_start && m_iStyle == KC_MB_STYLE_GAUGE_ANI) 
        	{
        	//Animation
        	int _widthB;
        	// For 80-pixel images the area is cleared to white, otherwise to a dark colour; either
        	// way the fill covers the whole clip and hides the box, captions, icon and background
        	// drawn above.
        	int _heightB;	if(imgHight == 80){
        		g.setColor(0xFFFFFF);
    		_widthB = g.getClipWidth();
    		_heightB = g.getClipHeight();
    		g.drawRect(0, 0, _widthB , _heightB);
    		g.fillRect(0, 0, _widthB , _heightB);
        	}
        else{
			g.setColor(0x38);
    		_widthB = g.getClipWidth();
    		_heightB = g.getClipHeight();
    		g.drawRect(0, 0, _widthB , _heightB);
    		g.fillRect(0, 0, _widthB , _heightB);
        }
    		
        	// "Please wait" text position and size
        	if(g.getClipWidth()== 240){
        	y = KCConstants.KC_VERTICAL_BORDER+30;
        	wait = "Please wait";
        	waitLenght=(g.getFont().stringWidth(wait)-15);
        	waitHight=(g.getFont().getHeight());}
        	else if(g.getClipWidth() == 176){
            y = KCConstants.KC_VERTICAL_BORDER;
            wait = "Please wait";
            waitLenght=(g.getFont().stringWidth(wait)-15);
            waitHight=(g.getFont().getHeight());}
        	else {
        	 y = KCConstants.KC_VERTICAL_BORDER;
        	 wait = "Please wait";
        	 waitLenght=(g.getFont().stringWidth(wait)-15);
        	 waitHight=(g.getFont().getHeight());
        	}
        	// Horizontal centre of the text and the animation: the clip centre in full screen,
        	// otherwise the centre of the bordered box.
        	int x = 0;
        	if(m_bFullScreen){
        		x =(g.getClipWidth()/2 );
            }else{
            	x =(_width/2 +KCConstants.MB_BORDER);
            }
        	
        	msgLenght=(g.getFont().stringWidth(m_szMessage));
        	// The message is drawn only if it fits on one line; a wider message is left out, not
        	// wrapped.
        	if(msgLenght < g.getClipWidth()){
        		KCUtilities.KCDrawText(g, m_szMessage, x, y, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
        		
        	}
        	int msgHight =(g.getFont().getHeight());
        	KCUtilities.KCDrawText(g, wait, x, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
        	
        	// The four sprites take turns by frame % 4, and each sprite's rotation is set after it
        	// is painted, so it takes effect on that sprite's next turn four frames later: frame 4
        	// paints spSpiral1 unrotated and sets ROT90, which shows at frame 8.
        	if(imgHight == 80){
        		switch(frame %4){
                case 0:
                	spSpiral1.setPosition(x-FRAME_WIDTH/2, y+msgHight+waitHight);
                	spSpiral1.paint(g);
                	if (frame == 0)
                	{
                		spSpiral1.setTransform(Sprite.TRANS_NONE);
                	}
                	else if (frame == 4)
    			{
                	spSpiral1.setTransform(Sprite.TRANS_ROT90);
    			}
                	else if (frame == 8)
    			{
                	spSpiral1.setTransform(Sprite.TRANS_ROT180);
    			}
                	else if (frame == 12)
    			{
                	spSpiral1.setTransform(Sprite.TRANS_ROT270);
    			}
                	break;
                
                case 1:
                	spSpiral2.setPosition(x-FRAME_WIDTH/2, y+msgHight+waitHight);
                	spSpiral2.paint(g);
                	if (frame == 1)
                	{
                		spSpiral2.setTransform(Sprite.TRANS_NONE);
    			}
                	else if (frame == 5)
			{
                		spSpiral2.setTransform(Sprite.TRANS_ROT90);
			}
                	else if (frame == 9)
			{
                		spSpiral2.setTransform(Sprite.TRANS_ROT180);
			}
                	else if (frame == 13)
			{
                		spSpiral2.setTransform(Sprite.TRANS_ROT270);
    			}
                	break;
                case 2:
                	spSpiral3.setPosition(x-FRAME_WIDTH/2, y+msgHight+waitHight);
                	spSpiral3.paint(g);
                	if (frame == 2)
                	{
                		spSpiral3.setTransform(Sprite.TRANS_NONE);
    			}
                	else if (frame == 6)
			{
                		spSpiral3.setTransform(Sprite.TRANS_ROT90);
			}
                	else if (frame == 10)
			{
                		spSpiral3.setTransform(Sprite.TRANS_ROT180);
			}
                	else if (frame == 14)
			{
                		spSpiral3.setTransform(Sprite.TRANS_ROT270);
    			}
                	break;
                case 3:
                	spSpiral4.setPosition(x-FRAME_WIDTH/2, y+msgHight+waitHight);
                	spSpiral4.paint(g);
                	if (frame == 3)
                	{
                		spSpiral4.setTransform(Sprite.TRANS_NONE);
    			}
                	else if (frame == 7)
			{
                		spSpiral4.setTransform(Sprite.TRANS_ROT90);
			}
                	else if (frame == 11)
			{
                		spSpiral4.setTransform(Sprite.TRANS_ROT180);
			}
                	else if (frame == 15)
			{
                		spSpiral4.setTransform(Sprite.TRANS_ROT270);
    			}
                	break;
               
                
                }
                 // Wraps after 15, giving 16 steps: four sprites times four rotations.
                 frame++;
                 if (frame > 15)
                     {
                         frame = 0;
                     }
            	
        	}else {
        		// Strip animation: nextFrame goes back to frame 0 after the last frame, and frame
        		// copies the new index for the dot text below.
        		spSpiral.setFrame(frame);
        		spSpiral.setPosition(x-FRAME_WIDTH/2, y+msgHight+waitHight);
        		spSpiral.paint(g);
        		spSpiral.nextFrame();
        		frame = spSpiral.getFrame();
        		
        	}
        	
        	// The progress bar sits 10 pixels below the sprite inside a centred 100-pixel outline:
        	// on a 240-wide clip x is 70, and a gauge of 40 fills 40 pixels.
        	if(imgHight == 80){
        		g.setColor(255);
        		g.fillRect((g.getClipWidth()-100)/2, y+msgHight+waitHight+(FRAME_HEIGHT)+10, m_iGaugePercent, 10);
        		g.setColor(0);
        		g.drawRect((g.getClipWidth()-100)/2, y+msgHight+waitHight+(FRAME_HEIGHT)+10, 100, 10);
        	}else{
				g.setColor(255);
				g.fillRect((g.getClipWidth()-100)/2, y+msgHight+waitHight+(FRAME_HEIGHT)+10, m_iGaugePercent, 10);
				g.setColor(0xFFFFFF);
				g.drawRect((g.getClipWidth()-100)/2, y+msgHight+waitHight+(FRAME_HEIGHT)+10, 100, 10);
			}
    		//wait... on the display the animation
        	if(imgHight == 80){
        		if (frame == 0) KCUtilities.KCDrawText(g, "", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 1) KCUtilities.KCDrawText(g, ".", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 2) KCUtilities.KCDrawText(g, "..", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 3) KCUtilities.KCDrawText(g, "...", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 4) KCUtilities.KCDrawText(g, "", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 5) KCUtilities.KCDrawText(g, ".", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 6) KCUtilities.KCDrawText(g, "..", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 7) KCUtilities.KCDrawText(g, "...", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 8) KCUtilities.KCDrawText(g, "", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 9) KCUtilities.KCDrawText(g, "..", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 10) KCUtilities.KCDrawText(g, "...", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 11) KCUtilities.KCDrawText(g, "", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 12) KCUtilities.KCDrawText(g, ".", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 13) KCUtilities.KCDrawText(g, "..", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 14) KCUtilities.KCDrawText(g, "...", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 15) KCUtilities.KCDrawText(g, "", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
        	}
        	else{
        		if (frame == 0) KCUtilities.KCDrawText(g, "", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 1) KCUtilities.KCDrawText(g, ".", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 2) KCUtilities.KCDrawText(g, "..", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
            	if (frame == 0) KCUtilities.KCDrawText(g, "...", x+waitLenght-10, y+msgHight, 0, 0xFFFFFF, Graphics.TOP|Graphics.HCENTER);
        	}
        	
    
        	}
        	else {
    		// Text path: the message is split at each CRLF pair and each piece is wrapped
    		// separately, starting below the title bar.
    		g.setColor(0x000000);
    		boolean _bContinue = true;
                int start = 0;

                int _y = g.getFont().getHeight() + 5;
    		if (!m_bFullScreen)
                    _y += KCConstants.KC_VERTICAL_BORDER;
                    
    		// Trace for "A\r\nB" (length 4): ns=1 wraps "A" and start becomes 3; ns=4 wraps "B"
    		// and start becomes 6; then ns=4 is below 6, which ends the loop. An empty message
    		// wraps one empty piece.
    		while (true == _bContinue) {
                    int ns = m_szMessage.indexOf("\r\n", start);
                    if (ns< 0)
                        ns = m_szMessage.length();

                    if (ns >= start)
                    {
                    	if (!m_bFullScreen) {
                    		// WrapText returns the y below the wrapped text, so the pieces stack
                    		// downward.
                    		_y = KCUtilities.WrapText(m_szMessage.substring(start, ns), g, KCConstants.MB_BORDER + 0, _y,
    					_width, 64);
                    	}
                    	else {
                    		_y = KCUtilities.WrapText(m_szMessage.substring(start, ns), g, 0, _y,
        					_width, 64);
                    	}
                    }
                    else
                    {
                    	_bContinue = false;
                    }
                    
                    // Skips both CRLF characters; after the last piece this moves start past the
                    // length, which ends the loop on the next check.
                    start = ns + 2;
        		}
			
                        // The gauge bar goes directly below the last wrapped line, with the same
                        // 100-pixel layout as in the animated path.
                        if(imgHight ==80){
					if (m_iStyle == KC_MB_STYLE_GAUGE) 
					{
						g.setColor(255);
						g.fillRect((g.getClipWidth()-100)/2, _y, m_iGaugePercent, 10);
						g.setColor(0);
						g.drawRect((g.getClipWidth()-100)/2, _y, 100, 10);
					}
                        }else{
                                            
				if (m_iStyle == KC_MB_STYLE_GAUGE) 
				{
					g.setColor(255);
					g.fillRect((g.getClipWidth()-100)/2, _y, m_iGaugePercent, 10);
					g.setColor(0);
					g.drawRect((g.getClipWidth()-100)/2, _y, 100, 10);
				}
			}
        	
                _img=null;
                // After this first text-path paint the background image is gone, so later paints
                // of this box skip it.
                m_BackgroundImage=null;
        	}    
    }
   
 }
