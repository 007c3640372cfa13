/*
 * Animates up to 20 particles in one of two modes. Mode 0 draws colored rays out from a center,
 * and mode 1 throws copies of a sprite upward under gravity, with positions in 1/256 pixel.
 * initLineBurst or initImageBurst sets the mode, colors or sprite, and lifetime. Mode 0 drawing
 * reads the center and velocities from initStarBurst, and mode 1 reads the state from initSpray,
 * which also reset frame and count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garletix.FixedTrig;
import garletix.GameUtil;

public final class SparkEffect {
   int[] posX = new int[20];
   int[] posY = new int[20];
   int[] velX = new int[20];
   int[] velY = new int[20];
   /**
    * Holds the vertical velocity for mode 1, kept apart from velY, which only mode 0 uses for ray
    * directions.
    */
   int[] posVelY = new int[20];
   int frame;
   int lifetime;
   int colorA;
   int colorB;
   int centerX;
   int centerY;
   Image sprite;
   int mode;
   int count;

   final void initLineBurst(int innerColor, int outerColor) {
      this.mode = 0;
      this.colorA = innerColor;
      this.colorB = outerColor;
      this.lifetime = 2;
   }

   final void initImageBurst(Image image) {
      this.mode = 1;
      this.sprite = image;
      this.lifetime = 35;
   }

   final void initStarBurst(int x, int y) {
      this.centerX = x;
      this.centerY = y;
      this.frame = 0;
      // count is 10 plus nextRandom(11) and must stay within the 20 array slots.
      this.count = GameUtil.nextRandom(11) + 10;

      for(int index = 0; index < this.count; ++index) {
         int angle = GameUtil.nextRandom(360);
         short sin = FixedTrig.sin(angle);
         // cosine taken as the sine of the angle shifted by 90 degrees
         short cos = FixedTrig.sin(90 + angle > 360 ? 90 + angle - 360 : 90 + angle);
         // The >> 12 divides by 4096, turning the trig value times 10 into a whole-pixel step.
         this.velX[index] = cos * 10 >> 12;
         this.velY[index] = sin * 10 >> 12;
      }

   }

   final void initSpray(int x, int y) {
      this.count = 13;
      this.frame = 0;

      for(int index = 0; index < this.count; ++index) {
         this.posX[index] = x << 8;
         this.posY[index] = y << 8;
         // Values are in 1/256 pixel. velX centers on zero with 1408 being 5.5 pixels, and the
         // upward speed starts between 10 and 15 pixels per step.
         this.velX[index] = GameUtil.nextRandom(2816) - 1408;
         this.posVelY[index] = -(2560 + GameUtil.nextRandom(1280));
      }

   }

   final boolean update() {
      // frame is tested before it is incremented, so with lifetime 2 three calls return true and
      // the fourth returns false.
      if (this.frame++ > this.lifetime) {
         return false;
      } else {
         if (this.mode == 1) {
            for(int index = 0; index < this.count; ++index) {
               this.posX[index] += this.velX[index];
               this.posY[index] += this.posVelY[index];
               // Gravity adds 1 pixel per step to the downward speed, so a particle thrown up at
               // 10 pixels rises for about 10 steps.
               this.posVelY[index] += 256;
            }
         }

         return true;
      }
   }

   final void draw(Graphics g) {
      if (this.mode == 0) {
         if (this.frame > 0) {
            g.setColor(this.colorA);

            for(int index = 0; index < this.count; ++index) {
               // The inner ray runs from 3/8 of the velocity out to twice it, and the outer ray
               // from 2 to 3 times it; velX 8 gives x offsets 3 to 16 and 16 to 24.
               int startX = this.centerX + (this.velX[index] * 3 >> 3);
               int startY = this.centerY + (this.velY[index] * 3 >> 3);
               int endX = this.centerX + this.velX[index] * 2;
               int endY = this.centerY + this.velY[index] * 2;
               g.drawLine(startX, startY, endX, endY);
            }
         }

         if (this.frame > 1) {
            g.setColor(this.colorB);

            for(int index = 0; index < this.count; ++index) {
               int startX = this.centerX + this.velX[index] * 2;
               int startY = this.centerY + this.velY[index] * 2;
               int endX = this.centerX + this.velX[index] * 3;
               int endY = this.centerY + this.velY[index] * 3;
               g.drawLine(startX, startY, endX, endY);
            }
         }
      } else {
         int halfWidth = this.sprite.getWidth() >> 1;
         int halfHeight = this.sprite.getHeight() >> 1;

         // each pass draws the particles and then advances them, leaving a trail
         for(int pass = 0; pass < 2; ++pass) {
            for(int index = 0; index < this.count; ++index) {
               int x = this.posX[index] >> 8;
               int y = this.posY[index] >> 8;
               g.drawImage(this.sprite, x - halfWidth, y - halfHeight, 0);
            }

            // draw advances frame and positions itself, by two steps per call, so each particle
            // appears at three positions; update's return value is ignored here.
            this.update();
         }

         for(int index = 0; index < this.count; ++index) {
            int x = this.posX[index] >> 8;
            int y = this.posY[index] >> 8;
            g.drawImage(this.sprite, x - halfWidth, y - halfHeight, 0);
         }
      }

   }
}
