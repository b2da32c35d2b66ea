package com.parse.ui;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Parse's login screen builder. The login screen is a sign-in service outside this
 * host: build() gives the intent that would open it, and its result comes back to the caller.
 */
public class ParseLoginBuilder {
	public static final String ACTION_LOGIN = "com.parse.ui.LOGIN";
	private final Intent intent = new Intent(ACTION_LOGIN);

	public ParseLoginBuilder(Context context) {
		intent.setPackage(context.getPackageName());
	}

	public ParseLoginBuilder setFacebookLoginEnabled(boolean enabled) {
		intent.putExtra("facebook", enabled);
		return this;
	}

	public ParseLoginBuilder setTwitterLoginEnabled(boolean enabled) {
		intent.putExtra("twitter", enabled);
		return this;
	}

	public ParseLoginBuilder setParseLoginEmailAsUsername(boolean emailAsUsername) {
		intent.putExtra("emailAsUsername", emailAsUsername);
		return this;
	}

	public ParseLoginBuilder setAppLogo(int appLogo) {
		intent.putExtra("appLogo", appLogo);
		return this;
	}

	/**
	 * Returns one shared Intent aimed by action; Parse's builder targets its login activity class.
	 */
	public Intent build() {
		return intent;
	}
}
