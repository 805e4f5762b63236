/*
 * Wraps a byte array and reads or writes big-endian values at given offsets; text reads go through
 * NetUtil.decode.
 */
package unnamed;

/**
 * A message to or from the server: big-endian, the message id at 0, the length of what follows
 * the first 8 bytes at 4, then the message.
 */
public final class Packet {
	public final byte[] data;

	public Packet(int size) {
		data = new byte[size];
	}

	public Packet(byte[] data) {
		this.data = data;
	}

	public final int getId() {
		return getInt(0);
	}

	/**
	 * Java picks this overload for a plain int argument, so the two-byte and one-byte versions
	 * need a short or byte value.
	 */
	public final void put(int offset, int value) {
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}

	public final void put(int offset, short value) {
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) value;
	}

	public final void put(int offset, byte value) {
		data[offset] = value;
	}

	public final void put(int offset, byte[] bytes, int length) {
		System.arraycopy(bytes, 0, data, offset, length);
	}

	public final int getInt(int offset) {
		// Each byte is masked to 0..255 before shifting, so sign bits do not spread: bytes 83 00
		// 00 20 give 0x83000020, a negative int.
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
	}

	public final short getShort(int offset) {
		return (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
	}

	public final byte getByte(int offset) {
		return data[offset];
	}

	/** Text of at most length bytes, in the packet encoding, up to its first zero byte. */
	public final String getString(int offset, int length) {
		// The length is clamped to the array's end: a 20-byte field at 20 in a 30-byte packet
		// reads only 10 bytes.
		return NetUtil.decode(data, offset, Math.min(length, data.length - offset));
	}

	/** Text of a fixed 20-byte field. */
	public final String getFixedString(int offset) {
		return getString(offset, 20);
	}

	public final byte[] copyBytes(int offset, int length) {
		byte[] bytes = new byte[length];
		System.arraycopy(data, offset, bytes, 0, length);
		return bytes;
	}
}
