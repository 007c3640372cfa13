/*
 * Base for drawable items with a bounding box; draw does nothing unless a subclass overrides it.
 */
import javax.microedition.lcdui.Graphics;

public class Renderable {
   public int x = 0;
   public int y = 0;
   public int width = 0;
   public int height = 0;

   public void draw(Graphics g) {
   }
}
