/*
 * SQL type text that Table.create writes after each column's name.
 */
package app.db;

public enum ColumnType {
   INTEGER("INTEGER"),
   TEXT("TEXT"),
   FLOAT("REAL"),
   NONNULL_TEXT("TEXT NOT NULL");

   final String sql;

   private ColumnType(String sql) {
      this.sql = sql;
   }
}
