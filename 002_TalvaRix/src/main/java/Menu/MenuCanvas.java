/*
 * Runs the game's menu screens as a state machine keyed by the GAME_STATE constants. Each state
 * shows a row of m_MenuArray as menu items, shows one of the text or tournament panes, or hands
 * control to GUIConstructor.iInstance through numbered ProcessCommand calls. The constructor loads
 * localized strings and builds the menu rows through loadLanguageStrings, then builds the panes.
 * paint opens the main menu on the first paint; after that, selections arrive in
 * OnMenuItemSelected or OnRSKPressed and back presses in OnLSKPressed. Those record choices in
 * iGameContext, myFormation and persistent options, update the shared flags inTournament, inGame,
 * tournamentScreen and musicPlaying, and then call DisplayMenu, whose branches read those flags.
 */
package Menu;

import TalvaRix.KCDisplayObject;
import TalvaRix.KCMenuItem;
import TalvaRix.KCScrollableTextArea;
import TalvaRix.KCUtilities;

import Util.CustomDataKeeper;
import Util.LocalizationDataKeeper;
import Util.RPersistentDataKeeper;
import Util.RSound;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuCanvas extends MotorolaCanvas {

    //menu items for each game state
    private KCMenuItem[][] m_MenuArray = null;

    /**
     * Holds the chosen player and opponent team indexes and the draw flag. DisplayMenu hands it to
     * GUIConstructor before starting or resuming a match.
     */
    private TGameContext iGameContext = new TGameContext();

    /**
     * Stays -1 until the first paint, which uses that value to open the main menu exactly once.
     * After that it holds the last state DisplayMenu finished building.
     */
    private int m_iGameState = -1;

    /**
     * loc, custom and options are reassigned on every loadLanguageStrings call, so they always
     * refer to the currently chosen language.
     */
    private LocalizationDataKeeper loc;
    private CustomDataKeeper custom;
    private RPersistentDataKeeper options;

    /**
     * Values 0 to 9 double as row indexes into m_MenuArray; values 20 to 24 have no row and are
     * handled only by dedicated branches in DisplayMenu.
     */
    public static final int GAME_STATE_MAIN_MENU = 0;
    public static final int GAME_STATE_CHOOSETEAM = 1;
    public static final int GAME_STATE_CHOOSEOPPONENT = 2;
    public static final int GAME_STATE_SELECTFORMATION = 3;
    public static final int GAME_STATE_OPTIONS = 4;
    public static final int GAME_STATE_OPTIONS_SOUND = 5;
    public static final int GAME_STATE_OPTIONS_LANGUAGE = 6;
    public static final int GAME_STATE_OPTIONS_DIFFICULTY = 7;
    public static final int GAME_STATE_OPTIONS_DURATION = 8;
    public static final int GAME_STATE_INGAMEMENU = 9;
    public static final int GAME_STATE_HELP = 10;
    public static final int GAME_STATE_TOURNAMENT = 11;
    public static final int GAME_STATE_TOURNAMENT_HELP = 12;
    public static final int GAME_STATE_TOURNAMENT_CHOOSE_TEAM = 13;
    public static final int GAME_STATE_TOURNAMENT_SHOW_GROUP_FIXTURES = 14;
    public static final int GAME_STATE_TOURNAMENT_SHOW_GROUP_TABLE = 15;
    public static final int GAME_STATE_TOURNAMENT_SELECT_FORMATION = 16;
    public static final int GAME_STATE_ABOUT = 17;
    public static final int GAME_STATE_EXIT_FROM_GAME = 18;
    public static final int GAME_STATE_PLAYGAME = 20; 
    public static final int GAME_STATE_CONTINUEGAME = 21;
    public static final int GAME_STATE_SHOWGROUP = 22;
    public static final int GAME_STATE_EXIT = 23;
    public static final int GAME_STATE_CONFIRM_SOUND = 24;
    //Tournament screen level (where am I in the tournament)
    public static final int TOURNAMENT_SCREEN_HELP = 1;
    /**
     * These values are stored in tournamentScreen. The switch in OnLSKPressed matches them by
     * their literal numbers 1, 2, 3 and 5, so renumbering them would break that switch.
     */
    public static final int TOURNAMENT_SCREEN_CHOOSE_TEAM = 2;
    public static final int TOURNAMENT_SCREEN_SHOW_GROUP_FIXTURES = 3;
    public static final int TOURNAMENT_SCREEN_SHOW_GROUP_TABLE = 4;
    public static final int TOURNAMENT_SCREEN_SELECT_FORMATION = 5;

    public static final int yAdjustment = 60;

    /**
     * DisplayMenu sets this after starting music. Every StopAll call in this class clears it, so
     * the next DisplayMenu call starts the music again.
     */
    public boolean musicPlaying = false; //keep track of whether the sound engine has been called to play music

    private String[] mainMenuStrings;
    /**
     * Replaced by the localized array in loadLanguageStrings before any menu row is built from it.
     */
    private String[] inGameMenuStrings = new String[5];

    private String[] helpStrings;
    private String[] aboutStrings;

    private String[] formationsStrings;
    private String[] tournamentStrings;
    private String[] teamNameStrings;
    private String[] teamNameShortStrings;
    private String[] soundOptionsStrings;
    private String[] languageOptionsStrings;
    private String[] difficultyOptionsStrings;
    private String[] durationOptionsStrings;
    /**
     * Entry i is localization string 16 + i, so entries 0 to 24 cover strings 16 to 40. For
     * example, guiMiscStrings[5] is string 21 (the tournament label), [6] is 22, [7] is 23 and
     * [21] is 37 (the group title prefix).
     */
    private String[] guiMiscStrings;

    private String softKeySelectString;
    private String softKeyBackString;
    private String softKeyExitString;
    private String softKeyOkString;
    private String softKeyProceedString;
    private String chooseYourTeamString;
    private String chooseYourOpponentString;
    private String selectFormationString;
    private String inGameMenuString;
    private String optionsString;

    /**
     * Field initializers run before the constructor body, so this persisted option 1 is already
     * set when the constructor calls loadLanguageStrings with it.
     */
    private int currentLanguage = RPersistentDataKeeper.PersistentData().OptionValue(1);
    /**
     * Tracks which tournament screen is showing. OnRSKPressed and OnLSKPressed read it to decide
     * where proceed and back lead.
     */
    private int tournamentScreen = TOURNAMENT_SCREEN_HELP;
    public boolean inTournament = false;
    public boolean inGame = false;
    /**
     * Stays false while the constructor's own loadLanguageStrings call runs, which keeps that call
     * from jumping to the language menu.
     */
    public boolean initialised = false;

    /**
     * The three text panes are built once in the constructor; a language change updates their text
     * through setText rather than building them again.
     */
    private KCScrollableTextArea helpScreen;
    private KCScrollableTextArea aboutScreen;
    private KCScrollableTextArea tournamentIntroScreen;

    private GroupFixtureScreen groupFixtureScreen;
    private GroupTableScreen groupTableScreen;
    private ConfirmationScreen confirmSoundScreen;

    private String myTeam;
    private String yourTeam;

    /**
     * Position of the chosen formation item, set in OnRSKPressed. It is passed to
     * ProcessCommand(8) for a new match, or saved as option 4 when the formation is changed
     * mid-match.
     */
    private int myFormation;

    public MenuCanvas(boolean _fullscreen, Display _display) {

        super(_fullscreen, _display);

        // This class declares its own inGame field, which hides the parent's, so super is needed
        // to set the parent's field.
        super.inGame = false;
        super.setRefreshRate(100);

        // Must run before the panes below are built, because they take helpStrings, aboutStrings
        // and tournamentStrings, which this call fills in.
        loadLanguageStrings(currentLanguage);

        ///////////////////////////////////////////
        // MAIN GAME MENU BUILDING
        //

        SetBackgroundImage(null, 0x009BD5DF);
        // The menu area starts two pixels below the top command bar and leaves room for two
        // command bars. For example, a 320-pixel-high screen with 20-pixel bars gives y = 22 and
        // height = 280.
        m_MenuSystem.SetPosition(0, KCUtilities.CommandBarHeight() + 2, getWidth(), getHeight() - 2 * KCUtilities.CommandBarHeight());
        m_MenuSystem.setPalette(0, 170, 0x00ffffff, 0x00000000, 0, 0, 0x00ffffff, 0x00ffffff, 0, 0x00ffffff, 0);
        m_MenuSystem.SetArrowType(-1);

        KCUtilities.InitialiseKeyHandler(-22, -21, -20, 35, 42);

        //construct help screen
	helpScreen = new KCScrollableTextArea(helpStrings, 2, KCUtilities.CommandBarHeight() + 2, getWidth() - 16, getHeight() - 2 * KCUtilities.CommandBarHeight() - 4, Font.getDefaultFont(), this,0);
	// Each pane is registered with addTickListener as soon as it is built, before it is ever shown
	// by AddDisplayObject.
	addTickListener(helpScreen);

        //construct about screen
        aboutScreen = new KCScrollableTextArea(aboutStrings, 2, KCUtilities.CommandBarHeight() + 2, getWidth() - 16, getHeight() - 2 * KCUtilities.CommandBarHeight() - 4, Font.getDefaultFont(), this,0);
	addTickListener(aboutScreen);

        //construct intro screen
        tournamentIntroScreen = new KCScrollableTextArea(tournamentStrings, 2, KCUtilities.CommandBarHeight() + 2, getWidth() - 16, getHeight() - 2 * KCUtilities.CommandBarHeight() - 4, Font.getDefaultFont(), this,0);
	addTickListener(tournamentIntroScreen);

        //construct group fixtures pane
        groupFixtureScreen = new GroupFixtureScreen(2, KCUtilities.CommandBarHeight() + 2, getWidth() - 16, getHeight() - 2 * KCUtilities.CommandBarHeight() - 4, Font.getDefaultFont(), this,0);
	addTickListener(groupFixtureScreen);

        //construct group table pane
        groupTableScreen = new GroupTableScreen(2, KCUtilities.CommandBarHeight() + 2, getWidth() - 16, getHeight() - 2 * KCUtilities.CommandBarHeight() - 4, Font.getDefaultFont(), this,0);
	addTickListener(groupTableScreen);

         //construct confirm sound screen
        confirmSoundScreen = new ConfirmationScreen(2, KCUtilities.CommandBarHeight() + 2, getWidth() - 4, getHeight() - 2 * KCUtilities.CommandBarHeight() - 4, Font.getDefaultFont(), this,0);
	addTickListener(confirmSoundScreen);

        // Sound is enabled every time the canvas is built. A user who turns it off in the options
        // sets this flag again in OnRSKPressed.
        RSound.Sound().soundDisabled = false;

        // Set last, so any later loadLanguageStrings call (a language change) redisplays the
        // language menu.
        initialised = true;
        
    }

    /**
     * Persists the language, reloads the localization and custom data, refills every string field
     * and rebuilds all menu rows. This means it must also run after a language change, not only at
     * startup.
     */
    private void loadLanguageStrings(int newLanguage) {

        // The choice is saved to option 1 before Reload, so anything that reads that option during
        // the reload sees the new language.
        RPersistentDataKeeper.PersistentData().SetOptionValue(1, newLanguage);
        LocalizationDataKeeper.Reload(); // the tournament screens read the chosen language too
        // newLanguage is used directly as the index into iLocalization, so it must lie within that
        // array. Language menu positions 0 to 4 map one-to-one onto it.
        loc = LocalizationDataKeeper.iLocalization[newLanguage];
        CustomDataKeeper.Reload();
        custom = CustomDataKeeper.iInstance;
        options = RPersistentDataKeeper.PersistentData();

        // Each number picks a localized string group: 3 for the main menu, 2 for the in-game menu,
        // 0 for help, 1 for about, 4 for formations and 9 for the tournament intro.
        mainMenuStrings = loc.GetStrings(3);
        inGameMenuStrings = loc.GetStrings(2);
        helpStrings = loc.GetStrings(0);
        aboutStrings = loc.GetStrings(1);
        formationsStrings = loc.GetStrings(4);
        tournamentStrings = loc.GetStrings(9);

        softKeySelectString = loc.GetString(46);
        softKeyBackString = loc.GetString(42);
        softKeyExitString = loc.GetString(43);
        softKeyOkString = loc.GetString(41);
        softKeyProceedString = loc.GetString(47);
        chooseYourTeamString = loc.GetString(18);
        chooseYourOpponentString = loc.GetString(19);
        selectFormationString = loc.GetString(20);
        inGameMenuString = loc.GetString(17);
        optionsString = loc.GetString(24);

        // Team names come from the custom data rather than the localization. The rows below index
        // them from 0 to 31, so at least 32 names are needed.
        teamNameStrings = custom.TeamNamesFull();
        teamNameShortStrings = custom.TeamNamesShort();

        soundOptionsStrings = loc.GetStrings(5);
        languageOptionsStrings = loc.GetStrings(6);
        difficultyOptionsStrings = loc.GetStrings(7);
        durationOptionsStrings = loc.GetStrings(8);

        // Copies 25 consecutive strings starting at string 16, so index i maps to string 16 + i.
        guiMiscStrings = new String[25];
        for(int i=0; i<guiMiscStrings.length; i++){
            guiMiscStrings[i] = loc.GetString(16 + i);
        }
      
        //create the actual menu arrays
        KCMenuItem[][] menuArray = {
            /*0*/ {MenuItemHelper(mainMenuStrings[0],"friendly.png",GAME_STATE_CHOOSETEAM,GAME_STATE_MAIN_MENU),
                MenuItemHelper(mainMenuStrings[1],"tournament.png",GAME_STATE_TOURNAMENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(mainMenuStrings[2],"options.png",GAME_STATE_OPTIONS,GAME_STATE_MAIN_MENU),
                MenuItemHelper(mainMenuStrings[3],"help.png", GAME_STATE_HELP, GAME_STATE_MAIN_MENU),
                MenuItemHelper(mainMenuStrings[4],"about.png", GAME_STATE_ABOUT, GAME_STATE_MAIN_MENU),
                MenuItemHelper(mainMenuStrings[5],"exit.png", GAME_STATE_EXIT, GAME_STATE_MAIN_MENU)
            },
            /*1*/ {
                MenuItemHelper(teamNameStrings[0],"f1.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[1],"f2.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[2],"f3.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[3],"f4.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[4],"f5.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[5],"f6.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[6],"f7.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[7],"f8.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[8],"f9.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[9],"f10.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[10],"f11.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[11],"f12.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[12],"f13.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[13],"f14.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[14],"f15.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[15],"f16.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[16],"f17.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[17],"f18.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[18],"f19.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[19],"f20.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[20],"f21.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[21],"f22.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[22],"f23.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[23],"f24.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[24],"f25.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[25],"f26.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[26],"f27.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[27],"f28.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[28],"f29.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[29],"f30.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[30],"f31.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU),
                MenuItemHelper(teamNameStrings[31],"f32.png",GAME_STATE_CHOOSEOPPONENT,GAME_STATE_MAIN_MENU)

            },
            /*2*/ {
                    MenuItemHelper(teamNameStrings[0],"f1.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[1],"f2.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[2],"f3.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[3],"f4.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[4],"f5.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[5],"f6.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[6],"f7.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[7],"f8.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[8],"f9.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[9],"f10.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[10],"f11.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[11],"f12.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[12],"f13.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[13],"f14.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[14],"f15.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[15],"f16.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[16],"f17.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[17],"f18.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[18],"f19.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[19],"f20.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[20],"f21.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[21],"f22.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[22],"f23.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[23],"f24.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[24],"f25.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[25],"f26.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[26],"f27.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[27],"f28.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[28],"f29.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[29],"f30.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[30],"f31.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM),
                MenuItemHelper(teamNameStrings[31],"f32.png",GAME_STATE_SELECTFORMATION,GAME_STATE_CHOOSETEAM)

            },
            /*3*/ {
                MenuItemHelper(formationsStrings[0],"group_24.png", GAME_STATE_PLAYGAME, GAME_STATE_CHOOSEOPPONENT),
                MenuItemHelper(formationsStrings[1],"group_24.png", GAME_STATE_PLAYGAME, GAME_STATE_CHOOSEOPPONENT),
                MenuItemHelper(formationsStrings[2],"group_24.png", GAME_STATE_PLAYGAME, GAME_STATE_CHOOSEOPPONENT),
                MenuItemHelper(formationsStrings[3],"group_24.png", GAME_STATE_PLAYGAME, GAME_STATE_CHOOSEOPPONENT),
                MenuItemHelper(formationsStrings[4],"group_24.png", GAME_STATE_PLAYGAME, GAME_STATE_CHOOSEOPPONENT),
                MenuItemHelper(formationsStrings[5],"group_24.png", GAME_STATE_PLAYGAME, GAME_STATE_CHOOSEOPPONENT),
                MenuItemHelper(formationsStrings[6],"group_24.png", GAME_STATE_PLAYGAME, GAME_STATE_CHOOSEOPPONENT)

            },
            /*4*/ {
                MenuItemHelper(soundOptionsStrings[0], null, GAME_STATE_OPTIONS_SOUND, GAME_STATE_MAIN_MENU),
                MenuItemHelper(languageOptionsStrings[0], null, GAME_STATE_OPTIONS_LANGUAGE, GAME_STATE_MAIN_MENU),
                MenuItemHelper(difficultyOptionsStrings[0], null, GAME_STATE_OPTIONS_DIFFICULTY, GAME_STATE_MAIN_MENU),
                MenuItemHelper(durationOptionsStrings[0], null, GAME_STATE_OPTIONS_DURATION, GAME_STATE_MAIN_MENU)
            },
            /*5*/ {
                MenuItemHelper(soundOptionsStrings[1],null,GAME_STATE_OPTIONS_SOUND,GAME_STATE_OPTIONS),
                MenuItemHelper(soundOptionsStrings[2],null,GAME_STATE_OPTIONS_SOUND,GAME_STATE_OPTIONS)
            },
            /*6*/ {
                MenuItemHelper(languageOptionsStrings[1],null,GAME_STATE_OPTIONS_LANGUAGE,GAME_STATE_OPTIONS),
                MenuItemHelper(languageOptionsStrings[2],null,GAME_STATE_OPTIONS_LANGUAGE,GAME_STATE_OPTIONS),
                MenuItemHelper(languageOptionsStrings[3],null,GAME_STATE_OPTIONS_LANGUAGE,GAME_STATE_OPTIONS),
                MenuItemHelper(languageOptionsStrings[4],null,GAME_STATE_OPTIONS_LANGUAGE,GAME_STATE_OPTIONS),
                MenuItemHelper(languageOptionsStrings[5],null,GAME_STATE_OPTIONS_LANGUAGE,GAME_STATE_OPTIONS)
            },
            /*7*/ {
        		MenuItemHelper(difficultyOptionsStrings[1],null,GAME_STATE_OPTIONS_DIFFICULTY,GAME_STATE_OPTIONS),
                MenuItemHelper(difficultyOptionsStrings[2],null,GAME_STATE_OPTIONS_DIFFICULTY,GAME_STATE_OPTIONS),
                MenuItemHelper(difficultyOptionsStrings[3],null,GAME_STATE_OPTIONS_DIFFICULTY,GAME_STATE_OPTIONS),
                MenuItemHelper(difficultyOptionsStrings[4],null,GAME_STATE_OPTIONS_DIFFICULTY,GAME_STATE_OPTIONS)
	    },
            /*8*/ {
                MenuItemHelper(durationOptionsStrings[1],null,GAME_STATE_OPTIONS_DURATION,GAME_STATE_OPTIONS),
                MenuItemHelper(durationOptionsStrings[2],null,GAME_STATE_OPTIONS_DURATION,GAME_STATE_OPTIONS),
		MenuItemHelper(durationOptionsStrings[3],null,GAME_STATE_OPTIONS_DURATION,GAME_STATE_OPTIONS)
            },
	    /*9*/ {
                MenuItemHelper(inGameMenuStrings[0], null, GAME_STATE_CONTINUEGAME, GAME_STATE_PLAYGAME),
                MenuItemHelper(inGameMenuStrings[1], null, GAME_STATE_SELECTFORMATION, GAME_STATE_PLAYGAME),
                MenuItemHelper(inGameMenuStrings[2], null, GAME_STATE_OPTIONS, GAME_STATE_PLAYGAME),
                MenuItemHelper(inGameMenuStrings[3], null, GAME_STATE_PLAYGAME, GAME_STATE_PLAYGAME),
                MenuItemHelper(inGameMenuStrings[4], null, GAME_STATE_EXIT_FROM_GAME, GAME_STATE_PLAYGAME)
            }
        };
        // Every item above carries its next and previous state. Rows 1 and 2 list the same 32
        // teams in the same order, so an item's position equals its index in teamNameStrings,
        // which the opponent filter in DisplayMenu relies on. Calling this method again replaces
        // every row with freshly built items.
        m_MenuArray = menuArray;

        // This is only true on a language change. Showing the options menu first sets its
        // localized title and back label, which the language menu keeps because it has no
        // command-handler branch of its own.
        if(initialised){
            DisplayMenu(GAME_STATE_OPTIONS);
            DisplayMenu(GAME_STATE_OPTIONS_LANGUAGE);
        }
    }

    protected boolean OnKeyPressed(int iKeyCode) {
        return true;
    }

    protected boolean OnPaint(Graphics g) {
        return false;
    }

    protected void paint(Graphics g) {
        
        super.paint( g );

        // The first paint after construction moves the state from -1 to 0 and builds the main
        // menu. DisplayMenu then stores a real state, so this block never runs again.
        if (m_iGameState ==-1) {
        	m_iGameState++;
            DisplayMenu(GAME_STATE_MAIN_MENU);
        }

    }

    /**
     * First acts on states that start, resume or leave a match or exit the application. It then
     * clears the screen, adds the items or pane for the requested state, sets that state's title
     * and softkey labels, and records the state.
     */
    public void DisplayMenu(int _menu) {

        // Asks for garbage collection before the old screen objects are dropped and new ones are
        // added.
        System.gc();
            // Music starts on any call while it is not flagged as playing. For PLAYGAME and
            // CONTINUEGAME it is stopped again a few lines below.
            if(!musicPlaying){
                RSound.Sound().PlayMusic();
                musicPlaying = true;
            }

        // Leaving a match clears both flags and sends command 18. It then carries on with state 0,
        // so the main menu is built in the same call.
        if (_menu == GAME_STATE_EXIT_FROM_GAME){
            inTournament = false;
            inGame = false;
            _menu = 0;
            GUIConstructor.iInstance.ProcessCommand(18, 0);
        }

        // Exiting stops all sound and sends command 17. It returns before the menu is cleared, so
        // m_iGameState is left unchanged.
        if(_menu == GAME_STATE_EXIT){
            RSound.Sound().StopAll();
            musicPlaying = false;
            GUIConstructor.iInstance.ProcessCommand(17, 0);
            return;
        } else if(_menu == GAME_STATE_TOURNAMENT){
        	m_MenuSystem.SetCommandHandler(guiMiscStrings[5], 
                    softKeyBackString, "", softKeyOkString);
        } else if (_menu == GAME_STATE_PLAYGAME) {
        	if(musicPlaying){
        		RSound.Sound().StopAll();
        		musicPlaying = false;
        	}
            if(!inGame){
                // A friendly always allows draws: with inTournament false the expression is true
                // without consulting the tournament. Inside a tournament the tournament's own rule
                // decides.
                iGameContext.iDrawPossible = !inTournament || GUIConstructor.iInstance.iTournament.IsDrawPossible();
                GUIConstructor.iInstance.iGameContext = iGameContext;
                GUIConstructor.iInstance.ProcessCommand(8, myFormation);
                // This is set only after command 8 has been sent, so the next PLAYGAME takes the
                // resume path instead of starting another match.
                inGame = true;
            } else {
                RPersistentDataKeeper options = RPersistentDataKeeper.PersistentData();
                options.SetOptionValue(4, myFormation);
                options.Save();
                GUIConstructor.iInstance.iGameContext = iGameContext;
                GUIConstructor.iInstance.ProcessCommand(3, 0);
            }
        } else if(_menu == GAME_STATE_CONTINUEGAME) {
        	if(musicPlaying){
        		RSound.Sound().StopAll();
        		musicPlaying = false;
        	}
            // Resuming hands over the same context object and sends command 3 without touching the
            // saved formation.
            GUIConstructor.iInstance.iGameContext = iGameContext;
            GUIConstructor.iInstance.ProcessCommand(3, 0);
        }

        // The old pane and items are removed before anything is added. For the two match states
        // the screen is left empty, and the return below skips updating m_iGameState.
        RemoveAllDisplayObjects();
        m_MenuSystem.RemoveAllMenuItems();

        if(_menu == GAME_STATE_PLAYGAME || _menu == GAME_STATE_CONTINUEGAME) {return;}// no menu items to be added. Game is about to start

        // The opponent list skips the entry whose position equals the player's team index, so the
        // same team cannot be picked twice. If the index is -1, no entry is skipped.
        if (_menu == GAME_STATE_CHOOSEOPPONENT) {//remove the team we selected from the opponent list
            for (int i = 0; i < m_MenuArray[_menu].length; i++) {
                if(i != iGameContext.iPlayerTeamIndex)
                    m_MenuSystem.AddMenuItem(m_MenuArray[_menu][i]);
            }
        } else if (_menu == GAME_STATE_CHOOSETEAM) {
            for (int i = 0; i < m_MenuArray[_menu].length; i++) {
                m_MenuSystem.AddMenuItem(m_MenuArray[_menu][i]);
            }
        } else if(_menu == GAME_STATE_HELP){
        	AddDisplayObject(helpScreen);
        } else if (_menu == GAME_STATE_ABOUT){
        	AddDisplayObject(aboutScreen);
        } else if (_menu == GAME_STATE_TOURNAMENT){
            GUIConstructor.iInstance.ProcessCommand(2, 1); // the main menu's Tournament: carry on with a saved one or start anew
        } else if (_menu == GAME_STATE_TOURNAMENT_HELP) {
            AddDisplayObject(tournamentIntroScreen);
        } else if (_menu == GAME_STATE_SHOWGROUP) {
            groupFixtureScreen.refreshData();
            AddDisplayObject(groupFixtureScreen);
        } else if (_menu == GAME_STATE_TOURNAMENT_SHOW_GROUP_TABLE) {
            // Marking the table screen lets a proceed press in OnRSKPressed lead back to the
            // fixtures.
            tournamentScreen = TOURNAMENT_SCREEN_SHOW_GROUP_TABLE;
            groupTableScreen.refreshData();
            AddDisplayObject(groupTableScreen);
        } else if (_menu == GAME_STATE_CONFIRM_SOUND) {
            AddDisplayObject(confirmSoundScreen);
        } else {//in all the other menus, just add in everything
            for (int i = 0; i < m_MenuArray[_menu].length; i++) {
                m_MenuSystem.AddMenuItem(m_MenuArray[_menu][i]);
            }
        }

        // The second argument holds the Back or Exit label and the fourth the Select, OK or
        // Proceed label; an empty string is passed where the screen offers none. States without a
        // branch here keep whatever the previous screen set.
        if (_menu == GAME_STATE_MAIN_MENU) {
            m_MenuSystem.SetCommandHandler(guiMiscStrings[0], softKeyExitString, "", softKeySelectString);
        } else if (_menu == GAME_STATE_CHOOSETEAM) {
            m_MenuSystem.SetCommandHandler(chooseYourTeamString, softKeyBackString, "", softKeySelectString);
        } else if (_menu == GAME_STATE_CHOOSEOPPONENT) {
            m_MenuSystem.SetCommandHandler(chooseYourOpponentString, softKeyBackString, "", softKeySelectString);
        } else if (_menu == GAME_STATE_SELECTFORMATION) {
            m_MenuSystem.SetCommandHandler(selectFormationString, softKeyBackString, "", softKeySelectString);
        } else if (_menu == GAME_STATE_INGAMEMENU) {
            m_MenuSystem.SetCommandHandler(inGameMenuString, softKeyBackString, "", "");
        } else if (_menu == GAME_STATE_OPTIONS) {
            m_MenuSystem.SetCommandHandler(optionsString, softKeyBackString, "", "");
        } else if(_menu == GAME_STATE_HELP){
            m_MenuSystem.SetCommandHandler(guiMiscStrings[6], softKeyBackString, "", "");
        } else if(_menu == GAME_STATE_ABOUT){
            m_MenuSystem.SetCommandHandler(guiMiscStrings[7],softKeyBackString,"","");
        } else if(_menu == GAME_STATE_SHOWGROUP){
            int currentGroup = GUIConstructor.iInstance.iTournament.iCurrentGroup;
        	// The group letter is derived from iCurrentGroup: group 0 gives "A", and group 2 gives
        	// "C".
        	m_MenuSystem.SetCommandHandler(guiMiscStrings[21] + " " + (char)('A' + currentGroup), 
                    softKeyBackString, "", softKeyProceedString);
            tournamentScreen = TOURNAMENT_SCREEN_SHOW_GROUP_FIXTURES;
            // Showing the fixtures also refreshes the pairing. The highlighted team becomes the
            // player and its current opponent the other side, so the next PLAYGAME uses them.
            iGameContext.iPlayerTeamIndex = GUIConstructor.iInstance.iTournament.OutlinedTeam();
            iGameContext.iOtherTeamIndex = GUIConstructor.iInstance.iTournament.CurrentOpponentFor(iGameContext.iPlayerTeamIndex);
        } else if(_menu == GAME_STATE_TOURNAMENT_SHOW_GROUP_TABLE){
            int currentGroup = GUIConstructor.iInstance.iTournament.iCurrentGroup;
        	m_MenuSystem.SetCommandHandler(guiMiscStrings[21] + " " + (char)('A' + currentGroup), 
                    softKeyExitString, "", softKeyProceedString);
        } else if(_menu == GAME_STATE_CONFIRM_SOUND){
            m_MenuSystem.SetCommandHandler(soundOptionsStrings[0], softKeyOkString, "", "");
        }

        // Reached only by states that did not return earlier, so the exit and match states never
        // become m_iGameState.
        m_iGameState = _menu;


    }

    /**
     * Passes _szImg straight to KCUtilities.LoadImage, including null for the text-only option
     * rows. Every item gets the same constant true and trailing zeros.
     */
    private KCMenuItem MenuItemHelper(String _szNameKey, String _szImg, int _nextMenu, int _previousMenu) {
        KCMenuItem _item = new KCMenuItem(_szNameKey, KCUtilities.LoadImage(_szImg), true, _nextMenu, _previousMenu, 0, 0);
        return _item;
    }

    protected void KeyPressed(int aKeyCode, int aEvent) {
    }

    /**
     * Linear search by exact match against the current language's full team names. It returns the
     * first match, or -1 if none, so it only works on labels built from the same language load.
     */
    private int getTeamIndex(String teamName){
        int index = -1;
        for(int i=0;i<teamNameStrings.length;i++){
            if(teamNameStrings[i].equals(teamName))
                return i;
        }
        return index;
    }

    /**
     * A selection at position 3 whose label is string 22 or 23 goes straight to help or about.
     * Every other selection with a non-negative index is forwarded to OnRSKPressed, and negative
     * indexes are ignored here.
     */
    protected void OnMenuItemSelected(int _iIndex, String _szItem, int _nextMenu, int _prevMenu) {

        if(_iIndex == 3 && _szItem.equals(guiMiscStrings[6])){
            m_iGameState = GAME_STATE_HELP;
            DisplayMenu(m_iGameState);
            return;
        }
        
        if (_iIndex == 3 && _szItem.equals(guiMiscStrings[7])) {
            m_iGameState = GAME_STATE_ABOUT;
            DisplayMenu(m_iGameState);
            return;
        }

        if(_iIndex > -1)
            OnRSKPressed( _iIndex,  _szItem,  _nextMenu,  _prevMenu);
    }

    /**
     * Several independent checks first record the choice: language, difficulty, duration,
     * formation or team. One branch of the final chain then decides which screen follows.
     */
    public void OnRSKPressed(int _iIndex, String _szItem, int _nextMenu, int _prevMenu){
        // The language item's position becomes the language number. loadLanguageStrings rebuilds
        // the menus and redisplays the language list, and the three text panes then receive the
        // new text.
        if(_nextMenu == GAME_STATE_OPTIONS_LANGUAGE && _prevMenu == GAME_STATE_OPTIONS){
            currentLanguage = _iIndex;
            loadLanguageStrings(currentLanguage);
			helpScreen.setText(helpStrings);
			aboutScreen.setText(aboutStrings);
            tournamentIntroScreen.setText(tournamentStrings);
        }
        if((_nextMenu == GAME_STATE_OPTIONS_DIFFICULTY || _nextMenu == GAME_STATE_OPTIONS_DURATION) && _prevMenu == GAME_STATE_OPTIONS){
            // Difficulty is saved to option 2 and duration to option 3, with the item position as
            // the value; for example, the third duration item stores 2 in option 3.
            options.SetOptionValue(_nextMenu == GAME_STATE_OPTIONS_DIFFICULTY ? 2 : 3, _iIndex);
            options.Save();
        }
        if(_nextMenu == GAME_STATE_PLAYGAME && _prevMenu == GAME_STATE_CHOOSEOPPONENT){
            myFormation = _iIndex;
        }
        // Teams are looked up by label, not by position, because the opponent list skips one
        // entry. With the player on team 3, opponent position 3 is team 4, and getTeamIndex still
        // returns 4.
        if(_nextMenu == GAME_STATE_CHOOSEOPPONENT && _prevMenu == GAME_STATE_MAIN_MENU){
            iGameContext.iPlayerTeamIndex = getTeamIndex(_szItem);
            myTeam = _szItem;
        } else if(_nextMenu == GAME_STATE_SELECTFORMATION && _prevMenu == GAME_STATE_CHOOSETEAM){
            iGameContext.iOtherTeamIndex = getTeamIndex(_szItem);
            yourTeam = _szItem;
        }

        // The tournament item is recognized by its label, compared case-insensitively, and only
        // when it comes from the main menu.
        if(_szItem.equalsIgnoreCase(guiMiscStrings[5]) && _prevMenu == GAME_STATE_MAIN_MENU){
            inTournament = true;
            tournamentScreen = TOURNAMENT_SCREEN_HELP;
            DisplayMenu(GAME_STATE_TOURNAMENT);
        } else {

        	 // All three numbers -1 together with the OK label (string 41) mark the OK press on
        	 // the tournament intro. Control goes to command 15 and this method ends.
        	 if(_iIndex == -1 && _nextMenu == -1 && _prevMenu == -1 &&_szItem.equalsIgnoreCase(loc.GetString(41))){//returning to main GUI from Tournament Intro
                 inTournament = true;
                 tournamentScreen = TOURNAMENT_SCREEN_CHOOSE_TEAM;
                 GUIConstructor.iInstance.ProcessCommand(15, 0);

                return;
        	 }
          if(_iIndex == 3 && _szItem.equals(guiMiscStrings[6])){
        	m_iGameState = GAME_STATE_HELP;
        	DisplayMenu(m_iGameState);
          } else if(inTournament && tournamentScreen == TOURNAMENT_SCREEN_CHOOSE_TEAM){//we've chosen a team, so print out group fixtures
                tournamentScreen = TOURNAMENT_SCREEN_SHOW_GROUP_FIXTURES;
                GUIConstructor.iInstance.ProcessCommand(11,
                iGameContext.iPlayerTeamIndex);

	    } else if(inTournament && tournamentScreen == TOURNAMENT_SCREEN_SHOW_GROUP_FIXTURES){
                tournamentScreen = TOURNAMENT_SCREEN_SELECT_FORMATION;
                DisplayMenu(GAME_STATE_SELECTFORMATION);
	    } else if(inTournament && tournamentScreen == TOURNAMENT_SCREEN_SHOW_GROUP_TABLE){
                tournamentScreen = TOURNAMENT_SCREEN_SHOW_GROUP_FIXTURES;
                System.out.println("Show Group Table");
                // Clearing inGame here means the next PLAYGAME starts a new match with command 8
                // rather than resuming one.
                inGame = false;
                DisplayMenu(GAME_STATE_SHOWGROUP);
            } else if(inTournament && tournamentScreen == GAME_STATE_TOURNAMENT_SELECT_FORMATION){
                    System.out.println("So when does this appear?");
                    tournamentScreen = TOURNAMENT_SCREEN_SHOW_GROUP_FIXTURES;
                    DisplayMenu(GAME_STATE_SHOWGROUP);
            } else if (_nextMenu == GAME_STATE_OPTIONS_SOUND && _prevMenu == GAME_STATE_OPTIONS) {
                // Position 0 enables sound and position 1 disables it and stops playing music. The
                // confirmation screen is shown in either case.
                if (_iIndex == 0) { //they have just turned the sound on
                    RSound.Sound().soundDisabled = false;
                } else if (_iIndex == 1) { //they've just turned the sound off
                    RSound.Sound().soundDisabled = true;
                    RSound.Sound().StopAll();
                    musicPlaying = false;
                }
                DisplayMenu(GAME_STATE_CONFIRM_SOUND);
            } else {
                // Any selection not caught above simply follows the item's own next state.
                DisplayMenu(_nextMenu);
            }
          }
    }

    /**
     * Handles the back/exit softkey. Main-menu items exit the application, the sound confirmation
     * returns to options, tournament screens step back by tournamentScreen, and other screens go
     * to the previous state or resume the match.
     */
    public void OnLSKPressed(int _iIndex, String _szItem, int _nextMenu, int _prevMenu){
        // While a main-menu item is highlighted, this key exits the application in the same way as
        // the EXIT state: it stops sound, clears the flag and sends command 17.
        if ((_szItem.equals(mainMenuStrings[0])
                || _szItem.equals(mainMenuStrings[1])
                || _szItem.equals(mainMenuStrings[2])
                || _szItem.equals(mainMenuStrings[3])
                || _szItem.equals(mainMenuStrings[4])
                || _szItem.equals(mainMenuStrings[5]))
                && _prevMenu == GAME_STATE_MAIN_MENU) {
			    RSound.Sound().StopAll();
			    musicPlaying = false;
			    GUIConstructor.iInstance.ProcessCommand(17, 0);
			    return;
        }

        // The sound confirmation screen puts the OK label in this softkey's slot, so OK with no
        // next or previous state returns to the options menu.
        if (_szItem.equals(loc.GetString(41))
             && _nextMenu == -1 && _prevMenu == -1) { // showing sound selection so l_sk will be ok
              DisplayMenu(GAME_STATE_OPTIONS);
              return;
        }

        if (inTournament) {
            // The Exit label (string 43) with all three numbers at -1 comes from the group table.
            // There is no return, so after command 12 control falls through to the switch with
            // both flags cleared.
            if(_szItem.equals(loc.GetString(43)) && _iIndex==-1 && _nextMenu == -1 && _prevMenu == -1){//leaving from the group table: the tournament stays saved
                inTournament = false;
                inGame = false;
                GUIConstructor.iInstance.ProcessCommand(12, 1);
            }
            // During a tournament match, this key always resumes the match before any
            // tournamentScreen handling.
            if(inGame){
                DisplayMenu(GAME_STATE_CONTINUEGAME);
                return;
            }
            // The cases are the TOURNAMENT_SCREEN values written as literals. The table screen (4)
            // has no case, so only the exit handling above acts there.
            switch(tournamentScreen) {
                case 1://currently on the help text screen
                    inTournament = false;
                    DisplayMenu(GAME_STATE_MAIN_MENU);
                    break;
                case 2://currently on the choose team screen (choose your team)
                    tournamentScreen = TOURNAMENT_SCREEN_HELP;
                    // Going back from team choice shows TOURNAMENT again, which sends command 2
                    // with 1 to the GUI constructor once more.
                    DisplayMenu(GAME_STATE_TOURNAMENT);
                    break;
                case 3://currently on the fixtures for above team screen
                	tournamentScreen = TOURNAMENT_SCREEN_CHOOSE_TEAM;
                    DisplayMenu(GAME_STATE_CHOOSETEAM);
                	break;
                case 5://they are on the select your formation screen from within the tournament
                    tournamentScreen = TOURNAMENT_SCREEN_SHOW_GROUP_FIXTURES;
                    DisplayMenu(GAME_STATE_SHOWGROUP);
                    break;
            
        } } else {
                // Outside a tournament, the Back label (string 42) returns to the main menu, or to
                // the match if one is running. Other labels go to the item's previous state unless
                // a match is running.
                if(_szItem.equals(loc.GetString(42))){
                    if(inGame){
                        DisplayMenu(GAME_STATE_CONTINUEGAME);
                    } else {
                        DisplayMenu(GAME_STATE_MAIN_MENU);
                    }
                }else if(inGame){
                    DisplayMenu(GAME_STATE_CONTINUEGAME);
                } else {
                    DisplayMenu(_prevMenu);
                }
        }

    }

    protected void sizeChanged(int w, int h) {
        // The new height h sets the menu area, while the width is still read from getWidth().
        m_MenuSystem.SetPosition(0, KCUtilities.CommandBarHeight() + 2, getWidth(), h - 2 * KCUtilities.CommandBarHeight());
    }

    protected void OnMessageBoxDismissed(int _Flags) {
    }

    public void OnItemChanged(KCDisplayObject _obj) {
        
    }

    public void processFormData(String _game, String _Cli) {

    }
}
