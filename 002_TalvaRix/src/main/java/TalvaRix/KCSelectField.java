/*
 * A labelled list of radio-button or checkbox items whose selection is a bit mask in a long, with
 * bit i for item i. Up and down move a highlight; fire and space toggle the highlighted bit in
 * multi-select mode, or in single-select mode make it the only bit. OnPaint draws the label, then
 * each row's marker, optional item image and text, and boxes the highlighted row when the field
 * has focus. GetHeight and IsFullyDisplayed let a container size the field and scroll to the
 * highlighted row.
 */
package TalvaRix;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KCSelectField extends KCDisplayObject
{
	public int maxItemHeight;
	public Vector fieldItems = new Vector();
	private long m_iSelectedMask=0;
	private int m_iHighlightItem=0;
	private boolean m_bMultiSelect = false;
	private String m_szName;
	private Image m_imgSelected = null;
	private Image m_imgNotSelected = null;
	private int maxImageHeight = 0;
	private int m_iSelectedItem = -1;

	/**
	 * The mode picks radio images for single select and tick images for multi select. The row
	 * height is the taller of the marker images and the current font, plus 2.
	 */
	public KCSelectField(KCCanvas _canvas, String _szName,int _width,
	boolean _bMultiSelect)
	{
		super(_canvas, _width, 0);
		m_szName = _szName;
		m_bMultiSelect = _bMultiSelect;
		try
		{
			if(false == m_bMultiSelect)
			{
				m_imgSelected = KCUtilities.LoadSDKImage("radio_enabled_on.png");
				m_imgNotSelected = KCUtilities.LoadSDKImage("radio_enabled_off.png");
			}
			else
			{
				m_imgSelected = KCUtilities.LoadSDKImage("tick_enabled_on.png");
                                m_imgNotSelected =  KCUtilities.LoadSDKImage("tick_enabled_off.png");
			}
		}
		catch (Exception e)
		{
			System.out.println("WARNING FATAL EXCEPTION UNABLE TO LOAD RADIOBUTTONS!: " + e.toString());
		}
		if(m_imgSelected.getHeight() > m_imgNotSelected.getHeight())
			maxImageHeight = m_imgSelected.getHeight();
		else
			maxImageHeight = m_imgNotSelected.getHeight();
		maxItemHeight = Math.max(maxImageHeight, KCUtilities.GetCurrentFont().getHeight()) + 2;
    }
	
	public void setSelected(int i){
	   // Only indices below 32 change the mask. In single mode, choosing the selected item clears
	   // everything: with mask 0b100, setSelected(2) gives 0 and setSelected(1) gives 0b10.
	   if(i < 32){
			long _lMask = (1L<<i);

			if(true == m_bMultiSelect)
			{
				if((m_iSelectedMask & _lMask) == _lMask)
					m_iSelectedMask &= ~_lMask;
				else
					m_iSelectedMask |= _lMask;
			}
			else
			{
				//clear the selection if this item is already selected
				if ((m_iSelectedMask & _lMask) == _lMask)
					m_iSelectedMask = 0;
				else //otherwise make it the only selection
					m_iSelectedMask = _lMask;
			}
	   }
	}

    protected class FieldObject
    {
	    private String m_stext;
	    private Image m_img;

	    public FieldObject(String _text, Image _img)
	    {
		    m_stext = _text;
		    m_img = _img;
	    }

	    public String getText(){return m_stext;}
	    public Image getImage(){return m_img;}
    }
    /**
     * Returns how far to scroll: a positive amount when the highlighted row's top is above
     * _topBoundary, otherwise zero or the negative amount by which its bottom passes
     * _clippingHeight. For example, m_y 10, highlight 2, row 20 and label 20 give a top of 70, so
     * a boundary of 80 returns 10. The bottom is 90 (capped by the field's end), so a clip height
     * of 85 returns -5.
     */
    public int IsFullyDisplayed(int _clippingHeight, int _topBoundary)
	{
    	int ret = 0;
    	int labelHeight =  (m_szName ==null)?0:maxItemHeight;
    	int innerTopBoundary = m_y;
    	if(m_iHighlightItem >0 )
    		innerTopBoundary = m_y + (m_iHighlightItem*maxItemHeight)+labelHeight;
		if (innerTopBoundary < _topBoundary)
			ret = _topBoundary - innerTopBoundary;
		else
		{
			int innerBottomBoundary = Math.min(m_y +  GetHeight(), 
			m_y + (m_iHighlightItem*maxItemHeight) + maxItemHeight + labelHeight);
			ret = Math.min(_clippingHeight - innerBottomBoundary,0);
		}
		return ret;
	}


    public String toString(){return "KCSelectField";}

	protected boolean DefaultKeyPressedHandler(int iKeyCode)
	{
		return true;
	}

	/**
	 * Sub classes can override this method to provide properties for the object.
	 */
	public void OnGotFocus(){}
	/**
	 * Sub classes can override this method to provide properties for the object.
	 */
	public void OnLostFocus(){}
	/**
	 * Sub classes can override this method to check that the field's contents
	 * are valid.
	 */
	public boolean Validate()
	{

		return true;
	}
	public void AddItem(String _szItem)
	{
		fieldItems.addElement(new FieldObject(_szItem, null));

	}

	/**
	 * A taller item image raises maxImageHeight but leaves maxItemHeight unchanged.
	 */
	public void AddItem(String _szItem, Image _img)
	{
		fieldItems.addElement(new FieldObject(_szItem, _img));
		if (maxImageHeight < _img.getHeight())
			maxImageHeight = _img.getHeight();
	}

	public void RemoveAllItems()
	{
		m_iSelectedMask = 0;
		m_iSelectedItem = 0;
	  m_iHighlightItem = 0;
		    fieldItems.removeAllElements();
	}

	    public String GetItemText(int _iItem)
	{
		return ((FieldObject) fieldItems.elementAt(_iItem)).getText();
	}

		public boolean IsItemSelected(int _iItem)
	{
	// The item's bit must be fully set in the mask.
	long _lMask = (1L << _iItem);
		if((m_iSelectedMask & _lMask) == _lMask)
			return true;

		return false;
	}


	public void OnPaint(Graphics g)
	{
		int yPos = m_y;

		int yOffSet = Math.max(0,(g.getFont().getHeight() - maxImageHeight)/2);
		if(null!=m_szName)
		{//draw label

			KCUtilities.KCDrawText(g,m_szName,m_x, yPos, KCMenuSystem.m_iForegroundColour,KCMenuSystem.m_iSelectForegroundColour,g.TOP | g.LEFT);
			yPos += g.getFont().getHeight() + 2;
		}
		else
		{
			yPos+=2;
		}

		for(int i = 0; i < fieldItems.size(); i++)
		{//start display the items
			// The marker sits a quarter row down; a font of 14 puts it 4 pixels below the row top.
			if(true == IsItemSelected(i))
				g.drawImage(m_imgSelected, m_x, yPos+(g.getFont().getHeight()+2)/4, g.TOP | g.LEFT);
			else
				g.drawImage(m_imgNotSelected, m_x, yPos+(g.getFont().getHeight()+2)/4, g.TOP | g.LEFT);

			// The highlight box is drawn only while the field itself is selected.
			if(i == m_iHighlightItem && true == IsSelected())
			{
				g.setColor(KCMenuSystem.m_iSelectBackgroundColour);
				g.drawRect(m_x, yPos-1, m_iWidth - 1, (g.getFont().getHeight() + 2));
			}
			g.setColor(KCMenuSystem.m_iForegroundColour);
			FieldObject temp = (FieldObject)fieldItems.elementAt(i);			
			// The item image starts 5 pixels after the marker and the text 7 pixels after it plus
			// the image width. With a marker of 12 and an image of 16, the image spans m_x+17 to
			// m_x+33 and the text starts at m_x+35.
			int _x = m_x + m_imgSelected.getWidth() + 5;
			int imgWidth = 0;
			if(temp.getImage() != null)
			{
				g.drawImage(temp.getImage(), _x, yPos, g.TOP | g.LEFT);
				_x += (2 + temp.getImage().getWidth());
				imgWidth = temp.getImage().getWidth();
			}
			if(temp.getText() != null)
			{
				g.drawString(temp.getText(), (m_x + m_imgSelected.getWidth() + 7) + imgWidth, yPos, g.TOP | g.LEFT);
			}
			yPos+= (g.getFont().getHeight() + 2);
		}

  }

    	/**
    	 * One row for the label when a name exists, plus one row per item, each maxItemHeight
    	 * tall.
    	 */
    	public int GetHeight()
	{
		int nameHeight = maxItemHeight;
 		if((m_szName ==null))
 			nameHeight = 0;
		      return nameHeight + (maxItemHeight  * fieldItems.size());
	}
	public int GetWidth()
	{
		return m_iWidth;
	}

  	protected boolean OnSpaceKeyPressed()
  	{
  		return OnFireKeyPressed();
  	}
  	protected boolean OnDownKeyPressed()
  	{
  	// Returns false at the last item without moving, and true when the highlight advances.
  	if(m_iHighlightItem == (fieldItems.size()-1))
  		return false;
			m_iHighlightItem++;
	  	return true;
  	}

  	protected boolean OnUpKeyPressed()
  	{
  	if(m_iHighlightItem == 0)
  		return false;

			m_iHighlightItem--;
		return true;
  	}

  	/**
  	 * Unlike setSelected, single mode here never clears the highlighted item; it only makes it the
  	 * sole selection. The key always counts as handled.
  	 */
  	protected boolean OnFireKeyPressed()
  	{
  		long _lMask = (1L<<m_iHighlightItem);

  		if(true == m_bMultiSelect)
  		{
	  		if((m_iSelectedMask & _lMask) == _lMask)
    			m_iSelectedMask &= ~_lMask;
    		else
	    		m_iSelectedMask |= _lMask;

    	}
  		else
  		{
	    		//first erase all
  			m_iSelectedMask = 0;
    			//now select the highlighted one
    			m_iSelectedMask |= _lMask;
    	}

		return true;
  	}

  	protected boolean OnRightKeyPressed()
  	{
  		return false;
  	}
  	protected boolean OnLeftKeyPressed()
  	{
  		return false;
  	}
  	protected boolean OnRSKPressed()
  	{
  		return false;
  	}
  	protected boolean OnLSKPressed()
  	{
  		return false;
  	}

}
