/*
 * Listing adapter filled from the repository's bookmarks. onDataChanged replaces the items and
 * tells the listener. getLayoutType reloads them every time it is called, then returns 5.
 */
package app.find;

import android.content.Context;

import app.data.LookupRepository;

import com.welrovel.helper.ui.StateFlipperHost;

public class DefaultListingAdapter extends ListingAdapter {
    public DefaultListingAdapter(Context context, ListingListener listener) {
        super(context, listener);
    }

    @Override
    public void onDataChanged() {
        // With no listener nothing loads; setListener triggers the load once a listener is set.
        if (listener == null)
            return;

        LookupRepository repo = LookupRepository.getInstance(appContext);
        items = repo.getBookmarks();
        notifyDataSetChanged();
        listener.onDataLoaded(this);
    }

    @Override
    public int getLayoutType(StateFlipperHost host) {
        onDataChanged();
        return 5;
    }
}
