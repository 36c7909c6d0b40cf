package app.player;

public interface FileFilter2 {
	/**
	 * Passed to FileEntry.listFiles as the listing filter.
	 */
	public boolean accept(FileEntry f);
}
