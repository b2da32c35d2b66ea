/*
 * Turns store ids and currency codes into display text and drawable resource ids, using three
 * fixed lookup tables. Each table is built once during class initialisation and wrapped as an
 * unmodifiable map.
 */
package com.telvalor.model;

import com.telvalor.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Stores {
	private final static Map<String, String> CURRENCIES = createMapCurrencies();
	private final static Map<String, String> NAMES = createMapNames();
	private final static Map<String, Integer> IMAGES = createMapImages();
	
	/**
	 * Currency code to display symbol. DKK, NOK and SEK all show as 'kr', and a code not listed,
	 * such as 'JPY', gives null from CurrencySymbol.
	 */
	private static Map<String, String> createMapCurrencies(){
		 Map<String, String> result = new HashMap<String, String>();
		 result.put("USD", "$");
		 result.put("EUR", "€");
		 result.put("GBP", "£");
		 result.put("CAD", "C$");
		 result.put("AUD", "A$");
		 result.put("CHF", "CHF");
		 result.put("DKK", "kr");
		 result.put("HKD", "HK$");
		 result.put("KRW", "KRW");
		 result.put("NOK", "kr");
		 result.put("NZD", "NZ$");
		 result.put("RUB", "руб");
		 result.put("SEK", "kr");
		 result.put("SGD", "SG$");
	     return Collections.unmodifiableMap(result);
	}
	
	private static Map<String, String> createMapNames(){
		 Map<String, String> result = new HashMap<String, String>();
		 result.put("bn","Barnes & Noble");
		 result.put("bn marketplace","Barnes & Noble marketplace");
	     return Collections.unmodifiableMap(result);
	}
	
	/**
	 * Keys are store ids: Amazon domains start with a dot, and other stores use their own name.
	 */
	private static Map<String, Integer>createMapImages(){
		 Map<String, Integer> result = new HashMap<String, Integer>();
		 result.put(".com", R.drawable.us);
		 result.put(".co.uk", R.drawable.uk);
		 result.put(".fr",R.drawable.french);
		 result.put(".de", R.drawable.german);
		 result.put(".ca",R.drawable.canadian);
		 result.put(".jp",R.drawable.japanese);
		 result.put(".it",R.drawable.it);
		 result.put(".es",R.drawable.es);
		 result.put(".cn",R.drawable.chinese);
		 result.put("bn",R.drawable.bn);
		 result.put("bn marketplace",R.drawable.bn);
		 result.put("BetterWorld",R.drawable.betterworld);
		 result.put("Abebooks",R.drawable.abebooks);
		 result.put("Walmart",R.drawable.walmart);
		 result.put("Alibris",R.drawable.alibris);
		 result.put("Buy.com",R.drawable.buycom);
	     return Collections.unmodifiableMap(result);
	}
	
	public static String CurrencySymbol(String currency) {
		return CURRENCIES.get(currency);
	}
	
	/**
	 * Falls back to the bookbargainnb64 drawable for any id not listed, so '.ca' gives the
	 * canadian image and an unknown store gives the fallback.
	 */
	public static int imageIdByStore(String store) {
		Integer image = IMAGES.get(store);
		return image!=null?image:R.drawable.bookbargainnb64;
	}
	
	/**
	 * An id starting with a dot is an Amazon domain, so '.co.uk' becomes 'Amazon.co.uk'. Otherwise
	 * 'bn' becomes 'Barnes & Noble', and any other id, such as 'Walmart', is returned unchanged.
	 * An empty id makes charAt throw StringIndexOutOfBoundsException.
	 */
	public static String storeById(String storeid) {
		return storeid.charAt(0)==".".charAt(0)? "Amazon"+storeid:
		NAMES.containsKey(storeid)?NAMES.get(storeid):storeid;
	}
}
