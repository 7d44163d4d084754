/*
 * Shows SettingsFragment as the whole content of the screen. On a recreation the fragment manager
 * restores the fragment itself, so a new one is added only on a first start.
 */
package com.telrazo.timemachine.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts SettingsFragment, which the drawer's settings entry opens. Its theme sets preferenceTheme.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
