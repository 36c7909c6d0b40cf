/*
 * Dialog preference for the fade-in setting: it loads a stored seekbar level and a checkbox flag
 * from the default shared preferences when the dialog is bound. Both are written back only when
 * the dialog closes with OK.
 */
package com.selvavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

public class FadeInPreference extends DialogPreference {
    public SharedPreferences prefs;
    public SeekBar seekBar;
    public CheckBox disableStartCheckBox;

    public FadeInPreference(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
        setDialogLayoutResource(R.layout.fadein);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    @Override
    public final void onBindDialogView(final View v) {
        super.onBindDialogView(v);
        disableStartCheckBox = v.findViewById(R.id.fadein_disable_start);
        // Defaults to checked when the key has never been written.
        disableStartCheckBox.setChecked(prefs.getBoolean("pref_fadein_disable_start", true));
        seekBar = v.findViewById(R.id.fadein_seek_bar);
        // The level range is 0 to 11; the stored default shown is 3.
        seekBar.setMax(11);
        seekBar.setProgress(prefs.getInt("pref_fade_in", 3));
    }

    @Override
    public final void onDialogClosed(final boolean positiveResult) {
        if (positiveResult) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pref_fadein_disable_start", disableStartCheckBox.isChecked());
            // The checkbox goes into "pref_fadein_disable_start" with a commit, while the level is
            // saved separately through persistInt under this preference's own key.
            editor.commit();
            persistInt(seekBar.getProgress());
        }
    }
}
