/*
 * Exercises MainActivity's zone list, clock ticker, time modes, display types, FAB menu, snackbar,
 * ads and sign-in under Robolectric. setUp pins the default zone to Asia/Kolkata, forces the
 * 24-hour format and turns both automatic settings on, and tearDown restores the default zone.
 * Tests call start() themselves, so they can change settings first or stop and relaunch the
 * activity partway through. Expected texts are computed independently with java.time from ZONES
 * and epoch millis through time, date, offset and dayOffset. They are compared with row and header
 * text, often through awaitRow because rows refresh after the triggering call returns. Values
 * stored in "timeMachinePrefs" are read back to check what the activity persists.
 */
package com.telrazo.timemachine.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.telrazo.timemachine.Host;
import com.telrazo.timemachine.R;
import com.telrazo.timemachine.provider.CountryTimezoneProvider;
import com.telrazo.timemachine.provider.ZonesDataProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/** The main screen's jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Location, zone id and country code of the zones expected at positions 0 to 2; each index
     * matches a list row.
     */
    private static final String[][] ZONES = {
            {"New York", "America/New_York", "US"}, {"Sydney", "Australia/Sydney", "AU"}, {"GMT", "GMT", "GB"}};
    /**
     * Half-hour and minute lengths in milliseconds, used to rebuild the seek bar's span and the
     * plus/minus steps.
     */
    private static final long HALF_HOUR = 30 * 60 * 1000, MINUTE = 60 * 1000;
    /**
     * Captured when the test instance is built, before setUp replaces the default, so tearDown can
     * put the machine's zone back.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // A fixed default zone makes the local labels and the day offsets come out the same on any
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
        prefs = app.getSharedPreferences("timeMachinePrefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so the activity reads the 24-hour format and its rows match
        // the HH:mm pattern used by time().
        prefs.edit().putString("timeFormat", "24hFormat").commit();
        // Both automatic settings are on by default, so no snackbar appears unless a test turns
        // one off.
        autoTime(1, 1);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /** Seeded zones in position order with flag, time and day/offset, coordinates from the countries database. */
    @Test
    public void listShowsSeededZones() throws Exception {
        // Minutes can roll over while start() runs, so each row may match the time at either end
        // of the bracket.
        long before = System.currentTimeMillis();
        start();
        Host.waitFor(() -> flag(0) != null && flag(1) != null && flag(2) != null);
        long after = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            String zone = ZONES[i][1];
            assertEquals(ZONES[i][0], text(row(i), R.id.location));
            assertTrue(Arrays.asList(time(zone, before), time(zone, after)).contains(text(row(i), R.id.time)));
            assertTrue(Arrays.asList(dayOffset(zone, before), dayOffset(zone, after)).contains(text(row(i), R.id.date)));
            assertEquals(ZONES[i][2], flag(i));
        }
        Cursor zones = app.getContentResolver().query(ZonesDataProvider.zonesUri, null, null, null, "position");
        assertEquals(3, zones.getCount());
        while (zones.moveToNext()) {
            // Finds the city by zone id and name in the countries database. Its lat and lon must
            // equal the integers stored with the zone.
            Cursor city = app.getContentResolver().query(CountryTimezoneProvider.timezonesUri, new String[] {"lat", "lon"},
                    "timezone=? AND name=?", new String[] {ZONES[zones.getPosition()][1], ZONES[zones.getPosition()][0]}, null);
            assertTrue(city.moveToFirst());
            // A non-zero latitude shows a real coordinate was found, not a default of zero.
            assertNotEquals(0, city.getInt(0));
            assertEquals(city.getInt(0), zones.getInt(zones.getColumnIndex("lat")));
            assertEquals(city.getInt(1), zones.getInt(zones.getColumnIndex("lon")));
        }
    }

    /** The clock ticker reloads the rows shortly after resume and then every minute. */
    @Test
    public void clockTickerReloadsRows() throws Exception {
        start();
        // The provider is used directly so positions can be changed without going through the UI.
        ZonesDataProvider provider = (ZonesDataProvider) app.getContentResolver()
                .acquireContentProviderClient(ZonesDataProvider.zonesUri).getLocalContentProvider();
        long first = (Long) row(0).getTag(), last = (Long) row(2).getTag();
        // Right after the swap and an idle the row is unchanged; only the ticker's first reload,
        // about a second later, shows GMT at the top.
        provider.swapPositions(first, 0, last, 2, false);
        shadowOf(getMainLooper()).idle();
        assertEquals("New York", text(row(0), R.id.location));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitRow(0, R.id.location, "GMT");

        provider.swapPositions(last, 0, first, 2, false);
        // The swap back is picked up only after the next minute tick, hence an idle of just over a
        // minute.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        awaitRow(0, R.id.location, "New York");
    }

    /** User time at the next half hour, seek bar, warning, labels, minus/plus inside the span, pause/resume. */
    @Test
    public void timeModeSwitchesToUserTime() throws Exception {
        start();
        SwitchCompat modeSwitch = (SwitchCompat) activity.findViewById(R.id.mode_switch);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seek_bar);
        // The click is bracketed by two readings because the stored half-hour mark depends on the
        // moment of the click.
        long before = System.currentTimeMillis();
        modeSwitch.performClick();
        long after = System.currentTimeMillis();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Pausing persists the mode and times read from prefs below.
        controller.pause().resume();
        long userTime = prefs.getLong("userTime", 0);
        assertTrue(userTime == (before / HALF_HOUR + 1) * HALF_HOUR || userTime == (after / HALF_HOUR + 1) * HALF_HOUR);
        // The span starts 12 hours before userTime and has 48 half-hour steps, so progress 24 sits
        // exactly at userTime: base + 24 × 30 min = userTime.
        assertEquals(userTime - 12 * 60 * MINUTE, prefs.getLong("baseUserTime", 0));
        assertFalse(prefs.getBoolean("useCurrentTime", true));
        assertTrue(modeSwitch.isChecked());
        assertMode(View.VISIBLE, R.string.time_type_user);
        assertEquals(48, seekBar.getMax());
        assertEquals(24, seekBar.getProgress());
        assertLocal(userTime);
        awaitRow(0, R.id.date, date("America/New_York", userTime));
        assertEquals(time("America/New_York", userTime), text(row(0), R.id.time));

        // Minus steps the shown time back one minute.
        activity.findViewById(R.id.minus).performClick();
        assertLocal(userTime - MINUTE);
        long base = userTime - 12 * 60 * MINUTE;
        // Progress 0 jumps to the span's start.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 0, true);
        assertLocal(base);
        // Minus at the span's start is clamped, so the time stays at base.
        activity.findViewById(R.id.minus).performClick();
        assertLocal(base);
        activity.findViewById(R.id.plus).performClick();
        assertLocal(base + MINUTE);
        // Progress 48 is the span's end, 24 hours after base.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 48, true);
        assertLocal(base + 48 * HALF_HOUR);
        activity.findViewById(R.id.minus).performClick();
        // One minute before the end lies in the 47th half-hour step, so the bar moves from 48 to
        // 47.
        assertEquals(47, seekBar.getProgress());
        activity.findViewById(R.id.plus).performClick();
        assertLocal(base + 48 * HALF_HOUR - MINUTE);

        // Tapping the mode label switches back to current time, which hides the warning and seek
        // bar.
        activity.findViewById(R.id.time_type_layout).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(modeSwitch.isChecked());
        assertMode(View.GONE, R.string.time_type_current);
        // The pause stores useCurrentTime as true.
        controller.pause();
        assertTrue(prefs.getBoolean("useCurrentTime", false));
    }

    /** Tapping the local time opens the date picker; a picked day turns on user time at its noon, kept on relaunch. */
    @Test
    public void datePickSetsNoonOfDay() throws Exception {
        start();
        activity.findViewById(R.id.local_time_layout).performClick();
        shadowOf(getMainLooper()).idle();
        CalendarDatePickerDialogFragment picker = (CalendarDatePickerDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("fragment_date_picker_name");
        assertTrue(picker.getDialog().isShowing());
        // The month argument is zero-based, so 5 is the sixth month, matching the LocalDate used
        // for the expected value.
        picker.onDayOfMonthSelected(2030, 5, 15);
        picker.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Noon of the picked day in the pinned default zone.
        long noon = LocalDate.of(2030, 6, 15).atTime(12, 0).atZone(ZoneId.of("Asia/Kolkata")).toInstant().toEpochMilli();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.mode_switch)).isChecked());
        assertMode(View.VISIBLE, R.string.time_type_user);
        assertLocal(noon);
        // The picked noon becomes the middle of a new 24-hour span, so the bar sits at 24.
        assertEquals(24, ((SeekBar) activity.findViewById(R.id.seek_bar)).getProgress());
        awaitRow(1, R.id.time, time("Australia/Sydney", noon));
        controller.pause();
        assertEquals(noon, prefs.getLong("userTime", 0));
        assertEquals(noon - 12 * 60 * MINUTE, prefs.getLong("baseUserTime", 0));

        // A full relaunch must restore user time from prefs.
        controller.stop().destroy();
        start();
        assertLocal(noon);
        awaitRow(1, R.id.time, time("Australia/Sydney", noon));
    }

    /** The page action cycles each row's second line; the choice is kept. */
    @Test
    public void pageActionCyclesDisplayType() throws Exception {
        start();
        long now = System.currentTimeMillis();
        // Clicks 1 to 3 show the zone id, its long display name and its UTC offset. The fourth
        // wraps to stored type 0, the day-and-offset line.
        for (int type = 1; type <= 4; type++) {
            shadowOf(activity).clickMenuItem(R.id.action_page);
            for (int i = 0; i < 3; i++) {
                String zone = ZONES[i][1];
                TimeZone tz = TimeZone.getTimeZone(zone);
                String expected = type == 1 ? zone
                        : type == 2 ? tz.getDisplayName(tz.inDaylightTime(new Date(now)), TimeZone.LONG)
                        : type == 3 ? "UTC" + offset(zone, ZoneOffset.UTC, now) : dayOffset(zone, now);
                awaitRow(i, R.id.date, expected);
            }
            // After type 3 the activity is relaunched to show the choice was kept.
            if (type == 3) {
                assertEquals(3, prefs.getInt("displayType", 0));
                controller.pause().stop().destroy();
                start();
                assertEquals("UTC" + offset("GMT", ZoneOffset.UTC, now), text(row(2), R.id.date));
            }
        }
        // After four clicks the stored type has wrapped back to 0.
        assertEquals(0, prefs.getInt("displayType", -1));
    }

    /** The FAB fans out its sub-buttons and folds them back; dragging the list folds them too. */
    @Test
    public void fabMenuFansOutAndFolds() throws Exception {
        start();
        View fab = activity.findViewById(R.id.fab);
        int[] ids = {R.id.fab_1, R.id.fab_2, R.id.fab_3};
        // For each sub-button, how many of its own widths and heights are added to its right and
        // bottom margins when fanned out. For example, fab_2 gains 1.7 of each.
        double[][] factors = {{2, 0.25}, {1.7, 1.7}, {0.25, 2}};
        // Folded margins are recorded before the first click so both opening and folding can be
        // measured against them.
        int[][] margins = new int[3][];
        for (int i = 0; i < 3; i++) {
            margins[i] = margins(activity.findViewById(ids[i]));
        }
        fab.performClick();
        for (int i = 0; i < 3; i++) {
            View sub = activity.findViewById(ids[i]);
            assertTrue(sub.getWidth() > 0);
            // The cast truncates: a width of 56 times 1.7 is 95.2, giving 95.
            assertEquals(margins[i][0] + (int) (sub.getWidth() * factors[i][0]), margins(sub)[0]);
            assertEquals(margins[i][1] + (int) (sub.getHeight() * factors[i][1]), margins(sub)[1]);
            assertTrue(sub.isClickable());
        }
        fab.performClick();
        assertFolded(ids, margins);
        // The menu is reopened so the drag below is what folds it.
        fab.performClick();
        drag(200, 100);
        assertFolded(ids, margins);
    }

    /** Scrolling the list down slides the main FAB off screen, scrolling back up brings it back. */
    @Test
    public void fabSlidesAwayOnScroll() throws Exception {
        start();
        // Twelve extra zones make 15 rows, enough for the list to scroll.
        for (int i = 0; i < 12; i++) {
            ContentValues values = new ContentValues();
            values.put("location", "Zone " + i);
            values.put("timezone", "GMT");
            values.put("hash", "Zone " + i);
            app.getContentResolver().insert(ZonesDataProvider.zonesUri, values);
        }
        Host.waitFor(() -> list.getAdapter().getItemCount() == 15);
        View fab = activity.findViewById(R.id.fab);
        // The distance needed to slide the FAB fully out of view: its height plus its bottom
        // margin.
        int below = fab.getHeight() + ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin;
        assertTrue(below > 0);
        drag(400, 100);
        assertEquals(below, fab.getTranslationY(), 0.5f);
        drag(100, 400);
        assertEquals(0, fab.getTranslationY(), 0.5f);
    }

    /** Snackbar while automatic time or zone is off, the FAB menu clear of it, fix opens diagnostics. */
    @Test
    public void autoTimeOffShowsSnackbar() throws Exception {
        start();
        // With both automatic settings on there is no snackbar.
        assertNull(snackbar());
        controller.pause().stop().destroy();

        // Automatic time is off, so the snackbar appears on the next start.
        autoTime(0, 1);
        start();
        assertEquals(activity.getString(R.string.snackbar_system_settings), text(snackbar(), R.id.snackbar_text));
        controller.pause().stop().destroy();

        // Automatic zone is off, which also shows the snackbar.
        autoTime(1, 0);
        start();
        View snackbar = snackbar();
        // The idle lets the snackbar's show animation and the menu's shift finish before
        // measuring.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        View menu = (View) activity.findViewById(R.id.fab_1).getParent();
        View fab = activity.findViewById(R.id.fab);
        assertTrue(snackbar.getHeight() > 0);
        // The FAB menu is lifted by exactly the snackbar's height.
        assertEquals(-snackbar.getHeight(), menu.getTranslationY(), 0.5f);
        assertTrue(fab.getBottom() <= snackbar.getTop());
        snackbar.findViewById(R.id.snackbar_action).performClick();
        assertEquals(DiagnosticsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The snackbar's action dismisses it; after the idle the menu is back at rest and the FAB
        // again sits its bottom margin above the parent's bottom.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(snackbar());
        assertEquals(0, menu.getTranslationY(), 0.5f);
        assertEquals(((View) fab.getParent()).getHeight(), fab.getBottom() + ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin);
    }

    /** The banner loads and shows while no-ads isn't owned, and goes when it is bought. */
    @Test
    public void adShownUntilNoAdsBought() throws Exception {
        start();
        // checked_sku is set once ownership has been checked, so the ad assertions wait for it.
        Host.waitFor(() -> prefs.getBoolean("checked_sku", false));
        View ad = activity.findViewById(R.id.ad_view);
        assertFalse(prefs.getBoolean("sku_no_ads", true));
        assertEquals(View.VISIBLE, ad.getVisibility());
        // commit writes synchronously; the activity then reacts to the new no-ads value by
        // removing the banner from its parent.
        prefs.edit().putBoolean("sku_no_ads", true).commit();
        assertNull(ad.getParent());
    }

    /** The auth listener stores the signed-in user's uid. */
    @Test
    public void signInStoresUid() throws Exception {
        start();
        // The current user's uid must be non-empty and equal to the uid stored in prefs.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertFalse(uid.isEmpty());
        assertEquals(uid, prefs.getString("uid", null));
    }

    /**
     * Builds, sets up and keeps the controller so tests can pause, stop or destroy it, then waits
     * for the three rows.
     */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = (RecyclerView) activity.findViewById(R.id.locations);
        Host.waitFor(() -> list.getChildCount() == 3);
    }

    /** A finger moved over the list from one height to another, then any animation it started run out. */
    private void drag(int from, int to) {
        // Moves go in 50-pixel steps, so the two heights must differ by a multiple of 50 for the
        // loop to reach the end. From 200 to 100, moves are sent at 200 and 150, and the release
        // at 100.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, from, 0));
        for (int y = from; y != to; y += Integer.signum(to - from) * 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, to, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Writes both global automatic settings; must run before start() for the new activity to see
     * them.
     */
    private void autoTime(int time, int zone) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, time);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, zone);
    }

    /**
     * Looks among the FAB's parent's children for a SnackbarLayout and returns null when none is
     * shown.
     */
    private View snackbar() {
        ViewGroup coordinator = (ViewGroup) activity.findViewById(R.id.fab).getParent();
        for (int i = 0; i < coordinator.getChildCount(); i++) {
            if (coordinator.getChildAt(i) instanceof Snackbar.SnackbarLayout) return coordinator.getChildAt(i);
        }
        return null;
    }

    private View row(int i) {
        return list.getChildAt(i);
    }

    /**
     * Waits for the row text, then asserts it so a timeout still fails with the expected and
     * actual values.
     */
    private void awaitRow(int i, int id, String expected) throws Exception {
        Host.waitFor(() -> expected.equals(text(row(i), id)));
        assertEquals(expected, text(row(i), id));
    }

    /**
     * The country code tagged on the row's flag view once its image is bound, or null before then.
     */
    private Object flag(int i) {
        return row(i).findViewById(R.id.country_pic).getTag(R.id.tag_0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Compares the header's local time and date labels with the given instant in the pinned zone.
     */
    private void assertLocal(long t) {
        assertEquals(time("Asia/Kolkata", t), label(R.id.local_time));
        assertEquals(date("Asia/Kolkata", t), label(R.id.local_date));
    }

    /**
     * User time shows the warning icon and seek layout, and current time hides both; the mode
     * label must match.
     */
    private void assertMode(int visibility, int label) {
        assertEquals(visibility, activity.findViewById(R.id.warning_icon).getVisibility());
        assertEquals(visibility, activity.findViewById(R.id.seek_layout).getVisibility());
        assertEquals(activity.getString(label), label(R.id.time_type));
    }

    private void assertFolded(int[] ids, int[][] margins) {
        for (int i = 0; i < 3; i++) {
            View sub = activity.findViewById(ids[i]);
            assertEquals(Arrays.toString(margins[i]), Arrays.toString(margins(sub)));
            assertFalse(sub.isClickable());
        }
    }

    /**
     * Right and bottom margins, the two values the FAB menu changes when it fans out.
     */
    private static int[] margins(View view) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return new int[] {params.rightMargin, params.bottomMargin};
    }

    /**
     * HH:mm matches the 24-hour format forced in setUp.
     */
    private static String time(String zone, long t) {
        return DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(t).atZone(ZoneId.of(zone)));
    }

    private static String date(String zone, long t) {
        return DateTimeFormatter.ofPattern("MMM dd yyyy").format(Instant.ofEpochMilli(t).atZone(ZoneId.of(zone)));
    }

    /**
     * Difference between the zone's offset and the reference zone's offset at that instant,
     * written as sign, hours and minutes. Sydney at +11:00 against UTC gives 39600 s, "+11:00".
     * Sydney against Kolkata at +05:30 gives 39600 − 19800 = 19800 s, "+05:30".
     */
    private static String offset(String zone, ZoneId from, long t) {
        Instant at = Instant.ofEpochMilli(t);
        int diff = ZoneId.of(zone).getRules().getOffset(at).getTotalSeconds() - from.getRules().getOffset(at).getTotalSeconds();
        return String.format("%s%02d:%02d", diff < 0 ? "-" : "+", Math.abs(diff) / 3600, Math.abs(diff) / 60 % 60);
    }

    /**
     * Compares the calendar date in the zone with the date in the default zone and prefixes the
     * offset from the default zone. At 02:00 in Kolkata in winter, New York is still on the
     * previous day, giving "Yesterday, -10:30".
     */
    private static String dayOffset(String zone, long t) {
        Instant at = Instant.ofEpochMilli(t);
        int days = at.atZone(ZoneId.of(zone)).toLocalDate().compareTo(at.atZone(ZoneId.systemDefault()).toLocalDate());
        return (days == 0 ? "Today, " : days < 0 ? "Yesterday, " : "Tomorrow, ") + offset(zone, ZoneId.systemDefault(), t);
    }
}
