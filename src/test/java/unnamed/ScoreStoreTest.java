/*
 * Tests ScoreStore's ten-entry score table and its stored values, kept in the emulator's record
 * store. Each test first deletes the store, so ScoreStore starts from its own defaults. The last
 * two tests make writes fail, or make the whole store fail to open, and expect scores to go on
 * being taken.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.get;
import static unnamed.Phone.set;

import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

public class ScoreStoreTest {
	private static GameApp game;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
		game = new GameApp(1);
	}

	@Before
	public void emptyStore() {
		// Deleting throws when the store does not exist yet, which is fine here.
		try {
			RecordStore.deleteRecordStore("zdenka1");
		} catch (Exception noStoreYet) {
		}
	}

	@Test
	public void insertionKeepsDescendingOrderAndDropsTheTenth() {
		ScoreStore store = new ScoreStore(game);
		// Scores 10 to 100 fill all ten entries. Then 45 goes in at index 6 and pushes 10 off the
		// end.
		for (int i = 1; i <= 10; i++) {
			assertTrue(store.insertScore("P" + i, i * 10));
		}
		assertTrue(store.insertScore("NEW", 45));
		assertArrayEquals(new int[] {100, 90, 80, 70, 60, 50, 45, 40, 30, 20}, store.scores);
		assertEquals("NEW", store.names[6]);
		assertEquals("P2", store.names[9]);
		// A score of 20 only equals the lowest entry, so it is not inserted.
		assertFalse("beats nothing", store.insertScore("LOW", 20));
		store.close();
	}

	@Test
	public void savedTableAndLevelReadBack() {
		ScoreStore store = new ScoreStore(game);
		store.insertScore("ABC", 480);
		store.setValue(1, 3);
		store.save();
		store.close();
		ScoreStore again = new ScoreStore(game);
		assertEquals("ABC", again.names[0]);
		assertEquals(480, again.scores[0]);
		// Entries below the inserted one keep the default name of a new table.
		assertEquals("AAA", again.names[1]);
		assertEquals(3, again.values[1]);
		again.close();
	}

	@Test
	public void failedWriteIsKeptForTheNextSave() throws Exception {
		ScoreStore store = new ScoreStore(game);
		// With its record store closed under it, every write of the first save fails.
		((RecordStore) get(store, "store")).closeRecordStore();
		// This save fails, and the test expects close, once the store is reopened, to write what
		// the save could not.
		store.insertScore("ZED", 480);
		store.save();
		set(store, "store", RecordStore.openRecordStore("zdenka1", false));
		store.close();
		ScoreStore again = new ScoreStore(game);
		assertEquals("ZED", again.names[0]);
		assertEquals(480, again.scores[0]);
		again.close();
	}

	@Test
	public void storeThatCannotOpenStillTakesScores() throws Exception {
		// The emulator's RecordStoreManager is swapped for a proxy that throws
		// RecordStoreFullException from every method, so ScoreStore cannot open its store.
		Common phone = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager working = phone.getRecordStoreManager();
		phone.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {RecordStoreManager.class}, (proxy, method, args) -> {
					throw new RecordStoreFullException();
				}));
		try {
			ScoreStore store = new ScoreStore(game);
			// With no store to read, the table starts with zero scores.
			assertEquals(0, store.scores[0]);
			assertTrue(store.insertScore("ZED", 480));
			store.setValue(1, 3);
			store.save();
			store.close();
		} finally {
			// The working manager is put back so later tests get a usable store.
			phone.setRecordStoreManager(working);
		}
	}
}
