/*
 * Checks the two content providers through the ContentResolver, as the app uses them. One
 * authority serves countries, timezones and their grouped view; the other serves the ordered zones
 * list. Every test runs Host.start first, so the providers exist as they would on a device. The
 * helpers read a cursor into strings and close it, and expect asserts the exact exception class a
 * call throws.
 */
package com.telrazo.timemachine.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.telrazo.timemachine.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    /**
     * Table URIs; appending a row id addresses a single row.
     */
    private static final Uri COUNTRIES = Uri.parse("content://com.telrazo.timemachine/countries");
    private static final Uri TIMEZONES = Uri.parse("content://com.telrazo.timemachine/timezones");
    private static final Uri VIEW = Uri.parse("content://com.telrazo.timemachine/timezonesview");
    /**
     * The zones provider has its own authority.
     */
    private static final Uri ZONES = Uri.parse("content://com.telrazo.timemachine.zones/zones");
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the providers are created in initOrder before the first query.
        Host.start(RuntimeEnvironment.getApplication());
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Country search as ChooseActivity runs it, default order, and insert/query/update/delete by id. */
    @Test
    public void countries() {
        // LIKE "Ge%" with ascending name order gives exactly these two seeded countries.
        assertEquals("[Georgia, Germany]", column(resolver.query(COUNTRIES, null, "name LIKE ?", new String[] {"Ge%"}, "name ASC"), "name").toString());
        // There are 247 seeded countries, and the default order puts "AD" first.
        assertEquals(247, count(resolver.query(COUNTRIES, null, null, null, null)));
        assertEquals("AD", column(resolver.query(COUNTRIES, null, null, null, null), "code").get(0));

        ContentValues values = new ContentValues();
        values.put("code", "XX");
        values.put("name", "Xland");
        Uri row = resolver.insert(COUNTRIES, values);
        // The new row gets id 248, one past the seeded rows.
        assertEquals(COUNTRIES + "/248", row.toString());
        values.put("name", "Yland");
        assertEquals(1, resolver.update(row, values, null, null));
        assertEquals("[Yland]", column(resolver.query(row, null, null, null, null), "name").toString());
        // With an id URI the selection also applies: code is XX, so "YY" deletes nothing.
        assertEquals(0, resolver.delete(row, "code=?", new String[] {"YY"}));
        assertEquals(1, resolver.delete(row, "code=?", new String[] {"XX"}));
        // Back to the seeded count.
        assertEquals(247, count(resolver.query(COUNTRIES, null, null, null, null)));
    }

    /** Timezones insert/update/delete notify the view, which groups timezones by name. */
    @Test
    public void timezonesAndGroupedView() {
        String[] au = {"AU"};
        ContentValues values = new ContentValues();
        values.put("timezone", "Australia/Sydney");
        values.put("code", "AU");
        values.put("name", "Sydney");
        Uri row = resolver.insert(TIMEZONES, values);
        // A change to timezones must notify the view's URI, so cursors on the view refresh.
        assertTrue(shadowOf(resolver).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(VIEW)));
        // With the new row, AU has 13 timezone rows.
        assertEquals(13, count(resolver.query(TIMEZONES, null, "code=?", au, null)));
        Cursor view = resolver.query(VIEW, new String[] {"_id", "timezone", "name"}, "code=?", au, "name ASC");
        // The view shows only 12 because it groups by name, and "Sydney" already existed, so the
        // two Sydney rows share one view row.
        assertEquals(12, view.getCount());
        view.moveToFirst();
        // Querying the view by the id of its first row gives only Adelaide, the first AU name.
        assertEquals("[Adelaide]", column(resolver.query(Uri.withAppendedPath(VIEW, view.getString(0)), null, null, null, null), "name").toString());
        view.close();

        values.put("name", "Sydney South");
        assertEquals(1, resolver.update(row, values, null, null));
        // Renamed to "Sydney South", the row has its own name, and the view shows 13.
        assertEquals(13, count(resolver.query(VIEW, null, "code=?", au, null)));
        assertEquals(1, resolver.delete(row, null, null));
        // The deleted id now gives an empty cursor rather than an error.
        assertEquals("[]", column(resolver.query(row, null, null, null, null), "name").toString());
    }

    /** The getType strings; unsupported URIs throw; view URIs reject delete and update, id URIs reject insert. */
    @Test
    public void typesAndUnsupportedUris() {
        // Each path, with and without an id, has a dir or an item type.
        String[] uris = {"countries", "countries/1", "timezones", "timezones/1", "timezonesview", "timezonesview/1"};
        String[] types = {"dir/vnd.timemachine.country", "item/vnd.timemachine.country", "dir/vnd.timemachine.timezone",
                "item/vnd.timemachine.timezone", "dir/vnd.timemachine.timezoneview", "item/vnd.timemachine.timezoneview"};
        for (int i = 0; i < uris.length; i++) {
            assertEquals("vnd.android.cursor." + types[i], resolver.getType(Uri.withAppendedPath(Uri.parse("content://com.telrazo.timemachine"), uris[i])));
        }
        // The zones provider uses its own vendor type names.
        assertEquals("vnd.android.cursor.dir/vnd.telrazo.timemachinepaid.zones", resolver.getType(ZONES));
        assertEquals("vnd.android.cursor.item/vnd.telrazo.timemachinepaid.zones", resolver.getType(Uri.withAppendedPath(ZONES, "1")));

        ContentProviderClient countriesClient = resolver.acquireContentProviderClient(COUNTRIES);
        ContentProviderClient zonesClient = resolver.acquireContentProviderClient(ZONES);
        // The provider objects are taken directly, so getType on an unknown path is called without
        // the resolver in between.
        ContentProvider countries = countriesClient.getLocalContentProvider();
        ContentProvider zones = zonesClient.getLocalContentProvider();
        Uri other = Uri.parse("content://com.telrazo.timemachine/other");
        Uri zonesOther = Uri.parse("content://com.telrazo.timemachine.zones/other");
        expect(IllegalArgumentException.class, () -> countries.getType(other));
        expect(IllegalArgumentException.class, () -> zones.getType(zonesOther));
        expect(IllegalArgumentException.class, () -> resolver.delete(other, null, null));
        // The view is read-only: delete and update throw IllegalArgumentException, with or without
        // an id.
        expect(IllegalArgumentException.class, () -> resolver.delete(VIEW, null, null));
        expect(IllegalArgumentException.class, () -> resolver.delete(Uri.withAppendedPath(VIEW, "1"), null, null));
        expect(IllegalArgumentException.class, () -> resolver.update(VIEW, new ContentValues(), null, null));
        expect(IllegalArgumentException.class, () -> resolver.update(Uri.withAppendedPath(VIEW, "1"), new ContentValues(), null, null));
        // Insert on an id URI or on the view throws SQLException instead.
        expect(SQLException.class, () -> resolver.insert(Uri.withAppendedPath(COUNTRIES, "1"), new ContentValues()));
        expect(SQLException.class, () -> resolver.insert(VIEW, new ContentValues()));
        expect(IllegalArgumentException.class, () -> resolver.delete(zonesOther, null, null));
        expect(IllegalArgumentException.class, () -> resolver.update(zonesOther, new ContentValues(), null, null));
        // A query on an unknown zones path is not rejected; it returns the three seeded zones.
        assertEquals(3, count(resolver.query(zonesOther, null, null, null, null)));
        countriesClient.close();
        zonesClient.close();
    }

    /** Seeded zones with their coordinates; insert shifts the others down, same hash replaces, id delete renumbers. */
    @Test
    public void zones() {
        // Seeded rows ordered by position. lat and lon are stored as integers, and hash joins the
        // location with the country name.
        Cursor seeded = resolver.query(ZONES, new String[] {"location", "timezone", "lat", "lon", "hash", "position"}, null, null, "position");
        assertEquals("New York America/New_York 40714167 -74006389 New YorkUnited States 0", row(seeded, 0));
        assertEquals("Sydney Australia/Sydney -33866667 151216667 SydneyAustralia 1", row(seeded, 1));
        assertEquals("GMT GMT 51476900 -500 GMTUnited Kingdom 2", row(seeded, 2));
        seeded.close();

        ContentValues values = new ContentValues();
        values.put("location", "Paris");
        values.put("timezone", "Europe/Paris");
        values.put("hash", "ParisFrance");
        // Seeded ids are 1 to 3, so Paris gets 4. It goes in at position 0 and the others move
        // down.
        assertEquals(ZONES + "/4", resolver.insert(ZONES, values).toString());
        assertEquals("[Paris, New York, Sydney, GMT]", locations());
        assertEquals("[0, 1, 2, 3]", column(resolver.query(ZONES, null, null, null, "position"), "position").toString());
        // Id 2 is Sydney; deleting it closes the gap in positions.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(ZONES, "2"), null, null));
        assertEquals("[Paris, New York, GMT]", locations());
        assertEquals("[0, 1, 2]", column(resolver.query(ZONES, null, null, null, "position"), "position").toString());

        values.put("location", "Paris 2");
        // Same hash "ParisFrance", so the old Paris row is replaced by a new row with id 5, and
        // there are still three rows.
        assertEquals(ZONES + "/5", resolver.insert(ZONES, values).toString());
        assertEquals("[Paris 2, New York, GMT]", locations());

        values.clear();
        values.put("location", "Greenwich");
        // Id 3 is the seeded GMT row, and only its location changes.
        assertEquals(1, resolver.update(Uri.withAppendedPath(ZONES, "3"), values, null, null));
        assertEquals("[Greenwich]", column(resolver.query(Uri.withAppendedPath(ZONES, "3"), null, null, null, null), "location").toString());
        // A delete without an id removes all three rows.
        assertEquals(3, resolver.delete(ZONES, null, null));
    }

    private String locations() {
        return column(resolver.query(ZONES, null, null, null, "position"), "location").toString();
    }

    /**
     * getString turns the number columns into text too, so one row prints as a single line.
     */
    private static String row(Cursor cursor, int position) {
        cursor.moveToPosition(position);
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            fields.add(cursor.getString(i));
        }
        return String.join(" ", fields);
    }

    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    private static void expect(Class<? extends Exception> type, Runnable call) {
        try {
            call.run();
            // fail throws AssertionError, which is not an Exception, so it passes the catch below
            // and the test fails.
            fail("expected " + type.getSimpleName());
        } catch (Exception e) {
            // The class must match exactly, so a subclass of the expected type fails.
            assertEquals(type, e.getClass());
        }
    }
}
