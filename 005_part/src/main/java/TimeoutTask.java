import java.util.Timer;
import java.util.TimerTask;

public final class TimeoutTask extends TimerTask
{
    private static int generation;
    private static int delayMs;
    private static Timer timer;
    private static EventSink listener = null;

    public static synchronized void schedule(int timeout, int gen, EventSink sink)
    {
        try
        {
            if(timer != null)
            {
                if(gen <= generation)
                    return;
                cancel(generation);
            }
            generation = gen;
            listener = sink;
            delayMs = timeout;
            long nowMs = System.currentTimeMillis();
            timer = new Timer();
            timer.schedule(new TimeoutTask(), delayMs);
        }
        catch (Exception ex) {}
    }

    public static synchronized boolean cancel(int gen)
    {
        if(timer == null)
            return false;
        if(gen != generation)
        {
            return false;
        } else
        {
            timer.cancel();
            timer = null;
            listener = null;
            return true;
        }
    }

    public final void run()
    {
        synchronized(this)
        {
            if(RequestDispatcher.sequence != generation || timer == null)
                return;
            timer.cancel();
            timer = null;
            RequestDispatcher.sequence++;
        }
        try
        {
            DataMap params = new DataMap();
            params.put("result", "408");
            listener.onEventAt(408, params);
        }
        catch(Exception ignore) { }
    }
}
