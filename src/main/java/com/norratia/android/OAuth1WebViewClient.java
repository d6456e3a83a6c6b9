package com.norratia.android;

import android.app.Activity;

import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.oauth.OAuthService;

/**
 * The OAuth 1 login: the callback's verifier and the request token get the access token.
 */
public class OAuth1WebViewClient extends OAuth2WebViewClient {

	public OAuth1WebViewClient(String callback, OAuthService service, Token requestToken, Activity activity) {
		super(callback, service, requestToken, activity, "oauth_verifier");
	}
}
