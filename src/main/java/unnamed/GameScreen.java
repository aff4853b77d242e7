package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The wrapper's screen: it puts the start menu on the display, runs the menu's commands, and is
 * the form that shows while the licence is checked.
 */
final class GameScreen extends Form {
	private final MIDlet midlet;
	private final MenuCanvas menu;
	/**
	 * Sent as app=appId; before setAppId is called, the body reads app=null.
	 */
	private String appId;
	/**
	 * Must be set before a menu command runs, or handleCommand throws NullPointerException.
	 */
	private WRAPPER wrapper;

	public GameScreen(MIDlet midlet) {
		super(Resources.appTitle);
		this.midlet = midlet;
		menu = new MenuCanvas(this, new ActionCommand[] {
				new ActionCommand("cmd:start", "Start", Command.SCREEN, 1),
				new ActionCommand("cmd:exit", "Exit", Command.EXIT, 2)});
	}

	public final void setAppId(String appId) {
		this.appId = appId;
	}

	public final void setWrapper(WRAPPER wrapper) {
		this.wrapper = wrapper;
	}

	public final MIDlet getMidlet() {
		return midlet;
	}

	public final void show() {
		Display.getDisplay(midlet).setCurrent(menu);
	}

	/**
	 * Commands are matched by description, not label, so a label can change without changing what
	 * it runs. Unknown descriptions do nothing.
	 */
	final void handleCommand(ActionCommand command) {
		String desc = command.getDescription();
		if ("cmd:start".equals(desc)) {
			wrapper.startGame();
		} else if ("cmd:exit".equals(desc)) {
			wrapper.quitGame();
		}
	}

	/**
	 * Asks the licence server for this app's licence off the display thread, showing this form
	 * while it waits; the result or the error then shows over the start menu.
	 */
	public final void verify() {
		append("Checking the license, please wait.");
		Display.getDisplay(midlet).setCurrent(this);
		TaskRunner task = new TaskRunner(this) {
			protected void execute() throws Exception {
				requestLicense();
			}
		};
		// Nothing cancels the check, so the callback has no command to put back.
		task.setListener(new ProgressCallback(this, new CommandCallback(this, null)));
		// The HTTP exchange blocks, so it runs on its own thread and not on the caller's.
		new Thread(task).start();
	}

	/**
	 * Posts the app id to the URL in the LicenseServerURL property. Only an answer of 200 is a
	 * licence: its User, Code, State, Extra1 and Extra2 headers and its body are saved.
	 */
	private void requestLicense() throws Exception {
		String url = midlet.getAppProperty("LicenseServerURL");
		HttpWorker worker = new HttpWorker();
		try {
			HttpConnection c = (HttpConnection) Connector.open(url);
			worker.connection = c;
			c.setRequestMethod(HttpConnection.POST);
			worker.output = c.openOutputStream();
			// getBytes() uses the platform's default encoding.
			worker.output.write(("app=" + appId).getBytes());
			// getResponseCode sends the request, so the body has to be written before this call.
			int status = c.getResponseCode();
			if (status != HttpConnection.HTTP_OK) {
				throw new IOException("License refused (HTTP " + status + ")");
			}
			worker.input = c.openInputStream();
			ByteBufferStream body = new ByteBufferStream(256);
			byte[] buf = new byte[256];
			int n;
			// read gives -1 at the end of the stream; a read of 0 also ends the loop.
			while ((n = worker.input.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			// A header that is absent is passed on as null.
			SaveThread save = new SaveThread(Storage.storeName, url, c.getHeaderField("User"), c.getHeaderField("Code"),
					c.getHeaderField("State"), c.getHeaderField("Extra1"), c.getHeaderField("Extra2"), body.toByteArray());
			save.start();
			// join makes the save finish before the task can report success, and the save's error
			// is rethrown here.
			save.join();
			if (save.getError() != null) {
				throw save.getError();
			}
		} finally {
			// The worker holds whatever was opened, and it starts on success and failure alike.
			worker.start();
		}
	}

	final void showError(Exception e) {
		// Some exceptions carry no message; toString still names the exception's class.
		String text = e.getMessage() != null ? e.getMessage() : e.toString();
		final Alert alert = new Alert("Error", text, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		final Display display = Display.getDisplay(midlet);
		// Queued behind any screen change still pending, such as hideProgress's, so that the
		// alert stays on top.
		display.callSerially(new Runnable() {
			public void run() {
				// The alert stays until it is dismissed, and then the start menu shows.
				display.setCurrent(alert, menu);
			}
		});
	}

	final void handleError(Exception e) {
		showError(e);
	}

	final void hideProgress() {
		show();
	}

	final void showResult() {
		show();
	}

	/**
	 * Reads a colour written in hex digits, such as ff9905; gives def when it is absent or bad.
	 */
	static int parseInt(String value, int def) {
		// Example: "ff9905" gives 0xff9905 = 16750853. A null value also falls through to def.
		try {
			return Integer.parseInt(value, 16);
		} catch (Exception e) {
			return def;
		}
	}

	static boolean parseBoolean(String value, boolean def) {
		// Case does not matter. null, or any word other than true or false, gives def.
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		return def;
	}

	/**
	 * Errors while closing are dropped, so a close inside finally never replaces an exception
	 * already thrown.
	 */
	static void close(HttpConnection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
		}
	}

	static void close(OutputStream output) {
		try {
			if (output != null) {
				output.close();
			}
		} catch (Exception e) {
		}
	}

	static void closeInput(InputStream input) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (Exception e) {
		}
	}

	static void closeQuietly(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
}
