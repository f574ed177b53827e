// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap: keeps its markers, camera
// (target and zoom), padding, type and listeners on the view it belongs to; a tap on that view
// is a marker click when it hits a pin (48 dp tall, 48 dp wide, standing on its point), else a
// map click at the tapped point.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float PIN_HALF_WIDTH_DP = 24;

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private LatLng target = new LatLng(0, 0);
    private float zoom;
    private int mapType = 1;
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    GoogleMap(View view) {
        this.view = view;
        // Every touch is consumed and each ACTION_UP counts as a tap, even at the end of a drag;
        // unlike Google Maps, nothing pans or zooms by gesture.
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP)
                click(event.getX(), event.getY());
            return true;
        });
    }

    private void click(float x, float y) {
        Projection projection = getProjection();
        float r = PIN_HALF_WIDTH_DP * view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            PointF pin = projection.toScreenLocation(marker.getPosition());
            // A hit centres the camera but, unlike Google Maps, opens no info window for the
            // marker's title.
            if (Math.abs(x - pin.x) <= r && y <= pin.y && y >= pin.y - 2 * r) {
                // Unless the listener takes the click, the camera centres on the marker.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
                    target = marker.getPosition();
                return;
            }
        }
        if (mapClickListener != null)
            mapClickListener.onMapClick(projection.fromScreenLocation(x, y));
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    /** Moves at once: the stand-in has no frames to animate over. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            target = update.bounds.getCenter();
            zoom = Projection.zoomToFit(update.bounds, update.width - 2 * update.padding,
                    update.height - 2 * update.padding, view.getResources().getDisplayMetrics().density);
        } else {
            target = update.target;
            if (!Float.isNaN(update.zoom))
                zoom = Math.max(0, Math.min(Projection.MAX_ZOOM, update.zoom));
        }
    }

    /** The newest last known fix of the enabled providers, or null while the layer is off. */
    public Location getMyLocation() {
        // Returns null here while the layer is off, where Google Maps throws
        // IllegalStateException.
        if (!myLocationEnabled)
            return null;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return best;
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getResources().getDisplayMetrics().density,
                view.getWidth(), view.getHeight(), padding);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }
}
