/*
 * Tests creatures through a Phone: when they enter by timer, by stack height and by score, what a
 * thrown block does when it touches one, and that a game over takes every one out of play and out
 * of the layer manager. throwAt records the board before the throw, so a test can compare cells
 * after the block has risen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.game.LayerManager;

import org.junit.Test;

// The creatures' jobs, through the running MIDlet
public class CreatureTest {

	static int active(Phone phone, int count) {
		int active = 0;
		for (int i = 0; i < count; i++) {
			// Only the first count slots are counted. Slot 5 is checked on its own in these tests.
			active += phone.screen().creatures[i].isAvailable() ? 0 : 1;
		}
		return active;
	}

	// Throws a block at a creature just entered and lets it rise; the board is returned as it was.
	static int[] throwAt(Phone phone, Creature creature) throws Exception {
		phone.quiet();
		creature.spawn();
		// The board is 16 columns by 24 rows, read row by row: i % 16 is the column and i / 16 the
		// row.
		int[] before = new int[16 * 24];
		for (int i = 0; i < before.length; i++) {
			before[i] = phone.cell(i % 16, i / 16);
		}
		// The player aims at the edge the creature comes from: an x below 0 means it entered on
		// the left, so column 0, otherwise column 15.
		phone.aim((creature.getX() < 0) ? 0 : 15);
		phone.tap(PlayTest.FIRE);
		phone.untilLanded();
		return before;
	}

	@Test
	public void creaturesComeByTimeByStackAndByScore() throws Exception {
		Phone phone = new Phone();
		phone.frames(1);
		assertEquals(1, active(phone, 5));
		// The next timed creature is about 4 s away, with up to 500 ms allowed for the time
		// already passed.
		long wait = (Long) phone.get("nextSpawnTime") - System.currentTimeMillis();
		assertTrue(wait > 3500 && wait <= 4000);
		phone.set("nextSpawnTime", Long.valueOf(0));
		phone.frames(1);
		assertEquals(2, active(phone, 5));

		// A stack height of 18 brings all five first slots in within one frame, while slot 5 stays
		// out.
		phone.screen().stackHeight = 18;
		phone.frames(1);
		assertEquals(5, active(phone, 5));
		assertTrue(phone.screen().creatures[5].isAvailable());

		// A score of 60 brings slot 5 in and moves the target to 120.
		phone.screen().score = 60;
		phone.frames(1);
		assertFalse(phone.screen().creatures[5].isAvailable());
		assertEquals(Integer.valueOf(120), phone.get("targetScore"));
	}

	@Test
	public void aBlockThrownIntoACreatureIsLostAndItExplodes() throws Exception {
		Phone phone = new Phone();
		Creature square = phone.screen().creatures[0];
		int[] before = throwAt(phone, square);
		for (int i = 0; i < before.length; i++) {
			assertEquals(before[i], phone.cell(i % 16, i / 16));
		}
		assertTrue(square.isAvailable());
		Vector explosions = (Vector) phone.get("explosions");
		assertEquals(1, explosions.size());
		phone.frames(15);
		assertEquals(0, explosions.size());
	}

	@Test
	public void hittingTheNuggetBlowsTheFrontRow() throws Exception {
		Phone phone = new Phone();
		int[] before = throwAt(phone, phone.screen().creatures[5]);
		for (int i = 0; i < before.length; i++) {
			// Rows 0 to 3 must stay as they were, and every cell from row 4 down must be empty.
			assertEquals(i / 16 < 4 ? before[i] : 0, phone.cell(i % 16, i / 16));
		}
	}

	@Test
	public void gameOverSendsEveryCreatureAway() throws Exception {
		Phone phone = new Phone();
		phone.screen().stackHeight = 18;
		phone.frames(1);
		assertEquals(5, active(phone, 5));
		PuzzleScreen.gameOver = true;
		phone.frames(1);
		LayerManager layers = (LayerManager) phone.get("layers");
		for (int i = 0; i < phone.screen().creatures.length; i++) {
			assertTrue(phone.screen().creatures[i].isAvailable());
			for (int j = 0; j < layers.getSize(); j++) {
				assertTrue(layers.getLayerAt(j) != phone.screen().creatures[i]);
			}
		}
	}

}
