/*
 * Shows a banner ad and loads it only when the stored purchase flags allow it. onCreate starts the
 * Mobile Ads SDK and analytics, opens the preferences file and registers a listener. onCreateView
 * finds the container and the ad view, builds one reusable request and attaches a listener that
 * logs ad events. loadAd() and onResume() share the adPending flag, so a load asked for before the
 * views exist runs on the next resume. The AdView's pause, resume and destroy calls follow the
 * fragment's own lifecycle.
 */
package com.telrazo.timemachine.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telrazo.timemachine.R;

/**
 * An ad loader fragment.
 */
public class AdFragment extends Fragment {
    private LinearLayout adContainer;
    /**
     * Both stay null until onCreateView runs, and loadAd() checks both to decide whether to load
     * now or leave the request pending.
     */
    private AdView adView = null;
    private AdRequest adRequest = null;
    /**
     * Set by loadAd() and cleared once the request is made, so a load asked for before the views
     * exist is carried out by onResume().
     */
    private boolean adPending = false; // Pending ad load on resume

    private FirebaseAnalytics analytics;
    private SharedPreferences prefs = null;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = null;

    // Load the ad
    public void loadAd() {
        // Set before the check so that, when the views are not ready yet, the next onResume()
        // still sees the request and repeats it.
        adPending = true;

        if (adView != null && adRequest != null) {
            adView.loadAd(adRequest);
            adPending = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is started with the application context before any ad view is inflated.
        MobileAds.initialize(getActivity().getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        analytics = FirebaseAnalytics.getInstance(getActivity());

        prefs = getActivity().getSharedPreferences("timeMachinePrefs", Context.MODE_PRIVATE);
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                // Acts only when the no-ads flag is written as true; other keys, and a false
                // value, leave the ad in place.
                if (key.equals("sku_no_ads") && sharedPreferences.getBoolean("sku_no_ads", false)) {
                    if (adContainer != null && adView != null) adContainer.removeView(adView);
                }
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ad, container, false);

        adContainer = (LinearLayout)view.findViewById(R.id.ad_container);
        adView = (AdView)view.findViewById(R.id.ad_view);

        // Built once per view creation and reused by every later loadAd() call.
        adRequest = new AdRequest.Builder()
                .addTestDevice("C314265AB172B17FADEF0E61C9584773")
                .addTestDevice("5E6CD11348D263D27A3FFD1CECB33920")
                .addTestDevice("403B08C1AFD3CDAE13D2EDA0B758070A")
                .build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The view is made visible only after an ad has arrived; a failed load instead
                // logs its error code as text, so code 3 is sent as "3".
                adView.setVisibility(View.VISIBLE);
                analytics.logEvent("ad_loaded", null);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, String.valueOf(errorCode));
                analytics.logEvent("ad_open_failed", bundle);
            }

            @Override
            public void onAdOpened() {
                analytics.logEvent("ad_opened", null);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();

        if (prefsListener != null && prefs != null) {
            // Unregistering stops the preferences object from calling back into this destroyed
            // fragment and its views.
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();

        // An ad is queued on resume only when the purchase check has run and no no-ads purchase is
        // recorded: checked_sku=true with sku_no_ads=false loads, while checked_sku=false loads
        // only if an earlier loadAd() call left adPending set.
        boolean checkedSku = prefs.getBoolean("checked_sku", false);
        boolean noAdSku = prefs.getBoolean("sku_no_ads", false);

        // If necessary, say there's an ad to load on this pass
        if (checkedSku && !noAdSku) adPending = true;

        // Load an ad if one is pending
        if (adPending) loadAd();
    }
}
