/*
 * Base type for form items; the defaults ignore focus, report the item as unfocused and decline
 * every action, so only items that override them react to keys.
 */
package Menu;

import javax.microedition.lcdui.Graphics;

abstract class TestItem
{
	static final int EActionUp = 0;
	static final int EActionDown = 1;
	static final int EActionFire = 2;
	abstract void Draw(Graphics g,
			           int aWidth,
			           int aHeight,
			           int aX,
			           int aY);
	abstract boolean IsFocusable();
	
	void SetFocused(boolean aFocused) {}
	
	boolean Focused()
	{
		return false;
	}
	boolean OfferAction(int aAction)
	{
		return false;
	}
	abstract int Width();
	abstract int Height();
}
