/*
 * A dialog preference that sets an integer with a seek bar. Opening the dialog reads the stored
 * value and places it on the bar. Closing with the positive button writes the bar's value back
 * through persistInt; cancelling writes nothing.
 */
package com.selvavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class AudioPriorityPreference extends DialogPreference {
	public SeekBar seekBar;
	public SharedPreferences preferences;

	public AudioPriorityPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		setDialogLayoutResource(R.layout.audio_priority);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);

		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public final void onBindDialogView(View view) {
		super.onBindDialogView(view);

		seekBar = view.findViewById(R.id.priority_seek_bar);
		// The bar has 39 positions, from progress 0 to 38, covering stored values from 19 down to
		// -19.
		seekBar.setMax(19 + 19);

		int value = preferences.getInt("pref_audio_priority", 0);
		// Stored value v becomes progress 19 - v, so the bar runs reversed: 19 sits at the left
		// end, 0 at the middle (progress 19) and -19 at the right end. onDialogClosed applies the
		// same formula to map back.
		seekBar.setProgress(19 - value);
	}

	@Override
	public final void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			persistInt(19 - seekBar.getProgress());
		}
	}
}
