/*
 * A pop-up menu on top of KCMenuSystem that stays hidden until its trigger key opens it. While
 * open, up and down move the selection, fire reports the item to the canvas, and any other key
 * closes the menu. Painting while open first resizes the clip area to fit up to five rows, keeping
 * its bottom edge fixed. It then draws a grey framed panel, the items, and an optional two-tone
 * line above the separator item. setSeperator shifts the items from the separator down to open a
 * gap.
 */
package TalvaRix;

import javax.microedition.lcdui.Graphics;

public class KCPopUpMenuSystem  extends KCMenuSystem
{
    private int keyCode;
    private boolean m_bOpen;
    private int seperatorIndex = -1;

    /**
     * The position is set first so that the arrow painter's clip uses the computed m_ix and m_iy.
     */
    public KCPopUpMenuSystem(KCCanvas _canvas, int _keyCode,int _ScreenPosition )
    {
       super(_canvas);
       keyCode = _keyCode;
       SetPosition(_ScreenPosition);
       ArrowPainter.SetClip(m_ix-2,m_iy, m_ClipWidth,m_ClipHeight);
       ArrowPainter.SetPosition(72,80);
    }

    /**
     * Returns true when the key was handled; an empty menu handles nothing.
     */
    public boolean OnKeyPressed(int iKeyCode)
	{
		if(m_vMenuItems.size() == 0)
		{
			return false;
		}
		else

		{
		// Keys are compared as absolute values, so negative and positive forms of the same code
		// match.
		int gameCode = Math.abs(iKeyCode);
		m_iLastKey=gameCode;
		   // The trigger key only opens the menu; once the menu is open, the trigger falls through
		   // to the branches below, and unless it is also fire, up or down it closes the menu.
		   if ((gameCode == keyCode)&&(m_bOpen== false))
		  	{
		   	 m_bOpen = true;
		   	 return m_bOpen;
		  	}

		  if(m_bOpen)
		   {
		   KCMenuItem _item = null;
           if (m_iSelectedItem < m_vMenuItems.size() &&(m_vMenuItems.size()) > 0)
        	    _item = ((KCMenuItem) m_vMenuItems.elementAt(m_iSelectedItem));

           boolean bRet = false;
           if(gameCode == KCUtilities.KEY_FIRE && m_vMenuItems.size() > 0)
		   {
           		if(null != _item)
           			m_Canvas.OnMenuItemSelected(m_iSelectedItem, _item.itemName, _item.m_nextMenu, _item.m_previousMenu);
        		// After fire the selection goes back to the first item, but the menu stays open.
        		m_iSelectedItem=0;
        		 bRet = true;
		   }
           else if(gameCode == KCUtilities.KEY_DOWN && m_vMenuItems.size() > 0)
           {
           // Clamped to the last index; with 3 items, index 2 stays at 2.
           m_iSelectedItem = Math.min(m_iSelectedItem + 1, m_vMenuItems.size() -1);
           AdjustLocations();
           bRet = true;
           }
           else if(gameCode == KCUtilities.KEY_UP && m_vMenuItems.size() > 0)
           {
           if(m_iSelectedItem-1 >= 0){
           m_iSelectedItem = Math.max(0, m_iSelectedItem - 1);
           AdjustLocations();

           }
           bRet = true;
       	 }else{
    	       // Any other key resets the selection, closes the menu and still counts as handled.
    	       m_iSelectedItem = 0;
    	       m_bOpen = false;
    	       bRet = true;
       	    }
		return bRet;
		 }else
			 return false;
		 }
   }

    public void OpenMenu()
    {
      m_bOpen = true;
    }
    public void CloseMenu()
    {
      m_bOpen = false;
    }
    public boolean isOpened(){
		return m_bOpen;
    }

    public void setSeperator(int index){
          seperatorIndex = index;
          adjustMenuSeperator();
    }

    /**
     * Works only when the separator index is above 0. If the gap between the item before the
     * separator and the separator item is not 4 pixels, every item from the separator onward moves
     * down 2 pixels. A gap of 0 therefore needs two calls to reach 4.
     */
    public void adjustMenuSeperator(){
      if((m_vMenuItems.size() >0 )&& (seperatorIndex >0)){
    	  KCMenuItem prev = (KCMenuItem) m_vMenuItems.elementAt(seperatorIndex-1);
          KCMenuItem curr = (KCMenuItem) m_vMenuItems.elementAt(seperatorIndex);
          int diff = curr.GetYLocation() - (prev.GetYLocation()+prev.GetHeight());
          if(diff!=4){
         	 for (int i = seperatorIndex; i < (m_vMenuItems.size()); i++){
         		 curr = (KCMenuItem) m_vMenuItems.elementAt(i);
         		 curr.SetLocation(curr.GetXLocation(),curr.GetYLocation()+2);
         	 }
          }
     }
    }

    public void OnPaint(Graphics g, boolean _bUp, boolean _bDown, boolean _bEnabled)
    {
    	OnPaint(g,_bEnabled);
    }

    public void OnPaint(Graphics g, boolean _bEnabled)
    {
	if(m_bOpen)
	{
	    // Up to five rows, each the first item's height plus 2, so the menu needs at least one
	    // item while open; for example, 8 items of height 14 give 5*16=80.
	    int bestHeight = Math.min(m_vMenuItems.size(),5) * (((KCMenuItem)m_vMenuItems.elementAt(0)).GetHeight() + 2);
	    if (m_ClipHeight != bestHeight)
	    {
	    	// The old bottom edge stays put and the top moves: new top = old top + old height -
	    	// bestHeight.
	    	int yNew = m_iy + m_ClipHeight;
			m_iy = yNew - bestHeight;
			m_ClipHeight = bestHeight;
			m_iArrows = -1;
			arrowStyle = -1;
			super.AdjustMenuClipping(m_ClipHeight);

			// The base layout runs once with the last item selected and once with the saved
			// selection restored, which leaves the saved index selected.
			int oldSelectedItem = m_iSelectedItem;
          	m_iSelectedItem = m_vMenuItems.size()-1;
          	super.AdjustLocations();
          	m_iSelectedItem = oldSelectedItem;
          	super.AdjustLocations();
	    }

     	boolean _bInternalUp= false;
     	boolean _bInternalDown = false;

     	// The caller's clip is saved and restored after the items are drawn inside the menu's own
     	// clip.
     	int cx = g.getClipX();
     	int cy = g.getClipY();
	    int cw = g.getClipWidth();
	    int ch = g.getClipHeight();
	    g.setColor(0xAAAAAA);
	    g.fillRect(m_ix-2, m_iy-1,m_ClipWidth+3,m_ClipHeight+2);
	    g.setClip(m_x,m_iy,m_iWidth-2,m_ClipHeight);
        for (int i = 0; i < m_vMenuItems.size(); i++)
        {
		     KCMenuItem _item = ((KCMenuItem) m_vMenuItems.elementAt(i));
		     _item.OnPaint(g, (i == m_iSelectedItem),m_iWidth);


		     // Items above the visible top (the command bar height or m_y) request an up arrow;
		     // items past the bottom request a down arrow.
		     if (m_bDefaultLocation)
		   	  {
			         if (_item.GetYLocation() < KCUtilities.CommandBarHeight())
			          SetUpArrow();
			          else if (_item.GetYLocation() + _item.GetHeight() > (m_iHeight + KCUtilities.CommandBarHeight()))
			       	 SetDownArrow();
		    }
		    else
		    {
		        if (_item.GetYLocation() < m_y)
		          SetUpArrow();
		        else if (_item.GetYLocation() + _item.GetHeight() > (m_iHeight + m_y))
		      	 SetDownArrow();
		    }
		    // A black line with a white line one pixel below it is drawn just above the separator
		    // item.
		    if(seperatorIndex == i)
		        {
		 	       int origColor = g.getColor();
			       g.setColor(0x000000);
			       g.drawLine(_item.GetXLocation(),_item.GetYLocation()-2,
			    		      _item.GetXLocation() + m_ClipWidth, _item.GetYLocation()-3);
			       g.setColor(0xffffff);
			       g.drawLine(_item.GetXLocation(),_item.GetYLocation()-1,
			    		      _item.GetXLocation() + m_ClipWidth,_item.GetYLocation()-2);
			       g.setColor(origColor);
		        }

	     }
	     g.setClip(cx, cy, cw, ch);
	     g.setColor(0x000000);
	     g.drawRect(m_ix-2, m_iy-1,m_ClipWidth+3,m_ClipHeight+2);
	     g.setColor(0xffffff);
	     // White left and top edges over the black rectangle give the frame a raised look.
	     g.drawLine(m_ix-2, m_iy-1,m_ix-2,(m_iy-1)+m_ClipHeight+2);
	     g.drawLine(m_ix-2,m_iy-1,(m_ix-2)+m_ClipWidth+3,m_iy-1);
	     if((seperatorIndex>-1)&&(seperatorIndex<m_vMenuItems.size())){
	     }
	     // Arrows are painted only when m_iArrows is not -1; the resize step above resets it to
	     // -1.
	     if(m_iArrows != -1 )
	     ArrowPainter.OnPaint(g, _bInternalUp, _bInternalDown, m_Bar);
	}
    }

}
