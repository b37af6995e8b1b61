/*
 * Plays the game through a fresh Phone in each test: the start layout and painting, moving and
 * throwing, clearing groups and chains, turning, the sinking stack, level goals, the bonus, pause,
 * the menu, game over, the hint and the demo. Each test builds its board with Phone.board or
 * starts from the opening stack, then taps keys and steps frames before reading private screen
 * fields and painted pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Test;

// The jobs of the play screen, each through the running MIDlet's keys and loop
public class PlayTest {

	/**
	 * These are the codes sent to keyPressed. The emulator's getGameAction maps the first five to
	 * their actions, and the soft-key pair equals GameContext's soft key codes.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	// A group at columns 8 to 11, rows 4 to 7, with one hole at the foot of column 9
	static final String[] ONE_HOLE = { "........####", "........####", "........####", "........#.##" };

	/**
	 * Reads one pixel of a resource image, so the painted screen can be compared with the art
	 * itself.
	 */
	static int colour(String image, int x, int y) {
		int[] rgb = new int[1];
		GameContext.loadImage(image).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void startShowsTheBoardAtTheJadsLevel() throws Exception {
		Phone phone = new Phone();
		// The first eight groups, four across and two down, cover rows 0 to 7, and each must hold
		// some cell. Group 5, for example, spans columns 4 to 7 and rows 4 to 7.
		for (int group = 0; group < 8; group++) {
			boolean filled = false;
			for (int cell = 0; cell < 16; cell++) {
				filled |= phone.cell(group % 4 * 4 + cell % 4, group / 4 * 4 + cell / 4) != 0;
			}
			assertTrue("group " + group, filled);
		}
		for (int r = 8; r < 24; r++) {
			for (int c = 0; c < 16; c++) {
				assertEquals(0, phone.cell(c, r));
			}
		}
		// At column 8 the player sits at x 45, and each column is 6 px, as the move test shows.
		assertEquals(8, phone.screen().cursorColumn);
		assertEquals(45, phone.screen().playerSprite.getX());
		assertEquals(0, phone.screen().score);

		int[] screen = phone.paint();
		assertEquals(colour("bar", 0, 0), phone.pixel(screen, GameContext.centerX + 48, 10));
		assertEquals(colour("panel", 0, 0), phone.pixel(screen, GameContext.boardX + 2, 10));
		assertEquals(colour("panel", 0, 0), phone.pixel(screen, GameContext.boardX + 2, GameContext.screenHeight - 10));
		assertEquals(colour("digits", 0, 0), phone.pixel(screen, GameContext.centerX + 36, GameContext.centerY - 40));
		assertEquals(GameData.levelBackgroundTiles[0], ((TiledLayer) phone.get("backgroundLayer")).getCell(0, 0));

		// Before its game is built a canvas paints the loading screen.
		Image loading = Image.createImage(GameContext.screenWidth, GameContext.screenHeight);
		// A new GameContext starts loading at step 0, so its paint is the bar's outline only.
		// (boardX, centerY) lies on the frame's left edge, which is drawn white.
		new GameContext((byte) 0).paint(loading.getGraphics());
		int[] frame = new int[1];
		loading.getRGB(frame, 0, 1, GameContext.boardX, GameContext.centerY, 1, 1);
		assertEquals(0xFFFFFF, frame[0] & 0xFFFFFF);

		// A second Phone restarts the MIDlet with Difficulty 5, and the level's tables follow.
		phone = new Phone("Difficulty: 5");
		assertEquals(Byte.valueOf((byte) 5), phone.get("levelIndex"));
		assertEquals(Integer.valueOf(GameData.levelShapeCounts[5]), phone.get("shapeCount"));
		assertEquals(GameData.levelBackgroundTiles[5], ((TiledLayer) phone.get("backgroundLayer")).getCell(0, 0));
	}

	@Test
	public void movesOneColumnAPressAndRepeatsWhenHeld() throws Exception {
		Phone phone = new Phone();
		int x = phone.screen().playerSprite.getX();
		// The first frame of a press moves one column, 6 px. A second frame with the key still
		// held does not move.
		phone.context.keyPressed(RIGHT);
		phone.frames(1);
		assertEquals(9, phone.screen().cursorColumn);
		assertEquals(x + 6, phone.screen().playerSprite.getX());
		phone.frames(1);
		assertEquals(9, phone.screen().cursorColumn);
		// After 200 ms held the key repeats: two frames move two columns, and ten more stop at the
		// edge, 15.
		Thread.sleep(200);
		phone.frames(2);
		assertEquals(11, phone.screen().cursorColumn);
		phone.frames(10);
		assertEquals(15, phone.screen().cursorColumn);
		phone.context.keyReleased(RIGHT);

		phone.tap(Canvas.KEY_NUM4);
		assertEquals(14, phone.screen().cursorColumn);
		phone.context.keyPressed(LEFT);
		Thread.sleep(200);
		phone.frames(20);
		phone.context.keyReleased(LEFT);
		assertEquals(0, phone.screen().cursorColumn);
		// From column 8 to 0 is eight columns of 6 px, 48 px left of the start.
		assertEquals(x - 48, phone.screen().playerSprite.getX());
	}

	@Test
	public void aThrownBlockFillsAHoleAndClearsChainedGroups() throws Exception {
		Phone phone = new Phone();
		// Row 7 has holes at columns 9 and 13. One RIGHT moves the player from 8 to 9 for the
		// first throw, and four more taps reach 13 for the second.
		phone.board(4, 1, "####....########", "####....########", "####....########", "####....#.###.##");
		phone.tap(RIGHT);
		phone.tap(FIRE);
		phone.untilLanded();
		for (int r = 4; r < 8; r++) {
			for (int c = 8; c < 12; c++) {
				assertEquals(0, phone.cell(c, r));
			}
		}
		// The first clear leaves one debris entry and 1 point pending, while score itself stays 0
		// until the chain ends.
		assertEquals(1, ((Vector) phone.get("debris")).size());
		assertEquals(Integer.valueOf(1), phone.get("pendingScore"));
		assertEquals(0, phone.screen().score);

		// The second clear inside the 3 s window doubles the chain's score.
		for (int i = 0; i < 4; i++) {
			phone.tap(Canvas.KEY_NUM6);
		}
		phone.tap(Canvas.KEY_NUM5);
		phone.untilLanded();
		assertEquals(0, phone.cell(12, 4));
		assertEquals(Integer.valueOf(1), phone.get("chainLevel"));
		int[] screen = phone.paint();
		assertEquals(colour("gauge", 0, 0), phone.pixel(screen, GameContext.centerX + 38, GameContext.centerY + 34));
		// The chain indicator over the bar
		assertNotEquals(colour("bar", 0, 0), phone.pixel(screen, GameContext.centerX + 48, GameContext.centerY + 58));

		// A chainTimer of 1 lies in the past, so the next frame ends the chain: its points, 4
		// after the two clears, go into score and the flash starts.
		phone.set("chainTimer", Long.valueOf(1));
		phone.frames(1);
		assertEquals(4, phone.screen().score);
		assertTrue((Long) phone.get("flashUntil") > System.currentTimeMillis());
	}

	@Test
	public void aBlockUnderAGroupsFootRebuildsItsShape() throws Exception {
		Phone phone = new Phone();
		// UP first turns this group. The block thrown under its foot then puts it back as shape 0,
		// with a rotation of 0 and four sparks.
		phone.board(4, 1, "........####", "........#..#", "........#..#", "........#..#");
		phone.tap(UP);
		phone.tap(FIRE);
		phone.untilLanded();
		for (int i = 0; i < 16; i++) {
			assertEquals(GameData.shapes[0][i], phone.cell(8 + i % 4, 4 + i / 4));
		}
		assertEquals(0, ((byte[][]) phone.get("spriteRotation"))[2][1]);
		assertEquals(4, ((Vector) phone.get("sparks")).size());
		assertEquals(0xFF0000, phone.pixel(phone.paint(), GameContext.boardX + 47, GameContext.boardY + 10));

		// A group with an empty first column is still the target, and the block fills its hole.
		phone.board(4, 1, ".........###", ".........###", ".........###", ".........#.#");
		phone.aim(10);
		assertEquals(8, ((int[]) phone.get("cursorCell"))[1]);
		phone.tap(FIRE);
		phone.untilLanded();
		// The hole at (10, 7) is filled and (8, 4) stays empty, so the block filled the hole and
		// did not build a full shape.
		assertEquals(1, phone.cell(10, 7));
		assertEquals(0, phone.cell(8, 4));
	}

	@Test
	public void upTurnsTheTargetGroupUnlessABlockRises() throws Exception {
		Phone phone = new Phone();
		phone.board(4, 1, "........####", "........#..#", "........#..#", "........#..#");
		phone.tap(UP);
		// Shape 8 is shape 0 turned once.
		for (int i = 0; i < 16; i++) {
			// Only filled against empty is compared here, not the cell values.
			assertEquals(GameData.shapes[8][i] != 0, phone.cell(8 + i % 4, 4 + i / 4) != 0);
		}
		assertEquals(1, ((byte[][]) phone.get("spriteRotation"))[2][1]);

		// A block rises from column 9 while KEY_NUM2 is tapped, and the group stays as UP left it.
		phone.aim(9);
		phone.tap(FIRE);
		phone.tap(Canvas.KEY_NUM2);
		for (int i = 0; i < 16; i++) {
			assertEquals(GameData.shapes[8][i] != 0, phone.cell(8 + i % 4, 4 + i / 4) != 0);
		}
	}

	@Test
	public void theStackSinksAtTheLevelsDelayUntilRow22() throws Exception {
		Phone phone = new Phone();
		// No creature may come during this test.
		phone.set("nextSpawnTime", Long.valueOf(Long.MAX_VALUE));
		int[] row7 = new int[16];
		for (int c = 0; c < 16; c++) {
			row7[c] = phone.cell(c, 7);
		}
		// A time of 0 lies in the past, so the next frame shifts the stack: row 7 moves to row 8
		// and row 0 is emptied.
		phone.set("nextDropTime", Long.valueOf(0));
		phone.frames(1);
		for (int c = 0; c < 16; c++) {
			assertEquals(row7[c], phone.cell(c, 8));
			assertEquals(0, phone.cell(c, 0));
		}
		assertEquals(30, phone.screen().stackHeight);
		long wait = (Long) phone.get("nextDropTime") - System.currentTimeMillis();
		// The next shift is set one level delay ahead, with 200 ms allowed for the frame's own
		// time.
		assertTrue(wait > GameData.levelDropDelays[0] - 200 && wait <= GameData.levelDropDelays[0]);

		// Every fourth shift brings four new pieces in rows 0 to 3.
		for (int i = 0; i < 3; i++) {
			phone.set("nextDropTime", Long.valueOf(0));
			phone.frames(1);
		}
		for (int c = 0; c < 16; c += 4) {
			assertTrue(phone.cell(c, 0) + phone.cell(c, 1) + phone.cell(c, 2) + phone.cell(c, 3) != 0);
		}

		phone.screen().stackHeight = 12;
		phone.frames(1);
		// With the stack height at 12, the delay reads 200 ms after one frame.
		assertEquals(Long.valueOf(200), phone.get("dropDelay"));

		// A single block at row 22 and a forced shift end the game.
		phone.board(22, 1, "#");
		phone.set("nextDropTime", Long.valueOf(0));
		phone.frames(1);
		assertTrue(PuzzleScreen.gameOver);
	}

	@Test
	public void theLevelsGoalOfClearsBringsTheNextLevel() throws Exception {
		Phone phone = new Phone();
		// Row 7 has one hole at column 9. With one clear left, the clear made by the landing block
		// meets the goal.
		phone.board(4, 1, "####....####", "####....####", "####....####", "####....#.##");
		phone.set("clearsLeft", Byte.valueOf((byte) 1));
		phone.aim(9);
		phone.tap(FIRE);
		phone.untilLanded();
		// The level changes with the next throw.
		phone.tap(FIRE);
		phone.frames(1);
		assertEquals(Byte.valueOf((byte) 1), phone.get("levelIndex"));
		assertEquals(GameData.levelBackgroundTiles[1], ((TiledLayer) phone.get("backgroundLayer")).getCell(0, 0));
		assertEquals(Integer.valueOf(GameData.levelShapeCounts[1]), phone.get("shapeCount"));
		assertEquals(Byte.valueOf(GameData.levelGoals[1]), phone.get("clearsLeft"));
		assertEquals(Long.valueOf(GameData.levelDropDelays[1]), phone.get("dropDelay"));
	}

	@Test
	public void emptyingTheStackGivesTheBonus() throws Exception {
		Phone phone = new Phone();
		// This single group is the whole stack. Clearing it scores 10 and puts the bonus banner at
		// bannerY.
		phone.board(4, 1, ONE_HOLE);
		phone.aim(9);
		phone.tap(FIRE);
		phone.untilLanded();
		assertEquals(10, phone.screen().score);
		assertEquals(colour("bonus", 0, 0), phone.pixel(phone.paint(), GameContext.boardX + 48, GameContext.bannerY));
	}

	@Test
	public void poundPausesAndResumes() throws Exception {
		Phone phone = new Phone();
		phone.board(4, 1, ONE_HOLE);
		// A block is thrown first, so a rising block's y can show that pause freezes it.
		phone.tap(FIRE);
		phone.tap(Canvas.KEY_POUND);
		assertTrue(PuzzleScreen.paused);
		assertTrue(phone.shows(GameContext.getText(GameData.pausedText), Font.STYLE_BOLD, GameContext.centerY));
		Sprite block = (Sprite) phone.screen().getRisingBlocks().elementAt(0);
		int y = block.getY();
		// While paused, RIGHT does not move the player and the block does not rise.
		phone.tap(RIGHT);
		phone.frames(3);
		assertEquals(y, block.getY());
		assertEquals(8, phone.screen().cursorColumn);

		phone.tap(Canvas.KEY_POUND);
		assertFalse(PuzzleScreen.paused);
		phone.tap(RIGHT);
		assertEquals(9, phone.screen().cursorColumn);
		// After resuming, the block rises again, and a smaller y is higher on the screen.
		assertTrue(block.getY() < y);
	}

	@Test
	public void aSoftKeyOpensTheMenuToResumeOrQuit() throws Exception {
		Phone phone = new Phone();
		// Either soft key opens the menu: the left one here and the right one below.
		phone.tap(LEFT_SOFT);
		assertTrue(PuzzleScreen.menuOpen);
		assertTrue(phone.shows(GameContext.getText(GameData.resumeText), Font.STYLE_BOLD, GameContext.centerY - 10));
		phone.tap(DOWN);
		assertEquals(1, PuzzleScreen.menuIndex);
		phone.tap(UP);
		assertEquals(0, PuzzleScreen.menuIndex);
		// KEY_NUM8 and KEY_NUM2 move through the menu like DOWN and UP, and FIRE on index 0
		// resumes.
		phone.tap(Canvas.KEY_NUM8);
		assertEquals(1, PuzzleScreen.menuIndex);
		phone.tap(Canvas.KEY_NUM2);
		phone.tap(FIRE);
		assertFalse(PuzzleScreen.menuOpen);

		phone.tap(RIGHT_SOFT);
		phone.tap(DOWN);
		// Quit: the canvas is gone after this frame.
		phone.context.keyPressed(FIRE);
		phone.frames(1);
		assertNull(phone.get("layers"));
		assertFalse(phone.context.running);
	}

	@Test
	public void gameOverDropsTheCurtainThenStartsANewGame() throws Exception {
		Phone phone = new Phone("Difficulty: 1");
		PuzzleScreen first = phone.screen();
		phone.board(22, 1, "#");
		phone.set("nextDropTime", Long.valueOf(0));
		int frames = 0;
		// The steps run without sleeps, and the cap of 200 frames stops a game that never restarts
		// from hanging the test.
		while (phone.screen() == first && frames < 200) {
			phone.context.step();
			frames++;
			if (frames == 30) {
				// Thirty frames in, cell (0, 4) holds 12 and the game-over text is shown.
				assertEquals(12, phone.cell(0, 4));
				assertTrue(phone.shows(GameContext.getText(GameData.gameOverText), Font.STYLE_PLAIN, GameContext.centerY - 8));
			}
		}
		// The ending takes between 81 and 99 frames before step builds the next game, which keeps
		// Difficulty 1.
		assertTrue(frames > 80 && frames < 100);
		assertEquals(Byte.valueOf((byte) 1), phone.get("levelIndex"));
		assertFalse(PuzzleScreen.gameOver);

		phone = new Phone("Fast-Game-Over: on");
		first = phone.screen();
		phone.board(22, 1, "#");
		phone.set("nextDropTime", Long.valueOf(0));
		for (frames = 0; phone.screen() == first && frames < 200; frames++) {
			phone.context.step();
		}
		// Fast-Game-Over cuts the same ending to under 15 frames.
		assertTrue(frames < 15);
	}

	@Test
	public void aNewGameShowsTheControlsHintUntilAKey() throws Exception {
		Phone phone = new Phone();
		assertTrue(GameContext.showHint);
		phone.paint();
		// The expected lines wrap the controls text to 76 px in the small plain system font. They
		// must equal what paint stored in hintLines.
		String[] lines = GameContext.wrapText(GameContext.getText(GameData.controlsText), 76, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		assertArrayEquals(lines, GameContext.hintLines);
		assertEquals(lines.length, GameContext.hintLineCount);
		// KEY_NUM0 sets no flag, yet any key hides the hint.
		phone.tap(Canvas.KEY_NUM0);
		assertFalse(GameContext.showHint);
	}

	@Test
	public void theDemoIgnoresPauseAndHoldsCreaturesBack() throws Exception {
		Phone phone = new Phone("Demo: on");
		phone.tap(Canvas.KEY_POUND);
		assertFalse(PuzzleScreen.paused);
		// The demo leaves the key unconsumed; the next test's MIDlet must not see it.
		GameContext.pausePressed = false;
		for (int i = 0; i < phone.screen().creatures.length; i++) {
			assertTrue(phone.screen().creatures[i].isAvailable());
		}
		// No creature comes in the first 700 ms of demo time. One frame past that, at least one
		// has entered.
		while (GameContext.demoTime <= 700) {
			phone.frames(1);
		}
		phone.frames(1);
		boolean came = false;
		for (int i = 0; i < phone.screen().creatures.length; i++) {
			came |= !phone.screen().creatures[i].isAvailable();
		}
		assertTrue(came);
	}

}
