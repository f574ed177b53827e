/*
 * Loader for one listing: load builds the listing/get.aspx request with the listing's id and
 * starts Http.fetch with a ListingRequestCallback bound to the given LoadStateBase. It returns 2
 * at once, before any response arrives.
 */
package app.data;

import android.content.Context;

import app.http.Http;
import app.http.UrlBuilder;

import loading.LoadStateBase;

import java.lang.ref.WeakReference;

class ListingRequest implements LoadStateBase.Loader {
	final Listing listing;
	final Context context;
	final WeakReference listenerRef;
	ListingRequest(Listing listing, Context context, WeakReference listenerRef) {
		this.listing= listing;
		this.context= context;
		this.listenerRef= listenerRef;
	}
	@Override
	public int load(LoadStateBase state) {
		UrlBuilder request= ApiConfig.getInstance(context).newRequest()
			.appendPath("listing/get.aspx")
			.appendQuery("id",Long.toString(listing.listingId));
		Http.fetch(request.toUrl(),new ListingRequestCallback(this,state),null);
		return 2;
	}
}
