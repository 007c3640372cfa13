// Stand-in for JSR 184 (javax.microedition.m3g), which the phone host lacks: only what part 001 calls.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/** Keeps the format, the image and its size. */
public class Image2D extends Object3D {
    public static final int RGBA = 100;
    private final int format, width, height;
    private final Object image;

    public Image2D(int format, Object image) {
        if (!(image instanceof Image)) {
            throw new IllegalArgumentException("image");
        }
        this.format = format;
        this.image = image;
        this.width = ((Image) image).getWidth();
        this.height = ((Image) image).getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
