/*
 * Draws and measures strings using glyphs cut from one image. When proportional is true the glyphs
 * are equal cells of a grid; otherwise they are slices of a single row described by charOffsets
 * and charWidths. The image field is used when it is set; otherwise each glyph fetches the image
 * from GameMain's cache by imageIndex. Each glyph is clipped out through GameMain.drawFrame, and
 * the pen then moves right by that glyph's width. measureWidth adds up the same advances, so
 * measured and drawn widths agree.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
   boolean proportional = true;
   int[] charWidths;
   int[] charOffsets;
   int imageIndex = -1;
   Image image;
   int firstChar;
   int charWidth;
   int charHeight;
   int columns;
   boolean uppercaseOnly;

   public BitmapFont(int imageIndex, int firstChar, int charWidth, int charHeight, int columns) {
      this.imageIndex = imageIndex;
      this.firstChar = firstChar;
      this.charWidth = charWidth;
      this.charHeight = charHeight;
      this.columns = columns;
   }

   public final void drawText(Graphics g, int x, int y, String text) {
      for(int pos = 0; pos < text.length(); ++pos) {
         int cell;
         int value;
         if(this.proportional) {
            // glyphs sit in a grid of equal cells
            value = text.charAt(pos);
            // Shifting codes 97 to 122 down by 32 lets lowercase letters reuse the uppercase
            // glyphs.
            if(this.uppercaseOnly && value >= 97 && value <= 122) {
               value -= 32;
            }

            cell = value - this.firstChar;
            // The cell number splits into a column and a row. With firstChar 32, 16 columns and
            // 8x10 cells, 'A' (65) is cell 33: column 1, row 2, so the source is x 8, y 20.
            value = cell % this.columns * this.charWidth;
            int srcY = cell / this.columns * this.charHeight;
            if(this.image != null) {
               GameMain.drawFrame(g, this.image, value, srcY, this.charWidth, this.charHeight, x, y);
            } else {
               GameMain.drawFrame(g, GameMain.getImage(this.imageIndex), value, srcY, this.charWidth, this.charHeight, x, y);
            }

            x += this.charWidth;
         } else {
            // glyphs sit in one row with their own offsets and widths
            value = text.charAt(pos);
            cell = value - this.firstChar;
            // Characters below firstChar have no slice, so they only advance by charWidth, which
            // matches measureWidth.
            if(cell < 0) {
               x += this.charWidth;
               continue;
            }

            if(this.image != null) {
               GameMain.drawFrame(g, this.image, this.charOffsets[cell], 0, this.charWidths[cell], this.charHeight, x, y);
            } else {
               GameMain.drawFrame(g, GameMain.getImage(this.imageIndex), this.charOffsets[cell], 0, this.charWidths[cell], this.charHeight, x, y);
            }

            x += this.charWidths[cell];
         }
      }

   }

   public final int measureWidth(String text) {
      if(text == null) {
         return 0;
      } else if(this.proportional) {
         return text.length() * this.charWidth;
      } else {
         int width = 0;

         for(int pos = 0; pos < text.length(); ++pos) {
            char ch = text.charAt(pos);
            int cell = ch - this.firstChar;
            if(cell >= 0) {
               width += this.charWidths[cell];
            } else {
               width += this.charWidth;
            }
         }

         return width;
      }
   }

   /**
    * Width of the text in whole cells, capped at the largest multiple of charWidth that fits
    * maxWidth. With charWidth 8, ten characters and maxWidth 50, the width 80 becomes 48.
    */
   final int fitWidth(String text, int maxWidth) {
      if(text == null) {
         return 0;
      } else {
         int width = text.length() * this.charWidth;
         if(width > maxWidth) {
            width = maxWidth / this.charWidth * this.charWidth;
         }

         return width;
      }
   }

   /**
    * Converts maxWidth into characters per line, then counts the lines that splitText produces
    * after breaking at newlines and word-wrapping with trimming.
    */
   final int countLines(String text, int maxWidth) {
      String[] lines = GameMain.splitText(text, maxWidth / this.charWidth, "\n", 1);
      return lines.length;
   }
}
