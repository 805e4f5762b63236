/*
 * Static state and helpers shared by every screen. It holds the loading-bar DialogCanvas that
 * showStatus creates lazily and Overlay hides, and a connection check that connects on demand. It
 * also provides UTF-8 text conversion for packets with a zero-terminated read, an additive byte
 * cipher, image pack loading and cutting, and drawing helpers for the fixed 128 by 150 screen.
 * Other classes set the fields before use: showStatus needs app and playSound needs session.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import room.GLWorld;

/**
 * What the screens share: the MIDlet, the session, the connection, the shared DialogCanvas and
 * its status, the packet text encoding, and the drawing and image helpers.
 */
public final class NetUtil {
	public static GLWorld app;
	public static GameSession session;
	public static Connection connection;
	public static DialogCanvas dialogCanvas;
	public static final Overlay overlay = new Overlay();
	public static final LoginFields loginFields = new LoginFields();
	public static Image arrowImage;
	public static Image iconImage;
	public static Image markImage;
	public static Image frameImage;
	/** 1 after a key, 0 when a screen has just been set up */
	public static int keyState;

	private static final byte[] CRYPT_KEY = "glmatch".getBytes();

	/** Shows the text over the loading bar of the shared DialogCanvas and runs its countdown. */
	public static final void showStatus(String text) {
		// One DialogCanvas serves every status, so later calls reuse it together with its running
		// state.
		if (dialogCanvas == null) {
			dialogCanvas = new DialogCanvas();
		}
		DialogCanvas dialog = dialogCanvas;
		dialog.message = text;
		dialog.countdown = 160;
		dialog.buttonsVisible = false;
		app.display.setCurrent(dialog);
		// The animation starts only once; a second call while it runs just replaces the text and
		// resets the countdown to 160.
		if (!dialog.running) {
			dialog.running = true;
			dialog.startAnimation(100L, null);
		}
		dialog.repaint();
	}

	/** Shows the text while the connection is made, and the screen again once it is up. */
	public static final void showBusy(String text, Displayable screen) {
		showStatus(text);
		// When the connection is already up or comes up at once, the status is dismissed and the
		// screen shown; otherwise the status stays up.
		if (isOnline()) {
			overlay.hide();
			app.display.setCurrent(screen);
		}
	}

	public static final void showMessage(String title, String text) {
		new DialogCanvas().showMessage(title, text);
	}

	public static final void setKeyState(int state) {
		keyState = state;
	}

	public static final boolean isConnected() {
		return connection != null && connection.isOpen();
	}

	/** Connects when there is no connection yet; whether the connection is up. */
	public static final boolean isOnline() {
		if (!isConnected()) {
			// connect is tried once per call, and the state is read afresh afterwards.
			app.connect();
		}
		return isConnected();
	}

	/** The text encoding of the packets. */
	public static final byte[] encode(String text) {
		try {
			// If the runtime rejects the UTF-8 name, the platform's default encoding is used
			// instead; decode falls back the same way.
			return text.getBytes("UTF-8");
		} catch (Exception e) {
			return text.getBytes();
		}
	}

	/** Text in the packet encoding, up to the first zero byte. */
	public static final String decode(byte[] data, int offset, int length) {
		int end = offset;
		// The scan stops at offset + length. Bytes 'a', 'b', 0 in a 20-byte field give "ab", while
		// a field with no zero byte is read whole.
		while (end < offset + length && data[end] != 0) {
			end++;
		}
		try {
			return new String(data, offset, end - offset, "UTF-8");
		} catch (Exception e) {
			return new String(data, offset, end - offset);
		}
	}

	/** Encrypts (direction 1) or decrypts (direction -1) the bytes in place. */
	public static final void crypt(byte[] data, int direction) {
		for (int i = 0; i < data.length; i++) {
			// Each byte gets the key byte at i modulo the key length added or subtracted; byte
			// overflow wraps, so decrypting with -1 restores exactly what 1 produced.
			data[i] = (byte) (data[i] + direction * CRYPT_KEY[i % CRYPT_KEY.length]);
		}
	}

	/** Reads a pack: a short count, then each image as an int length and its PNG bytes. */
	public static final Image[] loadPack(InputStream in) {
		try {
			DataInputStream data = new DataInputStream(in);
			// The count is a signed short. A truncated stream or a bad PNG ends the whole read in
			// the catch, so the caller gets null and never a partial array.
			Image[] images = new Image[data.readShort()];
			for (int i = 0; i < images.length; i++) {
				byte[] bytes = new byte[data.readInt()];
				data.readFully(bytes);
				images[i] = Image.createImage(bytes, 0, bytes.length);
			}
			data.close();
			return images;
		} catch (Exception e) {
			return null;
		}
	}

	/** One image of a pack. */
	public static final Image loadImage(InputStream in, int index) {
		Image[] images = loadPack(in);
		// index must be below the pack's image count.
		return images == null ? null : images[index];
	}

	/** Cuts a grid of cells: result[column][row]. */
	public static final Image[][] splitImage(Image image, int width, int height, int columns, int rows) {
		// Example: with 16 by 16 cells, frames[2][1] is cut from (32, 16).
		Image[][] frames = new Image[columns][rows];
		for (int i = 0; i < columns; i++) {
			for (int j = 0; j < rows; j++) {
				frames[i][j] = Image.createImage(image, i * width, j * height, width, height, 0);
			}
		}
		return frames;
	}

	/** Cuts the count cells of one row of a grid, left to right. */
	public static final Image[] splitImageRow(Image image, int width, int height, int count, int row) {
		Image[] frames = new Image[count];
		for (int i = 0; i < count; i++) {
			frames[i] = Image.createImage(image, i * width, row * height, width, height, 0);
		}
		return frames;
	}

	/** Cuts a strip of count frames, each in states versions: the plain frame, then the frame under the overlay. */
	public static final Image[][] splitFrames(Image strip, int width, int height, int count, int states, Image overlayImage) {
		// Each version from 1 on is a new mutable image with the plain frame drawn first and
		// overlayImage drawn over it at the top-left.
		Image[][] frames = new Image[count][states];
		for (int i = 0; i < count; i++) {
			frames[i][0] = Image.createImage(strip, i * width, 0, width, height, 0);
			for (int j = 1; j < states; j++) {
				Image image = Image.createImage(width, height);
				Graphics g = image.getGraphics();
				g.drawImage(frames[i][0], 0, 0, Graphics.LEFT | Graphics.TOP);
				g.drawImage(overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				frames[i][j] = image;
			}
		}
		return frames;
	}

	/** Draws the part of the image at (srcX, srcY) into the rectangle; restoreClip gives back the clip. */
	public static final void drawImageRegion(int x, int y, int width, int height, Image image, int srcX, int srcY, Graphics g, boolean restoreClip) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// clipRect intersects with the current clip, so this never draws outside what was already
		// clipped.
		g.clipRect(x, y, width, height);
		// Shifts the image so its point (srcX, srcY) lands at (x, y): srcX 20 with x 5 draws the
		// image from -15.
		g.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
		// Without restoreClip the clip stays narrowed to the rectangle for whatever is drawn next.
		if (restoreClip) {
			g.setClip(cx, cy, cw, ch);
		}
	}

	public static final void clearScreen(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 128, 150);
	}

	public static final void drawBackground(Graphics g) {
		g.setColor(0xF8F8D3);
		g.fillRect(0, 0, 128, 150);
	}

	public static final void drawTitle(Graphics g, String title) {
		g.setFont(GameUtil.font);
		g.setColor(0xC7E9CE);
		// The band is four pixels taller than the font, and the title sits 2 pixels down, centred
		// on x 64.
		g.fillRect(0, 0, 128, GameUtil.fontHeight + 4);
		g.setColor(0);
		g.drawString(title, 64, 2, Graphics.TOP | Graphics.HCENTER);
	}

	/** A soft-key button with its label. */
	public static final void drawButton(Graphics g, String label, int x, int y, int width, int height) {
		g.setColor(0xF3F3F3);
		g.fillRoundRect(x, y, width, height, 8, 8);
		g.setColor(0xC4C4C4);
		g.drawRoundRect(x, y, width, height, 8, 8);
		g.setColor(0);
		// Centres the label vertically: a height of 20 with a font height of 14 puts its top 3
		// pixels below y.
		g.drawString(label, x + width / 2, y + (height - GameUtil.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	/** A label and after it a white field with the value. */
	public static final void drawField(Graphics g, String label, String value, int x, int y) {
		g.setColor(0);
		g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
		int fieldX = x + GameUtil.font.stringWidth(label);
		g.setColor(0xFFFFFF);
		// The white field always reaches x 126, whatever the label's width.
		g.fillRect(fieldX, y, 126 - fieldX, GameUtil.fontHeight);
		g.setColor(0);
		g.drawString(value, fieldX + 1, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawFrame(Graphics g, int x, int y, int width, int height) {
		g.setColor(0x808080);
		g.drawRect(x, y, width, height);
	}

	/** The frame around the focused row. */
	public static final void drawBox(Graphics g, int x, int y, int width, int height) {
		g.setColor(0xFF0000);
		g.drawRoundRect(x, y, width, height, 4, 4);
	}

	/** A list row: the text, wrapped onto a second line when it is wider than the screen. */
	public static final void drawItem(Graphics g, String text, int x, int y) {
		g.setColor(0x336699);
		// Both line widths leave 4 pixels at the right edge; only the first two lines are drawn
		// and any more are dropped.
		String[] lines = DialogCanvas.wrapWords(text, GameUtil.font, 124 - x, 124 - x);
		for (int i = 0; i < lines.length && i < 2; i++) {
			g.drawString(lines[i], x, y + i * GameUtil.rowHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static final void drawRadio(Graphics g, String text, boolean checked, int x, int y, int style) {
		int size = GameUtil.fontHeight - 2;
		g.setColor(0);
		g.drawArc(x, y + 1, size, size, 0, 360);
		if (checked) {
			g.fillArc(x + 3, y + 4, size - 6, size - 6, 0, 360);
		}
		g.drawString(text, x + size + 4, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Sound effect 1 (a chat message) or 7 (a warning), a tone, while the sound setting is on. */
	public static final void playSound(int effect) {
		if (session.soundOn) {
			try {
				// Plays note 76 for effect 1, an octave above the 64 used for any other value, for
				// 150 ms at volume 80; a failing tone is swallowed, so play goes on silently.
				Manager.playTone(effect == 1 ? 76 : 64, 150, 80);
			} catch (Exception e) {
			}
		}
	}

	/** A seat's line in the user info: its name, or that it is empty; the own seat as a player marked so. */
	public static final String formatSeat(String name, boolean player) {
		if (name == null || name.length() == 0) {
			return "（空位）";
		}
		return player ? name + "（本人）" : name;
	}
}
