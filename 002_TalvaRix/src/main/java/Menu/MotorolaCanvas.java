/*
 * Abstract canvas built on KCCanvas that reports a fixed 240 by 299 drawing area and defines its
 * own key-code constants. While inGame is true, press, repeat and release callbacks are queued as
 * TKeyEvent objects and do not reach KCCanvas. Process, reached through tick or the RealCanvas
 * loop, hands the queued events in arrival order to the subclass KeyPressed. The command methods
 * are empty here, so commands are ignored unless a subclass such as TestForm overrides them.
 */
package Menu;

import TalvaRix.KCCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class MotorolaCanvas extends KCCanvas
{
    public static final int UP = -1;
    public static final int DOWN = -6;

    public static final int LEFT = -2;
    public static final int RIGHT = -5;

    public static final int FIRE = -20;

    public static final int KEY_NUM5 = -53;

    /**
     * Chooses between queuing keys for Process (true) and passing them straight to KCCanvas
     * (false).
     */
    public boolean inGame = false;

    /**
     * Pending TKeyEvent objects, filled by the key callbacks and emptied at the end of each
     * Process call.
     */
    Vector iOutstandingKeyEvent = new Vector();

    public MotorolaCanvas()
    {
        super(true, GUIConstructor.iDisplay, true);
    }

    public MotorolaCanvas(boolean bFullScreen, Display _display)
    {
        super(bFullScreen, _display, true);
    }

    public void SetCurrent(Display d)
    {
        d.setCurrent(this);
    }

    public void tick()
    {
        Process();
    }

    protected void showNotify() {

    }

    protected void hideNotify() {

    }

    /**
     * Fixed size used by all layout here, whatever the real screen is; softkey labels sit on a
     * baseline at 299 - 4 = 295.
     */
    public int getWidth()
    {
        return 240;
    }

    public int getHeight()
    {
        return 299;
    }

    public void keyPressed(int aKeyCode)
    {
        if (inGame)
            iOutstandingKeyEvent.addElement(new TKeyEvent(aKeyCode, 0));
        else
            super.keyPressed(aKeyCode);
    }

    public void keyRepeated(int aKeyCode)
    {
        if (inGame)
            iOutstandingKeyEvent.addElement(new TKeyEvent(aKeyCode, 0));
        else
            super.keyRepeated(aKeyCode);
    }

    /**
     * Releases are tagged with event 1 and presses and repeats with 0, so KeyPressed can tell them
     * apart.
     */
    public void keyReleased(int aKeyCode)
    {
        if (inGame)
            iOutstandingKeyEvent.addElement(new TKeyEvent(aKeyCode, 1));
        else
        super.keyReleased(aKeyCode);
    }

    protected abstract void KeyPressed(int aKeyCode,
                                       int aEvent);

    protected void paint(Graphics g) {
        super.paint(g);
    }
    public int testvalue1=0;
    public int testvalue2=0;

    protected void Process()
    {
        for(int i = 0; i < iOutstandingKeyEvent.size(); i++)
        {
            TKeyEvent ke = (TKeyEvent)iOutstandingKeyEvent.elementAt(i);
            int key = ke.iKeyCode;
            int event = ke.iEvent;

            KeyPressed(key, event);
        }
        iOutstandingKeyEvent.removeAllElements();
    }

    /**
     * Any exception from the superclass lookup is swallowed and reported as 0, so callers never
     * see it.
     */
    public int getGameAction(int aKeyCode)
    {
        int GameAction = 0;
        try
        {
            GameAction = super.getGameAction(aKeyCode);
        }
        catch (Exception e)
        {}
        return GameAction;
    }

    /**
     * Draws right-aligned at x = 240 - 6 = 234, and draws nothing when aName is null.
     */
    protected void DrawLeftSoftkey(Graphics g, String aName)
    {
        g.setColor(0x000000);
        if (aName != null)
            g.drawString(aName, getWidth() - 6, getHeight() - 4, Graphics.RIGHT | Graphics.BASELINE);
    }

    protected void DrawRightSoftkey(Graphics g, String aName)
    {
        g.setColor(0x000000);
        if (aName != null)
            g.drawString(aName, 6, getHeight() - 4, Graphics.LEFT | Graphics.BASELINE);
    }
    public static final int KEY_SOFTKEY1 = -22;
    public static final int KEY_SOFTKEY2 = -21;
    public void setCommandListener(CommandListener aCommandListener) {
    }

    public void addCommand(Command aCommand) {
    }
}
