// Stand-in for JSR 184 (javax.microedition.m3g), which the phone host lacks: only what part 001 calls.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int WRAP_REPEAT = 241;
    private final Image2D image;
    private int wrapS = WRAP_REPEAT, wrapT = WRAP_REPEAT;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setWrapping(int wrapS, int wrapT) {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }
}
