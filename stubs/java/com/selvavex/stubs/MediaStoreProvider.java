package com.selvavex.stubs;

/*
 * Stands for Android's media provider (authority "media", MediaStore.Audio), which Robolectric
 * does not have: the tables the app reads (audio media, artists, albums, genres and genre members,
 * playlists and playlist members)
 * kept in an in-memory SQLite database, filled through insert as the media scanner fills the real
 * one, and each track's file opened through openFile. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public final class MediaStoreProvider extends ContentProvider {
	/** While set and not counted down, queries wait for it, as a slow provider would keep them. */
	public volatile CountDownLatch gate;
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, artist TEXT, artist_key TEXT, album TEXT, album_key TEXT, track INTEGER, is_music INTEGER)");
		db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE members (genre_id INTEGER, audio_id INTEGER)");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, _data TEXT, name TEXT)");
		db.execSQL("CREATE TABLE playlist_members (playlist_id INTEGER, audio_id INTEGER)");
		return true;
	}

	/**
	 * The table a URI names: content://media/external/audio/{media[/id], artists, albums, genres[/id/members], playlists[/id/members]};
	 * the id in the URI is its parameter.
	 */
	private String table(Uri uri) {
		List<String> path = uri.getPathSegments();
		String kind = path.size() > 2 ? path.get(2) : "";
		if (kind.equals("media")) {
			return path.size() > 3 ? "(SELECT * FROM audio WHERE _id = ?)" : "audio";
		} else if (kind.equals("artists")) {
			return "(SELECT artist, artist_key FROM audio GROUP BY artist_key)";
		} else if (kind.equals("albums")) {
			return "(SELECT album, album_key, artist FROM audio GROUP BY album_key)";
		} else if (kind.equals("genres") && path.size() > 4) {
			return "(SELECT audio.*, members.audio_id FROM audio JOIN members ON audio._id = members.audio_id WHERE members.genre_id = ?)";
		} else if (kind.equals("genres")) {
			return "genres";
		} else if (kind.equals("playlists") && path.size() > 4) {
			return "(SELECT audio.* FROM audio JOIN playlist_members ON audio._id = playlist_members.audio_id WHERE playlist_members.playlist_id = ?)";
		} else if (kind.equals("playlists")) {
			return "playlists";
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		CountDownLatch g = gate;
		if (g != null) {
			try {
				g.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		List<String> args = new ArrayList<>();
		String table = table(uri);
		if (table.indexOf('?') >= 0) {
			args.add(uri.getPathSegments().get(3));
		}
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		return db.query(table, projection, selection, args.toArray(new String[0]), null, null, sortOrder);
	}

	/** Keys are made from names as MediaStore.Audio.keyFor does in spirit: case and spacing ignored. */
	private static String key(String name) {
		return name == null ? null : name.trim().toLowerCase(Locale.ROOT);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> path = uri.getPathSegments();
		ContentValues row = new ContentValues(values);
		String into;
		if (path.get(2).equals("media")) {
			into = "audio";
			String data = row.getAsString("_data");
			if (!row.containsKey("_display_name")) row.put("_display_name", new File(data).getName());
			if (!row.containsKey("is_music")) row.put("is_music", 1);
			row.put("artist_key", key(row.getAsString("artist")));
			row.put("album_key", key(row.getAsString("album")));
		} else if (path.get(2).equals("playlists")) {
			into = path.size() > 4 ? "playlist_members" : "playlists";
			if (path.size() > 4) row.put("playlist_id", Long.parseLong(path.get(3)));
		} else if (path.size() > 4) {
			into = "members";
			row.put("genre_id", Long.parseLong(path.get(3)));
		} else {
			into = "genres";
		}
		return ContentUris.withAppendedId(uri, db.insert(into, null, row));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor cursor = query(uri, new String[] {"_data"}, null, null, null)) {
			if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("audio", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
