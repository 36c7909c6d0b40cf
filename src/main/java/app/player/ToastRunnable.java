package app.player;

import android.widget.Toast;

/**
 * Shows a short toast. Toast needs a thread with a Looper, such as the main thread.
 */
final public class ToastRunnable implements Runnable
{
	public final BookmarkDatabase activity;
	public final String message;

	public ToastRunnable (BookmarkDatabase activity, String message)
	{
		this.activity = activity;
		this.message = message;
	}

	@Override
	final public void run ()
	{
		Toast.makeText (activity.context, message, Toast.LENGTH_SHORT).show ();
	}
}
