package com.telvalor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.telvalor.model.ListsModel;
import com.telvalor.stubserver.StubServer;
import com.telvalor.utils.ProxyWebClient;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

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
		System.setProperty(ProxyWebClient.SERVER_PROPERTY, server.address());
		// A device has an id of its own; the host starts without one.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong() | Long.MIN_VALUE));
		for (String name : new String[] {"mSelf", "mConnectionMgr"})
			clear(TelvaLorClient.class, name);
		for (String name : new String[] {"mSelf", "wishlist", "booklist", "listWishList"})
			clear(ListsModel.class, name);
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty(ProxyWebClient.SERVER_PROPERTY);
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
