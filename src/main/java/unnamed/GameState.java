/*
 * Table state for four seats, with the own seat always at index 1, the hand in cards and each
 * seat's plays. handle applies server messages by id: the deal fills and sorts the hand, a turn
 * message sets turnSeat and the buttons, a play message records cards and lastPlay, and a score
 * message ends the round. Player actions go out as packets through NetUtil.connection. The card
 * rules reduce a card set to {type, count, top rank} with pattern and compare two with beats. The
 * hint builds groups of hand indexes that can beat lastPlay.
 */
package unnamed;

import java.util.Vector;

/**
 * The state of the game at the table, the messages the table sends and handles, and the card
 * rules: which selections form a pattern, which play beats the table, the hint and the sort
 * orders.
 */
public final class GameState {
	/** Patterns: {type, number of cards, rank of the highest card} */
	public static final int SINGLE = 1;
	public static final int PAIR = 2;
	public static final int TRIPLE = 3;
	public static final int STRAIGHT = 4;
	public static final int PAIRS = 5;
	public static final int TRIPLES = 6;
	public static final int BOMB = 7;
	public static final int JOKERS = 8;

	public Player[] playerState = new Player[4];
	/**
	 * The table sets cards, playedCards and lastPlayedCards before any hand method or message
	 * runs.
	 */
	public CardSlot[] cards;
	public CardSlot[][] playedCards;
	/** The plays of the last round of the table, which tray button 7 shows */
	public CardSlot[][] lastPlayedCards;
	public int[] lastPlayedCount = new int[4];
	public int[] roundScores = new int[4];
	public boolean spectator;
	public boolean roundInPlay;
	public boolean isSelfCardHidden;
	public boolean playRequested;
	public boolean reviewing;
	public boolean paused;
	public boolean waitingHost;
	/** The hint's place in its walk through the playable groups */
	public int hintIndex;
	/** Sort order: 1 by size, 0 by type (suit, then size) */
	public int sortOrder = 1;
	private CardTableCanvas table;
	/** The play to beat, null when the own seat leads */
	private int[] lastPlay;
	/**
	 * -1 means no turn is running. Only seat 1 lets timeOut send a pass.
	 */
	private int turnSeat = -1;
	private boolean actionAllowed;

	public GameState(CardTableCanvas table) {
		this.table = table;
		for (int i = 0; i < 4; i++) {
			playerState[i] = new Player();
		}
	}

	/** Takes the seats of the table joined; the number of players, which the table accepts from 1 to 4. */
	public final int startRound(RoundInfo info) {
		// info.names must hold four entries, one per seat.
		for (int i = 0; i < 4; i++) {
			playerState[i].playerName = info.names[i];
			playerState[i].playerState = 0;
			playerState[i].cardCount = 0;
		}
		lastPlay = null;
		turnSeat = -1;
		return info.playerCount;
	}

	public final void requestSeat(int state) {
		NetUtil.connection.sendValue(0x03000021, state);
	}

	/** Sends ready; whether it went out. */
	public final boolean sendReady() {
		return NetUtil.connection.sendMessage(0x03000022);
	}

	public final void setActionAllowed(boolean allowed) {
		actionAllowed = allowed;
	}

	/** Sends whether others may watch. */
	public final void sendAllowWatch(boolean allowWatch) {
		NetUtil.connection.sendValue(0x03000027, allowWatch ? 1 : 0);
	}

	public final void requestAutoPlay(boolean on, boolean leaving) {
		NetUtil.connection.sendValue(0x03000023, on ? 1 : 0);
	}

	public final void replyRequest(int answer) {
		NetUtil.connection.sendValue(0x03000024, answer);
	}

	/** Leaves the table. */
	public final void leave(boolean showStatus) {
		if (showStatus) {
			NetUtil.showStatus("正在离开牌桌…");
		}
		NetUtil.connection.sendValue(0x03000028, 0);
	}

	/** Leaves during a game, the server playing the seat until the round ends: the own turn and its countdown end. */
	public final void leaveUnderTrustee() {
		endTurn();
		NetUtil.connection.sendValue(0x03000028, 1);
	}

	/** Ends the own turn and its countdown: on leaving, and when the server confirms it. */
	public final void endTurn() {
		turnSeat = -1;
		actionAllowed = false;
		table.timerActive = false;
	}

	public final void sendChat(String text) {
		byte[] bytes = NetUtil.encode(text);
		Packet packet = new Packet(12 + bytes.length);
		packet.put(0, 0x03000025);
		// The body length is the 4-byte text length plus the text. A 6-byte text gives an 18-byte
		// packet with 10 at offset 4.
		packet.put(4, 4 + bytes.length);
		packet.put(8, bytes.length);
		packet.put(12, bytes, bytes.length);
		NetUtil.connection.send(packet);
	}

	/** Sends the selected cards; none is a pass, which the seat that leads may not make. Whether it went out. */
	public final boolean playCards() {
		int[] played = selection();
		// The check runs first, so an empty selection on a lead returns false and sends nothing.
		return (played.length > 0 || lastPlay != null) && sendPlay(played, 0);
	}

	private final boolean sendPlay(int[] played, int timeout) {
		Packet packet = new Packet(40);
		packet.put(0, 0x0300002A);
		// The body is a fixed 32 bytes: the count at 8, the timeout flag at 12 and one byte per
		// card from 13.
		packet.put(4, 32);
		packet.put(8, played.length);
		packet.put(12, (byte) timeout);
		for (int i = 0; i < played.length; i++) {
			packet.put(13 + i, (byte) played[i]);
		}
		return NetUtil.connection.send(packet);
	}

	/** The countdown ran out: the own turn is passed, or on a lead the server leads for the seat. */
	public final void timeOut() {
		// A pass goes out only once per turn, for the own seat, while acting is still allowed. It
		// carries timeout flag 1.
		if (turnSeat == 1 && actionAllowed && !spectator) {
			actionAllowed = false;
			table.disableActionButtons();
			sendPlay(new int[0], 1);
		}
	}

	public final void clearSelected() {
		for (int i = 0; i < cards.length; i++) {
			cards[i].setSelected(false);
		}
	}

	private final int[] selection() {
		int n = 0;
		// Only the first cardCount slots hold the hand. The first pass counts so that the second
		// can fill an array of exact size.
		for (int i = 0; i < playerState[1].cardCount; i++) {
			if (cards[i].selected) {
				n++;
			}
		}
		int[] selected = new int[n];
		n = 0;
		for (int i = 0; i < playerState[1].cardCount; i++) {
			if (cards[i].selected) {
				selected[n++] = cards[i].card;
			}
		}
		return selected;
	}

	/** Whether the selected cards form a pattern. */
	public final boolean hasSelected() {
		return pattern(selection()) != null;
	}

	/** Whether the selected cards may go out now: they beat the table's last play, or the seat leads. */
	public final boolean canPlayCards() {
		int[] selected = pattern(selection());
		return selected != null && (lastPlay == null || beats(selected, pattern(lastPlay)));
	}

	/** The pattern of the cards, or null. */
	public static final int[] pattern(int[] played) {
		int n = played.length;
		if (n == 0) {
			return null;
		}
		int[] count = new int[15];
		// low starts at the top rank and high at the bottom, so the first card sets both.
		int low = 14;
		int high = 0;
		for (int i = 0; i < n; i++) {
			int rank = CardSlot.rank(played[i]);
			count[rank]++;
			low = Math.min(low, rank);
			high = Math.max(high, rank);
		}
		// Only two small plus two big jokers form this pattern, which nothing beats.
		if (n == 4 && count[13] == 2 && count[14] == 2) {
			return new int[] { JOKERS, 4, 14 };
		}
		if (low == high) {
			// A set of one rank of 1 to 3 cards becomes SINGLE, PAIR or TRIPLE, because those
			// types equal the counts. 4 or more cards make a bomb. Three 5s give {3, 3, 2}.
			return new int[] { n < 4 ? n : BOMB, n, high };
		}
		int width = high - low + 1;
		// Runs may not include rank 12 (the 2) or the jokers, and the cards must split evenly over
		// the ranks. 3-4-5-6-7 gives low 0, high 4, width 5, each 1, so {STRAIGHT, 5, 4}.
		if (high > 11 || n % width != 0) {
			return null;
		}
		int each = n / width;
		for (int rank = low; rank <= high; rank++) {
			// Every rank in the range needs exactly the same count, so 3-3-4-4-4 is rejected.
			if (count[rank] != each) {
				return null;
			}
		}
		if (each == 1 && width >= 5) {
			return new int[] { STRAIGHT, n, high };
		}
		if (each == 2 && width >= 3) {
			return new int[] { PAIRS, n, high };
		}
		if (each == 3 && width >= 2) {
			return new int[] { TRIPLES, n, high };
		}
		// Runs too short for their type end here, such as two consecutive pairs or a four-card
		// run.
		return null;
	}

	/** Whether pattern a beats pattern b. */
	public static final boolean beats(int[] a, int[] b) {
		// Four jokers on the table cannot be beaten. Played, they beat everything else.
		if (b[0] == JOKERS) {
			return false;
		}
		if (a[0] == JOKERS) {
			return true;
		}
		if (a[0] == BOMB) {
			// A bomb beats any non-bomb. Between bombs, more cards wins, then the higher rank, so
			// five 3s beat four 2s.
			return b[0] != BOMB || a[1] > b[1] || a[1] == b[1] && a[2] > b[2];
		}
		// Otherwise a play needs the same type and length and a higher top rank.
		return a[0] == b[0] && a[1] == b[1] && a[2] > b[2];
	}

	/** Selects the next group of the hand that may go out now, lowest first; none selects nothing. */
	public final void nextHint() {
		Vector groups = playableGroups();
		clearSelected();
		if (groups.size() > 0) {
			// The modulo cycles back to the first group. Deals and new turns reset hintIndex to 0.
			int[] group = (int[]) groups.elementAt(hintIndex % groups.size());
			for (int i = 0; i < group.length; i++) {
				cards[group[i]].setSelected(true);
			}
			hintIndex++;
		}
		// The play button works only when the hinted cards form a pattern.
		table.toolButtons[2].selectable = hasSelected();
		table.repaintArea(0);
	}

	/** The groups of hand indexes that may go out now: the same pattern, then bombs, then the four jokers. */
	private final Vector playableGroups() {
		int count = playerState[1].cardCount;
		int[] perRank = new int[15];
		for (int i = 0; i < count; i++) {
			perRank[CardSlot.rank(cards[i].card)]++;
		}
		Vector groups = new Vector();
		int[] last = lastPlay == null ? null : pattern(lastPlay);
		if (last == null) {
			// On a lead, each rank the hand holds offers one single, lowest rank first.
			for (int rank = 0; rank < 15; rank++) {
				addGroup(groups, rank, rank, 1);
			}
			return groups;
		}
		if (last[0] <= TRIPLES) {
			// SINGLE to TRIPLE use the type as cards per rank, and STRAIGHT to TRIPLES use type -
			// 3. For PAIRS {5, 6, 7}: each 2, width 3, so the candidates have tops 8 to 11,
			// covering ranks top-2 to top.
			int each = last[0] <= TRIPLE ? last[0] : last[0] - TRIPLE;
			int width = last[1] / each;
			// Runs stop at rank 11, as in pattern. Same-rank groups may go up to the jokers.
			int top = last[0] <= TRIPLE ? 14 : 11;
			for (int high = last[2] + 1; high <= top; high++) {
				// A run that would start below rank 0 is skipped.
				if (high - width + 1 >= 0) {
					addGroup(groups, high - width + 1, high, each);
				}
			}
		}
		// Bombs are 4 to 8 cards of ranks below 13, and beats drops those too weak. Against a
		// five-card bomb, no four-card bomb is offered.
		for (int size = 4; size <= 8; size++) {
			for (int rank = 0; rank < 13; rank++) {
				if (perRank[rank] >= size && beats(new int[] { BOMB, size, rank }, last)) {
					addGroup(groups, rank, rank, size);
				}
			}
		}
		if (perRank[13] == 2 && perRank[14] == 2 && last[0] != JOKERS) {
			addGroup(groups, 13, 14, 2);
		}
		return groups;
	}

	/** Adds the hand indexes of each cards of every rank from low to high, when the hand holds them. */
	private final void addGroup(Vector groups, int low, int high, int each) {
		int[] group = new int[(high - low + 1) * each];
		int n = 0;
		for (int rank = low; rank <= high; rank++) {
			int found = 0;
			// Each rank takes its first cards in hand order. A rank that falls short makes the
			// whole group be dropped.
			for (int i = 0; i < playerState[1].cardCount && found < each; i++) {
				if (CardSlot.rank(cards[i].card) == rank) {
					group[n++] = i;
					found++;
				}
			}
			if (found < each) {
				return;
			}
		}
		groups.addElement(group);
	}

	/** Sorts the first count cards in the order sortOrder names; each card keeps its selection. */
	public final void sortCards(int count) {
		// This is a stable insertion sort. Card and selection move together because setSelected
		// also moves the raised slot.
		for (int i = 1; i < count; i++) {
			for (int j = i; j > 0 && sortKey(cards[j - 1].card) > sortKey(cards[j].card); j--) {
				int card = cards[j].card;
				boolean selected = cards[j].selected;
				cards[j].card = cards[j - 1].card;
				cards[j].setSelected(cards[j - 1].selected);
				cards[j - 1].card = card;
				cards[j - 1].setSelected(selected);
			}
		}
	}

	private final int sortKey(int card) {
		int rank = CardSlot.rank(card);
		int suit = CardSlot.suit(card);
		// By size, rank times 5 outweighs any suit (at most 4). By type, suit times 15 outweighs
		// any rank (at most 14). Rank 2 of suit 3 gives 13 by size and 47 by type.
		return sortOrder == 1 ? rank * 5 + suit : suit * 15 + rank;
	}

	/** Shows the own hand: its cards enabled, the rest of the slots empty. */
	public final void refreshHand() {
		int count = playerState[1].cardCount;
		for (int i = 0; i < cards.length; i++) {
			cards[i].enabled = i < count;
			if (i >= count) {
				// Emptied slots are also lowered, so no raised gap remains.
				cards[i].card = CardSlot.NO_CARD;
				cards[i].setSelected(false);
			}
		}
		table.layoutCards(count);
	}

	/** Handles a table message; whether it was one. */
	public final boolean handle(int id, Packet packet) {
		switch (id) {
		case 0x03000030: {
			Player player = playerState[packet.getInt(8)];
			player.playerState = packet.getInt(12);
			player.playerName = packet.getFixedString(16);
			break;
		}
		case 0x03000031: {
			for (int i = 0; i < 4; i++) {
				// The card counts per seat sit at 40, 44, 48 and 52. The own count is replaced
				// below by the hand size at 8.
				playerState[i].cardCount = packet.getInt(40 + i * 4);
				playerState[i].playedCount = 0;
				// State 32 is what 0x03000035 sets for auto-play, so it outlasts the deal. Every
				// other state resets to 1.
				playerState[i].playerState = playerState[i].playerState == 32 ? 32 : 1;
				lastPlayedCount[i] = 0;
			}
			int count = packet.getInt(8);
			for (int i = 0; i < count; i++) {
				// Card bytes are read unsigned, as ids 0 to 107.
				cards[i].card = packet.getByte(12 + i) & 0xFF;
				cards[i].setSelected(false);
			}
			playerState[1].cardCount = count;
			roundInPlay = true;
			hintIndex = 0;
			lastPlay = null;
			table.waitingForOthers = false;
			table.turnPending = false;
			table.clearSeatSelected();
			table.clearSeatMarks();
			table.mainMenuItems[9].selectable = !spectator;
			// The hand is sorted before refreshHand lays it out.
			sortCards(count);
			refreshHand();
			break;
		}
		case 0x03000032: {
			int seat = packet.getInt(8);
			// Flag 1 at offset 16 starts a new trick. The last plays are kept and lastPlay is
			// cleared before the turn moves.
			if (packet.getInt(16) == 1) {
				newTrick();
			}
			for (int i = 0; i < 4; i++) {
				playerState[i].avatarFrame = i == seat ? 1 : 0;
			}
			turnSeat = seat;
			table.setActiveSeat(seat);
			table.timerActive = true;
			table.resetCountdown(packet.getInt(12));
			if (seat == 1 && !spectator) {
				// A seat in auto-play state 32 gets its buttons but may not act.
				actionAllowed = playerState[1].playerState != 32;
				hintIndex = 0;
				table.turnPending = false;
				table.enableActionButtons();
				table.toolButtons[2].selectable = hasSelected();
				// The hand takes the focus when the player can act and the table menu is closed.
				if (actionAllowed && !table.mainMenuItems[0].enabled) {
					table.uiManager.setCurrent(table.playerHand);
					table.playerHand.layout();
				}
			} else {
				table.disableActionButtons();
			}
			break;
		}
		case 0x03000033: {
			int seat = packet.getInt(8);
			int count = packet.getInt(12);
			int[] played = new int[count];
			for (int i = 0; i < count; i++) {
				played[i] = packet.getByte(16 + i) & 0xFF;
				playedCards[seat][i].card = played[i];
			}
			playerState[seat].playedCount = count;
			// A play of no cards marks the seat as passed.
			table.seatSelected[seat] = count == 0;
			if (count > 0) {
				// A pass keeps the earlier play as the one to beat.
				lastPlay = played;
			}
			if (seat == 1) {
				removeFromHand(played);
				table.turnPending = false;
				table.disableActionButtons();
			}
			// The server's count at 44 is final. For the own seat it overrides the count left by
			// removeFromHand.
			playerState[seat].cardCount = packet.getInt(44);
			break;
		}
		case 0x03000034:
			for (int i = 0; i < 4; i++) {
				roundScores[i] = packet.getInt(8 + i * 4);
				// Round scores sit at 8 and totals at 24, four ints each.
				playerState[i].totalScore = packet.getInt(24 + i * 4);
			}
			roundInPlay = false;
			turnSeat = -1;
			table.timerActive = false;
			table.disableActionButtons();
			table.setPlayEnabled(true);
			table.toolMenu.select(table.toolButtons[0]);
			break;
		case 0x03000035: {
			int seat = packet.getInt(8);
			boolean on = packet.getInt(12) == 1;
			playerState[seat].playerState = on ? 32 : 1;
			if (seat == 1) {
				table.autoPlay = on;
				table.updateHostButton(on);
			}
			break;
		}
		case 0x03000036:
			if (packet.getInt(8) == 1) {
				new DialogCanvas().showYesNoDialog("托管", "您的出牌时间已到，是否由服务器托管？", table, 8);
			} else {
				new DialogCanvas().showYesNoDialog("托管", "您正处于服务器托管状态，是否解除托管？", table, 9);
			}
			break;
		default:
			// Unknown ids change nothing and skip the repaint, so the caller can try other
			// handlers.
			return false;
		}
		table.repaint();
		return true;
	}

	/** Keeps the plays of the round just over for tray button 7 and clears the table for a new lead. */
	private final void newTrick() {
		for (int j = 0; j < 4; j++) {
			// The counts are copied before playedCount is cleared, so the stash keeps the trick
			// just over.
			lastPlayedCount[j] = playerState[j].playedCount;
			for (int i = 0; i < lastPlayedCount[j]; i++) {
				lastPlayedCards[j][i].card = playedCards[j][i].card;
			}
			// The pass marks move to seatMarked and are then cleared for the new lead.
			table.seatMarked[j] = table.seatSelected[j];
			playerState[j].playedCount = 0;
		}
		table.clearSeatSelected();
		lastPlay = null;
	}

	private final void removeFromHand(int[] played) {
		int count = playerState[1].cardCount;
		for (int p = 0; p < played.length; p++) {
			for (int i = 0; i < count; i++) {
				// Each card id occurs once in the two decks, so each played card removes one slot.
				// The rest shift left with their selections.
				if (cards[i].card == played[p]) {
					for (int j = i; j < count - 1; j++) {
						cards[j].card = cards[j + 1].card;
						cards[j].setSelected(cards[j + 1].selected);
					}
					count--;
					break;
				}
			}
		}
		playerState[1].cardCount = count;
		clearSelected();
		refreshHand();
	}
}
