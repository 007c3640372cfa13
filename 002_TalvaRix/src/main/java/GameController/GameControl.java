/*
 * Wraps the match engine behind a three-state controller. Settings are stored first. Create copies
 * them into the stadium and moves the state from NotReady to Ready. StartGame then moves it to
 * Started, or FromStream restores a saved state instead, and StopGame returns it to NotReady.
 * Almost every action and query throws IllegalStateException outside the state it needs, so
 * callers must keep this order. The screen size, formation, play state and round live in static
 * Stadium fields that all instances share.
 */
package GameController;

import Football.Ball;
import Football.Field;
import Football.SoccerPlayer;
import Football.Stadium;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GameControl {
    /**
     * Use it as the parameter of the OfferGameAction
     */
    public static final int GAMEACTION_NONE = 0;
    public static final int GAMEACTION_DIRECTION_UP = 1;
    public static final int GAMEACTION_DIRECTION_DOWN = 2;
    public static final int GAMEACTION_DIRECTION_LEFT = 3;
    public static final int GAMEACTION_DIRECTION_RIGHT = 4;
    public static final int GAMEACTION_DIRECTION_UPLEFT = 5;
    public static final int GAMEACTION_DIRECTION_DOWNLEFT = 6;
    public static final int GAMEACTION_DIRECTION_UPRIGHT = 7;
    public static final int GAMEACTION_DIRECTION_DOWNRIGHT = 8;
    public static final int GAMEACTION_PASS = 9;
    public static final int GAMEACTION_KICKORATTACK = 10;
    public static final int GAMEACTION_CHANGEFOCUS = 11;
    public static final int GAMEACTION_STARTREPLAY = 12;
    public static final int GAMEACTION_STOPREPLAY = 13;
    /**
     * Use it as the parameter of the SetPlayerTeamFormation
     * and as the result of the PlayerTeamFormation method
     */
    public static final int EFormation343 = 0;
    public static final int EFormation352 = 1;
    public static final int EFormation433 = 2;
    public static final int EFormation442 = 3;
    public static final int EFormation451 = 4;
    public static final int EFormation532 = 5;
    public static final int EFormation541 = 6;
    /**
     * Use it as the parameter of the SetGameDifficulty method
     */
    public static final int EGameDifficultyEasy = 0;
    public static final int EGameDifficultyNormal = 1;
    public static final int EGameDifficultyHard = 2;
    public static final int EGameDifficultyExtra = 3;
    /**
     * Use as the result of CurrentGameRound method
     */
    public static final int EGameRound1 = 0;
    public static final int EGameRound2 = 1;
    public static final int EGameRoundExtra1 = 2;
    public static final int EGameRoundExtra2 = 3;
    public static final int EGameRoundPenalty = 4;
    /**
     * Internal states of the game controller
     */
    public static final int EStateNotReady = 0;
    public static final int EStateReady = 1;
    public static final int EStateStarted = 2;
    /**
     * Always one of the EState values, except after FromStream, which takes whatever integer the
     * stream holds.
     */
    private int iState = EStateNotReady;
    private boolean iDrawResultPossible = true;
    private int iGameDifficulty = EGameDifficultyEasy;
    private int iRealGameDurationInMinutes = 3;
    private Stadium iStadium;
    private GameListener iGameListener;
    /**
     * Stays -1 until LastFouledTeamOwnerIndex is first called.
     */
    private int iLastFouledTeam;

    protected GameControl(int aWidth, int aHeight)
    {
        iLastFouledTeam = -1;
        // iStadium is always null here, so every controller builds its own stadium.
        if(iStadium == null)
        {
            iStadium = new Stadium();
        }
        Stadium.screenWidth = aWidth;
        Stadium.screenHeight = aHeight;
        iState = EStateNotReady;
    }

    public void SetPlayerTeamFormation(int aFormation)
    {
        // Stored statically at once, but reaches team 0 only when the state is Ready or Started.
        Stadium.currFormation = aFormation;
        ApplyCurrentPlayerTeamFormation();
    }

    public int PlayerTeamFormation()
    {
        return Stadium.currFormation;
    }

    private void ApplyCurrentPlayerTeamFormation()
    {
        // Before Create the teams do not exist yet; Create calls this again to apply the stored
        // formation.
        if(iState == EStateNotReady)
        {
            return;
        } else
        {
            iStadium.team[0].setFormation(Stadium.currFormation);
            return;
        }
    }

    public void SetDrawPossible(boolean aDrawPossible)
    {
        // Only allowed before Create, which copies the flag into the stadium.
        if(iState != EStateNotReady)
        {
            throw new IllegalStateException();
        } else
        {
            iDrawResultPossible = aDrawPossible;
            return;
        }
    }

    public boolean IsDrawPossible()
    {
        return iDrawResultPossible;
    }

    public void SetRealGameDurationInMinutes(int aMinutes)
    {
        if(iState != EStateNotReady)
        {
            throw new IllegalStateException();
        } else
        {
            iRealGameDurationInMinutes = aMinutes;
            return;
        }
    }

    public void SetGameDifficulty(int aDifficulty)
    {
        // No state check, but the stadium receives the difficulty only in Create, so later changes
        // wait for the next Create.
        iGameDifficulty = aDifficulty;
    }

    public int GameDifficulty()
    {
        return iGameDifficulty;
    }

    public void Create(GameListener aGameListener)
    {
        if(iState != EStateNotReady)
        {
            throw new IllegalStateException();
        }
        // The listener and settings must reach the stadium before init, and the formation can only
        // be applied after it.
        iGameListener = aGameListener;
        iStadium.SetGameListener(aGameListener);
        iStadium.SetDrawPossible(iDrawResultPossible);
        iStadium.SetGameDifficulty(iGameDifficulty);
        iStadium.SetRealGameDurationInMinutes(iRealGameDurationInMinutes);
        iStadium.init();
        iState = EStateReady;
        ApplyCurrentPlayerTeamFormation();
    }

    /**
     * Writes the stadium data and then the state integer; FromStream must read them back in the
     * same order.
     */
    public void ToStream(DataOutputStream aOut)
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        }
        iStadium.ToStream(aOut);
        try
        {
            aOut.writeInt(iState);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new RuntimeException(exception.toString());
        }
    }

    public void FromStream(DataInputStream aIn)
    {
        if(iState != EStateReady)
        {
            throw new IllegalStateException();
        }
        try
        {
            iStadium.FromStream(aIn);
            // A stream written by ToStream ends with Started, so a restored match is live without
            // calling StartGame.
            iState = aIn.readInt();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            // On a failed read the controller returns to NotReady, so Create must be called again
            // before retrying.
            iState = EStateNotReady;
            throw new RuntimeException(exception.toString());
        }
    }

    public void StartGame()
    {
        if(iState != EStateReady)
        {
            throw new IllegalStateException();
        } else
        {
            iState = EStateStarted;
            iStadium.Start();
            return;
        }
    }

    public void StopGame()
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        } else
        {
            // Going back to NotReady lets Create be called again with new settings.
            iState = EStateNotReady;
            iStadium.destroy();
            return;
        }
    }

    public void PauseGame()
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        } else
        {
            iStadium.hideNotify();
            return;
        }
    }

    public void ResumeGame()
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        } else
        {
            iStadium.showNotify();
            return;
        }
    }

    public boolean IsPlaying()
    {
        // Reads the static stadium flag with no state check.
        return Stadium.isPlayed;
    }

    public void OfferGameAction(int aAction)
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        } else
        {
            iStadium.ProcessAction(aAction);
            return;
        }
    }

    public void Process()
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        } else
        {
            iStadium.Process();
            return;
        }
    }

    public int TeamSize()
    {
        return 11;
    }

    /**
     * aState needs at least three slots: the aim X (left gate post plus slider), the goal line
     * facing team 0, and the kick power. Example: fieldSide 1 selects gateLine1Y, any other side
     * gateLine2Y. Returns false when the slider is hidden.
     */
    public boolean PlayerGateKickState(int aState[])
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        }
        if(!iStadium.team[0].gateSlider.isShown())
        {
            return false;
        } else
        {
            aState[0] = iStadium.field.gateX1 + iStadium.team[0].gateSlider.getValue();
            aState[1] = iStadium.team[0].fieldSide == 1 ? Field.gateLine1Y : Field.gateLine2Y;
            aState[2] = iStadium.team[0].powerSlider.getValue();
            return true;
        }
    }

    public boolean PlayerState(int aTeam, int aPlayerIndex, TPlayerState aPlayerState)
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        }
        SoccerPlayer p = iStadium.team[aTeam].player[aPlayerIndex];
        // An empty player slot gives false and leaves aPlayerState untouched.
        if(p == null)
        {
            return false;
        } else
        {
            InitPlayerState(p, aPlayerState);
            return true;
        }
    }

    private void InitPlayerState(SoccerPlayer aPlayer, TPlayerState aPlayerState)
    {
        aPlayerState.iX = aPlayer.PosX();
        aPlayerState.iY = aPlayer.PosY();
        aPlayerState.iState = aPlayer.currDirection;
        aPlayerState.iMoving = aPlayer.isMoving;
        aPlayerState.iSpeedX = aPlayer.SpeedX();
        aPlayerState.iSpeedY = aPlayer.SpeedY();
    }

    public boolean BallState(TBallState aBallState)
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        }
        Ball b = iStadium.ball;
        if(b == null)
        {
            return false;
        } else
        {
            aBallState.iX = b.posX;
            aBallState.iY = b.posY;
            // Height is scaled by 8, so a posZ of 5 is reported as 40.
            aBallState.iZ = b.posZ << 3;
            aBallState.iMoving = b.isMoving;
            aBallState.iState = b.currDirection;
            return true;
        }
    }

    public boolean CurrentPlayer(TPlayerState aPlayerState)
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        }
        SoccerPlayer p = null;
        // A currPlayer of -1 means the human team has no selected player.
        if(iStadium.team[Stadium.HUMAN_TEAM].currPlayer != -1)
        {
            p = iStadium.team[Stadium.HUMAN_TEAM].player[iStadium.team[Stadium.HUMAN_TEAM].currPlayer];
        }
        if(p == null)
        {
            return false;
        } else
        {
            InitPlayerState(p, aPlayerState);
            return true;
        }
    }

    /**
     * Unlike the other queries this one has no state check. It needs Create to have built the
     * teams, and the player list comes from the selected player.
     */
    public boolean PlayerForPass(TPlayerState aPlayerState)
    {
        if(iStadium.team[Stadium.HUMAN_TEAM].currPlayer != -1)
        {
            SoccerPlayer p = iStadium.team[Stadium.HUMAN_TEAM].player[iStadium.team[Stadium.HUMAN_TEAM].currPlayer];
            if(!p.isEmptyPlayersForPass())
            {
                InitPlayerState(p.playersForPass[p.getCurrentPlayerForPass()], aPlayerState);
                return true;
            }
        }
        return false;
    }

    public int PlayState()
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        } else
        {
            return Stadium.state;
        }
    }

    public int[] TeamGoals()
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        } else
        {
            // A new two-element array is returned on each call: team 0 goals, then team 1.
            int result[] = {
                iStadium.team[0].goals, iStadium.team[1].goals
            };
            return result;
        }
    }

    public int LastFouledTeamOwnerIndex()
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        } else
        {
            // The result is also kept in iLastFouledTeam.
            iLastFouledTeam = iStadium.getTeamIndex(Stadium.outTeam);
            return iLastFouledTeam;
        }
    }

    public int LastFouledPlayerIndex(int aTeamIndex)
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        } else
        {
            return iStadium.team[aTeamIndex].foulPlayer;
        }
    }

    public int PlayerYellowCards(int aTeamOwnerIndex, int aPlayerIndex)
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        }
        // An empty player slot reports 2 yellow cards.
        if(iStadium.team[aTeamOwnerIndex].player[aPlayerIndex] != null)
        {
            return iStadium.team[aTeamOwnerIndex].player[aPlayerIndex].yellowCard;
        } else
        {
            return 2;
        }
    }

    public int CurrentGameMinute()
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        } else
        {
            return iStadium.CurrentGameMinute();
        }
    }

    public int CurrentGameSecond()
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        } else
        {
            return iStadium.CurrentGameSecond();
        }
    }

    public int CurrentGameRound()
    {
        if(iState != EStateStarted)
        {
            throw new IllegalStateException();
        } else
        {
            return Stadium.currRound;
        }
    }
}
