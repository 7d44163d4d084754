/*
 * Lets the user pick a point on a Google map, look up its time zone, and save it as a location
 * through ZonesDataProvider. Typing three or more characters into the search box starts a
 * GeocodeTask, whose addresses fill the suggestion list; picking one animates the camera there,
 * and a drag gesture clears the box. The add button passes the camera target and the box text to
 * showAddLocationDialog. That dialog runs fetchTimeZone, parseTimeZoneId, the country queries and
 * resolveLocationName on a worker thread, then posts the outcome back to its widgets. Confirming
 * inserts the row on another thread and closes the activity.
 */
package com.telrazo.timemachine.ui;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telrazo.timemachine.R;
import com.telrazo.timemachine.provider.CountryTimezoneProvider;
import com.telrazo.timemachine.provider.ZonesDataProvider;
import com.telrazo.timemachine.ui.widget.BubbleDrawable;
import com.telrazo.timemachine.zone.LocationSuggestionAdapter;
import com.telrazo.timemachine.zone.TimeZoneFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends AppCompatActivity implements OnCameraMoveStartedListener, OnMapReadyCallback {
    /**
     * The one suggestion lookup in flight. Each new keyword of three or more characters cancels it
     * and starts a fresh one, and onPause cancels it too.
     */
    private GeocodeTask geocodeTask = null;
    /**
     * Stays null until onMapReady, so the add button and suggestion clicks check it before use.
     */
    private GoogleMap map;
    private AutoCompleteTextView locationInput;
    private LocationSuggestionAdapter suggestionAdapter = null;
    /**
     * GeocodeTask writes geocodeResults in the background and reads it when it posts.
     * suggestedAddresses is rebuilt in the same order as the adapter's strings, so a dropdown
     * position indexes the matching address.
     */
    private List<Address> geocodeResults = null,
            suggestedAddresses = null;
    private FirebaseAnalytics analytics;

    /**
     * Fetch the time zone for the given location, specified by its latitude and longitude.
     *
     * @param latitude latitude of the location (in degree)
     * @param longitude longitude of the location (in degree)
     * @return the {@link Bundle} object containing HTTP response code and the result
     */
    private Bundle fetchTimeZone(double latitude, double longitude) {
        Bundle bundle = new Bundle();

        // The service takes the timestamp in whole seconds, so 1234567890123 ms becomes
        // 1234567890.
        long currentSec = System.currentTimeMillis() / 1000L;

        HttpsURLConnection conn = null;
        try {
            // The base address can be replaced through the "timezone_service_url" preference. The
            // query appends "lat,lng", the timestamp and the sensor flag; latitude 48.8567 and
            // longitude 2.3508 give location=48.8567,2.3508.
            String googleMapsUrl = getSharedPreferences("timeMachinePrefs", MODE_PRIVATE).getString("timezone_service_url", "https://maps.googleapis.com/maps/api/timezone/json") + "?" +
                    "location=" + latitude + "," + longitude + "&timestamp=" + currentSec + "&sensor=true";
            conn = (HttpsURLConnection) new URL(googleMapsUrl).openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            // Connecting waits up to 15 s and each read up to 20 s, which bounds how long the
            // dialog's progress bar can spin on a stalled network.
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(20 * 1000);
            conn.connect();

            int resCode = conn.getResponseCode();
            // "resCode" is stored before the body is read. If an IOException occurs before any
            // response, the key is absent, and the dialog reads it with a default of 0 and shows
            // the network error.
            bundle.putInt("resCode", resCode);

            // Only a 200 response stores "result". Any other code leaves the bundle with just
            // "resCode", which parseTimeZoneId turns into null.
            if (resCode == HttpsURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                // The body is decoded as ISO-8859-1 and reassembled line by line, with a newline
                // appended after each line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                is.close();

                bundle.putString("result", sb.toString());
            }
        } catch (IOException e) {
            // Failures are only logged; the caller learns of them through the keys missing from
            // the bundle.
            e.printStackTrace();
        } finally {
            // Disconnecting also closes a stream left open by a failed read.
            if (conn != null) conn.disconnect();
        }

        return bundle;
    }

    /**
     * Parse timeZoneId out of the result string of {@link #fetchTimeZone(double, double)}
     *
     * @param result the result of {@link #fetchTimeZone(double, double)}
     * @return timeZoneId, or null if there is no result
     */
    private String parseTimeZoneId(Bundle result) {
        String timeZoneId = null;

        try {
            // Null is returned in three cases: there is no body, the JSON has no "timeZoneId" key,
            // or the text fails to parse.
            String json = result.getString("result");
            if (json == null) {
                return null;
            }
            JSONObject jObj = new JSONObject(json);
            if (jObj != null) {
                if (jObj.has("timeZoneId"))
                    timeZoneId = jObj.getString("timeZoneId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return timeZoneId;
    }

    /**
     * Look up the code of the country that the given time zone belongs to.
     *
     * @param timeZoneId ID of the given time zone
     * @return the country code, or null if timeZoneId is null
     */
    private String queryCountryCode(String timeZoneId) {
        String countryCode = null;
        if (timeZoneId != null) {
            // The client's local provider instance is cast to CountryTimezoneProvider so its
            // lookup method can be called directly instead of through a query. The client is
            // released right after the call.
            ContentProviderClient client = getContentResolver().acquireContentProviderClient(CountryTimezoneProvider.timezonesUri);
            CountryTimezoneProvider provider = (CountryTimezoneProvider) client.getLocalContentProvider();

            countryCode = provider.getTimezoneCode(timeZoneId);
            client.release();
        }

        return countryCode;
    }

    /**
     * Translate the country code into the country name.
     *
     * @param countryCode code of a country
     * @return the name of the country, or null if countryCode is null
     */
    private String queryCountryName(String countryCode) {
        String countryName = null;
        if (countryCode != null) {
            // Same pattern as queryCountryCode, but against the countries URI. A null code skips
            // the lookup, so a failed time-zone lookup also yields a null name.
            ContentProviderClient client = getContentResolver().acquireContentProviderClient(CountryTimezoneProvider.countriesUri);
            CountryTimezoneProvider provider = (CountryTimezoneProvider) client.getLocalContentProvider();

            countryName = provider.getCountryName(countryCode);
            client.release();
        }

        return countryName;
    }

    /**
     * If the location name is empty, look up the name by the assigned time zone ID.
     * @param name name of a location
     * @return the input name if it is not empty, otherwise the name found for the time zone (which may be null)
     */
    private String resolveLocationName(String timeZoneId, String name) {
        // A non-empty name from the search box is kept. Only an empty name, for instance after a
        // drag gesture cleared the box, falls back to the name the provider stores for the time
        // zone.
        if (TextUtils.isEmpty(name)) {
            if (timeZoneId != null) {
                ContentProviderClient client = getContentResolver().acquireContentProviderClient(CountryTimezoneProvider.timezonesUri);
                CountryTimezoneProvider provider = (CountryTimezoneProvider) client.getLocalContentProvider();

                name = provider.getTimezoneName(timeZoneId);
                client.release();
            } else {
                name = null;
            }
        }

        return name;
    }

    /**
     * Show the flag of a country on the timezone panel.
     *
     * @param countryPic the widget displaying the flag
     * @param countryCode the country code that the flag is associated to
     * @param countryName the country name (for some special cases)
     */
    private void showCountryFlag(AppCompatImageView countryPic, String countryCode, String countryName) {
        if (!TextUtils.isEmpty(countryCode)) {
            // Flags are drawable resources named after the lowercase country code. A few codes are
            // redirected to another resource name before the lookup: "do", "bq", "bqb", "bqe",
            // "bqs" and "wf".
            String cc = countryCode.toLowerCase();
            if (cc.equals("do")) {
                cc = "du";
            } else if (cc.equals("bq")) {
                if (countryName.equals("Saint Eustatius")) {
                    cc = "nl";
                } else if (countryName.equals("Saba")) {
                    cc = "nl";
                } else {
                    cc = "nl";
                }
            } else if (cc.equals("bqb") || cc.equals("bqe") || cc.equals("bqs")) {
                cc = "nl";
            } else if (cc.equals("wf")) {
                cc = "fr";
            }

            try {
                // When no drawable can be built for the name, the null check and the catch both
                // leave the view's current image unchanged.
                int resourceId = this.getResources().getIdentifier(cc, "drawable", this.getApplicationInfo().packageName);
                VectorDrawableCompat d = VectorDrawableCompat.create(this.getResources(), resourceId, null);
                if (d != null) {
                    countryPic.setImageDrawable(d);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflate the alert dialog for adding new locations
     *
     * @param latLng latitude and longitude of the location (in fractional degree)
     * @param name name of the location (can be null)
     */
    private void showAddLocationDialog(final LatLng latLng, final String name) {
        final double latitude = latLng.latitude,
                longitude = latLng.longitude;

        LayoutInflater inflater = getLayoutInflater();
        // The dialog starts in a waiting state: the name field is disabled, the flag hidden and
        // the progress bar shown. OK is disabled after show, until the worker thread reports a
        // matched time zone.
        final View dialogView = inflater.inflate(R.layout.dialog_add_location, null);
        final EditText locationField = (EditText) dialogView.findViewById(R.id.location);
        locationField.setText(name);
        locationField.setSelection(locationField.length());
        locationField.setEnabled(false);
        final LinearLayout detailsLayout = (LinearLayout) dialogView.findViewById(R.id.tz_details);
        final TextView errorView = (TextView) dialogView.findViewById(R.id.error),
                errorDescView = (TextView) dialogView.findViewById(R.id.error_desc);
        final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progress);
        final AppCompatImageView countryFlag = (AppCompatImageView) dialogView.findViewById(R.id.country_pic);
        final TextView timeZoneView = (TextView) dialogView.findViewById(R.id.timezone),
                displayView = (TextView) dialogView.findViewById(R.id.display),
                offsetView = (TextView) dialogView.findViewById(R.id.offset);
        countryFlag.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_location);
        builder.setView(dialogView);
        // OK reads three things: the name, which the user may edit once the field is enabled; the
        // time zone ID shown in timeZoneView; and the country code and name that the success
        // branch stored as tags on the field.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The insert runs on its own thread so the provider write stays off the UI thread.
                // The activity finishes right away without waiting for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String name = locationField.getText().toString(),
                                timezone = timeZoneView.getText().toString(),
                                cc = (String) locationField.getTag(R.id.tag_0),
                                cn = (String) locationField.getTag(R.id.tag_1);

                        ContentValues values = new ContentValues();
                        values.put("location", name);
                        values.put("code", cc);
                        values.put("country", cn);
                        values.put("timezone", timezone);
                        // The hash value concatenates location and country name, so "Paris" and
                        // "France" give "ParisFrance".
                        values.put("hash", name+cn);
                        // Coordinates are stored scaled by one million, so 48.8567 becomes
                        // 48856700.0.
                        values.put("lat", latitude * 1e6);
                        values.put("lon", longitude * 1e6);
                        values.put("timestamp", System.currentTimeMillis());
                        getContentResolver().insert(ZonesDataProvider.zonesUri, values);

                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, cc);
                        analytics.logEvent("map_add_location", params);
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

        // The positive button only exists once the dialog is shown, so it is disabled after show()
        // rather than through the builder.
        final AlertDialog dialog = builder.show();
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);

        // The worker runs the lookup chain in order, each step using the previous result. The
        // country queries return null for null input, so a failed fetch leaves the code and name
        // null.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle result = fetchTimeZone(latitude, longitude);
                final int resCode = result.getInt("resCode", 0);
                final String timeZoneId = parseTimeZoneId(result);
                final TimeZone zone = TimeZoneFormatter.getTimeZone(MapActivity.this, timeZoneId);
                final String countryCode = queryCountryCode(timeZoneId),
                        countryName = queryCountryName(countryCode);
                final String locationName = resolveLocationName(timeZoneId, name);
                // Results are posted to the dialog's view so the widgets are touched on the UI
                // thread. The isShowing check drops a result that arrives after the dialog was
                // dismissed.
                dialogView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                progressBar.setVisibility(View.GONE);
                                // There are three outcomes. A 200 response with zone, country code
                                // and country name all found fills the details and enables OK. A
                                // 200 response missing any of them shows the matching error. Any
                                // other code shows the network error with the code appended.
                                if (resCode == HttpsURLConnection.HTTP_OK) {
                                    if (zone != null && countryCode != null && countryName != null) {
                                        locationField.setText(locationName);
                                        locationField.setSelection(locationField.length());
                                        timeZoneView.setText(timeZoneId);
                                        // The display name takes the daylight or standard form
                                        // depending on whether the zone is in daylight time now.
                                        // The offset is the zone's current offset in milliseconds,
                                        // handed to formatUtcOffset.
                                        displayView.setText(zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.LONG));
                                        offsetView.setText(TimeZoneFormatter.formatUtcOffset(zone.getOffset(System.currentTimeMillis())));
                                        showCountryFlag(countryFlag, countryCode, countryName);

                                        // These tags are how the OK handler gets the country code
                                        // and name, and they are set only on this path, where OK
                                        // is also enabled.
                                        locationField.setTag(R.id.tag_0, countryCode);
                                        locationField.setTag(R.id.tag_1, countryName);
                                        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                        okButton.setEnabled(true);
                                        locationField.setEnabled(true);

                                        countryFlag.setVisibility(View.VISIBLE);

                                        Bundle params = new Bundle();
                                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, countryCode);
                                        analytics.logEvent("map_select_location", params);
                                    } else {
                                        errorDescView.setText(getString(R.string.error_tz_matching));
                                        detailsLayout.setVisibility(View.GONE);
                                        errorView.setVisibility(View.VISIBLE);
                                        errorDescView.setVisibility(View.VISIBLE);

                                        Bundle params = new Bundle();
                                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, timeZoneId);
                                        analytics.logEvent("map_select_timezone_error", params);
                                    }
                                } else {
                                    // A connection that never got a response shows code 0 here,
                                    // since the bundle then has no "resCode".
                                    errorDescView.setText(getString(R.string.error_network) + ": " + resCode);
                                    detailsLayout.setVisibility(View.GONE);
                                    errorView.setVisibility(View.VISIBLE);
                                    errorDescView.setVisibility(View.VISIBLE);

                                    Bundle params = new Bundle();
                                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, resCode + ":" + latitude + "," + longitude);
                                    analytics.logEvent("map_select_network_error", params);
                                }
                            }
                        }
                    }
                });
            }
        });
        thread.start();

        // Dismissing the dialog by any means interrupts the lookup thread if it is still running.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (thread.isAlive()) {
                    thread.interrupt();
                }
            }
        });

        // The dialog's map needs MapsInitializer before use. The MapView is given onCreate and
        // onResume by hand because no fragment drives its lifecycle.
        MapsInitializer.initialize(this);
        final MapView mapView = (MapView) dialog.findViewById(R.id.mapView);
        mapView.onCreate(dialog.onSaveInstanceState());
        mapView.onResume();
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                final LatLng latLng = new LatLng(latitude, longitude);
                map.addMarker(new MarkerOptions().position(latLng));
                // Zoom 5 around a marker at the picked point gives a regional preview, closer than
                // the main map's starting zoom of 3.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5f));

                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);

                try {
                    map.setMapStyle(MapStyleOptions.loadRawResourceStyle(MapActivity.this, R.raw.style_json));
                } catch (Resources.NotFoundException e) {
                    // keep the default map style
                }
            }
        });

    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures clear the search text. The animateCamera call from a suggestion click
        // is not a gesture, so the chosen address text stays and the add button passes it as the
        // name.
        if (reason == OnCameraMoveStartedListener.REASON_GESTURE) {
            locationInput.setText("");
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // The camera listener is registered once the map exists, because onCameraMoveStarted is
        // only wired here.
        this.map.setOnCameraMoveStartedListener(this);

        this.map.getUiSettings().setMapToolbarEnabled(false);
        this.map.getUiSettings().setZoomControlsEnabled(false);

        LatLng paris = new LatLng(48.8567, 2.3508);
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(paris, 3f));

        try {
            this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json));
        } catch (Resources.NotFoundException e) {
            // keep the default map style
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        analytics = FirebaseAnalytics.getInstance(this);

        ImageView centerPoint = (ImageView) findViewById(R.id.center_point);
        LinearLayout bubble = (LinearLayout) findViewById(R.id.bubble);
        BubbleDrawable bubbleDrawable = new BubbleDrawable(getResources());
        // setBackground exists from API 16; older devices use setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bubble.setBackground(bubbleDrawable);
        } else {
            bubble.setBackgroundDrawable(bubbleDrawable);
        }

        // The center marker's drawable is cast to AnimationDrawable, so the layout must give it a
        // frame animation for this cast to succeed.
        AnimationDrawable frameAnimation = (AnimationDrawable) centerPoint.getDrawable();
        frameAnimation.start();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously through onMapReady, which sets the map field.
        mapFragment.getMapAsync(this);

        locationInput = (AutoCompleteTextView) findViewById(R.id.location_input);
        // The search box and suggestions are wired only when a Geocoder backend exists.
        // locationInput is still read by the add button in either case.
        if (Geocoder.isPresent()) {
            locationInput.setVisibility(View.VISIBLE);
            TextView dragHint = (TextView) findViewById(R.id.drag_hint);
            dragHint.setText(R.string.drag_hint);

            suggestionAdapter = new LocationSuggestionAdapter(this, R.layout.simple_dropdown_item_1line);
            // Notifications are turned off so showResults can clear and refill the adapter, then
            // notify once.
            suggestionAdapter.setNotifyOnChange(false);

            locationInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String keyword = s.toString();
                    if (!"".equals(keyword)) {
                        // Three characters matches setThreshold(3); shorter keywords start no
                        // lookup.
                        if (keyword.length() >= 3) {
                            if (geocodeTask != null) {
                                // cancel(true) keeps an outdated task's onPostExecute from
                                // running, so only the newest keyword's results reach the list.
                                geocodeTask.cancel(true);
                                geocodeTask = null;
                            }
                            geocodeTask = new GeocodeTask();
                            geocodeTask.execute(keyword);
                        }
                    }
                }
            });

            locationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (suggestedAddresses != null) {
                        // The position indexes suggestedAddresses directly, because showResults
                        // adds addresses and adapter strings in the same order.
                        if (position < suggestedAddresses.size()) {
                            try {
                                Address address = suggestedAddresses.get(position);
                                if (map != null) {
                                    LatLng center = new LatLng(address.getLatitude(), address.getLongitude());
                                    map.animateCamera(CameraUpdateFactory.newLatLng(center));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The keyboard is hidden after any pick, even when the position has no
                    // matching address.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(locationInput.getWindowToken(), 0);
                }
            });

            locationInput.setThreshold(3);
            locationInput.setAdapter(suggestionAdapter);
        }

        Button addLocationBtn = (Button) findViewById(R.id.add_loc_btn);
        addLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map != null) {
                    LatLng coord = map.getCameraPosition().target;
                    // The camera target is the map point at the center of the view, and the
                    // current box text becomes the proposed name.
                    showAddLocationDialog(coord, locationInput.getText().toString());
                }
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();

        // Cancelling keeps a pending lookup from rewriting the suggestion list while the activity
        // is paused.
        if (geocodeTask != null) {
            geocodeTask.cancel(true);
            geocodeTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        analytics.logEvent("resume_map", null);
    }


    /**
     * doInBackground runs geocode off the UI thread, and onPostExecute runs showResults on it. The
     * two pass data through the geocodeResults field; the task's return value is always null.
     */
    private class GeocodeTask extends AsyncTask<String, Void, Void> {
        protected Void geocode(String... keywords) {
            // Exactly one keyword is geocoded, asking for at most 10 matches.
            if (keywords != null && keywords.length == 1) {
                try {
                    Geocoder gCoder = new Geocoder(MapActivity.this);
                    geocodeResults = gCoder.getFromLocationName(keywords[0], 10);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        protected void showResults(Void result) {
            // A null or empty result leaves the previous suggestions in place, though
            // notifyDataSetChanged still runs.
            if (geocodeResults != null && geocodeResults.size() > 0) {
                suggestionAdapter.clear();

                if (suggestedAddresses == null)
                    suggestedAddresses = new ArrayList<Address>();
                else
                    suggestedAddresses.clear();

                int max, n;
                for (Address address : geocodeResults) {
                    // The label joins at most the first two address lines. An address with lines
                    // "A", "B" and "C" is labelled "A, B".
                    String addressText = "";
                    // Addresses missing either coordinate are left out of both lists, which keeps
                    // the two lists aligned.
                    if (address != null && address.hasLatitude() && address.hasLongitude()) {
                        max = address.getMaxAddressLineIndex();
                        n = 0;
                        for (int i = 0; i <= max; i++) {
                            if (n < 2) {
                                if (i > 0) {
                                    addressText += ", ";
                                }
                                addressText += address.getAddressLine(i);
                                n += 1;
                            } else {
                                break;
                            }
                        }

                        suggestedAddresses.add(address);
                        suggestionAdapter.add(addressText);
                    }
                }
            }

            suggestionAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(String... keywords) {
            return geocode(keywords);
        }

        @Override
        protected void onPostExecute(Void result) {
            showResults(result);
        }
    }
}
