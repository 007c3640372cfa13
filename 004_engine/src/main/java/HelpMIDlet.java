/*
 * Entry point whose constructor hands a new SplashScreen to its AppMIDlet base class.
 */
import engine.AppMIDlet;

public final class HelpMIDlet extends AppMIDlet
{
	public HelpMIDlet()
	{
		super(new SplashScreen());
	}
}
