package com.welrovel.tnmap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.messaging.RemoteMessage;
import com.welrovel.helper.ui.Spinner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.data.ItemCache;
import app.data.Listing;
import app.data.LookupRepository;
import app.find.FindAdapter;
import server.TNMapServer;

/** The main screen against the server stand-in: jobs 1, 3-8 and 13's alert, then their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1200dp")
public class MainActivityTest {
    MainActivity activity;
    SidePaneFragment side;
    SummaryPaneFragment summary;

    @BeforeClass
    public static void server() throws Exception {
        TNMapServer.shared();
    }

    @Before
    public void start() throws Exception {
        Field repo = LookupRepository.class.getDeclaredField("instance");
        repo.setAccessible(true);
        repo.set(null, null);
        ItemCache.items = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        side = (SidePaneFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sidepane);
        summary = (SummaryPaneFragment) activity.getSupportFragmentManager().findFragmentById(R.id.summarypane);
        // the lookup sync fills the org row: "any" and three orgs
        await(() -> ((Spinner) side.listView.getChildAt(1).findViewById(R.id.content)).getCount() == 4);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    List<Listing> search() throws Exception {
        activity.findViewById(R.id.action_search).performClick();
        await(() -> !side.findAdapter.getItems().isEmpty() && ((Listing) side.findAdapter.getItems().get(0)).target != null);
        return side.findAdapter.getItems();
    }

    View row(Listing listing) {
        RecyclerView list = side.listView;
        int position = side.findAdapter.indexOfId(listing.listingId);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    void tap(View view, float x, float y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    String lastFindUrl() {
        String url = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HTTPConnection"))
            if (item.msg.contains("listing/find.aspx"))
                url = item.msg.substring(item.msg.indexOf("find.aspx?") + 10, item.msg.length() - 1);
        return url;
    }

    @Test
    public void startShowsSearchFormWithSyncedFiltersAndSubscribesTopics() {
        assertTrue(summary.isHidden());
        assertEquals(View.VISIBLE, side.listContainer.getVisibility());
        assertSame(side.findAdapter, side.listView.getAdapter());
        List<String> topics = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging"))
            topics.add(item.msg.split("[ ,]")[1]);
        assertTrue(topics.containsAll(Arrays.asList("general", "all")));
    }

    @Test
    public void searchShowsRowsAndPinsAndARowOpensTheLoadedListing() throws Exception {
        List<Listing> found = search();
        assertEquals(4, found.size());
        for (Listing listing : found)
            assertTrue(listing.target.isVisible());
        Listing first = found.get(0);
        row(first).performClick();
        await(() -> summary.listing == first && first.loaded);
        assertFalse(summary.isHidden());
        assertEquals(first.getAttribute("name"), summary.title.getText().toString());
        assertFalse(summary.content.getText().toString().isEmpty());

        summary.phoneButton.performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        summary.modifyButton.performClick();
        assertEquals(SubmitListingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bookmarkIsSavedAndListedUnderSaved() throws Exception {
        Listing first = search().get(0);
        row(first).performClick();
        await(() -> summary.bookmarkButton.getVisibility() == View.VISIBLE);
        summary.bookmarkButton.performClick();
        await(() -> summary.unbookmarkButton.getVisibility() == View.VISIBLE);
        await(() -> row(first).findViewById(R.id.btn_unbookmark).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.tab_bookmarks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(side.bookmarkAdapter, side.listView.getAdapter());
        assertEquals(first.listingId, ((Listing) side.bookmarkAdapter.getItems().get(0)).listingId);
        assertEquals(View.VISIBLE, side.listView.getVisibility());
    }

    @Test
    public void pinClicksSelectAndSearchHereTakesTheVisibleRegion() throws Exception {
        Listing first = search().get(0);
        View mapView = activity.findViewById(R.id.map);
        activity.onMarkerClick(first.target);
        await(() -> summary.listing == first);
        assertFalse(summary.isHidden());
        tap(mapView, 5, 5);
        assertTrue(summary.isHidden());

        LatLngBounds region = map().getProjection().getVisibleRegion().latLngBounds;
        activity.findViewById(R.id.btn_searchhere).performClick();
        Intent centre = activity.createIntent();
        assertEquals(region.getCenter().latitude, centre.getDoubleExtra("y", 0), 1e-6);
        float[] diagonal = new float[1];
        Location.distanceBetween(region.southwest.latitude, region.southwest.longitude,
                region.northeast.latitude, region.northeast.longitude, diagonal);
        assertEquals(diagonal[0] / 2000, centre.getFloatExtra("r", 0), 1e-3);
    }

    @Test
    public void firstFixBecomesTheSearchCentreAndCollapsesThePane() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.99);
        fix.setLongitude(120.2);
        LocationManager manager = (LocationManager) activity.getSystemService(LocationManager.class);
        shadowOf(manager).simulateLocation(fix);
        await(() -> activity.createIntent().hasExtra("x"));
        assertEquals(120.2, activity.createIntent().getDoubleExtra("x", 0), 1e-6);
        assertEquals(View.GONE, side.listContainer.getVisibility());
    }

    @Test
    public void pushMessageShowsAnAlert() {
        Bundle push = new Bundle();
        push.putString("notification.title", "Typhoon");
        push.putString("notification.body", "Offices closed");
        Robolectric.setupService(TNMapFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Offices closed", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }
}
