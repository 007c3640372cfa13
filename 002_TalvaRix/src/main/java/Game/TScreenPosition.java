package Game;

/**
 * Mutable pixel coordinates that CCamera.ToScreenPosition writes into.
 */
class TScreenPosition {
	int iX;
	int iY;
	public TScreenPosition(int aX, int aY) {
		iX = aX; iY = aY;
	}
};
