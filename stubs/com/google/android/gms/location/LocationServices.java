// Stand-in for Play services' com.google.android.gms.location.LocationServices: the fused
// location provider handed on to android.location.LocationManager (every enabled provider but
// the passive one), and a settings check that succeeds (0) while one of them is enabled and
// otherwise asks for a resolution (6: turn location on).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                            LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener target = listener::onLocationChanged;
            listeners.put(listener, target);
            requestUpdates(client.getContext(), request, target, Looper.myLooper());
            return new PendingResult<>(new Status(0));
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            if (!client.isConnected())
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            android.location.LocationListener target = listeners.remove(listener);
            if (target != null)
                manager(client.getContext()).removeUpdates(target);
            return new PendingResult<>(new Status(0));
        }
    };

    /**
     * The request is ignored: success needs only one enabled non-passive provider, where Play
     * services checks the settings each request needs.
     */
    public static final SettingsApi SettingsApi = (client, request) ->
            new PendingResult<>(new LocationSettingsResult(new Status(settingsStatus(client.getContext()))));

    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }

    static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static void requestUpdates(Context context, LocationRequest request,
                               android.location.LocationListener listener, Looper looper) {
        LocationManager manager = manager(context);
        // Only the interval reaches LocationManager, with no minimum distance; the fastest
        // interval and priority are ignored, and each provider reports on its own rather than as
        // one fused stream.
        for (String provider : manager.getProviders(true))
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
                manager.requestLocationUpdates(provider, request.interval, 0, listener, looper);
    }

    static int settingsStatus(Context context) {
        for (String provider : manager(context).getProviders(true))
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
                return 0;
        return 6;
    }
}
