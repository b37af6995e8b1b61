/*
 * Checks that the static tables in GameData agree with each other and with the background and
 * shape images, that every 4x4 shape is well formed and can be cleared, and that
 * GameContext.wrapText breaks a hint only at spaces. One Phone is made once before all tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules that the jobs rest on: the level tables, the shapes and the hint's wrapping
public class RulesTest {

	@BeforeClass
	public static void startThePhone() throws Exception {
		// Images and fonts need the emulator's device.
		new Phone();
	}

	@Test
	public void everyLevelThatFinishesHasANextOneAndItsTiles() {
		// The goal table's length sets the level count, and each other per-level table must have
		// one entry per level.
		int levels = GameData.levelGoals.length;
		assertEquals(levels, GameData.levelShapeCounts.length);
		assertEquals(levels, GameData.levelBackgroundTiles.length);
		assertEquals(levels, GameData.levelDropDelays.length);
		assertTrue(levels > 10);
		for (int level = 0; level < levels - 1; level++) {
			assertTrue(GameData.levelGoals[level] > 0);
		}
		// Only the last level has a negative goal, so every level before it has a positive goal
		// and a level after it.
		assertTrue(GameData.levelGoals[levels - 1] < 0);

		Image background = GameContext.loadImage("background");
		// Tiles are 12 by 11 pixel cells of the background, so a 120 by 110 image gives 10 * 10 =
		// 100 tiles.
		int tiles = (background.getWidth() / 12) * (background.getHeight() / 11);
		for (int level = 0; level < levels; level++) {
			// A level's tile index must be at least 1 and leave 7 more tiles after it: with 100
			// tiles the largest index allowed is 93.
			assertTrue(GameData.levelBackgroundTiles[level] >= 1 && GameData.levelBackgroundTiles[level] + 7 <= tiles);
			assertTrue(GameData.levelShapeCounts[level] <= GameData.shapes.length);
		}
	}

	@Test
	public void everyShapeFillsItsGroupAndCanBeCleared() {
		assertTrue(GameData.shapes.length <= 10);
		// The shapes image needs one 24 pixel wide column for each shape.
		assertTrue(GameContext.loadImage("shapes").getWidth() / 24 >= GameData.shapes.length);
		for (int k = 0; k < GameData.shapes.length; k++) {
			int[] cells = GameData.shapes[k];
			assertEquals(16, cells.length);
			for (int i = 0; i < 4; i++) {
				boolean row = false;
				boolean column = false;
				for (int j = 0; j < 4; j++) {
					// Cells are row-major, and each is empty or holds the shape's index plus one,
					// so shape 0 uses 1.
					assertTrue(cells[i * 4 + j] == 0 || cells[i * 4 + j] == k + 1);
					row |= cells[i * 4 + j] != 0;
					column |= cells[j * 4 + i] != 0;
				}
				// Every row and every column has a filled cell, so the shape fills its whole 4x4
				// box.
				assertTrue("shape " + k + " row or column " + i, row && column);
			}

			// In some quarter turn every hole has only holes under it, so blocks from below fill it.
			boolean clearable = false;
			for (int turn = 0; turn < 4; turn++) {
				boolean open = true;
				for (int i = 0; i < 12; i++) {
					// Each cell in rows 0 to 2 is compared with the cell one row further on, at i
					// + 4.
					open &= !(cells[i] == 0 && cells[i + 4] != 0);
				}
				clearable |= open;
				int[] turned = new int[16];
				for (int x = 0; x < 4; x++) {
					for (int y = 0; y < 4; y++) {
						// A quarter turn: the new top-left cell takes the old cells[12], the
						// bottom-left cell.
						turned[y * 4 + x] = cells[(3 - x) * 4 + y];
					}
				}
				cells = turned;
			}
			assertTrue("shape " + k, clearable);
		}
	}

	@Test
	public void theHintWrapsAtSpacesWithinItsWidth() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		String text = "throw blocks up unbelievablyunbreakableword to fill holes";
		String[] lines = GameContext.wrapText(text, 60, font);
		StringBuffer joined = new StringBuffer();
		boolean alone = false;
		for (int i = 0; i < lines.length; i++) {
			// A line wider than 60 pixels is allowed only when it has no space, that is, a single
			// word.
			assertTrue(lines[i], font.stringWidth(lines[i]) <= 60 || lines[i].indexOf(' ') < 0);
			alone |= lines[i].equals("unbelievablyunbreakableword");
			joined.append(i == 0 ? "" : " ").append(lines[i]);
		}
		// Joining with single spaces gives back the text, so wrapping drops nothing.
		assertEquals(text, joined.toString());
		assertTrue(alone);
	}

}
