/*
 * Base RecyclerView adapter for lists of Listing objects, where each subclass decides how the
 * items are filled. Subclasses load items in onDataChanged, which setListener runs whenever a new
 * non-null listener is set, including from the constructor. readItems lets them parse a JSON array
 * into Listing objects. Each row is bound by ListingViewHolder, which fills the text fields, loads
 * a thumbnail through the shared download cache and asks the repository whether the listing is
 * bookmarked to choose which bookmark button shows. Row clicks go back through ListingListener.
 */
package app.find;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.Listing;
import app.data.LookupRepository;
import app.http.DownloadManager;

import com.welrovel.helper.ui.BitmapLoader;
import com.welrovel.helper.ui.DownloadBitmapLoader;
import com.welrovel.helper.ui.StateFlipperHost;
import com.welrovel.tnmap.R;

import json.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ListingAdapter extends RecyclerView.Adapter {
    /**
     * Application context, so the adapter and its image cache keep no reference to the Activity
     * that was passed in.
     */
    final Context appContext;
    protected ListingListener listener;
    /**
     * Raw list of Listing objects; subclasses replace it whole, and reads cast each element to
     * Listing.
     */
    protected List items;
    protected DownloadBitmapLoader imageCache;

    public ListingAdapter(Context context, ListingListener listener){
        appContext = context.getApplicationContext();
        items = new ArrayList();
        // Thumbnails are cached under the name listingThumb with the external flag, and later
        // loads default to the cached flag.
        imageCache = new DownloadBitmapLoader(appContext, "listingThumb", DownloadManager.FLAG_EXTERNAL);
        imageCache.setDefaultFlags(DownloadManager.FLAG_USE_CACHED);
        imageCache.setDecodeFlags(7);
        imageCache.setPlaceholderCallback(BitmapLoader.drawableCallback(null));
        // Goes through setListener rather than assigning the field, so a non-null listener starts
        // the subclass's onDataChanged load right away.
        setListener(listener);
    }

    /**
     * Reads each element of the current JSON array into a new Listing and keeps it only when
     * readFields reports success. Try-with-resources closes the iterator even when reading throws
     * IOException.
     */
    protected void readItems(JsonReader reader, List list) throws IOException {
        try (JsonReader.ValueIterator iter = reader.arrayValues()) {
            while (iter.hasNext()) {
                Listing item = new Listing();
                if (item.readFields(reader))
                    list.add(item);
            }
        }
    }

    public abstract int getLayoutType(StateFlipperHost host);

    public void onDataChanged() {
    }

    /**
     * Looks up the position by id and, if it is found, notifies RecyclerView of a removal at that
     * index.
     */
    public void removeItemById(long id) {
        int index = indexOfId(id);
        if (index != -1) {
            notifyItemRemoved(index);
        }
    }

    public void setListener(ListingListener listener) {
        // The identity check stops a reload when the same listener is set again; setting null
        // clears it without loading.
        if (this.listener != listener) {
            this.listener = listener;
            if (listener != null) {
                onDataChanged();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void notifyListener() {
        if (listener != null)
            listener.onRefresh(this);
    }

    public int indexOfId(long listingId){
        // Id 0 counts as no id and never matches.
        if (listingId == 0L) {
            return -1;
        }

        // Linear scan that returns the first position whose listingId matches, or -1 after the
        // loop.
        for(int i = 0; i < items.size(); ++i) {
            if (((Listing)items.get(i)).listingId == listingId) {
                return i;
            }
        }

        return -1;
    }

    public List getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Guards an empty list; otherwise position must be within range, since items.get is called
        // directly.
        if (items == null || items.isEmpty()) {
            return;
        }
        ((ListingViewHolder)holder).bind((Listing)items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (items == null || items.isEmpty()) {
            return null;
        }

        // Inflated with the parent's context and attachToRoot false, because RecyclerView attaches
        // the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listing_item, parent, false);
        return new ListingViewHolder(view);
    }

    /**
     * Base holder with a bindPosition hook that does nothing unless a subclass overrides it.
     */
    abstract class BaseListingViewHolder extends RecyclerView.ViewHolder {

        public BaseListingViewHolder(View itemView) {
            super(itemView);
        }

        public void bindPosition(int position) {
        }
    }

    /**
     * Callbacks from the adapter to its owner: item clicks, refresh requests, attachment, finished
     * data loads, and a factory for an Intent.
     */
    public interface ListingListener {
        void onItemClick(ListingAdapter adapter, Listing item);
        void onRefresh(ListingAdapter adapter);
        void onAttached(ListingAdapter adapter);
        void onDataLoaded(ListingAdapter adapter);
        Intent createIntent();
    }

    class ListingViewHolder extends BaseListingViewHolder implements View.OnClickListener {
        public final View itemView;
        public final TextView addressView;
        public final TextView phoneView;
        public final TextView titleView;
        public final ImageView thumbView;
        public final ImageButton bookmarkButton;
        public final ImageButton unbookmarkButton;

        /**
         * Listing last passed to bind, read by the click handlers.
         */
        Listing item;

        public ListingViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            titleView = itemView.findViewById(R.id.title);
            addressView = itemView.findViewById(R.id.addr);
            phoneView = itemView.findViewById(R.id.phone);
            thumbView = itemView.findViewById(R.id.thumb);
            bookmarkButton = itemView.findViewById(R.id.btn_bookmark);
            unbookmarkButton = itemView.findViewById(R.id.btn_unbookmark);
            itemView.setOnClickListener(this);
            // Both bookmark buttons share one handler, which saves the bound item as a bookmark.
            View.OnClickListener bookmarkClick = this::onBookmarkClick;
            bookmarkButton.setOnClickListener(bookmarkClick);
            unbookmarkButton.setOnClickListener(bookmarkClick);
        }

        /**
         * A non-null bookmark shows the unbookmark button and null shows the bookmark button, so
         * exactly one of the two is visible.
         */
        private void updateBookmarkState(Listing bookmark){
            if (bookmark != null){
                unbookmarkButton.setVisibility(View.VISIBLE);
                bookmarkButton.setVisibility(View.GONE);
            } else {
                unbookmarkButton.setVisibility(View.GONE);
                bookmarkButton.setVisibility(View.VISIBLE);
            }
        }

        private void onBookmarkClick(View view){
            LookupRepository.getInstance(appContext).saveBookmark(item, null);
        }

        public void bind(Listing item)
        {
            this.item = item;
            titleView.setText(item.getValueFor(appContext, "name"));
            addressView.setText(item.getValueFor(appContext, "addr"));
            phoneView.setText(item.getValueFor(appContext, "phone"));

            String imageUrl = item.getAttribute("thumb");
            // The cache key is the file name guessed from the URL; for example, a URL ending in
            // /img/a.jpg gives a.jpg.
            if (!imageUrl.isEmpty()) {
                String cacheKey = URLUtil.guessFileName(imageUrl, null, null);
                imageCache.loadUrlIntoView(thumbView, cacheKey, imageUrl,
                        null, null);
            } else {
                // For a recycled view, any pending load is cancelled first, so an earlier row's
                // image cannot land after the view is cleared.
                imageCache.cancelView(thumbView);
                thumbView.setImageDrawable(null);
            }

            LookupRepository repo = LookupRepository.getInstance(appContext);
            // The repository reports the bookmark, or null, to updateBookmarkState, which sets
            // which button is visible.
            repo.loadBookmark(item.listingId, this::updateBookmarkState);
        }

        @Override
        public void onClick(View view){
            if (listener != null)
                listener.onItemClick(ListingAdapter.this, item);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }
}
