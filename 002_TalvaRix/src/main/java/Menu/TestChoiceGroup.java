/*
 * Focusable form item showing a title over a list of names, each with a check box, and tracking
 * one selected index. A separate cursor index is moved by OfferAction, which reports false at
 * either end so TestForm can hand focus to a neighbouring item. A fire action copies the cursor
 * into the selection, and Draw highlights the cursor row only while the item is focused.
 */
package Menu;

import Util.GraphicsUtil;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TestChoiceGroup extends TestItem
{
	/**
	 * Index 0 colours the body, index 1 the cursor row and check-box frame, and index 2 the
	 * selection mark.
	 */
	static int[] iGUIColor = List.iGUIColor;
	private static Font iFont = Font.getFont(Font.FACE_SYSTEM,
    										Font.STYLE_PLAIN,
    										Font.SIZE_SMALL);
	static int iStringHeight = iFont.getHeight();
	public static final int EXCLUSIVE = 0;

	private int iWidth;
	private String iTitle;
	private Vector iNames = new Vector();
	private int iSelectedIndex = 0;
	private int iCurrentIndex = 0;
	private boolean iFocused = false;
	
	boolean IsFocusable()
	{
		return true;
	}
	
	void SetFocused(boolean aFocused)
	{
		iFocused = aFocused;
	}
	
	boolean Focused()
	{
		return iFocused;
	}
	
	public TestChoiceGroup(String aTitle, int aType)
	{
		iTitle = new String(aTitle);
	}
	
    public void append(String aName, Image aImg)
    {
    	iNames.addElement(aName);
    }

    /**
     * A false value is ignored and never clears the selection.
     */
    public void setSelectedIndex(int aIndex, boolean aValue)
    {
    	if (aValue)
    		iSelectedIndex = aIndex;
    }
    
    public int getSelectedIndex()
    {
    	return iSelectedIndex;
    }
    
    /**
     * Returning false means the action was not consumed; with no names, both up and down return
     * false.
     */
    boolean OfferAction(int aAction)
    {
    	switch(aAction)
    	{
    	case TestItem.EActionUp:
    		if (iCurrentIndex > 0)
    			iCurrentIndex --;
    		else
    			return false;
    		break;
    	case TestItem.EActionDown:
    		if (iCurrentIndex < iNames.size() - 1)
    			iCurrentIndex ++;
    		else
    			return false;
    		break;
    	case TestItem.EActionFire:
    		iSelectedIndex = iCurrentIndex;
    		break;
   		default:
   			return false;
    	}
    	return true;
    }
    
	void Draw(Graphics g,
			  int aWidth,
			  int aHeight,
			  int aX,
			  int aY)
	{
    	g.setColor(0x000000);
    	g.setFont(iFont);
    	
		//Drawing header
		g.setColor(iGUIColor[0]);
		g.setColor(0x000000);
    	g.drawString(iTitle, aX, aY, Graphics.TOP | Graphics.LEFT);


    	//Drawing body
		GraphicsUtil.FillRect(g,
				              aWidth, aHeight,
				              aX + 1, aY + 2 + iStringHeight,
				              Width() - 2, Height() - 2 - iStringHeight,
				              iGUIColor[0]);
    
    	for(int i = 0; i < iNames.size(); i++)
    	{
    		// Row i starts one line per row below the title plus 2 pixels: with a 15 pixel line,
    		// row 0 is at aY + 17.
    		int y = aY + (i + 1) * iStringHeight + 2;

    		//Drawing row background
    		if (Focused() && (i == iCurrentIndex))
    			GraphicsUtil.FillRect(g,
    								  aWidth, aHeight,
    				                  aX, y,
    				                  Width(), iStringHeight,
    				                  iGUIColor[1]);
    		
    		//Drawing check-box
    		GraphicsUtil.FillRect(g,
					              aWidth, aHeight,
					              aX + 2, y + 2,
					              iStringHeight - 4, iStringHeight - 4,
					              iGUIColor[1]);
    		if (i == iSelectedIndex)
    		{
        		GraphicsUtil.FillRect(g,
			                          aWidth, aHeight,
			                          aX + 4, y + 4,
			                          iStringHeight - 8, iStringHeight - 8,
			                          iGUIColor[2]);
    		}
    		//Drawing row text
    		String str = (String)iNames.elementAt(i);  
    		g.drawString(str, aX + iStringHeight, y, Graphics.TOP | Graphics.LEFT);
    	}
	}

	int Width()
	{
		return 230;
	}
	
	/**
	 * Title line plus one line per name plus 2: three names at 15 pixels give 62.
	 */
	int Height()
	{
		return (1 + iNames.size()) * iStringHeight + 2;
	}
}
