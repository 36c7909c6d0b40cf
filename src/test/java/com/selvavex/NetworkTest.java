package com.selvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.player.SourceConfig;
import app.player.SourceRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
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
				browser.addServer(0, "", smb.address(), smb.user, "s3cret", false);
				// The alias is the host when none is given.
				String alias = "127.0.0.1:" + smb.port;
				SourceConfig config = SourceRegistry.getSource(alias);
				assertEquals(1, config.kind);
				assertEquals(smb.address(), config.host);
				assertTrue(host.waitFor(() -> browser.names().contains("one.wav"), 20000));
				assertEquals("[album, one.wav]", browser.names().toString());
				browser.selectAllAndAccept();
				assertTrue(host.screen(), host.waitFor(() -> host.screen().contains("two"), 20000));
				assertTrue(host.screen(), host.screen().contains("one"));
				host.activity.play(null);
				assertTrue(host.screen(), host.waitFor(() -> host.screen().contains("WAV PCM 16 bit, 8000 Hz, mono"), 20000));
				// A seek reopens the remote file and skips to the place.
				shadowOf(host.activity.seekBar).getOnSeekBarChangeListener().onProgressChanged(host.activity.seekBar, 20, true);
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
				browser.addServer(1, "", dav.address(), "anna", "pa55", true);
				SourceConfig config = SourceRegistry.getSource("127.0.0.1:" + dav.port);
				assertEquals(5, config.kind);
				assertEquals("http://" + dav.address(), config.host);
				assertEquals("1", config.root);
				assertTrue(host.waitFor(() -> browser.names().contains("one.wav"), 20000));
				assertEquals("[sub, one.wav]", browser.names().toString());
				browser.selectAllAndAccept();
				assertTrue(host.screen(), host.waitFor(() -> host.screen().contains("two"), 20000));
				// "Fast playlist": the files are queued without being read.
				host.run(1000);
				assertFalse(readLog(dav), readLog(dav).contains("GET"));
				host.activity.play(null);
				assertTrue(host.screen(), host.waitFor(() -> host.screen().contains("WAV PCM 16 bit, 8000 Hz, mono"), 20000));
				// The seek bar moves playback 20 s in: the file is read again from there.
				shadowOf(host.activity.seekBar).getOnSeekBarChangeListener().onProgressChanged(host.activity.seekBar, 20, true);
				assertTrue(readLog(dav), host.waitFor(() -> readRange(dav), 20000));
				host.activity.stop(null);
				host.run(500);
				// Remove all, deleting the files permanently.
				shadowOf(host.activity).clickMenuItem(R.id.menu_remove);
				host.run(100);
				Dialog remove = ShadowDialog.getLatestDialog();
				((CheckBox) remove.findViewById(R.id.remove_permanent)).setChecked(true);
				find(remove.getWindow().getDecorView(), "All").performClick();
				host.run(100);
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
				browser.addServer(0, "nas", smb.address(), smb.user, "s3cret", false);
				browser.addServer(1, "dav", "127.0.0.1:1/dav", "anna", "pa55", true);
			} finally {
				host.close();
			}
			synchronized (SourceRegistry.instance) {
				SourceRegistry.instance.sources.clear();
			}
			host = new AppHost(new Intent(Intent.ACTION_MAIN));
			try {
				// The service reads the filesystem table back; the passwords are stored encrypted.
				assertEquals("nas:s3cret:null dav:pa55:1", sources("nas", "dav"));
				try (Cursor rows = host.activity.playerService.bookmarkDb.getReadableDatabase().rawQuery("SELECT password FROM filesystem", null)) {
					while (rows.moveToNext()) {
						assertFalse(rows.getString(0), rows.getString(0).contains("s3cret") || rows.getString(0).contains("pa55"));
					}
				}
				// Picked in the sources dialog, the SMB source logs in with the stored password.
				Browser browser = new Browser(host);
				shadowOf(browser.dirList).clickMenuItem(R.id.filesystem_menu);
				host.run(100);
				View sources = ShadowDialog.getLatestDialog().getWindow().getDecorView();
				find(sources, "nas").performClick();
				assertTrue(host.waitFor(() -> browser.names().contains("one.wav"), 20000));
				// A long press on "dav" offers Edit: the form shows the stored values, and the change is saved.
				shadowOf(browser.dirList).clickMenuItem(R.id.filesystem_menu);
				host.run(100);
				sources = ShadowDialog.getLatestDialog().getWindow().getDecorView();
				find(sources, "dav").performLongClick();
				host.run(100);
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
				host.run(100);
				Dialog edit = ShadowDialog.getLatestDialog();
				assertEquals("127.0.0.1:1/dav", ((EditText) edit.findViewById(R.id.samba_server)).getText().toString());
				assertFalse(edit.findViewById(R.id.samba_name).isEnabled());
				CheckBox fast = (CheckBox) edit.findViewById(R.id.webdav_fast_playlist);
				assertTrue(fast.isChecked());
				fast.setChecked(false);
				((EditText) edit.findViewById(R.id.samba_password)).setText("new");
				((AlertDialog) edit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				host.run(200);
				// Removing "nas" in the sources dialog drops it from the registry and the table.
				shadowOf(browser.dirList).clickMenuItem(R.id.filesystem_menu);
				host.run(100);
				sources = ShadowDialog.getLatestDialog().getWindow().getDecorView();
				((View) find(sources, "nas").getParent()).findViewById(R.id.load_save_delete_button).performClick();
				host.run(100);
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				host.run(100);
			} finally {
				host.close();
			}
			host = new AppHost(new Intent(Intent.ACTION_MAIN));
			try {
				assertEquals("nas:null dav:new:0", sources("nas", "dav"));
			} finally {
				host.close();
			}
		}
	}

	@Test
	public void wrongPasswordAndServerDownAreReported() throws Exception {
		AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
		try (NetworkServers.Samba smb = new NetworkServers.Samba("right"); NetworkServers.WebDav dav = new NetworkServers.WebDav("anna", "right")) {
			Wav.write(new File(smb.share, "one.wav"), 8000, 1, 1.0);
			Wav.write(new File(dav.share, "one.wav"), 8000, 1, 1.0);
			Browser browser = new Browser(host);
			browser.addServer(0, "smb", smb.address(), smb.user, "wrong", false);
			assertTrue(host.waitFor(() -> listingFailed("Logon failure"), 20000));
			assertTrue(browser.names().isEmpty());
			// The form refuses a taken alias and an empty server.
			browser.addServer(0, "smb", smb.address(), smb.user, "right", false);
			assertEquals("Alias name already exists", ShadowToast.getTextOfLatestToast());
			assertEquals("wrong", SourceRegistry.getSource("smb").password);
			browser.addServer(0, "other", "", "", "", false);
			assertEquals("Invalid server", ShadowToast.getTextOfLatestToast());
			assertFalse(SourceRegistry.hasSource("other"));
			// WebDAV's listing reads no multistatus from the refusal: the folder shows empty.
			browser.addServer(1, "dav", dav.address(), "anna", "wrong", false);
			assertTrue(host.waitFor(() -> readLog(dav).endsWith("PROPFIND /dav/ - 401\nPROPFIND /dav/ - 401\n"), 20000));
			host.run(500);
			assertTrue(browser.names().toString(), browser.names().isEmpty());
			smb.close();
			dav.close();
			browser.addServer(0, "smb2", smb.address(), smb.user, "right", false);
			assertTrue(host.waitFor(() -> listingFailed("Failed to connect"), 20000));
			browser.addServer(1, "dav2", dav.address(), "anna", "right", false);
			assertTrue(host.waitFor(() -> listingFailed("refused"), 20000));
		} finally {
			host.close();
		}
	}

	/** The browser's message for a failed listing, with the cause given. */
	private static boolean listingFailed(String cause) {
		String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
		return toast.startsWith("Directory listing failed\n") && toast.contains(cause);
	}

	/** The access log: method, path, Range header and status of each request. */
	private static String readLog(NetworkServers.WebDav dav) {
		try {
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
			text.append(text.length() > 0 ? " " : "").append(name).append(config == null ? ":null" : ":" + config.password + ":" + config.root);
		}
		return text.toString();
	}

	private static boolean readRange(NetworkServers.WebDav dav) {
		return readLog(dav).matches("(?s).*GET /dav/one.wav bytes=[1-9][0-9]*- 206.*");
	}

	/** DirList opened as the main screen's Add button opens it. */
	static final class Browser {
		final AppHost host;
		final Intent request;
		final DirList dirList;

		Browser(AppHost host) {
			this.host = host;
			host.activity.add(null);
			request = shadowOf(host.activity).getNextStartedActivity();
			dirList = Robolectric.buildActivity(DirList.class, request).setup().get();
			host.run(200);
		}

		/** The sources dialog (menu), its Add server button, and the add-server form. */
		void addServer(int type, String alias, String server, String user, String password, boolean fastPlaylist) {
			shadowOf(dirList).clickMenuItem(R.id.filesystem_menu);
			host.run(100);
			find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Add server").performClick();
			host.run(100);
			Dialog dialog = ShadowDialog.getLatestDialog();
			((Spinner) dialog.findViewById(R.id.filesystem_spinner)).setSelection(type);
			host.run(100);
			((EditText) dialog.findViewById(R.id.samba_name)).setText(alias);
			((EditText) dialog.findViewById(R.id.samba_server)).setText(server);
			((EditText) dialog.findViewById(R.id.samba_user)).setText(user);
			((EditText) dialog.findViewById(R.id.samba_password)).setText(password);
			if (type == 1) {
				// The scheme button toggles https and back to http.
				TextView scheme = (TextView) dialog.findViewById(R.id.filesystem_webdav_secure);
				scheme.performClick();
				assertEquals("https://", scheme.getText().toString());
				scheme.performClick();
				((CheckBox) dialog.findViewById(R.id.webdav_fast_playlist)).setChecked(fastPlaylist);
			}
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.run(200);
		}

		List<String> names() {
			List<String> names = new ArrayList<>();
			for (DirList.ListEntry entry : dirList.adapter.items) {
				if (entry.location != null && !entry.isSpecial()) {
					names.add(entry.location.getPath());
				}
			}
			return names;
		}

		/** Selection menu "All", then the accept button; the result goes back to the main screen. */
		void selectAllAndAccept() {
			shadowOf(dirList).clickMenuItem(R.id.select_menu);
			host.run(100);
			find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "All").performClick();
			host.run(100);
			dirList.accept(null);
			ShadowActivity shadow = shadowOf(dirList);
			shadowOf(host.activity).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
			host.run(100);
		}
	}

	/** The view showing exactly this text. */
	static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
