/*
 * Keeps the mutable state of one authorization attempt in AuthState, alongside a static shared
 * flag and a static defaultState built with every default applied. The AuthState constructor takes
 * a defaults mask: each argument is used as given unless its bit in the mask is set, in which case
 * a fixed default replaces it. The PKCE manager is created in the constructor, not passed in.
 * hashCode and equals cover all thirteen fields, and those fields are public and mutable, so
 * changing one after an instance is stored in a hash-based collection breaks its lookup.
 */
package auth;

import android.content.Intent;

import app.player.Ints;

import collections.EmptyLists;
import lang.Checks;

import oauth.Host;
import oauth.PkceManager;
import oauth.RequestConfig;

import java.util.List;

public final class AuthStateHolder {

  /**
   * Static, so one value is shared by every caller in the process; it starts false.
   */
  public static boolean hasResult;
  /**
   * Mask 8191 is 0x1FFF, with all thirteen low bits set, so every masked argument is replaced:
   * host becomes null, a new PkceManager is made, the list becomes empty, token access type
   * becomes 0, and so on. The no-argument constructor builds the same state.
   */
  public static AuthState defaultState = new AuthState(null, null, null, null, null, null, 0, null, null, 0, 8191);

  public static final class AuthState {

    public Host host;
    public Intent result;
    public PkceManager pkceManager;
    public String authStateNonce;
    public String appKey;
    public String apiType;
    public String desiredUid;
    public List<String> alreadyAuthedUids;
    public String sessionId;
    public int tokenAccessType;
    public RequestConfig requestConfig;
    public String scope;
    public int includeGrantedScopes;

    // each set bit of defaultsMask replaces the matching argument with its default
    public AuthState(Host host, String appKey, String apiType, String desiredUid,
        List<String> alreadyAuthedUids, String sessionId, int tokenAccessType, RequestConfig requestConfig,
        String scope, int includeGrantedScopes, int defaultsMask) {

      if ((defaultsMask & 0x1) != 0) {
        host = null;
      }

      // The manager is non-null only when bit 0x4 is set, and callers have no argument for passing
      // their own. The check below runs on it before any field is written.
      PkceManager pkceManager;
      if ((defaultsMask & 0x4) != 0) {
        pkceManager = new PkceManager();
      } else {
        pkceManager = null;
      }

      if ((defaultsMask & 0x10) != 0) {
        appKey = null;
      }
      if ((defaultsMask & 0x20) != 0) {
        apiType = null;
      }

      if ((defaultsMask & 0x40) != 0) {
        desiredUid = null;
      }

      if ((defaultsMask & 0x80) != 0) {
        alreadyAuthedUids = EmptyLists.LIST;
      }

      // Both checks run after the 0x80 default is applied, so a null list argument with that bit
      // set is replaced by EmptyLists.LIST before it is checked.
      Checks.checkNotNull(pkceManager, "mPKCEManager");
      Checks.checkNotNull(alreadyAuthedUids, "mAlreadyAuthedUids");
      if ((defaultsMask & 0x100) != 0) {
        sessionId = null;
      }

      if ((defaultsMask & 0x200) != 0) {
        tokenAccessType = 0;
      }

      if ((defaultsMask & 0x400) != 0) {
        requestConfig = null;
      }

      if ((defaultsMask & 0x800) != 0) {
        scope = null;
      }

      if ((defaultsMask & 0x1000) != 0) {
        includeGrantedScopes = 0;
      }
      this.host = host;
      // result and authStateNonce start null whatever the mask holds; no branch tests bits 0x2 or
      // 0x8.
      result = null;
      this.pkceManager = pkceManager;
      authStateNonce = null;
      this.appKey = appKey;
      this.apiType = apiType;
      this.desiredUid = desiredUid;
      this.alreadyAuthedUids = alreadyAuthedUids;
      this.sessionId = sessionId;
      this.tokenAccessType = tokenAccessType;
      this.requestConfig = requestConfig;
      this.scope = scope;
      this.includeGrantedScopes = includeGrantedScopes;
    }

    public AuthState() {
      this(null, null, null, null, null, null, 0, null, null, 0, 8191);
    }

    @Override
    public final String toString() {
      return android.support.v4.accessibilityservice.a_2.z("State(mHost=").append(host).append(", result=")
          .append(result).append(", mPKCEManager=").append(pkceManager).append(", mAuthStateNonce=")
          .append(authStateNonce).append(", mAppKey=").append(appKey).append(", mApiType=").append(apiType)
          .append(", mDesiredUid=").append(desiredUid).append(", mAlreadyAuthedUids=").append(alreadyAuthedUids)
          .append(", mSessionId=").append(sessionId).append(", mTokenAccessType=")
          .append(android.support.v4.accessibilityservice.a_2.J(tokenAccessType))
          .append(", mRequestConfig=").append(requestConfig).append(", mScope=").append(scope)
          .append(", mIncludeGrantedScopes=")
          .append(android.support.v4.accessibilityservice.a_2.I(includeGrantedScopes)).append(')').toString();
    }

    @Override
    public final int hashCode() {
      int hash = (host == null ? 0 : host.hashCode()) * 31;
      hash = (hash + (result == null ? 0 : result.hashCode())) * 31;
      // pkceManager and alreadyAuthedUids are hashed without null guards, relying on the
      // constructor to have made them non-null. Setting either public field to null later makes
      // this call throw a NullPointerException.
      hash = (pkceManager.hashCode() + hash) * 31;
      hash = (hash + (authStateNonce == null ? 0 : authStateNonce.hashCode())) * 31;
      hash = (hash + (appKey == null ? 0 : appKey.hashCode())) * 31;
      hash = (hash + (apiType == null ? 0 : apiType.hashCode())) * 31;
      hash = (hash + (desiredUid == null ? 0 : desiredUid.hashCode())) * 31;
      hash = (alreadyAuthedUids.hashCode() + hash) * 31;
      hash = (hash + (sessionId == null ? 0 : sessionId.hashCode())) * 31;
      hash = (hash + (tokenAccessType == 0 ? 0 : Ints.decrement(tokenAccessType))) * 31;
      hash = (hash + (requestConfig == null ? 0 : requestConfig.hashCode())) * 31;
      hash = (hash + (scope == null ? 0 : scope.hashCode())) * 31;
      return hash + (includeGrantedScopes == 0 ? 0 : Ints.decrement(includeGrantedScopes));
    }

    @Override
    public final boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof AuthState)) {
        return false;
      }
      AuthState state = (AuthState)other;
      // Compares the same thirteen fields that hashCode mixes, in the same order, so a new field
      // must be added to both methods.
      return Checks.areEqual(host, state.host) && Checks.areEqual(result, state.result)
          && Checks.areEqual(pkceManager, state.pkceManager)
          && Checks.areEqual(authStateNonce, state.authStateNonce) && Checks.areEqual(appKey, state.appKey)
          && Checks.areEqual(apiType, state.apiType) && Checks.areEqual(desiredUid, state.desiredUid)
          && Checks.areEqual(alreadyAuthedUids, state.alreadyAuthedUids)
          && Checks.areEqual(sessionId, state.sessionId) && tokenAccessType == state.tokenAccessType
          && Checks.areEqual(requestConfig, state.requestConfig) && Checks.areEqual(scope, state.scope)
          && includeGrantedScopes == state.includeGrantedScopes;
    }
  }
}
