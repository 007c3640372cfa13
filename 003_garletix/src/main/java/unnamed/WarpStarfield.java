/*
 * Draws and animates a star-tunnel backdrop on an lcdui Graphics: stars stored as an angle and a
 * depth are projected through perspectiveTable into rings around the view center, dimmer rings are
 * added at higher speeds, and a center sprite chosen by depthIndex grows as position nears
 * positionLimit. update eases speed toward targetSpeed, moves position toward targetPosition with
 * braking, and pushes star depths forward; paint redraws only when dirty is set. A second mode,
 * entered through startAt, freezes the visible stars into screen-space debris and scrolls toward
 * an origin one step per update call until isReady; retreat then scrolls back and ends that mode.
 * Sprite images live in static fields shared by every instance; setSprites must run before setup,
 * and prepare and loadFrame supply the images that drawSprite needs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garletix.Config;
import garletix.FixedTrig;
import garletix.ViewItem;
import garletix.GameUtil;
import garletix.PrizeScreen;

public final class WarpStarfield {
    // 星空飞行时候的背景动画

    
    // 图片
    static Image spriteSheet;
    // 邻近帧(adjacent frame)
    static Image frameImage;
    static Image nextFrameImage;
    /**
     * Planet indices currently held in frameImage and nextFrameImage; -1 means no image is cached,
     * and drawSprite then skips planet frames.
     */
    static int cachedFrame = -1;
    static int cachedNextFrame = -1;

    /**
     * Dim gray for each of the four rings; setup builds each colorRamps entry from one of these to
     * the matching brightShadeLevels entry.
     */
    static final int[] shadeLevels = {
        16 << 16 | 16 << 8 | 16,
        32 << 16 | 32 << 8 | 32,
        48 << 16 | 48 << 8 | 48,
        64 << 16 | 64 << 8 | 64
    };

    static final int[] brightShadeLevels = {
        64 << 16 | 64 << 8 | 64,
        128 << 16 | 128 << 8 | 128,
        192 << 16 | 192 << 8 | 192,
        255 << 16 | 255 << 8 | 255
    };

    static int spriteCount;
    static int[] spriteSizes;
    // 精灵图内图片在x轴上的坐标
    static int[] spriteX;
    // 精灵图内图片在y轴上的坐标
    static int[] spriteY; 
    /**
     * Keeps the arrays by reference. spriteSizes[set] is the square size of a set, and spriteX and
     * spriteY give its offset inside a planet image; spriteSizes also needs an entry at index
     * count for frames taken from spriteSheet.
     */
    static void setSprites(int[] set, int[] spriteX, int[] spriteY, int count) {
        spriteSizes = set;
        spriteCount = count;
        WarpStarfield.spriteX = spriteX;
        WarpStarfield.spriteY = spriteY;
    }

    /**
     * Setting both indices back to -1 forces the next loadFrame to load from resources instead of
     * pointing at released images.
     */
    static void clearImages() {
        nextFrameImage = frameImage = spriteSheet = null;
        cachedNextFrame = cachedFrame = -1;
    }


    boolean reverseDrift = false;
    /**
     * Has 257 entries so that indices 0 to 256 inclusive are valid; see setup.
     */
    int[] perspectiveTable = new int[256 + 1];
    int width, height;
    int radius;
    long lastTime;

    // starfield，星空的数据
    int[] starAngle = new int[100];
    int[] starDepth = new int[100];
    /**
     * Ring lengths for the countdown in drawRing and startAt, which assigns each star a growing
     * ring multiplier.
     */
    int[] ringSizes = { 10, 20, 50, 100 };
    int starCount;
    
    /**
     * Debris slots in screen space. startAt fills slots 0 to debrisCount-1 with visible stars and
     * marks the next debrisCount slots free, so 200 entries cover 100 stars twice. starLife is
     * ±1..±9 for a visible slot (the magnitude picks the color, the sign the dot size), 5000 for a
     * free slot, and a visible value plus 10000 for a hidden one.
     */
    static int[] starX = new int[200];
    static int[] starY = new int[200];
    static int[] starLife = new int[200];
    /**
     * Nonzero only in debris mode; update and paint take their debris branches while it is
     * positive.
     */
    int debrisCount;
    /**
     * World offset the debris view scrolls toward, set by startAt; lastOriginX and lastOriginY
     * hold the offset reached so far, and paint subtracts it.
     */
    int originX, originY;
    int lastOriginX, lastOriginY;
    
    // update() scales the origin by zoomLevel / zoomMax
    int zoomMax, zoomLevel;
    
    /**
     * Position and sprite of a random object shown in debris mode; targetSprite -1 hides it.
     */
    int targetX, targetY;
    int targetSprite, targetFrame;
    boolean retreating;

    static int[][] colorRamps = new int[4][];

    /**
     * 128 is the resting speed used by resetTarget, isIdle and braking; previousSpeed keeps the
     * speed from before the last setTarget so paint can scale the tint while slowing.
     */
    int speed, targetSpeed, previousSpeed;
    
    /** -1 = transparent */
    int backColor;

    // careful, these are all fixed-point values (see later)
    int position, positionLimit, targetPosition;
    /**
     * Sprite set that paint draws at the center; -1 draws nothing.
     */
    int depthIndex;
    /**
     * Random offsets in [-shakeRange, shakeRange] that paint adds to every drawn point.
     */
    int jitterX, jitterY, shakeRange;

    void setup(int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;
        // radius is half of the larger side, e.g. 160 on a 240x320 screen.
        radius = (width > height) ? width : height;
        radius >>= 1;
        debrisCount = 0;

        targetSpeed = 128;
        speed = 128;

        // Each ramp has nine entries because drawRing's index dist >> 7 reaches 8 when dist is
        // 1024.
        for (int starIndex = 0; starIndex < 4; starIndex++) {
            colorRamps[starIndex] = new int[9];
            Config.interpolateColors(shadeLevels[starIndex], brightShadeLevels[starIndex],
                    colorRamps[starIndex]);
        }

        int z = radius * 4;

        for (int center = 0; center <= 256; center++) {
            // Maps 0..256 to a projected distance. Entry 256 is always 2048*z/z >> 1 = 1024; with
            // radius 160 (z = 640), entry 0 is 1310720 / 2688 = 487, halved to 243.
            perspectiveTable[center] = (2048 * z / ((2048 * (256 - center) >> 8) + z)) >> 1;
        }

        backColor = 0;
        depthIndex = -1;

        // Starts at position 0 with positionLimit 6400; this reads spriteSizes.length, so
        // setSprites must already have run.
        setBounds(0, 100);

        starCount = 100;
        // Depths are centered on zero, and drawRing shows only depths from 256 to 2048, so stars
        // come into view as update pushes them forward.
        initStars();
    }

    // set starfield speed back to resting speed
    void resetTarget() {
        targetSpeed = 128;
    }

    void setWarp(boolean value) {
        // Turning warp off also stops shake and reverse drift; in both cases dirty makes the next
        // paint redraw the background.
        if ((tinted = value) == false) {
            shakeRange = 0;
            reverseDrift = false;
        }
        dirty = true;
    }


    private void initStars() {
        for (int starIndex = 0; starIndex < starCount; starIndex++) {
            starAngle[starIndex] = GameUtil.nextRandom(360);
            // random depth in range -2048 to 2048
            starDepth[starIndex] = GameUtil.nextRandom(4096) - 2048;
        }
    }

    boolean isIdle() {
        // True only at resting speed 128, with no pending speed change and the target position
        // reached.
        return (speed == 128) && (targetSpeed == speed) && (position == targetPosition);
    }

    // reset debris and reload sprite sheet
    void prepare() {
        // Clearing debrisCount leaves debris mode at once; the star sheet is loaded on the first
        // call and kept until clearImages.
        debrisCount = 0;
        if (spriteSheet == null) {
            spriteSheet = ResourceIds.loadImage(ResourceIds.starPng);
        }
    }

    // report whether the debris zoom has finished
    boolean isReady() {
        // Busy while debris is shown and the view is either retreating or still zooming in; true
        // once fully zoomed in or when no debris is shown.
        if ((debrisCount != 0) && (retreating || (zoomLevel != zoomMax)))
            return false;

        return true;
    }

    void setTarget(int z, int r) {
        // previousSpeed feeds paint's tint while slowing. For example, from position 0 with limit
        // 6400, setTarget(10, 1024) aims at 640, and setTarget(200, r) is clamped to 6400.
        previousSpeed = speed;
        targetSpeed = r;
        targetPosition = position + (z << 6);

        if (targetPosition > positionLimit) {
            targetPosition = positionLimit;
        }
    }

    private void updateDepthIndex() {
        int index;

        // Maps position onto 0..256 of the limit, so positionLimit must be nonzero; at position ==
        // positionLimit the index is 256.
        if (QuizScreen.difficulty == 0)
            index = (256 * position) / positionLimit;
        else
            index = (256 * position) / positionLimit;

        if (index >= perspectiveTable.length) {
            index = perspectiveTable.length - 1;
        }

        // Scales the projected distance to the number of sprite sets. At index 256 the table gives
        // 1024, so the result is spriteSizes.length and depthIndex becomes the last set; small
        // results give depthIndex -1, and no sprite is painted.
        index = (perspectiveTable[index] * spriteSizes.length) >> 10;

        if (depthIndex != index - 1) {
            depthIndex = index - 1;
        }
    }

    // set obstacle / prize minigame bounds
    void setBounds(int zBound, int zSpeedObstacle) {
        // Setting targetPosition to the start as well cancels any pending move; both bounds use
        // setTarget's units, shifted left by 6.
        position = targetPosition = zBound << 6;
        positionLimit = zSpeedObstacle << 6;

        updateDepthIndex();
    }

    // set animation frames
    static void loadFrame(int frame) {
        // Keeps the outgoing current image so it can become the prefetched one without a reload.
        Image lastImage = frameImage;

        if (frame != cachedFrame) {
            // Reuses the prefetched image when the requested frame is the one picked last time;
            // otherwise it loads the resource whose id is offset by the frame number.
            if (frame == cachedNextFrame) {
                frameImage = nextFrameImage;
            } else {
                frameImage = ResourceIds.loadImage(ResourceIds.planet0Png + frame);
            }
        }
        
        int next;

        // Picks a different frame to prefetch, repeating the draw until it differs from frame.
        while ((next = GameUtil.nextRandom(9)) == frame) {}

        if (next != cachedNextFrame) {
            // If the new pick was the previous current frame, its image is already in memory.
            if (next == cachedFrame) {
                nextFrameImage = lastImage;
            } else {
                nextFrameImage = ResourceIds.loadImage(ResourceIds.planet0Png + next);
            }
        }

        // drawSprite draws only planet frames that match one of these two indices.
        cachedFrame = frame;
        cachedNextFrame = next;
    }

    private void spawnDebris(int minX, int maxX, int minY, int maxY, int baseX, int baseY,
            boolean debug) {
        // look for a free slot (marked by 5000 or more) in the second half
        int slot = debrisCount;

        // Scans only slots debrisCount to 2*debrisCount-1; if none is free, slot ends at
        // 2*debrisCount and nothing is spawned.
        for (int index = 0; index < debrisCount; index++, slot++) {
            if (starLife[slot] >= 5000) {
                break;
            }
        }

        if (slot >= (debrisCount << 1)) {
            return;
        }

        boolean horizontal;
        int attempt;
        
        // Each try uses either the x-range strip (any y in the view) or the y-range strip, and
        // switches to the other when the chosen range is empty, that is, when max < min.
        for (attempt = 0; attempt < 3; attempt++) {
            // Determine whether or not to use a horizontal profile
            if (GameUtil.nextRandom(2) == 0) {
                horizontal = true;

                // if horizontal profile not possible...
                if ((maxX - minX) < 0) {
                    horizontal = false;
                }
            } else {
                horizontal = false;

                if ((maxY - minY) < 0) {
                    horizontal = true;
                }
            }

            if (horizontal) {
                starX[slot] = minX + GameUtil.nextRandom((maxX - minX + 1));
                starY[slot] = baseY + GameUtil.nextRandom(height);
            } else {
                starY[slot] = minY + GameUtil.nextRandom((maxY - minY + 1));
                starX[slot] = baseX + GameUtil.nextRandom(width);
            }

            // make sure debris position is not already on screen,
            // if so, try again in a different place
            if (!debug || !GameUtil.inRect(starX[slot], starY[slot], 0, 0, width, height)) {
                break;
            }
        }

        // After three failed tries the slot keeps its free value and stays hidden, even though its
        // coordinates were overwritten.
        if (attempt != 3) {
            // color index into the last ramp; the sign selects the dot size
            int randomLife = GameUtil.nextRandom(colorRamps[3].length);
            // 25% chance of a negative value, drawn as a larger dot
            int spawnFromObstacleSide = GameUtil.nextRandom(4) == 3 ? 2 : 1;
            // paint turns life 1..9 into ramp entries 0..8 through abs(life) - 1.
            starLife[slot] = (spawnFromObstacleSide == 1) ? (randomLife + 1) : -(randomLife + 1);
        }
    }

    /**
     * Takes elapsed milliseconds, or -1 to measure from the timer against lastTime.
     */
    void update(int elapsedMillis) {
        // spawn debris on screen shift
        if (debrisCount > 0) {
            // In debris mode the zoom moves one step per call, whatever the elapsed time; when
            // zoomMax is 0, both branches return before the divisions below.
            if (retreating) {
                if (zoomLevel <= 0) {
                    // Fully backed out; ending debris mode returns to the starfield on the next
                    // call.
                    debrisCount = 0;
                    return;
                }

                --zoomLevel;
            } else {
                // Debris count is greater than 0, not retreating, but not yet zoomed in.
                if (zoomLevel >= zoomMax)
                    return;
                
                ++zoomLevel;
            }

            dirty = true;

            // Current scroll offset; e.g. origin (300, -120) gives zoomMax 100, and at zoomLevel
            // 50 the offset is (150, -60).
            int originX = (this.originX * zoomLevel) / zoomMax;
            int originY = (this.originY * zoomLevel) / zoomMax;
            int minX, maxX;

            // Calculate X orientation and range
            if (lastOriginX < originX) {
                minX = lastOriginX + width;
                maxX = originX + width - 1;
            } else {
                minX = originX;
                maxX = lastOriginX - 1;
            }

            // Calculate Y orientation and range
            int minY, maxY;

            if (lastOriginY < originY) {
                minY = lastOriginY + height;
                maxY = originY + height - 1;
            } else {
                minY = originY;
                maxY = lastOriginY - 1;
            }
            
            // Spawn new debris where currently-existing debris have left the view
            int debrisCount = this.debrisCount << 1;
            
            // Covers both halves of the slots.
            for (int index = 0; index < debrisCount; index++) {
                // visible debris that has moved out of the view
                if (starLife[index] < 5000 && (starX[index] < originX ||
                        (starX[index] >= (originX + width)) || starY[index] < originY ||
                        (starY[index] >= (originY + height)))) {
                    // mark the slot as hidden
                    starLife[index] += 10000;
                    // Spawn debris
                    spawnDebris(minX, maxX, minY, maxY, originX, originY, retreating);
                }
            }

            if (retreating) {
                // Determine debris visibility
                for (int index = 0; index < this.debrisCount; index++) {
                    if (starLife[index] >= 5000 && GameUtil.inRect(starX[index], starY[index], originX, originY,
                            width, height)) {
                        starLife[index] -= 10000;
                    }
                }
            }

            // paint uses these as the scroll offset.
            lastOriginX = originX;
            lastOriginY = originY;

            return;
        }

        //////////////////////////////////////////////////////////////////////////////////////

        boolean shouldUpdate;
        // Capped at 200 ms so a long gap cannot produce one huge step; this includes time spent in
        // the debris branch, which returns before lastTime is set.
        int timerDelta = (elapsedMillis == -1) ? (int) (GameUtil.timerValues[3] - lastTime)
                : elapsedMillis;
        
        if (timerDelta > 200) {
            timerDelta = 200;
        }

        if ((speed > 0) && (timerDelta > 0)) {
            // Step in fixed-point position units: speed 512 over 100 ms gives 512*100*64 >> 17 =
            // 25.
            int speedDelta = (speed * timerDelta << 6) >> 17;

            if (speed == 1024) {
                speedDelta <<= 1;
            }

            // Braking distance, equal to speed squared divided by 2048: 128 at speed 512 and 512
            // at speed 1024.
            int perFrameDelta = ((speed << 1) * speed << 6) >> 18;
            shouldUpdate = false;

            // In instant mode position waits for speed to settle: at resting speed the target is
            // dropped, otherwise braking starts. In normal mode braking starts once the step plus
            // the braking distance would reach the target.
            if (position != targetPosition) {
                // prepare for slowdown
                if (instant) {
                    // Animation completed
                    if (speed == targetSpeed) {
                        // Are we stopped?
                        if (targetSpeed == 128) {
                            targetPosition = position;
                        } else {
                            shouldUpdate = true;
                        }
                    }
                } else if ((position + speedDelta + perFrameDelta) >= targetPosition) {
                    shouldUpdate = true;
                }

                if (shouldUpdate && targetSpeed != 128) {
                    previousSpeed = speed;
                    targetSpeed = 128;
                    // A step that leaves exactly the braking distance to cover while slowing to
                    // 128; if it is zero or negative, position stays put this call.
                    speedDelta = targetPosition - perFrameDelta - position;
                }

                if (speedDelta > 0) {
                    if (!instant) {
                        position += speedDelta;
                    }

                    if (position > targetPosition) {
                        position = targetPosition;
                    }

                    updateDepthIndex();
                }
            }
        } else {
            // Reached only when timerDelta <= 0, because speed 128 is positive. At rest a leftover
            // target is settled at once, by dropping it in instant mode or by jumping to it
            // otherwise.
            if (speed == 128 && targetSpeed == 128 && position != targetPosition) {
                shouldUpdate = false;

                if (instant) {
                    shouldUpdate = true;
                }

                if (shouldUpdate) {
                    targetPosition = position;
                } else {
                    position = targetPosition;
                }

                updateDepthIndex();
            }
        }

        //////////////////////////////////////////////////////////////////////////////////////

        // 这段代码的目的是通过平滑的速度调整创建一种视觉效果
        if (timerDelta > 1 && speed != targetSpeed) {
            dirty = true;
            // Speed moves timerDelta / 2 per call and is clamped so it never overshoots; rising
            // from 128 toward 1024 over 100 ms adds 50.
            int speedDelta = timerDelta >> 1;

            if (speed < targetSpeed) {
                if (speed + speedDelta >= targetSpeed) {
                    speed = targetSpeed;
                } else {
                    speed += speedDelta;
                }
            } else if (speed - speedDelta <= targetSpeed) {
                speed = targetSpeed;
            } else {
                speed -= speedDelta;
            }
        }

        // advance stars
        int zoom;

        // Depth gain per star; e.g. 16 ms at resting speed 128 gives 2048 >> 9 = 4, while a result
        // of zero moves nothing and requests no redraw.
        if ((zoom = (timerDelta * speed) >> 9) > 0) {
            dirty = true;

            for (int index = 0; index < starCount; index++) {
                // add to depth
                starDepth[index] += zoom;

                // random depth in range -2048 to 2048
                if (starDepth[index] > 2048) {
                    // Stars past the far limit are reborn with a new angle and depth.
                    starAngle[index] = GameUtil.nextRandom(360);
                    starDepth[index] = GameUtil.nextRandom(4096) - 2048;
                }

                if (reverseDrift) {
                    // Reverse drift turns each star back by zoom / 16 degrees and wraps negative
                    // angles up by 360.
                    starAngle[index] -= (zoom >> 4);

                    while (starAngle[index] < 0) {
                        starAngle[index] += 360;
                    }
                }
            }

        }

        // Set only here, at the end of the starfield branch.
        lastTime = GameUtil.timerValues[3];
    }

    // when set, the position does not advance by itself
    boolean instant = false;

    private void drawRing(Graphics g, int centerX, int centerY, int rOffset, int degOffset,
            int[] ramp) {


        // Projects every star with its depth shifted by rOffset and its angle by degOffset; only
        // shifted depths from 256 to 2048 are drawn, and depth >> 3 turns them into table indices
        // 32..256.
        int cullDist, cosRes, sinRes, dist, radVert, radHori, modIndex, depOffset, depIndex;

        cullDist = ringSizes[0];
        depIndex = 1; // ring multiplier, grows with each ring

        for (int index = 0; index < starCount; index++) {
            // Ring countdown: with 100 stars, stars 0-10 use multiplier 1, 11-32 use 2, 33-84 use
            // 3 and 85-99 use 4, so later stars sit on wider rings.
            if (cullDist-- < 0) {
                // goes from 0 to number of rings
                cullDist = ringSizes[depIndex++];
            }

            // move stars toward or away from the camera
            depOffset = starDepth[index] + rOffset;

            if (depOffset < 256) {
                continue;
            }

            if (depOffset > 2048) {
                continue;
            }

            // distance, goes from 0 to near 1024
            dist = perspectiveTable[depOffset >> 3];

            // Determine point of sphere to draw on
            int dir = starAngle[index] + degOffset;

            // Wrap angle back around
            if (dir > 360) {
                dir -= 360;
            }

            sinRes = FixedTrig.sin(dir);
            // shift direction by 90 degrees to fetch the other part
            dir += 90;

            if (dir > 360) {
                dir -= 360;
            }

            cosRes = FixedTrig.sin(dir);

            // The screen offset is the sine or cosine times dist*radius*multiplier, shifted right
            // by 22.
            radHori = dist * radius * depIndex;
            radVert = sinRes * radHori;
            cosRes *= radHori;
            // dist up to 1024 gives ramp index up to 8, the last of the nine entries.
            g.setColor(ramp[dist >> 7]);
            // distance-based point size
            modIndex = dist > 512 ? farStarSize : nearStarSize;

            // plot the star
            g.fillRect(centerX + (cosRes >> 22) + jitterX, centerY + (radVert >> 22) + jitterY,
                    modIndex, modIndex);
        }
    }

    /**
     * drawRing uses farStarSize for dist > 512 and nearStarSize otherwise; debris uses farStarSize
     * for negative life.
     */
    static int farStarSize = 2;
    static int nearStarSize = 1;
    // whether the window should be redrawn
    boolean dirty;
    /**
     * Set by setWarp; paint then fills the view with a green shade scaled by speed and turns on
     * shake.
     */
    boolean tinted;

    // start moving the debris view back out
    void retreat() {
        // update then zooms back out one step per call and clears debrisCount at zoom 0.
        retreating = true;
    }
    
    void startAt(int originX, int originY) {
        // Enters debris mode: freezes the current main ring into screen-space points and sets up a
        // scroll toward (originX, originY).
        retreating = false;
        // starts as stationary while fluffy debris enters the zoom, then accelerates
        speed = targetSpeed = 0;

        this.originX = originX;
        this.originY = originY;

        // e.g. (300, -120) gives zoomMax 100 and so 100 update steps; if both components are below
        // 3 in magnitude, zoomMax is 0 and no scrolling happens.
        zoomMax = (GameUtil.abs(originX) > GameUtil.abs(originY)) ? GameUtil.abs(originX)
                : GameUtil.abs(originY);
        zoomMax /= 3;

        zoomLevel = 0;
        
        lastOriginY = lastOriginX = 0;
        
        debrisCount = 0;

        int ringSizeCounter, ringDist, starAngle, modIndex, sinRes, cosRes, depth, starSize;

        ringSizeCounter = ringSizes[0];
        
        // ring multiplier
        ringDist = 1;

        // iterate through starfield
        int starIndex;
        
        // Same projection and ring multipliers as drawRing's main ring, without jitter or an angle
        // offset.
        for (starIndex = 0; starIndex < starCount; starIndex++) {
            if (ringSizeCounter-- < 0) {
                ringSizeCounter = ringSizes[ringDist++];
            }

            // fetch depth
            depth = starDepth[starIndex];

            // too small?
            if (depth < 256)
                continue;

            // too large?
            if (depth > 2048)
                continue;

            // transform influenced by perspective
            depth = perspectiveTable[depth >> 3];

            // change orientation per segment
            starAngle = this.starAngle[starIndex];

            if (starAngle > 360) {
                starAngle -= 360;
            }

            sinRes = FixedTrig.sin(starAngle);
            // offset cos to get the other part
            starAngle += 90;

            if (starAngle > 360) {
                starAngle -= 360;
            }

            cosRes = FixedTrig.sin(starAngle);

            // extrusion vector
            int extent = (depth * radius) * ringDist;
            // Written at index debrisCount, which grows only for visible stars, so an off-screen
            // star is overwritten by the next one and the visible stars end up packed from slot 0.
            int screenX = starX[debrisCount] = (width >> 1) + ((cosRes * extent) >> 22);
            int screenY = starY[debrisCount] = (height >> 1) + ((sinRes * extent) >> 22);

            // color index, based on star's distance from center
            modIndex = depth >> 8;
            // nearer stars get the larger dot
            starSize = (depth > 512) ? 2 : 1;

            // a negative value is drawn as a larger dot
            starLife[debrisCount] = (starSize == 1) ? (modIndex + 1) : -(modIndex + 1);

            // keep the star only if it lies inside the view
            if ((screenX >= 0) && (screenX < width) && (screenY >= 0)
                    && (screenY < height)) {
                debrisCount++;
            }
        }

        // mark the second half as free slots
        for (starIndex = 0; starIndex < debrisCount; starIndex++) {
            starLife[debrisCount + starIndex] = 5000;
        }

        // The target lands somewhere inside the final view at the origin.
        targetX = originX + GameUtil.nextRandom(width);
        targetY = originY + GameUtil.nextRandom(height);

        // Repeats until the pair can be drawn: either the frame comes from the star sheet
        // (targetFrame == spriteCount) or it is the planet image that loadFrame prefetched.
        do {
            targetFrame = GameUtil.nextRandom(spriteCount + 1);
            targetSprite = GameUtil.nextRandom(9);
        } while ((targetFrame != spriteCount) && (targetSprite != cachedNextFrame));

        // spriteSizes needs spriteCount + 1 entries here.
        depth = spriteSizes[targetFrame];

        modIndex = depth >> 1;

        // hide the target sprite half the time, when it matches the current tile,
        // or when it starts inside the view
        if (GameUtil.nextRandom(2) == 0 || 
        (targetSprite == QuizScreen.pickCategory) ||
                ((targetX + modIndex) > 0 && (targetY + modIndex) > 0 && (width > targetX)
                        && (height > targetY))) {
            targetSprite = -1;
        }
    }

    static ViewItem drawSprite(Graphics g, int x, int y, int frame, int set, int clipX, int clipY,
            int clipW, int clipH) {
        // Draws a sprite set centered on (x, y) within the clip; with g null it returns a ViewItem
        // for the same region instead, and a negative set does nothing.
        if (set < 0)
            return null;

        int sprite = spriteSizes[set];
        sprite >>= 1;

        // The last set reads frame columns from the star sheet, each spriteSizes[set] wide.
        if (set == spriteCount) {
            if (g == null)
                return ViewItem.regionItem(spriteSheet, frame * spriteSizes[set], 0,
                        spriteSizes[set], spriteSizes[set]);

            GameUtil.drawClippedRegion(g, // Graphics g
                    spriteSheet, // Image src
                    x - sprite, // int x_dst
                    y - sprite, // int y_dst
                    frame * spriteSizes[set], // int x_src
                    0, // int y_src
                    spriteSizes[set], // width
                    spriteSizes[set], // height
                    clipX, // clip x
                    clipY, // clip y
                    clipW, // clip width
                    clipH); // clip height
        } else if (frame == cachedFrame || frame == cachedNextFrame) {
            // Planet frames are drawn only if loadFrame has cached them; otherwise nothing is
            // drawn and null is returned.
            Image cached = (frame == cachedFrame) ? frameImage : nextFrameImage;
            int spriteX = WarpStarfield.spriteX[set];
            int spriteY = WarpStarfield.spriteY[set];

            if (g == null) {
                return ViewItem.regionItem(cached, spriteX, spriteY, spriteSizes[set],
                        spriteSizes[set]);
            }

            GameUtil.drawClippedRegion(g, // Graphics g
                    cached, // Image src
                    x - sprite, // int x_dst
                    y - sprite, // int y_dst
                    spriteX, // int x_src
                    spriteY, // int y_src
                    spriteSizes[set], // width
                    spriteSizes[set], // height
                    clipX, // clip x
                    clipY, // clip y
                    clipW, // clip width
                    clipH); // clip height
        }
        return null;
    }

    // paint the starfield
    void paint(Graphics g, int minX, int minY) {
        int dist, axisIndex, i, spModIndex;

        // minX and minY place the view on screen; paint redraws only when dirty is set, and shake
        // forces a redraw on every call.
        if (shakeRange != 0) {
            dirty = true;
            // random jitter offsets
            jitterX = GameUtil.nextRandom(shakeRange + shakeRange + 1) - shakeRange;
            jitterY = GameUtil.nextRandom(shakeRange + shakeRange + 1) - shakeRange;
        }

        if (!dirty) {
            return;
        }

        // The clip is saved here and restored at the end so callers keep their own clip.
        int clipX = g.getClipX(); // clip x
        int clipY = g.getClipY(); // clip y
        int clipWidth = g.getClipWidth(); // clip width
        int clipHeight = g.getClipHeight(); // clip height

        g.setClip(minX, minY, width, height); // clip to the view

        if (tinted) {
            axisIndex = 200;
            // Shakes only at a steady nonzero speed; the new range takes effect from the next
            // paint.
            shakeRange = ((speed > 0) && (speed == targetSpeed)) ? 1 : 0;

            // Green brightness follows speed: accelerating toward 1024 at speed 256 gives
            // 200*256/1024 = 50, color (12, 50, 12); slowing divides by previousSpeed instead and
            // is capped at 255.
            if (speed < targetSpeed) {
                axisIndex = 200 * speed / targetSpeed;
            } else if (previousSpeed > 0) {
                axisIndex = 200 * speed / previousSpeed;
            }

            if (axisIndex > 255) {
                axisIndex = 255;
            }

            g.setColor(axisIndex >> 2, axisIndex, axisIndex >> 2);
            g.fillRect(minX, minY, width, height);
        } else if (backColor != -1) {
            g.setColor(backColor);
            g.fillRect(minX, minY, width, height);
        }

        int originX = minX + (width >> 1); // fetches x origin?
        int originY = minY + (height >> 1); 
        int destX, destY;

        // viewport
        if (debrisCount > 0) {
            axisIndex = debrisCount << 1;
            int[] ramp = colorRamps[3];

            for (int index = 0; index < axisIndex; index++) {
                // slots at 5000 and above are hidden
                if (starLife[index] < 5000) {
                    int size = starLife[index] > 0 ? nearStarSize : farStarSize;
                    g.setColor(ramp[GameUtil.abs(starLife[index]) - 1]);
                    // Subtracting the scroll offset turns world positions into view positions.
                    g.fillRect(starX[index] - lastOriginX + jitterX, 
                            starY[index] - lastOriginY + jitterY, size, size);
                }
            }

            if (targetSprite != -1) {
                destX = targetX - lastOriginX;
                destY = targetY - lastOriginY;
                drawSprite(g, destX + jitterX, destY + jitterY, targetSprite, targetFrame, minX, minY, width,
                        height);
            }

            // shift the center along with the scroll
            originX -= lastOriginX;
            originY -= lastOriginY;
        } 
        
        // begin flying in space
        else {
            // Higher speeds add trailing rings at smaller depth offsets with dimmer ramps: at 1024
            // or more, offsets -200 and -150 (or -300 to -150 when tinted); from 769, -100; from
            // 513, -50. Reverse drift also turns these rings a few degrees.
            if (reverseDrift) {
                if (speed >= 1024) {
                    dist = i = tinted ? -6 : -4;

                    while (dist <= -3) {
                        drawRing(g, originX, originY, dist * 50, -dist * 2, colorRamps[0]);
                        dist++;
                    }
                }
                if (speed >= 769) {
                    drawRing(g, originX, originY, -100, 4, colorRamps[1]);
                }
                if (speed >= 513) {
                    drawRing(g, originX, originY, -50, 2, colorRamps[2]);
                }
            } else {
                if (speed >= 1024) {
                    dist = i = tinted ? -6 : -4;

                    while (dist <= -3) {
                        drawRing(g, originX, originY, dist * 50, 0, colorRamps[0]);
                        dist++;
                    }
                }
                if (speed >= 769) {
                    drawRing(g, originX, originY, -100, 0, colorRamps[1]);
                }
                if (speed >= 513) {
                    drawRing(g, originX, originY, -50, 0, colorRamps[2]);
                }
            }

            // The main ring uses the brightest ramp and is always drawn.
            drawRing(g, originX, originY, 0, 0, colorRamps[3]);
        }

        // draw objects
        if ((spModIndex = QuizScreen.pickCategory) < 9) {
            // The center sprite grows with depthIndex; a pickCategory of 9 or more draws none.
            drawSprite(g, originX, originY, spModIndex, depthIndex, minX, minY, width, height);
        }

        // Cleared after drawing so unchanged frames skip the work until update, setWarp or shake
        // sets it again.
        dirty = false;
        g.setClip(clipX, clipY, clipWidth, clipHeight); // reset clip zone
    }


}
