package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The licence's record store. SaveThread writes records 1 to 7 in order, and the wrapper menu
 * reads the user back from records 2 to 4.
 */
final class Storage {
	static final String storeName = "license";

	/**
	 * Returns {user name, code, state}, or null when no licence has been saved.
	 */
	static String[] loadUser() {
		RecordStore rs = null;
		try {
			// false: the store is not created, so a missing store gives null.
			rs = RecordStore.openRecordStore(storeName, false);
			// A store with fewer than 4 records throws here, which also reads as no licence.
			return new String[] {readString(rs, 2), readString(rs, 3), readString(rs, 4)};
		} catch (Exception e) {
			return null;
		} finally {
			GameScreen.closeQuietly(rs);
		}
	}

	private static String readString(RecordStore rs, int k) throws Exception {
		byte[] data = rs.getRecord(k);
		// RMS gives null for a record with no data, so an empty record reads as "".
		return data == null ? "" : new String(data, "UTF-8");
	}

	static void writeString(RecordStore rs, int k, String s) throws Exception {
		writeBytes(rs, k, s == null ? null : s.getBytes("UTF-8"));
	}

	/**
	 * Sets record k, or adds it where the store has fewer than k records.
	 */
	static void writeBytes(RecordStore rs, int k, byte[] data) throws RecordStoreException {
		if (data == null) {
			// null is stored as an empty record and reads back as "".
			data = new byte[0];
		}
		// addRecord takes the next id, which is k only when k-1 records were added before and none
		// were deleted.
		if (rs.getNumRecords() < k) {
			rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(k, data, 0, data.length);
		}
	}
}
