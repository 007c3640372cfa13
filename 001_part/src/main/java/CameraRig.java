/*
 * Holds an M3G camera and a pose matrix, and turns the pose into a float view transform on demand.
 * setBase stores a new pose and marks it dirty. updateTransform rebuilds viewTransform only while
 * dirty, so calling it again without a new pose does nothing. setPerspective sets the projection
 * on its own.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class CameraRig {
    public Camera camera;
    public Transform viewTransform;
    public Transform flipTransform;
    private float[] matrixData;
    private int[] rawMatrix;
    private boolean dirty;
    Matrix pose;

    CameraRig() {
        this.camera = null;
        this.viewTransform = null;
        this.flipTransform = null;
        new Transform();
        this.matrixData = new float[16];
        this.rawMatrix = new int[12];
        this.dirty = true;
        this.camera = new Camera();
        this.flipTransform = new Transform();
        this.viewTransform = new Transform();
        this.pose = new Matrix();
        this.pose.setIdentity();
        this.flipTransform.setIdentity();
        this.flipTransform.postRotate(180.0F, 1.0F, 0.0F, 0.0F);
    }

    CameraRig(Matrix basePose, int x, int y, int width, int height) {
        this.camera = null;
        this.viewTransform = null;
        this.flipTransform = null;
        new Transform();
        this.matrixData = new float[16];
        this.rawMatrix = new int[12];
        this.dirty = true;
        this.camera = new Camera();
        this.viewTransform = new Transform();
        this.flipTransform = new Transform();
        this.pose = new Matrix();
        this.pose.setIdentity();
        this.flipTransform.postRotate(180.0F, 1.0F, 0.0F, 0.0F);
    }

    public final void setBase(Matrix base) {
        this.dirty = true;
        this.pose.set(base);
    }

    public final void setPerspective(int near, int far, int fov) {
        // Width 240 over the height left after two letterbox bars; with letterboxHeight 0 this is
        // 240/300 = 0.8.
        float aspect = 240.0F / (float)(300 - MainCanvas.letterboxHeight * 2);

        try {
            // fov uses units where 4096 is a full turn, so fov 512 gives 360*512/4096 = 45
            // degrees.
            this.camera.setPerspective(360.0F * (float)fov / 4096.0F, aspect, (float)near, (float)far);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("eroare la crearea perspectivei pentru camera ").append(e).toString());
        }
    }

    public final void updateTransform() {
        if (this.dirty) {
            // The last row is fixed to 0,0,0,1 because the pose supplies only the 12 entries of
            // the top three rows.
            this.matrixData[12] = 0.0F;
            this.matrixData[13] = 0.0F;
            this.matrixData[14] = 0.0F;
            this.matrixData[15] = 1.0F;
            this.pose.copyTo(this.rawMatrix);

            // rotation terms are 12-bit fixed point, translation terms are taken as they are
            for(int i = 0; i < 12; ++i) {
                // Indices 3, 7 and 11 end each row and hold translation. A rotation entry of 4096
                // becomes 1.0, while a translation of 100 stays 100.0.
                if ((i + 1) % 4 == 0) {
                    this.matrixData[i] = (float)this.rawMatrix[i];
                } else {
                    this.matrixData[i] = (float)this.rawMatrix[i] / 4096.0F;
                }
            }

            this.viewTransform.set(this.matrixData);
            this.dirty = false;
        }

    }
}
