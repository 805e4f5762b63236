/*
 * Unit tests of the card rules in GameState, run with no emulator. pattern classifies a set of
 * cards, beats compares two classified plays, and sortCards orders a hand of CardSlots. The cards
 * helper turns ranks into card numbers, so each test names plays by rank only. A null pattern
 * counts as type 0, a refused selection.
 */
package unnamed;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The card rules: the patterns, which play beats which, and the sort orders.
 */
public class RulesTest {
	/** Cards by rank (0 the 3, 12 the 2, 13 and 14 the jokers): each copy of a rank takes the next suit, then the other deck. */
	private static int[] cards(int... ranks) {
		int[] cards = new int[ranks.length];
		for (int i = 0; i < ranks.length; i++) {
			int copy = 0;
			for (int j = 0; j < i; j++) {
				if (ranks[j] == ranks[i]) {
					copy++;
				}
			}
			// Copies of a rank below 13 take suits at offsets 0, 13, 26 and 39, then the same in
			// the deck at 54. Five 6s give 6, 19, 32, 45 and 60. Jokers start at 52 and 53, with
			// the second deck at 106 and 107. So at most eight copies of a rank and two of each
			// joker fit.
			cards[i] = ranks[i] < 13 ? copy / 4 * 54 + copy % 4 * 13 + ranks[i] : copy * 54 + 39 + ranks[i];
		}
		return cards;
	}

	private static int type(int... ranks) {
		int[] pattern = GameState.pattern(cards(ranks));
		// A null pattern, a refused selection, counts as type 0.
		return pattern == null ? 0 : pattern[0];
	}

	private static boolean beats(int[] a, int[] b) {
		return GameState.beats(GameState.pattern(cards(a)), GameState.pattern(cards(b)));
	}

	@Test
	void eachPatternIsRecognised() {
		assertEquals(GameState.SINGLE, type(14));
		assertEquals(GameState.PAIR, type(5, 5));
		assertEquals(GameState.TRIPLE, type(12, 12, 12));
		assertEquals(GameState.STRAIGHT, type(7, 8, 9, 10, 11));
		assertEquals(GameState.PAIRS, type(0, 0, 1, 1, 2, 2));
		assertEquals(GameState.TRIPLES, type(3, 3, 3, 4, 4, 4));
		assertEquals(GameState.BOMB, type(6, 6, 6, 6));
		assertEquals(GameState.BOMB, type(6, 6, 6, 6, 6, 6, 6, 6));
		assertEquals(GameState.JOKERS, type(13, 14, 13, 14));
		// The pattern array starts with the type, followed here by the lowest and highest rank of
		// the straight.
		assertArrayEquals(new int[] { GameState.STRAIGHT, 6, 11 }, GameState.pattern(cards(6, 7, 8, 9, 10, 11)));
	}

	@Test
	void wrongSelectionsAreRefused() {
		assertEquals(0, type());
		assertEquals(0, type(13, 14));
		assertEquals(0, type(1, 2, 3, 4));
		// A straight does not wrap from the 2 round to the 3, and the next case shows the 2 (rank
		// 12) cannot end one either.
		assertEquals(0, type(9, 10, 11, 12, 0));
		assertEquals(0, type(8, 9, 10, 11, 12));
		// Two pairs are refused, where three consecutive pairs pass, and a gap in the ranks is
		// refused too.
		assertEquals(0, type(0, 0, 1, 1));
		assertEquals(0, type(0, 0, 1, 1, 3, 3));
		assertEquals(0, type(3, 3, 3, 4, 4));
		assertEquals(0, type(10, 10, 10, 11, 11, 11, 12, 12, 12));
		assertEquals(0, type(2, 2, 2, 5));
	}

	@Test
	void aPlayBeatsTheSamePatternAndLengthWithAHigherRank() {
		assertTrue(beats(new int[] { 14 }, new int[] { 13 }));
		assertTrue(beats(new int[] { 12 }, new int[] { 11 }));
		assertFalse(beats(new int[] { 11 }, new int[] { 11 }));
		assertTrue(beats(new int[] { 1, 2, 3, 4, 5 }, new int[] { 0, 1, 2, 3, 4 }));
		// A play of another length or pattern never beats, even with higher ranks.
		assertFalse(beats(new int[] { 1, 2, 3, 4, 5, 6 }, new int[] { 0, 1, 2, 3, 4 }));
		assertFalse(beats(new int[] { 9, 9 }, new int[] { 8 }));
		assertFalse(beats(new int[] { 4, 4, 4, 5, 5, 5 }, new int[] { 4, 4, 5, 5, 6, 6 }));
	}

	@Test
	void bombsBeatPatternsByCardsThenRankAndTheFourJokersBeatAll() {
		assertTrue(beats(new int[] { 0, 0, 0, 0 }, new int[] { 12, 12, 12 }));
		assertTrue(beats(new int[] { 0, 0, 0, 0 }, new int[] { 7, 8, 9, 10, 11 }));
		assertFalse(beats(new int[] { 12, 12, 12 }, new int[] { 0, 0, 0, 0 }));
		// Between bombs, more cards win before rank: five 3s beat four 2s. Only at equal size does
		// the higher rank win.
		assertTrue(beats(new int[] { 0, 0, 0, 0, 0 }, new int[] { 12, 12, 12, 12 }));
		assertTrue(beats(new int[] { 5, 5, 5, 5 }, new int[] { 4, 4, 4, 4 }));
		assertFalse(beats(new int[] { 4, 4, 4, 4 }, new int[] { 5, 5, 5, 5 }));
		assertFalse(beats(new int[] { 12, 12, 12, 12 }, new int[] { 0, 0, 0, 0, 0 }));
		// The four jokers beat even an eight-card bomb, and nothing beats them.
		assertTrue(beats(new int[] { 13, 13, 14, 14 }, new int[] { 12, 12, 12, 12, 12, 12, 12, 12 }));
		assertFalse(beats(new int[] { 12, 12, 12, 12, 12, 12, 12, 12 }, new int[] { 13, 13, 14, 14 }));
	}

	@Test
	void handSortsBySizeOrByTypeKeepingTheSelection() {
		GameState state = new GameState(null);
		state.cards = new CardSlot[4];
		// The hand is rank 5 in suit 1 (18), the second-deck joker (106), rank 2 in suit 0 (2) and
		// rank 2 in suit 2 (28).
		int[] hand = { 13 + 5, 54 + 52, 2, 26 + 2 };
		for (int i = 0; i < 4; i++) {
			state.cards[i] = new CardSlot(null);
			state.cards[i].card = hand[i];
		}
		state.cards[0].setSelected(true);
		state.sortOrder = 1;
		// With sortOrder 1 the hand sorts by rank: the two rank-2 cards, 2 and 28, come ahead of
		// 18 and the joker. The selection follows card 18 from slot 0 to slot 2.
		state.sortCards(4);
		assertEquals(2, state.cards[0].card);
		assertEquals(28, state.cards[1].card);
		assertEquals(18, state.cards[2].card);
		assertTrue(state.cards[2].selected && !state.cards[0].selected);
		assertEquals(106, state.cards[3].card);
		state.sortOrder = 0;
		// With sortOrder 0 the order follows the card numbers, 2, 18, 28, 106, and the selection
		// moves with 18 to slot 1.
		state.sortCards(4);
		assertArrayEquals(new int[] { 2, 18, 28, 106 }, new int[] { state.cards[0].card, state.cards[1].card, state.cards[2].card, state.cards[3].card });
		assertTrue(state.cards[1].selected);
	}
}
