/*
 * Moves a sprite in fixed-point pitch units in one of two modes. In the targeted mode, move()
 * turns a target point into per-tick speeds and a tick count, and processMove steps until the
 * count runs out and then snaps onto the target. In the free mode, started by startFreeMove,
 * processMove ignores the count, pulls the height down by gravity, and applies bounce on landing
 * and friction while rolling. It stops once the ground speeds are small. Positions are top-left
 * corners; the centre offsets from setVirtualSize give the reference point that move, the
 * collision tests and the direction tests measure from.
 */
package Football;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MoveSprite {
   

    // For solving move  
    protected int moveCounter;
    private boolean isFreeMove = false;

    /**
     * The tangent thresholds pick a sector index 0..3 in move(). The sine and cosine entries are
     * multipliers followed by >> 7, so 128 leaves a speed unchanged.
     */
    private static final int[] tgTable = {74, 128, 222};
    private static final int[]sinTable = {64, 90, 110,128};
    private static final int[]cosTable = {110, 90,64, 0};

    //Directions
    public static final int UP = 0;
    /**
     * The eight directions run clockwise from UP as 0..7, which is why setDirection and Region
     * wrap by 8.
     */
    public static final int UP_RIGHT = 1;
    public static final int RIGHT = 2;
    public static final int DOWN_RIGHT = 3;
    public static final int DOWN = 4;
    public static final int DOWN_LEFT = 5;
    public static final int LEFT = 6;
    public static final int UP_LEFT = 7;
    
    public int posX = 0;
    public int posY = 0;
    public int posZ = 0;
          
   
    private int currImage = 0;
    public int currDirection = DOWN;
    /**
     * The offsets from posX/posY to the reference point: half the width, and height minus that
     * half.
     */
    public int centerImageX,  centerImageY;
    private int imageWidth,  imageHeight;

    private int currSpeed;
    private int scrX,  scrY;     
    public int centerX,  centerY;     
    public boolean isMoving = false;
    
    public int destX,  destY;  
    
    protected int speedX = 0;
    protected int speedY = 0;  
    private int speedZ = 0;
    /**
     * Static, so one value is shared by all sprites, and FromStream overwrites it for every one of
     * them.
     */
    private static int gravity = 3;
    /**
     * Both are multipliers out of 128, applied with >> 7.
     */
    private int friction = 128;
    private int bounce =  128;

    //##########################################################
    /**
     * Serializes the object to a stream
     * @param aOut the stream to serialize to
     */
    public void ToStream(DataOutputStream aOut) {
        // The field order here is the stream format and must match FromStream exactly.
        try {
            aOut.writeInt(moveCounter);
            aOut.writeBoolean(isFreeMove);
            aOut.writeInt(posX);
            aOut.writeInt(posY);
            aOut.writeInt(posZ);
            aOut.writeInt(currImage);
            aOut.writeInt(currDirection);
            aOut.writeInt(centerImageX);
            aOut.writeInt(centerImageY);
            aOut.writeInt(imageWidth);
            aOut.writeInt(imageHeight);
            aOut.writeInt(currSpeed);
            aOut.writeInt(scrX);
            aOut.writeInt(scrY);
            aOut.writeInt(centerX);
            aOut.writeInt(centerY);
            aOut.writeBoolean(isMoving);
            aOut.writeInt(destX);
            aOut.writeInt(destY);
            aOut.writeInt(speedX);
            aOut.writeInt(speedY);
            aOut.writeInt(speedZ);
            aOut.writeInt(gravity);
            aOut.writeInt(friction);
            aOut.writeInt(bounce);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    //##########################################################
    /**
     * Initializes the object from a stream
     * @param aIn the stream to deserialize from
     */
    public void FromStream(DataInputStream aIn) {
        try {

            moveCounter = aIn.readInt();
            isFreeMove = aIn.readBoolean();
            posX = aIn.readInt();
            posY = aIn.readInt();
            posZ = aIn.readInt();
            currImage = aIn.readInt();
            currDirection = aIn.readInt();
            centerImageX = aIn.readInt();
            centerImageY = aIn.readInt();
            imageWidth = aIn.readInt();
            imageHeight = aIn.readInt();
            currSpeed = aIn.readInt();
            scrX = aIn.readInt();
            scrY = aIn.readInt();
            centerX = aIn.readInt();
            centerY = aIn.readInt();
            isMoving = aIn.readBoolean();
            destX = aIn.readInt();
            destY = aIn.readInt();
            speedX = aIn.readInt();
            speedY = aIn.readInt();
            speedZ = aIn.readInt();
            gravity = aIn.readInt();
            friction = aIn.readInt();
            bounce = aIn.readInt();

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }



    public MoveSprite() {
        initialization();
    }


    private void initialization() {
        centerImageX = 0;
        // Both offsets end up 0, and setVirtualSize(0, 0) below makes that explicit, so a new
        // sprite's reference point is its corner.
        centerImageY = 0 - centerImageX;
        setVirtualSize(0, 0);
        setCenterCoord();


    }

    protected void setVirtualSize(int aWidth, int aHeight) {
        imageWidth = aWidth;
        imageHeight = aHeight;

        centerImageX = imageWidth / 2;
        centerImageY = imageHeight - centerImageX;
    }

    public void setSpeedZ(int aZ) {
        // Stores three times the argument, and SpeedZ() returns half of that, so callers read back
        // 1.5 times what they set. For example, 10 is stored as 30 and read as 15.
        speedZ = aZ * 3;
    }
    
    public int SpeedZ() {
        return speedZ >> 1;
    }

    public int SpeedX() {
        return speedX;
    }

    public int SpeedY() {
        return speedY;
    }

    public void setFriction(int aFriction) {
        friction = aFriction;
    }

    public void setBounce(int aBounce) {
        bounce = aBounce;
    }

    //center coord
    private void setCenterCoord() {
        centerX = posX + centerImageX;
        centerY = posY + centerImageY;
    }

    public final int PosX() {
        // Returns the reference point, while getX returns the top-left corner.
        return posX + centerImageX;
    }

    public final int PosY() {
        return posY + centerImageY;
    }

    public final int PosZ() {
        return posZ;
    }

    public final void setPosition(int dx, int dy) {
        // Takes top-left coordinates and puts the sprite on the ground. Speeds and the moving flag
        // are not changed.
        posX = dx;
        posY = dy;
        posZ = 0;
        setCenterCoord();
    }
    //=======================================
    //move to aim point
    public void move(int aim_dx, int aim_dy) {
        // Distances are measured from the reference point, not the corner.
        int fdx = aim_dx - (posX + centerImageX);
        int fdy = aim_dy - (posY + centerImageY);

        // A target less than one step away on both axes ends a targeted move without setting a new
        // destination. In free move this check is skipped, so even tiny distances produce speeds.
        if (Math.abs(fdx) < currSpeed && Math.abs(fdy) < currSpeed && !isFreeMove) {
            stop();
            return;
        }
        moveCounter = 0;
        destX = aim_dx;
        destY = aim_dy;
        int newDir = -1;
        // For a straight axis move, the full speed goes on one axis. For example, fdy 1000 at
        // speed 100 takes 10 ticks.
        if (fdx == 0) {
            speedX = 0;
            if (fdy > 0) {
                speedY = currSpeed;
                newDir = 4;
            } else {
                speedY = -currSpeed;
                newDir = 0;
            }
            moveCounter = Math.abs(fdy / speedY);
        } else if (fdy == 0) {
            speedY = 0;
            if (fdx > 0) {
                speedX = currSpeed;
                newDir = 2;
            } else {
                speedX = -currSpeed;
                newDir = 6;
            }
            moveCounter = Math.abs(fdx / speedX);
        } else {
            // a is |fdy / fdx| scaled by 128. The loop walks down from the largest threshold and
            // stops at the first one below a, so i ends up 0 for a ≤ 74 and 3 for a > 222. For
            // example, fdx = fdy = 100 gives a = 128, and the loop stops at 74, leaving i = 1.
            int a = Math.abs((fdy << 7) / fdx);
            int i;
            for (i = tgTable.length - 1; i >= 0 && a <= tgTable[i]; i--);
            i++;

            // Sector 0 picks a horizontal facing, sectors 1 and 2 a diagonal, and sector 3 a
            // vertical one. Y grows downward, so fdy < 0 faces up.
            if (i == 0) {
                if (fdx > 0) {
                    newDir = 2;
                } else {
                    newDir = 6;
                }
            } else if (i == 1 || i == 2) {
                if (fdx > 0) {
                    if (fdy < 0) {
                        newDir = 1;
                    } else {
                        newDir = 3;
                    }
                } else {
                    if (fdy < 0) {
                        newDir = 7;
                    } else {
                        newDir = 5;
                    }
                }
            } else {
                if (fdy > 0) {
                    newDir = 4;
                } else {
                    newDir = 0;
                }
            }
            // speed along the dominant axis, the other one proportional
            if (Math.abs(fdx) > Math.abs(fdy)) {
                if (fdx > 0) {
                    speedX = currSpeed * cosTable[i] >> 7;
                } else {
                    speedX = -(currSpeed * cosTable[i]) >> 7;
                }

                speedY = fdy * speedX / fdx;
            } else {
                if (fdy > 0) {
                    speedY = currSpeed * sinTable[i] >> 7;
                } else {
                    speedY = -currSpeed * sinTable[i] >> 7;
                }
                speedX = fdx * speedY / fdy;
            }

            // The tick count comes from the faster axis and truncates, so 100 / 70 gives 1.
            // processMove then snaps onto the exact target when the count reaches 0.
            if (Math.abs(speedX) > Math.abs(speedY)) {
                moveCounter = Math.abs(fdx / speedX);
            } else {
                moveCounter = Math.abs(fdy / speedY);
            }

        }
        setDirection(newDir);
        isMoving = true;

    }

    public void move(int aDirection) {
        setDirection(aDirection);
        move();
    }

    public void move() {
        switch (currDirection) {
            case UP:
                // This aims 10000 units along the current direction so move() computes the speeds.
                // On diagonals both axes move by 10000, giving a = 128 and sector 1.
                move(posX + centerImageX, posY - 10000);
                break;
            case UP_RIGHT:
                move(posX + centerImageX + 10000, posY + centerImageY - 10000);
                break;
            case RIGHT:
                move(posX + 10000, posY + centerImageY);
                break;
            case DOWN_RIGHT:
                move(posX + centerImageX + 10000, posY + centerImageY + 10000);
                break;
            case DOWN:
                move(posX + centerImageX, posY + 10000);
                break;
            case DOWN_LEFT:
                move(posX + centerImageX - 10000, posY + centerImageY + 10000);
                break;
            case LEFT:
                move(posX - 10000, posY + centerImageY);
                break;
            case UP_LEFT:
                move(posX + centerImageX - 10000, posY + centerImageY - 10000);
                break;
        }
    }

    public void setDirection(int aDirection) {
        // Wraps by a single ±8, so only inputs from -8 to 15 land in 0..7. A real change of
        // direction restarts a running animation at frame 1, and frame 0 is kept.
        if (aDirection > UP_LEFT) {
            aDirection -= 8;
        } else if (aDirection < UP) {
            aDirection += 8;
        }

        if (currDirection != aDirection) {
            if (currImage > 0) {
                currImage = 1;
            }

            currDirection = aDirection;
        }
    }

    public void setDirectionFinal(int aDirection) {
        // Neither wraps the value nor checks the current frame; any change sets frame 1.
        if (currDirection != aDirection) {
            currImage = 1;
            currDirection = aDirection;
        }
    }

    //=================
    public void stop() {
        // Ends either mode and puts the sprite back on the ground. destX/destY and the position
        // are kept.
        moveCounter = 0;
        currImage = 0;
        isMoving =  false;
        isFreeMove =  false;
        speedX = 0;
        speedY = 0; 
        speedZ = 0;
        posZ = 0;
    }
    //=====================================

    public void setCurrentSpeed(int Speed) {
        currSpeed = Speed;
    }
    
    public int getCurrentSpeed() {
        return currSpeed;
    }
    //==================
    public final boolean checkLeft(int dx) {
        // Returns false once the left edge posX reaches dx. checkRight does the same with the
        // right edge posX + imageWidth.
        if (getX() <= dx) {
            return false;
        }
        return true;
    }

    public final boolean checkRight(int dx) {
        if (getX() + imageWidth >= dx) {
            return false;
        }
        return true;
    }

    //==================
    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }
    
   public final int getRealX() {
	// Shifting right 7 bits converts back to the units of Field's base dimensions.
	return posX>>7;
   }

   public final int getRealY() {
	return posY>>7;
    }

    public int getWidth() {
        return imageWidth;
    }

    public int getHeight() {
        return imageHeight;
    }

    public final int getDirection() {
        return currDirection;
    }

    //conver direction to normal direction
    public int getRealDirection() {
        // Normalises currDirection in place as well as returning it. Values above 7 wrap, while
        // negatives are clamped to 0 rather than wrapped.
        while (currDirection > 7) {
            currDirection -= 8;
        }

        if (currDirection < 0) {
            currDirection = 0;
        }
        return currDirection;
    }

    public void startFreeMove() {
        isFreeMove = true;
    }
    
    public boolean isFreeMoving(){
        return isFreeMove;
    }

    public void processMove() {
        // A targeted move whose counter has run out lands exactly on the target and stops. Free
        // moves never take this branch.
        if (moveCounter <= 0 && !isFreeMove) {
            posX = destX - centerImageX;
            posY = destY - centerImageY;
            stop();
        } else {
            posX += speedX;
            posY += speedY;
            posZ += speedZ;

            if (posZ <= 0) {
                if (speedZ != 0) {

                    // On or below the ground, a sprite with vertical speed bounces. Vertical speed
                    // is reversed and all three speeds are scaled by bounce / 128. For example,
                    // with bounce 64, speedZ -20 becomes 10 and speedX 100 becomes 50.
                    speedZ = - (speedZ * bounce) >> 7;
                    speedX = speedX * bounce >> 7;
                    speedY = speedY * bounce >> 7;
                } else {
                    // With no vertical speed the sprite rolls, and friction scales the ground
                    // speeds each tick. At 120, a speed of 100 becomes 93.
                    speedX = speedX * friction >> 7;
                    speedY = speedY * friction >> 7;
                }

                // Only a free move stops itself here, once both ground speeds are 15 or less.
                if (Math.abs(speedX)<=15 && Math.abs(speedY)<=15 && isFreeMove) {
                    stop();
                }
            } else {
                // In the air, the vertical speed drops by 3 each tick.
                speedZ -= gravity;
            }

            // The counter also runs in free mode and can go below zero there.
            moveCounter--;
        }

        // Refreshes the cached centre every tick.
        setCenterCoord();
    }

    public void calcDirection(int dx, int dy) {
        setDirection(calcObjectDirection(dx, dy));
    }

    public int calcObjectDirection(int dx, int dy) {
        //delta to collision zone                        
        final int delta = 3 * 512;

        if (posX + centerImageX < dx - delta) {
            if (posY + centerImageY < dy - delta) {
                return DOWN_RIGHT;
            } else if (posY + centerImageY > dy + delta) {
                return UP_RIGHT;
            } else {
                return RIGHT;
            }
        } else if (posX + centerImageX > dx + delta) {
            if (posY + centerImageY < dy - delta) {
                return DOWN_LEFT;
            } else if (posY + centerImageY > dy + delta) {
                return UP_LEFT;
            } else {
                return LEFT;
            }
        } else if (posY + centerImageY < dy) {
            return DOWN;
        } else {
            return UP;
        }
    }

    public boolean isMoving() {
        return isMoving;
    }

    // true if the height is at or below the given value

    public boolean checkZCollision(int aCenterY) {
        // True while the height is at or below the given value.
        if (posZ <= aCenterY) {
            return true;
        }
        return false;
    }

    // if the caller given coordinates lies inside the another objects by xy coordinates then return true;

    public boolean checkCollision(int destX, int destY, int skW, int skH) {
        // Compares this sprite's reference point with the given point, using strict limits on both
        // axes. The parameters destX/destY shadow the fields here.
        if (Math.abs(getX() + centerImageX - destX) < skW && Math.abs(getY() + centerImageY - destY) < skH) {
            return true;

        }

        return false;
    }
 }
