/*
 * Exercises the playlist screen's options menu under Robolectric. Each test starts an AppHost on
 * freshly written 1 s mono WAVs, opens a menu item, works the dialog it shows through the ScreenUi
 * helpers, and checks the playlist rows, toasts, files on disk, and the preferences that remember
 * the last choice. Library tests register MediaStoreProvider for the MediaStore authority and fill
 * it through the ContentResolver. The stream test serves a file over IcyServer. The Drive test
 * swaps DriveFile's endpoints and restores them in finally. Bookmarks are checked both on screen
 * and in BookmarkDatabase.
 */
package com.selvavex;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static com.selvavex.ScreenUi.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import app.player.BookmarkDatabase;
import app.player.DriveFile;
import app.player.SourceConfig;
import app.player.SourceRegistry;
import app.player.Track;

import com.selvavex.stubs.IcyServer;
import com.selvavex.stubs.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

/** The playlist screen's menu items and the dialogs they open (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class ScreenMenuTest {
	/**
	 * A fresh folder for each test, so files and playlists never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File wav(String name) throws Exception {
		// 8000 Hz, mono, 1 s, which is why three rows show 0:03 and the info dialog reports
		// "Duration: 1 second".
		return Wav.write(new File(folder.getRoot(), name), 8000, 1, 1.0);
	}

	@Test
	public void addsAUrlOrPathAppendingOrReplacingAsLastChosen() throws Exception {
		File b = wav("b.wav"), c = wav("c.wav");
		AppHost host = start(wav("a.wav"));
		try {
			menu(host, R.id.add_to_playlist);
			pick(host, "URL");
			// A plain path with the default append adds b after a.
			text(R.id.add_url_edit, b.getPath());
			ok(host);
			assertTrue(host.waitFor(() -> loaded(host, 2), 5000));
			assertEquals(asList("a.wav", "b.wav"), rows(host));
			// The dialog's append or replace choice is saved at once as pref_playlist_replace_url.
			assertFalse(prefs().getBoolean("pref_playlist_replace_url", true));
			menu(host, R.id.add_to_playlist);
			pick(host, "URL");
			check(R.id.radio_replace);
			// The file URI form is accepted too, and replace leaves only c.
			text(R.id.add_url_edit, Uri.fromFile(c).toString());
			ok(host);
			assertTrue(host.waitFor(() -> loaded(host, 1), 5000));
			assertEquals(asList("c.wav"), rows(host));
			menu(host, R.id.add_to_playlist);
			pick(host, "URL");
			// The dialog reopens with the last choice, replace, already checked.
			assertTrue(((RadioButton) dialog().findViewById(R.id.radio_replace)).isChecked());
		} finally {
			host.close();
		}
	}

	/**
	 * what picks radio_all, radio_selection or radio_current. After OK, an empty name leaves the
	 * dialog open with a toast.
	 */
	private static void bookmark(AppHost host, int what, String name) {
		menu(host, R.id.menu_bookmark);
		check(what);
		text(R.id.save_dialog_edit, name);
		ok(host);
	}

	@Test
	public void bookmarksTheListTheSelectionOrTheCurrentTrackAndAddsThemBack() throws Exception {
		AppHost host = start(wav("a.wav"), wav("b.wav"), wav("c.wav"));
		try {
			// The empty name is refused, and the same dialog is then reused to save "whole".
			bookmark(host, R.id.radio_all, "");
			assertEquals("Name cannot be empty", toast());
			text(R.id.save_dialog_edit, "whole");
			ok(host);
			assertFalse(dialog().isShowing());
			// Row 1 is tapped, so "picked" holds only b. "current" saves the current track, which
			// the later replace shows is a.
			tap(host, 1);
			bookmark(host, R.id.radio_selection, "picked");
			bookmark(host, R.id.radio_current, "current");
			menu(host, R.id.add_to_playlist);
			pick(host, "Bookmark");
			pick(host, "picked");
			// Appending "picked" adds b after the three rows.
			assertTrue(host.waitFor(() -> loaded(host, 4), 5000));
			assertEquals(asList("a.wav", "b.wav", "c.wav", "b.wav"), rows(host));
			menu(host, R.id.add_to_playlist);
			pick(host, "Bookmark");
			check(R.id.radio_replace);
			pick(host, "current");
			assertTrue(host.waitFor(() -> loaded(host, 1), 5000));
			assertEquals(asList("a.wav"), rows(host));
			assertTrue(prefs().getBoolean("pref_playlist_replace_bookmark", false));
			menu(host, R.id.add_to_playlist);
			pick(host, "Bookmark");
			// Replace is remembered from the last add, so "whole" replaces the list: three rows,
			// not four.
			pick(host, "whole");
			assertTrue(host.waitFor(() -> loaded(host, 3), 5000));
		} finally {
			host.close();
		}
	}

	@Test
	public void deletesSavedBookmarkNamesFromBothDialogs() throws Exception {
		AppHost host = start(wav("a.wav"));
		try {
			for (String name : new String[] {"one", "two"}) {
				bookmark(host, R.id.radio_all, name);
			}
			menu(host, R.id.menu_bookmark);
			// The true flag deletes the picked name instead of choosing it, here from the save
			// dialog.
			pick(host, "one", true);
			menu(host, R.id.add_to_playlist);
			pick(host, "Bookmark");
			AlertDialog saved = dialog();
			// The second name is deleted from the add-bookmark list, and that dialog is then
			// cancelled.
			pick(host, "two", true);
			button(host, saved, BUTTON_NEGATIVE);
			BookmarkDatabase db = host.activity.playerService.bookmarkDb;
			assertEquals(asList(), db.getNames("bookmark_names"));
			// a name's rows go with it
			synchronized (db.lock) {
				assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "bookmarks", "name_id NOT IN (SELECT id FROM bookmark_names)"));
			}
			menu(host, R.id.add_to_playlist);
			pick(host, "Bookmark");
			// With no names left, the list shows only a placeholder row, and picking it leaves the
			// dialog open.
			pick(host, "No bookmarks saved");
			assertTrue(dialog().isShowing());
		} finally {
			host.close();
		}
	}

	@Test
	public void addsTheMostPlayedAndRejectsAnEmptyCount() throws Exception {
		AppHost host = start(wav("a.wav"), wav("b.wav"), wav("c.wav"));
		try {
			List<Track> tracks = host.activity.playlistAdapter.items;
			// Play counts end as c = 2, b = 1, a = 1.
			for (int row : new int[] {2, 2, 1, 0}) {
				host.activity.playerService.bookmarkDb.recordPlayed(tracks.get(row));
			}
			menu(host, R.id.add_to_playlist);
			pick(host, "Most played");
			// The count field starts at 25.
			assertEquals("25", text(R.id.add_favorites_edit));
			// A blank count is refused with a toast.
			text(R.id.add_favorites_edit, " ");
			ok(host);
			assertEquals("Invalid number", toast());
			text(R.id.add_favorites_edit, "2");
			check(R.id.radio_replace);
			ok(host);
			assertTrue(host.waitFor(() -> loaded(host, 2), 5000));
			// c has the most plays, so it comes first of the two.
			assertEquals("c.wav", rows(host).get(0));
			assertEquals(2, prefs().getInt("pref_most_played_count", 0));
			assertTrue(prefs().getBoolean("pref_playlist_replace_most_played", false));
		} finally {
			host.close();
		}
	}

	@Test
	public void addsRandomSongsAndAndroidPlaylistsFromTheLibrary() throws Exception {
		// Mix.m3u lists c, then a, by absolute path.
		File a = wav("a.wav"), b = wav("b.wav"), c = wav("c.wav"), ring = wav("ring.wav"), mix = new File(folder.getRoot(), "Mix.m3u");
		Files.write(mix.toPath(), (c + "\n" + a + "\n").getBytes());
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ContentResolver media = RuntimeEnvironment.getApplication().getContentResolver();
		// Inserted in the order a, c, b, which fixes b as the third song.
		for (File file : new File[] {a, c, b}) {
			media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values("_data", file.getPath()));
		}
		// a ringtone: in the library, but not music
		media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values("_data", ring.getPath(), "is_music", "0"));
		// Mix points at the real .m3u file, so its rows come from that file's lines.
		media.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values("_data", mix.getPath(), "name", "Mix"));
		// Moved points at a file that does not exist, so its tracks come from the Members table.
		// audio_id 3 resolves to b, the third song inserted.
		Uri moved = media.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values("_data", mix.getPath() + ".gone", "name", "Moved"));
		media.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", ContentUris.parseId(moved)), values("audio_id", "3"));
		AppHost host = start();
		try {
			menu(host, R.id.add_to_playlist);
			pick(host, "Random");
			text(R.id.add_random_edit, "3");
			ok(host);
			assertTrue(host.waitFor(() -> loaded(host, 3), 5000));
			// The ringtone has is_music set to 0 and is not picked, so three random songs are
			// exactly a, b and c.
			assertEquals(new HashSet<>(asList("a.wav", "b.wav", "c.wav")), new HashSet<>(rows(host)));
			assertEquals(3, prefs().getInt("pref_random_count", 0));
			menu(host, R.id.add_to_playlist);
			pick(host, "Playlist");
			check(R.id.radio_replace);
			pick(host, "Mix");
			assertTrue(host.waitFor(() -> loaded(host, 2) && rows(host).get(0).equals("c.wav"), 5000));
			// Replace keeps the .m3u file's order: c, then a.
			assertEquals(asList("c.wav", "a.wav"), rows(host));
			assertTrue(prefs().getBoolean("pref_playlist_replace_android_playlist", false));
			menu(host, R.id.add_to_playlist);
			pick(host, "Playlist");
			check(R.id.radio_append);
			pick(host, "Moved");
			assertTrue(host.waitFor(() -> loaded(host, 3), 5000));
			// Appending Moved adds b after the existing rows.
			assertEquals(asList("c.wav", "a.wav", "b.wav"), rows(host));
		} finally {
			host.close();
		}
	}

	@Test
	public void removesSelectedOrOtherRowsAndDeletesFilesOnlyAfterTheConfirm() throws Exception {
		File a = wav("a.wav"), b = wav("b.wav"), c = wav("c.wav"), d = wav("d.wav");
		AppHost host = start(a, b, c, d);
		try {
			tap(host, 1);
			// false removes the row without deleting its file.
			remove(host, "Selected", false);
			assertEquals(asList("a.wav", "c.wav", "d.wav"), rows(host));
			// Three 1 s rows now total 0:03.
			assertEquals("0:03", host.activity.playingTime.getText().toString());
			tap(host, 0);
			// With a selected, "Not selected" targets c and d. true asks for a confirmation before
			// deleting.
			remove(host, "Not selected", true);
			// Cancelling the confirmation leaves all three rows.
			button(host, dialog(), BUTTON_NEGATIVE);
			assertEquals(3, rows(host).size());
			remove(host, "Not selected", true);
			ok(host);
			assertEquals(asList("a.wav"), rows(host));
			// Files are deleted in the background, so the test waits for them to go.
			assertTrue(host.waitFor(() -> !c.exists() && !d.exists(), 3000));
			remove(host, "All", false);
			assertEquals(0, rows(host).size());
			// Rows removed without the delete flag keep their files, including b from the first
			// removal.
			assertTrue(a.exists() && b.exists());
		} finally {
			host.close();
		}
	}

	/**
	 * Strings alternate column and value.
	 */
	private static ContentValues values(String... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		return values;
	}

	/**
	 * Returns one character per row: 'x' if its ready flag is set, '.' otherwise.
	 */
	private static String select(AppHost host, String how) {
		menu(host, R.id.playlist_select);
		pick(host, how);
		StringBuilder rows = new StringBuilder();
		for (Track track : host.activity.playlistAdapter.items) {
			rows.append(track.ready ? 'x' : '.');
		}
		return rows.toString();
	}

	@Test
	public void selectsAllNoneInvertedAndRangesAroundTheSelection() throws Exception {
		AppHost host = start(wav("a.wav"), wav("b.wav"), wav("c.wav"), wav("d.wav"), wav("e.wav"));
		try {
			// With nothing selected, a range choice is refused with a toast and the choice list
			// stays open, so the next pick needs no menu.
			select(host, "Between selected");
			assertEquals("At least two entries must be already selected", toast());
			pick(host, "Before selected");
			assertEquals("At least one entry must be already selected", toast());
			button(host, dialog(), BUTTON_NEGATIVE);
			tap(host, 2);
			// Row 2 selected, and "Before selected" includes that row and all above it: xxx..
			assertEquals("xxx..", select(host, "Before selected"));
			assertEquals("...xx", select(host, "Invert"));
			select(host, "None");
			tap(host, 1, 3);
			// Rows 1 and 3 selected, and the range between them is inclusive of both: .xxx.
			assertEquals(".xxx.", select(host, "Between selected"));
			select(host, "None");
			tap(host, 3);
			// Row 3 selected, and "After selected" includes that row and the rest: ...xx
			assertEquals("...xx", select(host, "After selected"));
			assertEquals("xxxxx", select(host, "All"));
		} finally {
			host.close();
		}
	}

	/**
	 * Reads the item at row from the list inside the open info dialog.
	 */
	private static SelvaVex.SelectionInfoItem info(int row) {
		return (SelvaVex.SelectionInfoItem) ((ListView) dialog().findViewById(R.id.selection_info_list)).getAdapter().getItem(row);
	}

	@Test
	public void selectionInfoShowsDurationFormatTagsAndStreamTitle() throws Exception {
		// Tagged with artist, album and title, which show up in the info text below.
		File song = tagged(new File(folder.getRoot(), "a.wav"), "Ann", "First", "Hello", "3");
		AppHost host = start(song, wav("b.wav"));
		try {
			menu(host, R.id.selection_info);
			// With nothing selected, a single item reports that no songs are selected.
			assertEquals("No songs selected\n", info(0).text);
			ok(host);
			tap(host, 0);
			menu(host, R.id.selection_info);
			assertEquals(1, ((ListView) dialog().findViewById(R.id.selection_info_list)).getAdapter().getCount());
			assertEquals(song.getPath(), info(0).title);
			String text = info(0).text;
			assertTrue(text, text.startsWith("Duration: 1 second\nWAV PCM 16 bit, 8000 Hz, mono\n"));
			assertTrue(text, text.contains("artist: Ann\n") && text.contains("album: First\n") && text.contains("title: Hello\n"));
			ok(host);
			// a live stream: its WAV header gives no length
			byte[] radio = Files.readAllBytes(Wav.write(new File(folder.getRoot(), "radio"), 8000, 1, 3.0).toPath());
			// Bytes 40 to 43 of the 44-byte header hold the data chunk size. Filling them with
			// 0xFF drops the real length.
			Arrays.fill(radio, 40, 44, (byte) 0xFF);
			Files.write(new File(folder.getRoot(), "radio").toPath(), radio);
			// try-with-resources stops the server even if an assertion fails inside.
			try (IcyServer icy = new IcyServer(folder.getRoot(), 4000)) {
				icy.setTitle("radio", "Ann - On Air");
				menu(host, R.id.add_to_playlist);
				pick(host, "URL");
				check(R.id.radio_replace);
				text(R.id.add_url_edit, icy.url("radio"));
				ok(host);
				// The stream title set on the server reaches the row text.
				assertTrue(host.waitFor(() -> host.screen().contains("Ann - On Air |"), 5000));
				tap(host, 0);
				menu(host, R.id.selection_info);
				assertEquals(icy.url("radio"), info(0).title);
				assertTrue(info(0).text, info(0).text.contains("Stream info: Ann - On Air\n"));
			}
		} finally {
			host.close();
		}
	}

	@Test
	public void selectionInfoNamesADriveTrackByItsAlias() throws Exception {
		// The drive source is saved before start, so the host picks it up when it starts.
		new BookmarkDatabase(RuntimeEnvironment.getApplication()).saveSource("drive", new SourceConfig(3, "me@example.org"), true);
		String api = DriveFile.API_URL;
		Uri discovery = DriveFile.DISCOVERY_URI;
		// The original endpoints are kept first, and both are restored in finally.
		DriveFile.API_URL = "http://127.0.0.1:9/files";
		DriveFile.DISCOVERY_URI = Uri.parse("http://127.0.0.1:9/discovery");
		AppHost host = start();
		try {
			menu(host, R.id.add_to_playlist);
			pick(host, "URL");
			text(R.id.add_url_edit, "alias://drive/id1/Music/id2/song.wav");
			ok(host);
			// Only the row count is awaited, not the track's loading.
			assertTrue(host.waitFor(() -> host.activity.playlistAdapter.getCount() == 1, 5000));
			tap(host, 0);
			menu(host, R.id.selection_info);
			// The shown name keeps the folder and file names and drops the id segments.
			assertEquals("alias://drive/Music/song.wav", info(0).title);
		} finally {
			host.close();
			DriveFile.API_URL = api;
			DriveFile.DISCOVERY_URI = discovery;
			// Removing "drive" from the registry keeps the source from reaching later tests.
			SourceRegistry.instance.sources.remove("drive");
		}
	}

	private static List<String> sort(AppHost host, String how, boolean selectedOnly) {
		menu(host, R.id.sort_playlist);
		CheckBox only = (CheckBox) dialog().findViewById(R.id.sort_selected);
		// The "selected only" box must be enabled exactly when the caller expects to sort a
		// selection.
		assertEquals(selectedOnly, only.isEnabled());
		if (selectedOnly) {
			only.performClick();
		}
		pick(host, how);
		return rows(host);
	}

	@Test
	public void sortsInSixOrdersOnAllOrOnlyTheSelectedRows() throws Exception {
		// Album artist/album/track sorts on the first, second and fourth tag: q is A/Y/1, r is
		// A/Y/2, p is B/X/1.
		File p = tagged(new File(folder.getRoot(), "p.wav"), "B", "X", "W", "1");
		File q = tagged(new File(folder.getRoot(), "q.wav"), "A", "Y", "Z", "1");
		File r = tagged(new File(folder.getRoot(), "r.wav"), "A", "Y", "Y", "2");
		AppHost host = start(r, p, q);
		try {
			assertEquals(asList("q.wav", "r.wav", "p.wav"), sort(host, "By album artist/album/track no.", false));
			assertEquals(asList("p.wav", "q.wav", "r.wav"), sort(host, "By full filename", false));
			assertEquals(asList("r.wav", "q.wav", "p.wav"), sort(host, "By playlist entry", false));
			assertEquals(asList("q.wav", "r.wav", "p.wav"), sort(host, "By artist/album/track no.", false));
			// Reverse flips the current order q, r, p into p, r, q.
			assertEquals(asList("p.wav", "r.wav", "q.wav"), sort(host, "Reverse", false));
			tap(host, 0, 1);
			// Rows 0 and 1 (p and r) are selected, so reversing only them swaps the two and q
			// stays third.
			assertEquals(asList("r.wav", "p.wav", "q.wav"), sort(host, "Reverse", true));
			// The shuffled order varies, so only the set of rows is checked.
			assertEquals(new HashSet<>(asList("p.wav", "q.wav", "r.wav")), new HashSet<>(sort(host, "Randomize", true)));
		} finally {
			host.close();
		}
	}

	@Test
	public void helpShowsTheHelpPage() throws Exception {
		AppHost host = start();
		try {
			menu(host, R.id.help_menu);
			// The Help activity is built from the intent the menu started.
			Help help = Robolectric.buildActivity(Help.class, shadowOf(host.activity).getNextStartedActivity()).setup().get();
			assertEquals("file:///android_asset/help.html", shadowOf(find(help.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
			// The page asset is present and holds HTML.
			assertTrue(new String(help.getAssets().open("help.html").readAllBytes(), "UTF-8").contains("<html"));
		} finally {
			host.close();
		}
	}

	@Test
	public void exitAsksFirstThenStopsTheService() throws Exception {
		AppHost host = start(wav("a.wav"));
		try {
			menu(host, R.id.exit_menu);
			button(host, dialog(), BUTTON_NEGATIVE);
			// Cancelling the exit dialog keeps the service running.
			assertNotNull(PlayerService.getInstance());
			menu(host, R.id.exit_menu);
			ok(host);
			assertNull(PlayerService.getInstance());
			assertTrue(host.activity.isFinishing());
			// The shadow records the process kill instead of performing it. The record is cleared
			// in finally so later tests start clean.
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		} finally {
			ShadowProcess.clearKilledProcesses();
			host.close();
		}
	}

	@Test
	public void removeAdsOpensTheStoreUnlessTheCompanionIsSignedAlike() throws Exception {
		AppHost host = start();
		try {
			menu(host, R.id.remove_ads);
			// With no companion package installed, the menu opens its store page.
			assertEquals("market://details?id=com.armampnoads", shadowOf(host.activity).getNextStartedActivity().getDataString());
			ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
			Signature ours = new Signature("0102");
			packages.getInternalMutablePackageInfo("com.selvavex").signatures = new Signature[] {ours};
			PackageInfo companion = new PackageInfo();
			companion.packageName = "com.armampnoads";
			companion.signatures = new Signature[] {new Signature("0304")};
			packages.installPackage(companion);
			// pause and resume rebuild the menu. A companion signed differently keeps the item.
			host.controller.pause().resume();
			assertNotNull(host.activity.optionsMenu.findItem(R.id.remove_ads));
			packages.getInternalMutablePackageInfo("com.armampnoads").signatures = new Signature[] {ours};
			host.controller.pause().resume();
			// Once the companion carries the same signature as this package, the item is gone.
			assertNull(host.activity.optionsMenu.findItem(R.id.remove_ads));
		} finally {
			host.close();
		}
	}
}
