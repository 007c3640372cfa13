/*
 * Draws tiles either from one sprite sheet or from a set of palette-indexed tiles. The file-name
 * constructor loads a sheet whose cells are width by height, and Draw then clips to one cell of
 * it. The grid constructor reads a palette through createNewTeam, which then calls LoadImages to
 * build one RGB image per tile from the resource /p and record each tile's size. After
 * UnloadImages, Draw shows nothing in tile mode until LoadImages runs again.
 */
package Util;

import Football.Stadium;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class CTileset {

	private int palette[];

	public void UnloadImages() {
		iData = null;
		iSize = null;
		System.gc();
	}

	public void LoadImages() {
		InputStream is = getClass()
				.getResourceAsStream("/p");
		DataInputStream dos = new DataInputStream(is);

		iData = new Image[iNumX * iNumY]; // images container
		// Sizes are kept as width, height pairs, so tile n's size sits at 2n and 2n+1.
		iSize = new byte[(iNumX * iNumY) << 1];

		int count = 0;
		int imageIndex = 0;
		int size = 0;
		int i = 0;
		byte colorIndex = 0;
		byte imgWidth = 0;
		byte imgHeight = 0;

		for (int y = 0; y < iNumY; y++)
			for (int x = 0; x < iNumX; x++)

				try {
					// Each tile record is a width byte, a height byte, then width*height palette
					// index bytes in row order. The largest width and height seen are kept in
					// width and height.
					imgWidth = dos.readByte();
					imgHeight = dos.readByte();
					size = imgWidth * imgHeight;
					iSize[imageIndex << 1] = imgWidth;
					iSize[(imageIndex << 1) + 1] = imgHeight;
					if (width < imgWidth)
						width = imgWidth;
					if (height < imgHeight)
						height = imgHeight;
					i = 0;
					colorIndex = 0;
					int[] data = new int[size];
					while (i < size) {
						colorIndex = dos.readByte();
						if (data != null) {

							data[i] = palette[colorIndex];
						}
						i++;
					}
					iData[imageIndex] = Image.createRGBImage(data, imgWidth,
							imgHeight, true);
					imageIndex++;
				} catch (IOException e) {
					// A failed read leaves this slot empty and imageIndex unchanged, so the next
					// tile is stored in the same slot.
					e.printStackTrace();
				}
		try {
			is.close();
			dos.close();
		} catch (Exception e) {
		}
		;
		is = null;
		dos = null;

	}

	public CTileset(String fileName, int width, int height ) {
		try {
			mainImage = Image.createImage(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			mainImage = null;
		}
		setSize(width, height);
	}

	Image mainImage;

	public CTileset(int numX, int numY, String paletteName, int numIndex) {
		iNumX = numX;
		iNumY = numY;
		palette = new int[numIndex];
		System.gc();
		if (paletteName == null)
			return;
		createNewTeam(paletteName);

	}

	public void createNewTeam(String paletteName) {
		InputStream is = getClass().getResourceAsStream(paletteName);
		DataInputStream dos = new DataInputStream(is);
		// Palette creation
		try {
			int paletteEntry = 0;
			for (int i = 0; i < palette.length; ++i) {
				paletteEntry = (int) dos.readShort();
				// Each 16-bit entry holds four 4-bit fields, which become the high nibbles of
				// blue, green, red and alpha in ARGB order. For example 0xF00F becomes 0xF00000F0,
				// so the low nibble of every channel stays zero.
				palette[i] = ((paletteEntry >> (4 * 0)) & 0xF) << 4
						| ((paletteEntry >> (4 * 1)) & 0xF) << 12
						| ((paletteEntry >> (4 * 2)) & 0xF) << 20
						| ((paletteEntry >> (4 * 3)) & 0xF) << 28;

			}
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		// All tiles are rebuilt after the palette is read, so calling createNewTeam again
		// recolours every tile with the new palette.
		LoadImages();
		System.gc();
		try {
			is.close();
			dos.close();
		} catch (Exception e) {
		}
		;
		is = null;
		dos = null;
		System.gc();

	}

	private int iNumX;
	private int iNumY;

	private Image[] iData;

	private byte[] iSize;

	private void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	private int width;

	private int height;

	public void Draw(int row, int column, int x, int y, Graphics g) {

		if (mainImage != null) {
			// Single sheet: clip to the requested tile and shift the sheet under it
			g.setClip(x, y, width, height);

			// The sheet is shifted so that cell (row, column) lands at x, y. With 16 pixel cells,
			// column 3 and x 100 put the sheet at x 52.
			g.drawImage(mainImage, x - column*width, y - row*height,
					Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, Stadium.screenWidth, Stadium.screenHeight);
			return;
		}

		if (iData == null)
			return;
		int transform = 0;
		// Some cells reuse stored tiles. Rows 5 to 7 (columns below 8) draw rows 3 to 1 mirrored,
		// columns 4 and 5 of rows 8 and 9 draw columns 3 and 2 mirrored, and column 8 always uses
		// row 5.
		if ((row >= 5) && (row <= 7) && (column < 8)) {
			row = 8 - row;
			transform = Sprite.TRANS_MIRROR;
		} else if (((row == 8) || (row == 9)) && ((column == 4) || (column == 5))) {
			column = 7 - column;
			transform = Sprite.TRANS_MIRROR;
		} else if ((column == 8) && (row != 5)) {
			row = 5;
		}
		int pos = (column + (row * iNumX));
		int imgWidth = (iSize[pos << 1]);
		int imgHeight = (iSize[(pos << 1) + 1]);

		// The tile is centred on x with its bottom edge 8 pixels below y. A tile only one pixel
		// wide also gets its column,row label drawn.
		int rx = x - ((imgWidth) >> 1);
		int ry = y - imgHeight + 8;
		if (imgWidth == 1)
			g.drawString(column + "," + row, rx, ry, Graphics.TOP
					| Graphics.LEFT);
		g.setClip(0, 0, Stadium.screenWidth, Stadium.screenHeight);
		g.drawRegion(iData[pos], 0, 0, imgWidth, imgHeight, transform, rx, ry,
				Graphics.TOP | Graphics.LEFT);
	}

}
