/*
 * Moves the list in a save dialog to the entry matching the typed text: afterTextChanged looks up
 * the full text in the dialog's positions map, scrolls there on an exact match, and refreshes the
 * dialog's adapter on every change.
 */
package app.player;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;

/**
 * Search box listener
 */
public final class SearchTextWatcher implements TextWatcher {

	public final ListView listView;
	public final SaveDialog dialog;

	public SearchTextWatcher(SaveDialog dialog, ListView listView)
	{
		this.dialog = dialog;
		this.listView = listView;
	}

	@Override
	public final void afterTextChanged(Editable text)
	{
		Integer position = dialog.positions.get(text.toString());
		if (position != null) MediaUtils.scrollToPosition(listView, position, dialog.prefs, false);
		dialog.adapter.notifyDataSetChanged();
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}
