/*
 * Settings screen built from the R.layout.settings preference XML. On its first opening, shown by
 * a missing "defaults_loaded" flag, it sets country and currency from the device locale and turns
 * on recommendations. It then sets the flag so later openings keep the user's choices. Each time
 * the screen stops, it sends the user record to the server through the shared client.
 */
package com.telvalor.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telvalor.TelvaLorClient;
import com.telvalor.R;
import com.telvalor.model.BestSellerCategory;
import com.telvalor.model.Book;
import com.telvalor.model.Countries;
import com.telvalor.utils.IRequestListener;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class preferences extends PreferenceActivity {

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ListPreference mListPreference;
        
   // Load the preferences from an XML resource
    addPreferencesFromResource(R.layout.settings);
    SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);

   // Defaults are applied only while "defaults_loaded" is false or absent in the default
   // preferences.
   boolean addPreferences = !app_preferences.getBoolean("defaults_loaded", false);
   
   String androidcountry = getBaseContext().getResources().getConfiguration().locale.getCountry();
    
    // Currency is derived from the locale country, e.g. a locale country code is mapped through
    // Countries.CurrencyByCountry, the same mapping the welcome dialog uses.
    String currentCurrency = app_preferences.getString("currencyPref", Countries.CurrencyByCountry(androidcountry));
    String currentCountry = app_preferences.getString("countryPref", androidcountry);

    PreferenceCategory targetCategory =
  (PreferenceCategory)findPreference("regional");

 if (addPreferences) {
	   	
	 // Auto select user's country and currency
	 Log.d("PReferences", "set default values");
	 mListPreference = (ListPreference)findPreference("countryPref");
	 mListPreference.setDefaultValue(androidcountry);
	 // setValue persists the value, unlike setDefaultValue, which only changes the fallback used
	 // before a value exists.
	 mListPreference.setValue(androidcountry);
	 	 
	 mListPreference = (ListPreference)findPreference("currencyPref");
	 mListPreference.setDefaultValue(Countries.CurrencyByCountry(androidcountry));
	 mListPreference.setValue(Countries.CurrencyByCountry(androidcountry));
	 
	 CheckBoxPreference checkBoxPreference =  (CheckBoxPreference) (findPreference("recommendationsPref"));
	 checkBoxPreference.setDefaultValue(true);
     checkBoxPreference.setChecked(true);
	 
	 
	 SharedPreferences.Editor ed = app_preferences.edit();
	 // Writing this flag last means defaults are applied again if the screen closes before this
	 // commit.
	 ed.putBoolean("defaults_loaded", true);
	 ed.commit();
   } else {
	   Log.d("PReferences", "using default values");
   }
 FlurryAgent.logEvent("Preferences");

}

@Override
protected void onStop(){
	super.onStop();
	FlurryAgent.logEvent("Save preferences");
	Log.d("preferences", "update user");
	
	// Any preference change is pushed when the screen stops. The listener ignores every result, so
	// failures go unreported.
	TelvaLorClient.getInstance().setContext(this);
	TelvaLorClient.getInstance().UpdateUser(new IRequestListener(){
		@Override
		public <T> void onComplete(String requestId) {
			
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

}
