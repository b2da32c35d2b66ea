/*
 * Covers the launcher's start-up rules. These include the user id (taken from the Android ID or
 * generated), the start count, the welcome dialog, sign-in prompts, the wish-list import offer,
 * push routing and the network error. Most tests build BBLauncher with launch(), then read
 * BBPrefsFile through settings() and inspect started intents and shown dialogs. Every launch
 * raises openCount, so tests set or clear preference keys between launches to reach the start
 * number a rule depends on. signOut runs after each test so that a Parse user or Facebook token
 * set by one test does not reach the next.
 */
package com.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginBuilder;
import com.telvalor.activities.BBLauncher;
import com.telvalor.activities.BooksActivity;
import com.telvalor.activities.preferences;
import com.telvalor.model.Book;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LauncherTest extends AppHarness {

	@After
	public void signOut() {
		// Clearing both sessions keeps later tests from starting signed in.
		ParseUser.logOut();
		AccessToken.setCurrentAccessToken(null);
	}

	static SharedPreferences settings() {
		// Same file name and private mode as the app, so edits here are what the launcher reads on
		// its next start.
		return RuntimeEnvironment.getApplication().getSharedPreferences("BBPrefsFile", 0);
	}

	static BBLauncher launch() {
		// setup() drives the activity through create, start and resume, so start-up rules run
		// before this returns.
		return Robolectric.buildActivity(BBLauncher.class).setup().get();
	}

	@Test
	public void firstRunStoresUserRegistersAndShowsWelcomeAndDashboard() {
		// The emulator's Android ID is read first; the first launch must store exactly this as
		// bbuid and count itself as start 1.
		String androidId = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		BBLauncher activity = launch();
		assertEquals(androidId, settings().getString("bbuid", ""));
		assertEquals(1, settings().getInt("openCount", 0));
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(welcome.isShowing());
		// The welcome text names the detected country and currency; under the default test locale
		// these are the United States and $.
		assertTrue(shadowOf(welcome).getMessage().toString().contains("in United States and show prices in $."));
		// The welcome's neutral button opens the preferences screen.
		welcome.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertNotNull(started(activity, preferences.class.getName()));
		// A first start also queues RegistrationIntentService.
		assertEquals(RegistrationIntentService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		for (int id : new int[] {R.id.btn_search, R.id.btn_wishlist, R.id.btn_bookshelf, R.id.btn_notifications,
				R.id.btn_bestsellers, R.id.btn_freebooks, R.id.btn_deals, R.id.btn_recommendations, R.id.btn_lists})
			assertNotNull(activity.findViewById(id));
	}

	/** The books of the wish list that the server gives under this Facebook id, once it has some. */
	static void waitForFriendsWishList(final String fbuid, final int size) {
		// The anonymous listener cannot assign a local, so it publishes the list through an
		// AtomicReference that the polling lambda reads.
		final AtomicReference<ArrayList<Book>> friendsList = new AtomicReference<ArrayList<Book>>();
		waitFor(() -> {
			// The list is requested again on every poll, because the server may not hold the books
			// yet.
			TelvaLorClient.getInstance().getWishListFb(fbuid, 1, new Listener() {
				public void onComplete(ArrayList<Book> list, int pages) {
					friendsList.set(list);
				}
			});
			settle();
			// Passes only when the list has arrived and holds exactly size books.
			return friendsList.get() != null && friendsList.get().size() == size;
		});
	}

	@Test
	public void registrationServiceRegistersTheInstallWithTheServer() {
		BBLauncher launcher = launch();
		// fbuid is stored before the service runs so that registration can link this install to
		// that Facebook id.
		settings().edit().putString("fbuid", "fb-12").commit();
		TelvaLorClient.getInstance().setContext(launcher);
		// The book goes into this install's own wish list under bbuid. It is visible under fb-12
		// only once registration has linked the two.
		TelvaLorClient.getInstance().addToWishList("0141439513", settings().getString("bbuid", ""), new Listener());
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The launcher only queues the service, so it is started by hand with the queued intent
		// (flags 0, start id 1).
		Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
		waitForFriendsWishList("fb-12", 1);
	}

	@Test
	public void userIdAndStartCountRules() {
		// An empty Android ID is not used; a generated 36-character id is stored instead.
		setAndroidId("");
		launch();
		String random = settings().getString("bbuid", "");
		assertEquals(36, random.length());
		// The second start keeps the same id and counts 2.
		launch();
		assertEquals(random, settings().getString("bbuid", ""));
		assertEquals(2, settings().getInt("openCount", 0));

		settings().edit().clear().commit();
		// This particular Android ID is also refused in favour of a generated one.
		setAndroidId("9774d56d682e549c");
		launch();
		assertEquals(36, settings().getString("bbuid", "").length());

		// A stored bbuid with that value is replaced too. Because openCount was removed, the start
		// counts as the first again and shows the welcome.
		settings().edit().putString("bbuid", "9774d56d682e549c").remove("openCount").commit();
		launch();
		assertNotEquals("9774d56d682e549c", settings().getString("bbuid", ""));
		assertTrue(alertShown("Welcome to TelvaLor"));
		assertEquals(1, settings().getInt("openCount", 0));
	}

	static void setAndroidId(String id) {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	@Test
	public void everySecondStartAsksForSignInAndATwitterSignInIsStored() {
		launch();
		BBLauncher second = launch();
		// The second start asks for sign-in through the Parse login screen.
		Intent login = started(second, ParseLoginBuilder.ACTION_LOGIN);
		assertNotNull(login);
		ParseUser.setCurrentUser(new ParseUser("twitter", "bookworm"));
		// Returning RESULT_OK with a Twitter user signed in stores the user name under "twitter".
		shadowOf(second).receiveResult(login, Activity.RESULT_OK, new Intent());
		assertEquals("bookworm", settings().getString("twitter", ""));
		BBLauncher third = launch();
		// The third start asks nothing, so only every second start prompts.
		assertNull(started(third, ParseLoginBuilder.ACTION_LOGIN));
	}

	@Test
	public void aFacebookSignInStoresTheAccountAndRegistersItWithTheServer() {
		BBLauncher launcher = launch();
		// openCount is forced to 1 so that the next launch is the second start, which prompts for
		// sign-in.
		launcher.getSharedPreferences("BBPrefsFile", 0).edit().putInt("openCount", 1).commit();
		BBLauncher second = launch();
		ParseUser.setCurrentUser(new ParseUser("facebook", "Reader"));
		// With a Facebook token current, the login result stores its user id as fbuid and its
		// email as facebookemail.
		AccessToken.setCurrentAccessToken(new AccessToken("fb-77", "reader@mailbox.example"));
		shadowOf(second).receiveResult(started(second, ParseLoginBuilder.ACTION_LOGIN), Activity.RESULT_OK, new Intent());
		idle();
		assertEquals("fb-77", settings().getString("fbuid", ""));
		assertEquals("reader@mailbox.example", settings().getString("facebookemail", ""));

		TelvaLorClient.getInstance().setContext(second);
		TelvaLorClient.getInstance().addToWishList("0141439513", settings().getString("bbuid", ""), new Listener());
		// Passes only once the server shows this install's wish-listed book under the signed-in
		// Facebook id.
		waitForFriendsWishList("fb-77", 1);
	}

	@Test
	public void everyFifthStartWithoutAnImportOffersIt() {
		launch();
		// With openCount at 4, the next launch is the fifth start.
		settings().edit().putInt("openCount", 4).commit();
		launch();
		assertTrue(alertShown("Import wish list from Amazon.com"));
		// Dialogs are dismissed so the next check cannot see this import offer again.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			dialog.dismiss();
		// Once importDone is "YES", the fifth start no longer offers the import.
		settings().edit().putInt("openCount", 4).putString("importDone", "YES").commit();
		launch();
		assertFalse(alertShown("Import wish list from Amazon.com"));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void outsideTheUsTheDealsButtonIsEmptied() {
		BBLauncher launcher = launch();
		TextView deals = (TextView) launcher.findViewById(R.id.btn_deals);
		// Under a German locale the deals button shows no text, and tapping it starts nothing.
		assertEquals("", deals.getText().toString());
		deals.performClick();
		assertNull(started(launcher, BooksActivity.class.getName()));
	}

	/** Opens the launcher as a push notification does, with these extras; a null url is left out. */
	static BBLauncher launchFromPush(String action, String url) {
		Intent push = new Intent(RuntimeEnvironment.getApplication(), BBLauncher.class);
		push.putExtra("action", action);
		// Without a url extra, the launcher routes on the action alone.
		if (url != null)
			push.putExtra("url", url);
		return Robolectric.buildActivity(BBLauncher.class, push).setup().get();
	}

	@Test
	public void aPushMessageOpensItsUrlOrItsList() {
		BBLauncher launcher = launchFromPush("deals", "http://www.amazon.com/dp/0142437247");
		// A push carrying a url opens that url directly.
		assertEquals("http://www.amazon.com/dp/0142437247", started(launcher, Intent.ACTION_VIEW).getDataString());
		// Without a url, both "deals" and "notifications" are passed on unchanged as
		// BooksActivity's action.
		for (String action : new String[] {"deals", "notifications"})
			assertEquals(action, started(launchFromPush(action, null), BooksActivity.class.getName()).getStringExtra("action"));
	}

	@Test
	public void withoutANetworkTheButtonsShowTheNetworkError() {
		BBLauncher launcher = launch();
		// With no network, a dashboard button shows the network error instead of opening its
		// screen.
		network(launcher, null);
		launcher.findViewById(R.id.btn_wishlist).performClick();
		assertTrue(alertShown("Network error"));
		assertNull(started(launcher, BooksActivity.class.getName()));
	}
}
