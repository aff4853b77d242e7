/*
 * Listener bound to one screen and one command: errors go to the screen's error display, and a
 * cancel adds the command back to the screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class CommandCallback implements NetworkListener {
	private final GameScreen screen;
	private final Command command;

	public CommandCallback(GameScreen screen, Command command) {
		this.screen = screen;
		this.command = command;
	}


	public final void onError(Exception e) {
		screen.showError(e);
	}
	public final void onCancel() {
		screen.addCommand(command);
    }

	public final void onDone() {
	}
}
