/*
 * Thin static wrappers over three framework calls, each doing exactly what that call does;
 * @TargetApi only quiets the lint check, so the version test stays with the caller.
 */
package app.player;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Calls that exist only from API 26 (Android O). Callers check the version first, so older
 * releases never load this class.
 */
@TargetApi(26)
public final class ForegroundServices {
	/**
	 * Starts the service so that it may run in the foreground; from API 26 a plain startService from
	 * the background can throw. The service must call startForeground soon after it is created.
	 */
	public static void startForeground(Context context, Intent intent) {
		context.startForegroundService(intent);
	}

	/**
	 * Gives up the focus taken with request; focus is abandoned with the same object it was
	 * requested with.
	 */
	public static int abandonFocus(AudioManager audioManager, AudioFocusRequest request) {
		// Returns AudioManager.AUDIOFOCUS_REQUEST_GRANTED or AUDIOFOCUS_REQUEST_FAILED, as the
		// framework reports.
		return audioManager.abandonAudioFocusRequest(request);
	}

	/**
	 * A PendingIntent that starts the service as a foreground service, so a widget click works
	 * while the app is in the background.
	 */
	public static PendingIntent getForegroundPendingIntent(Context context, Intent intent, int flags) {
		// Request code 0: calls with equal intents get the same PendingIntent, and flags decide
		// whether its extras are replaced.
		return PendingIntent.getForegroundService(context, 0, intent, flags);
	}
}
