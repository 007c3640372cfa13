/*
 * Scrollable form that stacks TestItem objects between an 18 pixel title strip and an 18 pixel
 * softkey strip, leaving 299 - 36 = 263 visible pixels. In KeyPressed, up and down go first to the
 * focused item. If the item declines, focus moves to an adjacent focusable item, which FitItem
 * scrolls into view. When the current item can't take focus, these keys scroll by one text line
 * instead; down at the form's end moves on to the next focusable item. The softkeys forward the
 * stored OK or BACK command to the listener. paint draws the items offset by the scroll position,
 * then the title, the softkey labels and the indicator.
 */
package Menu;

import TalvaRix.KCDisplayObject;

import Util.GraphicsUtil;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TestForm extends MotorolaCanvas
{
	static int[] iGUIColor = List.iGUIColor;
	private int iSoftkeysStripWidth = 18;

	private int iTitleStripWidth = 18;
    private int iVisibleX = 0;
    private int iVisibleY = iTitleStripWidth;
    private int iVisibleWidth = getWidth();
    private int iVisibleHeight = getHeight() - iSoftkeysStripWidth - iTitleStripWidth;;
    
	private Vector iItems = new Vector();
	/**
	 * Heights cached at append time and used by paint; FitItem asks each item again, so an item
	 * should not change height after it is appended.
	 */
	private Vector iHeights = new Vector();
	private int iHeight = 0;
	private int iCurrentPosition = 0;
	private int dy = TestStringItem.iStringHeight; 
	private CommandListener iExternalCommandListener = null;

	private Command iCommandBack = null;
    private Command iCommandOk = null;
    private String iTitle;
	private int iCurrentItemIndex = 0;
	
	public TestForm(String aTitle)
	{
		super();
		iTitle = new String(aTitle);
	}

	public void processFormData(String _game, String _Cli){}
    protected void sizeChanged(int w,int h){
    }
    protected void OnMessageBoxDismissed(int _Flags){}
    protected void OnMenuItemSelected(int _iIndex,String _szItem,int _nextMenu, int _prevMenu){}
    public void OnLSKPressed(int _iIndex,String _szItem,int _nextMenu, int _prevMenu){}
	public void OnRSKPressed(int _iIndex,String _szItem,int _nextMenu, int _prevMenu){}

    protected boolean OnKeyPressed(int _iKeyCode){return false;}
    protected boolean OnPaint(Graphics g){return false;}
    public void OnItemChanged(KCDisplayObject _obj){}

	private boolean Scrollable()
	{
		return iHeight > iVisibleHeight;
	}
	
	/**
	 * Wraps the text in a non-focusable TestStringItem 240 - 12 = 228 pixels wide.
	 */
	public void append(String aString)
	{
		TestStringItem si = new TestStringItem(null, aString, getWidth()-12);
		append(si);
	}

    public TestItem get(int aIndex)
	{
		return (TestItem)iItems.elementAt(aIndex);
	}
	
    /**
     * Only the very first item receives initial focus, and only if it is focusable.
     */
    public void append(TestItem aItem)
    {
    	if (iItems.size() == 0 && aItem.IsFocusable())
    		aItem.SetFocused(true);
    	
    	iItems.addElement(aItem);
    	iHeight += aItem.Height();
    	iHeights.addElement(new Integer(aItem.Height()));
    }
    
    private void DrawIndicator(Graphics g)
    {
    	//drawing indicator
    	if (!Scrollable()) return;
    	
    	int bw = 4;
    	g.setColor(iGUIColor[0]);
		g.setColor(iGUIColor[1]);
    	
    	// Bar 4 pixels wide at the right edge, with its top and length scaled by 263 / iHeight:
    	// with iHeight 526 and position 0 it starts at y 18 and is 263 * 263 / 526 = 131 pixels
    	// long.
    	GraphicsUtil.FillRect(g,
    			              getWidth(), getHeight(),
    			              iVisibleWidth + iVisibleX - bw, iVisibleY + iCurrentPosition * iVisibleHeight / iHeight,
    			              bw, (iCurrentPosition + iVisibleHeight) * iVisibleHeight / iHeight - iCurrentPosition * iVisibleHeight / iHeight,
    			              iGUIColor[2]);
    }
    

    public void paint(Graphics g)
	{
	    int y = 0;
		//Drawing items
		for(int i = 0; i < iItems.size(); i++)
		{
			TestItem it = (TestItem)iItems.elementAt(i);
			it.Draw(g, getWidth(), getHeight(), iVisibleX + 5, y - iCurrentPosition + iTitleStripWidth);
			y += ((Integer)iHeights.elementAt(i)).intValue();
		}
	    
	    //Drawing caption
		g.setFont(Font.getDefaultFont());
		//Drawing header
    	
		g.setColor(iGUIColor[0]);
		g.setColor(0x000000);

    	g.drawString(iTitle, getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
    	
    	g.setColor(0x000000);
    	//drawing softkeys	    	

    	if (iCommandOk != null) DrawLeftSoftkey(g, iCommandOk.getLabel());
    	if (iCommandBack != null) DrawRightSoftkey(g, iCommandBack.getLabel());

    	DrawIndicator(g);
    }

	public void KeyPressed(int aKeyCode, int aEvent)
	{
		// Only presses and repeats are handled; releases (event 1) are ignored.
		if (aEvent != 0)
			return;
		int action = getGameAction(aKeyCode); // a game action, not one of MotorolaCanvas's key codes of the same names
		// At least one item must have been appended, since the current item is fetched before the
		// key is examined.
		TestItem it = (TestItem)iItems.elementAt(iCurrentItemIndex);
		if (action == Canvas.UP)
		{
			if (it.IsFocusable())
			{
				if(!it.OfferAction(TestItem.EActionUp))
				{
					//set focus to item upper
					if ((iCurrentItemIndex > 0))
					{
						int p = iCurrentItemIndex - 1;
						while (p > 0 && !((TestItem)iItems.elementAt(p)).IsFocusable())
							p--;
						TestItem prev = (TestItem)iItems.elementAt(p);
						if (prev.IsFocusable())
						{
							iCurrentItemIndex = p;
							prev.SetFocused(true);
							it.SetFocused(false);
							FitItem(iCurrentItemIndex);
						}
					}
				}
			}
			else
			{
				// A non-focusable current item, such as a TestStringItem, makes up and down scroll
				// by one text line.
				if (Scrollable())
					iCurrentPosition -= dy;
			}
		}
		else if (action == Canvas.DOWN)
		{
			// a non-focusable item scrolls to the form's end, then hands focus down as a declining item does
			if (it.IsFocusable() || iCurrentPosition >= iHeight - iVisibleHeight)
			{
				if (!it.OfferAction(TestItem.EActionDown))
				{
					//set focus to item lower
					if ((iCurrentItemIndex < iItems.size() - 1))
					{
						int n = iCurrentItemIndex + 1;
						while (n < iItems.size() - 1 && !((TestItem)iItems.elementAt(n)).IsFocusable())
							n++;
						TestItem next = (TestItem)iItems.elementAt(n);
						if (next.IsFocusable())
						{
							iCurrentItemIndex = n;
							next.SetFocused(true);
							it.SetFocused(false);
							FitItem(iCurrentItemIndex);
						}
					}
				}
			}
			else
			{
				if (Scrollable())
					iCurrentPosition += dy;
			}
		}
		else if (action == Canvas.FIRE)
		{
			it.OfferAction(TestItem.EActionFire);
		}
		else if (aKeyCode == KEY_SOFTKEY1)
		{
			if (iExternalCommandListener != null && iCommandOk != null)
				iExternalCommandListener.commandAction(iCommandOk, null);
		}
		else if (aKeyCode == KEY_SOFTKEY2)
		{
			if (iCommandBack == null) return;
			if (iExternalCommandListener != null && iCommandBack != null)
				iExternalCommandListener.commandAction(iCommandBack, null);
		}
		else
		{
			return;
		}
		
		// Clamps the offset after any handled key: with iHeight 400 and 263 visible, a position of
		// 140 becomes 400 - 263 = 137, and a negative position becomes 0.
		if (Scrollable())
		{
			if (iCurrentPosition < 0)
				iCurrentPosition = 0;
			else
				if (iCurrentPosition > iHeight - iVisibleHeight)
					iCurrentPosition = iHeight - iVisibleHeight;
		}
	}
	
	/**
	 * Finds the item's top s and bottom e relative to the visible area, then scrolls down past any
	 * bottom overflow and up past any part above the top. With heights of 100, offset 0 and index
	 * 3, s is 300 and e is 400, so the offset becomes 137.
	 */
	private void FitItem(int aItemIndex)
	{
		int s = - iCurrentPosition;
		for(int i = 0; i < aItemIndex; i++)
			s += ((TestItem)iItems.elementAt(i)).Height();
		int e = s + ((TestItem)iItems.elementAt(aItemIndex)).Height();
		if (e > iVisibleHeight)
		{
			iCurrentPosition += e - iVisibleHeight;
		}
		if (s < 0)
		{
			iCurrentPosition += s;
		}
	}
	
    public void setCommandListener(CommandListener aCommandListener)
    {
    	iExternalCommandListener = aCommandListener;
    } 

    /**
     * BACK commands fill the KEY_SOFTKEY2 slot, whose label DrawRightSoftkey puts at the bottom
     * left. Any other type fills the KEY_SOFTKEY1 slot, drawn at the bottom right. A later command
     * replaces the earlier one in its slot.
     */
    public void addCommand(Command aCommand)
    {
    	if (aCommand.getCommandType() == Command.BACK)
    		iCommandBack = aCommand;
    	else
    		iCommandOk = aCommand;
    }
}
