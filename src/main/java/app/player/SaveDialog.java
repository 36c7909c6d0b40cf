/*
 * Builds a save dialog with a name field and a list of existing names. Tapping a name copies it
 * into the field, and its delete button asks for confirmation before deleting. In bookmark mode, a
 * radio group's choice is saved in shared preferences. createDialog must run first, because it
 * sets nameEdit, radioGroup and adapter, which trySave, getView and refreshPositions use. trySave
 * rejects an empty name, stores the bookmark type, and hands the name to saveListener.
 */
package app.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selvavex.R;

import java.util.HashMap;

public final class SaveDialog {
	public int layoutId;
	public EditText nameEdit;
	public NameListener saveListener;
	public NameListener deleteListener;
	public String initialName;
	public Drawable selectedBackground;
	public ColorDrawable normalBackground;
	public Context context;
	/**
	 * Initial names; createDialog copies them into the adapter, and deletions then change only the
	 * adapter.
	 */
	public String[] names;
	public SharedPreferences prefs;
	public RadioGroup radioGroup;
	public int selectedId;
	public boolean bookmark;
	public SavedNameAdapter adapter;
	public Activity activity;
	public int dialogId;
	/**
	 * Maps each listed name to its adapter index; for a duplicate name, the last index wins.
	 */
	public HashMap<String, Integer> positions = new HashMap<String, Integer>();

	public SaveDialog(Context context, String[] names,
			NameListener saveListener, NameListener deleteListener, boolean bookmark, Activity activity, int dialogId) {
		this.context = context;
		this.names = names;
		this.saveListener = saveListener;
		this.deleteListener = deleteListener;
		this.bookmark = bookmark;
		this.layoutId = bookmark ? R.layout.save_bookmark_dialog
				: R.layout.save_dialog;
		this.activity = activity;
		this.dialogId = dialogId;
		selectedBackground = MediaUtils.getSelectionDrawable(context);
		// Rows that are not selected get a fully transparent background.
		normalBackground = new ColorDrawable(0);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** returns true if dialog should closed */
	public static boolean trySave(SaveDialog sd) {
		// Returning false here keeps the dialog open so the user can type a name.
		String name = sd.nameEdit.getText().toString();
		if (name.length() == 0) {
			MediaUtils.showMessage(sd.context,
					"Name cannot be empty");
			return false;
		} else {
			if (sd.bookmark) {
				// If no known radio button is checked, no type is written, and commit stores
				// nothing new.
				sd.selectedId = sd.radioGroup.getCheckedRadioButtonId();
				SharedPreferences.Editor editor = sd.prefs.edit();
				if (sd.selectedId == R.id.radio_current) {
					editor.putString("pref_bookmark_type",
							"pref_bookmark_current");
				} else if (sd.selectedId == R.id.radio_all) {
					editor.putString("pref_bookmark_type",
							"pref_bookmark_all");
				} else if (sd.selectedId == R.id.radio_selection) {
					editor.putString("pref_bookmark_type",
							"pref_bookmark_selection");
				}
				editor.commit();
			}
			// The listener runs after the preference commit, so it sees the new bookmark type.
			sd.saveListener.onNameSelected(sd, name);
			return true;
		}
	}

	/**
	 * Adapter over the saved names; listView maps a clicked delete button back to its row.
	 */
	public final class SavedNameAdapter extends ArrayAdapter<String> {
		public ListView listView;

		public SavedNameAdapter(Context context, ListView listView) {
			super(context, R.layout.load_save_row);
			this.listView = listView;
		}

		/**
		 * Fills a row with a saved name; if that fails, retries once with a
		 * freshly inflated row.
		 */
		@Override
		public final View getView(final int position, final View convertView,
				final ViewGroup parent) {
			View view = convertView;
			// After a first failure, the second pass inflates a new row; if that also fails, null
			// is returned.
			for (int attempt = 0; attempt < 2; attempt++) {
				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.load_save_row, null);
				}
				try {
					TextView textView = (TextView) view
							.findViewById(R.id.load_save_text);
	
					// Listeners are attached only to rows created here; a recycled row keeps the
					// ones attached when it was created.
					if (convertView == null) {
	
						textView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								TextView tv = (TextView) v;
								nameEdit.setText(tv.getText());
							}
						});
	
						view.findViewById(R.id.load_save_delete_button)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// A row that is no longer attached to the list reports
										// INVALID_POSITION and is ignored.
										int p = listView.getPositionForView(v);
	
										if (p != ListView.INVALID_POSITION) {
											// The name is read from the row at click time, so a
											// recycled row deletes the name it currently shows.
											final String name = textView
													.getText().toString();
											AlertDialog.Builder builder = new AlertDialog.Builder(
													context);
											builder.setTitle("Delete " + name + " ?");
	
											builder.setPositiveButton(
													android.R.string.ok,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															deleteListener
																	.onNameSelected(
																			SaveDialog.this,
																			name);
															// The name is removed from the adapter, and the
															// position index is rebuilt to match.
															SavedNameAdapter.this.remove(name);
															refreshPositions();
														}
													});
	
											builder.setNegativeButton(
													android.R.string.cancel,
													new NoOpClickListener());
											builder.show();
										}
									}
								});
					}
					String name = getItem(position);
					textView.setText(name);
					// Set background highlight for currently selected name
					if (name.equals(nameEdit.getText().toString()))
						view.setBackgroundDrawable(selectedBackground);
					else
						view.setBackgroundDrawable(normalBackground);
					break;
				} catch (Throwable thr) {
					view = null;
				}
			}
			return view;
		}
	}

	public final AlertDialog createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = factory.inflate(layoutId, null);

		// Pre-checks the radio button saved last time, using the current-item type when nothing is
		// stored.
		if (bookmark) {
			String checkedType = prefs.getString(
					"pref_bookmark_type",
					"pref_bookmark_current");
			radioGroup = (RadioGroup) dialogView
					.findViewById(R.id.save_dialog_group);
			if ("pref_bookmark_current"
					.equals(checkedType)) {
				radioGroup.check(R.id.radio_current);
			} else if ("pref_bookmark_all".equals(checkedType)) {
				radioGroup.check(R.id.radio_all);
			} else if ("pref_bookmark_selection"
					.equals(checkedType)) {
				radioGroup.check(R.id.radio_selection);
			}
		}
		nameEdit = dialogView.findViewById(R.id.save_dialog_edit);

		// Selecting the whole initial name lets the first keystroke replace it.
		if (initialName != null) {
			nameEdit.setText(initialName);
			nameEdit.selectAll();
		}

		ListView listView = dialogView.findViewById(R.id.save_dialog_list);
		// The rows' children can take focus, but the list cannot, so the text and delete-button
		// clicks reach the rows.
		listView.setItemsCanFocus(true);
		listView.setFocusable(false);
		listView.setFocusableInTouchMode(false);
		listView.setClickable(false);

		adapter = new SavedNameAdapter(context, listView);
		for (String name : names)
			adapter.add(name);
		refreshPositions();

		nameEdit.addTextChangedListener(new SearchTextWatcher(this, listView));

		listView.setAdapter(adapter);

		builder.setTitle("Save");
		builder.setView(dialogView);

		builder.setPositiveButton("Save", new DialogOkListener(this));
		builder.setNegativeButton(android.R.string.cancel,
				new DialogDismisser(this));

		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new SaveDialogShowListener(this, dialog));
		dialog.setOnCancelListener(new DialogCancelListener(this));
		return dialog;
	}

	/**
	 * Names ["a", "b"] give {a=0, b=1}; call this after every adapter change.
	 */
	public final void refreshPositions() {
		positions.clear();
		int size = adapter.getCount();
		for (int i = 0; i < size; i++) {
			positions.put(adapter.getItem(i), i);
		}
	}
}
