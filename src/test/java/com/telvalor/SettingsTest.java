/*
 * Covers the settings screen, the launcher menu and the friends screen. lowestAlertPrice asks the
 * server for the stored user's first page of notifications. It returns the lowestPrice of the book
 * with the given ASIN, or 0 if that book is absent. The first test adds a wish-list book, changes
 * country and condition, and leaves the screen; it then waits for the alert price to follow.
 */
package com.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.parse.ui.ParseLoginBuilder;
import com.telvalor.activities.BBLauncher;
import com.telvalor.activities.FriendsActivity;
import com.telvalor.activities.preferences;
import com.telvalor.model.Book;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppHarness {

	/** The lowest price of the user's price alert for this book, as the server answers it. */
	static int lowestAlertPrice(final String asin) {
		final String bbuid = LauncherTest.settings().getString("bbuid", "");
		final AtomicInteger price = new AtomicInteger(-1);
		TelvaLorClient.getInstance().setContext(RuntimeEnvironment.getApplication());
		TelvaLorClient.getInstance().getNotifications(bbuid, 1, new Listener() {
			public void onComplete(ArrayList<Book> list, int pages) {
				// The value stays 0 when the ASIN is not listed, so waits for 539 or 710 keep
				// failing until the book appears; with duplicates the last match wins.
				int lowest = 0;
				for (Book b : list)
					if (b.ASIN.equals(asin))
						lowest = b.lowestPrice;
				price.set(lowest);
			}
		});
		// -1 marks that the callback has not run yet.
		waitFor(() -> price.get() != -1);
		return price.get();
	}

	@Test
	public void settingsTakeTheLocaleOnceAndLeavingSendsTheUserRecord() {
		BBLauncher launcher = LauncherTest.launch();
		TelvaLorClient.getInstance().setContext(launcher);
		// The answer is ignored; the wait below checks the add through the alert price, which is
		// in cents, so 5.39 is 539.
		TelvaLorClient.getInstance().addToWishList("0141439513", LauncherTest.settings().getString("bbuid", ""), new Listener());
		// With any condition the Kindle version at 5.39 is the lowest.
		waitFor(() -> lowestAlertPrice("0141439513") == 539);

		launcher.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		// The intent the menu started is kept to open the screen twice.
		Intent open = started(launcher, preferences.class.getName());
		ActivityController<preferences> first = Robolectric.buildActivity(preferences.class, open).setup();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(launcher);
		// The first opening fills country and currency from the locale, US and USD here, and turns
		// recommendations on.
		assertEquals("US", prefs.getString("countryPref", ""));
		assertEquals("USD", prefs.getString("currencyPref", ""));
		assertTrue(prefs.getBoolean("recommendationsPref", false));
		((ListPreference) first.get().findPreference("countryPref")).setValue("GB");
		((ListPreference) first.get().findPreference("conditionPref")).setValue("Used");
		// Pausing and then stopping is how the screen is left. The price then moves to 710, that
		// is 360 for the used copy plus 350 for shipping.
		first.pause().stop();
		// Used copies only: the cheapest is 3.60 plus 3.50 shipping.
		waitFor(() -> lowestAlertPrice("0141439513") == 710);

		// A second opening keeps GB instead of taking the locale again.
		Robolectric.buildActivity(preferences.class, open).setup();
		assertEquals("GB", prefs.getString("countryPref", ""));
	}

	@Test
	public void menuSendsRecommendationAndFeedbackMailsAndAsksForSignIn() {
		BBLauncher launcher = LauncherTest.launch();
		launcher.onOptionsItemSelected(new RoboMenuItem(R.id.recommend));
		assertEquals("Check TelvaLor", started(launcher, Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_SUBJECT));
		launcher.onOptionsItemSelected(new RoboMenuItem(R.id.feedback));
		Intent feedback = started(launcher, Intent.ACTION_SEND);
		assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).endsWith(LauncherTest.settings().getString("bbuid", "")));
		launcher.onOptionsItemSelected(new RoboMenuItem(R.id.login));
		assertNotNull(started(launcher, ParseLoginBuilder.ACTION_LOGIN));
	}

	@Test
	public void friendsScreenInvitesByMail() {
		FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		assertNotNull(((ListView) ((ViewGroup) friends.findViewById(R.id.body)).getChildAt(0)).getAdapter());
		friends.findViewById(R.id.btn_header_r).performClick();
		// Item 1, the second in the dialog's list, is taken as the mail invite.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Check TelvaLor", started(friends, Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
