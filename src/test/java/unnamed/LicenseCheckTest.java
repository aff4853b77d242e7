/*
 * Tests the licence check piece by piece. TaskRunner runs with the same ProgressCallback and
 * CommandCallback chain that GameScreen.verify sets up. SaveThread writes the licence store that
 * Storage.loadUser reads back. Each test starts with the waiting form on the display.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static unnamed.Phone.*;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The parts that the licence check runs through. */
public class LicenseCheckTest {
	private GameScreen screen;

	@Before
	public void showWaitingForm() throws Exception {
		screen = new GameScreen(start());
		Display.getDisplay(screen.getMidlet()).setCurrent(screen);
		waitFor(() -> current() == screen);
	}

	/**
	 * The task runs on the test's own thread, not in a new Thread, so the test goes on only after
	 * the task and its callbacks have finished.
	 */
	private void run(TaskRunner task) {
		task.setListener(new ProgressCallback(screen, new CommandCallback(screen, null)));
		task.run();
	}

	@Test
	public void normalRunShowsResultOnlyAfterTheTask() throws Exception {
		Object[] shownWhileRunning = new Object[1];
		run(new TaskRunner(screen) {
			protected void execute() throws Exception {
				Thread.sleep(200);
				shownWhileRunning[0] = current();
			}
		});
		// The form stays on screen while the task runs, and the display moves to the start menu
		// only after the task has finished.
		assertSame(screen, shownWhileRunning[0]);
		waitFor(() -> current() instanceof MenuCanvas);
	}

	@Test
	public void failureHidesProgressAndShowsTheError() throws Exception {
		run(new TaskRunner(screen) {
			protected void execute() throws Exception {
				throw new IOException("no server");
			}
		});
		waitFor(() -> current() instanceof Alert);
		// The exception's message becomes the alert's text.
		assertEquals("no server", ((Alert) current()).getString());
	}

	@Test
	public void saveThreadSkipsStateZeroAndSavesOtherwise() throws Exception {
		// A state of "0" saves nothing, so loadUser still finds no store and returns null.
		save(new SaveThread(Storage.storeName, "url", "Ann", "c1", "0", null, null, new byte[] {1}));
		assertNull(Storage.loadUser());
		SaveThread saved = save(new SaveThread(Storage.storeName, "url", "Ann", "c1", "2", null, "x", new byte[] {1}));
		assertNull(saved.getError());
		// Records 2 to 4 come back as user, code and state, in that order.
		assertArrayEquals(new String[] {"Ann", "c1", "2"}, Storage.loadUser());
		RecordStore.deleteRecordStore(Storage.storeName);
	}

	@Test
	public void saveThreadKeepsItsFailure() throws Exception {
		// A null store name makes the save fail; the error is kept for getError, and no store is
		// left behind.
		SaveThread failed = save(new SaveThread(null, "url", "Ann", "c1", "2", null, null, null));
		assertNotNull(failed.getError());
		assertNull(Storage.loadUser());
	}

	private static SaveThread save(SaveThread thread) throws InterruptedException {
		thread.start();
		thread.join();
		return thread;
	}
}
