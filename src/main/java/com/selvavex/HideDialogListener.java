/*
 * Button listener that does nothing; the dialog's own handling closes it.
 */
package com.selvavex;

import android.content.DialogInterface;

public final class HideDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {}
}
