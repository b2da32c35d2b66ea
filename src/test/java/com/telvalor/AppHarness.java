/*
 * Base for the app tests. Each test gets a new StubServer whose address goes into the property
 * that ProxyWebClient reads, plus a device-like clock and a random device id. The TelvaLorClient
 * and ListsModel static fields are nulled by reflection. The helpers drive the app through
 * Robolectric shadows: they read started intents, switch the network, find alerts and loading
 * dialogs, and query the server through the app's own client. waitFor is the single wait loop. It
 * idles the main looper so that callbacks posted from background requests run, and settle and the
 * count and wish-list queries build on it.
 */
package com.telvalor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.telvalor.model.BestSellerCategory;
import com.telvalor.model.Book;
import com.telvalor.model.ListsModel;
import com.telvalor.stubserver.StubServer;
import com.telvalor.utils.IRequestListener;
import com.telvalor.utils.ProxyWebClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the server replacement for each test and points the app at it; clears the app's static
 * singletons, which outlive a test, so each test starts as a new install.
 */
@RunWith(AppRunner.class)
public abstract class AppHarness {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new StubServer();
		// The property is set before anything builds a request, because ProxyWebClient reads it on
		// every call.
		System.setProperty(ProxyWebClient.SERVER_PROPERTY, server.address());
		// A device has a clock and an id of its own; the host starts at another time and without one.
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong() | Long.MIN_VALUE));
		// Fields are looked up by name. A renamed field makes getDeclaredField throw
		// NoSuchFieldException, and then every test fails in setup.
		for (String name : new String[] {"mSelf", "mConnectionMgr"})
			clear(TelvaLorClient.class, name);
		for (String name : new String[] {"mSelf", "mContext", "wishlist", "booklist", "listWishList"})
			clear(ListsModel.class, name);
	}

	@After
	public void stopServer() {
		server.stop();
		// With the property cleared, ProxyWebClient falls back to BASEURI.
		System.clearProperty(ProxyWebClient.SERVER_PROPERTY);
	}

	/**
	 * Works only on static fields: Field.set with a null target on an instance field throws.
	 */
	protected static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** A request listener whose callbacks do nothing unless overridden. */
	protected static class Listener implements IRequestListener {
		public <T> void onComplete(List<T> list) {
		}

		public void onComplete(ArrayList<Book> list, int pages) {
		}

		public void onCompleteBestSellers(ArrayList<BestSellerCategory> list) {
		}

		public <T> void onComplete(String response) {
		}
	}

	/** The latest activity that this one started with the given class or action, else null. */
	protected static Intent started(Activity from, String classOrAction) {
		// Drains the whole queue of started intents. A later call therefore sees only intents
		// started after this one, and among several matches the last one wins.
		Intent found = null;
		Intent next;
		while ((next = shadowOf(from).getNextStartedActivity()) != null) {
			String name = next.getComponent() == null ? null : next.getComponent().getClassName();
			if (classOrAction.equals(name) || classOrAction.equals(next.getAction()))
				found = next;
		}
		return found;
	}

	/** Sets the network that this context sees, null for none, and returns the one it saw. */
	protected static NetworkInfo network(Context context, NetworkInfo info) {
		// The previous network is returned so the caller can put it back, as offlineThenOnline
		// does.
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo was = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(info);
		return was;
	}

	/** Takes the step without a network, closes the network error that it must show, then takes it online. */
	protected static void offlineThenOnline(Context context, Runnable step) {
		// The step runs twice, so it must be repeatable. The idle after dismiss runs the dismissal
		// before the network comes back.
		NetworkInfo online = network(context, null);
		step.run();
		assertTrue(alertShown("Network error"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		idle();
		network(context, online);
		step.run();
	}

	/** The recommendations count that the server answers for the app's user. */
	protected static String recommendationsNumber() {
		return count(true);
	}

	/** The count of new price alerts that the server answers for the app's user. */
	protected static String notificationsNumber() {
		return count(false);
	}

	private static String count(boolean recommendations) {
		final AtomicReference<String> number = new AtomicReference<String>();
		Listener listener = new Listener() {
			public <T> void onComplete(String response) {
				number.set(response);
			}
		};
		// The context is set first so the query works even when no activity has given the
		// singleton one since setup cleared it.
		TelvaLorClient.getInstance().setContext(RuntimeEnvironment.getApplication());
		if (recommendations)
			TelvaLorClient.getInstance().getRecommendationsNumber(listener);
		else
			TelvaLorClient.getInstance().getNotificationsNumber(listener);
		// The first string the listener receives is the answer. If none comes, waitFor fails after
		// ten seconds.
		waitFor(() -> number.get() != null);
		return number.get();
	}

	/** The user's wish list as the server answers it to the app. */
	protected static List<String> serverWishList() {
		final AtomicReference<List<String>> asins = new AtomicReference<List<String>>();
		TelvaLorClient.getInstance().setContext(RuntimeEnvironment.getApplication());
		String bbuid = RuntimeEnvironment.getApplication().getSharedPreferences("BBPrefsFile", 0).getString("bbuid", "");
		// Asks for page 1 only, so the result holds just the ASINs the server puts on the first
		// page.
		TelvaLorClient.getInstance().getWishList(bbuid, 1, new Listener() {
			public void onComplete(ArrayList<Book> list, int pages) {
				List<String> result = new ArrayList<String>();
				for (Book b : list)
					result.add(b.ASIN);
				asins.set(result);
			}
		});
		waitFor(() -> asins.get() != null);
		return asins.get();
	}

	/** True when an alert with this title is showing. */
	protected static boolean alertShown(String title) {
		// ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly. The title
		// goes through String.valueOf, so a null title matches only the text "null".
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
					&& title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				return true;
		return false;
	}

	/** True once a loading dialog has been shown and every one shown is closed again. */
	protected static boolean loaded() {
		// Returns false while no loading dialog has ever been shown, so waiting on it also waits
		// for a load to begin.
		boolean shown = false;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				shown = true;
				if (dialog.isShowing())
					return false;
			}
		}
		return shown;
	}

	/** Runs what the main looper holds now. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for half a second, time enough for requests already sent. */
	protected static void settle() {
		// Uses wall-clock time, because the requests run on real threads against the stub server.
		final long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected static void waitFor(BooleanSupplier condition) {
		// Each round idles the looper, tests the condition, checks the deadline and then sleeps 20
		// ms. A condition that holds on the last round still passes, because the timeout is
		// checked only after a failed test.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt is turned into a test failure rather than being swallowed.
				throw new AssertionError(e);
			}
		}
	}
}
