/*
 * The constructor reads every field at once. Seat i's name starts at 20 + 20 * i, so seat 3's
 * starts at 80, and each name is cut at its first zero byte.
 */
package unnamed;

/**
 * The table-joined message 0x83000020: table number at 8, own seat at 12, player count at 16 and
 * the names of seats 0 to 3 in 20-byte fields from 20.
 */
public final class RoundInfo {
	public int table;
	public int seat;
	public int playerCount;
	public String[] names = new String[4];

	public RoundInfo(Packet packet) {
		table = packet.getInt(8);
		seat = packet.getInt(12);
		playerCount = packet.getInt(16);
		for (int i = 0; i < 4; i++) {
			names[i] = packet.getFixedString(20 + i * 20);
		}
	}
}
