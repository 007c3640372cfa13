/*
 * Holds a backdrop image at an origin, plus up to 128 Renderable children drawn over it in the
 * order they were added. draw paints everything. drawClipped repaints only a rectangle of the
 * backdrop through GameMain.drawFrame and redraws just the children whose boxes touch that
 * rectangle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLayer {
   int originX;
   int originY;
   Image backdrop;
   Renderable[] children;
   int childCount = 0;

   SpriteLayer(Image backdrop, int originX, int originY) {
      this.backdrop = backdrop;
      this.children = new Renderable[128];
      this.originX = originX;
      this.originY = originY;
   }

   final void draw(Graphics g) {
      g.drawImage(backdrop, originX, originY, 4 | 16);

      for(int i = 0; i < childCount; ++i) {
         children[i].draw(g);
      }

   }

   // Redraws the backdrop and the children touching the given rectangle grown by margin.
   final void drawClipped(Graphics g, int left, int top, int right, int bottom, int margin) {
      int swap;
      // The corners may be given in either order and are swapped into place before margin grows
      // each side. With left 50, right 10 and margin 2, the range becomes 8 to 52.
      if(left > right) {
         swap = left;
         left = right;
         right = swap;
      }

      if(top > bottom) {
         swap = top;
         top = bottom;
         bottom = swap;
      }

      left -= margin;
      right += margin;
      top -= margin;
      bottom += margin;
      // The backdrop source offset is the screen position minus the origin.
      GameMain.drawFrame(g, this.backdrop, left - this.originX, top - this.originY, right - left, bottom - top, left, top);

      for(int i = 0; i < this.childCount; ++i) {
         int childLeft = this.children[i].x;
         int childTop = this.children[i].y;
         int childRight = childLeft + this.children[i].width;
         int childBottom = childTop + this.children[i].height;
         // Edges are inclusive, so a child that only touches the area counts. Children are drawn
         // whole, not clipped to the area.
         if(childLeft <= right && childRight >= left && childTop <= bottom && childBottom >= top) {
            this.children[i].draw(g);
         }
      }

   }

   final void addChild(Renderable child) {
      // Once 128 children are held, further additions are ignored.
      if(this.childCount + 1 <= 128) {
         this.children[this.childCount] = child;
         ++this.childCount;
      }
   }
}
