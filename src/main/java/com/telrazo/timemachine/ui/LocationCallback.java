package com.telrazo.timemachine.ui;

/**
 * Receives a location that the user selected.
 */
public interface LocationCallback {
    /**
     * Called with one chosen location's name, zone, country and coordinates.
     */
    void onLocationSelected(long id, String countryName, String countryCode, String zoneName, String location, double latitude, double longitude);
}
