/*
 * Dialog preference for a pitch factor from 0.2 to 2 that can be set three ways: a seek bar, a
 * percent field and a semitone field. Each control's listener turns its input into a pitch through
 * clampPitch, which also stores the value in the pitch field. The listener then updates the other
 * two controls while suppressUpdates is raised, so their listeners return at once instead of
 * feeding back. On OK the pitch and the quick checkbox are saved.
 */
package com.selvavex;

import app.player.ErrorLog;
import app.player.PlaybackRate;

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

public class PitchPreference extends DialogPreference {
	public SharedPreferences preferences;
	public SeekBar pitchSeekBar;
	public EditText percentEdit;
	public EditText semitoneEdit;
	public CheckBox quickCheckBox;
	
	/**
	 * Current factor; apart from this starting value, every write goes through clampPitch, so it
	 * stays within 0.2 to 2.
	 */
	public float pitch = 1;
	/**
	 * A counter rather than a flag. It is above zero while code sets the widgets itself, and the
	 * listeners skip their work while it is.
	 */
	public int suppressUpdates = 0; 
	
	public PitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.pitch);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	@Override
	public final void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		quickCheckBox = view.findViewById(R.id.pitch_quick);
		quickCheckBox.setChecked(preferences.getBoolean("pref_pitch_quick", true));
		
		percentEdit = view.findViewById(R.id.pitch_percent_edit);
		percentEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			public void afterTextChanged(Editable s) {
				if (suppressUpdates != 0) return;
				
				String text = s.toString();
				try {
					double percent = Double.parseDouble(text);
					// Percent is inverse to pitch: pitch = 100 / (percent + 100), so 25 gives 0.8
					// and -50 gives 2.
					clampPitch((float) (100 / (percent + 100)));
					
					suppressUpdates++;
					pitchSeekBar.setProgress(progressForPitch(pitch));
					semitoneEdit.setText(Float.toString((float) (PlaybackRate.toCents(pitch) / 100.0)));
					suppressUpdates--;
				}
				
				catch (Throwable e) {
					ErrorLog.log(e);
				}
			}
		});
		
		semitoneEdit = view.findViewById(R.id.pitch_semitone_edit);
		semitoneEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			public void afterTextChanged(Editable s) {
				if (suppressUpdates != 0) return;
				
				String text = s.toString();
				try {
					double semitone = Double.parseDouble(text);
					// A positive semitone value lowers the factor: 12 gives 1 / 2 = 0.5, and -12
					// gives 2.
					clampPitch((float) (1 / Math.pow(2, semitone / 12)));
					
					suppressUpdates++;
					pitchSeekBar.setProgress(progressForPitch(pitch));
					percentEdit.setText(Float.toString(100f / pitch - 100f));
					suppressUpdates--;
				}
				
				catch (Throwable e) {
					ErrorLog.log(e);
				}
			}
		});
		
		pitchSeekBar = view.findViewById(R.id.pitch_seek_bar);
		pitchSeekBar.setMax(20000);
		pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (suppressUpdates != 0) return;
				
				// The bar is flipped before use, so a flipped value of 0 to 10000 maps linearly to
				// 0.2 to 1, and 10000 to 20000 maps to 1 to 2. For example, bar position 15000
				// flips to 5000, which gives 0.2 + 0.4 = 0.6.
				progress = 20000 - pitchSeekBar.getProgress();
				if (progress < 10000)  {
					clampPitch((float) ((progress * 0.8) / 10000 + 0.2));
				}
				else if (progress > 10000) {
					clampPitch((float) ((progress - 10000) * 1 / 10000.0 + 1));
				}
				else {
					clampPitch(1);
				}
				
				suppressUpdates++;
				percentEdit.setText(Float.toString(100f / pitch - 100f));
				semitoneEdit.setText(Float.toString((float) (PlaybackRate.toCents(pitch) / 100.0)));
				suppressUpdates--;
			}
		});
		
		// Starting values are filled in with suppressUpdates raised, so the listeners just
		// attached do not recompute pitch from the rounded text.
		pitch = clampPitch(preferences.getFloat("pref_pitch", 1.0f));
		suppressUpdates++;
		pitchSeekBar.setProgress(progressForPitch(pitch));
		percentEdit.setText(Float.toString(100f / pitch - 100f));
		semitoneEdit.setText(Float.toString((float) (PlaybackRate.toCents(pitch) / 100.0)));
		suppressUpdates--;
	}
	
	@Override
	public final void onDialogClosed(boolean positive) {
		if (positive) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("pref_pitch_quick", quickCheckBox.isChecked());
			editor.commit();
			
			persistFloat(pitch);
		}
	}
	
	/**
	 * Inverse of the seek-bar listener: 0.6 gives 20000 - 5000 = 15000, and 1.5 gives 20000 -
	 * 15000 = 5000. Because it goes through clampPitch, calling it also sets the pitch field.
	 */
	public final int progressForPitch(float pitch) {
		float clamped = clampPitch(pitch);
		
		if (clamped < 1) {
			return 20000 - (int) ((clamped - 0.2) * 10000 / 0.8);
		}
		else if (clamped > 1) {
			return 20000 - (int) ((clamped - 1) * 10000f / 1f + 10000f);
		}
		else {
			return 10000;
		}
	}
	
	public final float clampPitch(float pitch) {
		if (pitch < 0.2f) {
			this.pitch = 0.2f;
		}
		else if (pitch > 2) {
			this.pitch = 2;
		}
		else if (Float.isNaN(pitch)) {
			this.pitch = 1;
		}
		else {
			this.pitch = pitch;
		}
		
		return this.pitch;
	}
}
