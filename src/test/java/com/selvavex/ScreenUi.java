/*
 * Static helpers the screen tests use to act as a user and read what the screen shows. start
 * launches an AppHost and feeds files in through onActivityResult, as the file browser's result
 * would, then waits for the rows. The view searches walk the tree depth-first. dialog always
 * returns the latest dialog shown, so ok, button, text, check and pick act on whatever opened
 * last; the caller must open the right dialog first. Every action that sets off work runs the
 * host's loop afterwards, so the asserts see the result. Browser drives DirList and sends its
 * result back to the main screen.
 */
package com.selvavex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.player.Track;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the screen tests do as a user does: menu items, dialog rows and buttons, playlist rows. */
final class ScreenUi {
	static SharedPreferences prefs() {
		// The application's default preferences, the same store the activity reads; it keeps its
		// values across hosts started within one test.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the app and adds the files as the browser's result does, waiting for their rows. */
	static AppHost start(File... files) {
		// A plain launch, as from the launcher.
		AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN));
		ArrayList<String> paths = new ArrayList<>();
		for (File file : files) {
			paths.add(file.getPath());
		}
		if (!paths.isEmpty()) {
			// Delivered as request code 1 with the browser_files extra. With no files this step is
			// skipped, and the screen keeps whatever list it restored.
			host.activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putStringArrayListExtra("browser_files", paths));
			// Waits up to 8 s; on failure the message includes the screen's contents.
			if (!host.waitFor(() -> loaded(host, files.length), 8000)) {
				throw new AssertionError("rows not loaded: " + host.screen());
			}
		}
		return host;
	}

	/** The screen shows count rows, each with its length known. */
	static boolean loaded(AppHost host, int count) {
		for (Track track : host.activity.playlistAdapter.items) {
			// A length of zero or less means the track has not been read yet, so the rows are not
			// ready even when the count already matches.
			if (track.getSeconds() <= 0) {
				return false;
			}
		}
		// An empty list with count 0 counts as loaded at once.
		return host.activity.playlistAdapter.getCount() == count;
	}

	/** File names of the screen's rows, which must be those of the service's list. */
	static List<String> rows(AppHost host) {
		List<String> screen = new ArrayList<>(), service = new ArrayList<>();
		for (Track track : host.activity.playlistAdapter.items) {
			screen.add(new File(track.path).getName());
		}
		// The service's list is read under PlayerService.LOCK, the same lock the service code is
		// given.
		synchronized (PlayerService.LOCK) {
			for (Track track : host.activity.playerService.tracks) {
				service.add(new File(track.path).getName());
			}
		}
		// Every caller of rows also checks that the screen and the service agree on the order.
		if (!screen.equals(service)) {
			throw new AssertionError("screen " + screen + " but service " + service);
		}
		return screen;
	}

	/** Picks the item from the menu the activity built. */
	static void menu(AppHost host, int id) {
		host.activity.onOptionsItemSelected(host.activity.optionsMenu.findItem(id));
		// Gives the action the menu item starts time to finish before the caller checks it.
		host.run(100);
	}

	static AlertDialog dialog() {
		// Casts the latest shown dialog, so callers must have just opened an AlertDialog.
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
		// Takes the first ListView in the dialog and searches only its laid-out children, so the
		// label must be on a row that has a view.
		ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (label.equals(((TextView) row.findViewById(R.id.load_save_text)).getText().toString())) {
				// The delete button opens a confirmation, which the OK below answers.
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
		// The view itself is checked before its children. The first match in child order wins, and
		// null means no match.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// For a view that is not a ViewGroup the loop condition fails at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The view showing exactly this text. */
	static View find(View view, String text) {
		// The whole text must match exactly; a longer text containing it does not count.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The menu's Remove, "delete permanently" ticked when asked, then the row which (All, Selected...). */
	static void remove(AppHost host, String which, boolean deleteFiles) {
		menu(host, R.id.menu_remove);
		if (deleteFiles) {
			// Ticked in the Remove dialog that menu just opened, before a row is picked.
			check(R.id.remove_permanent);
		}
		pick(host, which);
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

	/** Taps the playlist screen's button that shows label. */
	static void click(AppHost host, String label) {
		// Looks in the top button bar, then the bottom bar, then the side column. Hidden groups
		// are skipped and the first match is clicked.
		for (int id : new int[] {R.id.playlist_buttons_up, R.id.playlist_buttons_down, R.id.main_buttons_id}) {
			ViewGroup group = host.activity.findViewById(id);
			for (int i = 0; group.getVisibility() == View.VISIBLE && i < group.getChildCount(); i++) {
				if (group.getChildAt(i) instanceof Button && label.equals(((Button) group.getChildAt(i)).getText().toString())) {
					group.getChildAt(i).performClick();
					host.run(100);
					return;
				}
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** Asks the view's scrolling parents to bring it on screen, as focus does; true when it then lies in the window with a size. */
	static boolean reachable(View view) {
		// With immediate true the scrolling parents jump to the rectangle without animating.
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		View root = view.getRootView();
		// E.g. a 100 × 40 view at (10, 500) in a 480-high root ends at 540, past the root's
		// height, so it is not reachable.
		return view.getWidth() > 0 && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
			&& at[0] + view.getWidth() <= root.getWidth() && at[1] + view.getHeight() <= root.getHeight();
	}

	/** Taps the playlist rows. */
	static void tap(AppHost host, int... rows) {
		ListView list = host.activity.playlistView;
		for (int row : rows) {
			// row is an adapter position. The child index subtracts the first visible position,
			// e.g. first visible 5 and row 7 give child 2; the row is also passed as the id.
			list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
		}
		host.run(50);
	}

	/** A 1 s WAV file with LIST/INFO tags (artist, album, title, track number) before its data. */
	static File tagged(File file, String artist, String album, String title, String track) throws IOException {
		// The tags are given as pairs of chunk id and value and are added after the audio is
		// written.
		return Wav.tag(Wav.write(file, 8000, 1, 1.0), "IART", artist, "IPRD", album, "INAM", title, "ITRK", track);
	}

	/** DirList opened as the main screen's Add button opens it; its result goes back the same way. */
	static final class Browser {
		final AppHost host;
		final Intent request;
		final ActivityController<DirList> controller;
		final DirList dirList;

		Browser(AppHost host) {
			this.host = host;
			// Calls the Add button's handler, then takes the intent it started and builds DirList
			// from it, set up through resume.
			host.activity.add(null);
			request = shadowOf(host.activity).getNextStartedActivity();
			controller = Robolectric.buildActivity(DirList.class, request).setup();
			dirList = controller.get();
			host.run(200);
		}

		/** The sources dialog, opened from the menu. */
		View sources() {
			shadowOf(dirList).clickMenuItem(R.id.filesystem_menu);
			host.run(100);
			return dialog().getWindow().getDecorView();
		}

		/**
		 * The sources dialog's Add server button and the add-server form: the type (0 SMB, 1 WebDAV,
		 * 2 Dropbox, 3 Google Drive), the fields given (alias, server, user, password), then OK.
		 */
		void addServer(int type, boolean fastPlaylist, String... fields) {
			find(sources(), "Add server").performClick();
			host.run(100);
			Dialog dialog = dialog();
			((Spinner) dialog.findViewById(R.id.filesystem_spinner)).setSelection(type);
			host.run(100);
			int[] ids = {R.id.samba_name, R.id.samba_server, R.id.samba_user, R.id.samba_password};
			// Fields fill in order: alias, server, user, password. Fewer values leave the later
			// fields as they are.
			for (int i = 0; i < fields.length; i++) {
				((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
			}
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

		/** The names of the listing's rows (the special rows left out). */
		List<String> names() {
			List<String> names = new ArrayList<>();
			for (DirList.ListEntry entry : dirList.adapter.items) {
				// Rows without a location and special rows are left out.
				if (entry.location != null && !entry.isSpecial()) {
					names.add(entry.location.getName());
				}
			}
			return names;
		}

		/** A long press selects each row. */
		void select(String... names) {
			ListView list = dirList.listView;
			for (String name : names) {
				int i = names().indexOf(name);
				// Calls the list's long-click listener directly, with a row view built fresh by
				// the adapter.
				list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, 0);
			}
		}

		/** The accept button; the result goes back to the main screen. */
		void accept() {
			// Presses accept as the button would.
			dirList.accept(null);
			ShadowActivity shadow = shadowOf(dirList);
			// The result code and intent DirList set are handed back with the original request, so
			// the main screen's onActivityResult receives them as a real result.
			shadowOf(host.activity).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
			host.run(100);
		}
	}
}
