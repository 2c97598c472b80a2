package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** Wrapper around MIDP media players for the game sounds. */
public final class SoundManager
implements PlayerListener
{
	// MIME Types

	private static final String[] MIME_TYPES =
	{
		"audio/amr", "audio/mpeg", "audio/vnd.qcelp", "audio/midi",
	};

	// Fields

	public boolean enabled = false;

	private Pose loader;
	/**
	 * Only one sound plays at a time. playSound refuses while this is set, and playerUpdate or
	 * stopSound clear it.
	 */
	private int playingIndex = -1;
	private int[] volumes;
	private int holdCount = 0;
	/**
	 * Index-aligned with SoundTable.resourceIds; a null entry means the sound is not loaded.
	 */
	private Player[] players;

	// Lifecycle

	/**
	 * Constructs a new Sound Manager.
	 *
	 * @param loader resource loader
	 */
	public SoundManager(Pose loader)
	{
		this.loader = loader;

		int length = SoundTable.resourceIds.length;
		volumes = new int[length];
		players = new Player[length];
	}

	// Audio Loading

	/** Informs sound manager when playback completes */
	public final synchronized void playerUpdate(Player player, String event, Object value)
	{
		// Any player's end or stop clears the slot, which is what lets the next playSound through.
		if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED))
			playingIndex = -1;
	}

	/*
	 * Loads a sound Player from audio data.
	 *
	 * @param index sound id to load
	 * @param mime unused
	 * @param volume
	 */
	public final boolean loadPlayer(int index, int mime, int volume)
	{
		// don't reload loaded sounds.
		if (index < 0 || index >= players.length || players[index] != null)
			return true;

		// Out-of-range and already-loaded indexes returned true above, so true does not mean a
		// player exists.
		InputStream stream = null;
		try {
			short sound = SoundTable.resourceIds[index];
			// formats[index] must be 0..3 to index MIME_TYPES.
			int format = SoundTable.formats[index];
			String mimeType = MIME_TYPES[format];
		
			stream = loader.openStream(sound);
			players[index] = Manager.createPlayer(stream, mimeType);
			players[index].addPlayerListener(this);
			try {Thread.currentThread().sleep(5L);} catch (InterruptedException ex) {}
			players[index].realize();
			// playSound does not apply this stored volume; it always sets level 50.
			volumes[index] = volume;
			System.gc();
			return true;
		}
		catch (Exception ex) {
			// The stream is closed directly only when no player was created. The slot is left null
			// so a later call can retry.
			if (players[index] != null)
				players[index].close();
			else if (stream != null)
				try {stream.close();} catch (Exception e) {}
			players[index] = null;
			return false;
		}
	}

	/**
	 * Unloads a sound Player.
	 *
	 * @param index sound id to unload
	 */
	public final void unloadPlayer(int index)
	{
		// ignore unloaded sounds
		if (index < 0 || index >= players.length || players[index] == null)
			return;

		// Stopped first so playingIndex is cleared before the player is released.
		stopSound(index);
		players[index].deallocate();
		players[index].removePlayerListener(this);
		players[index].close();
		players[index] = null;
		System.gc();
	}

	/*
	 * Plays a sound from the start.
	 *
	 * @param index sound id to play
	 */
	public final synchronized void playSound(int index)
	{
		if (index == 2) // sound 2 is never played
			return;

		// ignore requests while sound-system is held
		if (holdCount > 0)
			return;
		
		// ignore disabled and unloaded sounds
		if (!enabled || index < 0 || index >= players.length || players[index] == null)
			return;
		
		// do not interrupt current sound
		if (playingIndex != -1)
			return;

		try {
			// Claimed before starting so a failure below can release it. Stop plus setMediaTime(0)
			// restarts from the beginning; if seeking fails, playback resumes from the current
			// position.
			playingIndex = index;
			players[index].stop();
			try {
				players[index].setMediaTime(0);
			}
			catch (MediaException ex) {}
			VolumeControl volume;
			if ((volume = (VolumeControl) players[index].getControl("VolumeControl")) != null)
			{
				volume.setLevel(50);
			}
			players[index].start();
		}
		catch (Throwable ex) {
			playingIndex = -1;
		}
	}

	/*
	 * Stops a sound.
	 *
	 * @param index sound id to stop
	 */
	public final synchronized void stopSound(int index)
	{
		// ignore unloaded sounds
		if (index < 0 || index >= players.length || players[index] == null)
			return;

		try {
			players[index].stop();
		}
		catch (Throwable ex) {}

		if (index == playingIndex)
			playingIndex = -1;
	}

	/*
	 * Decrements the hold count.
	 *
	 * @param count
	 */
	public final void releaseHold(int count)
	{
		// Only lowers a positive count. A count larger than holdCount leaves it negative, which
		// playSound treats as not held.
		if (holdCount > 0)
			holdCount -= count;
	}

	/** Resets the sound system. */
	public final synchronized void reset()
	{
		stopAll();
	}

	/** Stops all sound playback. */
	public final synchronized void stopAll()
	{
		for (int i=0;i < players.length;i++)
			stopSound(i);
		// Cleared even when no player was loaded.
		playingIndex = -1;
	}

	/** Returns true if the specified sound index is playing. */
	public final boolean isPlaying(int index)
	{
		// ignore unloaded sounds
		if (index < 0 || index >= players.length || players[index] == null)
			return false;

		// Reads the player's own state, so this can differ from playingIndex.
		if (players[index].getState() == Player.STARTED)
			return true;
		else
			return false;
	}

	/*
	 * Enables or disables sound; disabling stops all playback.
	 *
	 * @param value
	 */
	public final void setEnabled(boolean value)
	{
		enabled = value;
		if (!enabled)
			stopAll();
	}
}
