/*
 * Calls are dropped here, not reported.
 */
package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK: sessions and events are accepted and dropped.
 */
public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void setUseHttps(boolean useHttps) {
	}

	public static void logEvent(String eventId) {
	}
}
