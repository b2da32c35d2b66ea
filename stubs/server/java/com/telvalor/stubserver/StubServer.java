/*
 * Serves the app's HTTP scripts from a JDK HttpServer bound to the loopback address at a port the
 * system picks. handle takes the script name from the last path segment, decodes the query, adds
 * the request's Host as "host" so cover URLs point back here, and passes both to answer, which
 * dispatches to one method per script. Those methods read Catalogue data and the per-user state in
 * users, and build the XML by hand with open, tag and close. Calls to answer are synchronized on
 * the server object, so users and nextListId change one request at a time.
 */
package com.telvalor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Small working replacement of the app's server (URIConstants.BASEURI), for this machine only. It
 * answers each script that RequestCreator asks for, in the XML the app's parsers read, computed from
 * the request, from the data files (Catalogue) and from what earlier requests stored per user. An
 * unknown script gets 404 and a missing parameter 400.
 */
public class StubServer {
	/**
	 * Items per page in range: page 1 holds indexes 0 to 9, page 2 indexes 10 to 19.
	 */
	private static final int PAGE_SIZE = 10;
	private final Catalogue data;
	private final HttpServer server;
	/**
	 * Keyed by bbuid, or by "fb:" plus the Facebook uid for users first seen without a bbuid; kept
	 * only in memory while this object lives.
	 */
	private final Map<String, User> users = new HashMap<String, User>();
	/**
	 * Shared by all users, so list ids such as "L1" and "L2" are unique across the server, not per
	 * user.
	 */
	private int nextListId = 1;

	static class User {
		/**
		 * Empty until store receives a non-empty uid; userByFbuid finds users by it.
		 */
		String fbuid = "";
		final Set<String> wishlist = new LinkedHashSet<String>();
		final Set<String> bookshelf = new LinkedHashSet<String>();
		/**
		 * ASINs from "view" events; with the wish list they seed recommendations.
		 */
		final Set<String> views = new LinkedHashSet<String>();
		/**
		 * Read only to leave rated books out of recommendations; a new rating replaces the old
		 * one.
		 */
		final Map<String, Integer> ratings = new LinkedHashMap<String, Integer>();
		final Map<String, OwnList> lists = new LinkedHashMap<String, OwnList>();
		/**
		 * Raw values from RegisterPhone and UpdateUser; of these only "condition" is read back, by
		 * wishList.
		 */
		final Map<String, String> settings = new HashMap<String, String>();
	}

	static class OwnList {
		String name;
		final Set<String> asins = new LinkedHashSet<String>();
	}

	/**
	 * Thrown anywhere under answer and turned into a 400 reply by handle.
	 */
	static class BadRequest extends RuntimeException {
		BadRequest(String message) {
			super(message);
		}
	}

	/** Starts on 127.0.0.1 at a free port. */
	public StubServer() throws IOException {
		data = new Catalogue();
		// Port 0 lets the system choose a free port, which address reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to set in place of URIConstants.BASEURI. */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		// A delay of 0 stops the server without waiting for exchanges still running.
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// Only the last segment counts, so any prefix before the script name is ignored.
		String script = path.substring(path.lastIndexOf('/') + 1);
		int status = 200;
		byte[] body;
		String type = "text/xml; charset=utf-8";
		try {
			// Cover requests skip the query and the lock and get the same image whatever ASIN is
			// in the path.
			if (path.contains("/covers/")) {
				body = Catalogue.resource("cover.png");
				type = "image/png";
			} else {
				Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
				// Put after decoding, so it replaces any "host" parameter the client sent.
				q.put("host", "http://" + exchange.getRequestHeaders().getFirst("Host"));
				String xml;
				// Serializes every read and change of users and nextListId.
				synchronized (this) {
					xml = answer(script, q);
				}
				// answer gives null only from its default branch.
				if (xml == null) {
					status = 404;
					xml = "<error>unknown script " + esc(script) + "</error>";
				}
				body = xml.getBytes(StandardCharsets.UTF_8);
			}
		} catch (BadRequest e) {
			status = 400;
			body = ("<error>" + esc(e.getMessage()) + "</error>").getBytes(StandardCharsets.UTF_8);
		}
		// Error replies keep the XML content type, since only covers change it.
		exchange.getResponseHeaders().set("Content-Type", type);
		// The length is known up front, so the reply is sent with a fixed Content-Length.
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Splits on "&" and then on the first "="; a key without "=" gets "", and a repeated key keeps
	 * its last value: "a=1&b&a=2" gives a "2" and b "".
	 */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			// URLDecoder also turns "+" into a space, as form encoding does.
			q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return q;
	}

	/**
	 * Script names match exactly, case included; the returned XML is the whole reply body.
	 */
	private String answer(String script, Map<String, String> q) {
		switch (script) {
		case "SearchBooks.php": return search(q);
		case "BookDetailsAll.php": return offers(q);
		case "AddToWishList.php": return change(q, true, true);
		case "RemoveFromWishList.php": return change(q, true, false);
		case "GetWishList.php": return wishList(q);
		case "AddToUserList.php": return change(q, false, true);
		case "RemoveFromUserList.php": return change(q, false, false);
		case "GetBookList.php": return bookshelf(q);
		case "GetBestsellers.php": return bestSellers(q, false);
		case "GetBestsellersFree.php": return bestSellers(q, true);
		case "GetDeals.php": return deals(q, "daily");
		case "GetMonthlyDeals.php": return deals(q, "monthly");
		case "RegisterPhone.php": return store(q, "c2dmtoken", "email", "twitter", "name");
		case "UpdateUser.php": return store(q, "area", "currency", "email", "publicList", "condition", "twitter", "country", "dailydeal");
		case "SearchLists.php": return searchLists(q);
		case "listmania.php": return communityList(q);
		case "BookSimilar.php": return similar(q);
		// Both scripts give the book with its reviews.
		case "BookDetails.php":
		case "getComments.php": return reviews(q);
		case "recommend.php": return recommend(q);
		case "recommendWhy.php": return recommendWhy(q);
		case "rate.php": return rate(q);
		case "addEvent.php": return addEvent(q);
		case "TelvaLorLists.php": return myLists(q);
		case "BookBargainList.php": return myList(q);
		case "CreateList.php": return createList(q);
		case "AddToList.php": return changeList(q);
		case "BookBestOffer.php": return bestOffers(q);
		case "importWishlistAmazon.php": return importWishList(q);
		default: return null;
		}
	}

	// ---- the scripts ----

	private String search(Map<String, String> q) {
		// Keywords are tested against title, author, ASIN and ISBN; Searchon keeps only books of
		// that locale unless it is "All", empty or absent.
		String keywords = need(q, "Keywords");
		String searchOn = q.getOrDefault("Searchon", "All");
		List<Catalogue.Book> found = new ArrayList<Catalogue.Book>();
		for (Catalogue.Book b : data.books.values())
			if ((searchOn.equals("All") || searchOn.equals("") || searchOn.equals(b.locale))
					&& matches(keywords, b.title, b.author, b.asin, b.isbn))
				found.add(b);
		return page(found, q.get("ItemPage"), "Item", q);
	}

	private String offers(Map<String, String> q) {
		Catalogue.Book b = book(need(q, "ItemId"));
		// An unknown or absent currency gives USD prices.
		String currency = data.currencyOrUsd(q.get("currency"));
		StringBuilder x = open();
		x.append("<Items><Item>").append(bookFields(b, q)).append("<Offers>");
		for (Catalogue.Offer o : b.offers) {
			x.append("<store>");
			tag(x, "store_url", storeUrl(o.store, b));
			tag(x, "store_locale", o.store);
			tag(x, "Condition", o.condition);
			tag(x, "TotalCurrency", currency);
			// TotalAmount includes shipping and Amount does not; both are converted from the
			// offer's own currency.
			tag(x, "TotalAmount", data.convert(o.price + o.shipping, o.currency, currency));
			tag(x, "Amount", data.convert(o.price, o.currency, currency));
			tag(x, "IsEligibleForSuperSaverShipping", o.superSaver);
			x.append("</store>");
		}
		x.append("</Offers></Item></Items><TotalPages>1</TotalPages>");
		return close(x);
	}

	/** Adds or removes the asked books, one or several joined by commas, in one of the user's lists. */
	private String change(Map<String, String> q, boolean wishList, boolean add) {
		// An unknown item in the comma list throws a 400 after the items before it were already
		// changed.
		User u = user(q);
		Set<String> list = wishList ? u.wishlist : u.bookshelf;
		for (String asin : need(q, "asin").split(",")) {
			if (add)
				list.add(book(asin).asin);
			else
				list.remove(book(asin).asin);
		}
		return ok();
	}

	private String wishList(Map<String, String> q) {
		// With mine=NO the list of another user is read, found by Facebook uid.
		User u = "NO".equals(q.get("mine")) ? userByFbuid(need(q, "uid")) : user(q);
		String currency = data.currencyOrUsd(q.get("currency"));
		boolean alerts = "true".equals(q.get("Alerts"));
		List<Catalogue.Book> books = new ArrayList<Catalogue.Book>();
		List<Catalogue.Offer> lowest = new ArrayList<Catalogue.Offer>();
		for (String asin : u.wishlist) {
			Catalogue.Book b = data.books.get(asin);
			// The user's stored "condition" setting picks which offers count; null or absent means
			// any.
			Catalogue.Offer o = cheapest(b, u.settings.get("condition"), currency);
			// A bargain when the cheapest total is below the converted list price: a 2000-cent
			// list price against 1500 plus 399 shipping, 1899, is one.
			boolean bargain = o != null && total(o, currency) < data.convert(b.listPrice, b.currency, currency);
			// With Alerts=true only bargains are kept; books and lowest stay aligned by index, and
			// lowest holds null for a book without a matching offer.
			if (!alerts || bargain) {
				books.add(b);
				lowest.add(o);
			}
		}
		// With a date the reply only counts kept items whose lowest offer was found after that UTC
		// time.
		if (q.containsKey("date")) {
			Date since = parse(q.get("date"), "yyyy-MM-dd'T'HH:mm:ss'Z'");
			int count = 0;
			for (Catalogue.Offer o : lowest)
				if (parse(o.found, "yyyy-MM-dd'T'HH:mm:ss").after(since))
					count++;
			StringBuilder x = open();
			tag(x, "NumItems", count);
			return close(x);
		}
		int[] range = range(books.size(), q.get("ItemPage"));
		StringBuilder x = open().append("<Items>");
		for (int i = range[0]; i < range[1]; i++) {
			x.append("<WishListItem>").append(bookFields(books.get(i), q));
			Catalogue.Offer o = lowest.get(i);
			if (o != null) {
				tag(x, "LowestPrice", total(o, currency));
				// Printed in the JVM's default time zone with a numeric offset such as +0000,
				// while found was parsed as UTC.
				SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
				tag(x, "LowestPriceFound", out.format(parse(o.found, "yyyy-MM-dd'T'HH:mm:ss")));
			}
			x.append("</WishListItem>");
		}
		x.append("</Items>");
		tag(x, "TotalPages", range[2]);
		return close(x);
	}

	private String bookshelf(Map<String, String> q) {
		// Same mine=NO rule as wishList; the shelf is paged by ItemPage.
		User u = "NO".equals(q.get("mine")) ? userByFbuid(need(q, "uid")) : user(q);
		return page(books(u.bookshelf), q.get("ItemPage"), "BookItem", q);
	}

	private String bestSellers(Map<String, String> q, boolean free) {
		// The node must have the asked free flag and the locale in Searchon; an absent Searchon
		// also fails, since equals(null) is false.
		Catalogue.Node node = data.nodes.get(need(q, "nodeid"));
		if (node == null || node.free != free || !node.locale.equals(q.get("Searchon")))
			throw new BadRequest("no such node for this store");
		StringBuilder x = open().append("<bestsellers>");
		tag(x, "SectionName", node.name);
		for (Catalogue.Node child : node.children) {
			x.append("<subsections>");
			tag(x, "nodeid", child.id);
			tag(x, "name", child.name);
			x.append("</subsections>");
		}
		x.append("</bestsellers><Items>");
		// All of the node's books go out on one page, hence TotalPages 1.
		for (Catalogue.Book b : books(node.asins))
			x.append("<Item>").append(bookFields(b, q)).append("</Item>");
		x.append("</Items>");
		tag(x, "TotalPages", 1);
		return close(x);
	}

	private String deals(Map<String, String> q, String kind) {
		String locale = need(q, "Searchon");
		StringBuilder x = open().append("<Items>");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		for (Catalogue.Deal d : data.deals) {
			if (!d.kind.equals(kind) || !d.locale.equals(locale))
				continue;
			x.append("<dealItem>").append(bookFields(book(d.asin), q));
			// A price of 0 or less leaves the tag out.
			if (d.originalPrice > 0)
				tag(x, "originalPrice", d.originalPrice);
			tag(x, "dealPrice", d.dealPrice);
			// Dates are counted back from today, so a deal with daysAgo 3 shows the date three
			// days before the current one and moves with the clock.
			Calendar date = Calendar.getInstance();
			date.add(Calendar.DATE, -d.daysAgo);
			tag(x, "date", day.format(date.getTime()));
			x.append("</dealItem>");
		}
		x.append("</Items>");
		tag(x, "TotalPages", 1);
		return close(x);
	}

	/**
	 * Only the keys listed for the script are kept, as given; others are ignored.
	 */
	private String store(Map<String, String> q, String... keys) {
		User u = user(q);
		// The user is resolved first, so without a bbuid it is found or made by this uid before
		// fbuid is set.
		if (!q.getOrDefault("uid", "").equals(""))
			u.fbuid = q.get("uid");
		for (String key : keys)
			if (q.containsKey(key))
				u.settings.put(key, q.get(key));
		return ok();
	}

	private String searchLists(Map<String, String> q) {
		String keywords = need(q, "Keywords");
		List<String[]> found = new ArrayList<String[]>();
		for (Catalogue.CommunityList l : data.lists.values())
			if (matches(keywords, l.name, l.description, l.keywords))
				found.add(new String[] {l.id, l.name, l.description, l.owner, ownerUrl(l.owner), l.type});
		int[] range = range(found.size(), q.get("ItemPage"));
		return lists(found.subList(range[0], range[1]));
	}

	private String communityList(Map<String, String> q) {
		Catalogue.CommunityList l = data.lists.get(need(q, "nodeid"));
		// The type must match too; an absent type fails.
		if (l == null || !l.type.equals(q.get("type")))
			throw new BadRequest("no such list");
		StringBuilder x = open().append("<Items>");
		for (String[] entry : l.entries) {
			x.append("<Item>").append(bookFields(book(entry[0]), q));
			// An entry written without a colon gets an empty comment.
			tag(x, "listcomment", entry.length > 1 ? entry[1] : "");
			x.append("</Item>");
		}
		x.append("</Items>");
		tag(x, "TotalPages", 1);
		return close(x);
	}

	private String similar(Map<String, String> q) {
		// Every similar book on one page, since no page is passed.
		return page(books(book(need(q, "ItemId")).similar), null, "Item", q);
	}

	private String reviews(Map<String, String> q) {
		Catalogue.Book b = book(need(q, "ItemId"));
		StringBuilder x = open().append("<Items><Item>").append(bookFields(b, q)).append("<Reviews>");
		for (String[] r : b.reviews) {
			x.append("<Review>");
			tag(x, "URL", "http://www.amazon" + b.locale + "/review/" + b.asin + "/" + r[1].replace(' ', '_'));
			// Columns 1 to 5 of the review row are author, locale, rating, usefulness and text;
			// the author also names the review URL.
			tag(x, "Locale", r[2]);
			tag(x, "AuthorName", r[1]);
			tag(x, "Rating", r[3]);
			tag(x, "Usefullness", r[4]);
			tag(x, "Text", r[5]);
			x.append("</Review>");
		}
		x.append("</Reviews></Item></Items>");
		return close(x);
	}

	/** Books similar to those the user wants or looked at, less those rated, wanted or held. */
	private List<String> recommendations(User u) {
		// Counts how many seeds list each ASIN as similar: wish list A and viewed B, both listing
		// C, give C a score of 2.
		Map<String, Integer> score = new LinkedHashMap<String, Integer>();
		for (String seed : seeds(u))
			for (String asin : data.books.get(seed).similar)
				score.merge(asin, 1, Integer::sum);
		List<String> result = new ArrayList<String>();
		for (String asin : score.keySet())
			if (!u.ratings.containsKey(asin) && !u.wishlist.contains(asin) && !u.bookshelf.contains(asin))
				result.add(asin);
		// Highest score first; List.sort is stable, so ties keep the order the ASINs were first
		// met.
		result.sort(Comparator.comparing((String asin) -> -score.get(asin)));
		return result;
	}

	private Set<String> seeds(User u) {
		// Wish list first, then views, each ASIN once.
		Set<String> seeds = new LinkedHashSet<String>(u.wishlist);
		seeds.addAll(u.views);
		return seeds;
	}

	private String recommend(Map<String, String> q) {
		User u = user(q);
		List<String> asins = recommendations(u);
		// number=1 asks only for the count.
		if ("1".equals(q.get("number"))) {
			StringBuilder x = open();
			tag(x, "recommendations", asins.size());
			return close(x);
		}
		return page(books(asins), null, "Item", q);
	}

	private String recommendWhy(Map<String, String> q) {
		User u = user(q);
		String asin = book(need(q, "asin")).asin;
		List<String> why = new ArrayList<String>();
		// The seeds that list the asked book as similar are the reasons given.
		for (String seed : seeds(u))
			if (data.books.get(seed).similar.contains(asin))
				why.add(seed);
		return page(books(why), null, "Item", q);
	}

	private String rate(Map<String, String> q) {
		User u = user(q);
		String asin = book(need(q, "asin")).asin;
		try {
			// A non-numeric rating becomes a 400 through the catch below.
			u.ratings.put(asin, Integer.valueOf(need(q, "rating")));
		} catch (NumberFormatException e) {
			throw new BadRequest("rating is not a number");
		}
		return ok();
	}

	private String addEvent(Map<String, String> q) {
		User u = user(q);
		String asin = book(need(q, "asin")).asin;
		// Other event types are accepted but store nothing.
		if (need(q, "eventtype").equals("view"))
			u.views.add(asin);
		return ok();
	}

	private String myLists(Map<String, String> q) {
		User u = user(q);
		List<String[]> rows = new ArrayList<String[]>();
		// The bookshelf always comes first, with id "mybookshelf"; its type "bookshelf" and the
		// own lists' type "telvalor" are the two typeid values myList accepts.
		rows.add(new String[] {"mybookshelf", "My bookshelf", u.bookshelf.size() + " books", "you", "", "bookshelf"});
		for (Map.Entry<String, OwnList> e : u.lists.entrySet())
			rows.add(new String[] {e.getKey(), e.getValue().name, e.getValue().asins.size() + " books", "", "", "telvalor"});
		return lists(rows);
	}

	private String myList(Map<String, String> q) {
		User u = user(q);
		String type = need(q, "typeid");
		if (type.equals("bookshelf"))
			return page(books(u.bookshelf), null, "BookItem", q);
		if (!type.equals("telvalor"))
			throw new BadRequest("no such list type");
		// For own lists, listid must name one of this user's lists.
		return page(books(ownList(u, need(q, "listid")).asins), null, "BookItem", q);
	}

	private String createList(Map<String, String> q) {
		User u = user(q);
		// Trimmed, so a name of only spaces is refused; a repeated name still makes a new list.
		String name = need(q, "listname").trim();
		if (name.equals(""))
			throw new BadRequest("empty list name");
		OwnList list = new OwnList();
		list.name = name;
		// Post-increment: the first list made on this server gets "L1", the next "L2".
		u.lists.put("L" + nextListId++, list);
		return ok();
	}

	private String changeList(Map<String, String> q) {
		User u = user(q);
		OwnList list = ownList(u, need(q, "listid"));
		String asin = book(need(q, "ASIN")).asin;
		// Any action but "remove", absent included, adds.
		if ("remove".equals(q.get("action")))
			list.asins.remove(asin);
		else
			list.asins.add(asin);
		return ok();
	}

	private String bestOffers(Map<String, String> q) {
		String currency = data.currencyOrUsd(q.get("currency"));
		StringBuilder x = open().append("<Items>");
		// Unlike most scripts, an unknown ASIN is skipped instead of failing, and an ISBN is not
		// looked up here.
		for (String asin : need(q, "ItemId").split(",")) {
			Catalogue.Book b = data.books.get(asin);
			if (b == null)
				continue;
			x.append("<BestPriceItem>");
			tag(x, "ASIN", b.asin);
			// The condition comes from the request, not the user's stored setting.
			Catalogue.Offer o = cheapest(b, q.get("Condition"), currency);
			if (o != null) {
				tag(x, "store_locale", o.store);
				tag(x, "Condition", o.condition);
				tag(x, "Amount", total(o, currency));
				tag(x, "CurrencyCode", currency);
				tag(x, "IsEligibleForSuperSaverShipping", o.superSaver);
				tag(x, "store_url", storeUrl(o.store, b));
			}
			x.append("</BestPriceItem>");
		}
		x.append("</Items>");
		return close(x);
	}

	private String importWishList(Map<String, String> q) {
		// Without ListId it lists the wish lists for an email; with it, it imports one page of
		// that list.
		if (!q.containsKey("ListId")) {
			// Lower-cased, so only emails stored lower-case in wishlists.tsv can match.
			String email = need(q, "email").trim().toLowerCase(Locale.ROOT);
			StringBuilder x = open().append("<lists>");
			for (Catalogue.AmazonList l : data.amazonLists.values()) {
				if (!l.email.equals(email))
					continue;
				x.append("<list>");
				tag(x, "listid", l.id);
				tag(x, "totalItems", l.asins.size());
				tag(x, "listname", l.name);
				tag(x, "owner", l.owner);
				tag(x, "authorURL", ownerUrl(l.owner));
				tag(x, "listtype", "wishlist");
				x.append("</list>");
			}
			x.append("</lists>");
			return close(x);
		}
		Catalogue.AmazonList l = data.amazonLists.get(q.get("ListId"));
		if (l == null)
			throw new BadRequest("no such wish list");
		User u = user(q);
		// Only the asked page is added to the user's wish list: 25 items on page 2 add indexes 10
		// to 19.
		int[] range = range(l.asins.size(), need(q, "ProductPage"));
		List<Catalogue.Book> books = books(l.asins.subList(range[0], range[1]));
		for (Catalogue.Book b : books)
			u.wishlist.add(b.asin);
		StringBuilder x = open().append("<Items>");
		for (Catalogue.Book b : books)
			x.append("<Item>").append(bookFields(b, q)).append("</Item>");
		x.append("</Items>");
		tag(x, "TotalPages", range[2]);
		return close(x);
	}

	// ---- helpers ----

	/** True when every keyword stands in one of the fields, whatever the case. */
	private static boolean matches(String keywords, String... fields) {
		// Fields are joined with spaces and each keyword is a substring test, so "tol" matches
		// "Tolkien"; blank keywords split to one "", which every text contains, so they match
		// everything.
		String text = String.join(" ", fields).toLowerCase(Locale.ROOT);
		for (String word : keywords.toLowerCase(Locale.ROOT).trim().split("\\s+"))
			if (!text.contains(word))
				return false;
		return true;
	}

	/**
	 * A parameter present but empty counts as given.
	 */
	private static String need(Map<String, String> q, String key) {
		String value = q.get(key);
		if (value == null)
			throw new BadRequest("missing parameter " + key);
		return value;
	}

	/** The asking user: by bbuid, else by the Facebook uid. */
	private User user(Map<String, String> q) {
		// A non-empty bbuid wins and makes the user on first sight.
		String bbuid = q.getOrDefault("bbuid", "");
		if (!bbuid.equals(""))
			return users.computeIfAbsent(bbuid, k -> new User());
		return userByFbuid(q.getOrDefault("uid", ""));
	}

	private User userByFbuid(String uid) {
		if (uid.equals(""))
			throw new BadRequest("missing parameter bbuid or uid");
		// First user whose stored fbuid matches.
		for (User u : users.values())
			if (uid.equals(u.fbuid))
				return u;
		// The "fb:" prefix keeps these keys apart from bbuids.
		return users.computeIfAbsent("fb:" + uid, k -> new User());
	}

	private Catalogue.Book book(String asinOrIsbn) {
		// ASIN first, then a scan by ISBN; when several books share an ISBN the last one in file
		// order wins.
		Catalogue.Book b = data.books.get(asinOrIsbn);
		if (b == null)
			for (Catalogue.Book c : data.books.values())
				if (c.isbn.equals(asinOrIsbn))
					b = c;
		if (b == null)
			throw new BadRequest("unknown item " + asinOrIsbn);
		return b;
	}

	private List<Catalogue.Book> books(Iterable<String> asins) {
		List<Catalogue.Book> books = new ArrayList<Catalogue.Book>();
		for (String asin : asins)
			books.add(book(asin));
		return books;
	}

	private OwnList ownList(User u, String id) {
		OwnList list = u.lists.get(id);
		if (list == null)
			throw new BadRequest("no such list " + id);
		return list;
	}

	/** The cheapest offer, shipping included, among those of the given condition. */
	private Catalogue.Offer cheapest(Catalogue.Book b, String condition, String currency) {
		Catalogue.Offer best = null;
		for (Catalogue.Offer o : b.offers)
			if (conditionMatches(condition, o.condition) && (best == null || total(o, currency) < total(best, currency)))
				best = o;
		return best;
	}

	private int total(Catalogue.Offer o, String currency) {
		return data.convert(o.price + o.shipping, o.currency, currency);
	}

	/** The same rule as the app's condition setting. */
	static boolean conditionMatches(String wanted, String condition) {
		// "All-paper" and "eBooks" stand for groups of conditions; any other value must equal the
		// offer's condition exactly.
		if (wanted == null || wanted.equals("") || wanted.equals("All"))
			return true;
		if (wanted.equals("All-paper"))
			return condition.equals("New") || condition.equals("Used");
		if (wanted.equals("eBooks"))
			return condition.equals("Kindle version") || condition.equals("ebook");
		return wanted.equals(condition);
	}

	/** First and end index of the asked page, and the page count; "all" or none is one page. */
	private static int[] range(int size, String itemPage) {
		// Rounds up: 25 items make 3 pages, 0 items 0 pages.
		int pages = (size + PAGE_SIZE - 1) / PAGE_SIZE;
		// A null or "all" page gives everything as one page, or 0 pages when empty.
		if (itemPage == null || itemPage.equals("all"))
			return new int[] {0, size, size == 0 ? 0 : 1};
		int page;
		try {
			page = Integer.parseInt(itemPage);
		} catch (NumberFormatException e) {
			throw new BadRequest("bad page " + itemPage);
		}
		// Clamped into the list: page 0 or less starts at 0, and page 4 of 25 items starts at 25,
		// giving an empty slice with TotalPages 3.
		int from = Math.min(size, Math.max(0, (page - 1) * PAGE_SIZE));
		return new int[] {from, Math.min(size, from + PAGE_SIZE), pages};
	}

	private String page(List<Catalogue.Book> books, String itemPage, String itemTag, Map<String, String> q) {
		int[] range = range(books.size(), itemPage);
		StringBuilder x = open().append("<Items>");
		for (Catalogue.Book b : books.subList(range[0], range[1]))
			x.append('<').append(itemTag).append('>').append(bookFields(b, q)).append("</").append(itemTag).append('>');
		x.append("</Items>");
		tag(x, "TotalPages", range[2]);
		return close(x);
	}

	private String lists(List<String[]> rows) {
		StringBuilder x = open().append("<lists>");
		for (String[] r : rows) {
			x.append("<list>");
			tag(x, "id", r[0]);
			tag(x, "name", r[1]);
			tag(x, "description", r[2]);
			tag(x, "author", r[3]);
			tag(x, "authorURL", r[4]);
			tag(x, "type", r[5]);
			x.append("</list>");
		}
		x.append("</lists>");
		return close(x);
	}

	private String bookFields(Catalogue.Book b, Map<String, String> q) {
		String cover = q.getOrDefault("host", "") + "/covers/" + b.asin + ".png";
		StringBuilder x = new StringBuilder();
		// ASINs starting with "B" are tagged as ASIN, all others as ISBN.
		x.append("<ASIN type=\"").append(b.asin.startsWith("B") ? "ASIN" : "ISBN").append("\">")
				.append(esc(b.asin)).append("</ASIN>");
		tag(x, "DetailPageURL", "http://www.amazon" + b.locale + "/dp/" + b.asin);
		for (String size : new String[] {"SmallImage", "MediumImage", "LargeImage"})
			x.append('<').append(size).append("><URL>").append(esc(cover)).append("</URL></").append(size).append('>');
		x.append("<ItemAttributes>");
		tag(x, "Title", b.title);
		tag(x, "Author", b.author);
		tag(x, "Binding", b.binding);
		tag(x, "ISBN", b.isbn);
		x.append("<ListPrice>");
		tag(x, "Amount", b.listPrice);
		tag(x, "CurrencyCode", b.currency);
		// 1299 with USD gives "USD 12.99"; Locale.US keeps the decimal point a dot.
		tag(x, "FormattedPrice", String.format(Locale.US, "%s %.2f", b.currency, b.listPrice / 100.0));
		x.append("</ListPrice></ItemAttributes><EditorialReview>");
		tag(x, "Content", b.editorial);
		x.append("</EditorialReview><CustomerReviews>");
		tag(x, "IFrameURL", "http://www.amazon" + b.locale + "/product-reviews/" + b.asin);
		x.append("</CustomerReviews>");
		return x.toString();
	}

	private static String storeUrl(String store, Catalogue.Book b) {
		// A store starting with "." is an Amazon domain; another name becomes a host on
		// stores.example, e.g. "Book Depot" gives book-depot.stores.example.
		if (store.startsWith("."))
			return "http://www.amazon" + store + "/dp/" + b.asin;
		return "http://" + store.toLowerCase(Locale.ROOT).replace(' ', '-') + ".stores.example/isbn/" + b.isbn;
	}

	private static String ownerUrl(String owner) {
		return "http://www.amazon.com/gp/profile/" + owner.replace(' ', '_');
	}

	private static Date parse(String value, String format) {
		SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
		// Parsed as UTC whatever the JVM's zone.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.parse(value);
		} catch (ParseException e) {
			throw new BadRequest("bad date " + value);
		}
	}

	/**
	 * Every reply is one response element, opened here and ended by close.
	 */
	private static StringBuilder open() {
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
	}

	private static String close(StringBuilder x) {
		return x.append("</response>").toString();
	}

	private static String ok() {
		return close(open().append("<result>ok</result>"));
	}

	/**
	 * The value goes through String.valueOf, so numbers print as decimals and null as "null", then
	 * it is escaped.
	 */
	private static void tag(StringBuilder x, String name, Object value) {
		x.append('<').append(name).append('>').append(esc(String.valueOf(value))).append("</").append(name).append('>');
	}

	private static String esc(String s) {
		// "&" is replaced first so the entities added after it are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
