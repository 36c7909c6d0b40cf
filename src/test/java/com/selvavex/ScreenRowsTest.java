/*
 * Robolectric tests that drive the playlist screen as a user would, through the ScreenUi helpers.
 * Each test starts an AppHost, usually loaded with short generated WAV files. It then taps,
 * long-presses, drags, clicks buttons, answers dialogs or sends VIEW intents, and checks the
 * adapter, the player service, the preferences and the views. Every host is closed in a finally
 * block so the next host starts fresh. Preferences are not cleared between hosts inside one test,
 * and the permission and VIEW-intent tests rely on that.
 */
package com.selvavex;

import static com.selvavex.ScreenUi.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The playlist screen's rows, buttons, preferences, permission questions and VIEW intents (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class ScreenRowsTest {
	/**
	 * Gives each test its own directory for the WAV files, which is removed once the test ends.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File wav(String name) throws Exception {
		// Same arguments that ScreenUi.tagged uses for its 1 s file, so every row gets a positive
		// length and ScreenUi.loaded can succeed.
		return Wav.write(new File(folder.getRoot(), name), 8000, 1, 1.0);
	}

	/** A long press on the first row, then a finger moved over the middle of each row, then lifted. */
	private static void drag(AppHost host, int... rows) {
		ListView list = host.activity.playlistView;
		// The long press starts the drag on the first row given; the moves that follow carry the
		// dragged rows.
		list.getChildAt(rows[0]).performLongClick();
		float y = 0;
		for (int row : rows) {
			// Centre of the row, e.g. top 100 and height 60 give 130; y is kept after the loop so
			// the lift happens where the last move ended.
			y = list.getChildAt(row).getTop() + list.getChildAt(row).getHeight() / 2f;
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
			// Runs the host between moves so each move is handled before the next arrives.
			host.run(20);
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
		// Lets the drop and the reorder that follows settle before the caller checks the rows.
		host.run(50);
	}

	@Test
	public void tapSelectsAndLongPressDragsTheSelectionOrPlaysTheRow() throws Exception {
		AppHost host = start(wav("a.wav"), wav("b.wav"), wav("c.wav"), wav("d.wav"), wav("e.wav"));
		try {
			// Row 0 is tapped twice, so it ends unselected, while rows 1 and 3 stay selected; the
			// ready flag shows the selection.
			tap(host, 1, 3, 0, 0);
			assertEquals("[false, true, false, true]", asList(0, 1, 2, 3).stream().map(i -> host.activity.playlistAdapter.getItem(i).ready).toList().toString());
			assertSame(host.activity.selectedBackground, host.activity.playlistView.getChildAt(1).getBackground());
			// Dragging selected row 1 down one place moves both selected rows (b and d) down one:
			// a b c d e becomes a c b e d.
			drag(host, 1, 2);
			assertEquals(asList("a.wav", "c.wav", "b.wav", "e.wav", "d.wav"), rows(host));
			// Tapping unselects b at row 2 and selects e at row 3, so e and d are the selection
			// for the next drag.
			tap(host, 2, 3);
			// Dragging from d's row up to the top carries e and d to the first two places, ahead
			// of a, c and b.
			drag(host, 4, 3, 0);
			assertEquals(asList("e.wav", "d.wav", "a.wav", "c.wav", "b.wav"), rows(host));
			// A long press with no move plays that row: adapter and service both move to index 3,
			// and the row is not selected.
			host.activity.playlistView.getChildAt(3).performLongClick();
			assertTrue(host.waitFor(() -> host.activity.playlistAdapter.currentIndex == 3, 3000));
			assertEquals(3, host.activity.playerService.currentIndex);
			assertFalse(host.activity.playlistAdapter.getItem(3).ready);
		} finally {
			host.close();
		}
	}

	/** Clicks the shown button that reads label. */
	@Test
	public void buttonsSetTheTimerSeekOpenTheEqualizerHideButtonsAndCycleModes() throws Exception {
		// The default screen turned sideways, where the side column of buttons is taller than its room.
		String qualifiers = RuntimeEnvironment.getQualifiers();
		// Adds the landscape qualifier to the current ones; the saved qualifiers are restored in
		// the finally block so later tests run with the default screen again.
		RuntimeEnvironment.setQualifiers("+land");
		// Written 30 s long so a seek to 20 lands inside the track.
		AppHost host = start(Wav.write(new File(folder.getRoot(), "long.wav"), 8000, 1, 30.0));
		try {
			click(host, "Timer");
			// 0 hours and 5 minutes give 5 × 60 × 1000 = 300000 ms on the service's sleep timer.
			text(R.id.timer_hours, "0");
			text(R.id.timer_minutes, "5");
			ok(host);
			assertEquals(300000, host.activity.playerService.sleepTimer.durationMillis);
			// The timer length is applied to the service without being stored as a preference.
			assertFalse(prefs().contains("pref_timer_minutes"));
			click(host, "Go to");
			// A non-number is refused with a toast; the next lines type again into the latest
			// dialog's field.
			text(R.id.seek_seconds, "x");
			ok(host);
			assertEquals("Invalid number", toast());
			text(R.id.seek_seconds, "20");
			ok(host);
			assertTrue(host.waitFor(() -> host.activity.seekBar.getProgress() >= 20, 3000));
			click(host, "EQ");
			// The equalizer launch is read from the shadow's record of started activities and is
			// never actually started.
			assertEquals(Equalizer.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
			ViewGroup side = (ViewGroup) host.activity.mainButtons;
			// Each side button must be scrollable into the window, which is the point of turning
			// the screen sideways.
			for (int i = 0; i < side.getChildCount(); i++) {
				assertTrue(i + "", reachable(side.getChildAt(i)));
			}
			// Buttons toggles the side column between a width of 1 and WRAP_CONTENT.
			click(host, "Buttons");
			assertEquals(1, host.activity.mainButtons.getLayoutParams().width);
			click(host, "Buttons");
			assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, host.activity.mainButtons.getLayoutParams().width);
			StringBuilder labels = new StringBuilder();
			// Each label is the one the button shows at that moment. Repeat cycles OFF, ALL, 1 and
			// back to OFF. Turning shuffle on sets repeat OFF, and turning repeat on again sets
			// shuffle back OFF.
			for (String label : new String[] {"Repeat OFF", "Repeat ALL", "Repeat 1", "Shuffle OFF", "Repeat OFF"}) {
				click(host, label);
				labels.append(host.activity.shuffleButton.getText()).append('/').append(host.activity.repeatButton.getText()).append(' ');
			}
			assertEquals("Shuffle OFF/Repeat ALL Shuffle OFF/Repeat 1 Shuffle OFF/Repeat OFF Shuffle ON/Repeat OFF Shuffle OFF/Repeat ALL ", labels.toString());
			// Each default is the opposite of the expected value, so a missing key fails the
			// assert.
			assertEquals("{pref_repeat=true, pref_repeat_type=0, pref_shuffle=false}", "{pref_repeat=" + prefs().getBoolean("pref_repeat", false)
					+ ", pref_repeat_type=" + prefs().getInt("pref_repeat_type", -1) + ", pref_shuffle=" + prefs().getBoolean("pref_shuffle", true) + "}");
		} finally {
			host.close();
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
	}

	@Test
	public void preferencesAreAppliedOnResume() throws Exception {
		AppHost host = start(wav("a.wav"), wav("b.wav"));
		try {
			// Fast scroll is read from the ListView's private field through reflection.
			assertFalse(ReflectionHelpers.<Boolean>getField(host.activity.playlistView, "mFastScrollEnabled"));
			// commit writes synchronously, so the values are in place before the resume reads
			// them.
			prefs().edit().putBoolean("pref_scroll_thumb", true).putBoolean("pref_bottom_controls", true).putBoolean("pref_play_on_touch", true)
					.putBoolean("pref_lockscreen_show_main_window", true).putBoolean("pref_playlist_multiline", true).commit();
			// Pausing and resuming makes the activity read the preferences again.
			host.controller.pause().resume();
			host.run(100);
			assertTrue(ReflectionHelpers.<Boolean>getField(host.activity.playlistView, "mFastScrollEnabled"));
			assertEquals(View.GONE, host.activity.playlistButtonsUp.getVisibility());
			assertEquals(View.VISIBLE, host.activity.playlistButtonsDown.getVisibility());
			assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
			assertFalse(((TextView) host.activity.playlistView.getChildAt(0).findViewById(R.id.playlist_row_text)).isSingleLine());
			// With play-on-touch on, a tap plays the row instead of selecting it, and a long press
			// selects a row instead.
			tap(host, 1);
			assertTrue(host.waitFor(() -> host.activity.playlistAdapter.currentIndex == 1, 3000));
			assertFalse(host.activity.playlistAdapter.getItem(1).ready);
			host.activity.playlistView.getChildAt(0).performLongClick();
			assertTrue(host.activity.playlistAdapter.getItem(0).ready);
		} finally {
			host.close();
		}
	}

	private static String asked(AppHost host) {
		// Permissions of the most recent request as a list string, so the asserts can compare the
		// whole request.
		return asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions).toString();
	}

	@Test
	public void asksForPermissionsAndRemembersRefusals() throws Exception {
		AppHost first = start();
		AlertDialog question = dialog();
		try {
			// A first start asks for audio and notifications together.
			assertEquals(asList(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS).toString(), asked(first));
			// Refusing both makes the activity ask whether to stop music after a phone call.
			first.activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
					new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
			assertEquals("Do you want to stop music after a phone call ?", ((TextView) question.findViewById(android.R.id.text1)).getText().toString());
			button(first, question, DialogInterface.BUTTON_NEGATIVE);
			assertTrue(prefs().getBoolean("pref_read_phone_state_denied", false));
		} finally {
			first.close();
		}
		// With the refusal remembered, a new start asks only for audio and shows no new dialog, so
		// the latest dialog is still the first one.
		AppHost second = start();
		try {
			assertEquals(asList(Manifest.permission.READ_MEDIA_AUDIO).toString(), asked(second));
			assertSame(question, dialog());
		} finally {
			second.close();
		}
		// Forgetting the refusal brings the question back, and OK leads to a system request for
		// the phone state.
		prefs().edit().remove("pref_read_phone_state_denied").commit();
		AppHost third = start();
		try {
			assertNotSame(question, dialog());
			ok(third);
			assertEquals(asList(Manifest.permission.READ_PHONE_STATE).toString(), asked(third));
			assertFalse(prefs().getBoolean("pref_read_phone_state_denied", false));
			// Refusing that system request also records the refusal.
			third.activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_DENIED});
			assertTrue(prefs().getBoolean("pref_read_phone_state_denied", false));
		} finally {
			third.close();
		}
	}

	@Test
	public void viewIntentReplacesOrAppendsAndIsNotReplayedOnRestoreOrFromHistory() throws Exception {
		File a = wav("a.wav"), b = wav("b.wav"), c = wav("c.wav");
		AppHost host = start(a);
		try {
			// By default an opened file replaces the playlist, leaving one row, b.
			host.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(b)));
			assertTrue(host.waitFor(() -> loaded(host, 1) && rows(host).get(0).equals("b.wav"), 5000));
			// With replacing turned off, the next opened file is appended instead.
			prefs().edit().putBoolean("pref_playlist_replace_ext", false).commit();
			host.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(c)));
			assertTrue(host.waitFor(() -> loaded(host, 2), 5000));
			assertEquals(asList("b.wav", "c.wav"), rows(host));
		} finally {
			host.close();
		}
		AppHost launched = new AppHost(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));
		try {
			assertTrue(launched.waitFor(() -> launched.screen().contains("a | "), 5000));
			launched.run(300);
			int count = launched.activity.playlistAdapter.getCount();
			// Recreating the activity must not replay the launch intent, so the row count stays
			// the same.
			SelvaVex again = launched.controller.recreate().get();
			launched.run(1000);
			assertEquals(count, again.playlistAdapter.getCount());
		} finally {
			launched.close();
		}
		// An intent marked as launched from history is ignored: the screen shows the stored list,
		// with c, and no row for d.
		AppHost fromHistory = new AppHost(new Intent(Intent.ACTION_VIEW, Uri.fromFile(wav("d.wav"))).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
		try {
			fromHistory.run(1000);
			assertTrue(fromHistory.screen().contains("c | ") && !fromHistory.screen().contains("d | "));
		} finally {
			fromHistory.close();
		}
	}
}
