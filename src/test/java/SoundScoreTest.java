/*
 * Plays games through a Phone and checks which sound GameContext.soundPlayer holds after a clear,
 * a landing and a game over, and that sound off leaves no player. It also checks that the score
 * kept in the "best" record store decides between the new-record and game-over texts, and that the
 * store lasts across restarts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

// Sounds and the recorded best score, through the running MIDlet
public class SoundScoreTest {

	/**
	 * Twelve-column rows whose last four columns are a block outline with a filled top row, where
	 * a shot aimed at column 8 lands without clearing.
	 */
	static final String[] FULL_FOOT = { "........####", "........#..#", "........#..#", "........#..#" };

	// Ends the game with this score; returns whether the curtain showed the text, then lets the
	// next game start.
	static boolean gameOverShows(Phone phone, int score, int text) throws Exception {
		PuzzleScreen game = phone.screen();
		game.score = score;
		// A block at row 22 with the drop time set to 0 makes the next drop due at once, and the
		// test expects that drop to end the game.
		phone.board(22, 1, "#");
		phone.set("nextDropTime", Long.valueOf(0));
		for (int i = 0; i < 30; i++) {
			phone.context.step();
		}
		// The text is looked for in the plain style, 8 pixels above the centre line.
		boolean shown = phone.shows(GameContext.getText(text), Font.STYLE_PLAIN, GameContext.centerY - 8);
		// Stepping until the screen changes starts the next game, so callers can use the same
		// phone again.
		while (phone.screen() == game) {
			phone.context.step();
		}
		return shown;
	}

	@Test
	public void clearsAndLandingsSoundAndTheGameOverMusicLoops() throws Exception {
		Phone phone = new Phone();
		phone.board(4, 1, PlayTest.ONE_HOLE);
		phone.aim(9);
		phone.tap(PlayTest.FIRE);
		phone.untilLanded();
		assertEquals(GameData.clearSound[0], GameContext.soundPlayer.sound);
		assertEquals(Player.STARTED, GameContext.soundPlayer.player.getState());

		phone.board(4, 1, FULL_FOOT);
		phone.aim(8);
		phone.tap(PlayTest.FIRE);
		phone.untilLanded();
		assertEquals(GameData.landSound[0], GameContext.soundPlayer.sound);
		assertEquals(Player.STARTED, GameContext.soundPlayer.player.getState());

		PuzzleScreen game = phone.screen();
		phone.board(22, 1, "#");
		phone.set("nextDropTime", Long.valueOf(0));
		phone.frames(2);
		// The player is kept so the test can check it is not replaced while the game-over screen
		// keeps asking for music.
		Player music = GameContext.soundPlayer.player;
		assertEquals(GameData.gameOverMusic[0], GameContext.soundPlayer.sound);
		// Asked for every frame, started once, and looping: the phone's player keeps the count.
		phone.frames(5);
		assertSame(music, GameContext.soundPlayer.player);
		assertEquals(Player.STARTED, music.getState());
		// The Player's private loop count is read by reflection; in the media API a loop count of
		// -1 means looping without end.
		Field loops = music.getClass().getDeclaredField("iLoopCount");
		loops.setAccessible(true);
		assertEquals(-1, loops.get(music));
		while (phone.screen() == game) {
			phone.context.step();
		}
		// Leaving the game-over screen closes the music player.
		assertEquals(Player.CLOSED, music.getState());

		phone = new Phone("Sound: off");
		// The player from the earlier phone is stopped so it cannot decide the final null check.
		GameContext.soundPlayer.stop();
		phone.board(4, 1, PlayTest.ONE_HOLE);
		phone.aim(9);
		phone.tap(PlayTest.FIRE);
		phone.untilLanded();
		phone.board(4, 1, FULL_FOOT);
		phone.aim(8);
		phone.tap(PlayTest.FIRE);
		phone.untilLanded();
		// The shot still lands with sound off, which shows the game ran while no player was made.
		assertEquals(GameData.shapes[0][1], phone.cell(9, 4));
		assertNull(GameContext.soundPlayer.player);
	}

	@Test
	public void aScoreAboveTheRecordedBestIsANewRecord() throws Exception {
		Phone phone = new Phone("--rms file");
		try {
			// Deleting the store makes the test start with no recorded best.
			RecordStore.deleteRecordStore("best");
		} catch (RecordStoreNotFoundException e) {
			// No record yet
		}
		assertTrue(gameOverShows(phone, 5, GameData.newRecordText));
		// An equal score is not a record; the score must be above the best.
		assertTrue(gameOverShows(phone, 5, GameData.gameOverText));

		// The record lasts to the next start of the MIDlet.
		phone = new Phone("--rms file");
		assertTrue(gameOverShows(phone, 5, GameData.gameOverText));
		assertTrue(gameOverShows(phone, 6, GameData.newRecordText));

		// With high scores off, even a score of 100 shows the plain game-over text.
		phone = new Phone("--rms file", "High-Scores: off");
		assertTrue(gameOverShows(phone, 100, GameData.gameOverText));
	}

}
