/*
 * Maps spinner positions to source kinds while a source is being added, and shows the matching
 * fields. Position 0 sets kind 1 with the server layout and its hint, and 1 sets kind 5 with the
 * scheme button and fast playlist box. Position 2 sets kind 2 and any other position kind 3, both
 * hiding the whole server form. ServerAddDialogHelper.onPositive later acts on the kind chosen
 * here.
 */
package com.selvavex;

import android.view.View;
import android.widget.AdapterView;

public final class ServerTypeSpinnerListener implements AdapterView.OnItemSelectedListener {

	public final ServerAddDialogHelper helper;
	public final View sambaLayout;

	public ServerTypeSpinnerListener(ServerAddDialogHelper helper, View sambaLayout) {
		this.helper = helper;
		this.sambaLayout = sambaLayout;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0 || position == 1) {
			sambaLayout.setVisibility(View.VISIBLE);
			if (position == 0) {
				helper.serverType = 1;
				helper.serverLayout.setVisibility(View.VISIBLE);
				helper.webDavSecureButton.setVisibility(View.GONE);
				helper.fastPlaylistBox.setVisibility(View.GONE);
				helper.serverField.setHint("server[:port][/share]");
			} else {
				helper.serverType = 5;
				helper.serverLayout.setVisibility(View.GONE);
				helper.webDavSecureButton.setVisibility(View.VISIBLE);
				helper.fastPlaylistBox.setVisibility(View.VISIBLE);
				helper.serverField.setHint(null);
			}
		} else {
			sambaLayout.setVisibility(View.GONE);
			helper.fastPlaylistBox.setVisibility(View.GONE);
			if (position == 2) {

				// Dropbox
				helper.serverType = 2;
			} else {

				// Google Drive
				helper.serverType = 3;
			}
		}
	}

	/**
	 * An empty selection keeps the previous kind and visibility.
	 */
	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
