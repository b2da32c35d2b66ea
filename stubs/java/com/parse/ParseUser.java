package com.parse;

/**
 * Stand-in for the Parse sign-in user. Nobody is signed in until a test calls setCurrentUser.
 */
public class ParseUser {
	/**
	 * Held in memory only; Parse also keeps the current user on disk.
	 */
	private static ParseUser current;
	final String linkedService;
	final String screenName;

	/** A user signed in through "facebook" or "twitter", under the given screen name. */
	public ParseUser(String linkedService, String screenName) {
		this.linkedService = linkedService;
		this.screenName = screenName;
	}

	public static ParseUser getCurrentUser() {
		return current;
	}

	public static void setCurrentUser(ParseUser user) {
		current = user;
	}

	public static void logOut() {
		current = null;
	}

	static boolean isLinked(ParseUser user, String service) {
		return user != null && service.equals(user.linkedService);
	}
}
