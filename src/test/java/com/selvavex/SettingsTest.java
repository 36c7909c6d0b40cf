/*
 * Opens the Preferences screen from the main screen's menu through AppHost, taps preference rows
 * to open their dialogs, sets the dialog widgets and presses OK, then checks stored preferences,
 * summaries, the theme, and fields of the live AudioPlayer, PlayerService, AudioSettings and
 * databases. The helpers build on each other: click finds a row and returns its dialog, ok
 * confirms it and runs the looper, type and seek set inputs, and row and findList locate entries
 * in the load and save dialogs. tearDown clears every preference and resets the static
 * AudioSettings timeouts, since both outlive a single test.
 */
package com.selvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.player.AudioPlayer;
import app.player.AudioSettings;
import app.player.BookmarkDatabase;
import app.player.MetadataDatabase;
import app.player.EqualizerBand;
import app.player.GainProcessor;
import app.player.PlaybackRate;
import app.player.PlaybackSpeed;
import app.player.ReverbEffect;
import app.player.SpeedOption;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The application's default preferences, the same store the screens and the service read.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@After
	public void tearDown() {
		prefs.edit().clear().commit();
		// Static timeouts outlive the test, so they are reset under their lock to 30 s each.
		synchronized (AudioSettings.lock) {
			AudioSettings.connectTimeoutSec = 30;
			AudioSettings.readTimeoutSec = 30;
		}
	}

	/** Opens the Preferences screen from the main screen's Settings menu item. */
	static Preferences openSettings(AppHost host) {
		shadowOf(host.activity).clickMenuItem(R.id.settings);
		Intent intent;
		// Skips started intents without a component until it reaches the explicit Preferences
		// intent.
		do {
			intent = shadowOf(host.activity).getNextStartedActivity();
		} while (intent != null && intent.getComponent() == null);
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its preference list
		// exists.
		return Robolectric.buildActivity(Preferences.class, intent).setup().get();
	}

	/** Clicks the preference's row, as a touch on the list does, and returns its dialog. */
	/** Taps the preference with this key on the settings screen; its dialog shows. */
	static AlertDialog click(AppHost host, Preferences screen, String key) {
		PreferenceScreen root = screen.getPreferenceScreen();
		Preference pref = screen.findPreference(key);
		// Finds the preference's position in the root adapter and sends a list click there, as a
		// touch would.
		for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
			if (root.getRootAdapter().getItem(i) == pref) {
				root.onItemClick(screen.getListView(), null, i, 0);
			}
		}
		// Lets the dialog's show run before it is read.
		host.run(20);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(key, dialog.isShowing());
		return dialog;
	}

	private static void ok(AppHost host, Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the looper so what the button posts is applied before the caller checks it.
		host.run(20);
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static void seek(Dialog dialog, int id, int progress) {
		((SeekBar) dialog.findViewById(id)).setProgress(progress);
	}

	@Test
	public void settingsScreenShowsTheReadersDefaultsKeepsSummariesInStepAndAppliesTheTheme() {
		AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
		try {
			Preferences screen = openSettings(host);
			// A few of the check boxes, with the default their reader uses.
			Object[][] boxes = {{"pref_theme_holo", true}, {"pref_phone_call_pause", true}, {"pref_gapless_mp3", true},
				{"pref_internal_browser", true}, {"pref_crossfeed", false}, {"pref_headphones_pause", false},
				{"pref_remember_most_played", true}, {"pref_play_on_touch", false}};
			for (Object[] box : boxes) {
				// The key is the failure message, naming the box whose default differs.
				assertEquals((String) box[0], box[1], ((CheckBoxPreference) screen.findPreference((String) box[0])).isChecked());
			}
			assertEquals("Off", screen.findPreference("pref_replay_gain").getSummary());
			assertEquals("Left = Right", screen.findPreference("pref_balance").getSummary());
			assertEquals("Default", screen.findPreference("pref_track_format_key").getSummary());
			// The companion's signature does not match here: no ad-remover toggle.
			assertNull(screen.findPreference("pref_hide_ad_remover"));
			// The holo theme applies because pref_theme_holo defaults to true.
			assertEquals(R.style.Theme_Holo, (int) shadowOf(screen).callGetThemeResId());

			// A balance of 300 reads as "Left > Right"; turning on audio-focus pause disables the
			// phone-call pause box.
			prefs.edit().putInt("pref_balance", 300).putBoolean("pref_audio_focus_pause", true).commit();
			assertEquals("Left > Right", screen.findPreference("pref_balance").getSummary());
			assertFalse(screen.findPreference("pref_phone_call_pause").isEnabled());

			// The theme box: screens opened afterwards take the flat theme.
			((CheckBoxPreference) screen.findPreference("pref_theme_holo")).setChecked(false);
			// Only screens opened after the change take the flat theme, so a new one is opened
			// here.
			assertEquals(R.style.Theme_Flat, (int) shadowOf(openSettings(host)).callGetThemeResId());
			host.activity.showEqualizer(null);
			Intent eq = shadowOf(host.activity).getNextStartedActivity();
			assertEquals(R.style.Theme_Flat, (int) shadowOf(Robolectric.buildActivity(Equalizer.class, eq).setup().get()).callGetThemeResId());
		} finally {
			host.close();
		}
	}

	@Test
	public void effectDialogsReachTheAudioPlayer() {
		AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
		try {
			AudioPlayer player = host.activity.playerService.player;
			Preferences screen = openSettings(host);

			// Replay gain: a track's album gain applies once the mode is "Album gain".
			player.preAmp.albumGain = -3f;
			AlertDialog dialog = click(host, screen, "pref_replay_gain");
			// List position 2 is "Album gain", as the summary checked below confirms.
			dialog.getListView().performItemClick(null, 2, 2);
			host.run(20);
			assertEquals(-3f, player.preAmp.replayGain, 0f);
			assertEquals("Album gain", screen.findPreference("pref_replay_gain").getSummary());

			dialog = click(host, screen, "pref_balance");
			seek(dialog, R.id.balance_seek_bar, 1500);
			ok(host, dialog);
			// Bar progress 1500 gives balance -500, which reads as "Left < Right".
			assertEquals(-500, player.balance);
			assertEquals("Left < Right", screen.findPreference("pref_balance").getSummary());

			dialog = click(host, screen, "pref_speed");
			type(dialog, R.id.speed_percent_edit, "50");
			ok(host, dialog);
			// Typing 50 percent gives a speed of 1.5.
			assertEquals(1.5f, ((SpeedOption) player.effectsByKey.get("pref_speed")).speed, 0.001f);

			dialog = click(host, screen, "pref_pitch");
			type(dialog, R.id.pitch_semitone_edit, "12");
			ok(host, dialog);
			// Typing 12 semitones gives a ratio of 0.5.
			assertEquals(0.5f, ((PlaybackRate) player.effectsByKey.get("pref_pitch")).ratio, 0.001f);
			assertEquals("On", screen.findPreference("pref_pitch").getSummary());

			dialog = click(host, screen, "pref_tempo");
			type(dialog, R.id.tempo_percent_edit, "-50");
			((CheckBox) dialog.findViewById(R.id.tempo_quick)).setChecked(false);
			ok(host, dialog);
			PlaybackSpeed tempo = (PlaybackSpeed) player.effectsByKey.get("pref_tempo");
			// Typing -50 percent gives a tempo of 0.5.
			assertEquals(0.5f, tempo.speed, 0.001f);
			assertFalse(tempo.quick);

			dialog = click(host, screen, "pref_reverb_on");
			((CompoundButton) dialog.findViewById(R.id.reverb_toggle)).setChecked(true);
			seek(dialog, R.id.reverb_reverberance, 700);
			seek(dialog, R.id.reverb_hf_damping, 250);
			seek(dialog, R.id.reverb_room_scale, 800);
			seek(dialog, R.id.reverb_pre_delay, 40);
			seek(dialog, R.id.reverb_wet_gain, 1300);
			ok(host, dialog);
			ReverbEffect reverb = (ReverbEffect) player.effectsByKey.get("pref_reverb_on");
			assertTrue(reverb.enabled);
			// Progress 700, 250, 800 and 40 arrive as 70, 25, 80 and 40; wet gain 1300 becomes
			// 3.0, as 500 becomes -5.0 in the preset test.
			assertEquals("70.0 25.0 80.0 40.0 3.0", reverb.reverberance + " " + reverb.hfDamping + " " + reverb.roomScale + " " + reverb.preDelay + " " + reverb.wetGain);
			assertEquals("On", screen.findPreference("pref_reverb_on").getSummary());

			dialog = click(host, screen, "pref_audio_priority");
			seek(dialog, R.id.priority_seek_bar, 9);
			ok(host, dialog);
			// Bar progress 9 is stored as priority 10.
			assertEquals(Integer.valueOf(10), player.audioPriority);
		} finally {
			host.close();
		}
	}

	@Test
	public void playbackAndServiceDialogsStoreWhatTheirReadersUse() throws Exception {
		AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
		try {
			PlayerService service = host.activity.playerService;
			Preferences screen = openSettings(host);
			// Each row holds the key, the bar id, the progress set and the value stored; for
			// example 101 is stored as 100, 19 as 20 and 4 as 2000.
			Object[][] bars = {{"pref_fade_out", R.id.fadeout_seek_bar, 5, 5}, {"pref_fade_in", R.id.fadein_seek_bar, 2, 2},
				{"pref_gapless_threshold", R.id.gapless_seek_bar, 101, 100}, {"pref_buffer_size", R.id.buffer_size_seek_bar, 19, 20},
				{"pref_media_button_ignore_time", R.id.media_button_ignore_seek_bar, 4, 2000}};
			for (Object[] bar : bars) {
				String key = (String) bar[0];
				CharSequence before = screen.findPreference(key).getSummary();
				AlertDialog dialog = click(host, screen, key);
				seek(dialog, (Integer) bar[1], (Integer) bar[2]);
				ok(host, dialog);
				assertEquals(key, bar[3], prefs.getInt(key, -99));
				// Keys with no summary before skip the summary check.
				if (before != null) {
					assertFalse(key, before.equals(screen.findPreference(key).getSummary()));
				}
			}
			// Media intents closer than the 2 s now set are ignored.
			service.handleMediaIntent(new Intent("com.selvavex.PAUSE"));
			long first = service.lastMediaButtonTime;
			host.run(700);
			// Comes 700 ms after the first, inside the 2 s window, so the time of the last
			// accepted intent is unchanged.
			service.handleMediaIntent(new Intent("com.selvavex.PAUSE"));
			assertEquals(first, service.lastMediaButtonTime);

			AlertDialog dialog = click(host, screen, "pref_fade_in");
			((CheckBox) dialog.findViewById(R.id.fadein_disable_start)).setChecked(false);
			ok(host, dialog);
			assertFalse(prefs.getBoolean("pref_fadein_disable_start", true));

			dialog = click(host, screen, "pref_power_management");
			((RadioGroup) dialog.findViewById(R.id.local_playlist_group)).check(R.id.local_playlist_dimmer_screen);
			((RadioGroup) dialog.findViewById(R.id.remote_playlist_group)).check(R.id.remote_playlist_cpu_off);
			ok(host, dialog);
			// The dimmer-screen choice stores the dim wake lock; the CPU-off choice stores no
			// flags.
			assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, service.localWakeLockFlags);
			assertEquals(0, service.remoteWakeLockFlags);

			dialog = click(host, screen, "pref_network_timeouts");
			type(dialog, R.id.network_connect_timeout, "7");
			type(dialog, R.id.network_read_timeout, "9");
			ok(host, dialog);
			// Seconds typed become milliseconds: 7 gives 7000.
			assertEquals(7000, AudioSettings.getConnectTimeout());
			assertEquals(9000, AudioSettings.getReadTimeout());
			dialog = click(host, screen, "pref_network_timeouts");
			type(dialog, R.id.network_read_timeout, "x");
			ok(host, dialog);
			// A non-numeric entry leaves the earlier timeout in place.
			assertEquals(9000, AudioSettings.getReadTimeout());
		} finally {
			host.close();
		}
	}

	@Test
	public void trackDisplayFormatChangesThePlaylistRows() throws Exception {
		File wav = LastFmTest.taggedWav(new File(folder.getRoot(), "song.wav"), "Some Artist", "Some Song");
		// Opening the file with VIEW puts it in the playlist and shows its tag title.
		AppHost host = new AppHost(new Intent(Intent.ACTION_VIEW, Uri.fromFile(wav)));
		try {
			assertTrue(host.waitFor(() -> host.screen().contains("Some Song"), 5000));
			Preferences screen = openSettings(host);
			AlertDialog dialog = click(host, screen, "pref_track_format_key");
			((RadioGroup) dialog.findViewById(R.id.track_display_group)).check(R.id.track_display_name);
			ok(host, dialog);
			// The name display shows the file name "song" instead of the tag title.
			assertTrue(host.screen(), host.waitFor(() -> host.screen().contains("song") && !host.screen().contains("Some Song"), 3000));

			dialog = click(host, screen, "pref_track_format_key");
			((RadioGroup) dialog.findViewById(R.id.track_display_group)).check(R.id.track_display_tags);
			type(dialog, R.id.track_display_format, "%artist% / %title%");
			ok(host, dialog);
			assertTrue(host.screen(), host.waitFor(() -> host.screen().contains("Some Artist / Some Song"), 3000));
			assertEquals("%artist% / %title%", screen.findPreference("pref_track_format_key").getSummary());
		} finally {
			host.close();
		}
	}

	@Test
	public void clearDatabaseEmptiesTheMostPlayedListAndTheTagCache() throws Exception {
		File wav = LastFmTest.taggedWav(new File(folder.getRoot(), "song.wav"), "Some Artist", "Some Song");
		AppHost host = new AppHost(new Intent(Intent.ACTION_VIEW, Uri.fromFile(wav)));
		try {
			BookmarkDatabase db = host.activity.playerService.bookmarkDb;
			// Playing the opened file adds its row to favorites; the wait is long enough for
			// playback to count it.
			assertTrue(host.waitFor(() -> count(db, "favorites") == 1, 8000));
			MetadataDatabase tags = host.activity.playerService.metadataDatabase;
			String path = wav.getCanonicalPath();
			// The tags are cached under the canonical path and file length.
			assertNotNull(tags.loadMetadata(path, wav.length()));
			tags.closeAll();
			Preferences screen = openSettings(host);
			AlertDialog dialog = click(host, screen, "pref_clear_database");
			((CheckBox) dialog.findViewById(R.id.remove_metadata)).setChecked(true);
			((CheckBox) dialog.findViewById(R.id.remove_most_played)).setChecked(true);
			ok(host, dialog);
			assertTrue(host.waitFor(() -> count(db, "favorites") == 0, 3000));
			// After clearing, the same lookup finds nothing.
			assertNull(tags.loadMetadata(path, wav.length()));
		} finally {
			host.close();
		}
	}

	/** An equalizer band's frequency, width and gain. */
	private static String band(Object effect) {
		EqualizerBand band = (EqualizerBand) effect;
		return band.frequency + " " + band.width + " " + band.gain;
	}

	private static long count(BookmarkDatabase db, String table) {
		synchronized (db.lock) {
			SQLiteDatabase sqlite = db.getReadableDatabase();
			try {
				// Counts every row of the table.
				return DatabaseUtils.queryNumEntries(sqlite, table);
			} finally {
				sqlite.close();
			}
		}
	}

	/** The row of a load/save dialog's list showing this name, laid out as on screen. */
	private static View row(AppHost host, Dialog dialog, String name) {
		// Runs the looper so the dialog's list lays out its rows before they are searched.
		host.run(20);
		ListView list = findList((ViewGroup) dialog.getWindow().getDecorView());
		// Only rows that are laid out as child views are searched.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.load_save_text);
			if (text != null && name.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * Depth-first search returning the first visible ListView, or null when there is none.
	 */
	private static ListView findList(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ListView && child.getVisibility() == View.VISIBLE) {
				return (ListView) child;
			}
			if (child instanceof ViewGroup) {
				ListView list = findList((ViewGroup) child);
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	private static void saveAs(AppHost host, Dialog dialog, String name) {
		type(dialog, R.id.save_dialog_edit, name);
		ok(host, dialog);
	}

	@Test
	public void reverbPresetsAreSavedLoadedAndDeletedFromTheReverbDialog() {
		AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
		try {
			BookmarkDatabase db = host.activity.playerService.bookmarkDb;
			Preferences screen = openSettings(host);
			AlertDialog reverb = click(host, screen, "pref_reverb_on");
			seek(reverb, R.id.reverb_reverberance, 900);
			seek(reverb, R.id.reverb_wet_gain, 500);
			reverb.findViewById(R.id.reverb_save).performClick();
			saveAs(host, ShadowDialog.getLatestDialog(), "Hall");
			// Saving adds one row to the reverb table.
			assertEquals(1, count(db, "reverb"));

			seek(reverb, R.id.reverb_reverberance, 100);
			seek(reverb, R.id.reverb_wet_gain, 1000);
			reverb.findViewById(R.id.reverb_load).performClick();
			Dialog load = ShadowDialog.getLatestDialog();
			// Tapping the row's text loads the preset into the still-open reverb dialog.
			row(host, load, "Hall").findViewById(R.id.load_save_text).performClick();
			host.run(20);
			assertEquals(900, ((SeekBar) reverb.findViewById(R.id.reverb_reverberance)).getProgress());
			assertEquals(500, ((SeekBar) reverb.findViewById(R.id.reverb_wet_gain)).getProgress());
			ok(host, reverb);
			ReverbEffect effect = (ReverbEffect) host.activity.playerService.player.effectsByKey.get("pref_reverb_on");
			assertEquals(90f, effect.reverberance, 0f);
			// Progress 900 gives reverberance 90 and wet gain 500 gives -5.
			assertEquals(-5f, effect.wetGain, 0f);

			reverb = click(host, screen, "pref_reverb_on");
			reverb.findViewById(R.id.reverb_load).performClick();
			load = ShadowDialog.getLatestDialog();
			// The delete button asks for confirmation; the following positive click confirms it.
			row(host, load, "Hall").findViewById(R.id.load_save_delete_button).performClick();
			host.run(20);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The deletion is polled for because it completes after the dialog closes.
			assertTrue(host.waitFor(() -> count(db, "reverb") == 0, 2000));
		} finally {
			host.close();
		}
	}

	@Test
	public void equalizerLeftAtOnceKeepsTheLastGain() {
		ActivityController<Equalizer> controller = Robolectric.buildActivity(Equalizer.class).setup();
		SeekBar bar = (SeekBar) controller.get().findViewById(controller.get().seekBarIds[3]);
		// Two moves in quick succession; only the last one matters.
		bar.setProgress(2600);
		bar.setProgress(2700);
		controller.pause().stop().destroy();
		// Leaving right away still stores the last gain: progress 2700 gives 7 dB, the same scale
		// where 2600 gives 6 and 2000 gives 0.
		assertEquals(7f, prefs.getFloat(AudioSettings.gainKey(3), 0f), 0f);
	}

	@Test
	public void equalizerViewMeasuresWithoutBandsAndPlacesTheEndLabelsAfterASingleBand() {
		Context c = RuntimeEnvironment.getApplication();
		// Built with no attributes and no bands.
		EqualizerView view = new EqualizerView(c, null);
		view.setViews(new SeekBar(c), new TextView(c), new SeekBar(c), new TextView(c), new TextView(c), new TextView(c), new TextView(c), new TextView(c));
		view.topRightLabel.setText("+20 dB");
		int spec = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
		// Measuring with no bands must not fail.
		view.measure(spec, spec);
		EqualizerView.EqualizerBand band = new EqualizerView.EqualizerBand(new SeekBar(c), new TextView(c), new ImageButton(c));
		view.bands.add(band);
		view.addView(band.seekBar);
		view.addView(band.label);
		view.addView(band.settingsButton);
		// Remeasured and laid out after one band has been added.
		view.measure(spec, spec);
		view.layout(0, 0, 2000, 2000);
		// The top-right end label starts at or right of the single band's bar.
		assertTrue(view.topRightLabel.getLeft() >= band.seekBar.getRight());
	}

	@Test
	public void equalizerScreenReachesThePlayerAndKeepsPresets() {
		AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
		try {
			AudioPlayer player = host.activity.playerService.player;
			BookmarkDatabase db = host.activity.playerService.bookmarkDb;
			host.activity.showEqualizer(null);
			Intent intent;
			// Skips started intents without a component until the equalizer's explicit intent.
			do {
				intent = shadowOf(host.activity).getNextStartedActivity();
			} while (intent.getComponent() == null);
			Equalizer eq = Robolectric.buildActivity(Equalizer.class, intent).setup().get();

			// Off and on again.
			eq.findViewById(R.id.eq_toggle).performClick();
			assertFalse(prefs.getBoolean("pref_equalizer_on", true));
			// The post-amp gain stage at effects[11] is disabled along with the equalizer.
			assertFalse(((GainProcessor) player.effects[11]).enabled);
			eq.findViewById(R.id.eq_toggle).performClick();
			assertTrue(prefs.getBoolean("pref_equalizer_on", false));

			// Each band's bar, the pre-amp and the post-amp bars can be scrolled into the window.
			EqualizerView view = eq.equalizerView;
			for (EqualizerView.EqualizerBand band : view.bands) {
				// Every bar can be scrolled into the window, so none is out of reach on screen.
				assertTrue(ScreenUi.reachable(band.seekBar));
			}
			assertTrue(ScreenUi.reachable(view.preampSeekBar) && ScreenUi.reachable(view.postampSeekBar));

			// A band's bar, the pre-amp and the post-amp bars.
			((SeekBar) eq.findViewById(eq.seekBarIds[3])).setProgress(2600);
			((SeekBar) eq.findViewById(eq.preampId)).setProgress(1500);
			((SeekBar) eq.findViewById(eq.postampId)).setProgress(2250);
			// Band progress 2600 gives 6 dB, pre-amp 1500 gives -5 dB and post-amp 2250 gives 2.5
			// dB, all as (progress - 2000) / 100.
			assertTrue(host.waitFor(() -> ((EqualizerBand) player.effects[3]).gain == 6f
				&& ((GainProcessor) player.effects[10]).gain == -5f && ((GainProcessor) player.effects[11]).gain == 2.5f, 3000));

			// The band's settings dialog.
			view.bands.get(5).settingsButton.performClick();
			host.run(20);
			AlertDialog band = (AlertDialog) ShadowDialog.getLatestDialog();
			type(band, R.id.equalizer_settings_freq, "1500");
			type(band, R.id.equalizer_settings_width, "300");
			type(band, R.id.equalizer_settings_gain, "-4.5");
			ok(host, band);
			// The band picks up the typed frequency, width and gain.
			assertTrue(host.waitFor(() -> band(player.effects[5]).equals("1500 300 -4.5"), 3000));

			// Saved as a preset, changed, then loaded back.
			eq.savePreset(null);
			saveAs(host, ShadowDialog.getLatestDialog(), "Mine");
			assertEquals(1, count(db, "equalizer"));
			((SeekBar) eq.findViewById(eq.seekBarIds[3])).setProgress(2000);
			// Progress 2000 is the 0 dB middle of the bar.
			assertTrue(host.waitFor(() -> ((EqualizerBand) player.effects[3]).gain == 0f, 3000));
			eq.loadPreset(null);
			Dialog load = ShadowDialog.getLatestDialog();
			row(host, load, "Mine").findViewById(R.id.load_save_text).performClick();
			assertTrue(host.waitFor(() -> ((EqualizerBand) player.effects[3]).gain == 6f, 3000));
			assertEquals(2600, ((SeekBar) eq.findViewById(eq.seekBarIds[3])).getProgress());
			// Loading also restores the band settings saved with the preset, not just the gains.
			assertEquals(1500, ((EqualizerBand) player.effects[5]).frequency);

			eq.loadPreset(null);
			load = ShadowDialog.getLatestDialog();
			row(host, load, "Mine").findViewById(R.id.load_save_delete_button).performClick();
			host.run(20);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The preset row is gone after the delete is confirmed.
			assertTrue(host.waitFor(() -> count(db, "equalizer") == 0, 2000));
		} finally {
			host.close();
		}
	}
}
