package com.selvavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.player.Track;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the screen tests do as a user does: menu items, dialog rows and buttons, playlist rows. */
final class ScreenUi {
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the app and adds the files as the browser's result does, waiting for their rows. */
	static AppHost start(File... files) {
		AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
		ArrayList<String> paths = new ArrayList<>();
		for (File file : files) {
			paths.add(file.getPath());
		}
		if (!paths.isEmpty()) {
			host.activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putStringArrayListExtra("browser_files", paths));
			if (!host.waitFor(() -> loaded(host, files.length), 8000)) {
				throw new AssertionError("rows not loaded: " + host.screen());
			}
		}
		return host;
	}

	/** The screen shows count rows, each with its length known. */
	static boolean loaded(AppHost host, int count) {
		for (Track track : host.activity.playlistAdapter.items) {
			if (track.getSeconds() <= 0) {
				return false;
			}
		}
		return host.activity.playlistAdapter.getCount() == count;
	}

	/** File names of the screen's rows, which must be those of the service's list. */
	static List<String> rows(AppHost host) {
		List<String> screen = new ArrayList<>(), service = new ArrayList<>();
		for (Track track : host.activity.playlistAdapter.items) {
			screen.add(new File(track.path).getName());
		}
		synchronized (PlayerService.LOCK) {
			for (Track track : host.activity.playerService.tracks) {
				service.add(new File(track.path).getName());
			}
		}
		if (!screen.equals(service)) {
			throw new AssertionError("screen " + screen + " but service " + service);
		}
		return screen;
	}

	/** Picks the item from the menu the activity built. */
	static void menu(AppHost host, int id) {
		host.activity.onOptionsItemSelected(host.activity.optionsMenu.findItem(id));
		host.run(100);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void button(AppHost host, AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		host.run(100);
	}

	static void ok(AppHost host) {
		button(host, dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps the name, or the delete button (then OK), of the list dialog's row that shows label. */
	static void pick(AppHost host, String label, boolean delete) {
		ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (label.equals(((TextView) row.findViewById(R.id.load_save_text)).getText().toString())) {
				row.findViewById(delete ? R.id.load_save_delete_button : R.id.load_save_text).performClick();
				host.run(100);
				if (delete) {
					ok(host);
				}
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	static void pick(AppHost host, String label) {
		pick(host, label, false);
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

	static void text(int id, String text) {
		((TextView) dialog().findViewById(id)).setText(text);
	}

	static String text(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	static void check(int id) {
		dialog().findViewById(id).performClick();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the playlist rows. */
	static void tap(AppHost host, int... rows) {
		ListView list = host.activity.playlistView;
		for (int row : rows) {
			list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
		}
		host.run(50);
	}

	/** A 1 s WAV file with LIST/INFO tags (artist, album, title, track number) before its data. */
	static File tagged(File file, String artist, String album, String title, String track) throws IOException {
		byte[] wav = Files.readAllBytes(Wav.write(file, 8000, 1, 1.0).toPath());
		ByteBuffer list = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN).put("INFO".getBytes());
		String[][] items = {{"IART", artist}, {"IPRD", album}, {"INAM", title}, {"ITRK", track}};
		for (String[] item : items) {
			byte[] value = (item[1] + (item[1].length() % 2 == 0 ? "\0\0" : "\0")).getBytes("UTF-8");
			list.put(item[0].getBytes()).putInt(value.length).put(value);
		}
		ByteBuffer out = ByteBuffer.allocate(wav.length + 8 + list.position()).order(ByteOrder.LITTLE_ENDIAN);
		out.put(wav, 0, 36).put("LIST".getBytes()).putInt(list.position()).put(list.array(), 0, list.position()).put(wav, 36, wav.length - 36);
		Files.write(file.toPath(), out.putInt(4, out.capacity() - 8).array());
		return file;
	}
}
