package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * A WAV sound of a page. Each play makes a new MMAPI Player from the file's bytes (a Player
 * may close itself once it has played); where the device has no audio the sound is silent.
 */
public final class SoundEffect {
	private byte[] data;
	private Player player;

	public SoundEffect(String path) {
		InputStream in = Application.getResourceAsStream(path);
		// A missing resource leaves data null, so play does nothing.
		if (in != null) data = ResourcePathBuilder.readAll(in);
	}

	public final synchronized void play() {
		if (!SoundPlayer.enabled || data == null) return;
		// Stops the previous play, so each effect has at most one Player open.
		stop();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
			player.start();
		}
		catch (Exception e) {
			// no audio here: this sound stays silent and the game goes on
			stop();
			// With the data dropped, later plays do not try again.
			data = null;
		}
	}

	public final synchronized void stop() {
		if (player == null) return;
		try {
			player.stop();
		}
		catch (MediaException e) {
			// closed all the same
		}
		// Closed even when stop failed.
		player.close();
		player = null;
	}
}
