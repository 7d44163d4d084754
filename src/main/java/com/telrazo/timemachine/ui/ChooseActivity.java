/*
 * Lets the user pick a country, expand it to see its time zones, and add one of them as a tracked
 * location. The country list comes from the loader with id -1, which applyFilter() rebuilds with a
 * name-prefix filter taken from the search box. Expanding a group starts a loader whose id is that
 * group's position, and loadCursor() hands its cursor to CountryTreeAdapter as that group's
 * children. Clicking a zone opens a dialog with an editable name, zone details, a flag loaded by
 * FlagLoadTask and a map. Confirming inserts a row through ZonesDataProvider on a background
 * thread and closes the activity. Flag resource ids are cached in a map shared by all FlagLoadTask
 * instances.
 */
package com.telrazo.timemachine.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.telrazo.timemachine.R;
import com.telrazo.timemachine.provider.CountryTimezoneProvider;
import com.telrazo.timemachine.provider.ZonesDataProvider;
import com.telrazo.timemachine.zone.TimeZoneFormatter;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Allows new location to be selected based on country and timezone.
 */
public class ChooseActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks
{
    private Context appContext;

    /**
     * Null until the first applyFilter() call, which uses it to choose between initLoader and
     * restartLoader.
     */
    private Loader<Cursor> countryLoader = null;
    /**
     * Stays null until the first group is expanded; afterwards every expansion restarts a loader
     * instead of initializing one.
     */
    private Loader<Cursor> timezonesLoader = null;

    private ExpandableListView countryList = null;
    private TextView noCountriesView = null;
    private CountryTreeAdapter adapter = null;
    private LayoutInflater inflater = null;
    /**
     * Maps a flag resource name to its resource id. Lookups run on background threads, hence a
     * concurrent map; a name with no drawable is cached as the id 0 that getIdentifier returns.
     */
    private ConcurrentHashMap<String, Integer> drawableIdCache;

    private String searchFilter = null;
    private String[] searchFilterArgs = null;
    /**
     * Kept so onPause() can dismiss the dialog if it is still showing.
     */
    private AlertDialog dialog = null;
    private String packageName = "";

    private FirebaseAnalytics analytics;

    /**
     * Column order matters: the code reads the name at index 1 and the country code at index 2.
     */
    private String[] countryProjection = new String[] {
            "_id",
            "name",
            "code"
    };

    /**
     * Read by index elsewhere: timezone 1, code 2, city name 3, lat 4, lon 5.
     */
    private String[] timezoneProjection = new String[] {
            "_id",
            "timezone",
            "code",
            "name",
            "lat",
            "lon"
    };

    // Build expression for searching country names
    private void applyFilter(String name) {
        // Non-empty text becomes a prefix match, so "Fr" gives the argument "Fr%"; null or empty
        // text drops the filter and lists every country.
        if (!TextUtils.isEmpty(name)) {
            searchFilter = "name LIKE ?";
            searchFilterArgs = new String[] { name + "%" };
        } else {
            searchFilter = null;
            searchFilterArgs = null;
        }

        // initLoader would keep an existing loader and its old selection, so every call after the
        // first uses restartLoader, which requeries with the new filter.
        if (countryLoader == null) {
            countryLoader = getSupportLoaderManager().initLoader(-1, null, this);
        } else {
            countryLoader = getSupportLoaderManager().restartLoader(-1, null, this);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        loadCursor(loader, (Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {}

    public void loadCursor(Loader<Cursor> loader, Cursor cursor) {
        // Id -1 is always the country list; any id of zero or more is a group position whose time
        // zone cursor belongs to that group.
        if (loader.getId() == -1) {
            adapter.changeCursor(cursor);
            // With a single match the group is expanded at once; zero matches swap the list for
            // the empty message, and two or more show the list unexpanded.
            int count = cursor.getCount();

            // If search filter reduces results to one then expand it
            if (count == 1) {
                countryList.expandGroup(0);
                noCountriesView.setVisibility(View.GONE);
                countryList.setVisibility(View.VISIBLE);
            } else {
                if (count == 0) {
                    // No matching results
                    countryList.setVisibility(View.GONE);
                    noCountriesView.setVisibility(View.VISIBLE);
                } else {
                    noCountriesView.setVisibility(View.GONE);
                    countryList.setVisibility(View.VISIBLE);
                }
            }

        } else {
            if (loader.getId() >= 0) {
                adapter.setChildrenCursor(loader.getId(), cursor);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        analytics = FirebaseAnalytics.getInstance(this);

        appContext = getApplicationContext();
        inflater = getLayoutInflater();

        packageName = getApplicationInfo().packageName;

        noCountriesView = (TextView)findViewById(R.id.no_countries);
        countryList = (ExpandableListView) findViewById(R.id.agency_routes);

        // Listener for item click in timezone list
        // Basically adds a new location to track!
        countryList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView listView, View view,
                                        int groupPosition, int childPosition, long id) {

                try {

                    // The group and child cursors are positioned on the clicked rows, so the
                    // projection indexes read the country name, city, zone id, country code and
                    // coordinates.
                    Cursor country = adapter.getGroup(groupPosition);
                    final String countryName = country.getString(1);
                    Cursor timezone = adapter.getChild(groupPosition, childPosition);
                    final String city = timezone.getString(3);
                    final String tz = timezone.getString(1);
                    final String code = timezone.getString(2);

                    // Get location of timezone city
                    final double lat = timezone.getDouble(4);
                    final double lon = timezone.getDouble(5);

                    final TimeZone timeZone = TimeZoneFormatter.getTimeZone(appContext, tz);
                    boolean inDst = timeZone.inDaylightTime(new Date());
                    String display = timeZone.getDisplayName(inDst, TimeZone.LONG);
                    // The offset is taken at the current instant and so includes daylight saving
                    // time when it is in effect.
                    final int utcOffset = timeZone.getOffset(System.currentTimeMillis());

                    // Open a dialog for person to enter name of location
                    View dialogView = inflater.inflate(R.layout.dialog_add_location, null);
                    final EditText locationField = (EditText) dialogView.findViewById(R.id.location);
                    locationField.setText(city);
                    // Puts the cursor after the prefilled city name so the user can edit it
                    // directly.
                    locationField.setSelection(locationField.length());
                    ((TextView) dialogView.findViewById(R.id.timezone)).setText(tz);
                    ((TextView) dialogView.findViewById(R.id.display)).setText(display);
                    ((TextView) dialogView.findViewById(R.id.offset)).setText(TimeZoneFormatter.formatUtcOffset(utcOffset));

                    AlertDialog.Builder builder = new AlertDialog.Builder(ChooseActivity.this);

                    builder.setTitle(R.string.add_location);
                    builder.setView(dialogView);

                    // Add timezone as location
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The insert runs on a separate thread, and finish() is called at once
                            // without waiting for it to complete.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String name = locationField.getText().toString();
                                    ContentValues values = new ContentValues();
                                    values.put("location", name);
                                    values.put("code", code);
                                    values.put("country", countryName);
                                    values.put("timezone", tz);
                                    // The hash joins city and country with no separator, so
                                    // "Paris" and "France" give "ParisFrance".
                                    values.put("hash", city+countryName);
                                    values.put("lat", lat);
                                    values.put("lon", lon);
                                    values.put("timestamp", System.currentTimeMillis());

                                    getContentResolver().insert(ZonesDataProvider.zonesUri, values);

                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, code);
                                    analytics.logEvent("chooser_add_location", bundle);
                                }
                            }).start();

                            finish();
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    dialog = builder.show();

                    // Load country image
                    FlagLoadTask flagLoadTask = new FlagLoadTask((AppCompatImageView) dialog.findViewById(R.id.country_pic));
                    // Uses plain execute(), unlike the thread-pool executor used for the list's
                    // flags.
                    flagLoadTask.execute(new String[] { countryName, code });

                    // Initialize the dialog map
                    MapsInitializer.initialize(ChooseActivity.this);
                    MapView mapView = (MapView) dialog.findViewById(R.id.mapView);
                    // A MapView needs its lifecycle calls forwarded by hand; onCreate and onResume
                    // are made here so the map inside the dialog starts drawing.
                    mapView.onCreate(dialog.onSaveInstanceState());
                    mapView.onResume();

                    // Run asynchronously while the map is setup
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            // Stored coordinates are divided by 1E6, so a stored latitude of
                            // 48856600 becomes 48.8566.
                            LatLng coords = new LatLng(lat / 1E6, lon / 1E6);
                            MarkerOptions marker = new MarkerOptions().position(coords);
                            googleMap.addMarker(marker);

                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coords, 5));
                            googleMap.getUiSettings().setMapToolbarEnabled(false);
                            googleMap.getUiSettings().setZoomControlsEnabled(false);

                            // A missing style resource only leaves the default map style in place.
                            try {
                                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                                        ChooseActivity.this,
                                        R.raw.style_json
                                ));
                            } catch (Resources.NotFoundException ignored) {}
                        }
                    });

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, code);
                    analytics.logEvent("chooser_select_location", bundle);
                } catch (Exception e) {
                    // Any failure while reading the cursors or building the dialog is printed, and
                    // the click is then reported as unhandled.
                    e.printStackTrace();
                }

                // Returning false marks the click as not consumed by this listener.
                return false;
            }
        });

        adapter = new CountryTreeAdapter(this, null);
        countryList.setAdapter(adapter);

        drawableIdCache = new ConcurrentHashMap<>();
        // Starts the country loader with no filter, so every country is listed when the activity
        // opens.
        applyFilter(null);

        analytics.logEvent("resume_choose", null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        // Countries are sorted by name, filtered by the current search expression when one is set.
        if (id == -1) {
            loader = new CursorLoader(
                    this,
                    CountryTimezoneProvider.countriesUri,
                    countryProjection,
                    searchFilter,
                    searchFilterArgs,
                    "name ASC"
            );
        } else {
            // The group's country code arrives in the "code" argument; a negative id other than -1
            // gets no loader and returns null.
            if (id >= 0) {
                String country = args.getString("code");
                loader = new CursorLoader(
                        this,
                        CountryTimezoneProvider.timezonesViewUri,
                        timezoneProjection,
                        "code=?",
                        new String[] { country },
                        "name ASC"
                );
            }
        }

        return loader;
    }

    // Search box
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.choose, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.search_countries));

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            @SuppressLint("NewApi")
            public void onFocusChange(View view, boolean hasFocus) {
                // When the search field loses focus the action view collapses, and the filter is
                // cleared only if no text was typed, so a typed search stays applied.
                if (!hasFocus) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) searchItem.collapseActionView();
                    if (TextUtils.isEmpty(searchView.getQuery())) applyFilter(null);
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke requeries the countries, so the list narrows as the user types.
                applyFilter(s);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                applyFilter(s);
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // On submit, the same filter is applied and the soft keyboard is hidden.
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchView.setQuery("", false);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                // Opening the search box starts from an empty query and the full, unfiltered list.
                searchView.setQuery("", false);
                applyFilter(null);
                return true;
            }
        });

        return true;
    }

    // Adapter for countries and their timezones
    private class CountryTreeAdapter extends CursorTreeAdapter {

        Context context;

        CountryTreeAdapter(Context context, Cursor c) {
            super(c, context);
            this.context = context;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            if (cursor != null) {
                TextView locationView = (TextView) view.findViewById(R.id.location);
                locationView.setText(cursor.getString(3));
            }
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            if (cursor != null) {
                // The holder was stored as the view's tag by newGroupView, so every group view has
                // one.
                CountryViewHolder holder = (CountryViewHolder)view.getTag();
                // A recycled row may still be loading the previous country's flag; cancelling it
                // keeps that flag from landing on this row.
                if (holder.flagTask != null) holder.flagTask.cancel(true);

                String code = cursor.getString(2);
                String display = (String)holder.flagView.getTag(R.id.tag_0);

                // Reuse existing flag
                if (code.equals(display)) return;

                holder.nameView.setText(cursor.getString(1).toUpperCase());
                // A grey placeholder is shown and the tag cleared until the new flag has loaded.
                holder.flagView.setImageResource(R.drawable.gray_rect);
                holder.flagView.setTag(R.id.tag_0, null);

                try {
                    holder.flagTask = new FlagLoadTask(holder.flagView);
                    // The thread pool lets the flags of many visible rows load in parallel.
                    holder.flagTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[] { cursor.getString(1), code });
                } catch (Exception e) {
                    try {
                        FirebaseCrash.report(e);
                    } catch (Exception ignored) {}
                }
            }
        }

        // When expanding country show timezones
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            if (groupCursor != null) {
                // The group's cursor position becomes the loader id, and loadCursor() later uses
                // it as the group index for setChildrenCursor.
                int position = groupCursor.getPosition();
                String code = groupCursor.getString(2);

                Bundle bundle = new Bundle();
                bundle.putString("code", code);

                if (timezonesLoader == null) {
                    timezonesLoader = getSupportLoaderManager().initLoader(position, bundle, ChooseActivity.this);
                } else {
                    timezonesLoader = getSupportLoaderManager().restartLoader(position, bundle, ChooseActivity.this);
                }
            }

            return null; // Children cursor is set when the loader finishes
        }

        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
            return inflater.inflate(R.layout.list_item_child, parent, false);
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
            View view = inflater.inflate(R.layout.list_item_group, parent, false);
            CountryViewHolder holder = new CountryViewHolder();

            holder.flagView = (AppCompatImageView) view.findViewById(R.id.country_pic);
            holder.nameView = (TextView) view.findViewById(R.id.country);

            view.setTag(holder);

            return view;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    // Load the vector flag for the selected country
    class FlagLoadTask extends AsyncTask {
        /**
         * Remembered in loadFlag so showFlag can tag the image view with the code it now shows.
         */
        private String countryCode = null;
        /**
         * A weak reference, so a pending task does not keep the row or dialog image view alive.
         */
        private final WeakReference<AppCompatImageView> imageRef;
        
        public FlagLoadTask(AppCompatImageView imageView) {
            imageRef = new WeakReference<>(imageView);
        }

        // Load flag as vector drawable
        protected VectorDrawableCompat loadFlag(String... params) {

            if (isCancelled()) return null;

            String countryName = params[0];
            String code = params[1];

            // Stored before the empty check, so a null or empty code leaves countryCode set but
            // returns no drawable.
            countryCode = code;

            if (TextUtils.isEmpty(code)) return null;

            String flagCode = code.toLowerCase();

            // Some codes resolve to a different drawable name: "do" to "du", "wf" to "fr", and
            // "bq", "bqb", "bqe" and "bqs" to "nl", whatever the country name is.
            if (flagCode.equals("do")) {
                flagCode = "du";
            } else if (flagCode.equals("bq")) {
                if (countryName.equals("Saint Eustatius")) {
                    flagCode = "nl";
                } else if (countryName.equals("Saba")) {
                    flagCode = "nl";
                } else {
                    // Bonaire, Sint Eustatius and Saba
                    flagCode = "nl";
                }
            } else if (flagCode.equals("bqb") || flagCode.equals("bqe") || flagCode.equals("bqs")) {
                flagCode = "nl";
            } else if (flagCode.equals("wf")) {
                flagCode = "fr";
            }

            // Generate vector drawable for the country
            try {
                int id;

                if (drawableIdCache.containsKey(flagCode)) {
                    id = drawableIdCache.get(flagCode);
                } else {
                    // getIdentifier looks up the drawable by lowercase name in this package, and
                    // the id is cached so later rows skip the lookup.
                    id = getResources().getIdentifier(flagCode, "drawable", packageName);
                    drawableIdCache.put(flagCode, id);
                }

                return VectorDrawableCompat.create(getResources(), id, null);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            return null;
        }

        // Display vector drawable
        protected void showFlag(VectorDrawableCompat result) {

            // A cancelled task clears the image instead of showing a flag that may belong to
            // another country.
            if (isCancelled()) result = null;

            if (imageRef != null) {
                final AppCompatImageView flagView = imageRef.get();

                if (flagView != null) {
                    if (result != null) {
                        flagView.setImageDrawable(result);
                        flagView.setTag(R.id.tag_0, countryCode);
                    } else {
                        // Clearing the tag on failure makes the next bind try to load the flag
                        // again.
                        flagView.setImageDrawable(null);
                        flagView.setTag(R.id.tag_0, null);
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast succeeds because every caller passes a String array as the whole varargs
            // argument.
            return loadFlag((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showFlag((VectorDrawableCompat) result);
        }
    }

    // View holder for countries
    static class CountryViewHolder {
        AppCompatImageView flagView;
        TextView nameView;
        /**
         * Kept on the holder so the next bind of this row can cancel a load that is still running.
         */
        FlagLoadTask flagTask;
    }
}
