package com.norratia.android;

import com.norratia.org.scribe.model.Token;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the access token of each share network, by the network's name in lower case, and lets
 * a caller wait for the outcome of a login.
 */
public class AuthCenter {

	private final Map<String, Token> tokens = new HashMap<String, Token>();
	private final Map<String, Boolean> outcomes = new HashMap<String, Boolean>();

	/**
	 * Forgets the outcome of an earlier login, so that waitForLogin waits for this one.
	 */
	public synchronized void loginStarted(String network) {
		outcomes.remove(network.toLowerCase());
	}

	/**
	 * A null token is a failed login and leaves any token held before.
	 */
	public synchronized void loginFinished(String network, Token token) {
		String key = network.toLowerCase();
		if (token != null)
			tokens.put(key, token);
		outcomes.put(key, token != null);
		notifyAll();
	}

	public synchronized Token getToken(String network) {
		return tokens.get(network.toLowerCase());
	}

	/**
	 * Returns YouTube's access token, or null. With clear, the token is dropped once read, so
	 * the next share asks for a new login.
	 */
	public synchronized String getYoutubeAuth(boolean clear) {
		Token token = clear ? tokens.remove("youtube") : tokens.get("youtube");
		return token == null ? null : token.getToken();
	}

	/**
	 * Waits up to timeoutMillis for the next login to the network to end, and tells whether it
	 * gave a token; null when none ended in time.
	 */
	public synchronized Boolean waitForLogin(String network, long timeoutMillis) throws InterruptedException {
		String key = network.toLowerCase();
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (!outcomes.containsKey(key)) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
		return outcomes.remove(key);
	}
}
