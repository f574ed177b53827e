/*
 * Runs MainActivity under Robolectric against a local TNMapServer started once for the class, and
 * each test gets a fresh activity. Before every test, start clears the LookupRepository singleton
 * and ItemCache so no data carries over from the previous test. It then grants fine location,
 * starts the helper provider by hand and waits until the lookup sync has filled the org filter.
 * Replies arrive on background threads, so the helpers poll by idling the main looper between
 * short sleeps. Request URLs, analytics events and messaging topics are read back from ShadowLog
 * rather than from the app.
 */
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;
import com.welrovel.helper.CSHelperLibInitProvider;
import com.welrovel.helper.ui.Spinner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.data.ItemCache;
import app.data.Listing;
import app.data.LookupRepository;
import app.find.FindAdapter;
import server.TNMapServer;

/** The main screen against the server stand-in: start, search, results, bookmarks, pins, location, details and the push alert, then their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1200dp")
public class MainActivityTest {
    /**
     * Built in start and destroyed in stop. Two tests recreate it, and the hybrid test re-reads
     * activity afterwards.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Both panes are found by their container ids after setup, and the tests then read their views
     * and adapters directly.
     */
    SidePaneFragment side;
    SummaryPaneFragment summary;

    @BeforeClass
    public static void server() throws Exception {
        // Called before any test so the server is up before the first activity starts its lookup
        // sync.
        TNMapServer.shared();
    }

    @Before
    public void start() throws Exception {
        // The private static instance is reset by reflection so each test builds its repository
        // anew instead of reusing the last test's data.
        Field repo = LookupRepository.class.getDeclaredField("instance");
        repo.setAccessible(true);
        repo.set(null, null);
        // Cleared for the same reason, so a list cached by an earlier test cannot be shown.
        ItemCache.items = null;
        // Granted before setup so the activity starts with location allowed. The refusal test
        // instead feeds in a denial by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric starts no provider of the manifest: as the launcher does
        Robolectric.setupContentProvider(CSHelperLibInitProvider.class, "com.welrovel.tnmap.cshelperlibinitprovider");
        // setup runs create, start and resume and attaches the window, so the fragments exist when
        // they are looked up next.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        side = (SidePaneFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sidepane);
        summary = (SummaryPaneFragment) activity.getSupportFragmentManager().findFragmentById(R.id.summarypane);
        // the lookup sync fills the org row: "any" and three orgs
        await(() -> ((Spinner) side.listView.getChildAt(1).findViewById(R.id.content)).getCount() == 4);
    }

    @After
    public void stop() throws Exception {
        for (int i = 0; i < 30; i++) { // requests and pin passes still under way finish first
            // Thirty rounds of 10 ms give about 0.3 s before the activity is paused, stopped and
            // destroyed.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        controller.pause().stop().destroy();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s in all, and idles the main looper each
     * round so callbacks posted by background replies can run. If the condition never holds, the
     * final assert fails the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // This last idle runs anything posted during the final sleep before the condition is
        // checked once more.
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
        // The adapter position is found from the listing id. Scrolling and then idling lets the
        // RecyclerView lay that row out, so its view holder is found rather than null.
        int position = side.findAdapter.indexOfId(listing.listingId);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    GoogleMap map() {
        // getMapAsync delivers the map through a callback, so a one-element array captures it and
        // the idle lets the callback run before the return.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    void tap(View view, float x, float y) {
        // A down and an up at the same point make a click with no movement, and the idle lets
        // click handlers run.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the query of each find request from the HTTPConnection log. Each result is the text
     * after hl=en, minus the message's last character, so an empty string means nothing followed
     * hl=en.
     */
    List<String> findUrls() {
        List<String> urls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HTTPConnection"))
            if (item.msg.startsWith("Setting up connection") && item.msg.contains("listing/find.aspx"))
                urls.add(item.msg.substring(item.msg.indexOf("hl=en") + 5, item.msg.length() - 1));
        return urls;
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
    @Config(qualifiers = "w411dp-h891dp-port")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured with real fonts
    public void searchShowsRowsAndPinsAndARowOpensTheLoadedListing() throws Exception {
        List<Listing> found = search();
        assertEquals(4, found.size());
        for (Listing listing : found)
            assertTrue(listing.target.isVisible());
        // Each pin is visible from the start, but it reaches full opacity only once its icon is in
        // place.
        await(() -> found.stream().allMatch(listing -> listing.target.getAlpha() == 1)); // shown with its icon
        Listing first = found.get(0);
        ImageView thumb = row(first).findViewById(R.id.thumb);
        await(() -> thumb.getDrawable() != null);
        // Clearing thumb and binding the same holder again checks that a reused row drops its old
        // image.
        first.setAttribute("thumb", ""); // the holder bound again to a listing without a thumbnail
        side.findAdapter.onBindViewHolder(side.listView.getChildViewHolder((View) thumb.getParent()), side.findAdapter.indexOfId(first.listingId));
        assertNull(thumb.getDrawable());
        row(first).performClick();
        // Waits until both the summary shows the clicked listing and the listing's details have
        // loaded.
        await(() -> summary.listing == first && first.loaded);
        assertFalse(summary.isHidden());
        assertEquals(first.getAttribute("name"), summary.title.getText().toString());
        assertFalse(summary.content.getText().toString().isEmpty());

        View[] buttons = {summary.webButton, summary.dirButton, summary.phoneButton, summary.shareButton};
        // The AR and modify buttons are checked too, and each label must fit on a single line at
        // this phone width.
        for (View button : new View[] {summary.webButton, summary.dirButton, summary.phoneButton,
                summary.arButton, summary.shareButton, summary.modifyButton}) // whole words on a phone
            assertEquals(((Button) button).getText().toString(), 1, ((Button) button).getLayout().getLineCount());
        // The order follows buttons: web and directions open view intents, phone dials and share
        // goes through a chooser.
        String[] actions = {Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_CHOOSER};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // against its own intent.
            assertEquals(actions[i], shadowOf(activity).getNextStartedActivity().getAction());
        }
        summary.arButton.performClick();
        assertEquals(ARActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        summary.modifyButton.performClick();
        assertEquals(SubmitListingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bookmarkIsSavedAndListedUnderSaved() throws Exception {
        Listing first = search().get(0);
        row(first).performClick();
        // The summary swaps its bookmark button for unbookmark once the save is done, and the list
        // row then shows its unbookmark button too.
        await(() -> summary.bookmarkButton.getVisibility() == View.VISIBLE);
        summary.bookmarkButton.performClick();
        await(() -> summary.unbookmarkButton.getVisibility() == View.VISIBLE);
        await(() -> row(first).findViewById(R.id.btn_unbookmark).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.tab_bookmarks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The bookmarks tab switches the list's adapter. The saved entry keeps the listing's id
        // and position.
        assertSame(side.bookmarkAdapter, side.listView.getAdapter());
        Listing saved = (Listing) side.bookmarkAdapter.getItems().get(0);
        assertEquals(first.listingId, saved.listingId);
        assertEquals(first.posX, saved.posX, 0);
        assertEquals(View.VISIBLE, side.listView.getVisibility());
    }

    @Test
    public void pinClicksSelectAndSearchHereTakesTheVisibleRegion() throws Exception {
        List<Listing> found = search();
        LatLngBounds fitted = map().getProjection().getVisibleRegion().latLngBounds;
        // The fitted region is less than one degree of longitude wide and must contain every pin.
        assertTrue(fitted.northeast.longitude - fitted.southwest.longitude < 1);
        for (Listing pin : found) { // the camera fits the pins
            LatLng at = pin.target.getPosition();
            assertTrue(at.latitude > fitted.southwest.latitude && at.latitude < fitted.northeast.latitude);
            assertTrue(at.longitude > fitted.southwest.longitude && at.longitude < fitted.northeast.longitude);
        }
        Listing first = found.get(0);
        View mapView = activity.findViewById(R.id.map);
        activity.onMarkerClick(first.target);
        await(() -> summary.listing == first);
        assertFalse(summary.isHidden());
        // A tap at (5,5) on the map hides the summary opened by the marker click.
        tap(mapView, 5, 5);
        assertTrue(summary.isHidden());

        LatLngBounds region = map().getProjection().getVisibleRegion().latLngBounds;
        activity.findViewById(R.id.btn_searchhere).performClick();
        // createIntent carries the search centre as y and x and a radius r. The radius is half the
        // visible diagonal in kilometres, so a 4000 m diagonal gives r = 4000 / 2000 = 2.0.
        Intent centre = activity.createIntent();
        assertEquals(region.getCenter().latitude, centre.getDoubleExtra("y", 0), 1e-6);
        float[] diagonal = new float[1];
        Location.distanceBetween(region.southwest.latitude, region.southwest.longitude,
                region.northeast.latitude, region.northeast.longitude, diagonal);
        assertEquals(diagonal[0] / 2000, centre.getFloatExtra("r", 0), 1e-3);
    }

    @Test
    public void refusalOrFirstFixCollapsesThePaneOnceAndTheFixBecomesTheSearchCentre() throws Exception {
        // Request code 1 with result -1 is a denial, and it collapses the list. The expand button
        // then reopens the list before the GPS fix arrives.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {-1});
        assertEquals(View.GONE, side.listContainer.getVisibility());
        side.expandButton.performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.99);
        fix.setLongitude(120.2);
        LocationManager manager = (LocationManager) activity.getSystemService(LocationManager.class);
        shadowOf(manager).simulateLocation(fix);
        // Waits until the simulated fix has become the x of the search centre.
        await(() -> activity.createIntent().hasExtra("x"));
        assertEquals(120.2, activity.createIntent().getDoubleExtra("x", 0), 1e-6);
        // The pane was already collapsed once by the refusal, so the later fix leaves it open.
        assertEquals(View.VISIBLE, side.listContainer.getVisibility());
    }

    @Test
    public void pushMessageShowsAnAlert() {
        controller.recreate(); // the first screen's receiver goes with it
        Bundle push = new Bundle();
        push.putString("notification.title", "Typhoon");
        push.putString("notification.body", "Offices closed");
        // The message is built from notification.title and notification.body keys and handed to
        // the service directly. The idle then lets the alert appear.
        Robolectric.setupService(TNMapFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // Exactly one dialog is shown, even though the activity was recreated first.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Offices closed", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aKeywordDoneDropsTheFilterRowsTheKeywordReplaces() {
        int rows = side.findAdapter.getItemCount();
        EditText keyword = side.listView.getChildAt(0).findViewById(R.id.search);
        keyword.setText("tea");
        // Done on the keyboard runs the keyword search, which removes the org row from the form.
        keyword.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rows - 1, side.findAdapter.getItemCount()); // no org row
    }

    /**
     * Sets the five filters straight on the adapter, then calls getLayoutType on the loading view
     * to start a find request. It returns the first find URL logged after that call.
     */
    String query(String org, String unit, String kind, String district, String keyword) throws Exception {
        FindAdapter find = side.findAdapter;
        find.org = org;
        find.unit = unit;
        find.kind = kind;
        find.district = district;
        find.keyword = keyword;
        // Counting the earlier URLs first lets the new request be told apart from them.
        int before = findUrls().size();
        find.getLayoutType(side.loadingView);
        await(() -> findUrls().size() > before);
        return findUrls().get(before);
    }

    @Test
    public void findQueryFollowsTheFilters() throws Exception {
        // With no filters the query holds the location centre and r=2.0. The next cases show the
        // filter rules: kind is sent only with a unit, a unit only with an org, and district all
        // is dropped. A keyword replaces the filters, so coff becomes kind=coffee and an unmatched
        // keyword becomes kind=%3F.
        assertEquals("&x=120.227&y=22.9997&r=2.0", query("", "", "", "", ""));
        assertEquals("", query("", "eat", "noodle", "all", ""));
        assertEquals("&district=west&org=food", query("food", "", "noodle", "west", ""));
        assertEquals("&district=west&org=food&unit=eat&kind=noodle", query("food", "eat", "noodle", "west", ""));
        assertEquals("&kind=coffee", query("food", "eat", "noodle", "all", "coff"));
        assertEquals("&kind=%3F", query("", "", "", "all", "nothing like it"));
        // The first analytics event logged is the keyword search.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("tnmap_search {keyword="));
    }

    /**
     * Builds a minimal listing with only an id, a position and a name, enough for a pin.
     */
    static Listing listing(long id, float x, float y) {
        Listing listing = new Listing();
        listing.listingId = id;
        listing.posX = x;
        listing.posY = y;
        listing.setAttribute("name", "pin " + id);
        return listing;
    }

    @Test
    public void showPoisMovesAddsAndRemovesPins() throws Exception {
        Listing a = listing(1, 120.2f, 23.0f), b = listing(2, 120.21f, 23.01f);
        // Pins are matched by listing id across calls, so later lists with the same ids reuse the
        // markers made here.
        activity.showPois(Arrays.asList(a, b));
        await(() -> a.target != null && b.target != null);
        Marker aPin = a.target, bPin = b.target;

        Listing movedA = listing(1, 120.3f, 23.1f), c = listing(3, 120.22f, 23.02f);
        activity.showPois(Arrays.asList(movedA, c));
        await(() -> c.target != null && !bPin.isVisible());
        // Listing 1 keeps its marker, which moves to the new position. Listing 2 is gone, so its
        // pin is hidden, and listing 3 gets a new pin.
        assertSame(aPin, movedA.target);
        assertEquals(23.1, aPin.getPosition().latitude, 1e-5);
        assertTrue(aPin.isVisible() && c.target.isVisible());

        Listing keptC = listing(3, 120.22f, 23.02f);
        // Listing 1 given at (0, 0) leaves its earlier pin hidden, while listing 3 keeps a visible
        // pin.
        activity.showPois(Arrays.asList(listing(1, 0, 0), keptC));
        await(() -> !aPin.isVisible());
        assertTrue(keptC.target.isVisible());
    }

    @Test
    public void selectPoiMarksOneListingAndShowsOrHidesTheSummary() throws Exception {
        List<Listing> found = search();
        Listing first = found.get(0), second = found.get(1);
        // Only the selected listing is marked cached, and it goes into the summary. The unknown id
        // 999 below clears the mark and, after an idle, hides the summary.
        activity.selectPoi(first.listingId);
        assertTrue(first.cached);
        activity.selectPoi(second.listingId);
        assertFalse(first.cached);
        assertTrue(second.cached);
        assertSame(second, summary.listing);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(summary.isHidden());
        activity.selectPoi(999);
        assertFalse(second.cached);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(summary.isHidden());
    }

    @Test
    public void dialKeepsTheDigitsOfTheFirstNumberAndAddsTheAreaCode() {
        // The dialled number keeps the digits of the first number, stopping at a space or #, drops
        // brackets and dashes, and adds 06 when missing. For example, 12345678 ext 9 gives
        // 0612345678, and 2201101#12 gives 062201101.
        String[][] cases = {{"12345678 ext 9", "tel:0612345678"}, {"(06) 220-1101", "tel:062201101"},
                {"2201101#12", "tel:062201101"}};
        for (String[] c : cases) {
            Listing listing = listing(7, 120.2f, 23f);
            listing.loaded = true;
            listing.setAttribute("phone", c[0]);
            summary.setListing(listing);
            summary.phoneButton.performClick();
            assertEquals(c[1], shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void hybridLayerIsShownOnTheRecreatedMap() {
        activity.onToggleMapLayer(null); // the layer button
        assertEquals(4, map().getMapType()); // hybrid
        // The chosen layer survives recreation, and a second toggle on the new activity switches
        // back.
        controller.recreate();
        activity = controller.get();
        assertEquals(4, map().getMapType());
        activity.onToggleMapLayer(null);
        assertEquals(1, map().getMapType()); // street
    }
}
