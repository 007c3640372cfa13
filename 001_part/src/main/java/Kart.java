/**
 * Drives one computer-controlled kart along a track whose geometry is a flat int array holding 72
 * vertex values per segment. setup must run first: it stores the track, the race and the direction
 * sign in statics and creates scratch vectors that all karts share. reset places a kart on a
 * segment and lane. adjustSpeed picks speedScale, updateTransform turns direction and speed into a
 * horizontal per-step offset, and step applies that offset, finds the new segment, sets height,
 * steers and counts laps. buildMatrix then turns position and direction into the kart's transform.
 */
final class Kart {
   public Vec3 position;
   public Vec3 direction;
   public Vec3 offset;
   public Vec3 targetPos;
   public Vec3 deltaPos;
   public Matrix matrix;
   public CarModel config;
   /**
    * Set by isOnTrack: true while the kart is within four segments of a point two segments from
    * race.segment. Once locked is set, it can still turn false but can never turn true again.
    */
   public boolean onTrack;
   public boolean active;
   /**
    * When set, adjustSpeed forces the target speed to 0 and isOnTrack can no longer switch onTrack
    * back on.
    */
   public boolean locked;
   public boolean paused;
   public int startX;
   public int startY;
   public int startZ;
   /**
    * Current speed: updateTransform scales the normalized direction by it, and adjustSpeed moves
    * it toward a target.
    */
   public int speedScale;
   /**
    * Segment the kart is in, from 0 to trackLength-1; findNearest moves it by at most one per
    * call.
    */
   public int segment;
   /**
    * Lane 0 to 3: it picks the percentage from speedTable and the edge that computeTarget offsets
    * from. It must stay in range because it indexes both speedTable and laneTable.
    */
   public int lane;
   /**
    * Lane-change cooldown: checkLap sets it to -5 and counts it back up to 0, and a segment change
    * resets it to 0.
    */
   public int timer;
   /**
    * Behaviour bits. Bit 1 sets step from the lane and bit 2 sets step to dirSign. Bits 4 and 8
    * choose the checkLap lane rule, and any value of 4 or more enables lane checks. Bit 16 turns
    * on lap counting.
    */
   public int flags;
   /**
    * Either +1 or -1: the direction in which computeTarget looks ahead and the edge it anchors on.
    * reset leaves it unchanged when neither flag 1 nor flag 2 is set.
    */
   public int step;
   /**
    * Total progress in segments, equal to segment plus lapCount times trackLength; adjustSpeed
    * compares it with the player's progress.
    */
   public int lapPos;
   public int lapCount;
   /**
    * When smaller than game.place, adjustSpeed gives rank 5 or 6 instead of 1 to 3.
    */
   public int side;
   public static TrackRoad track;
   public static Game race;
   public static int trackLength;
   public static int difficulty;
   /**
    * 1 for normal races and -1 for reversed ones; it multiplies segment differences so the lap
    * wrap and side tests work in either direction.
    */
   public static int dirSign;
   /**
    * Percentage of the across-track vector applied for each lane, indexed by lane.
    */
   public static int[] speedTable;
   /**
    * These scratch vectors are shared by every kart, and each method overwrites them before
    * reading, so their contents never carry over between calls.
    */
   public static Vec3 tmpAhead;
   public static Vec3 tmpSide;
   public static Vec3 tmpRight;
   public static Vec3 tmpScratch;
   public static Vec3 tmpNormal;
   public static Vec3 tmpTangent;
   public static Vec3 upVector;
   Vec3 tmpVec = new Vec3();
   /**
    * Lane transitions for changeLane: entries 0-3 map lanes 0-3 to 1,1,0,2 when toInner is true,
    * and entries 4-7 map them to 2,0,3,3 when it is false.
    */
   private int[] laneTable = new int[]{1, 1, 0, 2, 2, 0, 3, 3};
   Vec3 tmpLeft;
   Vec3 tmpUp;
   static int brakeAccel;
   static int minAccelGate;
   static int accelStep;
   static int maxBrake;
   static int speedBias;
   static int restSpeed;
   static int turnLimit;
   static int smoothing;
   static int lookAhead;
   static int edgeMargin;
   static int lapStep;
   /**
    * Per-kart speed request, converted by game.toUnits in adjustSpeed.
    */
   int targetSpeed;
   /**
    * Rank from 1 to 6, set by adjustSpeed from the gap and side; it selects the acceleration rule.
    */
   public int rank;
   /**
    * Absolute distance in segments from the player, capped at 6.
    */
   public int gapDelta;

   /**
    * Must run before any kart method, because every other method reads track, race and the scratch
    * vectors set here. When reversed is true, dirSign becomes -1.
    */
   public static final void setup(TrackRoad road, Game game, int level, boolean reversed) {
      track = road;
      race = game;
      trackLength = road.segmentCount;
      difficulty = level;
      dirSign = reversed ? -1 : 1;
      tmpAhead = new Vec3();
      tmpSide = new Vec3();
      tmpRight = new Vec3();
      tmpScratch = new Vec3();
      tmpNormal = new Vec3();
      tmpTangent = new Vec3();
      upVector = new Vec3(0, 1, 0);
   }

   /**
    * targetSpeed receives restSpeed (120) because the static block has already run.
    */
   public Kart() {
      this.locked = false;
      this.paused = false;
      this.side = 0;
      new Vec3();
      new Vec3();
      this.tmpLeft = new Vec3();
      this.tmpUp = new Vec3();
      this.targetSpeed = restSpeed;
      this.position = new Vec3(0, 0, 0);
      this.direction = new Vec3(0, 0, 1);
      this.offset = new Vec3(0, 0, 0);
      this.matrix = new Matrix();
      this.targetPos = new Vec3(0, 0, 0);
      this.deltaPos = new Vec3(0, 0, 0);
   }

   /**
    * Copies the first three lightOffsets values, so the array needs at least three entries.
    */
   public final void setConfig(CarModel model) {
      this.config = model;
      this.startX = model.lightOffsets[0];
      this.startY = model.lightOffsets[1];
      this.startZ = model.lightOffsets[2];
   }

   /**
    * position may exceed trackLength: the remainder becomes the segment and, with flag 16, the
    * quotient becomes lapCount. For example, position 250 on a 100-segment track gives segment 50
    * and lapCount 2.
    */
   public final void reset(int side, int position, int lane, int speed, int targetSpeed, int flags) {
      this.segment = position % trackLength;
      this.lane = lane;
      this.speedScale = speed;
      this.timer = 0;
      this.targetSpeed = targetSpeed;
      this.side = side;
      this.flags = flags;
      if((this.flags & 1) != 0) {
         this.step = this.lane > 1?-1:1;
      } else if((this.flags & 2) != 0) {
         this.step = dirSign;
      }

      if((flags & 16) != 0) {
         this.lapCount = position / trackLength;
         this.lapPos = position;
      }

      // Sets targetPos for the current segment and lane; the x,z delta it leaves is overwritten
      // next, because position has not been placed yet.
      this.computeTarget(0);
      // each segment holds 72 vertex values
      int base = this.segment * 72;
      // The heading comes from the segment's own edge, between the triples at offsets 0 and 9, and
      // is flipped when step is negative.
      this.deltaPos.x = track.vertices[base] - track.vertices[base + 9];
      this.deltaPos.z = track.vertices[base + 2] - track.vertices[base + 9 + 2];
      if(this.step < 0) {
         this.deltaPos.x = -this.deltaPos.x;
         this.deltaPos.z = -this.deltaPos.z;
      }

      // The kart starts exactly on its lane target, facing along the segment, and isOnTrack then
      // sets the initial onTrack.
      this.position.copyFrom(this.targetPos);
      this.direction.copyFrom(this.deltaPos);
      this.isOnTrack();
   }

   /**
    * Normalizes direction, scales it by speedScale and shifts right 12 bits, which divides by
    * 4096. y is dropped so the motion is horizontal, and snapHeight supplies the height.
    */
   public final void updateTransform() {
      tmpScratch.copyFrom(this.direction);
      tmpScratch.normalize();
      tmpScratch.x *= this.speedScale;
      tmpScratch.z *= this.speedScale;
      tmpScratch.x >>= 12;
      tmpScratch.z >>= 12;
      this.offset.set(tmpScratch.x, 0, tmpScratch.z);
   }

   /**
    * Order matters: the segment is re-found before height and steering, because both read the
    * vertices of this.segment. Returns the new onTrack value.
    */
   public final boolean step() {
      int previous = this.segment;
      this.position.x += this.offset.x;
      this.position.z += this.offset.z;
      this.findNearest();
      this.snapHeight();
      // A segment change, or a positive timer, steers toward the next segment; otherwise checkLap
      // may change lane.
      this.checkLap(this.timer > 0 || previous != this.segment);
      boolean visible = this.isOnTrack();
      if((this.flags & 16) != 0 && previous != this.segment) {
         // A move of 1 - trackLength is the wrap past segment 0 in the race direction and counts a
         // lap. For example, on 100 segments this is 99 to 0 with dirSign 1, or 0 to 99 with
         // dirSign -1.
         int moved = (this.segment - previous) * dirSign;
         if(moved == 1 - trackLength) ++this.lapCount;

         this.lapPos = this.segment + this.lapCount * trackLength;
      }

      return visible;
   }

   /**
    * Finds the lane point on the segment that lies ahead segments away in the step direction: an
    * anchor on one edge plus the across vector, scaled by the lane's percentage. Adding
    * trackLength keeps the index non-negative when step is -1.
    */
   public final void computeTarget(int ahead) {
      int seg = (this.segment + this.step * ahead + trackLength) % trackLength;
      int base = seg * 72;
      if(this.step > 0) {
         tmpTangent.set(track.vertices[base], track.vertices[base + 1], track.vertices[base + 2]);
         this.deltaPos.y = track.vertices[base + 1] - track.vertices[base + 10];
         if(this.lane < 2) {
            tmpNormal.set(track.vertices[base + 3] - track.vertices[base], track.vertices[base + 4] - track.vertices[base + 1], track.vertices[base + 5] - track.vertices[base + 2]);
         } else {
            base += 12;
            tmpNormal.set(track.vertices[base] - track.vertices[base + 3], track.vertices[base + 1] - track.vertices[base + 4], track.vertices[base + 2] - track.vertices[base + 5]);
         }
      } else if(this.lane < 2) {
         tmpTangent.set(track.vertices[base + 9], track.vertices[base + 10], track.vertices[base + 11]);
         this.deltaPos.y = track.vertices[base + 10] - track.vertices[base + 1];
         tmpNormal.set(track.vertices[base + 6] - track.vertices[base + 9], track.vertices[base + 7] - track.vertices[base + 10], track.vertices[base + 8] - track.vertices[base + 11]);
      } else {
         base += 12;
         tmpTangent.set(track.vertices[base + 6], track.vertices[base + 7], track.vertices[base + 8]);
         this.deltaPos.y = track.vertices[base + 10] - track.vertices[base + 1];
         tmpNormal.set(track.vertices[base + 9] - track.vertices[base + 6], track.vertices[base + 10] - track.vertices[base + 7], track.vertices[base + 11] - track.vertices[base + 8]);
      }

      // Only x and z are scaled, so an across x of 200 becomes 90 in lane 0 (45%), while y keeps
      // the full difference.
      int lanePercent = speedTable[this.lane];
      tmpNormal.x = tmpNormal.x * lanePercent / 100;
      tmpNormal.z = tmpNormal.z * lanePercent / 100;
      this.targetPos.set(tmpTangent.x + tmpNormal.x, tmpTangent.y + tmpNormal.y, tmpTangent.z + tmpNormal.z);
      // deltaPos points from the current position to the target, and checkLap uses it as the new
      // heading.
      this.deltaPos.x = this.targetPos.x - this.position.x;
      this.deltaPos.z = this.targetPos.z - this.position.z;
   }

   /**
    * With advance set, it heads toward the lane point one segment ahead and clears the cooldown.
    * Otherwise, for flags of 4 or more, it first waits out a negative timer. When the kart shares
    * race.segment with the player car, it picks a lane by the side the kart lies on, then blocks
    * checks for five calls.
    */
   public final void checkLap(boolean advance) {
      if(advance) {
         this.computeTarget(1);
         this.direction.copyFrom(this.deltaPos);
         this.timer = 0;
      } else {
         if(this.flags >= 4) {
            if(this.timer < 0) {
               ++this.timer;
               return;
            }

            if(this.segment == race.segment) {
               this.tmpVec.copyFrom(Vec3.cross(this.direction, upVector));
               tmpScratch.set(this.position.x - race.carPosition.x, this.position.y - race.carPosition.y, this.position.z - race.carPosition.z);
               // The sign of the dot product with direction × up tells on which side of the
               // heading the offset from race.carPosition lies.
               int sideDot = Vec3.dot(tmpScratch, this.tmpVec);
               if((this.flags & 4) != 0) {
                  // Flag 4 flips the rule every three segments, so the chosen side alternates
                  // along the track.
                  boolean toInner = (this.segment % 6 < 3?-1:1) * sideDot * dirSign < 0;
                  this.changeLane(toInner);
               } else if((this.flags & 8) != 0) {
                  boolean toInner = sideDot * dirSign > 0;
                  this.changeLane(toInner);
               }

               this.timer = -5;
            }
         }

      }
   }

   /**
    * Looks up the next lane in laneTable; lane must be 0 to 3 or the lookup goes out of bounds.
    */
   private void changeLane(boolean toInner) {
      int shift = toInner?0:4;
      this.lane = this.laneTable[this.lane + shift];
   }

   /**
    * Wraps the segment difference into a signed range around 0. For example, segment 98 against
    * center 2 on 100 segments gives (96 + 150) % 100 - 50 = -4, which is inside the -4..4 window.
    */
   public final boolean isOnTrack() {
      int center = (race.facingBack?-dirSign:dirSign) * 2 + race.segment;
      int gap = ((this.segment - center) % trackLength + trackLength + trackLength / 2) % trackLength - trackLength / 2;
      this.onTrack = (this.onTrack || !this.locked) && gap > -5 && gap < 5;
      return this.onTrack;
   }

   /**
    * Compares squared x,z distances from the kart to three points of its segment (offsets 15, 27
    * and 63) and keeps the closest. A negative dot with the edge from that point to the one 3
    * values on advances the segment. A negative dot with the reversed edge from the next point
    * steps it back, with wrapping at both ends. Both tests can apply and cancel. Any exception
    * leaves segment unchanged.
    */
   public final void findNearest() {
      try {
         tmpAhead.set(0, 0, 0);
         tmpSide.set(0, 0, 0);
         tmpRight.set(0, 0, 0);
         tmpScratch.set(0, 0, 0);
         tmpNormal.set(0, 0, 0);
         int base = this.segment * 72 + 12;
         tmpRight.x = this.position.x - track.vertices[base + 3];
         tmpRight.z = this.position.z - track.vertices[base + 3 + 2];
         base = this.segment * 72 + 24;
         tmpSide.x = this.position.x - track.vertices[base + 3];
         tmpSide.z = this.position.z - track.vertices[base + 3 + 2];
         base = this.segment * 72 + 60;
         tmpAhead.x = this.position.x - track.vertices[base + 3];
         tmpAhead.z = this.position.z - track.vertices[base + 3 + 2];
         int distSide = tmpSide.x * tmpSide.x + tmpSide.z * tmpSide.z;
         int distAhead = tmpAhead.x * tmpAhead.x + tmpAhead.z * tmpAhead.z;
         int distRight = tmpRight.x * tmpRight.x + tmpRight.z * tmpRight.z;
         int edge;
         if(distSide < distAhead) {
            if(distSide < distRight) {
               tmpScratch.copyFrom(tmpSide);
               edge = 27;
            } else {
               tmpScratch.copyFrom(tmpRight);
               edge = 15;
            }
         } else if(distAhead < distRight) {
            tmpScratch.copyFrom(tmpAhead);
            edge = 63;
         } else {
            tmpScratch.copyFrom(tmpRight);
            edge = 15;
         }

         int newSegment;
         int oldSegment = newSegment = this.segment;
         base = this.segment * 72 + edge;
         tmpNormal.x = track.vertices[base + 3] - track.vertices[base];
         tmpNormal.z = track.vertices[base + 3 + 2] - track.vertices[base + 2];
         if(tmpNormal.x * tmpScratch.x + tmpNormal.z * tmpScratch.z < 0) {
            if(++newSegment == track.segmentCount) {
               newSegment = 0;
            }
         }

         tmpNormal.x = -tmpNormal.x;
         tmpNormal.z = -tmpNormal.z;
         tmpScratch.x = this.position.x - track.vertices[base + 3];
         tmpScratch.z = this.position.z - track.vertices[base + 3 + 2];
         if(tmpNormal.x * tmpScratch.x + tmpNormal.z * tmpScratch.z < 0 && --newSegment < 0) {
            newSegment = track.segmentCount - 1;
         }

         if(oldSegment != newSegment) {
            this.segment = newSegment;
            return;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Projects the kart onto the edge between the points at offsets 18 and 15 and interpolates
    * height along it. For example, an edge of (300, 40, 400) has length 500, and an offset of
    * (150, 200) projects to 250, so the rise is 250 * 40 / 500 = 20. While onTrack is set, the
    * road surface height acts as a floor.
    */
   public final void snapHeight() {
      tmpScratch.set(0, 0, 0);
      tmpTangent.set(0, 0, 0);
      int base = this.segment * 72 + 12;
      tmpScratch.x = this.position.x - track.vertices[base + 6];
      tmpScratch.z = this.position.z - track.vertices[base + 8];
      tmpTangent.x = track.vertices[base + 3] - track.vertices[base + 6];
      tmpTangent.y = track.vertices[base + 4] - track.vertices[base + 7];
      tmpTangent.z = track.vertices[base + 5] - track.vertices[base + 8];
      int along = tmpTangent.x * tmpScratch.x + tmpTangent.z * tmpScratch.z;
      int lengthSq = tmpTangent.x * tmpTangent.x + tmpTangent.z * tmpTangent.z;
      int length = Vec3.sqrt(lengthSq);
      along /= length;
      int rise = along * tmpTangent.y / length;
      this.position.y = track.vertices[base + 7] + rise;
      if(this.onTrack) {
         int ground = track.surfaceHeightAt(this.position.x, this.position.z, this.segment);
         this.position.y = Math.max(this.position.y, ground);
      }

   }

   /**
    * Builds a basis from the heading: left = (-direction) × up and up = left × (-direction), both
    * normalized, giving columns left, up, direction and position. It returns the kart's own
    * matrix, which is overwritten on the next call.
    */
   public final Matrix buildMatrix() {
      this.direction.normalize();
      tmpScratch.set(-this.direction.x, -this.direction.y, -this.direction.z);
      this.tmpLeft.copyFrom(Vec3.cross(tmpScratch, upVector));
      this.tmpUp.copyFrom(Vec3.cross(this.tmpLeft, tmpScratch));
      this.tmpLeft.normalize();
      this.tmpUp.normalize();
      this.matrix.m00 = this.tmpLeft.x;
      this.matrix.m10 = this.tmpLeft.y;
      this.matrix.m20 = this.tmpLeft.z;
      this.matrix.m01 = this.tmpUp.x;
      this.matrix.m11 = this.tmpUp.y;
      this.matrix.m21 = this.tmpUp.z;
      this.matrix.m02 = -tmpScratch.x;
      this.matrix.m12 = -tmpScratch.y;
      this.matrix.m22 = -tmpScratch.z;
      this.matrix.m03 = this.position.x;
      this.matrix.m13 = this.position.y;
      this.matrix.m23 = this.position.z;
      return this.matrix;
   }

   /**
    * Chooses a target speed from the gap to the player and the track curvature, then moves
    * speedScale toward it.
    */
   final void adjustSpeed(boolean fast) {
      Game game = race;
      int throttleGate = Game.GEAR_RATIO_TABLE[8 - game.place];
      // Player progress in segments minus this kart's lapPos, made absolute and then capped.
      this.gapDelta = race.lapCounter + race.lapCount * track.segmentCount - this.lapPos;
      if(this.gapDelta < 0) {
         this.gapDelta = -this.gapDelta;
      }

      // Rank 4 means level with the player. Ranks 5 and 6 apply when side is below game.place,
      // near or far. Otherwise the rank is 3, 2 or 1 as the gap grows past 1 and past 3.
      if(this.gapDelta == 0) {
         this.rank = 4;
      } else {
         if(this.gapDelta > 6) {
            this.gapDelta = 6;
         }

         if(this.side < game.place) {
            if(this.gapDelta <= 3) {
               this.rank = 5;
            } else {
               this.rank = 6;
            }
         } else if(this.gapDelta <= 1) {
            this.rank = 3;
         } else if(this.gapDelta <= 3) {
            this.rank = 2;
         } else {
            this.rank = 1;
         }
      }

      int accel = 0;
      int cruise = game.cruiseSpeed;
      int current = this.speedScale;
      // Each clamp below compares accel with a constant. With maxBrake -40, accelStep 10 and
      // brakeAccel -12, the tests fail and accel stays at ±1. With minAccelGate 0, the else
      // branches add 1.
      if(game.prevState != Game.STATE_NONE) {
         if(current > cruise) {
            --accel;
            if(-1 < maxBrake) {
               accel = maxBrake;
            }
         }
      } else if(this.rank <= 3) {
         if(game.throttle > throttleGate) {
            ++accel;
            if(1 > accelStep) {
               accel = accelStep;
            }
         } else if(0 > minAccelGate) {
            --accel;
         } else {
            ++accel;
         }
      } else if(this.rank == 4) {
         if(0 > minAccelGate) {
            --accel;
         } else {
            ++accel;
         }
      } else if(this.rank == 5) {
         if(game.throttle > throttleGate) {
            if(0 > minAccelGate) {
               --accel;
            } else {
               ++accel;
            }
         } else if(current > cruise) {
            --accel;
            if(-1 < brakeAccel) {
               accel = brakeAccel;
            }
         }
      } else if(this.rank == 6 && current > cruise) {
         --accel;
         if(-1 < brakeAccel) {
            accel = brakeAccel;
         }
      }

      // Sharp turns lower the target: a yaw of 300 gives turnScale 724, about 71% after the shift
      // by 10 below. A yaw of up to 100 keeps 1024, which is full speed.
      int yaw = Math.abs(track.getYawDelta(this.segment));
      int turnScale;
      if(yaw > 100) {
         turnScale = 1024 - yaw;
      } else {
         turnScale = 1024;
      }

      int target = Math.max(game.speed, game.toUnits(this.targetSpeed));
      target += speedBias;
      // While Game.bumpTimer runs, the target is at least toUnits(200) and accel is accelStep,
      // whatever the rank.
      if(Game.bumpTimer > 0) {
         target = Math.max(game.speed, game.toUnits(200));
         accel = accelStep;
      }

      target = (target + accel) * turnScale >> 10;
      if(this.locked) {
         target = 0;
      }

      // In fast mode, or during a bump, speed below target closes 6/256 of the gap, so 100 toward
      // 200 becomes 102; otherwise it rises by 1 per call. Speed above target always drops by
      // 56/256 of the gap, so 200 toward 100 becomes 178.
      if(fast || Game.bumpTimer > 0) {
         if(this.speedScale < target) {
            this.speedScale = this.speedScale * 250 + target * 6 >> 8;
            return;
         }

         if(this.speedScale > target) {
            this.speedScale = this.speedScale * 200 + target * 56 >> 8;
            return;
         }
      } else if(this.speedScale < target) {
         ++this.speedScale;
         return;
      }

      if(this.speedScale > target) {
         this.speedScale = this.speedScale * 200 + target * 56 >> 8;
      }

   }

   static {
      brakeAccel = -12;
      minAccelGate = 0;
      accelStep = 10;
      maxBrake = -40;
      speedBias = 0;
      restSpeed = 120;
      turnLimit = 60;
      smoothing = 10;
      lookAhead = 40;
      edgeMargin = 15;
      lapStep = 2;
      // Lanes 1 and 2 sit 90% across from their anchor, lane 0 sits 45% across and lane 3 sits 65%
      // across.
      speedTable = new int[]{45, 90, 90, 65};
   }
}
