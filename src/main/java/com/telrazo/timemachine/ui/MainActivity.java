/*
 * Shows the saved time zones as a reorderable list loaded by a CursorLoader from the zones
 * provider, with each row's time and date taken from a TimeZoneSource that returns either the
 * present moment or a user-chosen moment. The choice is held in useCurrentTime, userTime and
 * baseUserTime, which are shared by the mode switch, date picker, seek bar and minute buttons.
 * These values are written to preferences in onPause and read back in onResume. In current-time
 * mode, clockTicker reloads the list at each minute boundary while the activity is resumed. In the
 * lite build, a BillingHelper is set up in onCreate and inventory is queried after setup and on
 * each resume; the ownership flags it sets decide whether the calendar button inserts an event or
 * offers a purchase. The activity also runs the expanding FAB menu, the navigation drawer,
 * sharing, invites and an anonymous Firebase sign-in whose uid is passed to every purchase flow.
 */
package com.telrazo.timemachine.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crash.FirebaseCrash;
import com.telrazo.timemachine.R;
import com.telrazo.timemachine.provider.ZonesDataProvider;
import com.telrazo.timemachine.provider.ZonesProvider;
import com.telrazo.timemachine.zone.BillingHelper;
import com.telrazo.timemachine.zone.BillingReceiver;
import com.telrazo.timemachine.zone.BillingResult;
import com.telrazo.timemachine.zone.FeedbackUtils;
import com.telrazo.timemachine.zone.Inventory;
import com.telrazo.timemachine.zone.Purchase;
import com.telrazo.timemachine.zone.TimeZoneAdapter;
import com.telrazo.timemachine.zone.TimeZoneFormatter;
import com.telrazo.timemachine.ui.widget.OnMoveCompleteListener;
import com.telrazo.timemachine.ui.widget.ReorderSwipeCallback;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Serves as the listener for the drawer, the zone loader, billing broadcasts, row taps through
 * LocationCallback and reorder completion, so all of those components call back into this one
 * instance.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
    LoaderManager.LoaderCallbacks, BillingReceiver.BillingReceiverListener, LocationCallback, OnMoveCompleteListener {
  private FirebaseAnalytics analytics;
  private SharedPreferences preferences;

  private FirebaseAuth firebaseAuth = null;
  private FirebaseAuth.AuthStateListener authListener = null;
  /**
   * Set by the auth state listener once a signed-in user exists; passed as the last argument of
   * each launchPurchaseFlow call and saved under "uid".
   */
  private String userId = "";

  private TimeZoneAdapter locationAdapter = null;
  private RecyclerView recyclerView = null;
  private TextView localTimeView = null;
  private TextView localDateView = null;
  private SwitchCompat modeSwitch = null;
  private TextView timeTypeView = null;
  private LinearLayout timeTypeLayout = null;
  private SeekBar seekBar = null;
  private LinearLayout seekLayout = null;
  private AppCompatImageView warningIcon = null;

  /**
   * Assigned in onResume, so it is null until the first resume; the null checks in the ticker and
   * the switch listener cover calls that can come earlier.
   */
  private Loader<Cursor> cursorLoader = null;
  /**
   * Created with the activity on the main thread, so clockTicker and the posted callbacks run on
   * the UI thread and can touch views.
   */
  private Handler handler = new Handler();

  /**
   * True means rows show the present moment; false means they show userTime. The value is
   * persisted under "useCurrentTime".
   */
  private boolean useCurrentTime = true;
  /**
   * expandFab adds margins and collapseFab subtracts the same amounts, so the two must alternate;
   * this flag is what keeps them paired.
   */
  private boolean fabExpanded = false;
  private FloatingActionButton fab;
  private FloatingActionButton fab1;
  private FloatingActionButton fab2;
  private FloatingActionButton fab3;
  private Animation fabOpenAnim;
  private Animation fabCloseAnim;
  private Animation fab1ShowAnim;
  private Animation fab1HideAnim;
  private Animation fab2ShowAnim;
  private Animation fab2HideAnim;
  private Animation fab3ShowAnim;
  private Animation fab3HideAnim;

  /**
   * Set after a drag reorder finishes, acted on in onPause with one forced reload, and cleared in
   * onResume.
   */
  private boolean pendingRefresh = false;
  private long userTime = 0;         // user's time in milliseconds since epoch
  private long baseUserTime = 0;     // base time for user, which is 12 hours earlier than user time

  private BillingHelper billingHelper = null;
  private BillingHelper.QueryInventoryListener inventoryListener = null;
  private BillingHelper.PurchaseFinishedListener purchaseListener = null;
  private BillingReceiver billingReceiver = null;

  /**
   * Ownership flags written by the purchase and inventory listeners and cached in preferences
   * under the SKU names; they stay false in the full build because no billing is set up there.
   */
  private boolean noAdsOwned = false;
  private boolean calendarOwned = false;
  private MenuItem calendarMenuItem = null;
  private MenuItem noAdsMenuItem = null;
  private boolean isLiteVersion = false;

  /**
   * Held so onPause can cancel a purchase-error toast that is still on screen.
   */
  private Toast toast = null;

  /**
   * Brings the header and list in line with useCurrentTime. The adapter is notified so its rows
   * re-read the TimeZoneSource. In user mode the warning icon is shown, the labels are refreshed
   * and the seek layout slides in; animate only controls the warning pulse.
   */
  private void updateModeView(boolean animate) {
    if (locationAdapter != null) {
      locationAdapter.notifyDataSetChanged();
    }

    if (useCurrentTime) {
      warningIcon.setVisibility(View.GONE);
      timeTypeView.setText(getString(R.string.time_type_current));
      hideSeekLayout();

    } else {

      warningIcon.setVisibility(View.VISIBLE);
      if (animate) {
        Animation warningAnim = AnimationUtils.loadAnimation(this, R.anim.pulse_down);
        warningIcon.startAnimation(warningAnim);
      }

      timeTypeView.setText(getString(R.string.time_type_user));
      // Labels are refreshed before the seek layout appears so it never shows stale text.
      updateDateLabels();
      showSeekLayout();
    }
  }

  /**
   * Self-rescheduling tick aimed at the start of each wall-clock minute. At 10:04:45 the seconds
   * are 45, so it waits 60−45 = 15 s; at exactly :00 it waits a full 60 s. The next run is
   * scheduled before the reload so the chain continues, and onPause removes it.
   */
  private Runnable clockTicker = new Runnable() {
    @Override
    public void run() {
      // reschedule for the next minute
      long nowMillis = System.currentTimeMillis();
      // postAtTime works on the uptime clock, so the delay worked out from wall time is added to
      // uptimeMillis rather than to currentTimeMillis.
      long systemMillis = SystemClock.uptimeMillis();
      int seconds = (int) (nowMillis / 1000) % 60;
      seconds = 60 - seconds;
      handler.postAtTime(clockTicker, systemMillis + (seconds * 1000));

      // reload to refresh current local times
      if (cursorLoader != null) {
        // Re-querying makes the adapter rebind, and its rows then pick up the new minute from the
        // TimeZoneSource.
        cursorLoader.forceLoad();
      }
    }
  };

  /**
   * Displays a dialog to allow the user to edit the location of an existing zone.
   *
   * @param id The _id of the zone to edit
   * @param countryName Country Name
   * @param countryCode Country Code, used to retrieve their flag
   * @param zoneName Zone Name
   * @param location Location of the zone, used to edit
   * @param latitude Latitude of the zone
   * @param longitude Longitude of the zone
   */
  private void showEditLocationDialog(final long id, String countryName, String countryCode, String zoneName,
      String location, final double latitude, final double longitude) {

    // Any exception thrown while building the zone details or the views ends the method before or
    // during showing.
    try {
      TimeZone timeZone = TimeZoneFormatter.getTimeZone(this, zoneName);
      String displayName = timeZone.getDisplayName();
      // getOffset at the current instant includes any daylight saving in force now, so the offset
      // shown can differ from the zone's standard offset.
      int utcOffset = timeZone.getOffset(System.currentTimeMillis());

      LayoutInflater inflater = getLayoutInflater();
      // Inflated with no parent because the dialog supplies its own container once setView is
      // applied.
      View view = inflater.inflate(R.layout.dialog_add_location, null);

      final EditText locationEditText = (EditText) view.findViewById(R.id.location);
      locationEditText.setText(location);
      // Places the cursor after the existing text so the user can append or delete from the end.
      locationEditText.setSelection(locationEditText.length());

      TextView zoneNameTextView = (TextView) view.findViewById(R.id.timezone);
      zoneNameTextView.setText(zoneName);

      TextView zoneDisplayNameTextView = (TextView) view.findViewById(R.id.display);
      zoneDisplayNameTextView.setText(displayName);

      TextView offsetTextView = (TextView) view.findViewById(R.id.offset);
      offsetTextView.setText(TimeZoneFormatter.formatUtcOffset(utcOffset));

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.edit_location);
      builder.setView(view);

      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The provider write runs on a new thread to keep it off the UI thread; the text is read
          // inside that thread, after OK was tapped.
          new Thread(new Runnable() {
            @Override
            public void run() {
              String location = locationEditText.getText().toString();

              ContentValues values = new ContentValues();
              values.put("location", location);
              values.put("timestamp", System.currentTimeMillis());
              // Updates only the row whose _id matches; id is a long, so the concatenated
              // selection holds only digits. The timestamp records when the edit was made.
              getContentResolver().update(ZonesDataProvider.zonesUri, values, BaseColumns._ID + "=" + id, null);
            }
          }).start();
        }
      });

      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });

      // Views inside the dialog are looked up on the returned dialog because show() is what
      // installs its content.
      AlertDialog dialog = builder.show();

      // set the flag image if we have a valid country code
      if (!TextUtils.isEmpty(countryCode)) {

        // Maps the country code to a drawable name: "do" becomes "du", "bq" becomes "nl" whatever
        // the country name, "bqb", "bqe" and "bqs" become "nl", and "wf" becomes "fr". For example
        // "WF" is lowercased to "wf" and the fr flag is shown.
        String countryCodeLowercase = countryCode.toLowerCase();
        if (countryCodeLowercase.equals("do")) {

          // the flag for this code is stored as du
          countryCodeLowercase = "du";

        } else if (countryCodeLowercase.equals("bq")) {

          // the flag for this code is stored as nl
          if (countryName.equals("Saint Eustatius")) {
            countryCodeLowercase = "nl";
          } else if (countryName.equals("Saba")) {
            countryCodeLowercase = "nl";
          } else {
            countryCodeLowercase = "nl";
          }

        } else if (countryCodeLowercase.equals("bqb") ||
                countryCodeLowercase.equals("bqe") ||
                countryCodeLowercase.equals("bqs")) {

          countryCodeLowercase = "nl";

        } else if (countryCodeLowercase.equals("wf")) {

          // the flag for this code is stored as fr
          countryCodeLowercase = "fr";
        }

        try {

          // getIdentifier returns 0 when no drawable has that name, and the create call then
          // raises NotFoundException; it is caught, so the dialog stays open without a flag.
          int imageResId = getResources().getIdentifier(countryCodeLowercase, "drawable", getApplicationInfo().packageName);
          VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(getResources(), imageResId, null);
          if (vectorDrawable != null) {
            AppCompatImageView imageView = (AppCompatImageView) dialog.findViewById(R.id.country_pic);
            imageView.setImageDrawable(vectorDrawable);
          }

        } catch (Resources.NotFoundException e) {
          e.printStackTrace();
        }
      }

      // initialize and load the map preview
      MapsInitializer.initialize(this);

      MapView mapView = (MapView) dialog.findViewById(R.id.mapView);
      // A MapView outside a fragment gets no lifecycle calls on its own, so onCreate and onResume
      // are forwarded by hand to make it render.
      mapView.onCreate(dialog.onSaveInstanceState());
      mapView.onResume();

      mapView.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
          // Coordinates are stored in millionths of a degree, so a stored 40712800 becomes 40.7128
          // before the marker is placed; the camera centres on it at zoom 5.
          LatLng locationPoint = new LatLng(latitude/1E6, longitude/1E6);
          googleMap.addMarker(new MarkerOptions().position(locationPoint));
          googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locationPoint, 5));
          googleMap.getUiSettings().setMapToolbarEnabled(false);
          googleMap.getUiSettings().setZoomControlsEnabled(false);

          // stylize the map
          try {
            googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(MainActivity.this, R.raw.style_json));
          } catch (Resources.NotFoundException e) {
            // style resource missing, keep the default map style
          }
        }
      });

    } catch (Exception e) {
      // the dialog is not shown if the zone details can't be built
    }
  }

  /**
   * Displays a dialog offering to add the calendar feature in-app purchase just like how
   * the calendar menu item does.
   */
  private void showCalendarPurchaseDialog() {
    // record that the calendar feature was requested
    analytics.logEvent("feature_calendar", null);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.add_to_calendar);
    builder.setMessage(getString(R.string.premium_calendar_message));
    // OK starts the same calendar purchase as the drawer item, with request code 10001, as long as
    // billing was set up; the result returns through onActivityResult.
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (billingHelper != null && purchaseListener != null) {
          analytics.logEvent("purchase_calendar", null);

          try {
            // Any running async billing operation is ended before each launch or query in this
            // class, including this one.
            billingHelper.endAsyncOperation();
            billingHelper.launchPurchaseFlow(MainActivity.this, "sku_calendar",
                    10001, purchaseListener, userId);

          } catch (BillingHelper.BillingException e) {
            e.printStackTrace();
          }
        }
      }
    });

    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Declining is logged separately from the request logged at entry, so the two counts can
        // be compared.
        analytics.logEvent("feature_calendar_decline", null);
        dialog.dismiss();
      }
    });

    builder.show();
  }

  @Override
  public void onLocationSelected(long id, String countryName, String countryCode, String zoneName, String location,
                                 double latitude, double longitude) {
    // A tap on a row is routed here and opens the edit dialog with that row's stored fields.
    showEditLocationDialog(id, countryName, countryCode, zoneName, location, latitude, longitude);
  }

  /**
   * Update the labels for user selected time.
   */
  private void updateDateLabels() {
    // Formats userTime in the device's default zone, so the header shows the chosen moment as
    // local time.
    TimeZone tz = TimeZone.getDefault();
    localTimeView.setText(TimeZoneFormatter.formatTimeInZone(this, tz.getID(), new Date(userTime)));
    localDateView.setText(TimeZoneFormatter.formatDateInZone(this, tz.getID(), new Date(userTime)));
  }

  /**
   * Update the seek bar progress, reload the zones and refresh the labels.
   */
  private void updateSeekProgress() {
    // The cast applies to the difference, which is at most 24 h = 86,400,000 ms and so fits in an
    // int. Dividing by 1,800,000 floors to half-hour steps: a difference of 12 h 31 min gives 25.
    // Setting progress from code reaches onProgressChanged with fromUser false, so userTime keeps
    // its minute precision.
    seekBar.setProgress((int) (userTime - baseUserTime) / (60 * 30 * 1000));
    cursorLoader.forceLoad();
    updateDateLabels();
  }

  private void openListActivity() {
    try {
      Intent intent = new Intent(this, ChooseActivity.class);
      startActivity(intent);

    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
    }
  }

  private void openMapActivity() {
    try {
      Intent intent = new Intent(this, MapActivity.class);
      startActivity(intent);

    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * Send an AppInvite to share TimeMachine with whatever contacts the user desires.
   */
  private void sendInvite() {
    Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
            .setMessage(getString(R.string.invitation_message))
            .setCustomImage(Uri.parse(getString(R.string.invitation_custom_image)))
            .setCallToActionText(getString(R.string.invitation_cta))
            .build();

    // The invite result comes back through onActivityResult with request code 9877.
    startActivityForResult(intent, 9877);

    analytics.logEvent("send_invite", null);
  }

  /**
   * Fans the three sub buttons out from the main button by raising their right and bottom margins
   * in multiples of their own size. fab1 moves 2 widths left and ¼ height up, fab2 1.7 of each,
   * and fab3 ¼ width left and 2 heights up. The casts truncate, so a 112 px button moves 190 px
   * for 1.7.
   */
  private void expandFab() {
    fabExpanded = true;
    fab.startAnimation(fabOpenAnim);

    FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) fab1.getLayoutParams();
    layoutParams1.rightMargin += (int) (fab1.getWidth() * 2);
    layoutParams1.bottomMargin += (int) (fab1.getHeight() * 0.25);
    fab1.setLayoutParams(layoutParams1);
    fab1.startAnimation(fab1ShowAnim);
    fab1.setClickable(true);

    FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) fab2.getLayoutParams();
    layoutParams2.rightMargin += (int) (fab2.getWidth() * 1.7);
    layoutParams2.bottomMargin += (int) (fab2.getHeight() * 1.7);
    fab2.setLayoutParams(layoutParams2);
    fab2.startAnimation(fab2ShowAnim);
    fab2.setClickable(true);

    FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) fab3.getLayoutParams();
    layoutParams3.rightMargin += (int) (fab3.getWidth() * 0.25);
    layoutParams3.bottomMargin += (int) (fab3.getHeight() * 2);
    fab3.setLayoutParams(layoutParams3);
    fab3.startAnimation(fab3ShowAnim);
    fab3.setClickable(true);
  }

  /**
   * Subtracts exactly what expandFab added, which restores the margins only if the button sizes
   * have not changed in between. The sub buttons are also made unclickable so that, once hidden,
   * they no longer take taps.
   */
  private void collapseFab() {
    fabExpanded = false;
    fab.startAnimation(fabCloseAnim);

    FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) fab1.getLayoutParams();
    layoutParams1.rightMargin -= (int) (fab1.getWidth() * 2);
    layoutParams1.bottomMargin -= (int) (fab1.getHeight() * 0.25);
    fab1.setLayoutParams(layoutParams1);
    fab1.startAnimation(fab1HideAnim);
    fab1.setClickable(false);

    FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) fab2.getLayoutParams();
    layoutParams2.rightMargin -= (int) (fab2.getWidth() * 1.7);
    layoutParams2.bottomMargin -= (int) (fab2.getHeight() * 1.7);
    fab2.setLayoutParams(layoutParams2);
    fab2.startAnimation(fab2HideAnim);
    fab2.setClickable(false);

    FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) fab3.getLayoutParams();
    layoutParams3.rightMargin -= (int) (fab3.getWidth() * 0.25);
    layoutParams3.bottomMargin -= (int) (fab3.getHeight() * 2);
    fab3.setLayoutParams(layoutParams3);
    fab3.startAnimation(fab3HideAnim);
    fab3.setClickable(false);
  }

  /**
   * Share the zones formatted as text.
   */
  private void shareTimezones() {
    // getLocalContentProvider returns the provider object only when it runs in this process; the
    // listing is built straight from it, and the client is released once the text exists.
    ContentProviderClient providerClient = getContentResolver()
        .acquireContentProviderClient(ZonesDataProvider.zonesUri);
    ZonesDataProvider zonesDataProvider = (ZonesDataProvider) providerClient.getLocalContentProvider();
    // In user mode the listing uses the chosen moment, so the shared text matches what the list
    // shows.
    long timeToUse = !useCurrentTime ? userTime : System.currentTimeMillis();
    String zoneListing = zonesDataProvider.buildZoneListing(timeToUse);
    providerClient.release();

    try {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Timezones");
      shareIntent.putExtra(Intent.EXTRA_TEXT, zoneListing);
      // createChooser asks the user for a target on every share, rather than reusing a default
      // app.
      startActivity(Intent.createChooser(shareIntent, "Share timezones..."));

    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
    }
  }

  // hide seek bar
  public void hideSeekLayout() {
    // The visibility check makes repeated calls do nothing. The switch and its row are disabled
    // until the slide ends so the mode cannot flip mid-animation, and GONE is set only at the end
    // so the slide stays visible.
    if (seekLayout.getVisibility() == View.VISIBLE) {
      modeSwitch.setEnabled(false);
      timeTypeLayout.setClickable(false);

      Animation anim = AnimationUtils.loadAnimation(this, R.anim.hide_up);
      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          seekLayout.setVisibility(View.GONE);
          modeSwitch.setEnabled(true);
          timeTypeLayout.setClickable(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      seekLayout.startAnimation(anim);
    }
  }

  // show seek bar
  public void showSeekLayout() {
    // The layout is made visible before its animation starts because a GONE view is not drawn; the
    // controls are re-enabled when the slide ends.
    if (seekLayout.getVisibility() != View.VISIBLE) {
      modeSwitch.setEnabled(false);
      timeTypeLayout.setClickable(false);

      seekLayout.setVisibility(View.VISIBLE);

      Animation anim = AnimationUtils.loadAnimation(this, R.anim.present_down);
      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          modeSwitch.setEnabled(true);
          timeTypeLayout.setClickable(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      seekLayout.startAnimation(anim);
    }
  }

  /**
   * Open the calendar to insert an event starting at the current or the user selected time.
   */
  public void addToCalendar() {
    long startMillis = useCurrentTime ? System.currentTimeMillis() : userTime;

    Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);

    // The insert starts only if some app can handle it, so devices without a calendar app do
    // nothing instead of throwing.
    if (intent.resolveActivity(getPackageManager()) != null) {
      startActivity(intent);
    }
  }

  @Override
  public void onMoveComplete() {
    // Only marks that a refresh is needed; the reload happens in onPause.
    pendingRefresh = true;
  }

  @Override
  public void queryPurchases() {
    try {
      billingHelper.endAsyncOperation();
      billingHelper.queryInventoryAsync(inventoryListener);

    } catch (BillingHelper.BillingException e) {
      e.printStackTrace();
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
    // Loader id 1 reads every column, sorted by "position", so the list keeps the order set by
    // dragging.
    return new CursorLoader(this, ZonesProvider.zonesUri, null, null, null, "position");
  }

  @Override
  public void onLoadFinished(Loader loader, Object o) {
    onCursorLoaded(loader, (Cursor) o);
  }

  @Override
  public void onLoaderReset(Loader loader) {
    // On reset the adapter is given null so it stops using the cursor the loader is about to
    // close.
    locationAdapter.swapCursor(null);
  }

  public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
    locationAdapter.swapCursor(cursor);
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();
    if (id == R.id.nav_diagnostics) {
      try {
        Intent intent = new Intent(this, DiagnosticsActivity.class);
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
      }

    } else if (id == R.id.nav_add_calendar) {
      // Purchase items act only in the lite build, where billing exists, and only when the item is
      // not owned; in every case the drawer closes and the tap counts as handled.
      if (!calendarOwned && billingHelper != null && purchaseListener != null) {
        analytics.logEvent("purchase_calendar", null);

        try {
          billingHelper.endAsyncOperation();
          billingHelper.launchPurchaseFlow(this, "sku_calendar",
                  10001, purchaseListener, userId);

        } catch (BillingHelper.BillingException e) {
          e.printStackTrace();
        }
      }

    } else if (id == R.id.nav_no_ads) {
      if (!noAdsOwned && billingHelper != null && purchaseListener != null) {
        analytics.logEvent("purchase_no_ads", null);

        try {
          billingHelper.endAsyncOperation();
          // Request code 10002 separates the no-ads purchase from the calendar one (10001).
          billingHelper.launchPurchaseFlow(this, "sku_no_ads",
                  10002, purchaseListener, userId);

        } catch (BillingHelper.BillingException e) {
          e.printStackTrace();
        }
      }

    } else if (id == R.id.nav_settings) {
      try {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
      }

    } else if (id == R.id.nav_invite) {
        sendInvite();
    }

    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (billingHelper != null) {
      // Pass on the activity result to the helper for handling
      if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
        // not handled by the helper, so pass it on
        super.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override
  public void onBackPressed() {
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.action_add_from_list:
        openListActivity();
        analytics.logEvent("action_add_list", null);
        break;

      case R.id.action_add_from_map:
        openMapActivity();
        analytics.logEvent("action_add_map", null);
        break;

      case R.id.action_add_to_calendar:
        addToCalendar();
        analytics.logEvent("action_add_calendar", null);
        break;

      case R.id.action_share:
        shareTimezones();
        analytics.logEvent("action_share", null);
        break;

      case R.id.action_feedback:
        FeedbackUtils.sendFeedbackEmail(this, null);
        analytics.logEvent("action_feedback", null);
        break;

      // Reloads the list and switches the adapter to its next display type.
      case R.id.action_page:
        cursorLoader.forceLoad();
        locationAdapter.cycleDisplayType();
        analytics.logEvent("action_page", null);
        break;

      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }

    return handled;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Get the Analytics instance
    analytics = FirebaseAnalytics.getInstance(this);
    final Context appContext = getApplicationContext();
    // This preferences file holds the SKU flags, "checked_sku", the uid and the saved mode and
    // times.
    preferences = getSharedPreferences("timeMachinePrefs", Context.MODE_PRIVATE);
    isLiteVersion = getResources().getBoolean(R.bool.is_lite_version);

    // the lite version offers in-app purchases
    if (isLiteVersion) {
      NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
      Menu drawerMenu = navigationView.getMenu();
      MenuItem featuresMenuItem = drawerMenu.findItem(R.id.nav_features);
      featuresMenuItem.setVisible(true);

      calendarMenuItem = drawerMenu.findItem(R.id.nav_add_calendar);
      noAdsMenuItem = drawerMenu.findItem(R.id.nav_no_ads);

      // On failure a long toast shows the error text with the result appended. On success the
      // matching flag is set, its drawer icon is unlocked and the flag is committed; a no-ads
      // purchase also records "checked_sku".
      purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase info) {
          if (result.isFailure()) {
            toast = Toast.makeText(appContext, getString(R.string.error_purchasing) + result, Toast.LENGTH_LONG);
            toast.show();

          } else {
            if (info.getSku().equals("sku_no_ads")) {
              noAdsOwned = true;
              noAdsMenuItem.setIcon(R.drawable.ic_unlocked);

              SharedPreferences.Editor editor = preferences.edit();
              editor.putBoolean("sku_no_ads", noAdsOwned);
              editor.putBoolean("checked_sku", true);
              editor.commit();

            } else if (info.getSku().equals("sku_calendar")) {
              calendarOwned = true;
              calendarMenuItem.setIcon(R.drawable.ic_unlocked);

              SharedPreferences.Editor editor = preferences.edit();
              editor.putBoolean("sku_calendar", calendarOwned);
              editor.commit();
            }
          }
        }
      };

      // On success both flags are replaced with what the inventory holds, so an item no longer
      // owned is cleared too. The ad fragment loads an ad only when no-ads is not owned. Unlocked
      // icons are set and all three preferences are committed; a failed query leaves flags and
      // preferences unchanged.
      inventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
          if (!result.isFailure()) {
            noAdsOwned = inv.hasPurchase("sku_no_ads");
            calendarOwned = inv.hasPurchase("sku_calendar");

            // if the user doesn't have the no-ads, load the ad
            if (!noAdsOwned) {
              AdFragment adFragment = (AdFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_ad);
              adFragment.loadAd();

            } else {
              noAdsMenuItem.setIcon(R.drawable.ic_unlocked);
            }

            if (calendarOwned) {
              calendarMenuItem.setIcon(R.drawable.ic_unlocked);
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("sku_no_ads", noAdsOwned);
            editor.putBoolean("sku_calendar", calendarOwned);
            editor.putBoolean("checked_sku", true);
            editor.commit();
          }
        }
      };

      // The public key is split across four string resources and joined in order before being
      // handed to the helper.
      String base64EncodedPublicKey = getString(R.string.k1) + getString(R.string.k2) +
          getString(R.string.k3) + getString(R.string.k4);

      // create the billing helper
      billingHelper = new BillingHelper(this, base64EncodedPublicKey);

      // Start setup; the listener is called once setup completes
      billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
        @Override
        public void onSetupFinished(BillingResult result) {
          // nothing to do if setup failed
          if (!result.isSuccess()) {
            return;
          }

          // Register a receiver for purchase updates
          billingReceiver = new BillingReceiver(MainActivity.this);
          IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
          registerReceiver(billingReceiver, broadcastFilter);

          // query the items the user owns
          try {
            billingHelper.endAsyncOperation();
            billingHelper.queryInventoryAsync(inventoryListener);

          } catch (BillingHelper.BillingException e) {
            e.printStackTrace();
          }
        }
      });
    }

    // setup up the RecycleView, which will list the timezones
    recyclerView = (RecyclerView) findViewById(R.id.locations);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(linearLayoutManager);
    // Each method checks useCurrentTime when it is called, so a mode change shows up on the next
    // bind without giving the adapter a new source.
    locationAdapter = new TimeZoneAdapter(this, this, analytics, new TimeZoneSource() {
      @Override
      public String formatTime(String zoneName) {
        return !useCurrentTime ? TimeZoneFormatter.formatTimeInZone(appContext, zoneName,
                new Date(userTime)) : TimeZoneFormatter.formatTimeInZone(appContext, zoneName, new Date());
      }

      @Override
      public Date getCurrentTime() {
        return !useCurrentTime ? new Date(userTime) : new Date();
      }

      @Override
      public String formatDate(String zoneName) {
        return !useCurrentTime ? TimeZoneFormatter.formatDateInZone(appContext, zoneName,
                new Date(userTime)) : TimeZoneFormatter.formatDateInZone(appContext, zoneName, new Date());
      }
    });
    // The adapter keeps its own copy of the mode, which is updated at every place useCurrentTime
    // changes.
    locationAdapter.useLocalTime = useCurrentTime;
    recyclerView.setAdapter(locationAdapter);

    // collapse the FAB if the user touches on the list
    recyclerView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the RecyclerView still handle the touch, so the list scrolls while
        // the FAB collapses.
        if (fabExpanded) {
          collapseFab();
        }
        return false;
      }
    });

    // lookup the local date view
    localDateView = (TextView) findViewById(R.id.local_date);

    // drag and swipe handling for the list
    ReorderSwipeCallback swipeCallback = new ReorderSwipeCallback(locationAdapter, this);
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
    itemTouchHelper.attachToRecyclerView(recyclerView);

    // handling date selection
    View localTimeLayout = findViewById(R.id.local_time_layout);
    localTimeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // use the user time as the date to override
        TimeZone tz = TimeZoneFormatter.getTimeZone(MainActivity.this, TimeZone.getDefault().getID());
        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(userTime);

        // assign values to set the date picker to
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // create a new instance of dialog
        CalendarDatePickerDialogFragment calendarDatePickerDialog = new CalendarDatePickerDialogFragment();
        calendarDatePickerDialog
                .setPreselectedDate(year, month, day)
                .setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
                  @Override
                  public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                    TimeZone tz = TimeZoneFormatter.getTimeZone(MainActivity.this, TimeZone.getDefault().getID());
                    Calendar calendar = Calendar.getInstance(tz);
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // The picked day is set to 12:00:00.000, so with baseUserTime 12 hours earlier
                    // and progress 24, the slider covers the 24 hours around that noon.
                    calendar.set(Calendar.HOUR_OF_DAY, 12);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    // A pick in current-time mode turns on user time first; the switch listener's
                    // half-hour mark is then replaced by the picked noon.
                    modeSwitch.setChecked(true);
                    userTime = calendar.getTimeInMillis();
                    baseUserTime = userTime - (12 * DateUtils.HOUR_IN_MILLIS);
                    // Progress 24 is the middle of 0–48 and matches userTime − baseUserTime = 12
                    // h; since it is set from code, onProgressChanged does not change userTime.
                    seekBar.setProgress(24);
                    updateModeView(false);
                    locationAdapter.useLocalTime = useCurrentTime;

                    // pulse the date
                    Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.pulse_up);
                    localDateView.startAnimation(animation);
                  }
                })
                .show(getSupportFragmentManager(), "fragment_date_picker_name");
      }
    });

    // setup the seek layout and its anchored bar
    seekLayout = (LinearLayout) findViewById(R.id.seek_layout);
    seekBar = (SeekBar) findViewById(R.id.seek_bar);
    // 48 steps of 30 minutes span 24 hours: progress p gives baseUserTime + p × 1,800,000 ms, so p
    // = 30 is 15 hours after the base.
    seekBar.setMax(48);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          // every progress increment is 30 minutes
          userTime = baseUserTime + (30 * 60 * 1000) * progress;
        }
        // Rows and labels are refreshed on every change, including changes set from code, without
        // a reload.
        if (locationAdapter != null) {
          locationAdapter.notifyDataSetChanged();
        }
        updateDateLabels();
        analytics.logEvent("seekbar_changed", null);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    timeTypeView = (TextView) findViewById(R.id.time_type);
    localTimeView = (TextView) findViewById(R.id.local_time);

    modeSwitch = (SwitchCompat) findViewById(R.id.mode_switch);
    modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // The reload runs first, for both directions of the switch.
        if (cursorLoader != null) {
          // force a refresh
          cursorLoader.forceLoad();
        }

        if (checked) {
          // user time starts at the next 30 minute mark
          useCurrentTime = false;
          // Integer division floors to the half hour and one step is then added: at 10:17:42 the
          // value floors to 10:00 and becomes 10:30; at exactly 10:30:00.000 it becomes 11:00.
          userTime = System.currentTimeMillis() / (60 * 30 * 1000);
          userTime = userTime * (60 * 30 * 1000);
          userTime = userTime + (60 * 30 * 1000);

          // 12 hours less than userTime, each increment increases by 30 minutes
          baseUserTime = userTime - (12 * DateUtils.HOUR_IN_MILLIS);
          seekBar.setProgress(24);

          updateDateLabels();
          analytics.logEvent("mode_switch_checked", null);

        } else {
          // Turning the switch off keeps userTime and baseUserTime, so the previous choice is
          // still saved in onPause.
          useCurrentTime = true;
          analytics.logEvent("mode_switch_unchecked", null);
        }

        updateModeView(true);
        locationAdapter.useLocalTime = useCurrentTime;
      }
    });

    timeTypeLayout = (LinearLayout) findViewById(R.id.time_type_layout);
    timeTypeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // toggle() fires the switch's listener, so tapping the row acts exactly like tapping the
        // switch.
        modeSwitch.toggle();
      }
    });

    // setup seek bar navigation buttons
    View leftButton = findViewById(R.id.minus);
    leftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!useCurrentTime) {
          // Steps one minute back, stopping at baseUserTime, which is allowed; the slider then
          // snaps to the lower half-hour step.
          if (userTime - (60 * 1000) >= baseUserTime) {
            userTime = userTime - (60 * 1000);
            updateSeekProgress();
          }
          analytics.logEvent("seekbar_minus", null);
        }
      }
    });

    View rightButton = findViewById(R.id.plus);
    rightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!useCurrentTime) {
          // Steps one minute forward while staying strictly below baseUserTime + 24 h, so the
          // buttons keep userTime in [base, base + 24 h).
          if (userTime + (60 * 1000) < baseUserTime + (24 * DateUtils.HOUR_IN_MILLIS)) {
            userTime = userTime + (60 * 1000);
            updateSeekProgress();
          }
          analytics.logEvent("seekbar_plus", null);
        }
      }
    });

    // warning indicator shown while the user time is in use
    warningIcon = (AppCompatImageView) findViewById(R.id.warning_icon);

    // action buttons
    fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!fabExpanded) {
          expandFab();
          analytics.logEvent("fab_expand", null);
        } else {
          collapseFab();
          analytics.logEvent("fab_collaps", null);
        }
      }
    });

    // sub FABs
    fab1 = (FloatingActionButton) findViewById(R.id.fab_1);
    fab2 = (FloatingActionButton) findViewById(R.id.fab_2);
    fab3 = (FloatingActionButton) findViewById(R.id.fab_3);

    fab1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        collapseFab();
        openListActivity();
        analytics.logEvent("fab_add_list", null);
      }
    });

    fab2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        collapseFab();
        openMapActivity();
        analytics.logEvent("fab_add_map", null);
      }
    });

    fab3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        collapseFab();
        // In the lite build, adding to the calendar needs the calendar purchase, otherwise the
        // purchase dialog opens; the full build always adds the event.
        if (isLiteVersion) {
          if (calendarOwned) {
            addToCalendar();
            analytics.logEvent("fab_add_calendar", null);
          } else {
            showCalendarPurchaseDialog();
          }
        } else {
          addToCalendar();
          analytics.logEvent("fab_add_calendar", null);
        }
      }
    });

    // The animations are loaded once and reused on every expand and collapse, so each button's
    // show and hide run the same objects each time.
    fabOpenAnim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab_open);
    fabCloseAnim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab_close);
    fab1ShowAnim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab1_show);
    fab1HideAnim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab1_hide);
    fab2ShowAnim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab2_show);
    fab2HideAnim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab2_hide);
    fab3ShowAnim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab3_show);
    fab3HideAnim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab3_hide);

    // Initialize the authentication listener that will look for a userId
    firebaseAuth = FirebaseAuth.getInstance();
    // When a user exists its uid is saved; otherwise the current userId is written again. apply
    // saves in the background.
    authListener = new FirebaseAuth.AuthStateListener() {
      @Override
      public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user != null) {
          userId = user.getUid();
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("uid", userId);
        editor.apply();
      }
    };
    // The listener is attached in onStart and removed in onStop, so it runs only while the
    // activity is started.
    firebaseAuth.signInAnonymously();

    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.addDrawerListener(toggle);
    toggle.syncState();

    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);

    analytics.logEvent("resume_main", null);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (billingReceiver != null) {
      unregisterReceiver(billingReceiver);
    }

    if (billingHelper != null) {
      try {
        // Teardown errors are reported to crash logging rather than thrown from onDestroy; the
        // helper is cleared only if dispose returns normally.
        billingHelper.endAsyncOperation();
        billingHelper.dispose();
        billingHelper = null;
      } catch (Exception e) {
        FirebaseCrash.report(e);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Stops the minute tick so no reloads run while paused; onResume starts it again.
    handler.removeCallbacks(clockTicker);
    recyclerView.clearOnScrollListeners();

    // A reorder made during this session is reloaded once here, so the list reflects the new
    // positions.
    if (cursorLoader != null && pendingRefresh) {
      cursorLoader.forceLoad();
    }

    // save mode settings
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("useCurrentTime", useCurrentTime);
    editor.putLong("userTime", userTime);
    editor.putLong("baseUserTime", baseUserTime);
    // commit writes at once, so onResume later reads these same values.
    editor.commit();

    if (toast != null) {
      toast.cancel();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Set the clock ticker to update every minute to refresh the time.
    handler.removeCallbacks(clockTicker);
    handler.postDelayed(clockTicker, 500);

    // Only after setup has finished, because the first inventory query is made from the setup
    // callback.
    if (billingHelper != null && inventoryListener != null && billingHelper.isSetupDone()) {
      try {
        billingHelper.endAsyncOperation();
        billingHelper.queryInventoryAsync(inventoryListener);
      } catch (BillingHelper.BillingException e) {
        e.printStackTrace();
      }
    }

    // reconnect the cursor
    if (cursorLoader == null) {
      // initLoader on the first resume; later resumes call restartLoader so a fresh query runs.
      cursorLoader = getSupportLoaderManager().initLoader(1, null, this);
    } else {
      cursorLoader = getSupportLoaderManager().restartLoader(1, null, this);
    }
    pendingRefresh = false;

    // restore mode settings
    useCurrentTime = preferences.getBoolean("useCurrentTime", true);

    // setChecked runs the switch listener only when the checked state actually changes. The saved
    // times are read after it, so they replace the listener's half-hour mark.
    if (!useCurrentTime) {
      modeSwitch.setChecked(true);
    } else {
      modeSwitch.setChecked(false);
    }
    // Both default to 0 when nothing was saved; they are read after the switch is set so they
    // replace any value its listener computed.
    userTime = preferences.getLong("userTime", 0);
    baseUserTime = preferences.getLong("baseUserTime", 0);
    // In user mode this moves the slider to the restored time, reloads and refreshes the labels.
    if (!useCurrentTime) updateSeekProgress();
    updateModeView(true);

    // When getAutoTimeAndZoneProduct returns 0, an indefinite snackbar stays up and offers to open
    // the diagnostics screen.
    if (FeedbackUtils.getAutoTimeAndZoneProduct(this) == 0) {
      analytics.logEvent("snackbar_check_show", null);

      Snackbar snackbar = Snackbar
              .make(recyclerView, getString(R.string.snackbar_system_settings), Snackbar.LENGTH_INDEFINITE)
              .setAction(getString(R.string.fix), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  try {
                    Intent intent = new Intent(MainActivity.this, DiagnosticsActivity.class);
                    startActivity(intent);
                    analytics.logEvent("snackbar_check_tap", null);
                  } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                  }
                }
              });
      snackbar.show();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with the removal in onStop so the listener is attached only while the activity is
    // started.
    firebaseAuth.addAuthStateListener(authListener);
  }

  @Override
  public void onStop() {
    super.onStop();
    if (authListener != null) {
      firebaseAuth.removeAuthStateListener(authListener);
    }
  }
}
