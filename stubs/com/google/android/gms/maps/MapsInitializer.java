// Stand-in for Google Maps' MapsInitializer (com.google.android.gms:play-services-maps), written from the app's calls.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Readies the maps library before maps are used.
 */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * The stand-in's renderer needs nothing loaded, so this always succeeds.
     *
     * @return 0 (ConnectionResult.SUCCESS)
     */
    public static int initialize(Context context) {
        return 0;
    }
}
