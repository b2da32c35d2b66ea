package com.parse.twitter;

/**
 * Stand-in for the Twitter account of the signed-in Parse user.
 */
public class Twitter {
	private final String screenName;

	public Twitter(String screenName) {
		this.screenName = screenName;
	}

	public String getScreenName() {
		return screenName;
	}
}
