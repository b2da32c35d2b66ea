/*
 * Builds an HttpGet for one of many backend scripts, chosen by an integer request type. create
 * first reads the user's options from the default shared preferences and account data from the
 * BBPrefsFile store, and URL-encodes some of them. A switch then picks the script path and fills
 * its query string with String.format from those values and from the caller's search map. Every
 * URL starts with URIConstants.BASEURI, and the finished string is wrapped by formRequestGet. The
 * static nameValuePairs list is shared state: create empties it on every call, and formRequest
 * encodes it as a form body.
 */
package com.telvalor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telvalor.Constants;
import com.telvalor.URIConstants;
import com.telvalor.model.Countries;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class RequestCreator {

    /**
     * Static, so one list is shared across every call of this class; create clears it before each
     * request.
     */
    static List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    private static final String TAG = null;

    /**
     * Name of the private store that holds ids, tokens and the notification date, kept apart from
     * the default preferences that hold the user's chosen options.
     */
    public static final String PREFS_NAME = "BBPrefsFile";

    /**
     * The keys that search must hold depend on request_type. A missing key reaches
     * URLEncoder.encode as null, which throws NullPointerException. REGISTER_PHONE, UPDATE_USER,
     * GET_RECOMMENDATIONS_NUMBER, GET_RECOMMENDATIONS and GET_NOTIFICATIONS_NUMBER never read
     * search, so it may be null for them.
     */
    public static HttpGet create(int request_type, HashMap<String, String> search, Context context) {

        // prefs holds the user's options and settings holds account data; mode 0 is
        // Context.MODE_PRIVATE.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        String uri = "";
        String fbuid;
        // Country code of the device locale, such as "US"; it is the fallback when the country and
        // currency preferences are unset.
        String androidcountry = context.getResources().getConfiguration().locale.getCountry();
        // The Countries lookup for the device country gives the default, used only when
        // currencyPref is unset.
        String currency = prefs.getString("currencyPref", Countries.CurrencyByCountry(androidcountry));
        String country = prefs.getString("countryPref", androidcountry);
        // The area is derived from the chosen country, not the device one; a null or empty lookup
        // result becomes "US" before it is encoded.
        String tmp = Countries.AreaByCountry(prefs.getString("countryPref", androidcountry));
        if (null == tmp || tmp.equals(""))
            tmp = "US";
        // The one-argument encode uses the platform default charset.
        String area = URLEncoder.encode(tmp);
        String condition = prefs.getString("conditionPref", "All");
        String searchOn = prefs.getString("searchonPref", "All");
        Boolean publicList = prefs.getBoolean("publiclistPref", true);
        Boolean dailydeal = prefs.getBoolean("dailydealPref", true);
        fbuid = settings.getString("fbuid", "");
        String amazoncountry = prefs.getString("amazoncountry", ".com");
        // These values are encoded once here and go into the query strings as they are; currency,
        // country, condition, searchOn and fbuid are inserted without encoding.
        String facebookemail = URLEncoder.encode(settings.getString("facebookemail", ""));
        String facebookname = URLEncoder.encode(settings.getString("facebookname", ""));
        String twitter = URLEncoder.encode(settings.getString("twitter", ""));
        String email = URLEncoder.encode(prefs.getString("notificationemailPref", ""));
        // When notificationemailPref is unset, the stored facebookemail value is sent as the email
        // instead.
        if (email.equals("") && !facebookemail.equals(""))
                email = facebookemail;
        // This is the stored user id; several cases below replace it with the caller's search
        // value, and the change lasts only for this call.
        String bbuid = settings.getString("bbuid", "");
        String notificationDate = settings.getString("notificationDate", "");

        // When no registrationKey is stored, the token falls back to "PARSE" plus bbuid, or to an
        // empty string if bbuid is also empty; for example, bbuid "42" gives "PARSE42".
        String parse="";
        if(!bbuid.equals(""))
             parse = "PARSE"+bbuid;

        String c2dmtoken = settings.getString("registrationKey", parse);

        // Cleared on every call so pairs from an earlier request do not carry over.
        nameValuePairs.clear();

        // Each case sets uri; an unmatched request_type leaves uri as the empty string that is
        // passed to formRequestGet.
        switch (request_type) {

        case Constants.SEARCH: {
            // search must hold "search" and "page"; searchOn comes from preferences and defaults
            // to "All".
            String term = URLEncoder.encode(search.get("search"));
            String page = URLEncoder.encode(search.get("page"));

            uri = URIConstants.BASEURI + String.format(
                    "/SearchBooks.php?SearchIndex=Books&ResponseGroup=Small,Images,ItemAttributes,EditorialReview,Reviews&Searchon=%s&ItemPage=%s&Keywords=%s",
                    searchOn, page, term);
            Log.d(TAG, " Search url: " + uri);
            break;
        }

        case Constants.BOOK_OFFERS: {
            String ASIN = URLEncoder.encode(search.get("ASIN"));
            String ASINType = URLEncoder.encode(search.get("ASINType"));
            // Checked after encoding, so an empty ASINType falls back to "ASIN"; the trailing %s
            // is filled with an empty string.
            if(ASINType.equals(""))
                ASINType = "ASIN";
            uri = URIConstants.BASEURI
                    + String.format(
                            "/BookDetailsAll.php?MerchantId=All&ResponseGroup=Offers,Small,Images,Reviews&Operation=ItemLookup&currency=%s&area=%s&Condition=%s&ItemId=%s&typeId=%s%s",
                            currency, area, condition, ASIN, ASINType, "");
            Log.d(TAG, " Book offers url: " + uri);
            break;
        }

        case Constants.BOOK_ADD_TO_WISHLIST: {
            // The caller's bbuid replaces the stored one for this request, so search needs both
            // ASIN and bbuid.
            String ASIN = search.get("ASIN");
            bbuid = URLEncoder.encode(search.get("bbuid"));
            uri = URIConstants.BASEURI
                    + String.format(
                            "/AddToWishList.php?asin=%s&uid=%s&currency=%s&iphoneuid=%s&area=%s&bbuid=%s", ASIN, fbuid,
                            currency, "", area,bbuid);

            break;
        }

        case Constants.GET_WISHLIST: {
            String page = URLEncoder.encode(search.get("page"));
            bbuid = URLEncoder.encode(search.get("bbuid"));
            // ItemPage is fixed to "all" here. mine is "YES" in the cases that use the stored
            // fbuid and "NO" in the FB cases that take fbuid from search.
            uri = URIConstants.BASEURI
                    + String.format(
                            "/GetWishList.php?ItemPage=%s&uid=%s&format=xml&area=%s&iphoneuid=%s&currency=%s&sort=UID&mine=%s&twitter=%s&bbuid=%s",
                        "all", fbuid, area, "", currency, "YES", "", bbuid);

            break;
        }

        case Constants.BOOK_ADD_TO_BOOKSHELF: {
            String ASIN = URLEncoder.encode(search.get("ASIN"));
            // Unlike the wishlist add, this case sends the stored bbuid, so search needs only
            // ASIN.
            uri = URIConstants.BASEURI
                    + String.format(
                            "/AddToUserList.php?asin=%s&uid=%s&currency=%s&iphoneuid=%s&area=%s&bbuid=%s", ASIN, fbuid,
                            currency, "", area, bbuid);
            break;
        }

        case Constants.GET_BOOKSHELF: {
            bbuid = URLEncoder.encode(search.get("bbuid"));
            String page = URLEncoder.encode(search.get("page"));
            uri = URIConstants.BASEURI
                    + String
                            .format("/GetBookList.php?ItemPage=%s&uid=%s&format=xml&area=%s&iphoneuid=%s&currency=%s&sort=UID&mine=%s&twitter=%s&bbuid=%s",
                                    page, fbuid, area, "", currency, "YES", "", bbuid);

            break;
        }

        case Constants.GET_NOTIFICATIONS: {
            bbuid = URLEncoder.encode(search.get("bbuid"));
            String page = URLEncoder.encode(search.get("page"));

            // This uses the wishlist script with Alerts=true and the given page; the caller's
            // bbuid replaces the stored one.
            uri = URIConstants.BASEURI
                    + String
                            .format("/GetWishList.php?ItemPage=%s&uid=%s&format=xml&Alerts=true&area=%s&iphoneuid=%s&currency=%s&sort=UID&mine=%s&twitter=%s&bbuid=%s",
                                    page, fbuid, area, "", currency, "YES", "", bbuid);
            Log.d(TAG, " Search url: " + uri);
            break;
        }

        case Constants.GET_BESTSELLERS: {
            String node = URLEncoder.encode(search.get("node"));
            String locale = URLEncoder.encode(search.get("locale"));
                // Compared after encoding: a locale of "nyt" selects a separate script, and any
                // other value selects the general one.
                if(locale.equals("nyt"))
                    uri = URIConstants.BASEURI + String.format("/GetBestsellersnyt.php?nodeid=%s&Searchon=%s", node, locale);
                else
                    uri = URIConstants.BASEURI + String.format("/GetBestsellers.php?nodeid=%s&Searchon=%s", node, locale);
                
                Log.d(TAG, " Book bookshelf url: " + uri);
            break;
        }
        case Constants.REGISTER_PHONE: {
            // Built only from stored values, so search may be null; email is the value chosen
            // above, possibly the substituted one.
            uri = URIConstants.BASEURI + String
                    .format("/RegisterPhone.php?uid=%s&c2dmtoken=%s&email=%s&bbuid=%s&twitter=%s&name=%s", 
                            fbuid, c2dmtoken, email, bbuid,twitter,facebookname);

            break;
        }

        case Constants.GET_DEALS: {
            String locale = URLEncoder.encode(search.get("locale"));
            uri = URIConstants.BASEURI + String.format("/GetDeals.php?Searchon=%s", locale);

            break;
        }

        case Constants.GET_BESTSELLERS_FREE: {
            String node = URLEncoder.encode(search.get("node"));
            String locale = URLEncoder.encode(search.get("locale"));
            uri = URIConstants.BASEURI + String.format("/GetBestsellersFree.php?nodeid=%s&Searchon=%s", node, locale);
            Log.d(TAG, " Bestsellers url: " + uri);
            break;
        }
        
        case Constants.REMOVE_WISHLIST: {
            String ASIN = URLEncoder.encode(search.get("ASIN"));
            bbuid = URLEncoder.encode(search.get("bbuid"));
            uri = URIConstants.BASEURI
                    + String.format(
                            "/RemoveFromWishList.php?asin=%s&uid=%s&currency=%s&iphoneuid=%s&area=%s&bbuid=%s", ASIN, fbuid,
                            currency, "", area, bbuid);

            break;
        }

        case Constants.REMOVE_BOOKLIST: {
            String ASIN = URLEncoder.encode(search.get("ASIN"));
            bbuid = URLEncoder.encode(search.get("bbuid"));
            uri = URIConstants.BASEURI
                    + String.format(
                            "/RemoveFromUserList.php?asin=%s&uid=%s&currency=%s&iphoneuid=%s&area=%s&bbuid=%s", ASIN, fbuid,
                            currency, "", area, bbuid);

            break;
        }
        
        case Constants.UPDATE_USER:

            // The two Boolean preferences are sent as "1" or "0"; both default to true, so an
            // unset store sends 1 for each.
            uri = URIConstants.BASEURI
                    + String
                            .format("/UpdateUser.php?uid=%s&area=%s&currency=%s&email=%s&publicList=%s&condition=%s&twitter=%s&country=%s&dailydeal=%s&bbuid=%s",
                                    fbuid, area, currency, email, publicList 
                                            ? ("1") 
                                            : ("0"), condition, twitter, country, dailydeal ? ("1") : ("0"), bbuid);
        	
        	break;
        	
        case Constants.SEARCH_LISTMANIA: {
            String locale = URLEncoder.encode(search.get("locale"));
            String keywords = URLEncoder.encode(search.get("keywords"));
            String page = URLEncoder.encode(search.get("page"));
            uri = URIConstants.BASEURI + String.format("/SearchLists.php?Searchon=%s&Keywords=%s&ItemPage=%s", locale, keywords, page);
            Log.d(TAG, " Search url: " + uri);
            break;
        }
        
        case Constants.GET_LISTMANIA: {
            String locale = URLEncoder.encode(search.get("locale"));
            String nodeid = URLEncoder.encode(search.get("nodeid"));
            String type = URLEncoder.encode(search.get("type"));
            uri = URIConstants.BASEURI + String.format("/listmania.php?Searchon=%s&nodeid=%s&type=%s", locale, nodeid, type);
            Log.d(TAG, " Search url: " + uri);
            break;
        }
        // fbuid from search replaces the stored one and bbuid is sent empty, so this request
        // carries only that fbuid as the user id.
        case Constants.GET_WISHLISTFB: {
            String page = URLEncoder.encode(search.get("page"));
            fbuid = URLEncoder.encode(search.get("fbuid"));
            uri = URIConstants.BASEURI
                    + String
                            .format("/GetWishList.php?ItemPage=%s&uid=%s&format=xml&area=%s&iphoneuid=%s&currency=%s&sort=UID&mine=%s&twitter=%s&bbuid=%s",
                                    page, fbuid, area, "", currency, "NO", "", "");

            break;
        }

        case Constants.GET_BOOKSHELFFB: {
            // Same as GET_WISHLISTFB with the book list script, but the stored bbuid is still sent.
            fbuid = URLEncoder.encode(search.get("fbuid"));
            String page = URLEncoder.encode(search.get("page"));
            uri = URIConstants.BASEURI
                    + String
                            .format("/GetBookList.php?ItemPage=%s&uid=%s&format=xml&area=%s&iphoneuid=%s&currency=%s&sort=UID&mine=%s&twitter=%s&bbuid=%s",
                                    page, fbuid, area, "", currency, "NO", "", bbuid);
            Log.d(TAG, " Search url: " + uri);
            break;
        }

        // Like GET_NOTIFICATIONS, but for the fbuid given in search and with mine set to "NO"; the
        // stored bbuid is still appended.
        case Constants.GET_NOTIFICATIONSFB: {
            fbuid = URLEncoder.encode(search.get("fbuid"));
            String page = URLEncoder.encode(search.get("page"));

            uri = URIConstants.BASEURI
                    + String
                            .format("/GetWishList.php?ItemPage=%s&uid=%s&format=xml&Alerts=true&area=%s&iphoneuid=%s&currency=%s&sort=UID&mine=%s&twitter=%s&bbuid=%s",
                                    page, fbuid, area, "", currency, "NO", "", bbuid);
            Log.d(TAG, " Search url: " + uri);
            break;
        }
        case Constants.GET_SIMILAR: {
            String ASIN = URLEncoder.encode(search.get("ASIN"));
            // The value under the key "store" is sent as the store parameter.
            String locale = URLEncoder.encode(search.get("store"));
            uri = URIConstants.BASEURI + String.format("/BookSimilar.php?ItemId=%s&store=%s", ASIN, locale);
            Log.d(TAG, " Similar url: " + uri);
            break;
        }

        case Constants.GET_COMMENTS: {
            String ASIN = URLEncoder.encode(search.get("ASIN"));
            // Only ASIN is needed; the Version value is fixed in the format string.
            uri = URIConstants.BASEURI + String.format("/BookDetails.php?MerchantId=All&ResponseGroup=Reviews,EditorialReview&Operation=ItemLookup&ItemId=%s&Version=2010-11-01", ASIN);
            Log.d(TAG, " Similar url: " + uri);
            break;
        }

        case Constants.GET_MONTLYDEALS: {
            String locale = URLEncoder.encode(search.get("locale"));
            uri = URIConstants.BASEURI + String.format("/GetMonthlyDeals.php?Searchon=%s", locale);

            break;
        }

        case Constants.GET_RECOMMENDATIONS_NUMBER: {
            // Built only from stored values, like GET_RECOMMENDATIONS, with number=1 added at the
            // end.
            uri = URIConstants.BASEURI + String.format("/recommend.php?bbuid=%s&uid=%s&witter=%s&number=1", bbuid, fbuid, twitter);
            Log.d(TAG, " recommendations number url: " + uri);
            break;
        }

        case Constants.GET_RECOMMENDATIONS: {
            uri = URIConstants.BASEURI + String.format("/recommend.php?bbuid=%s&uid=%s&witter=%s", bbuid, fbuid, twitter);
            Log.d(TAG, " recommendations url: " + uri);
            break;
        }
        case Constants.BOOK_RATE: {
            String asin = URLEncoder.encode(search.get("ASIN"));
            String rating = URLEncoder.encode(search.get("rating"));
            // search must hold ASIN and rating; rating is passed through as a string with no range
            // check here.
            uri = URIConstants.BASEURI + String.format("/rate.php?asin=%s&uid=%s&bbuid=%s&rating=%s", asin, fbuid, bbuid, rating);
            Log.d(TAG, " Book rating url: " + uri);
            break;
        }
        
        case Constants.BOOK_ADDEVENT: {
            
            String asin = URLEncoder.encode(search.get("ASIN"));
            String eventType = URLEncoder.encode(search.get("eventType"));
            // The url parameter is left empty at the end of the query.
            uri = URIConstants.BASEURI + String.format("/addEvent.php?uid=%s&twitter=%s&bbuid=%s&eventtype=%s&asin=%s&url=", fbuid, twitter, bbuid, eventType, asin);
            
            Log.d(TAG, " Book event url: " + uri);
            break;
        }
        case Constants.GET_MYLISTS: {
            
            String addto = URLEncoder.encode(search.get("addto"));
            
            // ItemPage=all and items=0 are fixed; the caller's addto value goes into addtolist.
            uri = URIConstants.BASEURI + String.format("/TelvaLorLists.php?uid=%s&twitter=%s&bbuid=%s&ItemPage=all&addtolist=%s&items=0", fbuid, twitter, bbuid, addto);
            
            Log.d(TAG, " Lists url: " + uri);
            break;
        }
        case Constants.GET_LISTBB: {
            
            // The search keys nodeid and type are sent as listid and typeid.
            String nodeidbb = URLEncoder.encode(search.get("nodeid"));
            String typebb = URLEncoder.encode(search.get("type"));
            
            uri = URIConstants.BASEURI + String.format("/BookBargainList.php?uid=%s&twitter=%s&bbuid=%s&listid=%s&typeid=%s", fbuid, twitter, bbuid, nodeidbb, typebb);
            
            Log.d(TAG, " list url: " + uri);
            break;
        }
        
        case Constants.CREATE_LIST: {
            String listname = URLEncoder.encode(search.get("listname"));
            
            uri = URIConstants.BASEURI + String.format("/CreateList.php?listname=%s&uid=%s&bbuid=%s", listname, fbuid, bbuid);
            
            Log.d(TAG, " Create list url: " + uri);
            break;
        }
        
        case Constants.BOOK_ADD_TO_LIST: {
            
            String asin = URLEncoder.encode(search.get("ASIN"));
            String listid = URLEncoder.encode(search.get("listid"));
            // Adding and removing use the same script; removal differs only by the trailing
            // action=remove.
            uri = URIConstants.BASEURI + String.format("/AddToList.php?listid=%s&ASIN=%s&uid=%s&bbuid=%s",listid , asin , fbuid , bbuid);
            
            Log.d(TAG, " Book rating url: " + uri);
            break;
        }
        
        case Constants.BOOK_REMOVE_FROM_LIST: {
            
            String asin = URLEncoder.encode(search.get("ASIN"));
            String listid = URLEncoder.encode(search.get("listid"));
            uri = URIConstants.BASEURI + String.format("/AddToList.php?listid=%s&ASIN=%s&uid=%s&bbuid=%s&action=remove",listid , asin , fbuid , bbuid);
            
            Log.d(TAG, " Book rating url: " + uri);
            break;
        }
        case Constants.GET_RECOMMENDATIONS_WHY: {

            String asin = URLEncoder.encode(search.get("ASIN"));
            
            uri = URIConstants.BASEURI + String.format("/recommendWhy.php?bbuid=%s&uid=%s&witter=%s&asin=%s", bbuid, fbuid, twitter, asin);
            
            Log.d(TAG, " recommendations url: " + uri);
            break;
        }

	    case Constants.GET_NOTIFICATIONS_NUMBER:
	    {
	    	
	        // Uses the stored notificationDate as it is; when none is stored, the epoch is sent
	        // instead, formatted as 1970-01-01T00:00:00 with "Z" appended.
	        String datestr = notificationDate;
	    	if(datestr.equals(""))
	    	{
	    	    String FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	    	    SimpleDateFormat sdf = new SimpleDateFormat(FORMAT, Locale.US);
	    	    // Without the UTC zone the epoch would print in the device's zone, for example
	    	    // 1969-12-31T19:00:00 at UTC-5, while the appended Z marks the value as UTC.
	    	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    	    datestr = sdf.format(new Date(0)) + "Z";
	    	}
	        uri = URIConstants.BASEURI + 
	                String.format("/GetWishList.php?ItemPage=1&uid=%s&format=xml&Alerts=true&area=%s&currency=%s&date=%s&twitter=%s&bbuid=%s", 
	                		fbuid,area,currency,datestr,twitter,bbuid);
	            
	            Log.d(TAG, " Notification url: " + uri);
	        break;
	    }
        
	    case Constants.GET_REVIEWS: {

            String asin = URLEncoder.encode(search.get("ASIN"));
            uri = URIConstants.BASEURI + String.format("/getComments.php?ItemId=%s", asin);
            
            Log.d(TAG, " Similar url: " + uri);
            break;
        }
        
	    case Constants.GET_MULTIPLEPRICES: {

            // ASINS is encoded as a single string, so any separator between ids is encoded too;
            // for example, a comma becomes %2C.
            String ASINS = URLEncoder.encode(search.get("ASINS"));
            uri = URIConstants.BASEURI + String.format("/BookBestOffer.php?currency=%s&area=%s&Condition=%s&ItemId=%s", currency, area, condition, ASINS);
            
            Log.d(TAG, " Book multiple offers url: " + uri);
        break;
	    }
	    
	    case Constants.GET_WISHLISTS: {
	    	
	    	String locale = URLEncoder.encode(search.get("locale"));
            
        	// The email from search replaces the preference value here; Searchon is filled from
        	// the preference whose default is ".com".
        	email = URLEncoder.encode(search.get("email"));
            uri = URIConstants.BASEURI + String.format("/importWishlistAmazon.php?Searchon=%s&email=%s&uid=%s&area=%s&currency=%s&twitter=%s&bbuid=%s", 
            		amazoncountry, email, fbuid, area, currency,twitter,bbuid);
                Log.d(TAG, " recommendations number url: " + uri);
                break;
      	}	    
	    case Constants.IMPORT_WISLIST: {
	    	String locale = URLEncoder.encode(search.get("locale"));
	    	String listid = URLEncoder.encode(search.get("listid"));
	    	String page = URLEncoder.encode(search.get("page"));
            // search must hold locale, listid and page; Searchon again comes from the preference
            // whose default is ".com".
            uri = URIConstants.BASEURI + String.format("/importWishlistAmazon.php?Searchon=%s&ProductPage=%s&ListId=%s&uid=%s&twitter=%s&bbuid=%s", 
            		amazoncountry,page,listid,fbuid,twitter,bbuid);
            Log.d(TAG, " import wishlist url: " + uri);
            break;
        }
        
        }

        // Every case falls through to this line, so create returns a GET built from whatever uri
        // was set.
        return formRequestGet(uri);
    }

    /**
     * Wraps the URI in a POST whose body is nameValuePairs, form-encoded; returns null when
     * building the entity throws an IOException.
     */
    private static HttpPost formRequest(String stringUri) {
        HttpPost httpPostEntity = new HttpPost(stringUri);
        try {
            httpPostEntity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (IOException e) {
            Log.d(TAG, " Exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        return httpPostEntity;
    }

    /**
     * Sets nothing beyond the URI: no headers and no entity.
     */
    private static HttpGet formRequestGet(String stringUri) {
        HttpGet httpGetEntity = new HttpGet(stringUri);
        return httpGetEntity;
    }

}
