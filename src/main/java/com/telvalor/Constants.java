/*
 * Shared constants. Integer codes name request kinds, strings name preference and list storage
 * files, and a separate block holds best-seller category node kinds. The request codes are
 * consecutive, so each one is distinct.
 */
package com.telvalor;

public class Constants {
	/**
	 * Request codes run from 0 through 39 with no gaps or repeats.
	 */
	public static final int SEARCH = 0;
	public static final int DEAUTHENTICATE = 1;
	public static final int GETEVENTLIST = 2;
	public static final int GETEVENTINFO = 3;
	public static final int BOOK_OFFERS = 4;
	public static final int BOOK_ADD_TO_WISHLIST = 5;
	public static final int GET_WISHLIST = 6;
	public static final int BOOK_ADD_TO_BOOKSHELF = 7;
	public static final int GET_BOOKSHELF = 8;
	public static final int GET_NOTIFICATIONS = 9;
	public static final int GET_BESTSELLERS = 10;
	public static final int REGISTER_PHONE = 11;
	public static final int GET_DEALS = 12;
	public static final int GET_BESTSELLERS_FREE = 13;
	public static final int REMOVE_WISHLIST = 14;
	public static final int REMOVE_BOOKLIST = 15;
	public static final int UPDATE_USER = 16;
	public static final int SEARCH_LISTMANIA = 17;
	public static final int GET_LISTMANIA = 18;
	public static final int GET_WISHLISTFB = 19;
	public static final int GET_BOOKSHELFFB = 20;
	public static final int GET_NOTIFICATIONSFB = 21;
	public static final int GET_SIMILAR = 22;
	public static final int GET_COMMENTS = 23;
	public static final int GET_MONTLYDEALS = 24;
	public static final int GET_RECOMMENDATIONS_NUMBER = 25;
	public static final int GET_RECOMMENDATIONS = 26;
	public static final int BOOK_RATE = 27;
	public static final int BOOK_ADDEVENT = 28;
	public static final int GET_MYLISTS = 29;
	public static final int GET_LISTBB = 30;
	public static final int CREATE_LIST = 31;
	public static final int BOOK_ADD_TO_LIST = 32;
	public static final int BOOK_REMOVE_FROM_LIST = 33;
	public static final int GET_RECOMMENDATIONS_WHY = 34;	
	public static final int GET_NOTIFICATIONS_NUMBER = 35;
	public static final int GET_REVIEWS = 36;
	public static final int GET_MULTIPLEPRICES = 37;
	public static final int GET_WISHLISTS = 38;
	public static final int IMPORT_WISLIST = 39;
	

	/**
	 * File names are plain strings with no directory or extension.
	 */
	public static final String PREFS_NAME = "BBPrefsFile";
	public static final String WISHLIST_FILENAME = "wishlists";
	public static final String BOOKLIST_FILENAME = "booklists";
	public static final String BOOKLISTWISHLIST_FILENAME = "listwishlists";

	public static final int offline = 0;

	/**
	 * The category node values start at 1000, which keeps them apart from the 0 to 39 request
	 * codes if both reach the same switch.
	 */
	public static final int BEST_SELLER_CATEGORY_CURRENT_NODE = 1000;
	public static final int BEST_SELLER_CATEGORY_ANCESTOR_NODE = 1001;
	public static final int BEST_SELLER_CATEGORY_SUBSECTION_NODE = 1002;

}
