package Menu;

import Util.CustomDataKeeper;
import Util.LocalizationDataKeeper;
import Util.RPersistentDataKeeper;
import Util.RSound;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * This module constructs GUI's for the user interface.
 * Navigation takes place between different GUI's.
 * User given options are saved to RPersistentDataKeeper.
 */
public class GUIConstructor implements CommandListener {	
	public static final int GUI_NONE					= 0;
	public static final int GUI_GAME					= 1;
	public static final int GUI_MAINMENU				= 2;
	public static final int GUI_GAMEMENU				= 3;
	public static final int GUI_HELP					= 4;
	public static final int GUI_ABOUT					= 5;
	public static final int GUI_PLAYERTEAMSELECTION		= 6;
	public static final int GUI_PLAYERTEAMSELECTIONFORTOUR	= 11;
	public static final int GUI_ENEMYTEAMSELECTION		= 7;
	public static final int GUI_TACTICS					= 8;
	public static final int GUI_OPTIONS					= 9;
	public static final int GUI_OPTIONS_INGAME			= 10;
	public static final int GUI_SUBSTITUTION			= 13;

	public static final int GUI_TOURNAMENT				= 12;
	public static final int GUI_SELECTTOURNAMENT		= 14;
	public static final int GUI_TOURNAMENTDESCRIPTION 	= 15;
	public static final int GUI_SPLASH 					= 16;
	public static final int GUI_CONFIRMATION_GAME_EXIT	= 17;
	public static final int GUI_CONFIRMATION_MATCH_EXIT	= 18;
	public static final int GUI_TOURNAMENT_GROUP_TABLE 	= 19;
	
	public int iLastGUIType = GUI_NONE;
	
	public static final int COMMAND_BACK			= 99;
	public static final int COMMAND_CONTINUETOUR = 100;
	private int iCurrentGUIElementType;
	private static int iLastListSelection = 0; // last selection in main or game menu list
	private boolean iBlocked = false;
	
	public TGameContext iGameContext = new TGameContext();
	private MotorolaCanvas iCurrentDisplayable; 
	private MainCanvas iGame = new MainCanvas( this );
	public GUITournament iTournament;
	private MenuCanvas menuCanvas = null;
	private List iList;
	private TestForm iForm;
	private TestForm iText;
	public static Display iDisplay;
	public static MIDlet iMidlet;
	static GUIConstructor iInstance;
	private Image iMainMenuListIcon = null;
	
	/**
	 * Handles commands of the current GUI element.
	 * @param aCommand Command received
	 * @param aDisplayable displayable which generated event
	 */
	public void commandAction( Command aCommand, Displayable aDisplayable ) {
		int selection;
		
		if( aCommand.getPriority() == 99 ) {
			ProcessCommand( iCurrentGUIElementType, 99 );
			return;
		}
		// Read user given options
		RPersistentDataKeeper options = RPersistentDataKeeper.PersistentData();
		
		if( iCurrentGUIElementType == GUI_OPTIONS	|| iCurrentGUIElementType == GUI_OPTIONS_INGAME ) {
			// Copy user given options to RPersistentDataKeeper
			TestForm form = iForm;
			options.SetOptionValue( 0, ( (TestChoiceGroup)form.get(0) ).getSelectedIndex() );
			options.SetOptionValue( 1, ( (TestChoiceGroup)form.get(1) ).getSelectedIndex() );
			// Reload language and custom data to reflect setting...
			LocalizationDataKeeper.Reload();
			CustomDataKeeper.Reload();
			if( iCurrentGUIElementType == GUI_OPTIONS ) {
				// Only main menu options contains team list and format options
				options.SetOptionValue( 2, ( (TestChoiceGroup)form.get(2)).getSelectedIndex() );
				options.SetOptionValue( 3, ( (TestChoiceGroup)form.get(3)).getSelectedIndex() );
			}
			if( options.OptionValue( 0 ) == 1 ) // sound option, 1 == mute
				RSound.Sound().StopAll();
			else
				RSound.Sound().PlayMusic();
							
			// Go back from the option screen
			ProcessCommand( iCurrentGUIElementType, 99 );
	    } else if( iList != null ) {
			selection = iList.getSelectedIndex();
			if( iCurrentGUIElementType == GUI_MAINMENU || iCurrentGUIElementType == GUI_GAMEMENU ) {
				// Save last menu command selection
				iLastListSelection =  selection;
			}
			// List means command, find what command was pointed and start command processing
			ProcessCommand( iCurrentGUIElementType, selection );
	    } else if( iForm != null ) {
			if( iCurrentGUIElementType == GUI_TACTICS )
				ProcessCommand( iCurrentGUIElementType, ( (TestChoiceGroup)iForm.get(0) ).getSelectedIndex() );			
		} else if( iText != null ) {
			// Text used only for presentation means that pressing the command should take us back
			ProcessCommand( iCurrentGUIElementType, 0 );
		}
		else
		{ // only command entered
			iLastListSelection = 0;
			iLastGUIType = GUI_NONE;
			ProcessCommand( iCurrentGUIElementType, aCommand.getPriority() );
		}
		
	}
	
	public void ProcessCommand( int aGUIElement, int aCommandData ) {
		// Ignore commands received while a previous one is still being processed
		if( iBlocked ) {
			return;
		}
		iBlocked = true;
		// Remove references to forms/lists to allow java garbage collector to do it's work
		iCurrentDisplayable = null;
		iList = null;
		iForm = null;
		iText = null;
		System.gc();

		if( aCommandData == 99 && aGUIElement != GUI_GAMEMENU && aGUIElement != GUI_MAINMENU )
		{
			DoBack();
			Displayable().SetCurrent( iDisplay );
			iBlocked = false;
			return;	
		}
		switch( aGUIElement ) {
			case GUI_NONE:
			{
				CreateMenuElement( GUI_SPLASH );
			} break;
			// Game paused or ended
			case GUIConstructor.GUI_GAME:
			{
				if( aCommandData == 0 )
				{
					CreateMenuElement( GUIConstructor.GUI_GAMEMENU );
				}
				else
				{
					iGame.Destroy();
					if( iTournament != null ) {
						// Match result: player score in bits 1..8, opponent score in bits 9..16
						int aScore1 = (aCommandData >> 1) & 0xFF;
						int aScore2 = (aCommandData >> 9) & 0xFF;
						
						iTournament.SetResult( iTournament.OutlinedTeam(), aScore1, aScore2 );
						
						System.gc();
						CreateMenuElement( GUI_TOURNAMENT_GROUP_TABLE );
					}
					else
					{
						CreateMenuElement( GUI_MAINMENU );
					}
				}
			} break;
			case GUIConstructor.GUI_MAINMENU: {
				switch( aCommandData ) {
					case 0:
						// new match
						CreateMenuElement( GUI_PLAYERTEAMSELECTION );
					break;
					case 1:
					{
						// Tournament, if there is one in progress, load it for choice, otherwise just start new
						if( !GUITournament.IsActiveTournament() ) {
							CreateMenuElement( GUIConstructor.GUI_TOURNAMENTDESCRIPTION );
						} else {
							CreateMenuElement( GUIConstructor.GUI_SELECTTOURNAMENT );
						}
					} break;
					case 2:
						// Settings
						CreateMenuElement( GUI_OPTIONS );
						break;
					case 3:
						// Help
						CreateMenuElement( GUI_HELP );
						break;
					case 4:
						// About
						CreateMenuElement( GUI_ABOUT );
						break;
				 case 5:
					 // EXIT
					case COMMAND_BACK:
					 {
							CreateMenuElement( GUI_CONFIRMATION_GAME_EXIT );
						}break;
				}
				iLastGUIType = GUI_MAINMENU;
			} break;
			case GUIConstructor.GUI_GAMEMENU: {
				switch( aCommandData ) {
					case 0:
						// Continue game 
						CreateMenuElement( GUI_GAME );
						break;
					case 1:
						// Tactics selection
						CreateMenuElement( GUI_TACTICS );
						break;
					case 2:
						// Options
						CreateMenuElement( GUI_OPTIONS_INGAME );
						break;
					case 3:
						// Help
						CreateMenuElement( GUI_HELP );
						break;
					case 4:
					case COMMAND_BACK:
						{
							CreateMenuElement( GUI_CONFIRMATION_MATCH_EXIT );
						}break;
				}
				iLastGUIType = GUI_GAMEMENU;
			} break;
			case GUI_OPTIONS:
			case GUI_SUBSTITUTION:
				// Handle back 
			case GUI_OPTIONS_INGAME:
			case GUI_ABOUT:
			case GUI_HELP: {
				DoBack();
			} break;
			case GUI_SPLASH:
			{	
				iGame.iLogo = null;
				System.gc();
				CreateMenuElement( GUI_MAINMENU );
			}break;
			case GUI_PLAYERTEAMSELECTION: {
				iGameContext.iDrawPossible = true;
				iGameContext.iPlayerTeamIndex = aCommandData; // transfer  id of selection
			   	// select enemy team
				CreateMenuElement( GUI_ENEMYTEAMSELECTION );
			} break;
			case GUI_PLAYERTEAMSELECTIONFORTOUR: {
				iGameContext.iPlayerTeamIndex = aCommandData;
				iTournament = GUITournament.CreateNewTournament( this, iGameContext.iPlayerTeamIndex);
				CreateMenuElement( GUI_TOURNAMENT );
			} break;
			case GUI_ENEMYTEAMSELECTION: {
				if( aCommandData >= iGameContext.iPlayerTeamIndex ) {
					// Take into account removal of player team from team list
					aCommandData++;
				}
				iGameContext.iOtherTeamIndex = aCommandData;
				//select tactic
				CreateMenuElement( GUI_TACTICS );
			} break;
			case GUI_TACTICS: {
				//store tactic
				RPersistentDataKeeper options = RPersistentDataKeeper.PersistentData();
				options.SetOptionValue( 4, aCommandData );
				//start new game
				if(iLastGUIType == GUI_GAMEMENU)
				{
					CreateMenuElement( GUI_GAMEMENU);
				} 
				else
				{
					CreateMenuElement( GUI_GAME );
					iGame.StartNewGame( iGameContext ); // match commencing ...
				}
			} break;
			case GUI_TOURNAMENT:
			{
				if( aCommandData == 0 || aCommandData == 1 ) {
					if( aCommandData == 0 ) {
						GUITournament.RemoveActiveTournament();
					}
					menuCanvas.inTournament = false;
					// Abort tournament and go back to main menu
					CreateMenuElement( GUI_MAINMENU );
					iTournament = null;
					System.gc();
				} else {
					// Start game for current and outlined team
					iGameContext.iDrawPossible = iTournament.IsDrawPossible();			  
					iGameContext.iPlayerTeamIndex = iTournament.OutlinedTeam();
					iGameContext.iOtherTeamIndex = iTournament.CurrentOpponentFor( iGameContext.iPlayerTeamIndex );
					CreateMenuElement( GUI_TACTICS );
				}
			} break;
			case GUI_SELECTTOURNAMENT: {
				if( aCommandData == 1 ) { // delete
					GUITournament.RemoveActiveTournament();
					CreateMenuElement( GUI_TOURNAMENTDESCRIPTION );
				} else { // load
					iTournament = GUITournament.LoadExistingTournament( this );
					CreateMenuElement( GUI_TOURNAMENT );
				}
			} break;
			case GUI_TOURNAMENTDESCRIPTION: {
				CreateMenuElement( GUI_PLAYERTEAMSELECTIONFORTOUR );
			} break;
			case GUI_CONFIRMATION_GAME_EXIT:
				// Exit confirmed
				{
					iMidlet.notifyDestroyed();
				}
				return; // the MIDlet has ended: nothing to display
			case GUI_CONFIRMATION_MATCH_EXIT:
				{
					// Destroy current match and go back to menu
					iGame.Destroy();
					iTournament = null;
					System.gc();
					CreateMenuElement( GUI_MAINMENU );
				}
				break;
		}
		// Display the created element
		Displayable().SetCurrent( iDisplay );
		
		if( iLastGUIType == GUI_NONE )
			iLastGUIType = GUI_MAINMENU;
		iBlocked = false;
	}

	private void DoBack() {
		// Create GUI directly, commands recreated when displayed on device
		CreateMenuElement( iLastGUIType );
	}
	
	public GUIConstructor( Display aDisplay, MIDlet aMidlet ) {
		iDisplay = aDisplay;
		iMidlet = aMidlet;
		iInstance = this;
		ProcessCommand( GUIConstructor.GUI_NONE, 0 );
	}
	
	public MotorolaCanvas CreateMenuElement( int aGUIElementType ) {
		// Free reference to displayable so that it can be GC'ed before creating a new one...
		iCurrentDisplayable = null;
		System.gc();
		LocalizationDataKeeper loc = LocalizationDataKeeper.Localization();
		CustomDataKeeper custom = CustomDataKeeper.GameData();
		RPersistentDataKeeper options = RPersistentDataKeeper.PersistentData();
		String[] str;
		String softKeyLeft = null;
		String softKeyRight = null;
		boolean activateSoftKeyRight = false;
		int i;
		iCurrentGUIElementType = aGUIElementType; // needed for menu handling
		switch( aGUIElementType ) {
			case GUIConstructor.GUI_GAME:
				// To keep simple same handling as with other states
				iGame.SetGameMode();
				RSound.Sound().StopAll();
				return iCurrentDisplayable = iGame;
			case GUIConstructor.GUI_PLAYERTEAMSELECTIONFORTOUR:
			case GUIConstructor.GUI_PLAYERTEAMSELECTION: // scroll list...
			{
				if( menuCanvas == null ) {
					menuCanvas = new MenuCanvas(true , iDisplay );
				}
				menuCanvas.DisplayMenu( 1 );
				return iCurrentDisplayable = menuCanvas;
			}
			case GUIConstructor.GUI_TOURNAMENTDESCRIPTION:
			{
				if( menuCanvas == null ) {
					menuCanvas = new MenuCanvas(true , iDisplay );
				}
				menuCanvas.DisplayMenu( 12 );
				return iCurrentDisplayable = menuCanvas;
			}
			case GUIConstructor.GUI_TOURNAMENT:
			{
				if( menuCanvas == null ) {
					menuCanvas = new MenuCanvas(true , iDisplay );
				}
				menuCanvas.DisplayMenu( 22 );
				return iCurrentDisplayable = menuCanvas;
			}
			case GUIConstructor.GUI_ENEMYTEAMSELECTION: {
				List list = new List( loc.GetString( 19 ), 0, custom.TeamNamesFull(), custom.TeamLogos() );
				list.delete( iGameContext.iPlayerTeamIndex );
				iList = list;
				iCurrentDisplayable = list;
			}
			break;
			case GUI_TACTICS: {
				TestForm form = new TestForm( loc.GetString( 20 ) );
				TestChoiceGroup tactics = new TestChoiceGroup( loc.GetString( 20 ), 1 );
				str = loc.GetStrings( 4 );
				for( i = 0; i < str.length; i++ ) {
					tactics.append( str[i], null );
				}
				tactics.setSelectedIndex( options.OptionValue( 4 ), true );
				form.append( tactics );
				activateSoftKeyRight = true;
				iForm = form;
				iCurrentDisplayable = form;
			}
			break;
			case GUI_OPTIONS_INGAME:
			case GUI_OPTIONS: {
				TestForm form = new TestForm( loc.GetString( 24 ) );
				str = loc.GetStrings( 5 );
				TestChoiceGroup sound = new TestChoiceGroup( str[0], 0 );
				for( i = 1; i < str.length; i++ ) {
					sound.append( str[i], null );
				}
				sound.setSelectedIndex( options.OptionValue( 0 ), true );
				form.append( sound );
				str = loc.GetStrings( 6 );
				TestChoiceGroup lang = new TestChoiceGroup( str[0], 0 );
				for( i = 1; i < str.length; i++ ) {
					lang.append( str[i], null );
				}
				lang.setSelectedIndex( options.OptionValue( 1 ), true );
				form.append( lang );
				if( aGUIElementType == GUI_OPTIONS ) {
					str = loc.GetStrings( 7 );
					TestChoiceGroup teamSet = new TestChoiceGroup( str[0], 0 );
					for( i = 1; i < str.length; i++ ) {
						teamSet.append( str[i], null );
					}
					teamSet.setSelectedIndex( options.OptionValue( 2 ), true );
					form.append( teamSet );
					// Add match format selection for main menu options
					str = loc.GetStrings( 8 );
					TestChoiceGroup mfSet = new TestChoiceGroup( str[0], 0 );
					for( i = 1; i < str.length; i++ ) {
						mfSet.append( str[i], null );
					}
					mfSet.setSelectedIndex( options.OptionValue( 3 ), true );
					form.append( mfSet );
				}
				activateSoftKeyRight = true;
				iForm = form;
				iCurrentDisplayable = form;
			}
			break;
			case GUI_ABOUT:
			case GUI_HELP: {
				TestForm text;
				if( aGUIElementType == GUI_HELP ) {
					text = new TestForm( loc.GetString( 22 ) );
					str = loc.GetStrings( 0 );
				} else {
					text = new TestForm( loc.GetString( 23 ) );
					str = loc.GetStrings( 1 );
				}
				for( i = 0; i < str.length; i++ ) {
					text.append( str[i] + "\n" );
				}
				iText = text;
				iCurrentDisplayable = text;
			}
			break;
			case GUI_SELECTTOURNAMENT:
				{
				iCurrentDisplayable = iList = new List( loc.GetString( 21 ), 0,
				new String[] {
						loc.GetString( 29 ), loc.GetString( 28 )
				
			}, null );

				}
			break;
			case GUI_GAMEMENU:
			{
					if( menuCanvas == null ) {
						menuCanvas = new MenuCanvas(true , iDisplay );
					}
					menuCanvas.DisplayMenu( 9 );
					return iCurrentDisplayable = menuCanvas;
			}
			case GUI_MAINMENU:{
				// Main menu
				if( menuCanvas == null ) {
					menuCanvas = new MenuCanvas(true , iDisplay );
				}
					menuCanvas.inGame = false;
					menuCanvas.inTournament = false;
					menuCanvas.DisplayMenu( 0 );
					return iCurrentDisplayable = menuCanvas;
				} 
			case GUI_SPLASH:
				iGame.SetSplashMode();
			  return iCurrentDisplayable = iGame;
			// Confirmation
			case GUI_CONFIRMATION_GAME_EXIT:
			case GUI_CONFIRMATION_MATCH_EXIT:
				{
					// Text used for confirmation
					TestForm text = new TestForm( "" );
					String header = "";
					if( aGUIElementType == GUI_CONFIRMATION_MATCH_EXIT )
						header = loc.GetString( 27 );
					else
					   if( aGUIElementType == GUI_CONFIRMATION_GAME_EXIT )
						   header = loc.GetString( 26 );
					text.append( header );
					softKeyLeft = loc.GetString( 45 );
					activateSoftKeyRight = true;
					softKeyRight = loc.GetString( 44 );
					iText = text;
					iCurrentDisplayable = text;
				}
				break;
			case GUI_TOURNAMENT_GROUP_TABLE: {
				iTournament.ToNextRound();
				iTournament.FinishTournamentIfOutlinedTeamDroppedOut();
				iTournament.Save();
				if( iTournament.CurrentOpponentFor( iTournament.OutlinedTeam() ) == -1 ) {
					// the tournament is over for the player's team: its end screen leads back to the menu
					iCurrentGUIElementType = GUI_TOURNAMENT;
					return iCurrentDisplayable = iTournament;
				}
				if( menuCanvas == null ) {
					menuCanvas = new MenuCanvas(true , iDisplay );
				}
				menuCanvas.DisplayMenu( 15 );
				return iCurrentDisplayable = menuCanvas;
			}
			
		}
	
		// Back softkey set automatically.  softKeyRight used with option to overwrite default
		if( softKeyLeft == null ) {
			softKeyLeft = loc.GetString( 42 );
		}
		Command command = new Command( softKeyLeft, Command.BACK , 99 );
		iCurrentDisplayable.addCommand( command );
		if( activateSoftKeyRight ) {
			if( softKeyRight == null ) {
				softKeyRight = loc.GetString( 41 );
			}
			command = new Command( softKeyRight, Command.SCREEN , 13 );
			iCurrentDisplayable.addCommand( command );
		}
		iCurrentDisplayable.setCommandListener( this );
		return iCurrentDisplayable;
	}
	
	public MotorolaCanvas Displayable() {
		return iCurrentDisplayable; 
	}
	
	
	
}
