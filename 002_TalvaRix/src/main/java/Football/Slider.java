/*
 * Drives a value that bounces between 0 and maxValue, moving by speed units on each process call.
 * Alongside it, sliderPos tracks the matching offset across width minus sliderSize, in fixed point
 * scaled by 128. show and hide set the flags that the caller checks, and getValue can report the
 * value mirrored.
 */
package Football;

public class Slider
{
    public int width;
    public int height;
    
    private int posX=0;
    private int posY=0;
        
    private int sliderPos;
    private int sliderSize;
    
    private int value;
    private int step;
    
    public int speed=1;
    
    private boolean forward=true;
    
    private int maxValue=99;
    
    private boolean isShown=false;
    public boolean isProcess=false;
    public boolean isInvertValue=false;
    private boolean isFill=false;
    
    public Slider(int w,int h, int s)
    {
        width  = w;
        height = h;
        
        sliderSize = s;
        
        sliderPos = 0;

        value = 0;
        // Fixed-point increment per unit of value. For example, width 100 and slider size 4 give
        // (96<<7)/99 = 124.
        step=(((width-sliderSize)<<7)/maxValue);
    }

    public void setPosition(int x,int y) {posX=x;posY=y;}

    public void setInvertValue(boolean b)
    {
        isInvertValue=b;
        if(b)value=maxValue;
    }
      
    public void setFill(boolean b)
    {
        isFill=b;
    }
    
    public void show() {isShown=true;isProcess=true;}
    
    public void hide() {isShown=false;isProcess=false;}
    
    public boolean isShown()
    {
        return isShown;
    }
    
    /**
     * Gives the step per process call when speed is above 1. Speed must not exceed the new
     * maximum, or maxValue/speed becomes zero and the division throws.
     */
    public void setMaxValue(int value) {maxValue=value;step=(((width-sliderSize)<<7)/(maxValue/speed));}
    
    public void process()
    {
        if(forward)
        {
            // Near each end, the value and position snap to the exact limit instead of adding
            // step, so rounding in step never builds up. With maxValue 99 and speed 1, the value
            // climbs to 98, and the next call jumps to 99 and turns around.
            if(value < (maxValue-speed))
            {
                value+=speed;
                sliderPos+=step;
            } else
            {
                forward=false;
                value=maxValue;
                sliderPos=(width-sliderSize)<<7;
            }
        } else
        {
            if(value > speed)
            {
                value-=speed;
                sliderPos-=step;
            } else
            {
                forward=true;
                value=0;
                sliderPos=0;
            }
        }
    }
    
    public int getValue()
    {
        if(isInvertValue)
        {
            return (maxValue-value);
        } else
        {
            return value;
        }
    }
}
