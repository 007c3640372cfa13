/*
 * Runs the player car's per-frame driving model on a track. start() binds the track, loads
 * handling data from the car's .cfg resource and allocates the corner and particle arrays; after
 * that, update() is called once per frame with the input state and the kart arrays. update() turns
 * input into steering, drift slip and a speed read from a table of gear-like rows, then moves the
 * car, resolves walls, rivals and traffic, and advances segment and lap counters. It also handles
 * takeoff and landing, and ends by calling updateCamera() to rebuild the footprint corners and
 * body matrix. Fixed-point maths uses 4096 as one, yaw wraps in 2048 units, and several values
 * (carPos, steerAngle, slip, yawRate, surfaceInfo) are static, so every instance shares them.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

final class Game {
    /**
     * Per-car base values chosen by CarMenu.indexOfCar in loadConfig. Columns 0 to 2 seed
     * suspensionRear and columns 3 to 5 seed suspensionSide, and each is then offset by 80% of a
     * tuning value from the config file.
     */
    static int[][] PRESETS = {{16, -6, 0, -6, 5, 0},
            {30, 13, 0, 4, 16, 0},
            {15, -7, 0, -5, 5, 0},
            {23, 2, 0, 5, 15, 0},
            {19, 11, 0, -1, 15, 0}};
    /**
     * Despite its name, this value changes only through addScore. Each update subtracts 24, and
     * wall, rival and traffic events add to it, with the total clamped to 0..2048. From the cap
     * with no events it falls to 0 in 86 frames (2048 / 24 rounded up).
     */
    public int throttle = 0;
    public int place = 0;
    public int messageClock = 0;
    /**
     * Counts every frame with a wall collision, plus each crash whose countdown runs out in
     * update; start does not reset it.
     */
    public int wallHits;
    /**
     * Packed result of track.locateSegment. The low byte is a surface code that update compares
     * with 5 and 4 as wall contact on either side. The bits above it are passed to heightOnSegment
     * as its segment argument.
     */
    static int surfaceInfo = 0;
    static int heightUnderCar = 0;
    Random rng;
    /**
     * Fixed-point one. Direction vectors have length 4096, and products are divided by it to get
     * back to world units.
     */
    public static int ONE = 4096;
    /**
     * Frames a crash lasts. While CRASH_FLAG is set, bumpDistance grows by NITRO_BOOST each frame,
     * so a full crash reaches 13 × 128 = 1664, which updateCamera uses to slide and spin the drawn
     * car.
     */
    public static int BUMP_FRAMES = 13;
    public static int NITRO_BOOST = 128;
    /**
     * Set to 50 on a crash and counted down by one per update; it is static, so it can be read
     * without an instance.
     */
    static int bumpTimer = 0;
    TrackRoad track;
    /**
     * Aliases road.vertices. Each segment owns 72 ints starting at segment * 72; they are read
     * here in 12-int blocks whose x, y, z triples sit at block offsets 3 and 6, and at 0 for the
     * segment-advance test.
     */
    int[] trackData;
    /**
     * Index of the segment the car is on; prevSegment and nextSegment are its ring neighbours,
     * kept current by updateSegments.
     */
    int segment;
    int prevSegment;
    int nextSegment;
    /**
     * Current speed in toUnits units, negative while reversing. update recomputes it from the gear
     * table every frame rather than integrating it, so a direct write only lasts until the next
     * interpolation.
     */
    int speed;
    int topSpeed;
    /**
     * loadConfig sets cruiseSpeed to toUnits(40) = 55 and slowSpeed to toUnits(70) = 97. Below
     * cruiseSpeed, drift is cancelled and wall hits start no spin; slowSpeed is the minimum speed
     * for taking off from a crest or staying airborne.
     */
    int cruiseSpeed;
    int slowSpeed;
    /**
     * Static brake ramp that rises 2, 4, 6, 8 over consecutive braking frames and drops to 0 once
     * the pedal stops braking. It scales the brake drain on progress, and at 8 with no steerAngle
     * it forces a small steer angle.
     */
    static int brakeRamp;
    /**
     * Position inside the current gear row, from 0 to that row's length (column 1). Throttle
     * raises it; braking, coasting and penalties lower it. Crossing either end moves tableIndex up
     * or down a row.
     */
    int progress;
    /**
     * Per-frame progress drains read from two unsigned config bytes (0..255). hitPenalty is used
     * by braking, hand input and sustained slides; scrapePenalty is used by fast cornering.
     */
    int hitPenalty;
    int scrapePenalty;
    boolean nitroHeld;
    /**
     * Visual steering offset that updateSteering moves by ±110 per steering frame, eases back 55
     * per idle frame and clamps to ±495.
     */
    int steerOffset = 0;
    /**
     * Static body angle. It grows toward ±maxSteer while the car yaws past slideLimit and decays
     * by brakeStep otherwise. updateCamera adds it to the drawn heading, and a nonzero value is
     * what lets braking or STEER_FLAG start a drift.
     */
    public static int steerAngle;
    public static int steerCurve;
    public static int accelStep;
    int brakeStep;
    int maxSteer;
    /**
     * Static sideways slip, kept within ±2 × maxSteer; any nonzero slip switches velocity to the
     * forward-plus-sideways formula. slideTime counts how long slip has sat at that limit while
     * coasting.
     */
    public static int slip;
    public static int slideTime;
    /**
     * Static turn rate in fixed point, kept within ±ONE. curveShape maps it to the per-frame yaw
     * change, and |yawRate| at or above slideLimit sets SLIP_FLAG and lets steerAngle build.
     */
    public static int yawRate;
    int turnAccel;
    int turnDamping;
    /**
     * Pedal direction for the frame: 1 while accelerating or on nitro, -1 while braking or using
     * hand input, and 0 when coasting, after an upshift or on landing. It drives lateralOffset and
     * LEFT_FLAG.
     */
    int trackSide;
    /**
     * Body pitch offset. It is pushed 6 per frame toward -swayLimit on braking and toward
     * +swayLimit on throttle, and eased back to 0 otherwise; updateCamera multiplies it by
     * tiltRates[0].
     */
    int lateralOffset;
    /**
     * Gear rows of 5 columns filled by loadConfig. update and the collision loops keep tableIndex
     * at 1 or above, because speed, target and force all interpolate between row tableIndex - 1
     * and row tableIndex.
     */
    int[][] segmentTable;
    int tableIndex;
    int lastIndex;
    /**
     * After an upshift, pauseFrames is loaded with pauseTotal and counts down. Meanwhile throttle
     * adds no progress, the coasting and slope drains stop, and targetSpeed blends across the
     * shift.
     */
    int pauseFrames;
    int pauseTotal;
    /**
     * Fraction 0..4095 of the way along the current segment's centre edge, from the projection in
     * update. updateCamera blends road tilt with the previous segment while it is below
     * CURVE_SCALE.
     */
    int curveFactor;
    /** height difference of the road between the current and the previous segment */
    int roadOffset;
    /**
     * Per-frame progress drains for wall contact seen the frame before: index 0 (12) after a
     * collision, index 1 (6) after a graze. Both are frame-scaled and applied only above
     * cruiseSpeed.
     */
    short[] bonusRates;
    /**
     * Amount drained this frame by the wall-contact rule, or 0. updateCamera shakes the body only
     * when it is nonzero and the contact was a graze.
     */
    int bonusScore;
    public static int STATE_NONE = 0;
    public static int STATE_BONUS_LOW = 1;
    public static int STATE_BONUS_HIGH = 2;
    /**
     * Wall-contact state. This frame's wall tests write it after the drain step has read it, so
     * the drain always acts on the previous frame's contact.
     */
    int prevState;
    /**
     * Nitro charge is counted in units of 256, so NITRO_START gives three bursts. Each burst lasts
     * NITRO_DURATION frames and costs one unit when it ends; NITRO_MULT doubles the throttle's
     * progress gain during a burst.
     */
    public static int NITRO_START = 768;
    public static int NITRO_DURATION = 40;
    public static int NITRO_MAX = 1280;
    public static int NITRO_MULT = 2;
    /**
     * nitroDisplay is an eased copy of nitroCharge for drawing. nitroTimer counts down the running
     * burst and is 0 when none is active.
     */
    int nitroDisplay;
    int nitroCharge;
    int nitroTimer;
    int nitroRate;
    /**
     * Bits of stateFlags. By their use: SPIN_FLAG marks the car as airborne, LEFT_FLAG mirrors
     * trackSide == 1, and BACKWARD_FLAG means facing against the segment direction. STEER_FLAG
     * marks hand input or a brake-then-steer move, and the two SIDE_*_FLAG bits record which side
     * a rival touched. CRASH_FLAG lasts for the crash countdown, while HIT_FLAG lasts until the
     * next update starts.
     */
    public static int BRAKE_FLAG = 1;
    public static int STEADY_FLAG = 2;
    public static int BOOST_FLAG = 4;
    public static int SPIN_FLAG = 8;
    public static int REVERSE_FLAG = 16;
    public static int BACKWARD_FLAG = 32;
    public static int CRASH_FLAG = 64;
    public static int HIT_FLAG = 128;
    public static int SLIP_FLAG = 256;
    public static int LEFT_FLAG = 512;
    public static int DRIFT_FLAG = 1024;
    public static int STEER_FLAG = 4096;
    public static int SIDE_LEFT_FLAG = 16777216;
    public static int SIDE_RIGHT_FLAG = 33554432;
    /**
     * Indexes into the 3-int box size arrays: forward extent, rear extent and half width. The car
     * fills them with carLength, carHeight and carHalfWidth, so carHeight serves as the rear
     * extent.
     */
    public static int IDX_FORWARD = 0;
    public static int IDX_BACK = 1;
    public static int IDX_SIDE = 2;
    /**
     * Side bits returned by pointInBox and combined by wallZone, sweepCollide and the contact
     * handlers. Front and back refer to the box's forward axis, left and right to its side axis.
     */
    public static int SIDE_FRONT = 1;
    public static int SIDE_BACK = 2;
    public static int SIDE_LEFT = 4;
    public static int SIDE_RIGHT = 8;
    /**
     * Zone codes from pointZone: the SIDE bits shifted left by 4 (16, 32, 64, 128), plus 256 for
     * the central zone. sweepCollide shifts a zone right by 4 to turn it back into a SIDE bit.
     * HEAVY_FLAG and SCRAPE_FLAG are extra bits carried in sweep results.
     */
    public static int WALL_FLAG_A = SIDE_FRONT << 4;
    public static int WALL_FLAG_B = SIDE_BACK << 4;
    public static int WALL_FLAG_C = SIDE_LEFT << 4;
    public static int WALL_FLAG_D = SIDE_RIGHT << 4;
    public static int WALL_FLAG_E = 256;
    public static int HEAVY_FLAG = 512;
    public static int SCRAPE_FLAG = 1024;
    /**
     * targetSpeed and engineForce are rebuilt each update from the gear table. targetSpeed drives
     * spinPhase in updateSteering; engineForce scales turning and body roll.
     */
    int stateFlags;
    int targetSpeed;
    int engineForce;
    /**
     * Static rotation angles, not a position. start copies the starting angles here; x and z are
     * applied as fixed rotations, and y is the yaw that steering, drift and collisions change.
     * update wraps the yaw into 0..2047 at the end of each frame.
     */
    public static Vec3 carPos = new Vec3();
    /**
     * startYaw accumulates the unwrapped yaw change each frame. prevYaw is the wrapped yaw after
     * the last update, so the difference between them survives the wrap.
     */
    int startYaw;
    int prevYaw;
    /**
     * World position, moved by velocity each frame; carForward is carTransform applied to (-ONE,
     * 0, 0), giving a heading of length 4096.
     */
    Vec3 carPosition;
    Transform2 carTransform;
    Vec3 carForward;
    /**
     * Ground reference point. On the ground it equals carPosition; while airborne it keeps the
     * car's x and z with the ground height. checkRivalContact skips contact while the car is 100
     * or more above it.
     */
    Vec3 cameraPos;
    /**
     * Four footprint corners in world space, rebuilt by updateCamera. They are allocated in start,
     * so updateCamera cannot run before start.
     */
    Vec3[] corners;
    Vec3 prevPosition;
    /**
     * Per-frame displacement: speed along carForward, plus a sideways part while slipping. The
     * collision handlers may edit it before update applies it.
     */
    Vec3 velocity;
    private static int HIT_LEFT = -1;
    private static int HIT_NONE = 0;
    private static int HIT_RIGHT = 1;
    /**
     * Wall side found by the last wall test (-1 left, 1 right, 0 none) and how deep a graze is
     * (0..16); updateCamera uses both to rock the body.
     */
    int hitKind;
    int hitStrength;
    /**
     * Box extents in world units (forward, rear, half width); loadConfig ends by setting them to
     * 67, 115 and 32.
     */
    int carLength;
    int carHeight;
    int carHalfWidth;
    private static int SPIN_RATE = 8;
    /**
     * Signed countdown (±SPIN_RATE) started by fast wall or side hits. It steps one toward 0 per
     * update and adds 4 × its value to body roll, so 8 starts a 32-unit roll that fades over 8
     * frames.
     */
    int spinTimer;
    /**
     * Vertical velocity while airborne. At takeoff it is set to a quarter of the drop, clamped to
     * -15..30; each frame it is added to the car's height and then reduced by 5. It is 0 on the
     * ground.
     */
    int cameraOffset;
    /**
     * cameraLead (steerParams[0]) raises the drop needed to take off. cameraSegment is the segment
     * whose transform orients the car while airborne; on the ground it equals segment.
     */
    int cameraLead;
    int cameraSegment;
    Transform2 bodyTransform;
    Matrix bodyMatrix;
    /**
     * Threshold on curveFactor, which runs up to 4096. In the first half of a segment updateCamera
     * blends road pitch and heading with the previous segment; in the second half it uses the
     * segment's own transform.
     */
    private static int CURVE_SCALE = 2048;
    /**
     * tiltRates[0] turns lateralOffset into body pitch and tiltRates[1] turns steerAngle into body
     * roll, both divided by 4096. springRates holds the other two rate values from the config.
     */
    int[] tiltRates;
    int[] springRates;
    /**
     * Frames since the car last wrapped from the final segment to segment 0; it feeds the sine
     * wobble on the body.
     */
    int frameCounter;
    /**
     * A nonzero value disables body pitch, roll and the crash slide in updateCamera; loadConfig
     * sets it to 0.
     */
    int crashed;
    Vec3 crashOffset;
    /**
     * bumpCountdown is the frames left in a crash and bumpDistance is the growing slide. While the
     * countdown is nonzero, nitro is refused and the crash branch in update runs.
     */
    int bumpCountdown;
    int bumpDistance;
    boolean facingBack = false;
    int[] suspensionFront;
    int[] suspensionRear;
    int[] suspensionSide;
    /**
     * Net segments crossed forward, with backward crossings subtracting. Each time it reaches
     * segmentCount it drops by segmentCount and lapCount goes up by one.
     */
    int lapCounter;
    int lapCount;
    /**
     * While nonzero, each update holds the gear row at 1 and drains a frame-scaled 8 from progress
     * whenever progress is larger than that step.
     */
    int recoveryTimer;
    /**
     * Scrape frames against rivals needed to turn a scrape into a crash. Any rival checked while
     * the car is near the ground and not scraping it resets scrapeCount.
     */
    public static int scrapeLimit = 4;
    int scrapeCount;
    int cooldown;
    /**
     * Number of passes sweepCollide makes while halving or growing the two moves.
     */
    public static int WALL_ITER = 4;
    /**
     * Set by updateFromCamera. brakeLights is on while braking or under STEER_FLAG; cameraBehind
     * is on when the chase camera is in its rear states.
     */
    boolean brakeLights;
    boolean cameraBehind;
    private static int SPARK_COUNT = 4;
    /**
     * Per particle: [0] is an animation phase 0..3 and [1..3] are random x, y, z jitter 0..9.
     * sparkLevel (0..4) is how many particles draw.
     */
    int[][] sparkState;
    int sparkLevel;
    private static int DUST_COUNT = 4;
    /**
     * Dust particles laid out like sparks, but with jitter -7..6. dustLevel (0..4) grows only
     * during a nitro burst.
     */
    int[][] dustState;
    int dustLevel;
    /**
     * Shared effect texture loaded by initTextures; sparkImage is dropped once the texture exists,
     * and both sprites cut their regions from that texture.
     */
    public static Image2D sparkImage;
    public static Texture2D sparkTexture;
    public static QuadSprite sparkSprite;
    public static QuadSprite dustSprite;
    /**
     * Nine signed config offsets; loadConfig adds 80% of each to a suspension value.
     */
    short[] tuning;
    /**
     * Lets the brake sound play once per press: it is cleared when the sound plays and set again
     * on any frame the pedal is not braking.
     */
    boolean brakeSoundArmed;
    /**
     * Frame counters for a brake-then-steer move (see update). gearHoldMax counts frames since the
     * last brake frame, within a window of gearMax = 5. gearHoldMin counts frames since steering
     * inside that move, within a window of gearMin = 3.
     */
    public int gearMax;
    public int gearMin;
    public int gearHoldMax;
    public int gearHoldMin;
    /**
     * Scratch vectors and transforms kept as fields and reused every frame. The code sets the
     * components it reads before reading them, so their contents carry nothing from one call to
     * the next.
     */
    Vec3 tmpA;
    Vec3 tmpB;
    Vec3 tmpC;
    Vec3 tmpD;
    Vec3 tmpE;
    Vec3 tmpF;
    Vec3 tmpG;
    Vec3 tmpH;
    Vec3 tmpI;
    Vec3 tmpJ;
    Vec3 tmpK;
    /**
     * Edge and car-offset vectors for groundHeight and groundHeightAt.
     */
    private Vec3 dirVec;
    private Vec3 relVec;
    Vec3 tmpL;
    Vec3 tmpM;
    Transform2 tmpTransform;
    Transform2 cameraRot;
    Vec3 tmpN;
    Matrix tmpMatrix;
    int spinPhase;
    Vec3 tmpO;
    Vec3 tmpP;
    Vec3 tmpQ;
    Vec3 tmpR;
    Vec3 tmpS;
    Vec3 tmpT;
    Vec3 tmpU;
    Vec3 tmpV;
    Vec3 tmpW;
    Vec3 tmpX;
    Vec3 tmpY;
    Vec3 tmpZ;
    Vec3 tmpAA;
    Vec3 tmpAB;
    /**
     * Push accumulator in wallZone, and the predicted relative offset passed to sweepCollide in
     * checkRivalContact.
     */
    private Vec3 contactVec;
    /**
     * Frames until a collision sound may play again. It starts at 20, so no collision sound plays
     * in the first 20 frames, and each collision sound sets it back to 20.
     */
    private int hitCooldown;
    Vec3 tmpAC;
    Vec3 tmpAD;
    Vec3 tmpAE;
    Vec3 tmpAF;
    Vec3 tmpAG;
    Vec3 tmpAH;
    Vec3 tmpAI;
    Vec3 tmpAJ;
    Vec3 tmpAK;
    Vec3 tmpAL;
    Vec3 tmpAM;
    Vec3 tmpAN;
    static final int[] GEAR_RATIO_TABLE;
    /**
     * Amounts addScore adds to throttle, by event index.
     */
    static final int[] SCORE_TABLE;

    /**
     * Builds the spark and dust sprites from sparkTexture, which initTextures loads during start,
     * so call this after a start. Both meshes use 31×31 texture regions, at x offsets 31 and 0.
     */
    public static final void initSprites() {
        sparkSprite = new QuadSprite();
        sparkSprite.createMesh(sparkTexture, 31, 0, 31, 31, QuadSprite.textureWidth, QuadSprite.textureHeight, 65, false, false);
        dustSprite = new QuadSprite();
        dustSprite.createMesh(sparkTexture, 0, 0, 31, 31, QuadSprite.textureWidth, QuadSprite.textureHeight, 65, false, false);
    }

    /**
     * Allocates fixed-size tables and scratch objects only; track, trackData, corners and the
     * particle arrays stay unset until start runs.
     */
    public Game() {
        rng = new Random();
        segmentTable = new int[8][5];
        bonusRates = new short[2];
        carPosition = new Vec3();
        carTransform = new Transform2();
        carForward = new Vec3();
        cameraPos = new Vec3();
        prevPosition = new Vec3();
        velocity = new Vec3();
        bodyTransform = new Transform2();
        bodyMatrix = new Matrix();
        tiltRates = new int[2];
        springRates = new int[2];
        crashOffset = new Vec3();
        suspensionFront = new int[3];
        suspensionRear = new int[3];
        suspensionSide = new int[3];
        tuning = new short[9];
        brakeSoundArmed = false;
        gearMax = 5;
        gearMin = 3;
        gearHoldMax = gearMax;
        gearHoldMin = gearMin;
        tmpA = new Vec3();
        tmpB = new Vec3();
        tmpC = new Vec3();
        tmpD = new Vec3();
        tmpE = new Vec3();
        tmpF = new Vec3();
        tmpG = new Vec3();
        tmpH = new Vec3();
        tmpI = new Vec3();
        tmpJ = new Vec3();
        tmpK = new Vec3();
        tmpL = new Vec3();
        tmpM = new Vec3();
        tmpTransform = new Transform2();
        cameraRot = new Transform2();
        tmpN = new Vec3();
        tmpMatrix = new Matrix();
        spinPhase = 0;
        tmpO = new Vec3();
        tmpP = new Vec3();
        tmpQ = new Vec3();
        tmpR = new Vec3();
        tmpS = new Vec3();
        tmpT = new Vec3();
        tmpU = new Vec3();
        tmpV = new Vec3();
        tmpW = new Vec3();
        tmpX = new Vec3();
        tmpY = new Vec3();
        tmpZ = new Vec3();
        tmpAA = new Vec3();
        tmpAB = new Vec3();
        hitCooldown = 20;
        tmpAC = new Vec3();
        tmpAD = new Vec3();
        tmpAE = new Vec3();
        tmpAF = new Vec3();
        tmpAG = new Vec3();
        tmpAH = new Vec3();
        tmpAI = new Vec3();
        tmpAJ = new Vec3();
        tmpAK = new Vec3();
        tmpAL = new Vec3();
        tmpAM = new Vec3();
        tmpAN = new Vec3();
        nitroHeld = false;
        dirVec = new Vec3(0, 0, 0);
        relVec = new Vec3(0, 0, 0);
        contactVec = new Vec3(0, 0, 0);
        wallHits = 0;
    }

    /**
     * Wraps the neighbours around the ring of segments. With 40 segments, segment 0 gives prev 39
     * and next 1, and segment 39 gives next 0.
     */
    private void updateSegments() {
        prevSegment = segment - 1;
        if (prevSegment < 0) {
            prevSegment = track.segmentCount - 1;
        }
        nextSegment = segment + 1;
        if (nextSegment >= track.segmentCount) {
            nextSegment = 0;
        }
    }

    /**
     * Places the car on a track and loads its configuration.
     * @param road      the loaded track
     * @param carName   car name to load the config of
     * @param fromTrack starting world position
     * @param atTrack   starting rotation angles
     */
    public final void start(TrackRoad road, String carName, Vec3 fromTrack, Vec3 atTrack) {
        // trackData aliases the road's vertex array; every track query in update reads it
        // directly.
        track = road;
        trackData = road.vertices;
        segment = 0;
        cameraSegment = segment;
        updateSegments();
        bonusRates[0] = 12;
        bonusRates[1] = 6;
        lapCount = 0;
        lapCounter = 0;
        velocity.z = 0;
        velocity.y = 0;
        velocity.x = 0;
        // loadConfig resets speed, the steering statics and the gear state but not carPos, so the
        // starting angles are copied in after it.
        loadConfig(carName);
        carPos.copyFrom(atTrack);
        startYaw = carPos.y;
        prevYaw = carPos.y;
        carPosition.copyFrom(fromTrack);
        cameraPos.copyFrom(carPosition);
        // The rotation order is X, then Y, then Z, the same order update uses each frame; the
        // car's forward is (-ONE, 0, 0) after that rotation.
        carTransform.setRotationX(carPos.x);
        carTransform.rotateY(carPos.y);
        carTransform.rotateZ(carPos.z);
        Vec3 direction = new Vec3(-ONE, 0, 0);
        carTransform.rotateVector(direction, carForward);
        corners = new Vec3[4];

        for (int i = 0; i < 4; ++i) {
            corners[i] = new Vec3();
        }

        // Particle arrays and the shared effect texture are created again on every start.
        initTextures();
    }

    /**
     * Loads the car's handling parameters from its .cfg resource.
     * @param name car identifier
     */
    public final void loadConfig(String name) {
        // index into PRESETS for the suspension base values
        int presetIndex = CarMenu.indexOfCar(name);
        // Reads /Cars/<name>.cfg as packed fields in a fixed order. 16-bit fields go through
        // TrackRoad.readLittleEndianShort; counts and small values are single bytes.
        String path = new StringBuffer().append("/Cars/").append(name).append(".cfg").toString();
        InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(resourceAsStream);

        // An exception stops the parse at that point and is swallowed, so fields assigned later in
        // this block keep their previous values; the stream is closed in finally either way.
        try {
            int idx;
            // gear rows, 5 fields each
            int[][] rows = new int[10][5];
            // Number of gear rows, as a signed byte; each row has 5 sixteen-bit fields.
            byte rowCount = stream.readByte();

            for (idx = 0; idx < rowCount; ++idx) {
                for (int f = 0; f < 5; ++f) {
                    rows[idx][f] = TrackRoad.readLittleEndianShort(stream);
                }
            }

            // body sizes, scaled to 80%
            int[] sizes = new int[3];

            for (idx = 0; idx < 3; ++idx) {
                sizes[idx] = TrackRoad.readLittleEndianShort(stream);
                // Integer 80%: a stored 100 becomes 80 and 33 becomes 26.
                sizes[idx] = sizes[idx] * 80 / 100;
            }

            short[] shorts = new short[2];

            for (idx = 0; idx < 2; ++idx) {
                // Two unsigned bytes that become hitPenalty and scrapePenalty.
                shorts[idx] = (short) stream.readUnsignedByte();
            }

            // drift steps and limit
            int[] driftParams = new int[4];

            for (idx = 0; idx < 4; ++idx) {
                driftParams[idx] = TrackRoad.readLittleEndianShort(stream);
            }

            // turn acceleration and damping
            int[] rates = new int[2];

            for (idx = 0; idx < 2; ++idx) {
                rates[idx] = TrackRoad.readLittleEndianShort(stream);
            }

            // Two length-prefixed string lists follow, the second with a signed byte value per
            // entry. Both are read through a 64-byte buffer and kept only in locals of this
            // method.
            byte nameCount = stream.readByte();
            byte[] buffer = new byte[64];
            String[] names = new String[nameCount];

            for (idx = 0; idx < nameCount; ++idx) {
                byte len = stream.readByte();
                stream.readFully(buffer, 0, len);
                names[idx] = new String(buffer, 0, len);
            }

            byte entryCount;
            int[] entryValues = new int[entryCount = stream.readByte()];
            String[] finalNames = new String[entryCount];

            for (idx = 0; idx < entryCount; ++idx) {
                byte len = stream.readByte();
                stream.readFully(buffer, 0, len);
                finalNames[idx] = new String(buffer, 0, len);
                entryValues[idx] = stream.readByte();
            }

            // spring rates followed by tilt rates
            int[] rateParams = new int[4];

            for (idx = 0; idx < 4; ++idx) {
                rateParams[idx] = TrackRoad.readLittleEndianShort(stream);
            }

            // Nine signed suspension tuning offsets.
            for (idx = 0; idx < 9; ++idx) {
                tuning[idx] = (short) TrackRoad.readLittleEndianShort(stream);
            }

            int[] steerParams = new int[2];

            for (idx = 0; idx < 2; ++idx) {
                steerParams[idx] = TrackRoad.readLittleEndianShort(stream);
            }

            // pauseTuning[0] becomes pauseTotal, the length in frames of the pause after an
            // upshift.
            byte[] pauseTuning = new byte[2];

            for (idx = 0; idx < 2; ++idx) {
                pauseTuning[idx] = stream.readByte();
            }

            // Steering statics are reset here, so drift and yaw state shared through the statics
            // does not carry into a new start.
            steerAngle = 0;
            steerCurve = 0;
            // accelStep and brakeStep are frame-scaled step sizes taken from the first two drift
            // values; maxSteer is the third, used unscaled as a limit.
            accelStep = MainCanvas.scaleByFrameTime(driftParams[0] * 1);
            brakeStep = MainCanvas.scaleByFrameTime(driftParams[1] * 1);
            maxSteer = driftParams[2];
            slip = 0;
            slideTime = 0;
            yawRate = 0;
            // Turn rates in fixed point. A frame-scaled rate of 10 gives turnAccel 10 × 4096 × 200
            // / 10000 = 819 and turnDamping 10 × 4096 × 150 / 10000 = 614.
            turnAccel = MainCanvas.scaleByFrameTime(rates[0]) * ONE * 200 / 10000;
            turnDamping = MainCanvas.scaleByFrameTime(rates[1]) * ONE * 150 / 10000;
            // Speed starts at 0, but the first update recomputes it from the table: row 0's speed
            // at progress 0.
            speed = 0;
            cruiseSpeed = toUnits(40);
            slowSpeed = toUnits(70);
            brakeRamp = 0;
            progress = 0;
            hitPenalty = shorts[0];
            scrapePenalty = shorts[1];
            trackSide = 0;
            lateralOffset = 0;

            // each row: [speed, length, target start, target end, force]
            for (idx = 0; idx < rowCount; ++idx) {
                // Example row {100, 50, a, b, 460}: speed toUnits(100) = 138, length 50 × 10 × 16
                // / 100 = 80 progress units, targets a and b unchanged, force scaleForce(460) =
                // 2048.
                segmentTable[idx][0] = toUnits(rows[idx][0]);
                segmentTable[idx][1] = rows[idx][1] * 10 * 16 / 100;
                segmentTable[idx][2] = rows[idx][2];
                segmentTable[idx][3] = rows[idx][3];
                segmentTable[idx][4] = scaleForce(rows[idx][4]);
            }

            // The last row's raw speed scales three Kart statics as a percentage, each a Kart base
            // value times topRow / 100.
            int topRow = rows[rowCount - 1][0];
            Kart.restSpeed = Kart.lookAhead * topRow / 100;
            Kart.turnLimit = Kart.edgeMargin * topRow / 100;
            Kart.smoothing = Kart.lapStep * topRow / 100;
            carHalfWidth = sizes[0];
            carLength = sizes[1];
            carHeight = sizes[2];
            carHalfWidth = 32;
            carLength = 67;
            carHeight = 115;
            // Row 1 is the first upper bound, so at progress 0 the speed equals row 0's speed.
            // topSpeed is the last row's speed.
            tableIndex = 1;
            lastIndex = rowCount - 1;
            topSpeed = segmentTable[lastIndex][0];
            pauseFrames = 0;
            pauseTotal = pauseTuning[0];
            cooldown = 0;
            roadOffset = 0;
            curveFactor = 0;
            bonusScore = 0;
            prevState = STATE_NONE;
            // Starts with three full charges of 256.
            nitroDisplay = nitroCharge = NITRO_START;
            nitroRate = 256;
            nitroTimer = 0;
            stateFlags = 0;
            scrapeCount = 0;
            // 1000 is the neutral value for updateSteering: (1000 - 1000) / 20 leaves spinPhase
            // still.
            targetSpeed = 1000;
            engineForce = 0;
            hitKind = HIT_NONE;
            spinTimer = 0;
            cameraOffset = 0;
            cameraLead = steerParams[0];
            springRates[0] = rateParams[0];
            springRates[1] = rateParams[1];
            tiltRates[0] = rateParams[2];
            tiltRates[1] = rateParams[3];
            frameCounter = 0;
            crashed = 0;
            recoveryTimer = 0;
            bumpCountdown = 0;
            bumpTimer = 0;
            bumpDistance = 0;

            // suspension: preset base values plus scaled tuning offsets
            suspensionFront[0] = 20 + tuning[0] * 80 / 100;
            // Front suspension takes a fixed base of 20 for its first value and no preset; tuning
            // 10 gives 20 + 8 = 28.
            suspensionFront[1] = tuning[1] * 80 / 100;
            suspensionFront[2] = tuning[2] * 80 / 100;
            // Rear and side values use the car's PRESETS row; for car index 1 with tuning[3] = 10,
            // suspensionRear[0] = 30 + 8 = 38.
            suspensionRear[0] = PRESETS[presetIndex][0] + tuning[3] * 80 / 100;
            suspensionRear[1] = PRESETS[presetIndex][1] + tuning[4] * 80 / 100;
            suspensionRear[2] = PRESETS[presetIndex][2] + tuning[5] * 80 / 100;
            suspensionSide[0] = PRESETS[presetIndex][3] + tuning[6] * 80 / 100;
            suspensionSide[1] = PRESETS[presetIndex][4] + tuning[7] * 80 / 100;
            suspensionSide[2] = PRESETS[presetIndex][5] + tuning[8] * 80 / 100;
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Maps a raw force so that 460 becomes 2048, half of ONE: value × 2048 / 460, so 230 gives
     * 1024.
     */
    private int scaleForce(int value) {
        return (value << 11) / 460;
    }

    /**
     * Converts a raw speed by 50000 / 36000 with truncation: 40 → 55, 70 → 97, 100 → 138.
     */
    public final int toUnits(int value) {
        return value * 50000 / 36000;
    }


    /**
     * One simulation step. In order: input windows and steering, crash and timer countdowns, drift
     * slip, yaw rate, progress drains and gains with gear changes, then speed and force from the
     * table. Next come steer angle, yaw and velocity, rival and traffic contact, the move and four
     * wall tests. It ends with ground height, segment and lap tracking, takeoff and landing,
     * facing, the yaw wrap and updateCamera. Only the signs of steer, pedal and input matter.
     */
    public final void update(int steer, int pedal, boolean nitro, int input, boolean reverse, Kart[] traffic, Kart[] rivals, int rivalCount) {
        // Brake-then-steer detection; both counters rise every frame. Braking sets gearHoldMax to
        // 0. If steering arrives while gearHoldMax is still below 5, gearHoldMin is zeroed and
        // STEER_FLAG is set, and each later steering frame with gearHoldMin below 3 does the same.
        // Example: brake on frame 0 and steer on frame 2, and STEER_FLAG holds while steering
        // continues with gaps of at most two frames.
        ++this.gearHoldMax;
        ++this.gearHoldMin;
        // During a crash or while reversing, both windows are closed by parking the counters at
        // their limits; a crash also refuses nitro.
        if (this.bumpCountdown != 0) {
            nitro = false;
            this.gearHoldMax = this.gearMax;
            this.gearHoldMin = this.gearMin;
        }

        if ((this.stateFlags & REVERSE_FLAG) != 0) {
            this.gearHoldMax = this.gearMax;
            this.gearHoldMin = this.gearMin;
        }
        // Hand input replaces steer and marks STEER_FLAG. Later in the step it also cancels nitro,
        // drains progress and uses the largest yaw gain.
        if (input != 0) {
            steer = input;
            this.stateFlags |= STEER_FLAG;
        } else {
            this.stateFlags &= ~STEER_FLAG;
        }

        if (this.gearHoldMax < this.gearMax) {
            if (steer != 0) {
                this.gearHoldMin = 0;
                this.gearHoldMax = this.gearMax;
            }
        } else {
            this.gearHoldMax = this.gearMax;
        }

        if (this.gearHoldMin < this.gearMin) {
            if (steer != 0) {
                this.gearHoldMin = 0;
                this.stateFlags |= STEER_FLAG;
            }
        } else {
            this.gearHoldMin = this.gearMin;
        }

        // updateSteering runs before nitro changes the pedal, and it reads the targetSpeed left by
        // the previous frame.
        this.updateSteering(steer);
        // Holding nitro counts as full throttle.
        if (nitro) {
            pedal = 1;
            this.trackSide = 1;
        }

        // Per-frame decay: SCORE_TABLE[5] is -24.
        this.addScore(5);
        ++this.frameCounter;
        if (bumpTimer > 0) {
            --bumpTimer;
        }

        // Crash countdown: braking is forced, and bumpDistance makes the drawn car slide and spin.
        // When the countdown ends, the car is put back on the segment's point at offset 15 (base +
        // 3) in row 1 with zero speed and progress; its rotation angles are left as they were.
        if ((this.stateFlags & CRASH_FLAG) != 0) {
            pedal = -1;
            this.scrapeCount = 0;
            this.bumpDistance += NITRO_BOOST;
            --this.bumpCountdown;
            if (this.bumpCountdown == 0) {
                ++this.wallHits;
                this.stateFlags &= ~CRASH_FLAG;
                int base = this.segment * 72 + 12;
                this.carPosition.x = this.trackData[base + 3];
                this.carPosition.y = this.trackData[base + 3 + 1];
                this.carPosition.z = this.trackData[base + 3 + 2];
                this.speed = 0;
                this.tableIndex = 1;
                this.progress = 0;
            }
        }

        // HIT_FLAG is cleared before the contact checks later in this step, so after the call it
        // shows only this frame's hits.
        if ((this.stateFlags & HIT_FLAG) != 0) {
            this.stateFlags &= ~HIT_FLAG;
        }

        if (this.hitCooldown > 0) {
            --this.hitCooldown;
        }
        // Both timers step one toward zero per frame; spinTimer is negative after a left-side hit.
        if (this.spinTimer > 0) {
            --this.spinTimer;
        } else if (this.spinTimer < 0) {
            ++this.spinTimer;
        }

        // Recovery holds the car in row 1 and drains progress by a frame-scaled 8, stopping once
        // progress is no larger than one step.
        if (this.recoveryTimer != 0) {
            --this.recoveryTimer;
            if (this.progress > MainCanvas.scaleByFrameTime(8)) {
                this.progress -= MainCanvas.scaleByFrameTime(8);
            }

            this.tableIndex = 1;
        }

        // A brake frame opens the brake-then-steer window by zeroing gearHoldMax. The brake sound
        // needs a moving car that is not crashing, and plays once until the pedal leaves the
        // brake.
        if (pedal < 0) {
            this.stateFlags |= BRAKE_FLAG;
            this.gearHoldMax = 0;
            if (this.brakeSoundArmed && this.speed != 0 && (this.stateFlags & CRASH_FLAG) == 0) {
                this.brakeSoundArmed = false;
                MainCanvas.playSound(5, 1);
            }
        } else {
            this.brakeSoundArmed = true;
            this.stateFlags &= ~BRAKE_FLAG;
        }

        // Braking at standstill becomes coasting; the car only goes backward through the reverse
        // argument.
        if (this.speed == 0 && pedal < 0) {
            pedal = 0;
        }

        // A drift starts when a steerAngle exists and the player brakes or has STEER_FLAG, and
        // slideTime restarts. It ends when steerAngle is back at 0 with slip within 16 accelSteps,
        // or at once below cruiseSpeed.
        if (steerAngle == 0) {
            if (Math.abs(slip) < accelStep * 16) {
                this.stateFlags &= ~DRIFT_FLAG;
            }
        } else if ((this.stateFlags & BRAKE_FLAG) != 0 || (this.stateFlags & STEER_FLAG) != 0) {
            this.stateFlags |= DRIFT_FLAG;
            slideTime = 0;
        }

        if (this.speed < this.cruiseSpeed) {
            this.stateFlags &= ~DRIFT_FLAG;
        }

        // Inside a drift, steering moves slip and yaw together by accelStep, twice as fast when
        // steering against the current slip. Throttle without steering winds slip back toward 0.
        // Coasting lets slip run further outward.
        if ((this.stateFlags & DRIFT_FLAG) != 0) {
            if (steer > 0) {
                if (slip < 0) {
                    slip += accelStep * 2;
                    carPos.y += accelStep * 2;
                } else {
                    slip += accelStep;
                    carPos.y += accelStep;
                }

                // Slip is capped at twice maxSteer in either direction.
                if (slip > this.maxSteer * 2) {
                    slip = this.maxSteer * 2;
                }
            } else if (steer < 0) {
                if (slip > 0) {
                    slip -= accelStep * 2;
                    carPos.y -= accelStep * 2;
                } else {
                    slip -= accelStep;
                    carPos.y -= accelStep;
                }

                if (slip < -this.maxSteer * 2) {
                    slip = -this.maxSteer * 2;
                }
            } else if (pedal > 0) {
                if (slip < 0) {
                    slip += this.brakeStep * 2;
                    carPos.y -= this.brakeStep * 2;
                    if (slip > 0) {
                        slip = 0;
                    }
                } else if (slip > 0) {
                    slip -= this.brakeStep * 2;
                    carPos.y += this.brakeStep * 2;
                    if (slip < 0) {
                        slip = 0;
                    }
                }
            } else if (slip > 0) {
                // Coasting drift: slip grows outward and yaw turns twice as fast. Once slip is
                // pinned at the limit, slideTime adds accelStep each frame up to 10 × accelStep;
                // past that, every frame drains hitPenalty, and slideTime keeps adding to the
                // turn. With accelStep 4, the drain begins on the 11th frame at the limit (44 >
                // 40).
                slip += accelStep;
                carPos.y += accelStep * 2;
                if (slip >= this.maxSteer * 2) {
                    slip = this.maxSteer * 2;
                    slideTime += accelStep;
                    if (slideTime > accelStep * 10) {
                        this.progress -= MainCanvas.scaleByFrameTime(this.hitPenalty);
                        slideTime = accelStep * 10;
                    }

                    carPos.y += slideTime;
                }
            } else if (slip < 0) {
                slip -= accelStep;
                carPos.y -= accelStep * 2;
                if (slip <= -this.maxSteer * 2) {
                    slip = -this.maxSteer * 2;
                    slideTime += accelStep;
                    if (slideTime > accelStep * 10) {
                        this.progress -= MainCanvas.scaleByFrameTime(this.hitPenalty);
                        slideTime = accelStep * 10;
                    }

                    carPos.y -= slideTime;
                }
            }
        } else if (pedal > 0 || this.speed < this.cruiseSpeed * 2) {
            // Outside a drift, slip unwinds by 2 × brakeStep per frame under throttle or below
            // twice cruiseSpeed (110), stopping exactly at 0.
            if (slip < 0) {
                slip += this.brakeStep * 2;
                carPos.y -= this.brakeStep * 2;
                if (slip > 0) {
                    slip = 0;
                }
            } else if (slip > 0) {
                slip -= this.brakeStep * 2;
                carPos.y += this.brakeStep * 2;
                if (slip < 0) {
                    slip = 0;
                }
            }
        }

        // A reverse request acts as throttle with REVERSE_FLAG set, so the gear table runs and
        // speed is negated later. When the car is already rolling backward, throttle turns into
        // braking and drains progress toward a stop; at speed 0 the flag drops.
        if (reverse) {
            reverse = false;
            pedal = 1;
            this.stateFlags |= REVERSE_FLAG;
        } else if (this.speed < 0) {
            this.stateFlags |= REVERSE_FLAG;
            if (pedal > 0) {
                pedal = -1;
            }
        } else {
            this.stateFlags &= ~REVERSE_FLAG;
        }

        // Airborne: no steering, throttle or hand input this frame.
        if ((this.stateFlags & SPIN_FLAG) != 0) {
            steer = 0;
            pedal = 0;
            input = 0;
        }

        // Yaw gain in sixteenths: 64 (×4) with hand input, 10 once |steerAngle| exceeds 32,
        // otherwise 16 (×1).
        int steerScale;
        if (input != 0) {
            steerScale = 64;
        } else if (Math.abs(steerAngle) > 32) {
            steerScale = 10;
        } else {
            steerScale = 16;
        }

        // With turnAccel 819 and scale 16, yawRate climbs 819 per frame and reaches ONE on the 6th
        // frame (4914, clamped to 4096).
        if (steer > 0) {
            yawRate += this.turnAccel * steerScale / 16;
            if (yawRate > ONE) {
                yawRate = ONE;
            }

            // Below cruiseSpeed, yawRate stops one short of ±ONE.
            if (this.speed < this.cruiseSpeed && yawRate == ONE) {
                yawRate = ONE - 1;
            }
        } else if (steer < 0) {
            yawRate -= this.turnAccel * steerScale / 16;
            if (yawRate < -ONE) {
                yawRate = -ONE;
            }

            if (this.speed < this.cruiseSpeed && yawRate == -ONE) {
                yawRate = -ONE + 1;
            }
        } else {
            // With steering released, yawRate is damped toward 0 and snapped to 0 once it is
            // within one step; 1000 with damping 614 goes to 386, then to 0.
            int damping = this.turnDamping * steerScale / 16;
            if (yawRate > 0) {
                yawRate -= damping;
            }

            if (yawRate < 0) {
                yawRate += damping;
            }

            if (Math.abs(yawRate) < damping) {
                yawRate = 0;
            }
        }

        // brakeRamp climbs 2 per frame to 8. The drain is hitPenalty × ramp / 16 with a steer
        // angle and / 8 without, so hitPenalty 32 drains 16 or 32 per frame at full ramp.
        if (pedal < 0) {
            if (brakeRamp < 8) {
                brakeRamp += 2;
            }

            if (steerAngle != 0) {
                this.progress -= this.hitPenalty * brakeRamp / 16;
            } else {
                this.progress -= this.hitPenalty * brakeRamp / 8;
            }

            this.trackSide = -1;
        } else {
            brakeRamp = 0;
        }

        // Hand input also drains half a hitPenalty per frame.
        if (input != 0) {
            this.progress -= this.hitPenalty / 2;
            this.trackSide = -1;
        }

        // Outside the shift pause, coasting loses 1 progress per frame; it can reach -1, which the
        // row check below handles. With the pedal in use and a negative roadOffset, progress
        // instead gains the frame-scaled roadOffset / 64, e.g. +2 for -128 if the scaling leaves
        // it unchanged.
        if (this.pauseFrames == 0) {
            if (pedal == 0 && !reverse) {
                if (this.progress >= 0) {
                    --this.progress;
                }

                this.trackSide = 0;
            } else if (this.roadOffset < 0) {
                this.progress -= MainCanvas.scaleByFrameTime(this.roadOffset) / 64;
            }
        } else {
            --this.pauseFrames;
        }

        // bonusScore is recomputed each frame; the drain uses prevState from the previous frame's
        // wall tests, since this frame's tests run later.
        this.bonusScore = 0;
        if (this.pauseFrames == 0) {
            if (this.prevState != STATE_NONE) {
                if (this.prevState == STATE_BONUS_HIGH) {
                    if (this.speed > this.cruiseSpeed) {
                        this.bonusScore = MainCanvas.scaleByFrameTime(this.bonusRates[0]);
                        this.progress -= this.bonusScore;
                    }
                } else if (this.prevState == STATE_BONUS_LOW && this.speed > this.cruiseSpeed) {
                    this.bonusScore = MainCanvas.scaleByFrameTime(this.bonusRates[1]);
                    this.progress -= this.bonusScore;
                }
            }

            // Holding a steer angle above cruiseSpeed + 10 (65) costs scrapePenalty per frame, or
            // half that while slip is 0.
            if (steerAngle != 0 && this.speed > this.cruiseSpeed + 10) {
                if (slip != 0) {
                    this.progress -= MainCanvas.scaleByFrameTime(this.scrapePenalty);
                } else {
                    this.progress -= MainCanvas.scaleByFrameTime(this.scrapePenalty) / 2;
                }
            }
        }

        // nitro boost
        if (nitro && this.nitroCharge / 256 != 0 && this.nitroTimer == 0) {
            // A burst starts only with a whole unit (256) charged and no burst running. Braking or
            // hand input ends it at once, and the unit is spent whenever it ends. BOOST_FLAG stays
            // set only while frames remain.
            this.nitroTimer = NITRO_DURATION;
            MainCanvas.playSound(6, 1);
        }

        if (this.nitroTimer > 0) {
            --this.nitroTimer;
            if (pedal < 0 || input != 0) {
                this.nitroTimer = 0;
            }

            if (this.nitroTimer == 0) {
                this.nitroCharge -= 256;
                this.stateFlags &= ~BOOST_FLAG;
            } else {
                this.stateFlags |= BOOST_FLAG;
            }
        } else {
            this.stateFlags &= ~BOOST_FLAG;
        }

        // The display first takes the charge's whole units while keeping its own remainder, then
        // eases 1/8 of the way; display 700 with charge 512 gives (700 × 7 + 512) / 8 = 676.
        if (this.nitroCharge != this.nitroDisplay) {
            if (this.nitroCharge / 256 != this.nitroDisplay / 256) {
                this.nitroDisplay = this.nitroDisplay % 256 + this.nitroCharge / 256 * 256;
            }

            this.nitroDisplay = (this.nitroDisplay * 7 + this.nitroCharge) / 8;
        }

        // Throttle adds 16 progress, or 32 on boost. Below the top row and not reversing, passing
        // the row length moves up a row with progress 0 and a shift pause; otherwise progress
        // stops at the row length. With row length 80, the 6th frame reaches 96 > 80 and shifts.
        if (this.pauseFrames == 0 && pedal > 0) {
            if ((this.stateFlags & BOOST_FLAG) != 0) {
                this.progress += NITRO_MULT * MainCanvas.scaleByFrameTime(16);
            } else {
                this.progress += MainCanvas.scaleByFrameTime(16);
            }

            this.trackSide = 1;
            if (this.tableIndex < this.lastIndex && (this.stateFlags & REVERSE_FLAG) == 0) {
                if (this.progress > this.segmentTable[this.tableIndex][1]) {
                    this.progress = 0;
                    ++this.tableIndex;
                    this.trackSide = 0;
                    this.pauseFrames = this.pauseTotal;
                }
            } else if (this.progress >= this.segmentTable[this.tableIndex][1]) {
                this.progress = this.segmentTable[this.tableIndex][1];
            }
        }
        // LEFT_FLAG mirrors trackSide == 1; updateSparks reads it.
        if (this.trackSide == 1) {
            this.stateFlags |= LEFT_FLAG;
        } else {
            this.stateFlags &= ~LEFT_FLAG;
        }

        // Negative progress drops one row and starts at that row's full length, so speed carries
        // on from the top of the lower row; in row 1 it clamps at 0.
        if (this.progress < 0) {
            if (this.tableIndex > 1) {
                --this.tableIndex;
                this.pauseFrames = 0;
                this.progress = this.segmentTable[this.tableIndex][1];
            } else {
                this.progress = 0;
            }
        }

        // speed = lower row's speed + smoothCurve(fraction) × the speed gap. For rows 55 → 138
        // with progress 40 of 80: fraction 2048, curve 2560, speed 55 + 2560 × 83 / 4096 = 106.
        int curve = this.smoothCurve(this.progress * 4096 / this.segmentTable[this.tableIndex][1]);
        this.speed = this.segmentTable[this.tableIndex - 1][0] + curve * (this.segmentTable[this.tableIndex][0] - this.segmentTable[this.tableIndex - 1][0]) / 4096;
        // Boost multiplies speed by 4505 / 4096, about 1.1: 106 → 116.
        if ((this.stateFlags & BOOST_FLAG) != 0) {
            this.speed = 4505 * this.speed / 4096;
        }
        if ((this.stateFlags & REVERSE_FLAG) != 0) {
            this.speed = -this.speed;
            // A reversing car with progress keeps a speed of at least -1, so the speed < 0 test
            // keeps REVERSE_FLAG on the next frame.
            if (this.speed == 0 && this.progress != 0) {
                this.speed = -1;
            }
        }

        // targetSpeed follows the same curve between the row's two target columns. During the
        // shift pause it blends linearly from the previous row's end target to this row's start;
        // with pauseTotal 4 and 3 frames left, blend is 1024, a quarter of the way.
        if (this.pauseFrames == 0) {
            this.targetSpeed = this.segmentTable[this.tableIndex][2] + curve * (this.segmentTable[this.tableIndex][3] - this.segmentTable[this.tableIndex][2]) / 4096;
        } else {
            int blend = (this.pauseTotal - this.pauseFrames) * 4096 / this.pauseTotal;
            this.targetSpeed = this.segmentTable[this.tableIndex - 1][3] + blend * (this.segmentTable[this.tableIndex][2] - this.segmentTable[this.tableIndex - 1][3]) / 4096;
        }

        // Reversing scales row 0's force by |speed| / (3 × cruiseSpeed), i.e. / 165. Rows above 1
        // blend the row forces linearly by progress. In row 1 the force rises from 0 to row 0's
        // force up to cruiseSpeed, then toward row 1's force by speed; speed 27 with force 2048
        // gives 2048 × 27 / 55 = 1005.
        if ((this.stateFlags & REVERSE_FLAG) != 0) {
            this.engineForce = this.segmentTable[0][4] * -this.speed / (this.cruiseSpeed * 3);
        } else if (this.tableIndex > 1) {
            this.engineForce = this.segmentTable[this.tableIndex - 1][4] + this.progress * (this.segmentTable[this.tableIndex][4] - this.segmentTable[this.tableIndex - 1][4]) / this.segmentTable[this.tableIndex][1];
        } else if (this.speed < this.cruiseSpeed) {
            // Below 1, including 0, the force is 0, so a standing car gets no yaw from turning.
            if (this.speed < 1) {
                this.engineForce = 0;
            } else {
                this.engineForce = this.segmentTable[0][4] * this.speed / this.cruiseSpeed;
            }
        } else {
            this.engineForce = this.segmentTable[0][4] + (this.speed - this.cruiseSpeed) * (this.segmentTable[this.tableIndex][4] - this.segmentTable[0][4]) / (this.segmentTable[this.tableIndex][0] - this.cruiseSpeed);
        }

        // Boost halves the force, and with it the turn per frame and the speed-driven body roll.
        if ((this.stateFlags & BOOST_FLAG) != 0) {
            this.engineForce >>= 1;
        }

        // STEADY_FLAG survives only while throttling.
        if (this.trackSide != 1) {
            this.stateFlags &= ~STEADY_FLAG;
        }

        // swayLimit shrinks with the gear: row 1 allows ±40, row 7 ±4. Reaching +limit under
        // throttle sets STEADY_FLAG, after which the offset eases back by 2 per frame while
        // throttle holds. At speed 0 it eases back by 4 from below and 2 from above; while
        // coasting it stays where it is.
        int swayLimit = 4 + (7 - this.tableIndex) * 6;
        if (this.speed != 0 && (this.stateFlags & STEADY_FLAG) == 0) {
            if (this.trackSide < 0) {
                this.lateralOffset -= MainCanvas.scaleByFrameTime(6);
                if (this.lateralOffset < -swayLimit) {
                    this.lateralOffset = -swayLimit;
                }
            } else if (this.trackSide > 0) {
                if (this.lateralOffset < 0) {
                    this.lateralOffset += MainCanvas.scaleByFrameTime(6);
                } else {
                    this.lateralOffset += MainCanvas.scaleByFrameTime(6);
                }

                if (this.lateralOffset > swayLimit) {
                    this.lateralOffset = swayLimit;
                    this.stateFlags |= STEADY_FLAG;
                }
            }
        } else if (this.lateralOffset < 0) {
            if (this.lateralOffset <= -4) {
                this.lateralOffset += 4;
            } else {
                this.lateralOffset = 0;
            }
        } else if (this.lateralOffset > 0) {
            if (this.lateralOffset >= 2) {
                this.lateralOffset -= 2;
            } else {
                this.lateralOffset = 0;
            }
        }

        // slideLimit falls from 4096 at standstill to 3328 at top speed; top 200 at speed 100
        // gives 3328 + 384 = 3712. |yawRate| at or above it counts as sliding.
        int slideLimit = 3328 + 768 * (this.segmentTable[this.lastIndex][0] - this.speed) / this.segmentTable[this.lastIndex][0];
        // steerAngle decays by brakeStep, with yaw nudged half a step, at or below cruiseSpeed, or
        // when there is no angle or no steering and yaw is under slideLimit. Otherwise it grows by
        // accelStep in yawRate's direction up to maxSteer. So a new angle needs yaw at slideLimit,
        // and steering keeps an existing one growing.
        if ((steerAngle == 0 || steer == 0) && Math.abs(yawRate) < slideLimit || this.speed <= this.cruiseSpeed) {
            if (steerAngle >= this.brakeStep) {
                steerAngle -= this.brakeStep;
                carPos.y += this.brakeStep / 2;
            } else if (steerAngle <= -this.brakeStep) {
                steerAngle += this.brakeStep;
                carPos.y -= this.brakeStep / 2;
            } else {
                steerAngle = 0;
            }
        } else if (yawRate > 0) {
            steerAngle += accelStep;
            if (steerAngle > this.maxSteer) {
                steerAngle = this.maxSteer;
            }
        } else {
            steerAngle -= accelStep;
            if (steerAngle < -this.maxSteer) {
                steerAngle = -this.maxSteer;
            }
        }

        // steerCurve is the angle squared against maxSteer, with the sign kept; maxSteer 256 and
        // angle 128 give square(2048) = 1024, so 64.
        if (steerAngle > 0) {
            steerCurve = this.square(steerAngle * 4096 / this.maxSteer) * this.maxSteer / 4096;
        } else {
            steerCurve = -(this.square(-steerAngle * 4096 / this.maxSteer) * this.maxSteer) / 4096;
        }

        // Force grows by |steerCurve| × 16 / ONE, so steerCurve 64 adds a quarter.
        this.engineForce = this.engineForce * (ONE + Math.abs(steerCurve) * 16) / ONE;
        // With the brake ramp full and no angle, steerAngle becomes 1. On the next frame this lets
        // BRAKE_FLAG start a drift, and the force is raised as for a full angle.
        if (steerAngle == 0 && brakeRamp >= 8) {
            steerAngle = 1;
            this.engineForce = this.engineForce * (ONE + this.maxSteer * 16) / ONE;
        }

        // SLIP_FLAG feeds updateSparks.
        if (Math.abs(yawRate) >= slideLimit) {
            this.stateFlags |= SLIP_FLAG;
        } else {
            this.stateFlags &= ~SLIP_FLAG;
        }

        // curveShape returns 768 for 1024, 2048 for 2048 and 4096 for 4096, so small yaw rates
        // turn less than in proportion.
        int turn;
        if (yawRate < 0) {
            turn = -this.curveShape(-yawRate);
        } else {
            turn = this.curveShape(yawRate);
        }

        // Yaw change per frame is engineForce × turn × k / (100 × ONE). k is 180 under STEER_FLAG,
        // drift or |slip| > 27, and 96 otherwise, negated when reversing. engineForce 100 with
        // turn 2048 gives 48 yaw units at 96 and 90 at 180.
        if ((this.stateFlags & STEER_FLAG) != 0 || Math.abs(slip) > 27 || (this.stateFlags & DRIFT_FLAG) != 0) {
            carPos.y += this.engineForce * turn * 180 / (100 * ONE);
        } else if ((this.stateFlags & REVERSE_FLAG) != 0) {
            carPos.y -= this.engineForce * turn * 96 / (100 * ONE);
        } else {
            carPos.y += this.engineForce * turn * 96 / (100 * ONE);
        }

        // The rotation is rebuilt from the updated angles before velocity is derived, so velocity
        // follows this frame's yaw.
        this.carTransform.setRotationX(carPos.x);
        this.carTransform.rotateY(carPos.y);
        this.carTransform.rotateZ(carPos.z);
        this.tmpA.set(-ONE, 0, 0);
        this.carTransform.rotateVector(this.tmpA, this.carForward);
        this.velocity.copyFrom(this.carForward);
        // Without slip, velocity is carForward × speed / ONE. With slip it is carForward × 4/3 ×
        // speed plus the perpendicular (-z, y, x) scaled by speed × slip × 2 / (ONE × maxSteer ×
        // 3). Forward (4096, 0, 0) at speed 60 and slip 2 × maxSteer gives 80 forward and 80
        // sideways.
        if (slip == 0 && (this.stateFlags & DRIFT_FLAG) == 0) {
            this.velocity.x *= this.speed;
            this.velocity.y *= this.speed;
            this.velocity.z *= this.speed;
            this.velocity.x /= ONE;
            this.velocity.y /= ONE;
            this.velocity.z /= ONE;
        } else {
            int vx = this.velocity.x;
            int vy = this.velocity.y;
            int vz = this.velocity.z;
            int scaledX = vx * (this.speed * slip * 2);
            int scaledY = vy * (this.speed * slip * 2);
            int scaledZ = vz * (this.speed * slip * 2);
            int sideX = scaledX / (ONE * this.maxSteer * 3);
            int sideY = scaledY / (ONE * this.maxSteer * 3);
            int sideZ = scaledZ / (ONE * this.maxSteer * 3);
            this.tmpB.y = sideY;
            this.tmpB.x = -sideZ;
            this.tmpB.z = sideX;
            this.velocity.x *= 4 * this.speed;
            this.velocity.y *= 4 * this.speed;
            this.velocity.z *= 4 * this.speed;
            this.velocity.x /= 3 * ONE;
            this.velocity.y /= 3 * ONE;
            this.velocity.z /= 3 * ONE;
            this.velocity.x += this.tmpB.x;
            this.velocity.y += this.tmpB.y;
            this.velocity.z += this.tmpB.z;
        }

        // Contacts run before the move. They may rewrite velocity and push carPosition, and they
        // set the flags the crash branch reads on the next frame.
        if (rivals != null) {
            this.checkRivalCollisions(rivals, rivalCount);
        }

        if (traffic != null) {
            this.checkTraffic(traffic);
        }

        // prevPosition keeps the point before the move; the wall responses below undo the move by
        // subtracting velocity instead.
        this.prevPosition.copyFrom(this.carPosition);
        this.carPosition.x += this.velocity.x;
        this.carPosition.y += this.velocity.y;
        this.carPosition.z += this.velocity.z;
        // surfaceInfo for the new position, searched starting from the current segment.
        surfaceInfo = this.track.locateSegment(this.carPosition.x, this.carPosition.z, this.segment);
        // Contact state is cleared here; the wall tests below refill it for the next frame's drain
        // and for updateCamera's body shake.
        this.prevState = STATE_NONE;
        this.hitKind = HIT_NONE;
        this.hitStrength = 0;
        // Graze threshold is the half width squared: 32 × 32 = 1024.
        int maxDist = this.carHalfWidth * this.carHalfWidth;
        this.tmpF.set(0, 0, 0);
        this.tmpA.set(0, 0, 0);
        this.tmpG.set(0, 0, 0);
        int edge = this.segment * 72;

        // Wall proximity check 1
        this.tmpE.x = -(this.trackData[edge + 6 + 2] - this.trackData[edge + 3 + 2]);
        // tmpE is the xz normal of the edge between the points at block offsets 3 and 6. Its dot
        // with the vector to the point is the signed distance times the edge length, so for longer
        // edges the graze test triggers only closer to the edge.
        this.tmpE.z = this.trackData[edge + 6] - this.trackData[edge + 3];
        this.tmpC.x = this.trackData[edge + 6] - this.carPosition.x;
        this.tmpC.z = this.trackData[edge + 6 + 2] - this.carPosition.z;
        long cross;
        if ((cross = this.tmpE.x * this.tmpC.x + this.tmpE.z * this.tmpC.z) > -maxDist) {
            this.addScore(2);
            this.prevState = STATE_BONUS_LOW;
            this.hitKind = HIT_RIGHT;
            // hitStrength = (dot + 1024) / 4096, capped at 16, which updateCamera uses as the
            // shake size.
            this.hitStrength = (int) ((cross + maxDist) / 4096L);
            if (this.hitStrength > 16) {
                this.hitStrength = 16;
            }

            MainCanvas.probe(4);
        } else {
            MainCanvas.probe(4);
        }

        // Wall collision check 1
        edge = this.segment * 72 + 24;
        this.tmpE.x = -(this.trackData[edge + 6 + 2] - this.trackData[edge + 3 + 2]);
        this.tmpE.z = this.trackData[edge + 6] - this.trackData[edge + 3];
        // The collision threshold is |E|² / 16, i.e. a signed distance of |E| / 16; surface code 5
        // also counts as a collision.
        long wallLimit = (this.tmpE.x * this.tmpE.x + this.tmpE.z * this.tmpE.z) / 16;
        this.tmpC.x = this.trackData[edge + 6] - this.carPosition.x;
        this.tmpC.z = this.trackData[edge + 6 + 2] - this.carPosition.z;
        long wallDot = this.tmpE.x * this.tmpC.x + this.tmpE.z * this.tmpC.z;
        if (wallDot > -wallLimit || (surfaceInfo & 255) == 5) {
            ++this.wallHits;
            this.prevState = STATE_BONUS_HIGH;
            this.hitKind = HIT_RIGHT;
            this.addScore(0);
            // A wall hit starts a spin only above cruiseSpeed.
            if (this.speed > this.cruiseSpeed) {
                this.spinTimer = SPIN_RATE;
            }

            // Response: undo the move, keep half of velocity's component along the wall and add
            // tmpE / 256. If the new spot still has surface code 5, the car returns to the
            // pre-move point.
            this.carPosition.x -= this.velocity.x;
            this.carPosition.y -= this.velocity.y;
            this.carPosition.z -= this.velocity.z;
            int savedX = this.carPosition.x;
            int savedZ = this.carPosition.z;
            this.tmpF.x = -this.tmpE.z;
            this.tmpF.z = this.tmpE.x;
            this.tmpF.y = 0;
            if (this.tmpE.z != 0 || this.tmpE.x != 0) {
                this.tmpA.x = this.velocity.x;
                this.tmpA.z = this.velocity.z;
                this.tmpF.normalize();
                // tmpF is normalized to length 4096, so along is the velocity component in world
                // units and tmpA is its projection back onto the wall direction.
                long along = (this.tmpF.x * this.tmpA.x + this.tmpF.z * this.tmpA.z) / 4096;
                this.tmpA.x = (int) (this.tmpF.x * along / 4096L);
                this.tmpA.z = (int) (this.tmpF.z * along / 4096L);
                this.carPosition.x += this.tmpA.x / 2;
                this.carPosition.z += this.tmpA.z / 2;
                this.carPosition.x += this.tmpE.x / 256;
                this.carPosition.z += this.tmpE.z / 256;
                if ((0xff & this.track.locateSegment(this.carPosition.x, this.carPosition.z, this.segment)) == 5) {
                    this.carPosition.x = savedX;
                    this.carPosition.z = savedZ;
                }

                // Yaw kick: yawRate jumps to +4096 and yaw by +16, with steerAngle set to half of
                // maxSteer. If yawRate is already at -1024 or below, yawRate goes to 0 instead.
                // Signs and the threshold flip when the car faces backward.
                if ((this.stateFlags & BACKWARD_FLAG) != 0) {
                    if (yawRate < 1024) {
                        yawRate = -4096;
                    } else {
                        yawRate = 0;
                    }

                    carPos.y -= 16;
                } else {
                    if (yawRate > -1024) {
                        steerAngle = this.maxSteer >> 1;
                        yawRate = 4096;
                    } else {
                        yawRate = 0;
                    }

                    carPos.y += 16;
                }

                // tmpG is the motion the wall allows: the kept slide plus the normal push.
                this.tmpG.x = this.tmpA.x + this.tmpE.x / 256;
                this.tmpG.z = this.tmpA.z + this.tmpE.z / 256;

                int wallSpeed;
                // The wall allows only the speed of the slide-plus-push vector. Progress is
                // drained 16 at a time and speed re-blended linearly between rows until it fits;
                // falling below row 1 stops the car at speed 0.
                if ((wallSpeed = Vec3.sqrt(this.tmpG.x * this.tmpG.x + this.tmpG.z * this.tmpG.z)) < this.speed) {
                    while (this.speed > wallSpeed && this.tableIndex >= 1) {
                        this.progress -= MainCanvas.scaleByFrameTime(16);
                        if (this.progress < 0) {
                            --this.tableIndex;
                            if (this.tableIndex < 1) {
                                this.tableIndex = 1;
                                this.pauseFrames = 0;
                                this.speed = 0;
                                this.progress = 0;
                                break;
                            }

                            this.progress = this.segmentTable[this.tableIndex][1];
                        }

                        this.speed = this.segmentTable[this.tableIndex - 1][0] + this.progress * (this.segmentTable[this.tableIndex][0] - this.segmentTable[this.tableIndex - 1][0]) / this.segmentTable[this.tableIndex][1];
                    }

                    if (this.tableIndex < 1) {
                        this.tableIndex = 1;
                        this.pauseFrames = 0;
                    }
                }
            }
        }

        // Wall proximity check 2
        edge = this.segment * 72 + 36;
        // Second graze test, on the block at offset 36, with the opposite sign: the car counts as
        // near when the dot is below 1024, and hitStrength is (1024 - dot) / 4096, capped at 16.
        this.tmpE.x = -(this.trackData[edge + 6 + 2] - this.trackData[edge + 3 + 2]);
        this.tmpE.z = this.trackData[edge + 6] - this.trackData[edge + 3];
        this.tmpD.x = this.trackData[edge + 6] - this.carPosition.x;
        this.tmpD.z = this.trackData[edge + 6 + 2] - this.carPosition.z;
        long innerDot;
        if ((innerDot = this.tmpE.x * this.tmpD.x + this.tmpE.z * this.tmpD.z) < maxDist) {
            this.addScore(2);
            this.prevState = STATE_BONUS_LOW;
            this.hitKind = HIT_LEFT;
            this.hitStrength = (int) ((maxDist - innerDot) / 4096L);
            if (this.hitStrength > 16) {
                this.hitStrength = 16;
            }

            MainCanvas.probe(4);
        } else {
            MainCanvas.probe(4);
        }

        // Wall collision check 2
        edge = this.segment * 72 + 60;
        this.tmpE.x = -(this.trackData[edge + 6 + 2] - this.trackData[edge + 3 + 2]);
        this.tmpE.z = this.trackData[edge + 6] - this.trackData[edge + 3];
        // Mirror of the first collision test, on the block at offset 60, with surface code 4, a
        // left-side spin and the push taken along -tmpE.
        long outerLimit = (this.tmpE.x * this.tmpE.x + this.tmpE.z * this.tmpE.z) / 16;
        this.tmpD.x = this.trackData[edge + 6] - this.carPosition.x;
        this.tmpD.z = this.trackData[edge + 6 + 2] - this.carPosition.z;
        long outerDot = this.tmpE.x * this.tmpD.x + this.tmpE.z * this.tmpD.z;
        if (outerDot < outerLimit || (surfaceInfo & 255) == 4) {
            this.addScore(0);
            ++this.wallHits;
            this.prevState = STATE_BONUS_HIGH;
            this.hitKind = HIT_LEFT;
            if (this.speed > this.cruiseSpeed) {
                this.spinTimer = -SPIN_RATE;
            }

            this.carPosition.x -= this.velocity.x;
            this.carPosition.y -= this.velocity.y;
            this.carPosition.z -= this.velocity.z;
            int savedX = this.carPosition.x;
            int savedZ = this.carPosition.z;
            this.tmpF.x = -this.tmpE.z;
            this.tmpF.z = this.tmpE.x;
            this.tmpF.y = 0;
            if (this.tmpE.z != 0 || this.tmpE.x != 0) {
                this.tmpA.x = this.velocity.x;
                this.tmpA.z = this.velocity.z;
                this.tmpF.normalize();
                long along = (this.tmpF.x * this.tmpA.x + this.tmpF.z * this.tmpA.z) / 4096;
                this.tmpA.x = (int) (this.tmpF.x * along / 4096L);
                this.tmpA.z = (int) (this.tmpF.z * along / 4096L);
                this.carPosition.x += this.tmpA.x / 2;
                this.carPosition.z += this.tmpA.z / 2;
                this.carPosition.x += -this.tmpE.x / 256;
                this.carPosition.z += -this.tmpE.z / 256;
                if ((0xff & this.track.locateSegment(this.carPosition.x, this.carPosition.z, this.segment)) == 4) {
                    this.carPosition.x = savedX;
                    this.carPosition.z = savedZ;
                }

                if ((this.stateFlags & BACKWARD_FLAG) != 0) {
                    if (yawRate > -1024) {
                        yawRate = 4096;
                    } else {
                        yawRate = 0;
                    }

                    carPos.y += 16;
                } else {
                    if (yawRate < 1024) {
                        steerAngle = -(this.maxSteer >> 1);
                        yawRate = -4096;
                    } else {
                        yawRate = 0;
                    }

                    carPos.y -= 16;
                }

                this.tmpG.x = this.tmpA.x + this.tmpE.x / 256;
                this.tmpG.z = this.tmpA.z + this.tmpE.z / 256;
                int wallSpeed;
                if ((wallSpeed = Vec3.sqrt(this.tmpG.x * this.tmpG.x + this.tmpG.z * this.tmpG.z)) < this.speed) {
                    while (this.speed > wallSpeed && this.tableIndex >= 1) {
                        this.progress -= MainCanvas.scaleByFrameTime(16);
                        if (this.progress < 0) {
                            --this.tableIndex;
                            if (this.tableIndex < 1) {
                                this.tableIndex = 1;
                                this.pauseFrames = 0;
                                this.speed = 0;
                                this.progress = 0;
                                break;
                            }

                            this.progress = this.segmentTable[this.tableIndex][1];
                        }

                        this.speed = this.segmentTable[this.tableIndex - 1][0] + this.progress * (this.segmentTable[this.tableIndex][0] - this.segmentTable[this.tableIndex - 1][0]) / this.segmentTable[this.tableIndex][1];
                    }
                }
            }
        }

        // After a wall response has moved the car, surface codes above 3 are looked up again for
        // the new position.
        if ((surfaceInfo & 255) > 3) {
            surfaceInfo = this.track.locateSegment(this.carPosition.x, this.carPosition.z, this.segment);
        }

        // heightUnderCar comes from the packed segment and surface code; it is static and read
        // back below.
        heightUnderCar = this.track.heightOnSegment(this.carPosition.x, this.carPosition.z, surfaceInfo >> 8, surfaceInfo & 255, true);
        this.tmpH.set(0, 0, 0);
        // Segment tracking starts by finding the nearest of three reference points, at segment
        // offsets 15, 27 and 63; nearestEdge is that point's offset.
        int centerBase = this.segment * 72 + 12;
        this.tmpH.x = this.carPosition.x - this.trackData[centerBase + 3];
        this.tmpH.z = this.carPosition.z - this.trackData[centerBase + 3 + 2];
        int sideBase = this.segment * 72 + 24;
        this.tmpD.x = this.carPosition.x - this.trackData[sideBase + 3];
        this.tmpD.z = this.carPosition.z - this.trackData[sideBase + 3 + 2];
        int otherBase = this.segment * 72 + 60;
        this.tmpC.x = this.carPosition.x - this.trackData[otherBase + 3];
        this.tmpC.z = this.carPosition.z - this.trackData[otherBase + 3 + 2];
        int distSide = this.tmpD.x * this.tmpD.x + this.tmpD.z * this.tmpD.z;
        int distOther = this.tmpC.x * this.tmpC.x + this.tmpC.z * this.tmpC.z;
        int distCenter = this.tmpH.x * this.tmpH.x + this.tmpH.z * this.tmpH.z;
        this.tmpI.set(0, 0, 0);
        int nearestEdge;
        // Ties with the centre point go to the centre point.
        if (distSide < distOther) {
            if (distSide < distCenter) {
                this.tmpI.copyFrom(this.tmpD);
                nearestEdge = 27;
            } else {
                this.tmpI.copyFrom(this.tmpH);
                nearestEdge = 15;
            }
        } else if (distOther < distCenter) {
            this.tmpI.copyFrom(this.tmpC);
            nearestEdge = 63;
        } else {
            this.tmpI.copyFrom(this.tmpH);
            nearestEdge = 15;
        }

        int oldSegment = this.segment;
        int newSegment = this.segment;
        this.tmpJ.set(0, 0, 0);
        int nearBase = this.segment * 72 + nearestEdge;
        this.tmpJ.x = this.trackData[nearBase + 3] - this.trackData[nearBase];
        this.tmpJ.z = this.trackData[nearBase + 3 + 2] - this.trackData[nearBase + 2];
        // The chosen point and the one 3 ints after it form a pair. If the car lies on the far
        // side of the first point from the second, the segment advances; if it lies beyond the
        // second point from the first, it goes back. Each crossing moves lapCounter by one, and
        // wrapping to segment 0 restarts frameCounter.
        if (this.tmpJ.x * this.tmpI.x + this.tmpJ.z * this.tmpI.z < 0) {
            ++newSegment;
            ++this.lapCounter;
            if (newSegment == this.track.segmentCount) {
                newSegment = 0;
                this.frameCounter = 0;
            }
        }

        this.tmpJ.x = -this.tmpJ.x;
        this.tmpJ.z = -this.tmpJ.z;
        this.tmpI.x = this.carPosition.x - this.trackData[nearBase + 3];
        this.tmpI.z = this.carPosition.z - this.trackData[nearBase + 3 + 2];
        if (this.tmpJ.x * this.tmpI.x + this.tmpJ.z * this.tmpI.z < 0) {
            --newSegment;
            --this.lapCounter;
            if (newSegment < 0) {
                newSegment = this.track.segmentCount - 1;
            }
        }

        // With 40 segments, the 40th net forward crossing brings lapCounter back to 0 and adds a
        // lap; backward crossings can make lapCounter negative.
        if (oldSegment != newSegment) {
            if (this.lapCounter >= this.track.segmentCount) {
                this.lapCounter -= this.track.segmentCount;
                ++this.lapCount;
            }

            // tmpI is measured again against the new segment's point, so the fraction below uses
            // the segment the car is now on.
            this.segment = newSegment;
            int newBase = this.segment * 72 + nearestEdge;
            this.tmpI.x = this.carPosition.x - this.trackData[newBase + 3];
            this.tmpI.z = this.carPosition.z - this.trackData[newBase + 3 + 2];
        }

        this.updateSegments();
        int roadBase = this.segment * 72 + 12;
        this.tmpK.set(0, 0, 0);
        // tmpK runs from the centre block's point at offset 18 to the one at 15; it also serves
        // the facing test at the end of the step.
        this.tmpK.x = this.trackData[roadBase + 3] - this.trackData[roadBase + 6];
        this.tmpK.y = this.trackData[roadBase + 4] - this.trackData[roadBase + 7];
        this.tmpK.z = this.trackData[roadBase + 5] - this.trackData[roadBase + 8];
        long fraction;
        // curveFactor = 4096 × projection / |tmpK|², with both terms divided by 256 first to keep
        // the products smaller, clamped to 0..4095. A point a quarter of the way along gives 1024.
        if ((fraction = 4096L * ((this.tmpK.x * this.tmpI.x + this.tmpK.z * this.tmpI.z) / 256) / ((this.tmpK.x * this.tmpK.x + this.tmpK.z * this.tmpK.z) / 256)) < 0L) {
            fraction = 0L;
        }

        if (fraction > 4095L) {
            fraction = 4095L;
        }

        this.curveFactor = (int) fraction;
        if (this.hitKind == HIT_LEFT) {
            this.groundHeightAt(this.segment, 3, 5, 1);
        } else if (this.hitKind == HIT_RIGHT) {
            this.groundHeightAt(this.segment, 0, 2, 1);
        } else {
            this.groundHeight();
        }

        // Takeoff and landing. rise is the height change between the centre-block points in the
        // direction of travel, taken across the segment change when there was one. drop is
        // measured from two segments back; facing backward swaps the ends and looks one segment
        // ahead.
        int groundY = heightUnderCar;
        int aheadIdx = this.segment * 72 + 12 + 4;
        int behindIdx = this.segment * 72 + 12 + 7;
        if ((this.stateFlags & BACKWARD_FLAG) == 0) {
            if (this.segment != oldSegment) {
                aheadIdx = this.segment * 72 + 12 + 4;
                behindIdx = oldSegment * 72 + 12 + 4;
            }
        } else if (this.segment != oldSegment) {
            behindIdx = this.segment * 72 + 12 + 7;
            aheadIdx = oldSegment * 72 + 12 + 7;
        } else {
            int swap = aheadIdx;
            aheadIdx = behindIdx;
            behindIdx = swap;
        }

        int rise = this.trackData[aheadIdx] - this.trackData[behindIdx];
        this.roadOffset = rise;
        int lookBack;
        if ((this.stateFlags & BACKWARD_FLAG) == 0) {
            if ((lookBack = this.segment - 2) < 0) {
                lookBack += this.track.segmentCount;
            }
        } else if ((lookBack = this.segment + 1) >= this.track.segmentCount) {
            lookBack -= this.track.segmentCount;
        }

        int drop = this.trackData[behindIdx] - this.trackData[lookBack * 72 + 12 + 4];
        // The car stays airborne while above the ground and faster than slowSpeed.
        if ((this.stateFlags & SPIN_FLAG) != 0 && this.carPosition.y - groundY >= 0 && this.speed > this.slowSpeed) {
            // airborne: keep falling
            this.carPosition.y += this.cameraOffset;
            // A launch at 30 climbs 30, 25, 20, 15, 10 and 5 (105 in all) before the car starts
            // falling.
            this.cameraOffset -= 5;
            this.cameraPos.x = this.carPosition.x;
            this.cameraPos.y = groundY;
            this.cameraPos.z = this.carPosition.z;
        } else if (this.segment != oldSegment && this.speed > this.slowSpeed && drop > rise + this.cameraLead + this.topSpeed - this.speed) {
            // leaving a crest fast enough to take off
            this.cameraPos.copyFrom(this.carPosition);
            // A takeoff needs a segment change, speed above slowSpeed and a drop larger than rise
            // + cameraLead + (topSpeed - speed), so faster cars take off from smaller drops. The
            // launch speed is drop / 4, kept within -15..30.
            if ((this.stateFlags & SPIN_FLAG) == 0) {
                this.cameraOffset = drop / 4;
                if (this.cameraOffset > 30) {
                    this.cameraOffset = 30;
                }

                if (this.cameraOffset < -15) {
                    this.cameraOffset = -15;
                }

                // Facing backward, the airborne orientation comes from the segment before the old
                // one.
                if ((this.stateFlags & BACKWARD_FLAG) != 0) {
                    this.cameraSegment = oldSegment - 1;
                    if (this.cameraSegment < 0) {
                        this.cameraSegment += this.track.segmentCount;
                    }
                } else {
                    this.cameraSegment = oldSegment;
                }

                this.stateFlags |= SPIN_FLAG;
            }
        } else {
            // Landing plays sound 3 and resets trackSide. On the ground the car sits on
            // heightUnderCar, and cameraPos follows it exactly.
            if ((this.stateFlags & SPIN_FLAG) != 0) {
                MainCanvas.playSound(3, 1);
                this.trackSide = 0;
                this.carPosition.y = heightUnderCar;
            } else {
                this.carPosition.y = Math.max(groundY, heightUnderCar);
            }

            this.cameraPos.copyFrom(this.carPosition);
            this.cameraOffset = 0;
            this.cameraSegment = this.segment;
            this.stateFlags &= ~SPIN_FLAG;
        }

        // facing against the track direction
        if (this.tmpK.x * this.carForward.x + this.tmpK.z * this.carForward.z > 0) {
            // A dot of exactly 0 (side-on) counts as backward. The flag flips the wall kicks and
            // the takeoff lookups on the next frame.
            this.stateFlags &= ~BACKWARD_FLAG;
            this.facingBack = false;
        } else {
            this.stateFlags |= BACKWARD_FLAG;
            this.facingBack = true;
        }

        // The yaw change is taken before wrapping, so startYaw keeps counting whole turns: 2040
        // turning by 16 adds 16 to startYaw, and the stored yaw becomes 8.
        this.startYaw += carPos.y - this.prevYaw;
        if (carPos.y >= 2048) {
            carPos.y -= 2048;
        }

        if (carPos.y < 0) {
            carPos.y += 2048;
        }

        this.prevYaw = carPos.y;
        // updateCamera needs this frame's position, angles and contact state, so it runs last.
        this.updateCamera();
        if (this.cooldown > 0) {
            --this.cooldown;
        }

    }

    /**
     * Height of the centre edge at the car's projection. along = dot / len, and the result is the
     * height of the point at offset 18 plus dy × along / len; on an edge of length 100 with the
     * car 25 along, that adds a quarter of dy.
     */
    public final int groundHeight() {
        this.relVec.set(0, 0, 0);
        this.dirVec.set(0, 0, 0);
        int base = this.segment * 72 + 12;
        this.relVec.x = this.carPosition.x - this.trackData[base + 6];
        this.relVec.z = this.carPosition.z - this.trackData[base + 8];
        this.dirVec.x = this.trackData[base + 3] - this.trackData[base + 6];
        this.dirVec.y = this.trackData[base + 3 + 1] - this.trackData[base + 7];
        this.dirVec.z = this.trackData[base + 3 + 2] - this.trackData[base + 8];
        int dot = this.dirVec.x * this.relVec.x + this.dirVec.z * this.relVec.z;
        int lenSq = this.dirVec.x * this.dirVec.x + this.dirVec.z * this.dirVec.z;
        int len = Vec3.sqrt(lenSq);
        int along = dot / len;
        return this.trackData[base + 7] + this.dirVec.y * along / len;
    }

    /**
     * Same interpolation on the 12-int block at toEdge × 12: 2 gives offset 24 and 5 gives offset
     * 60, the blocks the two collision tests use.
     */
    private int groundHeightAt(int segNum, int fromEdge, int toEdge, int mode) {
        int base = segNum * 72 + 12 * toEdge;
        this.relVec.set(0, 0, 0);
        this.dirVec.set(0, 0, 0);
        this.relVec.x = this.carPosition.x - this.trackData[base + 6];
        this.relVec.z = this.carPosition.z - this.trackData[base + 8];
        this.dirVec.x = this.trackData[base + 3] - this.trackData[base + 6];
        this.dirVec.y = this.trackData[base + 3 + 1] - this.trackData[base + 7];
        this.dirVec.z = this.trackData[base + 3 + 2] - this.trackData[base + 8];
        int dot = this.dirVec.x * this.relVec.x + this.dirVec.z * this.relVec.z;
        int lenSq = this.dirVec.x * this.dirVec.x + this.dirVec.z * this.dirVec.z;
        int len = Vec3.sqrt(lenSq);
        int along = dot / len;
        return this.trackData[base + 7] + this.dirVec.y * along / len;
    }

    /*
     * Builds the road-aligned rotation, the car's corner points and the body matrix.
     */
    public final void updateCamera() {
        // Road tilt. On the ground the rotation blends the previous and current segments' pitch
        // and heading over the first half of the segment; airborne it keeps cameraSegment's
        // transform.
        if ((this.stateFlags & SPIN_FLAG) == 0) {
            int blend;
            if ((blend = this.curveFactor) < CURVE_SCALE) {
                int cur;
                int prev;
                if ((prev = (cur = this.segment) - 1) < 0) {
                    prev = this.track.segmentCount - 1;
                }

                int prevPitch = this.track.segmentPitches[prev];
                int curPitch = this.track.segmentPitches[cur];
                int prevHeading = this.track.segmentYaws[prev];
                int curHeading = this.track.segmentYaws[cur];
                // Angles are moved to the near side of the 2048 circle before blending: previous
                // heading 2000 and current 40 become -48 and 40, and a half blend gives -4 rather
                // than 1020.
                if (curPitch > prevPitch) {
                    if (curPitch - prevPitch > 1024) {
                        curPitch -= 2048;
                    }
                } else if (prevPitch - curPitch > 1024) {
                    prevPitch -= 2048;
                }

                if (curHeading > prevHeading) {
                    if (curHeading - prevHeading > 1024) {
                        curHeading -= 2048;
                    }
                } else if (prevHeading - curHeading > 1024) {
                    prevHeading -= 2048;
                }

                // The weights are curveFactor / 2048, so curveFactor 1024 takes half of each.
                int pitch = (curPitch * blend + prevPitch * (CURVE_SCALE - blend)) / CURVE_SCALE;
                int heading = (curHeading * blend + prevHeading * (CURVE_SCALE - blend)) / CURVE_SCALE;
                // Turn into the blended heading, tilt by -pitch about that frame's X axis, then
                // turn back, so the tilt axis follows the road heading.
                this.cameraRot.setIdentity();
                this.cameraRot.rotateY(heading);
                this.cameraRot.rotateX(-pitch);
                this.cameraRot.rotateY(-heading);
            } else {
                // From halfway on, the segment's own transform is used; the blend above already
                // gives the current segment almost full weight just before 2048.
                this.cameraRot.copyFrom(this.track.transforms[this.segment]);
            }
        } else {
            this.cameraRot.copyFrom(this.track.transforms[this.cameraSegment]);
        }

        // The drawn heading is yaw plus 512 (a quarter of the 2048 circle) plus steerAngle, so
        // drift angles show on the body.
        int heading = carPos.y + 512 + steerAngle;
        this.tmpM.copyFrom(this.cameraPos);
        this.tmpTransform.setIdentity();
        // During a crash the frame slides along carForward by bumpDistance / 16384 and spins by
        // bumpDistance. After 13 frames that is 1664 yaw units and 416 world units for a forward
        // of length 4096.
        if (this.bumpCountdown != 0) {
            this.tmpM.x += this.carForward.x * this.bumpDistance / 16384;
            this.tmpM.y += this.carForward.y * this.bumpDistance / 16384;
            this.tmpM.z += this.carForward.z * this.bumpDistance / 16384;
            heading += this.bumpDistance;
        }

        this.tmpTransform.translate(this.tmpM.x, this.tmpM.y, this.tmpM.z);
        this.tmpTransform.multiply(this.cameraRot);
        this.tmpTransform.rotateY(heading);
        // Footprint: ±carHalfWidth across and from -carLength to carHeight - 24 along; with 32, 67
        // and 115 that is x ±32, z -67..91, transformed into world space.
        int left = -this.carHalfWidth;
        int right = this.carHalfWidth;
        int front = -this.carLength;
        int back = this.carHeight - 24;
        this.corners[0].set(left, 0, front);
        this.corners[1].set(right, 0, front);
        this.corners[2].set(right, 0, back);
        this.corners[3].set(left, 0, back);

        for (int i = 0; i < 4; ++i) {
            this.tmpTransform.transformPoint(this.corners[i], this.tmpL);
            this.corners[i].copyFrom(this.tmpL);
        }

        int pitch = 0;
        int roll = 0;
        this.bodyTransform.setIdentity();
        int bodyHeading = carPos.y + 512 + steerAngle;
        // Pitch comes from lateralOffset. Roll is force × yawRate / 16384, minus steerAngle
        // (clamped to ±300) × tiltRates[1], plus 4 × spinTimer. At full steer a sine wobble scaled
        // by 16 / 32768 is added. A graze adds a pitch shake and a roll of hitKind × hitStrength.
        if (this.crashed == 0) {
            pitch = this.lateralOffset * this.tiltRates[0] / 4096;
            int lean = this.engineForce * yawRate / 16384;
            int clamped;
            if ((clamped = steerAngle) > 300) {
                clamped = 300;
            }

            if (clamped < -300) {
                clamped = -300;
            }

            roll = lean - clamped * this.tiltRates[1] / 4096 + this.spinTimer * 4;
            if (Math.abs(steerAngle) == this.maxSteer) {
                roll += 16 * MathUtil.sin(this.frameCounter * this.speed * 8) / 32768;
            }

            if (this.bonusScore != 0 && this.prevState == STATE_BONUS_LOW) {
                pitch += this.hitStrength * MathUtil.sin(this.frameCounter * this.speed * 8) / 32768;
                roll += this.hitKind * this.hitStrength;
            }
        }

        if (this.bumpCountdown != 0 && this.crashed == 0) {
            this.tmpN.x = this.carForward.x * this.bumpDistance / 16384;
            this.tmpN.y = this.carForward.y * this.bumpDistance / 16384;
            this.tmpN.z = this.carForward.z * this.bumpDistance / 16384;
            this.bodyTransform.m03 = this.carPosition.x + this.tmpN.x;
            this.bodyTransform.m13 = this.carPosition.y + this.tmpN.y;
            this.bodyTransform.m23 = this.carPosition.z + this.tmpN.z;
            this.bodyTransform.multiply(this.cameraRot);
            this.bodyTransform.rotateY(bodyHeading + this.bumpDistance);
            this.bodyTransform.rotateX(pitch);
            this.bodyTransform.rotateZ(roll);
        } else {
            this.bodyTransform.m03 = this.carPosition.x;
            this.bodyTransform.m13 = this.carPosition.y;
            this.bodyTransform.m23 = this.carPosition.z;
            this.bodyTransform.multiply(this.cameraRot);
            this.bodyTransform.rotateY(bodyHeading);
            this.bodyTransform.rotateX(pitch);
            this.bodyTransform.rotateZ(roll);
        }

        // The body matrix is then scaled by a quarter on each axis and given a fixed extra Y
        // rotation, both multiplied in after the body transform.
        this.bodyTransform.toMatrix(this.bodyMatrix);
        // scale the model down to a quarter
        this.tmpMatrix.setIdentity();
        this.tmpMatrix.m00 /= 4;
        this.tmpMatrix.m11 /= 4;
        this.tmpMatrix.m22 /= 4;
        this.bodyMatrix.multiplyBy(this.tmpMatrix);
        this.tmpMatrix.setIdentity();
        this.tmpMatrix.setRotY(2035);
        this.bodyMatrix.multiplyBy(this.tmpMatrix);
    }

    public final void updateSteering(int steer) {
        // spinPhase moves by (targetSpeed - 1000) / 20 per frame and keeps its sign under %.
        // targetSpeed 3000 subtracts 100 per frame, and the value stays within -4095..4095.
        this.spinPhase -= (this.targetSpeed - 1000) / 20;
        this.spinPhase %= 4096;
        // steerOffset reaches ±495 from 0 in 5 frames (550 clamped to 495) and returns from 495 in
        // 9 idle frames of 55.
        if (steer > 0) {
            this.steerOffset += 110;
        } else if (steer < 0) {
            this.steerOffset -= 110;
        } else if (this.steerOffset > 0) {
            this.steerOffset -= 55;
            if (this.steerOffset < 0) {
                this.steerOffset = 0;
            }
        } else if (this.steerOffset < 0) {
            this.steerOffset += 55;
            if (this.steerOffset > 0) {
                this.steerOffset = 0;
            }
        }

        if (this.steerOffset > 495) {
            this.steerOffset = 495;
        } else if (this.steerOffset < -495) {
            this.steerOffset = -495;
        }

    }

    /**
     * Traffic contact tested as box-corner overlap through wallZone. A fast contact with headings
     * 90° or more apart becomes a crash; anything else pushes the car out, kicks its yaw and cuts
     * its speed.
     */
    private void checkTraffic(Kart[] traffic) {
        if (traffic != null) {
            // The car's box axes come from carForward in xz, and tmpQ is speed along that axis.
            tmpO.set(carForward.x, 0, carForward.z);
            tmpP.set(-carForward.z, 0, carForward.x);
            int[] dims = new int[3];
            dims[0] = carLength;
            dims[1] = carHeight;
            dims[2] = carHalfWidth;
            tmpQ.set(tmpO.x * speed / 4096, 0, tmpO.z * speed / 4096);

            for (int i = 0; i < traffic.length; ++i) {
                Kart rival = traffic[i];
                tmpR.set(rival.position.x - carPosition.x, 0, rival.position.z - carPosition.z);
                // Broad test: within 768 on both axes and squared distance below 4 × startX ×
                // startY. The kart's startX, startY and startZ serve as its forward, rear and side
                // extents.
                if (Math.abs(tmpR.x) < 768 && Math.abs(tmpR.z) < 768) {
                    int dx2 = tmpR.x * tmpR.x + tmpR.z * tmpR.z;
                    int speedSq = rival.startX * rival.startY * 2;
                    if (dx2 < speedSq + speedSq) {
                        // rival.direction is normalized in place, so the kart's own vector
                        // changes.
                        rival.direction.normalize();
                        tmpS.copyFrom(rival.direction);
                        tmpT.set(-rival.direction.z, 0, rival.direction.x);
                        int[] dims1 = new int[3];
                        dims1[0] = rival.startX;
                        dims1[1] = rival.startY;
                        dims1[2] = rival.startZ;
                        int hitFlags;
                        if ((hitFlags = wallZone(tmpO, tmpP, tmpS, tmpT, dims, dims1, tmpR, tmpU)) != 0) {
                            tmpV.set(tmpS.x * rival.speedScale / 4096, 0, tmpS.z * rival.speedScale / 4096);
                            tmpW.set(tmpQ.x - tmpV.x, tmpQ.y - tmpV.y, tmpQ.z - tmpV.z);
                            int dotFwd = tmpO.x * tmpS.x + tmpO.z * tmpS.z;
                            // A crash needs speed × 36000 / 55000 above 120 (speed 185 and up; 184
                            // gives exactly 120) and headings 90° or more apart. It starts the
                            // 13-frame countdown and adds 1600 to throttle.
                            if (speed * 36000 / 55000 > 120 && dotFwd <= 0) {
                                stateFlags |= CRASH_FLAG;
                                stateFlags |= HIT_FLAG;
                                if (hitCooldown == 0) {
                                    MainCanvas.playSound(2, 1);
                                    hitCooldown = 20;
                                }

                                addScore(4);
                                crashOffset.x = rival.position.x - carPosition.x;
                                crashOffset.z = rival.position.z - carPosition.z;
                                bumpCountdown = BUMP_FRAMES;
                                bumpTimer = 50;
                                bumpDistance = 0;
                            } else {
                                stateFlags |= HIT_FLAG;
                                if (hitCooldown == 0) {
                                    MainCanvas.playSound(2, 1);
                                    hitCooldown = 20;
                                }

                                // Otherwise the car is pushed by 5000 / 4096 (about 1.22) of
                                // wallZone's push vector and kicked by side. Right contact sets
                                // yawRate to +4096 and yaw +16, left is the mirror, and contact on
                                // both sides only spins.
                                carPosition.x += 5000 * tmpU.x / 4096;
                                carPosition.z += 5000 * tmpU.z / 4096;
                                if ((hitFlags & (SIDE_RIGHT | SIDE_LEFT)) == (SIDE_RIGHT | SIDE_LEFT)) {
                                    if (speed > cruiseSpeed) {
                                        spinTimer = SPIN_RATE;
                                    }
                                } else if ((hitFlags & SIDE_RIGHT) != 0) {
                                    yawRate = 4096;
                                    carPos.y += 16;
                                    if (speed > cruiseSpeed) {
                                        spinTimer = SPIN_RATE;
                                    }
                                } else if ((hitFlags & SIDE_LEFT) != 0) {
                                    yawRate = -4096;
                                    carPos.y -= 16;
                                    if (speed > cruiseSpeed) {
                                        spinTimer = -SPIN_RATE;
                                    }
                                }

                                int target;
                                // A front contact while going forward slows the car to speed -
                                // |push|, draining progress 16 at a time with a linear row blend.
                                // A rear contact while reversing does the same toward zero,
                                // stopping at progress 0.
                                if ((hitFlags & SIDE_FRONT) != 0 && (stateFlags & REVERSE_FLAG) == 0
                                        && (target = speed - (int) Math.sqrt(tmpU.x * tmpU.x + tmpU.z * tmpU.z)) < speed) {
                                    while (speed > target && tableIndex >= 1) {
                                        progress -= MainCanvas.scaleByFrameTime(16);
                                        if (progress < 0) {
                                            --tableIndex;
                                            if (tableIndex < 1) {
                                                tableIndex = 1;
                                                pauseFrames = 0;
                                                speed = 0;
                                                progress = 0;
                                                break;
                                            }

                                            progress = segmentTable[tableIndex][1];
                                        }

                                        speed = segmentTable[tableIndex - 1][0] + progress * (segmentTable[tableIndex][0] - segmentTable[tableIndex - 1][0]) / segmentTable[tableIndex][1];
                                    }
                                }

                                int reverseTarget;
                                if ((hitFlags & SIDE_BACK) != 0 && (stateFlags & REVERSE_FLAG) != 0
                                        && (reverseTarget = speed + (int) Math.sqrt(tmpU.x * tmpU.x + tmpU.z * tmpU.z)) > speed) {
                                    while (speed < reverseTarget) {
                                        progress -= MainCanvas.scaleByFrameTime(16);
                                        if (progress < 0) {
                                            progress = 0;
                                            speed = 0;
                                            break;
                                        }

                                        speed = -(segmentTable[tableIndex - 1][0] + progress * (segmentTable[tableIndex][0] - segmentTable[tableIndex - 1][0]) / segmentTable[tableIndex][1]);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Tests two oriented boxes against each other by their corners.
     * @return the sides that were hit, 0 if none
     */
    final int wallZone(Vec3 fwd, Vec3 side, Vec3 otherFwd, Vec3 otherSide, int[] dims, int[] otherDims, Vec3 offset, Vec3 push) {
        // offset is the other box's centre relative to this one. The other box's four corners are
        // tested in this box; each hit ORs in the returned side and subtracts its push. Then this
        // box's corners, taken relative to the other centre, are tested in the other box; each hit
        // sets a fixed front/back plus left/right pair and adds its push.
        int result = 0;
        this.contactVec.copyFrom(offset);
        push.x = 0;
        push.y = 0;
        this.tmpX.x = otherFwd.x * otherDims[IDX_FORWARD] / 4096 + otherSide.x * otherDims[IDX_SIDE] / 4096 + offset.x;
        this.tmpX.y = otherFwd.y * otherDims[IDX_FORWARD] / 4096 + otherSide.y * otherDims[IDX_SIDE] / 4096 + offset.y;
        this.tmpX.z = otherFwd.z * otherDims[IDX_FORWARD] / 4096 + otherSide.z * otherDims[IDX_SIDE] / 4096 + offset.z;
        int corner1;
        if ((corner1 = pointInBox(fwd, side, dims, this.tmpX, this.tmpY)) != 0) {
            result |= corner1;
            this.contactVec.x -= this.tmpY.x;
            this.contactVec.y -= this.tmpY.y;
            this.contactVec.z -= this.tmpY.z;
        }
        this.tmpX.x = otherFwd.x * otherDims[IDX_FORWARD] / 4096 - otherSide.x * otherDims[IDX_SIDE] / 4096 + offset.x;
        this.tmpX.y = otherFwd.y * otherDims[IDX_FORWARD] / 4096 - otherSide.y * otherDims[IDX_SIDE] / 4096 + offset.y;
        this.tmpX.z = otherFwd.z * otherDims[IDX_FORWARD] / 4096 - otherSide.z * otherDims[IDX_SIDE] / 4096 + offset.z;
        int corner2;
        if ((corner2 = pointInBox(fwd, side, dims, this.tmpX, this.tmpY)) != 0) {
            result |= corner2;
            this.contactVec.x -= this.tmpY.x;
            this.contactVec.y -= this.tmpY.y;
            this.contactVec.z -= this.tmpY.z;
        }
        this.tmpX.x = -(otherFwd.x * otherDims[IDX_BACK]) / 4096 + otherSide.x * otherDims[IDX_SIDE] / 4096 + offset.x;
        this.tmpX.y = -(otherFwd.y * otherDims[IDX_BACK]) / 4096 + otherSide.y * otherDims[IDX_SIDE] / 4096 + offset.y;
        this.tmpX.z = -(otherFwd.z * otherDims[IDX_BACK]) / 4096 + otherSide.z * otherDims[IDX_SIDE] / 4096 + offset.z;
        int corner3;
        if ((corner3 = pointInBox(fwd, side, dims, this.tmpX, this.tmpY)) != 0) {
            result |= corner3;
            this.contactVec.x -= this.tmpY.x;
            this.contactVec.y -= this.tmpY.y;
            this.contactVec.z -= this.tmpY.z;
        }
        this.tmpX.x = -(otherFwd.x * otherDims[IDX_BACK]) / 4096 - otherSide.x * otherDims[IDX_SIDE] / 4096 + offset.x;
        this.tmpX.y = -(otherFwd.y * otherDims[IDX_BACK]) / 4096 - otherSide.y * otherDims[IDX_SIDE] / 4096 + offset.y;
        this.tmpX.z = -(otherFwd.z * otherDims[IDX_BACK]) / 4096 - otherSide.z * otherDims[IDX_SIDE] / 4096 + offset.z;
        int corner4;
        if ((corner4 = pointInBox(fwd, side, dims, this.tmpX, this.tmpY)) != 0) {
            result |= corner4;
            this.contactVec.x -= this.tmpY.x;
            this.contactVec.y -= this.tmpY.y;
            this.contactVec.z -= this.tmpY.z;
        }
        this.tmpX.x = fwd.x * dims[IDX_FORWARD] / 4096 + side.x * dims[IDX_SIDE] / 4096 - offset.x;
        this.tmpX.y = fwd.y * dims[IDX_FORWARD] / 4096 + side.y * dims[IDX_SIDE] / 4096 - offset.y;
        this.tmpX.z = fwd.z * dims[IDX_FORWARD] / 4096 + side.z * dims[IDX_SIDE] / 4096 - offset.z;
        if (pointInBox(otherFwd, otherSide, otherDims, this.tmpX, this.tmpY) != 0) {
            result = SIDE_FRONT | SIDE_RIGHT;
            this.contactVec.x += this.tmpY.x;
            this.contactVec.y += this.tmpY.y;
            this.contactVec.z += this.tmpY.z;
        }
        this.tmpX.x = fwd.x * dims[IDX_FORWARD] / 4096 - side.x * dims[IDX_SIDE] / 4096 - offset.x;
        this.tmpX.y = fwd.y * dims[IDX_FORWARD] / 4096 - side.y * dims[IDX_SIDE] / 4096 - offset.y;
        this.tmpX.z = fwd.z * dims[IDX_FORWARD] / 4096 - side.z * dims[IDX_SIDE] / 4096 - offset.z;
        if (pointInBox(otherFwd, otherSide, otherDims, this.tmpX, this.tmpY) != 0) {
            result = SIDE_FRONT | SIDE_LEFT;
            this.contactVec.x += this.tmpY.x;
            this.contactVec.y += this.tmpY.y;
            this.contactVec.z += this.tmpY.z;
        }
        this.tmpX.x = -(fwd.x * dims[IDX_BACK]) / 4096 + side.x * dims[IDX_SIDE] / 4096 - offset.x;
        this.tmpX.y = -(fwd.y * dims[IDX_BACK]) / 4096 + side.y * dims[IDX_SIDE] / 4096 - offset.y;
        this.tmpX.z = -(fwd.z * dims[IDX_BACK]) / 4096 + side.z * dims[IDX_SIDE] / 4096 - offset.z;
        if (pointInBox(otherFwd, otherSide, otherDims, this.tmpX, this.tmpY) != 0) {
            result = SIDE_BACK | SIDE_RIGHT;
            this.contactVec.x += this.tmpY.x;
            this.contactVec.y += this.tmpY.y;
            this.contactVec.z += this.tmpY.z;
        }
        this.tmpX.x = -(fwd.x * dims[IDX_BACK]) / 4096 - side.x * dims[IDX_SIDE] / 4096 - offset.x;
        this.tmpX.y = -(fwd.y * dims[IDX_BACK]) / 4096 - side.y * dims[IDX_SIDE] / 4096 - offset.y;
        this.tmpX.z = -(fwd.z * dims[IDX_BACK]) / 4096 - side.z * dims[IDX_SIDE] / 4096 - offset.z;
        if (pointInBox(otherFwd, otherSide, otherDims, this.tmpX, this.tmpY) != 0) {
            result = SIDE_BACK | SIDE_LEFT;
            this.contactVec.x += this.tmpY.x;
            this.contactVec.y += this.tmpY.y;
            this.contactVec.z += this.tmpY.z;
        }
        // With no corner inside, a circle test on the two half widths follows. reach 64 at
        // distance 48 counts as a front contact and moves the offset back by a quarter of itself
        // (16/64).
        if (result == 0) {
            int dist = (int) Math.sqrt(offset.x * offset.x + offset.z * offset.z);
            int reach = dims[IDX_SIDE] + otherDims[IDX_SIDE];
            if (dist < reach) {
                result = SIDE_FRONT;
                this.contactVec.x -= offset.x * (reach - dist) / reach;
                this.contactVec.y -= offset.y * (reach - dist) / reach;
                this.contactVec.z -= offset.z * (reach - dist) / reach;
            }
        }
        // push is the total correction the tests above applied to offset.
        push.x = this.contactVec.x - offset.x;
        push.y = this.contactVec.y - offset.y;
        push.z = this.contactVec.z - offset.z;
        return result;
    }

    /**
     * Tests a point against a box; on a hit writes the push-out vector.
     */
    final int pointInBox(Vec3 axis, Vec3 sideAxis, int[] dims, Vec3 point, Vec3 push) {
        // The axes have length 4096, so each dot divided by 4096 is an along or across distance.
        // Inside means -back < along < forward and |across| < half width, and the push uses the
        // shallower penetration. With dims {67, 115, 32}, along 60 and across 10, the depths are 7
        // and 22, so it pushes 7 along the axis and returns SIDE_FRONT.
        int along;
        int across;
        if ((along = Vec3.dot(point, axis) / 4096) < dims[IDX_FORWARD] && along > -dims[IDX_BACK]
                && (across = Vec3.dot(point, sideAxis) / 4096) < dims[IDX_SIDE] && across > -dims[IDX_SIDE]) {
            int depthAlong;
            if (along < 0) {
                depthAlong = dims[IDX_BACK] + along;
            } else {
                depthAlong = -(dims[IDX_FORWARD] - along);
            }
            int depthAcross;
            if (across < 0) {
                depthAcross = dims[IDX_SIDE] + across;
            } else {
                depthAcross = -(dims[IDX_SIDE] - across);
            }
            if (Math.abs(depthAlong) < Math.abs(depthAcross)) {
                push.x = -(axis.x * depthAlong / 4096);
                push.z = -(axis.z * depthAlong / 4096);
                if (along > 0) {
                    return SIDE_FRONT;
                }
                return SIDE_BACK;
            }
            push.x = -(sideAxis.x * depthAcross / 4096);
            push.z = -(sideAxis.z * depthAcross / 4096);
            if (across > 0) {
                return SIDE_RIGHT;
            }
            return SIDE_LEFT;
        }
        return 0;
    }

    /**
     * Steps two moving boxes back along their movement until they no longer overlap.
     */
    final int sweepCollide(Vec3 fwd, Vec3 side, Vec3 otherFwd, Vec3 otherSide, int[] dims, int[] otherDims, Vec3 offset, Vec3 move, Vec3 otherMove) {
        // tmpAA is the relative offset being tried and tmpAB is the offset with both moves
        // removed; each retry rebuilds tmpAA from tmpAB plus the current moves.
        this.tmpAA.copyFrom(offset);
        this.tmpAB.set(this.tmpAA.x - (move.x + otherMove.x), this.tmpAA.y - (move.y + otherMove.y), this.tmpAA.z - (move.z + otherMove.z));
        int flags = 0;
        int remaining = WALL_ITER;
        boolean first = true;
        while (remaining > 0) {
            remaining--;
            // The central-zone bit is cleared at the start of each pass, so only the latest pass
            // can leave it set.
            flags &= ~WALL_FLAG_E;
            this.tmpZ.x = otherFwd.x * otherDims[IDX_FORWARD] / 4096 + otherSide.x * otherDims[IDX_SIDE] / 4096 + this.tmpAA.x;
            this.tmpZ.y = otherFwd.y * otherDims[IDX_FORWARD] / 4096 + otherSide.y * otherDims[IDX_SIDE] / 4096 + this.tmpAA.y;
            this.tmpZ.z = otherFwd.z * otherDims[IDX_FORWARD] / 4096 + otherSide.z * otherDims[IDX_SIDE] / 4096 + this.tmpAA.z;
            int zone1;
            // A kart corner inside the car's box adds WALL_FLAG_A (front corners) or WALL_FLAG_B
            // (rear corners), plus the car-side SIDE bit from the zone. A car corner inside the
            // kart's box adds the car-side SIDE pair plus the kart's zone code.
            if ((zone1 = pointZone(fwd, side, dims, this.tmpZ)) != 0) {
                flags = resolveSweep(flags | (WALL_FLAG_A | zone1 >> 4), remaining, first, move, otherMove, this.tmpAA, this.tmpAB, offset, fwd, otherFwd);
                continue;
            }
            this.tmpZ.x = otherFwd.x * otherDims[IDX_FORWARD] / 4096 - otherSide.x * otherDims[IDX_SIDE] / 4096 + this.tmpAA.x;
            this.tmpZ.y = otherFwd.y * otherDims[IDX_FORWARD] / 4096 - otherSide.y * otherDims[IDX_SIDE] / 4096 + this.tmpAA.y;
            this.tmpZ.z = otherFwd.z * otherDims[IDX_FORWARD] / 4096 - otherSide.z * otherDims[IDX_SIDE] / 4096 + this.tmpAA.z;
            int zone2;
            if ((zone2 = pointZone(fwd, side, dims, this.tmpZ)) != 0) {
                flags = resolveSweep(flags | (WALL_FLAG_A | zone2 >> 4), remaining, first, move, otherMove, this.tmpAA, this.tmpAB, offset, fwd, otherFwd);
                continue;
            }
            this.tmpZ.x = -(otherFwd.x * otherDims[IDX_BACK]) / 4096 + otherSide.x * otherDims[IDX_SIDE] / 4096 + this.tmpAA.x;
            this.tmpZ.y = -(otherFwd.y * otherDims[IDX_BACK]) / 4096 + otherSide.y * otherDims[IDX_SIDE] / 4096 + this.tmpAA.y;
            this.tmpZ.z = -(otherFwd.z * otherDims[IDX_BACK]) / 4096 + otherSide.z * otherDims[IDX_SIDE] / 4096 + this.tmpAA.z;
            int zone3;
            if ((zone3 = pointZone(fwd, side, dims, this.tmpZ)) != 0) {
                flags = resolveSweep(flags | (WALL_FLAG_B | zone3 >> 4), remaining, first, move, otherMove, this.tmpAA, this.tmpAB, offset, fwd, otherFwd);
                continue;
            }
            this.tmpZ.x = -(otherFwd.x * otherDims[IDX_BACK]) / 4096 - otherSide.x * otherDims[IDX_SIDE] / 4096 + this.tmpAA.x;
            this.tmpZ.y = -(otherFwd.y * otherDims[IDX_BACK]) / 4096 - otherSide.y * otherDims[IDX_SIDE] / 4096 + this.tmpAA.y;
            this.tmpZ.z = -(otherFwd.z * otherDims[IDX_BACK]) / 4096 - otherSide.z * otherDims[IDX_SIDE] / 4096 + this.tmpAA.z;
            int zone4;
            if ((zone4 = pointZone(fwd, side, dims, this.tmpZ)) != 0) {
                flags = resolveSweep(flags | (WALL_FLAG_B | zone4 >> 4), remaining, first, move, otherMove, this.tmpAA, this.tmpAB, offset, fwd, otherFwd);
                continue;
            }
            this.tmpZ.x = fwd.x * dims[IDX_FORWARD] / 4096 + side.x * dims[IDX_SIDE] / 4096 - this.tmpAA.x;
            this.tmpZ.y = fwd.y * dims[IDX_FORWARD] / 4096 + side.y * dims[IDX_SIDE] / 4096 - this.tmpAA.y;
            this.tmpZ.z = fwd.z * dims[IDX_FORWARD] / 4096 + side.z * dims[IDX_SIDE] / 4096 - this.tmpAA.z;
            int zone5;
            if ((zone5 = pointZone(otherFwd, otherSide, otherDims, this.tmpZ)) != 0) {
                flags = resolveSweep(flags | (SIDE_FRONT | SIDE_RIGHT | zone5), remaining, first, move, otherMove, this.tmpAA, this.tmpAB, offset, fwd, otherFwd);
                continue;
            }
            this.tmpZ.x = fwd.x * dims[IDX_FORWARD] / 4096 - side.x * dims[IDX_SIDE] / 4096 - this.tmpAA.x;
            this.tmpZ.y = fwd.y * dims[IDX_FORWARD] / 4096 - side.y * dims[IDX_SIDE] / 4096 - this.tmpAA.y;
            this.tmpZ.z = fwd.z * dims[IDX_FORWARD] / 4096 - side.z * dims[IDX_SIDE] / 4096 - this.tmpAA.z;
            int zone6;
            if ((zone6 = pointZone(otherFwd, otherSide, otherDims, this.tmpZ)) != 0) {
                flags = resolveSweep(flags | (SIDE_FRONT | SIDE_LEFT | zone6), remaining, first, move, otherMove, this.tmpAA, this.tmpAB, offset, fwd, otherFwd);
                continue;
            }
            this.tmpZ.x = -(fwd.x * dims[IDX_BACK]) / 4096 + side.x * dims[IDX_SIDE] / 4096 - this.tmpAA.x;
            this.tmpZ.y = -(fwd.y * dims[IDX_BACK]) / 4096 + side.y * dims[IDX_SIDE] / 4096 - this.tmpAA.y;
            this.tmpZ.z = -(fwd.z * dims[IDX_BACK]) / 4096 + side.z * dims[IDX_SIDE] / 4096 - this.tmpAA.z;
            int zone7;
            if ((zone7 = pointZone(otherFwd, otherSide, otherDims, this.tmpZ)) != 0) {
                flags = resolveSweep(flags | (SIDE_BACK | SIDE_RIGHT | zone7), remaining, first, move, otherMove, this.tmpAA, this.tmpAB, offset, fwd, otherFwd);
                continue;
            }
            this.tmpZ.x = -(fwd.x * dims[IDX_BACK]) / 4096 - side.x * dims[IDX_SIDE] / 4096 - this.tmpAA.x;
            this.tmpZ.y = -(fwd.y * dims[IDX_BACK]) / 4096 - side.y * dims[IDX_SIDE] / 4096 - this.tmpAA.y;
            this.tmpZ.z = -(fwd.z * dims[IDX_BACK]) / 4096 - side.z * dims[IDX_SIDE] / 4096 - this.tmpAA.z;
            int zone8;
            if ((zone8 = pointZone(otherFwd, otherSide, otherDims, this.tmpZ)) != 0) {
                flags = resolveSweep(flags | (SIDE_BACK | SIDE_LEFT | zone8), remaining, first, move, otherMove, this.tmpAA, this.tmpAB, offset, fwd, otherFwd);
                continue;
            }
            // Centre fallback: the full 3D distance against the sum of the half widths.
            if ((int) Math.sqrt(offset.x * offset.x + offset.y * offset.y + offset.z * offset.z) < dims[IDX_SIDE] + otherDims[IDX_SIDE]) {
                flags = resolveSweep(flags | (SIDE_FRONT | WALL_FLAG_E), remaining, first, move, otherMove, this.tmpAA, this.tmpAB, offset, fwd, otherFwd);
                continue;
            }
            // No overlap on the first pass means no contact, so 0 is returned. No overlap on a
            // later pass grows both moves by half again and retries, so the passes close in on a
            // move that just stays clear.
            first = false;
            if (remaining == WALL_ITER - 1) {
                return 0;
            }
            move.x += move.x / 2;
            move.y += move.y / 2;
            move.z += move.z / 2;
            otherMove.x += otherMove.x / 2;
            otherMove.y += otherMove.y / 2;
            otherMove.z += otherMove.z / 2;
            this.tmpAA.x = this.tmpAB.x + move.x + otherMove.x;
            this.tmpAA.y = this.tmpAB.y + move.y + otherMove.y;
            this.tmpAA.z = this.tmpAB.z + move.z + otherMove.z;
        }
        // Example with WALL_ITER 4: a move of 8 halves to 4 and then 2 on overlaps, and a clear
        // pass grows 2 to 3.
        if (flags == 0) {
            flags = SIDE_FRONT;
        }
        return flags;
    }

    /**
     * On the last pass, if no pass was clear the boxes are stuck. SCRAPE_FLAG is added, and the
     * moves are replaced by opposite separations: 16 along the two forwards when the offset is
     * zero, otherwise offset / 32. If a pass was clear, both moves halve once more. Earlier passes
     * halve the moves keeping the larger half (5 → 3) and rebuild current from start.
     */
    final int resolveSweep(int flags, int remaining, boolean first, Vec3 move, Vec3 otherMove, Vec3 current, Vec3 start, Vec3 offset, Vec3 fwd, Vec3 otherFwd) {
        if (remaining == 0) {
            if (first) {
                flags |= SCRAPE_FLAG;
                if (offset.x == 0 && offset.z == 0) {
                    move.x = -fwd.x * 16 / 4096;
                    move.y = -fwd.y * 16 / 4096;
                    move.z = -fwd.z * 16 / 4096;
                    otherMove.x = otherFwd.x * 16 / 4096;
                    otherMove.y = otherFwd.y * 16 / 4096;
                    otherMove.z = otherFwd.z * 16 / 4096;
                } else {
                    move.x = -offset.x / 32;
                    move.y = -offset.y / 32;
                    move.z = -offset.z / 32;
                    otherMove.x = offset.x / 32;
                    otherMove.y = offset.y / 32;
                    otherMove.z = offset.z / 32;
                }
            } else {
                move.x /= 2;
                move.y /= 2;
                move.z /= 2;
                otherMove.x /= 2;
                otherMove.y /= 2;
                otherMove.z /= 2;
            }
        } else {
            move.x -= move.x / 2;
            move.y -= move.y / 2;
            move.z -= move.z / 2;
            otherMove.x -= otherMove.x / 2;
            otherMove.y -= otherMove.y / 2;
            otherMove.z -= otherMove.z / 2;
            current.x = start.x + move.x + otherMove.x;
            current.y = start.y + move.y + otherMove.y;
            current.z = start.z + move.z + otherMove.z;
        }
        // A contact is never reported as 0.
        if (flags == 0) {
            flags = SIDE_FRONT;
        }
        return flags;
    }

    /**
     * Tells which zone of a box a point lies in, 0 if outside.
     */
    final int pointZone(Vec3 axis, Vec3 sideAxis, int[] dims, Vec3 point) {
        // Same inside test as pointInBox, then a zone. Beyond half the forward extent is
        // WALL_FLAG_A and beyond half the rear extent is WALL_FLAG_B. Otherwise, beyond 3/4 of the
        // half width is WALL_FLAG_D (right) or WALL_FLAG_C (left), and anything nearer the centre
        // is WALL_FLAG_E. With {67, 115, 32}: along 40 → A, along -60 → B, along 0 and across 25 →
        // D.
        int along;
        int across;
        if ((along = Vec3.dot(point, axis) / 4096) < dims[IDX_FORWARD] && along > -dims[IDX_BACK]
                && (across = Vec3.dot(point, sideAxis) / 4096) < dims[IDX_SIDE] && across > -dims[IDX_SIDE]) {
            int zone;
            if (along > dims[IDX_FORWARD] / 2) {
                zone = WALL_FLAG_A;
            } else if (along < -(dims[IDX_BACK] / 2)) {
                zone = WALL_FLAG_B;
            } else {
                int sideLimit = 3 * dims[IDX_SIDE] / 4;
                if (across > sideLimit) {
                    zone = WALL_FLAG_D;
                } else if (across < -sideLimit) {
                    zone = WALL_FLAG_C;
                } else {
                    zone = WALL_FLAG_E;
                }
            }
            return zone;
        }
        return 0;
    }

    /**
     * Contact with one rival, tested only while the car is less than 100 above cameraPos. The
     * offset is predicted after both the car's velocity and the kart's offset apply, and
     * sweepCollide's adjusted moves become the new velocity and kart offset.
     */
    private void checkRivalContact(Kart kart) {
        int touched = 0;
        if (this.carPosition.y - this.cameraPos.y < 100) {
            this.contactVec.set(kart.position.x + kart.offset.x - (this.carPosition.x + this.velocity.x), 0, kart.position.z + kart.offset.z - (this.carPosition.z + this.velocity.z));
            if (Math.abs(this.contactVec.x) < 768 && Math.abs(this.contactVec.z) < 768) {
                int distSq = this.contactVec.x * this.contactVec.x + this.contactVec.z * this.contactVec.z;
                int reach;
                if (this.carLength > this.carHeight) {
                    reach = this.carLength;
                } else {
                    reach = this.carHeight;
                }
                int range;
                // The broad range is the longer car extent plus 1.5 × the kart's larger of startX
                // and startY; the kart's box is also enlarged by 1.5 for the sweep.
                if (kart.startX > kart.startY) {
                    range = reach + kart.startX * 3 / 2;
                } else {
                    range = reach + kart.startY * 3 / 2;
                }
                if (distSq < range * range) {
                    this.tmpAC.set(this.carForward.x, 0, this.carForward.z);
                    this.tmpAD.set(-this.carForward.z, 0, this.carForward.x);
                    int[] dims = new int[3];
                    dims[0] = this.carLength;
                    dims[1] = this.carHeight;
                    dims[2] = this.carHalfWidth;
                    this.tmpAE.set(this.tmpAC.x * this.speed / 4096, 0, this.tmpAC.z * this.speed / 4096);
                    this.tmpAF.set(this.velocity.x, 0, this.velocity.z);
                    this.tmpAG.set(kart.offset.x, 0, kart.offset.z);
                    this.tmpAH.set(kart.direction.x, 0, kart.direction.z);
                    this.tmpAI.set(-this.tmpAH.z, 0, this.tmpAH.x);
                    int[] otherDims = new int[3];
                    otherDims[0] = kart.startX * 3 / 2;
                    otherDims[1] = kart.startY * 3 / 2;
                    otherDims[2] = kart.startZ * 3 / 2;
                    int hitFlags;
                    if ((hitFlags = sweepCollide(this.tmpAC, this.tmpAD, this.tmpAH, this.tmpAI, dims, otherDims, this.contactVec, this.tmpAF, this.tmpAG)) != 0) {
                        RaceScreen.statusText = "";
                        this.velocity.x = this.tmpAF.x;
                        this.velocity.z = this.tmpAF.z;
                        kart.offset.x = this.tmpAG.x;
                        kart.offset.z = this.tmpAG.z;
                        // Extra separation: 16 units sideways for a one-sided contact, otherwise
                        // 1/32 of the centre gap, taken from the car's velocity and given to the
                        // kart.
                        if ((hitFlags & SIDE_LEFT) != 0 && (hitFlags & SIDE_RIGHT) == 0) {
                            this.tmpAJ.x = -(this.tmpAD.x * 16) / 4096;
                            this.tmpAJ.z = -(this.tmpAD.z * 16) / 4096;
                        } else if ((hitFlags & SIDE_RIGHT) != 0 && (hitFlags & SIDE_LEFT) == 0) {
                            this.tmpAJ.x = this.tmpAD.x * 16 / 4096;
                            this.tmpAJ.z = this.tmpAD.z * 16 / 4096;
                        } else {
                            this.tmpAJ.x = (kart.position.x - this.carPosition.x) / 32;
                            this.tmpAJ.z = (kart.position.z - this.carPosition.z) / 32;
                        }
                        this.velocity.x -= this.tmpAJ.x;
                        this.velocity.z -= this.tmpAJ.z;
                        kart.offset.x += this.tmpAJ.x;
                        kart.offset.z += this.tmpAJ.z;
                        this.tmpAK.set(this.tmpAH.x * kart.speedScale / 4096, 0, this.tmpAH.z * kart.speedScale / 4096);
                        this.tmpAL.set(this.tmpAE.x - this.tmpAK.x, 0, this.tmpAE.z - this.tmpAK.z);
                        // It is a crash when the relative speed squared is above 10000 (more than
                        // 100) with headings more than 90° apart, or when a scrape has lasted
                        // scrapeLimit frames. A crash starts the 13-frame countdown and adds 64 to
                        // throttle.
                        int relSpeedSq = this.tmpAL.x * this.tmpAL.x + this.tmpAL.z * this.tmpAL.z;
                        int facing = this.tmpAC.x * this.tmpAH.x + this.tmpAC.z * this.tmpAH.z;
                        if ((hitFlags & SCRAPE_FLAG) != 0) {
                            ++this.scrapeCount;
                            touched = 1;
                            if (this.scrapeCount >= scrapeLimit) {
                                hitFlags |= HEAVY_FLAG;
                            }
                        }
                        if (facing < 0 && relSpeedSq > 10000 || (hitFlags & HEAVY_FLAG) != 0) {
                            this.stateFlags |= CRASH_FLAG;
                            this.stateFlags |= HIT_FLAG;
                            if (this.hitCooldown == 0) {
                                MainCanvas.playSound(2, 1);
                                this.hitCooldown = 20;
                            }
                            this.addScore(3);
                            this.crashOffset.x = kart.position.x - this.carPosition.x;
                            this.crashOffset.z = kart.position.z - this.carPosition.z;
                            this.bumpCountdown = BUMP_FRAMES;
                            bumpTimer = 50;
                            this.bumpDistance = 0;
                        } else {
                            this.stateFlags |= HIT_FLAG;
                            if (this.hitCooldown == 0) {
                                MainCanvas.playSound(2, 1);
                                this.hitCooldown = 20;
                            }
                            // A side contact sets yawRate to ±2048, half the traffic kick, nudges
                            // yaw by 16 and records SIDE_RIGHT_FLAG or SIDE_LEFT_FLAG; contact on
                            // both sides only spins.
                            if ((hitFlags & (SIDE_RIGHT | SIDE_LEFT)) == (SIDE_RIGHT | SIDE_LEFT)) {
                                yawRate = 2048;
                                carPos.y += 16;
                                if (this.speed > this.cruiseSpeed) {
                                    this.spinTimer = SPIN_RATE;
                                }
                            } else if ((hitFlags & SIDE_RIGHT) != 0) {
                                yawRate = 2048;
                                carPos.y += 16;
                                if (this.speed > this.cruiseSpeed) {
                                    this.spinTimer = SPIN_RATE;
                                }
                                this.stateFlags |= SIDE_RIGHT_FLAG;
                            } else if ((hitFlags & SIDE_LEFT) != 0) {
                                yawRate = -2048;
                                carPos.y -= 16;
                                if (this.speed > this.cruiseSpeed) {
                                    this.spinTimer = -SPIN_RATE;
                                }
                                this.stateFlags |= SIDE_LEFT_FLAG;
                            }
                            // Front contact while going forward: target = speed - keep ×
                            // |velocity| / 4096, where keep = 4096 - facing / 4096 when the
                            // headings agree. So following in line slows the car little, and a
                            // side-on hit takes the full velocity off. When WALL_FLAG_B is set the
                            // target becomes the kart's speedScale instead. Progress drains 128 at
                            // a time.
                            if ((hitFlags & SIDE_FRONT) != 0 && (this.stateFlags & REVERSE_FLAG) == 0) {
                                int keep;
                                if (facing > 0) {
                                    keep = 4096 - facing / 4096;
                                } else {
                                    keep = 4096;
                                }
                                int target = this.speed - keep * (int) Math.sqrt(this.velocity.x * this.velocity.x + this.velocity.z * this.velocity.z) / 4096;
                                if ((hitFlags & WALL_FLAG_B) != 0) {
                                    target = kart.speedScale;
                                }
                                if (target < this.speed) {
                                    while (this.speed > target && this.tableIndex >= 1) {
                                        this.progress -= MainCanvas.scaleByFrameTime(128);
                                        if (this.progress < 0) {
                                            --this.tableIndex;
                                            if (this.tableIndex < 1) {
                                                this.tableIndex = 1;
                                                this.pauseFrames = 0;
                                                this.speed = 0;
                                                this.progress = 0;
                                                break;
                                            }
                                            this.progress = this.segmentTable[this.tableIndex][1];
                                        }
                                        this.speed = this.segmentTable[this.tableIndex - 1][0] + this.progress * (this.segmentTable[this.tableIndex][0] - this.segmentTable[this.tableIndex - 1][0]) / this.segmentTable[this.tableIndex][1];
                                    }
                                }
                            }
                            // Struck from behind by a kart's front corner: the car gains 256
                            // progress while slower than the kart, and the kart's speedScale is
                            // lowered to the car's speed.
                            if ((hitFlags & SIDE_BACK) != 0 && (hitFlags & WALL_FLAG_A) != 0 && (this.stateFlags & REVERSE_FLAG) == 0) {
                                if (this.speed < kart.speedScale) {
                                    this.progress += MainCanvas.scaleByFrameTime(256);
                                }
                                int current;
                                if ((current = this.speed) < kart.speedScale) {
                                    kart.speedScale = current;
                                }
                            }
                            int reverseTarget;
                            if ((hitFlags & SIDE_BACK) != 0 && (this.stateFlags & REVERSE_FLAG) != 0
                                    && (reverseTarget = this.speed + (int) Math.sqrt(this.velocity.x * this.velocity.x + this.velocity.z * this.velocity.z)) > this.speed) {
                                while (this.speed < reverseTarget) {
                                    this.progress -= MainCanvas.scaleByFrameTime(256);
                                    if (this.progress < 0) {
                                        this.progress = 0;
                                        this.speed = 0;
                                        break;
                                    }
                                    this.speed = -(this.segmentTable[this.tableIndex - 1][0] + this.progress * (this.segmentTable[this.tableIndex][0] - this.segmentTable[this.tableIndex - 1][0]) / this.segmentTable[this.tableIndex][1]);
                                }
                            }
                        }
                    }
                    // RaceScreen.statusText collects the touched sides as "L,", "R,", "F,", "B,";
                    // it is cleared only when sweepCollide reports a contact.
                    if ((hitFlags & SIDE_LEFT) != 0) {
                        RaceScreen.statusText = new StringBuffer().append(RaceScreen.statusText).append("L,").toString();
                    }
                    if ((hitFlags & SIDE_RIGHT) != 0) {
                        RaceScreen.statusText = new StringBuffer().append(RaceScreen.statusText).append("R,").toString();
                    }
                    if ((hitFlags & SIDE_FRONT) != 0) {
                        RaceScreen.statusText = new StringBuffer().append(RaceScreen.statusText).append("F,").toString();
                    }
                    if ((hitFlags & SIDE_BACK) != 0) {
                        RaceScreen.statusText = new StringBuffer().append(RaceScreen.statusText).append("B,").toString();
                    }
                }
            }
            // Any rival checked this way without a scrape resets the count, so a heavy scrape
            // needs scraping on consecutive checks with no clean rival in between.
            if (touched == 0) {
                this.scrapeCount = 0;
            }
        }
    }

    /**
     * Checks contact with the active karts that are at most two segments away.
     * @param rivals karts to check
     * @param count  number of entries to check
     */
    private void checkRivalCollisions(Kart[] rivals, int count) {
        // Distance is measured around the ring. With 40 segments, segments 39 and 1 are 38 apart
        // directly but 2 the short way, so they are checked. Only entries below count are read.
        for (int i = 0; i < count; ++i) {
            Kart kart;
            int gap = Math.abs((kart = rivals[i]).segment - this.segment);
            if (kart.onTrack && Math.min(gap, this.track.segmentCount - gap) <= 2) {
                this.checkRivalContact(kart);
            }
        }

    }

    /*
     * Sets up the spark and dust particle arrays and loads the fx texture.
     */
    private void initTextures() {
        // Phases start staggered 0..3 so the particles animate out of step; jitter starts at 0.
        this.sparkState = new int[SPARK_COUNT][4];
        int i;
        for (i = 0; i < SPARK_COUNT; ++i) {
            this.sparkState[i] = new int[4];
            this.sparkState[i][0] = i;
        }

        this.dustLevel = 0;
        this.dustState = new int[DUST_COUNT][4];
        for (i = 0; i < DUST_COUNT; ++i) {
            this.dustState[i] = new int[4];
            this.dustState[i][0] = i;
        }

        // The texture is static and rebuilt on every start. On failure a message is printed and
        // sparkTexture keeps its previous value.
        try {
            try {
                sparkImage = new Image2D(Image2D.RGBA, Image.createImage("/Res/fx.png"));
                sparkTexture = new Texture2D(sparkImage);
                sparkImage = null;
            } catch (Exception e) {
                System.out.println("EROARE la incarcarea fx- ului ");
            }
        } catch (Exception e) {
        }

    }

    /*
     * Updates the spark positions randomization
     */
    public final void updateSparks() {
        // Sparks build by 1 per frame up to 4 when sliding above cruiseSpeed, or when throttling
        // below 60% of row 1's speed, but not while crashing or reversing. Otherwise they fade by
        // 3 per frame and are reseeded once they are gone.
        if ((this.speed > this.cruiseSpeed && (this.stateFlags & SLIP_FLAG) != 0 || this.speed < this.segmentTable[1][0] * 6 / 10 && (this.stateFlags & LEFT_FLAG) != 0) && (this.stateFlags & CRASH_FLAG) == 0 && (this.stateFlags & REVERSE_FLAG) == 0) {
            ++this.sparkLevel;
            if (this.sparkLevel > SPARK_COUNT) {
                this.sparkLevel = SPARK_COUNT;
            }
        } else {
            this.sparkLevel -= 3;
            if (this.sparkLevel < 0) {
                this.sparkLevel = 0;
            }

            if (this.sparkLevel == 0) {
                for (int i = 0; i < SPARK_COUNT; ++i) {
                    this.sparkState[i][0] = i;
                    this.sparkState[i][1] = this.rng.nextInt(10);
                    this.sparkState[i][2] = this.rng.nextInt(10);
                    this.sparkState[i][3] = this.rng.nextInt(10);
                }
            }
        }

        // Active particles get fresh jitter 0..9 each frame, and their phase cycles 0, 1, 2, 3, 0.
        if (this.sparkLevel > 0) {
            for (int i = 0; i < SPARK_COUNT; ++i) {
                this.sparkState[i][1] = this.rng.nextInt(10);
                this.sparkState[i][2] = this.rng.nextInt(10);
                this.sparkState[i][3] = this.rng.nextInt(10);
                ++this.sparkState[i][0];
                if (this.sparkState[i][0] >= SPARK_COUNT) {
                    this.sparkState[i][0] = 0;
                }
            }

        }
    }

    /**
     * Render the spark billboards as particles.
     */
    public final void drawSparks(Renderer renderer) {
        // renderMode is counted up on every call; sparks draw only while rendering is off or the
        // count is below 3.
        ++RaceScreen.renderMode;
        if (this.sparkLevel > 0) {
            if (!RaceScreen.renderEnabled || RaceScreen.renderMode < 3) {
                Vec3 pos = this.carPosition;
                Vec3 fwd = this.carForward;
                // tmpAM is carForward turned a quarter in xz, the sideways axis for the left and
                // right sprites.
                this.tmpAM.set(fwd.z, fwd.y, -fwd.x);

                // The last sparkLevel slots draw, two sprites each, at size (15 - phase) × 2. For
                // a forward of length 4096 and carHeight 115, a spark sits 71 units behind at
                // phase 0 and 16 units to each side.
                for (int i = SPARK_COUNT - 1; i >= SPARK_COUNT - this.sparkLevel; --i) {
                    final int size = 15 - this.sparkState[i][0];
                    sparkSprite.renderTiled(renderer, size * 2, size * 2, pos.x - fwd.x * (this.carHeight + 8 * this.sparkState[i][0]) * 80 / 524288 + this.tmpAM.x * this.carHalfWidth / 8192 + this.sparkState[i][1], pos.y + this.sparkState[i][2], pos.z - fwd.z * (this.carHeight + 8 * this.sparkState[i][0]) * 80 / 524288 + this.tmpAM.z * this.carHalfWidth / 8192 + this.sparkState[i][3]);
                    sparkSprite.renderTiled(renderer, size * 2, size * 2, pos.x - fwd.x * (this.carHeight + 8 * this.sparkState[i][0]) * 80 / 524288 - this.tmpAM.x * this.carHalfWidth / 8192 + this.sparkState[i][1], pos.y + this.sparkState[i][2], pos.z - fwd.z * (this.carHeight + 8 * this.sparkState[i][0]) * 80 / 524288 - this.tmpAM.z * this.carHalfWidth / 8192 + this.sparkState[i][3]);
                }

            }
        }
    }

    public final void updateDust() {
        // Dust builds by 2 per frame during a nitro burst, up to 4, and fades by 3 per frame
        // afterwards; jitter is -7..6 because nextInt(14) returns 0..13.
        if (this.nitroTimer != 0) {
            this.dustLevel += 2;
            if (this.dustLevel > DUST_COUNT) {
                this.dustLevel = DUST_COUNT;
            }
        } else {
            this.dustLevel -= 3;
            if (this.dustLevel < 0) {
                this.dustLevel = 0;
            }

            if (this.dustLevel == 0) {
                for (int i = 0; i < DUST_COUNT; ++i) {
                    this.dustState[i][0] = i;
                    this.dustState[i][1] = -7 + this.rng.nextInt(14);
                    this.dustState[i][2] = -7 + this.rng.nextInt(14);
                    this.dustState[i][3] = -7 + this.rng.nextInt(14);
                }
            }
        }

        if (this.dustLevel > 0) {
            for (int i = 0; i < DUST_COUNT; ++i) {
                this.dustState[i][1] = -7 + this.rng.nextInt(14);
                this.dustState[i][2] = -7 + this.rng.nextInt(14);
                this.dustState[i][3] = -7 + this.rng.nextInt(14);
                ++this.dustState[i][0];
                if (this.dustState[i][0] >= DUST_COUNT) {
                    this.dustState[i][0] = 0;
                }
            }

        }
    }

    public final void drawDust(Renderer renderer) {
        if (this.dustLevel > 0) {
            Vec3 pos = this.carPosition;
            Vec3 fwd = this.carForward;
            this.tmpAN.set(fwd.z, fwd.y, -fwd.x);

            // Same placement as sparks, but sizes are phase × 50 / 100 + 10 (10, 10, 11, 11, then
            // doubled), and each puff rises by its phase.
            for (int i = DUST_COUNT - 1; i >= DUST_COUNT - this.dustLevel; --i) {
                int size = this.dustState[i][0] * 50 / 100 + 10;
                dustSprite.renderTiled(renderer, size * 2, size * 2, pos.x - fwd.x * (this.carHeight + 8 * this.dustState[i][0]) * 80 / 524288 + this.tmpAN.x * this.carHalfWidth / 8192 + this.dustState[i][1], pos.y + this.dustState[i][0] + this.dustState[i][2], pos.z - fwd.z * (this.carHeight + 8 * this.dustState[i][0]) * 80 / 524288 + this.tmpAN.z * this.carHalfWidth / 8192 + this.dustState[i][3]);
                dustSprite.renderTiled(renderer, size * 2, size * 2, pos.x - fwd.x * (this.carHeight + 8 * this.dustState[i][0]) * 80 / 524288 - this.tmpAN.x * this.carHalfWidth / 8192 + this.dustState[i][1], pos.y + this.dustState[i][0] + this.dustState[i][2], pos.z - fwd.z * (this.carHeight + 8 * this.dustState[i][0]) * 80 / 524288 - this.tmpAN.z * this.carHalfWidth / 8192 + this.dustState[i][3]);
            }

        }
    }

    /**
     * Derives two drawing flags: brake lights from BRAKE_FLAG or STEER_FLAG, and cameraBehind from
     * the chase camera's state.
     */
    public final void updateFromCamera(ChaseCamera camera) {
        if ((this.stateFlags & BRAKE_FLAG) == 0 && (this.stateFlags & STEER_FLAG) == 0) {
            this.brakeLights = false;
        } else {
            this.brakeLights = true;
        }

        if (camera.state == ChaseCamera.STATE_REAR || camera.state > ChaseCamera.STATE_WRAP_LIMIT) {
            this.cameraBehind = true;
        } else {
            this.cameraBehind = false;
        }
    }

    /**
     * Adds SCORE_TABLE[index] to throttle and clamps the result to 0..2048. Indexes used in update
     * and the contact checks: 0 wall collision (+768), 2 wall graze (+8), 3 rival crash (+64), 4
     * traffic crash (+1600), 5 per-frame decay (-24).
     */
    final void addScore(int index) {
        this.throttle += SCORE_TABLE[index];
        if (this.throttle < 0) {
            this.throttle = 0;
        }

        if (this.throttle > 2048) {
            this.throttle = 2048;
        }

    }

    /**
     * Ease-out on 0..4096 equal to 1.5f - f² / 8192: 0 → 0, 2048 → 2560, 4096 → 4096, with slope
     * 1.5 at the start and 0.5 at the end.
     */
    final int smoothCurve(int f) {
        return f + (f - ((f * f >> 12) + f >> 1));
    }

    /**
     * Two halves meeting at 2048. Below it, the result is (d² / 4096 + d) / 4 with d = 2p, slow at
     * first (1024 → 768). Above it, the result is 2048 plus half of smoothCurve(2(p - 2048)),
     * reaching 4096 at 4096.
     */
    final int curveShape(int p) {
        int result;
        if (p >= 2048) {
            int d = (p - 2048) * 2;
            result = 2048 + (d + (d - ((d * d >> 12) + d >> 1)) >> 1);
        } else {
            int d = p * 2;
            result = (d * d >> 12) + d >> 2;
        }

        return result;
    }

    /**
     * p² / 4096 in fixed point: 2048 (one half) gives 1024 (one quarter).
     */
    final int square(int p) {
        return p * p >> 12;
    }

    static {
        GEAR_RATIO_TABLE = new int[]{2048, 1536, 1024, 768, 512, 256, 128, 96};
        SCORE_TABLE = new int[]{768, 8, 8, 64, 1600, -24};
    }

}
