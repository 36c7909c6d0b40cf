/*
 * Builds one AlertDialog from a list of names and two PlaylistReaderBase callbacks. create stacks,
 * in a vertical layout, the optional extra view, the radio group and the list, whose ItemAdapter
 * wires each row's text and delete button. A row click goes to select, which stores the row and
 * the radio choice in selectedIndex and replaceChecked before calling onSelect.accepts, so the
 * callback reads them from this object. Every close path calls activity.removeDialog(dialogId), so
 * a managed dialog is rebuilt with current names the next time it is shown.
 */
package app.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selvavex.R;

/**
 * List dialog: a click on a name hands it to onSelect, whose accepts closes the dialog by returning
 * true. Rows of a deletable list have a delete button that asks first and then hands the name to
 * onDelete. Optional parts above the list: the layout layoutRes (bound by onSelect.attachView) and
 * an append/replace choice, remembered under replacePrefKey when one is given.
 */
public final class LoadSaveDialog {
	public Context context;
	/**
	 * Copied into the adapter by create; deleting a row changes the adapter, not this array.
	 */
	public String[] items;
	/**
	 * Besides accepts, it binds the layoutRes view through attachView and answers long presses.
	 */
	public PlaylistReaderBase onSelect;
	/**
	 * Its accepts returns true when the name was deleted; only then does the row go.
	 */
	public PlaylistReaderBase onDelete;
	public boolean replaceOption;
	public boolean deletable;
	/**
	 * Null means the choice is neither read nor saved, and the group starts on Append.
	 */
	public String replacePrefKey;
	public String title;
	public Activity activity;
	/**
	 * The id the activity manages this dialog under; removeDialog uses it on every close.
	 */
	public int dialogId;
	public SharedPreferences prefs;
	/** Layout shown above the list, 0 for none. */
	public int layoutRes = 0;
	/** False when the list only holds a placeholder such as "No presets saved". */
	public boolean itemsClickable = true;
	/** The first row is a fixed entry that cannot be deleted. */
	public boolean firstRowIsHeader = false;
	/** The browser that owns a sources dialog; the buttons of its layout call this activity. */
	public DirListBase owner;
	/** Row of the last clicked name, for accepts. */
	public int selectedIndex = -1;
	/** Whether "Replace" was checked at the last click, for accepts. */
	public boolean replaceChecked = false;
	public RadioGroup replaceGroup;
	public ItemAdapter adapter;
	/**
	 * Set by create; select dismisses it, so create must run before any click.
	 */
	public AlertDialog dialog;

	public LoadSaveDialog(Context context, String[] items, PlaylistReaderBase onSelect, PlaylistReaderBase onDelete,
			boolean replaceOption, boolean deletable, String replacePrefKey, String title, Activity activity, int dialogId) {
		this.context = context;
		this.items = items;
		this.onSelect = onSelect;
		this.onDelete = onDelete;
		this.replaceOption = replaceOption;
		this.deletable = deletable;
		this.replacePrefKey = replacePrefKey;
		this.title = title;
		this.activity = activity;
		this.dialogId = dialogId;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * A load dialog for presets: no append/replace choice.
	 */
	public LoadSaveDialog(Context context, String[] items, PlaylistReaderBase onSelect, PlaylistReaderBase onDelete,
			boolean deletable, Activity activity, int dialogId) {
		this(context, items, onSelect, onDelete, false, deletable, null, "Load", activity, dialogId);
	}

	/**
	 * Records the clicked row and the append/replace choice, then closes the dialog if onSelect
	 * accepts the name.
	 */
	public final void select(int position, String name) {
		selectedIndex = position;
		if (replaceGroup != null) {
			// Any other id, including -1 when nothing is checked, counts as append.
			replaceChecked = replaceGroup.getCheckedRadioButtonId() == R.id.radio_replace;
			if (replacePrefKey != null) {
				// commit writes synchronously, so the choice is saved before the callback runs.
				prefs.edit().putBoolean(replacePrefKey, replaceChecked).commit();
			}
		}
		// accepts gets this dialog so it can read the selectedIndex and replaceChecked set just
		// above.
		if (onSelect.accepts(this, name)) {
			activity.removeDialog(dialogId);
			dialog.dismiss();
		}
	}

	/**
	 * Rows are looked up from their views when clicked, so a recycled row acts on the name it
	 * shows.
	 */
	public final class ItemAdapter extends ArrayAdapter<String> {
		public ListView listView;

		public ItemAdapter(Context context, ListView listView) {
			super(context, R.layout.load_save_row);
			this.listView = listView;
		}

		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			View view = convertView;
			// Listeners are attached only when a row is inflated; a recycled row keeps them and
			// finds its position at click time.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.load_save_row, null);
				final TextView textView = view.findViewById(R.id.load_save_text);
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int p = listView.getPositionForView(v);
						// With itemsClickable false, a placeholder row ignores clicks.
						if (itemsClickable && p != ListView.INVALID_POSITION) {
							select(p, getItem(p));
						}
					}
				});
				// A long press offers the callback's extra actions for that name.
				textView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						int p = listView.getPositionForView(v);
						if (!itemsClickable || p == ListView.INVALID_POSITION) {
							return false;
						}
						// The answer is the handled flag: false leaves the long press unconsumed.
						return onSelect.supportsExtension(getItem(p));
					}
				});
				view.findViewById(R.id.load_save_delete_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int p = listView.getPositionForView(v);
						if (p != ListView.INVALID_POSITION) {
							// The name is captured now, so the confirmation deletes this name even
							// if rows move in the meantime.
							final String name = getItem(p);
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("Delete " + name + " ?");
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int which) {
									if (onDelete.accepts(LoadSaveDialog.this, name)) {
										// ArrayAdapter.remove drops the first equal string and
										// refreshes the list.
										ItemAdapter.this.remove(name);
									}
								}
							});
							builder.setNegativeButton(android.R.string.cancel, new NoOpClickListener());
							builder.show();
						}
					}
				});
			}
			((TextView) view.findViewById(R.id.load_save_text)).setText(getItem(position));
			// Text and button are set on every call, since a recycled row may have shown another
			// name; with firstRowIsHeader and deletable, row 0 shows no delete button while rows 1
			// onward do.
			boolean canDelete = deletable && !(firstRowIsHeader && position == 0);
			view.findViewById(R.id.load_save_delete_button).setVisibility(canDelete ? View.VISIBLE : View.GONE);
			return view;
		}
	}

	public final AlertDialog create() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout dialogView = new LinearLayout(context);
		dialogView.setOrientation(LinearLayout.VERTICAL);

		if (layoutRes != 0) {
			// Inflated against dialogView for its layout parameters but not attached, then added
			// explicitly.
			View extra = factory.inflate(layoutRes, dialogView, false);
			dialogView.addView(extra);
			onSelect.attachView(extra);
		}

		if (replaceOption) {
			replaceGroup = new RadioGroup(context);
			replaceGroup.setId(R.id.append_replace_group);
			replaceGroup.setOrientation(LinearLayout.HORIZONTAL);
			RadioButton append = new RadioButton(context);
			append.setId(R.id.radio_append);
			append.setText("Append");
			replaceGroup.addView(append);
			RadioButton replace = new RadioButton(context);
			replace.setId(R.id.radio_replace);
			replace.setText("Replace");
			replaceGroup.addView(replace);
			// Append unless replace was chosen last time.
			boolean replaceList = replacePrefKey != null && prefs.getBoolean(replacePrefKey, false);
			replaceGroup.check(replaceList ? R.id.radio_replace : R.id.radio_append);
			dialogView.addView(replaceGroup);
		}

		ListView listView = new ListView(context);
		// The text and delete button of each row take the touches instead of the list.
		listView.setItemsCanFocus(true);
		listView.setFocusable(false);
		listView.setFocusableInTouchMode(false);
		adapter = new ItemAdapter(context, listView);
		// Rows keep the order of items.
		for (String item : items)
			adapter.add(item);
		listView.setAdapter(adapter);
		dialogView.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		builder.setTitle(title);
		builder.setView(dialogView);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// AlertDialog dismisses itself after a button; removeDialog also drops the
				// activity's managed copy.
				activity.removeDialog(dialogId);
			}
		});
		dialog = builder.create();
		// A cancel also removes the managed dialog, so the next show builds it with fresh names.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				activity.removeDialog(dialogId);
			}
		});
		return dialog;
	}
}
