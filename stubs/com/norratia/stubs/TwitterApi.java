/* Stand-in: Twitter's OAuth 1.0a provider for Scribe, pointed at SignInService (norratia.server). */
package com.norratia.stubs;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

/**
 * Sends each sign-in step to the norratia.server sign-in pages, not Twitter's hosts.
 */
public class TwitterApi extends DefaultApi10a {

    @Override
    public String getRequestTokenEndpoint() {
        return SignInService.base() + "1/request_token";
    }

    @Override
    public String getAccessTokenEndpoint() {
        return SignInService.base() + "1/access_token";
    }

    @Override
    public String getAuthorizationUrl(Token requestToken) {
        return SignInService.base() + "1/authorize?oauth_token=" + requestToken.getToken();
    }
}
