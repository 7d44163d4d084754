/*
 * Starts MainActivity under Robolectric with its three zones listed. Each test drives the toolbar
 * menu, the floating buttons or the navigation drawer, then checks the intent the activity starts
 * or the dialog it shows. Share and feedback intents come wrapped in a chooser, which chosen()
 * unwraps and checks. The calendar test registers a handler for the insert intent with the shadow
 * package manager, since the action starts nothing when no handler resolves. Shown times are read
 * from the rows with rowTime, so the expected share text matches the screen.
 */
package com.telrazo.timemachine.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import com.telrazo.timemachine.Host;
import com.telrazo.timemachine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.TimeZone;

/**
 * The main screen's calendar, share and feedback actions and its drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActionsTest {
    private Application app;
    private MainActivity activity;
    private ShadowActivity screen;
    private RecyclerView list;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = shadowOf(activity);
        list = (RecyclerView) activity.findViewById(R.id.locations);
        // Setup waits until all three rows are laid out before any test reads them.
        Host.waitFor(() -> list.getChildCount() == 3);
    }

    /** The calendar action opens the event insert at the shown user time, and nothing without a calendar. */
    @Test
    public void addToCalendarStartsAtShownTime() {
        // No calendar activity is registered yet, so the action must start nothing.
        screen.clickMenuItem(R.id.action_add_to_calendar);
        assertNull(screen.getNextStartedActivity());

        // Registers an activity with an ACTION_INSERT filter for content URIs under the calendar
        // authority, so the insert intent built by the action resolves to it.
        ComponentName calendar = new ComponentName("com.android.calendar", "com.android.calendar.EditEventActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_INSERT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataAuthority("com.android.calendar", null);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(calendar);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(calendar, filter);

        // The next whole half hour after now. At 10:12, integer division counts the completed half
        // hours, +1 moves to 10:30, and multiplying returns milliseconds. The value is taken
        // before the switch, so a half-hour boundary passing in between would shift the expected
        // mark.
        long nextMark = (System.currentTimeMillis() / 1800000 + 1) * 1800000;
        // Switching to user time sets the shown time to that half-hour mark, which the event's
        // begin time must equal.
        activity.findViewById(R.id.mode_switch).performClick();
        screen.clickMenuItem(R.id.action_add_to_calendar);
        Intent insert = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals(nextMark, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    /** In the lite app the third FAB offers to buy the calendar feature while it is not owned. */
    @Test
    public void calendarFabOffersPurchase() {
        // The main FAB opens the menu first so the third sub-button can take the click.
        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(R.id.fab_3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.premium_calendar_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Only the purchase dialog is shown; no activity is started.
        assertNull(screen.getNextStartedActivity());
    }

    /** Share sends the zone listing, in list order and at the shown time, as text. */
    @Test
    @Config(qualifiers = "h800dp")
    public void shareSendsZoneListing() {
        // User time is switched on first so the shared times are the fixed shown times, not a
        // ticking clock.
        activity.findViewById(R.id.mode_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.clickMenuItem(R.id.action_share);

        Intent send = chosen(screen.getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Each zone is written as "location, country (code)", then its shown time, then a blank
        // line, in list order. startsWith allows further text after the three entries.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "New York, United States (US)\n" + rowTime(0) + "\n\n"
                + "Sydney, Australia (AU)\n" + rowTime(1) + "\n\n"
                + "GMT, United Kingdom (GB)\n" + rowTime(2) + "\n\n"));
    }

    /** Feedback opens an email to the feedback address with app and device details. */
    @Test
    public void feedbackSendsEmailWithDetails() {
        screen.clickMenuItem(R.id.action_feedback);

        Intent email = chosen(screen.getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {activity.getString(R.string.feedback_email)},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.feedback_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("- Package: com.telrazo.timemachine\n"));
        assertTrue(text, text.contains("- Activity: ui.MainActivity\n"));
        assertTrue(text, text.contains("- Timezone: " + TimeZone.getDefault().getID() + "\n"));
        assertTrue(text, text.contains("- OS: " + Build.VERSION.SDK_INT + "\n"));
        // The details report that the calendar feature is not owned in this run.
        assertTrue(text, text.contains("- Add to Calendar: false\n"));
    }

    /** The drawer's items open diagnostics, settings and the invite, show the features, and close it. */
    @Test
    public void drawerItemsOpenScreensAndClose() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The feature entries in the drawer menu are visible.
        assertTrue(menu.findItem(R.id.nav_features).isVisible());
        assertTrue(menu.findItem(R.id.nav_add_calendar).isVisible());
        assertTrue(menu.findItem(R.id.nav_no_ads).isVisible());

        select(drawer, menu, R.id.nav_diagnostics);
        assertEquals(DiagnosticsActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());

        select(drawer, menu, R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());

        select(drawer, menu, R.id.nav_invite);
        ShadowActivity.IntentForResult invite = screen.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.intent.getAction());
        assertEquals(9877, invite.requestCode);
    }

    /**
     * Opens the drawer without animation and idles so it reports open, then fires the menu item.
     * It then steps the close animation: computeScroll advances the drawer's drag, and each 16 ms
     * idle runs one frame's callbacks. The loop is capped at 100 frames, so a drawer that never
     * closes fails the final assert rather than spinning forever.
     */
    private static void select(DrawerLayout drawer, Menu menu, int id) {
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        menu.performIdentifierAction(id, 0);
        for (int frame = 0; frame < 100 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /**
     * Asserts that the started intent is a chooser and returns the intent it wraps.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Reads the time text of the row at the given on-screen position.
     */
    private String rowTime(int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.time)).getText().toString();
    }
}
