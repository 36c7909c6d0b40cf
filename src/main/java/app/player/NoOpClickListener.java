/*
 * Dialog click listener that ignores the click; SaveDialog uses it for the cancel button of the
 * delete confirmation.
 */
package app.player;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
	}
}
