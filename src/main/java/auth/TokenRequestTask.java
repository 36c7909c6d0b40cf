/*
 * Runs the token request of pkceManager on an AsyncTask background thread, using the app key,
 * request config, redirect URI and host captured at construction. The result is the TokenResult,
 * or null when requestToken throws RequestException, which is logged under TAG. Other exceptions
 * are not caught here.
 */
package auth;

import android.os.AsyncTask;
import android.util.Log;

import lang.Checks;

import oauth.Host;
import oauth.PkceManager;
import oauth.RequestConfig;
import oauth.RequestException;
import oauth.TokenResult;

public final class TokenRequestTask extends AsyncTask {

  public static final String TAG = TokenRequestTask.class.getSimpleName();
  public final PkceManager pkceManager;
  public final String appKey;
  public final RequestConfig requestConfig;
  public final String redirectUri;
  public final Host host;

  public TokenRequestTask(String appKey, PkceManager pkceManager, RequestConfig requestConfig, String redirectUri,
      Host host) {
    super();
    Checks.checkNotNull(pkceManager, "mPKCEManager");
    this.appKey = appKey;
    this.pkceManager = pkceManager;
    this.requestConfig = requestConfig;
    this.redirectUri = redirectUri;
    this.host = host;
  }

  @Override
  public final Object doInBackground(Object[] params) {
    Checks.checkNotNull((Void[])params, "params");
    TokenResult tokenResult;
    try {
      tokenResult = pkceManager.requestToken(requestConfig, appKey, redirectUri, host);
    } catch (RequestException exception) {
      Log.e(TAG, android.support.v4.accessibilityservice.a_2.z("Token Request Failed: ")
          .append(exception.getMessage()).toString());
      // A null result is the only sign of a failed request that reaches the receiver of this
      // task's result, so that code must handle null.
      tokenResult = null;
    }
    return tokenResult;
  }
}
