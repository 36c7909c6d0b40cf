/*
 * Saves the preference's five seek bar positions as a named reverb preset, turning progress back
 * into effect values before storing them.
 */
package app.player;

import android.database.sqlite.SQLiteDatabase;

import com.selvavex.ReverbPreference;

public final class ReverbSaver implements NameListener {
	public final ReverbPreference preference;
	public final BookmarkDatabase database;

	public ReverbSaver(ReverbPreference pref, BookmarkDatabase db) {
		preference = pref;
		database = db;
	}

	@Override
	public final void onNameSelected(SaveDialog dialog, String name) {
		float reverberance = preference.reverberanceBar.getProgress() / 10.0F;
		float hfDamping = preference.hfDampingBar.getProgress() / 10.0F;
		float roomScale = preference.roomScaleBar.getProgress() / 10.0F;
		float preDelay = preference.preDelayBar.getProgress();
		// Wet gain progress is offset by 1000 and scaled by 100, so progress 650 stores -3.5.
		float wetGain = (preference.wetGainBar.getProgress() - 1000) / 100.0F;
		synchronized (database.lock) {
			try {
				SQLiteDatabase db = database.getWritableDatabase();
				try {
					db.beginTransaction();
					try {
						// Delete and insert share one transaction, so an existing preset of that
						// name is replaced, and a failed insert rolls the delete back.
						db.delete("reverb", "`name` = ?", new String[]{name});
						BookmarkDatabase.insertReverb(db, name, reverberance, hfDamping, roomScale, preDelay, wetGain);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				} finally {
					db.close();
				}
			} catch (Throwable e) {
				database.reportError(e);
			}
		}
	}
}
