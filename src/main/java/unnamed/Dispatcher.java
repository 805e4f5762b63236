package unnamed;

/**
 * Handles what the server pushes: the notice 0x03000016, its text an int length at 8 and the
 * text at 12.
 */
public final class Dispatcher {
	/**
	 * Shows the server notice as a dialog, reading its text by the length at offset 8.
	 */
	public static final void dispatch(Packet packet, int source) {
		NetUtil.showMessage("通知", packet.getString(12, packet.getInt(8)));
	}
}
