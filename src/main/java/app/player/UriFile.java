/*
 * Represents a content URI as a FileEntry. The display name and stream come from the context's
 * ContentResolver, and deletion goes through DocumentsContract.
 */
package app.player;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * File entry for a content URI. It has no parent, children or known modification time, and always
 * reports itself as a leaf.
 */
public final class UriFile extends AbstractFile {
	public Context context;
	public String uri;

	public UriFile(Context context, String uri) {
		this.context = context;
		this.uri = uri;
	}

	@Override
	public final FileEntry getParentFile() {
		return null;
	}

	@Override
	public final boolean isLeaf() {
		return true;
	}

	@Override
	public final String getParentLocation() {
		return null;
	}

	@Override
	public final String getName() {
		// Falls back to the URI itself when the query returns no rows, and to "?" when the query
		// throws.
		String ret = uri;
		try {
			Cursor cursor = context.getContentResolver().query(Uri.parse(uri),
					new String[] { "_display_name" }, null,
					null, null);
			try {
				if (cursor.moveToNext()) {
					ret = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		} catch (Throwable thr) {
			ret = "?";
		}
		return ret;
	}

	@Override
	public final long lastModified() {
		// The modification time is not queried; 0 is always reported.
		return 0;
	}

	@Override
	public final FileEntry getChild(String name) {
		return null;
	}

	@Override
	public final boolean isDirectory() {
		return false;
	}

	/**
	 * An empty array rather than null lets callers iterate without a check.
	 */
	@Override
	public final FileEntry[] listFiles(EntryFilter filter) {
		return new FileEntry[] { };
	}

	@Override
	public final boolean delete() {
		// Any exception, such as a URI that is not a document URI, is reported as false.
		boolean ret = false;
		try {
			ret = DocumentsContract.deleteDocument(context.getContentResolver(),
					Uri.parse(uri));
		} catch (Throwable thr) {
			ret = false;
		}
		return ret;
	}

	@Override
	public final InputStream openStream() throws FileNotFoundException {
		// The resolver throws FileNotFoundException when the URI cannot be opened.
		return context.getContentResolver().openInputStream(Uri.parse(uri));
	}

	@Override
	public final String getUrl() {
		return uri;
	}
}
