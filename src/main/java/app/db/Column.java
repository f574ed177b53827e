package app.db;

/**
 * A table column; a table's columns are the constants of the enum its key column belongs to.
 */
public interface Column {
   String getName();

   ColumnType getType();
}
