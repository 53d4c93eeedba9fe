import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// Plays the game's sounds through MMAPI. The sounds are WAV files kept in the packs as stream
// entries (type 7); each play gets a new player. Without an audio device creating or starting a
// player fails, and the game goes on silently.
public final class SoundPlayer
{
	// True while the sound is on.
	public static boolean active = false;
	// The loaded sounds and their resource ids.
	private static int[] ids;
	private static DataBuffer[] sounds;
	// The player of the sound playing now, or null.
	private static Player player;
	// The looping track that plays, or that starts when the sound is switched on; -1 for none.
	private static int loopId = -1;

	// Loads the sounds with the given resource ids from the packs.
	public static synchronized void loadSounds(int[] soundIds)
	{
		ids = soundIds;
		sounds = new DataBuffer[soundIds.length];
		for (int i = 0; i < soundIds.length; i++)
		{
			sounds[i] = (DataBuffer)ImageCache.loadEntry((short)soundIds[i], 7).data;
		}
	}

	// Plays a sound instead of the one playing; a looped one is also remembered as the track.
	public static synchronized void play(short id, boolean loop)
	{
		// The track asked for is already playing.
		if (loop && id == loopId && player != null)
		{
			return;
		}
		close();
		loopId = loop ? id : -1;
		if (active)
		{
			start(id, loop);
		}
	}

	// Stops the sound playing and forgets the track.
	public static synchronized void stop()
	{
		close();
		loopId = -1;
	}

	// Sound off: what plays stops; the track is kept for resume.
	public static synchronized void pause()
	{
		active = false;
		close();
	}

	// Sound on: the track, if there is one, starts again.
	public static synchronized void resume()
	{
		active = true;
		if (loopId != -1 && player == null)
		{
			start(loopId, true);
		}
	}

	private static void start(int id, boolean loop)
	{
		for (int i = 0; ids != null && i < ids.length; i++)
		{
			if (ids[i] == id)
			{
				try
				{
					player = Manager.createPlayer(sounds[i].toStream(), "audio/x-wav");
					if (loop)
					{
						player.setLoopCount(-1);
					}
					player.start();
				}
				catch (MediaException e)
				{
					close();
				}
				catch (IOException e)
				{
					close();
				}
				// MicroEmulator reports a missing audio line this way (javax.sound's AudioSystem.getLine).
				catch (IllegalArgumentException e)
				{
					close();
				}
				return;
			}
		}
	}

	private static void close()
	{
		if (player != null)
		{
			player.close();
			player = null;
		}
	}
}
