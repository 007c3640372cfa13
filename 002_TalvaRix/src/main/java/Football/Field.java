/*
 * Builds the pitch geometry in fixed-point units, where each base dimension is shifted left 7
 * bits: the same shift that MoveSprite.getRealX/getRealY undo. Sizes, the metre scale and the four
 * boundary lines are statics that every new Field overwrites. The instance holds final coordinates
 * of the centre circle, goals, penalty areas and penalty spots, all derived from those statics in
 * the constructor.
 */
package Football;

public class Field {
	static final int FLANG_LEFT = 0;
	static final int FLANG_CENTER = 1;
	static final int FLANG_RIGHT = 2;
        
        static int fieldWidth;
	static int fieldHeight;
        static int realFieldWidth;
	static int realFieldHeight;
        static int meterScale;
        static int meterScaleX ;
        static int meterScaleY ;   
        public static int lateralLine1X;     
        public static int gateLine1Y;
        public static int lateralLine2X;
        public static int gateLine2Y;
        

	public final int gateX1;
	final int gateX2;
	int gateWidth;
	int gateHeight;
        
       
	
	public final int forKickX1;
	public final int forKickX2;	
	public final int centerY;
	public final int centerX;
	public final int circleX;
	public final int circleY;
	public final int circleWidth;
	public final int circleHeight;
	public final int gateAreaWidth;
	public final int gateAreaHeight;
	public final int penaltyLineX;	
	public final int penaltyLineWidth;
	public final int penaltyLineHeight;
	public final int penaltyPointDistance;
	private final int penaltyArc1Y;
	private final int penaltyArc2Y;
	int thirdPartY;
	int fourthPartY;
	int sixthPartY;

	public Field(int scrX, int scrY) {
                realFieldWidth = 308;
                realFieldHeight = 480;
		
                // 308 << 7 = 39424 wide and 480 << 7 = 61440 high.
                fieldWidth = realFieldWidth << 7;
		fieldHeight = realFieldHeight << 7;

               
                        meterScaleX = 512;
                        meterScaleY = 512;     
                // Integer division gives 512 / 100 = 5, which is what Ball.maxSpeedX multiplies
                // by.
                meterScale = meterScaleX/100;
                
                lateralLine1X = 2 * meterScaleX;
                gateLine1Y = 5 * meterScaleY;
                lateralLine2X = fieldWidth - 2 * meterScaleX;
                gateLine2Y = fieldHeight - 5 * meterScaleY;
                

		// centerX = 19712 and centerY = 30720. Both must be set before the circle, goal and
		// penalty values below, which are offsets from them.
		centerY = fieldHeight >> 1;
                centerX = fieldWidth >> 1;
	        // Hundredths are scaled by multiplying by meterScaleX before dividing by 100 to keep
	        // precision: 915 * 512 / 100 = 4684, so circleX = 15028.
	        circleX = centerX - 915 * meterScaleX / 100;
		circleY = centerY - 915 * meterScaleY / 100;
		circleWidth = 1830 * meterScaleX / 100;
		circleHeight = 1830 * meterScaleY / 100;
		gateAreaWidth = 1832 * meterScaleX / 100;
		gateAreaHeight = 550 * meterScaleY / 100;
	        // 549 * 512 / 100 = 2810, so gateX1 = 16902, gateX2 = 22522 and gateWidth = 5620.
	        gateX1 = centerX - 549 * meterScaleX / 100;
		gateX2 = centerX + 549 * meterScaleX / 100;	
                gateWidth = gateX2 - gateX1;
		gateHeight = meterScaleX * 4;
		penaltyLineX = centerX - (2016 * meterScaleX / 100);	
		penaltyLineWidth = 4032 * meterScaleX / 100;
		penaltyLineHeight = 1650 * meterScaleY / 100;
		forKickX1 = gateX1 - penaltyLineHeight;
		forKickX2 = gateX2 + penaltyLineHeight;
		penaltyPointDistance = 11 * meterScaleY;
		// Each penalty spot lies 11 * 512 = 5632 inside its goal line. Each arc's Y is that spot
		// shifted back toward the centre of the pitch by the same 4684 radius used for the centre
		// circle.
		penaltyArc1Y = gateLine1Y + penaltyPointDistance - 915 * meterScaleY / 100;
		penaltyArc2Y = gateLine2Y - penaltyPointDistance - 915 * meterScaleY / 100;
		// These are fractions of the distance between the goal lines: 56320 / 3 = 18773, / 4 =
		// 14080 and / 6 = 9386.
		thirdPartY = (gateLine2Y - gateLine1Y) / 3;
		fourthPartY = (gateLine2Y - gateLine1Y) / 4;
		sixthPartY = (gateLine2Y - gateLine1Y) / 6;

	}

	public int getWidth() {
		return fieldWidth;
	}

	public int getHeight() {
		return fieldHeight;
	}
}
