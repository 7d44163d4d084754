package com.telrazo.timemachine.ui;

/**
 * Receives a location that the user selected.
 */
public interface LocationCallback {
    /**
     * Called with one chosen location's name, zone, country and coordinates.
     */
    void onLocationSelected(long rowId, String location, String timeZone, String countryCode, String countryName, double latitude, double longitude);
}
