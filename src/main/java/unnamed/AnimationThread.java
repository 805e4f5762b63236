/*
 * Runs the target's onEvent(type, param) once on a new thread, so the call does not hold up the
 * thread that starts it.
 */
package unnamed;

/**
 * A thread that runs one task of its target: Listener.onEvent(type, param).
 */
public final class AnimationThread extends Thread {
	private Listener target;
	private int type;
	private Object param;

	public AnimationThread(Listener target, int type, Object param) {
		this.target = target;
		this.type = type;
		this.param = param;
	}

	public final void run() {
		// The listener runs on this thread, not on the UI thread.
		target.onEvent(type, param);
	}
}
