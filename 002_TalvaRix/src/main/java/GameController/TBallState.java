package GameController;

/**
 * The ball as GameControl.BallState reports it: position, height, direction and whether it moves.
 */
public class TBallState {
    public int iX;
    public int iY;
    public int iZ;
    public int iState;
    public boolean iMoving;
}
