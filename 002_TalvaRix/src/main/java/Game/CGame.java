/*
 * Wraps the match engine with a loading thread, drawing, key mapping and sound callbacks. Create
 * starts a low-priority thread that runs RealInit, either restoring a saved match or reading the
 * stored options to start a new one. The volatile iBusy flag is raised before the thread starts
 * and cleared when it ends. While it is set, team changes, pause, resume and processing are
 * ignored, key events are swallowed and Draw shows an animated loading line. The engine calls this
 * object back through GameListener to flag the end of the match and play sounds.
 */
package Game;

import GameController.GameControl;
import GameController.GameListener;

import Util.CustomDataKeeper;
import Util.LocalizationDataKeeper;
import Util.RPersistentDataKeeper;
import Util.RSound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CGame extends GameControl implements GameListener, Runnable {

    /**
     * Engine calls go through this reference, which is this same object, so overrides such as
     * PauseGame apply to them.
     */
    private GameControl iGame = this;
    /**
     * Written by the caller thread in Create and by the loading thread in run, hence volatile.
     */
    private volatile boolean iBusy = false;
    /**
     * Slot 0 holds the player's team index and slot 1 the opponent's.
     */
    private int[] iTeamIndex = new int[2];
    private CGameDrawer iGameDrawer;
    private boolean iMatchFinished = false;
    private int iLoadingCounter = 0;

    public CGame(int aWidth, int aHeight) {
        super(aWidth, aHeight);
    }

    public int PlayerTeamIndex() {
        return iTeamIndex[0];
    }

    public int OtherTeamIndex() {
        return iTeamIndex[1];
    }

    public void SetPlayerTeam(int aTeamIndex) {
        SetTeam(0, aTeamIndex);
    }

    public void SetOtherTeam(int aTeamIndex) {
        SetTeam(1, aTeamIndex);
    }

    /**
     * Ignored while loading, so the teams are fixed once Create has started the thread.
     */
    protected void SetTeam(int teamIndex, int aTeamIndex) {
        if (iBusy) {
            return;
        }
        iTeamIndex[teamIndex] = aTeamIndex;
    }

    //************** GameControl delegations ****************
    public void PauseGame() {
        if (iBusy) {
            return;
        }
        super.PauseGame();
    }

    public void ResumeGame() {
        if (iBusy) {
            return;
        }
        super.ResumeGame();
    }

    /**
     * Saved match bytes; when non-null RealInit restores from them instead of starting a new
     * match, then clears them.
     */
    byte[] iCreationData = null;

    /**
     * A call made while loading returns without starting a second thread.
     */
    public void Create() {
        if (iBusy) {
            return;
        }
        iBusy = true;

        Thread t = new Thread(this);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public void Create(byte[] aCreationData) {
        iCreationData = aCreationData;
        Create();
    }

    /**
     * Runs on the loading thread and catches every exception, so run still clears iBusy even if
     * loading fails.
     */
    private void RealInit() {
        try {
            iGameDrawer = new CGameDrawer(this);

            iGameDrawer.SetTeam(0, iTeamIndex[0]);
            iGameDrawer.SetTeam(1, iTeamIndex[1]);

            iMatchFinished = false;
            
            CustomDataKeeper.GameData().UnloadTeamLogos();
            System.gc();
            if (iCreationData != null) {
                // super.Create must come first because FromStream accepts only the Ready state.
                // The state read from the stream replaces it, so StartGame is not called on this
                // path.
                super.Create(this);
                FromStream(new DataInputStream(new ByteArrayInputStream(iCreationData)));
                iCreationData = null;
                System.gc();
                SetTeam(0, iTeamIndex[0]);
                SetTeam(1, iTeamIndex[1]);
                CustomDataKeeper.GameData().UnloadTeamLogos();
                iGameDrawer.Create();
            } else {
                RPersistentDataKeeper options = RPersistentDataKeeper.PersistentData();
                // Option 2 is the difficulty: 0, 1 and 2 map to Easy, Normal and Hard, and any
                // other value stays at Extra. The value is then set a second time below.
                iGame.SetGameDifficulty(options.OptionValue(2));
                int value = GameControl.EGameDifficultyExtra;
                switch (options.OptionValue(2)) {
                    case 0:
                        value = GameControl.EGameDifficultyEasy;
                        break;
                    case 1:
                        value = GameControl.EGameDifficultyNormal;
                        break;
                    case 2:
                        value = GameControl.EGameDifficultyHard;
                        break;
                    default:
                        break;
                }
                iGame.SetGameDifficulty(value);            
                value = GameControl.EGameDifficultyExtra;
                // Option 4 selects formations 0 to 6; any other value leaves 3, which equals
                // EFormation442.
                switch (options.OptionValue(4)) {
                    case 0:
                        value = GameControl.EFormation343;
                        break;
                    case 1:
                        value = GameControl.EFormation352;
                        break;
                    case 2:
                        value = GameControl.EFormation433;
                        break;
                    case 3:
                        value = GameControl.EFormation442;
                        break;
                    case 4:
                        value = GameControl.EFormation451;
                        break;
                    case 5:
                        value = GameControl.EFormation532;
                        break;
                    case 6:
                        value = GameControl.EFormation541;
                        break;
                    default:
                        break;
                }
                iGame.SetPlayerTeamFormation(value);            
                value = GameControl.EGameDifficultyExtra;
                // Option 3 selects 3, 5 or 10 minutes; any other value leaves 3, the value of
                // EGameDifficultyExtra.
                switch (options.OptionValue(3)) {
                    case 0:
                        value = 3;
                        break;
                    case 1:
                        value = 5;
                        break;
                    case 2:
                        value = 10;
                        break;
                    default:
                        break;
                }
                // This must precede super.Create, which copies the duration into the stadium;
                // afterwards the setter throws IllegalStateException.
                iGame.SetRealGameDurationInMinutes(value);            
                iGameDrawer.Create();
                super.Create(this);
                iGame.StartGame();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void Process() {
        if (iBusy) {
            return;
        }
        // The engine advances before the drawer, so the drawer works on the updated state.
        super.Process();
        iGameDrawer.Process();
    }

    public void Draw(Graphics g, int aWidth, int aHeight) {
        if (iBusy) {
            g.setColor(0x9BD5DF);
            g.fillRect(0, 0, aWidth, aHeight);
            g.setColor(0x999999);
            ++iLoadingCounter;
            // Option 1 picks the localization whose string 25 heads the loading line.
            int language = (RPersistentDataKeeper.PersistentData()).OptionValue(1);
            LocalizationDataKeeper loc = LocalizationDataKeeper.iLocalization[language];
            String str1 = loc.GetString(25);
            String str2 = " . . . . . ";
            // A dot is added every two frames over the 11-character pattern, which repeats every
            // 22 draws. Example: counter 6 gives 6>>1 = 3 and shows " . ".
            g.drawString(str1 + str2.substring(0, (iLoadingCounter >> 1) % str2.length()),
                    2, aHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        // The drawer is null before the first load and after StopGame.
        if (iGameDrawer != null){
            iGameDrawer.Draw(g, aWidth, aHeight);
        }
    }

    /**
     * Returns true when the key is consumed. While loading, or for any event other than 0, keys
     * are consumed without producing an action.
     */
    public boolean OfferKeyEvent(int aKeyCode, int aGameAction, int aEvent) {
        if (iBusy) {
            return true;
        }
        if (aEvent != 0) {
            return true;
        }
        // The order of the checks decides priority: fire or '5' passes before a direction is
        // tested. Key 9 is consumed but has no effect, and unknown keys return false.
        if (aGameAction == Canvas.FIRE || aKeyCode == '5') {
            iGame.OfferGameAction(GAMEACTION_PASS);
        } else if (aKeyCode == Canvas.KEY_NUM0) {
            iGame.OfferGameAction(GAMEACTION_KICKORATTACK);
        } else if (aKeyCode == Canvas.KEY_STAR) {
            iGame.OfferGameAction(GAMEACTION_CHANGEFOCUS);
        } else if (aGameAction == Canvas.UP) {
            iGame.OfferGameAction(GAMEACTION_DIRECTION_UP);
        } else if (aGameAction == Canvas.LEFT) {
            iGame.OfferGameAction(GAMEACTION_DIRECTION_LEFT);
        } else if (aGameAction == Canvas.DOWN) {
            iGame.OfferGameAction(GAMEACTION_DIRECTION_DOWN);
        } else if (aGameAction == Canvas.RIGHT) {
            iGame.OfferGameAction(GAMEACTION_DIRECTION_RIGHT);
        } else if (aKeyCode == Canvas.KEY_NUM9) {
            // consumed without a game action
        } else {
            return false;
        }
        return true;
    }

    public boolean IsMatchFinished() {
        return iMatchFinished;
    }

    public void StopGame() {
        // Throws IllegalStateException unless the match has started; afterwards the drawer is
        // dropped and Draw paints nothing.
        super.StopGame();
        iGameDrawer = null;
        System.gc();
    }

    //************* GameListener implementation **************
    public void SetLoadingProgress(int aProgress) {
    }

    public void TimePeriodFinished() {
    }

    public void MatchFinished() {
        // RealInit resets this flag when a new load begins.
        iMatchFinished = true;
    }

    //******************** Runnable **********************
    public void run() {
        // iBusy is cleared only after RealInit returns, so Process and Draw never see a half-built
        // drawer.
        RealInit();
        iBusy = false;
    }

    /**
     * Each sound callback forwards to the matching RSound method.
     */
    public void PlayWhistle1() {
        RSound.Sound().PlayWhistle();
    }

    public void PlayWhistle2() {
        RSound.Sound().PlayWhistle2();
    }

    public void PlayBallKick() {
        RSound.Sound().PlayKick();
    }

    public void PlayCheer() {
        RSound.Sound().PlayCheer();
    }
}
