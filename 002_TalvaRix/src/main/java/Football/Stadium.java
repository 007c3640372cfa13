/*
 * Runs one football match frame by frame: a listener is attached, init() builds the field, ball
 * and both teams, Start() unpauses, and then each Process() call advances the clock, the ball,
 * both teams' AI and the state machine held in the static state field. ProcessAction feeds player
 * input into the static direction and the human team, while checkForOut, gateCollision and
 * prepareToPenaltyRound move play between restart, goal and penalty states. Most match state is
 * static and so is shared by every instance, and ToStream/FromStream save and restore it in one
 * fixed order.
 */
package Football;

import GameController.GameListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The constructor stores each new instance in the static stadium field, so that field always
 * refers to the most recently constructed one.
 */
public class Stadium {
    /**
     * Wall-clock time in milliseconds of the previous timer update; 0 means no update has happened
     * yet, so the first update measures no elapsed time.
     */
    private long iTime;

    /**
     * Each row holds three counts that add up to 10, and currFormation indexes a row, so the
     * default of 3 selects {4, 4, 2}.
     */
    public static int formations[][] = {{3, 4, 3},
                                        {3, 5, 2},
                                        {4, 3, 3},
                                        {4, 4, 2},
                                        {4, 5, 1},
                                        {5, 3, 2},
                                        {5, 4, 1}};
    public static int currFormation = 3;
    public static final int OPTIONS_DURATION = 0;
    /**
     * OPTIONS_DURATION is the only index into this one-slot array.
     */
    public static int[] optionsData = new int[1];

    /**
     * Rounds are ordered; nextRound moves each one to the next, and ROUND_PENALTY is the last.
     */
    public static final int ROUND_1 = 0;
    public static final int ROUND_2 = 1;
    public static final int ROUND_EXTRA1 = 2;
    public static final int ROUND_EXTRA2 = 3;
    public static final int ROUND_PENALTY = 4;
    public static int currRound = ROUND_1;
    public static boolean isPlayed = false;

    private int iCounter;

    public static int numSubstitutions = 0;

    /**
     * penaltyTeam alternates between 0 and 1 for each kick, and penaltyNum counts completed pairs
     * of kicks; the shoot-out cannot end before penaltyTotal pairs.
     */
    private static int penaltyTeam = 0;
    private static int penaltyNum = 0;
    private static int penaltyTotal = 5;

    public Field field;
    private long fps = 0;
    private int pushKey = -1;
    /**
     * -1 means no direction; ProcessAction sets 0, 2, 4 and 6 for the four plain actions and the
     * odd values for combinations between neighbours.
     */
    public static int direction = -1;
    private final long fpsTime = 100;
    public boolean isExit = false;
    public Ball ball;
    public static int screenWidth;
    public static int screenHeight;
    public Team[] team;

    /**
     * Process and checkForOut skip human-team handling when HUMAN_TEAM is -1.
     */
    public static int HUMAN_TEAM = 0; // 0 - first team, 1 - second team
    public static int AI_TEAM = 1; // 0 - first team, 1 - second team

    /**
     * Starts paused; Start() clears it through showNotify.
     */
    public boolean isPaused = true;
    private int countFrames = 0;
    /**
     * Both lengths are in game minutes, which puts the round boundaries at 45, 90, 105 and 120.
     */
    public static final int HALF_TIME = 45;
    public static final int EXTRA_TIME = 15;

    public static Stadium stadium = null;

    public static final int STATE_PLAYING = 0;
    public static final int STATE_SIDEOUT = 1;
    public static final int STATE_CORNER = 2;
    public static final int STATE_GATEOUT = 3;
    public static final int STATE_GOAL = 4;
    public static final int STATE_MAKECORNER = 5;
    public static final int STATE_FREEKICK = 6;
    public static final int STATE_PENALTYKICK = 7;
    public static final int STATE_MAKEPENALTYKICK = 8;
    public static final int STATE_PENALTY = 9;
    public static final int STATE_OFFSIDE = 10;
    public static final int STATE_START = 11;
    public static final int STATE_MAKESTART = 12;
    public static final int STATE_BALLINHAND = 13;
    public static final int STATE_GKKICKBALL = 14;
    public static final int STATE_ENDOFTIME = 15;
    public static final int STATE_FOUL = 16;
    public static final int STATE_MAKEPENALTY = 17;

    private int iMakePenaltyKickStateCounter = 0;

    /**
     * Shared by Process, checkForOut and the save stream, so any change to it is seen everywhere.
     */
    public static int state = STATE_START;
    /**
     * Holds a field side, not a team index; getTeamIndex converts it, and -1 means no team.
     */
    public static int outTeam = -1; // field side of the team that gets the ball

    /**
     * Set by the fire action and cleared at the end of a period, so the end-of-time branch waits
     * for a fresh press.
     */
    public static boolean pressAnyKey = false;
    public static boolean isPushKey = false;
    public long totalMemory = 0;
    public long freeMemory = 0;

    public static boolean isPlayedWhistle = false;
    public static boolean needHidePanel = false;
    private boolean isPlaying = true;
    private boolean iStarted = false;

    /**
     * realTime holds milliseconds not yet turned into game seconds, and realSecond is the real
     * milliseconds per game second; with timeScale 1 it is 90000 / 90 = 1000.
     */
    private long realTime = 0L;
    private int gameMinutes = 0;
    private int gameSeconds = 0;
    private int timeScale = 1;
    private int realSecond = 90 * 1000 / (90 * timeScale);
    /**
     * The state that STATE_FOUL returns to once foulDelay runs out.
     */
    public static int prevState = -1;
    /**
     * -1 means the foul countdown is not running.
     */
    public int foulDelay = -1;

    /**
     * Receives loading progress, whistle, cheer, period-end and match-end calls, so it must be set
     * before init() runs.
     */
    static GameListener canvas = null;

    private int iRunCounter;

    // Draw possible
    private boolean iDrawPossible = true;

    // Game difficulty
    private int iGameDifficulty = 0;

    public void SetDrawPossible(boolean aDrawPossible) {
        iDrawPossible = aDrawPossible;
    }

    public boolean IsDrawPossible() {
        return iDrawPossible;
    }

    /**
     * Read only by init(), so it must be set before init() to take effect.
     */
    public void SetGameDifficulty(int aDifficulty) {
        iGameDifficulty = aDifficulty;
    }

    public void SetGameListener(GameListener aGameListener) {
        canvas = aGameListener;
    }

    // Sets how many real minutes the 90 game minutes of regular time last.
    public void SetRealGameDurationInMinutes(int aRealGameDurationInMinutes) {
        // Integer division truncates: for 3 minutes this gives 3000 / 90 = 33 ms per game second,
        // so 5400 game seconds take 178200 ms, slightly under 3 real minutes.
        realSecond = 1000 * aRealGameDurationInMinutes / 90;
    }

    public Stadium() {
        stadium = this;
    }

    /**
     * screenWidth, screenHeight and the listener must be set first; an existing ball object is
     * reused, while the field and both teams are built anew.
     */
    public void init() {
        penaltyTeam = 0;
        penaltyNum = 0;
        penaltyTotal = 5;
        pushKey = -1;
        direction = -1;
        state = STATE_START;
        outTeam = -1;
        pressAnyKey = false;
        isPushKey = false;
        isPlayedWhistle = false;
        needHidePanel = false;
        realTime = 0L;
        gameMinutes = 0;
        gameSeconds = 0;
        numSubstitutions = 0;

        field = new Field(screenWidth, screenHeight);

        if (ball == null) {
            ball = new Ball();
        }
        System.gc();
        team = new Team[2];
        System.gc();
        System.gc();
        team[0] = new Team(0, field, ball);
        canvas.SetLoadingProgress(24);
        System.gc();
        team[0].setControlType(true);
        System.gc();
        team[1] = new Team(1, field, ball);
        System.gc();
        canvas.SetLoadingProgress(30);
        team[1].setControlType(false);
        team[0].setEnemyTeam(team[1]);
        team[1].setEnemyTeam(team[0]);
        freeMemory = Runtime.getRuntime().freeMemory();
        canvas.SetLoadingProgress(35);
        System.gc();
        ball.init();
        ball.setPosition(field.getWidth() / 2 - ball.centerImageX, field.getHeight() / 2 - ball.centerImageY);
        ball.stop();
        team[0].init(0);
        team[1].init(1);
        team[0].setEnemyTeam(team[1]);
        team[1].setEnemyTeam(team[0]);
        team[0].setControlType(true);
        team[1].setControlType(false);

        // Difficulty 0 to 3 sets skill levels of 0/2, 0/1, 0/0 and 1/0 for team 0 and team 1; any
        // other value makes no SetSkillLevel call.
        switch (iGameDifficulty) {
            case 0: {
                team[0].SetSkillLevel(0);
                team[1].SetSkillLevel(2);
                break;
            }
            case 1: {
                team[0].SetSkillLevel(0);
                team[1].SetSkillLevel(1);
                break;
            }
            case 2: {
                team[0].SetSkillLevel(0);
                team[1].SetSkillLevel(0);
                break;
            }
            case 3: {
                team[0].SetSkillLevel(1);
                team[1].SetSkillLevel(0);
                break;
            }
        }

        freeMemory = Runtime.getRuntime().freeMemory();
        // Kick-off goes to team 0, stored as its field side.
        outTeam = team[0].fieldSide;
        state = STATE_START;
    }

    /**
     * The write order must match FromStream exactly, ending with the ball, then team 0, then team
     * 1. Fields not written, such as prevState, foulDelay, iDrawPossible and realSecond, keep
     * their current values on load, and any failure is rethrown as a RuntimeException that carries
     * only the message text.
     */
    public void ToStream(DataOutputStream aOut) {
        try {
            aOut.writeInt(penaltyTeam);
            aOut.writeInt(penaltyNum);
            aOut.writeInt(penaltyTotal);
            aOut.writeInt(pushKey);
            aOut.writeInt(direction);
            aOut.writeInt(state);
            aOut.writeInt(outTeam);
            aOut.writeBoolean(pressAnyKey);
            aOut.writeBoolean(isPushKey);
            aOut.writeBoolean(isPlayedWhistle);
            aOut.writeBoolean(needHidePanel);
            aOut.writeLong(realTime);
            aOut.writeInt(gameMinutes);
            aOut.writeInt(gameSeconds);
            aOut.writeInt(numSubstitutions);
            aOut.writeInt(iGameDifficulty);
            aOut.writeBoolean(isPlayed);
            aOut.writeInt(currRound);
            aOut.writeBoolean(isExit);
            aOut.writeBoolean(iStarted);
            ball.ToStream(aOut);
            team[0].ToStream(aOut);
            team[1].ToStream(aOut);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Reads into the existing ball and teams, so init() must have run first.
     */
    public void FromStream(DataInputStream aIn) {
        try {
            penaltyTeam = aIn.readInt();
            penaltyNum = aIn.readInt();
            penaltyTotal = aIn.readInt();
            pushKey = aIn.readInt();
            direction = aIn.readInt();
            state = aIn.readInt();
            outTeam = aIn.readInt();
            pressAnyKey = aIn.readBoolean();
            isPushKey = aIn.readBoolean();
            isPlayedWhistle = aIn.readBoolean();
            needHidePanel = aIn.readBoolean();
            realTime = aIn.readLong();
            gameMinutes = aIn.readInt();
            gameSeconds = aIn.readInt();
            numSubstitutions = aIn.readInt();
            iGameDifficulty = aIn.readInt();
            isPlayed = aIn.readBoolean();
            currRound = aIn.readInt();
            isExit = aIn.readBoolean();
            iStarted = aIn.readBoolean();
            ball.FromStream(aIn);
            team[0].FromStream(aIn);
            team[1].FromStream(aIn);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * ProcessAction ignores input until this sets iStarted.
     */
    public void Start() {
        isPlayed = true;
        currRound = ROUND_1;
        isExit = false;
        showNotify();

        // Start game
        iStarted = true;
    }

    public void showNotify() {
        isPaused = false;
    }

    public void hideNotify() {
        isPaused = true;
    }

    public void ProcessAction(int aGameAction) {
        if (!iStarted) {
            return;
        }
        // Actions 1-4 turn the current direction into a diagonal where it fits
        switch (aGameAction) {
            // For example, direction 6 followed by action 1 gives 7, and direction -1 followed by
            // action 1 gives 0.
            case 1: {
                if (direction == 6) {
                    direction = 7;
                } else if (direction == 2) {
                    direction = 1;
                } else {
                    direction = 0;
                }
                break;
            }
            case 2: {
                if (direction == 6) {
                    direction = 5;
                } else if (direction == 2) {
                    direction = 3;
                } else {
                    direction = 4;
                }
                break;
            }
            case 3: {
                if (direction == 0) {
                    direction = 7;
                } else if (direction == 4) {
                    direction = 5;
                } else {
                    direction = 6;
                }
                break;
            }
            case 4: {
                if (direction == 0) {
                    direction = 1;
                } else if (direction == 4) {
                    direction = 3;
                } else {
                    direction = 2;
                }
                break;
            }
            // Fire is ignored during kick-off and goal states; otherwise it also sets pressAnyKey,
            // which the end-of-time branch waits for.
            case 9: {
                if (state == STATE_START || state == STATE_GOAL) {
                    return;
                }
                pressAnyKey = true;
                team[HUMAN_TEAM].processFireKey();
                break;
            }
            case 6: {
                direction = 5;
                break;
            }
            case 8: {
                direction = 3;
                break;
            }
            case 7: {
                direction = 1;
                break;
            }
            case 5: {
                direction = 7;
                break;
            }
            case 10: {
                team[HUMAN_TEAM].processZeroKey();
                break;
            }
            case 11: {
                team[HUMAN_TEAM].processStarKey();
                break;
            }
            case 12: {
                startReplay();
                break;
            }
            case 13: {
                stopReplay();
                break;
            }
        }
    }

    public void destroy() {
        iStarted = false;
        isExit = true;
        isPlayed = false;
    }

    /**
     * Only the key flag is cleared, so the last direction remains in effect.
     */
    public void keyReleased(int key) {
        isPushKey = false;
    }

    /**
     * iTime is refreshed on every call, even when paused or not playing, so time spent in those
     * states is never added to the match clock.
     */
    private void ProcessGameTimer()
    {
        if (iTime==0)
        {
            iTime=System.currentTimeMillis();
        }

        // Process game time only if we are not on pause
        if (state == STATE_PLAYING && !isPaused)
        {
            calcTime(iTime);
        }

        iTime=System.currentTimeMillis();
    }

    /**
     * The timer runs before the pause check, which keeps iTime current while paused.
     */
    public void Process() {
        ProcessGameTimer();
        if (isExit || isPaused) {
            return;
        }

        if (state == STATE_MAKEPENALTYKICK) {
            // The counter post-increments, so the state turns to STATE_PLAYING on the 22nd
            // consecutive frame in STATE_MAKEPENALTYKICK; any other state resets it.
            if (iMakePenaltyKickStateCounter++ > 20) {
                state = STATE_PLAYING;
                iMakePenaltyKickStateCounter = 0;
            }
        } else {
            iMakePenaltyKickStateCounter = 0;
        }

        ball.MakeNotBusy();

        iRunCounter++;
        // During the penalty round, a return to STATE_PLAYING at once sets up the next kick.
        if (state == STATE_PLAYING && currRound == ROUND_PENALTY) {
            prepareToPenaltyRound();
        }
        if (HUMAN_TEAM != -1) {
            if (team[HUMAN_TEAM].getCurrentPlayer() != null) {
                team[HUMAN_TEAM].setNewMove(direction);
            }
        }
        if (ball.isMoving()) {
            ball.processMove();
            // While a goal is being shown, the moving ball keeps bouncing off the net limits.
            if (state == STATE_GOAL) {
                gateCollision();
            }
        }
        checkForOut();

        // isPlaying remembers the previous frame, so both teams reset only on the first frame
        // after play stops.
        if (state == STATE_PLAYING) {
            isPlaying = true;
        } else {
            if (isPlaying) {
                team[0].resetStates();
                team[1].resetStates();
            }
            isPlaying = false;
        }

        calcOffsideLines();
        team[0].processAI();
        team[1].processAI();

        // This local index is worked out before the switch and shadows the static field side of
        // the same name.
        int outTeam = getTeamIndex(Stadium.outTeam);

        switch (state) {
            case STATE_PLAYING:
                break;
            case STATE_GOAL: {
                pressAnyKey = false;
                break;
            }

            case STATE_ENDOFTIME: {
                // Waits for a key press unless no players from either team are on the field.
                if (team[0].playersOnField + team[1].playersOnField > 0) {
                    if (!pressAnyKey) {
                        break;
                    }
                }
                team[0].resetStates();
                team[1].resetStates();
                team[0].playersOnField = team[0].numPlayersForStart;
                team[1].playersOnField = team[1].numPlayersForStart;

                // Because && binds tighter than ||, the first and extra halves always continue,
                // while the second halves continue only when draws are off and the score is level;
                // for example, 1-1 after ROUND_2 with draws off goes to extra time, and 2-1 ends
                // the match.
                if (currRound == ROUND_1
                    || currRound == ROUND_EXTRA1
                    || (currRound == ROUND_2 || currRound == ROUND_EXTRA2)
                    && !iDrawPossible
                    && team[0].goals == team[1].goals) {
                    nextRound();
                } else {
                    prepareToEnd();
                }
                break;
            }

            // The first frame sets 32 and later frames count down, so the foul resolves on the
            // 34th frame; a player at foulPlayer with two or more yellow cards is then removed and
            // the formation rebuilt, and play resumes in prevState.
            case STATE_FOUL: {
                if (foulDelay == -1) {
                    foulDelay = 32;
                } else {
                    foulDelay--;
                    if (foulDelay == -1) {
                        if (team[getTeamIndex(Stadium.outTeam)].player[team[getTeamIndex(Stadium.outTeam)].foulPlayer]
                                .yellowCard >= 2) {
                            team[getTeamIndex(Stadium.outTeam)].player[team[getTeamIndex(Stadium.outTeam)].foulPlayer] = null;
                            team[getTeamIndex(Stadium.outTeam)].numPlayersForStart--;
                            team[getTeamIndex(Stadium.outTeam)].playersOnStart--;
                            team[getTeamIndex(Stadium.outTeam)].setFormation();
                        }
                        state = prevState;
                        switch (state) {
                            case STATE_FREEKICK:
                                team[outTeam].prepareToFreeKick();
                                break;
                            case STATE_PENALTYKICK:
                                team[outTeam].prepareToPenaltyKick();
                                break;
                            case STATE_PENALTY:
                                team[outTeam].prepareToPenalty();
                                break;
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * gameMinutes jumps to the start minute of the new round (45, 90, 105 or 120); sides swap, and
     * either a kick-off from the centre is set up or the penalty round begins.
     */
    private void nextRound() {
        switch (currRound) {
            case ROUND_1: {
                currRound = ROUND_2;
                gameMinutes = HALF_TIME;
                break;
            }
            case ROUND_2: {
                currRound = ROUND_EXTRA1;
                gameMinutes = 2 * HALF_TIME;
                break;
            }
            case ROUND_EXTRA1: {
                currRound = ROUND_EXTRA2;
                gameMinutes = 2 * HALF_TIME + EXTRA_TIME;
                break;
            }
            case ROUND_EXTRA2: {
                currRound = ROUND_PENALTY;
                gameMinutes = 2 * HALF_TIME + 2 * EXTRA_TIME;
                break;
            }
        }
        gameSeconds = 0;
        ball.stop();
        team[0].changeSide();
        team[1].changeSide();
        if (currRound != ROUND_PENALTY) {
            state = STATE_START;
            outTeam = 0;
            ball.setPosition(field.getWidth() / 2 - ball.centerImageX,
                    field.getHeight() / 2 - ball.centerImageY);
        } else {
            setPenalty();
        }
        canvas.TimePeriodFinished();
    }

    /**
     * The side-1 team takes the kick, and both teams call changeSide again. The ball goes
     * penaltyPointDistance from gateLine2Y when the selected team's fieldSide is 0, and from
     * gateLine1Y otherwise.
     */
    private void setPenalty() {
        state = STATE_PENALTY;
        outTeam = 1;
        team[0].setCurrentPlayer(-1);
        team[1].setCurrentPlayer(-1);
        team[0].resetStates();
        team[1].resetStates();
        team[0].outPlayer = -1;
        team[1].outPlayer = -1;

        team[0].changeSide();
        team[1].changeSide();

        ball.stop();

        if (team[getTeamIndex(outTeam)].fieldSide == 0) {
            ball.setPosition(
                    field.centerX - ball.centerImageX,
                    Field.gateLine2Y - field.penaltyPointDistance - ball.centerImageY);
        } else {
            ball.setPosition(
                    field.centerX - ball.centerImageX,
                    Field.gateLine1Y + field.penaltyPointDistance - ball.centerImageY);
        }
    }

    /**
     * After destroy() sets isExit, Process returns early on every later call.
     */
    private void prepareToEnd() {
        destroy();
        canvas.MatchFinished();
    }

    /**
     * time is the previous timestamp; the clock stops in end-of-time and in the penalty round.
     */
    private void calcTime(long time) {
        if (state == STATE_ENDOFTIME) {
            return;
        }

        if (currRound == ROUND_PENALTY) {
            return;
        }

        realTime += System.currentTimeMillis() - time;

        // For example, with realSecond 33, a carried 10 ms plus 70 ms elapsed gives two game
        // seconds and keeps 14 ms for the next call.
        while (realTime >= realSecond) {
            realTime -= realSecond;
            gameSeconds++;
        }
        // Only one minute is carried per call; any further excess stays in gameSeconds for later
        // calls.
        if (gameSeconds >= 60) {
            gameMinutes++;
            // For example, ROUND_1 at 44:59 reaches minute 45 here, so the whistle plays and the
            // state becomes STATE_ENDOFTIME.
            if (currRound == ROUND_1 && gameMinutes >= HALF_TIME
                    || currRound == ROUND_2 && gameMinutes >= 2 * HALF_TIME
                    || currRound == ROUND_EXTRA1 && gameMinutes >= 2 * HALF_TIME + EXTRA_TIME
                    || currRound == ROUND_EXTRA2 && gameMinutes >= 2 * HALF_TIME + 2 * EXTRA_TIME) {
                pressAnyKey = false;
                if (currRound == ROUND_2) {
                    canvas.PlayWhistle2();
                } else {
                    canvas.PlayWhistle2();
                }
                state = STATE_ENDOFTIME;
            }
            gameSeconds -= 60;
        }
    }

    public void calcOffsideLines() {
        team[0].calcOffsideLine();
        team[1].calcOffsideLine();
    }

    /**
     * Checked only while the ball is live: in open play or while a penalty or penalty kick is
     * being taken.
     */
    public void checkForOut() {
        if (state == STATE_PLAYING || state == STATE_MAKEPENALTYKICK || state == STATE_MAKEPENALTY) {
            // The ball is wholly past gateLine1Y while between the lateral lines or moving back
            // towards them; team 1's last touch gives side 0 a goal kick, and otherwise side 1
            // gets a corner.
            if ((ball.getX() + ball.getWidth() >= Field.lateralLine1X ||
                    ball.speedX > 0) &&
                    (ball.getX() <= Field.lateralLine2X || ball.speedX < 0) &&
                    ball.getY() + ball.getHeight() < Field.gateLine1Y) {
                if (ball.lastTeam == 1) {
                    outTeam = 0;
                    state = STATE_GATEOUT;
                } else {
                    outTeam = 1;
                    state = STATE_CORNER;
                }
                // A ball inside the posts that passes checkZCollision(130) overrides the goal kick
                // or corner with a goal.
                if (ball.getX() > field.gateX1 &&
                        ball.getX() + ball.getWidth() < field.gateX2 &&
                        ball.checkZCollision(130)) {
                    outTeam = 0;
                    state = STATE_GOAL;
                }
                if (team[0].attackedBallPlayer != -1) {
                    team[0].player[team[0].attackedBallPlayer].stop();
                }
                if (team[1].attackedBallPlayer != -1) {
                    team[1].player[team[1].attackedBallPlayer].stop();
                }
            } else if ((ball.getX() + ball.getWidth() >= Field.lateralLine1X ||
                    ball.speedX > 0) &&
                    (ball.getX() <= Field.lateralLine2X || ball.speedX < 0) &&
                    ball.getY() > Field.gateLine2Y) {
                if (ball.lastTeam == 0) {
                    outTeam = 1;
                    state = STATE_GATEOUT;
                } else {
                    outTeam = 0;
                    state = STATE_CORNER;
                }
                if (ball.getX() > field.gateX1 &&
                        ball.getX() + ball.getWidth() < field.gateX2 &&
                        ball.checkZCollision(130)) {
                    outTeam = 1;
                    state = STATE_GOAL;
                }
                if (team[0].attackedBallPlayer != -1) {
                    team[0].player[team[0].attackedBallPlayer].stop();
                }
                if (team[1].attackedBallPlayer != -1) {
                    team[1].player[team[1].attackedBallPlayer].stop();
                }
            } else if (!(ball.getX() + ball.getWidth() >= Field.lateralLine1X ||
                    ball.speedX > 0)) {
                outTeam = 1 - ball.lastTeam;
                state = STATE_SIDEOUT;
            } else if (!(ball.getX() <= Field.lateralLine2X || ball.speedX < 0)) {
                outTeam = 1 - ball.lastTeam;
                state = STATE_SIDEOUT;
            } else if (ball.speedY > 0 &&
                    ball.getY() + ball.getHeight() >= Field.gateLine2Y) {
                gateCollision();
            } else if (ball.speedY < 0 && ball.getY() <= Field.gateLine1Y) {
                gateCollision();
            }

            // Any stoppage records where the ball left play, takes it from both teams, clears the
            // human selection and zeroes the restarting team's delay.
            if (state != STATE_PLAYING) {
                ball.outX = ball.getX();
                ball.outY = ball.getY();
                team[0].lossBall();
                team[1].lossBall();
                team[0].resetStates();
                team[1].resetStates();
                if (HUMAN_TEAM != -1) {
                    team[HUMAN_TEAM].setCurrentPlayer(-1);
                }
                if (outTeam != -1) {
                    team[getTeamIndex(outTeam)].delay = 0;
                }
                if (state == STATE_GOAL) {
                    canvas.PlayCheer();
                }
                if (state == STATE_GOAL) {
                    gateCollision();
                    // The team whose fieldSide differs from outTeam scores; for example, a goal
                    // past gateLine1Y sets outTeam 0, so team 0 scores if its fieldSide is 1.
                    if (team[0].fieldSide != outTeam) {
                        team[0].goals++;
                    } else {
                        team[1].goals++;
                    }
                }
                // In the penalty round, any stoppage ends the current kick and sets up the next.
                prepareToPenaltyRound();
            }
        }
    }


    /**
     * penaltyTeam flipping back to 0 completes a pair. The shoot-out ends after at least
     * penaltyTotal pairs with unequal goals; for example, after five pairs at 4-3 the state
     * becomes end-of-time, while a tie keeps adding pairs. The goals compared are team totals,
     * which include goals from open play.
     */
    private void prepareToPenaltyRound() {
        if (currRound == ROUND_PENALTY && state != STATE_MAKEPENALTY) {
            if (penaltyTeam == 0) {
                penaltyTeam = 1;
            } else {
                penaltyTeam = 0;
                penaltyNum++;
            }
            if (penaltyNum >= penaltyTotal && team[0].goals != team[1].goals && penaltyTeam == 0) {
                state = STATE_ENDOFTIME;
            } else {
                state = STATE_PENALTY;
                setPenalty();
            }
        }
    }

    public void stopReplay() {
    }

    public boolean isReplay() {
        return false;
    }


    
    public void startReplay() {
    }
    
    /**
     * A velocity reverses and is cut to 8% with integer truncation; for example, speedX -50
     * becomes 4, and any magnitude below 13 becomes 0. The ball is held within gateHeight beyond
     * either goal line and between the posts.
     */
    private void gateCollision() {
        if (!ball.isFreeMoving()) {
            return;
        }
        if ((ball.speedX < 0 && ball.getX() < field.gateX1)
                || (ball.speedX > 0 && ball.getX() + ball.getWidth() > field.gateX2)) {
            ball.speedX = -(ball.speedX * 8) / 100;
        }

        if (ball.speedY < 0 && ball.getY() < Field.gateLine1Y - field.gateHeight) {
            ball.speedY = -(ball.speedY * 8) / 100;
            return;
        }

        if (ball.speedY <= 0) {
            return;
        }

        if (ball.getY() + ball.getHeight() <= Field.gateLine2Y + field.gateHeight) {
            return;
        }

        ball.speedY = -(ball.speedY * 8) / 100;
    }

    /**
     * Any side that does not match team 0, including -1, maps to team 1.
     */
    public int getTeamIndex(int fieldSide) {
        return (team[0].fieldSide == fieldSide) ? 0 : 1;
    }

    /**
     * Counts the whole match, so a minute in the second half reads 45 or more.
     */
    public int CurrentGameMinute() {
        return gameMinutes;
    }

    public int CurrentGameSecond() {
        return gameSeconds;
    }
}
