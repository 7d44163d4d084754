/*
 * Builds the settings screen from app_preferences and attaches a handler to each entry. Tapping
 * the app entry seven times toggles a "devMode" flag in the "timeMachinePrefs" file, and a long
 * press while dev mode is on sends a dev-mode email. The other entries open a store page, save the
 * chosen time format, or start a feedback email, and most log an analytics event.
 */
package com.telrazo.timemachine.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telrazo.timemachine.R;
import com.telrazo.timemachine.zone.FeedbackUtils;
import com.telrazo.timemachine.ui.widget.LongClickPreference;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Stored "devMode" values. An unset flag reads as devModeOffValue.
     */
    private final int devModeOnValue = 1,
            devModeOffValue = 2;
    private FirebaseAnalytics analytics;
    private Toast toast = null;
    /**
     * Counts taps on the app entry. It returns to zero at the seventh tap and on every resume, so
     * the seven taps must fall within one visit.
     */
    private int tapCount = 0;
    private SharedPreferences prefs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(getActivity());
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.app_preferences);

        prefs = getActivity().getSharedPreferences("timeMachinePrefs", Context.MODE_PRIVATE);
        Preference appPref = findPreference(this.getString(R.string.pref_key_app));
        appPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                tapCount += 1;

                // The seventh tap toggles the flag: off becomes on, and on, or any other stored
                // value, becomes off.
                if (tapCount == 7) {
                    tapCount = 0;

                    int devMode = prefs.getInt("devMode", devModeOffValue);
                    int newDevMode = devModeOffValue;
                    if (devMode == devModeOffValue) {
                        toast = Toast.makeText(getContext(), getString(R.string.dev_on), Toast.LENGTH_SHORT);
                        newDevMode = devModeOnValue;
                    } else {
                        toast = Toast.makeText(getContext(), getString(R.string.dev_off), Toast.LENGTH_SHORT);
                    }
                    toast.show();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("devMode", newDevMode);
                    editor.apply();
                }

                return true;
            }
        });
        // The long-press handler is attached only when the XML gives this entry the
        // LongClickPreference type.
        if (appPref instanceof LongClickPreference) {
            ((LongClickPreference) appPref).setLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int devMode = prefs.getInt("devMode", devModeOffValue);
                    if (devMode == devModeOnValue) {
                        FeedbackUtils.sendDevModeEmail(getActivity());
                    }
                    return true;
                }
            });
        }

        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // The app entry's summary shows the installed version name.
            appPref.setSummary(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Preference upgradePref = findPreference(this.getString(R.string.pref_key_upgrade));
        // The is_lite_version resource decides whether the upgrade entry is shown at all.
        if (getResources().getBoolean(R.bool.is_lite_version)) {
            upgradePref.setVisible(true);

            upgradePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The store link points at the full_version package. If no app handles the
                        // market URI, the exception is logged and the event is still recorded.
                        intent.setData(Uri.parse("market://details?id=" + getString(R.string.full_version)));
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                    }

                    analytics.logEvent("settings_upgrade", null);

                    return true;
                }
            });
        } else {
            upgradePref.setVisible(false);
        }

        Preference ratePref = findPreference(this.getString(R.string.pref_key_rate));
        ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }

                analytics.logEvent("settings_rate", null);

                return true;
            }
        });

        final ListPreference timeFormatPref = (ListPreference) findPreference(this.getString(R.string.pref_key_time_format));
        // The summary shows the current entry at creation, and the change listener keeps it in
        // step afterwards.
        timeFormatPref.setSummary(timeFormatPref.getEntry());
        timeFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue){
                // The new value is mapped to its display label through its index in the entry
                // values.
                timeFormatPref.setSummary(timeFormatPref.getEntries()[timeFormatPref.findIndexOfValue((String) newValue)]);

                SharedPreferences.Editor editor = prefs.edit();
                // The value is also copied to "timeFormat" in "timeMachinePrefs". Returning true
                // lets the ListPreference store it as well.
                editor.putString("timeFormat", (String) newValue);
                editor.apply();

                Bundle data = new Bundle();
                data.putString(FirebaseAnalytics.Param.ITEM_NAME, (String) newValue);
                analytics.logEvent("settings_format", data);

                return true;
            }
        });

        Preference feedbackPref = findPreference(this.getString(R.string.pref_key_feedback));
        feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FeedbackUtils.sendFeedbackEmail(getActivity(), null);

                analytics.logEvent("settings_feedback", null);

                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling keeps a dev-mode toast from lingering after the screen is left.
        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        tapCount = 0;

        analytics.logEvent("resume_settings", null);
    }
}
