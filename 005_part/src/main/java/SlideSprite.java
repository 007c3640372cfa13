/*
 * Draws a nine-frame slide animation from one strip image, picking the frame by how much of a set
 * duration has elapsed since startTime.
 */
import javax.microedition.lcdui.Graphics;

public final class SlideSprite extends Renderable
{

    boolean active;
    int step;
    long startTime;
    long lastTime;
    long duration;
    public int posX;
    public int posY;
    public int stepWidth;
    public int height3;

    SlideSprite(int posX, int posY, int stepWidth, int height3, long duration)
    {
        this.posX = posX;
        this.posY = posY;
        this.stepWidth = stepWidth;
        this.height3 = height3;
        this.duration = duration;
        active = false;
        step = 0;
        lastTime = 0L;
    }

    final void updateStep()
    {
        lastTime = System.currentTimeMillis();
        // Counts down from 8 to 0 with rounding. With a duration of 800, an elapsed 0 gives 8, an
        // elapsed 400 gives (3200+50)/800 = 4, and anything past the duration is clamped to 0.
        step = 8 - (int)(((lastTime - startTime) * 8L + duration / 16L) / duration);
        if(step < 0)
            step = 0;
    }

    final boolean isFinished()
    {
        // Reads lastTime, so it reflects only the most recent updateStep call.
        return lastTime - startTime > duration;
    }

    public final void draw(Graphics g)
    {
        if(!active)
        {
            return;
        } else
        {
            int srcX = (8 - step) * stepWidth;
            GameMain.drawFrame(g, GameMain.getImage(13), srcX, 0, stepWidth, height3, posX, posY);
            return;
        }
    }

}
