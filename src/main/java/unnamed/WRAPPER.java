/*
 * Puts a GameScreen in front of the game MIDlet on the first start. The static licensed flag makes
 * later startApp calls return at once until startGame or quitGame clears it.
 */
package unnamed;

import game.GameMidlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends GameMidlet {
	private static boolean licensed;
	private boolean initialized;
	
	public static void verifyLicense(MIDlet midlet) {
		if (midlet instanceof WRAPPER) {
			licensed = true;
			GameScreen gs = new GameScreen(midlet);
			gs.setAppId("YOUR_APP_ID");
			gs.setWrapper((WRAPPER)midlet);
			gs.verify();
		} else {
			// Any MIDlet that is not a WRAPPER is destroyed at once.
			midlet.notifyDestroyed();
		}
	}

	public void startApp() {
		if (initialized) {
			if (licensed)
				return;
			try {
				// Exceptions thrown by the game's own start are ignored here.
				super.startApp();
			} catch (Exception e) {}
		} else {
			licensed = true;
			initialized = true;
			GameScreen gs = new GameScreen(this);
			gs.setAppId("YOUR_APP_ID");
			gs.setWrapper(this);
			gs.show();
		}
	}
	
	/**
	 * Makes and shows the game's canvas, then starts the game through startApp.
	 */
	public final void startGame() {
		licensed = false;
		try {
			GameMidlet.display = Display.getDisplay(this);
			canvas = new MainCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		} catch (Exception e) {
			throw new Error(e.toString());
		}
		try {
			// With initialized set and licensed cleared, this reaches GameMidlet.startApp, which
			// finds the canvas already made and at most resumes a paused game.
			startApp();
		} catch (Exception e) {
			throw new Error(e.getMessage());
		}
	}

	public final void quitGame() {
		licensed = false;
		notifyDestroyed();
	}

}
