/*
 * Dialog preference for scrobbling credentials. It fills an enable checkbox, a user name and two
 * password fields from shared preferences, decrypting the stored password. On OK with matching
 * passwords it saves the settings at once, with the password encrypted. It also checks the login
 * on a background thread, then shows an error toast or flushes the running service's scrobbler.
 * The OK button is rewired so that mismatched passwords keep the dialog open.
 */
package com.selvavex;

import app.player.MediaUtils;
import app.player.Scrobbler;
import app.player.StringCipher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.TreeMap;

public class LastFmPreference extends DialogPreference {
    public SharedPreferences prefs;
    public CheckBox enableCheckBox;
    public EditText userField;
    public EditText passwordField;
    public EditText confirmPasswordField;
    public Context context;

    public LastFmPreference(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
        context = ctx;
        setDialogLayoutResource(R.layout.lastfm);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    @Override
    public final void onBindDialogView(final View v) {
        super.onBindDialogView(v);
        enableCheckBox = v.findViewById(R.id.lastfm_enable);
        userField = v.findViewById(R.id.lastfm_user);
        passwordField = v.findViewById(R.id.lastfm_password_1);
        confirmPasswordField = v.findViewById(R.id.lastfm_password_2);
        enableCheckBox.setChecked(prefs.getBoolean("pref_lastfm_enable", false));
        userField.setText(prefs.getString("pref_lastfm_user", ""));
        // Both fields get the same decrypted value, so an unchanged dialog always passes the match
        // check.
        passwordField.setText(StringCipher.instance.decrypt(prefs.getString("pref_lastfm_password", "")));
        confirmPasswordField.setText(StringCipher.instance.decrypt(prefs.getString("pref_lastfm_password", "")));
    }

    @Override
    public final void onDialogClosed(final boolean positiveResult) {
        if (positiveResult) {
            final String user = userField.getText().toString();
            final String password = passwordField.getText().toString();
            if (password.equals(confirmPasswordField.getText().toString())) {
                // Created on the calling thread so that its looper runs the toasts posted from the
                // worker thread.
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int errorCode = 0;

                        final TreeMap<String, String> params = new TreeMap<String, String>();
                        params.put("method", "auth.getMobileSession");
                        params.put("username", user);
                        params.put("password", password);
                        final Scrobbler.StatusResponseHandler statusHandler = new Scrobbler.StatusResponseHandler();
                        // Error 1 means the request completed but the status was not ok (rejected
                        // login); error 2 means the request itself failed.
                        final boolean requestSuccess = Scrobbler.postRequest(params, true, statusHandler);
                        if (!statusHandler.ok) {
                            if (requestSuccess) {
                                errorCode = 1;
                            } else {
                                errorCode = 2;
                            }
                        }

                        if (errorCode != 0) {
                            final int failure = errorCode;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (failure == 1) {
                                        Toast.makeText(context, "Last.fm login failed", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, "Cannot verify Last.fm username and password",
                                            Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            // On a verified login, queued scrobbles are flushed only if the
                            // service is running.
                            final PlayerService service = PlayerService.getInstance();
                            if (service != null) {
                                service.scrobbler.flush();
                            }
                        }
                    }
                }).start();

                // These writes happen right away on the calling thread and do not wait for the
                // login check, so rejected credentials are still stored.
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("pref_lastfm_enable", enableCheckBox.isChecked());
                editor.putString("pref_lastfm_user", user);
                final StringCipher cipher = StringCipher.instance;
                String encryptedPassword;
                // guards the shared password cipher
                synchronized ("CIPHER_KEY_PLACEHOLDER") {
                    try {
                        final byte[] bytes = password.getBytes("UTF8");
                        encryptedPassword = StringCipher.bytesToString(cipher.encryptCipher.doFinal(bytes));
                    } catch (Throwable e) {
                        // Any encoding or cipher failure stores an empty password instead.
                        encryptedPassword = "";
                    }
                }
                editor.putString("pref_lastfm_password", encryptedPassword);
                editor.commit();
            } else {
                // Reachable only if onDialogClosed is called with true but the fields differ; the
                // rewired OK button already blocks that case.
                Toast.makeText(context, "Passwords do not match. Settings not changed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void showDialog(final Bundle state) {
        super.showDialog(state);
        final Dialog dialog = getDialog();
        if (dialog instanceof AlertDialog) {
            final AlertDialog alertDialog = (AlertDialog)dialog;
            final Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (okButton != null) {
                // Replaces the dialog's default positive handling, so the mismatch message appears
                // and the dialog stays open.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (!passwordField.getText().toString().equals(
                            confirmPasswordField.getText().toString())) {
                            MediaUtils.showMessage(context, "Passwords do not match");
                        } else {
                            // Because the default handler was replaced, the save is invoked
                            // directly before dismissing.
                            onDialogClosed(true);
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
    }
}
