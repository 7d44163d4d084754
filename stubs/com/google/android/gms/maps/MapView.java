// Stand-in for Google Maps' MapView (com.google.android.gms:play-services-maps), written from the app's calls.
// It draws a plain map (background and marker dots) around the camera target, and a drag pans it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * A view showing a map. The map exists once onCreate has run.
 */
public class MapView extends View {
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;
    private float lastX, lastY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(170, 211, 223));
        markerPaint.setColor(Color.RED);
    }

    /**
     * Makes the map and hands it to the callbacks that asked before.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this);
            for (OnMapReadyCallback callback : pending) {
                callback.onMapReady(map);
            }
            pending.clear();
        }
    }

    public void onResume() {
        invalidate();
    }

    /**
     * Hands the map to callback now if it exists, otherwise once onCreate has run.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            callback.onMapReady(map);
        } else {
            pending.add(callback);
        }
    }

    /**
     * Screen pixels per degree: the world is 256 dp wide at zoom 0 and doubles with each level.
     */
    private double pixelsPerDegree() {
        return 256 * Math.pow(2, map.zoom) * getResources().getDisplayMetrics().density / 360.0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) {
            return;
        }
        double scale = pixelsPerDegree();
        float radius = 6 * getResources().getDisplayMetrics().density;
        for (Marker marker : map.markers) {
            LatLng p = marker.getPosition();
            // Degrees map linearly to pixels in both directions, so latitudes are not stretched as
            // on the library's Mercator map, and markers far from the equator sit nearer the
            // centre.
            float x = (float) (getWidth() / 2.0 + (p.longitude - map.target.longitude) * scale);
            float y = (float) (getHeight() / 2.0 - (p.latitude - map.target.latitude) * scale);
            canvas.drawCircle(x, y, radius, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return super.onTouchEvent(event);
        }
        // Only a one-finger drag pans; pinch zoom, double tap and fling, which the library's map
        // handles, do nothing here.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                double scale = pixelsPerDegree();
                // Dragging right or down brings points west or north into the centre.
                map.pan((event.getY() - lastY) / scale, (lastX - event.getX()) / scale);
                lastX = event.getX();
                lastY = event.getY();
                return true;
            default:
                return true;
        }
    }
}
