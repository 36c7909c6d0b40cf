/*
 * Each public method takes lock, opens the helper's database, does its work and closes it again.
 * Writes that change several rows run inside a transaction. Callers on any thread get a finished
 * result and see failures only as a toast via reportError. Playlist bookmarks span two tables: a
 * bookmark_names row, found by its unique name, and its entries in bookmarks, linked by name_id
 * and ordered by position. The static helpers take an already open database and do no locking or
 * closing, so they can run inside a caller's transaction.
 */
package app.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;

import com.selvavex.PlayerService;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The service's own database: playlist bookmarks (bookmark_names and their entries in bookmarks;
 * the name "" is the resume point), the most played tracks (favorites), the browser's bookmarks,
 * the network sources (filesystem), the equalizer and reverb presets and the Last.fm commands
 * still to be sent (scrobbles). Every access runs under lock; errors are shown as a toast and
 * never thrown.
 */
public final class BookmarkDatabase extends SQLiteOpenHelper {

	/**
	 * Serialises every access through this instance; the helper hands out one shared database,
	 * which each method closes when done.
	 */
	public final Object lock = new Object();
	public Context context;
	/**
	 * Created by the constructor on the constructing thread, whose looper then shows every error
	 * toast.
	 */
	public Handler handler;

	public BookmarkDatabase(Context context) {
		// Version 1 with an empty onUpgrade, so onCreate is the only place the schema is made.
		super(context, "bookmarks", null, 1);
		this.context = context;
		handler = new Handler();
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// name is UNIQUE, giving one row per bookmark; current and time hold the selected entry
		// and its time, or null.
		db.execSQL("CREATE TABLE `bookmark_names`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT UNIQUE, `current` INT, `time` INT)");
		// One row per entry; the three cue columns are null for a plain file, as putEntry writes
		// them.
		db.execSQL("CREATE TABLE `bookmarks`(`name_id` INT, `position` INT, `file` TEXT, `artist` TEXT, `title` TEXT, `start_time` INT, `end_time` INT, `cue_position` INT)");
		// Serves the name_id lookups of deleteEntries.
		db.execSQL("CREATE INDEX `bookmarks_idx` ON `bookmarks`(`name_id`)");
		// The resume point always exists, so the service can update its position in place.
		db.insert("bookmark_names", null, bookmarkValues(-1, "", 0));
		// A track is identified by file plus start_time, as recordPlayed matches it; played counts
		// its plays.
		db.execSQL("CREATE TABLE `favorites`(`file` TEXT, `artist` TEXT, `title` TEXT, `start_time` INT, `end_time` INT, `cue_position` INT, `played` INT)");
		db.execSQL("CREATE TABLE `browser_bookmarks`(`name` TEXT, `location` TEXT)");
		db.execSQL("CREATE TABLE `filesystem`(`name` TEXT, `type` INT, `host` TEXT, `username` TEXT, `password` TEXT, `domain` TEXT, `root` TEXT)");
		StringBuilder equalizer = new StringBuilder("CREATE TABLE `equalizer`(`name` TEXT, `preamp` REAL, `postamp` REAL");
		// Ten bands give columns gain0 to gain9 with matching frequency and width columns, which
		// insertPreset fills by the same names.
		for (int i = 0; i < 10; ++i) {
			equalizer.append(", `gain").append(i).append("` REAL, `frequency").append(i).append("` INT, `width").append(i).append("` INT");
		}
		db.execSQL(equalizer.append(")").toString());
		db.execSQL("CREATE TABLE `reverb`(`name` TEXT, `reverberance` REAL, `hf_damping` REAL, `room_scale` REAL, `pre_delay` REAL, `wet_gain` REAL)");
		db.execSQL("CREATE TABLE `scrobbles`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `type` INT, `artist` TEXT, `title` TEXT, `album` TEXT, `duration` INT, `timestamp` INT)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	public final void reportError(Throwable e) {
		String errorMessage = "Database access error: " + e.getMessage();
		// Posted through the handler so any calling thread can report.
		handler.post(new ToastRunnable(this, errorMessage));
	}

	/**
	 * The names in a table, sorted; the resume point "" is left out.
	 */
	public final ArrayList<String> getNames(String table) {
		ArrayList<String> names = new ArrayList<String>();
		synchronized (lock) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				try {
					// Every table passed here must have a name column; rows come back in name
					// order.
					Cursor cursor = db.query(table, new String[] { "name" }, "`name` <> ?", new String[] { "" }, null, null, "`name`");
					try {
						while (cursor.moveToNext()) {
							names.add(cursor.getString(0));
						}
					} finally {
						cursor.close();
					}
				} finally {
					// Closed even when the query fails, so the next access reopens it.
					db.close();
				}
			} catch (Throwable e) {
				// On failure the names read before the error are still returned, possibly as an
				// empty list.
				reportError(e);
			}
		}
		return names;
	}

	public final void deleteByName(String table, String name) {
		// Removes every row with that name; only bookmark_names makes names unique, so in other
		// tables all duplicates go.
		deleteWhere(table, "`name` = ?", name);
	}

	/**
	 * Deletes a sent Last.fm command.
	 */
	public final void deleteCommand(long id) {
		// The id goes in as text, like every where argument of deleteWhere.
		deleteWhere("scrobbles", "`id` = ?", Long.toString(id));
	}

	public final void deleteWhere(String table, String where, String value) {
		synchronized (lock) {
			try {
				SQLiteDatabase db = getWritableDatabase();
				try {
					// The where clause must hold exactly one placeholder, since value is its only
					// argument.
					db.delete(table, where, new String[] { value });
				} finally {
					db.close();
				}
			} catch (Throwable e) {
				reportError(e);
			}
		}
	}

	/**
	 * Deletes a playlist bookmark with its entries.
	 */
	public final void delete(String name) {
		synchronized (lock) {
			try {
				SQLiteDatabase db = getWritableDatabase();
				try {
					db.beginTransaction();
					try {
						// Entries go first: their subquery finds the bookmark through its name
						// row, so deleting that row first would leave the entries behind.
						deleteEntries(db, name);
						db.delete("bookmark_names", "`name` = ?", new String[] { name });
						// If either delete throws, the transaction rolls back and the bookmark
						// stays whole.
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				} finally {
					db.close();
				}
			} catch (Throwable e) {
				reportError(e);
			}
		}
	}

	/**
	 * Empties a playlist bookmark but keeps its name, so the resume point can still be updated.
	 */
	public final void clearBookmark(String name) {
		synchronized (lock) {
			try {
				SQLiteDatabase db = getWritableDatabase();
				try {
					db.beginTransaction();
					try {
						deleteEntries(db, name);
						// Index -1 resets current and time to null while keeping the row and its
						// id, so later writes by name still find it.
						db.update("bookmark_names", bookmarkValues(-1, name, 0), "`name` = ?", new String[] { name });
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				} finally {
					db.close();
				}
			} catch (Throwable e) {
				reportError(e);
			}
		}
	}

	/**
	 * Deletes the entries of a playlist bookmark; its name row stays.
	 */
	public static void deleteEntries(SQLiteDatabase db, String name) {
		// Names are unique, so the subquery yields at most one id; an unknown name deletes
		// nothing.
		db.delete("bookmarks", "`name_id` IN (SELECT `id` FROM `bookmark_names` WHERE `name` = ?)", new String[] { name });
	}

	/**
	 * A bookmark_names row. A negative index stores no current entry, and the bookmark then has
	 * no time either.
	 */
	public static ContentValues bookmarkValues(int index, String name, long time) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		// For example index 3 with time 42000 stores both values, while -1 stores null in both
		// columns whatever time is passed.
		if (index >= 0) {
			values.put("current", index);
			values.put("time", time);
		} else {
			values.putNull("current");
			values.putNull("time");
		}
		return values;
	}

	/**
	 * Stores a playlist entry. An entry made without cue data (start 0, no end, no rank) keeps
	 * null cue columns, which read back as a plain file.
	 */
	public static void putEntry(ContentValues values, FileInfo entry) {
		values.put("file", entry.path);
		values.put("artist", entry.artist);
		values.put("title", entry.title);
		// All three defaults must hold together: start 0, end -1 and rank Integer.MAX_VALUE store
		// nulls, while start 0, end 180000 and rank 1 store all three numbers.
		if (entry.start == 0 && entry.end < 0 && entry.rank == Integer.MAX_VALUE) {
			values.putNull("start_time");
			values.putNull("end_time");
			values.putNull("cue_position");
		} else {
			values.put("start_time", entry.start);
			values.put("end_time", entry.end);
			values.put("cue_position", entry.rank);
		}
	}

	/**
	 * Saves a playlist bookmark, replacing any bookmark with the same name: its entries in order,
	 * the current entry (selectedIndex) and its time (lastModified).
	 */
	public final void save(String name, DirectoryListing listing) {
		synchronized (lock) {
			try {
				SQLiteDatabase db = getWritableDatabase();
				try {
					db.beginTransaction();
					try {
						deleteEntries(db, name);
						db.delete("bookmark_names", "`name` = ?", new String[] { name });
						// The name row is inserted anew, so each save gives the bookmark a fresh
						// id from AUTOINCREMENT, and the entries link to that id.
						long nameId = insertRow(db, "bookmark_names", bookmarkValues(listing.selectedIndex, name, listing.lastModified));
						int position = 0;
						for (FileInfo entry : listing.entries) {
							ContentValues values = new ContentValues();
							values.put("name_id", nameId);
							// Positions run 0, 1, 2 in listing order, so reading by position
							// restores the order.
							values.put("position", position++);
							putEntry(values, entry);
							insertRow(db, "bookmarks", values);
						}
						// Reached only when every insert succeeded; insertRow throws on failure,
						// and the rollback restores the old bookmark deleted above.
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				} finally {
					db.close();
				}
			} catch (Throwable e) {
				reportError(e);
			}
		}
	}

	/**
	 * Counts one more play of the track in favorites, adding it on its first play.
	 */
	public final void recordPlayed(Track track) {
		// Converted before taking lock, so the database is held only for the update.
		FileInfo entry = PlayerService.toBookmarkItem(track);
		synchronized (lock) {
			try {
				SQLiteDatabase db = getWritableDatabase();
				try {
					ContentValues values = new ContentValues();
					putEntry(values, entry);
					SQLiteStatement update;
					// putEntry left start_time null for a plain file, which needs IS NULL because
					// SQL's = never matches a null.
					if (values.get("start_time") == null) {
						update = db.compileStatement("UPDATE `favorites` SET `played` = `played` + 1 WHERE `file` = ? AND `start_time` IS NULL");
						update.bindString(1, entry.path);
					} else {
						update = db.compileStatement("UPDATE `favorites` SET `played` = `played` + 1 WHERE `file` = ? AND `start_time` = ?");
						update.bindString(1, entry.path);
						// A cue track is told apart from other tracks of the same file by its
						// start time.
						update.bindLong(2, entry.start);
					}
					try {
						// No row changed means a first play, so the track is added with played 1;
						// a second play then finds the row and raises played to 2.
						if (update.executeUpdateDelete() == 0) {
							values.put("played", 1);
							insertRow(db, "favorites", values);
						}
					} finally {
						update.close();
					}
				} finally {
					db.close();
				}
			} catch (Throwable e) {
				reportError(e);
			}
		}
	}

	/**
	 * Saves a network source under its alias: a new row, or the row of that alias updated. The
	 * password of SMB (1) and WebDAV (5) sources is stored encrypted.
	 */
	public final void saveSource(String name, SourceConfig config, boolean insertNew) {
		String password = config.password;
		// Other kinds, and a null password, are stored as given.
		if (password != null && (config.kind == 1 || config.kind == 5)) {
			StringCipher cipher = StringCipher.instance;
			// The cipher is shared and a Cipher object keeps state between calls, so its use is
			// serialised on the object itself.
			synchronized (cipher) {
				try {
					password = StringCipher.bytesToString(cipher.encryptCipher.doFinal(password.getBytes("UTF8")));
				} catch (Throwable e) {
					ErrorLog.log(e);
					// If encryption fails, the source is saved without a password rather than not
					// at all.
					password = null;
				}
			}
		}
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("type", config.kind);
		values.put("host", config.host);
		values.put("username", config.username);
		values.put("password", password);
		values.put("domain", config.domain);
		values.put("root", config.root);
		synchronized (lock) {
			try {
				SQLiteDatabase db = getWritableDatabase();
				try {
					// An update matches by the given name, so an unknown alias changes nothing and
					// adds no row.
					if (insertNew) {
						insertRow(db, "filesystem", values);
					} else {
						db.update("filesystem", values, "`name` = ?", new String[] { name });
					}
				} finally {
					db.close();
				}
			} catch (Throwable e) {
				reportError(e);
			}
		}
	}

	/**
	 * Stores a command the Scrobbler queues; its row id becomes the command's id.
	 */
	public final void storeCommand(Scrobbler.Command command) {
		ContentValues values = new ContentValues();
		values.put("type", command.type);
		values.put("artist", command.artist);
		values.put("title", command.title);
		values.put("album", command.album);
		values.put("duration", command.duration);
		values.put("timestamp", command.timestamp);
		synchronized (lock) {
			try {
				SQLiteDatabase db = getWritableDatabase();
				try {
					// Set only when the insert succeeds; after a failure id keeps its previous
					// value.
					command.id = insertRow(db, "scrobbles", values);
				} finally {
					db.close();
				}
			} catch (Throwable e) {
				reportError(e);
			}
		}
	}

	/**
	 * Puts the stored commands in queue, oldest first. addLast keeps them from being stored again.
	 */
	public final void loadCommands(LinkedList<Scrobbler.Command> queue) {
		synchronized (lock) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				try {
					// Ordered by id, which AUTOINCREMENT gives in insertion order, so the oldest
					// command comes first.
					Cursor cursor = db.query("scrobbles", new String[] { "id", "type", "artist", "title", "album", "duration", "timestamp" }, null, null, null, null, "`id`");
					try {
						while (cursor.moveToNext()) {
							// Column 1 is type, 2 artist and 3 title, matching the projection
							// above.
							Scrobbler.Command command = new Scrobbler.Command(cursor.getInt(1), cursor.getString(2), cursor.getString(3));
							command.id = cursor.getLong(0);
							command.album = cursor.getString(4);
							command.duration = cursor.getInt(5);
							command.timestamp = cursor.getLong(6);
							queue.addLast(command);
						}
					} finally {
						cursor.close();
					}
				} finally {
					db.close();
				}
			} catch (Throwable e) {
				reportError(e);
			}
		}
	}

	/**
	 * @return the new row id; a failed insert throws, so an open transaction is not committed
	 */
	public static long insertRow(SQLiteDatabase db, String table, ContentValues values) {
		return db.insertOrThrow(table, null, values);
	}

	/**
	 * An equalizer preset: name, preamp (left), postamp (right), then gain, frequency and width of
	 * each band.
	 */
	public static void insertPreset(SQLiteDatabase db, String name, EntryTable table) {
		// Uses the caller's open database with no lock or close of its own; table.bands must hold
		// at least ten bands, one per column group.
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("preamp", table.preamp);
		values.put("postamp", table.postamp);
		for (int i = 0; i < 10; ++i) {
			EqualizerBand band = table.bands[i];
			values.put("gain" + i, band.gain);
			values.put("frequency" + i, band.frequency);
			values.put("width" + i, band.width);
		}
		insertRow(db, "equalizer", values);
	}

	/**
	 * Like insertPreset, it writes to a database the caller holds open.
	 */
	public static void insertReverb(SQLiteDatabase db, String name, float reverberance, float hfDamping, float roomScale, float preDelay, float wetGain) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("reverberance", reverberance);
		values.put("hf_damping", hfDamping);
		values.put("room_scale", roomScale);
		values.put("pre_delay", preDelay);
		values.put("wet_gain", wetGain);
		insertRow(db, "reverb", values);
	}
}
