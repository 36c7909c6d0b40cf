/*
 * Deletes the browser bookmark with the given name while holding the bookmark database lock;
 * DirList passes it to the save-bookmark dialog as its second name listener.
 */
package com.selvavex;

import app.player.BookmarkDatabase;
import app.player.NameListener;
import app.player.SaveDialog;

public final class BookmarkDeleteCallback implements NameListener {

	public final BookmarkDatabase bookmarks;

	public BookmarkDeleteCallback(BookmarkDatabase bookmarks) {
		this.bookmarks = bookmarks;
	}

	@Override
	public final void onNameSelected(SaveDialog dialog, String name) {
		synchronized (bookmarks.lock) {
			bookmarks.deleteByName("browser_bookmarks", name);
		}
	}

}
