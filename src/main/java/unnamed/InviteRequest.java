/*
 * Builds a new MatchCanvas on each execute and starts its background task; this class keeps no
 * reference to it.
 */
package unnamed;

import room.GLWorld;

/**
 * Opens the match zone.
 */
public final class InviteRequest {
	private GLWorld world;

	public InviteRequest(GLWorld world) {
		this.world = world;
	}

	public final void execute() {
		MatchCanvas zone = new MatchCanvas(world);
		zone.startBackgroundTask();
	}
}
