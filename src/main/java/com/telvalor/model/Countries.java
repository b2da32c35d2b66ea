/*
 * Maps two-letter country codes to a default currency code and to a sales area, using two fixed
 * lookup tables. Each table is built once during class initialisation by its static factory
 * method, then wrapped as an unmodifiable map, so its contents cannot change at run time. Callers
 * use only the two lookup methods, and both return null for any code the tables do not hold.
 */
package com.telvalor.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Countries {
	/**
	 * Country code to currency code, for example 'GB' to 'GBP'; built before AREA because static
	 * fields initialise in declaration order.
	 */
	private final static Map<String, String> CURRENCIES = createMapCurrencies();
	/**
	 * Country code to area name. The area is either a group such as 'OtherEurope', 'Asia' or
	 * 'Latin America', or for some countries the code itself, as with 'US' to 'US' and 'JP' to
	 * 'JP'.
	 */
	private final static Map<String, String> AREA = createMapArea();
	
	/**
	 * Builds the area table. Keys are upper-case codes and HashMap lookups are case-sensitive, so
	 * 'de' finds nothing while 'DE' gives 'DE'. A repeated put for the same key would silently
	 * replace the earlier value.
	 */
	private static Map<String, String> createMapArea()
	{
		  Map<String, String> result = new HashMap<String, String>();
		  result.put("AD","OtherEurope");
		  result.put("AR","Latin America");
		  result.put("AT","OtherEurope");
		  result.put("AU","AU");
		  result.put("BA","OtherEurope");
		  result.put("BE","OtherEurope");
		  result.put("BG","OtherEurope");
		  result.put("BH","Middle East");
		  result.put("BO","Latin America");
		  result.put("BR","Latin America");
		  result.put("BS","Latin America");
		  result.put("CA","CA");
		  result.put("CH","OtherEurope");
		  result.put("CL","Latin America");
		  result.put("CN","CN");
		  result.put("CO","Latin America");
		  result.put("CR","Latin America");
		  result.put("CU","Latin America");
		  result.put("CY","OtherEurope");
		  result.put("CZ","OtherEurope");
		  result.put("DE","DE");
		  result.put("DK","OtherEurope");
		  result.put("DO","Latin America");
		  result.put("EC","Latin America");
		  result.put("EE","OtherEurope");
		  result.put("EG","Africa");
		  result.put("ES","ES");
		  result.put("FI","OtherEurope");
		  result.put("FR","FR");
		  result.put("GB","GB");
		  result.put("GI","OtherEurope");
		  result.put("GR","OtherEurope");
		  result.put("HK","Asia");
		  result.put("HN","Latin America");
		  result.put("HR","OtherEurope");
		  result.put("HU","OtherEurope");
		  result.put("IE","OtherEurope");
		  result.put("IL","IL");
		  result.put("IN","Asia");
		  result.put("IT","IT");
		  result.put("JP","JP");
		  result.put("KR","Asia");
		  result.put("KW","Middle East");
		  result.put("LI","OtherEurope");
		  result.put("LT","OtherEurope");
		  result.put("LU","OtherEurope");
		  result.put("LV","OtherEurope");
		  result.put("MA","Africa");
		  result.put("MC","OtherEurope");
		  result.put("MD","OtherEurope");
		  result.put("MK","OtherEurope");
		  result.put("MT","OtherEurope");
		  result.put("MX","Latin America");
		  result.put("MY","Asia");
		  result.put("NL","OtherEurope");
		  result.put("NO","OtherEurope");
		  result.put("NZ","Asia");
		  result.put("PA","Latin America");
		  result.put("PE","Latin America");
		  result.put("PL","OtherEurope");
		  result.put("PR","Latin America");
		  result.put("PT","OtherEurope");
		  result.put("PY","Latin America");
		  result.put("RO","OtherEurope");
		  result.put("RU","OtherEurope");
		  result.put("SA","Middle East");
		  result.put("SE","OtherEurope");
		  result.put("SG","Asia");
		  result.put("SI","OtherEurope");
		  result.put("SK","OtherEurope");
		  result.put("SM","OtherEurope");
		  result.put("SV","Latin America");
		  result.put("TR","OtherEurope");
		  result.put("TW","Asia");
		  result.put("UA","OtherEurope");
		  result.put("US","US");
		  result.put("UY","Latin America");
		  result.put("VA","OtherEurope");
		  result.put("VE","Latin America");
		  result.put("VN","Asia");
		  result.put("YU","OtherEurope");
		  result.put("ZA","Africa");
	      // Wrapping makes any put or remove on the returned map throw
	      // UnsupportedOperationException.
	      return Collections.unmodifiableMap(result);

		
	}
	
	/**
	 * Builds the currency table. Many countries share 'EUR' or 'USD', so 'AR' gives 'USD' and 'CH'
	 * gives 'EUR', while a few have their own entry, as 'JP' gives 'JPY'.
	 */
	private static Map<String, String> createMapCurrencies()
	{
		 Map<String, String> result = new HashMap<String, String>();
		 result.put("AD","EUR"); 
		 result.put("AR","USD"); 
		 result.put("AT","EUR"); 
		 result.put("AU","AUD"); 
		 result.put("BA","EUR"); 
		 result.put("BE","EUR"); 
		 result.put("BG","EUR"); 
		 result.put("BH","EUR"); 
		 result.put("BO","USD"); 
		 result.put("BR","USD"); 
		 result.put("BS","USD"); 
		 result.put("CA","CAD"); 
		 result.put("CH","EUR"); 
		 result.put("CL","USD"); 
		 result.put("CN","USD"); 
		 result.put("CO","USD"); 
		 result.put("CR","USD"); 
		 result.put("CU","USD"); 
		 result.put("CY","EUR"); 
		 result.put("CZ","EUR"); 
		 result.put("DE","EUR"); 
		 result.put("DK","DKK"); 
		 result.put("DO","USD"); 
		 result.put("EC","USD"); 
		 result.put("EE","EUR"); 
		 result.put("EG","USD"); 
		 result.put("ES","EUR"); 
		 result.put("FI","EUR"); 
		 result.put("FR","EUR"); 
		 result.put("GB","GBP"); 
		 result.put("GI","GBP"); 
		 result.put("GR","EUR"); 
		 result.put("HK","HKD"); 
		 result.put("HN","USD"); 
		 result.put("HR","EUR"); 
		 result.put("HU","EUR"); 
		 result.put("IE","EUR"); 
		 result.put("IL","EUR"); 
		 result.put("IN","USD"); 
		 result.put("IT","EUR"); 
		 result.put("JP","JPY"); 
		 result.put("KR","KRW"); 
		 result.put("KW","USD"); 
		 result.put("LI","EUR"); 
		 result.put("LT","EUR"); 
		 result.put("LU","EUR"); 
		 result.put("LV","EUR"); 
		 result.put("MA","EUR"); 
		 result.put("MC","EUR"); 
		 result.put("MD","EUR"); 
		 result.put("MK","EUR"); 
		 result.put("MT","EUR"); 
		 result.put("MX","USD"); 
		 result.put("MY","USD"); 
		 result.put("NL","EUR"); 
		 result.put("NO","NOK"); 
		 result.put("NZ","NZD"); 
		 result.put("PA","USD"); 
		 result.put("PE","USD"); 
		 result.put("PL","EUR"); 
		 result.put("PR","USD"); 
		 result.put("PT","EUR"); 
		 result.put("PY","USD"); 
		 result.put("RO","EUR"); 
		 result.put("RU","RUB"); 
		 result.put("SA","USD"); 
		 result.put("SE","SEK"); 
		 result.put("SG","SGD"); 
		 result.put("SI","EUR"); 
		 result.put("SK","EUR"); 
		 result.put("SM","EUR"); 
		 result.put("SV","USD"); 
		 result.put("TR","EUR"); 
		 result.put("TW","USD"); 
		 result.put("UA","EUR"); 
		 result.put("US","USD"); 
		 result.put("UY","USD"); 
		 result.put("VA","EUR"); 
		 result.put("VE","USD"); 
		 result.put("VN","USD"); 
		 result.put("YU","EUR"); 
		 result.put("ZA","USD"); 
	      // Wrapped the same way as the area table, so lookups cannot change it.
	      return Collections.unmodifiableMap(result);
}
	 /**
	  * Looks the code up in the currency table. It returns null for a code that is not a key,
	  * including null and lower-case input, so callers must handle a missing currency.
	  */
	 public static String CurrencyByCountry(String countrycode)
	 {
		 return CURRENCIES.get(countrycode);
	 }
	 
	 /**
	  * Same lookup on the area table, for example 'MX' gives 'Latin America' and 'ZA' gives
	  * 'Africa'. Unknown codes give null.
	  */
	 public static String AreaByCountry(String countrycode)
	 {
		 return AREA.get(countrycode);
	 }
}
