/*
 * Holds the small system font and the row heights derived from it, which the screens lay out with.
 * It also has helpers that write a store's only record and match a phone number against encoded
 * text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The font and the sizes the screens lay out with, and small shared services.
 */
public final class GameUtil {
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int fontHeight = font.getHeight();
	/** Height of a line of the main menu's strip */
	public static final int lineSpacing = fontHeight + 2;
	/** Height of a row of the match zone's lists, and of its buttons */
	public static final int rowHeight = fontHeight + 4;

	/** Keeps the key data in the record store "glkey". */
	public static final void saveData(MIDlet midlet, String data) {
		// The bytes come from the platform's default encoding.
		writeRecord("glkey", data.getBytes());
	}

	/** Writes the data as the first and only record of the store. */
	public static final void writeRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// In a new store the first record gets id 1, so later writes replace record 1 in
			// place.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Whether the data, text in the packet encoding, holds the phone number. */
	public static final boolean verifyCode(byte[] data, String phone) {
		// An empty phone never matches. The decoded text is trimmed first, so padding around the
		// number is ignored.
		return phone.length() > 0 && NetUtil.decode(data, 0, data.length).trim().equals(phone);
	}
}
