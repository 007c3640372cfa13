/*
 * Shows a scrolling, selectable list of strings with optional images, in one of two modes: plain
 * images, or frames cut from a sprite sheet. Each append recomputes a shared row height, and paint
 * uses it to lay out rows, keep the selected row in view and animate text offsets. A static image
 * holds the striped background and is redrawn only when the scroll offset changes. KeyPressed
 * moves the selection with wrap-around and passes the select and back commands to the listener set
 * with setCommandListener.
 */
package Menu;

import TalvaRix.KCDisplayObject;
import TalvaRix.TickListener;

import Util.GraphicsUtil;
import Util.LocalizationDataKeeper;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class List extends MotorolaCanvas implements TickListener
{
	/**
	 * Colour 1 fills the odd-row stripes and colour 2 fills the selected-row pill and the scroll
	 * indicator.
	 */
	static int[] iGUIColor =
	{
		0x88B5BEFF, 0x88D5DEFF, 0x66FF0000
	};
	private static Font iFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int iFontHeight;

	/**
	 * The font is fixed, so its height is read once and later used to centre text vertically in a
	 * row.
	 */
	static
	{
		iFontHeight = iFont.getHeight();
	}
	private CommandListener iExternalCommandListener;
	// data
	private String iTitle;
	private Vector iImages = new Vector();
	private Vector iNames = new Vector();
	/**
	 * append keeps iFieldHeight within 22..42 pixels per row.
	 */
	private int iMinFieldHeight = 22;
	private int iMaxFieldHeight = 42;
	private int iFieldHeight = 0;
	private int iSelectedIndex;
	/**
	 * The widest appended image sets the left indent of every row's text.
	 */
	private int iMaxImageWidth = 0;
	// lay out
	private int iSoftkeysStripWidth = 18;
	private int iTitleStripWidth = 18;
	private int iVisibleX = 0;
	/**
	 * The visible band lies between the title strip at the top and the softkey strip at the
	 * bottom, sized from the canvas when the object is built; a 299-pixel-tall canvas gives
	 * 299-18-18 = 263.
	 */
	private int iVisibleY = iTitleStripWidth;
	private int iVisibleWidth = this.getWidth();
	private int iVisibleHeight = this.getHeight() - iSoftkeysStripWidth - iTitleStripWidth;
	private int iScrolledOffset = 0;
	/**
	 * The last offset the background buffer was drawn for; a mismatch forces a redraw.
	 */
	private int iOldScrolledOffset = 0;
	// animation counter
	private int iCounter;
	public static final int EModeSimple = 0;
	public static final int EModeWithBalls = 1;
	private int iMode = EModeSimple;

	public void processFormData(final String _game, final String _Cli)
		{
		}

	protected void sizeChanged(int w, int h)
		{
		}

	protected void OnMessageBoxDismissed(int _Flags)
		{
		}

	protected void OnMenuItemSelected(int _iIndex, String _szItem, int _nextMenu, int _prevMenu)
		{
		}

	public void OnLSKPressed(int _iIndex, String _szItem, int _nextMenu, int _prevMenu)
		{
		}

	public void OnRSKPressed(int _iIndex, String _szItem, int _nextMenu, int _prevMenu)
		{
		}

	protected boolean OnKeyPressed(int _iKeyCode)
		{
		return false;
		}

	protected boolean OnPaint(Graphics g)
		{
		return false;
		}

	public void OnItemChanged(KCDisplayObject _obj)
		{
		}

	public void SetMode(int aMode)
		{
		iMode = aMode;
		}
	/**
	 * Always non-null, so paint always draws the left softkey label, which is localized string 46.
	 */
	private Command iCommandSelect = new Command(LocalizationDataKeeper.Localization().GetString(46), Command.SCREEN, IMPLICIT);
	private Command iCommandBack = null;
	// buffer holding the row background stripes, as large as the canvas (MotorolaCanvas' 240 by 299)
	private static Image iBuffer = Image.createImage(240, 299);
	private boolean iBufferValid = false;

	public void setCommandListener(CommandListener aCommandListener)
		{
		iExternalCommandListener = aCommandListener;
		}

	/**
	 * Keeps only the title; unlike the four-argument constructor it neither sets inGame nor
	 * registers the tick listener.
	 */
	public List(String aTitle, int aType)
		{
		iTitle = new String(aTitle);

		}

	/**
	 * aImages may be null; if given, it must be at least as long as aStrings.
	 */
	public List(String aTitle, int aType, String[] aStrings, Image[] aImages)
		{
		iTitle = new String(aTitle);
		inGame = true; // keys reach KeyPressed through tick, as in GUITournament
		addTickListener(this);
		for (int i = 0; i < aStrings.length; i++)
			{
			append(aStrings[i], aImages != null ? aImages[i] : null);
			}
		}

	/**
	 * Row height is visible height divided by item count, then clamped: with 263 pixels, 5 items
	 * give 52, cut to 42, and 20 items give 13, raised to 22.
	 */
	public void append(String aElement, Image aImage)
		{
		iNames.addElement(aElement);
		iImages.addElement(aImage);
		if (aImage != null && aImage.getWidth() > iMaxImageWidth)
			{
			iMaxImageWidth = aImage.getWidth();
			}
		iFieldHeight = iVisibleHeight / iNames.size();
		if (iFieldHeight < iMinFieldHeight)
			{
			iFieldHeight = iMinFieldHeight;
			}
		if (iFieldHeight > iMaxFieldHeight)
			{
			iFieldHeight = iMaxFieldHeight;
			}
		}

	/**
	 * Row height, widest image width and selection stay as they were.
	 */
	public void delete(int aIndex)
		{
		iNames.removeElementAt(aIndex);
		iImages.removeElementAt(aIndex);
		}

	public void setSelectedIndex(int aIndex, boolean aValue)
		{
		iSelectedIndex = aIndex;
		}

	public int getSelectedIndex()
		{
		return iSelectedIndex;
		}
	/**
	 * Specifies an implicit request
	 */
	public static final int IMPLICIT = 0;

	/**
	 * Only a BACK command is kept; commands of any other type are ignored.
	 */
	public void addCommand(Command aCommand)
		{
		if (aCommand.getCommandType() == Command.BACK)
			{
			iCommandBack = aCommand;
			}
		}

	/**
	 * The indicator shows only when rows are squeezed to the minimum height. The thumb spans from
	 * sel*h/size to (sel+1)*h/size, so with integer division adjacent thumbs tile without gaps:
	 * size 15, h 263, sel 2 gives offsets 35 and 52, a 17-pixel thumb at y 53.
	 */
	private void DrawIndicator(Graphics g)
		{
		int size = iNames.size();
		if (iFieldHeight > iMinFieldHeight || size == 0)
			{
			return;
			}
		
		int bw = 4;
		//dark rectangle
		g.setColor(iGUIColor[0]);
		g.setColor(iGUIColor[1]);
		GraphicsUtil.FillRect(g, this.getWidth(), this.getHeight(),
			iVisibleWidth + iVisibleX - bw, iVisibleY + iSelectedIndex * iVisibleHeight / size, bw, (
			iSelectedIndex + 1) * iVisibleHeight / size - iSelectedIndex * iVisibleHeight / size,
			iGUIColor[2]);
	
		}

	protected void paint(Graphics g)
		{
		g.setFont(iFont);
		iCounter++;
		final int width = this.getWidth();
		final int height = this.getHeight();

		// The first step scrolls down when the selected row's bottom falls below the band, and the
		// second scrolls up when its top is above the offset; with rows of 22, band 263 and
		// selection 12, the offset becomes 286-263 = 23.
		iScrolledOffset += Math.max(0, iFieldHeight * (iSelectedIndex + 1) - iScrolledOffset - iVisibleHeight);
		iScrolledOffset -= Math.max(0, iScrolledOffset - iFieldHeight * iSelectedIndex);

		if (iScrolledOffset != iOldScrolledOffset)
			{
			iBufferValid = false;
			iOldScrolledOffset = iScrolledOffset;
			}

		if (!iBufferValid)
			{
			Graphics tg = iBuffer.getGraphics();
			tg.setColor(0xFFFFFF);
			tg.fillRect(0, 0, iBuffer.getWidth(), iBuffer.getHeight());
			for (int i = 0; i < iNames.size(); i++)
				{
				int y;
				y = -iScrolledOffset + iVisibleY + iFieldHeight * i;
				// Rows wholly off screen are skipped, and only odd rows get a stripe.
				if (y + iFieldHeight < 0 || y > height)
					{
					continue;
					}

				if ((i & 1) == 1)
					{
					GraphicsUtil.FillRect(tg, width, height, 0, y, width, iFieldHeight, iGUIColor[1]);
					}
				}
			iBufferValid = true;
			
			}
		g.drawImage(iBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

		for (int i = 0; i < iNames.size(); i++)
			{

			// Text offset from two terms: a slide-in that starts at 2*(6+2i-2c) and shrinks to 0
			// as the counter grows, and a bump every 32 frames peaking at 6. The sum is squared,
			// so at counter 1, row 0 gets 8 then 64.
			int dx = 2 * Math.max(0, 6 - 2 * iCounter + i * 2);
			dx += Math.max(0, 6 - Math.abs(((2 * iCounter + 32 - i * 2) & 63) - 6));
			dx *= dx;

			int y;
			y = -iScrolledOffset + iVisibleY + iFieldHeight * i;

			if (y + iFieldHeight < 0 || y > height)
				{
				continue;
				}

			// Draw the "pill" of selected item and set text color for later use
			if (i == iSelectedIndex)
				{
				GraphicsUtil.FillRect(g, width, height, 0, y, width, iFieldHeight, iGUIColor[2]);
				g.setColor(0xAA00AA);
				// selected text color
				}
			else
				{
				g.setColor(0x0000FF);
				// Normal text color
				}

			Image img = (Image) iImages.elementAt(i);

			if (img != null)
				{
				if (iMode == EModeSimple)
					{
					g.drawImage(img, 1, y + (iFieldHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
					}
				else
					{
					// Draw spriting balls
					int frame = Math.abs((iCounter + i + 3) % 8 - 4);
					int dy = 0;
					if (i == iSelectedIndex)
						{
						frame = (iCounter * 2 + i + 3) % 5;
						dy = Math.abs((iCounter & 7) - 3);
						dy = dy * dy - 7;
						}

					int w = img.getWidth() / 5;
					int h = img.getHeight() / 6;
					int ix = 1;
					// Subtraction binds tighter than the shift, so this centres the frame height
					// in the row.
					int iy = y + (iFieldHeight - h >> 1) + dy;

					g.setClip(ix, iy, w, h);
					g.drawImage(img, ix - w * frame, iy - h * i, Graphics.LEFT | Graphics.TOP);
					// The clip is reset to the whole canvas so later text and softkeys are not cut
					// to the frame.
					g.setClip(0, 0, this.getWidth(), this.getHeight());
					}
				}

			String str = (String) iNames.elementAt(i);
			// In ball mode only one sheet column's width indents the text.
			g.drawString(str, dx + 2 + (iMode == 0 ? iMaxImageWidth : iMaxImageWidth / 5), y + (iFieldHeight - iFontHeight) / 2, Graphics.LEFT | Graphics.TOP);
			}
		// Draw headline
		g.setColor(iGUIColor[0]);
		g.setColor(0);

		g.drawString(iTitle, width >> 1, 0, Graphics.HCENTER | Graphics.TOP);

		// Softkey labels use the default font, not the small list font.
		g.setFont(Font.getDefaultFont());

		if (iCommandSelect != null)
			{
			this.DrawLeftSoftkey(g, iCommandSelect.getLabel());
			}
		if (iCommandBack != null)
			{
			this.DrawRightSoftkey(g, iCommandBack.getLabel());
			}

		DrawIndicator(g);
		}

	public void KeyPressed(int aKeyCode, int aEvent)
		{
		// Only events with code 0 act.
		if (aEvent != 0)
			{
			return;
			}

		int action = aKeyCode; // compared with the Motorola key codes below

		if (action == UP)
			{
			iSelectedIndex--;
			}
		else if (action == DOWN)
			{
			iSelectedIndex++;
			}
		else if ((action == FIRE) || (aKeyCode == KEY_SOFTKEY1))
			{
			if (iExternalCommandListener != null)
				{
				// The listener receives a null displayable.
				iExternalCommandListener.commandAction(iCommandSelect, null);
				}

			}
		else if (aKeyCode == KEY_SOFTKEY2)
			{

			if (iCommandBack != null)
				{
				if (iExternalCommandListener != null)
					{
					iExternalCommandListener.commandAction(iCommandBack, null);
					}

				}
			}
		// Moving up from 0 selects the last item and moving down past the last selects 0; on an
		// empty list the index ends at -1.
		if (iSelectedIndex < 0)
			{
			iSelectedIndex = iNames.size() - 1;
			}
		else if (iSelectedIndex >= iNames.size())
			{
			iSelectedIndex = 0;
			}

		}
		
}
