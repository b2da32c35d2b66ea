/*
 * Loads all the data files once, in the constructor, into maps that keep file order and are keyed
 * by ASIN, node id or list id; after that StubServer only reads them and converts prices. Rows are
 * tab-separated columns, with blank lines and lines starting with "#" skipped, and some columns
 * are split again on commas or "|". Offers and reviews attach to books already loaded, and
 * best-seller nodes attach to parents loaded earlier, so the files are read in a fixed order.
 */
package com.telvalor.stubserver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The server replacement's read-only data: books with their offers and reviews, best-seller nodes,
 * deals, community lists, Amazon wish lists and exchange rates, read from the tab-separated files
 * in stubs/server/data (on the class path under "stubserver/").
 */
class Catalogue {
	/**
	 * One row of books.tsv; the offers and reviews lists are filled in afterwards from their own
	 * files.
	 */
	static class Book {
		String asin, isbn, title, author, binding, currency, locale, editorial;
		/**
		 * In hundredths of the book's currency; StubServer divides by 100 only to format it.
		 */
		int listPrice;
		List<String> similar;
		final List<Offer> offers = new ArrayList<Offer>();
		/**
		 * Each review is the whole raw row of reviews.tsv, column 0 being the ASIN; StubServer
		 * reads columns 1 to 5.
		 */
		final List<String[]> reviews = new ArrayList<String[]>();
	}

	static class Offer {
		String store, condition, currency, found;
		int price, shipping, superSaver;
	}

	/**
	 * A best-seller section; children is filled as later rows name this node as their parent.
	 */
	static class Node {
		String locale, id, name, parent;
		boolean free;
		List<String> asins;
		final List<Node> children = new ArrayList<Node>();
	}

	static class Deal {
		String kind, locale, asin;
		int dealPrice, originalPrice, daysAgo;
	}

	static class CommunityList {
		String id, type, name, description, owner, keywords;
		/**
		 * Each entry is an ASIN, plus the comment after the first colon when the column held one.
		 */
		final List<String[]> entries = new ArrayList<String[]>();
	}

	static class AmazonList {
		String email, id, name, owner;
		List<String> asins;
	}

	final Map<String, Book> books = new LinkedHashMap<String, Book>();
	final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
	final List<Deal> deals = new ArrayList<Deal>();
	final Map<String, CommunityList> lists = new LinkedHashMap<String, CommunityList>();
	final Map<String, AmazonList> amazonLists = new LinkedHashMap<String, AmazonList>();
	/**
	 * Rate per currency code, relative to USD; convert treats an absent code as 1.0.
	 */
	final Map<String, Double> rates = new LinkedHashMap<String, Double>();

	Catalogue() throws IOException {
		// Books first, since the offer and review rows below look their book up by ASIN.
		for (String[] r : read("books.tsv")) {
			Book b = new Book();
			b.asin = r[0]; b.isbn = r[1]; b.title = r[2]; b.author = r[3]; b.binding = r[4];
			b.listPrice = Integer.parseInt(r[5]); b.currency = r[6]; b.locale = r[7];
			b.similar = split(r[8], ","); b.editorial = r[9];
			books.put(b.asin, b);
		}
		for (String[] r : read("offers.tsv")) {
			Offer o = new Offer();
			o.store = r[1]; o.condition = r[2]; o.price = Integer.parseInt(r[3]);
			o.shipping = Integer.parseInt(r[4]); o.currency = r[5];
			o.superSaver = Integer.parseInt(r[6]); o.found = r[7];
			// Column 0 must be an ASIN already in books.tsv, else get returns null and loading
			// fails with a NullPointerException.
			books.get(r[0]).offers.add(o);
		}
		for (String[] r : read("reviews.tsv"))
			books.get(r[0]).reviews.add(r);
		for (String[] r : read("bestsellers.tsv")) {
			Node n = new Node();
			n.locale = r[0]; n.id = r[1]; n.name = r[2]; n.parent = r[3];
			n.free = r[4].equals("1"); n.asins = split(r[5], ",");
			nodes.put(n.id, n);
			// A parent must stand on an earlier row than its children, since the lookup only sees
			// nodes already put.
			if (!n.parent.equals(""))
				nodes.get(n.parent).children.add(n);
		}
		for (String[] r : read("deals.tsv")) {
			Deal d = new Deal();
			d.kind = r[0]; d.locale = r[1]; d.asin = r[2]; d.dealPrice = Integer.parseInt(r[3]);
			d.originalPrice = Integer.parseInt(r[4]); d.daysAgo = Integer.parseInt(r[5]);
			deals.add(d);
		}
		for (String[] r : read("lists.tsv")) {
			CommunityList l = new CommunityList();
			l.id = r[0]; l.type = r[1]; l.name = r[2]; l.description = r[3]; l.owner = r[4];
			l.keywords = r[5];
			// Entries are separated by "|"; split quotes it, since it means alternation in a
			// regex.
			for (String entry : split(r[6], "|"))
				l.entries.add(entry.split(":", 2));
			lists.put(l.id, l);
		}
		for (String[] r : read("wishlists.tsv")) {
			AmazonList l = new AmazonList();
			l.email = r[0]; l.id = r[1]; l.name = r[2]; l.owner = r[3]; l.asins = split(r[4], ",");
			amazonLists.put(l.id, l);
		}
		for (String[] r : read("rates.tsv"))
			rates.put(r[0], Double.valueOf(r[1]));
	}

	/** Converts cents from one currency to another; an unknown currency counts as USD. */
	int convert(int cents, String from, String to) {
		// Goes through USD: with EUR at 0.5 and GBP at 0.25, 1000 EUR cents become 2000 USD cents
		// and then 500 GBP cents, rounded to the nearest cent.
		return (int) Math.round(cents / rate(from) * rate(to));
	}

	/** The currency prices are given in: the asked one when it is known, else USD. */
	String currencyOrUsd(String currency) {
		return rates.containsKey(currency) ? currency : "USD";
	}

	/**
	 * A missing currency, null included, gives 1.0, the USD rate.
	 */
	private double rate(String currency) {
		Double rate = rates.get(currency);
		return rate == null ? 1.0 : rate;
	}

	static byte[] resource(String name) throws IOException {
		// The leading slash makes the path absolute on the class path instead of relative to this
		// class's package.
		InputStream in = Catalogue.class.getResourceAsStream("/stubserver/" + name);
		if (in == null)
			throw new IOException("missing data file " + name);
		try {
			// The stream is closed in finally whether or not the read fails.
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static List<String[]> read(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(resource(name)), StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			// Limit -1 keeps trailing empty columns, so a row whose last fields are blank still
			// has every index the constructor reads.
			rows.add(line.split("\t", -1));
		}
		return rows;
	}

	private static List<String> split(String value, String separator) {
		// Splitting "" would give one empty element; returning an empty list keeps an empty column
		// from becoming a list holding "".
		if (value.isEmpty())
			return new ArrayList<String>();
		// Copied into an ArrayList because Arrays.asList is fixed-size.
		return new ArrayList<String>(Arrays.asList(value.split(Pattern.quote(separator))));
	}
}
