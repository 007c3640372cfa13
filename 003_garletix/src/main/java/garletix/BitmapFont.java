/*
 * Draws a string from a glyph-sheet image by clipping to one character cell at a time and shifting
 * the whole sheet so that the wanted glyph lands in that cell. With no image, it hands the string
 * to Config.drawText in a fixed color. Two sheet layouts are handled: a grid that is indexed from
 * firstChar, and a single row that folds lower case to upper case. The caller's clip is saved
 * before drawing and put back afterwards.
 */
package garletix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

  private int cellWidth;
  private int cellHeight;
  public int firstChar;
  public Image image;
  private int lineHeight;
  private int charWidth;
  private int color;
  private boolean gridMode;
  
  public final int getLineHeight() {
    return lineHeight;
  }
  
  public final int getCharWidth() {
      return charWidth;
  }

  /**
   * Builds a font with no image, so drawString always falls back to Config.drawText with this
   * color and the Config glyph metrics.
   */
  public BitmapFont(int color) {
    this.color = color;
    firstChar = 27;
    charWidth = Config.GLYPH_WIDTH;
    lineHeight = Config.LINE_HEIGHT;
    cellWidth = Config.GLYPH_WIDTH;
    cellHeight = Config.FONT_HEIGHT;
    gridMode = true;
  }

  public BitmapFont(Image image, int firstChar, int lastChar, int charWidth, int lineHeight, int cellWidth, int cellHeight, boolean isMono) {
    this.image = image;
    this.firstChar = firstChar;
    this.charWidth = charWidth;
    this.lineHeight = lineHeight;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    this.gridMode = isMono;
  }

  public final void drawString(Graphics g, int x, int y, String s, int align) {
    if (image == null) {
      Config.drawText(g, color, x, y, s, align);
      return;
     }

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int visHeight = cellHeight;
    int baseY = y;

    // A line lying wholly above or below the clip draws nothing, and the clip is left untouched.
    if (y + visHeight <= clipY || y >= clipY + clipHeight) {
      return; 
    }

    // Trims the part above the clip, for example y=10, clipY=14, cellHeight=12 gives baseY=14 and
    // visHeight=8.
    if (y < clipY) {
      baseY = clipY;
      visHeight += y - clipY;
    }

    if (baseY + visHeight > clipY + clipHeight) {
      visHeight = clipY + clipHeight - baseY;
    }

    // Align 1 centres and align 2 right-aligns using the fixed advance: 5 chars at charWidth 6
    // move x left by 15 for align 1, or by 30 for align 2.
    if (align == 1) {
      x -= (charWidth * s.length() >> 1);
    } else if (align == 2) {
      x -= charWidth * s.length();
    }

    if (gridMode) {
      // glyph sheet holds 16 glyphs per row
      for (int i = 0; i < s.length(); i++) {
        char ch=s.charAt(i);
        int glyph = ch - firstChar;
        g.setClip(x, baseY, charWidth, visHeight);
        // The sheet is placed at y, not baseY, so that the per-glyph clip does the vertical trim;
        // glyph 35 is column 3, row 2, so the sheet is drawn 3 cells left and 2 cells up, and
        // anchor 20 is TOP|LEFT.
        g.drawImage(image, x - (glyph & 15) * cellWidth, y - (glyph >> 4) * cellHeight, 20);
        x += charWidth;
      }
    } else {
      // single-row sheet with upper-case glyphs only
      for (int i = 0; i < s.length(); i++) {
        // Codes from 97 ('a') upwards are shifted down by 32 onto 65 ('A'), so 'b' (98) uses glyph
        // 66.
        int glyph = s.charAt(i) >= 97 ? s.charAt(i) - 97 + 65 : s.charAt(i);
        g.setClip(x, baseY, charWidth, visHeight);
        g.drawImage(image, x - (glyph - firstChar) * cellWidth, y, 20);
        x += charWidth;
      }
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
 
}
