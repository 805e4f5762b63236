/*
 * Mutable rectangle; the two-argument constructor leaves width and height at 0, and set overwrites
 * all four fields.
 */
package unnamed;

/**
 * A rectangle on the 128 x 150 screen.
 */
public final class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Rect(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	public final void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
