/*
 * Holds the game's fixed tables: per-level shape counts, background tiles, drop delays and goals,
 * the 4x4 shape grids, the texts and the sound names. It also keeps one shared random source and a
 * best score in the record store. random feeds creature placement and direction. GameContext calls
 * isHighScore and then recordScore when a lost game ends, and each opens and closes the store on
 * its own.
 */
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameData {

	// ===========================================================
	// LEVELS
	// ===========================================================

	// One entry a level in every table. Games start at levels 0, 1, 5 and 10. Each level that can
	// finish has a next one; the last one's negative goal never counts down to 0.

	// Shapes in play: the first four are clearable as they come, the later ones need turning.
	public static final int[] levelShapeCounts = { 4, 4, 5, 5, 6, 6, 7, 8, 8, 9, 10 };

	// First background tile; a level uses tiles base to base + 7.
	public static final int[] levelBackgroundTiles = { 1, 9, 17, 25, 33, 41, 49, 57, 65, 73, 81 };

	// Milliseconds between row shifts
	public static final int[] levelDropDelays = { 3000, 2800, 2600, 2400, 2200, 2000, 1800, 1600, 1400, 1200, 1000 };

	// Clears that finish the level
	public static final byte[] levelGoals = { 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, -1 };

	// ===========================================================
	// SHAPES
	// ===========================================================

	/**
	 * Shape k, row by row: 0 empty, k + 1 filled. Shapes k and k + 4 are alike: 4 to 7 are 0 to 3
	 * turned twice, 8 and 9 are 0 and 1 turned once.
	 */
	public static final int[][] shapes = {
		{ 1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1 },
		{ 2, 2, 2, 2, 2, 2, 2, 0, 2, 2, 0, 0, 2, 0, 0, 0 },
		{ 3, 3, 3, 3, 0, 3, 3, 0, 0, 3, 3, 0, 0, 3, 3, 0 },
		{ 4, 4, 4, 4, 4, 4, 0, 4, 4, 0, 0, 4, 0, 0, 0, 4 },
		{ 5, 0, 0, 5, 5, 0, 0, 5, 5, 0, 0, 5, 5, 5, 5, 5 },
		{ 0, 0, 0, 6, 0, 0, 6, 6, 0, 6, 6, 6, 6, 6, 6, 6 },
		{ 0, 7, 7, 0, 0, 7, 7, 0, 0, 7, 7, 0, 7, 7, 7, 7 },
		{ 8, 0, 0, 0, 8, 0, 0, 8, 8, 0, 8, 8, 8, 8, 8, 8 },
		{ 9, 9, 9, 9, 0, 0, 0, 9, 0, 0, 0, 9, 9, 9, 9, 9 },
		{ 10, 10, 10, 10, 0, 10, 10, 10, 0, 0, 10, 10, 0, 0, 0, 10 }
	};

	// ===========================================================
	// TEXTS AND SOUNDS
	// ===========================================================

	// Text ids, indexes into texts
	public static final int pausedText = 0;
	public static final int resumeText = 1;
	public static final int quitText = 2;
	public static final int gameOverText = 3;
	public static final int newRecordText = 4;
	public static final int controlsText = 5;

	/**
	 * The order must match the ids above, since getText indexes this array directly.
	 */
	static final String[] texts = {
		"Paused",
		"Resume",
		"Quit",
		"Game over",
		"New record!",
		"4 6 move, 5 throw, 2 turn, # pause"
	};

	// Element 0 is the resource that the sound player plays.
	public static final String[] clearSound = { "/clear.mid" };
	public static final String[] landSound = { "/land.mid" };
	public static final String[] gameOverMusic = { "/gameover.mid" };

	// ===========================================================
	// CHANCE
	// ===========================================================

	private static final Random generator = new Random();

	public static int random() {
		// Callers take % and & of it as indexes, so the sign bit is dropped.
		return GameData.generator.nextInt() >>> 1;
	}

	// ===========================================================
	// HIGH SCORE
	// ===========================================================

	// Record 1 of this store holds the best score as text.
	private static final String SCORE_STORE = "best";

	public static boolean isHighScore(int score) {
		// The test is strictly greater, so equalling the best is not a new record.
		return score > GameData.readBestScore();
	}

	public static void recordScore(int score) {
		byte[] data = String.valueOf(score).getBytes();
		try {
			RecordStore store = RecordStore.openRecordStore(SCORE_STORE, true);
			// RMS record ids start at 1, so the first add makes record 1 and later writes
			// overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			// A phone with no room keeps no record; the game goes on.
		}
	}

	private static int readBestScore() {
		try {
			// Opening with create set makes an empty store on first use, which reads as a best of
			// 0.
			RecordStore store = RecordStore.openRecordStore(SCORE_STORE, true);
			int best = (store.getNumRecords() == 0) ? 0 : Integer.parseInt(new String(store.getRecord(1)));
			store.closeRecordStore();
			return best;
		} catch (RecordStoreException e) {
			return 0;
		}
	}

}
