/*
 * Paints scroll indicators, an up arrow and a down arrow image, inside a rectangular area of a
 * canvas, optionally over a bar image with a double border. A caller first sets the area with
 * SetClip, then chooses one row or two rows with SetPosition; SetPosition reads the area at call
 * time, so SetClip must come first. SetUpScroll and SetDownScroll raise one-shot flags that the
 * next forced OnPaint consumes, drawing each arrow once and clearing its flag. getHeight reports
 * the bar height that OnPaint uses for each row.
 */
package TalvaRix;

import TalvaRix.KCInterfaces.KCScrollPainter;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KCArrowPainter implements KCScrollPainter, TalvaRix.KCInterfaces.KCConstants {
	/***************************************************************
	 * DECLARATIONS
	 **************************************************************/
	private int m_x = 0;

	private int m_y = 0;

	private int m_iWidth = 0;

	private int m_iHeight = 0;

	private int ix = -1;

	private int iy = -1;

	private int jx = -1;

	private int jy = -1;

	private boolean m_bUp = false;

	private boolean m_bDown = false;

	/**
	 * Stays -1 until SetPosition matches a flag. A value of 10 draws both arrows on the single row
	 * at iy; 11 draws the up arrow on row iy and the down arrow on row jy.
	 */
	private int type = -1;

	private Image bar = null;

	private boolean m_Bar = false;

	private int backGroundColor = 0xd9d7d7;

	private int foreGroundColor = 0x9cd6d5;

	private int borderColor = 0xa6a2a2;

	private Image m_upArrow;

	private Image m_downArrow;

	private int m_ArrowWidth;

	private int m_ArrowHeight;

	/***************************************************************
	 * CONSTRUCTORS
	 **************************************************************/

	public KCArrowPainter(boolean _Bar) {
		if (KCUtilities.InitialiseArrows()) {
		}
		m_upArrow = KCUtilities.UpArrow();
		m_downArrow = KCUtilities.DownArrow();
		// Arrow width and height come from the up image and are used to lay out both arrows. The
		// bar image is loaded only when bars are requested, and PaintBar is only reached under the
		// same flag.
		m_ArrowWidth = m_upArrow.getWidth();
		m_ArrowHeight = m_upArrow.getHeight();
		m_Bar = _Bar;
		if (m_Bar) {
			bar = KCUtilities.GreyBar();
		}
	}

	/***************************************************************
	 * PUBLIC METHODS
	 **************************************************************/
	public void SetClip(int x, int y, int _iWidth, int _iHeight) {
		m_x = x;
		m_y = y;
		m_iWidth = _iWidth;
		m_iHeight = _iHeight;
	}

	// Position flags: 4 left, 2 right, 64 horizontal centre, 1 vertical centre, 8 top, 16 bottom
	public void SetPosition(int _ScreenPosition) {
		// Horizontal flags are tested in the order left, right, centre, and vertical ones in the
		// order centre, top, bottom, so the first match wins. A value with no known flag leaves
		// the earlier position and type unchanged.
		if ((_ScreenPosition & 4) == 4) {
			ix = m_x;
			type = 10;
		} else if ((_ScreenPosition & 2) == 2) {
			ix = m_x + m_iWidth;
			type = 10;
		} else if ((_ScreenPosition & 64) == 64) {
			ix = m_x + m_iWidth / 2;
			type = 10;
		}
		if ((_ScreenPosition & 1) == 1) {
			iy = m_y + m_iHeight / 2;
			type = 10;
		} else if ((_ScreenPosition & 8) == 8) {
			iy = m_y;
			type = 10;
		} else if ((_ScreenPosition & 16) == 16) {
			// Bottom placement leaves room for the bar plus a margin: with clip y 0, height 100
			// and arrows 10 high, iy is 100 - 10 - 4 = 86.
			iy = m_y + m_iHeight - m_ArrowHeight - 4;
			type = 10;
		}
	}

	/**
	 * Applies the same flag rules as the one-argument form, separately to the first and second
	 * rows. Type becomes 11 only when both values match a flag, and 10 when only one does, even if
	 * that one is the second row.
	 */
	public void SetPosition(int _ScreenPosition1, int _ScreenPosition2) {
		boolean valid1 = false;
		boolean valid2 = false;
		if ((_ScreenPosition1 & 4) == 4) {
			ix = m_x;
			valid1 = true;
		} else if ((_ScreenPosition1 & 2) == 2) {
			ix = m_x + m_iWidth;
			valid1 = true;
		} else if ((_ScreenPosition1 & 64) == 64) {
			ix = m_x + m_iWidth / 2;
			valid1 = true;
		}
		if ((_ScreenPosition1 & 1) == 1) {
			iy = m_y + m_iHeight / 2;
			valid1 = true;
		} else if ((_ScreenPosition1 & 8) == 8) {
			iy = m_y;
			valid1 = true;
		} else if ((_ScreenPosition1 & 16) == 16) {
			iy = m_y + m_iHeight - m_ArrowHeight - 4;
			valid1 = true;
		}
		if ((_ScreenPosition2 & 4) == 4) {
			jx = m_x;
			valid2 = true;
		} else if ((_ScreenPosition2 & 2) == 2) {
			jx = m_x + m_iWidth;
			valid2 = true;
		} else if ((_ScreenPosition2 & 64) == 64) {
			jx = m_x + m_iWidth / 2;
			valid2 = true;
		}
		if ((_ScreenPosition2 & 1) == 1) {
			jy = m_y + m_iHeight / 2;
			valid2 = true;
		} else if ((_ScreenPosition2 & 8) == 8) {
			jy = m_y;
			valid2 = true;
		} else if ((_ScreenPosition2 & 16) == 16) {
			jy = m_y + m_iHeight - m_ArrowHeight - 4;
			valid2 = true;
		}
		if (valid1 || valid2) {
			type = 10;
		}
		if (valid1 && valid2) {
			type = 11;
		}
	}

	public void SetPalette(int _backGround, int _foreGround, int _border) {
		backGroundColor = _backGround;
		foreGroundColor = _foreGround;
		borderColor = _border;
	}

	public void SetUpScroll() {
		m_bUp = true;
	}

	public void SetDownScroll() {
		m_bDown = true;
	}

	/**
	 * Copies the bar image from its top-left corner at the requested size, draws two nested border
	 * rectangles, then restores the caller's colour. Any exception, such as a region larger than
	 * the bar image, is printed and painting continues.
	 */
	private void PaintBar(Graphics g, int _x, int _y, int _iWidth, int _iHeight) {
		try {
			int i = g.getColor();
			g.drawRegion(bar, 0, 0, _iWidth, _iHeight, 0, _x, _y,
					Graphics.LEFT | Graphics.TOP);
			g.setColor(borderColor);
			g.drawRect(_x, _y, _iWidth, _iHeight);
			g.drawRect(_x + 1, _y + 1, _iWidth - 2, _iHeight - 2);
			g.setColor(i);
		} catch (Exception e) {

			System.out.println("Error painting Arrow Bars: " + e.toString());
		}

	}

	/**
	 * Does nothing unless _bForce is set. The clip is narrowed to the painter's area for drawing
	 * and then restored, so later painting is unaffected; an unrecognised type still restores the
	 * clip.
	 */
	public void OnPaint(Graphics g, boolean _up, boolean _down, boolean _bForce) {
		if (_bForce) {
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			g.setClip(m_x, m_y, m_iWidth, m_iHeight);
			switch (type) {
			case 10:
				if (m_Bar) {
					PaintBar(g, m_x, iy, m_iWidth, m_ArrowHeight + 2);
				}
				// The one-row case places the arrows side by side around the centre: with m_x 0,
				// width 100 and arrows 8 wide, the up arrow is drawn at x 41 and the down arrow at
				// x 51.
				if (m_bUp) {
					m_bUp = false;
					g.drawImage(m_upArrow, m_x + m_iWidth / 2 - m_ArrowWidth
							- 1, iy + 1, Graphics.LEFT | Graphics.TOP);
				}
				if (m_bDown) {
					m_bDown = false;
					g.drawImage(m_downArrow, m_x + m_iWidth / 2 + 1, iy + 1,
							Graphics.LEFT | Graphics.TOP);
				}
				break;
			case 11:
				if (m_Bar) {
					PaintBar(g, m_x, iy, m_iWidth, m_ArrowHeight + 2);
					PaintBar(g, m_x, jy, m_iWidth, m_ArrowHeight + 2);
				}
				// The two-row case centres each arrow horizontally on its own row, up on iy and
				// down on jy.
				if (m_bUp) {
					m_bUp = false;
					g.drawImage(m_upArrow, m_x + m_iWidth / 2, iy + 1,
							Graphics.HCENTER | Graphics.TOP);
				}
				if (m_bDown) {
					m_bDown = false;
					g.drawImage(m_downArrow, m_x + m_iWidth / 2, jy + 1,
							Graphics.HCENTER | Graphics.TOP);
				}
				break;
			}
			g.setClip(cx, cy, cw, ch);
		}
	}

	/**
	 * Matches the bar height passed to PaintBar, one arrow height plus 2.
	 */
	public int getHeight() {
		return m_ArrowHeight + 2;
	}

	public int getWidth() {
		return m_iWidth;
	}
}
