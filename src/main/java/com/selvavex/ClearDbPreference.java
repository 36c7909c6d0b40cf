/*
 * A dialog with two check boxes that asks the running player service's playlist loader to clear
 * cached metadata, the most-played data, or both. Confirming puts one request per ticked box on
 * the loader's shared queue.
 */
package com.selvavex;

import app.player.PlaylistLoader;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

public class ClearDbPreference extends DialogPreference {
	public CheckBox metadataBox, mostPlayedBox;

	public ClearDbPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		setDialogLayoutResource(R.layout.clear_database);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}

	@Override
	public final void onBindDialogView(View view) {
		super.onBindDialogView(view);

		metadataBox = view.findViewById(R.id.remove_metadata);
		mostPlayedBox = view.findViewById(R.id.remove_most_played);

		// Both boxes are reset each time the dialog is bound, so a choice from an earlier opening
		// does not carry over.
		metadataBox.setChecked(false);
		mostPlayedBox.setChecked(false);
	}

	@Override
	public final void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			PlayerService service = PlayerService.getInstance();
			// If no service instance exists, the confirmed choice is dropped and nothing is
			// queued.
			if (service == null)
				return;

			if (metadataBox.isChecked()) {
				PlaylistLoader loader = service.playlistLoader;
				// Each request is added while holding the queue's monitor, and notifyAll wakes any
				// thread waiting on it. When both boxes are ticked, the metadata request is queued
				// first.
				synchronized (loader.queue) {
					loader.queue.add(new PlaylistLoader.ClearCacheRequest());
					loader.queue.notifyAll();
				}
			}

			if (mostPlayedBox.isChecked()) {
				PlaylistLoader loader = service.playlistLoader;
				synchronized (loader.queue) {
					loader.queue.add(new PlaylistLoader.EmptyRequest());
					loader.queue.notifyAll();
				}
			}
		}
	}
}
