/*
 * Neutral button handler: the content's neutral action runs first, then its close hook, and only
 * then is the managed dialog removed by id.
 */
package app.player;

import android.content.DialogInterface;

public final class NeutralButtonListener implements DialogInterface.OnClickListener {

	public final DialogBuilder dialog;

	public NeutralButtonListener(DialogBuilder dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(DialogInterface ignored1, int ignored2) {
		this.dialog.content.onNeutral();
		this.dialog.content.onClose();
		this.dialog.activity.removeDialog(this.dialog.dialogId);
	}
}
