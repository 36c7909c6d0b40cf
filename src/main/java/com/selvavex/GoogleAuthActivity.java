/*
 * Completes an AppAuth sign-in: it reads the authorization response from the launching intent,
 * exchanges it for tokens, and reports the outcome as a local "com.selvavex.AUTH" broadcast. A
 * success carries the access token, the serialized AuthState and the alias name. Any failure sends
 * the same action with only the filesystem type. The activity finishes right after the request is
 * issued, without waiting for the callback.
 */
package com.selvavex;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuthActivity extends Activity {
    public static final int DEFAULT_INDEX = 0;

    @Override
    public final void onStart() {
        super.onStart();

        try {
            final Intent responseIntent = this.getIntent();

            // Captured here so the asynchronous callback can pass it back unchanged.
            final String aliasName = responseIntent.getStringExtra("alias_name");

            // a missing response fails below and is reported as an auth failure
            final AuthorizationResponse response;
            if (!responseIntent.hasExtra("net.openid.appauth.AuthorizationResponse")) {
                response = null;
            } else {
                try {
                    final String responseJson =
                        responseIntent.getStringExtra("net.openid.appauth.AuthorizationResponse");
                    response = AuthorizationResponse.jsonDeserialize(new JSONObject(responseJson));
                } catch (JSONException e) {
                    // A malformed response is turned into an exception that the outer catch
                    // reports as an auth failure.
                    throw new IllegalArgumentException("Intent contains malformed auth response", e);
                }
            }

            final TokenRequest req = response.createTokenExchangeRequest();
            final AuthorizationService authService = new AuthorizationService(this);
            try {
                authService.performTokenRequest(req, new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public final void onTokenRequestCompleted(final TokenResponse tokenResponse,
                            final AuthorizationException authException) {
                        try {
                            if (tokenResponse != null) {
                                final String authStateJson =
                                    new AuthState(response, tokenResponse, authException).jsonSerializeString();

                                final Intent authIntent = new Intent("com.selvavex.AUTH");
                                authIntent.putExtra("access_token", tokenResponse.accessToken);
                                authIntent.putExtra("refresh_token", authStateJson);
                                authIntent.putExtra("alias_name", aliasName);
                                // Success and failure broadcasts both carry filesystem_type 3;
                                // only success adds token and alias extras.
                                authIntent.putExtra("filesystem_type", 3);
                                LocalBroadcastManager.getInstance(GoogleAuthActivity.this).sendBroadcast(authIntent);
                            } else {
                                broadcastAuthFailure();
                            }
                        } catch (Throwable e) {
                            broadcastAuthFailure();
                        }
                    }
                });
            } finally {
                // Runs as soon as performTokenRequest returns or throws, so the service is
                // disposed on both paths.
                authService.dispose();
            }
        } catch (Throwable e) {
            // If even the failure broadcast throws, the activity is still finished before the
            // error propagates.
            try {
                broadcastAuthFailure();
            } catch (Throwable e1) {
                finish();
                throw e1;
            }
        }

        // Reached on both success and handled failure; the broadcast is the only way the result
        // leaves this activity.
        finish();
    }

    public final void broadcastAuthFailure() {
        final Intent authIntent = new Intent("com.selvavex.AUTH");
        authIntent.putExtra("filesystem_type", 3);
        LocalBroadcastManager.getInstance(this).sendBroadcast(authIntent);
    }
}
