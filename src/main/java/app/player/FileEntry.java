package app.player;

import java.io.IOException;
import java.io.InputStream;

/**
 * File or directory entry
 */
public interface FileEntry {

	String getUrl();

	String getPath();

	String getName2();

	FileEntry getParentFile();

	FileEntry getChild(String name) throws IOException;

	/**
	 * Listing and child lookup can throw IOException; the other queries cannot.
	 */
	FileEntry[] listFiles(FileFilter2 filter) throws IOException;

	boolean isDirectory();

	boolean isFile();

	boolean exists();

	InputStream openStream() throws IOException;

	long getLength();

	boolean delete();
}
