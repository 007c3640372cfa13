/*
 * Times out the latest network request once. schedule arms a one-shot Timer for a generation
 * number and listener; cancel with that generation, or flush, stops it; resume rearms it with the
 * full stored delay. When the delay passes, run checks that NetworkClient.sequence still equals
 * the generation, advances the sequence and reports result 408, with a "result" entry of "408", to
 * the listener. All state is static and changed under the class lock.
 */
package garletix;

import java.util.Timer;
import java.util.TimerTask;

public final class RequestScheduler extends TimerTask
{
    private static int generation;
    private static int delayMs;
    private static Timer timer;
    private static ResponseListener listener = null;

    public static synchronized void schedule(int timeout, int gen, ResponseListener sink)
    {
        try
        {
            if(timer != null)
            {
                // While a timer runs, a generation not newer than the armed one is ignored: armed
                // at 5, calls with 4 or 5 return at once.
                if(gen <= generation)
                    return;
                cancel(generation);
            }
            generation = gen;
            listener = sink;
            delayMs = timeout;
            long nowMs = System.currentTimeMillis();
            timer = new Timer();
            timer.schedule(new RequestScheduler(), delayMs);
        }
        catch (Exception ex) {}
    }

    public static synchronized boolean cancel(int gen)
    {
        if(listener == null)
            return false;
        if(gen != generation)
        {
            return false;
        } else
        {
            if(timer != null)
                timer.cancel();
            timer = null;
            listener = null;
            return true;
        }
    }

    /** Stops the clock of the pending request while the application is paused. */
    public static synchronized void flush()
    {
        if(timer != null)
            timer.cancel();
        timer = null;
    }

    /** Starts the pending request's time-out again, in full, when the application resumes. */
    public static synchronized void resume()
    {
        // Does nothing while a timer already runs or once cancel has cleared the listener.
        if(timer != null || listener == null)
            return;
        timer = new Timer();
        timer.schedule(new RequestScheduler(), delayMs);
    }

    public final void run()
    {
        ResponseListener sink;
        // The listener is read under the lock and called outside it.
        synchronized(RequestScheduler.class)
        {
            if(NetworkClient.sequence != generation || timer == null)
                return;
            timer.cancel();
            timer = null;
            NetworkClient.sequence++;
            sink = listener;
        }
        try
        {
            ParamMap params = new ParamMap();
            params.put("result", "408");
            sink.onResult(408, params);
        }
        catch(Exception ignore) { }
    }
}
