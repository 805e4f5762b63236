/*
 * The player's settings and server data, kept as one record in "glsession". load reads the fields
 * in the order save writes them, with each byte array stored as a length and its bytes. init loads
 * the record, then blocks up to 3 s for the server's session reply, which arrives through
 * dispatchResponse on the connection's reader thread and wakes it. The account reply saves the
 * account and returns to the main screen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player's session: the settings and data kept in the record store "glsession", and whether
 * the server answered at start.
 */
public final class GameSession implements ResponseListener {
	private static final String STORE = "glsession";

	/**
	 * This flag is static and shared. init sets it even when the server never answered.
	 */
	public static boolean loaded;
	public static boolean extraOption;
	public boolean online;
	public boolean soundOn = true;
	public boolean chatRoomOpen = true;
	public boolean spectatorMode;
	public byte[] splashData;
	public byte[] keyData;
	public byte[] phoneBytes;
	public byte[] rankingBytes;
	public int saveCount;
	private String account;

	/** Whether a session was kept by an earlier start. */
	public static final boolean isLoggedIn() {
		// listRecordStores returns null when the MIDlet has no stores, and the loop condition
		// guards for that.
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			if (STORE.equals(stores[i])) {
				return true;
			}
		}
		return false;
	}

	/** Reads the kept session, then asks the server; loaded is set when both are done. */
	public final void init() {
		load();
		if (NetUtil.isOnline()) {
			// The lock is held across the send. dispatchResponse needs the same lock to notify, so
			// the reply cannot be missed before wait starts.
			synchronized (this) {
				if (NetUtil.connection.sendMessage(0x03000001)) {
					try {
						// After at most 3 s, init goes on with online still false.
						wait(3000L);
					} catch (InterruptedException e) {
					}
				}
			}
		}
		loaded = true;
	}

	public final String getAccount() {
		return account;
	}

	/** The match of the last sign-up kept by the match zone: its id and name, or null. */
	public final String[] getLastMatch() {
		String phone = MatchCanvas.loadStoredPhone();
		return phone == null ? null : MatchCanvas.lookupSavedPhone(phone);
	}

	/**
	 * Puts the name and school of the last sign-up into the login fields, as the match zone does
	 * after a sign-up: the first entry of "glmatch", records 2 (the name, encrypted) and 3.
	 */
	public final void loadLastSignUp() {
		try {
			RecordStore store = RecordStore.openRecordStore("glmatch", true);
			byte[] name = store.getRecord(2);
			// Record 2 is kept encrypted and is turned back by NetUtil.crypt before it becomes
			// text.
			NetUtil.crypt(name, -1);
			NetUtil.loginFields.setName(NetUtil.encode(new String(name)));
			NetUtil.loginFields.setSchool(NetUtil.encode(new String(store.getRecord(3))));
			NetUtil.loginFields.setDirty(1);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private final void load() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// A newly made, empty store leaves the defaults of the fields.
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				soundOn = in.readBoolean();
				extraOption = in.readBoolean();
				chatRoomOpen = in.readBoolean();
				spectatorMode = in.readBoolean();
				saveCount = in.readInt();
				account = in.readUTF();
				// save writes a null account as "", so an empty string here stands for null.
				if (account.length() == 0) {
					account = null;
				}
				// These fields are read in exactly the order save writes them, so adding a field
				// means changing both methods.
				splashData = readBytes(in);
				keyData = readBytes(in);
				phoneBytes = readBytes(in);
				rankingBytes = readBytes(in);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public final void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(soundOn);
			out.writeBoolean(extraOption);
			out.writeBoolean(chatRoomOpen);
			out.writeBoolean(spectatorMode);
			out.writeInt(saveCount);
			// writeUTF cannot take null, so a null account is written as "".
			out.writeUTF(account == null ? "" : account);
			writeBytes(out, splashData);
			writeBytes(out, keyData);
			writeBytes(out, phoneBytes);
			writeBytes(out, rankingBytes);
			GameUtil.writeRecord(STORE, bytes.toByteArray());
		} catch (Exception e) {
		}
	}

	private static final byte[] readBytes(DataInputStream in) throws java.io.IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}

	private static final void writeBytes(DataOutputStream out, byte[] data) throws java.io.IOException {
		// -1 marks a null array, and readBytes returns null for any negative length.
		out.writeInt(data == null ? -1 : data.length);
		if (data != null) {
			out.write(data);
		}
	}

	/**
	 * The session reply (cover image and key data, each an int length and its bytes) and the
	 * account reply (the account name in a 20-byte field at 8).
	 */
	public final boolean dispatchResponse(int packetId, Packet packet) {
		if (packetId == Connection.SESSION_REPLY) {
			int length = packet.getInt(8);
			// A length of 0 keeps the earlier cover and key. With length 100, the cover is bytes
			// 12 to 111, the key length is at 112 and the key starts at 116.
			if (length > 0) {
				splashData = packet.copyBytes(12, length);
				keyData = packet.copyBytes(16 + length, packet.getInt(12 + length));
			}
			// Sets online and wakes init, which waits on this object.
			synchronized (this) {
				online = true;
				notifyAll();
			}
		} else if (packetId == Connection.ACCOUNT_REPLY) {
			// The account is read from a 20-byte field at 8 and saved at once, so it survives an
			// exit.
			account = packet.getFixedString(8);
			save();
			NetUtil.overlay.hide();
			NetUtil.app.display.setCurrent(NetUtil.app.getMainScreen());
		}
		// Every packet counts as handled, whatever its id.
		return true;
	}

	public final void onText(int textId, String text) {
	}

	public final void onIdle() {
	}

	public final void onTick(long time) {
	}

	public final void onLongEvent(int eventCode, long value) {
	}
}
