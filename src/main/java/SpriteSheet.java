/*
 * Wraps one image with its size and draws rectangular regions of it, either through drawRegion
 * with a transform or by drawing the whole sheet through a clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

	// ===========================================================
	// FIELDS
	// ===========================================================

	// The sheet image's size in pixels
	public int width;
	public int height;

	private Image image;

	// ===========================================================
	// INIT
	// ===========================================================

	public SpriteSheet(Image image) {
		this.image = image;
		this.width = image.getWidth();
		this.height = image.getHeight();
	}

	// ===========================================================
	// DRAWING
	// ===========================================================

	/**
	 * Copies the region at (srcX, srcY) of the sheet to (x, y), turned by a Sprite transform. With
	 * clip the sheet is drawn through a clip on the target rectangle instead, and the caller's clip
	 * is restored after.
	 */
	public void draw(Graphics g, int srcX, int srcY, int x, int y, int width, int height, int transform, boolean clip) {
		if (clip) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			// clipRect intersects the current clip, so the drawing stays inside both the caller's
			// area and the target rectangle. The transform is not used on this path.
			g.clipRect(x, y, width, height);
			// Shifting the whole sheet by the source corner lines (srcX, srcY) up with (x, y).
			// Example: source (16, 0) drawn to (40, 40) puts the sheet at (24, 40).
			g.drawImage(this.image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		} else {
			g.drawRegion(this.image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

}
