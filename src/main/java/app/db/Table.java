/*
 * Builds and runs SQL for one SQLite table. create writes one column definition per enum constant.
 * select, insert and delete return builders bound to a database, and their execute runs the
 * statement. Query and Delete collect Clauses into placeholders joined by AND, with a matching
 * argument array, while Insert collects ContentValues. Query copies every row into a Result before
 * closing the cursor.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A table whose columns are the constants of its key column's enum. Values always travel as
 * selection arguments or ContentValues.
 */
public class Table {
   final String name;
   final Column pkColumn;
   final Column[] columns;

   public Table(String name, Column pkColumn) {
      this.name = name;
      this.pkColumn = pkColumn;
      // pkColumn must be a constant of an enum that implements Column, or this cast throws;
      // columns follow declaration order.
      this.columns = (Column[])((Enum)pkColumn).getDeclaringClass().getEnumConstants();
   }

   public void create(SQLiteDatabase db) {
      StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(this.name).append(" (");
      for(int i = 0; i < this.columns.length; ++i) {
         Column column = this.columns[i];
         // For constants named id (INTEGER, the key) and name (TEXT), this builds "CREATE TABLE IF
         // NOT EXISTS t (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)"; SQLite accepts
         // AUTOINCREMENT only on an INTEGER key.
         sql.append(i == 0 ? "" : ", ").append(column.getName()).append(' ').append(column.getType().sql);
         if(column == this.pkColumn) {
            sql.append(" PRIMARY KEY AUTOINCREMENT");
         }
      }

      db.execSQL(sql.append(')').toString());
   }

   public void drop(SQLiteDatabase db) {
      db.execSQL("DROP TABLE IF EXISTS " + this.name);
   }

   public void clear(SQLiteDatabase db) {
      // A null where clause deletes every row but keeps the table.
      db.delete(this.name, null, null);
   }

   public Table.Query select(SQLiteDatabase db) {
      return new Table.Query(db);
   }

   public Table.Insert insert(SQLiteDatabase db) {
      return new Table.Insert(db);
   }

   public Table.Delete delete(SQLiteDatabase db) {
      return new Table.Delete(db);
   }

   /**
    * Conditions added with where are joined with AND.
    */
   abstract class Statement {
      final SQLiteDatabase db;
      /**
       * Kept in add order, so the nth clause's value is the nth selection argument.
       */
      final List<Clause> clauses = new ArrayList<>();

      Statement(SQLiteDatabase db) {
         this.db = db;
      }

      String selection() {
         StringBuilder sql = new StringBuilder();
         for(Clause clause : this.clauses) {
            // Two clauses give "name = ? AND kind LIKE ?".
            sql.append(sql.length() == 0 ? "" : " AND ").append(clause.toSql());
         }

         // With no clauses, a null selection means no WHERE, so every row matches.
         return this.clauses.isEmpty() ? null : sql.toString();
      }

      String[] selectionArgs() {
         String[] args = new String[this.clauses.size()];
         for(int i = 0; i < args.length; ++i) {
            args[i] = this.clauses.get(i).value;
         }

         // Null together with the null selection, so the placeholder and argument counts always
         // agree.
         return this.clauses.isEmpty() ? null : args;
      }
   }

   public class Query extends Table.Statement {
      Query(SQLiteDatabase db) {
         super(db);
      }

      public Table.Query where(Column column, Clause.Operator operator, String value) {
         this.clauses.add(new Clause(column, operator, value));
         return this;
      }

      public Table.Query whereEquals(Column column, String value) {
         return this.where(column, Clause.Operator.Equal, value);
      }

      /**
       * Returns null when no row matches; otherwise a Result on the first row, in key order.
       */
      public Table.Result execute() {
         // Reads every column, ordered by the key column ascending.
         Cursor cursor = this.db.query(Table.this.name, null, this.selection(), this.selectionArgs(), null, null, Table.this.pkColumn.getName());
         try {
            List<ContentValues> rows = new ArrayList<>();
            while(cursor.moveToNext()) {
               ContentValues row = new ContentValues();
               DatabaseUtils.cursorRowToContentValues(cursor, row);
               // cursorRowToContentValues reads REAL as text, which keeps six digits
               for(int i = 0; i < cursor.getColumnCount(); ++i) {
                  // Only REAL cells are read again; put under the same column name replaces the
                  // text value with a Double.
                  if(cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                     row.put(cursor.getColumnName(i), cursor.getDouble(i));
                  }
               }
               rows.add(row);
            }

            // An empty list is never wrapped, because Result reads row 0 at once and would throw
            // on it.
            return rows.isEmpty() ? null : new Table.Result(rows);
         } finally {
            // Closed even when reading throws; Result keeps copies, not the cursor.
            cursor.close();
         }
      }
   }

   public class Insert {
      final SQLiteDatabase db;
      final ContentValues values = new ContentValues();

      Insert(SQLiteDatabase db) {
         this.db = db;
      }

      public Table.Insert putString(Column column, String value) {
         this.values.put(column.getName(), value);
         return this;
      }

      public Table.Insert putLong(Column column, Long value) {
         this.values.put(column.getName(), value);
         return this;
      }

      public Table.Insert putFloat(Column column, Float value) {
         this.values.put(column.getName(), value);
         return this;
      }

      /**
       * Returns the new row id, or -1 when the insert fails.
       */
      public long execute() {
         // With nothing put and a null column hack, SQLite receives an empty column list, which
         // fails and gives -1.
         return this.db.insert(Table.this.name, null, this.values);
      }
   }

   public class Delete extends Table.Statement {
      Delete(SQLiteDatabase db) {
         super(db);
      }

      public Table.Delete where(Column column, Clause.Operator operator, String value) {
         this.clauses.add(new Clause(column, operator, value));
         return this;
      }

      /**
       * Returns the number of rows deleted.
       */
      public int execute() {
         // With no where call, this deletes every row, as clear does.
         return this.db.delete(Table.this.name, this.selection(), this.selectionArgs());
      }
   }

   /**
    * The rows read by a Query, positioned on the first.
    */
   public static class Result {
      final List<ContentValues> rows;
      /**
       * Starts at 0, the first row, which Query guarantees exists.
       */
      int position;

      Result(List<ContentValues> rows) {
         this.rows = rows;
      }

      public String getString(Column column) {
         return this.rows.get(this.position).getAsString(column.getName());
      }

      public float getFloat(Column column) {
         Float value = this.rows.get(this.position).getAsFloat(column.getName());
         // A missing or NULL cell reads as 0; a stored Double 120.1606 comes back as 120.1606f.
         return value == null ? 0.0F : value.floatValue();
      }

      /**
       * Returns false, staying on the last row, when there is no next row.
       */
      public boolean moveToNext() {
         // With 3 rows at position 2, 3 >= 3 so the result is false and the position stays 2.
         if(this.position + 1 >= this.rows.size()) {
            return false;
         }

         ++this.position;
         return true;
      }
   }
}
