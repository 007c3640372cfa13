/*
 * Holds every localized text table, with one instance per language folder 0 to 4 under
 * /custom/loc, all built when the class loads. Localization returns the instance chosen by
 * persistent option 1 and caches it. Reload picks again, so a language change takes effect only
 * after Reload. Single strings are looked up through GetString using the index constants below,
 * which map into three tables by range. String lists are looked up through GetStrings using the
 * EStrings constants.
 */
package Util;

public class LocalizationDataKeeper {
	private String[] iDataInGame;

	private String[] iDataMisc;

	private String[] iDataSoftkeys;

	private String[] iHelp;

	private String[] iAbout;

	private String[] iMainMenu;

	private String[] iGameMenu;

	private String[] iFormations;

	private String[] iTournament;

	/**
	 * Read with '_' and newline delimiters. GetStrings takes rows 0 to 3 as sound, language,
	 * difficulty and game duration.
	 */
	private String[][] iOptions;

	private String[][] iGUIData;

	/**
	 * Indexed by language number and filled once in the static block.
	 */
	public static LocalizationDataKeeper[] iLocalization;

	public static LocalizationDataKeeper iInstance;

	/**
	 * In-game message indices 0 to 15 index iDataInGame directly.
	 */
	private static final int InGameMessageBase = 0;

	public static final int EInGameMessageSideout = InGameMessageBase + 0;

	public static final int EInGameMessageCorner = InGameMessageBase + 1;

	public static final int EInGameMessageGoal = InGameMessageBase + 2;

	public static final int EInGameMessageFreeKick = InGameMessageBase + 3;

	public static final int EInGameMessagePenalty = InGameMessageBase + 4;

	public static final int EInGameMessageOffside = InGameMessageBase + 5;

	public static final int EInGameMessageGoalKick = InGameMessageBase + 6;

	public static final int EInGameMessageStaringPlay = InGameMessageBase + 7;

	public static final int EInGameMessageStaringExtra = InGameMessageBase + 8;

	public static final int EInGameMessageMakeStart = InGameMessageBase + 9;

	public static final int EInGameMessageHalfTimeFinished = InGameMessageBase
			+ 10;

	public static final int EInGameMessageFullTimeFinished = InGameMessageBase
			+ 11;

	public static final int EInGameMessageExtraTimeFinished = InGameMessageBase
			+ 12;

	public static final int EInGameMessagePlayerWin = InGameMessageBase + 13;

	public static final int EInGameMessagePlayerLose = InGameMessageBase + 14;

	public static final int EInGameMessagePlayerGotDraw = InGameMessageBase + 15;

	/**
	 * Misc GUI indices run from 16 to 40. GetString subtracts 16, so EGUIMiscPaused, 30, reads
	 * iDataMisc[14].
	 */
	private static final int GUIMiscBase = InGameMessageBase + 16;

	public static final int EGUIMiscMainMenuCaption = GUIMiscBase + 0;

	public static final int EGUIMiscGameMenuCaption = GUIMiscBase + 1;

	public static final int EGUIMiscPlayerTeamSelectionCaption = GUIMiscBase + 2;

	public static final int EGUIMiscOpponentTeamSelectionCaption = GUIMiscBase + 3;

	public static final int EGUIMiscFormationSelectionCaption = GUIMiscBase + 4;

	public static final int EGUIMiscTournamentCaption = GUIMiscBase + 5;

	public static final int EGUIMiscHelpCaption = GUIMiscBase + 6;

	public static final int EGUIMiscAboutCaption = GUIMiscBase + 7;

	public static final int EGUIMiscOptionsCaption = GUIMiscBase + 8;

	public static final int EGUIMiscLoadingText = GUIMiscBase + 9;

	public static final int EGUIMiscEndGameConfirmation = GUIMiscBase + 10;

	public static final int EGUIMiscEndMatchConfirmation = GUIMiscBase + 11;

	public static final int EGUIMiscNewTournamentSelection = GUIMiscBase + 12;

	public static final int EGUIMiscContinueTournamentSelection = GUIMiscBase + 13;

	public static final int EGUIMiscPaused = GUIMiscBase + 14;

	public static final int EGUIMiscPressAnyKey = GUIMiscBase + 15;

	public static final int EGUIMiscTeamWonTournament = GUIMiscBase + 16;

	public static final int EGUIMiscTeamLostTournament = GUIMiscBase + 17;

	public static final int EGUIMiscGroupRound = GUIMiscBase + 18;

	public static final int EGUIMiscPlayOffRound = GUIMiscBase + 19;

	public static final int EGUIMiscPlayFinal = GUIMiscBase + 20;

	public static final int EGUIMiscGroup = GUIMiscBase + 21;

	public static final int EGUIMiscPlayOff = GUIMiscBase + 22;

	public static final int EGUIMiscPlayer = GUIMiscBase + 23;

	public static final int EGUIMiscFouled = GUIMiscBase + 24;

	/**
	 * Softkey indices start at 41, so EGUISoftkeysBack, 42, reads iDataSoftkeys[1]. Any added misc
	 * string must move this base, or its index falls into the softkey range.
	 */
	private static final int GUISoftkeysBase = GUIMiscBase + 25;

	public static final int EGUISoftkeysOK = GUISoftkeysBase + 0;

	public static final int EGUISoftkeysBack = GUISoftkeysBase + 1;

	public static final int EGUISoftkeysExit = GUISoftkeysBase + 2;

	public static final int EGUISoftkeysYes = GUISoftkeysBase + 3;

	public static final int EGUISoftkeysNo = GUISoftkeysBase + 4;

	public static final int EGUISoftkeysSelect = GUISoftkeysBase + 5;

	public static final int EGUISoftkeysProceed = GUISoftkeysBase + 6;

	/**
	 * The EStrings values are a separate numbering used only by GetStrings, so their overlap with
	 * GetString indices causes no conflict.
	 */
	public static final int EStringsHelp = 0;

	public static final int EStringsAbout = 1;

	public static final int EStringsGameMenu = 2;

	public static final int EStringsMainMenu = 3;

	public static final int EStringsFormationNames = 4;

	public static final int EStringsOptionsSound = 5;

	public static final int EStringsOptionsLanguage = 6;

	public static final int EStringsOptionsDifficulty = 7;

	public static final int EStringsOptionsGameDuration = 8;

	public static final int EStringsTournamentDescription = 9;

	public static final int EStringsTourGUIData = 10;
	static {
		// Every language is loaded up front, so switching through Reload needs no file reads, but
		// all five sets of tables stay in memory.
		iLocalization = new LocalizationDataKeeper[5];
		for (int i = 0; i < 5; ++i)
			iLocalization[i] = new LocalizationDataKeeper(i);
	}

	public static LocalizationDataKeeper Localization() {
		if (iInstance == null) {
			// The option value must be 0 to 4; anything else throws
			// ArrayIndexOutOfBoundsException.
			int var = RPersistentDataKeeper.PersistentData().OptionValue(1);
			iInstance = iLocalization[var];
		}
		return iInstance;
	}

	public static void Reload() {
		// Unlike Localization, this always re-reads the option and replaces the cached instance.
		int var = RPersistentDataKeeper.PersistentData().OptionValue(1);
		iInstance = iLocalization[var];
	}

	private LocalizationDataKeeper() {
		this(0);
	}

	private LocalizationDataKeeper(int aVar) {
		int var = aVar;
		String pref = "/custom/loc/" + var + "/";
		iDataInGame = RDataReader.ReadTable(pref + "ingame", '\n', '\n')[0];
		iDataMisc = RDataReader.ReadTable(pref + "gui_misc", '\n', '\n')[0];
		iDataSoftkeys = RDataReader.ReadTable(pref + "gui_softkeys", '\n',
				'\n')[0];
		iHelp = RDataReader.ReadTable(pref + "help", '\n', '\n')[0];
		iAbout = RDataReader.ReadTable(pref + "about", '\n', '\n')[0];
		iMainMenu = RDataReader.ReadTable(pref + "mm", '\n', '\n')[0];
		iGameMenu = RDataReader.ReadTable(pref + "gm", '\n', '\n')[0];
		iFormations = RDataReader.ReadTable(pref + "formations", '\n', '\n')[0];
		iOptions = RDataReader.ReadTable(pref + "options", '_', '\n');
		iTournament = RDataReader.ReadTable(pref + "tourdesc", '\n', '\n')[0];
		iGUIData = RDataReader.ReadTable(pref + "tourgui");

	}

	public String GetString(int aStringIndex) {
		// Bases are tested from highest to lowest so each index lands in the table whose range
		// holds it. A negative index returns an empty string.
		if (aStringIndex >= GUISoftkeysBase)
			return iDataSoftkeys[aStringIndex - GUISoftkeysBase];
		if (aStringIndex >= GUIMiscBase)
			return iDataMisc[aStringIndex - GUIMiscBase];
		if (aStringIndex >= InGameMessageBase)
			return iDataInGame[aStringIndex - InGameMessageBase];
		return new String();
	}

	/**
	 * Returns the stored arrays themselves. An unknown index gives an empty array, not null.
	 */
	public String[] GetStrings(int aStringsIndex) {
		String rv[] = null;
		switch (aStringsIndex) {
		case EStringsHelp:
			rv = iHelp;
			break;
		case EStringsAbout:
			rv = iAbout;
			break;
		case EStringsGameMenu:
			rv = iGameMenu;
			break;
		case EStringsMainMenu:
			rv = iMainMenu;
			break;
		case EStringsFormationNames:
			rv = iFormations;
			break;
		case EStringsOptionsSound:
			rv = iOptions[0];
			break;
		case EStringsOptionsLanguage:
			rv = iOptions[1];
			break;
		case EStringsOptionsDifficulty:
			rv = iOptions[2];
			break;
		case EStringsOptionsGameDuration:
			rv = iOptions[3];
			break;
		case EStringsTournamentDescription:
			rv = iTournament;
			break;
		case EStringsTourGUIData:
			// Only the first row of the tourgui table is exposed.
			rv = iGUIData[0];
			break;
		default:
			rv = new String[0];
		}
		return rv;
	}

}
