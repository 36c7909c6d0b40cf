/*
 * A dialog preference that edits a signed value from -1000 to 1000 with a reversed seek bar.
 * Binding clamps the stored value and places it on the bar. A positive close writes the value read
 * back from the bar with persistInt.
 */
package com.selvavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class BalancePreference extends DialogPreference {
	public SeekBar seekBar;
	public SharedPreferences preferences;

	public BalancePreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		setDialogLayoutResource(R.layout.balance);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);

		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public final void onBindDialogView(View view) {
		super.onBindDialogView(view);

		seekBar = view.findViewById(R.id.balance_seek_bar);
		seekBar.setMax(1000 + 1000);

		// The stored value is clamped to -1000..1000 and then shifted into 0..2000. For example,
		// 250 becomes 1250, and an out-of-range 5000 becomes 2000.
		int value = Math.min(Math.max(preferences.getInt("pref_balance", 0), -1000), 1000) + 1000;
		// Reverses the position, so 1250 gives progress 750. Larger stored values sit further
		// left.
		seekBar.setProgress(1000 + 1000 - value);
	}

	@Override
	public final void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// This inverts the mapping used when binding. For example, progress 750 gives 2000 -
			// 750 - 1000 = 250, the value that was loaded.
			persistInt(1000 + 1000 - seekBar.getProgress() - 1000);
		}
	}
}
