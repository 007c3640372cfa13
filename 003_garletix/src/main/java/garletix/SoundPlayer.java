/*
 * Wraps one MIDP Player per sound resource and keeps up to three loaded ones in a shared cache,
 * most recent at index 0. load creates and prefetches a player after emptying the last cache slot.
 * play starts it, stopping whichever sound was current, and release or stopAll close players and
 * take them out of the cache. The static playing field tracks the current sound. With delaySound
 * set, each state change is followed by polling the player for up to two seconds until it reaches
 * the next state.
 */
package garletix;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    static Object lock = new Object();

    /**
     * mimeIndex selects from this array; 1 gives audio/midi.
     */
    public static final String[] mimeTypes = {
        "audio/x-wav", "audio/midi", "audio/basic", "audio/mpeg", "audio/amr"};
    private Player player;
    private static SoundPlayer playing = null;
    private static SoundPlayer[] cache = new SoundPlayer[3];
    private boolean cached;
    /**
     * -1 leaves the player's own level untouched in load.
     */
    private int volume = -1;
    public static boolean delaySound = false;
    public static boolean throttleEnabled = false;
    int resourceId;
    int mimeIndex;
    private static long lastPlayTime;

    public SoundPlayer(int resId, int mimeType)
    {
        this.resourceId = resId;
        this.mimeIndex = mimeType;
        player = null;
    }

    public final void setVolume(int level)
    {
      volume = level;

    }

    /**
     * With processing true it waits until the player reaches state s, otherwise while it stays in
     * s. It busy-polls for at most 2000 ms and also stops if the clock goes backwards; errors end
     * the wait.
     */
    private void waitForState(int s, boolean processing)
    {
        try {
            long t = System.currentTimeMillis();
            for (;;) {
                if (processing) {
                    if (player.getState() == s) return;
                } else {
                    if (player.getState() != s) return;
                }
                long t2 = System.currentTimeMillis();
                if (t2 < t) {
                    break;
                }
                if ((t2 - t) > 2000L) {
                    break;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Closes the entry in the last cache slot, so load always finds a free slot after calling
     * this.
     */
    public static void stopOldest()
    {
        int index = cache.length - 1;
        if(cache[index] != null) {
            cache[index].release();
            cache[index] = null;
        }
    }

    public static void stopAll()
    {
        for (int i = 0; i < cache.length; i++) {
            if(cache[i] != null) {
                cache[i].release();
                cache[i] = null;
            }
        }
        System.gc();
    }

    public static boolean isAnyPlaying() {
				if(playing == null || playing.player == null || playing.player.getState() != Player.STARTED)
					return false;
        return true;
    }

    /**
     * Clears playing if it is this sound, closes the player, then removes this entry from the
     * cache by shifting later entries up one and nulling the last slot.
     */
    public final void release() {
        if(playing == this)
            playing = null;
        if(player != null) {
            closePlayer();
            player = null;
        }
        for (int i = 0; i < cache.length; i++) {
            if(cache[i] == this) {
                for (int j = i; j < cache.length - 1; j++) {
                    cache[j] = cache[j + 1];
                }
                cache[cache.length - 1] = null;
                break;
            }
        }
    }

    /**
     * Moves this entry toward index 0, shifting earlier entries back one, and stops early only at
     * an entry whose cached flag is set.
     */
    private void bumpToFront() {
        for (int i = 0; i < cache.length; i++) {
            if(cache[i] == this) {
                int j = i;
                while ((j > 0) && !cache[j].cached)
                    {
                    cache[j] = cache[j - 1];
                    j--;
                }
                cache[j] = this;
                break;
            }
        }
    }

    /**
     * With delaySound, the player is stepped down from STARTED to PREFETCHED to CLOSED, waiting at
     * each step; each step's errors are swallowed so the close still runs.
     */
    private void closePlayer() {
        if(delaySound)
        {
            try {
                if(player.getState() == Player.STARTED) {
                    player.stop();
                }
                waitForState(Player.STARTED, false);
            } catch(Exception ex) {

            }
            try {
                if(player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                waitForState(Player.PREFETCHED, false);
            } catch(Exception ex) {

            }
        }
        try {
            player.close();
            if(delaySound)
            {
                waitForState(Player.CLOSED, true);
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Returns true at once if already loaded. Volume is applied only when a level is set and the
     * player has a VolumeControl; if that reports -1, a second prefetch is tried before reading
     * again. Any failure closes the half-built player and returns false.
     */
    public final boolean load()
    {
        if (player != null)
        {
        	return true;
        }
        stopOldest();
        try
        {
            player = Manager.createPlayer(
                Resources.openStream(resourceId),
                mimeTypes[mimeIndex]);
            if(delaySound)
                player.realize();
            player.prefetch();
            if(delaySound)
                waitForState(Player.PREFETCHED, true);
            VolumeControl vc;
            if ((volume != -1) && ((vc = (VolumeControl)player.getControl("VolumeControl")) != null))
            {
              int i;
              if ((i = vc.getLevel()) == -1)
              {
                try
                {
                  player.prefetch();
                }
                catch (Exception ex)
                {
                }
                i = vc.getLevel();
              }
              if ((i != -1) && (i != volume))
              {
                vc.setLevel(volume);
              }
            }

        }
        catch (Exception ex)
        {
          if (player != null) {
            closePlayer();
            player = null;
          }
          return false;
        }
        for (int i = 0; i < cache.length; i++)
        {
          if (cache[i] == null)
          {
            cache[i] = this;
            bumpToFront();
            return true;
          }
        }
        return true;
    }

    public final boolean play()
    {
        long curTime;
        // The throttle uses the default timer: after a play at 5000, calls up to 5999 are skipped,
        // and a reading below the last one always plays.
        if (throttleEnabled) {
            curTime = GameUtil.timerValues[GameScreen.TIMER_DEFAULT];
            if((lastPlayTime < curTime) && (curTime - lastPlayTime) < 1000) return false;
            lastPlayTime = curTime;
        }
        synchronized(lock) {
            try {
                // Replaying the current sound only restarts its loaded player.
                if(playing == this && player != null) {
                    bumpToFront();
                    player.start();
                } else {
                    // The previous sound is stopped, not released, so it stays cached.
                    stopCurrent();
                    playing = this;
                    if (!load()) return false;
                    try {
                        player.start();
                    } catch(Exception ex) {
                        release();
                        return false;
                    }
                    bumpToFront();
                }
            } catch(Exception ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops the current sound but keeps its player loaded and cached.
     */
    public static void stopCurrent()
    {
        if (playing != null) {
            playing.stop();
            playing = null;
        }
    }


    public final void stop()
    {
        try {
            if(player != null && player.getState() == Player.STARTED) {
                player.stop();

                if(delaySound)
                {
                    waitForState(Player.STARTED, false);
                }
            }
        } catch(Exception ex) {

        }
    }
}
