/*
 * Models one football player built on a moving sprite. It holds the player's role, target points
 * for defending, attacking, starting and forming a wall, a state code, two speeds, and card and
 * delay counters, plus a ranked list of teammates to pass to. Teammates are inserted one at a time
 * in order, ranked either by distance or by enemy pressure depending on the stadium state, and
 * nextPlayerForPass cycles through them. Movement calls go to the sprite and raise the running
 * flag when it reports moving, and stop clears that flag. ToStream and FromStream save and restore
 * the scalar fields, then the sprite's own data.
 */
package Football;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SoccerPlayer extends MoveSprite
{
    public static final int TYPE_FORWARD    = 0;
    public static final int TYPE_HALFBACK   = 1;
    public static final int TYPE_BACK       = 2;
    public static final int TYPE_GOALKEEPER = 3;

    public static final int SIDESTEP_UP   = 8;
    public static final int SIDESTEP_DOWN = 9;

    public static final int JUMP_UPRIGHT  = 10;
    public static final int JUMP_UPLEFT   = 11;
    public static final int JUMP_DOWNRIGHT= 12;
    public static final int JUMP_DOWNLEFT = 13;

    public static final int GKFOUL_DOWNLEFT  = 14;
    public static final int GKFOUL_DOWNRIGHT = 15;
    public static final int GKFOUL_UPRIGHT   = 16;
    public static final int GKFOUL_UPLEFT    = 17;

    public static final int FOUL = 18;

    public static final int KICK = 26;



    private boolean isRunning = false;

    public int type=1;
    public int flang=1;

    public Region movementArea;
    public Region intimArea;

    public SoccerPlayer[] playersForPass;
    public int numPlayersForPass = 0;
    public int currentPlayerForPass = 0;

    public int ballSector;
    public int index;

    public int defendX, defendY;
    public int attackX, attackY;
    public int     startX,  startY;

    public static final int STATE_PLAYING      = 0;
    public static final int STATE_RUNTOBALL    = 1;
    public static final int STATE_RUNTOPOINT   = 2;
    public static final int STATE_DROPBALL     = 3;
    public static final int STATE_MAKEWALL     = 4;
    public static final int STATE_RUNTOPOSITION= 5;
    public static final int STATE_WAIT         = 6;
    public static final int STATE_JUMP         = 7;
    public static final int STATE_FOUL         = 8;
    public static final int STATE_DELETE       = 9;
    public static final int STATE_KICK         =10;

    public int state=STATE_PLAYING;

    public int wallX;
    public int wallY;

    public int NORMAL_SPEED;
    public int MAX_SPEED;

    public int delay=0;
    public int yellowCard=0;
        
    /**
     * The write order must match FromStream exactly. The pass list and the regions are not
     * written. Any I/O failure is rethrown as an unchecked exception.
     */
    public void ToStream(DataOutputStream aOut) 
    {
        try
        {
        aOut.writeBoolean(  isRunning);
        aOut.writeInt(      type);
        aOut.writeInt(      flang);
    
        aOut.writeInt(      ballSector);
        aOut.writeInt(      index);
    
        aOut.writeInt(      defendX);
        aOut.writeInt(      defendY);
        aOut.writeInt(      attackX);
        aOut.writeInt(      attackY);
        aOut.writeInt(      startX);
        aOut.writeInt(      startY);
    
        aOut.writeInt(      state);
    
        aOut.writeInt(      wallX);
        aOut.writeInt(      wallY);
    
        aOut.writeInt(      NORMAL_SPEED);
        aOut.writeInt(      MAX_SPEED);
    
        aOut.writeInt(      delay);
        aOut.writeInt(      yellowCard);
            // Sprite data follows this class's fields, and FromStream reads it back at the same
            // point.
            super.ToStream(aOut);
        }
        catch(Exception e){e.printStackTrace(); throw new RuntimeException(e.toString());}
    }
    
    
    public void FromStream(DataInputStream aIn) 
    {
        try
        {
        isRunning =    aIn.readBoolean();
        type =         aIn.readInt();
        flang =        aIn.readInt();

        ballSector =   aIn.readInt();
        index =        aIn.readInt();

        defendX =      aIn.readInt();
        defendY =      aIn.readInt();
        attackX =      aIn.readInt();
        attackY =      aIn.readInt();
        startX =       aIn.readInt();
        startY =       aIn.readInt();

        state =        aIn.readInt();

        wallX =        aIn.readInt();
        wallY =        aIn.readInt();

        NORMAL_SPEED = aIn.readInt();
        MAX_SPEED =    aIn.readInt();

        delay =        aIn.readInt();
        yellowCard =   aIn.readInt();
            super.FromStream(aIn);
        }
        catch(Exception e){e.printStackTrace(); throw new RuntimeException(e.toString());}

    }

    public SoccerPlayer()
    {
        super();
        initialization();
    }
               

    public void SetNormalAndMaxSpeed(int aNormalSpeed)
    {
        NORMAL_SPEED = aNormalSpeed;
        setCurrentSpeed(NORMAL_SPEED);
        // The maximum is 176/128, or 1.375 times normal. Multiplying first keeps precision, so a
        // normal speed of 128 gives 176.
        MAX_SPEED = NORMAL_SPEED* 176/128;
    }


    /**
     * Runs once, from the constructor. It sets a default speed, an 11-slot pass array, a threat
     * region sized from 1000 units scaled per axis and divided by 128, and a virtual size given in
     * units of 128.
     */
    private void initialization()
    {
        SetNormalAndMaxSpeed(64*Field.meterScale);
        playersForPass=new SoccerPlayer[11];

        intimArea = new Region((1000 * Field.meterScaleX) >> 7, (1000*Field.meterScaleY) >> 7);

        setVirtualSize(17 * 128, 22 * 128);
    }

    public void init()
    {
        setCurrentSpeed(NORMAL_SPEED);
        // Allocates a fresh pass array and resets the counters, which drops any earlier list.
        playersForPass=new SoccerPlayer[11];
        isRunning = false;
        numPlayersForPass = 0;
        currentPlayerForPass = 0;
    }

    public int getCurrentPlayerForPass()
    {
        // Returns -1 for an empty list. Otherwise it returns the cursor, which
        // clearPlayersForPassList does not reset.
        return (numPlayersForPass == 0) ? -1 : currentPlayerForPass;
    }

    public boolean isEmptyPlayersForPass()
    {
        return (numPlayersForPass == 0) ? true : false;
    }

    public void addPlayerForPassDistance(SoccerPlayer player)
    {
        // At most 10 of the 11 slots are ever filled. Further calls, like goalkeepers, are ignored
        // without notice.
        if( numPlayersForPass < (playersForPass.length - 1)  )
        {
            if(player.type == TYPE_GOALKEEPER) return;
            // The new player sits in slot numPlayersForPass, which the sort methods read as the
            // element to insert. The count must therefore be raised only after sorting.
            playersForPass[numPlayersForPass] = player;
            sortingPlayersForPassDistance();
            numPlayersForPass++;
        }
    }

    public void addPlayerForPass(SoccerPlayer player)
    {
        if( numPlayersForPass < (playersForPass.length - 1)  )
        {
            if(player.type == TYPE_GOALKEEPER) return;
            playersForPass[numPlayersForPass] = player;
            // Stadium state 1 orders candidates by distance alone. Any other state uses the
            // ordering based on enemy distance.
            if(Stadium.state == 1)
            {
                sortingPlayersForPassDistance();
            } else
            {
                sortingPlayersForPassAll();
            }
            numPlayersForPass++;
        }
    }

    /**
     * One insertion-sort step. Entries whose getEnemyDistance(0) is smaller than the newcomer's
     * shift right, so the list runs from largest value to smallest, and ties put the player
     * nearest to this one first. Example: existing values 5 and 3 with a newcomer of 4 end as 5,
     * 4, 3.
     */
    private void sortingPlayersForPassAll()
    {
        SoccerPlayer temp = playersForPass[numPlayersForPass];
        int dist = Team.calcDistance(temp, this);
        int i = numPlayersForPass-1;

        while(i>=0 &&
              ( (playersForPass[i].intimArea.getEnemyDistance(0) < temp.intimArea.getEnemyDistance(0)) ||
                ( playersForPass[i].intimArea.getEnemyDistance(0) == temp.intimArea.getEnemyDistance(0) && Team.calcDistance(playersForPass[i], this) > dist )
              )
            )
        {
            playersForPass[i + 1] = playersForPass[i];
            i--;
        }

        playersForPass[ i + 1 ] = temp;
    }

    /**
     * An insertion step by distance to this player, nearest first. Because the comparison is
     * strict, equal distances keep older entries ahead.
     */
    private void sortingPlayersForPassDistance()
    {
        SoccerPlayer temp = playersForPass[numPlayersForPass];
        int dist = Team.calcDistance(temp, this);
        int i = numPlayersForPass - 1;

        while( (i>=0) && ( Team.calcDistance(playersForPass[i], this) > dist) )
        {
            playersForPass[ i + 1 ] = playersForPass[i];
            i--;
        }

        playersForPass[ i + 1 ] = temp;
    }

    public void setMovementRegion(Region reg)
    {
        movementArea = reg;
        movementArea.setMoveCoord(-centerImageX,-centerImageY);
    }

    public void goDefend()
    {
        move(defendX, defendY); 
    }

    public void goStart(int shiftY)
    {
        move(startX, startY+ shiftY);
    }

    public void goAttack()
    {
        move(attackX, attackY);
    }

    public void goMakeWall()
    {
        move(wallX, wallY);
    }

    public void setToHome()
    {
        setPosition( startX, startY);
    }

    public void goRun()
    {
        isRunning = true;
    }

    public boolean isRunning()
    {
        return isRunning;
    }

    public void stop()
    {
        super.stop();
        isRunning = false;
    }

    /**
     * Running is only ever set here, never cleared; stop is what clears it.
     */
    public void move()
    {
        super.move();
        if(isMoving)
        {
            goRun();
        }
    }

    public void setDirection(int direction)
    {
        super.setDirection(direction);
    }

    public void clearPlayersForPassList()
    {
        // Only the count is reset. The old references stay in the array, and currentPlayerForPass
        // keeps its value.
        numPlayersForPass =0;
    }
    public void nextPlayerForPass()
    {
       // Moves the cursor through 0 to count-1 and wraps to 0. With an empty list it stays at 0.
       if(currentPlayerForPass < numPlayersForPass - 1)
       {
           currentPlayerForPass++;
       } else
       {
           currentPlayerForPass = 0;
       }
    }

    public void goToSideOut(Ball ball)
    {
        move(ball.outX, ball.outY);
    }

    public void move (int dx, int dy)
    {
        super.move(dx,dy);
        if(isMoving)
        {
            goRun();
        }
    }

    public void moveGK (int dx, int dy, int dir)
    {
        // Calls the sprite's move directly, so a goalkeeper move never sets the running flag. It
        // then forces the given facing.
        super.move(dx,dy);
        this.setDirectionFinal(dir);
    }

    public void jump(int dir)
    {
        // Left-side jumps move with argument 6 and all others with 2. The facing is then replaced
        // by the jump constant itself, for example JUMP_UPLEFT (11).
        if(dir == JUMP_DOWNLEFT || dir == JUMP_UPLEFT)
        {
            move(6);
        } else
        {
            move(2);
        }
        this.setDirectionFinal(dir);

        state = STATE_JUMP;
    }

    public void podkat()
    {
        // Doubles the speed for the tackle and does not restore it here. The facing becomes the
        // real direction plus KICK, so direction 3 gives 29.
        setCurrentSpeed(NORMAL_SPEED*2);
        move();
        this.setDirectionFinal(getRealDirection()+KICK);

        state = STATE_KICK;
    }

    public boolean inIntimArea(int x, int y)
    {
        // A radiusX of -1 selects the region's own shape test. Any other value uses a collision
        // check with the two radii.
        return 
            (intimArea.radiusX == -1) ?
                intimArea.inArea(x, y)
            :
                checkCollision(x, y, intimArea.radiusX, intimArea.radiusY);
    }

    public int searchMinEnemySector(int begin, int end)
    {
        // begin and end are forwarded as the centre and spread.
        return searchMinEnemySector2(begin, end);
    }

    public int searchMinEnemySector2(int center, int delta)
    {
        // For each step out to delta, checks center+i before center-i and replaces the best only
        // when the enemy count is strictly lower, so ties favour the centre, then the positive
        // side. Neighbour indices are passed unwrapped, and only the result is folded into 0-7.
        // For example, centre 0 with its best at -1 returns 7.
        int sec = center;
        for(int i=1;i<=delta;i++)
        {
            if(intimArea.getEnemyPlayers(sec)>intimArea.getEnemyPlayers(center+i))
                sec = center+i;
            if(intimArea.getEnemyPlayers(sec)>intimArea.getEnemyPlayers(center-i))
                sec = center-i;
        }
        if(sec>7)
            sec = sec-8;
        else if(sec<0)
            sec = sec+8;
       return sec;
    }

    public boolean nearPointY(int y)
    {
        // True when the centre Y lies strictly within twice the current speed of y. For example,
        // speed 4 and y 100 accept 93 through 107.
        return (getY()+centerImageY>y-(getCurrentSpeed()<<1) && getY()+centerImageY<y+(getCurrentSpeed()<<1));
    }

    public boolean isDelayOut()
    {        
        // Counts the delay down by one on each call. Once the counter drops below zero, it returns
        // true and pins the counter at 0. With delay 2, the calls return false, false, true, and
        // then true every time after.
        if(--delay < 0)
        {
            delay = 0;
            return true;
        }
        return false;
    }

}
