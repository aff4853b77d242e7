package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

/**
 * The first start builds the canvas; later platform starts reuse it and never build a second one.
 */
public class GameMidlet extends MIDlet {
	public MainCanvas canvas;
	public static Display display;
	
    /**
     * The first start makes the canvas and shows it. Later starts resume only when no round is
     * set, the countdown is negative and the game is paused; otherwise they leave state alone.
     */
    public void startApp() {
    	if (this.canvas == null) {
    		// display is static and is set only here, on the first start.
    		display = Display.getDisplay(this);
    		this.canvas = new MainCanvas(this);
    		display.setCurrent(this.canvas);
    		return;
    	}
    	MainCanvas canvas = this.canvas;
    	if (canvas.round != null) return;
    	if (canvas.countdown >= 0) return;
		if (!canvas.game.paused) return;
		canvas.game.resume();
    }
    
    public void pauseApp() {
    	if (canvas != null) canvas.pause();
    }
    
    /**
     * Ending the MIDlet only pauses the canvas, the same as pauseApp.
     */
    public void destroyApp(boolean unconditional) {
    	if (canvas != null) canvas.pause();
    }
}
