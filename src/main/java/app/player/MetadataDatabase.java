/*
 * Caches each media file's metadata in SQLite: one metadata row per file, keyed by path, plus
 * name/value rows in tags linked by that row's tag_id. loadMetadata and saveMetadata share one
 * lazily opened database and keep reusable cursors and compiled statements in fields. saveMetadata
 * opens a transaction and leaves it open across calls, so a run of saves becomes one batch.
 * closeAll commits that batch, or rolls it back if any save failed, and then closes everything.
 * Errors are shown as a toast posted to the handler made with the object.
 */
package app.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;

import java.util.Map;

public final class MetadataDatabase extends SQLiteOpenHelper {

	public Context context;
	public Handler handler;
	public SQLiteDatabase database = null;
	public Cursor metadataCursor = null;
	public Cursor tagCursor = null;
	public SQLiteStatement insertMetadataStatement = null;
	public SQLiteStatement updateMetadataStatement = null;
	public SQLiteStatement queryTagIdStatement = null;
	public SQLiteStatement insertTagStatement = null;
	public SQLiteStatement deleteTagsStatement = null;
	/**
	 * inTransaction marks the batch opened by saveMetadata; transactionSuccessful drops to false
	 * on the first failed save, and both reset once closeAll ends the batch.
	 */
	public boolean inTransaction = false;
	public boolean transactionSuccessful = true;


	public MetadataDatabase(Context context)
	{
		super(context, "meta", null, 1);
		this.context = context;
		// The handler binds to the constructing thread's looper, so reportError can be called from
		// any thread and the toast still shows on that thread.
		handler = new Handler();
	}


	/**
	 * Deletes every cached row in both tables in one transaction, on a separately fetched database
	 * handle that is closed afterwards.
	 */
	public final void clearAll()
	{
		SQLiteDatabase database;
		// A batch still open in the field is committed and let go first, as the close below ends
		// the shared database.
		closeAll();
		try {
			database = getWritableDatabase();
		} catch (Throwable e) { reportError(e); return; }
		try {
			try {
				database.beginTransaction();
				try {
					database.delete("metadata", null, null);
					database.delete("tags", null, null);
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			} finally {
				database.close();
			}
		} catch (Throwable e) { reportError(e); }
	}


	/**
	 * The field is nulled even if close throws, so the next load builds a new query instead of
	 * requerying a closed cursor.
	 */
	public final void closeMetadataCursor()
	{
		if (metadataCursor == null) return;
		try {
			metadataCursor.close();
		} finally {
			metadataCursor = null;
		}
	}

	/**
	 * Each close has its own try so one failure does not leave the rest open; the nulled fields
	 * are rebuilt on next use.
	 */
	public final void closeAll()
	{
		try {
			try {
				if (tagCursor != null) {
					try {
						tagCursor.close();
					} finally {
						tagCursor = null;
					}
				}
			} catch (Throwable e) { ErrorLog.log(e); }
			try {
				closeMetadataCursor();
			} catch (Throwable e) { ErrorLog.log(e); }

			if (insertTagStatement != null) {
				try {
					insertTagStatement.close();
				} catch (Throwable e) { ErrorLog.log(e); }
				finally {
					insertTagStatement = null;
				}
			}

			if (deleteTagsStatement != null) {
				try {
					deleteTagsStatement.close();
				} catch (Throwable e) { ErrorLog.log(e); }
				finally {
					deleteTagsStatement = null;
				}
			}

			if (insertMetadataStatement != null) {
				try {
					insertMetadataStatement.close();
				} catch (Throwable e) { ErrorLog.log(e); }
				finally {
					insertMetadataStatement = null;
				}
			}

			if (updateMetadataStatement != null) {
				try {
					updateMetadataStatement.close();
				} catch (Throwable e) { ErrorLog.log(e); }
				finally {
					updateMetadataStatement = null;
				}
			}

			if (queryTagIdStatement != null) {
				try {
					queryTagIdStatement.close();
				} catch (Throwable e) { ErrorLog.log(e); }
				finally {
					queryTagIdStatement = null;
				}
			}

			if (database == null) return;
			try {
				try {
					// Commit only when every save in the batch succeeded; endTransaction without
					// this mark rolls the whole batch back.
					if (inTransaction && transactionSuccessful) database.setTransactionSuccessful();
				} finally {
					if (inTransaction) database.endTransaction();
				}
			} finally {
				try {
					database.close();
				} finally {
					database = null;
					inTransaction = false;
					transactionSuccessful = true;
				}
			}
		} catch (Throwable e) { reportError(e); }
	}


	/**
	 * Load track metadata
	 *
	 * @param filePath               media file path
	 * @param lastModificationTime   file last modification time
	 * @return cached metadata or null
	 */
	public final CacheState loadMetadata(String filePath, long lastModificationTime)
	{
		try {
			if (database == null) database = getWritableDatabase();
			try {
				// The first lookup creates the query; later ones rebind the path and requery the
				// same cursor, so no new query is built for each file.
				if (metadataCursor == null) {
					metadataCursor = database.query("metadata",
						new String[]{ "tag_id", "modification_time", "play_time", "codec_id", "format_info" },
						"`file` = ?", new String[]{ filePath }, null, null, null);
				} else {
					((SQLiteCursor)metadataCursor).setSelectionArguments(new String[]{ filePath });
					if (!((SQLiteCursor)metadataCursor).requery()) throw new Exception("requery() failed");
				}
				if (metadataCursor.moveToFirst()) {
					// Built from the first matching row; file is UNIQUE, so there is at most one
					// such row, and no row gives null.
					CacheState metadata = new CacheState();
					long tagId = metadataCursor.getLong(0);
					metadata.modificationTime = metadataCursor.getLong(1);
					// setDurationMicros also marks meta dirty.
					metadata.meta.setDurationMicros(metadataCursor.getLong(2));
					long codecId = metadataCursor.getLong(3);
					synchronized (metadata.meta.lock) {
						metadata.meta.codecId = codecId;
						metadata.meta.dirty = true;
					}
					String formatInfo = metadataCursor.getString(4);
					synchronized (metadata.meta.lock) {
						if ((formatInfo != null) && (formatInfo.length() > 0)) {
							metadata.meta.formatInfo = formatInfo;
							metadata.meta.dirty = true;
						}
					}
					// A changed modification time returns only the row fields with stale set; a
					// matching time reads the stored tags instead.
					if (metadata.modificationTime != lastModificationTime) {
						metadata.stale = true;
					} else {
						if (tagCursor == null) {
							tagCursor = database.query("tags",
								new String[]{"name", "value"},
								"`id` = ?", new String[]{ Long.toString(tagId) }, null, null, null);
						} else {
							((SQLiteCursor)tagCursor).setSelectionArguments(new String[]{ Long.toString(tagId) });
							if (!((SQLiteCursor)tagCursor).requery()) throw new Exception("requery() failed");
						}

						while (tagCursor.moveToNext()) {
							metadata.meta.putTag(tagCursor.getString(0), tagCursor.getString(1));
						}
					}
					return metadata;
				}
			} finally {
				// SQLiteCursor instances stay open for the next requery; any other cursor type is
				// closed and nulled, because the reuse path casts to SQLiteCursor.
				try {
					if (tagCursor != null) {
						if (!(tagCursor instanceof SQLiteCursor)) {
							try {
								tagCursor.close();
							} finally {
								tagCursor = null;
							}
						}
					}
				} finally {
					if (!(metadataCursor instanceof SQLiteCursor)) closeMetadataCursor();
				}
			}
		} catch (Throwable e) { reportError(e); }
		// Null means either no cached row or a failed read; a failure is also reported by toast.
		return null;
	}


	/**
	 * Insert or update track information
	 *
	 * @param filePath     media file path
	 * @param lastModificationTime   file last modification time
	 * @param entries      track metadata
	 * @param metaLoaded   TrackMeta is loaded from database
	 */
	@SuppressWarnings("unchecked")
	public final void saveMetadata(String filePath, long lastModificationTime, TrackMeta entries, boolean metaLoaded)
	{
		try {
			// Joins the open batch or starts one; the transaction stays open after return until
			// closeAll ends it.
			if (database == null) database = getWritableDatabase();
			if (!inTransaction) {
				database.beginTransaction();
				inTransaction = true;
			}

			long tagId;
			// metaLoaded tells whether a row for this path already exists: true updates it in
			// place and drops its old tags, false inserts a new row.
			if (metaLoaded) {
				// Update existing metadata
				if (updateMetadataStatement == null) updateMetadataStatement = database.compileStatement("UPDATE `metadata` SET `modification_time` = ?, `play_time` = ?, `codec_id` = ?, `format_info` = ? WHERE `file` = ?");
				updateMetadataStatement.bindLong(1, lastModificationTime);
				long durationMicros;
				synchronized (entries.lock) {
					durationMicros = entries.durationMicros;
				}
				updateMetadataStatement.bindLong(2, durationMicros);
				long codecId;
				synchronized (entries.lock) {
					codecId = entries.codecId;
				}
				updateMetadataStatement.bindLong(3, codecId);
				updateMetadataStatement.bindString(4, entries.getFormatInfo());
				updateMetadataStatement.bindString(5, filePath);
				updateMetadataStatement.executeUpdateDelete();

				// Delete old tags
				if (queryTagIdStatement == null) queryTagIdStatement = database.compileStatement("SELECT `tag_id` FROM `metadata` WHERE `file` = ?");
				queryTagIdStatement.bindString(1, filePath);
				// The existing row's tag_id is kept, so the tags written below stay linked to the
				// same key.
				tagId = queryTagIdStatement.simpleQueryForLong();

				if (deleteTagsStatement == null) deleteTagsStatement = database.compileStatement("DELETE FROM `tags` WHERE `id` = ?");
				deleteTagsStatement.bindLong(1, tagId);
				deleteTagsStatement.executeUpdateDelete();
			} else {
				// Insert new metadata
				if (insertMetadataStatement == null) insertMetadataStatement = database.compileStatement("INSERT INTO `metadata`(`file`, `modification_time`, `play_time`, `codec_id`, `format_info`) VALUES(?, ?, ?, ?, ?)");
				insertMetadataStatement.bindString(1, filePath);
				insertMetadataStatement.bindLong(2, lastModificationTime);
				long durationMicros;
				synchronized (entries.lock) {
					durationMicros = entries.durationMicros;
				}
				insertMetadataStatement.bindLong(3, durationMicros);
				long codecId;
				synchronized (entries.lock) {
					codecId = entries.codecId;
				}
				insertMetadataStatement.bindLong(4, codecId);
				insertMetadataStatement.bindString(5, entries.getFormatInfo());
				// executeInsert returns the new rowid, which is the AUTOINCREMENT tag_id, or -1 on
				// failure.
				tagId = insertMetadataStatement.executeInsert();
				if (tagId == -1) throw new Exception("INSERT failed");
			}

			// Insert tags
			Map<String, String> copy;
			synchronized (entries.lock) {
				// The tag map is copied under the lock so the database writes below run without
				// holding it.
				copy = (Map<String, String>) entries.tags.clone();
			}
			if (copy.size() > 0) {
				if (insertTagStatement == null) insertTagStatement = database.compileStatement("INSERT INTO `tags` VALUES(?, ?, ?)");
				// Column 1 stays bound for the whole loop, and only name and value change per tag,
				// matching the tags table's column order id, name, value.
				insertTagStatement.bindLong(1, tagId);

				for (Map.Entry<String, String> item : copy.entrySet()) {
					insertTagStatement.bindString(2, item.getKey());
					insertTagStatement.bindString(3, item.getValue());
					if (insertTagStatement.executeInsert() == -1) throw new Exception("INSERT failed");
				}
			}
		} catch (Throwable e) {
			// One failure spoils the batch: closeAll will then roll back every save made since the
			// transaction began.
			transactionSuccessful = false;
			reportError(e);
		}
	}
	
	
	public final void reportError(Throwable e)
	{
		String errorMessage = "Database access error: " + e.getMessage();
		// The toast runs on the handler's thread, since a toast needs a looper thread.
		handler.post(new ToastTask(this, errorMessage));
	}


	@Override
	public final void onCreate(SQLiteDatabase db)
	{
		// tag_id doubles as the tags table's id, the UNIQUE file column gives one row per path,
		// and tags_idx speeds the per-file tag lookup.
		db.execSQL("CREATE TABLE `metadata`(`tag_id` INTEGER PRIMARY KEY AUTOINCREMENT, `file` TEXT UNIQUE, `modification_time` INT, `play_time` INT, `codec_id` INT, `format_info` TEXT)");
		db.execSQL("CREATE TABLE `tags`(`id` INT, `name` TEXT, `value` TEXT)");
		db.execSQL("CREATE INDEX `tags_idx` ON `tags`(`id`)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
