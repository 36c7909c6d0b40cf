/*
 * Runs the Dropbox and Google Drive sources end to end against local HTTPS stubs that serve a
 * temporary folder. Static endpoints in AliasFile and DriveFile are pointed at the stub before the
 * app starts and restored afterwards. Each sign-in replays the activity hops Android would make,
 * pausing and resuming the browser screen around them. Shared scenarios take the source type, 2
 * for Dropbox and 3 for Google Drive, and each test runs one scenario for one type.
 */
package com.selvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.selvavex.ScreenUi.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import app.player.AliasFile;
import app.player.DriveFile;
import app.player.SourceConfig;
import app.player.SourceRegistry;

import com.dropbox.core.DbxHost;
import com.dropbox.core.android.AuthActivity;
import com.selvavex.stubs.DropboxStub;
import com.selvavex.stubs.GoogleStub;
import com.selvavex.stubs.LocalHttps;

import java.io.File;
import java.util.List;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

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
import org.robolectric.shadows.ShadowToast;

/**
 * Dropbox and Google Drive sources (issue 10): each against its stand-in (stubs/) over a folder,
 * through the browser's add-server dialog, the sign-in, the listing, the playlist and the player.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
	/**
	 * Holds the remote folder the stubs serve; it is deleted after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Saved when the test object is made, before any override, so tearDown can restore the static
	 * values other tests expect.
	 */
	private final DbxHost oldHost = AliasFile.HOST;
	private final Uri oldDiscovery = DriveFile.DISCOVERY_URI;
	private final String oldApi = DriveFile.API_URL;
	private LocalHttps stub;
	private File remote;
	private AppHost host;
	private Browser browser;

	@After
	public void tearDown() {
		// The app is closed first, then the stub it talks to.
		if (host != null) {
			host.close();
		}
		if (stub != null) {
			stub.close();
		}
		AliasFile.HOST = oldHost;
		DriveFile.DISCOVERY_URI = oldDiscovery;
		DriveFile.API_URL = oldApi;
		// Static, so it is cleared here for the next test.
		AuthActivity.result = null;
		// The registry is static, so removing both aliases keeps a source signed in here out of
		// later tests.
		synchronized (SourceRegistry.instance) {
			SourceRegistry.instance.sources.remove("dropbox");
			SourceRegistry.instance.sources.remove("gdrive");
		}
	}

	/** The remote folder: Music/{Live/three.wav, one.wav, two.wav}, four.wav, notes.txt. */
	private File remote() throws Exception {
		// Also kept in the field remote, which deletes() checks afterwards.
		File root = remote = folder.newFolder("remote");
		new File(root, "Music/Live").mkdirs();
		// The files differ in sample rate and channel count so the player's screens can tell them
		// apart: only three.wav is 22050 Hz mono.
		Wav.write(new File(root, "Music/one.wav"), 44100, 2, 2.0);
		Wav.write(new File(root, "Music/two.wav"), 44100, 2, 2.0);
		Wav.write(new File(root, "Music/Live/three.wav"), 22050, 1, 2.0);
		Wav.write(new File(root, "four.wav"), 44100, 2, 2.0);
		new File(root, "notes.txt").createNewFile();
		return root;
	}

	private DropboxStub dropbox() throws Exception {
		DropboxStub dropbox = new DropboxStub(remote());
		stub = dropbox;
		// All four host roles point at the stub, so every Dropbox request reaches it.
		AliasFile.HOST = new DbxHost(dropbox.host, dropbox.host, dropbox.host, dropbox.host);
		// The app starts only once the endpoints are redirected.
		start();
		return dropbox;
	}

	private GoogleStub google() throws Exception {
		GoogleStub google = new GoogleStub(remote());
		stub = google;
		// Discovery and API calls go to the stub instead of Google's endpoints.
		DriveFile.DISCOVERY_URI = Uri.parse(google.discoveryUri());
		DriveFile.API_URL = google.apiUrl();
		// AppAuth signs in through a browser, so the device has one.
		String name = "org.example.browser";
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.signatures = new Signature[] {new Signature("0123")};
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		ComponentName activity = new ComponentName(name, name + ".Browser");
		// The filter makes the package answer VIEW intents for http and https in the BROWSABLE
		// category.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		// The package is installed, registered as an activity, then given the filter, so the
		// package manager resolves browser intents to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
		start();
		return google;
	}

	/** The app, and its browser opened by the main screen's Add button. */
	private void start() {
		host = new AppHost(new Intent(Intent.ACTION_MAIN));
		browser = new Browser(host);
	}

	/** Long press on the source in the sources dialog, then its one item (Reauthorize). */
	private void reauthorize(String alias) {
		find(browser.sources(), alias).performLongClick();
		host.run(100);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The long-press menu has Reauthorize as its first item, and clicking item 0 starts a new
		// sign-in.
		assertEquals("Reauthorize", menu.getListView().getAdapter().getItem(0));
		shadowOf(menu).clickOnItem(0);
		host.run(100);
	}

	/**
	 * Dropbox's sign-in as Android runs it: the SDK's AuthActivity sends the browser to the
	 * authorize page, the page sends it back to AuthActivity, which exchanges the code; then the
	 * browser screen is back on top.
	 */
	private void dropboxSignIn() throws Exception {
		// Waits for the app to start AuthActivity, skipping other started activities.
		Intent auth = started(AuthActivity.class.getName());
		// Paused while the sign-in screens are on top and resumed afterwards, the lifecycle the
		// app sees on a device.
		browser.controller.pause();
		ActivityController<AuthActivity> activity = Robolectric.buildActivity(AuthActivity.class, auth).setup();
		// The intent AuthActivity starts carries the authorize page's URL.
		Intent web = shadowOf(activity.get()).getNextStartedActivity();
		// The authorize page's URL goes through LocalHttps.browse, and the URI it returns reaches
		// AuthActivity as a new VIEW intent.
		activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LocalHttps.browse(web.getDataString()))));
		// AuthActivity finishes once it has handled the reply.
		assertTrue(activity.get().isFinishing());
		activity.pause().stop().destroy();
		browser.controller.resume();
		host.run(100);
	}

	/**
	 * Google's, through AppAuth's screens: the management activity sends the browser to the
	 * authorize page, whose redirect comes back through RedirectUriReceiverActivity; the management
	 * activity then sends the completion PendingIntent, GoogleAuthActivity, which exchanges the code
	 * and broadcasts the result.
	 */
	private void googleSignIn() throws Exception {
		browser.controller.pause();
		String management = AuthorizationManagementActivity.class.getName();
		// Built from the intent the app started, which is the first visit to the management
		// activity.
		ActivityController<AuthorizationManagementActivity> activity = Robolectric.buildActivity(AuthorizationManagementActivity.class, started(management)).setup();
		Intent web = shadowOf(activity.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// Stopped but not destroyed, because the redirect brings the same instance back.
		activity.pause().stop();
		// The receiver is built with the page's reply URI; it starts the management activity
		// again, which started() finds next.
		Robolectric.buildActivity(RedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LocalHttps.browse(web.getDataString())))).setup();
		// The second intent resumes the stopped instance, which then finishes.
		activity.newIntent(started(management)).restart().resume();
		assertTrue(activity.get().isFinishing());
		activity.pause().stop().destroy();
		// Built from the intent the management activity sent on completion.
		Robolectric.buildActivity(GoogleAuthActivity.class, started(GoogleAuthActivity.class.getName())).setup();
		browser.controller.resume();
		host.run(100);
	}

	/** The next activity the app starts of that class (others, like the permission request, pass). */
	private Intent started(String activity) {
		// A one-element array lets the lambda store the match.
		Intent[] found = new Intent[1];
		assertTrue(activity, host.waitFor(() -> {
			// Each poll takes one intent off the application's queue, so non-matching ones, such
			// as the permission request, are discarded.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(activity)) {
				found[0] = next;
			}
			// Stays true once set, so the wait ends at the first match.
			return found[0] != null;
		}, 5000));
		return found[0];
	}

	private List<String> rows() {
		return browser.names();
	}

	private boolean shows(String... names) {
		// A listing that is still running does not count, so a list with only some of its pages
		// loaded never matches.
		return browser.dirList.listingTask == null && rows().equals(List.of(names));
	}

	/** A tap on a folder row opens it. */
	private void open(String name) {
		// Clicks by position, found from the names currently shown.
		browser.dirList.listView.performItemClick(null, rows().indexOf(name), 0);
	}

	/** A long press selects each row; OK hands the selection to the playlist. */
	private void addToPlaylist(String... names) {
		browser.select(names);
		browser.accept();
	}

	private SourceConfig source(String alias) {
		return SourceRegistry.getSource(alias);
	}

	/** Adds a source of that type (2 Dropbox, 3 Google Drive) and signs in; its root opens. */
	private void addAndSignIn(int type) throws Exception {
		browser.addServer(type, false);
		signIn(type);
		// Three entries come in two pages.
		assertTrue(rows().toString(), host.waitFor(() -> shows("Music", "four.wav", "notes.txt"), 5000));
	}

	private void signIn(int type) throws Exception {
		// Type 2 is Dropbox; every other type takes the Google route.
		if (type == 2) {
			dropboxSignIn();
		} else {
			googleSignIn();
		}
	}

	/** Into Music; its folder Live and the file two.wav go to the playlist and play. */
	private void folderAndFilePlay(int type) throws Exception {
		addAndSignIn(type);
		open("Music");
		assertTrue(rows().toString(), host.waitFor(() -> shows("Live", "one.wav", "two.wav"), 5000));
		// Live expands to its one file, three.wav, so the playlist holds two entries.
		addToPlaylist("Live", "two.wav");
		assertTrue(host.screen(), host.waitFor(() -> host.activity.playlistAdapter.getCount() == 2, 5000));
		PlayerService service = host.activity.playerService;
		host.activity.play(null);
		// Waits until an entry is playing and at least one second has passed in it.
		assertTrue(host.screen(), host.waitFor(() -> service.player.playingEntry != null && service.currentPosSec >= 1, 8000));
		String screens = host.screen();
		host.activity.next(null);
		// Both screens are kept and checked together, so each of the two formats must have shown
		// on one of them.
		assertTrue(host.screen(), host.waitFor(() -> service.currentIndex == 1 && service.currentPosSec >= 1, 8000));
		screens += host.screen();
		assertTrue(screens, screens.contains("22050 Hz, mono") && screens.contains("44100 Hz, stereo"));
	}

	/** four.wav to the playlist, then the playlist menu Remove, All, "delete permanently" confirmed. */
	private void deletes(int type) throws Exception {
		addAndSignIn(type);
		addToPlaylist("four.wav");
		assertTrue(host.screen(), host.waitFor(() -> host.activity.playlistAdapter.getCount() == 1, 5000));
		remove(host, "All", true);
		ok(host);
		// The file is removed from the stub's folder, while notes.txt, never in the playlist,
		// stays.
		assertTrue(host.waitFor(() -> !new File(remote, "four.wav").exists(), 5000));
		assertTrue(new File(remote, "notes.txt").exists());
	}

	/**
	 * The source is registered with the credential (refresh token inside) and saved in the
	 * database; a second sign-in from the sources dialog replaces the credential of the same source.
	 */
	private void savedAndReauthorized(int type, String alias) throws Exception {
		addAndSignIn(type);
		SourceConfig source = source(alias);
		assertEquals(type, source.kind);
		assertNotNull(source.accessToken);
		// The stub's credential keeps the refresh token in username, which the check finds by its
		// text.
		assertTrue(source.username, source.username.contains("refresh"));
		// The source is saved once, under the filesystem list.
		assertEquals(List.of(alias), host.activity.playerService.bookmarkDb.getNames("filesystem"));
		String credential = source.username;
		reauthorize(alias);
		signIn(type);
		// A new credential replaces the old one for the same alias, and no second entry is saved.
		assertNotEquals(credential, source(alias).username);
		assertEquals(List.of(alias), host.activity.playerService.bookmarkDb.getNames("filesystem"));
		assertTrue(host.waitFor(() -> shows("Music", "four.wav", "notes.txt"), 5000));
	}

	/** After the access token expires, the next listing gets a new one with the refresh token. */
	private void refreshes(int type, String alias) throws Exception {
		addAndSignIn(type);
		String token = source(alias).accessToken;
		// Each stub type has its own expireTokens and refreshes counter, hence the casts.
		if (type == 2) {
			((DropboxStub) stub).expireTokens();
		} else {
			((GoogleStub) stub).expireTokens();
		}
		open("Music");
		assertTrue(rows().toString(), host.waitFor(() -> shows("Live", "one.wav", "two.wav"), 5000));
		// Exactly one refresh: listing Music needed a new token only once.
		assertEquals(1, type == 2 ? ((DropboxStub) stub).refreshes : ((GoogleStub) stub).refreshes);
		assertNotEquals(token, source(alias).accessToken);
	}

	/** The user says no on the authorize page: a message, and no source. */
	private void refused(int type, String alias, String message) throws Exception {
		browser.addServer(type, false);
		signIn(type);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		// No source is registered in memory, and none is saved in the database.
		assertNull(source(alias));
		assertTrue(host.activity.playerService.bookmarkDb.getNames("filesystem").isEmpty());
	}

	@Test
	public void dropboxFolderAndFileGoToThePlaylistAndPlay() throws Exception {
		// Each test makes its stub and starts the app, then runs the shared scenario with the
		// type.
		dropbox();
		folderAndFilePlay(2);
	}

	@Test
	public void dropboxDeletesAFile() throws Exception {
		dropbox();
		deletes(2);
	}

	@Test
	public void dropboxIsSignedInSavedAndReauthorizedFromTheSourcesDialog() throws Exception {
		dropbox();
		savedAndReauthorized(2, "dropbox");
	}

	@Test
	public void dropboxExpiredTokenIsRefreshed() throws Exception {
		dropbox();
		refreshes(2, "dropbox");
	}

	@Test
	public void dropboxRefusedSignInSavesNothing() throws Exception {
		// refuse is set on the stub before the sign-in, so the authorize page says no.
		dropbox().refuse = true;
		refused(2, "dropbox", "Dropbox authentication has failed");
	}

	@Test
	public void driveFolderAndFileGoToThePlaylistAndPlay() throws Exception {
		google();
		folderAndFilePlay(3);
	}

	@Test
	public void driveDeletesAFile() throws Exception {
		google();
		deletes(3);
	}

	@Test
	public void driveIsSignedInSavedAndReauthorizedFromTheSourcesDialog() throws Exception {
		google();
		savedAndReauthorized(3, "gdrive");
	}

	@Test
	public void driveExpiredTokenIsRefreshed() throws Exception {
		google();
		refreshes(3, "gdrive");
	}

	@Test
	public void driveRefusedSignInSavesNothing() throws Exception {
		google().refuse = true;
		refused(3, "gdrive", "Google Drive authentication has failed");
	}
}
