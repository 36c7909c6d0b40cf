/*
 * Binds ApiClient to a credential state. Refreshing updates that state through the request config
 * and returns the new token with its remaining lifetime in seconds.
 */
package app.rpc;

import b.g_2;
import b.k_2;

import app.dropbox.e_2;

public final class AuthorizedRequest extends ApiClient {
    public final g.b_2 authState;

    public AuthorizedRequest(k_2 config, g.b_2 authState) {
        super(config);
        this.authState = authState;
    }

    @Override
    public final e_2 refreshAccessToken() throws g_2 {
        this.authState.a(this.requestConfig);
        return new e_2(this.authState.a_4, (this.authState.b_4 - System.currentTimeMillis()) / 1000);
    }
}
