/*
 * Immutable key and label pair; toString returns the label.
 */
package app.data;

public abstract class LabeledItem {
   public final String key;
   public final String label;

   public LabeledItem(String key, String label) {
      this.key = key;
      this.label = label;
   }

   @Override
   public String toString() {
      return this.label;
   }
}
