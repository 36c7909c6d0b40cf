/*
 * Checks how local files, folders and playlists become playlist rows, going through the same entry
 * points the app uses: the file browser's result, the Enter URL dialog, a VIEW intent, and the
 * loader's metadata cache. Helpers write WAV and text files, then read the rows back from the
 * host's screen text once the loader has gone idle. The expected rows are "name | m:ss", so each
 * case checks the titles, order and durations the loader produced.
 */
package com.selvavex;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;

import app.player.Track;
import app.player.TrackMeta;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Adding local files and folders, and loading each playlist format PlaylistLoader reads. */
@RunWith(RobolectricTestRunner.class)
public class LoadingFilesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text in the given charset so tests can check charset detection; missing parent
	 * folders are created.
	 */
	static File text(File file, String text, String charset) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
		return file;
	}

	/**
	 * 8000 Hz mono WAV of the given length, whose duration shows up in the row.
	 */
	static File wav(File file, double seconds) throws IOException {
		file.getParentFile().mkdirs();
		return Wav.write(file, 8000, 1, seconds);
	}

	/** Types a URL or path into the main screen's "Enter URL" dialog and confirms it. */
	static void addUrl(AppHost host, String url, boolean replace) {
		// Dialog id 8 is the one holding the add_url_edit field and the replace and append
		// choices.
		host.activity.showDialog(8);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.add_url_edit)).setText(url);
		((RadioButton) dialog.findViewById(replace ? R.id.radio_replace : R.id.radio_append)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Screen lines that contain " | " are playlist rows; a buffering note is removed so rows
	 * compare the same while a track is still loading.
	 */
	static List<String> rowList(AppHost host) {
		List<String> rows = new ArrayList<>();
		for (String line : host.screen().split("\n")) {
			if (line.contains(" | ")) {
				rows.add(line.replace(" (buffering ...)", "").trim());
			}
		}
		return rows;
	}

	/** The playlist's rows ("name | time") once count rows are there and the loader is idle. */
	static String rows(AppHost host, int count) {
		PlayerService service = host.activity.playerService;
		// Done only when the rows are there and the loader is idle with nothing queued; a timeout
		// is not asserted, it shows up as a mismatch in the caller's assertEquals.
		host.waitFor(() -> rowList(host).size() >= count && service.playlistLoader.queue.isEmpty() && !service.playlistLoading, 15000);
		// 300 ms more lets the last row updates reach the screen.
		host.run(300);
		return String.join("\n", rowList(host));
	}

	@Test
	public void addsAFileAndAFolderFromTheBrowser() throws Exception {
		File dir = folder.newFolder("album");
		// Names that sort 1, 9, 10 only by number check numeric ordering, and the subfolder's file
		// must come after the folder's own files.
		for (String name : new String[] {"10 ten.wav", "9 nine.wav", "sub/inner.wav", "1 one.wav"}) {
			wav(new File(dir, name), 1.0);
		}
		// not playable: the scan leaves it out
		text(new File(dir, "notes.txt"), "notes", "UTF-8");
		File loose = wav(new File(folder.getRoot(), "loose.wav"), 2.0);
		AppHost host = new AppHost(new Intent());
		try {
			ArrayList<String> chosen = new ArrayList<>();
			chosen.add(dir.getPath());
			chosen.add(loose.getPath());
			// what the file browser hands back
			host.activity.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra("browser_files", chosen));
			assertEquals("loose | 0:02\n1 one | 0:01\n9 nine | 0:01\n10 ten | 0:01\ninner | 0:01", rows(host, 5));
		} finally {
			host.close();
		}
	}

	@Test
	public void loadsEveryPlaylistFormat() throws Exception {
		File root = folder.getRoot();
		wav(new File(root, "a.wav"), 1.0);
		wav(new File(root, "sub/b.wav"), 2.0);
		// Each row holds file name, contents and expected rows; both entries are relative, and
		// entries without a title show the file name, the list's own title or the artist before
		// the title, as each format gives them.
		String[][] lists = {
			{"l.m3u", "#EXTM3U\n#EXTINF:1,Song One\na.wav\n#EXTINF:2,Song Two\nsub/b.wav\n", "Song One | 0:01\nSong Two | 0:02"},
			{"l.m3u8", "#EXTINF:1,Caf\u00e9 \u00fcber\na.wav\nsub/b.wav\n", "Caf\u00e9 \u00fcber | 0:01\nb | 0:02"},
			{"l.ram", "a.wav\nsub/b.wav\n", "a | 0:01\nb | 0:02"},
			{"l.pls", "[playlist]\nFile1=a.wav\nTitle1=P One\nLength1=1\nFile2=sub/b.wav\nTitle2=P Two\nNumberOfEntries=2\n", "P One | 0:01\nP Two | 0:02"},
			{"l.xspf", "<?xml version=\"1.0\"?>\n<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><title>X</title><trackList>"
				+ "<track><location>a.wav</location><title>X One</title><creator>Xa</creator></track><track><location>sub/b.wav</location></track></trackList></playlist>\n",
				"Xa - X One | 0:01\nX | 0:02"},
			{"l.asx", "<ASX version=\"3.0\"><TITLE>A</TITLE><ENTRY><TITLE>A One</TITLE><AUTHOR>Aa</AUTHOR><REF HREF=\"a.wav\"/></ENTRY>"
				+ "<ENTRY><REF HREF=\"sub/b.wav\"/></ENTRY></ASX>\n", "Aa - A One | 0:01\nA | 0:02"},
			{"l.smil", "<smil><body><seq><audio src=\"a.wav\" title=\"S One\"/><audio src=\"sub/b.wav\" title=\"S Two\" author=\"Sa\"/></seq></body></smil>\n",
				"S One | 0:01\nSa - S Two | 0:02"},
			{"l.wpl", "<?wpl version=\"1.0\"?>\n<smil><head><title>W</title></head><body><seq><media src=\"a.wav\"/><media src=\"sub\\b.wav\"/></seq></body></smil>\n",
				"a | 0:01\nb | 0:02"},
		};
		AppHost host = new AppHost(new Intent());
		try {
			for (String[] list : lists) {
				// Replace mode clears the previous list, so each format is checked alone; the file
				// name is the assertion message.
				addUrl(host, text(new File(root, list[0]), list[1], "UTF-8").getPath(), true);
				assertEquals(list[0], list[2], rows(host, 2));
			}
		} finally {
			host.close();
		}
	}

	@Test
	public void cueSheetSplitsFilesAtTheirIndexTimes() throws Exception {
		File root = folder.getRoot();
		wav(new File(root, "a.wav"), 1.0);
		wav(new File(root, "sub/b.wav"), 2.0);
		// Track 02 starts at its INDEX 01 time, not INDEX 00; track 03 has no TITLE, so its row
		// shows the disc performer and title.
		File cue = text(new File(root, "disc.cue"), "REM GENRE Test\nPERFORMER \"Band\"\nTITLE \"Disc\"\nFILE \"a.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"C One\"\n    INDEX 01 00:00:00\n"
			+ "  TRACK 02 AUDIO\n    TITLE \"C Two\"\n    PERFORMER \"Guest\"\n    INDEX 00 00:00:30\n    INDEX 01 00:00:37\nFILE \"sub/b.wav\" WAVE\n  TRACK 03 AUDIO\n    INDEX 01 00:01:00\n", "UTF-8");
		AppHost host = new AppHost(new Intent());
		try {
			addUrl(host, cue.getPath(), false);
			// Both split parts of a.wav are under a second and show 0:00, and b.wav's part from 1
			// s to its 2 s end shows 0:01.
			assertEquals("Band - C One | 0:00\nGuest - C Two | 0:00\nBand - Disc | 0:01", rows(host, 3));
			StringBuilder times = new StringBuilder();
			for (Track t : host.activity.playerService.tracks) {
				times.append(t.startOffset).append(' ').append(t.endOffset).append(' ').append(t.fileTags.durationMicros).append('\n');
			}
			// 37 frames of 1/75 s
			assertEquals("0 493333 493333\n493333 -1 506667\n1000000 -1 1000000\n", times.toString());
		} finally {
			host.close();
		}
	}

	@Test
	public void cuesheetTagOfAnAudioFileSplitsIt() throws Exception {
		File wav = wav(new File(folder.getRoot(), "x.wav"), 3.0);
		AppHost host = new AppHost(new Intent());
		try {
			PlayerService service = host.activity.playerService;
			// The WAV stand-in reports only LIST/INFO tags under four-letter ids, never "cuesheet";
			// the tag reaches the loader from the metadata cache, which a playback's metadata
			// request fills.
			TrackMeta tags = new TrackMeta();
			tags.putTag("cuesheet", "FILE \"x.wav\" WAVE\n TRACK 01 AUDIO\n  TITLE \"In One\"\n  INDEX 01 00:00:00\n TRACK 02 AUDIO\n  TITLE \"In Two\"\n  INDEX 01 00:02:00\n");
			tags.formatInfo = "WAV PCM 16 bit, 8000 Hz, mono";
			tags.setDurationMicros(3000000);
			// The canonical path is used as the cache key, the one the loader looks up when the
			// file is added.
			service.playlistLoader.enqueue(wav.getCanonicalPath(), tags);
			// Waiting with a count of 0 only lets the loader go idle after the enqueue.
			rows(host, 0);
			addUrl(host, wav.getPath(), false);
			// The tag splits the 3 s file at 2 s: 0:02 and 0:01.
			assertEquals("In One | 0:02\nIn Two | 0:01", rows(host, 2));
			PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putBoolean("pref_ignore_cuesheet", true).commit();
			addUrl(host, wav.getPath(), false);
			// With pref_ignore_cuesheet set, the same file is appended whole as one 3 s row.
			assertEquals("In One | 0:02\nIn Two | 0:01\nx | 0:03", rows(host, 3));
		} finally {
			host.close();
		}
	}

	@Test
	public void relativeEntriesResolveAgainstThePlaylistsFolder() throws Exception {
		File root = folder.getRoot();
		wav(new File(root, "a.wav"), 1.0);
		wav(new File(root, "sub/deeper/c.wav"), 1.0);
		File x = wav(new File(folder.newFolder("elsewhere"), "x.wav"), 3.0);
		// Held in sub/, the list mixes a backslash parent path, a relative subfolder path, an
		// absolute path and a file that does not exist.
		File list = text(new File(root, "sub/l.m3u"), "..\\a.wav\ndeeper/c.wav\n" + x.getPath() + "\nmissing.wav\n", "UTF-8");
		AppHost host = new AppHost(new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(list)));
		try {
			// The missing file still gets a row, with its name and no time.
			assertEquals("a | 0:01\nc | 0:01\nx | 0:03\nmissing.wav |", rows(host, 4));
			// "..\a.wav" is stored as the canonical path of root/a.wav.
			assertEquals(new File(root, "a.wav").getCanonicalPath(), host.activity.playerService.tracks.get(0).path);
		} finally {
			host.close();
		}
	}

	@Test
	public void playlistCharsetIsDetected() throws Exception {
		File root = folder.getRoot();
		wav(new File(root, "a.wav"), 1.0);
		String russian = "\u0417\u0435\u043c\u043b\u044f \u0432 \u0438\u043b\u043b\u044e\u043c\u0438\u043d\u0430\u0442\u043e\u0440\u0435 \u043f\u0435\u0441\u043d\u044f";
		String japanese = "\u3053\u3093\u306b\u3061\u306f\u4e16\u754c\u306e\u6b4c\u3067\u3059";
		AppHost host = new AppHost(new Intent());
		try {
			// Windows-1251 and Shift_JIS bytes carry no charset mark, so the titles only come out
			// right if the loader detects the encoding.
			addUrl(host, text(new File(root, "r.m3u"), "#EXTM3U\n#EXTINF:1," + russian + "\na.wav\n", "windows-1251").getPath(), false);
			rows(host, 1);
			addUrl(host, text(new File(root, "j.pls"), "[playlist]\nFile1=a.wav\nTitle1=" + japanese + "\n", "Shift_JIS").getPath(), false);
			rows(host, 2);
			// a byte order mark says UTF-8 whatever the detector would guess
			addUrl(host, text(new File(root, "bom.pls"), "\ufeff[playlist]\nFile1=a.wav\nTitle1=\u00c9t\u00e9\n", "UTF-8").getPath(), false);
			assertEquals(russian + " | 0:01\n" + japanese + " | 0:01\n\u00c9t\u00e9 | 0:01", rows(host, 3));
		} finally {
			host.close();
		}
	}
}
