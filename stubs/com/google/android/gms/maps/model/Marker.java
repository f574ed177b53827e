// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a pin kept in its map's
// marker list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private List<Marker> map;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float alpha = 1;

    /** Adds the marker to the map's list; remove() takes it out again. */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        map.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    /** A removed marker is no longer shown. */
    public boolean isVisible() {
        return map != null;
    }

    public void remove() {
        if (map != null)
            map.remove(this);
        map = null;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
