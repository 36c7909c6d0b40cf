/*
 * Deletes the reverb preset with the chosen name, holding the database lock for the call.
 */
package app.player;

public final class ReverbDeleter implements NameListener {
	public final BookmarkDatabase database;

	public ReverbDeleter(BookmarkDatabase database) {
		this.database = database;
	}

	@Override
	public final void onNameSelected(SaveDialog dialog, String name) {
		synchronized (database.lock) {
			database.deleteByName("reverb", name);
		}
	}
}
