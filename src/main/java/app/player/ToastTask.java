/*
 * Shows the message as a short toast with the owning database's context when run on a looper
 * thread.
 */
package app.player;

import android.widget.Toast;

public final class ToastTask implements Runnable
{
	@Override
	public final void run()
	{
		Toast.makeText(owner.context, message, Toast.LENGTH_SHORT).show();
	}

	public final MetadataDatabase owner;
	public final String message;

	public ToastTask(MetadataDatabase owner, String message)
	{
		this.owner = owner;
		this.message = message;
	}
}
