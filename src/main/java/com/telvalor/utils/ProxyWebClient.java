/*
 * Makes one GET per call through a client that is created lazily and then shared. RequestCreator
 * builds the request, and its base address is swapped when the server property is set. The body is
 * read fully into memory, and only then is the status checked.
 */
package com.telvalor.utils;

import android.content.Context;
import android.util.Log;

import com.telvalor.URIConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends the request that RequestCreator builds for a request type and returns the response body.
 * The server address is a setting: the system property "telvalor.server" takes the place of
 * URIConstants.BASEURI when it is set.
 */
public class ProxyWebClient {
	private static final String TAG = "ProxyWebClient";
	public static final String SERVER_PROPERTY = "telvalor.server";
	private static CloseableHttpClient mClient;

	/**
	 * Returns the whole body, or null when the request fails or the server answers with an error
	 * status.
	 */
	public static InputStream execute(int request_type, HashMap<String, String> params, Context context) {
		try {
			HttpGet request = RequestCreator.create(request_type, params, context);
			String uri = request.getURI().toString();
			String server = System.getProperty(SERVER_PROPERTY);
			if (server != null && uri.startsWith(URIConstants.BASEURI)) {
				request.setURI(URI.create(server + uri.substring(URIConstants.BASEURI.length())));
			}
			// The client is created on the first call and reused by every later call.
			if (mClient == null)
				mClient = HttpClients.createDefault();
			HttpResponse response = mClient.execute(request);
			// The entity is consumed before the status check, so the connection can be reused even
			// after an error answer. The caller gets an in-memory stream that needs no network.
			byte[] body = EntityUtils.toByteArray(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				Log.d(TAG, "status " + status + " for " + request.getURI());
				return null;
			}
			return new ByteArrayInputStream(body);
		} catch (IOException e) {
			Log.d(TAG, "request failed: " + e.getMessage());
		}
		return null;
	}
}
