/*
 * Keeps the lookup tables (orgs with nested units and kinds, plus districts) and a banner string
 * in sync with the server and serves them to callers. update uses the current SyncStatus and the
 * last fetch time to either report the state or start a load through LoadStateBase. That load
 * fetches the init endpoint, parses the JSON in one database transaction and records the fetch
 * time. Status changes go out as local "tnmap-update" broadcasts, or straight to a given receiver.
 * One shared instance owns a HelperDatabase on the application context, while the context used for
 * strings, preferences and broadcasts is wrapped by LocaleHelper and can be replaced.
 */
package app.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.broadcast.LocalBroadcaster;
import app.http.Http;
import app.http.HttpTask;
import app.http.UrlBuilder;
import loading.LoadStateBase;
import app.ui.LocaleHelper;
import json.JsonReader;

public class LookupRepository {
   private static LookupRepository instance;
   private Context context;
   final HelperDatabase database;
   /**
    * Starts as None. setStatus is the only place that changes it, and it broadcasts each change.
    */
   private LookupRepository.SyncStatus status;

   protected LookupRepository(Context context) {
      this.status = LookupRepository.SyncStatus.None;
      this.setContext(context.getApplicationContext());
      this.database = new HelperDatabase(context.getApplicationContext());
   }

   /**
    * Marks the sync as Running before starting the request, so an update call made meanwhile
    * reports Running instead of starting a second load.
    */
   private int onAutoloadBegin(LoadStateBase state) {
      Log.v("Database", "onAutoloadBegin");
      this.setStatus(LookupRepository.SyncStatus.Running);
      this.requestInit(state);
      return 2;
   }

   /**
    * Maps result 5 to UpToDate, 4 to OutOfDate and 2 to Pending; any other result leaves the
    * status unchanged.
    */
   private void onAutoloadResult(LoadStateBase state, int result, int code, Exception error) {
      if(result == 5) {
         this.setStatus(LookupRepository.SyncStatus.UpToDate);
      } else if(result == 4) {
         this.setStatus(LookupRepository.SyncStatus.OutOfDate);
      } else if(result == 2) {
         this.setStatus(LookupRepository.SyncStatus.Pending);
      }

   }

   /**
    * The first caller's context builds the database. Later callers get the same instance.
    */
   public static LookupRepository getInstance(Context context) {
      if(instance == null) {
         instance = new LookupRepository(context);
      }

      return instance;
   }

   /**
    * Does nothing when no instance exists yet.
    */
   public static void refreshContext(Context context) {
      LookupRepository current = instance;
      if(current != null) {
         current.setContext(context);
      }

   }

   /**
    * Runs asynchronously; the listener receives null when no bookmark has that id.
    */
   public void loadBookmark(long id, BookmarkLoadTask.LoadListener listener) {
      (new BookmarkLoadTask(this.database, listener)).execute(new Long[]{Long.valueOf(id)});
   }

   /**
    * Clears the district table, then reads an array of objects. Unknown keys are skipped, and an
    * object with an empty or missing title is not stored. For example,
    * [{"id":"d1","title":"North"},{"id":"d2"}] inserts only d1.
    */
   public void parseDistricts(JsonReader reader) throws IOException {
      this.database.clearDistricts();
      reader.beginArray();

      while(reader.hasNext()) {
         reader.beginObject();
         String id = "";
         String title = "";

         while(reader.hasNext()) {
            String name = reader.nextName();
            if(name.equals("id")) {
               id = reader.nextString();
            } else if(name.equals("title")) {
               title = reader.nextString();
            } else {
               reader.skipValue();
            }
         }

         if(title.length() != 0) {
            this.database.insertDistrict(id, title);
         }

         reader.endObject();
      }

      reader.endArray();
   }

   /**
    * Does not clear the kind table; parseOrgs clears it before any nested kinds arrive. Each
    * stored kind is tagged with the given unit key.
    */
   public void parseKinds(JsonReader reader, String unit) throws IOException {
      reader.beginArray();

      while(reader.hasNext()) {
         reader.beginObject();
         String id = "";
         String title = "";

         while(reader.hasNext()) {
            String name = reader.nextName();
            if(name.equals("id")) {
               id = reader.nextString();
            } else if(name.equals("title")) {
               title = reader.nextString();
            } else {
               reader.skipValue();
            }
         }

         if(title.length() != 0) {
            this.database.insertKind(id, title, unit);
         }

         reader.endObject();
      }

      reader.endArray();
   }

   /**
    * Orgs, units and kinds are cleared together because the nested arrays refill all three. A
    * "units" array is parsed with the id read so far. If "units" comes before "id" in an object,
    * those units are stored with an empty org key.
    */
   public void parseOrgs(JsonReader reader) throws IOException {
      this.database.clearOrgs();
      this.database.clearUnits();
      this.database.clearKinds();
      reader.beginArray();

      while(reader.hasNext()) {
         reader.beginObject();
         String id = "";
         String title = "";

         while(reader.hasNext()) {
            String name = reader.nextName();
            if(name.equals("id")) {
               id = reader.nextString();
            } else if(name.equals("title")) {
               title = reader.nextString();
            } else if(name.equals("units")) {
               this.parseUnits(reader, id);
            } else {
               reader.skipValue();
            }
         }

         if(title.length() != 0) {
            this.database.insertOrg(id, title);
         }

         reader.endObject();
      }

      reader.endArray();
   }

   /**
    * Uses the same key-order rule as parseOrgs: a "kinds" array that comes before "id" tags its
    * kinds with an empty unit key.
    */
   public void parseUnits(JsonReader reader, String org) throws IOException {
      reader.beginArray();

      while(reader.hasNext()) {
         reader.beginObject();
         String id = "";
         String title = "";

         while(reader.hasNext()) {
            String name = reader.nextName();
            if(name.equals("id")) {
               id = reader.nextString();
            } else if(name.equals("title")) {
               title = reader.nextString();
            } else if(name.equals("kinds")) {
               this.parseKinds(reader, id);
            } else {
               reader.skipValue();
            }
         }

         if(title.length() != 0) {
            this.database.insertUnit(id, title, org);
         }

         reader.endObject();
      }

      reader.endArray();
   }

   /**
    * Requests app/init.aspx under the base address, with the resolution and language parameters
    * from ApiConfig. Parsing runs in runInBackground, and onSuccess or onFailure then settle the
    * given load state.
    */
   protected HttpTask requestInit(final LoadStateBase state) {
      ApiConfig config = ApiConfig.getInstance(this.context);
      UrlBuilder request = config.newRequest();
      return Http.fetch(request.appendPath("app/init.aspx").toUrl(), new Http.Listener() {
         @Override
         public int runInBackground(Object tag, JsonReader reader) {
            // The transaction opens before any parsing, and every exit below ends it, so all
            // tables change together or not at all.
            LookupRepository.this.database.beginTransaction();
            int result;
            try {
               reader.beginObject();
               while(reader.hasNext()) {
                  String name = reader.nextName();
                  if(name.equals("r")) {
                     int code = reader.nextInt();
                     Log.v("Database", "onInit r=" + code);
                     // A non-zero r rolls back and returns that code. Rows written from keys that
                     // came before r are discarded as well.
                     if(code != 0) {
                        LookupRepository.this.database.endTransaction(false);
                        return code;
                     }
                  } else if(name.equals("orgs")) {
                     LookupRepository.this.parseOrgs(reader);
                  } else if(name.equals("districts")) {
                     LookupRepository.this.parseDistricts(reader);
                  } else if(name.equals("banner")) {
                     LookupRepository.this.saveBanner(reader.nextString());
                  } else {
                     reader.skipValue();
                  }
               }

               reader.endObject();
               result = 0;
            } catch (IOException e) {
               e.printStackTrace();
               // A read or parse error returns -2 after rolling back.
               result = -2;
            }

            // Commits only when the whole object was read without error.
            LookupRepository.this.database.endTransaction(result == 0);
            return result;
         }

         @Override
         public void onStart(Object tag) {
            Log.v("Database", "onGetJSONReaderStart");
         }

         @Override
         public void onSuccess(Object tag, int result) {
            // result is the value returned by runInBackground. Zero records the fetch time and
            // completes the state; any other code fails it with that code.
            if(result == 0) {
               LookupRepository.this.saveLookupTime();
               state.markComplete();
            } else {
               state.markFailed(result, null);
            }
         }

         @Override
         public void onFailure(Object tag, Exception error) {
            // Transport failures are reported with code -1 and the exception.
            state.markFailed(-1, error);
         }
      }, null);
   }

   /**
    * Registers for "tnmap-update" broadcasts, then calls update without force. The receiver is
    * passed in, so any status that update reports right away goes to this receiver alone.
    */
   public void registerReceiver(BroadcastReceiver receiver) {
      LocalBroadcaster.getInstance(this.context).register(receiver, new IntentFilter("tnmap-update"));
      this.update(receiver, false);
   }

   /**
    * commit writes synchronously. Clearing ItemCache makes the next ensureLoaded reload districts
    * from the freshly written table.
    */
   protected void saveLookupTime() {
      SharedPreferences.Editor editor = this.context.getSharedPreferences("Login", Context.MODE_PRIVATE).edit();
      editor.putLong("lastLookupTableTime", System.currentTimeMillis());
      editor.commit();
      ItemCache.clearCache();
   }

   protected void saveBanner(String banner) {
      SharedPreferences.Editor editor = this.context.getSharedPreferences("Login", Context.MODE_PRIVATE).edit();
      editor.putString("banner", banner);
      editor.commit();
   }

   public void saveBookmark(Listing listing, ListingUpdateTask.ListingTaskCallback callback) {
      (new ListingUpdateTask(this, listing, callback)).execute(new Void[0]);
   }

   public void setContext(Context context) {
      this.context = LocaleHelper.applyLanguage(context);
   }

   /**
    * Only a real change is broadcast, to all registered receivers, carrying just the init status.
    */
   public void setStatus(LookupRepository.SyncStatus status) {
      if(this.status != status) {
         this.status = status;
         LookupRepository.SyncStatus none = LookupRepository.SyncStatus.None;
         this.broadcastStatus(null, status, none, none, 0L);
      }

   }

   public void unregisterReceiver(BroadcastReceiver receiver) {
      LocalBroadcaster.getInstance(this.context).unregister(receiver);
   }

   /**
    * Checks run in order. A Pending or Running status is reported as it is. Without force, a fetch
    * less than a minute old is reported as UpToDate. Otherwise a LoadStateBase is created with the
    * begin and result callbacks and is not kept. A null receiver turns each report into a
    * broadcast.
    */
   public void update(BroadcastReceiver receiver, boolean force) {
      LookupRepository.SyncStatus current = this.status;
      LookupRepository.SyncStatus pending = LookupRepository.SyncStatus.Pending;
      LookupRepository.SyncStatus none = LookupRepository.SyncStatus.None;
      if(current == pending) {
         this.broadcastStatus(receiver, pending, none, none, 0L);
      } else {
         LookupRepository.SyncStatus running = LookupRepository.SyncStatus.Running;
         if(current == running) {
            this.broadcastStatus(receiver, running, none, none, 0L);
         } else if(!force && this.isUpToDate()) {
            this.broadcastStatus(receiver, LookupRepository.SyncStatus.UpToDate, none, none, 0L);
         } else {
            new LoadStateBase(this.context, state -> this.onAutoloadBegin(state), (state, result, code, error) -> this.onAutoloadResult(state, result, code, error), true);
         }
      }
   }

   public List getBookmarks() {
      return this.database.getBookmarks();
   }

   public String getBanner() {
      return this.context.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("banner", null);
   }

   /**
    * Fills ItemCache from the district table once. It stays filled until saveLookupTime clears it.
    */
   void ensureLoaded() {
      if(ItemCache.items == null) {
         ItemCache.initCache();
         for(DistrictItem item : (List<DistrictItem>)this.database.getDistricts()) {
            ItemCache.addItem(item);
         }
      }

   }

   /**
    * With both label ids zero, it returns the shared cached list itself, so changes to it alter
    * the cache. Otherwise it builds a copy: "all" is inserted at the front first, then the
    * empty-key entry, so the order is none, all, then the districts.
    */
   public List getOrgFilter(int noneLabelRes, int allLabelRes) {
      this.ensureLoaded();
      if(noneLabelRes == 0 && allLabelRes == 0) {
         return ItemCache.items;
      } else {
         ArrayList items = new ArrayList(ItemCache.items);
         if(allLabelRes != 0) {
            items.add(0, new DistrictItem("all", this.context.getString(allLabelRes)));
         }

         if(noneLabelRes != 0) {
            items.add(0, new DistrictItem("", this.context.getString(noneLabelRes)));
         }

         return items;
      }
   }

   /**
    * A label id of zero means no header entry. getOrgs and getUnits follow the same rule.
    */
   public List getKinds(String unit, int labelRes) {
      String label;
      if(labelRes != 0) {
         label = this.context.getString(labelRes);
      } else {
         label = null;
      }

      return this.database.getKinds(unit, label);
   }

   public List searchKinds(String text) {
      return this.database.searchKinds(text);
   }

   public List getOrgs(int labelRes) {
      String label;
      if(labelRes != 0) {
         label = this.context.getString(labelRes);
      } else {
         label = null;
      }

      return this.database.getOrgs(label);
   }

   public List getUnits(String org, int labelRes) {
      String label;
      if(labelRes != 0) {
         label = this.context.getString(labelRes);
      } else {
         label = null;
      }

      return this.database.getUnits(org, label);
   }

   // Lookup tables fetched within the last minute count as current.
   protected boolean isUpToDate() {
      SharedPreferences preferences = this.context.getSharedPreferences("Login", Context.MODE_PRIVATE);
      // A missing time reads as 0, giving a huge elapsed value and so a stale result. A negative
      // elapsed value, from a clock set backwards, also counts as stale.
      long elapsed = System.currentTimeMillis() - preferences.getLong("lastLookupTableTime", 0L);
      return elapsed < DateUtils.MINUTE_IN_MILLIS && elapsed >= 0L;
   }

   /**
    * Only statuses other than None, and a non-zero listing id, become extras. With a receiver, the
    * intent is delivered synchronously to that receiver only; otherwise it goes through
    * LocalBroadcaster to every registered receiver.
    */
   protected void broadcastStatus(BroadcastReceiver receiver, LookupRepository.SyncStatus initStatus, LookupRepository.SyncStatus listStatus, LookupRepository.SyncStatus bookmarkStatus, long listingId) {
      Intent intent = new Intent("tnmap-update");
      LookupRepository.SyncStatus none = LookupRepository.SyncStatus.None;
      if(initStatus != none) {
         intent.putExtra("init", initStatus);
      }

      if(listStatus != none) {
         intent.putExtra("list", listStatus);
      }

      if(bookmarkStatus != none) {
         intent.putExtra("bookmark", bookmarkStatus);
      }

      if(listingId != 0L) {
         intent.putExtra("listing", listingId);
      }

      if(receiver != null) {
         receiver.onReceive(this.context, intent);
      } else {
         LocalBroadcaster.getInstance(this.context).send(intent);
      }

   }

   public static enum SyncStatus {
      None,
      Pending,
      Running,
      OutOfDate,
      UpToDate,
      Failed;
   }
}
