/*
 * Shows one listing in a summary pane: name, address, phone, a thumbnail, a collapsible
 * description, and buttons for the web page, a map search, the dialer, the AR view, sharing,
 * feedback and bookmarking. onCreateView finds the views and wires the buttons. setListing then
 * stores the listing, starts a loader if the listing is not yet loaded, and calls bindListing to
 * fill the views. bindListing runs again when the loader reports UpToDate or when a broadcast
 * reports a bookmark change for the same listing. The web, map, dial, AR, share and feedback
 * handlers also log an Analytics item action.
 */
package com.welrovel.tnmap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;

import com.welrovel.helper.ui.BitmapLoader;
import com.welrovel.helper.ui.DownloadBitmapLoader;

import app.data.Listing;
import app.data.LookupRepository;
import app.http.DownloadManager;
import loading.LoadStateBase;

public class SummaryPaneFragment extends Fragment implements Listing.ListingListener
{
    /**
     * Every handler and bindListing dereference this, so no button may fire before setListing has
     * run.
     */
    Listing listing;
    private DownloadBitmapLoader thumbLoader;
    /**
     * Loader for a listing that was not loaded when it was set. It is paused and resumed with the
     * fragment, and replaced when another unloaded listing arrives.
     */
    private LoadStateBase listingWatcher;

    ImageView thumb;
    TextView title, addr, phone;
    ImageButton bookmarkButton, unbookmarkButton;
    View webButton, dirButton, phoneButton, arButton, shareButton,
        modifyButton;
    ScrollView contentScroll;
    TextView content;
    CheckBox contentToggle;
    /**
     * Active only between onResume and onPause, so broadcasts sent while paused are missed. It
     * rebinds only when the intent's listing id equals the current listing's id and its bookmark
     * status is not None. A missing listing extra reads as 0.
     */
    final BroadcastReceiver listingReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LookupRepository.SyncStatus bookmarkStatus =
                (LookupRepository.SyncStatus)intent.getSerializableExtra
                    ("bookmark");
            long id = intent.getLongExtra("listing", 0);
            if (bookmarkStatus != LookupRepository.SyncStatus.None &&
                listing != null &&
                id == listing.listingId)
            {
                bindListing();
            }
        }
    };

    private void openWebsite(View view)
    {
        String webstr = listing.getAttribute("web");
        if (!webstr.startsWith("http://") && !webstr.startsWith("https://"))
        {
            webstr = "http://" + webstr;
        }
        Intent viewweb = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(webstr));
        getContext().startActivity(viewweb);
        Analytics.logItemAction(getContext(), listing.getIdText(),
            Analytics.ItemAction.WEB);
    }

    private void openMaps(View view)
    {
        // The address is URL-encoded into the query, so its spaces and commas survive.
        String url = "http://maps.google.com/maps?q=" + Uri.encode(listing.getAttribute("addr"));
        Intent maps = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        getContext().startActivity(maps);
        Analytics.logItemAction(getContext(), listing.getIdText(),
            Analytics.ItemAction.NAVI);
    }

    private void dialPhone(View view)
    {
        String phoneStr = listing.getAttribute("phone");
        // Keep only digits; stop at the first non-digit once more than six digits are collected.
        StringBuilder d = new StringBuilder();
        // Example: "06 1234 5678 ext 9" collects 06, then 1234; at six digits the next space is
        // skipped. Then 5678 is collected, and the space after it comes with ten digits, so the
        // loop stops at 0612345678 and drops the extension.
        for (int i = 0; i < phoneStr.length(); i++)
        {
            char c = phoneStr.charAt(i);
            if (c >= '0' && c <= '9')
            {
                d.append(c);
            }
            else if (d.length() > 6)
                break;
        }
        phoneStr = d.toString();
        // A result without a leading zero gets 06 prefixed, so 1234567 dials 061234567. An empty
        // result becomes just 06.
        if (!phoneStr.startsWith("0"))
        {
            phoneStr = "06" + phoneStr;
        }
        Uri number = Uri.parse("tel:" + phoneStr);
        Intent dial = new Intent(Intent.ACTION_DIAL, number);
        getContext().startActivity(dial);
        Analytics.logItemAction(getContext(), listing.getIdText(),
            Analytics.ItemAction.DIAL);
    }

    private void openAr(View view)
    {
        Intent arcam = new Intent(getContext(), ARActivity.class);
        arcam.putExtra("listing", listing);
        arcam.putExtra("allowar", false);
        getActivity().startActivity(arcam);
        Analytics.logItemAction(getContext(), listing.getIdText(),
            Analytics.ItemAction.AR);
    }

    private void shareListing(View view)
    {
        String name = listing.getValueFor(getContext(), "name");
        String addr = listing.getValueFor(getContext(), "addr");
        String phone = listing.getValueFor(getContext(), "phone");
        String web = listing.getValueFor(getContext(), "web");
        StringBuilder body = new StringBuilder();
        // Body lines are separated by CRLF. The name is always written, then the address, phone
        // and web only when non-empty, then a map link when there is an address, and finally a
        // download line. A null name is appended as the text null.
        body.append(name).append("\r\n");
        if (addr != null && addr.length() > 0)
        {
            body.append(addr).append("\r\n");
        }
        if (phone != null && phone.length() > 0)
        {
            body.append(phone).append("\r\n");
        }
        if (web != null && web.length() > 0)
        {
            body.append(web).append("\r\n");
        }
        if (addr != null && addr.length() > 0)
        {
            body.append("\r\n");
            body.append("http://maps.google.com/maps?q=");
            body.append(Uri.encode(addr)).append("\r\n");
        }
        body.append("\r\n")
                .append(getString(R.string.cap_downloadapp))
                .append(" ").append("https://map.example/")
                .append("app_dl.aspx");
        // Logged before the chooser opens, so a share the user cancels is still counted.
        Analytics.logItemAction(getContext(), listing.getIdText(),
            Analytics.ItemAction.SHARE);
        ShareCompat.IntentBuilder.from(getActivity())
            .setType("text/plain")
            .setChooserTitle(String.format(getString(R.string.title_share), name))
            .setText(body.toString())
            .startChooser();
    }

    /**
     * INVISIBLE rather than GONE keeps space for both buttons in the layout, so swapping them does
     * not move the views around them. A null bookmark means the listing is not bookmarked.
     */
    private void updateBookmarkButtons(Listing bookmark)
    {
        if (bookmark != null)
        {
            unbookmarkButton.setVisibility(View.VISIBLE);
            bookmarkButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            unbookmarkButton.setVisibility(View.INVISIBLE);
            bookmarkButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers the receiver and resumes any pending load. onPause undoes both, so the two must stay
     * paired.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        LookupRepository lr = LookupRepository.getInstance(getContext());
        lr.registerReceiver(listingReceiver);
        if (listingWatcher != null)
            listingWatcher.resume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LookupRepository lr = LookupRepository.getInstance(getContext());
        lr.unregisterReceiver(listingReceiver);
        if (listingWatcher != null)
            listingWatcher.pause();
    }

    /**
     * Truncates toward zero. Example: 18 sp at a scaled density of 2.0 gives 36 px; 150 sp at
     * 2.625 gives 393.75, returned as 393.
     */
    public int spToPx(float sp)
    {
        float px =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getResources().getDisplayMetrics());
        return (int) px;
    }

    public void disableArButton() {
        arButton.setEnabled(false);
    }

    /**
     * Passing the same object again does nothing. An unloaded item gets a new loader with this
     * fragment as its listener, after the previous loader is paused. bindListing then runs at
     * once, so item must be non-null and the views from onCreateView must already exist.
     */
    public void setListing(Listing item)
    {
        if (item != listing)
        {
            listing = item;

            if (!item.loaded)
            {
                if (listingWatcher != null)
                {
                    listingWatcher.pause();
                    listingWatcher = null;
                }
                listingWatcher = listing.createLoader(getContext(), this);
            }
            bindListing();

        }
    }

    /**
     * setCheckbox is false when called from the checkbox listener, which keeps setChecked from
     * changing the box it is reacting to. Collapsed, the text is limited to one line in an 18 sp
     * tall scroll area; expanded, it has no line limit inside 150 sp.
     */
    void setContentExpanded(boolean expanded, boolean setCheckbox)
    {
        RelativeLayout.LayoutParams scrollLayout = (RelativeLayout.LayoutParams)
            contentScroll.getLayoutParams();
        final int maxLines = 1;
        if (expanded)
        {
            scrollLayout.height = spToPx(150);
            content.setMaxLines(Integer.MAX_VALUE);
            if (setCheckbox)
                contentToggle.setChecked(true);
        }
        else
        {
            scrollLayout.height = spToPx(18);
            content.setMaxLines(maxLines);
            if (setCheckbox)
                contentToggle.setChecked(false);
        }

        contentScroll.setLayoutParams(scrollLayout);

        String contentvalue = listing.getValueFor(getContext(), "content");
        content.setText(contentvalue);
        // An empty description hides both the text area and the toggle. getValueFor must not
        // return null here, or isEmpty throws.
        if (contentvalue.isEmpty())
        {
            contentScroll.setVisibility(View.GONE);
            contentToggle.setVisibility(View.GONE);
        }
        else
        {
            contentScroll.setVisibility(View.VISIBLE);

            if (expanded)
            {
                contentToggle.setVisibility(View.VISIBLE);
            }
            else
            {
                // If ellipsized, then show checkbox. This must be evaluated
                // in event loop, so do it in a post.
                content.post(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        Layout layout = content.getLayout();
                        boolean ellipsized = false;
                        // A null layout means the text has not been laid out yet, and it leaves
                        // the toggle hidden.
                        if (layout != null)
                        {
                            int lines = layout.getLineCount();
                            // Only the last line is checked, because with one line allowed any cut
                            // text is counted there.
                            if (lines > 0)
                                ellipsized = (layout.getEllipsisCount(lines - 1)) > 0;
                        }
                        contentToggle.setVisibility(ellipsized ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Always collapses the description and resets the toggle, so a rebind from the loader or the
     * receiver also collapses text the user had expanded.
     */
    void bindListing()
    {
        title.setText(listing.getValueFor(getContext(), "name"));
        addr.setText(listing.getValueFor(getContext(), "addr"));
        phone.setText(listing.getValueFor(getContext(), "phone"));

        setContentExpanded(false, true);

        String thumbUrl = listing.getAttribute("thumb");
        if (thumbUrl.isEmpty())
        {
            thumb.setImageDrawable(null);
        }
        else
        {
            // The cache key is the file name guessed from the URL, so thumbnails whose URLs end in
            // the same file name share one cache entry.
            String cacheKey = URLUtil.guessFileName(thumbUrl, null, null);

            thumbLoader.loadUrlIntoView(thumb, cacheKey, thumbUrl, null,
                    null);
        }

        // These three buttons depend on whether the attribute is present; the AR, share and
        // feedback buttons are not touched here. The bookmark query after this reports back
        // through a callback to updateBookmarkButtons.
        webButton.setEnabled(listing.hasAttribute("web"));
        dirButton.setEnabled(listing.hasAttribute("addr"));
        phoneButton.setEnabled(listing.hasAttribute("phone"));

        // Query bookmark status.
        LookupRepository.getInstance(getContext()).loadBookmark(listing.listingId,
                bookmark -> updateBookmarkButtons(bookmark));
    }

    //region Listing.ListingListener
    @Override
    public void onStateChanged(Listing listing,
                               LookupRepository.SyncStatus state)
    {
        // Other states are ignored, so a listing that fails to load keeps showing what was bound
        // when it was set.
        if (state == LookupRepository.SyncStatus.UpToDate)
        {
            bindListing();
        }
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.fragment_summarypane,
            container, false);
        // Created with the view, before any bindListing call needs it to load a thumbnail.
        thumbLoader = new DownloadBitmapLoader(getContext(), "listingThumb", DownloadManager.FLAG_EXTERNAL);

        thumbLoader.setDefaultFlags(DownloadManager.FLAG_USE_CACHED);
        thumbLoader.setDecodeFlags(7);
        thumbLoader.setPlaceholderCallback(BitmapLoader.drawableCallback(null));

        title = result.findViewById(R.id.title);
        addr = result.findViewById(R.id.addr);
        phone = result.findViewById(R.id.phone);
        thumb = result.findViewById(R.id.thumb);
        bookmarkButton = result.findViewById(R.id.btn_bookmark);
        unbookmarkButton = result.findViewById(R.id.btn_unbookmark);
        webButton = result.findViewById(R.id.btn_web);
        dirButton = result.findViewById(R.id.btn_dir);
        phoneButton = result.findViewById(R.id.btn_phone);
        arButton = result.findViewById(R.id.btn_ar);
        shareButton = result.findViewById(R.id.btn_share);
        modifyButton = result.findViewById(R.id.btn_modify);
        contentScroll = result.findViewById(R.id.content_scroll);
        content = result.findViewById(R.id.content);
        contentToggle = result.findViewById(R.id.content_toggle);

        webButton.setOnClickListener(this::openWebsite);
        dirButton.setOnClickListener(this::openMaps);
        phoneButton.setOnClickListener(this::dialPhone);
        arButton.setOnClickListener(this::openAr);
        shareButton.setOnClickListener(this::shareListing);
        modifyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Analytics.logItemAction(getContext(), listing.getIdText(),
                    Analytics.ItemAction.FEEDBACK);
                Intent feedback = new Intent(getContext(), SubmitListingActivity.class);
                feedback.putExtra("Listing", listing);
                startActivity(feedback);
            }
        });
        // Both bookmark buttons save the listing with no callback. Their visibility changes only
        // when bindListing runs again, for example from listingReceiver.
        View.OnClickListener bookmarkListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LookupRepository.getInstance(getContext()).saveBookmark(listing, null);
            }
        };
        // Passes false for setCheckbox so the checked state it reacts to is not set again.
        contentToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                setContentExpanded(b, false);
            }
        });
        bookmarkButton.setOnClickListener(bookmarkListener);
        unbookmarkButton.setOnClickListener(bookmarkListener);

        return result;
    }
}
