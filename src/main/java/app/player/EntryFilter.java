/*
 * A keep-or-drop test for one entry; ErrorLog implements it.
 */
package app.player;

public interface EntryFilter {
	/**
	 * Passed to FileEntry.listFiles as the listing filter.
	 */
	public boolean accept(FileEntry f);
}
