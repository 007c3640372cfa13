/*
 * Drives one side of a football match. It lays out eleven SoccerPlayer objects by formation and
 * runs their per-frame decisions in processAI. It turns the human side's key presses into
 * movement, passes and shots, and steps through set pieces selected by the shared Stadium.state
 * value. Every method reads and writes the shared Ball, the static Stadium fields and the opposing
 * Team, so setEnemyTeam must be called before processAI or any method that touches enemyTeam. Ball
 * ownership is an index in playerWithBall, handed over only through getBall and lossBall, while a
 * pass in flight is marked by isMakedPass with its receiver in attackedBallPlayer.
 */
package Football;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

/**
 * Direction codes 0 to 7 run clockwise, as the filters in searchPlayerForPassInDirection show: 0
 * points toward smaller y, 2 toward larger x, 4 toward larger y and 6 toward smaller x, with the
 * odd codes as the diagonals between them. Codes 8 to 17 appear only as goalkeeper poses and in
 * setBallPosition. Player type 3 is the keeper at index 0, and types 2, 1 and 0 are filled from
 * the three formation rows by index.
 */
public class Team {

    /**
     * The top side defends Field.gateLine1Y and shoots toward Field.gateLine2Y, so for it
     * "forward" means larger y. The bottom side is the mirror image, which is why nearly every
     * method branches on fieldSide.
     */
    public static final int SIDE_TOP = 0;
    public static final int SIDE_BOTTOM = 1;

    public static final int TACTIC_DEFEND = 0;
    public static final int TACTIC_ATTACK = 1;

    /**
     * Per-team copy of Stadium.formations. Each row holds three player counts, which setFormation
     * reads as the number of type 2, type 1 and type 0 players, in that order.
     */
    public int formations[][];
    /**
     * Running totals of the current formation row. Indices 1..startTypes[0] are type 2, indices up
     * to startTypes[1] are type 1, and the rest are type 0; counts {4,4,2} give {4,8,10}.
     */
    private int startTypes[];
    /**
     * Always eleven slots, with index 0 as the keeper. Slots may be null, and every loop here
     * skips them.
     */
    public SoccerPlayer player[];
    public Field field;
    public Ball ball;
    public int fieldSide;
    public int formation = 3;
    private int tactic;
    /**
     * Index of the human-selected player, or -1 for none. setControlType clears it when the team
     * is switched to AI.
     */
    public int currPlayer = -1;
    /**
     * Index of the player holding the ball, or -1. Only getBall sets it and only lossBall clears
     * it, so both teams never hold it at once.
     */
    public int playerWithBall = -1;

    /**
     * Offsets that centre the ball horizontally under a player sprite and put it at the sprite's
     * lower edge. setBallPosition adds them to the carrier's position.
     */
    private int shiftPlayerBallX;
    private int shiftPlayerBallY;

    private Team enemyTeam;
    /**
     * These are static, so both teams share the value last written by a constructor. It is half a
     * player's width in both axes and serves as the contact reach in isCollisionWithBall.
     */
    public static int playerBallDistanceX;
    public static int playerBallDistanceY;

    private Random rnd;


    /**
     * Index of the player sent after the ball or of the pass receiver, or -1 for none.
     */
    public int attackedBallPlayer = -1;

    /**
     * Written by calcOffsideLine and read by the opposing team as enemyTeam.offSideLine.
     */
    public int offSideLine;

    /**
     * Index of the player taking the current restart, or -1 while no taker has been chosen. The
     * set-piece handlers test it so that only one player claims the ball.
     */
    public int outPlayer = -1;
    /**
     * Recomputed at the start of every processAI call. It is -1 when no player meets the search
     * limits.
     */
    private int nearToBallPlayer;
    /**
     * Frame countdown consumed by isDelayOut. A value of N needs N+1 calls before isDelayOut
     * reports true.
     */
    public int delay = 0;
    /**
     * Counts teammates still running to corner positions. The AI corner taker waits until the
     * count is zero or below.
     */
    private int canCorner = 0;
    /**
     * Wall bookkeeping for a free kick near the box. The defending team sets the target size and
     * anchor in prepareToPenaltyKick and fills the wall in penaltyKick, and the kicking team reads
     * numInWall to know when it may shoot. A value of -1 means no wall has been prepared.
     */
    public int numPlayersForWall = -1;
    public int currPlayersForWall = 0;
    public int numInWall = 0;
    public int wallDirection;
    public int wallY;
    public int wallX;
    /**
     * Set in the constructor. In actionPlayerWithBall, an AI carrier whose first registered enemy
     * is closer than this counts as pressed.
     */
    public int MAX_ENEMY_DISTANCE;

    /**
     * True from makePass until checkForGetBall sees the ball picked up or deflected. While it is
     * set, only attackedBallPlayer chases the ball.
     */
    private boolean isMakedPass = false;
    /**
     * The highest and next-highest non-null player indices, chosen in setFormation as the two
     * kick-off players.
     */
    public int startPlayer = -1;
    public int startPlayer2 = -1;
    public int startHeight;

    private boolean isHumanControl = false;

    public Slider gateSlider;
    public Slider powerSlider;

    /**
     * True while the carrier has pushed the ball ahead with kickAndRun and has not caught up with
     * it yet. During that time the ball moves on its own instead of being pinned to the feet by
     * setBallPosition.
     */
    private boolean kickAndRun = false;
    /**
     * Carrier speed factor in 1/128ths. 104/128 is about 81%, so a NORMAL_SPEED of 640 becomes 520
     * while the player holds the ball.
     */
    int DECELERATE = 52*2;
    private boolean isNearGate = false;

    public int goals = 0;

    public static final int ESkillLevelGood = 0;
    public static final int ESkillLevelAverage = 1;
    public static final int ESkillLevelBad = 2;

    public int playersOnField = 10;

    /**
     * Thresholds compared with rnd.nextInt() % 50, which ranges from -49 to 49 in Java. These
     * defaults hold until SetSkillLevel overwrites them. With foulPercent at 100 the tackle roll
     * in checkForGetBall never passes, so an open-play tackle on an enemy carrier takes the foul
     * branch until a skill level is set.
     */
    private int passQuality = 0;
    private int gkQuality = -140;
    private int gkPenaltyQuality = -35;
    private int wallQuality = -15;
    private int foulPercent = 100;
    private int yellowPercent = 100;

    /**
     * Index of the player last shown a yellow card by checkForGetBall, or -1.
     */
    public int foulPlayer = -1;
    /**
     * numPlayersForStart is the number of players that must reach their kick-off spots.
     * playersOnStart counts down from it in start and is reset when the kick-off begins.
     */
    public int numPlayersForStart = 10;
    public int playersOnStart = numPlayersForStart;

    public Team(int teamSide, Field field, Ball ball) {
        rnd = new Random();

        player = new SoccerPlayer[11];

        this.field = field;
        this.ball = ball;

        tactic = TACTIC_DEFEND;

        MAX_ENEMY_DISTANCE = 1400*Field.meterScale;

        // init must run before the lines below, because it creates the player array whose sprite
        // sizes they measure.
        init(teamSide);

        // Example: a 32-wide player and an 8-wide ball give shiftPlayerBallX = (32 - 8) / 2 = 12,
        // which centres the ball under the sprite.
        shiftPlayerBallX = (player[0].getWidth() - ball.getWidth()) / 2;
        shiftPlayerBallY = player[0].getHeight() - ball.getHeight();

        playerBallDistanceX = player[0].getWidth() / 2;
        playerBallDistanceY = playerBallDistanceX;

        // Sizes and positions are shifted right by 7, i.e. divided by 128, when passed to the
        // slider. The gate slider's maximum is the gate width, so its value added to gateX1 gives
        // a target x between the posts.
        gateSlider = new Slider((field.gateX2-field.gateX1)>>7,3,4);
        gateSlider.speed = 100;
        gateSlider.setMaxValue(field.gateX2-field.gateX1);

        gateSlider.hide();

        // The power slider's value runs from 0 to 128, which kickInDirection and kickPenalty treat
        // as a fraction in 1/128ths.
        powerSlider = new Slider(player[1].getHeight()>>7,3,4);
        powerSlider.setInvertValue(true);
        powerSlider.setFill(true);
        powerSlider.speed = 5;
        powerSlider.setMaxValue(128);

        setGateSlider(true);
    }

    /**
     * Resets every match field to its starting value. It then rebuilds the eleven players facing
     * the opponent (direction 4 for the top side, 0 for the bottom), lays them out with the
     * current formation and sends them to their home spots. playersOnField and numPlayersForStart
     * take the length of the array that exists before it is recreated, which is always eleven.
     */
    public void init(int teamSide) {

        // A fresh copy, so that changes to this team's formations never reach Stadium.formations.
        formations = new int[Stadium.formations.length][3];

        for (int j = 0; j < formations.length; j++) {
            for (int i = 0; i < 3; i++) {
                formations[j][i] = Stadium.formations[j][i];
            }
        }

        attackedBallPlayer = -1;
        outPlayer = -1;
        nearToBallPlayer = -1;
        delay = 0;

        canCorner = 0;
        numPlayersForWall = -1;
        currPlayersForWall = 0;
        numInWall = 0;

        isMakedPass = false;

        startPlayer = -1;
        startPlayer2 = -1;

        isHumanControl = false;

        kickAndRun = false;

        goals = 0;

        playersOnField = player.length;
        currPlayer = -1;
        playerWithBall = -1;

        numPlayersForStart =  player.length;
        playersOnStart = numPlayersForStart;



        fieldSide = teamSide;

        // The array is recreated here, so the loop below fills every slot with a new SoccerPlayer.
        player = new SoccerPlayer[11];
        for (int i = 0; i < player.length; i++) {
            if (player[i] == null)
                player[i] = new SoccerPlayer();
            else
                player[i].init();
            player[i].state = 0;
            if (teamSide == SIDE_TOP)
                player[i].setDirection(4);
            else
                player[i].setDirection(0);
        }

        // setFormation needs the players to exist and fieldSide to be set already. It also resets
        // every player's state to 0.
        setFormation(formation);

        for (int i = 0; i < player.length; i++) {
            if (player[i] != null)
                player[i].setToHome();
        }

    }

    /**
     * Writes the match-state fields, then one presence flag per slot followed by that player's own
     * data when present. The order must match FromStream exactly. Formations, fieldSide and the
     * quality thresholds are not written. Any exception is printed and rethrown as an unchecked
     * RuntimeException.
     */
    public void ToStream(DataOutputStream aOut) {
        try {
            aOut.writeInt(attackedBallPlayer);
            aOut.writeInt(outPlayer);
            aOut.writeInt(nearToBallPlayer);
            aOut.writeInt(delay);
            aOut.writeInt(canCorner);
            aOut.writeInt(numPlayersForWall);
            aOut.writeInt(currPlayersForWall);

            aOut.writeInt(numInWall);

            aOut.writeBoolean(isMakedPass);
            aOut.writeInt(startPlayer);
            aOut.writeInt(startPlayer2);

            aOut.writeBoolean(isHumanControl);
            aOut.writeBoolean(kickAndRun);
            aOut.writeInt(goals);
            aOut.writeInt(playersOnField);
            aOut.writeInt(currPlayer);
            aOut.writeInt(playerWithBall);
            aOut.writeInt(numPlayersForStart);
            aOut.writeInt(playersOnStart);

            for(int i=0;i<player.length;i++){
                if(player[i] != null){
                    aOut.writeBoolean(true);
                    player[i].ToStream(aOut);
                }else
                    aOut.writeBoolean(false);
            }

        }catch (Exception e){
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Reads the fields in the same order ToStream wrote them. A true flag restores the existing
     * player object in place, so that slot must already hold one; a false flag empties the slot.
     */
    public void FromStream(DataInputStream aIn) {
        try {
            attackedBallPlayer = aIn.readInt();
            outPlayer = aIn.readInt();
            nearToBallPlayer = aIn.readInt();
            delay = aIn.readInt();
            canCorner = aIn.readInt();
            numPlayersForWall = aIn.readInt();
            currPlayersForWall = aIn.readInt();

            numInWall = aIn.readInt();

            isMakedPass = aIn.readBoolean();
            startPlayer = aIn.readInt();
            startPlayer2 = aIn.readInt();

            isHumanControl = aIn.readBoolean();
            kickAndRun = aIn.readBoolean();
            goals = aIn.readInt();
            playersOnField = aIn.readInt();
            currPlayer = aIn.readInt();
            playerWithBall = aIn.readInt();
            numPlayersForStart = aIn.readInt();
            playersOnStart = aIn.readInt();

            for(int i=0;i<player.length;i++){
                if(aIn.readBoolean())
                    player[i].FromStream(aIn);
                else
                    player[i] = null;
            }

        }catch (Exception e){
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Sets the keeper, wall, pass and foul thresholds and the players' speed for one of three
     * levels. Between levels only gkQuality, wallQuality and the speed (64, 54 or 44 times
     * Field.meterScale) differ. Any other argument leaves every setting unchanged.
     */
    public void SetSkillLevel(int aSkillLevel)
    {
        switch (aSkillLevel)
        {
            case ESkillLevelGood:
                gkQuality = 40;
                gkPenaltyQuality = -35;
                wallQuality = -15;
                passQuality = 150;
                foulPercent = -35;
                yellowPercent = -10;
                SetPlayersSpeed(64*Field.meterScale);
                break;
            case ESkillLevelAverage:
                gkQuality = 0;
                gkPenaltyQuality = -35;
                wallQuality = -20;
                passQuality = 150;
                foulPercent = -35;
                yellowPercent = -10;
                SetPlayersSpeed(54*Field.meterScale);
                break;
            case ESkillLevelBad:
                gkQuality = -20;
                gkPenaltyQuality = -35;
                wallQuality = -30;
                passQuality = 150;
                foulPercent = -35;
                yellowPercent = -10;
                SetPlayersSpeed(44*Field.meterScale);
                break;
            default:
                break;
        }
    }


    /**
     * Applies one value as both normal and maximum speed to every present player.
     */
    private void SetPlayersSpeed(int aSpeed)
    {
           for(int i=0;i<player.length;i++){
                if(player[i] != null)
                   player[i].SetNormalAndMaxSpeed(aSpeed);
           }

    }



    /**
     * onGate is overwritten before it is read, so the slider always starts at the left post's x.
     * For side 1 it sits at y 0 (the top of the screen), and for side 0 it sits flush with the
     * bottom of the screen.
     */
    private void setGateSlider(boolean onGate) {

        // the slider is always placed at the screen edge
        onGate = false;

        if (fieldSide == 1) {
            if (onGate) {
                gateSlider.setPosition(field.gateX1 >> 7,
                        Field.gateLine1Y >> 7);
            } else {
                gateSlider.setPosition(field.gateX1 >> 7, 0);
            }
        } else {
            if (onGate) {
                gateSlider.setPosition(field.gateX1 >> 7,
                        (Field.gateLine2Y >> 7) - gateSlider.height);
            } else {
                gateSlider.setPosition(field.gateX1 >> 7,
                        (Stadium.screenHeight - gateSlider.height));
            }
        }
    }

    public void setEnemyTeam(Team team) {
        enemyTeam = team;
    }

    /**
     * Switching to AI also deselects the current player, so no human selection survives the
     * change.
     */
    public void setControlType(boolean isHuman) {
        if (isHuman)
            isHumanControl = true;
        else {
            isHumanControl = false;
            currPlayer = -1;
        }
    }

    public boolean isHumanControl() {
        return isHumanControl;
    }

    public void setFormation() {
        setFormation(formation);
    }

    /**
     * An out-of-range index is ignored. Otherwise the keeper gets its own penalty box, and the
     * pitch is split into one horizontal band per formation row, with each band split into one
     * column per player. Neighbouring bands and columns overlap by half a cell. Each player
     * receives its cell as movement region, plus a kick-off spot, a flank code, a type from its
     * index and defend or attack targets. resetStates runs at the end.
     */
    public void setFormation(int formation) {
        System.gc();

        if (formation >= 0 && formation < formations.length) {
            this.formation = formation;

            int k = 1;

            // defendX and attackX divide the penalty box width evenly among the type 2 and the
            // type 0 players. Each such player then gets an x target at the middle of its share; a
            // zero count leaves the divisor at 0.
            int defendX = 0;
            if (formations[formation][0] > 0)
                defendX = field.penaltyLineWidth / formations[formation][0];

            int attackX = 0;
            if (formations[formation][2] > 0)
                attackX = field.penaltyLineWidth / formations[formation][2];


            if (fieldSide == SIDE_TOP) {
                player[0].setMovementRegion(new Region(
                        field.penaltyLineX, Field.gateLine1Y,
                        field.penaltyLineWidth, field.penaltyLineHeight));
                player[0].intimArea = new Region(
                        field.penaltyLineX, Field.gateLine1Y,
                        field.penaltyLineWidth, field.penaltyLineHeight);
                player[0].startX = field.centerX;
                player[0].startY = Field.gateLine1Y;
            } else {
                player[0].setMovementRegion(new Region(
                        field.penaltyLineX, Field.gateLine2Y - field.penaltyLineHeight,
                        field.penaltyLineWidth, field.penaltyLineHeight));
                player[0].intimArea = new Region(
                        field.penaltyLineX, Field.gateLine2Y - field.penaltyLineHeight,
                        field.penaltyLineWidth, field.penaltyLineHeight);
                player[0].startX = field.centerX;
                player[0].startY = Field.gateLine2Y;
            }
            player[0].type = 3;


            startTypes = new int[formations[formation].length];
            startTypes[0] = formations[formation][0];
            for (int i = 1; i < startTypes.length; i++) {
                startTypes[i] = startTypes[i - 1] + formations[formation][i];
            }


            // height is one band per formation row across the whole pitch. startHeight spaces the
            // rows' kick-off spots between the own penalty line and the centre line.
            int height = (Field.gateLine2Y - Field.gateLine1Y) / formations[formation].length;

            startHeight = (field.centerY - (Field.gateLine1Y + field.penaltyLineHeight)) / (formations[formation].length + 1);



            // startPlayer is the last non-null slot and startPlayer2 is the next non-null slot
            // below it; with all eleven present they are 10 and 9. The scan expects at least two
            // outfield players.
            if (fieldSide == SIDE_TOP) {
                int n = 1;
                while (player[player.length - n] == null) n++;
                startPlayer = player.length - n;
                n++;
                while (player[player.length - n] == null) n++;
                startPlayer2 = player.length - n;
                // The top side walks the rows outward from its own goal line and numbers players
                // upward from 1, so its first band is filled with the type 2 row.
                for (int j = 0; j < formations[formation].length; j++) {

                    // Band j spans from half a band before its nominal start to half a band past
                    // its end. The first band starts at gateLine1Y and the last ends at
                    // gateLine2Y. With a band height of 300, band 1 spans gateLine1Y+150 to
                    // gateLine1Y+750.
                    int y1 = Field.gateLine1Y + height * j;
                    if (j > 0) y1 -= height / 2;
                    int y2 = 0;
                    if (j < formations[formation].length - 1) {
                        y2 = Field.gateLine1Y + height * (j + 1) + height / 2;
                    } else {
                        y2 = Field.gateLine2Y;
                    }
                    if (formations[formation][j] > 0) {
                        int width = (field.lateralLine2X - field.lateralLine1X) / formations[formation][j];

                        for (int i = 0; i < formations[formation][j]; i++) {

                            if (player[k] != null) {
                                // Columns overlap in the same way as bands, and the last column
                                // ends exactly at lateralLine2X.
                                int x1 = field.lateralLine1X + width * i;
                                if (i > 0) x1 -= width / 2;
                                int x2 = 0;
                                if (i < formations[formation][j] - 1) {
                                    x2 = field.lateralLine1X + width * (i + 1) + width / 2;
                                } else {
                                    x2 = field.lateralLine2X;
                                }

                                player[k].setMovementRegion(new Region(
                                        x1 - 1, y1 - 1,
                                        x2 - x1, y2 - y1));
                                // The kick-off x is the middle of the column before overlap. Rows
                                // are stacked startHeight apart from the own penalty line.
                                player[k].startX = field.lateralLine1X + i * width + width / 2;
                                player[k].startY = Field.gateLine1Y + field.penaltyLineHeight + j * startHeight;
                                // rnd.nextInt() % n lies between -(n-1) and n-1, so each player
                                // gets its own random coordinates of up to one sprite size for
                                // setMoveCoord.
                                player[k].movementArea.setMoveCoord(
                                        -player[k].centerImageX + rnd.nextInt() % player[k].getWidth(),
                                        -player[k].getHeight() + rnd.nextInt() % player[k].getHeight());
                                // flang 0 marks the first column, 2 the last and 1 any middle
                                // column, so a row of one player gets 0. Flank players start one
                                // sprite height further from their own goal.
                                if (i == 0) {
                                    player[k].flang = 0;
                                } else if (i == formations[formation][j] - 1) {
                                    player[k].flang = 2;
                                } else {
                                    player[k].flang = 1;
                                }

                                if (player[k].flang != 1) {
                                    player[k].startY += player[k].getHeight();
                                }

                                // The type comes from the running index k, not from the band. With
                                // startTypes {4,8,10}, k 1 to 4 become type 2 with defend targets
                                // on the own penalty line, 5 to 8 become type 1, and 9 and 10
                                // become type 0 with attack targets on the enemy penalty line.
                                if (k == 0) {
                                    player[k].type = 3;
                                } else if (k <= startTypes[0]) {
                                    player[k].type = 2;
                                    player[k].defendX = field.penaltyLineX + defendX * (k - 1)
                                            + defendX / 2;
                                    player[k].defendY = Field.gateLine1Y + field.penaltyLineHeight;
                                } else if (k <= startTypes[1]) {
                                    player[k].type = 1;
                                } else {
                                    player[k].type = 0;
                                    player[k].attackX = field.penaltyLineX + attackX * (k - startTypes[1] - 1)
                                            + attackX / 2;
                                    player[k].attackY = Field.gateLine2Y - field.penaltyLineHeight;
                                }

                                player[k].index = k;
                            }
                            // k advances even for an empty slot, so a null player leaves its cell
                            // unused instead of shifting everyone after it.
                            k++;
                        }
                    }
                }
            } else {
                // The bottom side fills the same bands starting from gateLine1Y, which is its
                // enemy's end. It therefore reads the rows in reverse and numbers players downward
                // from 10. The type rules by index stay the same, and the x targets are mirrored
                // from the right edge of the penalty box.
                k = player.length - 1;
                int n = 1;
                while (player[player.length - n] == null) n++;
                startPlayer = player.length - n;
                n++;
                while (player[player.length - n] == null) n++;
                startPlayer2 = player.length - n;
                for (int j = 0; j < formations[formation].length; j++) {
                    int y1 = Field.gateLine1Y + height * j;
                    if (j > 0) y1 -= height / 2;
                    int y2 = 0;
                    if (j < formations[formation].length - 1) {
                        y2 = Field.gateLine1Y + height * (j + 1) + height / 2;
                    } else {
                        y2 = Field.gateLine2Y;
                    }
                    if (formations[formation][formations[formation].length - 1 - j] > 0) {
                        int width = (field.lateralLine2X - field.lateralLine1X)
                                / formations[formation][formations[formation].length - 1 - j];

                        for (int i = 0; i < formations[formation][formations[formation].length - 1 - j]; i++) {

                            if (player[k] != null) {
                                int x1 = field.lateralLine1X + width * i;
                                if (i > 0) x1 -= width / 2;
                                int x2 = 0;
                                if (i < formations[formation][formations[formation].length - 1 - j] - 1) {
                                    x2 = field.lateralLine1X + width * (i + 1) + width / 2;
                                } else {
                                    x2 = field.lateralLine2X;
                                }

                                player[k].setMovementRegion(new Region(
                                        x1, y1, x2 - x1, y2 - y1));
                                player[k].startX = field.lateralLine1X + i * width + width / 2;
                                // Bottom kick-off spots start just past the centre circle, on the
                                // bottom side's own half, stepping further back by startHeight per
                                // band.
                                player[k].startY = field.circleY + field.circleHeight + j * startHeight;

                                player[k].movementArea.setMoveCoord(
                                        player[k].getWidth() + rnd.nextInt() % player[k].getWidth(),
                                        player[k].getHeight() + rnd.nextInt() % player[k].getHeight());


                                if (i == 0)
                                    player[k].flang = 0;
                                else if (i == formations[formation][formations[formation].length - 1 - j] - 1)
                                    player[k].flang = 2;
                                else
                                    player[k].flang = 1;

                                if (player[k].flang != 1)
                                    player[k].startY -= player[k].getHeight();

                                if (k == 0) {
                                    player[k].type = 3;
                                } else if (k <= startTypes[0]) {
                                    player[k].type = 2;
                                    player[k].defendX = field.penaltyLineX + field.penaltyLineWidth
                                            - defendX * (k - 1) - defendX / 2;
                                    player[k].defendY = Field.gateLine2Y - field.penaltyLineHeight;
                                } else if (k <= startTypes[1]) {
                                    player[k].type = 1;
                                } else {
                                    player[k].type = 0;
                                    player[k].attackX = field.penaltyLineX + field.penaltyLineWidth
                                            - attackX * (k - startTypes[1] - 1) - attackX / 2;
                                    player[k].attackY = Field.gateLine1Y + field.penaltyLineHeight;
                                }

                                player[k].index = k;
                            }
                            k--;
                        }
                    }
                }

            }
            resetStates();
        }
    }

    /**
     * Swaps fieldSide and re-lays the team using Stadium.currFormation, not the team's own
     * formation field. Every present player then goes home with state 0.
     */
    public void changeSide() {
        if (fieldSide == SIDE_BOTTOM) {
            fieldSide = SIDE_TOP;
        } else {
            fieldSide = SIDE_BOTTOM;
        }

        setFormation(Stadium.currFormation);

        for (int i = 0; i < player.length; i++) {
            if (player[i] != null) {
                player[i].state = 0;
                player[i].setToHome();
            }
        }
    }

    /**
     * Called each frame per player at the end of a period, after dropping the ball and any
     * selection. The first call sends the player two widths past the left touch line at centre
     * height and marks state 2. Later calls wait until that run ends, then count the player off
     * the field once and park it in state 6.
     */
    private void endOfTime(int i) {
        if (playerWithBall != -1)
            lossBall();

        if (currPlayer != -1)
            setCurrentPlayer(-1);

        switch (player[i].state) {
            case 2: {
                if (!player[i].isRunning()) {
                    playersOnField--;
                    player[i].state = 6;
                }

            }
            break;
            default: {
                player[i].move(-2 * player[0].getWidth(), field.centerY);
                player[i].state = 2;
            }
            break;
        }
    }

    public SoccerPlayer getCurrentPlayer() {
        if (currPlayer != -1) {
            return player[currPlayer];
        }
        return null;
    }

    /**
     * The carrier's speed is scaled by DECELERATE after the choice is made, so holding the ball
     * costs about 19% of either speed.
     */
    public void acceleratePlayer(int numPlayer, boolean isAccelerate) {
        if (isAccelerate)
            player[numPlayer].setCurrentSpeed(player[numPlayer].MAX_SPEED);
        else
            player[numPlayer].setCurrentSpeed(player[numPlayer].NORMAL_SPEED);

        if (numPlayer == playerWithBall) {
            player[numPlayer].setCurrentSpeed(
                    (player[numPlayer].getCurrentSpeed() * DECELERATE) >> 7);
        }
    }

    public void accelerateCurrentPlayer(boolean isAccelerate) {
        if (currPlayer != -1)
            acceleratePlayer(currPlayer, isAccelerate);
    }

    /**
     * Handles a direction key for the human side; dir -1 means no key is held. The call does
     * nothing while the selected player is in state 10 or 8, or while Stadium.state is one of the
     * listed values.
     */
    public void setNewMove(int dir) {
        if (currPlayer != -1) {
            if (player[currPlayer].state == 10 ||
                    player[currPlayer].state == 8)
                return;
        }
        if (Stadium.state != 2
                && Stadium.state != 1
                && Stadium.state != 3
                && Stadium.state != 9
                && Stadium.state != 14
                && Stadium.state != 4
                && Stadium.state != 11) {

            if (currPlayer != -1) {
                // Pressing toward the direction already faced, with Stadium.isPushKey set,
                // switches to MAX_SPEED. Any other press drops back to NORMAL_SPEED.
                if (player[currPlayer].getDirection() == dir && Stadium.isPushKey) {
                    accelerateCurrentPlayer(true);
                } else
                    accelerateCurrentPlayer(false);
            }

            // The three alternatives together hold whenever any player is selected.
            if ((playerWithBall == currPlayer && currPlayer != -1) ||
                    (playerWithBall != currPlayer && currPlayer != -1) ||
                    (Stadium.state != 0 && currPlayer != -1)) {
                // While this team is taking a restart, a new direction only turns the player and
                // rebuilds the pass list for that direction, and the player is held still. The
                // keeper never turns this way.
                if (Stadium.state != 0 && Stadium.outTeam == fieldSide) {
                    if (player[currPlayer].getDirection() != dir && currPlayer != 0) {
                        player[currPlayer].clearPlayersForPassList();
                        player[currPlayer].currentPlayerForPass = 0;
                        player[currPlayer].setDirection(dir);
                        searchPlayerForPassInDirection(currPlayer);
                        player[currPlayer].stop();
                    }
                } else {
                    if (dir == -1) {
                        player[currPlayer].stop();
                    } else {
                        // When the carrier turns, the ball is moved to the new side of the feet
                        // and any ball pushed ahead is cancelled, so turning never leaves the ball
                        // travelling the old way.
                        if (player[currPlayer].getDirection() != dir) {
                            player[currPlayer].clearPlayersForPassList();
                            player[currPlayer].currentPlayerForPass = 0;
                            player[currPlayer].move(dir);
                            if (playerWithBall == currPlayer) {
                                setBallPosition();
                                kickAndRun = false;
                                ball.stop();
                            }
                        }
                        player[currPlayer].move(dir);
                        // Once the ball is back at the feet, running pushes it ahead with
                        // kickAndRun. proccessCurrentPlayer regains it on the next contact.
                        if (playerWithBall == currPlayer && !kickAndRun)
                            kickAndRun(currPlayer);
                    }
                    // The carrier's pass list follows every direction change, so the highlighted
                    // receiver always lies in front of the player.
                    if (playerWithBall == currPlayer)
                        searchPlayerForPassInDirection(currPlayer);

                }

            }

        }
    }

    /**
     * Acts for a selected carrier according to Stadium.state. States 1 and 2 behave like the fire
     * key, and 6 and 10 kick along the facing direction using the power slider, then return to
     * state 0. State 7 kicks with kickPenalty and moves to 8, and 9 shoots at goal and moves to
     * 17. Any other state shoots if canKickToGate allows, otherwise it kicks ahead. A selected
     * player without the ball and in state 0 makes a podkat with a four-frame delay and is
     * deselected.
     */
    public void processZeroKey() {
        if (currPlayer != -1
                && currPlayer == playerWithBall) {
            switch (Stadium.state) {
                case 1:
                case 2:
                    processFireKey();
                    break;
                case 6:
                case 10:
                    powerSlider.isProcess = false;
                    kickInDirection();
                    powerSlider.hide();
                    Stadium.state = 0;
                    player[currPlayer].state = 0;
                    setCurrentPlayer(-1);
                    break;
                case 7:
                    kickPenalty();
                    setGateSlider(true);
                    gateSlider.hide();
                    powerSlider.hide();
                    Stadium.state = 8;
                    player[currPlayer].state = 0;
                    Stadium.needHidePanel = false;
                    break;
                case 9:
                    player[currPlayer].state = 0;
                    kickToGate();
                    setGateSlider(true);
                    gateSlider.hide();
                    Stadium.state = 17;
                    Stadium.needHidePanel = false;
                    break;
                default:
                    if (canKickToGate())
                        kickToGate();
                    else
                        kickInDirection();
                    setCurrentPlayer(-1);
                    Stadium.state = 0;
                    break;
            }
        } else if (currPlayer != -1 &&
                player[currPlayer].state == 0) {
            player[currPlayer].podkat();
            player[currPlayer].delay = 4;
            setCurrentPlayer(-1);
        }
    }

    /**
     * A carrier passes to the currently highlighted candidate and ends the restart: state 2 moves
     * to 5, 7 moves to 8, and every other state moves to 0. In state 9, or with an empty pass
     * list, nothing happens for the carrier.
     */
    public void processFireKey() {
        if (currPlayer != -1) {
            if (Stadium.state != 9
                    && currPlayer == playerWithBall
                    && !(player[currPlayer].isEmptyPlayersForPass())) {
                makePass(player[currPlayer].playersForPass[
                        player[currPlayer].getCurrentPlayerForPass()]);

                // In state 1 the passer's own state is left for sideOut to finish.
                if (Stadium.state != 1)
                    player[currPlayer].state = 0;

                setCurrentPlayer(-1);
                setGateSlider(true);
                gateSlider.hide();
                powerSlider.hide();
                switch (Stadium.state) {
                    case 2:
                        Stadium.state = 5;
                        break;
                    case 7:
                        Stadium.state = 8;
                        Stadium.needHidePanel = false;
                        break;
                    default:
                        Stadium.state = 0;
                        break;
                }
            }

        }

        // In open play with the ball loose: before any pass, selection jumps to the nearest player
        // that processAI found; while a pass is travelling to a receiver, Stadium.direction is
        // reset to -1.
        if (playerWithBall == -1 && Stadium.state == 0) {
            if (!isMakedPass()) {
                if (nearToBallPlayer != -1) {
                    setCurrentPlayer(nearToBallPlayer);
                }
            } else {
                if (attackedBallPlayer != -1) {
                    Stadium.direction = -1;
                }
            }
        }

    }

    /**
     * A carrier cycles through its pass candidates. Any other selected player hands selection to
     * nearToBallPlayer.
     */
    public void processStarKey() {
        if (currPlayer != -1) {
            if (currPlayer == playerWithBall) {
                player[currPlayer].nextPlayerForPass();
            } else if (nearToBallPlayer != -1) {
                setCurrentPlayer(nearToBallPlayer);
            }
        }
    }

    /**
     * Builds the pass list for numPlayer from an index range chosen by role, keeping only players
     * further forward than y (larger y for the top side, smaller y for the bottom). Type 2 looks
     * at type 1 players; type 1 looks at types 1 and 0, scanning from the highest index down; type
     * 0 looks at type 0. The keeper looks at indices startTypes[0] to startTypes[1], which is 4 to
     * 8 for {4,8,10}.
     */
    public void searchPlayerForPass(int numPlayer, int y) {
        player[numPlayer].clearPlayersForPassList();
        if (player[numPlayer].type == 2) {
            for (int i = startTypes[0] + 1; i <= startTypes[1]; i++) {
                if (player[i] != null && i != numPlayer) {
                    if (fieldSide == SIDE_TOP && player[i].getY() > y)
                        player[numPlayer].addPlayerForPass(player[i]);
                    else if (fieldSide == SIDE_BOTTOM && player[i].getY() < y)
                        player[numPlayer].addPlayerForPass(player[i]);
                }
            }
        } else if (player[numPlayer].type == 1) {
            for (int i = player.length - 1; i > startTypes[0]; i--) {
                if (player[i] != null && i != numPlayer) {
                    if (fieldSide == SIDE_TOP && player[i].getY() > y)
                        player[numPlayer].addPlayerForPass(player[i]);
                    else if (fieldSide == SIDE_BOTTOM && player[i].getY() < y)
                        player[numPlayer].addPlayerForPass(player[i]);
                }
            }
        } else if (player[numPlayer].type == 0) {
            for (int i = startTypes[1] + 1; i <= player.length - 1; i++) {
                if (player[i] != null && i != numPlayer) {
                    if (fieldSide == SIDE_TOP && player[i].getY() > y)
                        player[numPlayer].addPlayerForPass(player[i]);
                    else if (fieldSide == SIDE_BOTTOM && player[i].getY() < y)
                        player[numPlayer].addPlayerForPass(player[i]);
                }
            }
        } else {

            for (int i = startTypes[0]; i <= startTypes[1]; i++) {
                if (player[i] != null && i != numPlayer) {
                    if (fieldSide == SIDE_TOP && player[i].getY() > y)
                        player[numPlayer].addPlayerForPass(player[i]);
                    else if (fieldSide == SIDE_BOTTOM && player[i].getY() < y)
                        player[numPlayer].addPlayerForPass(player[i]);
                }
            }
        }
    }

    /**
     * Forwards and the keeper compare against their own gate line, so almost every teammate
     * qualifies. The other types search in the direction they face.
     */
    public void searchPlayerForPass(int numPlayer) {
        if (player[numPlayer].type == 0 ||
                player[numPlayer].type == 3) {
            if (fieldSide == SIDE_TOP) {
                searchPlayerForPass(numPlayer, Field.gateLine1Y);
            } else
                searchPlayerForPass(numPlayer, Field.gateLine2Y);
        } else
            searchPlayerForPassInDirection(numPlayer);

    }


    /**
     * Collects teammates in the half-plane or quadrant of numPlayer's facing direction, measured
     * from its own position. For the human player every index is a candidate, and entries are
     * added with addPlayerForPassDistance. For an AI player in open play the range narrows by
     * type: forwards see only forwards, type 1 players see types 1 and 0, and type 2 players see
     * indices 1 to startTypes[1].
     */
    public void searchPlayerForPassInDirection(int numPlayer) {
        player[numPlayer].clearPlayersForPassList();
        int start = 0;
        int end = player.length - 1;
        if (numPlayer != currPlayer && Stadium.state == 0) {
            switch (player[numPlayer].type) {
                case 0:
                    start = startTypes[1] + 1;
                    break;
                case 1:
                    start = startTypes[0] + 1;
                    break;
                case 2:
                    start = 1;
                    end = startTypes[1];
                    break;
            }
        }

        // Cardinal codes test one axis and diagonal codes test two. Equality counts as inside, so
        // a teammate level with the passer is included.
        switch (player[numPlayer].getDirection()) {
            case 0:
                for (int i = start; i <= end; i++) {
                    if (player[i] != null && i != numPlayer &&
                            player[numPlayer].getY() >= player[i].getY()) {
                        if (numPlayer == currPlayer)
                            player[numPlayer].addPlayerForPassDistance(player[i]);
                        else
                            player[numPlayer].addPlayerForPass(player[i]);
                    }
                }
                break;
            case 1:
                for (int i = start; i <= end; i++) {
                    if (player[i] != null && i != numPlayer &&
                            player[i].getX() >= player[numPlayer].getX() &&
                            player[i].getY() <= player[numPlayer].getY()) {
                        if (numPlayer == currPlayer)
                            player[numPlayer].addPlayerForPassDistance(player[i]);
                        else
                            player[numPlayer].addPlayerForPass(player[i]);
                    }
                }
                break;
            case 2:
                for (int i = start; i <= end; i++) {
                    if (player[i] != null && i != numPlayer &&
                            player[i].getX() >= player[numPlayer].getX()) {
                        if (numPlayer == currPlayer)
                            player[numPlayer].addPlayerForPassDistance(player[i]);
                        else
                            player[numPlayer].addPlayerForPass(player[i]);
                    }
                }
                break;
            case 3:
                for (int i = start; i <= end; i++) {
                    if (player[i] != null && i != numPlayer &&
                            player[i].getX() >= player[numPlayer].getX() &&
                            player[i].getY() >= player[numPlayer].getY()) {
                        if (numPlayer == currPlayer)
                            player[numPlayer].addPlayerForPassDistance(player[i]);
                        else
                            player[numPlayer].addPlayerForPass(player[i]);
                    }
                }
                break;
            case 4:
                for (int i = start; i <= end; i++) {
                    if (player[i] != null && i != numPlayer &&
                            player[i].getY() >= player[numPlayer].getY()) {
                        if (numPlayer == currPlayer)
                            player[numPlayer].addPlayerForPassDistance(player[i]);
                        else
                            player[numPlayer].addPlayerForPass(player[i]);
                    }
                }
                break;
            case 5:
                for (int i = start; i <= end; i++) {
                    if (player[i] != null && i != numPlayer &&
                            player[i].getX() <= player[numPlayer].getX() &&
                            player[i].getY() >= player[numPlayer].getY()) {
                        if (numPlayer == currPlayer)
                            player[numPlayer].addPlayerForPassDistance(player[i]);
                        else
                            player[numPlayer].addPlayerForPass(player[i]);
                    }
                }
                break;
            case 6:
                for (int i = start; i <= end; i++) {
                    if (player[i] != null && i != numPlayer &&
                            player[numPlayer].getX() >= player[i].getX()) {
                        if (numPlayer == currPlayer)
                            player[numPlayer].addPlayerForPassDistance(player[i]);
                        else
                            player[numPlayer].addPlayerForPass(player[i]);
                    }
                }
                break;
            case 7:
                for (int i = start; i <= end; i++) {
                    if (player[i] != null && i != numPlayer &&
                            player[i].getX() <= player[numPlayer].getX() &&
                            player[i].getY() <= player[numPlayer].getY()) {
                        if (numPlayer == currPlayer)
                            player[numPlayer].addPlayerForPassDistance(player[i]);
                        else
                            player[numPlayer].addPlayerForPass(player[i]);
                    }
                }
                break;
        }
    }

    /**
     * Manhattan distance: (0,0) and (3,4) are 7 apart. It ranks candidates without a square root.
     */
    public static int calcDistance(MoveSprite s1, MoveSprite s2) {
        return calcDistance(s1.getX(), s1.getY(), s2.getX(), s2.getY());
    }

    public static int calcDistance(int s1x, int s1y, int s2x, int s2y) {
        return Math.abs(s1x - s2x) + Math.abs(s1y - s2y);
    }

    /**
     * The limit is the enemy's gate line, so any outfield player on the pitch qualifies.
     */
    public int searchNearlyToBallPlayer() {
        if (fieldSide == SIDE_TOP) {
            return searchNearlyToBallPlayer(Field.gateLine2Y);
        } else {
            return searchNearlyToBallPlayer(Field.gateLine1Y);
        }
    }


    /**
     * Same search, centred on an enemy sprite instead of the ball.
     */
    public int searchNearlyToEnemyPlayer(MoveSprite enemy) {
        if (fieldSide == SIDE_TOP) {
            return searchNearlyPlayer(enemy, Field.gateLine2Y);
        } else {
            return searchNearlyPlayer(enemy, Field.gateLine1Y);
        }
    }

    public int searchNearlyToPoint(int x, int y) {
        if (fieldSide == SIDE_TOP) {
            return searchNearlyPlayer(x, y, Field.gateLine2Y);
        } else {
            return searchNearlyPlayer(x, y, Field.gateLine1Y);
        }
    }

    /**
     * Returns the outfield player closest to (x,y) whose y is on its own goal side of limY (below
     * it for the top side, above it for the bottom), or -1 if there is none. Ties keep the lower
     * index because the comparison is strict. In Stadium.state 7 only indices startTypes[0]+1 to
     * startTypes[1] are searched. The keeper at index 0 is never returned.
     */
    public int searchNearlyPlayer(int x, int y, int limY) {
        int xy = Integer.MAX_VALUE;
        int num = -1;
        int dist = 0;

        if (Stadium.state != 7) {
            for (int i = 1; i < player.length; i++) {
                if (player[i] != null) {
                    dist = calcDistance(player[i].getX(), player[i].getY(), x, y);
                    if (xy > dist &&
                            ((fieldSide == SIDE_TOP && player[i].getY() < limY) ||
                                    (fieldSide == SIDE_BOTTOM && player[i].getY() > limY))) {
                        num = i;
                        xy = dist;
                    }
                }
            }

        } else {
            // only halfbacks are searched here
            for (int i = startTypes[0] + 1; i <= startTypes[1]; i++) {
                if (player[i] != null) {
                    dist = calcDistance(player[i].getX(), player[i].getY(), x, y);

                    if (xy > dist &&
                            ((fieldSide == SIDE_TOP && player[i].getY() < limY) ||
                                    (fieldSide == SIDE_BOTTOM && player[i].getY() > limY))) {
                        num = i;
                        xy = dist;
                    }
                }
            }
        }
        return num;
    }

    public int searchNearlyPlayer(MoveSprite enemy, int y) {
        return searchNearlyPlayer(enemy.getX(), enemy.getY(), y);
    }

    public int searchNearlyToBallPlayer(int y) {
        return searchNearlyPlayer(ball, y);
    }


    public boolean isMakedPass() {
        return isMakedPass;
    }

    /**
     * Per-frame update for the whole team. It first picks nearToBallPlayer: the own player nearest
     * the enemy pass receiver or nearest the ball, or, when an enemy holds the ball, the nearest
     * one still goal-side of the carrier, falling back to the nearest overall. Each player is then
     * advanced: fouled players wait out state 8, sliding players may strike the ball, the selected
     * human player goes to proccessCurrentPlayer, and the rest act by open-play role or by the
     * set-piece handler matching Stadium.state.
     */
    public void processAI() {
        if (enemyTeam.playerWithBall == -1) {
            if (enemyTeam.isMakedPass() && enemyTeam.attackedBallPlayer != -1) {
                nearToBallPlayer = searchNearlyToEnemyPlayer(enemyTeam.player[enemyTeam.attackedBallPlayer]);
            } else {
                nearToBallPlayer = searchNearlyToBallPlayer();
            }

        } else {
            // Using the carrier's y as the limit keeps only players between the carrier and their
            // own goal.
            nearToBallPlayer = searchNearlyToBallPlayer(
                    enemyTeam.player[enemyTeam.playerWithBall].getY()
            );
            if (nearToBallPlayer == -1) {
                nearToBallPlayer = searchNearlyToEnemyPlayer(enemyTeam.player[enemyTeam.playerWithBall]);
            }
        }
        for (int i = 0; i < player.length; i++) {
            if (player[i] != null) {
                // State 8 is set on the player who was fouled. It ends when that player's own
                // delay runs out, and the player neither moves nor acts meanwhile.
                if (player[i].state == 8) {
                    if (player[i].isDelayOut())
                        player[i].state = 0;
                } else {
                    if (player[i].isMoving())
                        player[i].processMove();


                    // State 10 follows a podkat. Any ball contact during it becomes kickPodkat,
                    // and the state ends with normal speed restored once the player's delay runs
                    // out.
                    if (player[i].state == 10) {
                        if (isCollisionWithBall(i))
                            kickPodkat(i);
                        if (player[i].isDelayOut()) {
                            player[i].state = 0;
                            player[i].setCurrentSpeed(player[i].NORMAL_SPEED);
                            player[i].stop();
                        }

                    } else {
                        // ballSector is kept current so that idle players can be turned toward the
                        // ball further down.
                        player[i].ballSector = player[i].calcObjectDirection(
                                ball.getX(), ball.getY());
                        if (i != currPlayer) {
                            if (Stadium.state == 0) {

                                // Outfield states are cleared on every open-play frame, so the
                                // state 2 check that follows can only apply to the keeper.
                                if (i != 0)
                                    player[i].state = 0;

                                if (player[i].state == 2) {
                                    player[i].state = 0;
                                } else {
                                    outPlayer = -1;
                                    // Loose ball with no own pass travelling: everyone positions
                                    // or chases. For a human team the first player to touch the
                                    // ball is selected, while an AI team keeps no one selected. A
                                    // human team with nobody selected is given nearToBallPlayer
                                    // whenever the enemy holds the ball.
                                    if (playerWithBall == -1 && !isMakedPass()) {

                                        actionWithoutBall(i);

                                        if (checkForGetBall(i)) {
                                            if (isHumanControl() && player[i].type != 3) {
                                                setCurrentPlayer(i);
                                            } else if (player[i].type != 3)
                                                setCurrentPlayer(-1);
                                        } else if (isHumanControl() &&
                                                enemyTeam.playerWithBall != -1 &&
                                                currPlayer == -1) {
                                            setCurrentPlayer(nearToBallPlayer);
                                        }
                                    } else if (i != playerWithBall) {

                                        // The own team holds the ball or has passed it, so the
                                        // others take support positions. One of them touching a
                                        // loose ball becomes the selected player.
                                        actionTeamWithBall(i);

                                        if (playerWithBall == -1 && checkForGetBall(i) && isHumanControl()) {
                                            setCurrentPlayer(i);
                                        }

                                    } else if (i == 0) {
                                        // The keeper holding the ball decides the restart in
                                        // actionGoalKeeper, and the ball is kept pinned to its
                                        // hands.
                                        actionGoalKeeper(i);
                                        setBallPosition();
                                    } else {
                                        actionPlayerWithBall(i);
                                    }
                                }

                            } else {

                                // During set pieces a leftover state 7 is cleared before dispatch.
                                // States 6 and 10 share freeKick, 8 and 17 share makePenalty, and
                                // 12 acts only once Stadium.pressAnyKey is set.
                                if (player[i].state == 7)
                                    player[i].state = 0;

                                if (Stadium.state == 1) {
                                    sideOut(i);
                                } else if (Stadium.state == 3) {
                                    gateOut(i);
                                } else if (Stadium.state == 4) {
                                    goal(i);
                                } else if (Stadium.state == 2) {
                                    corner(i);
                                } else if (Stadium.state == 5) {
                                    makeCorner(i);
                                } else if (Stadium.state == 7) {
                                    penaltyKick(i);
                                } else if (Stadium.state == 8) {
                                    makePenalty(i);
                                } else if (Stadium.state == 17) {
                                    makePenalty(i);
                                } else if (Stadium.state == 6) {
                                    freeKick(i);
                                } else if (Stadium.state == 9) {
                                    penalty(i);
                                } else if (Stadium.state == 10) {
                                    freeKick(i);
                                } else if (Stadium.state == 11) {
                                    start(i);
                                } else if (Stadium.state == 12) {
                                    if (Stadium.pressAnyKey) makeStart(i);
                                } else if (Stadium.state == 14) {
                                    goalKeeperKickBall(i);
                                } else if (Stadium.state == 15) {
                                    endOfTime(i);
                                }
                            }

                            // Idle outfield players without the ball turn to face it, except
                            // during states 15 and 11.
                            if (!player[i].isMoving && i != playerWithBall && i != 0 &&
                                    Stadium.state != 15 &&
                                    Stadium.state != 11) {
                                player[i].setDirection(player[i].ballSector);
                            }
                        } else {
                            proccessCurrentPlayer(i);
                        }
                    }
                }
            }
        }


        if (playerWithBall != -1) {
        }
    }

    /**
     * Handles the human-selected player. Selecting the keeper switches Stadium.state to 14 at
     * once. In open play a player without the ball tries to take it, while the carrier regains a
     * pushed ball on contact and shows the gate slider only while canKickToGate holds. Each slider
     * advances only while its isProcess flag is set.
     */
    private void proccessCurrentPlayer(int i) {
        if (currPlayer == 0) {
            Stadium.state = 14;
            return;
        }

        if (Stadium.state == 0) {
            if (i != playerWithBall) {
                gateSlider.hide();
                checkForGetBall(i);
            } else {
                if (isCollisionWithBall(i)) {
                    ball.stop();
                    setBallPosition();
                    kickAndRun = false;
                }
                if (canKickToGate()) {
                    gateSlider.show();
                } else {
                    gateSlider.hide();
                }
            }
        }

        if (gateSlider.isProcess) gateSlider.process();
        if (powerSlider.isProcess) powerSlider.process();
    }

    /**
     * Shared by states 8 and 17: the keeper keeps reacting, and any player touching the ball
     * returns play to state 0.
     */
    private void makePenalty(int i) {
        if (i == 0)
            actionGoalKeeper(i);
        if (isCollisionWithBall(i))
            Stadium.state = 0;
    }

    /**
     * State 14 handler. For the restarting team, the keeper walks the ball to the penalty-spot
     * distance in front of its own goal line, runToPoint sets state 3 on arrival, and gkDropBall
     * then releases the ball. Outfield players take gate-out positions. The other team uses
     * actionGateOutWithoutBall.
     */
    private void goalKeeperKickBall(int i) {
        if (Stadium.outTeam == fieldSide) {
            switch (player[i].state) {
                case 2:
                    runToPoint(i);
                    break;
                case 3:
                    setBallPosition();
                    gkDropBall(i);
                    break;
                default:
                    if(player[i].type == 3){
                        ball.outX = player[i].getX();
                        if (fieldSide == SIDE_TOP)
                            ball.outY = Field.gateLine1Y + field.penaltyPointDistance
                                    - ball.centerImageY;
                        else
                            ball.outY = Field.gateLine2Y - field.penaltyPointDistance
                                    - ball.centerImageY;
                        player[i].move(ball.outX, ball.outY);
                        player[i].state = 2;
                    }else
                        actionGateOutWithBall(i);
            }
        } else {
            actionGateOutWithoutBall(i);
        }
    }

    /**
     * Only an AI keeper acts here. Once delay runs out it passes to a random candidate, picked as
     * |nextInt() % count| so the index stays in range, and play returns to state 0.
     */
    private void gkDropBall(int i) {
        if (playerWithBall == i) {
            if (!isHumanControl && isDelayOut()) {
                searchPlayerForPass(i);
                makePass(player[i].playersForPass[Math.abs(rnd.nextInt() %
                        player[i].numPlayersForPass)]);
                outPlayer = -1;
                Stadium.state = 0;
                player[i].state = 0;
            }
        }
    }


    /**
     * State 4 handler. For the restarting team, the keeper fetches the ball in state 1. Once it
     * has stopped and delay has run out, the replay starts, and the ball is kicked toward the
     * centre spot and released, moving play to state 11. Outfield players head to their kick-off
     * spots with goStart(0), as does the whole other team.
     */
    private void goal(int i) {
        if (Stadium.outTeam == fieldSide) {
            switch (player[i].state) {
                case 1: {
                    if (!player[i].isRunning() && isDelayOut()) {
                        Stadium.stadium.startReplay();

                        getBall(i);
                        setBallPosition();
                        ball.kickTraektory(field.centerX, field.centerY, ball.maxSpeedX);
                        lossBall();
                        player[i].state = 0;
                        Stadium.state = 11;
                    }
                }
                break;
                case 6: {
                    if (i != 0) {
                        if (playerWithBall != i)
                            checkForGetBall(i);
                    } else {
                        if (!ball.isMoving() || playerWithBall != -1) {
                            player[startPlayer].state = 0;
                            player[i].state = 0;
                            Stadium.state = 11;
                        }
                    }
                }
                break;
                default: {
                    if (i == 0) {
                        player[i].goToSideOut(ball);
                        outPlayer = i;
                        player[i].state = 1;
                        delay = 5;
                    } else
                        player[i].goStart(0);
                }
            }

        } else {
            player[i].goStart(0);
        }
    }

    /**
     * State 11 handler for the kick-off. The restarting team sends startPlayer to the ball and
     * startPlayer2 beside the centre spot, and everyone else goes to a start spot. Each player
     * reaches state 6 through state 5, and each arrival lowers playersOnStart. When startPlayer,
     * in state 6, sees the count at zero or below, both teams' counters are reset, state 12 begins
     * and a whistle plays.
     */
    private void start(int i) {
        switch (player[i].state) {
            case 1: {
                // The starter chases the ball until it holds it, then walks it to the centre spot.
                // runToPoint later moves the starter on to state 3.
                if (playerWithBall != outPlayer) {
                    attackBall(i);
                    checkForGetBall(i);
                } else {
                    if (fieldSide == SIDE_TOP)
                        player[i].move(field.centerX - player[i].getWidth(), field.centerY);
                    else
                        player[i].move(field.centerX + player[i].getWidth(), field.centerY);
                    // outX and outY put the ball's centre on the centre spot. The move target sits
                    // half a player width to the side, so the starter stands next to the ball.
                    ball.outX = field.centerX - ball.centerImageX;
                    ball.outY = field.centerY - ball.centerImageY;
                    if (fieldSide == SIDE_TOP)
                        player[i].move(
                                ball.outX + player[i].centerImageX,
                                ball.outY - ball.centerImageY);
                    else
                        player[i].move(
                                ball.outX - player[i].centerImageX,
                                ball.outY - ball.centerImageY);
                    player[i].state = 2;
                }
            }
            break;
            case 2: {
                runToPoint(i);
            }
            break;
            case 3: {
                // The starter turns toward startPlayer2: direction 6 if the partner has the
                // smaller x, otherwise 2.
                playersOnStart--;
                if (player[startPlayer2].getX() < player[startPlayer].getX())
                    player[startPlayer].setDirection(6);
                else
                    player[startPlayer].setDirection(2);

                player[i].state = 6;
            }
            break;
            case 5: {
                if (!player[i].isMoving()) {
                    playersOnStart--;
                    player[i].state = 6;
                }
            }
            break;
            case 6: {
                // Only the restarting team's starter checks the count, and it resets both teams'
                // counters so the next kick-off starts full.
                if (playersOnStart <= 0 && Stadium.outTeam == fieldSide &&
                        startPlayer == i) {
                    playersOnStart = numPlayersForStart;
                    enemyTeam.playersOnStart = enemyTeam.numPlayersForStart;
                    Stadium.state = 12;
                    Stadium.canvas.PlayWhistle1();
                }
            }
            break;
            default: {
                if (Stadium.outTeam == fieldSide) {
                    if (i == startPlayer) {
                        attackBall(i);
                        outPlayer = i;
                        player[i].state = 1;
                    } else if (i == startPlayer2) {
                        if (fieldSide == SIDE_TOP)
                            player[i].move(field.centerX - player[i].getWidth(),
                                    field.centerY - ball.getHeight());
                        else
                            player[i].move(field.centerX + player[i].getWidth(),
                                    field.centerY - ball.getHeight());
                        player[i].state = 5;
                    } else {
                        if (fieldSide == SIDE_TOP)
                            player[i].goStart(startHeight);
                        else
                            player[i].goStart(-startHeight);
                        player[i].state = 5;
                    }
                } else {
                    // The non-restarting team's forwards wait level with their attack x on their
                    // kick-off row, while the others go home.
                    if (player[i].type == 0)
                        player[i].move(player[i].attackX, player[i].startY);
                    else
                        player[i].goStart(0);
                    player[i].state = 5;
                }
            }
        }
    }

    /**
     * State 12: the starter passes to startPlayer2, and play returns to state 0 with no team
     * marked as restarting. All other players just return to state 0.
     */
    private void makeStart(int i) {
        if (i == startPlayer && Stadium.outTeam == fieldSide) {
            makePass(player[startPlayer2]);
            player[i].state = 0;
            Stadium.outTeam = -1;
            Stadium.state = 0;
            Stadium.pressAnyKey = false;
            outPlayer = -1;
        } else {
            player[i].state = 0;
        }
    }


    /**
     * State 9 handler. The restarting side's nearest player takes the ball to the spot and waits
     * for the box to clear before shooting; everyone else positions with penaltyTeamWithBall or
     * penaltyTeamWithoutBall.
     */
    private void penalty(int i) {
        if (Stadium.outTeam == fieldSide) {
            switch (player[i].state) {
                case 0:
                    if (i == nearToBallPlayer && outPlayer == -1) {
                        // The taker is placed three quarters of the way from where it stands to
                        // the ball: a ball at 1000 and a player at 200 give (3000 + 200) >> 2 =
                        // 800.
                        player[i].setPosition((ball.posX * 3 + player[i].posX) >> 2,
                                (ball.posY * 3 + player[i].posY) >> 2);
                        outPlayer = i;
                        attackBall(i);
                        player[i].state = 1;
                    } else {
                        penaltyTeamWithBall(i);
                    }
                    break;
                case 1:
                    if (!player[i].isRunning()) {
                        getBall(i);
                        // The spot is at the pitch's centre x, penaltyPointDistance in front of
                        // the goal being attacked.
                        ball.outX = field.centerX - ball.centerImageX;
                        if (fieldSide == SIDE_BOTTOM)
                            ball.outY = Field.gateLine1Y + field.penaltyPointDistance
                                    - ball.centerImageY;
                        else
                            ball.outY = Field.gateLine2Y - field.penaltyPointDistance
                                    - ball.centerImageY;

                        player[i].move(ball.outX, ball.outY);
                        player[i].state = 2;
                    }
                    break;
                case 2: {
                    runToPoint(i);
                }
                break;
                case 3:
                    // Waits until at most one enemy player stands inside the enemy keeper's
                    // intimArea. A human taker then gets control and the gate slider, and an AI
                    // taker gets a 50-frame delay.
                    if (enemyTeam.player[0].intimArea.getEnemyPlayers() <= 1) {
                        Stadium.needHidePanel = true;
                        player[i].state = 6;
                        if (isHumanControl) {
                            setCurrentPlayer(i);
                            setGateSlider(true);
                            gateSlider.show();
                        } else {
                            delay = 50;
                        }
                    }

                    break;
                // The AI shoots once its delay runs out and hands play to state 17, where
                // makePenalty waits for a touch.
                case 6:
                    if (!isHumanControl &&
                            isDelayOut()) {
                        outPlayer = -1;
                        kickToGate();
                        setGateSlider(true);
                        gateSlider.hide();
                        Stadium.state = 17;
                        player[i].state = 0;
                        Stadium.needHidePanel = false;
                    }
                    break;
            }
        } else
            penaltyTeamWithoutBall(i);
    }

    /**
     * Players in state 8 keep it, so a fouled player still finishes its recovery.
     */
    public void resetStates() {
        for (int i = 0; i < player.length; i++) {
            if (player[i] != null && player[i].state != 8)
                player[i].state = 0;
        }
        outPlayer = -1;
        currPlayersForWall = 0;
    }

    /**
     * Shared by states 6 and 10. The restarting side's nearest player walks to the ball, carries
     * it to ball.outX/outY and then waits. A human taker gets the power slider, and an AI taker
     * passes to its first candidate after a 50-frame delay, or kicks ahead when the list is empty.
     */
    private void freeKick(int i) {
        if (Stadium.outTeam == fieldSide) {
            switch (player[i].state) {
                case 1:
                    if (!player[i].isRunning()) {
                        getBall(i);
                        player[i].move(ball.outX, ball.outY);
                        player[i].state = 2;
                    } else {
                        if (ball.isMoving()) {
                            attackBall(i);
                        }
                    }
                    break;
                case 2: {
                    runToPoint(i);
                }
                break;
                case 3:
                    if (isHumanControl) {
                        setGateSlider(false);
                        // The power slider sits beside the taker, one sprite height to the right,
                        // with its lower end at the taker's feet.
                        powerSlider.setPosition(
                                (player[i].getX() + player[i].getHeight()) >> 7,
                                ((player[i].getY() + player[i].getHeight()) >> 7)
                                        - powerSlider.width);
                        powerSlider.show();
                    } else
                        delay = 50;
                    player[i].state = 6;
                    break;
                case 6:
                    if (isHumanControl) {
                        setCurrentPlayer(i);
                    } else {
                        if (isDelayOut()) {
                            searchPlayerForPass(i);
                            if (!player[playerWithBall].isEmptyPlayersForPass())
                                makePass(player[playerWithBall].playersForPass[0]);
                            else
                                kickInDirection();
                            setGateSlider(true);
                            gateSlider.hide();
                            powerSlider.hide();
                            Stadium.state = 0;
                            player[i].state = 0;
                            outPlayer = -1;
                        }
                    }
                    break;
                default:
                    // Only one player claims the ball: the nearest one, and only while outPlayer
                    // is still unset. If the ball is still rolling, the taker runs to where it
                    // will stop.
                    if (i == nearToBallPlayer && outPlayer == -1) {
                        outPlayer = i;
                        if (ball.isMoving()) {
                            player[i].move(ball.destX, ball.destY);
                        } else {
                            attackBall(i);
                        }
                        player[i].state = 1;
                    } else {
                        if (attackedBallPlayer != -1 || playerWithBall != -1) {
                            actionTeamWithBall(i);
                        }
                    }
                    break;
            }
        } else {
            // The defending team positions once and is then held in state 2, so it is not
            // redirected every frame.
            if (player[i].state != 2) {
                actionWithoutBall(i);
                player[i].state = 2;
            }
        }
    }

    /**
     * Keeps the ball at the carrier's feet until the carrier stops, then freezes it at
     * ball.outX/outY. During a set piece the player faces into the box: diagonally when standing
     * outside the box's width, straight ahead when within it. It then sets a 50-frame delay and
     * state 3, and a human taker outside states 11, 7 and 9 is selected with a fresh pass list.
     */
    private void runToPoint(int i) {
        setBallPosition();
        if (!player[i].isMoving()) {
            ball.stop();
            ball.setPosition(ball.outX, ball.outY);

            if (Stadium.state != 0) {
                if (fieldSide == SIDE_TOP) {
                    if (player[i].getX() < field.penaltyLineX)
                        player[i].setDirection(3);
                    else if (player[i].getX() > field.penaltyLineX + field.penaltyLineWidth)
                        player[i].setDirection(5);
                    else
                        player[i].setDirection(4);

                } else {
                    if (player[i].getX() < field.penaltyLineX)
                        player[i].setDirection(1);
                    else if (player[i].getX() > field.penaltyLineX + field.penaltyLineWidth)
                        player[i].setDirection(7);
                    else
                        player[i].setDirection(0);
                }
            }
            player[i].stop();
            delay = 50;
            player[i].state = 3;
            if (isHumanControl &&
                    Stadium.state != 11 &&
                    Stadium.state != 7 &&
                    Stadium.state != 9) {
                setCurrentPlayer(i);
                searchPlayerForPass(i);
                // The human taker starts with the last candidate of the list highlighted.
                player[i].currentPlayerForPass = player[i].numPlayersForPass - 1;
            }
        }
    }

    /**
     * State 7 handler, a free kick near the box against a wall. The kicking side's nearest player
     * walks to the ball and waits until the enemy's wall is complete, then a human gets both
     * sliders, or an AI shoots after its delay and play moves to state 8. The other side builds
     * the wall from its type 1 players and keeps everyone else back with penaltyKickWithoutBall.
     */
    private void penaltyKick(int i) {
        if (Stadium.outTeam == fieldSide) {
            switch (player[i].state) {
                case 0:
                    if (i == nearToBallPlayer && outPlayer == -1) {

                        outPlayer = i;
                        attackBall(i);
                        player[i].state = 1;
                    } else {
                        if (attackedBallPlayer != -1 || playerWithBall != -1) {

                            actionTeamWithBall(i);
                        }
                    }
                    break;
                case 1:
                    if (!player[i].isRunning()) {
                        getBall(i);
                        player[i].move(ball.outX, ball.outY);
                        player[i].state = 2;
                    }
                    break;
                case 2: {
                    runToPoint(i);
                }
                break;
                case 3:
                    // A wall in direction 4 runs along y, so the taker turns sideways toward it:
                    // direction 2 if the taker has the smaller x, else 6.
                    if (enemyTeam.wallDirection == 4) {
                        if (player[i].getX() < enemyTeam.wallX)
                            player[i].setDirection(2);
                        else
                            player[i].setDirection(6);
                    }
                    // The enemy's wall counters are cleared once the wall is complete, so a later
                    // wall is counted from zero.
                    if (enemyTeam.numInWall >= enemyTeam.numPlayersForWall) {
                        Stadium.needHidePanel = true;
                        enemyTeam.currPlayersForWall = 0;
                        enemyTeam.numInWall = 0;
                        outPlayer = -1;
                        player[i].state = 6;
                        if (isHumanControl) {
                            setCurrentPlayer(i);
                            setGateSlider(false);
                            gateSlider.show();
                            setPowerSliderPosition(i);
                            powerSlider.show();
                        }
                    }
                    break;
                case 6:
                    if (!isHumanControl &&
                            isDelayOut()) {
                        kickToGate();
                        setGateSlider(true);
                        gateSlider.hide();
                        powerSlider.hide();
                        Stadium.state = 8;
                        player[i].state = 0;
                        Stadium.needHidePanel = false;
                    }
                    break;
            }
        } else {
            switch (player[i].state) {
                case 0:
                    // Type 1 players fill the wall in arrival order up to numPlayersForWall. Slot
                    // n is offset from (wallX, wallY) by n times centerImageX: along y for
                    // direction 4, along x for 2, and along both for 1 (x up, y down) and 3 (both
                    // up).
                    if (currPlayersForWall < numPlayersForWall &&
                            player[i].type == 1) {
                        if (wallDirection != 4)
                            player[i].wallX = wallX + currPlayersForWall * player[i].centerImageX;
                        else player[i].wallX = wallX;

                        switch (wallDirection) {
                            case 1:
                                player[i].wallY = wallY - currPlayersForWall * player[i].centerImageX;
                                break;
                            case 2:
                                player[i].wallY = wallY;
                                break;
                            case 3:
                            case 4:
                                player[i].wallY = wallY + currPlayersForWall * player[i].centerImageX;
                                break;
                        }
                        player[i].goMakeWall();
                        player[i].state = 4;
                        currPlayersForWall++;
                    } else {
                        // Everyone not needed for the wall positions by role, stays outside the
                        // ball's distance box, and then sits in state 2 so this runs only once.
                        penaltyKickWithoutBall(i);
                        player[i].state = 2;
                    }
                    break;
                // Each wall member counts itself in once it stops running, which is what the
                // kicking side waits for.
                case 4:
                    if (!player[i].isRunning()) {
                        numInWall++;
                        player[i].state = 6;
                    }
                    break;
                case 6:
                    player[i].setDirection(player[i].ballSector);
                    break;
            }
        }
    }

    private void setPowerSliderPosition(int i) {
        powerSlider.setPosition(
                (player[i].getX() + player[i].getWidth()) >> 7,
                ((player[i].getY() + player[i].getHeight()) >> 7) - powerSlider.width);
    }

    /**
     * Role positioning for set pieces against this team, followed by the distance rule around the
     * ball.
     */
    private void penaltyKickWithoutBall(int i) {
        if (player[i].type == 1)
            halfBacksWithoutBall(i);
        else if (player[i].type == 2)
            backsWithoutBall(i);
        else if (player[i].type == 0)
            forwardsWithoutBall(i);
        else if (player[i].type == 3)
            actionGoalKeeper(i);
        makeDistance915(i);
    }


    /**
     * State 5, after a corner pass. Whoever touches the ball first ends the set piece: the
     * attacking side shoots at once, the defenders clear at random. Play also returns to 0 once
     * ball.checkZCollision(1) holds.
     */
    private void makeCorner(int i) {
        if (player[i].state == 2)
            player[i].state = 0;

        if (checkForGetBall(i)) {
            if (Stadium.outTeam == fieldSide) {
                kickToGate();
            } else {
                kickRandom();
            }
            Stadium.state = 0;
        } else {
            if (ball.checkZCollision(1)) {
                Stadium.state = 0;
            }
            if (Stadium.outTeam == fieldSide) {
                // The attacking side's receiver keeps running to the ball's landing point.
                if (attackedBallPlayer == i)
                    player[i].move(ball.destX, ball.destY);
            }
        }
    }


    /**
     * State 1 handler. The restarting side's nearest player walks to the ball, takes it and faces
     * infield, and a human is given control. An AI thrower passes to its first candidate after the
     * delay; the other side positions by role.
     */
    private void sideOut(int i) {
        if (Stadium.outTeam == fieldSide) {
            switch (player[i].state) {
                case 0:
                    if (i == nearToBallPlayer && outPlayer == -1) {
                        player[i].goToSideOut(ball);
                        outPlayer = i;
                        attackedBallPlayer = i;
                        player[i].state = 1;
                    } else {
                        actionSideOutWithBall(i);
                    }
                    break;
                case 1:
                    if (!player[i].isRunning()) {
                        getBall(i);
                        player[i].stop();

                        // The ball is held at the player's own position instead of the usual feet
                        // offset, with a 20-frame delay before an AI throw.
                        ball.setPosition(player[i].getX(), player[i].getY());
                        setDelay(20);
                        player[i].state = 3;
                        // Facing infield: direction 2 on the half with smaller x, 6 on the other.
                        if (player[i].getX() < field.centerX)
                            player[i].setDirection(2);
                        else
                            player[i].setDirection(6);
                        searchPlayerForPass(i);
                        if (isHumanControl) {
                            setCurrentPlayer(i);
                        }
                    }
                    break;
                case 3:
                    if (playerWithBall == i) {
                        if (!isHumanControl &&
                                isDelayOut() &&
                                !player[playerWithBall].isEmptyPlayersForPass()) {
                            makePass(player[playerWithBall].playersForPass[0]);
                            outPlayer = -1;
                            Stadium.state = 0;
                            player[i].state = 0;
                        }
                    }
                    break;
            }
        } else {
            actionSideOutWithoutBall(i);
        }
    }

    /**
     * Supporting players slide 3000 units toward the touch line nearest the ball. Halfbacks and
     * backs track the ball by sixthPartY, and forwards hold the enemy offside line.
     */
    private void actionSideOutWithBall(int i) {
        int shift = 0;
        if (ball.getX() < field.centerX)
            shift = -3000;
        else
            shift = 3000;
        if (player[i].type == 1)
            halfBacksWithBall(i, shift, field.sixthPartY);
        else if (player[i].type == 2)
            backsWithBall(i, shift, field.sixthPartY);
        else if (player[i].type == 0)
            forwardsWithBall(i, shift, enemyTeam.offSideLine);
        else if (player[i].type == 3)
            actionGoalKeeper(i);
    }

    /**
     * The same role split without a sideways shift, used by the side not taking the throw.
     */
    private void actionSideOutWithoutBall(int i) {
        if (player[i].type == 1)
            halfBacksWithoutBall(i);
        else if (player[i].type == 2)
            backsWithoutBall(i);
        else if (player[i].type == 0)
            forwardsWithoutBall(i);
        else if (player[i].type == 3)
            actionGoalKeeper(i);
    }

    /**
     * State 3 handler. The restarting keeper walks to the ball's exit point, which is limited to
     * the gate-area span. It then carries the ball to the nearer end of the gate-area line, waits
     * in runToPoint, and releases the ball through gkDropBall. The other side positions with
     * actionGateOutWithoutBall.
     */
    private void gateOut(int i) {
        if (Stadium.outTeam == fieldSide) {
            switch (player[i].state) {
                case 1:
                    if (!player[i].isRunning()) {
                        getBall(i);
                        // A ball that went out left of gateX1 is placed at the circleX end of the
                        // gate-area line, and any other at the far end, gate-area depth in front
                        // of the own goal line.
                        if (ball.outX < field.gateX1) {
                            if (fieldSide == SIDE_TOP) {
                                ball.outX = field.circleX;
                                ball.outY = Field.gateLine1Y + field.gateAreaHeight - ball.centerImageY;
                            } else {
                                ball.outX = field.circleX;
                                ball.outY = Field.gateLine2Y - field.gateAreaHeight - ball.centerImageY;
                            }
                        } else {
                            if (fieldSide == SIDE_TOP) {
                                ball.outX = field.circleX + field.gateAreaWidth;
                                ball.outY = Field.gateLine1Y + field.gateAreaHeight - ball.centerImageY;
                            } else {
                                ball.outX = field.circleX + field.gateAreaWidth;
                                ball.outY = Field.gateLine2Y - field.gateAreaHeight - ball.centerImageY;
                            }
                        }
                        player[i].move(ball.outX, ball.outY);
                        player[i].state = 2;
                    }
                    break;
                case 2: {
                    runToPoint(i);
                }
                break;
                case 3:
                    gkDropBall(i);
                    break;
                default:
                    if (i == 0) {
                        // The keeper's target is held between circleX and circleX + gateAreaWidth.
                        if (ball.outX < field.circleX)
                            ball.outX = field.circleX;
                        else if (ball.outX > field.circleX + field.gateAreaWidth)
                            ball.outX = field.circleX + field.gateAreaWidth;
                        player[i].goToSideOut(ball);
                        outPlayer = i;
                        player[i].state = 1;
                    } else {
                        actionGateOutWithBall(i);
                    }
                    break;
            }
        } else {
            actionGateOutWithoutBall(i);
        }
    }


    /**
     * Positions supporters for a goal kick: halfbacks two thirds ahead, backs one third behind the
     * ball, forwards on the enemy offside line. The keeper (type 3) gets no move here.
     */
    private void actionGateOutWithBall(int i) {
        if (player[i].type == 1)
            halfBacksWithBall(i, 0, field.thirdPartY << 1);
        else if (player[i].type == 2)
            backsWithBall(i, 0, -field.thirdPartY);
        else if (player[i].type == 0)
            forwardsWithBall(i, 0, enemyTeam.offSideLine);
    }

    /**
     * The team facing a goal kick: halfbacks stay two thirds behind the ball, backs take their
     * defend spots, forwards hold the offside line.
     */
    private void actionGateOutWithoutBall(int i) {
        if (player[i].type == 1)
            halfBacksWithBall(i, 0, -field.thirdPartY * 2);
        else if (player[i].type == 2)
            player[i].goDefend();
        else if (player[i].type == 0)
            forwardsWithBall(i, 0, enemyTeam.offSideLine);
    }

    /**
     * State 2 handler. The nearest player walks the ball to the corner flag on the ball's side at
     * the enemy goal line, and the others take up positions and count down canCorner as they
     * arrive. An AI taker then passes to a random candidate and play moves to state 5; a human
     * taker's pass list follows the facing direction.
     */
    private void corner(int i) {
        if (Stadium.outTeam == fieldSide) {
            switch (player[i].state) {
                case 1:
                    if (!player[i].isRunning()) {
                        getBall(i);
                        ball.setPosition(ball.outX, ball.outY);
                        player[i].stop();
                        if (player[i].getX() < field.centerX)
                            player[i].setDirection(2);
                        else
                            player[i].setDirection(6);

                        if (isHumanControl) {
                            setCurrentPlayer(i);
                        }

                        delay = 10;
                        player[i].state = 3;
                    }
                    break;
                case 2:
                    if (!player[i].isRunning()) {
                        player[i].state = 0;
                        if (player[i].type == 0 ||
                                player[i].type == 1) {
                            // Type 0 and type 1 arrivals reduce the count that cornerTeamWithBall
                            // raised.
                            canCorner--;
                        }
                    }
                    break;
                case 3:
                    if (playerWithBall == i) {
                        if (!isHumanControl) {
                            // canCorner is clamped back to 0 before the kick, so it starts at zero
                            // for the next corner.
                            if (canCorner <= 0 &&
                                    isDelayOut()) {

                                canCorner = 0;
                                searchPlayerForPass(i);


                                if (!player[i].isEmptyPlayersForPass())
                                    makePass(player[i].playersForPass[Math.abs(rnd.nextInt() %
                                            player[i].numPlayersForPass)]);
                                outPlayer = -1;
                                Stadium.state = 5;
                                player[i].state = 0;

                            }
                        } else {
                            player[i].currentPlayerForPass = 0;
                            searchPlayerForPassInDirection(i);
                        }
                    }
                    break;
                default:
                    if (i == nearToBallPlayer && outPlayer == -1) {
                        outPlayer = i;
                        // The corner spot uses the lateral line on the ball's side and the goal
                        // line this team attacks.
                        if (ball.outX < field.centerX)
                            ball.outX = field.lateralLine1X;
                        else
                            ball.outX = field.lateralLine2X;

                        if (fieldSide == SIDE_BOTTOM)
                            ball.outY = Field.gateLine1Y;
                        else
                            ball.outY = Field.gateLine2Y;

                        player[i].move(ball.outX, ball.outY);

                        player[i].state = 1;
                    } else {
                        // Players already inside the enemy keeper's movement area stay where they
                        // are. The others take corner spots once and go to state 2.
                        if (!enemyTeam.player[0].movementArea.inArea(
                                player[i].getX(), player[i].getY())) {

                            cornerTeamWithBall(i);
                            player[i].state = 2;
                        }
                    }
                    break;
            }
        } else {
            // The defending team positions once and is then held in state 2.
            if (player[i].state != 2) {
                cornerTeamWithouthBall(i);
                player[i].state = 2;
            }
        }
    }

    private void setDelay(int value) {
        delay = value;
    }

    /**
     * One counter shared by all of this team's handlers, so any new assignment to delay restarts
     * the wait for whichever handler reads it next.
     */
    private boolean isDelayOut() {
        delay--;
        if (delay < 0) {
            delay = 0;
            return true;
        }
        return false;
    }

    /**
     * Offside means standing more than one sprite height past the enemy's deepest outfield player,
     * as recorded in enemyTeam.offSideLine.
     */
    private boolean isPlayerInOffSide(int i) {
        if ((fieldSide == SIDE_BOTTOM &&
                player[i].getY() + player[i].getHeight() < enemyTeam.offSideLine) ||
                (fieldSide == SIDE_TOP &&
                        player[i].getY() - player[i].getHeight() > enemyTeam.offSideLine)) {
            return true;
        }
        return false;
    }

    /**
     * AI logic for the carrier. It first regains a ball it pushed ahead, and it decides only while
     * the ball is at its feet. When pressed, it shoots if allowed, else passes to its first
     * candidate, else clears upfield from its own half, else runs. When not pressed, it passes
     * only to a forward candidate with no enemy near them, shoots from inside the enemy penalty
     * depth, and otherwise runs.
     */
    private void actionPlayerWithBall(int i) {

        if (kickAndRun && isCollisionWithBall(i)) {
            ball.stop();
            setBallPosition();
            kickAndRun = false;
        }

        if (!kickAndRun) {
            registerEnemyPlayers(i);
            // Pressed means at least one enemy in the intimArea with the first registered one
            // closer than MAX_ENEMY_DISTANCE.
            if (player[i].intimArea.getEnemyPlayers() > 0 &&
                    player[i].intimArea.getEnemyDistance(0) < MAX_ENEMY_DISTANCE) {
                if (canKickToGate()) {
                    kickToGate();
                } else {
                    searchPlayerForPass(i);
                    if (!player[i].isEmptyPlayersForPass()) {
                        checkForOffside(i);
                        makePass(player[i].playersForPass[0]);
                    } else if ((fieldSide == SIDE_TOP && player[i].getY() < field.centerY) ||
                            (fieldSide == SIDE_BOTTOM && player[i].getY() > field.centerY)) {
                        kickRandom();
                    } else {
                        runWithBall(i);
                    }
                }
            } else {
                searchPlayerForPass(i, player[i].getY());
                if (!player[i].isEmptyPlayersForPass() &&
                        player[i].playersForPass[0].intimArea.getEnemyPlayers() == 0) {

                    checkForOffside(i);
                    makePass(player[i].playersForPass[0]);
                } else {
                    if ((fieldSide == SIDE_TOP &&
                            player[i].getY() > Field.gateLine2Y - field.penaltyLineHeight) ||
                            (fieldSide == SIDE_BOTTOM &&
                                    player[i].getY() < Field.gateLine1Y + field.penaltyLineHeight)) {
                        kickToGate();
                    } else {
                        runWithBall(i);
                    }
                }
            }
        }

    }

    /**
     * When the first candidate is offside, a state 10 free kick is given to the enemy at the
     * receiver's spot and both teams lose their selection. Callers still make the pass afterwards,
     * under the new state.
     */
    private void checkForOffside(int i) {
        if (isPlayerInOffSide(player[i].playersForPass[0].index)) {
            Stadium.state = 10;
            Stadium.outTeam = enemyTeam.fieldSide;
            enemyTeam.outPlayer = -1;
            ball.outX = player[i].playersForPass[0].getX();
            ball.outY = player[i].playersForPass[0].getY();
            setCurrentPlayer(-1);
            enemyTeam.setCurrentPlayer(-1);
        }
    }

    /**
     * One dribble step: choose a direction, move, pin the ball to the feet, then push it ahead so
     * it travels with the runner.
     */
    private void runWithBall(int i) {
        chooseDirection(i);
        player[i].move();
        setBallPosition();
        kickAndRun(i);
    }

    /**
     * Near the left lateral limit forKickX1 the search is based on the diagonal pointing away from
     * that edge, and near forKickX2 on the other diagonal, each with a spread of 1. Otherwise it
     * is based on straight ahead (4 for the top side, 0 for the bottom) with a spread of 2.
     * searchMinEnemySector picks the final direction.
     */
    private void chooseDirection(int i) {
        if (fieldSide == SIDE_TOP) {
            if (!player[i].checkLeft(field.forKickX1))
                player[i].setDirection(player[i].searchMinEnemySector(3, 1));
            else if (!player[i].checkRight(field.forKickX2))
                player[i].setDirection(player[i].searchMinEnemySector(5, 1));
            else
                player[i].setDirection(player[i].searchMinEnemySector(4, 2));
        } else {
            if (!player[i].checkLeft(field.forKickX1))
                player[i].setDirection(player[i].searchMinEnemySector(1, 1));
            else if (!player[i].checkRight(field.forKickX2))
                player[i].setDirection(player[i].searchMinEnemySector(7, 1));
            else
                player[i].setDirection(player[i].searchMinEnemySector(0, 2));
        }
    }

    /**
     * A slide sends the ball off at 1.5 times the slider's own velocity and takes possession from
     * the enemy.
     */
    private void kickPodkat(int i) {
        ball.kickGround(player[i].speedX * 3 / 2, player[i].speedY * 3 / 2);
        enemyTeam.lossBall();
    }

    /**
     * The ball is kicked along the runner's velocity times scale times 3/2. The multiplication
     * comes first, so a speedX of 5 gives 5*1*3/2 = 7.
     */
    private void kickAndRun(int i, int scale) {
        ball.kickGround(player[i].speedX * scale * 3 / 2, player[i].speedY * scale * 3 / 2);
        kickAndRun = true;
    }

    private void kickAndRun(int i) {
        kickAndRun(i, 1);
    }

    /**
     * Places attacking players for a corner. Each non-back adds one to canCorner; flank halfbacks
     * take the corners of the enemy penalty box and remove their count again, and other non-backs
     * go to random spots between the penalty line and the gate area. Backs stay at the centre
     * circle, middle-column backs further back than flank backs.
     */
    private void cornerTeamWithBall(int i) {
        if (i == 0)
            actionGoalKeeper(i);
        else if (player[i].type != 2) {
            canCorner++;
            if (fieldSide == SIDE_BOTTOM) {

                if (player[i].type == 1 &&
                        player[i].flang != 1) {
                    canCorner--;
                    if (player[i].flang == 0)
                        player[i].move(field.penaltyLineX, Field.gateLine1Y + field.penaltyLineHeight);
                    else
                        player[i].move(
                                field.penaltyLineX + field.penaltyLineWidth,
                                Field.gateLine1Y + field.penaltyLineHeight);
                } else {
                    // x lies within the distance from penaltyLineX to centerX on either side of
                    // centre, because nextInt() % n can be negative. y lies between the penalty
                    // line and the gate area, since Math.abs keeps that offset on one side.
                    player[i].move(
                            field.centerX + rnd.nextInt() % (field.centerX - field.penaltyLineX),
                            Field.gateLine1Y + field.penaltyLineHeight -
                                    Math.abs(rnd.nextInt() % (field.penaltyLineHeight - field.gateAreaHeight)));
                }
            } else {
                if (player[i].type == 1 &&
                        player[i].flang != 1) {
                    canCorner--;
                    if (player[i].flang == 0)
                        player[i].move(field.penaltyLineX, Field.gateLine2Y - field.penaltyLineHeight);
                    else
                        player[i].move(
                                field.penaltyLineX + field.penaltyLineWidth,
                                Field.gateLine2Y - field.penaltyLineHeight);
                } else {
                    player[i].move(
                            field.centerX + rnd.nextInt() % (field.centerX - field.penaltyLineX),
                            Field.gateLine2Y - field.penaltyLineHeight +
                                    Math.abs(rnd.nextInt() % (field.penaltyLineHeight - field.gateAreaHeight)));
                }
            }

        } else {
            if (fieldSide == SIDE_BOTTOM) {
                if (player[i].flang == 1) {
                    player[i].move(
                            player[i].movementArea.moveX + player[i].movementArea.shiftX,
                            field.circleY + field.circleHeight);
                } else {
                    player[i].move(
                            player[i].movementArea.moveX + player[i].movementArea.shiftX,
                            field.circleY);
                }
            } else {
                if (player[i].flang == 1) {
                    player[i].move(
                            player[i].movementArea.moveX + player[i].movementArea.shiftX,
                            field.circleY);
                } else {
                    player[i].move(
                            player[i].movementArea.moveX + player[i].movementArea.shiftX,
                            field.circleY + field.circleHeight);
                }
            }
        }
    }

    /**
     * Places a team defending a corner: forwards wait at the centre line at their region's x, the
     * keeper acts as usual, and all others go to random spots inside their own penalty box.
     */
    private void cornerTeamWithouthBall(int i) {
        switch (player[i].type) {
            case 0:
                if (fieldSide == SIDE_BOTTOM) {
                    player[i].move(
                            player[i].movementArea.moveX + player[i].movementArea.shiftX,
                            field.centerY);
                } else {
                    player[i].move(
                            player[i].movementArea.moveX + player[i].movementArea.shiftX,
                            field.centerY);
                }
                break;
            case 3:
                actionGoalKeeper(i);
                break;
            default:
                if (fieldSide == SIDE_TOP) {
                    player[i].move(
                            field.centerX + rnd.nextInt() % (field.centerX - field.penaltyLineX),
                            Field.gateLine1Y + field.penaltyLineHeight -
                                    Math.abs(rnd.nextInt() % (field.penaltyLineHeight - field.gateAreaHeight)));
                } else {
                    player[i].move(
                            field.centerX + rnd.nextInt() % (field.centerX - field.penaltyLineX),
                            Field.gateLine2Y - field.penaltyLineHeight +
                                    Math.abs(rnd.nextInt() % (field.penaltyLineHeight - field.gateAreaHeight)));
                }
                break;
        }
    }

    /**
     * When Stadium.currRound is 4, every outfield player lines up at its region's x, one sprite
     * height per type value from the centre line on the restarting side's side. Otherwise each
     * outfield player other than the taker waits just outside the penalty line of the goal under
     * attack, further out by |shiftY|.
     */
    private void penaltyTeamWithBall(int i) {
        if (Stadium.currRound == 4 && i != 0) {
            if (Stadium.outTeam == SIDE_BOTTOM) {
                player[i].move(player[i].movementArea.moveX,
                        field.centerY - player[i].getHeight() * player[i].type
                );
            } else {
                player[i].move(player[i].movementArea.moveX,
                        field.centerY + player[i].getHeight() * player[i].type
                );
            }
        } else {
            if (i != outPlayer && i != 0) {
                if (Stadium.outTeam == SIDE_BOTTOM) {
                    player[i].move(player[i].movementArea.moveX,
                            Field.gateLine1Y + field.penaltyLineHeight +
                                    Math.abs(player[i].movementArea.shiftY));
                } else {
                    player[i].move(player[i].movementArea.moveX,
                            Field.gateLine2Y - field.penaltyLineHeight -
                                    Math.abs(player[i].movementArea.shiftY));
                }
            } else if (i == 0)
                actionGoalKeeper(i);
        }
    }

    /**
     * Same placement as penaltyTeamWithBall, applied to the side not taking the kick.
     */
    private void penaltyTeamWithoutBall(int i) {
        if (Stadium.currRound == 4 && i != 0) {
            if (Stadium.outTeam == SIDE_BOTTOM) {
                player[i].move(player[i].movementArea.moveX,
                        field.centerY - player[i].getHeight() * player[i].type
                );
            } else {
                player[i].move(player[i].movementArea.moveX,
                        field.centerY + player[i].getHeight() * player[i].type
                );
            }
        } else {
            if (i != outPlayer && i != 0) {
                if (Stadium.outTeam == SIDE_BOTTOM) {

                    player[i].move(player[i].movementArea.moveX,
                            Field.gateLine1Y + field.penaltyLineHeight +
                                    Math.abs(player[i].movementArea.shiftY));

                } else {

                    player[i].move(player[i].movementArea.moveX,
                            Field.gateLine2Y - field.penaltyLineHeight -
                                    Math.abs(player[i].movementArea.shiftY));
                }
            } else if (i == 0)
                actionGoalKeeper(i);
        }
    }

    /**
     * In open play, the pass receiver, or anyone while a loose ball runs free with no pass, heads
     * for the ball's destination. Every other player positions by role.
     */
    private void actionTeamWithBall(int i) {
        if (Stadium.state == 0 &&
                ((isMakedPass() && attackedBallPlayer == i) ||
                        (!isMakedPass() && ball.isFreeMoving() && playerWithBall == -1))) {
            player[i].move(ball.destX, ball.destY);
        } else {
            if (player[i].type == 1)
                halfBacksWithBall(i);
            else if (player[i].type == 2)
                backsWithBall(i);
            else if (player[i].type == 0)
                forwardsWithBall(i);
            else if (player[i].type == 3)
                actionGoalKeeper(i);
        }
    }

    /**
     * A forward not already level with y runs to its region's x plus shiftX at row y.
     */
    private void forwardsWithBall(int i, int shiftX, int y) {
        if (!player[i].nearPointY(y)) {
            if (Stadium.state != 0 && Stadium.state == 0) {
                if (Stadium.state == 0)
                    player[i].goAttack();
            } else {
                if (fieldSide == SIDE_BOTTOM)
                    player[i].move(player[i].movementArea.moveX + shiftX, y);
                else
                    player[i].move(player[i].movementArea.moveX + shiftX, y);
            }
        }
    }

    private void forwardsWithBall(int i) {
        forwardsWithBall(i, 0, enemyTeam.offSideLine);
    }

    /**
     * Backs follow the ball (or its landing point while it runs free) at shiftY toward their own
     * goal, kept between their own penalty line and the centre circle edge on their half. Flank
     * backs stand one sprite height further up the pitch.
     */
    private void backsWithBall(int i, int shiftX, int shiftY) {
        int x = 0;
        int y = 0;
        if (fieldSide == SIDE_BOTTOM) {
            x = player[i].movementArea.moveX + shiftX;
            if (!ball.isFreeMoving()) {
                y = ball.getY() + shiftY;
            } else
                y = ball.destY + shiftY;

            // Example: for the bottom side with gateLine2Y 10000 and penaltyLineHeight 2000, a
            // ball target of 9000 is held at 8000.
            if (y > Field.gateLine2Y - field.penaltyLineHeight)
                y = Field.gateLine2Y - field.penaltyLineHeight;
            else if (y < field.circleY + field.circleHeight)
                y = field.circleY + field.circleHeight;
            if (player[i].flang != 1)
                y -= player[i].getHeight();
        } else {
            x = player[i].movementArea.moveX + shiftX;
            if (!ball.isFreeMoving()) {
                y = ball.getY() - shiftY;
            } else {
                y = ball.destY - shiftY;
            }
            if (y < Field.gateLine1Y + field.penaltyLineHeight)
                y = Field.gateLine1Y + field.penaltyLineHeight;
            else if (y > field.circleY)
                y = field.circleY;

            if (player[i].flang != 1)
                y += player[i].getHeight();
        }
        if (!player[i].nearPointY(y)) {
            player[i].move(x, y);
        }
    }

    private void backsWithBall(int i) {
        backsWithBall(i, 0, field.fourthPartY);
    }

    /**
     * Halfbacks follow the ball at shiftY toward the enemy goal, held between one third of the
     * pitch from the enemy gate line and the enemy offside line. The offside clamp applies only
     * when the first clamp did not. Flank halfbacks drop one sprite height back.
     */
    private void halfBacksWithBall(int i, int shiftX, int shiftY) {
        int x = 0;
        int y = 0;
        if (fieldSide == SIDE_BOTTOM) {
            x = player[i].movementArea.moveX + shiftX;
            if (!ball.isFreeMoving()) {
                y = ball.getY() - shiftY;
            } else {
                y = ball.destY - shiftY;
            }

            if (y < Field.gateLine1Y + field.thirdPartY)
                y = Field.gateLine1Y + field.thirdPartY;
            else if (y < enemyTeam.offSideLine)
                y = enemyTeam.offSideLine;

            if (player[i].flang != 1)
                y -= player[i].getHeight();
        } else {
            x = player[i].movementArea.moveX + shiftX;
            if (!ball.isFreeMoving())
                y = ball.getY() + shiftY;
            else {
                y = ball.destY + shiftY;
            }
            if (y > Field.gateLine2Y - field.thirdPartY) {
                y = Field.gateLine2Y - field.thirdPartY;
            } else if (y > enemyTeam.offSideLine) {
                y = enemyTeam.offSideLine;
            }
            if (player[i].flang != 1)
                y += player[i].getHeight();
        }
        if (!player[i].nearPointY(y)) {
            player[i].move(x, y);
        }
    }

    private void halfBacksWithBall(int i) {
        halfBacksWithBall(i, 0, field.fourthPartY);
    }


    /**
     * nearToBallPlayer chases the ball or the enemy carrier, except in states 10, 6 and 7 or while
     * the enemy keeper holds the ball or is its pass target; otherwise a stale attackedBallPlayer
     * mark on this player is cleared. A player without the chase job positions by role, and every
     * player then keeps its distance from the ball during stoppages.
     */
    private void actionWithoutBall(int i) {
        if (Stadium.state != 10 &&
                Stadium.state != 6 &&
                Stadium.state != 7 &&
                enemyTeam.playerWithBall != 0 &&
                enemyTeam.attackedBallPlayer != 0 &&
                i == nearToBallPlayer) {
            if (enemyTeam.playerWithBall == -1 && !enemyTeam.isMakedPass()) {
                attackBall(i);
            } else {
                attackEnemyPlayer(i);
            }
        } else if (attackedBallPlayer == i) {
            attackedBallPlayer = -1;
        }

        if (attackedBallPlayer != i) {
            if (player[i].type == 1)
                halfBacksWithoutBall(i);
            else if (player[i].type == 2)
                backsWithoutBall(i);
            else if (player[i].type == 0)
                forwardsWithoutBall(i);
            else if (player[i].type == 3)
                actionGoalKeeper(i);
        }

        makeDistance915(i);
    }

    /**
     * During a stoppage, an outfield player of the side not restarting whose target lies within
     * 915 * meterScale of the ball on both axes is sent to a row 920 * meterScale behind the ball,
     * toward its own goal, keeping its x. The test is a box, not a circle. Returns true when the
     * player was moved.
     */
    private boolean makeDistance915(int i) {
        if (Stadium.state != 0 && i != 0) {
            int x, y;
            if (player[i].isMoving()) {
                x = player[i].destX;
                y = player[i].destY;
            } else {
                x = player[i].getX();
                y = player[i].getY();
            }

            if (Math.abs(x - ball.getX()) < 915 * Field.meterScale &&
                    Math.abs(y - ball.getY()) < 915 * Field.meterScale &&
                    Stadium.outTeam != fieldSide) {
                if (fieldSide == SIDE_BOTTOM)
                    y = ball.getY() + 920 * Field.meterScale;
                else
                    y = ball.getY() - 920 * Field.meterScale;
                player[i].move(x, y);
                return true;
            }
        }
        return false;
    }


    /**
     * Forwards hold two sprite heights on their own side of the enemy offside line and stop once
     * they are near that row and already on the correct side of it; otherwise they run to it at
     * their region's x.
     */
    private void forwardsWithoutBall(int i) {
        if ((player[i].nearPointY(enemyTeam.offSideLine - player[i].getHeight() * 2) &&
                fieldSide == SIDE_TOP &&
                player[i].getY() < enemyTeam.offSideLine - player[i].getHeight() * 2) ||

                (player[i].nearPointY(enemyTeam.offSideLine + player[i].getHeight() * 2) &&
                        fieldSide == SIDE_BOTTOM &&
                        player[i].getY() > enemyTeam.offSideLine + player[i].getHeight() * 2)) {
            player[i].stop();
        } else {
            if (fieldSide == SIDE_BOTTOM)
                player[i].move(player[i].movementArea.moveX, enemyTeam.offSideLine + player[i].getHeight() * 2);
            else
                player[i].move(player[i].movementArea.moveX, enemyTeam.offSideLine - player[i].getHeight() * 2);
        }
    }

    /**
     * Backs are set to MAX_SPEED before their move orders and reset to NORMAL_SPEED afterwards.
     * With the ball in the deepest quarter they drop to their defend x at the gate-area line,
     * within the deepest third they call goDefend, and beyond that they track the ball through
     * backsWithBall.
     */
    private void backsWithoutBall(int i) {
        acceleratePlayer(i, true);
        int y = 0;
        if (!ball.isFreeMoving()) {
            y = ball.getY();
        } else {
            y = ball.destY;
        }
        if (((fieldSide == SIDE_TOP && y < Field.gateLine1Y + field.fourthPartY) ||
                (fieldSide == SIDE_BOTTOM && y > Field.gateLine2Y - field.fourthPartY))) {
            if (fieldSide == SIDE_BOTTOM) {
                player[i].move(player[i].defendX, Field.gateLine2Y - field.gateAreaHeight);
            } else {
                player[i].move(player[i].defendX, Field.gateLine1Y + field.gateAreaHeight);
            }
        } else if ((fieldSide == SIDE_TOP && y < Field.gateLine1Y + field.thirdPartY) ||
                (fieldSide == SIDE_BOTTOM && y > Field.gateLine2Y - field.thirdPartY)) {
            player[i].goDefend();
        } else {
            backsWithBall(i);
        }
        acceleratePlayer(i, false);
    }

    /**
     * Halfbacks without the ball shadow it one sprite height toward their own goal but never
     * deeper than one third of the pitch from their own goal line. Flank halfbacks stand one
     * height further forward.
     */
    private void halfBacksWithoutBall(int i) {
        int x = 0;
        int y = 0;
        if (fieldSide == SIDE_BOTTOM) {
            x = player[i].movementArea.moveX;
            if (!ball.isFreeMoving()) {
                y = ball.getY() + player[i].getHeight();
            } else {
                y = ball.destY + player[i].getHeight();
            }

            if (y > Field.gateLine2Y - field.thirdPartY)
                y = Field.gateLine2Y - field.thirdPartY;

            if (player[i].flang != 1)
                y -= player[i].getHeight();
        } else {
            x = player[i].movementArea.moveX;
            if (!ball.isFreeMoving()) {
                y = ball.getY() - player[i].getHeight();
            } else {
                y = ball.destY - player[i].getHeight();
            }
            if (y < Field.gateLine1Y + field.thirdPartY)
                y = Field.gateLine1Y + field.thirdPartY;

            if (player[i].flang != 1)
                y += player[i].getHeight();
        }
        if (!player[i].nearPointY(y)) {
            player[i].move(x, y);
        }
    }

    /**
     * A free ball that is high (posZ above 15) while the enemy has no carrier is met at its
     * landing point; any other ball is met where it is now. Either way this player becomes
     * attackedBallPlayer.
     */
    private void attackBall(int i) {
        if (ball.isFreeMoving() && enemyTeam.playerWithBall == -1 && ball.posZ > 15) {
            player[i].move(ball.destX + ball.centerImageX,
                    ball.destY + ball.centerImageY);
        } else {
            player[i].move(ball.getX() + ball.centerImageX,
                    ball.getY() + ball.centerImageY);
        }
        attackedBallPlayer = i;
    }

    /**
     * Returns true only when player i takes possession. A keeper in state 6 cannot take it, nor
     * can anyone while the ball is busy or already attached to this player. On contact there are
     * three outcomes: a ball failing checkZCollision(120) for an outfield player is not taken, a
     * fast ball is deflected, and otherwise the ball is won or a foul is called.
     */
    private boolean checkForGetBall(int i) {
        if (i == 0 && player[i].state == 6)
            return false;
        if (!Ball.isBusy && player[i] != ball.getCurrentPlayer()) {
            if (isCollisionWithBall(i)) {
                // For the pass target, or when checkZCollision(1) holds with no pass travelling,
                // the pass flag is cleared and the ball's destination is recomputed.
                if (!ball.checkZCollision(120) && i != 0) {
                    if ((isMakedPass() && i == attackedBallPlayer) ||
                            (!isMakedPass() && ball.checkZCollision(1))
                    ) {
                        isMakedPass = false;
                        ball.calcDestination();
                    }
                } else if (Math.abs(ball.speedX) + Math.abs(ball.speedY) > ball.maxSpeedX) {
                    ball.speedX = (ball.speedX * 16) >> 7;
                    ball.speedY = (ball.speedY * 16) >> 7;
                    if (fieldSide == SIDE_TOP) {
                        if (ball.speedY < 0) ball.speedY = -ball.speedY;
                        if (player[i].getX() < field.centerX) {
                            if (ball.speedX < 0) ball.speedX = -ball.speedX;
                        } else if (ball.speedX > 0)
                            ball.speedX = -ball.speedX;
                    } else {
                        if (ball.speedY > 0) ball.speedY = -ball.speedY;
                        if (player[i].getX() < field.centerX) {
                            if (ball.speedX < 0) ball.speedX = -ball.speedX;
                        } else if (ball.speedX > 0)
                            ball.speedX = -ball.speedX;
                    }
                    enemyTeam.isMakedPass = false;
                    isMakedPass = false;
                    ball.lastTeam = fieldSide;
                    ball.calcDestination();
                } else {
                    // The ball is won unless all of these hold: open play, an enemy carrier, an
                    // outfield tackler, and a roll below foulPercent. With foulPercent -35, only
                    // rolls -49 to -36 (14 of 99 values) give a foul.
                    if (
                            !(Stadium.state == 0 && enemyTeam.playerWithBall != -1) ||
                                    (i == 0) ||
                                    (rnd.nextInt() % 50 >= foulPercent)) {
                        boolean isTackled = false;
                        if (enemyTeam.playerWithBall != -1) {
                            isTackled = true;
                        }
                        getBall(i);
                        if (i == 0) {
                            if (fieldSide == SIDE_TOP)
                                player[i].setDirection(4);
                            else
                                player[i].setDirection(0);
                        } else {
                            isMakedPass = false;
                            registerEnemyPlayers(i);
                            if (!isHumanControl) {
                                // An AI player winning the ball from a carrier immediately
                                // dribbles away with tackled, and one picking up a loose ball with
                                // runWithBall. A human's ball is only pinned to the feet.
                                if (isTackled) {
                                    tackled(i);
                                } else {
                                    runWithBall(i);
                                }
                            } else {
                                setBallPosition();
                            }
                        }
                        return true;
                    } else {
                        // foul
                        int ei = enemyTeam.playerWithBall;

                        // A foul inside the own third gives state 9 when inside the penalty box
                        // and 7 otherwise; anywhere else it gives 6.
                        if ((fieldSide == SIDE_TOP &&
                                player[i].getY() < Field.gateLine1Y + field.thirdPartY) ||
                                (fieldSide == SIDE_BOTTOM &&
                                        player[i].getY() + player[i].centerImageY
                                                > Field.gateLine2Y - field.thirdPartY)) {
                            if (isPenalty(i))
                                Stadium.state = 9;
                            else
                                Stadium.state = 7;
                        } else {
                            Stadium.state = 6;
                        }

                        // The fouled player is stopped, turned to a pose 18 codes on from its real
                        // direction, and held in state 8 for 25 frames.
                        enemyTeam.player[ei].state = 8;
                        Stadium.canvas.PlayWhistle1();

                        enemyTeam.player[ei].stop();
                        enemyTeam.player[ei].setDirectionFinal(
                                enemyTeam.player[ei].getRealDirection() + 18);
                        enemyTeam.player[ei].delay = 25;
                        enemyTeam.setCurrentPlayer(-1);

                        // With yellowPercent -10 a card follows rolls -49 to -11 (39 of 99). The
                        // card path saves the foul state in Stadium.prevState, switches to state
                        // 16 and clears both teams' ball and chaser indices. Without a card, the
                        // matching prepare method runs at once.
                        if (rnd.nextInt() % 50 < yellowPercent) {
                            player[i].yellowCard++;
                            foulPlayer = i;
                            System.out.println(" fouled player num " + i);
                            Stadium.prevState = Stadium.state;
                            Stadium.state = 16;
                            Stadium.outTeam = fieldSide;
                            setCurrentPlayer(-1);
                            attackedBallPlayer = -1;
                            playerWithBall = -1;
                            enemyTeam.attackedBallPlayer = -1;
                            enemyTeam.playerWithBall = -1;
                        } else {
                            switch (Stadium.state) {
                                case 6:
                                    prepareToFreeKick();
                                    break;
                                case 7:
                                    prepareToPenaltyKick();
                                    break;
                                case 9:
                                    prepareToPenalty();
                                    break;
                            }
                        }
                    }
                }
            } else if (ball.checkZCollision(1)) {
                isMakedPass = false;
                ball.calcDestination();
            }
        }
        return false;
    }

    /**
     * True when the player's centre lies inside its own penalty box, measured in y from its own
     * gate line and in x between the box's edges.
     */
    private boolean isPenalty(int i) {
        if (
                (fieldSide == SIDE_TOP &&
                        player[i].getY() + player[i].centerImageY <
                                Field.gateLine1Y + field.penaltyLineHeight) ||
                        (fieldSide == SIDE_BOTTOM &&
                                player[i].getY() + player[i].centerImageY >
                                        Field.gateLine2Y - field.penaltyLineHeight)) {
            if (player[i].getX() + player[i].centerImageX > field.penaltyLineX &&
                    player[i].getX() + player[i].centerImageX
                            < field.penaltyLineX + field.penaltyLineWidth)
                return true;
        }
        return false;
    }

    /**
     * Same steps as runWithBall, used when the ball is won in a tackle.
     */
    private void tackled(int i) {
        chooseDirection(i);
        player[i].move();
        setBallPosition();
        kickAndRun(i, 1);
    }

    /**
     * Contact is a box test of the player against the ball's centre, using the shared reach. A
     * sliding player always connects and marks this team as last touch. The remaining checks
     * depend on Stadium.state: state 8 connects on a wallQuality roll, state 17 only for the
     * keeper on a gkPenaltyQuality roll, and state 0 on a passQuality roll for outfield players or
     * a gkQuality roll for the keeper. Every other state always connects.
     */
    private boolean isCollisionWithBall(int i) {
        if (player[i].checkCollision(ball.centerX, ball.centerY,
                playerBallDistanceX, playerBallDistanceY)) {
            if (player[i].state == 10) {
                ball.lastTeam = fieldSide;
                return true;
            }
            switch (Stadium.state) {
                default:
                    return true;
                case 8:
                    if (rnd.nextInt() % 50 < wallQuality) {
                        return true;
                    }
                    break;
                case 17:
                    if (i == 0 && rnd.nextInt() %50 < gkPenaltyQuality) {
                        return true;
                    }
                    break;
                case 0:
                    // passQuality 150 is above every roll, so outfield contact in open play always
                    // counts. gkQuality 40 passes on 89 of 99 rolls, and a failed keeper roll
                    // still records this team as last touch.
                    if (i != 0 && rnd.nextInt() % 50 < passQuality) {
                        return true;
                    }
                    if (i == 0 && rnd.nextInt() % 50 < gkQuality) {
                        return true;
                    }
                    if (i == 0) {
                        ball.lastTeam = fieldSide;
                    }
            }
        }
        return false;
    }

    /**
     * Runs at the ball, and so at the enemy carrier, only when the enemy holds it; the chaser mark
     * is set either way.
     */
    private void attackEnemyPlayer(int i) {
        if (enemyTeam.playerWithBall != -1) {

            player[i].move(
                    ball.getX() + ball.centerImageX,
                    ball.getY() + ball.centerImageY);
        }
        attackedBallPlayer = i;
    }


    /**
     * Called on the team that committed the foul. It gives the enemy a state 9 restart at the
     * ball's spot, deselects both sides, clears every state, takes the ball from the enemy carrier
     * and hides both sliders.
     */
    public void prepareToPenalty() {
        Stadium.state = 9;
        Stadium.outTeam = enemyTeam.fieldSide;
        ball.outX = ball.getX();
        ball.outY = ball.getY();
        if (isHumanControl) {
            setCurrentPlayer(-1);
        }

        if (enemyTeam.isHumanControl) {
            enemyTeam.setCurrentPlayer(-1);
        }

        enemyTeam.resetStates();
        resetStates();

        enemyTeam.lossBall();


        gateSlider.hide();
        powerSlider.hide();
    }

    /**
     * Called on the fouling team. It gives the enemy a state 6 free kick at the ball's spot with
     * the same clean-up as prepareToPenalty.
     */
    public void prepareToFreeKick() {
        Stadium.state = 6;
        Stadium.outTeam = enemyTeam.fieldSide;
        if (isHumanControl) {
            setCurrentPlayer(-1);
        }

        if (enemyTeam.isHumanControl) {
            enemyTeam.setCurrentPlayer(-1);
        }

        enemyTeam.resetStates();
        resetStates();


        ball.outX = ball.getX();
        ball.outY = ball.getY();
        enemyTeam.lossBall();


        gateSlider.hide();
        powerSlider.hide();
    }


    /**
     * Called on the fouling team. It gives the enemy a state 7 free kick and plans this team's
     * wall.
     */
    public void prepareToPenaltyKick() {
        Stadium.state = 7;
        Stadium.outTeam = enemyTeam.fieldSide;
        if (isHumanControl) {
            setCurrentPlayer(-1);
        }

        if (enemyTeam.isHumanControl) {
            enemyTeam.setCurrentPlayer(-1);
        }

        ball.outX = ball.getX();
        ball.outY = ball.getY();

        // A ball inside either penalty depth is moved out to one ball height beyond that penalty
        // line.
        if (ball.outY >= Field.gateLine2Y - field.penaltyLineHeight) {
            ball.outY = Field.gateLine2Y - field.penaltyLineHeight - ball.getHeight();
        } else if (ball.outY <= Field.gateLine1Y + field.penaltyLineHeight) {
            ball.outY = Field.gateLine1Y + field.penaltyLineHeight + ball.getHeight();
        }

        enemyTeam.lossBall();


        gateSlider.hide();
        powerSlider.hide();

        // The wall size counts present players in indices startTypes[0] to startTypes[1]-1; for
        // {4,8,10} that is indices 4 to 7, so at most four.
        numPlayersForWall = 0;

        for (int i = startTypes[0]; i < startTypes[1]; i++) {
            if (player[i] != null)
                numPlayersForWall++;
        }

        currPlayersForWall = 0;
        numInWall = 0;

        // Within penaltyPointDistance of the top goal line, the wall runs along y (direction 4),
        // centred on the ball's y and kept below the goal line, with x 915 * meterScale plus a
        // ball width toward the pitch centre.
        if (ball.outY < Field.gateLine1Y + field.penaltyPointDistance) {
            wallDirection = 4;
            wallY = ball.outY - numPlayersForWall * player[0].centerImageY / 2;
            if (wallY - player[1].centerImageY < Field.gateLine1Y)
                wallY = Field.gateLine1Y + player[1].centerImageY;
            if (ball.outX < field.centerX)
                wallX = ball.outX + (ball.getWidth() + 915 * Field.meterScale);
            else
                wallX = ball.outX - (ball.getWidth() + 915 * Field.meterScale);
        } else if (ball.outY > Field.gateLine2Y - field.penaltyPointDistance) {
            // The same near the bottom goal line, with the wall kept from reaching past
            // gateLine2Y.
            wallDirection = 4;
            wallY = ball.outY - numPlayersForWall * player[0].centerImageY / 2;
            if (wallY + (numPlayersForWall * player[0].centerImageY) + player[1].centerImageY
                    > Field.gateLine2Y)
                wallY = Field.gateLine2Y - numPlayersForWall * player[0].centerImageY - player[1].centerImageY;
            if (ball.outX < field.centerX)
                wallX = ball.outX + (ball.getWidth() + 915 * Field.meterScale);
            else
                wallX = ball.outX - (ball.getWidth() + 915 * Field.meterScale);
        } else if (ball.outX >= field.circleX &&
                ball.outX <= field.circleX + field.gateAreaWidth) {
            wallDirection = 2;
            wallX = ball.outX - numPlayersForWall * player[0].centerImageX / 2;
            if (fieldSide == SIDE_TOP)
                wallY = ball.outY - (ball.getHeight() + 915 * Field.meterScale);
            else
                wallY = ball.outY + (ball.getHeight() + 915 * Field.meterScale);
        } else if (ball.outX < field.circleX) {
            // Beside the gate area the wall runs diagonally. Both offsets are scaled to 70/100 of
            // the distance plus or minus half the wall's length, on the side toward this team's
            // goal.
            wallX = ball.outX +
                    ((ball.getHeight() + 915 * Field.meterScale - numPlayersForWall * player[0].centerImageX / 2)
                            * 70 / 100);
            if (fieldSide == SIDE_TOP) {
                wallDirection = 3;
                wallY = ball.outY -
                        ((ball.getHeight() + 915 * Field.meterScale + numPlayersForWall * player[0].centerImageX / 2)
                                * 70 / 100);
            } else {
                wallDirection = 1;
                wallY = ball.outY +
                        ((ball.getHeight() + 915 * Field.meterScale + numPlayersForWall * player[0].centerImageX / 2)
                                * 70 / 100);
            }
        } else {
            wallX = ball.outX -
                    ((ball.getHeight() + 915 * Field.meterScale + numPlayersForWall * player[0].centerImageX / 2)
                            * 70 / 100);

            if (fieldSide == SIDE_BOTTOM) {
                wallDirection = 3;
                wallY = ball.outY +
                        ((ball.getHeight() + 915 * Field.meterScale - numPlayersForWall * player[0].centerImageX / 2)
                                * 70 / 100);
            } else {
                wallDirection = 1;
                wallY = ball.outY -
                        ((ball.getHeight() + 915 * Field.meterScale - numPlayersForWall * player[0].centerImageX / 2)
                                * 70 / 100);
            }
        }

    }

    /**
     * Requires a current carrier. The carrier stops and turns toward the receiver, and the ball is
     * kicked at the receiver's centre at maxSpeedX. The carrier then releases it, and the receiver
     * becomes attackedBallPlayer while the pass flag is set.
     */
    public boolean makePass(SoccerPlayer p) {
        player[playerWithBall].stop();
        player[playerWithBall].setDirection(Sector.defineDirection(p, player[playerWithBall]));
        ball.kickTraektory(p.getX() + p.centerImageX,
                p.getY() + p.centerImageY,
                ball.maxSpeedX);
        lossBall();
        isMakedPass = true;
        attackedBallPlayer = p.index;
        return true;
    }

    /**
     * A clearance toward the attacked goal line at the carrier's x with randomised speeds. With
     * maxSpeedZ 256, sz is 128 + nextInt() % 20, i.e. 109 to 147; with maxSpeedX 64, sx is 64 plus
     * -4 to 4. The own player nearest the landing point becomes the chaser.
     */
    private void kickRandom() {
        int sz = ball.maxSpeedZ / 2 + rnd.nextInt() % (ball.maxSpeedZ * 10 >> 7);
        int sx = ball.maxSpeedX;
        sx = sx + rnd.nextInt() % ((sx * 10) >> 7);
        if (fieldSide == SIDE_BOTTOM)
            ball.kick(player[playerWithBall].getX(),
                    Field.gateLine1Y,
                    sx, sz);
        else
            ball.kick(player[playerWithBall].getX(),
                    Field.gateLine2Y,
                    sx, sz);
        lossBall();
        attackedBallPlayer = searchNearlyToPoint(ball.destX, ball.destY);
    }

    /**
     * Kicks along the carrier's facing direction at half the vertical maximum, 20% more for the
     * keeper. With the power slider shown, sx is 1.5 * maxSpeedX * value / 128: value 64 with
     * maxSpeedX 64 gives 96 * 64 >> 7 = 48. Without it, sx is 64 - 9 = 55.
     */
    private void kickInDirection() {
        int sz = ball.maxSpeedZ / 2;
        int sx = 0;
        if (playerWithBall == 0)
            sz = (sz * 120) / 100;

        if (powerSlider.isShown())
            sx = ((ball.maxSpeedX + ball.maxSpeedX / 2) * powerSlider.getValue()) >> 7;
        else
            sx = ball.maxSpeedX - ball.maxSpeedX / 7;

        ball.kickDirection(player[playerWithBall].getDirection(), sx, sz);

        lossBall();
        attackedBallPlayer = searchNearlyToPoint(ball.destX, ball.destY);
    }

    /**
     * A shot at the attacked goal line: the height comes from the power slider and the horizontal
     * speed is 2 * maxSpeedX - maxSpeedX / 6 (118 for 64). A human aims with the gate slider and
     * the AI aims at random.
     */
    private void kickPenalty() {
        int sz = (ball.maxSpeedZ * powerSlider.getValue()) >> 7;
        int sx = 2 * ball.maxSpeedX - ball.maxSpeedX / 6;
        int x;
        if (isHumanControl) {
            x = field.gateX1 + gateSlider.getValue();
        } else {
            x = field.gateX1 + rnd.nextInt() % (field.gateX2 - field.gateX1);
        }
        if (fieldSide == SIDE_BOTTOM) {
            ball.kick(x, Field.gateLine1Y, sx, sz);
        } else {
            ball.kick(x, Field.gateLine2Y, sx, sz);
        }
        lossBall();
    }

    /**
     * A low shot (sz 8) at 10/6 of maxSpeedX (106 for 64) toward a point between the posts: a
     * human aims with the gate slider, and the AI's Math.abs keeps its random offset inside the
     * gate. A human side is deselected before the ball is released.
     */
    private void kickToGate() {
        int sz = 8;
        int sx = 10 * ball.maxSpeedX / 6;
        int x;
        if (isHumanControl) {
            x = field.gateX1 + gateSlider.getValue();
        } else {
            x = field.gateX1 + Math.abs(rnd.nextInt() % (field.gateX2 - field.gateX1));
        }
        if (fieldSide == SIDE_BOTTOM) {
            ball.kick(x, Field.gateLine1Y, sx, sz);
        } else {
            ball.kick(x, Field.gateLine2Y, sx, sz);
        }
        if (playerWithBall != -1)
            player[playerWithBall].stop();
        if (isHumanControl)
            setCurrentPlayer(-1);
        lossBall();
    }

    /**
     * Releases possession, restoring the carrier's speed and clearing its pass list; the chaser
     * mark is cleared only if someone held the ball. kickAndRun is always cleared.
     */
    public void lossBall() {
        if (playerWithBall != -1) {
            player[playerWithBall].clearPlayersForPassList();
            player[playerWithBall].currentPlayerForPass = 0;
            player[playerWithBall].stop();
            player[playerWithBall].setCurrentSpeed(player[playerWithBall].NORMAL_SPEED);
            attackedBallPlayer = -1;
        }
        playerWithBall = -1;
        kickAndRun = false;
    }

    /**
     * The enemy always loses the ball first, so only one carrier exists. The ball is stopped and
     * attached to player i, the static Ball.isBusy flag is set, and delay is set to 5. Outfield
     * carriers slow to DECELERATE of normal speed.
     */
    public void getBall(int i) {
        enemyTeam.lossBall();
        if (i == currPlayer)
            searchPlayerForPassInDirection(currPlayer);
        ball.stop();
        ball.setState(1);
        ball.setCurrentPlayer(player[i]);
        attackedBallPlayer = -1;
        playerWithBall = i;
        if (i != 0)
            player[i].setCurrentSpeed(
                    (player[i].NORMAL_SPEED * DECELERATE) >> 7);

        ball.lastTeam = fieldSide;
        Ball.isBusy = true;
        delay = 5;
    }

    /**
     * Restores the previously selected player's speed and clears its pass list. A new selection
     * starts at normal speed, and a carrier gets a fresh directional pass list. Passing -1 also
     * hides the gate slider.
     */
    public void setCurrentPlayer(int i) {
        if (currPlayer != -1) {
            player[currPlayer].clearPlayersForPassList();
            player[currPlayer].setCurrentSpeed(player[currPlayer].NORMAL_SPEED);
        }

        if (i != -1) {
            player[i].setCurrentSpeed(player[i].NORMAL_SPEED);
            currPlayer = i;
            if (i == playerWithBall) {
                player[currPlayer].currentPlayerForPass = 0;
                searchPlayerForPassInDirection(currPlayer);
            }
        } else {
            if (currPlayer != -1) {
                player[currPlayer].clearPlayersForPassList();
                player[currPlayer].currentPlayerForPass = 0;
            }
            gateSlider.hide();

            currPlayer = -1;
        }
    }

    /**
     * Pins the ball to the carrier's sprite according to its direction: front edge for 0, 8, 10,
     * 11, 16 and 17; feet for 4, 9 and 12 to 15; sides and corners for the diagonals and 2 and 6.
     * The ball's own direction is 0 or 4 for those two groups and otherwise the player's real
     * direction.
     */
    private void setBallPosition() {
        if (playerWithBall == -1) return;

        int dir = -1;
        int shift = 0;

        // For the dive poses the ball moves to one edge of the sprite. With a width of 32, a ball
        // of 8 and shiftPlayerBallX 12, directions 10, 12, 15 and 16 give x + 24, and directions
        // 11, 13, 14 and 17 give x + 0.
        switch (player[playerWithBall].getDirection()) {
            case 10:
            case 12:
            case 15:
            case 16:
                shift = -shiftPlayerBallX + player[playerWithBall].getWidth() - ball.getWidth();
                break;
            case 11:
            case 13:
            case 14:
            case 17:
                shift = -shiftPlayerBallX;
                break;
        }
        switch (player[playerWithBall].getDirection()) {
            case 0:
            case 8:
            case 10:
            case 11:
            case 16:
            case 17:
                ball.setPosition(
                        player[playerWithBall].getX() + shiftPlayerBallX + shift,
                        player[playerWithBall].getY() + ball.centerImageY);
                dir = 0;
                break;
            case 1:
                ball.setPosition(
                        player[playerWithBall].getX() + player[playerWithBall].getWidth() - ball.centerImageX,
                        player[playerWithBall].getY() + ball.centerImageY
                );
                break;
            case 2:
                ball.setPosition(
                        player[playerWithBall].getX() + player[playerWithBall].getWidth() - ball.centerImageX,
                        player[playerWithBall].getY() + shiftPlayerBallY
                );
                break;
            case 3:
                ball.setPosition(
                        player[playerWithBall].getX() + player[playerWithBall].getWidth() - ball.centerImageX,
                        player[playerWithBall].getY() + player[playerWithBall].getHeight() - ball.centerImageY
                );
                break;
            case 4:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
                ball.setPosition(
                        player[playerWithBall].getX() + shiftPlayerBallX + shift,
                        player[playerWithBall].getY() + player[playerWithBall].getHeight()
                                - ball.centerImageY);
                dir = 4;
                break;
            case 5:
                ball.setPosition(
                        player[playerWithBall].getX() - ball.centerImageX,
                        player[playerWithBall].getY() + player[playerWithBall].getHeight() - ball.centerImageY
                );
                break;
            case 6:
                ball.setPosition(
                        player[playerWithBall].getX() - ball.centerImageX,
                        player[playerWithBall].getY() + shiftPlayerBallY
                );
                break;
            case 7:
                ball.setPosition(
                        player[playerWithBall].getX() - ball.centerImageX,
                        player[playerWithBall].getY() + ball.centerImageY
                );
                break;
        }
        if (dir == -1)
            dir = player[playerWithBall].getRealDirection();
        ball.setDirection(dir);
    }

    /**
     * Requires a current carrier. Only a carrier inside the last third before the attacked goal
     * may shoot, and an AI carrier always may there. A human carrier must also face the goal:
     * between the posts within one step either side of straight ahead, and outside a post turned
     * toward the gate. The answer is also stored in isNearGate.
     */
    public boolean canKickToGate() {
        boolean res = false;
        if (fieldSide == SIDE_TOP) {
            if (player[playerWithBall].getY() > Field.gateLine2Y - field.thirdPartY) {
                if (playerWithBall == currPlayer) {
                    if (player[playerWithBall].getX() > field.gateX1 &&
                            player[playerWithBall].getX() < field.gateX2) {
                        if (player[playerWithBall].getDirection() >= 3 &&
                                player[playerWithBall].getDirection() <= 5) {
                            res = true;
                        } else
                            res = false;
                    } else if (player[playerWithBall].getX() <= field.gateX1) {
                        if (player[playerWithBall].getDirection() >= 2 &&
                                player[playerWithBall].getDirection() <= 4) {
                            res = true;
                        } else
                            res = false;
                    } else if (player[playerWithBall].getX() >= field.gateX2) {
                        if (player[playerWithBall].getDirection() >= 4 &&
                                player[playerWithBall].getDirection() <= 6) {
                            res = true;
                        } else
                            res = false;
                    }
                } else {
                    res = true;
                }
            }
        } else {
            if (player[playerWithBall].getY() < Field.gateLine1Y + field.thirdPartY) {
                if (playerWithBall == currPlayer) {
                    if (player[playerWithBall].getX() > field.gateX1 &&
                            player[playerWithBall].getX() < field.gateX2) {
                        if (player[playerWithBall].getDirection() == 7 ||
                                player[playerWithBall].getDirection() <= 1) {
                            res = true;
                        } else
                            res = false;
                    } else if (player[playerWithBall].getX() <= field.gateX1) {
                        if (player[playerWithBall].getDirection() >= 0 &&
                                player[playerWithBall].getDirection() <= 2) {
                            res = true;
                        } else
                            res = false;
                    } else if (player[playerWithBall].getX() >= field.gateX2) {
                        if (player[playerWithBall].getDirection() >= 6 ||
                                player[playerWithBall].getDirection() == 0) {
                            res = true;
                        } else
                            res = false;
                    }
                } else {
                    res = true;
                }
            }
        }
        isNearGate = res;
        return res;
    }


    /**
     * Rebuilds the carrier's intimArea list from enemy outfield players whose sprite centre lies
     * inside it. The enemy keeper at index 0 is never registered.
     */
    public void registerEnemyPlayers(int numPlayer) {
        player[numPlayer].intimArea.clearEnemyList();
        for (int i = 1; i < enemyTeam.player.length; i++) {
            if (enemyTeam.player[i] != null &&
                    player[numPlayer].inIntimArea(
                            enemyTeam.player[i].getX() + enemyTeam.player[i].centerImageX,
                            enemyTeam.player[i].getY() + enemyTeam.player[i].centerImageY)) {
                player[numPlayer].intimArea.addEnemyPlayer(enemyTeam.player[i], player[numPlayer]);
            }
        }
    }


    /**
     * Keeper logic. In state 0, holding the ball switches play to state 14 for this team. A ball
     * shot toward its goal leads to a dive when it will cross between the posts within one frame.
     * Otherwise the keeper rushes an enemy carrier close in front of goal, or shuffles along its
     * line between the posts. States 7 and 6 play out the dive landing and recovery.
     */
    private void actionGoalKeeper(int i) {
        int x = ball.getX(), y;
        int dir;
        if (fieldSide == SIDE_BOTTOM) {
            y = Field.gateLine2Y - player[i].centerImageY;
            dir = 8;
        } else {
            y = Field.gateLine1Y + player[i].centerImageY;
            dir = 9;
        }
        switch (player[i].state) {
            case 0:
                if (playerWithBall == i) {

                    player[i].state = 0;
                    player[i].setCurrentSpeed(player[i].NORMAL_SPEED);
                    player[i].stop();

                    setCurrentPlayer(-1);
                    enemyTeam.setCurrentPlayer(-1);

                    ball.stop();

                    Stadium.state = 14;
                    Stadium.outTeam = fieldSide;
                } else {
                    // A shot means a free-running ball with no carrier on either side moving
                    // toward this keeper's goal line.
                    if (ball.isFreeMoving() &&
                            playerWithBall == -1 &&
                            enemyTeam.playerWithBall == -1 &&
                            ((fieldSide == SIDE_BOTTOM && ball.speedY > 0) ||
                                    (fieldSide == SIDE_TOP && ball.speedY < 0))) {
                        // predict where the ball crosses the keeper's line
                        int dy = Math.abs(ball.getY() - player[i].getY());
                        // Frames until the ball reaches the keeper's y, then the predicted
                        // crossing x. Keeper y 1000, ball y 900 and speedY 20 give t = 5, and
                        // speedX 4 gives x = ballX + 20. dy is 100 here, more than 20, so there is
                        // no dive yet and the keeper just moves toward x.
                        int t = (player[i].getY() - ball.getY()) / ball.speedY;
                        x = ball.getX() + t * ball.speedX;

                        if (x > field.gateX1 && x < field.gateX2 &&
                                dy <= Math.abs(ball.speedY) &&
                                (ball.centerX < player[i].getX() ||
                                        ball.getX() > player[i].centerX)) {
                            // The dive speed is the horizontal gap to the ball's centre, capped at
                            // twice normal speed.
                            int speed = Math.abs(ball.centerX - player[i].centerX);
                            if (speed > player[i].NORMAL_SPEED * 2)
                                speed = player[i].NORMAL_SPEED * 2;
                            player[i].setCurrentSpeed(speed);
                            if (fieldSide == SIDE_TOP) {
                                if (x > player[i].getX()) dir = 12;
                                else dir = 13;
                            } else {
                                if (x > player[i].getX()) dir = 10;
                                else dir = 11;
                            }
                            player[i].jump(dir);
                            player[i].delay = 4;
                            break;
                        }
                    } else {
                        // The keeper comes out for the ball only when all of these hold: not state
                        // 9, ball x inside the gate-area span, ball within penaltyPointDistance of
                        // the goal line, and an enemy carrier. Otherwise it keeps to its line.
                        if (Stadium.state == 9 ||
                                x <= field.circleX ||
                                x >= field.circleX + field.gateAreaWidth ||

                                (fieldSide == SIDE_BOTTOM &&
                                        ball.getY() + ball.getHeight() <
                                                Field.gateLine2Y - field.penaltyPointDistance) ||

                                (fieldSide == SIDE_TOP &&
                                        ball.getY() > Field.gateLine1Y + field.penaltyPointDistance) ||
                                enemyTeam.playerWithBall == -1) {

                            if ((fieldSide == SIDE_BOTTOM &&
                                    ball.getY() + ball.getHeight() > Field.gateLine2Y - field.fourthPartY) ||
                                    (fieldSide == SIDE_TOP &&
                                            ball.getY() < Field.gateLine1Y + field.fourthPartY)) {
                                // With the ball in the deepest quarter, the keeper takes the
                                // midpoint between the pitch centre and the ball: centre 5000 and
                                // ball 6000 give 5500.
                                x = field.centerX + ((ball.centerX - field.centerX) >> 1);
                            }
                        } else {
                            attackBall(i);
                            break;
                        }
                    }
                    // The keeper's x never leaves the space between the posts.
                    if (x < field.gateX1)
                        x = field.gateX1;
                    else if (x > field.gateX2)
                        x = field.gateX2;

                    if ((fieldSide == SIDE_BOTTOM &&
                            ball.getY() + ball.getHeight() > Field.gateLine2Y - field.fourthPartY) ||
                            (fieldSide == SIDE_TOP && ball.getY() < Field.gateLine1Y + field.fourthPartY)) {

                        if (fieldSide == SIDE_TOP)
                            y = Field.gateLine1Y;
                        else
                            y = Field.gateLine2Y;
                    }

                    // Once on its line the keeper side-steps with moveGK in its line pose;
                    // otherwise it runs there first.
                    if (player[i].nearPointY(y)) {
                        player[i].moveGK(x, y, dir);
                    } else
                        player[i].move(x, y);


                }
                break;
            case 6:
                if (player[i].isDelayOut())
                    player[i].state = 0;
                break;
            // After the delay the dive pose is swapped for its landing pose: 10 becomes 16, 11
            // becomes 17, 12 becomes 15 and 13 becomes 14. The keeper then waits four more frames
            // in state 6 before returning to state 0.
            case 7:
                if (player[i].isDelayOut()) {
                    dir = player[i].getDirection();
                    switch (dir) {
                        case 10:
                            dir = 16;
                            break;
                        case 11:
                            dir = 17;
                            break;
                        case 12:
                            dir = 15;
                            break;
                        case 13:
                            dir = 14;
                            break;
                    }
                    player[i].stop();
                    player[i].setCurrentSpeed(player[i].NORMAL_SPEED);
                    player[i].setDirectionFinal(dir);

                    player[i].state = 6;
                    player[i].delay = 4;

                }
                break;
            default:
                player[i].state = 0;
                break;
        }
    }


    /**
     * Sets offSideLine to this team's deepest outfield y: the smallest y for the top side and the
     * largest for the bottom. The keeper is skipped, and at least one outfield player must be
     * present.
     */
    public void calcOffsideLine() {
        int j = 1;
        while (player[j] == null) j++;
        offSideLine = player[j].getY();
        for (j++; j < player.length; j++) {
            if (player[j] != null &&
                    ((fieldSide == SIDE_TOP && offSideLine > player[j].getY()) ||
                            (fieldSide == SIDE_BOTTOM && offSideLine < player[j].getY()))) {
                offSideLine = player[j].getY();
            }
        }

    }

}
