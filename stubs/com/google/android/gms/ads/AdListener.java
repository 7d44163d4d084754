// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms:play-services-ads), written from the app's calls.
package com.google.android.gms.ads;

/**
 * Told about an AdView's ad events; override the ones wanted.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
