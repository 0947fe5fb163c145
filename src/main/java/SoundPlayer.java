import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
	/**
	 * Each entry of SOUND_TYPE_IDS selects one of these types, so the order must not change.
	 */
	private static final String[] MIME_TYPES = { "audio/amr", "audio/mpeg",
			"audio/vnd.qcelp", "audio/midi" };
	private boolean enabled = false;
	private ResourceLoader resources;
	private int currentIndex = -1;
	private int[] durations;
	private int fadeTime = 0;
	private Player[] players;

	public SoundPlayer(ResourceLoader resources) {
		this.resources = resources;
		int sz = SoundTables.SOUND_RESOURCE_IDS.length;
		this.durations = new int[sz];
		this.players = new Player[sz];
	}

	public void playerUpdate(Player player, String event, Object arg) {
		if (event.equals("endOfMedia")) {
			currentIndex = -1;
		}
	}

	public boolean preload(int index, int size, int duration) {
		// Returns true for an out-of-range index or an already loaded sound. Only a failed
		// creation returns false, and that leaves the slot empty so a later call can retry.
		if (index < 0 || index >= players.length || players[index] != null) {
			return true;
		}

		try {
			int s = SoundTables.SOUND_RESOURCE_IDS[index];
			int typeIdx = SoundTables.SOUND_TYPE_IDS[index];
			String mimeType = MIME_TYPES[typeIdx];
			InputStream in = resources.openResource(s);
			players[index] = Manager.createPlayer(in, mimeType);
			players[index].addPlayerListener(this);
			try { Thread.sleep(5); } catch (InterruptedException ignored) {}
			players[index].realize();
			durations[index] = duration;
			System.gc();
			return true;
		} catch (Exception ex) {
			if (players[index] != null) {
				players[index].close();
			}
			players[index] = null;
			return false;
		}
	}

	public void release(int index) {
		if (index < 0 || index >= players.length || players[index] == null) {
			return;
		}
		// Stops playback and clears currentIndex before freeing the player. The listener is
		// removed before close.
		stopPlayer(index);
		players[index].deallocate();
		players[index].removePlayerListener(this);
		players[index].close();
		players[index] = null;
		System.gc();
	}

	public synchronized void play(int index) {
		if (!enabled || index < 0 || index >= players.length || players[index] == null) {
			return;
		}
		// Only one sound plays at a time. A request is dropped until the end of media, stopPlayer,
		// or a failed start resets currentIndex to -1.
		if (currentIndex != -1) {
			return;
		}

		try {
			currentIndex = index;
			players[index].stop();
			players[index].prefetch();
			players[index].start();
		} catch (Throwable t) {
			currentIndex = -1;
		}
	}

	public void stopPlayer(int index) {
		if (index < 0 || index >= players.length || players[index] == null) {
			return;
		}
		if (players[index].getState() == Player.STARTED) {
			try { players[index].stop(); } catch (MediaException ignored) {}
		}
		if (index == currentIndex) {
			currentIndex = -1;
		}
	}

	public void reduceVolume(int amount) {
		// Stops decrementing once fadeTime is zero or below. A single call can still take it below
		// zero by less than the amount.
		if (fadeTime > 0) {
			fadeTime -= amount;
		}
	}

	public void clearAll() {}

	public void stopCurrent() {
		// With no current sound, the index is -1 and the bounds check makes this a no-op.
		stopPlayer(currentIndex);
		currentIndex = -1;
	}

	public boolean isPlaying(int index) {
		if (index < 0 || index >= players.length || players[index] == null) {
			return false;
		}
		return players[index].getState() == Player.STARTED;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// Disabling also stops whatever is playing, so no sound outlives the setting.
		if (!this.enabled) {
			stopCurrent();
		}
	}

	public boolean isEnabled() {
		return enabled;
	}
}
