/*
 * Holds the activity result launchers tied to one view; dispose unregisters each of them, last
 * added first.
 */
package app.view;

import androidx.activity.result.ActivityResultLauncher;

import java.util.ArrayList;

import app.util.Lists;

final class ViewDisposables {
   private final ArrayList disposables = new ArrayList();

   public ViewDisposables() {
   }

   public final void dispose() {
      // Walks from the last index down to 0. An empty list gives index -1, so the loop body never
      // runs.
      for(int index = Lists.lastIndex(this.disposables); -1 < index; --index) {
         ((ActivityResultLauncher)this.disposables.get(index)).unregister();
      }

   }
}
