// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms:play-services-maps), written from the app's calls.
package com.google.android.gms.maps;

/**
 * Told when a map is ready to use.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
