package com.selvavex;

import static com.selvavex.LoadingFilesTest.addUrl;
import static com.selvavex.LoadingFilesTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import app.player.StringCipher;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Adding from the media library (MediaStore), random and most played songs, and clearing the database. */
@RunWith(RobolectricTestRunner.class)
public class LoadingLibraryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	ContentResolver resolver;
	MediaRows media;

	/** Audio rows s1..s4 (title, artist, album, track, genre) and s5, a ringtone (not music); genres by id. */
	@Before
	public void library() throws Exception {
		media = MediaRows.register();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Object[][] songs = {{"One", "Band", "First", 2, 1}, {"Two", "Band", "First", 1, 1}, {"Three", "Band", "Second", 1, 2}, {"Four", "Other", "Third", 1, 2}, {"Ring", "Phone", "Tones", 1, 2}};
		for (int i = 0; i < songs.length; i++) {
			File file = Wav.write(new File(folder.getRoot(), "s" + (i + 1) + ".wav"), 8000, 1, 1.0);
			ContentValues row = new ContentValues();
			row.put("_data", file.getPath());
			row.put("_display_name", file.getName());
			row.put("title", (String) songs[i][0]);
			row.put("artist", (String) songs[i][1]);
			row.put("artist_key", ((String) songs[i][1]).toLowerCase());
			row.put("album", (String) songs[i][2]);
			row.put("album_key", ((String) songs[i][2]).toLowerCase());
			row.put("track", (Integer) songs[i][3]);
			row.put("genre_id", (Integer) songs[i][4]);
			row.put("is_music", i < 4 ? 1 : 0);
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
		}
	}

	@After
	public void closeLibrary() {
		media.shutdown();
	}

	static AlertDialog dialog(AppHost host, int id) {
		host.activity.showDialog(id);
		host.run(100);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void androidPlaylistIsAddedFromItsMembers() throws Exception {
		ContentValues playlist = new ContentValues();
		// its file is gone, so the dialog names it by its MediaStore id
		playlist.put("_data", new File(folder.getRoot(), "gone.m3u").getPath());
		playlist.put("name", "Mix");
		resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);
		for (int[] member : new int[][] {{4, 0}, {1, 1}}) {
			ContentValues row = new ContentValues();
			row.put("audio_id", member[0]);
			row.put("play_order", member[1]);
			resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", 1), row);
		}
		AppHost host = new AppHost(new Intent());
		try {
			AlertDialog d = dialog(host, 7);
			ListView list = find(d.getWindow().getDecorView(), ListView.class);
			list.getChildAt(0).findViewById(R.id.load_save_text).performClick();
			assertEquals("s4 | 0:01\ns1 | 0:01", rows(host, 2));
		} finally {
			host.close();
		}
	}

	@Test
	public void artistGenreAndAlbumUrlsAddTheirSongs() throws Exception {
		String hex = StringCipher.textToHex("Band");
		AppHost host = new AppHost(new Intent());
		try {
			// an artist's albums by name, each album's songs by track number; music rows only
			addUrl(host, "artist://" + hex + "/" + StringCipher.textToHex("band"), true);
			assertEquals("s2 | 0:01\ns1 | 0:01\ns3 | 0:01", rows(host, 3));
			addUrl(host, "genre://" + StringCipher.textToHex("Rock") + "/" + StringCipher.textToHex("2"), true);
			assertEquals("s3 | 0:01\ns4 | 0:01", rows(host, 2));
			addUrl(host, "album://" + StringCipher.textToHex("First") + "/" + StringCipher.textToHex("first"), true);
			assertEquals("s2 | 0:01\ns1 | 0:01", rows(host, 2));
		} finally {
			host.close();
		}
	}

	@Test
	public void contentUriIsReadThroughItsProvider() throws Exception {
		AppHost host = new AppHost(new Intent());
		try {
			// appended, so nothing plays: the duration comes from reading the tags through the provider
			addUrl(host, "content://media/external/audio/media/3", false);
			assertEquals("s3 | 0:01", rows(host, 1));
		} finally {
			host.close();
		}
	}

	@Test
	public void randomSongsComeFromTheMusicInTheLibrary() throws Exception {
		AppHost host = new AppHost(new Intent());
		try {
			AlertDialog d = dialog(host, 6);
			((EditText) d.findViewById(R.id.add_random_edit)).setText("3");
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			String[] rows = rows(host, 3).split("\n");
			HashSet<String> picked = new HashSet<>(Arrays.asList(rows));
			// three different songs, all music (never the ringtone)
			assertTrue(Arrays.toString(rows), rows.length == 3 && picked.size() == 3 && Arrays.asList("s1 | 0:01", "s2 | 0:01", "s3 | 0:01", "s4 | 0:01").containsAll(picked));
		} finally {
			host.close();
		}
	}

	static long plays(PlayerService service) {
		synchronized (service.bookmarkDb.lock) {
			return DatabaseUtils.longForQuery(service.bookmarkDb.getReadableDatabase(), "SELECT IFNULL(SUM(played), 0) FROM favorites", null);
		}
	}

	@Test
	public void mostPlayedAreAddedAndTheDatabaseIsCleared() throws Exception {
		File root = folder.getRoot();
		Wav.write(new File(root, "a.wav"), 8000, 1, 0.4);
		Wav.write(new File(root, "b.wav"), 8000, 1, 0.4);
		File list = new File(root, "p.m3u");
		Files.write(list.toPath(), "a.wav\nb.wav\nb.wav\n".getBytes());
		AppHost host = new AppHost(new Intent(Intent.ACTION_VIEW, Uri.fromFile(list)));
		try {
			PlayerService service = host.activity.playerService;
			// each play is counted; a (once) was added before b (twice)
			assertTrue(host.waitFor(() -> plays(service) == 3, 15000));
			AlertDialog d = dialog(host, 5);
			((EditText) d.findViewById(R.id.add_favorites_edit)).setText("1");
			((RadioButton) d.findViewById(R.id.radio_replace)).setChecked(true);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals("b | 0:00", rows(host, 1));
			File b = new File(root, "b.wav");
			assertNotNull(service.metadataDatabase.loadMetadata(b.getCanonicalPath(), b.length()));
			service.metadataDatabase.closeAll();

			// Settings > Clear database, both boxes
			PreferenceActivity settings = Robolectric.buildActivity(Preferences.class).setup().get();
			DialogPreference clear = (DialogPreference) settings.findPreference("pref_clear_database");
			ListView list2 = settings.getListView();
			for (int i = 0; i < list2.getAdapter().getCount(); i++) {
				if (list2.getAdapter().getItem(i) == clear) {
					list2.performItemClick(null, i, i);
				}
			}
			AlertDialog confirm = (AlertDialog) clear.getDialog();
			((CheckBox) confirm.findViewById(R.id.remove_metadata)).setChecked(true);
			((CheckBox) confirm.findViewById(R.id.remove_most_played)).setChecked(true);
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(host.waitFor(() -> plays(service) == 0, 15000));
			rows(host, 1);
			assertNull(service.metadataDatabase.loadMetadata(b.getCanonicalPath(), b.length()));
		} finally {
			host.close();
		}
	}
}
