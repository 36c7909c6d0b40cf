/*
 * Handles cancelling a built dialog the same way as the negative button: the content's close hook
 * runs first, then the activity drops the managed dialog by its id.
 */
package app.player;

import android.content.DialogInterface;

public final class CancelButtonListener implements DialogInterface.OnCancelListener {

	public final DialogBuilder dialog;

	public CancelButtonListener(DialogBuilder dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onCancel(DialogInterface ignored) {
		this.dialog.content.onClose();
		this.dialog.activity.removeDialog(this.dialog.dialogId);
	}
}
