/*
 * A dialog preference for playback speed, with a seek bar and a percent text field kept in sync.
 * Input from either control passes through clampSpeed into the speed field, and onDialogClosed
 * persists that field when OK is pressed. The updating counter marks programmatic changes, so each
 * control's listener ignores updates made by the other.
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
import android.widget.EditText;
import android.widget.SeekBar;

public class SpeedPreference extends DialogPreference {
	public SeekBar seekBar;
	public EditText percentEdit;
    public float speed = 1;
	public SharedPreferences prefs;
	/**
	 * Nonzero while code is setting a control. Both listeners return early then, which breaks the
	 * bar-to-text-to-bar loop and stops a reformatted number from overwriting what the user is
	 * typing.
	 */
	public int updating = 0;
	
	/**
	 * Clamps to 0.2..2, stores the result in speed and returns it. NaN fails both comparisons and
	 * reaches the isNaN branch, giving 1.
	 */
	public final float clampSpeed(float s) {
		if (s < .2f)
			speed = .2f;
		else if (s > 2)
			speed = 2;
		else if (Float.isNaN(s))
			speed = 1;
		else
			speed = s;
		return speed;
	}
	
	public SpeedPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.speed);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	@Override public final void onBindDialogView(View v) {
		super.onBindDialogView(v);

		percentEdit = v.findViewById(R.id.speed_percent_edit);
		percentEdit.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (updating != 0) return;
				String t = s.toString();
				try {
					// Text is a percent offset from normal speed: "50" gives 1.5 and bar 15000,
					// while "-90" gives 0.1, clamped to 0.2. Empty or partial input such as "-"
					// throws, is logged, and leaves speed unchanged.
					double percent = Double.parseDouble(t);
					clampSpeed((float) (1 + percent / 100));
					updating += 1;
					seekBar.setProgress(speedToProgress(speed));
					updating -= 1;
				}
				catch (Throwable e) {
					ErrorLog.log(e);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
		});
		
		seekBar = v.findViewById(R.id.speed_seek_bar);
		seekBar.setMax(20000);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (updating != 0) return;
				int prog = SpeedPreference.this.seekBar.getProgress();
				float newSpeed;
				// The bar has two linear halves: 0..10000 covers 0.2..1 and 10000..20000 covers
				// 1..2, so 5000 gives 0.6 and 15000 gives 1.5.
				if (prog < 10000)
					newSpeed = (float) (.2 + prog * .8 / 10000);
				else if (prog <= 10000)
					newSpeed = 1;
				else
					newSpeed = (float) (1 + (prog - 10000) * 1 / 10000.0);
				clampSpeed(newSpeed);
				updating += 1;
				percentEdit.setText(Float.toString((speed - 1) * 100));
				updating -= 1;
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// The stored value is clamped before use, and both controls are set under the guard so
		// neither listener reacts.
		clampSpeed(prefs.getFloat("pref_speed", 1));
		updating += 1;
		seekBar.setProgress(speedToProgress(speed));
		percentEdit.setText(Float.toString((speed - 1) * 100));
		updating -= 1;
	}
	
	@Override public final void onDialogClosed(boolean positiveResult) {
		// persistFloat writes speed under this preference's own key; Cancel leaves the stored
		// value as it was.
		if (positiveResult)
			persistFloat(speed);
	}

	/**
	 * Inverse of the bar mapping, for example 0.6 gives 5000. Because it clamps first, it also
	 * overwrites the speed field with the clamped value.
	 */
	public final int speedToProgress(float s) {
		int progress;
		s = clampSpeed(s);
		if (s < 1)
			progress = (int) ((s - .2) * 10000 / .8);
		else if (s > 1)
			progress = (int) ((s - 1) * 10000 / 1 + 10000);
		else
			progress = 10000;
		return progress;
	}
	
}
