/*
 * Adds to BaseActivity only the click handler that the sources layout names; it must stay public,
 * take one View and keep the name addServer for android:onClick to find it.
 */
package app.player;

import android.view.View;

/**
 * Base of the file browser. Its sources dialog (3) uses the layout R.layout.filesystem, whose
 * "Add server" button (android:onClick="addServer") sits beside the list of sources; the dialog
 * keeps this activity as its owner.
 */
public abstract class DirListBase extends BaseActivity
{
	public DirListBase(int rootViewId)
	{
		super(rootViewId);
	}

	/**
	 * The "Add server" button of the sources dialog: closes that dialog and opens the add-server
	 * dialog (4).
	 */
	public void addServer(View v)
	{
		removeDialog(3);
		showDialog(4);
	}
}
