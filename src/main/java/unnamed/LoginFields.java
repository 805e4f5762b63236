/*
 * The setters store the given arrays as they are and leave dirty alone, so only setDirty changes
 * it; both arrays start empty, not null.
 */
package unnamed;

/**
 * The name and school sent with the next login, in the packet encoding; dirty 1 when they changed.
 */
public final class LoginFields {
	public byte[] name = new byte[0];
	public byte[] school = new byte[0];
	public int dirty;

	public final void setName(byte[] name) {
		this.name = name;
	}

	public final void setSchool(byte[] school) {
		this.school = school;
	}

	public final void setDirty(int dirty) {
		this.dirty = dirty;
	}
}
