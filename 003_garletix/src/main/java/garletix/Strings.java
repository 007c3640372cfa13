package garletix;

import java.util.Vector;

public class Strings extends ConfigReader {

	public static String[][] menuTable;
	public static void loadTable() {
		int backup = markerIndex;
		int i = 0;
		markerIndex = -1;
		seekMarker("Main");
		markerIndex = backup;
	
		Vector temp = new Vector();
		String line;
		while ((line = readLine()).charAt(0) != '[') {
			temp.addElement(line);
		}
		
		menuTable = new String[temp.size()][6];
		for (i = 0; i < temp.size(); i++) {
			String string = (String) temp.elementAt(i);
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
	
	public static void loadConfig() {
		seekMarker("PP");
		
	text01 = Texts.fieldUserName = loadingItem1 = bootItem2 = softKeyNext = readLine();
	text02 = Texts.exit = labelExit = readLine();
	text03 = Texts.fieldInfo1 = loadingItem2 = bootItem3 = softKeyClose = readLine();
	text04 = Texts.fieldInfo2 = loadingItem3 = bootItem4 = readLine();
	text05 = Texts.fieldInfo3 = loadingItem4 = menuItem1 = readLine();
	text06 = Texts.fieldInfo4 = loadingItem5 = menuItem2 = readLine();
	text07 = Texts.fieldZipCode = helpText = readLine();
	text08 = Texts.fieldInfo5 = notifyText = readLine();
	text09 = Texts.fieldEmail = noticeBody = readLine();
	text10 = Texts.fieldOptIn = noticeHeader = readLine();
	text11 = Texts.hintUserName = loadingItem6 = menuItem3 = readLine();
	text12 = Texts.hintText = noticeFooter = readLine();
	text13 = Texts.hintShortText = labelOk = softKeyOk = readLine();
	text14 = Texts.hintZipCode = textLoading = readLine();
	text15 = Texts.optionPageSize = offerPriceText = readLine();
	text16 = Texts.optionFilter = confirmOptions = readLine();
	text17 = Texts.optionImageSize = mainMenuItems = readLine();
	text18 = Texts.pageSize25 = quitQuestion = readLine();
	text19 = Texts.pageSize50 = yesNoOptions = readLine();
	text20 = Texts.pageSize100 = noPrizesQuestion = readLine();
	text21 = Texts.valueOff = textProcessing = readLine();
	text22 = Texts.valueOn = textSaving = readLine();
	text23 = Texts.imageSmall = pointsMessage = readLine();
	text24 = Texts.imageLarge = resultOptions = readLine();
	text25 = Texts.imageNone = textExiting = readLine();
	text26 = Texts.editNoteShort = notificationLabel = readLine();
	text27 = Texts.editNoteLong = onText = readLine();
	text28 = Texts.pagePrefix = offText = readLine();
	text29 = Texts.pageSeparator = soundLabel = readLine();
	text30 = Texts.listPagePrefix = vibrationLabel = readLine();
	text31 = Texts.saving = moreMenuItems = readLine();
	text32 = Texts.pricePrefix = scoresTitle = readLine();
	text33 = Texts.redeem = infoText = readLine();
	text34 = Texts.confirmBalance = labelClear = readLine();
	text35 = Texts.confirmItem = clearScoresQuestion = readLine();
	text36 = Texts.select = labelSelect = configEntry36 = readLine();
	text37 = Texts.confirmPrice = vibrationQuestion = readLine();
	text38 = Texts.confirmQuestion = enabledText = readLine();
	text39 = Texts.errorTitle = errorPrefix = configEntry39 = readLine();
	text40 = Texts.confirm = disabledText = readLine();
	text41 = Texts.retry = labelRetry = configEntry41 = readLine();
	text42 = Texts.dismiss = enabledSuffix = readLine();
	text43 = Texts.loadingProfile = disabledSuffix = readLine();
	text44 = Texts.sessionPrefix = vibrationOnOptions = readLine();
	text45 = Texts.tokensPrefix = vibrationOffOptions = readLine();
	text46 = Texts.blingPrefix = vibrationOnOptionsTail = readLine();
	text47 = Texts.edit = vibrationOffOptionsTail = readLine();
	text48 = Texts.leave = soundQuestion = readLine();
	text49 = Texts.about = loadingItem7 = menuItem4 = readLine();
	text50 = Texts.notePrefixDefault = soundOnOptions = readLine();
	text51 = Texts.noteSuffixDefault = soundOffOptions = readLine();
	text52 = Texts.enterPhone = soundOnOptionsTail = readLine();
	text53 = Texts.dialogEmpty = soundOffOptionsTail = readLine();
	// this line is skipped
	readLine();
	
	text54 = Texts.backToList = notificationQuestion = readLine();
	text55 = Texts.openLinkPrompt = notificationOnOptions = readLine();
	text56 = Texts.proceed = notificationOffOptions = readLine();
	text57 = Texts.noAffordableItems = notificationOnOptionsTail = readLine();
	text58 = Texts.noItems = notificationOffOptionsTail = readLine();
	text59 = Texts.saveFailedTitle = textApplying = readLine();
	text60 = Texts.saveFailedText = defaultHint = readLine();
	text61 = Texts.settingsTitle = buyQuestionPrefix = readLine();
	text62 = Texts.close = buyQuestionSuffix = readLine();
	text63 = Texts.searchHint1 = textOrdering = readLine();
	text64 = Texts.searchHint2 = newPrizesText = readLine();
	text65 = Texts.search = timeoutMessage = readLine();
	text66 = Texts.phoneHint1 = emptyText = readLine();
	text67 = Texts.phoneHint2 = statusPrefix = readLine();
	text68 = Texts.phonePrefix = statusSuffix = readLine();
	text69 = Texts.notePrefix = rewardNone = readLine();
	text70 = Texts.submit = rewardPrefix = readLine();
	text71 = Texts.skip = rewardSuffix = readLine();
	text72 = Texts.noteHint1 = errorTimeout = readLine();
	text73 = Texts.noteHint2 = error501 = readLine();
	text74 = Texts.linkFailed = error601 = readLine();
	text75 = Texts.linkExitRequired = error602 = readLine();
	text76 = Texts.linkOpened = error603 = readLine();
	text77 = Texts.selectPrefix = error604 = readLine();
	text78 = Texts.editProfileTitle = error620 = readLine();
	text79 = Texts.versionPrefix = error621 = readLine();
	text80 = Texts.aboutText = error622 = readLine();
	text81 = Texts.aboutTitle = error651 = readLine();
	text82 = Texts.optInQuestion = error701 = readLine();
	text83 = Texts.enterPrefix = error702 = readLine();
	text84 = Texts.menuHint = error5xx = readLine();
	text85 = Texts.softkeyHint = errorUnknown = readLine();
	text86 = Texts.titleHome = readLine();
	text87 = Texts.titleProfile = readLine();
	text88 = Texts.titleSearch = readLine();
	text89 = Texts.loading = readLine();
	text90 = Texts.yes = readLine();
	text91 = Texts.no = readLine();
	text92 = Texts.menuSettings = readLine();
	text93 = Texts.menuSearch = readLine();
	text94 = Texts.menuRedeem = readLine();
	text95 = Texts.menuReturn = readLine();
	text96 = Texts.menuExit = readLine();
	text97 = Texts.save = readLine();
	text98 = Texts.statusHome = exitItem1 = menuItem5 = readLine();
	text99 = Texts.statusProfile = exitItem2 = menuItem6 = readLine();
	text100 = Texts.statusSearch = bootItem1 = menuItem7 = readLine();
	text101 = Texts.back = labelBack = softKeyBack = readLine();
	text102 = Texts.cancel = readLine();
	text103 = Texts.done = readLine();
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
