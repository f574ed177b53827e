/*
 * Shows a block of filter rows (search field, org, unit, kind and district dropdowns, action
 * buttons, banner) ahead of the listing rows that ListingAdapter holds, shifting every listing
 * position by the number of filter rows. The filter values live in the public string fields; the
 * dropdown and search holders write them and call buildSections so that dependent rows appear or
 * vanish. getLayoutType turns those fields plus the listener's intent into a find request, logs it
 * through Analytics and fetches it. On success it replaces items and moves the host to state 5,
 * and on any error to state 4.
 */
package app.find;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.ApiConfig;
import app.data.DistrictItem;
import app.data.ItemCache;
import app.data.LabeledItem;
import app.data.LookupRepository;
import app.data.UnitItem;
import app.http.Http;
import app.http.DownloadManager;
import app.http.UrlBuilder;
import com.welrovel.helper.ui.BitmapLoader;
import com.welrovel.helper.ui.BitmapSampler;
import com.welrovel.helper.ui.DownloadBitmapLoader;
import com.welrovel.helper.ui.Spinner;
import com.welrovel.helper.ui.StateFlipperHost;
import com.welrovel.tnmap.Analytics;
import com.welrovel.tnmap.R;
import json.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FindAdapter extends ListingAdapter  {
    /**
     * Banner image loader, set up once in the constructor and used only by BannerViewHolder.
     */
    protected DownloadBitmapLoader imageLoader;
    /**
     * Filter values are the keys of the chosen LabeledItems, with "" meaning unset; for district,
     * "" searches around the intent's coordinates and "all" sends no location filter at all.
     */
    public String org = "";
    public String unit = "";
    public String kind = "";
    public String district = "";
    public String keyword = "";
    /**
     * Set when the user picks a district, so that typing a keyword does not replace that choice
     * with "all".
     */
    public boolean districtSelected = false;

    /**
     * Adapter positions below this count are filter rows, and positions at or above it map to the
     * parent's listing rows.
     */
    protected int sectionCount() {
        return sections.size();
    }

    /**
     * Each id doubles as the view type matched in onCreateViewHolder, where type 0 goes to the
     * parent, so no section id may be 0; titleRes is 0 for rows without a dropdown and identifies
     * the dropdown rows at bind time.
     */
    enum Section {
        Title(1, 0),
        Org(2, R.string.filter_org),
        Unit(3, R.string.filter_unit),
        Kind(4, R.string.filter_kind),
        District(5, R.string.filter_district),
        Action(6, 0),
        Banner(7, 0);

        public int id;
        public int titleRes;

        Section(int id, int titleRes) {
            this.id = id;
            this.titleRes = titleRes;
        }
    }

    /**
     * Rows in display order, replaced wholesale by buildSections.
     */
    ArrayList sections;


    public FindAdapter(Context appContext, ListingListener listener) {
        super(appContext, listener);
        imageLoader = new DownloadBitmapLoader(this.appContext, "bannerThumb", DownloadManager.FLAG_EXTERNAL);
        imageLoader.setDefaultFlags(DownloadManager.FLAG_USE_CACHED);
        imageLoader.setDecodeFlags(3);
        imageLoader.setPlaceholderCallback(BitmapLoader.drawableCallback(null));
        // With every field empty this yields five rows: Title, Org, District, Action, Banner.
        buildSections();
    }

    /**
     * Rows depend on the filters: with keyword empty, org "A" and unit "", the rows are Title,
     * Org, Unit, District, Action, Banner (six); any keyword collapses them to Title, District,
     * Action, Banner (four). The full change notice is needed because both the row count and the
     * view types at each position can shift.
     */
    public void buildSections() {
        sections = new ArrayList();
        sections.add(Section.Title);

        if (keyword.isEmpty()) {
            sections.add(Section.Org);
            if (!org.isEmpty()) {
                sections.add(Section.Unit);
                if (!unit.isEmpty())
                    sections.add(Section.Kind);
            }
        }
        sections.add(Section.District);
        sections.add(Section.Action);
        sections.add(Section.Banner);

        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        int size = sectionCount();
        // Filter rows plus the parent's listing rows.
        return size + super.getItemCount() ;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with five filter rows, position 7 asks the parent for its type at position 2.
        int size = sectionCount();
        if (position >= size)
            return super.getItemViewType(position - size);

        return ((Section)sections.get(position)).id;

    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int size = sectionCount();
        if (position >= size) {
            // Same offset as getItemViewType, so the parent sees only its own positions.
            super.onBindViewHolder(holder, position - size) ;
        } else
            ((BaseListingViewHolder) holder).bindPosition(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // Type 0 belongs to the parent's listing rows.
        if(viewType == 0)
            return super.onCreateViewHolder(parent, viewType);

        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listing_find_title, parent, false);
                return new SearchViewHolder(view);

            // All four filter dropdowns share one layout; DropdownViewHolder tells them apart when
            // bound, through the section's titleRes.
            case 2:
            case 3:
            case 4:
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listing_find_dropdown, parent, false);
                return new DropdownViewHolder(view);

            case 6:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listing_find_actions, parent, false);
                return new ActionsViewHolder(view);

            case 7:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listing_banner, parent, false);
                return new BannerViewHolder(view);
        }

        // Any type not handled above yields no holder.
        return null;
    }

    @Override
    public int getLayoutType(StateFlipperHost host) {
        // Without a listener there is no intent to build from, so no request is made.
        if (listener == null)
            return 0;

        InputMethodManager ipm =  (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        ipm.hideSoftInputFromWindow(host.getFlipper().getWindowToken(), 0);

        // The intent supplies the search centre x, y and radius r; the numeric defaults below
        // apply when it lacks those extras.
        Intent intent = listener.createIntent();

        // The request is started here and answered later; the method returns 2 at once, and the
        // callbacks move the host to 5 or 4.
        UrlBuilder request = ApiConfig.getInstance(appContext).newRequest().appendPath("listing/find.aspx");

        // An empty district means a nearby search by coordinates; "all" falls through and adds
        // neither coordinates nor a district.
        if (district.isEmpty()) {
            request.appendQuery("x", Double.toString(intent.getDoubleExtra("x", 120.227)))
                    .appendQuery("y", Double.toString(intent.getDoubleExtra("y", 22.9997)))
                    .appendQuery("r", Double.toString(intent.getFloatExtra("r", 2.0f)));

        } else if (!district.equals("all")) {

            String districtKey = district;
            // When the cache knows this district, the cached DistrictItem's key is sent in place
            // of the stored value.
            Integer index = (Integer) ItemCache.indexByKey.get(districtKey);
            if (index >= 0)
                districtKey = ((DistrictItem) ItemCache.items.get(index)).key;

            request.appendQuery("district", districtKey);
        }

        Bundle bundle = new Bundle();

        // A keyword replaces the org, unit and kind filters: the keys of the matching kinds are
        // joined with commas, so keys "12" and "15" give "12,15", and no match sends "?".
        String keywordKey = "";
        if (!keyword.isEmpty()) {
            List list = LookupRepository.getInstance(appContext).searchKinds(keyword);
            if (list != null && list.size() > 0) {
                for (LabeledItem item : (List<UnitItem>) list) {
                    if (!keywordKey.isEmpty())
                        keywordKey = keywordKey + ",";

                    keywordKey = keywordKey + item.key;
                }
            } else
                keywordKey = "?";

            request.appendQuery("kind", keywordKey);
        } else {
            // Each level is sent only below the one above it, mirroring the rows buildSections
            // shows: unit only with org, kind only with unit.
            if (!org.isEmpty()) {
                request.appendQuery("org", org);
                if (!unit.isEmpty()) {
                    request.appendQuery("unit", unit);
                    if (!kind.isEmpty())
                        request.appendQuery("kind", kind);
                }
            }
        }

        // The log carries the raw org, unit and kind even on keyword searches, with the joined
        // kind keys as the keyword and the coordinates whatever the district; r is read as a float
        // and stored as a double.
        bundle.putString("org", org);
        bundle.putString("unit", unit);
        bundle.putString("kind", kind);
        bundle.putString("keyword", keywordKey);
        bundle.putDouble("x", intent.getDoubleExtra("x", 120.227));
        bundle.putDouble("y", intent.getDoubleExtra("y", 22.9997));
        bundle.putDouble("r", intent.getFloatExtra("r", 2.0f));

        Analytics.logSearch(appContext, bundle);

        Http.fetch(request.toUrl(), new Http.Listener() {

            @Override
            public void onStart(Object ctx) {

            }

            // Read on the request thread, handed to items on the UI thread with the change notice.
            ArrayList result;

            @Override
            public int runInBackground(Object ctx, JsonReader reader) throws IOException {
                // A fresh list on each parse, so a failed parse never touches the live items.
                result = new ArrayList();

                // Walks the top-level names: a nonzero "r" ends parsing at once and becomes the
                // result code, and "list" is filled through the parent's readItems; with no
                // nonzero "r" the code is 0.
                Iterator<String> i = reader.objectNames().iterator();
                while (i.hasNext()) {
                    String name = i.next();
                    if (name.equals("r")) {
                        int r = reader.nextInt();
                        Log.v("ListingAdapter", "onInit r=" + r);
                        if (r != 0)
                            return r;
                    } else if (name.equals("list"))
                        readItems(reader, result);
                }

                return 0;
            }

            // r is the code returned by runInBackground; only 0 swaps in the parsed list, tells
            // the listener and selects state 5.
            public void onSuccess(Object ctx, int r) {
                if (r == 0) {
                    items = result;
                    notifyDataSetChanged();
                    listener.onDataLoaded(FindAdapter.this);
                    host.setState(5);
                } else
                    host.setState(4);
            }

            public void onFailure(Object ctx, Exception ex) {
                // Items stay as they were when the request itself fails.
                host.setState(4);
            }

        }, null);

        return 2;
    }

    @Override
    public int indexOfId(long id) {
        // Shifts the parent's index past the filter rows; -1 (not found) is passed through
        // unshifted.
        int index = super.indexOfId(id);
        if (index == -1)
            return -1;

        return index + sectionCount();
    }

    /**
     * One holder class serves all four dropdown rows; which filter it edits is fixed by titleRes
     * on each bind, so callbacks always act on the row last bound.
     */
    class DropdownViewHolder extends BaseListingViewHolder implements AdapterView.OnItemSelectedListener {
        int titleRes;
        public final Spinner spinner;
        public final TextView titleView;

        public DropdownViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
            spinner = view.findViewById(R.id.content);
            spinner.setOnItemSelectedListener(this);
        }

        @Override
        public void bindPosition(int position) {
            // Both switches below and the selection callbacks tell the sections apart by titleRes,
            // not by id.
            titleRes = ((Section)sections.get(position)).titleRes;

            titleView.setText(titleRes);
            // A new list adapter on every bind, because the kind choices depend on unit and the
            // unit choices on org.
            ArrayAdapter adapter = null;

            switch (titleRes) {
                case R.string.filter_district:
                    adapter = new ArrayAdapter(appContext, R.layout.dd_item,
                            LookupRepository.getInstance(appContext).getOrgFilter(R.string.filter_nearby, R.string.filter_all_district));
                    break;

                case R.string.filter_kind:
                    adapter = new ArrayAdapter(appContext, R.layout.dd_item,
                            LookupRepository.getInstance(appContext).getKinds(unit, R.string.filter_any));
                    break;

                case R.string.filter_org:
                    adapter = new ArrayAdapter(appContext, R.layout.dd_item,
                            LookupRepository.getInstance(appContext).getOrgs(R.string.filter_any));
                    break;

                case R.string.filter_unit:
                    adapter = new ArrayAdapter(appContext, R.layout.dd_item,
                            LookupRepository.getInstance(appContext).getUnits(org, R.string.filter_any));
                    break;
            }

            // Only dropdown sections reach this holder, so this return covers a titleRes the
            // switch does not know.
            if (adapter == null)
                return;

            adapter.setDropDownViewResource(R.layout.dd_item_open);
            spinner.setAdapter(adapter);

            // The filter's current value, so a rebind shows the stored choice rather than the
            // first entry.
            String key = null;
            switch (titleRes) {
                case R.string.filter_district:
                    key = district;
                    break;

                case R.string.filter_kind:
                    key = kind;
                    break;

                case R.string.filter_org:
                    key = org;
                    break;

                case R.string.filter_unit:
                    key = unit;
                    break;
            }

            if (key == null)
                return;

            selectSpinnerItem(key);
        }

        /**
         * An empty key selects position 0 unless the current item already has an empty key; a key
         * equal to the current one does nothing; otherwise the first item with that key is
         * selected, so keys "", "A", "B" and key "B" select position 2, and an unknown key leaves
         * the selection alone.
         */
        void selectSpinnerItem(String key) {
            int count = spinner.getCount();
            LabeledItem selectedItem = (LabeledItem) spinner.getSelectedItem();
            String selKey = selectedItem == null ? "" : selectedItem.key;

            int i = 0;
            if (key == null || key.length() == 0) {
                if (selKey.length() == 0)
                    return;
            }else if (key.equals(selKey))
                return;
            else {
                for(; i < count; i++) {
                    selectedItem = (LabeledItem) spinner.getItemAtPosition(i);
                    if (selectedItem != null) {
                        if (selectedItem.key.equals(key))
                            break;
                    }
                }
                if (i >= count)
                    return;
            }

            spinner.setSelection(i);
        }


        @Override
        public void onItemSelected(AdapterView parent, View view, int position, long id) {
            LabeledItem selectedItem = (LabeledItem) parent.getItemAtPosition(position);
            String key = selectedItem.key;
            // Org and unit rebuild the rows only when the value really changes, because the
            // rebuild rebinds these rows and would otherwise select again; kind and district have
            // no dependent rows, so they are just stored.
            switch (titleRes) {
                case R.string.filter_org:
                    if (!org.equals(key)) {
                        org = key;
                        buildSections();
                    }
                    break;

                case R.string.filter_unit:
                    if (!unit.equals(key)) {
                        unit = key;
                        buildSections();
                    }
                    break;

                case R.string.filter_kind:
                    kind = key;
                    break;

                case R.string.filter_district:
                    district = key;
                    // Marks an explicit choice that keyword entry must keep.
                    districtSelected = true;
                    break;
            }
        }


        @Override
        public void onNothingSelected(AdapterView parent) {
            // Clears the matching filter without rebuilding rows.
            switch(titleRes) {
                case R.string.filter_org:
                    org = "";
                    break;

                case R.string.filter_unit:
                    unit = "";
                    break;

                case R.string.filter_kind:
                    kind = "";
                    break;

                case R.string.filter_district:
                    district = "";
                    districtSelected = false;
                    break;
            }
        }
    }


    /**
     * hasKeyword records whether the keyword was non-empty at the last check, so only a change
     * between empty and non-empty reshapes the rows.
     */
    class SearchViewHolder extends BaseListingViewHolder {
        public final EditText searchField;
        public final ImageView imageButton;
        public boolean hasKeyword = false;

        public SearchViewHolder(View view) {
            super(view);

            searchField = view.findViewById(R.id.search);
            imageButton = view.findViewById(R.id.img);

            // Hides the keyboard and hands off to the listener, the same as the Search button.
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager ipm =  (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    ipm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    listener.onAttached(FindAdapter.this);
                }
            });

            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_DONE:
                            boolean has = !keyword.isEmpty();
                            // Rebuilds only when keyword presence differs from the rows shown,
                            // which have the org row only without a keyword.
                            if (has == sections.contains(Section.Org)) {
                                hasKeyword = has;
                                getOuter().buildSections();
                            }

                            InputMethodManager ipm =  (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            ipm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            return true;
                    }

                    // Other editor actions return false so that their default handling runs.
                    return false;
                }
            });

            searchField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit updates the shared keyword at once, so getLayoutType always sees
                    // the current text.
                    keyword = s.toString();

                    boolean has = keyword.isEmpty() == false;
                    if (has != hasKeyword) {

                        // On the first non-empty keyword the district becomes "all" unless the
                        // user chose one, so a keyword search is not limited to the coordinates.
                        if (has) {
                            FindAdapter outer = getOuter();
                            if (!outer.districtSelected)
                                outer.district = "all";
                        }

                        hasKeyword = has;

                        // Clearing the keyword rebuilds at once to bring back the org rows, while
                        // a new keyword leaves them until Done; focus is requested in a posted
                        // task so that it runs after the rebuild's change notice.
                        if (!hasKeyword) {
                            getOuter().buildSections();
                            searchField.post(new Runnable() {
                                @Override
                                public void run() {
                                    searchField.requestFocus();
                                }
                            });
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
            });
        }

        @Override
        public void bindPosition(int position) {
            // Set before setText, so that the text watcher fired by setText sees no change of
            // state and does not rebuild.
            hasKeyword = !keyword.isEmpty();
            searchField.setText(keyword);
        }

        /**
         * Gives the anonymous listeners, where this is the listener, a handle on the adapter.
         */
        final FindAdapter getOuter() {
            return FindAdapter.this;
        }
    }

    class ActionsViewHolder extends BaseListingViewHolder {

        public ActionsViewHolder(View view) {
            super(view);
            Button buttonClear = view.findViewById(R.id.action_clear);
            Button buttonSearch = view.findViewById(R.id.action_search);

            buttonClear.setOnClickListener(v -> clearFilters(view, v));

            buttonSearch.setOnClickListener(v -> submitSearch(view, v));
        }

        private void clearFilters(View view, View v) {
            // Resets every filter and the district choice; the rebuild restores the full rows, and
            // rebinding the title row empties the search field.
            org = unit = kind = district = keyword = "";
            districtSelected = false;

            InputMethodManager ipm =  (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            ipm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            buildSections();
        }

        private void submitSearch(View view, View v) {
            InputMethodManager ipm =  (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            ipm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // Only the listener is told; this holder starts no request itself.
            listener.onAttached(FindAdapter.this);
        }
    }

    class BannerViewHolder extends BaseListingViewHolder {
        public final ImageView bannerImage;

        public BannerViewHolder(View view) {
            super(view);
            bannerImage = view.findViewById(R.id.img);
        }

        @Override
        public void bindPosition(int position) {

            // deferred until layout so the image view has its final size
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    // A non-empty banner URL is downloaded into a file named after the URL;
                    // otherwise the bundled default banner is decoded to the view's current width
                    // and height.
                    String url = LookupRepository.getInstance(appContext).getBanner();
                    if (url != null && !url.isEmpty()) {
                        getOuter().imageLoader.loadUrlIntoView(bannerImage,
                                URLUtil.guessFileName(url, null, null), // file name
                                url, null, null);
                    } else {
                        bannerImage.setImageBitmap(BitmapSampler.decodeResource(
                                getOuter().appContext.getResources(), R.drawable.default_banner,
                                bannerImage.getWidth(), bannerImage.getHeight(),
                                3));
                    }
                }
            });
        }

        /**
         * Lets the posted task reach the adapter's loader and context.
         */
        final FindAdapter getOuter() {
            return FindAdapter.this;
        }
    }

}
