/*
 * Turns media-button broadcasts into start requests for PlayerService. buildMediaKeyIntent filters
 * the incoming intent and maps the key code to a custom action string, returning null whenever
 * nothing should happen. onReceive then starts the service with that intent, through the
 * foreground-service helper on Android O and later and with a plain startService call below that.
 */
package com.selvavex;

import app.player.ForegroundServices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {
	public static Intent buildMediaKeyIntent(Context context, Intent intent) {
		// Each rejection returns null instead of throwing, so callers need only a null test: a
		// missing intent, another action, or pref_media_buttons switched off (it defaults to on).
		if (intent == null) return null;
		else if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return null;
		else if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_media_buttons", true)) return null;

		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only key-down events pass, so pressing and releasing a button sends one command, not
		// two.
		if (event == null) return null;
		else if (event.getAction() != KeyEvent.ACTION_DOWN) return null;

		String action = null;
		// The headset hook counts as play/pause, and any key not listed leaves action null, so no
		// intent is built.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_HEADSETHOOK: action = "com.selvavex.PLAY_PAUSE"; break;
		case KeyEvent.KEYCODE_MEDIA_PLAY: action = "com.selvavex.PLAY"; break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE: action = "com.selvavex.PAUSE"; break;
		case KeyEvent.KEYCODE_MEDIA_STOP: action = "com.selvavex.STOP"; break;
		case KeyEvent.KEYCODE_MEDIA_NEXT: action = "com.selvavex.NEXT"; break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS: action = "com.selvavex.PREV"; break;
		}

		if (action != null) {
			Intent serviceIntent = new Intent(context, PlayerService.class);
			serviceIntent.setAction(action);
			return serviceIntent;
		}
		else {
			return null;
		}
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent = buildMediaKeyIntent(context, intent);
		if (intent != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				ForegroundServices.startForeground(context, intent);
			else
				context.startService(intent);
		}
	}
}
