/*
 * A file browser activity that lists a location's entries in the background, lets the user select
 * files and returns their URLs to the caller. navigateTo pushes the current location onto history
 * and calls loadLocation, which starts a ListingTask on a single-thread executor. The task's
 * onPostExecute fills the FileAdapter on the UI thread and clears listingTask; while listingTask
 * is set, every navigation is ignored. FileAdapter keeps every listed entry in items but shows
 * only those that pass the current filter, and special rows are appended after the real ones.
 * Numbered dialogs cover selection, sources, bookmarks, common folders and filtering, and sign-in
 * results come back through onActivityResult or onResume to register new sources in
 * SourceRegistry.
 */
package com.selvavex;

import app.player.AbstractFile;
import app.player.ArtistFolder;
import app.player.AudioExtensions;
import app.player.AliasFile;
import app.player.AuthCallback;
import app.player.BookmarkDatabase;
import app.player.DialogBuilder;
import app.player.DialogContent;
import app.player.DirListBase;
import app.player.DriveFile;
import app.player.ErrorLog;
import app.player.FileEntry;
import app.player.GenreFolder;
import app.player.LoadSaveDialog;
import app.player.LocalFile;
import app.player.MediaStoreFile;
import app.player.MediaAlbum;
import app.player.MediaUtils;
import app.player.NameListener;
import app.player.NaturalSortKey;
import app.player.PlaylistReaderBase;
import app.player.SaveDialog;
import app.player.SmbFile;
import app.player.SourceConfig;
import app.player.SourceRegistry;
import app.player.WebDavFile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.oauth.DbxCredential;

import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DirList extends DirListBase {

	/**
	 * Listing tasks run on this one worker thread, one at a time, in the order they were
	 * submitted.
	 */
	public static final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * The Dropbox app key (placeholder); AuthActivity receives the sign-in on the db-<key> scheme.
	 */
	public static final String DROPBOX_APP_KEY = "YOUR_APP_KEY";
	/**
	 * One row of the list. It is Serializable so onSaveInstanceState can store the rows; location
	 * is transient, so its URL travels in savedUrl, and loadLocation reopens it and resets
	 * savedUrl to null.
	 */
	public static class ListEntry implements Serializable {

		/**
		 * Toggled by taps, by the select dialog and by RowClickListener; accept returns the URLs
		 * of the rows that have this set.
		 */
		public boolean selected = false;
		public transient FileEntry location;
		/**
		 * Drawable chosen in onPostExecute; getView also compares it with the folder icon to
		 * decide whether tapping the icon toggles selection.
		 */
		public int iconRes;
		public String savedUrl;
		public boolean isAudio;
		/**
		 * Special rows carry no location; these two flags mark them, and toString gives them fixed
		 * labels.
		 */
		public boolean isAllFilesItem = false;
		public boolean isCommonFolderItem = false;

		public ListEntry() {
		}

		public ListEntry(FileEntry location, boolean isAudio, final int iconRes) {
			this.location = location;
			this.isAudio = isAudio;
			this.iconRes = iconRes;
		}

		/**
		 * Special rows ignore icon taps and always pass the filter, and getVisibleCount(false)
		 * leaves them out when they trail the list.
		 */
		public final boolean isSpecial() {
			return isAllFilesItem || isCommonFolderItem;
		}

		@Override
		public final String toString() {
			if (isAllFilesItem)
				return "Allow all files access";
			if (isCommonFolderItem)
				return "Go to a common folder";
			return location.getName();
		}
	}

	/**
	 * Callback of the sources dialog (3); its long-press menu reaches this activity through owner.
	 */
	public abstract class DialogListener extends PlaylistReaderBase {

		public final DirList owner = DirList.this;
	}

	/**
	 * Row added to an empty local listing; tapping it opens the common folders dialog (11).
	 */
	public static final class EmptyEntry extends ListEntry {

		{
			isCommonFolderItem = true;
		}
	}

	/**
	 * Row added to a local listing when all-files access is missing on Android 11 or later;
	 * tapping it asks for that permission.
	 */
	public static final class AllFilesAccessEntry extends ListEntry {

		{
			isAllFilesItem = true;
		}
	}

	public View tabsView;
	public Button foldersButton;
	public Button artistsButton;
	public Button genresButton;
	public Button albumsButton;
	public Button selectButton;
	public ListView listView;
	public FileAdapter adapter;
	public SharedPreferences prefs;
	public Drawable selectedBackground;
	public ColorDrawable transparentBackground;
	/**
	 * Alias of a Dropbox sign-in in progress; startDropboxAuth sets it and onResume consumes it
	 * once.
	 */
	public String pendingAlias = null;
	/**
	 * Read from pref_touch_selects_folder; when true, tapping a folder row's icon toggles
	 * selection instead of opening the folder.
	 */
	public boolean touchSelectsFolder = true;
	/**
	 * Previously visited locations, newest last; navigateTo pushes onto it on forward moves and
	 * pops from it on back moves.
	 */
	public LinkedList<FileEntry> history = new LinkedList<FileEntry>();
	public FileEntry currentLocation;
	public Button activeTabButton = null;
	public MenuItem showTabsItem;
	/**
	 * Source name edited by dialog 5; when it is null, that dialog adds a source instead.
	 */
	public String editingAlias = null;
	/**
	 * Target held while dialog 2 asks whether to drop the selection; it is also saved as newDir
	 * across recreation.
	 */
	public FileEntry pendingLocation;
	/**
	 * Non-null while a listing runs; navigateTo does nothing until onPostExecute, or a cancel in
	 * dialog 6, sets it back to null.
	 */
	public ListingTask listingTask;
	/**
	 * -1 means no filter; otherwise it holds the id of the radio button checked in dialog 12
	 * (contains, starts with or regexp).
	 */
	public int filterType = -1;
	public String filterText = "";
	/**
	 * Lower-cased copy of filterText, which the contains and starts-with filters compare with
	 * lower-cased names.
	 */
	public String filterTextLower = "";
	/**
	 * Title built by loadLocation and shown on selectButton whenever no filter is active.
	 */
	public String displayTitle = "";

	public DirList() {
		super(R.id.dir_list_main_view);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.browser_menu, menu);

		// The checked state mirrors shouldShowTabs, which is also true on the library tabs.
		showTabsItem = menu.findItem(R.id.show_tabs_menu);
		showTabsItem.setChecked(shouldShowTabs());

		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Returning false hides the options menu, so the menu is offered only on the folders tab;
		// updateTabSelection calls invalidateOptionsMenu on every tab change so this is asked
		// again.
		return activeTabButton == foldersButton;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.select_menu:
			showDialog(1);
			return true;

		case R.id.filesystem_menu:
			showDialog(3);
			return true;

		case R.id.folders_menu:
			showDialog(11);
			return true;

		case R.id.refresh_menu:
			FileEntry lastLoc = currentLocation;
			// Re-lists the current location, asking first if a selection would be lost.
			if (lastLoc != null) navigateTo(lastLoc, true);
			return true;

		case R.id.filter_menu:
			showDialog(12);
			return true;

		case R.id.browser_bookmarks_menu:
			showDialog(7);
			return true;

		case R.id.show_tabs_menu:
			// Flips the preference that shouldShowTabs reads and applies the new visibility at
			// once.
			boolean visible = !showTabsItem.isChecked();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("pref_show_browser_tabs", visible);
			editor.commit();
			showTabsItem.setChecked(visible);
			setTabsVisible(visible);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public BroadcastReceiver authReceiver;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// authentication results may also arrive as a local broadcast
		authReceiver = new BroadcastReceiver () {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Handled exactly like an activity result with request code 0 and RESULT_OK, the
				// sign-in result path.
				onActivityResult(0, RESULT_OK, intent);
			}
		};
		// Unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(authReceiver, new IntentFilter("com.selvavex.AUTH"));

		selectedBackground = MediaUtils.getSelectionDrawable(this);
		transparentBackground = new ColorDrawable(Color.TRANSPARENT);

		setContentView(R.layout.dir_list);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		touchSelectsFolder = prefs.getBoolean("pref_touch_selects_folder", true);

		tabsView = findViewById(R.id.dir_list_tabs);
		foldersButton = findViewById(R.id.dir_list_folders);
		artistsButton = findViewById(R.id.dir_list_artists);
		genresButton = findViewById(R.id.dir_list_genres);
		albumsButton = findViewById(R.id.dir_list_albums);
		selectButton = findViewById(R.id.dir_list_select);
		listView = findViewById(R.id.dir_list_list);
		adapter = new FileAdapter(this);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListEntry entry = adapter.getItem(position);
				// Asking for all-files access leaves the activity, so any existing selection first
				// goes through confirmation dialog 13.
				if (entry.isAllFilesItem) {

					// check selection
					boolean selectionExists = false;
					// Only entries before the trailing special rows can hold a selection.
					int visibleCount = adapter.getVisibleCount(false);
					for (int i = 0; i < visibleCount; i++) {
						ListEntry item = adapter.items.get(i);
						if (item.selected) {
							selectionExists = true;
							break;
						}
					}

					if (selectionExists) {
						showDialog(13);
					} else requestAllFilesAccess();
				} else if (entry.isCommonFolderItem) {
					showDialog(11);
				} else {
					// A tap navigates only when isLeaf() is false and the row is unselected;
					// otherwise it toggles the selection.
					if (!entry.location.isLeaf() && !entry.selected) {
						navigateTo(entry.location, true);
					} else {
						entry.selected = !entry.selected;
						updateRowBackground(DirList.this, entry, view);
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press acts like a tap on special rows, but on any other row it always
				// toggles selection, even for folders.
				ListEntry entry = adapter.getItem(position);
				if (entry.isAllFilesItem) {

					// check selection
					boolean selectionExists = false;
					int visibleCount = adapter.getVisibleCount(false);
					for (int i = 0; i < visibleCount; i++) {
						ListEntry item = adapter.items.get(i);
						if (item.selected) {
							selectionExists = true;
							break;
						}
					}

					if (selectionExists) {
						showDialog(13);
					} else requestAllFilesAccess();
				} else if (entry.isCommonFolderItem) {
					showDialog(11);
				} else {
					entry.selected = !entry.selected;
					updateRowBackground(DirList.this, entry, view);
				}
				// Returning true marks the long press as handled.
				return true;
			}
		});

		// A listing still running when the previous instance was destroyed is handed over here;
		// repointing owner makes its onPostExecute fill this instance's adapter.
		listingTask = (ListingTask)getLastNonConfigurationInstance();
		if (listingTask != null) listingTask.owner = this;

		String lastDir = null;
		List<ListEntry> lastList = null;

		if (savedInstanceState != null) {

			String newLoc = savedInstanceState.getString("newDir");
			if (newLoc != null) {
				// Reopens a target that was waiting on confirmation dialog 2.
				pendingLocation = MediaUtils.openSource(this, newLoc, false);
			}

			lastDir = savedInstanceState.getString("currentDir");
			// History was saved as URLs and is reopened in the same order.
			List<String> lastHistory = (List<String>)savedInstanceState.getSerializable("history");
			if (lastHistory != null) {
				for (String loc : lastHistory) {
					history.add(MediaUtils.openSource(this, loc, false));
				}
			}
			// Saved rows are only used together with the directory they were listed from.
			if (lastDir != null) {
				lastList = (List<ListEntry>)savedInstanceState.getSerializable("listContents");
			}
			// filterType is present only if a filter was active when the state was saved.
			if (savedInstanceState.containsKey("filterType")) {
				filterType = savedInstanceState.getInt("filterType");
				filterText = savedInstanceState.getString("filterText");
				filterTextLower = filterText.toLowerCase(Locale.getDefault());
			}
		}

		if (lastDir == null) {
			// Without saved state, starts from the last directory stored by onPause, falling back
			// to external storage.
			lastDir = prefs.getString("currentDir", Environment.getExternalStorageDirectory().getPath());
		}
		// No scroll target is given here; when lastList is present, it restores the rows without a
		// new listing.
		loadLocation(MediaUtils.openSource(this, lastDir, true), lastList, null);

		boolean replace = prefs.getBoolean("pref_playlist_replace_browser", false);
		RadioGroup appendReplaceGroup = findViewById(R.id.append_replace_group);
		// Restores the append or replace choice that accept stores.
		appendReplaceGroup.check(replace? R.id.radio_replace : R.id.radio_append);

		setTabsVisible(shouldShowTabs());
	}

	public final boolean shouldShowTabs() {
		// On the artist, genre and album tabs this is always true; the preference only decides on
		// the folders tab.
		return activeTabButton != foldersButton || prefs.getBoolean("pref_show_browser_tabs", true);
	}

	public final void requestAllFilesAccess() {
		// Below Android 11 there is no all-files permission, and this method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			try {
				// Tries the per-app settings screen first, then falls back to the general list;
				// request code 1 makes onActivityResult re-list the current folder on return.
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName())), 1);
			} catch (Throwable ex) {
				try {
					startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), 1);
				} catch (Throwable ex2) {
					Toast.makeText(this, "Can't show all files access activity", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public final void setTabsVisible(final boolean visible) {
		if (visible) {
			tabsView.setVisibility(View.VISIBLE);
		} else {
			tabsView.setVisibility(View.GONE);
		}
	}

	public final void updateTabSelection() {
		// Picks the tab from the runtime type of currentLocation; each branch acts only when the
		// tab actually changes, so the library warning appears once per switch rather than for
		// every folder inside a tab.
		if (currentLocation instanceof ArtistFolder) {
			if (activeTabButton != artistsButton) {
				activeTabButton = artistsButton;
				maybeShowLibraryWarning();
				invalidateOptionsMenu();
				foldersButton.setSelected(false);
				artistsButton.setSelected(true);
				genresButton.setSelected(false);
				albumsButton.setSelected(false);
			}
		} else if (currentLocation instanceof GenreFolder) {
			if (activeTabButton != genresButton) {
				activeTabButton = genresButton;
				maybeShowLibraryWarning();
				invalidateOptionsMenu();
				foldersButton.setSelected(false);
				artistsButton.setSelected(false);
				genresButton.setSelected(true);
				albumsButton.setSelected(false);
			}
		} else if (currentLocation instanceof MediaAlbum) {
			if (activeTabButton != albumsButton) {
				activeTabButton = albumsButton;
				maybeShowLibraryWarning();
				invalidateOptionsMenu();
				foldersButton.setSelected(false);
				artistsButton.setSelected(false);
				genresButton.setSelected(false);
				albumsButton.setSelected(true);
			}
		} else {
			// Every other location type, local or remote, belongs to the folders tab, where tab
			// strip visibility follows the preference again.
			if (activeTabButton != foldersButton) {
				activeTabButton = foldersButton;
				invalidateOptionsMenu();
				foldersButton.setSelected(true);
				artistsButton.setSelected(false);
				genresButton.setSelected(false);
				albumsButton.setSelected(false);
				setTabsVisible(shouldShowTabs());
			}
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 returns from the all-files settings screen; the current location is re-listed
		// without the selection warning.
		if (requestCode == 1) {
			FileEntry l = currentLocation;
			if (l != null) {
				navigateTo(l, false);
			}
		} else if (requestCode == 0) {
			// Request 0 carries sign-in results, either as an activity result or forwarded from
			// the auth broadcast receiver.
			int serverType = 0;
			if (data == null) Toast.makeText(this, "Authentication has failed", Toast.LENGTH_SHORT).show();
			else {
				serverType = data.getIntExtra("filesystem_type", 0);
				if (resultCode == RESULT_OK) {
					String accessToken = data.getStringExtra("access_token");
					String authStateJson = data.getStringExtra("refresh_token");
					String sourceName = data.getStringExtra("alias_name");
					// All three extras must be present; otherwise the result is downgraded to
					// RESULT_CANCELED and reported as a failure below.
					if (accessToken != null && authStateJson != null && sourceName != null) {
						SourceConfig sourceInfo = new SourceConfig(serverType, authStateJson);
						sourceInfo.accessToken = accessToken;
						final PlayerService service = PlayerService.getInstance();
						if (service != null) {
							// The last argument is true only for a name not yet registered; the
							// database write is skipped when the service isn't running, but the
							// in-memory registry below is still updated.
							if (SourceRegistry.hasSource(sourceName)) {
								service.bookmarkDb.saveSource(sourceName, sourceInfo, false);
							} else {
								service.bookmarkDb.saveSource(sourceName, sourceInfo, true);
							}
						}
						synchronized (SourceRegistry.instance) {
							SourceRegistry.instance.sources.put(sourceName, sourceInfo);
						}
						navigateTo(new DriveFile(this, sourceName), true);
					} else resultCode = RESULT_CANCELED;
				}
				if (resultCode != RESULT_OK) Toast.makeText(this, "Google Drive authentication has failed", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public final Dialog onCreateDialog(final int dialogId) {
		// Dialog ids: 1 selection, 2 and 13 selection-loss confirmation, 3 sources, 4 and 5 source
		// add or edit, 6 listing progress, 7 bookmarks, 8 open bookmark, 9 save bookmark, 10
		// library warning, 11 common folders, 12 filter; any other id, or 8 and 9 with no running
		// service, falls through to the error dialog at the end.
		if (dialogId == 1) {
			String[] items = {
				"All audio",
				"Invert audio",
				"All",
				"None"
			};

			LoadSaveDialog dialog = new LoadSaveDialog(this, items, new PlaylistReaderBase() {

				@Override
				public boolean accepts(LoadSaveDialog dialog, String name) {
					// selectedIndex follows the order of items above: 0 all audio, 1 invert audio,
					// 2 all, 3 none. The loop walks items, the full unfiltered list, so rows
					// hidden by the filter change too.
					int option = dialog.selectedIndex;
					int visibleCount = adapter.getVisibleCount(false);
					for (int i = 0; i < visibleCount; i++) {
						ListEntry entry = adapter.items.get(i);
						switch (option) {
						case 0:
							if (entry.isAudio) entry.selected = true;
							break;

						case 1:
							if (entry.isAudio) entry.selected = !entry.selected;
							break;

						case 2:
							entry.selected = true;
							break;

						case 3:
							entry.selected = false;
							break;
						}
						listView.invalidateViews();
					}
					return true;
				}
			}, null, false, false, null, "Select", this, dialogId);

			return dialog.create();
		} else if (dialogId == 2 || dialogId == 13) {
			DialogBuilder dialogBuilder = new DialogBuilder(new DialogContent(0) {

				@Override
				public void bindView(View view) {
					TextView text = view.findViewById(android.R.id.text1);
					text.setText("Selection will be lost. Continue?");
				}

				@Override
				public boolean onPositive() {
					// Dialog 2 resumes the navigation that was held back; a null pendingLocation
					// means going back in history.
					if (dialogId == 2) {
						navigateTo(pendingLocation, false);
					} else {
						requestAllFilesAccess();
					}
					return true;
				}

			}, android.R.layout.simple_list_item_1, "Confirm", this, dialogId);
			return dialogBuilder.build();
		} else if (dialogId == 3) {
			final String[] filesystem;
			// Row 0 is the fixed Local entry and the remaining rows are source names in the
			// registry's key order; they are read under the registry lock so the array size and
			// the keys agree.
			synchronized (SourceRegistry.instance) {
				filesystem = new String[SourceRegistry.instance.sources.size() + 1];
				filesystem[0] = "Local";
				Iterator<String> it = SourceRegistry.instance.sources.keySet().iterator();
				for (int i = 1; i < filesystem.length; i++) {
					filesystem[i] = it.next();
				}
			}
			LoadSaveDialog dialog = new LoadSaveDialog(this, filesystem, new DialogListener() {

					@Override
					public boolean accepts(LoadSaveDialog dialog, String name) {
						// Local reopens the last local folder, unless a local folder is already
						// shown.
						if ("Local".equals(name)) {
							if (!(currentLocation instanceof LocalFile)) {
								String localDir = prefs.getString("currentLocalDir", Environment.getExternalStorageDirectory().getPath());
								navigateTo(new LocalFile(localDir, true), true);
							}
						} else {
							SourceConfig info = SourceRegistry.getSource(name);
							// Kind 2 opens an AliasFile root, 3 a DriveFile and 5 a WebDavFile;
							// any other kind, or a name missing from the registry, opens an
							// SmbFile.
							if (info != null && info.kind == 2) {
								navigateTo(new AliasFile(name, "/"), true);
							} else if (info != null && info.kind == 3) {
								navigateTo(new DriveFile(DirList.this, name), true);
							} else if (info != null && info.kind == 5) {
								navigateTo(new WebDavFile(name), true);
							} else navigateTo(new SmbFile(name), true);
						}
						return true;
					}

					@Override
					public boolean supportsExtension(String name) {
						// Local has no menu; every other source gets a one-item menu, Reauthorize
						// for kinds 2 and 3 and Edit for the rest, whose click goes to
						// DirDialogClickListener.
						if ("Local".equals(name)) return false;
						final SourceConfig info = SourceRegistry.getSource(name);
						AlertDialog.Builder builder = new AlertDialog.Builder(DirList.this);
						builder.setItems(new String[] {
							info != null && info.kind == 2 || info != null && info.kind == 3? "Reauthorize" : "Edit"
						}, new DirDialogClickListener(this, info, name));
						builder.show();
						return true;
					}
				},
				new FilesystemRemoveHandler(),
				false, true, null, "Open",
				this, dialogId
			);
			dialog.firstRowIsHeader = true;
			dialog.owner = this;
			dialog.layoutRes = R.layout.filesystem;
			return dialog.create();
		} else if (dialogId == 4 || dialogId == 5) {
			// dialog 4 adds a new source, dialog 5 edits editingAlias
			boolean adding = (dialogId == 4 || editingAlias == null);
			// The title and mode depend on adding; in edit mode ServerAddDialogHelper reads
			// editingAlias.
			DialogBuilder dialogBuilder = new DialogBuilder(new ServerAddDialogHelper(this, adding), R.layout.samba_add, adding? "Add" : "Edit", this, dialogId);
			return dialogBuilder.build();
		} else if (dialogId == 6) {
			DialogBuilder dialogBuilder = new DialogBuilder(new DialogContent(0) {

				@Override
				public void onCancel() {
					// AsyncTask skips onPostExecute after cancel, so listingTask is cleared here
					// to unblock navigation; cancelled also makes doInBackground skip sorting.
					ListingTask t = listingTask;
					if (t != null) {
						t.cancelled = true;
						if (t.owner != null) t.owner.listingTask = null;
						t.cancel(true);
					}
				}

			}, R.layout.progress_dialog, "Scanning folder", this, dialogId);
			// Without a positive button, the dialog can only be cancelled.
			dialogBuilder.positiveLabel = null;
			return dialogBuilder.build();
		} else if (dialogId == 7) {
			String[] items = {
				"Open",
				"Save"
			};

			LoadSaveDialog dialog = new LoadSaveDialog(this, items, new PlaylistReaderBase() {

				@Override
				public boolean accepts(LoadSaveDialog dialog, String name) {
					if (dialog.selectedIndex == 0) {
						showDialog(8);
					} else if (dialog.selectedIndex == 1) {
						showDialog(9);
					}
					return true;
				}
			}, null, false, false, null, "Bookmarks", this, dialogId);
			return dialog.create();
		} else if (dialogId == 8) {
			final PlayerService service = PlayerService.getInstance();
			if (service != null) {
				final BookmarkDatabase bookmarks = service.bookmarkDb;
				ArrayList<String> bookmarkList;
				synchronized (bookmarks.lock) {
					// Names are read under the database lock, the same lock every bookmark access
					// in this class holds.
					bookmarkList = bookmarks.getNames("browser_bookmarks");
				}
				String[] items;
				// With no bookmarks, a single placeholder row is shown, and it is made unclickable
				// below.
				if (bookmarkList.size() > 0) {
					items = bookmarkList.toArray(new String[0]);
				} else items = new String[] { "No bookmarks saved" };
				LoadSaveDialog dialog = new LoadSaveDialog(this, items, new PlaylistReaderBase() {

					@Override
					public boolean accepts(LoadSaveDialog dialog, String name) {
						String location = null;
						synchronized (bookmarks.lock) {
							try {
								// Looks up the stored location for the chosen name; the cursor and
								// the database are closed on every path, and any failure is
								// reported and treated as no bookmark.
								SQLiteDatabase db = bookmarks.getReadableDatabase();
								try {
									Cursor cursor = db.query("browser_bookmarks", new String[] { "location" }, "`name`= ?",
											new String[] { name }, null, null, null);
									try {
										if (cursor.moveToFirst()) location = cursor.getString(0);
									} finally {
										cursor.close();
									}
								} finally {
									db.close();
								}
							} catch (Throwable ex) {
								bookmarks.reportError(ex);
								location = null;
							}
						}
						if (location != null) {
							AbstractFile file = MediaUtils.openSource(DirList.this, location, false);
							FileEntry currentLoc = currentLocation;
							// Navigates only when the bookmark points somewhere other than the
							// current location.
							if (currentLoc == null || !location.equals(currentLoc.getUrl())) {
								DirList.this.navigateTo(file, true);
							}
						}
						return true;
					}

				}, new BookmarkDeleteHandler(bookmarks),
				false, bookmarkList.size() > 0, null, "Open",
				this, dialogId);
				dialog.itemsClickable = bookmarkList.size() > 0;
				return dialog.create();
			}
		} else if (dialogId == 9) {
			PlayerService service = PlayerService.getInstance();
			if (service != null) {
				final BookmarkDatabase bookmarks = service.bookmarkDb;
				ArrayList<String> bookmarkList;
				synchronized (bookmarks.lock) {
					bookmarkList = bookmarks.getNames("browser_bookmarks");
				}
				String[] items = bookmarkList.toArray(new String[0]);
				SaveDialog saveDialog = new SaveDialog(this, items, new NameListener() {

					@Override
					public void onNameSelected(SaveDialog dialog, String name) {
						// Saves the current location's URL under the typed name; with no current
						// location only a message is shown.
						FileEntry loc = currentLocation;
						if (loc != null) {
							String url = loc.getUrl();
							synchronized (bookmarks.lock) {
								try {
									SQLiteDatabase db = bookmarks.getWritableDatabase();
									try {
										// The delete and the insert run in one transaction, so if
										// either step throws, endTransaction rolls both back and
										// the old bookmark stays.
										db.beginTransaction();
										try {
											// replace any bookmark with the same name
											db.delete("browser_bookmarks", "`name` = ?", new String[] { name });
											ContentValues values = new ContentValues();
											values.put("name", name);
											values.put("location", url);
											BookmarkDatabase.insertRow(db, "browser_bookmarks", values);
											db.setTransactionSuccessful();
										} finally {
											db.endTransaction();
										}
									} finally {
										db.close();
									}
								} catch (Throwable ex) {
									bookmarks.reportError(ex);
								}
							}
						} else Toast.makeText(DirList.this, "Bookmark not saved - current directory isn't set", Toast.LENGTH_SHORT).show();
					}
				}, new BookmarkDeleteCallback(bookmarks), false, this, dialogId);
				FileEntry loc = currentLocation;
				if (loc != null) {
					// Suggests the current folder's name as the bookmark name.
					saveDialog.initialName = loc.getName();
				}
				return saveDialog.createDialog();
			}
		} else if (dialogId == 10) {
			DialogBuilder dialogBuilder = new DialogBuilder(new DialogContent(0) {

				public RadioGroup group;

				@Override
				public void bindView(View view) {
					group = view.findViewById(R.id.library_warning_group);
					// Defaults to the remind option; only the understand option turns the warning
					// off for good.
					group.check(R.id.radio_remind);
				}

				@Override
				public boolean onPositive() {
					int id = group.getCheckedRadioButtonId();
					if (id == R.id.radio_understand) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("pref_show_library_warning", false);
						editor.commit();
					}
					return true;
				}
			}, R.layout.warning_dialog, "Warning", this, dialogId);
			dialogBuilder.negativeLabel = null;
			return dialogBuilder.build();
		} else if (dialogId == 11) {
			// The first two rows are fixed labels resolved by index in accepts; the rows after
			// them are paths in sorted order.
			ArrayList<String> commonFolders = new ArrayList<String>();
			// A TreeSet sorts the paths and drops duplicates; external storage goes in first by
			// its canonical path, so the same mount found in /proc/mounts is skipped.
			TreeSet<String> paths = new TreeSet<String>();
			File extFile = Environment.getExternalStorageDirectory();
			String canonical;
			try {
				canonical = extFile.getCanonicalPath();
			} catch (Throwable ex) {
				canonical = extFile.getPath();
			}
			paths.add(canonical);

			commonFolders.add("Music");
			commonFolders.add("Downloads");

			// readable user-mounted volumes
			try {
				BufferedReader mountsReader = new BufferedReader(new FileReader("/proc/mounts"));
				try {
					String line;
					while ((line = mountsReader.readLine()) != null) {
						// /proc/mounts lines hold device, mount point, filesystem type and options
						// separated by whitespace; lines with fewer than four fields are skipped.
						String[] tokens = line.split("\\s+");
						if (tokens.length < 4) continue;
						try {
							String mountPoint = tokens[1];
							// The canonical form lets a symlinked mount point match a path already
							// in the set.
							mountPoint = new File(mountPoint).getCanonicalPath();
							if (paths.contains(mountPoint)) continue;
							// A failing line is logged and skipped; if the file can't be read at
							// all, only external storage is listed.
							if (new File(mountPoint).canRead()) {
								String[] options = tokens[3].split(",");
								for (String option : options) {
									if (option.startsWith("user_id=") || option.startsWith("uid=")) {
										paths.add(mountPoint);
										break;
									}
								}
							}
						} catch (Throwable ex) {
							ErrorLog.log(ex);
						}
					}
				} finally {
					mountsReader.close();
				}
			} catch (Throwable ex) {
				ErrorLog.log(ex);
			}
			commonFolders.addAll(paths);

			String[] items = commonFolders.toArray(new String[0]);
			LoadSaveDialog dialog = new LoadSaveDialog(this, items, new PlaylistReaderBase() {

				@Override
				public boolean accepts(LoadSaveDialog dialog, String name) {
					String path;
					// Index 0 is the public Music folder and index 1 the public Downloads folder;
					// any other row is a path taken as shown.
					if (dialog.selectedIndex == 0) {
						// Music
						path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
					} else if (dialog.selectedIndex == 1) {
						// Download
						path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
					} else {
						path = name;
					}
					LocalFile file = new LocalFile(path, true);
					// Skips navigation when that folder is already shown, comparing URLs.
					if (currentLocation == null || !file.getUrl().equals(currentLocation.getUrl())) {
						navigateTo(file, true);
					}
					return true;
				}
			}, null, false, false, null, "Open", this, dialogId);

			return dialog.create();
		} else if (dialogId == 12) {
			DialogBuilder dialogBuilder = new DialogBuilder(new DialogContent(0) {

				public RadioGroup group;
				public EditText editText;

				@Override
				public void bindView(View view) {
					group = view.findViewById(R.id.filter_group);
					// With no active filter the contains option is preselected; otherwise
					// filterType is itself the radio id.
					group.check(filterType == -1? R.id.filter_contains : filterType);
					editText = view.findViewById(R.id.filter_edit);
					editText.setText(filterText);
				}

				@Override
				public boolean onNeutral() {
					// The neutral button removes the filter and shows every row again.
					filterType = -1;
					filterText = "";
					filterTextLower = "";
					adapter.refilter();
					listView.invalidateViews();
					updateTitle();
					return true;
				}

				@Override
				public boolean onPositive() {
					// The chosen radio id becomes filterType; refilter rebuilds the shown rows
					// from items, and updateTitle shows the filter on the select button.
					filterType = group.getCheckedRadioButtonId();
					filterText = editText.getText().toString();
					filterTextLower = filterText.toLowerCase(Locale.getDefault());
					adapter.refilter();
					listView.invalidateViews();
					updateTitle();
					return true;
				}

			}, R.layout.dir_list_filter, "Filter", this, dialogId);
			dialogBuilder.neutralLabel = R.string.filter_remove;
			return dialogBuilder.build();
		}

		DialogBuilder dialogBuilder = new DialogBuilder(new DialogContent(0)
			, android.R.layout.simple_list_item_1, "Error. Service not started.", this, dialogId);
		return dialogBuilder.build();
	}

	public void artists(View v) {
		// Opens the root of the artist view; updateTabSelection then moves the tab highlight and
		// may show the library warning.
		navigateTo(new ArtistFolder(this.getContentResolver()), true);
	}

	public void albums(View v) {
		navigateTo(new MediaAlbum(this.getContentResolver()), true);
	}

	public void genres(View v) {
		navigateTo(new GenreFolder(this.getContentResolver()), true);
	}

	public final void maybeShowLibraryWarning() {
		// Dialog 10 keeps appearing on tab switches until the user picks the understand option in
		// it.
		if (prefs.getBoolean("pref_show_library_warning", true))
			showDialog(10);
	}

	public void select(View v) {
		// While a filter is active, the select button shows the filter text, so tapping it opens
		// the filter dialog instead of the selection dialog.
		if (filterType == -1)
			showDialog(1);
		else
			showDialog(12);
	}

	public void accept(View v) {
		Intent intent = new Intent();
		ArrayList<String> files = new ArrayList<String>();
		// Walks items, the unfiltered list, so selected rows hidden by a filter are returned too,
		// in listing order.
		int visibleCount = adapter.getVisibleCount(false);
		for (int i = 0; i < visibleCount; i++) {
			ListEntry entry = adapter.items.get(i);
			if (entry.selected) {
				files.add(entry.location.getUrl());
			}
		}
		intent.putStringArrayListExtra("browser_files", files);

		// Stores the append or replace choice for the next visit.
		RadioButton replaceButton = findViewById(R.id.radio_replace);
		if (replaceButton != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("pref_playlist_replace_browser", replaceButton.isChecked());
			editor.commit();
		}

		setResult(RESULT_OK, intent);
		finish();
	}

	public void cancel(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void up(View v) {
		if (currentLocation != null) {
			// At a root getParentFile returns null, and nothing happens.
			FileEntry parent = currentLocation.getParentFile();
			if (parent != null)
				navigateTo(parent, true);
		}
	}

	public void folders(View v) {
		// Returns to the last local folder remembered by loadLocation or onPause.
		String dir = prefs.getString("currentLocalDir", Environment.getExternalStorageDirectory().getPath());
		navigateTo(new LocalFile(dir, true), true);
	}

	// a null location means going back in the history
	public final void navigateTo(FileEntry loc, boolean warnSelection) {
		// While a listing runs, every navigation is dropped, back presses included.
		if (listingTask != null) return;
		// If rows are selected, the move is parked in pendingLocation, and dialog 2 calls back
		// here with warnSelection false.
		if (warnSelection) {
			boolean selectionExists = false;
			int visibleCount = adapter.getVisibleCount(false);
			for (int i = 0; i < visibleCount; i++) {
				ListEntry entry = adapter.items.get(i);
				if (entry.selected) {
					selectionExists = true;
					break;
				}
			}
			if (selectionExists) {
				pendingLocation = loc;
				showDialog(2);
				return;
			}
		}
		// A forward move pushes the current location; a back move pops the newest entry, or
		// finishes the activity when history is empty.
		if (loc != null) {
			if (currentLocation != null) history.addLast(currentLocation);
		} else {
			if (history.isEmpty()) {
				finish();
				return;
			}
			loc = history.removeLast();
		}
		// Any filter is cleared on every move.
		filterType = -1;
		filterText = "";
		filterTextLower = "";
		// The location being left becomes the scroll target, so after going up from /music/rock
		// the list scrolls to the rock row.
		loadLocation(loc, null, currentLocation);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// pendingAlias is set only while a Dropbox sign-in started by startDropboxAuth is pending;
		// it is cleared below whatever the outcome, so the credential is read once.
		if (pendingAlias != null) {
			// The result of AuthActivity: all of token, secret and uid must be present and non-empty;
			// otherwise the attempt counts as failed.
			DbxCredential credential = Auth.getDbxCredential();
			String token = credential == null? null : credential.getAccessToken();
			if (token == null) Toast.makeText(this, "Dropbox authentication has failed", Toast.LENGTH_SHORT).show();
			else {
				try {
					// A kind 2 config stores the serialized credential; saveSource's last argument
					// is true only for a name not yet registered.
					SourceConfig sourceInfo = new SourceConfig(2, DbxCredential.Writer.writeToString(credential));
					sourceInfo.accessToken = token;
					final PlayerService service = PlayerService.getInstance();
					if (service != null) {
						if (SourceRegistry.hasSource(pendingAlias)) {
							service.bookmarkDb.saveSource(pendingAlias, sourceInfo, false);
						} else {
							service.bookmarkDb.saveSource(pendingAlias, sourceInfo, true);
						}
					}
					synchronized (SourceRegistry.instance) {
						SourceRegistry.instance.sources.put(pendingAlias, sourceInfo);
					}
					navigateTo(new AliasFile(pendingAlias, "/"), true);
				} catch (Throwable ex) {
					Toast.makeText(this, "Dropbox error:\n" + ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
			pendingAlias = null;
		}

	}

	/**
	 * Static, so it holds no hidden reference to an activity; owner is swapped when the activity
	 * is recreated and set to null in onDestroy.
	 */
	public static final class ListingTask extends AsyncTask<Object, Void, Throwable> {

		public DirList owner;
		public FileEntry location;
		public boolean showHidden;
		public FileEntry scrollTarget;
		public ArrayList<SortableEntry> results = new ArrayList<SortableEntry>();
		public boolean isLocal;
		/**
		 * Set by dialog 6's cancel; checked before sorting and before filling the list.
		 */
		public boolean cancelled;

		public ListingTask(DirList owner, FileEntry location, boolean showHidden, FileEntry scrollTarget) {
			this.owner = owner;
			this.location = location;
			this.showHidden = showHidden;
			this.scrollTarget = scrollTarget;
		}

		@Override
		public final void onPreExecute() {
			// show the progress dialog only for slow listings
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// After 1000 ms the dialog appears only if the owner still has a listing task,
					// so fast listings never show it.
					DirList dirList = owner;
					if (dirList != null && dirList.listingTask != null) {
						dirList.showDialog(6);
					}
				}

			}, 1000);
		}

		@Override
		public final Throwable doInBackground(Object[] params) {
			// Runs on the executor thread; failures are returned rather than thrown, so
			// onPostExecute on the UI thread can report them.
			try {
				isLocal = location instanceof LocalFile;
				location.listFiles(new DirFilter(this));
				// Locations whose keepsOrder() is true keep their listing order; all others are
				// sorted with SortableEntry ordering.
				if (!cancelled && !location.keepsOrder()) Collections.sort(results);
			} catch (Throwable ex) {
				return ex;
			}
			return null;
		}

		@Override
		public final void onPostExecute(Throwable result) {
			// owner is null when the activity was destroyed with no successor, and the results are
			// dropped.
			DirList dirList = owner;
			if (dirList == null) return;
			if (!cancelled) {
				if (result != null) {
					Toast.makeText(dirList, "Directory listing failed\n" + result.getMessage(), Toast.LENGTH_SHORT).show();
				} else {
					try {
						// position ends as the last index whose URL equals scrollTarget's; a match
						// at index 0 needs no scroll.
						int position = 0;
						for (int i = 0; i < results.size(); i++) {
							SortableEntry entry = results.get(i);
							if (scrollTarget != null && entry.location.getUrl().equals(scrollTarget.getUrl())) {
								position = i;
							}
							// Folders get the folder icon, audio and playlist files the audio
							// icon, and everything else the plain file icon.
							dirList.adapter.addItem(new ListEntry(entry.location, entry.isAudioFile, entry.isDirectory? R.drawable.folder_icon : entry.isAudioFile? R.drawable.audio_file_icon : R.drawable.file_icon));
						}
						// Special rows are appended only to local listings and only after all real
						// rows, the order getVisibleCount relies on.
						if (isLocal) {
							if (results.isEmpty()) {
								dirList.adapter.addItem(new EmptyEntry());
							}
							boolean managerAllowed = true;
							// Environment.isExternalStorageManager exists only from Android 11, so
							// older versions count as allowed.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								managerAllowed = Environment.isExternalStorageManager();
							}
							if (!managerAllowed) {
								dirList.adapter.addItem(new AllFilesAccessEntry());
							}
						}
						if (position > 0) MediaUtils.scrollToPosition(dirList.listView, position, dirList.prefs, true);
					} catch (Throwable ex) {
						Toast.makeText(dirList, "Directory listing failed. Not all files are shown\n" + ex.getMessage(), Toast.LENGTH_SHORT).show(); 
					}
				}
			}
			// Also runs for failed and cancelled-flag listings, removing the progress dialog and
			// unblocking navigateTo.
			dirList.removeDialog(6);
			dirList.listingTask = null;
		}
	}

	// orders folders first, then audio files, then other files, each by natural name order
	public static final class SortableEntry implements Comparable {

		public FileEntry location;
		public boolean isAudioFile = false;
		public boolean isDirectory;
		public NaturalSortKey sortKey;

		/**
		 * Non-directory MediaStoreFile entries count as audio whatever their extension. Playlist
		 * extensions count as audio too.
		 */
		public SortableEntry(FileEntry loc) {
			location = loc;
			String path = loc.getName();
			isDirectory = loc.isDirectory();

			if (!isDirectory) {
				if (!(loc instanceof MediaStoreFile)) {
					String ext = MediaUtils.fileExtension(path);
					isAudioFile = AudioExtensions.audioExtensions.contains(ext) || AudioExtensions.playlistExtensions.contains(ext);
				} else isAudioFile = true;
			}
			sortKey = new NaturalSortKey(path);
		}

		@Override
		public final int compareTo(Object o) {
			// Example: a folder compared with an audio file returns -1 at the first check, while
			// two audio files fall through to the name keys.
			SortableEntry f = (SortableEntry)o;
			if (isDirectory) {
				if (!f.isDirectory) return -1;
			} else if (f.isDirectory) return 1;

			if (isAudioFile) {
				if (!f.isAudioFile) return -1;
			} else if (f.isAudioFile) return 1;

			return sortKey.compareTo(f.sortKey);
		}
	}

	/**
	 * Attached to a folder row's icon; getView reassigns item and view each time the row is
	 * reused, so a tap acts on the entry currently shown.
	 */
	public final class RowClickListener implements View.OnClickListener {

		public View view;
		public ListEntry item;

		@Override
		public final void onClick(View v) {
			// Special rows ignore the tap.
			if (item.isSpecial()) return;
			item.selected = !item.selected;
			updateRowBackground(DirList.this, item, view);
		}
	}

	/**
	 * Keeps two lists: items holds every entry in listing order, while the ArrayAdapter's own
	 * contents hold only the entries that pass matchesFilter, and those are what getItem and the
	 * ListView use. Click positions therefore index the filtered rows, while loops over items use
	 * getVisibleCount.
	 */
	public final class FileAdapter extends ArrayAdapter<ListEntry> {

		public ArrayList<ListEntry> items = new ArrayList<ListEntry>();

		public FileAdapter(Context context) {
			super(context, R.layout.dir_list_row);
		}

		public final void addItem(ListEntry entry) {
			items.add(entry);
			if (matchesFilter(entry)) {
				add(entry);
			}
		}

		public final void refilter() {
			// super.clear empties only the shown rows; items is kept and re-filtered in its
			// original order.
			super.clear();
			for (ListEntry entry : items) {
				if (matchesFilter(entry)) add(entry);
			}
		}

		// special entries are always at the end of the list
		public final int getVisibleCount(boolean includeSpecial) {
			// Counts back from the end past special rows; for example, with 5 items whose last two
			// are special, false gives 3 and true gives 5.
			int count = items.size();
			if (!includeSpecial) {
				for (int i = items.size() - 1; i >= 0; i--) {
					ListEntry entry = items.get(i);
					if (entry.isSpecial()) count--;
					else break;
				}
			}
			return count;
		}

		@Override
		public final void clear() {
			// Empties both lists, unlike refilter.
			super.clear();
			items.clear();
		}

		public final boolean matchesFilter(ListEntry entry) {
			// Special rows always pass; names are compared lower-cased, so with contains and the
			// text rock, a file named Rock.mp3 passes.
			if (entry.isSpecial()) return true;
			String path = entry.location.getName().toLowerCase(Locale.getDefault());
			if (filterType == R.id.filter_contains) {
				return path.contains(filterTextLower);
			} else if (filterType == R.id.filter_starts_with) {
				return path.startsWith(filterTextLower);
			} else if (filterType == R.id.filter_regexp) {
				// matches() needs the whole lowercased path to match. The pattern is taken as typed,
				// so escapes like \D keep their meaning, and matched regardless of case. A pattern
				// that doesn't compile filters nothing out, like an unknown filter type.
				try {
					return Pattern.compile(filterText, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(path).matches();
				} catch (PatternSyntaxException ex) {
					return true;
				}
			} else return true;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			int attempt = 0;
			View result = convertView;
			// retry once with a freshly inflated row if the recycled one fails
			while (attempt < 2) {
				// A failed attempt drops the recycled view, so the second pass inflates a new row;
				// if both passes fail, the method returns null.
				if (result == null) {
					result = DirList.this.getLayoutInflater().inflate(R.layout.dir_list_row, null);
				}
				try {
					ListEntry entry = getItem(position);
					ImageView imageView = result.findViewById(R.id.dir_list_row_icon);
					TextView textView = result.findViewById(R.id.dir_list_row_text);
					// Special rows are centered text with no icon and 16 px vertical padding;
					// ordinary rows reset those values, which matters because views are recycled
					// between both kinds.
					if (entry.isSpecial()) {
						imageView.setImageDrawable(null);
						textView.setGravity(Gravity.CENTER);
						textView.setPadding(0, 16, 0, 16);
					} else {
						imageView.setImageResource(entry.iconRes);
						textView.setGravity(Gravity.CENTER_VERTICAL);
						textView.setPadding(0, 0, 0, 0);
					}
					textView.setText(entry.toString());
					updateRowBackground(DirList.this, entry, result);

					// Only folder rows get a clickable icon. The listener is cached in the icon's
					// tag so a recycled row reuses it, and non-folder rows switch clickability off
					// so a row reused from a folder stops toggling.
					if (touchSelectsFolder && !entry.isSpecial()) {
						if (entry.iconRes == R.drawable.folder_icon) {
							Object tag = imageView.getTag();

							RowClickListener listener = null;
							if (tag instanceof RowClickListener) {
								listener = (RowClickListener)tag;
							} else {
								listener = new RowClickListener();
								imageView.setOnClickListener(listener);
								imageView.setTag(listener);
							}

							listener.item = entry;
							listener.view = result;

							imageView.setClickable(true);
						} else imageView.setClickable(false);
					}
					break;
				} catch (Throwable ex) {
					result = null;
					attempt++;
				}
			}
			return result;
		}

	}

	/**
	 * Called after every selection change and from getView, since a recycled view may carry
	 * another row's background.
	 */
	public static void updateRowBackground(DirList dirList, ListEntry entry, View view) {
		if (entry.selected) {
			view.setBackgroundDrawable(dirList.selectedBackground);
		} else view.setBackgroundDrawable(dirList.transparentBackground);
	}

	public final void loadLocation(final FileEntry loc, List<ListEntry> lastList, final FileEntry scrollTarget) {
		try {
			// Leaf locations are ignored, though the finally block still refreshes the title.
			if (loc.isLeaf()) return;
			// Example: a location named rock whose parent location is music shows as rock   in
			// music between the embedding marks; without a parent location, the URL is shown.
			String title = loc.getParentLocation();
	
			if (title != null) {
				// wrapped in a left-to-right embedding
	   			title = "\u202a" + loc.getName() + "   in   " + title + "\u202c";
			} else title = loc.getUrl();
	
			displayTitle = title;
			try {
				// Stores the folder being left, before currentLocation is replaced, as the last
				// local folder; a failure here is logged and doesn't stop the move.
				if (currentLocation instanceof LocalFile) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("currentLocalDir", currentLocation.getUrl());
					editor.commit();
				}
			} catch (Throwable ex) {
				ErrorLog.log(ex);
			}
			currentLocation = loc;
			updateTabSelection();
			// Rows are cleared even while a listing is running, because that retained task adds
			// its own rows when it finishes.
			adapter.clear();
			// With a listing already in flight, as after recreation, no new listing is started.
			if (listingTask == null) {
				if (lastList != null) {
					try {
						for (ListEntry entry : lastList) {
							if (!entry.isSpecial()) {
								// Reopens each saved row from savedUrl; if any row fails, all
								// restored rows are discarded and a fresh listing runs instead.
								entry.location = MediaUtils.openSource(DirList.this, entry.savedUrl, false);
								entry.savedUrl = null;
							}
							adapter.addItem(entry);
						}
					} catch (Throwable ex) {
						adapter.clear();
						lastList.clear();
						lastList = null;
						try {
							System.gc();
						} catch (Throwable ex2) {
							ErrorLog.log(ex2);
						}
					}
				}
				if (lastList == null) {
					boolean showHidden = prefs.getBoolean("pref_show_hidden_files", false);
					listingTask = new ListingTask(this, loc, showHidden, scrollTarget);
					listingTask.executeOnExecutor(executor);
				}
			}
		} finally {
			updateTitle();
		}
	}

	public final void updateTitle() {
		// The select button doubles as the title: it shows the active filter, such as Contains:
		// rock, or displayTitle when no filter is set.
		if (filterType == R.id.filter_contains) {
			selectButton.setText("Contains: " + filterText);
		} else if (filterType == R.id.filter_starts_with) {
			selectButton.setText("Starts with: " + filterText);
		} else if (filterType == R.id.filter_regexp) {
			selectButton.setText("RegExp: " + filterText);
		} else selectButton.setText(displayTitle);
	}

	@Override
	public final void onPause() {
		super.onPause();
		// currentDir, which may be any kind of location, is what onCreate reopens without saved
		// state; currentLocalDir is what Local and the folders tab reopen.
		if (currentLocation != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("currentDir", currentLocation.getUrl());
			if (currentLocation instanceof LocalFile) {
				editor.putString("currentLocalDir", currentLocation.getUrl());
			}
			editor.commit();
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (currentLocation != null) outState.putString("currentDir", currentLocation.getUrl());
		if (pendingLocation != null) outState.putString("newDir", pendingLocation.getUrl());
		// History is written out as URLs, and onCreate reopens each of them.
		ArrayList<String> urlList = new ArrayList<String>();
		for (FileEntry loc : history) {
			urlList.add(loc.getUrl());
		}
		outState.putSerializable("history", urlList);
		if (currentLocation != null) {
			// Every row is saved, trailing special ones included; only real rows get savedUrl,
			// since special rows have no location.
			ArrayList<ListEntry> contents = new ArrayList<ListEntry>(adapter.getVisibleCount(true));
			int visibleCount = adapter.getVisibleCount(true);
			for (int i = 0; i < visibleCount; i++) {
				ListEntry entry = adapter.items.get(i);
				if (!entry.isSpecial()) entry.savedUrl = entry.location.getUrl();
				contents.add(entry);
			}
			outState.putSerializable("listContents", contents);
		}
		// Filter keys are written only when a filter is active, which is what onCreate tests with
		// containsKey.
		if (filterType != -1) {
			outState.putInt("filterType", filterType);
			outState.putString("filterText", filterText);
		}
	}

	public void webDavSecure(View v) {
		// Toggles the scheme shown on the button; ServerAddDialogHelper prefixes the saved server
		// with this text.
		Button button = (Button)v;
		if (button.getText().toString().startsWith("https://")) {
			button.setText("http://");
		} else button.setText("https://");
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		// Hands a running listing to the instance created after a configuration change; onCreate
		// picks it up.
		return listingTask;
	}

	@Override
	public final void onDestroy() {
		// Detaching the task keeps its onPostExecute away from this destroyed instance.
		ListingTask t = listingTask;
		if (t != null) t.owner = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(authReceiver);
		super.onDestroy();
	}

	@Override
	public final void onBackPressed() {
		// Back goes to the previous location, or finishes at the start of history, asking first if
		// a selection would be lost.
		navigateTo(null, true);
	}

	public final void showGoogleDriveError(final String details) {
		Toast.makeText(DirList.this, "Google Drive authentication has failed: " + details, Toast.LENGTH_SHORT).show();
	}

	public static void startDropboxAuth(final DirList dirList, final String alias) {
		try {
			// pendingAlias is set before the sign-in starts so onResume knows to collect the
			// credential; a failure clears it, so onResume then does nothing.
			dirList.pendingAlias = alias;
			Auth.startOAuth2PKCE(dirList, DROPBOX_APP_KEY, DbxRequestConfig.newBuilder("SelvaVex").withHttpRequestor(StandardHttpRequestor.INSTANCE).build(), AliasFile.HOST);
		} catch (Throwable ex) {
			Toast.makeText(dirList, "Dropbox error:\n" + ex.getMessage(), Toast.LENGTH_SHORT).show();
			dirList.pendingAlias = null;
		}
	}

	public static void startOpenIdAuth(final DirList dirList, final String alias) {
		try {
			// Fetches the provider's discovery document and passes the alias to AuthCallback; a
			// synchronous failure is shown as a sign-in error.
			AuthorizationServiceConfiguration.fetchFromUrl(DriveFile.DISCOVERY_URI, new AuthCallback(dirList, alias), DefaultConnectionBuilder.INSTANCE);
		} catch (Throwable ex) {
			dirList.showGoogleDriveError(ex.getMessage());
		}
	}
}
