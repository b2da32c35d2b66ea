/*
 * Opens the details screen the way a user does: it searches an ASIN through SearchTest and taps
 * the single result. The body's first child is one ListView that is reused for offers, reviews and
 * similar books. Row 0 of that list holds the book header, so every count is one more than the
 * items. filterOffer is private and is reached by reflection so the condition setting can be
 * tested directly.
 */
package com.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telvalor.activities.BookDetailsActivity;
import com.telvalor.activities.BooksActivity;
import com.telvalor.model.Book;
import com.telvalor.model.BookOffer;
import com.telvalor.model.ListsModel;
import com.telvalor.model.Review;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BookDetailsTest extends AppHarness {

	/** Searches for the ASIN, taps the result and opens the details screen it starts. */
	static BookDetailsActivity openDetails(String asin) {
		BooksActivity results = SearchTest.search(asin);
		final ListView list = SearchTest.list(results);
		// Waits for exactly one result, so openDetails needs an ASIN the search matches uniquely.
		waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		Intent intent = started(results, BookDetailsActivity.class.getName());
		return Robolectric.buildActivity(BookDetailsActivity.class, intent).setup().get();
	}

	static ListView offerList(BookDetailsActivity details) {
		// Depends on the layout: the list must be the body's first child.
		return (ListView) ((ViewGroup) details.findViewById(R.id.body)).getChildAt(0);
	}

	@Test
	public void detailsShowTheBookFilteredOffersReviewsAndSimilarBooks() {
		// The condition is saved before the screen opens, so the first offer load is already
		// filtered to New.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("conditionPref", "New").commit();
		final BookDetailsActivity details = openDetails("0141439513");
		final ListView offers = offerList(details);
		assertEquals("Pride and Prejudice", ((TextView) offers.findViewById(R.id.title)).getText().toString());
		assertEquals("by Jane Austen", ((TextView) details.findViewById(R.id.author)).getText().toString());
		assertEquals("ISBN:0141439513 (Paperback)", ((TextView) details.findViewById(R.id.format)).getText().toString());
		final ImageView cover = (ImageView) details.findViewById(R.id.book_image);
		// A bitmap 60 pixels wide shows that the cover from the stub server was loaded and set on
		// the view.
		waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 60);

		waitFor(() -> offers.getAdapter().getCount() > 1);
		// Four rows are the header plus three offers, and each offer is checked to have passed the
		// New filter.
		assertEquals(4, offers.getAdapter().getCount());
		for (int i = 1; i < offers.getAdapter().getCount(); i++)
			assertEquals("New", ((BookOffer) offers.getAdapter().getItem(i)).Condition);
		BookOffer first = (BookOffer) offers.getAdapter().getItem(1);
		shadowOf(offers).performItemClick(1);
		assertEquals(first.url, started(details, Intent.ACTION_VIEW).getDataString());

		details.findViewById(R.id.btn_comments).performClick();
		// Waiting on the item type as well as the count tells the reviews apart from the offer
		// list, which had the same size.
		waitFor(() -> offers.getAdapter().getCount() == 4 && offers.getAdapter().getItem(1) instanceof Review);
		assertEquals("Anna Reader", ((Review) offers.getAdapter().getItem(1)).Username);
		// A second visit to Reviews shows each review once.
		details.findViewById(R.id.btn_prices).performClick();
		// Each switch is left to finish loading before the next, so the final count would catch
		// reviews added twice.
		waitFor(AppHarness::loaded);
		details.findViewById(R.id.btn_comments).performClick();
		waitFor(AppHarness::loaded);
		assertEquals(4, offers.getAdapter().getCount());

		details.findViewById(R.id.btn_similar).performClick();
		// Similar books replace the reviews in the same list, again as a header plus three rows.
		waitFor(() -> offers.getAdapter().getCount() == 4 && offers.getAdapter().getItem(1) instanceof Book);
		shadowOf(offers).performItemClick(1);
		Intent similar = started(details, BookDetailsActivity.class.getName());
		assertEquals("Emma", ((Book) similar.getParcelableExtra("book")).Title);

		// When the server fails, the screen stays with no offers.
		server.stop();
		// Reopens the similar book's intent with the server down. Only the header row remains.
		BookDetailsActivity failed = Robolectric.buildActivity(BookDetailsActivity.class, similar).setup().get();
		waitFor(AppHarness::loaded);
		assertEquals(1, offerList(failed).getAdapter().getCount());
	}

	@Test
	public void detailsSendTheViewAndRatingAndToggleWishListListsAndShare() {
		openDetails("0141439475");
		// The views of Emma and then of Pride and Prejudice lead to four similar books; rating one
		// of them takes it out.
		waitFor(() -> "2".equals(recommendationsNumber()));
		BookDetailsActivity pride = openDetails("0141439513");
		waitFor(() -> "4".equals(recommendationsNumber()));
		((RatingBar) pride.findViewById(R.id.ratingBar)).setRating(3);
		waitFor(() -> "3".equals(recommendationsNumber()));

		ImageView bookmark = (ImageView) pride.findViewById(R.id.bookdetail_bookmark);
		// The bookmark adds the book. A tap on the cover image of the same book then takes it off
		// again, and the server follows both changes.
		bookmark.performClick();
		assertTrue(ListsModel.ExistsWishList("0141439513"));
		waitFor(() -> serverWishList().contains("0141439513"));
		pride.findViewById(R.id.book_image).performClick();
		assertFalse(ListsModel.ExistsWishList("0141439513"));
		waitFor(() -> serverWishList().isEmpty());

		pride.findViewById(R.id.addtolist).performClick();
		// The lists screen is matched by its class name as a string.
		Intent lists = started(pride, "com.telvalor.activities.BBLists");
		assertEquals("addtolist", lists.getStringExtra("action"));
		assertEquals("0141439513", lists.getStringExtra("ASIN"));

		pride.findViewById(R.id.btn_header_r).performClick();
		Intent share = started(pride, Intent.ACTION_SEND);
		assertEquals("Pride and Prejudice", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The share text ends in the product link for the ASIN.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.amazon.com/dp/0141439513"));
	}

	@Test
	public void conditionSettingLetsTheRightOffersThrough() throws Exception {
		BookDetailsActivity details = openDetails("0141439513");
		// getDeclaredMethod finds the private method. Renaming it or changing its parameter type
		// breaks this test at lookup.
		Method filterOffer = BookDetailsActivity.class.getDeclaredMethod("filterOffer", BookOffer.class);
		filterOffer.setAccessible(true);
		// Each case is the setting, the offer's condition and the expected result. For example,
		// All-paper lets New and Used through but not Kindle version, and eBooks lets through both
		// Kindle version and ebook.
		String[][] cases = {
			{"All", "Used", "true"}, {"All-paper", "New", "true"}, {"All-paper", "Used", "true"},
			{"All-paper", "Kindle version", "false"}, {"Used", "Used", "true"}, {"Used", "New", "false"},
			{"eBooks", "Kindle version", "true"}, {"eBooks", "ebook", "true"}, {"eBooks", "New", "false"}};
		for (String[] c : cases) {
			// The setting is rewritten on every round, so later cases pass only if filterOffer
			// reads it on each call.
			PreferenceManager.getDefaultSharedPreferences(details).edit().putString("conditionPref", c[0]).commit();
			BookOffer offer = new BookOffer();
			offer.Condition = c[1];
			assertEquals(c[0] + "/" + c[1], Boolean.valueOf(c[2]), filterOffer.invoke(details, offer));
		}
	}
}
