package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreStoreTest {
	private static GameApp game;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
		game = new GameApp(1);
	}

	@Before
	public void emptyStore() {
		try {
			RecordStore.deleteRecordStore("zdenka1");
		} catch (Exception noStoreYet) {
		}
	}

	@Test
	public void insertionKeepsDescendingOrderAndDropsTheTenth() {
		ScoreStore store = new ScoreStore(game);
		for (int i = 1; i <= 10; i++) {
			assertTrue(store.insertScore("P" + i, i * 10));
		}
		assertTrue(store.insertScore("NEW", 45));
		assertArrayEquals(new int[] {100, 90, 80, 70, 60, 50, 45, 40, 30, 20}, store.scores);
		assertEquals("NEW", store.names[6]);
		assertEquals("P2", store.names[9]);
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
		assertEquals("AAA", again.names[1]);
		assertEquals(3, again.values[1]);
		again.close();
	}
}
