package app.player;

import android.util.Log;

/**
 * Error logging shared by the whole app: every caught error that is not shown
 * to the user is written to the Android log here.
 */
public class ErrorLog {
	private static final String TAG = "SelvaVex";

	/**
	 * Logs an error with its stack trace.
	 */
	public static void log(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}
}
