/*
 * Base activity that applies the Holo theme, the default, or the Flat theme from the
 * pref_theme_holo preference; subclasses must inflate their views after super.onCreate for it to
 * apply.
 */
package app.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.selvavex.R;

public abstract class ThemedActivity extends Activity
{
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (this);
		if (pref.getBoolean ("pref_theme_holo", true)) setTheme (R.style.Theme_Holo);
		else setTheme (R.style.Theme_Flat);
	}
}
