package Game;

/**
 * Mutable world coordinates; the height iZ defaults to zero when omitted.
 */
class TWorldPosition {
	int iX;
	int iY;
	int iZ;
	public TWorldPosition(int aX, int aY, int aZ) {
		iX = aX; iY = aY; iZ = aZ;
	}

	public TWorldPosition(int aX, int aY) {
		iX = aX; iY = aY; iZ = 0;
	}
};
