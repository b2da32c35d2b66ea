/*
 * Runs the deal, recommendation and price-alert screens end to end under Robolectric. Each test
 * opens the launcher or a list screen, waits until a list adapter reaches an expected row count,
 * and then checks row texts, dashboard badges and the intents the screen starts. The helpers text
 * and badge read a row field and the count drawn over a dashboard button. The list, row,
 * fromDashboard and book helpers come from the sibling tests. One step can decide what the next
 * launcher shows, because steps share the test server and the BBPrefsFile preferences: a
 * wish-listed book or a stored visit date carries over.
 */
package com.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.telvalor.activities.BBLauncher;
import com.telvalor.activities.BooksActivity;
import com.telvalor.activities.ListmaniaSearchActivity;
import com.telvalor.activities.Whyactivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DealsTest extends AppHarness {

	/**
	 * Throws ClassCastException if id names a widget that is not a TextView. If the row has no
	 * such view, findViewById gives null and getText throws NullPointerException.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The badge that the launcher put over this dashboard button, or null. */
	static String badge(BBLauncher launcher, int button) {
		// Only a button wrapped in a FrameLayout can carry a badge; any other parent means there
		// is no badge.
		View target = launcher.findViewById(button);
		if (!(target.getParent() instanceof FrameLayout))
			return null;
		// Child 1 is taken as the badge because the button itself sits at child 0 of the wrapper.
		View badge = ((FrameLayout) target.getParent()).getChildAt(1);
		// A hidden badge also yields null, so tests treat "no badge" and "badge hidden" alike;
		// with three recommendations this returns "3".
		return badge instanceof BadgeView && badge.getVisibility() == View.VISIBLE ? ((BadgeView) badge).getText().toString() : null;
	}

	@Test
	public void dealsOfTheDayShowTodaysDealAndOlderOnesAndOpenTheStore() {
		BooksActivity deals = MyListsTest.fromDashboard(R.id.btn_deals, BooksActivity.class);
		final ListView list = SearchTest.list(deals);
		// The adapter fills asynchronously, so rows are read only after all three (today's deal
		// plus older ones) have arrived.
		waitFor(() -> list.getAdapter().getCount() == 3);
		View today = MyListsTest.row(list, 0);
		// Daily deal prices put the currency sign after the amount, unlike the monthly list below.
		assertEquals("2.99$ Today!", text(today, R.id.item_deal));
		assertEquals("Original price: 14.0$", text(today, R.id.item_price));
		assertEquals(View.VISIBLE, today.findViewById(R.id.item_price).getVisibility());
		// Only the prefix is checked because the rest of the label is the deal's formatted date.
		assertTrue(text(MyListsTest.row(list, 1), R.id.item_deal).startsWith("Old deal: 1.99$ on "));
		shadowOf(list).performItemClick(0);
		// Tapping today's deal opens the book's store page for its ASIN; startsWith allows
		// anything the app appends to the link.
		assertTrue(started(deals, Intent.ACTION_VIEW).getDataString().startsWith("http://www.amazon.com/dp/0142437247"));
	}

	@Test
	public void monthlyDealsOpenFromTheirPushMessage() {
		// A push with an action and no url is forwarded to BooksActivity rather than opened as a
		// link.
		BBLauncher launcher = LauncherTest.launchFromPush("monthlydeals", null);
		Intent intent = started(launcher, BooksActivity.class.getName());
		assertEquals("monthlydeals", intent.getStringExtra("action"));
		// Robolectric only records started activities, so the forwarded intent is built into a
		// real BooksActivity here.
		final ListView list = SearchTest.list(Robolectric.buildActivity(BooksActivity.class, intent).setup().get());
		waitFor(() -> list.getAdapter().getCount() == 4);
		// Monthly deals put the currency sign before the amount.
		assertEquals("$0.99", text(MyListsTest.row(list, 0), R.id.item_deal));
	}

	@Test
	public void recommendationsShowWhyAndLeaveOutRowsScrolledPast() {
		// Viewing a book's details is what leads the server to report three recommendations.
		BookDetailsTest.openDetails("0141439513");
		waitFor(() -> "3".equals(recommendationsNumber()));
		final BBLauncher launcher = Robolectric.buildActivity(BBLauncher.class).setup().get();
		waitFor(() -> "3".equals(badge(launcher, R.id.btn_recommendations)));

		launcher.findViewById(R.id.btn_recommendations).performClick();
		final BooksActivity recommended = Robolectric.buildActivity(BooksActivity.class,
				started(launcher, BooksActivity.class.getName())).setup().get();
		final ListView list = SearchTest.list(recommended);
		// Prices arrive after the rows, so the wait also requires a best price on the first book.
		waitFor(() -> list.getAdapter().getCount() == 3 && SearchTest.book(list, 0).bestprice > 0);
		View row = MyListsTest.row(list, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.buttonWhy).getVisibility());
		row.findViewById(R.id.buttonWhy).performClick();
		Intent why = started(recommended, Whyactivity.class.getName());
		// The Why button passes the row's ASIN to Whyactivity.
		assertEquals(SearchTest.book(list, 0).ASIN, why.getStringExtra("ASIN"));
		final ListView reasons = SearchTest.list(Robolectric.buildActivity(Whyactivity.class, why).setup().get());
		waitFor(() -> reasons.getAdapter().getCount() == 1);
		// The single reason given is the book whose details were opened at the start.
		assertEquals("Pride and Prejudice", SearchTest.book(reasons, 0).Title);

		// Arguments are first visible 2, visible count 1, total 3, so rows 0 and 1 have been
		// scrolled past. After the same report is sent twice, the count ends at 3 − 2 = 1, not
		// lower.
		recommended.onScroll(list, 2, 1, 3);
		recommended.onScroll(list, 2, 1, 3);
		waitFor(() -> "1".equals(recommendationsNumber()));
	}

	@Test
	public void badgesStayHiddenForZeroAndForNoAnswer() {
		final BBLauncher launcher = Robolectric.buildActivity(BBLauncher.class).setup().get();
		// With the server answering zero, the count reads "0" and neither badge is shown.
		assertEquals("0", recommendationsNumber());
		settle();
		assertEquals(null, badge(launcher, R.id.btn_recommendations));
		assertEquals(null, badge(launcher, R.id.btn_notifications));
		// With the server stopped there is no answer: the count is the empty string and the badge
		// still stays hidden.
		server.stop();
		BBLauncher offline = Robolectric.buildActivity(BBLauncher.class).setup().get();
		assertEquals("", recommendationsNumber());
		settle();
		assertEquals(null, badge(offline, R.id.btn_recommendations));
	}

	@Test
	public void priceAlertsListWishedBooksOnOfferAndCountOnlyNewOnesAfterAVisit() {
		BooksActivity results = SearchTest.search("austen");
		final ListView found = SearchTest.list(results);
		waitFor(() -> found.getAdapter().getCount() == 5);
		// Wish-listing the first search result is what produces the single price alert below.
		MyListsTest.row(found, 0).findViewById(R.id.book_image_bookmark).performClick();
		waitFor(() -> serverWishList().size() == 1);
		final BBLauncher launcher = Robolectric.buildActivity(BBLauncher.class).setup().get();
		waitFor(() -> "1".equals(badge(launcher, R.id.btn_notifications)));

		launcher.findViewById(R.id.btn_notifications).performClick();
		BooksActivity alerts = Robolectric.buildActivity(BooksActivity.class,
				started(launcher, BooksActivity.class.getName())).setup().get();
		// Opening the alerts stores notificationDate. Later launches count only alerts newer than
		// that date, which is why the count drops to "0" at the end.
		assertFalse(alerts.getSharedPreferences("BBPrefsFile", 0).getString("notificationDate", "").isEmpty());
		final ListView list = SearchTest.list(alerts);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Pride and Prejudice lists at 8.99; its Kindle version, found on December 1, costs 5.39.
		assertEquals(899, Integer.parseInt(SearchTest.book(list, 0).ListPrice));
		// The price line shows the lowest price and the date it was found.
		assertTrue(text(MyListsTest.row(list, 0), R.id.item_price).startsWith("5.39$ Dec 1"));

		final BBLauncher again = Robolectric.buildActivity(BBLauncher.class).setup().get();
		assertEquals("0", notificationsNumber());
		settle();
		assertEquals(null, badge(again, R.id.btn_notifications));
	}

	@Test
	public void noPriceAlertsOfferBestSellersAndCommunityLists() {
		BooksActivity alerts = MyListsTest.fromDashboard(R.id.btn_notifications, BooksActivity.class);
		waitFor(() -> alertShown("No book bargains yet"));
		AlertDialog discover = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button leads to a chooser; its first item starts the best-sellers screen
		// with node "1000".
		discover.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("1000", started(alerts, "com.telvalor.activities.BestSellersActivity").getStringExtra("node"));
		// The same "discover" dialog is reused after the first choice, so its neutral button still
		// has to work. Its chooser's first item searches community lists for "science fiction".
		discover.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("science fiction", started(alerts, ListmaniaSearchActivity.class.getName()).getStringExtra("search"));
	}
}
