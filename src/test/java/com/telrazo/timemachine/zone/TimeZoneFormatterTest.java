/*
 * Robolectric tests of TimeZoneFormatter covering zone lookup by id, offsets and daylight flags
 * around transitions, the time, date and date-time formatters, UTC offset text, and the
 * day-and-offset label between two zones. Each test starts Host with the application first. The
 * format tests also depend on the timeFormat value in timeMachinePrefs and on Robolectric's system
 * 24-hour setting. assertZone resolves a zone through getTimeZone and checks its offset and
 * daylight flag at one instant.
 */
package com.telrazo.timemachine.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.telrazo.timemachine.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneFormatterTest {
    /**
     * Milliseconds in an hour, the unit that TimeZone.getOffset and formatUtcOffset use.
     */
    private static final int HOUR = 3600000;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
    }

    /** Zone store: offsets and daylight flags on both sides of transitions, from the table and (after 2037) the footer rule. */
    @Test
    public void zoneStoreOffsetsAroundTransitions() {
        // 07:00Z on 8 March 2026 is 02:00 EST, when daylight time starts: one second earlier the
        // offset is -5 hours, at that instant -4.
        assertZone("America/New_York", "2026-03-08T06:59:59Z", -5, false);
        assertZone("America/New_York", "2026-03-08T07:00:00Z", -4, true);
        // The 2040 pairs check that the March and November changes still land at 07:00Z and 06:00Z
        // on the second and first Sundays, years past the table's end.
        assertZone("America/New_York", "2040-03-11T06:59:59Z", -5, false);
        assertZone("America/New_York", "2040-03-11T07:00:00Z", -4, true);
        assertZone("America/New_York", "2040-11-04T05:59:59Z", -4, true);
        assertZone("America/New_York", "2040-11-04T06:00:00Z", -5, false);
        // Southern hemisphere: daylight time ends at 16:00Z on 4 April 2026, which is 03:00 local
        // daylight time, so the offset drops from 11 hours to 10.
        assertZone("Australia/Sydney", "2026-04-04T15:59:59Z", 11, true);
        assertZone("Australia/Sydney", "2026-04-04T16:00:00Z", 10, false);
        assertZone("Australia/Sydney", "2040-03-31T15:59:59Z", 11, true);
        assertZone("Australia/Sydney", "2040-03-31T16:00:00Z", 10, false);
        // In October the order flips: standard time before, daylight time after, at 16:00Z, which
        // is 02:00 local standard time on the first Sunday.
        assertZone("Australia/Sydney", "2040-10-06T15:59:59Z", 10, false);
        assertZone("Australia/Sydney", "2040-10-06T16:00:00Z", 11, true);
        // Dublin is checked both ways, so summer must report daylight time at +1 and winter
        // standard time at 0.
        assertZone("Europe/Dublin", "2026-07-01T12:00:00Z", 1, true);
        assertZone("Europe/Dublin", "2026-01-15T12:00:00Z", 0, false);
        // The change falls at 01:00 UTC on the last Sunday of March, the same instant for Dublin
        // and for Nuuk below.
        assertZone("Europe/Dublin", "2040-03-25T00:59:59Z", 0, false);
        assertZone("Europe/Dublin", "2040-03-25T01:00:00Z", 1, true);
        // Nuuk switches at the European instants, moving between -2 in standard time and -1 in
        // daylight time.
        assertZone("America/Nuuk", "2040-03-25T00:59:59Z", -2, false);
        assertZone("America/Nuuk", "2040-03-25T01:00:00Z", -1, true);
        assertZone("America/Nuuk", "2040-10-28T00:59:59Z", -1, true);
        assertZone("America/Nuuk", "2040-10-28T01:00:00Z", -2, false);
        // GMT has no transitions, so mid-2040 still reads 0 with no daylight time.
        assertZone("GMT", "2040-07-01T00:00:00Z", 0, false);
    }

    /** An unknown id resolves to null and the formatters return the id unchanged. */
    @Test
    public void unknownZoneReturnsId() {
        Date date = new Date();
        // Null, not the GMT fallback that java.util.TimeZone.getTimeZone gives for an unknown id.
        assertNull(TimeZoneFormatter.getTimeZone(app, "Mars/Olympus"));
        // Every formatter returns the bare id in place of text, whatever the date.
        assertEquals("Mars/Olympus", TimeZoneFormatter.formatTimeInZone(app, "Mars/Olympus", date));
        assertEquals("Mars/Olympus", TimeZoneFormatter.formatDateInZone(app, "Mars/Olympus", date));
        assertEquals("Mars/Olympus", TimeZoneFormatter.formatDateTimeInZone(app, "Mars/Olympus", date));
    }

    /** formatTimeInZone: the default format follows the system 24-hour setting; unknown values keep AM/PM; dates are the zone's. */
    @Test
    public void timeFormatPreferenceRules() {
        // 14:05 UTC is 14:05 in GMT, 01:05 on 2 January in Sydney (UTC+11 in January) and 09:05 on
        // 1 January in New York (UTC-5).
        Date date = Date.from(Instant.parse("2026-01-01T14:05:00Z"));
        ShadowSettings.set24HourTimeFormat(true);
        // Before timeFormat is saved, the output follows the system setting: 14:05 with 24-hour
        // on, 02:05 PM with it off.
        assertEquals("14:05", TimeZoneFormatter.formatTimeInZone(app, "GMT", date));
        ShadowSettings.set24HourTimeFormat(false);
        assertEquals("02:05 PM", TimeZoneFormatter.formatTimeInZone(app, "GMT", date));
        // A timeFormat value the formatter does not recognise leads to the 12-hour form, even
        // though the system is switched back to 24-hour next.
        app.getSharedPreferences("timeMachinePrefs", Context.MODE_PRIVATE).edit().putString("timeFormat", "other").commit();
        ShadowSettings.set24HourTimeFormat(true);
        assertEquals("01:05 AM", TimeZoneFormatter.formatTimeInZone(app, "Australia/Sydney", date));
        // The date is taken in the zone: Sydney is already on 2 January, while New York is still
        // on 1 January.
        assertEquals("Jan 02 2026", TimeZoneFormatter.formatDateInZone(app, "Australia/Sydney", date));
        assertEquals("Jan 01 2026", TimeZoneFormatter.formatDateInZone(app, "America/New_York", date));
    }

    /** formatUtcOffset: sign, two-digit hours and minutes, seconds dropped. */
    @Test
    public void utcOffsetFormat() {
        // -19800000 ms is 5.5 hours, so the text is -05:30.
        assertEquals("UTC-05:30", TimeZoneFormatter.formatUtcOffset(-19800000));
        assertEquals("UTC+00:00", TimeZoneFormatter.formatUtcOffset(0));
        assertEquals("UTC+14:00", TimeZoneFormatter.formatUtcOffset(14 * HOUR));
        // 20700000 ms is 5:45; the extra 59 seconds are dropped, not rounded up to 05:46.
        assertEquals("UTC+05:45", TimeZoneFormatter.formatUtcOffset(20700000 + 59000));
        // -9:30 minus 30 seconds still prints -09:30, so negative offsets are cut toward zero as
        // well.
        assertEquals("UTC-09:30", TimeZoneFormatter.formatUtcOffset(-34200000 - 30000));
    }

    /** formatDayAndOffset: day label only for the current time, offset at the given date, both zones' DST counted. */
    @Test
    public void dayAndOffset() {
        // A null date means now and adds the day label: Honolulu is UTC-10 and Kiritimati UTC+14,
        // so the second zone is exactly 24 hours ahead and always on the next date.
        assertEquals("Tomorrow, +24:00", TimeZoneFormatter.formatDayAndOffset(app, "Pacific/Honolulu", "Pacific/Kiritimati", null));
        assertEquals("Yesterday, -24:00", TimeZoneFormatter.formatDayAndOffset(app, "Pacific/Kiritimati", "Pacific/Honolulu", null));
        assertEquals("Today, +00:00", TimeZoneFormatter.formatDayAndOffset(app, "GMT", "GMT", null));
        Date winter = Date.from(Instant.parse("2026-01-15T12:00:00Z"));
        Date summer = Date.from(Instant.parse("2026-07-15T12:00:00Z"));
        // +5:30 minus -5 gives +10:30 in January; in July New York is at -4, giving +09:30.
        assertEquals("+10:30", TimeZoneFormatter.formatDayAndOffset(app, "America/New_York", "Asia/Kolkata", winter));
        assertEquals("+09:30", TimeZoneFormatter.formatDayAndOffset(app, "America/New_York", "Asia/Kolkata", summer));
        // -5 minus +11 gives -16 in January, and -4 minus +10 gives -14 in July, so daylight time
        // in both hemispheres is counted.
        assertEquals("-16:00", TimeZoneFormatter.formatDayAndOffset(app, "Australia/Sydney", "America/New_York", winter));
        assertEquals("-14:00", TimeZoneFormatter.formatDayAndOffset(app, "Australia/Sydney", "America/New_York", summer));
        // An unknown second zone gives an empty string, not the id that the single-zone formatters
        // return.
        assertEquals("", TimeZoneFormatter.formatDayAndOffset(app, "GMT", "Mars/Olympus", winter));
    }

    private void assertZone(String id, String instant, int hours, boolean daylight) {
        // Only ids that resolve may be passed, since zone is used without a null check.
        TimeZone zone = TimeZoneFormatter.getTimeZone(app, id);
        Date date = Date.from(Instant.parse(instant));
        // The expected offset is in milliseconds, for example -5 * HOUR = -18000000; the id and
        // instant label any failure.
        assertEquals(id + " " + instant, hours * HOUR, zone.getOffset(date.getTime()));
        assertEquals(id + " " + instant, daylight, zone.inDaylightTime(date));
    }
}
