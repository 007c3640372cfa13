/*
 * Projects world coordinates to screen pixels relative to a camera point, and eases that point
 * toward a target while clamping it inside the field. Each SetPosition call covers one eighth of
 * the remaining distance, so it must be repeated to converge.
 */
package Game;

import Football.Field;

class CCamera {

    private TWorldPosition iPosition = new TWorldPosition(0, 0);

    private int MAX_SPEED = 768;

    public void SetPosition(TWorldPosition aPosition) {
        MoveCameraTo(aPosition.iX, aPosition.iY);
    }

	/**
	 * World offsets from the camera are sheared and scaled by 4/512, then centred on the screen.
	 * Example: tx=1024, ty=0, tz=0 gives ((9216>>3)*4)>>9 = 9 and (((2*3072)>>3)/3*4)>>9 = 2, so
	 * the screen point is (9, 2) from the centre.
	 */
	public void ToScreenPosition(TWorldPosition aWorldPosition,
			TScreenPosition aScreenPosition, int aWidth, int aHeight) {
		int tx = aWorldPosition.iX - iPosition.iX;
		int ty = aWorldPosition.iY - iPosition.iY;
		int tz = aWorldPosition.iZ;
		aScreenPosition.iX = ((9*tx - 3*ty)>>3) - (tz>>1);
		aScreenPosition.iY = ((2*(9*ty +3*tx)>>3)/3) - (tz<<1);
		aScreenPosition.iX = aScreenPosition.iX*4 >> 9;
		aScreenPosition.iY = aScreenPosition.iY*4 >> 9;
		aScreenPosition.iX += aWidth>>1;
		aScreenPosition.iY += aHeight>>1;
	}

	public void ToScreenPosition(int[] aWorldX, int[] aWorldY, int[] aWorldZ,
			int[] aScreenX, int[] aScreenY, int aWidth, int aHeight) {
		// Applies the same projection per index; both screen arrays must be at least as long as
		// aWorldX.
		for (int i = aWorldX.length - 1; i >= 0; --i) {
			int tx = aWorldX[i] - iPosition.iX;
			int ty = aWorldY[i] - iPosition.iY;
			int tz = aWorldZ[i];
			aScreenX[i] = ((9*tx - 3*ty)>>3) - (tz>>1);
			aScreenY[i] = ((2*(9*ty +3*tx)>>3)/3) - (tz<<1);
			aScreenX[i] = aScreenX[i]*4 >> 9;
			aScreenY[i] = aScreenY[i]*4 >> 9;
			aScreenX[i] += aWidth>>1;
			aScreenY[i] += aHeight>>1;
		}
    }

    // Moves the camera smoothly towards the destination and keeps it inside the field bounds
    private void MoveCameraTo(int destX, int destY) {
        // Example: camera X 0 and destX 800 give (0+800)>>3 = 100, before the margins of 2560 and
        // 5888 clamp it.
        iPosition.iX = (iPosition.iX*7 + destX)>>3;
        iPosition.iY = (iPosition.iY*7 + destY)>>3;
        int dx = 2560;
        int dy = 5888;
        if (iPosition.iX < Field.lateralLine1X + dx) {
            iPosition.iX = Field.lateralLine1X + dx;
        }
        if (iPosition.iX > Field.lateralLine2X - dx) {
            iPosition.iX = Field.lateralLine2X - dx;
        }
        if (iPosition.iY < Field.gateLine1Y + dy) {
            iPosition.iY = Field.gateLine1Y + dy;
        }
        if (iPosition.iY > Field.gateLine2Y - dy) {
            iPosition.iY = Field.gateLine2Y - dy;
        }
    }
}
