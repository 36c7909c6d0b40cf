/*
 * Deletes the named reverb preset row while holding the database lock, and always reports the name
 * as accepted.
 */
package app.player;

public final class ReverbDeleteTask extends PlaylistReaderBase {
	public final BookmarkDatabase database;

	public ReverbDeleteTask(BookmarkDatabase database) {
		this.database = database;
	}

	@Override
	public final boolean accepts(LoadSaveDialog dialog, String name) {
		synchronized (database.lock) {
			database.deleteByName("reverb", name);
			return true;
		}
	}
}
