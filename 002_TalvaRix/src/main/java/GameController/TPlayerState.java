package GameController;

/**
 * A player as GameControl reports it: position, direction, speed and whether it moves.
 */
public class TPlayerState {
    public int iX;
    public int iY;
    public int iState;
    public int iSpeedX;
    public int iSpeedY;
    public boolean iMoving;
}
