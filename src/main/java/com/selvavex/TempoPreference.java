/*
 * A dialog preference for tempo, with a seek bar and a percent text field kept in sync, plus a
 * quick checkbox. Input from either control passes through clampTempo into the tempo field, which
 * is persisted when OK is pressed. The updating counter keeps each control's listener from
 * reacting to the other's programmatic changes. The checkbox is stored separately under
 * pref_tempo_quick.
 */
package com.selvavex;

import app.player.ErrorLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

public class TempoPreference extends DialogPreference {
	public SeekBar seekBar;
	public EditText percentEdit;
	public CheckBox quickCheck;
    public float tempo = 1;
	public SharedPreferences prefs;
	/**
	 * Nonzero while code is setting a control; both listeners then return early, so the bar and
	 * the text do not keep rewriting each other.
	 */
	public int updating = 0;
	
	/**
	 * Clamps to 0.2..2, stores the result in tempo and returns it; NaN falls through both
	 * comparisons to the isNaN branch and becomes 1.
	 */
	public final float clampTempo(float s) {
		if (s < .2f)
			tempo = .2f;
		else if (s > 2)
			tempo = 2;
		else if (Float.isNaN(s))
			tempo = 1;
		else
			tempo = s;
		return tempo;
	}

	public TempoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.tempo);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	@Override public final void onBindDialogView(View v) {
		super.onBindDialogView(v);

		quickCheck = v.findViewById(R.id.tempo_quick);
		// The checkbox shows checked when nothing has been stored yet.
		quickCheck.setChecked(prefs.getBoolean("pref_tempo_quick", true));
		
		percentEdit = v.findViewById(R.id.tempo_percent_edit);
		percentEdit.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (updating != 0) return;
				String t = s.toString();
				try {
					// "25" means +25 %, tempo 1.25 and bar 12500; "150" gives 2.5, clamped to 2.
					// Unparseable text such as "" is logged and leaves tempo unchanged.
					double percent = Double.parseDouble(t);
					clampTempo((float) (1 + percent / 100));
					updating += 1;
					seekBar.setProgress(tempoToProgress(tempo));
					updating -= 1;
				}
				catch (Throwable e) {
					ErrorLog.log(e);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
		});
		
		seekBar = v.findViewById(R.id.tempo_seek_bar);
		seekBar.setMax(20000);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (updating != 0) return;
				int prog = TempoPreference.this.seekBar.getProgress();
				float newTempo;
				// Below the midpoint 10000 the bar spans 0.2..1 and above it spans 1..2, so 2500
				// gives 0.4 and 20000 gives 2.
				if (prog < 10000)
					newTempo = (float) (.2 + prog * .8 / 10000);
				else if (prog <= 10000)
					newTempo = 1;
				else
					newTempo = (float) (1 + (prog - 10000) * 1 / 10000.0);
				clampTempo(newTempo);
				updating += 1;
				percentEdit.setText(Float.toString((tempo - 1) * 100));
				updating -= 1;
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// The stored tempo is clamped before use, and both controls are set under the guard so
		// neither listener fires back.
		clampTempo(prefs.getFloat("pref_tempo", 1));
		updating += 1;
		seekBar.setProgress(tempoToProgress(tempo));
		percentEdit.setText(Float.toString((tempo - 1) * 100));
		updating -= 1;
	}
	
	@Override public final void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			SharedPreferences.Editor editor = prefs.edit();
			// Both values are written only on OK: the checkbox through its own commit, then tempo
			// under this preference's key through persistFloat.
			editor.putBoolean("pref_tempo_quick", quickCheck.isChecked());
			editor.commit();
			persistFloat(tempo);
		}
	}

	/**
	 * Inverse of the bar mapping, for example 0.4 gives 2500. It clamps first, so it also sets the
	 * tempo field to the clamped value.
	 */
	public final int tempoToProgress(float s) {
		int progress;
		s = clampTempo(s);
		if (s < 1)
			progress = (int) ((s - .2) * 10000 / .8);
		else if (s > 1)
			progress = (int) ((s - 1) * 10000 / 1 + 10000);
		else
			progress = 10000;
		return progress;
	}

}
