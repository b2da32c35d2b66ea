/*
 * Callback that receives a raw response stream once a request finishes.
 */
package com.telvalor.utils;

import java.io.InputStream;

public interface IApiListener {

	void onComplete(final InputStream Response);

}
