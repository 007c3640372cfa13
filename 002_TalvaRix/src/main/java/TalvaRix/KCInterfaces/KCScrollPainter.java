package TalvaRix.KCInterfaces;

import javax.microedition.lcdui.Graphics;

public interface KCScrollPainter {

	/**
	 * Set the basic Size's of the ScrollPainter
	 * @param iX
	 * @param iY
	 * @param iHyp
	 * @param iOpp
	 */
	public void SetClip( int iX, int iY, int iHyp, int iOpp );

	public void SetPosition(int x);
	
    /**
     * Set X/Y so the control fits inside the bounds it was given
     * must be called AFTER SetClip() but BEFORE OnPaint()
     * this allows the user to place the bar anywhere so drawings can
     * be aligned to screen specs.
     *
     * @param		- iX, iY denote position.
     * @return		- void
     */
    public void SetPosition( int iX, int iY );

    /**
     * Set the LINE colour for drawing the menu item boxes
     * (and scroller bars :)
     * Set the text colour for menu item labels
     * Set the background colour when menu item is focused (clear for none)
     * @param iScrollLineColor
     * @param iScrollTriColor
     * @param iScrollFillColor
     * @return		- void
     */
    public void SetPalette( int iScrollLineColor, int iScrollTriColor,int iScrollFillColor );

    /**
     * Standard scroll arrows
     */
    public void SetUpScroll();
    public void SetDownScroll();

    /**
     * Get the height we will take up
     */
	public int getHeight();

	public int getWidth();  
	
    /**
     * Draw scroll arrow(s) plus background.
     * Put it all in one call to simplify
     * Menu management code !!
     * 
     * @param g                    	-	the graphics entity to output to..
     * @param showUpArrow		    -	True if an Up Scroll is required
     * @param showDownArrow 	    -   True if a Down Scroll is required
     * @param showVerticalLine 	    -   True if we want the bound lines to be drawn    
     * 
     * @return		- void
     */
    public void OnPaint(Graphics g, boolean showUpArrow, boolean showDownArrow, boolean showVerticalLine);
}
