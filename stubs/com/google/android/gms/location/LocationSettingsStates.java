// Stand-in for Play services' com.google.android.gms.location.LocationSettingsStates (the app
// reads nothing from it).
package com.google.android.gms.location;

public final class LocationSettingsStates {
    LocationSettingsStates() {}
}
