// Stand-in for Google Maps' LatLng (com.google.android.gms:play-services-maps), written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * A point on the earth in degrees.
 */
public final class LatLng {
    /**
     * Without an equals method, two points with equal coordinates are not equal here, unlike
     * Google Maps.
     */
    public final double latitude;
    public final double longitude;

    /**
     * @param latitude degrees, clamped to [-90, 90]
     * @param longitude degrees, wrapped into [-180, 180)
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = (-180.0 <= longitude && longitude < 180.0)
                ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }
}
