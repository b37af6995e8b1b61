/*
 * Runs the game on a full-screen canvas. Its own thread loads the shared images once, builds a
 * PuzzleScreen and calls step about every 40 ms until running is cleared. Each step puts the frame
 * time in the static deltaTime and lets the screen update. A finished game records a best score,
 * frees the screen, and then either starts a new game or ends the MIDlet. Key events only set
 * static flags that the screen reads and clears, and the static layout set by the constructor is
 * shared by every class that draws.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameContext extends Canvas implements Runnable {

	// ===========================================================
	// CONSTANTS
	// ===========================================================

	// About 25 frames a second
	private static final int FRAME_MS = 40;

	// The updateLoading calls in one startLevel
	private static final int LOADING_STEPS = 7;

	// Soft key codes; MIDP gives them no constant.
	private static final int LEFT_SOFT_KEY = -6;
	private static final int RIGHT_SOFT_KEY = -7;

	// ===========================================================
	// PUBLIC FIELDS
	// ===========================================================

	public static MIDlet midlet;

	// Layout. The central 128x128 area holds the 96 px board and the 32 px bar on its right.
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static int boardX;
	public static int boardY;
	public static int boardWidth = 96;
	public static int boardHeight = 128;
	// Centre line of the flash and bonus banners, inside the board
	public static int bannerY;
	// Line of the hint text, in the open band above the player
	public static int hintY;

	// Milliseconds since the previous frame
	public static int deltaTime;

	// Between hideNotify and showNotify
	public static boolean hidden;

	// Keys: set here, cleared by PuzzleScreen when it consumes them. The Held ones last while the
	// key is down.
	public static boolean leftHeld;
	public static boolean rightHeld;
	public static boolean upPressed;
	public static boolean downPressed;
	public static boolean firePressed;
	public static boolean key2Pressed;
	public static boolean key8Pressed;
	public static boolean leftSoftPressed;
	public static boolean rightSoftPressed;
	public static boolean pausePressed;

	// Settings, from the JAD
	public static boolean soundEnabled;
	public static boolean musicEnabled;
	public static boolean vibrationEnabled;
	public static boolean fastGameOver;
	// 0 keeps no records
	public static byte highScoreMode;
	public static boolean demoMode;
	// Milliseconds of the demo game so far
	public static int demoTime;

	// The hint that a new game shows until the first key press
	public static boolean showHint;
	public static byte hintId;
	public static String[] hintLines;
	public static byte hintLineCount;

	public static SoundPlayer soundPlayer = new SoundPlayer();

	// ===========================================================
	// PRIVATE FIELDS
	// ===========================================================

	// The canvas that updateLoading repaints
	private static GameContext canvas;

	private byte difficulty;

	PuzzleScreen screen;

	// While true, paint shows the loading screen and not the half-built PuzzleScreen.
	private boolean loading = true;

	private int loadingStep;

	Thread thread;

	// Set by the MIDlet's thread, read by the loop's
	volatile boolean running;

	private long lastFrameTime;

	// ===========================================================
	// INIT & LIFECYCLE
	// ===========================================================

	public GameContext(byte difficulty) {
		this.difficulty = difficulty;
		// Full-screen mode is set before getWidth and getHeight are read, so the layout uses the
		// whole screen.
		this.setFullScreenMode(true);
		GameContext.canvas = this;

		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		// The 128x128 area is centred: on a 176x208 screen, centerX 88 and centerY 104 put the
		// board at (24, 40) and bannerY at 72.
		boardX = centerX - 64;
		boardY = centerY - 64;
		bannerY = centerY - 32;
		hintY = centerY;
	}

	public void start() {
		// running is set before the thread starts, so the loop does not exit at once.
		this.running = true;
		this.thread = new Thread(this);
		this.thread.start();
	}

	public void stop() {
		// This only clears the flag. The loop ends after the frame it is in, and the caller does
		// not wait for it.
		this.running = false;
	}

	// ===========================================================
	// THE LOOP
	// ===========================================================

	public void run() {
		// The statics that PuzzleScreen reads but never sets
		PuzzleScreen.backgroundImage = loadImage("background");
		PuzzleScreen.chainImage = loadImage("chain");
		PuzzleScreen.shapesImage = loadImage("shapes");
		PuzzleScreen.panelSheet = new SpriteSheet(loadImage("panel"));
		PuzzleScreen.barSheet = new SpriteSheet(loadImage("bar"));
		PuzzleScreen.gaugeSheet = new SpriteSheet(loadImage("gauge"));
		PuzzleScreen.gaugeFillSheet = new SpriteSheet(loadImage("gauge_fill"));
		PuzzleScreen.bonusSheet = new SpriteSheet(loadImage("bonus"));
		PuzzleScreen.flashSheet = new SpriteSheet(loadImage("flash"));
		PuzzleScreen.digitSheet = new SpriteSheet(loadImage("digits"));

		this.newGame();
		while (this.running) {
			long frameStart = System.currentTimeMillis();
			this.step();
			long spent = System.currentTimeMillis() - frameStart;
			// Only the rest of the 40 ms is slept. A frame that took 55 ms is followed at once by
			// the next, which then sees a larger deltaTime.
			if (spent < FRAME_MS) {
				try {
					Thread.sleep(FRAME_MS - spent);
				} catch (InterruptedException e) {
					this.running = false;
				}
			}
		}
	}

	/**
	 * One frame: the game's update and a repaint. A game over starts a new game at the same
	 * difficulty; Quit from the menu ends the MIDlet.
	 */
	void step() {
		long now = System.currentTimeMillis();
		// newGame sets lastFrameTime, so the first frame of each game is measured from the end of
		// its loading, not across it.
		deltaTime = (int) (now - this.lastFrameTime);
		this.lastFrameTime = now;
		if (demoMode) {
			demoTime += deltaTime;
		}

		if (!this.screen.updateGame()) {
			// The flag is read before the cleanup calls below, so the choice between a new game
			// and quitting uses the value the ending game left.
			boolean over = PuzzleScreen.gameOver;
			// loading goes true first, so a repaint during the cleanup and the rebuild draws the
			// bar and not the screen being released.
			this.loading = true;
			// The record store is checked only for a lost game with records on. A highScoreMode of
			// 0 never touches it.
			if (over && highScoreMode != 0 && GameData.isHighScore(this.screen.score)) {
				GameData.recordScore(this.screen.score);
			}
			soundPlayer.stop();
			this.screen.releaseResources();
			PuzzleScreen.clearEffects();
			if (over) {
				this.newGame();
			} else {
				// running goes false before notifyDestroyed so run's loop stops after this step.
				// The return skips the repaint of a released screen.
				this.running = false;
				midlet.notifyDestroyed();
				return;
			}
		}
		this.repaint();
		this.serviceRepaints();
	}

	private void newGame() {
		this.loading = true;
		this.loadingStep = 0;
		this.screen = new PuzzleScreen();
		this.screen.startLevel(this.difficulty);
		demoTime = 0;
		// Every new game, including the one after a game over, shows the controls hint again.
		hintId = GameData.controlsText;
		showHint = true;
		this.loading = false;
		this.lastFrameTime = System.currentTimeMillis();
	}

	public static void updateLoading() {
		// This runs on the loop thread while a game is built, and canvas must already be set by a
		// constructor. serviceRepaints makes the bar's new step show before the call returns.
		canvas.loadingStep++;
		canvas.repaint();
		canvas.serviceRepaints();
	}

	// ===========================================================
	// PAINT & KEYS
	// ===========================================================

	protected void paint(Graphics g) {
		if (!this.loading) {
			this.screen.paint(g);
			return;
		}
		// Loading screen: a bar that fills one step a call of updateLoading
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(-1);
		g.drawRect(boardX, centerY - 4, 127, 8);
		// The fill grows inside the 127 px frame: after 3 of 7 steps it is 124 * 3 / 7 = 53 px
		// wide. setColor(-1) keeps the low 24 bits, which is white.
		g.fillRect(boardX + 2, centerY - 2, 124 * this.loadingStep / LOADING_STEPS, 5);
	}

	protected void keyPressed(int keyCode) {
		// Any key, even one with no action, hides the hint.
		showHint = false;
		// The digit keys have no game action on the emulator, so their codes are checked too.
		int action = this.getGameAction(keyCode);
		// Only one flag is set per key, in this order, so a key whose code and action both match
		// counts as the earlier branch.
		if (keyCode == KEY_NUM4 || action == LEFT) {
			leftHeld = true;
		} else if (keyCode == KEY_NUM6 || action == RIGHT) {
			rightHeld = true;
		} else if (keyCode == KEY_NUM2) {
			key2Pressed = true;
		} else if (keyCode == KEY_NUM8) {
			key8Pressed = true;
		} else if (keyCode == KEY_NUM5 || action == FIRE) {
			firePressed = true;
		} else if (action == UP) {
			upPressed = true;
		} else if (action == DOWN) {
			downPressed = true;
		} else if (keyCode == LEFT_SOFT_KEY) {
			leftSoftPressed = true;
		} else if (keyCode == RIGHT_SOFT_KEY) {
			rightSoftPressed = true;
		} else if (keyCode == KEY_POUND) {
			pausePressed = true;
		}
	}

	protected void keyReleased(int keyCode) {
		// Only left and right keep a held state. The other flags are one-shot and are cleared by
		// the screen, not on release.
		int action = this.getGameAction(keyCode);
		if (keyCode == KEY_NUM4 || action == LEFT) {
			leftHeld = false;
		} else if (keyCode == KEY_NUM6 || action == RIGHT) {
			rightHeld = false;
		}
	}

	protected void hideNotify() {
		hidden = true;
	}

	protected void showNotify() {
		hidden = false;
		PuzzleScreen.needsClear = true;
	}

	// ===========================================================
	// RESOURCES & TEXT
	// ===========================================================

	public static Image loadImage(String name) {
		return loadPackedImage(name + ".png");
	}

	// The resource's bytes are the image.
	public static Image loadPackedImage(String file) {
		try {
			// An IOException becomes an unchecked exception carrying the file name, so it escapes
			// up through run and no image is returned.
			return Image.createImage(GameContext.class.getResourceAsStream("/" + file));
		} catch (IOException e) {
			throw new RuntimeException(file);
		}
	}

	public static String getText(int id) {
		return GameData.texts[id];
	}

	/**
	 * Breaks the text at spaces into lines no wider than width. A word wider than that stands
	 * alone on its line.
	 */
	public static String[] wrapText(String text, int width, Font font) {
		Vector lines = new Vector();
		String line = null;
		int start = 0;
		// The test start <= length allows one more pass after the last space, so the final word is
		// taken. Example "ab cd" with room for "ab" only: pass one makes line ab, pass two finds
		// "ab cd" too wide, stores ab and starts line cd, and start 6 ends the loop.
		while (start <= text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			String word = text.substring(start, end);
			if (line == null) {
				line = word;
			} else if (font.stringWidth(line + " " + word) <= width) {
				line = line + " " + word;
			} else {
				lines.addElement(line);
				line = word;
			}
			start = end + 1;
		}
		// The line being built is always added at the end, so the result has at least one element:
		// empty text gives one empty line.
		lines.addElement(line);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

}
