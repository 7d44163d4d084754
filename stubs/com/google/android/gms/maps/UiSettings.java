// Stand-in for Google Maps' UiSettings (com.google.android.gms:play-services-maps), written from the app's calls.
package com.google.android.gms.maps;

/**
 * The map's on-screen controls.
 */
public final class UiSettings {
    private boolean mapToolbarEnabled = true;
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
