/*
 * Reads the device's automatic time and time zone settings and builds diagnostic email bodies,
 * which it hands to a chooser as an ACTION_SEND intent. On API 17 and newer each setting is read
 * from Settings.Global, and on older releases from Settings.System, with 0 as the default. The
 * "timeMachinePrefs" shared preferences supply the stored uid, the time format preference and the
 * purchase flags. The feedback body gets its current time from
 * TimeZoneFormatter.formatDateTimeInZone. A failed package lookup or a missing activity is printed
 * and swallowed, so both email methods return normally.
 */
package com.telrazo.timemachine.zone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.telrazo.timemachine.R;

import java.util.Date;
import java.util.TimeZone;

public class FeedbackUtils {

    /**
     * Returns the stored automatic time flag, where 1 means enabled; the getInt default makes it 0
     * when the setting is absent.
     */
    public static int getAutoTime(Context context) {
        int autoTime = 0;
        // These settings moved to Settings.Global in JELLY_BEAN_MR1 (API 17), so older releases
        // must still read the Settings.System keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            autoTime = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        } else {
            autoTime = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, 0);
        }

        return autoTime;
    }

    /**
     * Same version split and 0 default as getAutoTime, applied to the automatic time zone flag.
     */
    public static int getAutoTimeZone(Context context) {
        int autoTimeZone = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            autoTimeZone = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        } else {
            autoTimeZone = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME_ZONE, 0);
        }

        return autoTimeZone;
    }

    // 1 only when both automatic time and automatic time zone are enabled
    public static int getAutoTimeAndZoneProduct(Context context) {
         int autoTime = 0;
         int autoTimeZone = 0;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
             autoTime = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
             autoTimeZone = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
         } else {
             autoTime = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, 0);
             autoTimeZone = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME_ZONE, 0);
         }

        // Multiplying the flags acts as a logical AND for 0/1 values: 1 * 1 gives 1, while 1 * 0
        // or 0 * 1 gives 0.
        return autoTime * autoTimeZone;
    }

    /**
     * Builds a short body of version name, package, version code and stored uid, then opens a
     * chooser. If the package lookup fails, the three version lines are left out but the uid line
     * is still added.
     */
    public static void sendDevModeEmail(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences("timeMachinePrefs", Context.MODE_PRIVATE);

        String packageInfos = "";
        PackageInfo pInfo = null;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            packageInfos += "- Version: " + pInfo.versionName + "\n";
            packageInfos += "- Package: " + pInfo.packageName + "\n";
            packageInfos += "- Code: " + pInfo.versionCode + "\n";

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Gives an empty value after the label when no uid has been stored.
        packageInfos += "- Firebase UID: " + settings.getString("uid", "") + "\n";

        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("plain/text");
            sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {activity.getString(R.string.feedback_email)});
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "dev mode email");
            if (packageInfos != null) {
                sharingIntent.putExtra(Intent.EXTRA_TEXT, packageInfos);
            }
            // ActivityNotFoundException from this call is caught below and only printed, so the
            // caller gets no signal when no app can take the email.
            activity.startActivity(Intent.createChooser(sharingIntent,"Send dev mode email..."));

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty details string is wrapped in parentheses and joined to the activity name, so
     * "settings" on MainActivity yields "- Activity: MainActivity (settings)". Null or "" adds
     * nothing.
     */
    public static void sendFeedbackEmail(Activity activity, String details) {
        SharedPreferences settings = activity.getSharedPreferences("timeMachinePrefs", Context.MODE_PRIVATE);

        if (details != null && details.length() > 0) {
            details = " (" + details + ")";
        } else {
            details = "";
        }

        String packageInfos = "Please add a your feedback below:\n\n------ your feedback here ------\n\n\n------ your feedback here ------\n\n" +
                "App Details:\n";
        PackageInfo pInfo = null;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            packageInfos += "- Version: " + pInfo.versionName + "\n";
            packageInfos += "- Package: " + pInfo.packageName + "\n";
            packageInfos += "- Code: " + pInfo.versionCode + "\n";

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The system 12/24-hour choice is reported next to the app's own timeFormat preference so
        // the two can be compared in the email.
        boolean is24 = android.text.format.DateFormat.is24HourFormat(activity.getApplicationContext());
        packageInfos += "- Activity: " + activity.getLocalClassName() + details + "\n";
        // Formatted in the device's default zone through the app's zone lookup and time format
        // preference. If that zone cannot be resolved, the zone ID itself appears here instead of
        // a time.
        packageInfos += "- Current time: " + TimeZoneFormatter.formatDateTimeInZone(activity.getApplicationContext(), TimeZone.getDefault().getID(), new Date()) + "\n";
        packageInfos += is24 ? "- System time format: 24hrs\n" : "- System time format: AM/PM\n";
        packageInfos += "- Settings time format: " + settings.getString("timeFormat", activity.getString(R.string.pref_time_format_default)) + "\n";
        packageInfos += "- Timezone: " + TimeZone.getDefault().getID() + "\n";

        // Android 4.2 and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Same lookups as getAutoTime and getAutoTimeZone, inlined so the raw values,
            // including the 0 default, go into the body.
            packageInfos += "- Auto time: " + Settings.Global.getInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 0) + "\n";
            packageInfos += "- Auto timezone: " + Settings.Global.getInt(activity.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0) + "\n";
        } else {
            packageInfos += "- Auto time: " + Settings.System.getInt(activity.getContentResolver(), Settings.System.AUTO_TIME, 0) + "\n";
            packageInfos += "- Auto timezone: " + Settings.System.getInt(activity.getContentResolver(), Settings.System.AUTO_TIME_ZONE, 0) + "\n";
        }

        packageInfos += "- Device: " + Build.DEVICE + "\n";
        packageInfos += "- Manufacturer: " + Build.MANUFACTURER + "\n";
        packageInfos += "- Brand: " + Build.BRAND + "\n";
        packageInfos += "- Model: " + Build.MODEL + "\n";
        packageInfos += "- Product: " + Build.PRODUCT + "\n";
        // Reports the numeric API level, not the release name.
        packageInfos += "- OS: " + Build.VERSION.SDK_INT + "\n";

        // free version user, add license info
        if (activity.getResources().getBoolean(R.bool.is_lite_version)) {
            // Both purchase flags read false when they were never stored.
            packageInfos += "- Add to Calendar: " + settings.getBoolean("sku_calendar", false) + "\n";
            packageInfos += "- No Ads: " + settings.getBoolean("sku_no_ads", false) + "\n";
        }
        // The uid goes on its own line with no label, and the line is empty when no uid is stored.
        packageInfos += settings.getString("uid", "") + "\n\n";
        packageInfos += "Thanks a lot for sending us your feedback.\n" +
                "We will get back to you asap.\n" +
                "The TimeMachine Team\n";

        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("plain/text");
            sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {activity.getString(R.string.feedback_email)});
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject));
            if (packageInfos != null) {
                sharingIntent.putExtra(Intent.EXTRA_TEXT, packageInfos);
            }
            activity.startActivity(Intent.createChooser(sharingIntent,"Send feedback email..."));

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
