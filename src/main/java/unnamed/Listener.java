/*
 * A single callback, so an implementer tells its tasks apart by type.
 */
package unnamed;

/**
 * Receives the work an AnimationThread runs: type is the task number, param its argument.
 */
public interface Listener {
	public void onEvent(int type, Object param);
}
