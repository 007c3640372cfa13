/*
 * Wraps the M3G Graphics3D singleton to draw the 3D view into a letterboxed area of the screen.
 * The constructor creates a Background that clears only depth, a light and a camera rig.
 * bindTarget attaches Graphics3D to a 2D Graphics, render pushes the viewport and camera when they
 * changed, and release detaches it. MainCanvas.needsReset and viewDirty carry state between these
 * calls, so clearing and camera setup happen once per change.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;

final class Renderer {
   public Graphics3D graphics3D;
   public Background background;
   public Light light;
   public Transform lightTransform;
   public CameraRig camera;
   /**
    * Starts true so the first render sets the viewport and camera.
    */
   public boolean viewDirty;
   private int viewX;
   private int viewY;
   private int lastX;
   private int lastY;

   public final void init() {
      try {
         this.graphics3D = Graphics3D.getInstance();
         this.light = new Light();
         this.light.setMode(128);
         this.light.setIntensity(155.0F);
         this.lightTransform = new Transform();
      } catch (Exception e) {
         System.out.println((new StringBuffer()).append("eroare la initializare ").append(e).toString());
      }

   }

   public Renderer() {
      this.graphics3D = null;
      this.background = null;
      this.light = null;
      this.lightTransform = null;
      this.camera = null;
      this.viewDirty = true;
      this.viewX = 0;
      this.viewY = 0;
      this.lastX = 0;
      this.lastY = 0;

      try {
         this.background = new Background();
         this.background.setDepthClearEnable(true);
         this.background.setColorClearEnable(false);
         this.init();
         this.camera = new CameraRig(null, 2048, 2048, 0, 0);
      } catch (Exception e) {
         System.out.println((new StringBuffer()).append("Eroare la creearea constructorului ").append(e).toString());
      }

   }

   public final void render() {
      // Clears depth once per reset request; bindTarget clears the same flag, so whichever of the
      // two runs first does the clearing.
      if(MainCanvas.needsReset) {
         this.graphics3D.clear(this.background);
         MainCanvas.needsReset = false;
      }

      if(this.viewDirty) {
         // The viewport is 240 wide and loses letterboxHeight at the top and bottom; for example,
         // 20 gives a y offset of 20 and a height of 260.
         this.graphics3D.setViewport(this.viewX, this.viewY + MainCanvas.letterboxHeight, 240, 300 - 2 * MainCanvas.letterboxHeight);
         this.graphics3D.setCamera(this.camera.camera, this.camera.flipTransform);
         this.viewDirty = false;
      }

      this.camera.updateTransform();
   }

   /**
    * Marks the view dirty only when the position differs from the last call.
    */
   public final void setViewport(int x, int y) {
      this.viewX = x;
      this.viewY = y;
      if(this.viewX != this.lastX || this.viewY != this.lastY) {
         this.viewDirty = true;
      }

      this.lastX = this.viewX;
      this.lastY = this.viewY;
   }

   public final void bindTarget(Graphics graphics) {
      try {
         this.graphics3D.bindTarget(graphics);
         // On a reset, the light list is rebuilt so it holds only this light.
         if(MainCanvas.needsReset) {
            this.graphics3D.clear(this.background);
            MainCanvas.needsReset = false;
            this.graphics3D.resetLights();
            this.graphics3D.addLight(this.light, this.lightTransform);
         }
      } catch (Exception e) {
         System.out.println((new StringBuffer()).append("EROARE la binduire").append(e).toString());
      }

   }

   public final void release() {
      try {
         this.graphics3D.releaseTarget();
      } catch (Exception e) {
         System.out.println("EROARE la release target");
      }

   }
}
