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

public class GroupTableScreen extends KCDisplayObject implements TickListener
	{
	/**
	 * The X-coordinate of the table
	 */
	private int x;
	/**
	 * The Y-coordinate of the table
	 */
	private int y;
	/**
	 * The Overall width of the table
	 */
	private int width;
	/**
	 * The Overall height of the table
	 */
	private int height;
	/**
	 * The Screen font
	 */
	private Font font;
	/**
	 * The KCCanvas, which contains the table
	 */
	private KCCanvas canvas;
	/**
	 * The ID (index) of the first team's opponent
	 */
	private int team1Opponent;
	/**
	 * The ID (index) of the other team that is not opponent of the first team
	 */
	private int otherTeam;
	/**
	 * The ID (index) of the other team's opponent
	 */
	private int otherTeamOpponent;
	/**
	 * If all required data to draw is ready
	 */
	private boolean readyToDraw = false;
	/**
	 * The localization keeper
	 */
	private LocalizationDataKeeper loc;
	private CustomDataKeeper custom;
	private RPersistentDataKeeper options;
	
	private String[] headerStrings;
	/**
	 * The Team Names Short array, received from Custom keeper
	 */
	private String[] teamNameShortStrings;
	private String[] teamNamesForGroup = new String[4];
	private int[]    teamIDsForGroup = new int[4];
	private Image[]  teamFlagsForGroup = new Image[4];
	
	private int[] teamSetIndexes = {0, 1, 2, 3};
	private int[][] data = new int[3][];
	
	/**
	 * Team indexes of the group in table order
	 */
	int[] at;

	private static final int EGroupTeamSetStatisticPoints = 0;
	private static final int EGroupTeamSetStatisticGoals = 1;
	private static final int EGroupTeamSetStatisticGoalDifference = 2;
	private static final int EGroupTeamSetStatisticRandom = 3;


	public GroupTableScreen(int x, int y, int width, int height, Font font, KCCanvas _canvas, int flags )
		{
		super(_canvas, width, flags);		
		this.x = x+15;
		this.y = y+30;
		this.width = width;
		this.height = height;
		this.font = font;
		this.canvas = _canvas;
		loc = LocalizationDataKeeper.Localization();
		custom = CustomDataKeeper.GameData();
		options = RPersistentDataKeeper.PersistentData();
		
		// Get the data from custom keeper:
		teamNameShortStrings = custom.TeamNamesShort();
		
		}

	public GroupTableScreen(KCCanvas _canvas, int _width, int _flags)
		{
		super(_canvas, _width, _flags);
		}
	

	@Override
	protected boolean OnFireKeyPressed()
		{
		return false;
		}

	@Override
	protected boolean OnDownKeyPressed()
		{
		return false;
		}

	@Override
	protected boolean DefaultKeyPressedHandler(int iKeyCode)
		{
		
		return true;
		}

	@Override
	public int GetHeight()
		{
		return -1;
		}

	@Override
	public int GetWidth()
		{
		return -1;
		}

	@Override
	protected boolean OnLSKPressed()
		{
		return false;
		}

	@Override
	protected boolean OnLeftKeyPressed()
		{
		return false;
		}

	@Override
	protected boolean OnRSKPressed()
		{
		return false;
		}

	@Override
	protected boolean OnRightKeyPressed()
		{
		return false;
		}

	@Override
	protected boolean OnSpaceKeyPressed()
		{
		return false;
		}

	@Override
	protected boolean OnUpKeyPressed()
		{
		return false;
		}

	@Override
	public void OnGotFocus()
		{
		
		}

	@Override
	public void OnLostFocus()
		{
		
		}

	@Override
	public String toString()
		{
		return "GroupTableScreen";
		}

	
	@Override
	public boolean Validate()
		{
		return true;
		}
	
	public void refreshData()
		{
		int currentGroup = GUIConstructor.iInstance.iTournament.iCurrentGroup;
		for (int i = 0; i < this.teamIDsForGroup.length; i++)
			{
			this.teamIDsForGroup[i] = GUIConstructor.iInstance.iTournament.iGroupRoundGroupData[currentGroup][i][0];
			this.teamNamesForGroup[i] = this.teamNameShortStrings[this.teamIDsForGroup[i]] ;  
			this.teamFlagsForGroup[i] = KCUtilities.LoadImage("f"+(this.teamIDsForGroup[i]+1)+".png");
			}
		this.team1Opponent = this.findTeamID(getCurrentOpponent( this.teamIDsForGroup[0] ));
		if (getCurrentOpponent( this.teamIDsForGroup[0]) == this.teamIDsForGroup[1])
			{
			this.otherTeam = this.findTeamID(this.teamIDsForGroup[2]);
			this.otherTeamOpponent = this.findTeamID(getCurrentOpponent( this.teamIDsForGroup[2]));
			}
			else
			{
			this.otherTeam = this.findTeamID(this.teamIDsForGroup[1]);
			this.otherTeamOpponent = this.findTeamID(getCurrentOpponent( this.teamIDsForGroup[1]));
			}
		headerStrings = this.loc.GetStrings(10);
		data[0] = GUIConstructor.iInstance.iTournament.StatisticInGroupTeamSet(EGroupTeamSetStatisticPoints, currentGroup, this.teamSetIndexes);
		data[1] = GUIConstructor.iInstance.iTournament.StatisticInGroupTeamSet(EGroupTeamSetStatisticGoals, currentGroup, this.teamSetIndexes);
		data[2] = GUIConstructor.iInstance.iTournament.StatisticInGroupTeamSet(EGroupTeamSetStatisticGoalDifference, currentGroup, this.teamSetIndexes);
		at = GUIConstructor.iInstance.iTournament.ArrangedTeamIndexes(currentGroup);
		readyToDraw = true;
		}
	private int getCurrentOpponent(int forTeam)
		{
		return GUIConstructor.iInstance.iTournament.CurrentOpponentFor(forTeam);
		}
	/**
	 * Returns the team index in the teamIDsForGroup array by the original team index
	 * 
	 * @param originalID Original team ID
	 * @return ID (index) in the teamIDsForGroup array, or -1 if not found
	 */
	private int findTeamID(int originalID)
		{
		int correctId = -1;
		for (int i = 0; i < this.teamIDsForGroup.length; i++)
			{
			if (this.teamIDsForGroup[i] == originalID)
				{
				correctId = i;
				break;
				}
			}
		return correctId;
		}
	
	/**
	 * Draws the table
	 * 
	 * @param g Graphics
	 */
	public void OnPaint(Graphics g)
		{
		if (this.readyToDraw)
			{
			g.setColor(0);
			g.drawString("teams  pts  gls  diff", this.x-15, this.y-25, 20);
			
			int yPos = this.y;
			for (int i = 0; i <= 3; i++)
				{
				g.drawImage(this.teamFlagsForGroup[this.at[i]], this.x-6, yPos, 3);
				g.drawString(this.teamNamesForGroup[this.at[i]], this.x+this.teamFlagsForGroup[this.at[i]].getWidth()-14, yPos-7, 20);
				int xAdjust = (data[0][this.at[i]] <= 9) && (data[0][this.at[i]] >= 0) ? 20 : 15;
				g.drawString(""+data[0][this.at[i]], this.x+this.teamFlagsForGroup[this.at[i]].getWidth()+xAdjust, yPos-7, 20);
				xAdjust = (data[0][this.at[i]] <= 9) && (data[0][this.at[i]] >= 0) ? 45 : 40;
				g.drawString(""+data[1][this.at[i]], this.x+this.teamFlagsForGroup[this.at[i]].getWidth()+xAdjust, yPos-7, 20);
				xAdjust = (data[0][this.at[i]] <= 9) && (data[0][this.at[i]] >= 0) ? 75 : 70;
				g.drawString(""+data[2][this.at[i]], this.x+this.teamFlagsForGroup[this.at[i]].getWidth()+xAdjust, yPos-7, 20);
				
				yPos = yPos + 2*this.teamFlagsForGroup[this.at[i]].getHeight();//define step with a flag height
				}
			}
		}

	@Override
	public void tick()
		{
		
		}
	
	}
