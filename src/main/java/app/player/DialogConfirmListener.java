/*
 * Dialog button click handler that runs the content's positive action, finishes the content and
 * removes the dialog from its activity.
 */
package app.player;

import android.content.DialogInterface;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {

    public final DialogBuilder owner;

    public DialogConfirmListener(final DialogBuilder dialogBuilder) {
        owner = dialogBuilder;
    }

    @Override
    public final void onClick(DialogInterface di, int id) {
        // The boolean onPositive returns is ignored, so removal always follows.
        owner.content.onPositive();
        owner.content.finish();

        owner.activity.removeDialog(owner.dialogId);
    }
}
