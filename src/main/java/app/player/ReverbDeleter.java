package app.player;

public final class ReverbDeleter implements NameListener {
	public final BookmarkDatabase database;

	public ReverbDeleter(BookmarkDatabase database2) {
		database = database2;
	}

	@Override
	public final void onNameSelected(SaveDialog dialog, String name) {
		synchronized (database.lock) {
			database.deleteByName("reverb", name);
		}
	}
}
