package com.welrovel.tnmap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.LookupRepository;
import app.find.DefaultListingAdapter;
import app.find.FindAdapter;
import app.find.ListingAdapter;
import app.ui.DividerDecoration;
import app.ui.LoadingView;

/**
 * Side pane of the map screen: one list showing either the search form with its results
 * (findAdapter) or the saved listings, wrapped by a loading view whose loader is the shown
 * adapter's getLayoutType. Expanding runs that loader; collapsing leaves only the tab row.
 */
public class SidePaneFragment extends Fragment {
    public FindAdapter findAdapter;
    DefaultListingAdapter bookmarkAdapter;
    ListingAdapter shownAdapter;

    RecyclerView listView;
    LoadingView loadingView;
    View listContainer;
    Button expandButton;
    boolean expanded = true;

    /**
     * Synced lookup tables refill the filter rows; a bookmark change reloads the saved list or
     * rebinds the row of that listing.
     */
    final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (findAdapter == null)
                return;
            if (intent.getSerializableExtra("init") == LookupRepository.SyncStatus.UpToDate)
                findAdapter.buildSections();
            if (intent.hasExtra("bookmark")) {
                if (shownAdapter == bookmarkAdapter)
                    bookmarkAdapter.onDataChanged();
                int index = findAdapter.indexOfId(intent.getLongExtra("listing", 0));
                if (index != -1)
                    findAdapter.notifyItemChanged(index);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sidepane, container, false);
        listContainer = view.findViewById(R.id.list_container);
        listView = view.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.addItemDecoration(new DividerDecoration());

        loadingView = new LoadingView(getContext());
        loadingView.wrapContent(listView);

        view.findViewById(R.id.tab_find).setOnClickListener(v -> show(findAdapter));
        view.findViewById(R.id.tab_bookmarks).setOnClickListener(v -> show(bookmarkAdapter));
        expandButton = view.findViewById(R.id.btn_expand);
        expandButton.setOnClickListener(v -> setExpanded(!expanded));
        return view;
    }

    /**
     * Creates both adapters for the listener and shows the search form. Needs the view.
     */
    public void setListener(ListingAdapter.ListingListener listener) {
        findAdapter = new FindAdapter(getContext(), listener);
        bookmarkAdapter = new DefaultListingAdapter(getContext(), listener);
        shownAdapter = findAdapter;
        listView.setAdapter(findAdapter);
        loadingView.setTask(state -> shownAdapter.getLayoutType(loadingView));
        findAdapter.notifyListener();
    }

    /**
     * Puts the adapter in the list, lets the listener follow it and loads it expanded.
     */
    void show(ListingAdapter adapter) {
        if (adapter == null)
            return;
        if (adapter != shownAdapter) {
            shownAdapter = adapter;
            listView.setAdapter(adapter);
            adapter.notifyListener();
        }
        setExpanded(true);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        listContainer.setVisibility(expanded ? View.VISIBLE : View.GONE);
        expandButton.setText(expanded ? R.string.btn_hide : R.string.btn_list);
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setListPaneVisible(expanded);
        if (expanded && shownAdapter != null)
            loadingView.start(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        LookupRepository.getInstance(getContext()).registerReceiver(updateReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        LookupRepository.getInstance(getContext()).unregisterReceiver(updateReceiver);
    }
}
