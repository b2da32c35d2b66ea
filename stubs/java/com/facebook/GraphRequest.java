package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook Graph API "me" request: it answers, on the main thread, with the id and
 * e-mail that the access token carries, and not at all without a token.
 */
public class GraphRequest {
	private final AccessToken token;
	private final GraphJSONObjectCallback callback;

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		this.token = token;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, callback);
	}

	/**
	 * Ignored here, whereas the SDK sends these parameters, such as the requested fields.
	 */
	public void setParameters(Bundle parameters) {
	}

	public void executeAsync() {
		if (token == null)
			return;
		final JSONObject me = new JSONObject();
		try {
			me.put("id", token.userId);
			me.put("email", token.email);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(me, new GraphResponse());
			}
		});
	}
}
