/*
 * Once the dialog is shown, takes over its positive and neutral buttons so that the dialog closes
 * only when the content's matching handler returns true.
 */
package app.player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final DialogBuilder owner;
    public final AlertDialog dialog;

    public DialogShowListener(final DialogBuilder dialogBuilder, final AlertDialog alertDialog) {
        owner = dialogBuilder;
        dialog = alertDialog;
    }

    @Override
    public final void onShow(final DialogInterface dialogI) {
        final View confirmBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // getButton gives null for a button the dialog lacks, which is then left alone.
        if (confirmBtn != null) {
            // Setting the button's own click listener replaces AlertDialog's default handling,
            // which would dismiss the dialog on every click.
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (owner.content.onPositive()) {
                        owner.content.finish();

                        // The dialog is removed from the activity's managed dialogs first and then
                        // dismissed.
                        owner.activity.removeDialog(owner.dialogId);
                        dialog.dismiss();
                    }
                }
            });
        }

        final View neutralBtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutralBtn != null) {
            neutralBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (owner.content.onNeutral()) {
                        owner.content.finish();

                        owner.activity.removeDialog(owner.dialogId);
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
