/*
 * Key and label pair built from district rows and held in ItemCache.
 */
package app.data;

public class DistrictItem extends LabeledItem {
   public DistrictItem(String key, String label) {
      super(key, label);
   }
}
