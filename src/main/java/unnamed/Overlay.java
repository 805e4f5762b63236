/*
 * Both methods read NetUtil.dialogCanvas afresh, so they do nothing until showStatus has created
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The status of NetUtil: the loading bar that the shared DialogCanvas runs.
 */
public final class Overlay {
	public final void hide() {
		if (NetUtil.dialogCanvas != null) {
			NetUtil.dialogCanvas.dismiss();
		}
	}

	/** Draws the status message along the bottom of the area while the bar runs. */
	public final void paint(Graphics g, int x, int y, int width, int height) {
		DialogCanvas dialog = NetUtil.dialogCanvas;
		// Nothing is drawn once the bar has stopped or while no message is set.
		if (dialog != null && dialog.running && dialog.message != null) {
			g.setColor(0);
			g.drawString(dialog.message, x + width / 2, y + height - GameUtil.fontHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
