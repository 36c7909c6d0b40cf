/*
 * Holds one set of authorization request settings as an immutable value. The constructor takes the
 * already-authorized uid list, request config, host and scope, and fixes every other field. equals
 * and hashCode cover the same ten fields, so instances can be compared or used as hash keys, and
 * toString prints each field under a name with an s prefix.
 */
package auth;

import app.player.Ints;

import lang.Checks;

import oauth.Host;
import oauth.RequestConfig;

import java.util.List;

public final class AuthParameters {

  public final String appKey;
  public final String apiType;
  public final String desiredUid;
  public final List<String> alreadyAuthedUids;
  public final String sessionId;
  public final int tokenAccessType;
  public final RequestConfig requestConfig;
  public final Host host;
  public final String scope;
  public final int includeGrantedScopes;

  /**
   * Only four fields come from the caller. appKey, apiType and tokenAccessType get fixed values,
   * desiredUid and sessionId are always null, and includeGrantedScopes is always 0, so two
   * instances built from equal arguments are equal.
   */
  public AuthParameters(List<String> alreadyAuthedUids, RequestConfig requestConfig, Host host, String scope) {
    appKey = "YOUR_APP_KEY";
    apiType = "1";
    desiredUid = null;
    this.alreadyAuthedUids = alreadyAuthedUids;
    sessionId = null;
    tokenAccessType = 2;
    this.requestConfig = requestConfig;
    this.host = host;
    this.scope = scope;
    includeGrantedScopes = 0;
  }

  @Override
  public final String toString() {
    return android.support.v4.accessibilityservice.a_2.z("AuthParameters(sAppKey=").append(appKey)
        .append(", sApiType=").append(apiType).append(", sDesiredUid=").append(desiredUid)
        .append(", sAlreadyAuthedUids=").append(alreadyAuthedUids).append(", sSessionId=").append(sessionId)
        .append(", sTokenAccessType=").append(android.support.v4.accessibilityservice.a_2.J(tokenAccessType))
        .append(", sRequestConfig=").append(requestConfig).append(", sHost=").append(host)
        .append(", sScope=").append(scope).append(", sIncludeGrantedScopes=")
        .append(android.support.v4.accessibilityservice.a_2.I(includeGrantedScopes)).append(')').toString();
  }

  @Override
  public final int hashCode() {
    // Each step adds one field's hash to the running total and then multiplies by 31, with a null
    // field adding 0; for example, an appKey with hash 5 starts the total at 155.
    // alreadyAuthedUids has no null guard, so it must be non-null here.
    int result = (appKey == null ? 0 : appKey.hashCode()) * 31;
    result = (result + (apiType == null ? 0 : apiType.hashCode())) * 31;
    result = (result + (desiredUid == null ? 0 : desiredUid.hashCode())) * 31;
    result = (alreadyAuthedUids.hashCode() + result) * 31;
    result = (result + (sessionId == null ? 0 : sessionId.hashCode())) * 31;
    // Each int field adds 0 when it is 0 and otherwise adds the Ints.decrement result, in step
    // with the plain == comparison in equals.
    result = (result + (tokenAccessType == 0 ? 0 : Ints.decrement(tokenAccessType))) * 31;
    result = (result + (requestConfig == null ? 0 : requestConfig.hashCode())) * 31;
    result = (result + (host == null ? 0 : host.hashCode())) * 31;
    result = (result + (scope == null ? 0 : scope.hashCode())) * 31;
    return result + (includeGrantedScopes == 0 ? 0 : Ints.decrement(includeGrantedScopes));
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof AuthParameters)) {
      return false;
    }
    AuthParameters params = (AuthParameters)other;
    // Compares the same ten fields that hashCode mixes, so a field added to one method must be
    // added to the other as well.
    return Checks.areEqual(appKey, params.appKey) && Checks.areEqual(apiType, params.apiType)
        && Checks.areEqual(desiredUid, params.desiredUid)
        && Checks.areEqual(alreadyAuthedUids, params.alreadyAuthedUids)
        && Checks.areEqual(sessionId, params.sessionId) && tokenAccessType == params.tokenAccessType
        && Checks.areEqual(requestConfig, params.requestConfig) && Checks.areEqual(host, params.host)
        && Checks.areEqual(scope, params.scope) && includeGrantedScopes == params.includeGrantedScopes;
  }
}
