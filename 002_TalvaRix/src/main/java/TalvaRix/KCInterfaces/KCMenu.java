package TalvaRix.KCInterfaces;

import TalvaRix.KCMenuItem;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface KCMenu
{

    /**
     * Sets the Rectangle coordinates that the menu is to be displayed
     * on screen. MUST be called first otherwise the other drawing
     * methods will not work properly.
     *
     * @param iX      Integer representing the top left hand X coordinate.
     * @param iY      Integer representing the top left hand Y coordinate.
     * @param iWidth  Integer representing the max width in pixels.
     * @param iHeight Integer representing the max height in pixels.
     */
    public void SetPosition(int iX, int iY, int iWidth, int iHeight);

    public void SetPosition(int centreOnCoord);
    
    public void SetClip(int iX, int iY);

    public void SetClip(int centreOnCoord);

    public void defaultLocation();
    
    /**
     * Set the command handlers for the hardcodeable keys.
     * NOTE: these strings should not be interogated for nullness.
     *
     * @param LSK
     * @param RSK
     * @param MSK
     * @param space
     */
    public void SetCommandHandler( String LSK, String RSK, String MSK, String space );

    /**
     * Set the LINE colour for drawing the menu item boxes
     * (and scroller bars :)
     * Set the text colour for menu item labels
     * Set the background colour when menu item is focused (clear for none)
     * @return		- void
     */
    public void SetPalette( int iMenuLineColor, int iTextColor, int iBackFocusColour, int iMessageBackgroundColour );

    public void SetUpArrow();
    public void SetDownArrow();
    public void AllowArrows(boolean allow);

    /**
    * Clear, and deallocate, all MenuItems from the MenuItem collection 
    * @param		- none
    * @return		- void
    */
   public void RemoveAllMenuItems();

   /**
    * Creates a new MenuItem and places it on the end of the m_hMenuItems array
    * @return		- void
    */
   public void AddMenuItem( String szText, Image hIcon, boolean bEnabled, int iIdentifier, int iIndex );

   public void AddMenuItem( KCMenuItem menuItem );
   /**
    * Takes the position and size parameters from source and uses them to redefine
    * the textbox outline and text placement refpoints... 
    * Call from class that owns the displaying...
    * @param		- none
    * @return		- void
    */
   public void AdjustLocations();


   /**
   * Here we handle any keys thats have not already been consumed.
   * For some of these the textbox owner PLACED the textbox earlier and
   * we rely on him having recorded the left and space key codes 
   * (this might be a reason for moving their code here)... 
   * @param		- int iKeyCode
   * @return		- boolean -	true when key/command consumed
   */
  public boolean OnKeyPressed( int iKeyCode );

  /**
   * Returns whether menu has focus or not
   * @param		- none
   * @return		- boolean -	
   */
  public boolean InFocus();

  /**
   * Give menu focus
   * @param		- boolean
   * @return		- none
   */
  public void SetFocus(boolean bFocus );

  public void PaintCommandSystem(Graphics g, boolean OldSKStyle);

  /**
   * Sequentially Paints all KCMenuItems that are stored in the KCMenu array
   * Note: Currently only paints items above and upto, next focused one
   *		Scrollbar still allowed BUT does not refer to focusindex!
   * @param		- Graphics g
   * @param		- bArrowUP - for always showing scroll arrows
   * @param		- bArrowDOWN - for always showing scroll arrows
   * @param		- bxtraBoxInclude - for drawing box when only 1 item in menu.
   * @return		- void
   */
  public void OnPaint(Graphics g, boolean bArrowUP, boolean bArrowDOWN, boolean bxtraBoxInclude);

  

}
