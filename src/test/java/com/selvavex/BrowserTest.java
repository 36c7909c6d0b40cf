/*
 * Drives the DirList browser the way a user would, through the main screen's Add button, over real
 * files made in a temporary folder. It checks what the browser lists, selects, filters and hands
 * back. Every test shares one setup: the last-place preference points at the folder, the app
 * starts, and all files access is denied, which is why most listings end with the "Allow all files
 * access" row. Helpers tap rows, press menus and pick dialog rows, then idle after each step until
 * the listing task is gone.
 */
package com.selvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.player.LocalFile;
import app.player.SourceConfig;
import app.player.SourceRegistry;

import com.selvavex.stubs.MediaStoreProvider;

import java.io.File;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The file browser (DirList) as the main screen's add button opens it, on folders made here. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	/**
	 * Gives each test a fresh folder, deleted afterwards, so files made in one test never show up
	 * in another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	AppHost host;
	/**
	 * The request that opened the browser, kept so that giveResult can answer it.
	 */
	ShadowActivity.IntentForResult started;
	ActivityController<DirList> browser;
	DirList dl;
	SharedPreferences prefs;
	File root;

	@Before
	public void setUp() throws Exception {
		// Every test's files go under this folder; storing its path as currentDir makes the
		// browser open there.
		root = folder.newFolder("music");
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("currentDir", root.getPath()).commit();
		host = new AppHost(new Intent(Intent.ACTION_MAIN));
		// Denied access is what adds the "Allow all files access" row to each listing.
		allFilesAccess(false);
	}

	/** As Android has it: a primary external volume, and the all files access op set for the app. */
	void allFilesAccess(boolean granted) {
		// Adds a primary volume only when none exists, so repeated calls keep a single volume.
		if (Environment.buildExternalStorageAppFilesDirs("x").length == 0) ShadowEnvironment.addExternalDir("primary");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
				RuntimeEnvironment.getApplication().getApplicationInfo().uid, RuntimeEnvironment.getApplication().getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@After
	public void tearDown() {
		// Skipped when no browser was opened or when it is already finishing.
		if (browser != null && !dl.isFinishing()) browser.pause().stop().destroy();
		host.close();
	}

	/** The add button, then the browser started for its result, its first listing done. */
	DirList open() {
		ScreenUi.click(host, "Add");
		// The Add button starts the browser for a result; the shadow only records that request, so
		// the activity is built here from its intent.
		started = shadowOf(host.activity).getNextStartedActivityForResult();
		browser = Robolectric.buildActivity(DirList.class, started.intent).setup();
		dl = browser.get();
		// Waits for the first listing. The loop after it then discards every other request the
		// browser started, so later checks see only the requests a test causes.
		idle();
		// the storage permission request of the app's start
		while (shadowOf(dl).getNextStartedActivityForResult() != null);
		return dl;
	}

	void idle() {
		// Fails the test if the listing is still running after 5 seconds; the extra 50 ms lets
		// whatever the finished listing posts run.
		assertTrue(host.waitFor(() -> dl.listingTask == null, 5000));
		host.run(50);
	}

	/** Hands the browser's result back to the main screen as Android does. */
	void giveResult() {
		browser.pause().stop().destroy();
		// Matches the request by its intent, so the main screen handles the reply as the answer to
		// Add.
		shadowOf(host.activity).receiveResult(started.intent, shadowOf(dl).getResultCode(), shadowOf(dl).getResultIntent());
	}

	String rows() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < dl.adapter.getCount(); i++) {
			// A selected row is marked "*" and rows are joined by "|", for example "*x.wav|Allow
			// all files access"; the names come from each item's toString.
			text.append(i > 0 ? "|" : "").append(dl.adapter.getItem(i).selected ? "*" : "").append(dl.adapter.getItem(i));
		}
		return text.toString();
	}

	int position(String name) {
		for (int i = 0; i < dl.adapter.getCount(); i++) {
			if (dl.adapter.getItem(i).toString().equals(name)) return i;
		}
		// The message carries the current rows, so a missing name shows what was listed instead.
		throw new AssertionError(name + " not in " + rows());
	}

	void tap(String name) {
		int p = position(name);
		// Goes through the list's click listener with a freshly made row view; idle then waits for
		// any listing the tap starts.
		dl.listView.performItemClick(dl.adapter.getView(p, null, dl.listView), p, p);
		idle();
	}

	void longPress(String name) {
		int p = position(name);
		// Calls the long-click listener directly and does not idle afterwards.
		dl.listView.getOnItemLongClickListener().onItemLongClick(dl.listView, dl.adapter.getView(p, null, dl.listView), p, p);
	}

	void menu(int id) {
		// Fails if the item is not found or not handled, then allows 50 ms for the change to show.
		assertTrue(shadowOf(dl).clickMenuItem(id));
		host.run(50);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static View find(View view, int id, String text) {
		// Searches depth first: id 0 matches any TextView, a null text matches any text, and a
		// non-null text is compared on the view cast to TextView.
		if ((id == 0 ? view instanceof TextView : view.getId() == id) && (text == null || ((TextView) view).getText().toString().equals(text))) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), id, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Clicks the row of a list dialog (LoadSaveDialog, SaveDialog) that shows name. */
	void pick(String name) {
		// Lets the dialog open before its views are searched.
		host.run(50);
		View row = find(dialog().getWindow().getDecorView(), R.id.load_save_text, name);
		assertNotNull(name, row);
		row.performClick();
		idle();
	}

	void button(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	File wav(String path) throws Exception {
		File file = new File(root, path);
		// Makes missing parent folders first, so nested names such as "10 Sub/x.wav" can be
		// written.
		file.getParentFile().mkdirs();
		return Wav.write(file, 8000, 1, 0.5);
	}

	@Test
	public void opensAtTheLastPlaceSortsAndBrowsesFolders() throws Exception {
		wav("10 b.wav");
		wav("2 c.wav");
		wav("10 Sub/x.wav");
		new File(root, "9 Sub").mkdirs();
		new File(root, "list.m3u").createNewFile();
		new File(root, "notes.txt").createNewFile();
		new File(root, ".hidden").mkdirs();
		wav(".secret.wav");
		open();
		// Folders come first, then audio files, then the rest. Numbers sort by value, so "9 Sub"
		// precedes "10 Sub" and "2 c.wav" precedes "10 b.wav". Names starting with a dot are left
		// out.
		assertEquals("9 Sub|10 Sub|2 c.wav|10 b.wav|list.m3u|notes.txt|Allow all files access", rows());
		tap("10 Sub");
		assertEquals("x.wav|Allow all files access", rows());
		tap("x.wav");
		// Tapping a file only marks it; the place stays 10 Sub.
		assertEquals("*x.wav|Allow all files access", rows());
		dl.cancel(null);
		giveResult();

		open();
		// The next opening starts at the place last left, 10 Sub, but without the earlier mark.
		assertEquals("x.wav|Allow all files access", rows());
		dl.up(null);
		idle();
		assertEquals(root.getCanonicalPath(), dl.currentLocation.getUrl());
		prefs.edit().putBoolean("pref_show_hidden_files", true).commit();
		menu(R.id.refresh_menu);
		idle();
		// With the preference on, dot names appear and sort ahead of the others in their group.
		assertEquals(".hidden|9 Sub|10 Sub|.secret.wav|2 c.wav|10 b.wav|list.m3u|notes.txt|Allow all files access", rows());
		// The refresh counts as a step of history: the first back press stays at the root, the
		// second returns to 10 Sub, and the third closes the browser.
		dl.onBackPressed();
		idle();
		assertEquals(root.getCanonicalPath(), dl.currentLocation.getUrl());
		dl.onBackPressed();
		idle();
		assertEquals("x.wav|Allow all files access", rows());
		dl.onBackPressed();
		assertTrue(dl.isFinishing());
	}

	@Test
	public void keepsPlaceListSelectionFilterAndHistoryWhenRecreated() throws Exception {
		wav("d/a.wav");
		wav("d/b.wav");
		open();
		tap("d");
		tap("b.wav");
		menu(R.id.filter_menu);
		filter(R.id.filter_starts_with, "b");
		// Deleted on disk before the recreate, yet the restored list still shows a.wav once the
		// filter is cleared, so the listing is kept rather than read again.
		new File(root, "d/a.wav").delete();
		browser.recreate();
		dl = browser.get();
		idle();
		assertEquals("*b.wav|Allow all files access", rows());
		assertEquals("Starts with: b", dl.selectButton.getText().toString());
		dl.select(null);
		// The select dialog's neutral button clears the filter, and the mark on b.wav survives.
		button(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("a.wav|*b.wav|Allow all files access", rows());
		// Leaving with a marked row asks first; the positive answer goes back in history to the
		// root.
		dl.onBackPressed();
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(root.getCanonicalPath(), dl.currentLocation.getUrl());
	}

	@Test
	public void returningToAParentScrollsToTheChildLeft() throws Exception {
		// Numeric order puts "33 d" at position 32 of 40.
		for (int i = 1; i <= 40; i++) new File(root, i + " d").mkdirs();
		open();
		tap("33 d");
		dl.up(null);
		idle();
		host.run(100);
		// The parent is shown scrolled so that the folder just left is in view rather than the top
		// of the list.
		assertTrue(dl.listView.getFirstVisiblePosition() > 20);
	}

	@Test
	public void upFromTheLastPlaceOfASourceSinceRemovedGoesToItsRoot() throws Exception {
		prefs.edit().putString("currentDir", "alias://gone/music/").commit();
		open();
		dl.up(null);
		idle();
		assertEquals("alias://gone/", dl.currentLocation.getUrl());
	}

	@Test
	public void allFilesAccessRowAsksForTheGrantAndReloads() throws Exception {
		wav("a.wav");
		open();
		tap("a.wav");
		// The row opens a dialog first; nothing is started until its positive button is pressed.
		tap("Allow all files access");
		assertNull(shadowOf(dl).peekNextStartedActivityForResult());
		assertTrue(dialog().isShowing());
		button(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(dl).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
		allFilesAccess(true);
		// Any result code counts as a return from the settings screen, and the browser relists
		// with access now granted.
		shadowOf(dl).receiveResult(settings.intent, 0, null);
		idle();
		// The grant removes the access row, and the relisting drops the earlier mark on a.wav.
		assertEquals("a.wav", rows());
	}

	@Test
	public void commonFoldersMenuAndEmptyFolderRow() throws Exception {
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		Wav.write(new File(music, "m.wav"), 8000, 1, 0.5);
		open();
		// An empty folder lists the common-folder row in place of entries.
		assertEquals("Go to a common folder|Allow all files access", rows());
		tap("Go to a common folder");
		pick("Downloads");
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), dl.currentLocation.getUrl());
		menu(R.id.folders_menu);
		// The same dialog is reachable from the menu, and choosing Music lists the file made
		// there.
		pick("Music");
		assertEquals("m.wav|Allow all files access", rows());
	}

	@Test
	public void tabBarHidesAndShowsFromTheMenu() throws Exception {
		open();
		View tabs = dl.findViewById(R.id.dir_list_tabs);
		// Hiding the tabs is stored as a preference, so the next opening keeps them hidden.
		menu(R.id.show_tabs_menu);
		assertEquals(View.GONE, tabs.getVisibility());
		dl.cancel(null);
		giveResult();
		open();
		assertEquals(View.GONE, dl.findViewById(R.id.dir_list_tabs).getVisibility());
		menu(R.id.show_tabs_menu);
		assertEquals(View.VISIBLE, dl.findViewById(R.id.dir_list_tabs).getVisibility());
		assertTrue(prefs.getBoolean("pref_show_browser_tabs", false));
	}

	@Test
	public void selectsByTapLongPressAndTheSelectDialog() throws Exception {
		wav("a.wav");
		wav("b.wav");
		new File(root, "c.txt").createNewFile();
		new File(root, "d").mkdirs();
		open();
		longPress("d");
		tap("d");
		// the folder's icon selects it instead of opening it (pref_touch_selects_folder)
		int p = position("d");
		// Clicking the icon marks d while the place stays the root, as the rows of the root show.
		dl.adapter.getView(p, null, dl.listView).findViewById(R.id.dir_list_row_icon).performClick();
		assertEquals("*d|a.wav|b.wav|c.txt|Allow all files access", rows());
		tap("d");
		tap("c.txt");
		// While d is marked, tapping it clears the mark instead of opening the folder.
		assertEquals(root.getCanonicalPath(), dl.currentLocation.getUrl());
		assertEquals("d|a.wav|b.wav|*c.txt|Allow all files access", rows());
		tap("a.wav");
		menu(R.id.select_menu);
		pick("Invert audio");
		// Invert audio flips only audio rows: a.wav goes off and b.wav on, while c.txt keeps its
		// mark and d is untouched.
		assertEquals("d|a.wav|*b.wav|*c.txt|Allow all files access", rows());
		dl.select(null);
		pick("None");
		assertEquals("d|a.wav|b.wav|c.txt|Allow all files access", rows());
		dl.select(null);
		pick("All audio");
		// All audio marks only the two wav files, leaving c.txt and the folder unmarked.
		assertEquals("d|*a.wav|*b.wav|c.txt|Allow all files access", rows());
		dl.select(null);
		pick("All");
		// All marks every row except the access row.
		assertEquals("*d|*a.wav|*b.wav|*c.txt|Allow all files access", rows());
		// leaving the folder with a selection asks first
		dl.up(null);
		// up asks first while rows are marked, so the place has not changed yet; the positive
		// button then moves to the folder's parent.
		assertEquals(root.getCanonicalPath(), dl.currentLocation.getUrl());
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(root.getParentFile().getCanonicalPath(), dl.currentLocation.getUrl());
	}

	/**
	 * Fills the open filter dialog: the radio button picks the kind of match, the text field holds
	 * the pattern, and OK applies it.
	 */
	void filter(int type, String text) {
		AlertDialog d = dialog();
		((RadioGroup) find(d.getWindow().getDecorView(), R.id.filter_group, null)).check(type);
		((EditText) find(d.getWindow().getDecorView(), R.id.filter_edit, null)).setText(text);
		button(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void filtersByContainsStartsWithAndRegexp() throws Exception {
		wav("Rock 1.wav");
		wav("Jazz rock.wav");
		wav("Pop.wav");
		open();
		tap("Pop.wav");
		menu(R.id.filter_menu);
		filter(R.id.filter_contains, "ROCK");
		// Contains ignores case, so "ROCK" matches both Rock 1 and Jazz rock, while the label
		// keeps the text as typed.
		assertEquals("Jazz rock.wav|Rock 1.wav|Allow all files access", rows());
		assertEquals("Contains: ROCK", dl.selectButton.getText().toString());
		dl.select(null);
		filter(R.id.filter_starts_with, "rock");
		// Starts with ignores case too, so "rock" keeps only Rock 1.wav.
		assertEquals("Rock 1.wav|Allow all files access", rows());
		dl.select(null);
		filter(R.id.filter_regexp, "p.*|j.*");
		// Pop.wav, marked before the first filter, keeps its mark through the filters that hid it.
		assertEquals("Jazz rock.wav|*Pop.wav|Allow all files access", rows());
		tap("Jazz rock.wav");
		dl.select(null);
		button(DialogInterface.BUTTON_NEUTRAL);
		// Clearing the filter shows all three files, with both marks kept.
		assertEquals("*Jazz rock.wav|*Pop.wav|Rock 1.wav|Allow all files access", rows());
	}

	@Test
	public void regexpIsTakenAsTypedAndOneThatDoesNotCompileFiltersNothing() throws Exception {
		wav("Rock 1.wav");
		wav("Jazz rock.wav");
		wav("Pop.wav");
		open();
		menu(R.id.filter_menu);
		filter(R.id.filter_regexp, "\\S+ \\S+");
		// The Java source "\\S+ \\S+" is the pattern \S+ \S+, which matches only names holding a
		// space, so Pop.wav drops out.
		assertEquals("Jazz rock.wav|Rock 1.wav|Allow all files access", rows());
		menu(R.id.filter_menu);
		filter(R.id.filter_regexp, "(rock");
		// "(rock" does not compile, so everything stays listed while the label still shows the
		// pattern.
		assertEquals("Jazz rock.wav|Pop.wav|Rock 1.wav|Allow all files access", rows());
		assertEquals("RegExp: (rock", dl.selectButton.getText().toString());
	}

	@Test
	public void refreshShowsNewFilesAndKeepsHistory() throws Exception {
		open();
		// Created after the first listing, so only the refresh can show it.
		wav("new.wav");
		menu(R.id.refresh_menu);
		idle();
		assertEquals("new.wav|Allow all files access", rows());
		// Going back from the refreshed listing lands on the same folder, which already holds
		// new.wav; one more back press closes the browser.
		dl.onBackPressed();
		idle();
		assertEquals("new.wav|Allow all files access", rows());
		dl.onBackPressed();
		assertTrue(dl.isFinishing());
	}

	@Test
	public void acceptAppendsOrReplacesThePlaylist() throws Exception {
		wav("a.wav");
		wav("b.wav");
		wav("d/c.wav");
		open();
		tap("a.wav");
		dl.accept(null);
		giveResult();
		// Without the replace option the track is appended, giving one track.
		assertTrue(host.waitFor(() -> host.activity.playerService.tracks.size() == 1, 5000));
		open();
		longPress("d");
		tap("b.wav");
		dl.accept(null);
		giveResult();
		// The marked folder d adds its c.wav, so one plus two makes three tracks.
		assertTrue(host.waitFor(() -> host.activity.playerService.tracks.size() == 3, 5000));
		open();
		tap("b.wav");
		((RadioButton) dl.findViewById(R.id.radio_replace)).setChecked(true);
		// Replace leaves only b.wav, and the choice is remembered in
		// pref_playlist_replace_browser.
		dl.accept(null);
		giveResult();
		assertTrue(host.waitFor(() -> host.activity.playerService.tracks.size() == 1, 5000));
		assertEquals(new File(root, "b.wav").getCanonicalPath(), host.activity.playerService.tracks.get(0).path);
		assertTrue(prefs.getBoolean("pref_playlist_replace_browser", false));
	}

	@Test
	public void bookmarksSaveOpenAndDelete() throws Exception {
		wav("d/c.wav");
		open();
		tap("d");
		menu(R.id.browser_bookmarks_menu);
		pick("Save");
		AlertDialog save = dialog();
		// The save dialog offers the current folder's name, d, as the bookmark name.
		assertEquals("d", ((EditText) find(save.getWindow().getDecorView(), R.id.save_dialog_edit, null)).getText().toString());
		button(DialogInterface.BUTTON_POSITIVE);
		dl.up(null);
		idle();
		menu(R.id.browser_bookmarks_menu);
		pick("Open");
		// Opening bookmark d from the parent folder lists d's contents again.
		pick("d");
		assertEquals("c.wav|Allow all files access", rows());
		menu(R.id.browser_bookmarks_menu);
		pick("Open");
		// The text view's parent is the row, whose delete button asks for confirmation.
		View row = (View) find(dialog().getWindow().getDecorView(), R.id.load_save_text, "d").getParent();
		row.findViewById(R.id.load_save_delete_button).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.activity.playerService.bookmarkDb.getNames("browser_bookmarks").isEmpty());
	}

	@Test
	public void sourcesDialogPicksARemoteSourceOrLocal() throws Exception {
		SourceConfig nas = new SourceConfig(1, "127.0.0.1", "user", "pw", "", "share");
		// Saved to the database and put in the shared registry under its lock, so the sources
		// dialog lists nas.
		host.activity.playerService.bookmarkDb.saveSource("nas", nas, true);
		synchronized (SourceRegistry.instance) {
			SourceRegistry.instance.sources.put("nas", nas);
		}
		// The registry is static, so the finally removes nas even when an assertion fails, keeping
		// it out of later tests.
		try {
			open();
			dl.artists(null);
			idle();
			// The positive button dismisses the library warning that artists opens.
			button(DialogInterface.BUTTON_POSITIVE);
			dl.folders(null);
			idle();
			assertEquals(root.getCanonicalPath(), dl.currentLocation.getUrl());
			menu(R.id.filesystem_menu);
			pick("nas");
			// no server answers here: the place is the source's root, and its listing fails
			assertEquals("alias://nas/", dl.currentLocation.getUrl());
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Directory listing failed"));
			dl.artists(null);
			idle();
			menu(R.id.filesystem_menu);
			// Choosing Local switches back to the device's own files.
			pick("Local");
			assertTrue(dl.currentLocation instanceof LocalFile);
		} finally {
			synchronized (SourceRegistry.instance) {
				SourceRegistry.instance.sources.remove("nas");
			}
		}
	}

	/**
	 * Set by library() and used by the slow-listing test to hold back the provider's answers.
	 */
	MediaStoreProvider media;

	/** The media library as the scanner leaves it: Ann's albums First and Second, Bob's Mixed; genre Jazz. */
	void library() throws Exception {
		// Registers the stub under the media store authority, so the app's media queries reach it.
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Inserted out of order, Two before One, so the album listing shows that track numbers
		// decide the order.
		long two = track("a2.wav", "Two", "Ann", "First", 2);
		long one = track("a1.wav", "One", "Ann", "First", 1);
		track("a3.wav", "Three", "Ann", "Second", 1);
		long four = track("b4.wav", "Four", "Bob", "Mixed", 1);
		ContentValues genre = new ContentValues();
		genre.put("name", "Jazz");
		long jazz = ContentUris.parseId(resolver().insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genre));
		// Jazz gets Two, One and Four, so its albums are First by Ann and Mixed by Bob.
		for (long id : new long[] {two, one, four}) {
			ContentValues member = new ContentValues();
			member.put("audio_id", id);
			resolver().insert(MediaStore.Audio.Genres.Members.getContentUri("external", jazz), member);
		}
	}

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	long track(String file, String title, String artist, String album, int number) throws Exception {
		ContentValues row = new ContentValues();
		// Each row points at a real file written under the root folder.
		row.put("_data", wav(file).getPath());
		row.put("title", title);
		row.put("artist", artist);
		row.put("album", album);
		row.put("track", number);
		return ContentUris.parseId(resolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row));
	}

	void warning(int choice) {
		// Fails unless the warning dialog is open, then answers it with the chosen radio button.
		AlertDialog d = dialog();
		assertTrue(d.isShowing());
		((RadioGroup) find(d.getWindow().getDecorView(), R.id.library_warning_group, null)).check(choice);
		button(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void mediaLibraryByArtistGenreAndAlbumWithTheWarning() throws Exception {
		library();
		open();
		dl.artists(null);
		idle();
		// radio_remind leaves the warning to appear again, as it does after genres.
		warning(R.id.radio_remind);
		assertEquals("Ann|Bob", rows());
		// no options menu on the library tabs
		assertFalse(dl.onPrepareOptionsMenu(new RoboMenu(dl)));
		tap("Ann");
		assertEquals("First|Second", rows());
		tap("First");
		assertEquals("One|Two", rows());
		tap("Two");
		dl.genres(null);
		// The positive button answers the dialog that genres raises first; the library warning
		// follows it.
		button(DialogInterface.BUTTON_POSITIVE);
		warning(R.id.radio_understand);
		assertEquals("Jazz", rows());
		tap("Jazz");
		// Albums in a genre show as "album  by  artist", with two spaces on each side of "by".
		assertEquals("First  by  Ann|Mixed  by  Bob", rows());
		tap("Mixed  by  Bob");
		assertEquals("Four", rows());
		int shown = ShadowDialog.getShownDialogs().size();
		dl.albums(null);
		idle();
		// After radio_understand, no new dialog opens for albums, so the count of shown dialogs
		// stays the same.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertEquals("First  by  Ann|Mixed  by  Bob|Second  by  Ann", rows());
		tap("Second  by  Ann");
		tap("Three");
		dl.accept(null);
		giveResult();
		assertTrue(host.waitFor(() -> host.activity.playerService.tracks.size() == 1, 5000));
		// The library path is compared as written in _data, not canonically.
		assertEquals(new File(root, "a3.wav").getPath(), host.activity.playerService.tracks.get(0).path);
	}

	@Test
	public void slowListingShowsProgressAndCancelStopsIt() throws Exception {
		library();
		// Turning the warning off keeps its dialog from being the latest one when the progress
		// title is checked.
		prefs.edit().putBoolean("pref_show_library_warning", false).commit();
		open();
		// Held closed until the finally, so the artist listing stays running.
		media.gate = new CountDownLatch(1);
		try {
			dl.artists(null);
			host.run(500);
			// Half a second is too soon for the progress dialog; it must appear within three more
			// seconds.
			assertFalse("Scanning folder".equals(shadowOf(dialog()).getTitle()));
			assertTrue(host.waitFor(() -> "Scanning folder".equals(shadowOf(dialog()).getTitle()), 3000));
			assertTrue(dialog().isShowing());
			// The negative button cancels the listing and clears listingTask at once.
			button(DialogInterface.BUTTON_NEGATIVE);
			assertNull(dl.listingTask);
		} finally {
			// Always released, so the blocked thread ends even when an assertion fails.
			media.gate.countDown();
		}
		host.run(300);
		// The cancelled listing never fills the list, even after the gate opens.
		assertEquals("", rows());
		dl.albums(null);
		idle();
		assertEquals("First  by  Ann|Mixed  by  Bob|Second  by  Ann", rows());
	}

	@Test
	public void contentUrisOpenThroughUriFile() throws Exception {
		library();
		File list = new File(root, "mix.m3u");
		// A plain m3u file listing b4.wav and then a1.wav by absolute path.
		java.nio.file.Files.write(list.toPath(), ("#EXTM3U\n" + new File(root, "b4.wav").getPath() + "\n" + new File(root, "a1.wav").getPath() + "\n").getBytes());
		ContentValues row = new ContentValues();
		row.put("_data", list.getPath());
		// The insert returns the content URI that names the playlist.
		Uri uri = resolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
		// a shared playlist, as another app hands it over: its name and text come from the provider
		host.controller.newIntent(new Intent(Intent.ACTION_VIEW, uri));
		assertTrue(host.waitFor(() -> host.activity.playerService.tracks.size() == 2, 5000));
		// The playlist order is kept, so b4.wav comes first.
		assertEquals(new File(root, "b4.wav").getPath(), host.activity.playerService.tracks.get(0).path);
		// A single track's URI, id 3, which the test expects to be a3.wav.
		host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/audio/media/3")));
		assertTrue(host.waitFor(() -> host.screen().contains("a3"), 5000));
	}
}
