/*
 * Builds an alert dialog around an inflated layout that a DialogContent binds, and wires each
 * present button to a listener that holds this builder, so the content, activity and dialog id are
 * read back when the user acts. Ok and cancel labels are set by default and the neutral button is
 * absent until a label is assigned; setting a label to null drops that button.
 */
package app.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

public final class DialogBuilder {
	public Activity activity;
	public DialogContent content;
	public Integer positiveLabel;
	public String title;
	public Integer negativeLabel;
	public int layoutId;
	public Integer neutralLabel;
	public int dialogId;

	public DialogBuilder(DialogContent content, int layoutId, String title, Activity activity, int dialogId) {
		this.positiveLabel = android.R.string.ok;
		this.negativeLabel = android.R.string.cancel;
		this.content = content;
		this.layoutId = layoutId;
		this.title = title;
		this.activity = activity;
		this.dialogId = dialogId;
	}

	public final AlertDialog build() {
		final AlertDialog dialog;
		AlertDialog.Builder builder;
		View layout = this.activity.getLayoutInflater().inflate(this.layoutId, null);
		this.content.bindView(layout);
		builder = new AlertDialog.Builder(this.activity);
		if (this.title != null) {
			builder.setTitle(this.title);
		}
		builder.setView(layout);
		if (this.positiveLabel != null) {
			builder.setPositiveButton(this.positiveLabel, new DialogConfirmListener(this));
		}
		if (this.negativeLabel != null) {
			builder.setNegativeButton(this.negativeLabel, new NegativeButtonListener(this));
		}
		if (this.neutralLabel != null) {
			builder.setNeutralButton(this.neutralLabel, new NeutralButtonListener(this));
		}
		dialog = builder.create();
		// The show listener is attached only when a positive button exists.
		if (this.positiveLabel != null) {
			dialog.setOnShowListener(new DialogShowListener(this, dialog));
		}

		// Cancelling is always wired, even when no button is present.
		dialog.setOnCancelListener(new CancelButtonListener(this));
		return dialog;
	}
}
