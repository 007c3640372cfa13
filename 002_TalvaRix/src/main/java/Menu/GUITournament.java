/*
 * Runs a 32-team tournament screen. Eight groups of four play three match days, then the top two
 * of each group enter a four-round knockout. Matches are simulated from team ratings plus a
 * weighted random deviation, and a result for one team can be supplied through SetResult. Key
 * presses drive the flow: one soft key leaves, the other advances from a played round (on group
 * days it shows the standings first), '*' plays the current round, and left/right cycle the shown
 * group. State lives in the round counter, the round state, the packed group table and the
 * parallel play-off arrays; the key handlers save it to persistent byte slot 0 after each change
 * so LoadExistingTournament can resume it.
 */
package Menu;

import TalvaRix.KCDisplayObject;
import TalvaRix.TickListener;

import Util.CustomDataKeeper;
import Util.GraphicsUtil;
import Util.LocalizationDataKeeper;
import Util.RPersistentDataKeeper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GUITournament extends MotorolaCanvas implements TickListener { 
		
	/**
	 * Rebuilds a tournament from persistent byte slot 0 via FromBytes; read errors are swallowed
	 * there, so any fields not yet read keep their defaults.
	 */
	public static GUITournament LoadExistingTournament(CommandListener aCommandListener)
	{
		GUITournament t = new GUITournament(aCommandListener);
		t.Load();
		return t;
	}
	/**
	 * Marks option key 5 as holding an active tournament, generates the groups with aOutlinedTeam
	 * as the highlighted team, and saves at once so the flag and the tournament data are persisted
	 * together.
	 */
	public static GUITournament CreateNewTournament(CommandListener aCommandListener, int aOutlinedTeam)
	{
		RPersistentDataKeeper.PersistentData().SetOptionValue(TournamentOptionKey(), EValueActiveTournament);
		
		GUITournament t = new GUITournament(aCommandListener);
		t.GenerateTournament(aOutlinedTeam);
		t.Save();
		return t;
	}
	
	/**
	 * Clears the active-tournament flag and persists it; the stored tournament bytes stay in
	 * place, but IsActiveTournament now reports false.
	 */
	public static void RemoveActiveTournament() {
		RPersistentDataKeeper.PersistentData().SetOptionValue(TournamentOptionKey(), EValueNoActiveTournament);
		RPersistentDataKeeper.PersistentData().Save();
	}

	/**
	 * Any stored value other than EValueNoActiveTournament counts as active.
	 */
	public static boolean IsActiveTournament() {
		return (RPersistentDataKeeper.PersistentData().OptionValue(TournamentOptionKey()) != EValueNoActiveTournament);
	}
	
	/**
	 * Private, so instances come only from the two factories, which either load or generate the
	 * state; inGame is a base-class flag, and the screen registers itself as its own tick
	 * listener.
	 */
	private  GUITournament(CommandListener aCommandListener)
	{
		super.inGame = true;
		addTickListener(this);
		iExternalCommandListener = aCommandListener;
		
	}
	
	/**
	 * These base-class and listener hooks do nothing here; keys are handled in KeyPressed and
	 * drawing in paint.
	 */
	public void OnItemChanged(KCDisplayObject _obj) {
		
	}

	protected void OnMenuItemSelected(int _iIndex,
			String _szItem, int _nextMenu, int _prevMenu) {
		
	}

	public void OnLSKPressed(int _iIndex,
			String _szItem, int _nextMenu, int _prevMenu) {
		
	}

	public void OnRSKPressed(int _iIndex,
			String _szItem, int _nextMenu, int _prevMenu) {
		
	}

	public void processFormData(String _game, String _Cli) {
		
	}

	protected void sizeChanged(int w, int h) {
		
	}


	protected void OnMessageBoxDismissed(int _Flags) {
		
	}

	protected boolean OnKeyPressed(int _iKeyCode) {
		
		return false;
	}

	protected boolean OnPaint(Graphics g) {
		return false;	
	}
	
	/**
	 * Draws both soft-key labels in black, small plain system font, through the inherited soft-key
	 * helpers.
	 */
	private void DrawSoftkeys(Graphics g,int aWidth, int aHeight,
			String aSoftKeyLeft,String aSoftKeyRight)
	{
		g.setColor(0x00000000); 
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		DrawLeftSoftkey(g, aSoftKeyLeft);
		DrawRightSoftkey(g, aSoftKeyRight);
	}
	
	/**
	 * Chooses the view from the round state: a played round shows results and an unplayed one the
	 * pairings. ToNextRound leaves iRoundState at not-played when it reaches the finished state,
	 * so the finished and dropped-out screens come through DrawRoundDescription.
	 */
	public void paint(Graphics g)
	{
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

		if (iRoundState == ERoundStatePlayed)
		{
			DrawRoundResult(g,getWidth(),getHeight(),iCurrentGroup);
		}
		else if (iRoundState == ERoundStateNotPlayed)
		{
			DrawRoundDescription(g,getWidth(),getHeight(),iCurrentGroup);
		}
		
		// The first label (string 47) is blanked in the terminal rounds, when no further round can
		// be played.
		boolean proceedEnable = true;
		if (iRound == ETournamentFinished || iRound == EOutlinedTeamDroppedOut || iRound == EOutlinedTeamWonTournament)
		{
			proceedEnable = false;
		}
		LocalizationDataKeeper loc = LocalizationDataKeeper.Localization();
		DrawSoftkeys(g, getWidth(), getHeight(), proceedEnable? loc.GetString(47):"",loc.GetString(43));
	}
    /**
     * Only events with aEvent 0 are handled. Key -21 leaves the screen and -22 advances; game
     * actions LEFT/RIGHT cycle the shown group, and '*' plays the current round. Once
     * IsTournamentFinished holds, everything except leaving is ignored.
     */
    public void KeyPressed(int aKeyCode, int aEvent)
    {       
        if (aEvent != 0) return;
        
        // left soft key
        if (aKeyCode == -21)
        {
        	// A finished tournament exits to the local menu without saving; otherwise the state is
        	// saved first so the tournament can be resumed from the global menu.
        	if (IsTournamentFinished())
        	{
        		// The exit code travels as the Command's priority, and the listener receives a
        		// null Displayable.
        		iExternalCommandListener.commandAction(new Command("",Command.SCREEN,ECommandExitToLocalMenu),null);
        	}
        	else
        	{
          		Save();
        		iExternalCommandListener.commandAction(new Command("",Command.SCREEN,ECommandExitToGlobalMenu),null);
        	}
        	
        	return;
        }
        
        if (IsTournamentFinished())
        {
        	return;
        }
        
        // right soft key
        if (aKeyCode == -22)
        {
        	// Before the round is played this key asks the listener for the settings screen; after
        	// the round is played it moves the tournament on.
        	if (iRoundState == ERoundStateNotPlayed)
    		{
        		iExternalCommandListener.commandAction(new Command("",Command.SCREEN,ECommandEnterGlobalSettings),null);
    		}
        	
        	if (iRoundState == ERoundStatePlayed)
        	{   
    	      	// On group days the first press after a round only sets the flag, so the standings
    	      	// table is drawn; the second press advances. ToNextRound clears the flag, and the
    	      	// drop-out check must run after it so it sees the new round's pairings.
    	      	if (IsGroupRound() && !iGroupTableShownAtGroupRound)
    	    	{
    	    		iGroupTableShownAtGroupRound = true;
    	    	}
    	    	else
    	    	{
            		ToNextRound();
            		FinishTournamentIfOutlinedTeamDroppedOut();
            		Save();
    	    	}
        	}
        	
            return;
        }
        
		// getGameAction may throw for codes the device does not map; action then stays 0, which
		// matches neither LEFT nor RIGHT.
		int action = 0;
    	try
    	{
    		action = getGameAction(aKeyCode);
    	}
    	catch (Exception e)
    	{
    		// eat it
    	}
    	
		if (action == LEFT)
		{
		    // Adding ENumberOfGroups - 1 and masking with 7 steps back with wrap-around: group 0
		    // becomes 7, and group 3 becomes 10 & 7 = 2. The mask only works for exactly eight
		    // groups.
		    iCurrentGroup +=  (ENumberOfGroups - 1);
		    iCurrentGroup &= 7;
		}
		else if (action == RIGHT)
		{
		    iCurrentGroup += 1;
		    // Group 7 + 1 = 8 masks to 0.
		    iCurrentGroup &= 7;
		}
		else if (aKeyCode == '*' && iRoundState == ERoundStateNotPlayed)
		{
			// '*' simulates every pending match of the round and persists the result.
			FinishRound();
			Save();
		}
    }
    
    /**
     * Receives the exit and settings commands; set once in the constructor.
     */
    private CommandListener iExternalCommandListener;
    
    public int OutlinedTeam()
    {
    	return iOutlinedTeam;
    }
    
    /**
     * Group matches may end level and play-off matches may not; in any other round the call
     * throws, so SetAllResults must only run during a group or play-off round.
     */
    public boolean IsDrawPossible()
    {
    	if (IsGroupRound())
    	{
    		return true;
    	}
    	else if (IsPlayOffRound())
    	{
    		return false;
    	}
    	throw new IllegalStateException();
    }
    
    /**
     * Only these two states stop input in KeyPressed.
     */
    private boolean IsTournamentFinished()
    {
    	return iRound == ETournamentFinished || iRound == EOutlinedTeamDroppedOut;
    }
    
    private boolean IsGroupRound()
    {
    	if (iRound == ERoundGroupsDay1 || iRound == ERoundGroupsDay2 || iRound == ERoundGroupsDay3)
    	{
    		return true;
    	}
    	return false;
    }
    
    private boolean IsPlayOffRound()
    {
    	if (iRound == ERoundPlayOff1 || iRound == ERoundPlayOff2 || iRound == ERoundPlayOff3 || iRound == ERoundPlayOff4)
    	{
    		return true;
    	}
    	return false;
    }
    
    /**
     * Returns the team index facing aTeamIndex in the current round, or -1 when it has none:
     * eliminated in the play-offs, or the round is neither a group nor a play-off round.
     */
    public int CurrentOpponentFor(int aTeamIndex)
    {
    	if (IsGroupRound())
    	{	
    		final int data = iGroupRoundTeamData[aTeamIndex];
    		// Unpacks the team's group from bits 0-2 and its position within the group from bits
    		// 3-4.
    		final int group = data & 7;
    		final int pos = (data >> 3) & 3;
    		int opos = 0;
    		
    		switch (iRound)
    		{
    		// Day 1 pairs positions 0-1 and 2-3; position 2 gets 5 - 2 = 3.
    		case ERoundGroupsDay1:
        		if (pos == 0 || pos == 1)
        		{
        			opos = 1 - pos;
        		}
        		else
        		{
        			opos = 5 - pos;
        		}
        		break;
    		// Day 2 pairs positions 0-2 and 1-3; position 1 gets 4 - 1 = 3.
    		case ERoundGroupsDay2:
        		if (pos == 0 || pos == 2)
        		{
        			opos = 2 - pos;
        		}
        		else
        		{
    				opos = 4 - pos;
        		}
        		break;
    		// Day 3 pairs positions 0-3 and 1-2; 3 - pos gives the partner in both cases, so
    		// position 1 gets 2.
    		case ERoundGroupsDay3:
        		if (pos == 0 || pos == 3)
        		{
        			opos = 3 - pos;
        		}
        		else
        		{
       				opos = 3 - pos;
        		}
        		break;
    		default: break;
    		}
    		
    		// Column 0 of a position row holds that position's team index.
    		return iGroupRoundGroupData[group][opos][0];
    	}
    	else if (IsPlayOffRound())
    	{
    		// Play-off pairs are parallel arrays; a team found on either side gets the team on the
    		// other side.
    		for (int i = iPlayOffTeams1.length - 1; i >=0; i--)
    		{
    				if (iPlayOffTeams1[i] == aTeamIndex)
    				{
    					return iPlayOffTeams2[i];
    				}
    				else if (iPlayOffTeams2[i] == aTeamIndex)
    				{
    					return iPlayOffTeams1[i];
    				}
    		}
    	}
    	
    	return -1;
    }
    /**
     * Records a result given from aTeamIndex's side, then simulates the rest of the round.
     * SetResultIfPossible keeps the first result stored, so this score survives when SetAllResults
     * later reaches the same match. Throws if the round was already played.
     */
    public void SetResult(int aTeamIndex, int aGoalsScored, int aGoalsAgainst)
    {
    	if (iRoundState!=ERoundStateNotPlayed){throw new IllegalStateException();}
    	SetResultIfPossible(aTeamIndex, aGoalsScored, aGoalsAgainst);
    	FinishRound();
    }
    
    /**
     * When the followed team has no opponent in the new round it is out, and the round it failed
     * to reach is kept for the description screen. After the final, CurrentOpponentFor returns -1
     * for every team, so a losing finalist ends here with ETournamentFinished recorded; the winner
     * check keeps the champion out.
     */
    public void FinishTournamentIfOutlinedTeamDroppedOut()
    {
    	if (iWinner != iOutlinedTeam)
    	{
    		if (CurrentOpponentFor(iOutlinedTeam) == -1)
        	{
    			iDroppedTeamNextRound = iRound;
        		iRound = EOutlinedTeamDroppedOut;
        	}
    	}
    }
    
    /**
     * Simulates every match still open and marks the round played; a second call for the same
     * round throws.
     */
    public void FinishRound()
    {
    	if (iRoundState!=ERoundStateNotPlayed)
    	{
    		throw new IllegalStateException();
    	}
    	
    	SetAllResults();
    	
    	iRoundState = ERoundStatePlayed;
    	return;
    }
    
    /**
     * Advances only from a played round. Entering play-off round 1 builds eight pairs from the
     * group standings; each later round halves the pair arrays by pairing the winners of pairs 2k
     * and 2k+1. Reaching ETournamentFinished stores the final's winner. The goal arrays start
     * zero-filled, which SetResultIfPossible reads as unplayed.
     */
    public void ToNextRound()
    {
    	if (iRoundState!=ERoundStatePlayed)
    	{
    		throw new IllegalStateException();
    	}
    	if (iRound == ETournamentFinished)
    	{
    		throw new IllegalStateException();
    	}
    	if (iRound == EOutlinedTeamDroppedOut)
    	{
    		throw new IllegalStateException();
    	}
    	iRoundState = ERoundStateNotPlayed;
    	iGroupTableShownAtGroupRound = false;
    	
    	iRound++;
    	
    	switch (iRound)
    	{
    	case ERoundPlayOff1:
    		iPlayOffTeams1 = new int[ENumberOfGroups];
    		iPlayOffTeams2 = new int[ENumberOfGroups];
    		iGoals1= new int[ENumberOfGroups];
    		iGoals2= new int[ENumberOfGroups];
    		// Crosses adjacent groups: A's winner meets B's runner-up in pair 0 and B's winner
    		// meets A's runner-up in pair 1, and likewise through H.
    		PutGroupWinners(0,1); PutGroupWinners(2,3);
    		PutGroupWinners(4,5); PutGroupWinners(6,7);
    		break;
    	case ERoundPlayOff2:
		{
    		int[] t1 = new int[ENumberOfGroups/2];
    		int[] t2 = new int[ENumberOfGroups/2];
    		// Winners of pairs 0 and 1 meet in new pair 0, winners of 2 and 3 in pair 1, and so
    		// on, so adjacent halves of the bracket stay together.
    		t1[0] = PairWinner(0); t2[0] = PairWinner(1);
    		t1[1] = PairWinner(2); t2[1] = PairWinner(3);
    		t1[2] = PairWinner(4); t2[2] = PairWinner(5);
    		t1[3] = PairWinner(6); t2[3] = PairWinner(7);
    		iPlayOffTeams1 = t1; iPlayOffTeams2 = t2;
    		iGoals1= new int[ENumberOfGroups/2]; iGoals2= new int[ENumberOfGroups/2];
		}
		break;
    	case ERoundPlayOff3:
		{
    		int[] t1 = new int[ENumberOfGroups/4];
    		int[] t2 = new int[ENumberOfGroups/4];
    		t1[0] = PairWinner(0); t2[0] = PairWinner(1);
    		t1[1] = PairWinner(2); t2[1] = PairWinner(3);
    		iPlayOffTeams1 = t1; iPlayOffTeams2 = t2;
    		iGoals1= new int[ENumberOfGroups/4]; iGoals2= new int[ENumberOfGroups/4];
		}
		break;
    	case ERoundPlayOff4:
    		{
    			int[] t1 = new int[ENumberOfGroups/8];
    			int[] t2 = new int[ENumberOfGroups/8];
    			t1[0] = PairWinner(0); t2[0] = PairWinner(1);
    			iPlayOffTeams1 = t1; iPlayOffTeams2 = t2;
    			iGoals1= new int[ENumberOfGroups/8]; iGoals2= new int[ENumberOfGroups/8];
    		}
    	case ETournamentFinished:
    		iWinner = PairWinner(0);
    		break;
		default: break;
    	}
    	return;
    }
    
    /**
     * The side with more goals wins the pair; equal goals give the second team, a case play-off
     * simulation avoids by rejecting draws.
     */
    private int PairWinner(final int aPair)
    {
    	return iGoals1[aPair] > iGoals2[aPair] ? iPlayOffTeams1[aPair] : iPlayOffTeams2[aPair];
    }
    
    
    /**
     * Round counter running from ERoundUninitialized to the terminal values; ToNextRound steps it
     * by one, so the round constants must stay consecutive.
     */
    private int iRound = ERoundUninitialized;
    /**
     * Round the followed team failed to reach; set by FinishTournamentIfOutlinedTeamDroppedOut and
     * read only by DrawRoundDescription.
     */
    private int iDroppedTeamNextRound = iRound;
    /**
     * Whether the current round's matches have been simulated: ERoundStateNotPlayed or
     * ERoundStatePlayed.
     */
    private int iRoundState = ERoundStateNotPlayed;
    /**
     * Indexed by team, 0..31. SaveGroupsData writes the packed goal bits only before a save, and
     * InitGroupsData reads them after a load. During play the goals live in iGroupRoundGroupData:
     * [group][position][0] is the team index, and [group][position][k+1] is the goals scored
     * against position k plus one, so 0 means not yet played.
     */
    public int[] iGroupRoundTeamData; // how to get group data parameters out of this set:
    
    										// data & 7 is the group
    									// (data >> 3) & 3 is the position in the group
    						// ((data >> (5 + 8 * j)) & 255) is for j = 0,1,2 are the goal scored to j-th position opponent 
    public int [][][] iGroupRoundGroupData;
    /**
     * Parallel play-off arrays: pair i is iPlayOffTeams1[i] against iPlayOffTeams2[i], with goals
     * iGoals1[i]:iGoals2[i]. All four arrays are created together with the same length: 8, 4, 2 or
     * 1.
     */
    private int[] iPlayOffTeams1; 
    private int[] iPlayOffTeams2; 
    private int[] iGoals1;
    private int[] iGoals2;
    /**
     * Champion's team index; stays -1 until ToNextRound sets it.
     */
    private int iWinner = -1;
    /**
     * Team passed to CreateNewTournament; it is highlighted in red, and its elimination ends the
     * tournament early.
     */
    private int iOutlinedTeam = 0;
    private int iOutlinedGroup = 0;
    /**
     * Group shown on group days, 0..7; starts at the followed team's group.
     */
    public int iCurrentGroup = 0;
    
    
    /**
     * Index 0 fills headers and frames, index 1 shades alternate rows, and index 3 is the text
     * colour.
     */
    private static int[] iGUIColor = {0x88858EBF, 0x88A5AEBF, 0xFF0000FF, 0xFF000000};
    
    /**
     * Switches the group-day result screen between the match results and the standings table.
     */
    private boolean iGroupTableShownAtGroupRound = false;
    /**
     * Loaded once at class initialisation and drawn above the champion's name.
     */
    private static Image iCup = GraphicsUtil.LoadImage("/cup.png");

    
    // Virtual Constants depending on number of groups
    private static final int ENumberOfGroups = 8;
    /**
     * The bit masks (& 7, & 3), the literal 32 teams and the group letters all assume these
     * values, so changing them means changing those too.
     */
    private static final int ENumberOfTeamsInGroup = 4;
    // additional parameters
    private  static final char[] iGroupLetter = {'A','B','C','D','E','F','G','H'};  
    // Available rounds
    private static final int ERoundUninitialized = 0;
    /**
     * Must stay consecutive, because ToNextRound moves through them with iRound++.
     */
    private static final int ERoundGroupsDay1 = 1;
    private static final int ERoundGroupsDay2 = 2;
    private static final int ERoundGroupsDay3 = 3;
    private static final int ERoundPlayOff1 = 4;
    private static final int ERoundPlayOff2 = 5;
    private static final int ERoundPlayOff3 = 6;
    private static final int ERoundPlayOff4 = 7;
    private static final int ETournamentFinished = 8;
    private static final int EOutlinedTeamDroppedOut = 9;
    private static final int EOutlinedTeamWonTournament = 10;
    
    // Command sended to the MIDlet
    private static final int ECommandExitToLocalMenu = 0;
    /**
     * Exit and settings requests sent to the external listener as the Command priority.
     */
    private static final int ECommandExitToGlobalMenu = 1;
    private static final int ECommandEnterGlobalSettings = 2;
    
    // Round state (for enum like inteer flags)
    private static final int ERoundStateNotPlayed = 0;
    private static final int ERoundStatePlayed = 1;
    
    private static final int EValueNoActiveTournament = 0;
    private static final int EValueActiveTournament = 1;
    
    /**
     * Persistent option slot holding the active-tournament flag.
     */
    private static final int TournamentOptionKey() { return 5; };
    
    // Purely integer Serial IO
    
    private void Load()
    {
    	// Reads the same slot 0 that Save writes.
    	FromBytes(RPersistentDataKeeper.PersistentData().ByteArray(0));
	}

    /**
     * Serialises the state into byte slot 0 and persists it immediately.
     */
    public void Save()
    {  
    	RPersistentDataKeeper.PersistentData().SetByteArray(0,ToBytes());
    	RPersistentDataKeeper.PersistentData().Save();
    }

    /**
     * Mirrors ToBytes field for field: a header of round, round state and followed team, then
     * either the packed group array or the pair records. Any read failure is swallowed, so
     * truncated data leaves the later fields at their earlier values.
     */
    private void FromBytes(byte[] aData)
	{
    	ByteArrayInputStream bais = new ByteArrayInputStream(aData);
    	DataInputStream dis = new DataInputStream(bais);
    	
    	try
    	{
    		int l;
    		// Basic format parameters
    		iRound = dis.readInt();
    		iRoundState = dis.readInt();
    		iOutlinedTeam = dis.readInt();
    		// Data format actual data
    		if (IsGroupRound())
    		{
    			// Group goals come back packed in the team words; InitGroupsData unpacks them into
    			// the table.
    			l = dis.readInt();
    			iGroupRoundTeamData = new int[l];
    			for (int i=0; i<l; i++)
    			{
    				iGroupRoundTeamData[i] = dis.readInt();
    			}
    			InitGroupsData();
    		}
    		else if (IsPlayOffRound())
    		{
    			// Each pair record is four ints: team 1, team 2, goals 1, goals 2.
    			l = dis.readInt();
    			
    			iPlayOffTeams1 = new int[l];
    			iPlayOffTeams2 = new int[l];
    			iGoals1 = new int[l];
    			iGoals2 = new int[l];
    			
    			for (int i=0; i<l; i++)
    			{
    				iPlayOffTeams1[i] = dis.readInt();
    				iPlayOffTeams2[i] = dis.readInt();
    				iGoals1[i] = dis.readInt();
    				iGoals2[i] = dis.readInt();
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		// eat it 
    	}
	}
    
    /**
     * Rounds outside the group and play-off stages write only the header; the play-off layout uses
     * the length of iPlayOffTeams1 for all four arrays.
     */
    private byte[] ToBytes()
	{
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(baos);
    	
    	try
    	{
    		// Basic format parameters
    		dos.writeInt(iRound);
    		dos.writeInt(iRoundState);
    		dos.writeInt(iOutlinedTeam);
    		// Data format actual data
    		if (IsGroupRound())
    		{
    			// Packs the current goal table into the team words first; without this step the
    			// saved group data would carry no results.
    			SaveGroupsData();
    			dos.writeInt(iGroupRoundTeamData.length);
    			for (int i=0; i<iGroupRoundTeamData.length; i++)
    			{
    				dos.writeInt(iGroupRoundTeamData[i]);
    			}
    		}
    		else if (IsPlayOffRound())
    		{
    			dos.writeInt(iPlayOffTeams1.length);
    			
    			
    			for (int i=0; i<iPlayOffTeams1.length; i++)
    			{
    				dos.writeInt(iPlayOffTeams1[i]);
    				dos.writeInt(iPlayOffTeams2[i]);
    				dos.writeInt(iGoals1[i]);
    				dos.writeInt(iGoals2[i]);
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		// eat it 
    	}
    	return baos.toByteArray();
	}
    
    // Tournament creation
    
    private void GenerateTournament(int aOutlinedTeam)
    {
    	// Seeds the group round from the game data. TeamInitialPosition holds the group in bits
    	// 2-4 and the place in bits 0-1: 13 = 0b01101 becomes group 3, place 1, stored as (1 << 3)
    	// + 3 = 11, with all goal bits zero.
    	iOutlinedTeam = aOutlinedTeam;
    	iRound = ERoundGroupsDay1;
    	iRoundState = ERoundStateNotPlayed;
    	iGroupRoundTeamData = new int[32];
    	CustomDataKeeper custom = CustomDataKeeper.GameData();
    	for (int i=0; i<32; i++)
    	{
    		int initial = custom.TeamInitialPosition(i);
    		int group = (initial >> 2) & 7;
    		int place = initial & 3;
    		iGroupRoundTeamData[i] = (place << 3) + group;
    	}
    	InitGroupsData();
    }
    
    /**
     * Rebuilds the [group][position][column] table from the packed team words and resets the shown
     * group to the followed team's group. A team's three packed goal bytes map to columns that
     * skip its own position: for position 1, j = 0, 1, 2 go to columns 1, 3, 4, the matches
     * against positions 0, 2 and 3.
     */
    private void InitGroupsData()
    {	
    	iOutlinedGroup = iGroupRoundTeamData[iOutlinedTeam] & 7;
    	iCurrentGroup = iOutlinedGroup;
    	iGroupRoundGroupData = new int[ENumberOfGroups][ENumberOfTeamsInGroup][ENumberOfTeamsInGroup+1];
    	for (int i=0; i < 32; i++)
    	{
    		final int data = iGroupRoundTeamData[i];
    		final int pos = (data >> 3) & 3; 
    		iGroupRoundGroupData[data & 7][pos][0] = i;
    		for ( int j = 0; j < 3; j++)
    		{
    			final int val = (data >> (5 + 8 * j)) & 255;
    			iGroupRoundGroupData[data & 7][(data >> 3) & 3][j + 1 + (j >= pos ? 1 : 0)] = val;	
    		}
    	}
    }
    
    /**
     * Inverse of InitGroupsData: ORs each team's three goal bytes into bits 5-28 of its word,
     * using the same column skip. The stored value already carries the +1 offset, so an unplayed
     * match packs as 0.
     */
    private void SaveGroupsData()
    {
    	for (int i=0; i < 32; i++)
    	{
    		int data = iGroupRoundTeamData[i];
    		int pos = (data >> 3) & 3; 
    		for ( int j = 0; j < 3; j++)
    		{
    			final int val = iGroupRoundGroupData[data & 7][(data >> 3) & 3][j + 1 + (j >= pos ? 1 : 0)];
    			iGroupRoundTeamData[i] |= (val << (5 + 8 * j));	
    		}
    	}
    }
    
    // tournament simulation
    
    public int[] ArrangedTeamIndexes(int aGroup)
    {
    	// Returns group positions 0..3 ordered from first to last in the standings; callers turn a
    	// position into a team through column 0 of iGroupRoundGroupData.
    	int[] res = {0,1,2,3};
    	ArrangeTeamSet(aGroup, res, 0);
    	return res;
    }
    
    /**
     * Sorts aTeamSet (group positions) in place, best first, by the criterion for aLevel, then
     * reorders each run of tied teams recursively with the next level. With points 6, 4, 4, 1 the
     * two 4-point teams are tied, and level 1 ranks just those two by their head-to-head points.
     */
    private void ArrangeTeamSet(int aGroup, int[] aTeamSet, int aLevel)
    {

    	// The criteria are applied one by one; teams that are still tied go down to the next level:
    	// points (among all teams), points, goal difference, goals (among the tied subset),
    	// goal difference (among all teams), goals (among all teams), and the lowest level is random.
    	int l = aTeamSet.length;
    	
    	int[] all = {0,1,2,3};
    	int[] scope; // teams the statistic is computed over
    	int feature; // points, goals, diff or random
    	if (aLevel == 0)
    	{
    		scope = all;
    		feature = EGroupTeamSetStatisticPoints;
    	    	       	
    	}
    	else if (aLevel == 1)
    	{
    		scope = aTeamSet;
    		feature = EGroupTeamSetStatisticPoints;	
    	}
    	else if (aLevel == 2)
    	{
    		scope = aTeamSet;
    		feature = EGroupTeamSetStatisticGoalDifference;		
    	}
    	else if (aLevel == 3)
    	{
    		scope = aTeamSet;
    		feature = EGroupTeamSetStatisticGoals;
    	}
    	else if (aLevel == 4)
    	{
    		scope = all;
    		feature = EGroupTeamSetStatisticGoalDifference;
    	}
    	else if (aLevel == 5)
    	{
    		scope = all;
    		feature = EGroupTeamSetStatisticGoals;
    	}
    	else
    	{
    		scope = aTeamSet;
    		feature = EGroupTeamSetStatisticRandom;
    	}
    	int[] val = new int[l];
    	int[] r = StatisticInGroupTeamSet(feature,aGroup,scope);
    	// Statistics over all four teams are indexed by position, so the values for the members of
    	// aTeamSet are picked out; a subset scope returns values already aligned with aTeamSet.
    	if (scope != aTeamSet)
    	{
    		// mapping val = r[aTeamSet[i]]
    		for (int i=0; i<l; i++)
    		{
    			val[i] = r[aTeamSet[i]];
    		}
    	}
    	else
    	{
    		val = r;
    	}
    	// Descending sort that permutes aTeamSet along with val, so equal values end up next to
    	// each other.
    	SimpleArrangeByFirst(val,aTeamSet);
    	
    	// now we can handle subsets
    	int subsets[][] = new int[ENumberOfTeamsInGroup][ENumberOfTeamsInGroup]; 
    	int elems[] = new int[ENumberOfTeamsInGroup];
    	
    	
    	
    	// Splits the sorted teams into runs of equal value; subset ends as the index of the last
    	// run.
    	int i = 0;
    	int subset = 0;
    	int initial = val[0];
    	for (; i<l; i++)
    	{
    		if (initial != val[i])
    		{
    			initial = val[i];
    			subset++;
    		}
    		subsets[subset][elems[subset]] = aTeamSet[i];
    		elems[subset]++;
    	}
    	
    	int pos = 0;
    	// now process all subsets
		for (i = 0; i <= subset; i++)
		{
			l = elems[i]; 
			// A lone team is already placed, while larger runs recurse. The random level draws
			// distinct values, so the recursion stops there.
			if (l == 1)
			{ 
				aTeamSet[pos++] = subsets[i][0];
			}
			else if (l > 1)
			{
				int[] SmallTeamSet = new int[l];

				for (int j = 0; j<l; j++) SmallTeamSet[j] = subsets[i][j];
				
				ArrangeTeamSet(aGroup,SmallTeamSet, aLevel+1);

				// put sub results back
				for (int j = 0; j<l; j++) aTeamSet[pos++] = SmallTeamSet[j];
			}
		}
    }
	
    /**
     * Exchange sort in descending order of aFirst that applies every swap to aSecond as well; the
     * order among equal keys may change, which the tie levels of ArrangeTeamSet then settle.
     */
    private void SimpleArrangeByFirst(int[] aFirst, int[] aSecond)
    {
    	for (int i=0; i< aFirst.length; i++)
    	{
        	for (int j=i+1; j< aFirst.length; j++)
        	{
        		if (aFirst[i] < aFirst[j])
        		{
        			int t = aFirst[i];
        			aFirst[i] = aFirst[j];
        			aFirst[j] = t;
        			t = aSecond[i];
        			aSecond[i] = aSecond[j]; 
        			aSecond[j] = t;
        		}
        	}
    	}   	
    }
    
    private static final int EGroupTeamSetStatisticPoints = 0;
    private static final int EGroupTeamSetStatisticGoals = 1;
    private static final int EGroupTeamSetStatisticGoalDifference = 2;
    private static final int EGroupTeamSetStatisticRandom = 3;
    
	/**
	 * Computes one statistic per member of aTeamSet (group positions), counting only matches
	 * between members that have been played, i.e. those with a stored value above 0. A win gives 3
	 * points and a draw gives 1 point to each side.
	 */
	public int[] StatisticInGroupTeamSet(int aStatisticType, int aGroup, int[] aTeamSet)
	{
		int l = aTeamSet.length;
		int[] res = new int[l];
		
		if (aStatisticType == EGroupTeamSetStatisticRandom)
		{
			// The fixed seed and the duplicate check give each tied team a different key, and
			// repeated calls for the same set size yield the same sequence.
			Random rand = new Random(123);
			int c = 0;
			do
			{ 
				int r = rand.nextInt();
				boolean cont=false;
				// skip values that were already drawn
				for (int i=0; i<c; i++) {if (res[i] == r) {cont=true; break;}}
				if (!cont) res[c++] = r;
			} while (c < l);
			return res;
		}
		
		for (int i=0; i<l; i++)
		{
			for (int j=i+1; j<l; j++)
			{
				// Stored scores carry +1, so subtracting 1 gives the goals, and -1 marks an
				// unplayed match.
				int g1 = iGroupRoundGroupData[aGroup][aTeamSet[i]][aTeamSet[j]+1] - 1;
				int g2 = iGroupRoundGroupData[aGroup][aTeamSet[j]][aTeamSet[i]+1] - 1;
				if (g1 >= 0)
				{
					// teams i and j have played their match
					switch (aStatisticType)
					{
					case EGroupTeamSetStatisticPoints:
						if (g1 > g2)
						{
							res[i] += 3;
						}
						else if (g1 < g2)
						{
							res[j] += 3;
						}
						else
						{
							res[i]++;
							res[j]++;
						}
						break;
					case EGroupTeamSetStatisticGoals:
						res[i] += g1;
						res[j] += g2;
						break;
					case EGroupTeamSetStatisticGoalDifference:
						res[i]+= g1 - g2;
						res[j]+= g2 - g1;	
						break;
						default: throw new IllegalStateException();
					}
				}
				
			}
		}
		return res;
	}
	
	/**
	 * Simulates every match of the round that has no result yet. The rating difference d gives the
	 * stronger side a base score, compressed above 3: a difference of 9 becomes 3 + 8 / 3 = 5, so
	 * 5:0 before noise. Each side then gets a deviation from the 32-entry table, clamped at 0;
	 * base 5:0 with deviations +1 and -2 gives 6:0.
	 */
	private void SetAllResults()
	{
		int[] possibleGoals = {-3,-2,-2,-1,-1,-1,-1,-1,
				0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
				1,1,1,1,2,2,3,4};
		Random r = new Random();
	
		for (int i=0; i<31; i++)
		{
			// Each match is reached from both of its teams, SetResultIfPossible keeps whichever
			// result was stored first, and teams without an opponent are skipped.
			int t1 = i, t2 = CurrentOpponentFor(i);
			if (t2 != -1) // check if we have to play with him
			{
				int rat1 = CustomDataKeeper.GameData().TeamRating(t1);
				int rat2 = CustomDataKeeper.GameData().TeamRating(t2);
				int d = Math.abs(rat1 - rat2);
				if (d > 3) d = 3 + (d-1)/3;
				int g1,g2;
				if (rat1 > rat2)
				{
					g1 = d; g2 = 0;
				}
				else
				{
					g1 = 0; g2 = d;
				}
				int r1,r2;
				// Redraws both scores until they differ when draws are not allowed; nextInt() & 31
				// keeps the index in 0..31 for negative values too.
				do
				{
					// random deviation taken from the weighted possibleGoals table
					r1 = Math.max(0, g1 + possibleGoals[r.nextInt() & 31]);
					r2 = Math.max(0, g2 + possibleGoals[r.nextInt() & 31]);
				}
				while (!IsDrawPossible() && r1 == r2);
				
				SetResultIfPossible(i,r1,r2);
			}
		}
	}
	
	/**
	 * Stores a score from aTeamIndex's side unless the match already has one. Group results go
	 * into both teams' rows with the +1 offset; play-off results go into the pair that contains
	 * the team, facing its side.
	 */
	private void SetResultIfPossible(int aTeamIndex, int aGoalsScored, int aGoalsAgainst)
	{
		if (IsGroupRound())
		{
			final int data = iGroupRoundTeamData[aTeamIndex];
			
			final int pos = (data >> 3) & 3;
			
			final int odata = iGroupRoundTeamData[CurrentOpponentFor(aTeamIndex)];
			final int opos = (odata >> 3) & 3;
			final int group = data & 7;
			if (iGroupRoundGroupData[group][pos][opos + 1] == 0)
			{
				// game hasn't been played
				iGroupRoundGroupData[group][pos][opos + 1] = aGoalsScored + 1;
				iGroupRoundGroupData[group][opos][pos + 1] = aGoalsAgainst + 1;
			}		
		}
		else if (IsPlayOffRound())
		{
			for (int i = iPlayOffTeams1.length - 1; i >=0; i--)
			{
				if (iGoals1[i] == 0 && iGoals2[i] == 0) // a play-off is never drawn
				{
					if (iPlayOffTeams1[i] == aTeamIndex)
					{
						iGoals1[i] = aGoalsScored;
						iGoals2[i] = aGoalsAgainst;
					}
					if (iPlayOffTeams2[i] == aTeamIndex)
					{
						iGoals2[i] = aGoalsScored;
						iGoals1[i] = aGoalsAgainst;
					}
				}
			}
		}
	}
	
	
    // private helpers
	
    private void PutGroupWinners(int aGroup1, int aGroup2)
    {
    	// Ranks both groups and writes the crossed pairings into slots aGroup1 and aGroup2; the
    	// ranking returns positions, so column 0 turns them into team indexes.
    	int[] gw1 = ArrangedTeamIndexes(aGroup1);
    	int[] gw2 = ArrangedTeamIndexes(aGroup2);
    	
    	iPlayOffTeams1[aGroup1] = iGroupRoundGroupData[aGroup1][gw1[0]][0];
    	iPlayOffTeams2[aGroup1] = iGroupRoundGroupData[aGroup2][gw2[1]][0];
    	iPlayOffTeams1[aGroup2] = iGroupRoundGroupData[aGroup2][gw2[0]][0];
    	iPlayOffTeams2[aGroup2] = iGroupRoundGroupData[aGroup1][gw1[1]][0];
    }
    
    /**
     * Valid only on group days; the result is read back through today's opponent, and -1 entries
     * mean the match has not been played yet.
     */
    private int[] LastGroupRoundResult(int aTeamIndex) // returns goals scored and goals against
    {
    	if (!IsGroupRound())
    	{
    		throw new IllegalStateException();
    	}
    	
    	final int data = iGroupRoundTeamData[aTeamIndex];
		final int pos = (data >> 3) & 3;
		
		final int odata = iGroupRoundTeamData[CurrentOpponentFor(aTeamIndex)];
		final int opos = (odata >> 3) & 3;
		final int group = data & 7;
		    	
    	return new int[] { iGroupRoundGroupData[group][pos][opos + 1] - 1,  iGroupRoundGroupData[group][opos][pos + 1] - 1}; 	
    }
    
    // Graphic helpers
    
    private void DrawRoundDescription(Graphics g,int aWidth, int aHeight, int aGroup)
    {
    	// Draws the pre-round view: the champion screen after the final, the elimination message
    	// for the followed team, or today's pairings.
    	LocalizationDataKeeper loc = LocalizationDataKeeper.Localization();
    	String[] name = CustomDataKeeper.GameData().TeamNamesFull();
    	DrawBackground(g,aWidth,aHeight);
    	
    	if (iRound == ETournamentFinished)
    	{	
    		Image img = CustomDataKeeper.GameData().TeamLogos()[iWinner];
    		
    		// Logos sit on a curve around the cup: w per side, with dy = 2 * (w*w - i*i) placing
    		// the middle one lowest. For a 176-pixel screen and 22-pixel logos w = 4, so i = 0..-4
    		// places logos 20 px apart, with dy falling from 32 to 0.
    		int w = aWidth/img.getWidth()/2;
    		for (int i=0; i >=-w; i--)
    		{
    			int dy = (w*w - i*i) * 2;
    			g.drawImage(img, aWidth/2+20*i, aHeight*2/5+ dy - 15, Graphics.HCENTER | Graphics.TOP);
    			g.drawImage(img, aWidth/2-20*i, aHeight*2/5+ dy - 15, Graphics.HCENTER | Graphics.TOP);
    		}
    		int y = aHeight*2/5 - iCup.getHeight()/2;
    		g.drawImage(iCup, (aWidth >> 1), y, Graphics.HCENTER | Graphics.TOP);
    		
    		g.drawString(name[iWinner] + " " + loc.GetString(32), getWidth() >> 1, y + iCup.getHeight() + 15, Graphics.HCENTER | Graphics.TOP);
    		
        	return;
    	}
    	else if (iRound == EOutlinedTeamDroppedOut)
    	{
    		String add = null;
    		// Maps the round the team failed to reach to a message. A team that lost its first
    		// knockout match is missing from ERoundPlayOff2 and gets string 35 followed by 1; a
    		// team missing from ETournamentFinished lost the final.
    		switch (iDroppedTeamNextRound)
    		{
    		case ERoundUninitialized:
    		case ERoundGroupsDay1:
    		case ERoundGroupsDay2:
    		case ERoundGroupsDay3:
    		case EOutlinedTeamDroppedOut:
    		case EOutlinedTeamWonTournament:
    			add = "strange";
    			break;
    		case ERoundPlayOff1: add = loc.GetString(34); break;
    		case ERoundPlayOff2: add = loc.GetString(35) + " 1"; break;
    		case ERoundPlayOff3: add = loc.GetString(35) + " 2"; break;
    		case ERoundPlayOff4: add = loc.GetString(35) + " 3"; break;
    		case ETournamentFinished: add = loc.GetString(36); break;
    		
    		}

    		g.drawString(name[iOutlinedTeam] + " " + loc.GetString(33), getWidth() >> 1, 2, Graphics.HCENTER | Graphics.TOP);
    		g.drawString(add, getWidth() >> 1, 27, Graphics.HCENTER | Graphics.TOP);
    	
    	}
    	else if (IsGroupRound())
    	{
    		ShowGroupTeams(g,aWidth,aHeight,aGroup,false);
    		return;
    	}
    	else if (IsPlayOffRound())
    	{
    		DrawTeamPairsSet(g,aWidth,aHeight,iPlayOffTeams1, iPlayOffTeams2, null, null,loc.GetString(38));
    		return;
    	}
    }
    
    /**
     * Draws the post-round view: on group days the match results first, then the standings table
     * after the next key press; in the play-offs, the pairs with their scores.
     */
    private void DrawRoundResult(Graphics g,int aWidth, int aHeight, int aGroup)
    {
    	LocalizationDataKeeper loc = LocalizationDataKeeper.Localization();
    	DrawBackground(g,aWidth,aHeight);

    	if (IsGroupRound())
    	{
    		if (!iGroupTableShownAtGroupRound)
    		{
    			ShowGroupTeams(g,aWidth,aHeight,aGroup,true);
    		}
    		else
    		{	
    			
    			// Column widths are percentages of the screen width: on 176 pixels, 40/20/20/20
    			// become 70, 35, 35, 35, and the offsets 0, 70, 105, 140, 175 mark the column
    			// edges.
    			int[] fieldWidth = {40,20,20,20} ;
    			int i;
    			for (i=0; i < fieldWidth.length; i++) fieldWidth[i] = fieldWidth[i] * aWidth / 100;
    			int[] fieldOffset = new int[fieldWidth.length + 1];
    			for (i=0; i < fieldWidth.length; i++) fieldOffset[i+1] = fieldWidth[i] + fieldOffset[i]; 
    			
    			// Each row is 5/36 of the height: a title row, a header row, then four team rows
    			// from row 2.
    			int dy = aHeight * 5 / 36;
    			
    			g.setColor(iGUIColor[0]);
    			GraphicsUtil.FillRect(g,aWidth,aHeight,2, 0, aWidth - 4, dy - 2, iGUIColor[0]);
    			for(i=0; i < fieldOffset.length - 1; i++)
    			{
    				GraphicsUtil.FillRect(g,aWidth,aHeight,fieldOffset[i] + 1, dy, fieldWidth[i] - 2, dy, iGUIColor[0]);
    			} 			
    			g.setColor(iGUIColor[3]);
    			g.drawString(loc.GetString(37) + " " + iGroupLetter[aGroup], getWidth() >> 1, dy - 2 - (dy >> 2), Graphics.HCENTER | Graphics.BOTTOM);
    			
    			String[] headers = LocalizationDataKeeper.Localization().GetStrings(10); 
    			for (int j=0; j<headers.length; j++)
    			{
    				g.drawString(headers[j], (fieldOffset[j] + fieldOffset[j+1]) >> 1,  dy + dy  - 2 - (dy >> 2), Graphics.HCENTER | Graphics.BOTTOM);
    			}
	
    			
    			// Statistics are indexed by group position, so row j reads them through at[j], the
    			// position ranked j-th.
    			int[] ts = {0,1,2,3};
    			int[][] data = new int[3][];
    			data[0] = StatisticInGroupTeamSet(EGroupTeamSetStatisticPoints, aGroup, ts);
    			data[1] = StatisticInGroupTeamSet(EGroupTeamSetStatisticGoals, aGroup, ts);
    			data[2] = StatisticInGroupTeamSet(EGroupTeamSetStatisticGoalDifference, aGroup, ts);
    			
    			
    			int[] at = ArrangedTeamIndexes(aGroup);
    			for (int j=0; j<4; j++)
    			{
    				int y = dy*(j+2);
    				if ((j&1) == 1)
    				{
    					GraphicsUtil.FillRect(g,aWidth,aHeight,2, y, aWidth - 4, dy, iGUIColor[1]);
    				}
    				i = at[j];
    				// The followed team's row is drawn in red.
    				if (iGroupRoundGroupData[aGroup][i][0] == iOutlinedTeam)
    				{
    					g.setColor(0x00FF0000);
    				}
    				else
    				{
    					g.setColor(0x000000AA);
    				}
    				int fh = g.getFont().getHeight();
    				DrawTeamRepresentation(g, aWidth, aHeight, fieldOffset[0] + 4, y + dy/2, iGroupRoundGroupData[aGroup][i][0]);
        			for (int k = 0; k<data.length; k++)
        			{
        				g.drawString(""+data[k][i], (fieldOffset[k + 1] + fieldOffset[k + 2]) >> 1, y + dy - (dy >> 2), Graphics.HCENTER | Graphics.BOTTOM);		
        			}		
    			}
    		return;
    		}
    	}
    	else if (IsPlayOffRound())
    	{
    		DrawTeamPairsSet(g,aWidth,aHeight,iPlayOffTeams1, iPlayOffTeams2, iGoals1, iGoals2,loc.GetString(38));
    		return;
    	}
    }
    
    private void ShowGroupTeams(Graphics g,int aWidth, int aHeight, int aGroup, boolean aShowLastResult)
    {
    	// Rebuilds today's two matches: position 0 and its opponent, then position 2 if position 1
    	// is already taken (day 1), or position 1 otherwise.
    	int t1[] = new int[2];
    	int t2[] = new int[2];
    	t1[0] = iGroupRoundGroupData[aGroup][0][0];
    	t2[0] = CurrentOpponentFor(t1[0]);
    	if (t2[0] == iGroupRoundGroupData[aGroup][1][0])
    	{	
    		t1[1] = iGroupRoundGroupData[aGroup][2][0];
    	}
    	else
    	{
    		t1[1] = iGroupRoundGroupData[aGroup][1][0];	
    	}
    	t2[1] = CurrentOpponentFor(t1[1]);
    	int[] g1 = null, g2 = null;
    	if (aShowLastResult)
    	{
    	g1 = new int[2];
    	g2 = new int[2];
    	int[] gls = LastGroupRoundResult(t1[0]);
    	g1[0] = gls[0];
    	g2[0] = gls[1];
    	gls = LastGroupRoundResult(t1[1]);
    	g1[1] = gls[0];
    	g2[1] = gls[1];
    	}
    	LocalizationDataKeeper loc = LocalizationDataKeeper.Localization();
    	DrawTeamPairsSet(g,aWidth,aHeight,t1, t2, g1, g2, loc.GetString(37) + " " + iGroupLetter[aGroup]);
    }
    
    /**
     * Outlines the screen and leaves the text colour set for the caller.
     */
    private void DrawBackground(Graphics g,int aWidth, int aHeight)
    {
    	g.setColor(iGUIColor[0]);
		g.drawRect(1,1,aWidth - 2,aHeight - 2);

    	g.setColor(iGUIColor[3]);
    }
   
    private void DrawTeamPairsSet(Graphics g, int aWidth, int aHeight, int[] aTeams1, int[] aTeams2, int[] aGoals1, int[] aGoals2, String aHeader)
    {
		// The row height fits the header plus one row per pair into 11/12 of the screen, capped at
		// 30: for 208 pixels and 8 pairs it is 2288 / 108 = 21, and for 2 pairs the 63 is capped.
		int dy = aHeight*11/(12*((aTeams1).length + 1));
		if (dy > 30) dy = 30;
		g.setColor(iGUIColor[0]);
		GraphicsUtil.FillRect(g,aWidth,aHeight,2, 0, aWidth - 4, dy, iGUIColor[0]);
		// The right quarter, starting at dx, holds the score cell.
		int dx = aWidth * 3/4;
		
		g.setColor(iGUIColor[3]);
		g.drawString(aHeader, getWidth() >> 1, dy - ((dy - g.getFont().getHeight()) >> 1), Graphics.HCENTER | Graphics.BOTTOM);
		
		for (int i=0; i<(aTeams1).length; i++)
		{
			int y = dy*(i+1);
			if ((i&1) == 1)
			{
				GraphicsUtil.FillRect(g,aWidth,aHeight, 2, y, dx - 2, dy, iGUIColor[1]);
			}
			g.setColor(iGUIColor[0]);
			GraphicsUtil.FillRect(g,aWidth,aHeight, dx, y + 1, aWidth - dx - 2, dy - (aGoals1 == null ? 0 : 1), iGUIColor[1]);
			// A pair containing the followed team is highlighted.
			if(aTeams1[i] == iOutlinedTeam || aTeams2[i] == iOutlinedTeam)
			{
				g.setColor(0x00FF0000);
			}
			else
			{
				g.setColor(0x000000AA);
			}
			DrawTeamPairRepresentation(g, aWidth, aHeight, 4, y + dy/2, aTeams1[i], aTeams2[i]);
			
			int fh = g.getFont().getHeight();
			if (aGoals1 != null)
			{
				g.drawString(""+aGoals1[i]+":"+aGoals2[i], (dx + aWidth) >> 1, y + dy/2 - fh/2, Graphics.HCENTER | Graphics.TOP);
			}
			
		}
    }
    
    /**
     * Draws "team1 - team2" from left to right, advancing x by each drawn width.
     */
    private void DrawTeamPairRepresentation(Graphics g, int aWidth, int aHeight, int aX, int aY, int aTeam1Num, int aTeam2Num)
    {
    	int fh = g.getFont().getHeight();
    	int w = DrawTeamRepresentation(g, aWidth, aHeight, aX, aY, aTeam1Num);
    	String s = " - ";
    	g.drawString(s, aX + w, aY - fh/2, Graphics.LEFT | Graphics.TOP);
    	w+= g.getFont().stringWidth(s);
    	DrawTeamRepresentation(g, aWidth, aHeight, aX + w, aY, aTeam2Num);
    }
   
    // draws a team's logo and short name, returns the drawn width
    private int DrawTeamRepresentation(Graphics g, int aWidth, int aHeight, int aX, int aY, int aTeamNum)
    {
    	// Draws the logo vertically centred on aY and the first three letters of the short name
    	// beside it; a name shorter than three characters makes substring throw. Returns logo
    	// width + 3 + text width so the caller can continue to the right.
    	Image[] logos = CustomDataKeeper.GameData().TeamLogos();
    	String[] names = CustomDataKeeper.GameData().TeamNamesShort();
    	int fh = g.getFont().getHeight();
    	int anc =Graphics.LEFT | Graphics.TOP;
    	String s1 = names[aTeamNum].substring(0,3);
    	g.drawImage(logos[aTeamNum], aX, aY - logos[aTeamNum].getHeight()/2, anc);
    	
    	g.drawString(s1, aX + logos[aTeamNum].getWidth() + 3, aY - fh/2, anc);
    	return g.getFont().stringWidth(s1) + logos[aTeamNum].getWidth() + 3;
    }
}
