/*
 * Plays WAVs from a temp folder through the real service and player and checks the controls around
 * playback. These are effect preferences reaching the decoder's effects, the sleep timer dialog
 * and countdown, and pausing and resuming on focus loss, noisy output, headset and calls. The
 * tests also cover wake and Wi-Fi locks and what happens when the native libraries fail to load.
 * open, click and playing come from PlaybackTest; each test closes its host in finally and puts
 * back any static state it changed.
 */
package com.selvavex;

import static com.selvavex.PlaybackTest.click;
import static com.selvavex.PlaybackTest.open;
import static com.selvavex.PlaybackTest.playing;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.player.AudioPlayer;
import app.player.AudioSettings;
import app.player.ChangeTracker;
import app.player.MetadataDatabase;
import app.player.ReverbEffect;
import app.player.TrackMeta;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Effects, the sleep timer, what pauses and resumes by itself, power locks and a missing decoder. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControlTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static boolean pushed(AudioPlayer player, int index, AppHost host) {
		// Waits up to 3 seconds for the effect at index to show its dirty flag.
		return host.waitFor(() -> player.effects[index].dirty, 3000);
	}

	static boolean paused(AppHost host) {
		PlayerService service = host.activity.playerService;
		// A pause made by the app itself shows as all three: a resume is offered, the queue is
		// empty and the AudioTrack is gone.
		return host.waitFor(() -> service.resumeAvailable && service.queue.isEmpty() && service.player.audioTrack == null, 3000);
	}

	@Test
	public void effectsReachTheDecoderWhenTheirPreferencesChange() throws Exception {
		File wav = Wav.write(new File(folder.getRoot(), "long.wav"), 8000, 2, 30);
		// a replay gain tag cached for this file (same change stamp) comes with the track
		MetadataDatabase db = new MetadataDatabase(RuntimeEnvironment.getApplication());
		TrackMeta meta = new TrackMeta();
		meta.formatInfo = "WAV PCM 16 bit, 8000 Hz, stereo";
		meta.setDurationMicros(30000000);
		meta.putTag("REPLAYGAIN_TRACK_GAIN", "-6.5 dB");
		db.saveMetadata(wav.getPath(), wav.lastModified(), meta, false);
		db.closeAll();
		AppHost host = open(wav, 1, true);
		try {
			PlayerService service = host.activity.playerService;
			AudioPlayer player = service.player;
			assertTrue(host.waitFor(() -> playing(host, 0), 3000));
			for (ChangeTracker effect : player.effects) {
				// Right after the start, every effect is pushed once, whatever its settings.
				assertTrue(pushed(player, Arrays.asList(player.effects).indexOf(effect), host));
			}
			SharedPreferences.Editor edit = service.prefs.edit();
			edit.putFloat(AudioSettings.gainKey(3), 4.5f).putFloat("pref_preamp_gain", 2f).putFloat("pref_postamp_gain", -3f)
				.putBoolean("pref_reverb_on", true).putFloat("pref_reverb_room_scale", 80f).putFloat("pref_pitch", 1.5f)
				.putBoolean("pref_crossfeed", true).putString(host.activity.getString(R.string.pref_replay_gain), host.activity.getString(R.string.pref_replay_gain_track))
				.putFloat("pref_speed", 1.25f).putFloat("pref_tempo", 0.8f).putInt("pref_balance", -250).commit();
			// Indices 3, 10, 11, 12, 13 and 16 follow the preference changes at once; 14 and 15
			// are checked separately below.
			for (int i : new int[] {3, 10, 11, 12, 13, 16}) {
				assertTrue(String.valueOf(i), pushed(player, i, host));
			}
			assertEquals(4.5f, ((app.player.EqualizerBand) player.effects[3]).gain, 0);
			assertTrue(player.effects[3].enabled);
			// A pre-amp of 2 dB plus the -6.5 dB track gain from the cached tag gives 2 - 6.5 =
			// -4.5 dB.
			assertEquals(2 - 6.5f, player.preAmp.getGain(), 0.001);
			ReverbEffect reverb = (ReverbEffect) player.effects[12];
			assertTrue(reverb.enabled);
			assertEquals(80f, reverb.roomScale, 0);
			// Reverberance was not set, so it stays at 50 while room scale takes 80.
			assertEquals(50f, reverb.reverberance, 0);
			assertTrue(player.effects[16].enabled);
			// balance goes to the AudioTrack's volume: 250 thousandths off the left
			PlaybackAudioTrack track = Shadow.extract(player.audioTrack);
			// A balance of -250 lowers the left side by 250/1000, giving left 1 - 0.25 = 0.75
			// while right stays 1.
			assertArrayEquals(new float[] {0.75f, 1f}, track.volume(), 0.001f);
			// speed and tempo wait for the next entry
			host.run(500);
			// Speed (14) and tempo (15) are still not pushed half a second after the change.
			assertFalse(player.effects[14].dirty || player.effects[15].dirty);
			assertEquals(1, player.speed * player.tempo, 0);
			// A new start at 1,000,000, the 1 s mark in the player's microsecond positions, makes
			// a new entry; only then are 14 and 15 pushed.
			service.startPlayback(1000000, true);
			assertTrue(pushed(player, 14, host) && pushed(player, 15, host));
			assertEquals(1.25 * 0.8, player.speed * player.tempo, 0.0001);
		} finally {
			host.close();
		}
	}

	@Test
	public void sleepTimerCountsDownPausesAndUnsets() throws Exception {
		AppHost host = open(Wav.write(new File(folder.getRoot(), "long.wav"), 8000, 2, 30), 1, true);
		try {
			PlayerService service = host.activity.playerService;
			TextView timer = host.activity.findViewById(R.id.timer);
			assertTrue(host.waitFor(() -> playing(host, 0), 3000));
			click(host, "Timer");
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.timer_hours)).setText("");
			((EditText) dialog.findViewById(R.id.timer_minutes)).setText("");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// With both fields empty the toast shows and the dialog stays open; the next, valid
			// press closes it.
			assertEquals("Time not set", ShadowToast.getTextOfLatestToast());
			((EditText) dialog.findViewById(R.id.timer_minutes)).setText("1");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertFalse(dialog.isShowing());
			// The timer reads either 1:00 or 0:59, depending on when the first tick lands.
			assertTrue(timer.getText().toString(), host.waitFor(() -> timer.getVisibility() == View.VISIBLE && timer.getText().toString().matches("1:00|0:59"), 3000));
			assertTrue(host.waitFor(() -> timer.getText().toString().matches("0:5[0-8]"), 3000));
			// a minute later it runs out
			synchronized (service.sleepTimer.lock) {
				// Moving the start back 60000 ms makes the one-minute timer run out without
				// waiting a real minute; the timer's lock guards startTime.
				service.sleepTimer.startTime -= 60000;
			}
			assertTrue(paused(host));
			assertTrue(host.waitFor(() -> timer.getVisibility() == View.GONE, 3000));

			// set from the menu, then unset there
			click(host, "Play");
			shadowOf(host.activity).clickMenuItem(R.id.timer);
			host.run(50);
			dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// the menu's dialog starts from the remembered time: an hour at first
			assertEquals("1", ((EditText) dialog.findViewById(R.id.timer_hours)).getText().toString());
			((EditText) dialog.findViewById(R.id.timer_hours)).setText("");
			((EditText) dialog.findViewById(R.id.timer_minutes)).setText("5");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(timer.getText().toString(), host.waitFor(() -> timer.getText().toString().matches("4:5[0-9]"), 4000));
			// The chosen time is remembered as 5 minutes and 0 hours, with the empty hours field
			// read as 0.
			assertEquals(5, service.prefs.getInt("pref_timer_minutes", 0));
			assertEquals(0, service.prefs.getInt("pref_timer_hours", -1));
			shadowOf(host.activity).clickMenuItem(R.id.timer);
			host.run(50);
			dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// filled with the time left
			assertEquals("4", ((EditText) dialog.findViewById(R.id.timer_minutes)).getText().toString());
			assertEquals("Unset", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
			// Unset stops the timer, but playback goes on.
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			assertFalse(service.sleepTimer.active);
			assertTrue(host.waitFor(() -> timer.getVisibility() == View.GONE, 3000));
			assertTrue(playing(host, 0));
		} finally {
			host.close();
		}
	}

	@Test
	public void focusLossNoisyOutputHeadsetAndCallsPauseAndResume() throws Exception {
		AppHost host = open(Wav.write(new File(folder.getRoot(), "long.wav"), 8000, 2, 30), 1, true,
			"pref_headphones_pause", true, "pref_headphones_play", true, "pref_phone_call_play", true);
		try {
			PlayerService service = host.activity.playerService;
			Context app = RuntimeEnvironment.getApplication();
			AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
			assertTrue(host.waitFor(() -> playing(host, 0), 3000));
			// focus loss: ignored unless pref_audio_focus_pause
			shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
			host.run(300);
			assertTrue(playing(host, 0));
			// After the change, Stop and Play make a new focus request, and the second loss is
			// sent to that request's listener.
			service.prefs.edit().putBoolean("pref_audio_focus_pause", true).commit();
			click(host, "Stop");
			click(host, "Play");
			assertTrue(host.waitFor(() -> playing(host, 0), 3000));
			shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
			assertTrue(paused(host));
			service.prefs.edit().putBoolean("pref_audio_focus_pause", false).commit();

			// unplugged headphones pause; plugged back in, playback goes on where it was
			click(host, "Play");
			assertTrue(host.waitFor(() -> playing(host, 0) && service.currentPosSec >= 1, 4000));
			// This is sent only after at least 1 s has played, so the saved position below is
			// non-zero.
			app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
			assertTrue(paused(host));
			long position = service.savedPosition;
			// Positions are in microseconds, so 1000000 is the 1 s mark.
			assertTrue(position >= 1000000);
			app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
			assertTrue(host.waitFor(() -> playing(host, 0), 3000));
			// Resuming starts the entry at exactly the saved position.
			assertEquals(position, service.player.playingEntry.timestamp);

			// a call pauses, and its end resumes
			app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
			assertTrue(paused(host));
			app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
			assertTrue(host.waitFor(() -> playing(host, 0), 3000));
		} finally {
			host.close();
		}
	}

	@Test
	public void wakeAndWifiLocksWhilePlayingWithTheLocalOrRemoteFlags() throws Exception {
		byte[] wav = Files.readAllBytes(Wav.write(new File(folder.getRoot(), "long.wav"), 8000, 2, 30).toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same WAV bytes, with their length sent as the content length.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, wav.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(wav);
			} catch (IOException e) {
				// the player closed the stream
			}
		});
		server.start();
		// The local file plays with the local flags; the http URL later plays with the remote
		// ones.
		AppHost host = open(new File(folder.getRoot(), "long.wav"), 1, true,
			"pref_local_power_manager", PowerManager.SCREEN_DIM_WAKE_LOCK, "pref_remote_power_manager", PowerManager.FULL_WAKE_LOCK);
		try {
			PlayerService service = host.activity.playerService;
			assertTrue(host.waitFor(() -> playing(host, 0), 3000));
			assertTrue(service.wakeLock.isHeld());
			assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, service.wakeLockFlags);
			// A local file takes no Wi-Fi lock.
			assertNull(service.wifiLock);
			// a changed preference takes the lock again with the new flags
			service.prefs.edit().putInt("pref_local_power_manager", PowerManager.PARTIAL_WAKE_LOCK).commit();
			// The new flags apply right after the commit, without a pause in between.
			assertEquals(PowerManager.PARTIAL_WAKE_LOCK, service.wakeLockFlags);
			// The old lock object is kept here so it can still be checked after the service has
			// dropped its reference.
			PowerManager.WakeLock lock = service.wakeLock;
			click(host, "Pause");
			assertTrue(paused(host));
			assertFalse(lock.isHeld());
			assertNull(service.wakeLock);
			// a track over the network: Wi-Fi lock and the remote flags
			host.controller.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/r.wav")));
			assertTrue(host.screen(), host.waitFor(() -> {
				synchronized (PlayerService.LOCK) {
					// isLocal false marks the track taken from the http URL rather than the file.
					return playing(host, 0) && !service.tracks.get(0).isLocal;
				}
			}, 5000));
			assertTrue(service.wifiLock.isHeld());
			assertEquals(PowerManager.FULL_WAKE_LOCK, service.wakeLockFlags);
			click(host, "Stop");
			// Stop releases both locks and clears both fields.
			assertNull(service.wifiLock);
			assertNull(service.wakeLock);
		} finally {
			host.close();
			server.stop(0);
		}
	}

	@Test
	public void withoutTheNativeLibrariesTheVersionScreenOpensTheStore() throws Exception {
		// This is set before the host is built, so the app meets the load failure at startup; the
		// finally block resets it so later tests in the JVM load normally.
		Native.loadError = new UnsatisfiedLinkError("no libnative.so for this CPU");
		AppHost host = null;
		try {
			host = open(Wav.write(new File(folder.getRoot(), "a.wav"), 8000, 2, 1), 1, false);
			Intent warning = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// Other activities may have been started first; the loop skips them until it finds the
			// InvalidVersionDialog intent or the queue runs out.
			while (warning != null && (warning.getComponent() == null || !InvalidVersionDialog.class.getName().equals(warning.getComponent().getClassName()))) {
				warning = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			assertNotNull(warning);
			// the decoding thread has ended: nothing plays and nothing spins
			click(host, "Play");
			host.run(500);
			assertNull(host.activity.playerService.player.audioTrack);
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement frame : thread.getValue()) {
					// No thread may be runnable inside AudioPlayer.run, which would mean a decode
					// loop still spinning without its library.
					assertFalse(thread.getKey().getState() == Thread.State.RUNNABLE && frame.getClassName().equals(AudioPlayer.class.getName()) && frame.getMethodName().equals("run"));
				}
			}
			InvalidVersionDialog screen = Robolectric.buildActivity(InvalidVersionDialog.class, warning).setup().get();
			ArrayList<View> views = new ArrayList<>();
			screen.getWindow().getDecorView().findViewsWithText(views, "Download", View.FIND_VIEWS_WITH_TEXT);
			// The last match is taken, since more than one view on the screen may contain the text
			// Download.
			views.get(views.size() - 1).performClick();
			Intent store = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("http://play.google.com/store/apps/details?id=com.selvavex", store.getDataString());
		} finally {
			Native.loadError = null;
			if (host != null) {
				host.close();
			}
		}
	}
}
