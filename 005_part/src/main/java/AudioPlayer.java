/*
 * Plays sound resources through MIDP Player objects and keeps up to three prefetched players in a
 * static array, so a repeated sound can restart without being loaded again. A call to play checks
 * the mute flag for the media type and a one-second throttle shared by all instances. It then
 * takes a shared lock and either restarts the current player, or stops the current one, builds a
 * new player (first evicting whatever sits in the last array slot) and starts it. The static
 * current and playerStack fields are shared by every instance. Stopping a player leaves it cached,
 * while release closes it and removes it from the array.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer
{
    /**
     * Only doPlay synchronizes on this, so play requests from different threads run one at a time.
     */
    static Object lock = new Object();
    /**
     * Indexed by mediaType; index 1 is MIDI, and doPlay treats that type as music for muting.
     */
    public static final String[] MIME_TYPES = {
       
		"audio/x-wav", "audio/midi", "audio/basic", "audio/mpeg", "audio/amr"
    };
    private Player player;
    private static AudioPlayer current = null;
    /**
     * Cache of live players; createPlayer and moveToFront keep the newest toward index 0, and the
     * last slot is evicted first.
     */
    private static AudioPlayer playerStack[] = new AudioPlayer[3];
    private boolean looping;
    /**
     * -1 means the device volume is left unchanged when the player is built.
     */
    private int volume;
    /**
     * When false, realize and every busy-wait on a player state change are skipped, and closing
     * skips stop and deallocate.
     */
    public static boolean enabled = true;
    int resourceIndex;
    int mediaType;
    /**
     * Shared by every instance, so the one-second throttle applies across all sounds together.
     */
    static long lastPlayTime = 0L;
    static boolean musicMuted;
    static boolean soundMuted;

    public AudioPlayer(int resourceIndex, int mediaType)
    {
        volume = -1;
        this.resourceIndex = resourceIndex;
        this.mediaType = mediaType;
        player = null;
    }

    public static void muteMusic()
    {
        musicMuted = true;
        stopCurrent();
    }

    public static void unmuteMusic()
    {
        musicMuted = false;
    }

    public static void muteSound()
    {
        soundMuted = true;
    }

    public static void unmuteSound()
    {
        soundMuted = false;
    }

    /**
     * Frees the last slot so createPlayer always finds a null entry; release shifts the array, and
     * the slot is then cleared again.
     */
    private static void releaseOldest()
    {
        int oldest = playerStack.length - 1;
        if(playerStack[oldest] != null)
        {
            playerStack[oldest].release();
            playerStack[oldest] = null;
        }
    }

    private void release()
    {
        if(current == this)
            current = null;
        if(player != null)
        {
            closePlayer();
            player = null;
        }
        // Removes this entry by shifting later entries one slot forward, so non-null entries stay
        // packed at the low end.
        for(int i = 0; i < playerStack.length; i++)
        {
            if(playerStack[i] != this)
                continue;
            for(int j = i; j < playerStack.length - 1; j++)
                playerStack[j] = playerStack[j + 1];

            playerStack[playerStack.length - 1] = null;
            break;
        }

    }

    private void moveToFront()
    {
        for(int i = 0; i < playerStack.length; i++)
            if(playerStack[i] == this)
            {
                int k;
                // Example: [A, B, this] with no looping entries becomes [this, A, B]; [X,
                // L(looping), this] stops at L's slot and becomes [X, this, L]. A looping player
                // does not move.
                for(k = i; k > 0 && !playerStack[k].looping; k--)
                    playerStack[k] = playerStack[k - 1];

                playerStack[k] = this;
                break;
            }

    }

    private void closePlayer()
    {
        // Each step swallows its own exceptions, so close is still attempted when stop or
        // deallocate fails.
        if(enabled)
        {
            try
            {
                if(player.getState() == Player.STARTED)
                    player.stop();
                while(player.getState() == Player.STARTED);
            }
            catch(Exception ignore) { }
            try
            {
                if(player.getState() == Player.PREFETCHED)
                    player.deallocate();
                while(player.getState() == Player.PREFETCHED);
            }
            catch(Exception ignore) { }
        }
        try
        {
            player.close();
            if(enabled)
            {
                while(player.getState() != Player.CLOSED);
            }
        }
        catch(Exception ignore) { }
    }

    private boolean createPlayer()
    {
        if(player == null)
        {
            // Eviction happens before creation, so a failed build still costs the cached player in
            // the last slot.
            releaseOldest();
            VolumeControl volctl;
            try
            {
                player = Manager.createPlayer(openResource(resourceIndex), MIME_TYPES[mediaType]);
                if(enabled)
                    player.realize();
                player.prefetch();
                if(enabled)
                    while(player.getState() != Player.PREFETCHED);
                if(volume != -1 && (volctl = (VolumeControl)player.getControl("VolumeControl")) != null)
                {
                    int currentVol = volctl.getLevel();
                    // A level of -1 means it is not yet known; the code prefetches again and reads
                    // it once more before deciding whether to set it.
                    if(currentVol == -1)
                    {
                        try
                        {
                            player.prefetch();
                        }
                        catch(Exception ignore) { }
                        currentVol = volctl.getLevel();
                    }
                    if(currentVol != -1 && currentVol != volume)
                        volctl.setLevel(volume);
                }
            }
            catch(Exception exception)
            {
                // A player that failed partway is closed and cleared, so the next call tries a
                // fresh build.
                if(player != null)
                {
                	closePlayer();
                    player = null;
                }
                return false;
            }
            for(int k = 0; k < playerStack.length; k++)
                if(playerStack[k] == null)
                {
                    playerStack[k] = this;
                    moveToFront();
                    return true;
                }

            return true;
        } else
        {
            return true;
        }
    }

    private static InputStream openResource(int index)
    {
        String path = GameMain.soundPaths[index];
        try
        {
            // Class.getResourceAsStream on String's class resolves a name without a leading slash
            // relative to that class's package.
            return path.getClass().getResourceAsStream(path);
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public final boolean play()
    {
        return doPlay();
    }

    private boolean doPlay()
    {
        boolean muted;
        if(mediaType == 1)
            muted = musicMuted;
        else
            muted = soundMuted;
        if(muted)
            return false;
        long nowMs;
        // Example: after a play accepted at t=5000, a request at 5800 returns false and one at
        // 6000 passes. Muted requests return earlier and do not reset the timer.
        if((nowMs = System.currentTimeMillis()) - lastPlayTime < 1000L)
            return false;
        lastPlayTime = nowMs;
        synchronized(lock)
        {
            try
            {
                // Reuses the cached player without stopping it or building a new one.
                if(current == this && player != null)
                {
                    moveToFront();
                    player.start();
                    return true;
                }
                stopActive();
                // Set before creation, so current points at this even if createPlayer then fails
                // with player left null.
                current = this;
                if(!createPlayer())
                {
                    return false;
                }
                try
                {
                    player.start();
                }
                catch(Exception exception)
                {
                    // A player that cannot start is closed and removed from the cache instead of
                    // staying there.
                    release();
                    return false;
                }
                moveToFront();
            }
            catch(Exception ignore)
            {
                return false;
            }
            return true;
        }
    }

    public static void stopCurrent()
    {
        stopActive();
    }

    /**
     * Stops without releasing, so the player stays cached and can be restarted.
     */
    private static void stopActive()
    {
        if(current != null)
        {
        	current.stopPlayer();
            current = null;
        }
    }

    private void stopPlayer()
    {
        try
        {
            if(player != null)
            {
                if(player.getState() == Player.STARTED)
                {
                    player.stop();
                    if(enabled)
                        while(player.getState() == Player.STARTED);
                }
            }
        }
        catch(Exception ignore) { }
    }

}
