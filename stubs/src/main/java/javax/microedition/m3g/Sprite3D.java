// Stand-in for JSR 184 (javax.microedition.m3g), which the phone host lacks: only what part 001 calls.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    private final boolean scaled;
    private final Image2D image;
    private final Appearance appearance;
    private int cropX, cropY, cropWidth, cropHeight;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
        cropWidth = image.getWidth();
        cropHeight = image.getHeight();
    }

    /**
     * Takes any size; JSR 184 throws IllegalArgumentException above the maximum crop dimension.
     */
    public void setCrop(int x, int y, int width, int height) {
        cropX = x;
        cropY = y;
        cropWidth = width;
        cropHeight = height;
    }
}
