package app.player;

import java.io.IOException;
import java.io.InputStream;

/**
 * File or directory entry
 */
public interface FileEntry {

	String getUrl();

	/** The display name of the entry. */
	String getName();

	/** The location shown as "name in location" in the browser title, or null to show the URL. */
	String getParentLocation();

	FileEntry getParentFile();

	FileEntry getChild(String name) throws IOException;

	/**
	 * Listing and child lookup can throw IOException; the other queries cannot.
	 */
	FileEntry[] listFiles(EntryFilter filter) throws IOException;

	boolean isDirectory();

	/** True for a listing kept in the source's order (album levels) instead of being sorted. */
	boolean keepsOrder();

	/** True for a leaf to play or select; false for a location the browser opens. */
	boolean isLeaf();

	InputStream openStream() throws IOException;

	/** The modification time, used as a change stamp for cached metadata; 0 when unknown. */
	long lastModified();

	boolean delete();
}
