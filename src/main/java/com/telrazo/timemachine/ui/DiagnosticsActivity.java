/*
 * Shows whether the device sets its time and its time zone automatically, and points the user to
 * the system date settings when either is off. Each onResume() rereads both values from
 * FeedbackUtils, rebuilds the two-row list, and sets the hint and the visibility of the fix
 * button. A value of 1 counts as automatic, and every other value counts as not automatic.
 * SettingsAdapter tags each row with its state and title, and the row click listener reads those
 * tags back. Visits, fix clicks and taps on rows are logged to analytics.
 */
package com.telrazo.timemachine.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telrazo.timemachine.R;
import com.telrazo.timemachine.zone.FeedbackUtils;

/**
 * Check timezone settings on device and offer helpful hints based on them.
 */
public class DiagnosticsActivity extends AppCompatActivity {
    /**
     * Kept as fields so the fix button's listener can choose its analytics label from the values
     * read on the last resume.
     */
    private int timeAutomatic = 0;
    private int timezoneAutomatic = 0;

    private FirebaseAnalytics analytics;
    private SettingsAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        analytics = FirebaseAnalytics.getInstance(this);
    }

    // Get all of the display elements and format them
    @Override
    public void onResume() {
        super.onResume();

        // Refresh all display elements whenever the activity is (re)loaded
        timeAutomatic = FeedbackUtils.getAutoTime(this);
        // Values are reread on every resume, so returning from the system settings screen shows
        // the new state.
        timezoneAutomatic = FeedbackUtils.getAutoTimeZone(this);

        SettingItem[] settings = {
                new SettingItem(getString(R.string.setting_time), timeAutomatic),
                new SettingItem(getString(R.string.setting_timezone), timezoneAutomatic)};
        // A new adapter is set on each resume instead of updating the old one.
        adapter = new SettingsAdapter(DiagnosticsActivity.this, R.layout.list_item_diagnostics, settings);
        ListView settingsList = (ListView) findViewById(R.id.diagnostics_list);
        settingsList.setAdapter(adapter);

        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // tag_0 is always set by SettingsAdapter.getView before a row can be clicked, so
                // the cast finds a Boolean.
                boolean automatic = (boolean)view.getTag(R.id.tag_0);

                // Only rows that are not automatic open the date settings; tapping an automatic
                // row does nothing.
                if (!automatic) {
                    try {
                        startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, (String)view.getTag(R.id.tag_1));
                    analytics.logEvent("diagnostics_item_fix", bundle);
                }
            }
        });

        TextView hint = (TextView) findViewById(R.id.setting_hint);
        Button fixIt = (Button) findViewById(R.id.fix_settings_btn);

        // The success hint needs both values to be exactly 1; any other pair shows the warning and
        // the fix button.
        if (timeAutomatic == 1 && timezoneAutomatic == 1) {
            hint.setText(getString(R.string.setting_hint_ok));
            fixIt.setVisibility(View.GONE);
        } else {
            hint.setText(getString(R.string.setting_hint_not_ok));
            fixIt.setVisibility(View.VISIBLE);
            fixIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                    Bundle bundle = new Bundle();

                    // The label is "both" for 0 and 0, the setting's own title when only one value
                    // is 0, and left out when neither is 0, as with the values 2 and 1.
                    if (timeAutomatic == 0 && timezoneAutomatic == 0) {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "both");
                    } else if (timeAutomatic == 0) {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.setting_time));
                    } else if (timezoneAutomatic == 0) {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.setting_timezone));
                    }

                    analytics.logEvent("diagnostics_button_fix", bundle);
                }
            });
        }

        analytics.logEvent("resume_diagnostics", null);
    }

    // Class to store diagnostic item info
    public class SettingItem {
        public String title;
        public int automatic;

        public SettingItem(String title, int automatic) {
            this.title = title;
            this.automatic = automatic;
        }
    }

    // Adapter showing whether each setting is automatic
    private class SettingsAdapter extends ArrayAdapter<SettingItem> {
        public SettingsAdapter(Context context, int resource, SettingItem[] setting) {
            super(context, resource, setting);
        }

        // Write formatted data to each row in the settings list
        @Override
        public View getView(int position, View view, ViewGroup container) {
            // A recycled row is reused as it is, and every field and tag is set again below.
            if (view == null) {
                view = LayoutInflater.from(getContext())
                        .inflate(R.layout.list_item_diagnostics, container, false);
            }

            TextView setting = (TextView) view.findViewById(R.id.setting);
            TextView comment = (TextView) view.findViewById(R.id.comment);
            AppCompatImageView icon = (AppCompatImageView) view.findViewById(R.id.setting_icon);

            SettingItem item = getItem(position);

            setting.setText(item.title);

            // Any value other than 1 gets the not-automatic icon and text.
            if (item.automatic == 1) {
                icon.setImageResource(R.drawable.ic_setting_ok);
                comment.setText(getString(R.string.setting_automatic));
                // tag_0 holds the automatic state and tag_1 the title; the row click listener
                // reads them back to decide whether to open settings and what to log.
                view.setTag(R.id.tag_0, true);
                view.setTag(R.id.tag_1, item.title);
            } else {
                icon.setImageResource(R.drawable.ic_setting_nok);
                comment.setText(getString(R.string.setting_not_automatic));
                view.setTag(R.id.tag_0, false);
                view.setTag(R.id.tag_1, item.title);
            }

            return view;
        }
    }
}
