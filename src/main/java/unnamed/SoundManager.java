/*
 * Keeps up to three sound clips as in-memory streams and plays them through MIDP media players,
 * all with the one MIME type chosen by mimeIndex. playSound stops the running sound, prepares a
 * player for the requested slot and starts it with a loop count. After a successful start
 * preparedPlayer and playingPlayer refer to the same player. Stopping only drops playingPlayer, so
 * replaying the same slot reuses the prefetched player. Nothing plays while sound is disabled.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{

    private static boolean enabled;
    private static Player preparedPlayer;
    private static Player playingPlayer;
    public static int currentIndex;
    public static int previousIndex;
    public static String[] mimeTypes = {"audio/x-tone-seq","audio/x-wav","audio/midi"};
    public static byte mimeIndex = 2;

    public final static void stopCurrentPlayer()
    {
        if (playingPlayer != null)
        {
            // previousIndex ends as currentIndex, or -1 when currentIndex is negative.
            previousIndex = -1;
            if (currentIndex > -1)
            {
                previousIndex = currentIndex;
            }
            try
            {
                playingPlayer.stop();
                playingPlayer.realize();

                playingPlayer = null;
            }
            catch (Exception e)
            {
                // The reference is dropped on failure too, so a broken player is not stopped again
                // on the next call.
                playingPlayer = null;
                System.out.println("soundStopCurrentPlayer()");
            }
        }
    }

    public static ByteArrayInputStream[] soundData = new ByteArrayInputStream[3];

    public final static boolean isEnabled()
    {
        return enabled;
    }

    public final static void setEnabled(boolean enable)
    {
        enabled = enable;
        if (!enabled)
        {
            stopCurrentPlayer();
        }
    }

    public final static int createSound(int slot, InputStream is, int size)
    {
        byte[] data = new byte[size];

        GameCanvas.readFully(is, data, 0, size);

        return storeSound(slot, data, 0, size);
    }

    private static int storeSound(int slot, byte[] data, int offset, int size)
    {
        String soundName = GamePlay.soundNames[slot];
        // Slots 3 and up return their slot number without storing anything.
        if (slot >= 3)
        {
            return slot;
        }
        try
        {
            // A private copy of the requested range backs the stream; any failure, such as a bad
            // offset or size, is logged and gives -1.
            byte[] copy = new byte[size];
            System.arraycopy(data, offset, copy, 0, size);
            SoundManager.soundData[slot] = new ByteArrayInputStream(copy);
            return slot;
        }
        catch (Exception e)
        {
            GameCanvas.logMessage(new StringBuffer().append("soundCreate() error: ").append(soundName).toString());
        }
        return -1;
    }

    private static void preparePlayer(int index)
    {
        try
        {
            // A prepared player for another slot is closed and replaced, while one for the same
            // slot is kept, so only the first play of a slot creates and prefetches a player.
            if (preparedPlayer != null && currentIndex != index)
            {
                preparedPlayer.stop();
                preparedPlayer.close();

                preparedPlayer = null;
            }
            currentIndex = index;
            if (preparedPlayer == null)
            {
                // The stream is rewound to its start, since an earlier player may have read it.
                soundData[index].reset();
                preparedPlayer = Manager.createPlayer(soundData[index], mimeTypes[mimeIndex]);
                preparedPlayer.prefetch();
            }
        }
        catch (Exception e)
        {
        }
    }

    public final static void playSound(int index, int loopCount)
    {
        // Slots outside 0-2 and a disabled manager play nothing.
        if (index < 0 || !enabled || index >= 3)
        {
            return;
        }

        System.out.println();

        stopCurrentPlayer();
        preparePlayer(index);
        if (preparedPlayer == null)
        {
            return;
        }
        Player player = preparedPlayer;
        try
        {
            // A count of -1 loops forever; if the count is rejected the sound is not played.
            player.setLoopCount(loopCount);
        }
        catch (Exception e)
        {
            return;
        }
        try
        {
            player.start();
            // playingPlayer is set only after start succeeds, so stopCurrentPlayer never touches a
            // player that failed to start.
            playingPlayer = player;
        }
        catch (Exception e)
        {
            GameCanvas.logMessage(new StringBuffer().append(" Sounds :soundPlay() error").toString());
        }
    }

    /**
     * Index 0 must also be the current index; other indices report whether any prepared player is
     * running. A missing player ends in the catch and reports false.
     */
    public static boolean isPlaying(int index)
    {
        boolean playing;
        try
        {
            if (index == 0)
            {
                if (index == currentIndex && preparedPlayer.getState() == Player.STARTED)
                {
                    playing = true;
                }
                else
                {
                    playing = false;
                }
            }
            else if (preparedPlayer.getState() == Player.STARTED)
            {
                playing = true;
            }
            else
            {
                playing = false;
            }
        }
        catch (Exception e)
        {
            playing = false;
        }
        return playing;
    }
}
