/*
 * Represents one entry of a scrolling view: an image, text block, spacer, animated decoration,
 * form or remotely loaded picture. The type field tells them apart and decides how data is read.
 * Static factories build each kind and fix its height using the fonts and widths set by configure,
 * which must therefore run first. A containing panel calls update each frame to advance animations
 * and loads and to collect results, then calls drawItem, which draws only while dirty is set.
 */
package garletix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.RegistrationForm;

public class ViewItem {

     // item types
     public static final int   TYPE_IMAGE               = 0;
     public static final int   TYPE_TEXT                = 1;
     public static final int   TYPE_WRAPPED_TEXT        = 2;
     public static final int   TYPE_SPACE               = 3;        //variable height spacer
     public static final int   TYPE_FULL_SPACE          = 4;        //spacer as high as the screen
     public static final int   TYPE_SPACER              = 5;
     public static final int   TYPE_CUSTOM_ITEM         = 6;
     public static final int   TYPE_ARROW_ICON          = 7;
     public static final int   TYPE_EMPTY_SPACE         = 8;
     public static final int   TYPE_BLANK_LINE          = 9;
     public static final int   TYPE_BLINK_ITEM          = 10;
     public static final int   TYPE_OBJECT              = 11;
     public static final int   TYPE_REGION_IMAGE        = 12;
     public static final int   TYPE_SCROLL_PANEL        = 101;

     /**
      * Layout values shared by every item, set once by configure.
      */
     static int                screenWidth;
     static int                rightMargin;

     static int                 contentWidth;

     /**
      * One of the TYPE_ constants; a blink item changes itself to TYPE_IMAGE once its picture
      * arrives.
      */
     int                       type;
     /**
      * Per-type payload: an image, an array of text lines, an Object array for region and blink
      * items, a form, or a key passed to the game's paintItem.
      */
     Object                    data;
     /**
      * Pixel height used by panels for layout; separators start at 0 and get their height from the
      * panel.
      */
     int                       height;
     /**
      * drawItem does nothing while this is false; setting it forces a repaint on the next paint
      * pass.
      */
     public boolean            dirty;

     /**
      * Characters of the primary font that fit in contentWidth; plain text items wrap at this
      * count.
      */
     public static int         charsPerLine;

     static BitmapFont         font;

     /**
      * 0 draws text lines from the item's left x; any other value centers them.
      */
     int                       alignment;

     static BitmapFont         secondaryFont;
     /**
      * Characters of the secondary font that fit the game's panel width for the icon image;
      * wrapped text items wrap at this count.
      */
     static int              wrapChars;

     static Image              iconImage;
     static int                imageWidth;

     /**
 	  * 
 	  * 	This method configures the layout of the text, image and the fonts for the given
 	  * 	screen width.
 	  * 
 	  * 	@param width - width of the screen
 	  * 	@param rightMargin - margin to be used, may contain the width of a scroll bar if necessary
 	  * 	@param image - image drawn behind wrapped text items
 	  * 	@param primaryFont - primary font
 	  * 	@param secondaryFont - secondary font
 	  * 
      */
     public static void configure( int width, int rightMargin, Image image,
               BitmapFont primaryFont, BitmapFont secondaryFont ) {
          ViewItem.screenWidth = width;
          ViewItem.rightMargin = rightMargin;
          iconImage = image;
          font = primaryFont;
          ViewItem.secondaryFont = secondaryFont;

          //
          // in order to avoid collision with the border and the scroll arrow, we use a sensible new width
          //
          contentWidth = screenWidth - ViewItem.rightMargin;

          // Example: a 176-pixel screen with an 8-pixel margin and 6-pixel glyphs fits 28
          // characters per line.
          charsPerLine = contentWidth / font.getCharWidth();

          imageWidth = image.getWidth();
          // The wrap width for boxed text comes from the game's panel width for the icon image,
          // not from contentWidth.
          wrapChars = GameScreen.game
                    .getPanelWidth( image )
                    / secondaryFont.getCharWidth();
     }

     /*
      * Creates an item that displays an image.
      */

     public static ViewItem imageItem( Image image ) {
          ViewItem item = new ViewItem();
          item.type = TYPE_IMAGE;
          item.data = image;
          item.height = image.getHeight();
          return item;
     }

     public static ViewItem regionItem( Image image, int x, int y,
               int width, int height ) {
          ViewItem item = new ViewItem();
          item.type = TYPE_REGION_IMAGE;
          // data holds the source image and the region's x, y, width and height; drawItem draws
          // only that region, centered horizontally.
          item.data = new Object[] { image, new int[] { x, y, width, height } };
          item.height = height;
          return item;
     }

     public static ViewItem blinkItem( String url, int width, int height ) {
          // The item starts in the start state of the load sequence run by update; the box width
          // is kept boxed in data, and height sets the box height.
          ViewItem item = new ViewItem();
          item.type = TYPE_BLINK_ITEM;
          // The blink phase is off when bits 8 and 9 of the clock are both clear, that is for 256
          // of every 1024 milliseconds.
          Object blinker = ( ( System.currentTimeMillis() & 0x300 ) != 0 ) ? blinkOn
                    : blinkOff;
          item.data = new Object[] { url, new Integer( width ), stateStart, blinker };
          item.height = height;
          return item;
     }

     public static ViewItem objectItem( Object data, int height ) {
          ViewItem item = new ViewItem();
          // Painting is delegated to the game's paintItem, with data passed as its key.
          item.type = TYPE_OBJECT;
          item.data = data;
          item.height = height;
          return item;
     }

     /*
      * Creates an item that displays text using the secondary font. Text is
      * wrapped to multiple lines.
      */

     public static ViewItem textItem( String text ) {
          ViewItem item = new ViewItem();
          item.type = TYPE_WRAPPED_TEXT;
          // Wraps at the secondary font's width, and asks the game how tall a menu box of that
          // many lines is.
          String[] args = Config.wrapText( text, wrapChars );
          item.data = args;
          item.height = GameScreen.game
                    .getMenuHeight( args.length );

          return item;
     }

     /*
      * Creates an item that displays a single aligned text.
      */

     public static ViewItem alignedText( String text, int alignment ) {
          // A single string becomes a one-element list, so it is still wrapped at charsPerLine.
          return textLines( new String[] { text }, alignment );
     }

     /*
      * Creates an item that displays aligned multi-lined text.
      */

     public static ViewItem textLines( String[] text, int alignment ) {
          ViewItem item = new ViewItem();
          item.type = TYPE_TEXT;

          // Each input string is wrapped separately, then all the lines are flattened in order;
          // two strings that wrap to 2 and 1 lines give 3 lines, and a height of 3 primary-font
          // lines.
          int length = 0;
          String[][] multiLines = new String[ text.length ][];
          for ( int i = 0; i < text.length; i++ ) {
               multiLines[ i ] = Config.wrapText( text[ i ], charsPerLine );
               length += multiLines[ i ].length;
          }
          String[] lines = new String[ length ];
          int index = 0;
          for ( int i = 0; i < multiLines.length; i++ )
               for ( int j = 0; j < multiLines[ i ].length; j++ )
                    lines[ index++ ] = multiLines[ i ][ j ];

          item.data = lines;
          item.height = lines.length * font.getLineHeight();
          item.alignment = alignment;
          return item;
     }

     /*
      * Creates a variable height item that occupies all remaining view height
      * after static items are placed. When a view contains more than one such
      * item, the extra height is divided evenly between them.
      */

     public static ViewItem separator() {
          ViewItem item = new ViewItem();
          // Height stays 0 until a panel's layout assigns its share of the leftover space.
          item.type = TYPE_SPACE;
          return item;
     }

     public static ViewItem blankLine() {
          ViewItem item = new ViewItem();
          item.type = TYPE_BLANK_LINE;
          // Five pixels tall, drawn as the shimmer bar.
          item.height = 5;
          return item;
     }

     /*
      * Creates an item two text lines high.
      */
     public static ViewItem spacer() {
          ViewItem item = new ViewItem();
          item.type = TYPE_SPACER;
          item.height = ( font.getLineHeight() * 2 ) + 2;
          return item;
     }

     /*
      * Creates an animated icon item
      */
     public static ViewItem arrowIcon() {
          ViewItem item = new ViewItem();
          item.type = TYPE_ARROW_ICON;
          // Loads the logo image on every call; the item's height matches the image.
          Image img = Resources.loadImage( Resources.LOGO );
          item.data = img;
          item.height = img.getHeight();
          return item;
     }

     public static ViewItem lineBreak() {
          ViewItem item = new ViewItem();
          item.type = TYPE_FULL_SPACE;
          // As tall as the screen, so it takes up a whole page of a scrolling view.
          item.height = GameScreen.screenHeight;
          return item;
     }

     public static ViewItem customItem( RegistrationForm quiz ) {
          ViewItem item = new ViewItem();
          item.type = TYPE_CUSTOM_ITEM;
          item.data = quiz;
          // The form fills the screen height and paints itself; update returns -1 when the form's
          // update reports false.
          item.height = GameScreen.screenHeight;
          return item;
     }

     public static ViewItem emptySpace( int height ) {
          ViewItem item = new ViewItem();
          item.type = TYPE_EMPTY_SPACE;
          item.height = height;
          return item;
     }

     /*
      * Returns false only for wrapped text items, which scrolling aligns to.
      */

     public final boolean isNotWrapped() {
          return( type != TYPE_WRAPPED_TEXT );
     }

     /*
      * Indicates whether a panel containing an item needs to repaint the
      * background under it before painting the item. Active animating items
      * paint their whole area themselves.
      */
     public boolean isPassive() {
          return ( type != TYPE_FULL_SPACE && type != TYPE_CUSTOM_ITEM );
     }

     /*
      * Indicates whether the item is dynamically choosable by the user. Some
      * items are non-selectable by default (for ex., a background decoration or
      * an image).
      */

     public boolean isSelectable() {
          return( type == TYPE_WRAPPED_TEXT );
     }

     public int getHeight() {
          return height;
     }

     /*
      * Updates the item state, for example data loading. Returns -2 when
      * nothing happened.
      */

     public int update() {
          // These three kinds animate or paint themselves, so every update marks them for redraw.
          if ( type == TYPE_FULL_SPACE || type == TYPE_CUSTOM_ITEM
                    || type == TYPE_BLANK_LINE ) {
               // repaint me
               dirty = true;
          }
          if ( type == TYPE_CUSTOM_ITEM ) {
               RegistrationForm quiz = ( RegistrationForm )data;
               // A false result from the form is reported to the panel as -1.
               if ( !quiz.update() ) {
                    return -1;
               }
          } else if ( type == TYPE_BLINK_ITEM ) {
               // Load sequence: start moves to query on the first update, and query issues the
               // load request and moves to ready. Ready waits until the client reports this url as
               // its current key. Then a missing image ends in done, and a loaded one turns the
               // item into a plain image item that keeps its height.
               Object[] params = ( Object[] )data;
               String url = ( String )params[ 0 ];
               Object state = params[ 2 ];
               Object oldBlinker = params[ 3 ];
               if ( state == stateStart ) {
                    state = stateQuery;
               } else if ( state == stateQuery ) {
                    PrizeClient.loadImage( url );

                    state = stateReady;
               } else if ( state == stateReady ) {
                    if ( url.equals( PrizeClient.imageKey ) ) {
                         dirty = true;
                         if ( PrizeClient.image == null ) {
                              state = stateDone;
                         } else {
                              type = TYPE_IMAGE;
                              data = PrizeClient.image;
                         }
                    }
               }
               // continue blinking while the item doesn't turn into an image
               if ( type == TYPE_BLINK_ITEM ) {
                    // The state is written back only while still blinking; the item is redrawn
                    // only when the blink phase flips.
                    params[ 2 ] = state;

                    Object blinker = ( ( System.currentTimeMillis() & 0x300 )
                              != 0 ) ? blinkOn : blinkOff;
                    if ( oldBlinker != blinker ) {
                         params[ 3 ] = blinker;
                         dirty = true;
                    }

               }
          }
          return -2;
     }

     /**
      * Identity tokens compared with ==; only their identity matters.
      */
     private static final Object stateStart = new Object();
     private static final Object stateQuery = new Object();
     private static final Object stateReady = new Object();
     private static final Object stateDone  = new Object();
     private static final Object blinkOn    = new Object();
     private static final Object blinkOff   = new Object();

     /**
      * Shimmer position along the bar, shared by every blank line item and advanced on each draw.
      */
     static int                 shimmerPos;

     /**
      * Draws a frame around a 4-pixel strip centered on dx, white at top and left and dark at
      * right and bottom. It then fills the strip with 6-pixel cells colored by their distance from
      * shimmerPos.
      */
     static void drawShimmer( Graphics g, int y, int dx ) {
          final int length = Config.SCROLLBAR_WIDTH;
          final int width = 5;
          final int shinePeak = length / 2;
          final int shineOffset = dx - ( length >> 1 );

          g.setColor( 0x00ffffff );
          g.drawLine( shineOffset - 1, y, shineOffset + length - 1, y );
          g.drawLine( shineOffset - 1, y + 1, shineOffset - 1, y + width - 1 );
          g.setColor( 0x00244c76 );
          g.drawLine( shineOffset + length, y, shineOffset + length, y + width
                    - 1 + 1 );
          g.drawLine( shineOffset - 1, y + width - 1 + 1, shineOffset + length,
                    y + width - 1 + 1 );
          y++;
          // a bright band moving along the bar
          for ( int line = 0; line < length; line += 6 ) {
               // The distance is folded so it wraps around the bar. If length were 60, the peak is
               // 30: a cell at shimmerPos gets red 255 with green and blue 128, and a cell 30 away
               // gets white.
               int intensity = Math.abs( shimmerPos - line );
               if ( intensity > shinePeak ) {
                    intensity = length - intensity;
               }
               g.setColor( 2 * ( 255 * intensity + 255 * ( shinePeak - intensity ) ) / length,
                         2 * ( 255 * intensity + 128 * ( shinePeak - intensity ) ) / length,
                         2 * ( 255 * intensity + 128 * ( shinePeak - intensity ) ) / length );
               g.fillRect( shineOffset + line, y, 6, 4 );
          }
          // Each draw moves the shimmer 6 pixels along the bar, wrapping at its length.
          shimmerPos += 6;
          shimmerPos %= length;
     }

     /**
      * Draws the item in the box at x, y of the given width and height, and does nothing unless
      * dirty. Images, text, region images and blink boxes center themselves in the box, while
      * several other kinds hand painting to the game. Afterwards dirty is cleared, unless an
      * animated logo reports it is still moving.
      */
     public void drawItem( Graphics g, int x, int y, int width, int height,
               boolean selected ) {
          if ( !dirty ) {
               return;
          }
          int centerX = x + ( width >> 1 );
          boolean animating = false;
          switch ( type ) {
               case TYPE_IMAGE:
                    // Anchor 17 is HCENTER | TOP, so the image is centered on centerX.
                    g.drawImage( ( Image ) data, centerX, y, 17 );
                    break;
               case TYPE_TEXT: {
                    int lineHeight = font.getLineHeight();
                    String[] lines = ( String[] ) data;
                    if ( this.alignment == 0 ) {
                         for ( int i = 0; i < lines.length; i++, y += lineHeight ) {
                              font.drawString( g, x, y, lines[ i ], 0 );
                         }
                         break;
                    }
                    for ( int i = 0; i < lines.length; i++, y += lineHeight ) {
                         font.drawString( g, centerX, y, lines[ i ], 1 );
                    }
                    break;
               }
               case TYPE_WRAPPED_TEXT:
                    if ( iconImage != null ) {
                         // The shift binds after the subtraction, so this is (width - imageWidth)
                         // / 2, which centers the menu box.
                         int imageX = x + ( width - imageWidth >> 1 );
                         String[] lines = ( String[] ) data;
                         GameScreen.game.paintMenuBox( g, imageX, y, lines, selected,
                                   iconImage, secondaryFont, -1 );
                    }
                    break;
               case TYPE_FULL_SPACE:
                    GameScreen.game.paintOverlay( g );
                    break;
               case TYPE_SPACER:
                    GameScreen.game.paintHeader( g, y, height );
                    break;
               case TYPE_CUSTOM_ITEM: {
                    RegistrationForm quiz = ( RegistrationForm ) data;
                    quiz.paint( g );
                    break;
               }
               case TYPE_ARROW_ICON:
                    animating = GameScreen.game.paintAnimatedLogo( g, ( Image ) data, y );
                    break;
               case TYPE_BLANK_LINE:
                    drawShimmer( g, y, centerX );
                    break;
               case TYPE_BLINK_ITEM: {
                    Object[] params = ( Object[] ) data;
                    int boxWidth = ( ( Integer ) params[ 1 ] ).intValue();
                    Object state = params[ 2 ];
                    Object blinker = params[ 3 ];
                    g.setColor( 0x808080 );
                    // The grey frame and white fill are drawn every time. The icon appears only in
                    // the on phase, or permanently once the load has ended without an image.
                    g.drawRect( x + ( width - boxWidth >> 1 ), y, boxWidth, height );
                    g.setColor( 0xffffff );
                    g.fillRect( x + ( width - boxWidth >> 1 ) + 1, y + 1, boxWidth - 1, height - 1 );
                    if ( blinker != blinkOn && state != stateDone ) {
                         break;
                    }
                    Image icon = state == stateDone ? Config.RADIO_ON_IMAGE : Config.RADIO_OFF_IMAGE;
                    // Anchor 20 is TOP | LEFT, so the computed offsets center the icon in the box.
                    g.drawImage( icon, x + ( width - icon.getWidth() >> 1 ),
                              y + ( height - icon.getHeight() >> 1 ), 20 );
                    break;
               }
               case TYPE_OBJECT:
                    GameScreen.game.paintItem( g, y, width, height, this.data );
                    break;
               case TYPE_REGION_IMAGE: {
                    Object[] params = ( Object[] ) data;
                    Image image = ( Image ) params[ 0 ];
                    int[] region = ( int[] ) params[ 1 ];
                    // The region's width centers it horizontally, and its x and y select the part
                    // of the source image to draw.
                    GameUtil.drawClipped( g, image, x + ( width - region[ 2 ] >> 1 ), y,
                              region[ 0 ], region[ 1 ], region[ 2 ], region[ 3 ] );
                    break;
               }
               default:
                    break;
          }
          // animated items keep repainting
          if ( animating ) {
               dirty = true;
               return;
          }
          dirty = false;
     }
    
}
