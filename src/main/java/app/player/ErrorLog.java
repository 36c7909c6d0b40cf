/*
 * The static log writes any throwable to the Android log under one tag, while instances serve as
 * the browser's listing filter.
 */
package app.player;

import android.util.Log;

/**
 * Error logging shared by the whole app: every caught error that is not shown
 * to the user is written to the Android log here. As a listing filter it keeps
 * folders and the files the browser lists as playable: audio files, playlists and
 * the media library's tracks (MediaStoreFile).
 */
public class ErrorLog implements EntryFilter {
	private static final String TAG = "SelvaVex";

	/**
	 * Logs an error with its stack trace.
	 */
	public static void log(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}

	@Override
	public boolean accept(FileEntry f) {
		String ext = MediaUtils.fileExtension(f.getName());
		// Folders and media-library tracks pass whatever their extension; other files need a
		// listed lower-case extension.
		return f.isDirectory() || f instanceof MediaStoreFile || AudioExtensions.audioExtensions.contains(ext) || AudioExtensions.playlistExtensions.contains(ext);
	}
}
