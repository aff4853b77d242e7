/*
 * Keeps a ten-entry high-score table, plus two extra strings and four numbers, in the record store
 * "zdenka1", one field per record. Names are in records 1–10, scores in 11–20, the strings in
 * 21–22 and the values in 23–26. The constructor loads every field into memory, and changes only
 * set dirty flags, each indexed one below its record id. save writes the dirty fields back, and
 * close saves before closing the store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ScoreStore {

	public int[] scores;
	public int[] values;
	public String[] names;
	private String[] strings;
	private boolean[] dirtyFlags;
	private RecordStore store;

	public ScoreStore(GameApp app) {
		int k;
        new SpriteSheet("menuscreen.png", 1, 1, true);
		names = new String[10];
		scores = new int[10];
		strings = new String[2];
		values = new int[4];
		store = null;			
		try {
			store = RecordStore.openRecordStore("zdenka1", true);
			// A store with too few records is filled with single-byte "0" records so every id
			// exists, and the name slots are seeded with "AAA".
			if (store.getNumRecords() < 10 + 10 + 2 + 4) {
				byte[] data = {(byte) '0'};
				for (int i = 0; i <= (10 + 10 + 2 + 4); i++) {
					store.addRecord(data, 0, 1);
				}
				for (int i = 0; i < 10; i++) {
					writeString(1 + i, "AAA");
				}
			}
		} catch (Exception exc) {
			System.out.println("Exception (cnstrctr):" + exc);
        }                
		k = 1;
		for (int i = 0; i <  10; i++){
			names[i] = loadString(k++);
		}
		for (int i = 0; i <  10; i++){
			scores[i] = loadInt(k++);
		}
		for (int i = 0; i <  2; i++){
			strings[i] = loadString(k++);
		}
		for (int i = 0; i <  4; i++){
			values[i] = loadInt(k++);
		}
		dirtyFlags = new boolean[10 + 10 + 2 + 4];
		for (int i = 0; i < 10 + 10 + 2 + 4; i++) {
			dirtyFlags[i] = false;
		}
    }
	
	/**
	 * Only a score strictly above the tenth enters the table. The scan stops at the first lower
	 * entry, so a tie places the new score below the older one. Entries from that slot down shift
	 * one place and the tenth falls off. With scores 90, 80, 70 and so on, inserting 85 lands at
	 * index 1 and 80 moves to index 2. The scan always stops, because the tenth score is lower.
	 */
	public final boolean insertScore(String name, int score) {
        
		int justPushed = 0;
		if (score > scores[9]) {
			for (justPushed = 0; scores[justPushed] >= score; justPushed++);            
			for (int i = 10 - 2; i >= justPushed; i--) {
				names[i + 1] = names[i];
				dirtyFlags[i + 1] = true;
				scores[i + 1] = scores[i];
				dirtyFlags[10 + i + 1] = true;
			}
			names[justPushed] = name;
			dirtyFlags[justPushed] = true;
			scores[justPushed] = score;
			dirtyFlags[10 + justPushed] = true;
			return true;
		}
		return false;
    }

	public final void close() {
		save();
		if (store == null) {
			return;
		}
		try {
			store.closeRecordStore();
			store = null;
			System.gc();
		} catch (Exception exc) {
			return;
		}
	}

	/**
	 * Scores are stored as plain decimal text, so the bytes are rebuilt into a string. A seeded
	 * "0" reads as 0, and a failed read also returns 0.
	 */
	private int loadInt(int k) {
		int ret = 0;
		String data = "";
		try {
			byte[] buf = store.getRecord(k);
			if (buf != null) {
				for (int i = 0; i < buf.length; i++) {
					data = data + ((char) buf[i]);
				}
			}
			ret = parseInt(data);
		} catch (Exception exc) {
				System.out.println("Exception (load): " + exc + " ID=" + k);
		}
		return ret;
    }

	private String loadString(int k) {
		byte[] data;
        ByteArrayInputStream bis;
        DataInputStream dis;
		try {
			data = store.getRecord(k);
			if (data != null) {
				bis = new ByteArrayInputStream(data);
				dis = new DataInputStream(bis);
				String s = dis.readUTF();
				dis.close();
				bis.close();
				return s;
			}
		} catch (Exception exception) {
			// A record that can't be read, as in a store that could not be opened, reads like an
			// empty one, so the table can still draw and save its names.
			return "0";
		}
		return "0";
    }

	public final void save() {
		int k = 0;

		for (int i = 0; i < 10; i++) {
			// k is advanced before the write, so flag index k − 1 maps to record id k.
			if (dirtyFlags[k++]) {
				dirtyFlags[k - 1] = !writeString(k, names[i]);
            }
        }

		for (int i = 0; i < 10; i++) {
			if (dirtyFlags[k++]) {
				dirtyFlags[k - 1] = !writeInt(k, "" + scores[i]);
            }
        }

		for (int i = 0; i < 2; i++) {
			if (dirtyFlags[k++]) {
				dirtyFlags[k - 1] = !writeString(k, strings[i]);
            }
        }

		for (int i = 0; i < 4; i++) {
			if (dirtyFlags[k++]) {
				dirtyFlags[k - 1] = !writeInt(k, "" + values[i]);
            }
        }
    }

	/** Returns whether the record was written; a failed write stays dirty for the next save. */
	private boolean writeString(int k, String data) {
        byte[] arr = null;
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
		try {
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			dos.writeUTF(data);
			arr = bos.toByteArray();
			store.setRecord(k, arr, 0, arr.length);
			return true;
		} catch (Exception exc) {
				System.out.println("Exception (save): " + exc + " ID=" + k);
        }
		return false;
    }

	private boolean writeInt(int k, String data) {

        byte[] b = data.getBytes();
		try {
			store.setRecord(k, b, 0, b.length);
			return true;
		} catch (Exception exc) {
				System.out.println("Exception (save): " + exc + " ID=" + k);
        }
		return false;
    }

	/**
	 * Always stores into values[1] and marks flag 23, which save writes to record 24.
	 */
	public final void setValue(int k, int i) {
		values[1] = i;
		dirtyFlags[23] = true;
    }

	/**
	 * Reads digits only, with no sign; an empty string gives 0.
	 */
	private static int parseInt(String number) {
        int r = 0;
            for (int idx = 0; idx < number.length(); idx++) {
				r = r * 10 + (number.charAt(idx) - '0');
            }
        return r;
    }
}
