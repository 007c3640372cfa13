/*
 * Extends MoveSprite into a kickable ball. Each kick method sets a velocity, switches the sprite
 * into free flight using this ball's friction and bounce, and runs one tick of movement. It then
 * marks the ball KICKED and sets the shared isBusy flag. The overridden processMove releases the
 * player holding the ball once the ball leaves that player's box. The state and tuning fields are
 * written ahead of the MoveSprite fields, so FromStream must read them in that same order.
 */
package Football;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Ball extends MoveSprite {
    public static final int RUNNING = 1;
    public static final int KICKED = 2;
    public static final int STOPPED = 3;
    private SoccerPlayer currentPlayer;
    private int state = STOPPED;
    public int lastTeam = -1;
    public int outX;
    public int outY;
    public int maxSpeedZ = 30;
    /**
     * Field.meterScale is a static set only by the Field constructor (512 / 100 = 5). A Ball built
     * after a Field therefore gets 150 * 5 = 750 here, and a Ball built before any Field gets 0.
     */
    public int maxSpeedX = 150 * Field.meterScale;
    /**
     * Like bounce, this is a multiplier out of 128 that every kick hands to MoveSprite. At 120, a
     * rolling ball keeps 120/128 of its speed each tick; a bounce of 64 halves the speeds on each
     * landing.
     */
    public int friction = 120;
    public int bounce = 64;

    //##########################################################
    /**
     * Serializes the object to a stream
     * @param aOut the stream to serialize to
     */
    public void ToStream(DataOutputStream aOut) {
        // The parent's fields follow the Ball fields, and currentPlayer is not written. Any stream
        // exception is rethrown as a RuntimeException that carries only its message text.
        try {
            aOut.writeInt(state);
            aOut.writeInt(lastTeam);
            aOut.writeInt(outX);
            aOut.writeInt(outY);
            aOut.writeInt(maxSpeedZ);
            aOut.writeInt(maxSpeedX);
            aOut.writeInt(friction);
            aOut.writeInt(bounce);
            super.ToStream(aOut);

        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    //##########################################################
    /**
     * Initializes the object from a stream
     * @param aIn the stream to deserialize from
     */
    public void FromStream(DataInputStream aIn) {
        // Must read in exactly the order ToStream writes, ending with the MoveSprite fields.
        try {
            state = aIn.readInt();
            lastTeam = aIn.readInt();
            outX = aIn.readInt();
            outY = aIn.readInt();
            maxSpeedZ = aIn.readInt();
            maxSpeedX = aIn.readInt();
            friction = aIn.readInt();
            bounce = aIn.readInt();
            super.FromStream(aIn);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

   //##########################################################
    public void MakeNotBusy() {
        isBusy = false;
    }
    
    /**
     * Static, so one flag is shared by every Ball. Every kick method sets it, and only MakeNotBusy
     * and init clear it.
     */
    public static boolean isBusy = false;

    public Ball() {
        setCurrentSpeed(100);
        // A 640 by 640 virtual size makes both centre offsets 320 (half the width, and height
        // minus that half).
        setVirtualSize(640, 640);
    }

    public void init() {
        // Resets the shared busy flag, the holder, the state and the last team, but leaves
        // position and speeds as they are.
        isBusy = false;
        currentPlayer = null;
        state = STOPPED;
        lastTeam = -1;
    }

    public void setCurrentPlayer(SoccerPlayer aPlayer) {
        currentPlayer = aPlayer;
    }

    public SoccerPlayer getCurrentPlayer() {
        return currentPlayer;
    }

    public void stop() {
        super.stop();
        setState(STOPPED);
    }

    public void processMove() {
        // Movement runs first, so the overlap test below sees this tick's new position.
        super.processMove();
        if (state == KICKED) {
            if (currentPlayer != null) {
                // The test is made on the player's centre against the ball's centre, with
                // half-extents equal to the sum of both sprites' centre offsets. The holder is
                // cleared only while KICKED and only once the two boxes stop overlapping.
                if (!currentPlayer.checkCollision(getX()
                        + centerImageX, getY() + centerImageY,
                        centerImageX + currentPlayer.centerImageX,
                        centerImageY + currentPlayer.centerImageY)) {
                    currentPlayer = null;
                }
            }
        }
    }

    public void kickTraektory(int aX, int aY, int aSpeed) {
        Stadium.canvas.PlayBallKick();
        
        // stop() zeroes all speeds and the height, so each kick starts from the ground with no
        // leftover motion.
        stop();
        setCurrentSpeed(aSpeed);
        move(aX, aY);
        // The vertical speed grows with the number of ticks the flat move needs, then is clamped
        // to 7..maxSpeedZ. For example, moveCounter 40 gives 20, moveCounter 100 gives 50 clamped
        // to 30, and moveCounter 6 gives 3 raised to 7.
        int fZ = moveCounter / 2;
        if (fZ > maxSpeedZ)
            fZ = maxSpeedZ;
        else if (fZ < 7)
            fZ = 7;
        setSpeedZ(fZ);
        // In free move, processMove ignores moveCounter and the target. The ball flies, bounces
        // and rolls until both horizontal speeds fall to 15 or less.
        startFreeMove();
        setFriction(friction);
        setBounce(bounce);
        processMove();
        isBusy = true;
        state = KICKED;
    }

    public void kick(int aX, int aY, int aSpeed, int aZSpeed) {
        stop();
        setCurrentSpeed(aSpeed);
        move(aX, aY);
        setSpeedZ(aZSpeed);
        startFreeMove();
        setFriction(friction);
        setBounce(bounce);
        // Replaces the target that move() just set with a point scaled by the vertical speed.
        calcDestination();
        processMove();
        isBusy = true;
        state = KICKED;
    }
    
    public void kickGround(int x, int y) {
        // Sets the speeds directly instead of aiming through move(), and skips stop(). The
        // position, height and moveCounter therefore carry over from before the kick.
        speedX = x;
        speedY = y;
        setSpeedZ(0);
        isMoving=true;       
        startFreeMove();
        setFriction(friction);
        setBounce(bounce);
        processMove();
        isBusy = true;
        state = KICKED;
       
    }

    public void kickDirection(int aDirec, int aSpeed, int aZSpeed) {
        stop();
        setCurrentSpeed(aSpeed);
        move(aDirec);
        setSpeedZ(aZSpeed);
        startFreeMove();
        setFriction(friction);
        setBounce(bounce);
        calcDestination();
        processMove();
        isBusy = true;
        state = KICKED;
    }

    public void calcDestination() {
        // Projects from the top-left corner, not the centre, using SpeedZ(), which is 1.5 times
        // the value passed to setSpeedZ. For example, setSpeedZ(10) gives SpeedZ() 15, so destX =
        // getX() + speedX * 30.
        destX = getX() + speedX * SpeedZ() * 2;
        destY = getY() + speedY * SpeedZ() * 2;
    }

    public void setState(int aState) {
        state = aState;
    }

}
