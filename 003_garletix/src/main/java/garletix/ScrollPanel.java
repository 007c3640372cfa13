/*
 * Lays out a vertical list of view items inside a band of the screen, scrolls it in response to
 * key states, and paints it with a gradient or solid background and an optional scroll bar. The
 * static configure and initGradient set shared sizes and colors. They must run before panels are
 * built, because reset copies the gradient and default color into each panel. Adding items zeroes
 * totalHeight, and scroll, update, paint and getHeight all rerun layout whenever totalHeight is
 * zero. Selection moves only between selectable items, scrolling snaps to wrapped text blobs, and
 * keys pass to nested panels when this panel neither selects nor scrolls.
 */
package garletix;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollPanel extends ViewItem {
     /**
      * Width of one arrow frame, set by configure; it is also the width reserved for the bar at
      * the right edge of a scrolling panel.
      */
     public static int      scrollBarWidth;
     public static int      scrollBorderColor = 0x6F0505;
     public static int      scrollTrackColor  = 0x85AF98;
     public static int      scrollThumbColor  = 0xD0F3D5;
     /**
      * Pixels moved by one scroll key press, three primary-font lines.
      */
     private static int     scrollStep;

     /**
      * Width passed to each child's drawItem: the screen width minus the bar and two pixels of
      * border.
      */
     private static int     contentX;
     /**
      * Four equal-width frames side by side; drawScrollBar picks one frame per arrow state.
      */
     private static Image   arrowImage;

     /**
      * Children in top-to-bottom order; selectedIndex and the layout, scroll and paint loops all
      * index this vector.
      */
     Vector                 items             = new Vector();

     /**
      * Content pixel shown at the top of the view, kept between 0 and totalHeight minus the view
      * height by scroll.
      */
     int                    scrollOffset;
     /**
      * Recomputed by layout; true only for a fixed-height panel whose content is taller than it.
      */
     boolean                scrollable;
     int                    selectedIndex;
     /**
      * Sum of non-spacer item heights; zero means layout has not run since the last change, so
      * every reader recomputes it first.
      */
     int                    totalHeight;
     /**
      * Enables the shared overlay image over this panel's background; reset turns it on.
      */
     boolean                showOverlay;
     private static Image   overlayImage;
     private static int     overlayY;

     /**
      * Identity token passed to the game's paintItem so a background request can be told apart
      * from an item's own data.
      */
     public static final Object overlayTag    = new Object();

     /**
      * When set, every panel hands its background to the game instead of drawing colors or the
      * overlay.
      */
     public static boolean  customPaint       = false;

     /**
      * Solid fill used when lineColors is null; 0xff00ff means leave the background unpainted.
      */
     int                    backColor;

     /**
      * One color per screen row, indexed by absolute screen y rather than by position inside the
      * panel.
      */
     public static int      gradientColors[];
     public static int      defaultBackColor;
     /**
      * Per-row background colors; null switches drawBackground to the solid backColor. reset
      * points it at the shared gradient array.
      */
     int                    lineColors[];

     public static void configure( int width, Image arrow,
               Image icon, BitmapFont primaryFont,
               BitmapFont secondaryFont ) {
          arrowImage = arrow;
          // the arrow image holds four frames side by side
          scrollBarWidth = arrowImage.getWidth() >> 2;

          // Example: a 176-pixel screen with 6-pixel arrow frames leaves 168 pixels of content,
          // and ViewItem gets a right margin of 8.
          contentX = width - scrollBarWidth - 1 - 1;

          // The margin handed to ViewItem is the bar width plus two, so text wrapping leaves room
          // for the bar.
          ViewItem.configure( width, width - contentX, icon,
                    primaryFont, secondaryFont );
          scrollStep = primaryFont.getLineHeight() * 3;
     }

     /**
      * A height of -1 makes the panel as tall as its content, so it never scrolls and spacer items
      * get no extra height.
      */
     public ScrollPanel( int height ) {
          this.height = height;
          type = TYPE_SCROLL_PANEL;
          this.reset();
     }

     /**
      * Dropping the gradient makes drawBackground fill with this one color; passing 0xff00ff makes
      * the panel transparent.
      */
     public final void setBackColor( int color ) {
          lineColors = null;
          backColor = color;
     }

     public final void setOverlayVisible( boolean visible ) {
          showOverlay = visible;
     }

     /**
      * Must run before panels are constructed or reset, since reset copies these values into each
      * panel. It sizes the array from GameScreen.screenHeight, so the screen size must already be
      * known.
      */
     public static void initGradient( int defaultColor,
               int start, int end ) {
          defaultBackColor = defaultColor;
          gradientColors = new int[ GameScreen.screenHeight ];

          Config.interpolateColors( start, end, gradientColors );
     }

     /**
      * Returns the panel to an empty, unscrolled state with the default background and overlay,
      * and marks it for a full repaint.
      */
     public final void reset() {
          totalHeight = 0;
          scrollOffset = 0;
          selectedIndex = 0;
          backColor = defaultBackColor;
          lineColors = gradientColors;
          showOverlay = true;
          items.removeAllElements();
          dirty = true;
     }

     public final void addItem( ViewItem item ) {
          items.addElement( item );
          // Zeroing totalHeight forces layout to rerun before the next scroll, update or paint, so
          // the new item is measured and spacers are shared out again.
          totalHeight = 0;
          dirty = true;
     }

     /**
      * Nested panels are skipped by the parent's selection walk; keys reach them only through
      * scroll propagation.
      */
     public final boolean isSelectable() {
          return false;
     }

     /**
      * Returns the item containing content pixel pos by adding heights until the running total
      * passes pos. Positions past the end give the last index, or -1 when empty. With heights 10,
      * 20 and 30, pos 25 yields index 1, because 25 < 30.
      */
     private int indexAt( int pos ) {
          int size = items.size();
          for ( int i = 0, sum = 0; i < size; i++ ) {
               sum += ( ( ViewItem ) items.elementAt( i ) ).getHeight();
               if ( pos < sum ) return i;
          }
          return size - 1;
     }

     /**
      * Returns the content y of the item at index, the sum of the heights before it; index must
      * not exceed the item count.
      */
     private int offsetOf( int index ) {
          for ( int i = 0, offset = 0;; i++ ) {
               if ( i >= index ) return offset;
               offset += ( ( ViewItem ) items.elementAt( i ) ).getHeight();
          }
     }

     /**
      * Walks from selectedIndex by step (+1 or -1) to the nearest selectable item. If none lies in
      * that direction, the current index is returned unchanged, which callers read as no move.
      */
     private int nextSelectable( int step ) {
          int size = items.size(), next = selectedIndex;
          for ( ;; ) {
               if ( ( next += step ) < 0 || next >= size ) {
                    return selectedIndex;
               }
               if ( ( ( ViewItem ) items.elementAt( next ) ).isSelectable() ) {
                    break;
               }
          }
          return next;
     }

     /**
      * Counts selectable items in 0..index starting from -1, so for a selectable item it yields
      * its zero-based rank; selectable items at 1, 3 and 4 give rank 2 for index 4.
      */
     private int countSelectableUpTo( int index ) {
          int size = items.size(), selected = -1;
          for ( int i = 0; i <= index; i++ ) {
               if ( ( ( ViewItem ) items.elementAt( i ) ).isSelectable() ) selected++;
          }
          return selected;
     }

     /**
      * Moves the selection, the view, or both, by one step. The selection moves if the target is
      * fully visible, in which case scrolling is skipped, or if the target would be visible after
      * one step. If this panel neither holds a selectable item nor scrolls, the key goes down to
      * nested panels.
      */
     public final void scroll( boolean forward ) {
          boolean updateScroll = true, scrollChildren = true;
          if ( totalHeight == 0 ) this.layout();
          int nextIndex = nextSelectable( forward ? 1 : -1 );
          int nextOffset = scrollOffset + ( forward ? scrollStep : -scrollStep );
          int viewHeight = getHeight();

          // Holding a selectable item claims the key for this panel: the key state is cleared and
          // children are not scrolled.
          if ( ( ( ViewItem ) items.elementAt( selectedIndex ) ).isSelectable() ) {
               scrollChildren = false;
               GameScreen.clearKeys();

               if ( selectedIndex != nextIndex ) {
                    ViewItem nextItem = ( ViewItem ) items.elementAt( nextIndex );
                    int nextY;

                    // Visibility is tested in content coordinates against the window from
                    // scrollOffset to scrollOffset + viewHeight.
                    if ( ( nextY = offsetOf( nextIndex ) ) >= scrollOffset
                              && nextY + nextItem.getHeight() <= scrollOffset
                                        + viewHeight ) {
                         // target selectable blob is fully visible, no scrolling needed
                         //
                         ( ( ViewItem ) items.elementAt( selectedIndex ) ).dirty = true;
                         ( ( ViewItem ) items.elementAt( nextIndex ) ).dirty = true;
                         selectedIndex = nextIndex;
                         updateScroll = false;
                    }
                    else if ( nextY + nextItem.getHeight() > nextOffset
                              && nextOffset + viewHeight > nextY ) {
                         // target blob becomes visible after one scrolling
                         // step. make the selection change.
                         //
                         ( ( ViewItem ) items.elementAt( selectedIndex ) ).dirty = true;
                         ( ( ViewItem ) items.elementAt( nextIndex ) ).dirty = true;
                         selectedIndex = nextIndex;
                    }
               }
          }
          // Scrolling also claims the key; updateScroll is false only when the selection moved
          // inside the current view.
          if ( scrollable ) {
               scrollChildren = false;
               GameScreen.clearKeys();

               if ( updateScroll ) {
                    // Forward scrolling checks the item at the bottom edge and backward scrolling
                    // the item at the top edge, the edge the view moves toward.
                    int curTopIndex = indexAt( forward ? ( scrollOffset + viewHeight - 1 )
                              : scrollOffset );
                    ViewItem curTopItem = ( ViewItem ) items.elementAt( curTopIndex );

                    if ( !curTopItem.isNotWrapped() ) {
                         // scroll at least to the edge of the current
                         // wrapped text blob
                         //
                         int curTopOffset = offsetOf( curTopIndex );

                         // With a 100-pixel view, a wrapped blob at 80 that is 60 high, and offset
                         // 0, forward gives 80 + 60 - 100 = 40. A 30-pixel step is widened to 40,
                         // so the blob's end meets the view's bottom.
                         int maxForwardOffset = forward ? ( curTopOffset
                                   + curTopItem.getHeight() - viewHeight )
                                   : curTopOffset;
                         if ( forward ) {
                              if ( nextOffset < maxForwardOffset )
                                   nextOffset = maxForwardOffset;
                         }
                         else {
                              if ( nextOffset > maxForwardOffset )
                                   nextOffset = maxForwardOffset;
                         }
                    }

                    // Clamping keeps the window inside the content; scrollable guarantees
                    // totalHeight exceeds viewHeight, so the upper bound is positive.
                    if ( nextOffset < 0 )
                         nextOffset = 0;
                    else if ( nextOffset > ( totalHeight - viewHeight ) )
                         nextOffset = totalHeight - viewHeight;

                    if ( nextOffset != scrollOffset ) {
                         int nextTopIndex = indexAt( forward ? nextOffset
                                   + viewHeight - 1 : nextOffset );
                         ViewItem nextTopItem;

                         // When the step brings a different wrapped blob to the leading edge, the
                         // offset snaps so that blob's bottom (forward) or top (backward) lines up
                         // with the view edge.
                         if ( curTopIndex != nextTopIndex
                                   && !( nextTopItem = ( ViewItem ) items.elementAt( nextTopIndex ) ).isNotWrapped() ) {
                              // align the view to the edge of the next
                              // wrapped text blob
                              //
                              int nextTopOffset = offsetOf( nextTopIndex );

                              nextOffset = forward ? nextTopOffset + nextTopItem
                                        .getHeight()
                                        - viewHeight : nextTopOffset;
                         }
                         scrollOffset = nextOffset;
                         dirty = true;
                    }
               }
          }
          // Children scroll only when this panel neither selects nor scrolls, so one key never
          // moves two levels.
          if ( !scrollChildren ) return;

          //
          // propagate the scrolling down to children
          //
          int size = items.size();
          // Only direct children of panel type receive the key; each decides for itself whether to
          // use it or pass it further down.
          for ( int i = 0; i < size; i++ ) {
               ViewItem child;
               if ( ( child = ( ( ViewItem ) items.elementAt( i ) ) ).type == TYPE_SCROLL_PANEL ) {
                    ( ( ScrollPanel ) child ).scroll( forward );
               }
          }
     }

     /**
      * Handles the current key state, then updates every child. Keys 4 and 8 scroll backward and
      * forward. On a selectable item, key 16 gives -1 and key 32 gives the item's selectable rank;
      * otherwise the result is -2. A child result other than -2 overrides this panel's result, and
      * later children win.
      */
     public final int update() {
          if ( totalHeight == 0 ) this.layout();

          int result = -2, size = items.size();

          switch ( GameScreen.keyState ) {
                    case 4:
                    case 8:
                         this.scroll( GameScreen.keyState == 8 );
                         break;

                    case 16:
                    case 32:
                         // The bounds check covers an empty panel, where selectedIndex stays 0.
                         if ( selectedIndex < size
                                   && ( ( ViewItem ) items
                                             .elementAt( selectedIndex ) ).isSelectable() ) {
                              result = GameScreen.keyState == 16 ? ( -1 )
                                        : this
                                                  .countSelectableUpTo( selectedIndex );
                              GameScreen.clearKeys();
                         }
                         break;
          }
          for ( int i = 0; i < size; i++ ) {
               int cr;
               if ( ( cr = ( ( ViewItem ) items.elementAt( i ) ).update() ) != -2 ) result = cr;
          }
          return result;
     }

     /**
      * Measures the fixed-height items, gives any leftover panel height to the spacer items, and
      * decides whether the panel scrolls; spacer heights are left out of totalHeight. A 100-pixel
      * panel with 69 pixels of content and two spacers gives the spacers 15 and 16.
      */
     private void layout() {
          // A panel whose items add up to zero height is measured again on every call.
          if ( totalHeight != 0 ) return;

          int size = items.size(), spaceItems = 0, firstPartIndex = 0;
          for ( int i = 0; i < size; i++ ) {
               ViewItem item;

               if ( ( item = ( ( ViewItem ) items.elementAt( i ) ) ).type == TYPE_SPACE ) {
                    // count variable height space items
                    spaceItems++;
               }
               else {
                    if ( firstPartIndex == 0
                              && totalHeight + item.getHeight() > height ) {
                         firstPartIndex = totalHeight;
                    }
                    totalHeight += item.getHeight();
               }
          }
          if ( spaceItems > 0 ) {
               int extraSpace;
               // When the height is -1 or the content overflows, extraSpace is zero and the
               // spacers collapse to nothing.
               if ( ( extraSpace = height - totalHeight ) < 0 ) extraSpace = 0;
               int extraPerItem = extraSpace / spaceItems;
               if ( ( extraSpace -= extraPerItem * spaceItems ) < 0 ) extraSpace = 0;

               for ( int i = 0; i < size; i++ ) {
                    ViewItem item;
                    if ( ( item = ( ( ViewItem ) items.elementAt( i ) ) ).type == TYPE_SPACE ) {
                         // expand item height to fill the extra height equally
                         item.height = extraPerItem;
                         // Counting the spacers down finds the last one, which also takes the
                         // division remainder.
                         if ( --spaceItems == 0 ) {
                              // put extra leftover height into last space item
                              item.height += extraSpace;
                              break;
                         }
                    }
               }
          }
          // A height of -1 never scrolls, because the panel grows to fit its content.
          scrollable = ( height != -1 ) && ( totalHeight > height );
          // Any relayout returns the view to the top.
          scrollOffset = 0;

          // A selection resting on a non-selectable item moves to the first selectable item after
          // it, or stays put if there is none.
          if ( selectedIndex < size
                    && !( ( ViewItem ) items.elementAt( selectedIndex ) )
                              .isSelectable() ) {
               this.selectedIndex = nextSelectable( 1 );
          }
     }

     private int computeContentHeight() {
          if ( totalHeight == 0 ) this.layout();
          return totalHeight;
     }

     /**
      * A fixed height is returned as is; -1 stands for the content height, which runs layout if
      * needed.
      */
     public final int getHeight() {
          if ( height == -1 ) return this.computeContentHeight();
          return height;
     }

     /**
      * Draws the arrows, track and thumb only when the content is taller than the view, saving and
      * restoring the clip around the drawing. The x argument sets only the clip; the bar is placed
      * at viewWidth minus the bar width.
      */
     private static void drawScrollBar( Graphics g, int x, int y,
               int viewWidth, int viewHeight, int offset, int total ) {
          int startOffset = offset;
          int clipX = g.getClipX(), clipY = g.getClipY();
          int clipW = g.getClipWidth(), clipH = g.getClipHeight();
          g.setClip( x, y, viewWidth, viewHeight );

          int trackHeight = viewHeight - ( arrowImage.getHeight() << 1 );

          x = viewWidth - scrollBarWidth;
          // The up arrow uses frame 1 while content lies above the view and frame 0 otherwise; the
          // down arrow uses frame 3 or 2 in the same way.
          if ( viewHeight < total ) {
               // up scroll arrow
               GameUtil.drawClipped( g, arrowImage, x, y,
                         ( startOffset > 0 ) ? scrollBarWidth : 0, 0,
                         scrollBarWidth, arrowImage.getHeight() );

               y += arrowImage.getHeight();

               g.setColor( ScrollPanel.scrollBorderColor );
               g.drawLine( x, y, x, y + trackHeight - 1 );
               g.drawLine( x + scrollBarWidth - 1, y, x + scrollBarWidth - 1, y
                         + trackHeight - 1 );

               g.setColor( ScrollPanel.scrollTrackColor );
               g.fillRect( x + 1, y, scrollBarWidth - 2, trackHeight );

               // The thumb's share of the track matches the view's share of the content. View 100,
               // content 400 and track 80 give a 20-pixel thumb, and offset 150 of a 300 range
               // puts it 150 * 60 / 300 = 30 pixels down.
               int thumbHeight = ( viewHeight * trackHeight ) / total;
               int threshHeight = ( startOffset * ( trackHeight - thumbHeight ) )
                         / ( total - viewHeight );
               g.setColor( ScrollPanel.scrollThumbColor );
               g.fillRect( x + 1, y + threshHeight, scrollBarWidth - 2,
                         thumbHeight );

               // down scroll arrow
               GameUtil.drawClipped( g, arrowImage, x, y
                         + trackHeight, ( startOffset + viewHeight < total ) ? scrollBarWidth * 3 : scrollBarWidth * 2, 0,
                         scrollBarWidth, arrowImage.getHeight() );
          }
          g.setClip( clipX, clipY, clipW, clipH );
     }

     /**
      * Sets the transparent marker, so this panel paints no background and its parent repaints
      * behind it when it changes.
      */
     public final void clearBackground() {
          this.lineColors = null;
          this.backColor = 0xff00ff;
     }

     /**
      * Overrides the item rule: a nested panel needs its parent's background only when it is
      * transparent, since otherwise it fills its own area.
      */
     public final boolean isPassive() {
          return ( lineColors == null && backColor == 0xff00ff );
     }

     /**
      * Fills the band starting at y, h rows high and w wide, using the game's custom painter, the
      * solid color or the per-row gradient. It then draws the overlay, centered horizontally and
      * clipped to the band, if the overlay overlaps it. Gradient rows use absolute screen y, and
      * rows above the screen top are skipped.
      */
     private void drawBackground( Graphics g, int y, int h, int w ) {
          if ( customPaint ) {
               GameScreen.game.paintItem( g, y, w, h, overlayTag );
               return;
          }
          if ( lineColors == null ) {
               // 0xff00ff marks a transparent background
               if ( backColor != 0xff00ff ) {
                    g.setColor( backColor );
                    g.fillRect( 0, y, w, h );
               }
          }
          else {
               for ( int i = y < 0 ? 0 : y, iEnd = y + h; i < iEnd; i++ ) {
                    g.setColor( lineColors[ i ] );
                    g.drawLine( 0, i, w, i );
               }
          }
          if ( this.showOverlay && overlayImage != null ) {
               int iw = overlayImage.getWidth(), ih = overlayImage.getHeight();

               if ( overlayY + ih > y && y + h > overlayY ) GameUtil
                         .drawClippedRegion( g, overlayImage,
                                   ( GameScreen.screenWidth - iw ) >> 1,
                                   overlayY, 0, 0, iw, ih, 0, y, w, h );
          }
     }

     /**
      * Draws the panel at screen y, clipped to its own band. A dirty panel repaints its background
      * and bar, and marks every visible child dirty. Otherwise only dirty children redraw, with
      * the background repainted first under passive ones. Children outside the band are skipped
      * but still advance the running y.
      */
     public final void paint( Graphics g, int y ) {
          int size = items.size();
          if ( totalHeight == 0 ) this.layout();

          int height = this.getHeight();
          int clipX = g.getClipX(), clipY = g.getClipY();
          int clipW = g.getClipWidth(), clipH = g.getClipHeight();
          g.setClip( 0, y, screenWidth, height );

          if ( dirty ) {
               this.drawBackground( g, y, height, screenWidth );
               if ( scrollable ) {
                    drawScrollBar( g, 0, y, screenWidth, height,
                              scrollOffset, totalHeight );
               }
          }

          // Without a bar, the content shifts right by half the bar width; newWidth is used only
          // to repaint the background under a passive child.
          int offsetX = 1, newWidth = screenWidth, bw = scrollBarWidth >> 1;

          if ( scrollable ) {
               offsetX = 1;
               newWidth -= ( 1 + scrollBarWidth );
          }
          else {
               offsetX += bw;
          }

          int startY = y - scrollOffset;
          for ( int i = 0; i < size; i++ ) {
               ViewItem item = ( ViewItem ) items.elementAt( i );
               if ( startY + item.getHeight() <= y
                         || startY >= y + height ) {
                    startY += item.getHeight();
                    continue;
               }
               if ( dirty ) {
                    item.dirty = true;
               }
               else {
                    if ( item.dirty ) {
                         if ( item.isPassive() ) {
                              drawBackground( g, startY, item.getHeight(), newWidth );
                         }
                    }
               }
               item.drawItem( g, offsetX, startY, contentX,
                         item.getHeight(), i == selectedIndex );
               startY += item.getHeight();
          }
          g.setClip( clipX, clipY, clipW, clipH );
          // Clearing dirty last means the next paint touches only the children that changed.
          dirty = false;
     }

     /**
      * Nested panels ignore the x, width, height and selection given by the parent, and paint at y
      * with their own layout.
      */
     public final void drawItem( Graphics g, int x, int y, int width,
               int height, boolean selected ) {
          paint( g, y );
     }
}
