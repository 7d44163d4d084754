/*
 * Formats times, dates and UTC offsets for zone IDs. Zones are resolved through the TimeZoneLookup
 * held by the app's ZonesDataProvider, which is reached through a ContentProviderClient.
 * getTimeZone is the shared resolver for the three format methods, and each of those returns the
 * zone ID unchanged when resolution fails. formatDayAndOffset performs its own lookup of two zones
 * and builds labels such as "Today, +05:30". The time pattern follows the "timeFormat" preference:
 * the default value follows the system 12/24-hour setting, while "AmPmFormat" and "24hFormat"
 * force one style.
 */
package com.telrazo.timemachine.zone;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.telrazo.timemachine.R;
import com.telrazo.timemachine.data.timezone.lookup.TimeZoneLookup;
import com.telrazo.timemachine.provider.ZonesDataProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeZoneFormatter {

    /**
     * Takes an offset in milliseconds, fixes the sign from the raw value, then splits the
     * magnitude into hours and minutes; leftover seconds are dropped. For example, -19800000 gives
     * 5 hours with 1800000 left, which is 30 minutes, producing "UTC-05:30". Single-digit hours
     * are zero-padded, while 13 stays "13".
     */
    public static String formatUtcOffset(int offset) {
        String utcStr = "UTC";
        if (offset < 0) {
            utcStr += "-";
        } else {
            utcStr += "+";
        }
        offset = Math.abs(offset);
        int hours = offset / (60 * 60 * 1000);
        int minutes = (offset % (60 * 60 * 1000)) / (60 * 1000);

        if (hours < 10) {
            utcStr += "0" + hours + ":";
        } else {
            utcStr += hours + ":";
        }
        if (minutes < 10) {
            utcStr += "0" + minutes;
        } else {
            utcStr += minutes;
        }

        return utcStr;
    }

    /**
     * Returns "" when the resolver, client or zone store is missing, or when any exception is
     * thrown. With a null date it uses the current instant and adds a Today/Yesterday/Tomorrow
     * prefix. With a given date it returns only the signed offset of zone relative to defaultZone
     * at that instant, so daylight saving at that moment is reflected.
     */
    public static String formatDayAndOffset(Context context, String defaultZone, String zone, Date date) {
        String dayOffsetStr = "";

        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null)
                return dayOffsetStr;

            ContentProviderClient client = resolver.acquireContentProviderClient(ZonesDataProvider.zonesUri);
            if (client == null)
                return dayOffsetStr;

            // getLocalContentProvider yields an object only when the provider runs in this
            // process; otherwise zdp is null and the result stays empty.
            ZonesDataProvider zdp = (ZonesDataProvider)client.getLocalContentProvider();

            TimeZoneLookup zoneStore = null;
            if (zdp != null) zoneStore = zdp.getZoneStore();

            if (zoneStore != null) {
                try {
                    TimeZone tzFrom = zoneStore.getTimeZone(defaultZone);
                    TimeZone tzTo = zoneStore.getTimeZone(zone);

                    long now = 0;
                    if (date != null) {
                        now = date.getTime();
                    } else {
                        // get current date and time for the timezones
                        now = System.currentTimeMillis();
                        Calendar calFrom = new GregorianCalendar(tzFrom);
                        Calendar calTo = new GregorianCalendar(tzTo);
                        calFrom.setTimeInMillis(now);
                        calTo.setTimeInMillis(now);

                        // determine if we cross a day in the different timezone
                        int calDiff = calFrom.get(Calendar.DAY_OF_WEEK) - calTo.get(Calendar.DAY_OF_WEEK);
                        if (calDiff == 0) {
                            dayOffsetStr += "Today, ";
                        } else if (calDiff == 1 || calDiff == -6) {
                            dayOffsetStr += "Yesterday, ";
                        } else if (calDiff == -1 || calDiff == 6) {
                            dayOffsetStr += "Tomorrow, ";
                        }
                    }

                    // now find the offset in millis between the different timezones
                    // get the offset of the 'from' zone
                    int tzFromOffsetMillis = tzFrom.getOffset(now);
                    // get the offset of the 'to' zone
                    int tzToOffsetMillis = tzTo.getOffset(now);
                    // For example, from UTC+1 (3600000) to UTC-5 (-18000000) the difference is
                    // -21600000, which formats as "-06:00". Equal offsets give "+00:00".
                    int diff = tzToOffsetMillis - tzFromOffsetMillis;
                    if (diff < 0) {
                        dayOffsetStr += "-";
                    } else {
                        dayOffsetStr += "+";
                    }
                    diff = Math.abs(diff);
                    // Same hour and minute split and zero padding as formatUtcOffset, without the
                    // "UTC" prefix.
                    int hours = diff / (60 * 60 * 1000);
                    int minutes = (diff % (60 * 60 * 1000)) / (60 * 1000);

                    if (hours < 10) {
                        dayOffsetStr += "0" + hours + ":";
                    } else {
                        dayOffsetStr += hours + ":";
                    }
                    if (minutes < 10) {
                        dayOffsetStr += "0" + minutes;
                    } else {
                        dayOffsetStr += minutes;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // ContentProviderClient.close() exists from API 24 (N); earlier releases only offer
            // release().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                client.close();
            else
                client.release();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return dayOffsetStr;
    }

    /**
     * Returns the time of date as shown in the resolved zone. If the zone cannot be resolved, it
     * returns the zone argument unchanged, so callers always get some string back.
     */
    public static String formatTimeInZone(Context context, String zone, Date date) {
        TimeZone tz = getTimeZone(context, zone);
        if (tz != null) {
            final SharedPreferences settings = context.getSharedPreferences("timeMachinePrefs", Context.MODE_PRIVATE);
            final String defaultValue = context.getString(R.string.pref_time_format_default);
            final String formatValue = settings.getString("timeFormat", defaultValue);

            // Any stored value other than the default or the two known names keeps this 12-hour
            // pattern.
            String timeFormat = "hh:mm a";
            if (defaultValue.equals(formatValue)) {
                boolean is24 = android.text.format.DateFormat.is24HourFormat(context);
                timeFormat = is24 ? "HH:mm" : "hh:mm a";
            } else if ("AmPmFormat".equals(formatValue)) {
                timeFormat = "hh:mm a";
            } else if ("24hFormat".equals(formatValue)) {
                timeFormat = "HH:mm";
            }
            SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
            // Setting the zone makes the formatter print the wall-clock time of that zone rather
            // than the device's zone.
            sdf.setTimeZone(tz);
            zone = sdf.format(date);
        }

        return zone;
    }

    /**
     * Uses a fixed pattern of abbreviated month, two-digit day and four-digit year, whatever the
     * time format preference says; an unresolved zone returns the ID unchanged.
     */
    public static String formatDateInZone(Context context, String zone, Date date) {
        TimeZone tz = getTimeZone(context, zone);
        if (tz != null) {
            String timeFormat = "MMM dd yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
            sdf.setTimeZone(tz);
            zone = sdf.format(date);
        }

        return zone;
    }

    public static String formatDateTimeInZone(Context context, String zone, Date date) {
        TimeZone tz = getTimeZone(context, zone);
        if (tz != null) {
            final SharedPreferences settings = context.getSharedPreferences("timeMachinePrefs", Context.MODE_PRIVATE);
            final String defaultValue = context.getString(R.string.pref_time_format_default);
            final String formatValue = settings.getString("timeFormat", defaultValue);

            // An unrecognised stored value falls back to this 24-hour pattern with seconds, the
            // only case here that shows seconds.
            String timeFormat = "dd MMM yyyy HH:mm:ss";
            if (defaultValue.equals(formatValue)) {
                boolean is24 = android.text.format.DateFormat.is24HourFormat(context);
                timeFormat = is24 ? "dd MMM yyyy HH:mm" : "dd MMM yyyy hh:mm a";
            } else if ("AmPmFormat".equals(formatValue)) {
                timeFormat = "dd MMM yyyy hh:mm a";
            } else if ("24hFormat".equals(formatValue)) {
                timeFormat = "dd MMM yyyy HH:mm";
            }
            SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
            sdf.setTimeZone(tz);
            zone = sdf.format(date);
        }

        return zone;
    }
    
    /**
     * Resolves a zone ID through the provider's TimeZoneLookup and returns null when the resolver,
     * client, local provider or store is missing, or when the lookup or any other step throws.
     */
    public static TimeZone getTimeZone(Context context, String zone) {
        TimeZone tz = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null)
                return tz;

            ContentProviderClient client = resolver.acquireContentProviderClient(ZonesDataProvider.zonesUri);
            if (client == null)
                return tz;

            ZonesDataProvider zdp = (ZonesDataProvider)client.getLocalContentProvider();

            TimeZoneLookup zoneStore = null;
            if (zdp != null) zoneStore = zdp.getZoneStore();

            if (zoneStore != null) {
                try {
                    tz = zoneStore.getTimeZone(zone);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Releases the client acquired above once the lookup is done, using the same API-level
            // split as formatDayAndOffset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                client.close();
            else
                client.release();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return tz;
    }
}
