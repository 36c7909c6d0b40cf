/*
 * Serves files from a temp folder through local HTTP servers and checks what the player does with
 * each kind of remote URL. The kinds are an M3U playlist with no extension, a plain WAV stream
 * opened by a view intent, an ICY stream whose metadata title replaces the name, and a YouTube
 * watch URL resolved through the info endpoint. Each test waits on real playback progress with a
 * time limit and closes the host in finally.
 */
package com.selvavex;

import static com.selvavex.LoadingFilesTest.addUrl;
import static com.selvavex.LoadingFilesTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.player.YoutubeParser;

import com.selvavex.stubs.IcyServer;
import com.selvavex.stubs.LocalHttp;
import com.selvavex.stubs.YoutubeInfoServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening http(s) URLs: playlists served over HTTP, audio streams, ICY titles and YouTube pages. */
@RunWith(RobolectricTestRunner.class)
public class LoadingRemoteTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void playlistServedOverHttpIsParsed() throws Exception {
		File root = folder.getRoot();
		try (LocalHttp http = new LocalHttp("files").serve(root)) {
			// no extension: the M3U parser is found by probing the body; a relative entry resolves
			// against the playlist's URL
			Files.write(new File(root, "stations").toPath(), ("#EXTM3U\n#EXTINF:-1,First Station\n" + http.url("a.wav")
				+ "\n#EXTINF:-1,Second Station\nb.wav\n").getBytes());
			// "#EXTINF:-1" gives no length, so the expected rows below end with "|" and no time.
			AppHost host = new AppHost(new Intent());
			try {
				addUrl(host, http.url("stations"), false);
				assertEquals("First Station |\nSecond Station |", rows(host, 2));
				// The second entry was written as the bare name b.wav, and its stored path is the
				// full URL beside the playlist.
				assertEquals(http.url("b.wav"), host.activity.playerService.tracks.get(1).path);
			} finally {
				host.close();
			}
		}
	}

	@Test
	public void audioStreamPlays() throws Exception {
		Wav.write(new File(folder.getRoot(), "a.wav"), 8000, 1, 20.0);
		try (LocalHttp http = new LocalHttp("files").serve(folder.getRoot())) {
			// The intent alone opens the stream. Waiting until one second has played shows that
			// data arrived and was decoded; the format line comes from the WAV header.
			AppHost host = new AppHost(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(http.url("a.wav"))));
			try {
				assertTrue(host.waitFor(() -> host.activity.playerService.currentPosSec >= 1, 15000));
				assertTrue(host.screen(), host.screen().contains("WAV PCM 16 bit, 8000 Hz, mono"));
			} finally {
				host.close();
			}
		}
	}

	@Test
	public void icyStreamShowsItsStreamTitle() throws Exception {
		Wav.write(new File(folder.getRoot(), "radio"), 8000, 1, 20.0);
		try (IcyServer icy = new IcyServer(folder.getRoot(), 4000)) {
			// Titles are kept per path, so the path must match the name used in the URL below.
			icy.setTitle("radio", "Artist - On Air");
			AppHost host = new AppHost(new Intent());
			try {
				addUrl(host, icy.url("radio"), true);
				assertTrue(host.screen(), host.waitFor(() -> host.screen().contains("Artist - On Air |"), 15000));
			} finally {
				host.close();
			}
		}
	}

	@Test
	public void youtubePageIsTitledAndPlayedFromTheInfoEndpoint() throws Exception {
		Wav.write(new File(folder.getRoot(), "video.wav"), 8000, 1, 20.0);
		// infoUrl is static and so shared by every test in the JVM. The original is kept here and
		// put back in the outer finally, even when a server fails to start.
		String realInfoUrl = YoutubeParser.infoUrl;
		try (LocalHttp http = new LocalHttp("files").serve(folder.getRoot()); YoutubeInfoServer info = new YoutubeInfoServer()) {
			info.addVideo("vid123", "Tube & Song", http.url("video.wav"));
			YoutubeParser.infoUrl = info.infoUrl();
			AppHost host = new AppHost(new Intent());
			try {
				addUrl(host, "https://www.youtube.com/watch?v=vid123&t=1", true);
				// plays the stream the endpoint named (the page itself is never fetched)
				assertTrue(host.waitFor(() -> host.activity.playerService.currentPosSec >= 1, 15000));
				// The title comes from the info endpoint's entry, and the 0:20 length comes from
				// the 20-second WAV it points to.
				assertEquals("Tube & Song | 0:20", rows(host, 1));
			} finally {
				host.close();
			}
		} finally {
			YoutubeParser.infoUrl = realInfoUrl;
		}
	}
}
