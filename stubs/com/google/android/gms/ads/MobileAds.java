// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms:play-services-ads), written from the app's calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Entry point of the ads library.
 */
public final class MobileAds {
    private MobileAds() {
    }

    /**
     * The stand-in serves placeholder banners only, so starting it just logs the app id.
     */
    public static void initialize(Context context, String applicationCode) {
        Log.i("Ads", "initialize " + applicationCode);
    }
}
