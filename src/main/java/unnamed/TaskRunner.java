package unnamed;

class TaskRunner implements Runnable {

	protected final GameScreen app;        
	private NetworkListener listener;

	public TaskRunner(GameScreen m) {
		app = m;
	}

	/**
	 * onDone fires before execute and onCancel after it returns normally. An exception skips
	 * onCancel and goes to onError instead.
	 */
	public final void run() {
		try {
			if (listener != null) {
				listener.onDone();
			}
			execute();
			if (listener != null) {
				listener.onCancel();
			}
		} catch (Exception exc) {
			if (listener != null) {
				listener.onError(exc);
			}
		}
	}
	
	protected void execute() {
	}

	public final void setListener(NetworkListener listener) {
		this.listener = listener;
	}
}
