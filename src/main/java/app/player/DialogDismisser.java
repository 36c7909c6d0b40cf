/*
 * Button listener that only removes the host SaveDialog's dialog by dialogId, saving nothing; the
 * button index is ignored.
 */
package app.player;

import android.content.DialogInterface;

public final class DialogDismisser
implements DialogInterface.OnClickListener {
    public final SaveDialog host;

    public DialogDismisser(SaveDialog saveDialog) {
        this.host = saveDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        this.host.activity.removeDialog(this.host.dialogId);
    }
}
