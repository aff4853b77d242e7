/*
 * Tests PuzzleBoard's rules without the key loop. Each test starts from a board cleared by
 * resetBoard, adds cells with placeCell, makes them land with clearFrom or settleCells, and reads
 * colorGrid and activeCount by reflection. tick runs one update and one paint, for tests that let
 * the board play on by itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The board's rules, on a board set through its own fields. */
public class PuzzleBoardTest {
	private static GameApp game;
	private static Image screen;
	private PuzzleBoard board;

	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		game = new GameApp(1);
		game.computeCharMetrics();
		screen = Image.createImage(240, 320);
	}

	@Before
	public void emptyBoard() throws Exception {
		// starting is switched off so the board skips its rise, and a Random seeded with 7 gives
		// the same colours on every run.
		board = new PuzzleBoard(0, game, 0, 0, 0, 0, 0, 0);
		set(board, "random", new Random(7));
		set(board, "starting", false);
		call(board, "resetBoard");
	}

	private void place(int column, int row, int color) throws Exception {
		call(board, "placeCell", column, row, color);
	}

	private void land(int column, int row) throws Exception {
		call(board, "clearFrom", column, row);
	}

	private int cells() throws Exception {
		return (Integer) get(board, "activeCount");
	}

	/** One pass of the game's loop: an update, then a paint. */
	private int tick() {
		int result = board.update();
		board.paint(screen.getGraphics());
		return result;
	}

	private int color(int column, int row) throws Exception {
		return ((int[][]) get(board, "colorGrid"))[column][row];
	}

	@Test
	public void groupOfFourVanishesAndThreeStay() throws Exception {
		// Three cells of one colour in a row stay on the board. A fourth on top of the third joins
		// the group, and all four vanish.
		place(0, 0, 5);
		place(1, 0, 5);
		place(2, 0, 5);
		land(2, 0);
		assertEquals(3, cells());
		place(2, 1, 5);
		land(2, 1);
		assertEquals(0, cells());
	}

	@Test
	public void clearScoresPointsTimesComboMultiplier() throws Exception {
		place(0, 0, 2);
		place(1, 0, 2);
		place(2, 0, 2);
		// This fourth cell of colour 2 starts one row up, so it only joins the row once the ticks
		// have let it fall.
		place(3, 1, 2);
		for (int row = 0; row < 4; row++) {
			place(6, row, 4 + row);
		}
		// The loop stops as soon as any score appears, or after 20 passes.
		for (int i = 0; i < 20 && board.score == 0; i++) {
			tick();
		}
		// 4 cells of colour 2 are worth 4 * 3 = 12 points, times a combo of 4 * 10.
		assertEquals(480, board.score);
	}

	@Test
	public void bombRemovesTheGroupItLandsOn() throws Exception {
		// Colour 8 lands on the three-cell group of colour 1 and removes that group along with
		// itself, leaving only the cell of colour 3.
		place(0, 0, 1);
		place(0, 1, 1);
		place(1, 0, 1);
		place(2, 0, 3);
		place(0, 2, 8);
		land(0, 2);
		assertEquals(1, cells());
		assertEquals(3, color(2, 0));
	}

	@Test(timeout = 10000)
	public void paintRecoloursTheGroupItLandsOn() throws Exception {
		// Colour 9 lands on the group and turns all three cells to 3, the only other colour on the
		// board. Four cells remain.
		place(0, 0, 1);
		place(0, 1, 1);
		place(1, 0, 1);
		place(2, 0, 3);
		place(0, 2, 9);
		land(0, 2);
		assertEquals(4, cells());
		int newColor = color(0, 0);
		assertEquals(3, newColor);
		assertEquals(newColor, color(0, 1));
		assertEquals(newColor, color(1, 0));
		// 3 is now the only colour on the board, and a paint that lands on it still finds another.
		place(0, 2, 9);
		land(0, 2);
		assertNotEquals(3, color(0, 0));
		assertTrue(color(0, 0) < 8);
		assertEquals(color(0, 0), color(1, 0));
	}

	@Test
	public void drillBoresThroughItsColumn() throws Exception {
		// Forty calls to settleCells let colour 10 bore down column 0 through both cells under it,
		// so only column 1's cell is left.
		place(0, 0, 1);
		place(0, 1, 2);
		place(1, 0, 3);
		place(0, 2, 10);
		for (int i = 0; i < 40; i++) {
			call(board, "settleCells");
		}
		assertEquals(1, cells());
		assertEquals(3, color(1, 0));
	}

	@Test
	public void blockPieceClearsTheThreeByThreeAroundIt() throws Exception {
		// Row 0 holds colours 0 to 3 in columns 0 to 3. Colour 11 at column 1, row 1, clears
		// columns 0 to 2 of rows 0 and 1 along with itself: six of the seven cells go, and only
		// column 3's cell stays.
		for (int column = 0; column < 4; column++) {
			place(column, 0, column);
		}
		place(0, 1, 4);
		place(2, 1, 5);
		place(1, 1, 11);
		land(1, 1);
		assertEquals(1, cells());
		assertEquals(3, color(3, 0));
	}

	@Test
	public void overflowEndsTheRound() throws Exception {
		// Rows 0 to 10 alternate colours 0 and 1, so no group forms. The next row is refused, and
		// placeCell returns false.
		for (int row = 0; row <= 10; row++) {
			place(0, row, row % 2);
		}
		assertFalse((Boolean) call(board, "placeCell", 0, 11, 0));
		int result = 0;
		// update is run until it returns something other than 0, with 1000 passes at most; -1
		// marks the end of the round.
		for (int i = 0; i < 1000 && result == 0; i++) {
			result = tick();
		}
		assertEquals(-1, result);
	}
}
