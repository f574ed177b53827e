/*
 * Hosts a map screen that shows listings from a side-pane adapter as markers, keeps a bottom
 * summary pane for the selected listing, and tracks the device location through a Google Play
 * services client. Adapter callbacks feed lists to showPois, which matches them against the
 * previous pass on a worker thread and posts marker work to the UI thread; marker clicks and list
 * clicks both end in selectPoi. updateLayout sizes the side pane, pads the map around the panes
 * and applies any pending bounds camera move once the map exists. Location flows from the connect
 * in onStart through onConnected and updateLocation to a settings check and then
 * onLocationChanged; updates stop in onPause and are requested again in onResume.
 */
package com.welrovel.tnmap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.data.Listing;
import app.find.FindAdapter;
import app.find.ListingAdapter;
import app.http.DownloadManager;
import permission.PermissionHelper;

import com.welrovel.helper.ui.BitmapLoader;
import com.welrovel.helper.ui.DownloadBitmapLoader;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as listener for the side pane adapter, the map, the location client and marker clicks, so
 * all of those callbacks run on this one instance and share its fields.
 */
public class MainActivity extends BaseActivity implements
        ListingAdapter.ListingListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleMap.OnMarkerClickListener, LocationListener {

    /**
     * Listing id to listing for the pins last shown. The worker thread in showPois replaces it as
     * a whole and the UI thread reads it, hence volatile. It stays null until the first pass ends,
     * which selectPoi treats as nothing to select.
     */
    private volatile HashMap poisById;
    /**
     * Marker to listing, read by onMarkerClick. Its entries are added by UI-thread runnables
     * posted from showPois, so a freshly swapped map may still be filling.
     */
    private HashMap markerToPoi;
    /**
     * Thumbnail loader passed to every Listing.bindTo call; set up in onCreate.
     */
    private DownloadBitmapLoader thumbnailCache;
    /** Shows TNMAP_MESSAGE pushes as alerts; registered in onCreate, unregistered in onDestroy. */
    private BroadcastReceiver messageReceiver;
    /**
     * Adapter whose lists are currently shown. It is held weakly so a detached adapter is not kept
     * alive, and onDataLoaded and onRefresh compare it by identity.
     */
    WeakReference sourceRef;

    /** Search parameters */
    private Location searchCenter;

    /**
     * Google map object.
     */
    private GoogleMap map;

    /**
     * Location client and current user location
     */
    private GoogleApiClient locationClient;
    /**
     * Latest fix from onLocationChanged. It is null until the first fix, and while it is null
     * jumpToCurrLocation asks for updates instead of moving the camera.
     */
    private Location currentLocation;

    /**
     * Bounds of pins to be loaded to map.
     */
    private LatLngBounds pendingBounds = null;

    /**
     * Side list pane. updateLayout fixes its width, and that width is reserved as padding while
     * listPaneVisible is non-zero.
     */
    private View sidePane;
    private Button searchHereButton;
    private View searchHereContainer;
    /**
     * Becomes true once updateLayout has padded a ready map. Until then showPois leaves its bounds
     * in pendingBounds for updateLayout to apply.
     */
    private boolean cameraUpdatePending = false;

    /**
     * Details pane shown at bottom.
     */
    private SummaryPaneFragment summaryPane;

    /*
     * Map layer enum
     */
    private enum MapLayer { Street, Hybrid }

    /**
     * Bit 0 holds list pane visibility (1 = shown), and setListPaneVisible changes only that bit.
     * Any non-zero value counts as visible in the padding checks.
     */
    private int listPaneVisible = 1;
    private boolean summaryPaneVisible = false;
    /**
     * Set after the first successful automatic collapse and never cleared here, so
     * collapseSidePane acts at most once per activity instance.
     */
    private boolean sidePaneAutoCollapsed = false;

    private Listing selectedPoi = null;
    /**
     * Id of the selected listing, kept apart from selectedPoi so the selection can be restored by
     * id after showPois rebuilds the listings; -1 means none.
     */
    private long selectedPoiId = -1;
    /**
     * Latest list that arrived while the map was missing or a pass was running. Only the newest is
     * kept, and it is replayed when the pass ends or the map becomes ready.
     */
    private List pendingPois = null;
    /**
     * True while a showPois worker pass is in flight; the pass's last runnable clears it on the UI
     * thread.
     */
    private boolean loading = false;
    private MapLayer mapLayer = MapLayer.Street;
    /**
     * Radius sent as extra r by createIntent. onBtnSearchHere sets it to half the visible diagonal
     * in kilometres.
     */
    private float searchRadius = 2.0f;

    private boolean locationPermissionDenied = false;

    /**
     * Once the Play services client connects, location updates can be requested. Passing true
     * means a SecurityException during the request is not retried.
     */
    @Override
    public void onConnected(Bundle hint) {
        updateLocation(true);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once so later updateLocation calls find the client connected.
        locationClient.connect();
    }

    /**
     * Turns the layer enum into the numeric map type the SDK takes. It needs map to be set; it is
     * called from onMapReady and onToggleMapLayer.
     */
    public void applyMapLayer() {
        switch (mapLayer) {
            case Hybrid: map.setMapType(4); break;
            case Street: map.setMapType(1); break;
            default: return;
        }
    }

    /**
     * With fine location granted, this turns on the my-location layer and hides the built-in
     * my-location button, since jumpToCurrLocation gives the same camera move. If the client is
     * connected, it then checks the device location settings, and the answer arrives
     * asynchronously in requestLocationUpdates. Without the permission, it asks for it under
     * request code 1, which onRequestPermissionsResult handles. requireLocation is passed through
     * and decides whether a SecurityException is retried.
     */
    public void updateLocation(boolean requireLocation) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            GoogleMap map = this.map;
            // Without a map there is no layer to enable, so this call requests nothing.
            if (map == null)
                return;
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            // If the client is not connected yet, onConnected calls this again with
            // requireLocation true.
            if (locationClient.isConnected()) {
                // Asks for an update every 10 s, and no faster than every 5 s.
                LocationRequest locationRequest = LocationRequest.create()
                        .setInterval(10000)
                        .setFastestInterval(5000)
                        .setPriority(102);
                LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                        .addLocationRequest(locationRequest)
                        .build();
                LocationServices.SettingsApi.checkLocationSettings(locationClient, settingsRequest)
                        .setResultCallback(result -> requestLocationUpdates(locationRequest, requireLocation, result));
            }
        }
        else {
            PermissionHelper.request(this, 1, R.string.prompt_location_perm
                    , new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, false);
        }
    }

    /**
     * Acts on the settings check by status code. Success starts updates to this activity, a
     * resolvable state launches the system dialog, and the third code shows a failure toast and
     * collapses the side pane. Any other code does nothing.
     */
    private void requestLocationUpdates(LocationRequest locationRequest, boolean requireLocation, LocationSettingsResult result) {
        Status status = result.getStatus();
        result.getLocationSettingsStates();
        switch (status.getStatusCode()) {
            case 0:
                // All location requests are satisfied.
                try {
                    LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, MainActivity.this);
                } catch (SecurityException se) {
                    // With requireLocation false, a SecurityException retries once through
                    // updateLocation(true), which rechecks the permission and may prompt. The
                    // retry passes true, so it cannot loop.
                    if (!requireLocation)
                        updateLocation(true);
                } catch (IllegalStateException ise) {
                }
                break;
            case 6:
                // System will ask user to change location setting
                try {
                    // The user's answer comes back through onActivityResult with this request
                    // code.
                    status.startResolutionForResult(MainActivity.this, 10232);
                } catch (IntentSender.SendIntentException ise) {
                }
                break;
            case 8502:
                // Show error message.
                Toast.makeText(MainActivity.this, R.string.error_location_fail,
                        Toast.LENGTH_LONG).show();
                // Collapses the side pane here, as onLocationChanged does on a first fix.
                collapseSidePane();
                break;
        }
    }

    /**
     * Shows a list of listings as map pins. With no map, or with a pass already running, the list
     * is parked in pendingPois and the call returns. Otherwise a worker thread matches listings by
     * id against the previous pass and reuses, moves, creates or removes markers through UI-thread
     * runnables. It then swaps in the new maps and may move the camera. runOnUiThread from the
     * worker posts in order, so the final runnable runs after all marker work and either replays a
     * parked list or restores the selection.
     */
    public void showPois(List pois) {
        if (map == null || loading) {
            pendingPois = pois;
            return;
        }
        loading = true;
        pendingPois = null;
        // The old Listing objects are about to be replaced, so the selection object is dropped;
        // selectedPoiId survives and is reapplied at the end.
        selectedPoi = null;

        new Thread() {
            @Override
            public void run() {
                final HashMap newPoisById = new HashMap();
                // A copy, so the UI thread keeps reading poisById unchanged until the swap below.
                final HashMap oldPoisById = poisById != null ? new HashMap(poisById) : null;
                final HashMap newMarkerToPoi = new HashMap();
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                // Last pin location seen; used when exactly one pin has coordinates.
                LatLng fallbackLoc = null;
                int pinCount = 0;
                // Set when any id is new, when any previous pin is gone, or on the first pass.
                boolean repositionCamera = false;
                for (final Listing listing : (List<Listing>) pois) {
                    // A listing also present in the previous pass is taken out of oldPoisById, so
                    // whatever is left there after the loop belongs to pins that are gone; an id
                    // not found there means a new pin and forces a camera move.
                    Listing oldPoi = (Listing) newPoisById.put(listing.listingId, listing);
                    // A non-null result from put means the id repeated within this list. The
                    // earlier entry of this pass is then used as oldPoi, without looking in
                    // oldPoisById.
                    if (oldPoi == null && oldPoisById != null) {
                        oldPoi = (Listing) oldPoisById.remove(listing.listingId);
                        if (oldPoi == null)
                            repositionCamera = true;
                    }
                    Marker existingMarker = oldPoi != null ? oldPoi.target : null;
                    // Zero in either coordinate means no pin. posY is latitude and posX is
                    // longitude, so posX 100.5 with posY 13.7 gives LatLng(13.7, 100.5).
                    final LatLng location = listing.posX != 0 && listing.posY != 0
                            ? new LatLng(listing.posY, listing.posX)
                            : null;

                    // The marker is detached from the old listing here, on the worker thread. The
                    // UI-thread runnables below then bind it to the new listing.
                    if (existingMarker != null) {
                        //Avoid rebinding existing markers
                        oldPoi.target = null;
                    }

                    //Existing pin movement, binding/unbinding
                    if (location != null) {
                        if (existingMarker != null) {
                            //Move
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the captured marker directly, because oldPoi.target was
                                    // cleared above.
                                    existingMarker.setTitle(listing.getValueFor(getBaseContext(), "name"));
                                    existingMarker.setPosition(location);
                                    listing.bindTo(MainActivity.this, thumbnailCache, existingMarker, false);
                                    // Keyed by listing.target as read after bindTo returns, so the
                                    // key is whatever bindTo left there.
                                    newMarkerToPoi.put(listing.target, listing);
                                }
                            });
                        }
                        else {
                            //New
                            final MarkerOptions options = new MarkerOptions()
                                    .position(location)
                                    .title(listing.getValueFor(getBaseContext(),"name"));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Map calls belong on the UI thread, so creating the marker
                                    // waits for this runnable.
                                    final Marker marker = map.addMarker(options);
                                    listing.bindTo(MainActivity.this, thumbnailCache, marker, false);
                                    newMarkerToPoi.put(listing.target, listing);
                                }
                            });
                        }
                    }
                    else if (existingMarker != null) {
                        // A listing that lost its coordinates drops its old marker.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                existingMarker.remove();
                            }
                        });
                    }

                    // Only pins with coordinates count toward the bounds and the pin count.
                    if (location != null) {
                        boundsBuilder.include(location);
                        pinCount++;
                        fallbackLoc = location;
                    }
                }

                // Entries still left in oldPoisById have no counterpart in the new list. Their
                // markers are removed and the camera is refit.
                if (oldPoisById != null && oldPoisById.size() > 0) {
                    //Old pins
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (Object obj : oldPoisById.values()) {
                                Marker marker = ((Listing) obj).target;
                                if (marker != null)
                                    marker.remove();
                            }
                        }
                    });
                    repositionCamera = true;
                }
                else if (oldPoisById == null)
                    repositionCamera = true;

                //Swap in new state
                poisById = newPoisById;
                // poisById is volatile, so the UI thread sees the new map whole. newMarkerToPoi
                // keeps being filled by runnables that are still queued.
                markerToPoi = newMarkerToPoi;

                //Reposition camera
                if (repositionCamera) {
                    // Two or more pins fit the camera to their bounds, exactly one centres the
                    // camera on it, and none leaves the camera alone.
                    if (pinCount > 1) {
                        // Stored in pendingBounds so updateLayout can apply it later if the map
                        // has not been padded yet.
                        pendingBounds = boundsBuilder.build();

                        //Map view and bottom pane should have been layouted
                        if (cameraUpdatePending) {
                            final int MARGIN = 0;
                            final int LEFT_MARGIN = 0;
                            final int RIGHT_MARGIN = 0;
                            final int BOTTOM_MARGIN = 0;

                            // Same area as in updateLayout: the map view minus the action bar
                            // height on top, and minus the side pane width while the list pane is
                            // visible.
                            int padTop = getSupportActionBar().getHeight();
                            int padLeft = listPaneVisible != 0 ? sidePane.getWidth() : 0;
                            int padBottom = 0;

                            FragmentManager fm = getSupportFragmentManager();
                            if (fm == null)
                                return;

                            Fragment mapFragment = fm.findFragmentById(R.id.map);
                            if (mapFragment == null)
                                return;

                            View mapView = mapFragment.getView();
                            int mapWidth = mapView.getWidth() - padLeft - RIGHT_MARGIN - LEFT_MARGIN;
                            int mapHeight = (mapView.getHeight() - padBottom)
                                    - padTop - MARGIN - BOTTOM_MARGIN;

                            // Example: a 500 px map with a 450 px side pane leaves 50 px, which is
                            // below 100, so the width goes back to 500.
                            if (mapWidth < 100 && padLeft > 0) {
                                //Very narrow map area: include the side pane width
                                mapWidth += padLeft;
                            }

                            // Fits the bounds into mapWidth by mapHeight with 100 px padding
                            // inside.
                            final CameraUpdate cameraUpdate =
                                    CameraUpdateFactory.newLatLngBounds(pendingBounds, mapWidth, mapHeight, 100);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        map.animateCamera(cameraUpdate);
                                        // Cleared only after the move starts. If animateCamera
                                        // throws, the bounds stay for the next updateLayout.
                                        pendingBounds = null;
                                    } catch (IllegalStateException ise) {
                                        //Ignored
                                    }
                                }
                            });
                        }
                    }
                    else if (fallbackLoc != null) {
                        final CameraUpdate cameraUpdate =
                                CameraUpdateFactory.newLatLng(fallbackLoc);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                map.animateCamera(cameraUpdate);
                            }
                        });
                    }
                }

                // Posted last, so it runs after every marker runnable of this pass.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        // A parked list takes priority over restoring the selection; that new pass
                        // restores the selection in turn when it ends.
                        if (pendingPois != null)
                            showPois(pendingPois);
                        else if (selectedPoiId != -1)
                            selectPoi(selectedPoiId);
                    }
                });
            }
        }.start();
    }

    /**
     * Hook for adding more search extras; this class adds none.
     */
    void addExtras(Intent intent, Bundle hint) {}

    @Override
    public Intent createIntent() {
        if (searchCenter == null)
            return new Intent();

        Intent intent = new Intent();
        intent.putExtra("r", searchRadius);
        intent.putExtra("x", searchCenter.getLongitude());
        intent.putExtra("y", searchCenter.getLatitude());
        addExtras(intent, null);
        return intent;
    }

    @Override
    public void onItemClick(ListingAdapter adapter, Listing item) {
        // A null item clears the selection through id -1. Marker clicks call this with a null
        // adapter.
        selectPoi(item == null ? -1 : item.listingId);
    }

    /**
     * Selects a listing by id, or clears the selection when the id is negative or not in poisById.
     * The previous selection is rebound without highlight, and the new one is bound highlighted.
     * When its marker is visible, the camera is centred on it. The summary pane is then shown for
     * it or hidden.
     */
    public void selectPoi(long id) {
        // Before the first showPois pass there is nothing to look up, and selectedPoiId is left
        // for that pass to restore.
        if (poisById == null)
            return;
        Listing newPoi = id >= 0 ? (Listing) poisById.get(id) : null;
        if (selectedPoi != null && selectedPoi != newPoi) {
            if (selectedPoi.target != null)
                selectedPoi.bindTo(this, thumbnailCache, selectedPoi.target, false);
            selectedPoi = null;
            selectedPoiId = -1;
        }
        if (newPoi != null) {
            selectedPoi = newPoi;
            selectedPoiId = id;
            // A listing without coordinates has no marker to highlight, but its summary pane still
            // opens.
            if (selectedPoi.target != null && selectedPoi.target.isVisible()) {
                selectedPoi.bindTo(this, thumbnailCache, selectedPoi.target, true);
                CameraUpdate cameraUpdate =
                        CameraUpdateFactory.newLatLng(selectedPoi.target.getPosition());
                map.animateCamera(cameraUpdate);
            }
            showSummaryPane(id);
        } else
            showSummaryPane(-1);
    }

    @Override
    public void onAttached(ListingAdapter adapter) {
        // An adapter attaching to the side pane opens the pane.
        setSidePaneExpanded(true);
    }

    @Override
    public void onDataLoaded(ListingAdapter adapter) {
        // Ignores loads from any adapter other than the current source.
        if (sourceRef != null && sourceRef.get() == adapter)
            showPois(adapter.getItems());
    }

    @Override
    public void onRefresh(ListingAdapter adapter) {
        // A different adapter becomes the source and its items are shown at once; a refresh from
        // the current source does nothing here.
        if (sourceRef == null || sourceRef.get() != adapter) {
            sourceRef = new WeakReference(adapter);
            showPois(adapter.getItems());
        }
    }

    /**
     * Once the map is ready, this applies the saved layer and pads the map through updateLayout,
     * which also sets cameraUpdatePending. It then replays any list that arrived before the map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        applyMapLayer();

        updateLayout();

        googleMap.setOnMarkerClickListener(this);

        if (pendingPois != null)
            showPois(pendingPois);

        // Tapping the empty map closes the summary pane.
        googleMap.setOnMapClickListener(
                latLng -> MainActivity.this.onMapClick(latLng));

    }

    private void onMapClick(LatLng loc) {
        if (summaryPaneVisible)
            showSummaryPane(-1);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // markerToPoi is null before the first showPois pass, and markers with no listing are
        // ignored.
        if (markerToPoi != null) {
            Listing p = (Listing) markerToPoi.get(marker);
            if (p != null)
                onItemClick(null, p);
        }
        return false;   //False switches to default marker click behavior
    }

    /**
     * Switches the search-here button between a disabled searching label and the enabled search
     * label.
     */
    public void setSearchButtonState(boolean searching) {
        if (searching) {
            searchHereButton.setText(R.string.btn_searching);
            searchHereButton.setEnabled(false);
        } else {
            searchHereButton.setText(R.string.btn_searchhere);
            searchHereButton.setEnabled(true);
        }
    }

    /**
     * Example: 1 with expand false gives 0, and 0 with expand true gives 1; higher bits are kept.
     */
    public void setListPaneVisible(boolean expand) {
        listPaneVisible = (listPaneVisible & ~1) | (expand?1:0);
        updateLayout();
    }

    /**
     * Shows the summary pane for the selected listing when id is not -1, otherwise hides it,
     * sliding it vertically over 300 ms. The visibility flag is stored first, so it is set even
     * when there is no summary fragment.
     */
    public void showSummaryPane(long id) {
        summaryPaneVisible = id != -1;
        if (summaryPane == null)
            return;

        if (summaryPaneVisible) {
            // Displays selectedPoi, so callers must set selectedPoi before passing a real id.
            showPoiSummary(selectedPoi, true);
            Analytics.logViewItem(this, Analytics.ItemCategory.POI,
                    Long.toString(id), selectedPoi.getAttribute("name"));
        }

        // When the pane is already in the wanted state, no animation is run.
        if (summaryPaneVisible && summaryPane.isVisible())
            return;
        else if (!summaryPaneVisible && summaryPane.isHidden())
            return;

        TranslateAnimation slide;
        Animation.AnimationListener listener;

        if (summaryPaneVisible) {
            // Slides in from one pane height below its place (Y factor 1.0) to its place (0.0).
            slide = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
            );
            listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The fragment is shown as the slide starts, so the pane is visible while it
                    // moves in.
                    getSupportFragmentManager().beginTransaction().show(summaryPane).commit();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    //Pin the map to ensure it applies after animation
                    updateLayout();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };
        } else {
            // Slides from its place down by its own height.
            slide = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f
            );
            listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The pane is hidden only after the slide ends, so it stays visible while it
                    // moves out.
                    getSupportFragmentManager().beginTransaction().hide(summaryPane).commit();

                    //Pin the map to ensure it applies after animation
                    updateLayout();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };
        }

        slide.setAnimationListener(listener);
        slide.setDuration(300);

        summaryPane.getView().startAnimation(slide);
    }

    /**
     * Lays the screen out around the panes. It fixes the side pane width, pads the search-here row
     * and the map, and shows or hides the summary pane. It also applies any pending bounds camera
     * move. It runs when the map is ready, after summary pane slides, on side pane layout changes
     * and from setListPaneVisible.
     */
    private void updateLayout() {
        final int MARGIN = 0;
        final int LEFT_MARGIN = 0;
        final int RIGHT_MARGIN = 0;
        final int BOTTOM_MARGIN = 0;

        //Side pane: Get available width
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Takes the shorter screen side, so the result does not depend on orientation; for
        // example, 1080 x 2340 gives 1080 before the cap.
        int width = metrics.heightPixels > metrics.widthPixels
                ? metrics.widthPixels : metrics.heightPixels;

        //Apply side pane maximum width
        int maxWidth = (int) getResources().getDimension(R.dimen.listview_max_width);
        if (width > maxWidth)
            width = maxWidth;

        //Side pane: Set fixed width
        ViewGroup.LayoutParams slp = sidePane.getLayoutParams();
        slp.width = width;
        sidePane.setLayoutParams(slp);

        //Search here: pad container by side pane width when list pane is visible
        int padLeft = listPaneVisible != 0 ? sidePane.getWidth() : 0;
        // The side pane width is reserved on the right edge, here and in the map padding below.
        searchHereContainer.setPadding(0, 0, padLeft, 0);

        //Detail pane: Set visibility
        if (summaryPaneVisible) {
            // commitAllowingStateLoss lets this run after the activity state has been saved, where
            // commit would throw.
            getSupportFragmentManager().beginTransaction().show(summaryPane).commitAllowingStateLoss();
            //Bring summary pane to front
            summaryPane.getView().bringToFront();
        } else
            getSupportFragmentManager().beginTransaction().hide(summaryPane).commitAllowingStateLoss();

        // Pane sizes are set before this check, so they apply even while the map is still loading.
        if (map == null)
            return;

        //Map: Set padding
        int padTop = getSupportActionBar().getHeight();
        // Bottom padding is the summary pane's current height, which is why onAnimationEnd calls
        // this again after a slide.
        int padBottom = summaryPaneVisible ? summaryPane.getView().getHeight() : 0;

        map.setPadding(LEFT_MARGIN, padTop, padLeft, padBottom);

        // From here on, showPois may fit bounds itself instead of only storing them.
        cameraUpdatePending = true;

        //Pin bounds camera update
        if (pendingBounds != null) {
            FragmentManager fm = getSupportFragmentManager();

            SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
            View mapView = mapFragment.getView();
            int mapWidth = mapView.getWidth() - padLeft - RIGHT_MARGIN - LEFT_MARGIN;
            int mapHeight = (mapView.getHeight() - padBottom)
                    - padTop - MARGIN - BOTTOM_MARGIN;

            if (mapWidth < 100 && padLeft > 0) {
                //Very narrow map area: include the side pane width
                mapWidth += padLeft;
            }

            // Same area rule as in showPois, but with 10 px padding inside the bounds.
            final CameraUpdate cameraUpdate =
                    CameraUpdateFactory.newLatLngBounds(pendingBounds, mapWidth, mapHeight, 10);
            // Cleared before animating, so each stored bounds is applied once.
            pendingBounds = null;

            map.animateCamera(cameraUpdate);
        }
    }

    /**
     * Hands the listing to the summary fragment to display.
     */
    public void showPoiSummary(final Listing poi, boolean show) {
        summaryPane.setListing(poi);
    }

    /**
     * Records each fix. The first fix also becomes the search centre and collapses the side pane;
     * later fixes leave an existing search centre alone.
     */
    @Override
    public void onLocationChanged(Location loc) {
        currentLocation = loc;
        if (searchCenter == null) {
            searchCenter = loc;
            collapseSidePane();
        }
    }

    public void collapseSidePane() {
        // setSidePaneExpanded returns false when the side pane fragment is missing. The flag then
        // stays false, and a later call can try again.
        if (!sidePaneAutoCollapsed && setSidePaneExpanded(false)) {
            sidePaneAutoCollapsed = true;
        }
    }

    private void expandSidePane() {
        setSidePaneExpanded(true);
    }

    /**
     * Click handler that takes the tapped view. It centres the camera on the last fix; with no fix
     * yet, it requests updates with requireLocation false, so a SecurityException gets one retry.
     */
    public void jumpToCurrLocation(View w) {
        if (currentLocation !=null ) {
            CameraUpdate cameraUpdate =
                    CameraUpdateFactory.newLatLng(new LatLng(currentLocation.getLatitude(),
                            currentLocation.getLongitude()));
            map.animateCamera(cameraUpdate);
        }
        else
            updateLocation(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 100 with RESULT_OK reopens the side pane; other codes only reach the
            // superclass.
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    expandSidePane();
                }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open summary pane, and only then leaves the activity.
        if (summaryPaneVisible)
            showSummaryPane(-1);
        else
            super.onBackPressed();
    }

    /**
     * Turns the visible map area into a search. Its centre becomes searchCenter, and half its
     * south-west to north-east distance in kilometres becomes searchRadius; for example, a 6000 m
     * diagonal gives 6000 / 2000 = 3.0. The district filter is then cleared and the side pane
     * opened.
     */
    public void onBtnSearchHere(View v) {
        if (map == null)
            return;

        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

        Location center = new Location("center");
        center.setLatitude(bounds.getCenter().latitude);
        center.setLongitude(bounds.getCenter().longitude);
        searchCenter = center;

        Location sw = new Location("sw");
        sw.setLatitude(bounds.southwest.latitude);
        sw.setLongitude(bounds.southwest.longitude);
        Location ne = new Location("ne");
        ne.setLatitude(bounds.northeast.latitude);
        ne.setLongitude(bounds.northeast.longitude);
        searchRadius = sw.distanceTo(ne)/2000;

        //center and radius prepare for search
        //Clear district filter
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.sidepane);
        if (fragment != null && fragment instanceof SidePaneFragment) {
            FindAdapter adapter = ((SidePaneFragment)fragment).findAdapter;
            // An empty district removes the filter, and buildSections then rebuilds the sections
            // without it.
            adapter.district = "";
            adapter.buildSections();
        }

        //Show list pane
        setSidePaneExpanded(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No padding has been applied yet, so showPois must store its bounds until updateLayout
        // runs.
        cameraUpdatePending = false;
        setContentView(R.layout.activity_main);

        TNMapFirebaseMessagingService.updateTopicSubscriptions(this);
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Broadcasts without a msg bundle are ignored.
                Bundle extras = intent.getBundleExtra("msg");
                if (extras == null)
                    return;
                new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this)
                        .setTitle(extras.getString("msgTitle"))
                        .setMessage(extras.getString("msgBody"))
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        };
        IntentFilter messageFilter = new IntentFilter("TNMAP_MESSAGE");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(messageReceiver, messageFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(messageReceiver, messageFilter);

        // Loader for marker thumbnails that prefers cached copies by default.
        thumbnailCache = new DownloadBitmapLoader(getBaseContext(), "listingThumb", DownloadManager.FLAG_EXTERNAL);
        thumbnailCache.setDefaultFlags(DownloadManager.FLAG_USE_CACHED);
        thumbnailCache.setDecodeFlags(7);
        thumbnailCache.setPlaceholderCallback(BitmapLoader.drawableCallback(null));

        sidePane = findViewById(R.id.sidepane);
        searchHereButton = findViewById(R.id.btn_searchhere);
        searchHereContainer = findViewById(R.id.container_searchhere);
        summaryPane = (SummaryPaneFragment)getSupportFragmentManager().findFragmentById(R.id.summarypane);

        //Restore state
        if (savedInstanceState != null) {
            // Keys match onSaveInstanceState; the defaults give a visible list pane and a hidden
            // summary pane.
            mapLayer = (MapLayer) savedInstanceState.get("currMapLayer");
            listPaneVisible = savedInstanceState.getInt("isListPaneVisible", 1);
            summaryPaneVisible = savedInstanceState.getBoolean("isSummaryPaneVisible", false);
        }

        SidePaneFragment sidePaneFragment = (SidePaneFragment) getSupportFragmentManager().findFragmentById(R.id.sidepane);
        sidePaneFragment.setListener(this);

        //Display map
        SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs once the map is available.
        mapFragment.getMapAsync(this);

        //Init google play API
        locationClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this).addApi(LocationServices.API).build();

        // Relays side pane layout changes to updateLayout, so the padding follows the pane's real
        // width.
        sidePane.addOnLayoutChangeListener(
                (View v, int left, int top, int right, int bottom,
                 int oldLeft, int oldTop, int oldRight, int oldBottom) ->
                        MainActivity.this.onSidePaneLayoutChange(v, left, top, right, bottom,
                                oldLeft, oldTop, oldRight, oldBottom));
    }

    private void onSidePaneLayoutChange(View v, int left, int top, int right, int bottom,
                                  int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // All-zero bounds mean the pane has not been laid out yet, so no layout pass is made for
        // them.
        if (left != 0 || top != 0 || right != 0 || bottom != 0)
            updateLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings opens the preference screen; other items go to the superclass.
        if (id == R.id.action_setting) {
            startActivity(new Intent(this, PrefActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Request code 1 matches the permission request made in updateLocation.
            case 1:
                if (PermissionHelper.isGranted(
                        permissions, grantResults, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    updateLocation(true);
                }
                else {
                    // A denial collapses the side pane, as a first fix would.
                    locationPermissionDenied = true;
                    collapseSidePane();
                }
        }
    }

    /**
     * Result sink for removeLocationUpdates; the status is not needed.
     */
    private static void ignoreStatus(Status status) {}

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops updates while paused, and onResume asks again; this is skipped when the client is
        // not connected.
        if (locationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this)
                    .setResultCallback(result -> ignoreStatus(result));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Passing false lets a SecurityException trigger one retry.
        updateLocation(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The enum is stored as a Serializable and read back in onCreate.
        outState.putSerializable("currMapLayer", mapLayer);
        outState.putInt("isListPaneVisible", listPaneVisible);
        outState.putBoolean("isSummaryPaneVisible", summaryPaneVisible);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting leads to onConnected and then to location updates; onStop disconnects.
        locationClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (locationClient.isConnected())
            locationClient.disconnect();
    }

    public void onToggleMapLayer(View view) {
        // Flips between the two layers and applies the new one to the map at once.
        switch (mapLayer) {
            case Hybrid: mapLayer = MapLayer.Street; break;
            case Street: mapLayer = MapLayer.Hybrid; break;
            default: break;
        }
        applyMapLayer();
    }

    /**
     * Closes the summary pane first, then expands or collapses the side pane fragment. It returns
     * true only when a SidePaneFragment is found, and collapseSidePane uses that to decide whether
     * its one automatic collapse happened.
     */
    public boolean setSidePaneExpanded(boolean visible) {
        if (summaryPaneVisible)
            showSummaryPane(-1);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.sidepane);
        if (fragment != null && fragment instanceof SidePaneFragment) {
            ((SidePaneFragment)fragment).setExpanded(visible);
            return true;
        }
        return false;
    }
}
