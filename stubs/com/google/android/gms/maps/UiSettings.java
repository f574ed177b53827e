// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: the map's control switches,
// kept as set (the stand-in map draws no controls and takes taps only).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean allGestures = true, mapToolbar = true, myLocationButton = true, zoomControls = true;

    UiSettings() {}

    public void setAllGesturesEnabled(boolean enabled) {
        allGestures = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }
}
