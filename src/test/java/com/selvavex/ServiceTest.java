/*
 * Starts PlayerService under Robolectric, fills its playlist with short WAV files written to a
 * temporary folder, and drives it with command intents the way its notification, widget,
 * media-button receiver and media session send them. The tests then check the notification and
 * widget views, the metachanged broadcasts, database rows and what a restarted service restores.
 * Every service started through start() is kept in running and destroyed in tearDown, so a test
 * that destroys one itself removes it from the list first. All waits poll through AppHost.until,
 * and a service counts as playing while its queue is non-empty.
 */
package com.selvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadata;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.player.BookmarkDatabase;
import app.player.DirectoryListing;
import app.player.SourceConfig;
import app.player.SourceRegistry;
import app.player.Track;

/**
 * PlayerService outside the screen, as Robolectric starts it and the manifest joins it: the
 * notification, the widget, media buttons, commands, what survives a restart, most played,
 * bookmarks, saved network sources, the metadata broadcast and background deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/**
	 * Holds the WAV files each test writes; JUnit removes it after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Application app;
	/**
	 * Controllers from start(), destroyed in tearDown; one destroyed earlier must be removed here
	 * first or it would be destroyed twice.
	 */
	final List<ServiceController<PlayerService>> running = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Commands sent in a row would fall in the media-button ignore time; one test sets it back.
		prefs().edit().putInt("pref_media_button_ignore_time", 0).commit();
	}

	/**
	 * Destroys every service still registered, then idles so work the destroys leave behind can
	 * settle before the next test.
	 */
	@After
	public void tearDown() {
		for (ServiceController<PlayerService> c : running) {
			c.destroy();
		}
		idle(100);
	}

	/**
	 * The same default preferences the service reads; edits use commit() so the service sees them
	 * before the next step runs.
	 */
	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * create() runs only onCreate; commands reach the service later through deliver().
	 */
	ServiceController<PlayerService> start() {
		ServiceController<PlayerService> c = Robolectric.buildService(PlayerService.class).create();
		running.add(c);
		return c;
	}

	/** Appends WAV files of the given names to the playlist, as the loader fills it; nothing plays yet. */
	void load(PlayerService s, double seconds, String... names) throws Exception {
		// Target size is taken before enqueueing, e.g. 2 tracks already loaded plus one name waits
		// for 3.
		int count = s.tracks.size() + names.length;
		ArrayList<String> paths = new ArrayList<>();
		for (String name : names) {
			// Each file is 8000 Hz mono, seconds long, named after the given name.
			paths.add(Wav.write(new File(folder.getRoot(), name + ".wav"), 8000, 1, seconds).getPath());
		}
		// enqueueSongs fills tracks asynchronously, which is why the size is polled rather than
		// read once.
		s.enqueueSongs(paths, null, null, false, 0);
		assertTrue(waitFor(() -> s.tracks.size() == count, 5000));
	}

	/** Hands an intent to the service as Android does for startService. */
	static void deliver(ServiceController<PlayerService> c, Intent intent) {
		// A null intent means the click or broadcast started no service.
		assertNotNull("no service started", intent);
		// Checks the intent names the service's component explicitly, so a wrongly addressed
		// pending intent fails here instead of being handed to the service anyway.
		assertEquals(new ComponentName("com.selvavex", PlayerService.class.getName()), intent.getComponent());
		// Runs onStartCommand with flags 0 and start id 1, as the system would for a startService
		// call.
		c.withIntent(intent).startCommand(0, 1);
	}

	void command(ServiceController<PlayerService> c, String action) {
		// setClass makes the intent explicit so deliver's component check passes.
		deliver(c, new Intent(action).setClass(app, PlayerService.class));
	}

	/** NEXT as often as index says, PLAY until a second has played, then PAUSE; returns the time saved. */
	long playAndPause(ServiceController<PlayerService> c, PlayerService s, int index) {
		// Each NEXT moves the current index by one, e.g. index 2 sends two NEXTs starting from
		// track 0.
		for (int i = 0; i < index; i++) {
			command(c, "com.selvavex.NEXT");
		}
		command(c, "com.selvavex.PLAY");
		assertTrue(waitFor(() -> playing(s), 3000));
		// Waiting for a full second makes sure the pause saves a non-zero position.
		assertTrue(waitFor(() -> s.currentPosSec >= 1, 5000));
		command(c, "com.selvavex.PAUSE");
		// Paused means a resume point exists and the queue is empty; only then is savedPosition
		// final.
		assertTrue(waitFor(() -> s.resumeAvailable && !playing(s), 3000));
		return s.savedPosition;
	}

	/**
	 * The queue is read under PlayerService.LOCK so the check does not see it midway through a
	 * change.
	 */
	static boolean playing(PlayerService s) {
		synchronized (PlayerService.LOCK) {
			return !s.queue.isEmpty();
		}
	}

	static boolean waitFor(BooleanSupplier condition, long ms) {
		return AppHost.until(condition, ms);
	}

	/**
	 * The condition never holds, so this waits the whole time while other work runs.
	 */
	static void idle(long ms) {
		waitFor(() -> false, ms);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The drawable resource id as recorded by Robolectric, comparable with R.drawable constants.
	 */
	static int icon(View root, int id) {
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * True only for VISIBLE; GONE and INVISIBLE both count as hidden.
	 */
	static boolean visible(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void notificationShowsTheTrackFollowsItsPrefsAndItsButtonsReachTheService() throws Exception {
		ServiceController<PlayerService> c = start();
		PlayerService s = c.get();
		load(s, 20, "first", "second");
		command(c, "com.selvavex.PLAY");
		assertTrue(waitFor(() -> playing(s), 3000));
		// The service posts its foreground notification under id 1.
		assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
		Notification n = shadowOf(s).getLastForegroundNotification();
		// The RemoteViews are inflated into a throwaway parent so their texts and icons can be
		// read.
		View v = n.contentView.apply(app, new FrameLayout(app));
		assertEquals("SelvaVex", text(v, R.id.notificationTitle));
		assertEquals("first", text(v, R.id.notificationText));
		assertEquals("Pause", v.findViewById(R.id.notificationPlayStop).getContentDescription());
		assertEquals(R.drawable.pause_button_holo, icon(v, R.id.notificationPlayStop));
		assertTrue(visible(v, R.id.notificationPrev));
		assertFalse(visible(v, R.id.notificationExit));
		assertFalse(visible(v, R.id.notificationImage));

		// Only preferences change here; no command is sent, yet the posted notification is
		// rebuilt.
		prefs().edit().putBoolean("pref_notification_holo", false).putBoolean("pref_notification_prev", false)
			.putBoolean("pref_notification_exit", true).putBoolean("pref_notification_icon", true).commit();
		NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// Reads the current notification from the NotificationManager, since the one captured
		// earlier is outdated.
		v = shadowOf(manager).getNotification(1).contentView.apply(app, new FrameLayout(app));
		assertEquals(R.drawable.pause_button, icon(v, R.id.notificationPlayStop));
		assertEquals(R.drawable.fwd_button, icon(v, R.id.notificationNext));
		assertFalse(visible(v, R.id.notificationPrev));
		assertTrue(visible(v, R.id.notificationExit));
		assertTrue(visible(v, R.id.notificationImage));

		// Tapping the notification opens the playlist screen.
		n.contentIntent.send();
		assertEquals(SelvaVex.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Clicking a RemoteViews button fires its pending intent, which Robolectric records as a
		// started service that deliver then hands over.
		v.findViewById(R.id.notificationNext).performClick();
		deliver(c, shadowOf(app).getNextStartedService());
		assertTrue(waitFor(() -> s.currentIndex == 1 && playing(s), 3000));
		// s.notification is the most recently built notification, now showing the second track.
		v = s.notification.contentView.apply(app, new FrameLayout(app));
		assertEquals("second", text(v, R.id.notificationText));
		v.findViewById(R.id.notificationPlayStop).performClick();
		deliver(c, shadowOf(app).getNextStartedService());
		assertTrue(waitFor(() -> s.resumeAvailable && !playing(s), 3000));
		v = s.notification.contentView.apply(app, new FrameLayout(app));
		// After a pause the same button offers Play.
		assertEquals("Play", v.findViewById(R.id.notificationPlayStop).getContentDescription());
	}

	@Test
	public void widgetOpensTheAppSendsCommandsAndFollowsTheTrack() throws Exception {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// No service yet: the provider draws the idle widget itself.
		int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
		View w = shadowOf(widgets).getViewFor(id);
		assertEquals("SelvaVex", text(w, R.id.widget_text));
		assertEquals("Play", w.findViewById(R.id.widget_button_play_stop).getContentDescription());
		assertEquals(R.drawable.play_button_holo, icon(w, R.id.widget_button_play_stop));
		w.findViewById(R.id.widget_text).performClick();
		assertEquals(SelvaVex.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The play intent is kept and delivered only after the service exists, below.
		w.findViewById(R.id.widget_button_play_stop).performClick();
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals("com.selvavex.PLAY", play.getAction());

		// The service updates all widgets of the provider at once; Robolectric's widget service
		// drops those updates, so the launcher's part is played here: hand them to the widgets.
		Class<?> service = Class.forName("com.android.internal.appwidget.IAppWidgetService");
		// Replaces the manager's binder with a proxy that forwards only updateAppWidgetProvider,
		// applying its views to every widget id of that provider; every other call returns null.
		ReflectionHelpers.setField(widgets, "mService", Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) -> {
			if (method.getName().equals("updateAppWidgetProvider")) {
				widgets.updateAppWidget(widgets.getAppWidgetIds((ComponentName) args[0]), (android.widget.RemoteViews) args[1]);
			}
			return null;
		}));
		ServiceController<PlayerService> c = start();
		PlayerService s = c.get();
		load(s, 20, "first", "second");
		// The intent captured from the idle widget's button starts playback.
		deliver(c, play);
		assertTrue(waitFor(() -> playing(s), 3000));
		w = shadowOf(widgets).getViewFor(id);
		assertEquals("first", text(w, R.id.widget_text));
		assertEquals("Pause", w.findViewById(R.id.widget_button_play_stop).getContentDescription());
		w.findViewById(R.id.widget_button_next).performClick();
		deliver(c, shadowOf(app).getNextStartedService());
		// Polled because the widget is redrawn after the service has moved to the next track.
		assertTrue(waitFor(() -> "second".equals(text(shadowOf(widgets).getViewFor(id), R.id.widget_text)), 3000));

		prefs().edit().putBoolean("pref_widget_prev", false).commit();
		// Changing the preference redraws the widget at once, with no command sent.
		assertFalse(visible(shadowOf(widgets).getViewFor(id), R.id.widget_button_prev));
		// A widget (re)drawn blank asks the manifest's receiver, which draws the current track.
		android.widget.RemoteViews blank = new android.widget.RemoteViews("com.selvavex", R.layout.widget);
		blank.setTextViewText(R.id.widget_text, "");
		widgets.updateAppWidget(id, blank);
		assertEquals("", text(shadowOf(widgets).getViewFor(id), R.id.widget_text));
		// The broadcast is restricted to this package so that it reaches the receiver declared in
		// the manifest.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage("com.selvavex").putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		// Gives the broadcast time to be dispatched and the widget to be redrawn.
		idle(50);
		assertEquals("second", text(shadowOf(widgets).getViewFor(id), R.id.widget_text));
	}

	static Intent mediaKey(int action, int code) {
		return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
	}

	@Test
	public void mediaButtonsReachTheServiceThroughTheReceiverAndTheSession() throws Exception {
		ServiceController<PlayerService> c = start();
		PlayerService s = c.get();
		load(s, 20, "first", "second", "third");

		app.sendBroadcast(mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		// Lets the receiver run and turn the key into a service intent.
		idle(20);
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals("com.selvavex.PLAY_PAUSE", sent.getAction());
		deliver(c, sent);
		assertTrue(waitFor(() -> playing(s), 3000));

		// Key releases and, with pref_media_buttons off, every key start nothing.
		app.sendBroadcast(mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
		prefs().edit().putBoolean("pref_media_buttons", false).commit();
		app.sendBroadcast(mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		idle(20);
		// Neither the key release nor the key pressed while the preference was off started a
		// service.
		assertNull(shadowOf(app).getNextStartedService());
		prefs().edit().putBoolean("pref_media_buttons", true).commit();

		// The media session's callback: the key arrives as the system delivers it to the session.
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(s.mediaSession, "mCbStub"), "onMediaButton", from(String.class, "com.android.systemui"), from(int.class, 1), from(int.class, 1000),
			from(Intent.class, mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)), from(int.class, 0), from(android.os.ResultReceiver.class, null));
		assertTrue(waitFor(() -> s.currentIndex == 1 && playing(s), 3000));

		// Presses closer together than the ignore time count once.
		prefs().edit().putInt("pref_media_button_ignore_time", 1000).commit();
		// Waiting past the 1000 ms window keeps the earlier press from swallowing the next one.
		idle(1100);
		app.sendBroadcast(mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		app.sendBroadcast(mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		idle(20);
		// Both presses produced intents; the service drops the second because it falls inside the
		// window.
		deliver(c, shadowOf(app).getNextStartedService());
		deliver(c, shadowOf(app).getNextStartedService());
		idle(300);
		// Index 2 rather than 3: of the two NEXT presses, only the first moved the playlist.
		assertEquals(2, s.currentIndex);
		// About 320 ms have already passed, so 900 more puts the next press outside the 1000 ms
		// window.
		idle(900);
		app.sendBroadcast(mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		idle(20);
		deliver(c, shadowOf(app).getNextStartedService());
		assertTrue(waitFor(() -> s.currentIndex == 1, 3000));
	}

	@Test
	public void commandsByIntentDriveThePlayerAndExitEndsIt() throws Exception {
		// The notification and widget's actions resolve to the service through the manifest.
		assertEquals(PlayerService.class.getName(), app.getPackageManager()
			.resolveService(new Intent("com.selvavex.PLAY_PAUSE").setPackage("com.selvavex"), 0).serviceInfo.name);
		ServiceController<PlayerService> c = start();
		PlayerService s = c.get();
		load(s, 20, "first", "second", "third");
		assertTrue(playAndPause(c, s, 0) > 0);
		command(c, "com.selvavex.PLAY_PAUSE");
		// audible again, so the pause has a position to keep
		assertTrue(waitFor(() -> playing(s) && !s.tracks.get(0).buffering, 3000));
		command(c, "com.selvavex.PLAY_PAUSE");
		assertTrue(waitFor(() -> s.resumeAvailable && !playing(s), 3000));
		command(c, "com.selvavex.NEXT");
		// While paused, NEXT changes the index right away without starting playback.
		assertEquals(1, s.currentIndex);
		command(c, "com.selvavex.PLAY");
		assertTrue(waitFor(() -> playing(s), 3000));
		command(c, "com.selvavex.NEXT");
		assertTrue(waitFor(() -> s.currentIndex == 2 && playing(s), 3000));
		command(c, "com.selvavex.PREV");
		assertTrue(waitFor(() -> s.currentIndex == 1 && playing(s), 3000));
		command(c, "com.selvavex.STOP");
		// STOP, unlike PAUSE, leaves no resume point.
		assertTrue(waitFor(() -> !playing(s) && !s.resumeAvailable, 3000));
		// The stopped service still remembers the current track.
		assertEquals(1, s.currentIndex);

		command(c, "com.selvavex.EXIT");
		// EXIT ends the service, so tearDown must not destroy it again.
		running.remove(c);
		assertNull(PlayerService.getInstance());
		assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Robolectric records that the process killed itself.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertFalse(s.foreground);
	}

	@Test
	public void trackChangeIsBroadcastAndNamedInTheMediaSession() throws Exception {
		ServiceController<PlayerService> c = start();
		PlayerService s = c.get();
		// The session's binder stands for the system's session record, which keeps what it is sent.
		List<MediaMetadata> sent = new ArrayList<>();
		// The real binder is kept; the proxy records each setMetadata argument and forwards every
		// call to it, so the session keeps working.
		Object binder = ReflectionHelpers.getField(s.mediaSession, "mBinder");
		Class<?> session = Class.forName("android.media.session.ISession");
		ReflectionHelpers.setField(s.mediaSession, "mBinder", Proxy.newProxyInstance(session.getClassLoader(), new Class<?>[] {session}, (proxy, method, args) -> {
			if (method.getName().equals("setMetadata")) {
				sent.add((MediaMetadata) args[0]);
			}
			return method.invoke(binder, args);
		}));
		// The second file carries RIFF INFO artist and title tags; the first has none.
		Wav.tag(Wav.write(new File(folder.getRoot(), "tagged.wav"), 8000, 1, 20), "IART", "Some Artist", "INAM", "Some Title");
		ArrayList<String> paths = new ArrayList<>();
		paths.add(Wav.write(new File(folder.getRoot(), "plain.wav"), 8000, 1, 20).getPath());
		paths.add(new File(folder.getRoot(), "tagged.wav").getPath());
		s.enqueueSongs(paths, null, null, false, 0);
		assertTrue(waitFor(() -> s.tracks.size() == 2, 5000));
		command(c, "com.selvavex.PLAY");
		assertTrue(waitFor(() -> playing(s), 3000));
		Intent meta = lastMetaChanged();
		// An untagged file broadcasts a single space as artist and the file name without extension
		// as track.
		assertEquals(" ", meta.getStringExtra("artist"));
		assertEquals("plain", meta.getStringExtra("track"));
		assertTrue(meta.getBooleanExtra("playing", false));
		assertEquals("plain", sent.get(sent.size() - 1).getString(MediaMetadata.METADATA_KEY_TITLE));

		command(c, "com.selvavex.NEXT");
		assertTrue(waitFor(() -> s.currentIndex == 1 && playing(s), 3000));
		meta = lastMetaChanged();
		assertEquals("Some Artist", meta.getStringExtra("artist"));
		assertEquals("Some Title", meta.getStringExtra("track"));
		// The session title comes from getName with the current preferences, not from the
		// broadcast's track extra.
		assertEquals(s.tracks.get(1).getName(s, s.prefs), sent.get(sent.size() - 1).getString(MediaMetadata.METADATA_KEY_TITLE));
		command(c, "com.selvavex.STOP");
		assertTrue(waitFor(() -> !playing(s), 3000));
		// STOP broadcasts once more with playing false.
		assertFalse(lastMetaChanged().getBooleanExtra("playing", true));
	}

	/**
	 * Scans every broadcast sent so far and keeps the last metachanged one; fails if none was
	 * sent.
	 */
	Intent lastMetaChanged() {
		Intent last = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.music.metachanged".equals(i.getAction())) {
				last = i;
			}
		}
		assertNotNull(last);
		return last;
	}

	@Test
	public void playlistAndPositionSurviveARestart() throws Exception {
		// Audiobook mode on exit makes the service keep the paused position as well as the track.
		prefs().edit().putBoolean("pref_audiobook_mode_exit", true).commit();
		ServiceController<PlayerService> c = start();
		PlayerService s = c.get();
		load(s, 20, "first", "second", "third");
		long paused = playAndPause(c, s, 1);
		// After at least one second of play the saved position is at least this large.
		assertTrue(paused >= 1000000);
		running.remove(c);
		// Removed from running before the destroy, so tearDown will not destroy it a second time.
		c.destroy();

		// Audiobook mode: the restarted service is back on the track, paused at the same time, and
		// a play sent while the playlist is still loading resumes it from there.
		ServiceController<PlayerService> c2 = start();
		PlayerService s2 = c2.get();
		// PLAY is sent before the restored playlist has finished loading.
		command(c2, "com.selvavex.PLAY");
		assertTrue(waitFor(() -> s2.tracks.size() == 3 && playing(s2), 5000));
		assertEquals("second", s2.tracks.get(s2.currentIndex).getName(s2, s2.prefs));
		assertEquals(paused, s2.savedPosition);
		// Moves to index 2, which the next restart should restore.
		command(c2, "com.selvavex.NEXT");
		// Turned off before the destroy, so this service's exit saves without a resume position.
		prefs().edit().putBoolean("pref_audiobook_mode_exit", false).commit();
		running.remove(c2);
		c2.destroy();

		// Without it only the track is kept.
		ServiceController<PlayerService> c3 = start();
		PlayerService s3 = c3.get();
		assertTrue(waitFor(() -> s3.tracks.size() == 3, 5000));
		idle(100);
		assertEquals(2, s3.currentIndex);
		// Index 2 is restored with no resume point, because the mode was off when the service was
		// destroyed.
		assertFalse(s3.resumeAvailable);
		running.remove(c3);
		c3.destroy();

		// A resume point with no current track (the current one was external) starts at
		// pref_exit_position.
		s3.bookmarkDb.clearBookmark("");
		// pref_exit_position 1 is the index the next restart should land on when the saved list
		// has no current track.
		prefs().edit().putInt("pref_exit_position", 1).commit();
		ServiceController<PlayerService> c4 = start();
		PlayerService s4 = c4.get();
		assertEquals(0, s4.tracks.size());
		load(s4, 1, "a", "b");
		// A listing built from the tracks alone, with no current entry marked.
		DirectoryListing listing = new DirectoryListing();
		for (Track t : s4.tracks) {
			listing.entries.add(PlayerService.toBookmarkItem(t));
		}
		running.remove(c4);
		c4.destroy();
		// Written after c4 is destroyed, so this listing is what c5 reads at start.
		s4.bookmarkDb.save("", listing);
		ServiceController<PlayerService> c5 = start();
		PlayerService s5 = c5.get();
		assertTrue(waitFor(() -> s5.tracks.size() == 2, 5000));
		idle(100);
		// With no current track in the listing, the index comes from pref_exit_position.
		assertEquals(1, s5.currentIndex);
	}

	@Test
	public void notificationRefreshesSaveTheResumeTrackAndTime() throws Exception {
		prefs().edit().putBoolean("pref_audiobook_mode_exit", true).commit();
		ServiceController<PlayerService> c = start();
		PlayerService s = c.get();
		load(s, 20, "first", "second", "third");
		long paused = playAndPause(c, s, 1);
		// The pause's refresh finds the playlist unchanged and writes the position only.
		synchronized (s.bookmarkDb.lock) {
			try (Cursor row = s.bookmarkDb.getReadableDatabase().query("bookmark_names", new String[] {"current", "time"}, "`name` = ?", new String[] {""}, null, null, null)) {
				assertTrue(row.moveToFirst());
				// current is the index paused at by playAndPause, and time is its saved position.
				assertEquals(1, row.getInt(0));
				assertEquals(paused, row.getLong(1));
			}
		}
	}

	/** The favorites table: file name and play count. */
	static Map<String, Integer> mostPlayed(BookmarkDatabase db) {
		Map<String, Integer> played = new TreeMap<>();
		synchronized (db.lock) {
			try (Cursor cursor = db.getReadableDatabase().query("favorites", new String[] {"file", "played"}, null, null, null, null, null)) {
				while (cursor.moveToNext()) {
					played.put(new File(cursor.getString(0)).getName(), cursor.getInt(1));
				}
			}
		}
		return played;
	}

	@Test
	public void finishedTracksAreCountedUnlessTurnedOff() throws Exception {
		// AppHost starts the main screen together with its service.
		AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
		try {
			PlayerService s = host.service.get();
			// 0.3-second tracks end quickly, so whole plays finish within the waits.
			load(s, 0.3, "once", "twice");
			// Played to the end by the player: the first track, then on to the second, then it again.
			s.playAt(0);
			assertTrue(host.waitFor(() -> mostPlayed(s.bookmarkDb).size() == 2 && !playing(s), 5000));
			s.playAt(1);
			// Playing the second track again raises its count to 2.
			assertTrue(host.waitFor(() -> Integer.valueOf(2).equals(mostPlayed(s.bookmarkDb).get("twice.wav")) && !playing(s), 5000));
			prefs().edit().putBoolean("pref_remember_most_played", false).commit();
			load(s, 0.3, "never");
			s.playAt(2);
			assertTrue(host.waitFor(() -> s.currentIndex == 2 && !playing(s), 5000));
			// The track played with counting off is absent, and the other counts are unchanged.
			assertEquals("{once.wav=1, twice.wav=2}", mostPlayed(s.bookmarkDb).toString());
		} finally {
			host.close();
		}
	}

	@Test
	public void bookmarkBringsBackTheListAndTheCurrentTracksTime() throws Exception {
		ServiceController<PlayerService> c = start();
		PlayerService s = c.get();
		load(s, 20, "first", "second", "third");
		// Paused on the third track, which the bookmark records as current.
		long paused = playAndPause(c, s, 2);
		// The bookmark dialog's "whole list" choice.
		s.saveBookmark("evening", false);

		// The appended track becomes index 3; playing and pausing it moves savedPosition away from
		// the bookmarked time.
		load(s, 5, "other");
		s.playAt(3);
		idle(300);
		command(c, "com.selvavex.PAUSE");
		assertTrue(waitFor(() -> s.resumeAvailable && s.savedPosition != paused, 3000));
		// Loading it as the bookmark dialog does, replacing the list: the tracks come back and the
		// current one plays on from its time (audiobook mode for bookmarks is on by default).
		s.loadBookmark("evening", s.tracks.size(), -1, true);
		assertTrue(waitFor(() -> s.tracks.size() == 3 && playing(s), 5000));
		assertEquals("third", s.tracks.get(s.currentIndex).getName(s, s.prefs));
		// The position comes back from the bookmark, not from the pause just before.
		assertEquals(paused, s.savedPosition);
	}

	@Test
	public void savedNetworkSourcesAreLoadedWithTheirPasswordsAtStart() throws Exception {
		ServiceController<PlayerService> c = start();
		PlayerService s = c.get();
		s.bookmarkDb.saveSource("nas", new SourceConfig(1, "192.168.1.2", "joe", "secret", "WORKGROUP", "music"), true);
		s.bookmarkDb.saveSource("dav", new SourceConfig(5, "https://dav.example", "ann", "pässword", null, "/"), true);
		s.bookmarkDb.saveSource("box", new SourceConfig(2, null, "token", "refresh", null, null), true);
		// The stored password column does not hold the plain text.
		synchronized (s.bookmarkDb.lock) {
			try (Cursor rows = s.bookmarkDb.getReadableDatabase().query("filesystem", new String[] {"password"}, "`name` = ?", new String[] {"nas"}, null, null, null)) {
				rows.moveToFirst();
				assertFalse(rows.getString(0).contains("secret"));
			}
		}
		running.remove(c);
		c.destroy();
		try {
			// Emptying the registry makes getSource below return only what the new service loads
			// at start.
			SourceRegistry.instance.sources = new TreeMap<>();
			start();
			SourceConfig nas = SourceRegistry.getSource("nas");
			assertEquals(1, nas.kind);
			assertEquals("192.168.1.2", nas.host);
			assertEquals("joe", nas.username);
			assertEquals("secret", nas.password);
			assertEquals("WORKGROUP", nas.domain);
			assertEquals("music", nas.root);
			assertEquals("pässword", SourceRegistry.getSource("dav").password);
			assertEquals("refresh", SourceRegistry.getSource("box").password);
			assertTrue(SourceRegistry.hasSource("box"));
		} finally {
			// Reset again so later tests do not see these sources.
			SourceRegistry.instance.sources = new TreeMap<>();
		}
	}

	@Test
	public void removeAndDeleteDeletesTheFilesInTheBackground() throws Exception {
		ServiceController<PlayerService> c = start();
		PlayerService s = c.get();
		load(s, 1, "drop", "gone", "keep");
		File drop = new File(folder.getRoot(), "drop.wav");
		File gone = new File(folder.getRoot(), "gone.wav");
		// The screen's "Not selected" choice with "delete permanently": the selected row stays.
		s.tracks.get(2).ready = true;
		// Removed beforehand, so deleting this file in the background fails and is reported.
		assertTrue(gone.delete());
		// The removed indices come back highest first: 1, then 0.
		assertEquals(List.of(1, 0), s.removeSongs(2, s.tracks.size(), true));
		assertEquals(1, s.tracks.size());
		assertTrue(waitFor(() -> !drop.exists(), 3000));
		assertTrue(new File(folder.getRoot(), "keep.wav").exists());
		// The failure is shown as a toast naming the path.
		assertTrue(waitFor(() -> ("Cannot delete: " + gone.getPath()).equals(ShadowToast.getTextOfLatestToast()), 3000));
	}
}
