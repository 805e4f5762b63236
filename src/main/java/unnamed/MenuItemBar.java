/*
 * Only a constructor: the row behaviour is MenuView's handleKey under the default style, which
 * lacks STYLE_VERTICAL.
 */
package unnamed;

/**
 * A row of items: left and right move the focus, up and down leave the row (ACTION_SELECT and
 * ACTION_BACK to the listener).
 */
public final class MenuItemBar extends MenuView {
	public MenuItemBar(Rect rect) {
		super(rect);
	}
}
