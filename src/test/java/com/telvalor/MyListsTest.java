/*
 * Drives the wish list, the user's own lists and the "Add to lists" screen. It checks the rows
 * shown against what ListsModel and the server record. Screens are reached the way a user would,
 * through the dashboard or book details. Each started intent is then built into a real activity,
 * and rows are produced straight from the adapter. ListsModel keys list membership as strings such
 * as "bookshelf-mybookshelf-ASIN" or "telvalor-nodeid-ASIN". The tests assert on those keys right
 * after a tap and then wait for the server-backed descriptions such as "1 books". The last test
 * checks that ListsModel's lists survive a reset of its static fields, including when the
 * wish-list file is unreadable.
 */
package com.telvalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.telvalor.activities.BBLauncher;
import com.telvalor.activities.BBLists;
import com.telvalor.activities.BookDetailsActivity;
import com.telvalor.activities.BooksActivity;
import com.telvalor.model.Listmania;
import com.telvalor.model.ListsModel;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MyListsTest extends AppHarness {

	static ListView list(android.app.Activity activity) {
		// Relies on the list being the first child of the R.id.body container; any other layout
		// there breaks the cast.
		return (ListView) ((ViewGroup) activity.findViewById(R.id.body)).getChildAt(0);
	}

	static View row(ListView list, int position) {
		// Passing no convertView makes the adapter build a fresh row from its current data, so
		// clicks on it reach the adapter's listeners without a layout pass.
		return list.getAdapter().getView(position, null, list);
	}

	/** True when the first two lists in Add to lists both show this description. */
	static boolean bothRowsRead(ListView choices, String description) {
		// Both items must be Listmania, otherwise the cast throws; the description holds the book
		// count, as in "1 books".
		return description.equals(((Listmania) choices.getAdapter().getItem(0)).description)
				&& description.equals(((Listmania) choices.getAdapter().getItem(1)).description);
	}

	/** Opens the screen that the dashboard button starts. */
	static <T extends android.app.Activity> T fromDashboard(int button, Class<T> type) {
		BBLauncher launcher = Robolectric.buildActivity(BBLauncher.class).setup().get();
		launcher.findViewById(button).performClick();
		// Robolectric only records the launcher's startActivity call, so the recorded intent for
		// type is built into a real activity here.
		return Robolectric.buildActivity(type, started(launcher, type.getName())).setup().get();
	}

	/** Opens the book's details and taps "Add to lists / Manage lists". */
	static BBLists addToLists(String asin) {
		BookDetailsActivity details = BookDetailsTest.openDetails(asin);
		details.findViewById(R.id.addtolist).performClick();
		// Same replay for the BBLists screen that the details screen asks for.
		return Robolectric.buildActivity(BBLists.class, started(details, BBLists.class.getName())).setup().get();
	}

	@Test
	public void wishListShowsAddedBooksDeletesARowAndOffersTheImportWhenEmpty() {
		BooksActivity results = SearchTest.search("austen");
		final ListView found = SearchTest.list(results);
		waitFor(() -> found.getAdapter().getCount() == 5);
		row(found, 0).findViewById(R.id.book_image_bookmark).performClick();
		row(found, 1).findViewById(R.id.book_image_bookmark).performClick();
		// Bookmarking the first two search results must leave two books in the server's wish list
		// before the screen is opened.
		waitFor(() -> serverWishList().size() == 2);

		BooksActivity wishList = fromDashboard(R.id.btn_wishlist, BooksActivity.class);
		final ListView rows = SearchTest.list(wishList);
		waitFor(() -> rows.getAdapter().getCount() == 2);
		String first = SearchTest.book(rows, 0).ASIN;
		assertTrue(ListsModel.ExistsWishList(first));
		// Deleting a row removes the ASIN from ListsModel at once; the server catches up later,
		// which is why the server check is polled.
		row(rows, 0).findViewById(R.id.buttonDelete).performClick();
		assertFalse(ListsModel.ExistsWishList(first));
		waitFor(() -> serverWishList().size() == 1 && !serverWishList().contains(first));

		row(rows, 1).findViewById(R.id.buttonDelete).performClick();
		waitFor(() -> serverWishList().isEmpty());
		// With the server list empty, opening the wish list offers the import instead of rows.
		fromDashboard(R.id.btn_wishlist, BooksActivity.class);
		waitFor(() -> alertShown("Import wish list from Amazon.com"));
	}

	@Test
	public void myListsCreateAListOpenItAndDeleteFromIt() {
		final BBLists lists = fromDashboard(R.id.btn_bookshelf, BBLists.class);
		final ListView rows = list(lists);
		// Before any list is created, the screen shows a single list.
		waitFor(() -> rows.getAdapter().getCount() == 1);
		// The header's right button asks for a list name in a dialog with an EditText.
		lists.findViewById(R.id.btn_header_r).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("Holiday");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows.getAdapter().getCount() == 2);
		Listmania holiday = (Listmania) rows.getAdapter().getItem(1);
		assertEquals("Holiday", holiday.Title);
		// A list made here has type "telvalor".
		assertEquals("telvalor", holiday.type);

		final ListView choices = list(addToLists("0486284727"));
		waitFor(() -> choices.getAdapter().getCount() == 2);
		// Tapping both rows adds the book to the first list and to "Holiday"; each then reads "1
		// books".
		shadowOf(choices).performItemClick(0);
		shadowOf(choices).performItemClick(1);
		waitFor(() -> bothRowsRead(choices, "1 books"));

		// Row 0 opens that list's books; deleting its one book shows the "Removed from list"
		// toast.
		shadowOf(rows).performItemClick(0);
		final ListView shelf = SearchTest.list(Robolectric.buildActivity(BooksActivity.class,
				started(lists, BooksActivity.class.getName())).setup().get());
		waitFor(() -> shelf.getAdapter().getCount() == 1);
		row(shelf, 0).findViewById(R.id.buttonDelete).performClick();
		waitFor(() -> "Removed from list".equals(ShadowToast.getTextOfLatestToast()));

		shadowOf(rows).performItemClick(1);
		Intent open = started(lists, BooksActivity.class.getName());
		// The created list opens with action "listmania". Its book sits at index 1 because index 0
		// is the header.
		assertEquals("listmania", open.getStringExtra("action"));
		final ListView books = SearchTest.list(Robolectric.buildActivity(BooksActivity.class, open).setup().get());
		waitFor(() -> books.getAdapter().getCount() == 2);
		assertEquals("0486284727", SearchTest.book(books, 1).ASIN);
		row(books, 1).findViewById(R.id.buttonDelete).performClick();
		waitFor(() -> "Removed from list".equals(ShadowToast.getTextOfLatestToast()));
		// Opened again, the list has only its header left.
		final ListView emptied = SearchTest.list(Robolectric.buildActivity(BooksActivity.class, open).setup().get());
		// Two rows are already loaded when the list is opened again, so loaded() is also required
		// before the count is trusted.
		waitFor(() -> loaded() && emptied.getAdapter().getCount() == 1);

		// Deleted from both, the book is unticked in Add to lists and a tap adds it back.
		final ListView again = list(addToLists("0486284727"));
		waitFor(() -> again.getAdapter().getCount() == 2);
		// Each row is checked before its tap, since the tap ticks it.
		for (int i = 0; i < 2; i++) {
			assertEquals(View.GONE, row(again, i).findViewById(R.id.list_checked).getVisibility());
			shadowOf(again).performItemClick(i);
		}
		waitFor(() -> bothRowsRead(again, "1 books"));
	}

	@Test
	public void bookshelfPagesAfterTheFirstAreRecordedUnderTheBookshelfKey() {
		BBLauncher launcher = Robolectric.buildActivity(BBLauncher.class).setup().get();
		TelvaLorClient.getInstance().setContext(launcher);
		// Twelve books, more than the ten the shelf shows on its first page.
		String[] asins = {"0141439513", "0141439602", "0486282112", "0141439564", "0486415864", "0141441143",
			"0141441461", "0486284727", "0486295060", "0141439475", "0486474917", "0486282147"};
		final AtomicInteger added = new AtomicInteger();
		for (String asin : asins)
			TelvaLorClient.getInstance().addToShelf(asin, "", new Listener() {
				public <T> void onComplete(String response) {
					added.incrementAndGet();
				}
			});
		waitFor(() -> added.get() == asins.length);
		launcher.findViewById(R.id.btn_bookshelf).performClick();
		final BBLists lists = Robolectric.buildActivity(BBLists.class, started(launcher, BBLists.class.getName())).setup().get();
		waitFor(() -> list(lists).getAdapter().getCount() == 1
				&& "12 books".equals(((Listmania) list(lists).getAdapter().getItem(0)).description));
		shadowOf(list(lists)).performItemClick(0);
		BooksActivity shelf = Robolectric.buildActivity(BooksActivity.class,
				started(lists, BooksActivity.class.getName())).setup().get();
		final ListView books = SearchTest.list(shelf);
		// The shelf first shows a page of ten books.
		waitFor(() -> books.getAdapter().getCount() == 10);
		// First visible 5, visible count 5, total 10 means the last row is on screen, which loads
		// the next page and brings the count to 12.
		shelf.onScroll(books, 5, 5, 10);
		waitFor(() -> books.getAdapter().getCount() == 12);
		// A book from the second page is still recorded under the bookshelf key.
		assertTrue(ListsModel.ExistsBookList("bookshelf-mybookshelf-" + SearchTest.book(books, 11).ASIN));
	}

	@Test
	public void addToListsTicksAListAndASecondTapTakesTheBookOut() {
		final BBLists lists = fromDashboard(R.id.btn_bookshelf, BBLists.class);
		lists.findViewById(R.id.btn_header_r).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("Later");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list(lists).getAdapter().getCount() == 2);

		final ListView choices = list(addToLists("0141439513"));
		waitFor(() -> choices.getAdapter().getCount() == 2);
		// The new list starts unticked for this book.
		assertEquals(View.GONE, row(choices, 0).findViewById(R.id.list_checked).getVisibility());
		shadowOf(choices).performItemClick(0);
		shadowOf(choices).performItemClick(1);
		// A tap records the bookshelf key in ListsModel immediately.
		assertTrue(ListsModel.ExistsBookList("bookshelf-mybookshelf-0141439513"));
		// The second list's row shows its tick once the book is in it.
		assertEquals(View.VISIBLE, row(choices, 1).findViewById(R.id.list_checked).getVisibility());
		waitFor(() -> bothRowsRead(choices, "1 books"));

		// Tapping both again takes the book out: the "telvalor" key goes away and both lists read
		// "0 books".
		shadowOf(choices).performItemClick(0);
		shadowOf(choices).performItemClick(1);
		assertFalse(ListsModel.ExistsBookList("telvalor-" + ((Listmania) choices.getAdapter().getItem(1)).nodeid + "-0141439513"));
		waitFor(() -> bothRowsRead(choices, "0 books"));
	}

	@Test
	public void listsModelKeepsItsListsAcrossARestart() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The first getInstance sets up the model with this context before the static add and
		// remove calls are made.
		ListsModel.getInstance(context);
		ListsModel.addToWishList("W1");
		ListsModel.addToBookList("telvalor-L1-B1");
		ListsModel.addToListWishList("R100MY");
		ListsModel.addToWishList("W2");
		// Removing W2 must survive the reload too, so it is checked as absent below.
		ListsModel.removeWishList("W2");
		// Clearing the singleton and its three collections makes the next getInstance start from
		// what was stored, as after a restart.
		for (String name : new String[] {"mSelf", "wishlist", "booklist", "listWishList"})
			clear(ListsModel.class, name);
		ListsModel.getInstance(context);
		assertTrue(ListsModel.ExistsWishList("W1"));
		assertFalse(ListsModel.ExistsWishList("W2"));
		assertTrue(ListsModel.ExistsBookList("telvalor-L1-B1"));
		assertTrue(ListsModel.ExistsListWishList("R100MY"));
		assertTrue(context.getFileStreamPath(Constants.WISHLIST_FILENAME).exists());

		// A wish-list file that cannot be read for a while is neither replaced nor forgotten.
		File file = context.getFileStreamPath(Constants.WISHLIST_FILENAME);
		byte[] saved = Files.readAllBytes(file.toPath());
		// Bytes the model cannot read replace the file; adding W3 must leave them untouched.
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		clear(ListsModel.class, "wishlist");
		ListsModel.addToWishList("W3");
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
		// With the saved file back, W1 is found again and W4 is written to it.
		Files.write(file.toPath(), saved);
		assertTrue(ListsModel.ExistsWishList("W1"));
		ListsModel.addToWishList("W4");
		// Only the memory is cleared here, so finding W4 proves it reached the file.
		clear(ListsModel.class, "wishlist");
		assertTrue(ListsModel.ExistsWishList("W4"));
		// Cleaned, as the wish-list screen does before it stores the server's list, it is replaced.
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		clear(ListsModel.class, "wishlist");
		// Once cleaned, the wish list is written afresh even though the file held unreadable
		// bytes.
		ListsModel.cleanWishList();
		ListsModel.addToWishList("W5");
		clear(ListsModel.class, "wishlist");
		assertTrue(ListsModel.ExistsWishList("W5"));
	}
}
