package com.welrovel.tnmap;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapChooserActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener {

    String address;
    LatLng location;
    Marker marker;
    private GoogleMap map;
    boolean zoomPending;

    // Shows the chosen point as a marker and moves the camera to it
    public void updateMap() {
        // With no map yet this returns at once, which is why onCreate's call does nothing until onMapReady
        // supplies the map and calls again.
        if (map == null) return;
        if (location == null) {
            if (marker != null) {
                marker.remove();
                marker = null;
            }
        } else {
            if (marker != null) {
                marker.setPosition(location);
            } else {
                marker = map.addMarker(new MarkerOptions().position(location));
            }
            // zoomPending is set only in onMapReady, so only the first placement after the map arrives uses
            // the zoom-15 form; later taps keep the current zoom.
            if (zoomPending) {
                zoomPending = false;
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
            } else {
                map.animateCamera(CameraUpdateFactory.newLatLng(location));
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        map.setOnMapClickListener(this);
        map.getUiSettings().setAllGesturesEnabled(true);
        LatLng loc = null;
        // A SecurityException leaves loc null, so the moveCamera call below is skipped, but zoomPending is
        // still set and the chosen point still gets placed.
        try {
            map.setMyLocationEnabled(true);
            //noinspection MissingPermission
            Location myLocation = map.getMyLocation();
            if (myLocation != null) {
                loc = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            }
        } catch (SecurityException se) {
        }
        if (loc != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 15));
        }
        zoomPending = true;
        updateMap();
    }

    @Override
    public void onMapClick(LatLng newLocation) {
        location = newLocation;
        updateMap();
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_chooser);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        LatLng loc = null;
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            address = intent.getStringExtra("addr");
            // Both extras must be present, because getFloatExtra defaults to 0 and would otherwise
            // turn a missing coordinate into a real-looking 0.
            if (intent.hasExtra("x") && intent.hasExtra("y")) {
                // LatLng takes y first and x second; onOptionsItemSelected and onSaveInstanceState
                // read y back from latitude and x from longitude, so keep the pairing.
                loc = new LatLng(intent.getFloatExtra("y", 0f), intent.getFloatExtra("x", 0f));
            }
        } else {
            address = savedInstanceState.getString("addr");
            if (savedInstanceState.getBoolean("hasXY", false)) {
                loc = new LatLng(savedInstanceState.getFloat("y"), savedInstanceState.getFloat("x"));
            }
        }
        location = loc;
        ((TextView)findViewById(R.id.content)).setText(address);
        updateMap();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_map_chooser, menu);
        MenuItem item = menu.findItem(R.id.ok);
        // The ok handler dereferences location, so ok is enabled only while a point is chosen.
        item.setEnabled(location != null);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intentData;
        int res;
        if (id == android.R.id.home) {
            // Cancel returns a copy of the caller's own intent, so the caller gets its original x
            // and y back unchanged.
            intentData = new Intent(getIntent());
            res = Activity.RESULT_CANCELED;
        }else if (id == R.id.ok) {
            intentData = new Intent(getIntent());
            // The double coordinates are narrowed to float to match the float extras read in
            // onCreate; some precision is lost.
            intentData.putExtra("x", (float) location.longitude);
            intentData.putExtra("y", (float) location.latitude);
            res = Activity.RESULT_OK;
        } else {
            return super.onOptionsItemSelected(item);
        }
        setResult(res, intentData);
        finish();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("addr", address);
        if (location != null) {
            // hasXY tells "no point" apart from a point at 0,0, since getFloat also defaults to 0.
            outState.putBoolean("hasXY", true);
            outState.putFloat("y", (float)location.latitude);
            outState.putFloat("x", (float)location.longitude);
        }
    }
}
