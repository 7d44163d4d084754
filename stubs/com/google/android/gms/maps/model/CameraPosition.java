// Stand-in for Google Maps' CameraPosition (com.google.android.gms:play-services-maps), written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * Where the map's camera points.
 */
public final class CameraPosition {
    /** The point at the centre of the map. */
    public final LatLng target;

    /**
     * A null target is accepted here, unlike Google Maps, which throws.
     */
    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
