/*
 * Robolectric tests of LookupRepository against the shared TNMapServer. Each test gets a fresh
 * repository and a receiver or listener that appends SyncStatus values to seen, then polls with
 * await until the expected status arrives. The tests set the server's failure value to check
 * several cases: a failing sync leaves earlier rows alone and reports OutOfDate, an unforced sync
 * right after a successful one is skipped, saving a bookmark twice removes it, and a listing load
 * fills its fields or reports Failed.
 */
package app.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.broadcast.LocalBroadcaster;
import app.data.LookupRepository.SyncStatus;
import server.TNMapServer;

/** Lookup sync, bookmarks and listing load against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LookupRepositoryTest {
   /**
    * Fetched once for the whole class; the failure setting each test changes is reset in reset.
    */
   static TNMapServer server;
   LookupRepository repo;
   final List<SyncStatus> seen = new ArrayList<>();
   final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Sync broadcasts carry their status under "init" and bookmark broadcasts under
         // "bookmark"; either one lands in seen.
         seen.add((SyncStatus)intent.getSerializableExtra(intent.hasExtra("init") ? "init" : "bookmark"));
      }
   };
   /**
    * Listing loads report here directly, without a broadcast.
    */
   final Listing.ListingListener listener = (item, status) -> seen.add(status);

   @BeforeClass
   public static void startServer() throws Exception {
      server = TNMapServer.shared();
   }

   @Before
   public void freshRepository() throws Exception {
      // Clears the static singleton field, so getInstance builds a new repository rather than one
      // an earlier test already synced.
      Field instance = LookupRepository.class.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
      repo = LookupRepository.getInstance(RuntimeEnvironment.getApplication());
   }

   @After
   public void reset() {
      // Puts the failure setting back to 0 so one test's failure does not carry into the next.
      server.setFailure(0);
      repo.unregisterReceiver(receiver);
   }

   static void await(BooleanSupplier done) throws InterruptedException {
      // Up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so posted
      // broadcasts and callbacks run, since Robolectric does not run them by itself.
      for(int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
         Thread.sleep(10);
         shadowOf(Looper.getMainLooper()).idle();
      }
      // Fails the test when the condition never held within that time.
      assertTrue(done.getAsBoolean());
   }

   @Test
   public void syncFillsTablesAndIsNotRepeatedWithinAMinuteUnlessForced() throws Exception {
      repo.registerReceiver(receiver);
      await(() -> seen.contains(SyncStatus.UpToDate));
      assertEquals(3, repo.getOrgs(0).size());
      assertEquals("drink", ((LabeledItem)repo.getUnits("food", 0).get(1)).key);
      assertEquals("coffee", ((UnitItem)repo.searchKinds("coff").get(0)).key);
      assertEquals(4, repo.getOrgFilter(0, 0).size());
      assertTrue(repo.getBanner().endsWith("/img/banner.png"));

      // The failure setting would turn any real sync into OutOfDate, so getting UpToDate next
      // shows the unforced update never asked the server.
      server.setFailure(3);
      seen.clear();
      repo.update(receiver, false);
      shadowOf(Looper.getMainLooper()).idle();
      // A single idle suffices because the skipped sync answers through the main-thread queue
      // alone.
      assertEquals(List.of(SyncStatus.UpToDate), seen);
      // The forced update goes to the server despite the recent sync; its failure reaches the
      // registered receiver as OutOfDate.
      repo.update(null, true);
      await(() -> seen.contains(SyncStatus.OutOfDate));
   }

   @Test
   public void nonzeroResultRollsTheTransactionBack() throws Exception {
      // Written before the failing sync; finding it as the only org afterwards shows the sync's
      // writes were undone.
      repo.database.insertOrg("kept", "Kept");
      server.setFailure(3);
      repo.registerReceiver(receiver);
      await(() -> seen.contains(SyncStatus.OutOfDate));
      assertEquals(1, repo.getOrgs(0).size());
      assertFalse(repo.isUpToDate());
   }

   @Test
   public void bookmarkToggleListAndLoad() throws Exception {
      Listing listing = new Listing();
      listing.listingId = 103;
      listing.setAttribute("name", "Lotus Tea House");
      // Registers straight with the broadcaster on the update action, since this test never calls
      // registerReceiver.
      LocalBroadcaster.getInstance(RuntimeEnvironment.getApplication()).register(receiver, new IntentFilter("tnmap-update"));
      repo.saveBookmark(listing, null);
      await(() -> seen.size() == 1);
      assertEquals("Lotus Tea House", ((Listing)repo.getBookmarks().get(0)).getAttribute("name"));
      Listing[] loaded = new Listing[1];
      repo.loadBookmark(103, item -> loaded[0] = item);
      await(() -> loaded[0] != null);
      // Saving the same listing again removes the bookmark, giving the second status and an empty
      // list.
      repo.saveBookmark(listing, null);
      await(() -> seen.size() == 2);
      assertTrue(repo.getBookmarks().isEmpty());
   }

   @Test
   public void listingLoadReadsFieldsOrReportsFailed() throws Exception {
      Listing listing = new Listing();
      listing.listingId = 108;
      listing.createLoader(RuntimeEnvironment.getApplication(), listener);
      await(() -> seen.contains(SyncStatus.UpToDate));
      assertEquals("Anping Old Fort", listing.getAttribute("name"));
      // Floats are compared within 1e-4.
      assertEquals(120.1606f, listing.posX, 1e-4);
      assertTrue(listing.getAttribute("marker").endsWith("/img/m108.png"));
      assertEquals("1", listing.getAttribute("contactMe")); // a boolean is kept as a flag

      Listing missing = new Listing();
      missing.listingId = 999;
      seen.clear();
      missing.createLoader(RuntimeEnvironment.getApplication(), listener);
      await(() -> seen.contains(SyncStatus.Failed));
      // An unknown id leaves loaded false instead of filling fields.
      assertFalse(missing.loaded);
      Parcel parcel = Parcel.obtain(); // no attributes at all: it still parcels
      missing.writeToParcel(parcel, 0);
      // Rewinds so reading starts at the first value written.
      parcel.setDataPosition(0);
      Listing copy = new Listing();
      copy.readFromParcel(parcel);
      // The id survives the round trip even without attributes.
      assertEquals(999, copy.listingId);
   }
}
