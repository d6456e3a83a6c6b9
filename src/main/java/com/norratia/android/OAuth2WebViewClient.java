package com.norratia.android;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.oauth.OAuthService;

/**
 * Watches the login pages for the callback. Its code is exchanged for the access token off the
 * main thread, the token goes to the service, and the activity closes. A callback without the
 * code is a failed login.
 */
public class OAuth2WebViewClient extends WebViewClient {

	private final String callback;
	private final OAuthService service;
	private final Token requestToken;
	private final Activity activity;
	private final String verifierParameter;

	public OAuth2WebViewClient(String callback, OAuthService service, Activity activity) {
		this(callback, service, null, activity, "code");
	}

	OAuth2WebViewClient(String callback, OAuthService service, Token requestToken, Activity activity, String verifierParameter) {
		this.callback = callback;
		this.service = service;
		this.requestToken = requestToken;
		this.activity = activity;
		this.verifierParameter = verifierParameter;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (!url.startsWith(callback))
			return false;
		final String verifier = Uri.parse(url).getQueryParameter(verifierParameter);
		if (verifier == null) {
			service.notifyFailure();
			activity.finish();
		} else {
			new Thread(new AccessTokenRequest(verifier)).start();
		}
		return true;
	}

	final class AccessTokenRequest implements Runnable {
		private final String verifier;

		AccessTokenRequest(String verifier) {
			this.verifier = verifier;
		}

		@Override
		public void run() {
			Token token = null;
			try {
				token = service.getAccessToken(requestToken, verifier);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Closed first, so that a party woken by the outcome finds the activity closing.
			activity.finish();
			if (token != null)
				service.notifySuccess(token);
			else
				service.notifyFailure();
		}
	}
}
