/*
 * Manages up to 4 scene entries in a static stack, each owning a ScrollPanel that becomes the
 * current panel when the entry is entered or uncovered. push reuses the top slot, pushNext moves
 * one slot up, and pop goes back one. saveState and restoreState park and restore panels on a
 * separate 5-slot LIFO. update drives the top entry once per frame, then runs the retry dialog
 * that GameScreen.messageState tracks.
 */
package garletix;

public class SceneManager {

  public int state;
  public int frame;
  /**
   * The panel shown while this entry is current; saveState and restoreState swap it.
   */
  public ScrollPanel drawList = new ScrollPanel(GameScreen.screenHeight);
  public int mode;
  public int counter;
  public int offsetX;
  public int offsetY;
  public Object dataA;
  public Object dataB;
  public Object dataC;
  public Object dataD;
  public Object dataE;
  public int lastEvent;
  public int flags;
  /**
   * Slots are used as they are and are not created here, so pushNext needs the next slot already
   * filled.
   */
  public static SceneManager[] stack = new SceneManager[4];
  public static int stackDepth = 0;

  public static ScrollPanel[] savedLists = new ScrollPanel[5];
  public static int savedCount = 0;

  /**
   * Resets the frame counter, clears pending keys, empties the list and makes it current, in that
   * order.
   */
  static void enter(SceneManager ent) {
    ent.frame = 0;
    GameScreen.clearKeys();
    ent.drawList.reset();
    GameScreen.setCurrentPanel(ent.drawList);
  }

  public static void push(int state, Object data) {
    SceneManager ent = stack[stackDepth];
    ent.state = state;
    enter(ent);
  }

  static void pushNext(int state, Object data) {
    SceneManager ent = stack[++stackDepth];
    ent.state = state;
    enter(ent);
  }

  /**
   * Makes the uncovered entry's panel current without resetting it, so its items come back as they
   * were.
   */
  static void pop(Object result) {
    --stackDepth;
    SceneManager ent = stack[stackDepth];
    GameScreen.setCurrentPanel(ent.drawList);
  }

  /**
   * Only 5 nested saves fit; lastEvent −2 discards the old panel's last event.
   */
  public final void saveState() {
    savedLists[savedCount++] = drawList;
    drawList = new ScrollPanel(GameScreen.screenHeight);
    GameScreen.setCurrentPanel(drawList);
    GameScreen.clearKeys();
    lastEvent = -2;
  }

  public final void restoreState() {
    drawList = savedLists[--savedCount];
    GameScreen.setCurrentPanel(drawList);
    GameScreen.clearKeys();
    lastEvent = -2;
    GameScreen.suppressPaint();
  }

  /**
   * Rebuilds drawList from '|'-separated text, e.g. "A|B" gives A, a half-line space, then B.
   * Items are centred (mode 1) when centered is set, or when both texts lack '|' and itemText fits
   * ViewItem.charsPerLine. With a scroll bar, the text goes into a nested list whose height is the
   * screen height minus the bar's height.
   */
  public void buildText(String itemText, String detailText, ScrollPanel scrollBar, boolean centered) {
    String remaining = itemText;
    GameScreen.clearKeys();
    lastEvent = -2;
    drawList.reset();
    
    ScrollPanel targetList = drawList;
    int pos;
    
    if (scrollBar != null) {
      drawList.addItem(scrollBar);
      targetList = new ScrollPanel(GameScreen.screenHeight - scrollBar.getHeight());
      drawList.addItem(targetList);
    }
    
    targetList.addItem(ViewItem.separator());

    // The spacer height is half the menu font's line height.
    int lineHeight = GameScreen.menuFont.getLineHeight() >> 1;
    boolean useAutoWrap = centered ? true : false;

    if (detailText != null && detailText.indexOf('|') == -1 && itemText != null && 
        itemText.indexOf('|') == -1 && itemText.length() <= ViewItem.charsPerLine) {
      useAutoWrap = true;
    }

    if (itemText != null) {
      while ((pos = remaining.indexOf('|')) != -1) {
        targetList.addItem(ViewItem.alignedText(remaining.substring(0, pos), useAutoWrap ? 1 : 0));
        targetList.addItem(ViewItem.emptySpace(lineHeight));
        remaining = remaining.substring(pos + 1);
      }
      
      targetList.addItem(ViewItem.alignedText(remaining, useAutoWrap ? 1 : 0));
      if (detailText != null) {
        targetList.addItem(ViewItem.emptySpace(lineHeight));
      }
    }
    
    if (centered) {
      targetList.addItem(ViewItem.emptySpace(lineHeight * 2));
      targetList.addItem(ViewItem.blankLine());
    }

    remaining = detailText;
    if (remaining != null) {
      while ((pos = remaining.indexOf('|')) != -1) {
        targetList.addItem(ViewItem.textItem(remaining.substring(0, pos)));
        remaining = remaining.substring(pos + 1);
      }
      
      targetList.addItem(ViewItem.textItem(remaining));
    }

    if (itemText != null || detailText != null) {
      targetList.addItem(ViewItem.separator());
    }

    GameScreen.resumePaint();
  }

  public void buildText(String itemText, String detailText, ScrollPanel scrollBar) {
    buildText(itemText, detailText, scrollBar, false);
  }

  /**
   * Codes −1, −2 and −3 build "prefix status.|message|tail", taking the message from the current
   * PrizeClient.status and differing only in the tail string. For example, with status 503 and
   * code −3, the result is configEntry39 + " 503.|" + errorText(503) + "|" + text100. Other codes
   * map straight through errorText.
   */
  public static String getErrorMessage(int code) {
    String msg;
    if (code == -1) {
      msg = Strings.configEntry39 + " " + PrizeClient.status;
      return msg + ".|" + getErrorMessage(PrizeClient.status) + "|" + Strings.text98;
    } else if (code == -2) {
      msg = Strings.configEntry39 + " " + PrizeClient.status;
      return msg + ".|" + getErrorMessage(PrizeClient.status) + "|" + Strings.text99;
    } else if (code == -3) {
      msg = Strings.configEntry39 + " " + PrizeClient.status;
      return msg + ".|" + getErrorMessage(PrizeClient.status) + "|" + Strings.text100;
    } else {
      return PrizeClient.errorText(code);
    }
  }

  /**
   * Does nothing here; update passes the entry's state, not lastEvent.
   */
  public void onEvent(int eventType) {
  }

  static void update() {
    if (stackDepth < 0) {
      return;
    } else {
      SceneManager ent = stack[stackDepth];
      // The panel's update result is kept in lastEvent before onEvent runs.
      int evt = ent.drawList.update();
      ent.lastEvent = evt;
      ent.onEvent(ent.state);
      
      if (GameScreen.listener != null) {
        if (GameScreen.menuOpen) {
          GameScreen.listener.update();
          return;
        } else if (GameScreen.messageState != -1) {
          // messageState 0 waits on PrizeClient: 0 closes the dialog and ends the frame, a
          // positive value swaps in the error text with text101 and configEntry41 as the soft
          // labels, and a negative value calls resetGame.
          if (GameScreen.messageState == 0) {
            if (PrizeClient.status == 0) {
              GameScreen.messageState = -1;
              GameScreen.endFrame();
              return;
            } else if (PrizeClient.status > 0) {
              GameScreen.messageState = 1;
              GameScreen.setSoftLabels(Strings.text101, Strings.configEntry41);
              ent.buildText(getErrorMessage(-3), null, null);
              return;
            } else {
              GameScreen.resetGame();
              return;
            }
          } else if (GameScreen.messageState == 1) {
            // Key −1 restores the saved panel and closes the dialog. Key 1 marks status −1,
            // reopens the wait with text49 and calls refresh. Any other key leaves the dialog up.
            int key = GameScreen.consumeKey();
            if (key == -1) {
              ent.restoreState();
              GameScreen.messageState = -1;
              return;
            } else if (key == 1) {
              PrizeClient.status = -1;
              GameScreen.messageState = 0;
              ent.restoreState();
              GameScreen.showMessage(Strings.text49);
              PrizeClient.refresh();
              return;
            }
          }
        }
      }
      return;
    }
  }
}
