/*
 * Keeps recent search queries for suggestions; the constructor registers the authority and the
 * query-recording mode with the platform base class.
 */
package com.telvalor.providers;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
	  public final static String AUTHORITY = "com.telvalor.MySuggestionProvider";
	    public final static int MODE = DATABASE_MODE_QUERIES;
	    
	    public MySuggestionProvider() {   	
	        setupSuggestions(AUTHORITY, MODE);
	    }
}
