/*
 * Drives the app's file browser against the local Samba and WebDAV servers from NetworkServers.
 * The tests add a server through the form, list its folders, queue everything, play and seek, and
 * delete remote files. They also keep sources across a restart in the filesystem table, edit and
 * remove them, and check error reporting. SourceRegistry.instance is static and shared by all
 * tests, so it is cleared after each one, locked on itself while clearing. Network waits allow up
 * to 20 seconds, since the servers and the listing run on other threads.
 */
package com.selvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.selvavex.ScreenUi.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.player.SourceConfig;
import app.player.SourceRegistry;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Network sources (issue 9): SMB through jcifs-ng against a real Samba, WebDAV through Apache
 * HttpClient against a real Apache mod_dav, both started on 127.0.0.1 by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	@After
	public void forgetSources() {
		synchronized (SourceRegistry.instance) {
			SourceRegistry.instance.sources.clear();
		}
	}

	@Test
	public void smbServerIsAddedBrowsedQueuedAndPlayed() throws Exception {
		try (NetworkServers.Samba smb = new NetworkServers.Samba("s3cret")) {
			Wav.write(new File(smb.share, "one.wav"), 8000, 1, 30.0);
			smb.folder("album");
			Wav.write(new File(smb.share, "album/two.wav"), 8000, 1, 1.0);
			AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
			try {
				Browser browser = new Browser(host);
				// The arguments, as these calls use them, are the type index (0 gives SMB, kind
				// 1), the fast-playlist box, alias, server, user and password.
				browser.addServer(0, false, "", smb.address(), smb.user, "s3cret");
				// The alias is the host when none is given.
				String alias = "127.0.0.1:" + smb.port;
				SourceConfig config = SourceRegistry.getSource(alias);
				assertEquals(1, config.kind);
				assertEquals(smb.address(), config.host);
				assertTrue(host.waitFor(() -> browser.names().contains("one.wav"), 20000));
				// Folders are listed before files, so album comes ahead of one.wav.
				assertEquals("[album, one.wav]", browser.names().toString());
				selectAllAndAccept(host, browser);
				assertTrue(host.screen(), host.waitFor(() -> host.screen().contains("two"), 20000));
				assertTrue(host.screen(), host.screen().contains("one"));
				host.activity.play(null);
				// The format line appears only once a file has been opened over SMB and decoded.
				assertTrue(host.screen(), host.waitFor(() -> host.screen().contains("WAV PCM 16 bit, 8000 Hz, mono"), 20000));
				// A seek reopens the remote file and skips to the place.
				shadowOf(host.activity.seekBar).getOnSeekBarChangeListener().onProgressChanged(host.activity.seekBar, 20, true);
				// Progress 20 counts as seconds here: the wait looks for a line reading 0:21 to
				// 0:29, and (?s) lets .* span the screen's other lines.
				assertTrue(host.screen(), host.waitFor(() -> host.screen().matches("(?s).*\\n0:2[1-9]\\n.*"), 8000));
			} finally {
				host.close();
			}
		}
	}

	@Test
	public void webDavServerIsBrowsedPlayedWithRangesAndItsFilesDeleted() throws Exception {
		try (NetworkServers.WebDav dav = new NetworkServers.WebDav("anna", "pa55")) {
			File one = Wav.write(new File(dav.share, "one.wav"), 8000, 1, 30.0);
			dav.folder("sub");
			File two = Wav.write(new File(dav.share, "sub/two.wav"), 8000, 1, 1.0);
			AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
			try {
				Browser browser = new Browser(host);
				browser.addServer(1, true, "", dav.address(), "anna", "pa55");
				SourceConfig config = SourceRegistry.getSource("127.0.0.1:" + dav.port);
				assertEquals(5, config.kind);
				assertEquals("http://" + dav.address(), config.host);
				assertEquals("1", config.root);
				assertTrue(host.waitFor(() -> browser.names().contains("one.wav"), 20000));
				assertEquals("[sub, one.wav]", browser.names().toString());
				selectAllAndAccept(host, browser);
				assertTrue(host.screen(), host.waitFor(() -> host.screen().contains("two"), 20000));
				// "Fast playlist": the files are queued without being read.
				host.run(1000);
				// Only PROPFIND requests have been made so far; had any file been read to queue
				// it, its GET would be in the access log.
				assertFalse(readLog(dav), readLog(dav).contains("GET"));
				host.activity.play(null);
				assertTrue(host.screen(), host.waitFor(() -> host.screen().contains("WAV PCM 16 bit, 8000 Hz, mono"), 20000));
				// The seek bar moves playback 20 s in: the file is read again from there.
				shadowOf(host.activity.seekBar).getOnSeekBarChangeListener().onProgressChanged(host.activity.seekBar, 20, true);
				// readRange looks for a GET of one.wav with an open-ended range starting past byte
				// 0, answered 206.
				assertTrue(readLog(dav), host.waitFor(() -> readRange(dav), 20000));
				host.activity.stop(null);
				host.run(500);
				// Remove all, deleting the files permanently.
				remove(host, "All", true);
				ok(host);
				// The share is a local folder, so the deletes done over WebDAV show as the files
				// vanishing here; the failure message carries the log and the screen.
				assertTrue(readLog(dav) + host.screen(), host.waitFor(() -> !one.exists() && !two.exists(), 10000));
			} finally {
				host.close();
			}
		}
	}

	@Test
	public void sourcesAreFoundAfterARestartEditedAndRemoved() throws Exception {
		try (NetworkServers.Samba smb = new NetworkServers.Samba("s3cret")) {
			Wav.write(new File(smb.share, "one.wav"), 8000, 1, 1.0);
			AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
			try {
				Browser browser = new Browser(host);
				browser.addServer(0, false, "nas", smb.address(), smb.user, "s3cret");
				browser.addServer(1, true, "dav", "127.0.0.1:1/dav", "anna", "pa55");
			} finally {
				host.close();
			}
			synchronized (SourceRegistry.instance) {
				// Emptying the registry between hosts makes the next host rebuild it from the
				// database, as after a fresh start.
				SourceRegistry.instance.sources.clear();
			}
			host = new AppHost(new Intent(Intent.ACTION_MAIN));
			try {
				// The service reads the filesystem table back; the passwords are stored encrypted.
				assertEquals("nas:s3cret:null dav:pa55:1", sources("nas", "dav"));
				try (Cursor rows = host.activity.playerService.bookmarkDb.getReadableDatabase().rawQuery("SELECT password FROM filesystem", null)) {
					while (rows.moveToNext()) {
						// No stored password value may contain either plain-text password anywhere
						// inside it.
						assertFalse(rows.getString(0), rows.getString(0).contains("s3cret") || rows.getString(0).contains("pa55"));
					}
				}
				// Picked in the sources dialog, the SMB source logs in with the stored password.
				Browser browser = new Browser(host);
				// Clicking the entry lists the share, which can only succeed with the right
				// password restored from the table.
				find(browser.sources(), "nas").performClick();
				assertTrue(host.waitFor(() -> browser.names().contains("one.wav"), 20000));
				// A long press on "dav" offers Edit: the form shows the stored values, and the change is saved.
				find(browser.sources(), "dav").performLongClick();
				host.run(100);
				// Item 0 of the long-press menu is Edit.
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
				host.run(100);
				Dialog edit = ShadowDialog.getLatestDialog();
				assertEquals("127.0.0.1:1/dav", ((EditText) edit.findViewById(R.id.samba_server)).getText().toString());
				// The alias cannot be changed in the edit form.
				assertFalse(edit.findViewById(R.id.samba_name).isEnabled());
				CheckBox fast = (CheckBox) edit.findViewById(R.id.webdav_fast_playlist);
				assertTrue(fast.isChecked());
				fast.setChecked(false);
				((EditText) edit.findViewById(R.id.samba_password)).setText("new");
				// After the next restart, the saved edit shows as "dav:new:0": the new password,
				// and the unchecked box as root "0".
				button(host, (AlertDialog) edit, DialogInterface.BUTTON_POSITIVE);
				// Removing "nas" in the sources dialog drops it from the registry and the table.
				((View) find(browser.sources(), "nas").getParent()).findViewById(R.id.load_save_delete_button).performClick();
				host.run(100);
				ok(host);
			} finally {
				host.close();
			}
			host = new AppHost(new Intent(Intent.ACTION_MAIN));
			try {
				// A third host reads the sources from the table alone: nas is gone and dav carries
				// the edit.
				assertEquals("nas:null dav:new:0", sources("nas", "dav"));
			} finally {
				host.close();
			}
		}
	}

	@Test
	public void wrongPasswordAndServerDownAreReported() throws Exception {
		AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
		// Try-with-resources closes both servers before the finally block closes the host; the
		// second close after the explicit ones below does nothing.
		try (NetworkServers.Samba smb = new NetworkServers.Samba("right"); NetworkServers.WebDav dav = new NetworkServers.WebDav("anna", "right")) {
			Wav.write(new File(smb.share, "one.wav"), 8000, 1, 1.0);
			Wav.write(new File(dav.share, "one.wav"), 8000, 1, 1.0);
			Browser browser = new Browser(host);
			browser.addServer(0, false, "smb", smb.address(), smb.user, "wrong");
			// A wrong Samba password is refused at logon, and the browser reports it as a failed
			// listing.
			assertTrue(host.waitFor(() -> listingFailed("Logon failure"), 20000));
			assertTrue(browser.names().isEmpty());
			// The form refuses a taken alias and an empty server.
			browser.addServer(0, false, "smb", smb.address(), smb.user, "right");
			assertEquals("Alias name already exists", ShadowToast.getTextOfLatestToast());
			// The refused form left the first source as it was, wrong password included.
			assertEquals("wrong", SourceRegistry.getSource("smb").password);
			browser.addServer(0, false, "other", "", "", "");
			assertEquals("Invalid server", ShadowToast.getTextOfLatestToast());
			assertFalse(SourceRegistry.hasSource("other"));
			// WebDAV's listing reads no multistatus from the refusal: the folder shows empty.
			browser.addServer(1, false, "dav", dav.address(), "anna", "wrong");
			// With the wrong password each PROPFIND gets 401, and the log ends with two such
			// lines.
			assertTrue(host.waitFor(() -> readLog(dav).endsWith("PROPFIND /dav/ - 401\nPROPFIND /dav/ - 401\n"), 20000));
			host.run(500);
			assertTrue(browser.names().toString(), browser.names().isEmpty());
			// Stopped servers free their ports, so the next adds to the same addresses find
			// nothing listening.
			smb.close();
			dav.close();
			browser.addServer(0, false, "smb2", smb.address(), smb.user, "right");
			assertTrue(host.waitFor(() -> listingFailed("Failed to connect"), 20000));
			browser.addServer(1, false, "dav2", dav.address(), "anna", "right");
			assertTrue(host.waitFor(() -> listingFailed("refused"), 20000));
		} finally {
			host.close();
		}
	}

	/** The browser's message for a failed listing, with the cause given. */
	private static boolean listingFailed(String cause) {
		String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
		// String.valueOf turns a missing toast into "null", which fails the prefix test instead of
		// throwing.
		return toast.startsWith("Directory listing failed\n") && toast.contains(cause);
	}

	/** The access log: method, path, Range header and status of each request. */
	private static String readLog(NetworkServers.WebDav dav) {
		try {
			// access.log may not exist yet, and then read gives "". An I/O error is also turned
			// into "", so a polling caller just tries again.
			return dav.read("access.log");
		} catch (java.io.IOException e) {
			return "";
		}
	}

	/** name:password:root of each source, or name:null when it is gone. */
	private static String sources(String... names) {
		StringBuilder text = new StringBuilder();
		for (String name : names) {
			SourceConfig config = SourceRegistry.getSource(name);
			// A source is written as name:password:root, e.g. "dav:pa55:1", or as name:null when
			// the registry has no such name.
			text.append(text.length() > 0 ? " " : "").append(name).append(config == null ? ":null" : ":" + config.password + ":" + config.root);
		}
		return text.toString();
	}

	/** Selection menu "All", then the accept button. */
	private static void selectAllAndAccept(AppHost host, Browser browser) {
		// The select menu opens a dialog whose "All" item picks every entry. The short runs let
		// the main looper show the dialog and apply the choice before accept is called.
		shadowOf(browser.dirList).clickMenuItem(R.id.select_menu);
		host.run(100);
		find(dialog().getWindow().getDecorView(), "All").performClick();
		host.run(100);
		browser.accept();
	}

	private static boolean readRange(NetworkServers.WebDav dav) {
		// [1-9][0-9]* excludes a range starting at byte 0, so a read of the file from its start
		// does not match.
		return readLog(dav).matches("(?s).*GET /dav/one.wav bytes=[1-9][0-9]*- 206.*");
	}
}
