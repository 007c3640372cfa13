/*
 * Animates one leg of a warp trip along a randomly bent course over a scrolling star field.
 * initScreen sets the shared screen and world sizes, setPath builds the course points from segment
 * lengths, and beginLeg places the ship on one segment and seeds stars in arrays borrowed from
 * WarpStarfield. tick then runs a timed state machine that slides the ship toward its target and
 * scrolls the stars, while render redraws course, markers, ship and stars only after tick asks for
 * it. releaseImages drops the images and course arrays, so setPath must run again before the next
 * beginLeg.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garletix.BitmapFont;
import garletix.FixedTrig;
import garletix.GameScreen;
import garletix.GameUtil;

/**
 * Warp-trip screen: draws the course as a chain of segments with markers,
 * the starship moving along the current segment, and a scrolling star field.
 */
public final class TripScreen {
    static int screenWidth;
    static int playHeight;
    /**
     * World sizes are the play area in 1/64-pixel units, the units star positions use; render
     * shifts them right by 6 to get pixels.
     */
    static int worldWidth;
    static int worldHeight;
    static int originY;
    static int starshipHeight;
    private Image starshipImage;
    /**
     * tick's stage: 0 set up, 1 short pause, 2 ship moving, 3 wait after arrival, 4 finished.
     */
    int state;
    int segStartX;
    int segStartY;
    int segEndX;
    int segEndY;
    int[] segmentLengths;
    /**
     * Distances share the units of segmentLengths; render shows displayDistance shifted right by
     * 6.
     */
    int startDistance;
    int segmentLength;
    int moveAmount;
    int targetDistance;
    /**
     * Course points in pixels with y growing upward; point i starts segment i, so these arrays
     * hold one more entry than segmentLengths.
     */
    int[] pathX;
    int[] pathY;
    int[] segmentAngles;
    /**
     * Point below the course start on the first segment's extended line, used for the lead-in
     * line.
     */
    int warpX;
    int warpY;
    Image courseMarkerImage;
    int markerWidth;
    int markerHalfWidth;
    int cameraX;
    int cameraY;
    int currentX;
    int currentY;
    int targetX;
    int targetY;
    /**
     * Ship offset along the segment at the last scrollStars call, in 1/64 pixels, from which the
     * next call gets its star shift.
     */
    int prevShipX;
    int prevShipY;
    int segmentIndex;
    int displayDistance;
    boolean arrived;
    /**
     * Shared with WarpStarfield's arrays from beginLeg on; particleType picks both a colour and a
     * brightness.
     */
    int[] particleX;
    int[] particleY;
    int[] particleType;
    int colorCount;
    int colorHalf;
    /**
     * Parallax factor per star type: 64 moves a star exactly by the ship's shift.
     */
    int[] brightness;
    int[] colors;
    int particleCount;
    boolean needsRedraw;

    /**
     * setPath rebuilds all of these, reloading the starship because it is null.
     */
    final void releaseImages() {
        this.courseMarkerImage = null;
        this.segmentLengths = null;
        this.segmentAngles = null;
        this.pathY = null;
        this.pathX = null;
        this.starshipImage = null;
    }

    static void initScreen() {
        screenWidth = GameScreen.screenWidth;
        // Stars and course rows are laid out in a play area 6 pixels shorter than the screen.
        playHeight = GameScreen.screenHeight - 6;
        originY = 0;
        worldWidth = screenWidth << 6;
        worldHeight = playHeight << 6;
    }

    final void setPath(int[] lengths, int[] segmentValues) {
        // The starship and its static height are loaded once and kept until releaseImages.
        if (this.starshipImage == null) {
            this.starshipImage = ResourceIds.loadImage(ResourceIds.tripStarshipPng);
            starshipHeight = this.starshipImage.getHeight();
        }

        this.courseMarkerImage = ResourceIds.loadImage(ResourceIds.tripCourseMarkerPng);
        this.markerWidth = this.courseMarkerImage.getWidth();
        this.markerHalfWidth = this.markerWidth >> 1;
        this.segmentLengths = lengths;
        this.pathX = new int[this.segmentLengths.length + 1];
        this.pathY = new int[this.segmentLengths.length + 1];
        this.segmentAngles = new int[this.segmentLengths.length + 1];
        // The course starts at the horizontal centre, half a marker above the bottom so the first
        // marker fits.
        this.pathX[0] = screenWidth >> 1;
        this.pathY[0] = this.markerHalfWidth;
        // Difficulty 0 shrinks every step to 768/1024: a forward step of 75 becomes 75*768>>10 =
        // 56.
        int scale = QuizScreen.difficulty == 0 ? 768 : 1024;

        // each segment leaves at a random angle of 70..110 degrees
        for (int seg = 0; seg < this.segmentLengths.length; ++seg) {
            int angle = 90 + GameUtil.nextRandom(41) - 20;
            // The >>12 removes the trig value's fixed-point scale; forward uses length/64 times
            // 3/4, sideways length/128, so with sine positive over 70..110 the course climbs and
            // drifts sideways less.
            int forward = ((this.segmentLengths[seg] >> 6) * FixedTrig.sin(angle) >> 12) * 3 / 4;
            int sideways = (this.segmentLengths[seg] >> 7) * FixedTrig.cos(angle) >> 12;
            int stepY = forward * scale >> 10;
            int stepX = sideways * scale >> 10;
            this.pathY[seg + 1] = this.pathY[seg] + stepY;
            this.pathX[seg + 1] = this.pathX[seg] + stepX;
            this.segmentAngles[seg] = angle;
        }

        this.warpX = 0;
        this.warpY = 0;
        // The lead-in needs a nonzero rise on the first segment, which also keeps the division
        // below from dividing by zero.
        if (this.pathY[0] != this.pathY[1]) {
            // On the first leg from distance 0, warpY lands 5 + markerHalfWidth rows below the
            // play area's bottom, so the lead-in runs off screen.
            this.warpY = -(playHeight >> 2) - 5;
            this.warpX = this.pathX[0] + (this.warpY - this.pathY[0]) * (this.pathX[1] - this.pathX[0]) / (this.pathY[1] - this.pathY[0]);
        }

    }

    /**
     * Centres the camera on the ship. When moveStars is set, shifts the stars
     * by the ship's movement scaled by their brightness, respawning those that leave the world.
     */
    private void scrollStars(int shipX, int shipY, int offsetX, int offsetY, boolean moveStars) {
        // Puts the ship at the horizontal centre and a quarter of the play height above the
        // bottom.
        this.cameraX = shipX - (screenWidth >> 1);
        this.cameraY = shipY - (playHeight >> 2);
        if (moveStars) {
            // Only x is negated because course y grows upward while star y grows downward, so
            // stars move against the ship on screen.
            int dx = this.prevShipX - offsetX;
            int dy = offsetY - this.prevShipY;
            if (dx != 0 || dy != 0) {
                int minX;
                int maxX;
                // Respawns use the band the shift uncovered; on a zero shift along one axis that
                // band is empty, with max one below min.
                if (dx > 0) {
                    minX = 0;
                    maxX = dx - 1;
                } else {
                    minX = worldWidth + dx;
                    maxX = worldWidth - 1;
                }

                int minY;
                int maxY;
                if (dy > 0) {
                    minY = 0;
                    maxY = dy - 1;
                } else {
                    minY = worldHeight + dy;
                    maxY = worldHeight - 1;
                }

                for (int star = 0; star < this.particleCount; ++star) {
                    // A type with brightness 128 moves twice the shift, one with 16 a quarter.
                    this.particleX[star] += dx * this.brightness[this.particleType[star]] >> 6;
                    this.particleY[star] += dy * this.brightness[this.particleType[star]] >> 6;
                    if (this.particleX[star] < 0 || this.particleX[star] >= worldWidth || this.particleY[star] < 0 || this.particleY[star] >= worldHeight) {
                        this.respawnStar(star, minX, maxX, minY, maxY);
                    }
                }
            }
        }

        // Recorded even when stars stay put, so beginLeg sets the baseline and the first moving
        // tick shifts stars only by its own travel.
        this.prevShipX = offsetX;
        this.prevShipY = offsetY;
    }

    final void beginLeg(int segment, int startDistance, int moveAmount) {
        this.segmentIndex = segment;
        this.startDistance = startDistance;
        this.segmentLength = this.segmentLengths[segment];
        this.moveAmount = moveAmount;
        this.targetDistance = this.startDistance + this.moveAmount;
        // start 500 and move 300 on a 640 segment give target 640 and move 140.
        if (this.targetDistance > this.segmentLength) {
            this.moveAmount = (this.targetDistance = this.segmentLength) - this.startDistance;
        }

        this.segStartX = this.pathX[segment];
        this.segStartY = this.pathY[segment];
        this.segEndX = this.pathX[segment + 1];
        this.segEndY = this.pathY[segment + 1];
        // Position along the segment in 1/64 pixels; a zero segmentLength throws on this division.
        int offsetX = (this.startDistance << 6) * (this.segEndX - this.segStartX) / this.segmentLength;
        int offsetY = (this.startDistance << 6) * (this.segEndY - this.segStartY) / this.segmentLength;
        this.currentX = this.segStartX + (offsetX >> 6);
        this.currentY = this.segStartY + (offsetY >> 6);
        // Only sets the camera and scroll baseline; the star arrays are not yet assigned here.
        this.scrollStars(this.currentX, this.currentY, offsetX, offsetY, false);
        this.colors = WarpStarfield.colorRamps[3];
        this.colorCount = this.colors.length;
        this.colorHalf = this.colorCount >> 1;
        this.particleX = WarpStarfield.starX;
        this.particleY = WarpStarfield.starY;
        this.particleType = WarpStarfield.starLife;
        // With 6 colours, types 0..5 get brightness 16, 21, 32, 64, 128, 192.
        this.brightness = new int[this.colorCount];

        for (int index = this.colorHalf; index < this.colorCount; ++index) {
            this.brightness[index] = 64 + (index - this.colorHalf) * 64;
        }

        for (int index = this.colorHalf - 1; index >= 0; --index) {
            this.brightness[index] = 64 / (this.colorHalf - index + 1);
        }

        // The WarpStarfield arrays must have room for every counted star.
        this.particleCount = 50 + GameUtil.nextRandom(20);

        for (int star = 0; star < this.particleCount; ++star) {
            this.particleX[star] = GameUtil.nextRandom(worldWidth);
            this.particleY[star] = GameUtil.nextRandom(worldHeight);
            this.particleType[star] = GameUtil.nextRandom(this.colorCount);
        }

        this.state = 0;
    }

    /**
     * Places a star in the uncovered band along a randomly chosen axis and anywhere along the
     * other; an empty band switches axis, and the other axis is nonempty because scrollStars calls
     * this only when dx or dy is nonzero.
     */
    private void respawnStar(int star, int minX, int maxX, int minY, int maxY) {
        boolean alongX = false;
        if (GameUtil.nextRandom(2) == 0) {
            alongX = true;
        }

        if (alongX) {
            if (maxX - minX < 0) {
                alongX = false;
            }
        } else if (maxY - minY < 0) {
            alongX = true;
        }

        if (alongX) {
            this.particleX[star] = minX + GameUtil.nextRandom(maxX - minX + 1);
            this.particleY[star] = GameUtil.nextRandom(worldHeight);
        } else {
            this.particleY[star] = minY + GameUtil.nextRandom(maxY - minY + 1);
            this.particleX[star] = GameUtil.nextRandom(worldWidth);
        }
    }

    /**
     * Returns false once the leg is over; stages fall through within one call.
     */
    final boolean tick() {
        if (this.state == 0) {
            GameScreen.clearKeys();
            this.needsRedraw = true;
            // Short pause before the ship moves; key 32 skips it.
            GameUtil.setLimitA(50);
            GameScreen.setSoftLabels("", CreditsText.hintLabel);
            this.state = 1;
        }

        if (this.state == 1 && (GameUtil.isLimitAExpired() || GameScreen.isKeyPressed(32))) {
            GameUtil.setLimitA(2000);
            this.state = 2;
        }

        if (this.state == 2) {
            this.needsRedraw = true;
            if (!GameUtil.isLimitAExpired() && !GameScreen.isKeyPressed(32)) {
                // Linear over the 2000 limit: moveAmount 140 with 1000 elapsed gives start + 70.
                int elapsed = GameUtil.getTimerA();
                this.displayDistance = this.startDistance + this.moveAmount * elapsed / 2000;
            } else {
                // Timeout or the key snaps to the clamped target and starts the 1000 wait.
                this.displayDistance = this.targetDistance;
                this.arrived = true;
                GameUtil.setLimitA(1000);
                this.state = 3;
            }

            int offsetX = (this.displayDistance << 6) * (this.segEndX - this.segStartX) / this.segmentLength;
            int offsetY = (this.displayDistance << 6) * (this.segEndY - this.segStartY) / this.segmentLength;
            this.targetX = this.segStartX + (offsetX >> 6);
            this.targetY = this.segStartY + (offsetY >> 6);
            this.scrollStars(this.targetX, this.targetY, offsetX, offsetY, true);
        }

        // Leaves after the post-arrival wait or on the key, clearing keys and soft labels.
        if (this.state == 3 && (this.arrived && GameUtil.isLimitAExpired() || GameScreen.isKeyPressed(32))) {
            GameScreen.clearKeys();
            GameScreen.setSoftLabels("", "");
            this.state = 4;
        }

        if (this.state == 4) {
            return false;
        }
        return true;
    }

    final void render(Graphics g) {
        // Draws nothing unless tick set needsRedraw since the last paint.
        if (this.needsRedraw) {
            this.needsRedraw = false;
            g.setColor(1513239);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

            for (int star = 0; star < this.particleCount; ++star) {
                g.setColor(this.colors[this.particleType[star]]);
                g.fillRect(this.particleX[star] >> 6, this.particleY[star] >> 6, 1, 1);
            }

            int seg;
            // skip segments that lie entirely below the camera
            for (seg = 0; seg < this.segmentLengths.length && this.pathY[seg + 1] - this.markerHalfWidth < this.cameraY; ++seg) {
            }

            int firstVisible = seg;
            int lastVisible = -1;

            // Course y becomes a screen row as playHeight - (y - cameraY) - 1; drawing stops at
            // the first segment starting above the screen top.
            while (seg < this.segmentLengths.length && this.pathY[seg] - this.markerHalfWidth <= this.cameraY + GameScreen.screenHeight) {
                lastVisible = seg;
                int startScreenY = originY + playHeight - (this.pathY[seg] - this.cameraY) - 1;
                int endScreenY = originY + playHeight - (this.pathY[seg + 1] - this.cameraY) - 1;
                int startScreenX = this.pathX[seg] - this.cameraX;
                int endScreenX = this.pathX[seg + 1] - this.cameraX;
                g.setColor(1664143);
                g.drawLine(startScreenX, startScreenY, endScreenX, endScreenY);
                // Screen-row form of setPath's warp test, so the lead-in appears only when warpX
                // was computed.
                if (seg == 0 && startScreenY != endScreenY) {
                    g.drawLine(this.warpX - this.cameraX, originY + playHeight - (this.warpY - this.cameraY) - 1, startScreenX, startScreenY);
                }

                ++seg;
            }

            BitmapFont font;
            int lineHeight = (font = GameScreen.menuFont).getLineHeight();
            boolean labelLeft = true;

            // Markers sit at segment end points; with lastVisible still -1 nothing is drawn.
            for (seg = firstVisible; seg <= lastVisible; ++seg) {
                int markerX = this.pathX[seg + 1] - this.cameraX;
                int markerY = originY + playHeight - (this.pathY[seg + 1] - this.cameraY) - 1;
                g.drawImage(this.courseMarkerImage, markerX - this.markerHalfWidth, markerY - this.markerHalfWidth, 0);
                if (seg == this.segmentIndex) {
                    // A marker right of centre gets its label on the left; labelLeft stays true
                    // when the current segment is off screen.
                    labelLeft = markerX > GameScreen.screenWidth >> 1;
                    int labelX = labelLeft ? markerX - this.markerHalfWidth - 2 : markerX + this.markerHalfWidth + 2;
                    int labelY = markerY - lineHeight;
                    font.drawString(g, labelX, labelY, new StringBuffer().append("X").append(this.segmentIndex + 1).toString(), labelLeft ? 2 : 0);
                    font.drawString(g, labelX, labelY + lineHeight, new StringBuffer().append("\u00b8").append(QuizScreen.scoreGained).toString(), labelLeft ? 2 : 0);
                }
            }

            // Before state 2 the ship is drawn at the leg's start, then at the animated position.
            int shipX = this.currentX - this.cameraX;
            int shipY = originY + playHeight - (this.currentY - this.cameraY) - 1;
            int movingX = this.targetX - this.cameraX;
            int movingY = originY + playHeight - (this.targetY - this.cameraY) - 1;
            if (this.state >= 2) {
                shipX = movingX;
                shipY = movingY;
            }

            // pick the starship frame from the segment's angle
            int tilt;
            // Angles 70..110 minus 70 give 0..40, >>3 gives 0..5, clamped to 4: angle 90 picks
            // column 2, angle 70 column 4. The angle is read at QuizScreen.categoryIndex.
            if ((tilt = this.segmentAngles[QuizScreen.categoryIndex] - 90 + 20 >> 3) > 4) {
                tilt = 4;
            }

            // Frames are square, starshipHeight wide, side by side in the image.
            int frameX = (4 - tilt) * starshipHeight;
            int halfHeight = starshipHeight >> 1;
            GameUtil.drawClipped(g, this.starshipImage, shipX - halfHeight, shipY - halfHeight, frameX, 0, starshipHeight, starshipHeight);
            int textY = shipY - halfHeight + (starshipHeight - lineHeight >> 1);
            // The distance text goes opposite the marker label.
            int textX = labelLeft ? shipX + halfHeight : shipX - halfHeight;
            int distance = QuizScreen.totalScore + (this.displayDistance >> 6);
            font.drawString(g, textX, textY, new StringBuffer().append(String.valueOf(distance)).append(CreditsText.titleOne).toString(), labelLeft ? 0 : 2);
            QuizScreen.drawTimer(g, GameScreen.screenWidth, -1, GameScreen.screenWidth, false);
        }
    }
}
