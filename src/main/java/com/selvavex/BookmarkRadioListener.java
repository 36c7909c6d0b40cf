/*
 * Treats each name picked in a save dialog as a request to delete the bookmark of that name from
 * the bookmark database.
 */
package com.selvavex;

import app.player.BookmarkDatabase;
import app.player.NameListener;
import app.player.SaveDialog;

public final class BookmarkRadioListener implements NameListener {

	private final BookmarkDatabase db;

	public BookmarkRadioListener(BookmarkDatabase db) {
		this.db = db;
	}

	@Override
	public void onNameSelected(SaveDialog dialog, String name) {
		db.delete(name);
	}

}
