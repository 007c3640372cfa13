/*
 * Loads display text through ConfigReader. loadTable reads the "Main" section into rows of 6
 * '|'-separated columns. loadConfig reads the "PP" section line by line into text01 to text103 and
 * into alias fields here and in Texts. The order of readLine calls is the layout of that section,
 * so adding or removing a call shifts every later string. After loading, empty PrizeClient profile
 * fields get emptyText.
 */
package garletix;

import java.util.Vector;

public class Strings extends ConfigReader {

	public static String[][] menuTable;
	/**
	 * seekMarker runs with languageIndex set to −1, and the caller's index is put back before any
	 * line is read.
	 */
	public static void loadTable() {
		int backup = languageIndex;
		int i = 0;
		languageIndex = -1;
		seekMarker("Main");
		languageIndex = backup;
	
		Vector temp = new Vector();
		String line;
		// Rows end at the first line that starts with '['; an empty line makes charAt(0) throw.
		while ((line = readLine()).charAt(0) != '[') {
			temp.addElement(line);
		}
		
		menuTable = new String[temp.size()][6];
		for (i = 0; i < temp.size(); i++) {
			String string = (String) temp.elementAt(i);
			// Always fills 6 columns: "a|b|c" gives a, b, c, c, c, c, because the last piece
			// repeats. Anything after a sixth '|' is dropped.
			for (int j = 0; j < 6; j++) {
				int pos = string.indexOf('|');
				if (pos != -1) {
					menuTable[i][j] = string.substring(0, pos).trim();
					string = string.substring(pos + 1);
				} else {
					menuTable[i][j] = string.trim();
				}
			}
		}		
	}
	
	/**
	 * Each chained assignment gives every named field the same String instance for that line.
	 * Text01 is the first line after the "PP" marker.
	 */
	public static void loadConfig() {
		seekMarker("PP");
		
	// text01 also fills RETURN_TITLE when RegistrationScreen shows tab 100.
	text01 = Texts.editProfileTitle = Texts.titleProfile = loadingItem1 = bootItem2 = softKeyNext = readLine();
	// text02 is the left soft label on every RegistrationScreen page.
	text02 = Texts.exit = Texts.menuExit = labelExit = readLine();
	// text03 is the hint that RegistrationScreen wraps into its key lines.
	text03 = Texts.phoneHint2 = loadingItem2 = bootItem3 = softKeyClose = readLine();
	// text04 is shown while the phone-number load is pending.
	text04 = Texts.loadingProfile = loadingItem3 = bootItem4 = readLine();
	// text05 is the title shown while the login request is pending.
	text05 = loadingItem4 = menuItem1 = readLine();
	// text06 is the title shown while the start request is pending.
	text06 = loadingItem5 = menuItem2 = readLine();
	text07 = Texts.dialogEmpty = helpText = readLine();
	text08 = Texts.fieldUserName = readLine();
	text09 = noticeBody = readLine();
	text10 = Texts.saveFailedTitle = noticeHeader = readLine();
	// text11 is the message for every 400–499 status on the registration error page.
	text11 = Texts.saveFailedText = loadingItem6 = menuItem3 = readLine();
	text12 = Texts.softkeyHint = Texts.menuHint = noticeFooter = readLine();
	text13 = Texts.done = Texts.proceed = Texts.enterPhone = Texts.save = labelOk = softKeyOk = readLine();
	// One string serves six progress labels.
	text14 = Texts.loading = textLoading = textProcessing = textExiting = textApplying = textOrdering = readLine();
	text15 = Texts.confirmPrice = offerPriceText = readLine();
	text16 = confirmOptions = readLine();
	text17 = mainMenuItems = readLine();
	text18 = quitQuestion = readLine();
	text19 = yesNoOptions = readLine();
	text20 = noPrizesQuestion = readLine();
	text21 = Texts.fieldInfo1 = readLine();
	text22 = Texts.saving = textSaving = notifyText = readLine();
	text23 = Texts.linkOpened = pointsMessage = readLine();
	text24 = resultOptions = readLine();
	text25 = Texts.fieldInfo2 = readLine();
	text26 = Texts.fieldOptIn = notificationLabel = readLine();
	text27 = Texts.valueOn = onText = enabledText = readLine();
	text28 = Texts.valueOff = Texts.imageNone = offText = disabledText = readLine();
	text29 = soundLabel = readLine();
	text30 = vibrationLabel = readLine();
	text31 = moreMenuItems = readLine();
	text32 = scoresTitle = readLine();
	text33 = Texts.aboutText = infoText = readLine();
	text34 = labelClear = readLine();
	text35 = clearScoresQuestion = readLine();
	// configEntry36 is the right soft label on the registration form and error pages.
	text36 = Texts.select = labelSelect = configEntry36 = readLine();
	text37 = vibrationQuestion = readLine();
	text38 = Texts.fieldInfo3 = readLine();
	// configEntry39 is the title prefix placed before a status number in both the registration
	// error page and SceneManager.getErrorMessage.
	text39 = Texts.errorTitle = errorPrefix = configEntry39 = readLine();
	text40 = Texts.fieldInfo4 = readLine();
	// configEntry41 labels the retry row and the retry soft key.
	text41 = Texts.retry = labelRetry = configEntry41 = readLine();
	text42 = enabledSuffix = disabledSuffix = readLine();
	text43 = Texts.fieldZipCode = readLine();
	// All six option-list names share text44, and their tails share text46.
	text44 = vibrationOnOptions = vibrationOffOptions = soundOnOptions = soundOffOptions = notificationOnOptions = notificationOffOptions = readLine();
	text45 = Texts.fieldInfo5 = readLine();
	text46 = Texts.no = vibrationOnOptionsTail = vibrationOffOptionsTail = soundOnOptionsTail = soundOffOptionsTail = notificationOnOptionsTail = notificationOffOptionsTail = readLine();
	text47 = Texts.fieldEmail = readLine();
	text48 = soundQuestion = readLine();
	// text49 is the message shown while SceneManager's retry refresh runs.
	text49 = loadingItem7 = menuItem4 = readLine();
	text50 = Texts.hintUserName = readLine();
	text51 = Texts.hintText = readLine();
	text52 = Texts.hintShortText = readLine();
	text53 = Texts.hintZipCode = readLine();
	// this line is skipped
	readLine();
	
	// Because of the skipped line, text54 is the 55th line after the marker.
	text54 = Texts.optInQuestion = notificationQuestion = readLine();
	text55 = Texts.optionPageSize = readLine();
	text56 = Texts.optionFilter = readLine();
	text57 = Texts.optionImageSize = readLine();
	text58 = Texts.pageSize25 = readLine();
	text59 = Texts.pageSize50 = readLine();
	text60 = Texts.noItems = Texts.noAffordableItems = defaultHint = readLine();
	text61 = buyQuestionPrefix = readLine();
	text62 = Texts.confirmQuestion = buyQuestionSuffix = readLine();
	text63 = Texts.pageSize100 = readLine();
	text64 = newPrizesText = readLine();
	text65 = Texts.imageSmall = readLine();
	// emptyText is the fallback for PrizeClient.userName and zipCode at the end of loadConfig.
	text66 = emptyText = readLine();
	text67 = statusPrefix = readLine();
	text68 = statusSuffix = readLine();
	text69 = Texts.titleSearch = rewardNone = readLine();
	text70 = rewardPrefix = readLine();
	text71 = Texts.noteSuffixDefault = rewardSuffix = readLine();
	text72 = Texts.confirmItem = readLine();
	// Every error* field and timeoutMessage hold this one line, so all those errors show the same
	// text.
	text73 = Texts.linkFailed = errorTimeout = timeoutMessage = error501 = error601 = error602 = error603 = error604 = error620 = error621 = error622 = error651 = error701 = error702 = error5xx = errorUnknown = readLine();
	text74 = Texts.imageLarge = readLine();
	text75 = Texts.editNoteShort = Texts.editNoteLong = readLine();
	text76 = Texts.pagePrefix = Texts.listPagePrefix = readLine();
	text77 = Texts.pageSeparator = readLine();
	text78 = Texts.pricePrefix = readLine();
	text79 = Texts.redeem = Texts.menuRedeem = readLine();
	text80 = Texts.yes = Texts.confirm = readLine();
	text81 = Texts.cancel = Texts.dismiss = readLine();
	text82 = Texts.sessionPrefix = Texts.statusProfile = readLine();
	text83 = Texts.tokensPrefix = Texts.statusSearch = readLine();
	text84 = Texts.blingPrefix = Texts.statusHome = Texts.confirmBalance = readLine();
	text85 = Texts.edit = readLine();
	text86 = Texts.aboutTitle = Texts.about = readLine();
	text87 = Texts.notePrefixDefault = readLine();
	text88 = Texts.openLinkPrompt = readLine();
	text89 = Texts.settingsTitle = Texts.menuSettings = readLine();
	text90 = Texts.search = Texts.menuSearch = Texts.searchHint1 = readLine();
	text91 = Texts.searchHint2 = readLine();
	text92 = Texts.phonePrefix = Texts.phoneHint1 = readLine();
	text93 = Texts.notePrefix = Texts.noteHint1 = readLine();
	text94 = Texts.submit = readLine();
	text95 = Texts.noteHint2 = readLine();
	text96 = Texts.linkExitRequired = readLine();
	text97 = Texts.selectPrefix = Texts.enterPrefix = readLine();
	// text98, text99 and text100 are the tails that getErrorMessage appends for codes −1, −2 and
	// −3.
	text98 = exitItem1 = menuItem5 = readLine();
	text99 = exitItem2 = menuItem6 = readLine();
	text100 = bootItem1 = menuItem7 = readLine();
	// text101 is also the left soft label on SceneManager's error dialog.
	text101 = Texts.back = Texts.leave = Texts.backToList = Texts.close = Texts.skip = Texts.menuReturn = labelBack = softKeyBack = readLine();
	text102 = Texts.titleHome = readLine();
	// text103 is the 104th and last line read; further lines in the section are never read.
	text103 = Texts.versionPrefix = readLine();
	// PrizeClient took these before any text was loaded
	if (PrizeClient.userName == null)
		PrizeClient.userName = emptyText;
	if (PrizeClient.zipCode == null)
		PrizeClient.zipCode = emptyText;
		
	}
	
	// the shell's names of the [PP] lines
	public static String loadingItem1, bootItem2, softKeyNext, labelExit, loadingItem2, bootItem3, softKeyClose;
	public static String loadingItem3, bootItem4, loadingItem4, menuItem1, loadingItem5, menuItem2, helpText, notifyText;
	public static String noticeBody, noticeHeader, loadingItem6, menuItem3, noticeFooter, labelOk, softKeyOk;
	public static String textLoading, offerPriceText, confirmOptions, mainMenuItems, quitQuestion, yesNoOptions;
	public static String noPrizesQuestion, textProcessing, textSaving, pointsMessage, resultOptions, textExiting;
	public static String notificationLabel, onText, offText, soundLabel, vibrationLabel, moreMenuItems, scoresTitle;
	public static String infoText, labelClear, clearScoresQuestion, labelSelect, configEntry36, vibrationQuestion;
	public static String enabledText, errorPrefix, configEntry39, disabledText, labelRetry, configEntry41, enabledSuffix;
	public static String disabledSuffix, vibrationOnOptions, vibrationOffOptions, vibrationOnOptionsTail;
	public static String vibrationOffOptionsTail, soundQuestion, loadingItem7, menuItem4, soundOnOptions;
	public static String soundOffOptions, soundOnOptionsTail, soundOffOptionsTail, notificationQuestion;
	public static String notificationOnOptions, notificationOffOptions, notificationOnOptionsTail;
	public static String notificationOffOptionsTail, textApplying, defaultHint, buyQuestionPrefix, buyQuestionSuffix;
	public static String textOrdering, newPrizesText, timeoutMessage, emptyText, statusPrefix, statusSuffix, rewardNone;
	public static String rewardPrefix, rewardSuffix, errorTimeout, error501, error601, error602, error603, error604;
	public static String error620, error621, error622, error651, error701, error702, error5xx, errorUnknown, exitItem1;
	public static String menuItem5, exitItem2, menuItem6, bootItem1, menuItem7, labelBack, softKeyBack;

	/**
	 * Holds the [PP] lines in read order, numbered by position, with the one skipped line between
	 * text53 and text54.
	 */
	public static String text01;
	public static String text02;
	public static String text03;
	public static String text04;
	public static String text05;
	public static String text06;
	public static String text07;
	public static String text08;
	public static String text09;
	public static String text10;
	public static String text11;
	public static String text12;
	public static String text13;
	public static String text14;
	public static String text15;
	public static String text16;
	public static String text17;
	public static String text18;
	public static String text19;
	public static String text20;
	public static String text21;
	public static String text22;
	public static String text23;
	public static String text24;
	public static String text25;
	public static String text26;
	public static String text27;
	public static String text28;
	public static String text29;
	public static String text30;
	public static String text31;
	public static String text32;
	public static String text33;
	public static String text34;
	public static String text35;
	public static String text36;
	public static String text37;
	public static String text38;
	public static String text39;
	public static String text40;
	public static String text41;
	public static String text42;
	public static String text43;
	public static String text44;
	public static String text45;
	public static String text46;
	public static String text47;
	public static String text48;
	public static String text49;
	public static String text50;
	public static String text51;
	public static String text52;
	public static String text53;
	public static String text54;
	public static String text55;
	public static String text56;
	public static String text57;
	public static String text58;
	public static String text59;
	public static String text60;
	public static String text61;
	public static String text62;
	public static String text63;
	public static String text64;
	public static String text65;
	public static String text66;
	public static String text67;
	public static String text68;
	public static String text69;
	public static String text70;
	public static String text71;
	public static String text72;
	public static String text73;
	public static String text74;
	public static String text75;
	public static String text76;
	public static String text77;
	public static String text78;
	public static String text79;
	public static String text80;
	public static String text81;
	public static String text82;
	public static String text83;
	public static String text84;
	public static String text85;
	public static String text86;
	public static String text87;
	public static String text88;
	public static String text89;
	public static String text90;
	public static String text91;
	public static String text92;
	public static String text93;
	public static String text94;
	public static String text95;
	public static String text96;
	public static String text97;
	public static String text98;
	public static String text99;
	public static String text100;
	public static String text101;
	public static String text102;
	public static String text103;
}
