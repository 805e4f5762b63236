/*
 * Host implements it; only dispatchResponse answers, saying whether the packet was handled, so the
 * other callbacks may be left empty.
 */
package unnamed;

/**
 * Receives what the Connection's reader thread reads: whole packets, texts, the idle call when no
 * packet came, the tick with the current time and other timed values.
 */
public interface ResponseListener {
	public boolean dispatchResponse(int packetId, Packet packet);

	public void onText(int textId, String text);

	public void onIdle();

	public void onTick(long time);

	public void onLongEvent(int eventCode, long value);
}
