package unnamed;

class TaskRunner implements Runnable {

	protected final GameScreen app;        
	private NetworkListener listener;

	public TaskRunner(GameScreen screen) {
		app = screen;
	}

	/**
	 * onDone fires once execute returns normally. An exception skips onDone and goes to onError
	 * instead.
	 */
	public final void run() {
		try {
			execute();
			if (listener != null) {
				listener.onDone();
			}
		} catch (Exception exc) {
			if (listener != null) {
				listener.onError(exc);
			}
		}
	}
	
	protected void execute() throws Exception {
	}

	public final void setListener(NetworkListener listener) {
		this.listener = listener;
	}
}
