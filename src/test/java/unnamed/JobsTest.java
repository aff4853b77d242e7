/*
 * Plays the game through the real MIDlet in the headless emulator. Each test starts the wrapper,
 * presses keys as a player would, and waits with waitFor until the current screen, or a field read
 * by reflection, reaches the state it expects. Changes to the board go through withRoundPaused, so
 * the game's thread is not updating the board while the test writes to it. The licence test runs a
 * local HTTP server that answers 403 and expects that refusal to come back as an alert.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/** One test a job, each through the real MIDlet as the phone runs it. */
public class JobsTest {

	@Test
	public void startShowsTheWrapperMenu() throws Exception {
		start();
		// menuItems holds the ActionCommands that GameScreen passed to MenuCanvas, in the order
		// Start, then Exit.
		ActionCommand[] items = (ActionCommand[]) get(current(), "menuItems");
		assertEquals("Start", items[0].getLabel());
		assertEquals("Exit", items[1].getLabel());
		assertNull("the user line reads Unregistered", Storage.loadUser());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		WRAPPER midlet = start();
		// Down moves from Start to Exit, and Fire runs it, which reaches the wrapper's quitGame.
		press(DOWN);
		press(FIRE);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNull(midlet.canvas);
	}

	@Test
	public void startShowsSplashThenGameMenu() throws Exception {
		WRAPPER midlet = start();
		press(FIRE);
		waitFor(() -> midlet.canvas != null);
		assertTrue("splash counts down", midlet.canvas.countdown > 0);
		waitFor(() -> get(midlet.canvas, "menu") != null);
		MenuScreen menu = (MenuScreen) get(midlet.canvas, "menu");
		// Up from the first entry wraps to the last one, index 5, and three Downs wrap round
		// again: 5, 0, 1, 2.
		press(UP);
		waitFor(() -> menu.selected == 5);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		waitFor(() -> menu.selected == 2);
		// Fire on entry 2 turns the music off, and a second Fire turns it back on.
		press(FIRE);
		waitFor(() -> !midlet.canvas.game.musicEnabled);
		press(FIRE);
		waitFor(() -> midlet.canvas.game.musicEnabled);
	}

	@Test
	public void droppedPieceLandsInChosenColumn() throws Exception {
		MainCanvas canvas = startGame();
		PuzzleBoard round = play(canvas);
		// The dropping piece is given colour 7, so its cell can be recognised once it has landed.
		withRoundPaused(round, () -> set(round, "currentColor", 7));
		press(LEFT);
		press(LEFT);
		press(FIRE);
		waitFor(() -> ((int[][]) get(round, "colorGrid"))[2][8] == 7);
	}

	@Test
	public void overflowEndsInTopListThenScoreTableThenGameMenu() throws Exception {
		MainCanvas canvas = startGame();
		PuzzleBoard round = play(canvas);
		withRoundPaused(round, () -> {
			// The cells in column 4, rows 8 to 10, get colours 3, 4 and 5 (row - 5). The drop that
			// follows into that column then ends the round with a score of 480.
			for (int row = 8; row <= 10; row++) {
				call(round, "placeCell", 4, row, row - 5);
			}
			round.score = 480;
		});
		press(FIRE);
		waitFor(() -> current() instanceof Form && "TOP LIST".equals(current().getTitle()));
		Form form = (Form) current();
		// With the name field still empty, OK leaves the same form showing.
		command("OK");
		Thread.sleep(200);
		assertSame("a blank name keeps the form", form, current());
		((TextField) form.get(0)).setString("ZED");
		command("OK");
		// A non-null scores field marks the score table, which shows on the game's canvas.
		waitFor(() -> current() == canvas && canvas.scores != null);
		// A new ScoreStore reads the saved table back from the record store.
		ScoreStore store = new ScoreStore(canvas.game);
		assertEquals("ZED", store.names[0]);
		assertEquals(480, store.scores[0]);
		store.close();
		press(FIRE);
		// Fire closes the table and brings the game menu back.
		waitFor(() -> canvas.scores == null && get(canvas, "menu") != null);
	}

	@Test
	public void clearedBoardStartsNextLevelAndStoresIt() throws Exception {
		MainCanvas canvas = startGame();
		PuzzleBoard round = play(canvas);
		// Emptying the board counts as a cleared level: the test expects level 1, and also expects
		// values[1] of the stored table to be 1.
		withRoundPaused(round, () -> call(round, "resetBoard"));
		waitFor(() -> round.level == 1);
		ScoreStore store = new ScoreStore(canvas.game);
		assertEquals(1, store.values[1]);
		store.close();
	}

	@Test
	public void pauseAndRoundMenu() throws Exception {
		MainCanvas canvas = startGame();
		PuzzleBoard round = play(canvas);
		// The right soft key pauses the round, and a second press resumes it.
		press(SOFT_RIGHT);
		waitFor(() -> round.paused);
		press(SOFT_RIGHT);
		waitFor(() -> !round.paused);
		// The left soft key opens the round's menu. Three Downs reach entry 3, and Fire on that
		// entry leaves the round for the game menu.
		press(SOFT_LEFT);
		waitFor(() -> (Boolean) get(round, "menuOpen"));
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		waitFor(() -> (Integer) get(round, "menuSelection") == 3);
		press(FIRE);
		waitFor(() -> canvas.round == null && get(canvas, "menu") != null);
	}

	@Test
	public void helpAboutAndScoresReturnToGameMenu() throws Exception {
		MainCanvas canvas = startGame();
		// screens is indexed by menu entry: entries 1, 3 and 4 open the help, about and scores
		// fields. The entries this test does not visit hold null.
		String[] screens = {null, "help", null, "about", "scores"};
		for (int entry : new int[] {1, 3, 4}) {
			MenuScreen menu = (MenuScreen) get(canvas, "menu");
			// Downs are counted from the first entry each time, so the test expects the menu to
			// come back on entry 0.
			for (int i = 0; i < entry; i++) {
				press(DOWN);
			}
			waitFor(() -> menu.selected == entry);
			press(FIRE);
			waitFor(() -> get(canvas, screens[entry]) != null);
			press(FIRE);
			waitFor(() -> get(canvas, screens[entry]) == null && get(canvas, "menu") != null);
		}
	}

	@Test
	public void leavingTheGameShowsTheRefusedLicence() throws Exception {
		// Port 0 lets the system pick a free port. Every request gets a 403 with no body (length
		// -1).
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		server.start();
		try {
			WRAPPER midlet = start("http://localhost:" + server.getAddress().getPort() + "/license");
			press(FIRE);
			waitFor(() -> midlet.canvas != null && get(midlet.canvas, "menu") != null);
			// Up from Play wraps to the last entry, and Fire on it leaves the game.
			press(UP);
			press(FIRE);
			waitFor(() -> current() instanceof Alert);
			// requestLicense puts the HTTP status into the IOException message, and showError
			// shows that message as the alert's text.
			assertTrue(((Alert) current()).getString().contains("403"));
			// A status other than 200 throws before SaveThread runs, so no licence store is
			// created.
			assertNull("nothing is saved", Storage.loadUser());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void platformPauseOnMenuStopsAndResumesMusic() throws Exception {
		// The start menu shows before any game canvas exists, so this pause and resume run with no
		// game behind them.
		start();
		// The start menu comes before the game's canvas.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		MIDletBridge.getMIDletAccess().destroyApp(true);
		// The game's MIDlet started on its own makes its canvas, and a pause in the splash holds.
		Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "game.GameMidlet"});
		waitFor(() -> current() instanceof MainCanvas);
		// This pause falls during the splash.
		MIDletBridge.getMIDletAccess().pauseApp();
		MainCanvas canvas = startGame();
		Player player = (Player) get(canvas.game, "player");
		// A Player that is stopped goes back to PREFETCHED, so that state after pauseApp shows the
		// music stopped. startApp then starts it again and leaves the game unpaused.
		waitFor(() -> player.getState() == Player.STARTED);
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(Player.PREFETCHED, player.getState());
		MIDletBridge.getMIDletAccess().startApp();
		waitFor(() -> player.getState() == Player.STARTED);
		assertFalse(canvas.game.paused);
	}

	/** Chooses Play on the game menu and waits until the board has risen into place. */
	private static PuzzleBoard play(MainCanvas canvas) throws Exception {
		press(FIRE);
		// The round object exists before the board has risen, so a non-null round alone is not
		// enough to wait on.
		waitFor(() -> canvas.round != null && !(Boolean) get(canvas.round, "starting"));
		return canvas.round;
	}

	/** Changes the board while the round is paused, so that the game's thread leaves it alone. */
	private static void withRoundPaused(PuzzleBoard round, Change change) throws Exception {
		round.paused = true;
		// The sleep lets any pass of the loop that is already under way finish before the board is
		// changed.
		Thread.sleep(100);
		change.run();
		round.paused = false;
	}

	interface Change {
		void run() throws Exception;
	}
}
