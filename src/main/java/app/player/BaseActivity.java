/*
 * Tears down an activity's view tree on destroy: the subclass passes its root view id, and
 * onDestroy releases that tree and then requests garbage collection.
 */
package app.player;

import android.view.View;
import android.view.ViewGroup;

public abstract class BaseActivity extends ThemedActivity
{
	public int rootViewId;

	public BaseActivity(int rootViewId)
	{
		this.rootViewId = rootViewId;
	}

	/**
	 * Depth-first: children are released before their parent is emptied, and each step has its own
	 * catch so one failing view does not stop the rest.
	 */
	public static void releaseViews(View v)
	{
		try {
			if (v.getBackground() != null) v.getBackground().setCallback(null);
		} catch (Throwable e) { ErrorLog.log(e); }

		if (!(v instanceof ViewGroup)) return;
		
		int childrenCount = 0;
		try {
			childrenCount = ((ViewGroup)v).getChildCount();
		} catch (Throwable e) { ErrorLog.log(e); }
		
		for (int i = 0; i < childrenCount; i++) {
			try {
				releaseViews(((ViewGroup)v).getChildAt(i));
			} catch (Throwable e) { ErrorLog.log(e); }
		}
		
		try {
			((ViewGroup)v).removeAllViews();
		} catch (Throwable e) { ErrorLog.log(e); }
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		releaseViews(findViewById(rootViewId));

		// Collect garbage explicitly
		try {
			System.gc();
		} catch (Throwable e) { ErrorLog.log(e); }
	}
}
