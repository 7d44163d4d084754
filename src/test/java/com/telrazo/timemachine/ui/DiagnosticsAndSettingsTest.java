/*
 * Covers two screens under Robolectric. The first is DiagnosticsActivity, whose two-row list, hint
 * and settings button follow the global AUTO_TIME and AUTO_TIME_ZONE settings. The second is
 * SettingsActivity, whose preference rows are reached by their position in the preference
 * fragment's RecyclerView. Each test writes settings or taps rows, then idles the main looper so
 * listeners and dialogs run. It then reads back views, started intents, toasts and the
 * "timeMachinePrefs" shared preferences. The position helpers assume row 0 is the version entry,
 * row 1 the time format, row 2 upgrade, row 3 rate and row 4 feedback.
 */
package com.telrazo.timemachine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrazo.timemachine.Host;
import com.telrazo.timemachine.R;
import com.telrazo.timemachine.zone.TimeZoneFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsAndSettingsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
    }

    /** Rows, icons and hint follow the two automatic settings on every resume; button and off rows open date settings. */
    @Test
    public void diagnosticsListsSettingsAndOpensDateSettings() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        // Automatic time is off and automatic zone is on, so the two rows must differ in status
        // text and icon, and the hint must be the not-ok one.
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 0);
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME_ZONE, 1);
        ActivityController<DiagnosticsActivity> controller = Robolectric.buildActivity(DiagnosticsActivity.class).setup();
        DiagnosticsActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.diagnostics_list);
        View button = activity.findViewById(R.id.fix_settings_btn);

        assertEquals(app.getString(R.string.setting_hint_not_ok), text(activity.findViewById(R.id.setting_hint)));
        assertRow(list, 0, R.string.setting_time, R.string.setting_not_automatic, R.drawable.ic_setting_nok);
        assertRow(list, 1, R.string.setting_timezone, R.string.setting_automatic, R.drawable.ic_setting_ok);
        assertEquals(View.VISIBLE, button.getVisibility());
        // With a setting off, the button is shown and starts the system date settings screen.
        button.performClick();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Tapping the row whose setting is already automatic starts nothing, while tapping the row
        // that is off leads to date settings.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 1);
        // Pause and resume, followed by a looper idle, make the screen re-read the settings, so
        // the hint, the first row and the button switch to the all-on state.
        controller.pause().resume();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(app.getString(R.string.setting_hint_ok), text(activity.findViewById(R.id.setting_hint)));
        assertRow(list, 0, R.string.setting_time, R.string.setting_automatic, R.drawable.ic_setting_ok);
        assertEquals(View.GONE, button.getVisibility());
    }

    /** Version summary; seven taps in one visit toggle dev mode, which gates the long-press email. */
    @Test
    public void appEntryTogglesDevModeAndGatesDevEmail() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences prefs = app.getSharedPreferences("timeMachinePrefs", Context.MODE_PRIVATE);
        View row = row(activity, 0);
        // The summary of row 0 is the app version name.
        assertEquals("1.0", text(row.findViewById(android.R.id.summary)));

        // Before dev mode is on, a long press starts nothing.
        row.performLongClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Seven taps in one visit switch dev mode on, store 1 under devMode and show the dev_on
        // toast.
        tap(row, 7);
        assertEquals(app.getString(R.string.dev_on), ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getInt("devMode", 0));
        row.performLongClick();
        // The long press starts a chooser; the email itself is the chooser's EXTRA_INTENT.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("dev mode email", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // After toggling, six more taps change nothing; the seventh toggles dev mode off.
        tap(row, 6);
        assertEquals(1, prefs.getInt("devMode", 0));
        tap(row, 1);
        assertEquals(app.getString(R.string.dev_off), ShadowToast.getTextOfLatestToast());
        // Off is stored as 2 rather than back to 0, and with that value the long press is gated
        // again.
        assertEquals(2, prefs.getInt("devMode", 0));
        row.performLongClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Seven taps spread over two visits do not toggle dev mode. */
    @Test
    public void resumeResetsTapCount() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Four taps, then a resume, then three taps make seven in total but span two visits. So no
        // toast appears and devMode keeps its default of 0.
        tap(row(controller.get(), 0), 4);
        controller.pause().resume();
        tap(row(controller.get(), 0), 3);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, app.getSharedPreferences("timeMachinePrefs", Context.MODE_PRIVATE).getInt("devMode", 0));
    }

    /** Upgrade and rate open the store pages, feedback the email chooser. */
    @Test
    public void storeAndFeedbackEntries() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        row(activity, 2).performClick();
        // Rows 2 and 3 open store detail pages that differ only in the package id asked for.
        assertEquals("market://details?id=com.telrazo.timemachinepaid",
                shadowOf(activity).getNextStartedActivity().getDataString());
        row(activity, 3).performClick();
        assertEquals("market://details?id=com.telrazo.timemachine", shadowOf(activity).getNextStartedActivity().getDataString());
        row(activity, 4).performClick();
        // Feedback goes through a chooser whose inner email carries the feedback subject and
        // address.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.feedback_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.feedback_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** Choosing a time format updates the summary and the format TimeZoneFormatter uses. */
    @Test
    public void timeFormatChoiceIsUsedByFormatter() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A fixed instant at 14:05 UTC, formatted in GMT, keeps both expected strings the same on
        // any machine.
        Date date = Date.from(Instant.parse("2026-01-01T14:05:00Z"));
        // Before any choice, the summary shows the system format.
        assertEquals(app.getString(R.string.time_format_system), text(row(activity, 1).findViewById(android.R.id.summary)));

        // Item 2 of the format dialog selects 24-hour, stored as "24hFormat", and formatTimeInZone
        // applies it at once; item 1 then gives the AM/PM form.
        choose(activity, 2);
        assertEquals(app.getString(R.string.time_format_24h), text(row(activity, 1).findViewById(android.R.id.summary)));
        assertEquals("24hFormat", app.getSharedPreferences("timeMachinePrefs", Context.MODE_PRIVATE).getString("timeFormat", null));
        assertEquals("14:05", TimeZoneFormatter.formatTimeInZone(app, "GMT", date));
        choose(activity, 1);
        assertEquals(app.getString(R.string.time_format_am_pm), text(row(activity, 1).findViewById(android.R.id.summary)));
        assertEquals("02:05 PM", TimeZoneFormatter.formatTimeInZone(app, "GMT", date));
    }

    /**
     * Opens the time format row's list dialog and clicks the item at the given index. The looper
     * is idled first so the dialog exists, and again afterwards so the preference change and
     * summary update have run. The index counts the dialog list's child views, so it must name a
     * laid-out item.
     */
    private void choose(SettingsActivity activity, int index) throws Exception {
        row(activity, 1).performClick();
        shadowOf(activity.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(index), index, index);
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * Looks up the preference fragment in the content frame and idles the looper so its
     * RecyclerView is laid out before getChildAt. Positions count on-screen children, so only rows
     * currently laid out can be reached.
     */
    private static View row(SettingsActivity activity, int position) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        RecyclerView list = fragment.getListView();
        shadowOf(activity.getMainLooper()).idle();
        return list.getChildAt(position);
    }

    /**
     * Each click goes straight to the row's click handling, so repeated calls count as separate
     * taps within the same visit.
     */
    private static void tap(View row, int times) {
        for (int i = 0; i < times; i++) {
            row.performClick();
        }
    }

    /**
     * Checks one diagnostics row's title, status text and icon. The icon is compared by the
     * resource id its drawable was created from, read through the Robolectric shadow.
     */
    private void assertRow(ListView list, int position, int title, int comment, int icon) {
        View row = list.getChildAt(position);
        assertEquals(app.getString(title), text(row.findViewById(R.id.setting)));
        assertEquals(app.getString(comment), text(row.findViewById(R.id.comment)));
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.setting_icon)).getDrawable()).getCreatedFromResId());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
