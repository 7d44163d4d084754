// Stand-in for Google Maps' GoogleMap (com.google.android.gms:play-services-maps), written from the app's calls.
// It keeps the camera and markers; MapView draws them.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map shown by a MapView or SupportMapFragment.
 */
public final class GoogleMap {
    /**
     * Told when the camera starts to move.
     */
    public interface OnCameraMoveStartedListener {
        /** The user moved the map by a gesture. */
        int REASON_GESTURE = 1;

        void onCameraMoveStarted(int reason);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 0f;
    private MapStyleOptions style;
    private OnCameraMoveStartedListener cameraMoveStartedListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        // Only the options' position is used; the library also applies the title, icon and other
        // marker options.
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        view.invalidate();
    }

    /**
     * Moves the camera at once; the stand-in does not animate.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The stand-in draws no styled features, so every style is kept as given.
     *
     * @return true
     */
    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        return true;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    /**
     * A user drag: moves the centre by the given degrees and tells the listener.
     */
    void pan(double dLatitude, double dLongitude) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
        target = new LatLng(target.latitude + dLatitude, target.longitude + dLongitude);
        view.invalidate();
    }
}
