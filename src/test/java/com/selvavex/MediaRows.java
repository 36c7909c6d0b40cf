package com.selvavex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * MediaStore's provider for the tests (registered for its authority with Robolectric): audio rows
 * with their artist, album and genre, playlists and their members, kept in an in-memory SQLite
 * database. Artists, albums and a genre's or playlist's members are views over the audio rows.
 */
public final class MediaRows extends ContentProvider {
	private SQLiteDatabase db;

	public static MediaRows register() {
		return Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, artist TEXT, artist_key TEXT, album TEXT, album_key TEXT, track INTEGER, is_music INTEGER DEFAULT 1, genre_id INTEGER)");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, _data TEXT, name TEXT)");
		db.execSQL("CREATE TABLE members (playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
		return true;
	}

	/** The table or view a URI names; members of playlist or genre N are filtered by N. */
	private String source(Uri uri, boolean insert) {
		List<String> p = uri.getPathSegments(); // external, audio, kind[, id, members]
		String kind = p.get(2);
		boolean members = p.size() > 4;
		if (kind.equals("playlists")) {
			return !members ? "playlists" : insert ? "members" : "(SELECT audio.*, play_order FROM members JOIN audio ON audio_id = audio._id WHERE playlist_id = " + Long.parseLong(p.get(3)) + " ORDER BY play_order)";
		} else if (kind.equals("genres")) {
			return !members ? "genres" : "(SELECT * FROM audio WHERE genre_id = " + Long.parseLong(p.get(3)) + ")";
		} else if (kind.equals("artists")) {
			return "(SELECT DISTINCT artist, artist_key FROM audio WHERE is_music != 0)";
		} else if (kind.equals("albums")) {
			return "(SELECT album, album_key, artist FROM audio WHERE is_music != 0 GROUP BY album_key)";
		}
		return p.size() > 3 ? "(SELECT * FROM audio WHERE _id = " + Long.parseLong(p.get(3)) + ")" : "audio";
	}

	/** An audio row's file, read only, as MediaStore hands it out. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		return db.query(source(uri, false), projection, selection, args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.getPathSegments().size() > 4) {
			values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
		}
		return Uri.withAppendedPath(uri, Long.toString(db.insert(source(uri, true), null, values)));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(source(uri, true), values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(source(uri, true), selection, args);
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
