/*
 * Runs one level of a column puzzle: a 16-by-26 grid of 6-px cells holds 4x4-cell pieces that sink
 * one row at a time, and the player at the bottom throws single blocks upward to fill the gaps in
 * those pieces. startLevel builds the layers, pieces, player, creatures and effects in a fixed
 * order; after that, updateGame is called each frame for input, timers, rising blocks, row shifts
 * and effects, and paint draws the board, sprites, HUD and overlays. A piece whose 4x4 group
 * becomes full explodes and scores scoreStep points, and it can start a chain whose multiplier is
 * applied when the 3-second chain timer runs out. Rows shift inside blockLayer one cell at a time,
 * while rowsScrolled and the spriteLayers view window keep the per-piece sprites in step until a
 * whole group row has passed. The pause and menu flags, repaint flags and effect lists are static
 * and so shared by every instance; updateGame returns false when the player quits or when the
 * game-over curtain ends.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class PuzzleScreen {

	// ===========================================================
	// CONSTANTS
	// ===========================================================

	// Player animation timing
	private static final int PLAYER_FRAME_DELAY_MS = 40;
	/**
	 * Side of one board cell in pixels; a group of GROUP_SIZE cells is 24 px, which is also the
	 * piece sprite frame size and the step shiftSpritesDown moves sprites by.
	 */
	private static final int CELL_DISTANCE = 6;

	// Hold-repeat movement timing
	private static final int HOLD_REPEAT_MS = 200;

	// Chain combo system
	private static final int MAX_CHAIN_LEVEL = 3;  // Maximum chain depth
	/**
	 * Indexed by chainLevel (0 to MAX_CHAIN_LEVEL), so a chain that reached level 3 banks its
	 * pending points times 8.
	 */
	private static final int[] chainMultipliers = { 1, 2, 4, 8 };

	// Animation frame sequences
	private static final int[] PLAYER_ANIM_FRAMES = { 0, 1, 2, 1 };
	private static final int[] NUGGET_ANIM_FRAMES = { 0, 1, 2, 3, 4, 5, 6 };
	private static final int[] SQUARE_ANIM_FRAMES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	private static final int[] CONE_ANIM_FRAMES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

	// Chain sprite frame sequences (per chain level)
	private static final int[][] chainFrames = {
		{ 3, 3, 3, 0, 0 },
		{ 4, 4, 4, 1, 1 },
		{ 5, 5, 5, 2, 2 }
	};

	// The stage slot of a debris int[6]
	private static final int DEBRIS_STAGE = 5;
	// The slots of a spark int[9] for its updates left, colour and shadow flag
	private static final int SPARK_LIFE = 6;
	private static final int SPARK_COLOR = 7;
	private static final int SPARK_SHADOW = 8;

	// Shadow offset in logical pixels
	private static final int SHADOW_OFFSET = 1;

	// The block and shadow layers sit 24 px, four rows, above the sprites.
	private static final int BOARD_OFFSET_Y = -24;

	// Demo time after which creatures are updated
	private static final int DEMO_CREATURE_DELAY = 700;

	// Digit character set
	private static final String DIGITS = "0123456789";

	// Debris animation thresholds
	private static final int DEBRIS_HIDDEN_STAGE = 3;
	private static final int FIREWORK_BURST_SIZE = 5;
	/**
	 * In a firework spark, a velocity component whose size is between 1 and 39 forces the other
	 * component to plus or minus FIREWORK_DIAGONAL_FORCE.
	 */
	private static final int FIREWORK_DIAGONAL_THRESHOLD = 40;
	private static final int FIREWORK_DIAGONAL_FORCE = 100;

	// A piece fills a group of 4x4 cells.
	private static final int GROUP_SIZE = 4;

	// Alert indicator color (pure red — used for highlight warnings)
	private static final int ALERT_COLOR = 0x00FF0000;

	// ===========================================================
	// PUBLIC FIELDS
	// ===========================================================

	public static boolean paused;
	/**
	 * menuIndex selects the in-game menu entry: 0 resumes and 1 quits.
	 */
	public static boolean menuOpen;
	public static int menuIndex;
	public static boolean gameOver;
	/**
	 * Set by startLevel so that the first paint fills the whole screen black once before the board
	 * is drawn.
	 */
	public static boolean needsClear;

	// ===========================================================
	// PRIVATE FIELDS
	// ===========================================================

	private int shapeCount;

	private int tick;

	private Sprite chainSprite;
	/**
	 * Chain depth from 0 to MAX_CHAIN_LEVEL; it rises only when a piece is cleared while
	 * chainTimer is still running, and it drops back to 0 when the timer runs out.
	 */
	private int chainLevel;

	/**
	 * Static lists of int arrays created by initEffects; addDebris, addSpark, updateEffects and
	 * paintEffects all need initEffects to have run first.
	 */
	private static Vector debris;
	private static Vector sparks;

	/**
	 * Points from cleared pieces, held back until the chain window closes, then multiplied by the
	 * chain multiplier and added to score.
	 */
	private int pendingScore;

	public int score;

	/**
	 * Points per cleared piece; it also picks the 60, 80 or 100 point step between nugget spawns.
	 */
	private byte scoreStep;
	/**
	 * Pieces still to clear before the level advances; it stops at 0, and the advance itself is
	 * applied in animatePlayer.
	 */
	private byte clearsLeft;
	private byte levelIndex;

	/**
	 * Milliseconds between row shifts; updateGame replaces it every frame with 200 or the level's
	 * table value.
	 */
	private long dropDelay;

	/**
	 * Milliseconds left in the chain window, 0 when no chain is open; paint turns it into the
	 * gauge height.
	 */
	private long chainTimer;
	public static SpriteSheet panelSheet;
	public static SpriteSheet altDigitSheet;

	public static SpriteSheet barSheet;

	public static Image backgroundImage;
	public static SpriteSheet gaugeSheet;

	public static SpriteSheet gaugeFillSheet;

	public static Image chainImage;

	private TiledLayer backgroundLayer;

	public byte boardColumns = 8;

	public byte boardRows = 12;

	public byte tileWidth = 12;

	public byte tileHeight = 11;

	public int textOffsetX = 0;
	public static boolean repaintAll;

	public static boolean needsRedraw;

	/**
	 * Stack depth in pixels: 6 more per row shift and 24 less each time a clear leaves its group
	 * row empty; divided by CELL_DISTANCE it gives the row count that sets the fast drop and the
	 * creature spawns.
	 */
	public int stackHeight;

	public int clipTop;

	public int clipLeft;

	public int clipWidth;

	public static SpriteSheet bonusSheet;

	public static SpriteSheet flashSheet;

	/**
	 * Time until which the bonus banner shows; it also blocks a second bonus while the banner is
	 * up.
	 */
	private long bonusUntil;

	private long flashUntil;

	/**
	 * Time until which the cursor outline is drawn red, set 500 ms ahead when a thrown block lands
	 * under an empty group.
	 */
	private long highlightUntil;

	private int blinkColor = 0;
	private int blinkStep = 0x00111111;

	/**
	 * Time the left key went down, or -1 once holding has passed HOLD_REPEAT_MS and the move
	 * repeats every frame.
	 */
	private long leftHoldStart;

	private long rightHoldStart;

	private boolean movingLeft;

	private boolean movingRight;

	/**
	 * Brush position of the game-over curtain in cells; sweepCurtain moves it two columns per
	 * call.
	 */
	private int curtainColumn;

	private int curtainRow;

	/**
	 * Board cells, 16 columns by 26 rows of 6-px tiles; play uses rows 0 to 23, and only the
	 * curtain paints rows 24 and 25.
	 */
	private TiledLayer blockLayer;

	/**
	 * Dark copy of blockLayer drawn 1 px right and 3 px down, holding tile 11 wherever a block
	 * sits; it has only 24 rows.
	 */
	private TiledLayer shadowLayer;

	private LayerManager layers;

	/**
	 * Rows the board has shifted since the last whole group row, 0 to 3; group rows start at
	 * rowsScrolled plus a multiple of 4.
	 */
	private byte rowsScrolled;

	private long nextDropTime;

	/**
	 * One 24-px sprite per piece, indexed [group column 0..3][group row 0..5] and kept in
	 * spriteLayers.
	 */
	private Sprite[][] blockSprites;

	/**
	 * Quarter turns applied to each piece sprite, 0 to 3, kept so that placeSprite can undo them.
	 */
	private byte[][] spriteRotation;

	public static Image shapesImage;

	private LayerManager spriteLayers;

	public Sprite playerSprite;

	/**
	 * Player column in cells, 0 to 15; a thrown block rises in this column.
	 */
	public byte cursorColumn;

	/**
	 * Time of the next throw-animation frame, or -1 when the player sprite is idle.
	 */
	private long nextFrameTime;

	Image playerSheetImage = GameContext.loadImage("player");

	private int dropCounter;

	private Vector risingBlocks;

	/**
	 * Y of each rising block in 16.16 fixed point, at the same index as its sprite in
	 * risingBlocks.
	 */
	private Vector risingBlockOffsets;

	private Image singleBlockImage;

	/**
	 * {value, column, row} from getCellInfo for the lowest occupied group in the player's
	 * four-column band, or null when that band is empty; it drives the outline and rotation.
	 */
	private int[] cursorCell;

	public static SpriteSheet digitSheet;

	/**
	 * Six creatures: three of type 0, two of type 1 and one of type 2; only the first five take
	 * part in timed spawns.
	 */
	Creature[] creatures;

	private long nextSpawnTime;

	private int spawnIndex;

	/**
	 * Score at which creature 5 next spawns; it grows by the same 60, 80 or 100 step each time.
	 */
	private int targetScore;

	private Vector explosions;

	private Image explosionImage;

	private long explosionFrameTime;

	// ===========================================================
	// INIT & LIFECYCLE
	// ===========================================================

	public void releaseResources() {
		// Drops this instance's references to sprites, layers and images; the static flags, sheets
		// and effect lists are left as they are.
		clearRisingBlocks();
		clearPlayerSprite();
		clearExplosions();
		clearCreatures();
		clearLayers();
		releaseSpriteGrid();
		chainSprite = null;
	}

	/**
	 * Resets the level state, builds everything the level needs in a fixed order, and calls
	 * GameContext.updateLoading between stages.
	 */
	public void startLevel(byte difficulty) {
		bonusUntil = 0L;
		flashUntil = 0L;

		menuOpen = false;
		paused = false;
		chainLevel = 0;
		chainTimer = 0L;
		gameOver = false;
		curtainRow = 4;
		curtainColumn = 0;
		needsClear = true;
		tick = 0;

		score = 0;
		highlightUntil = 0L;

		// The order below matters. createSpriteGrid builds the grid that createBoard's spawned pieces
		// use. setLevelAndPlayer needs the LayerManager and cursorColumn from createBoard, and sets
		// the dropDelay that resetDropTimer reads. createCreatures needs scoreStep and the layers.
		shapeCount = GameData.levelShapeCounts[difficulty];

		// Build the puzzle grid and its supporting subsystems
		createSpriteGrid();
		GameContext.updateLoading();

		loadBlockImages();
		GameContext.updateLoading();

		createBoard();
		GameContext.updateLoading();

		setLevelAndPlayer(difficulty);
		GameContext.updateLoading();

		resetDropTimer();
		GameContext.updateLoading();

		findTopCell();
		GameContext.updateLoading();

		leftHoldStart = -1;
		rightHoldStart = -1;
		initEffects();
		GameContext.updateLoading();

		repaintAll = true;
		needsRedraw = true;

		// The chain image holds 3 frames across and 2 down, frames 0 to 5, which the rows of
		// chainFrames pick from.
		chainSprite = new Sprite(chainImage, chainImage.getWidth() / 3, chainImage.getHeight() / 2);
		chainSprite.setPosition(GameContext.centerX + 40, GameContext.centerY + 50);
		// 24 px is four rows: of the two group rows createBoard spawns, rows 0 to 3 sit above the
		// view because of BOARD_OFFSET_Y, leaving rows 4 to 7 on screen.
		stackHeight = 24;
		clipTop = GameContext.boardHeight;
		clipLeft = 0;
		clipWidth = 96;

		createCreatures();
		createExplosions();
		// The background is appended to layers last, so in LayerManager order it paints behind the
		// blocks, the shadow and the player.
		this.backgroundLayer = new TiledLayer(this.boardColumns, this.boardRows, PuzzleScreen.backgroundImage, this.tileWidth, this.tileHeight);
		this.layers.append(this.backgroundLayer);
		this.backgroundLayer.setPosition(0, 0);
		int baseTile = GameData.levelBackgroundTiles[this.levelIndex];
		for (int r = 0; r < this.boardRows; r++) {
			int toggle = r % 2;
			// Each row alternates baseTile and baseTile + 1 across its columns, with odd rows
			// starting on the second tile; from row 9 (boardColumns + 1) the tiles switch to
			// baseTile + 6 and the start flips, so rows 8 and 9 both begin with their first tile.
			if (r == this.boardColumns + 1) {
				baseTile += 6;
			}
			if (r >= this.boardColumns + 1) {
				toggle = (toggle + 1) % 2;
			}

			for (int c = 0; c < this.boardColumns; c++) {
				this.backgroundLayer.setCell(c, r, baseTile + toggle);
				toggle = (toggle + 1) % 2;
			}
		}

	}

	/**
	 * Draws the frame in layers: board and player, then piece sprites, hint, cursor marks, side
	 * bar, corner panels, effects, score, chain gauge and banners; on game over it draws only the
	 * board, the final score and the bar, then returns.
	 */
	public void paint(Graphics g) {
		if (GameContext.hidden) {
			return;
		}
		// A one-off full black clear requested by startLevel, skipped once gameOver is set.
		if (!gameOver && needsClear) {
			g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
			needsClear = false;
		}

		g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);

		needsRedraw = false;

		g.setClip(GameContext.boardX, GameContext.boardY, GameContext.boardWidth, GameContext.boardHeight);
		if (gameOver) {
			// LayerManager.remove does nothing for a layer that is already gone, so repeating this
			// on each game-over paint is harmless.
			this.layers.remove(this.playerSprite);
		}
		this.layers.paint(g, GameContext.boardX, GameContext.boardY);
		if (gameOver) {
			this.paintScore(g);
			g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
			int borderHeight = GameContext.screenHeight;
			// The bar is cut to the screen height, with the cut taken from the middle of the
			// image: a 200-px bar on a 160-px screen draws source rows 20 to 179, centred on
			// centerY.
			if (borderHeight > PuzzleScreen.barSheet.height) {
				borderHeight = PuzzleScreen.barSheet.height;
			}
			int borderY = (PuzzleScreen.barSheet.height - borderHeight) / 2;
			PuzzleScreen.barSheet.draw(g, 0, borderY, GameContext.centerX + 48 - 16, GameContext.centerY - borderHeight / 2, PuzzleScreen.barSheet.width, borderHeight, 0, false);

			repaintAll = false;

			g.setClip(GameContext.boardX, GameContext.boardY, GameContext.boardWidth, GameContext.boardHeight);

			return;
		}
		// Piece sprites keep the positions they had before the last rowsScrolled shifts, so the
		// view window moves up 6 px per shifted row to draw them in step with blockLayer;
		// shiftSpritesDown settles the full 24 px when rowsScrolled returns to 0.
		this.spriteLayers.setViewWindow(0, -this.rowsScrolled * CELL_DISTANCE, GameContext.screenWidth, GameContext.screenHeight);
		this.spriteLayers.paint(g, GameContext.boardX, GameContext.boardY);
		if (GameContext.showHint) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			// The hint is re-wrapped to 76 px on every paint.
			GameContext.hintLines = GameContext.wrapText(GameContext.getText(GameContext.hintId), 76, g.getFont());
			GameContext.hintLineCount = (byte) GameContext.hintLines.length;

			if (GameContext.screenHeight > 300) {
				this.textOffsetX = 30;
			} else {
				this.textOffsetX = -10;
			}

			for (int ti = 0; ti < GameContext.hintLineCount; ti++) {
				g.setColor(0);
				g.drawString(GameContext.hintLines[ti], GameContext.boardX + 48, GameContext.hintY + g.getFont().getHeight() * ti - 15,
					Graphics.TOP | Graphics.HCENTER);
				g.setColor(255, 255, 255);
				g.drawString(GameContext.hintLines[ti], GameContext.boardX + 48 + SHADOW_OFFSET, GameContext.hintY + g.getFont().getHeight() * ti - 15 + SHADOW_OFFSET,
					Graphics.TOP | Graphics.HCENTER);
			}
		}
		// The marks are drawn only while the player's band has an occupied group.
		if (this.cursorCell != null) {
			// Blinking marker above the highest filled cell of the cursor column
			int r = 23;
			while (r >= 0) {
				if (this.blockLayer.getCell(this.cursorColumn, r) == 0) {
					r--;
					continue;
				}

				// Each paint moves the colour one 0x111111 step, turning back at white and at
				// 0x666666, so the marker pulses between grey and white.
				if (this.blinkStep > 0 && this.blinkColor != 0x00FFFFFF) {
					this.blinkColor += this.blinkStep;
				} else if (this.blinkStep < 0 && this.blinkColor != 0x00666666) {
					this.blinkColor += this.blinkStep;
				}

				if (this.blinkColor == 0x00FFFFFF || this.blinkColor == 0x00666666) {
					this.blinkStep = -this.blinkStep;
				}
				g.setColor(this.blinkColor);

				if (r > 0) {
					r--;
				}
				g.fillRect(this.cursorColumn * CELL_DISTANCE + 1 + GameContext.centerX - 64, (r - 2) * CELL_DISTANCE + 2 + GameContext.centerY - 64, 4, 4);
				break;
			}

			// Screen position of the cursor group: column times 6 plus the layer X, and row minus
			// the 4 hidden rows, times 6.
			int px = GameContext.boardX + this.cursorCell[1] * CELL_DISTANCE + this.blockLayer.getX();
			int py = GameContext.boardY + (this.cursorCell[2] - 4) * CELL_DISTANCE;

			// For 500 ms after a landing the group gets a red double outline with a black edge;
			// otherwise it gets a black outline and a white one.
			if (this.highlightUntil > System.currentTimeMillis()) {
				g.setColor(ALERT_COLOR);
				g.drawRect(px - 1, py - 1, 25, 26);
				g.drawRect(px - 2, py - 2, 27, 28);
				g.setColor(0);
				g.drawRect(px - 3, py - 3, 29, 30);
			} else {
				g.setColor(0);
				g.drawRect(px - 1, py - 1, 25, 26);
				g.setColor(-1);
				g.drawRect(px - 2, py - 2, 27, 28);
			}
			g.setClip(GameContext.boardX, GameContext.boardY, GameContext.boardWidth, GameContext.boardHeight);
		}
		g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		int h = GameContext.screenHeight;
		if (h > PuzzleScreen.barSheet.height) {
			h = PuzzleScreen.barSheet.height;
		}
		int y = (PuzzleScreen.barSheet.height - h) / 2;
		PuzzleScreen.barSheet.draw(g, 0, y, GameContext.centerX + 48 - 16, GameContext.centerY - h / 2, PuzzleScreen.barSheet.width, h, 0, false);
		// The corner panels fill the space beyond the centred 128-px play area, each cut to the
		// height of the gap above or below it.
		if (GameContext.screenHeight > 128) {
			int cornerHeight = GameContext.centerY - 64;
			if (cornerHeight > PuzzleScreen.panelSheet.height) {
				cornerHeight = PuzzleScreen.panelSheet.height;
			}
			PuzzleScreen.panelSheet.draw(g, 0, 0, GameContext.centerX - 64, GameContext.centerY + 64, PuzzleScreen.panelSheet.width, cornerHeight, 0, false);
			PuzzleScreen.panelSheet.draw(g, 0, 0, GameContext.centerX - 16, GameContext.centerY + 64, PuzzleScreen.panelSheet.width, cornerHeight, 2, false);
			PuzzleScreen.panelSheet.draw(g, 0, 0, GameContext.centerX - 64, GameContext.centerY - 64 - cornerHeight, PuzzleScreen.panelSheet.width, cornerHeight, 1, false);
			PuzzleScreen.panelSheet.draw(g, 0, 0, GameContext.centerX - 16, GameContext.centerY - 64 - cornerHeight, PuzzleScreen.panelSheet.width, cornerHeight, 3, false);
		}
		repaintAll = false;
		g.setClip(GameContext.boardX, GameContext.boardY, 96, GameContext.boardHeight);
		PuzzleScreen.paintEffects(g);
		g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		this.drawDigits(g, String.valueOf(this.score), GameContext.centerX + 34, GameContext.centerY - 43);
		// The gauge empties from the top as chainTimer falls: 3000 ms gives offset 0 and a full
		// gauge, 1500 ms gives half the height, and 0 ms gives the full height, which draws
		// nothing. Just after a clear the timer sits slightly above 3000, which makes the offset
		// negative, hence the clamp to 0.
		int gaugeOffset = (int) (PuzzleScreen.gaugeSheet.height - this.chainTimer * PuzzleScreen.gaugeSheet.height / 3000L);
		if (gaugeOffset < 0) {
			gaugeOffset = 0;
		}
		if (gaugeOffset < PuzzleScreen.gaugeSheet.height) {
			PuzzleScreen.gaugeSheet.draw(g, 0, gaugeOffset, GameContext.centerX + 37, GameContext.centerY - 3 + gaugeOffset, PuzzleScreen.gaugeSheet.width,
				PuzzleScreen.gaugeSheet.height - gaugeOffset, 0, false);
			for (int fillIndex = 0; fillIndex < 2; fillIndex++) {
				PuzzleScreen.gaugeFillSheet.draw(g, 0, gaugeOffset, GameContext.centerX + 37 + PuzzleScreen.gaugeSheet.width + fillIndex * PuzzleScreen.gaugeFillSheet.width,
					GameContext.centerY - 3 + gaugeOffset, PuzzleScreen.gaugeFillSheet.width, PuzzleScreen.gaugeSheet.height - gaugeOffset, 0, false);
			}
			g.setColor(0x00FFF280);
			// The yellow edge line is drawn only while more than 2 px of the gauge show.
			if (gaugeOffset < PuzzleScreen.gaugeSheet.height - 2) {
				g.drawLine(GameContext.centerX + 37 + PuzzleScreen.gaugeSheet.width + PuzzleScreen.gaugeFillSheet.width + PuzzleScreen.gaugeFillSheet.width + PuzzleScreen.gaugeFillSheet.width + PuzzleScreen.gaugeFillSheet.width,
					GameContext.centerY - 3 + gaugeOffset,
					GameContext.centerX + 37 + PuzzleScreen.gaugeSheet.width + PuzzleScreen.gaugeFillSheet.width + PuzzleScreen.gaugeFillSheet.width + PuzzleScreen.gaugeFillSheet.width + PuzzleScreen.gaugeFillSheet.width,
					GameContext.centerY - 5 + PuzzleScreen.gaugeSheet.height);
			}
		}
		// nextFrame runs on every paint, so the chain animation speed follows the paint rate.
		if (this.chainLevel > 0) {
			this.chainSprite.nextFrame();
			this.chainSprite.paint(g);
		}
		if (this.flashUntil > System.currentTimeMillis()) {
			PuzzleScreen.flashSheet.draw(g, 0, 0, GameContext.boardX + 48 - PuzzleScreen.flashSheet.width / 2, GameContext.bannerY - PuzzleScreen.flashSheet.height / 2, PuzzleScreen.flashSheet.width, PuzzleScreen.flashSheet.height, 0,
				false);
		}
		if (this.bonusUntil > System.currentTimeMillis()) {
			PuzzleScreen.bonusSheet.draw(g, 0, 0, GameContext.boardX + 48 - PuzzleScreen.bonusSheet.width / 2, GameContext.bannerY - PuzzleScreen.bonusSheet.height / 2, PuzzleScreen.bonusSheet.width, PuzzleScreen.bonusSheet.height, 0,
				false);
		}
		// The pause label is not drawn in demo mode, where updateGame also ignores the pause key.
		if (paused && !GameContext.demoMode) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.setColor(0);
			g.drawString(GameContext.getText(GameData.pausedText), GameContext.boardX + 48 + 1, GameContext.centerY + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(-1);
			g.drawString(GameContext.getText(GameData.pausedText), GameContext.boardX + 48, GameContext.centerY, Graphics.TOP | Graphics.HCENTER);
		}
		// Each entry is drawn in black 1 px down-right, then in white when selected or grey when
		// not.
		if (menuOpen) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.setColor(0);
			g.drawString(GameContext.getText(GameData.resumeText), GameContext.boardX + 48 + 1, GameContext.centerY + 1 - 10, Graphics.TOP | Graphics.HCENTER);
			g.setColor((menuIndex == 0) ? -1 : 0xAAAAAA);
			g.drawString(GameContext.getText(GameData.resumeText), GameContext.boardX + 48, GameContext.centerY - 10, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0);
			g.drawString(GameContext.getText(GameData.quitText), GameContext.boardX + 48 + 1, GameContext.centerY + 1 + 10, Graphics.TOP | Graphics.HCENTER);
			g.setColor((menuIndex == 1) ? -1 : 0xAAAAAA);
			g.drawString(GameContext.getText(GameData.quitText), GameContext.boardX + 48, GameContext.centerY + 10, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// ===========================================================
	// MAIN GAME LOGIC (public methods)
	// ===========================================================

	public boolean updateGame() {
		// The chain timer, creatures, explosions, game-over curtain, player animation and play
		// keys all run only while the game is neither paused nor in the menu.
		if (!paused && !menuOpen) {
			// When the timer is at or below one frame, the chain closes: for example, pendingScore
			// 3 at chainLevel 2 adds 3 × 4 = 12 and shows the flash banner for 1 s. With no chain
			// open this runs every frame and adds 0.
			if (this.chainTimer > GameContext.deltaTime) {
				this.chainTimer -= GameContext.deltaTime;
			} else {
				if (this.chainLevel != 0) {
					this.flashUntil = System.currentTimeMillis() + 1000L;
				}

				this.score += this.pendingScore * chainMultipliers[this.chainLevel];

				this.pendingScore = 0;
				this.chainLevel = 0;
				this.chainTimer = 0L;
			}

			// In demo mode, creatures wait until demoTime passes DEMO_CREATURE_DELAY.
			if (GameContext.demoMode) {
				if (GameContext.demoTime > DEMO_CREATURE_DELAY) {
					updateCreatures();
				}
			} else {
				updateCreatures();
			}

			updateExplosions();

			// Once the game is over, each update paints one curtain step and returns false when
			// sweepCurtain ends.
			if (gameOver) {
				if (GameContext.musicEnabled) {
					GameContext.soundPlayer.play(GameData.gameOverMusic[0], -1);
				}
				return this.sweepCurtain();
			}

			this.animatePlayer();

			// Both the up key and key 2 rotate; their flags are cleared so that one press turns
			// the piece only once.
			if (GameContext.upPressed || GameContext.key2Pressed) {
				GameContext.key2Pressed = false;
				GameContext.upPressed = false;
				rotatePiece();
			}
			if (GameContext.firePressed) {
				GameContext.firePressed = false;
				throwBlock();
			}

			long keyTime = System.currentTimeMillis();
			// The first press moves at once. After HOLD_REPEAT_MS the hold start is set to -1 and
			// the move repeats every frame. Pressing one direction resets the other's state.
			if (GameContext.leftHeld) {
				if (!this.movingLeft) {
					this.movingLeft = true;
					this.movingRight = false;
					this.rightHoldStart = -1;
					this.leftHoldStart = keyTime;
					moveLeft();
				} else if (this.leftHoldStart == -1 || keyTime - this.leftHoldStart > HOLD_REPEAT_MS) {
					this.leftHoldStart = -1;
					moveLeft();
				}
			} else {
				this.movingLeft = false;
			}

			if (GameContext.rightHeld) {
				if (!this.movingRight) {
					this.movingRight = true;
					this.movingLeft = false;
					this.rightHoldStart = keyTime;
					this.leftHoldStart = -1;
					moveRight();
				} else if (this.rightHoldStart == -1 || keyTime - this.rightHoldStart > HOLD_REPEAT_MS) {
					this.rightHoldStart = -1;
					moveRight();
				}
			} else {
				this.movingRight = false;
			}
		}
		// Either soft key toggles the menu unless the game is paused, always reselecting the first
		// entry; closing the menu asks for a redraw.
		if (!paused && (GameContext.leftSoftPressed || GameContext.rightSoftPressed)) {
			GameContext.leftSoftPressed = false;
			GameContext.rightSoftPressed = false;
			menuOpen = !menuOpen;
			menuIndex = 0;
			if (!menuOpen) {
				PuzzleScreen.needsRedraw = true;
			}
		}
		// The pause key is read only with the menu closed and outside demo mode; a press made
		// while the menu is open stays set until then.
		if (!menuOpen && GameContext.pausePressed && !GameContext.demoMode) {
			GameContext.pausePressed = false;
			paused = !paused;
			if (!paused) {
				PuzzleScreen.needsRedraw = true;
			}
		}

		// Menu keys: down or 8 wraps between the two entries, up or 2 stops at entry 0, and fire
		// on entry 1 returns false to quit, while fire on entry 0 closes the menu.
		if (menuOpen && (GameContext.downPressed || GameContext.key8Pressed)) {
			GameContext.key8Pressed = false;
			GameContext.downPressed = false;
			menuIndex = (menuIndex + 1) % 2;
		} else if (menuOpen && (GameContext.upPressed || GameContext.key2Pressed)) {
			GameContext.key2Pressed = false;
			GameContext.upPressed = false;
			if (menuIndex > 0) {
				menuIndex--;
			}
		} else if (menuOpen && GameContext.firePressed) {
			GameContext.firePressed = false;
			if (menuIndex == 1) {
				return false;
			}
			menuOpen = false;
			PuzzleScreen.needsRedraw = true;
		}
		if (!paused && !menuOpen) {
			this.updateRisingBlocks();
		}
		// tickDrop runs even while paused so that its timer keeps being re-armed; it shifts
		// nothing then, and never more than one row per call.
		tickDrop();
		if (!paused && !menuOpen) {
			PuzzleScreen.updateEffects();
		}
		// Under three rows of stack (stackHeight below 18) the board sinks every 200 ms instead of
		// at the level's delay.
		if ((this.stackHeight / CELL_DISTANCE) < 3) {
			this.dropDelay = 200L;
		} else {
			this.dropDelay = GameData.levelDropDelays[this.levelIndex];
		}

		return true;
	}

	// ===========================================================
	// PRIVATE HELPERS
	// ===========================================================

	private boolean sweepCurtain() {
		// Game-over curtain. A 2x2 brush of value 12 sweeps the 16 columns, right on even passes
		// and left on odd ones, two rows lower each pass, starting at row 4. Passes run for
		// curtainRow 4 to 24 at 8 calls each, about 88 frames, before this returns false. The last
		// pass fills rows 24 and 25, and fastGameOver stops after the first pass.
		if ((GameContext.fastGameOver && this.curtainRow > 5) || this.curtainRow > 24) {
			return false;
		}
		// At the end of a pass the brush drops two rows and restarts from the far side: column 14
		// for a leftward pass, 0 for a rightward one.
		if (this.curtainColumn >= 16 && this.curtainRow / 2 % 2 == 0) {
			this.curtainRow += 2;
			this.curtainColumn = 14;
		} else if (this.curtainColumn < 0 && this.curtainRow / 2 % 2 == 1) {
			this.curtainRow += 2;
			this.curtainColumn = 0;
		}
		// Each brush cell is checked against blockLayer's 16 columns and 26 rows; setCellType does
		// not copy value 12 into shadowLayer, whose 24 rows could not hold rows 24 and 25.
		if (this.curtainColumn < 16 && this.curtainRow < 26) {
			setCellType(this.curtainColumn + 0, this.curtainRow + 0, 12);
		}
		if (this.curtainColumn + 1 < 16 && this.curtainRow < 26) {
			setCellType(this.curtainColumn + 1, this.curtainRow + 0, 12);
		}
		if (this.curtainColumn + 1 < 16 && this.curtainRow + 1 < 26) {
			setCellType(this.curtainColumn + 1, this.curtainRow + 1, 12);
		}
		if (this.curtainColumn < 16 && this.curtainRow + 1 < 26) {
			setCellType(this.curtainColumn + 0, this.curtainRow + 1, 12);
		}
		if (this.curtainRow / 2 % 2 == 0) {
			this.curtainColumn += 2;
		} else {
			this.curtainColumn -= 2;
		}
		return true;
	}

	/**
	 * Shows the new-record text when high scores are on and isHighScore accepts the score,
	 * otherwise the game-over text, with the score beneath; each string is drawn black 1 px
	 * down-right, then white.
	 */
	private void paintScore(Graphics g) {
		String msg;
		if (GameContext.highScoreMode != 0) {
			if (GameData.isHighScore(this.score)) {
				msg = GameContext.getText(GameData.newRecordText);
			} else {
				msg = GameContext.getText(GameData.gameOverText);
			}
		} else {
			msg = GameContext.getText(GameData.gameOverText);
		}
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.setColor(0);
		g.drawString(msg, GameContext.boardX + 48 + 1, GameContext.centerY + 1 - 8, Graphics.TOP | Graphics.HCENTER);
		g.setColor(-1);
		g.drawString(msg, GameContext.boardX + 48, GameContext.centerY - 8, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0);
		g.drawString(String.valueOf(this.score), GameContext.boardX + 48 + 1, GameContext.centerY + 1 + 8,
			Graphics.TOP | Graphics.HCENTER);
		g.setColor(-1);
		g.drawString(String.valueOf(this.score), GameContext.boardX + 48, GameContext.centerY + 8, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Clears one piece; cellX and cellY must be the group's top-left cell as getCellInfo returns
	 * it. It zeroes the 16 cells and their shadows, removes the sprite, re-aims the cursor, and
	 * starts a 24-px debris square that grows to 36.
	 */
	private void explodeAt(int cellX, int cellY) {
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				setCellType(cellX + c, cellY + r, 0);
			}
		}

		this.removeSprite(cellX, cellY);
		this.findTopCell();

		PuzzleScreen.addDebris(cellX * CELL_DISTANCE, (cellY - 4) * CELL_DISTANCE, CELL_DISTANCE * 4, CELL_DISTANCE * 4, 36);
		needsRedraw = true;

		// If no group in this group row still holds a block, the stack becomes 24 px shorter. A
		// bonus of 10 points and a 1 s banner follow only when this takes stackHeight from above 0
		// to 0 or below while no bonus banner is showing: for example, 24 becomes 0.
		int rowEmpty = 1;
		for (int c = 0; c < 16; c += GROUP_SIZE) {
			if (getCellInfo(c, cellY)[0] != 0) {
				rowEmpty = 0;
				break;
			}
		}
		if (rowEmpty != 0) {
			if (this.stackHeight <= 0) {
				rowEmpty = 0;
			}
			this.stackHeight -= 24;
			if (this.bonusUntil < System.currentTimeMillis() && this.stackHeight <= 0 && rowEmpty != 0) {
				this.score += 10;
				this.bonusUntil = System.currentTimeMillis() + 1000L;
			}
		}
	}

	/**
	 * Explodes every piece in the lowest row that holds a block: it scans from row 23 upward for
	 * the first non-empty cell, then clears each of the four groups spanning that row that
	 * getCellInfo finds occupied.
	 */
	public void explodeTopRow() {
		int row = 0;
		boolean found = false;
		for (int r = 23; r >= 0 && !found; r--) {
			for (int c = 0; c < 16 && !found; c++) {
				if (this.blockLayer.getCell(c, r) != 0) {
					found = true;
					row = r;
				}
			}
		}

		if (found) {
			for (int c = 0; c < 16; c += GROUP_SIZE) {
				int[] info = getCellInfo(c, row);
				if (info[0] != 0) {
					explodeAt(info[1], info[2]);
				}
			}
		}
	}

	/**
	 * Arms the drop timer from dropDelay, so it must run after setLevelAndPlayer has set the
	 * delay.
	 */
	private void resetDropTimer() {
		this.nextDropTime = System.currentTimeMillis() + this.dropDelay;
	}

	private void tickDrop() {
		if (System.currentTimeMillis() > this.nextDropTime) {
			if (!paused && !menuOpen) {
				shiftRowsDown();
				// setPosition is absolute, so this only re-asserts the fixed -24 px offset; the
				// visible shift comes from the cell copy.
				moveBoard(0, BOARD_OFFSET_Y);
			}
			this.nextDropTime = System.currentTimeMillis() + this.dropDelay;
		}
	}

	/**
	 * Sinks the board one row. A block in row 23 refuses the shift and returns false; a block in
	 * row 22 sets gameOver, and the shift still runs unless a later column has row 23 filled.
	 */
	private boolean shiftRowsDown() {
		for (int c = 0; c < 16; c++) {
			if (this.blockLayer.getCell(c, 23) != 0) {
				return false;
			}
			if (this.blockLayer.getCell(c, 22) != 0) {
				PuzzleScreen.gameOver = true;
			}
		}

		// Rows are copied from the bottom up so that each source row is read before it is
		// overwritten; row 0 is then emptied.
		for (int r = 23; r > 0; r--) {
			for (int c = 0; c < 16; c++) {
				setCellType(c, r, this.blockLayer.getCell(c, r - 1));
			}
		}

		this.blockLayer.fillCells(0, 0, 16, 1, 0);
		this.rowsScrolled++;
		this.findTopCell();

		// Every fourth shift the pieces have moved one whole group, so the sprite grid moves down
		// a row and a fresh row of pieces spawns at the top; shiftSpritesDown must run first to
		// free sprite row 0.
		if (this.rowsScrolled == 4) {
			this.rowsScrolled = 0;
			shiftSpritesDown();
			for (int x = 0; x < 16; x += GROUP_SIZE) {
				spawnPiece(x, 0);
			}
		}

		this.stackHeight += CELL_DISTANCE;
		needsRedraw = true;
		return true;
	}

	// ===========================================================
	// BLOCK SPAWNING
	// ===========================================================

	private void fillPiece(int startX, int startY, int shapeIndex) {
		// Writes the shape's 16 values row by row into the 4x4 group at startX, startY, then
		// places or straightens its sprite; unlike spawnPiece, it takes the shape as given.
		int curX = startX;
		int curY = startY;
		for (int idx = 0; idx < 16; idx++) {
			setCellType(curX, curY, GameData.shapes[shapeIndex][idx]);
			curX++;

			if ((idx + 1) % 4 == 0) {
				curX = startX;
				curY++;
			}
		}
		this.placeSprite(startX, startY, shapeIndex);
	}

	/**
	 * Spawns a random piece at group startX, startY, avoiding the shape class (index mod 4) of the
	 * groups to the left, to the right and four rows below.
	 */
	private void spawnPiece(int startX, int startY) {
		int curX = startX;
		int curY = startY;

		int leftShape = -1;
		int topShape = -1;
		int rightShape = -1;
		int[] cell;
		// getCellInfo returns value 0 for an empty group, so an empty neighbour gives -1, and -1 %
		// 4 is -1 in Java, which no non-negative shape index matches; any other cell value minus
		// one is read as that neighbour's shape index.
		if (curX >= 4) {
			leftShape = ((cell = getCellInfo(curX - 4, curY)) == null) ? -1 : cell[0] - 1;
		}
		if (curY < 20) {
			topShape = ((cell = getCellInfo(curX, curY + 4)) == null) ? -1 : cell[0] - 1;
		}
		if (curX < 12) {
			rightShape = ((cell = getCellInfo(curX + 4, curY)) == null) ? -1 : cell[0] - 1;
		}

		// Avoid matching neighbouring shapes, giving up after ten attempts
		int shapeIndex = GameData.random() % this.shapeCount;
		int attempt = 0;
		// For example, a left neighbour of shape 5 has class 1, so shapes 1, 5 and 9 are redrawn;
		// after ten failed draws, the last draw is kept even if it matches.
		while ((shapeIndex % 4 == leftShape % 4 || shapeIndex % 4 == topShape % 4 || shapeIndex % 4 == rightShape % 4) &&
				attempt < 10) {
			shapeIndex = GameData.random() % this.shapeCount;
			attempt++;
		}

		for (int idx = 0; idx < 16; idx++) {
			setCellType(curX, curY, GameData.shapes[shapeIndex][idx]);
			curX++;

			if ((idx + 1) % 4 == 0) {
				curX = startX;
				curY++;
			}
		}

		this.placeSprite(startX, startY, shapeIndex);
	}

	// ===========================================================
	// BLOCK SPRITE MANAGEMENT
	// ===========================================================

	private void createSpriteGrid() {
		// Creates the sprite LayerManager and an empty 4-by-6 grid of piece sprites with zero
		// rotation; the pieces createBoard spawns need this grid.
		this.spriteLayers = new LayerManager();
		this.blockSprites = new Sprite[4][6];
		this.spriteRotation = new byte[4][6];
		for (int r = 0; r < 6; r++) {
			for (int c = 0; c < 4; c++) {
				this.blockSprites[c][r] = null;
				this.spriteRotation[c][r] = 0;
			}
		}
	}

	private void releaseSpriteGrid() {
		this.spriteLayers = null;
		this.blockSprites = null;
		this.spriteRotation = null;
	}

	/**
	 * Moves each sprite and its rotation one group row down (24 px), then empties grid row 0.
	 */
	private void shiftSpritesDown() {
		for (int r = 5; r > 0; r--) {
			for (int c = 0; c < 4; c++) {
				this.blockSprites[c][r] = this.blockSprites[c][r - 1];
				this.spriteRotation[c][r] = this.spriteRotation[c][r - 1];
				if (this.blockSprites[c][r] != null) {
					this.blockSprites[c][r].move(0, 24);
				}
			}
		}

		for (int c = 0; c < 4; c++) {
			this.blockSprites[c][0] = null;
			this.spriteRotation[c][0] = 0;
		}
	}

	/**
	 * Turns the cursor piece's sprite a quarter turn. The one-pixel moves add up to zero over four
	 * turns, and placeSprite reverses them from the stored rotation: after two turns the sprite is
	 * off by (-1, -1), which move(1, 1) undoes.
	 */
	private void rotateCursorSprite() {
		int sx = this.cursorCell[1] / 4;
		int sy = (this.cursorCell[2] - this.rowsScrolled) / 4;

		this.spriteRotation[sx][sy]++;
		this.spriteRotation[sx][sy] %= 4;

		switch (this.spriteRotation[sx][sy]) {
			case 0:
				this.blockSprites[sx][sy].setTransform(Sprite.TRANS_NONE);
				this.blockSprites[sx][sy].move(0, 1);
				break;
			case 1:
				this.blockSprites[sx][sy].setTransform(Sprite.TRANS_ROT90);
				this.blockSprites[sx][sy].move(-1, 0);
				break;
			case 2:
				this.blockSprites[sx][sy].setTransform(Sprite.TRANS_ROT180);
				this.blockSprites[sx][sy].move(0, -1);
				break;
			case 3:
				this.blockSprites[sx][sy].setTransform(Sprite.TRANS_ROT270);
				this.blockSprites[sx][sy].move(1, 0);
				break;
			default:
				break;
		}
	}

	/**
	 * The group's grid index is column / 4 and (row - rowsScrolled) / 4. A new sprite is
	 * positioned as if rowsScrolled were 0, which the spriteLayers view window corrects; an
	 * existing sprite is reset to no transform and its rotation offset is undone, keeping its
	 * frame.
	 */
	private void placeSprite(int px, int py, int frame) {
		int sx = px / 4;
		int sy = (py - this.rowsScrolled) / 4;

		if (this.blockSprites[sx][sy] == null) {
			this.spriteRotation[sx][sy] = 0;
			this.blockSprites[sx][sy] = new Sprite(PuzzleScreen.shapesImage, 24, 24);
			this.blockSprites[sx][sy].setFrame(frame);
			this.blockSprites[sx][sy].setPosition(px * CELL_DISTANCE, (py - 4 - this.rowsScrolled) * CELL_DISTANCE);
			this.blockSprites[sx][sy].defineReferencePixel(12, 12);
			this.spriteLayers.append(this.blockSprites[sx][sy]);
		} else {
			switch (this.spriteRotation[sx][sy]) {
				case 1:
					this.blockSprites[sx][sy].setTransform(Sprite.TRANS_NONE);
					this.blockSprites[sx][sy].move(1, 0);
					break;
				case 2:
					this.blockSprites[sx][sy].setTransform(Sprite.TRANS_NONE);
					this.blockSprites[sx][sy].move(1, 1);
					break;
				case 3:
					this.blockSprites[sx][sy].setTransform(Sprite.TRANS_NONE);
					this.blockSprites[sx][sy].move(0, 1);
					break;
				default:
					break;
			}

			this.spriteRotation[sx][sy] = 0;
		}
	}

	/**
	 * Removes the group's sprite from spriteLayers and from the grid; for a group with no sprite,
	 * only the rotation is reset.
	 */
	private void removeSprite(int px, int py) {
		int sx = px / 4;
		int sy = (py - this.rowsScrolled) / 4;

		this.spriteRotation[sx][sy] = 0;

		if (this.blockSprites[sx][sy] != null) {
			this.spriteLayers.remove(this.blockSprites[sx][sy]);
			this.blockSprites[sx][sy] = null;
		}
	}

	public Sprite getPlayerSprite() {
		return this.playerSprite;
	}

	// ===========================================================
	// PLAYER & CHARACTER
	// ===========================================================

	private void setLevelAndPlayer(byte levelIdx) {
		Image playerImage = GameContext.loadImage("player");
		this.levelIndex = levelIdx;
		// Only levels 0, 1, 5 and 10 set scoreStep; any other level keeps the value the field
		// already holds.
		switch (levelIdx) {
			case 0:
				this.scoreStep = 1;
				break;
			case 1:
				this.scoreStep = 1;
				break;
			case 5:
				this.scoreStep = 2;
				break;
			case 10:
				this.scoreStep = 4;
				break;
		}
		this.dropDelay = GameData.levelDropDelays[this.levelIndex];
		this.clearsLeft = GameData.levelGoals[this.levelIndex];

		// The player image holds three frames stacked vertically, played in the order 0, 1, 2, 1.
		this.playerSprite = new Sprite(playerImage, playerImage.getWidth(), playerImage.getHeight() / 3);
		this.playerSprite.setFrameSequence(PLAYER_ANIM_FRAMES);
		this.layers.append(this.playerSprite);
		// Centres the sprite on the 6-px cursor column (column × 6 + 3) and rests it 1 px above
		// the board bottom; createBoard must already have set cursorColumn.
		this.playerSprite.setPosition(this.cursorColumn * CELL_DISTANCE - (this.playerSprite.getWidth() >> 1) + 3, GameContext.boardHeight - this.playerSprite.getHeight() - 1);
		this.nextFrameTime = -1L;
		this.dropCounter = 0;
	}

	private void clearPlayerSprite() {
		this.playerSprite = null;
	}

	private void animatePlayer() {
		// getFrame is the index into PLAYER_ANIM_FRAMES. throwBlock sets index 1, and three 40 ms
		// steps bring it back to 0, which stops the animation.
		if (this.nextFrameTime != -1L) {
			if (System.currentTimeMillis() > this.nextFrameTime) {
				this.playerSprite.nextFrame();
				PuzzleScreen.needsRedraw = true;
				if (this.playerSprite.getFrame() == 0) {
					this.nextFrameTime = -1L;
				} else {
					this.nextFrameTime = System.currentTimeMillis() + PLAYER_FRAME_DELAY_MS;
				}
			}
			// Level advance is checked only while the throw animation runs, that is after a throw.
			// levelIndex + 1 must exist in every GameData level table.
			if (this.clearsLeft == 0) {
				this.levelIndex++;
				int baseTile = GameData.levelBackgroundTiles[this.levelIndex];
				for (int r = 0; r < this.boardRows; r++) {
					int toggle = r % 2;
					if (r == this.boardColumns + 1) {
						baseTile += 6;
					}
					if (r >= this.boardColumns + 1) {
						toggle = (toggle + 1) % 2;
					}

					for (int c = 0; c < this.boardColumns; c++) {
						this.backgroundLayer.setCell(c, r, baseTile + toggle);
						toggle = (toggle + 1) % 2;
					}

				}
				// The new level's shape count, delay and goal take effect at once, and the
				// background is redrawn with the same tile pattern startLevel uses.
				this.shapeCount = GameData.levelShapeCounts[this.levelIndex];
				this.dropDelay = GameData.levelDropDelays[this.levelIndex];
				this.clearsLeft = GameData.levelGoals[this.levelIndex];
			}
		}
	}

	private void moveLeft() {
		if (this.cursorColumn > 0) {
			this.playerSprite.move(-CELL_DISTANCE, 0);
			this.cursorColumn--;

			// Moving left into column 3, 7 or 11 enters a new four-column band, so the cursor
			// group is looked up again.
			if (this.cursorColumn % 4 == 3) {
				this.findTopCell();
			}

			PuzzleScreen.needsRedraw = true;
		}
	}

	private void moveRight() {
		if (this.cursorColumn < 15) {
			this.playerSprite.move(CELL_DISTANCE, 0);
			this.cursorColumn++;

			// Moving right into column 4, 8 or 12 enters a new band, so the cursor group is looked
			// up again.
			if (this.cursorColumn % 4 == 0) {
				this.findTopCell();
			}

			PuzzleScreen.needsRedraw = true;
		}
	}

	/**
	 * Launches a block from the player's column and shows the throwing frame; animatePlayer plays
	 * the rest of the sequence.
	 */
	private void throwBlock() {
		this.addRisingBlock(this.cursorColumn);
		this.playerSprite.setFrame(1);
		PuzzleScreen.needsRedraw = true;
		this.nextFrameTime = System.currentTimeMillis() + PLAYER_FRAME_DELAY_MS;
	}

	private void rotatePiece() {
		// Rotation needs a cursor group and no block in flight, since a rising block tests the
		// cells of the groups it passes.
		if (this.risingBlocks.isEmpty() && this.cursorCell != null) {
			int[][] temp = new int[4][4];

			for (int x = 0; x < 4; x++) {
				for (int y = 0; y < 4; y++) {
					temp[x][y] = this.blockLayer.getCell(this.cursorCell[1] + x, this.cursorCell[2] + y);
				}
			}

			// Cell (x, y) takes the old cell (y, 3 - x), a clockwise quarter turn: the bottom-left
			// cell (0, 3) moves to the top-left (0, 0), the same turn as the sprite's TRANS_ROT90
			// step.
			for (int x = 0; x < 4; x++) {
				for (int y = 0; y < 4; y++) {
					setCellType(this.cursorCell[1] + x, this.cursorCell[2] + y, temp[y][3 - x]);
				}
			}

			this.rotateCursorSprite();

			PuzzleScreen.needsRedraw = true;
		}
	}

	// ===========================================================
	// BOARD / LAYERS
	// ===========================================================

	private void createBoard() {
		Image blocksImage = GameContext.loadImage("blocks");

		// Both layers use the same tiles; the shadow layer has only 24 rows because setCellType
		// never copies curtain value 12 into it.
		this.shadowLayer = new TiledLayer(16, 24, blocksImage, CELL_DISTANCE, CELL_DISTANCE);
		this.blockLayer = new TiledLayer(16, 26, blocksImage, CELL_DISTANCE, CELL_DISTANCE);

		moveBoard(0, BOARD_OFFSET_Y);
		this.layers = new LayerManager();
		// LayerManager draws index 0 on top, so blocks cover their shadow; layers appended later,
		// such as the player and the background, go underneath, while rising blocks and explosions
		// are inserted at 0, above everything.
		this.layers.append(this.blockLayer);
		this.layers.append(this.shadowLayer);
		this.rowsScrolled = 0;

		// The lower group row, at row 4, is spawned first so that the pieces at row 0 can check
		// the shapes below them.
		for (int x = 0; x < 16; x += GROUP_SIZE) {
			spawnPiece(x, 4);
		}

		for (int x = 0; x < 16; x += GROUP_SIZE) {
			spawnPiece(x, 0);
		}

		// The player starts at column 8, the left edge of the third band.
		this.cursorColumn = 8;
	}

	private void clearLayers() {
		this.layers = null;
		this.blockLayer = null;
	}

	/**
	 * Returns the live list; removals should go through removeRisingBlock so that the offset list
	 * stays aligned.
	 */
	public Vector getRisingBlocks() {
		return this.risingBlocks;
	}

	/**
	 * Removes the sprite at index from layers and from both lists; an index past the end is
	 * ignored.
	 */
	public void removeRisingBlock(int index) {
		if (index < this.risingBlocks.size()) {
			this.layers.remove((Sprite) this.risingBlocks.elementAt(index));
			this.risingBlocks.removeElementAt(index);
			this.risingBlockOffsets.removeElementAt(index);
		}
	}

	// ===========================================================
	// RISING BLOCKS
	// ===========================================================

	private void loadBlockImages() {
		this.singleBlockImage = GameContext.loadImage("block");
		this.risingBlocks = new Vector();
		this.risingBlockOffsets = new Vector();
	}

	private void clearRisingBlocks() {
		this.singleBlockImage = null;
		this.risingBlocks = null;
		this.risingBlockOffsets = null;
	}

	private void addRisingBlock(int dropX) {
		Sprite sprite = new Sprite(this.singleBlockImage);
		// The sprite and its offset live in two vectors kept index-aligned, so every removal drops
		// the same index from both. The start offset is the same 114 px the sprite is placed at.
		this.risingBlocks.addElement(sprite);
		// Y position in 16.16 fixed point
		this.risingBlockOffsets.addElement(new Integer(114 << 16));
		// Inserted at index 0 so that the block draws above the board layers.
		this.layers.insert(sprite, 0);
		sprite.setPosition(dropX * CELL_DISTANCE, 114);
	}

	private void updateRisingBlocks() {
		// Moves each thrown block up and checks every cell it passes in its column this frame. The
		// first filled cell stops it: if the group holding the cell just below has a block, that
		// cell is filled and a full group is cleared; if that group is empty, the hit piece is
		// laid again unrotated. Blocks that hit nothing and leave the top are dropped.
		for (int i = 0; i < this.risingBlocks.size(); i++) {
			// Blocks rise 150 px per second, 6 px at a 40 ms frame. Above about 218 ms the product
			// overflows int, and a result that wraps negative is replaced by a fixed 15 px step.
			int speed = (GameContext.deltaTime * (150 << 16)) / 1000;
			if (speed >> 16 < 0) {
				speed = 15 << 16;
			}

			Sprite sprite = (Sprite) this.risingBlocks.elementAt(i);
			int offsetY = ((Integer) this.risingBlockOffsets.elementAt(i)).intValue();
			int currentX = sprite.getX();
			int currentY = sprite.getY();

			boolean targetReached = false;
			// Adding 24 to the sprite y gives a blockLayer row, since blockLayer sits 24 px up:
			// the start y of 114 gives row 23.
			int shiftedY = currentY - BOARD_OFFSET_Y;
			int targetCellY = shiftedY / CELL_DISTANCE;
			int targetCellX = currentX / CELL_DISTANCE;

			// The row the block reaches this frame: at 40 ms the block moves from 114 to 108, so
			// stopY is 108 / 6 + 4 = 22 and rows 23 and 22 are checked.
			int stopY = (offsetY - speed >> 16) / CELL_DISTANCE + 4;
			if (targetCellY >= 0) {
				for (int checkCellY = targetCellY; checkCellY >= stopY && checkCellY >= 0; checkCellY--) {
					// Value 12 is what sweepCurtain paints, and it counts as empty here, as it does
					// in getCellInfo and findTopCell.
					if (this.blockLayer.getCell(targetCellX, checkCellY) != 0 && this.blockLayer.getCell(targetCellX, checkCellY) != 12) {
						targetReached = true;
						this.layers.remove(sprite);
						this.risingBlocks.removeElementAt(i);
						this.risingBlockOffsets.removeElementAt(i);
						i--;
						// The group holding the empty cell just below the hit cell, where the
						// thrown block comes to rest.
						int[] cell = getCellInfo(targetCellX, checkCellY + 1);
						if (cell != null) {
							// That group already has a block, so the thrown block fills the gap
							// with the group's value.
							if (cell[0] != 0 && cell[0] != 12) {
								setCellType(targetCellX, checkCellY + 1, cell[0]);

								boolean full = true;
								for (int c = 0; c < 4 && full; c++) {
									for (int r = 0; r < 4 && full; r++) {
										int value = this.blockLayer.getCell(cell[1] + c, cell[2] + r);
										full = (value != 0 && value != 12);
									}
								}

								if (full) {
									if (GameContext.soundEnabled) {
										GameContext.soundPlayer.play(GameData.clearSound[0], 0);
									}

									if (this.clearsLeft > 0) {
										this.clearsLeft--;
									}

									this.pendingScore += this.scoreStep;

									// A clear inside an open window deepens the chain; the sprite
									// row is chosen before the increment, so level 1 uses
									// chainFrames[0].
									if (this.chainTimer != 0L && this.chainLevel < MAX_CHAIN_LEVEL) {
										this.chainSprite.setFrameSequence(chainFrames[this.chainLevel]);
										this.chainLevel++;
									}

									// The extra deltaTime is taken off again by the next update's
									// countdown, leaving a full 3000 ms window.
									this.chainTimer = 3000L + GameContext.deltaTime;

									this.explodeAt(cell[1], cell[2]);
								}
								break;
							}
							// The group below is empty, so the hit cell lies in the group just
							// above it; in the top group row there is no such group, and the
							// thrown block simply vanishes.
							if (cell[2] < GROUP_SIZE) {
								break;
							}
							if (GameContext.soundEnabled) {
								GameContext.soundPlayer.play(GameData.landSound[0], 0);
							}

							this.highlightUntil = System.currentTimeMillis() + 500L;
							// Lays the hit piece again from its shape (cell value minus one),
							// which undoes its rotation and resets its sprite; the cursor outline
							// turns red for 500 ms.
							this.fillPiece(cell[1], cell[2] - GROUP_SIZE, this.blockLayer.getCell(targetCellX, checkCellY) - 1);
							PuzzleScreen.needsRedraw = true;

							// Four coloured sparks, one per column of the piece, fall at 50, 80,
							// 40 and 90 px per second.
							PuzzleScreen.addSpark(cell[1] * CELL_DISTANCE, (cell[2] - GROUP_SIZE - 2) * CELL_DISTANCE,
								CELL_DISTANCE, CELL_DISTANCE, 0, 50, 0x00F720F7, 1);
							PuzzleScreen.addSpark((cell[1] + 1) * CELL_DISTANCE, (cell[2] - GROUP_SIZE - 2) * CELL_DISTANCE,
								CELL_DISTANCE, CELL_DISTANCE, 0, 80, 0x0021C7F7, 1);
							PuzzleScreen.addSpark((cell[1] + 2) * CELL_DISTANCE, (cell[2] - GROUP_SIZE - 2) * CELL_DISTANCE,
								CELL_DISTANCE, CELL_DISTANCE, 0, 40, 0x0010F710, 1);
							PuzzleScreen.addSpark((cell[1] + 3) * CELL_DISTANCE, (cell[2] - GROUP_SIZE - 2) * CELL_DISTANCE,
								CELL_DISTANCE, CELL_DISTANCE, 0, 90, 0x00F7F721, 1);

							if (GameContext.vibrationEnabled) {
								Display.getDisplay(GameContext.midlet).vibrate(500);
							}

							break;
						}
					}
				}
			}

			if (!targetReached) {
				// A block keeps rising until its new y would be more than 24 px above the board
				// top; then it is removed.
				if (offsetY - speed >> 16 >= -24 && targetCellY >= 0) {
					sprite.setPosition(currentX, offsetY - speed >> 16);
					this.risingBlockOffsets.setElementAt(new Integer(offsetY - speed), i);
				} else {
					this.layers.remove(sprite);
					this.risingBlocks.removeElementAt(i);
					this.risingBlockOffsets.removeElementAt(i);
					i--;
				}
			}

			PuzzleScreen.needsRedraw = true;
		}
	}

	// ===========================================================
	// CELL OPERATIONS
	// ===========================================================

	private int[] findTopCell() {
		int[] cell = null;

		// Tests the band's groups from row 23 upward in steps of 4 and stops at the first one
		// holding a block, so cursorCell is the lowest occupied group; when none holds one, the
		// last group tested is returned with value 0 and cursorCell becomes null.
		for (int i = 23; i >= 0 && ((cell = getCellInfo(this.cursorColumn, i))[0] == 0 || cell[0] == 12); i -= 4) {
		}

		if (cell[0] == 0 || cell[0] == 12) {
			this.cursorCell = null;
		} else {
			this.highlightUntil = 0L;
			this.cursorCell = cell;
			PuzzleScreen.needsRedraw = true;
		}
		return cell;
	}

	// Returns { first non-empty cell value, group column, group row } of the 4x4 group containing the cell
	private int[] getCellInfo(int px, int py) {
		int[] cell = new int[3];
		cell[0] = 0;
		cell[1] = px / 4 << 2;
		// Group rows are offset by rowsScrolled: with rowsScrolled 2, cell row 9 gives (7 / 4) × 4
		// + 2 = 6, so the group covers rows 6 to 9.
		cell[2] = ((py - this.rowsScrolled) / 4 << 2) + this.rowsScrolled;

		int offsetY = 0;
		// Scans the group column by column, top to bottom, stopping at the first cell that is
		// neither 0 nor 12; rows 24 and 25 are never read.
		for (int offsetX = 0; offsetX < 4 && (cell[0] == 0 || cell[0] == 12) && cell[2] + offsetY < 24;
			 offsetX++, offsetY = 0) {
			for (; offsetY < 4 && (cell[0] == 0 || cell[0] == 12) && cell[2] + offsetY < 24; offsetY++) {
				cell[0] = this.blockLayer.getCell(cell[1] + offsetX, cell[2] + offsetY);
			}
		}
		if (cell[0] == 12) {
			cell[0] = 0;
		}
		return cell;
	}

	/**
	 * Writes a cell and mirrors it into the shadow as tile 11 or 0; value 12 skips the shadow,
	 * which also keeps curtain rows 24 and 25 off the 24-row shadow layer.
	 */
	private void setCellType(int px, int py, int val) {
		this.blockLayer.setCell(px, py, val);
		if (val != 12) {
			this.shadowLayer.setCell(px, py, (val == 0) ? val : 11);
		}
	}

	/**
	 * setPosition is absolute, so dx and dy are the layer position, not a step; the shadow sits 1
	 * px right and 3 px down.
	 */
	private void moveBoard(int dx, int dy) {
		this.blockLayer.setPosition(dx, dy);
		this.shadowLayer.setPosition(dx + 1, dy + 3);
	}

	// ===========================================================
	// EFFECTS
	// ===========================================================

	public static void initEffects() {
		PuzzleScreen.debris = new Vector();
		PuzzleScreen.sparks = new Vector();
	}

	public static void clearEffects() {
		PuzzleScreen.debris = null;
		PuzzleScreen.sparks = null;
	}

	/**
	 * Debris slots hold x, y, width, height, target width and stage, in pixels relative to the
	 * board; the stage starts at 0.
	 */
	public static void addDebris(int x, int y, int width, int height, int targetSize) {
		int[] piece = new int[6];
		piece[0] = x;
		piece[1] = y;
		piece[2] = width;
		piece[3] = height;
		piece[4] = targetSize;
		piece[5] = 0;
		PuzzleScreen.debris.addElement(piece);
	}

	/**
	 * Position and velocity are stored in 16.16 fixed point, with velocity in pixels per second;
	 * each spark lives 8 updates unless it leaves the screen first.
	 */
	public static void addSpark(int x, int y, int width, int height, int velX, int velY, int color, int shadow) {
		int[] spark = new int[9];
		spark[0] = x << 16;
		spark[1] = y << 16;
		spark[2] = width;
		spark[3] = height;
		spark[4] = velX << 16;
		spark[5] = velY << 16;
		spark[6] = 8;
		spark[7] = color;
		spark[8] = shadow;
		PuzzleScreen.sparks.addElement(spark);
	}

	/**
	 * Advances every spark and debris piece one step and returns true when both lists are empty.
	 */
	public static boolean updateEffects() {
		for (int i = 0; i < PuzzleScreen.sparks.size(); i++) {
			int[] spark = (int[]) PuzzleScreen.sparks.elementAt(i);

			// Fixed-point move: at 40 ms, a spark at 100 px/s gains 40 × (100 << 16) / 1000 = 4 <<
			// 16, four pixels.
			spark[0] += (GameContext.deltaTime * spark[4]) / 1000;

			spark[1] += (GameContext.deltaTime * spark[5]) / 1000;

			spark[SPARK_LIFE]--;

			if (spark[SPARK_LIFE] == 0 || spark[0] >> 16 < 0 || spark[1] >> 16 < 0 ||
				spark[0] >> 16 > GameContext.screenWidth || spark[1] >> 16 > GameContext.screenHeight) {
				// Removing at i and stepping i back keeps the next element from being skipped.
				PuzzleScreen.sparks.removeElementAt(i);
				i--;
			}
		}

		for (int j = 0; j < PuzzleScreen.debris.size(); j++) {
			int[] piece = (int[]) PuzzleScreen.debris.elementAt(j);

			// Debris stages, traced for explodeAt's 24-px square with target 36: stage 0 widens to
			// 36 in one step; stage 1 narrows through 24 and 12, then clamps to 2 while the height
			// grows to 60; stage 2 shortens through 44, 28 and 12, then clamps to 2 and fires five
			// sparks; stage 3, which is not drawn, grows 10, 18, 26, 34, 42 and is removed once
			// wider than 36.
			switch (piece[DEBRIS_STAGE]) {
				case 0:
					piece[0] -= CELL_DISTANCE;

					piece[2] += 12;
					if (piece[2] >= piece[4]) {
						piece[DEBRIS_STAGE]++;
					}

					break;
				case 1:
					piece[0] += CELL_DISTANCE;

					piece[2] -= 12;
					piece[1] -= CELL_DISTANCE;

					piece[3] += 12;
					if (piece[2] <= 2) {
						piece[2] = 2;
						piece[DEBRIS_STAGE]++;
					}
					break;
				case 2:
					piece[1] += 8;

					piece[3] -= 16;
					if (piece[3] <= 2) {
						piece[3] = 2;
						piece[DEBRIS_STAGE]++;
						for (int n = 0; n < FIREWORK_BURST_SIZE; n++) {
							int velX;
							int velY;
							int dirX = (GameData.random() & 0x1) == 1 ? 1 : -1;
							int dirY = (GameData.random() & 0x1) == 1 ? 1 : -1;
							velX = dirX * (GameData.random() % 100);
							velY = dirY * (GameData.random() % 100);

							// A component between 1 and 39 in size pushes the other to ±100,
							// keeping its sign, with 0 counting as negative: velX 20 and velY -70
							// become 20 and -100.
							if ((velX > 0 && velX < FIREWORK_DIAGONAL_THRESHOLD) ||
									(velX < 0 && velX > -FIREWORK_DIAGONAL_THRESHOLD)) {
								velY = ((velY > 0) ? 1 : -1) * FIREWORK_DIAGONAL_FORCE;
							}
							if ((velY > 0 && velY < FIREWORK_DIAGONAL_THRESHOLD) ||
									(velY < 0 && velY > -FIREWORK_DIAGONAL_THRESHOLD)) {
								velX = ((velX > 0) ? 1 : -1) * FIREWORK_DIAGONAL_FORCE;
							}

							PuzzleScreen.addSpark(piece[0], piece[1], 4, 4, velX, velY, -1, 0);
						}
					}
					break;
				case 3:
					piece[0] -= 4;
					piece[2] += 8;

					piece[1] -= 4;
					piece[3] += 8;
					if (piece[2] > piece[4]) {
						PuzzleScreen.debris.removeElementAt(j);
						j--;
					}
					break;
			}
		}

		if (PuzzleScreen.debris.size() + PuzzleScreen.sparks.size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Draws sparks, each with an optional black shadow 1 px down-right, then draws debris pieces
	 * in white while their stage is under 3; a spark near the right edge, or any debris at all,
	 * sets repaintAll.
	 */
	public static void paintEffects(Graphics g) {

		for (int i = 0; i < PuzzleScreen.sparks.size(); i++) {

			int[] spark = (int[]) PuzzleScreen.sparks.elementAt(i);
			if (spark[SPARK_SHADOW] != 0) {
				g.setColor(0x00000000);

				g.fillRect(GameContext.boardX + (spark[0] >> 16) + SHADOW_OFFSET, GameContext.boardY +
						(spark[1] >> 16) + SHADOW_OFFSET, spark[2], spark[3]);
			}
			g.setColor(spark[SPARK_COLOR]);

			if (spark[0] >> 16 >= GameContext.boardX + GameContext.boardWidth - 32) {
				repaintAll = true;
			}
			g.fillRect(GameContext.boardX + (spark[0] >> 16), GameContext.boardY + (spark[1] >> 16), spark[2], spark[3]);
			PuzzleScreen.needsRedraw = true;
		}

		g.setColor(-1);
		for (int j = 0; j < PuzzleScreen.debris.size(); j++) {
			int[] piece = (int[]) PuzzleScreen.debris.elementAt(j);

			if (piece[DEBRIS_STAGE] < DEBRIS_HIDDEN_STAGE) {
				g.fillRect(GameContext.boardX + piece[0], GameContext.boardY + piece[1], piece[2], piece[3]);
			}

			repaintAll = true;
			PuzzleScreen.needsRedraw = true;
		}
	}

	// ===========================================================
	// DIGIT RENDERING
	// ===========================================================

	public void drawDigits(Graphics g, String text, int x, int y) {
		// Draws each digit from a 6-by-9 px cell at x = 6 × digit on digitSheet; other characters
		// draw nothing but still take their 6-px slot.
		for (int i = 0; i < text.length(); i++) {
			if (DIGITS.indexOf(text.charAt(i)) != -1 && text.charAt(i) >= '0' && text.charAt(i) <= '9') {
				PuzzleScreen.digitSheet.draw(g, 6 * (text.charAt(i) - '0'), 0, x + 6 * i, y, 6, 9, 0, true);
			}
		}
	}

	// ===========================================================
	// CREATURES
	// ===========================================================

	private void createCreatures() {
		Image nuggetImage = GameContext.loadPackedImage("pepite.bin");
		Image squareImage = GameContext.loadPackedImage("carre.bin");
		Image coneImage = GameContext.loadPackedImage("cone.bin");
		this.nextSpawnTime = 0L;
		this.spawnIndex = 0;
		// Each creature gets this screen and its layers; frame sizes are 24×22, 22×22 and 22×25 by
		// type.
		this.creatures = new Creature[6];
		this.creatures[0] = new Creature((byte) 0, this, this.layers, squareImage, 24, 22);
		this.creatures[1] = new Creature((byte) 0, this, this.layers, squareImage, 24, 22);
		this.creatures[2] = new Creature((byte) 0, this, this.layers, squareImage, 24, 22);
		this.creatures[3] = new Creature((byte) 1, this, this.layers, coneImage, 22, 22);
		this.creatures[4] = new Creature((byte) 1, this, this.layers, coneImage, 22, 22);
		this.creatures[5] = new Creature((byte) 2, this, this.layers, nuggetImage, 22, 25);
		this.creatures[0].setFrameSequence(SQUARE_ANIM_FRAMES);
		this.creatures[1].setFrameSequence(SQUARE_ANIM_FRAMES);
		this.creatures[2].setFrameSequence(SQUARE_ANIM_FRAMES);
		this.creatures[3].setFrameSequence(CONE_ANIM_FRAMES);
		this.creatures[4].setFrameSequence(CONE_ANIM_FRAMES);
		this.creatures[5].setFrameSequence(NUGGET_ANIM_FRAMES);
		// Reads scoreStep, so this must run after setLevelAndPlayer.
		switch (this.scoreStep) {
			case 1:
				this.targetScore = 60;
				break;
			case 2:
				this.targetScore = 80;
				break;
			case 4:
				this.targetScore = 100;
				break;
			default:
				break;
		}
		// All creatures start inactive; updateCreatures decides when each one spawns.
		this.creatures[0].setActive(false);
		this.creatures[1].setActive(false);
		this.creatures[2].setActive(false);
		this.creatures[3].setActive(false);
		this.creatures[4].setActive(false);
		this.creatures[5].setActive(false);
	}

	private void updateCreatures() {
		// With the stack under four rows, every available creature among the first five spawns at
		// once.
		if (this.stackHeight / CELL_DISTANCE < 4) {
			for (int i = 0; i < this.creatures.length - 1; i++) {
				if (this.creatures[i].isAvailable()) {
					this.creatures[i].spawn();
				}
			}
		}
		// Every 4 s, a start index random() % 5 is tried upward for an available creature; finding
		// one sets spawnIndex to -1, which skips the downward search, and otherwise the search
		// continues downward from below the start.
		if (this.nextSpawnTime < System.currentTimeMillis()) {
			this.nextSpawnTime = System.currentTimeMillis() + 4000L;
			this.spawnIndex = GameData.random() % 5;
			for (int i = this.spawnIndex; i < this.creatures.length - 1; i++) {
				if (this.creatures[i].isAvailable()) {
					this.creatures[i].spawn();
					this.spawnIndex = -1;
					break;
				}
			}
			for (int i = this.spawnIndex - 1; i >= 0; i--) {
				if (this.creatures[i].isAvailable()) {
					this.creatures[i].spawn();
					break;
				}
			}
		}
		// Creature 5 spawns each time score reaches targetScore, which then moves on by the
		// level's step: with scoreStep 2, at 80, 160, 240 and so on.
		if (this.score >= this.targetScore) {
			this.creatures[5].spawn();
			switch (this.scoreStep) {
				case 1:
					this.targetScore += 60;
					break;
				case 2:
					this.targetScore += 80;
					break;
				case 4:
					this.targetScore += 100;
					break;
				default:
					break;
			}
		}
		// On game over, creatures are switched off instead of updated.
		for (int i = 0; i < this.creatures.length; i++) {
			if (!gameOver) {
				this.creatures[i].update();
			} else {
				this.creatures[i].setActive(false);
			}
		}
	}

	private void clearCreatures() {
		this.creatures = null;
	}

	// ===========================================================
	// EXPLOSIONS
	// ===========================================================

	private void createExplosions() {
		this.explosions = new Vector();
		this.explosionImage = GameContext.loadPackedImage("explosion.bin");
		this.explosionFrameTime = 0L;
	}

	/**
	 * The explosion image holds five frames side by side; the reference pixel (18, 16) is placed
	 * at x, y, and the sprite is inserted on top of layers.
	 */
	public void addExplosion(int x, int y) {
		Sprite sprite = new Sprite(this.explosionImage, this.explosionImage.getWidth() / 5, this.explosionImage.getHeight());
		sprite.defineReferencePixel(18, 16);
		sprite.setRefPixelPosition(x, y);
		this.explosions.addElement(sprite);
		this.layers.insert(sprite, 0);
	}

	private void updateExplosions() {
		// All explosions share one 100 ms clock; a sprite that has reached frame 4 is removed on
		// the next update, so each lasts about 400 ms.
		boolean advance = false;
		if (this.explosionFrameTime < System.currentTimeMillis()) {
			this.explosionFrameTime = System.currentTimeMillis() + 100L;
			advance = true;
		}
		for (int i = 0; i < this.explosions.size(); i++) {
			Sprite sprite = (Sprite) this.explosions.elementAt(i);
			if (sprite.getFrame() == 4) {
				this.explosions.removeElementAt(i);
				this.layers.remove(sprite);
				i--;
			} else if (advance) {
				sprite.nextFrame();
			}
		}
	}

	private void clearExplosions() {
		this.explosionImage = null;
		this.explosions = null;
	}

}
