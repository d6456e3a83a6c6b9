/* Stand-in: YouTube's OAuth 2 provider for Scribe, pointed at SignInService (norratia.server). */
package com.norratia.stubs;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;
import org.scribe.utils.OAuthEncoder;

/**
 * Sends sign-in and token requests to the norratia.server sign-in pages, not Google's hosts.
 */
public class YoutubeApi extends DefaultApi20 {

    @Override
    public String getAccessTokenEndpoint() {
        return SignInService.base() + "2/token";
    }

    @Override
    public String getAuthorizationUrl(OAuthConfig c) {
        return SignInService.base() + "2/auth?response_type=code&client_id=" + OAuthEncoder.encode(c.getApiKey())
                + "&redirect_uri=" + OAuthEncoder.encode(c.getCallback()) + "&scope=" + OAuthEncoder.encode(c.getScope());
    }
}
