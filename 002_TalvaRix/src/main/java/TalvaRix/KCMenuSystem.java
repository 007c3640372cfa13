package TalvaRix;

import TalvaRix.KCInterfaces.KCConstants;
import TalvaRix.KCInterfaces.KCScrollPainter;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KCMenuSystem
        implements KCConstants {

    /**
     * Keep an internal reference to the KCCanvas instance
     */
    protected KCCanvas m_Canvas = null;
    /**
     * Contains all of the items for this menu.
     *
     * @see KCMenuItem
     */
    public Vector m_vMenuItems = new Vector();
    /**
     * Current location of the painting functions.
     */
    public int m_x = -1;
    public int m_y = -1;
    /**
     * Initial location of where the painting functions should start.
     */
    public int m_ix = -1;
    public int m_iy = -1;
    /**
     * Current width and height of each Menu Item. Dependant on font size and
     * clipping area.
     *
     * @see KCMenuItem
     */
    protected int m_iWidth = 0;
    protected int m_iHeight = 0;
    /**
     * Clipping area of the Menu itself, essentially how much room it has to
     * paint itself in. This should account for things such as Softkeys being
     * drawn etc..
     */
    protected int m_ClipWidth = 0;
    protected int m_ClipHeight = 0;
    /**
     * Current item that has the focus.
     */
    protected int m_iSelectedItem = 0;
    /**
     * The last key code that was pressed.
     */
    protected int m_iLastKey = -1;
    /**
     * Colours that can be set by the application to alter the whole view of the
     * menu item content.
     */
    protected static int m_iForegroundColour = 0x00FFFFFF;
    protected static int m_iSelectBackgroundColour = 0x00FF0000;
    protected static int m_iSelectForegroundColour = 0x00000000; //Outline
    protected static int m_iSelectShadowColour = 0x00888888;
    protected static int m_iSelectTxtFill = -1;
    protected static int txtFieldForeground = 0x00000000; //Outline
    protected static int txtFieldBackground = 0x00FFFFFF; //Fill
    protected static int txtFieldLabelFore = 0x00FFFFFF; //Outline
    protected static int txtFieldLabelShadow = 0x00000000; //Fill
    protected static int titleTxtFill = 0x008E9EF4;
    protected static int titleTxtOutline = 0x00FFFFFF;
    protected static int menuItemDisabledColour = 0x00999999;
    /**
     * The following strings resemble the command bar values that get set via
     * the SetCommandHandler() function.
     */
    private String m_szLeft;
    private String m_szMiddle;
    private String m_szRight;
    private String m_szTitle;
    private String displayTitle;
    private int titleCharPos = 0;
    private Image titleImage;
    private int titlePosition = 0x08;
    /*
     * This is used to have small or no title space - the title space is
     * dependent on the size of the font.
     */
    private static boolean titleBack = true;
    private static boolean commandBack = true;
    private static int titleHeight = 0;
    private int optimumTitleStringWidth = -2;
    /**
     * Up and down arrows to allow the user understands if there are more items
     * above or below the current clipping area.
     */
    protected Image m_upArrow;
    protected Image m_downArrow;
    protected boolean m_bUpArrow;
    protected boolean m_bDownArrow;
    /*
     * A value to flag whether the menu uses its default location.
     */
    protected boolean m_bDefaultLocation = true;
    protected KCScrollPainter ArrowPainter;
    private boolean inFocus = false;
    private boolean m_bCommandHandler = false;
    /*
     * Mode controls whether the selection is reset when an option is selected:
     * Menu - selection resets, List - selection does not change
     */
    public static final byte MENU_MODE = 0x00;
    public static final byte LIST_MODE = 0x01;
    private byte mode = MENU_MODE;
    protected KCPopUpMenuSystem m_oSubMenu = null;
    protected int m_iArrows = -1;
    protected int arrowStyle = -1;
    protected boolean m_Bar = false;

    /**
     * Constructor for KCMenuSystem.
     * <p/>
     * Creates a new KCMenuSystem object with the associated KCCanvas object.
     */
    public KCMenuSystem(KCCanvas _canvas) {
        m_Canvas = _canvas;
        ArrowPainter = new KCArrowPainter(true);
        KCUtilities.InitialiseArrows();
        m_upArrow = KCUtilities.UpArrow();
        m_downArrow = KCUtilities.DownArrow();
        m_bUpArrow = false;
        m_bDownArrow = false;
    }

    /*
     * We can specify our own clipping explicitly should any menu require it.
     */
    public void SetPosition(int _x, int _y, int _width, int _height) {
        m_bDefaultLocation = false;
        m_ix = _x;
        m_iy = _y;
        AdjustMenuClipping(_height);
        m_iWidth = _width;
        m_ClipWidth = _width;
        m_ClipHeight = _height;
        ArrowPainter.SetClip(m_ix, m_iy, m_ClipWidth, m_ClipHeight);
        ArrowPainter.SetPosition(Graphics.BASELINE | Graphics.RIGHT, Graphics.BASELINE | Graphics.TOP);
    }

    public void SetPosition(int _ScreenPosition) {
        m_ClipWidth = ((Displayable) m_Canvas).getWidth() / 2;
        m_ClipHeight = ((Displayable) m_Canvas).getHeight() / 2;
        m_bDefaultLocation = false;

        if ((_ScreenPosition & Graphics.LEFT) == Graphics.LEFT) {
            m_ix = 0;
        } else if ((_ScreenPosition & Graphics.VCENTER) == Graphics.VCENTER) {
            m_ix = m_ClipWidth - 4;
        } else if ((_ScreenPosition & Graphics.BASELINE) == Graphics.BASELINE) {
            m_ix = m_ClipWidth / 2;
        } else {
            m_bDefaultLocation = true;
        }

        if ((_ScreenPosition & Graphics.HCENTER) == Graphics.HCENTER) {
            m_iy = m_ClipHeight / 2;
            m_bDefaultLocation = false;
        } else if ((_ScreenPosition & Graphics.RIGHT) == Graphics.RIGHT) {
            m_iy = 0;
            m_bDefaultLocation = false;
        } else if ((_ScreenPosition & Graphics.TOP) == Graphics.TOP) {
            m_iy = m_ClipHeight;
            m_bDefaultLocation = false;
        } else {
            m_bDefaultLocation = true;
        }
        m_iWidth = m_ClipWidth;
        AdjustMenuClipping(((Displayable) m_Canvas).getHeight() / 2);
        ArrowPainter.SetClip(m_ix, m_iy, m_ClipWidth, m_ClipHeight);
        ArrowPainter.SetPosition(Graphics.BASELINE | Graphics.RIGHT, Graphics.BASELINE | Graphics.TOP);
    }

    public void SetClip(int _width, int _height) {
        m_ix = 5;

        m_iy = KCUtilities.CommandBarHeight() + 1;
        AdjustMenuClipping(_height);

        m_iWidth = _width;
        m_ClipWidth = _width;
        m_ClipHeight = _height;
        defaultLocation();
    }

    public void SetClip(int _width) {
        m_ix = 5;

        m_iy = KCUtilities.CommandBarHeight() + 1;
        AdjustMenuClipping(((Displayable) m_Canvas).getHeight() - (KCUtilities.CommandBarHeight() * 2));

        m_iWidth = _width;
        m_ClipWidth = _width;
        m_ClipHeight = ((Displayable) m_Canvas).getHeight() - (KCUtilities.CommandBarHeight() * 2);
        defaultLocation();

    }

    protected void AdjustMenuClipping(int _height) {
        switch (m_iArrows) {
            case 10:
                m_y = m_iy + ArrowPainter.getHeight() + 2;
                m_iHeight = _height - ArrowPainter.getHeight();
                break;
            case 11:
                m_x = m_ix;
                m_y = m_iy + ArrowPainter.getHeight() + 2;
                m_iHeight = _height - (2 * ArrowPainter.getHeight());
                break;
            default:
                m_x = m_ix;
                m_y = m_iy;
                m_iHeight = _height;
        }
    }

    /**
     * defaultLocation This function allows the menu to change its clip and
     * location.
     */
    public void defaultLocation() {
        ArrowPainter.SetClip(m_ix, m_iy, m_ClipWidth, m_ClipHeight);
        ArrowPainter.SetPosition(Graphics.BASELINE | Graphics.RIGHT, Graphics.BASELINE | Graphics.TOP);
        m_bDefaultLocation = true;
    }

    public void SetCommandHandler(String _szTitle, String _szLSK, String _szMSK, String _szRSK) {
        optimumTitleStringWidth = -2;

        m_szTitle = _szTitle;
        m_szLeft = _szLSK;
        m_szMiddle = _szMSK;
        m_szRight = _szRSK;
        m_bCommandHandler = true;
        titleBack = true;
        titleImage = null;
    }

    public void setTitle(Image image, String title, int position) {
        titleHeight = 0;
        titleBack = false;
        m_szTitle = title;
        titleImage = image;
        titlePosition = position;
        optimumTitleStringWidth = -2;
    }

    public static void setCommandBack(boolean draw) {
        commandBack = draw;
    }

    public static void setTitleHeight(int height) {
        titleHeight = height;
    }

    public static int getTitleHeight() {
        if (titleHeight > 0) {
            return titleHeight;
        }
        return KCUtilities.CommandBarHeight();
    }

    /**
     * SetPalette will set the proper colours for this object.
     * <p/>
     * Specific colours will be rendered with these values.
     */
    public void SetPalette(int _iForegroundColour, int _iSelectBackgroundColour,
            int _iSelectForegroundColour, int _iSelectShadowColour) {
        // Just copy the values over to the appropriate variables..
        m_iForegroundColour = _iForegroundColour;
        m_iSelectBackgroundColour = _iSelectBackgroundColour;
        m_iSelectForegroundColour = _iSelectForegroundColour;
        m_iSelectShadowColour = _iSelectShadowColour;
    }

    public void setPalette(int foreground, int selectBackground, int selectForeground,
            int selectShadow, int txtFieldFore, int txtFieldBack, int txtFieldLabelFore,
            int txtFieldLabelShadow, int titleTxtFill, int titleTxtOutline) {
        // Just copy the values over to the appropriate variables..
        m_iForegroundColour = foreground;
        m_iSelectBackgroundColour = selectBackground;
        m_iSelectForegroundColour = selectForeground;
        m_iSelectShadowColour = selectShadow;
        txtFieldBackground = txtFieldBack;
        txtFieldForeground = txtFieldFore;
        KCMenuSystem.txtFieldLabelFore = txtFieldLabelFore;
        KCMenuSystem.txtFieldLabelShadow = txtFieldLabelShadow;
        KCMenuSystem.titleTxtFill = titleTxtFill;
        KCMenuSystem.titleTxtOutline = titleTxtOutline;
    }

    public void setPalette(int foreground, int selectBackground, int selectTxtFill,
            int selectForeground, int selectShadow, int txtFieldFore, int txtFieldBack,
            int txtFieldLabelFore, int txtFieldLabelShadow, int titleTxtFill, int titleTxtOutline) {
        // Just copy the values over to the appropriate variables..
        m_iForegroundColour = foreground;
        m_iSelectBackgroundColour = selectBackground;
        m_iSelectTxtFill = selectTxtFill;
        m_iSelectForegroundColour = selectForeground;
        m_iSelectShadowColour = selectShadow;
        txtFieldBackground = txtFieldBack;
        txtFieldForeground = txtFieldFore;
        KCMenuSystem.txtFieldLabelFore = txtFieldLabelFore;
        KCMenuSystem.txtFieldLabelShadow = txtFieldLabelShadow;
        KCMenuSystem.titleTxtFill = titleTxtFill;
        KCMenuSystem.titleTxtOutline = titleTxtOutline;
    }

    public void setPopUpMenu(KCPopUpMenuSystem _popUpMenu) {
        m_oSubMenu = _popUpMenu;
    }

    /**
     * SetUpArrow will tell the KCMenuSystem to display its up arrow on the
     * screen or not depending on what is available or not.
     */
    public void SetUpArrow() {
        /*
         * Simply aim to make the internal flag equal to true.
         */
        ArrowPainter.SetUpScroll();
        m_bUpArrow = true;
    }

    /**
     * SetDownArrow will tell the KCMenuSystem to display its down arrow on the
     * screen or not depending on what is available or not.
     */
    public void SetDownArrow() {
        /*
         * Simply aim to make the internal flag equal to true.
         */
        ArrowPainter.SetDownScroll();
        m_bDownArrow = true;
    }

    public void SetArrowType(int _type) {
        arrowStyle = _type;
    }

    /**
     * RemoveAllMenuItems Removes all of the KCMenuItem objects from this menu.
     * Also resets the current selected item back to 0 to avoid overboarding the
     * list.
     */
    public void RemoveAllMenuItems() {
        mode = MENU_MODE;
        m_iSelectedItem = 0;
        m_vMenuItems.removeAllElements();
        m_Bar = false;
        m_iArrows = -1;
        AdjustMenuClipping(m_ClipHeight);
    }

    public void RemoveAllPopUpMenuItems() {
        m_oSubMenu.RemoveAllMenuItems();
    }

    /**
     * AddMenuItemAfterSort Adds a new KCMenuItem to this menu, placing it
     * below the previous item.
     */
    public void AddMenuItemAfterSort(KCMenuItem _item) {
        m_vMenuItems.addElement(_item);
        int _item_loc = m_vMenuItems.size() - 1;

        if (_item_loc > 0) {
            KCMenuItem _prev = (KCMenuItem) m_vMenuItems.elementAt(_item_loc - 1);
            _item.SetLocation(_prev.GetXLocation(), _prev.GetYLocation() + _prev.GetHeight() + 2);

            if (_prev.GetYLocation() + _prev.GetHeight() + 2 + _item.GetHeight() > (m_ClipHeight
                    + m_iy)) {
                switch (arrowStyle) {
                    case -1:
                        m_iArrows = -1;
                        AdjustLocations();
                        break;
                    case 10:
                        if (!m_Bar) {
                            m_Bar = true;
                            m_iArrows = 10;
                            AdjustMenuClipping(m_ClipHeight);
                            AdjustLocations();
                        }
                        break;
                    case 11:
                        if (!m_Bar) {
                            m_Bar = true;
                            m_iArrows = 11;
                            AdjustMenuClipping(m_ClipHeight);
                            AdjustLocations();
                        }
                        break;
                }
            }
        } else {
            if (m_bDefaultLocation == true) {
                _item.SetLocation(m_x, m_y);
            } else {
                _item.SetLocation(m_x, m_y);
            }
        }
    }

    /**
     * AddMenuItem Adds a new KCMenuItem to this menu, placing it below the
     * previous item.
     */
    public void AddMenuItem(KCMenuItem _item) {
        m_vMenuItems.addElement(_item);
        int _item_loc = m_vMenuItems.size() - 1;

        if (_item_loc > 0) {
            KCMenuItem _prev = (KCMenuItem) m_vMenuItems.elementAt(_item_loc - 1);
            _item.SetLocation(_prev.GetXLocation(), _prev.GetYLocation() + _prev.GetHeight() + 2);

            if (_prev.GetYLocation() + _prev.GetHeight() + 2 + _item.GetHeight() > (m_ClipHeight
                    + m_iy)) {
                switch (arrowStyle) {
                    case -1:
                        m_iArrows = -1;
                        AdjustLocations();
                        break;
                    case 10:
                        if (!m_Bar) {
                            m_Bar = true;
                            m_iArrows = 10;
                            AdjustMenuClipping(m_ClipHeight);
                            AdjustLocations();
                        }
                        break;
                    case 11:
                        if (!m_Bar) {
                            m_Bar = true;
                            m_iArrows = 11;
                            AdjustMenuClipping(m_ClipHeight);
                            AdjustLocations();
                        }
                        break;
                }
            }
        } else {
            if (m_bDefaultLocation == true) {
                _item.SetLocation(m_x, m_y);
            } else {
                _item.SetLocation(m_x, m_y);
            }
        }
    }

    /**
     * AddMenuItems This will add all of the KCMenuItems required to have sub
     * menu functionality.
     *
     * @param _szItem1,     the primary title of the item
     * @param _szItem2,     the secondary string of the item can be null
     * @param _imgItem,     the image to be drawn next to the item can be null
     * @param _bEnabled,    the current enabled status of the item
     * @param _nextMenu,    the reference to the next menu
     * @param _previousMenu,the reference from previous menu
     */
    public void AddMenuItems(String _szItem1, String _szItem2, Image _imgItem,
            boolean _bEnabled, int _nextMenu, int _previousMenu, boolean aniEnable) {
        KCMenuItem _item = new KCMenuItem(_szItem1, _szItem2, _imgItem,
                _bEnabled, _nextMenu, _previousMenu, 0, 0, aniEnable);
        AddMenuItem(_item);
    }

    public void AddMenuItem(String _szItem, Image _imgItem, boolean _bEnabled, int _nextMenu,
            int _previousMenu) {
        KCMenuItem _item = new KCMenuItem(_szItem, _imgItem, _bEnabled, _nextMenu, _previousMenu, 0, 0);
        AddMenuItem(_item);
    }

    public String getLskLabel() {
        return m_szLeft;
    }

    public String getRskLabel() {
        return m_szRight;
    }

    public String getMskLabel() {
        return m_szMiddle;
    }

    public String getTitleLabel() {
        return m_szTitle;
    }

    public Image getTitleImage() {
        return titleImage;
    }

    public void AdjustLocations() {
        KCMenuItem _item = (KCMenuItem) m_vMenuItems.elementAt(m_iSelectedItem);
        int _off = 0;

        if (m_bDefaultLocation) {
            _off = _item.IsFullyDisplayed((int) m_iHeight + m_y - 2, m_y);
        } else {
            _off = _item.IsFullyDisplayed((int) m_iHeight + m_y - 2, m_y);
        }

        if (_off != 0) {
            for (int i = 0; i < m_vMenuItems.size(); i++) {
                _item = (KCMenuItem) m_vMenuItems.elementAt(i);
                _item.SetLocation(_item.GetXLocation(), _item.GetYLocation() + _off);
            }
        }
    }

    public int getClippingHeight() {
        return m_iHeight + m_y - 2;
    }

    public int getTopBoundary() {
        return m_y;
    }

    public boolean InFocus() {
        return inFocus;
    }

    public void SetFocus(boolean _bInFocus) {
        inFocus = _bInFocus;
    }

    public void setMenuMode(byte mode) {
        this.mode = mode;
    }

    /**
     * OnKeyPressed
     * <p/>
     * Handler for the key pressed event. This function is called by the
     * KCCanvas frame work. The pop up menu gets the key first; if it does not
     * consume it, the soft keys, fire and up/down navigation are handled here.
     */
    public boolean OnKeyPressed(int iKeyCode) {
        int gameCode = Math.abs(iKeyCode);
        m_iLastKey = gameCode;

        KCMenuItem _item = null;
        boolean menuBypass = false;

        if (m_oSubMenu != null) {
            menuBypass = m_oSubMenu.OnKeyPressed(iKeyCode);
        }

        if (menuBypass == false) {
            if (m_iSelectedItem < m_vMenuItems.size() && m_vMenuItems.size() > 0) {
                _item = (KCMenuItem) m_vMenuItems.elementAt(m_iSelectedItem);
            }

            boolean bRet = false;

            if (gameCode == KCUtilities.KEY_LSK) {
                if (null == _item) {
                    m_Canvas.OnLSKPressed(-1, m_szLeft, -1, -1);
                } else {
                    m_Canvas.OnLSKPressed(m_iSelectedItem, _item.itemName,
                            _item.m_nextMenu, _item.m_previousMenu);
                }

                if (mode != LIST_MODE) {
                    m_iSelectedItem = 0;
                }

                bRet = true;
            } else if (gameCode == KCUtilities.KEY_RSK) {
                if (null == _item) {
                    m_Canvas.OnRSKPressed(-1, m_szRight, -1, -1);
                } else {
                    m_Canvas.OnRSKPressed(m_iSelectedItem, _item.itemName,
                            _item.m_nextMenu, _item.m_previousMenu);
                }

                if (mode != LIST_MODE) {
                    m_iSelectedItem = 0;
                }

                bRet = true;
            } else if (gameCode == KCUtilities.KEY_FIRE && m_vMenuItems.size() > 0) {
                if (null != _item) {
                    m_Canvas.OnMenuItemSelected(m_iSelectedItem, _item.itemName,
                            _item.m_nextMenu, _item.m_previousMenu);
                }

                if (mode != LIST_MODE) {
                    m_iSelectedItem = 0;
                }

                bRet = true;
            } else if (gameCode == KCUtilities.KEY_DOWN && m_vMenuItems.size() > 0) {
                for (int i = m_iSelectedItem + 1; i < m_vMenuItems.size(); i++) {
                    if (((KCMenuItem) m_vMenuItems.elementAt(i)).m_bEnabled) {
                        m_iSelectedItem = i;
                        AdjustLocations();
                        break;
                    }
                }

                bRet = true;
            } else if (gameCode == KCUtilities.KEY_UP && m_vMenuItems.size() > 0) {
                for (int i = m_iSelectedItem - 1; i >= 0; i--) {
                    if (((KCMenuItem) m_vMenuItems.elementAt(i)).m_bEnabled == true) {
                        m_iSelectedItem = i;
                        AdjustLocations();
                        break;
                    }
                }

                bRet = true;
            }

            return bRet;
        } else {
            return menuBypass;
        }
    }

    /**
     * PaintCommandSystem Draws the graphical points for the command system if
     * is enabled.
     */
    public void PaintCommandSystem(Graphics g, boolean _bEnabled) {
        //  Rather than create a new object to return back,
        //  we just quick calculate the dimensions here since
        //  we know what we set them to anyway
        //
        int _iHeight = KCUtilities.CommandBarHeight(g);
        int yPos = g.getClipHeight() + 1;
        int origColour = g.getColor();

        if (commandBack) {
            // Paint the background
            g.setColor(0xAAAAAA);
            g.fillRect(0, g.getClipHeight() - _iHeight, g.getClipWidth(), _iHeight);
        }

        // And then the title bar.
        if ((m_szTitle != null) && (titleBack)) {
            g.fillRect(0, 0, g.getClipWidth(), _iHeight);
        }

        // Draw a line as an anti-aliased mechanism for the command bar
        if (commandBack) {
            g.setColor(0xFFFFFF);
            g.drawLine(0, g.getClipHeight() - _iHeight + 1, g.getClipWidth(), g.getClipHeight() - _iHeight + 1);
        }

        if ((m_szTitle != null) && (titleBack)) {
            g.drawLine(0, _iHeight, g.getClipWidth(), _iHeight);
        }

        if (commandBack) {
            g.setColor(0x333333);
            g.drawLine(0, g.getClipHeight() - _iHeight, g.getClipWidth(), g.getClipHeight() - _iHeight);
        }

        if ((m_szTitle != null) && (titleBack)) {
            g.drawLine(0, _iHeight - 1, g.getClipWidth(), _iHeight - 1);
        }
        // Do the string portions.
        //
        int _outline = (true == _bEnabled) ? 0x00000000 : 0x00888888;
        int _fill = (true == _bEnabled) ? 0x00FFFFFF : 0x00888888;

        if (null != m_szTitle) {
            displayTitle = m_szTitle;
        } else {
            displayTitle = null;
        }

        if (!titleBack) {
            int x = 5;
            int y = 1;
            int anchor = 0;
            int txtAnchor = 0;
            int xImageOff = 0;
            int xTxtOff = 0;
            int yImgOff = 0;
            int yTxtOff = 0;

            if (titleHeight > 0) {
                _iHeight = titleHeight;
            }

            if ((titlePosition & Graphics.RIGHT) == Graphics.RIGHT) {
                x = g.getClipWidth() - 2;
                if (displayTitle != null) {
                    xImageOff = -(g.getFont().stringWidth(displayTitle) + 3);
                }
                anchor = anchor | Graphics.RIGHT;
            } else {
                if ((titlePosition & Graphics.LEFT) == Graphics.LEFT) {
                    if (titleImage != null) {
                        xTxtOff = titleImage.getWidth() + 3;
                    }
                    anchor = anchor | Graphics.LEFT;
                } else {
                    if ((titlePosition & Graphics.HCENTER) == Graphics.HCENTER) {
                        x = g.getClipWidth() / 2;
                        int width = 0;
                        if (displayTitle != null) {
                            width = (g.getFont().stringWidth(displayTitle));
                        }
                        if ((titleImage != null) && (width != 0)) {
                            width += 3 + titleImage.getWidth();
                            xImageOff = ((titleImage.getWidth() / 2) - (width / 2));
                            xTxtOff = xImageOff + (titleImage.getWidth() / 2) + 3;
                        }
                        anchor = anchor | Graphics.HCENTER;
                    }
                }
            }

            txtAnchor = anchor;

            if (titleImage != null) {
                yTxtOff = Math.max(0, (titleImage.getHeight() - g.getFont().getHeight()) / 2);
                yImgOff = Math.max(0, (g.getFont().getHeight() - titleImage.getHeight()) / 2);
            }

            if ((titlePosition & Graphics.TOP) == Graphics.TOP) {
                anchor = anchor | Graphics.TOP;
                txtAnchor = anchor;
                if (titleImage != null) {
                    yTxtOff = Math.max(0, (titleImage.getHeight() - g.getFont().getHeight()) / 2);
                    yImgOff = Math.max(0, (g.getFont().getHeight() - titleImage.getHeight()) / 2);
                }
            } else {
                if ((titlePosition & Graphics.VCENTER) == Graphics.VCENTER) {
                    anchor = anchor | Graphics.VCENTER;
                    txtAnchor = anchor | Graphics.BOTTOM;
                    y = _iHeight / 2;
                    yImgOff = 0;
                    yTxtOff = g.getFont().getHeight() / 2;
                } else {
                    if ((titlePosition & Graphics.BOTTOM) == Graphics.BOTTOM) {
                        anchor = anchor | Graphics.BOTTOM;
                        txtAnchor = anchor;
                        y = _iHeight;
                        yTxtOff = -yTxtOff;
                        yImgOff = -yImgOff;
                    }
                }
            }

            if (null != titleImage) {
                int yMax = Math.min(titleImage.getHeight(), _iHeight);
                g.drawImage(titleImage, x + xImageOff, y + yImgOff, anchor);
            }

            if (null != displayTitle) {
                KCUtilities.KCDrawText(g, displayTitle, x + xTxtOff, y + yTxtOff, titleTxtOutline,
                        titleTxtFill, txtAnchor);
            }
        } else {
            if (null != displayTitle) {
                KCUtilities
                        .KCDrawText(g, displayTitle, 2, 1, titleTxtOutline, titleTxtFill,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        if (null != m_szLeft) {
            KCUtilities.KCDrawText(g, m_szLeft, 2, yPos,
                    titleTxtOutline, titleTxtFill, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (null != m_szRight) {
            KCUtilities.KCDrawText(g, m_szRight, g.getClipWidth() - 2,
                    yPos, titleTxtOutline, titleTxtFill,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (null != m_szMiddle) {
            int x = (g.getClipWidth() - g.getFont().stringWidth(m_szMiddle)) / 2;
            KCUtilities.KCDrawText(g, m_szMiddle, x, yPos,
                    _outline, _fill, Graphics.BOTTOM | Graphics.LEFT);
        }

        g.setColor(origColour);
    }

    public void SetSelectItem() {
    }

    /**
     * OnPaint This function will simply flow the drawing from the KCCanvas
     * object to here.
     */
    public void OnPaint(Graphics g, boolean _bUp, boolean _bDown, boolean _bEnabled) {
        boolean _bInternalUp = _bUp;
        boolean _bInternalDown = _bDown;
        KCMenuItem _item = null;

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // Go through the list of submenu items and try to determine
        //      if there needs to be arrows painted or not.
        g.setClip(m_x, m_iy, m_iWidth, m_ClipHeight);
        for (int i = 0; i < m_vMenuItems.size(); i++) {
            _item = (KCMenuItem) m_vMenuItems.elementAt(i);
            _item.OnPaint(g, (i == m_iSelectedItem), m_iWidth);


            // Check the co-ordinates, if any of them are not within our
            // clipping area, we have to send the painter indicators.
            if (m_bDefaultLocation) {
                if (_item.GetYLocation() < m_y) {
                    SetUpArrow();
                } else {
                    if (_item.GetYLocation() + _item.GetHeight() > (m_y + m_iHeight)) {
                        SetDownArrow();
                    }
                }
            } else {
                if (_item.GetYLocation() < m_y) {
                    SetUpArrow();
                } else {
                    if (_item.GetYLocation() + _item.GetHeight() > (m_iHeight + m_y)) {
                        SetDownArrow();
                    }
                }
            }
        }

        // Adjust the clipping back again
        g.setClip(cx, cy, cw, ch);

        // Paint the command bar buttons if necessary only.
        if (m_bCommandHandler) {
            PaintCommandSystem(g, _bEnabled);
        }

        if (m_iArrows != -1) {
            ArrowPainter.OnPaint(g, _bInternalUp, _bInternalDown, m_Bar);
        }

        if (m_oSubMenu != null) {
            m_oSubMenu.OnPaint(g, true);
        }

    }
}
