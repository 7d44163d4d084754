package com.telrazo.timemachine.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.telrazo.timemachine.R;
import com.telrazo.timemachine.common.timezone.TimeZoneStore;
import com.telrazo.timemachine.zone.TimeZoneFormatter;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.GZIPInputStream;

/**
 * Provider over zones.db, the user's list of zones. The position column gives the display order.
 * insert renumbers every other row after the new one and an id delete shifts later rows up one, which keeps
 * positions 0-based and contiguous.
 */
public class ZonesDataProvider extends ContentProvider {

    /*
     * zones : a URI to return a list of all the zones
     * zones/1 : a URI to return a single zone, whose row ID is '1';
     */

    protected static final String AUTHORITY = "com.telrazo.timemachine.zones";
    protected static final String CONST_ZONES = "zones";
    
    // set by the concrete provider
    public static Uri zonesUri;
    
    // URI matcher definitions
    protected static final int ZONES = 1;
    protected static final int ZONES_ID = 2;
    
    // database helper class
    private static class ZonesDbHelper extends SQLiteOpenHelper {

    	private Context context = null;
        
		public ZonesDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			
			super(context, name, factory, version);
			this.context = context;
			
		}
		
		/**
		 * Unpacks the tzdata asset into a private file named by R.string.tz_file_name.
		 * MODE_PRIVATE replaces any existing file. I/O errors are logged and not thrown, so
		 * database creation or upgrade continues.
		 */
		private void copyTimezoneData() {
			
			// initialise the timezone data
			
			try {
				InputStream gzipFile = context.getAssets().open("tzdata");
				GZIPInputStream zis = new GZIPInputStream(
		                new BufferedInputStream(gzipFile));
				FileOutputStream fos;
				try {
            		fos = context.openFileOutput(context.getString(R.string.tz_file_name), Context.MODE_PRIVATE);
            		byte[] buffer = new byte[1024];
            		long fileSize = 0;
		            int byteCount;
        			try {
        				// read returns -1 at end of stream, which ends the loop.
        				while ((byteCount = zis.read(buffer)) > 0) {
        	                try {
        	                	fos.write(buffer, 0, byteCount);
								fileSize += byteCount;
        	                } catch (IOException e) {
        	                	e.printStackTrace();
        	                }					
        				}
    				} catch (IOException e1) {
    					e1.printStackTrace();
					}
        			try {
            			fos.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
            	} finally {
		            zis.close();
		        }
				gzipFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		/**
		 * Assigns 0, 1, 2 and so on in ascending _id order. For example, ids 3, 7 and 9 get
		 * positions 0, 1 and 2.
		 */
		private void renumberPositions(SQLiteDatabase database) {
			
			// repopulate the position column in the database based on row id ascending - this
			// is used when upgrading from version 1
			
			Cursor cursor = database.query("zones", new String[] {"_id"}, null, null, null, null, "_id");
			int position = 0;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// update the position in the list of zones
						int rowId = cursor.getInt(0); // id
						// update the position index for the current row id
						ContentValues values = new ContentValues();
						values.put("position", position);
						database.update("zones", values, "_id=" + rowId, null);
						position ++;
					} while (cursor.moveToNext());
				}
	   			cursor.close();
	   		}
			
		}
		
		/**
		 * Seeds three zones at positions 0, 1 and 2, all with the same timestamp. The hash is
		 * location joined to country, for example "Sydney" + "Australia" gives "SydneyAustralia".
		 */
		private void insertDefaultZones(SQLiteDatabase database) {
			
			// insert the default cities
			
			String hash1 = "New York" + "United States";
			String hash2 = "Sydney" + "Australia";
			String hash3 = "GMT" + "United Kingdom";
			int latitude1 = 0, longitude1 = 0, latitude2 = 0, longitude2 = 0, latitude3 = 0, longitude3 = 0;
			long currentTime = System.currentTimeMillis();

			// look up the coordinates of the default zones
	        try {
				// Coordinates come from the other provider through timezonesUri, taking the first
				// match by name. Any failure leaves that zone at 0,0 instead of aborting database
				// creation.
				String[] columnsLatLon = {"lat", "lon"};

				// New York
				
		        // find the longitude and latitude for the time zone and city
		        Cursor cursor = context.getContentResolver().query(CountryTimezoneProvider.timezonesUri,
		        												   columnsLatLon,
		        												   "timezone" +
		        												   "='" + "America/New_York" + "'" +
		        												   " AND " + "name" +
		        												   "='" + "New York" + "'", null, "name" + " ASC");

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						latitude1 = cursor.getInt(0);
						longitude1 = cursor.getInt(1);
					}
					cursor.close();
				}

				// Sydney
				
		        // find the longitude and latitude for the time zone and city
		        cursor = context.getContentResolver().query(CountryTimezoneProvider.timezonesUri,
		        											columnsLatLon,
		        											"timezone" +
		        											"='" + "Australia/Sydney" + "'" +
		        											" AND " + "name" +
		        											"='" + "Sydney" + "'", null, "name" + " ASC");

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						latitude2 = cursor.getInt(0);
						longitude2 = cursor.getInt(1);
					}
					cursor.close();
				}

				// GMT

		        // find the longitude and latitude for the time zone and city
		        cursor = context.getContentResolver().query(CountryTimezoneProvider.timezonesUri,
		        											columnsLatLon,
		        											"timezone" +
		        											"='" + "GMT" + "'" +
		        											" AND " + "name" +
		        											"='" + "GMT" + "'", null, "name" + " ASC");

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						latitude3 = cursor.getInt(0);
						longitude3 = cursor.getInt(1);
					}
					cursor.close();
				}
				
			} catch (Exception e) { // unlikely, but
				e.printStackTrace();
			}
			
			// insert the default locations
		    String SQL = "INSERT INTO zones (location,code,country,timezone,hash,timestamp,lat,lon,position) VALUES(" +
		    			 "'" + "New York" + "'" + "," +
		    			 "'" + "US" + "'" + "," +
		    			 "'" + "United States" + "'" + "," +
		    			 "'" + "America/New_York" + "'" + "," +
				    	 "'" + hash1 + "'" + "," +
		    			 currentTime + "," +
		    			 latitude1 + "," +
		    			 longitude1 + "," + "0)";
		    database.execSQL(SQL);
		    
			// insert them
		    SQL = "INSERT INTO zones (location,code,country,timezone,hash,timestamp,lat,lon,position) VALUES(" +
		    			 "'" + "Sydney" + "'" + "," +
		    			 "'" + "AU" + "'" + "," +
		    			 "'" + "Australia" + "'" + "," +
		    			 "'" + "Australia/Sydney" + "'" + "," +
				    	 "'" + hash2 + "'" + "," +
		    			 currentTime + "," +
		    			 latitude2 + "," +
		    			 longitude2 + "," + "1)";
		    database.execSQL(SQL);
		    
			// insert them
		    SQL = "INSERT INTO zones (location,code,country,timezone,hash,timestamp,lat,lon,position) VALUES(" +
		    			 "'" + "GMT" + "'" + "," +
		    			 "'" + "GB" + "'" + "," +
		    			 "'" + "United Kingdom" + "'" + "," +
		    			 "'" + "GMT" + "'" + "," +
				    	 "'" + hash3 + "'" + "," +
		    			 currentTime + "," +
		    			 latitude3 + "," +
		    			 longitude3 + "," + "2)";
		    database.execSQL(SQL);

		}
		
		/**
		 * Runs once for a new zones.db. Because hash is UNIQUE, replace in insert deletes an
		 * existing zone with the same location and country and adds a new row with a fresh _id.
		 */
		@Override
		public void onCreate(SQLiteDatabase database) {
			
			// zones table
			database.execSQL ("CREATE TABLE zones (" +
					          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					          "location TEXT DEFAULT \"\"," +
					          "code TEXT DEFAULT \"\"," +
					          "country TEXT DEFAULT \"\"," +
					          "timezone TEXT DEFAULT \"\"," +
					          "hash TEXT DEFAULT \"\" UNIQUE," +
					          "position INTEGER DEFAULT 0," +
					          "lat INTEGER DEFAULT 0," +
					          "lon INTEGER DEFAULT 0," +
					          "timestamp INTEGER DEFAULT 0," +
					          "spare1 TEXT DEFAULT \"\"," +
					          "spare2 TEXT DEFAULT \"\"" +
					          ");");

			// copy the contents of the timezone file into a local file
			copyTimezoneData();
			
			// populate the local zone database with default zones
			insertDefaultZones(database);
			
		}

		/**
		 * Every upgrade copies tzdata again and keeps the rows. Positions are rebuilt only when
		 * coming from version 1.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase database, int prevVers, int newVers) {
			
			if (prevVers == 1)
				renumberPositions(database);
			
			// copy the contents of the timezone file into a local file
			copyTimezoneData();
			
		}
    	
    }
    
    // URI matcher
    protected static UriMatcher uriMatcher;
    
    private SQLiteDatabase database;
    /**
     * Set in onCreate even when the database failed to open.
     */
    private TimeZoneStore.TimeZoneLookup zoneStore = null; // created in onCreate
    
    public TimeZoneStore.TimeZoneLookup getZoneStore() {
    	return zoneStore;
    }
    
    /**
     * Builds one block per zone in position order: "location, country (CC)", then the time at
     * time, then a blank line. The code is cut to two characters and upper-cased, so "usa"
     * becomes "US". The footer is added only when there is at least one zone.
     */
    public String buildZoneListing(long time) {
    	
		String allZones = "";
		
		Date date = new Date(time);
		
		// retrieve all zones
		String[] columnsAll = {"_id", "location", "code", "country", "timezone"};
        Cursor cursor = database.query("zones", columnsAll, null, null, null, null, "position");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String code = cursor.getString(2);
					if (code.length() > 2) {
						code = code.substring(0, 2);
					}
					allZones += cursor.getString(1) + ", " + cursor.getString(3) + " (" + code.toUpperCase() + ")" + "\n";
					String timeZone = cursor.getString(4);
					allZones += TimeZoneFormatter.formatTimeInZone(getContext(), timeZone, date) + "\n";
					allZones += "\n";
				} while (cursor.moveToNext());
			}
			// clean up the cursor
   			cursor.close();
   		}
		if (allZones.length() > 0) {
			allZones += "Created with the TimeMachine (https://play.google.com/store/apps/details?id=com.telrazo.timemachine)" + "\n";
		}

		return allZones;
		
    }
    
    /**
     * Gives each item the other's position, using the positions the caller passes. For example, id
     * 5 at 0 and id 8 at 2 become 2 and 0. When notifyChange is false, the table changes but observers
     * are not notified.
     */
    public void swapPositions(long itemId1, int position1, long itemId2, int position2, boolean notifyChange) {
    	
    	if (database != null) {
	
			String statement = "";
	        
    		// swap the positions
    		statement = "UPDATE zones SET " + "position" + "=" + position2 + " WHERE _id=" + itemId1;
    		database.execSQL(statement);
    		
    		statement = "UPDATE zones SET " + "position" + "=" + position1 + " WHERE _id=" + itemId2;
    		database.execSQL(statement);
	
        	if (notifyChange)
        		getContext().getContentResolver().notifyChange(zonesUri, null);
        	
    	}
    	
    }
    
    // callbacks for the content resolver to call
    
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		int result = 0;
		
		String rowId = "";
		String where = "";
        switch (uriMatcher.match(uri)) {
        // Deleting all zones, or a selection of them, leaves the positions of the remaining rows
        // untouched.
        case ZONES:
            // delete all zones
            result = database.delete("zones", selection, selectionArgs);
            break;
        case ZONES_ID:
            // delete the specified Zone
            rowId = uri.getPathSegments().get(1);
            
            // renumber the positions of the deleted zone and the zones after it
            String[] columnsPosition = {"_id", "position"};
            // retrieve all zones
            Cursor cursor = database.query("zones", columnsPosition, null, null, null, null, "position");
    		if (cursor != null) {
    			if (cursor.moveToFirst()) {
    				boolean remove = false;
    				do {
    					if (remove || rowId.equals(String.valueOf(cursor.getLong(0)))) {
            				ContentValues values = new ContentValues();
        					values.put("position", cursor.getInt(1) - 1);
        					database.update("zones", values, "_id=" + cursor.getLong(0), null);
        					remove = true;
    					}
    				} while (cursor.moveToNext());
    			}
    			// clean up the cursor
       			cursor.close();
       		}
            
            // building the WHERE statement
            where = "_id=" + DatabaseUtils.sqlEscapeString(rowId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
            result = database.delete("zones", where, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Notifies on every call, including when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return result;
		
	}

	@Override
	public String getType(Uri uri) {
		
		String type;
		
        switch (uriMatcher.match(uri)) {
        case ZONES: // all zones
            type = "vnd.android.cursor.dir/vnd.telrazo.timemachinepaid.zones";
            break;
        case ZONES_ID: // single zone
            type = "vnd.android.cursor.item/vnd.telrazo.timemachinepaid.zones";
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

        return type;

	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		
        // The URI is not matched, so any URI of this authority inserts into zones.
        long rowId = 0;
        // _id as nullColumnHack lets empty values take the defaults
       	rowId = database.replace("zones", "_id", initialValues);
        if (rowId > 0) {
            Uri contentUri = ContentUris.withAppendedId(zonesUri, rowId);
            // renumber all the other zones 1, 2, 3 ... after the new one, which also closes the gap
            // a replaced row leaves
            String[] columnsPosition = {"_id", "position"};
            int position = 0;
            // retrieve all other zones
            Cursor cursor = database.query("zones", columnsPosition, "_id!=" + rowId, null, null, null, "position");
    		if (cursor != null) {
    			if (cursor.moveToFirst()) {
    				do {
        				ContentValues values = new ContentValues();
    					values.put("position", ++position);
    					database.update("zones", values, "_id=" + cursor.getLong(0), null);
    				} while (cursor.moveToNext());
    			}
    			// clean up the cursor
       			cursor.close();
       		}
            getContext().getContentResolver().notifyChange(contentUri, null);
            return contentUri;
        }
		throw new SQLException("Failed to insert row into " + uri);
    
	}

	@Override
	public boolean onCreate() {
		
        // getWritableDatabase at version 3 runs onCreate or onUpgrade here, including the tzdata
        // copy and the queries to the other provider.
        Context context = getContext();
		// open the database
        ZonesDbHelper dbHelper = new ZonesDbHelper(context,
				"zones.db",
				null,
				3);
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
        	// database is null
        	database = null;
        	e.printStackTrace();
        }
        zoneStore = TimeZoneStore.getLookup(context.getApplicationContext());
        return (database != null);
        
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		Cursor c = null;
		
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("zones");
        
        // An unmatched URI adds no filter and returns all zones.
        switch (uriMatcher.match(uri)) {
        case ZONES:
            // zones query
            break;
        case ZONES_ID:
            // return the specified Zone
            qb.appendWhere("_id=");
            qb.appendWhereEscapeString(uri.getPathSegments().get(1));
            break;
		}
        
        // sort order
        String orderBy = "";
        // The default order is _id, not position. Callers wanting list order must pass "position".
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "_id ASC";
        } else {
            orderBy = sortOrder;
        }
        // get the database and run the query
        try {
	        c = qb.query(database, projection, selection, selectionArgs, null, null, orderBy);
	        // tell the cursor what URI to watch, so it knows when its source data changes
	        c.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception anException) {
        	anException.printStackTrace();
        }
        return c;
        
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		
		int result = 0;
        String rowId = "";
        String where = "";
        // Observers are notified even when no row matched.
        switch (uriMatcher.match(uri)) {
        case ZONES:
            // update all zones
            result = database.update("zones", values, selection, selectionArgs);
            break;
        case ZONES_ID:
            // update the specified zone
            rowId = uri.getPathSegments().get(1);
            where = "_id=" + DatabaseUtils.sqlEscapeString(rowId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
            result = database.update("zones", values, where, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
		}

        getContext().getContentResolver().notifyChange(uri, null);

        return result;
        
	}

}
