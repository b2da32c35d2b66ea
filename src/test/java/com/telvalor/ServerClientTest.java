/*
 * Calls the TelvaLorClient singleton in order: a search, a wish-list add for "user-1", then a read
 * of that wish list. Each Listener overrides the onComplete overload that its call answers with.
 * It stores the result in an atomic that the next waitFor condition reads.
 */
package com.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvalor.model.Book;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServerClientTest extends AppHarness {

	@Test
	public void searchIsParsedAndAWishListAddIsSeenByTheNextRead() {
		TelvaLorClient client = TelvaLorClient.getInstance();
		client.setContext(RuntimeEnvironment.getApplication());
		final AtomicReference<ArrayList<Book>> books = new AtomicReference<ArrayList<Book>>();
		final AtomicInteger pages = new AtomicInteger();
		client.search("the", 1, new Listener() {
			public void onComplete(ArrayList<Book> list, int totalPages) {
				pages.set(totalPages);
				books.set(list);
			}
		});
		waitFor(() -> books.get() != null);
		assertEquals(10, books.get().size());
		assertEquals(2, pages.get());
		assertTrue(books.get().get(0).Title.toLowerCase().contains("the"));

		final AtomicReference<String> added = new AtomicReference<String>();
		client.addToWishList("0141439513", "user-1", new Listener() {
			public <T> void onComplete(String response) {
				added.set(response);
			}
		});
		waitFor(() -> added.get() != null);
		// Cleared so that the next wait passes only on the wish-list answer, not on the earlier
		// search's.
		books.set(null);
		client.getWishList("user-1", 1, new Listener() {
			public void onComplete(ArrayList<Book> list, int totalPages) {
				books.set(list);
			}
		});
		waitFor(() -> books.get() != null);
		// Exactly one book, so user-1's list must hold only the book added above.
		assertEquals(1, books.get().size());
		assertEquals("Pride and Prejudice", books.get().get(0).Title);
	}
}
