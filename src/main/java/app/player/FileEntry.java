package app.player;

import java.io.IOException;
import java.io.InputStream;

/**
 * File or directory entry
 */
public interface FileEntry {

	String getUrl();

	/** The display name of the entry. */
	String getPath();

	/** The location shown as "name in location" in the browser title, or null to show the URL. */
	String getName2();

	FileEntry getParentFile();

	FileEntry getChild(String name) throws IOException;

	/**
	 * Listing and child lookup can throw IOException; the other queries cannot.
	 */
	FileEntry[] listFiles(FileFilter2 filter) throws IOException;

	boolean isDirectory();

	/** True for a listing kept in the source's order (album levels) instead of being sorted. */
	boolean isFile();

	/** True for a leaf to play or select; false for a location the browser opens. */
	boolean exists();

	InputStream openStream() throws IOException;

	/** The modification time, used as a change stamp for cached metadata; 0 when unknown. */
	long getLength();

	boolean delete();
}
