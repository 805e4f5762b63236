/*
 * Keeps the children in a Vector and the focus as an index into it. setCursor moves the focus
 * flags, tells the parent view that this one is current and notifies the listener. moveFocus walks
 * the index to the next child that may take the focus. Keys reach a nested view only through its
 * parent's current field.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A group of menu items, or of other views, with one focus. Up, down, left and right keys move
 * the focus through the items that may take it, in the order they were added; the fire key
 * activates the focused item. A view of views hands keys to its current view.
 */
public class MenuView extends MenuItemState {
	/** Style flag: the items stand in a column, so up and down move the focus */
	public static final int STYLE_VERTICAL = 0x20000;

	public Canvas owner;
	/**
	 * -1 means no focused child; getSelected also treats any index outside the Vector as none.
	 */
	public int cursor = -1;
	public boolean wrap = true;
	public int fireKeyCode = KeyCodes.KEY_SELECT;
	/** Whether this view has the focus of its parent view */
	public boolean active = true;
	protected Vector children = new Vector();
	private int style;
	private MenuView current;

	public MenuView(Canvas owner) {
		this.owner = owner;
	}

	public MenuView(Rect rect) {
		setBounds(rect);
	}

	public final void setStyle(int style) {
		this.style = style;
	}

	public final void add(MenuItemState child) {
		child.parent = this;
		children.addElement(child);
	}

	public final void remove(MenuItemState child) {
		// cursor is left as it is, so removing a child at or before it makes the same index name a
		// different child, or none.
		children.removeElement(child);
	}

	public final MenuItemState getSelected() {
		return cursor >= 0 && cursor < children.size() ? (MenuItemState) children.elementAt(cursor) : null;
	}

	public final void select(MenuItemState child) {
		// A child not in this view gives index -1, which clears the focus.
		setCursor(children.indexOf(child));
	}

	public final void setCursor(int index) {
		MenuItemState old = getSelected();
		if (old != null) {
			old.focused = false;
		}
		cursor = index;
		MenuItemState item = getSelected();
		// Even with no item focused, the parent marks this view as current, so later keys come
		// here.
		if (parent != null) {
			parent.setCurrent(this);
		}
		if (item != null) {
			item.focused = true;
			if (listener != null) {
				// Only the gain is reported; no call with false is made when the focus leaves an
				// item.
				listener.handleItemToggle(item, true);
			}
		}
		repaint();
	}

	public final void clearSelection() {
		MenuItemState old = getSelected();
		if (old != null) {
			old.focused = false;
		}
		// Unlike setCursor, this neither repaints nor tells the parent or the listener.
		cursor = -1;
	}

	/** Puts the focus on the first item that may take it when the focused one no longer can. */
	public final void layout() {
		MenuItemState item = getSelected();
		if (item == null || !item.isSelectable()) {
			// When no child may take the focus, the cursor stays where it was.
			for (int i = 0; i < children.size(); i++) {
				if (((MenuItemState) children.elementAt(i)).isSelectable()) {
					setCursor(i);
					break;
				}
			}
		}
		repaint();
	}

	public final void setCurrent(MenuView view) {
		current = view;
		for (int i = 0; i < children.size(); i++) {
			Object child = children.elementAt(i);
			if (child instanceof MenuView) {
				((MenuView) child).active = child == view;
			}
		}
		repaint();
	}

	public final MenuView getCurrent() {
		return current;
	}

	public void handleKey(int key) {
		// While a current view is set, keys go only to it, and this view's own items are not moved
		// by keys.
		if (current != null) {
			current.handleKey(key);
			return;
		}
		boolean vertical = (style & STYLE_VERTICAL) != 0;
		for (int i = 0; i < children.size(); i++) {
			Object child = children.elementAt(i);
			if (child instanceof MenuItem) {
				((MenuItem) child).activated = false;
			}
		}
		if (key == KeyCodes.KEY_UP || key == Canvas.KEY_NUM2) {
			if (vertical) {
				moveFocus(-1, ACTION_UP);
			} else {
				notify(this, ACTION_SELECT);
			}
		} else if (key == KeyCodes.KEY_DOWN || key == Canvas.KEY_NUM8) {
			if (vertical) {
				moveFocus(1, ACTION_DOWN);
			} else {
				notify(this, ACTION_BACK);
			}
		} else if (key == KeyCodes.KEY_LEFT || key == Canvas.KEY_NUM4) {
			moveFocus(-1, ACTION_UP);
		} else if (key == KeyCodes.KEY_RIGHT || key == Canvas.KEY_NUM6) {
			moveFocus(1, ACTION_DOWN);
		} else if (key == fireKeyCode || key == Canvas.KEY_NUM5) {
			if (getSelected() != null) {
				notify(getSelected(), ACTION_ACTIVATE);
			}
		} else {
			notify(this, key);
		}
	}

	/** Moves the focus step by step (1 or -1) to the next item that may take it. */
	protected final void moveFocus(int step, int event) {
		int count = children.size();
		int index = cursor;
		// At most count steps are taken, so a view with no selectable child ends without looping.
		// Example: with four children where 1 and 2 cannot take the focus, a step of 1 from 0
		// tries 1 and 2 and then stops at 3; from 3 it wraps to 0.
		for (int i = 0; i < count; i++) {
			index += step;
			if (index < 0 || index >= count) {
				// Without wrap the walk stops at the edge and the focus stays put.
				if (!wrap) {
					break;
				}
				index = index < 0 ? count - 1 : 0;
			}
			if (((MenuItemState) children.elementAt(index)).isSelectable()) {
				setCursor(index);
				break;
			}
		}
		// The event is sent whether or not the focus moved.
		notify(this, event);
	}

	protected final void notify(Object sender, int event) {
		if (listener != null) {
			listener.handleItemAction(sender, event);
		}
	}

	public void draw(Graphics g) {
		for (int i = 0; i < children.size(); i++) {
			MenuItemState child = (MenuItemState) children.elementAt(i);
			if (child.enabled && child.visible) {
				child.draw(g);
			}
		}
	}
}
