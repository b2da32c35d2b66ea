/*
 * Shows one book passed in the launching intent as a parcelable. The screen is a header with
 * title, author, identifier line, cover and wish-list bookmark, above a single ListView whose
 * adapter switches between price offers, reviews and similar books. Each tab tap calls a loader
 * that asks the TelvaLorClient singleton for data. Its listener stores the answer in mBookList or
 * in book itself and posts UPDATE_VIEWS to viewHandler, which runs updateViews to fill the adapter
 * chosen by type. mLoadComplete gates tab taps so a new request starts only after the previous
 * list answer has arrived; wish-list taps update ListsModel locally first and then call the
 * server.
 */
package com.telvalor.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvalor.TelvaLorClient;
import com.telvalor.R;
import com.telvalor.model.BestSellerCategory;
import com.telvalor.model.Book;
import com.telvalor.model.BookOffer;
import com.telvalor.model.ListsModel;
import com.telvalor.model.Review;
import com.telvalor.utils.BookListAdapter;
import com.telvalor.utils.BookOffersAdapter;
import com.telvalor.utils.CommentsAdapter;
import com.telvalor.utils.IRequestListener;
import com.telvalor.utils.ImageThreadLoader;
import com.telvalor.utils.Utility;
import com.flurry.android.FlurryAgent;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Layout slots and loading dialogs come from inherited calls such as setFooter, setBody,
 * setTopRightButton, showLoadingDialog and dismissLoadingDialog.
 */
public class BookDetailsActivity extends bbActivity{
    
    private static final String TAG = "BookDetails";
    /**
     * Holds the last list returned by loadOffers or loadSimilar. For offers only element 0 is
     * read; for similar books every element becomes a row; loadComments leaves it as it was.
     */
    private ArrayList<Book> mBookList;
    private BookOffersAdapter mBookOfferAdapter;
    private BookListAdapter mBookAdapter;
    private CommentsAdapter mBookCommentsAdapter;
    /**
     * Set false when a load starts and true once its list callback has run; btnBottomListener
     * ignores tab taps while it is false.
     */
    private boolean mLoadComplete;
    private boolean loading;
    private LinearLayout mHeaderView;
    private TextView mAuthor, mBookTitle;
    private TextView mFormat;
    private ImageView image;
    private ImageView mWishListButton, mWishListButtonOverlay;
    private Button mBookShelfButton;
    /**
     * The book from the launching intent; the header, every server call and the COMMENTS tab read
     * it, and loadComments overwrites its Reviews, editorialReview and reviewURL.
     */
    private Book book;
    private ListsModel listmodel;
    private Button mPricesBtn, mCommentsBtn, mSimilarBtn;

    private ImageThreadLoader imageLoader = new ImageThreadLoader();

    /**
     * The one list on screen: setUpViews gives it the header view, and updateViews swaps its
     * adapter per tab.
     */
    ListView offerList;

    int pagesOnServer = 0;
    
    /**
     * When false, loadOffers shows the loading_books dialog; when true, it shows a short
     * loading_more_books toast instead.
     */
    private boolean more = false;
    
    /**
     * Tab ids stored in type; updateViews and the row click handler branch on them.
     */
    protected static final int PRICES = 1;
    protected static final int COMMENTS = 2;
    protected static final int SIMILAR = 3;
    
    /**
     * Current tab, set by btnBottomListener before the matching loader runs, so updateViews fills
     * the right adapter when the answer arrives; starts at PRICES to match the offers load in
     * onCreate.
     */
    int type = PRICES;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Precondition: the intent must carry a "book" parcelable, because setUpViews and every
        // loader dereference book, so it is read before setUpViews runs.
        FlurryAgent.logEvent("Books activity");
        super.onCreate(savedInstanceState);

        listmodel = ListsModel.getInstance(this);
        
        setFooter(R.layout.bookdetailsbuttons);
        
        Bundle b = getIntent().getExtras();
        if(b != null){
            book = b.getParcelable("book");
        }        
                
        offerList = new ListView(getApplicationContext());

        // A cache colour hint of 0 is transparent, so the list does not paint a solid background
        // behind rows while scrolling.
        offerList.setCacheColorHint(0);
        mBookOfferAdapter = new BookOffersAdapter(getApplicationContext(), R.layout.bookofferitem);   
        mBookAdapter = new BookListAdapter(this, R.layout.bookitem);
        mBookCommentsAdapter = new CommentsAdapter(getApplicationContext(), R.layout.bookreview);
        
        setBody(offerList);
        
        // setUpViews adds the header before the adapter is set further down; the header then
        // occupies position 0, which the row click handler relies on.
        setUpViews();
        
        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        // Each rating change, with fromUser not checked, is shown in a toast and sent to the
        // server with BookRate for this ASIN; the reply is only logged.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            public void onRatingChanged(RatingBar ratingBar,
                                        float rating,
                                        boolean fromUser) {
                ratingBar.setRating(rating);
                Toast.makeText(BookDetailsActivity.this, 
                        "rating:"+String.valueOf(rating), Toast.LENGTH_LONG).show();
                
                // setContext is called before each client request in this class, binding the
                // shared client to the context of the current call.
                TelvaLorClient.getInstance().setContext(getBaseContext());
                TelvaLorClient.getInstance().BookRate(book.ASIN,
                        rating,
                        new IRequestListener() {

                            public <T> void onComplete(String response) {
                            }

                            public <T> void onComplete(final List<T> list) {
                                Log.d(TAG, " rating Done");
                            }

                            public void onComplete(ArrayList<Book> theBookList,
                                                   int pages) {
                            }

                            public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {
                            }

                        });
            }
        });
        
        //add share
        setTopRightButton(getString(R.string.share));
        // The header's right button shares the book by e-mail through sharelistener.
        findViewById(R.id.btn_header_r).setOnClickListener(sharelistener);
        
        ((Button)findViewById(R.id.addtolist)).setText("Add to lists / Manage lists");
        
        
        // All three tab buttons share btnBottomListener, which tells them apart by view id.
        mPricesBtn = (Button) findViewById(R.id.btn_prices);
        mCommentsBtn = (Button) findViewById(R.id.btn_comments);
        mSimilarBtn = (Button) findViewById(R.id.btn_similar);
        mPricesBtn.setOnClickListener(btnBottomListener);
        mCommentsBtn.setOnClickListener(btnBottomListener);
        mSimilarBtn.setOnClickListener(btnBottomListener);
        
        // Prices is the starting tab, so its label is white and the others black; a missing colour
        // resource only prints a stack trace.
        try{
            mPricesBtn.setTextColor(getApplication().getResources().getColor(R.color.white));
            mCommentsBtn.setTextColor(getApplication().getResources().getColor(R.color.black));
            mSimilarBtn.setTextColor(getApplication().getResources().getColor(R.color.black));
        }
        catch(Resources.NotFoundException e ){
			e.printStackTrace();
		}
        
        // Set after addHeaderView, so ListView wraps this adapter and list positions count the
        // header as row 0.
        offerList.setAdapter(mBookOfferAdapter);
       
        // Data is requested only when a network is up; otherwise just the network error dialog is
        // shown and no request is made.
        if(Utility.isNetworkConnected(getBaseContext())){
            loadOffers();
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
           
            // The "view" event is sent only when recommendationsPref is on, which it is by default
            // when the setting was never stored.
            Boolean recommend = prefs.getBoolean("recommendationsPref", true );
            
            if(recommend)
                addEvent();
        }else{
            showNetworkErrorDialog(false);
        }
    }
    
    /**
     * Toggles a book's wish-list state from a row view: v's parent must be a RelativeLayout whose
     * child 2 is a TextView holding the ASIN and whose child 1 is the bookmark ImageView.
     */
    public void AddToWishlistHandler(View v){
        Log.d(TAG,"addtowishlist");
        RelativeLayout vwParentRow = (RelativeLayout)v.getParent();//get row
        
        TextView childAt = (TextView) (vwParentRow.getChildAt(3));
        TextView child = (TextView)vwParentRow.getChildAt(2);
        
        Log.d(TAG,child.getText().toString());
        String asin = child.getText().toString();
        
        //change icon
        ImageView bookmark = (ImageView) vwParentRow.getChildAt(1);
        
        // ExistsWishList decides the direction: an absent ASIN is added and shows bookmarkon, a
        // present one is removed and shows bookmark; the local ListsModel change comes before the
        // server call.
        if(!ListsModel.ExistsWishList(asin)){
            ListsModel.addToWishList(asin);
            addToWishList(asin);
            
            FlurryAgent.logEvent("Add to wish list");
            
            bookmark.setImageResource(R.drawable.bookmarkon);
        }else{
            //remove wishlist
            FlurryAgent.logEvent("Remove wishlist");
            
            Log.d(TAG,"remove wishlist");
            ListsModel.removeWishList(asin);
            removeWishList(asin);
            
            bookmark.setImageResource(R.drawable.bookmark);
            
         }
    }      

    /**
     * Records a "view" event for this ASIN on the server; every callback is empty, so the result
     * is neither shown nor retried.
     */
    protected void addEvent(){
        
        TelvaLorClient.getInstance().setContext(this);
        
        TelvaLorClient.getInstance().BookAddevent(book.ASIN,
                "view",
                new IRequestListener() {

                    public <T> void onComplete(String response) {
                    }

                    public <T> void onComplete(final List<T> list) {
                       
                    }

                    public void onComplete(ArrayList<Book> theBookList,
                                           int pages) {
                    }

                    public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {
                    }

                });
        
    }

    /**
     * Marks Prices selected, clears mLoadComplete and requests offers for the book's ASIN and
     * ASINType; the list callback stores the answer in mBookList and posts UPDATE_VIEWS.
     */
    private void loadOffers(){
        
        pagesOnServer = 0;
                
        mPricesBtn.setSelected(true);
        mCommentsBtn.setSelected(false);
        mSimilarBtn.setSelected(false);       
        
        mLoadComplete = false;        
        loading = true;
        
        if(!more){
            showLoadingDialog(getString(R.string.loading_books));
        }else{
            Toast toast = Toast.makeText(getBaseContext(), getString(R.string.loading_more_books), Toast.LENGTH_SHORT);
            toast.show();
        }
        
        // Shown after the branch above in either case; updateViews dismisses it once the answer
        // arrives.
        showLoadingDialog(getString(R.string.loading_offers));
        
        TelvaLorClient.getInstance().setContext(this);
        
        TelvaLorClient.getInstance().BookOffers(book.ASIN,book.ASINType,
                new IRequestListener() {

                    public <T> void onComplete(String response) {
                    }

                    public <T> void onComplete(final List<T> list) {
                        Log.d(TAG, " search Done");
                        // mBookList is assigned before the message is posted so updateViews sees
                        // the new list; mLoadComplete turns true right after, reopening the tabs.
                        mBookList = (ArrayList)list;
                        Log.d(TAG, " List size in onComplete: "+ list.size());
                        viewHandler.sendEmptyMessage(UPDATE_VIEWS);
                        mLoadComplete = true;
                    }

                    public void onComplete(ArrayList<Book> theBookList,
                                           int pages) {
                    }

                    public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {
                    }

                });

    }
    
    /**
     * Same flow as loadOffers for the Similar tab, requesting books similar to this ASIN in the
     * book's locale; every element of the answer becomes a row.
     */
    private void loadSimilar(){
        
        pagesOnServer = 0;
                
        mPricesBtn.setSelected(false);
        mCommentsBtn.setSelected(false);
        mSimilarBtn.setSelected(true);    
        
        mLoadComplete = false;        
        loading = true;
        
        showLoadingDialog(getString(R.string.loading_books));
        
        TelvaLorClient.getInstance().setContext(this);
        
        TelvaLorClient.getInstance().SimilarBooks(book.ASIN,
                book.getLocale(),
                new IRequestListener() {

                    public <T> void onComplete(String response) {
                    }

                    public <T> void onComplete(final List<T> list) {
                        Log.d(TAG, " search Done");
                        mBookList = (ArrayList)list;
                        Log.d(TAG, " List size in onComplete: "+ list.size());
                        viewHandler.sendEmptyMessage(UPDATE_VIEWS);
                        mLoadComplete = true;
                    }

                    public void onComplete(ArrayList<Book> theBookList,
                                           int pages) {
                    }

                    public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {
                    }

                });
    }
    
    /**
     * Fetches reviews and stores them in the current book instead of mBookList. The COMMENTS tab
     * reads book.Reviews.
     */
    private void loadComments(){        
        // Selects the Comments tab and clears mLoadComplete like the other loaders; only the list
        // callback below does any work.
        pagesOnServer = 0;
                
        mPricesBtn.setSelected(false);
        mCommentsBtn.setSelected(true);
        mSimilarBtn.setSelected(false);        
        
        mLoadComplete = false;        
        loading = true;
        
        showLoadingDialog(getString(R.string.loading_books));
        
        TelvaLorClient.getInstance().setContext(this);
        
        TelvaLorClient.getInstance().ReviewsBooks(book.ASIN,
                new IRequestListener() {

                    public <T> void onComplete(String response) {
                    }

                    public <T> void onComplete(final List<T> list) {
                        Log.d(TAG, " search Done");
                        // Only the first book in the response is used. Its reviews replace this
                        // book's Reviews, as do its editorialReview and reviewURL.
                        if(list.size()>0){
                            Book b = ((ArrayList<Book>)list).get(0);
                            // clear plus addAll keeps the same Reviews list object, so any holder
                            // of book.Reviews sees the new entries.
                            book.Reviews.clear();
                            book.Reviews.addAll(b.Reviews);
                            book.editorialReview = b.editorialReview;
                            book.reviewURL = b.reviewURL;
                        }
                        // Posted even when the answer is empty, so the dialog is still dismissed
                        // and the previous reviews stay on screen.
                        viewHandler.sendEmptyMessage(UPDATE_VIEWS);
                        mLoadComplete = true;
                    }

                    public void onComplete(ArrayList<Book> theBookList,
                                           int pages) {
                    }

                    public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {
                    }

                });
    }
    
    /**
     * Created as a field, so it binds to the thread that constructs the activity, the main thread;
     * messages posted from request callbacks therefore run updateViews there.
     */
    Handler viewHandler = new Handler(){
        public void handleMessage(Message msg){
            if(msg.what == UPDATE_VIEWS){
                updateViews();
            }
        }
    };
    
    /**
     * Message code shared by every sender and viewHandler; other message codes are ignored.
     */
    protected static final int UPDATE_VIEWS = 111;
  
    private View.OnClickListener sharelistener = new View.OnClickListener() {
        public void onClick(View v) {
            Share();
        }
    }; 
    
    protected void Share(){
        ShareEmail();
    }
    
    /**
     * Starts an ACTION_SEND intent of type text/plain with the book title as subject and "Check
     * this book: " plus the detail page URL as body.
     */
    private void ShareEmail(){
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String[] recipients={""};
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, book.Title);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Check this book: "+book.DetailPageURL);
        emailIntent.setType( "text/plain");
        startActivity(emailIntent);
    }
       
    private void ShareFacebook(){
       
    }
    
    /**
     * Installs the adapter for the current type, clears it, refills it and notifies the list, then
     * always dismisses the loading dialog, which is why the wish-list callbacks post UPDATE_VIEWS
     * too. PRICES and SIMILAR read mBookList, so a load must have set it first.
     */
    private void updateViews(){
        
        if(type == PRICES){
            offerList.setAdapter(mBookOfferAdapter);
            
            // Only the first book's Offers are shown, filtered by filterOffer. An empty answer
            // has no book, so nothing is added.
            if(mBookList.size()>0){
                Log.d(TAG, " offer size: "+mBookList.get(0).Offers.size());
             
                // Add only the offers matching the condition preference
                mBookOfferAdapter.clear();
            
                // Each offer of the first book passes through filterOffer, which rereads
                // conditionPref per offer; rejected offers stay in mBookList but get no row.
                for(int i = 0; i < mBookList.get(0).Offers.size(); i++){
                    BookOffer offer = mBookList.get(0).Offers.get(i);
                
                    if(filterOffer(offer)){
                        mBookOfferAdapter.add(offer);
                    }
                }
            }
            mBookOfferAdapter.notifyDataSetChanged();
        }else if(type == SIMILAR){
            offerList.setAdapter(mBookAdapter);
            
            mBookAdapter.clear();
            
            for(int i = 0; i < mBookList.size(); i++){
                Book similarBook = mBookList.get(i);
                mBookAdapter.add(similarBook);
            }
            mBookAdapter.notifyDataSetChanged();
        }else if(type == COMMENTS){
            offerList.setAdapter(mBookCommentsAdapter);
            
            mBookCommentsAdapter.clear();
            
            // COMMENTS rows come straight from book.Reviews as filled by loadComments; review i
            // appears at list position i+1 because of the header.
            for(int i = 0; i < book.Reviews.size(); i++){
                Review review = book.Reviews.get(i);
                mBookCommentsAdapter.add(review);
            }
            mBookCommentsAdapter.notifyDataSetChanged();
        }
               
        dismissLoadingDialog();        
    }
    
    /**
     * An offer is rejected only when all four tests hold, and && binds tighter than ||. "All"
     * keeps everything, "All-paper" keeps New and Used, "eBooks" keeps "Kindle version" and
     * "ebook", and any value keeps an exact Condition match. Example: "eBooks" with "Used" makes
     * every clause true, so match is false; "All-paper" with "New" makes the second clause false,
     * so it is kept.
     */
    private boolean filterOffer(BookOffer o){
        boolean match = true;
        
        String condition = "";
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        condition = prefs.getString("conditionPref", "All");
        
        if(!condition.equals("All")
                && (!condition.equals("All-paper") || !o.Condition.equals("New") && !o.Condition.equals("Used"))
                && !condition.equals(o.Condition)
                && (!condition.equals("eBooks") || !o.Condition.equals("Kindle version") && !o.Condition.equals("ebook"))){
            Log.d(TAG, "filter offer");
            match = false;
        }
        return match;
    }
    
    /**
     * Applies the same condition rule as filterOffer, but removes rejected entries from the first
     * book's Offers list in place instead of skipping them.
     */
    private void filterOffers(){
        
              
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
       
        if(mBookList.size()>0){
            String condition = prefs.getString("conditionPref", "All");
            for(int i = 0; i < mBookList.get(0).Offers.size(); i++){
                BookOffer offer = mBookList.get(0).Offers.get(i);
                
                if(!condition.equals("All")
                        && (!condition.equals("All-paper") || !offer.Condition.equals("New") && !offer.Condition.equals("Used"))
                        && !condition.equals(offer.Condition)
                        && (!condition.equals("eBooks") || !offer.Condition.equals("Kindle version") && !offer.Condition.equals("ebook"))){
                    Log.d(TAG, "filtering offer "+mBookList.get(0).Offers.get(i).Condition);
                    mBookList.get(0).Offers.remove(i);
                    mBookList.get(0).Offers.remove(offer);    
                }
            }
        }
    }
    
    /**
     * Inflates the header, sets the bookmark icon from ListsModel, wires header controls to
     * btnListener and rows to the click handler, fills the text views and starts the cover load;
     * book and offerList must already exist.
     */
    private void setUpViews(){
        mHeaderView = (LinearLayout)getLayoutInflater().inflate(R.layout.bookdetails_headerview, null);

        mWishListButtonOverlay = (ImageView) mHeaderView.findViewById(R.id.bookdetail_bookmark);
        if(ListsModel.ExistsWishList(book.ASIN)){
            mWishListButtonOverlay.setImageResource(R.drawable.bookmarkon);
            
        }else{
            mWishListButtonOverlay.setImageResource(R.drawable.bookmark);
        }
        mWishListButtonOverlay.setOnClickListener(btnListener);
        
        mBookShelfButton = (Button) mHeaderView.findViewById(R.id.addtolist);
        mBookShelfButton.setOnClickListener(btnListener);
        
        // Position 0 opens the book's detail page. For PRICES and SIMILAR, the adapter that
        // ListView wraps around a header maps the position to the right item, while COMMENTS
        // subtracts 1 itself; example: the first review row is position 1, giving Reviews.get(0).
        offerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0,  View arg1, int arg2,  long arg3) {
                    
                    if(arg2==0){ //header row: book detail page
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(book.DetailPageURL));
                        startActivity(i);
                    }else if(arg2>0){
                        if(type == PRICES){
                            BookOffer offer = (BookOffer) offerList.getAdapter().getItem(arg2);
                            Log.d(TAG,offer.url);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(offer.url));
                            startActivity(i);
                        }else if(type == SIMILAR){
                            // This local book shadows the field only in this branch; the tapped
                            // similar book is parcelled into a new BookDetailsActivity, so details
                            // can be followed from book to book.
                            Book book = (Book) offerList.getAdapter().getItem(arg2);
                            
                            Intent intent = new Intent(BookDetailsActivity.this, BookDetailsActivity.class);
                            Bundle b = new Bundle();
                            b.putParcelable("book", book);
                            intent.putExtras(b);
                            startActivity(intent);
                            
                        }else if(type == COMMENTS){
                            // Here book is the field again: a non-empty reviewURL opens that page,
                            // and when reviews exist the tapped review's own url is opened through
                            // a separate ACTION_VIEW.
                            if(!book.reviewURL.equals("")){
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(book.reviewURL));
                                startActivity(i);
                            }
                            if(book.Reviews.size()>0){                               
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(book.Reviews.get(arg2-1).url));
                                startActivity(i);
                            }
                        }
                    }
            }
        });
        
                
        mBookTitle = (TextView) mHeaderView.findViewById(R.id.title);
        mBookTitle.setText(book.Title);

        
        mAuthor = (TextView) mHeaderView.findViewById(R.id.author);
        mAuthor.setText("by "+book.Author);
        
        mFormat = (TextView) mHeaderView.findViewById(R.id.format);
        // An empty ASINType is shown as "ASIN". Example: ASINType "ISBN", ASIN "123" and Binding
        // "Paperback" give "ISBN:123 (Paperback)"; with an empty ASINType the result is "ASIN:123
        // (Paperback)".
        mFormat.setText((book.ASINType.equals("")?"ASIN":book.ASINType)+":"+ book.ASIN+" ("+book.Binding+")");
        
        image = (ImageView) mHeaderView.findViewById(R.id.book_image);
            
        // Tapping the cover toggles the wish list the same way the bookmark does, through
        // btnListener.
        image.setOnClickListener(btnListener);
        // Apply large image to top of header view
        // (Lazy load it, too)
        Bitmap cachedImage = null;
       
        try {
            // A non-null return is set straight away below; the listener sets whatever bitmap the
            // loader delivers later.
            cachedImage = imageLoader.loadImage( book.LargeImageURL,
                  new ImageThreadLoader.ImageLoadedListener() {
                      public void imageLoaded(Bitmap imageBitmap) {
                          image.setImageBitmap(imageBitmap);
                                }
                            }
                         );
        } catch (MalformedURLException e) {
            // A malformed URL leaves the image view as inflated and writes only a log entry.
            Log.e(TAG, "Bad remote image URL: " + book.SmallImageURL, e);
        }
        if (cachedImage != null) {
            image.setImageBitmap(cachedImage);
        } 
       
        // Added last, after its views are filled, and before onCreate sets the adapter.
        offerList.addHeaderView(mHeaderView);     
    }
    
    /**
     * Handles the header controls by id. The bookmark and the cover both toggle the wish list:
     * ListsModel first, then the server call, then the icon. addtolist opens BBLists with action
     * "addtolist" and this ASIN.
     */
    private View.OnClickListener btnListener = new View.OnClickListener() {
        public void onClick(View v) {
            
            Log.d(TAG, "button clicked");
            switch (v.getId()) {
                case R.id.bookdetail_bookmark:
                    
                    if(!ListsModel.ExistsWishList(book.ASIN)){
                        ListsModel.addToWishList(book.ASIN);
                        addToWishList();
                        
                        FlurryAgent.logEvent("Add to wish list");
                        
                        // v is the bookmark view itself here, so it is cast directly; the cover
                        // branch must look the bookmark up in mHeaderView instead.
                        ImageView bookmark = (ImageView) v;
                        bookmark.setImageResource(R.drawable.bookmarkon);
                    }else{
                        //remove wishlist
                        FlurryAgent.logEvent("Remove wishlist");
                        
                        Log.d(TAG,"remove wishlist");
                        ListsModel.removeWishList(book.ASIN);
                        removeWishList();
                        
                        ImageView bookmark = (ImageView) v;
                        bookmark.setImageResource(R.drawable.bookmark);
                     }
                    break;
                case R.id.addtolist:
                    FlurryAgent.logEvent("Launch my lists");
                    Intent intent = new Intent(getBaseContext(), BBLists.class);
                    intent.putExtra("action", "addtolist");
                    intent.putExtra("ASIN", book.ASIN);
                    startActivity(intent);
                    break;
                case R.id.book_image:
                   
                    //change image bookmark
                    
                    if(!ListsModel.ExistsWishList(book.ASIN)){
                        
                        ListsModel.addToWishList(book.ASIN);
                        addToWishList();
                        
                        FlurryAgent.logEvent("Add to wish list");
                        
                        ImageView bookmarkoverlay = (ImageView) mHeaderView.findViewById(R.id.bookdetail_bookmark);
                        bookmarkoverlay.setImageResource(R.drawable.bookmarkon);
                    }else{
                        //remove wishlist
                        FlurryAgent.logEvent("Remove wishlist");
                        Log.d(TAG,"remove wishlist");
                        ListsModel.removeWishList(book.ASIN);
                        removeWishList();
                        
                        ImageView bookmarkoverlay = (ImageView) mHeaderView.findViewById(R.id.bookdetail_bookmark);
                        bookmarkoverlay.setImageResource(R.drawable.bookmark);
                     }
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Shows a progress dialog, reads the user id stored as "bbuid" in BBPrefsFile and asks the
     * server to add this ASIN; both reply callbacks post UPDATE_VIEWS, whose updateViews dismisses
     * the dialog and redraws the current tab.
     */
    private void addToWishList(){
               
        showLoadingDialog("Adding to wish list");
        
        SharedPreferences sp = this.getSharedPreferences("BBPrefsFile",0);
        final String uuid = sp.getString("bbuid", "");
            
        TelvaLorClient.getInstance().setContext(BookDetailsActivity.this);
        
        TelvaLorClient.getInstance().addToWishList(book.ASIN,
                uuid,
                new IRequestListener() {

                    public <T> void onComplete(String response) {
                        Log.d(TAG, " book aded Done");
                        viewHandler.sendEmptyMessage(UPDATE_VIEWS);
                    }

                    public <T> void onComplete(final List<T> list) {
                      
                        Log.d(TAG, " book aded Done");
                        viewHandler.sendEmptyMessage(UPDATE_VIEWS);
                    }

                    public void onComplete(ArrayList<Book> theBookList,
                                           int pages) {
                    }

                    public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {
                    }

                });
    }
    
    /**
     * Same pattern for the shelf, but only the String reply posts UPDATE_VIEWS, so only that path
     * leads to the dialog being dismissed.
     */
    private void addToShelf(){
        
        showLoadingDialog("Adding to Shelf");
        
        SharedPreferences sp = this.getSharedPreferences("BBPrefsFile",0);
        final String uuid = sp.getString("bbuid", "");
            
        TelvaLorClient.getInstance().setContext(BookDetailsActivity.this);
        
        TelvaLorClient.getInstance().addToShelf(book.ASIN,
                uuid,
                new IRequestListener() {

                    public <T> void onComplete(String response) {
                        Log.d(TAG, " book aded Done");
                        viewHandler.sendEmptyMessage(UPDATE_VIEWS);
                    }

                    public <T> void onComplete(final List<T> list) {
                      
                        Log.d(TAG, " book aded Done");
                    }

                    public void onComplete(ArrayList<Book> theBookList,
                                           int pages) {
                    }

                    public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {
                    }

                });
    
    }
    
    /**
     * Mirror of addToWishList using the client's removeWishList; both reply callbacks post
     * UPDATE_VIEWS to dismiss the dialog.
     */
    private void removeWishList(){
        
        showLoadingDialog("removing from wish list");
        
        SharedPreferences sp = this.getSharedPreferences("BBPrefsFile",0);
        final String uuid = sp.getString("bbuid", "");
            
        TelvaLorClient.getInstance().setContext(BookDetailsActivity.this);
        
        TelvaLorClient.getInstance().removeWishList(book.ASIN,
                uuid,
                new IRequestListener() {

                    public <T> void onComplete(String response) {
                        Log.d(TAG, " book aded Done");
                        viewHandler.sendEmptyMessage(UPDATE_VIEWS);
                    }

                    public <T> void onComplete(final List<T> list) {
                      
                        Log.d(TAG, " book aded Done");
                        viewHandler.sendEmptyMessage(UPDATE_VIEWS);
                    }

                    public void onComplete(ArrayList<Book> theBookList,
                                           int pages) {
                    }

                    public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {
                    }

                });
    
    }
    
    /**
     * Removes this ASIN through the client's removeBookList; as with addToShelf, only the String
     * reply posts UPDATE_VIEWS.
     */
    private void removeShelf(){
        
        showLoadingDialog("Removing from Shelf");
        
        SharedPreferences sp = this.getSharedPreferences("BBPrefsFile",0);
        final String uuid = sp.getString("bbuid", "");
            
        TelvaLorClient.getInstance().setContext(BookDetailsActivity.this);
        
        TelvaLorClient.getInstance().removeBookList(book.ASIN,
                uuid,
                new IRequestListener() {

                    public <T> void onComplete(String response) {
                        Log.d(TAG, " book aded Done");
                        viewHandler.sendEmptyMessage(UPDATE_VIEWS);
                    }

                    public <T> void onComplete(final List<T> list) {
                      
                        Log.d(TAG, " book aded Done");
                    }

                    public void onComplete(ArrayList<Book> theBookList,
                                           int pages) {
                    }

                    public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {
                    }

                });
    
    }
    
    
    /**
     * Checks the network first, then ignores the tap unless the last load finished. mLoadComplete
     * is cleared at once so further taps wait for the next answer, and type is set before the
     * loader so updateViews picks the matching adapter. The tapped tab's label turns white, the
     * others black, and tapping the current tab reloads it.
     */
    private View.OnClickListener btnBottomListener = new View.OnClickListener() {
        public void onClick(View v) {
            
            if(!Utility.isNetworkConnected(getBaseContext())){
                showNetworkErrorDialog(false);
            }else{
                if(mLoadComplete){
                    mLoadComplete = false;
                    
                    switch (v.getId()) {
                        case R.id.btn_prices:
                            type = PRICES;
                            try{
                                mPricesBtn.setTextColor(getApplication().getResources().getColor(R.color.white));
                                mCommentsBtn.setTextColor(getApplication().getResources().getColor(R.color.black));
                                mSimilarBtn.setTextColor(getApplication().getResources().getColor(R.color.black));
                            }
                            catch(Resources.NotFoundException e ){
                    			e.printStackTrace();
                    		}
                            loadOffers();
                            
                            break;
                        case R.id.btn_comments:
                            type = COMMENTS;
                            try{
                                mPricesBtn.setTextColor(getApplication().getResources().getColor(R.color.black));
                                mCommentsBtn.setTextColor(getApplication().getResources().getColor(R.color.white));
                                mSimilarBtn.setTextColor(getApplication().getResources().getColor(R.color.black));
                            }
                            catch(Resources.NotFoundException e ){
                    			e.printStackTrace();
                    		}
                            loadComments();
                            break;
                        case R.id.btn_similar:
                            type = SIMILAR;
                            try{
                                mPricesBtn.setTextColor(getApplication().getResources().getColor(R.color.black));
                                mCommentsBtn.setTextColor(getApplication().getResources().getColor(R.color.black));
                                mSimilarBtn.setTextColor(getApplication().getResources().getColor(R.color.white));
                            }
                            catch(Resources.NotFoundException e ){
                    			e.printStackTrace();
                    		}
                            loadSimilar();
                            break;
                    }
                }
            }
        }
    }; 
}
