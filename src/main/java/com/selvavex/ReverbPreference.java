/*
 * A dialog preference for reverb settings. onBindDialogView fills a toggle and five seek bars from
 * stored floats, and onDialogClosed writes them back only when OK is pressed. Stored values are
 * scaled to integer bar positions and divided back on save. The load and save buttons open dialogs
 * hosted by the Preferences activity, which must already have set the preferences field.
 */
package com.selvavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;

public class ReverbPreference extends DialogPreference {
	public static final int placeholder = 0;
	public SeekBar reverberanceBar, hfDampingBar, roomScaleBar,
		preDelayBar, wetGainBar;
	public ToggleButton reverbToggle;
	public Context context;
        /**
         * Set by Preferences.onCreate and null until then; both preset buttons call through it.
         */
        public Preferences preferences;
	public SharedPreferences prefs;
	
	public ReverbPreference(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setDialogLayoutResource(R.layout.reverb);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	@Override public final void onBindDialogView(View v) {
		super.onBindDialogView(v);

		reverbToggle = v.findViewById(R.id.reverb_toggle);
		reverbToggle.setChecked(prefs.getBoolean("pref_reverb_on", false));
		
		v.findViewById(R.id.reverb_load).setOnClickListener
			(new View.OnClickListener() {
            public void onClick(View v) { loadPreset(v); }
        });

		v.findViewById(R.id.reverb_save).setOnClickListener
			(new View.OnClickListener() {
            public void onClick(View v) { savePreset(v); }
        });
		
		// Reverberance, HF damping and room scale use tenths: a stored 50 becomes position 500 of
		// 1000, and position 505 is saved as 50.5.
		reverberanceBar = v.findViewById(R.id.reverb_reverberance);
		reverberanceBar.setMax(1000);
		hfDampingBar = v.findViewById(R.id.reverb_hf_damping);
		hfDampingBar.setMax(1000);
		roomScaleBar = v.findViewById(R.id.reverb_room_scale);
		roomScaleBar.setMax(1000);
		// Pre-delay is stored as the bar position itself, 0 to 500, with no scaling.
		preDelayBar = v.findViewById(R.id.reverb_pre_delay);
		preDelayBar.setMax(500);
		// Wet gain is stored in hundredths offset by 1000, so a stored 0 sits mid-bar at 1000,
		// position 0 saves -10 and position 2000 saves 10.
		wetGainBar = v.findViewById(R.id.reverb_wet_gain);
		wetGainBar.setMax(2000);

		reverberanceBar.setProgress((int) (prefs.getFloat
		   ("pref_reverb_reverberance", 50) * 10));
		hfDampingBar.setProgress((int) (prefs.getFloat
		   ("pref_reverb_hf_damping", 50) * 10));
		roomScaleBar.setProgress((int) (prefs.getFloat
		   ("pref_reverb_room_scale", 100) * 10));
		preDelayBar.setProgress((int) prefs.getFloat("pref_reverb_pre_delay", 0));
		wetGainBar.setProgress
			((int) (prefs.getFloat("pref_reverb_wet_gain", 0) * 100 + 1000));
	}
	
	@Override public final void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("pref_reverb_on", reverbToggle.isChecked());
			editor.putFloat("pref_reverb_reverberance", reverberanceBar.getProgress() / 10.f);
			editor.putFloat("pref_reverb_hf_damping", hfDampingBar.getProgress() / 10.f);
			editor.putFloat("pref_reverb_room_scale", roomScaleBar.getProgress() / 10.f);
			editor.putFloat("pref_reverb_pre_delay", preDelayBar.getProgress());
			editor.putFloat("pref_reverb_wet_gain", (wetGainBar.getProgress() - 1000) / (float) 100);
			// The commit reaches the listener that Preferences registered, which refreshes this
			// preference's On/Off summary.
			editor.commit();
		}
	} 
	
	/**
	 * The clicked view is not used; id 2 is handled by Preferences.onCreateDialog.
	 */
	public void loadPreset(View v) {
		preferences.showDialog(2); // Load Preset dialog.
	}
	
	public void savePreset(View v) {
		preferences.showDialog(1); // Save Preset dialog.
	}
	
}
