/*
 * Drives the map screen of the app under Robolectric to check how a zone is added from it. Each
 * test starts the app host and its time zone service, opens the map activity, moves the map
 * centre, taps add and waits for the dialog's progress view to disappear before reading the
 * dialog's fields. The helper addFromMap turns a change in degrees into a synthetic touch drag,
 * and firstZone reads the zones provider sorted by position. The geocoder shadow feeds fixed
 * addresses to the search box so that a typed place can resolve to a zone.
 */
package com.telrazo.timemachine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrazo.timemachine.Host;
import com.telrazo.timemachine.R;
import com.telrazo.timemachine.provider.ZonesDataProvider;
import com.telrazo.timemachine.zone.TimeZoneFormatter;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Adding a zone from the map, with the time zone service stand-in answering the lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * The Robolectric application, reused for string resources, display density and the content
     * resolver.
     */
    private Application app;

    @Before
    public void startHost() throws Exception {
        // The host has to be started before the service, and both before any activity is built, so
        // that every lookup made by a test can reach the service.
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
        Host.startTimeZoneService(app);
    }

    @After
    public void stopService() {
        // Runs after every test, including the one that has already stopped the service itself.
        Host.timeZoneService.stop();
    }

    @Test
    public void addsMapCentreZoneAtTop() throws Exception {
        // A zero drag leaves the map at its starting centre, which this test expects to resolve to
        // Europe/Paris.
        final AlertDialog dialog = addFromMap(0, 0);

        assertEquals("Europe/Paris", text(dialog, R.id.timezone));
        assertFalse(text(dialog, R.id.display).isEmpty());
        // The expected offset is computed for the current moment, so it follows daylight saving in
        // the same way the dialog does.
        assertEquals(TimeZoneFormatter.formatUtcOffset(TimeZone.getTimeZone("Europe/Paris").getOffset(System.currentTimeMillis())),
                text(dialog, R.id.offset));
        // The country is read from tag tag_1 on the location view, not from its text.
        assertEquals("France", dialog.findViewById(R.id.location).getTag(R.id.tag_1));
        ImageView flag = (ImageView) dialog.findViewById(R.id.country_pic);
        assertEquals(View.VISIBLE, flag.getVisibility());
        assertNotNull(flag.getDrawable());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new zone only counts as added once the provider's lowest-position row has it, which
        // shows it was placed at the top.
        Host.waitFor(() -> "Europe/Paris".equals(firstZone()));
        assertEquals("Europe/Paris", firstZone());
    }

    @Test
    public void showsNetworkErrorWithoutService() throws Exception {
        // The service is stopped before the dialog opens, so the lookup can only fail.
        Host.timeZoneService.stop();
        AlertDialog dialog = addFromMap(0, 0);

        // The error text is the network message followed by ": 0", and the details panel stays
        // hidden.
        assertEquals(app.getString(R.string.error_network) + ": 0", text(dialog, R.id.error_desc));
        assertEquals(View.GONE, dialog.findViewById(R.id.tz_details).getVisibility());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void showsMatchingErrorForOpenSea() throws Exception {
        // drag from Paris (48.8567, 2.3508) to Point Nemo (-48.8767, -123.3933) in the South Pacific
        AlertDialog dialog = addFromMap(-48.8767 - 48.8567, -123.3933 - 2.3508);

        // A point at sea gets the matching error instead of a zone, and the OK button stays
        // disabled.
        assertEquals(app.getString(R.string.error_tz_matching), text(dialog, R.id.error_desc));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.error).getVisibility());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    /** Three typed characters bring the geocoder's suggestions; one moves the map there and names the zone. */
    @Test
    @Config(shadows = GeocoderWithAddresses.class)
    public void suggestionMovesMapAndNamesZone() throws Exception {
        Address sydney = new Address(Locale.US);
        sydney.setAddressLine(0, "Sydney NSW");
        sydney.setAddressLine(1, "Australia");
        sydney.setLatitude(-33.8688);
        sydney.setLongitude(151.2093);
        // The shadow reads this static list, so the address has to be set before the activity is
        // built.
        GeocoderWithAddresses.addresses = Collections.singletonList(sydney);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        final AutoCompleteTextView input = (AutoCompleteTextView) activity.findViewById(R.id.location_input);

        input.setText("Sy");
        // After two characters and an idle main looper the adapter is still empty, which shows the
        // geocoder is not asked yet.
        ShadowLooper.idleMainLooper();
        assertEquals(0, input.getAdapter().getCount());
        input.setText("Syd");
        // The suggestion text joins the address lines with ", ".
        Host.waitFor(() -> input.getAdapter().getCount() > 0);
        assertEquals("Sydney NSW, Australia", input.getAdapter().getItem(0));

        input.setText("Sydney NSW, Australia");
        // Choosing item 0 moves the map to the address. The parent and view arguments are null
        // because only the position is needed.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
        activity.findViewById(R.id.add_loc_btn).performClick();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Add opens the same lookup dialog as on the map, and its location field takes the chosen
        // suggestion's text.
        Host.waitFor(() -> dialog.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals("Australia/Sydney", text(dialog, R.id.timezone));
        assertEquals("Sydney NSW, Australia", text(dialog, R.id.location));
    }

    /** The device's geocoder, giving the addresses a test sets. */
    @Implements(Geocoder.class)
    public static class GeocoderWithAddresses {
        /**
         * Static and shared by every test that installs the shadow. It keeps its value between
         * tests until it is set again.
         */
        static List<Address> addresses;

        @Implementation
        protected static boolean isPresent() {
            // Makes Geocoder.isPresent report true, so the address search is available.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Ignores both the name and the limit and returns the same list for every query.
            return addresses;
        }
    }

    /**
     * Opens the map screen, drags the map centre by the given degrees, taps "add" and waits for
     * the lookup to finish.
     */
    private AlertDialog addFromMap(double dLatitude, double dLongitude) throws Exception {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        View map = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // the stand-in map shows 256 dp per 360 degrees at the start's zoom 3; dragging up moves south
        float perDegree = 256 * 8 * app.getResources().getDisplayMetrics().density / 360f;
        // perDegree is 256 * 8 / 360 ≈ 5.689 px at density 1. For the open-sea case, dLongitude ≈
        // -125.744 gives a move of x ≈ +715 px, and dLatitude ≈ -97.733 gives y ≈ -556 px, an
        // upward drag.
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // All three events share one down time, so the view handles them as a single gesture from
        // the origin.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE,
                (float) (-dLongitude * perDegree), (float) (dLatitude * perDegree), 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));

        activity.findViewById(R.id.add_loc_btn).performClick();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is returned only after its lookup has finished, whether it succeeded or
        // failed.
        Host.waitFor(() -> dialog.findViewById(R.id.progress).getVisibility() == View.GONE);
        return dialog;
    }

    private static String text(AlertDialog dialog, int id) {
        // Assumes the view with this id is a TextView in the dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String firstZone() {
        try (Cursor cursor = app.getContentResolver().query(ZonesDataProvider.zonesUri,
                new String[]{"timezone"}, null, null, "position")) {
            // Returns null when the provider has no rows.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
