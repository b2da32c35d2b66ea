/*
 * Turns XML responses into Book objects, and also offers a helper that reads a whole stream into a
 * UTF-8 string. The constructor prepares a namespace-aware DOM builder factory that refuses DTDs.
 * getBookList parses a response with that factory, picks the item element type that marks the kind
 * of list, and fills one Book per item from XPath lookups, including offers, reviews and
 * list-specific price data. getBookList also stores the last TotalPages value in a field, so
 * getPages returns a real count only after a getBookList call, and it keeps the old count across
 * responses that lack TotalPages.
 */
package com.telvalor.utils;

import android.util.Log;

import com.telvalor.model.Book;
import com.telvalor.model.BookOffer;
import com.telvalor.model.Review;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpResponseParser {
	private static final String ENCODING="UTF-8";
	XmlPullParser xpp;
	DocumentBuilderFactory builderFactory;
	private static final String TAG = "HTTPresponseParser";
	/**
	 * Page count from the most recent response that had a TotalPages element, and 0 until then;
	 * getBookList writes it and getPages reads it.
	 */
	int totalPages =0;
    
	  /**
	   * builderFactory is assigned only after the pull parser is created, so if
	   * XmlPullParserFactory throws, the trace is printed and builderFactory stays null, while
	   * getBookList depends on it being set.
	   */
	  public HttpResponseParser() {
		 try {
		      XmlPullParserFactory pullParserFactory;
		      pullParserFactory = XmlPullParserFactory.newInstance();
		      xpp = pullParserFactory.newPullParser();
		      builderFactory = DocumentBuilderFactory.newInstance();
		 
		      builderFactory.setNamespaceAware(true);
		      // Refuse DTDs so external entities in responses are never resolved
		      try {
		          builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		      } catch (ParserConfigurationException e) {
		          // Fallback when the factory does not recognise the feature: entity references
		          // are left unexpanded instead of the DTD being rejected.
		          builderFactory.setExpandEntityReferences(false);
		      }
		     
	    } catch (XmlPullParserException e) {
	       e.printStackTrace();
	       }
	  }
	  
	/**
	 * Reads the whole stream as UTF-8 text in 1024-char chunks and closes the stream even when
	 * reading fails. A null stream gives an empty string without reading, and read errors
	 * propagate as IOException.
	 */
	public String convertStreamToString(final InputStream is) throws IOException {
	        String jsonFully = "";
	        if (is != null) {
	            final Writer writer = new StringWriter();
	            final char[] buffer = new char[1024];
	            try {
	                final InputStreamReader isr = new InputStreamReader(is, ENCODING);
	                final Reader reader = new BufferedReader(isr);
	                int n;
	                while ((n = reader.read(buffer)) != -1) {
	                    writer.write(buffer, 0, n);
	                }
	            } finally {
	                is.close();
	            }
	            jsonFully = writer.toString();
	        	
	        }   	
	        return jsonFully;
	    }
	/**
	 * Returns the books in document order. Parse, I/O and XPath failures are printed and the books
	 * gathered so far are returned, so an unparsable document gives an empty list. A non-numeric
	 * value in a field parsed without a guard throws NumberFormatException to the caller.
	 */
	public ArrayList<Book> getBookList(InputStream response){

		ArrayList<Book> bookList = new ArrayList<Book>();

	    XPath xpath = XPathFactory.newInstance().newXPath();

	try {
	    // Item-relative expressions are compiled once and reused for every item. Each STRING
	    // evaluation yields the text of the first match in document order, or an empty string when
	    // nothing matches, so for example only the first Author is kept.
	    XPathExpression xPathASIN = xpath.compile(".//ASIN");
	    XPathExpression xPathTitle = xpath.compile(".//ItemAttributes/Title");
	    XPathExpression xPathASINType = xpath.compile(".//ASIN/@type");
	    XPathExpression xPatheditorialReview = xpath.compile(".//EditorialReview/Content");
	    XPathExpression xPathreviewURL = xpath.compile(".//CustomerReviews/IFrameURL");
	    XPathExpression xPathSmallImageURL = xpath.compile(".//SmallImage/URL");
	    XPathExpression xPathMediumImageURL = xpath.compile(".//MediumImage/URL");
	    XPathExpression xPathLargeImageURL = xpath.compile(".//LargeImage/URL");
	    XPathExpression xPathDetailPageURL = xpath.compile(".//DetailPageURL");
	    XPathExpression xPathBinding = xpath.compile(".//Binding");
	    XPathExpression xPathISBN = xpath.compile(".//ISBN");
	    XPathExpression xPathListPriceCurrency = xpath.compile(".//ListPrice/CurrencyCode");
	    XPathExpression xPathListPrice = xpath.compile(".//ListPrice/Amount");
	    XPathExpression XPathListPriceFormatted = xpath.compile(".//ListPrice/FormattedPrice");
	    XPathExpression xPathAuthor = xpath.compile(".//ItemAttributes/Author");
	    XPathExpression xPathlistComment = xpath.compile(".//listcomment");

	    DocumentBuilder builder = builderFactory.newDocumentBuilder();

	    Document document = builder.parse(response);


		// The kind of list is taken from the first item element that is present
		boolean wishList = false;
		boolean dealList = false;
		boolean bestpriceItems = false;
		// Order of preference is WishListItem, BookItem, dealItem, BestPriceItem, then Item. A
		// document holding both dealItem and Item elements is read as a deal list, and its Item
		// elements are ignored. BookItem sets no flag, so those items are handled like plain Item
		// entries.
		NodeList items = (NodeList) xpath.evaluate("//WishListItem", document, XPathConstants.NODESET);
		if (items.getLength()>0){
			wishList  = true;
		} else {
			items = (NodeList) xpath.evaluate("//BookItem", document, XPathConstants.NODESET);
			if (items.getLength()>0){
			} else {
				items = (NodeList) xpath.evaluate("//dealItem", document, XPathConstants.NODESET);
				if (items.getLength()>0){
					dealList = true;
				} else {
					items = (NodeList) xpath.evaluate("//BestPriceItem", document, XPathConstants.NODESET);
					if (items.getLength()>0){
						bestpriceItems = true;
					} else {
						// If no Item exists either, the node set is empty and the method returns
						// an empty list.
						items = (NodeList) xpath.evaluate("//Item", document, XPathConstants.NODESET);
					}
				}
			}
		}
		// When several TotalPages elements exist, the last one in document order wins, and a value
		// that is not an integer throws NumberFormatException.
		NodeList totalpageslist = (NodeList) xpath.evaluate("//TotalPages", document, XPathConstants.NODESET);
		if (totalpageslist.getLength()>0){
			Log.d(TAG,totalpageslist.item(totalpageslist.getLength()-1).getTextContent());
			totalPages = Integer.parseInt(totalpageslist.item(totalpageslist.getLength()-1).getTextContent());
			}
		
		for (int i = 0; i < items.getLength(); i++) {
			Log.d(TAG,"i++");
			Node item = items.item(i);
			// Detaching each item before querying it keeps the absolute //store query below within
			// this item. Store and review nodes are detached the same way before their own
			// lookups.
			item.getParentNode().removeChild(item);
			String ASIN = xPathASIN.evaluate(item, XPathConstants.STRING).toString();
			Log.d(TAG,"ASIN"+":"+ASIN);
			    
			Book newBook = new Book();
			newBook.Title = xPathTitle.evaluate(item, XPathConstants.STRING).toString();
			newBook.ASIN = ASIN;
		    newBook.ASINType = xPathASINType.evaluate(item, XPathConstants.STRING).toString();
		    newBook.editorialReview = xPatheditorialReview.evaluate(item, XPathConstants.STRING).toString();
		    newBook.reviewURL = xPathreviewURL.evaluate(item, XPathConstants.STRING).toString();
		    newBook.SmallImageURL = xPathSmallImageURL.evaluate(item, XPathConstants.STRING).toString();
		    newBook.MediumImageURL = xPathMediumImageURL.evaluate(item, XPathConstants.STRING).toString();
		    newBook.LargeImageURL = xPathLargeImageURL.evaluate(item, XPathConstants.STRING).toString();
		    newBook.DetailPageURL = xPathDetailPageURL.evaluate(item, XPathConstants.STRING).toString();
		    newBook.Binding = xPathBinding.evaluate(item, XPathConstants.STRING).toString();
		    newBook.ISBN = xPathISBN.evaluate(item, XPathConstants.STRING).toString();
		    newBook.ListPrice = xPathListPrice.evaluate(item, XPathConstants.STRING).toString();
		    newBook.ListPriceCurrency = xPathListPriceCurrency.evaluate(item, XPathConstants.STRING).toString();
		    newBook.ListPriceFormatted = XPathListPriceFormatted.evaluate(item, XPathConstants.STRING).toString();
		    newBook.Author = xPathAuthor.evaluate(item, XPathConstants.STRING).toString();
		    newBook.listComment= xPathlistComment.evaluate(item, XPathConstants.STRING).toString();
			Log.d(TAG,Calendar.getInstance().getTime().toString());
			// For best-price lists, the price fields are read straight from the item and stored on
			// the Book. Other lists build BookOffer entries from store nodes.
			if (bestpriceItems){
				String bestpricestore = xpath.evaluate(".//store_locale", item, XPathConstants.STRING).toString();
				String bestpricecondition = xpath.evaluate(".//Condition", item, XPathConstants.STRING).toString();
				String bestpriceAmount = xpath.evaluate(".//Amount", item, XPathConstants.STRING).toString();
				String bestpricecurrency = xpath.evaluate(".//CurrencyCode", item, XPathConstants.STRING).toString();
				String bestpricefreeshipping = xpath.evaluate(".//IsEligibleForSuperSaverShipping", item, XPathConstants.STRING).toString();
				String bestpriceurl = xpath.evaluate(".//store_url", item, XPathConstants.STRING).toString();
				
				
				// An empty amount sets bestprice to Integer.MAX_VALUE, a marker above any parsed
				// price. A non-numeric amount is printed and leaves bestprice unassigned, but
				// condition, currency, store, shipping and URL are still copied. For example,
				// "1299" gives 1299.
				if (bestpriceAmount != null && bestpriceAmount.length() != 0) {
				   try {
					   newBook.bestprice = Integer.parseInt(bestpriceAmount);
				      }
				   catch (NumberFormatException nfe)
				      {
				      System.out.println("Could not parse " + nfe);
				      }
				   newBook.bestpricecondition = bestpricecondition;
				   newBook.bestpricecurrency = bestpricecurrency;
				   newBook.bestpricestore = bestpricestore;
				   newBook.bestpricefreeshipping = bestpricefreeshipping;
				   newBook.bestpriceurl = bestpriceurl;
				}
				else { 
					newBook.bestprice=Integer.MAX_VALUE; 
				}

			} else {
				// The item is detached from the document, so "//store" only searches within it
				NodeList offeritems = (NodeList) xpath.evaluate("//store", item, XPathConstants.NODESET);

				for (int j = 0; j < offeritems.getLength(); j++) {
					Log.d(TAG,"offer j++");
					Node offeritem = offeritems.item(j);
					offeritem.getParentNode().removeChild(offeritem);
					
					BookOffer offer = new BookOffer();

					offer.url = xpath.evaluate(".//store_url", offeritem, XPathConstants.STRING).toString();
					offer.Store = xpath.evaluate(".//store_locale", offeritem, XPathConstants.STRING).toString();
					offer.Condition = xpath.evaluate(".//Condition", offeritem, XPathConstants.STRING).toString();
					offer.Currency = xpath.evaluate(".//TotalCurrency", offeritem, XPathConstants.STRING).toString();
					
					// TotalAmount, Amount and IsEligibleForSuperSaverShipping must all be
					// integers. An empty or decimal value throws NumberFormatException, which is
					// not caught here and ends the whole call.
					offer.Price = Integer.parseInt(xpath.evaluate(".//TotalAmount", offeritem, XPathConstants.STRING).toString());
					offer.primePrice = Integer.parseInt(xpath.evaluate(".//Amount", offeritem, XPathConstants.STRING).toString());
					offer.isElegibleforFreeShipping = Integer.parseInt(xpath.evaluate(".//IsEligibleForSuperSaverShipping", offeritem, XPathConstants.STRING).toString());
					
					// Offers are parsed before this filter, so excluded stores still need valid
					// numbers. The store match is exact and case-sensitive.
					if (!offer.Store.equals("apple ibooks") && !offer.Store.equals("B&N nook")){
						newBook.Offers.add(offer);
					}
				}
			} 

			NodeList reviewitems = (NodeList) xpath.evaluate(".//Reviews/Review", item, XPathConstants.NODESET);

			for (int j = 0; j < reviewitems.getLength(); j++) {
				Node reviewitem = reviewitems.item(j);
				reviewitem.getParentNode().removeChild(reviewitem);
				
				Review review = new Review();
				review.url = xpath.evaluate(".//URL", reviewitem, XPathConstants.STRING).toString();
				review.country = xpath.evaluate(".//Locale", reviewitem, XPathConstants.STRING).toString();
				review.Username = xpath.evaluate(".//AuthorName", reviewitem, XPathConstants.STRING).toString();
				review.rating = xpath.evaluate(".//Rating", reviewitem, XPathConstants.STRING).toString();
				review.usefull = xpath.evaluate(".//Usefullness", reviewitem, XPathConstants.STRING).toString();
				//remove .0
				if (review.usefull.equalsIgnoreCase("")){
					review.irating=0;
				} else {
					try {
						review.irating = Integer.parseInt(review.usefull.replace(".0", ""));
					} catch (Exception ex){
						review.irating=0;
					}
				}
				review.Content = xpath.evaluate(".//Text", reviewitem, XPathConstants.STRING).toString();
									
				newBook.Reviews.add(review);
			}
			  // The LowestPrice text is evaluated twice, once to test for emptiness and once to
			  // parse it. LowestPriceFound must match the pattern with an RFC 822 offset such as
			  // +0100; otherwise the trace is printed and lowestPriceFound is not assigned.
			  if (wishList && !xpath.evaluate(".//LowestPrice", item, XPathConstants.STRING).toString().equals("")){
				  newBook.lowestPrice = Integer.parseInt(xpath.evaluate(".//LowestPrice", item, XPathConstants.STRING).toString());

				  SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				  Date date;
				try {
					date = dfm.parse(xpath.evaluate(".//LowestPriceFound", item, XPathConstants.STRING).toString());
					newBook.lowestPriceFound = date;
					 // The formatted date is only logged, never stored.
					 SimpleDateFormat postFormater = new SimpleDateFormat("MMMM dd, yyyy");  
					 Log.d(TAG,postFormater.format(date));
					
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			  } else {
				  // Deal lists reach this branch, since a deal list never sets wishList.
				  // originalPrice is optional, but dealPrice is parsed without a check, so an
				  // empty dealPrice throws.
				  if (dealList){
					  SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd");
					  String temp = xpath.evaluate(".//originalPrice", item, XPathConstants.STRING).toString();
					  
					  if (!temp.equals("")){
					  newBook.dealOriginalPrice = Integer.parseInt(temp);
					  }
					  
					  newBook.dealPrice = Integer.parseInt(xpath.evaluate(".//dealPrice", item, XPathConstants.STRING).toString());
					  Date date;
					try {
						// A date not in yyyy-MM-dd form prints a trace and leaves dealDate
						// unassigned. SimpleDateFormat.parse accepts trailing text after a valid
						// date.
						date = dfm.parse(xpath.evaluate(".//date", item, XPathConstants.STRING).toString());
						newBook.dealDate = date;
						
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
				
				  }
			  }
			  
			// Cheapest offers first
			Collections.sort(newBook.Offers,new Comparator<BookOffer>(){
			        // Ascending by total price; for example, prices 1500, 999, 1200 give 999,
			        // 1200, 1500. Collections.sort is stable, so equal prices keep document order.
			        public int compare(BookOffer o1, BookOffer o2){
			            return (o1.Price - o2.Price);
			        }
			});

			// Most useful reviews first
			Collections.sort(newBook.Reviews,new Comparator<Review>(){
			        // Descending by the usefulness key; for example, 5, 2, 9 give 9, 5, 2, and
			        // equal keys keep their document order.
			        public int compare(Review o1, Review o2){
			        	return (o2.irating - o1.irating);
			        }
			});
			
			bookList.add(newBook);
			}

	} catch (IOException e) {
		e.printStackTrace();
	} catch (ParserConfigurationException e) {
		e.printStackTrace();
	} catch (SAXException e) {
		e.printStackTrace();
	} catch (XPathExpressionException e) {
		e.printStackTrace();
	}

		return bookList;
	}
	public int getPages(){
		return totalPages;
	}
}
