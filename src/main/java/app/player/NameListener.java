/*
 * Callback that receives the dialog and the name the user chose to save or delete.
 */
package app.player;

public interface NameListener {
	public void onNameSelected(final SaveDialog saveDialog, final String name);
}
