/*
 * Negative raw codes for the soft keys, select and the arrows; the number-key alternatives come
 * from Canvas constants instead.
 */
package unnamed;

/**
 * The raw key codes of the phone the game was made for.
 */
public final class KeyCodes {
	public static final int KEY_SOFT_LEFT = -21;
	public static final int KEY_SOFT_RIGHT = -22;
	public static final int KEY_SELECT = -20;
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -6;
	public static final int KEY_LEFT = -2;
	public static final int KEY_RIGHT = -5;
}
