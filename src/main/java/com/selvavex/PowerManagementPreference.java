/*
 * Dialog preference that chooses a power mode separately for local and remote playlists, using two
 * radio groups. Binding turns each stored mode number into a checked button, and falls back to the
 * pref_dimmer boolean when no mode is stored. On OK the checked buttons are turned back into 1, 6
 * or 0, and both keys are committed in one edit.
 */
package com.selvavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

public class PowerManagementPreference extends DialogPreference {
	public final static int DEFAULT_MODE = 0;
	
	public SharedPreferences preferences;
	public RadioGroup localPlaylistGroup;
	public RadioGroup remotePlaylistGroup;
	
	public PowerManagementPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.power_management);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	@Override
	public final void onBindDialogView(View view) {
		super.onBindDialogView(view);
		localPlaylistGroup = view.findViewById(R.id.local_playlist_group);
		remotePlaylistGroup = view.findViewById(R.id.remote_playlist_group);
		
		// modes: 1 = CPU on, 6 = dimmed screen, anything else = CPU off
		int localMode;
		// A stored mode takes priority. Without one, pref_dimmer being true gives 6 and anything
		// else gives 1, so first use shows CPU on.
		if (preferences.contains("pref_local_power_manager")) {
			localMode = preferences.getInt(
				"pref_local_power_manager", 1
			);
		}
		else if (preferences.getBoolean("pref_dimmer", false)) {
			localMode = 6;
		}
		else {
			localMode = 1;
		}
		
		switch (localMode) {
		case 1:
			localPlaylistGroup.check(R.id.local_playlist_cpu_on);
			break;
		case 6:
			localPlaylistGroup.check(R.id.local_playlist_dimmer_screen);
			break;
		// Any other number, including the 0 that OK saves for CPU off, checks the CPU-off button.
		default:
			localPlaylistGroup.check(R.id.local_playlist_cpu_off);
			break;
		}
		
		int remoteMode;
		// Resolved the same way as the local mode, including the same pref_dimmer fallback.
		if (preferences.contains("pref_remote_power_manager")) {
			remoteMode = preferences.getInt(
				"pref_remote_power_manager", 1
			);
		}
		else if (preferences.getBoolean("pref_dimmer", false)) {
			remoteMode = 6;
		}
		else {
			remoteMode = 1;
		}
		
		switch (remoteMode) {
		case 1:
			remotePlaylistGroup.check(R.id.remote_playlist_cpu_on);
			break;
		case 6:
			remotePlaylistGroup.check(R.id.remote_playlist_dimmer_screen);
			break;
		default:
			remotePlaylistGroup.check(R.id.remote_playlist_cpu_off);
			break;
		}
	}
	
	@Override
	public final void onDialogClosed(boolean positive) {
		if (positive) {
			int localCheckedId = localPlaylistGroup.getCheckedRadioButtonId();
			int remoteCheckedId = remotePlaylistGroup.getCheckedRadioButtonId();
			
			SharedPreferences.Editor editor = preferences.edit();
			if (localCheckedId == R.id.local_playlist_cpu_on) {
				editor.putInt("pref_local_power_manager", 1);
			}
			else if (localCheckedId == R.id.local_playlist_dimmer_screen) {
				editor.putInt("pref_local_power_manager", 6);
			}
			else {
				editor.putInt("pref_local_power_manager", 0);
			}
			
			if (remoteCheckedId == R.id.remote_playlist_cpu_on) {
				editor.putInt("pref_remote_power_manager", 1);
			}
			else if (remoteCheckedId == R.id.remote_playlist_dimmer_screen) {
				editor.putInt("pref_remote_power_manager", 6);
			}
			else {
				editor.putInt("pref_remote_power_manager", 0);
			}
			
			// Both keys are written in one commit, so they are stored together.
			editor.commit();
		}
	}
}
