/*
 * Robolectric test that writes a two-second stereo WAV and opens it through an ACTION_VIEW intent.
 * It then checks that the activity has its player service and that the screen shows the file's
 * name and its format line.
 */
package com.selvavex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startsWithTheServiceAndOpensAViewIntent() throws Exception {
		File wav = Wav.write(new File(folder.getRoot(), "tone.wav"), 44100, 2, 2.0);
		AppHost host = new AppHost(new Intent(Intent.ACTION_VIEW, Uri.fromFile(wav)));
		try {
			assertNotNull(host.activity.playerService);
			// The name can appear only after the file has been read in, so this polls for up to
			// five seconds.
			assertTrue(host.waitFor(() -> host.screen().contains("tone"), 5000));
			// The screen text is the failure message, so a mismatch shows what was actually
			// displayed.
			assertTrue(host.screen(), host.screen().contains("WAV PCM 16 bit, 44100 Hz, stereo"));
		} finally {
			// Closing in finally releases the host even when an assertion fails.
			host.close();
		}
	}
}
