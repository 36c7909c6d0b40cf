/*
 * Runs SaveDialog.trySave for the host, then removes the host's dialog from its activity by
 * dialogId, whichever button was pressed.
 */
package app.player;

import android.content.DialogInterface;

public final class DialogOkListener
implements DialogInterface.OnClickListener {
    public final SaveDialog host;

    public DialogOkListener(SaveDialog saveDialog) {
        this.host = saveDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        SaveDialog.trySave(this.host);
        this.host.activity.removeDialog(this.host.dialogId);
    }
}
