package app.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewGroupKt;
import androidx.core.view.ViewKt;

import java.util.Iterator;

/**
 * Reaches each view's ViewDisposables through a view tag and disposes them, either for the direct
 * children of a group or for a whole view tree. setRetained stores a flag under a second tag key.
 * Both keys are copied from ViewTagIds when the class loads. Disposing a view that has no holder
 * first creates an empty holder and attaches it to the view.
 */
public abstract class ViewExtensionsKt {
   private static final int disposableTagKey;
   private static final int retainedTagKey;

   static {
      disposableTagKey = ViewTagIds.disposableTagId;
      retainedTagKey = ViewTagIds.retainedTagId;
   }

   /**
    * Covers only the direct children, not the group itself or deeper descendants.
    */
   public static final void disposeChildren(ViewGroup group) {
      Iterator iterator = ViewGroupKt.getChildren(group).iterator();

      while(iterator.hasNext()) {
         View child = (View)iterator.next();
         getDisposables(child).dispose();
      }

   }

   /**
    * getAllViews yields the view itself and all of its descendants, so the whole subtree is
    * disposed.
    */
   public static final void disposeTree(View view) {
      Iterator iterator = ViewKt.getAllViews(view).iterator();

      while(iterator.hasNext()) {
         View child = (View)iterator.next();
         getDisposables(child).dispose();
      }

   }

   // Returns the disposables attached to the view, creating and attaching them on first use.
   private static final ViewDisposables getDisposables(View view) {
      ViewDisposables disposables = (ViewDisposables)view.getTag(disposableTagKey);
      if(disposables == null) {
         disposables = new ViewDisposables();
         view.setTag(disposableTagKey, disposables);
      }

      return disposables;
   }

   public static final void setRetained(View view, boolean retained) {
      // The boolean is stored boxed under the retained key, replacing any earlier value.
      view.setTag(retainedTagKey, retained);
   }
}
