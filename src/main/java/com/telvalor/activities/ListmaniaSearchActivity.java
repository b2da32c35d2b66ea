/*
 * Searches lists matching a query, shows them in a ListView, and loads further pages as the user
 * scrolls. handleIntent takes the query from a search intent or from the extras, then getLists
 * asks TelvaLorClient for page currentPage. The callback stores that page in mListmaniaList and
 * posts UPDATE_VIEWS for page 1, which replaces the list, or ADD_LISTS for later pages, which
 * appends to it. The loading and pageOnServer flags keep onScroll from asking for the same page
 * twice or asking past the last page. A click on a row opens BooksActivity for the list at that
 * row.
 */
package com.telvalor.activities;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.Toast;

import com.telvalor.TelvaLorClient;
import com.telvalor.R;
import com.telvalor.model.BestSellerCategory;
import com.telvalor.model.Book;
import com.telvalor.model.Listmania;
import com.telvalor.providers.MySuggestionProvider;
import com.telvalor.utils.IRequestListener;
import com.telvalor.utils.ListmaniaAdapter;
import com.telvalor.utils.Utility;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class ListmaniaSearchActivity extends bbActivity implements AbsListView.OnScrollListener{
	/**
	 * ADD_LISTS appends a page and UPDATE_VIEWS replaces the whole list; getLists chooses between
	 * them by currentPage.
	 */
	protected static final int ADD_LISTS = 112;
	private static final String TAG = "ListmaniaActivity";
	protected static final int UPDATE_VIEWS = 111;
	/**
	 * Holds the same items in the same order as the adapter, so a row position from a click
	 * indexes straight into it.
	 */
	private ArrayList<Listmania> mListmaniaWholeList;
	
	/**
	 * Set to false once a page comes back empty, which stops scroll paging; only a new
	 * ACTION_SEARCH sets it back to true.
	 */
	private boolean pageOnServer = true;

	private ListmaniaAdapter mListmaniaAdapter;

	/**
	 * The most recent page from the server, written by the request callback and read by the
	 * handler when it builds the views.
	 */
	ArrayList<Listmania> mListmaniaList;

	ListView listmaniaListView;

	private String query;

	/**
	 * True while a scroll-triggered page request is outstanding; the callback or the dismissal of
	 * the network error dialog sets it back to false.
	 */
	private boolean loading;

	/**
	 * One-based page number sent to searchListmania; page 1 means the results replace the list
	 * instead of being added to it.
	 */
	private int currentPage = 1;

	private String type = "";
	/*
	 * Handles the server response. update the list view. everything is done on
	 * the main thread
	 */
	Handler updateHandler = new Handler() {

		/*
		 * handle the message, update the view
		 */
		public void handleMessage(Message msg) {

			// The handler only switches on the message code; both branches read mListmaniaList,
			// which the callback set before sending the message.
			if (msg.what == UPDATE_VIEWS) {
				// update the list view
				updateListView();
				if (mListmaniaList.size() == 0) {
					FlurryAgent.logEvent("Listmania screen empty " );
				} else {
					FlurryAgent.logEvent("Listmania screen with contents " );

				}
			} else 	
				if (msg.what == ADD_LISTS) {
					addListView();
					FlurryAgent.logEvent("Books add more items ");
			}
		}
	};
	/*
	 * button listener to handle button click. it launches the search.
	 */
	private View.OnClickListener btnListener = new View.OnClickListener() {

		public void onClick(View v) {

			launchSearch();

		}
	};
	/*
	 * item click listener, when an item from the list is clicked.
	 */
	AdapterView.OnItemClickListener listmaniaItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {// arg2 = position
			// launch details activity
			Log.d(TAG, " Book Clicked. : " + mListmaniaWholeList.get(arg2).Title);
			// Opening the details needs the network, so the error dialog is shown instead when
			// there is none.
			if (Utility.isNetworkConnected(getBaseContext())) {
				showListDetails(mListmaniaWholeList.get(arg2));

			} else
				showNetworkErrorDialog(false);

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		loading = false;
		mListmaniaWholeList = new ArrayList<Listmania>();
		// set the main view content to the list view
		listmaniaListView = new ListView(getApplicationContext());
		// A color int of 0 has zero alpha, so the cache hint is transparent.
		listmaniaListView.setCacheColorHint(0x000000);
		// set the items click listener
		listmaniaListView.setOnItemClickListener(listmaniaItemListener);
		listmaniaListView.setOnScrollListener(this);
		// initialize the adapter
		mListmaniaAdapter = new ListmaniaAdapter(getApplicationContext(),
				R.layout.listmaniaitem);
		// set the adapter for the list view
		listmaniaListView.setAdapter(mListmaniaAdapter);
		// set the main body view
		setBody(listmaniaListView);
		// hadnle the intent parameters if any
		Intent intent = getIntent();
		// Must run after the adapter and body are set, because it may call getLists straight away,
		// and getLists fills that adapter.
		handleIntent(intent);

		int layoutId = R.layout.rightheaderbtn_layout;

		FrameLayout mBodyVeiw = ((FrameLayout) findViewById(R.id.right_corner_btn));
		getLayoutInflater().inflate(layoutId, mBodyVeiw);

		((Button) mBodyVeiw.findViewById(R.id.btn_header_r))
				.setBackgroundResource(android.R.drawable.ic_menu_search);// @android:drawable/ic_menu_search
		// listen to the button press
		((Button) mBodyVeiw.findViewById(R.id.btn_header_r))
				.setOnClickListener(btnListener);
		// handleIntent has loaded the lists or opened the search box already, but for a screen
		// that adds to a list, which does neither.
		if ("addtolist".equals(type))
			startSearch(query, true, null, false);
	}

	/*
	 * operations to be performed when the activity is on the background and a new
	 * intent is issued. 
	 */
	protected void onNewIntent(Intent intent) {
		// get the intent parameters.
		setIntent(intent);
		handleIntent(intent);
	}

	/*
	 * handle the intent, extract the parameters
	 */
	private void handleIntent(Intent intent) {
		//do we have the intent for search
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			//save the query so it can be presented as a suggestion in the future
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
			MySuggestionProvider.AUTHORITY,
			MySuggestionProvider.MODE);
			suggestions.saveRecentQuery(query, null);
			//set the header to the name provided
			setHeader(query);
			// A new search starts over at page 1 with paging enabled; updateListView then clears
			// the old rows because the page is 1.
			currentPage = 1;
			pageOnServer = true;
			if(Utility.isNetworkConnected(getBaseContext()))//check if network is connected
				getLists(query);//search for the list
			else
				showNetworkErrorDialog(false);//show network error

		} else {
			//we opened this activity from a previous activity, so lets read the params
			Bundle b = getIntent().getExtras();
			//get the query
			query = b.getString("search");
			//get the type
			type = b.getString("type");

			// A missing type is handled the same as "listmania"; an empty query opens the search
			// box instead of loading anything.
			if (type==null || type.equals("listmania")) {
				if (query.equals(""))
					onSearchRequested();//if we dont have any search parameter, open the searcbox
				else {
					setHeader(b.getString("title"));//set the header title
					if(Utility.isNetworkConnected(getBaseContext()))//check network connection
						// search lists for specified term
						getLists(query);
					else
						showNetworkErrorDialog(false);
				}
			}
			else if (type.equals("addtolist")) {


			}

		}

	}//end function
	/*
	 * add more listmanias to the list, the result is in mListmaniaList
	 */
	private void addListView() {

		// Adds to both the adapter and mListmaniaWholeList in the same order, so click positions
		// keep matching after paging.
		Log.d(TAG, "Add to list view List size: " + mListmaniaList.size());
		//iterate and add the listmanias to our list
		for (int i = 0; i < mListmaniaList.size(); i++) {
			Listmania listmania = mListmaniaList.get(i);
			mListmaniaAdapter.add(listmania);
			mListmaniaWholeList.add(listmania);
		}// end for

		mListmaniaAdapter.notifyDataSetChanged();
	}
	/*
	 * opens the search box, prefilled with the current query if there is one
	 */
	private void launchSearch() {
		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			intent.getStringExtra(SearchManager.QUERY);
		}
		// With no query the search box opens empty; otherwise it opens prefilled, with the old
		// query selected so that typing replaces it.
		if (query.equals(""))
			onSearchRequested();
		else
			startSearch(query, true, null, false);
	}
	/*
	 * opens the BooksActivity showing the listmania
	 */
	private void showListDetails(Listmania listmania) {
		// show the books of this list
		Intent intent = new Intent(this, BooksActivity.class);
		Bundle b = new Bundle();
		b.putString("action", "listmania");
		b.putString("nodeid", listmania.nodeid);
		b.putParcelable("listmania", listmania);
		intent.putExtras(b);
		startActivity(intent);
	}

	/*
	 * get the specified listmanias, open the loading dialog
	 */
	private void getLists(String query) {

		// Any open dialog is closed first; only page 1 shows a loading dialog, and later pages
		// show the toast from onScroll instead.
		dismissLoadingDialog();

		if(currentPage==1)
			showLoadingDialog("Loading lists");
		TelvaLorClient.getInstance().setContext(this);

		// The listener's list overload is the only one that reacts; the other callbacks are left
		// empty for this request.
		TelvaLorClient.getInstance().searchListmania(".com", query, currentPage,new IRequestListener() {


			@SuppressWarnings("unchecked")
			@Override
			public <T> void onComplete(List<T> list) {
				//get the list						
				mListmaniaList = (ArrayList<Listmania>) list;
				// Cleared before the message is posted, so the next scroll can ask for the
				// following page.
				loading = false;//so we can load more books
				if (currentPage == 1) // update current list 
					updateHandler.sendEmptyMessage(UPDATE_VIEWS);
				else
					updateHandler.sendEmptyMessage(ADD_LISTS);

				// An empty page means the server has nothing more, so no further pages are
				// requested.
				if (mListmaniaList.size() <= 0)
					pageOnServer = false;//stop paging, the server has no more lists
			}

			public <T> void onComplete(String response) {
			}

			@Override
			public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {
			}

			@Override
			public void onComplete(ArrayList<Book> theBookList, int pages) {

			}

		});

	}


	/*
	 * update the list view with new contents.
	 */
	private void updateListView() {

		Log.d(TAG, " List size: " + mListmaniaList.size());
		// Both the adapter and the mirror list are cleared together, so that row positions stay
		// aligned with mListmaniaWholeList.
		mListmaniaAdapter.clear();//clear the adapter
		mListmaniaWholeList.clear();
		// The alert is shown for an empty result, and the loop below then adds nothing, so the
		// screen ends up empty.
		if(mListmaniaList.size()==0)
			showAlert("No lists found", "We have not found any list with this criteria, try again.");

		for (int i = 0; i < mListmaniaList.size(); i++) {// add items to our list
			Listmania listmania = mListmaniaList.get(i);

			mListmaniaWholeList.add(listmania);
			mListmaniaAdapter.add(listmania);

		}// end for

		mListmaniaAdapter.notifyDataSetChanged();
		// Closes the page-1 loading dialog only after the rows are in place.
		dismissLoadingDialog();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		Log.d(TAG,"scroll"+firstVisibleItem+visibleItemCount);
		// Example: firstVisibleItem 15, visibleItemCount 8, totalItemCount 30 gives 23 >= 20, so
		// loading starts. For a short list of 5 rows, 0 + 5 >= -5 is also true, which is why the
		// next check also needs firstVisibleItem > 2.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount-10;//will load more when he have 10 items left
		//get more lists
		if (loadMore && firstVisibleItem>2 && !loading && pageOnServer) {
			// Set before the request, so the many onScroll calls that fire during one fling cannot
			// each increment currentPage.
			loading = true;
			currentPage++;//because we are going to load the next page
			//check network connection
			Log.d(TAG,"load more");
			if(Utility.isNetworkConnected(getBaseContext())){
				Toast toast = Toast.makeText(getBaseContext(), getString(R.string.loading_more_books),
						Toast.LENGTH_SHORT);
				toast.show();

				getLists(query);
			}
			else {
				// Nothing was asked: the page is asked again on a scroll after the error is closed.
				currentPage--;
				showNetworkErrorDialog(false);
				// mNetworkErrorDialog comes from the base activity; clearing loading when it
				// closes lets a later scroll try again.
				mNetworkErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						loading = false;
					}
				});
			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
}
