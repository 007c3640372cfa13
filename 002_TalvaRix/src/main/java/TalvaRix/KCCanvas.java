/*
 * A base canvas for the toolkit's screens. The constructor sets full screen mode, builds the menu
 * system, passes the device's key codes for UP, DOWN, LEFT, RIGHT and FIRE to KCUtilities, and
 * starts a minimum-priority thread that runs run for as long as the program does. paint and
 * keyPressed work on a copy of the display object list taken at the time of the call. Subclasses
 * supply the hooks for menu selections, soft keys, message boxes, item changes and form data.
 */
package TalvaRix;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas every screen is built on. It paints the background, its display objects, its menu
 * system and then the OnPaint hook; it offers a pressed key to the display objects, then to the
 * menu system, then to the OnKeyPressed hook. While shown it ticks its listeners and repaints
 * every refresh period.
 */
public abstract class KCCanvas extends Canvas implements Runnable {
	protected KCMenuSystem m_MenuSystem;

	private Display m_Display;

	/**
	 * The tick loop's period in milliseconds.
	 */
	private int m_iRefreshRate = 100;

	private Image m_BackgroundImage = null;

	/**
	 * Fills the whole canvas before the background image, so any part the image leaves uncovered
	 * shows this colour.
	 */
	private int m_iBackgroundColour = 0x00FFFFFF;

	private Vector m_vTickListeners = new Vector();

	private Vector m_vDisplayObjects = new Vector();

	/**
	 * @param _bFullScreen full screen mode
	 * @param _display the display that resetDisplay returns to, may be null
	 * @param _bReserved kept for the callers' signature
	 */
	public KCCanvas(boolean _bFullScreen, Display _display, boolean _bReserved) {
		setFullScreenMode(_bFullScreen);
		m_Display = _display;
		m_MenuSystem = new KCMenuSystem(this);
		KCUtilities.IntialiseGameKeys(getKeyCode(Canvas.UP), getKeyCode(Canvas.DOWN),
				getKeyCode(Canvas.LEFT), getKeyCode(Canvas.RIGHT), getKeyCode(Canvas.FIRE));
		// The loop starts here and runs without end, but it only ticks and repaints while the
		// canvas is shown.
		Thread t = new Thread(this);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public void setRefreshRate(int _iMillis) {
		m_iRefreshRate = _iMillis;
	}

	public void SetBackgroundImage(Image _img, int _iColour) {
		m_BackgroundImage = _img;
		m_iBackgroundColour = _iColour;
	}

	public void addTickListener(TickListener _listener) {
		m_vTickListeners.addElement(_listener);
	}

	public void AddDisplayObject(KCDisplayObject _obj) {
		m_vDisplayObjects.addElement(_obj);
	}

	public void RemoveAllDisplayObjects() {
		m_vDisplayObjects.removeAllElements();
	}

	public void resetDisplay() {
		// Without a display given at construction this does nothing.
		if (m_Display != null) {
			m_Display.setCurrent(this);
		}
	}

	protected void paint(Graphics g) {
		g.setColor(m_iBackgroundColour);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (m_BackgroundImage != null) {
			g.drawImage(m_BackgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		KCDisplayObject[] objs = DisplayObjects();
		for (int i = 0; i < objs.length; i++) {
			objs[i].OnPaint(g);
		}
		m_MenuSystem.OnPaint(g, false, false, true);
		OnPaint(g);
	}

	protected void keyPressed(int _iKeyCode) {
		boolean bHandled = false;
		KCDisplayObject[] objs = DisplayObjects();
		// Disabled objects are skipped, and the first one that returns true stops the search.
		for (int i = 0; i < objs.length && !bHandled; i++) {
			bHandled = objs[i].IsEnabled() && objs[i].OnKeyPressed(_iKeyCode);
		}
		if (!bHandled) {
			bHandled = m_MenuSystem.OnKeyPressed(_iKeyCode);
		}
		if (!bHandled) {
			OnKeyPressed(_iKeyCode);
		}
		// Repaints after every key, whether or not anything handled it.
		repaint();
	}

	/**
	 * A snapshot array, so objects added or removed during the loop do not change it midway.
	 */
	private KCDisplayObject[] DisplayObjects() {
		KCDisplayObject[] objs = new KCDisplayObject[m_vDisplayObjects.size()];
		m_vDisplayObjects.copyInto(objs);
		return objs;
	}

	public void run() {
		while (true) {
			try {
				long time = System.currentTimeMillis();
				if (isShown()) {
					TickListener[] listeners = new TickListener[m_vTickListeners.size()];
					m_vTickListeners.copyInto(listeners);
					for (int i = 0; i < listeners.length; i++) {
						listeners[i].tick();
					}
					repaint();
					// serviceRepaints waits for the paint, so its time counts in the delay below.
					serviceRepaints();
				}
				// The work time is subtracted from the period: with 100 ms and 30 ms of work it
				// sleeps 70; with 120 ms of work the delay is -20, so it sleeps 1 ms.
				long delay = m_iRefreshRate - (System.currentTimeMillis() - time);
				Thread.sleep(delay > 0 ? delay : 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public abstract void processFormData(String _game, String _Cli);

	protected abstract void OnMessageBoxDismissed(int _Flags);

	protected abstract void OnMenuItemSelected(int _iIndex, String _szItem, int _nextMenu, int _prevMenu);

	public abstract void OnLSKPressed(int _iIndex, String _szItem, int _nextMenu, int _prevMenu);

	public abstract void OnRSKPressed(int _iIndex, String _szItem, int _nextMenu, int _prevMenu);

	protected abstract boolean OnKeyPressed(int _iKeyCode);

	protected abstract boolean OnPaint(Graphics g);

	public abstract void OnItemChanged(KCDisplayObject _obj);
}
