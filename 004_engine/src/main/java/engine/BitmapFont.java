package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The BitmapFont class contains a class which draws text as bitmap images instead of
 * using the standard j2me methods.
 */

public final class BitmapFont {

    /**
     * The used sheet containing glyphs
     */
    Image sheet;

    /**
     * Array representing the width of each glyph on the sheet
     */
    int[] glyphWidths;

    /**
     * The space, in pixels, needed when writing a space
     */
    int spaceWidth;

    /**
     * Height to use between separate lines
     */
    int lineHeight;

    /**
     * Height of each glyph
     */
    int glyphHeight;

    /**
     * Array of x offsets indicating where each glyph starts inside the sheet
     */
    int[] glyphOffsets;

    /**
     * Creates a new font.
     * @param sheet The sheet to use as font (with all the glyphs available in a single row)
     * @param lengths An array of ints, one for each number from 33 to (32 + lengths.length).
     * The array should contain the length of each character.
     * @param space The space length, in pixels.
     * @param lineHeight Height used between separate lines of text
     */
    public BitmapFont(Image sheet, int[] lengths, int[] offsets, int space, int lineHeight) {
        // Set fields from constructor
        this.sheet = sheet;
        glyphWidths = lengths;
        spaceWidth = space;
        this.lineHeight = lineHeight;
        glyphOffsets = offsets;
        // Store glyph size
        glyphHeight = sheet.getHeight();
    }

    /**
     * Draws text at the given coordinates using the glyphs on this font.
     * @return The x position the text ended at
     */
    public final int drawString(Graphics g, String text, int x, int y, int align) {
        return drawString(g, text, x, y, align, false);
    }

    /**
     * Draws text at the given coordinates using the glyphs on this font.
     * An align of 0 centers the text, 1 right-aligns it.
     * If intersect is true, each glyph is clipped against the current clip.
     * @return The x position the text ended at
     */
    public final int drawString(Graphics g, String text, int x, int y, int align, boolean intersect) {
        // Array of each individual character
        int i, c, dx;
        byte[] tbl = text.getBytes();

        // Save the current clip
        int cx = g.getClipX(), cy = g.getClipY();
        int cw = g.getClipWidth(), ch = g.getClipHeight();

        // Fix align stuff
        if (align == 0) {
            x -= stringWidth(text) / 2;
        } else if (align == 1) {
            x -= stringWidth(text);
        }

        // Write each character from the given text
        for (i = 0; i < tbl.length; i++) {

            // Get the correct number for this character
            c = (tbl[i] + 256) % 256;

            if (c == 32) {
                // Space
                dx = spaceWidth;
            } else if (c > 32 && c < 33 + glyphWidths.length) {
                dx = glyphWidths[c - 33];
                if (intersect) {
                    // Intercept
                    g.setClip(cx, cy, cw, ch);
                    g.clipRect(x, y, glyphWidths[c - 33], glyphHeight);
                } else {
                    g.setClip(x, y, glyphWidths[c - 33], glyphHeight);
                }
                // Draw image
                g.drawImage(sheet, x - glyphOffsets[c - 33], y, Graphics.TOP | Graphics.LEFT);
            } else {
                // Ignore
                continue;
            }

            x += dx;
        }
        g.setClip(cx, cy, cw, ch);
        // Return the end position
        return x;
    }

    /**
     * Same as drawString, but left-aligns if leftAlign is true and centers otherwise
     */
    public final int drawString(Graphics g, String text, int x, int y, boolean leftAlign) {
        return drawString(g, text, x, y, leftAlign ? -1 : 0);
    }

    /**
     * Returns the line height used between separate lines of text
     *
     * @return The line height used between separate lines of text
     */
    public final int getHeight() {
        return lineHeight;
    }

    /**
     * Measures the given text and returns its pixel width.
     */
    public final int stringWidth(String text) {
        int i, dx, w = 0;
        int c;

        // Array of each individual character
        byte[] tbl = text.getBytes();

        // Write each character from the given text
        for (i = 0; i < tbl.length; i++) {
            // Get the correct number for this character
            c = (tbl[i] + 256) % 256;

            if (c == 32) {
                // Space
                dx = spaceWidth;
            } else if (c > 32 && c < 33 + glyphWidths.length) {
                dx = glyphWidths[c - 33];
            } else {
                // Ignore
                continue;
            }
            w += dx;
        }
        // Return resulting width
        return w;
    }
}
