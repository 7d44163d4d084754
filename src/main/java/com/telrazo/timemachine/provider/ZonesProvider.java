package com.telrazo.timemachine.provider;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Concrete zones provider. Its static block assigns zonesUri and the matcher that
 * ZonesDataProvider dispatches on.
 */
public class ZonesProvider extends ZonesDataProvider {
	
	// provider for the zones database	
	
	static {
		
        zonesUri = Uri.parse("content://" + AUTHORITY + "/" + CONST_ZONES);
		
        // matches for constants
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // zones table
        uriMatcher.addURI(AUTHORITY, CONST_ZONES, ZONES);
        // Any single segment after zones maps to ZONES_ID.
        uriMatcher.addURI(AUTHORITY, CONST_ZONES + "/*", ZONES_ID);
		
	}
    
}
