package com.selvavex;

import static com.selvavex.LoadingFilesTest.addUrl;
import static com.selvavex.LoadingFilesTest.rows;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import app.player.StringCipher;

import com.selvavex.stubs.MediaStoreProvider;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Adding from the media library (MediaStore, through its stand-in) by the artist://, genre:// and
 * album:// URLs; its dialogs (random, most played, Android playlists) are ScreenMenuTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingLibraryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void artistGenreAndAlbumUrlsAddTheirSongs() throws Exception {
		// audio rows s1..s4 (title, artist, album, track, genre) and s5, a ringtone (not music)
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Columns are title, artist, album, track number and genre id; the last row is the one
		// marked as not music.
		Object[][] songs = {{"One", "Band", "First", 2, 1}, {"Two", "Band", "First", 1, 1}, {"Three", "Band", "Second", 1, 2}, {"Four", "Other", "Third", 1, 2}, {"Ring", "Phone", "Tones", 1, 2}};
		for (int i = 0; i < songs.length; i++) {
			ContentValues row = new ContentValues();
			row.put("_data", Wav.write(new File(folder.getRoot(), "s" + (i + 1) + ".wav"), 8000, 1, 1.0).getPath());
			row.put("title", (String) songs[i][0]);
			row.put("artist", (String) songs[i][1]);
			row.put("album", (String) songs[i][2]);
			row.put("track", (Integer) songs[i][3]);
			// Only the first four rows get is_music 1, so s5 appears in no result even though it
			// shares genre 2.
			row.put("is_music", i < 4 ? 1 : 0);
			long id = ContentUris.parseId(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row));
			ContentValues member = new ContentValues();
			member.put("audio_id", id);
			// Genre membership is a separate row keyed by the audio id the insert returned, filed
			// under the genre id from the fifth column.
			resolver.insert(MediaStore.Audio.Genres.Members.getContentUri("external", (Integer) songs[i][4]), member);
		}
		String hex = StringCipher.textToHex("Band");
		AppHost host = new AppHost(new Intent());
		try {
			// an artist's albums by name, each album's songs by track number; music rows only
			addUrl(host, "artist://" + hex + "/" + StringCipher.textToHex("band"), true);
			// Band's songs come as album First (s2 at track 1, then s1 at track 2) before album
			// Second (s3). Rows show the file name and the one-second length.
			assertEquals("s2 | 0:01\ns1 | 0:01\ns3 | 0:01", rows(host, 3));
			addUrl(host, "genre://" + StringCipher.textToHex("Rock") + "/" + StringCipher.textToHex("2"), true);
			// Genre 2 holds s3, s4 and s5, and s5 is dropped because it is not music.
			assertEquals("s3 | 0:01\ns4 | 0:01", rows(host, 2));
			addUrl(host, "album://" + StringCipher.textToHex("First") + "/" + StringCipher.textToHex("first"), true);
			// Album First gives track 1 (s2) before track 2 (s1).
			assertEquals("s2 | 0:01\ns1 | 0:01", rows(host, 2));
		} finally {
			host.close();
		}
	}
}
