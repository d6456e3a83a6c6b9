package com.norratia.org.scribe.model;

/**
 * An OAuth token and its secret, handed between activities as a serializable extra.
 */
public class Token extends org.scribe.model.Token {

	private static final long serialVersionUID = 1L;

	public Token(String token, String secret) {
		super(token, secret);
	}

	public Token(String token, String secret, String rawResponse) {
		super(token, secret, rawResponse);
	}
}
