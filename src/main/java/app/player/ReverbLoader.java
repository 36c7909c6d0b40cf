/*
 * Loads a named reverb preset from the reverb table and moves the preference's five seek bars to
 * match, undoing the scaling ReverbSaver applies. The database is read under its lock, but the
 * bars are set after the lock is released.
 */
package app.player;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvavex.ReverbPreference;

public final class ReverbLoader extends PlaylistReaderBase {

	public final ReverbPreference preference;
	public final BookmarkDatabase database;

	public ReverbLoader(ReverbPreference preference, BookmarkDatabase database) {
		this.preference = preference;
		this.database = database;
	}

	@Override
	public final boolean accepts(LoadSaveDialog dialog, String name) {
		ReverbEffect reverb;
		synchronized (this.database.lock) {
			try {
				SQLiteDatabase db = this.database.getReadableDatabase();
				try {
					Cursor c = db.query("reverb", new String[]{"reverberance", "hf_damping", "room_scale", "pre_delay", "wet_gain"}, "`name`= ?", new String[]{name}, null, null, null);
					try {
						// Only the first matching row is used; no row gives null.
						reverb = (!c.moveToFirst()) ? null : new ReverbEffect(true, c.getFloat(0), c.getFloat(1), c.getFloat(2), c.getFloat(3), c.getFloat(4));
					} finally {
						c.close();
					}
				} finally {
					db.close();
				}
			} catch (Throwable e) {
				this.database.reportError(e);
				reverb = null;
			}
		}
		// A missing preset or a failed query leaves the bars untouched, and true is returned
		// either way.
		if (reverb != null) {
			preference.reverberanceBar.setProgress((int) (reverb.reverberance * 10.0F));
			preference.hfDampingBar.setProgress((int) (reverb.hfDamping * 10.0F));
			preference.roomScaleBar.setProgress((int) (reverb.roomScale * 10.0F));
			preference.preDelayBar.setProgress((int) reverb.preDelay);
			// Wet gain is scaled by 100 and shifted by 1000, so -3.5 becomes progress 650.
			preference.wetGainBar.setProgress((int) (reverb.wetGain * 100.0F + 1000.0F));
		}
		return true;
	}


}
