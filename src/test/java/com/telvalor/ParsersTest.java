/*
 * Feeds hand-built XML to the app's response parsers and checks the objects they produce.
 * HttpResponseParser is checked for books, offers, deals and wish-list items,
 * BestSellersResponseParser for categories, and ListResponseParse for wish lists. Book's
 * Parcelable round trip is checked as well. The xml helper wraps a body in a response root, and
 * store builds one offer so that each case varies only store, condition and price.
 */
package com.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.telvalor.model.BestSellerCategory;
import com.telvalor.model.Book;
import com.telvalor.model.List;
import com.telvalor.utils.BestSellersResponseParser;
import com.telvalor.utils.HttpResponseParser;
import com.telvalor.utils.ListResponseParse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class ParsersTest extends AppHarness {

	private static InputStream xml(String body) {
		// The text is encoded as UTF-8 bytes, and the escaped "&amp;" in store names reaches the
		// parser as written.
		return new ByteArrayInputStream(("<response>" + body + "</response>").getBytes(StandardCharsets.UTF_8));
	}

	private static String store(String locale, String condition, int total) {
		// Both Amount and TotalAmount get the same total, so ordering cannot depend on which one
		// is read.
		return "<store><store_url>u-" + locale + "</store_url><store_locale>" + locale + "</store_locale><Condition>"
				+ condition + "</Condition><TotalCurrency>USD</TotalCurrency><TotalAmount>" + total
				+ "</TotalAmount><Amount>" + total + "</Amount><IsEligibleForSuperSaverShipping>1</IsEligibleForSuperSaverShipping></store>";
	}

	@Test
	public void offersAreSortedCheapestFirstWithoutTheExcludedStoresAndPagesAreKept() {
		HttpResponseParser parser = new HttpResponseParser();
		ArrayList<Book> books = parser.getBookList(xml("<Item><ASIN type=\"ISBN\">A1</ASIN><Offers>"
				+ store(".com", "New", 900) + store("apple ibooks", "ebook", 100) + store("bn", "New", 500)
				+ store("B&amp;N nook", "ebook", 200) + store("Abebooks", "Used", 500) + "</Offers></Item>"
				+ "<TotalPages>3</TotalPages>"));
		assertEquals(1, books.size());
		assertEquals("ISBN", books.get(0).ASINType);
		// Of five offers, the two ebook stores are dropped. The remaining three are ordered by
		// total: bn 500, Abebooks 500, .com 900.
		assertEquals(3, books.get(0).Offers.size());
		// On the tie at 500, bn stays ahead of Abebooks, as in the input.
		assertEquals("bn", books.get(0).Offers.get(0).Store);
		assertEquals("Abebooks", books.get(0).Offers.get(1).Store);
		assertEquals(".com", books.get(0).Offers.get(2).Store);
		assertEquals(3, parser.getPages());
		parser.getBookList(xml("<Item><ASIN>A2</ASIN></Item>"));
		// A later response without TotalPages keeps the page count of 3 from before.
		assertEquals(3, parser.getPages());
	}

	@Test
	public void dealAndWishListDatesAreRead() throws Exception {
		HttpResponseParser parser = new HttpResponseParser();
		Book deal = parser.getBookList(xml("<dealItem><ASIN>D</ASIN><originalPrice>1400</originalPrice>"
				+ "<dealPrice>299</dealPrice><date>2026-12-01</date></dealItem>")).get(0);
		// Prices are whole cents: 1400 and 299.
		assertEquals(1400, deal.dealOriginalPrice);
		assertEquals(299, deal.dealPrice);
		// The date is parsed as yyyy-MM-dd in the default time zone, so it is compared with the
		// same format.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-01"), deal.dealDate);
		Book monthly = parser.getBookList(xml("<dealItem><ASIN>M</ASIN><dealPrice>99</dealPrice></dealItem>")).get(0);
		// Without originalPrice and date, the fields stay 0 and null.
		assertEquals(0, monthly.dealOriginalPrice);
		assertNull(monthly.dealDate);

		Book wished = parser.getBookList(xml("<WishListItem><ASIN>W</ASIN><LowestPrice>450</LowestPrice>"
				+ "<LowestPriceFound>2026-11-02T10:30:00+0000</LowestPriceFound></WishListItem>")).get(0);
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(450, wished.lowestPrice);
		// A numeric offset such as +0000 is read, and the time is compared in UTC.
		assertEquals("2026-11-02 10:30", utc.format(wished.lowestPriceFound));
		Book badDate = parser.getBookList(xml("<WishListItem><ASIN>W</ASIN><LowestPrice>450</LowestPrice>"
				+ "<LowestPriceFound>2026-11-02T10:30:00Z</LowestPriceFound></WishListItem>")).get(0);
		// The same time written with a trailing Z is not accepted, and the date is left null.
		assertNull(badDate.lowestPriceFound);
	}

	@Test
	public void bookSurvivesAParcelWithoutItsPricesAndOffers() {
		Book book = new HttpResponseParser().getBookList(xml("<Item><ASIN type=\"ISBN\">A1</ASIN>"
				+ "<DetailPageURL>http://www.amazon.co.uk/dp/A1</DetailPageURL><ItemAttributes><Title>T</Title>"
				+ "<Author>Au</Author><Binding>Paperback</Binding></ItemAttributes><Offers>" + store(".com", "New", 900)
				+ "</Offers></Item>")).get(0);
		book.bestprice = 799;
		book.bestpriceurl = "http://offer";
		book.lowestPrice = 5;
		Parcel parcel = Parcel.obtain();
		book.writeToParcel(parcel, 0);
		// The read must start from position 0, where writeToParcel began.
		parcel.setDataPosition(0);
		Book copy = Book.CREATOR.createFromParcel(parcel);
		assertEquals("T", copy.Title);
		assertEquals("Au", copy.Author);
		assertEquals("ISBN", copy.ASINType);
		// The locale comes from the detail page URL's domain, here ".co.uk".
		assertEquals(".co.uk", copy.getLocale());
		assertEquals(799, copy.bestprice);
		assertEquals("http://offer", copy.bestpriceurl);
		// lowestPrice and the offers are not carried through the parcel, so they come back as 0
		// and empty while the best price and its URL survive.
		assertEquals(0, copy.lowestPrice);
		assertEquals(0, copy.Offers.size());
	}

	@Test
	public void bestSellersGiveTheSectionThenItsSubsections() {
		ArrayList<BestSellerCategory> categories = new BestSellersResponseParser().getBestSellersList(xml(
				"<bestsellers><SectionName>Books</SectionName><subsections><nodeid>17</nodeid><name>Fiction</name>"
				+ "</subsections><subsections><nodeid>25</nodeid><name>Science</name></subsections></bestsellers>"));
		// One section entry plus two subsections gives 3 entries.
		assertEquals(3, categories.size());
		// The section entry takes its name as nodeid and has nodetype 1000.
		assertEquals("Books", categories.get(0).nodeid);
		assertEquals(1000, categories.get(0).nodetype);
		assertEquals("25", categories.get(2).nodeid);
		assertEquals("Science", categories.get(2).name);
		// Subsection entries follow in document order with nodetype 1002.
		assertEquals(1002, categories.get(2).nodetype);
		// An empty bestsellers element gives an empty list, not an error.
		assertEquals(0, new BestSellersResponseParser().getBestSellersList(xml("<bestsellers/>")).size());
	}

	@Test
	public void wishListsWithoutAnIdAreDroppedAndTheirSizeIsRead() {
		ArrayList<List> lists = new ListResponseParse().getLists(xml(
				"<list><listid>L1</listid><totalItems>25</totalItems><listname>One</listname></list>"
				+ "<list><listid></listid><totalItems>3</totalItems><listname>None</listname></list>"
				+ "<list><listid>L2</listid><listname>Two</listname></list>"));
		// The list with an empty listid is dropped, leaving L1 and L2.
		assertEquals(2, lists.size());
		assertEquals("L1", lists.get(0).listId);
		assertEquals(Integer.valueOf(25), lists.get(0).totalItems);
		// L2 has no totalItems, so its size reads 0.
		assertEquals(Integer.valueOf(0), lists.get(1).totalItems);
	}
}
