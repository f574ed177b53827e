// Stand-in for Play services' com.google.android.gms.location.FusedLocationProviderClient:
// updates come from android.location.LocationManager (see LocationServices).
package com.google.android.gms.location;

import android.content.Context;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, android.location.LocationListener> callbacks = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * Returns nothing, where Play services returns a Task; likewise removeLocationUpdates.
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        android.location.LocationListener target =
                location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        callbacks.put(callback, target);
        LocationServices.requestUpdates(context, request, target, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener target = callbacks.remove(callback);
        if (target != null)
            LocationServices.manager(context).removeUpdates(target);
    }
}
