/*
 * Reads the JAD or manifest settings into GameContext's statics, then shows and starts one game
 * canvas. destroyApp only stops that canvas's loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PuzzleMIDlet extends MIDlet {

	GameContext canvas;

	// ===========================================================
	// LIFECYCLE
	// ===========================================================

	protected void startApp() {
		// startApp runs again after a pause; only the first one starts the game.
		if (this.canvas != null) {
			return;
		}
		GameContext.midlet = this;
		GameContext.soundEnabled = this.isOn("Sound", true);
		GameContext.musicEnabled = this.isOn("Music", true);
		GameContext.vibrationEnabled = this.isOn("Vibration", true);
		GameContext.highScoreMode = (byte) (this.isOn("High-Scores", true) ? 1 : 0);
		GameContext.fastGameOver = this.isOn("Fast-Game-Over", false);
		GameContext.demoMode = this.isOn("Demo", false);
		String difficulty = this.getAppProperty("Difficulty");

		// With no Difficulty property the game starts at 0. Otherwise the trimmed value is the
		// starting level, so Difficulty 5 starts at level 5.
		this.canvas = new GameContext((difficulty == null) ? 0 : Byte.parseByte(difficulty.trim()));
		Display.getDisplay(this).setCurrent(this.canvas);
		// The static settings are all written before the canvas starts, so its thread sees them
		// from the first frame.
		this.canvas.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		this.canvas.stop();
	}

	// ===========================================================
	// SETTINGS
	// ===========================================================

	// An on/off setting of the JAD or manifest
	private boolean isOn(String name, boolean byDefault) {
		String value = this.getAppProperty(name);
		// Only the exact text on, after trimming, turns a set value on. Any other value, such as
		// yes or ON, turns it off.
		return (value == null) ? byDefault : value.trim().equals("on");
	}

}
