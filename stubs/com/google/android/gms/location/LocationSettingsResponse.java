// Stand-in for Play services' com.google.android.gms.location.LocationSettingsResponse: the
// success value of SettingsClient.checkLocationSettings (the app reads nothing from it).
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {}
}
