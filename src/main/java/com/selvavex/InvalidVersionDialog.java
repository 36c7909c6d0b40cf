/*
 * Shows a warning screen saying the installed build is for the wrong CPU type, and offers a
 * handler that opens the app's store page in a browser or store app.
 */
package com.selvavex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class InvalidVersionDialog extends Activity {
    private String storeUrl = "http://play.google.com/store/apps/details?id=com.selvavex";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.version_warning);
        TextView txt = findViewById(R.id.methodFrom);
        // Only the API level changes the text: at level 9 or higher it reads "You have
        // downloaded", and below 9 (for example 8) it reads "You have probably downloaded".
        txt.setText("You have" + (Build.VERSION.SDK_INT >= 9 ? " " : " probably ") + "downloaded version for wrong CPU type\n" + "(this version must be uninstalled before installing correct one)");
    }

    public void download(View v) {
        try {
            Intent i = new Intent (Intent.ACTION_VIEW);
            i.setData (Uri.parse (storeUrl));
            startActivity (i);
        } catch (Throwable e)
        {
            // Any failure to start the view intent, such as no app able to handle the link, ends
            // in this toast instead of a crash.
            Toast.makeText (this, "Cannot launch browser", Toast.LENGTH_SHORT).show();
        }
    }
}
