/*
 * Loads a car's mesh and texture by name, then draws them through a Renderer with optional front
 * and rear light sprites. On the first instance only, the constructor also creates the shared
 * matrices and the light texture. draw swaps the camera pose three times: a scaled pose for the
 * body, the unscaled combined pose for the lights, then the pose it saved at the start.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

final class CarModel {
    public int[] slots;
    public String carName;
    public byte flags;
    public CarMesh model;
    public Image2D[] images;
    public Texture2D[] textures;
    public static QuadSprite frontLight;
    public static QuadSprite rearLight;
    public int[] offsets;
    public int[] lightPosA;
    public int[] lightPosB;
    public int[] lightOffsets;
    public static Matrix worldMatrix;
    public static Matrix combinedMatrix;
    public static Matrix renderMatrix;
    public static Matrix scaleMatrix;
    public static Image2D lightImage;
    public static Texture2D lightTexture;
    private static boolean initialized;

    /**
     * Uses lightTexture, which only the first constructor creates, so this must run after a
     * CarModel exists. Both sprites take side-by-side 31x31 texel regions and appear as 64x64
     * quads. They use M3G ALPHA_ADD blending (65) and test depth without writing it.
     */
    public static final void initSprites() {
        frontLight = new QuadSprite();
        frontLight.createMesh(lightTexture, 31, 0, 31, 31, 64, 64, 65, true, false);
        rearLight = new QuadSprite();
        rearLight.createMesh(lightTexture, 0, 0, 31, 31, 64, 64, 65, true, false);
    }

    public CarModel(String carName, String title, int[] params, boolean enabled, int[] slotValues) {
        this.slots = new int[4];
        try {
            this.slots[0] = slotValues[0];
            this.slots[1] = slotValues[1];
            this.slots[2] = slotValues[2];
            this.slots[3] = slotValues[3];
            this.carName = carName;
            this.flags = 0;

            this.offsets = new int[3];
            this.lightOffsets = new int[3];
            this.lightPosA = new int[6];
            this.lightPosB = new int[6];

            // params needs at least 15 entries: 0-2 are offsets, 3-5 and 6-8 are the two light
            // positions, and 12-14 are lightOffsets. Each light triple is stored twice.
            for (int i = 0; i < 3; ++i) {
                this.offsets[i] = params[i];
                this.lightOffsets[i] = params[12 + i];
                this.lightPosA[i] = params[3 + i];
                this.lightPosA[i + 3] = params[3 + i];
                this.lightPosB[i] = params[6 + i];
                this.lightPosB[i + 3] = params[6 + i];
            }

            // Negating X in the second copy mirrors each light across the car's axis, so params
            // 3-5 of (10,5,-20) give lightPosA {10,5,-20,-10,5,-20}.
            this.lightPosA[3] = -this.lightPosA[3];
            this.lightPosB[3] = -this.lightPosB[3];

            this.model = new CarMesh("/Cars/" + this.carName + ".m3g");

            this.textures = new Texture2D[2];
            this.images = new Image2D[2];

            try {
                this.images[0] = new Image2D(Image2D.RGBA, Image.createImage("/Cars/" + this.carName + ".png"));
                this.textures[0] = new Texture2D(this.images[0]);
                this.images[0] = null;
            } catch (Exception e) {
                System.out.println("EROARE la incarcarea texturii pentru masini");
            }

            this.model.setAppearanceTexture(0, this.textures[0]);
            // From here on only the mesh appearance refers to the texture; the image and texture
            // fields are cleared.
            this.textures[0] = null;

            if (!initialized) {
                worldMatrix = new Matrix();
                combinedMatrix = new Matrix();
                renderMatrix = new Matrix();
                new Matrix();
                new Matrix();

                try {
                    lightImage = new Image2D(Image2D.RGBA, Image.createImage("/Res/CarLight.png"));
                    lightTexture = new Texture2D(lightImage);
                } catch (Exception e) {
                    System.out.println("EROARE la incarcarii texCarLight");
                }

                initialized = true;
            }
        } catch (Exception e) {
        }
    }

    public final void draw(Renderer renderer, Matrix frustum, int car, int player) {
        worldMatrix.set(renderer.camera.pose);
        combinedMatrix.setIdentity();
        combinedMatrix.set(worldMatrix);
        combinedMatrix.multiplyBy(frustum);
        // renderMatrix keeps the pose-by-frustum result before scaling, for the light sprites
        // below.
        renderMatrix.set(combinedMatrix);
        // The scaleMatrix diagonal of 3276 is 3276/4096, about 0.8 in 12-bit fixed point, and it
        // shrinks only the body mesh.
        combinedMatrix.multiplyBy(scaleMatrix);

        renderer.camera.setBase(combinedMatrix);

        try {
            this.model.draw(renderer, 0, 0);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("eroare la desenare ").append(e).toString());
        }

        renderer.camera.setBase(renderMatrix);

        // Slot values 0 and 1 add to the canvas shift on every draw call.
        MainCanvas.shiftX += this.slots[0];
        MainCanvas.shiftY += this.slots[1];

        if (this.flags != 0) {
            if ((this.flags & 1) != 0) {
                // The counter grows on each front-light draw; with renderEnabled set, the lights
                // appear only while it is below 3.
                RaceScreen.renderMode++;
                if (!RaceScreen.renderEnabled || RaceScreen.renderEnabled && RaceScreen.renderMode < 3) {
                    frontLight.render(renderer, (float)this.lightPosA[3], (float)this.lightPosA[4], (float)this.lightPosA[5]);
                    frontLight.render(renderer, (float)this.lightPosA[0], (float)this.lightPosA[1], (float)this.lightPosA[2]);
                }
            }

            if ((this.flags & 2) != 0) {
                rearLight.render(renderer, (float)this.lightPosB[0], (float)this.lightPosB[4], (float)this.lightPosB[5]);
                rearLight.render(renderer, (float)this.lightPosB[3], (float)this.lightPosB[4], (float)this.lightPosB[5]);
            }
        }

        // Gives the camera back the pose taken from it at the start of draw.
        renderer.camera.setBase(worldMatrix);
    }

    static {
        scaleMatrix = new Matrix(3276, 0, 0, 0, 0, 3276, 0, 0, 0, 0, 3276, 0);
        initialized = false;
    }
}
