/*
 * Shows one scrolling list of books whose source depends on how the screen was opened: a search
 * intent, or an "action" extra naming the wish list, bookshelf, notifications, deals,
 * recommendations, a "why" list, a wish-list import or a listmania list. handleIntent picks the
 * source and starts one TelvaLorClient request. Each reply is stored in mBookList and posted to
 * updateHandler, which either rebuilds the adapter and mBookWholeList or appends a page to them on
 * the thread that built the activity. currentPage, pagesOnServer and loading are shared by the
 * first fetch, onScroll and the page chaining in updateListView and addListView, so only one
 * further page is requested at a time. Row buttons read the book's ASIN from the row's views and
 * update both the local ListsModel and the server.
 */
package com.telvalor.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvalor.TelvaLorClient;
import com.telvalor.R;
import com.telvalor.model.BestSellerCategory;
import com.telvalor.model.Book;
import com.telvalor.model.Listmania;
import com.telvalor.model.ListsModel;
import com.telvalor.providers.MySuggestionProvider;
import com.telvalor.utils.BookListAdapter;
import com.telvalor.utils.IRequestListener;
import com.telvalor.utils.Utility;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registers itself as the list's scroll listener so that onScroll can fetch further pages.
 * AddToWishlistHandler overrides a handler of the base activity.
 */
@SuppressLint("ResourceAsColor")
public class BooksActivity extends bbActivity implements AbsListView.OnScrollListener {
    private static final String TAG = "booksactivity";

	/**
	 * Holds the most recent page returned by the server. Every listener replaces it, and
	 * updateHandler, getBookPrices and onScroll read it when they run.
	 */
	ArrayList<Book> mBookList;
	/**
	 * Message codes for updateHandler. UPDATE_VIEWS replaces the list, ADD_BOOKS and
	 * ADD_BOOKS_IMPORT append the latest page, and UPDATE_BOOKS redraws after prices have been
	 * merged.
	 */
	protected static final int UPDATE_VIEWS = 111;
	protected static final int ADD_BOOKS = 112;
	protected static final int UPDATE_BOOKS = 113;
	protected static final int ADD_BOOKS_IMPORT = 114;
	/**
	 * True while a follow-on page request is running. onScroll starts no new request while it is
	 * set; the page listeners clear it.
	 */
	private boolean loading;
	/**
	 * Every book currently shown, in the same order as the adapter. Item clicks and the whole-list
	 * wish-list buttons read from it.
	 */
	ArrayList<Book> mBookWholeList;
	String mSearchTerm;
	BookListAdapter mBookAdapter;
	ListView bookList;
	/**
	 * Source key for the screen: "search" for a search intent, otherwise the "action" extra.
	 * Almost every handler branches on it.
	 */
	String action;
	String listid;
	private ListsModel listmodel;
	/**
	 * One-based number of the page to ask for next. Paging goes on only while currentPage is less
	 * than pagesOnServer, the page count from the last full reply or from the import intent.
	 */
	int currentPage=1;
	int pagesOnServer=0;
	boolean listimaniainwishlist=false;
	/**
	 * ASINs already opened or already sent to the server as ignored. This keeps ignore from being
	 * sent twice for one book.
	 */
	HashSet<String> rated;
	/**
	 * Set only for the recommendations screen. It makes onScroll report books scrolled past the
	 * top as ignored.
	 */
	boolean isRecommend=false;
	private LinearLayout mHeaderView;
	private Listmania listmania;
	/**
	 * Built with the no-argument constructor, so messages are handled on the thread that created
	 * the activity. Listeners post here instead of touching the adapter themselves, whatever
	 * thread the client calls them on.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_VIEWS) {
				updateListView();
				// Logs an analytics event that tells an empty screen apart from a filled one,
				// tagged with the source action.
				if(mBookList.size()==0) FlurryAgent.logEvent("Books screen empty " + action);
				else FlurryAgent.logEvent("Books screen with contents " + action);
			} else if (msg.what == ADD_BOOKS) {
				addListView();
				FlurryAgent.logEvent("Books add more items " + action);
			}else if (msg.what == ADD_BOOKS_IMPORT) {
				addListView();
				FlurryAgent.logEvent("Books import more items");
			}else if (msg.what == UPDATE_BOOKS) {
				// Rebuilds from mBookWholeList rather than mBookList so that every page stays on
				// screen. The Book objects are the same ones getBookPrices just changed, so the
				// merged prices appear.
				mBookAdapter.clear();
				for (Book b : mBookWholeList){
					mBookAdapter.add(b);
				}
				mBookAdapter.notifyDataSetChanged();
			}

		}
	};

	/**
	 * Creates the adapter and the whole-list store before handleIntent, because handleIntent sets
	 * the adapter's listType and attaches the adapter to the list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listmodel = ListsModel.getInstance(this);
		mBookWholeList = new ArrayList<Book>();
		loading = false;
		bookList = new ListView(this);
		// A zero (transparent) cache colour hint lets the list background show through while it
		// scrolls.
		bookList.setCacheColorHint(0);
		bookList.setOnItemClickListener(bookItemListener);
        bookList.setOnScrollListener(this);
		mBookAdapter = new BookListAdapter(this,
				R.layout.bookitem);
		setBody(bookList);
		Intent intent = getIntent();
		handleIntent(intent);
		rated = new HashSet<String>();
	}

	/**
	 * setIntent must run first, because handleIntent reads its extras through getIntent() and
	 * launchSearch and onScroll read the action from it too.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Bound from the row layout. The row sits two parents above the button, and its
	 * book_image_ASIN text view carries the book's ASIN, which is passed to Whyactivity with
	 * action "why".
	 */
	public void WhyHandler(View v) {
		LinearLayout vwParentRow = (LinearLayout) v.getParent().getParent(); 
		TextView tvasin = (TextView)vwParentRow.findViewById(R.id.book_image_ASIN);
		String asin = tvasin.getText().toString();
		Log.d(TAG , "why" + asin);
		FlurryAgent.logEvent("Launch Why");
		Intent intent = new Intent(this, Whyactivity.class);
		intent.putExtra("action", "why");
		intent.putExtra("ASIN", asin);
		startActivity(intent);
	}
	
	/**
	 * Records a "view" event for the book and ignores the reply, since every callback is empty. It
	 * then opens the row's URL in a browser at once, without waiting for the server.
	 */
	public void lowestHandler(View v) {
		LinearLayout vwParentRow = (LinearLayout) v.getParent().getParent(); 
		TextView tvasin = (TextView)vwParentRow.findViewById(R.id.book_image_ASIN);
		TextView tvurl = (TextView)vwParentRow.findViewById(R.id.book_URL);
		String asin = tvasin.getText().toString();
		String url = tvurl.getText().toString();
		Log.d(TAG , "lowest offer " + asin);
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().BookAddevent(asin, "view", new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public <T> void onComplete(List<T> list) {

			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {

			}


		});
		FlurryAgent.logEvent("Launch browser " + url);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}


	/**
	 * Hides the row at once. The book stays in the adapter and in mBookWholeList. The local key
	 * formats match the ones updateListView writes, for example "bookshelf-mybookshelf-<ASIN>" or
	 * "<type>-<nodeid>-<ASIN>". For other actions only the row is hidden.
	 */
	public void DeleteHandler(View v) {
		LinearLayout vwParentRow = (LinearLayout) v.getParent().getParent(); 
		vwParentRow.setVisibility(View.GONE);
		TextView tvasin = (TextView)vwParentRow.findViewById(R.id.book_image_ASIN);
		String asin = tvasin.getText().toString();
		Log.d(TAG , "delete" + asin);
		FlurryAgent.logEvent("delete from list");
		// Imported books were put on the wish list, so Delete takes them off it.
		if(action.equals("wishlist") || action.equals("importAmazonWishlist")){
			FlurryAgent.logEvent("Remove wishlist");
			Log.d(TAG , "remove wishlist");
			listmodel.removeWishList(asin);
			removeWishList(asin);
		}else if(action.equals("bookshelf")){
			FlurryAgent.logEvent("Remove booklist");
			listmodel.removeBookList("bookshelf-mybookshelf-"+asin);
			removeBookList(asin);
		}else if (action.equals("listmania")){
			FlurryAgent.logEvent("Remove booklist");
			listmodel.removeBookList(listmania.type+"-"+listmania.nodeid+"-"+asin);
			removeFromList(asin,listmania.nodeid);
		}
	}
	/**
	 * Uses fixed child positions in the RelativeLayout: child 2 holds the ASIN text and child 1
	 * the bookmark image. ListsModel decides the toggle. A book not in the local wish list is
	 * added locally and on the server and shows bookmarkon; otherwise it is removed from both and
	 * shows bookmark.
	 */
	@Override
	public void AddToWishlistHandler(View v) {
		Log.d(TAG , "addtowishlist");
		RelativeLayout vwParentRow = (RelativeLayout) v.getParent();
		TextView childAt = (TextView)vwParentRow.getChildAt(3);
		TextView child = (TextView)vwParentRow.getChildAt(2);
		Log.d(TAG ,child.getText().toString()); 
		String asin = child.getText().toString();
		ImageView bookmark = (ImageView)vwParentRow.getChildAt(1);
		if(!listmodel.ExistsWishList(asin)){
			listmodel.addToWishList(asin);
			addToWishList(asin);
			FlurryAgent.logEvent("Add to wish list");
			bookmark.setImageResource(R.drawable.bookmarkon);
		}else{
			FlurryAgent.logEvent("Remove wishlist");
			Log.d(TAG , "remove wishlist");
			listmodel.removeWishList(asin);
			removeWishList(asin);
			bookmark.setImageResource(R.drawable.bookmark);
		}
	}


	/**
	 * Chooses the book source. A search resets paging and adds a search button to the header. Any
	 * other intent takes the "action" extra, sets the header and the adapter's listType, and
	 * starts the matching fetch, or shows the network error dialog when offline.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					this,
					MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
			// Stores the query with the app's suggestion provider so it is offered again in the
			// search box.
			suggestions.saveRecentQuery(query, null);
			setHeader(query);
			// A new query always starts at page one with an unknown page count, even when it
			// arrives through onNewIntent.
			currentPage = 1;
			pagesOnServer = 0;
			if (Utility.isNetworkConnected(getBaseContext()))
				getBooks(query);
			else
				showNetworkErrorDialog(false);
			int layoutId = R.layout.rightheaderbtn_layout;
			FrameLayout mBodyVeiw = (FrameLayout) findViewById(R.id.right_corner_btn);
			// Inflates the button only when it is not already there, so repeated search intents
			// reuse one header button.
			if (mBodyVeiw.findViewById(R.id.btn_header_r) == null) {
				getLayoutInflater().inflate(layoutId, mBodyVeiw);
			}
			((Button) mBodyVeiw.findViewById(R.id.btn_header_r))
					.setOnClickListener(btnListener);
			((Button) mBodyVeiw.findViewById(R.id.btn_header_r))
					.setBackgroundColor(0);
			((Button) mBodyVeiw.findViewById(R.id.btn_header_r))
					.setBackgroundResource(android.R.drawable.ic_menu_search);
			action = "search";
		} else {
			// Read from getIntent(), which onNewIntent has already replaced, so the extras match
			// the intent being handled.
			Bundle b = getIntent().getExtras();
			action = b.getString("action");
			if (action.equals("wishlist")) {
				setHeader(getString(R.string.wishlist));
				mBookAdapter.listType = BookListAdapter.ListTypeBBList;
				if (Utility.isNetworkConnected(getBaseContext()))
					getWishList();
				else
					showNetworkErrorDialog(false);
			}else if (action.equals("bookshelf")) {
					setHeader(getString(R.string.bookshelf));
					mBookAdapter.listType = BookListAdapter.ListTypeBBList;
					if (Utility.isNetworkConnected(getBaseContext()))
						getBookShelf();
					else
						showNetworkErrorDialog(false);
			}else if (action.equals("notifications")) {
				setHeader(getString(R.string.notifications));
		        // Saves the time this screen was opened as "notificationDate" in BBPrefsFile. The
		        // pattern has no zone field, so the formatter is set to UTC and a literal "Z" is
		        // added to mark it.
		        SharedPreferences settings = getSharedPreferences("BBPrefsFile", 0);
		  		SharedPreferences.Editor editor = settings.edit();
		  		String format = "yyyy-MM-dd'T'HH:mm:ss";
				SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				String dateString = sdf.format(new Date()) + "Z";
				editor.putString("notificationDate", dateString);
				editor.commit();
				if (Utility.isNetworkConnected(getBaseContext()))
					getNotifications();
				else
					showNetworkErrorDialog(false);
				}else if (action.equals("deals")) {
					setHeader(getString(R.string.dealofthedays));
					if (Utility.isNetworkConnected(getBaseContext()))
						getDeals();
					else
						showNetworkErrorDialog(false);
				}else if (action.equals("monthlydeals")) {
					setHeader("ebooks under $3.99");
					if (Utility.isNetworkConnected(getBaseContext()))
						getMonthlyDeals();
					else
						showNetworkErrorDialog(false);
				}else if (action.equals("recommendations")) {
					setHeader(getString(R.string.recommendations));
					// Lets onScroll send ignore for recommendations the user scrolls past.
					isRecommend=true;
					mBookAdapter.listType = BookListAdapter.ListTypeRecommendations;
					if (Utility.isNetworkConnected(getBaseContext()))
						getRecommendations();
					else
						showNetworkErrorDialog(false);
				}else if (action.equals("why")) {
					setHeader(getString(R.string.why));
					String asin = b.getString("ASIN");
					if (Utility.isNetworkConnected(getBaseContext()))
						getRecommendationsWhy(asin);
					else
						showNetworkErrorDialog(false);
				}else if (action.equals("importAmazonWishlist")) {
					// The page count comes from the extras, so the first loading dialog reads
					// "(1/3)" when pages is 3. addListView then fetches pages 2 and 3.
					listid = b.getString("listid");
					pagesOnServer = b.getInt("pages");
					mBookAdapter.listType = BookListAdapter.ListTypeImport;
					if (Utility.isNetworkConnected(getBaseContext()))
						importAmazonWishlist(listid);
					else
						showNetworkErrorDialog(false);
				}else if (action.equals("listmania")) {
		    		// The listmania branch needs the parcelable "listmania" extra before the
		    		// header is built. Lists of type "bookshelf" get a header but no fetch.
		    		if (Utility.isNetworkConnected(getBaseContext())){
		    			String nodeid = b.getString("nodeid");
		    			listmania = b.getParcelable("listmania");
		    			setHeader(listmania.Title);
		    			setUpListmaniaHeader();
		    			if(!listmania.type.equals("bookshelf")){
		    				// Lists of type stars and telvalor are fetched whole, and their
		    				// header hides the wishlist button and the author line. Only
		    				// telvalor changes the adapter listType.
		    				if(listmania.type.equals("stars") || listmania.type.equals("telvalor") ){
				    			getBBList(listmania);
				    			setHeader(listmania.Title);
				    			 if(listmania.type.equals("telvalor")){
				    				 mBookAdapter.listType = BookListAdapter.ListTypeBBList;
				    			 }
				    			 findViewById(R.id.Wishbutton).setVisibility(View.GONE);
				    			 findViewById(R.id.item_author).setVisibility(View.GONE);
		    				}else{
		    					// Other list types get a generic title and a share button, and are
		    					// fetched by node id.
		    					setHeader("Listmania");
								setTopRightButton(getString(R.string.share));
								findViewById(R.id.btn_header_r).setOnClickListener(sharelistener);
		    					getListmania(nodeid);
		    				}
		    			}
		    			
		    		} else
						showNetworkErrorDialog(false);
		    		
				}
			
		}
		// Attached after the branches so the chosen listType is in place before the first draw.
		// Header views are added before this call; older Android releases reject addHeaderView
		// once an adapter is set.
		bookList.setAdapter(mBookAdapter);
	}
	

	/**
	 * Sharing always goes through ShareEmail.
	 */
	protected void Share(){
		ShareEmail();
	}

	/**
	 * Builds the list's store URL from its type and node id. Only "listmania" and "guide" get a
	 * URL; any other type sends the text with an empty link. The recipient array holds one empty
	 * string, so the user fills in the address. Any app that accepts plain text can take the
	 * ACTION_SEND intent.
	 */
	private void ShareEmail() {
		String url ="";
		if(listmania.type.equals("listmania")){
			url = "http://www.amazon.com/lm/"+listmania.nodeid+"?t=YOUR_LISTS_TAG-20";
		}else if(listmania.type.equals("guide")){
			url = "http://www.amazon.com/gp/richpub/syltguides/fullview/"+listmania.nodeid+"?t=YOUR_LISTS_TAG-20";
		}
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String[] recipients = {""};
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, listmania.Title);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Check this List: " + url);
		emailIntent.setType("text/plain");
		startActivity(emailIntent);	
		
	}

	private void ShareFacebook() {
	}

	/**
	 * Inflated with no parent and added to the list as position 0, which is why bookItemListener
	 * shifts positions by one. The button label comes from whether ListsModel already marks this
	 * node id as wish-listed.
	 */
	private void setUpListmaniaHeader() {
		mHeaderView = (LinearLayout)getLayoutInflater().inflate(R.layout.listmaniaheader, null);
		((TextView)mHeaderView.findViewById(R.id.item_title)).setText(listmania.Title);
		((TextView)mHeaderView.findViewById(R.id.item_desc)).setText(listmania.description);
		((TextView)mHeaderView.findViewById(R.id.item_author)).setText("by "+listmania.owner +" (Amazon "+listmania.type+")");
		((TextView)mHeaderView.findViewById(R.id.item_author)).setOnClickListener(ListmaniaListener);
		if(listmodel.ExistsListWishList(listmania.nodeid)){
			((Button)mHeaderView.findViewById(R.id.Wishbutton)).setText("Remove all from wishlist");
		}else{
			((Button)mHeaderView.findViewById(R.id.Wishbutton)).setText("Add all to wishlist");
		}
		((Button)mHeaderView.findViewById(R.id.Wishbutton)).setOnClickListener(ListmaniaListener);
		bookList.addHeaderView(mHeaderView);
	}

	/**
	 * Shared by the author line and the wish-list button, and told apart by view id. The author
	 * line opens the owner's URL. The button toggles the whole list into or out of the wish list
	 * and then records the node id flag in ListsModel.
	 */
	private View.OnClickListener ListmaniaListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	    	Log.d(TAG ,"button clicked");
			switch(v.getId())
			{
			case R.id.item_author:
				// open link
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(listmania.ownerUrl));
				startActivity(i);
				break;
			case R.id.Wishbutton:
				if(!listmodel.ExistsListWishList(listmania.nodeid)){
					addToWishList();
					FlurryAgent.logEvent("Add listmania to wish list");
					((Button)v).setText("Delete all from wishlist");
					listmodel.addToListWishList(listmania.nodeid);
				}else{
					FlurryAgent.logEvent("Remove listmania wishlist");
					Log.d(TAG , "remove wishlist");
					removeWishList();
					((Button)v).setText("Add all to wishlist");
					listmodel.removeListWishList(listmania.nodeid);
				}
				break;
			}
		}
		// Removes every shown book from the local wish list and sends all their ASINs in one
		// server call. The user id is read from BBPrefsFile under "bbuid", or "" when none is
		// stored.
		private void removeWishList() {
			 SharedPreferences settings = getSharedPreferences("BBPrefsFile", 0);
			 final String uuid = settings.getString("bbuid", "");
			 String asinlist="";
			 for (Iterator<Book> i = mBookWholeList.iterator(); i.hasNext();) {
				 Book b = i.next();
				 listmodel.removeWishList(b.ASIN);
				 // Joins ASINs with commas: A, B and C give "A,B,C". With no books shown, an empty
				 // string is sent.
				 if(asinlist.equals("")) asinlist = b.ASIN;
				 else asinlist = asinlist+","+b.ASIN;
			 }
			 TelvaLorClient.getInstance().setContext(getBaseContext());
			 TelvaLorClient.getInstance().removeWishList(asinlist,uuid, new IRequestListener() {

				@Override
				public <T> void onComplete(String response) {
					Log.d(TAG , " book aded Done");
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(getBaseContext(), "removing from wishlist", duration);
					toast.show();
				}

				@Override
				public <T> void onComplete(List<T> list) {
					Log.d(TAG , " book aded Done");
					Log.d(TAG , " book aded Done");
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(getBaseContext(), "removing from wishlist", duration);
					toast.show();
				}

				@Override
				public void onCompleteBestSellers(
						ArrayList<BestSellerCategory> theBookList) {

				}

				@Override
				public void onComplete(ArrayList<Book> theBookList, int pages) {
					
				}
			 });
			
		}

		// Mirror of removeWishList: adds every shown book locally and sends one comma-joined ASIN
		// list with the stored user id.
		private void addToWishList() {
			 SharedPreferences settings = getSharedPreferences("BBPrefsFile", 0);
			 final String uuid = settings.getString("bbuid", "");
			 String asinlist="";
			 for (Iterator<Book> i = mBookWholeList.iterator(); i.hasNext();) {
				 Book b = i.next();
				 listmodel.addToWishList(b.ASIN);
				 if(asinlist.equals("")) asinlist = b.ASIN;
				 else asinlist = asinlist+","+b.ASIN;
			 }
			 TelvaLorClient.getInstance().setContext(BooksActivity.this);
			 TelvaLorClient.getInstance().addToWishList(asinlist,uuid, new IRequestListener() {

				@Override
				public <T> void onComplete(String response) {
					Log.d(TAG , " book aded Done");
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(getBaseContext(), "adding to wishlist", duration);
					toast.show();
				}

				@Override
				public <T> void onComplete(List<T> list) {
					Log.d(TAG , " book aded Done");
					Log.d(TAG , " book aded Done");
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(getBaseContext(), "adding to wishlist", duration);
					toast.show();
				}

				@Override
				public void onCompleteBestSellers(
						ArrayList<BestSellerCategory> theBookList) {

				}

				@Override
				public void onComplete(ArrayList<Book> theBookList, int pages) {
					
				}
			 });
		}
	};
	
	/**
	 * Fetches the whole list at once. The loading dialog shown here is closed by updateListView
	 * once the reply is drawn.
	 */
	private void getBBList(Listmania list) {
		showLoadingDialog(getString(R.string.loading_books));
		
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().getList(list,new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public <T> void onComplete(List<T> list) {
				Log.d(TAG , " search Done");
				mBookList = (ArrayList<Book>) list;
				Log.d(TAG , " List size in onComplete: "+list.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);
			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
				Log.d(TAG , " search Done");
				mBookList = theBookList;
				pagesOnServer = pages;
				loading = false;
				Log.d(TAG , " List size in onComplete: "+theBookList.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);
			}


		});
	}
	private void getBookShelf(Listmania list) {
	}
	/**
	 * Fetches the list for the ".com" site by node id and list type. A paged reply also stores the
	 * page count and then asks for best prices.
	 */
	private void getListmania(String nodeid) {
		showLoadingDialog(getString(R.string.loading_books));
		
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().getListmania(".com",nodeid,listmania.type,new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public <T> void onComplete(List<T> list) {
				Log.d(TAG , " search Done");
				mBookList = (ArrayList<Book>) list;
				Log.d(TAG , " List size in onComplete: "+list.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);
			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
				Log.d(TAG , " search Done");
				mBookList = theBookList;
				pagesOnServer = pages;
				loading = false;
				Log.d(TAG , " List size in onComplete: "+theBookList.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);
				
				 // Runs after UPDATE_VIEWS is posted. The price reply is merged into the same Book
				 // objects and redrawn through UPDATE_BOOKS.
				 String ASINS = getASINsList(theBookList);
				 Log.d(TAG, ASINS);
				 getBookPrices(ASINS);
			}


		});
	}

	/**
	 * Reopens search only when the current intent is a search. An empty query opens a blank search
	 * box; otherwise the box opens with the old query selected and no app data.
	 */
	private void launchSearch() {
		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			if(query.equals("")) onSearchRequested();
			else{
				startSearch(query, true, null, false);
			}
		}

	}
	/**
	 * Fetches one page of the imported list. Math.max keeps the label at least "(1/1)" when no
	 * count is known; with currentPage 2 of 5 it reads "(2/5)". The reply does not update
	 * pagesOnServer, so the count from the intent drives addListView's chaining.
	 */
	private void importAmazonWishlist(String listid) {
		showLoadingDialog(getString(R.string.importing_AmazonWishlist) + " (" + Integer.toString(Math.max(1, currentPage)) + "/"
				+ Integer.toString(Math.max(1, pagesOnServer)) + ")");
		
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().importWishListImport(".com",listid,Integer.toString(currentPage),new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {
			}

			@Override
			public <T> void onComplete(List<T> list) {

			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
				Log.d(TAG , " search Done");
				mBookList = theBookList;
				loading = false;
				Log.d(TAG , " List size in onComplete: "+theBookList.size());
				// Posted as ADD_BOOKS_IMPORT, so addListView appends the page and starts the next
				// one.
				updateHandler.sendEmptyMessage(ADD_BOOKS_IMPORT);
			}


		});
	}
	
	/**
	 * Fetches the daily deals for ".com". The page count is stored, but onScroll does not page
	 * this source.
	 */
	private void getDeals() {
		showLoadingDialog(getString(R.string.loading_books));
		
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().getDailyDeals(".com", new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public <T> void onComplete(List<T> list) {
				Log.d(TAG , " search Done");
				mBookList = (ArrayList<Book>) list;
				Log.d(TAG , " List size in onComplete: "+list.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);
			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
				Log.d(TAG , " search Done");
				mBookList = theBookList;
				pagesOnServer = pages;
				loading = false;
				Log.d(TAG , " List size in onComplete: "+theBookList.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);;
			}


		});
	}
	/**
	 * Same flow as getDeals for the monthly deals list.
	 */
	private void getMonthlyDeals() {
		showLoadingDialog(getString(R.string.loading_books));
		
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().getMonthlyDeals(".com", new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public <T> void onComplete(List<T> list) {
				Log.d(TAG , " search Done");
				mBookList = (ArrayList<Book>) list;
				Log.d(TAG , " List size in onComplete: "+list.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);
			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
				Log.d(TAG , " search Done");
				mBookList = theBookList;
				pagesOnServer = pages;
				loading = false;
				Log.d(TAG , " List size in onComplete: "+theBookList.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);;
			}


		});
	}
	
	/**
	 * Fetches the books tied to the given ASIN from the intent. A paged reply also triggers the
	 * best-price lookup.
	 */
	private void getRecommendationsWhy(String ASIN) {
		showLoadingDialog(getString(R.string.loading_books));
		
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().getRecommendationsWhy(ASIN,new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public <T> void onComplete(List<T> list) {
				Log.d(TAG , " search Done");
				mBookList = (ArrayList<Book>) list;
				Log.d(TAG , " List size in onComplete: "+list.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);
			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
				Log.d(TAG , " search Done");
				mBookList = theBookList;
				pagesOnServer = pages;
				loading = false;
				Log.d(TAG , " List size in onComplete: "+theBookList.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);;
				String ASINS = getASINsList(theBookList);
				 Log.d(TAG, ASINS);
				 getBookPrices(ASINS);
			}


		});
	}
	
	
	/**
	 * Fetches recommendations. Books later scrolled past the top are reported through ignore.
	 */
	private void getRecommendations() {
		showLoadingDialog(getString(R.string.loading_books));
		
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().getRecommendations(new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public <T> void onComplete(List<T> list) {
				Log.d(TAG , " search Done");
				mBookList = (ArrayList<Book>) list;
				Log.d(TAG , " List size in onComplete: "+list.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);
			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
				Log.d(TAG , " search Done");
				mBookList = theBookList;
				pagesOnServer = pages;
				loading = false;
				Log.d(TAG , " List size in onComplete: "+theBookList.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);;
				String ASINS = getASINsList(theBookList);
				 Log.d(TAG, ASINS);
				 getBookPrices(ASINS);
			}


		});
	}
	
	/**
	 * Fetches the first notifications page for the stored user id. onScroll asks for later pages
	 * through getMoreNotifications.
	 */
	private void getNotifications() {
	    showLoadingDialog(getString(R.string.loading_books));
	    SharedPreferences settings = getSharedPreferences("BBPrefsFile", 0);
	    final String uuid = settings.getString("bbuid", "");
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().getNotifications(uuid, currentPage, new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public <T> void onComplete(List<T> list) {
				Log.d(TAG, " search Done");
				mBookList = (ArrayList<Book>) list;
				Log.d(TAG, " List size in onComplete: " + list.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);
			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
				Log.d(TAG, " search Done");
				mBookList = theBookList;
				pagesOnServer = pages;
				loading = false;
				Log.d(TAG, " List size in onComplete: " + theBookList.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);
			}

		});
	}
	
	/**
	 * Fetches the first bookshelf page for the stored user id. onScroll asks for later pages
	 * through getMoreBookShelf.
	 */
	private void getBookShelf(){
	    showLoadingDialog(getString(R.string.loading_books));
	    SharedPreferences settings = getSharedPreferences("BBPrefsFile", 0);
	    final String uuid = settings.getString("bbuid", "");
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().getBookShelf(uuid, currentPage, new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public <T> void onComplete(List<T> list) {
				Log.d(TAG, " search Done");
				mBookList = (ArrayList<Book>) list;
				Log.d(TAG, " List size in onComplete: " + list.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);
			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages ) {
				Log.d(TAG, " search Done");
				mBookList = theBookList;
				pagesOnServer = pages;
				Log.d(TAG, " List size in onComplete: " + theBookList.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);
			}

		});
	}

	/**
	 * Deals open the store page in a browser; every other source opens BookDetailsActivity with
	 * the book as a parcelable. Either way the ASIN goes into rated, so onScroll will not report
	 * an opened recommendation as ignored.
	 */
	protected void showBookDetails(Book book) {
		Intent intent;
		if(action.equals("deals")){
			String url = "http://www.amazon.com/dp/" +book.ASIN + "?tag=YOUR_DEALS_TAG-20";
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (!rated.contains(book.ASIN)){
				rated.add(book.ASIN);
			}
		}else{
			intent = new Intent(this, BookDetailsActivity.class);
			Bundle b = new Bundle();
			b.putParcelable("book", book);
			intent.putExtras(b);
			if (!rated.contains(book.ASIN)){
				rated.add(book.ASIN);
			}
		}
		startActivity(intent);
	}

	/**
	 * Offline taps show the network error dialog instead.
	 */
	AdapterView.OnItemClickListener bookItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			if (Utility.isNetworkConnected(getBaseContext()))
				if(action.equals("listmania")){
					// On listmania screens position 0 is the header, so tapping position 3 opens
					// mBookWholeList entry 2. Other screens have no header and use the position as
					// it is.
					if (arg2 > 0) showBookDetails(mBookWholeList.get(arg2-1));
					else if (arg2 == 0){ //open listmania link
						String url ="";
						if(listmania.type.equals("listmania")){
							url = "http://www.amazon.com/lm/"+listmania.nodeid+"?t=YOUR_LISTS_TAG-20";
						}else if(listmania.type.equals("guide")){
							url = "http://www.amazon.com/gp/richpub/syltguides/fullview/"+listmania.nodeid+"?t=YOUR_LISTS_TAG-20";
						}
						// A header tap opens the list's store page only for "listmania" and
						// "guide" types; other types build no URL and nothing opens.
						if(!url.equals("")){
							Log.d(TAG, "open url " + url);
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							startActivity(i);
						}
					}
				}
				else showBookDetails(mBookWholeList.get(arg2));
			else
				showNetworkErrorDialog(false);
		}

	};
	
	
	/**
	 * Attached to the header's share button for listmania lists.
	 */
	private View.OnClickListener sharelistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
				Share();
			
		}
	};

	/**
	 * Remembers the term for loadMoreSearchBooks. It closes any loading dialog still open, for
	 * example from an earlier search, before opening a new one.
	 */
	private void getBooks(String searchTerm) {
		mSearchTerm = searchTerm;
		dismissLoadingDialog();
		showLoadingDialog(getString(R.string.loading_books));
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().search(searchTerm, currentPage, new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
				Log.d(TAG , " search Done pages:"+pages);
				mBookList = theBookList;
				pagesOnServer = pages;
				loading = false;
				Log.d(TAG , " List size in onComplete: "+theBookList.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);;
				 String ASINS = getASINsList(theBookList);
				 Log.d(TAG, ASINS);
				 getBookPrices(ASINS);
			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public <T> void onComplete(List<T> list) {

			}


		});
	}

	/**
	 * Sends a comma list of ASINs. For each offer with bestprice above zero, the six best-price
	 * fields are copied into every book in mBookList with the same ASIN. With A at 4.5 and B at 0,
	 * only A changes. Matching uses mBookList as it is when the reply arrives.
	 */
	private void getBookPrices(String ASINS) {
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().BookMultipleOffers(ASINS,new IRequestListener() {


			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
				Log.d(TAG, " prices updated" );
				for(Book book:theBookList){
					if(book.bestprice>0){
						for(Book b:mBookList){
							if(b.ASIN.equals(book.ASIN)){
								b.bestpricecondition = book.bestpricecondition;
								b.bestpricecurrency = book.bestpricecurrency;
								b.bestpricestore = book.bestpricestore;
								b.bestpricefreeshipping= book.bestpricefreeshipping;
								b.bestpriceurl = book.bestpriceurl;
								b.bestprice = book.bestprice;
							}
						}
					}
				}
				// The changed books are the same objects held in mBookWholeList, so rebuilding
				// from it shows the new prices.
				updateHandler.sendEmptyMessage(UPDATE_BOOKS);
			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public <T> void onComplete(List<T> list) {

			}



		});
	}
	/**
	 * Fetches the first wish-list page. updateListView then asks for page two right away.
	 */
	private void getWishList() {
		showLoadingDialog(getString(R.string.loading_books));
		SharedPreferences settings = getSharedPreferences("BBPrefsFile", 0);
	    final String uuid = settings.getString("bbuid", "");
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().getWishList(uuid,currentPage, new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public <T> void onComplete(List<T> list) {

			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
				Log.d(TAG, " search Done");
				mBookList = theBookList;
				pagesOnServer = pages;
				Log.d(TAG, " List size in onComplete: " + theBookList.size());
				updateHandler.sendEmptyMessage(UPDATE_VIEWS);;
				loading = false;
				if (pagesOnServer >1 || mBookList.size() != 0){
				}else{

				}
			}


		});
	}

	/**
	 * Replaces the screen's contents with mBookList. For the wish list, the local list is emptied
	 * first and refilled with the received ASINs. Bookshelf and telvalor lists record their books
	 * under the same keys DeleteHandler removes.
	 */
	private void updateListView() {
		Log.d(TAG, " List size: " + mBookList.size());
		if(action.equals("wishlist")) listmodel.cleanWishList();
		else if(action.equals("bookshelf")) {
			}
		mBookAdapter.clear();
		mBookWholeList.clear();
		// An empty wish list goes to the base activity's importWishlist. Empty bookshelf and
		// notification screens show a hint on how to add books. Other sources just show an empty
		// list.
		if(mBookList.size()==0){
			if(action.equals("wishlist")){
				importWishlist();
			}else if(action.equals("bookshelf")){
				showAlertDiscover("No items in your bookshelf","Use search, or browse best sellers and community lists to add books to your book shelf.");
			}else if(action.equals("notifications")){
				showAlertDiscover("No book bargains yet","Browse best sellers lists or some interesting book lists created by the community, add them to your wishlist and get notifications when the price drops.");
			}
			
		}
		// Adds to mBookWholeList and the adapter in the same order so click positions map straight
		// to books.
		for (int i = 0; i < mBookList.size(); i++) {
			Book book = mBookList.get(i);
			mBookWholeList.add(book);
			mBookAdapter.add(book);
			if(action.equals("wishlist")) listmodel.addToWishList(book.ASIN);
			else if(action.equals("bookshelf")) listmodel.addToBookList("bookshelf-mybookshelf-"+book.ASIN);
			else if(action.equals("listmania") && listmania.type.equals("telvalor")) listmodel.addToBookList(listmania.type+"-"+listmania.nodeid+"-"+book.ASIN);
		}
		mBookAdapter.notifyDataSetChanged();
		// Closes the dialog opened by whichever first fetch produced this page.
		dismissLoadingDialog();
		// With 3 wish-list pages, currentPage goes from 1 to 2 and page 2 is fetched now through
		// ADD_BOOKS. Page 3 waits for onScroll. loading stays true until that reply arrives.
		if (action.equals("wishlist")){
			if (currentPage < pagesOnServer) {
				currentPage++;
				loading = true;
				getMoreWishList();
			} else
				loading = false;
		}else if (action.equals("importAmazonWishlist")) {
			if (currentPage < pagesOnServer) {
				currentPage++;
				loading = true;
				mBookAdapter.listType = BookListAdapter.ListTypeImport;
				importAmazonWishlist(listid);
			} else
				loading = false;
		}
	}

	/**
	 * Appends the latest page without clearing. Wish-list and bookshelf books are also recorded in
	 * ListsModel, like the first page.
	 */
	private void addListView() {
		Log.d(TAG, "Add to list view List size: " + mBookList.size());
		for (int i = 0; i < mBookList.size(); i++) {
			Book book = mBookList.get(i);
			mBookAdapter.add(book);
			mBookWholeList.add(book);
			if(action.equals("wishlist")) listmodel.addToWishList(book.ASIN);
			else if(action.equals("bookshelf")) listmodel.addToBookList("bookshelf-mybookshelf-"+book.ASIN);
		}
		// The import chains pages itself. With 3 pages, replies for pages 1 and 2 start the next
		// fetch, and page 3 ends the chain with a dialog counting mBookWholeList, for example 45
		// after pages of 20, 20 and 5.
		if (action.equals("importAmazonWishlist")) {
			// importAmazonWishlist opens one loading dialog per page, so each page closes its own.
			dismissLoadingDialog();
			if (currentPage < pagesOnServer) {
				currentPage++;
				loading = true;
				mBookAdapter.listType = BookListAdapter.ListTypeImport;
				importAmazonWishlist(listid);
			} else{
				loading = false;
            	if(mBookWholeList.size()>0){
            		new AlertDialog.Builder(this)
            		.setTitle("Books imported")
            		.setMessage("Congratulations, you just imported " + Integer.toString(mBookWholeList.size()) + " books into your wishlist.")
            		.show();
            	}else{
            		new AlertDialog.Builder(this)
            		.setTitle("No books imported")
            		.setMessage("I'm sorry! There is not books in this wishlist.")
            		.show();
            	}
			}
		}
		mBookAdapter.notifyDataSetChanged();
	}

	// Defines a listener for click event
	View.OnClickListener refreshClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onSearchRequested();
		}
	};

	/**
	 * Bound to the search button added to the header for search intents.
	 */
	private View.OnClickListener btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			launchSearch();
		}
	};

	/**
	 * Only logs; paging is decided in onScroll.
	 */
	@Override
	public void onScrollStateChanged(AbsListView v, int s) {
		Log.d(TAG, "scroll chaged");
	}
	/**
	 * Requests the next page when the last visible row is within five rows of the end and the top
	 * row is past index 2. With 20 rows, top row 10 and 6 visible, 16 is at least 15, so a page
	 * loads. A list that fits on screen never triggers. Only search, wish list, bookshelf and
	 * notifications are paged here.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		Log.d(TAG, "scroll" + firstVisibleItem + visibleItemCount
				+ pagesOnServer);
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 5;

		if (loadMore && !(firstVisibleItem > 2))
			loadMore = false;
		if (loadMore && !loading && (currentPage < pagesOnServer)){
			// Marks the request before it starts and moves currentPage forward, so scroll events
			// during the request start nothing more.
			loading= true;
			currentPage++;
			Log.d(TAG, "load more");
			Intent intent = getIntent();
			if (Utility.isNetworkConnected(this.getBaseContext())){
				if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
					loadMoreSearchBooks();
				}else if (action.equals("wishlist")) { 
					getMoreWishList();
				}else if (action.equals("bookshelf")) {
					getMoreBookShelf();
				}else if (action.equals("notifications")) {
					getMoreNotifications();
				}
			}
			else {
				// Nothing was asked: the page is asked again on a scroll after the error is closed.
				currentPage--;
				showNetworkErrorDialog(false);
				// Keeps loading true until the error dialog closes, so scrolling does not reopen
				// it meanwhile.
				mNetworkErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						loading = false;
					}
				});
			}
		}
		// Recommendations are never paged, so mBookList holds the whole list in screen order. With
		// top row 3, books 0 to 2 are each reported as ignored once, unless already opened or
		// reported.
		if((isRecommend)){
			for (int i = 0; i < firstVisibleItem ; i++) {
				Book tmpbook = mBookList.get(i);
				if(!rated.contains(tmpbook.ASIN)){
					rated.add(tmpbook.ASIN);
					ignore(tmpbook.ASIN);
				}else Log.d(TAG , "already rated " + tmpbook.ASIN);
			}

		}

	}
	
	/**
	 * Sends rating 0 for the book. The reply is only logged.
	 */
	private void ignore(String ASIN) {
		TelvaLorClient.getInstance().setContext(getBaseContext());
		TelvaLorClient.getInstance().BookRate(ASIN,0, new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public <T> void onComplete(List<T> list) {
				Log.d(TAG , " rating Done");

			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
				
			}


		});
	}

	/**
	 * Fetches the next notifications page behind a loading dialog. The reply is appended through
	 * ADD_BOOKS, and loading is cleared after posting.
	 */
	private void getMoreNotifications() {
		showLoadingDialog(getString(R.string.loading_more_books));
		TelvaLorClient.getInstance().setContext(this);
		SharedPreferences settings = getSharedPreferences("BBPrefsFile", 0);
	    final String uuid = settings.getString("bbuid", "");
		TelvaLorClient.getInstance().getNotifications(uuid, currentPage, new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
				Log.d(TAG , " search Done pages:"+pages);
				mBookList = theBookList;
				Log.d(TAG , " List size in onComplete: "+theBookList.size());
				updateHandler.sendEmptyMessage(ADD_BOOKS);;
				loading = false;
			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public <T> void onComplete(List<T> list) {

			}


		});
	}
	/**
	 * Fetches the next bookshelf page with only a short toast shown. The reply is appended through
	 * ADD_BOOKS.
	 */
	private void getMoreBookShelf() {
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(getBaseContext(), getString(R.string.loading_more_books), duration);
		toast.show();
		TelvaLorClient.getInstance().setContext(this);
		SharedPreferences settings = getSharedPreferences("BBPrefsFile", 0);
	    final String uuid = settings.getString("bbuid", "");
		TelvaLorClient.getInstance().getBookShelf(uuid, currentPage, new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
				Log.d(TAG , " search Done pages:"+pages);
				mBookList = theBookList;
				Log.d(TAG , " List size in onComplete: "+theBookList.size());
				updateHandler.sendEmptyMessage(ADD_BOOKS);;
				loading = false;
			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public <T> void onComplete(List<T> list) {

			}


		});
	}

	/**
	 * Fetches the next wish-list page, used both by onScroll and by updateListView's first
	 * follow-on request. The reply is appended through ADD_BOOKS.
	 */
	private void getMoreWishList() {
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(getBaseContext(), getString(R.string.loading_more_books), duration);
		toast.show();
		TelvaLorClient.getInstance().setContext(this);
		SharedPreferences settings = getSharedPreferences("BBPrefsFile", 0);
	    final String uuid = settings.getString("bbuid", "");
		TelvaLorClient.getInstance().getWishList(uuid, currentPage, new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
				Log.d(TAG , " search Done pages:"+pages);
				mBookList = theBookList;
				Log.d(TAG , " List size in onComplete: "+theBookList.size());
				updateHandler.sendEmptyMessage(ADD_BOOKS);;
				loading = false;
			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public <T> void onComplete(List<T> list) {

			}


		});
	}

	/**
	 * Fetches the next page of the stored search term and appends it. Best prices for the page are
	 * then requested like on the first page.
	 */
	private void loadMoreSearchBooks() {
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(getBaseContext(), getString(R.string.loading_more_books), duration);
		toast.show();
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().search(mSearchTerm, currentPage, new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {

			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {
				Log.d(TAG , " search Done pages:"+pages);
				mBookList = theBookList;
				Log.d(TAG , " List size in onComplete: "+theBookList.size());
				updateHandler.sendEmptyMessage(ADD_BOOKS);;
				loading = false;
				String ASINS = getASINsList(theBookList);
				 Log.d(TAG, ASINS);
				 getBookPrices(ASINS);
			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public <T> void onComplete(List<T> list) {

			}


		});
	}





}
