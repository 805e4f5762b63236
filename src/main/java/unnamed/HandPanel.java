/*
 * A row of card slots that keeps MenuView's focus handling but replaces its key handling. Up and
 * down always leave the hand, whatever the style. Left and right step the focus. Fire flips the
 * focused card's selected flag and then notifies the listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The own hand: left and right move the focus along the cards, the fire key selects or
 * deselects the focused card, up leaves the hand with event 1050 and down with event 1051.
 */
public final class HandPanel extends MenuView {
	public CardSlot[] items;
	public int cols;

	public HandPanel(Rect rect, int count) {
		super(rect);
		items = new CardSlot[count];
		for (int i = 0; i < count; i++) {
			items[i] = new CardSlot(null);
		}
	}

	public final void refreshPanel() {
		MenuItemState focused = getSelected();
		// Once the focused card can no longer take the focus, the focus is dropped and layout
		// moves it to the first card that still can.
		if (focused != null && !focused.isSelectable()) {
			clearSelection();
			layout();
		}
		repaint();
	}

	public final void handleKey(int key) {
		if (key == KeyCodes.KEY_UP || key == Canvas.KEY_NUM2) {
			notify(this, 1050);
		} else if (key == KeyCodes.KEY_DOWN || key == Canvas.KEY_NUM8) {
			notify(this, 1051);
		} else if (key == KeyCodes.KEY_LEFT || key == Canvas.KEY_NUM4) {
			moveFocus(-1, ACTION_UP);
		} else if (key == KeyCodes.KEY_RIGHT || key == Canvas.KEY_NUM6) {
			moveFocus(1, ACTION_DOWN);
		} else if (key == fireKeyCode || key == Canvas.KEY_NUM5) {
			// The cast assumes every child of this view is a CardSlot; other keys fall through and
			// are ignored.
			CardSlot card = (CardSlot) getSelected();
			if (card != null) {
				card.setSelected(!card.selected);
				notify(card, ACTION_ACTIVATE);
			}
		}
	}
}
