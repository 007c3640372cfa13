package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garletix.BitmapFont;

/**
 * A game on the garletix engine (GameScreen.game): its resources, banners, texts and the parts
 * of the engine's screens that it paints.
 */
public interface Game {

    void initGame();

    void drawBigLogo(int width, int height);

    void loadResources();

    void updateScreen();

    void notifyDialog(boolean isTopScreen, String text, boolean showOk);

    void paintItem(Graphics g, int y, int width, int height, Object item);

    void paintHeader(Graphics g, int y, int height);

    void paintOverlay(Graphics g);

    int[] getBannerIds();

    String[] getMenuLabels();

    String[] getHelpLabels();

    String[] getCreditLabels();

    String getBasePath();

    boolean paintAnimatedLogo(Graphics g, Image logo, int y);

    void paintMenuBox(Graphics g, int x, int y, String[] lines, boolean highlight, Image tex, BitmapFont font, int inData);

    int getPanelWidth(Image logo);

    int getMenuHeight(int numLines);
}
