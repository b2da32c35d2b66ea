/*
 * Registers the phone for push messages off the main thread. onHandleIntent points the
 * TelvaLorClient singleton at the application context, then calls RegisterPhone with a listener.
 * Of that listener's callbacks, only the string one does anything: it logs the response. The list,
 * book-page and best-seller callbacks are left empty.
 */
package com.telvalor;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.telvalor.model.BestSellerCategory;
import com.telvalor.model.Book;
import com.telvalor.utils.IRequestListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers this install with the server for push messages. RequestCreator sends the stored
 * registrationKey, or its fallback built from the bbuid.
 */
public class RegistrationIntentService extends IntentService {
	private static final String TAG = "RegIntentService";

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The context is set before RegisterPhone so the request is built with the long-lived
		// application context rather than the short-lived service.
		TelvaLorClient.getInstance().setContext(getApplicationContext());
		TelvaLorClient.getInstance().RegisterPhone(new IRequestListener() {
			@Override
			public <T> void onComplete(String response) {
				Log.d(TAG, "registered");
			}

			@Override
			public <T> void onComplete(List<T> list) {
			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
			}

			@Override
			public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {
			}
		});
	}
}
