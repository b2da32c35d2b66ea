/*
 * Shows the Amazon wish lists found for an email address and opens one as a book list when tapped.
 * The intent must carry the action "amazonwishlists" and an email before anything loads. The
 * client call answers through a listener that stores the lists and posts a message to a
 * main-thread Handler. That Handler refills the adapter and logs an analytics event. A RELOAD
 * message instead runs the user's-own-lists request inherited from the list screen setup. A tap
 * checks connectivity and then starts BooksActivity with the list id and a page count.
 */
package com.telvalor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.telvalor.TelvaLorClient;
import com.telvalor.R;
import com.telvalor.model.BestSellerCategory;
import com.telvalor.model.Book;
import com.telvalor.model.List;
import com.telvalor.utils.IRequestListener;
import com.telvalor.utils.Utility;
import com.telvalor.utils.WishListAdapter;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class BBAmazonWishLists extends BBLists {
	protected ArrayList<List> mWishlistsList;
	protected WishListAdapter mWishListAdapter;
	protected String email;
	protected String listId;
	
	
	/**
	 * The Handler is built with the activity on the main thread, so its messages run there. This
	 * lets the client callbacks, which only send messages, trigger view changes.
	 */
	Handler updateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == UPDATE_VIEWS) {
				updateListView();
				if(mWishlistsList.size() == 0)
					FlurryAgent.logEvent("import wishlists screen empty ");
				else
					FlurryAgent.logEvent("import wishlist screen with contents ");
			} else if (msg.what == RELOAD) {
				getMyLists();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  // Clears the loading flag inherited from BBLists before any request starts.
		  loading = false;

		int layoutId = R.layout.rightheaderbtn_layout;
		
		FrameLayout mBodyVeiw = (FrameLayout) this
				.findViewById(R.id.right_corner_btn);
		Button headerButton = (Button) mBodyVeiw
				.findViewById(R.id.btn_header_r);
		// The header button layout is inflated only when the frame does not already hold one, so
		// it is never added twice.
		if (headerButton == null)
			getLayoutInflater().inflate(layoutId, mBodyVeiw);
		
		 mWishListAdapter = new WishListAdapter(getApplicationContext() , R.layout.listmaniaitem);
		 listmaniaListView.setAdapter(mWishListAdapter);
		 listmaniaListView.setOnItemClickListener(WishListItemListener);

		 
	      Intent intent = getIntent();
	      handleIntent(intent);
	      
	      // The button is looked up after the possible inflation and then hidden, because this
	      // screen has no header action.
	      Button but = (Button) mBodyVeiw.findViewById(R.id.btn_header_r);
			but.setVisibility(View.GONE);
			// 0x000000 has zero alpha, so the background is fully transparent.
			but.setBackgroundColor(0x000000);

	}
	
	private void handleIntent(Intent intent) {
        Bundle b = intent.getExtras();
        // Any action other than "amazonwishlists" leaves the screen empty, since nothing is
        // requested.
        type = b.getString("action");
        if (type.equals("amazonwishlists")) {
        	setHeader("Amazon wishlist");
        	email = b.getString("email");
        	setHeader("My Amazon wish lists");
        	getWishLists();
        }
  }
	
	private void getMyLists() {
		dismissLoadingDialog();
		showLoadingDialog(getString(R.string.Loadinglists));
		TelvaLorClient.getInstance().setContext(
				BBAmazonWishLists.this);
		String addto = "0";
		// Passes "1" only when the action is "addtolist" and "0" otherwise.
		if (type.equals("addtolist"))
			addto = "1";
		TelvaLorClient.getInstance().getMyLists(addto,
				new IRequestListener() {
					@Override
					public <T> void onComplete(String response) {
					}
					@Override
					public void onComplete( ArrayList<Book> theBookList, int total_results){}
					public void onCompleteBestSellers(
							ArrayList<BestSellerCategory> theBookList) {}

					@Override
					public <T> void onComplete(java.util.List<T> list) {
						dismissLoadingDialog();
						// Stores the result in the mListmaniaList field inherited from BBLists.
						mListmaniaList = (ArrayList) list;

						loading = false;
						if (currentPage == 1)
							updateHandler.sendEmptyMessage(UPDATE_VIEWS);
						else
							updateHandler.sendEmptyMessage(ADD_LISTS);

						// An empty page means the server has no more pages.
						if (mListmaniaList.size() <= 0)
							pageOnServer = false;

					};


				});

	}
	
	private void getWishLists() {
		// Dismisses any dialog still showing first, so only one loading dialog is ever visible.
		dismissLoadingDialog();
		showLoadingDialog(getString(R.string.Loadinglists));	
		TelvaLorClient.getInstance().setContext(BBAmazonWishLists.this);
		

		// The locale is fixed to ".com", and the email comes from the launching intent.
		TelvaLorClient.getInstance().importWishListList(".com", email,new IRequestListener() {
			@Override
			public <T> void onComplete(String response) {}
			public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {}
			public void onComplete (ArrayList<Book> theBookList, int total_results) {
				
			}
			@Override
			public <T> void onComplete(java.util.List<T> list) {
				dismissLoadingDialog();
				mWishlistsList = (ArrayList<List>) list;

				loading = false;
				// On the first page the whole view is rebuilt. Later pages post ADD_LISTS instead.
				if (currentPage == 1)
					updateHandler.sendEmptyMessage(UPDATE_VIEWS);
				else
					updateHandler.sendEmptyMessage(ADD_LISTS);
				
			};

			});

	}

	private void updateListView() {
		Log.d("Wishlists"," List size: " + mWishlistsList.size());
		mWishListAdapter.clear();
		// With no lists, an alert is shown and the adapter stays empty after the clear.
		if(mWishlistsList.size() ==0)
			showAlert("No lists found","We have not found any list with this criteria, try again.");
		// Lists are added in the server's order, so adapter positions match indexes in
		// mWishlistsList, which the click listener relies on.
		for (int i = 0; i < mWishlistsList.size(); i++){
			List list = mWishlistsList.get(i);
			mWishListAdapter.add(list);
		}
		mWishListAdapter.notifyDataSetChanged();
		dismissLoadingDialog();
	}
	
	AdapterView.OnItemClickListener WishListItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// With no connection, an error dialog is shown instead of opening the list.
			if(Utility.isNetworkConnected(getBaseContext())) {
				Intent intent = new Intent(BBAmazonWishLists.this,BooksActivity.class);
				intent.putExtra("action", "importAmazonWishlist");
				intent.putExtra("listid", mWishlistsList.get(position).listId);
				// Pages are totalItems / 10 rounded up. For example, 25 items give 3, and 14 items
				// give 2.
				Float floatTotal = mWishlistsList.get(position).totalItems.intValue() / 10f;
				Integer pages = (int) Math.ceil(floatTotal); 
				// BooksActivity receives the page count, so it can tell how many pages of ten
				// books make up the list.
				intent.putExtra("pages", pages);

				startActivity(intent);
			} else 
				showNetworkErrorDialog(false);
			
			}
	};
	
	
}
