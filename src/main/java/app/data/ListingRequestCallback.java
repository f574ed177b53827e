/*
 * Handles the HTTP response for a ListingRequest. runInBackground parses the JSON into the listing
 * and sets loaded, returning 0, or returns 1 when readFields rejects it. onSuccess turns that code
 * into markComplete or markFailed, and onStart reports Running to the weakly held listener.
 */
package app.data;

import app.http.Http;

import json.JsonReader;

import loading.LoadStateBase;

import java.io.IOException;

class ListingRequestCallback implements Http.Listener {
	final LoadStateBase base;
	final ListingRequest request;
	ListingRequestCallback(ListingRequest request, LoadStateBase base) {
		this.request= request;
		this.base= base;
	}
	@Override
	public int runInBackground(Object extra, JsonReader in) throws IOException {
		if (!request.listing.readFields(in)) {
			return 1;
		}
		request.listing.loaded= true;
		return 0;
	}
	@Override
	public void onStart(Object extra) {
	 	request.listing.notifyListener(request.listenerRef,LookupRepository.SyncStatus.Running);
	}
	@Override
	public void onSuccess(Object extra, int result) {
		if (result==0)
			base.markComplete();
		else
			base.markFailed(result,null);
	}
	@Override
	public void onFailure(Object extra, Exception failure) {
		// Transport failures use code -1, apart from the parse rejection code 1.
		base.markFailed(-1,failure);
	}
}
