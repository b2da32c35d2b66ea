/*
 * Shows the user's lists in a ListView, either to browse them or, when a book ASIN arrives with
 * the intent, to add or remove that book on a tapped list. The intent's "action" extra picks the
 * mode. getMyLists fetches the lists through the client singleton, and its callback stores them in
 * mListmaniaList and posts UPDATE_VIEWS to updateHandler, which rebuilds the adapter and
 * mListmaniaWholeList. Row taps, list creation and add/remove requests post RELOAD when the server
 * answers, which fetches the lists again.
 */
package com.telvalor.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.telvalor.TelvaLorClient;
import com.telvalor.R;
import com.telvalor.model.BestSellerCategory;
import com.telvalor.model.Book;
import com.telvalor.model.Listmania;
import com.telvalor.model.ListsModel;
import com.telvalor.utils.IRequestListener;
import com.telvalor.utils.ListmaniaAdapter;
import com.telvalor.utils.Utility;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class BBLists extends bbActivity {
	/**
	 * Message codes for updateHandler: UPDATE_VIEWS redraws the rows from mListmaniaList and
	 * RELOAD fetches the lists again.
	 */
	protected static final int UPDATE_VIEWS = 111;
	protected static final int ADD_LISTS = 112;
	protected static final int RELOAD = 113;
	private static final String TAG = "BBListsActivity";


	ListView listmaniaListView;
	/**
	 * Latest list result from the server; it stays null until the first fetch completes, so
	 * updateListView must not run before then.
	 */
	protected ArrayList<Listmania> mListmaniaList;
	/**
	 * Mirrors the adapter's rows in the same order, so a click position indexes straight into it.
	 */
	protected ArrayList<Listmania> mListmaniaWholeList;
	protected ListmaniaAdapter mListmaniaAdapter;
	protected boolean loading;
	
	/**
	 * pageOnServer turns false once a fetch returns no lists; currentPage 1 makes the fetch
	 * callback post UPDATE_VIEWS.
	 */
	protected boolean pageOnServer = true;
	protected int currentPage = 1;
	
	/**
	 * type holds the intent's "action" extra; ASIN is set only in "addtolist" mode, and while it
	 * stays empty taps open list details instead of toggling.
	 */
	protected String type = "";
	protected String ASIN = "";

	/**
	 * Request callbacks post messages here rather than touching views, so view changes run on the
	 * thread that created this handler, the main thread for an activity field.
	 */
	Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_VIEWS) {
				updateListView();
				// Logged after the rows are rebuilt, so the event reflects the result just shown.
				if (mListmaniaList.size() == 0)
				{
					FlurryAgent.logEvent("Listmania screen empty " );

				} else {
					FlurryAgent.logEvent("Listmania screen with contents " );
				}


			}
			else if (msg.what == RELOAD)
			{
				getMyLists();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loading = false;
		mListmaniaWholeList = new ArrayList<Listmania>();
		
		listmaniaListView = new ListView(getApplicationContext());
		// A zero cache color hint keeps the list's scrolling cache transparent.
		listmaniaListView.setCacheColorHint(0x00000000);
		listmaniaListView.setOnItemClickListener(listmaniaItemListener);

		mListmaniaAdapter = new ListmaniaAdapter(getApplicationContext(), R.layout.listmaniaitem);
		listmaniaListView.setAdapter(mListmaniaAdapter);
		setBody(listmaniaListView);
		
		Intent intent = getIntent();
		// onCreate and onNewIntent both route through handleIntent, so a reused activity switches
		// mode and refetches.
		handleIntent(intent);
		setTopRightButton(getString(R.string.createlist) );
		FrameLayout frame = (FrameLayout) findViewById(R.id.right_corner_btn);
		Button top_right_btn = (Button) frame.findViewById(R.id.btn_header_r);
		top_right_btn.setOnClickListener(btnListener);
	}

	@Override
	protected void onNewIntent(Intent intent)  {
	     setIntent(intent);
	     handleIntent( intent);
	}
	
	private void handleIntent(Intent intent )
	{
		// The intent must carry an "action" extra; without a bundle or that key, the equals test
		// below throws a NullPointerException.
		Bundle b = intent.getExtras();
		type = b.getString("action");
		
		if(type.equals("addtolist") )
		{
			setHeader("Add to list:");
			ASIN = b.getString("ASIN");
			mListmaniaAdapter.ASIN = ASIN;
			getMyLists();
		} else if(type.equals("mylists"))
		{
			setHeader("My lists");
			getMyLists();
		}
		
	}

	private View.OnClickListener btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			AlertDialog.Builder alert = new AlertDialog.Builder(BBLists.this);  

			alert.setTitle("Create new list");  
			alert.setMessage("Enter name for your new list");  

			// Set an EditText view to get user input   
			final EditText input = new EditText(BBLists.this);  
			alert.setView(input);  

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {  
					// The text is passed as typed, including an empty string.
					String value =  input.getText().toString();  
					CreateList  (value);
					
				}  
			});  

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {  
					// Canceled.  
				}  
			});  

			alert.show();


		}
	};
	

	AdapterView.OnItemClickListener listmaniaItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// mListmaniaWholeList is filled in adapter order by updateListView, so this position
			// picks the tapped row.
			Log.d(TAG, " Book Clicked. : "+mListmaniaWholeList .get(position).Title );

			// Without a network connection only the error dialog is shown.
			if (! Utility.isNetworkConnected(getBaseContext()))
				showNetworkErrorDialog(false);
			else
			{
				// Add mode with an empty ASIN falls through to opening the list's details.
				if(type.equals("addtolist") && !ASIN.equals("")) {
					// Lists of type "telvalor" are changed by nodeid; every other type goes
					// through the bookshelf calls.
					if(mListmaniaWholeList .get(position).type.equals("telvalor") )
					{
						addToList(mListmaniaWholeList .get(position) );
					} else {
						addToBookshelf(mListmaniaWholeList .get(position) );
					}
				} else
				{
					showListDetails ( mListmaniaWholeList.get(position) );
				}
			}

		}
	};
	/**
	 * The local record changes before the server call, and UPDATE_VIEWS is posted at once without
	 * waiting for the reply; RELOAD follows when the server answers.
	 */
	private void addToList(Listmania listmania) {
		TelvaLorClient.getInstance().setContext(this);

		// The local record key is type, nodeid and ASIN joined by "-", e.g. type "telvalor",
		// nodeid "7", ASIN "B00X" gives "telvalor-7-B00X". A tap toggles: if the key exists it
		// is removed, otherwise added.
		if (!ListsModel.ExistsBookList( listmania.type+"-"+ listmania.nodeid + "-"+ ASIN) )
		{

			ListsModel.addToBookList( listmania.type+"-"+  listmania.nodeid + "-"+ ASIN);
			
			FlurryAgent.logEvent("Add to list");

			// The server call takes the list's nodeid and the ASIN; completion dismisses the
			// loading dialog and refetches.
			TelvaLorClient.getInstance().AddToList( listmania.nodeid, ASIN, new IRequestListener() {

				@Override
				public <T> void onComplete(String response) {
					dismissLoadingDialog();
					updateHandler.sendEmptyMessage(RELOAD);
				}

			

				@Override
				public void onComplete(ArrayList<Book> theBookList,
						int totalPosts) {

				}

				@Override
				public void onCompleteBestSellers(
						ArrayList<BestSellerCategory> theBookList) {

				}

				@Override
				public <T> void onComplete(List<T> theBookList) {
				}
			});


		} else
		{
			Log.d(TAG, "remove booklist" );

			ListsModel.removeBookList( listmania.type+"-"+  listmania.nodeid + "-"+ ASIN );
			FlurryAgent.logEvent("remove list");

			TelvaLorClient.getInstance().RemoveFromList( listmania.nodeid, ASIN, new IRequestListener() {

				@Override
				public <T> void onComplete(String response) {
					dismissLoadingDialog();
					updateHandler.sendEmptyMessage(RELOAD);
				}

				
				
				@Override
				public void onComplete(ArrayList<Book> theBookList,
						int totalPosts) {

				}

				@Override
				public void onCompleteBestSellers(
						ArrayList<BestSellerCategory> theBookList) {
				}


				@Override
				public <T> void onComplete(List<T> theBookList) {
				}
			});




		}
		
		updateHandler.sendEmptyMessage(UPDATE_VIEWS);	
	}
	
	/**
	 * Uses the same type-nodeid-ASIN key toggle as addToList, but the server calls carry no
	 * nodeid: adding sends the ASIN with an empty second argument, removing sends the ASIN with
	 * the stored "bbuid" preference, "" if unset.
	 */
	private void addToBookshelf(Listmania listmania) {
		TelvaLorClient.getInstance().setContext(this);

		if (!ListsModel.ExistsBookList( listmania.type+"-"+ listmania.nodeid + "-"+ ASIN) )
		{

			ListsModel.addToBookList( listmania.type+"-"+  listmania.nodeid + "-"+ ASIN);
			
			FlurryAgent.logEvent("Add to list");

			TelvaLorClient.getInstance().addToShelf(  ASIN, "", new IRequestListener() {

				@Override
				public <T> void onComplete(String response) {
					dismissLoadingDialog();
					updateHandler.sendEmptyMessage(RELOAD);
				}

			

				@Override
				public void onComplete(ArrayList<Book> theBookList,
						int totalPosts) {
								
				} 

				@Override
				public void onCompleteBestSellers(
						ArrayList<BestSellerCategory> theBookList) {
				}


			
				@Override
				public <T> void onComplete(List<T> theBookList) {
				}
			});
	


		} else
		{
			Log.d(TAG, "remove booklist" );

			ListsModel.removeBookList( listmania.type+"-"+  listmania.nodeid + "-"+ ASIN );
			FlurryAgent.logEvent("remove list");

			TelvaLorClient.getInstance().removeBookList(   ASIN, getSharedPreferences(PREFS_NAME, 0).getString("bbuid", ""), new IRequestListener() {

				@Override
				public <T> void onComplete(String response) {
					dismissLoadingDialog();
					updateHandler.sendEmptyMessage(RELOAD);
				}

			
				@Override
				public void onComplete(ArrayList<Book> theBookList,
						int totalPosts) {

				}

				@Override
				public void onCompleteBestSellers(
						ArrayList<BestSellerCategory> theBookList) {
				}

				
				@Override
				public <T> void onComplete(List<T> theBookList) {
				}
			});




		} 
		
		updateHandler.sendEmptyMessage(UPDATE_VIEWS);	
	}
	
	private void showListDetails(Listmania listmania) {
		Bundle b = new Bundle();
		
		Intent intent = new Intent(this, BooksActivity.class);
		// A "bookshelf" row opens BooksActivity with only the action; every other type also passes
		// its nodeid and the Listmania itself.
		if(listmania.type.equals("bookshelf") )
		{
			b.putString("action", "bookshelf");

		} else
		{
			b.putString("action", "listmania");
			b.putString("nodeid", listmania.nodeid);
			b.putParcelable("listmania", listmania);
		}

		intent.putExtras(b);
		startActivity(intent);
	}
	


	private void getMyLists() {
		// Dismissing first keeps a single loading dialog when a reload starts while one is already
		// shown.
		dismissLoadingDialog();
		showLoadingDialog(getString(R.string.Loadinglists) );
		TelvaLorClient.getInstance().setContext(this);
		
		String addto = "0";
		
		if(type.equals("addtolist"))
		{
			// The fetch sends "1" in add mode and "0" otherwise.
			addto = "1";
		}
		
		TelvaLorClient.getInstance().getMyLists(addto, new IRequestListener() {

			
			@Override
			public <T> void onComplete(String response) {
				
			}
			


			@Override
			public void onComplete(ArrayList<Book> theBookList,
					int totalPosts) {
			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {
 
			}


			@Override
			public <T> void onComplete(List<T> theLists) {
				dismissLoadingDialog();
				// Unchecked cast: the client must deliver Listmania elements, or a
				// ClassCastException surfaces later when a row is read.
				mListmaniaList    =   (ArrayList<Listmania>) theLists;
				loading = false;
				if(currentPage == 1 )
				{
					updateHandler.sendEmptyMessage(UPDATE_VIEWS); 
				}else
				{
					updateHandler.sendEmptyMessage(ADD_LISTS ); 
				}
				// An empty result marks that the server has no more lists.
				if (mListmaniaList.size() <= 0)
				{
					pageOnServer = false;
				}
			}
		});

	}

	/**
	 * The name goes to the server as entered; on completion RELOAD fetches the lists so the new
	 * one appears.
	 */
	private void CreateList(String listname) {
		showLoadingDialog("Creating list");
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().CreateList(listname, new IRequestListener() {

			@Override
			public <T> void onComplete(String response) {
				dismissLoadingDialog();
				updateHandler.sendEmptyMessage(RELOAD);
			}

		

			@Override
			public void onComplete(ArrayList<Book> theBookList,
					int totalPosts) {

			}

			@Override
			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theBookList) {

			}

			@Override
			public <T> void onComplete(List<T> theBookList) {
			
			}
		});




	}
 

	private void updateListView() {
		Log.d(TAG, " List size: " +  mListmaniaList.size() );
		 
		// Both collections are cleared together so adapter positions and mListmaniaWholeList
		// indexes stay aligned.
		mListmaniaAdapter.clear();
		mListmaniaWholeList.clear();
		

		// An empty result shows the alert, yet the rows above are still cleared, leaving the list
		// blank.
		if (mListmaniaList.size() == 0)
		{
			showAlert("No lists found", "We have not found any list with this criteria, try again." );
		}

		

		for ( int i = 0; i < mListmaniaList.size(); i++) {
			Listmania listmania = mListmaniaList.get(i);
			mListmaniaWholeList.add(listmania);
			mListmaniaAdapter.add(listmania);
		}
		mListmaniaAdapter.notifyDataSetChanged();

		// Also closes the loading dialog that getMyLists opened, in case the callback's dismissal
		// ran first on another path.
		dismissLoadingDialog();

	}

}
