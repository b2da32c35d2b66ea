/*
 * Keeps downloaded bitmaps in a static map keyed by the URL string and shared by every loader
 * instance. Images not yet held are fetched one at a time on a static single-thread executor.
 * loadImage checks the map under its lock, queues a download when the image is missing and returns
 * null. The worker reads and decodes the stream, stores the bitmap and posts the listener call
 * through a main-looper handler.
 */
package com.telvalor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads remote images on one background thread and keeps those it loaded, so a second request for
 * the same URL is answered at once. Listeners are called on the main thread.
 */
public class ImageThreadLoader {
	private static final String TAG = "ImageThreadLoader";
	/**
	 * The map is static and unbounded, so entries last as long as the process. Every read and
	 * write locks on the map object itself.
	 */
	private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	/**
	 * One thread serves all loaders, so downloads run strictly in the order they were queued.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageLoadedListener {
		void imageLoaded(Bitmap imageBitmap);
	}

	/**
	 * Returns the image when it is already held, else null, and then loads it and calls the
	 * listener once it has arrived. A URL that cannot be parsed throws MalformedURLException.
	 */
	public Bitmap loadImage(final String uri, final ImageLoadedListener listener) throws MalformedURLException {
		synchronized (cache) {
			if (cache.containsKey(uri))
				return cache.get(uri);
		}
		// A malformed URI throws here, before anything is queued, so the listener is never called
		// for it.
		final URL url = new URL(uri);
		worker.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = readBitmap(url);
				// A failed or undecodable download stores nothing and never calls the listener, so
				// a later request for the same URL tries again. Two requests for a URL not yet
				// held both queue a download.
				if (bitmap == null)
					return;
				synchronized (cache) {
					cache.put(uri, bitmap);
				}
				handler.post(new Runnable() {
					public void run() {
						listener.imageLoaded(bitmap);
					}
				});
			}
		});
		return null;
	}

	private static Bitmap readBitmap(URL url) {
		try {
			InputStream in = url.openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.d(TAG, "could not load " + url + ": " + e.getMessage());
			return null;
		}
	}
}
