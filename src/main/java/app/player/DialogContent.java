/*
 * All hooks default to doing nothing and both buttons close, so a subclass overrides only what it
 * needs. finish and onClose receive the two kinds of close and call onDismiss, plus onCancel for
 * the second; an override that skips super loses those calls.
 */
package app.player;

import android.view.View;

/**
 * Body of a dialog made by DialogBuilder: bindView fills the freshly inflated layout, onPositive and
 * onNeutral handle the buttons (returning false keeps the dialog open). A close after a handled
 * button runs finish, a close by the negative button or back runs onClose. Both closes reach
 * onDismiss; only the second reaches onCancel.
 */
public class DialogContent {
	/**
	 * @param flags every caller passes 0; no hook reads it
	 */
	public DialogContent(int flags) {
	}

	/**
	 * Called once per build with the inflated layout. By default the layout is shown as it is.
	 */
	public void bindView(View view) {
	}

	/**
	 * @return true if the dialog should close
	 */
	public boolean onPositive() {
		return true;
	}

	/**
	 * @return true if the dialog should close
	 */
	public boolean onNeutral() {
		return true;
	}

	/**
	 * The dialog closes after a handled button.
	 */
	public void finish() {
		// Only onDismiss runs here, because a handled close is not a cancel.
		onDismiss();
	}

	/**
	 * The dialog closes without a handled button: negative button, back or touch outside.
	 */
	public void onClose() {
		onCancel();
		onDismiss();
	}

	/** Runs on a close without a handled button. */
	public void onCancel() {
	}

	/** Runs on every close. */
	public void onDismiss() {
	}
}
