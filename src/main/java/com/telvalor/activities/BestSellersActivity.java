/*
 * Shows best-selling books for one node and store locale, split into categories the user swipes
 * through in a ViewFlow with a title indicator. onCreate reads the intent extras, warns about
 * region limits for free lists, and starts the request. Client callbacks store books and
 * categories in fields and post message codes to updateHandler, which does the dialog and view
 * work. Paid lists go through a best-price lookup before the views are built, while free lists are
 * built as soon as their categories arrive. Row buttons toggle a book in the wishlist or open its
 * lowest-offer URL in a browser.
 */
package com.telvalor.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvalor.TelvaLorClient;
import com.telvalor.R;
import com.telvalor.model.BestSellerCategory;
import com.telvalor.model.Book;
import com.telvalor.model.ListsModel;
import com.telvalor.utils.BestSellersAdapter;
import com.telvalor.utils.IRequestListener;
import com.telvalor.utils.Utility;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import org.taptwo.android.widget.TitleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class BestSellersActivity extends bbActivity {

	/**
	 * Message codes for updateHandler; the request callbacks post these rather than touching views
	 * themselves.
	 */
	protected static final int UPDATE_VIEWS = 111;
	protected static final int CHECK_CONNECTION = 112;
	protected static final int UPDATE_BOOKS = 113;
	private static final String TAG = "bestsellers";
	private ViewFlow viewFlow;
	/**
	 * Set from the "free" extra; it picks the free-list request and listener, skips the price
	 * lookup, and is passed on to the adapter.
	 */
	private boolean mFree;
	private String mLocale;
	private String mNode;
	/**
	 * Filled by the listener's onComplete; for paid lists getBookPrices writes best-price fields
	 * into these same Book objects before the views are built.
	 */
	private ArrayList<Book> mBooks;
	private ArrayList<BestSellerCategory> mCategories;
	private ProgressDialog mLoadingDialog;
	private AlertDialog mNetworkErrorDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView below, since Android refuses window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		mNode = b.getString("node");
		mLocale = b.getString("locale");

		mFree = false;
		// if it is free books, show alert
		if (b.getString("free") != null && b.getString("free").equals("free")) {
			mFree = true;
			// check locale to see if country applies
			String androidcountry = getBaseContext().getResources()
					.getConfiguration().locale.getCountry();
			// The stored country preference wins, with the device locale's country as fallback.
			// Example: locale ".co.uk" with country "US" gives "UK" and the alert is shown;
			// ".co.uk" with "GB" leaves the message empty and shows nothing; any locale outside
			// the six listed never alerts.
			String country = PreferenceManager.getDefaultSharedPreferences(
					getBaseContext()).getString("countryPref", androidcountry);

			String message = "";
			if (mLocale.equals(".com") && !country.equals("US")) {
				message = "U.S.A.";
			} else if (mLocale.equals(".co.uk") && !country.equals("GB")) {
				message = "UK";
			} else if (mLocale.equals(".fr") && !country.equals("FR")) {
				message = "France";
			} else if (mLocale.equals(".de") && !country.equals("DE")) {
				message = "Germany";
			} else if (mLocale.equals(".es") && !country.equals("ES")) {
				message = "Spain";
			} else if (mLocale.equals(".it") && !country.equals("IT")) {
				message = "Italy";
			}
			if (!message.equals(""))
				showAlert("Free kindle books",
						"This free kindle ebooks might not be available outside "
								+ message
								+ ".\n\nYou can try to register your kindle app or device in "
								+ message
								+ " (with a local address) if you have problems accessing them.");
		}
		setContentView(R.layout.bestsellers_layout);

		TextView text = (TextView) findViewById(R.id.header_text);
		text.setText(b.getString("title"));

		// Kept hidden until updateCategories has built an adapter to supply titles.
		findViewById(R.id.viewflowindic).setVisibility(View.GONE);
		// When offline, no request is made and the loading dialog never opens; the error dialog is
		// shown with false, so the activity stays open.
		if (Utility.isNetworkConnected(getBaseContext()))
			getBestSellers(mNode, mLocale);
		else {
			showNetworkErrorDialog(false);
		}

	}

	/**
	 * Created with the no-argument constructor during activity construction, so it is bound to the
	 * main looper and every case below runs on the UI thread.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// request was completed
			if (msg.what == UPDATE_VIEWS) {
				updateCategories();
			} else if (msg.what == CHECK_CONNECTION) {
				dismissLoadingDialog();
				showNetworkErrorDialog(false);
			} else if (msg.what == UPDATE_BOOKS) {
				// Empties the list the adapter held in slot 0, puts mBooks in its place, and
				// refreshes; this expects updateCategories to have built the adapter already.
				adapter.bookList[0].clear();
				adapter.bookList[0] = mBooks;
				adapter.notifyDataSetChanged();
			}

		}

	};

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "stop activity");
	}

	@Override
	void showNetworkErrorDialog(boolean b) {
		// A fresh dialog is built on every call; the earlier one is not reused.
		mNetworkErrorDialog = null;
		mNetworkErrorDialog = createNetworkErrorDialog(b);
		mNetworkErrorDialog.show();

	}

	/**
	 * When exit is true, pressing OK or cancelling finishes the activity; when false, the dialog
	 * only closes. Every call in this class passes false.
	 */
	private AlertDialog createNetworkErrorDialog(final boolean exit) {
		AlertDialog adialog = new AlertDialog.Builder(this).create();
		adialog.setIcon(R.drawable.bookbargainnb48);
		adialog.setTitle(R.string.network_error);
		adialog.setMessage(getString(R.string.network_disconnected));

		adialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (exit) {
							finish();
						}
					}
				});

		adialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				if (exit) {
					finish();
				}
			}
		});
		return adialog;
	}

	@Override
	void showAlert(String title, String message) {
		// Informational alert: the OK and cancel listeners are empty, so either action just closes
		// it.
		AlertDialog adialog = new AlertDialog.Builder(this).create();
		adialog.setIcon(R.drawable.bookbargainnb48);
		adialog.setTitle(title);
		adialog.setMessage(message);

		adialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		adialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
			}
		});
		adialog.show();
	}

	/**
	 * Stays null until the first UPDATE_VIEWS that arrives with a non-empty category list.
	 */
	private BestSellersAdapter adapter = null;

	/**
	 * Runs on every UPDATE_VIEWS, but the adapter is built only once from the lists current at
	 * that moment, and only when there are categories to show. Later calls only dismiss the
	 * spinner.
	 */
	private void updateCategories() {

		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		// The listener only logs the position switched to.
		viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {

			public void onSwitched(View view, int position) {
				Log.d(TAG, "switched to:" + position);
			}
		});

		if (adapter == null && mCategories.size() > 0) {
			findViewById(R.id.viewflowindic).setVisibility(View.VISIBLE);
			adapter = new BestSellersAdapter(this, mCategories, mBooks,
					viewFlow, mLocale, mFree);

			// set the initial position to today
			viewFlow.setAdapter(adapter, adapter.getTodayId());

			// The adapter also serves as the indicator's title provider, so the titles follow the
			// adapter's categories.
			TitleFlowIndicator indicator = (TitleFlowIndicator) findViewById(R.id.viewflowindic);
			indicator.setTitleProvider(adapter);
			viewFlow.setFlowIndicator(indicator);
		}

		// Dismissed even when no adapter was built, for example when the category list is empty.
		dismissLoadingDialog();
	}

	/**
	 * Shows the spinner and fires a single request. Success later reaches the views only through
	 * UPDATE_VIEWS, and failure through CHECK_CONNECTION.
	 */
	private void getBestSellers(String node, String locale) {
		// get categories
		showLoadingDialog(getString(R.string.loading_books));
		TelvaLorClient.getInstance().setContext(this);
		IRequestListener listener = new IRequestListener() {

			public void onComplete(ArrayList<Book> theBookList, int pages) {

			}

			public <T> void onComplete(List<T> list) {
				// Unchecked cast: the client is expected to hand back an ArrayList of Book here.
				mBooks = (ArrayList<Book>) list;
				Log.d(TAG, " List size in onComplete: " + list.size());
				String ASINS = getASINsList(mBooks);

				Log.d(TAG, ASINS);

				// For paid lists the views wait for the price lookup, whose callback posts
				// UPDATE_VIEWS.
				getBookPrices(ASINS);

			}

			public <T> void onComplete(String response) {

			}

			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theCategories) {
				mCategories = theCategories;
				Log.d(TAG, " List size in onCompleteBestSellers: "
						+ theCategories.size());
				// books are null or categories are null, show connection error
				if (mBooks == null || theCategories.size() <= 0) {
					updateHandler.sendEmptyMessage(CHECK_CONNECTION);
				}

			}
		};

		IRequestListener listenerfree = new IRequestListener() {

			public void onComplete(ArrayList<Book> theBookList, int pages) {

			}

			public <T> void onComplete(List<T> list) {
				mBooks = (ArrayList<Book>) list;
				Log.d(TAG, " List size in onComplete: " + list.size());

			}

			public <T> void onComplete(String response) {

			}

			public void onCompleteBestSellers(
					ArrayList<BestSellerCategory> theCategories) {
				mCategories = theCategories;
				Log.d(TAG, " List size in onCompleteBestSellers: "
						+ theCategories.size());
				// Free lists need both the books and the categories, and the books must arrive
				// before this callback; otherwise the error dialog is shown.
				if (mBooks != null && theCategories.size() > 0) {
					updateHandler.sendEmptyMessage(UPDATE_VIEWS);
				} else
				// books are null or categories are null, show connection error
				{
					updateHandler.sendEmptyMessage(CHECK_CONNECTION);
				}

			}
		};
		if (mFree)
			TelvaLorClient.getInstance().getBestSellersFreeList(node,
					locale, listenerfree);
		else
			TelvaLorClient.getInstance().getBestSellersList(node, locale,
					listener);

	}

	@Override
	public void AddToWishlistHandler(View v) {
		Log.d(TAG, "addtowishlist");
		// Assumes a fixed row layout: child 1 is the bookmark image and child 2 is the TextView
		// holding the ASIN.
		RelativeLayout vwParentRow = (RelativeLayout) v.getParent();
		TextView childAt = (TextView) vwParentRow.getChildAt(3);

		TextView child = (TextView) vwParentRow.getChildAt(2);
		Log.d(TAG, child.getText().toString());
		String asin = child.getText().toString();
		ImageView bookmark = (ImageView) vwParentRow.getChildAt(1);
		// ListsModel decides which way the toggle goes and is updated at once, together with the
		// icon, without waiting for the server reply.
		if (!ListsModel.ExistsWishList(asin)) {
			ListsModel.addToWishList(asin);
			addToWishList(asin);
			FlurryAgent.logEvent("Add to wish list");
			bookmark.setImageResource(R.drawable.bookmarkon);
		} else {
			FlurryAgent.logEvent("Remove wishlist");
			Log.d(TAG, "remove wishlist");
			ListsModel.removeWishList(asin);
			removeWishList(asin);
			bookmark.setImageResource(R.drawable.bookmark);
		}

	}

	@Override
	protected void removeWishList(String asin) {
		CharSequence text = "Removing from wishlist";
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(this, text, duration);
		toast.show();

		// The user id is read from the private "BBPrefsFile" preferences and is an empty string if
		// it was never stored.
		SharedPreferences settings = getSharedPreferences("BBPrefsFile",
				Context.MODE_PRIVATE);
		String uuid = settings.getString("bbuid", "");
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().removeWishList(asin, uuid,
				new IRequestListener() {

					public void onComplete(ArrayList<Book> theBookList,
							int pages) {

					}

					public <T> void onComplete(List<T> list) {
						Log.d(TAG, " book removed Done");
					}

					// Only a String response shows the confirmation toast; a list response is just
					// logged.
					public <T> void onComplete(String response) {
						Log.d(TAG, " book removed Done");
						CharSequence text = "Removed from wishlist";
						int duration = Toast.LENGTH_SHORT;

						Toast toast = Toast.makeText(
								BestSellersActivity.this, text, duration);
						toast.show();
					}

					public void onCompleteBestSellers(
							ArrayList<BestSellerCategory> theBookList) {

					}

				});

	}

	@Override
	protected void addToWishList(String asin) {
		CharSequence text = "Adding to wishlist";
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(this, text, duration);
		toast.show();

		SharedPreferences settings = getSharedPreferences("BBPrefsFile",
				Context.MODE_PRIVATE);
		String uuid = settings.getString("bbuid", "");

		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().addToWishList(asin, uuid,
				new IRequestListener() {

					public void onComplete(ArrayList<Book> theBookList,
							int pages) {

					}

					public <T> void onComplete(List<T> list) {
						Log.d(TAG, " book aded Done");
					}

					public <T> void onComplete(String response) {
						Log.d(TAG, " book added Done");
						CharSequence text = "Added to wishlist";
						int duration = Toast.LENGTH_SHORT;

						Toast toast = Toast.makeText(
								BestSellersActivity.this, text, duration);
						toast.show();
					}

					public void onCompleteBestSellers(
							ArrayList<BestSellerCategory> theBookList) {

					}

				});
	}

	@Override
	void showLoadingDialog(String message) {

		// Created once and then reused; only its message changes between shows.
		if (mLoadingDialog == null) {
			mLoadingDialog = createLoadingDailog();
		}
		mLoadingDialog.setMessage(message);
		mLoadingDialog.show();

	}

	@Override
	void dismissLoadingDialog() {
		// Requires showLoadingDialog to have run first, since mLoadingDialog is null until then.
		mLoadingDialog.dismiss();
	}

	@Override
	protected ProgressDialog createLoadingDailog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.loading));
		dialog.setIcon(R.drawable.bookbargainnb64);
		dialog.setTitle(R.string.app_name);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cancelling the spinner with back leaves the screen through onBackPressed instead of
		// leaving it empty.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface arg0) {
				BestSellersActivity.this.onBackPressed();
			}
		});
		return dialog;
	}

	public void lowestHandler(View v) {
		// The button sits two levels inside a LinearLayout row that holds the book_image_ASIN and
		// book_URL text views.
		LinearLayout vwParentRow = (LinearLayout) v.getParent().getParent();

		String asin = ((TextView) vwParentRow
				.findViewById(R.id.book_image_ASIN)).getText().toString();
		String url = ((TextView) vwParentRow.findViewById(R.id.book_URL))
				.getText().toString();

		Log.d(TAG, "lowest offer " + asin);
		FlurryAgent.logEvent("Launch browser " + url);
		TelvaLorClient.getInstance().setContext(this);
		// Records a "view" event for the ASIN; the reply is ignored and the browser opens without
		// waiting for it.
		TelvaLorClient.getInstance().BookAddevent(asin,"view",
				new IRequestListener() {

					public void onComplete(ArrayList<Book> theBookList,
							int pages) {

					}

					public <T> void onComplete(List<T> list) {

					}

					public <T> void onComplete(String response) {

					}

					public void onCompleteBestSellers(
							ArrayList<BestSellerCategory> theBookList) {

					}

				});
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);

	}

	/**
	 * Sends the ASIN string from getASINsList in one multi-offer request and merges the prices
	 * into mBooks.
	 */
	private void getBookPrices(String ASINS) {
		TelvaLorClient.getInstance().setContext(this);
		TelvaLorClient.getInstance().BookMultipleOffers(ASINS,
				new IRequestListener() {

					public void onComplete(ArrayList<Book> theBookList,
							int pages) {
						Log.d(TAG, " prices updated");
						// Example: the reply has A with bestprice 4.5 and B with bestprice 0. A's
						// six best-price fields are copied onto every mBooks entry whose ASIN is
						// A, while B is skipped and keeps its earlier values.
						for (Book book : theBookList) {
							if (book.bestprice > 0) {
								for (Book b : mBooks) {
									if (b.ASIN.equals(book.ASIN)) {
										b.bestpricecondition = book.bestpricecondition;
										b.bestpricecurrency = book.bestpricecurrency;
										b.bestpricestore = book.bestpricestore;
										b.bestpricefreeshipping = book.bestpricefreeshipping;
										b.bestpriceurl = book.bestpriceurl;
										b.bestprice = book.bestprice;	
									}
								}
							}
							
						}
						
						// Posted after the merge even when no price was found, so the views are
						// still built.
						updateHandler.sendEmptyMessage(UPDATE_VIEWS);
					}

					public <T> void onComplete(List<T> list) {

					}

					public <T> void onComplete(String response) {

					}

					public void onCompleteBestSellers(
							ArrayList<BestSellerCategory> theBookList) {

					}

				});
	}

}
