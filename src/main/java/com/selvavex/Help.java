/*
 * Full-screen help page that shows the bundled help.html asset in a WebView on a black background.
 */
package com.selvavex;

import app.player.ThemedActivity;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

public class Help extends ThemedActivity {
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        webView.loadUrl("file:///android_asset/help.html");
        setContentView(webView);
    }
}
