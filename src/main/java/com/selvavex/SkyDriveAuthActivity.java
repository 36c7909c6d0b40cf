/*
 * Fills in the Microsoft Live OAuth settings that OAuthActivity asks for: request code, authorize,
 * token and redirect URLs, the token request body and its headers. Every override is final, and
 * only the authorization code passed to buildTokenBody varies.
 */
package com.selvavex;

import java.util.HashMap;
import java.util.Map;

public class SkyDriveAuthActivity extends OAuthActivity {
	
	@Override
	protected final int getRequestCode() {
		return ServiceIds.SKYDRIVE;
	}
	
	@Override
	protected final String getAuthUrl() {
    	return "https://login.live.com/oauth20_authorize.srf?client_id=YOUR_SKYDRIVE_CLIENT_ID&response_type=code&scope=wl.offline_access%20" +
    			"wl.skydrive_update&redirect_uri=https://login.live.com/oauth20_desktop.srf&display=touch";
    }
    
    @Override
    protected final String getTokenUrl() {
    	return "https://login.live.com/oauth20_token.srf";
    }
    
    @Override
    protected final String getRedirectUrl() {
    	return "https://login.live.com/oauth20_desktop.srf";
    }
    
    @Override
    protected final String buildTokenBody(String code) {
    	// The redirect_uri must equal the one sent in getAuthUrl, because the OAuth 2.0 token
    	// endpoint checks that the two match.
    	return "code=" + code + "&client_id=YOUR_SKYDRIVE_CLIENT_ID&redirect_uri=https://login.live.com/oauth20_desktop.srf&grant_type=authorization_code";
    }

    @Override
    protected final Map getHeaders() {
    	Map<String, String> headers = new HashMap<String, String>(1);
    	// Marks the body as form-encoded, which matches the key=value&… format built in
    	// buildTokenBody.
    	headers.put("Content-type", "application/x-www-form-urlencoded");
    	return headers;
    }
}
