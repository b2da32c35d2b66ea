/*
 * Checks the query strings RequestCreator builds from two preference stores and the fixed lookups
 * of Countries and Stores. One store is the "BBPrefsFile" file, which holds the user id, mail and
 * last alert date; the other is the default settings store.
 */
package com.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.telvalor.model.Countries;
import com.telvalor.model.Stores;
import com.telvalor.utils.RequestCreator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RequestRulesTest extends AppHarness {

	@Test
	public void userRecordCarriesTheSettingsAndTheMailFallback() {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("BBPrefsFile", 0).edit().putString("bbuid", "u1")
				.putString("facebookemail", "fb@mailbox.example").commit();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("countryPref", "AR")
				.putString("conditionPref", "Used").putBoolean("publiclistPref", false).commit();
		String uri = RequestCreator.create(Constants.UPDATE_USER, null, context).getURI().toString();
		// Traced: country AR gives area "Latin America" (the space encoded as +) and currency USD.
		// The mail comes from facebookemail, with @ as %40, and publiclistPref false gives
		// publicList=0. dailydeal is 1 although this test sets no value for it, and uid and
		// twitter stay empty.
		assertTrue(uri, uri.endsWith("/UpdateUser.php?uid=&area=Latin+America&currency=USD&email=fb%40mailbox.example"
				+ "&publicList=0&condition=Used&twitter=&country=AR&dailydeal=1&bbuid=u1"));
	}

	@Test
	public void alertCountFallsBackToTheEpochUntilADateIsStored() {
		Context context = RuntimeEnvironment.getApplication();
		String uri = RequestCreator.create(Constants.GET_NOTIFICATIONS_NUMBER, null, context).getURI().toString();
		// With no notificationDate stored, the epoch is sent; the & on both sides make the match a
		// whole parameter in the middle of the query.
		assertTrue(uri, uri.contains("&date=1970-01-01T00:00:00Z&"));
		context.getSharedPreferences("BBPrefsFile", 0).edit().putString("notificationDate", "2026-12-01T10:00:00Z").commit();
		uri = RequestCreator.create(Constants.GET_NOTIFICATIONS_NUMBER, null, context).getURI().toString();
		assertTrue(uri, uri.contains("&date=2026-12-01T10:00:00Z&"));
	}

	@Test
	public void countriesAndStoresLookups() {
		assertEquals("EUR", Countries.CurrencyByCountry("CH"));
		assertEquals("OtherEurope", Countries.AreaByCountry("CH"));
		assertEquals("GB", Countries.AreaByCountry("GB"));
		// Codes are case-sensitive: "ch" gives null, though "CH" gives EUR.
		assertNull(Countries.CurrencyByCountry("ch"));
		assertNull(Countries.AreaByCountry("XX"));
		assertEquals("Amazon.co.uk", Stores.storeById(".co.uk"));
		assertEquals("Barnes & Noble", Stores.storeById("bn"));
		assertEquals("Abebooks", Stores.storeById("Abebooks"));
		assertEquals("£", Stores.CurrencySymbol("GBP"));
		assertNull(Stores.CurrencySymbol("XYZ"));
		// Unlike CurrencySymbol, an unknown store gets a default drawable, not null.
		assertEquals(R.drawable.uk, Stores.imageIdByStore(".co.uk"));
		assertEquals(R.drawable.bookbargainnb64, Stores.imageIdByStore("unknown store"));
	}
}
