/*
 * Covers the community list search, the books of a single list, and the wish-list import from the
 * launcher's menu. searchLists returns its ActivityController through a one-slot array so a test
 * can later send newIntent to run another search. The list counts expect a first page of ten and a
 * second page of two.
 */
package com.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvalor.activities.BBAmazonWishLists;
import com.telvalor.activities.BBLauncher;
import com.telvalor.activities.BooksActivity;
import com.telvalor.activities.ListmaniaSearchActivity;
import com.telvalor.model.Listmania;
import com.telvalor.model.ListsModel;
import com.telvalor.utils.RequestCreator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class CommunityListsTest extends AppHarness {

	/**
	 * Java has no out parameters, so the controller comes back in holder[0] while the activity is
	 * the return value.
	 */
	static ListmaniaSearchActivity searchLists(ActivityController<ListmaniaSearchActivity>[] holder) {
		BBLauncher launcher = Robolectric.buildActivity(BBLauncher.class).setup().get();
		launcher.findViewById(R.id.btn_lists).performClick();
		// Item 0 of the lists dialog starts the search screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		holder[0] = Robolectric.buildActivity(ListmaniaSearchActivity.class,
				started(launcher, ListmaniaSearchActivity.class.getName())).setup();
		return holder[0].get();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void communityListsPageAndSearchAgain() {
		ActivityController<ListmaniaSearchActivity>[] controller = new ActivityController[1];
		ListmaniaSearchActivity activity = searchLists(controller);
		final ListView lists = MyListsTest.list(activity);
		waitFor(() -> lists.getAdapter().getCount() == 10);
		// Once the network error is closed, a scroll online loads page two.
		offlineThenOnline(activity, () -> activity.onScroll(lists, 3, 5, 10));
		waitFor(() -> lists.getAdapter().getCount() == 12);
		// Rows 5 to 9 of 12 are on screen. There is no third page, so loading ends and the count
		// stays at 12.
		activity.onScroll(lists, 5, 5, 12);
		waitFor(AppHarness::loaded);
		settle();
		assertEquals(12, lists.getAdapter().getCount());

		// A new search pages again although the last one ran out of pages.
		Intent again = new Intent(Intent.ACTION_SEARCH);
		again.putExtra(SearchManager.QUERY, "science");
		// newIntent reaches the running activity, like a second search, without building a new
		// activity.
		controller[0].newIntent(again);
		waitFor(() -> lists.getAdapter().getCount() == 10);
		assertEquals("Science fiction classics", ((Listmania) lists.getAdapter().getItem(0)).Title);
		activity.onScroll(lists, 3, 5, 10);
		waitFor(() -> lists.getAdapter().getCount() == 12);
		again.putExtra(SearchManager.QUERY, "nothing like this");
		controller[0].newIntent(again);
		// A query with no matches empties the list and shows the alert.
		waitFor(() -> lists.getAdapter().getCount() == 0 && alertShown("No lists found"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aCommunityListShowsItsBooksAndAddsThemAllToTheWishList() {
		ListmaniaSearchActivity search = searchLists(new ActivityController[1]);
		final ListView lists = MyListsTest.list(search);
		waitFor(() -> lists.getAdapter().getCount() == 10);
		Listmania picked = (Listmania) lists.getAdapter().getItem(1);
		assertEquals("listmania", picked.type);
		shadowOf(lists).performItemClick(1);
		BooksActivity books = Robolectric.buildActivity(BooksActivity.class,
				started(search, BooksActivity.class.getName())).setup().get();
		final ListView rows = SearchTest.list(books);
		// Waiting for a price on row 1 makes sure the price lookup ran, not just the list load.
		waitFor(() -> rows.getAdapter().getCount() == 4 && SearchTest.book(rows, 1).bestprice > 0);
		assertEquals(picked.Title, ((TextView) books.findViewById(R.id.item_title)).getText().toString());
		assertEquals("by " + picked.owner + " (Amazon listmania)", ((TextView) books.findViewById(R.id.item_author)).getText().toString());
		assertEquals("A must", SearchTest.book(rows, 1).listComment);

		books.findViewById(R.id.item_author).performClick();
		assertEquals(picked.ownerUrl, started(books, Intent.ACTION_VIEW).getDataString());

		Button all = (Button) books.findViewById(R.id.Wishbutton);
		assertEquals("Add all to wishlist", all.getText().toString());
		// Four rows are a header and three books, which is why the server ends with three. A
		// second tap removes them all again.
		all.performClick();
		assertTrue(ListsModel.ExistsListWishList(picked.nodeid));
		assertTrue(ListsModel.ExistsWishList(SearchTest.book(rows, 3).ASIN));
		waitFor(() -> serverWishList().size() == 3);
		all.performClick();
		assertFalse(ListsModel.ExistsWishList(SearchTest.book(rows, 3).ASIN));
		waitFor(() -> serverWishList().isEmpty());

		books.findViewById(R.id.btn_header_r).performClick();
		// The share text builds the list link from the node id plus a fixed tag parameter.
		assertEquals("Check this List: http://www.amazon.com/lm/" + picked.nodeid + "?t=YOUR_LISTS_TAG-20",
				started(books, Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));
	}

	static AlertDialog importDialog(BBLauncher launcher) {
		// The menu item is selected directly. Each call shows a new prompt, and the latest alert
		// is returned.
		launcher.onOptionsItemSelected(new RoboMenuItem(R.id.importwishlist));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void anAmazonWishListIsImportedPageByPage() {
		BBLauncher launcher = Robolectric.buildActivity(BBLauncher.class).setup().get();
		AlertDialog ask = importDialog(launcher);
		((EditText) shadowOf(ask).getView()).setText("reader@mailbox.example");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		SharedPreferences settings = launcher.getSharedPreferences("BBPrefsFile", 0);
		// importDone becomes YES whether the address is given, left blank or cancelled, as the
		// last test also checks.
		assertEquals("YES", settings.getString("importDone", ""));
		Intent found = started(launcher, BBAmazonWishLists.class.getName());
		assertEquals("reader@mailbox.example", found.getStringExtra("email"));
		// The address becomes the notification e-mail that the prompt shows and UpdateUser sends.
		assertEquals("reader@mailbox.example", ((EditText) shadowOf(importDialog(launcher)).getView()).getText().toString());
		// The address is URL-encoded in the UPDATE_USER request, so the @ appears as %40. Params
		// are passed as null here.
		assertTrue(RequestCreator.create(Constants.UPDATE_USER, null, launcher).getURI().toString().contains("email=reader%40mailbox.example"));

		BBAmazonWishLists wishLists = Robolectric.buildActivity(BBAmazonWishLists.class, found).setup().get();
		final ListView lists = MyListsTest.list(wishLists);
		// Three wish lists come back for the address.
		waitFor(() -> lists.getAdapter().getCount() == 3);
		// Pages are the items over ten, rounded up: 14 items give 2 pages, 4 items 1.
		shadowOf(lists).performItemClick(2);
		Intent travel = started(wishLists, BooksActivity.class.getName());
		assertEquals(2, travel.getIntExtra("pages", -1));
		shadowOf(lists).performItemClick(1);
		Intent summer = started(wishLists, BooksActivity.class.getName());
		assertEquals(1, summer.getIntExtra("pages", -1));

		final ListView imported = SearchTest.list(Robolectric.buildActivity(BooksActivity.class, travel).setup().get());
		// The alert appears once all fourteen books have loaded across both pages. The server's
		// wish list then holds each of them.
		waitFor(() -> alertShown("Books imported"));
		assertEquals(14, imported.getAdapter().getCount());
		assertEquals(14, serverWishList().size());

		// Delete on an imported book takes it off the wish list.
		final ListView four = SearchTest.list(Robolectric.buildActivity(BooksActivity.class, summer).setup().get());
		// The four books join the fourteen already imported, giving 18.
		waitFor(() -> four.getAdapter().getCount() == 4 && serverWishList().size() == 18);
		String first = SearchTest.book(four, 0).ASIN;
		// Delete on row 0 brings the server list to 17 and removes that ASIN.
		MyListsTest.row(four, 0).findViewById(R.id.buttonDelete).performClick();
		waitFor(() -> serverWishList().size() == 17);
		assertFalse(serverWishList().contains(first));
	}

	@Test
	public void theImportPromptShowsTheNotificationEMailOfTheSettings() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("notificationemailPref", "reader@mailbox.example").commit();
		BBLauncher launcher = Robolectric.buildActivity(BBLauncher.class).setup().get();
		assertEquals("reader@mailbox.example", ((EditText) shadowOf(importDialog(launcher)).getView()).getText().toString());
	}

	@Test
	public void aBlankAddressStartsNothingAndCancelAlsoEndsTheOffer() {
		BBLauncher launcher = Robolectric.buildActivity(BBLauncher.class).setup().get();
		AlertDialog ask = importDialog(launcher);
		// Confirming with the field left empty starts no activity but still marks the import done.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(started(launcher, BBAmazonWishLists.class.getName()));
		SharedPreferences settings = launcher.getSharedPreferences("BBPrefsFile", 0);
		assertEquals("YES", settings.getString("importDone", ""));
		// The flag is removed so the Cancel path can be checked on its own.
		settings.edit().remove("importDone").commit();
		importDialog(launcher).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("YES", settings.getString("importDone", ""));
	}
}
