/*
 * The callback through which a dialog reports the button that closed it, together with its opening
 * id.
 */
package unnamed;

/**
 * Receives the button a DialogCanvas closed with, and the id the dialog was opened with.
 */
public interface ConnectListener {
	public void onDialogResult(int event, int which);
}
