/*
 * Drives playback end to end under Robolectric. Each test writes short WAV files into a temporary
 * folder, opens them through a VIEW intent in an AppHost, presses the screen's buttons or list
 * rows, and then polls PlayerService and its AudioPlayer until the expected row is current and
 * audible. The playing helper reads the service's current index, queue head and the player's
 * playing entry together under PlayerService.LOCK. The record helper captures the bytes written to
 * shadowed AudioTracks, so tests can compare them with the file's own PCM. Preferences are
 * committed before the host starts, so the activity's first read already sees them.
 */
package com.selvavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioTrack;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.player.AudioPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Playback from the playlist screen through PlayerService and AudioPlayer to the WAV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * A fresh folder is created for each test, so files written by one test never appear in
	 * another test's folder listing.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Opens a folder of WAVs (or one file) as a VIEW intent; replacing it starts playing. */
	static AppHost open(File place, int rows, boolean play, Object... prefs) {
		// The play flag is stored as pref_playlist_replace_ext. Tests pass true to have playback
		// start as soon as the intent opens, and false to start idle with an empty queue.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		editor.putBoolean("pref_playlist_replace_ext", play);
		// The prefs varargs alternate key and value, hence the step of 2. A value that is not a
		// Boolean is cast to Integer, so any other type throws ClassCastException.
		for (int i = 0; i < prefs.length; i += 2) {
			if (prefs[i + 1] instanceof Boolean) {
				editor.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
			} else {
				editor.putInt((String) prefs[i], (Integer) prefs[i + 1]);
			}
		}
		// commit rather than apply, so the writes are on disk before AppHost builds the activity
		// that reads them.
		editor.commit();
		AppHost host = new AppHost(new Intent(Intent.ACTION_VIEW, Uri.fromFile(place)));
		// Waits up to 5 s for the adapter to hold exactly rows entries, and fails with the
		// screen's text as the message. For example, a folder holding a.wav and b.wav must give
		// rows 2.
		assertTrue(host.screen(), host.waitFor(() -> host.activity.playlistAdapter.getCount() == rows, 5000));
		return host;
	}

	/**
	 * Each name becomes name.wav, written at 8000 Hz in stereo for the given seconds. Returning
	 * dir lets the call nest directly inside open.
	 */
	static File tones(File dir, double seconds, String... names) throws Exception {
		for (String name : names) {
			Wav.write(new File(dir, name + ".wav"), 8000, 2, seconds);
		}
		return dir;
	}

	/** Presses the screen's button with this label or description. */
	static void click(AppHost host, String label) {
		ArrayList<View> views = new ArrayList<>();
		// Matching on either visible text or content description also finds buttons labelled only
		// by their description. The first match is the one clicked.
		host.activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertFalse(label, views.isEmpty());
		views.get(0).performClick();
		// host.run(50) lets the work started by the click proceed before the caller inspects
		// state.
		host.run(50);
	}

	static PlayerService service(AppHost host) {
		return host.activity.playerService;
	}

	/** The row is current and its queued entry has reached the speaker. */
	static boolean playing(AppHost host, int index) {
		PlayerService service = service(host);
		// All reads happen under the same lock, so the index, the queue head, the player's entry
		// and the track list are seen together. The == comparisons demand the very same entry and
		// track objects, not merely equal ones.
		synchronized (PlayerService.LOCK) {
			return service.currentIndex == index && !service.queue.isEmpty() && service.player.playingEntry == service.queue.getFirst()
				&& service.queue.getFirst().track == service.tracks.get(index);
		}
	}

	static String text(AppHost host, int id) {
		return ((TextView) host.activity.findViewById(id)).getText().toString();
	}

	static int rowColor(AppHost host, int index) {
		ListView list = host.activity.findViewById(R.id.list);
		// A fresh view from getView(index, null, list) reflects the adapter's current colouring
		// even for a row the ListView has not laid out.
		View row = list.getAdapter().getView(index, null, list);
		return ((TextView) row.findViewById(R.id.playlist_row_text)).getCurrentTextColor();
	}

	/**
	 * Both are written by the audio listener, which may run off the test thread, hence the
	 * synchronized set and the lock on out. out is static so that tests' done predicates can read
	 * out.size() while record is still waiting.
	 */
	static Set<AudioTrack> recorded = Collections.synchronizedSet(new HashSet<>());
	static ByteArrayOutputStream out;

	/** The bytes written to new AudioTracks while the action runs until done holds (and on after, till the next record). */
	static byte[] record(AppHost host, Runnable action, BooleanSupplier done) {
		// A new stream on every call, so bytes from an earlier recording never mix into this one.
		out = new ByteArrayOutputStream();
		recorded.clear();
		// The track already open before the action is remembered so its writes are skipped. Writes
		// from any other track are kept, and that track is added to recorded.
		AudioTrack old = service(host).player.audioTrack;
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
			if (track == old) {
				return;
			}
			recorded.add(track);
			synchronized (out) {
				out.write(bytes, 0, bytes.length);
			}
		};
		// The listener is removed in finally, so a failed wait cannot leave it attached to later
		// tests.
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			action.run();
			assertTrue(host.waitFor(done, 8000));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
		// The copy is taken under the same lock the listener writes with.
		synchronized (out) {
			return out.toByteArray();
		}
	}

	static byte[] pcm(File wav, double from, int length) throws Exception {
		// The offset skips the 44-byte header, then 4 bytes per stereo 16-bit frame at 8000 frames
		// per second. For from = 2 that gives 44 + 16000 × 4 = 64044, and length 4000 covers 1000
		// frames.
		return Arrays.copyOfRange(Files.readAllBytes(wav.toPath()), 44 + (int) (from * 8000) * 4, 44 + (int) (from * 8000) * 4 + length);
	}

	@Test
	public void playButtonTapAndLongPressPlayAndTheScreenFollows() throws Exception {
		// Two 3 s files, opened idle, so the queue starts empty.
		AppHost host = open(tones(folder.getRoot(), 3, "a", "b"), 2, false);
		try {
			assertTrue(service(host).queue.isEmpty());
			click(host, "Play");
			assertTrue(host.waitFor(() -> playing(host, 0) && service(host).currentPosSec >= 1, 4000));
			SeekBar seekBar = host.activity.findViewById(R.id.seekBar);
			// A max of 3 is the length in seconds of the current 3 s track.
			assertTrue(host.waitFor(() -> seekBar.getProgress() >= 1 && seekBar.getMax() == 3, 2000));
			// Progress stays under 10 seconds, so the display is minutes, then "0", then the
			// single digit.
			assertEquals("0:0" + seekBar.getProgress(), text(host, R.id.play_time));
			assertEquals(Color.YELLOW, rowColor(host, 0));
			assertEquals(Color.WHITE, rowColor(host, 1));
			assertEquals("WAV PCM 16 bit, 8000 Hz, stereo", text(host, R.id.current_track_description));
			// "0:06" is the two 3 s tracks added together.
			assertEquals("0:06", text(host, R.id.playing_time));

			// a tap plays a row with pref_play_on_touch; without it, a tap selects and a long-press plays
			ListView list = host.activity.findViewById(R.id.list);
			// The preference is read at each tap, so changing it mid-test changes how the next tap
			// behaves.
			PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putBoolean("pref_play_on_touch", true).commit();
			list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
			assertTrue(host.waitFor(() -> playing(host, 1), 3000));
			assertEquals(Color.YELLOW, rowColor(host, 1));
			PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putBoolean("pref_play_on_touch", false).commit();
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			// With the preference off, the tap sets the row's ready flag, which ScreenMenuTest
			// reads as "selected".
			assertTrue(host.activity.playlistAdapter.getItem(0).ready);
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			// The long-click listener is invoked directly on the list with row 0's view.
			list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
			assertTrue(host.waitFor(() -> playing(host, 0), 3000));
		} finally {
			host.close();
		}
	}

	@Test
	public void pauseResumeStopNextAndPrevious() throws Exception {
		// Three 4 s files with play set, so row 0 starts without pressing Play.
		AppHost host = open(tones(folder.getRoot(), 4, "a", "b", "c"), 3, true);
		try {
			PlayerService service = service(host);
			assertTrue(host.waitFor(() -> playing(host, 0) && service.currentPosSec >= 1, 4000));
			click(host, "Pause");
			assertTrue(service.queue.isEmpty());
			assertTrue(service.resumeAvailable);
			long paused = service.savedPosition;
			// savedPosition is in microseconds (a seek to 4 s gives 4000000 elsewhere), so this
			// accepts a pause between 1 s and 3 s into the track.
			assertTrue(String.valueOf(paused), paused >= 1000000 && paused < 3000000);
			host.run(500);
			// Unchanged after 500 ms, so the saved position stays frozen while paused and the
			// AudioTrack is released.
			assertEquals(paused, service.savedPosition);
			assertEquals(null, service.player.audioTrack);
			// pause again resumes, from where it stopped
			click(host, "Pause");
			assertTrue(host.waitFor(() -> playing(host, 0), 3000));
			// The resumed entry starts at exactly the saved position.
			assertEquals(paused, service.player.playingEntry.timestamp);
			click(host, "Next");
			assertTrue(host.waitFor(() -> playing(host, 1), 3000));
			click(host, "Next");
			assertTrue(host.waitFor(() -> playing(host, 2), 3000));
			click(host, "Previous");
			assertTrue(host.waitFor(() -> playing(host, 1), 3000));
			click(host, "Stop");
			assertTrue(host.waitFor(() -> service.player.audioTrack == null, 2000));
			assertTrue(service.queue.isEmpty());
			assertFalse(service.resumeAvailable);
			// After Stop the position reads -1 and no resume is offered, unlike after Pause.
			assertEquals(-1, service.currentPosSec);
			// stopped, Next only moves the current row; Play starts it from the beginning
			click(host, "Next");
			// Stopped on row 1, Next moves the index to 2 but queues nothing.
			assertEquals(2, service.currentIndex);
			assertTrue(service.queue.isEmpty());
			click(host, "Play");
			assertTrue(host.waitFor(() -> playing(host, 2), 3000));
			// A stopped track restarts from timestamp 0, not from any saved position.
			assertEquals(0, service.player.playingEntry.timestamp);
		} finally {
			host.close();
		}
	}

	@Test
	public void theListsEndFollowsRepeatAndShuffle() throws Exception {
		// Three 2 s files, opened idle.
		AppHost host = open(tones(folder.getRoot(), 2, "a", "b", "c"), 3, false);
		try {
			PlayerService service = service(host);
			Button repeat = host.activity.findViewById(R.id.toggle_repeat);
			// repeat off: the last track ends the playback
			host.activity.playerService.playAt(2);
			assertTrue(host.waitFor(() -> playing(host, 2), 3000));
			// The 4 s limit covers the 2 s last track. When it ends, the queue empties and the
			// index stays on 2.
			assertTrue(host.waitFor(() -> service.queue.isEmpty() && service.player.audioTrack == null, 4000));
			assertEquals(2, service.currentIndex);
			// repeat all: after the last comes the first
			repeat.performClick();
			assertTrue(service.prefs.getBoolean("pref_repeat", false));
			assertEquals(0, service.prefs.getInt("pref_repeat_type", -1));
			click(host, "Play");
			// Play starts row 2 again and, after its 2 s, wraps to row 0, all within the 4 s
			// limit.
			assertTrue(host.waitFor(() -> playing(host, 0), 4000));
			// repeat one: the same track again and again
			repeat.performClick();
			assertEquals(1, service.prefs.getInt("pref_repeat_type", -1));
			// 2.5 s is longer than the 2 s track, so still being on row 0 means that track
			// restarted.
			host.run(2500);
			assertTrue(playing(host, 0));
			repeat.performClick();
			assertFalse(service.prefs.getBoolean("pref_repeat", true));

			// shuffle: a round plays every other track once before any comes again
			click(host, "Stop");
			click(host, "Shuffle");
			assertTrue(service.prefs.getBoolean("pref_shuffle", false));
			click(host, "Play");
			Set<Integer> round = new HashSet<>();
			// Starting from row 0, two presses of Next must visit rows 1 and 2 once each.
			for (int i = 0; i < 2; i++) {
				int from = service.currentIndex;
				click(host, "Next");
				assertTrue(host.waitFor(() -> service.currentIndex != from && playing(host, service.currentIndex), 3000));
				round.add(service.currentIndex);
			}
			assertEquals(new HashSet<>(Arrays.asList(1, 2)), round);
			// Previous goes back to where Next started from
			int before = service.lastShuffleIndex;
			click(host, "Previous");
			assertEquals(before, service.currentIndex);
		} finally {
			host.close();
		}
	}

	@Test
	public void gaplessOpensTheNextEntryBeforeTheCurrentEnds() throws Exception {
		File dir = tones(folder.getRoot(), 2, "a", "b");
		// 64000 bytes is 2 s × 8000 frames × 4 bytes, the data of one file. both holds a's data
		// followed by b's, with each 44-byte header skipped.
		byte[] both = new byte[64000 * 2];
		System.arraycopy(Files.readAllBytes(new File(dir, "a.wav").toPath()), 44, both, 0, 64000);
		System.arraycopy(Files.readAllBytes(new File(dir, "b.wav").toPath()), 44, both, 64000, 64000);
		// With fade-in at 0, the samples reach the AudioTrack unchanged, so the bytes can be
		// compared exactly.
		AppHost host = open(dir, 2, false, "pref_fade_in", 0);
		try {
			PlayerService service = service(host);
			AudioPlayer player = service.player;
			// A one-element array lets the lambda latch the flag.
			boolean[] queued = new boolean[1];
			byte[] played = record(host, () -> click(host, "Play"), () -> {
				synchronized (PlayerService.LOCK) {
					// the second entry is queued and decoded while the first still plays
					queued[0] |= playing(host, 0) && service.queue.size() == 2 && player.activeEntry.track == service.tracks.get(1);
				}
				return player.playingEntry != null && player.playingEntry.track == service.tracks.get(1) && out.size() >= both.length;
			});
			assertTrue(queued[0]);
			// into the same AudioTrack, with no gap between them
			assertEquals(1, recorded.size());
			assertArrayEquals(both, Arrays.copyOf(played, both.length));
		} finally {
			host.close();
		}
	}

	@Test
	public void fadeInRampsTheStartAndFadeOutTheVolume() throws Exception {
		// One 2 s file with fade-in 3, fade-out 6, and the fade kept at the start of playback.
		AppHost host = open(tones(folder.getRoot(), 2, "a"), 1, false, "pref_fade_in", 3, "pref_fadein_disable_start", false, "pref_fade_out", 6);
		try {
			byte[] played = record(host, () -> click(host, "Play"), () -> playing(host, 0));
			ByteBuffer samples = ByteBuffer.wrap(played).order(ByteOrder.LITTLE_ENDIAN);
			int early = 0;
			int late = 0;
			for (int i = 0; i < 250; i++) {
				// getShort(i * 4) reads the first channel of frame i. The peaks are taken over
				// frames 0 to 249 and frames 1600 to 1849.
				early = Math.max(early, Math.abs(samples.getShort(i * 4)));
				late = Math.max(late, Math.abs(samples.getShort((1600 + i) * 4)));
			}
			// 0.2 s of ramp: 1600 frames at 8000 Hz
			assertTrue(early + " " + late, early < 700 && late > 3900);
			// The track is captured before Pause, because pausing sets player.audioTrack to null.
			AudioTrack track = service(host).player.audioTrack;
			long start = System.currentTimeMillis();
			click(host, "Pause");
			// Pause takes at least 400 ms to return, the fade-out running first.
			assertTrue(System.currentTimeMillis() - start >= 400);
			PlaybackAudioTrack shadow = Shadow.extract(track);
			// Both channel volumes of the now-paused track end near silence.
			assertTrue(shadow.volume()[0] < 0.02f && shadow.volume()[1] < 0.02f);
		} finally {
			host.close();
		}
	}

	@Test
	public void seekBarAndExactTimeDialogSeekSampleExactly() throws Exception {
		File dir = tones(folder.getRoot(), 6, "a");
		// One 6 s file with both fades off, so the recorded bytes match the file's PCM exactly.
		AppHost host = open(dir, 1, true, "pref_fade_in", 0, "pref_fade_out", 0);
		try {
			PlayerService service = service(host);
			SeekBar seekBar = host.activity.findViewById(R.id.seekBar);
			assertTrue(host.waitFor(() -> playing(host, 0) && seekBar.getMax() == 6, 3000));
			// setProgressInternal with fromUser true acts like a drag by the user, so the seek
			// listener sees it. A progress of 4 means 4 s.
			byte[] played = record(host, () -> ReflectionHelpers.callInstanceMethod(seekBar, "setProgressInternal",
				ClassParameter.from(int.class, 4), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false)),
				() -> playing(host, 0) && service.currentPosSec >= 4);
			// 4 s is 4000000 microseconds.
			assertEquals(4000000, service.player.playingEntry.timestamp);
			// The first 4000 bytes (1000 frames) must equal the file's data starting at 4 s.
			assertArrayEquals(pcm(new File(dir, "a.wav"), 4, 4000), Arrays.copyOf(played, 4000));

			click(host, "Go to");
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.seek_minutes)).setText("");
			((EditText) dialog.findViewById(R.id.seek_seconds)).setText("x1");
			// An empty minutes field and "x1" seconds are rejected with a toast, and the dialog
			// stays open for correction.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals("Invalid number", ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
			((EditText) dialog.findViewById(R.id.seek_minutes)).setText("0");
			((EditText) dialog.findViewById(R.id.seek_seconds)).setText("2");
			// Waits until the entry restarts at 2000000 microseconds, that is 2 s.
			played = record(host, () -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(),
				() -> playing(host, 0) && service.player.playingEntry.timestamp == 2000000);
			assertFalse(dialog.isShowing());
			assertArrayEquals(pcm(new File(dir, "a.wav"), 2, 4000), Arrays.copyOf(played, 4000));
		} finally {
			host.close();
		}
	}

	@Test
	public void cueEntriesPlayTheirSegmentWithTheSheetsTitles() throws Exception {
		// One 4 s file that the cue sheet splits into two entries.
		File wav = Wav.write(new File(folder.getRoot(), "album.wav"), 8000, 2, 4);
		File cue = new File(folder.getRoot(), "album.cue");
		// The second INDEX at 00:02:00 starts TRACK 02 at 2 s, so each entry lasts 2 s.
		Files.write(cue.toPath(), ("FILE \"album.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"Opening\"\n    PERFORMER \"Band\"\n    INDEX 01 00:00:00\n"
			+ "  TRACK 02 AUDIO\n    TITLE \"Closing\"\n    PERFORMER \"Band\"\n    INDEX 01 00:02:00\n").getBytes());
		AppHost host = open(cue, 2, false, "pref_fade_in", 0, "pref_fade_out", 0, "pref_play_on_touch", true);
		try {
			String screen = host.screen();
			// Rows show performer, title and each entry's 2 s length.
			assertTrue(screen, screen.contains("Band - Opening | 0:02") && screen.contains("Band - Closing | 0:02"));
			ListView list = host.activity.findViewById(R.id.list);
			// pref_play_on_touch is on, so tapping row 1 plays it.
			byte[] played = record(host, () -> list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1), () -> playing(host, 1));
			// 8000 bytes from 2 s means the second entry starts at its cue offset.
			assertArrayEquals(pcm(wav, 2, 8000), Arrays.copyOf(played, 8000));
			// the first entry ends at the second's start, where the second goes on from the same decoder
			PlaybackAudioTrack[] shadow = new PlaybackAudioTrack[1];
			long[] head = new long[1];
			played = record(host, () -> list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0), () -> {
				// The shadow is captured on the first poll where row 0 plays.
				if (playing(host, 0) && shadow[0] == null) {
					shadow[0] = Shadow.extract(service(host).player.audioTrack);
				}
				// The playback head is sampled once, at the first poll where row 1 has become
				// current.
				if (playing(host, 1) && head[0] == 0 && shadow[0] != null) {
					head[0] = shadow[0].head();
				}
				// 128000 bytes is the whole 4 s file (4 × 8000 × 4).
				return head[0] > 0 && out.size() >= 128000;
			});
			// 16000 frames is 2 s at 8000 Hz, the full length of the first entry.
			assertTrue(String.valueOf(head[0]), head[0] >= 16000);
			// The recorded bytes equal the file from its start, so moving into the second entry
			// left no gap or repeat.
			assertArrayEquals(pcm(wav, 0, 128000), Arrays.copyOf(played, 128000));
		} finally {
			host.close();
		}
	}

	/** A 2 s WAV whose LIST/INFO chunk names the title. */
	static File tagged(File file, String title) throws Exception {
		return Wav.tag(Wav.write(file, 8000, 2, 2.0), "INAM", title);
	}

	static void reopen(AppHost host, File file) {
		// The old item is kept so the wait below cannot pass on the row that was already there.
		Object before = host.activity.playlistAdapter.getItem(0);
		// The intent goes to the running activity rather than starting a new host.
		host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		assertTrue(host.waitFor(() -> host.activity.playlistAdapter.getCount() == 1 && host.activity.playlistAdapter.getItem(0) != before, 3000));
	}

	@Test
	public void tagsComeFromTheProbeAndTheCacheWhileTheFileStaysTheSame() throws Exception {
		// A 2 s file tagged "Abc", opened and played.
		File wav = tagged(new File(folder.getRoot(), "t.wav"), "Abc");
		AppHost host = open(wav, 1, true);
		try {
			assertTrue(host.screen(), host.waitFor(() -> host.screen().contains("Abc | 0:02"), 3000));
			// the same stamp: the cached tags are used, not the file's
			long stamp = wav.lastModified();
			// The file is rewritten tagged "Xyz", then its modification time is put back to the
			// original stamp.
			tagged(wav, "Xyz");
			assertTrue(wav.setLastModified(stamp));
			reopen(host, wav);
			assertTrue(host.screen(), host.waitFor(() -> host.screen().contains("Abc | 0:02"), 3000));
			// another stamp: probed again
			assertTrue(wav.setLastModified(stamp + 2000));
			reopen(host, wav);
			assertTrue(host.screen(), host.waitFor(() -> host.screen().contains("Xyz | 0:02"), 3000));
		} finally {
			host.close();
		}
	}
}
