/*
 * Runs a single race from loading to the result menu. The constructor builds the renderer, road,
 * tile map, player car, HUD car model, optional rivals, images and sprites, reporting load
 * percentages as it goes. After that, updateRace advances rivals, player and chase camera each
 * tick, and render draws the background, road, cars and sprites before drawHud overlays the
 * interface. Key handlers write the static steer, throttle, pedalInput and nitroPressed fields
 * that updateRace hands to the player car, and they also drive the pause menu. drawHud owns the
 * race clock, both countdowns and lap bookkeeping; checkRaceEnd reads that state each tick and
 * calls finishRace, which saves once and picks the result menu group that fireMenuAction passes to
 * MainCanvas.changeState.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

// the main gameplay screen - manages everything about an active race:
// the track, the player's car, the AI rivals, the hud, checkpoints, lap timing, and pause menu
final class RaceScreen {
    /**
     * Static switches shared with the rendering code. renderEnabled is false only while render
     * draws the player car model through hud.draw, and is set back to true right after that call.
     */
    public static int renderMode = 0;
    public static boolean renderEnabled = true;
    /**
     * Road texture built by the constructor from the track's texture path; it stays null if that
     * load throws.
     */
    public static Texture2D roadTexture = null;
    public static Image2D roadImage = null;
    public Sprite3D rankSprite;
    public Sprite3D copChaseSprite;
    public Transform transform = new Transform();
    /**
     * Horizontal position of the sliding HUD message, indexed by messageTimer. The timer starts at
     * 30 and counts down, so the text enters from x -50, holds at x 2 for timer values 24 to 5,
     * then slides back out to the left.
     */
    private int[] messageOffsets = new int[31];
    
    /**
     * Profiling scratch: render resets timingIndex to 0 and writes the millisecond cost of the
     * tile pass, road pass and car pass into slots 0, 1 and 2; updateRace sets the index to 3.
     */
    public static long frameStartTime;
    public static long frameEndTime;
    public static long[] frameTimings = new long[30];
    public static int timingIndex;
    /**
     * Split targets in milliseconds since the current lap began, one row per track (trackNumber -
     * 1) and one column per split checkpoint; drawHud subtracts them from the measured split to
     * get the signed delta it shows.
     */
    private int[][] lapTimeTargets = {
    	    {11000, 20000, 27000, 35000}, 
    	    {15000, 25000, 35000, 46000}, 
    	    {17000, 29000, 39000, 51000}
    	};
    /**
     * Goal times in milliseconds, one row per carIndex and one column per track. For race type 26
     * the same value is the shown goal, the win threshold in checkRaceEnd and the base of the
     * 30-second warning; for example car 0 on track 2 gives 96000, shown as "01:36:00".
     */
    private int[][] targetTimes = {
    	    {66000, 96000, 120000},
    	    {70000, 102000, 140000},
    	    {68000, 100000, 130000},
    	    {72000, 117000, 135000},
    	    {73000, 100000, 125000}
    	};
    
    public static String statusText = "";
    
    /**
     * Collaborators built in the constructor; opponents stays null for race type 26, so every use
     * of it is guarded by a raceType check.
     */
    private TrackConfig track;
    private TrackRoad world;
    private TileMap trackRenderer;
    private ChaseCamera chaseCamera;
    private Renderer sceneRenderer;
    private Game playerCar = null;
    private CarModel hud;
    private TrafficManager opponents = null;
    private MainCanvas game;
    

    /**
     * Set only by fireMenuAction, just before control is handed to another game state.
     */
    public boolean finished;
    public int raceType;
    public int trackNumber;
    /**
     * Static because targetTimes lookups in drawWarnings and checkRaceEnd index by it; it also
     * picks the car name and icon in the constructor.
     */
    public static int carIndex;
    public int opponentCount;
    /**
     * Number of grabs completed in race type 27; reaching maxPasses ends that race as a win.
     */
    public int passedCount = 0;
    
    /**
     * Type 27 rules: seven grabs to win, a single rival, and a 60000 ms limit that counts from the
     * last grab because each grab resets raceTime.
     */
    public static int maxPasses = 7;
    public static int defaultOpponents = 1;
    public static int timeLimit = 60000;
    public boolean hasRivals = true;
    public boolean rivalsEnabled = false;
    
    /**
     * Set by the key stored in keyPause and consumed once by updateCamera, which then asks the
     * chase camera for its next view.
     */
    boolean pendingSwitch = false;
    /**
     * True while the player holds brake at a standstill; passed to the player car update and
     * cleared by throttle or pedal release.
     */
    boolean stopped = false;
    /**
     * Last chase camera fov applied to the 3D projection, so setPerspective is rebuilt only when
     * the fov changes; projectToScreen uses the same value.
     */
    private int cameraAngle;
    private int animFrame = 0;
    
    // key bindings (may be remapped)
    public  int keyPrimary;
    /**
     * Values are MIDP number-key codes, 48 through 57 for keys 0 to 9; setKeyLayout fills them in,
     * and key code 0 is stored for keyPrimary in layout 0.
     */
    public  int keyBack;
    public  int keyUpA;
    public  int keyUpB;
    public  int keyUpC;
    public  int keyDownA;
    public  int keyDownB;
    public  int keyDownC;
    public  int keyFireA;
    public  int keyFireB;
    public  int keyLeftKey;
    public  int keyRightKey;
    public  int keyPause;
    
    
    private Image flashFrame1;
    private Image flashFrame2;
    private Image flashFrame3;
    private Image goImage;
    private Image rpmGauge;
    private Image rpmAlpha;
    private Image gaugeBar;
    private Image boostBar;
    private Image nitroBack;
    private Image roadDirection;
    private Image2D rankSpriteTex;
    private Image2D copTex;
    /**
     * Frames left in the start sequence; loadImages sets it to 45 and drawHud lowers it by one per
     * HUD frame.
     */
    private int startCountdown;
    private int lapNumber;
    private int lapBannerTimer;
    /**
     * Counts up from 0 once the race has ended; while it is below countdownFrames the car coasts
     * to a stop, and at countdownFrames the post-race menu keys become active.
     */
    public static int finishCountdown;
    public boolean raceOver;
    private boolean playerWon;
    private boolean resultSaved;
    private boolean raceEnded;
    /**
     * First four entries of the track's flags: segment values that mark split points in race type
     * 26.
     */
    private short[] checkpointIds = new short[4];
    private int[] splitTimes = new int[4];
    private int lastSplitDelta = 0;
    private int splitIndex;
    private int splitBannerTimer;
    /**
     * Race clock in milliseconds, advanced by drawHud at a fixed 83 per HUD frame rather than by
     * wall time.
     */
    public static int raceTime;
    private int bestLap;
    private int lastRaceTime;
    /**
     * Speed removed per frame after the finish, set to speed / countdownFrames (at least 1) so the
     * car reaches 0 in about countdownFrames frames.
     */
    private int nitroCost;
    int lastScore = 0;
    String timeText;
    /**
     * With totalLaps 2, the race ends when lapNumber reaches 3.
     */
    public static int totalLaps = 2;
    public static int countdownFrames = 30;
    public String carName;
    public int menuIndex = 0;
    public int playerRank;
    public int targetIndex;
    public int targetRank;
    /**
     * Grab counter for type 27: it starts at 40, drops by one each frame the target stays in range
     * and rises by one otherwise.
     */
    private int grabEnergy;
    /**
     * Up to 32 {segment, sign type} pairs found by findCheckpoints and consumed in order by
     * drawSignals.
     */
    public int[][] checkpoints;
    public int signType;
    public int signTimer;
    public int signIndex;
    public int signCount;
    public int controlMode = 0;
    private int stallFrames = 0;
    public boolean paused = false;
    
    private String targetText;
    // per-track tuning for the rival karts
    static int[] speedLimits = {32, 28, 28};
    static int[] shiftLimits = {13, 11, 11};
    static int[] boostLevels = {2, 2, 2};
    // per-frame input state, shared between gameplay and physics updates
    public static int throttle;
    public static int steer;
    /**
     * pedalInput is 1 or -1 while one of the two pedal keys is held, and 0 otherwise.
     */
    public static int pedalInput;
    public static boolean nitroPressed;
    /**
     * Lane-bias step applied for close rivals, indexed by rival index: rival 0 pushes by 3, every
     * other rival by 2.
     */
    public int[] positionBonus = {3, 2, 2, 2, 2, 2, 2, 2};
    
    // countdown flash animation state
    long lastFlashTime = 0L;
    /**
     * Start-light frame shown, from 0 to 3; it advances on wall-clock time (flashDelays) while
     * startCountdown counts frames.
     */
    int flashStage = 0;
    long[] flashDelays = {700L, 700L, 700L};
    
    // scratch vectors reused by the hud projection/ranking math
    Vec3 targetScreenPos = new Vec3();
    Vec3 carScreenPos = new Vec3();
    Vec3 markerPos = new Vec3();
    private int messageTimer = 0;
    private int messageId;
    Vec3 relativePos = new Vec3();
    Vec3 forwardVec = new Vec3();
    // pause menu layout: {label string id, submenu string id or 0}
    static int[][] menuEntries = {
        {107, 0},
        {108, 115},
        {109, 0},
        {89, 0},
        {111, 114}
    };
    /**
     * True while the confirmation box for pause entry 1 or 4 is on screen; menu up and down are
     * ignored until it closes.
     */
    private boolean inSubMenu = false;
    
    // menu navigation state for the menu shown after the race ends
    int[][] menuTargets = {
        {0, 4},
        {0, 3, 1},
        {0, 4},
        {0, 2}
    };
    /**
     * Row of menuTargets used after the race, set by setMenuGroup from computeResultCode; each
     * entry is a state passed to MainCanvas.changeState.
     */
    int menuGroup = 1;
    int menuSubIndex = 0;
    /**
     * Number of entries in the current menuTargets row, used to wrap menuSubIndex.
     */
    int menuCount;

    // builds the two billboard sprites from the rank and cop-chase textures
    public final void createSprites() {
         // Both sprites share one Appearance, so a change to its compositing affects both.
         try{
            Appearance appearance = new Appearance();
            // always draw on top of scenery
            CompositingMode mode;
            (mode = new CompositingMode()).setBlending(CompositingMode.ALPHA);
            // With depth test and depth writes off, the sprites draw over road and cars that are
            // nearer the camera, and they never hide later geometry.
            mode.setDepthTestEnable(false);
            mode.setDepthWriteEnable(false);
            appearance.setCompositingMode(mode);
            appearance.setMaterial(null);
            appearance.setFog(null);
            appearance.setPolygonMode(null);
            // rankSprite = overhead position marker
            this.rankSprite = new Sprite3D(false, this.rankSpriteTex, appearance);
            // copChaseSprite = the pursuit-mode target indicator
            this.copChaseSprite = new Sprite3D(false, this.copTex, appearance);
            System.gc();
        }catch (Exception e) {
            // Failure is only logged, which leaves the sprite fields null for later drawSprite
            // calls to hit.
            System.out.println("eroare la construirea spriturilor scalabile");
	}
    }
    
    
    // draws a billboard sprite at a 3d world position using the given camera.
    // cropX/cropY/cropW/cropH slice out one frame of the sprite sheet
    public final void drawSprite(Sprite3D sprite, Renderer renderer, float x, float y, float z, int cropX, int cropY, int cropW, int cropH) {
            try{
            renderer.render();
            sprite.setCrop(cropX, cropY, cropW, cropH);
            // Starts from the camera's view transform and appends the world translation, so the
            // billboard is placed at (x, y, z) as seen from the current camera.
            this.transform.set(renderer.camera.viewTransform);
            this.transform.postTranslate(x, y, z);
            // Any exception, for example a null sprite, is logged and that sprite is skipped for
            // the frame.
            renderer.graphics3D.render(sprite, this.transform);
            }catch(Exception e) {
            	System.out.println("eroare la randarea spriturilor");
            }
    }

    // constructor: runs the full race setup (track, player car, ai, ui) in order, reporting
    // load % back through MainCanvas.setLoadProgress so the loading screen can show progress
    public RaceScreen(MainCanvas game, int trackNumber, int car, short raceType, int extra) {
        // Menu state is reset here as well as in the field initialisers, and a 40-pixel letterbox
        // is set for the race view.
        menuTargets = new int[][]{{0, 4}, {0, 3, 1}, {0, 4}, {0, 2}};
        menuGroup = 1;
        menuSubIndex = 0;
        MainCanvas.letterboxHeight = 40;
        try {
            this.finished = false;
            this.raceType = raceType;
            this.trackNumber = trackNumber;
            carIndex = car;
            this.resultSaved = false;
            this.playerWon = false;
            this.game = game;
            // Per-track rival tuning is indexed by trackNumber - 1, so trackNumber must be 1 to 3;
            // these are static Kart fields shared by every rival.
            Kart.lookAhead = speedLimits[trackNumber - 1];
            Kart.edgeMargin = shiftLimits[trackNumber - 1];
            Kart.lapStep = boostLevels[trackNumber - 1];
            game.setLoadProgress(0);
            this.sceneRenderer = new Renderer();
            // Initial projection; updateCamera replaces it once the chase camera reports its fov.
            this.sceneRenderer.camera.setPerspective(32, 30000, 512);
            this.sceneRenderer.viewDirty = true;
            this.track = new TrackConfig(this.trackNumber);
            game.setLoadProgress(10);
            
            try {
                // The old road image and texture are dropped and a collection is requested before
                // the new RGBA image is decoded.
                roadImage = null;
                roadTexture = null;
                System.gc();
                roadImage = new Image2D(Image2D.RGBA, Image.createImage(TrackConfig.getTexturePath((byte) 4)));
                roadTexture = new Texture2D(roadImage);
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("eroare la incarcarea texturii pentru race").append(ex).toString());
            }
            
            game.setLoadProgress(15);
            this.world = new TrackRoad();
            this.world.loadAll(this.track);
            // The progress range 20 to 30 is published before the TileMap is built.
            MainCanvas.loadProgressStart = 20;
            MainCanvas.loadProgressEnd = 30;
            this.trackRenderer = new TileMap(this.world.segmentCount);
            game.setLoadProgress(30);
            this.world.buildGeometry(this.track, this.trackRenderer, this.trackNumber);
            game.setLoadProgress(70);
            CarModel.initSprites();
            game.setLoadProgress(75);
            // Only the first four track flags become split points, and every split time starts at
            // -1 to mean not yet reached.
            System.arraycopy(this.track.flags, 0, this.checkpointIds, 0, 4);
            for (int index = 0; index < 4; ++index) {
                this.splitTimes[index] = -1;
            }
            game.setLoadProgress(76);
            Vec3 startRot = new Vec3();
            Vec3 startPos = new Vec3();
            // The start pose comes from the road vertex array: tracks 1 and 3 use the first
            // vertex, track 2 uses vertices 24 to 26, and each track has its own yaw.
            switch (this.trackNumber) {
                case 1: {
                    startPos.x = this.world.vertices[0];
                    startPos.y = this.world.vertices[1];
                    startPos.z = this.world.vertices[2];
                    startRot.set(0, 1585, 0);
                    break;
                }
                case 2: {
                    startPos.x = this.world.vertices[24];
                    startPos.y = this.world.vertices[25];
                    startPos.z = this.world.vertices[26];
                    startRot.set(0, 1897, 0);
                    break;
                }
                case 3: {
                    startPos.x = this.world.vertices[0];
                    startPos.y = this.world.vertices[1];
                    startPos.z = this.world.vertices[2];
                    startRot.set(0, 2482, 0);
                    break;
                }
            }
            this.playerCar = new Game();
            this.playerCar.start(this.world, CarMenu.CAR_NAMES[car], startPos, startRot);
            Game.initSprites();
            game.setLoadProgress(80);

            // Race type 27 gets defaultOpponents rivals (1) and a zeroed grab count; every other
            // type gets seven.
            if (this.raceType == 27) {
                this.opponentCount = defaultOpponents;
                this.passedCount = 0;
            } else {
                this.opponentCount = 7;
            }
            this.carName = CarMenu.CAR_NAMES[car];
            this.raceOver = false;
            this.hud = new CarModel(this.carName, StringTable.getString(0, 13 + car), CarMenu.statsFor(this.carName), true, CarMenu.ICON_RECTS[car]);
            game.setLoadProgress(85);
            
            // Race type 26 creates no TrafficManager, so opponents stays null for that race.
            if (this.raceType != 26) {
                this.hasRivals = true;
                this.rivalsEnabled = true;
                this.opponents = new TrafficManager(this.world, this.playerCar, this.track, this.hud, this.hasRivals, this.opponentCount, 2, false);
            }
            game.setLoadProgress(90);
            // The player starts ranked last, e.g. 8 with seven rivals, until updateStandings runs.
            this.playerRank = this.opponentCount + 1;
            this.chaseCamera = new ChaseCamera(this.world, this.playerCar);
            this.signType = 0;
            this.signTimer = 0;
            this.signIndex = 0;
            this.loadImages();
            this.createSprites();
            game.setLoadProgress(100);
            this.pendingSwitch = false;
            this.cameraAngle = 0;
            this.grabEnergy = 40;
            // Fills messageOffsets: indices 0 to 4 get -50, -40, -30, -20, -10; indices 5 to 24
            // get 2; indices 25 to 30 get 0, -10, -20, -30, -40, -50.
            int offset = -50;
            for (int i = 0; i < 5; ++i) {
                this.messageOffsets[i] = offset;
                offset += 10;
            }
            for (int i = 5; i < 25; ++i) {
                this.messageOffsets[i] = 2;
            }
            int step = 0;
            for (int i = 25; i < 31; ++i) {
                this.messageOffsets[i] = step;
                step -= 10;
            }
            // Needs playerCar already placed, because the scan starts at the player's current
            // segment.
            this.findCheckpoints();
            // Only type 26 shows a goal time, so targetText stays null in the other race types.
            if (this.raceType == 26) {
                this.targetText = this.formatTime(targetTimes[RaceScreen.carIndex][this.trackNumber - 1]);
            }
            this.timeText = this.formatTime(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Layout 0 also sets throttle to 1 here, so the car is driven from the first frame the
        // countdown allows.
        this.setKeyLayout(MainCanvas.controlLayout);
        this.playerCar.updateCamera();
        this.updateCamera();
    }

    
    // per-frame game logic update, run once per new physics tick from the main loop
    public final void updateRace() {
        // While paused, no physics, rival or camera update runs, and checkRaceEnd is skipped too.
        if (this.paused) {
            return;
        }
        this.playerCar.updateSparks();
        this.playerCar.updateDust();
        // checkRaceEnd runs before anything moves this tick, so it judges the state left by the
        // previous tick and HUD frame.
        this.checkRaceEnd();
        timingIndex = 3;
        this.updateStall();
        
        // Rivals move only when no race type 26 is running and both the start and finish
        // countdowns are at zero.
        if (this.raceType != 26 && this.startCountdown == 0 && finishCountdown == 0) {
            this.opponents.update();
            
            // for each rival, nudge the shared lane bias when another rival is close by
            for (int idx = 0; idx < this.opponentCount; ++idx) {
                Kart kart = this.opponents.rivals[idx];
                int crowded = 0;
                for (int otherIdx = 0; otherIdx < this.opponentCount; ++otherIdx) {
                    Kart other;
                    // Segment gaps wrap around the lap: with 200 segments, rivals on segments 2
                    // and 197 have a raw gap of 195 but an effective gap of 5, which counts as
                    // close.
                    int abs = Math.abs((other = this.opponents.rivals[otherIdx]).segment - kart.segment);
                    abs = Math.min(abs, this.world.segmentCount - abs);
                    if (idx == otherIdx || abs >= 6) continue;
                    crowded = 1;
                    // The first close rival found decides the nudge: one with a larger side value
                    // pushes the shared bias up, otherwise down, by positionBonus when within 4
                    // segments or by 1 when 4 or 5 apart, clamped to -18 to 18.
                    if (other.side > kart.side) {
                        if (abs < 4) {
                            Kart.speedBias += this.positionBonus[idx];
                        } else {
                            Kart.speedBias += 1;
                        }
                        if (Kart.speedBias <= 18) break;
                        Kart.speedBias = 18;
                        break;
                    }
                    if (abs < 4) {
                        Kart.speedBias -= this.positionBonus[idx];
                    } else {
                        Kart.speedBias -= 1;
                    }
                    if (Kart.speedBias >= -18) break;
                    Kart.speedBias = -18;
                    break;
                }
                // With no rival within 6 segments, the shared bias decays one step toward zero per
                // rival processed.
                if (crowded == 0) {
                    if (Kart.speedBias < 0) {
                        ++Kart.speedBias;
                    } else if (Kart.speedBias > 0) {
                        --Kart.speedBias;
                    }
                }
                // In race type 27 the rival speed adjustment gets true, and the transform is
                // rebuilt after the speed change.
                kart.adjustSpeed(this.raceType == 27);
                kart.updateTransform();
            }
        }
        
        if (this.startCountdown == 0 && finishCountdown == 0) {
            if (this.opponents != null) {
                // Traffic and rival arrays go to the player car for contact checks; for type 26
                // null arrays are passed instead.
                this.playerCar.update(steer, throttle, nitroPressed, pedalInput, this.stopped, this.opponents.traffic, this.opponents.rivals, this.opponentCount);
            } else {
                this.playerCar.update(steer, throttle, nitroPressed, pedalInput, this.stopped, null, null, this.opponentCount);
            }
        } else {
            // During either countdown the player car does not move, but its camera state is still
            // updated.
            this.playerCar.updateCamera();
        }
        
        if (this.raceType != 26) {
            for (int idx = 0; idx < this.opponentCount; ++idx) {
                if (this.startCountdown == 0 && finishCountdown == 0) {
                    Kart kart;
                    (kart = this.opponents.rivals[idx]).step();
                    
                    // respawn logic for cop-chase: if a rival falls far behind/in front of the player, teleport it back
                    if (!kart.onTrack && this.raceType == 27) {
                        int playerPos;
                        // Positions are lap-absolute: segment counter plus completed laps times
                        // segment count. gap is the player's lead, so with 200 segments, player at
                        // lap 1 segment 10 (210) and rival at 195 gives a gap of 15.
                        int gap = (playerPos = this.playerCar.lapCounter + this.playerCar.lapCount * this.world.segmentCount) - kart.lapPos;
                        int target = -1;
                        // Off-track rivals are moved 7 segments ahead of the player when grabbed
                        // (locked), when they trail by more than 7 while the player is above
                        // cruise speed, or when they lead by more than 12.
                        if (kart.locked || (gap > 7 && this.playerCar.speed > this.playerCar.cruiseSpeed) || gap < -12) {
                            target = playerPos + 7;
                        }
                        if (target > 0) {
                            kart.reset(0, target, 0, 80, Kart.restSpeed + 7 * Kart.smoothing, 22);
                            kart.paused = false;
                            kart.locked = false;
                        }
                    }
                }
            }
        }
        
        // The camera is updated after the player car so it follows this tick's position, then the
        // car reads back from it.
        this.updateCamera();
        this.playerCar.updateFromCamera(this.chaseCamera);
    }

    // syncs the 3d camera with the current chase camera state, and makes sure the camera never digs under the road
    private void updateCamera() {
        // A camera switch request is applied once; otherwise the camera keeps following from
        // behind.
        if (this.pendingSwitch) {
            this.chaseCamera.update(ChaseCamera.ACTION_NEXT);
            this.pendingSwitch = false;
        } else {
            this.chaseCamera.update(ChaseCamera.STATE_BEHIND);
        }
        
        int camDelta = 0;
        try {
            // The located value packs two indices: the upper bits go to heightOnSegment as the
            // first index and the low 8 bits as the second.
            int located = this.world.locateSegment(this.chaseCamera.eyePos.x, this.chaseCamera.eyePos.z, this.playerCar.segment);
            int height = this.world.heightOnSegment(this.chaseCamera.eyePos.x, this.chaseCamera.eyePos.z, located >> 8, located & 0xFF, true);
            int rise;
            // rise reduces to road height minus Game.heightUnderCar; when it exceeds 40 during
            // racing and the car is not spinning, the eye is raised by 10 and -10 is passed to
            // updateView.
            if ((rise = height + (this.chaseCamera.eyePos.y - Game.heightUnderCar) - this.chaseCamera.eyePos.y) > 40 && this.startCountdown == 0 && finishCountdown == 0 && (this.playerCar.stateFlags & Game.SPIN_FLAG) == 0) {
                this.chaseCamera.eyePos.y += 10;
                camDelta = -10;
            }
            // The eye is never left below the road height under it.
            if (this.chaseCamera.eyePos.y < height) {
                this.chaseCamera.eyePos.y = height;
            }
        }
        catch (Exception ex) {}
        
        this.chaseCamera.updateView(camDelta);
        
        if (this.cameraAngle != this.chaseCamera.fov) {
            // The third perspective argument is 49500 / fov, so fov 90 gives 550; fov must be
            // nonzero.
            this.sceneRenderer.camera.setPerspective(32, 30000, 49500 / this.chaseCamera.fov);
            this.cameraAngle = this.chaseCamera.fov;
        }
        // The view matrix is copied before it becomes the 3D camera base.
        Matrix view = new Matrix(this.chaseCamera.viewMatrix);
        this.sceneRenderer.camera.setBase(view);
    }

    // hud "corner bracket" marker drawn around a projected 3d point
    private void drawCorners(Graphics graphics, int x, int y, int half, int len) {
        graphics.drawLine(x - half, y - half, x - half + len, y - half);
        graphics.drawLine(x - half, y - half, x - half, y - half + len);
        graphics.drawLine(x + half, y - half, x + half - len, y - half);
        graphics.drawLine(x + half, y - half, x + half, y - half + len);
        graphics.drawLine(x + half, y + half, x + half - len, y + half);
        graphics.drawLine(x + half, y + half, x + half, y + half - len);
        graphics.drawLine(x - half, y + half, x - half + len, y + half);
        graphics.drawLine(x - half, y + half, x - half, y + half - len);
    }

    // main draw pass: background, track tiles, road, rivals, player car, sparks/dust, then the target markers
    public final void render(Graphics graphics, Image image) {
        // Resets the profiling slot index for this frame's three timing entries.
        timingIndex = 0;
        
        // While paused, the frame is drawn only when MainCanvas.needsRedraw is set; drawMenu
        // clears it afterwards.
        if (!MainCanvas.needsRedraw && this.paused) {
            return;
        }
        
        Graphics target = graphics;
        // When an offscreen image is given, the 3D scene goes into it and is copied to the screen
        // later.
        if (image != null) {
            target = image.getGraphics();
        }
        // The clip leaves out the letterbox bands: with letterboxHeight 40 it covers y 40 to 260
        // of the 240 by 300 view.
        target.setClip(0, 0 + MainCanvas.letterboxHeight, 240, 300 - MainCanvas.letterboxHeight * 2);
        
        try {
            // Background offset scales camera focus x by 360/4096 and y by 360/2048, e.g. a focus
            // x of 2048 gives 180.
            this.trackRenderer.drawBackground(target, this.chaseCamera.focusPos.x * 360 / 4096, this.chaseCamera.focusPos.y * 360 / 2048);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        this.sceneRenderer.bindTarget(target);
        
        try {
            // The far range looks backwards when exactly one of facingBack and the reverse flag is
            // set.
            this.world.updateVisibleRange(this.playerCar.segment, this.playerCar.facingBack && (this.playerCar.stateFlags & Game.REVERSE_FLAG) == 0 || !this.playerCar.facingBack && (this.playerCar.stateFlags & Game.REVERSE_FLAG) != 0);
            frameStartTime = System.currentTimeMillis();
            this.trackRenderer.renderVisible(this.sceneRenderer, this.playerCar, -1);
            frameEndTime = System.currentTimeMillis();
            frameTimings[timingIndex++] = frameEndTime - frameStartTime;
            frameStartTime = frameEndTime;
            this.world.renderRoad(this.sceneRenderer, this.playerCar.segment, 2, 3);
            frameEndTime = System.currentTimeMillis();
            frameTimings[timingIndex++] = frameEndTime - frameStartTime;
            frameStartTime = frameEndTime;
            
            if (this.raceType != 26) {
                // hud.flags is cleared before the rivals render and rebuilt for the player: bit 2
                // for brake lights, bit 1 when the camera is behind.
                this.hud.flags = 0;
                this.opponents.render(this.sceneRenderer);
            }
            
            this.hud.flags = 0;
            if (this.playerCar.brakeLights) this.hud.flags |= 2;
            if (this.playerCar.cameraBehind) this.hud.flags |= 1;
            // In hood view the player car model is not drawn.
            if (this.chaseCamera.state != ChaseCamera.STATE_HOOD) {
                MainCanvas.drawingCar = true;
                renderEnabled = false;
                this.hud.draw(this.sceneRenderer, this.playerCar.bodyMatrix, this.playerCar.steerOffset, this.playerCar.spinPhase);
                renderEnabled = true;
            }
            
            frameEndTime = System.currentTimeMillis();
            frameTimings[timingIndex++] = frameEndTime - frameStartTime;
            frameStartTime = frameEndTime;
            this.playerCar.drawSparks(this.sceneRenderer);
            this.playerCar.drawDust(this.sceneRenderer);
            
            // rank marker sprite above the targeted rival in race mode 25
            if (this.targetIndex != -1 && finishCountdown == 0 && this.startCountdown == 0 && this.raceType == 25) {
                // The viewport shifts 13 pixels before the rank marker is drawn 80 units above the
                // target rival.
                Vec3 targetPos = this.opponents.rivals[this.targetIndex].position;
                this.sceneRenderer.setViewport(0, -13);
                // Crop picks one 28-pixel-wide frame per rank, e.g. targetRank 3 starts at x 56.
                this.drawSprite(this.rankSprite, this.sceneRenderer, targetPos.x, targetPos.y + 80, targetPos.z, (this.targetRank - 1) * 28, 0, 28, 26);
            }
            
            // cop-chase mode: sprite over the targeted rival
            if (this.raceType == 27 && this.targetIndex != -1) {
                Vec3 targetPos = this.opponents.rivals[this.targetIndex].position;
                // The cop marker switches frames (x 34 rather than 14) while the rival is flagged
                // paused, which drawHud sets while it is being grabbed.
                int cropX = this.opponents.rivals[this.targetIndex].paused ? 34 : 14;
                this.drawSprite(this.copChaseSprite, this.sceneRenderer, targetPos.x, targetPos.y + 0, targetPos.z, cropX, 0, 16, 14);
            }
        } catch (Exception ex) {}
        
        // The clip is widened again so the letterbox bars and HUD can draw over the full screen.
        target.setClip(0, 0, 240, 300);
        
        if (MainCanvas.letterboxHeight != 0) {
            target.setColor(0);
            target.fillRect(0, 0, 240, MainCanvas.letterboxHeight);
            target.fillRect(0, 300 - MainCanvas.letterboxHeight, 240, MainCanvas.letterboxHeight);
        }
        
        try {
            this.sceneRenderer.release();
            
            if (image != null) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 300);
                // Anchor 3 is HCENTER | VCENTER, so the offscreen frame is centred at (120, 150).
                graphics.drawImage(image, 120, 150, 3);
            }
            
            // HUD and pause menu are exclusive: drawHud, and so the race clock, runs only while
            // not paused.
            if (!this.paused) {
                this.drawHud(graphics);
            }
            
            if (this.paused) {
                MainCanvas.needsRedraw = false;
                this.drawMenu(graphics);
            }
        }
        catch (Exception ex2) {}
    }

    // draws all in-race ui: countdown, lap counter, rival standings, each mode's goal text etc.
    private void drawHud(Graphics graphics) {
        // blink counter for the facing-back warning
        ++this.animFrame;
        // Blinks on a 10-frame cycle, visible for the first 5 frames.
        if(this.animFrame >= 10)this.animFrame = 0;
        
        if(this.playerCar.facingBack) {
        	if( this.animFrame < 5) {
		MainCanvas.bannerFont.setPalette(0);
                MainCanvas.bannerFont.drawStringId(graphics, 52, 120, 150, 3);
        	}
        }
        
        graphics.setColor(16777215);
        
        // race countdown: start the timer and sound on the first frame, then advance flashes
        if (this.startCountdown == 45) {
            this.lastFlashTime = System.currentTimeMillis();
            MainCanvas.playSound(0, 1);
        }
        // Each start frame holds 700 ms of wall time, while startCountdown counts 45 HUD frames.
        if (this.startCountdown > 0) {
            long now = System.currentTimeMillis();
            if (this.flashStage < 3 && now - this.lastFlashTime > this.flashDelays[this.flashStage]) {
                this.lastFlashTime = now;
                ++this.flashStage;
            }
            switch (this.flashStage) {
                case 0:
                    graphics.drawImage(this.flashFrame3, 120, 126, 3);
                    break;
                case 1:
                    graphics.drawImage(this.flashFrame2, 120, 126, 3);
                    break;
                case 2:
                    graphics.drawImage(this.flashFrame1, 120, 126, 3);
                    break;
                case 3: {
                    graphics.drawImage(this.goImage, 120, 126, 3);
                    break;
                }
            }
            --this.startCountdown;
        }
        
        // The engine can be revved during the countdown; the result is judged on the last
        // countdown frame.
        if (this.startCountdown > 0) {
            this.updateThrottle();
        }
        
        // Warnings and speedometer stop once the finish countdown starts, but direction signs keep
        // drawing.
        if (finishCountdown == 0) {
            this.drawWarnings(graphics);
            this.drawSpeedometer(graphics);
        }
        this.drawSignals(graphics);
        
        // lap completion check: if current lap count matches player's lap count, a new lap just finished
        if (this.lapNumber == this.playerCar.lapCount && this.raceType != 27) {
            // Lap time is the clock since the previous lap mark, e.g. raceTime 52000 after a mark
            // at 27000 gives 25000, and the fastest lap is kept in bestLap.
            int lapTime = raceTime - this.lastRaceTime;
            if (this.bestLap == 0) {
                this.bestLap = lapTime;
            } else if (lapTime < this.bestLap) {
                this.bestLap = lapTime;
            }
            this.lapBannerTimer = 30;
            ++this.lapNumber;
            this.lastRaceTime = raceTime;
            this.updateLapStats();
            // Once the final lap is done, the per-frame deceleration is fixed from the speed at
            // that moment.
            if (this.lapNumber >= totalLaps + 1) {
                this.nitroCost = this.playerCar.speed / countdownFrames;
                if (this.nitroCost < 1) {
                    this.nitroCost = 1;
                }
            }
        }
        
        // The banner shows only when lapNumber has just become 2, i.e. the second lap has begun.
        if (this.lapBannerTimer > 0) {
            if (this.lapNumber == 2) {
                MainCanvas.bannerFont.drawStringId(graphics, 55, 120, 125, 33);
            }
            --this.lapBannerTimer;
        }
        
        // The result sound plays on frames where finishCountdown is still 0; all input is zeroed
        // so the car coasts.
        if (this.raceEnded) {
            if (finishCountdown == 0) {
                if (this.playerWon) {
                    MainCanvas.playSound(11, 1);
                } else {
                    MainCanvas.playSound(8, 1);
                }
            }
            boolean spun = (this.playerCar.stateFlags & Game.SPIN_FLAG) != 0;
            // The finish countdown holds while the car is spinning, and deceleration waits with
            // it.
            if (finishCountdown < countdownFrames && !spun) {
                ++finishCountdown;
            }
            steer = 0;
            throttle = 0;
            pedalInput = 0;
            nitroPressed = false;
            this.stopped = false;
            if (!spun) {
                this.playerCar.speed -= this.nitroCost;
                if (this.playerCar.speed < 0) {
                    this.playerCar.speed = 0;
                }
            }
            this.playerCar.stateFlags &= ~Game.BOOST_FLAG;
            this.playerCar.nitroTimer = 0;
            // Past countdownFrames, MainCanvas.pauseTime is set to 60 seconds before now, and the
            // post-race menu keys in onKeyPressed become active.
            if (finishCountdown < countdownFrames) {
                MainCanvas.bannerFont.drawStringId(graphics,53, 120, 120, 3);
                this.menuIndex = 1;
            } else {
                MainCanvas.pauseTime = System.currentTimeMillis() - 60000L;
            }
        }
        
        if (this.raceType == 26) {
            // A split is taken when the player's segment counter equals the next split id; the
            // four ids are used in order and wrap around.
            if (this.checkpointIds[this.splitIndex] == this.playerCar.lapCounter) {
                this.splitTimes[this.splitIndex] = raceTime - this.lastRaceTime;
                this.lastSplitDelta = this.splitTimes[this.splitIndex] - this.lapTimeTargets[this.trackNumber - 1][this.splitIndex];
                if (++this.splitIndex >= 4) {
                    this.splitIndex = 0;
                }
                this.splitBannerTimer = 30;
            }
            if (this.splitBannerTimer > 0) {
                MainCanvas.bannerFont.drawMultilineId(graphics, 54, 120, 120, 33);
                --this.splitBannerTimer;
                if (this.raceType == 26) {
                    MainCanvas.font.setPalette(0);
                    // The sign is "+" only for a positive delta: a 12500 ms split against 11000
                    // shows "+00:01:50", and 9000 shows "-00:02:00".
                    MainCanvas.font.drawText(graphics, new StringBuffer().append(this.lastSplitDelta > 0 ? "+" : "-").append(this.formatTime(Math.abs(this.lastSplitDelta))).toString(), 120, 143, 3);
                }
            }
        }
        
        if ((this.raceType == 25 || this.raceType == 24 || this.raceType == 27) && finishCountdown == 0) {
            this.updateStandings();
            graphics.setColor(16777215);
            
            // overall position display (hidden in cop-chase)
            if (this.raceType != 27) {
                // The rank block is drawn at x = 222 - rankOffset. String ids 69 to 72 give the
                // ordinal suffix, clamped so places past 4th reuse id 72.
                int y = 222 - MainCanvas.rankOffset;
                MainCanvas.font.setPalette(0);
                MainCanvas.font.drawStringId(graphics,69 + MathUtil.clamp(this.playerRank - 1, 0, 3), y, 1, 20);
                MainCanvas.largeFont.setPalette(0);
                MainCanvas.largeFont.drawText(graphics, Long.toString(this.playerRank), y, 2, 24);
                MainCanvas.font.drawText(graphics, new StringBuffer().append("/").append(Long.toString(this.opponentCount + 1)).toString(), y, 21, 20);
            }
            
            graphics.setFont(Font.getDefaultFont());
            
            if (this.raceType == 27) {
                graphics.setColor(65280);
                // The grab zone is the player position raised 90 units and projected to the
                // screen; in hood or front view it is fixed at the screen centre.
                this.carScreenPos.copyFrom(this.playerCar.carPosition);
                this.carScreenPos.y += 90;
                
                if (this.projectToScreen(this.carScreenPos, this.targetScreenPos)) {
                    this.markerPos.copyFrom(this.targetScreenPos);
                    if (finishCountdown == 0 && this.startCountdown == 0) {
                        this.drawCorners(graphics, this.targetScreenPos.x, this.targetScreenPos.y, 64, 14);
                    }
                }
                
                if (this.chaseCamera.state == ChaseCamera.STATE_HOOD || this.chaseCamera.state == ChaseCamera.STATE_FRONT) {
                    this.markerPos.set(120, 150, 0);
                }
                
                String text1 = StringTable.getString(0, 73);
                
                if (this.targetIndex != -1) {
                    // The target's paused flag is cleared each frame and set again only while it
                    // stays inside the grab zone.
                    this.opponents.rivals[this.targetIndex].paused = false;
                    this.carScreenPos.copyFrom(this.opponents.rivals[this.targetIndex].position);
                    this.carScreenPos.y += 90;
                    
                    if (this.projectToScreen(this.carScreenPos, this.targetScreenPos)) {
                        if (finishCountdown == 0 && this.startCountdown == 0) {
                        	int dx = this.playerCar.carPosition.x - this.opponents.rivals[this.targetIndex].position.x;
                    		int dz = this.playerCar.carPosition.z - this.opponents.rivals[this.targetIndex].position.z;
                    		// In range means within 60 pixels of the zone on both axes and at most
                    		// 8000000 in squared ground distance, about 2828 units.
                    		if (Math.abs(this.targetScreenPos.x - this.markerPos.x) <= 60 && Math.abs(this.targetScreenPos.y - this.markerPos.y) <= 60 && dx * dx + dz * dz <= 8000000) {
                                graphics.setColor(16711680);
                                this.opponents.rivals[this.targetIndex].paused = true;
                                --this.grabEnergy;
                                // From a full 40, 41 consecutive in-range frames complete a grab:
                                // the count rises, the clock restarts, and the rival is locked so
                                // updateRace respawns it.
                                if (this.grabEnergy < 0) {
                                    this.grabEnergy = 0;
                                    ++this.passedCount;
                                    raceTime = 0;
                                    this.opponents.rivals[this.targetIndex].locked = true;
                                }
                                text1 = StringTable.getString(0, 74);
                            } else {
                                ++this.grabEnergy;
                            }
                        }
                    } else {
                        ++this.grabEnergy;
                    }
                } else {
                    ++this.grabEnergy;
                }
                
                // grab counter: counts down while the target stays in range, otherwise climbs back to 40
                if (this.grabEnergy > 40) {
                    this.grabEnergy = 40;
                }
                String text2;
                // The counter shows only while a grab is in progress, i.e. below the full 40.
                if (this.grabEnergy < 40) {
                    text2 = Long.toString(this.grabEnergy);
                } else {
                    text2 = "";
                }
                graphics.setColor(16777215);
                MainCanvas.font.drawText(graphics, text1, 120, 22, 17);
                MainCanvas.font.drawText(graphics, text2, 120, 38, 17);
            }
        }
        
        if (finishCountdown == 0) {
            graphics.setColor(16777215);
            switch (this.raceType) {
                case 26: {
                    MainCanvas.font.setPalette(0);
                    MainCanvas.font.drawText(graphics, new StringBuffer().append(StringTable.getString(0, 76)).append(":").toString(), 1, 1, 20);
                    MainCanvas.font.drawText(graphics, new StringBuffer().append("").append(this.lapNumber).append("/").append(totalLaps).toString(), 1, 20, 20);
                    MainCanvas.font.drawText(graphics, new StringBuffer().append(StringTable.getString(0, 75)).append(":").toString(), 140 + MainCanvas.labelOffset, 1, 24);
                    MainCanvas.font.drawText(graphics, new StringBuffer().append(StringTable.getString(0, 78)).append(":").toString(), 140 + MainCanvas.labelOffset, 20, 24);
                    break;
                }
                case 27: {
                    break;
                }
                default: {
                    MainCanvas.font.setPalette(0);
                    MainCanvas.font.drawText(graphics, new StringBuffer().append(StringTable.getString(0, 76)).append(":").toString(), 1, 1, 20);
                    MainCanvas.font.drawText(graphics, new StringBuffer().append("").append(Math.min(this.lapNumber, totalLaps)).append("/").append(totalLaps).toString(), 1, 20, 20);
                    MainCanvas.font.setPalette(0);
                    break;
                }
            }
            
            if (this.raceType == 27) {
                String s1 = this.formatTime(timeLimit - raceTime);
                MainCanvas.font.setPalette(0);
                // Type 27 shows the time left until timeLimit together with grabs made out of
                // maxPasses.
                MainCanvas.font.drawText(graphics, new StringBuffer().append(StringTable.getString(0, 75)).append(": ").append(s1).toString(), 240, 9, 10);
                MainCanvas.font.drawText(graphics, new StringBuffer().append("").append(this.passedCount).append("/").append(maxPasses).toString(), 2, 9, 6);
            }
            
            if (this.raceType == 26) {
                // The clock text is rebuilt only after more than 200 ms of race time, i.e. every
                // third frame at 83 ms per frame.
                if (raceTime - this.lastScore > 200) {
                    this.timeText = this.formatTime(raceTime);
                    this.lastScore = raceTime;
                }
                MainCanvas.font.setPalette(0);
                MainCanvas.font.drawText(graphics, this.timeText, 240, 1, 24);
                MainCanvas.font.drawText(graphics, this.targetText, 240, 20, 24);
            }
            
            // The clock runs only after the start countdown and until the final lap ends, at 83 ms
            // per HUD frame, so 12 frames add 996 ms.
            if (this.startCountdown == 0 && this.lapNumber < totalLaps + 1) {
                raceTime += 83;
                this.playerCar.messageClock += 83;
            }
        }
    }

    // assigns the gameplay key codes for the chosen control layout
    public final void setKeyLayout(int layout) {
        // Layout 1 uses 4/5 to steer, 6 to accelerate, 9 to brake, 3 for nitro, 7/8 for the pedal
        // and 0 for the camera.
        this.controlMode = layout;
        if (layout == 1) {
            this.keyPrimary = 54;
            this.keyBack = 57;
            this.keyUpA = 52;
            this.keyUpB = 52;
            this.keyUpC = 52;
            this.keyDownA = 53;
            this.keyDownB = 53;
            this.keyDownC = 53;
            this.keyFireA = 51;
            this.keyFireB = 51;
            this.keyLeftKey = 55;
            this.keyRightKey = 56;
            this.keyPause = 48;
        } else {
            // Layout 0 has automatic throttle: steering on 4 and 6, brake on 8, nitro on 5 or 2,
            // pedal on 7 and 9, and throttle preset to 1.
            this.keyPrimary = 0;
            this.keyBack = 56;
            this.keyUpA = 52;
            this.keyUpB = 52;
            this.keyUpB = 52;
            this.keyDownA = 54;
            this.keyDownB = 54;
            this.keyDownC = 54;
            this.keyFireA = 53;
            this.keyFireB = 50;
            this.keyLeftKey = 55;
            this.keyRightKey = 57;
            this.keyPause = 48;
            throttle = 1;
        }
    }

    // key routing: while running, raw input is translated into the steer/throttle/pedal/nitroPressed
    // state; while paused, it's a menu navigator
    public final void onKeyPressed(int key) {
        if (!this.paused) {
        	// Steer moves one step per press and release undoes it, so holding both directions
        	// cancels to 0; it is clamped to -1..1.
        	if (key == -3 || this.keyUpA == key || this.keyUpB == key || this.keyUpC == key) {
                steer = steer + 1;
                if (steer > 1) {
                    steer = 1;
                }
            }else if (key == -4 || this.keyDownA == key || this.keyDownB == key || this.keyDownC == key) {
                steer = steer - 1;
                if (steer < -1) {
                    steer = -1;
                }
            }
            // Pedal keys set pedalInput to 1 or -1 and release clears it.
            if (key == this.keyLeftKey) {
                pedalInput = 1;
            }else if (key == this.keyRightKey) {
                pedalInput = -1;
            }
            if (this.controlMode == 1) {
                // In layout 1, throttle and nitro also clear pedalInput.
                if (key == -1 || this.keyPrimary == key) {
                    throttle = 1;
                    this.stopped = false;
                    pedalInput = 0;
                }else if (key == -2 || this.keyBack == key) {
                    throttle = -1;
                    nitroPressed = false;
                    pedalInput = 0;
                    // Braking at zero speed marks the car stopped at once, remembers the camera
                    // view and leaves hood view.
                    if (this.playerCar.speed == 0 && throttle == -1) {
                        this.stopped = true;
                        this.chaseCamera.pendingState = this.chaseCamera.state;
                        if (this.chaseCamera.state == ChaseCamera.STATE_HOOD) {
                            this.chaseCamera.state = ChaseCamera.STATE_BEHIND;
                        }
                    }
                }else if (key == -5 || this.keyFireA == key || this.keyFireB == key) {
                    nitroPressed = true;
                    pedalInput = 0;
                }else if (this.keyPause == key) {
                    this.pendingSwitch = true;
                }
            }else {
                if (key == -1 || this.keyPrimary == key) {
                    throttle = 1;
                    this.stopped = false;
                }else if (key == -2 || this.keyBack == key) {
                    throttle = -1;
                    nitroPressed = false;
                    if (this.playerCar.speed == 0 && throttle == -1) {
                        this.stopped = true;
                        this.chaseCamera.pendingState = this.chaseCamera.state;
                        if (this.chaseCamera.state == ChaseCamera.STATE_HOOD) {
                            this.chaseCamera.state = ChaseCamera.STATE_BEHIND;
                        }
                    }
                }else if (key == -5 || this.keyFireA == key || this.keyFireB == key) {
                    nitroPressed = true;
                }else if (this.keyPause == key) {
                    this.pendingSwitch = true;
                }
            }
            // After the finish countdown, primary/2/1 move up and -2/8/6 move down through the
            // result menu, wrapping at menuCount, and 5 or -21 fires the choice.
            if (finishCountdown >= countdownFrames) {
                if (key == -22) {
                // Each pause or resume stores now minus the previous pauseTime; from a stored 0,
                // pausing at 1000 stores 1000 and resuming at 4000 stores 3000.
                MainCanvas.pauseTime = System.currentTimeMillis() - MainCanvas.pauseTime;
                this.paused = true;
                this.menuIndex = 0;
                this.resetInput();
                GloftAU3D.getCanvas().refresh();
                MainCanvas.softKeyPause = false;
                MainCanvas.stopSound(32767);
            }
                if (key == this.keyPrimary || 50 == key || 1 == key) {
                    --this.menuSubIndex;
                    if (this.menuSubIndex < 0) {
                        this.menuSubIndex = this.menuCount - 1;
                    }
                }
                if (key == -2 || 56 == key || 6 == key) {
                    ++this.menuSubIndex;
                    if (this.menuSubIndex >= this.menuCount) {
                        this.menuSubIndex = 0;
                    }
                }
                if (key == 53 || key == -21) {
                    this.fireMenuAction();
                }
            }else if (key == -22) {
                MainCanvas.pauseTime = System.currentTimeMillis() - MainCanvas.pauseTime;
                this.paused = true;
                this.menuIndex = 0;
                this.resetInput();
                GloftAU3D.getCanvas().refresh();
                MainCanvas.softKeyPause = false;
                MainCanvas.stopSound(32767);
            }
        }else {
            if (!this.inSubMenu) {
                // Pause menu navigation wraps across the five menuEntries rows.
                if (key == -1 || key == 50) {
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = menuEntries.length - 1;
                    }
                }else if (key == 56 || -6 == key) {
                    ++this.menuIndex;
                    if (this.menuIndex > menuEntries.length - 1) {
                        this.menuIndex = 0;
                    }
                }
            }
            if (key == -5 || this.keyFireA == key || key == 53 || key == -21) {
                // Confirming a submenu ends the race by setting raceOver.
                if (this.inSubMenu) {
                    this.paused = false;
                    this.inSubMenu = false;
                    this.raceOver = true;
                    MainCanvas.softKeyPause = false;
                }else if (this.menuIndex == 2) {
                	// Entry 2 toggles sound between 0 and 1 and plays a sound when it turns on.
                	MainCanvas.soundOn = (byte)(1 - MainCanvas.soundOn);
                	if (MainCanvas.soundOn == 1) {
                    MainCanvas.playSound(3, 1);
                    }
                }else if (this.menuIndex == 3) {
                    this.raceOver = true;
                }else if (this.menuIndex == 0) {
                    MainCanvas.pauseTime = System.currentTimeMillis() - MainCanvas.pauseTime;
                    this.paused = false;
                    this.resetInput();
                    GloftAU3D.getCanvas().refresh();
                    MainCanvas.softKeyPause = false;
                }else if (this.menuIndex == 4) {
                    this.inSubMenu = true;
                }else {
                    this.inSubMenu = true;
                }
            }else if (key == -22) {
                // The back key closes an open confirmation box or else resumes the race.
                if (this.inSubMenu) {
                    this.resetInput();
                    this.inSubMenu = false;
                    GloftAU3D.getCanvas().refresh();
                }else {
                    MainCanvas.pauseTime = System.currentTimeMillis() - MainCanvas.pauseTime;
                    this.paused = false;
                    this.resetInput();
                    GloftAU3D.getCanvas().refresh();
                    MainCanvas.softKeyPause = false;
                }
            }
        }
    }

    // key release clears the matching input
    public final void onKeyReleased(int key) {
        if (!this.paused) {
            if (this.controlMode == 1) {
                if (key == -1 || this.keyPrimary == key) {
                    this.stopped = false;
                    throttle = 0;
                }else if (key == -2 || this.keyBack == key) {
                    throttle = 0;
                    this.stopped = false;
                }else if (key == -3 || this.keyUpA == key || this.keyUpB == key || this.keyUpC == key) {
                    // Releasing a steer key applies the opposite step of the press.
                    steer = steer - 1;
                    if (steer < -1) {
                        steer = -1;
                    }
                }else if (key == -4 || this.keyDownA == key || this.keyDownB == key || this.keyDownC == key) {
                    steer = steer + 1;
                    if (steer > 1) {
                        steer = 1;
                    }
                }else if (key == -5 || this.keyFireA == key || this.keyFireB == key) {
                    nitroPressed = false;
                }else if (key == this.keyLeftKey || key == this.keyRightKey) {
                    pedalInput = 0;
                    this.stopped = false;
                }
            }else {
                if (key == -1 || this.keyPrimary == key) {
                    this.stopped = false;
                }else if (key == -2 || this.keyBack == key) {
                    // In layout 0, releasing brake restores the automatic throttle.
                    throttle = 1;
                    this.stopped = false;
                }else if (key == -3 || this.keyUpA == key || this.keyUpB == key || this.keyUpC == key) {
                    steer = steer - 1;
                    if (steer < -1) {
                        steer = -1;
                    }
                }else if (key == -4 || this.keyDownA == key || this.keyDownB == key || this.keyDownC == key) {
                    steer = steer + 1;
                    if (steer > 1) {
                        steer = 1;
                    }
                }else if (key == -5 || this.keyFireA == key || this.keyFireB == key) {
                    nitroPressed = false;
                }else if (key == this.keyLeftKey || key == this.keyRightKey) {
                    pedalInput = 0;
                    this.stopped = false;
                }
            }
            // Releasing key -11 during the race pauses with entry 4 preselected and marks the
            // pause as coming from the soft key.
            if (key == -11) {
                this.paused = true;
                this.menuIndex = 4;
                this.resetInput();
                GloftAU3D.getCanvas().refresh();
                MainCanvas.softKeyPause = true;
            }
        }else if (key == -11) {
            if (this.inSubMenu) {
                this.resetInput();
                this.inSubMenu = false;
                GloftAU3D.getCanvas().refresh();
            }else if (MainCanvas.softKeyPause) {
                this.paused = false;
                this.inSubMenu = false;
                this.raceOver = true;
                this.menuIndex = 4;
                this.resetInput();
                GloftAU3D.getCanvas().refresh();
            }else {
                MainCanvas.pauseTime = System.currentTimeMillis() - MainCanvas.pauseTime;
                this.paused = false;
                this.resetInput();
                GloftAU3D.getCanvas().refresh();
            }
        }
    }

    // translates fixed lcdui action-key codes into the matching number-key keycode
    public final int mapKey(int key) {
        // Maps -20 to 53, -6 to 56, -5 to 54, -2 to 52 and -1 to 50; every other code passes
        // through unchanged.
        switch (key) {
            case -20: {
                return 53;
            }
            case -6: {
                return 56;
            }
            case -5: {
                return 54;
            }
            case -2: {
                return 52;
            }
            case -1: {
                return 50;
            }
            default: {
                return key;
            }
        }
    }

    // clears any held input while the race is running, so no key stays stuck
    public final void resetInput() {
        // Does nothing while paused, so callers that set paused first keep the input they had.
        if (!this.paused) {
            steer = 0;
            nitroPressed = false;
            pedalInput = 0;
            this.stopped = false;
            if (this.controlMode != 1) {
                throttle = 1;
            }
        }
    }

    // loads all the gameplay image assets used by the hud overlay
    public final void loadImages() {
        try {
            // Race counters are set here as well as the images, so this must run before the first
            // HUD frame.
            this.startCountdown = 45;
            finishCountdown = 0;
            this.lapNumber = 1;
            this.flashFrame1 = Image.createImage("/Res/Start1.png");
            this.flashFrame2 = Image.createImage("/Res/Start2.png");
            this.flashFrame3 = Image.createImage("/Res/Start3.png");
            this.goImage = Image.createImage("/Res/Go.png");
            Image.createImage("/Res/2nd.png");
            Image.createImage("/Res/3rd.png");
            this.splitIndex = 0;
            raceTime = 0;
            this.bestLap = 0;
            this.lastRaceTime = 0;
            this.rpmGauge = Image.createImage("/Res/RPM.png");
            this.gaugeBar = Image.createImage("/Res/Gauge.png");
            this.boostBar = Image.createImage("/Res/Boost.png");
            this.nitroBack = Image.createImage("/Res/No2_back.png");
            // Failures for the two sprite textures are logged, leaving them null for
            // createSprites.
            try{
                rankSpriteTex = new Image2D(Image2D.RGBA, Image.createImage("/Res/ranks.png"));
                copTex = new Image2D(Image2D.RGBA, Image.createImage("/Res/copchase.png"));
            }catch(Exception e){
                System.out.println(
                    new StringBuffer()
                        .append("EROARE la incarcarea texturilor pentru politie")
                        .append(e)
                        .toString()
                );
            }
            // Both HUD overlays are loaded with a pixel mask, and stay null if loading fails.
            this.roadDirection = this.loadTintedImage("/Res/RoadDirection.png", -1862270977);
            this.rpmAlpha = this.loadTintedImage("/Res/RPM_Alpha.png", 872415231);
        } catch (Exception ex) {}
    }

    // loads an image and ANDs every pixel with the mask (used to make the image translucent)
    final Image loadTintedImage(String path, int mask) {
        // Any failure returns null. The mask is ANDed with each packed ARGB pixel, so its top byte
        // caps the alpha of the resulting image.
        try {
            Image image;
            int height = (image = Image.createImage(path)).getHeight();
            int width = image.getWidth();
            int[] pixels = new int[height * width];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            for (int k = 0; k < width * height; ++k) {
                pixels[k] &= mask;
            }
            return Image.createRGBImage(pixels, width, height, true);
        } catch (Exception ex) {
            return null;
        }
    }

    // formats a race time in ms as "MM:SS:CC" (CC = hundredths)
    public final String formatTime(int ms) {
        // Example: 83500 ms gives 1 minute, 23 seconds and 500 ms, formatted as "01:23:50".
        int minutes = ms / 60000;
        int seconds = ms % 60000 / 1000;
        int millis = ms % 1000;
        // 100 minutes or more wrap the minute field to "00".
        if (minutes >= 100) {
            minutes = 0;
        }
        String minuteText;
        if (minutes < 10) {
            minuteText = new StringBuffer().append("0").append(minutes).toString();
        } else {
            minuteText = Long.toString(minutes);
        }
        String withMin = new StringBuffer().append(minuteText).append(":").toString();
        String secText;
        if (seconds < 10) {
            secText = new StringBuffer().append(withMin).append("0").append(seconds).toString();
        } else {
            secText = new StringBuffer().append(withMin).append(Long.toString(seconds)).toString();
        }
        String withSec = new StringBuffer().append(secText).append(":").toString();
        int tenths;
        String result;
        if ((tenths = millis / 10) < 10) {
            result = new StringBuffer().append(withSec).append("0").append(tenths).toString();
        } else {
            result = new StringBuffer().append(withSec).append(Long.toString(tenths)).toString();
        }
        return result;
    }

    // draw helper: fills a rectangle but clips it to the graphics clip rect first
    public static final void fillClippedRect(Graphics graphics, int color, int x, int y, int w, int h) {
        // Trims the rectangle to the clip; e.g. x -10, width 50 in a clip starting at x 0 becomes
        // x 0, width 40. Rectangles fully outside the clip draw nothing.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (x + w < clipX || x > clipX + clipWidth) {
            return;
        }
        if (y + h < clipY || y > clipY + clipHeight) {
            return;
        }
        if (x < clipX) {
            w -= clipX - x;
            x = clipX;
        }
        if (x + w > clipX + clipWidth) {
            w -= x + w - (clipX + clipWidth);
        }
        if (y < clipY) {
            h -= clipY - y;
            y = clipY;
        }
        if (y + h > clipY + clipHeight) {
            h -= y + h - (clipY + clipHeight);
        }
        // Rows are drawn with drawRGB and alpha processing on, so the colour's alpha byte blends
        // with what is below.
        int[] row = new int[w];
        for (int k = 0; k < w; ++k) {
            row[k] = color;
        }
        for (int k = 0; k < h; ++k) {
            graphics.drawRGB(row, 0, w, x, y + k, w, 1, true);
        }
    }

    
    // draws the speedometer, rpm needle, gear readout and the nitro gauge
    private void drawSpeedometer(Graphics graphics) {
        graphics.drawImage(this.rpmAlpha, 240, 296, 40);
        graphics.drawImage(this.rpmGauge, 240, 296, 40);
        // Display speed is speed * 36000 / 55000, e.g. 1000 gives 654, and it is shown negative
        // while the reverse flag is set.
        int speedKmh = this.playerCar.speed * 36000 / 55000;
        if ((this.playerCar.stateFlags & Game.REVERSE_FLAG) != 0) {
            speedKmh = -speedKmh;
        }
        // rpm needle angle
        int angle = (this.playerCar.targetSpeed - 1000) * (MathUtil.FULL_TURN - 220) / (2 * this.playerCar.segmentTable[this.playerCar.tableIndex - 1][3]) + 880;
        graphics.setColor(16711680);
        // The needle is a line toward radius 30 around (217, 274), with the cos and sin results
        // divided by twice MathUtil.ONE.
        graphics.drawLine(217 + 30 * MathUtil.cos(angle) / (MathUtil.ONE * 2), 274 + 30 * MathUtil.sin(angle) / (MathUtil.ONE * 2), 217 + 1 * MathUtil.cos(angle) / (MathUtil.ONE * 2), 274 + 1 * MathUtil.sin(angle) / (MathUtil.ONE * 2));
        graphics.setColor(16777215);
        MainCanvas.font.drawText(graphics, Long.toString(speedKmh), 240, 281, 24);
        int tableIdx;
        // A negative table index is shown as 10.
        if ((tableIdx = this.playerCar.tableIndex) < 0) {
            tableIdx = 10;
        }
        MainCanvas.font.drawText(graphics, Long.toString(tableIdx), 238, 267, 40);
        // Nitro charging happens here in the HUD, so it stops whenever drawHud does not call this
        // (paused or finishing); it is capped at Game.NITRO_MAX.
        this.playerCar.nitroCharge += 1 * this.playerCar.nitroRate / 256;
        if (this.playerCar.nitroCharge > Game.NITRO_MAX) {
            this.playerCar.nitroCharge = Game.NITRO_MAX;
        }
        // Each 256 units of charge is one full boost bar; the gauge strip shows nitroDisplay
        // modulo 256 over 72 pixels, e.g. 128 gives 36 pixels.
        int fullBars = this.playerCar.nitroCharge / 256;
        int gaugeFrac = this.playerCar.nitroDisplay % 256;
        graphics.drawImage(this.nitroBack, 0, 296, 36);
        graphics.drawRegion(this.gaugeBar, 0, 0, gaugeFrac * 72 / 256, 22, 0, 0, 296, 36);
        for (int step = 0; step < fullBars; ++step) {
            // While nitro burns, the last bar is cut to 17 * nitroTimer / NITRO_DURATION pixels
            // wide.
            if (step == fullBars - 1 && this.playerCar.nitroTimer != 0) {
                graphics.drawRegion(this.boostBar, 0, 0, 17 * this.playerCar.nitroTimer / Game.NITRO_DURATION, 11, 0, 6 + 16 * step, 296, 36);
            }else {
                graphics.drawImage(this.boostBar, 6 + 16 * step, 296, 36);
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 296, 240, 4);
        graphics.setColor(16777215);
        graphics.fillTriangle(237, 295, 231, 295, 234, 298);
    }

    // reacts to a change of the player's place: resets the message timers and shows the place-1 message
    final void onStateChanged(int oldStatus, int newStatus) {
        // Any change of place except into 8th resets the message clock, and in race type 25 it
        // also cuts off the current message.
        if (oldStatus != newStatus && newStatus != 8) {
            this.playerCar.messageClock = 0;
            if (this.raceType == 25) {
                this.messageTimer = 0;
            }
        }
        // Reaching first place shows message 49, except in race type 27.
        if (newStatus == 1 && oldStatus != newStatus && this.raceType != 27) {
            this.messageId = 49;
            this.messageTimer = 30;
        }
    }

    // called once per completed lap: picks a lap message from the player's wall hits and crashes in that lap and resets them
    final void updateLapStats() {
        // No wall hits in the lap gives message 48, 1 to 9 gives 47, and 10 or more gives no
        // message; the count resets either way.
        if (this.playerCar.wallHits == 0) {
            this.messageId = 48;
            this.messageTimer = 30;
        }
        else if (this.playerCar.wallHits < 10) {
            this.messageId = 47;
            this.messageTimer = 30;
        }
        this.playerCar.wallHits = 0;
    }

    // picks and draws the sliding hud message
    private void drawWarnings(Graphics graphics) {
    	// crash, steering and oncoming-traffic warnings
        if ((this.playerCar.stateFlags & Game.CRASH_FLAG) != 0) {
            // This returns before the draw step, so the message stays hidden while the crash flag
            // holds and slides in from timer 30 once it clears.
            this.messageId = 45;
            this.messageTimer = 30;
            return;
        }
        // New messages start only after the current one finishes, in priority order: steering,
        // oncoming traffic, then time warnings.
        if (this.messageTimer == 0) {
            if ((this.playerCar.stateFlags & Game.STEER_FLAG) != 0) {
                this.messageId = 50;
                this.messageTimer = 30;
                return;
            }
            int speedKmh;
            // Above 90 on the speedometer (speed 140 or more), a traffic car within 600 units
            // whose direction has a non-positive dot product with the player's forward vector
            // triggers message 51.
            if (this.raceType == 25 && (speedKmh = this.playerCar.speed * 36000 / 55000) > 90) {
                for (int i = 0; i < this.opponents.traffic.length; ++i) {
                    int dot;
                    if ((dot = this.opponents.traffic[i].direction.x * this.playerCar.carForward.x + this.opponents.traffic[i].direction.z * this.playerCar.carForward.z) <= 0 && MathUtil.distance(this.opponents.traffic[i].position, this.playerCar.carPosition) < 600L) {
                        this.messageId = 51;
                        this.messageTimer = 30;
                        return;
                    }
                }
            }
            // per-mode time-warning messages
            switch (this.raceType) {
                case 25: {
                    // In race type 25, being in 8th place for more than 10 s of message clock
                    // repeats warning 46.
                    if (this.playerCar.messageClock > 10000 && this.playerCar.place == 8) {
                        this.messageId = 46;
                        this.messageTimer = 30;
                        this.playerCar.messageClock = 0;
                    }
                    break;
                }
                case 26: {
                    int remaining;
                    // In type 26 the warning fires while 0 to 30 s remain before the goal time, at
                    // most once per 10 s of message clock.
                    if ((remaining = targetTimes[RaceScreen.carIndex][this.trackNumber - 1] - raceTime) < 30000 && remaining > 0 && this.playerCar.messageClock > 10000) {
                        this.messageId = 46;
                        this.messageTimer = 30;
                        this.playerCar.messageClock = 0;
                    }
                    break;
                }
                case 27: {
                    if (timeLimit - raceTime < 30000 && this.playerCar.messageClock > 10000) {
                        this.messageId = 46;
                        this.messageTimer = 30;
                        this.playerCar.messageClock = 0;
                    }
                    break;
                }
            }
        }
        // The message slides by its timer-indexed offset at y 260, anchored BOTTOM | LEFT (36).
        if (this.messageTimer > 0) {
            MainCanvas.font.setPalette(0);
            MainCanvas.font.drawStringId(graphics, this.messageId, this.messageOffsets[this.messageTimer], 260, 36);
            --this.messageTimer;
        }
    }

    // revs the engine during the start countdown; over-revving at the last frame is penalized
    private void updateThrottle() {
        // Held throttle raises the rev progress by a frame-time-scaled 64, capped at row 1's
        // limit; releasing lowers it until it drops below 64.
        if (throttle == 1) {
            this.playerCar.progress += MainCanvas.scaleByFrameTime(64);
            if (this.playerCar.progress > this.playerCar.segmentTable[1][1]) {
                this.playerCar.progress = this.playerCar.segmentTable[1][1];
            }
        }else if (this.playerCar.progress >= 64) {
            this.playerCar.progress -= MainCanvas.scaleByFrameTime(64);
        }
        // Target speed is interpolated between row 1's low and high values by the smoothed
        // progress fraction out of 4096.
        int smoothed = this.playerCar.smoothCurve(this.playerCar.progress * 4096 / this.playerCar.segmentTable[1][1]);
        this.playerCar.targetSpeed = this.playerCar.segmentTable[1][2] + smoothed * (this.playerCar.segmentTable[1][3] - this.playerCar.segmentTable[1][2]) / 4096;
        // On the final countdown frame, revs above half the limit trigger a 13-frame recovery and
        // drop to a third; revs above a third are capped at a third; otherwise revs are halved.
        if (this.startCountdown == 1) {
            if (this.playerCar.progress > this.playerCar.segmentTable[1][1] / 2) {
                this.playerCar.recoveryTimer = 13;
                this.playerCar.progress = this.playerCar.segmentTable[1][1] / 3;
                return;
            }
            if (this.playerCar.progress > this.playerCar.segmentTable[1][1] / 3) {
                this.playerCar.progress = this.playerCar.segmentTable[1][1] / 3;
                return;
            }
            this.playerCar.progress /= 2;
        }
    }

    
    // recomputes the player's overall race place (and each rival's too) every frame by counting how many rivals are ahead of you, factoring in direction for same-lap comparisons
    public final void updateStandings() {
        // The previous place is read before the early return, but only used after the standings
        // are recomputed.
        int previousRank = this.playerCar.place;
        if (!this.rivalsEnabled) {
            return;
        }
        int rank = 1; // rank = you + how many rivals are in front of you
        // A target candidate must be on track and not locked. In type 27, every candidate
        // overwrites the target, so the last one in index order wins.
        this.targetIndex = -1;
        long bestDist = 0L;
        int playerPos = this.playerCar.lapCounter + this.playerCar.lapCount * this.world.segmentCount;
        // loop over rivals, pick the target
        for (int i = 0; i < this.opponentCount; ++i) {
            this.relativePos.copyFrom(MathUtil.subtract(this.playerCar.carPosition, this.opponents.rivals[i].position));
            if (this.opponents.rivals[i].onTrack && !this.opponents.rivals[i].locked) {
                long dist = this.relativePos.x * this.relativePos.x + this.relativePos.z * this.relativePos.z;
                int sideDiff = this.opponents.rivals[i].side - this.playerCar.place;
                // Outside type 27, a rival whose side is one more than the player's place, or one
                // less within 3 positions, is taken outright; the other branch replaces the target
                // only with a closer rival once bestDist has been set.
                if (this.raceType != 27 && sideDiff != 1 && (sideDiff != -1 || Math.abs(this.opponents.rivals[i].lapPos - playerPos) >= 3)) {
                    if (bestDist > dist) {
                        bestDist = dist;
                        this.targetIndex = i;
                    }
                } else {
                    bestDist = dist;
                    this.targetIndex = i;
                }
            }
            // A rival further along in lap-absolute position counts as ahead; at equal position
            // the dot product with the segment's edge vector decides.
            if (playerPos < this.opponents.rivals[i].lapPos) {
                ++rank;
            } else if (playerPos == this.opponents.rivals[i].lapPos) {
                // Each segment owns 72 vertex ints; the edge vector is taken from the two vertices
                // at offsets 15 and 18 of that block.
                int seg = this.playerCar.segment * 72 + 12;
                this.forwardVec.set(this.world.vertices[seg + 3] - this.world.vertices[seg + 6], this.world.vertices[seg + 4] - this.world.vertices[seg + 7], this.world.vertices[seg + 5] - this.world.vertices[seg + 8]);
                if (Vec3.dot(this.forwardVec, this.relativePos) < 0) {
                    ++rank;
                }
            }
        }
        Game car = this.playerCar;
        this.playerRank = rank;
        car.place = rank;
        
        // rivals take the remaining places around the player's
        for (int i = 0; i < this.opponentCount; ++i) {
            // Rival places fill around the player: with seven rivals and the player 3rd, rivals 0
            // and 1 take places 1 and 2 and rivals 2 to 6 take 4 to 8.
            this.opponents.rivals[i].side = i + 1;
            if (this.opponents.rivals[i].side >= this.playerRank) {
                this.opponents.rivals[i].side++;
            }
        }
        
        // The target's rank uses the same skip, e.g. rival index 2 with the player 3rd shows rank
        // 4.
        if (this.targetIndex != -1) {
            this.targetRank = this.targetIndex + 1;
            if (this.playerRank <= this.targetRank) {
                this.targetRank++;
            }
        }
        
        this.onStateChanged(previousRank, this.playerCar.place);
    }

    // projects a world-space position onto the 2d screen using the camera's view matrix, returns false if it's behind the camera
    
    public final boolean projectToScreen(Vec3 point, Vec3 screen) {
        // A point at or behind the camera plane (view z 0 or less) is not projected.
        screen.copyFrom(this.chaseCamera.viewMatrix.transform(point));
        if (screen.z <= 0) {
            return false;
        }
        // The fov is rescaled by 4096/720 and the cotangent of that angle sets the scale, giving a
        // 120 by 150 half-screen around the centre (120, 150).
        int angle = this.cameraAngle * 4096 / 720;
        int sx = 120 * MathTables.cos(angle) / MathTables.sin(angle);
        int sy = 150 * MathTables.cos(angle) / MathTables.sin(angle);
        screen.x = sx * screen.x / screen.z;
        screen.y = sy * screen.y / screen.z;
        screen.x += 120;
        screen.y += 150;
        return true;
    }

    // draws the road-direction signal whenever the player crosses a pre-detected checkpoint
    private void drawSignals(Graphics graphics) {
        // Signs are taken in order: reaching the next checkpoint's segment shows its sign for 20
        // frames and wraps the index at signCount.
        if (this.checkpoints[this.signIndex][0] == this.playerCar.segment) {
            this.signTimer = 20;
            this.signType = this.checkpoints[this.signIndex][1];
            ++this.signIndex;
            if (this.signIndex >= this.signCount) {
                this.signIndex = 0;
            }
        }
        int yOffset = 0;
        if (this.signTimer > 0) {
            if (this.raceType == 27) {
                yOffset = 10;
            }
            // Types 0 and 1 pick frames 0 and 1 as drawn; types 2 and 3 reuse the same frames
            // mirrored (transform 2).
            if (this.signType <= 1) {
                graphics.drawRegion(this.roadDirection, this.signType * 32, 0, 32, 32, 0, 120, 58 + yOffset, 3);
            }else {
                graphics.drawRegion(this.roadDirection, (this.signType - 2) * 32, 0, 32, 32, 2, 120, 58 + yOffset, 3);
            }
            --this.signTimer;
        }
    }

    // sums the turn angles across a range of segments, ignoring extreme outliers (>= 600), returns the net left/right tendency of that stretch of road
    private int sumSlope(int start, int count) {
        // Segments whose yaw delta magnitude is 600 or more are left out of the sum.
        int sum = 0;
        for (int i = start; i < start + count; ++i) {
            int delta;
            if (Math.abs(delta = this.world.getYawDelta(i)) < 600) {
                sum += delta;
            }
        }
        return sum;
    }

    /**
     * Maps summed yaw to a class: above 739 is 2, 342 to 739 is 1, below -739 is 4, -739 to -342
     * is 3, otherwise 0.
     */
    final int classifySlope(int slope) {
        if (slope > 739) {
            return 2;
        }
        if (slope > 341) {
            return 1;
        }
        if (slope < -739) {
            return 4;
        }
        if (slope < -341) {
            return 3;
        }
        return 0;
    }

    // pre-scans the whole track ahead of the player for upcoming turns so the hud can show the right direction signals in advance
    final void findCheckpoints() {
        // Scans from the player's start segment to the last segment, so it must run after the
        // player car is placed.
        int seg = this.playerCar.segment;
        int count = 0;
        this.checkpoints = new int[32][2];
        for (int i = 0; i < 32; ++i) {
            this.checkpoints[i] = new int[2];
        }
        this.signCount = 0;
        
        // scan segment by segment: strong turns use the long lookahead, weaker ones the short one; after a hit the scan skips past that stretch
        for (; seg < this.world.segmentCount; ++seg) {
            int slopeLong = this.classifySlope(this.sumSlope(seg, 8));
            int slopeShort = this.classifySlope(this.sumSlope(seg, 4));
            // Sign types are the class minus one: strong turns (class 2 or 4) are found over 8
            // segments and skip 7 more, mild ones (1 or 3) over 4 segments and skip 3.
            if (slopeLong == 2 || slopeLong == 4) {
                this.checkpoints[count][0] = seg;
                this.checkpoints[count][1] = slopeLong - 1;
                this.signCount = ++count;
                seg += 7;
            }else if (slopeShort == 1 || slopeShort == 3) {
                this.checkpoints[count][0] = seg;
                this.checkpoints[count][1] = slopeShort - 1;
                this.signCount = ++count;
                seg += 3;
            }
        }
        this.signCount = count;
    }

    // if reverse is held at a dead stop for 5 frames, mark the car stopped and
    // switch the camera out of the hood view
    private void updateStall() {
        // Counts consecutive ticks of brake at zero speed; on the fifth it sets stopped, saves the
        // camera view and leaves hood view. Any speed or releasing brake resets the count.
        if (throttle == -1) {
            if (this.playerCar.speed != 0) {
                this.stallFrames = 0;
                return;
            }
            ++this.stallFrames;
            if (this.stallFrames == 5) {
                this.stopped = true;
                this.chaseCamera.pendingState = this.chaseCamera.state;
                if (this.chaseCamera.state == ChaseCamera.STATE_HOOD) {
                    this.chaseCamera.state = ChaseCamera.STATE_BEHIND;
                    return;
                }
            }
        }else {
            this.stallFrames = 0;
        }
    }

    // draws a semi-transparent filled panel with a light border and a dark shadow edge
    public static final void drawPanel(Graphics graphics, int color, int x, int y, int w, int h) {
        // The fill is translucent via fillClippedRect; the left and top edges are drawn light and
        // the right and bottom edges black.
        fillClippedRect(graphics, -1728053248, x, y, w, h);
        graphics.setColor(11579568);
        graphics.drawLine(x, y, x, y + h);
        graphics.drawLine(x, y, x + w, y);
        graphics.setColor(0);
        graphics.drawLine(x + w, y + 1, x + w, y + h);
        graphics.drawLine(x, y + h, x + w, y + h);
    }

    /**
     * Result groups 1 and 3 start on their second entry, groups 0 and 2 on the first; the entry
     * count comes from the chosen row.
     */
    final void setMenuGroup(int group) {
        this.menuGroup = group;
        if (group == 1 || group == 3) {
            this.menuSubIndex = 1;
        }else {
            this.menuSubIndex = 0;
        }
        this.menuCount = this.menuTargets[group].length;
    }

    /**
     * Marks the race screen finished and hands the selected state to the game.
     */
    final void fireMenuAction() {
        this.finished = true;
        this.game.changeState(this.menuTargets[this.menuGroup][this.menuSubIndex]);
    }

    
    // draws the pause menu overlay (main options list, or a confirmation dialog if one of the sub menu entries is active)
    private void drawMenu(Graphics graphics) {
        // With a confirmation box open, only the box for the current entry's submenu string is
        // drawn.
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 300);
        if (this.inSubMenu) {
            drawMessageBox(graphics, StringTable.getString(0, menuEntries[this.menuIndex][1]));
            return;
        }
        int y = 87;
        drawPanel(graphics, -1728053248, 10, 87, 220, 145);
        y += 10;
        // Entries are 25 px apart from y 97; the selected one uses palette 1, and entry 2 gets the
        // sound state label (string 121 + soundOn).
        for (int i = 0; i < menuEntries.length; ++i) {
            if (this.menuIndex == i) {
                MainCanvas.font.setPalette(1);
            }else {
                MainCanvas.font.setPalette(0);
            }
            MainCanvas.font.drawText(graphics, new StringBuffer().append(StringTable.getString(0, menuEntries[i][0])).append(i != 2 ? "" : new StringBuffer().append(" : ").append(StringTable.getString(0, 121 + MainCanvas.soundOn)).toString()).toString(), 120, y, 17);
            y += 25;
        }
        MainCanvas.font.setPalette(0);
        graphics.setColor(0);
        graphics.fillRect(0, 278, 240, 22);
        MainCanvas.font.setPalette(0);
        MainCanvas.font.drawText(graphics, StringTable.getString(0, 57), 0, 300, 36);
        MainCanvas.font.drawText(graphics, StringTable.getString(0, 107), 240, 300, 40);
    }

    /**
     * measureText must run first because the panel height is read from SpriteFont.textHeight.
     */
    public static final void drawMessageBox(Graphics graphics, String text) {
        MainCanvas.boxFont.measureText(text);
        drawPanel(graphics, -1728053248, 3, GameConstants.MESSAGE_BOX_Y, 234, SpriteFont.textHeight + 12);
        MainCanvas.boxFont.setPalette(0);
        MainCanvas.boxFont.setLineSpacing(0);
        MainCanvas.boxFont.drawMultiline(graphics, text, 120, GameConstants.MESSAGE_TEXT_Y, 17);
        fillClippedRect(graphics, -1728053248, 0, 282, 240, 18);
        MainCanvas.font.setPalette(0);
        MainCanvas.font.setLineSpacing(0);
        MainCanvas.font.drawText(graphics, StringTable.getString(0, 124), 4, 298, 36);
        MainCanvas.font.drawText(graphics, StringTable.getString(0, 123), 236, 298, 40);
    }

    // saves the result of a finished race (once only) and sets up the
    // result menu group based on what happened
    public final void finishRace(boolean playerWon) {
        // playerWon is overwritten on every call, but the result is saved and the menu group
        // chosen only on the first call.
        this.playerWon = playerWon;
        if (!this.resultSaved) {
            this.game.saveRaceResult(this.trackNumber - 1, this.raceType, raceTime, this.playerWon);
            this.resultSaved = true;
            this.setMenuGroup(this.computeResultCode());
        }
    }

    // picks the result menu group:
    // 3 -> won in career mode with a bonus
    // 1 -> won in career mode
    // 2 -> lost in career mode
    // 0 -> outside career mode
    public final int computeResultCode()
    {
        if(playerWon && game.careerMode)
            return game.hasCareerBonus()
                ? 3
                : 1;
        if(!playerWon && game.careerMode)
            return 2;
        if(!game.careerMode)
            return 0;
        return -1;
    }

    // checks each race mode's own win/loss conditions every frame, and calls finishRace()
    public final void checkRaceEnd() {
        // Type 27 ends on reaching maxPasses grabs or when the time limit runs out; every other
        // type ends when lapNumber passes totalLaps.
        switch (this.raceType) {
            default: {
                if (this.lapNumber >= totalLaps + 1) {
                    this.raceEnded = true;
                }
                break;
            }
            case 27: {
                if (this.passedCount >= maxPasses || timeLimit - raceTime <= 0) {
                    this.raceEnded = true;
                }
                break;
            }
        }
        // raceEnded is never cleared, so once set, finishRace is called on every later tick.
        if (!this.raceEnded) {
            return;
        }
        switch (this.raceType) {
            case 24:
            case 25: {
                // Types 24 and 25 count a podium finish (place 3 or better) as a win.
                this.finishRace(this.playerRank <= 3);
                break;
            }
            case 26: {
                // Type 26 wins when the clock is under the car and track goal time.
                this.finishRace(raceTime < targetTimes[RaceScreen.carIndex][this.trackNumber - 1]);
                return;
            }
            case 27: {
                // Type 27 wins on reaching the grab target or with time still left.
                this.finishRace(this.passedCount >= maxPasses || timeLimit - raceTime > 0);
                return;
            }
        }
    }
}
