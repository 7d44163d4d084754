// Stand-in for Google Maps' Marker (com.google.android.gms:play-services-maps), written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * A marker placed on a map.
 */
public final class Marker {
    private final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
