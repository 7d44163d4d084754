/*
 * Drives ChooseActivity under Robolectric. Before each test, the activity is freshly set up, its
 * country list has loaded and its toolbar search is already expanded. The tests then type queries
 * into that SearchView and read the expandable list through its adapter. One test narrows the list
 * to a single country, opens a city's dialog, renames the city and confirms it. It then checks
 * that the new zone sits first in the zones provider and in a new MainActivity's list. The other
 * test checks prefix filtering, the empty view, and that collapsing the search brings the full
 * list back. The private helpers read the adapter and the provider directly rather than the
 * screen.
 */
package com.telrazo.timemachine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.telrazo.timemachine.Host;
import com.telrazo.timemachine.R;
import com.telrazo.timemachine.provider.ZonesDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adding a zone from the country list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseActivityTest {
    private Application app;
    private ChooseActivity activity;
    /**
     * The list with id agency_routes holds one group per country, each with its cities as
     * children; groups() and names() read it through its adapter.
     */
    private ExpandableListView countries;
    private MenuItem searchItem;
    private SearchView searchView;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
        activity = Robolectric.buildActivity(ChooseActivity.class).setup().get();
        countries = (ExpandableListView) activity.findViewById(R.id.agency_routes);
        // The adapter fills after setup, so the search is opened only once at least one country
        // group exists.
        Host.waitFor(() -> groups() > 0);
        searchItem = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Expanding the action view first puts the SearchView in place, so the tests' setQuery
        // calls act on the live query box.
        searchItem.expandActionView();
        searchView = (SearchView) searchItem.getActionView();
    }

    /** Flagged countries, a search down to one expanded country, a city's add dialog; OK adds it on top. */
    @Test
    public void addsCityFromSearchedCountry() throws Exception {
        View first = countries.getChildAt(0);
        // The flag view's tag_0 carries the country code once its image is bound, so the wait
        // ensures the drawable check below sees a loaded flag.
        Host.waitFor(() -> "AF".equals(first.findViewById(R.id.country_pic).getTag(R.id.tag_0)));
        assertEquals("AFGHANISTAN", ((TextView) first.findViewById(R.id.country)).getText().toString());
        assertTrue(((AppCompatImageView) first.findViewById(R.id.country_pic)).getDrawable() != null);

        searchView.setQuery("Ger", false);
        ExpandableListAdapter adapter = countries.getExpandableListAdapter();
        // The filter is applied after setQuery returns, so the wait covers both the drop to one
        // group and that group's two cities being present.
        Host.waitFor(() -> groups() == 1 && adapter.getChildrenCount(0) == 2);
        assertTrue(countries.isGroupExpanded(0));
        // Column 1 of a group cursor is the country name; names() reads the same column.
        assertEquals("Germany", ((Cursor) adapter.getGroup(0)).getString(1));

        // With group 0 expanded, flat position 0 is the group and flat position 1 is its first
        // child, so this clicks Germany's first city and opens the add dialog.
        countries.performItemClick(null, 1, adapter.getChildId(0, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText location = (EditText) dialog.findViewById(R.id.location);
        assertEquals("Berlin", location.getText().toString());
        assertEquals("Europe/Berlin", ((TextView) dialog.findViewById(R.id.timezone)).getText().toString());
        // The offset is matched as either +01:00 or +02:00 because Berlin's offset depends on
        // daylight time at run time.
        assertTrue(((TextView) dialog.findViewById(R.id.offset)).getText().toString().matches("UTC\\+0[12]:00"));
        AppCompatImageView flag = (AppCompatImageView) dialog.findViewById(R.id.country_pic);
        Host.waitFor(() -> flag.getDrawable() != null);
        assertTrue(flag.getDrawable() != null);
        // The one-element array lets the lambda hand the camera target out; the assert below
        // relies on the callback having already run when getMapAsync returns.
        LatLng[] target = new LatLng[1];
        ((MapView) dialog.findViewById(R.id.mapView)).getMapAsync(map -> target[0] = map.getCameraPosition().target);
        assertEquals(52.5, target[0].latitude, 1e-6);

        location.setText("Home");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The renamed city is expected at position 0, ahead of the three zones already present.
        List<String> added = Arrays.asList("Home", "New York", "Sydney", "GMT");
        Host.waitFor(() -> added.equals(zones()));
        // Confirming the dialog also finishes ChooseActivity.
        assertTrue(activity.isFinishing());
        assertEquals(added, zones());

        // A new MainActivity reads the same provider, so its first of four rows must be the added
        // zone.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.locations);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() > 0);
        assertEquals("Home", ((TextView) list.getChildAt(0).findViewById(R.id.location)).getText().toString());
    }

    /** The search matches name prefixes only, no match shows the empty view, closing it lists all again. */
    @Test
    public void searchFiltersByPrefix() throws Exception {
        // Taken before any query, so the final collapse can be compared with the unfiltered count.
        int all = groups();
        View empty = activity.findViewById(R.id.no_countries);

        searchView.setQuery("land", false);
        // A query matching no group swaps the list for the no_countries view.
        Host.waitFor(() -> groups() == 0);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, countries.getVisibility());

        searchView.setQuery("Ge", false);
        Host.waitFor(() -> groups() > 0);
        assertEquals(Arrays.asList("Georgia", "Germany"), names());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, countries.getVisibility());
        // Unlike the single-result search above, a search with two results leaves every group
        // collapsed.
        assertTrue(!countries.isGroupExpanded(0) && !countries.isGroupExpanded(1));

        // Collapsing the action view clears the query; the count is compared with the expected
        // total only after the wait.
        searchItem.collapseActionView();
        Host.waitFor(() -> groups() == all);
        assertEquals(247, all);
    }

    private int groups() {
        return countries.getExpandableListAdapter().getGroupCount();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < groups(); i++) {
            names.add(((Cursor) countries.getExpandableListAdapter().getGroup(i)).getString(1));
        }
        return names;
    }

    private List<String> zones() {
        List<String> locations = new ArrayList<>();
        Cursor cursor = app.getContentResolver().query(ZonesDataProvider.zonesUri,
                new String[] {"location", "position"}, null, null, "position");
        while (cursor.moveToNext()) {
            int position = cursor.getInt(1);
            locations.add(cursor.getString(0) + (position == locations.size() ? "" : "@" + position));
        }
        // The helper runs repeatedly inside waits, so each cursor is closed before returning.
        cursor.close();
        return locations;
    }
}
