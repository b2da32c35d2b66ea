/*
 * Sends the app's book, shelf, wish-list, list, recommendation and notification requests through
 * one shared connection manager, and turns each response into model objects for an
 * IRequestListener. getInstance lazily builds the single client and the static parsers that the
 * request methods reuse. setContext supplies the context that each later request passes along.
 * Each callback picks its parser: HttpResponseParser for Book lists and page counts,
 * BestSellersResponseParser for categories, ListmaniaResponseParser and ListResponseParse for
 * lists, and an inline DOM and XPath read for the two counters. Most callbacks notify the listener
 * with empty results when the stream is null, but nine of them notify only when a stream arrives.
 */
package com.telvalor;

import android.content.Context;
import android.util.Log;

import com.telvalor.model.BestSellerCategory;
import com.telvalor.model.Book;
import com.telvalor.model.List;
import com.telvalor.model.Listmania;
import com.telvalor.utils.BestSellersResponseParser;
import com.telvalor.utils.ConnectionPool;
import com.telvalor.utils.HttpResponseParser;
import com.telvalor.utils.IApiListener;
import com.telvalor.utils.IRequestListener;
import com.telvalor.utils.ListResponseParse;
import com.telvalor.utils.ListmaniaResponseParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Client facade over ConnectionPool. Each method builds a fresh parameter map, submits it with a
 * request code from Constants and the current context, and parses the returned stream in a
 * callback before notifying the given listener.
 */
public class TelvaLorClient {
	private static final String TAG = "TelvaLorClient";
	/**
	 * Single shared client that getInstance returns; created on the first call and then kept for
	 * the life of the process.
	 */
	private static TelvaLorClient mSelf;
	/**
	 * Parser shared by every Book-list callback; the page count is read from this same object
	 * right after getBookList, so all such requests use one instance.
	 */
	private static HttpResponseParser mResponseParser;
	/**
	 * Connection manager that receives every request and calls back the IApiListener with the
	 * response stream. The request methods and clearQueue dereference it without a check, so
	 * getInstance must have run at least once before any of them.
	 */
	private static ConnectionPool mConnectionMgr;
	/**
	 * Parser for best-seller categories; only the two getBestSellers*List methods use it, each on
	 * its own copy of the buffered response.
	 */
	private static BestSellersResponseParser mBestSellersResponseParser;
	/**
	 * Parser for Listmania results; getMyLists uses getBBLists and searchListmania uses
	 * getListmania.
	 */
	private static ListmaniaResponseParser mListmaniaResponseParser;
	private static ListResponseParse mListResponseParser;
	/**
	 * Context handed to every processRequest call, read when the request is made. It stays null
	 * until setContext is called, and that null is then what gets passed.
	 */
	private Context mContext;
	public static final String PREFS_NAME = "BBPrefsFile";
	/**
	 * Creates the client and each static collaborator only if it is still null, so repeated calls
	 * return the same instance and reuse the same parsers and connection manager.
	 */
	public static TelvaLorClient getInstance() {

		if (mSelf == null)
			mSelf = new TelvaLorClient();
		if (mResponseParser == null)
			mResponseParser = new HttpResponseParser();
		if (mConnectionMgr == null)
			mConnectionMgr = new ConnectionPool();
		if (mBestSellersResponseParser == null)
			mBestSellersResponseParser = new BestSellersResponseParser();
		if (mListmaniaResponseParser == null)
			mListmaniaResponseParser = new ListmaniaResponseParser();
		if (mListResponseParser == null)
			mListResponseParser = new ListResponseParse();
		return mSelf;
	}
	/**
	 * Delegates straight to the connection manager; what gets dropped from the queue is decided
	 * there.
	 */
	public void clearQueue() {
		mConnectionMgr.clearQueue();
	}
	/**
	 * Searches for a term on one page; the listener gets the parsed books plus the page count, or
	 * an empty list and 0 pages when the stream is null.
	 */
	public void search(String searchTerm,int currentPage,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("search",searchTerm);
		// The page number is sent as its decimal string, so currentPage 3 becomes "3".
		params.put("page","" + currentPage);
		mConnectionMgr.processRequest(Constants.SEARCH, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				int pages = 0;
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, " getEvents response: " + response.toString());
					 if (response != null) {
						 theBookList = mResponseParser.getBookList(response);
				         // Read from the shared parser straight after getBookList, with no other
				         // parse in between inside this callback.
				         pages = mResponseParser.getPages();
						 Log.d(TAG, " eventListAfter Parse: " + theBookList.size());
				      }
				}
				// Called on both paths, so a caller sees a network failure only as an empty list
				// with 0 pages.
				iRequestListener.onComplete(theBookList,pages);
	   	}}, mContext  );
		
	 }
	
	/**
	 * Starts a new, empty map for each request; every request method adds its own keys to it, and
	 * RegisterPhone, UpdateUser and the number and recommendation requests send it empty.
	 */
	private HashMap<String, String> setSessionParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		return params;
	}
	
	
	/**
	 * Sends a rating for one ASIN and reports completion with an empty string whether or not a
	 * stream came back.
	 */
	public void BookRate(String ASIN,float rating,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("ASIN",ASIN);
		// Math.round on a float rounds half up to an int before it becomes text, so 3.5f is sent
		// as "4" and 2.49f as "2".
		params.put("rating",Integer.toString(Math.round(rating)));
		
		mConnectionMgr.processRequest(Constants.BOOK_RATE, params, new IApiListener() {
			public void onComplete(InputStream response) {
				if (response == null){
					Log.d(TAG, "error in network");
				} 
				iRequestListener.onComplete("");
	   	}}, mContext  );
	}
	
	/**
	 * Creates a list with the given name; the listener always receives "" and never sees the
	 * response content.
	 */
	public void CreateList(String listname,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("listname",listname);
		mConnectionMgr.processRequest(Constants.CREATE_LIST, params, new IApiListener() {
			public void onComplete(InputStream response) {
				if (response == null){
					Log.d(TAG, "error in network");
				}  
				iRequestListener.onComplete("");
	   	}}, mContext  );
	}
	
	/**
	 * Adds an ASIN to the list identified by listid; the response is not parsed and the listener
	 * always receives "".
	 */
	public void AddToList(String listid,String ASIN,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("listid",listid);
		params.put("ASIN",ASIN);
		mConnectionMgr.processRequest(Constants.BOOK_ADD_TO_LIST, params, new IApiListener() {
			public void onComplete(InputStream response) {
				if (response == null){
					Log.d(TAG, "error in network");
				} 
				iRequestListener.onComplete("");
	   	}}, mContext  );
	}
	
	/**
	 * Same keys as AddToList but sent as BOOK_REMOVE_FROM_LIST; the listener always receives "".
	 */
	public void RemoveFromList(String listid,String ASIN,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("listid",listid);
		params.put("ASIN",ASIN);
		mConnectionMgr.processRequest(Constants.BOOK_REMOVE_FROM_LIST, params, new IApiListener() {
			public void onComplete(InputStream response) {
				if (response == null){
					Log.d(TAG, "error in network");
				} 
				iRequestListener.onComplete("");
	   	}}, mContext  );
	}
	
	/**
	 * Records an event of the given type against an ASIN; completion is reported with "" even
	 * after a null stream.
	 */
	public void BookAddevent(String ASIN,String eventType,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("ASIN",ASIN);
		params.put("eventType",eventType);
		mConnectionMgr.processRequest(Constants.BOOK_ADDEVENT, params, new IApiListener() {
			public void onComplete(InputStream response) {
				if (response == null){
					Log.d(TAG, "error in network");
				}
				iRequestListener.onComplete("");
		}}, mContext  );
	}
	
	/**
	 * Asks for offers on one ASIN; the result is a plain Book list with no page count, empty when
	 * the stream is null.
	 */
	public void BookOffers(String ASIN,String ASINType,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("ASIN",ASIN);
		params.put("ASINType",ASINType);
		mConnectionMgr.processRequest(Constants.BOOK_OFFERS, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, " getEvents response: " + response.toString());
					 if (response != null) {
						 theBookList = mResponseParser.getBookList(response);
						 Log.d(TAG, " eventListAfter Parse: " + theBookList.size());
				       }
				}
				iRequestListener.onComplete(theBookList);
	   	}}, mContext  );
	}
	
	/**
	 * ASINS is sent as a single string value, so any joining of several ASINs must be done by the
	 * caller.
	 */
	public void BookMultipleOffers(String ASINS,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("ASINS",ASINS);
		mConnectionMgr.processRequest(Constants.GET_MULTIPLEPRICES, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, " getEvents response: " + response.toString());
					 if (response != null) {
						 theBookList = mResponseParser.getBookList(response);
						 Log.d(TAG, " eventListAfter Parse: " + theBookList.size());
				      }
				}
				// The page count reported here is fixed at 1 rather than read from the parser,
				// even when the list is empty.
				iRequestListener.onComplete(theBookList,1);
	   	}}, mContext  );
	}
	/**
	 * Adds an ASIN to the wish list of the user sent as bbuid.
	 */
	public void addToWishList(String ASIN,String uuid,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("ASIN",ASIN);
		params.put("bbuid",uuid);
		mConnectionMgr.processRequest(Constants.BOOK_ADD_TO_WISHLIST, params, new IApiListener() {
			public void onComplete(InputStream response) {
				// With a null stream nothing is logged and the listener is never called, so a
				// caller waiting on this callback gets no signal on failure.
				if (response != null) {
					
					Log.d(TAG, " getEvents response: " + response.toString());
					
		    		iRequestListener.onComplete("");
					}
	   	}}, mContext  );
	}
	/**
	 * Removes an ASIN from the bbuid user's wish list; like addToWishList, the listener fires only
	 * when a stream arrives.
	 */
	public void removeWishList(String ASIN,String uuid,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("ASIN",ASIN);
		params.put("bbuid",uuid);
		mConnectionMgr.processRequest(Constants.REMOVE_WISHLIST, params, new IApiListener() {
			public void onComplete(InputStream response) {
				if (response != null) {
					Log.d(TAG, " getEvents response: " + response.toString());
		    		iRequestListener.onComplete("");
		    	}
	   	}}, mContext  );
	}
	
	/**
	 * Same keys as removeWishList but sent as REMOVE_BOOKLIST; the listener is again called only
	 * for a non-null stream.
	 */
	public void removeBookList(String ASIN,String uuid,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("ASIN",ASIN);
		params.put("bbuid",uuid);
		mConnectionMgr.processRequest(Constants.REMOVE_BOOKLIST, params, new IApiListener() {
			public void onComplete(InputStream response) {
				if (response != null) {
					Log.d(TAG, " getEvents response: " + response.toString());
					iRequestListener.onComplete("");
		    	}
	   	}}, mContext  );
	}
	/**
	 * Loads one page of the bbuid user's wish list as Books plus a page count; it falls back to an
	 * empty list and 0 pages on a null stream.
	 */
	public void getWishList(String uuid,int page,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("bbuid",uuid);
		params.put("page",""+page);
		mConnectionMgr.processRequest(Constants.GET_WISHLIST, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				int pages = 0;
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					 if (response != null) {
						 theBookList = mResponseParser.getBookList(response);
				         pages = mResponseParser.getPages();
						 Log.d(TAG, " eventListAfter Parse: " + theBookList.size());
				      }
				}
				iRequestListener.onComplete(theBookList,pages);
	   	}}, mContext  );
	}
	
	/**
	 * Same as getWishList, but the id is sent under "fbuid" and GET_WISHLISTFB is requested.
	 */
	public void getWishListFb(String uuid,int page,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("fbuid",uuid);
		params.put("page",""+page);
		mConnectionMgr.processRequest(Constants.GET_WISHLISTFB, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				int pages = 0;
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					 if (response != null) {
						 theBookList = mResponseParser.getBookList(response);
				         pages = mResponseParser.getPages();
						 Log.d(TAG, " eventListAfter Parse: " + theBookList.size());
				      }
				}
				iRequestListener.onComplete(theBookList,pages);
	   	}}, mContext  );
	}
	
	/**
	 * Fetches best sellers for a node and locale and reports them twice: the books through
	 * onComplete and the categories through onCompleteBestSellers, in that order.
	 */
	public void getBestSellersList(String node,String locale,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("node",node);
		params.put("locale",locale);
		mConnectionMgr.processRequest(Constants.GET_BESTSELLERS, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				ArrayList<BestSellerCategory> theBestSellerList = new ArrayList<BestSellerCategory>();
				
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					
					// Starts empty so that, if reading fails, both parsers below get an empty byte
					// stream rather than a null.
					String sresponse = "";
					try {
						// Reads the whole response once and closes it, because a stream can be
						// consumed only one time and two parsers need the full body.
						sresponse = convertStreamToString(response);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// Each parser gets its own ByteArrayInputStream over the same bytes; reusing
					// one stream would leave the second parser at end of input.
					InputStream is = new ByteArrayInputStream(sresponse.getBytes());
					
					theBestSellerList = mBestSellersResponseParser.getBestSellersList(is);
					
					InputStream is1 = new ByteArrayInputStream(sresponse.getBytes());
					
					// Reads the same body a second time, this time for Book entries.
					theBookList = mResponseParser.getBookList(is1);
					
					Log.d(TAG, " eventListAfter Parse: " + theBestSellerList.size());
				}
				// Both callbacks fire on every path; after a null stream they carry two empty
				// lists.
				iRequestListener.onComplete(theBookList);
				iRequestListener.onCompleteBestSellers(theBestSellerList);
	   	}}, mContext  );
	}
	
	
	/**
	 * Copies a stream into a String, decoding it as UTF-8. A null stream yields "" and a read
	 * error propagates as IOException after the stream is closed.
	 */
	public String convertStreamToString(InputStream is) throws IOException {
	    if (is != null) {
	        Writer writer = new StringWriter();
	
	        // Characters are pulled in chunks of up to 1024; a 2,500-character body takes at least
	        // three reads before read returns -1.
	        char[] buffer = new char[1024];
	        try {
	            Reader reader = new BufferedReader(
	                    new InputStreamReader(is, "UTF-8"));
	            int n;
	            while ((n = reader.read(buffer)) != -1) {
	                writer.write(buffer, 0, n);
	            }
	        } finally {
	            // Closes the input even when reading throws, so callers never need to close it
	            // themselves.
	            is.close();
	        }
	        return writer.toString();
	    } else {        
	        return "";
	    }
	}
	
	
	/**
	 * Same flow as getBestSellersList but sends GET_BESTSELLERS_FREE: the body is buffered once,
	 * then parsed into categories and into books from two separate byte streams.
	 */
	public void getBestSellersFreeList(String node,String locale,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("node",node);
		params.put("locale",locale);
		mConnectionMgr.processRequest(Constants.GET_BESTSELLERS_FREE, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				ArrayList<BestSellerCategory> theBestSellerList = new ArrayList<BestSellerCategory>();
				
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					
					if (response != null) {
						// An IOException leaves this empty, so both parsers then receive an empty
						// stream.
						String sresponse = "";
						try {
							sresponse = convertStreamToString(response);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						InputStream is = new ByteArrayInputStream(sresponse.getBytes());
						
						theBestSellerList = mBestSellersResponseParser.getBestSellersList(is);
						
						InputStream is1 = new ByteArrayInputStream(sresponse.getBytes());
						
						theBookList = mResponseParser.getBookList(is1);
						
						Log.d(TAG, " eventListAfter Parse: " + theBestSellerList.size());
					}
				}
				iRequestListener.onComplete(theBookList);
				iRequestListener.onCompleteBestSellers(theBestSellerList);
	   	}}, mContext  );
	}
	
	
	/**
	 * Returns only the best-seller books for a node and locale; the stream goes straight to the
	 * Book parser without being buffered.
	 */
	public void getBestSellersBooks(String node,String locale,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("node",node);
		params.put("locale",locale);
		// Sends GET_BESTSELLERS, the same as getBestSellersList, but parses only the books and
		// never calls onCompleteBestSellers.
		mConnectionMgr.processRequest(Constants.GET_BESTSELLERS, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					 if (response != null) {
						 theBookList = mResponseParser.getBookList(response);
				      }
				}
				iRequestListener.onComplete(theBookList);
	   	}}, mContext  );
	}
	
	/**
	 * Returns only the free best-seller books; an empty list is reported on a null stream.
	 */
	public void getBestSellersBooksFree(String node,String locale,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("node",node);
		params.put("locale",locale);
		// Sends GET_BESTSELLERS_FREE, the same as getBestSellersFreeList, but parses only the books.
		mConnectionMgr.processRequest(Constants.GET_BESTSELLERS_FREE, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					 if (response != null) {
						 theBookList = mResponseParser.getBookList(response);
				      }
				}
				iRequestListener.onComplete(theBookList);
	   	}}, mContext  );
	}
	
	
	/**
	 * Fetches deals for a locale as a Book list with no page count; a null stream still results in
	 * an empty list being sent to the listener.
	 */
	public void getDailyDeals(String locale,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("locale",locale);
		mConnectionMgr.processRequest(Constants.GET_DEALS, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					 if (response != null) {
						 theBookList = mResponseParser.getBookList(response);
				      }
				}
				iRequestListener.onComplete(theBookList);
	   	}}, mContext  );
	}
	
	/**
	 * The isbn argument is sent under the key "ASIN" and the user id under "bbuid".
	 */
	public void addToShelf(String isbn,String uid,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("ASIN",isbn);
		params.put("bbuid", uid);
		mConnectionMgr.processRequest(Constants.BOOK_ADD_TO_BOOKSHELF, params, new IApiListener() {
			public void onComplete(InputStream response) {
				
				// The listener is called only when a stream arrives; on a null stream nothing is
				// reported.
				if (response != null) {
					
					Log.d(TAG, " getEvents response: " + response.toString());
					
		    		iRequestListener.onComplete("");
					}
	   	}}, mContext  );
	}
	
	/**
	 * Sends a request with an empty parameter map. The response, null or not, is neither checked
	 * nor read, and the listener always receives "".
	 */
	public void RegisterPhone(final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		
		mConnectionMgr.processRequest(Constants.REGISTER_PHONE, params, new IApiListener() {
			public void onComplete(InputStream response) {
				
				Log.d(TAG, " registered phone " );
					
		   		iRequestListener.onComplete("");
					
	   	}}, mContext  );
	}
	
	/**
	 * Reads a single counter from the response and passes it as a String; the listener gets ""
	 * when the stream is null or the parse fails.
	 */
	public void getRecommendationsNumber(final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		
		mConnectionMgr.processRequest(Constants.GET_RECOMMENDATIONS_NUMBER, params, new IApiListener() {
			public void onComplete(InputStream response) {
				
				Log.d(TAG, " Recommendations done " );
					    // A new XPath object is built for each callback rather than shared across
					    // requests.
					    XPath xpath = XPathFactory.newInstance().newXPath();
					    String number = "";
					    if (response != null) {
					    	try {
					    		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
					    		// With namespace awareness on, the unprefixed name in the
					    		// expression below matches only elements that have no namespace.
					    		builderFactory.setNamespaceAware(true); 
					    		try {
					    			// When the parser supports this feature, a response that
					    			// contains a DOCTYPE makes parse throw SAXException, which is
					    			// caught below and leaves number as "".
					    			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					    		} catch (ParserConfigurationException ignored) {
					    			// parser does not support this feature; keep its defaults
					    		}
					    	
					    		DocumentBuilder builder = builderFactory.newDocumentBuilder();
					    		Document document = builder.parse(response); 
					    	
					    		// Evaluated as STRING, this yields the text of the first
					    		// recommendations element found anywhere under the document in
					    		// document order, or "" when there is none.
					    		number = xpath.evaluate(".//recommendations", document, XPathConstants.STRING).toString();
					    	} catch (IOException e) {
					    		e.printStackTrace();
						    } catch (ParserConfigurationException e) {
						    	e.printStackTrace();
						    } catch (SAXException e) {
						    	e.printStackTrace();
						    } catch (XPathExpressionException e) {
						    	e.printStackTrace();
						    }
					    }
		   		// Runs after every catch, so a parse or XPath failure reaches the caller as ""
		   		// rather than as an error.
		   		iRequestListener.onComplete(number);
					
	   	}}, mContext  );
	}
	
	/**
	 * Same DOM and XPath flow as getRecommendationsNumber, reading the first NumItems element of a
	 * GET_NOTIFICATIONS_NUMBER response.
	 */
	public void getNotificationsNumber(final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		
		mConnectionMgr.processRequest(Constants.GET_NOTIFICATIONS_NUMBER, params, new IApiListener() {
			public void onComplete(InputStream response) {
				
				Log.d(TAG, " Recommendations done " );
					    XPath xpath = XPathFactory.newInstance().newXPath();
					    String number = "";
					    if (response != null) {
					    	try {
					    		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
					    		builderFactory.setNamespaceAware(true); 
					    		try {
					    			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					    		} catch (ParserConfigurationException ignored) {
					    			// parser does not support this feature; keep its defaults
					    		}
					    	
					    		DocumentBuilder builder = builderFactory.newDocumentBuilder();
					    		Document document = builder.parse(response); 
					    	
					    		// If no NumItems element exists the result is "", the same value
					    		// the listener gets for a null stream.
					    		number = xpath.evaluate(".//NumItems", document, XPathConstants.STRING).toString();
					    	} catch (IOException e) {
					    		e.printStackTrace();
						    } catch (ParserConfigurationException e) {
						    	e.printStackTrace();
						    } catch (SAXException e) {
						    	e.printStackTrace();
						    } catch (XPathExpressionException e) {
						    	e.printStackTrace();
						    }
					    }
		   		iRequestListener.onComplete(number);
					
	   	}}, mContext  );
	}
	
	/**
	 * Fetches recommended books with an empty parameter map and reports them with a page count; an
	 * empty list and 0 pages are reported when the stream is null.
	 */
	public void getRecommendations(final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		
		mConnectionMgr.processRequest(Constants.GET_RECOMMENDATIONS, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				int pages = 0;
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					 if (response != null) {
						 theBookList = mResponseParser.getBookList(response);
				         pages = mResponseParser.getPages();
						 Log.d(TAG, " eventListAfter Parse: " + theBookList.size());
				      }
				}
				iRequestListener.onComplete(theBookList,pages);
	   	}}, mContext  );
	}
	
	/**
	 * Sends one ASIN and reports the returned books and page count; the result is parsed the same
	 * way as in getRecommendations.
	 */
	public void getRecommendationsWhy(String asin,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("ASIN", asin);
		
		mConnectionMgr.processRequest(Constants.GET_RECOMMENDATIONS_WHY, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				int pages = 0;
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					 if (response != null) {
						 theBookList = mResponseParser.getBookList(response);
				         pages = mResponseParser.getPages();
						 Log.d(TAG, " eventListAfter Parse: " + theBookList.size());
				      }
				}
				iRequestListener.onComplete(theBookList,pages);
	   	}}, mContext  );
	}
	
	/**
	 * Like RegisterPhone: an empty map, the response is not checked, and the listener always
	 * receives "".
	 */
	public void UpdateUser(final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		
		mConnectionMgr.processRequest(Constants.UPDATE_USER, params, new IApiListener() {
			public void onComplete(InputStream response) {
				
				Log.d(TAG, " updated user " );
					
		   		iRequestListener.onComplete("");
					
	   	}}, mContext  );
	}
	
	/**
	 * Loads one page of the bbuid user's bookshelf as Books plus a page count.
	 */
	public void getBookShelf(String uuid,int page,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("bbuid", uuid);
		params.put("page",""+page);
		mConnectionMgr.processRequest(Constants.GET_BOOKSHELF, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				int pages = 0;
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					 if (response != null) {
						 theBookList = mResponseParser.getBookList(response);
				         pages = mResponseParser.getPages();
						 Log.d(TAG, " eventListAfter Parse: " + theBookList.size());
				      }
				}
				iRequestListener.onComplete(theBookList,pages);
	   	}}, mContext  );
		
	}
	
	/**
	 * Notifications come back as Book entries from the same parser, together with a page count.
	 */
	public void getNotifications(String uuid,int page,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("bbuid", uuid);
		params.put("page", ""+page);
		mConnectionMgr.processRequest(Constants.GET_NOTIFICATIONS, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				int pages = 0;
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					 if (response != null) {
						 theBookList = mResponseParser.getBookList(response);
						 Log.d(TAG, " eventListAfter Parse: " + theBookList.size());
				         pages = mResponseParser.getPages();
				      }
				}
				iRequestListener.onComplete(theBookList,pages);
	   	}}, mContext  );
		
	}
	
	/**
	 * The addto value is forwarded as given; the result is a Listmania list from getBBLists, empty
	 * on a null stream.
	 */
	public void getMyLists(String addto,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("addto", addto);
		mConnectionMgr.processRequest(Constants.GET_MYLISTS, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Listmania> theListmaniaList = new ArrayList<Listmania>();
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					 if (response != null) {
						 theListmaniaList = mListmaniaResponseParser.getBBLists(response);
						 Log.d(TAG, " My lists Parse: " + theListmaniaList.size());
				      }
				}
				
				iRequestListener.onComplete(theListmaniaList);
	   	}}, mContext  );
		
	}
	
	/**
	 * Searches lists by locale, keywords and page; the page becomes its decimal string and the
	 * result comes from getListmania.
	 */
	public void searchListmania(String locale,String keywords,int page,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("locale", locale);
		params.put("keywords", keywords);
		params.put("page", "" + page);
		mConnectionMgr.processRequest(Constants.SEARCH_LISTMANIA, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Listmania> theListmaniaList = new ArrayList<Listmania>();
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					 if (response != null) {
						 theListmaniaList = mListmaniaResponseParser.getListmania(response);
						 Log.d(TAG, " Listmania Parse: " + theListmaniaList.size());
				      }
				}
				
				iRequestListener.onComplete(theListmaniaList);
	   	}}, mContext  );
		
	}
	
	
	/**
	 * Requests the books of an existing Listmania entry. The list must be non-null, since its
	 * nodeid and type fields are read before sending.
	 */
	public void getList(Listmania list,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("nodeid", list.nodeid);
		params.put("type", list.type);
		mConnectionMgr.processRequest(Constants.GET_LISTBB, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				int pages = 0;
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					 if (response != null) {
						 theBookList = mResponseParser.getBookList(response);
						 Log.d(TAG, " eventListAfter Parse: " + theBookList.size());
				         pages = mResponseParser.getPages();
				      }
				}
				
				iRequestListener.onComplete(theBookList,pages);
	   	}}, mContext  );
	}

	/**
	 * Uses the same "nodeid" and "type" keys as getList but fills them from keyword and category,
	 * and also sends the locale as GET_LISTMANIA.
	 */
	public void getListmania(String locale,String keyword,String category,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("locale", locale);
		params.put("nodeid", keyword);
		params.put("type", category);
		mConnectionMgr.processRequest(Constants.GET_LISTMANIA, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				int pages = 0;
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					 if (response != null) {
						 theBookList = mResponseParser.getBookList(response);
						 Log.d(TAG, " eventListAfter Parse: " + theBookList.size());
				         pages = mResponseParser.getPages();
				      }
				}
				
				iRequestListener.onComplete(theBookList,pages);
	   	}}, mContext  );
	}

	/**
	 * Must be called before a request is made for that request to carry this context, because each
	 * request reads mContext when it is made.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Loads one page of the shelf for the user sent as fbuid; unlike getBookShelf, the listener is
	 * called only when a stream arrives.
	 */
	public void getShelfFb(String uid, int currentPage,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("fbuid", uid);
		params.put("page", ""+currentPage);
		mConnectionMgr.processRequest(Constants.GET_BOOKSHELFFB, params, new IApiListener() {
			public void onComplete(InputStream response) {
				
				 if (response != null) {
					 Log.d(TAG, "  response: " + response.toString());
					 ArrayList<Book> theBookList = mResponseParser.getBookList(response);
			         int pages = mResponseParser.getPages();
					 Log.d(TAG, " eventListAfter Parse: " + theBookList.size());
		    		iRequestListener.onComplete(theBookList,pages);
		    	}
			
	   	}}, mContext  );
		
	}
	/**
	 * Loads one page of notifications for the fbuid user; a null stream produces no callback at
	 * all.
	 */
	public void getNotificationsFB(String uid, int currentPage,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("fbuid", uid);
		params.put("page", ""+currentPage);
		mConnectionMgr.processRequest(Constants.GET_NOTIFICATIONSFB, params, new IApiListener() {
			public void onComplete(InputStream response) {
				
				 if (response != null) {
				 Log.d(TAG, "  response: " + response.toString());
				 ArrayList<Book> theBookList = mResponseParser.getBookList(response);
				 Log.d(TAG, " eventListAfter Parse: " + theBookList.size());
			     int pages = mResponseParser.getPages();
		    	iRequestListener.onComplete(theBookList,pages);
		    	}
			
	   	}}, mContext  );
		
	}
	/**
	 * The locale argument is sent under the key "store". Similar books are reported without a page
	 * count, and only when a stream arrives.
	 */
	public void SimilarBooks(String asin,String locale, final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("ASIN", asin);
		params.put("store",locale);
		mConnectionMgr.processRequest(Constants.GET_SIMILAR, params, new IApiListener() {
			public void onComplete(InputStream response) {
				
				 if (response != null) {
				 Log.d(TAG, "  response: " + response.toString());
				 ArrayList<Book> theBookList = mResponseParser.getBookList(response);
				 Log.d(TAG, " eventListAfter Parse: " + theBookList.size());
		    	iRequestListener.onComplete(theBookList);
		    	}
			
	   	}}, mContext  );
	}
	
	/**
	 * Comments are parsed into Book entries by the shared Book parser; the listener fires only for
	 * a non-null stream.
	 */
	public void CommentsBooks(String asin, final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("ASIN", asin);
		mConnectionMgr.processRequest(Constants.GET_COMMENTS, params, new IApiListener() {
			public void onComplete(InputStream response) {
				 if (response != null) {
				 Log.d(TAG, "  response: " + response.toString());
				 ArrayList<Book> theBookList = mResponseParser.getBookList(response);
				 Log.d(TAG, " eventListAfter Parse: " + theBookList.size());
		    	iRequestListener.onComplete(theBookList);
		    	}
			
	   	}}, mContext  );
	}
	
	/**
	 * Same flow as CommentsBooks but requests GET_REVIEWS.
	 */
	public void ReviewsBooks(String asin, final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("ASIN", asin);
		mConnectionMgr.processRequest(Constants.GET_REVIEWS, params, new IApiListener() {
			public void onComplete(InputStream response) {
				 if (response != null) {
				 Log.d(TAG, "  response: " + response.toString());
				 ArrayList<Book> theBookList = mResponseParser.getBookList(response);
				 Log.d(TAG, " eventListAfter Parse: " + theBookList.size());
		    	iRequestListener.onComplete(theBookList);
		    	}
			
	   	}}, mContext  );
	}
	
	/**
	 * Like getDailyDeals but sends GET_MONTLYDEALS; an empty list is reported on a null stream.
	 */
	public void getMonthlyDeals(String locale,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("locale",locale);
		mConnectionMgr.processRequest(Constants.GET_MONTLYDEALS, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					 if (response != null) {
						 theBookList = mResponseParser.getBookList(response);
				      }
				}
				iRequestListener.onComplete(theBookList);
	   	}}, mContext  );
	}
	
	/**
	 * Sends a locale and email and receives wish lists as model List objects from
	 * ListResponseParse, or an empty list on a null stream.
	 */
	public void importWishListList(String locale,String email,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("locale", locale);
		params.put("email", email );
		mConnectionMgr.processRequest(Constants.GET_WISHLISTS, params, new IApiListener() {
			public void onComplete(InputStream response) {
				// List here is com.telvalor.model.List, not java.util.List.
				ArrayList<List> Lists = new ArrayList<List>();
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					 if (response != null) {
						 Lists = mListResponseParser.getLists(response);
				      }
				}
				
				iRequestListener.onComplete(Lists);
	   	}}, mContext  );
		
	}
	
	
	/**
	 * The page is passed through as the caller's string and not converted; the imported books come
	 * back with a page count, or empty with 0 pages on a null stream.
	 */
	public void importWishListImport(String locale, String listId, String page,final IRequestListener iRequestListener) {
		HashMap<String, String> params = setSessionParams();
		params.put("locale", locale);
		params.put("listid", listId);
		params.put("page", page);
		mConnectionMgr.processRequest(Constants.IMPORT_WISLIST, params, new IApiListener() {
			public void onComplete(InputStream response) {
				ArrayList<Book> theBookList = new ArrayList<Book>();
				int pages = 0;
				if (response == null){
					Log.d(TAG, "error in network");
				} else {
					
					Log.d(TAG, "  response: " + response.toString());
					 if (response != null) {
						 theBookList = mResponseParser.getBookList(response);
				         pages = mResponseParser.getPages();
				      }
				}
				
				iRequestListener.onComplete(theBookList,pages);
	   	}}, mContext  );
		
	}
	
}
