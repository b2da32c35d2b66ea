package com.facebook;

/**
 * Stand-in for a Facebook access token. There is none until a test calls setCurrentAccessToken.
 */
public class AccessToken {
	private static AccessToken current;
	final String userId;
	final String email;

	public AccessToken(String userId, String email) {
		this.userId = userId;
		this.email = email;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}
}
