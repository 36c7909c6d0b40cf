/*
 * Runs the main player screen, which shows the playlist held by the player service in a list
 * adapter and forwards taps, drags, buttons and menu choices to that service. bindPlayerService
 * finds the service and starts and binds it when there is no instance, and most actions first
 * check getService() for null. The service reports changes to its track list as lists of row
 * indices or as reordered track arrays. removeIndices and refreshPlaylistItems apply these to the
 * adapter so both lists keep the same order. Numbered dialogs built in onCreateDialog handle
 * adding, removing, sorting, selecting, bookmarking, timers, seeking and Last.fm lookups, and the
 * lookups run in a background task that is retained across configuration changes.
 */
package com.selvavex;

import app.player.AmpServiceConnection;
import app.player.BaseActivity;
import app.player.BookmarkDatabase;
import app.player.DialogBuilder;
import app.player.DialogContent;
import app.player.DirectoryListing;
import app.player.DriveFile;
import app.player.ErrorLog;
import app.player.FileInfo;
import app.player.ForegroundServices;
import app.player.Ints;
import app.player.LoadSaveDialog;
import app.player.MediaUtils;
import app.player.NameListener;
import app.player.PlaylistState;
import app.player.PlayIndexRunnable;
import app.player.PlaylistReaderBase;
import app.player.QueueReverser;
import app.player.SaveDialog;
import app.player.Scrobbler;
import app.player.ShuffleTask;
import app.player.Track;
import app.player.TrackMeta;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class SelvaVex extends BaseActivity {
	public static final int defaultPosition = 0;

	public ListView playlistView;
	public SeekBar seekBar;
	public View mainButtons;
	public View playlistLayout;
	public TextView playingTime;
	public TextView currentTrackDescription;
	public TextView playTime;
	public View playlistButtonsUp;
	public View playlistButtonsDown;
	/**
	 * Rows mirror the service's track list in the same order, and every structural change made
	 * here is paired with a matching call on the service.
	 */
	public PlaylistAdapter playlistAdapter;
	public Drawable selectedBackground;
	public ColorDrawable normalBackground;
	public SharedPreferences preferences;
	/**
	 * Set by bindPlayerService from PlayerService.getInstance(). It is null until the service is
	 * running, which is why callers go through getService() before using it.
	 */
	public PlayerService playerService;
	/**
	 * Non-null while a Last.fm lookup is running, and startLastFmRequest refuses to start a second
	 * one. onRetainNonConfigurationInstance hands it to the next activity instance.
	 */
	public LastFmTask lastFmTask;
	/**
	 * False until the first onResume. That first resume relies on the binding done in onCreate,
	 * and later resumes call getService() to look the service up again.
	 */
	public boolean started = false;
	/**
	 * Sum in seconds of the positive track lengths in the adapter. setItems recomputes it,
	 * insertItem and removeItem adjust it, and notifyDataSetChanged shows it through formatTime.
	 */
	public int totalDuration = 0;
	/**
	 * Set by a long press on a selected row. The touch listener intercepts events only while it is
	 * true, and a plain tap clears it.
	 */
	public boolean longPressed = false;
	public boolean dragging = false;
	public boolean multilineEnabled = false;
	/**
	 * Swaps the roles of tap and long press. When true, a tap plays an unselected row and a long
	 * press selects it; when false, it is the other way round.
	 */
	public boolean playOnTouch = false;
	public Button shuffleButton;
	public Button repeatButton;
	/**
	 * -1 is read as no sleep timer: the timer dialogs then fill in the saved preference values and
	 * leave out the Unset button.
	 */
	public int timerHours = -1;
	public int timerMinutes;
	public TextView timerView;
	public OnSharedPreferenceChangeListener preferenceListener;
	/**
	 * Kept so onResume can clear and re-inflate the menu, which runs the signature check that
	 * hides the remove-ads item again.
	 */
	public Menu optionsMenu;

	public SelvaVex() {
		super(R.id.playlist_main_view);
	}


	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// updateItemBackground switches rows between these two drawables according to their
		// selection flag.
		selectedBackground = MediaUtils.getSelectionDrawable(this);
		normalBackground = new ColorDrawable(Color.TRANSPARENT);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.main);

		mainButtons = findViewById(R.id.main_buttons_id);
		playlistLayout = findViewById(R.id.playlist_layout);
		seekBar = findViewById(R.id.seekBar);
		playTime = findViewById(R.id.play_time);
		playlistButtonsUp = findViewById(R.id.playlist_buttons_up);
		playlistButtonsDown = findViewById(R.id.playlist_buttons_down);
		timerView = findViewById(R.id.timer);

		// Runs before playlistAdapter exists. With save false it only sizes the button column and
		// never touches the adapter.
		updateMainButtonsVisibility(false);
		currentTrackDescription = findViewById(R.id.current_track_description);
		playingTime = findViewById(R.id.playing_time);
		playlistAdapter = new PlaylistAdapter();
		playlistView = findViewById(R.id.list);
		playlistView.setAdapter(playlistAdapter);
		playlistView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int index, long id) {
				// An unselected row with play-on-touch enabled starts playback at that index.
				// Every other case toggles the row's selection and repaints it. Any tap also
				// cancels a drag armed by an earlier long press.
				Track file = playlistAdapter.getItem(index);
				if (!file.ready && playOnTouch) {
					if (getService() != null) {
						playerService.playAt(index);
					}
				} else {
					file.ready = !file.ready;
					updateItemBackground(SelvaVex.this, file, v);
				}
				longPressed = false;
			}
		});
		playlistView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int index, long id) {
				// A long press on a selected row arms dragging. On an unselected row it does the
				// opposite of a tap: it selects when play-on-touch is on and plays otherwise.
				// Returning true keeps a click from following.
				Track file = playlistAdapter.getItem(index);
				if (file.ready) {
					longPressed = true;
				} else if (playOnTouch) {
					file.ready = !file.ready;
					updateItemBackground(SelvaVex.this, file, v);
				} else if (getService() != null) {
					playerService.playAt(index);
				}
				return true;
			}
		});
		// Drags the selected entries after a long press on one of them.
		playlistView.setOnTouchListener(new OnTouchListener() {
			private int startPosition;
			private boolean moved;
			private int firstSelected;
			private int lastSelected;
			private boolean contiguous;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Without a long press, the list keeps its normal scrolling and click handling.
				if (!longPressed) {
					return false;
				}
				int eventAction = event.getAction();
				if (eventAction == MotionEvent.ACTION_MOVE) {
					// Only moves over a real row are acted on. Off the list, a drag already in
					// progress still consumes the event.
					int position = playlistView.pointToPosition((int) event.getX(), (int) event.getY());
					if (position >= 0 && position < playlistAdapter.getCount()) {
						Track file = playlistAdapter.getItem(position);
						// A drag starts only over a selected row. firstSelected and lastSelected
						// bound all selected rows in the list. Both scans stop by the row under
						// the finger, because that row is itself selected. contiguous records
						// whether every row between the two bounds is selected.
						if (!dragging) {
							if (!file.ready) {
								return false;
							}
							dragging = true;
							startPosition = position;
							moved = false;
							for (int i = 0; i <= position; i++) {
								file = playlistAdapter.getItem(i);
								if (file.ready) {
									firstSelected = i;
									break;
								}
							}
							for (int i = playlistAdapter.getCount() - 1; i >= position; i--) {
								file = playlistAdapter.getItem(i);
								if (file.ready) {
									lastSelected = i;
									break;
								}
							}
							contiguous = true;
							for (int i = firstSelected; i <= lastSelected; i++) {
								file = playlistAdapter.getItem(i);
								if (!file.ready) {
									contiguous = false;
									break;
								}
							}
						} else {
							// Each move shifts the selection by the number of rows the finger has
							// travelled since the last handled move. Zero means nothing to do.
							int offset = position - startPosition;
							if (offset == 0) {
								return true;
							}
							moved = true;
							if (offset < 0) {
								// Clamps the offset so the block stops at the top row. With
								// firstSelected 1 and offset -3, the offset becomes -1. At the
								// very top it becomes 0, and nothing moves.
								if (firstSelected + offset < 0) {
									offset = -firstSelected;
								}
								if (getService() == null) {
									dragging = false;
									longPressed = false;
									return true;
								}
								// The service is moved first with the same arguments, so its list
								// and the adapter end up in the same order.
								playerService.moveSongs(offset, firstSelected, lastSelected);
								// For a solid block, rotating the span from the target row to the
								// block's last row by offset moves the block up. For example, rows
								// 1..4 holding [A, B, S1, S2] with offset -2 become [S1, S2, A,
								// B].
								if (contiguous) {
									List<Track> subList = playlistAdapter.items.subList(firstSelected + offset, lastSelected + 1);
									Collections.rotate(subList, offset);
								} else {
									// Scattered rows move one at a time from top to bottom.
									// Removing row i and inserting it at i+offset only shifts rows
									// above i, so the rows still to be visited keep their indices.
									for (int i = firstSelected; i <= lastSelected; i++) {
										file = playlistAdapter.getItem(i);
										if (file.ready) {
											playlistAdapter.removeItem(i);
											playlistAdapter.insertItem(file, i + offset);
										}
									}
								}
								playlistAdapter.notifyDataSetChanged();
							} else if (offset > 0) {
								// Clamps the offset so the last selected row stops at the bottom
								// of the list.
								if (lastSelected + offset >= playlistAdapter.getCount()) {
									offset = playlistAdapter.getCount() - 1 - lastSelected;
								}
								if (getService() == null) {
									return true;
								}
								playerService.moveSongs(offset, firstSelected, lastSelected);
								// Rotating the span from the block's first row to
								// lastSelected+offset moves the block down. For example, rows 3..5
								// holding [S1, S2, C] with offset 1 become [C, S1, S2].
								if (contiguous) {
									List<Track> subList = playlistAdapter.items.subList(firstSelected, lastSelected + offset + 1);
									Collections.rotate(subList, offset);
								} else {
									// Goes from bottom to top for the mirror reason: each move
									// only shifts rows below the current one.
									for (int i = lastSelected; i >= firstSelected; i--) {
										file = playlistAdapter.getItem(i);
										if (file.ready) {
											playlistAdapter.removeItem(i);
											playlistAdapter.insertItem(file, i + offset);
										}
									}
								}
								playlistAdapter.notifyDataSetChanged();
							}
							// The bounds follow the moved block, and the finger's row becomes the
							// new reference, so the next move is measured from here.
							firstSelected += offset;
							lastSelected += offset;
							startPosition = position;
						}
					} else if (!dragging) {
						return false;
					}
					return true;
				}
				if (dragging) {
					// Returning moved lets the list view handle a release that moved nothing, such
					// as a plain tap.
					if (eventAction == MotionEvent.ACTION_UP) {
						dragging = false;
						longPressed = false;
						return moved;
					}
					return true;
				}
				return false;
			}
		});
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the user's own drags seek. Progress is scaled by 1,000,000, the same factor
				// the Go-to dialog applies to its seconds, so 90 becomes 90,000,000 for
				// startPlayback.
				if (fromUser && getService() != null) {
					playerService.startPlayback(progress * 1000L * 1000L, true);
				}
			}
		});
		shuffleButton = findViewById(R.id.toggle_shuffle);
		repeatButton = findViewById(R.id.toggle_repeat);
		boolean shuffle = preferences.getBoolean("pref_shuffle", false);
		boolean repeat = preferences.getBoolean("pref_repeat", false);
		updateShuffleLabel(shuffle);
		updateRepeatLabel(preferences.getInt("pref_repeat_type", 0), repeat);
		// The saved flag is passed as noRestart. After the activity is recreated, syncWithService
		// therefore does not enqueue the launch intent's data a second time.
		bindPlayerService(0, true, savedInstanceState != null ? savedInstanceState.getBoolean("selvavex_started", false) : false);
		playOnTouch = preferences.getBoolean("pref_play_on_touch", false);
		multilineEnabled = preferences.getBoolean("pref_playlist_multiline", false);
		// Only two keys matter here. A multiline change redraws the rows, because getView reads
		// multilineEnabled for each row.
		preferenceListener = new OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
				if ("pref_play_on_touch".equals(key)) {
					playOnTouch = sp.getBoolean(key, false);
				} else if ("pref_playlist_multiline".equals(key)) {
					multilineEnabled = sp.getBoolean(key, false);
					playlistAdapter.notifyDataSetChanged();
					playlistView.invalidate();
					playlistLayout.invalidate();
				}
			}
		};
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		// A lookup still running from before a configuration change is pointed at this instance,
		// so its result reaches the new activity.
		lastFmTask = (LastFmTask) getLastNonConfigurationInstance();
		if (lastFmTask != null) {
			lastFmTask.activity = this;
		}
		// On API 33 and later, audio access and notifications are asked for in a single request,
		// and notifications only when no earlier denial was recorded. Older versions ask for
		// external storage.
		if (Build.VERSION.SDK_INT >= 33) {
			List<String> permissions = new ArrayList<String>();
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO)
					!= PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
			}
			if (!preferences.getBoolean("pref_post_notifications_denied", false)
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
					!= PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.POST_NOTIFICATIONS);
			}
			if (!permissions.isEmpty()) {
				ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 0);
			}
		} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 0);
		}
		// Asks about phone state through dialog 19 unless a denial was recorded earlier by that
		// dialog or by onRequestPermissionsResult.
		if (!preferences.getBoolean("pref_read_phone_state_denied", false)
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			showDialog(19);
		}
	}


	@Override
	public final void onResume() {
		super.onResume();

		// Rebuilding the menu on each resume refreshes items that depend on installed packages.
		if (optionsMenu != null) {
			optionsMenu.clear();
			onCreateOptionsMenu(optionsMenu);
		}

		playlistView.setFastScrollEnabled(preferences.getBoolean("pref_scroll_thumb", false));
		if (preferences.getBoolean("pref_bottom_controls", false)) {
			playlistButtonsUp.setVisibility(View.GONE);
			playlistButtonsDown.setVisibility(View.VISIBLE);
		} else {
			playlistButtonsUp.setVisibility(View.VISIBLE);
			playlistButtonsDown.setVisibility(View.GONE);
		}
		if (preferences.getBoolean("pref_lockscreen_show_main_window", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		// The first resume after onCreate skips the lookup because onCreate already bound the
		// service.
		if (started) {
			getService();
		} else {
			started = true;
		}
	}


	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// The stored flag is read back in onCreate as noRestart for the recreated activity.
		super.onSaveInstanceState(outState);
		outState.putBoolean("selvavex_started", true);
	}


	@Override
	public final void onDestroy() {
		// Detaching from the service and the task stops both from calling into a destroyed
		// activity. onPostExecute returns early when its activity is null.
		preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		if (playerService != null) {
			playerService.attachActivity(null);
		}
		if (lastFmTask != null) {
			lastFmTask.activity = null;
		}
		super.onDestroy();
	}


	@Override
	public final Object onRetainNonConfigurationInstance() {
		return lastFmTask;
	}


	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The file browser started by add() returns its picks under browser_files. The service
		// enqueues them, appending or replacing according to the preference. It returns the
		// adapter rows that must be dropped.
		if (resultCode == RESULT_OK && getService() != null) {
			ArrayList<String> files = data.getStringArrayListExtra("browser_files");
			if (files != null) {
				boolean replace = preferences.getBoolean("pref_playlist_replace_browser", false);
				removeIndices(playerService.enqueueSongs(files, null, null, replace, playlistAdapter.getCount()));
			}
		}
	}


	@Override
	public final Dialog onCreateDialog(int id) {
		if (id == 1) {
			String[] labels = new String[] {
				"Bookmark",
				"Most played",
				"Random",
				"Playlist",
				"URL",
			};
			return new LoadSaveDialog(this, labels, new PlaylistReaderBase() {
				@Override
				public boolean accepts(LoadSaveDialog dialog, String name) {
					// Each entry opens the matching add dialog: 9 for bookmarks, 5 for most
					// played, 6 for random, 7 for device playlists and 8 for a URL.
					switch (dialog.selectedIndex) {
					case 0:
						showDialog(9);
						break;
					case 1:
						showDialog(5);
						break;
					case 2:
						showDialog(6);
						break;
					case 3:
						showDialog(7);
						break;
					case 4:
						showDialog(8);
						break;
					}
					return true;
				}
			}, null, false, false, null, "Add", this, id).create();
		} else if (id == 2) {
			final String[] labels = new String[] {
				"All",
				"Selected",
				"Not selected",
			};
			LoadSaveDialog dialog = new LoadSaveDialog(this, labels, new PlaylistReaderBase() {
				private CheckBox checkBox;
				@Override
				public boolean accepts(final LoadSaveDialog dialog, String name) {
					final int selectedIndex = dialog.selectedIndex;
					// Mode 0, 1 or 2 means all, selected or unselected rows, matching the label
					// order. Permanent deletion asks first and puts the label into the warning,
					// for example "Selected files will be deleted permanently".
					if (selectedIndex >= 0 && selectedIndex < 3) {
						if (checkBox.isChecked()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(SelvaVex.this);
							builder.setTitle("Are you sure?");
							builder.setIcon(android.R.drawable.stat_sys_warning);
							builder.setMessage(labels[selectedIndex] + " files will be deleted permanently");
							builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									removeIndices(playerService.removeSongs(selectedIndex, playlistAdapter.getCount(), true));
								}
							});
							builder.setNegativeButton(android.R.string.cancel, new DismissClickListener());
							builder.show();
						} else {
							removeIndices(playerService.removeSongs(selectedIndex, playlistAdapter.getCount(), false));
						}
					}
					return true;
				}
				@Override
				public void attachView(View view) {
					// Each time the view is attached, the checkbox returns to unchecked, so
					// permanent deletion must be chosen again.
					checkBox = view.findViewById(R.id.remove_permanent);
					checkBox.setChecked(false);
				}
			}, null, false, false, null, "Remove", this, id);
			dialog.layoutRes = R.layout.list_with_remove_dialog;
			return dialog.create();
		} else if (id == 3) {
			BookmarkDatabase db = playerService.bookmarkDb;
			List<String> items;
			// Names are read under the database lock once, when the dialog is first built.
			synchronized (db.lock) {
				items = db.getNames("bookmark_names");
			}
			String[] itemNames = items.toArray(new String[0]);
			SaveDialog saveDialog = new SaveDialog(this, itemNames, new NameListener() {
				@Override
				public void onNameSelected(SaveDialog dialog, String name) {
					int radioId = dialog.selectedId;
					// "Current" saves a listing with only the playing track. The playlist is read
					// under the service lock so currentIndex and tracks match.
					if (radioId == R.id.radio_current) {
						PlayerService mp = playerService;
						DirectoryListing listing = new DirectoryListing();
						synchronized (PlayerService.LOCK) {
							if (mp.tracks.size() > 0) {
								Track file = mp.tracks.get(mp.currentIndex);
								if (file.path.startsWith("content://")) {
									Toast.makeText(mp, "Externally added songs can't be bookmarked", Toast.LENGTH_SHORT).show();
									return;
								}
								listing.entries.add(PlayerService.toBookmarkItem(file));
								// Audiobook mode stores the playback position for the single
								// entry. Otherwise -1 and false are passed.
								if (mp.prefs.getBoolean("pref_audiobook_mode_bookmark", true)) {
									mp.applyBookmarkPosition(listing, 0, true);
								} else {
									mp.applyBookmarkPosition(listing, -1, false);
								}
							}
						}
						// Saved outside the service lock. When the playlist is empty, the listing
						// is saved with no entries.
						mp.bookmarkDb.save(name, listing);
					} else if (radioId == R.id.radio_all) {
						// "All" leaves building the listing for the whole playlist to the service.
						playerService.saveBookmark(name, false);
					} else if (radioId == R.id.radio_selection) {
						PlayerService mp = playerService;
						DirectoryListing listing = new DirectoryListing();
						boolean external;
						synchronized (PlayerService.LOCK) {
							int size = mp.tracks.size();
							external = false;
							int added = 0;
							int currentInListing = -1;
							for (int i = 0; i < size; i++) {
								Track file = mp.tracks.get(i);
								if (file.ready) {
									if (!file.path.startsWith("content://")) {
										listing.entries.add(PlayerService.toBookmarkItem(file));
										if (i == mp.currentIndex) {
											currentInListing = added;
										}
										added++;
									} else {
										external = true;
									}
								}
							}
							// The position is stored only in audiobook mode and only when the
							// current track made it into the listing.
							if (mp.prefs.getBoolean("pref_audiobook_mode_bookmark", true) && currentInListing >= 0) {
								mp.applyBookmarkPosition(listing, currentInListing, true);
							} else {
								mp.applyBookmarkPosition(listing, -1, false);
							}
						}
						if (external) {
							Toast.makeText(mp, "Externally added songs can't be bookmarked", Toast.LENGTH_SHORT).show();
						}
						mp.bookmarkDb.save(name, listing);
					}
				}
			}, new BookmarkRadioListener(db), true, this, id);
			PlaylistAdapter playlist = playlistAdapter;
			// The suggested name is the file title for untagged tracks, or the display name when
			// the track has tags or no title is found.
			if (playlist.currentIndex < playlist.getCount()) {
				Track file = playlist.getItem(playlist.currentIndex);
				String title = null;
				if (!file.hasTags()) {
					title = file.getFileTitle();
				}
				if (title == null) {
					title = file.getName(this, preferences);
				}
				saveDialog.initialName = title;
			}
			return saveDialog.createDialog();
		} else if (id == 4) {
			String[] labels = new String[] {
				"By album artist/album/track no.",
				"By artist/album/track no.",
				"By full filename",
				"By playlist entry",
				"Randomize",
				"Reverse",
			};
			LoadSaveDialog dialog = new LoadSaveDialog(this, labels, new PlaylistReaderBase() {
				private CheckBox checkBox;
				@Override
				public boolean accepts(LoadSaveDialog dialog, String name) {
					PlayerService mp;
					int count;
					boolean checked = checkBox.isChecked();
					// The checkbox limits the operation to selected rows. runOnSubset returns the
					// reordered tracks, and refreshPlaylistItems copies them into the adapter in
					// order.
					switch (dialog.selectedIndex) {
					case 0:
						mp = playerService;
						count = playlistAdapter.getCount();
						refreshPlaylistItems(SelvaVex.this, mp.runOnSubset(count, checked, new SortByFlagRunnable(mp, true)));
						break;
					case 1:
						mp = playerService;
						count = playlistAdapter.getCount();
						refreshPlaylistItems(SelvaVex.this, mp.runOnSubset(count, checked, new SortByFlagRunnable(mp, false)));
						break;
					case 2:
						mp = playerService;
						count = playlistAdapter.getCount();
						refreshPlaylistItems(SelvaVex.this, mp.runOnSubset(count, checked, new SortTracksRunnable(mp)));
						break;
					case 3:
						mp = playerService;
						count = playlistAdapter.getCount();
						refreshPlaylistItems(SelvaVex.this, mp.runOnSubset(count, checked, new SortGroupsRunnable(mp)));
						break;
					case 4:
						mp = playerService;
						count = playlistAdapter.getCount();
						refreshPlaylistItems(SelvaVex.this, mp.runOnSubset(count, checked, new ShuffleTask(mp)));
						break;
					case 5:
						mp = playerService;
						count = playlistAdapter.getCount();
						refreshPlaylistItems(SelvaVex.this, mp.runOnSubset(count, checked, new QueueReverser(mp)));
						break;
					}
					return true;
				}
				@Override
				public void attachView(View view) {
					checkBox = view.findViewById(R.id.sort_selected);
					checkBox.setChecked(false);
					// Sorting only the selection needs at least one selected row, so the box is
					// disabled otherwise.
					boolean selected = false;
					int count = playlistAdapter.getCount();
					for (int i = 0; i < count; i++) {
						Track file = playlistAdapter.getItem(i);
						if (file.ready) {
							selected = true;
							break;
						}
					}
					checkBox.setEnabled(selected);
				}
			}, null, false, false, null, "Sort", this, id);
			dialog.layoutRes = R.layout.sort_dialog;
			return dialog.create();
		} else if (id == 9) {
			BookmarkDatabase bookmarkDb = playerService.bookmarkDb;
			List<String> bookmarks;
			synchronized (bookmarkDb.lock) {
				bookmarks = bookmarkDb.getNames("bookmark_names");
			}
			String[] bookmarkNames;
			// With no bookmarks, a placeholder is listed and item clicks are turned off so the
			// placeholder cannot be loaded.
			if (bookmarks.size() > 0) {
				bookmarkNames = bookmarks.toArray(new String[0]);
			} else {
				bookmarkNames = new String[] {
					"No bookmarks saved",
				};
			}
			LoadSaveDialog saveDialog = new LoadSaveDialog(this, bookmarkNames, new PlaylistReaderBase() {
				@Override
				public boolean accepts(LoadSaveDialog dialog, String name) {
					boolean replace = dialog.replaceChecked;
					// Loads the named bookmark, appending or replacing according to the dialog's
					// checkbox, and drops the rows the service reports.
					removeIndices(playerService.loadBookmark(name, playlistAdapter.getCount(), -1, replace));
					return true;
				}
			}, new BookmarkDeleteListener(bookmarkDb), true, !bookmarks.isEmpty(), "pref_playlist_replace_bookmark", "Add", this, id);
			saveDialog.itemsClickable = !bookmarks.isEmpty();
			return saveDialog.create();
		} else if (id == 5) {
			return new DialogBuilder(new DialogContent(0) {
				private EditText countEdit;
				private RadioButton replaceButton;

				@Override
				public void bindView(View view) {
					boolean replaceList = preferences.getBoolean("pref_playlist_replace_most_played", false);
					((RadioGroup) view.findViewById(R.id.append_replace_group)).check(replaceList ? R.id.radio_replace : R.id.radio_append);
					countEdit = view.findViewById(R.id.add_favorites_edit);
					countEdit.setText(Integer.toString(preferences.getInt("pref_most_played_count", 25)));
					countEdit.selectAll();
					replaceButton = view.findViewById(R.id.radio_replace);
				}

				@Override
				public boolean onPositive() {
					int count;
					try {
						count = Integer.parseInt(countEdit.getText().toString().trim());
					} catch (Throwable e) {
						MediaUtils.showMessage(SelvaVex.this, "Invalid number");
						return false;
					}
					boolean replace = replaceButton.isChecked();
					Editor editor = preferences.edit();
					editor.putInt("pref_most_played_count", count);
					editor.putBoolean("pref_playlist_replace_most_played", replace);
					editor.commit();
					PlayerService mp = playerService;
					int playlistCount = playlistAdapter.getCount();
					BookmarkDatabase db = mp.bookmarkDb;
					ArrayList<FileInfo> mostPlayed;
					synchronized (db.lock) {
						mostPlayed = new ArrayList<FileInfo>(count);
						try {
							SQLiteDatabase database = db.getReadableDatabase();
							try {
								// Reads the top count rows of favorites by play count. Rows whose
								// start_time is null become plain file entries; the others also
								// carry artist, title, start and end times and cue position.
								Cursor cursor = database.query("favorites",
										new String[] { "file", "artist", "title", "start_time", "end_time", "cue_position" },
										null, null, null, null, "`played` DESC", Integer.toString(count));
								try {
									while (cursor.moveToNext()) {
										if (cursor.isNull(3)) {
											mostPlayed.add(new FileInfo(cursor.getString(0), null, null));
										} else {
											mostPlayed.add(new FileInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2),
													cursor.getLong(3), cursor.getLong(4), cursor.getInt(5)));
										}
									}
								} finally {
									cursor.close();
								}
							} finally {
								database.close();
							}
						} catch (Throwable e) {
							db.reportError(e);
						}
					}
					removeIndices(mp.enqueueSongs(null, null, new DirectoryListing(mostPlayed), replace, playlistCount));
					return true;
				}
			}, R.layout.add_favorites_dialog, "How many?", this, id).build();
		} else if (id == 6) {
			return new DialogBuilder(new DialogContent(0) {
				private EditText countEdit;
				private RadioButton replaceButton;

				@Override
				public void bindView(View view) {
					boolean replaceList = preferences.getBoolean("pref_playlist_replace_random", false);
					((RadioGroup) view.findViewById(R.id.append_replace_group)).check(replaceList ? R.id.radio_replace : R.id.radio_append);
					countEdit = view.findViewById(R.id.add_random_edit);
					countEdit.setText(Integer.toString(preferences.getInt("pref_random_count", 25)));
					countEdit.selectAll();
					replaceButton = view.findViewById(R.id.radio_replace);
				}

				@Override
				public boolean onPositive() {
					int count;
					try {
						count = Integer.parseInt(countEdit.getText().toString().trim());
					} catch (Throwable e) {
						MediaUtils.showMessage(SelvaVex.this, "Invalid number");
						return false;
					}
					boolean replace = replaceButton.isChecked();
					Editor editor = preferences.edit();
					editor.putInt("pref_random_count", count);
					editor.putBoolean("pref_playlist_replace_random", replace);
					editor.commit();
					ArrayList<String> randomFiles = new ArrayList<String>(count);
					List<String> files = new ArrayList<String>();
					// A set removes duplicate paths returned by MediaStore before drawing.
					Set<String> fileSet = new HashSet<String>();
					try {
						String[] projection = new String[] {
							MediaStore.Audio.Media.DATA,
						};
						String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
						Cursor cursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
						if (cursor != null) {
							while (cursor.moveToNext()) {
								String file = cursor.getString(0);
								if (file != null) {
									fileSet.add(file);
								}
							}
						}
						files.addAll(fileSet);
					} catch (Throwable e) {
						ErrorLog.log(e);
					}
					if (files.size() == 0) {
						Toast.makeText(SelvaVex.this, "No songs found", Toast.LENGTH_SHORT).show();
					} else {
						Random random = new Random();
						int maxSongs = Math.min(count, files.size());
						int len = files.size();
						// Draws without repeats: each pick is replaced by the last unpicked path
						// and len shrinks. For example, with [a, b, c] and count 2, picking index
						// 0 takes a and leaves [c, b] for the second draw.
						for (int i = 0; i < maxSongs; i++) {
							int index = random.nextInt(len);
							randomFiles.add(files.get(index));
							files.set(index, files.get(--len));
						}
						removeIndices(playerService.enqueueSongs(randomFiles, null, null, replace, playlistAdapter.getCount()));
					}
					return true;
				}
			}, R.layout.add_random, "How many?", this, id).build();
		} else if (id == 8) {
			return new DialogBuilder(new DialogContent(0) {
				private EditText urlEdit;
				private RadioButton replaceButton;

				@Override
				public void bindView(View view) {
					boolean replaceList = preferences.getBoolean("pref_playlist_replace_url", false);
					((RadioGroup) view.findViewById(R.id.append_replace_group)).check(replaceList ? R.id.radio_replace : R.id.radio_append);
					urlEdit = view.findViewById(R.id.add_url_edit);
					replaceButton = view.findViewById(R.id.radio_replace);
				}

				@Override
				public boolean onPositive() {
					boolean replace = replaceButton.isChecked();
					Editor editor = preferences.edit();
					editor.putBoolean("pref_playlist_replace_url", replace);
					editor.commit();
					// An empty field still saves the replace choice but enqueues nothing.
					String url = urlEdit.getText().toString().trim();
					if (url.length() > 0) {
						PlayerService mp = playerService;
						Uri uri;
						// Known schemes are parsed as given. Other text is tried as an existing
						// local file, and otherwise as a web address.
						if (url.startsWith("alias://")
								|| url.startsWith("artist://")
								|| url.startsWith("genre://")
								|| url.startsWith("album://")
								|| url.startsWith("content://")) {
							uri = Uri.parse(url);
						} else {
							File file = new File(url);
							if (file.exists()) {
								uri = Uri.fromFile(file);
							} else {
								if (!url.contains(":")) {
									url = "http://" + url;
								}
								uri = Uri.parse(url);
							}
						}
						removeIndices(mp.enqueueUri(uri, replace, playlistAdapter.getCount()));
					}
					return true;
				}
			}, R.layout.add_url, "Enter URL", this, id).build();
		} else if (id == 10) {
			String[] selectLabels = new String[] {
				"All",
				"None",
				"Invert",
				"Before selected",
				"After selected",
				"Between selected",
			};
			return new LoadSaveDialog(this, selectLabels, new PlaylistReaderBase() {
				@Override
				public boolean accepts(LoadSaveDialog dialog, String name) {
					final int selectedIndex = dialog.selectedIndex;
					// For the range options, rangeStart..rangeEnd is a half-open range of rows to
					// select. Equal bounds mean there was nothing to extend from.
					int rangeStart = -1;
					int rangeEnd = -1;
					int count = playlistAdapter.getCount();
					for (int i = 0; i < count; i++) {
						Track file = playlistAdapter.getItem(i);
						switch (selectedIndex) {
						case 0:
							file.ready = true;
							break;
						case 1:
							file.ready = false;
							break;
						case 2:
							file.ready = !file.ready;
							break;
						case 3:
							// Before selected stops at the first selected row i and selects rows
							// 0..i. For example, with rows 1 and 4 selected the range is [0,2). An
							// unselected row falls through to the next case, whose test also
							// fails.
							if (file.ready) {
								rangeStart = 0;
								rangeEnd = i + 1;
								i = count;
								break;
							}
						case 4:
							// the last selected entry marks the start
							if (file.ready) {
								rangeStart = i;
								rangeEnd = count;
							}
							break;
						case 5:
							// Between uses the first and last selected rows. With rows 1 and 4
							// selected, [1,4) fills rows 2 and 3, and row 4 is already selected.
							if (file.ready) {
								if (rangeStart < 0) {
									rangeStart = i;
								}
								rangeEnd = i;
							}
							break;
						}
					}
					// Returning false on a failed range check keeps the dialog open so another
					// option can be picked.
					if (selectedIndex >= 3) {
						if (rangeStart == rangeEnd) {
							MediaUtils.showMessage(SelvaVex.this, selectedIndex == 5 ? "At least two entries must be already selected" : "At least one entry must be already selected");
							return false;
						}
						for (int i = rangeStart; i < rangeEnd; i++) {
							Track file = playlistAdapter.getItem(i);
							file.ready = true;
						}
					}
					playlistView.invalidateViews();
					return true;
				}
			}, null, false, false, null, "Select", this, id).create();
		} else if (id == 11) {
			DialogContent content = new DialogContent(0) {
				@Override
				public void bindView(View view) {
					// Builds one entry per selected row, with the path as the heading and a text
					// block of tags and format details.
					List<SelectionInfoItem> items = new ArrayList<SelectionInfoItem>();
					int count = playlistAdapter.getCount();
					boolean any = false;
					for (int i = 0; i < count; i++) {
						Track file = playlistAdapter.getItem(i);
						if (file.ready) {
							any = true;
							StringBuilder text = new StringBuilder();
							TrackMeta tags = file.fileTags;
							String info = tags.getFormatInfo();
							if (file.hasTags()) {
								int duration = tags.getDurationSeconds();
								if (file.hasOffset()) {
									text.append("Playlist: ");
									text.append(file.getName(SelvaVex.this, preferences));
									text.append("\n");
								}
								// Duration is written in words: 61 seconds gives "1 minute 1
								// second", and 45 gives "45 seconds".
								if (duration > 0) {
									int mins = duration / 60;
									int secs = duration % 60;
									text.append("Duration: ");
									if (mins > 0) {
										text.append(mins);
										if (mins > 1) {
											text.append(" minutes ");
										} else {
											text.append(" minute ");
										}
									}
									text.append(secs);
									if (secs > 1) {
										text.append(" seconds\n");
									} else {
										text.append(" second\n");
									}
								}
								if (info != null) {
									text.append(info);
									text.append("\n");
								}
								synchronized (tags.lock) {
									for (Entry<String, String> tag : tags.tags.entrySet()) {
										String value = tag.getValue();
										// Tag values over 1000 characters are cut to keep the rows
										// readable.
										if (value.length() > 1000) {
											value = value.substring(0, 1000) + "...";
										}
										text.append(tag.getKey());
										text.append(": ");
										text.append(value);
										text.append("\n");
									}
								}
							} else {
								String streamInfo;
								// For untagged entries, overrideTitle is read while holding the
								// path string's monitor, the same lock the Last.fm dialog takes.
								synchronized (file.path) {
									streamInfo = file.overrideTitle;
								}
								String artist = file.getFileArtist();
								String title = file.getFileTitle();
								if (info != null) {
									text.append(info);
									text.append("\n");
								}
								if (streamInfo != null) {
									text.append("Stream info: ");
									text.append(streamInfo);
									text.append("\n");
								}
								if (artist != null) {
									text.append("Artist: ");
									text.append(artist);
									text.append("\n");
								}
								if (title != null) {
									text.append("Title: ");
									text.append(title);
									text.append("\n");
								}
							}
							String filePath = file.path;
							String alias;
							// For source type 3, the heading shows the first alias DriveFile
							// returns for the path, when it has one.
							if (MediaUtils.getSourceType(filePath) == 3) {
								alias = DriveFile.fromUrl(SelvaVex.this, filePath).getAliasAt(0);
								if (alias != null) {
									filePath = alias;
								}
							}
							items.add(new SelectionInfoItem(filePath, text.toString()));
						}
					}
					// With no selection, a single placeholder entry explains why the list is
					// otherwise empty.
					if (!any) {
						items.add(new SelectionInfoItem("", "No songs selected\n"));
					}
					ListView listView = view.findViewById(R.id.selection_info_list);
					SelectionInfoAdapter adapter = new SelectionInfoAdapter(SelvaVex.this);
					for (SelectionInfoItem item : items) {
						adapter.add(item);
					}
					listView.setAdapter(adapter);
				}
			};
			DialogBuilder builder = new DialogBuilder(content, R.layout.selection_info_dialog, "Selection Info", this, id);
			// Only one button is shown, since the dialog just displays information.
			builder.negativeLabel = null;
			return builder.build();
		} else if (id == 12) {
			DialogBuilder builder = new DialogBuilder(new DialogContent(0) {
				private EditText artistEdit;
				private EditText trackEdit;
				private EditText albumEdit;

				@Override
				public void bindView(View view) {
					artistEdit = view.findViewById(R.id.lastfm_love_unlove_artist);
					trackEdit = view.findViewById(R.id.lastfm_love_unlove_track);
					albumEdit = view.findViewById(R.id.lastfm_love_unlove_album);
					PlaylistAdapter playlist = playlistAdapter;
					if (playlist.currentIndex < playlist.getCount()) {
						Track file = playlist.getItem(playlist.currentIndex);
						if (file.hasTags()) {
							String artist = null;
							String title = null;
							// Entries with an offset prefer their cue tags. Missing values fall
							// back to the file's artist, then its album artist, then its title.
							if (file.hasOffset()) {
								artist = file.cueTags.getArtist();
								title = file.cueTags.getTitle();
							}
							if (artist == null) {
								artist = file.fileTags.getArtist();
								if (artist == null) {
									TrackMeta tags = file.fileTags;
									synchronized (tags.lock) {
										artist = tags.albumArtist;
									}
								}
							}
							if (title == null) {
								title = file.fileTags.getTitle();
							}
							TrackMeta tags = file.fileTags;
							String album;
							synchronized (tags.lock) {
								album = tags.album;
							}
							if (artist != null) {
								artistEdit.setText(artist);
							}
							if (title != null) {
								trackEdit.setText(title);
							}
							if (album != null) {
								albumEdit.setText(album);
							}
						} else {
							String streamInfo;
							synchronized (file.path) {
								streamInfo = file.overrideTitle;
							}
							if (streamInfo != null) {
								// Stream titles are split at the first dash with surrounding
								// spaces. For example, "A - B - C" gives artist "A" and track "B -
								// C"; with no dash nothing is filled in.
								String[] artistTrack = streamInfo.split("\\s*-\\s*", 2);
								if (artistTrack.length == 2) {
									artistEdit.setText(artistTrack[0].trim());
									trackEdit.setText(artistTrack[1].trim());
								}
							}
						}
					}
				}

				@Override
				public boolean onPositive() {
					// Love and Unlove both need an artist and a track, and an empty field keeps
					// the dialog open. Album is used only by the lookup buttons.
					String artist = artistEdit.getText().toString().trim();
					String title = trackEdit.getText().toString().trim();
					if (artist.length() == 0) {
						MediaUtils.showMessage(SelvaVex.this, "Artist cannot be empty");
						return false;
					}
					if (title.length() == 0) {
						MediaUtils.showMessage(SelvaVex.this, "Track cannot be empty");
						return false;
					}
					submitLoveCommand(SelvaVex.this, true, artistEdit, trackEdit);
					return true;
				}

				@Override
				public boolean onNeutral() {
					String artist = artistEdit.getText().toString().trim();
					String title = trackEdit.getText().toString().trim();
					if (artist.length() == 0) {
						MediaUtils.showMessage(SelvaVex.this, "Artist cannot be empty");
						return false;
					}
					if (title.length() == 0) {
						MediaUtils.showMessage(SelvaVex.this, "Track cannot be empty");
						return false;
					}
					submitLoveCommand(SelvaVex.this, false, artistEdit, trackEdit);
					return true;
				}
			}, R.layout.lastfm_love_unlove, "Last.fm", this, id);
			builder.positiveLabel = R.string.last_fm_love;
			builder.neutralLabel = R.string.last_fm_unlove;
			return builder.build();
		} else if (id == 14) {
			DialogContent content = new DialogContent(0) {
				@Override
				public void onDismiss() {
					// Dismissing the progress dialog cancels the lookup and clears the activity's
					// task slot so a new lookup can start.
					LastFmTask task = lastFmTask;
					if (task != null) {
						if (task.activity != null) {
							task.activity.lastFmTask = null;
						}
						task.cancel(true);
					}
				}
			};
			DialogBuilder builder = new DialogBuilder(content, R.layout.progress_dialog, "Searching", this, id);
			// No positive button is shown, so the progress dialog can only be dismissed.
			builder.positiveLabel = null;
			return builder.build();
		} else if (id == 15) {
			return new DialogBuilder(new DialogContent(0) {
				@Override
				public void bindView(View view) {
					TextView textView = view.findViewById(android.R.id.text1);
					textView.setText("It is preferred to let android close applications.\nDo you really want to exit immediately?");
				}

				@Override
				public boolean onPositive() {
					// Stops playback, stops the service and finishes the screen before ending the
					// whole process.
					playerService.stopAndClose();
					stopService(new Intent(SelvaVex.this, PlayerService.class));
					SelvaVex.this.finish();
					try {
						android.os.Process.killProcess(android.os.Process.myPid());
					} catch (Throwable t) {
						ErrorLog.log(t);
					}
					return true;
				}
			}, android.R.layout.simple_list_item_1, "Exit", this, id).build();
		} else if (id == 7) {
			final List<String> files = new ArrayList<String>();
			List<String> names = new ArrayList<String>();
			final List<Long> ids = new ArrayList<Long>();
			try {
				String[] projection = new String[] {
					MediaStore.Audio.Playlists.DATA,
					MediaStore.Audio.Playlists.NAME,
					MediaStore.Audio.Playlists._ID,
				};
				// Rows missing either path or name are skipped, so files, names and ids stay
				// index-aligned with the labels.
				Cursor cursor = managedQuery(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String file = cursor.getString(0);
						String name = cursor.getString(1);
						if (file != null && name != null) {
							files.add(file);
							names.add(name);
							ids.add(cursor.getLong(2));
						}
					}
				}
			} catch (Throwable t) {
				ErrorLog.log(t);
			}
			String[] labels = names.size() > 0 ? names.toArray(new String[0]) : new String[] {
				"No playlists found",
			};
			LoadSaveDialog dialog = new LoadSaveDialog(this, labels, new PlaylistReaderBase() {
				@Override
				public boolean accepts(LoadSaveDialog dialog, String name) {
					int playlistIndex = dialog.selectedIndex;
					// The bounds check skips the "No playlists found" placeholder, since files is
					// then empty.
					if (playlistIndex >= 0 && playlistIndex < files.size()) {
						File file = new File(files.get(playlistIndex));
						Uri uri = null;
						try {
							// A playlist whose stored path is a real file is opened from that
							// file. Otherwise a URI built from its MediaStore id is used.
							if (file.isFile()) {
								uri = Uri.fromFile(file);
							}
						} catch (Throwable t) {
							ErrorLog.log(t);
						}
						if (uri == null) {
							uri = Uri.parse("powmnsienskalioak://" + ids.get(playlistIndex));
						}
						removeIndices(playerService.enqueueUri(uri, dialog.replaceChecked, playlistAdapter.getCount()));
					}
					return true;
				}
			}, null, true, false, "pref_playlist_replace_android_playlist", "Add", this, id);
			dialog.layoutRes = R.layout.add_playlist;
			dialog.itemsClickable = names.size() > 0;
			return dialog.create();
		} else if (id == 16 || id == 17) {
			final int dialogId = id;
			DialogContent content = new DialogContent(0) {
				private EditText hoursEdit;
				private EditText minutesEdit;

				@Override
				public void bindView(View view) {
					hoursEdit = view.findViewById(R.id.timer_hours);
					minutesEdit = view.findViewById(R.id.timer_minutes);
					int hours;
					int minutes;
					// A running timer's values take priority over the saved defaults. Zero fields
					// stay blank.
					if (timerHours >= 0) {
						hours = timerHours;
						minutes = timerMinutes;
					} else {
						hours = preferences.getInt("pref_timer_hours", 1);
						minutes = preferences.getInt("pref_timer_minutes", 0);
					}
					if (hours > 0) {
						hoursEdit.setText(Integer.toString(hours));
					}
					if (minutes > 0) {
						minutesEdit.setText(Integer.toString(minutes));
					}
				}

				@Override
				public boolean onPositive() {
					String hh = hoursEdit.getText().toString().trim();
					String mm = minutesEdit.getText().toString().trim();
					if (getService() != null) {
						try {
							// Empty fields count as zero, and both zero keeps the dialog open. For
							// example, 1 hour 30 minutes gives (60+30)*60*1000 = 5,400,000 ms.
							int hours = hh.length() > 0 ? Integer.parseInt(hh) : 0;
							int minutes = mm.length() > 0 ? Integer.parseInt(mm) : 0;
							if (hours == 0 && minutes == 0) {
								MediaUtils.showMessage(SelvaVex.this, "Time not set");
								return false;
							}
							int duration = (hours * 60 + minutes) * 60 * 1000;
							playerService.startSleepTimer(duration);
							// only the menu's timer dialog remembers the values
							if (dialogId == 16) {
								Editor editor = preferences.edit();
								editor.putInt("pref_timer_hours", hours);
								editor.putInt("pref_timer_minutes", minutes);
								editor.commit();
							}
						} catch (Throwable t) {
							MediaUtils.showMessage(SelvaVex.this, "Invalid number");
							return false;
						}
					}
					return true;
				}

				@Override
				public boolean onNeutral() {
					if (getService() != null) {
						PlayerService.SleepTimer timer = playerService.sleepTimer;
						// Clearing active and calling notifyAll wakes any thread waiting on the
						// timer's lock, so it sees the cancellation.
						synchronized (timer.lock) {
							timer.active = false;
							timer.lock.notifyAll();
						}
					}
					return true;
				}
			};
			DialogBuilder builder = new DialogBuilder(content, R.layout.timer_dialog, "Pause after", this, id);
			builder.positiveLabel = R.string.timer_set;
			// Unset is offered only when the timer was marked running when the dialog was built.
			if (timerHours >= 0) {
				builder.neutralLabel = R.string.timer_unset;
			}
			return builder.build();
		} else if (id == 18) {
			DialogContent content = new DialogContent(0) {
				private EditText minutesEdit;
				private EditText secondsEdit;

				@Override
				public void bindView(View view) {
					minutesEdit = view.findViewById(R.id.seek_minutes);
					secondsEdit = view.findViewById(R.id.seek_seconds);
				}

				@Override
				public boolean onPositive() {
					String mm = minutesEdit.getText().toString().trim();
					String ss = secondsEdit.getText().toString().trim();
					if (getService() != null) {
						try {
							// For example, 3 minutes 5 seconds gives 185 seconds, scaled to
							// 185,000,000 the same way the seek bar scales its value.
							int seconds = 0;
							if (mm.length() > 0) {
								seconds += Integer.parseInt(mm) * 60;
							}
							if (ss.length() > 0) {
								seconds += Integer.parseInt(ss);
							}
							playerService.startPlayback(seconds * 1000L * 1000L, true);
						} catch (Throwable t) {
							MediaUtils.showMessage(SelvaVex.this, "Invalid number");
							return false;
						}
					}
					return true;
				}
			};
			return new DialogBuilder(content, R.layout.seek_dialog, "Go to", this, id).build();
		} else if (id == 19) {
			DialogContent content = new DialogContent(0) {
				// Distinguishes dismissal after OK from dismissal without it.
				private boolean requested = false;
				@Override
				public void bindView(View view) {
					TextView textView = view.findViewById(android.R.id.text1);
					textView.setText("Do you want to stop music after a phone call ?");
				}

				@Override
				public boolean onPositive() {
					requested = true;
					ActivityCompat.requestPermissions(SelvaVex.this, new String[] { Manifest.permission.READ_PHONE_STATE }, 0);
					return true;
				}

				@Override
				public void onDismiss() {
					// Closing without OK records a denial, so onCreate does not ask again.
					if (!requested) {
						preferences.edit().putBoolean("pref_read_phone_state_denied", true).apply();
					}
				}
			};
			return new DialogBuilder(content, android.R.layout.simple_list_item_1, "Phone permission", this, id).build();
		}
		return null;
	}


	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.menu, menu);
		// The remove-ads item is hidden when a companion package shares this app's signing
		// certificate. A failed check leaves the item in place.
		boolean noAds = false;
		try {
			PackageManager pm = getPackageManager();
			noAds = pm.checkSignatures("com.armampnoads", "com.selvavex") == PackageManager.SIGNATURE_MATCH;
		} catch (Throwable t) {
			ErrorLog.log(t);
		}
		if (noAds) {
			menu.removeItem(R.id.remove_ads);
		}
		return true;
	}


	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Without a running service, menu items are not handled here.
		if (getService() == null) {
			return super.onOptionsItemSelected(item);
		}
		switch (item.getItemId()) {
		case R.id.add_to_playlist:
			showDialog(1);
			return true;
		case R.id.menu_remove:
			showDialog(2);
			return true;
		case R.id.menu_bookmark:
			showDialog(3);
			return true;
		case R.id.playlist_select:
			showDialog(10);
			return true;
		case R.id.selection_info:
			showDialog(11);
			return true;
		case R.id.sort_playlist:
			showDialog(4);
			return true;
		case R.id.timer:
			showDialog(16);
			return true;
		case R.id.lastfm_menu:
			showDialog(12);
			return true;
		case R.id.settings:
			startActivity(new Intent(this, Preferences.class));
			return true;
		case R.id.remove_ads:
			// An app-store link is tried first, then a web page, and a toast is shown only when
			// both fail to launch.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.armampnoads"));
				startActivity(intent);
			} catch (Throwable t) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.armampnoads"));
					startActivity(intent);
				} catch (Throwable t2) {
					Toast.makeText(this, "Cannot launch browser", Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		case R.id.help_menu:
			startActivity(new Intent(this, Help.class));
			return true;
		case R.id.exit_menu:
			showDialog(15);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only notification and phone-state denials are persisted, so those are not requested
		// again. A storage or audio denial is asked about on the next onCreate.
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				if (Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i])) {
					preferences.edit().putBoolean("pref_post_notifications_denied", true).apply();
				} else if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])) {
					preferences.edit().putBoolean("pref_read_phone_state_denied", true).apply();
				}
			}
		}
	}


	@Override
	public final void onNewIntent(Intent intent) {
		handleIntentData(intent);
	}


	/**
	 * The three lookup buttons share startLastFmRequest. Artist needs only an artist, track also
	 * needs a track, and album also needs an album.
	 */
	public void lastfmArtist(View view) {
		startLastFmRequest(view, 1, false, false);
	}


	public void lastfmTrack(View view) {
		startLastFmRequest(view, 2, true, false);
	}


	public void lastfmAlbum(View view) {
		startLastFmRequest(view, 3, false, true);
	}


	public void next(View view) {
		if (getService() != null) {
			playerService.playNext();
		}
	}


	/**
	 * Request code 1. The picked files come back through onActivityResult.
	 */
	public void add(View view) {
		startActivityForResult(new Intent(this, DirList.class), 1);
	}


	public void setTimer(View view) {
		showDialog(17);
	}


	public void seekExact(View view) {
		showDialog(18);
	}


	public void showEqualizer(View view) {
		startActivity(new Intent(this, Equalizer.class));
	}


	public void showHideMainButtons(View view) {
		updateMainButtonsVisibility(true);
	}


	public void pause(View view) {
		if (getService() != null) {
			playerService.pause();
		}
	}


	public void play(View view) {
		if (getService() != null) {
			playerService.play();
		}
	}


	public void prev(View view) {
		if (getService() != null) {
			playerService.previousTrack();
		}
	}


	public void stop(View view) {
		if (getService() != null) {
			playerService.stopAndReset(false);
		}
	}


	/**
	 * Cycles off, then repeat all (type 0), then repeat one (type 1), then off. Turning repeat on
	 * also turns shuffle off. Labels and preferences are changed together.
	 */
	public void toggleRepeat(View view) {
		boolean repeat = preferences.getBoolean("pref_repeat", false);
		int repeatType = preferences.getInt("pref_repeat_type", 0);
		Editor editor = preferences.edit();
		if (repeat) {
			if (repeatType == 0) {
				updateRepeatLabel(1, true);
				editor.putInt("pref_repeat_type", 1);
			} else {
				updateRepeatLabel(-1, false);
				editor.putBoolean("pref_repeat", false);
			}
		} else {
			updateRepeatLabel(0, true);
			updateShuffleLabel(false);
			editor.putBoolean("pref_repeat", true);
			editor.putInt("pref_repeat_type", 0);
			editor.putBoolean("pref_shuffle", false);
		}
		editor.commit();
	}


	/**
	 * Turning shuffle on also turns repeat off, so at most one of the two is enabled by these
	 * buttons.
	 */
	public void toggleShuffle(View view) {
		boolean shuffle = preferences.getBoolean("pref_shuffle", false);
		Editor editor = preferences.edit();
		if (shuffle) {
			updateShuffleLabel(false);
			editor.putBoolean("pref_shuffle", false);
		} else {
			updateShuffleLabel(true);
			updateRepeatLabel(-1, false);
			editor.putBoolean("pref_shuffle", true);
			editor.putBoolean("pref_repeat", false);
		}
		editor.commit();
	}


	/**
	 * With save true, the persisted hidden flag is flipped and the playlist is redrawn. With
	 * false, the stored state is only applied.
	 */
	public final void updateMainButtonsVisibility(boolean save) {
		boolean hidden = preferences.getBoolean("pref_hide_main_buttons", false);
		if (save) {
			hidden = !hidden;
			Editor editor = preferences.edit();
			editor.putBoolean("pref_hide_main_buttons", hidden);
			editor.commit();
		}
		ViewGroup.LayoutParams layoutParams = mainButtons.getLayoutParams();
		if (hidden) {
			// A hidden column keeps a width of 1 pixel rather than being removed from the layout.
			layoutParams.width = 1;
		} else {
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		if (save) {
			playlistAdapter.notifyDataSetChanged();
			playlistView.invalidate();
			playlistLayout.invalidate();
		}
	}


	/**
	 * Passes initService false, so no playlist sync or intent handling happens here. The result is
	 * the running service, or null while a restart is under way.
	 */
	public final Service getService() {
		return bindPlayerService(0, false, true);
	}


	/**
	 * Returns the existing instance when there is one, syncing first if initService is set.
	 * Otherwise it clears the list, starts the service (in the foreground on API 26+), binds it
	 * and returns null.
	 */
	public final PlayerService bindPlayerService(int retryCount, boolean initService, boolean noRestart) {
		playerService = PlayerService.getInstance();
		if (playerService != null) {
			if (initService) {
				syncWithService(true, noRestart);
			}
			return playerService;
		}
		setItems(new Track[0]);
		// The toast shows only on the first attempt of a plain lookup, not during the initial bind
		// from onCreate.
		if (!initService && retryCount == 0) {
			Toast.makeText(this, "Restarting service", Toast.LENGTH_SHORT).show();
		}
		// At retryCount 4, start and bind run without the catch. Below that, a failure schedules
		// PlayIndexRunnable with the same count one second later.
		if (retryCount == 4) {
			Intent intent = new Intent(this, PlayerService.class);
			if (Build.VERSION.SDK_INT >= 26) {
				ForegroundServices.startForeground(this, intent);
			} else {
				startService(intent);
			}
			bindService(intent, new AmpServiceConnection(this, initService, noRestart), 0);
		} else {
			try {
				Intent intent = new Intent(this, PlayerService.class);
				if (Build.VERSION.SDK_INT >= 26) {
					ForegroundServices.startForeground(this, intent);
				} else {
					startService(intent);
				}
				bindService(intent, new AmpServiceConnection(this, initService, noRestart), 0);
			} catch (Throwable t) {
				new Handler().postDelayed(new PlayIndexRunnable(this, retryCount), 1000);
			}
		}
		return playerService;
	}


	/**
	 * attachActivity registers this screen with the service and returns its tracks, current index,
	 * duration and position. The index, duration and position are applied on the UI thread.
	 */
	public final void syncWithService(boolean initPlaylist, boolean noRestart) {
		PlaylistState info = playerService.attachActivity(this);
		setItems(info.tracks);
		runOnUiThread(new SetPositionRunnable(this, info.index));
		runOnUiThread(new UpdateSeekBarRunnable(this, info.duration, info.position));
		Intent intent = getIntent();
		// Intent data is enqueued only on the initial bind, not after a recreated activity, and
		// not when the app was reopened from recent tasks.
		if (initPlaylist && !noRestart && intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			handleIntentData(intent);
		}
	}


	/**
	 * Replaces the adapter's rows and recomputes totalDuration from scratch, ignoring tracks of
	 * unknown (non-positive) length.
	 */
	public final void setItems(Track[] files) {
		PlaylistAdapter adapter = playlistAdapter;
		adapter.items.clear();
		totalDuration = 0;
		for (Track file : files) {
			adapter.items.add(file);
			if (file.getSeconds() > 0) {
				totalDuration += file.getSeconds();
			}
		}
		playlistAdapter.notifyDataSetChanged();
		playlistView.invalidate();
	}


	public final void handleIntentData(Intent intent) {
		Uri data = intent.getData();
		if (getService() != null && data != null) {
			// External opens replace the playlist by default unless the preference says otherwise.
			removeIndices(playerService.enqueueUri(data, preferences.getBoolean("pref_playlist_replace_ext", true), playlistAdapter.getCount()));
		}
	}


	/**
	 * The text fields are found through the button's grandparent, the dialog content holding all
	 * three. removeDialog(12) discards the cached dialog so the next opening fills in its fields
	 * again.
	 */
	public final void startLastFmRequest(View view, int requestType, boolean checkTrack, boolean checkAlbum) {
		if (lastFmTask != null) {
			return;
		}
		try {
			View content = (View) view.getParent().getParent();
			EditText artistEdit = content.findViewById(R.id.lastfm_love_unlove_artist);
			EditText trackEdit = content.findViewById(R.id.lastfm_love_unlove_track);
			EditText albumEdit = content.findViewById(R.id.lastfm_love_unlove_album);
			String artist = artistEdit.getText().toString().trim();
			String track = trackEdit.getText().toString().trim();
			String album = albumEdit.getText().toString().trim();
			if (artist.length() == 0) {
				MediaUtils.showMessage(SelvaVex.this, "Artist cannot be empty");
				return;
			}
			if (checkTrack && track.length() == 0) {
				MediaUtils.showMessage(SelvaVex.this, "Track cannot be empty");
				return;
			}
			if (checkAlbum && album.length() == 0) {
				MediaUtils.showMessage(SelvaVex.this, "Album cannot be empty");
				return;
			}
			lastFmTask = new LastFmTask(SelvaVex.this, artist, track, album, requestType);
			lastFmTask.execute();
			removeDialog(12);
		} catch (Throwable t) {
			ErrorLog.log(t);
		}
	}


	public final void updateShuffleLabel(boolean shuffle) {
		if (shuffleButton != null) {
			shuffleButton.setText(shuffle ? "Shuffle ON" : "Shuffle OFF");
		}
	}


	public final void updateRepeatLabel(int repeatType, boolean enabled) {
		if (repeatButton != null) {
			if (enabled) {
				repeatButton.setText(repeatType == 1 ? "Repeat 1" : "Repeat ALL");
			} else {
				repeatButton.setText("Repeat OFF");
			}
		}
	}


	/**
	 * Indices at or past the current row count are skipped, and the others are removed in the
	 * order the service returns them. Nothing is redrawn when the list is empty.
	 */
	public final void removeIndices(AbstractList<Integer> indices) {
		if (indices.size() > 0) {
			int count = playlistAdapter.getCount();
			for (int i : indices) {
				if (i < count) {
					playlistAdapter.removeItem(i);
				}
			}
			playlistAdapter.notifyDataSetChanged();
			playlistView.invalidate();
			if (playerService != null) {
				playerService.notifyPositionUi();
			}
		}
	}


	/**
	 * Replaces the first items.length rows with the given tracks and keeps any rows beyond them.
	 * For example, 5 old rows and 3 items removes rows 2, 1 and 0, inserts the 3 tracks, and old
	 * rows 3 and 4 stay after them.
	 */
	public static void refreshPlaylistItems(SelvaVex activity, Track[] items) {
		if (items != null) {
			int oldCount = activity.playlistAdapter.getCount();
			for (int i = items.length - 1; i >= 0; i--) {
				if (i < oldCount) {
					activity.playlistAdapter.removeItem(i);
				}
			}
			for (int i = 0; i < items.length; i++) {
				activity.playlistAdapter.insertItem(items[i], i);
			}
			activity.playlistView.invalidate();
			activity.playlistAdapter.notifyDataSetChanged();
			if (activity.playerService != null) {
				activity.playerService.notifyPositionUi();
			}
		}
	}


	/**
	 * Queues command code 2 for love or 3 for unlove with the trimmed fields, then wakes any
	 * thread waiting on the queue.
	 */
	public static void submitLoveCommand(SelvaVex activity, boolean loved, EditText artistEdit, EditText titleEdit) {
		if (loved) {
			Scrobbler scrobbler = activity.playerService.scrobbler;
			String artist = artistEdit.getText().toString().trim();
			String title = titleEdit.getText().toString().trim();
			synchronized (scrobbler.queue) {
				scrobbler.queue.add(new Scrobbler.Command(2, artist, title));
				scrobbler.queue.notifyAll();
			}
		} else {
			Scrobbler scrobbler = activity.playerService.scrobbler;
			String artist = artistEdit.getText().toString().trim();
			String title = titleEdit.getText().toString().trim();
			synchronized (scrobbler.queue) {
				scrobbler.queue.add(new Scrobbler.Command(3, artist, title));
				scrobbler.queue.notifyAll();
			}
		}
	}


	/**
	 * Minutes are not wrapped into hours. For example, 125 gives "2:05", 3725 gives "62:05", and a
	 * negative value gives "0:00".
	 */
	public static void formatTime(SelvaVex activity, TextView view, int seconds) {
		if (seconds < 0) {
			view.setText("0:00");
		} else {
			int ss = seconds % 60;
			int mm = seconds / 60;
			if (ss < 10) {
				view.setText(mm + ":0" + ss);
			} else {
				view.setText(mm + ":" + ss);
			}
		}
	}


	public static void updateItemBackground(SelvaVex activity, Track file, View view) {
		if (file.ready) {
			view.setBackgroundDrawable(activity.selectedBackground);
		} else {
			view.setBackgroundDrawable(activity.normalBackground);
		}
	}


	/**
	 * doInBackground returns either the page URL as a String or a Throwable, and never throws, so
	 * onPostExecute can tell success from failure by type.
	 */
	public static final class LastFmTask extends AsyncTask<Object, Object, Object> {
		public String artist;
		public String track;
		public String album;
		public int searchType;
		public SelvaVex activity;

		public LastFmTask(SelvaVex activity, String artist, String track, String album, int searchType) {
			this.activity = activity;
			this.artist = artist;
			this.track = track;
			this.album = album;
			this.searchType = searchType;
		}

		@Override
		public Object doInBackground(Object... args) {
			try {
				String url;
				String type;
				// searchType chooses the API method, the query parameters and the JSON key under
				// which the result is read.
				if (Ints.matches(searchType, 1)) {
					String encArtist = URLEncoder.encode(artist, "UTF-8");
					url = Scrobbler.apiUrl + "?method=artist.getinfo" + "&artist=" + encArtist;
					type = "artist";
				} else if (Ints.matches(searchType, 2)) {
					String encArtist = URLEncoder.encode(artist, "UTF-8");
					String encTitle = URLEncoder.encode(track, "UTF-8");
					url = Scrobbler.apiUrl + "?method=track.getinfo" + "&artist=" + encArtist + "&track=" + encTitle;
					type = "track";
				} else {
					String encArtist = URLEncoder.encode(artist, "UTF-8");
					String encAlbum = URLEncoder.encode(album, "UTF-8");
					url = Scrobbler.apiUrl + "?method=album.getinfo" + "&artist=" + encArtist + "&album=" + encAlbum;
					type = "album";
				}
				url += "&api_key=" + Scrobbler.API_KEY + "&format=json";
				String data = MediaUtils.httpRequest(url, "GET", null, false);
				if (data != null) {
					JSONObject response = new JSONObject(data);
					// Succeeds only when the object under the type key has a url. Every other
					// response becomes a not-found exception object.
					if (!response.isNull(type)) {
						JSONObject info = response.getJSONObject(type);
						if (!info.isNull("url")) {
							return info.getString("url");
						}
					}
				}
				return new RuntimeException("Last.fm info not found");
			} catch (Throwable t) {
				return t;
			}
		}

		@Override
		public void onPostExecute(Object result) {
			// Null after onDestroy, in which case the result is dropped.
			SelvaVex activity = this.activity;
			if (activity == null) {
				return;
			}
			if (result instanceof Throwable) {
				Toast.makeText(activity, "Cannot show Last.fm info\n" + ((Throwable) result).getMessage(), Toast.LENGTH_SHORT).show();
			} else if (result instanceof String) {
				// Opens the URL in an external browser unless the internal viewer is preferred,
				// and falls back to the internal viewer when no browser can be launched.
				boolean useInternal = activity.preferences.getBoolean("pref_internal_browser", true);
				Uri uri = Uri.parse((String) result);
				if (!useInternal) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(uri);
						this.activity.startActivity(intent);
					} catch (Throwable t) {
						// no external browser, fall back to the internal one
						useInternal = true;
					}
				}
				if (useInternal) {
					Intent intent = new Intent(this.activity, Lyrics.class);
					intent.setData(uri);
					this.activity.startActivity(intent);
				}
			}
			// Clears the progress dialog and the task slot so another lookup can start.
			this.activity.removeDialog(14);
			this.activity.lastFmTask = null;
		}

		@Override
		public void onPreExecute() {
			// The progress dialog appears only if the lookup is still running after one second, so
			// quick answers never show it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					SelvaVex activity = LastFmTask.this.activity;
					if (activity != null && activity.lastFmTask != null) {
						activity.showDialog(14);
					}
				}
			}, 1000);
		}
	}


	/**
	 * Rows are drawn from items. The row at currentIndex is highlighted in yellow, and every
	 * change to items should go through insertItem or removeItem so totalDuration stays correct.
	 */
	public final class PlaylistAdapter extends BaseAdapter {
		public int currentIndex;
		public ArrayList<Track> items;

		public PlaylistAdapter() {
			items = new ArrayList<Track>();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Track getItem(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			// When filling a recycled row throws, the row is dropped and a freshly inflated one is
			// tried once.
			for (int i = 0; i < 2; i++) {
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.playlist_row, null);
				}
				try {
					TextView textView = view.findViewById(R.id.playlist_row_text);
					textView.setSingleLine(!multilineEnabled);
					TextView timeView = view.findViewById(R.id.playlist_row_time);
					Track file = getItem(index);
					String name = file.getDisplayName(SelvaVex.this, preferences);
					view.setContentDescription(name);
					textView.setText(name);
					timeView.setText(file.formatDuration());
					if (index == currentIndex) {
						textView.setTextColor(Color.YELLOW);
						timeView.setTextColor(Color.YELLOW);
					} else {
						textView.setTextColor(Color.WHITE);
						timeView.setTextColor(Color.WHITE);
					}
					updateItemBackground(SelvaVex.this, file, view);
					break;
				} catch (Throwable t) {
					view = null;
				}
			}
			return view;
		}

		/**
		 * Keeps totalDuration in step with the row list. Tracks of unknown length add nothing.
		 */
		public final void insertItem(Track item, int index) {
			items.add(index, item);
			if (item.getSeconds() > 0) {
				totalDuration += item.getSeconds();
			}
		}

		public final void removeItem(int index) {
			Track file = items.remove(index);
			if (file.getSeconds() > 0) {
				totalDuration -= file.getSeconds();
			}
		}

		/**
		 * Each refresh also updates the format line for the current track, minus any "Audio: "
		 * prefix, and the total playlist time.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			String formatInfo;
			if (currentIndex < getCount()) {
				formatInfo = getItem(currentIndex).fileTags.getFormatInfo();
			} else {
				formatInfo = null;
			}
			if (formatInfo == null) {
				formatInfo = "";
			} else if (formatInfo.startsWith("Audio: ")) {
				formatInfo = formatInfo.substring("Audio: ".length());
			}
			currentTrackDescription.setText(formatInfo);
			formatTime(SelvaVex.this, playingTime, totalDuration);
		}
	}


	public static final class SelectionInfoItem {
		public String title;
		public String text;

		public SelectionInfoItem(String title, String text) {
			this.title = title;
			this.text = text;
		}
	}


	/**
	 * Rows show each selected track's path as the heading and its collected details underneath.
	 */
	public final class SelectionInfoAdapter extends ArrayAdapter<SelectionInfoItem> {
		public SelectionInfoAdapter(SelvaVex activity) {
			super(activity, R.layout.selection_info_row);
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			// Uses the same two-attempt pattern as the playlist rows, falling back to a newly
			// inflated view.
			for (int i = 0; i < 2; i++) {
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.selection_info_row, null);
				}
				try {
					TextView title = view.findViewById(R.id.selection_info_row_title);
					TextView text = view.findViewById(R.id.selection_info_row_text);
					SelectionInfoItem item = getItem(index);
					title.setText(item.title);
					text.setText(item.text);
					text.setTextColor(Color.WHITE);
					break;
				} catch (Throwable t) {
					view = null;
				}
			}
			return view;
		}
	}
}
