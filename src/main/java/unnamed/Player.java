/*
 * Plain per-seat record with public fields and no behaviour of its own; the listed playerState
 * values are single bits 1, 2, 4, 32 and 64.
 */
package unnamed;

/**
 * What the table shows of one seat.
 */
public final class Player {
	/** 1 seated or in play, 2 ready, 4 hand finished, 32 under the server's trustee, 64 left */
	public int playerState;
	public int cardCount;
	/** 1 while it is this seat's turn: picks the avatar frame */
	public int avatarFrame;
	public int playedCount;
	public int totalScore;
	public int allowWatch;
	public String playerName;
}
