/*
 * Checks GameApp's key handling: pressing a key code must set the boolean flag it maps to, and
 * releasing it must clear that flag. Digit keys set and clear their own slot in digitKeys. Flags
 * are read by reflection through Phone.get, and Phone.start runs once before the shared GameApp is
 * made.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameAppTest {
	private static GameApp game;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
		game = new GameApp(1);
	}

	/**
	 * Each code is pressed and released on its own, so a flag left set by an earlier code would
	 * fail the next check.
	 */
	private static void assertKey(int keyCode, String flag) throws Exception {
		game.pressKey(keyCode);
		assertTrue(flag + " set by " + keyCode, (Boolean) Phone.get(game, flag));
		game.releaseKey(keyCode);
		assertFalse(flag + " cleared by " + keyCode, (Boolean) Phone.get(game, flag));
	}

	@Test
	public void eachKeyCodeSetsAndClearsItsFlag() throws Exception {
		// Most flags answer to two codes, so each code gets its own check.
		assertKey(-1, "keyUp");
		assertKey(1, "keyUp");
		assertKey(-2, "keyDown");
		assertKey(6, "keyDown");
		assertKey(-3, "keyLeft");
		assertKey(2, "keyLeft");
		assertKey(-4, "keyRight");
		assertKey(5, "keyRight");
		assertKey(-5, "keyFire");
		assertKey(-6, "keyStar");
		assertKey('*', "keyStar");
		assertKey('*', "keyStarHeld");
		assertKey(-7, "keyHash");
		assertKey(-8, "keyHash");
		assertKey('#', "keyHash");
	}

	@Test
	public void digitKeysSetTheirOwnSlot() {
		game.pressKey('7');
		// Pressing the character '7' sets index 7, and its neighbours stay false.
		assertTrue(game.digitKeys[7]);
		assertFalse(game.digitKeys[6] || game.digitKeys[8]);
		game.releaseKey('7');
		assertFalse(game.digitKeys[7]);
	}
}
