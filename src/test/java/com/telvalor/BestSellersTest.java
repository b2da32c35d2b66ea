/*
 * Drives the best-seller screens end to end against the stub server. pick opens a category from
 * the launcher's dialog, and page and pageShows read the list on the ViewFlow's current page. The
 * tests check prices, wish-list and recommendation effects, moving between categories, the
 * free-book variants, and recovery after network and server failures. The counts and ASINs
 * expected here must match the stub server's canned data.
 */
package com.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvalor.activities.BBLauncher;
import com.telvalor.activities.BestSellersActivity;
import com.telvalor.activities.BookDetailsActivity;
import com.telvalor.model.Book;
import com.telvalor.model.ListsModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.taptwo.android.widget.ViewFlow;

public class BestSellersTest extends AppHarness {

	/** Picks the category at this position in the dialog that the dashboard button shows. */
	static BestSellersActivity pick(int button, int position) {
		// Each call builds a new launcher, so started searches that launcher's own intent queue.
		// The dialog clicked is the latest alert shown.
		BBLauncher launcher = Robolectric.buildActivity(BBLauncher.class).setup().get();
		launcher.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
		Intent intent = started(launcher, BestSellersActivity.class.getName());
		return Robolectric.buildActivity(BestSellersActivity.class, intent).setup().get();
	}

	static ListView page(BestSellersActivity activity) {
		View page = ((ViewFlow) activity.findViewById(R.id.viewflow)).getSelectedView();
		// Returns null while the flow has no selected view, which lets waitFor keep polling
		// instead of throwing.
		return page == null ? null : (ListView) page.findViewById(R.id.listView1);
	}

	static boolean pageShows(BestSellersActivity activity, int count, boolean priced) {
		ListView list = page(activity);
		// The count is checked first, then only the first row's price. With priced false, any
		// price passes, as on free lists.
		if (list == null || list.getAdapter() == null || list.getAdapter().getCount() != count)
			return false;
		Book book = (Book) list.getAdapter().getItem(0);
		return !priced || book.bestprice > 0;
	}

	@Test
	public void bestSellersShowPricedBooksAndLoadAnotherCategoryPage() {
		final BestSellersActivity activity = pick(R.id.btn_bestsellers, 0);
		// Six priced books on the first category show that both the list and the price answers
		// arrived.
		waitFor(() -> pageShows(activity, 6, true));
		ViewFlow flow = (ViewFlow) activity.findViewById(R.id.viewflow);
		String titles = ((TextView) activity.findViewById(R.id.viewflowindic)).getText().toString();
		assertTrue(titles, titles.contains("Books") && titles.contains("Literature & Fiction"));

		// getView with no recycled view builds a new row bound to item 0. Clicking its bookmark
		// acts on that book even though the row is not on screen.
		View row = page(activity).getAdapter().getView(0, null, page(activity));
		Book first = (Book) page(activity).getAdapter().getItem(0);
		row.findViewById(R.id.book_image_bookmark).performClick();
		assertTrue(ListsModel.ExistsWishList(first.ASIN));
		waitFor(() -> serverWishList().contains(first.ASIN));
		// Pride and Prejudice, now wished for, brings three similar books; the view of Moby-Dick
		// through its lowest price brings two more.
		waitFor(() -> "3".equals(recommendationsNumber()));
		View second = page(activity).getAdapter().getView(1, null, page(activity));
		second.findViewById(R.id.buttonLowest).performClick();
		// The lowest-price button sends the book's bestpriceurl as a browser intent.
		assertEquals(((Book) page(activity).getAdapter().getItem(1)).bestpriceurl,
				started(activity, Intent.ACTION_VIEW).getDataString());
		waitFor(() -> "5".equals(recommendationsNumber()));

		// Position 4 is the fifth category. Its first book is checked by ASIN once its three rows
		// load.
		flow.setSelection(4);
		waitFor(() -> pageShows(activity, 3, true));
		assertEquals("1590302257", ((Book) page(activity).getAdapter().getItem(0)).ASIN);
		// Five categories: the section and its four subsections.
		flow.setSelection(5);
		// Positions run from 0 to 4, so asking for 5 leaves the flow at 4.
		assertEquals(4, flow.getSelectedItemPosition());
		shadowOf(page(activity)).performItemClick(1);
		Intent details = started(activity, BookDetailsActivity.class.getName());
		assertEquals("0486290735", ((Book) details.getParcelableExtra("book")).ASIN);
	}

	@Test
	public void freeBestSellersWarnOutsideTheirCountryAndShowNoPrices() {
		// Position 1 is the store whose warning alert appears at once, before its list loads.
		final BestSellersActivity uk = pick(R.id.btn_freebooks, 1);
		assertTrue(alertShown("Free kindle books"));
		waitFor(() -> pageShows(uk, 2, false));
		View row = page(uk).getAdapter().getView(0, null, page(uk));
		// Free lists hide the lowest-price button and the spinner on every row.
		assertEquals(View.GONE, row.findViewById(R.id.buttonLowest).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.spinner).getVisibility());
		// In this store a tap opens the details screen. In the position-0 store below, a tap sends
		// a browser intent for the product page instead.
		shadowOf(page(uk)).performItemClick(0);
		assertEquals("B0082SFCUS", ((Book) started(uk, BookDetailsActivity.class.getName())
				.getParcelableExtra("book")).ASIN);

		final BestSellersActivity us = pick(R.id.btn_freebooks, 0);
		waitFor(() -> pageShows(us, 3, false));
		shadowOf(page(us)).performItemClick(0);
		assertTrue(started(us, Intent.ACTION_VIEW).getDataString().startsWith("http://www.amazon.com/dp/B008476HBM"));
	}

	@Test
	public void failuresShowTheNetworkErrorCloseTheSpinnerAndLaterPagesStillLoad() {
		final BestSellersActivity activity = pick(R.id.btn_bestsellers, 0);
		waitFor(() -> pageShows(activity, 6, true));
		// Going offline after the first page loads makes the next category's request fail with the
		// network alert.
		NetworkInfo online = network(activity, null);
		ViewFlow flow = (ViewFlow) activity.findViewById(R.id.viewflow);
		flow.setSelection(1);
		waitFor(() -> alertShown("Network error"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Back online, the next category loads, and so does the one that found no network.
		network(activity, online);
		flow.setSelection(2);
		waitFor(() -> pageShows(activity, 5, true));
		// Returning to position 1 retries the category that failed, so a failed page is not left
		// empty for good.
		flow.setSelection(1);
		waitFor(() -> pageShows(activity, 6, true));

		// When the server fails, the error shows and no spinner stays, for paid and free lists.
		server.stop();
		// With the server stopped, the connection fails and ProxyWebClient returns null. settle
		// then gives late callbacks time to run before the check that no loading dialog is left
		// open.
		pick(R.id.btn_bestsellers, 0);
		waitFor(() -> alertShown("Network error"));
		settle();
		assertTrue(loaded());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		pick(R.id.btn_freebooks, 0);
		waitFor(() -> alertShown("Network error"));
		assertTrue(loaded());
	}
}
