/*
 * Runs the app's Last.fm features against a local stub server under Robolectric: saving an
 * account, scrobbling that waits offline and resumes, love and unlove, and the Info buttons with
 * their page screen and slow-lookup dialog. Each test points the static Scrobbler.apiUrl at the
 * stub before anything calls the API, and puts it back afterwards. Preferences are written either
 * through the settings dialog or directly, with the password encrypted by StringCipher. Every
 * AppHost is closed in a finally block so the next test starts without a running activity or
 * service.
 */
package com.selvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import app.player.Scrobbler;
import app.player.StringCipher;

import com.selvavex.stubs.LastFmServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LastFmTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Stub Last.fm API that records each method called, scrobbles, loved tracks and info pages, so
	 * tests can check what the app sent.
	 */
	private LastFmServer server;
	/**
	 * Scrobbler.apiUrl as it was before the test, restored in tearDown so the redirect to the stub
	 * never outlives one test.
	 */
	private String realUrl;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// The stub signs and checks calls with the app's own key and secret, so requests the app
		// builds are accepted; one user and password are registered for the logins below.
		server = new LastFmServer(Scrobbler.API_KEY, Scrobbler.API_SECRET);
		server.addUser("ann", "s3cret");
		realUrl = Scrobbler.apiUrl;
		// Must happen before any AppHost starts, since the scrobbler reads this static to reach
		// the API.
		Scrobbler.apiUrl = server.url();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		Scrobbler.apiUrl = realUrl;
		server.close();
		// Clearing the default preferences keeps an enabled account or a browser choice from
		// leaking into the next test.
		prefs.edit().clear().commit();
	}

	/**
	 * Fills the Last.fm account dialog from the settings screen and confirms it; both password
	 * fields get the same text so they match.
	 */
	private void saveAccount(AppHost host, String user, String password) {
		Dialog dialog = SettingsTest.click(host, SettingsTest.openSettings(host), "pref_lastfm_account");
		((CheckBox) dialog.findViewById(R.id.lastfm_enable)).setChecked(true);
		((EditText) dialog.findViewById(R.id.lastfm_user)).setText(user);
		((EditText) dialog.findViewById(R.id.lastfm_password_1)).setText(password);
		((EditText) dialog.findViewById(R.id.lastfm_password_2)).setText(password);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void accountIsSavedEncryptedAndTheLoginCheckedWithItsResultShown() {
		AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
		try {
			// A wrong password must still reach the stub's mobile-session call and end in the
			// failure toast.
			saveAccount(host, "ann", "wrong");
			assertTrue(host.waitFor(() -> "Last.fm login failed".equals(ShadowToast.getTextOfLatestToast()), 5000));
			assertTrue(server.calls.contains("auth.getmobilesession"));

			// Toast and call log are reset so the checks below see only what the second save
			// produces.
			ShadowToast.reset();
			server.calls.clear();
			saveAccount(host, "ann", "s3cret");
			assertTrue(host.waitFor(() -> server.calls.contains("auth.getmobilesession"), 5000));
			// The toast check is made only after 300 ms of running, so a late failure message
			// would still be caught.
			host.run(300);
			assertNull(ShadowToast.getTextOfLatestToast());
			assertTrue(prefs.getBoolean("pref_lastfm_enable", false));
			assertEquals("ann", prefs.getString("pref_lastfm_user", ""));
			String stored = prefs.getString("pref_lastfm_password", "");
			// The stored password is not plain text but decrypts back to the typed one with the
			// app's cipher.
			assertNotEquals("s3cret", stored);
			assertEquals("s3cret", StringCipher.instance.decrypt(stored));
		} finally {
			host.close();
		}
	}

	/** Scrobbling on for ann while Last.fm can't be reached; the host plays a tagged track to its end. */
	private AppHost playOffline() throws Exception {
		// The password is encrypted the same way the settings dialog stores it: the UTF-8 bytes go
		// through encryptCipher and bytesToString.
		prefs.edit().putBoolean("pref_lastfm_enable", true).putString("pref_lastfm_user", "ann")
			.putString("pref_lastfm_password", StringCipher.bytesToString(StringCipher.instance.encryptCipher.doFinal("s3cret".getBytes("UTF-8")))).commit();
		// Port 1 on the loopback address takes no connections, so every scrobble attempt fails
		// while this URL is set.
		Scrobbler.apiUrl = "http://127.0.0.1:1/2.0/";
		File wav = taggedWav(new File(folder.getRoot(), "song.wav"), "Some Artist", "Some Song");
		AppHost host = new AppHost(new Intent(Intent.ACTION_VIEW, Uri.fromFile(wav)));
		Scrobbler scrobbler = host.activity.playerService.scrobbler;
		// Ready once the finished track is held in the queue and the scrobbler has stopped trying;
		// 8 s covers starting the host and playing the one-second file.
		assertTrue(host.waitFor(() -> scrobbler.suspended && scrobbler.queue.size() == 1, 8000));
		assertTrue(server.scrobbles.isEmpty());
		return host;
	}

	@Test
	public void finishedTrackIsKeptWhileOfflineAndScrobbledWhenConnectivityReturns() throws Exception {
		AppHost host = playOffline();
		try {
			Scrobbler scrobbler = host.activity.playerService.scrobbler;
			Scrobbler.apiUrl = server.url();
			// Only the URL changes here; the connectivity broadcast is what makes the suspended
			// scrobbler try again.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			assertTrue(host.waitFor(() -> !server.scrobbles.isEmpty(), 5000));
			// The stub lists each scrobble as user, artist and title, taken from the WAV's INFO
			// tags.
			assertEquals("[ann: Some Artist - Some Song]", server.scrobbles.toString());
			// A sent scrobble must also leave the queue, so it is not sent again later.
			assertTrue(host.waitFor(() -> scrobbler.queue.isEmpty(), 2000));
		} finally {
			host.close();
		}
	}

	@Test
	public void scrobbleQueuedOfflineIsSentWhenTheServiceStartsAgain() throws Exception {
		// The offline run leaves its unsent scrobble behind when its host closes; the URL is only
		// then pointed at the stub.
		playOffline().close();
		Scrobbler.apiUrl = server.url();
		// The next start sends what the offline run left; the one after has nothing left to send.
		for (int start = 0; start < 2; start++) {
			AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
			try {
				assertTrue(host.waitFor(() -> !server.scrobbles.isEmpty(), 5000));
				// The 300 ms wait gives a duplicate time to arrive; the list must still hold
				// exactly one scrobble on both starts.
				host.run(300);
				assertEquals("[ann: Some Artist - Some Song]", server.scrobbles.toString());
			} finally {
				host.close();
			}
		}
	}

	@Test
	public void loveAndUnloveFromTheLastFmMenuReachTheService() throws Exception {
		// Only user and password are stored and pref_lastfm_enable is left unset, yet love and
		// unlove must still reach the service.
		prefs.edit().putString("pref_lastfm_user", "ann")
			.putString("pref_lastfm_password", StringCipher.bytesToString(StringCipher.instance.encryptCipher.doFinal("s3cret".getBytes("UTF-8")))).commit();
		AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
		try {
			AlertDialog dialog = lastFmDialog(host, "Band", "Tune", "");
			// Positive is love and neutral is unlove in the Last.fm dialog.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(host.waitFor(() -> server.loved.contains("ann: Band - Tune"), 5000));

			dialog = lastFmDialog(host, "Band", "Tune", "");
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			assertTrue(host.waitFor(() -> server.calls.contains("track.unlove"), 5000));
			// After the unlove call arrives, 100 ms more lets the stub finish updating its loved
			// list.
			host.run(100);
			assertTrue(server.loved.isEmpty());
		} finally {
			host.close();
		}
	}

	@Test
	public void infoButtonsOpenThePageInTheLyricsScreenOrABrowser() {
		// The stub serves these artist and album pages; the album key joins artist and album with
		// a slash.
		server.addPage("artist", "Band", "https://www.last.fm/music/Band");
		server.addPage("album", "Band/Record", "https://www.last.fm/music/Band/Record");
		AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
		try {
			infoButton(lastFmDialog(host, "Band", "", ""), 0).performClick();
			Intent page = waitForStarted(host);
			assertEquals(Lyrics.class.getName(), page.getComponent().getClassName());
			assertEquals("https://www.last.fm/music/Band", page.getDataString());
			// Building the Lyrics activity from the same intent checks that the page really loads:
			// its first content child is a WebView holding the URL.
			Lyrics lyrics = Robolectric.buildActivity(Lyrics.class, page).setup().get();
			WebView web = (WebView) ((ViewGroup) lyrics.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals("https://www.last.fm/music/Band", shadowOf(web).getLastLoadedUrl());

			// With the internal browser off, the page goes out as a plain VIEW intent with no
			// component, so a browser handles it.
			prefs.edit().putBoolean("pref_internal_browser", false).commit();
			infoButton(lastFmDialog(host, "Band", "", "Record"), 2).performClick();
			page = waitForStarted(host);
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertNull(page.getComponent());
			assertEquals("https://www.last.fm/music/Band/Record", page.getDataString());

			// An unknown track: a message and no page.
			infoButton(lastFmDialog(host, "Band", "Nothing", ""), 1).performClick();
			assertTrue(host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Cannot show Last.fm info"), 5000));
			// The unknown track's failure must not leave a started activity waiting in the queue.
			assertNull(shadowOf(host.activity).getNextStartedActivity());
		} finally {
			host.close();
		}
	}

	@Test
	public void lyricsScreenLoadingDialogGoesWithTheScreen() {
		Intent page = new Intent().setData(Uri.parse("https://www.last.fm/music/Band"));
		ActivityController<Lyrics> lyrics = Robolectric.buildActivity(Lyrics.class, page).setup();
		// 1200 ms is past the second after which the loading dialog shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Destroying the screen must dismiss the dialog it showed.
		lyrics.pause().stop().destroy();
		assertFalse(loading.isShowing());

		// Closed within the second: no dialog comes up.
		lyrics = Robolectric.buildActivity(Lyrics.class, page).setup();
		lyrics.get().finish();
		lyrics.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		// With the screen gone before the delay, the latest dialog is still the one dismissed
		// above and none new is showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void slowLookupShowsTheProgressDialogAfterASecondAndItsCancelDropsThePage() {
		server.addPage("artist", "Band", "https://www.last.fm/music/Band");
		// The latch holds the stub's info reply until it is counted down, making the lookup as
		// slow as the test needs.
		server.infoGate = new CountDownLatch(1);
		AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
		try {
			infoButton(lastFmDialog(host, "Band", "", ""), 0).performClick();
			host.run(500);
			// No dialog yet at 500 ms; it must appear within the next two seconds.
			assertFalse(searching());
			assertTrue(host.waitFor(LastFmTest::searching, 2000));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// The reply is released only after the cancel, so the lookup finishes but its page
			// must be dropped and the task cleared.
			server.infoGate.countDown();
			host.run(1000);
			assertNull(shadowOf(host.activity).getNextStartedActivity());
			assertNull(host.activity.lastFmTask);
		} finally {
			// Counting down again is harmless on a released latch and frees the stub if an
			// assertion above failed first.
			server.infoGate.countDown();
			host.close();
		}
	}

	/**
	 * True while the latest dialog is the showing progress dialog titled Searching.
	 */
	private static boolean searching() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog.isShowing() && "Searching".equals(String.valueOf(shadowOf(dialog).getTitle()));
	}

	/**
	 * Opens the Last.fm menu dialog and fills its artist, track and album fields; an empty string
	 * leaves a field blank.
	 */
	private static AlertDialog lastFmDialog(AppHost host, String artist, String track, String album) {
		// Started activities queued earlier are drained so later getNextStartedActivity calls see
		// only what the dialog starts.
		while (shadowOf(host.activity).getNextStartedActivity() != null) {
			// the start-up permission request
		}
		shadowOf(host.activity).clickMenuItem(R.id.lastfm_menu);
		// 50 ms of running lets the dialog come up before it is read.
		host.run(50);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.lastfm_love_unlove_artist)).setText(artist);
		((EditText) dialog.findViewById(R.id.lastfm_love_unlove_track)).setText(track);
		((EditText) dialog.findViewById(R.id.lastfm_love_unlove_album)).setText(album);
		return dialog;
	}

	/** The Info button of row 0 (artist), 1 (track) or 2 (album). */
	private static Button infoButton(AlertDialog dialog, int row) {
		// Two parents up from the artist field is the container of the rows; in each row the Info
		// button is the second child.
		ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.lastfm_love_unlove_artist).getParent().getParent();
		ViewGroup line = (ViewGroup) rows.getChildAt(row);
		return (Button) line.getChildAt(1);
	}

	private static Intent waitForStarted(AppHost host) {
		// A one-element array lets the lambda keep the intent it takes, since
		// getNextStartedActivity removes it from the queue.
		Intent[] started = new Intent[1];
		assertTrue(host.waitFor(() -> (started[0] = shadowOf(host.activity).getNextStartedActivity()) != null, 5000));
		return started[0];
	}

	/** A one-second WAV with a LIST/INFO chunk naming the artist and title. */
	static File taggedWav(File file, String artist, String title) throws Exception {
		// 44100 Hz, two channels, one second; IART and INAM are the INFO ids for artist and title.
		return Wav.tag(Wav.write(file, 44100, 2, 1.0), "IART", artist, "INAM", title);
	}
}
