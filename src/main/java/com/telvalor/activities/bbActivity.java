/*
 * Base activity for the app's screens. It builds the shared frame, keeps a per-install user ID in
 * the "BBPrefsFile" preferences, and provides dialogs, header, body and footer helpers, and
 * launchers for the best-seller and list browsers. On create it may start push registration. It
 * then fixes or creates the stored ID, counts app opens and may show a welcome dialog. Wish-list
 * and list edits go through the TelvaLorClient singleton, using that stored ID, and show toasts
 * before and after. Subclasses must call setContentView through onCreate before any set* helper,
 * because those helpers look up views inside baselayout.
 */
package com.telvalor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvalor.TelvaLorClient;
import com.telvalor.R;
import com.telvalor.RegistrationIntentService;
import com.telvalor.URIConstants;
import com.telvalor.model.BestSellerCategory;
import com.telvalor.model.Book;
import com.telvalor.model.Countries;
import com.telvalor.model.ListsModel;
import com.telvalor.model.Stores;
import com.telvalor.utils.IRequestListener;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.parse.ParseFacebookUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class bbActivity extends Activity {

    protected static final String TAG = null;
    private ProgressDialog mLoadingDialog;
    AlertDialog mNetworkErrorDialog;
    /**
     * Name of the private preference file that holds "bbuid", "openCount", "importDone" and
     * "facebookemail"; every method here opens it under this name with mode 0.
     */
    public static final String PREFS_NAME = "BBPrefsFile";

    String FILENAME = "AndroidSSO_data";
    SharedPreferences mPrefs;
    protected Button buttonLoginLogout;
    protected TextView textInstructionsOrLink;
    private static final String PREFERENCE_ACCESS_TOKEN = "facebookAccessToken";
    private static final String PERMISSION_FRIENDS_HOMETOWN = "friends_hometown";

    private static final String PREFERENCE_EXPIRATION_DATE = "facebookAccessTokenExpires";
    /**
     * Returns true only when Play services reports SUCCESS. For any other result it returns false,
     * and if the error is user-resolvable it first shows the platform's fix-up dialog with request
     * code 0.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this,
                        result,  0).show();
            }
            return false;
        }
        return true;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Push registration is started only when Play services is usable, so devices without it
        // skip RegistrationIntentService entirely.
        if (checkPlayServices()) {
            Log.i("udazzT","check servicies");
            // Start IntentService to register this application.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // The no-title feature must be requested before setContentView; Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.baselayout);

        // Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // All ID and counter edits below go into this one editor and are written together by the
        // commit at the end of the method.
        SharedPreferences.Editor editor = settings.edit();

        String androidid = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // On the first run, the device's ANDROID_ID becomes "bbuid", unless it is empty or equals
        // the hard-coded value checked here. In either of those cases a random UUID is used
        // instead. The open counter starts at 1 and the welcome dialog is shown.
        if (!settings.contains("bbuid")) {
            String uuid = androidid;
            if (androidid.equals("") || androidid.equals("9774d56d682e549c")) {
                uuid = UUID.randomUUID().toString();
            }
            Log.d("BBActivity", "new uuid:" + uuid);
            editor.putString("bbuid", uuid);
            editor.putInt("openCount", 1);
            Welcome();
        } else {
            String uuid = settings.getString("bbuid", "");
            // A stored ID equal to that same hard-coded value is replaced with a fresh random
            // UUID, and the welcome dialog is shown again as if this were a first run.
            if (uuid.equals("9774d56d682e549c")) {
                uuid = UUID.randomUUID().toString();
                editor.putString("bbuid", uuid);
                Welcome();
            }
            Log.d("BBActivity", "use existing uuid:" + uuid);
            // Increments the open counter, treating a missing key as 0. For example, a stored 4
            // becomes 5, and a missing key becomes 1.
            if (!settings.contains("openCount")) {
                editor.putInt("openCount", 1);
            } else {
                editor.putInt("openCount", settings.getInt("openCount", 1) + 1);
            }
        }
        // commit writes synchronously. Without it the new ID and the counter change made in either
        // branch would not be saved.
        editor.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session only starts when the server address contains "deploy". As written it does,
        // so the else branch is never taken.
        if (URIConstants.BASEURI.contains("deploy")) {
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
            FlurryAgent.setUseHttps(true);
        } else {
            Log.d("Flurry", "not using flurry, staging");
        }

    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to Parse's Facebook helper, so login flows that return to
        // this activity can finish.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes into the header_text view of baselayout, so it only works after onCreate has set that
     * layout.
     */
    void setHeader(String header_type) {
        TextView headerText = (TextView) findViewById(R.id.header_text);
        headerText.setText(header_type);
    }

    /**
     * Builds a new dialog on each call and keeps only the latest one in mNetworkErrorDialog.
     */
    void showNetworkErrorDialog(boolean exit) {
        mNetworkErrorDialog = null;
        mNetworkErrorDialog = createNetworkErrorDialog(exit);
        mNetworkErrorDialog.show();
    }

    void showAlert(String title, String message) {
        AlertDialog mAboutDialog = new AlertDialog.Builder(this).create();
        mAboutDialog.setIcon(R.drawable.bookbargainnb48);
        mAboutDialog.setTitle(title);
        mAboutDialog.setMessage(message);
        // OK and cancel both only close the dialog; no other action follows.
        mAboutDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mAboutDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        mAboutDialog.show();
    }

    /**
     * Offers three choices. The positive button opens the best-seller picker, the neutral one
     * opens the community list picker, and the negative one just closes the dialog.
     */
    void showAlertDiscover(String title, String message) {
        AlertDialog diaBox = new AlertDialog.Builder(this)
                .setIcon(R.drawable.bookbargainnb48)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.browsebestsellers), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        launchBestsellers();

                    }
                })
                .setNeutralButton(getString(R.string.browsecommunity), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        launchListmania();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();
        diaBox.show();
    }

    /**
     * Formats the welcome text with the device locale's display country name and a currency
     * symbol. The symbol comes from mapping the locale's country code to a currency with
     * Countries.CurrencyByCountry, then to a symbol with Stores.CurrencySymbol.
     */
    void Welcome() {
        String countryName = getBaseContext().getResources().getConfiguration().locale.getDisplayCountry();
        String country = getBaseContext().getResources().getConfiguration().locale.getCountry();

        AlertDialog diaBox = new AlertDialog.Builder(this)
                .setIcon(R.drawable.bookbargainnb48)
                .setTitle(getString(R.string.welcomebookbargain))
                .setMessage(getString(R.string.welcomebookbargainmessage, countryName, Stores.CurrencySymbol(Countries.CurrencyByCountry(country))))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setNeutralButton(getString(R.string.gotosettings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The settings button opens the preferences activity, where country and
                        // currency defaults are filled from the same locale.
                        Intent settingsActivity = new Intent(getBaseContext(), preferences.class);
                        startActivity(settingsActivity);

                    }
                })
                .create();
        diaBox.show();
    }

    /**
     * When exit is true, both the OK button and cancelling the dialog finish the activity, so the
     * user cannot stay on a screen that needs the network.
     */
    private AlertDialog createNetworkErrorDialog(final boolean exit) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(R.drawable.bookbargainnb48);
        alertDialog.setTitle(R.string.network_error);
        alertDialog.setMessage(getString(R.string.network_disconnected));
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (exit) finish();
            }
        });
        alertDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (exit) finish();
            }
        });
        return alertDialog;
    }


    /**
     * Adds the view to the body FrameLayout without removing what is there, so repeated calls
     * stack children.
     */
    void setBody(View childView) {
        FrameLayout mBodyVeiw = (FrameLayout) findViewById(R.id.body);
        mBodyVeiw.addView(childView);
    }

    /**
     * Inflating with the FrameLayout as root attaches the new content to it, so it adds to the
     * body just as the View overload does.
     */
    void setBody(int layoutId) {
        FrameLayout mBodyVeiw = (FrameLayout) findViewById(R.id.body);
        getLayoutInflater().inflate(layoutId, mBodyVeiw);
    }

    /**
     * The footer container is made visible before inflating into it. Screens that never call this
     * keep whatever visibility baselayout gives it.
     */
    void setFooter(int footerLayoutId) {
        FrameLayout mFooterVeiw = (FrameLayout) findViewById(R.id.bar_footer);
        mFooterVeiw.setVisibility(View.VISIBLE);
        getLayoutInflater().inflate(footerLayoutId, mFooterVeiw);
    }

    void setRefreshBtn() {
        FrameLayout mBodyVeiw = (FrameLayout) findViewById(R.id.right_corner_btn);
        getLayoutInflater().inflate(R.layout.refreshbtn_layout, mBodyVeiw);
    }

    /**
     * Inflates the header button layout into the right-corner container, then looks up
     * btn_header_r inside that container to set its label. setRefreshBtn inflates into the same
     * container.
     */
    void setTopRightButton(String string) {
        int layoutId = R.layout.rightheaderbtn_layout;
        FrameLayout mBodyVeiw = (FrameLayout) findViewById(R.id.right_corner_btn);
        getLayoutInflater().inflate(layoutId, mBodyVeiw);
        Button btn = (Button) mBodyVeiw.findViewById(R.id.btn_header_r);
        btn.setText(string);
    }

    /**
     * Same as setTopRightButton, but uses the left-corner container and btn_header_l.
     */
    void setTopLeftButton(String string) {
        int layoutId = R.layout.leftheaderbtn_layout;
        FrameLayout mBodyVeiw = (FrameLayout) findViewById(R.id.left_corner_btn);
        getLayoutInflater().inflate(layoutId, mBodyVeiw);
        Button btn = (Button) mBodyVeiw.findViewById(R.id.btn_header_l);
        btn.setText(string);

    }


    /**
     * One ProgressDialog is created lazily and reused. It is dismissed before its message changes,
     * and any exception thrown by show is printed rather than passed to the caller.
     */
    void showLoadingDialog(String message) {
        if (mLoadingDialog == null) mLoadingDialog = createLoadingDailog();
        mLoadingDialog.dismiss();
        mLoadingDialog.setMessage(message);
        try {
            mLoadingDialog.show();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing if the loading dialog was never created; exceptions from dismiss are printed
     * and swallowed.
     */
    void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            try {
                mLoadingDialog.dismiss();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    protected ProgressDialog createLoadingDailog() {
        ProgressDialog mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setMessage(getString(R.string.loading));
        mLoadingDialog.setIcon(R.drawable.bookbargainnb64);
        mLoadingDialog.setTitle(R.string.app_name);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelling the spinner, for example with the back key, runs onBackPressed, so the
        // screen's own back behaviour applies while loading.
        mLoadingDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onBackPressed();
            }
        });
        return mLoadingDialog;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // We need an Editor object to make preference changes.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        // Commit the edits!
        editor.commit();

        // Ends the analytics session that onStart opens.
        FlurryAgent.onEndSession(this);
    }

    /**
     * Sends the user update through the shared client after setting its context to this activity;
     * the listener ignores every kind of result.
     */
    protected void updateUser() {
        TelvaLorClient.getInstance().setContext(this);
        TelvaLorClient.getInstance().UpdateUser(new IRequestListener() {
            @Override
            public <T> void onComplete(String objectupdated) {
            }

            @Override
            public <T> void onComplete(List<T> theBookList) {
            }

            @Override
            public void onComplete(ArrayList<Book> theBookList, int pages) {
            }

            @Override
            public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {

            }
        });
    }

    protected void launchBestsellers() {
        FlurryAgent.logEvent("Launch best sellers");
        final Intent intent = new Intent(this, BestSellersActivity.class);
        // The picker shows R.array.select_bestsellers_items. The clicked index selects matching
        // entries from the node and locale arrays, so all three arrays must have the same order
        // and length. For example, which = 2 sends nodes[2], locales[2] and items[2] as "node",
        // "locale" and "title".
        AlertDialog bookmenu =
                new AlertDialog.Builder(this)
                        .setTitle(R.string.select_bestsellers)
                        .setItems(R.array.select_bestsellers_items, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /* User clicked so do some stuff */
                                String[] items = getResources().getStringArray(R.array.select_bestsellers_items);
                                String[] nodes = getResources().getStringArray(R.array.select_bestsellers_node);
                                String[] locales = getResources().getStringArray(R.array.select_bestsellers_locale);
                                Log.d("BBLauncher", "selected " + items[which]);
                                intent.putExtra("node", nodes[which]);
                                intent.putExtra("locale", locales[which]);
                                intent.putExtra("title", items[which]);
                                FlurryAgent.logEvent("Launch best sellers " + nodes[which] + " " + locales[which]);
                                startActivity(intent);
                            }
                        })
                        .create();
        bookmenu.show();

    }

    protected void launchListmania() {
        FlurryAgent.logEvent("Launch listmania");
        FlurryAgent.logEvent("Launch best sellers free");
        // Works like launchBestsellers, but with two parallel arrays. The displayed term becomes
        // the "title" extra, and the value at the same index becomes the "search" extra for
        // ListmaniaSearchActivity.
        final Intent intent = new Intent(this, ListmaniaSearchActivity.class);
        AlertDialog bookmenu =
                new AlertDialog.Builder(this)
                        .setTitle(R.string.select_list)
                        .setItems(R.array.select_lists_searchterm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /* User clicked so do some stuff */
                                String[] search = getResources().getStringArray(R.array.select_lists_searchterm);
                                String[] searchvalues = getResources().getStringArray(R.array.select_lists_searchterm_values);
                                Log.d("BBLauncher", "selected " + search[which]);
                                intent.putExtra("search", searchvalues[which]);
                                intent.putExtra("title", search[which]);
                                FlurryAgent.logEvent("Launch list " + search[which]);
                                startActivity(intent);
                            }
                        })
                        .create();
        bookmenu.show();

    }

    protected void recommend() {

        // Builds a share intent with the app's subject and body strings, so any app that accepts
        // text/plain can handle it. The recipient list holds one empty address.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        // The intent does not have a URI, so declare the "text/plain" MIME type
        String[] recipients = {""};
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.checkbookbargain));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.checkbookbargainmessage));
        emailIntent.setType("text/plain");
        startActivity(emailIntent);
    }

    /**
     * Asks for an email address, pre-filled from notificationemailPref in the default preferences.
     * If that is empty, the stored Facebook email from PREFS_NAME is used instead.
     */
    protected void importWishlist() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final Intent intent = new Intent(this, BBAmazonWishLists.class);
        alert.setTitle("Import wish list from Amazon.com");
        alert.setMessage("Now you can import your amazon.com public wishlist into TelvaLor, so we can start looking for bargains for you.\n\nJust enter your email address.");
// Set an EditText view to get user input
        final EditText input = new EditText(this);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        String facebookemail = settings.getString("facebookemail", "");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String email = prefs.getString("notificationemailPref", "");

        if (email.equals("") && !facebookemail.equals("")) {
            email = facebookemail;
        }
        if (email != "") input.setText(email);

        // Commit the edits!
        editor.commit();

        alert.setView(input);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                // "importDone" is set to YES whether or not an address was typed. The Cancel
                // button does the same, so the prompt is marked done on either choice.
                editor.putString("importDone", "YES");
                // The import activity starts only for a non-empty address. That address is saved
                // as the notification email only when no such preference exists yet, so an
                // existing choice is never overwritten.
                if (!value.equals("")) {
                    FlurryAgent.logEvent("Launch import lists");
                    intent.putExtra("action", "amazonwishlists");
                    intent.putExtra("email", value);
                    if (!prefs.contains("notificationemailPref") && !value.equals(""))
                        prefs.edit().putString("notificationemailPref", value).commit();
                    startActivity(intent);
                }

                editor.commit();

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();

                editor.putString("importDone", "YES");
                editor.commit();
            }
        });

        alert.show();

    }


    protected void facebookLogin(SharedPreferences settings) {
    }


    /**
     * Shows a "removing" toast at once, then asks the server to remove the ASIN for the user ID
     * stored as "bbuid". The ID is an empty string if no ID was ever saved. The "removed" toast
     * appears only from the String completion callback.
     */
    protected void removeWishList(final String asin) {
        CharSequence text = getString(R.string.removingwishlist);
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(bbActivity.this, text, duration);
        toast.show();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        String androidid = settings.getString("bbuid", "");

        TelvaLorClient.getInstance().setContext(this);
        TelvaLorClient.getInstance().removeWishList(asin, androidid, new IRequestListener() {
            @Override
            public <T> void onComplete(String requestId) {
                Log.d(TAG, " book removed Done");
                CharSequence text = getString(R.string.removedwishlist);
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(bbActivity.this, text, duration);
                toast.show();
            }

            @Override
            public <T> void onComplete(List<T> theBookList) {
                Log.d(TAG, " book removed Done");
            }

            @Override
            public void onComplete(ArrayList<Book> theBookList, int pages) {
            }


            @Override
            public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {

            }
        });
    }

    /**
     * Same flow as removeWishList, but calls removeBookList and uses the list-removal toast texts.
     */
    protected void removeBookList(final String asin) {
        CharSequence text = getString(R.string.removinglist);
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(bbActivity.this, text, duration);
        toast.show();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        String androidid = settings.getString("bbuid", "");

        TelvaLorClient.getInstance().setContext(this);
        TelvaLorClient.getInstance().removeBookList(asin, androidid, new IRequestListener() {
            @Override
            public <T> void onComplete(String requestId) {
                Log.d(TAG, " book removed Done");
                CharSequence text = getString(R.string.removedlist);
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(bbActivity.this, text, duration);
                toast.show();
            }

            @Override
            public <T> void onComplete(List<T> theBookList) {
                Log.d(TAG, " book removed Done");
            }

            @Override
            public void onComplete(ArrayList<Book> theBookList, int pages) {
            }


            @Override
            public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {

            }
        });
    }

    protected void removeFromList(final String asin, String list_id) {
        CharSequence text = getString(R.string.removinglist);
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(bbActivity.this, text, duration);
        toast.show();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        String androidid = settings.getString("bbuid", "");

        TelvaLorClient.getInstance().setContext(this);
        // Unlike the other calls, this one passes list_id first and the ASIN second, and sends no
        // stored user ID.
        TelvaLorClient.getInstance().RemoveFromList(list_id, asin, new IRequestListener() {
            @Override
            public <T> void onComplete(String requestId) {
                Log.d(TAG, " book removed Done");
                CharSequence text = getString(R.string.removedlist);
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(bbActivity.this, text, duration);
                toast.show();
            }

            @Override
            public <T> void onComplete(List<T> theBookList) {
                Log.d(TAG, " book removed Done");
            }

            @Override
            public void onComplete(ArrayList<Book> theBookList, int pages) {
            }


            @Override
            public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {

            }
        });
    }

    /**
     * Same flow as removeWishList, but adds the ASIN and shows the adding and added toast texts.
     */
    protected void addToWishList(final String asin) {
        CharSequence text = getString(R.string.addingwishlist);
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(bbActivity.this, text, duration);
        toast.show();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        String androidid = settings.getString("bbuid", "");

        TelvaLorClient.getInstance().setContext(this);
        TelvaLorClient.getInstance().addToWishList(asin, androidid, new IRequestListener() {
            @Override
            public <T> void onComplete(String requestId) {
                Log.d(TAG, " book added Done");
                CharSequence text = getString(R.string.addedwishlist);
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(bbActivity.this, text, duration);
                toast.show();
            }

            @Override
            public <T> void onComplete(List<T> theBookList) {
                Log.d(TAG, " book aded Done");
            }

            @Override
            public void onComplete(ArrayList<Book> theBookList, int pages) {
            }


            @Override
            public void onCompleteBestSellers(ArrayList<BestSellerCategory> theBookList) {

            }
        });
    }

    /**
     * Toggles the wish-list state of the row containing the clicked view. It relies on the row
     * being a RelativeLayout whose child 1 is the bookmark ImageView, child 2 the ASIN TextView
     * and child 3 the product ID. A different row layout would cast the wrong children.
     */
    public void AddToWishlistHandler(View v) {
        Log.d(TAG, "addtowishlist");
        RelativeLayout vwParentRow = (RelativeLayout) v.getParent();
        TextView product_id = (TextView) vwParentRow.getChildAt(3);
        TextView asin = (TextView) vwParentRow.getChildAt(2);
        Log.d(TAG, asin.getText().toString());
        String theASIN = asin.getText().toString();
        ImageView bookmarkBtn = (ImageView) vwParentRow.getChildAt(1);

        // The local ListsModel and the bookmark icon change right away, before the server answers,
        // so the UI reflects the toggle even if the request later fails.
        if (!ListsModel.ExistsWishList(theASIN)) {
            ListsModel.addToWishList(theASIN);
            addToWishList(theASIN);
            FlurryAgent.logEvent("Add to wish list");
            bookmarkBtn.setImageResource(R.drawable.bookmarkon);

        } else {
            FlurryAgent.logEvent("Remove wishlist");
            Log.d(TAG, "remove wishlist");
            ListsModel.removeWishList(theASIN);
            removeWishList(theASIN);
            bookmarkBtn.setImageResource(R.drawable.bookmark);
        }
    }


    /**
     * Joins the books' ASINs with commas and no spaces. For example, books A1, B2 and C3 give
     * "A1,B2,C3", and an empty list gives "".
     */
    protected String getASINsList(ArrayList<Book> theBookList) {
        boolean firstone = true;
        String result = "";
        for (Book abook : theBookList) {
            if (firstone) {
                result = abook.ASIN;
                firstone = false;
            } else result += "," + abook.ASIN;
        }

        return result;
    }

}
