package engine;

public final class TickThread extends Thread {

	/**
	 * The screen to perform tick on
	 */
	public GameScreen screen;

	/**
	 * Value passed to the canvas on each tick
	 */
	int interval;

	/**
	 * How long to wait until the next tick
	 */
	int waitMillis;

	/**
	 * How much extra to wait
	 */
	int waitNanos;
	
	/**
	 * True when this tick was signalled
	 */
	boolean signalled;

	/**
	 * True when this thread is paused
	 */
	boolean paused;

	/**
	 * Owner of this thread
	 */
	GameCanvas owner;

	/**
	 * Thread shutdown
	 */
	boolean stopped;

	/**
	 * Creates a new ticker
	 *
	 * @param canvas The owing canvas
	 * @param screen The screen which is being updated
	 * @param interval The value passed to the canvas on each tick
	 * @param millis The millis to pause between each tick
	 * @param nanos The nanotime to pause between each tick
	 */
	TickThread(GameCanvas canvas, GameScreen screen, int interval, int millis, int nanos)
	{
		owner = canvas;
		this.screen = screen;

		this.interval = interval;
		waitMillis = millis;
		waitNanos = nanos;
		stopped = false;
		paused = true;
		this.start();
	}

	/**
	 * Shuts down the ticker.
	 */
	final synchronized void requestStop()
	{
		stopped = true;
		this.notify();
	}

	/**
	 * Pauses (suspends) the running thread.
	 */
	final synchronized void pause()
	{
		this.paused = true;
		this.signalled = true;
		this.notify();
	}

	/**
	 * Resumes a suspended thread.
	 */
	final synchronized void resumeTick()
	{
		this.paused = false;
		this.signalled = true;
		this.notify();
	}

	/**
	 * Runs this thread.
	 */
	public final void run()
	{
		while (!stopped)
		{
			try
			{
				synchronized (this)
				{
					signalled = false;
					if (paused)
						this.wait();
					else
						// Wait for the next thick
						this.wait(waitMillis, waitNanos);
				}
				// Ignore
				if (stopped || paused || signalled) continue;
				// Tick
				owner.onTick(screen, interval);
			}
			catch (InterruptedException ex)
			{
				owner.showError(null);
			}
		}
		// Remove this tick thread
		owner.removeTick(this);
	}
}
