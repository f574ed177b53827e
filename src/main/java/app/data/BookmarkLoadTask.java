/*
 * Reads one bookmark from HelperDatabase on a background thread and passes the resulting Listing
 * to a listener from onPostExecute.
 */
package app.data;

import android.os.AsyncTask;

public class BookmarkLoadTask extends AsyncTask {
   final BookmarkLoadTask.LoadListener listener;
   final HelperDatabase helper;

   public BookmarkLoadTask(HelperDatabase helper, BookmarkLoadTask.LoadListener listener) {
      this.listener = listener;
      this.helper = helper;
   }

   protected void deliverResult(Listing listing) {
      this.listener.onLoaded(listing);
   }

   /**
    * Only the first id is used. The result is null when no bookmark row matches, and that null
    * reaches the listener unchanged.
    */
   protected Listing loadBookmark(Long... ids) {
      return this.helper.getBookmark(ids[0].longValue());
   }

   @Override
   protected Object doInBackground(Object[] params) {
      return this.loadBookmark((Long)params[0]);
   }

   @Override
   protected void onPostExecute(Object result) {
      this.deliverResult((Listing)result);
   }

   public interface LoadListener {
      void onLoaded(Listing listing);
   }
}
