/*
 * Dialog preference for the network connect and read timeouts, in seconds. Binding fills two text
 * fields from the stored values, which default to 30. On OK both fields are parsed, written into
 * the shared AudioSettings under its lock, and then committed to preferences, so the live settings
 * and the stored ones hold the same numbers.
 */
package com.selvavex;

import app.player.AudioSettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class NetworkTimeouts extends DialogPreference {
	public Context context;
	public SharedPreferences preferences;
	public EditText connectTimeoutEdit;
	public EditText readTimeoutEdit;
	
	public NetworkTimeouts(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		setDialogLayoutResource(R.layout.network_timeouts);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	@Override
	public final void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		connectTimeoutEdit = view.findViewById(R.id.network_connect_timeout);
		readTimeoutEdit = view.findViewById(R.id.network_read_timeout);
		
		connectTimeoutEdit.setText(Integer.toString(
				preferences.getInt("pref_network_connect_timeout", 30)));
		readTimeoutEdit.setText(Integer.toString(
				preferences.getInt("pref_network_read_timeout", 30)));
	}
	
	@Override
	public final void onDialogClosed(boolean positive) {
		if (!positive) return;
		
		String connectTimeoutStr = connectTimeoutEdit.getText().toString();
		String readTimeoutStr = readTimeoutEdit.getText().toString();
		
		// Both fields are parsed before anything is written. One bad entry, such as empty text,
		// non-numeric text or a number outside int range, changes neither timeout and only shows a
		// toast.
		try {
			final int connectTimeout = Integer.parseInt(connectTimeoutStr);
			final int readTimeout = Integer.parseInt(readTimeoutStr);
			
			// Both fields change inside one lock, so a reader holding AudioSettings.lock never
			// sees one new timeout beside one old one.
			synchronized (AudioSettings.lock) {
				AudioSettings.connectTimeoutSec = connectTimeout;
				AudioSettings.readTimeoutSec = readTimeout;
			}
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("pref_network_connect_timeout", connectTimeout);
			editor.putInt("pref_network_read_timeout", readTimeout);
			// commit writes on the calling thread, so both values are stored by the time the
			// dialog finishes closing.
			editor.commit();
		}
		
		catch (NumberFormatException e) {
			Toast.makeText(context, "Invalid number", Toast.LENGTH_SHORT).show();
		}
	}
}
