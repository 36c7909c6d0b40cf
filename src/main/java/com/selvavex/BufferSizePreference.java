/*
 * A dialog preference that picks a buffer size from 1 to 100 on a seek bar. The bar is offset by
 * one from the stored value. A positive close persists the chosen size.
 */
package com.selvavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class BufferSizePreference extends DialogPreference {
	public SeekBar seekBar;
	public SharedPreferences preferences;

	public BufferSizePreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		setDialogLayoutResource(R.layout.buffer_size);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);

		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public final void onBindDialogView(View view) {
		super.onBindDialogView(view);

		seekBar = view.findViewById(R.id.buffer_size_seek_bar);
		// With a maximum of 99, the bar has 100 positions, covering sizes 1 to 100.
		seekBar.setMax(99);

		int bufferSize = preferences.getInt("pref_buffer_size", 10);
		// Stored size s becomes progress s - 1. The default of 10 gives progress 9.
		seekBar.setProgress(bufferSize - 1);
	}

	@Override
	public final void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Adding one reverses the offset, so the leftmost position stores 1 and a size of 0
			// can never be written.
			persistInt(seekBar.getProgress() + 1);
		}
	}
}
