/*
 * Builds the app's settings screen from an XML resource and keeps each preference's summary text
 * in step with its stored value. onCreate applies a theme, loads the preferences and removes
 * entries that do not apply on this device. It then writes the first summaries through the
 * *Summary helpers and registers one listener that reruns the matching helper whenever a key
 * changes. The same activity hosts the reverb preset save and load dialogs: ReverbPreference calls
 * showDialog with id 1 or 2, and onCreateDialog builds them from the running PlayerService's
 * bookmark database.
 */
package com.selvavex;

import app.player.AudioSettings;
import app.player.DialogContent;
import app.player.DialogBuilder;
import app.player.ErrorLog;
import app.player.LoadSaveDialog;
import app.player.MediaUtils;
import app.player.BookmarkDatabase;
import app.player.ReverbDeleteTask;
import app.player.ReverbDeleter;
import app.player.ReverbLoader;
import app.player.ReverbSaver;
import app.player.SaveDialog;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Preferences extends PreferenceActivity {
    
    public static final int placeholder = 0;
	/**
	 * Default shared preferences, assigned in onCreate; every summary helper reads from it, so
	 * none of them may run before onCreate.
	 */
	public SharedPreferences prefs;
    /**
     * Held in a field because SharedPreferences keeps its change listeners only weakly, and a
     * listener referenced nowhere else could be collected and stop firing.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * Also the route by which onCreateDialog reaches the reverb dialog's context and this
     * activity.
     */
    public ReverbPreference reverbPreference;
    
    /**
     * Negative values are labelled High and positive ones Low, with the number kept: -2 gives "-2
     * (High)" and 3 gives "3 (Low)". An absent key counts as 0.
     */
    public final String audioPrioritySummary() {
    	int audioPriority = prefs.getInt("pref_audio_priority", 0);
    	if (audioPriority < 0)
    		return audioPriority + " (High)";
    	else if (audioPriority > 0)
    		return audioPriority + " (Low)";
    	return "0 (Normal)";
    }
    
    /**
     * Maps a stored fade step to text: 0 is Off, 1 is 50 ms, 11 is 1 s, and any other step n shows
     * (n - 1) * 100 ms, so the default 3 reads "200 ms". Used for both the fade-in and fade-out
     * keys.
     */
    public final String fadeSummary(String key) {
    	int fade = prefs.getInt(key, 3);
    	if (fade == 0)
    		return "Off";
    	else if (fade == 1)
    		return "50 ms";
    	else if (fade == 11)
    		return "1 s";
    	return (fade - 1) * 100 + " ms";
    }

    /**
     * A negative or absent threshold means Off. Otherwise the stored value is divided by 327.68,
     * capped at 10 and printed with at most two decimals: 1638 gives 4.9987… and shows "5 %",
     * while 5000 gives 15.26… and shows "10 %".
     */
    public final String gaplessSummary() {
    	String summary;
    	int gaplessThreshold = prefs.getInt("pref_gapless_threshold", -1);
    	if (gaplessThreshold < 0)
    		summary = "Off";
		else {
			double percent = gaplessThreshold / 327.68;
			if (percent > 10)
				percent = 10;
			summary = "Silence threshold: " + new DecimalFormat("##.##").format(percent)
					+ " %";
		}
    	return summary;
    }
    
    public final String mediaButtonSummary() {
    	String summary;
    	// Stored in milliseconds with a default of 500; zero means Off, and other values are shown
    	// in seconds, so 1500 reads "1.5 s".
    	int mediaButtonIgnoreTime = prefs.getInt("pref_media_button_ignore_time", 500);
    	if (mediaButtonIgnoreTime == 0)
    		summary = "Off (affects clicks outside of SelvaVex, like media" +
    				" buttons or the widget)";
    	else
    		summary = "Time threshold: " + new DecimalFormat("##.#").format
    			(mediaButtonIgnoreTime / 1E3) + " s (affects clicks outside of" +
    			" SelvaVex, like media buttons or the widget)";
    	return summary;
    }
    
    /**
     * Types 0 and 1 have fixed labels; any other type shows the custom pattern stored under
     * pref_track_format, or the default pattern when none is saved.
     */
    public final String trackFormatSummary() {
    	int trackFormatType = prefs.getInt("pref_track_format_type", 0);
    	if (trackFormatType == 0)
    		return "Default";
    	else if (trackFormatType == 1)
    		return "File name";
    	else
    		return prefs.getString("pref_track_format", "%title% (%artist%)");
    }
    
    @Override public final void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the views created afterwards use
        // it.
        boolean holoThemeOn = PreferenceManager.getDefaultSharedPreferences
        	(this).getBoolean("pref_theme_holo", true);
        if (holoThemeOn)
        	setTheme(R.style.Theme_Holo);
        else
        	setTheme(R.style.Theme_Flat);
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.preferences);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The cast relies on the XML declaring pref_reverb_on as a ReverbPreference.
        reverbPreference = (ReverbPreference) findPreference("pref_reverb_on");
        
        int[] frequencies = AudioSettings.FREQUENCIES;
        // This key comes from a string resource, so the listener compares against this captured
        // value rather than a literal.
        final String pref_replay_gain_key = MediaUtils.getString(this, R.string.pref_replay_gain);
        final Preference replayGain = findPreference(pref_replay_gain_key);
        final Preference balance = findPreference("pref_balance");
        final Preference speed = findPreference("pref_speed");
        final Preference pitch = findPreference("pref_pitch");
        final Preference tempo = findPreference("pref_tempo");
        final Preference gaplessThreshold = findPreference("pref_gapless_threshold");
        final Preference fadeOut = findPreference("pref_fade_out");
        final Preference fadeIn = findPreference("pref_fade_in");
        final Preference mediaButtonIgnoreTime = findPreference("pref_media_button_ignore_time");
        final Preference audioPriority = findPreference("pref_audio_priority");
        final Preference trackFormat = findPreference("pref_track_format_key");
        
        // On API 26 and above the pref_audio_focus_play entry is removed from its group; a failure
        // is logged and the rest of the screen still loads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			try {
				Preference pref_audio_focus_play = findPreference("pref_audio_focus_play");
				if (pref_audio_focus_play != null)
					((PreferenceGroup) findPreference("player_settings_key"))
						.removePreference(pref_audio_focus_play);
			} catch (Throwable t) {
				ErrorLog.log(t);
			}
        
        final CheckBoxPreference hideAdRemover = (CheckBoxPreference) findPreference("pref_hide_ad_remover");
        final PackageManager pm = getPackageManager();
        final ComponentName selvavexAds = new ComponentName
        	("com.armampnoads", "com.armampnoads.SelvaVexNoAds");
        // The hide checkbox is offered only when the other package is signed with the same
        // certificate as this one; if checkSignatures throws, that counts as no match.
        boolean signatureCheck;
		try {
			signatureCheck = pm.checkSignatures("com.armampnoads", "com.selvavex")
				== PackageManager.SIGNATURE_MATCH;
		} catch (Throwable t) {
			ErrorLog.log(t);
			signatureCheck = false;
		}
		try {
			// With a match, the checkbox shows whether that package's component is currently
			// disabled, so it reflects the real component state. Without a match the checkbox is
			// removed from its group.
			if (signatureCheck)
				hideAdRemover.setChecked(pm.getComponentEnabledSetting(selvavexAds) ==
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
			else
				((PreferenceGroup) findPreference("user_interface_key"))
					.removePreference(hideAdRemover);
		} catch (Throwable t) {
			ErrorLog.log(t);
		}

        // Phone-call pause is disabled while audio-focus pause is on; the listener applies the
        // same rule when that key changes.
        final Preference phoneCallPause = findPreference("pref_phone_call_pause");
        phoneCallPause.setEnabled(!prefs.getBoolean("pref_audio_focus_pause", false));
        reverbPreference.setSummary(prefs.getBoolean("pref_reverb_on", false)?
           "On" : "Off");
        replayGain.setSummary(AudioSettings.getReplayGainMode(this));
        // Only the sign of the balance matters here, so -5 and -1 both read "Left < Right".
        int balanceProgress = prefs.getInt("pref_balance", 0);
      	balance.setSummary(balanceProgress < 0? "Left < Right" : balanceProgress > 0?
      	   "Left > Right" : "Left = Right");
        // Speed and tempo count as On for any stored value other than 1.
        speed.setSummary((prefs.getFloat("pref_speed", 1) != 1? "On" : "Off") +
        	" (Takes effect after track restart)");
        pitch.setSummary(prefs.getFloat("pref_pitch", 1) != 1? "On" : "Off");
        tempo.setSummary((prefs.getFloat("pref_tempo", 1) == 1? "Off" : "On") +
        	" (Takes effect after track restart)");
        gaplessThreshold.setSummary(gaplessSummary());
        fadeOut.setSummary(fadeSummary("pref_fade_out"));
        fadeIn.setSummary(fadeSummary("pref_fade_in"));
        mediaButtonIgnoreTime.setSummary(mediaButtonSummary());
        audioPriority.setSummary(audioPrioritySummary());
        trackFormat.setSummary(trackFormatSummary());

        // Each branch repeats the initial summary logic for one key, so a change made in a dialog
        // or elsewhere in the app shows without reloading the screen. Keys not listed are ignored,
        // and both track format keys feed the same summary.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
               if ("pref_reverb_on".equals(key))
            	   reverbPreference.setSummary(sharedPreferences.getBoolean("pref_reverb_on", false)?
            		 "On" : "Off");
        	   else if (pref_replay_gain_key.equals(key))
        		   replayGain.setSummary(AudioSettings.getReplayGainMode(Preferences.this));
        	   else if ("pref_balance".equals(key))
        	   {
        		   int balanceProgress = prefs.getInt("pref_balance", 0);
           	       balance.setSummary(balanceProgress < 0? "Left < Right" :
           	    	   balanceProgress > 0? "Left > Right" : "Left = Right");
        	   }
        	   else if ("pref_speed".equals(key))
        		   speed.setSummary((sharedPreferences.getFloat("pref_speed", 1) == 1? "Off" : "On") +
        			   " (Takes effect after track restart)");
        	   else if ("pref_pitch".equals(key))
        		   pitch.setSummary(sharedPreferences.getFloat("pref_pitch", 1) == 1? "Off" : "On");
        	   else if ("pref_tempo".equals(key))
        		   tempo.setSummary((sharedPreferences.getFloat("pref_tempo", 1) == 1? "Off" : "On") +
        			   " (Takes effect after track restart)");
        	   else if ("pref_gapless_threshold".equals(key))
        		   gaplessThreshold.setSummary(gaplessSummary());
        	   else if ("pref_fade_out".equals(key))
        		   fadeOut.setSummary(fadeSummary("pref_fade_out"));
        	   else if ("pref_fade_in".equals(key))
        		   fadeIn.setSummary(fadeSummary("pref_fade_in"));
        	   else if ("pref_media_button_ignore_time".equals(key))
        		   mediaButtonIgnoreTime.setSummary(mediaButtonSummary());
        	   else if ("pref_audio_priority".equals(key))
            		   audioPriority.setSummary(audioPrioritySummary());
        	   else if ("pref_track_format".equals(key) ||
        			   "pref_track_format_type".equals(key))
        		   trackFormat.setSummary(trackFormatSummary());
        	   else if ("pref_audio_focus_pause".equals(key))
        		   phoneCallPause.setEnabled(!sharedPreferences.getBoolean(key, false));
        	   else if ("pref_hide_ad_remover".equals(key))
           		   try {
           			   // Enables or disables the other package's component to match the checkbox;
           			   // DONT_KILL_APP asks that the process not be killed on the state change.
           			   // Failures are only logged.
           			   boolean hide = sharedPreferences.getBoolean(key, false);
					   pm.setComponentEnabledSetting(selvavexAds, hide?
						   PackageManager.COMPONENT_ENABLED_STATE_DISABLED :
						   PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						   PackageManager.DONT_KILL_APP);
				} catch (Throwable t) {
					ErrorLog.log(t);
				}
            }
        };

        // From here until onDestroy, every write to the default preferences, including commits
        // from the dialog preferences, reaches prefListener.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        // Gives ReverbPreference the activity it needs for showDialog; its load and save buttons
        // depend on this being set.
        reverbPreference.preferences = this;
    }
    
    /**
     * Id 1 builds the save dialog and id 2 the load dialog, both listing the names stored under
     * "reverb" in the service's bookmark database. If the service is not running, or the id is
     * neither, an error dialog is returned.
     */
    @Override public final Dialog onCreateDialog(int id) {
    	ReverbPreference reverb = reverbPreference;
    	if (id == 1) { // Save Preset dialog.
    		PlayerService service = PlayerService.getInstance();
    		if (service != null) {
    			BookmarkDatabase database = service.bookmarkDb;
    			ArrayList<String> names;
    			// Names are read while holding the database's lock, so the read does not overlap
    			// other code that takes the same lock.
    			synchronized (database.lock) {
    				names = database.getNames("reverb");
    			}
    			String[] presets = names.toArray(new String[0]);
    			return new SaveDialog(reverb.context, presets, new ReverbSaver(reverb, database),
    				new ReverbDeleter(database), false, reverb.preferences, id).createDialog();
    		}
    	} else if (id == 2) { // Load Preset dialog.
    		PlayerService service = PlayerService.getInstance();
    		if (service != null) {
    			BookmarkDatabase database = service.bookmarkDb;
    			ArrayList<String> names;
    			synchronized (database.lock) {
    				names = database.getNames("reverb");
    			}
    			String[] presets = names.toArray(new String[0]);
    			// With no saved presets, the list shows a single placeholder entry. itemsClickable is
    			// then false so that entry is not treated as a preset.
    			LoadSaveDialog loadDialog = new LoadSaveDialog(reverb.context,
    				presets.length > 0 ? presets : new String[] {"No presets saved"},
    				new ReverbLoader(reverb, database), new ReverbDeleteTask(database),
    				presets.length > 0, reverb.preferences, id);
    			loadDialog.itemsClickable = presets.length > 0;
    			return loadDialog.create();
    		}
    	}
    	return new DialogBuilder(new DialogContent(0), android.R.layout.simple_list_item_1,
    		"Error. Service not started.", reverb.preferences, id).build();
    }

    @Override public final void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroy();
    }

}
