/*
 * Shows the message as a short toast in the bookmark database's context; run it on a Looper
 * thread, such as the main thread.
 */
package app.player;

import android.widget.Toast;

final public class ToastRunnable implements Runnable
{
	public final BookmarkDatabase database;
	public final String message;

	public ToastRunnable (BookmarkDatabase database, String message)
	{
		this.database = database;
		this.message = message;
	}

	@Override
	final public void run ()
	{
		Toast.makeText (database.context, message, Toast.LENGTH_SHORT).show ();
	}
}
