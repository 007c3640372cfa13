/*
 * Runs the catalog as three frame-numbered state machines. onEvent sends event 0 to the start-up
 * flow, 1 to the main menu and 4 to the prize list, and each step method makes one pass per call,
 * running several frame blocks in one call when a block sets the frame a later block tests. The
 * start-up flow ends by pushing event 1, and the main menu pushes event 4, which pops back when
 * done. The flows share inherited fields (frame, mode, counter, offsetX, offsetY, lastEvent, the
 * data slots) and static panels that initialize builds once. Network steps poll
 * PrizeClient.status: 0 is success, a positive value is an error code and a negative value means
 * the request is still pending.
 */
package garletix;

import java.util.Vector;

import unnamed.RegistrationForm;

/**
 * Screen for displaying prizes in the catalog.
 */
public final class PrizeScreen extends SceneManager {

  //////////////////
  // Event Tags   //
  //////////////////

  public static final Object startTag = new Object();
  /**
   * Unique marker objects passed to GameScreen.game.paintItem: startTag once every banner has been
   * shown, languageChangeTag after a language switch; only their identity carries meaning.
   */
  public static final Object languageChangeTag = new Object();

  ///////////////
  // Resources //
  ///////////////

  public static ScrollPanel menuGroup;
  /**
   * Header panels shared by every dialog: menuGroup holds the arrow icon and a gap, and
   * contentGroup adds a spacer between them; body panels are sized to the screen height minus the
   * header height.
   */
  public static ScrollPanel contentGroup;
  public static ViewItem labelStyle;

  //////////////////
  // Control Data //
  //////////////////

  boolean pendingFlag;
  /**
   * The last text given to showText, kept so retryPending can redraw it with fresh progress lines;
   * pendingFlag holds its menu choice per instance, while this text is shared by all instances.
   */
  static String pendingText;

  /////////////
  // Members //
  /////////////

  static ScrollPanel resultGroup;
  /**
   * The language list panel and its prompt label, kept static so the selection frames can read the
   * highlighted row and retitle the prompt on every pass.
   */
  static ViewItem promptLabel;

  ///////////////
  // Factories //
  ///////////////

  /** Builds the shared panels and the screen instances. */
  public static void initialize() {
    int state;

    // Must run before any flow, because the flows add these header panels to the draw list and the
    // stack slots are filled here; push(0, null) then starts the start-up flow.
    labelStyle         = ViewItem.arrowIcon();

    menuGroup        = new ScrollPanel(-1);
    menuGroup.clearBackground();
    menuGroup.addItem(labelStyle);
    menuGroup.addItem(ViewItem.emptySpace(4));

    contentGroup        = new ScrollPanel(-1);
    contentGroup.clearBackground();
    contentGroup.addItem(labelStyle);
    contentGroup.addItem(ViewItem.spacer());
    contentGroup.addItem(ViewItem.emptySpace(4));

    // create state instances
    for (state = 0; state < stack.length; state++) {
      // One instance per stack slot, so each pushed flow keeps its own frame and data fields.
      stack[state] = new PrizeScreen();
    }

    // initialize restore state
    push(0, null);
  }

  ////////////
  // Events //
  ////////////

  /** Per-frame update */
  public final void onEvent(int event) {
    // switch to appropriate flow step
    switch (event) {
      // Event numbers match the push and pushNext arguments used by the flows: 0 start-up, 1 main
      // menu, 4 prize list; other events are ignored.
      case 0:
        stepFlow();
        return;
      case 1:
        stepResult();
        return;
      case 4:
        stepPrizeList();
        break;
      default:
        break;
    }
  }

  ///////////
  // Flows //
  ///////////

  private static String buildStatusText(boolean isLoadFailure) {
    // Builds the notice with '|' as a line break: the header is joined to the body with no
    // separator, and only for a load failure. The footer follows on its own line unless status
    // details are hidden, giving header+body+'|'+footer with both options on.
    String text = Strings.noticeBody;
    if (isLoadFailure) {
      String enViewText = Strings.noticeHeader;
      text = enViewText + text;
    }

    if (!GameScreen.hideStatusDetail) {
      text += "|" + Strings.noticeFooter;
    }

    return text;
  }

  /** Start-up flow */
  private void stepFlow() {
    // Frame 0 loads the string table and asks for a language only when none is set (languageIndex
    // -1); otherwise it skips to frame 20.
    if (frame == 0) {
      Strings.loadTable();
      if (Strings.languageIndex == -1) {
        frame = 17;
      } else {
        frame = 20;
      }
    }

    // language selection
    if (frame == 17) {
      // First-run language list: separator, prompt, gap, then one row per menuTable entry, so
      // language rows start at list position 3.
      drawList.reset();

      ScrollPanel optionsGroup;

      resultGroup = optionsGroup = new ScrollPanel(GameScreen.screenHeight - menuGroup.getHeight());

      drawList.addItem(menuGroup);
      drawList.addItem(optionsGroup);

      int index, count;

      // Starts on the first language so the prompt and soft labels have a valid row to read before
      // anything is highlighted.
      Strings.languageIndex = 0;

      int emptySpace = GameScreen.smallFont.getLineHeight() >> 1;

      optionsGroup.addItem(ViewItem.separator());

      promptLabel = ViewItem.alignedText(Strings.menuTable[Strings.languageIndex][2], 1);

      optionsGroup.addItem(promptLabel);
      optionsGroup.addItem(ViewItem.emptySpace(emptySpace));

      for (index = 0, count = Strings.menuTable.length; index < count; index++) {
        optionsGroup.addItem(ViewItem.textItem(Strings.menuTable[index][1]));
      }

      optionsGroup.addItem(ViewItem.separator());

      GameScreen.resumePaint();

      frame = 18;
    }

    if (frame == 18) {
      // A selection (lastEvent 0 or more) saves the list and asks for confirmation in the chosen
      // language. Until then each pass follows the highlight, e.g. selectedIndex 4 gives
      // languageIndex 1, and the prompt is retitled from menuTable[1][2].
      if (lastEvent >= 0) {
          saveState();

          GameScreen.setSoftLabels(Strings.menuTable[Strings.languageIndex][4], Strings.menuTable[Strings.languageIndex][3]);
          buildText(Strings.menuTable[Strings.languageIndex][5], null, PrizeScreen.menuGroup);
          frame = 19;
      } else {
          if (this.resultGroup.selectedIndex >= 3) {
              Strings.languageIndex = this.resultGroup.selectedIndex - 3;

              PrizeScreen.promptLabel.data = new String[] { Strings.menuTable[Strings.languageIndex][2] };
              PrizeScreen.promptLabel.dirty = true;
          }

          GameScreen.setSoftLabels("", Strings.menuTable[Strings.languageIndex][3]);
      }
    }

    if (frame == 19) {
      // Key 16 drops the confirmation and returns to the list; key 32 stores the choice, saves it
      // and goes on to loading in frame 20.
      if (GameScreen.isKeyPressed(16)) {
          restoreState();
          frame = 18;
      } else
      if (GameScreen.isKeyPressed(32)) {
          // Clears every bit above the low eight before the new value is OR'ed in, so no earlier
          // language value mixes with it. The value is languageIndex+1, which the language frames
          // of the main menu read back by subtracting 1.
          GameScreen.saveFlags &= 255;

          GameScreen.saveFlags |= (Strings.languageIndex + 1) << GameScreen.LANGUAGE_SHIFT;

          GameScreen.saveScores();

          restoreState();

          frame = 20;
      }
    }

    if (frame == 20) {
      // Loads the configuration and labels for the chosen language, then resets mode to 0, which
      // frame 1 uses as the index of the next banner.
      ConfigReader.init();
      Strings.loadConfig();
      Config.loadLabels();
      GameScreen.setSoftLabels(Strings.labelExit, Strings.labelOk);

      mode = 0;

      frame = 1;
    }

    if (frame == 1) {
      // Shows one banner per cycle through frames 1, 21 and 2, with mode counting the banners
      // shown: with three ids, banners 0, 1 and 2 appear in turn and the fourth visit falls
      // through to the start tag.
      int[]  banners     = GameScreen.game.getBannerIds();

      // display banners
      if (mode < banners.length) {
        drawList.reset();
        drawList.setBackColor(16777215);
        drawList.setOverlayVisible(false);
        drawList.addItem(ViewItem.separator());
        drawList.addItem(ViewItem.imageItem(Resources.loadImage(banners[mode++])));
        drawList.addItem(ViewItem.separator());
        frame = 21;
        return;
      }

      // all banners shown
      GameScreen.game.paintItem(null, 0, 0, 0, startTag);

      // Bit 16 of saveFlags records an accepted notice, so frame 3 shows the notice only until it
      // has been accepted once.
      frame = (GameUtil.hasFlag(GameScreen.saveFlags, 16))
        ? 5 : 3;
    }

    if (frame == 21) {
      // Each banner waits for a key or for the timer; keys are cleared first so a press made
      // earlier does not skip the banner.
      GameUtil.startTimer(3000);

      GameScreen.clearKeys();

      frame = 2;
    }

    // wait for input
    if (frame == 2) {
      // Key 16 on a banner exits the application; any other key, or the timer running out, moves
      // on to the next banner.
      if (GameScreen.keyState != 0 || GameUtil.isTimerExpired()) {
        if (GameScreen.isKeyPressed(16)) {
          GameScreen.clearKeys();

          GameScreen.requestExit();

          return;
        } else {
            frame = 1;
        }
      }
    }

    if (frame == 3) {
        // alert
        GameScreen.setSoftLabels(Strings.labelExit, Strings.labelOk);
        // Builds the notice with the load-failure header included.
        buildText(buildStatusText(true), null, null);
        frame = 4;
    }

    if (frame == 4) {
      // consumeKey returns 0 while nothing is pressed; -1 exits, and any other value accepts the
      // notice, sets bit 16 and saves it.
      mode = GameScreen.consumeKey();
      if (0 != mode) {
        if (-1 == mode) {
          GameScreen.requestExit();
          return;
        }
        GameScreen.saveFlags = GameUtil.addFlag(GameScreen.saveFlags, 16);
        GameScreen.saveScores();

        frame = 5;
      }
    }

    if (frame == 5) {
      // Opens registration page 100 over a blank draw list; frame 6 then feeds keys to it through
      // handleKeys.
      RegistrationScreen.setPage(100);

      GameScreen.clearKeys();
      drawList.reset();
      drawList.clearBackground();
      drawList.addItem(ViewItem.lineBreak());

      frame = 6;
    }

    if (frame == 6) {
      // When handleKeys returns false, caches are cleared. The offer view follows only if the
      // configured row is not 1 and the client has a message title; otherwise frame 13 hands over
      // to the main menu.
      if (!handleKeys()) {
        Config.clearCaches(true);
        GameScreen.clearKeys();
        if (Config.INITIAL_ROW != 1 && PrizeClient.msgTitle != null) {
          frame = 7;
        } else {
          frame = 13;
        }
      }
    }

    if (frame == 16) {
      // Reached after an order error: restores the offer list saved in frame 8 and waits for a new
      // choice there.
      restoreState();
      frame = 8;
    }

    // display banner and offers
    if (frame == 7) {
      // Builds the offer view under contentGroup: title, icon from the url, message text, then a
      // row labelled with the OK text followed by one row per offer. lastEvent -2 marks that no
      // row has been chosen yet.
      GameScreen.clearKeys();

      this.lastEvent = -2;

      drawList.reset();
      drawList.addItem(contentGroup);

      ScrollPanel unregisteredBanner = new ScrollPanel(GameScreen.screenHeight -
        contentGroup.getHeight());

      drawList.addItem(unregisteredBanner);

      unregisteredBanner.addItem(ViewItem.separator());

      int emptySpace = GameScreen.smallFont.getLineHeight() >> 1;

      // A gap follows a section only when a later section exists; a title with offers but no url
      // or text gets exactly one gap before the rows.
      if (PrizeClient.msgTitle != null) {
        unregisteredBanner.addItem(ViewItem.alignedText(
          PrizeClient.msgTitle,
          1));
        if (PrizeClient.offerCount > 0 || PrizeClient.msgText != null || PrizeClient.url != null) {
          unregisteredBanner.addItem(ViewItem.emptySpace(emptySpace));
        }
      }
      if (PrizeClient.url != null) {
        unregisteredBanner.addItem(ViewItem.blinkItem(
          PrizeClient.url,
          PrizeClient.iconSize,
          PrizeClient.iconSize));

        if (PrizeClient.offerCount > 0 || PrizeClient.msgText != null) {
          unregisteredBanner.addItem(ViewItem.emptySpace(emptySpace));
        }
      }
      if (PrizeClient.msgText != null) {
        unregisteredBanner.addItem(ViewItem.alignedText(
          PrizeClient.msgText,
          1));
        if (PrizeClient.offerCount > 0) {
          unregisteredBanner.addItem(ViewItem.emptySpace(emptySpace));
        }
      }

      // The first row (lastEvent 0) skips the offers; offer n is row n+1, which frame 8 maps back
      // with offsetY = lastEvent - 1.
      if (PrizeClient.offerCount > 0) {
        // string entry list
        unregisteredBanner.addItem(ViewItem.textItem(Strings.labelOk));

        for (int index = 0; index < PrizeClient.offerCount; index++) {
          unregisteredBanner.addItem(ViewItem.textItem(
            PrizeClient.offers[index][1]));
        }
      }

      unregisteredBanner.addItem(ViewItem.separator());

      GameScreen.resumePaint();

      frame = 8;
    }

    if (frame == 8) {

        // Without offers the only action is the right soft label, and a consumeKey result of 1
        // leaves for the main menu.
        if (PrizeClient.offerCount == 0) {
            GameScreen.setSoftLabels("", Strings.labelOk);
        } else {
            // alert
            GameScreen.setSoftLabels(Strings.labelOk, Strings.labelSelect);
        }

        if (0 == PrizeClient.offerCount) {
            mode = GameScreen.consumeKey();
            if (1 == mode) {
                frame = 13;
            }
        } else {
            // Back or row 0 leave. Any other row picks offer lastEvent-1 and saves the list first,
            // so a cancelled confirmation or a failed order can restore it.
            if (-1 == this.lastEvent) {
            frame = 13;
            } else if (0 <= this.lastEvent) {
                if (0 == this.lastEvent) {
                    frame = 13;
                } else {
                    this.offsetY = this.lastEvent - 1;

                    saveState();
                    // Column 2 of an offer decides whether to confirm: null, empty or starting
                    // with '0' orders at once; otherwise the name, price text and column 8 are
                    // shown with the confirm options.
                    String confirmBuy = PrizeClient.offers[offsetY][2];
                    if (null == confirmBuy || 0 == confirmBuy.length() || '0' == confirmBuy.charAt(0)) {
                        GameScreen.setSoftLabels("", "");
                        showText(false, Strings.textLoading, true);
                        frame = 10;
                        return;
                    } else {
                        // alert
                        GameScreen.setSoftLabels(Strings.labelBack, Strings.labelSelect);
                        buildText(PrizeClient.offers[offsetY][1] + Strings.offerPriceText + " " + PrizeClient.offers[offsetY][8], Strings.confirmOptions, contentGroup);
                        frame = 9;
                    }
                }
            }
        }
    }

    if (frame == 9) {
      // Back or choice 0 restore the offer list; choice 1 orders, and returning ends this pass so
      // the order is sent on the next call.
      if (-1 == this.lastEvent || 0 == this.lastEvent) {
          restoreState();
          frame = 8;
      } else if (1 == this.lastEvent) {
        GameScreen.setSoftLabels("", "");

        showText(false, Strings.textLoading, true);

        frame = 10;

        return;
      }
    }

    // send an order
    if (frame == 10) {
      // Sends the order for offer offsetY; frame 11 then polls the status on each call.
      PrizeClient.purchaseOffer(offsetY);

      frame = 11;
    }

    if (frame == 11) {
      // Status 0 shows the server's result message and waits in frame 12, and a positive status
      // shows an error. A negative status keeps polling while retryPending refreshes the progress
      // text.
      if (PrizeClient.status == 0) {
          GameScreen.setSoftLabels("", Strings.labelSelect);

          buildText(PrizeClient.resultMessage, Strings.labelOk, PrizeScreen.menuGroup);

          frame = 12;
      } else if (PrizeClient.status > 0) {
        // An offer whose column 3 is "2" turns a 408 into code 10000, which showError prints as
        // 408 with the timeout text, and gets no retry. Other offers can retry through frame 15,
        // and back returns to frame 16 in both cases.
        boolean isPrizeVoucher = PrizeClient.offers[offsetY][3].trim().equals("2");

        int error = PrizeClient.status;
        if (isPrizeVoucher && PrizeClient.status == 408) {
          error = 10000;
        }

        showError(error,
          16,
          false,
          isPrizeVoucher ? -1 : 15);
        frame = 14;
      } else {
        retryPending();
      }
    }

    // query pending request state
    if (frame == 15) {

      // Retry: status is set to -1 (pending) before refresh, so frame 11 does not act on the old
      // error code.
      GameScreen.setSoftLabels("", "");

      PrizeClient.status = -1;
      PrizeClient.refresh();
      showText(false, Strings.textLoading, true);
      frame = 11;
    } else
    // wait for input
    if (frame == 14) {
      // Back (-1) goes to the return frame in counter; a result of 1 retries only when a retry
      // frame was stored in offsetX.
      int input = GameScreen.consumeKey();

      if (input == -1) {
        frame = counter;
      } else if (input == 1) {
        if (offsetX != -1) {
          frame = offsetX;
        }
      }
    }

    if (frame == 12) {
      // Waits for any event other than none (-2) or back (-1) on the result message, then restores
      // the offer state saved in frame 8 and leaves.
      if (this.lastEvent == -2 || this.lastEvent == -1) {
      } else {
          restoreState();
          frame = 13;
      }
    }

    // quit
    if (frame == 13) {
      // cleanup
      System.gc();

      // Frame 13 ends start-up: sound handling is switched back on and the main menu flow (event
      // 1) is pushed.
      GameScreen.handleSoundKey(true);

      // push state
      push(1, null);

      return;
    }
  }

  /**
   * Maps pressed key bits to the registration screen's input codes one bit at a time, so only the
   * first match counts. With none of the listed keys pressed, the value from keyBitIndex becomes
   * 100 plus that index, and the input stays 0 if it is -1. Keys are cleared after reading, and
   * callers treat a false result from RegistrationScreen.handleKey as the end of the registration
   * view.
   */
  public static boolean handleKeys() {
    // reset key pad state
    int input = 0;

    // map key pad state
    if (GameScreen.isKeyPressed(4)) {
      input = 3;
    } else if (GameScreen.isKeyPressed(8)) {
      input = 4;
    } else if (GameScreen.isKeyPressed(1)) {
      input = 1;
    } else if (GameScreen.isKeyPressed(2)) {
      input = 2;
    } else if (GameScreen.isKeyPressed(131072)) {
        input = 8;
    } else if (GameScreen.isKeyPressed(32)) {
        input = 6;
    } else if (GameScreen.isKeyPressed(16)) {
        input = 5;
    } else if (GameScreen.isKeyPressed(262144)) {
        input = 7;
    } else {
        int touch = GameScreen.keyBitIndex();
        if (touch != -1) {
            input = 100 + touch;
        }
    }

    // consume key pad state
    GameScreen.clearKeys();

    return RegistrationScreen.handleKey(input);
  }

  /** Catalog main menu flow */
  private void stepResult() {
    // Frame 1 shows the main menu; frame 2 reads the chosen row.
    if (frame == 0) {
      frame = 1;
    }

    if (frame == 1) {
      // alert
      buildText(null, Strings.mainMenuItems, PrizeScreen.contentGroup);

      frame = 2;
    }

    // wait for input
    if (frame == 2) {

      GameScreen.setSoftLabels(Strings.labelExit, Strings.labelSelect);

      // Row 7 and back ask to quit, 0 plays (frame 18), 1 and 4 open registration pages 0 and 1,
      // and 2 pushes the prize list. Row 3 shows help, 5 opens settings with the first row
      // preselected (mode 0) and 6 opens the more menu.
      switch (lastEvent) {
      // quit catalog
      case -1:
      case 7:
        saveState();
        buildText(Strings.quitQuestion, Strings.yesNoOptions, menuGroup);

        // alert
        GameScreen.setSoftLabels(
          Strings.labelBack,
          Strings.labelSelect);

        frame = 12;

        break;

      case 0:
        Config.clearCaches(true);
        frame = 18;
        break;

      case 1:
        GameScreen.handleSoundKey(false);
        GameScreen.listener.unloadResources(true);
        RegistrationScreen.setPage(0);
        frame = 8;
        break;

      // prize list
      case 2:
        pushNext(4, null);
        return;

      case 3:
        showOptions(GameScreen.game.getHelpLabels(), 2, true);
        frame = 34;
        break;

      case 4:
        GameScreen.handleSoundKey(false);
        GameScreen.listener.unloadResources(true);
        RegistrationScreen.setPage(1);
        frame = 8;
        break;

      // settings
      case 5:
        saveState();
        mode = 0;
        frame = 27;
        break;

      case 6:
        frame = 29;
        break;

      default:
        break;
      }

    }

    if (frame == 18) {
      // Playing needs tokens. With some, resources are released, offers are fetched and frame 19
      // polls, after showText(true, ...) has saved the menu state. With none, the no-prizes
      // question offers the prize list instead.
      if (PrizeClient.tokens > 0) {
        GameScreen.handleSoundKey(false);
        showText(true, Strings.textLoading, true);
        GameScreen.setSoftLabels("", "");
        GameScreen.listener.unloadResources(false);
        PrizeClient.fetchOffers();
        GameScreen.listener.reset();
        frame = 19;
      } else {
        saveState();
        frame = 31;
      }
    }

    if (frame == 31) {
      GameScreen.setSoftLabels(Strings.labelBack, Strings.labelSelect);
      buildText(Strings.noPrizesQuestion, Strings.yesNoOptions, menuGroup);
      // lastEvent -2 keeps frame 32 from acting on the event that opened the question.
      lastEvent = -2;
      frame = 32;
    }

    if (frame == 32) {
      // Yes (0) restores the menu and pushes the prize list; frame 2 is set first so the menu is
      // active again when that flow pops.
      switch (lastEvent) {
      case -1:
      case 1:
        restoreState();
        frame = 2;
        break;
      case 0:
        restoreState();
        frame = 2;
        pushNext(4, null);
        return;
      default:
        break;
      }
    }

    if (frame == 19) {
      // Status 0 starts loading images, and 601 shows the no-prizes question. Other positive codes
      // show an error with retry frame 39 and return frame 1, and a negative status keeps polling.
      if (PrizeClient.status >= 0) {
        if (PrizeClient.status == 0) {
          showText(false, Strings.textProcessing, true);
          // loadImages returning true means more remain, so frame 41 calls it again on later
          // passes until it returns false, then loads the quiz text.
          if (GameScreen.listener.loadImages()) {
            frame = 41;
            return;
          }
          GameScreen.listener.loadQuizText();
          frame = 33;
        } else if (PrizeClient.status == 601) {
          frame = 31;
        } else {
          showError(PrizeClient.status, 1, true, 39);
          frame = 35;
        }
      } else {
        retryPending();
      }
    }

    if (frame == 41 && !GameScreen.listener.loadImages()) {
      GameScreen.listener.loadQuizText();
      frame = 33;
    }

    if (frame == 39) {
      // Retry after a fetch error: status is reset to pending, the request is refreshed and
      // polling resumes in frame 19.
      PrizeClient.status = -1;
      PrizeClient.refresh();
      showText(false, Strings.textLoading, true);
      GameScreen.setSoftLabels("", "");
      frame = 19;
    }

    // wait for input
    int key;
    // Shared error wait: retry goes to offsetX, otherwise to the return frame in counter. For
    // counter 1, the second restoreState also undoes the state saved by showText in frame 18 after
    // the one saved by showError, so frame 1 rebuilds the main menu.
    if (frame == 35 && (key = GameScreen.consumeKey()) != 0) {
      restoreState();
      GameScreen.clearKeys();
      if (key != -1 && offsetX != -1) {
        frame = offsetX;
      } else {
        if (counter == 1) {
          restoreState();
        }
        frame = counter;
      }
    }

    // Once the quiz text is loaded, the listener becomes the only draw item, and frame 3 waits for
    // lastEvent -1, which ends the game view.
    if (frame == 33 && GameScreen.listener.isLoaded()) {
      lastEvent = -2;
      GameScreen.clearKeys();
      drawList.reset();
      drawList.clearBackground();
      drawList.addItem(ViewItem.customItem(GameScreen.listener));
      GameScreen.resumePaint();
      frame = 3;
    }

    if (frame == 3 && lastEvent == -1) {
      int formStatus;
      // Result 4 with a level above 0 and result 3 show the messages for codes -2 and -1 and
      // return to the menu. Any other result first saves the score when the configured row is 2,
      // or goes straight to the result (frame 6).
      if ((formStatus = GameScreen.listener.getResult()) == 4 && GameScreen.listener.getLevel() > 0) {
        showError(-2, 2, false, -1);
        frame = 35;
      } else if (formStatus == 3) {
        showError(-1, 2, false, -1);
        frame = 35;
      } else {
        if (Config.INITIAL_ROW == 2) {
          // Returning after showMessage ends this pass, so saving and the upload start on the next
          // call in frame 4.
          GameScreen.showMessage(Strings.textSaving);
          frame = 4;
          return;
        }
        frame = 6;
      }
    }

    if (frame == 4) {
      RegistrationForm form = GameScreen.listener;
      String log = form.flushLog(); // flushing empties it: the score row and the server get the same log
      if (GameScreen.addScore(form.getTotal(), form.getLevel(), log)) {
        GameScreen.saveScores();
      }
      // The server gets the same total, level and flushed log as the local score row, and frame 5
      // polls the reply.
      PrizeClient.requestPage(form.getTotal(), form.getLevel(), log);
      frame = 5;
    }

    if (frame == 5) {
      // Success and a server error both end the frame through endFrame; an error offers a retry
      // through frame 40 and returns to frame 16. While the status is negative, resetGame runs on
      // each pass.
      if (PrizeClient.status == 0) {
        GameScreen.endFrame();
        frame = PrizeClient.status == 0 ? 6 : 16;
      } else if (PrizeClient.status > 0) {
        GameScreen.endFrame();
        showError(-2, 16, true, 40);
        frame = 35;
      } else {
        GameScreen.resetGame();
      }
    }

    // Retry of the score upload: status is reset to pending and refresh is called before polling
    // again in frame 5.
    if (frame == 40) {
      GameScreen.setSoftLabels("", "");
      PrizeClient.status = -1;
      PrizeClient.refresh();
      GameScreen.showMessage(Strings.textSaving);
      frame = 5;
    }

    if (frame == 6) {
      // A level above 0 shows the points message first and frame 7 waits for any key; level 0 goes
      // straight to the result view.
      if (GameScreen.listener.getLevel() > 0) {
        GameScreen.setSoftLabels("", Strings.labelOk);
        buildText(Strings.pointsMessage, null, menuGroup);
        frame = 7;
      } else {
        frame = 16;
      }
    }

    if (frame == 7 && GameScreen.consumeKey() != 0) {
      frame = 16;
    }

    if (frame == 16) {
      GameScreen.setSoftLabels(Strings.labelBack, Strings.labelSelect);
      // Shows the listener's status text after a successful upload and the -2 error text
      // otherwise. Among the result options, 0 plays again, 1 opens registration page 2, and back
      // or 2 return to the main menu.
      buildText(PrizeClient.status == 0 ? GameScreen.listener.buildStatusText() : getErrorMessage(-2), Strings.resultOptions, contentGroup);
      GameScreen.handleSoundKey(true);
      frame = 17;
    }

    if (frame == 17) {
      switch (lastEvent) {
      case -1:
      case 2:
        restoreState();
        frame = 2;
        break;
      case 0:
        restoreState();
        frame = 18;
        break;
      case 1:
        GameScreen.handleSoundKey(false);
        GameScreen.listener.unloadResources(true);
        RegistrationScreen.setPage(2);
        frame = 10;
        break;
      default:
        break;
      }
    }

    if (frame == 12) {
      // Quit confirmation: 0 exits, while back or 1 restore the main menu.
      switch (lastEvent) {
      case -1:
      case 1:
        restoreState();
        frame = 2;
        break;
      case 0:
        showText(false, Strings.textExiting, true);
        GameScreen.requestExit();
        break;
      default:
        break;
      }
    }

    // Frames 8 and 10 open the registration page chosen earlier, with the status bar hidden, until
    // handleKeys returns false.
    if (frame == 8 || frame == 10) {
      saveState();
      GameScreen.setShowBar(false);
      drawList.reset();
      drawList.clearBackground();
      drawList.addItem(ViewItem.lineBreak());
      GameScreen.clearKeys();
      frame = frame == 8 ? 9 : 11;
    }

    if ((frame == 9 || frame == 11) && !handleKeys()) {
      Config.clearCaches(false);
      restoreState();
      GameScreen.setShowBar(true);
      // Frame 9 maps to the main menu (2) and frame 11 to the result options (17), after undoing
      // the saveState above and showing the status bar again.
      frame = frame == 9 ? 2 : 17;
    }

    // settings menu
    if (frame == 27) {
      GameScreen.setSoftLabels(Strings.labelBack, Strings.labelSelect);
      // The notification row exists only while bit 32 is set; the rows show on or off from bits 2
      // (sound), 1 (vibration) and 64 (notification).
      String notificationItem = GameUtil.hasFlag(GameScreen.saveFlags, 32)
        ? Strings.notificationLabel + ": " + (GameUtil.hasFlag(GameScreen.saveFlags, 64) ? Strings.onText : Strings.offText) + "|"
        : "";
      buildText(null,
        Strings.soundLabel + ": " + (GameUtil.hasFlag(GameScreen.saveFlags, 2) ? Strings.onText : Strings.offText) + "|"
          + Strings.vibrationLabel + ": " + (GameUtil.hasFlag(GameScreen.saveFlags, 1) ? Strings.onText : Strings.offText) + "|"
          + notificationItem
          + Strings.menuTable[Strings.languageIndex][1] + "|" + Strings.labelBack,
        menuGroup);
      // mode holds the row to preselect on return, so row n is reached by n scroll steps: sound
      // returns with 0, vibration 1, notification 2, language 3 or 2.
      while (mode > 0) {
        drawList.scroll(true);
        mode--;
      }
      frame = 28;
    }

    if (frame == 28) {
      // Without the notification row, rows from index 2 shift up by one so a single numbering
      // serves both layouts: the language row 2 becomes 3 and Back 3 becomes 4.
      if (lastEvent >= 2 && !GameUtil.hasFlag(GameScreen.saveFlags, 32)) {
        lastEvent ++;
      }
      // Row 0 opens sound, 1 vibration, 2 notification and 3 language; 4 or back restore the main
      // menu.
      switch (lastEvent) {
      case -1:
      case 4:
        restoreState();
        frame = 2;
        break;
      case 0:
        frame = 20;
        break;
      case 1:
        frame = 13;
        break;
      case 2:
        frame = 22;
        break;
      case 3:
        frame = 24;
        break;
      default:
        break;
      }
    }

    if (frame == 29) {
        // The scores entry appears before Back only when the configured row is 2.
        saveState();
        buildText(null,
          Strings.moreMenuItems
            + (Config.INITIAL_ROW == 2 ? "|" + Strings.scoresTitle : "")
            + "|" + Strings.labelBack,
          PrizeScreen.menuGroup);
        frame = 30;
    }

    if (frame == 30) {
        GameScreen.setSoftLabels(Strings.labelBack, Strings.labelSelect);

        // Without the scores entry, row 3 is Back, so it is remapped to 4.
        if (lastEvent == 3 && Config.INITIAL_ROW != 2) {
            lastEvent = 4;
        }

        switch (lastEvent) {
        case -1:
        case 4:
          restoreState();
          frame = 2;
          break;
        case 0:
          GameScreen.setSoftLabels(Strings.labelBack, "");
          saveState();
          // The info text returns here through frame 34, which jumps to mode 30.
          buildText(Strings.infoText, null, PrizeScreen.menuGroup);
          mode = 30;
          frame = 34;
          break;
        case 1:
          showOptions(GameScreen.game.getMenuLabels(), 30, true);
          frame = 34;
          break;
        case 2:
          showOptions(GameScreen.game.getCreditLabels(), 30, true);
          frame = 34;
          break;
        case 3:
          saveState();
          frame = 36;
          break;
        default:
          break;
        }
    }

    // Shared back handling for help, info, menu and credit texts: back restores the state and
    // jumps to the frame held in mode (2 from the main menu, 30 from the more menu).
    if (frame == 34
            && GameScreen.consumeKey() == -1) {
        restoreState();
        frame = mode;
    }

    if (frame == 36) {

            // Builds the score table as a title, a line-height gap and one centred row per entry;
            // the right soft label offers clearing only while scores exist.
            String[] optionString = GameScreen.listener.buildTable(GameScreen.scoreValues, GameScreen.scoreDetails);

            GameScreen.clearKeys();
            lastEvent = -2;

            drawList.reset();
            Object loadFlags = null;
            drawList.addItem(menuGroup);
            ScrollPanel scrollPanel = new ScrollPanel(GameScreen.screenHeight - menuGroup.getHeight());
            drawList.addItem(scrollPanel);
            scrollPanel.addItem(ViewItem.separator());

            scrollPanel.addItem(ViewItem.alignedText(Strings.scoresTitle, 1));
            scrollPanel.addItem(ViewItem.emptySpace(Config.LINE_HEIGHT));

            for (int i = 0; i < optionString.length; i++) {
                scrollPanel.addItem(ViewItem.alignedText(optionString[i], 1));
            }

            scrollPanel.addItem(ViewItem.separator());
            GameScreen.setSoftLabels(Strings.labelBack, GameScreen.countScores() > 0 ? Strings.labelClear : "");

            GameScreen.resumePaint();
            frame = 37;
    }

    if (frame == 37) {
        int input = GameScreen.consumeKey();
        // A result of 1 asks to clear only when scores exist; back restores the more menu in frame
        // 30.
        if (0 != input) {
            if (1 == input && GameScreen.countScores() > 0) {
                buildText(Strings.clearScoresQuestion, Strings.confirmOptions, PrizeScreen.menuGroup);
                GameScreen.setSoftLabels(Strings.labelBack, Strings.labelSelect);
                frame = 38;
            } else if (-1 == input) {
                restoreState();
                frame = 30;
            }
        }
    }

    if (frame == 38) {
        // Confirming (1) clears and saves the scores; both answers then rebuild the table in frame
        // 36 with the new count.
        switch (lastEvent) {
        case -1:
        case 0:
            frame = 36;
            break;
        case 1:
            GameScreen.clearScores();
            GameScreen.saveScores();
            frame = 36;
            break;
        default:
            break;
        }
    }

    if (frame == 13) {
      saveState();
      // index 1 means vibration is on and picks the enabled texts and option lists; choosing 0 in
      // frame 14 toggles bit 1 and saves.
      int index = GameUtil.hasFlag(GameScreen.saveFlags, 1) ? 1 : 0;
      buildText(
        Strings.vibrationQuestion +
          (index == 1 ? Strings.enabledText : Strings.disabledText) +
          (index == 1 ? Strings.enabledSuffix : Strings.disabledSuffix),
        (index == 1 ? Strings.vibrationOnOptions : Strings.vibrationOffOptions) +
          (index == 1 ? Strings.vibrationOnOptionsTail : Strings.vibrationOffOptionsTail),
        PrizeScreen.menuGroup);
      frame = 14;
    }

    if (frame == 14) {
      // select option
      if (lastEvent == 0) {
        GameScreen.saveFlags = GameUtil.toggleFlag(
          GameScreen.saveFlags,
          1);

        GameScreen.saveScores();
      }

      // next step
      if (lastEvent != -2) {
        // Any answer, including back, restores the settings menu with the vibration row (1)
        // preselected.
        restoreState();
        mode = 1;
        frame = 27;
      }
    }

    if (frame == 20) {
      saveState();
      // Same dialog for bit 2; after a toggle, handleSoundKey receives the new on or off state, so
      // the sound follows the setting at once.
      int index = GameUtil.hasFlag(GameScreen.saveFlags, 2) ? 1 : 0;
      buildText(
        Strings.soundQuestion +
          (index == 1 ? Strings.enabledText : Strings.disabledText) +
          (index == 1 ? Strings.enabledSuffix : Strings.disabledSuffix),
        (index == 1 ? Strings.soundOnOptions : Strings.soundOffOptions) +
          (index == 1 ? Strings.soundOnOptionsTail : Strings.soundOffOptionsTail),
        PrizeScreen.menuGroup);
      frame = 21;
    }

    if (frame == 21) {
      // select option
      if (lastEvent == 0) {
        GameScreen.saveFlags = GameUtil.toggleFlag(
          GameScreen.saveFlags,
          2);

        GameScreen.saveScores();

        GameScreen.handleSoundKey(GameUtil.hasFlag(GameScreen.saveFlags, 2));
      }

      // next step
      if (lastEvent != -2) {
        // Returns with the sound row (0) preselected.
        restoreState();
        mode = 0;
        frame = 27;
      }
    }

    if (frame == 22) {
      saveState();
      // Notification dialog for bit 64; the return preselects row 2, the notification row's
      // position when it is shown.
      int index = GameUtil.hasFlag(GameScreen.saveFlags, 64) ? 1 : 0;
      buildText(
        Strings.notificationQuestion +
          (index == 1 ? Strings.enabledText : Strings.disabledText) +
          (index == 1 ? Strings.enabledSuffix : Strings.disabledSuffix),
        (index == 1 ? Strings.notificationOnOptions : Strings.notificationOffOptions) +
          (index == 1 ? Strings.notificationOnOptionsTail : Strings.notificationOffOptionsTail),
        PrizeScreen.menuGroup);
      frame = 23;
    }

    if (frame == 23) {
      // select option
      if (lastEvent == 0) {
        GameScreen.saveFlags = GameUtil.toggleFlag(
          GameScreen.saveFlags,
          64);

        GameScreen.saveScores();
      }

      // next step
      if (lastEvent != -2) {
        restoreState();
        mode = 2;
        frame = 27;
      }
    }

    // language selection
    if (frame == 24) {
        // Same list layout as the first-run flow, with rows from position 3. The current language
        // is preselected by scrolling languageIndex steps, and counter keeps it so back can undo
        // the live preview.
        saveState();

        drawList.reset();
        ScrollPanel languageTitle;
        // sub menu
        resultGroup = languageTitle = new ScrollPanel(GameScreen.screenHeight - menuGroup.getHeight());
        drawList.addItem(menuGroup);
        drawList.addItem(languageTitle);

        int emptySpace = GameScreen.smallFont.getLineHeight() >> 1;

        languageTitle.addItem(ViewItem.separator());

        promptLabel = ViewItem.alignedText(Strings.menuTable[Strings.languageIndex][2], 1);

        languageTitle.addItem(promptLabel);
        languageTitle.addItem(ViewItem.emptySpace(emptySpace));

        for (int index = 0, max = Strings.menuTable.length; index < max; index++) {
                languageTitle.addItem(ViewItem.textItem(Strings.menuTable[index][1]));
        }

        languageTitle.addItem(ViewItem.separator());

        // preselect the current language
        for (int index = 0; index < Strings.languageIndex; index++) {
            languageTitle.scroll(true);
        }

        GameScreen.resumePaint();
        counter = Strings.languageIndex;
        frame = 25;
    }

    if (frame == 25) {
        // Back restores the old index and the settings menu, preselecting the language row: 3 with
        // the notification row, 2 without. A selection saves state and shows the applying text,
        // and the work happens on the next call in frame 26.
        if (this.lastEvent == -1) {
            Strings.languageIndex = counter;
            restoreState();
            mode = GameUtil.hasFlag(GameScreen.saveFlags, 32) ? 3 : 2;
            frame = 27;
        } else if (this.lastEvent >= 0) {
            saveState();
            GameScreen.setSoftLabels("", "");
            showText(false, Strings.textApplying, true);
            frame = 26;
            return;
        } else {
            // languages
            if (resultGroup.selectedIndex >= 3) {
                // Live preview: the highlighted row sets languageIndex (selectedIndex 5 gives 2),
                // and the prompt and soft labels switch to that language.
                Strings.languageIndex = resultGroup.selectedIndex - 3;

                promptLabel.data = new String[] { Strings.menuTable[Strings.languageIndex][2] };
                promptLabel.dirty = true;
            }

            GameScreen.setSoftLabels(Strings.menuTable[Strings.languageIndex][4], Strings.menuTable[Strings.languageIndex][3]);
        }
    }

    // save language
    if (frame == 26) {
        // Stores languageIndex+1 in the language bits. The openBuffer call below reads it back as
        // ((flags >> LANGUAGE_SHIFT) & 0xff) - 1, so index 2 is stored as 3 and read as 2.
        GameScreen.saveFlags &= 255;
        GameScreen.saveFlags |= (Strings.languageIndex + 1) << GameScreen.LANGUAGE_SHIFT;
        GameScreen.saveScores();

        // Resets the client config and reopens the text buffer for the new language before the
        // config and labels are reloaded from it.
        PrizeClient.resetConfig();

        ConfigReader.openBuffer(Resources.TEXT, ((GameScreen.saveFlags >> GameScreen.LANGUAGE_SHIFT) & 0xff) - 1);

        ConfigReader.init();
        Strings.loadConfig();
        Config.loadLabels();

        GameScreen.game.paintItem(null, 0, 0, 0, languageChangeTag);

        // Three restores match the three saves on this path (entering settings from the main menu,
        // opening the list in frame 24, the selection in frame 25), so frame 1 rebuilds the main
        // menu in the new language.
        restoreState();
        restoreState();
        restoreState();
        frame = 1;
    }
  }

  /** Prize list flow */
  private void stepPrizeList() {
    // Fetches the prize menu, lists its entries with a description box, confirms and spends tokens
    // on the chosen entry; offsetY keeps the token count from entry so the number of new prizes
    // can be reported.
    Vector prizeTitles;
    Vector prizeDescriptions;
    Vector prizeListIds;

    if (frame == 0) {

      GameScreen.setSoftLabels("", "");
      showText(false, Strings.textLoading, true);

      // remember the prize count to report new prizes later
      offsetY = PrizeClient.tokens;

      // Returning after the loading text leaves the menu request for the next call.
      frame = 1;
      return;
    }

    if (frame == 1) {
      PrizeClient.requestMenu();
      frame = 2;
    }

    if (frame == 2) {
      // query list;  proceed when ready
      if (PrizeClient.status == 0) {

        // initialize prize item list
        prizeTitles = new Vector();
        prizeDescriptions = new Vector();
        prizeListIds = new Vector();

        // menuData holds "numoff" as the entry count and each entry under its number. Entries
        // without a name are skipped, so list positions can differ from entry numbers: with numoff
        // 3 and no entry "2", positions 0 and 1 hold entries 1 and 3.
        String text = (String)PrizeClient.menuData.get("numoff");

        int numoffs = Integer.parseInt(text);

        for (int i = 1; i <= numoffs; i++) {
            text = String.valueOf(i);
            String offerName = (String) PrizeClient.menuData.get(text);
            String offerDescription = (String) PrizeClient.menuData.get("msmsmsg"+i);

            if (offerName != null) {
                prizeTitles.addElement(PrizeClient.decodeEscapes(offerName));
                prizeDescriptions.addElement(new Integer(i));
                // Blank or missing descriptions are stored as null so that the default hint is
                // shown instead.
                prizeListIds.addElement((offerDescription == null || (offerDescription.trim().length() <= 0)) ? null : offerDescription);
            }
        }

        // share list
        this.dataA = prizeTitles;
        // dataA keeps the titles, dataB the entry numbers as Integer and dataC the descriptions;
        // later frames read them back by these roles.
        this.dataB = prizeDescriptions;
        this.dataC = prizeListIds;

        // alert
        GameScreen.setSoftLabels(Strings.labelBack, Strings.labelSelect);

        frame = 3;
      }

      // alert and return on error
      else if (PrizeClient.status > 0) {

        // Errors wait in frame 9 and return to frame 8, which pops back; no retry frame is given.
        showError(PrizeClient.status, 8, false, -1);
        frame = 9;
      }

      // query pending request state
      else {
        retryPending();
      }
    }

    // wait for network error
    if (frame == 9) {
      // wait for input
      int input = GameScreen.consumeKey();
      if (input != 0) {
        // Without a retry frame any key returns to counter; otherwise back goes to counter and
        // other keys go to the retry frame.
        if (offsetX == -1) {
          frame = counter;
        } else {
          frame = (input == -1) ? counter : offsetX;
        }
      }
    }

    // switch to offer selection
    if (frame == 3) {
      // dataA gives the titles and dataC the descriptions.
      prizeTitles = (Vector)dataA;
      prizeDescriptions = (Vector)dataC;

      GameScreen.clearKeys();

      this.lastEvent = -2;

      // display prize entry list
      drawList.reset();
      drawList.addItem(menuGroup);
      // Rows are a separator, the description box, a gap, one row per title and a Back row, so
      // title n sits at position n+3 and Back's choice index equals the title count.
      ScrollPanel listGroup = new ScrollPanel(GameScreen.screenHeight - menuGroup.getHeight());
      drawList.addItem(listGroup);

      listGroup.addItem(ViewItem.separator());

      int helpFontHeight = GameScreen.smallFont.getLineHeight();
      int emptySpace = helpFontHeight >> 1;

      // description
      ScrollPanel scrollPanel = new ScrollPanel(helpFontHeight * 3);
      scrollPanel.addItem(ViewItem.separator());

      // The box is three small-font lines high and starts with three blank lines; dataE keeps its
      // text item so frame 10 can replace the lines, and dataD keeps the list panel.
      dataE = ViewItem.textLines(new String[] { " ", " ", " " }, 1);

      scrollPanel.addItem((ViewItem)dataE);
      scrollPanel.addItem(ViewItem.separator());
      listGroup.addItem(scrollPanel);
      this.dataD = listGroup;

      listGroup.addItem(ViewItem.emptySpace(emptySpace));

      // string entry list
      for (int index = 0; index < prizeTitles.size(); index++) {
        listGroup.addItem(ViewItem.textItem((String)prizeTitles.elementAt(index)));
      }

      listGroup.addItem(ViewItem.textItem(Strings.labelBack));

      listGroup.addItem(ViewItem.separator());

      GameScreen.resumePaint();

      // flags holds the position whose description is shown, so frame 10 rewraps only when the
      // highlight moves.
      flags = scrollPanel.selectedIndex;

      if (flags < prizeDescriptions.size() && prizeDescriptions.elementAt(flags) != null) {
        ((ViewItem)dataE).data = Config.wrapText(
          (String)prizeDescriptions.elementAt(flags),
            ViewItem.charsPerLine);
      } else {
        ((ViewItem)dataE).data = Config.wrapText(
          Strings.defaultHint,
          ViewItem.charsPerLine);
      }

      frame = 10;
    }

    // wait for selection
    if (frame == 10) {
      prizeTitles = (Vector)dataA;
      prizeDescriptions = (Vector)dataC;

      ScrollPanel scrollPanel = (ScrollPanel)dataD;
      // Positions below 3 (separator, box, gap) are ignored. A new title position shows its
      // description or the default hint, the Back row gets one blank line, and both the item and
      // the panel are marked dirty so they redraw.
      int touchIndex = scrollPanel.selectedIndex - 3;

      if (touchIndex >= 0 && touchIndex != flags) {
        flags = touchIndex;

        ViewItem item = ((ViewItem)dataE);

        if (flags >= prizeDescriptions.size()) {
          item.data = new String[] { " " };
        } else if (prizeDescriptions.elementAt(flags) != null) {
          item.data = Config.wrapText(
            (String)prizeDescriptions.elementAt(flags),
            ViewItem.charsPerLine);
        } else {
          item.data = Config.wrapText(
            Strings.defaultHint,
            ViewItem.charsPerLine);
        }

        item.dirty = true;
        scrollPanel.dirty = true;
      }

      // mode keeps the chosen position for frames 4 and 11; back or the Back row go to frame 8,
      // and any other choice goes to the confirmation.
      mode = lastEvent;
      if (lastEvent == -1 || lastEvent == prizeTitles.size()) {
        frame = 8;
      } else if (lastEvent != -2) {
        frame = 4;
      }
    }

    // switch to offer info
    if (frame == 4) {
      // State is saved so a cancel can restore the list; the question is the prefix, the chosen
      // title and the suffix.
      saveState();
      prizeTitles = (Vector)dataA;

      // ask if user wants to buy offer
      String title = (String) prizeTitles.elementAt(mode);
      buildText(Strings.buyQuestionPrefix + title + Strings.buyQuestionSuffix, Strings.confirmOptions, menuGroup);
      frame = 11;
    }

    // send an offer request
    if (frame == 11) {
      // Back or 0 restore the list; 1 spends tokens on the entry number kept in dataB, not on the
      // list position.
      switch (lastEvent) {
      case -1:
      case 0:
        restoreState();

        // back to prize selection
        frame = 10;

        break;
      case 1:
        prizeListIds = (Vector)dataB;
        int listId = ((Integer) prizeListIds.elementAt(mode)).intValue();

        showText(false, Strings.textOrdering, true);

        PrizeClient.spendTokens(listId);

        GameScreen.setSoftLabels("", "");

        frame = 6;
        break;
      default:
        break;
      }
    }

    // wait for request state
    if (frame == 6) {
      // alert when ready
      if (PrizeClient.status >= 0) {
        // On success the list state saved in frame 4 is restored, and the new-prize count is the
        // tokens now minus the tokens at entry, e.g. 5 before and 7 after gives 2.
        if (PrizeClient.status == 0) {
            restoreState();

              int unread = (PrizeClient.tokens - offsetY);

              // alert
              GameScreen.setSoftLabels("", Strings.labelSelect);
              buildText(Strings.newPrizesText + unread + ".", Strings.labelOk, PrizeScreen.menuGroup);
            frame = 7;
        }
        else {
            restoreState();

          // A 408 becomes 10000 for the timeout text; the error returns to frame 8 and so leaves
          // the prize list.
          showError(
            PrizeClient.status == 408 ? 10000 : PrizeClient.status,
            8,
            true,
            -1);

            frame = 9;
        }
      } else {
        retryPending();
      }
    }

    // wait for input
    if (frame == 7) {
      // Any event other than none or back on the result message closes the list.
      if (lastEvent == -2 || lastEvent == -1) {
      } else {
        // back to prize selection
        frame = 8;
      }
    }

    // switch back to prize menu
    if (frame == 8) {
        // alert
        GameScreen.setSoftLabels(Strings.labelBack, Strings.labelSelect);
        // pop returns control to the flow that pushed this one.
        pop(null);
    }
  }

  /** Shows an error message and stores the frames to continue with. */
  private void showError(int code, int returnState, boolean save, int fallbackState) {
    // offsetX gets the retry frame (-1 for none), counter the return frame and mode the code, and
    // the callers' wait frames read these. Codes -1 and -2 show only their message, and 10000
    // shows 408 with the timeout text. Other codes show the prefix and number, e.g. 500 gives
    // errorPrefix+" 500.|" and its message, and the Retry label appears only with a retry frame.
    this.offsetX = fallbackState;
    if (save) {
      saveState();
    }
    this.mode = code;
    this.counter = returnState;
    GameScreen.setSoftLabels(Strings.labelBack, fallbackState == -1 ? "" : Strings.labelRetry);
    if (code != -1 && code != -2) {
      if (code == 10000) {
        String text = Strings.errorPrefix + " 408";
        buildText(text + ".|" + Strings.timeoutMessage, null, menuGroup);
        return;
      }
      String text = Strings.errorPrefix + " " + code;
      buildText(text + ".|" + getErrorMessage(code), null, menuGroup);
      return;
    }
    buildText(getErrorMessage(code), null, menuGroup);
  }

  /** Shows the given lines as one text and returns to the given frame on back. */
  private void showOptions(String[] lines, int returnFrame, boolean save) {
    // Joins the lines with '|' so buildText shows one text ({A, B, C} becomes "A|B|C"); lines
    // needs at least one entry. mode keeps the return frame that frame 34 jumps to on back.
    if (save) {
      saveState();
    }
    this.mode = returnFrame;
    String text = lines[0];
    for (int i = 1; i < lines.length; i++) {
      text = text + "|" + lines[i];
    }
    buildText(text, null, menuGroup);
    GameScreen.setSoftLabels(Strings.labelBack, "");
  }

  /** Redraws the pending text when the client reports a changed progress message. */
  public final void retryPending() {
    // Acts only when the client has flagged a new status: the null text repeats the last text with
    // the status lines, and the flag is then cleared so the same status is not redrawn on every
    // pass.
    if (PrizeClient.hasStatus) {
      showText(false, null, pendingFlag);
      PrizeClient.hasStatus = false;
    }
  }

  /** Shows a text; a null text repeats the last one. */
  public final void showText(boolean save, String text, boolean withMenu) {
    // A new text clears the client's status flag, so it starts without progress lines, and is
    // remembered with its menu choice for retryPending.
    if (text != null) {
      PrizeClient.hasStatus = false;
      pendingText = text;
      this.pendingFlag = withMenu;
    } else {
      text = pendingText;
    }
    if (save) {
      saveState();
    }
    String[] lines;
    // Wraps the text to the panel width and joins the lines with '|'; the client's status text is
    // wrapped and appended on further lines only while its flag is set.
    String joined = (lines = Config.wrapText(text, ScrollPanel.charsPerLine))[0];
    for (int i = 1; i < lines.length; i++) {
      joined = joined + "|" + lines[i];
    }
    if (PrizeClient.hasStatus) {
      String[] progressLines = Config.wrapText(PrizeClient.statusText, ScrollPanel.charsPerLine);
      for (int i = 0; i < progressLines.length; i++) {
        joined = joined + "|" + progressLines[i];
      }
    }
    // With withMenu false the text is built without a header panel.
    buildText(joined, null, withMenu ? menuGroup : null, true);
  }
}
