/**
 * Computes a chase camera each frame from the car state held in Game. update picks one of five
 * views from the action and the reverse flag, smooths the speed and a turn-dependent heading
 * offset, and fills eyePos with a world position and focusPos with look angles for that view.
 * updateView then turns those angles into a direction scaled by 100 and builds viewMatrix with
 * lookAt, so it must run after update. lookAt works on shared static scratch vectors and matrices
 * and returns one of them.
 */
final class ChaseCamera {
    /**
     * Fixed-point one: products with values scaled by 4096 are divided by it to get back to whole
     * units.
     */
    public static int		FIXED_ONE				= 4096;
    /**
     * STATE_RESET shares 0 with STATE_BEHIND and STATE_WRAP_LIMIT shares 3 with STATE_REAR, so
     * stepping forward visits only 0, 1 and 2; the rear and front views are set by the reverse
     * branch.
     */
    public static int		STATE_RESET				= 0;
    public static int		STATE_BEHIND			= 0;
    public static int		STATE_BEHIND_FAR		= 1;
    public static int		STATE_HOOD				= 2;
    public static int		STATE_WRAP_LIMIT		= 3;
    public static int		STATE_REAR				= 3;
    public static int		STATE_FRONT				= 4;
    public static int		ACTION_NEXT				= 1;
    public static int		ACTION_PREV				= 2;
    private static int		HALF_CIRCLE				= 2048;
    TrackRoad				car;
    Game					game;
    /**
     * Every view in update rewrites both offsets, so these start values hold only until the first
     * call.
     */
    Vec3					mountOffset				= new Vec3(0, 130, 0);
    Vec3					targetOffset			= new Vec3(0, -1540, 0);
    Vec3					eyePos					= new Vec3(0, 0, 0);
    /**
     * Holds angles, not a position: updateView reads x as the vertical look angle and y as the
     * heading, and update keeps y within 0..2048.
     */
    Vec3					focusPos				= new Vec3(0, 0, 0);
    int						state;
    /**
     * A nonzero value replaces the view on the next call that takes the forward-driving branch,
     * and is then cleared; 0 means none, so it cannot request STATE_BEHIND.
     */
    int						pendingState			= 0;
    int						fov;
    int						pitchOffset;
    /**
     * The unit vector (-4096, 0, 0) turned by the heading; each view places the eye along it,
     * scaled by that view's distance.
     */
    Vec3					relOffset				= new Vec3();
    int						smoothedSpeed;
    Matrix					viewMatrix				= new Matrix();
    Vec3					rotatedOffset           = new Vec3();
    Transform2				rotation                = new Transform2();
    Vec3					axisOffset              = new Vec3();
    Vec3					lightDir                = new Vec3();
    public static Vec3		scratchA				= new Vec3();
    public static Vec3		scratchB				= new Vec3();
    public static Vec3		scratchC				= new Vec3();
    public static Vec3		scratchD				= new Vec3();
    public static Matrix	matA					= new Matrix();
    public static Matrix	matB					= new Matrix();
    public static Matrix	matC					= new Matrix();

    public ChaseCamera(TrackRoad trackRoad, Game gameState) {
        car = trackRoad;
        game = gameState;
        state = STATE_BEHIND;
        pitchOffset = 0;
        smoothedSpeed = 0;
        fov = 90;
    }

    final void update(int action) {
        // A forward step is handled alone in that call, even while reversing; the reverse swap
        // waits for the next call.
        if (action == ACTION_NEXT) {
            state++;
            if (state >= STATE_WRAP_LIMIT) {
                state = STATE_RESET;
            }
        }
        else if (action == ACTION_PREV || (game.stateFlags & Game.REVERSE_FLAG) != 0) {
            if (state == STATE_BEHIND || state == STATE_BEHIND_FAR) {
                state = STATE_REAR;
            }
            if (state == STATE_HOOD) {
                state = STATE_FRONT;
            }
        }
        else if ((game.stateFlags & Game.REVERSE_FLAG) == 0) {
            if (state == STATE_REAR) {
                state = STATE_BEHIND;
            }
            if (state == STATE_FRONT) {
                state = STATE_HOOD;
            }
            if (pendingState != 0) {
                state = pendingState;
            }
            pendingState = 0;
        }
        // Moving average with weight 1/16: starting from 0 at a steady speed of 160 it reads 10,
        // then 19, and approaches 160.
        smoothedSpeed = (smoothedSpeed * 15 + game.speed) / 16;
        int turn;
        // turn grows with engine force times yaw rate. It is split at 160 and -160 into two bands,
        // each passed with its own end values to MathUtil.interpolate, and the negative side
        // mirrors the positive one.
        int turnShift = (turn = (game.engineForce << 3) * Game.yawRate >> 12) > 0 ? (turn > 160 ? MathUtil.interpolate(160, 370, 150, 270, turn) : MathUtil.interpolate(0, 160, 0, 150, turn))
                : turn < -160 ? MathUtil.interpolate(-160, -370, -150, -270, turn) : MathUtil.interpolate(0, -160, 0, -150, turn);
        if (Game.steerAngle != 0) {
            // With the wheel turned but no yaw, the offset decays by 13/16 per call, e.g. 160
            // becomes 130.
            if (Game.yawRate == 0) {
                pitchOffset = pitchOffset * 13 / 16;
            }
            else {
                // Otherwise the offset moves 1/16 of the way toward -turnShift on each call.
                pitchOffset = (pitchOffset * 15 - turnShift) / 16;
            }
        }
        else {
            // With the wheel straight, turnShift is rescaled first: for turnShift 150 the term is
            // 3*614400/7200 = 256, and the offset settles where 28p = 25p - 256, about -85.
            pitchOffset = (pitchOffset * 25 - 3 * (turnShift << 12) / 7200) / 28;
        }
        // Every branch turns the same unit vector about Y only; STATE_REAR alone subtracts
        // pitchOffset from the heading instead of adding it.
        if (state == STATE_REAR) {
            rotatedOffset.set(0, Game.carPos.y - pitchOffset, 0);
            rotation.setRotationX(rotatedOffset.x);
            rotation.rotateY(rotatedOffset.y);
            rotation.rotateZ(rotatedOffset.z);
            axisOffset.set(-4096, 0, 0);
            rotation.rotateVector(axisOffset, relOffset);
        }
        else if (state == STATE_BEHIND) {
            rotatedOffset.set(0, Game.carPos.y + pitchOffset, 0);
            rotation.setRotationX(rotatedOffset.x);
            rotation.rotateY(rotatedOffset.y);
            rotation.rotateZ(rotatedOffset.z);
            axisOffset.set(-4096, 0, 0);
            rotation.rotateVector(axisOffset, relOffset);
        }
        else if (state == STATE_BEHIND_FAR) {
            rotatedOffset.set(0, Game.carPos.y + pitchOffset, 0);
            rotation.setRotationX(rotatedOffset.x);
            rotation.rotateY(rotatedOffset.y);
            rotation.rotateZ(rotatedOffset.z);
            axisOffset.set(-4096, 0, 0);
            rotation.rotateVector(axisOffset, relOffset);
        }
        else {
            rotatedOffset.set(0, Game.carPos.y + pitchOffset, 0);
            rotation.setRotationX(rotatedOffset.x);
            rotation.rotateY(rotatedOffset.y);
            rotation.rotateZ(rotatedOffset.z);
            axisOffset.set(-4096, 0, 0);
            rotation.rotateVector(axisOffset, relOffset);
        }
        // Hood view: the eye sits suspensionFront[1] units against relOffset, plus a 1/64 step
        // along carForward. The look angles then get steering, tilt, spin and boost terms.
        if (state == STATE_HOOD) {
            mountOffset.x = 0;
            mountOffset.y = game.suspensionFront[0];
            mountOffset.z = 0;
            targetOffset.x = game.suspensionFront[2];
            targetOffset.y = -1540;
            targetOffset.z = 0;
            eyePos.x = game.carPosition.x + mountOffset.x - relOffset.x * game.suspensionFront[1] / FIXED_ONE + game.carForward.x / 64;
            eyePos.y = game.carPosition.y + mountOffset.y - relOffset.y * game.suspensionFront[1] / FIXED_ONE + game.carForward.y / 64;
            eyePos.z = game.carPosition.z + mountOffset.z - relOffset.z * game.suspensionFront[1] / FIXED_ONE + game.carForward.z / 64;
            focusPos.x = Game.carPos.x + targetOffset.x;
            focusPos.y = Game.carPos.y + targetOffset.y;
            focusPos.z = Game.carPos.z + targetOffset.z;
            focusPos.x += game.lateralOffset * game.tiltRates[0] / FIXED_ONE;
            focusPos.z -= game.engineForce * Game.yawRate / 16384;
            focusPos.z -= Game.steerAngle * game.tiltRates[1] / FIXED_ONE;
            focusPos.z += game.spinTimer * 4;
            if (Math.abs(Game.steerAngle) == game.maxSteer) {
                focusPos.z += 16 * MathUtil.cos(game.frameCounter * game.speed * 8) / 32768;
            }
            focusPos.y -= pitchOffset;
            focusPos.y += Game.steerAngle / 2;
            if (game.bumpCountdown != 0) {
                focusPos.y += game.bumpDistance;
            }
            if ((game.stateFlags & Game.BOOST_FLAG) != 0) {
                focusPos.x += 16;
            }
            if (game.bonusScore != 0 && game.prevState == Game.STATE_BONUS_LOW) {
                focusPos.x += game.hitStrength * MathUtil.cos(game.frameCounter * game.speed * 8) / 32768;
                focusPos.z += game.hitKind * game.hitStrength * 3 / 2;
            }
            if ((game.stateFlags & Game.BOOST_FLAG) != 0) {
                focusPos.x += 8 * (2048 + MathUtil.cos(game.frameCounter * game.speed * 8)) / 32768;
            }
            if (game.spinTimer != 0) {
                focusPos.y += 8 * (2048 + MathUtil.cos(game.frameCounter * 1024)) / 32768;
            }
            // While boosting, the field of view narrows by 5 per call down to 70, e.g. from 90 to
            // 70 in four calls; otherwise it widens back by 5 per call up to 90.
            if ((game.stateFlags & Game.BOOST_FLAG) != 0) {
                if (fov > 70) {
                    fov -= 5;
                }
            }
            else if (fov < 90) {
                fov += 5;
            }
        }
        else if (state == STATE_FRONT) {
            mountOffset.x = 0;
            mountOffset.y = game.suspensionFront[0];
            mountOffset.z = 0;
            targetOffset.x = game.suspensionFront[2];
            targetOffset.y = -1540;
            targetOffset.z = 0;
            eyePos.x = game.carPosition.x + mountOffset.x + relOffset.x * 2 / 128;
            eyePos.y = game.carPosition.y + mountOffset.y + relOffset.y * 2 / 128;
            eyePos.z = game.carPosition.z + mountOffset.z + relOffset.z * 2 / 128;
            focusPos.x = Game.carPos.x + targetOffset.x;
            focusPos.y = Game.carPos.y + targetOffset.y;
            focusPos.z = Game.carPos.z + targetOffset.z;
            focusPos.x += game.lateralOffset * game.tiltRates[0] / FIXED_ONE;
            focusPos.z -= game.engineForce * Game.yawRate / 16384;
            focusPos.y -= pitchOffset;
            focusPos.y += 1024;
            if ((game.stateFlags & Game.BOOST_FLAG) != 0) {
                focusPos.x += 16;
            }
            if (game.bonusScore != 0 && game.prevState == Game.STATE_BONUS_LOW) {
                focusPos.x += game.hitStrength * MathUtil.cos(game.frameCounter * game.speed * 8) / 32768;
                focusPos.z += game.hitKind * game.hitStrength * 3 / 2;
            }
            if ((game.stateFlags & Game.BOOST_FLAG) != 0) {
                focusPos.x += 8 * (2048 + MathUtil.cos(game.frameCounter * game.speed * 8)) / 32768;
            }
            fov = 90;
        }
        else if (state == STATE_BEHIND) {
            mountOffset.x = 0;
            mountOffset.y = game.suspensionRear[0];
            mountOffset.z = 0;
            targetOffset.x = game.suspensionRear[2];
            targetOffset.y = -1540;
            targetOffset.z = 0;
            int pullBack;
            // The pull-back grows with speed as half of smoothedSpeed, capped at 60. A negative
            // lateralOffset shortens it by twice its size, e.g. speed 100 and offset -10 give 50 -
            // 20 = 30.
            if ((pullBack = smoothedSpeed / 2) > 60) {
                pullBack = 60;
            }
            if (game.lateralOffset < 0) {
                pullBack += game.lateralOffset * 2;
            }
            // The eye moves back against relOffset by the configured distance plus the pull-back,
            // each term rounded separately.
            eyePos.x = game.carPosition.x - relOffset.x * game.suspensionRear[1] / FIXED_ONE + mountOffset.x - relOffset.x * pullBack / FIXED_ONE;
            eyePos.y = game.carPosition.y - relOffset.y * game.suspensionRear[1] / FIXED_ONE + mountOffset.y - relOffset.y * pullBack / FIXED_ONE;
            eyePos.z = game.carPosition.z - relOffset.z * game.suspensionRear[1] / FIXED_ONE + mountOffset.z - relOffset.z * pullBack / FIXED_ONE;
            focusPos.x = Game.carPos.x + targetOffset.x;
            focusPos.z = Game.carPos.z + targetOffset.z;
            focusPos.y = Game.carPos.y + targetOffset.y;
            focusPos.y += pitchOffset;
            // Faster driving reduces the vertical look angle by a quarter of the smoothed speed.
            focusPos.x -= smoothedSpeed / 4;
            if ((game.stateFlags & Game.BOOST_FLAG) != 0) {
                focusPos.x += 8 * (2048 + MathUtil.cos(game.frameCounter * game.speed * 8)) / 32768;
            }
            if ((game.stateFlags & Game.BOOST_FLAG) != 0) {
                if (fov > 70) {
                    fov -= 5;
                }
            }
            else if (fov < 90) {
                fov += 5;
            }
        }
        else if (state == STATE_BEHIND_FAR) {
            mountOffset.x = 0;
            mountOffset.y = game.suspensionSide[0];
            mountOffset.z = 0;
            targetOffset.x = game.suspensionSide[2];
            targetOffset.y = -1540;
            targetOffset.z = 0;
            int pullBack;
            // The far view uses a quarter of the speed capped at 40, adds the full negative
            // lateralOffset, then subtracts 15, so at rest the eye is shifted 15 units along
            // +relOffset from the configured distance.
            if ((pullBack = smoothedSpeed / 4) > 40) {
                pullBack = 40;
            }
            if (game.lateralOffset < 0) {
                pullBack += game.lateralOffset;
            }
            pullBack = pullBack - 15;
            eyePos.x = game.carPosition.x - relOffset.x * game.suspensionSide[1] / FIXED_ONE + mountOffset.x - relOffset.x * pullBack / FIXED_ONE;
            eyePos.y = game.carPosition.y - relOffset.y * game.suspensionSide[1] / FIXED_ONE + mountOffset.y - relOffset.y * pullBack / FIXED_ONE;
            eyePos.z = game.carPosition.z - relOffset.z * game.suspensionSide[1] / FIXED_ONE + mountOffset.z - relOffset.z * pullBack / FIXED_ONE;
            // The far eye also rises by 1/32 of the smoothed speed.
            eyePos.y += smoothedSpeed / 32;
            focusPos.x = Game.carPos.x + targetOffset.x;
            focusPos.y = Game.carPos.y + targetOffset.y;
            focusPos.z = Game.carPos.z + targetOffset.z;
            focusPos.y += pitchOffset;
            focusPos.x -= smoothedSpeed / 4;
            if ((game.stateFlags & Game.BOOST_FLAG) != 0) {
                focusPos.x += 8 * (2048 + MathUtil.cos(game.frameCounter * game.speed * 8)) / 32768;
            }
            if ((game.stateFlags & Game.BOOST_FLAG) != 0) {
                if (fov > 70) {
                    fov -= 5;
                }
            }
            else if (fov < 90) {
                fov += 5;
            }
        }
        else if (state == STATE_REAR) {
            mountOffset.x = 0;
            mountOffset.y = game.suspensionRear[0];
            mountOffset.z = 0;
            targetOffset.x = game.suspensionRear[2];
            targetOffset.y = -1540;
            targetOffset.z = 0;
            // Rear view: the eye is placed on the +relOffset side, opposite the behind views, and
            // the heading gets 1024, which is half the wrap range.
            eyePos.x = game.carPosition.x + relOffset.x * game.suspensionRear[1] / FIXED_ONE + mountOffset.x;
            eyePos.y = game.carPosition.y + relOffset.y * game.suspensionRear[1] / FIXED_ONE + mountOffset.y;
            eyePos.z = game.carPosition.z + relOffset.z * game.suspensionRear[1] / FIXED_ONE + mountOffset.z;
            focusPos.x = Game.carPos.x + targetOffset.x;
            focusPos.y = Game.carPos.y + targetOffset.y;
            focusPos.z = Game.carPos.z + targetOffset.z;
            focusPos.y += -pitchOffset + 1024;
            fov = 90;
        }
        // A single step of 2048 brings the heading back into range, e.g. -100 becomes 1948.
        if (focusPos.y < 0) {
            focusPos.y += 2048;
        }
        if (focusPos.y > 2048) {
            focusPos.y -= 2048;
        }
    }

    /**
     * heightOffset raises only the target point, which tilts the view without moving the eye.
     */
    public final void updateView(int heightOffset) {
        // Only a positive vertical angle gives a vertical component; zero or below keeps the
        // direction level.
        if (focusPos.x > 0) {
            lightDir.y = MathTables.sin(focusPos.x * 2) * 100;
        }
        else {
            lightDir.y = 0;
        }
        lightDir.y = lightDir.y >> 12;
        // The horizontal length shrinks as the vertical angle grows, and the heading, offset by
        // 2048, splits that length between x and z.
        int horizontal = 100 * MathTables.cos(-focusPos.x * 2) / 4096;
        lightDir.x = horizontal * MathTables.sin(2048 + focusPos.y * 2);
        lightDir.x = lightDir.x >> 12;
        lightDir.z = horizontal * MathTables.cos(2048 + focusPos.y * 2);
        lightDir.z = lightDir.z >> 12;
        // In the two behind views the direction also leans by 15/4096 of carForward.
        if (state == STATE_BEHIND_FAR || state == STATE_BEHIND) {
            lightDir.x += game.carForward.x * 15 / FIXED_ONE;
            lightDir.y += game.carForward.y * 15 / FIXED_ONE;
            lightDir.z += game.carForward.z * 15 / FIXED_ONE;
        }
        // The returned matrix is the static matC itself, so viewMatrix shares it, and any later
        // lookAt call rewrites it.
        viewMatrix = lookAt(eyePos.x, eyePos.y, eyePos.z, eyePos.x + lightDir.x, heightOffset + eyePos.y + lightDir.y, eyePos.z + lightDir.z, 0, 1, 0);
    }

    /**
     * Builds a view matrix from the eye, target and up vector. The normalized forward vector, the
     * side vector (forward cross up) and the true up (side cross forward) form the rows, which are
     * combined with a translation by -eye.
     */
    public static final Matrix lookAt(int eyeX, int eyeY, int eyeZ, int targetX, int targetY, int targetZ, int upX, int upY, int upZ) {
        scratchA.set(targetX - eyeX, targetY - eyeY, targetZ - eyeZ);
        scratchA.normalize();
        scratchB.set(upX, upY, upZ);
        scratchC.copyFrom(Vec3.cross(scratchA, scratchB));
        scratchC.normalize();
        scratchD.copyFrom(Vec3.cross(scratchC, scratchA));
        scratchD.normalize();
        matA.setIdentity();
        matA.m00 = scratchC.x;
        matA.m01 = scratchC.y;
        matA.m02 = scratchC.z;
        matA.m03 = 0;
        matA.m10 = scratchD.x;
        matA.m11 = scratchD.y;
        matA.m12 = scratchD.z;
        matA.m13 = 0;
        matA.m20 = -scratchA.x;
        matA.m21 = -scratchA.y;
        matA.m22 = -scratchA.z;
        matA.m23 = 0;
        matB.setIdentity();
        matB.m03 = -eyeX;
        matB.m13 = -eyeY;
        matB.m23 = -eyeZ;
        matA.multiplyBy(matB);
        // matC starts as the identity with its y and z diagonal entries negated, then is combined
        // with matA, which flips those two axes of the result.
        matC.setIdentity();
        matC.m11 = -matC.m11;
        matC.m22 = -matC.m22;
        matC.multiplyBy(matA);
        return matC;
    }
}
