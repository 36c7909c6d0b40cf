package app.player;

/**
 * Passes the AppAuth result to the thread waiting in fetchAccessToken through the shared one-slot
 * array.
 */
public final class AuthCallback
implements net.openid.appauth.AuthorizationService.TokenResponseCallback {
    public final String[] result;

    public AuthCallback(String[] arrstring) {
        this.result = arrstring;
    }

    @Override
    public final void onTokenRequestCompleted(net.openid.appauth.TokenResponse tokenResponse, net.openid.appauth.AuthorizationException authorizationException) {
        synchronized (this.result) {
            if (tokenResponse != null) {
                this.result[0] = tokenResponse.accessToken;
            }
            // Notifies even on error, so the waiter wakes early and sees a null slot.
            this.result.notifyAll();
            return;
        }
    }
}
