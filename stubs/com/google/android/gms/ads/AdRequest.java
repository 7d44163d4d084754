// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms:play-services-ads), written from the app's calls.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * A request for an ad.
 */
public final class AdRequest {
    private final Set<String> testDevices;

    private AdRequest(Builder builder) {
        // The ids are never read, so every request gets the same banner; the library serves test
        // ads to these devices.
        testDevices = new HashSet<>(builder.testDevices);
    }

    /**
     * Builds an AdRequest.
     */
    public static final class Builder {
        private final Set<String> testDevices = new HashSet<>();

        /**
         * @param deviceId a device that gets test ads
         */
        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
