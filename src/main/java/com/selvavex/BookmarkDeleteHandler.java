/*
 * Deletes the named browser bookmark while holding the bookmark database lock, then returns true;
 * DirList passes it to the open-bookmark dialog as its second handler.
 */
package com.selvavex;

import app.player.BookmarkDatabase;
import app.player.LoadSaveDialog;
import app.player.PlaylistReaderBase;

public final class BookmarkDeleteHandler extends PlaylistReaderBase {

	public final BookmarkDatabase bookmarks;

	public BookmarkDeleteHandler(BookmarkDatabase bookmarks) {
		this.bookmarks = bookmarks;
	}

	@Override
	public final boolean accepts(LoadSaveDialog dialog, String name) {
		synchronized (bookmarks.lock) {
			bookmarks.deleteByName("browser_bookmarks", name);
			return true;
		}
	}

}
