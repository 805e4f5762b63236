/*
 * The game server's socket. open sets up the streams and starts run on its own thread. run polls
 * for whole packets, routes each by id, and between packets ticks the listener. send is
 * synchronized so writes from several threads never interleave. An I/O failure anywhere clears
 * open, which ends the reader loop and makes later sends return false until a new Connection is
 * made.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The connection to the game server. Its reader thread reads whole packets and hands each to the
 * listener, or to the session for the session's own replies; between packets it gives the
 * listener the tick with the current time, and the idle call.
 */
public final class Connection implements Runnable {
	/** The reply to the account request (message id 0) and to the session request */
	public static final int ACCOUNT_REPLY = 0x80000000;
	public static final int SESSION_REPLY = 0x83000001;

	/**
	 * GLWorld.login swaps this listener. run reads it once into a local, so one pass never splits
	 * its calls between two listeners.
	 */
	public ResponseListener listener;
	private StreamConnection socket;
	private DataInputStream in;
	private OutputStream out;
	private boolean open;

	/** Opens socket://address ("host:port"); whether it is open. */
	public final boolean open(String address) {
		try {
			// Any failure, such as a bad address or a refused connection, leaves open false and
			// starts no reader thread.
			socket = (StreamConnection) Connector.open("socket://" + address);
			in = socket.openDataInputStream();
			out = socket.openOutputStream();
			open = true;
			// The thread starts only after the streams are set and open is true, because its loop
			// stops as soon as open is false.
			new Thread(this).start();
		} catch (Exception e) {
			open = false;
		}
		return open;
	}

	public final boolean isOpen() {
		return open;
	}

	/** Whether a packet can go out now; with wait, a closed connection is opened first. */
	public final boolean canSend(Packet packet, boolean wait) {
		if (!open && wait) {
			// connect may replace NetUtil.connection, so the answer comes from
			// NetUtil.isConnected, not from this object.
			NetUtil.app.connect();
		}
		return NetUtil.isConnected();
	}

	public final boolean send(Packet packet) {
		return send(packet, -1);
	}

	/** Sends a message that is only its id. */
	public final boolean sendMessage(int id) {
		Packet packet = new Packet(8);
		packet.put(0, id);
		return send(packet);
	}

	/** Sends a message of one int value. */
	public final boolean sendValue(int id, int value) {
		Packet packet = new Packet(12);
		packet.put(0, id);
		packet.put(4, 4);
		packet.put(8, value);
		return send(packet);
	}

	/** Sends the packet; timeout -1 waits as long as the write takes. */
	public final synchronized boolean send(Packet packet, int timeout) {
		if (!open) {
			return false;
		}
		try {
			out.write(packet.data);
			out.flush();
			return true;
		} catch (IOException e) {
			close();
			return false;
		}
	}

	public final void close() {
		// Clearing open first stops the reader loop. The catch also covers a socket that never
		// opened.
		open = false;
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	public final void run() {
		try {
			while (open) {
				// Nothing is read until a whole 8-byte header is waiting. readFully then blocks
				// until the full body arrives.
				if (in.available() >= 8) {
					byte[] header = new byte[8];
					in.readFully(header);
					Packet head = new Packet(header);
					// The body length is at 4. For the 96-byte login packet it is 88, which gives
					// a 96-byte array. A negative length throws, and the catch then closes the
					// connection.
					byte[] data = new byte[8 + head.getInt(4)];
					System.arraycopy(header, 0, data, 0, 8);
					in.readFully(data, 8, data.length - 8);
					Packet packet = new Packet(data);
					int id = packet.getId();
					// Account and session replies always reach the session, whatever listener is
					// set.
					ResponseListener target = id == ACCOUNT_REPLY || id == SESSION_REPLY ? NetUtil.session : listener;
					if (target != null) {
						target.dispatchResponse(id, packet);
					}
				} else {
					ResponseListener target = listener;
					if (target != null) {
						target.onTick(System.currentTimeMillis());
						target.onIdle();
					}
					// The 50 ms sleep limits idle ticks to about 20 per second.
					Thread.sleep(50L);
				}
			}
		} catch (Exception e) {
			close();
		}
	}
}
