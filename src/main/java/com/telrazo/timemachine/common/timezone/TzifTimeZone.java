/*
 * Parses one zone's TZif data into a java.util.TimeZone. The constructor reads the 64-bit
 * transition table and the local time types, then turns the footer's POSIX string into a
 * SimpleTimeZone through posix, rule and millis. Lookups go through find. Before the last
 * transition the table answers, and from that transition on the footer does. The raw offset and
 * the daylight settings always come from the footer.
 */
package com.telrazo.timemachine.common.timezone;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A zone built from TZif data (RFC 8536): its transitions and local time types, and after the last
 * transition the rule of the footer's POSIX TZ string, such as "EST5EDT,M3.2.0,M11.1.0". Every
 * zone of the bundled data has a footer.
 */
class TzifTimeZone extends TimeZone {

    /**
     * Milliseconds in a day; rule moves wall times by whole days of this.
     */
    private static final int DAY = 24 * 60 * 60 * 1000;
    /**
     * Days per month as rule uses them for last-week rules; February always counts as 28.
     */
    private static final int[] MONTH_DAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Groups 1 and 2 are the standard name and offset, and 3 and 4 the daylight name and optional
     * offset. Groups 5 to 8 are the start rule and 9 to 12 the end rule, each as month, week,
     * weekday and optional time. Only the Mm.w.d rule form is matched.
     */
    private static final Pattern POSIX = Pattern.compile("(<[^>]*>|[A-Za-z]+)([-+]?[\\d:]+)"
            + "(?:(<[^>]*>|[A-Za-z]+)([-+]?[\\d:]+)?,M(\\d+)\\.(\\d)\\.(\\d)(?:/([-+]?[\\d:]+))?"
            + ",M(\\d+)\\.(\\d)\\.(\\d)(?:/([-+]?[\\d:]+))?)?");

    /** Transition times in seconds, and the local time type that starts at each. */
    private long[] times;
    /**
     * Indexes into offsets and daylight, read as unsigned bytes.
     */
    private byte[] types;
    /** Per local time type: the UT offset in milliseconds and the daylight flag. */
    private int[] offsets;
    private boolean[] daylight;
    /**
     * Used from the last transition on, and for the raw offset and DST settings.
     */
    private SimpleTimeZone footer;

    TzifTimeZone(String id, DataInputStream in) throws IOException {
        setID(id);
        // Skip the version 1 block; the version 2 block after it has 64-bit times.
        int[] counts = counts(in);
        // The version 1 block holds timecnt 4-byte times and 1-byte indices, typecnt 6-byte types,
        // charcnt abbreviation bytes, leapcnt 8-byte leap records and one byte per indicator.
        in.skipBytes(counts[3] * 5 + counts[4] * 6 + counts[5] + counts[2] * 8 + counts[1] + counts[0]);
        counts = counts(in);
        times = new long[counts[3]];
        for (int i = 0; i < times.length; i++) times[i] = in.readLong();
        types = new byte[counts[3]];
        in.readFully(types);
        offsets = new int[counts[4]];
        daylight = new boolean[counts[4]];
        for (int i = 0; i < offsets.length; i++) {
            // TZif stores offsets in seconds. The byte after the daylight flag is the abbreviation
            // index, which is not kept.
            offsets[i] = in.readInt() * 1000;
            daylight[i] = in.readByte() != 0;
            in.readByte();
        }
        // skip the abbreviations, leap second records, indicators and the newline before the footer
        in.skipBytes(counts[5] + counts[2] * 12 + counts[1] + counts[0] + 1);
        StringBuilder tz = new StringBuilder();
        // The footer is ASCII and ends with a newline, so reading byte by byte up to it gives the
        // POSIX string.
        for (char c; (c = (char) in.readByte()) != '\n'; ) tz.append(c);
        // posix must run after offsets and daylight are filled, because it may rewrite the
        // daylight flags.
        footer = posix(id, tz.toString());
    }

    /**
     * Reads a header's isutcnt, isstdcnt, leapcnt, timecnt, typecnt and charcnt.
     */
    private static int[] counts(DataInputStream in) throws IOException {
        // Skips the magic, the version byte and 15 reserved bytes.
        in.skipBytes(20);
        int[] counts = new int[6];
        for (int i = 0; i < 6; i++) counts[i] = in.readInt();
        return counts;
    }

    /**
     * A POSIX TZ string as a SimpleTimeZone. A rule whose daylight offset is below the standard
     * one (Europe/Dublin's "IST-1GMT0,M10.5.0,M3.5.0/1") is turned around, as SimpleTimeZone
     * takes positive savings only, and so are the daylight flags of the types with its offsets.
     */
    private SimpleTimeZone posix(String id, String tz) {
        Matcher m = POSIX.matcher(tz);
        m.matches(); // every footer of the bundled data matches
        // POSIX offsets count hours west of UT, so "EST5" gives -18000000.
        int std = -millis(m.group(2));
        // A string with no daylight part, such as "UTC0", gives a fixed zone.
        if (m.group(3) == null) return new SimpleTimeZone(std, id);
        // Without a daylight offset, daylight time is one hour ahead: "EST5EDT" gives dst =
        // -14400000.
        int dst = m.group(4) == null ? std + 3600000 : -millis(m.group(4));
        int[] start = rule(m, 5), end = rule(m, 9);
        if (dst < std) {
            // With Dublin's string, std is 3600000 and dst is 0. A type flagged daylight at offset
            // 0 becomes standard, and an unflagged type at offset 3600000 becomes daylight.
            for (int i = 0; i < offsets.length; i++) daylight[i] = daylight[i] ? offsets[i] != dst : offsets[i] == std;
            int[] swap = start;
            start = end;
            end = swap;
            int raw = dst;
            dst = std;
            std = raw;
        }
        // For "EST5EDT,M3.2.0,M11.1.0" this is March, 2, 1 (Sunday), 7200000 to November, 1, 1,
        // 7200000, with savings of 3600000.
        return new SimpleTimeZone(std, id, start[0], start[1], start[2], start[3],
                end[0], end[1], end[2], end[3], dst - std);
    }

    /**
     * The rule "Mm.w.d[/time]" from group g on, as SimpleTimeZone's month, day, day of week and
     * wall time. SimpleTimeZone takes times of 0 to 24 hours only, so a time outside that moves
     * the rule to a weekday on or after (or, for the last week, on or before) a shifted day.
     * For example "M3.4.4/26" becomes the first Friday on or after March 23, at 2:00.
     */
    private static int[] rule(Matcher m, int g) {
        int month = Integer.parseInt(m.group(g)) - 1;
        int week = Integer.parseInt(m.group(g + 1));
        int day = Integer.parseInt(m.group(g + 2));
        // The default rule time is 2:00, as in POSIX.
        int time = m.group(g + 3) == null ? 2 * 3600000 : millis(m.group(g + 3));
        int shift = 0;
        while (time < 0) {
            time += DAY;
            shift--;
        }
        // Exactly 24 hours stays unshifted, since SimpleTimeZone accepts it.
        while (time > DAY) {
            time -= DAY;
            shift++;
        }
        // Week 5 means the last such weekday, which is -1 for SimpleTimeZone. POSIX weekdays 0 to
        // 6 from Sunday become Calendar's 1 to 7.
        if (shift == 0) return new int[] {month, week == 5 ? -1 : week, day + 1, time};
        // A negative weekday asks SimpleTimeZone for "on or after", or "on or before" when the day
        // is also negative. "M3.5.0/-1" gives time 23:00, shift -1, weekday -7 (Saturday) and day
        // -30: the Saturday on or before March 30.
        int weekday = -((day + shift % 7 + 7) % 7 + 1);
        return new int[] {month, week == 5 ? -(MONTH_DAYS[month] + shift) : 7 * week - 6 + shift, weekday, time};
    }

    /**
     * "[+-]hh[:mm[:ss]]" in milliseconds.
     */
    private static int millis(String hms) {
        // "-3:30" splits into 3 and 30, and the loop gives 12600 seconds, so the result is
        // -12600000. Missing minutes or seconds count as 0.
        String[] fields = hms.replaceFirst("^[-+]", "").split(":");
        int seconds = 0;
        for (int i = 0; i < 3; i++) seconds = seconds * 60 + (i < fields.length ? Integer.parseInt(fields[i]) : 0);
        return (hms.startsWith("-") ? -seconds : seconds) * 1000;
    }

    /**
     * The local time type at date, or -1 from the last transition on, where the footer applies.
     * Before the first transition it is type 0.
     */
    private int find(long date) {
        // Rounds toward negative infinity: -1500 ms gives -2 s, not -1, so instants before 1970
        // fall in the right second.
        long seconds = date / 1000;
        if (seconds * 1000 > date) seconds--;
        int i = Arrays.binarySearch(times, seconds);
        // A miss returns minus the insertion point minus one, so i becomes the last transition at
        // or before seconds. With times {100, 200}, 150 gives 0 and 250 gives 1.
        if (i < 0) i = -i - 2;
        // That case, and an empty table where i is -1, go to the footer.
        if (i == times.length - 1) return -1;
        return i < 0 ? 0 : types[i] & 0xff;
    }

    @Override
    public int getOffset(long date) {
        int type = find(date);
        return type < 0 ? footer.getOffset(date) : offsets[type];
    }

    @Override
    public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
        // Midnight of the given date in UTC, so the date fields are not shifted by any zone.
        GregorianCalendar calendar = new GregorianCalendar(new SimpleTimeZone(0, "UTC"));
        calendar.clear();
        calendar.set(GregorianCalendar.ERA, era);
        calendar.set(year, month, day);
        // milliseconds is local standard time, so subtracting the raw offset gives the instant to
        // look up. dayOfWeek is not used.
        return getOffset(calendar.getTimeInMillis() + milliseconds - getRawOffset());
    }

    @Override
    public boolean inDaylightTime(Date date) {
        int type = find(date.getTime());
        return type < 0 ? footer.inDaylightTime(date) : daylight[type];
    }

    @Override
    public int getRawOffset() {
        // This is the footer's standard offset, also for dates the table answers.
        return footer.getRawOffset();
    }

    @Override
    public int getDSTSavings() {
        return footer.getDSTSavings();
    }

    @Override
    public boolean useDaylightTime() {
        return footer.useDaylightTime();
    }

    /**
     * The zone data is fixed.
     */
    @Override
    public void setRawOffset(int offsetMillis) {
        throw new UnsupportedOperationException();
    }
}
