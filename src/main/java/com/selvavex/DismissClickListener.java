/*
 * A dialog button handler whose click does nothing beyond the dialog's own closing on a button
 * press.
 */
package com.selvavex;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {

	public DismissClickListener() {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
