package com.norratia.org.scribe.oauth;

import com.norratia.android.Norratia;
import com.norratia.org.scribe.model.Token;

import org.scribe.builder.api.Api;
import org.scribe.model.Verifier;

/**
 * A login to one share network. The access token goes to the AuthCenter under the network's name,
 * which is the provider class's name without its "Api" ending.
 */
public class OAuthService {

	private final org.scribe.oauth.OAuthService service;
	private final String networkName;

	public OAuthService(org.scribe.oauth.OAuthService service, Class<? extends Api> provider) {
		this.service = service;
		this.networkName = provider.getSimpleName().replaceFirst("Api$", "");
		Norratia.getAuthCenter().loginStarted(networkName);
	}

	public String getNetworkName() {
		return networkName;
	}

	/**
	 * Makes a network request, so it is not to be called on the main thread. OAuth 2 takes no
	 * request token.
	 */
	public Token getAccessToken(Token requestToken, String verifier) {
		org.scribe.model.Token token = service.getAccessToken(requestToken, new Verifier(verifier));
		return new Token(token.getToken(), token.getSecret(), token.getRawResponse());
	}

	public void notifySuccess(Token accessToken) {
		Norratia.getAuthCenter().loginFinished(networkName, accessToken);
	}

	public void notifyFailure() {
		Norratia.getAuthCenter().loginFinished(networkName, null);
	}
}
