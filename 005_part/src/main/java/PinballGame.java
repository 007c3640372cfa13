/*
 * Runs a one-table pinball game on a MIDP canvas. A launched ball falls through pins and a curved
 * wall into one of ten lanes and scores that lane's slot value. A face slot first opens a timed
 * three-option question, and each wrong answer costs a life. Configuration arrives as a delimited
 * string from NetworkTask queue 1 and fills the shared static vectors; reset must follow
 * initialize, because it clears the sprites and reads the timer that initialize creates. Each
 * tick, update runs one phase handler or one collision under the object lock, and paint redraws
 * everything or only the regions flagged dirty. Physics uses fixed-point longs with 12 fractional
 * bits, so 4096 means 1.0.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen Y grows downward in field units: the launch moves ballY toward smaller values, and
 * gravity adds to velY after each free-flight step.
 */
public final class PinballGame {

	int height;
	int width;

	static boolean needsRedraw;

	/**
	 * paint clears this lane's column on its next call, then sets it back to -1 once no drop is
	 * pending.
	 */
	int activeBall = -1; // ball row whose drop area is redrawn
	boolean dirtyPegs = false;
	// Blink timer for the choice screen
	long lastBlinkTime = 0L;
	/**
	 * Milliseconds between forced redraws of the question screen, done in tickChoice.
	 */
	long blinkInterval = 500L;

	Random random;

	/**
	 * Phase selector shared by update, paint and handleInput: 0 play, 2 cash-out dialog, 5 wait
	 * after a charge request, 6 load error, 7 and 8 error dialogs raised from states 5 and 10, 9
	 * result screen, 10 wait after score submission, -1 only while reset runs.
	 */
	int state;

	// UI Elements
	FrameSprite[] slots;
	FrameSprite[] counters;
	FrameSprite[] indicators;
	FrameSprite[] progressLights;

	FrameSprite[] ladder;

	FrameSprite levelDisplay; // frame index = lives

	// Drawing objects
	TileRow[] balls;
	SpriteLayer scene;

	// Game state flags
	static int diceSides = 3;
	/**
	 * Value of one collected multiplier, added to every prize shown or paid; overwritten by the
	 * first config field.
	 */
	static int pointsPerStep = 200;
	int bonusCount = 0; // number of bonus multipliers collected
	boolean canRoll = true; // whether the player can launch
	int rollStep = 0; // current position on the ladder
	boolean rollingUp = true; // direction on the ladder
	/**
	 * launching and settling mark the rise and the arc that animateLaunch runs before free flight
	 * begins.
	 */
	boolean launching;
	boolean settling;
	/**
	 * bonusRound is set when twelve roll steps complete; bonusActive is set once the following
	 * drop ends and the round timer starts.
	 */
	boolean bonusRound;
	boolean bonusActive;
	/**
	 * True while advanceDrop is stepping lane stacks; it blocks launching and ball drawing.
	 */
	boolean dropPending;
	/**
	 * Spin target the ball is held on, or -1; spinFrames counts the ten ticks of that hold.
	 */
	int spinIndex = -1;
	int spinFrames = 0;

	int bounceFrame; // launch arc angle (0..135)
	/**
	 * Lane picked by collideBottom, 0..9. It stays set until the ball lands, and for face slots
	 * until endGame pushes the ball.
	 */
	int targetIndex = -1;
	/**
	 * 0 while the question screen is up, -1 otherwise; it routes paint and handleInput to the
	 * menu.
	 */
	int choiceMode = -1;
	/**
	 * Set once the ball is captured by a lane or a spin target; the free-flight colliders then
	 * ignore it.
	 */
	boolean animating;

	// Popup / tick system
	int popupMode = 0;
	/**
	 * popupMode cycles 0..3 every 1500 ms in tickPopup to choose the status line; popupTime is
	 * when it last changed.
	 */
	long popupTime;
	/**
	 * Requests a repaint of the status strip below the field without a full redraw.
	 */
	boolean popupDirty;
	/**
	 * Bonus-round countdown; its duration comes from the third config field in seconds.
	 */
	SlideSprite timer;

	// Game score and status
	int score;
	/**
	 * Points of a face slot held until the question ends; endGame adds them if lives remain.
	 */
	int pendingPoints;
	/**
	 * Doubles as the levelDisplay frame; loadConfig accepts only 0..9, and a value below zero ends
	 * the game.
	 */
	static int lives;
	/**
	 * rollCount is the number of progress lights lit, and rollTarget is where the current roll
	 * stops; rollPending advances one step per tick until they match.
	 */
	int rollCount = 0;
	int rollTarget = 0;
	/**
	 * Remaining ticks of the scrolling message, two per column of travel; while it is above zero
	 * the status line and launching are blocked.
	 */
	int messageTicks = 0;
	// Result screen animation state
	int tickCount = 0;
	long lastTick = 0L;
	/**
	 * Milliseconds between steps of the result-screen light show driven by tickCount and lastTick.
	 */
	long tickInterval = 300L;
	/**
	 * When the score was submitted or the retry was chosen; handleInput waits five seconds from it
	 * before reading the network status.
	 */
	long startTime;

	// Scrolling message
	String message;

	// Prize for each score threshold
	static Vector levels = new Vector();
	// Score thresholds
	static Vector levelThresholds = new Vector();
	/**
	 * Next schedule entry to assign; applySchedule takes ten per call and wraps to 0 at the end.
	 */
	static int scheduleIndex = 0;
	// Points shown on each slot (multiples of 5)
	static Vector schedulePoints = new Vector();
	// Whether each slot shows a face that leads to a choice
	static Vector scheduleFlags = new Vector();
	/**
	 * Next sequence entry used by launchBall, wrapping to 0 after the last.
	 */
	static int sequenceIndex = 0;
	// Rows of the trajectory table used for each launch
	static Vector sequence = new Vector();
	// Titles of the pending choices
	static Vector levelNames = new Vector();
	// Three option texts per pending choice
	static Vector levelTexts = new Vector();
	// Correct option (1-based) per pending choice
	static Vector levelCounts = new Vector();

	// Choice menu
	static String title;
	/**
	 * Option texts of the current question; indexes 0..2 match the three keys read in
	 * checkChoiceInput.
	 */
	static String[] optionLabels;
	/**
	 * Zero-based correct option, converted from the 1-based digit stored in levelCounts.
	 */
	static int preferredOption;
	/**
	 * Start of the 15 s answer window. Once the question is settled it is moved 15 s back, so
	 * tickChoice ends it one second later, at 16 s.
	 */
	static long choiceStart;
	static boolean choiceDone;
	/**
	 * Options already eliminated, either by a wrong key press or by the timeout reveal.
	 */
	static boolean[] optionChosen;

	// Event history string
	String history = "";
	/**
	 * lastWon and lastPoints choose the result-screen text, and lastPoints is the payout passed to
	 * submitScore.
	 */
	static boolean lastWon = false;
	int lastPoints = 0;
	/**
	 * 45 * 4096 / 100 = 1843, about 0.45: the share of normal velocity kept after a pin or curve
	 * bounce.
	 */
	static final long minSpeed = fixedFromDecimal(45L, 2);
	/**
	 * 2457, about 0.6: the factor applied to reversed velX after a side-wall bounce.
	 */
	static final long maxSpeed = fixedFromDecimal(60L, 2);
	/**
	 * 40, about 0.01: below this |velX|, applyBounce adds a small push.
	 */
	static final long stopSpeed = fixedFromDecimal(1L, 2);

	/**
	 * Ball centre in fixed-point field units; prevX and prevY hold the position from before this
	 * tick so drawBall can clear the old area.
	 */
	long ballX;
	long ballY;
	long prevX;
	long prevY;
	/**
	 * Velocity in field units per tick.
	 */
	long velX;
	long velY;

	/**
	 * Launch values in thousandths. The row is picked by the sequence entry (0..12) and the column
	 * by rollStep plus jitter, clamped to 0..19. For example, 4401 gives velX 4.401 and velY -2.2
	 * units per tick.
	 */
	static final int[][] trajectoryTable = {
			{  2009, 2303, 2600, 2905, 3202, 3528, 3803, 4131, 4401, 4717, 4978, 5277, 5623, 5932, 6208, 6648, 6811, 7117, 7551, 7710 },
			{  1996, 2309, 2605, 2896, 3203, 3478, 3774, 4060, 4411, 4713, 5005, 5261, 5614, 5913, 6187, 6456, 6820, 7080, 7544, 7893 },
			{  2301, 2301, 2598, 2895, 3178, 3515, 3800, 4095, 4410, 4701, 5004, 5295, 5599, 5925, 6202, 6558, 6765, 7091, 7556, 7701 },
			{  1993, 2290, 2596, 2904, 3213, 3495, 3798, 4101, 4403, 4705, 5010, 5291, 5602, 5902, 6206, 6477, 6813, 7105, 7553, 7699 },
			{  2010, 2293, 2601, 2893, 3208, 3506, 3811, 4099, 4394, 4695, 4992, 5300, 5600, 5909, 6211, 6499, 6806, 7096, 7585, 7692 },
			{  1981, 2302, 2599, 2910, 3204, 3505, 3805, 4102, 4406, 4707, 4997, 5306, 5593, 5895, 6204, 6501, 6802, 7089, 7566, 7705 },
			{  1984, 2284, 2583, 2906, 3200, 3493, 3793, 4098, 4398, 4710, 5003, 5310, 5595, 5901, 6189, 6481, 6809, 7109, 7571, 7706 },
			{  2067, 2341, 2608, 2914, 3193, 3492, 3778, 4092, 4399, 4684, 5006, 5312, 5601, 5904, 6203, 6496, 6783, 7104, 7560, 7704 },
			{  2040, 2324, 2597, 2951, 3171, 3491, 3806, 4071, 4390, 4703, 4999, 5305, 5597, 5911, 6197, 6492, 6801, 7097, 7563, 7703 },
			{  2026, 2373, 2625, 2822, 3167, 3499, 3807, 4148, 4413, 4672, 5014, 5307, 5560, 5897, 6179, 6494, 6785, 7111, 7558, 7790 },
			{  2000, 2300, 2604, 2885, 3170, 3450, 3737, 4010, 4319, 4552, 4849, 5019, 5186, 5534, 5821, 6074, 6283, 6621, 6853, 7133 },
			{  2170, 2425, 2752, 2911, 3500, 3632, 3821, 4070, 4372, 4736, 4988, 5308, 5590, 5907, 6201, 6502, 6800, 7077, 7565, 7711 },
			{  2064, 2407, 2609, 2908, 3197, 3498, 3802, 4094, 4407, 4692, 5009, 5304, 5592, 5890, 6210, 6545, 6798, 7107, 7291, 7666 },
	};

	// Peg properties
	int pegCount;
	/**
	 * Right edges of lanes 0..8, 15 units apart from 19; a ball past 139 falls into lane 9.
	 * collidePin also uses them as divider posts on the drain line.
	 */
	long[] rowPositions;
	long[] obstacleXs;
	long[] obstacleYs;
	/**
	 * Centres of the three spin targets; the index selects the reward in finishSpin.
	 */
	long[] flipperXs;
	long[] flipperYs;

	// Collision thresholds (fixed-point)
	static int rotateSpeed = 35;
	/**
	 * rotateSpeed is the rise per launch tick in whole units; bounceSpeed is the degrees added per
	 * tick along the launch arc.
	 */
	static int bounceSpeed = 18;
	/**
	 * 4.0 units; every contact distance below adds the ball radius to the object's own reach.
	 */
	static final long ballRadiusFixed = fixedFromDecimal(40L, 1);
	static final long pegReachFixed = toFixed(2L);
	static final long flipperReachFixed = toFixed(7L);
	static final long bumperReachFixed = toFixed(3L);

	// Field boundaries (fixed-point)
	static final long bumperXFixed = toFixed(95L);
	/**
	 * Centre (95, 80) and radius 59 of the curved upper-right wall; collideBumper ignores the ball
	 * left of topFixed (X 135).
	 */
	static final long bumperYFixed = toFixed(80L);
	static final long bumperRadiusFixed = toFixed(59L);
	static final long topFixed = toFixed(135L);
	/**
	 * Inner X limits of the two side walls used by collideLeftWall and collideRightWall.
	 */
	static final long wallPadFixed = toFixed(4L);
	static final long rightWallFixed = toFixed(152L);
	/**
	 * Centre of the launch arc, with bottomYFixed as its Y; the arc radius is flipperYFixed minus
	 * the ball radius, 71 units.
	 */
	static final long centerXFixed = toFixed(84L);
	static final long bottomYFixed = toFixed(79L);
	static final long flipperYFixed = toFixed(75L);
	/**
	 * Launch start: X 158 and Y 179 units, right of the right wall at 152.
	 */
	static long rangeMin = rightWallFixed + ballRadiusFixed + toFixed(2L);
	static long rangeMax = toFixed(190L) - ballRadiusFixed - toFixed(7L);
	/**
	 * Crossing Y 155 assigns a lane; floorYFixed (178) is the base of the lane stacks.
	 */
	static final long drainYFixed = toFixed(155L);
	static final long floorYFixed = toFixed(178L);

	// Screen layout
	static final int fullWidthFixed = 1412;
	/**
	 * Field-to-pixel scales of 1412/1000 and 1411/1000, so field X 100 maps to pixel 3 + 141 =
	 * 144.
	 */
	static final int fullHeightFixed = 1411;
	static final int fixedScale = 1000;
	static final int marginLeft = 3;
	static final int marginTop = 3;
	static final int offsetX = 0;
	static final int offsetY = 0;
	static final int ballRadius = 7;
	static final int launchSpeed = 200;
	static final int boardColor = 0xFD;

	static final int pegSpacing = 13;
	/**
	 * Horizontal pitch in pixels between the ten slot, counter and indicator sprites.
	 */
	static final int pegStep = 21;
	static final int pegGap = 2;

	static final int slotX = 12;
	static final int slotY = 211;
	static final int counterX = 11;
	static final int counterY = 197;
	static final int counterWidth = 11;
	static final int counterHeight = 11;
	static final int indicatorX = 10;
	static final int indicatorY = 193;
	static final int indicatorWidth = 17;
	static final int indicatorHeight = 18;

	static final int ladderX = 223;
	/**
	 * Ladder steps run upward from Y 253 in 4-pixel steps; the last of the 32 entries is the
	 * separate exit sprite.
	 */
	static final int ladderTopY = 253;
	static final int ladderWidth = 6;
	static final int ladderHeight = 3;
	static final int ladderStep = 4;
	static final int ladderCount = 32;
	static final int exitX = 221;
	static final int exitY = 127;
	static final int exitWidth = 10;
	static final int exitHeight = 5;

	/**
	 * Position and size of levelDisplay, whose frame shows the lives.
	 */
	static final int scoreX = 112;
	static final int scoreY = 20;
	static final int scoreWidth = 9;
	static final int scoreHeight = 10;
	static final int progressX = 6;
	static final int progressY = 113;
	static final int progressHeight = 22;
	static final int timerX = 199;
	static final int timerY = 14;
	static final int timerWidth = 25;
	static final int timerHeight = 25;

	static final int menuX = 10;
	static final int menuY = 10;
	static final int menuWidth = 220;
	static final int menuHeight = 130;
	/**
	 * Option rows start at Y 150 and are 30 pixels high, below the 130-pixel question box.
	 */
	static final int menuRowY = 150;
	static final int menuRowHeight = 30;
	static final int messageOffsetX = 1;
	static final int messageOffsetY = 1;

	// Colors
	static final int backgroundColor = 0x3E0F01;
	static final int dialogColor = 0xA04020;

	// Sine table in fixed-point (0..90 degrees, 3-deg steps, index = deg/3)
	static final long[] sineTable = {
		fixedFromDecimal(0L, 4),
		fixedFromDecimal(339L, 4),
		fixedFromDecimal(1045L, 4),
		fixedFromDecimal(1564L, 4),
		fixedFromDecimal(2079L, 4),
		fixedFromDecimal(2588L, 4),
		fixedFromDecimal(3090L, 4),
		fixedFromDecimal(3584L, 4),
		fixedFromDecimal(4067L, 4),
		fixedFromDecimal(4540L, 4),
		fixedFromDecimal(5000L, 4),
		fixedFromDecimal(5446L, 4),
		fixedFromDecimal(5878L, 4),
		fixedFromDecimal(6293L, 4),
		fixedFromDecimal(6691L, 4),
		fixedFromDecimal(7071L, 4),
		fixedFromDecimal(7431L, 4),
		fixedFromDecimal(7771L, 4),
		fixedFromDecimal(8090L, 4),
		fixedFromDecimal(8387L, 4),
		fixedFromDecimal(8660L, 4),
		fixedFromDecimal(8910L, 4),
		fixedFromDecimal(9135L, 4),
		fixedFromDecimal(9336L, 4),
		fixedFromDecimal(9511L, 4),
		fixedFromDecimal(9659L, 4),
		fixedFromDecimal(9781L, 4),
		fixedFromDecimal(9877L, 4),
		fixedFromDecimal(9945L, 4),
		fixedFromDecimal(9986L, 4),
		toFixed(1L)
	};

	/**
	 * Stores the canvas size; initialize must run before reset, update or paint.
	 */
	public PinballGame(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Builds the geometry and sprites once. Children are added to the scene in draw order: lane
	 * stacks, lives display, slots with indicators, ladder, then progress lights.
	 */
	final void initialize() {
		initArrays();

		// Lane boundaries at the bottom of the board
		pegCount = 9;
		rowPositions = new long[pegCount];
		rowPositions[0] = toFixed(19L);
		rowPositions[1] = toFixed(34L);
		rowPositions[2] = toFixed(49L);
		rowPositions[3] = toFixed(64L);
		rowPositions[4] = toFixed(79L);
		rowPositions[5] = toFixed(94L);
		rowPositions[6] = toFixed(109L);
		rowPositions[7] = toFixed(124L);
		rowPositions[8] = toFixed(139L);

		// Obstacle pins, coordinates given in tenths
		obstacleXs = new long[56];
		obstacleYs = new long[56];
		// For example, 490 + 150 * i puts the first row's pins at X 49.0, 64.0 … 109.0, all at Y
		// 38.0.
		for (int i = 0; i < 5; i++) { obstacleXs[i] = fixedFromDecimal((long) (490 + i * 150), 1); obstacleYs[i] = fixedFromDecimal(380L, 1); }
		for (int i = 0; i < 8; i++) { obstacleXs[5 + i] = fixedFromDecimal((long) (270 + i * 150), 1); obstacleYs[5 + i] = fixedFromDecimal(510L, 1); }
		for (int i = 0; i < 3; i++) { obstacleXs[13 + i] = fixedFromDecimal((long) (190 + i * 600), 1); obstacleYs[13 + i] = fixedFromDecimal(650L, 1); }
		obstacleXs[16] = fixedFromDecimal(425L, 1); obstacleYs[16] = fixedFromDecimal(735L, 1);
		obstacleXs[17] = fixedFromDecimal(565L, 1); obstacleYs[17] = fixedFromDecimal(735L, 1);
		obstacleXs[18] = fixedFromDecimal(1025L, 1); obstacleYs[18] = fixedFromDecimal(735L, 1);
		obstacleXs[19] = fixedFromDecimal(1165L, 1); obstacleYs[19] = fixedFromDecimal(735L, 1);
		obstacleXs[20] = fixedFromDecimal(275L, 1); obstacleYs[20] = fixedFromDecimal(795L, 1);
		obstacleXs[21] = fixedFromDecimal(725L, 1); obstacleYs[21] = fixedFromDecimal(795L, 1);
		obstacleXs[22] = fixedFromDecimal(875L, 1); obstacleYs[22] = fixedFromDecimal(795L, 1);
		obstacleXs[23] = fixedFromDecimal(1325L, 1); obstacleYs[23] = fixedFromDecimal(795L, 1);
		for (int i = 0; i < 3; i++) { obstacleXs[24 + i] = fixedFromDecimal((long) (195 + i * 150), 1); obstacleYs[24 + i] = fixedFromDecimal(925L, 1); }
		for (int i = 0; i < 3; i++) { obstacleXs[27 + i] = fixedFromDecimal((long) (1095 + i * 150), 1); obstacleYs[27 + i] = fixedFromDecimal(925L, 1); }
		for (int i = 0; i < 3; i++) { obstacleXs[30 + i] = fixedFromDecimal((long) (275 + i * 150), 1); obstacleYs[30 + i] = fixedFromDecimal(1065L, 1); }
		obstacleXs[33] = fixedFromDecimal(725L, 1); obstacleYs[33] = fixedFromDecimal(985L, 1);
		obstacleXs[34] = fixedFromDecimal(865L, 1); obstacleYs[34] = fixedFromDecimal(985L, 1);
		for (int i = 0; i < 3; i++) { obstacleXs[35 + i] = fixedFromDecimal((long) (1025 + i * 150), 1); obstacleYs[35 + i] = fixedFromDecimal(1065L, 1); }
		for (int i = 0; i < 4; i++) { obstacleXs[38 + i] = fixedFromDecimal((long) (195 + i * 150), 1); obstacleYs[38 + i] = fixedFromDecimal(1205L, 1); }
		for (int i = 0; i < 4; i++) { obstacleXs[42 + i] = fixedFromDecimal((long) (945 + i * 150), 1); obstacleYs[42 + i] = fixedFromDecimal(1205L, 1); }
		for (int i = 0; i < 8; i++) { obstacleXs[46 + i] = fixedFromDecimal((long) (275 + i * 150), 1); obstacleYs[46 + i] = fixedFromDecimal(1345L, 1); }
		obstacleXs[54] = toFixed(37L); obstacleYs[54] = fixedFromDecimal(325L, 1);
		obstacleXs[55] = toFixed(135L); obstacleYs[55] = toFixed(35L);

		// Spin targets
		flipperXs = new long[3];
		flipperYs = new long[3];
		flipperXs[0] = toFixed(49L);
		flipperYs[0] = toFixed(77L);
		flipperXs[1] = toFixed(110L);
		flipperYs[1] = toFixed(77L);
		flipperXs[2] = toFixed(79L);
		flipperYs[2] = toFixed(103L);

		scene = new SpriteLayer(GameMain.getImage(9), offsetX, offsetY);

		slots = new FrameSprite[10];
		counters = new FrameSprite[10];
		indicators = new FrameSprite[10];
		progressLights = new FrameSprite[11];

		// One stack per lane: pegCount + 1 = 10, matching the ten values targetIndex can take.
		balls = new TileRow[10];
		for (int i = 0; i < 10; i++) {
			balls[i] = new TileRow(7, this);
		}
		// Progress lights: frame 0 = off, frame 1 = on
		Image[][] letterFrames = new Image[11][2];
		for (int i = 0; i < 11; i++) {
			letterFrames[i][0] = null;
			// Frame 0 has no image, so an unlit progress light shows nothing over the scene.
			letterFrames[i][1] = GameMain.frameSetA[i];
			progressLights[i] = new FrameSprite(progressX + GameMain.charOffsets[i], progressY,
					GameMain.frameWidths[i], progressHeight, letterFrames[i], 0);
		}
		// Initialize slots, counters and indicators
		for (int i = 0; i < 10; i++) {
			// Image 2 is cut into nine frames: faces 0..6 and the plain frame 8 set by
			// applySchedule.
			slots[i] = new FrameSprite(slotX + pegStep * i, slotY,
					GameMain.getImage(2).getWidth() / 9, GameMain.getImage(2).getHeight(),
					GameMain.frameSetB, 0);
			counters[i] = new FrameSprite(counterX + pegStep * i + pegGap, counterY,
					counterWidth, counterHeight, GameMain.getImage(3), 0);
			indicators[i] = new FrameSprite(indicatorX + pegStep * i, indicatorY,
					indicatorWidth, indicatorHeight, GameMain.frameSetC, 0);
		}
		// Ladder steps, the last one is the exit sprite
		ladder = new FrameSprite[ladderCount];
		for (int i = 0; i < ladderCount - 1; i++) {
			ladder[i] = new FrameSprite(ladderX, ladderTopY - ladderStep * i,
					ladderWidth, ladderHeight, GameMain.getImage(5), 0);
		}
		ladder[ladderCount - 1] = new FrameSprite(exitX, exitY,
				exitWidth, exitHeight, GameMain.getImage(6), 0);

		levelDisplay = new FrameSprite(scoreX, scoreY, scoreWidth, scoreHeight,
				GameMain.getImage(0), 0, 1);

		// Set planes
		for (int i = 0; i < pegCount + 1; i++)
			scene.addChild(balls[i]);

		scene.addChild(levelDisplay);
		for (int i = 0; i < slots.length; i++) {
			scene.addChild(slots[i]);
			scene.addChild(indicators[i]);
			indicators[i].overlay = counters[i]; // Link counter to indicator
		}
		for (int i = 0; i < ladder.length; i++)
			scene.addChild(ladder[i]);

		for (int i = 0; i < progressLights.length; i++)
			scene.addChild(progressLights[i]);

		// Seeded from the clock, so slot faces, launch jitter and dice rolls differ between runs.
		random = new Random(System.currentTimeMillis());
		timer = new SlideSprite(timerX, timerY, timerWidth, timerHeight, 0L);
	}

	/**
	 * Gives the ten slots the next ten schedule entries and refreshes the lives display. Points
	 * become counter frames as points / 5 - 1: 5 gives frame 0, 95 gives 18, and 0 gives -1 with
	 * the indicator off. collidePeg reverses this with (frame + 1) * 5. Face entries get a random
	 * face 0..6, which later opens a question.
	 */
	private void applySchedule() {
		levelDisplay.frameIndex = lives;

		for (int i = 0; i < slots.length; i++) {
			int points = ((Integer) schedulePoints.elementAt(scheduleIndex)).intValue();
			int slotIdx = points / 5 - 1;
			counters[i].frameIndex = slotIdx;
			boolean special = ((Boolean) scheduleFlags.elementAt(scheduleIndex)).booleanValue();
			if (special) {
				// Random face (0-6)
				slots[i].frameIndex = Math.abs(random.nextInt()) % 7;
			} else {
				// Plain slot (frame 8)
				slots[i].frameIndex = 8;
			}
			// Indicator lit when the slot is worth points
			indicators[i].frameIndex = (slotIdx >= 0) ? 1 : 0;
			// Progress scheduleIndex sequentially, wrapping around
			scheduleIndex++;
			if (scheduleIndex >= schedulePoints.size()) {
				scheduleIndex = 0;
			}
		}
	}

	/**
	 * Reads the table row at the ladder position with a jitter of -2..2, since nextInt() % 3 keeps
	 * the sign. Example: rollStep 18 with jitter 2 gives 20, clamped to column 19.
	 */
	private int trajectoryOffset(int point) {
		// Add a -2..2 jitter to rollStep
		int jitter = random.nextInt() % 3;
		int adjustedStep = rollStep + jitter;
		// Clamp to valid range to prevent out-of-bounds when at edges
		if (adjustedStep < 0) adjustedStep = 0;
		if (adjustedStep > 19) adjustedStep = 19;
		return trajectoryTable[point][adjustedStep];
	}

	/**
	 * Places the ball at the launch start and sets the flight velocity from the next sequence row.
	 * This velocity takes effect only after animateLaunch finishes the rise and the arc. Clearing
	 * canRoll stops stepLadder, freezing the ladder position that was used.
	 */
	private void launchBall() {
		animating = false;
		skipDraw = true;

		ballX = rangeMin;
		ballY = rangeMax;

		// Sequence entries are 0..12 and select the table row; the index wraps after the last
		// entry.
		int point = ((Integer) sequence.elementAt(sequenceIndex)).intValue();
		int offset = trajectoryOffset(point);
		sequenceIndex++;
		if (sequenceIndex >= sequence.size())
			sequenceIndex = 0;

		// Table value in thousandths: velX = +offset, velY = -offset/2
		velX = Math.abs(fixedFromDecimal((long) offset, 3));
		velY = -Math.abs(fixedFromDecimal((long) (offset / 2), 3));

		canRoll = false;
		launching = true;

		GameMain.getSound(0).play();
	}

	/**
	 * Reads alternating key and value numbers from s, starting at i, into keys and values. Any
	 * non-digit ends a number and switches between the two lists, and '|' returns the index after
	 * it. Example: "100/5^200/10|" yields keys 100, 200 and values 5, 10. A key starting with the
	 * digit 0 stops the scan at that digit, and then, as at the end of the string, a zero value is
	 * appended.
	 */
	private static int parseNumbers(String s, int i, Vector keys, Vector values) {
		int num = 0;
		boolean isKey = true;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				if (isKey && num == 0 && c == '0') {
					break;
				}
				num = num * 10 + (c - '0');
			} else {
				if (isKey) {
					keys.addElement(new Integer(num));
				} else {
					values.addElement(new Integer(num));
				}
				isKey = isKey ? false : true;
				num = 0;
				if (c == '|') {
					return i + 1;
				}
			}
			i++;
		}
		values.addElement(new Integer(num));
		return i;
	}

	/**
	 * Parses the config from queue 1 field by field. A field out of range sets invalid but parsing
	 * continues; any exception, such as reading past the end of the string, also sets it. The
	 * question block is passed on to queue 2 for loadLevels. A missing buffer shows the error and
	 * returns before loadLevels.
	 */
	private void loadConfig() {
		boolean invalid = false;

		try {
			String buffer;
			int i = 0;

			// Format: "points|lives|timerSeconds|thresholds/prizes|choices|diceSides|points^points...|sequence"
			if ((buffer = NetworkTask.pollQueue(1)) == null) {
				showLoadError();
				return;
			}

			int num = 0;
			while (buffer.charAt(i) != '|') {
				num = num * 10 + (buffer.charAt(i) - '0');
				i++;
			}
			pointsPerStep = num;
			if (num < 0)
				invalid = true;
			i++;

			num = 0;
			while (buffer.charAt(i) != '|') {
				num = num * 10 + (buffer.charAt(i) - '0');
				i++;
			}
			// Values outside 0..9 mark the config invalid; the value also becomes the levelDisplay
			// frame in applySchedule.
			lives = num;
			if (num < 0 || num > 9)
				invalid = true;
			i++;

			int seconds = 0;
			while (buffer.charAt(i) != '|') {
				seconds = seconds * 10 + (buffer.charAt(i) - '0');
				i++;
			}
			// Seconds become the timer duration in milliseconds, for example 30 gives 30000.
			timer.duration = seconds * 1000L;
			i++;
			if (seconds < 0)
				invalid = true;

			// Score thresholds and their prizes
			i = parseNumbers(buffer, i, levelThresholds, levels);

			// The question block is copied up to the next '|' and queued unchanged for loadLevels.
			int end = buffer.indexOf('|', i);
			String choiceData = buffer.substring(i, end);
			NetworkTask.addToQueue(2, choiceData);
			i = end + 1;

			num = 0;
			while (buffer.charAt(i) != '|') {
				num = num * 10 + (buffer.charAt(i) - '0');
				i++;
			}
			if (num < 0)
				invalid = true;
			// Each rollDice call then advances 1..diceSides steps.
			diceSides = num;
			i++;

			// Slot schedule
			num = 0;
			char c;
			boolean special = false;
			// Entries are separated by '^' and the list ends at '|'. A 'q' anywhere in an entry
			// makes it a face slot, and other non-digits are ignored. Example: "10^q5^0|" gives
			// points 10, 5, 0 with flags false, true, false. Points must be multiples of 5 from 0
			// to 95.
			while (true) {
				c = buffer.charAt(i);
				if (c == 'q') {
					special = true;
				} else if (c == '^' || c == '|') {
					if (special) {
						scheduleFlags.addElement(new Boolean(true));
					} else {
						scheduleFlags.addElement(new Boolean(false));
					}
					if (num < 0 || num > 95 || num % 5 != 0)
						invalid = true;
					schedulePoints.addElement(new Integer(num));
					num = 0;
					special = false;
					if (c == '|') {
						i++;
						break;
					}
				} else if (c >= '0' && c <= '9') {
					num = num * 10 + (c - '0');
				}
				i++;
			}
			// One character per launch: digits give rows 0..9, and t, n and c give rows 10..12;
			// other characters are skipped. The list runs to the next '|' or to the end.
			while (i < buffer.length() && (c = buffer.charAt(i)) != '|') {
				if (c >= '0' && c <= '9') sequence.addElement(new Integer(c - '0'));
				if (c == 't') sequence.addElement(new Integer(10));
				if (c == 'n') sequence.addElement(new Integer(11));
				if (c == 'c') sequence.addElement(new Integer(12));
				i++;
			}
		} catch (Exception e) {
			invalid = true;
		}

		// An invalid config still goes on to loadLevels; the state 6 set by showLoadError makes
		// reset stop before play starts.
		if (invalid == true)
			showLoadError();

		if (!loadLevels())
			showLoadError();
		else
			applySchedule();
	}

	/**
	 * Pulls the question block from queue 2 and appends, per record, a title, three option texts
	 * and a 1-based answer digit. Each record starts with digits that are skipped plus one
	 * separator, and each text ends at '^'. After the answer digit the loop steps two characters
	 * to the next record, and a record starting "00" ends the block. Returns false only when the
	 * queue is empty, which nextLevel uses to request more questions.
	 */
	private boolean loadLevels() {
		try {
			String buffer;

			if ((buffer = NetworkTask.pollQueue(2)) == null)
				return false;

			for (int i = 0; i < buffer.length(); i++, i++) {
				char c;
				if ((c = buffer.charAt(i)) == '0') {
					i++;
					if ((c = buffer.charAt(i)) == '0')
						return true;
				}

				while (c >= '0' && c <= '9')
					c = buffer.charAt(++i);

				String text;
				int j = ++i;
				while ((c = buffer.charAt(i)) != '^')
					i++;
				text = buffer.substring(j, i);
				levelNames.addElement(text);

				i++;

				for (int k = 0; k < 3; k++) {
					j = i;
					while ((c = buffer.charAt(i)) != '^')
						i++;
					text = buffer.substring(j, i);
					levelTexts.addElement(text);
					i++;
				}

				int answer = buffer.charAt(i) - '0';
				levelCounts.addElement(new Integer(answer));

			}
		} catch (Exception e) {
			showLoadError();
		}

		return true;
	}

	/**
	 * In state 6, update returns at once and no launch can start.
	 */
	private void showLoadError() {
		state = 6;
		GameCanvas.showDialog(GameCanvas.buildMessage(530), GameMain.getTextLine(GameMain.TXT_EXIT_KEY),
				GameMain.getTextLine(GameMain.TXT_RETRY_KEY), false, 0, dialogColor);
	}

	/**
	 * Returns every game value to its start, empties the config vectors and reloads them from the
	 * queues. The game stays in state 6 if loading failed; otherwise play begins in state 0.
	 * prevX/prevY copy the current position so the next ball redraw starts there.
	 */
	final void reset() {
		animating = false;
		history = "";
		state = -1;
		sequenceIndex = 0;
		scheduleIndex = 0;
		score = 0;
		rollCount = 0;
		rollTarget = 0;
		needsRedraw = true;
		canRoll = true;
		rollingUp = true;
		rollStep = 0;
		bonusRound = false;
		bonusActive = false;
		dropPending = false;
		spinIndex = -1;
		spinFrames = 0;
		targetIndex = -1;
		choiceMode = -1;
		bonusCount = 0;
		lastPoints = 0;
		lastWon = false;
		popupTime = 0L;
		tickCount = 0;
		messageTicks = -1;

		prevX = ballX;
		prevY = ballY;

		schedulePoints.removeAllElements();
		scheduleFlags.removeAllElements();
		levels.removeAllElements();
		levelThresholds.removeAllElements();
		sequence.removeAllElements();
		levelTexts.removeAllElements();
		levelNames.removeAllElements();
		levelCounts.removeAllElements();
		for (int i = 0; i < balls.length; i++) {
			balls[i].count = 0;
		}
		for (int i = 0; i < progressLights.length; i++) {
			progressLights[i].frameIndex = 0;
		}
		for (int i = 0; i < ladder.length; i++) {
			ladder[i].frameIndex = 0;
		}

		updateSoftkeys();
		loadConfig();
		if (state == 6)
			return;
		state = 0;
	}

	// Helper: fixed-point to screen pixel X
	private int ballScreenX() {
		// Truncates to whole units, scales, then adds the margin: 50.7 units gives 50, then 70
		// pixels, then 73.
		return offsetX + marginLeft + fixedToInt(ballX) * fullWidthFixed / fixedScale;
	}

	// Helper: fixed-point to screen pixel Y
	private int ballScreenY() {
		return offsetY + marginTop + fixedToInt(ballY) * fullHeightFixed / fixedScale;
	}

	// Helper: fixed-point to previous screen pixel X
	private int prevScreenX() {
		return offsetX + marginLeft + fixedToInt(prevX) * fullWidthFixed / fixedScale;
	}

	// Helper: fixed-point to previous screen pixel Y
	private int prevScreenY() {
		return offsetY + marginTop + fixedToInt(prevY) * fullHeightFixed / fixedScale;
	}

	// Skips one ball redraw right after a launch
	private boolean skipDraw = false;

	/**
	 * Redraws the scene in a clipped span from the previous to the current ball position with a
	 * margin of ballRadius + 2 pixels, clearing the old ball image; drawLauncher then draws the
	 * sprite at the new position.
	 */
	private void drawBall(Graphics g) {
		if (skipDraw) {
			skipDraw = false;
			return;
		}
		scene.drawClipped(g, prevScreenX(), prevScreenY(),
				ballScreenX(), ballScreenY(), ballRadius + 2);
	}

	/** Draw launcher sprite centered on ball position */
	private void drawLauncher(Graphics g) {
		// Top-left corner that centres the sprite on the ball; variant 1 shows during ticks 6..9
		// of a spin hold.
		int bx = ballScreenX() - ballRadius;
		int by = ballScreenY() - ballRadius;
		if (spinIndex != -1 && spinFrames != 10 && spinFrames > 5) {
			drawSprite(g, bx, by, 1);
		} else {
			drawSprite(g, bx, by, 0);
		}
	}

	/**
	 * Offset that centres inner within outer, for example 20 in 30 gives 5; it is negative when
	 * inner is larger.
	 */
	private static int centerOffset(int inner, int outer) {
		if (outer == inner) {
			return 0;
		}
		return (outer - inner) / 2;
	}

	/**
	 * Fills the strip below field image 9 with the background colour, clearing the status and
	 * message text.
	 */
	private void drawBackground(Graphics g) {
		// Clear the area below the play field
		g.setColor(backgroundColor);
		g.fillRect(0,
				GameMain.getImage(9).getHeight() + offsetY,
				width, height - (GameMain.getImage(9).getHeight() + offsetY));
	}

	/**
	 * Scrolls message from right to left, one column per two ticks, as shift counts down from
	 * columns + length. With 20 columns and 10 characters: shift 30..21 reveals the head from the
	 * right edge, shift 20..10 moves the whole text from column 10 to column 0, and below 10 only
	 * the tail stays at the left.
	 */
	private void drawMessage(Graphics g) {
		int shift = messageTicks / 2;
		int textY = GameMain.getImage(9).getHeight() + offsetY + messageOffsetX;

		int length = message.length();
		int columns = width / GameMain.font.charWidth;

		if (shift > columns) {
			int visible = message.length() - (shift - columns);
			String head = message.substring(0, visible);
			GameMain.font.drawText(g, (columns - visible) * GameMain.font.charWidth, textY, head);
		} else if (shift >= length) {
			GameMain.font.drawText(g, (shift - length) * GameMain.font.charWidth, textY, message);
		} else {
			String tail = message.substring(length - shift, length);
			GameMain.font.drawText(g, width % GameMain.font.charWidth, textY, tail);
		}
	}

	// Sprite rendering method
	public final void drawSprite(Graphics g, int x, int y, int variant) {
		// Picks one of four equal frames of image 8: frames 0 and 1 outside the active bonus
		// round, frames 2 and 3 during it, with variant choosing the second of each pair.
		int frameWidth = GameMain.getImage(8).getWidth() / 4;
		int frameHeight = GameMain.getImage(8).getHeight();
		int sourceX;

		// Select the frame from bonus state and variant
		if (!bonusActive && variant == 0) {
			sourceX = 0;
		} else if (!bonusActive) {
			sourceX = frameWidth;
		} else if (variant == 0) {
			sourceX = frameWidth * 2;
		} else {
			sourceX = frameWidth * 3;
		}

		GameMain.drawFrame(g, GameMain.getImage(8),
				sourceX, 0,
				frameWidth, frameHeight,
				x, y);
	}

	/**
	 * A full redraw happens only when needsRedraw is set. Otherwise only the status strip, the
	 * moving ball, the dropping lane, the slots and the single ladder step that changed are
	 * repainted. State 5 draws nothing, and the question screen replaces the whole field while
	 * choiceMode is above -1.
	 */
	public final void paint(Graphics g) {
		if (state == 5)
			return;

		if (choiceMode > -1) {
			if (needsRedraw) {
				drawChoiceMenu(g);
			}
			needsRedraw = false;
			return;
		}

		if (needsRedraw) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, width, height);
			scene.draw(g);
			drawBackground(g);
		}

		// The scrolling message takes priority over the status line. Modes 0..3 show the score,
		// the current prize, the next prize and the next threshold; each prize includes
		// pointsPerStep per multiplier. From the top threshold on there is no next one, so modes 2
		// and 3 show as 0 and 1.
		if (popupDirty || needsRedraw) {
			popupDirty = false;

			if (messageTicks > 0) {
				drawBackground(g);
				drawMessage(g);
			} else {
				String message = null;
				// -1 below the first threshold, where mode 1 shows only the multiplier total.
				int index = levelIndexFor(score);
				switch (index < levelThresholds.size() - 1 ? popupMode : popupMode % 2) {
				case 0:
					message = GameMain.getTextLine(GameMain.TXT_SCORE) + score;
					break;
				case 1:
					message = GameMain.getTextLine(GameMain.TXT_PRIZE)
							+ (((index >= 0) ? ((Integer) levels.elementAt(index)).intValue() : 0)
							+ pointsPerStep * bonusCount);
					break;
				case 2:
					message = GameMain.getTextLine(GameMain.TXT_NEXT_PRIZE)
							+ (((Integer) levels.elementAt(index + 1)).intValue()
							+ pointsPerStep * bonusCount);
					break;
				case 3:
					message = GameMain.getTextLine(GameMain.TXT_NEXT_LEVEL_AT) + levelThresholds.elementAt(index + 1) +
							GameMain.getTextLine(GameMain.TXT_POINTS);
					break;
				default:
					break;
				}

				drawBackground(g);
				int textWidth = GameMain.font.measureWidth(message);
				GameMain.font.drawText(g, (width - textWidth) / 2, GameMain.getImage(9).getHeight() + offsetY + messageOffsetY, message);
			}
		}
		needsRedraw = false;

		if (state == 9) {
			return;
		}

		// Incremental drawing runs only outside the cash-out dialog and while no message is
		// scrolling.
		if (state != 2 && messageTicks <= 0) {
			// The ball is drawn only in flight: after a launch, with no roll steps or lane drop
			// pending.
			if (!canRoll && rollCount >= rollTarget && !dropPending) {
				drawBall(g);
				drawLauncher(g);
			}

			if (activeBall > -1) {
				// Clears the lane column from the drain line to the floor, two ball radii wide, so
				// the stack's new state shows.
				scene.drawClipped(g, balls[activeBall].x, fixedToInt(drainYFixed),
						balls[activeBall].x + 2 * fixedToInt(ballRadiusFixed), fixedToInt(floorYFixed),
						fixedToInt(ballRadiusFixed) + 1);

				if (!dropPending)
					activeBall = -1;
			}

			if (dirtyPegs) {
				dirtyPegs = false;

				for (int i = 0; i < slots.length; i++) {
					slots[i].draw(g);
				}
			}

			// Draw level progress
			if (canRoll && rollStep > 0) {
				// Paints only the step changed by the last stepLadder call: the one just lit when
				// climbing, or the one just cleared when descending.
				if (rollingUp) {
					ladder[rollStep - 1].draw(g);
				} else if (rollStep < ladder.length) {
					ladder[rollStep].draw(g);
				}
			}

			if (bonusRound) {
				// Draw timer
				timer.draw(g);
			}
		}
	}

	/**
	 * Index of the highest threshold not above value, or -1 below the first. With thresholds 100,
	 * 200, 300: 50 gives -1, 150 gives 0, and 300 or more gives 2. The scan depends on the
	 * thresholds being in ascending order.
	 */
	private static int levelIndexFor(int value) {
		for (int i = 0; i < levelThresholds.size(); i++) {
			if (value < ((Integer) levelThresholds.elementAt(i)).intValue()) {
				return i - 1;
			}
		}
		return levelThresholds.size() - 1;
	}

	// Method to update softkey text based on current state
	private void updateSoftkeys() {
		// The bottom label changes once a prize exists, that is, once a threshold is passed or a
		// multiplier is held.
		if (levelIndexFor(score) < 0 && bonusCount <= 0) {
			GameCanvas.setLeftLabel(GameMain.getTextLine(GameMain.TXT_LAUNCH));
			GameCanvas.setRightLabel(GameMain.getTextLine(GameMain.TXT_EXIT_KEY));
		} else {
			GameCanvas.setLeftLabel(GameMain.getTextLine(GameMain.TXT_LAUNCH));
			GameCanvas.setRightLabel(GameMain.getTextLine(GameMain.TXT_CLEAR));
		}
	}

	// Input handling
	final void handleInput() {
		// Keys are dispatched by state. The error dialogs 7 and 8 are handled at the end; the rest
		// is handled above in priority order, so a network error during the state-5 wait is shown
		// before any key is read. Each branch returns after consuming only the keys it needs.
		if (state != 7 && state != 8) {
			// A failed charge request during the state-5 wait moves to the error dialog in state
			// 7.
			if (NetworkTask.statusCode > 0 && state == 5) {
				state = 7;
				GameCanvas.showDialog(GameCanvas.buildMessage(NetworkTask.statusCode), GameMain.getTextLine(GameMain.TXT_EXIT_KEY),
						GameMain.getTextLine(GameMain.TXT_RETRY_KEY), false, 0, dialogColor);
				NetworkTask.statusCode = 0;
				return;
			}
			// Result screen: the 131072 key submits score, payout and event history, then waits in
			// state 10.
			if (state == 9) {
				if (GameCanvas.consumeKey(131072)) {
					if (lastPoints > 0) {
						GameCanvas.showDialog(GameMain.getTextLine(GameMain.TXT_SENDING_SCORE),
								"", "", true, 0, dialogColor);
					} else {
						GameCanvas.showDialog(GameMain.getTextLine(GameMain.TXT_SENDING_RESULT),
								"", "", true, 0, dialogColor);
					}
					state = 10;

					startTime = System.currentTimeMillis();
					NetworkTask.requestPending(score, lastPoints, history);

					history = "";

					System.currentTimeMillis();
				}
				return;
			}
			// While waiting after a charge request, play resumes as soon as nextLevel finds a
			// question.
			if (state == 5) {
				if (nextLevel()) {
					GameCanvas.restoreTexts();
					state = 0;
				}
				return;
			}
			// Five seconds after submitting, a status of zero leaves for screen 12; a positive
			// status shows the error dialog in state 8.
			if (state == 10 && NetworkTask.statusCode >= 0 && System.currentTimeMillis() - startTime > 5000L) {
				if (NetworkTask.statusCode <= 0) {
					GameCanvas.restoreTexts();
					GameCanvas.setState(12);
					return;
				}
				GameCanvas.showDialog(GameCanvas.buildMessage(NetworkTask.statusCode), GameMain.getTextLine(GameMain.TXT_EXIT_KEY),
						GameMain.getTextLine(GameMain.TXT_RETRY_KEY), false, 0, dialogColor);
				state = 8;
				return;
			}
			// Cash-out accepted: the payout is the reached prize plus pointsPerStep per
			// multiplier. For example, prize 500 with 2 multipliers of 200 gives 900.
			if (state == 2 && GameCanvas.consumeKey(131072)) {
				GameCanvas.restoreTexts();

				int levelIndex;

				if ((levelIndex = levelIndexFor(score)) >= 0) {
					lastPoints = ((Integer) levels.elementAt(levelIndex)).intValue()
							+ pointsPerStep * bonusCount;
					lastWon = true;
				} else {
					lastPoints = pointsPerStep * bonusCount;
					lastWon = false;
				}
				GameCanvas.setRightLabel("");
				GameCanvas.setLeftLabel(GameMain.getTextLine(GameMain.TXT_OK_KEY));

				state = 9;
				return;
			}
			// Cash-out declined: back to play with a full redraw.
			if (state == 2 && GameCanvas.consumeKey(65536)) {
				state = 0;
				GameCanvas.restoreTexts();
				updateSoftkeys();
				needsRedraw = true;
				return;
			}

			if (choiceMode > -1) {
				checkChoiceInput();
				return;
			}
			// The 65536 key during play opens the cash-out dialog. Once a prize is reached, the
			// key is consumed but ignored while the ball is in play.
			if (state == 0 && GameCanvas.consumeKey(65536)) {
				int prize;

				// Exit menu
				if ((prize = levelIndexFor(score)) < 0)
					prize = 0;
				else {
					if (!canRoll) {
						return;
					}
					prize = ((Integer) levels.elementAt(prize)).intValue();
				}
				if ((prize += pointsPerStep * bonusCount) > 0) {
					GameCanvas.showDialog(GameMain.getTextLine(GameMain.TXT_CASH_OUT) + prize
							+ GameMain.getTextLine(GameMain.TXT_BLING_NOW), GameMain.getTextLine(GameMain.TXT_NO),
							GameMain.getTextLine(GameMain.TXT_YES), false, 0, dialogColor);
				} else {
					GameCanvas.showDialog(GameMain.getTextLine(GameMain.TXT_LEAVE_WITHOUT_PRIZE),
							GameMain.getTextLine(GameMain.TXT_NO), GameMain.getTextLine(GameMain.TXT_YES), false, 0, dialogColor);
				}

				state = 2; // dialog state for pause/exit confirmation

				GameCanvas.setRightLabel(GameMain.getTextLine(GameMain.TXT_NO));
				GameCanvas.setLeftLabel(GameMain.getTextLine(GameMain.TXT_YES));
				return;
			}
			// A launch needs the 131072 or 262144 key, the ball at rest, no spin hold, no roll
			// steps or lane drop pending, no scrolling message, and state 0.
			if (!GameCanvas.consumeKey(131072) && !GameCanvas.consumeKey(262144)
					|| !canRoll || spinIndex > -1 || rollCount < rollTarget || dropPending
					|| messageTicks > 0 || state != 0) {
				return;
			}

			// Launch the ball
			canRoll = false;
			// Runs under the same lock as update, so a tick never sees a half-set launch.
			synchronized (this) {
				updateSoftkeys();
				launchBall();
			}
			return;
		}
		// Error dialogs: 65536 leaves for screen 12 with no payout; 131072 retries, going back to
		// the charge wait from state 7 or the submit wait from state 8.
		if (GameCanvas.consumeKey(65536)) {
			lastPoints = 0;
			GameCanvas.restoreTexts();
			GameCanvas.setState(12);
			return;
		}
		if (GameCanvas.consumeKey(131072)) {
			GameCanvas.restoreTexts();

			GameCanvas.showDialog(GameMain.getTextLine(GameMain.TXT_NEWLINE_PLEASE_WAIT), "", "", true, 0, dialogColor);

			if (state == 7)
				state = 5;
			else {
				startTime = System.currentTimeMillis();
				state = 10;
			}

			NetworkTask.resetState();
		}
	}

	/**
	 * Acts only on leftward motion whose next position overlaps the wall. It sets the ball tangent
	 * to the wall, moves Y by the fraction of the step that fits, and reverses velX scaled by 0.6.
	 * Example: velX -4.0 becomes 16384 * 2457 / 4096 = 9828, about 2.4.
	 */
	private boolean collideLeftWall(long nextX, long nextY) {
		long moveX;
		if ((moveX = ballX - nextX) <= 0L)
			return false;
		if (nextX - ballRadiusFixed >= wallPadFixed)
			return false;

		// Reposition ball tangent to wall and reflect X velocity
		long gap;
		long fraction = Math.abs(fixedDiv(gap = ballX - (wallPadFixed + ballRadiusFixed), moveX));
		ballX = wallPadFixed + ballRadiusFixed;
		long moveY = nextY - ballY;
		ballY += fixedMul(moveY, fraction);
		velX = fixedMul(-velX, maxSpeed);
		return true;
	}

	/**
	 * Mirror of collideLeftWall for rightward motion past rightWallFixed.
	 */
	private boolean collideRightWall(long nextX, long nextY) {
		long moveX;
		if ((moveX = ballX - nextX) >= 0L)
			return false;
		if (nextX + ballRadiusFixed <= rightWallFixed)
			return false;

		long gap;
		long fraction = Math.abs(fixedDiv(gap = rightWallFixed - (ballX + ballRadiusFixed), moveX));
		ballX = rightWallFixed - ballRadiusFixed;
		long moveY = nextY - ballY;
		ballY += fixedMul(moveY, fraction);
		velX = fixedMul(-velX, maxSpeed);
		return true;
	}

	/**
	 * Sets the roll end 1..diceSides steps past rollCount. Any target of 11 or more becomes 12,
	 * which starts the bonus round; inside the bonus round the target is first capped at 10, so
	 * the round never restarts itself. Example: rollCount 9, diceSides 3 and a draw of 2 give 12.
	 */
	private void rollDice() {
		rollTarget = rollCount + Math.abs(random.nextInt()) % diceSides + 1;

		if (bonusRound && rollTarget >= 11) {
			rollTarget = 10;
		}

		if (rollTarget >= 11) {
			rollTarget = 12;
		}
	}

	/**
	 * Advances the roll progress by one step.
	 * Enables rolling when rollTarget is reached; after 12 steps starts the
	 * bonus round and resets progress.
	 */
	private void advanceRoll() {
		if (rollTarget <= rollCount) {
			return;
		}
		rollCount++;
		// Lights 0..10 match steps 1..11; step 12 has no light.
		if (rollCount <= 11) {
			progressLights[rollCount - 1].frameIndex = 1; // lit
		}
		needsRedraw = true;

		// Completing twelve steps clears the lights, rewinds every lane stack's step to 0 and
		// queues a drop; advanceDrop then starts the bonus round.
		if (rollCount >= 12) {
			history = history + 't';
			rollCount = 0;
			rollTarget = 0;

			timer.active = false;
			for (int i = 0; i < balls.length; i++) {
				balls[i].step = 0;
			}

			dropPending = true;
			bonusRound = true;

			bonusActive = false;
			for (int i = 0; i < progressLights.length; i++) {
				progressLights[i].frameIndex = 0; // not lit
			}
			canRoll = true;
			return;
		}
		if (rollCount == rollTarget) {
			canRoll = true;
		}
	}

	/**
	 * Lets roll advancement use one whole update tick per step while a target is outstanding.
	 */
	private boolean rollPending() {
		if (rollTarget <= rollCount) {
			return false;
		}
		advanceRoll();
		return true;
	}

	/**
	 * While a message scrolls outside the bonus round, takes one tick and blocks the rest of
	 * update; when the message ends, the status line restarts at mode 0. Otherwise it advances the
	 * status mode every 1500 ms and lets update continue.
	 */
	private boolean tickPopup(long now) {
		if (messageTicks > 0 && !bonusRound) {
			messageTicks--;
			if (messageTicks == 0) {
				popupMode = 0;
				popupTime = now;
			}
			popupDirty = true;
			return true;
		}
		if (now - popupTime > 1500L) {
			popupDirty = true;
			popupTime = now;
			popupMode++;
			if (popupMode > 3)
				popupMode = 0;
		}
		return false;
	}

	/**
	 * While a question is open, blocks all other updates and forces a redraw every blinkInterval.
	 * At 15 s, the player loses 2 lives minus the options already eliminated, so a player who
	 * eliminated none loses 2. If lives remain, the correct option is revealed and endGame runs at
	 * 16 s.
	 */
	private boolean tickChoice() {
		if (choiceMode >= 0) {
			long now = System.currentTimeMillis();
			long elapsed = now - choiceStart;

			if (now - lastBlinkTime > blinkInterval) {
				lastBlinkTime = now;
				needsRedraw = true;
			}

			if (choiceDone) {
				if (elapsed >= 16000L)
					endGame();
			} else if (elapsed >= 15000L) {
				// Time is up: lose lives for the options not yet eliminated
				needsRedraw = true;
				int eliminated = 0;
				for (int i = 0; i < 3; i++) {
					if (optionChosen[i]) { eliminated++; }
				}
				lives -= 2 - eliminated;
				if (lives < 0) {
					endGame();
				} else {
					choiceDone = true;
					for (int i = 0; i < 3; i++) {
						if (i != preferredOption)
							optionChosen[i] = true;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Advances only the first lane stack whose step is not negative, one lane per tick, and
	 * records it in activeBall for paint. When none is left the drop ends. Outside the bonus round
	 * the slots get the next schedule; a bonus round just starting gets plain slots and starts its
	 * timer; a bonus round whose timer has run out ends here.
	 */
	private boolean advanceDrop() {
		if (dropPending) {
			boolean moving = false;
			for (int i = 0; i < balls.length; i++) {
				if (balls[i].step >= 0) {
					balls[i].advance();
					activeBall = i;
					moving = true;
					break;
				}
			}
			if (!moving) {
				dropPending = false;

				if (!bonusRound)
					applySchedule();

				if (bonusRound && !bonusActive) {
					applySchedule();

					// Bonus round starts with all slots plain
					for (int i = 0; i < slots.length; i++) {
						slots[i].frameIndex = 8;
					}

					bonusActive = true;
					timer.active = true;
					timer.startTime = System.currentTimeMillis();
				} else {
					if (timer.active && timer.isFinished()) {
						history = history + 'u';

						bonusRound = false;
						bonusActive = false;
						applySchedule();

						addScore(0);
					}
					canRoll = true;
				}
			}
			needsRedraw = true;
			return true;
		}
		return false;
	}

	/**
	 * While the ball waits, moves the ladder marker one step per tick up to 32 and back to 0, so
	 * the launch column depends on when the key is pressed. Turning around takes one tick without
	 * moving.
	 */
	private boolean stepLadder() {
		// Move along the ladder while waiting for a launch
		if (canRoll) {
			if (rollingUp) {
				if (rollStep >= ladderCount) {
					rollingUp = false;
				} else {
					rollStep++;

					ladder[rollStep - 1].frameIndex = 1;
				}
			} else {
				if (rollStep <= 0) {// Change direction when needed
					rollingUp = true;
				} else {
					ladder[rollStep - 1].frameIndex = 0;
					rollStep--;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Pins the ball on the captured target for ten ticks, then applies that target's reward as
	 * labelled below. Messages are skipped during the bonus round, an expired bonus timer ends the
	 * round here, and each reward appends code 11, 12 or 13 to history.
	 */
	private boolean finishSpin() {
		if (!animating) {
			return false;
		}
		if (spinIndex > -1) {
			ballX = flipperXs[spinIndex];
			ballY = flipperYs[spinIndex];

			spinFrames++;
			if (spinFrames == 10) {
				animating = false;
				prevX = flipperXs[spinIndex];
				prevY = flipperYs[spinIndex];

				// Handle bonus types
				switch (spinIndex) {
				case 0: // extra life
					lives++;
					if (lives > 9)
						lives = 9;
					levelDisplay.frameIndex = lives;

					if (!bonusRound) {
						setMessage(GameMain.getTextLine(GameMain.TXT_EXTRA_LIFE));
					}
					history = history + (char) (11);
					break;
				case 1: // roll again
					if (!bonusRound) {
						setMessage(GameMain.getTextLine(GameMain.TXT_ROLL_AGAIN));
					}
					rollDice();
					history = history + (char) (12);
					break;
				case 2: // bonus multiplier
					bonusCount++;

					if (!bonusRound) {
						setMessage(GameMain.getTextLine(GameMain.TXT_MULTIPLIER)
								+ "\u00b8"
								+ pointsPerStep);
					}
					history = history + (char) (13);
					break;
				default:
					break;
				}
				// Bonus level ends
				if (bonusRound && timer.isFinished()) {
					bonusRound = false;
					bonusActive = false;
					applySchedule();

					addScore(0);
				}

				spinIndex = -1;
				needsRedraw = true;
				canRoll = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * First raises the ball 35 units per tick to Y 79; from 179 that is 144, 109, then clamped.
	 * Then it moves the ball along the radius-71 arc around (84, 79) in 18-degree steps up to 135,
	 * which takes eight ticks. Free flight with the launchBall velocity starts only after that.
	 */
	private boolean animateLaunch() {
		if (launching) {
			ballY -= toFixed(rotateSpeed);
			if (ballY <= bottomYFixed) {
				ballY = bottomYFixed;

				launching = false;
				settling = true;
				bounceFrame = 0;
			}
			return true;
		}
		// Move the ball along the launch arc up to 135 degrees
		if (settling) {
			bounceFrame += bounceSpeed;
			if (bounceFrame >= 135) {
				bounceFrame = 135;
				settling = false;
			}
			ballX = centerXFixed + fixedMul(fixedCos(bounceFrame),
					flipperYFixed - ballRadiusFixed);
			ballY = bottomYFixed - fixedMul(fixedSin(bounceFrame),
					flipperYFixed - ballRadiusFixed);
			return true;
		}

		return false;
	}

	private boolean collidePeg(long nextX, long nextY) {
		// Ball falling down the chosen lane onto its stack
		if (!animating) {
			return false;
		}

		if (targetIndex >= 0) {
			int stacked = balls[targetIndex].count;

			// Rest height is 178 minus 6 per ball including this one, plus 8: an empty lane gives
			// 180, and one stacked ball gives 174.
			long restY = floorYFixed
					- fixedMul(toFixed(2 * (stacked + 1)), ballRadiusFixed - toFixed(1L))
					+ fixedMul(toFixed(2L), ballRadiusFixed);

			if (nextY > restY) {
				ballY = restY;
				velY = 0L;
				return true;
			}

			// Reaching restY exactly is guaranteed, because the overshoot above clamps to it with
			// zero speed. The lane's counter frame gives the points. The bonus round scores at
			// once and queues a drop; a face slot holds the points for a question; a plain slot
			// scores and pushes the ball onto the stack.
			if (nextY == restY) {
				animating = false;

				int points = (counters[targetIndex].frameIndex + 1) * 5;

				history = history + (char) (targetIndex + 1);
				ballX = nextX;

				if (bonusRound) {
					balls[targetIndex].push(ballScreenX());
					dropPending = true;
					balls[targetIndex].step = 0;

					targetIndex = -1;
					addScore(points);

					return true;
				}

				// Slot with a face: ask a question before scoring
				if (slots[targetIndex].frameIndex < 8) {
					pendingPoints = points;
					nextLevel();
					return true;
				}
				addScore(points);

				if (balls[targetIndex].push(ballScreenX())) {
					dropPending = true;
				} else {
					canRoll = true;
					rollingUp = true;
					needsRedraw = true;
				}
				targetIndex = -1;

				return true;
			}
			// Still falling: moves by velY and adds 1.0 of gravity.
			this.ballY = nextY;
			this.velY -= toFixed(-1L);
			return true;
		}
		return false;
	}

	/**
	 * When the ball crosses the drain line at Y 155, it is captured: X is interpolated to the
	 * crossing, horizontal motion stops, and the first lane whose right edge is at or past X is
	 * chosen. Example: X 70 gives lane 4 (edge 79), and X above 139 gives lane 9.
	 */
	private boolean collideBottom(long nextX, long nextY) {
		if (animating) {
			return false;
		}
		if (nextY >= drainYFixed) {
			animating = true;

			// Time fraction for edge interpolation
			long fraction = nextY - ballY;
			long distance = drainYFixed - ballY;
			if (fraction != 0L) {
				// Share of the step before the line; moving from 150 to 160 gives 0.5.
				fraction = fixedDiv(distance, fraction);
			}

			velX = 0L;

			ballY = drainYFixed;

			ballX += fixedMul(fraction, nextX - ballX);

			// Compute targetIndex from ball X position
			for (int i = 0; i < pegCount; i++) {
				if (ballX <= rowPositions[i]) {
					targetIndex = i;
					return true;
				}
			}
			targetIndex = pegCount;
			return true;
		}
		return false;
	}

	/**
	 * Tests the 56 pins with contact distance 6 units (ball 4 plus pin 2) and bounces off the
	 * first one hit.
	 */
	private boolean collideObstacle(long nextX, long nextY) {
		for (int i = 0; i < obstacleXs.length; i++) {
			if (bounceOff(ballX, nextX, obstacleXs[i],
					ballY, nextY, obstacleYs[i],
					ballRadiusFixed + pegReachFixed, false)) {
				applyBounce(obstacleXs[i], obstacleYs[i]);
				return true;
			}
		}
		return false;
	}

	/**
	 * Captures the ball within 7 units of a spin target, starting the hold that finishSpin runs.
	 */
	private boolean collideFlipper() {
		for (int i = 0; i < flipperXs.length; i++) {
			if (hitTarget(flipperXs[i], flipperYs[i])) {
				GameMain.getSound(3).play();
				spinIndex = i;
				spinFrames = 0;

				return true;
			}
		}
		return false;
	}

	/**
	 * Lane divider posts on the drain line, with contact distance 7 units.
	 */
	private boolean collidePin(long nextX, long nextY) {
		for (int i = 0; i < pegCount; i++) {
			if (bounceOff(ballX, nextX, rowPositions[i],
					ballY, nextY, drainYFixed,
					ballRadiusFixed + bumperReachFixed, false)) {
				applyBounce(rowPositions[i], drainYFixed);
				return true;
			}
		}
		return false;
	}

	/**
	 * Bounces off a spin target only when the ball is level with it or below it, with contact
	 * distance 11 units.
	 */
	private boolean collideFlipperSide(long nextX, long nextY) {
		for (int i = 0; i < flipperXs.length; i++) {
			if (ballY >= flipperYs[i] && bounceOff(ballX, nextX, flipperXs[i],
					ballY, nextY, flipperYs[i],
					ballRadiusFixed + flipperReachFixed, false)) {
				applyBounce(flipperXs[i], flipperYs[i]);
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the ball inside the curved wall. Only steps reaching right of X 135 and above Y 80 are
	 * tested, and a step ending within 55 units of the centre is ignored. Otherwise the exit point
	 * is found with bounceOff's direction test reversed.
	 */
	private boolean collideBumper(long nextX, long nextY) {
		if (ballX < topFixed && nextX < topFixed) {
			return false;
		}
		if (ballY > bumperYFixed && nextY > bumperYFixed) {
			return false;
		}
		long dx = nextX - bumperXFixed;
		long dy = nextY - bumperYFixed;
		long inner;
		if (fixedMul(dx, dx) + fixedMul(dy, dy)
				<= fixedMul(inner = bumperRadiusFixed - ballRadiusFixed, inner)) {
			return false;
		}
		// Ball leaves the inside of the curved wall
		if (bounceOff(ballX, nextX, bumperXFixed,
				ballY, nextY, bumperYFixed,
				bumperRadiusFixed - ballRadiusFixed, true)) {
			applyBounce(bumperXFixed, bumperYFixed);
			return true;
		}
		return false;
	}

	/**
	 * Runs the result screen (state 9) instead of play. It restarts the result message whenever it
	 * ends, and every 300 ms it steps a light show. With li = tickCount % 7, letters are lit in
	 * pairs from both ends; li 3 lights letters 2 and 8. Ladder steps within one of tickCount are
	 * lit, and the slot faces cycle.
	 */
	private boolean updateBonusTimer(long now) {
		if (state == 9) {
			// Result screen: scroll the result message and run the light show
			messageTicks--;
			if (messageTicks <= 0) {
				if (lastWon)
					setMessage(GameMain.getTextLine(GameMain.TXT_YOU_WON) + lastPoints + "!");
				else
					setMessage(GameMain.getTextLine(GameMain.TXT_SELECT));
			}
			popupDirty = true;
			if (now - lastTick > tickInterval) {
				lastTick = now;
				tickCount++;
				if (tickCount >= 21) tickCount = 0;

				// Light the progress letters from both ends
				int li = tickCount % 7;
				if (li == 0) {
					for (int i = 0; i < progressLights.length; i++)
					{ progressLights[i].frameIndex = 0; } // reset all
				} else {
					progressLights[li - 1].frameIndex = 1;
					progressLights[11 - li].frameIndex = 1;
				}

				// Light the ladder steps around tickCount
				for (int i = 0; i < ladder.length; i++) {
					if (Math.abs(i - tickCount) < 2)
						ladder[i].frameIndex = 1;
					else
						ladder[i].frameIndex = 0;
				}

				// Cycle slots, counters and indicators
				for (int i = 0; i < slots.length; i++) {
					counters[i].frameIndex = -1;
					slots[i].frameIndex = (i + tickCount) % 7;
					indicators[i].frameIndex = (i + tickCount / 2) % 2 == 0 ? 0 : 1;
				}
				needsRedraw = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * One game tick. Network and error states freeze everything. Otherwise prevX/prevY are saved
	 * for the ball redraw and the bonus timer steps, and the first phase handler that reports work
	 * ends the tick. In free flight the next position is tried against each collider in order; a
	 * hit places the ball itself and ends the tick, and otherwise the ball moves and gravity adds
	 * 1.0 to velY.
	 */
	final void update(long now) {
		synchronized (this) {
			if (state == 5 || state == 7 || state == 8 || state == 6) {
				return;
			}

			prevX = ballX;
			prevY = ballY;

			timer.updateStep();

			if (state == 2)
				return;

			if (state == 10)
				return;

			if (updateBonusTimer(now))
				return;

			if (tickPopup(now))
				return;

			if (rollPending())
				return;

			if (tickChoice()) {
				return;
			}

			if (advanceDrop())
				return;

			if (stepLadder())
				return;

			if (finishSpin())
				return;

			if (animateLaunch())
				return;

			long nextX = fixedAdd(ballX, velX);
			long nextY = fixedAdd(ballY, velY);

			// Comes first, so a ball dropping in its lane never reaches the walls, pins or other
			// colliders.
			if (collidePeg(nextX, nextY))
				return;

			if (collideLeftWall(nextX, nextY))
				return;

			if (collideRightWall(nextX, nextY))
				return;

			if (collideObstacle(nextX, nextY))
				return;

			if (collideBumper(nextX, nextY))
				return;

			if (collidePin(nextX, nextY))
				return;

			if (collideBottom(nextX, nextY))
				return;

			if (collideFlipperSide(nextX, nextY))
				return;

			// Spin targets are tested last, after their undersides have had a chance to bounce the
			// ball.
			if (collideFlipper())
				return;

			ballX = nextX;
			ballY = nextY;

			velY -= toFixed(-1L);
		}
	}

	/**
	 * Square test first, then the exact circle test against the 7-unit capture distance; animating
	 * is set only when the circle test passes.
	 */
	private boolean hitTarget(long lx, long ly) {
		if (animating) {
			return false;
		}
		if (Math.abs(ballX - lx) <= flipperReachFixed && Math.abs(ballY - ly) <= flipperReachFixed) {
			if (fixedMul(ballX - lx, ballX - lx)
					+ fixedMul(ballY - ly, ballY - ly)
					<= fixedMul(flipperReachFixed, flipperReachFixed)) {
				animating = true;
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Line-circle intersection of the ball path with an object; the dot
	 * product gates the direction (toward the object unless enforceDirection).
	 */
	private boolean bounceOff(long previousX, long nextX, long objX,
	                          long previousY, long nextY, long objY,
	                          long combinedRadius, boolean enforceDirection) {
		// Shifts coordinates so the object is at the origin: (x0, y0) is the step start and (x1,
		// y1) its end.
		long x0 = previousX - objX;
		long x1 = nextX - objX;
		long y0 = previousY - objY;
		long y1 = nextY - objY;

		long radiusSq = fixedMul(combinedRadius, combinedRadius);

		long dx = x1 - x0;
		long dy = y1 - y0;

		// A negative dot means the step heads toward the object. Outer objects need dot of zero or
		// less; the inside-wall test needs zero or more.
		long dot = fixedMul(dx, x0) + fixedMul(dy, y0);
		if (dot > 0L && !enforceDirection)
			return false;
		if (dot < 0L && enforceDirection)
			return false;

		long lengthSq = fixedMul(dx, dx) + fixedMul(dy, dy);

		long cross;
		long crossSq = fixedMul(cross = fixedMul(x0, y1) - fixedMul(x1, y0), cross);

		// The step's line meets the circle only when r² times |d|² exceeds the squared cross
		// product; otherwise it misses or just touches.
		long discriminant = fixedMul(radiusSq, lengthSq) - crossSq;
		if (discriminant <= 0L)
			return false;

		long sqrt = fixedSqrt(discriminant);

		// Standard line-circle roots, with sign(dy) pairing each X root with its Y root.
		long sign = dy < 0L ? -toFixed(1L) : toFixed(1L);
		long spreadX = fixedMul(sign, fixedMul(dx, sqrt));

		long baseX = fixedMul(cross, dy);

		// A zero-length step returns here before any division by lengthSq.
		if (lengthSq == 0L)
			return false;

		long hitX1 = fixedDiv(fixedAdd(baseX, spreadX), lengthSq);
		long hitX2 = fixedDiv(fixedSub(baseX, spreadX), lengthSq);

		long baseY = fixedMul(-cross, dx);
		long spreadY = fixedMul(Math.abs(dy), sqrt);

		long hitY1 = fixedDiv(fixedAdd(baseY, spreadY), lengthSq);
		long hitY2 = fixedDiv(fixedSub(baseY, spreadY), lengthSq);

		long dist1 = fixedMul(hitX1 - x0, hitX1 - x0)
				+ fixedMul(hitY1 - y0, hitY1 - y0);

		long dist2 = fixedMul(hitX2 - x0, hitX2 - x0)
				+ fixedMul(hitY2 - y0, hitY2 - y0);

		long along1 = fixedMul(hitX1 - x1, hitX1 - x0)
				+ fixedMul(hitY1 - y1, hitY1 - y0);

		long along2 = fixedMul(hitX2 - x1, hitX2 - x0)
				+ fixedMul(hitY2 - y1, hitY2 - y0);

		long stepSq = fixedMul(x0 - x1, x0 - x1)
				+ fixedMul(y0 - y1, y0 - y1);

		// An intersection counts only if it lies within this step
		if (stepSq >= dist1 && stepSq >= along1 || stepSq >= dist2 && stepSq >= along2) {
			// The root nearer the step start becomes the new ball position.
			if (dist1 < dist2) {
				ballX = objX + hitX1;
				ballY = objY + hitY1;
				return true;
			}
			ballX = objX + hitX2;
			ballY = objY + hitY2;
			return true;
		}
		return false;
	}

	/**
	 * Splits velocity into a component along the line from the object centre to the ball and one
	 * across it. The across part is kept, and the along part is reversed and scaled by 0.45.
	 * Example: a head-on hit from above at velY 4.0 gives velY -1.8.
	 */
	private void applyBounce(long objX, long objY) {
		long normalX = fixedSub(ballX, objX);
		long normalY = fixedSub(ballY, objY);
		long normalDot = fixedMul(velX, normalX)
				+ fixedMul(velY, normalY);
		long length = fixedSqrt(fixedAdd(fixedMul(normalX, normalX),
				fixedMul(normalY, normalY)));
		long normalVelX;
		long normalVelY;
		if (normalDot != 0L && length != 0L) {
			normalVelX = fixedDiv(fixedDiv(
					fixedMul(normalX, normalDot),
					length), length);
			normalVelY = fixedDiv(fixedDiv(
					fixedMul(normalY, normalDot),
					length), length);
		} else {
			normalVelX = 0L;
			normalVelY = 0L;
		}
		long tangentX = normalY;
		long tangentY = -normalX;
		long tangentDot;
		long tangentVelX;
		long tangentVelY;
		if ((tangentDot = fixedMul(velX, tangentX)
				+ fixedMul(velY, tangentY)) != 0L && length != 0L) {
			tangentVelX = fixedDiv(fixedDiv(
					fixedMul(tangentX, tangentDot),
					length), length);
			tangentVelY = fixedDiv(fixedDiv(
					fixedMul(tangentY, tangentDot),
					length), length);
		} else {
			tangentVelX = 0L;
			tangentVelY = 0L;
		}
		long reboundX = fixedMul(normalVelX, minSpeed);
		long reboundY = fixedMul(normalVelY, minSpeed);
		velX = tangentVelX - reboundX;
		velY = tangentVelY - reboundY;
		// Keep a small sideways speed so the ball never balances on top
		if (Math.abs(velX) < stopSpeed) {
			// fixedFromDecimal(50, 4) is 20, about 0.005 units per tick to the right.
			velX += fixedFromDecimal(50L, 4);
		}
	}

	/**
	 * Opens the question screen with the next queued question and removes it from the queues. If
	 * none is left and queue 2 is empty, a charge is requested with the history and state 5 waits;
	 * handleInput then calls this again until it succeeds. choiceMode is set even when no question
	 * is available.
	 */
	private boolean nextLevel() {
		GameCanvas.setRightLabel("");
		GameCanvas.setLeftLabel("");
		choiceMode = 0;

		if (levelNames.isEmpty() && !loadLevels()) {
			if (state != 5) {
				NetworkTask.loadMoreQuestions(4, history);
				GameCanvas.showDialog(GameMain.getTextLine(GameMain.TXT_NEWLINE_PLEASE_WAIT), "", "", true, 0, dialogColor);
				state = 5;
			}
			return false;
		}

		startChoice(
				(String) levelNames.elementAt(0),
				(String) levelTexts.elementAt(0),
				(String) levelTexts.elementAt(1),
				(String) levelTexts.elementAt(2),
				((Integer) levelCounts.elementAt(0)).intValue() - 1);
		levelNames.removeElementAt(0);
		levelTexts.removeElementAt(0);
		levelTexts.removeElementAt(0);
		levelTexts.removeElementAt(0);
		levelCounts.removeElementAt(0);
		return true;
	}

	/**
	 * Settles a question. With lives below zero, it shows the lost result with only the multiplier
	 * payout and clears the input mask. Otherwise it pushes the held ball onto its stack and adds
	 * the held points. This depends on targetIndex still naming the lane set in collidePeg.
	 */
	private void endGame() {
		if (lives < 0) {
			levelDisplay.frameIndex = 0;

			GameCanvas.setRightLabel("");
			GameCanvas.setLeftLabel(GameMain.getTextLine(GameMain.TXT_OK_KEY));

			lastWon = false;
			lastPoints = pointsPerStep * bonusCount;
			state = 9;

			GameCanvas.keyMask = 0;
		} else {
			levelDisplay.frameIndex = lives;
			if (balls[targetIndex].push(ballScreenX())) {
				dropPending = true;
			} else {
				canRoll = true;
				rollingUp = true;
			}

			targetIndex = -1;
			addScore(pendingPoints);
		}
		choiceMode = -1;
		needsRedraw = true;
	}

	/**
	 * Adds the points and records 20 + value in history. Passing the last threshold ends the game
	 * as won with the top prize. Outside the bonus round, moving into a higher level opens the
	 * cash-out dialog (state 2). Calls with 0 just run these checks.
	 */
	private void addScore(int value) {
		int oldScore = score;
		score += value;

		int lastThreshold = ((Integer) levelThresholds.lastElement()).intValue();
		if (score > lastThreshold) {
			GameCanvas.setRightLabel("");
			GameCanvas.setLeftLabel(GameMain.getTextLine(GameMain.TXT_OK_KEY));

			lastPoints = ((Integer) levels.lastElement()).intValue()
					+ pointsPerStep * bonusCount;
			lastWon = true;
			state = 9;
		}

		history = history + (char) (20 + value);

		updateSoftkeys();

		// Offer to cash out when a new level is reached
		if (state != 9 && !bonusRound) {
			int oldLevel;
			int newLevel;

			if ((oldLevel = levelIndexFor(oldScore)) <
					(newLevel = levelIndexFor(score))) {
				int prize = ((Integer) levels.elementAt(newLevel)).intValue()
						+ pointsPerStep * bonusCount;
				GameCanvas.showDialog(GameMain.getTextLine(GameMain.TXT_CASH_OUT) + prize
						+ GameMain.getTextLine(GameMain.TXT_BLING_NOW),
						GameMain.getTextLine(GameMain.TXT_NO),
						GameMain.getTextLine(GameMain.TXT_YES), false, 0, dialogColor);

				state = 2; // dialog state for pause/exit confirmation
			}
		}
	}

	/**
	 * Starts a scroll of two ticks per column of travel, where the travel is the field width in
	 * columns plus the text length; 20 columns and 10 characters give 60 ticks.
	 */
	private void setMessage(String message) {
		final int length = message.length();
		final int columns = GameMain.getImage(9).getWidth() / GameMain.font.charWidth;

		messageTicks = (columns + length) * 2;
		this.message = message;
	}

	/**
	 * Allocates the three-entry question arrays; initialize calls it before any startChoice.
	 */
	private static void initArrays() {
		optionLabels = new String[3];
		optionChosen = new boolean[3];
	}

	/**
	 * Loads a question and opens a fresh 15 s window; answer is zero-based.
	 */
	private static void startChoice(String question,
									String wingRight,
									String wingLeft,
									String plunger,
									int answer) {
		needsRedraw = true;

		title = question;
		optionLabels[0] = wingRight;
		optionLabels[1] = wingLeft;
		optionLabels[2] = plunger;

		optionChosen[0] = false;
		optionChosen[1] = false;
		optionChosen[2] = false;

		choiceDone = false;
		preferredOption = answer;

		choiceStart = System.currentTimeMillis();
	}

	/**
	 * Draws s centred in the box: on one line when it fits, otherwise split at columns characters
	 * per line, limited to maxLines when positive, and centred vertically as a block.
	 */
	private static void drawWrapped(Graphics g, String s,
									int x, int y,
									int w, int h,
									int maxLines) {
		BitmapFont font = GameMain.font;
		int columns = w / font.charWidth;
		if (columns >= s.length()) {
			int ty = y + (h - font.charHeight) / 2;
			font.drawText(g, x + (w - s.length() * font.charWidth) / 2, ty, s);
		} else {
			String[] lines = GameMain.splitText(s, columns, "\n", 1);
			int lineCount;
			if (maxLines > 0) {
				lineCount = Math.min(maxLines, lines.length);
			} else {
				lineCount = lines.length;
			}
			int ty = y + (h - font.charHeight * lineCount) / 2;
			for (int line = 0; line < lineCount; line++) {
				font.drawText(g, x + (w - lines[line].length() * font.charWidth) / 2, ty,
						lines[line]);
				ty += font.charHeight;
			}
		}
	}

	/**
	 * Tiles image 1 over the screen, then draws the question box, three option rows each with an
	 * icon, the countdown sprite and the lives left.
	 */
	private void drawChoiceMenu(Graphics g) {
		g.setClip(0, 0, width, height);

		for (int x = 0; x < width; x += GameMain.getImage(1).getWidth()) {
			for (int y = 0; y < height; y += GameMain.getImage(1).getHeight())
				g.drawImage(GameMain.getImage(1), x, y, 20);
		}

		g.setColor(0x000000);
		g.fillRect(menuX, menuY, menuWidth, menuHeight);

		g.fillRect(menuX, menuRowY, menuWidth, 3 * menuRowHeight);

		// Draw modal border
		g.setColor(0xDBB54D);
		g.drawRect(menuX, menuY, menuWidth, menuHeight);

		g.drawRect(menuX, menuRowY, menuWidth, 3 * menuRowHeight);
		g.drawLine(menuX, menuRowY + menuRowHeight,
				menuX + menuWidth, menuRowY + menuRowHeight);
		g.drawLine(menuX, menuRowY + 2 * menuRowHeight,
				menuX + menuWidth, menuRowY + 2 * menuRowHeight);

		GameMain.font.countLines(title, menuWidth - 2);
		drawWrapped(g, title, menuX + 2, menuY + 1, menuWidth, menuHeight, -1);

		int iconWidth = GameMain.getImage(7).getWidth() / 7;
		int iconHeight = GameMain.getImage(7).getHeight();
		int textWidth = menuWidth - iconWidth - 2;

		for (int i = 0; i < 3; i++) {
			int boxY = menuRowY + (i * menuRowHeight);
			GameMain.font.fitWidth(optionLabels[i], menuRowHeight / GameMain.font.charHeight * textWidth);
			Math.min(2, GameMain.font.countLines(optionLabels[i], textWidth));

			drawWrapped(g, optionLabels[i], menuX + iconWidth + 2, boxY + 1, textWidth, menuRowHeight, 2);

			// Icon frames of image 7: frame 6 marks the revealed correct option, frame 5 an
			// eliminated one, and 2 + i is the default for row i.
			if (choiceDone && i == preferredOption) {
				GameMain.drawFrame(g, GameMain.getImage(7), 6 * iconWidth, 0, iconWidth, iconHeight,
						menuX + 2, boxY + centerOffset(iconHeight, menuRowHeight));
			} else if (optionChosen[i])
				GameMain.drawFrame(g, GameMain.getImage(7), 5 * iconWidth, 0, iconWidth, iconHeight,
						menuX + 2, boxY + centerOffset(iconHeight, menuRowHeight));
			else
				GameMain.drawFrame(g, GameMain.getImage(7), (2 + i) * iconWidth, 0, iconWidth, iconHeight,
						menuX + 2, boxY + centerOffset(iconHeight, menuRowHeight));
		}

		// Countdown frame (0..8) over 15 seconds
		long remaining = 15000L - (System.currentTimeMillis() - choiceStart);
		// Maps the remaining time to frame 0..8: 15000 ms gives 0, 7500 gives 4, and 0 gives 8.
		// 937 is half of one 1875 ms step, so the frame is rounded rather than truncated.
		int frame = 8 - (int) (((remaining < 0L ? 0L : remaining) * 8L + 937L) / 15000L);

		int bth_w = GameMain.getImage(13).getWidth() / 9;
		int bth_h = GameMain.getImage(13).getHeight();

		GameMain.drawFrame(g, GameMain.getImage(13),
				frame * bth_w, 0,
				bth_w, bth_h,
				centerOffset(bth_w, width), menuRowY + 3 * menuRowHeight + 2);

		String livesText = GameMain.getTextLine(GameMain.TXT_LIVES) +
				(lives < 0 ? 0 : lives);

		int htw = GameMain.font.measureWidth(livesText);
		GameMain.font.drawText(g, (width - htw) / 2,
				menuRowY + 3 * menuRowHeight + 4 + timerHeight + GameMain.font.charHeight - 10,
				livesText);
	}

	/**
	 * Keys 2, 4 and 8 pick options 0..2, and an option already eliminated is ignored. A right
	 * answer settles the question at once. A wrong one costs a life, eliminates that option and
	 * may end the game. The question also settles when only the right option is left. Moving
	 * choiceStart back 15 s makes tickChoice call endGame one second later.
	 */
	private void checkChoiceInput() {
		if (choiceDone || lives < 0)
			return;

		int choice = -1;

		if (GameCanvas.consumeKey(2)) {
			choice = 0;
		} else if (GameCanvas.consumeKey(4)) {
			choice = 1;
		} else if (GameCanvas.consumeKey(8)) {
			choice = 2;
		}

		if (choice < 0)
			return;

		needsRedraw = true;
		if (optionChosen[choice])
			return;

		if (choice == preferredOption) {
			GameMain.getSound(2).play();
			// History codes: 14 + choice for a right answer, 17 + choice for a wrong one.
			history = history + (char) (14 + choice);

			choiceDone = true;
			choiceStart = System.currentTimeMillis()
					- 15000L;
		} else {
			GameMain.getSound(1).play();
			history = history + (char) (17 + choice);

			lives--;
			optionChosen[choice] = true;
			if (lives < 0) {
				endGame();
			}
		}
		// Finish when every wrong option has been eliminated
		boolean allEliminated = true;
		for (int i = 0; i < 3; i++) {
			if (i == preferredOption || optionChosen[i]
					|| optionLabels[i] == null)
				continue;
			allEliminated = false;
			break;
		}
		if (allEliminated) {
			choiceDone = true;
			choiceStart = System.currentTimeMillis()
					- 15000L;
		}
	}

	/**
	 * Quotient rescaled by 4096: 2.0 / 4.0 = 8192 * 4096 / 16384 = 2048, which is 0.5. A zero
	 * divisor throws ArithmeticException.
	 */
	private static long fixedDiv(long a, long b) {
		return a * 4096L / b;
	}

	/**
	 * Product rescaled by 4096, truncated toward zero: 1.5 * 2.0 = 6144 * 8192 / 4096 = 12288,
	 * which is 3.0.
	 */
	private static long fixedMul(long a, long b) {
		return a * b / 4096L;
	}

	private static long fixedAdd(long a, long b) {
		return a + b;
	}

	private static long fixedSub(long a, long b) {
		return a - b;
	}

	/**
	 * Square root via Newton-Raphson in fixed-point arithmetic (20 iterations).
	 */
	private static long fixedSqrt(long value) {
		// Newton step x = (x + value / x) / 2 from 1.0; for 4.0 it goes 2.5, 2.05, about 2.0006,
		// and settles at 8192, which is 2.0.
		long x = 4096L;
		for (int i = 0; i < 20; i++) {
			long next = x + fixedDiv(value, x);
			x = fixedDiv(next, toFixed(2L));
		}
		return x;
	}

	/** Convert fixed-point to integer (truncates the fraction) */
	private static int fixedToInt(long value) {
		return (int) (value / 4096L);
	}

	/**
	 * Cosine in fixed-point using the quarter-wave sine table.
	 */
	private static long fixedCos(int degrees) {
		// Normalize to 0..360
		int deg = degrees % 360;
		if (deg < 0)
			deg += 360;
		// deg is now 0..359. Each quadrant reads the table at reduced / 3 or at its mirror 30 -
		// reduced / 3, with that quadrant's sign; cos 60 reads sineTable[10], which is 0.5.
		int reduced = deg % 91;
		if (deg <= 90)
			return sineTable[30 - reduced / 3];
		if (deg <= 180)
			return -sineTable[reduced / 3];
		if (deg <= 270)
			return -sineTable[30 - reduced / 3];
		return sineTable[reduced / 3];
	}

	/**
	 * Sine in fixed-point using the quarter-wave sine table.
	 */
	private static long fixedSin(int degrees) {
		// Same reduction as fixedCos, with the direct and mirrored indexes swapped; sin 30 reads
		// sineTable[10], which is 2048.
		int deg = degrees % 360;
		if (deg < 0)
			deg += 360;
		int reduced = deg % 91;
		if (deg <= 90)
			return sineTable[reduced / 3];
		if (deg <= 180)
			return sineTable[30 - reduced / 3];
		if (deg <= 270)
			return -sineTable[reduced / 3];
		return -sineTable[30 - reduced / 3];
	}

	/** Convert integer to fixed-point */
	private static long toFixed(long value) {
		// Shifting left 12 bits multiplies by 4096, so 79 becomes 323584.
		return value << 12;
	}

	/**
	 * Convert decimal-scaled integer to fixed-point.
	 * e.g. fixedFromDecimal(3026, 3) -> 3.026 in fixed-point
	 */
	private static long fixedFromDecimal(long mantissa, int decimals) {
		// Zero returns early. Other values split into whole and fraction parts, and the fraction
		// is scaled by 4096 / 10^decimals and truncated: 45 with 2 decimals gives 0 + 1843.
		if (mantissa == 0L)
			return 0L;
		long divisor = 1L;
		for (long i = 0L; i < decimals; i++)
			divisor *= 10L;
		long fraction = mantissa % divisor;
		long whole = mantissa / divisor;
		long fractionFixed = fraction * 4096L / divisor;
		long result;
		result = toFixed(whole) + fractionFixed;
		return result;
	}

}
