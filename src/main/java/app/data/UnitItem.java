/*
 * Key and label pair that also carries its parent unit key.
 */
package app.data;

public class UnitItem extends LabeledItem {
   public String unit;

   public UnitItem(String key, String label, String unit) {
      super(key, label);
      this.unit = unit;
   }
}
