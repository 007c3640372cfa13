/*
 * Runs a match on top of a CGame object shared by all instances, after a splash logo. In splash
 * mode keys are ignored, and once the logo has been painted and 2 seconds have passed, Process
 * sends the listener an empty SCREEN command. In game mode each tick runs Process, which reports a
 * finished match to the listener with the score packed into a command priority. Keys go to CGame,
 * except -21, which pauses and notifies the listener. SetGameMode must be called before keys or
 * ticks reach the match.
 */
package Menu;

import Game.CGame;

import TalvaRix.KCDisplayObject;
import TalvaRix.TickListener;

import Util.CTextFormatter;
import Util.GraphicsUtil;
import Util.LocalizationDataKeeper;
import Util.RPersistentDataKeeper;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends MotorolaCanvas implements TickListener
	{
	/**
	 * The time the logo was first painted; reset to 0 once the splash has been left, so it is left
	 * only once.
	 */
	private long iLogoShowTime;
	private boolean iLogoShowed = false;
	/**
	 * While this is non-null, paint draws only the logo.
	 */
	public Image iLogo = null;

	private boolean iBlocked = false,
	 iStarting = true;
	Vector iOutstandingKeyEvent = new Vector();
	private boolean iPaused = false;
	/**
	 * Created by the first constructor, using that canvas's size.
	 */
	private static CGame iGameControl;
	CommandListener iExternalCommandListener;
	private static final int EValueNoActiveMatch = 0;
	private static final int EValueActiveMatch = 1;
	private static final int EModeGame = 0, EModeSplash = 1;
	private int iMode = EModeSplash;

	public void SetGameMode()
		{
		iMode = EModeGame;
		}

	public void SetSplashMode()
		{
		iMode = EModeSplash;
		}

	public MainCanvas(CommandListener aCommandListener)
		{
		super.inGame = true; //for MotorolaCanvas
		super.addTickListener(this);
		iExternalCommandListener = aCommandListener;
		if (iGameControl == null)
			{
			iGameControl = new CGame(this.getWidth(), this.getHeight());
			}
		}

	public void tick()
		{
		this.Process();
		}

	/**
	 * The settings are applied before Create; any exception is printed and not passed to the
	 * caller.
	 */
	public void StartNewGame(TGameContext aContext)
		{
		try
			{
			iGameControl.SetDrawPossible(aContext.iDrawPossible);
			iGameControl.SetPlayerTeam(aContext.iPlayerTeamIndex);
			iGameControl.SetOtherTeam(aContext.iOtherTeamIndex);
			iPaused = false;
			iGameControl.Create();
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	@Override
	public void processFormData(final String _game, final String _Cli)
		{
		//Now not used
		}

	@Override
	protected void sizeChanged(int w, int h)
		{
		//Now not used
		}

	@Override
	protected void OnMessageBoxDismissed(int _Flags)
		{
		//Now not used
		}

	@Override
	protected void OnMenuItemSelected(int _iIndex, String _szItem, int _nextMenu, int _prevMenu)
		{
		//Now not used
		}

	@Override
	public void OnLSKPressed(int _iIndex, String _szItem, int _nextMenu, int _prevMenu)
		{
		//Now not used
		}

	@Override
	public void OnRSKPressed(int _iIndex, String _szItem, int _nextMenu, int _prevMenu)
		{
		//Now not used
		}

	@Override
	protected boolean OnKeyPressed(int _iKeyCode)
		{
		//Now not used
		return false;
		}

	@Override
	protected boolean OnPaint(Graphics g)
		{
		//Now not used
		return false;
		}

	@Override
	public void OnItemChanged(KCDisplayObject _obj)
		{
		//Now not used
		}

	@Override
	protected void KeyPressed(int aKeyCode, int aEvent)
		{
		if (iMode == EModeSplash)
			{
			return;
			}
		if (aEvent != 0)
			{
			return;
			}
		// A key while paused resumes the match and then is handled like any other key.
		if (iPaused)
			{
			Resume();
			}

		if (aKeyCode == -21)
			{
			ActivateGameMenu();
			return;

			}

		// If getGameAction throws for this code, the action stays 0.
		int GameAction = 0;
		try
			{
			GameAction = this.getGameAction(aKeyCode);
			}
		catch (Exception e)
			{
			}

		try
			{

			if (!iGameControl.OfferKeyEvent(aKeyCode, GameAction, aEvent))
				{
				return;
				}
			}
		catch (IllegalStateException e)
			{

			}

		
		}
	
	@Override
	protected void Process()
		{
		if(iMode == EModeSplash)
			{
			// leave the splash screen after the logo has been shown for 2 seconds
			if(iLogoShowed && iLogoShowTime != 0 && iLogoShowTime + 2000 <= System.currentTimeMillis())
				{
				iExternalCommandListener.commandAction(new Command("", Command.SCREEN, 0), null);
				iLogo = null;
				iLogoShowTime = 0;
				System.gc();
				}
			return;
			}
		super.Process();
		
		try
			{
			// A finished match is reported before CGame runs its step for this tick.
			if (iGameControl.IsMatchFinished())
				{
				FinishGame();
				}
			iGameControl.Process();
			}
		catch (IllegalStateException e)
			{

			}
		}

	@Override
	protected void paint(Graphics g)
		{
		// The first paint loads the logo and starts the splash timer.
		if (!iLogoShowed)
		 	{ 
		 	iLogoShowed = true;
		 	iLogo = GraphicsUtil.LoadImage("/l.jpg");
		 	iLogoShowTime = System.currentTimeMillis();
		 	if(iLogo != null)
		 		{
		 		g.drawImage(iLogo, 0, 0, Graphics.LEFT | Graphics.TOP);
		 		}
		 	}
		if(iLogo != null)
			{
			g.drawImage(iLogo, 0, 0, Graphics.LEFT | Graphics.TOP);
			return;
			}	
		
		try
			{
			if (!iPaused)
				{
				iGameControl.Draw(g, this.getWidth(), this.getHeight());
				}
			else
				{
				g.setColor(0x9BD5DF);
				g.fillRect(0,0,this.getWidth(), this.getHeight());

				g.setColor(0x000000);

				int language = RPersistentDataKeeper.PersistentData().OptionValue(1);
				LocalizationDataKeeper loc = LocalizationDataKeeper.iLocalization[language];

				g.drawString(loc.GetString(30), this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
				String [] strs = CTextFormatter.FormattedText(loc.GetString(31), g.getFont(), this.getWidth() - 10);
				for (int i = 0; i < strs.length; ++i)
					{
					g.drawString(strs[i], this.getWidth() >> 1, (this.getHeight() >> 1) + 30 + 25 * i, Graphics.HCENTER | Graphics.TOP);
					}
				}
			}
		catch (IllegalStateException e)
			{

			}
		}

	
	@Override
	public void hideNotify()
		{
		Pause();
		}
	
	/**
	 * iPaused changes only if CGame does not throw IllegalStateException; Resume does the same.
	 */
	private void Pause()
		{
		try
			{
			iGameControl.PauseGame();
			iPaused = true;
			}
		catch (IllegalStateException e)
			{

			}

		}

	private void Resume()
		{
		try
			{
			iGameControl.ResumeGame();
			iPaused = false;
			}
		catch (IllegalStateException e)
			{

			}
		}

	/**
	 * The match is paused before the listener is told, so play stands still while the menu is
	 * shown.
	 */
	private void ActivateGameMenu()
		{
		Pause();
		iExternalCommandListener.commandAction(new Command("", Command.SCREEN, 0), null);
		}

	/**
	 * Priority is 1 + home*2 + away*512; for example 2:1 gives 1+4+512 = 517. The added 1 keeps it
	 * from the 0 used by the splash and menu commands.
	 */
	private void FinishGame()
		{
		int goals[] = iGameControl.TeamGoals();
		// the match result is packed into the command priority
		iExternalCommandListener.commandAction(new Command("", Command.SCREEN, 1 + (goals[0] << 1) + (goals[1] << 9)), null);
		}

	public void Destroy()
		{
		StopGame();
		}

	/**
	 * Destroy uses this too.
	 */
	public void StopGame()
		{
		iGameControl.StopGame();
		System.gc();
		}
	}
