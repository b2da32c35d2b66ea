package com.parse;

import android.content.Intent;

/**
 * Stand-in for Parse's Facebook link.
 */
public final class ParseFacebookUtils {
	private ParseFacebookUtils() {
	}

	public static boolean isLinked(ParseUser user) {
		return ParseUser.isLinked(user, "facebook");
	}

	/**
	 * Empty here; Parse finishes login.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
