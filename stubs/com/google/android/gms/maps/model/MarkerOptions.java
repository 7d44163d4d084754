// Stand-in for Google Maps' MarkerOptions (com.google.android.gms:play-services-maps), written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * Describes a marker to add to a map.
 */
public final class MarkerOptions {
    private LatLng position;

    /**
     * @return these options, now placing the marker at position
     */
    public MarkerOptions position(LatLng position) {
        // A null position is stored here, while Google Maps throws IllegalArgumentException.
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
