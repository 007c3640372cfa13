/*
 * Runs the account step as a polled state machine. Each handleKey call first checks the
 * PrizeClient request that state names. Once state is back at 0, it walks SCREEN_STATE from 0
 * through 1001 to 1002 (requestLogin), 1003 (phone entry) or 1004 (requestStart).
 * PrizeClient.status steers every branch: 0 moves on, a positive value shows an error page, and a
 * negative one only calls tick. Pages go into PAGE_STACK[PAGE_DEPTH] and are drawn by paint, and
 * handleKey returns false once SCREEN_STATE is 4.
 */
package garletix;

import javax.microedition.lcdui.Graphics;

public final class RegistrationScreen extends Config {
  /**
   * 0 means pages take input; 1 is set after requestLoad, 2 after requestStart, 4 after
   * requestLogin, and 3 after a successful load, which leads to SCREEN_STATE 4 on the next call.
   */
  static int state;
  static boolean hasAccount;
  /**
   * These action tokens are matched only by identity against ui.sourceItems, so each needs its own
   * new Object.
   */
  static Object continueAction;
  static Object loginAction;
  static Object newAccountAction;
  static Object guestAction;
  static Object retryAction;
  static Object exitAction;

  static {
    continueAction = new Object();
    loginAction = new Object();
    newAccountAction = new Object();
    guestAction = new Object();
    retryAction = new Object();
    exitAction = new Object();
  }

  /**
   * Returns Config.checkPendingUrl(). When that is true, screens taller than 150 get the wrapped
   * text03 hint on the page's first column, and smaller screens get no hint lines.
   */
  static boolean tick() {
    boolean needsChoices = Config.checkPendingUrl();
    if (needsChoices) {
      if (SCREEN_HEIGHT > 150) {
        setKeyHints(PAGE_STACK[PAGE_DEPTH][0]);
      } else {
        PAGE_STACK[PAGE_DEPTH][0].keys = null;
      }
    }
    return needsChoices;
  }

  /**
   * Tabs below 100 take the normal palette and return early. Tabs of 100 and above use
   * header-colored text with field text color 0. Only tab 100 also sets RETURN_TITLE.
   */
  public static void setPage(int tab) {
    Config.enterScreen(tab);
    if (tab == 100) {
      RETURN_TITLE = Strings.text01;
    }

    if (tab < 100) {
      FIELD_TEXT_COLOR = TEXT_COLOR = COLOR_NORMAL;
      ROW_COLOR = COLOR_ACCENT;
      ROW_COLOR_SELECTED = COLOR_HIGHLIGHT;
      return;
    }

    FIELD_TEXT_COLOR = 0;
    TEXT_COLOR = GameScreen.headerColor;
    ROW_COLOR = Config.COLOR_ACCENT;
    ROW_COLOR_SELECTED = Config.COLOR_HIGHLIGHT;
  }

  /**
   * Any 400–499 status shows text11, and every other status shows PrizeClient.errorText. The title
   * is configEntry39 plus the number, e.g. status 404 gives "<configEntry39> 404". SCREEN_STATE 3
   * sends the next key into the choice block, where the two rows map to retryAction and
   * exitAction.
   */
  private static void showErrorPage(int status) {
    String msg;
    if (status >= 400 && status < 500) {
      msg = Strings.text11;
    } else {
      msg = PrizeClient.errorText(status);
    }
    
    GameScreen.setSoftLabels(Strings.text02, Strings.configEntry36);
    PAGE_STACK[PAGE_DEPTH] = buildSimplePage(
      Strings.configEntry39 + " " + status,
      new String[] { msg },
      new String[] { Strings.configEntry41, Strings.text02 },
      new Object[] { RegistrationScreen.retryAction, RegistrationScreen.exitAction },
      new Object[] { null, null }
    );
    state = 0;
    SCREEN_STATE = 3;
  }

  private static void setKeyHints(UiState ui) {
    ui.keys = wrapText(Strings.text03, RegistrationScreen.CHARS_WRAP);
  }

  /**
   * When offers are enabled, no form is shown: requestLoad(null) is sent at once and state becomes
   * 1. Otherwise a digit entry form is built, with 10 and 12 passed as the length limits that the
   * labels quote.
   */
  private static void showPhoneEntry() {
    if (PromoManager.offersEnabled) {
      GameScreen.setSoftLabels(Strings.text02, "");
      PrizeClient.requestLoad(null);
      RegistrationScreen.showTitle(Strings.text04);
      setKeyHints(PAGE_STACK[PAGE_DEPTH][0]);
      state = 1;
      return;
    }
    
    GameScreen.setSoftLabels(Strings.text02, Strings.configEntry36);
    PAGE_STACK[PAGE_DEPTH] = buildFormPage(
      "Register",
      new String[] { "Enter Phone Number", "(10 to 12 digits)" },
      1, 
      DIGIT_LABELS, 
      "", 
      10, 
      12,
      new String[] { "Continue" },
      new Object[] { continueAction },
      new Object[] { null, null }
    );
    state = 0;
    SCREEN_STATE = 3;
  }

  /**
   * The per-key driver. MENU_MODE below 100 is delegated to Config.update, and code 5 exits.
   * Otherwise any pending request is resolved first, and SCREEN_STATE is acted on only while state
   * is 0.
   */
  public static boolean handleKey(int code) {
    if (MENU_MODE < 100) {
      return Config.update(code);
    }
    
    if (code == 5 && MENU_MODE >= 100) {
      GameScreen.requestExit();
      return true;
    }
    
    UiState ui;
    int sel;
    
    // A load reply of 0 sets state 3, which finishes on the following call; any other non-negative
    // status shows the error page.
    if (state == 1) {
      if (PrizeClient.status >= 0) {
        if (PrizeClient.status == 0) {
          state = 3;
        } else {
          showErrorPage(PrizeClient.status);
        }
      } else {
        tick();
      }
    } else if (state != 2) {
      if (state == 4) {
        NEEDS_REPAINT = true;
        if (PrizeClient.status == 0) {
          hasAccount = true;
          state = 0;
          // After a good login, save flag 4 goes straight to SCREEN_STATE 4; otherwise a zero
          // bling count leads to requestStart (1004) and any other count leads to phone entry
          // (1003).
          if (GameUtil.hasFlag(GameScreen.saveFlags, 4)) {
            SCREEN_STATE = 4;
          } else if (PrizeClient.getBlingCount() == 0) {
            SCREEN_STATE = 1004;
          } else {
            SCREEN_STATE = 1003;
          }
        } else if (PrizeClient.status > 0) {
          showErrorPage(PrizeClient.status);
        } else {
          tick();
        }
      } else if (state == 3) {
        state = 0;
        SCREEN_STATE = 4;
      }
    } else {
      // Start reply. Statuses of 500 and above set hasAccount, so they show the error page; a
      // lower error without an account goes to the login step 1002 instead.
      NEEDS_REPAINT = true;
      if (PrizeClient.status == 0) {
        state = 3;
      } else if (PrizeClient.status > 0) {
        state = 0;
        if (PrizeClient.status >= 500) {
          hasAccount = true;
        }
        
        if (!hasAccount) {
          SCREEN_STATE = 1002;
        } else {
          showErrorPage(PrizeClient.status);
        }
      } else {
        tick();
      }
    }
    
    // While a request is outstanding, the key is consumed and no page logic runs.
    if (state != 0) {
      return true;
    }
    
    // First entry: profileLoaded selects the mode values, then the chain below continues from 1001
    // in the same call.
    if (SCREEN_STATE == 0) {
      PAGE_DEPTH = 0;
      if (PrizeClient.profileLoaded) {
        PrizeClient.offlineMode = true;
        PrizeClient.offlineBling = 0;
        PromoManager.offersEnabled = false;
      } else {
        PrizeClient.offlineMode = false;
        PrizeClient.offlineBling = 404;
      }
      SCREEN_STATE = 1001;
    }
    
    // These are separate ifs rather than else-ifs, so a single call can go 0 → 1001 → 1002, 1003
    // or 1004 and issue the request right away.
    if (SCREEN_STATE == 1001) {
      if (PrizeClient.getBlingCount() == 0) {
        SCREEN_STATE = 1004;
      } else if (!hasAccount) {
        SCREEN_STATE = 1002;
      } else {
        SCREEN_STATE = 1003;
      }
    }
    
    if (SCREEN_STATE == 1002) {
      GameScreen.setSoftLabels(Strings.text02, "");
      RegistrationScreen.showTitle(Strings.text05);
      setKeyHints(PAGE_STACK[PAGE_DEPTH][0]);
      PrizeClient.requestLogin();
      state = 4;
      return true;
    }
    
    if (SCREEN_STATE == 1003) {
      showPhoneEntry();
    }
    
    // After 1003, showPhoneEntry has already set SCREEN_STATE to 3, so this block is skipped in
    // that call.
    if (SCREEN_STATE == 1004) {
      GameScreen.setSoftLabels(Strings.text02, "");
      RegistrationScreen.showTitle(Strings.text06);
      setKeyHints(PAGE_STACK[PAGE_DEPTH][0]);
      PrizeClient.requestStart();
      state = 2;
      return true;
    }
    
    // SCREEN_STATE 3 falls through to choice handling; 4 reports completion with false; any other
    // value keeps the screen with true.
    if (SCREEN_STATE != 3) {
      if (SCREEN_STATE != 4) {
        return true;
      }
      return false;
    }
    
    // Only code 6 selects a row; every other code goes to Config.update for navigation and typing.
    choiceBlock: {
      boolean handled = false;
      
      if (code != 6) {
        if (!handled) {
          Config.update(code);
        }
        break choiceBlock;
      }
      
      // a choice is accepted unless the input field is shorter than its minimum length
      if ((ui = PAGE_STACK[PAGE_DEPTH][PAGE_SELECTED_COL[PAGE_DEPTH]]).table != null 
          && (ui.columns == 0 || ui.hint.length() >= ui.rows)) {
        // Continue sends the typed digits in ui.hint to requestLoad and waits in state 1.
        if (ui.sourceItems[(sel = PAGE_SELECTED_ROW[PAGE_DEPTH])] == continueAction) {
          handled = true;
          PrizeClient.requestLoad(ui.hint);
          GameScreen.setSoftLabels(Strings.text02, "");
          RegistrationScreen.showTitle(Strings.text04);
          setKeyHints(PAGE_STACK[PAGE_DEPTH][0]);
          state = 1;
        } else if (ui.sourceItems[sel] == retryAction) {
          // Retry only sets 1001; the dispatch chain runs on the next handleKey call, and this key
          // also reaches Config.update because handled stays false.
          SCREEN_STATE = 1001;
        } else if (ui.sourceItems[sel] == exitAction) {
          GameScreen.requestExit();
        } else if (ui.sourceItems[sel] == loginAction
            || ui.sourceItems[sel] == newAccountAction
            || ui.sourceItems[sel] == guestAction) {
          handled = true;
          
          // Mode values: login gives offlineMode true, offlineBling 0 and offers off; new account
          // gives offlineMode false, offlineBling 404 and offers on; guest is the same as new
          // account but with offers off.
          if (ui.sourceItems[sel] == loginAction) {
            PrizeClient.offlineMode = true;
            PrizeClient.offlineBling = 0;
            PromoManager.offersEnabled = false;
          } else if (ui.sourceItems[sel] == newAccountAction) {
            PrizeClient.offlineMode = false;
            PrizeClient.offlineBling = 404;
            PromoManager.offersEnabled = true;
          } else if (ui.sourceItems[sel] == guestAction) {
            PrizeClient.offlineMode = false;
            PrizeClient.offlineBling = 404;
            PromoManager.offersEnabled = false;
          }
          
          // With zero bling, the start request is sent as in SCREEN_STATE 1004; otherwise phone
          // entry follows.
          if (PrizeClient.getBlingCount() == 0) {
            GameScreen.setSoftLabels(Strings.text02, "");
            RegistrationScreen.showTitle(Strings.text06);
            setKeyHints(PAGE_STACK[PAGE_DEPTH][0]);
            PrizeClient.requestStart();
            state = 2;
            return true;
          }
          
          showPhoneEntry();
        }
      }
      
      if (!handled) {
        Config.update(code);
      }
    }
    
    if (SCREEN_STATE == 4) {
      return false;
    }
    
    return true;
  }

  /**
   * Paints the background from a custom item, a flat color or one gradient color per scan line. It
   * then stacks labels, options, the text field, the color bar slot, the key hints and the table
   * rows down the screen using lineY. In options and keys, an empty string adds a 3-pixel gap
   * instead of a line.
   */
  private static void drawPage(Graphics g, UiState ui, int selIdx) {
    if (ScrollPanel.customPaint) {
      GameScreen.game.paintItem(g, 0, GameScreen.screenWidth, GameScreen.screenHeight, ScrollPanel.overlayTag);
    } else if (ScrollPanel.gradientColors == null) {
      g.setColor(ScrollPanel.defaultBackColor);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    } else {
      for (int i = 0; i < GameScreen.screenHeight; ++i) {
        g.setColor(ScrollPanel.gradientColors[i]);
        g.drawLine(0, i, GameScreen.screenWidth, i);
      }
    }

    int lineY = HEADER_HEIGHT + TITLE_HEIGHT + 2;
    int indentX = 19 + (GLYPH_WIDTH << 1);
    
    if (ui.labels != null) {
      String[] labels = ui.labels;
      for (int j = 0; j < labels.length; ++j) {
        drawText(g, TEXT_COLOR, CENTER_X, lineY, labels[j], 1);
        lineY += LINE_HEIGHT;
      }
      lineY += 5;
    }

    if (ui.options != null) {
      String[] options = ui.options;
      for (int j = 0; j < options.length; ++j) {
        if (options[j].length() == 0) {
          lineY += 3;
        } else {
          drawText(g, TEXT_COLOR, 19, lineY, options[j], 0);
          lineY += LINE_HEIGHT;
        }
      }
      lineY += 5;
    }

    if (ui.columns != 0) {
      lineY += drawTextField(g, lineY, ui);
      lineY += 10;
    }

    if (ui.visible) {
      lineY += 5;
      // Only the bar's y is recorded here; paint draws the bar from ui.level on every call, even
      // when the page is not redrawn.
      ui.level = lineY;
      lineY = lineY + 5;
      lineY += 5;
    }

    if (ui.keys != null) {
      lineY += 5;
      String[] keys = ui.keys;
      for (int j = 0; j < keys.length; ++j) {
        if (keys[j].length() == 0) {
          lineY += 3;
        } else {
          drawText(g, TEXT_COLOR, 19, lineY, keys[j], 0);
          lineY += LINE_HEIGHT;
        }
      }
      lineY += 5;
    }

    if (ui.table != null) {
      String[][] table = ui.table;
      for (int j = 0; j < table.length; ++j) {
        if (j == selIdx) {
          // Centres the 16-pixel arrow on the row's text, e.g. 2 lines at LINE_HEIGHT 12 give
          // (24−16)>>1 = 4, so arrowY is lineY+4.
          int arrowY = lineY + (((table[j].length * LINE_HEIGHT - 8) - 8) >> 1);
          g.setClip(9, arrowY, 8, 16);
          // The 8x16 clip starting at x=9 shows sheet columns 8–15 in the top half and, from the
          // second draw at x=−15, columns 24–31 in the bottom half.
          g.drawImage(ARROW_IMAGE, 1, arrowY, 20);
          g.drawImage(ARROW_IMAGE, -15, arrowY + 8, 20);
          // The clip is reset to the full screen rather than the caller's clip; paint restores the
          // saved clip at the end.
          g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }

        for (int k = 0; k < table[j].length; ++k) {
          int font = j == selIdx ? ROW_COLOR_SELECTED : ROW_COLOR;
          drawText(g, font, k == 0 ? 19 : indentX, lineY, table[j][k], 0);
          lineY += LINE_HEIGHT;
        }
        lineY += 2;
      }
    }
  }

  /**
   * Does a full page redraw only when one of the three repaint flags is set, then clears them all,
   * so the next frame skips the redraw unless something sets a flag again.
   */
  public static void paint(Graphics g) {
    if (MENU_MODE < 100) {
      Config.paint(g);
      return;
    }
    if (PAGE_STACK[PAGE_DEPTH] == null) {
      return;
    }
    int savedX = g.getClipX();
    int savedY = g.getClipY();
    int savedW = g.getClipWidth();
    int savedH = g.getClipHeight();

    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

    UiState ui = PAGE_STACK[PAGE_DEPTH][PAGE_SELECTED_COL[PAGE_DEPTH]];
    if (NEEDS_REPAINT || CURSOR_MOVED || SCROLL_RESET) {
      drawPage(g, ui, RegistrationScreen.PAGE_SELECTED_ROW[PAGE_DEPTH]);
    }

    if (ui.visible && ui.level > 0) {
      drawColorBar(g, ui.level, ui);
    }

    SCROLL_RESET = false;
    CURSOR_MOVED = false;
    NEEDS_REPAINT = false;

    g.setClip(savedX, savedY, savedW, savedH);
  }
}
