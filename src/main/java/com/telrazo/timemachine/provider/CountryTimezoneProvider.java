/*
 * Serves two SQLite tables, Country and Timezone, plus a TimezoneView with one Timezone row per
 * distinct name, through content URIs and three direct lookup methods. The nested helper builds
 * the schema, then fills it by running SQL statements read from a gzip-compressed asset, and an
 * upgrade drops everything and rebuilds it the same way. The callbacks turn each URI into a
 * matcher code, then into a table name and an optional "_id=" condition. The matcher and the three
 * public URIs are static fields that a subclass's static initializer must fill before the
 * callbacks use them. Writes notify observers of the changed URI and, except for country inserts,
 * of the view URI as well.
 */
package com.telrazo.timemachine.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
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

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class CountryTimezoneProvider extends ContentProvider {

    /*
     * countries : a URI to return a list of all the countries
     * countries/4 : a URI to return a single country, whose row ID is '4'
     * timezones : a URI to return a list of all the timezones
     * timezones/1 : a URI to return a single timezone, whose row ID is '1'
     * timezonesview : a URI to return a list of all the timezones grouped by name
     * timezonesview/1 : a URI to return a single grouped timezone, whose row ID is '1'
     */

    protected static final String AUTHORITY = "com.telrazo.timemachine";
    protected static final String CONST_COUNTRIES = "countries";
    protected static final String CONST_TIMEZONES = "timezones";
    protected static final String CONST_TIMEZONES_VIEW = "timezonesview";
    
    // set by the concrete provider
    public static Uri countriesUri;
    /**
     * These stay null until the subclass's static block assigns them; insert builds returned row
     * URIs from the first two, and delete, update and timezone inserts also notify
     * timezonesViewUri.
     */
    public static Uri timezonesUri;
    public static Uri timezonesViewUri;
    
    // URI matcher definitions
    protected static final int COUNTRIES = 1;
    /**
     * Matcher codes; a URI matching none of them reaches the exception-throwing default in delete,
     * getType and update, and the SQLException path in insert.
     */
    protected static final int COUNTRIES_ID = 2;
    protected static final int TIMEZONES = 3;
    protected static final int TIMEZONES_ID = 4;
    protected static final int TIMEZONES_VIEW = 5;
    protected static final int TIMEZONES_VIEW_ID = 6;
    
    // database helper class
    private static class CountryTimezoneDbHelper extends SQLiteOpenHelper {
    	
    	/**
    	 * Kept so onCreate can open the asset; the provider passes the application context here.
    	 */
    	private Context context = null;
        
		public CountryTimezoneDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			
			super(context, name, factory, version);
			this.context = context;
			
		}

		/**
		 * SQLiteOpenHelper runs onCreate inside a transaction, so the schema and the loaded rows
		 * are committed together. The view's GROUP BY name has no aggregates, so it yields one row
		 * per distinct name, and SQLite takes the other columns, including _id, from one row of
		 * that group.
		 */
		@Override
		public void onCreate(SQLiteDatabase database) {
			
			// countries table
			database.execSQL ("CREATE TABLE IF NOT EXISTS Country (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
												 				  "code TEXT DEFAULT '', " +
												 				  "name TEXT DEFAULT '');");
			
			// timezones table
			database.execSQL ("CREATE TABLE IF NOT EXISTS Timezone (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
												 				   "timezone TEXT DEFAULT '', " +
												 				   "code TEXT DEFAULT '', " +
												 				   "name TEXT DEFAULT '', " +
												 				   "lat INTEGER DEFAULT 0, " +
												 				   "lon  INTEGER DEFAULT 0);");
			
			// timezones view, grouped by the timezone name

            database.execSQL("CREATE VIEW IF NOT EXISTS TimezoneView AS SELECT " +
                             "Timezone._id AS _id," +
                             "Timezone.timezone AS timezone," +
                             "Timezone.code AS code," +
                             "Timezone.name AS name," +
                             "Timezone.lat AS lat," +
                             "Timezone.lon AS lon " +
                             "FROM Timezone GROUP BY Timezone.name;");
			
			// indices
			database.execSQL("CREATE INDEX IF NOT EXISTS coNameIndex ON Country (name);");
			database.execSQL("CREATE INDEX IF NOT EXISTS tzCodeIndex ON Timezone (code);");

			// initialise the database from the compressed SQL statements in the assets
			String data = "";
			// The asset is read line by line through gzip decompression, and each completed
			// statement is executed at once on the database being created.
			try {
				InputStream gzipFile = context.getAssets().open("timemachine");
				GZIPInputStream zis = new GZIPInputStream(
		                new BufferedInputStream(gzipFile));
				try {
		            BufferedReader reader = new BufferedReader(new InputStreamReader(zis));
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		            	// Lines of three characters or fewer are skipped. Every other line is
		            	// appended with no separator, so a statement split over two lines, such as
		            	// "INSERT ... VALUES (1," and "'a','b');", becomes one string.
		            	if (line.length() > 3) {
			            	// concatenate lines into a single statement, executing it once
		            		// the end of the statement is reached
			            	data = data.concat(line);
	            			// A line containing ");" anywhere ends the statement: the buffer runs
	            			// as one execSQL and is cleared. Text after the last such line is
	            			// never executed.
	            			if (line.contains(");")) {
		            			database.execSQL(data);
		            			data = "";
		            		}
		            	}
		            }
		            if (reader != null) {
		            	reader.close();
		            }
		        } finally {
		            zis.close();
		        }
				gzipFile.close();
			} catch (IOException e) {
				// An IOException is only printed and onCreate still returns, so the database is
				// created with whatever statements ran before the failure.
				e.printStackTrace();
			}
			
		}

		/**
		 * An upgrade drops both tables, the view and the indices, then rebuilds and reloads from
		 * the asset, so rows written through insert or update are lost.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase database, int prevVers, int newVers) {
			
			database.execSQL("DROP TABLE IF EXISTS Country");
			database.execSQL("DROP TABLE IF EXISTS Timezone");
			database.execSQL("DROP VIEW IF EXISTS TimezoneView");
			
			// indices
			database.execSQL("DROP INDEX IF EXISTS coNameIndex");
			database.execSQL("DROP INDEX IF EXISTS tzCodeIndex");

			onCreate(database);
			
		}
    	
    }
    
    // URI matcher
    protected static UriMatcher uriMatcher;
    
    /**
     * Null when the helper could not open the database, in which case onCreate returns false.
     */
    private SQLiteDatabase database;
    private Context context = null;
    private ContentResolver contentResolver = null;
    
    /**
     * Matches the timezone column exactly, with the argument escaped by sqlEscapeString, so
     * "O'Hare" becomes 'O''Hare'. Returns the name of the first row the unordered query gives, or
     * "" when none matches, where the other two lookups return null.
     */
    public String getTimezoneName(String aTimezone) {
    	
    	// returns the name of a timezone
    	
    	String[] columnsName = {"_id", "name"};
        aTimezone = DatabaseUtils.sqlEscapeString(aTimezone);
    	// retrieve the matching timezone
        Cursor cursor = database.query("Timezone", columnsName, "timezone=" + aTimezone, null, null, null, null);
        String name = "";
        if (cursor != null) {
            if (cursor.moveToFirst())
            	name = cursor.getString(1);
            cursor.close();
        }
        
        return name;
    	
    }
    
    /**
     * Same lookup as getTimezoneName but reads the code column, returning null when no row
     * matches.
     */
    public String getTimezoneCode(String aTimezone) {
    	
    	// returns the code of a timezone
    	
    	String code = null;
    	
    	String[] columnsCode = {"_id", "code"};
        aTimezone = DatabaseUtils.sqlEscapeString(aTimezone);
    	// retrieve the matching timezone
        Cursor cursor = database.query("Timezone", columnsCode, "timezone=" + aTimezone, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
            	code = cursor.getString(1);
            cursor.close();
        }
        
        return code;
    	
    }
    
    /**
     * Looks up Country by exact code with the same escaping, returning the first row's name or
     * null when no row matches.
     */
    public String getCountryName(String aCode) {

    	String name = null;
    	
    	// returns the country name for a code
    	String[] columnsName = {"_id", "name"};
        aCode = DatabaseUtils.sqlEscapeString(aCode);
        // retrieve the matching country
        Cursor cursor = database.query("Country", columnsName, "code=" + aCode, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
            	name = cursor.getString(1);
            cursor.close();
        }
       
        return name;
    	
    }

	/**
	 * Handles only the two tables; view URIs throw IllegalArgumentException. For an id URI the
	 * path segment is escaped and ANDed with the caller's selection: "countries/4" with "code=?"
	 * becomes "_id='4' AND (code=?)". The quoted '4' still matches the integer 4 because _id has
	 * integer affinity. Returns the row count from SQLiteDatabase.delete.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		int result = 0;
		
		String rowId = "";
		String where = "";
		boolean contentModified = false;
        switch (uriMatcher.match(uri)) {
        case COUNTRIES:
            // delete all Countries
            result = database.delete("Country", selection, selectionArgs);
            contentModified = true;
            break;
        case COUNTRIES_ID:
            // delete the specified Country
            rowId = uri.getPathSegments().get(1);
            // building the WHERE statement
            where = "_id=" + DatabaseUtils.sqlEscapeString(rowId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
            result = database.delete("Country", where, selectionArgs);
            contentModified = true;
            break;
        case TIMEZONES:
            // delete all Timezones
            result = database.delete("Timezone", selection, selectionArgs);
            contentModified = true;
            break;
        case TIMEZONES_ID:
            // delete the specified Timezone
            rowId = uri.getPathSegments().get(1);
            // building the WHERE statement
            where = "_id=" + DatabaseUtils.sqlEscapeString(rowId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
            result = database.delete("Timezone", where, selectionArgs);
            contentModified = true;
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

        // Every branch that does not throw sets contentModified, so observers are notified even
        // when no row was removed, and country deletes notify the view URI too.
        if (contentModified) {
            // notify registered clients of modification
			contentResolver.notifyChange(uri, null);
			contentResolver.notifyChange(timezonesViewUri, null);
        }
		
		return result;
		
	}

	/**
	 * Gives dir types for whole-table URIs and item types for id URIs. The view codes are
	 * recognised here, although delete, insert and update throw for them.
	 */
	@Override
	public String getType(Uri uri) {
		
		String type;
		
        switch (uriMatcher.match(uri)) {
        case COUNTRIES:
            type = "vnd.android.cursor.dir/vnd.timemachine.country";
            break;
        case COUNTRIES_ID:
            type = "vnd.android.cursor.item/vnd.timemachine.country";
            break;
        case TIMEZONES:
            type = "vnd.android.cursor.dir/vnd.timemachine.timezone";
            break;
        case TIMEZONES_ID:
            type = "vnd.android.cursor.item/vnd.timemachine.timezone";
            break;
        case TIMEZONES_VIEW: // grouped
            type = "vnd.android.cursor.dir/vnd.timemachine.timezoneview";
            break;
        case TIMEZONES_VIEW_ID:
            type = "vnd.android.cursor.item/vnd.timemachine.timezoneview";
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

        return type;

	}

	/**
	 * Only the two table URIs insert; any other URI, or a replace that returns -1, reaches the
	 * SQLException. replace first deletes a row that conflicts on _id, so values carrying an
	 * existing _id overwrite that row.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		
        long rowId = 0; 
        switch (uriMatcher.match(uri)) {
        case COUNTRIES:
            // insert a new Country (_id as nullColumnHack lets empty values take the defaults)
        	rowId = database.replace("Country", "_id", initialValues);
            // Country inserts notify only the new row's URI; the timezone branch below also
            // notifies the view.
            if (rowId > 0) {
                Uri contentUri = ContentUris.withAppendedId(countriesUri, rowId);
                contentResolver.notifyChange(contentUri, null);
                return contentUri;
            }
            break;
        case TIMEZONES:
            // insert a new Timezone (_id as nullColumnHack lets empty values take the defaults)
        	rowId = database.replace("Timezone", "_id", initialValues);
            if (rowId > 0) {
                Uri contentUri = ContentUris.withAppendedId(timezonesUri, rowId);
                contentResolver.notifyChange(contentUri, null);
                contentResolver.notifyChange(timezonesViewUri, null);
                return contentUri;
            }
            break;
		}
		throw new SQLException("Failed to insert row into " + uri);
    
	}

	/**
	 * contentResolver is taken before context is switched to the application context, and the
	 * helper is built with the switched context.
	 */
	@Override
	public boolean onCreate() {
		
        context = getContext();
        if (context != null) {
        	contentResolver = context.getContentResolver();
        	// the database helper uses the application context
        	context = context.getApplicationContext();
        }
		// open the database
        CountryTimezoneDbHelper dbHelper = new CountryTimezoneDbHelper(context,
				"timemachine.db",
				null,
				11);
        // The first getWritableDatabase call runs the helper's onCreate or onUpgrade, so a fresh
        // install loads the whole asset here, before the provider reports ready.
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
        	database = null;
        }
        // Returns false when the database could not be opened.
        return (database != null);
        
	}

	/**
	 * Unlike the write methods, this accepts view URIs. An id URI adds an escaped _id condition,
	 * which SQLiteQueryBuilder ANDs with the caller's selection.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
        case COUNTRIES:
            // countries query
            qb.setTables("Country");
            break;
        case COUNTRIES_ID:
            // return the specified Country
            qb.setTables("Country");
            qb.appendWhere("_id=");
            qb.appendWhereEscapeString(uri.getPathSegments().get(1));
            break;
        case TIMEZONES:
            // timezones query
            qb.setTables("Timezone");
            break;
        case TIMEZONES_ID:
            // return the specified Timezone
            qb.setTables("Timezone");
            qb.appendWhere("_id=");
            qb.appendWhereEscapeString(uri.getPathSegments().get(1));
            break;
        case TIMEZONES_VIEW:
            // timezones grouped by name
            qb.setTables("TimezoneView");
            break;
        case TIMEZONES_VIEW_ID:
            // return the specified grouped Timezone
            qb.setTables("TimezoneView");
            qb.appendWhere("_id=");
            qb.appendWhereEscapeString(uri.getPathSegments().get(1));
            break;
		}
        // sort order
        String orderBy = null;
        // With no sortOrder every case orders by "code ASC"; a caller's sortOrder is passed
        // through unchanged.
        if (TextUtils.isEmpty(sortOrder)) {
            switch (uriMatcher.match(uri)) {
            case COUNTRIES:
            case COUNTRIES_ID:
                orderBy = "code ASC";
                break;
            case TIMEZONES:
            case TIMEZONES_ID:
                orderBy = "code ASC";
                break;
            case TIMEZONES_VIEW: // grouped
            case TIMEZONES_VIEW_ID:
                orderBy = "code ASC";
                break;
            }
        } else {
            orderBy = sortOrder;
        }
        // get the database and run the query
        Cursor c = qb.query(database, projection, selection, selectionArgs, null, null, orderBy); 
        // tell the cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(contentResolver, uri);
        // The cursor is registered on the requested URI, so the notifyChange calls in the write
        // methods can mark it stale.
        return c;
        
	}

	/**
	 * Same pattern as delete: table and id URIs only, with view URIs throwing
	 * IllegalArgumentException. Returns the number of rows changed, and observers are notified
	 * even when that is zero.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		
		int result = 0;
        String rowId = "";
        String where = "";
        boolean contentModified = false;
        switch (uriMatcher.match(uri)) {
        case COUNTRIES:
            // update all countries
            result = database.update("Country", values, selection, selectionArgs);
            contentModified = true;
            break;
        case TIMEZONES:
            // update all timezones
            result = database.update("Timezone", values, selection, selectionArgs);
            contentModified = true;
            break;
        case COUNTRIES_ID:
            // update the specified country
            rowId = uri.getPathSegments().get(1);
            where = "_id=" + DatabaseUtils.sqlEscapeString(rowId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
            result = database.update("Country", values, where, selectionArgs);
            contentModified = true;
            break;
        case TIMEZONES_ID:
            // update the specified Timezone
            rowId = uri.getPathSegments().get(1);
            where = "_id=" + DatabaseUtils.sqlEscapeString(rowId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
            result = database.update("Timezone", values, where, selectionArgs);
            contentModified = true;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
		}

        if (contentModified) {
            contentResolver.notifyChange(uri, null);
            contentResolver.notifyChange(timezonesViewUri, null);
        }

        return result;
        
	}

}
