/*
 * Runs searches through BooksActivity under Robolectric. searchIntent builds the ACTION_SEARCH
 * intent that both a typed search and a scan lead to, list takes the result ListView as the first
 * child of R.id.body, and book reads a row's Book from the adapter. Server answers come later, so
 * each test moves on through waitFor conditions on the adapter's rows. The last test builds rows
 * straight from three adapters and reuses one row for items with different content.
 */
package com.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.telvalor.activities.BBLauncher;
import com.telvalor.activities.BooksActivity;
import com.telvalor.model.Book;
import com.telvalor.model.Listmania;
import com.telvalor.model.Review;
import com.telvalor.utils.BookListAdapter;
import com.telvalor.utils.CommentsAdapter;
import com.telvalor.utils.ListmaniaAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SearchTest extends AppHarness {

	static Intent searchIntent(String query) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BooksActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		return intent;
	}

	static BooksActivity search(String query) {
		return Robolectric.buildActivity(BooksActivity.class, searchIntent(query)).setup().get();
	}

	static ListView list(BooksActivity activity) {
		return (ListView) ((android.view.ViewGroup) activity.findViewById(R.id.body)).getChildAt(0);
	}

	static Book book(ListView list, int position) {
		return (Book) list.getAdapter().getItem(position);
	}

	@Test
	public void searchShowsResultsWithPricesLoadsTheNextPageAndSavesTheQuery() {
		// The controller is kept so that a second search can be delivered later with newIntent.
		ActivityController<BooksActivity> controller = Robolectric.buildActivity(BooksActivity.class, searchIntent("the")).setup();
		BooksActivity activity = controller.get();
		final ListView list = list(activity);
		waitFor(() -> list.getAdapter().getCount() == 10 && book(list, 0).bestprice > 0);
		assertTrue(book(list, 0).Title.toLowerCase().contains("the"));

		// Once the network error is closed, a scroll online loads page two.
		offlineThenOnline(activity, () -> activity.onScroll(list, 5, 5, 10));
		// The onScroll above passes first visible row 5, 5 rows visible and 10 in all, so the
		// tenth and last row is on screen. Page two adds five rows, 10 + 5 = 15, and then its
		// first row, row 10, must get a price.
		waitFor(() -> list.getAdapter().getCount() == 15);
		waitFor(() -> book(list, 10).bestprice > 0);

		Cursor recent = activity.getContentResolver().query(
				Uri.parse("content://com.telvalor.MySuggestionProvider/suggestions"), null, null, null, null);
		assertTrue(recent.moveToFirst());
		assertEquals("the", recent.getString(recent.getColumnIndex("query")));

		// A new search from the results screen's own Search button shows its first page.
		controller.newIntent(searchIntent("dickens"));
		// list(activity) is looked up again rather than reused, and "dickens" is expected to give
		// 3 rows.
		waitFor(() -> list(activity).getAdapter().getCount() == 3);
		assertEquals("Charles Dickens", book(list(activity), 0).Author);
	}

	@Test
	public void aRowsLowestPriceRecordsAViewAndOpensTheOffer() {
		BooksActivity activity = search("0141439513");
		final ListView list = list(activity);
		waitFor(() -> list.getAdapter().getCount() == 1 && book(list, 0).bestprice > 0);
		// A fresh row is built from a null convertView so that the first book's lowest-price
		// button can be clicked.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.buttonLowest).performClick();
		assertEquals(book(list, 0).bestpriceurl, started(activity, Intent.ACTION_VIEW).getDataString());
		// The view of Pride and Prejudice adds its three similar books to the recommendations.
		waitFor(() -> "3".equals(recommendationsNumber()));
	}

	@Test
	public void searchWithNoMatchShowsAnEmptyList() {
		BooksActivity activity = search("nosuchbookanywhere");
		final ListView list = list(activity);
		// A row count cannot mark the end of an empty search, so the wait is on loaded instead.
		waitFor(AppHarness::loaded);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void scannedIsbnIsSearched() {
		BBLauncher launcher = Robolectric.buildActivity(BBLauncher.class).setup().get();
		// After the header button is clicked, the scanner's answer is handed in by hand. It
		// carries the request code and the SCAN_RESULT extras that ZXing's IntentIntegrator reads.
		launcher.findViewById(R.id.btn_header_l).performClick();
		Intent result = new Intent();
		result.putExtra("SCAN_RESULT", "9780141439518");
		result.putExtra("SCAN_RESULT_FORMAT", "EAN_13");
		launcher.onActivityResult(IntentIntegrator.REQUEST_CODE, BBLauncher.RESULT_OK, result);
		// getNextStartedActivity gives back started intents one at a time, so earlier ones are
		// skipped up to the first ACTION_SEARCH; null means none was started.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		while (started != null && !Intent.ACTION_SEARCH.equals(started.getAction()))
			started = shadowOf(launcher).getNextStartedActivity();
		assertNotNull(started);
		assertEquals("9780141439518", started.getStringExtra(SearchManager.QUERY));

		final ListView list = list(Robolectric.buildActivity(BooksActivity.class, started).setup().get());
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Pride and Prejudice", book(list, 0).Title);
	}

	/**
	 * Builds a Book with only the fields a row reads, using empty strings and zero for the parts a
	 * row may leave out.
	 */
	static Book book(String asin, String binding, String comment, int lowestPrice) {
		Book book = new Book();
		book.ASIN = asin;
		book.Title = "Title " + asin;
		book.Author = "Author";
		book.Binding = binding;
		book.listComment = comment;
		book.MediumImageURL = "";
		book.lowestPrice = lowestPrice;
		return book;
	}

	@Test
	public void recycledRowsShowWhatTheirNewItemHas() {
		Context context = RuntimeEnvironment.getApplication();
		BookListAdapter books = new BookListAdapter(context, R.layout.bookitem);
		Book deal = book("A3", "", "", 0);
		deal.dealPrice = 299;
		books.add(book("A1", "", "", 0));
		books.add(book("A2", "Paperback", "A favourite", 1250));
		books.add(deal);
		View row = books.getView(0, null, null);
		// Item 0 is empty, while item 1 fills binding, comment and price. The row built for item 0
		// is reused for item 1, whose binding, comment and price views must then be visible.
		books.getView(1, row, null);
		for (int id : new int[] {R.id.item_binding, R.id.item_comments, R.id.item_price})
			assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
		books.getView(2, row, null);
		// Item 2's dealPrice of 299 shows as "$2.99"; going back to item 0 must clear that text to
		// empty.
		assertEquals("$2.99", ((TextView) row.findViewById(R.id.item_deal)).getText().toString());
		books.getView(0, row, null);
		assertEquals("", ((TextView) row.findViewById(R.id.item_deal)).getText().toString());

		CommentsAdapter reviews = new CommentsAdapter(context, R.layout.bookreview);
		for (String usefull : new String[] {"", "7"}) {
			Review review = new Review();
			review.Username = "reader";
			review.country = "UK";
			review.Content = "Fine";
			review.rating = "4.0";
			review.usefull = usefull;
			reviews.add(review);
		}
		// Reviews use the same reuse: the row of the review with an empty usefull is reused for
		// usefull "7", and the thumbs-up and likes views must show.
		row = reviews.getView(1, reviews.getView(0, null, null), null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.review_thumbsup).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.review_likes).getVisibility());

		ListmaniaAdapter lists = new ListmaniaAdapter(context, R.layout.listmaniaitem);
		for (String type : new String[] {"stars", "listmania"}) {
			Listmania list = new Listmania();
			list.Title = "List";
			list.description = "";
			list.owner = "owner";
			list.type = type;
			lists.add(list);
		}
		// The row of the "stars" list is reused for the "listmania" one, which must show
		// item_author.
		row = lists.getView(1, lists.getView(0, null, null), null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_author).getVisibility());
	}
}
