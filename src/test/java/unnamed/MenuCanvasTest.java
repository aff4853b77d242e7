/*
 * Checks MenuCanvas selection on twelve items, too many to show at once, reading selectedIndex and
 * scrollOffset by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class MenuCanvasTest {

	@Test
	public void selectionMovesScrollsAndStaysWithinTheList() throws Exception {
		MenuCanvas menu = new MenuCanvas(new GameScreen(start()), items(12));
		int scrolledAt = -1;
		for (int i = 0; i < 20; i++) {
			int before = (Integer) get(menu, "selectedIndex");
			menu.keyPressed(DOWN);
			// The first Down that makes scrollOffset negative must leave the selection where it
			// was, because scrolling and moving take separate presses.
			if ((Integer) get(menu, "scrollOffset") < 0 && scrolledAt < 0) {
				scrolledAt = before;
				assertEquals("the list scrolls instead of moving", before, get(menu, "selectedIndex"));
			}
		}
		assertTrue("the list scrolled", scrolledAt > 0);
		// Twenty presses are more than the twelve items, so the selection stops at 11. Going back
		// up, it stops at 0 with the scroll reset.
		assertEquals(11, get(menu, "selectedIndex"));
		for (int i = 0; i < 20; i++) {
			menu.keyPressed(UP);
		}
		assertEquals(0, get(menu, "selectedIndex"));
		assertEquals(0, get(menu, "scrollOffset"));
	}

	private static ActionCommand[] items(int count) {
		ActionCommand[] items = new ActionCommand[count];
		for (int i = 0; i < count; i++) {
			items[i] = new ActionCommand("cmd:help", "Item " + i, Command.SCREEN, i);
		}
		return items;
	}
}
