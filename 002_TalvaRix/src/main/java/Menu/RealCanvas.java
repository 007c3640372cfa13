/*
 * Singleton full-screen canvas that hosts one MotorolaCanvas at a time and forwards key, paint and
 * visibility callbacks to it. A minimum-priority thread started in the constructor runs frames of
 * about 100 ms. Each frame adopts any pending target, calls its Process, then repaints and waits
 * for the paint to finish.
 */
package Menu;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class RealCanvas extends javax.microedition.lcdui.Canvas implements Runnable{
    Vector iOutstandingKeyEvent = new Vector();

    public static final int KEY_SOFTKEY1 = -22;
    public static final int KEY_SOFTKEY2 = -21;
    private final int CYCLETIME = 100;

    private MotorolaCanvas iTarget = null;
    private MotorolaCanvas iNextTarget = null;
    private static RealCanvas iInstance = null;

    static RealCanvas Instance()
    {
        if (iInstance == null)
            iInstance = new RealCanvas();
        return iInstance;
    }

    private RealCanvas()
    {
        setFullScreenMode(true);
        Thread t = new Thread(this);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * The new target is adopted only at the start of the next frame, so a switch never falls
     * between the Process and the paint of one frame.
     */
    synchronized void SetTarget(MotorolaCanvas aTarget){
        iNextTarget = aTarget;
    }

    public void keyPressed(int aKeyCode)
    {
        if (iTarget != null)
            iTarget.keyPressed(aKeyCode);
    }

    public void keyRepeated(int aKeyCode){
        if (iTarget != null)
            iTarget.keyRepeated(aKeyCode);
    }

        public void keyReleased(int aKeyCode){
        if (iTarget != null)
            iTarget.keyReleased(aKeyCode);
    }

        protected void Process()
    {
        if (iTarget != null)
            iTarget.Process();
    }

    public void paint(Graphics g)
    {
        if(iTarget != null)
            iTarget.paint(g);
    }

    protected void showNotify()
   	{
   		if(iTarget != null) iTarget.showNotify();
   	}

    protected void hideNotify()
   	{
   		if(iTarget != null) iTarget.hideNotify();
   	}

    public void run() {
        while (iAlive) {
            // An exception in one frame is printed, and the loop carries on with the next frame.
            try {
                long time = System.currentTimeMillis();
                synchronized (this) {
                    if (iNextTarget != null) {
                        iTarget = iNextTarget;
                        iNextTarget = null;
                    }
                }
                Process();
                repaint();
                serviceRepaints();

                // Sleeps for what remains of the 100 ms frame: a 30 ms frame sleeps 70 ms, and a
                // frame over 100 ms doesn't sleep at all. The cap to 100 applies only if the clock
                // moved backwards.
                long delay = CYCLETIME - (System.currentTimeMillis() - time);
                if (delay > 0) {
                    if (delay > CYCLETIME)
                        delay = CYCLETIME;
                    Thread.sleep(delay);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private volatile boolean iAlive = true;

    public void Destroy()
    {
        iAlive = false;
    }

}
