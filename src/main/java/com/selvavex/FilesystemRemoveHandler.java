/*
 * Removes a source chosen for deletion in the sources dialog: its row in the filesystem table is
 * deleted when the service is running, and the name is always dropped from SourceRegistry.
 */
package com.selvavex;

import app.player.BookmarkDatabase;
import app.player.LoadSaveDialog;
import app.player.PlaylistReaderBase;
import app.player.SourceRegistry;

public final class FilesystemRemoveHandler extends PlaylistReaderBase {

	@Override
	public final boolean accepts(LoadSaveDialog dialog, String name) {
		final PlayerService service = PlayerService.getInstance();
		if (service != null) {
			final BookmarkDatabase bookmarks = service.bookmarkDb;
			synchronized (bookmarks.lock) {
				bookmarks.deleteByName("filesystem", name);
			}
		}
		synchronized (SourceRegistry.instance) {
			SourceRegistry.instance.sources.remove(name);
			return true;
		}
	}

}
