/*
 * Keeps at most one MIDI player. play closes the previous player before it makes the next, and
 * stop releases it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {

	// ===========================================================
	// FIELDS
	// ===========================================================

	// The player of the last sound asked for, and that sound's resource
	Player player;
	String sound;

	// ===========================================================
	// PLAYBACK
	// ===========================================================

	/**
	 * Plays a MIDI resource once (loops 0) or until stopped (loops -1). The same sound still
	 * playing is left alone, since the game-over music is asked for every frame; any other sound
	 * replaces it.
	 */
	public void play(String sound, int loops) {
		// A sound that has ended is no longer STARTED, so asking for it again makes a new player.
		if (this.player != null && sound.equals(this.sound) && this.player.getState() == Player.STARTED) {
			return;
		}
		this.stop();
		try {
			this.player = Manager.createPlayer(getClass().getResourceAsStream(sound), "audio/midi");
			this.sound = sound;
			// setLoopCount counts total plays, so loops 0 becomes one play, and -1 stays -1, which
			// MMAPI takes as endless.
			this.player.setLoopCount((loops < 0) ? -1 : loops + 1);
			this.player.start();
		} catch (Exception e) {
			// A phone that cannot play stays silent, and the game goes on.
			this.player = null;
		}
	}

	public void stop() {
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
	}

}
