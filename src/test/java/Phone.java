/*
 * Turns the game into something stepped by hand. The constructor writes a JAD, boots the MIDlet
 * headless and joins its thread, so from then on only the test calls step. Reflection helpers
 * reach PuzzleScreen's private fields and methods. board, aim and quiet set up positions, and
 * paint and shows read back the drawn pixels.
 */
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in the headless emulator with the given JAD settings, stops its thread once
 * the first game is built, and then drives GameContext's loop and keys frame by frame.
 */
class Phone {

	final GameContext context;

	// Settings are JAD lines ("Sound: off"); an argument that starts with -- goes to the emulator.
	Phone(String... settings) throws Exception {
		File jad = File.createTempFile("puzzle", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// MIDlet-1 names PuzzleMIDlet as the class to start, and the settings are written after
		// these lines.
		out.write("MIDlet-1: Puzzle, , PuzzleMIDlet\nMIDlet-Name: Puzzle\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n");
		List<String> args = new ArrayList<>();
		for (String setting : settings) {
			if (setting.startsWith("--")) {
				// An emulator argument is split at spaces, so "--x a" becomes two arguments.
				args.addAll(Arrays.asList(setting.split(" ")));
			} else {
				out.write(setting + "\n");
			}
		}
		out.close();
		// The system class loader lets the test and the MIDlet share the same statics, so the cast
		// of GameContext.midlet below works.
		args.addAll(Arrays.asList("--propertiesjad", jad.getPath(), "--appclassloader", "system", "PuzzleMIDlet"));
		Headless.main(args.toArray(new String[0]));
		this.context = ((PuzzleMIDlet) GameContext.midlet).canvas;
		this.context.stop();
		// join waits for run to return. run reaches its loop test only after newGame, so the first
		// game is fully built and no other thread steps it.
		this.context.thread.join();
	}

	PuzzleScreen screen() {
		return this.context.screen;
	}

	// ===========================================================
	// THE LOOP AND THE KEYS
	// ===========================================================

	void frames(int count) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			// The sleep gives each step a deltaTime of about 40 ms, as the real loop does.
			Thread.sleep(40);
			this.context.step();
		}
	}

	// A press and a release, each seen by a frame, as a player's finger is
	void tap(int keyCode) throws InterruptedException {
		this.context.keyPressed(keyCode);
		this.frames(1);
		this.context.keyReleased(keyCode);
		this.frames(1);
	}

	// Frames until no thrown block is rising
	void untilLanded() throws InterruptedException {
		// At most 40 frames, so a block that never lands cannot hang a test.
		for (int i = 0; i < 40 && !this.screen().getRisingBlocks().isEmpty(); i++) {
			this.frames(1);
		}
	}

	// ===========================================================
	// THE RUNNING SCREEN
	// ===========================================================

	Object get(String field) throws Exception {
		Field f = PuzzleScreen.class.getDeclaredField(field);
		f.setAccessible(true);
		// This reads from the current screen, which is a new object after a game over.
		return f.get(this.screen());
	}

	void set(String field, Object value) throws Exception {
		Field f = PuzzleScreen.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(this.screen(), value);
	}

	Object call(String method) throws Exception {
		Method m = PuzzleScreen.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(this.screen());
	}

	int cell(int column, int row) throws Exception {
		return ((TiledLayer) this.get("blockLayer")).getCell(column, row);
	}

	// Stops row shifts and timed creatures, and sends the creatures away.
	void quiet() throws Exception {
		// Long.MAX_VALUE keeps both times out of reach for the rest of the test.
		this.set("nextDropTime", Long.valueOf(Long.MAX_VALUE));
		this.set("nextSpawnTime", Long.valueOf(Long.MAX_VALUE));
		for (int i = 0; i < this.screen().creatures.length; i++) {
			this.screen().creatures[i].setActive(false);
		}
	}

	/**
	 * Quiets the board, empties it and puts shape rows from the top row given, '#' a cell of value,
	 * '.' empty, four characters a group.
	 */
	void board(int top, int value, String... rows) throws Exception {
		this.quiet();
		TiledLayer layer = (TiledLayer) this.get("blockLayer");
		// This clears 16 columns and 26 rows, then writes each given row from column 0. A row
		// shorter than 16 leaves the rest of it empty.
		layer.fillCells(0, 0, 16, 26, 0);
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length(); c++) {
				layer.setCell(c, top + r, (rows[r].charAt(c) == '#') ? value : 0);
			}
		}
		// findTopCell is called after the cells change, as aim calls it after the cursor moves.
		this.call("findTopCell");
	}

	// Puts the player under a column, as the moves leave it
	void aim(int column) throws Exception {
		this.screen().cursorColumn = (byte) column;
		this.call("findTopCell");
	}

	// ===========================================================
	// WHAT THE SCREEN SHOWS
	// ===========================================================

	int[] paint() {
		// One frame is painted into an off-screen image the size of the screen, and its pixels are
		// returned row by row.
		Image image = Image.createImage(GameContext.screenWidth, GameContext.screenHeight);
		this.context.paint(image.getGraphics());
		int[] pixels = new int[GameContext.screenWidth * GameContext.screenHeight];
		image.getRGB(pixels, 0, GameContext.screenWidth, 0, 0, GameContext.screenWidth, GameContext.screenHeight);
		return pixels;
	}

	int pixel(int[] pixels, int x, int y) {
		// The alpha byte is masked off, so pixels compare as plain RGB.
		return pixels[y * GameContext.screenWidth + x] & 0xFFFFFF;
	}

	/**
	 * True when the screen shows the text in white, centred on the board at y: every pixel of the
	 * text drawn alone is white on the screen too.
	 */
	boolean shows(String text, int style, int y) {
		int[] screen = this.paint();
		Image alone = Image.createImage(GameContext.screenWidth, GameContext.screenHeight);
		Graphics g = alone.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM));
		g.setColor(-1);
		g.drawString(text, GameContext.boardX + 48, y, Graphics.TOP | Graphics.HCENTER);
		int[] expected = new int[screen.length];
		alone.getRGB(expected, 0, GameContext.screenWidth, 0, 0, GameContext.screenWidth, GameContext.screenHeight);
		for (int i = 0; i < screen.length; i++) {
			// Only pixels that are white in the lone text are tested. Other screen pixels may be
			// anything, so text drawn over art still matches.
			if ((expected[i] & 0xFFFFFF) == 0xFFFFFF && (screen[i] & 0xFFFFFF) != 0xFFFFFF) {
				return false;
			}
		}
		return true;
	}

}
