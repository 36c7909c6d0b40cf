package app.player;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;

/**
 * Search box listener
 */
public final class SearchTextWatcher implements TextWatcher {

	public final ListView listView;
	public final SaveDialog browser;

	public SearchTextWatcher(SaveDialog browser, ListView listView)
	{
		this.browser = browser;
		this.listView = listView;
	}

	@Override
	public final void afterTextChanged(Editable text)
	{
		String str = text.toString();
		// Scrolls only when the whole text exactly matches a key in positions. The adapter is
		// refreshed on every edit either way.
		Integer position = browser.positions.get(str);
		if (position != null) MediaUtils.scrollToPosition(listView, position, browser.prefs, false);
		browser.adapter.notifyDataSetChanged();
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}
