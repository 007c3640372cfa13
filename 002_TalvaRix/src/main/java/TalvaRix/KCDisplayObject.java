/*
 * Base for items drawn on a KCCanvas. It keeps position, width, flags and selection, enabled,
 * focus and background state, while subclasses supply painting, size, validation and the per-key
 * handlers. OnKeyPressed routes a key code to one handler, and a true result is reported back to
 * the canvas through OnItemChanged. SetSelected drives the focus callbacks, and IsFullyDisplayed
 * measures how far the item lies outside the visible area.
 */
package TalvaRix;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class KCDisplayObject {
	/***************************************************************
	 * DECLARATIONS
	 **************************************************************/
	protected KCCanvas m_Canvas = null;

	protected int m_iFlags;

	protected int m_x = 0;

	protected int m_y = 0;

	protected int m_iWidth = 0;

	private boolean isFocusable = true;

	private boolean m_bSelected = false;

	protected boolean m_bEnabled = true;

	protected boolean m_bBackground = false;

	protected byte m_BackgroundColor = (byte) 0x00;

	private boolean isFixed;

	/***************************************************************
	 * CONSTRUCTORS
	 **************************************************************/
	public KCDisplayObject(KCCanvas _canvas, int _width, int _flags) {
		m_Canvas = _canvas;
		m_iWidth = _width;
		m_iFlags = _flags;
	}

	/**
	 * Supplying a background colour also turns the background flag on; the other constructor
	 * leaves it off with colour 0.
	 */
	public KCDisplayObject(KCCanvas _canvas, int _width, int _flags,
			byte _BackgroundColor) {
		m_Canvas = _canvas;
		m_iWidth = _width;
		m_iFlags = _flags;
		m_bBackground = true;
		m_BackgroundColor = _BackgroundColor;
	}

	/***************************************************************
	 * PUBLIC METHODS
	 **************************************************************/
	public void SetEnabled(boolean _bEnabled) {
		m_bEnabled = _bEnabled;
	}

	public boolean IsEnabled() {
		return m_bEnabled;
	}

	public void setFocusable(boolean isFocusable) {
		this.isFocusable = isFocusable;
	}

	public boolean isFocusable() {
		return this.isFocusable;
	}

	public void setPositionMode(boolean isFixed) {
		this.isFixed = isFixed; // position fixed
	}

	public boolean isPositionFixed() {
		return isFixed;
	}

	public abstract void OnPaint(Graphics g);

	public abstract int GetHeight();

	public abstract int GetWidth();

	public abstract boolean Validate();

	protected abstract boolean OnDownKeyPressed();

	protected abstract boolean OnUpKeyPressed();

	protected abstract boolean OnFireKeyPressed();

	protected abstract boolean OnRightKeyPressed();

	protected abstract boolean OnLeftKeyPressed();

	protected abstract boolean OnRSKPressed();

	protected abstract boolean OnLSKPressed();

	protected abstract boolean OnSpaceKeyPressed();

	protected abstract void OnGotFocus();

	protected abstract void OnLostFocus();

	protected abstract boolean DefaultKeyPressedHandler(int _iKeyCode);

	public abstract String toString();

	protected void OnItemChanged() {
		m_Canvas.OnItemChanged(this);
	}

	/**
	 * The focus callbacks run on every call, even when the selection state does not change.
	 */
	public void SetSelected(boolean _bSelected) {
		m_bSelected = _bSelected;
		if (true == m_bSelected) {
			OnGotFocus();
		} else {
			OnLostFocus();
		}
	}

	public boolean IsSelected() {
		return m_bSelected;
	}

	public int GetXLocation() {
		return m_x;
	}

	public int GetYLocation() {
		return m_y;
	}

	public void SetLocation(int _x, int _y) {
		m_x = _x;
		m_y = _y;
	}

	/**
	 * Measures against the canvas height minus the command bar. Above the command bar height it
	 * returns font height minus m_y, a positive value. Otherwise it returns the negative overflow:
	 * canvas 320, bar 30 and an item at 250 with height 60 give min(290 - 310, 0) = -20, or 0 if
	 * the item fits. The canvas must be a Displayable, or the cast fails.
	 */
	public int IsFullyDisplayed() {
		int _ret = 0;
		if (m_y < KCUtilities.CommandBarHeight()) {
			_ret = KCUtilities.GetCurrentFont().getHeight() - m_y;
		} else {
			int _height = m_y + GetHeight();
			int _available = ((Displayable) m_Canvas).getHeight()
					- KCUtilities.CommandBarHeight();
			_ret = Math.min(_available - _height, 0);
		}
		return _ret;
	}

	// Offset by which the item lies outside the given clipping area, 0 if fully shown
	public int IsFullyDisplayed(int _clippingHeight, int _topBoundary) {
		// Returns a positive value when the item starts above the boundary, for example y 5 with
		// boundary 20 gives 15. Otherwise it returns the bottom overflow as a negative number, or
		// 0 when the item fits.
		int _ret = 0;
		if (m_y < _topBoundary) {
			_ret = _topBoundary - m_y;
		} else {
			int _height = m_y + GetHeight();
			_ret = Math.min(_clippingHeight - _height, 0);

		}
		return _ret;
	}

	/**
	 * The absolute value lets a negative code and its positive twin reach the same handler, while
	 * the fallback handler still receives the signed code. The first matching constant wins.
	 */
	public boolean OnKeyPressed(int iKeyCode) {
		int gameAction = Math.abs(iKeyCode);
		boolean bRet = false;
		if (gameAction == KCUtilities.KEY_DOWN) {
			bRet = OnDownKeyPressed();
		} else if (gameAction == KCUtilities.KEY_UP) {
			bRet = OnUpKeyPressed();
		} else if (gameAction == KCUtilities.KEY_LEFT) {
			bRet = OnLeftKeyPressed();
		} else if (gameAction == KCUtilities.KEY_RIGHT) {
			bRet = OnRightKeyPressed();
		} else if (gameAction == KCUtilities.KEY_FIRE) {
			bRet = OnFireKeyPressed();
		} else if (gameAction == KCUtilities.KEY_LSK) {
			bRet = OnLSKPressed();
		} else if (gameAction == KCUtilities.KEY_RSK) {
			bRet = OnRSKPressed();
		} else if (gameAction == KCUtilities.KEY_SPACE) {
			bRet = OnSpaceKeyPressed();
		} else {
			bRet = DefaultKeyPressedHandler(iKeyCode);
		}
		// Only handled keys notify the canvas.
		if (true == bRet) {
			OnItemChanged();
		}
		return bRet;
	}
}
