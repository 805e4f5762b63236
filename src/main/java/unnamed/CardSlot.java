/*
 * A selectable table item holding one card id. The static rank and suit helpers decode the ids for
 * GameState's pattern, hint and sort rules, and draw cuts the card's face out of the shared sheet
 * by the same decoding. Selection raises the slot, so any code that moves a selection between
 * slots also moves the raised position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A card, drawn from the 14 x 4 sheet: column the rank (13 for the jokers), row the suit. Card
 * 0 to 107 of the two decks: face = card % 54; suit face / 13 and rank face % 13 (0 is the 3, 12
 * the 2) below 52, then the small and the big joker. 108 is no card.
 */
public final class CardSlot extends MenuItemState {
	/**
	 * Two decks of 54 give ids 0 to 107, so 108 is the first id that is not a card.
	 */
	public static final int NO_CARD = 108;
	public static Image cardImage;
	public int card = NO_CARD;
	public boolean selected;
	private CardTableCanvas owner;

	public CardSlot(CardTableCanvas owner) {
		this.owner = owner;
		// The slot starts with one card's size at the origin until setBounds places it.
		bounds.set(0, 0, CardTableCanvas.cardWidth, CardTableCanvas.cardRowHeight);
	}

	public final void setBounds(int card, Rect rect, boolean selectable) {
		this.card = card;
		setBounds(rect);
		this.selectable = selectable;
	}

	/** Raises a selected card 6 px above the row. */
	public final void setSelected(boolean selected) {
		if (selected != this.selected) {
			// The slot moves only on a change, so repeated calls never shift it further. Selecting
			// twice still leaves it 6 px up, and deselecting brings it back.
			bounds.y += selected ? -6 : 6;
			this.selected = selected;
		}
		// When owned, the whole table repaints, because the raised card leaves its old row area.
		if (owner != null) {
			owner.repaint();
		} else {
			repaint();
		}
	}

	/** The rank in playing order: 0 (the 3) to 12 (the 2), 13 the small and 14 the big joker. */
	public static final int rank(int card) {
		int face = card % 54;
		// Examples: card 60 gives face 6, rank 6; card 106 gives face 52, so 52 - 39 = 13 (small
		// joker); card 107 gives 14 (big joker).
		return face < 52 ? face % 13 : face - 39;
	}

	/** The suit, 0 to 3, and 4 for the jokers. */
	public static final int suit(int card) {
		// Faces 52 and 53 both give 52 / 13 = 4, so both jokers share suit 4.
		return card % 54 / 13;
	}

	public final void draw(Graphics g) {
		if (!enabled || card == NO_CARD) {
			return;
		}
		int face = card % 54;
		// Card 14 is face 14: column 1, row 1. Card 53 is column 13, row 53 - 52 = 1, the big
		// joker's cell.
		int column = face < 52 ? face % 13 : 13;
		int row = face < 52 ? face / 13 : face - 52;
		// The source offsets scale by the slot size, so each sheet cell must be exactly the slot's
		// width and height.
		NetUtil.drawImageRegion(bounds.x, bounds.y, bounds.width, bounds.height, cardImage, column * bounds.width, row * bounds.height, g, true);
		// The focus box shows only while the parent menu is active, or when there is no parent.
		if (focused && (parent == null || parent.active)) {
			NetUtil.drawBox(g, bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
		}
	}
}
