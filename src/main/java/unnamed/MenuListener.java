/*
 * MenuView calls handleItemAction from notify and handleItemToggle from setCursor, the latter only
 * ever with true.
 */
package unnamed;

/**
 * Receives what a MenuView does: an item or a view acted on with an event or key, and an item
 * that gained or lost the focus.
 */
public interface MenuListener {
	public void handleItemAction(Object sender, int event);

	public void handleItemToggle(Object sender, boolean selected);
}
