/*
 * On cancel, removes the host SaveDialog's managed dialog from its activity by dialogId, so a
 * later show builds it anew.
 */
package app.player;

import android.content.DialogInterface;

public final class DialogCancelListener
implements DialogInterface.OnCancelListener {
    public final SaveDialog host;

    public DialogCancelListener(SaveDialog saveDialog) {
        this.host = saveDialog;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.host.activity.removeDialog(this.host.dialogId);
    }
}
