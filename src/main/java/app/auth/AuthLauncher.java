/*
 * Runnable that starts the given auth intent on the activity when IntentResolver finds a package
 * for it; otherwise it passes the state nonce to the activity's b method. If launching throws
 * ActivityNotFoundException, it logs the error and finishes the activity. Only after a launch
 * without that exception is the nonce stored in the shared AuthStateHolder params.
 */
package app.auth;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.dropbox.core.android.AuthActivity;

import auth.AuthStateHolder;

public final class AuthLauncher implements Runnable {

	public final AuthActivity activity;
	public final Intent officialAuthIntent;
	public final String stateNonce;

	@Override
	public final void run() {

		Intent authIntent = this.officialAuthIntent;

		Log.d("com.dropbox.core.android.AuthActivity", "running startActivity in handler");

		try {
			// Falls back to the activity's own handling when no installed app can take the intent
			if (IntentResolver.Companion.findPackage(activity.getApplicationContext(), authIntent) != null) {
				activity.startActivity(authIntent);
			} else {
				activity.b(stateNonce);
			}
		} catch (ActivityNotFoundException e) {
			Log.e("com.dropbox.core.android.AuthActivity", "Could not launch intent. User may have restricted profile", e);
			// Returning here skips the nonce assignment below, so a failed launch leaves the
			// shared params unchanged.
			activity.finish();
			return;
		}

		AuthStateHolder.params.stateNonce = stateNonce;
	}

	public AuthLauncher(AuthActivity activity, Intent officialAuthIntent, String stateNonce) {
		this.activity = activity;
		this.officialAuthIntent = officialAuthIntent;
		this.stateNonce = stateNonce;
	}
}
