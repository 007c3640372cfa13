/*
 * Hands out images by index from a static two-slot array whose slots are named by EImageSplash and
 * EImageBack.
 */
package Util;

import javax.microedition.lcdui.Image;

public class CBitmapKeeper {
	public static final int EImageSplash = 0, EImageBack = 1;

	private static Image iImages[] = new Image[2];

	public static Image GetImage(int aIndex) {
		return iImages[aIndex];
	}

}
