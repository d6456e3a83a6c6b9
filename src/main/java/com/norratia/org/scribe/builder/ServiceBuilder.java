/*
 * Wraps Scribe's builder, forwarding each setting to it while keeping the provider class. build()
 * then gives the wrapping OAuthService both Scribe's service and the class it takes the network
 * name from.
 */
package com.norratia.org.scribe.builder;

import com.norratia.org.scribe.oauth.OAuthService;

import org.scribe.builder.api.Api;

/**
 * Builds an OAuthService for a provider class; the OAuth work is Scribe's.
 */
public class ServiceBuilder {

	private final org.scribe.builder.ServiceBuilder builder = new org.scribe.builder.ServiceBuilder();
	private Class<? extends Api> provider;

	public ServiceBuilder provider(Class<? extends Api> apiClass) {
		provider = apiClass;
		builder.provider(apiClass);
		return this;
	}

	public ServiceBuilder apiKey(String apiKey) {
		builder.apiKey(apiKey);
		return this;
	}

	public ServiceBuilder apiSecret(String apiSecret) {
		builder.apiSecret(apiSecret);
		return this;
	}

	public ServiceBuilder scope(String scope) {
		builder.scope(scope);
		return this;
	}

	public ServiceBuilder callback(String callback) {
		builder.callback(callback);
		return this;
	}

	public OAuthService build() {
		// provider must have been called first, since the wrapper takes the network name from that
		// class.
		return new OAuthService(builder.build(), provider);
	}
}
