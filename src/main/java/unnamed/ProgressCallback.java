/*
 * Wraps another listener so that each outcome first updates the screen's progress or result
 * display and then forwards to the wrapped listener, if any.
 */
package unnamed;

final class ProgressCallback implements NetworkListener {
	private final GameScreen screen;
	private final NetworkListener next;

	public ProgressCallback(GameScreen screen, NetworkListener next) {
		this.screen = screen;
		this.next = next;
	}

	
	public final void onCancel() {
    	screen.hideProgress();
       	if (next != null) next.onCancel();
	}

	public final void onError(Exception e) {
		screen.hideProgress();
		// Without a wrapped listener, the screen handles the error itself.
		if (next != null) next.onError(e);
		else screen.handleError(e);
	}

	public final void onDone() {
		screen.showResult();
		if (next != null) next.onDone();
	}

	
}
