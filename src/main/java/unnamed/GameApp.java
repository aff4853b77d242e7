/*
 * Tracks which keys are held, draws numbers with a bitmap font sheet, and controls one looping
 * MIDI player. pressKey and releaseKey set and clear public flags that game code polls, and
 * resetKeys clears them all at once. The constructor loads the font sheet, computeCharMetrics must
 * run next to size the glyph cells, and drawNumber then measures the digits and hands the string
 * to drawText. playMidi must build the player before playTrack can start it; pauseMusic and resume
 * stop and restart the last track played.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameApp {
    
    private static int defaultSize = 100;
	private int screenHeight;
    public int screenWidth;
	public boolean soundSupported;
	private int[] keyCodes;
	public boolean keyUp;
    public boolean keyDown;
    public boolean keyLeft;
    public boolean keyRight;
    public boolean keyStar;
    public boolean keyHash;
	public boolean[] digitKeys;
	public int currentDigit;
	private int[] charWidths;
	public int[] charHeights;
	private int[] charSpacing;
	private int[] charAdvance;
	
	private Image[] fontImages;
	
	private String[] texts;
	private int[][] fontData;
	private int fontCount;
	private int textOffset;
	public boolean musicEnabled;
	public boolean paused;

	public GameApp(int ncolors) {
		soundSupported = true;
		// Each action accepts the codes at these indices: 0–1 up, 2–3 down, 4–5 left, 6–7 right, 8
		// fire, 9 star and 10–11 hash. Star and hash also accept the standard keypad codes.
		keyCodes = new int[] {-1, 1, -2, 6, -3, 2, -4, 5, -5, -6, -7, -8};
		keyUp = false;
		keyDown = false;
		keyLeft = false;
		keyRight = false;
		keyStar = false;
		keyHash = false;
		digitKeys = new boolean[10];
		currentDigit = 0;
		charWidths = new int[3];
		charHeights = new int[3];
		charSpacing = new int[3];
		charAdvance = new int[3];
		textOffset = 0;
		fontImages = null;
		musicEnabled = true;
		player = null;
		midiStream = null;
		currentTrack = -1;
		Font.getDefaultFont();
		screenWidth = 240;
		screenHeight = 320;
		fontCount = 1;
		fontImages = new Image[fontCount];
		texts = new String[defaultSize];
		try {
			fontImages[0] = Image.createImage("/pic/RegularFont0.png");
		} catch (IOException e) {
			System.out.println("Didnt find the font file (" + "/pic/RegularFont0.png" + ")");
		}
		fontData = new int[3][defaultSize];
		resetKeys();
		System.gc();
	}
        
	public final void pressKey(int k) {
		if (k == keyCodes[0] || k == keyCodes[1]) {
			keyUp = true;
		}
		if (k == keyCodes[2] || k == keyCodes[3]) {
			keyDown = true;
		}
		if (k == keyCodes[4] || k == keyCodes[5]) {
			keyLeft = true;
		}
		if (k == keyCodes[6] || k == keyCodes[7]) {
			keyRight = true;
		}
		if (k == keyCodes[8]) {
			keyFire = true;
		}
		if (k == keyCodes[9] || k == Canvas.KEY_STAR) {
			keyStar = true;
		}
		if (k == keyCodes[10] || k == keyCodes[11] || k == Canvas.KEY_POUND) {
			keyHash = true;
		}
		if (k >= Canvas.KEY_NUM0 && k <= Canvas.KEY_NUM9) {
			digitKeys[k - Canvas.KEY_NUM0] = true;
		}
		// keyStarHeld follows only the keypad star key, while keyStar also follows table index 9.
		if (k == Canvas.KEY_STAR) {
			keyStarHeld = true;
		}
	}

	public final void releaseKey(int k) {
		if (k == keyCodes[0] || k == keyCodes[1]) {
			keyUp = false;
		}
		if (k == keyCodes[2] || k == keyCodes[3]) {
			keyDown = false;
		}
		if (k == keyCodes[4] || k == keyCodes[5]) {
			keyLeft = false;
		}
		if (k == keyCodes[6] || k == keyCodes[7]) {
			keyRight = false;
		}
		if (k == keyCodes[9] || k == Canvas.KEY_STAR) {
			keyStar = false;
		}
		if (k == keyCodes[8]) {
			keyFire = false;
		}
		if (k == keyCodes[10] || k == keyCodes[11] || k == Canvas.KEY_POUND) {
			keyHash = false;
		}
		if (k >= Canvas.KEY_NUM0 && k <= Canvas.KEY_NUM9) {
			digitKeys[k - Canvas.KEY_NUM0] = false;
		}
		if (k == Canvas.KEY_STAR) {
			keyStarHeld = false;
		}
	}

	/**
	 * Loads a MIDI resource into a player that is set to loop without end and is prefetched, ready
	 * for playTrack. Media and I/O errors are swallowed, so player keeps its previous value, and
	 * while it is null playTrack does nothing.
	 */
	public final void playMidi(String path) {
		try {
			midiStream = getClass().getResourceAsStream(path);
			player = Manager.createPlayer(midiStream, "audio/midi");
			player.realize();
			player.setLoopCount(-1);
			player.prefetch();
		} catch (MediaException e) {
		} catch (IOException e) {
		}
	}

	private Player player;

	private InputStream midiStream;

	private int currentTrack;
       
    public boolean keyFire;
    public boolean keyStarHeld;

	/**
	 * Splits each sheet into a 13-by-6 grid of cells. The step between glyphs is the cell width
	 * less five, and a space advances half that step plus one. A 260-pixel-wide sheet gives a cell
	 * of 20, a step of 15 and a space of 8. The widths start at zero, so this must run before any
	 * text is drawn.
	 */
	public final void computeCharMetrics() {
		for (int i = 0; i < fontCount; i++) {
			charWidths[i] = fontImages[i].getWidth() / 13;
			charHeights[i] = fontImages[i].getHeight() / 6;
			charSpacing[i] = charWidths[i] - 1;
			charSpacing[i] -= 4;
			charAdvance[i] = charSpacing[i] / 2 + 1;
		}
	}

	/**
	 * The width is one cell plus one step per extra digit: 345 with cell 20 and step 15 gives 20 +
	 * 2 × 15 = 50. Anchor bits place the number on the screen, and x and y are added as an offset.
	 * Bit 8 right-aligns, 32 bottom-aligns, 2 centres horizontally and 1 centres vertically, and
	 * later checks override earlier ones. Centred on a 240-wide screen, 345 starts at (240 − 50)
	 * >> 1 = 95, plus x.
	 */
	public final void drawNumber(Graphics g, int x, int y, int number, int anchor) {
		int dx = 0;
		int dy = 0;
		int tmp = number;
		int len = charWidths[0];
		for (; tmp > 9; len += charSpacing[0]) {
			tmp /= 10;
		}
		if ((anchor & 8) != 0) {
			dx = screenWidth - len;
		}
		if ((anchor & 32) != 0) {
			dy = screenHeight - charHeights[0];
		}
		if ((anchor & 2) != 0) {
			dx = screenWidth - len >> 1;
		}
		if ((anchor & 1) != 0) {
			dy = screenHeight - charHeights[0] >> 1;
		}
		String s = "" + number;
		drawText(g, s, x + dx, y + dy, 0);
	}

	/**
	 * Maps a–z to glyphs 0–25, A–Z to 26–51, digits to 52–61, '!' to 62, '?' to 63 and ',' to 64.
	 * Space and '*' only advance the pen. For example 'C' is 67 − 39 = 28, which is column 28 % 13
	 * = 2 and row 28 / 13 = 2.
	 */
	private void drawText(Graphics g, String s, int x, int y, int fontIndex) {
		int length = s.length();
		for (int j = 0; j < length; j++) {
			int word = s.charAt(j);
			boolean space = false;
			if (word == 32) {
				space = true;
			} else if (word >= 97 && word <= 122) {
				word -= 97;
			} else if (word >= 65 && word <= 90) {
				word -= 39;
			} else if (word >= 48 && word <= 57) {
				word += 4;
			} else {
				if (word == 42) {
					space = true;
				}
				if (word == 33) {
					word = 62;
				}
				if (word == 63) {
					word = 63;
				}
				if (word == 44) {
					word = 64;
				}
			}
			int col = word % 13;
			int row = word / 13;
			int srcX = col * charWidths[fontIndex];
			int srcY = row * charHeights[fontIndex];
			if (!space) {
				int _x = x;
				int _y = y;
				int _width = charWidths[fontIndex];
				int _height = charHeights[fontIndex];
				if (_x < 0) {
					_width += _x;
					_x = 0;
				}
				if (_y < 0) {
					_height += _y;
					_y = 0;
				}
				if (_x + _width >= screenWidth) {
					_width = screenWidth - _x - 1;
				}
				if (_y + _height >= screenHeight) {
					_height = screenHeight - _y - 1;
				}
				// The clip is the glyph cell trimmed to the screen, and the whole sheet is drawn
				// shifted so that this cell lands at x, y. The clip is still set when the method
				// returns.
				g.setClip(_x, _y, _width, _height);
				g.drawImage(fontImages[fontIndex], x - srcX, y - srcY, 0);
				x += charSpacing[fontIndex];
				continue;
			}
			x += charAdvance[fontIndex];
		}
	}

	public final void resetKeys() {		
		for (int a = 0; a < 10; a++) {
			digitKeys[a] = false;
		}
		keyUp = false;
		keyDown = false;
		keyLeft = false;
		keyRight = false;
		keyStar = false;
		keyHash = false;
		keyFire = false;
		keyStarHeld = false;
	}

	public final void resumeMusic() {
		if (currentTrack != -1) {
			playTrack(currentTrack);
		}
	}

	/**
	 * Only track 0 is played, and only when a player exists and music is on. The track is
	 * remembered so that resumeMusic and pauseMusic can act on it. A 200 ms pause comes before
	 * realize and start, whose failures are only printed.
	 */
	public final void playTrack(int i) {
		if (i >= 1) {
			return;
		}
		if (player == null) {
			return;
		}
		if (!musicEnabled) {
			return;
		}
		currentTrack = i;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e3) {
		}
		try {
			player.realize();
		} catch (MediaException e2) {
			System.out.println("Start realize exc: " + e2);
		}
		try {
			player.start();
		} catch (MediaException e1) {
			System.out.println("Start musix exc: " + e1);
		}
	}

	/**
	 * Does nothing until a track has been played. Otherwise it stops the player and sets paused,
	 * which resume clears before restarting the remembered track.
	 */
	public final void pauseMusic() {
		if (currentTrack != -1) {
			stopMusic();
			paused = true;
		}
	}

	public final void resume() {
		paused = false;
		resumeMusic();
	}

	public final void stopMusic() {
		try {
			player.stop();
		} catch (MediaException e1) {
			System.out.println("Stop musix exc: " + e1);
		}
	}
}
