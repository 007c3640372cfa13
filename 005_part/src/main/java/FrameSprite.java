/*
 * Draws one frame of a sprite, taken either as a cell of a sprite sheet or from an array of
 * separate images, and then draws an optional overlay renderable on top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite extends Renderable
{

    int columns;
    int frameIndex;
    int startFrame;
    int row;
    Image image;
    Image frames[];
    Renderable overlay;

    FrameSprite(int x, int y, int width, int height, Image image, int startFrame)
    {
        row = 0;
        overlay = null;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Counts whole cells across the sheet; a 100-pixel sheet with 24-pixel frames gives 4, and
        // the remaining pixels are ignored.
        columns = image.getWidth() / width;
        this.image = image;
        frames = null;
        frameIndex = 0;
        this.startFrame = startFrame;
    }

    FrameSprite(int x, int y, int width, int height, Image image, int startFrame, int row)
    {
        overlay = null;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        columns = image.getWidth() / width;
        this.image = image;
        frames = null;
        frameIndex = 0;
        this.startFrame = startFrame;
        this.row = row;
    }

    FrameSprite(int x, int y, int width, int height, Image images[], int startFrame)
    {
        row = 0;
        overlay = null;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        columns = images.length;
        image = null;
        // Copied into a new array, so later writes to the caller's array slots do not change the
        // frames.
        frames = new Image[columns];
        for(int index = 0; index < columns; index++)
            frames[index] = images[index];

        frameIndex = 0;
        this.startFrame = startFrame;
    }

    public final void draw(Graphics g)
    {
        // A negative frameIndex hides the sprite. Source x is (frameIndex + startFrame) * width,
        // so frame 2 with startFrame 1 and width 16 starts at x 48.
        if(image != null && frameIndex >= 0)
            GameMain.drawFrame(g, image, (frameIndex + startFrame) * width, row * height, width, height, x, y);
        else
        if(frames != null && frameIndex >= 0 && frames[frameIndex] != null)
            g.drawImage(frames[frameIndex], x, y, 20);
        if(overlay != null)
            overlay.draw(g);
    }
}
