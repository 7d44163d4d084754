/*
 * Fills the base provider's static URIs and matcher for its authority in a static block, which
 * runs before any instance is created, so the inherited callbacks find them set.
 */
package com.telrazo.timemachine.provider;

import android.content.UriMatcher;
import android.net.Uri;

public class TimemachineProvider extends CountryTimezoneProvider {
	
	// provider for timemachine app	
	
	static {
		
        countriesUri = Uri.parse("content://" + AUTHORITY + "/" + CONST_COUNTRIES);
        timezonesUri = Uri.parse("content://" + AUTHORITY + "/" + CONST_TIMEZONES);
        timezonesViewUri = Uri.parse("content://" + AUTHORITY + "/" + CONST_TIMEZONES_VIEW);
		
        // matches for constants
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // countries table
        uriMatcher.addURI(AUTHORITY, CONST_COUNTRIES, COUNTRIES);
        uriMatcher.addURI(AUTHORITY, CONST_COUNTRIES + "/*", COUNTRIES_ID);
        // timezones table
        uriMatcher.addURI(AUTHORITY, CONST_TIMEZONES, TIMEZONES);
        uriMatcher.addURI(AUTHORITY, CONST_TIMEZONES + "/*", TIMEZONES_ID);
        // timezonesview table
        uriMatcher.addURI(AUTHORITY, CONST_TIMEZONES_VIEW, TIMEZONES_VIEW);
        uriMatcher.addURI(AUTHORITY, CONST_TIMEZONES_VIEW + "/*", TIMEZONES_VIEW_ID);
		
	}
    
}
