/*
 * Moves a sprite across the board from one edge to the other at a speed set by its type, and when
 * it overlaps a rising block it takes that block, adds an explosion and leaves play. The screen
 * calls spawn to bring an idle creature in and update once a frame. setActive is the one place
 * that ties the active flag to the sprite's place in the layer manager, so a creature is in the
 * layers only while it is active. X is kept in 16.16 fixed point and copied to the sprite each
 * frame, while y stays where spawn put it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public class Creature extends Sprite {

	// ===========================================================
	// CONSTANTS
	// ===========================================================

	// Pixels a second, by type: the squares, the cones, the nugget
	private static final int[] SPEEDS = { 24, 32, 16 };

	// The nugget's type: hitting it also blows the stack's front row
	private static final byte NUGGET = 2;

	// ===========================================================
	// PRIVATE FIELDS
	// ===========================================================

	private byte type;

	private PuzzleScreen screen;

	private LayerManager layers;

	private boolean active;

	// 1 heading right, -1 heading left
	private int direction;

	/**
	 * X position in 16.16 fixed point, so that a few pixels a second still move at 40 ms frames.
	 */
	private int fixedX;

	// ===========================================================
	// INIT & STATE
	// ===========================================================

	public Creature(byte type, PuzzleScreen screen, LayerManager layers, Image image, int frameWidth, int frameHeight) {
		super(image, frameWidth, frameHeight);
		this.type = type;
		this.screen = screen;
		this.layers = layers;
	}

	public void setActive(boolean active) {
		this.active = active;
		// On top of the board, like the rising blocks and explosions
		if (active) {
			this.layers.insert(this, 0);
		} else {
			this.layers.remove(this);
		}
	}

	public boolean isAvailable() {
		return !this.active;
	}

	// ===========================================================
	// MOVEMENT
	// ===========================================================

	/**
	 * Enters at the left or right edge of the board, at a random height in the open band between
	 * the stack front and the top of the player, and heads for the other edge.
	 */
	public void spawn() {
		if (this.active) {
			return;
		}
		int top = Math.max(this.screen.stackHeight, 0);
		int band = this.screen.getPlayerSprite().getY() - this.getHeight() - top;
		// The band is the free height between the stack front and the player's top, less the
		// creature's own height. When it is zero or negative the creature enters at top. Example:
		// top 30, player at y 100 and height 10 give band 60, so y runs from 30 to 89.
		int y = top + ((band > 0) ? GameData.random() % band : 0);

		this.direction = ((GameData.random() & 1) == 0) ? 1 : -1;
		// It starts just at the limits that update tests, one width off the left or exactly at
		// boardWidth, so its first frame moves it inward rather than sending it away.
		int x = (this.direction > 0) ? -this.getWidth() : GameContext.boardWidth;
		this.fixedX = x << 16;
		this.setPosition(x, y);
		this.setActive(true);
	}

	public void update() {
		if (!this.active) {
			return;
		}
		this.nextFrame();
		// The speed is scaled to 16.16 and divided by 1000 before the frame time multiplies it.
		// For speed 16 that is 1048 units a millisecond, so a 40 ms frame adds 41920 units, about
		// 0.64 px.
		this.fixedX += this.direction * (SPEEDS[this.type] << 16) / 1000 * GameContext.deltaTime;
		this.setPosition(this.fixedX >> 16, this.getY());
		// Once it is fully past either edge the run ends, with no explosion.
		if (this.getX() > GameContext.boardWidth || this.getX() < -this.getWidth()) {
			this.setActive(false);
			return;
		}

		// A rising block that it touches is taken, and the creature explodes.
		Vector blocks = this.screen.getRisingBlocks();
		for (int i = 0; i < blocks.size(); i++) {
			// Pixel-level collision is off, so bounding rectangles decide.
			if (this.collidesWith((Sprite) blocks.elementAt(i), false)) {
				// Only the first block it touches is taken. The return right after keeps the loop
				// off the indexes that the removal shifted.
				this.screen.removeRisingBlock(i);
				this.screen.addExplosion(this.getX() + this.getWidth() / 2, this.getY() + this.getHeight() / 2);
				if (this.type == NUGGET) {
					this.screen.explodeTopRow();
				}
				this.setActive(false);
				return;
			}
		}
	}

}
