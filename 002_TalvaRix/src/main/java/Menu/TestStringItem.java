/*
 * Non-focusable form item that splits its text into lines with CTextFormatter for the given width
 * and draws them one small-font line apart.
 */
package Menu;

import Util.CTextFormatter;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TestStringItem extends TestItem
{
	private static Font iFont = Font.getFont(Font.FACE_SYSTEM,
    										 Font.STYLE_PLAIN,
    										 Font.SIZE_SMALL);
	/**
	 * Shared with TestForm, which scrolls by this amount.
	 */
	static int iStringHeight = iFont.getHeight();
	private String[] iData;
	private int iWidth;
	
	boolean IsFocusable()
	{
		return false;
	}
	
	public TestStringItem(String aTitle, String aText, int aWidth)
	{
		iWidth = aWidth;
		iData = CTextFormatter.FormattedText(aText, iFont, iWidth);
	}
	
	void Draw(Graphics g,
            int aWidth,
            int aHeigh,
            int aX,
            int aY)
	{
		g.setFont(iFont);
	    for(int i = 0; i < iData.length; i++)
	    {
	    	g.setColor(0x000000);
	    	g.drawString(iData[i], aX, aY + i * iStringHeight, Graphics.TOP | Graphics.LEFT);
	    }
	}
	
	int Height()
	{
		// An empty line array still takes one line of height.
		return Math.max(1, iData.length) * iStringHeight;
	}
	
	int Width()
	{
		return iWidth;
	}
}
