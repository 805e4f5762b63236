/*
 * Plays a table round by round against the server started with seed 11: lobby and exit, the deal
 * and hand layout, turns and their countdown, trustee, round end, which plays may go out, the hint
 * and re-sorting. The server's own messages reach the client through NetUtil.connection.listener.
 * Tests inject extra ones as Packets through host.dispatchResponse. Some set the listener to null
 * so that only the test drives the table, and then restore host. Most tests start from toDeal or
 * toTable, and rely on GameServer giving the player seat 1 and the first lead of a new table.
 */
package unnamed;

import java.net.Socket;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The lobby and the game table against the stand-in server.
 */
public class TableTest extends GameTest {

	@BeforeAll
	static void startTheServer() throws Exception {
		// Seed 11 fixes the shuffle, so the hand these tests sort, search and play from is the
		// same on every run.
		startServer("--seed", "11");
	}

	/** Ready, and the deal. */
	private static void toDeal() throws Exception {
		toTable();
		key(Canvas.KEY_NUM0);
		// 27 is GameServer's HAND: 108 cards dealt to four seats, and seat 1 is the player's seat.
		waitFor(() -> gs.roundInPlay && gs.playerState[1].cardCount == 27);
	}

	@Test
	void lobbyToTableAndBackThenToTheMainMenu() throws Exception {
		toTable();
		assertTrue(host.seatNumber >= 0);
		assertEquals("电脑甲", gs.playerState[0].playerName);
		// Right after joining, turnState is 1 and the player's name is not the one at seat 0,
		// which holds the first server player.
		assertEquals(1, table.turnState);
		// menu, exit: not started, so the first confirmation
		key(KeyCodes.KEY_SOFT_LEFT);
		assertTrue(table.mainMenuItems[5].enabled);
		table.handleItemAction(table.mainMenuItems[5], MenuItemState.ACTION_ACTIVATE);
		// Even before any round is dealt the exit shows this first confirmation; confirming
		// returns to host, and the right soft key there goes on to the main screen.
		assertTrue(dialogText().startsWith("游戏正在进行中，如果您现在退出"));
		key(KeyCodes.KEY_SOFT_LEFT);
		waitFor(() -> current() == host);
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == NetUtil.app.getMainScreen());
	}

	@Test
	void startWaitsForTheOthersThenDealsTheHandInTwoRows() throws Exception {
		toTable();
		key(Canvas.KEY_NUM0);
		// The deal can arrive before this check runs, so either waiting for the others or an
		// already running round is accepted.
		assertTrue(table.waitingForOthers || gs.roundInPlay);
		waitFor(() -> gs.roundInPlay && gs.playerState[1].cardCount == 27);
		assertFalse(table.waitingForOthers);
		for (int i = 0; i < 4; i++) {
			assertEquals(27, gs.playerState[i].cardCount);
		}
		// Worked layout: indexes 0–12 form the upper row and 13–26 the lower one, so card 12 sits
		// above card 13, while cards 13 and 26 share a y.
		assertTrue(gs.cards[0].getY() < gs.cards[26].getY());
		assertEquals(gs.cards[13].getY(), gs.cards[26].getY());
		assertTrue(gs.cards[12].getY() < gs.cards[13].getY());
		// After the deal the hand is ordered by CardSlot.rank, never descending.
		for (int i = 1; i < 27; i++) {
			assertTrue(CardSlot.rank(gs.cards[i - 1].card) <= CardSlot.rank(gs.cards[i].card));
		}
	}

	@Test
	void aTurnSelectsTheLeaderMayNotPassAndTheCountdownLeadsOrPassesForThePlayer() throws Exception {
		toDeal();
		// the player leads the first round
		waitFor(() -> table.timerActive && (Integer) get(table, "currentSeat") == 1);
		assertTrue(table.toolButtons[1].enabled && table.toolButtons[2].enabled);
		table.uiManager.setCurrent(table.playerHand);
		table.playerHand.select(gs.cards[0]);
		key(KeyCodes.KEY_SELECT);
		assertTrue(gs.cards[0].selected);
		assertTrue(table.toolButtons[2].selectable);
		// Key 7 clears the selection made with the select key.
		key(Canvas.KEY_NUM7);
		assertFalse(gs.cards[0].selected);
		// the leader may not pass: the buttons come back and the turn stays
		key(Canvas.KEY_NUM1);
		assertTrue(table.toolButtons[1].enabled && table.toolButtons[2].enabled);
		Thread.sleep(300);
		assertEquals(1, get(table, "currentSeat"));
		// the countdown runs out on the lead: the server leads the lowest card, and offers its trustee
		int lowest = gs.cards[0].card;
		table.resetCountdown(1);
		waitFor(() -> current() instanceof DialogCanvas && gs.playerState[1].cardCount == 26);
		assertEquals(lowest, gs.playedCards[1][0].card);
		assertEquals("托管", get(current(), "title"));
		assertEquals(8, get(current(), "resultArg"));
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == table);
		// the others answer: a play or a pass mark on the next seat; then the countdown passes
		waitFor(() -> gs.playerState[2].playedCount > 0 || table.seatSelected[2]);
		waitFor(() -> (Integer) get(table, "currentSeat") == 1);
		assertTrue(table.toolButtons[1].enabled);
		// Now a trick is open, so the second expiry is a pass: seat 1 gets its pass mark and the
		// pass button goes off.
		table.resetCountdown(1);
		waitFor(() -> current() instanceof DialogCanvas);
		assertEquals(8, get(current(), "resultArg"));
		assertTrue(table.seatSelected[1]);
		assertFalse(table.toolButtons[1].enabled);
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == table);
	}

	@Test
	void theTurnLeavesAnOpenMenuItsFocusAndAShortcutDigitDoesOnlyItsShortcut() throws Exception {
		toTable();
		// the menu is open when the deal and the player's first turn come
		key(KeyCodes.KEY_SOFT_LEFT);
		key(Canvas.KEY_NUM0);
		waitFor(() -> gs.roundInPlay && table.timerActive && (Integer) get(table, "currentSeat") == 1);
		assertTrue(table.mainMenuItems[0].enabled);
		// The menu stays current with its first item enabled; the turn takes neither the menu nor
		// its focus away.
		assertSame(table.mainMenu, table.uiManager.getCurrent());
		// key 8 sorts the hand and leaves the focus on its card
		key(KeyCodes.KEY_SOFT_LEFT);
		table.uiManager.setCurrent(table.playerHand);
		table.playerHand.select(gs.cards[3]);
		// Key 8 only re-sorts: sortOrder becomes 0 (from 1, as the last test shows), and the hand
		// keeps both the focus and card 3 as the selected card.
		key(Canvas.KEY_NUM8);
		assertEquals(0, gs.sortOrder);
		assertSame(table.playerHand, table.uiManager.getCurrent());
		assertSame(gs.cards[3], table.playerHand.getSelected());
	}

	@Test
	void countdownCarriesTheRemainderAndFiresEachWholeSecond() throws Exception {
		toTable();
		// the connection's ticks stop, so only these times count
		NetUtil.connection.listener = null;
		table.resetCountdown(30);
		// Worked trace: the call at 1000 sets the starting point, and 700 ms later the count is
		// still 30. At 2500, 1500 ms have passed: one second comes off and 500 ms carry over. At
		// 5600 the carried 500 ms plus 3100 ms make 3600 ms, so three seconds come off, giving 26.
		table.onTimeElapsed(1000L);
		table.onTimeElapsed(1700L);
		assertEquals(30, get(table, "second"));
		table.onTimeElapsed(2500L);
		assertEquals(29, get(table, "second"));
		assertEquals(500L, get(table, "timeDelta"));
		table.onTimeElapsed(5600L);
		assertEquals(26, get(table, "second"));
		// After pauseCountdown(12) the count stays at 12 even though 3400 ms pass.
		table.pauseCountdown(12);
		table.onTimeElapsed(9000L);
		assertEquals(12, get(table, "second"));
		// at zero the counter shows no countdown (60)
		table.resetCountdown(1);
		table.onTimeElapsed(20000L);
		table.onTimeElapsed(21000L);
		assertEquals(60, get(table, "second"));
	}

	@Test
	void trusteeFollowsTheServerAndBlocksTheCardActions() throws Exception {
		toDeal();
		// Index 9 of mainMenuItems toggles trustee; GameServer answers with its trustee message
		// and state 32 for seat 1.
		assertTrue(table.mainMenuItems[9].selectable);
		table.handleItemAction(table.mainMenuItems[9], MenuItemState.ACTION_ACTIVATE);
		waitFor(() -> gs.playerState[1].playerState == 32 && table.autoPlay);
		// the server's messages wait while a turn of the player's own tries a card action
		NetUtil.connection.listener = null;
		// ownTurn(20) hands the player a turn while server messages are held back, and key 1
		// (pass) is refused with this dialog.
		ownTurn(20);
		key(Canvas.KEY_NUM1);
		assertEquals("您正处于服务器托管状态中，请先解除托管再进行操作！", dialogText());
		key(KeyCodes.KEY_SOFT_RIGHT);
		waitFor(() -> current() == table);
		// Once messages flow again, GameServer plays seat 1 itself, 1000 ms into each of its turns
		// under trustee.
		NetUtil.connection.listener = host;
		// the server plays the seat meanwhile
		waitFor(() -> gs.playerState[1].cardCount < 27);
		// Toggling again turns trustee off, and seat 1's state goes back to 1, which is
		// GameServer's seated state.
		table.handleItemAction(table.mainMenuItems[9], MenuItemState.ACTION_ACTIVATE);
		waitFor(() -> gs.playerState[1].playerState == 1 && !table.autoPlay);
	}

	@Test
	void roundOverShowsTheScoresAndTheLastRoundForAMoment() throws Exception {
		toDeal();
		// Round-over layout: body length 32 (40 − 8) at 4, round scores at 8 + 4·seat, totals at
		// 24 + 4·seat.
		Packet over = new Packet(40);
		over.put(0, 0x03000034);
		over.put(4, 32);
		int[] scores = { -2, 2, -2, 2 };
		for (int i = 0; i < 4; i++) {
			over.put(8 + i * 4, scores[i]);
			// Totals are three times the scores, so seat 3 ends on 2·3 = 6.
			over.put(24 + i * 4, scores[i] * 3);
		}
		host.dispatchResponse(over.getId(), over);
		assertFalse(gs.roundInPlay);
		assertArrayEquals(scores, gs.roundScores);
		assertEquals(6, gs.playerState[3].totalScore);
		assertTrue(table.toolButtons[0].enabled);
		// Index 8 of mainMenuItems shows the scores, and a right key press hides them again.
		table.handleItemAction(table.mainMenuItems[8], MenuItemState.ACTION_ACTIVATE);
		assertTrue(table.showingScores);
		key(KeyCodes.KEY_RIGHT);
		assertFalse(table.showingScores);
		// Index 7 of mainMenuItems is run on its own thread, since the call returns only once the
		// last round has been shown. The test sees the flag go on, joins, and then finds it off.
		Thread shower = new Thread(() -> table.handleItemAction(table.mainMenuItems[7], MenuItemState.ACTION_ACTIVATE));
		shower.start();
		waitFor(() -> table.showingLastRound);
		shower.join();
		assertFalse(table.showingLastRound);
	}

	/** After the deal: the table's last play is seat 0's single of the given rank, and it is the player's turn. */
	private static void followASingle(int rank) throws Exception {
		// Play-message layout as GameServer builds it: seat at 8, card count at 12, cards from 16,
		// and the seat's remaining cards at 44.
		Packet play = new Packet(48);
		play.put(0, 0x03000033);
		play.put(8, 0);
		play.put(12, 1);
		// Worked mapping: ranks 0–12 are used as card bytes directly, while 13 and 14 become 52
		// and 53, the jokers, matching GameServer's value, where a face of 52 or more minus 39
		// gives 13 or 14.
		play.put(16, (byte) (rank < 13 ? rank : rank + 39));
		play.put(44, 26);
		host.dispatchResponse(play.getId(), play);
		// After seat 0's single the player gets a 20-second turn to answer it.
		ownTurn(20);
	}

	private static void select(int... indexes) {
		// Pressing select on a focused card toggles it, so the old selection is cleared first and
		// the result is exactly the given indexes.
		gs.clearSelected();
		for (int i = 0; i < indexes.length; i++) {
			table.playerHand.select(gs.cards[indexes[i]]);
			table.playerHand.handleKey(KeyCodes.KEY_SELECT);
		}
	}

	@Test
	void onlyAPatternIsOfferedAndOnlyAPlayThatBeatsTheTableGoesOut() throws Exception {
		toDeal();
		waitFor(() -> (Integer) get(table, "currentSeat") == 1);
		Socket peer = record();
		// Index 26 holds the highest rank, so a single one rank lower on the table is beaten by
		// card 26.
		int high = CardSlot.rank(gs.cards[26].card);
		followASingle(high - 1);
		int other = 0;
		// The loop finds the first card whose rank differs from card 0's, so cards 0 and that card
		// form no pattern and play is not offered.
		while (CardSlot.rank(gs.cards[other].card) == CardSlot.rank(gs.cards[0].card)) {
			other++;
		}
		select(0, other);
		assertFalse(table.toolButtons[2].selectable);
		select(0);
		assertTrue(table.toolButtons[2].selectable);
		// A single of card 0 is a pattern, but it does not beat the table, so key 2 keeps it
		// selected and nothing goes out.
		key(Canvas.KEY_NUM2);
		assertTrue(gs.cards[0].selected);
		assertTrue(sent(peer).isEmpty());
		select(26);
		key(Canvas.KEY_NUM2);
		List<Packet> packets = sent(peer);
		// The play message is GameServer's 0x0300002A: card count at 8, the timed-out flag at 12
		// and the cards from 13, read as unsigned bytes.
		assertEquals(0x0300002A, packets.get(0).getId());
		assertEquals(1, packets.get(0).getInt(8));
		assertEquals(gs.cards[26].card, packets.get(0).getByte(13) & 0xFF);
	}

	@Test
	void hintWalksThePlayableGroupsLowestFirstAndWraps() throws Exception {
		toDeal();
		waitFor(() -> (Integer) get(table, "currentSeat") == 1);
		record();
		int low = CardSlot.rank(gs.cards[0].card);
		followASingle(low);
		java.util.List<String> walk = new java.util.ArrayList<String>();
		// Each press of key 3 selects the next playable group. The walk stops at the first
		// repeated selection, which must be the first group, proving the hint wraps around; 30
		// presses bound the loop.
		for (int press = 0; press < 30; press++) {
			key(Canvas.KEY_NUM3);
			assertTrue(gs.canPlayCards());
			StringBuffer selection = new StringBuffer();
			for (int i = 0; i < 27; i++) {
				if (gs.cards[i].selected) {
					selection.append(i).append(' ');
				}
			}
			if (walk.contains(selection.toString())) {
				assertEquals(walk.get(0), selection.toString());
				break;
			}
			walk.add(selection.toString());
		}
		// the first group is the lowest single above the table's
		int first = Integer.parseInt(walk.get(0).trim());
		assertTrue(CardSlot.rank(gs.cards[first].card) > low);
		for (int i = 0; i < first; i++) {
			assertTrue(CardSlot.rank(gs.cards[i].card) <= low);
		}
		// nothing beats the four jokers: the hint selects nothing
		Packet jokers = new Packet(48);
		jokers.put(0, 0x03000033);
		jokers.put(12, 4);
		// Bytes 52, 53, 106 and 107 are the two small and two big jokers, because 106 % 54 = 52
		// and 107 % 54 = 53. The seat at 8 is left at 0.
		jokers.put(16, (byte) 52);
		jokers.put(17, (byte) 53);
		jokers.put(18, (byte) 106);
		jokers.put(19, (byte) 107);
		host.dispatchResponse(jokers.getId(), jokers);
		key(Canvas.KEY_NUM3);
		assertFalse(gs.hasSelected());
	}

	@Test
	void key8SwitchesTheSortOrderAndLaysTheHandOutAgain() throws Exception {
		toDeal();
		// Card 5 is selected before sorting so the test can find it again after the hand moves.
		select(5);
		int card = gs.cards[5].card;
		key(Canvas.KEY_NUM8);
		assertEquals(0, gs.sortOrder);
		for (int i = 1; i < 27; i++) {
			// sortOrder 0 orders the hand by CardSlot.suit, never descending.
			assertTrue(CardSlot.suit(gs.cards[i - 1].card) <= CardSlot.suit(gs.cards[i].card));
		}
		int moved = 0;
		while (gs.cards[moved].card != card || !gs.cards[moved].selected) {
			moved++;
		}
		// Worked position: a card found at an index below 13 sits in the upper row, and a selected
		// card is drawn 6 pixels above its row.
		int row = moved < 13 ? gs.cards[0].getY() : gs.cards[26].getY();
		assertEquals(row - 6, gs.cards[moved].getY());
		// A second press of key 8 switches back to sortOrder 1.
		key(Canvas.KEY_NUM8);
		assertEquals(1, gs.sortOrder);
	}
}
