package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class GameMidlet extends MIDlet {
	public MainCanvas canvas;
	public static Display display;
	
    /**
     * Resumes only when no round is set, the countdown is negative and the game is paused.
     * Otherwise the platform restart leaves state alone.
     */
    public void startApp() {
    	MainCanvas canvas = this.canvas;
    	if (canvas.round != null) return;
    	if (canvas.countdown >= 0) return;
		if (!canvas.game.paused) return;
		canvas.game.resume();
    }
    
    public void pauseApp() {
    	canvas.pause();
    }
    
    public void destroyApp(boolean unconditional) {
    	canvas.pause();
    }
}
