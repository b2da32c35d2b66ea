/*
 * Supplies a ViewFlow with one page per best-seller category, each page holding a ListView of
 * books. drawView fills a page from bookList when that page's slot is set. Otherwise it starts a
 * LoadContentTask for the category node, records the node in mLoading and the task in mTasks, and
 * shows a progress bar. The task requests the node's books through the shared TelvaLorClient
 * singleton and stores them in bookList from the request callback; outside free mode it then asks
 * for offers and copies best prices onto the matching books. The task's worker thread waits until
 * that work is done or the task is cancelled, and onPostExecute then redraws the page if the view
 * still shows the same position.
 */
package com.telvalor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvalor.TelvaLorClient;
import com.telvalor.R;
import com.telvalor.activities.BookDetailsActivity;
import com.telvalor.model.BestSellerCategory;
import com.telvalor.model.Book;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.taptwo.android.widget.TitleProvider;
import org.taptwo.android.widget.ViewFlow;

public class BestSellersAdapter extends BaseAdapter implements TitleProvider {


	/**
	 * Books per page, indexed by page position. A null slot means the page is not loaded yet,
	 * which is how drawView decides whether to start a load; slots are written from the request
	 * callback inside LoadContentTask.
	 */
	public ArrayList[] bookList;
	
    private ArrayList<BestSellerCategory> mCategories;	
    private LayoutInflater mInflater;
    private ViewFlow mViewFlow;
    
    private static final int daysDepth = 10;
    /**
     * dates has 21 entries: index 10 is today, 0 to 9 are the ten previous days and 11 to 20 the
     * ten following days. It is static, so each new adapter refills it in prepareDates.
     */
    private static final int daysSize = daysDepth * 2 + 1;
    private static Date[] dates = new Date[daysSize];
    /** Tasks remove themselves from their own threads while cancelTasks walks the list. */
    private List<LoadContentTask> mTasks;
    /**
     * Node ids with a load started; drawView checks it so a page redrawn during loading does not
     * start a second task for the same node. Entries leave it only in onCancelled.
     */
    private ArrayList<String> mLoading;
    private Context mContext;
    /**
     * In free mode loads use the free best-seller request, the offer lookup is skipped, each
     * page's BookListAdapter is marked free and a tapped book may open differently.
     */
    private boolean mFree = false;
    private String mLocale;
    private static final String TAG="BestSeller adapter";

    /**
     * bookList gets one slot per category, or 10 slots when categories is null. mBooks goes into
     * slot 0, so the first page is drawn without a load. prepareDates runs last and refills the
     * static date table.
     */
    public BestSellersAdapter(Context context, final ArrayList<BestSellerCategory> categories, ArrayList<Book> mBooks, ViewFlow viewflow, String locale, boolean free) {
    	mLocale = locale;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViewFlow = viewflow;
        mFree = free;
        
        // arg1 is the index of the page switched to, used to look up its category for the log
        // line.
        viewflow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			
			@Override
			public void onSwitched(View arg0, int arg1) {
				Log.d(TAG,"position switched "+arg1+" "+categories.get(arg1).nodeid+" ");
							
			}
		});
        if (categories != null) {
        	Log.d(TAG,"new categories "+categories.size());
        	bookList = new ArrayList[categories.size()];
        }
        else
        {	
        	bookList = new ArrayList[10];
        	Log.d(TAG,"error in categories");
        }
    	
        mCategories = categories;
        mContext = context;
        bookList[0] = mBooks;

        mLoading = new ArrayList<String>();
        mTasks = new CopyOnWriteArrayList<LoadContentTask>();
        
        prepareDates();
    }

    /**
     * Returns null for a page whose books have not arrived yet.
     */
    public ArrayList<Book> getItem(int position) {
        return bookList[position];
    }
    
    /**
     * 
     * 	Listener for the books inside the viewflow items.
     * 
     */
    AdapterView.OnItemClickListener bookBestSellerListener = new AdapterView.OnItemClickListener() { 
          public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3)
          { 
        	  		// The tapped book comes from the page currently selected in the ViewFlow, with
        	  		// arg2 as its row in that page's list.
        	  		int i = mViewFlow.getSelectedItemPosition();      	  		
        	  		
        	  		if (!Utility.isNetworkAvailable)
        	  		{
        	  			showBookDetails(getItem(i).get(arg2));
        	  		}
        	  		else
        	  		{
            	        showBookDetails(getItem(i).get(arg2));        	        
        	  		}
          } 
    };
    
    /**
     * Opens the book: the store page for free books on the .com locale,
     * otherwise a new activity displaying the book.
     *
     * @param book
     */
    protected void showBookDetails(Book book) {
        if (mFree && mLocale.equals(".com"))
        {
    		String url = "http://www.amazon.com/dp/"+book.ASIN+"?tag=ASSOCIATE_TAG_PLACEHOLDER";
    		Intent i = new Intent(Intent.ACTION_VIEW);
    		i.setData(Uri.parse(url));
    		mContext.startActivity(i);
    		
        } else {
        	
	        Intent intent = new Intent(mContext, BookDetailsActivity.class);
	        Bundle b= new Bundle();
	        b.putParcelable("book", book);
	        intent.putExtras(b);
	
	        mContext.startActivity(intent);
        }
    }
    
    AdapterView.OnItemClickListener bookItemListener = new AdapterView.OnItemClickListener() { 
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3)
        { 
      	  		if (!Utility.isNetworkAvailable)
      	  		{
      	  		}
      	  		else
      	  		{

      	  		}
        } 
  };

    /**
     * cancel(true) interrupts each task's sleep in the wait loop, so doInBackground returns and
     * onCancelled frees the node in mLoading. The list's iterator walks a snapshot, so tasks
     * removing themselves meanwhile do not disturb the walk. The client is then pointed at this
     * context and its request queue cleared.
     */
    public void cancelTasks() {
        for (final Iterator i = mTasks.iterator(); i.hasNext();) {
        	Log.d(TAG,"cancel tasks");
            ((LoadContentTask)i.next()).cancel(true);
        }
        TelvaLorClient.getInstance().setContext(mContext);
        TelvaLorClient.getInstance().clearQueue();
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return drawView(position, convertView);
    }

    /**
     * Reuses the ViewHolder kept in a recycled view's tag. With books present it builds a new
     * BookListAdapter and fills it row by row. Otherwise it attaches an empty adapter and, unless
     * the node is already loading, starts a task and swaps the content for the progress bar.
     * onPostExecute also calls it to redraw a page once its books have arrived.
     */
    private View drawView(int position, View view) {
		ViewHolder holder;

		if (view == null) {

			view = mInflater.inflate(R.layout.bookbestseller_view, null);

			holder = new ViewHolder();
			holder.mProgressBar = (ProgressBar) view
					.findViewById(R.id.progress);
			holder.mDate = (TextView) view.findViewById(R.id.date);
			holder.mContent = view.findViewById(R.id.content);
			holder.nodeid = position;

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		ArrayList<Book> books = getItem(position);
		if (books != null) {
			holder.mProgressBar.setVisibility(View.GONE);
			holder.mDate.setText("");
			// nodeid records which page this view now shows; onPostExecute compares it with its
			// own position before redrawing, so a view recycled for another page is left alone.
			holder.nodeid = position;
			
			// A fresh adapter on every draw means a redraw rebuilds the list entirely from
			// bookList.
			BookListAdapter mBookAdapter=new BookListAdapter(this.mContext, R.layout.bookitem);
			if (mFree)
				mBookAdapter.free = true;
			
	        ListView	bookList = (ListView)view.findViewById(R.id.listView1); 
	    	bookList.setCacheColorHint(0);
	    	bookList.setAdapter(mBookAdapter);
	    	
	    	bookList.setOnItemClickListener(bookBestSellerListener);
	    	     
			mBookAdapter.clear();

			for (int i = 0; i < books.size(); i++) {
				Book book = books.get(i);
				mBookAdapter.add(book);
			}
			
			mBookAdapter.notifyDataSetChanged();

			holder.mContent.setVisibility(View.VISIBLE);
		} else {

			//
			// No books loaded yet for this position: start loading them.
			//
			
		    ListView bookListView = (ListView)view.findViewById(R.id.listView1); 
			bookListView.setCacheColorHint(0);
			bookListView.setOnItemClickListener(bookItemListener);
			BookListAdapter	mBookAdapter=new BookListAdapter(this.mContext, R.layout.bookitem);
			
			bookListView.setAdapter(mBookAdapter);

			// Loads are keyed by node id: when the node is already in mLoading, this draw only
			// logs and starts nothing.
			String node = mCategories.get(position).nodeid;
			String locale = mLocale;
			
			if (!mLoading.contains(node)) {
				Log.d(TAG, "loading node" + node);
				mLoading.add(node);
				LoadContentTask loadContentTask = new LoadContentTask();
				holder.nodeid = position;
				mTasks.add(loadContentTask);
				// doInBackground reads these back by index as position, view, node and locale, so
				// this order must stay the same.
				loadContentTask.execute(position, view, node, locale);
				holder.mContent.setVisibility(View.GONE);
				holder.mProgressBar.setVisibility(View.VISIBLE);
			} else {
				Log.d(TAG, "already loading node" + node);
			}

		}

		return view;
	}

    public String getTitle(int position) {
        return mCategories.get(position).name;
    }

    public int getCount() {
        // One page per category.
        return mCategories.size();
    }

    public int getTodayId() {
        return 0;
    }

    public Date getTodayDate() {
        // Index daysDepth holds today.
        return dates[daysDepth];
    }

    /**
     * Moves two calendars outward from today one day per step. For example, at step 3 dates[7]
     * gets three days back and dates[13] three days ahead.
     */
    private void prepareDates() {
        Date today = new Date();
        Calendar calPast = Calendar.getInstance();
        Calendar calFuture = Calendar.getInstance();
        calPast.setTime(today);
        calFuture.setTime(today);

        dates[daysDepth] = calPast.getTime();
        for (int i = 1; i <= daysDepth; i++) {
            calPast.add(Calendar.DATE, -1);
            dates[daysDepth - i] = calPast.getTime();
            calFuture.add(Calendar.DATE, 1);
            dates[i + daysDepth] = calFuture.getTime();
        }
    }

    /**
     * Views of one page, stored in the page view's tag so recycled views skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        int nodeid;
        ProgressBar mProgressBar;
        TextView mDate;
        View mContent;
    }

    /**
     * Loads one category page. The books reach the adapter through bookList, not through the
     * return value, which is only the page title. finished is set by the callbacks and polled by
     * the worker thread.
     */
    private class LoadContentTask extends AsyncTask<Object, Object, Object> {
        private Integer position;
        private View view;
        private String node;
		private String locale;
		private boolean finished;

        @Override
        protected Object doInBackground(Object... arg) {
            // Positional arguments, matching the execute call in drawView.
            position = (Integer)arg[0];
            view = (View)arg[1];
            node = (String)arg[2];
            locale = (String)arg[3];
            
            finished = false;
            
            try 
            {            	
                TelvaLorClient.getInstance().setContext(mContext);
                
              IRequestListener listener = new IRequestListener(){
            	
				@Override
				public <T> void onComplete(String response) {					
				}

				@Override
				public <T> void onComplete(List<T> list) {					
					final ArrayList<Book> theBookList = (ArrayList<Book>) list;
					// The list is stored at once; the offer callback below then updates these same
					// Book objects in place.
					bookList[position] = theBookList;
    				Log.d(TAG, "loaded node" + node);
    				
    				if (!mFree)
    				{
	    				// All ASINs of the page go into one offers request as a comma separated
	    				// string.
	    				String ASINS = getASINsList(theBookList);
	    				Log.d(TAG,ASINS);
	    				TelvaLorClient.getInstance().setContext(mContext);
	    				TelvaLorClient.getInstance().BookMultipleOffers(ASINS, new IRequestListener(){
								@Override
								public <T> void onComplete(String response) {								
								}
						
								@Override
								public void onComplete(ArrayList<Book> theOffers, int page) {
									Log.d(TAG," prices updated");
									
									// Copies the best-price fields onto each book in this page
									// whose ASIN matches an offer. Offers with bestprice 0 or less
									// are skipped. Example: for a page [A, B] and offers [A at
									// 12.5, B at 0], only A is changed.
									for(Book litem:theOffers)
							         {
							        	if (litem.bestprice > 0)
							        	{		        		        	
									        for (Book i : (ArrayList<Book>)bookList[position])
									        {
									        	
									        	if (i.ASIN.equals(litem.ASIN))
									        	{
									        		i.bestpricecondition = litem.bestpricecondition;
									        		i.bestpricecurrency  = litem.bestpricecurrency;
									        		i.bestpricestore     = litem.bestpricestore;
									        		i.bestpricefreeshipping = litem.bestpricefreeshipping;
									        		i.bestpriceurl		 = litem.bestpriceurl;
									        		i.bestprice          = litem.bestprice;
									        	}
									        	
									        }
							        	}
							         }
									   
									   // finished is set only after the prices are copied, so the
									   // redraw after the wait already shows them.
									   finished = true;
								}

								@Override
								public void onCompleteBestSellers(
										ArrayList<BestSellerCategory> book) {
									
								}

								@Override
								public <T> void onComplete(List<T> list) {
								
								}				    					   
				   });	
    				}
    				else {
    					// In free mode there is no offer step, so the wait ends as soon as the
    					// list is stored.
    					finished = true;
    				}					
				}

				@Override
				public void onComplete(ArrayList<Book> book, int page) {

				}

				@Override
				public void onCompleteBestSellers(
						ArrayList<BestSellerCategory> book) {

				}

              };
              
                // Without a network no request is sent: the dialog is shown on the main thread and
                // the task cancels itself, which frees the node so that the page loads when it is
                // drawn again.
                if (Utility.isNetworkConnected(mContext)) {
                	  // Both requests report through the same listener; only the call differs.
                	  if (mFree)
                		  TelvaLorClient.getInstance().getBestSellersBooksFree(node,locale,listener);
                	  else
                		  TelvaLorClient.getInstance().getBestSellersBooks(node,locale,listener);
                } else {
                	// The dialog is built on the main thread, so it is posted there from this
                	// worker thread.
                	new Handler(Looper.getMainLooper()).post(new Runnable() {
                		public void run() {
                			showNetworkErrorDialog(false);
                		}
                	});
                	// Once cancelled, isCancelled is true, so the wait loop below exits at once
                	// and onCancelled runs instead of onPostExecute.
                	cancel(false);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Checks once a second. If neither finished nor cancellation happens, the loop keeps
            // waiting until cancelTasks interrupts it.
            while (!finished && !this.isCancelled()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG,"job finished "+node+" "+position);
            // The task removes itself on both the finished and the cancelled path.
            mTasks.remove(this);
            return getTitle(position);
        }

        @Override
        protected void onCancelled() {
            Log.d(TAG, "canceled loading of node " + node);
            // With the node gone from mLoading, a later drawView of this page can start a new
            // load.
            mLoading.remove(node);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The view given at start may since have been recycled for another page; holder.nodeid
            // tells which page it shows now.
            ViewHolder holder = (ViewHolder)view.getTag();
 
            Log.d(TAG,"objects on the tasks:"+mTasks.size());
            Log.d(TAG,"on post execute"+position+" "+holder.nodeid+" "+view.toString());
            if (position!= holder.nodeid) {
            	Log.d(TAG,"VIEW NOT FOR THIS POSITION");
            } else {
                ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress);
                progressBar.setVisibility(View.GONE);
                // drawView now finds the books in bookList and fills the list.
                drawView(position,view);
                view.postInvalidateDelayed(100);

                
            }
        }

    }
    
	private AlertDialog mNetworkErrorDialog;

	/**
	 * 
	 * Shows an error dialog.
	 * 
	 * @param exit
	 */
	void showNetworkErrorDialog(boolean exit) {
		
		mNetworkErrorDialog = null;
		mNetworkErrorDialog = createNetworkErrorDialog(exit);
		mNetworkErrorDialog.show();
	}

    /**
     * Builds a new alert on every call, with the network error title, the disconnected message and
     * one neutral OK button.
     */
    private AlertDialog createNetworkErrorDialog(final boolean exit) {

		AlertDialog dialog = new AlertDialog.Builder(
				mContext).create();

		dialog.setIcon(R.drawable.bookbargainnb48);

		dialog.setTitle(R.string.network_error);

		dialog.setMessage(mContext.getString(R.string.network_disconnected));

		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (exit)
							return;
					}
				});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (exit)
					return;
			}

		});
		
		return dialog;
    }
    
	/**
	 * daysSize slots, static and so shared by all instances; getContent returns this same array
	 * and setContent replaces it for every instance.
	 */
	private static String [] content = new String[daysSize];
	
	public static String[] getContent() {
		return content;
	}

	public static void setContent(String[] content) {
		BestSellersAdapter.content = content;
	}
	
	/**
	 * 
	 * Concatenates into a comma separated string the ASIN codes from
	 * a list of Book object
	 * 
	 * @param theBookList
	 * @return a comma separated string with ASIN codes inside
	 */
	protected String getASINsList(ArrayList<Book> theBookList) {
		// Example: books with ASINs X1, X2 and X3 give "X1,X2,X3"; the first entry gets no leading
		// comma.
		String result="";
		boolean first = true;
		for (Book b:theBookList)
		{
			if (first) {
				result = b.ASIN;
				first = false;
			}
			else
			result += ","+b.ASIN;
		}
		return result;
	}

}
