package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Game engine MIDlet
 */

public abstract class AppMIDlet extends MIDlet implements Runnable
{

	/**
	 * Pointer to this canvas
	 */
	private GameCanvas canvas;

	// True when a shutdown has been requested (changed in destroyApp())
	private boolean destroyRequested;
	
	// True when the destroy sequence has been completed
	private boolean destroyFinished;

	// Incremented by startApp() and decremented by pauseApp()
	private int activeCount;

	/**
	 * Create a new canvas with an initial screen to display.
	 * The screen is also initialized (using init) on this canvas.
	 */
	public AppMIDlet(final GameScreen screen)
	{
		System.gc();
		activeCount = 0;
		destroyRequested = false;
		destroyFinished = false;

		// Create the canvas
		this.canvas = new GameCanvas(this, screen);
		// Show it once: setting it again on each resume hides it first
		Display.getDisplay(this).setCurrent(canvas);
		// Start handling all lifecycle changes in a new thread
		new Thread(this).start();
	}

	/**
	 * Signals the run thread that the application is
	 * ready to be destroyed (everything has been saved/cleaned up).
	 */
	public final synchronized void signalDestroy()
	{
		destroyRequested = true;
		destroyFinished = true;
		this.notify();
	}

	/**
	 * From MIDlet - cleans up the application.
	 * @param conditional if true the app must be destroyed, false if the app can deny the request
	 */
	public final void destroyApp(boolean conditional)
	{
		// Ignore conditional
		destroyRequested = true;
		canvas.shutdown();
		synchronized (this)
		{
			this.notify();
		}
	}

	/**
	 * From MIDlet - stops the application.
	 * This method may be called multiple times even if it hasn't been started again.
	 */
	public final synchronized void pauseApp()
	{
		activeCount--;
		this.notify();
	}

	/**
	 * From MIDlet - runs the application in a new thread.
	 * Pauses and resumes the canvas as requested by pauseApp and startApp.
	 */
	public final void run()
	{
		while (!destroyRequested)
		{
			// Keep running until the end
			synchronized (this)
			{
				if (activeCount == 0 && !destroyRequested)
					try
					{
						this.wait();
					}
					catch (InterruptedException ex)
					{
						// Ignore
					}
			}
			// Activate / deactivate as often as requested
			if (destroyRequested) continue;
			int step;
			synchronized (this)
			{
				step = (activeCount < 0) ? 1 : ((activeCount > 0) ? -1 : 0);
				activeCount += step;
			}
			if (step > 0)
			{
				// Pause
				canvas.pauseGame();
			}
			else if (step < 0)
			{
				// Resume
				canvas.resumeGame();
			}
		}
		// Wait until the actual destroy
		synchronized (this)
		{
			while (!destroyFinished)
			{
				try
				{
					this.wait();
				}
				catch (InterruptedException ex)
				{
					// Ignore
				}
			}
		}
		// Ok, now notify the app that it may exit
		notifyDestroyed();
	}

	/**
	 * From MIDlet - starts the application.
	 * This method may be called multiple times even if it hasn't been pause before.
	 */
	public final synchronized void startApp()
	{
		System.gc();
		// Start the canvas
		activeCount++;
		this.notify();
	}
}
