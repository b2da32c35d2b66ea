/*
 * Serves as the app's home dashboard: it builds the header scan and search buttons and the
 * dashboard body, routes every dashboard button through one click listener, and shows
 * recommendation and notification counts as badges. On start it reads an open counter from the
 * shared preferences file "BBPrefsFile" to decide whether to push the login screen or offer a
 * wishlist import. Login and barcode scans return through onActivityResult. A successful login
 * reads the user's Facebook or Twitter identity into the same preferences and then registers the
 * phone; a scan result opens a book search. Most buttons check the network first, and launches are
 * logged as Flurry events.
 */
package com.telvalor.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvalor.TelvaLorClient;
import com.telvalor.R;
import com.telvalor.model.BestSellerCategory;
import com.telvalor.model.Book;
import com.telvalor.utils.IRequestListener;
import com.telvalor.utils.Utility;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.flurry.android.FlurryAgent;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginBuilder;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class BBLauncher extends bbActivity {
	private static final String TAG = "BBLauncher";
	/**
	 * Created lazily the first time a nonzero count arrives, then reused so later counts replace
	 * the text on the same badge.
	 */
	private BadgeView badgenotification = null;
	private BadgeView badgerecommendation = null;
	private TextView footertext;
	private Timer myTimer;
	/**
	 * Assigned in onCreate; launchFeedback reads this field, so it relies on onCreate having run.
	 */
	SharedPreferences settings = null;
	/**
	 * Request code passed to startActivityForResult in doLogin and matched in onActivityResult to
	 * tell a login result apart from a scan result.
	 */
	private static final int LOGIN_REQUEST = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    Log.d("MyApp", getString(R.string.app_name));

	    getRecommendations();
	    getNotifications();
	
		// Must run before setListeners, because it inflates the header buttons and sets the
		// dashboard body whose views setListeners looks up.
		setupSearchButton();
	 	setListeners();
	 	updateUser();
	 	// Runs after setListeners so the deals listener it clears is not reattached; in the
	 	// reverse order non-US users would still get a working deals button.
	 	HideNonUSIcons();
	 	openNotifications();
	 	FlurryAgent.logEvent("Launcher");

		//see if we need to make user login or import the wishlist
   		settings = getSharedPreferences("BBPrefsFile", 0);
   		// Defaults to 1 and is only read here. For example, n=2 pushes login if not logged in; n=5
   		// offers the import if "importDone" is absent; n=10 is even, so only the login branch
   		// runs, and the import is offered only at odd multiples of 5 such as 5, 15 and 25.
   		int n = settings.getInt("openCount", 1);
   		if (mod(n, 2) == 0) {
   			//take user to login page
   			if (isLoggedIn() == false) {
   				doLogin();		
   			}
   		} else {
   			//offer the wishlist import once
   			if (mod(n, 5) == 0) {
   				if (settings.contains("importDone") ==false) {
   	   				launchImportWishlist();   					
   				}
   			}
   		}
	}	

	/**
	 * Counts the current Parse user as logged in only when it is linked to Facebook or Twitter;
	 * with isLinkedParse fixed at false, a plain Parse account alone does not count.
	 */
	private boolean isLoggedIn() {
		boolean isLinkedFb = 	ParseFacebookUtils.isLinked(ParseUser.getCurrentUser());
		boolean isLinkedTwitter = 	ParseTwitterUtils.isLinked(ParseUser.getCurrentUser());
		boolean isLinkedParse = false;
		return isLinkedFb || isLinkedTwitter || isLinkedParse;
	}

	private void openNotifications() {
		// Extras come from the intent that started this activity; with none, nothing is opened.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			String action = b.getString("action");
			String url = b.getString("url");
			//a url in the extras takes precedence over the action
			if (url != null && url.length() != 0) {
    			Intent i = new Intent(Intent.ACTION_VIEW);
    			i.addCategory(Intent.CATEGORY_BROWSABLE);
    			i.setData(Uri.parse(url));
    			startActivity(i);
			} else {
				// "deals" opens daily deals, "monthlydeals" monthly deals, and "notifications" the
				// notification list; any other action, or none, opens nothing.
				if ((action != null) && (action.equals("deals"))) {
					launchDailyDeals();
				}
				if ((action != null) && (action.equals("monthlydeals"))) {
					launchMontlyDeals();
				} else 
				if ((action != null) && (action.equals("notifications"))) {
					launchNotifications();
				}
			}
		}
	}
	
	private void setupSearchButton() {
        int layoutId = R.layout.rightheaderbtn_layout;
    	FrameLayout mBodyVeiw=(FrameLayout)findViewById(R.id.right_corner_btn);
    	getLayoutInflater().inflate(layoutId, mBodyVeiw);
    	Drawable searchicon = getBaseContext().getResources().getDrawable(R.drawable.ic_menu_search);
    	// MULTIPLY with black turns every non-transparent pixel of the icon black, so both header
    	// icons draw as dark glyphs.
    	searchicon.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        // setBackground exists only from API 16; since the test is strictly greater than
        // JELLY_BEAN, API 16 itself still takes the setBackgroundDrawable branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
        	((Button)mBodyVeiw.findViewById(R.id.btn_header_r)).setBackground(searchicon);
        } else {
        	((Button)mBodyVeiw.findViewById(R.id.btn_header_r)).setBackgroundDrawable(searchicon);
        }
        
        layoutId = R.layout.leftheaderbtn_layout;
    	mBodyVeiw=(FrameLayout)findViewById(R.id.left_corner_btn);
    	getLayoutInflater().inflate(layoutId, mBodyVeiw);
    	Drawable camera = getBaseContext().getResources().getDrawable(R.drawable.barcode);
    	camera.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
        	((Button)mBodyVeiw.findViewById(R.id.btn_header_l)).setBackground(camera);
        } else {
        	((Button)mBodyVeiw.findViewById(R.id.btn_header_l)).setBackgroundDrawable(camera);
        }
 
    	//set body
        layoutId = R.layout.dashboard;
        // The dashboard layout provides the btn_* views that setListeners, HideNonUSIcons and the
        // badge callbacks look up.
        setBody(layoutId);
	}

	/**
	 * Java's % keeps the sign of the dividend, so -7 % 5 is -2; adding y gives 3. For y > 0 the
	 * result is always in [0, y), and y = 0 throws ArithmeticException.
	 */
	private int mod(int x, int y)
	{
	    int result = x % y;
	    return result < 0? result + y : result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the notification badge each time the dashboard returns to the front; because
		// onResume follows onCreate, the first launch requests the count twice.
		getNotifications();
	}

	/**
	 * Every listener callback is empty, so nothing here acts on the registration result; it is
	 * called only after a login identity has been saved.
	 */
	private void RegisterPhone() {
	    TelvaLorClient.getInstance().setContext(getBaseContext());
		TelvaLorClient.getInstance().RegisterPhone(new IRequestListener() {
			@Override
			public <T> void onComplete(String response) {
			}
			@Override
			public <T> void onComplete(List<T> theItemList) {
			}

			@Override
			public void onCompleteBestSellers(ArrayList<BestSellerCategory> response) {
			}

			@Override
			public void onComplete(ArrayList<Book> theBookList,	int totalSearchResults) {
			}	});
	}

	private void getRecommendations() {
	    TelvaLorClient.getInstance().setContext(getBaseContext());
		TelvaLorClient.getInstance().getRecommendationsNumber(new IRequestListener() {
			@Override
			public <T> void onComplete(final String response) {
				

				Log.d("BBLauncher", "Recommendations done");

				// An empty string or "0" shows no badge and leaves any existing badge showing its
				// previous count; for example, "3" shows a centred badge reading 3 on the
				// recommendations button.
				if (!response.equals("") && !response.equals("0")) {
				  	// Views may only be touched on the UI thread, so the badge update is posted
				  	// there instead of running in the callback's thread.
				  	BBLauncher.this.runOnUiThread(new Runnable() {
				  		public void run() {
				  			View target = findViewById(R.id.btn_recommendations);
							if (badgerecommendation==null)
								badgerecommendation = new BadgeView(getBaseContext(), target);
					  		badgerecommendation.setBadgePosition(BadgeView.POSITION_CENTER);
					  		badgerecommendation.setText(response);
					  		badgerecommendation.show();
				  			
				  		}
				  	});
				}
			}
			@Override
			public <T> void onComplete(List<T> theItemList) {
			}

			@Override
			public void onCompleteBestSellers(ArrayList<BestSellerCategory> response) {
			}

			@Override
			public void onComplete(ArrayList<Book> theBookList,	int totalSearchResults) {
			}	});
	}

	private void getNotifications() {
	    TelvaLorClient.getInstance().setContext(getBaseContext());
		TelvaLorClient.getInstance().getNotificationsNumber(new IRequestListener() {
			@Override
			public <T> void onComplete(final String response) {

				Log.d("BBLauncher", "Notifications done");

				// Same rules as the recommendations badge: empty or "0" changes nothing, and any
				// other text is shown on the notifications button.
				if (!response.equals("") && !response.equals("0")) {
				  	BBLauncher.this.runOnUiThread(new Runnable() {
				  		public void run() {
				  			View target = findViewById(R.id.btn_notifications);
							if (badgenotification==null)
								badgenotification = new BadgeView(getBaseContext(), target);
					  		badgenotification.setBadgePosition(BadgeView.POSITION_CENTER);
					  		badgenotification.setText(response);
					  		badgenotification.show();
				  			
				  		}
				  	});
				}
			}
			@Override
			public <T> void onComplete(List<T> theItemList) {
			}

			@Override
			public void onCompleteBestSellers(ArrayList<BestSellerCategory> response) {
			}

			@Override
			public void onComplete(ArrayList<Book> theBookList,	int totalSearchResults) {
			}	});
	}

	private void HideNonUSIcons() {
		boolean dealsUS = true;
		// Uses the country of the resources' configured locale; for example, en_GB gives "GB", so
		// deals are hidden.
		if (!getBaseContext().getResources().getConfiguration().locale.getCountry().equals("US")) {
			dealsUS = false;
		}
		if (dealsUS == false) {
			((TextView)findViewById(R.id.btn_deals)).setText("");
			((TextView)findViewById(R.id.btn_deals)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			((TextView)findViewById(R.id.btn_deals)).setOnClickListener(null);
		}
	}
	
	/**
	 * Writes two files in the app's files directory with one XML item element per country: the
	 * first maps country code to display name, the second maps code to code.
	 */
	private void createXMLs() {
		try {
		       FileOutputStream fcountries = openFileOutput("countries1.txt", Context.MODE_WORLD_READABLE);
		       FileOutputStream fcountriesvalues = openFileOutput("countriesvalues.txt", Context.MODE_WORLD_READABLE);

		       OutputStreamWriter osw = new OutputStreamWriter(fcountries);
		       OutputStreamWriter oswv = new OutputStreamWriter(fcountriesvalues);

		       List<Country> countries = new ArrayList<Country>();
		       Locale[] locales = Locale.getAvailableLocales();
		       for (Locale locale : locales) {
		           String code = locale.getCountry();
		           String name = locale.getDisplayCountry();
		           // Skips locales that carry no country, such as a language-only locale like
		           // "en", or whose country has no display name.
		           if ("".equals(code) || "".equals(name)) {
		               continue;
		           }
		           countries.add(new Country(code, name));
		       }     
		       HashSet<Country> hs = new HashSet<Country>();
		       hs.addAll(countries);
		       countries.clear();
		       countries.addAll(hs);
		       // Sorts by display name using the collator, so the order follows the default
		       // locale's alphabet rather than raw character codes.
		       Collections.sort(countries, new CountryComparator());
		       String previouscode = "";
		       for (Country country : countries)
		       {
		           System.out.println(country);
		           // Many locales share one country, for example en_US and es_US, and sorting puts
		           // equal names next to each other; comparing with the previous name writes each
		           // country name once.
		           if (previouscode.equals(country.name) == false)
		           {
			        	  osw.write("        <item name=\"" + country.code + "\">" + country.name + "</item>\n");
				           oswv.write("        <item name=\"" + country.code + "\">" + country.code + "</item>\n");
		           }
		           previouscode = country.name;
		       }
		       osw.flush();
		       osw.close();
		       oswv.flush();
		       oswv.close();
		       // Logs the directory path so the generated files can be located on the device.
		       Log.d("folder:", getFilesDir().getAbsolutePath());
		       } catch (IOException e) {
		       e.printStackTrace();
		   }
	}
	
	/**
	 * All dashboard buttons and both header buttons share btnListener, which dispatches on the
	 * view id.
	 */
	private void setListeners() {
        findViewById(R.id.btn_search).setOnClickListener(btnListener);
        findViewById(R.id.btn_wishlist).setOnClickListener(btnListener);
        findViewById(R.id.btn_bookshelf).setOnClickListener(btnListener);
        findViewById(R.id.btn_notifications).setOnClickListener(btnListener);
        findViewById(R.id.btn_bestsellers).setOnClickListener(btnListener);
        
        findViewById(R.id.btn_freebooks).setOnClickListener(btnListener);
        findViewById(R.id.btn_deals).setOnClickListener(btnListener);
        findViewById(R.id.btn_recommendations).setOnClickListener(btnListener);
        findViewById(R.id.btn_lists).setOnClickListener(btnListener);

        findViewById(R.id.btn_header_r).setOnClickListener(btnListener);
        findViewById(R.id.btn_header_l).setOnClickListener(btnListener);
	}
	
    class CountryComparator implements Comparator<Country> {
        /**
         * Collator.getInstance uses the default locale's collation rules, so accented names sort
         * next to their unaccented forms.
         */
        private Collator comparator = Collator.getInstance();

        @Override
        public int compare(Country o1, Country o2) {
            return comparator.compare(o1.name, o2.name);
        }
    }

    class Country {

        private String code;
        public  String name;

        Country(String code, String name) {
            this.code = code;
            this.name = name;
        }

        @Override
        public String toString() {
        	// Gives the "code - NAME" form printed by createXMLs, for example "FR - FRANCE".
        	return code + " - " + name.toUpperCase();
        }
    }


	private View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
	    public void onClick(View v) {
			// Targets that load online data check Utility.isNetworkConnected first and otherwise
			// show the network error dialog; btn_search, recommendations, lists and the scan
			// button launch without that check.
			switch (v.getId()) {
				case R.id.btn_search:
					launchSearch();
					break;
				case R.id.btn_wishlist:
				    if (Utility.isNetworkConnected(getBaseContext())) {
				        launchWishList();
				    } else {
				    	showNetworkErrorDialog(false);
				    }
				    break;
				case R.id.btn_bookshelf:
				    if (Utility.isNetworkConnected(getBaseContext())) {
				        launchMyLists();
				    } else {
				    	showNetworkErrorDialog(false);
				    }
				    break;
				case R.id.btn_bestsellers:
				    if (Utility.isNetworkConnected(getBaseContext())) {
				        launchBestsellers();
				    } else {
				    	showNetworkErrorDialog(false);
				    }
				    break;
				case R.id.btn_recommendations:
					launchRecommendations();
				    break;
				case R.id.btn_lists:
					launchListmania();
				    break;

				case R.id.btn_freebooks:
				    if (Utility.isNetworkConnected(getBaseContext())) {
					    launchBestsellersFree();
				    } else {
				    	showNetworkErrorDialog(false);
				    }
				    break;
				    
				case R.id.btn_notifications:
				    if (Utility.isNetworkConnected(getBaseContext())) {
				        launchNotifications();
				    } else {
				    	showNetworkErrorDialog(false);
				    }
					break;
				case R.id.btn_deals:
				    if (Utility.isNetworkConnected(getBaseContext())) {
				        launchDeals();
				    } else {
				    	showNetworkErrorDialog(false);
				    }
					break;
					
				case R.id.btn_header_l:
					launchScan();
					break;
				case R.id.btn_header_r:
				    if (Utility.isNetworkConnected(getBaseContext())) {
						launchSearch();
				    } else {
				    	showNetworkErrorDialog(false);
				    }
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * IntentIntegrator starts a barcode scanner activity; its result comes back through
	 * onActivityResult and is decoded with parseActivityResult.
	 */
	private void launchScan() {
		FlurryAgent.logEvent("Launch scan android");
		  IntentIntegrator scanIntegrator = new IntentIntegrator(this);
		  scanIntegrator.initiateScan();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Passes every result to Parse's Facebook helper so a Facebook login started from the
		// login screen can finish.
		ParseFacebookUtils.onActivityResult(requestCode, resultCode, intent);

		Log.d(TAG, " activity result:" + resultCode);
		
		// Login results return early so they are never parsed as scan results; only RESULT_OK goes
		// on to fetch the user's identity.
		if (requestCode == LOGIN_REQUEST) {
			if (resultCode == RESULT_OK) {
				getMyEmail();
			}	
			return;
		}
		  // parseActivityResult returns null when the request code does not belong to the scan
		  // integrator, which sends control to the else branch.
		  IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		  if (scanningResult != null) {
			  FlurryAgent.logEvent("Scan done android");
		    String scanContent = scanningResult.getContents();
		    // A cancelled scan yields null or empty contents and does nothing.
		    if ((scanContent != null) && (scanContent.length() > 0)) {
				Log.d("KEY", scanContent);
				// The scanned text becomes the query of an ACTION_SEARCH intent, so BooksActivity
				// handles it like a typed search.
				Intent newintent =new Intent(BBLauncher.this, BooksActivity.class);		
				newintent.setAction(Intent.ACTION_SEARCH);
				newintent.putExtra(SearchManager.QUERY, scanContent);
				startActivity(newintent);
		    }
		  }  else if (intent != null) {
			// Logs each extra key of an unrecognised result for debugging.
			if ((intent.getExtras() != null) && (intent.getExtras().keySet() != null)) {
				Set<String> ks = intent.getExtras().keySet();
				Iterator<String> iterator = ks.iterator();
				while (iterator.hasNext()) Log.d("KEY", iterator.next());
			}

	    	if ((requestCode == 0) && (resultCode == RESULT_OK)) {
	        	String contents = intent.getStringExtra("SCAN_RESULT");
	        	Intent newintent =new Intent(BBLauncher.this, BooksActivity.class);		
				newintent.setAction(Intent.ACTION_SEARCH);
				newintent.putExtra(SearchManager.QUERY, contents);
				startActivity(newintent);
	    	}
		  }
	}
	
	/**
	 * Facebook takes precedence over Twitter; if the user is linked to neither, no identity is
	 * stored and the phone is not registered.
	 */
	private void getMyEmail() {
	    if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
	    	getMeFacebook();
	    } else {
	    	if (ParseTwitterUtils.isLinked(ParseUser.getCurrentUser())) {
		    	getMeTwitter();
	    	}
	    }
	}

	private void getMeTwitter() {
		String screenName = ParseTwitterUtils.getTwitter().getScreenName();
		SharedPreferences settings = getSharedPreferences("BBPrefsFile", 0);
	    SharedPreferences.Editor settingseditor = settings.edit();
	    settingseditor.putString("twitter", screenName);
	    // commit writes synchronously, so the screen name is stored before RegisterPhone is
	    // called.
	    settingseditor.commit();
	    
		RegisterPhone();
}

	private void getMeFacebook() {
		// Requests the current user's profile with the current access token; the callback runs
		// when the asynchronous request completes.
		GraphRequest request = GraphRequest.newMeRequest(
			    AccessToken.getCurrentAccessToken(),
			    new GraphRequest.GraphJSONObjectCallback() {
			        @Override
			        public void onCompleted(
			                JSONObject object,
			                GraphResponse response) {
			            Log.v("LoginActivity", response.toString());
			            SharedPreferences settings = getSharedPreferences("BBPrefsFile", 0);
			            SharedPreferences.Editor settingseditor = settings.edit();
			            // getString throws JSONException when "email" is absent, and because the
			            // email lookup comes first, neither fbuid nor the email is saved; the
			            // commit and RegisterPhone still run.
			            try {
							String email = object.getString("email");
				            settingseditor.putString("fbuid", object.getString("id"));
				            settingseditor.putString("facebookemail", object.getString("email"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
			            settingseditor.commit();
			            
			    		RegisterPhone();
			        }
			    });
			Bundle parameters = new Bundle();
			// Limits the response to these profile fields; the callback reads only id and email.
			parameters.putString("fields", "id,name,email,gender,birthday");
			request.setParameters(parameters);
			request.executeAsync();
	}
	
	 
	private void launchSettings() {
		FlurryAgent.logEvent("Launch settings");
		Intent intent = new Intent(BBLauncher.this, preferences.class);
		startActivity(intent);
	}

	private void launchFriends() {
	}

	private void launchFeedback() {
		FlurryAgent.logEvent("Launch feedback");
		// The "bbuid" preference, or an empty string if unset, is appended to the message body so
		// feedback can be matched to a user.
		String bbuid = settings.getString("bbuid",  "");
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String[] recipients = {"feedback@mailbox.example",""};
		emailIntent .putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		emailIntent .putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback on telvalor");
		emailIntent .putExtra(android.content.Intent.EXTRA_TEXT, "Provide your feedback here.\n\n---------\n\n" + 
		   "For tracking purposes:" + bbuid);
		// ACTION_SEND with text/plain lets the user pick any app that can send the message.
		emailIntent .setType("text/plain");
		startActivity(emailIntent);
	}
	
	private void launchDeals() {
		FlurryAgent.logEvent("launch deals");

		launchDailyDeals();
	}
	
	private void launchDailyDeals() {
		FlurryAgent.logEvent("Launch daily deals");
		Intent intent = new Intent(BBLauncher.this, BooksActivity.class);
		intent.putExtra("action", "deals");
		// Daily and monthly deals always pass the ".com" locale, whatever the device's country.
		intent.putExtra("locale", ".com");
		startActivity(intent);
	}

	private void launchMontlyDeals() {
		FlurryAgent.logEvent("Launch montly deals");
		Intent intent = new Intent(BBLauncher.this, BooksActivity.class);
		intent.putExtra("action", "monthlydeals");
		intent.putExtra("locale", ".com");
		startActivity(intent);
	}

	private void launchBestsellersFree() {
		FlurryAgent.logEvent("Launch best sellers free");
		final Intent intent = new Intent(BBLauncher.this, BestSellersActivity.class);
		new AlertDialog.Builder(this)
			.setTitle(R.string.select_bestsellers)
			.setItems(R.array.select_bestsellers_items_free,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The three arrays are parallel and indexed by the chosen position, so they must
				// keep the same length and order; picking item 2 sends nodes[2], locales[2] and
				// items[2].
				String[] items 		= getResources().getStringArray(R.array.select_bestsellers_items_free);
				String[] nodes 		= getResources().getStringArray(R.array.select_bestsellers_node_free);
				String[] locales 	= getResources().getStringArray(R.array.select_bestsellers_locale_free);
				Log.d(TAG, "selected " + items[which]);
				intent.putExtra("node", nodes[which]);
				intent.putExtra("locale", locales[which]);
				intent.putExtra("title", items[which]);
				// The "free" extra sets this launch apart from the paid bestseller list that opens
				// the same activity.
				intent.putExtra("free", "free");
				FlurryAgent.logEvent("Launch best sellers " + nodes[which] + " " + locales[which]);
				startActivity(intent);
				}
				}).create().show();
	}

	protected void launchSearch() {
		FlurryAgent.logEvent("Launch search");
		// onSearchRequested opens the activity's search UI; the query later arrives as a search
		// intent.
		onSearchRequested();
	}

	private void launchWishList() {
		FlurryAgent.logEvent("Launch wishlist");
		Intent intent = new Intent(BBLauncher.this, BooksActivity.class);
		intent.putExtra("action", "wishlist");
		startActivity(intent);
	}

	private void launchRecommendations() {
		FlurryAgent.logEvent("Launch recommendations");
		Intent intent = new Intent(BBLauncher.this, BooksActivity.class);
		intent.putExtra("action", "recommendations");
		startActivity(intent);
	}

	private void launchMyLists() {
		FlurryAgent.logEvent("Launch my lists");
			Intent intent = new Intent(BBLauncher.this, BBLists.class);
			intent.putExtra("action", "mylists");
			startActivity(intent);
	}

	private void launchImportWishlist() {
				// Used both by the open counter in onCreate and by the menu item.
				importWishlist();
	}

	private void launchNotifications() {
		FlurryAgent.logEvent("Launch notifications");
		Intent intent = new Intent(BBLauncher.this, BooksActivity.class);
		intent.putExtra("action", "notifications");
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  getMenuInflater().inflate(R.menu.main_menu, menu);
	  return true;
	}	 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The first matching id wins; any other id returns false so the framework can handle it.
		if (item.getItemId() == R.id.settings) {
			launchSettings();
		}
		else 
			if (item.getItemId() == R.id.recommend) {
				recommend();
	   		}
		else 
			if (item.getItemId() == R.id.feedback) {
				launchFeedback();
	   		}
		else 
			if (item.getItemId() == R.id.importwishlist) {
				launchImportWishlist();
	   		}
		else 
			if (item.getItemId() == R.id.login) {
				doLogin();
			}
		else {
			return false;
		}	
		return true;
	}

	protected void onClickLogin() {
	}

	protected void onClickLogout() {
	}

	void doLogin() {
		// Logs out any current Parse user first, so the login screen always starts without a
		// session.
		ParseUser.logOut();
		ParseLoginBuilder builder = new ParseLoginBuilder(BBLauncher.this);
		builder.setFacebookLoginEnabled(true);
		builder.setTwitterLoginEnabled(true);
		builder.setParseLoginEmailAsUsername(true);
		builder.setAppLogo(R.drawable.bookbargaintext);
		// The result comes back to onActivityResult under LOGIN_REQUEST, where RESULT_OK triggers
		// getMyEmail.
		startActivityForResult(builder.build(), LOGIN_REQUEST);
	}
}
