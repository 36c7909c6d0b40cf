/*
 * Shows a lyrics page from the launching intent's data URI in a JavaScript-enabled WebView. If the
 * page has not finished loading after one second, it opens a "Loading" dialog that can be hidden.
 * The dialog is dismissed when the page finishes or when the activity is destroyed.
 */
package com.selvavex;

import app.player.ErrorLog;
import app.player.ThemedActivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Lyrics extends ThemedActivity {
    public AlertDialog progressDialog = null;
    public boolean pageLoaded = false;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final WebView webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);

        final Intent intent = getIntent();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url){
                // Set before dismissing, so a delayed runnable that has not run yet will not open
                // the dialog.
                pageLoaded = true;
                if (progressDialog != null) {
                    try {
                        // Errors from dismissing are logged and do not stop page completion.
                        progressDialog.dismiss();
                    } catch (Throwable e) {
                        ErrorLog.log(e);
                    }
                }
                super.onPageFinished(view, url);
            }
        });

        if (intent != null) {
            final Uri intentData = intent.getData();
            if (intentData != null) {
                // The one-second delay keeps fast loads from flashing a dialog.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The activity checks avoid showing a dialog over an activity that is
                        // closing or gone.
                        if(!pageLoaded && !isFinishing() && !isDestroyed()) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(Lyrics.this);
                            final View progressView = Lyrics.this.getLayoutInflater().inflate(R.layout.progress_dialog, null);
                            if (progressView != null) {
                                builder.setView(progressView);
                            }
                            builder.setTitle("Loading");
                            builder.setNegativeButton("Hide", new HideDialogListener());
                            progressDialog = builder.show();
                        }
                    }
                }, 1000);

                // With no intent or no data URI nothing is loaded and the WebView stays blank.
                webView.loadUrl(intentData.toString());
            }
        }

        setContentView(webView);
    }

    @Override
    public final void onDestroy() {
        // Dismissed here so the dialog's window does not outlive the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
