/*
 * Loads an image from a resource path, splits it into a grid of equal frames, and draws either the
 * whole image or one frame, clipped to a 240 by 320 area. Loading is tried at construction and
 * again by each draw call until it succeeds; while loaded is false, draws do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	public int imageWidth;
	public int imageHeight;
	public int frameWidth;
	public int frameHeight;
	private int columns;
	private int rows;
	private Image image;
	public boolean loaded;
	private String imagePath;
	private int offsetX;
	private int offsetY;
	/**
	 * Bounds used for culling and clipping, set to 240 by 320 in the constructor.
	 */
	public int screenWidth;
	public int screenHeight;

	public SpriteSheet(String imagePath, int columns, int rows, boolean preload) {
		imageHeight = 0;
		frameWidth = 0;
		frameHeight = 0;
		screenWidth = 240;
		screenHeight = 320;
		offsetX = 0;
		offsetY = 0;
		this.columns = 1;
		this.rows = 1;
		this.imageWidth = 0;
		this.imagePath = imagePath;
		this.columns = columns;
		this.rows = rows;
		image = null;
		loaded = false;
		loadImage();
	}

	public final void drawImage(Graphics g, int x, int y) {
		if (!loaded) loadImage();
		if (loaded) {
			int drawW = imageWidth;
			int drawH = imageHeight;
			int clipX = x;
			int clipY = y;
			// Return early when the image lies entirely off screen on any side.
			if (x + imageWidth <= 0 || y + imageHeight <= 0) return;
			if (x >= screenWidth || y >= screenHeight) return;
			// Shrink the clip to the visible part; x = -10 with width 50 gives a clip starting at
			// 0 that is 40 wide.
			if (clipX < 0) {
				drawW += clipX;
				clipX = 0;
			}
			if (clipY < 0) {
				drawH += clipY;
				clipY = 0;
			}
			if (x + drawW > screenWidth) drawW = screenWidth - x;
			if (y + drawH > screenHeight) drawH = screenHeight - y;
			g.setClip(clipX, clipY, drawW, drawH);
			g.drawImage(image, x, y, 0);
		}
	}

	public final void drawFrameCentered(Graphics g, int cx, int cy, int frameIndex) {
		if (!loaded) loadImage();
		// Shift by half the frame size so that (cx, cy) is the frame's centre; 32-pixel frames at
		// cx 100 start at x 84.
		if (loaded) drawFrame(g, cx - (frameWidth >> 1), cy - (frameHeight >> 1), frameIndex);
	}

	public final void drawFrame(Graphics g, int x, int y, int frameIndex) {
		if (!loaded) loadImage();
		if (loaded) {
			// Frames are numbered row by row; index 5 in a 4-column sheet is column 1, row 1.
			int col = frameIndex % columns;
			if (col < 0) col = -col;
			int row = frameIndex / columns;
			// The whole image is drawn shifted so that the chosen frame lands at (x, y), and the
			// clip hides its neighbours; column 1 of 32-wide frames draws the image at x - 32.
			int srcX = x - col * frameWidth;
			int srcY = y - row * frameHeight;
			int drawW = frameWidth;
			int drawH = frameHeight;
			int clipX = x;
			int clipY = y;
			if (x + drawW <= 0 || y + drawH <= 0) return;
			if (x >= screenWidth || y >= screenHeight) return;
			if (clipX < 0) {
				drawW += clipX;
				clipX = 0;
			}
			if (clipY < 0) {
				drawH += clipY;
				clipY = 0;
			}
			if (clipX + drawW > screenWidth) drawW = screenWidth - clipX;
			if (clipY + drawH > screenHeight) drawH = screenHeight - clipY;
			g.setClip(clipX, clipY, drawW, drawH);
			g.drawImage(image, srcX, srcY, 0);
		}
	}

	/**
	 * Frame sizes use integer division, so leftover pixels belong to no frame; any exception,
	 * including a missing resource or a zero column or row count, gives a false return.
	 */
	public final boolean loadImage() {
		try {
			image = Image.createImage(imagePath);
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			frameWidth = imageWidth / columns;
			frameHeight = imageHeight / rows;
			loaded = true;
		} catch (Exception e) {
			loaded = false;
		}
		return loaded;
	}
}
