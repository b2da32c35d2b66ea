package com.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.telvalor.activities.BBLauncher;
import com.telvalor.activities.BooksActivity;
import com.telvalor.model.Book;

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
		ActivityController<BooksActivity> controller = Robolectric.buildActivity(BooksActivity.class, searchIntent("the")).setup();
		BooksActivity activity = controller.get();
		final ListView list = list(activity);
		waitFor(() -> list.getAdapter().getCount() == 10 && book(list, 0).bestprice > 0);
		assertTrue(book(list, 0).Title.toLowerCase().contains("the"));

		activity.onScroll(list, 5, 5, 10);
		waitFor(() -> list.getAdapter().getCount() > 10);
		waitFor(() -> book(list, 10).bestprice > 0);

		Cursor recent = activity.getContentResolver().query(
				Uri.parse("content://com.telvalor.MySuggestionProvider/suggestions"), null, null, null, null);
		assertTrue(recent.moveToFirst());
		assertEquals("the", recent.getString(recent.getColumnIndex("query")));

		// A new search from the results screen's own Search button shows its first page.
		controller.newIntent(searchIntent("dickens"));
		waitFor(() -> list(activity).getAdapter().getCount() == 3);
		assertEquals("Charles Dickens", book(list(activity), 0).Author);
	}

	@Test
	public void aRowsLowestPriceRecordsAViewAndOpensTheOffer() {
		BooksActivity activity = search("0141439513");
		final ListView list = list(activity);
		waitFor(() -> list.getAdapter().getCount() == 1 && book(list, 0).bestprice > 0);
		android.view.View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.buttonLowest).performClick();
		assertEquals(book(list, 0).bestpriceurl, started(activity, Intent.ACTION_VIEW).getDataString());
		// The view of Pride and Prejudice adds its three similar books to the recommendations.
		waitFor(() -> "3".equals(recommendationsNumber()));
	}

	@Test
	public void searchWithNoMatchShowsAnEmptyList() {
		BooksActivity activity = search("nosuchbookanywhere");
		final ListView list = list(activity);
		waitFor(AppHarness::loaded);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void scannedIsbnIsSearched() {
		BBLauncher launcher = Robolectric.buildActivity(BBLauncher.class).setup().get();
		launcher.findViewById(R.id.btn_header_l).performClick();
		Intent result = new Intent();
		result.putExtra("SCAN_RESULT", "9780141439518");
		result.putExtra("SCAN_RESULT_FORMAT", "EAN_13");
		launcher.onActivityResult(IntentIntegrator.REQUEST_CODE, BBLauncher.RESULT_OK, result);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		while (started != null && !Intent.ACTION_SEARCH.equals(started.getAction()))
			started = shadowOf(launcher).getNextStartedActivity();
		assertNotNull(started);
		assertEquals("9780141439518", started.getStringExtra(SearchManager.QUERY));

		final ListView list = list(Robolectric.buildActivity(BooksActivity.class, started).setup().get());
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Pride and Prejudice", book(list, 0).Title);
	}
}
