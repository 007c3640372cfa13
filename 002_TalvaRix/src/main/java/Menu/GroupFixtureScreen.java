/*
 * Shows the two pairings of the current round for one tournament group, reading all tournament
 * state through the shared GUIConstructor instance. refreshData must run first: it fills four
 * parallel slot arrays with team ids, short names and flag images, then stores the slot index of
 * each side of each pairing. OnPaint draws nothing until that is done. In the play-offs the slots
 * hold the player's match plus one other match instead of the group's members. The screen reacts
 * to no keys and does nothing on a tick.
 */
package Menu;

import TalvaRix.KCCanvas;
import TalvaRix.KCDisplayObject;
import TalvaRix.KCUtilities;
import TalvaRix.TickListener;

import Util.CustomDataKeeper;
import Util.LocalizationDataKeeper;
import Util.RPersistentDataKeeper;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The GroupFixtureScreen class shows current round pairings of teams in current group.
 */
public class GroupFixtureScreen extends KCDisplayObject
						implements TickListener
{
	private int x, y, width, height;
	private Font font;
	private KCCanvas canvas;
	private int team1Opponent, otherTeam, otherTeamOpponent;
	private boolean readyToDraw = false;
	private LocalizationDataKeeper loc;
	private CustomDataKeeper custom;
	private RPersistentDataKeeper options;
	private String[] teamNameShortStrings;
	
	/**
	 * The three arrays are parallel and indexed by group slot 0..3. A team id of -1 marks an empty
	 * slot.
	 */
	private String[] teamNamesForGroup = new String[4];
	private int[] teamIDsForGroup = new int[4];
	private Image[] teamFlagsForGroup = new Image[4];
	
	/**
	 * Drawing starts 15 pixels right of and 30 pixels below the given origin.
	 */
	public GroupFixtureScreen( int aX, int aY, int aWidth, int aHeight, Font aFont, KCCanvas aCanvas, int aRedrawFlags )
	{
				 super( aCanvas, aWidth, aRedrawFlags );
				 x =aX+15;
				 y= aY+30;
				 width = aWidth;
				 height = aHeight;
				 font = aFont;
				 canvas = aCanvas;
				 
	}
	
	
	/**
	 * This form sets no position or font, so x and y stay 0.
	 */
	public GroupFixtureScreen( KCCanvas _canvas, int _width, int _flags )
	{
		super( _canvas, _width, _flags );
		canvas = _canvas;
	}
	
	public void refreshData()
	{
		// Get localized key strings
		loc = LocalizationDataKeeper.Localization();
		custom = CustomDataKeeper.GameData();
		options = RPersistentDataKeeper.PersistentData();
		teamNameShortStrings = custom.TeamNamesShort();
		
		int currentGroup = GUIConstructor.iInstance.iTournament.iCurrentGroup;
		for( int k=0; k<teamIDsForGroup.length; k++ )
		{
				// Column 0 of each group entry holds the team id.
				teamIDsForGroup[k] = GUIConstructor.iInstance.iTournament.iGroupRoundGroupData[currentGroup][k][0];
		}
		// Draws are impossible only outside the group stage, so this picks the play-off layout.
		if( !GUIConstructor.iInstance.iTournament.IsDrawPossible() ) // the play-offs
		{
			PlayOffTeams();
		}
		// Loading stops at the first empty slot. Flag files are named from the team id plus one,
		// so team 4 loads f5.png.
		for( int k=0; k<teamIDsForGroup.length && teamIDsForGroup[k] != -1; k++ )
		{
				teamNamesForGroup[k] = teamNameShortStrings[ teamIDsForGroup[k]];
				teamFlagsForGroup[k] = KCUtilities.LoadImage( "f" + ( teamIDsForGroup[ k] + 1 ) + ".png" );
		}
		 
		// Pair the first team with its opponent, the remaining two teams form the other match
		team1Opponent = findTeamID( getCurrentOpponent( teamIDsForGroup[0]));
		// If slot 1 is not the first team's opponent, the other match starts at slot 1. For
		// example, with slots 5, 9, 2, 7 and team 5 facing team 2, team1Opponent is slot 2, and
		// the second pairing is slot 1 (team 9) against its opponent's slot.
		if( getCurrentOpponent( teamIDsForGroup[0]) == teamIDsForGroup[1 ] )
		{	
			otherTeam = findTeamID( teamIDsForGroup[2]);
			otherTeamOpponent = findTeamID( getCurrentOpponent(teamIDsForGroup[2]));
		}
		else
		{
			otherTeam = findTeamID( teamIDsForGroup[1]);
			otherTeamOpponent = findTeamID( getCurrentOpponent( teamIDsForGroup[1]));
		}
		readyToDraw = true;
	}
 
	// In the play-offs the pairs leave the group: the player's pair and one other pair of the round
	private void PlayOffTeams()
	{
		teamIDsForGroup[0] = GUIConstructor.iInstance.iTournament.OutlinedTeam();
		teamIDsForGroup[1] = getCurrentOpponent( teamIDsForGroup[0] );
		teamIDsForGroup[2] = teamIDsForGroup[3] = -1;
		// Scans team ids 0..31 for the first team outside the player's pair that still has an
		// opponent. If none has one, slots 2 and 3 stay -1.
		for( int k=0; k<32 && teamIDsForGroup[2] == -1; k++ )
		{
			if( findTeamID( k ) == -1 && getCurrentOpponent( k ) != -1 )
			{
				teamIDsForGroup[2] = k;
				teamIDsForGroup[3] = getCurrentOpponent( k );
			}
		}
	}

	/**
	 * Yields -1 when the team has no opponent in the current round.
	 */
	private int getCurrentOpponent(int forTeam)
	{
		return GUIConstructor.iInstance.iTournament.CurrentOpponentFor( forTeam );
	}
	
	// Index of the team within the group, -1 if not found
	private int findTeamID( int originalID )
	{
		int correctId = -1;
		for( int k=0; k<teamIDsForGroup.length; k++ )
		{
			if( teamIDsForGroup[k] == originalID )
			{
				correctId = k;
				break;
			}
		}
		return correctId;
	}
	
	/**
	 * Draws the two pairings in rows 40 pixels apart. Each row shows a flag and name, a dash at
	 * mid-canvas, and the opponent's flag and name 70 pixels further right.
	 */
	public void OnPaint( Graphics g )
	{
		if( !readyToDraw )
			return;
		g.setColor( 0x0 );
		
		g.drawImage( teamFlagsForGroup[ 0], x+6, y+10, Graphics.HCENTER | Graphics.VCENTER );
		g.drawString( teamNamesForGroup[0], x + teamFlagsForGroup[0].getWidth(), y+3, Graphics.LEFT | Graphics.TOP );
		g.drawString( "-", canvas.getWidth() / 2  , y+3, Graphics.LEFT | Graphics.TOP );
		g.drawImage( teamFlagsForGroup[team1Opponent], x+76, y+10, Graphics.HCENTER | Graphics.VCENTER );
		g.drawString( teamNamesForGroup[team1Opponent], x+70 + teamFlagsForGroup[team1Opponent].getWidth() , y+3, Graphics.LEFT | Graphics.TOP );
		
		// When there is no second pairing, only the first row is drawn.
		if( teamIDsForGroup[ otherTeam ] == -1 )
			return;
		g.drawImage( teamFlagsForGroup[ otherTeam ], x+6, y+50, Graphics.HCENTER | Graphics.VCENTER );
		g.drawString( teamNamesForGroup[ otherTeam ], x + teamFlagsForGroup[ otherTeam ].getWidth(), y+43, Graphics.LEFT | Graphics.TOP );
		g.drawString( "-", canvas.getWidth() / 2  , y+43, Graphics.LEFT | Graphics.TOP );
		g.drawImage( teamFlagsForGroup[ otherTeamOpponent ], x+76, y+50, Graphics.HCENTER | Graphics.VCENTER );
		g.drawString( teamNamesForGroup[ otherTeamOpponent ], x+70 + teamFlagsForGroup[ otherTeamOpponent ].getWidth() , y+43, Graphics.LEFT | Graphics.TOP );
	}
	
	public void tick()
	{		
	}
	
	/**
	 * Every key handler does nothing, and only this default one returns true.
	 */
	protected boolean DefaultKeyPressedHandler( int iKeyCode )
	{
	   return true;
	}


	protected boolean OnLSKPressed() {
		return false;
	}


	protected boolean OnRSKPressed() {
		return false;
	}


	protected boolean OnDownKeyPressed() {
		return false;
	}


	protected boolean OnUpKeyPressed() {
		return false;
	}


	protected boolean OnLeftKeyPressed() {
		return false;
	}


	protected boolean OnRightKeyPressed() {
		return false;
	}


	protected boolean OnFireKeyPressed() {
		return false;
	}


	protected boolean OnSpaceKeyPressed() {
		return false;
	}


	public void OnGotFocus() {
	}


	public void OnLostFocus() {
	}


	public int GetWidth() {
		return -1;
	}


	public int GetHeight() {
		return -1;
	}


	public boolean Validate() {
		return true;
	}
	
	public String toString()
	{
		return "GroupFixtureScreen";
	}
}
