/*
 * Unlike Parse, returns a new Twitter on each call.
 */
package com.parse;

import com.parse.twitter.Twitter;

/**
 * Stand-in for Parse's Twitter link.
 */
public final class ParseTwitterUtils {
	private ParseTwitterUtils() {
	}

	public static boolean isLinked(ParseUser user) {
		return ParseUser.isLinked(user, "twitter");
	}

	public static Twitter getTwitter() {
		ParseUser user = ParseUser.getCurrentUser();
		return new Twitter(user == null ? null : user.screenName);
	}
}
