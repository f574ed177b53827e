/*
 * AsyncTask that toggles a listing's bookmark in HelperDatabase on a background thread.
 * Afterwards, on the UI thread, it broadcasts an UpToDate status for that listing's id through the
 * repository.
 */
package app.data;

import android.os.AsyncTask;

public class ListingUpdateTask extends AsyncTask<Void,Void,Long> {
	final LookupRepository repository;
	final HelperDatabase store;
	public interface ListingTaskCallback {
	}
	Listing listing;
	public ListingUpdateTask(LookupRepository repository, Listing item, ListingTaskCallback callback) {
		this.repository= repository;
		// The database comes from the repository when the task is built.
		this.store= repository.database;
		this.listing= item;
	}
	protected Long doQuery(Void... params) {
		return store.toggleBookmark(listing);
	}
	protected void deliverResult(Long result) {
		repository.broadcastStatus(null,LookupRepository.SyncStatus.None,LookupRepository.SyncStatus.None,LookupRepository.SyncStatus.UpToDate,listing.listingId);
	}
	@SuppressWarnings("unchecked")
	@Override
	protected Long doInBackground(Void... params) {
		return doQuery(params);
	}
	@Override
	protected void onPostExecute(Long result) {
		deliverResult(result);
	}
}
