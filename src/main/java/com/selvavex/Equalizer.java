/*
 * An activity that builds an equalizer screen: ten band seek bars plus preamp and postamp bars,
 * with gains loaded from the default shared preferences. Bar moves are handed to PreferenceWriter,
 * a background thread that batches the latest value for each key and commits about once per
 * second. onDestroy flushes its remaining values and stops it. Numbered dialogs save and load
 * named presets in the bookmark database's equalizer table, or edit one band's frequency, width
 * and gain. Every gain bar maps gain g to progress g*100 + 2000 on a 0..4000 scale, which spans
 * -20 to +20 dB in 0.01 dB steps.
 */
package com.selvavex;

import app.player.AudioSettings;
import app.player.BookmarkDatabase;
import app.player.DialogBuilder;
import app.player.DialogContent;
import app.player.EntryTable;
import app.player.EqualizerBand;
import app.player.ErrorLog;
import app.player.LoadSaveDialog;
import app.player.MediaUtils;
import app.player.NameListener;
import app.player.PlaylistReaderBase;
import app.player.SaveDialog;
import app.player.ThemedActivity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity for customizing equalizer settings.
 */
public class Equalizer extends ThemedActivity {
	/**
	 * Counts down from the largest int in nextViewId, so generated view ids start at the top of
	 * the int range.
	 */
	public int idCounter = Integer.MAX_VALUE;
	public SharedPreferences preferences;
	public DecimalFormat frequencyFormat;
	public PreferenceWriter writer;
	/**
	 * These ids of generated views are later used to find the bars and labels again with
	 * findViewById.
	 */
	public int[] seekBarIds = new int[10], labelIds = new int[10];
	public int preampId, postampId;
	public EqualizerView equalizerView;

	public Equalizer() {
		frequencyFormat = new DecimalFormat();
		frequencyFormat.setMaximumFractionDigits(2);
	}

	/**
	 * Frequencies below 1000 are shown in Hz. Higher ones are shown in kHz with at most two
	 * fraction digits in the default locale's format, so 500 gives "500 Hz" and 12500 gives "12.5
	 * kHz".
	 */
	public final String formatFrequency(int frequency) {
		if (frequency < 1000)
			return frequency + " Hz";
		else
			return frequencyFormat.format(frequency / 1000.0) + " kHz";
	}

	/**
	 * Returns null when no player service instance exists. Every caller checks for that before
	 * touching the database.
	 */
	public static BookmarkDatabase getBookmarkDatabase() {
		PlayerService service = PlayerService.getInstance();
		return (service == null) ? null : service.bookmarkDb; 
	}

	/**
	 * Returns an empty array without a database. Otherwise the equalizer preset names are read
	 * while holding the database lock.
	 */
	public static String[] getPresetNames() {
		BookmarkDatabase db = getBookmarkDatabase();
		if (db == null)
			return new String[0];

		ArrayList<String> names;
		synchronized (db.lock) {
			names = db.getNames("equalizer");
		}
		return names.toArray(new String[0]);
	}

	/**
	 * Decrements the counter until it reaches an id that findViewById does not find in the
	 * activity. Because the counter only decreases, the ids handed out never repeat within one
	 * instance.
	 */
	public final int nextViewId() {
		do {
			--idCounter;
		} while (findViewById(idCounter) != null);

		return idCounter;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		writer = new PreferenceWriter();
		// The writer thread runs until onDestroy sets its pending map to null.
		new Thread(writer).start();

		ViewGroup parent = findViewById(android.R.id.content);
		ViewGroup root = (ViewGroup)getLayoutInflater().inflate(R.layout.equalizer, parent, false);
		EqualizerView eqView = root.findViewById(R.id.eq_view);
		equalizerView = eqView;

		for (int i = 0; i < 10; ++i) {
			SeekBar seekBar = (SeekBar)getLayoutInflater().inflate(R.layout.equalizer_seek, eqView, false);
			seekBarIds[i] = nextViewId();
			seekBar.setId(seekBarIds[i]);
			seekBar.setMax(4000);
			String gainKey = AudioSettings.gainKey(i);
			float gain = preferences.getFloat(gainKey, AudioSettings.getFloat(gainKey));
			// The bar is positioned before its listener is attached, so this initial position does
			// not queue a write.
			setSeekBarGain(seekBar, gain);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Maps progress back to gain, so 2500 becomes 5.0. fromUser is ignored, which
					// means positions set in code later, as when a preset loads, are queued too.
					writer.queueValue(gainKey, (progress - 2000) / 100.0f);
				}
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			String frequencyKey = AudioSettings.frequencyKey(i);
			int frequency = preferences.getInt(frequencyKey, AudioSettings.getInt(frequencyKey));
			TextView label = new TextView(this);
			labelIds[i] = nextViewId();
			label.setId(labelIds[i]);
			label.setText(formatFrequency(frequency));

			ImageButton settingsButton = new ImageButton(this);
			if (preferences.getBoolean("pref_theme_holo", true)) {
				settingsButton.setImageResource(R.drawable.ftkmix_holo);
				settingsButton.setBackgroundResource(R.drawable.button_holo);
			}
			else {
				settingsButton.setImageResource(R.drawable.equalizer_settings);
				settingsButton.setBackgroundColor(Color.TRANSPARENT);
			}

			// The id is 100 plus the band index. onCreateDialog's branch for ids of 100 and above
			// recovers the index by subtracting 100.
			final int thisDialogId = 100 + i;
			settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					showDialog(thisDialogId);
				}
			});

			// Bands are added in index order, so equalizerView.bands.get(i) matches seekBarIds[i]
			// when a preset is loaded.
			eqView.bands.add(new EqualizerView.EqualizerBand(seekBar, label, settingsButton));
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			eqView.addView(seekBar);
			eqView.addView(label, params);
			eqView.addView(settingsButton, params);
		}

		SeekBar preampBar = (SeekBar)getLayoutInflater().inflate(R.layout.equalizer_seek, eqView, false);
		preampId = nextViewId();
		preampBar.setId(preampId);
		preampBar.setMax(4000);
		setSeekBarGain(preampBar, preferences.getFloat("pref_preamp_gain", 0.0f));
		preampBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				writer.queueValue("pref_preamp_gain", (progress - 2000) / 100.0f);
			}
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		TextView preampLabel = new TextView(this);
		preampLabel.setText("PreAmp");

		SeekBar postampBar = (SeekBar)getLayoutInflater().inflate(R.layout.equalizer_seek, eqView, false);
		postampId = nextViewId();
		postampBar.setId(postampId);
		postampBar.setMax(4000);
		setSeekBarGain(postampBar, preferences.getFloat("pref_postamp_gain", 0.0f));
		postampBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				writer.queueValue("pref_postamp_gain", (progress - 2000) / 100.0f);
			}
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		TextView postampLabel = new TextView(this);
		postampLabel.setText("PostAmp");

		TextView plus20dbLabel = new TextView(this),
			plus20dbLabel2 = new TextView(this),
			minus20dbLabel = new TextView(this),
			minus20dbLabel2 = new TextView(this);
		plus20dbLabel.setText("+20 dB");
		plus20dbLabel2.setText("+20 dB");
		minus20dbLabel.setText("-20 dB");
		minus20dbLabel2.setText("-20 dB");

		// The preamp bar, postamp bar and scale labels are handed to the view together rather than
		// added as children here.
		eqView.setViews(preampBar, preampLabel, postampBar, postampLabel, plus20dbLabel, plus20dbLabel2,
			minus20dbLabel, minus20dbLabel2);

		ToggleButton toggle = root.findViewById(R.id.eq_toggle);
		// The switch defaults to on. toggle writes its state back.
		toggle.setChecked(preferences.getBoolean("pref_equalizer_on", true));

		setContentView(root);
	}

	@Override
	public final Dialog onCreateDialog(int id) {
		// Id 1 is the save dialog, id 2 the load dialog, and ids of 100 and above edit one band.
		// Any other id returns null.
		if (id == 1) {
			return new SaveDialog(this, getPresetNames(), new NameListener() {
				@Override
				public final void onNameSelected(SaveDialog dialog, String selectedName) {
					BookmarkDatabase db = getBookmarkDatabase();
					if (db == null)
						return;

					// The preset is built from the committed preferences, not from the bar
					// positions.
					EntryTable table = new EntryTable();
					for (int i = 0; i < 10; ++i) {
						String gainKey = AudioSettings.gainKey(i), frequencyKey = AudioSettings.frequencyKey(i), widthKey = AudioSettings.widthKey(i);
						float gain = preferences.getFloat(gainKey, AudioSettings.getFloat(gainKey));
						int frequency = preferences.getInt(frequencyKey, AudioSettings.getInt(frequencyKey)),
							width = preferences.getInt(widthKey, AudioSettings.getInt(widthKey));
						table.bands[i] = new EqualizerBand(frequency, width, gain, false);
					}

					table.preamp = preferences.getFloat("pref_preamp_gain", 0.0f);
					table.postamp = preferences.getFloat("pref_postamp_gain", 0.0f);

					synchronized (db.lock) {
						try {
							SQLiteDatabase sqlite = db.getWritableDatabase();
							try {
								// Deleting and inserting under one name in a single transaction
								// makes saving over an existing preset replace it. If the insert
								// throws, the transaction ends without being marked successful, so
								// the delete is rolled back as well.
								sqlite.beginTransaction();
								try {
									sqlite.delete("equalizer", "`name` = ?",
										new String[] { selectedName });
									BookmarkDatabase.insertPreset(sqlite, selectedName, table);
									sqlite.setTransactionSuccessful();
								} finally {
									sqlite.endTransaction();
								}
							} finally {
								sqlite.close();
							}
						} catch (Throwable t) {
							db.reportError(t);
						}
					}
				}
			}, new NameListener() {
				@Override
				public final void onNameSelected(SaveDialog dialog, String selectedName) {
					BookmarkDatabase db = getBookmarkDatabase();
					if (db == null)
						return;

					synchronized (db.lock) {
						db.deleteByName("equalizer", selectedName);
					}
				}
			}, false, this, id).createDialog();
		}
		else if (id == 2) {
			String[] presets = getPresetNames();
			// With no presets, a single placeholder item is shown. It is made unclickable further
			// down.
			String[] items = (presets.length > 0) ? presets : new String[] { "No presets saved" };
			LoadSaveDialog dialog = new LoadSaveDialog(this, items, new PlaylistReaderBase() {
				@Override
				public final boolean accepts(LoadSaveDialog dialog, String selectedName) {
					BookmarkDatabase db = getBookmarkDatabase();
					if (db == null)
						return true;

					EntryTable table;
					synchronized (db.lock) {
						table = null;
						try {
							SQLiteDatabase sqlite = null;
							try {
								sqlite = db.getReadableDatabase();
								// Column 1 holds the preamp and column 2 the postamp. After that
								// each band takes three columns (gain, frequency, width) starting
								// at column 3, so band 9 reads columns 30 to 32.
								Cursor cursor = sqlite.query("equalizer", null, "`name`= ?",
									new String[] { selectedName }, null, null, null);
								try {
									if (cursor.moveToFirst()) {
										table = new EntryTable();
										table.preamp = cursor.getFloat(1);
										table.postamp = cursor.getFloat(2);
										for (int i = 0, column = 3; i < 10; ++i, column += 3) {
											float gain = cursor.getFloat(column);
											int frequency = cursor.getInt(column + 1),
												width = cursor.getInt(column + 2);
											table.bands[i] = new EqualizerBand(frequency, width, gain, false);
										}
									}
								} finally {
									cursor.close();
								}
							} finally {
								if (sqlite != null)
									sqlite.close();
							}
						} catch (Throwable t) {
							db.reportError(t);
							table = null;
						}
					}

					// If no row was found or reading failed, the preferences and the bars are left
					// as they were.
					if (table == null) {
						return true;
					}

					// Each band's values go into one editor, and its bar and frequency label are
					// updated in the same pass.
					SharedPreferences.Editor editor = preferences.edit();
					for (int i = 0; i < 10; ++i) {
						String gainKey = AudioSettings.gainKey(i), frequencyKey = AudioSettings.frequencyKey(i), widthKey = AudioSettings.widthKey(i);
						EqualizerBand band = table.bands[i];
						float gain = band.gain;
						int frequency = band.frequency, width = band.width;
						editor.putFloat(gainKey, gain);
						editor.putInt(frequencyKey, frequency);
						editor.putInt(widthKey, width);

						SeekBar seekBar = findViewById(seekBarIds[i]);
						setSeekBarGain(seekBar, gain);
						equalizerView.bands.get(i).label.setText(formatFrequency(frequency));
					}

					float left = table.preamp, right = table.postamp;
					editor.putFloat("pref_preamp_gain", left);
					editor.putFloat("pref_postamp_gain", right);

					SeekBar seekBar = findViewById(preampId);
					setSeekBarGain(seekBar, left);
					seekBar = findViewById(postampId);
					setSeekBarGain(seekBar, right);

					// All preset values are committed together in a single synchronous write.
					editor.commit();
					return true;
				}
			}, new PlaylistReaderBase() {
				@Override
				public final boolean accepts(LoadSaveDialog dialog, String selectedString) {
					BookmarkDatabase db = getBookmarkDatabase();
					if (db == null)
						return true;

					synchronized (db.lock) {
						db.deleteByName("equalizer", selectedString);
					}
					return true;
				}
			}, presets.length > 0, this, id);
			// Clicking items is allowed only when real presets exist, not for the placeholder.
			dialog.itemsClickable = presets.length > 0;
			return dialog.create();
		}
		else if (id >= 100) {
			final int thisIndex = id - 100;
			return new DialogBuilder(new DialogContent(0) {
				private String gainKey, frequencyKey, widthKey;
				private SeekBar seekBar;
				private EditText frequencyEdit;
				private EditText widthEdit;
				private EditText gainEdit;
				private TextView label;

				@Override
				public final void bindView(View view) {
					// The bar and label are found through the ids stored in onCreate, while the
					// edit fields come from the dialog's own view.
					this.seekBar = findViewById(seekBarIds[thisIndex]);
					this.label = findViewById(labelIds[thisIndex]);
					this.frequencyEdit = view.findViewById(R.id.equalizer_settings_freq);
					this.widthEdit = view.findViewById(R.id.equalizer_settings_width);
					this.gainEdit = view.findViewById(R.id.equalizer_settings_gain);

					this.gainKey = AudioSettings.gainKey(thisIndex);
					frequencyKey = AudioSettings.frequencyKey(thisIndex);
					widthKey = AudioSettings.widthKey(thisIndex);
					int frequency = preferences.getInt(frequencyKey, AudioSettings.getInt(frequencyKey)),
						width = preferences.getInt(widthKey, AudioSettings.getInt(widthKey));
					float gain = preferences.getFloat(gainKey, AudioSettings.getFloat(gainKey));

					frequencyEdit.setText(Integer.toString(frequency));
					widthEdit.setText(Integer.toString(width));
					gainEdit.setText(Float.toString(gain));
				}

				@Override
				public final boolean onPositive() {
					int frequency, width;
					float gain;
					try {
						// Fields are trimmed before parsing. Any parse failure shows a message and
						// returns false without changing anything.
						frequency = Integer.parseInt(frequencyEdit.getText().toString().trim());
						width = Integer.parseInt(widthEdit.getText().toString().trim());
						gain = Float.parseFloat(gainEdit.getText().toString().trim());
					}
					catch (Throwable t) {
						MediaUtils.showMessage(Equalizer.this, "Invalid number");
						return false;
					}

					if (this.label != null) {
						this.label.setText(formatFrequency(frequency));
					}
					// The bar position is clamped to -20..+20 dB, while the gain committed below
					// is the parsed value, also queued in place of the one the bar's listener queued.
					setSeekBarGain(this.seekBar, gain);
					writer.queueValue(gainKey, gain);

					// Frequency and width are committed here directly. Only the gain also goes
					// through the writer.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt(frequencyKey, frequency);
					editor.putInt(widthKey, width);
					editor.putFloat(gainKey, gain);
					editor.commit();
					return true;
				}
			}, R.layout.equalizer_band_settings, null, this, id).build();
		}

		return null;
	}

	@Override
	public final void onDestroy() {
		// Setting pending to null is the stop signal. queueValue then ignores values and the writer
		// thread returns; values queued but not yet committed are committed here first.
		if (writer != null) {
			synchronized (writer.lock) {
				SharedPreferences.Editor editor = preferences.edit();
				for (Map.Entry<String, Float> e : writer.pending.entrySet())
					editor.putFloat(e.getKey(), e.getValue().floatValue());
				editor.commit();
				writer.pending = null;
				writer.lock.notifyAll();
			}
		}

		super.onDestroy();
	}

	/**
	 * Casts the clicked view to a ToggleButton and commits its checked state as the equalizer
	 * on/off preference.
	 */
	public void toggle(View v) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("pref_equalizer_on", ((ToggleButton)v).isChecked());
		editor.commit();
	}

	/**
	 * Collects float preference values queued from the UI thread and commits them in batches on
	 * its own thread. Both pending and lock are shared with onDestroy.
	 */
	public final class PreferenceWriter implements Runnable {
		/**
		 * Maps preference keys to their latest value, so repeated moves of one bar collapse into a
		 * single write. A null value means the writer has stopped.
		 */
		public HashMap<String, Float> pending;
		public Object lock;

		{
			pending = new HashMap<String, Float>();
			lock = new Object();
		}

		/**
		 * Once the map is null, values are silently dropped. Otherwise the value is stored and the
		 * waiting writer is woken.
		 */
		public final void queueValue(String key, float value) {
			synchronized (lock) {
				if (pending != null) {
					pending.put(key, value);
					lock.notifyAll();
				}
			}
		}

		@Override
		public final void run() {
			// Errors are logged and the writer loop starts over
			for (;;) {
				try {
					for (;;) {
						SharedPreferences.Editor editor = null;
						synchronized (lock) {
							if (pending == null)
								return;
							// The pending values are copied into an editor and cleared while the
							// lock is held. The commit then happens outside the lock, so
							// queueValue is not blocked by the write.
							if (pending.size() > 0) {
								editor = preferences.edit();
								for (Map.Entry<String, Float> e : pending.entrySet())
									editor.putFloat(e.getKey(), e.getValue().floatValue());
								pending.clear();
							}
						}

						if (editor != null)
							editor.commit();

						long startTime = System.currentTimeMillis();
						synchronized (lock) {
							if (pending == null)
								return;
							// Waits with no timeout, and only when nothing is pending. It wakes
							// when queueValue or onDestroy calls notifyAll.
							if (pending.size() == 0)
								lock.wait();
						}

						long elapsed = System.currentTimeMillis() - startTime;
						// The sleep tops up the time since the wait began to one second. A wait
						// that ends after 300 ms is followed by 700 ms of sleep; a wait over a
						// second is followed by none. While values keep arriving, commits
						// therefore happen at most about once per second.
						long toWait = 1000 - elapsed;
						if (toWait > 0) {
							Thread.sleep(toWait);
						}
					}
				} catch (Throwable t) {
					// Any throwable, including an interrupt during wait or sleep, is logged, and
					// the outer loop starts the writer loop over.
					ErrorLog.log(t);
				}
			}
		}
	}

	/**
	 * A null bar is ignored.
	 */
	public static void setSeekBarGain(SeekBar seekBar, float gain) {
		if (seekBar == null)
			return;

		// Converts gain to progress and clamps it to 0..4000. For example, 3.5 gives 2350, and 25
		// gives 4500, which is clamped to 4000. The int cast truncates toward zero, so -0.005
		// gives 1999.
		int progress = (int)((gain * 100) + 2000);
		if (progress < 0) {
			progress = 0;
		}
		else if (progress > 4000) {
			progress = 4000;
		}
		seekBar.setProgress(progress);
	}

	/**
	 * Opens dialog 2, the preset loader.
	 */
	public void loadPreset(View unused) {
		showDialog(2);
	}

	/**
	 * Opens dialog 1, the preset saver.
	 */
	public void savePreset(View unused) {
		showDialog(1);
	}
}
