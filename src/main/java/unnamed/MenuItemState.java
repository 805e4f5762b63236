/*
 * Base of the menu tree. Items and views share these flags, a bounds rectangle and a parent link,
 * and repaint walks the parent links up to the root view's canvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What every part of a menu has: whether it is shown, whether it may take the focus, its place
 * and its listener. MenuItem and MenuView build on it.
 */
public class MenuItemState {
	/** Events a view sends about itself: the focus moved back or on, or left the view up or down */
	public static final int ACTION_UP = 1010;
	public static final int ACTION_DOWN = 1011;
	public static final int ACTION_SELECT = 1012;
	public static final int ACTION_BACK = 1013;
	/** An item chosen with the fire key */
	public static final int ACTION_ACTIVATE = 1001;
	/** Keys a view passes on to its listener unchanged */
	public static final int KEY_FIRE = 1003;
	public static final int KEY_ENTER = 1004;

	/** Shown and part of the menu */
	public boolean enabled = true;
	/** Drawn and may take the focus; an item that is not visible is neither */
	public boolean visible = true;
	/** May take the focus */
	public boolean selectable = true;
	public boolean focused;
	public MenuView parent;
	/**
	 * setBounds copies into this rectangle, so the caller can change its Rect afterwards without
	 * moving the item.
	 */
	protected Rect bounds = new Rect(0, 0, 0, 0);
	protected MenuListener listener;

	public final boolean isSelectable() {
		// All three flags must hold; moveFocus, layout and HandPanel's refresh use this to skip
		// items.
		return enabled && visible && selectable;
	}

	public final boolean isFocused() {
		return focused;
	}

	public final void setListener(MenuListener listener) {
		this.listener = listener;
	}

	public final void setBounds(Rect rect) {
		bounds.set(rect.x, rect.y, rect.width, rect.height);
	}

	public final void setPosition(int x, int y) {
		bounds.x = x;
		bounds.y = y;
	}

	public final int getX() {
		return bounds.x;
	}

	public final int getY() {
		return bounds.y;
	}

	public final int getHeight() {
		return bounds.height;
	}

	/** Repaints the canvas that holds the menu. */
	public final void repaint() {
		MenuItemState root = this;
		// Only a root view carries the owner canvas, so an item not yet in a view, or a tree whose
		// root has no owner, repaints nothing.
		while (root.parent != null) {
			root = root.parent;
		}
		if (root instanceof MenuView && ((MenuView) root).owner != null) {
			((MenuView) root).owner.repaint();
		}
	}

	/**
	 * Both default to doing nothing; MenuItem and MenuView override them.
	 */
	public void draw(Graphics g) {
	}

	public void handleKey(int key) {
	}
}
