/*
 * Draws an integer's decimal digits from one strip image that holds ten equal-width glyphs side by
 * side, the glyph for digit d starting at d times the glyph width. For each digit the clip is
 * narrowed to one cell and the strip is shifted so that only the wanted glyph shows. The caller's
 * clip is restored after each digit.
 */
package TalvaRix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KCNumericImage {
	
	private Image m_oNumberImage;
	public int m_nWidth, m_nHeight;
	
	public KCNumericImage(Image oNumberImage) {
		m_oNumberImage = oNumberImage;
		m_nWidth = m_oNumberImage.getWidth()/10;
		m_nHeight = m_oNumberImage.getHeight();
	}
	
	public void paintNumber(Graphics oG, int nNumber, int nX, int nY, int nJustfication) {
		char[] acNumber = Integer.toString(nNumber).toCharArray();
		if(nJustfication == Graphics.RIGHT) nX -= acNumber.length*m_nWidth;
		for(int t=0; t<acNumber.length; t++) {
			int nClipX = oG.getClipX();
			int nClipY = oG.getClipY();
			int nClipW = oG.getClipWidth();
			int nClipH = oG.getClipHeight();
			oG.setClip(nX+t*m_nWidth, nY, m_nWidth, m_nHeight);
			// Shifting left by digit times width lines up the glyph with the cell; for example,
			// digit 7 with width 8 draws the strip 56 pixels left of the cell.
			oG.drawImage(m_oNumberImage, nX+t*m_nWidth-m_nWidth*Character.digit(acNumber[t], 10), nY, Graphics.TOP | Graphics.LEFT);
			oG.setClip(nClipX, nClipY, nClipW, nClipH);
		}
	}
}
