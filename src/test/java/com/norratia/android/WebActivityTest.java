/*
 * Runs WebActivity on a login page for YouTube or Twitter served by the local NorratiaServer, then
 * replays the redirect the WebView would follow and checks what AuthCenter keeps. setUp starts the
 * server, sets norratia.server, and registers the app's key and secret with SignInService. Each
 * test opens a page through start(), then approves it, goes back, or hands the client a failing
 * callback. waitForLogin then gives TRUE or FALSE, and the activity should be finishing.
 */
package com.norratia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.norratia.org.scribe.model.Token;
import com.norratia.stubs.NorratiaServer;
import com.norratia.stubs.SignInService;
import com.norratia.stubs.TwitterApi;
import com.norratia.stubs.YoutubeApi;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthConfig;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	/**
	 * Used both as the callback extra and as the scribe callback, so approval redirects and the
	 * failure URLs all begin with it.
	 */
	private static final String CB = "http://127.0.0.1/done";
	private final AuthCenter auth = Norratia.getAuthCenter();
	private NorratiaServer server;
	private WebActivity activity;
	private WebView web;

	@Before
	public void setUp() throws Exception {
		server = NorratiaServer.start(0);
		System.setProperty("norratia.server", server.url());
		TestDevice.setUp();
		Norratia.start(RuntimeEnvironment.getApplication(), "key", "secret");
		// Set before any activity starts, since the tests read back the login events it tracks.
		NorratiaAnalytics.setRates(0, 0, 1, 0);
		SignInService.register("game", "game-secret");
		auth.getYoutubeAuth(true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The extras carry the OAuth variant, API class, app key, secret, scope, callback and, for
	 * Twitter, the request token; setup() runs the activity through resume, and the WebView must
	 * already have loaded the given URL.
	 */
	private void start(String oauth, Class<?> api, String url, Token token) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url)
				.putExtra("oauth", oauth).putExtra("class", api).putExtra("apiKey", "game")
				.putExtra("apiSecret", "game-secret").putExtra("scope", "upload").putExtra("callback", CB)
				.putExtra("token", token);
		activity = Robolectric.buildActivity(WebActivity.class, i).setup().get();
		web = activity.findViewById(R.id.webView);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
	}

	/** The user approves the login on the page at url; the answer is the page it sends the WebView to. */
	private static String approve(String url) throws Exception {
		// Redirects are not followed, so the 302's Location, the callback URL carrying the
		// service's answer, can be handed to the WebView client as if the page had navigated
		// there.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	private void reach(String url) {
		// The client must claim the URL by returning true rather than let the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
	}

	private static JSONObject lastEvent(String name) throws Exception {
		List<JSONObject> events = Norratia.getMixpanel().getTrackedEvents();
		// Only the newest event is read, so this must follow right after the action that tracks
		// it.
		JSONObject event = events.get(events.size() - 1);
		assertEquals(name, event.getString("event"));
		return event.getJSONObject("properties");
	}

	@Test
	public void youtubeLoginLeavesTokenAndCloses() throws Exception {
		// Scribe builds the authorization URL from the same key, secret, callback and scope the
		// activity receives.
		String url = new YoutubeApi().getAuthorizationUrl(new OAuthConfig("game", "game-secret", CB, null, "upload", null));
		start("2", YoutubeApi.class, url, null);
		assertEquals("Yes", lastEvent("LoginPresented").getString("Shared on Youtube"));
		reach(approve(url));
		assertEquals(Boolean.TRUE, auth.waitForLogin("Youtube", 10000));
		assertNotNull(auth.getYoutubeAuth(false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void twitterLoginLeavesToken() throws Exception {
		org.scribe.oauth.OAuthService twitter = new ServiceBuilder().provider(TwitterApi.class)
				.apiKey("game").apiSecret("game-secret").callback(CB).build();
		// Twitter's flow needs a request token from the service first; its token and secret reach
		// the activity in the token extra.
		org.scribe.model.Token requestToken = twitter.getRequestToken();
		String url = twitter.getAuthorizationUrl(requestToken);
		start("1", TwitterApi.class, url, new Token(requestToken.getToken(), requestToken.getSecret()));
		reach(approve(url));
		assertEquals(Boolean.TRUE, auth.waitForLogin("Twitter", 10000));
		assertNotNull(auth.getToken("Twitter"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backTracksFailureAndTellsService() throws Exception {
		// The server root is a page with no redirect; going back counts as a failed login, tracked
		// with Success set to No.
		start("2", YoutubeApi.class, server.url(), null);
		activity.findViewById(R.id.title_back_button).performClick();
		JSONObject props = lastEvent("ShareCredentialsCompleted");
		assertEquals("No", props.getString("Success"));
		assertEquals("Yes", props.getString("Shared on Youtube"));
		assertEquals(Boolean.FALSE, auth.waitForLogin("Youtube", 10000));
		assertTrue(activity.isFinishing());
	}

	/**
	 * Starts on a plain page and hands the client a callback directly, so the login must end
	 * without any token.
	 */
	private void assertLoginFails(String callback) throws Exception {
		start("2", YoutubeApi.class, server.url(), null);
		reach(callback);
		assertEquals(Boolean.FALSE, auth.waitForLogin("Youtube", 10000));
		assertNull(auth.getYoutubeAuth(false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void callbackWithErrorLeavesNoToken() throws Exception {
		assertLoginFails(CB + "?error=access_denied");
	}

	@Test
	public void codeRefusedByServiceLeavesNoToken() throws Exception {
		// A code that SignInService never issued, so exchanging it is refused.
		assertLoginFails(CB + "?code=forged");
	}
}
