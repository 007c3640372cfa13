import engine.GameCanvas;
import engine.GameScreen;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** this is the first screen - just displays the splash image, for a specified duration, and progresses to the
 	menu screen */
public final class SplashScreen implements GameScreen
{
	private GameCanvas display;
	// the screen elements
	private Image splashImage;
	private int bkColour;
	private long startTime, splashDuration;
	private boolean widthFromScreen, heightFromScreen;
	// becomes true when the screen has first been drawn
	private boolean drawn=false;
	// the config file's lines
	private Vector config;

	public final void init(GameCanvas display) throws IOException
	{
		this.display=display;
		splashImage=Image.createImage("/splash.png");

		display.scheduleTick(this,1,50);
		startTime=System.currentTimeMillis();

		config=ThemeLoader.readLines("/config.txt");
		String value;

		// "*" means the size is taken from the screen when drawing
		if (!(widthFromScreen = (value=ThemeLoader.findValue("width",config)).equals("*")))
			display.width=Integer.parseInt(value);
		if (!(heightFromScreen = (value=ThemeLoader.findValue("height",config)).equals("*")))
			display.height=Integer.parseInt(value);

		bkColour=ThemeLoader.parseHexColour(ThemeLoader.findValue("bkColour",config));
		splashDuration=Long.parseLong(ThemeLoader.findValue("splashDuration",config));
	}

	public final void activate() {}

	public final void paint(Graphics g)
	{
		if (widthFromScreen) display.width=display.getWidth();
		if (heightFromScreen) display.height=display.getHeight();
		g.setColor(bkColour);
		g.fillRect(0,0,display.width,display.height);

		g.drawImage(splashImage,display.width/2,display.height/2,Graphics.VCENTER|Graphics.HCENTER);
		drawn=true;
	}

	public final void pause() {}

	public final boolean update()
	{
		// call to update() comes after paint(). So if the splash has
		//  been drawn, and it has been shown long enough, this triggers.
		if (drawn && System.currentTimeMillis()-startTime>splashDuration)
		{
			if (widthFromScreen) display.width=display.getWidth();
			if (heightFromScreen) display.height=display.getHeight();
			splashImage=null;
			System.gc();
			try
			{
				// move on to menu screen
				display.setScreen(new MenuScreen(display,new ThemeLoader(display,config,bkColour),config));
			}
			catch(IOException e) { throw new RuntimeException("Unable to load assets"); }
		}
		return true;
	}

	public final boolean onKey(int code) { return false; }
}
