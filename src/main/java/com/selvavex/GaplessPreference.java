/*
 * Dialog preference for the gapless threshold. The stored value is shifted by one so the seekbar
 * can show the stored default of -1 as position 0; the same shift is undone on save.
 */
package com.selvavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class GaplessPreference extends DialogPreference {
    public SharedPreferences prefs;
    public SeekBar seekBar;

    public GaplessPreference(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
        setDialogLayoutResource(R.layout.gapless);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    @Override
    public final void onBindDialogView(final View v) {
        super.onBindDialogView(v);
        seekBar = v.findViewById(R.id.gapless_seek_bar);
        seekBar.setMax(3278);
        // Example: stored 99 shows as 100; the default -1 shows as 0.
        seekBar.setProgress(prefs.getInt("pref_gapless_threshold", -1) + 1);
    }

    @Override
    public final void onDialogClosed(final boolean positiveResult) {
        if (positiveResult) {
            // Reverses the bind-time shift: position 0 is saved as -1, and position 100 as 99.
            persistInt(seekBar.getProgress() - 1);
        }
    }
}
