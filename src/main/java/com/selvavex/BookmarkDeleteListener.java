/*
 * Deletes the named bookmark from the shared bookmark database whenever the load dialog asks
 * whether a name is accepted, and always answers yes.
 */
package com.selvavex;

import app.player.BookmarkDatabase;
import app.player.LoadSaveDialog;
import app.player.PlaylistReaderBase;

public final class BookmarkDeleteListener extends PlaylistReaderBase {

	private final BookmarkDatabase db;

	public BookmarkDeleteListener(BookmarkDatabase db) {
		this.db = db;
	}

	@Override
	public boolean accepts(LoadSaveDialog dialog, String name) {
		db.delete(name);
		return true;
	}

}
