/*
 * A dialog preference that edits two shared preferences: pref_track_format_type, an int chosen
 * with a radio group, and pref_track_format, a free-text format string. onBindDialogView loads
 * both into the views and keeps the text field enabled only while the tags option is checked.
 * onDialogClosed writes both back, but only when the dialog closes with OK; cancelling leaves the
 * stored values untouched.
 */
package com.selvavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

public class TrackDisplayFormat extends DialogPreference {

  public EditText formatEditText;
  public RadioGroup radioGroup;
  public SharedPreferences prefs;

  public TrackDisplayFormat(Context context, AttributeSet attrs) {
    super(context, attrs);

    setDialogLayoutResource(R.layout.playlist_format);
    setPositiveButtonText(android.R.string.ok);
    setNegativeButtonText(android.R.string.cancel);
    setDialogIcon(null);

    prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  @Override
  public final void onBindDialogView(View view) {
    super.onBindDialogView(view);

    radioGroup = view.findViewById(R.id.track_display_group);
    formatEditText = view.findViewById(R.id.track_display_format);

    // 0: default, 1: name, 2: tags with the custom format
    int type = prefs.getInt("pref_track_format_type", 0);

    if (type == 1) {
      radioGroup.check(R.id.track_display_name);
    } else if (type == 2) {
      radioGroup.check(R.id.track_display_tags);
    } else { // default or unknown number
      radioGroup.check(R.id.track_display_default);
    }
    // Sets the starting enabled state. The listener below keeps it in step as the checked button
    // changes, before anything is saved.
    formatEditText.setEnabled(type == 2);

    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

      @Override
      public final void onCheckedChanged(RadioGroup group, int checkedId) {
        formatEditText.setEnabled(checkedId == R.id.track_display_tags);
      }
    });

    // With nothing stored yet, the field shows the format "%title% (%artist%)".
    formatEditText.setText(prefs.getString("pref_track_format", "%title% (%artist%)"));
  }

  @Override
  public final void onDialogClosed(boolean positiveResult) {
    if (positiveResult) {
      int id = radioGroup.getCheckedRadioButtonId();
      SharedPreferences.Editor editor = prefs.edit();
      if (id == R.id.track_display_name) {
        editor.putInt("pref_track_format_type", 1);
      } else if (id == R.id.track_display_tags) {
        editor.putInt("pref_track_format_type", 2);
      } else { // default or unknown button
        editor.putInt("pref_track_format_type", 0);
      }
      // The text is trimmed and saved whatever type is chosen, so a custom format survives
      // switching to another option and back.
      editor.putString("pref_track_format", formatEditText.getText().toString().trim());
      // commit writes to storage before it returns, unlike apply.
      editor.commit();
    }
  }
}
