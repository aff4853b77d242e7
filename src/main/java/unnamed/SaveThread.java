/*
 * Runs as a background thread that writes one set of session fields into a named record store: the
 * six strings go to records 1–6 and the byte array to record 7. A state of "0" skips the write
 * entirely. An exception is kept for getError, which the caller reads once the thread has
 * finished, and the store is closed whether or not the write succeeded.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

final class SaveThread extends Thread {

	private String storeName;
	private String url;
	String userName;
	String code;
	String state;
	String extra1;
	String extra2;
	byte[] data;
	private Exception error;

	public SaveThread(String storeName, String url, String userName, String code, String state, String extra1, String extra2, byte[] data) {
		this.storeName = storeName;
		this.url = url;
		this.userName = userName;
		this.code = code;
		this.state = state;
		this.extra1 = extra1;
		this.extra2 = extra2;
		this.data = data;
	}

	public final void run() {
		if ("0".equals(state)) {
			return;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			Thread.yield();
			Storage.writeString(rs, 1, url);
			Storage.writeString(rs, 2, userName);
			Storage.writeString(rs, 3, code);
			Storage.writeString(rs, 4, state);
			Storage.writeString(rs, 5, extra1);
			Storage.writeString(rs, 6, extra2);
			Thread.yield();
			Storage.writeBytes(rs, 7, data);
			data = null;
		} catch (Exception ex) {
			error = ex;
		} finally {
			GameScreen.closeQuietly(rs);
		}
	}

	public final Exception getError() {
		return error;
	}
}
