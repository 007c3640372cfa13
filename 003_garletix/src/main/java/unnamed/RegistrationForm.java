package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game screen as the garletix engine drives it (GameScreen.listener): started, paused,
 * ticked, given its level script and asked for its results.
 */
public interface RegistrationForm {

    void enter();

    void setPaused(boolean paused);

    boolean update();

    void paint(Graphics g);

    void unloadResources(boolean image);

    void reset();

    boolean loadImages();

    void loadQuizText();

    boolean isLoaded();

    int getResult();

    int getLevel();

    int getTotal();

    String flushLog();

    String buildStatusText();

    String[] buildTable(int[] levelTotals, int[] biddingTotals);
}
