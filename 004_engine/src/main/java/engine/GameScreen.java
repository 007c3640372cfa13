package engine;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An interface defining common methods for all game screens.
 * A game screen can be a timer, a locking point, a general menu etc.
 */

public interface GameScreen
{

  /**
   * Initializes this screen for the first time.
   * This method is called when a canvas is created with this screen.
   */
  void init(GameCanvas canvas) throws IOException;

  /**
   * Activate this screen.
   * This method is called by GameCanvas.setScreen() whenever this screen is set.
   */
  void activate() throws Exception;

  /**
   * Called when a key is pressed.
   * @return true if this screen wants to be repainted
   */
  boolean onKey(int key);

  /**
   * Called when a request to updated the screen has been given.
   * Updates are usually requested through Displayable.repaint().
   */
  void paint(Graphics g);

  /**
   * Called when the canvas is paused or resumed.
   */
  void pause();

  /**
   * Called as often as specified by the tick interval.
   * Controlled through GameCanvas.scheduleTick().
   * @return true if this screen want to be repainted
   */
  boolean update() throws Exception;
  
}
