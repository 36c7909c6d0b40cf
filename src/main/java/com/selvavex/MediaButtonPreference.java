/*
 * Dialog preference that picks a media-button ignore time on a seek bar in 500 ms steps. Binding
 * turns the stored milliseconds into slider steps, and closing with OK turns the chosen step back
 * into milliseconds and saves it.
 */
package com.selvavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class MediaButtonPreference extends DialogPreference {
	public SharedPreferences preferences;
	public SeekBar seekBar;
	
	public MediaButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.media_button_ignore_time);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	@Override
	public final void onBindDialogView(View view) {
		super.onBindDialogView(view);
		seekBar = view.findViewById(R.id.media_button_ignore_seek_bar);
		seekBar.setMax(20); // 0 to 10 seconds in 500 ms increments
		// Stored milliseconds become slider steps by integer division, so 1250 ms shows as step 2
		// and the default 500 ms shows as step 1.
		seekBar.setProgress(preferences.getInt("pref_media_button_ignore_time", 500) / 500);
	}
	
	@Override
	public final void onDialogClosed(boolean positive) {
		// Only OK saves, so step 3 is stored as 1500 ms; Cancel leaves the stored value as it was.
		if (positive) persistInt(seekBar.getProgress() * 500);
	}
}
