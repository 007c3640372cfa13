/*
 * Builds and drives a widget-based front end: a main menu, settings, help and text pages, a
 * token-offer list, a purchase list, a post-game results page and a ten-entry high-score table
 * kept in the record "hs". buildUi must run once before anything else, because it creates every
 * widget and nests the pages. mainPanel holds a header block and a content slot at child index 4
 * that showScreen swaps. setState picks the visible page and soft-key labels and stores the state
 * number. Each update call polls keys and NetworkTask results, moves the state machine on, and
 * then routes the widget returned by the current panel's handleKey to an action. paint redraws
 * that panel. Static fields shared with GameCanvas, NetworkTask and GameMain (tokens, coins,
 * status codes, sound flags, language) drive most transitions.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import garletix.PromoManager;

/**
 * One instance owns all menu widgets. The high-score arrays and the option-name arrays are static,
 * so they are shared by every instance.
 */
final class GameMenu {
	int screenWidth;
	int screenHeight;
	/**
	 * Raised by showScreen, by the dispatch step of update whenever GameCanvas.keyMask is
	 * positive, and by the token-offer purchase confirmation. paint copies it into
	 * currentPanel.dirty and then clears it.
	 */
	boolean dirty = true;

	Widget playItem;
	Widget storeItem;
	Widget buyTokensItem;
	Widget helpItem;
	Widget settingsItem;
	Widget profileItem;
	Widget exitItem;
	Widget moreItem;
	Widget infoItem;
	Widget backItem;
	Widget aboutItem;
	Widget rulesItem;
	Widget highScoresItem;
	Widget playAgainItem;
	Widget quitItem;
	Widget tellFriendItem;

	Widget titleBar;
	Widget footerBar;
	Widget titleLabel;
	Widget statusLine;
	Widget titleText;
	Widget footerText;
	Widget emptyLine;
	Widget nameLine;
	Widget levelLine;
	Widget scoreLine;
	Widget spacer;

	Widget mainPanel;
	Widget statsPanel;
	Widget menuPanel;
	Widget settingsPanel;
	Widget infoPanel;
	Widget recordPanel;
	Widget optionsPanel;
	Widget helpTextPanel;
	Widget tokenOffersPanel;
	Widget[] tokenOfferMessageLines;
	Widget tokenOfferList;
	Widget morePanel;
	Widget aboutTextPanel;
	Widget infoTextPanel;
	Widget rulesTextPanel;
	Widget aboutLabel;
	Widget soundLabel;
	Widget musicLabel;
	Widget languageLabel;
	Widget aboutBox;
	Widget soundCheck;
	Widget musicCheck;
	Widget languageChoice;
	Widget listPanel;
	Widget iconImage;
	/**
	 * Holds up to five purchase-offer items built by buildPlay. Slot i matches offer index i in
	 * the NetworkTask offer arrays, and update scans the slots until the first null one.
	 */
	Widget[] menuSlots = new Widget[5];
	Widget backButton;
	/**
	 * Lets buildPlay fill listPanel only once. Later visits only reset and redisplay it.
	 */
	boolean built = false;
	/**
	 * The purchase offer chosen on the purchase page. States 24, 25 and 27 use it to read billMode
	 * and to restart startPurchase.
	 */
	int selectedIndex;
	/**
	 * Parallel vectors filled by showTokenOffers: a name, a response-map id, a list widget and a
	 * message for each offer, all at the same index.
	 */
	Vector tokenOfferNames;
	Vector tokenOfferIds;
	Vector tokenOfferEntries;
	Vector tokenOfferMessages;
	/**
	 * Position in tokenOfferNames and tokenOfferIds of the offer awaiting confirmation in state
	 * 19, or being bought in state 8.
	 */
	int selectedTokenOffer;
	/**
	 * Index 0 holds the off text and index 1 the on text, so an option list's state 0 or 1 maps
	 * directly to the boolean sound and music flags.
	 */
	static String[] onOffNames;
	static String[] onOffValues;
	Widget firstRow;
	Widget secondRow;
	Widget[] scoreRows = new Widget[10];
	static int[] scores = new int[10];// stored high scores
	static int[] scoreLevels = new int[10];// bling won with each stored score
	/**
	 * Current state number. Only some values have a page in setState, and the rest are waiting or
	 * dialog states handled in update.
	 */
	int state;
	/**
	 * Static, so the sound played on the first entry to the main menu plays once per class load
	 * and not once per instance.
	 */
	static boolean firstRun = false;
	/**
	 * The state that state 14 returns to when the retry key is pressed after a network error.
	 */
	int previousState;
	/**
	 * The panel that receives keys and is painted. showScreen sets it to mainPanel and showStats
	 * sets it to statsPanel.
	 */
	Widget currentPanel;
	/**
	 * Characters per line passed to GameMain.splitText for offer titles, texts and descriptions.
	 */
	static int lineWidth = 18;

	/**
	 * Only records the screen size. buildUi uses it for every panel width and height, so it needs
	 * no other setup first.
	 */
	GameMenu(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	/**
	 * Creates and nests every widget, then loads the stored high scores. All text comes from
	 * GameMain.getTextLine, so the text table must already hold the current language. setState,
	 * update and paint all dereference panels created here.
	 */
	final void buildUi() {
		onOffNames = new String[2];
		onOffNames[0] = GameMain.getTextLine(GameMain.TXT_OFF);
		onOffNames[1] = GameMain.getTextLine(GameMain.TXT_ON);
		onOffValues = new String[2];
		onOffValues[0] = GameMain.getTextLine(GameMain.TXT_OFF);
		onOffValues[1] = GameMain.getTextLine(GameMain.TXT_ON);
		// Each selectable entry is a list item of the same kind. update finds out which one was
		// chosen by comparing the handleKey result to these references by identity.
		playItem = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_PLAY), GameMain.headerFont, 1);
		storeItem = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_STORE), GameMain.headerFont, 1);
		buyTokensItem = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_BUY_TOKENS), GameMain.headerFont, 1);
		helpItem = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_HELP_ITEM), GameMain.headerFont, 1);
		profileItem = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_PROFILE), GameMain.headerFont, 1);
		settingsItem = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_SETTINGS), GameMain.headerFont, 1);
		moreItem = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_MORE), GameMain.headerFont, 1);
		exitItem = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_EXIT_ITEM), GameMain.headerFont, 1);
		backItem = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_BACK_ITEM), GameMain.headerFont, 1);
		infoItem = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_INFO_ITEM), GameMain.headerFont, 1);
		aboutItem = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_ABOUT_ITEM), GameMain.headerFont, 1);
		highScoresItem = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_HIGH_SCORES), GameMain.headerFont, 1);
		rulesItem = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_RULES_ITEM), GameMain.headerFont, 1);
		playAgainItem = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_PLAY_AGAIN), GameMain.headerFont, 1);
		quitItem = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_QUIT), GameMain.headerFont, 1);
		tellFriendItem = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_TELL_A_FRIEND), GameMain.headerFont, 1);
		backButton = Widget.createListOf(10,
				GameMain.getTextLine(GameMain.TXT_MENU_ITEM), GameMain.headerFont, 1);
		spacer = Widget.createImage(11, 0);
		emptyLine = Widget.createLabel("", GameMain.headerFont);
		titleText = Widget.createLabel(
				GameMain.getTextLine(GameMain.TXT_GAME_NAME), GameMain.headerFont);
		footerText = Widget.createLabel("", GameMain.headerFont);
		titleLabel = Widget.createLabel(
				GameMain.getTextLine(GameMain.TXT_MENU), GameMain.headerFont);
		statusLine = Widget.createLabel("", GameMain.headerFont);
		nameLine = Widget.createLabel("", GameMain.headerFont);
		levelLine = Widget.createLabel(
				GameMain.getTextLine(GameMain.TXT_RESULT_SCORE), GameMain.headerFont);
		scoreLine = Widget.createLabel(
				GameMain.getTextLine(GameMain.TXT_BLING_WON), GameMain.headerFont);

		Widget.createLabel("", GameMain.headerFont);
		Widget.createLabel("", GameMain.headerFont);
		// Both header rows are 20 pixels narrower than the screen. The title row pairs the game
		// name with the menu caption, and the footer row pairs the coin and token counters.
		titleBar = Widget.createRow(screenWidth - 20, titleText, titleLabel);
		footerBar = Widget.createRow(screenWidth - 20, footerText, statusLine);
		// height left for the content area below the header rows
		int i = (screenHeight - spacer.height) - emptyLine.height
				- titleBar.height - footerBar.height - 2;
		// Example: with screenHeight 320, a spacer height of 40 and three 16-pixel rows, i is
		// 320-40-16-16-16-2 = 230, and that is the height of every content page.
		listPanel = Widget.createContainer(screenWidth, i, 0);
		listPanel.setScrollable(10, 15);
		menuPanel = Widget.createContainer(screenWidth - 4, i, 0);
		mainPanel = Widget.createContainer(screenWidth, screenHeight, 0);
		GameMain.activate(mainPanel);
		mainPanel.setAlignment(Graphics.HCENTER);
		// Children are laid out in the order they are added, so this sequence is the on-screen
		// menu order.
		menuPanel.setScrollable(playItem.height, 15);
		menuPanel.addChild(playItem);
		menuPanel.addChild(storeItem);
		menuPanel.addChild(buyTokensItem);
		menuPanel.addChild(helpItem);
		menuPanel.addChild(profileItem);
		menuPanel.addChild(settingsItem);
		menuPanel.addChild(moreItem);
		menuPanel.addChild(exitItem);
		morePanel = Widget.createContainer(screenWidth - 4, i, 0);
		morePanel.addChild(rulesItem);
		morePanel.addChild(infoItem);
		morePanel.addChild(aboutItem);
		morePanel.addChild(highScoresItem);
		morePanel.addChild(backItem);
		settingsPanel = Widget.createContainer(screenWidth - 4, i, 0);
		soundLabel = Widget.createLabel(
				GameMain.getTextLine(GameMain.TXT_SOUND_EFFECTS), GameMain.headerFont);
		musicLabel = Widget.createLabel(
				GameMain.getTextLine(GameMain.TXT_MUSIC), GameMain.headerFont);
		languageLabel = Widget.createLabel(
				GameMain.getTextLine(5 + GameCanvas.language),
				GameMain.headerFont);
		String as[] = new String[5];
		for (int j = 0; j < 5; j++) {
			as[j] = GameMain.getTextLine(10 + j);
		}

		// All three option lists start at state 0. setState(1) copies the real settings into them
		// before the page is shown.
		soundCheck = Widget.createOptionList(screenWidth / 2, 0xffffff,
				0x666666, 16, GameMain.headerFont, onOffNames, 0);
		musicCheck = Widget.createOptionList(screenWidth / 2, 0xffffff,
				0x666666, 16, GameMain.headerFont, onOffNames, 0);
		languageChoice = Widget.createOptionList(screenWidth / 2, 0xffffff,
				0x666666, 16, GameMain.headerFont, as, 0);
		settingsPanel.addChild(soundLabel);
		settingsPanel.addChild(soundCheck);
		settingsPanel.addChild(musicLabel);
		settingsPanel.addChild(musicCheck);
		settingsPanel.addChild(languageLabel);
		settingsPanel.addChild(languageChoice);
		tokenOffersPanel = Widget.createContainer(screenWidth - 4, i, 0);
		// Three message lines sit above the offer list, and showTokenOffers and update rewrite
		// them.
		tokenOfferMessageLines = new Widget[3];
		for (int k = 0; k < 3; k++) {
			tokenOfferMessageLines[k] = Widget.createLabel("", GameMain.headerFont);
			tokenOffersPanel.addChild(tokenOfferMessageLines[k]);
		}

		// The list is shortened by three message-line heights so the lines and the list together
		// fit in i. Example: 230 - 3*16 = 182.
		tokenOfferList = Widget.createContainer(screenWidth - 4, i - 3
				* tokenOfferMessageLines[0].height, 0);
		tokenOfferList.setScrollable(GameMain.headerFont.charHeight, 15);
		tokenOffersPanel.addChild(tokenOfferList);
		infoPanel = Widget.createContainer(screenWidth, screenHeight, 0);
		GameMain.activate(infoPanel);
		aboutLabel = Widget.createLabel(
				GameMain.getTextLine(GameMain.TXT_MENU_PLEASE_WAIT), GameMain.headerFont);
		aboutBox = Widget.createBox(100, 10, 0xaaaaff, 255, 1);
		infoPanel.addChild(aboutLabel);
		infoPanel.addChild(aboutBox);
		// The results page is a separate full-screen panel. It reuses the spacer, emptyLine and
		// both header rows, so one widget instance appears in several parents and a text change
		// shows in all of them.
		statsPanel = Widget.createContainer(screenWidth, screenHeight, 0);
		GameMain.activate(statsPanel);
		statsPanel.setAlignment(Graphics.HCENTER);
		statsPanel.addChild(spacer);
		statsPanel.addChild(emptyLine);
		statsPanel.addChild(titleBar);
		statsPanel.addChild(footerBar);
		statsPanel.addChild(emptyLine);
		statsPanel.addChild(emptyLine);
		statsPanel.addChild(nameLine);
		statsPanel.addChild(emptyLine);
		statsPanel.addChild(levelLine);
		statsPanel.addChild(emptyLine);
		statsPanel.addChild(scoreLine);
		statsPanel.addChild(emptyLine);
		statsPanel.addChild(playAgainItem);
		statsPanel.addChild(quitItem);
		statsPanel.addChild(tellFriendItem);
		// The child order here (spacer, blank line, title row, footer row, content) puts the
		// content at index 4, which showScreen replaces. Inserting a child earlier would break
		// that swap.
		mainPanel.addChild(spacer);
		mainPanel.addChild(emptyLine);
		mainPanel.addChild(titleBar);
		mainPanel.addChild(footerBar);
		mainPanel.addChild(menuPanel);
		
		// The text pages are one label height shorter because optionsPanel puts emptyLine above
		// them at index 0.
		helpTextPanel = Widget.createContainer(screenWidth - 4, i
				- emptyLine.height, 0);
		helpTextPanel.setAlignment(Graphics.LEFT);
		helpTextPanel.setScrollable(GameMain.headerFont.charHeight, 15);

		// One label is added per line: textTable04 feeds help, textTable03 about, textTable02
		// rules and textTable05 info.
		for (int l = 0; l < GameMain.textTable04.length; l++) {
			helpTextPanel.addChild(Widget.createLabel(
					GameMain.textTable04[l], GameMain.headerFont));
		}

		optionsPanel = Widget.createContainer(screenWidth - 4, i, 0);
		optionsPanel.setAlignment(Graphics.LEFT);
		optionsPanel.addChild(emptyLine);
		optionsPanel.addChild(helpTextPanel);
		aboutTextPanel = Widget.createContainer(screenWidth - 4, i
				- emptyLine.height, 0);
		aboutTextPanel.setAlignment(Graphics.LEFT);
		aboutTextPanel.setScrollable(GameMain.headerFont.charHeight, 15);

		for (int i1 = 0; i1 < GameMain.textTable03.length; i1++) {
			aboutTextPanel.addChild(Widget.createLabel(
					GameMain.textTable03[i1], GameMain.headerFont));
		}

		rulesTextPanel = Widget.createContainer(screenWidth - 4, i
				- emptyLine.height, 0);
		rulesTextPanel.setAlignment(Graphics.LEFT);
		rulesTextPanel.setScrollable(GameMain.headerFont.charHeight, 15);

		for (int j1 = 0; j1 < GameMain.textTable02.length; j1++) {
			rulesTextPanel.addChild(Widget.createLabel(
					GameMain.textTable02[j1], GameMain.headerFont));
		}

		infoTextPanel = Widget.createContainer(screenWidth - 4, i
				- emptyLine.height, 0);
		infoTextPanel.setAlignment(Graphics.LEFT);
		infoTextPanel.setScrollable(GameMain.headerFont.charHeight, 15);

		for (int k1 = 0; k1 < GameMain.textTable05.length; k1++) {
			infoTextPanel.addChild(Widget.createLabel(
					GameMain.textTable05[k1], GameMain.headerFont));
		}

		tokenOfferNames = new Vector();
		tokenOfferIds = new Vector();
		tokenOfferEntries = new Vector();
		tokenOfferMessages = new Vector();
		// The children are the caption, a blank line, the column header, and then the ten score
		// labels that showRecords rewrites.
		recordPanel = Widget.createContainer(screenWidth - 4, i, 0);
		firstRow = Widget.createLabel(
				GameMain.getTextLine(GameMain.TXT_HIGH_SCORES), GameMain.headerFont);
		secondRow = Widget.createLabel(
				GameMain.getTextLine(GameMain.TXT_SCORE_COLUMNS), GameMain.headerFont);
		recordPanel.addChild(firstRow);
		recordPanel.addChild(emptyLine);
		recordPanel.addChild(secondRow);

		for (int l1 = 0; l1 < scoreRows.length; l1++) {
			scoreRows[l1] = Widget.createLabel(" ", GameMain.headerFont);
			recordPanel.addChild(scoreRows[l1]);
		}

		// Fills the static arrays from storage so the first showRecords and insertScore work on
		// saved data.
		loadScores();
	}

	/**
	 * Refreshes a text page, puts it into optionsPanel slot 1 under the blank line, and shows
	 * optionsPanel in the main content slot.
	 */
	private void showItem(Widget lab) {
		lab.refresh();
		optionsPanel.setChild(1, lab);
		showScreen(optionsPanel);
	}

	/**
	 * Updates both header counters, swaps the content slot and makes mainPanel current again. This
	 * is how the results page gives way to the normal layout.
	 */
	private void showScreen(Widget c) {
		statusLine.setText("\u00B7" + NetworkTask.tokens);
		footerText.setText("\u00B8" + NetworkTask.coins);
		mainPanel.setChild(4, c);
		currentPanel = mainPanel;
		dirty = true;
	}

	/**
	 * Fills listPanel on the first call. It adds the offer title lines, a 64x64 image when
	 * offerUrl is set (else a blank line), the description lines, the back item, and then one item
	 * per offer description.
	 */
	private void buildPlay() {
		if (!built) {
			built = true;
			// Label
			if (NetworkTask.offerTitle != null) {
				String labels[] = GameMain.splitText(NetworkTask.offerTitle,
						lineWidth, "\n", 1);
				for (int i = 0; i < labels.length; i++) {
					listPanel.addChild(Widget.createLabel(labels[i],
							GameMain.headerFont));
				}
			}
			// Image
			if (NetworkTask.offerUrl != null) {
				// The image name is the URL followed by ".64x64.png". For example, "a/b" becomes
				// "a/b.64x64.png".
				iconImage = Widget.createNamedItem(NetworkTask.offerUrl + "."
						+ 64 + "x" + 64 + ".png", 64, 64, 0, 0xffffff, 2);
				listPanel.addChild(iconImage);
			} else {
				listPanel.addChild(emptyLine);
			}
			// Description
			if (NetworkTask.offerText != null) {
				String labels[] = GameMain.splitText(NetworkTask.offerText, lineWidth,
						"\n", 1);
				for (int i = 0; i < labels.length; i++) {
					listPanel.addChild(Widget.createLabel(labels[i],
							GameMain.headerFont));
				}
			}
			listPanel.addChild(backButton);
			// List
			for (int i = 0; i < NetworkTask.offerDescriptions.length; i++) {
				if (NetworkTask.offerDescriptions[i] == null)
					break;
				String labels[] = GameMain.splitText(NetworkTask.offerDescriptions[i], lineWidth,
				"\n", 1);
				menuSlots[i] = Widget.createImageList(10, labels,
						GameMain.headerFont, 1);
				listPanel.addChild(menuSlots[i]);
			}
		}
		// Runs on every call, including the first, before the refresh and display.
		listPanel.state[10] = 0;
		listPanel.refresh();
		showScreen(listPanel);
	}

	/**
	 * Rebuilds the token-offer page from NetworkTask.responseMap. It reads the count under
	 * "numoff", each offer name under its number as a string, and each message under "msmsmsg"
	 * plus that number. Numbers with no name are skipped, so the position in the vectors can
	 * differ from the id.
	 */
	private void showTokenOffers() {
		tokenOfferList.clear();
		tokenOfferNames.removeAllElements();
		tokenOfferEntries.removeAllElements();
		tokenOfferMessages.removeAllElements();
		// Integer.parseInt throws NumberFormatException if "numoff" is missing or not numeric.
		int k = Integer.parseInt((String) NetworkTask.responseMap.get("numoff"));
		for (int i = 1; i <= k; i++) {
			String s;
			// Example: with numoff 3 and no key "2", offers 1 and 3 land at positions 0 and 1 of
			// the vectors, with ids 1 and 3.
			if ((s = (String) NetworkTask.responseMap.get(String.valueOf(i))) == null) {
				continue;
			}
			s = NetworkTask.unescape(s);
			tokenOfferNames.addElement(s);
			tokenOfferIds.addElement(new Integer(i));
			Widget widget = Widget.createImageList(10, GameMain.splitText(s, lineWidth,
					"\n", 1), GameMain.headerFont, 1);
			tokenOfferEntries.addElement(widget);
			tokenOfferMessages
					.addElement(NetworkTask.responseMap.get("msmsmsg" + String.valueOf(i)));
			tokenOfferList.addChild(widget);
		}
		// The first offer's message is shown before any movement. It is split at 23 characters per
		// line, and lines beyond the third are dropped.
		String as[] = GameMain.splitText(
				(String) tokenOfferMessages.elementAt(0), 23 , "\n", 1);
		for (int l = 0; l < tokenOfferMessageLines.length; l++) {
			if (l < as.length) {
				tokenOfferMessageLines[l].setText(as[l]);
			} else {
				tokenOfferMessageLines[l].setText("");
			}
		}

		// Back is appended after the offers, so its position in the list equals the number of
		// messages. update relies on this to blank the message lines.
		tokenOfferList.addChild(backItem);
		tokenOfferList.refresh();
		tokenOffersPanel.refresh();
		showScreen(tokenOffersPanel);
	}

	/**
	 * Records the result first so the score table is current, then fills the results page. The
	 * headline is the well-done text only when lastPoints is positive. It makes statsPanel current
	 * directly instead of going through showScreen.
	 */
	private void showStats() {
		insertScore();
		statusLine.setText("\u00B7" + NetworkTask.tokens);
		footerText.setText("\u00B8" + NetworkTask.coins);
		nameLine.setText(GameCanvas.panelHelp.lastPoints > 0 ? GameMain
				.getTextLine(GameMain.TXT_WELL_DONE) : GameMain
				.getTextLine(GameMain.TXT_GAME_OVER));
		levelLine.setText(GameMain.getTextLine(GameMain.TXT_RESULT_SCORE) + " "
				+ GameCanvas.panelHelp.score);
		scoreLine.setText(GameMain.getTextLine(GameMain.TXT_BLING_WON) + " \u00B8"
				+ GameCanvas.panelHelp.lastPoints);
		statsPanel.refresh();
		currentPanel = statsPanel;
	}

	/**
	 * Rewrites every row. An entry with a score of 0 or less shows a single space, and since
	 * insertScore keeps scores descending, those rows trail the list.
	 */
	private void showRecords() {
		for (int i = 0; i < scoreRows.length; i++) {
			if (scores[i] <= 0) {
				scoreRows[i].setText(" ");
			} else {
				String s = "#" + (i + 1);
				String s3 = "" + scores[i];
				String s6 = "\u00B8" + scoreLevels[i];
				// Pads the rank on the right to 3 characters, and the score and the marked amount
				// on the left to 6. Example: rank 1, score 1234, amount 56 gives "#1 " + " " + "
				// 1234" + " " + the marker with 56 padded to six.
				for (; s.length() < 3; s = s + " ")
					;
				for (; s3.length() < 6; s3 = " " + s3)
					;
				for (; s6.length() < 6; s6 = " " + s6)
					;
				scoreRows[i].setText(s + " " + s3 + " " + s6);
			}
		}

		recordPanel.refresh();
		showScreen(recordPanel);
	}

	// Combines two bytes into an unsigned big-endian 16-bit value.
	private static int unsignedPair(byte byte0, byte byte1) {
		int i = byte0;
		int j = byte1;
		if (i < 0) {
			i += 256;
		}
		if (j < 0) {
			j += 256;
		}
		return i * 256 + j;
	}

	/**
	 * The record holds n score pairs followed by n amount pairs, with n equal to the record length
	 * divided by 4. A missing record leaves the arrays unchanged.
	 */
	private static void loadScores() {
		byte abyte0[];
		if ((abyte0 = GameMain.loadRecord("hs")) == null) {
			return;
		}
		for (int i = 0; i < abyte0.length / 4; i++) {
			// Example: a 12-byte record gives n 3. Entry 1 reads its score from bytes 2 and 3 and
			// its amount from bytes 8 and 9, that is 2*(1+3).
			scores[i] = unsignedPair(abyte0[2 * i], abyte0[2 * i + 1]);
			scoreLevels[i] = unsignedPair(abyte0[2 * (i + abyte0.length / 4)],
					abyte0[2 * (i + abyte0.length / 4) + 1]);
		}

	}

	/**
	 * Clears only the scores. Because saveScores stops at the first non-positive score, the record
	 * is written with length 0, and showRecords hides the old amounts still in memory.
	 */
	private static void resetScores() {
		for (int i = 0; i < scores.length; i++) {
			scores[i] = 0;
		}

		saveScores();
	}

	// Record layout: all scores first, then all bling amounts, two bytes each.
	private static void saveScores() {
		// The buffer fits all ten pairs (40 bytes), but only the leading j entries are written
		// out.
		byte abyte0[] = new byte[scores.length * 4];
		int i;
		// Stops at the first score of 0 or less, so only the leading run of positive scores is
		// saved.
		for (i = 0; i < scores.length && scores[i] > 0; i++) {
			// Stored high byte first. Scores above 65535 lose their higher bits, so they reload
			// modulo 65536.
			abyte0[2 * i] = (byte) (scores[i] / 256);
			abyte0[2 * i + 1] = (byte) (scores[i] % 256);
		}
		int j = i;
		// The amounts start right after the j score pairs, at byte 2*j, which is the split
		// loadScores expects. Example: j 2 puts scores in bytes 0 to 3 and amounts in bytes 4 to
		// 7, and 8 bytes are saved.
		for (int k = 0; k < j; k++) {
			abyte0[j * 2 + 2 * k] = (byte) (scoreLevels[k] / 256);
			abyte0[j * 2 + 2 * k + 1] = (byte) (scoreLevels[k] % 256);
		}

		GameMain.saveRecord("hs", abyte0, 0, j * 4);
	}

	/**
	 * Finds the first slot whose score is strictly lower than the new one. It shifts that slot and
	 * the ones after it down by one, dropping the last, then writes and saves the new pair. A tie
	 * goes after the existing equal score. A score of 0 or less is never stored, and neither is
	 * one that beats none of the ten.
	 */
	private static void insertScore() {
		int i = GameCanvas.panelHelp.score;
		int j = GameCanvas.panelHelp.lastPoints;
		for (int k = 0; k < scores.length; k++) {
			if (i > scores[k]) {
				for (int l = scores.length - 1; l > k; l--) {
					scores[l] = scores[l - 1];
					scoreLevels[l] = scoreLevels[l - 1];
				}

				scores[k] = i;
				scoreLevels[k] = j;
				saveScores();
				return;
			}
		}

	}

	/**
	 * The first switch shows the page for states that have one, and the second sets the soft-key
	 * labels. States with no case keep the current screen and labels, and the caller usually shows
	 * a dialog over them. The state is stored only after both switches.
	 */
	final void setState(int i) {
		switch (i) {
		case 0:
			showScreen(menuPanel);
			break;

		case 1:
			soundCheck.setState(GameCanvas.soundOn ? 1 : 0);
			musicCheck.setState(GameCanvas.musicOn ? 1 : 0);
			languageChoice.setState(GameCanvas.language);
			showScreen(settingsPanel);
			break;

		case 4:
			showItem(helpTextPanel);
			break;

		case 5:
			showStats();
			break;

		case 6:
			// Starts the NetworkTask request whose result case 6 of update polls. No page is shown
			// here, because the caller displays a wait dialog.
			NetworkTask.fetchProfile();
			break;

		case 9:
			showScreen(morePanel);
			morePanel.refresh();
			break;

		case 16:
			showItem(infoTextPanel);
			break;

		case 17:
			showItem(aboutTextPanel);
			break;

		case 18:
			showItem(rulesTextPanel);
			break;

		case 21:
			showRecords();
			break;

		case 23:
			buildPlay();
			break;

		default:
			break;
		}

		switch (i) {
		case 0:
			GameCanvas.setLeftLabel(GameMain.getTextLine(GameMain.TXT_SELECT));
			GameCanvas.setRightLabel(GameMain.getTextLine(GameMain.TXT_EXIT_KEY));
			break;

		case 1:
		case 5:
		case 7:
		case 9:
			GameCanvas.setLeftLabel(GameMain.getTextLine(GameMain.TXT_SELECT));
			GameCanvas.setRightLabel(GameMain.getTextLine(GameMain.TXT_BACK));
			break;

		case 4:
		case 16:
		case 17:
		case 18:
			GameCanvas.setRightLabel(GameMain.getTextLine(GameMain.TXT_BACK));
			GameCanvas.setLeftLabel("");
			break;

		case 21:
			GameCanvas.setRightLabel(GameMain.getTextLine(GameMain.TXT_BACK));
			GameCanvas.setLeftLabel(GameMain.getTextLine(GameMain.TXT_CLEAR));
			break;

		case 23:
			GameCanvas.setLeftLabel(GameMain.getTextLine(GameMain.TXT_SELECT));
			GameCanvas.setRightLabel(GameMain.getTextLine(GameMain.TXT_OK_KEY));
			break;

		default:
			break;
		}
		state = i;
		// The flag makes sound 4 play only on the first arrival at the main menu.
		if (state == 0 && !firstRun) {
			GameMain.getSound(4).play();
			firstRun = true;
		}
	}

	/**
	 * Shows a network error dialog. For status codes below 600, outside states 6 and 8, it
	 * remembers the state and moves to 14, where a retry is offered. Otherwise it moves to 13,
	 * which only goes back. In state 6 it shows the no-offers text instead of the status message.
	 */
	private void showMessage() {
		String s = GameMain.getTextLine(GameMain.TXT_BACK);
		// Read before setState, which overwrites state.
		boolean profile = state == 6;
		String s1;
		if (NetworkTask.statusCode < 600 && state != 6 && state != 8) {
			s1 = GameMain.getTextLine(GameMain.TXT_RETRY_KEY);
			previousState = state;
			setState(0x0e);
		} else {
			s1 = "";
			setState(0x0d);
		}
		GameCanvas
				.showDialog(
						!profile ? GameCanvas
								.buildMessage(NetworkTask.statusCode)
								: GameMain
										.getTextLine(GameMain.TXT_NO_TOKEN_OFFERS),
						s, s1, false, 0, 0xa04020);
	}

	/**
	 * Runs one step. It refreshes the header counters when NetworkTask flags a change, then
	 * handles the current state. Cases that return keep the keys away from the panel. Cases that
	 * break fall through to widget dispatch at the end.
	 */
	final void update() {
		if (NetworkTask.dirty) {
			statusLine.setText("\u00B7" + NetworkTask.tokens);
			footerText.setText("\u00B8" + NetworkTask.coins);
			currentPanel.refresh();
			NetworkTask.dirty = false;
		}
		switch (state) {
		case 0:
			if (GameCanvas.consumeKey(0x10000)) {
				GameCanvas
						.showDialog(
								GameMain.getTextLine(GameMain.TXT_EXIT_QUESTION),
								GameMain.getTextLine(GameMain.TXT_NO),
								GameMain.getTextLine(GameMain.TXT_YES),
								false, 0,
								0xa04020);
				setState(0x0f);
				return;
			}
			break;

		case 1:
			if (GameCanvas.consumeKey(0x10000)) {
				byte abyte0[];
				(abyte0 = new byte[3])[0] = (byte) (GameCanvas.soundOn ? 1 : 0);
				abyte0[1] = (byte) (GameCanvas.musicOn ? 1 : 0);
				abyte0[2] = (byte) languageChoice.getState();
				GameMain.saveRecord("snd", abyte0, 0, 3);
				if (languageChoice.getState() != GameCanvas.language) {
					GameCanvas.language = languageChoice.getState();
					GameMain.loadTextSection("strs.txt", 0, true);
					PromoManager.setLanguage(GameMain.getTextLine(15
							+ GameCanvas.language));
					GameCanvas.loadResources();
				}
				setState(0);
				return;
			}
			break;

		case 4:
		case 5:
		case 7:
		case 9:
			if (GameCanvas.consumeKey(0x10000)) {
				setState(0);
				return;
			}
			break;

		case 6:
			// A negative status means the request is still pending. Then only the key 0x10000
			// leaves, back to the menu. Status 0 opens the offer list in state 7, and any other
			// status goes to showMessage.
			if (NetworkTask.statusCode >= 0) {
				GameCanvas.restoreTexts();
				if (NetworkTask.statusCode == 0) {
					showTokenOffers();
					setState(0x07);
					return;
				}
				showMessage();
				return;
			}
			if (GameCanvas.consumeKey(0x10000)) {
				GameCanvas.restoreTexts();
				setState(0);
			}
			return;

		case 8:
			// Waits on the token purchase started from state 19. Status 0 thanks the user by offer
			// name and moves to state 20. A positive status goes to showMessage, which moves to 13
			// because the state is 8.
			if (NetworkTask.statusCode == 0) {
				setState(20);
				GameCanvas.showDialog(GameMain.getTextLine(GameMain.TXT_THANK_YOU_BOUGHT)
						+ (String) tokenOfferNames.elementAt(selectedTokenOffer), "",
						GameMain.getTextLine(GameMain.TXT_OK_KEY), false, 0,
						0xa04020);
			}
			if (NetworkTask.statusCode > 0) {
				showMessage();
			}
			return;

		case 10:
			// Waits until both the request and the assets are done. On success it stays here until
			// NetworkTask.queues[0] holds data, then moves GameCanvas to state 13. Status 601 asks
			// a yes or no question and moves to state 11.
			if (NetworkTask.statusCode >= 0 && GameMain.assetsLoaded) {
				GameCanvas.restoreTexts();
				if (NetworkTask.statusCode == 0) {
					if (NetworkTask.queues[0].size() == 0) {
						return;
					}
					GameCanvas.setState(13);
					return;
				}
				if (NetworkTask.statusCode == 601) {
					GameCanvas.showDialog(
							GameCanvas.buildMessage(NetworkTask.statusCode),
							GameMain.getTextLine(GameMain.TXT_NO),
							GameMain.getTextLine(GameMain.TXT_YES), false, 0,
							0xa04020);
					setState(0x0b);
					return;
				}
				showMessage();
			}
			return;

		case 11:
			// Key 0x20000 reopens the wait dialog and enters state 6, whose setState case starts
			// the offer request.
			if (GameCanvas.consumeKey(0x20000)) {
				GameCanvas.restoreTexts();
				GameCanvas
						.showDialog(
								GameMain.getTextLine(GameMain.TXT_MENU_PLEASE_WAIT),
								GameMain.getTextLine(GameMain.TXT_CANCEL),
								"", true, 0,
								0xa04020);
				setState(0x06);
				return;
			}
			if (GameCanvas.consumeKey(0x10000)) {
				// Zeroes GameCanvas.keyMask so no leftover key bits carry into the menu state.
				GameCanvas.keyMask = 0;
				GameCanvas.restoreTexts();
				setState(0);
			}
			return;

		case 13:
			if (GameCanvas.consumeKey(0x10000)) {
				GameCanvas.keyMask = 0;
				GameCanvas.restoreTexts();
				setState(0);
			}
			return;

		case 14:
			if (GameCanvas.consumeKey(0x10000)) {
				GameCanvas.keyMask = 0;
				GameCanvas.restoreTexts();
				setState(0);
				return;
			}
			// Retry: it returns to the saved state, resets NetworkTask and shows the wait dialog.
			// setState runs before the dialog so any page change happens underneath it.
			if (GameCanvas.consumeKey(0x20000)) {
				GameCanvas.keyMask = 0;
				GameCanvas.restoreTexts();
				setState(previousState);
				NetworkTask.resetState();
				GameCanvas
						.showDialog(
								GameMain.getTextLine(GameMain.TXT_MENU_PLEASE_WAIT),
								"", "", true,
								0,
								0xa04020);
			}
			return;

		case 15:
			// Exit confirmation: key 0x20000 hands control to GameCanvas state 15, and key 0x10000
			// returns to the menu.
			if (GameCanvas.consumeKey(0x20000)) {
				GameCanvas.setState(0x0f);
				return;
			}
			if (GameCanvas.consumeKey(0x10000)) {
				GameCanvas.keyMask = 0;
				GameCanvas.restoreTexts();
				setState(0);
			}
			return;

		case 16:
		case 17:
		case 18:
			if (GameCanvas.consumeKey(0x10000)) {
				setState(9);
				return;
			}
			break;

		case 19:
			if (GameCanvas.consumeKey(0x10000)) {
				GameCanvas.restoreTexts();
				setState(7);
				return;
			}
			// Confirms the token offer. The request sends the stored response id, not the list
			// position, since the two can differ.
			if (GameCanvas.consumeKey(0x20000)) {
				dirty = true;
				GameCanvas
						.showDialog(
								GameMain
										.getTextLine(GameMain.TXT_MENU_PLEASE_WAIT),
								"", "", true,
								0,
								0xa04020);
				setState(8);
				NetworkTask
						.sendTransaction(((Integer) tokenOfferIds
								.elementAt(selectedTokenOffer)).intValue());
			}
			return;

		case 20:
			if (GameCanvas.consumeKey(0x20000)) {
				GameCanvas.restoreTexts();
				setState(0);
			}
			return;

		case 21:
			if (GameCanvas.consumeKey(0x10000)) {
				setState(9);
				return;
			}
			if (GameCanvas.consumeKey(0x20000)) {
				GameCanvas
						.showDialog(
								GameMain.getTextLine(GameMain.TXT_CLEAR_SCORES_QUESTION),
								GameMain.getTextLine(GameMain.TXT_NO),
								GameMain.getTextLine(GameMain.TXT_YES),
								false, 0,
								0xa04020);
				setState(0x16);
				return;
			}
			break;

		case 22:
			if (GameCanvas.consumeKey(0x20000)) {
				resetScores();
				GameCanvas.restoreTexts();
				setState(9);
				return;
			}
			if (GameCanvas.consumeKey(0x10000)) {
				GameCanvas.restoreTexts();
				setState(0x15);
				return;
			}
			return;

		case 23:
			// The offer image, when present, also gets the keys, and then the list panel
			// dispatches as usual.
			if (iconImage != null) {
				iconImage.handleKey();
			}
			if (GameCanvas.consumeKey(0x10000)) {
				setState(0);
				return;
			}
			break;

		case 24:
			// Polls the purchase started from the purchase page. Status 0 shows
			// NetworkTask.purchaseResult and moves to state 26.
			if (NetworkTask.statusCode == 0) {
				setState(0x1a);
				GameCanvas.restoreTexts();
				GameCanvas.showDialog(NetworkTask.purchaseResult,
						"", GameMain.getTextLine(GameMain.TXT_OK_KEY),
						false, 0,
						0xa04020);
				return;
			}
			if (NetworkTask.statusCode > 0) {
				GameCanvas.restoreTexts();
				// For bill mode "2", the dialog has only a back button, with a special text for
				// status 408. Other modes also offer retry, which state 27 honours only when the
				// mode is not "2".
				if (NetworkTask.billMode[selectedIndex].equals("2")) {
					if (NetworkTask.statusCode == 408) {
						GameCanvas
								.showDialog(
										GameMain
												.getTextLine(GameMain.TXT_PURCHASE_SENT),
										GameMain
												.getTextLine(GameMain.TXT_BACK),
										"", false, 0,
										0xa04020);
					} else {
						GameCanvas
								.showDialog(
										GameCanvas
												.buildMessage(NetworkTask.statusCode),
										GameMain
												.getTextLine(GameMain.TXT_BACK),
										"", false, 0,
										0xa04020);
					}
				} else {
					GameCanvas
							.showDialog(
									GameCanvas
											.buildMessage(NetworkTask.statusCode),
									GameMain
											.getTextLine(GameMain.TXT_BACK),
									GameMain
											.getTextLine(GameMain.TXT_RETRY_KEY),
									false, 0,
									0xa04020);
				}
				setState(0x1b);
			}
			return;

		case 25:
			// Confirms a recurring offer: it enters state 24, starts the purchase for
			// selectedIndex and shows the wait dialog.
			if (GameCanvas.consumeKey(0x20000)) {
				setState(0x18);
				NetworkTask.startPurchase(selectedIndex);
				GameCanvas.restoreTexts();
				GameCanvas
						.showDialog(
								GameMain.getTextLine(GameMain.TXT_MENU_PLEASE_WAIT),
								"", "", true, 0,
								0xa04020);
				return;
			}
			if (GameCanvas.consumeKey(0x10000)) {
				GameCanvas.restoreTexts();
				setState(0x17);
			}
			return;

		case 26:
			if (GameCanvas.consumeKey(0x20000)) {
				GameCanvas.restoreTexts();
				setState(0);
			}
			return;

		case 27:
			if (GameCanvas.consumeKey(0x10000)) {
				GameCanvas.restoreTexts();
				setState(0x17);
				return;
			}
			// Retry resets NetworkTask and waits again in state 24. setState(24) has no page case,
			// so the purchase page stays under the dialog.
			if (GameCanvas.consumeKey(0x20000)
					&& !NetworkTask.billMode[selectedIndex].equals("2")) {
				NetworkTask.resetState();
				GameCanvas.restoreTexts();
				GameCanvas
						.showDialog(
								GameMain.getTextLine(GameMain.TXT_MENU_PLEASE_WAIT),
								"", "", true, 0,
								0xa04020);
				setState(0x18);
			}
			return;

		default:
			break;
		}
		// Widget dispatch. handleKey returns the activated widget or null, and any pressed key bit
		// marks the frame dirty.
		Widget lab = currentPanel.handleKey();
		if (GameCanvas.keyMask > 0) {
			dirty = true;
		}
		if (lab == null) {
			return;
		}
		if (state == 0) {
			// Profile, store and tell-a-friend all switch Engine to a mode (1, 0 or 2) and move
			// GameCanvas to state 16.
			if (lab == profileItem) {
				Engine.enterMode(1);
				GameCanvas.setState(0x10);
				return;
			}
			else if (lab == this.storeItem) {
				Engine.enterMode(0);
				GameCanvas.setState(0x10);
				return;
			}
			else if (lab == playItem) {
				// Playing needs at least one token. Without one, the user is asked whether to buy,
				// and state 11 handles the answer.
				if (NetworkTask.tokens > 0) {
					GameCanvas
							.showDialog(
									GameMain.getTextLine(GameMain.TXT_MENU_PLEASE_WAIT),
									"", "", true,
									0,
									0xa04020);
					NetworkTask.loadQuestions();
					setState(0x0a);
					return;
				}
				GameCanvas
						.showDialog(
								GameMain.getTextLine(GameMain.TXT_NO_TOKENS_BUY_NOW),
								GameMain.getTextLine(GameMain.TXT_NO),
								GameMain.getTextLine(GameMain.TXT_YES),
								false, 0,
								0xa04020);
				setState(0x0b);
				return;
			}
			else if (lab == helpItem) {
				setState(4);
				return;
			}
			else if (lab == settingsItem) {
				setState(1);
				return;
			}
			else if (lab == moreItem) {
				setState(9);
				return;
			}
			else if (lab == buyTokensItem) {
				GameCanvas
						.showDialog(
								GameMain.getTextLine(GameMain.TXT_MENU_PLEASE_WAIT),
								GameMain.getTextLine(GameMain.TXT_CANCEL),
								"", true, 0,
								0xa04020);
				setState(6);
				return;
			}
			else if (lab == exitItem) {
				GameCanvas
						.showDialog(
								GameMain.getTextLine(GameMain.TXT_EXIT_QUESTION),
								GameMain.getTextLine(GameMain.TXT_NO),
								GameMain.getTextLine(GameMain.TXT_YES),
								false, 0,
								0xa04020);
				setState(0x0f);
				return;
			}
		} else if (state == 23) {
			// On the purchase page, back returns to the menu. Choosing offer i starts a purchase
			// directly unless the offer is recurring.
			if (lab == backButton) {
				setState(0);
				return;
			} else if (lab == exitItem) {
				GameCanvas.setState(0x0f);
				return;
			}
			for (int i = 0; i < menuSlots.length
					&& menuSlots[i] != null; i++) {
				if (lab == menuSlots[i]) {
					// recurring offers ask for confirmation first
					if (NetworkTask.offerRecurring[i]) {
						selectedIndex = i;
						setState(0x19);
						// The confirmation text is the description, the wait line, and the offer
						// token after a blank line when the token is not empty.
						GameCanvas
								.showDialog(
										(new StringBuffer())
												.append(
														NetworkTask.offerDescriptions[i])
												.append(
														GameMain
																.getTextLine(GameMain.TXT_NEWLINE_PLEASE_WAIT))
												.append(
														NetworkTask.offerToken[i]
																.length() <= 0 ? ""
																: (new StringBuffer())
																		.append(
																				"\n\n")
																		.append(
																				NetworkTask.offerToken[i])
																		.toString())
												.toString(),
										GameMain
												.getTextLine(GameMain.TXT_NO),
										GameMain
												.getTextLine(GameMain.TXT_YES),
										false,
										0,
										0xa04020);
					} else {
						setState(0x18);
						NetworkTask.startPurchase(i);
						GameCanvas
								.showDialog(
										GameMain.getTextLine(GameMain.TXT_MENU_PLEASE_WAIT),
										GameMain.getTextLine(GameMain.TXT_CANCEL),
										"", true, 0,
										0xa04020);
					}
				}
			}

			return;
		} else if (lab == aboutItem) {
			setState(17);
			return;
		} else if (lab == infoItem) {
			setState(16);
			return;
		} else if (lab == rulesItem) {
			setState(18);
			return;
		} else if (lab == highScoresItem) {
			setState(21);
			return;
		} else if (lab == backItem) {
			setState(0);
			return;
		}
		if (state == 7) {
			// Choosing an offer stores its position, asks to buy it by name, and moves to state
			// 19.
			for (int j = 0; j < tokenOfferEntries.size(); j++) {
				if (lab == tokenOfferEntries.elementAt(j)) {
					selectedTokenOffer = j;
					GameCanvas
							.showDialog(
									(new StringBuffer())
											.append(
													GameMain.getTextLine(GameMain.TXT_BUY))
											.append(
													(String) tokenOfferNames
															.elementAt(j))
											.append(
													GameMain.getTextLine(GameMain.TXT_QUESTION_MARK))
											.toString(),
									GameMain.getTextLine(GameMain.TXT_NO),
									GameMain.getTextLine(GameMain.TXT_YES),
									false, 0,
									0xa04020);
					setState(0x13);
					return;
				}
			}

			if (lab != null) {
				// show the message of the entry under the cursor
				int selected;
				// The index read from tokenOfferList.state[1] selects a message. When it equals
				// the message count, which is the position of the appended back item, the lines
				// are blanked.
				if ((selected = tokenOfferList.state[1]) < tokenOfferMessages.size()) {
					String as1[] = GameMain
							.splitText(
									(String) tokenOfferMessages.elementAt(selected),
									23, "\n", 1);
					for (int k = 0; k < tokenOfferMessageLines.length; k++) {
						if (k < as1.length) {
							tokenOfferMessageLines[k].setText(as1[k]);
						} else {
							tokenOfferMessageLines[k].setText("");
						}
					}

				} else {
					for (int l = 0; l < tokenOfferMessageLines.length; l++) {
						tokenOfferMessageLines[l].setText("");
					}

				}
				// Re-lays out the panel so the rewritten lines are placed again.
				tokenOffersPanel.layout();
				return;
			}
			return;
		}
		// Sound and music toggles take effect at once. They are saved only when leaving the
		// settings page in case 1.
		if (lab == soundCheck) {
			if (soundCheck.getState() == 1) {
				GameCanvas.soundOn = true;
				AudioPlayer.unmuteSound();
				return;
			} else {
				GameCanvas.soundOn = false;
				AudioPlayer.muteSound();
				return;
			}
		}
		if (lab == musicCheck) {
			if (musicCheck.getState() == 1) {
				GameCanvas.musicOn = true;
				AudioPlayer.unmuteMusic();
				// Turning music on plays sound 4 right away.
				GameMain.getSound(4).play();
				return;
			} else {
				GameCanvas.musicOn = false;
				AudioPlayer.muteMusic();
				return;
			}
		}
		if (lab == playAgainItem) {
			// Play again follows the same token check as the menu's play item, but its no-token
			// dialog passes true as the fourth argument.
			if (NetworkTask.tokens > 0) {
				NetworkTask.loadQuestions();
				GameCanvas
						.showDialog(
								GameMain.getTextLine(GameMain.TXT_MENU_PLEASE_WAIT),
								"", "", true,
								0,
								0xa04020);
				setState(0x0a);
				return;
			}
			GameCanvas
					.showDialog(
							GameMain.getTextLine(GameMain.TXT_NO_TOKENS_BUY_NOW),
							GameMain.getTextLine(GameMain.TXT_NO),
							GameMain.getTextLine(GameMain.TXT_YES), true,
							0, 0xa04020);
			setState(0x0b);
			return;
		}
		if (lab == quitItem) {
			setState(0);
			return;
		}
		// The empty branch skips non-matching widgets, and tell-a-friend switches Engine to mode
		// 2.
		if (lab != this.tellFriendItem)
			;
		else {
			Engine.enterMode(2);
			GameCanvas.setState(0x10);
			return;
		}
	}

	/**
	 * A pending dirty flag forces the current panel to repaint, and the flag is cleared after
	 * every paint.
	 */
	final void paint(Graphics g) {
		if (dirty) {
			currentPanel.dirty = true;
		}
		currentPanel.paintAtOrigin(g);
		dirty = false;
	}
	
}
