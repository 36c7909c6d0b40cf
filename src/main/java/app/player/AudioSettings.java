/*
 * Holds process-wide audio defaults: a table of ten equalizer bands stored under generated
 * preference keys, HTTP timeouts, and a lookup for the replay-gain preference. The static
 * initializer fills `values` with a zero gain, a centre frequency and a bandwidth for each band.
 * getFloat and getInt read that map by key. Timeouts are kept in seconds and converted to
 * milliseconds under `lock`.
 */
package app.player;

import android.content.Context;
import android.preference.PreferenceManager;

import com.selvavex.R;

import java.util.HashMap;

public final class AudioSettings {
	public static final int[] FREQUENCIES = { 30, 60, 120, 250, 500, 1000,
			2000, 4000, 8000, 16000 };
	public static final int[] BANDWIDTHS = { 10, 20, 40, 90, 160, 340, 660,
			1340, 2660, 5340 };
	public static final HashMap<String, Number> values = new HashMap<String, Number>();
	public static Object lock;
	public static int connectTimeoutSec;
	public static int readTimeoutSec;

	static {
		// Runs ten times, once per entry of FREQUENCIES and BANDWIDTHS, so band 3 gets
		// "pref_equalizer_3_gain" = 0, "pref_equalizer_3_freq" = 250 and "pref_equalizer_3_width"
		// = 90.
		for (int i = 0; i < 10; i++) {
			values.put(gainKey(i), 0);
			values.put(frequencyKey(i), FREQUENCIES[i]);
			values.put(widthKey(i), BANDWIDTHS[i]);
		}
		lock = new Object();
		connectTimeoutSec = 30;
		readTimeoutSec = 30;
	}

	/**
	 * Converts seconds to milliseconds, so the default of 30 gives 30000.
	 */
	public static int getConnectTimeout() {
		synchronized (lock) {
			return connectTimeoutSec * 1000;
		}
	}

	public static String frequencyKey(int i) {
		return "pref_equalizer_" + i + "_freq";
	}

	public static String gainKey(int i) {
		return "pref_equalizer_" + i + "_gain";
	}

	public static String widthKey(int i) {
		return "pref_equalizer_" + i + "_width";
	}

	public static int getReadTimeout() {
		synchronized (lock) {
			return readTimeoutSec * 1000;
		}
	}

	public static String getReplayGainMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
					.getString(
						// key
						MediaUtils.getString(context, R.string.pref_replay_gain),
						// default value
						MediaUtils.getString(context, R.string.pref_replay_gain_none));
	}
	/**
	 * A key that is not in the map makes get return null, and the unboxing then throws
	 * NullPointerException.
	 */
	public static float getFloat(String key) {
		return values.get(key).floatValue();
	}
	/**
	 * For example, getInt(frequencyKey(5)) returns 1000.
	 */
	public static int getInt(String key) {
		return values.get(key).intValue();
	}
}
