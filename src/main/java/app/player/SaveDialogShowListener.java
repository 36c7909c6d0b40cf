/*
 * Takes over an AlertDialog's positive button once the dialog is shown, because the default button
 * handler closes the dialog on any click. The buttons only exist by the time onShow runs, so the
 * listener cannot be attached earlier.
 */
package app.player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public final class SaveDialogShowListener implements DialogInterface.OnShowListener
{
	@Override
	public final void onShow(DialogInterface dialog)
	{
		View button = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (button != null) {
			// Replacing the positive button's listener keeps the dialog open when trySave fails.
			// The dialog is removed and dismissed only after a successful save.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v)
				{
					if (SaveDialog.trySave(owner)) {
						// removeDialog drops the activity's managed copy, so the next time this
						// dialog is opened it is built afresh.
						owner.activity.removeDialog(owner.dialogId);
						SaveDialogShowListener.this.dialog.dismiss();
					}
				}
			});
		}
	}

	public final SaveDialog owner;
	public final AlertDialog dialog;

	public SaveDialogShowListener(SaveDialog owner, AlertDialog dialog)
	{
		this.owner = owner;
		this.dialog = dialog;
	}
}
