/*
 * SQLite helper for five tables (districts, orgs, units, kinds and bookmarks), each described by a
 * column enum and managed through the Table helper. A single connection is opened lazily by
 * ensureOpen, which most public methods call first. The clear methods and endTransaction use the
 * connection as it is, so an opening call such as beginTransaction must come before them. Read
 * methods turn query rows into item lists, optionally headed by a label entry. Bookmark methods
 * map rows to and from Listing attributes, and toggleBookmark logs an analytics event before it
 * deletes or inserts.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.db.BaseOpenHelper;
import app.db.Clause;
import app.db.Column;
import app.db.ColumnType;
import app.db.Table;

import com.welrovel.tnmap.Analytics;
import com.welrovel.tnmap.Analytics.ItemAction;

public class HelperDatabase extends BaseOpenHelper {
   /**
    * Table descriptors are shared by all instances and built once in the static block, each keyed
    * by its PKID column.
    */
   static Table bookmarkTable;
   static Table districtTable;
   static Table kindTable;
   static Table orgTable;
   static Table unitTable;
   public final File bookmarkFile;
   final Context context;
   /**
    * Null until ensureOpen runs; close sets it back to null.
    */
   private SQLiteDatabase db;

   static {
      districtTable = new Table("District", HelperDatabase.DistrictColumns.PKID);
      orgTable = new Table("Org", HelperDatabase.OrgColumns.PKID);
      unitTable = new Table("Unit", HelperDatabase.UnitColumns.PKID);
      kindTable = new Table("Kind", HelperDatabase.KindColumns.PKID);
      bookmarkTable = new Table("Bookmark", HelperDatabase.BookmarkColumns.PKID);
   }

   public HelperDatabase(Context context) {
      // The database is named HelperDB at version 1. Raising the version runs onUpgrade, which
      // drops every table, bookmarks included.
      super(context, "HelperDB", null, 1);
      this.context = context;
      this.bookmarkFile = new File(context.getExternalFilesDir(null), "bookmarks");
   }

   /**
    * Looks the bookmark up first so it can delete the thumbnail file named by the thumb attribute.
    * It returns false and changes nothing when no row matches. The result of the file deletion is
    * not checked.
    */
   public boolean deleteBookmark(long id) {
      this.ensureOpen();
      Listing listing = this.getBookmark(id);
      if(listing == null) {
         return false;
      } else {
         String thumb = listing.getAttribute("thumb");
         if(thumb != null && thumb.length() != 0) {
            (new File(thumb)).delete();
         }

         // The id column holds text, so the id is matched as its decimal string, e.g. 42 becomes
         // "42".
         bookmarkTable.delete(this.db).where(HelperDatabase.BookmarkColumns.ID, Clause.Operator.Equal, Long.toString(id)).execute();
         return true;
      }
   }

   /**
    * Must be paired with endTransaction on the same helper. endTransaction uses the connection
    * opened here without checking it.
    */
   public void beginTransaction() {
      this.ensureOpen();
      this.db.beginTransaction();
   }

   public void clearDistricts() {
      districtTable.clear(this.db);
   }

   public void clearKinds() {
      kindTable.clear(this.db);
   }

   public void clearOrgs() {
      orgTable.clear(this.db);
   }

   public void clearUnits() {
      unitTable.clear(this.db);
   }

   @Override
   public void close() {
      SQLiteDatabase current = this.db;
      if(current != null && current.isOpen()) {
         this.db.close();
         // Clearing the field makes the next ensureOpen call reopen through getWritableDatabase.
         this.db = null;
      }

      super.close();
   }

   /**
    * Passing false skips setTransactionSuccessful, so SQLite rolls back every change made since
    * beginTransaction.
    */
   public void endTransaction(boolean successful) {
      if(successful) {
         this.db.setTransactionSuccessful();
      }

      this.db.endTransaction();
   }

   /**
    * Opens a connection when none exists or the previous one was closed.
    */
   protected void ensureOpen() {
      SQLiteDatabase current = this.db;
      if(current == null || !current.isOpen()) {
         this.db = this.getWritableDatabase();
      }

   }

   public Listing getBookmark(long id) {
      this.ensureOpen();
      // A null result means no match. A non-null result is read without moving, which treats it as
      // positioned on the first matching row, and only that row is used.
      Table.Result rows = bookmarkTable.select(this.db).where(HelperDatabase.BookmarkColumns.ID, Clause.Operator.Equal, Long.toString(id)).execute();
      if(rows != null) {
         Listing listing = new Listing();
         // The id is stored as text and parsed back to a long, so non-numeric text here would
         // throw NumberFormatException.
         listing.listingId = Long.parseLong(rows.getString(HelperDatabase.BookmarkColumns.ID));
         listing.posX = rows.getFloat(HelperDatabase.BookmarkColumns.X);
         listing.posY = rows.getFloat(HelperDatabase.BookmarkColumns.Y);
         listing.setAttribute("addr", rows.getString(HelperDatabase.BookmarkColumns.ADDR));
         listing.setAttribute("name", rows.getString(HelperDatabase.BookmarkColumns.NAME));
         listing.setAttribute("thumb", rows.getString(HelperDatabase.BookmarkColumns.THUMB));
         // The phone column is written by insertBookmark but not read back into the listing.
         listing.setAttribute("marker", rows.getString(HelperDatabase.BookmarkColumns.MARKER));
         return listing;
      } else {
         return null;
      }
   }

   public List getBookmarks() {
      this.ensureOpen();
      Table.Result rows = bookmarkTable.select(this.db).execute();
      ArrayList items = new ArrayList();
      if(rows != null) {
         // do/while because the result already sits on its first row. A null result leaves the
         // list empty.
         do {
            Listing listing = new Listing();
            listing.listingId = Long.parseLong(rows.getString(HelperDatabase.BookmarkColumns.ID));
            listing.posX = rows.getFloat(HelperDatabase.BookmarkColumns.X);
            listing.posY = rows.getFloat(HelperDatabase.BookmarkColumns.Y);
            listing.setAttribute("addr", rows.getString(HelperDatabase.BookmarkColumns.ADDR));
            listing.setAttribute("name", rows.getString(HelperDatabase.BookmarkColumns.NAME));
            listing.setAttribute("thumb", rows.getString(HelperDatabase.BookmarkColumns.THUMB));
            listing.setAttribute("marker", rows.getString(HelperDatabase.BookmarkColumns.MARKER));
            items.add(listing);
         } while(rows.moveToNext());
      }

      return items;
   }

   public List getDistricts() {
      this.ensureOpen();
      Table.Result rows = districtTable.select(this.db).execute();
      ArrayList items = new ArrayList();
      if(rows != null) {
         do {
            items.add(new DistrictItem(rows.getString(HelperDatabase.DistrictColumns.KEYWORD), rows.getString(HelperDatabase.DistrictColumns.NAME)));
         } while(rows.moveToNext());
      }

      return items;
   }

   /**
    * A null unit returns every kind; otherwise only kinds of that unit. A non-null headerLabel
    * adds a first entry with an empty key. For example, getKinds("u1", "All") returns ("", "All",
    * "u1") followed by the kinds of u1.
    */
   public List getKinds(String unit, String headerLabel) {
      this.ensureOpen();
      Table.Query query = kindTable.select(this.db);
      if(unit != null) {
         query = query.whereEquals(HelperDatabase.KindColumns.UNIT, unit);
      }

      Table.Result rows = query.execute();
      ArrayList items = new ArrayList();
      if(headerLabel != null) {
         items.add(new UnitItem("", headerLabel, unit));
      }

      if(rows != null) {
         do {
            items.add(new UnitItem(rows.getString(HelperDatabase.KindColumns.KEYWORD), rows.getString(HelperDatabase.KindColumns.NAME), rows.getString(HelperDatabase.KindColumns.UNIT)));
         } while(rows.moveToNext());
      }

      return items;
   }

   /**
    * Same header rule as getKinds, over all org rows with no filter.
    */
   public List getOrgs(String headerLabel) {
      this.ensureOpen();
      Table.Result rows = orgTable.select(this.db).execute();
      ArrayList items = new ArrayList();
      if(headerLabel != null) {
         items.add(new ListingList("", headerLabel));
      }

      if(rows != null) {
         do {
            items.add(new ListingList(rows.getString(HelperDatabase.OrgColumns.KEYWORD), rows.getString(HelperDatabase.OrgColumns.NAME)));
         } while(rows.moveToNext());
      }

      return items;
   }

   /**
    * A null org returns every unit. The header entry, when present, carries the org filter.
    */
   public List getUnits(String org, String headerLabel) {
      this.ensureOpen();
      Table.Query query = unitTable.select(this.db);
      if(org != null) {
         query = query.whereEquals(HelperDatabase.UnitColumns.ORG, org);
      }

      Table.Result rows = query.execute();
      ArrayList items = new ArrayList();
      if(headerLabel != null) {
         items.add(new ListingEntry("", headerLabel, org));
      }

      if(rows != null) {
         do {
            items.add(new ListingEntry(rows.getString(HelperDatabase.UnitColumns.KEYWORD), rows.getString(HelperDatabase.UnitColumns.NAME), rows.getString(HelperDatabase.UnitColumns.ORG)));
         } while(rows.moveToNext());
      }

      return items;
   }

   /**
    * Returns -1 when a bookmark with the same listingId already exists or the insert reports -1.
    * Otherwise it returns the listingId, not the SQLite row id.
    */
   public long insertBookmark(Listing listing) {
      long result = -1L;
      this.ensureOpen();
      if(this.getBookmark(listing.listingId) != null) {
         return -1L;
      } else {
         if(bookmarkTable.insert(this.db).putLong(HelperDatabase.BookmarkColumns.ID, Long.valueOf(listing.listingId)).putString(HelperDatabase.BookmarkColumns.NAME, listing.getAttribute("name")).putFloat(HelperDatabase.BookmarkColumns.X, Float.valueOf(listing.posX)).putFloat(HelperDatabase.BookmarkColumns.Y, Float.valueOf(listing.posY)).putString(HelperDatabase.BookmarkColumns.ADDR, listing.getAttribute("addr")).putString(HelperDatabase.BookmarkColumns.PHONE, listing.getAttribute("phone")).putString(HelperDatabase.BookmarkColumns.MARKER, listing.getAttribute("marker")).putString(HelperDatabase.BookmarkColumns.THUMB, listing.getAttribute("thumb")).execute() != -1L) {
            result = listing.listingId;
         }

         return result;
      }
   }

   public void insertDistrict(String keyword, String name) {
      this.ensureOpen();
      districtTable.insert(this.db).putString(HelperDatabase.DistrictColumns.KEYWORD, keyword).putString(HelperDatabase.DistrictColumns.NAME, name).execute();
   }

   public void insertKind(String keyword, String name, String unit) {
      this.ensureOpen();
      kindTable.insert(this.db).putString(HelperDatabase.KindColumns.KEYWORD, keyword).putString(HelperDatabase.KindColumns.NAME, name).putString(HelperDatabase.KindColumns.UNIT, unit).execute();
   }

   public void insertOrg(String keyword, String name) {
      this.ensureOpen();
      orgTable.insert(this.db).putString(HelperDatabase.OrgColumns.KEYWORD, keyword).putString(HelperDatabase.OrgColumns.NAME, name).execute();
   }

   public void insertUnit(String keyword, String name, String org) {
      this.ensureOpen();
      unitTable.insert(this.db).putString(HelperDatabase.UnitColumns.KEYWORD, keyword).putString(HelperDatabase.UnitColumns.NAME, name).putString(HelperDatabase.UnitColumns.ORG, org).execute();
   }

   @Override
   public void onCreate(SQLiteDatabase database) {
      districtTable.create(database);
      orgTable.create(database);
      unitTable.create(database);
      kindTable.create(database);
      bookmarkTable.create(database);
   }

   @Override
   public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      districtTable.drop(database);
      orgTable.drop(database);
      unitTable.drop(database);
      kindTable.drop(database);
      bookmarkTable.drop(database);
      this.onCreate(database);
   }

   public List searchKinds(String text) {
      this.ensureOpen();
      // The text is wrapped in % for a substring match, so % or _ typed by the user also act as
      // wildcards.
      Table.Result rows = kindTable.select(this.db).where(HelperDatabase.KindColumns.NAME, Clause.Operator.Like, "%" + text + "%").execute();
      ArrayList items = new ArrayList();
      if(rows != null) {
         do {
            items.add(new UnitItem(rows.getString(HelperDatabase.KindColumns.KEYWORD), rows.getString(HelperDatabase.KindColumns.NAME), rows.getString(HelperDatabase.KindColumns.UNIT)));
         } while(rows.moveToNext());
      }

      return items;
   }

   /**
    * Returns -1 after a removal and the insertBookmark result after an add, so -1 can mean either
    * removed or not inserted. The analytics event is logged before the change is attempted.
    */
   public long toggleBookmark(Listing listing) {
      this.ensureOpen();
      if(this.getBookmark(listing.listingId) != null) {
         Analytics.logItemAction(this.context, listing.getIdText(), ItemAction.UNBOOKMARK);
         this.deleteBookmark(listing.listingId);
         return -1L;
      } else {
         Analytics.logItemAction(this.context, listing.getIdText(), ItemAction.BOOKMARK);
         return this.insertBookmark(listing);
      }
   }

   /**
    * Each constant pairs a SQL column name with its type. PKID maps to _id, and the listing id is
    * a separate text column.
    */
   public static enum BookmarkColumns implements Column {
      PKID("_id", ColumnType.INTEGER),
      ID("id", ColumnType.TEXT),
      ADDR("addr", ColumnType.TEXT),
      X("x", ColumnType.FLOAT),
      Y("y", ColumnType.FLOAT),
      THUMB("thumb", ColumnType.TEXT),
      MARKER("marker", ColumnType.TEXT),
      PHONE("phone", ColumnType.TEXT),
      NAME("name", ColumnType.TEXT);

      final String columnName;
      final ColumnType columnType;

      private BookmarkColumns(String columnName, ColumnType columnType) {
         this.columnName = columnName;
         this.columnType = columnType;
      }

      @Override
      public String getName() {
         return this.columnName;
      }

      @Override
      public ColumnType getType() {
         return this.columnType;
      }
   }

   /**
    * KEYWORD maps to the column named id. The same mapping is used in the kind, org and unit
    * enums.
    */
   public static enum DistrictColumns implements Column {
      PKID("_id", ColumnType.INTEGER),
      KEYWORD("id", ColumnType.NONNULL_TEXT),
      NAME("name", ColumnType.TEXT);

      final String columnName;
      final ColumnType columnType;

      private DistrictColumns(String columnName, ColumnType columnType) {
         this.columnName = columnName;
         this.columnType = columnType;
      }

      @Override
      public String getName() {
         return this.columnName;
      }

      @Override
      public ColumnType getType() {
         return this.columnType;
      }
   }

   public static enum KindColumns implements Column {
      PKID("_id", ColumnType.INTEGER),
      KEYWORD("id", ColumnType.NONNULL_TEXT),
      NAME("name", ColumnType.TEXT),
      UNIT("unit", ColumnType.TEXT);

      final String columnName;
      final ColumnType columnType;

      private KindColumns(String columnName, ColumnType columnType) {
         this.columnName = columnName;
         this.columnType = columnType;
      }

      @Override
      public String getName() {
         return this.columnName;
      }

      @Override
      public ColumnType getType() {
         return this.columnType;
      }
   }

   public static enum OrgColumns implements Column {
      PKID("_id", ColumnType.INTEGER),
      KEYWORD("id", ColumnType.NONNULL_TEXT),
      NAME("name", ColumnType.TEXT);

      final String columnName;
      final ColumnType columnType;

      private OrgColumns(String columnName, ColumnType columnType) {
         this.columnName = columnName;
         this.columnType = columnType;
      }

      @Override
      public String getName() {
         return this.columnName;
      }

      @Override
      public ColumnType getType() {
         return this.columnType;
      }
   }

   public static enum UnitColumns implements Column {
      PKID("_id", ColumnType.INTEGER),
      KEYWORD("id", ColumnType.NONNULL_TEXT),
      NAME("name", ColumnType.TEXT),
      ORG("org", ColumnType.TEXT);

      final String columnName;
      final ColumnType columnType;

      private UnitColumns(String columnName, ColumnType columnType) {
         this.columnName = columnName;
         this.columnType = columnType;
      }

      @Override
      public String getName() {
         return this.columnName;
      }

      @Override
      public ColumnType getType() {
         return this.columnType;
      }
   }
}
