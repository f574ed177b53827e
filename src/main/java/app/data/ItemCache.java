/*
 * Static list of district items plus a map from each key to its position in the list. initCache
 * must run before addItem. clearCache sets both to null so LookupRepository.ensureLoaded rebuilds
 * them.
 */
package app.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ItemCache {
   public static List items;
   public static Map indexByKey;

   protected static void addItem(DistrictItem item) {
      items.add(item);
      // With a duplicate key the list keeps both items, and the map points at the later one.
      indexByKey.put(item.key, items.size() - 1);
   }

   static void clearCache() {
      items = null;
      indexByKey = null;
   }

   static void initCache() {
      items = new ArrayList();
      indexByKey = new HashMap();
   }
}
