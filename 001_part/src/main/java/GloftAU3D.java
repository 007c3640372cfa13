/*
 * MIDlet lifecycle hooks around one MainCanvas: the constructor creates it and stores the instance
 * statically, startApp shows it and calls resume, pauseApp clears the display and calls
 * hideNotify, and getCanvas hands the canvas to other classes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftAU3D extends MIDlet
{
  private static MainCanvas canvas; // Canvas
  public static GloftAU3D instance; // MIDlet
  
  public GloftAU3D()
  {
    instance = this;
    canvas = new MainCanvas();
  }
  
  /** PAUSE
    */
  protected final void pauseApp()
  {
    Display d = Display.getDisplay(this);
    d.setCurrent(null);
    canvas.hideNotify();
  }
  
  /** START
    */
  protected final void startApp()
  {
    if (canvas != null)
    {
      Display d = Display.getDisplay(this);
      d.setCurrent(canvas);   
      canvas.resume();
    }
  }  
  
  /** DESTROY
    */
  protected final void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }

  /** GET CANVAS
    */
  static final MainCanvas getCanvas()
  {
    return canvas;
  }
}
