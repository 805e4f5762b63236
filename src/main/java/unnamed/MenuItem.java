/*
 * Draws an item as one of four optional images chosen by its state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu item drawn from images: one for each of its states.
 */
public class MenuItem extends MenuItemState {
	private Image normalImage;
	private Image focusedImage;
	private Image selectedImage;
	private Image disabledImage;
	/** Drawn pressed, with its selected image, until the next key reaches its view */
	public boolean activated;

	public MenuItem() {
	}

	public MenuItem(Rect rect) {
		setBounds(rect);
	}

	public final void setImages(Image normal, Image focused, Image selected, Image disabled) {
		normalImage = normal;
		focusedImage = focused;
		selectedImage = selected;
		disabledImage = disabled;
	}

	public final void activate() {
		activated = true;
		repaint();
	}

	/**
	 * Checks run in order. An unselectable item shows its disabled image. An activated one shows
	 * its selected image, or its focused image when no selected image is set. A focused one shows
	 * its focused image only while it has no parent or its parent view is active. A missing image
	 * falls through to the next case, and with no image at all nothing is drawn.
	 */
	public void draw(Graphics g) {
		if (!enabled) {
			return;
		}
		Image image = normalImage;
		if (!selectable && disabledImage != null) {
			image = disabledImage;
		} else if (activated && selectedImage != null) {
			image = selectedImage;
		} else if ((focused && (parent == null || parent.active) || activated) && focusedImage != null) {
			image = focusedImage;
		}
		if (image != null) {
			g.drawImage(image, bounds.x, bounds.y, Graphics.LEFT | Graphics.TOP);
		}
	}
}
