package app.db;

/**
 * One condition of a where clause; its value is passed as a selection argument.
 */
public class Clause {
   final Column column;
   final Clause.Operator operator;
   final String value;

   public Clause(Column column, Clause.Operator operator, String value) {
      this.column = column;
      this.operator = operator;
      this.value = value;
   }

   String toSql() {
      return this.column.getName() + " " + this.operator.sql + " ?";
   }

   public static enum Operator {
      Equal("="),
      Like("LIKE");

      final String sql;

      private Operator(String sql) {
         this.sql = sql;
      }
   }
}
